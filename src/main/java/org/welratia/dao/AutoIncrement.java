package org.welratia.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Named counters kept in the autoincr table, one row per name.
 */
public class AutoIncrement {

    Connection con;
    PreparedStatement st_getval;
    PreparedStatement st_updateval;
    PreparedStatement st_insertval;

    AutoIncrement(Connection con) throws SQLException {
        this.con = con;
        st_getval = con.prepareStatement("Select val from autoincr where name=?");
        st_updateval = con.prepareStatement("Update  autoincr set val=val+1 where name=? returning val");
        st_insertval = con.prepareStatement("insert into  autoincr(name,val) values(?,1)");
    }

    public int currentVal(String name) throws SQLException {
        st_getval.setString(1, name);
        st_getval.execute();
        ResultSet rs = st_getval.getResultSet();
        if (rs.next()) {
            return rs.getInt(1);
        }
        // 0 means no row exists yet for this name.
        return 0;
    }

    public int useVal(String name) throws SQLException {
        // One statement takes the next value, so concurrent callers get distinct ones: a stored 5
        // becomes 6 and 6 is returned. A missing row is created with val 1, the first value.
        st_updateval.setString(1, name);
        ResultSet rs = st_updateval.executeQuery();
        if (rs.next()) {
            return rs.getInt(1);
        }
        st_insertval.setString(1, name);
        st_insertval.executeUpdate();
        return 1;
    }
}
