/*
 * Colours parcels on a map by area range: getClasses builds a ten-entry legend, and classifyParcel
 * returns the legend number that one UPI's parcel falls into. Classification runs two queries on
 * the caller's connection. The first resolves the UPI to a dataid through parcel_data joined to
 * parcel, and the second reads that dataid's area, which is then placed against fixed bounds. The
 * numbers classifyParcel returns must stay aligned with the legend numbers in getClasses.
 */
package org.welratia.dao.tmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.welratia.controller.ParcelMapper;
import org.welratia.dao.Repository2;

public class MapbyARnHT implements ParcelMapper {
	private final String kebele;
	private double minArea;
	private double maxArea;
	
	public MapbyARnHT(String kebele){
		this.kebele=kebele;
	}
	@Override
	public MapLegend getClasses() {
		
		ArrayList<ParcelClass> classes=new ArrayList<ParcelClass>();
		// Legend entries 1 to 9 take their labels from areas[0] to areas[8] in order, so the
		// repository must return at least nine ranges or an ArrayIndexOutOfBoundsException
		// follows.
		Repository2.AreaRange[] areas=Repository2.getAllAreaRange();
		classes.add(new ParcelClass(1, areas[0].display, "#00FF00"));
		classes.add(new ParcelClass(2, areas[1].display, "#0000FF"));
		classes.add(new ParcelClass(3, areas[2].display, "#FFFF00"));
		classes.add(new ParcelClass(4, areas[3].display, "#FF00FF"));
		classes.add(new ParcelClass(5, areas[4].display, "#800000"));
		classes.add(new ParcelClass(6, areas[5].display, "#A52A2A"));
		classes.add(new ParcelClass(7, areas[6].display, "#808000"));
		classes.add(new ParcelClass(8, areas[7].display, "#008000"));
		classes.add(new ParcelClass(9, areas[8].display, "#800080"));
		// Class 10 is what classifyParcel returns when no parcel matches the UPI.
		classes.add(new ParcelClass(10,"no data", "#121212"));
		MapLegend leg=new MapLegend();
		leg.setClasses(classes);
		leg.setTitle("Parcel by Area Range and Holding Type");
		return leg;
	}
	
	

	@Override
	public int classifyParcel(Connection con, String upi) throws SQLException {
		String filter;
		if(minArea == -20000 && maxArea == 0) {
			filter = "and par.area is null";
		} else {
			filter = "and par.area >=" + minArea + " and par.area <" + maxArea;
		}
		
		String query = "Select par.dataid from public.parcel_data par "
				+ "inner join public.parcel pa on par.dataid = pa.dataid "
				+ "where par.upi =?";
		
		int dataID = 0;
		double area = 0.0;
		
		
	
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, upi);
			// The try closes both the statement and its result set, including on the early return.
			try (ps; ResultSet rs = ps.executeQuery()) {
				// An unknown UPI, or one whose parcel_data row has no matching parcel row, falls
				// into the no-data class 10.
				if (!rs.next())
					return 10;
				dataID = rs.getInt(1);
			} 
			
			PreparedStatement ps1 = con.prepareStatement("Select parcel_data.area from public.parcel_data where "
					+ "dataid =?");
			ps1.setInt(1, dataID);
			try (ps1; ResultSet rs = ps1.executeQuery()) {
				// A dataid with no parcel_data row returns 0, which no legend entry carries.
				if (!rs.next())
					return 0;
				// A SQL NULL area is class 1, the "no area" range of getAllAreaRange.
				area = rs.getDouble(1);
				if (rs.wasNull())
					return 1;
			}
			
			// Lower bounds are inclusive and upper bounds exclusive: 1499.9 gives 2, 1500 gives 3,
			// 55000 gives 9. Of the other areas only a negative one reaches 1.
			if(area >= 0 && area < 1500) return 2;
    		else if(area >= 1500 && area < 3500) return 3;
    		else if(area >= 3500 && area < 5500) return 4;
    		else if(area >= 5500 && area < 9500) return 5;
    		else if(area >= 9500 && area < 15000) return 6;
    		else if(area >= 15000 && area < 35000) return 7;
    		else if(area >= 35000 && area < 55000) return 8;
    		else if(area >= 55000) return 9;
    		else return 1;
		
			
		} 
}
