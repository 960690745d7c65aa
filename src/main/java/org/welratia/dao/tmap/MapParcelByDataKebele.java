/*
 * Classifies a parcel by the processing stage of its data record. Only records whose audit entry
 * falls in a time window count, optionally narrowed to one holding type. getClasses lists fifteen
 * classes whose ids match what classifyParcel returns: stages 1 to 14 keep their number and every
 * other outcome becomes 15, No Data. classifyParcel runs two queries on the caller's connection,
 * one to find the data id and one to read its stage.
 */
package org.welratia.dao.tmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.welratia.controller.ParcelMapper;

public class MapParcelByDataKebele implements ParcelMapper{

    /**
     * d1 and d2 bound the audit time in milliseconds as a half-open range: d1 inclusive, d2
     * exclusive.
     */
    private long d1;
    private long d2;
    private int holdingtype;
    
    public MapParcelByDataKebele(long d1,long d2,int holdingtype)
    {
        this.d1=d1;
        this.d2=d2;
        this.holdingtype=holdingtype;
    }
    @Override
    public MapLegend getClasses() {
        // The ids here line up with classifyParcel's return values, so a returned id selects the
        // colour listed here.
        ArrayList<ParcelClass> classes=new ArrayList<ParcelClass>();
        classes.add(new ParcelClass(1,"First Entry","#00FF00"));
        classes.add(new ParcelClass(2,"Second Entry","#0000FF"));
        classes.add(new ParcelClass(3,"Correction","#FFFF00"));
        classes.add(new ParcelClass(4,"Committed","#FF00FF"));
        classes.add(new ParcelClass(5,"Minor Correction","#800000"));
        classes.add(new ParcelClass(6,"Major Corrrection","#A52A2A"));
        classes.add(new ParcelClass(7,"Major Correction First Entry","#808000"));
        classes.add(new ParcelClass(8,"Major Correction Second Entry","#008000"));
        classes.add(new ParcelClass(9,"Major Correction Supervisor","#800080"));
        classes.add(new ParcelClass(10,"Confirmed","#008080"));
        classes.add(new ParcelClass(11,"Checked","#000080"));
        classes.add(new ParcelClass(12,"Approved","#FF1493"));
        classes.add(new ParcelClass(13,"Printed","#B0C4DE"));
        classes.add(new ParcelClass(14,"Issued","#191970"));
        classes.add(new ParcelClass(15,"No Data","#121212"));

       

         
         MapLegend leg=new MapLegend();
         leg.setClasses(classes);
         leg.setTitle("WELRATIA Registration by Data Status and Kebele");
         
         return leg;
    }

    @Override
    public int classifyParcel(Connection con, String upi) throws SQLException {
        final String filter;
        
        // holding type 112 applies no holding type filter
        if(holdingtype==112){ 
            filter=" and aud.time >="+d1+" and aud.time <"+d2;
        }else{
           filter=" and aud.time >="+d1+" and aud.time <"+d2+" and par.holdingtype ="+holdingtype;
        }
        
        // d1, d2 and holdingtype are numeric fields concatenated into the SQL, so they need no
        // quoting and only upi is a bound parameter.
        try(PreparedStatement dataStmt=con.prepareStatement("select par.dataid from public.parcel_data par"
                + " inner join public.auditinfo aud on aud.id =par.aid inner join parcel pa on pa.dataid=par.dataid where par.upi=?"+filter))
        {
            dataStmt.setString(1, upi);
            try(ResultSet dataRs=dataStmt.executeQuery())
            {
                // Only the first matching data row is used. With no row in the window, or a
                // different holding type, the parcel is No Data (15).
                if(dataRs.next())
                {
                    int dataID=dataRs.getInt(1);
                    // The statement is created outside the try so it can be named as a resource in
                    // the try below, which closes it together with the result set.
                    PreparedStatement stageStmt=con.prepareStatement("Select stage from public.parcel_data where dataid=?");
                    stageStmt.setInt(1,dataID);
                    try(stageStmt; ResultSet stageRs=stageStmt.executeQuery())
                    {
                        if(stageRs.next())
                        {
                           // getInt returns 0 for a SQL NULL stage, which falls through to 15.
                           int stage=stageRs.getInt(1);
                           
                           // Stages 1 to 14 return unchanged. For example, stage 7 gives class 7,
                           // Major Correction First Entry, while stage 0 or 20 gives 15.
                           if(stage==1)
                           {
                               return 1;
                           }
                           else if(stage==2)
                           {
                               return 2;
                           }
                           else if(stage==3)
                           {
                               return 3;
                           }
                           else if(stage==4)
                           {
                               return 4;
                           }
                           else if(stage==5)
                           {
                               return 5;
                           }
                           else if(stage==6)
                           {
                               return 6;
                           }
                           else if(stage==7)
                           {
                               return 7;
                           }
                           else if(stage==8)
                           {
                               return 8;
                           }
                           else if(stage==9)
                           {
                               return 9;
                           }
                           else if(stage==10)
                           {
                               return 10;
                           }
                           else if(stage==11)
                           {
                               return 11;
                           }
                           else if(stage==12)
                           {
                               return 12;
                           }
                           else if(stage==13)
                           {
                               return 13;
                           }
                           else if(stage==14)
                           {
                               return 14;
                           }
                           else
                           {
                               return 15;
                           }
                            
                        }
                        else
                        {
                            // No stage row yields 15 as well.
                            return 15;
                        }
                    }
                    
                }
                else
                {
                    return 15;
                }
                
            }
        }
        
    }
}
