/*
 * Exposes parcel comparison data and a plain save of parcel registration data as JSON endpoints.
 * GET returns the diff for the upi given in the query. POST reads registration data from the body
 * and inserts or updates it depending on its data id. This servlet extends HttpServlet directly,
 * and its POST takes the user name from the LOGIN_FLAG session attribute rather than from a login
 * check. Failures are logged and returned in the error field with res null.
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
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.dao.Repository2;
import org.welratia.dto.ParcelRegistrationData;
import org.welratia.dto.ParcelRegistrationDataDiff;

public class APIParcelDiff extends HttpServlet
{
	/**
	 * Envelope for GET: res is the diff and error is the failure message.
	 */
	static class	ParcelRegistrationDataDiffRet extends GSONUtil.JSONRet<ParcelRegistrationDataDiff>
	{
	}

    @Override
	@SuppressWarnings("UseSpecificCatch")
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ParcelRegistrationDataDiffRet	ret = new ParcelRegistrationDataDiffRet();
        try {
            String	upi = request.getParameter("upi");
            // A missing upi parameter is passed on as null. Whatever the repository throws becomes
            // the error text.
            ret.res = Repository2.getParcelDiff(upi);
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIParcelDiff.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream out = response.getOutputStream()) 
        {
            response.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			GSONUtil.getAdapter(ParcelRegistrationDataDiffRet.class).write(writer, ret);
            writer.close();
        }
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
	@SuppressWarnings("UseSpecificCatch")
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
    {
        // res is the data id that was saved, or null when anything fails.
        GSONUtil.IntegerRet ret = new GSONUtil.IntegerRet();
        try (ServletInputStream ins = request.getInputStream()) 
        {
            try (JsonReader reader = new JsonReader(new InputStreamReader(ins, "UTF-8"))) 
            {
                try
                {
					// getSession() creates a session when none exists. For a caller with no
					// LOGIN_FLAG attribute, userName is therefore null rather than an exception.
					Object loginFlag = request.getSession().getAttribute("LOGIN_FLAG");
					String userName = loginFlag == null ? null : loginFlag.toString();
					ParcelRegistrationData data = GSONUtil.getAdapter(ParcelRegistrationData.class).read(reader);
					// A positive id updates the existing record and echoes that id back. Zero or a
					// negative id such as -1 registers a new record and returns the id that
					// registerParcel assigns.
					if (data.parcel.dataid > 0)
					{
						Repository2.updateParcelData(userName, data);
						ret.res = data.parcel.dataid;
					}
					else
						ret.res = Repository2.registerParcel(userName, data);
					ret.error = null;
				} catch (Exception ex) {
					Logger.getLogger(APIParcelDiff.class.getName()).log(Level.SEVERE, null, ex);
					ret.error = ex.getMessage();
					ret.res = null;
				}
			}
        }
		try (ServletOutputStream out = response.getOutputStream()) 
        {
            response.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            // The writer is closed inside the try block so the encoded bytes are flushed before
            // the stream itself is closed.
            GSONUtil.getAdapter(GSONUtil.IntegerRet.class).write(writer, ret);
            writer.close();
        }
    }
}
