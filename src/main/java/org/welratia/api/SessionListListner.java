package org.welratia.api;

import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListListner implements HttpSessionListener {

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
}
