/*
 * Exposes the current user's kebele lock over HTTP. GET returns the user's lock from Repository2,
 * and POST runs one command from the cmd parameter against it. Both handlers identify the user
 * through assertLoggedInUser. Both reply with a KebeleLockRes holding the returned KebeleLock or
 * an error message.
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
import org.welratia.dto.KebeleLock;

public class APIMapLock extends APIBase {

    static class KebeleLockRes extends GSONUtil.JSONRet<KebeleLock> {

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        KebeleLockRes ret = new KebeleLockRes();
        try {
            String userName = assertLoggedInUser(req, resp);
            ret.res = Repository2.getLock(userName);
        } catch (Exception ex) {
            Logger.getLogger(APIMapLock.class.getName()).log(Level.SEVERE, null, ex);
            // A null exception message becomes an empty string, so the error reads "Error: "
            // rather than "Error: null".
            ret.error = "Error: " + (ex.getMessage() == null ? "" : ex.getMessage());
            ret.res = null;
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(KebeleLockRes.class).write(jw, ret);
            jw.close();
        }
    }

    /**
     * Handles the lock, unlock, commit and errors commands for the user's
     * kebele lock.
     *
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        KebeleLockRes ret = new KebeleLockRes();
        try {
            String userName = assertLoggedInUser(req, resp);
            String cmd = req.getParameter("cmd");
            // Comparing against the literal first keeps a missing cmd from throwing. Only lock
            // reads the k parameter naming the kebele; unlock, commit and errors act on whatever
            // lock the user already holds.
            if ("lock".equals(cmd)) {
                String keb = req.getParameter("k");
                ret.res = Repository2.lockKebele(userName, keb);
            } else if ("unlock".equals(cmd)) {
                ret.res = Repository2.releaseLock(userName);
            } else if ("commit".equals(cmd)) {
                ret.res = Repository2.commitLock(userName);
            } else if ("errors".equals(cmd)) {
                // A missing or unrecognized cmd matches no branch, which leaves both res and error
                // null, so the reply looks like an empty success.
                ret.res = Repository2.analyzeEditError(userName);
            }
        } catch (Exception ex) {
            Logger.getLogger(APIMapLock.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = "Error: " + (ex.getMessage() == null ? "" : ex.getMessage());
            ret.res = null;
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(KebeleLockRes.class).write(jw, ret);
            jw.close();
        }
    }

}
