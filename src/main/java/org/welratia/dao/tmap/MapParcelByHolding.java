/*
 * Classification takes two lookups: the dataid for the UPI from parcel, then holdingtype from the
 * parcel_data row with that dataid. Either lookup finding nothing yields 4.
 */
package org.welratia.dao.tmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.welratia.controller.ParcelMapper;

/**
 * Colours parcels by the holdingtype of their current parcel_data version. Class 4 is No Data.
 */
public class MapParcelByHolding implements ParcelMapper {

	
	@Override
	public MapLegend getClasses() {
		ArrayList<ParcelClass> classes = new ArrayList<ParcelClass>();
		classes.add(new ParcelClass(1,"Private Holding","#00FF00")); //green
		classes.add(new ParcelClass(2,"Communal Holding","#0000FF")); //blue
		classes.add(new ParcelClass(3,"State Holding ","#FFFF00")); //yellow
		classes.add(new ParcelClass(4,"No Data","#121212")); //grey
		MapLegend leg = new MapLegend();
		leg.setClasses(classes);
		leg.setTitle("Parcel by Holding Type");
		return leg;
	}

	@Override
	public int classifyParcel(Connection con, String upi) throws SQLException {
		/*Map Parcels by UPI */
		PreparedStatement ps = con.prepareStatement("Select dataid from public.parcel where upi=?");
		ps.setString(1, upi);
		int dataID;
		try (ps; ResultSet rs = ps.executeQuery()) {
			if (rs.next()){
				dataID = rs.getInt(1);
			} else {
				// There is no parcel row for this UPI.
				return 4;
			}
		}
		PreparedStatement ps1 = con.prepareStatement("Select holdingtype from public.parcel_data where dataid=?");
		ps1.setInt(1, dataID);
		try (ps1; ResultSet rs1 = ps1.executeQuery()) {
			if (rs1.next()) {
				int holdingtype = rs1.getInt(1);
				// getInt returns 0 for SQL NULL, so a missing holdingtype falls through to class
				// 4.
				if(holdingtype==1){
					return 1;
				}
				else if(holdingtype==2){
					return 2;
				}
				else if(holdingtype==3||holdingtype==4){
					return 3;
				}
				else
				return 4;
			} else {
				return 4;
			}
		}
		
	}

}
