/*
 * Keeps a process-wide map from session id to live HTTP session, updated by the container's
 * session callbacks. HashMap is not thread-safe, so every writer and reader must lock on the map
 * itself, as these listeners do.
 */
package org.welratia.api;

import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

public class SessionListListner implements HttpSessionListener, HttpSessionIdListener {

    public final static HashMap<String, HttpSession> sessions = new HashMap<>();

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        synchronized (sessions) {
            HttpSession s = event.getSession();
            sessions.put(s.getId(), s);
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        synchronized (sessions) {
            sessions.remove(event.getSession().getId());
        }
    }

    /**
     * Moves the same session to its new key so that lookups by the current id keep working after
     * the container changes it.
     */
    @Override
    public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
        synchronized (sessions) {
            sessions.remove(oldSessionId);
            sessions.put(event.getSession().getId(), event.getSession());
        }
    }
}
