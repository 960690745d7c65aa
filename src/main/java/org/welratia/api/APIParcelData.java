/*
 * Serves one parcel's registration data as JSON and saves posted registration data for the
 * logged-in user. GET looks the parcel up by its upi. POST reads the body, chooses between
 * inserting a new data record and updating the current one, then moves the parcel to its next
 * workflow stage. Both methods first build a result object and catch every failure into its error
 * field with res set to null. Only then do they write that object as UTF-8 JSON, so a caller
 * always gets the same envelope.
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

import org.welratia.dao.Repository2;
import org.welratia.dto.ParcelRegistrationData;
import org.welratia.dto.ParcelRegistrationData.Parcel;
import org.welratia.dto.ParcelRegistrationDataDiff;

public class APIParcelData extends APIBase
{
	/**
	 * Result envelope for GET: res holds the parcel data and error holds the failure message.
	 */
	static class	ParcelRegistrationDataRet extends GSONUtil.JSONRet<ParcelRegistrationData>
	{
	}
	
	static class	ParcelSaveResult extends GSONUtil.IntegerRet
	{
		/**
		 * Set only when a second entry still differs from the stored data. It is null otherwise,
		 * including when the stage has been advanced.
		 */
		public ParcelRegistrationDataDiff		diff = null;
	}

    @Override
	@SuppressWarnings("UseSpecificCatch")
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ParcelRegistrationDataRet	ret = new ParcelRegistrationDataRet();
        try {
			assertLoggedInUser(request, response);
            String	upi = request.getParameter("upi");
            // The login check runs first, so a failing check skips the lookup and ends up in the
            // catch below.
            ret.res = Repository2.getParcel(upi);
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APIParcelData.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream out = response.getOutputStream()) 
        {
            response.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			GSONUtil.getAdapter(ParcelRegistrationDataRet.class).write(writer, ret);
            // Closing the JsonWriter also closes the OutputStreamWriter and flushes its buffered
            // bytes; without it the reply could be empty or cut short.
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
        // res ends as the data id that was written, whether new or updated, or null on failure.
        // diff is filled only for the second-entry stages below.
        ParcelSaveResult			ret = new ParcelSaveResult();
        String						userName;
        try (ServletInputStream ins = request.getInputStream()) 
        {
            try (JsonReader reader = new JsonReader(new InputStreamReader(ins, "UTF-8"))) 
            {
                try
                {
					userName = assertLoggedInUser(request, response);
					boolean		updateMode = "update".equals(request.getParameter("mode"));
					ParcelRegistrationData data = GSONUtil.getAdapter(ParcelRegistrationData.class).read(reader);
					ParcelRegistrationData.ParcelStage		stage = Repository2.getParcelStage(data.parcel.upi);
					// -1 stands for a parcel with no stored stage yet.
					int				parcelStage = stage == null ? -1 : stage.stage;
					// A save becomes an insert, even in update mode, while the stored stage is
					// major correction. It also does when a stored first-pass correction meets a
					// posted second pass: stored STAGE_DATA_MAJOR_CORRECTION_FIRST with posted
					// STAGE_DATA_MAJOR_CORRECTION_SECOND gives workflowAdd true.
					boolean			workflowAdd = parcelStage == Parcel.STAGE_DATA_MAJOR_CORRECTION
														|| (parcelStage == Parcel.STAGE_DATA_MAJOR_CORRECTION_FIRST && data.parcel.stage == Parcel.STAGE_DATA_MAJOR_CORRECTION_SECOND);
																
					if (!updateMode || workflowAdd)
					{
						// Clearing the posted id keeps registerParcel from reusing an existing
						// record. Its return value is the id of the new record.
						data.parcel.dataid = -1;		// make a new dataid	
						ret.res = Repository2.registerParcel(userName, data);
					}
					else
					{
						Repository2.updateParcelData(userName, data);
						ret.res = data.parcel.dataid;
					}
					ret.error = null;
					// The stage change runs only after the save returned. An exception here still
					// reports an error, but the saved data is not undone here.
					if (data.parcel.stage == Parcel.STAGE_DATA_MINOR_CORRECTION)
						Repository2.changeStage(userName, data.parcel.upi, Parcel.STAGE_DATA_CONFIRMED_PUBLIC);
					else if (data.parcel.stage == Parcel.STAGE_SECOND_ENTRY || data.parcel.stage == Parcel.STAGE_DATA_MAJOR_CORRECTION_SECOND)
					{
						ret.diff = Repository2.getParcelDiff(data.parcel.upi);
						// The diff is dropped and the stage advanced only when it reports no
						// object differences: second entry becomes entry confirmed, and
						// major-correction second becomes confirmed public. Otherwise the stage
						// stays as it is and the diff goes to the client.
						if(!ret.diff.object_diff)
						{
							ret.diff = null;
							Repository2.changeStage(userName, data.parcel.upi, data.parcel.stage == Parcel.STAGE_SECOND_ENTRY ? Parcel.STAGE_DATA_ENTRY_CONFIRMED : Parcel.STAGE_DATA_CONFIRMED_PUBLIC);
						}
					}
				} catch (Exception ex) {
					Logger.getLogger(APIParcelData.class.getName()).log(Level.SEVERE, null, ex);
					ret.error = "Error: " + ex.getMessage();
					ret.res = null;
				}
			}
        }
		try (ServletOutputStream out = response.getOutputStream()) 
        {
            response.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			GSONUtil.getAdapter(ParcelSaveResult.class).write(writer, ret);
            writer.close();
        }
    }
}
