/*
 * Serves read-only settings as JSON over HTTP GET. The request parameter selects either the kebele
 * list from Repository2 or a fixed list of map types, and any other value gets an error object.
 * Each branch builds a JSONRet subclass and fills either res or error. It then writes that object
 * with the Gson adapter for its class into a UTF-8 JsonWriter over the response stream.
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

import org.welratia.dao.Repository2;
import org.welratia.util.MRStringUtil;
import org.welratia.util.Option;

public class APIGetSetting extends APIBase {

    /**
     * A concrete subclass fixes the generic payload to Option[], so GSONUtil.getAdapter can be
     * given a plain class literal instead of a parameterized type.
     */
    public static class KebeleListRet extends GSONUtil.JSONRet<Option[]> {

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String request = req.getParameter("request");
        // Matching ignores case, so kebList, KEBLIST and keblist all select the kebele list.
        if (MRStringUtil.isEqualCaseInsensitive(request, "kebList")) {
            processKebeleListRequest(req, resp);
        } else if (MRStringUtil.isEqualCaseInsensitive(request, "tmapList")) {
            processTMapList(req, resp);
        } else {
            GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
            ret.error = "Invalid setting request:" + request;
            try (ServletOutputStream out = resp.getOutputStream()) {
                // The content type is set before the writer emits any bytes, while the response is
                // still uncommitted.
                resp.setContentType("application/json");
                JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
                GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(jw, ret);
                // Closing the JsonWriter flushes the OutputStreamWriter's buffer into the response
                // before try-with-resources closes the stream.
                jw.close();
            }
        }
    }

    void processKebeleListRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        KebeleListRet ret = new KebeleListRet();
        try {
            ret.res = Repository2.getAllKebeles();
        } catch (Exception ex) {
            // On failure the message goes into error and res is cleared, so the client still gets
            // a well-formed JSON body.
            Logger.getLogger(APIGetSetting.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(KebeleListRet.class).write(jw, ret);
            jw.close();
        }
    }

    static class TMapListRet extends GSONUtil.JSONRet<Option[]> {

    }

    void processTMapList(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        TMapListRet ret = new TMapListRet();
        try {
            // Each option pairs a key with a display label, and the keys are exactly the values
            // APIMapGeneratorStatus.doPost switches on. A new entry here needs a matching case
            // there, or generation requests for it fail with IllegalArgumentException.
            ret.res = new Option[]{
                new Option("hhead_type", "Household Head Type"),
                new Option("soil_type", "Soil Fertility"),
                new Option("area_type", "Area Range"),
                new Option("holding_type", "Holding Type"),
                new Option("land_type", "Land Use"),
                new Option("encum_type", "Encumbrance Type"),
                new Option("guardian_type", "Under Age Holders Grouped by Age and Gender"),
                new Option("holidnggender_type", "Holders Grouped by Gender"),
                new Option("regis_data", "Registration by Data Status"),
                new Option("public_display", "Public Display List"),};
        } catch (Exception ex) {
            Logger.getLogger(APIGetSetting.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(TMapListRet.class).write(jw, ret);
            jw.close();
        }
    }
}
