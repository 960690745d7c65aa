/*
 * Controls background map generation jobs kept in the shared MapGenerator.worker map, keyed by job
 * id. POST chooses a ParcelMapper from the map parameter, creates a MapGenerator bound to the HTTP
 * session and user, returns its id and starts generation. GET with that id reports the job's
 * status, or with cmd=getlegend returns its legend. PUT stops the job. Lookups in the worker map
 * are synchronized on the map, and each handler replies with a JSON result holding res or error.
 */
package org.welratia.api;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.controller.ParcelMapper;
import org.welratia.dao.MapGenerator;
import org.welratia.dao.tmap.MapByAgeGA;
import org.welratia.dao.tmap.MapParcelByDataKebele;
import org.welratia.dao.tmap.MapParcelByEncumbrance;
import org.welratia.dao.tmap.MapParcelByHGAS;
import org.welratia.dao.tmap.MapParcelByHK;
import org.welratia.dao.tmap.MapParcelByHolding;
import org.welratia.dao.tmap.MapParcelByPublicDisplay;
import org.welratia.dao.tmap.MapParcelBySoil;
import org.welratia.dao.tmap.MapParcelBylanduse;
import org.welratia.dao.tmap.MapbyARnHT;
import org.welratia.util.MRStringUtil;

public class APIMapGeneratorStatus extends APIBase {

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try {
            assertLoggedInUser(req, resp);
            String id = req.getParameter("id");
            // Locking the shared job map keeps this lookup and stop from interleaving with other
            // code that synchronizes on the same map.
            synchronized (MapGenerator.worker) {
                MapGenerator.worker.get(id).stop();
            }
            ret.res = null;
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIWORLAISTransfer.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(jw, ret);
            jw.close();
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        WelratiaWorker.StatusInfoRet ret = new WelratiaWorker.StatusInfoRet();
        try {
            assertLoggedInUser(req, resp);
            String cmd = req.getParameter("cmd");
            String id = req.getParameter("id");
            // A result of 0 means the strings are equal ignoring case. The legend path writes its
            // own response, so this method must return before writing the status reply.
            if (MRStringUtil.compareCaseInsensitive(cmd, "getlegend") == 0) {
                processGetLegend(req, resp, id);
                return;
            }
            synchronized (MapGenerator.worker) {
                // This read holds the same lock that doPut uses when it stops a job.
                ret.res = MapGenerator.worker.get(id).getStatus(0, -1);
                ret.error = null;
            }
        } catch (Exception ex) {
            Logger.getLogger(APIMapGeneratorStatus.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(WelratiaWorker.StatusInfoRet.class).write(jw, ret);
            jw.close();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.StringRet ret = new GSONUtil.StringRet();
        try {
            String mapType = req.getParameter("map");
            String userName = super.assertLoggedInUser(req, resp);
            ParcelMapper mapper = null;
            String all = "all";
            // The same two extreme long values are passed to every mapper constructor below that
            // takes a pair of long arguments.
            long infNeg = Long.MIN_VALUE, infPos = Long.MAX_VALUE;
            // A String switch throws NullPointerException when the map parameter is absent, and an
            // unknown key throws IllegalArgumentException. Both are turned into an error reply by
            // the catch. The accepted keys match those listed by APIGetSetting for tmapList.
            switch (mapType) {
                case "hhead_type":
                    mapper = new MapParcelByHK(-1, 0d, 0d);
                    break;
                case "soil_type":
                    mapper = new MapParcelBySoil(infNeg, infPos);
                    break;
                case "area_type":
                    mapper = new MapbyARnHT(all);
                    break;
                case "holding_type":
                    mapper = new MapParcelByHolding();
                    break;
                case "land_type":
                    mapper = new MapParcelBylanduse(infNeg, infPos);
                    break;
                case "encum_type":
                    mapper = new MapParcelByEncumbrance(infNeg, infPos);
                    break;
                case "guardian_type":
                    mapper = new MapParcelByHGAS(all);
                    break;
                case "holidnggender_type":
                    mapper = new MapByAgeGA(0, 200);
                    break;
                case "regis_data":
                    mapper = new MapParcelByDataKebele(infNeg, infPos, 112);
                    break;
                case "public_display":
                    mapper = new MapParcelByPublicDisplay("", infNeg, infPos);
                    break;
                default:
                    throw new IllegalArgumentException(mapType + " is not a valid map type");
            }
            // Using the session id means req.getSession() creates a session if the request has
            // none.
            MapGenerator gen = new MapGenerator(mapper, req.getSession().getId(), userName);
            // The id is stored before generateMap runs. If generateMap throws, the catch clears
            // res, so the client never receives the id of a job whose start failed.
            ret.res = gen.getId();
            gen.generateMap();
        } catch (Exception ex) {
            Logger.getLogger(APICertificatePrintJob.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = "Error: " + ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.StringRet.class).write(jw, ret);
            jw.close();
        }
    }

    /**
     * Fixes the payload type to MapLegend so a class literal can be given to GSONUtil.getAdapter.
     */
    static class LegendRet extends GSONUtil.JSONRet<ParcelMapper.MapLegend> {

    }

    /**
     * Closes the response stream after writing, so callers must not write to the response
     * afterwards.
     */
    private void processGetLegend(HttpServletRequest req, HttpServletResponse resp, String id) throws IOException {
        LegendRet ret = new LegendRet();
        try {
            ret.res = MapGenerator.getLegend(id);
        } catch (Exception ex) {
            Logger.getLogger(APIGetSetting.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(LegendRet.class).write(jw, ret);
            jw.close();
        }
    }

}
