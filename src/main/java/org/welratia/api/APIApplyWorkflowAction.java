/*
 * Exposes one shared ApplyWorkflowActionWorker over HTTP as a start, status and stop API. POST
 * parses a JSON StartPars, stamps it with the session's user name and passes it to the worker's
 * run. GET returns a status snapshot with an optional slice of the error list, and PUT asks the
 * job to stop. Each verb checks the login first and answers with a JSON envelope that carries the
 * message of any exception raised while handling the request in error.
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
 * The batch stage change: POST a StartPars to move every parcel its search finds to the action's
 * stage, GET its status, PUT to stop it.
 */
public class APIApplyWorkflowAction extends APIBase {
    /**
     * Static, so every request and session of this servlet talks to the same job; only one batch's
     * status and error list exist at a time.
     */
    static ApplyWorkflowActionWorker worker = new ApplyWorkflowActionWorker();

    /**
     * The base WelratiaWorker.stop only sets a flag that the job checks, so this answers before
     * the job has ended; poll GET until the status leaves 1 and 2.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try {
            assertLoggedInUser(req, resp);
            synchronized (worker) {
                worker.stop();
            }
        } catch (Exception ex) {
            Logger.getLogger(APIApplyWorkflowAction.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
        }
        try (ServletOutputStream responseStream = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(responseStream, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            // Closing the JsonWriter closes the OutputStreamWriter and so flushes its encoded
            // bytes; without it the body could be cut short.
            writer.close();
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        WelratiaWorker.StatusInfoRet ret = new WelratiaWorker.StatusInfoRet();
        try {
            assertLoggedInUser(req, resp);
            // Both parameters are optional. Absence becomes -1, which getStatus reads as no error
            // list for the index and up to the end for the count. For example,
            // err_index=10&err_count=5 returns errors 10 to 14 when that many exist. A non-numeric
            // value throws NumberFormatException, which is reported in error.
            String ind = req.getParameter("err_index");
            String cnt = req.getParameter("err_count");
            synchronized (worker) {
                ret.res = worker.getStatus(ind == null ? -1 : Integer.parseInt(ind), cnt == null ? -1 : Integer.parseInt(cnt));
            }
        } catch (Exception ex) {
            Logger.getLogger(APIApplyWorkflowAction.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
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
                    // The login is checked before the body is parsed, so an anonymous request
                    // fails without its JSON being read.
                    String userName = assertLoggedInUser(req, resp);
                    ApplyWorkflowActionWorker.StartPars data = GSONUtil.getAdapter(ApplyWorkflowActionWorker.StartPars.class).read(reader);
                    // Overwrites any userName the client sent, so the job always runs as the
                    // session user.
                    data.userName = userName;
                    worker.run(data);
                } catch (Exception ex) {
                    Logger.getLogger(APIApplyWorkflowAction.class.getName()).log(Level.SEVERE, null, ex);
                    ret.error = "Error: " + ex.getMessage();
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
