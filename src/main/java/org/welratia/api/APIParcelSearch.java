/*
 * Searches parcels by upi, owner names, id number, sex, holding type, stage and ds, and returns
 * the first page of matches as JSON tagged with a fresh uuid. When sync_gis is present, the search
 * is repeated and every matching upi is stored in the session under that uuid. The union of those
 * parcels' bounding boxes is also added to the reply, so later requests can refer to the whole
 * result set. The session map named searchs is shared state keyed by these uuids.
 */
package org.welratia.api;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.dao.Repository2;
import org.welratia.dto.ParcelRegistrationData;
import org.welratia.util.MRStringUtil;

public class APIParcelSearch extends HttpServlet
{
	static	class	ParcelSearchResultRet extends GSONUtil.JSONRet<ParcelRegistrationData.ParcelSearchResultPage>
	{
	}

	@Override
	@SuppressWarnings({"UseSpecificCatch", "unchecked"})
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		ParcelSearchResultRet	ret = new ParcelSearchResultRet();
		try
		{
			String		upi = request.getParameter("upi");
			String		name1 = request.getParameter("name1");
			String		name2 = request.getParameter("name2");
			String		name3 = request.getParameter("name3");
			String		idno = request.getParameter("id_no");
			String		strSex = request.getParameter("sex");
			String		strHoldingType = request.getParameter("holding_type");
			String		strStage = request.getParameter("stage");
			boolean		onlyWithGeom = request.getParameter("only_with_geom") != null;
			boolean		sync_gis = request.getParameter("sync_gis")	!= null;
			String		ds = request.getParameter("ds");
			// Empty or missing numeric filters become -1. Non-numeric text makes parseInt throw,
			// and the request answers with that error.
			int			sex = MRStringUtil.isNullOrEmpty(strSex) ? -1 : Integer.parseInt(strSex);
			int			holdingType = MRStringUtil.isNullOrEmpty(strHoldingType) ? -1 : Integer.parseInt(strHoldingType);
			int			stage = MRStringUtil.isNullOrEmpty(strStage) ? -1 : Integer.parseInt(strStage);

			// The stage filter is passed as a one-element array, or as null when no stage was
			// given.
			SearchPars	sp = new SearchPars(upi, name1, name2, name3, sex, idno, stage == -1 ? null : new int[]{stage}, onlyWithGeom, holdingType, ds);
			
			// This call, with 0 and 100, produces the page sent back. The loop below uses a second
			// call with false, 0 and -1.
			ParcelRegistrationData.ParcelSearchResultPage		res = Repository2.searchParcel(sp, true, 0, 100);
			
			// A new uuid is assigned on every request, even without sync_gis.
			res.uuid = UUID.randomUUID().toString();
			if (sync_gis)
			{
				// remember the full result set of this search in the session, keyed by its uuid
				Object obj = request.getSession().getAttribute("searchs");
				HashMap<String, HashSet<String>>	searches;
				// The map is created once per session and then changed in place, so later searches
				// add their sets to the same object.
				if (obj == null)
				{
					searches = new HashMap<>();
					request.getSession().setAttribute("searchs", searches);
				}
				else
					searches =	(HashMap<String, HashSet<String>>)obj;
				
				HashSet<String>			set = new HashSet<>();
				MapperEngineModel.MEBox			bb = null;
				
				// Parcels without a geometry or bounding box still go into the uuid set; they just
				// leave the box unchanged. If no parcel has one, res.bb stays null.
				for(ParcelRegistrationData.ParcelSearchResult s : Repository2.searchParcel(sp, false, 0, -1).result)
				{
					MapperEngineModel.MEMultiPointSeries	ps = GISUtils.toMEPolygon(Repository2.getGeometry(s.upi));
					if (ps != null)
					{
						MapperEngineModel.MEBox	thisBB = ps.boundingBox();
						if (thisBB != null)
						{
							// The first box found seeds bb, and later boxes are merged into it
							// with union.
							if (bb == null)
								bb = thisBB;
							else
								bb.union(thisBB);
						}
					}
					set.add(s.upi);
				}
				res.bb = bb;
				searches.put(res.uuid, set);
			}
			ret.res = res;
			ret.error = null;
		} catch (Exception ex)
		{
			Logger.getLogger(APIParcelSearch.class.getName()).log(Level.SEVERE, null, ex);
			ret.error = ex.getMessage();
			ret.res = null;
		}
		// The charset must be set before getWriter() is called so that the writer encodes UTF-8.
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8"); 
		try (PrintWriter out = response.getWriter()) 
        {
            try (JsonWriter writer = new JsonWriter(out)) {
                GSONUtil.getAdapter(ParcelSearchResultRet.class).write(writer, ret);
            }
        }
	}
}
