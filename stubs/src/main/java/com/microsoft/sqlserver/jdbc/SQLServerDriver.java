// Stand-in for Microsoft's SQL Server JDBC driver (mssql-jdbc) and for ISLA's SQL Server
// database, which cannot be had here. It accepts jdbc:sqlserver: URLs and hands each connection
// on to a file-based H2 database in MSSQLServer mode named by the databaseName property.
package com.microsoft.sqlserver.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Opens jdbc:sqlserver://host:port;databaseName=db;user=u;password=p (the properties may also
 * come in the Properties argument) as jdbc:h2:&lt;dir&gt;/db;MODE=MSSQLServer with the same user
 * and password. Host and port are ignored. &lt;dir&gt; is the system property isla.h2.dir,
 * default tmp/isla relative to the working directory. H2 creates the database on first use.
 */
public class SQLServerDriver implements Driver {

    static final String PREFIX = "jdbc:sqlserver:";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // URL properties follow the host part, separated by ';'; they win over info, and
        // their names are case-insensitive.
        String database = null;
        String user = null;
        String password = null;
        if (info != null) {
            database = info.getProperty("databaseName");
            user = info.getProperty("user");
            password = info.getProperty("password");
        }
        String[] parts = url.substring(PREFIX.length()).split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = parts[i].substring(0, eq).trim();
            String value = parts[i].substring(eq + 1).trim();
            if (key.equalsIgnoreCase("databaseName") || key.equalsIgnoreCase("database")) {
                database = value;
            } else if (key.equalsIgnoreCase("user")) {
                user = value;
            } else if (key.equalsIgnoreCase("password")) {
                password = value;
            }
        }
        if (database == null || database.isEmpty()) {
            throw new SQLException("No databaseName in " + url);
        }
        File file = new File(System.getProperty("isla.h2.dir", "tmp/isla"), database);
        String h2Url = "jdbc:h2:" + file.getAbsolutePath() + ";MODE=MSSQLServer";
        Properties h2Info = new Properties();
        h2Info.setProperty("user", user == null ? "" : user);
        h2Info.setProperty("password", password == null ? "" : password);
        return org.h2.Driver.load().connect(h2Url, h2Info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
