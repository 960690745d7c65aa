/*
 * Handles login and logout over HTTP and keeps a static map from session id to user name, which
 * other code can query through isSessionActive and getActiveSessions. A GET with a logout
 * parameter clears the LOGIN_FLAG and role attributes, drops the session from the map, writes a
 * logout audit entry and then forwards to the login page like any other GET. A POST checks the
 * password, writes a login audit entry, gives the session a new id, stores the user and role in it
 * and redirects to a page chosen by role.
 */
package org.welratia.controller;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.welratia.dao.AuditTrail;
import org.welratia.dao.MasterRepository;
import org.welratia.entity.User;
import org.welratia.util.CommonStorage;
import org.welratia.util.DBUtil;
import org.welratia.util.MRStringUtil;

public class LoginServlet extends HttpServlet {
    /**
     * HashMap is not thread-safe, so every accessor synchronizes on the map itself. It is keyed by
     * session id, so one user can have several entries.
     */
    static final HashMap<String, String> activeSessions = new HashMap<>();

    /**
     * getSession() creates a session when the request has none, so this always records an id.
     */
    public static void addSession(HttpServletRequest req, String userName) {
        synchronized (activeSessions) {
            activeSessions.put(req.getSession().getId(), userName);
        }
    }

    public static void removeSession(HttpServletRequest req) {
        synchronized (activeSessions) {
            activeSessions.remove(req.getSession().getId());
        }
    }

    public static boolean isSessionActive(String sessionID) {
        synchronized (activeSessions) {
            return activeSessions.containsKey(sessionID);
        }
    }

    /**
     * Returns the ids of the active sessions of the given user
     */
    public static List<String> getActiveSessions(String userName) {
        // The list is built while the lock is held and is a new list, so the caller can iterate it
        // without holding the lock. Entries match when compareCaseInsensitive returns 0.
        synchronized (activeSessions) {
            List<String> ret = new ArrayList<>();
            for (Map.Entry<String, String> entry : activeSessions.entrySet()) {
                if (MRStringUtil.compareCaseInsensitive(entry.getValue(), userName) == 0) {
                    ret.add(entry.getKey());
                }
            }
            return ret;
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String logout = request.getParameter("logout");

        // Only the presence of the parameter matters, not its value.
        if (logout != null) {
            HttpSession session = request.getSession();
            // The name is read before the attribute is removed so that it is still available for
            // the audit entry.
            Object name = session.getAttribute("LOGIN_FLAG");
            session.removeAttribute("LOGIN_FLAG");
            session.removeAttribute("role");
            removeSession(request);
            // The instanceof test also excludes null. An audit failure is only logged, and the
            // forward to the login page still happens.
            if (name != null && name instanceof String && !MRStringUtil.isNullOrEmpty((String) name)) {
                try (Connection con = DBUtil.getConnection2()) {
                    new AuditTrail(con).addAudit((String)name, "logout");
                } catch (SQLException ex) {
                    Logger.getLogger(LoginServlet.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        request.getRequestDispatcher("/login.jsp").forward(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String name = request.getParameter("username");
        String pass = request.getParameter("password");
        User usr;
        HttpSession session = request.getSession();
        try {
            String logout = request.getParameter("logout");

            // A POSTed logout clears the session attributes, drops the session from the active
            // map and closes the response without rendering a page.
            if (logout != null) {
                session.removeAttribute("LOGIN_FLAG");
                session.removeAttribute("role");
                removeSession(request);
                response.getOutputStream().close();
                return;
            }
            // login throws when the password check fails, and the catch turns that, or any other
            // exception, into the login page with a failure message.
            usr = login(name, pass);
        } catch (Exception ex) {
            System.out.printf(CommonStorage.getText("user_DID_NOT_LOGIN_in_as") + " %s%n", name);
            request.setAttribute("message", CommonStorage.getText("login_failed_please_try_again"));
            request.getRequestDispatcher("login.jsp").forward(request, response);
            return;
        }

        // A failed audit write is only logged and does not stop the login.
        try (Connection con = DBUtil.getConnection2()) {
            new AuditTrail(con).addAudit(name, "login");
        } catch (SQLException ex) {
            Logger.getLogger(LoginServlet.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The session gets a new id at login, so the id it had before is no longer active.
        removeSession(request);
        // The id is removed before the change and added after it, so the map holds only the new
        // id. The session object stays the same, so the attributes set next belong to it.
        request.changeSessionId();
        session.setAttribute("LOGIN_FLAG", name);
        session.setAttribute("role", usr.getRole());
        addSession(request, name);
        String page = null;

        switch (usr.getRole()) {
            case FIRST_ENTRY_OPERATOR:
            case SECOND_ENTRY_OPERATOR:
            case CORRECTION_SECOND_ENTRY_OPERATOR:
            case CORRECTION_FIRST_ENTRY_OPERATOR:
                page = "/pages/holder_picker.jsp";
                break;
            case MINOR_CORRECTION_OFFICER:
            case SUPERVISOR:
            case POSTPDCOORDINATOR:
            case WOREDA_COORDINATOR:
            case CORRECTION_SUPERVISOR:
            case FINAL_DATA_APPROVER:
            case CERTIFICATE_PRINTER:
            case CERTIFICATE_ISSUER:
                page = "/pages/public_display_view.jsp";
                break;
            case QUALITY_CONTROL:
                page = "/pages/qc_page.jsp";
                break;
            // Roles not listed above go to the page saved in AFTER_LOGIN_GO_HERE, or to the
            // welcome action when none is saved.
            default:
                String target = (String) session.getAttribute("AFTER_LOGIN_GO_HERE");
                page = target != null ? target : "/index?action=WELCOME";
        }
        System.out.printf(CommonStorage.getText("user_LOGGED_IN_successfully_as") + " %s%n", name);
        // Removed so that a saved target is not reused on a later login.
        session.removeAttribute("AFTER_LOGIN_GO_HERE");
        response.sendRedirect(page);
    }

    /**
     * The user is loaded only after checkPassword accepts the password for that name; otherwise a
     * ServletException carries the localized "invalid_login" text.
     */
    private User login(String name, String pass) throws ServletException, SQLException {
        if (MasterRepository.getInstance().checkPassword(MasterRepository.getInstance().getCurrentUserDTO(name), pass)) {
            return MasterRepository.getInstance().getUser(name);
        }

        throw new ServletException(CommonStorage.getText("invalid_login"));
    }
}
