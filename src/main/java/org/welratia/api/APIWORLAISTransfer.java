/*
 * Exposes a servlet endpoint that controls one shared background transfer worker. POST reads JSON
 * transfer parameters and starts a run, GET reports progress together with a window of the error
 * list, and PUT asks the running transfer to stop. Every handler first checks for a logged-in user
 * and catches any failure into the error field of the reply. It always writes a JSON body, so
 * clients read the outcome from that body rather than from the HTTP status. Because the worker is
 * a static field, all requests and sessions see the same transfer state.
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

public class APIWORLAISTransfer extends APIBase {

    /**
     * One worker for the whole class, created once in the static initializer, so the transfer
     * started by one request is the same one that later status and stop requests act on.
     */
    static WORLAISTransferWorker worker;

    static {
        worker = new WORLAISTransferWorker();
    }

    /**
     * JSON request body for POST; username and password are the remote server credentials and are
     * copied into the worker's nrlais_user and nrlais_password fields.
     */
    public static class TransferPar {

        public String kebele;
        public String server;
        public String username;
        public String password;
        public String nrlaisKebele;
    }

    static class TransferParRet extends GSONUtil.JSONRet<TransferPar> {
    }

    /**
     * Stops the shared transfer; the reply carries only an error message, and only when the login
     * check or the stop call throws.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();

        try {
            assertLoggedInUser(req, resp);
            worker.stop();
            ret.res = null;
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIWORLAISTransfer.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }

        try (ServletOutputStream outpt = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outpt, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        WelratiaWorker.StatusInfoRet ret = new WelratiaWorker.StatusInfoRet();
        try {
            assertLoggedInUser(req, resp);
            // A missing err_index or err_count becomes -1 and is passed on to getStatus unchanged;
            // a non-numeric value throws NumberFormatException, which ends up as the error text of
            // the reply.
            String ind = req.getParameter("err_index");
            String cnt = req.getParameter("err_count");
            int errIndex = ind == null ? -1 : Integer.parseInt(ind);
            int errCount = cnt == null ? -1 : Integer.parseInt(cnt);

            ret.res = worker.getStatus(errIndex, errCount);
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIWORLAISTransfer.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }

        try (ServletOutputStream outpt = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outpt, "UTF-8"));
            GSONUtil.getAdapter(WelratiaWorker.StatusInfoRet.class).write(writer, ret);
            writer.close();
        }

    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();

        try (ServletInputStream inpt = req.getInputStream()) {
            try (JsonReader reader = new JsonReader(new InputStreamReader(inpt, "UTF-8"))) {
                try {
                    // The login check runs before the body is parsed, so an unauthenticated
                    // request never starts anything; the returned name is recorded as the user of
                    // the run.
                    String userName = assertLoggedInUser(req, resp);
                    TransferPar data = GSONUtil.getAdapter(TransferPar.class).read(reader);
                    ret.res = null;

                    WORLAISTransferWorker.TransferPars pars = new WORLAISTransferWorker.TransferPars();
                    pars.userName = userName;
                    pars.kebele = data.kebele;
                    pars.nrlaisKebele = data.nrlaisKebele;
                    pars.server = data.server;
                    pars.nrlais_user = data.username;
                    pars.nrlais_password = data.password;

                    // If run returns without throwing, the transfer has been started; its outcome
                    // is read later through GET.
                    worker.run(pars);
                    ret.error = null;
                } catch (Exception ex) {
                    Logger.getLogger(APIWORLAISTransfer.class.getName()).log(Level.SEVERE, null, ex);
                    // Unlike the other handlers, this one prefixes the message with "Error: "
                    // before returning it to the client.
                    ret.error = "Error: " + ex.getMessage();
                    ret.res = null;
                }
            }
        }

        try (ServletOutputStream outpt = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outpt, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }
    }
}
