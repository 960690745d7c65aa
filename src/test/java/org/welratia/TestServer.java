/*
 * Gives the test classes one shared running program, database helpers for setup and checks, and
 * HTTP clients that each keep their own session cookies. Test classes call start in their setup
 * before they add users or send requests.
 */
package org.welratia;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.welratia.launch.Main;
import org.welratia.util.DBUtil;

/**
 * Starts the program once per test run, on welratia_test, and talks HTTP to it as a browser would.
 */
public class TestServer {

    /**
     * The test.port and test.settings system properties can override the port and the settings
     * file.
     */
    static final int PORT = Integer.getInteger("test.port", 8085);
    public static final String URL = "http://localhost:" + PORT;
    static boolean started;

    /**
     * The synchronized method and the started flag make several test classes in one JVM start the
     * server only once. A failing start leaves the flag false, so the next call tries again.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            Main.loadSettings(System.getProperty("test.settings", "src/test/resources/test-settings.properties"));
            Main.startServer(PORT);
            started = true;
        }
    }

    /** Adds a user whose password is "pw", once. */
    public static void addUser(String name, String role) throws Exception {
        // The password is hashed in SQL as the hex SHA-256 of 'pw'. On a conflict the existing row
        // is kept, so a second call with another role changes nothing.
        try (Connection con = DBUtil.getConnection();
                PreparedStatement st = con.prepareStatement(
                        "insert into users values(?,encode(sha256('pw'::bytea),'hex'),?) on conflict do nothing")) {
            st.setString(1, name);
            st.setString(2, role);
            st.executeUpdate();
        }
    }

    /**
     * Binds args to the placeholders in order and gives the first column of the first row as text,
     * or null when the query finds no row.
     */
    public static String queryString(String sql, Object... args) throws Exception {
        try (Connection con = DBUtil.getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setObject(i + 1, args[i]);
            }
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** One browser: its own cookies. */
    public static class Client {
        public final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public HttpResponse<String> send(String method, String path, String body) throws Exception {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(URL + path));
            b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            // Only login bodies get the form content type, and other bodies such as JSON are sent
            // without a Content-Type header.
            if (body != null && body.startsWith("username=")) {
                b.header("Content-Type", "application/x-www-form-urlencoded");
            }
            return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        }

        public String get(String path) throws Exception {
            return send("GET", path, null).body();
        }

        public String post(String path, String body) throws Exception {
            return send("POST", path, body).body();
        }

        public HttpResponse<String> login(String user, String password) throws Exception {
            return send("POST", "/loginServlet", "username=" + user + "&password=" + password);
        }

        /**
         * Throws NoSuchElementException before a session cookie exists, and cuts everything from
         * the first dot out of the cookie value.
         */
        public String sessionId() {
            return ((CookieManager) http.cookieHandler().get()).getCookieStore().getCookies().stream()
                    .filter(c -> c.getName().equals("JSESSIONID")).findFirst().get().getValue().replaceAll("\\..*", "");
        }
    }
}
