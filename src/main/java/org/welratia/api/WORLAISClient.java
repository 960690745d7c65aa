/*
 * Minimal HTTP JSON client for a remote server: requests go to the base URL plus a path, bodies
 * are serialized with GSONUtil, and replies are parsed into the requested class. The client
 * remembers the connect.sid cookie from any response and sends it on later calls. Logging in first
 * therefore lets later calls run in that session. sessionID is a plain field, so each instance
 * carries exactly one session.
 */
package org.welratia.api;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class WORLAISClient {

    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTED,
        ERROR
    }

    public static class UP {

        public String username;
        public String password;
    }

    public static class LoginRes {

        public boolean success;
        public String message;
    }

    /**
     * Base URL to which paths are appended as plain strings; since login's path starts with a
     * slash, the base should not end with one.
     */
    String _url;

    public WORLAISClient(String url) {
        _url = url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    String sessionID = null;

    /**
     * If the reply reports failure, this throws IllegalArgumentException with the server's
     * message, or with a generic one when that message is null.
     */
    public void login(String un, String pw) throws MalformedURLException, IOException {
        UP up = new UP();
        up.username = un;
        up.password = pw;

        LoginRes res = invokeJSON("/nrlais/welratia/login", up, LoginRes.class);
        if (!res.success) {
            throw new IllegalArgumentException(res.message == null ? "Login failed" : res.message);
        }
    }

    public <RetType> RetType invokeJSON(String pathAndQuery, Object post, Class<RetType> c) throws MalformedURLException, IOException {
        URL url = new URL(_url + pathAndQuery);
        return invokeJSON(url, post, c);
    }

    public <RetType> RetType invokeJSON(URL url, Object post, Class<RetType> c) throws ProtocolException, IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            try {
                urlConnection.setDoOutput(true);
                // A null body means a GET with no output; any other object is sent as a UTF-8 JSON
                // POST.
                if (post == null) {
                    urlConnection.setDoOutput(false);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setChunkedStreamingMode(0);
                } else {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                }

                if (sessionID != null) {
                    urlConnection.setRequestProperty("Cookie", "connect.sid=" + sessionID);
                }

                if (post != null) {
                    try (OutputStream body = urlConnection.getOutputStream()) {
                        try (OutputStreamWriter out = new OutputStreamWriter(body, "UTF-8")) {
                            out.write(GSONUtil.toJson(post));
                        }
                    }
                }

                // HttpURLConnection's getInputStream throws an IOException for error status codes,
                // so a reply is parsed only when the request succeeded.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                
                String retStr = new String(IOUtils.toByteArray(in), "UTF-8");
                RetType ret = GSONUtil.fromJson(c, retStr);

                Map<String, List<String>> headers = urlConnection.getHeaderFields();
                // Header names are case-insensitive: servers send "Set-Cookie" as well as "set-cookie".
                for (String header : headers.keySet()) {
                    if (!"set-cookie".equalsIgnoreCase(header)) {
                        continue;
                    }
                    List<String>vals = headers.get(header);
                    for (String nv : vals) {
                        // Each Set-Cookie value is split at the first '=' into name and rest; for
                        // connect.sid the value is cut at the first ';' to drop its attributes, so
                        // connect.sid=abc; Path=/ stores abc.
                        int index = nv.indexOf("=");
                        String name = nv.substring(0, index).trim();
                        String value = nv.substring(index + 1).trim();
                        if( name.equals("connect.sid")){
                            sessionID = value.substring(0, value.indexOf(";")).trim();
                        }

                    }
                }

                return ret;
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            // The connection is always disconnected, even when sending, reading or parsing fails.
            urlConnection.disconnect();
        }
    }
}
