/*
 * Stores parcel outlines uploaded from a mobile mapping client. POST checks the account, reads map
 * data from the JSON body and saves the first polygon of each parcel as that parcel's geometry.
 * The reply is an empty result that carries only an error message on failure.
 */
package org.welratia.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.dao.Repository2;

public class APIUploadMobileMap extends HttpServlet
{

	@Override
	@SuppressWarnings("UseSpecificCatch")
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
      	throws ServletException, IOException 
   {
      GSONUtil.VoidRet				vret = new GSONUtil.VoidRet();
		try
		{
		String				userName = GSONUtil.assertAccount(request);
		try (InputStream in = new BufferedInputStream(request.getInputStream()))
		{
			try (JsonReader r = new JsonReader(new InputStreamReader(in, "UTF-8")))
			{
				MapperEngineModel.MEData		data = GSONUtil.getAdapter(MapperEngineModel.MEData.class).read(r);
				// Runs once after the data is read and before the parcels are walked.
				data.restoreReferences();
				// Each key is the fixed prefix plus parcelNo padded to five digits, so 42 gives
				// the prefix followed by 00042. Only polygons.get(0) is saved, and a parcel with
				// no polygons throws.
				for(MapperEngineModel.MEParcel p : data.parcels)
					Repository2.saveParcelGeometry(userName, "070106006/" + String.format("%05d", p.parcelNo), GISUtils.toPGGeometry(p.polygons.get(0)));
			}
		}
		}
		catch(Exception ex)
		{
			// The first failure stops the loop, and parcels saved before it are not undone here.
			// The exception is not logged; only its message reaches the client.
			vret.error = ex.getMessage();
		}
		try (ServletOutputStream out = response.getOutputStream()) 
      {
			response.setContentType("application/json");
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, vret);
			writer.close();
		}
   }
}
