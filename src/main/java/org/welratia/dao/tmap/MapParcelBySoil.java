/*
 * Classifies a parcel by soil fertility: 1 High, 2 Medium, 3 Low, 4 No Data. A parcel counts only
 * if a parcel_data row for its UPI, linked from parcel, has an audit time in [startTime, endTime).
 * The dataid of the first such row is then used to read soilfertilitytype.
 */
package org.welratia.dao.tmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.welratia.controller.ParcelMapper;

public class MapParcelBySoil implements ParcelMapper {
	
	/**
	 * These bounds are compared numerically with auditinfo.time in SQL: startTime is inclusive and
	 * endTime exclusive.
	 */
	private long startTime;
	private long endTime;

	public MapParcelBySoil(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public MapLegend getClasses() {
		ArrayList<ParcelClass> classes = new ArrayList<ParcelClass>();
		classes.add(new ParcelClass(1,"High","#00FF00")); //green
		classes.add(new ParcelClass(2,"Medium","#FFFF00")); //yellow
		classes.add(new ParcelClass(3,"Low","#FF0000")); //red
		classes.add(new ParcelClass(4,"No Data","#121212")); //grey
		MapLegend leg = new MapLegend();
		leg.setClasses(classes);
		leg.setTitle("Parcel by Soil Fertility and Administrative Unit");
		return leg;
	}

	@Override
	public int classifyParcel(Connection con, String upi) throws SQLException {
		/*Map Parcels by UPI */
		String filter=" and aud.time >="+startTime +" and aud.time <"+ endTime;
		// The window values are concatenated into the query, so the UPI is the only bound
		// parameter; the join with parcel keeps only parcel_data rows that parcel references.
		PreparedStatement ps = con.prepareStatement("select par.dataid from public.parcel_data par inner join public.parcel pa on pa.dataid=par.dataid inner join public.auditinfo aud on aud.id =par.aid where par.upi=?"+filter);
		ps.setString(1, upi);
		int dataID;
		try (ps; ResultSet rs = ps.executeQuery()) {
			if (rs.next()){
				dataID = rs.getInt(1);
			} else {
				return 4;
			}
		}
		PreparedStatement ps1 = con.prepareStatement("Select soilfertilitytype from public.parcel_data where dataid=?");
		ps1.setInt(1, dataID);
		try (ps1; ResultSet rs1 = ps1.executeQuery()) {
			if (rs1.next()) {
				// getInt returns 0 for SQL NULL, so a missing fertility value is outside 1 to 3
				// and ends as class 4.
				int soilfertilitytype = rs1.getInt(1);
				if(soilfertilitytype==1){
					return 1;
				}
				else if(soilfertilitytype==2){
					return 2;
				}
				else if(soilfertilitytype==3){
					return 3;
				}
				
			} 
				// Shared fall-through for both a missing parcel_data row and any fertility value
				// other than 1, 2 or 3.
				return 4;
		}
		
	}

}
