/*
 * Drives the login servlet over HTTP through the shared TestServer and checks what it leaves
 * behind: the redirect each role gets, the audit row written for login and logout, the change of
 * session id, and the servlet's registry of active sessions. Setup runs once and creates one user
 * per role before any test logs in. Each test uses fresh Client instances, so no cookies carry
 * over between tests. lastOperation reads back the newest audit row for a user, which is how
 * auditing is checked, and the last test writes audits from two threads to show ids never collide.
 */
package org.welratia.controller;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;
import org.welratia.dao.AuditTrail;
import org.welratia.util.DBUtil;

public class LoginServletTest {

    /**
     * Runs once before every test in the class, so the two role users exist before any login; all
     * tests log them in with the password pw.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.addUser("login_feo", "FIRST_ENTRY_OPERATOR");
        TestServer.addUser("login_qc", "QUALITY_CONTROL");
    }

    /**
     * Orders by id descending and keeps one row, so the result is the most recent operation
     * recorded for that user.
     */
    static String lastOperation(String user) throws Exception {
        return TestServer.queryString("select operation from auditinfo where username=? order by id desc limit 1", user);
    }

    @Test
    public void loginRedirectsToTheRolePageAndAudits() throws Exception {
        TestServer.Client c = new TestServer.Client();
        // Success is a 302 whose Location depends on the role: a first entry operator lands on the
        // holder picker, while quality control goes to its own page.
        HttpResponse<String> r = c.login("login_feo", "pw");
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get().endsWith("/pages/holder_picker.jsp"));
        assertEquals("login", lastOperation("login_feo"));
        assertTrue(LoginServlet.isSessionActive(c.sessionId()));

        r = new TestServer.Client().login("login_qc", "pw");
        assertTrue(r.headers().firstValue("Location").get().endsWith("/pages/qc_page.jsp"));
    }

    @Test
    public void loginGivesTheSessionANewId() throws Exception {
        TestServer.Client c = new TestServer.Client();
        // Requesting logout first gives the client a session before login, so there is an id to
        // compare against afterwards.
        c.get("/loginServlet?logout");
        String before = c.sessionId();
        c.login("login_feo", "pw");
        assertNotEquals(before, c.sessionId());
        // The old id must drop out of the active registry, which shows the session was replaced
        // rather than reused.
        assertFalse(LoginServlet.isSessionActive(before));
        assertTrue(LoginServlet.isSessionActive(c.sessionId()));
    }

    @Test
    public void wrongPasswordOrUnknownUserShowsTheLoginPage() throws Exception {
        // A known user with a wrong password and an unknown user must look the same: status 200
        // and the login form again, not a redirect.
        for (String user : new String[]{"login_feo", "nobody"}) {
            HttpResponse<String> r = new TestServer.Client().login(user, "wrong");
            assertEquals(200, r.statusCode());
            assertTrue(r.body().contains("Login failed, please try again"));
            assertTrue(r.body().contains("name=\"password\""));
        }
    }

    @Test
    public void logoutEndsTheSessionAndAudits() throws Exception {
        TestServer.Client c = new TestServer.Client();
        c.login("login_qc", "pw");
        // Logout answers with the login form itself rather than a redirect.
        String page = c.get("/loginServlet?logout");
        assertTrue(page.contains("name=\"username\""));
        assertFalse(LoginServlet.isSessionActive(c.sessionId()));
        assertEquals("logout", lastOperation("login_qc"));

        c.login("login_qc", "pw");
        // Logs in again and logs out with POST, so the logout parameter is checked for both
        // methods.
        assertEquals(200, c.send("POST", "/loginServlet?logout", null).statusCode());
        assertFalse(LoginServlet.isSessionActive(c.sessionId()));
    }

    @Test
    public void auditsWrittenAtOnceGetDistinctIds() throws Exception {
        // Each task opens its own connection and writes 200 audits, collecting the ids they
        // return.
        Callable<Set<Integer>> audits = () -> {
            Set<Integer> ids = new HashSet<>();
            try (Connection con = DBUtil.getConnection()) {
                AuditTrail trail = new AuditTrail(con);
                for (int i = 0; i < 200; i++) {
                    ids.add(trail.addAudit("audit_race", "login"));
                }
            }
            return ids;
        };
        List<Future<Set<Integer>>> both = Executors.newFixedThreadPool(2).invokeAll(List.of(audits, audits));
        Set<Integer> all = new HashSet<>(both.get(0).get());
        all.addAll(both.get(1).get());
        // 400 distinct ids means no id was handed out twice: if both threads had received the same
        // id once, the union would hold 399.
        assertEquals(400, all.size());
    }
}
