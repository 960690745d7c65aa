/*
 * Gives every JSON servlet one login check, delegating to GSONUtil.assertAccount, which reads the
 * user name from the session attribute LOGIN_FLAG.
 */
package org.welratia.api;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the JSON servlets.
 */
public abstract class APIBase extends HttpServlet {

    /**
     * The logged-in user's name; throws when nobody is logged in, and the caller answers the error.
     */
    protected String assertLoggedInUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        return GSONUtil.assertAccount(req);
    }
}
