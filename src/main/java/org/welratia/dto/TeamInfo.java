/*
 * Carries one team's ids, names, kebele, parcel-number ranges and assigned PostGIS areas as public
 * fields with no logic.
 */
package org.welratia.dto;

import org.postgis.PGgeometry;

public class TeamInfo {
	/**
	 * A fresh object holds -1 in both ids instead of Java's default 0. The arrays stay null.
	 */
	public TeamInfo(){
		teamid=-1;
		userId=-1;
	}
	public int teamid;
	public String teamName;
	public String teamDescription;
	public int userId;
	public String kebele;
	public String kebeleName;
	public TeamParcelNoRange[] teamParcelNoRanges;
	public TeamAssignment[] teamAssignments;
	
 	public static class TeamParcelNoRange{
		public int rangefrom;
		public int rangeto;
	}
	public static class TeamAssignment{
		public int teamid;
		public PGgeometry assignedarea;
	}
}
