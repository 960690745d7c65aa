/*
 * Assigns a parcel to one of nine sex and age-band classes using an individual holder whose person
 * record has familyrole 7, optionally limited to one kebele. classifyParcel runs two queries. The
 * first gets the parcel's dataid through parcel, parcel_data, individualholder and person. The
 * second reads that holder's sex and date of birth. The date is compared with cutoffs from
 * convertAge, and the ids returned match those built by getClasses. Class 9 means no matching row,
 * a sex other than 1 or 2, or an age outside 0 to 18.
 */
package org.welratia.dao.tmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.welratia.controller.ParcelMapper;

public class MapParcelByHGAS implements ParcelMapper {
	
	/**
	 * Either "all", which turns off the kebele filter, or a code compared with the first nine
	 * characters of parcel_data.upi; equals is called on it, so it must not be null.
	 */
	private String kebele;
	
	
	
	public MapParcelByHGAS(String kebele) {
		this.kebele = kebele;
	}

	@Override
	public MapLegend getClasses() {
		ArrayList<ParcelClass> classes = new ArrayList<ParcelClass>();
		classes.add(new ParcelClass(1,"Male (0-5)","#00FF00")); //green
		classes.add(new ParcelClass(2,"Male (5-10)","#00FF25")); 
		classes.add(new ParcelClass(3,"Male (10-15)","#00FF50"));
		classes.add(new ParcelClass(4,"Male (15-18)","#00FF75"));
		classes.add(new ParcelClass(5,"Female (0-5)","#0000FF")); //blue
		classes.add(new ParcelClass(6,"Female (5-10)","#0025FF")); 
		classes.add(new ParcelClass(7,"Female (10-15)","#0050FF"));
		classes.add(new ParcelClass(8,"Female (15-18)","#0075FF"));
		classes.add(new ParcelClass(9,"No Data","#121212")); //grey
		MapLegend leg = new MapLegend();
		leg.setClasses(classes);
		leg.setTitle("Parcel by Holder with Guardian grouped by sex");
		return leg;
	}

	@Override
	public int classifyParcel(Connection con, String upi) throws SQLException {
		String filter="";
		if (kebele.equals("all")) filter="";
		else filter=" and (select substring(per.upi,1,9))= ?" ;
		PreparedStatement ps = con.prepareStatement("select per.dataid from public.parcel par "
				+ "inner join public.parcel_data per on per.dataid=par.dataid "
				+ "inner join individualholder ind on per.dataid = ind.dataid "
				+ "inner join person p on ind.personid = p.id "
				+ "where p.familyrole =7 and par.upi=?"+filter);
		ps.setString(1, upi);
		if (!kebele.equals("all")) ps.setString(2, kebele);
		int dataID;
		// Only the first row's dataid is used; the try block closes both the statement and the
		// result set before the second query runs.
		try (ps; ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				dataID = rs.getInt(1);
			} else {
				return 9;
			}
		}
		
		PreparedStatement ps1 = con.prepareStatement("Select per.sex,per.dateofbirth from public.person per inner join "
				+ "public.individualholder ind on ind.personid=per.id inner join public.parcel "
				+ "par on ind.dataid=par.dataid where per.familyrole =7 and par.dataid=?");
		ps1.setInt(1, dataID);
		try (ps1; ResultSet rs1 = ps1.executeQuery()) {
			if (rs1.next()) {
				int sex = rs1.getInt(1);
				// The date of birth is read as a long and compared with the epoch milliseconds
				// returned by convertAge.
				long DOB=rs1.getLong(2);
				// Band k holds DOB > convertAge(upper) and DOB <= convertAge(lower). For example,
				// a holder born twelve years ago is after convertAge(15) and not after
				// convertAge(10), giving class 3.
				if(sex==1){
					convertAge(5);
					if(DOB>convertAge(5)&&DOB<=convertAge(0))	return 1;
					else if(DOB>convertAge(10)&&DOB<=convertAge(5))return 2;
					else if(DOB>convertAge(15)&&DOB<=convertAge(10))return 3;
					else if(DOB>convertAge(18)&&DOB<=convertAge(15))return 4;
					
			}
				else if (sex==2){
				convertAge(0);
				convertAge(5);
				if(DOB>convertAge(5)&&DOB<=convertAge(0))	return 5;
				else
					convertAge(10);
				if(DOB>convertAge(10)&&DOB<=convertAge(5))return 6;
				else
					convertAge(15);
				if(DOB>convertAge(15)&&DOB<=convertAge(10))return 7;
				else
					convertAge(18);
				if(DOB>convertAge(18)&&DOB<=convertAge(15))return 8;
				}	
				
				// Reached when sex is neither 1 nor 2, or when the date matched no band, such as a
				// holder aged 18 or more.
				return 9;
			} else {
				return 9;
			}
		}
		
	}
	// Time in millis of today's date moved back by the given number of years
	public long convertAge(int age){
		// Each call reads the clock again, so cutoffs compared within one classification can
		// differ by a few milliseconds; age 0 returns the current instant.
		Date now=new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.YEAR,year);
		// The calendar is lenient by default, so re-setting the day after add can roll over: from
		// 29 February, going back one year and setting day 29 gives 1 March.
		cal.add(Calendar.YEAR, -age);
		int newYear = cal.get(Calendar.YEAR);
		cal.set(Calendar.YEAR, newYear);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		return cal.getTimeInMillis();
	}

}
