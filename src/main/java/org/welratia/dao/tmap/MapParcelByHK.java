/*
 * Classifies a parcel by its kind of holder. Any organisation holder gives 4. Otherwise the first
 * individual holder's sex gives 1 or 2. Otherwise group members give 3 when there are two or more,
 * or the single member's sex class when there is one; 5 is No Data. The constructor's stage and
 * area values narrow which parcel rows count.
 */
package org.welratia.dao.tmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.welratia.controller.ParcelMapper;
import org.welratia.util.MRStringUtil;

public class MapParcelByHK implements ParcelMapper {

	/**
	 * A value above 0 adds a stage condition and switches the dataid lookup from parcel to
	 * parcel_data.
	 */
	private int status;
	/**
	 * When both area bounds are 0.0, no area condition is added; otherwise the area must lie in
	 * [minArea, maxArea).
	 */
	private double minArea;
	private double maxArea;
	
	public MapParcelByHK(int status, double minArea, double maxArea) {
		this.status = status;
		this.minArea = minArea;
		this.maxArea = maxArea;
	}

	@Override
	public MapLegend getClasses() {
		ArrayList<ParcelClass> classes = new ArrayList<ParcelClass>();
		classes.add(new ParcelClass(1,"Male headed","#00FF00")); //green
		classes.add(new ParcelClass(2,"Female headed","#0000FF")); //blue
		classes.add(new ParcelClass(3,"Joint headed","#FF00FF")); //purple
		classes.add(new ParcelClass(4,"Institutional","#800000")); //maroon
		classes.add(new ParcelClass(5,"No Data","#121212")); //grey
		MapLegend leg = new MapLegend();
		leg.setClasses(classes);
		leg.setTitle("Parcel by type of Household Head");
		return leg;
	}

	@Override
	public int classifyParcel(Connection con, String upi) throws SQLException {
		/*Map Parcels by UPI */
		String filter="upi=?";
		// Stage and area are concatenated into the SQL text, so the UPI is the only bound
		// parameter, always at position 1.
		if (status>0) 				
			filter= MRStringUtil.appendStringList(filter," and ","stage="+status);
		if(minArea !=0.0 || maxArea !=0.0)
			filter= MRStringUtil.appendStringList(filter," and ","area>="+minArea +" and area <"+ maxArea);
		String sqldataid ;
		if (status>0) 
			sqldataid = "Select dataid from public.parcel_data where "+filter;
		else
			sqldataid = "Select dataid from public.parcel where "+filter;
		PreparedStatement psDataID = con.prepareStatement(sqldataid);
		psDataID.setString(1, upi);
		int dataID;
		try (psDataID; ResultSet rs = psDataID.executeQuery()) {
			if (rs.next()){
				dataID = rs.getInt(1);
			} else {
				return 5;
			}
		}
		// The organisation check runs first, so a parcel with both organisation and individual
		// holders is class 4.
		PreparedStatement ps = con.prepareStatement("Select count(*) from public.organizationholder where dataid=?");
		ps.setInt(1, dataID);
		try (ps; ResultSet rs1 = ps.executeQuery()) {
			// count(*) always yields exactly one row, so next() is not tested.
			rs1.next();
			if (rs1.getInt(1)>0) {
				return 4;
			}
		}
		// If any individual holder row exists, the method returns here and the group query never
		// runs.
		PreparedStatement ps1 = con.prepareStatement("Select per.sex from public.individualholder ind inner join public.person per on ind.personid=per.id where dataid=?");
		ps1.setInt(1, dataID);
		try (ps1; ResultSet rs2 = ps1.executeQuery()) {
			if (rs2.next()) {
				int sex = rs2.getInt(1);
				if(sex==1){
					return 1;
				}
				else if(sex==2){
					return 2;
				}
				return 5;
			}
		}
		PreparedStatement ps2 = con.prepareStatement("Select per.sex from public.groupholdingmembers grp inner join public.person per on grp.personid=per.id where dataid=?");
		ps2.setInt(1, dataID);
		try (ps2; ResultSet rs3 = ps2.executeQuery()) {
			// -1 means no member has been seen yet. A second row returns 3 at once, whatever the
			// sexes. One female member gives 2, and one member with sex 0 gives 5.
			int cls = -1;
			while (rs3.next()) {
				if (cls!=-1) return 3;
				int sex = rs3.getInt(1);
				if(sex==1){
					cls=1;
				}
				else if(sex==2){
					cls=2;
				}
				else cls=5;
			}
			if (cls==-1)
				return 5;
			else return cls;
		}
		
	}

}
