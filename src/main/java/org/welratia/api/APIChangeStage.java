/*
 * Moves one parcel, identified by the upi parameter, to a different workflow stage for the
 * logged-in user, and returns the integer result from the repository as JSON. A stage value of -1
 * selects a revert instead of a change to a named stage.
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
import org.welratia.dto.ParcelRegistrationData;

public class APIChangeStage extends APIBase {
    static class ParcelRegistrationDataRet extends GSONUtil.JSONRet<ParcelRegistrationData> {};

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.IntegerRet ret = new GSONUtil.IntegerRet();
        try {
            String userName = assertLoggedInUser(req, resp);
            // With no user the method returns at once, so this handler writes no JSON body.
            if(userName == null)
                return;
            // A missing or non-numeric stage makes parseInt throw, so the catch block reports the
            // failure.
            int stage = Integer.parseInt(req.getParameter("stage"));
            String upi = req.getParameter("upi");
            // -1 is passed through unchanged to revertStage; every other value goes to
            // changeStage.
            if(stage == -1)
                ret.res = Repository2.revertStage(userName, upi, stage);
            else
                ret.res = Repository2.changeStage(userName, upi, stage);
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIChangeStage.class.getName()).log(Level.SEVERE, null, ex);
            // No separator is added, so a message "x" comes back as "Errorx", and a null message
            // comes back as just "Error".
            ret.error = "Error" + (ex.getMessage() == null ? "" : ex.getMessage());
            ret.res = null;
        }
        try (ServletOutputStream responseStream = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(responseStream, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.IntegerRet.class).write(writer, ret);
            writer.close();
        }
    }
}
