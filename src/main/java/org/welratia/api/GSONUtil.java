/*
 * Holds the one Gson behind every servlet's request and response, with an adapter that writes a
 * PGgeometry as its text value and parses it back. JSONRet is the envelope: res on success, error
 * on failure. Its subclasses fix the type so getAdapter can take a concrete class. assertAccount
 * is the login check every servlet uses.
 */
package org.welratia.api;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.postgis.PGgeometry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * The JSON envelopes of the servlets and the one Gson they share. Geometries travel as EWKT text.
 */
public class GSONUtil {

    public static class JSONRet<T> {
        public T res;
        public String error;
    }

    public static class VoidRet extends JSONRet<Object> {
    }

    public static class IntegerRet extends JSONRet<Integer> {
    }

    public static class StringRet extends JSONRet<String> {
    }

    static final Gson gson = new GsonBuilder().registerTypeAdapter(PGgeometry.class, new TypeAdapter<PGgeometry>() {
        @Override
        public void write(JsonWriter out, PGgeometry g) throws IOException {
            // Null geometries round-trip as JSON null in both directions.
            if (g == null) {
                out.nullValue();
            } else {
                out.value(g.getValue());
            }
        }

        @Override
        public PGgeometry read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            try {
                return new PGgeometry(in.nextString());
            } catch (SQLException ex) {
                // TypeAdapter.read may only throw IOException, so the parse failure is wrapped.
                throw new IOException(ex);
            }
        }
    }).create();

    public static <T> TypeAdapter<T> getAdapter(Class<T> c) {
        return gson.getAdapter(c);
    }

    public static String toJson(Object o) {
        return gson.toJson(o);
    }

    public static <T> T fromJson(Class<T> c, String json) {
        return gson.fromJson(json, c);
    }

    /**
     * The logged-in user's name.
     */
    public static String assertAccount(HttpServletRequest req) throws Exception {
        // getSession() creates a session when there is none, so an anonymous request gets a new
        // empty session and then fails here.
        Object name = req.getSession().getAttribute("LOGIN_FLAG");
        if (name == null) {
            throw new Exception("Not logged in");
        }
        return name.toString();
    }
}
