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
        st_updateval = con.prepareStatement("Update  autoincr set val=? where name=?");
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
        int cur = currentVal(name);
        // A missing row is created with val 1, so the first value handed out is 1 (0 + 1). After
        // that, a stored 5 is updated to 6 and 6 is returned.
        if (cur == 0) {
            st_insertval.setString(1, name);
            st_insertval.executeUpdate();
        } else {
            st_updateval.setInt(1, cur + 1);
            st_updateval.setString(2, name);
            st_updateval.executeUpdate();
        }
        return cur + 1;
    }
}
