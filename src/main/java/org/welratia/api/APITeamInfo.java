/*
 * Reads, saves and deletes team records through JSON endpoints. GET returns the team for the
 * required teamID parameter. POST runs a login check, then either saves the team posted in the
 * body or deletes the team named by teamID. Every failure is logged and its message is sent back
 * in the error field with res null.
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
import org.welratia.dto.TeamInfo;
import org.welratia.util.MRStringUtil;

public class APITeamInfo extends APIBase
{
	/**
	 * Envelope for GET: res holds the team and error holds the failure message.
	 */
	static class	TeamInfoRet extends GSONUtil.JSONRet<TeamInfo>
	{
	}

	@Override
	@SuppressWarnings("UseSpecificCatch")
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		TeamInfoRet	ret = new TeamInfoRet();
		try
		{
			// A missing or non-numeric teamID makes parseInt throw, so the reply carries the
			// NumberFormatException message.
			int		teamID = Integer.parseInt(request.getParameter("teamID"));
			ret.res = Repository2.getTeamInfo(teamID);
			ret.error = null;

		} catch (Exception ex)
		{
			Logger.getLogger(APITeamInfo.class.getName()).log(Level.SEVERE, null, ex);
			ret.error = ex.getMessage();
			ret.res = null;
		}
		try (ServletOutputStream out = response.getOutputStream())
		{
			response.setContentType("application/json");
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			GSONUtil.getAdapter(TeamInfoRet.class).write(writer, ret);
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
		GSONUtil.IntegerRet ret = new GSONUtil.IntegerRet();
		try (ServletInputStream ins = request.getInputStream()) 
		{
			try (JsonReader reader = new JsonReader(new InputStreamReader(ins, "UTF-8"))) 
			{
				try
				{
					// The login check runs before the body or the parameters are used, so a
					// failure there skips both save and delete.
					String userName = assertLoggedInUser(request, response);
					String	teamIdText = request.getParameter("teamID");
					// no teamID: save the posted team, otherwise delete the given team
					if (MRStringUtil.isNullOrEmpty(teamIdText))
					{
						// The body is parsed only in this branch; the body of a delete request is
						// never read.
						TeamInfo team = GSONUtil.getAdapter(TeamInfo.class).read(reader);
						// res is whatever saveTeamInfo returns for the saved team.
						ret.res = Repository2.saveTeamInfo(userName, team);
						ret.error = null;
					}
					else
					{
						int	teamID = Integer.parseInt(teamIdText);
						// This branch sets neither res nor error, so the reply carries the
						// IntegerRet as it was constructed.
						Repository2.deleteTeam(userName, teamID);
					}
				}
				catch(Exception ex)
				{
					Logger.getLogger(APITeamInfo.class .getName()).log(Level.SEVERE, null, ex);
					// POST errors are prefixed with "Error: ", while GET errors are sent without a
					// prefix.
					ret.error = "Error: " + ex.getMessage();
					ret.res = null;
				}
			}
		}
		try (ServletOutputStream out = response.getOutputStream()) 
		{
			response.setContentType("application/json");
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			GSONUtil.getAdapter(GSONUtil.IntegerRet.class).write(writer, ret);
			writer.close();
		}
	}
}
