/*
 * Reads and writes rows of the auditinfo table over one connection, with both statements prepared
 * once in the constructor and reused by every call. getAudit maps the row with a given id to an
 * AuditInfo. addAudit takes a new id from the AutoIncrement counter, stamps the current time,
 * inserts the row and returns that id.
 */
package org.welratia.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.welratia.dto.AuditInfo;

public class AuditTrail {
    Connection con;
    PreparedStatement st_getval;
    PreparedStatement st_insertval;
    
    public AuditTrail (Connection con) throws SQLException 
    {
        this.con  = con;
        st_getval=con.prepareStatement("Select * from auditinfo where id=?");
        st_insertval=con.prepareStatement("insert into  auditinfo(id,time,username,operation) values(?,?,?,?)");
    }
    
    /**
     * Returns null when no row has this id; if several rows did, only the first one read is used.
     */
    public AuditInfo getAudit(int id) throws SQLException
    {
        st_getval.setInt(1, id);
        ResultSet rs=st_getval.executeQuery();
        if(rs.next())
        {
            AuditInfo ai=new AuditInfo();
            ai.id=id;
            ai.operation=rs.getString("operation");
            ai.userName=rs.getString("username");
            ai.time=rs.getLong("time");
            return ai;
        }
        else
        {
            return null;
        }
    }
    
    public int addAudit(AuditInfo audit) throws SQLException
    {
        // The id comes from the "auditID" counter row, not from the database, and each call
        // advances that counter by one. The counter's statements are closed once it is read.
        AutoIncrement counter=new AutoIncrement(con);
        int aid=counter.useVal("auditID");
        counter.st_getval.close();
        counter.st_updateval.close();
        counter.st_insertval.close();
        st_insertval.setInt(1,aid);
        // The stored time is the clock reading at insert. audit.time is not read, so the value the
        // two-argument overload sets is not what gets stored.
        st_insertval.setLong( 2, new java.util.Date().getTime());
        st_insertval.setString(3, audit.userName);
        st_insertval.setString(4,audit.operation);
        st_insertval.executeUpdate();
        return aid;
    }
    
    public int addAudit(String userName,String operation) throws SQLException
    {
        AuditInfo audit=new AuditInfo();
        audit.userName=userName;
        audit.operation=operation;
        audit.time=new java.util.Date().getTime();
           return addAudit(audit);
    }
}
