/*
 * Builds thematic parcel maps in the background and tracks them per login session. The constructor
 * gives each map a random UUID, writes its header row to mapedit.tmap with the mapper's legend as
 * JSON, and only then registers the map in the static worker table. generateMap starts a thread
 * that lists every parcel having a geometry, asks the mapper for each parcel's class and inserts
 * one mapedit.tmap_data row per parcel. It reports through the inherited status, status_message
 * and progress fields. getLegend reads a stored legend back by map id, and getActiveMapsForUser
 * picks the registered maps whose session is still active for a user.
 */
package org.welratia.dao;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.welratia.api.GSONUtil;
import org.welratia.api.WelratiaWorker;
import org.welratia.controller.LoginServlet;
import org.welratia.controller.ParcelMapper;
import org.welratia.util.DBUtil;

public class MapGenerator extends WelratiaWorker{
    /**
     * Keyed by map id. Every access in this class locks the map itself, because request threads
     * and the static methods share it.
     */
    public static final HashMap<String,MapGenerator> worker=new HashMap<String,MapGenerator>();
    private String id;
    private ParcelMapper mapper;
    private String sessionID;
    private String userName;
 

    public MapGenerator(ParcelMapper mapper,String sessionID,String userName) throws SQLException {
        this.mapper = mapper;
        this.id=java.util.UUID.randomUUID().toString();
        this.sessionID=sessionID;
        this.userName=userName;
        addThematicMapHeader(this,mapper);
    }
    
    static void addThematicMapHeader(MapGenerator gen,ParcelMapper mapper) throws SQLException
    {
        // The header insert holds the Repository2 class lock, the same lock taken around each
        // tmap_data insert, so writes to the two tables from different generators run one at a
        // time.
        synchronized(Repository2.class)
        {
            try(Connection con=DBUtil.getConnection2()) {
                PreparedStatement st=con.prepareStatement("insert into mapedit.tmap(id,sessionid,username,logtime,legend) values(?,?,?,?,?::JSON)");
                st.setString(1,gen.id);
                st.setString(2,gen.sessionID);
                st.setString(3,gen.userName);
                st.setLong(4,new java.util.Date().getTime());
                st.setObject(5,GSONUtil.toJson(mapper.getClasses()));
                st.execute();
                synchronized(worker){
                    // Reached only after the insert succeeds, so a failed insert throws out of the
                    // constructor and leaves no entry.
                    worker.put(gen.id,gen);
                }
            }
        }
    }
    
    public void generateMap()
    {
        Thread t=new Thread(new Runnable(){
            @Override
            public void run() {
                // Status codes used here: 1 while the list loads, 2 once the query returns, 3 when
                // classification ends, 4 on failure.
                status=1;
                status_message="Loading parcel list..";
                progress=0.0;
                final ArrayList<String> upis=new ArrayList<String>();
                try
                {
                    try(Connection con=DBUtil.getConnection2()) {
                        try(ResultSet rs=con.prepareStatement("Select p.upi from public.Parcel p inner join public.parcelgeometry g on p.upi=g.upi").executeQuery()){
                            status=2;
                            while(rs.next())
                            upis.add(rs.getString(1));
                        }
                        catch(SQLException ex)
                        {
                              // A failure while reading the list ends the map as failed (status 4)
                              // below, instead of classifying a partial list.
                              Logger.getLogger(MapGenerator.class.getName()).log(Level.SEVERE, null, ex);
                              throw ex;
                        } 
                        
                        status_message="Classifying parcels..";
                        double count=0;
                        for(String upi:upis)
                        {
                            // A stop leaves the remaining parcels unclassified, and the map is
                            // still marked done (status 3) after the loop.
                            if(stopRequested)
                                break;
                            // The mapper gets the same connection, so its queries share this
                            // connection with the inserts.
                            Integer val = mapper.classifyParcel(con,upi);

                                synchronized(Repository2.class)
                                {
                                    try(PreparedStatement insertStmt=con.prepareStatement("insert into mapedit.tmap_data(mapid,upi,val,geom) values (?,?,?,(Select geom from public.parcelgeometry where upi=?))"))
                                    {
                                        insertStmt.setString(1,id);
                                        insertStmt.setString(2,upi);
                                        insertStmt.setInt(3,val);
                                        insertStmt.setString(4,upi);
                                        insertStmt.execute();
                                    }
                                }
                            // Post-increment makes progress the share of parcels handled before
                            // this one. With 4 parcels it goes 0, 0.25, 0.5, 0.75, so it stays
                            // below 1.0 and status 3 marks completion.
                            progress=(count++)/upis.size();
                        }       
                        status_message="Classification done";
                        status=3;
                    }
                }
                catch(SQLException ex)
                {
                    // An SQLException from the connection, the parcel list or any insert stops the
                    // remaining parcels. Rows already inserted stay.
                    status_message="Map generation failed\n"+ex.getMessage();
                    status=4;
                    Logger.getLogger(MapGenerator.class.getName()).log(Level.SEVERE, null, ex);
                }              
            }
        });
        t.start();
    }
    
    public static ParcelMapper.MapLegend getLegend(String id) throws SQLException, IOException
    {
        ParcelMapper.MapLegend leg=null;
        try(Connection con=DBUtil.getConnection2()) {
            PreparedStatement st=con.prepareStatement("Select legend from mapedit.tmap where id=?");
            st.setString(1,id);
            try(ResultSet rs=st.executeQuery())
            {
                if(rs.next())
                {
                    String json =rs.getString(1);
                    leg = GSONUtil.fromJson(ParcelMapper.MapLegend.class, json);
                }
            }
        }   

        // Null when no header row has this id.
        return leg;
    }
    
    public static List<ParcelMapper.MapLegend> getActiveMapsForUser(String userName)
    {
        HashSet<String> sessions=new HashSet<String>();
        // A HashSet makes each session lookup in the loop constant time.
        sessions.addAll(LoginServlet.getActiveSessions(userName));
        List<ParcelMapper.MapLegend> ret=new ArrayList<ParcelMapper.MapLegend>();
        // Under the same lock as addThematicMapHeader's put, so a map started meanwhile cannot
        // change worker during the iteration.
        synchronized(worker){
            for(Map.Entry<String,MapGenerator> gen:worker.entrySet())
            {
                if(sessions.contains(gen.getValue().sessionID))
                {
                    ret.add(gen.getValue().mapper.getClasses());
                }
            }
        }
        return ret;
    }

    public String getId() {
        return id;
    }
}
