package org.welratia.dao.tmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.welratia.controller.ParcelMapper;

/**
 * Colours parcels by the landusetype of their current parcel_data version. Only parcels whose
 * audit time lies in [startTime, endTime) are considered.
 */
public class MapParcelBylanduse implements ParcelMapper {
	
	private long startTime;
	private long endTime;
	
	public MapParcelBylanduse(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	@Override
	public MapLegend getClasses() {
		ArrayList<ParcelClass> classes = new ArrayList<ParcelClass>();
		classes.add(new ParcelClass(1,"Rain fed annual crops","#00FF00")); //green
		classes.add(new ParcelClass(2,"Rain fed Perennial crops)","#0000FF")); //blue
		classes.add(new ParcelClass(3,"Irrigated annual crops","#FFFF00")); //yellow
		classes.add(new ParcelClass(4,"Irrigated perennial crops","#FF00FF")); //purple
		classes.add(new ParcelClass(5,"Grazing Land","#800000")); //maroon
		classes.add(new ParcelClass(6,"Shrubland/Woodland","#A52A2A")); //brown
		classes.add(new ParcelClass(7,"Natural Forest","#808000")); //olive green
		classes.add(new ParcelClass(8,"Artificial Forest","#008000")); //dark green
		classes.add(new ParcelClass(9,"Wetland","#800080")); //violet
		classes.add(new ParcelClass(10,"Built-Up Areas","#008080")); //teal
		classes.add(new ParcelClass(11,"Bareland","#000080")); //navy
		classes.add(new ParcelClass(12,"Homestead ","#FF1493")); //shocking pink
		classes.add(new ParcelClass(13,"Other ","#B0C4DE")); //light steel blue
		// No Data uses id 15, so land use ids from 1 upward keep their own value as the class id.
		classes.add(new ParcelClass(15,"No Data","#121212")); //grey
		MapLegend leg = new MapLegend();
		leg.setClasses(classes);
		leg.setTitle("Parcel by Landuse Type");
		return leg;
	}

	@Override
	public int classifyParcel(Connection con, String upi) throws SQLException {
		/*Map Parcels by UPI */
		String filter=" and aud.time >="+startTime +" and aud.time <"+ endTime;;
		PreparedStatement ps = con.prepareStatement("Select par.dataid from public.parcel_data par inner join public.parcel pa on pa.dataid=par.dataid inner join public.auditinfo aud on aud.id=par.aid where par.upi=?"+filter);
		ps.setString(1, upi);
		int dataID;
		try (ps; ResultSet rs = ps.executeQuery()) {
			if (rs.next()){
				dataID = rs.getInt(1);
			} else {
				//parcel not found
				return 15;
			}
		}
		PreparedStatement ps1 = con.prepareStatement("Select landusetype from public.parcel_data where dataid=?");
		ps1.setInt(1, dataID);
		try (ps1; ResultSet rs1 = ps1.executeQuery()) {
			if (rs1.next()) {
				int landusetype = rs1.getInt(1);
				// Values 1 to 13, the classes of the legend, are returned unchanged as the class id.
				// Any other value falls to 15.
				if(landusetype==1){
					return 1;
				}
				else if(landusetype==2){
					return 2;
				}
				else if(landusetype==3){
					return 3;
				}
				else if(landusetype==4){
					return 4;
				}
				else if(landusetype==5){
					return 5;
				}
				else if(landusetype==6){
					return 6;
				}
				
				else if(landusetype==7){
					return 7;
				}
				else if(landusetype==8){
					return 8;
				}
				else if(landusetype==9){
					return 9;
				}
				else if(landusetype==10){
					return 10;
				}
				else if(landusetype==11){
					return 11;
				}
				else if(landusetype==12){
					return 12;
				}
				else if(landusetype==13){
					return 13;
				}
				else if (landusetype==14){
					return 15;
				}
				else
				return 15;
			} else {
				// No parcel_data row for this dataid gives No Data.
				return 15;
			}
		}
		
	}

}
