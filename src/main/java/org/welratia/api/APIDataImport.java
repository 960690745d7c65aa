/*
 * Controls a single data import that is shared by every user of the servlet. POST reads the import
 * parameters from the JSON body and starts the worker. GET returns its status, optionally with a
 * window into its error list, and PUT stops it. Because there is one static worker rather than one
 * per job, no job id is exchanged, and a new POST reuses the same worker object.
 */
package org.welratia.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIDataImport extends APIBase {
    /**
     * Created once when the class loads and reused for every import, so every caller sees and
     * controls the same job.
     */
    static DataImportWorker worker = new DataImportWorker();

    static class ImportParRet extends GSONUtil.JSONRet<DataImportWorker.ImportPar> {};

    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try {
            String userName = assertLoggedInUser(req, resp);
            synchronized(worker) {
                // Stop holds the worker's monitor, which doGet also takes, so a stop and a status
                // read never overlap.
                worker.stop();
            }
            ret.res = null;
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIWORLAISTransfer.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream responseStream = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(responseStream, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }
    }
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        WelratiaWorker.StatusInfoRet ret = new WelratiaWorker.StatusInfoRet();
        try {
            String userName = assertLoggedInUser(req, resp);
            String cmd = req.getParameter("cmd");
            synchronized(worker) {
                String ind = req.getParameter("err_index");
                String cnt = req.getParameter("err_count");
                // An absent parameter becomes -1. A malformed one throws NumberFormatException,
                // and its message is returned in error.
                int errIndex = ind == null ? -1 : Integer.parseInt(ind);
                int errCount = cnt == null ? -1 : Integer.parseInt(cnt);
                ret.res = worker.getStatus(errIndex, errCount);
                ret.error = null;
            }
        } catch (Exception ex) {
            Logger.getLogger(APIDataImport.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream responseStream = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(responseStream, "UTF-8"));
            GSONUtil.getAdapter(WelratiaWorker.StatusInfoRet.class).write(writer, ret);
            writer.close();
        }
    }
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try (ServletInputStream requestStream = req.getInputStream()) {
            try (JsonReader reader = new JsonReader(new InputStreamReader(requestStream, "UTF-8"))) {
                try {
                    String userName = assertLoggedInUser(req, resp);
                    DataImportWorker.ImportPar data = GSONUtil.getAdapter(DataImportWorker.ImportPar.class).read(reader);
                    // The user name always comes from the session and replaces any userName field
                    // sent in the request body.
                    data.userName = userName;
                    ret.res = null;
                    // Any exception from run is caught below and reported as "Error: " plus its
                    // message, with res left null.
                    worker.run(data);
                    ret.error = null;
                } catch (Exception ex) {
                    Logger.getLogger(APIDataImport.class.getName()).log(Level.SEVERE, null, ex);
                    ret.error = "Error: " + ex.getMessage();
                    ret.res = null;
                }
            }
        }
        try (ServletOutputStream responseStream = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(responseStream, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }
    }
}
