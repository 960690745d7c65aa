/*
 * Classifies a parcel by the sex of a holder whose date of birth falls within an age range. The
 * constructor turns both ages into timestamps through convertAge, and classifyParcel builds a
 * BETWEEN filter from them. It looks first at the individual holders and then at the group holding
 * members of the parcel's data record.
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

public class MapByAgeGA implements ParcelMapper{
    private final long age1;
    private final long age2;
    
   
    /**
     * age1 is meant to be the younger bound. convertAge(20) is later than convertAge(60), and the
     * filter puts age2's value first in BETWEEN, so MapByAgeGA(20,60) keeps persons born between
     * 60 and 20 years ago.
     */
    public MapByAgeGA(int age1,int age2)
    {
        this.age1=convertAge(age1);
        this.age2=convertAge(age2);

    }
    @Override
    public MapLegend getClasses() {
         ArrayList<ParcelClass> classes=new ArrayList<ParcelClass>();
        classes.add(new ParcelClass(1,"Male","#00FF00"));
         classes.add(new ParcelClass(2,"Female","#0000FF"));
         classes.add(new ParcelClass(3,"No Data","#121212"));
                 
         MapLegend leg=new MapLegend();
         leg.setClasses(classes);
         leg.setTitle("Parcel by type of Household Head");
         
         return leg;
    }

    @Override
    public int classifyParcel(Connection con, String upi) throws SQLException {
        
        // The bounds are numbers concatenated into the SQL. dateofbirth is cast to bigint so it is
        // compared as epoch milliseconds.
        String filter=" and (select  cast(p.dateofbirth as bigint)) between "+age2+" and "+age1;
        try(PreparedStatement parcelStmt=con.prepareStatement("Select par.dataid from public.parcel_data par inner join public.parcel pa on par.dataid = pa.dataid  where par.upi=?"))
        {
            parcelStmt.setString(1, upi);
            try(ResultSet parcelRs=parcelStmt.executeQuery())
            {
                // Without a parcel_data row joined to parcel, the result is 3, the No Data class.
                if(parcelRs.next())
                {
                    int dataID=parcelRs.getInt(1);
                    try(PreparedStatement holderStmt=con.prepareStatement("Select p.sex from public.person p inner join public.individualholder ind on p.id = ind.personid  where dataid=?"+filter))
                    {
                    holderStmt.setInt(1,dataID);
                    try(ResultSet holderRs=holderStmt.executeQuery())
                    {
                        // Only the first matching holder counts. Sex 1 and 2 map to the same class
                        // ids, and any other value maps to 3.
                        if(holderRs.next())
                        {
                            int sex =holderRs.getInt(1);
                            switch(sex)
                            {
                                case 1:return 1;
                                case 2:return 2;
                                default:return 3;
                            }
                        }
                        else
                        {
                            try(PreparedStatement groupStmt=con.prepareStatement("Select p.sex from public.person p inner join public.groupholdingmembers grp on p.id = grp.personid where dataid=?"+filter))
                            {
                                groupStmt.setInt(1,dataID);
                                try(ResultSet groupRs=groupStmt.executeQuery())
                                {
                                    if(groupRs.next())
                                    {
                                        int sex =groupRs.getInt(1);
                                            switch(sex)
                                            {
                                                case 1:return 1;
                                                case 2:return 2;
                                                default:return 3;
                                            }
                                    }
                                    else
                                    {
                                        // 0 is returned when neither holder table has a person in
                                        // the range.
                                        return 0;
                                    }
                                }
                            }
                        }
                    }
              }
            }
                else
                {
                    return 3;
                }
            }
        }
    }
     private long convertAge(int age)
    {
        // Gives the current instant moved back age years, keeping today's month and day and the
        // current time of day. For age 30 it is this day 30 years ago.
        Date dt=new Date();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dt);
        int year=cal1.get(Calendar.YEAR);
        int month=cal1.get(Calendar.MONTH);
        int day=cal1.get(Calendar.DAY_OF_MONTH);
        cal1.set(Calendar.YEAR,year);
        cal1.add(Calendar.YEAR,-age);
        int year1=cal1.get(Calendar.YEAR);
        cal1.set(Calendar.YEAR,year1);
        cal1.set(Calendar.MONTH, month);
        cal1.set(Calendar.DAY_OF_MONTH, day);
        return cal1.getTimeInMillis();
    }
}
