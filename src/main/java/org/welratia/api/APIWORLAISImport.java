/*
 * Drives two long-lived import jobs over HTTP, picking one per request by the api parameter. POST
 * reads an ImportPars body, sets the transfer's user name from the session and starts the picked
 * worker with both halves. GET returns that worker's status with an optional slice of its errors,
 * and PUT asks it to stop. Each verb checks the login first and answers with a JSON envelope that
 * carries any exception's message in error.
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

/**
 * Starts, reports and stops the import from iWORLAIS (type 5) or ISLA (type 6) straight into the
 * national system: WORLAISImportWorker (old API), or WORLAISImportWorker2 (new API) with ?api=2.
 */
public class APIWORLAISImport extends APIBase {
    /**
     * Both workers are created at class load and keep separate status. GET and PUT must therefore
     * carry the same api value as the POST that started the job, or they report on and stop the
     * other one.
     */
    static WORLAISImportWorker worker = new WORLAISImportWorker();
    static WORLAISImportWorker2 worker2 = new WORLAISImportWorker2();

    /**
     * The POST body: imp is handed to run as the source settings and out as the transfer settings.
     * A body without out makes the userName assignment throw NullPointerException, which is
     * returned as an error.
     */
    static class ImportPars {
        public DataImportWorker.ImportPar imp;
        public WORLAISTransferWorker.TransferPars out;
    }

    /**
     * Only the exact string "2" selects worker2; any other value, or none, selects the old-API
     * worker.
     */
    static WelratiaWorker worker(HttpServletRequest req) {
        return "2".equals(req.getParameter("api")) ? worker2 : worker;
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try {
            assertLoggedInUser(req, resp);
            WelratiaWorker w = worker(req);
            // Locks the picked worker so stop and status reads do not interleave with other calls
            // that lock the same object.
            synchronized(w) {
                w.stop();
            }
            ret.res = null;
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIWORLAISImport.class.getName()).log(Level.SEVERE, null, ex);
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
            assertLoggedInUser(req, resp);
            WelratiaWorker w = worker(req);
            synchronized(w) {
                String ind = req.getParameter("err_index");
                String cnt = req.getParameter("err_count");
                // Absent parameters become -1: no error list for the index, and to the end for the
                // count.
                int errIndex = ind == null ? -1 : Integer.parseInt(ind);
                int errCount = cnt == null ? -1 : Integer.parseInt(cnt);
                ret.res = w.getStatus(errIndex, errCount);
                ret.error = null;
            }
        } catch (Exception ex) {
            Logger.getLogger(APIWORLAISImport.class.getName()).log(Level.SEVERE, null, ex);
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
                    ImportPars data = GSONUtil.getAdapter(ImportPars.class).read(reader);
                    // Set before run so the transfer is attributed to the session user, whatever
                    // the body said.
                    data.out.userName = userName;
                    ret.res = null;
                    worker(req).run(data.imp, data.out);
                    ret.error = null;
                } catch (Exception ex) {
                    Logger.getLogger(APIWORLAISImport.class.getName()).log(Level.SEVERE, null, ex);
                    // The "Error: " prefix appears only on POST answers.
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
