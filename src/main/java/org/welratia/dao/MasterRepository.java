/*
 * Looks up users by name and checks passwords against the stored hash. Each lookup opens its own
 * connection and reads one row. getUser rethrows SQL failures unchecked for callers that cannot
 * throw. checkPassword hashes the candidate and compares hex strings case-insensitively, so an
 * uppercase stored hash still matches.
 */
package org.welratia.dao;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.welratia.entity.User;
import org.welratia.util.Constants;
import org.welratia.util.DBUtil;

/**
 * Reads the users table: user name, the hex SHA-256 of the password and the role name.
 */
public class MasterRepository {

    private static final MasterRepository instance = new MasterRepository();

    public static MasterRepository getInstance() {
        return instance;
    }

    /**
     * null when no user has this name.
     */
    public User getCurrentUserDTO(String userName) throws SQLException {
        try (Connection con = DBUtil.getConnectionWithError();
                PreparedStatement st = con.prepareStatement("select username,password,role from users where username=?")) {
            st.setString(1, userName);
            ResultSet rs = st.executeQuery();
            if (!rs.next()) {
                return null;
            }
            // valueOf throws IllegalArgumentException when the role column holds a name the enum
            // lacks.
            return new User(rs.getString("username"), rs.getString("password"), Constants.ROLE.valueOf(rs.getString("role")));
        } catch (ClassNotFoundException ex) {
            throw new SQLException(ex);
        }
    }

    public boolean checkPassword(User user, String password) {
        // A null user or password gives false instead of throwing.
        return user != null && password != null && user.getPassword().equalsIgnoreCase(sha256(password));
    }

    public User getUser(String userName) {
        try {
            return getCurrentUserDTO(userName);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String sha256(String text) {
        try {
            StringBuilder ret = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros, so each byte gives two digits and the result is always
                // 64 characters.
                ret.append(String.format("%02x", b));
            }
            return ret.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
