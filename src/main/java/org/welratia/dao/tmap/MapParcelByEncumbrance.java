/*
 * Builds a five-class legend with ids 1 to 4 and 6, and classifyParcel returns only those ids. It
 * first finds the parcel's data id within the audit time window, then reads that record's
 * encumbrancetype in a second query on the caller's connection.
 */
package org.welratia.dao.tmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.welratia.controller.ParcelMapper;

/**
 * Classifies a parcel by the encumbrance type of its current parcel_data version, when its audit
 * time lies in [d1, d2).
 */
public class MapParcelByEncumbrance implements ParcelMapper{

    private long d1;
    private long d2;
    
    public MapParcelByEncumbrance(long d1,long d2)
    {
        this.d1=d1;
        this.d2=d2;
    }
    @Override
    public MapLegend getClasses() {
         ArrayList<ParcelClass> classes=new ArrayList<ParcelClass>();
         classes.add(new ParcelClass(1,"Right of Way","#00FF00"));
         classes.add(new ParcelClass(2,"Rental Arrengment/Lease","#0000FF"));
         classes.add(new ParcelClass(3,"Other","#FFFF00"));
         classes.add(new ParcelClass(4,"No Encumbrance","#FF00FF"));
         classes.add(new ParcelClass(6,"No Data","#121212"));
         
         MapLegend leg=new MapLegend();
         leg.setClasses(classes);
         leg.setTitle("Parcel by Encumbrance Type");
         
         return leg;
    }

    @Override
    public int classifyParcel(Connection con, String upi) throws SQLException {
        // The window bounds are longs concatenated into the SQL, so the upi is the only bound
        // parameter.
        final String filter=" and aud.time >="+d1+" and aud.time <"+d2;
        
        try(PreparedStatement dataStmt=con.prepareStatement("Select par.dataid from public.parcel_data par inner join public.parcel pa on pa.dataid=par.dataid inner join public.auditinfo aud on aud.id=par.aid where par.upi=?"+filter))
        {
            dataStmt.setString(1, upi);
            try(ResultSet dataRs=dataStmt.executeQuery())
            {
                // Only the first data row is read. No row in the window gives 6, No Data.
                if(dataRs.next())
                {
                    int dataID=dataRs.getInt(1);
                    // Created before the try so it can be listed as a resource there and closed
                    // with the result set.
                    PreparedStatement encStmt=con.prepareStatement("Select encumbrancetype from public.parcel_data where dataid=?"); 
                    encStmt.setInt(1,dataID);
                    try(encStmt; ResultSet encRs=encStmt.executeQuery())
                    {
                        if(encRs.next())
                        {
                            // Types 1 to 4 keep their value as class id. Any other value becomes
                            // 6, including the 0 that getInt returns for SQL NULL, so 5 is never
                            // returned.
                            int encumbrance = encRs.getInt(1);
                            if(encumbrance==1)
                                return 1;
                            else if(encumbrance==2)
                                return 2;
                            else if(encumbrance==3)
                                return 3;
                            else if(encumbrance==4)
                                return 4;
                            else
                                return 6;
                        }
                        else
                            return 6;
                    }
                }
                else
                {
                    return 6;
                }
            }
        }
        
    }
}
