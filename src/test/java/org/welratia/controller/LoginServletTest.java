package org.welratia.controller;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;

public class LoginServletTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.addUser("login_feo", "FIRST_ENTRY_OPERATOR");
        TestServer.addUser("login_qc", "QUALITY_CONTROL");
    }

    static String lastOperation(String user) throws Exception {
        return TestServer.queryString("select operation from auditinfo where username=? order by id desc limit 1", user);
    }

    @Test
    public void loginRedirectsToTheRolePageAndAudits() throws Exception {
        TestServer.Client c = new TestServer.Client();
        HttpResponse<String> r = c.login("login_feo", "pw");
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get().endsWith("/pages/holder_picker.jsp"));
        assertEquals("login", lastOperation("login_feo"));
        assertTrue(LoginServlet.isSessionActive(c.sessionId()));

        r = new TestServer.Client().login("login_qc", "pw");
        assertTrue(r.headers().firstValue("Location").get().endsWith("/pages/qc_page.jsp"));
    }

    @Test
    public void wrongPasswordOrUnknownUserShowsTheLoginPage() throws Exception {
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
        String page = c.get("/loginServlet?logout");
        assertTrue(page.contains("name=\"username\""));
        assertFalse(LoginServlet.isSessionActive(c.sessionId()));
        assertEquals("logout", lastOperation("login_qc"));
    }
}
