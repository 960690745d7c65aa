/*
 * Opens JDBC connections to PostgreSQL with the url, user and password read through
 * Main.getSettingString, and holds one shared Logger. The three entry points differ only in
 * failure handling: getConnection prints the error and returns null, getConnectionWithError
 * throws, and getConnection2 delegates to getConnection.
 */
package org.welratia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.welratia.launch.Main;

public class DBUtil {
    
    /**
     * Created once when the class loads and shared by every caller of getLogger.
     */
    private static Logger logger = new Logger();
    
    public static Logger getLogger() {
        return logger;
    }
    
    public static Connection getConnection() {
        try {
            // Loads the PostgreSQL driver so DriverManager can find it; each call opens a new
            // connection that the caller must close.
            Class.forName("org.postgresql.Driver");
            String url = Main.getSettingString("url");
            String user = Main.getSettingString("user");
            String password = Main.getSettingString("password");

            return DriverManager.getConnection(url, user, password);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Callers must check for null, since every failure, including a missing setting or
            // driver, ends here.
            return null;
        }
    }

    //If there is an error - it needs to be handled
    public static Connection getConnectionWithError() throws ClassNotFoundException, SQLException {
        Class.forName("org.postgresql.Driver");
        String url = Main.getSettingString("url");
        String user = Main.getSettingString("user");
        String password = Main.getSettingString("password");

        return DriverManager.getConnection(url, user, password);
    }
    
    public static Connection getConnection2() {
        return getConnection();
    }
}
