/*
 * Marks a parcel as class 1 only when two things hold: it has a parcel_data row with an audit time
 * in [date1, date2), and that dataid's stage equals STAGE_DATA_CONFIRMED_PUBLIC. Every other
 * outcome is class 2. A non-empty kebele also requires the first nine characters of parcel.upi to
 * equal it.
 */
package org.welratia.dao.tmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.welratia.controller.ParcelMapper;
import org.welratia.dto.ParcelRegistrationData;

public class MapParcelByPublicDisplay implements ParcelMapper {

	private String kebele;
	private long date1;
	private long date2;
	
	
	public MapParcelByPublicDisplay(String kebele, long date1, long date2) {
		this.kebele=kebele;
		this.date1 = date1;
		this.date2 = date2;
	}

	@Override
	public MapLegend getClasses() {
		ArrayList<ParcelClass> classes = new ArrayList<ParcelClass>();
		classes.add(new ParcelClass(1,"Public Display Parcel","#00FF00")); //green
		classes.add(new ParcelClass(2,"No Data","#121212")); //grey
		MapLegend leg = new MapLegend();
		leg.setClasses(classes);
		leg.setTitle("Parcel of Public Display List");
		return leg;
	}

	@Override
	public int classifyParcel(Connection con, String upi) throws SQLException {
		/*Map Parcels by UPI */
		String filter;
		if ("".equals(kebele))
			filter=" and aud.time >="+date1 +" and aud.time <"+ date2;
		else
			 filter=" and (select substring(parcel.upi,1,9))=? and aud.time >="+date1 +" and aud.time <"+ date2;
		// The join with auditinfo on par.aid limits matches to versions audited in the window,
		// while the returned dataid comes from parcel; only the first row is used.
		PreparedStatement ps = con.prepareStatement("Select parcel.dataid from public.parcel_data par inner join public.auditinfo aud on aud.id=par.aid "
				+ "inner join public.parcel parcel on parcel.dataid=par.dataid where par.upi=?"+filter);
		ps.setString(1, upi);
		if (!"".equals(kebele))
			ps.setString(2, kebele);
		int dataID;
		try (ps; ResultSet rs = ps.executeQuery()) {
			if (rs.next()){
				dataID = rs.getInt(1);
			} else {
				return 2;
			}
		}
		// Stage is read in a separate query by dataid, so a dataid with no parcel_data row gives
		// class 2.
		PreparedStatement ps1 = con.prepareStatement("Select stage from public.parcel_data where dataid=?");
		ps1.setInt(1, dataID);
		try (ps1; ResultSet rs1 = ps1.executeQuery()) {
			if (rs1.next()) {
				int stage = rs1.getInt(1);
				if(stage==ParcelRegistrationData.Parcel.STAGE_DATA_CONFIRMED_PUBLIC){
					return 1;
				}
				else
				return 2;
				
			} else {
				return 2;
			}
		}
		
	}

}
