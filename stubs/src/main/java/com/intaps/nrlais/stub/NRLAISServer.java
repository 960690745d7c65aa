// Stand-in for the national system's server (NRLAIS), which cannot be had here. On one localhost
// port (default 8540) it serves the old API (/nrlais/welratia/login, importLandRecord,
// addHistoricTransaction) and the new one (/api/land_record): it logs a user in with a session
// cookie, stores every record it receives in memory, mints the ids the callers read back, and
// lists what it holds on GET. It is written on a plain ServerSocket, and sends the session cookie
// under the usual header name "Set-Cookie".
package com.intaps.nrlais.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Every path but login needs the cookie "connect.sid=&lt;id&gt;" that login sets. Refusals and
 * rejected records are answered with HTTP 200 and {success:false, message, error}, so both the
 * old clients ({success, message}) and the new ones ({res, error}) read the message. The user is
 * the system properties nrlais.user / nrlais.password, default admin / admin.
 */
public class NRLAISServer {

    static final String LOGIN = "/nrlais/welratia/login";
    static final String LAND_RECORD = "/api/land_record";
    static final String IMPORT_LAND_RECORD = "/nrlais/welratia/importLandRecord";
    static final String HISTORIC_TRANSACTION = "/nrlais/welratia/addHistoricTransaction";
    static final String RECORDS = "/records";
    static final String SESSION_COOKIE = "connect.sid";

    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    final ServerSocket serverSocket;
    final Thread thread;
    final Set<String> sessions = new HashSet<String>();
    // Each entry is {id, record} with the record as received; imported records also carry upids.
    final List<JsonObject> landRecords = new ArrayList<JsonObject>();
    final List<JsonObject> importedRecords = new ArrayList<JsonObject>();
    final List<JsonObject> historicTransactions = new ArrayList<JsonObject>();

    static class Reply {
        int status = 200;
        String json;
        String sessionID;

        Reply(String json) {
            this.json = json;
        }

        Reply(int status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8540;
        NRLAISServer server = start(port);
        System.out.println("NRLAIS stand-in listening on http://localhost:" + server.getPort());
        server.thread.join();
    }

    /**
     * Starts the server on localhost:port (0 picks a free port) and returns at once.
     */
    public static NRLAISServer start(int port) throws IOException {
        return new NRLAISServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    }

    NRLAISServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    void acceptLoop() {
        while (true) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException ex) {
                return; // closed by stop()
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(s);
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Reads one request and answers it, then closes the connection.
     */
    void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            Reply reply;
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                reply = new Reply(400, errorJson("Bad request"));
            } else {
                Map<String, String> headers = new HashMap<String, String>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int i = line.indexOf(':');
                    if (i > 0) {
                        headers.merge(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim(), (a, b) -> a + "; " + b);
                    }
                }
                String body = new String(readBody(in, headers), StandardCharsets.UTF_8);
                String path = parts[1];
                if (path.indexOf('?') >= 0) {
                    path = path.substring(0, path.indexOf('?'));
                }
                reply = handle(parts[0], path, headers.get("cookie"), body);
            }
            byte[] bytes = reply.json.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(reply.status).append(" ").append(reason(reply.status)).append("\r\n");
            head.append("Content-Type: application/json;charset=UTF-8\r\n");
            head.append("Content-Length: ").append(bytes.length).append("\r\n");
            head.append("Connection: close\r\n");
            if (reply.sessionID != null) {
                head.append("Set-Cookie: ").append(SESSION_COOKIE).append("=").append(reply.sessionID).append("; Path=/\r\n");
            }
            head.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException ex) {
            // the client went away; nothing to answer
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String te = headers.get("transfer-encoding");
        if (te != null && te.toLowerCase().contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                if (size.indexOf(';') >= 0) {
                    size = size.substring(0, size.indexOf(';'));
                }
                int n = Integer.parseInt(size.trim(), 16);
                if (n == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                    }
                    break;
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        if (length == null) {
            return new byte[0];
        }
        return in.readNBytes(Integer.parseInt(length.trim()));
    }

    static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            default:
                return "Error";
        }
    }

    static String errorJson(String message) {
        JsonObject ret = new JsonObject();
        ret.addProperty("success", false);
        ret.addProperty("message", message);
        ret.addProperty("error", message);
        return gson.toJson(ret);
    }

    synchronized Reply handle(String method, String path, String cookie, String body) {
        if (path.equals(LOGIN)) {
            if (!method.equals("POST")) {
                return new Reply(405, errorJson("Use POST"));
            }
            return login(body);
        }
        if (!path.equals(LAND_RECORD) && !path.equals(IMPORT_LAND_RECORD) && !path.equals(HISTORIC_TRANSACTION) && !path.equals(RECORDS)) {
            return new Reply(404, errorJson("Not found: " + path));
        }
        if (!sessions.contains(sessionOf(cookie))) {
            return new Reply(errorJson("Not logged in"));
        }
        if (method.equals("GET")) {
            return new Reply(list(path));
        }
        if (!method.equals("POST") || path.equals(RECORDS)) {
            return new Reply(405, errorJson("Method not allowed"));
        }
        JsonObject record;
        try {
            JsonElement e = JsonParser.parseString(body);
            if (!e.isJsonObject()) {
                return new Reply(errorJson("The request body is not a JSON object"));
            }
            record = e.getAsJsonObject();
        } catch (JsonParseException ex) {
            return new Reply(errorJson("Invalid JSON: " + ex.getMessage()));
        }
        if (path.equals(LAND_RECORD)) {
            return addLandRecord(record);
        } else if (path.equals(IMPORT_LAND_RECORD)) {
            return importLandRecord(record);
        } else {
            return addHistoricTransaction(record);
        }
    }

    static String sessionOf(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String nv : cookie.split(";")) {
            nv = nv.trim();
            if (nv.startsWith(SESSION_COOKIE + "=")) {
                return nv.substring(SESSION_COOKIE.length() + 1);
            }
        }
        return null;
    }

    /**
     * Body {username, password}; answers {success:true} with a new session cookie.
     */
    Reply login(String body) {
        String user = null;
        String password = null;
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject()) {
                JsonObject up = e.getAsJsonObject();
                user = stringField(up, "username");
                password = stringField(up, "password");
            }
        } catch (JsonParseException ex) {
            return new Reply(errorJson("Invalid JSON: " + ex.getMessage()));
        }
        if (user == null || password == null
                || !user.equals(System.getProperty("nrlais.user", "admin"))
                || !password.equals(System.getProperty("nrlais.password", "admin"))) {
            return new Reply(errorJson("Invalid user name or password"));
        }
        String id = UUID.randomUUID().toString();
        sessions.add(id);
        JsonObject ret = new JsonObject();
        ret.addProperty("success", true);
        Reply reply = new Reply(gson.toJson(ret));
        reply.sessionID = id;
        return reply;
    }

    static String stringField(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static JsonArray parcelsOf(JsonObject o) {
        JsonElement e = o == null ? null : o.get("parcels");
        return e == null || !e.isJsonArray() ? null : e.getAsJsonArray();
    }

    static JsonObject entry(String id, JsonObject record) {
        JsonObject ret = new JsonObject();
        ret.addProperty("id", id);
        ret.add("record", record);
        return ret;
    }

    /**
     * New API: an LADM holding. Answers {res: new holding id}, or {res: null} (skipped) when a
     * holding with the same uhid is already held. A parcel without a right is refused.
     */
    Reply addLandRecord(JsonObject holding) {
        JsonArray parcels = parcelsOf(holding);
        if (parcels == null || parcels.size() == 0) {
            return new Reply(errorJson("The holding has no parcel"));
        }
        for (JsonElement p : parcels) {
            JsonArray rights = p.isJsonObject() && p.getAsJsonObject().get("rights") instanceof JsonArray ? p.getAsJsonObject().getAsJsonArray("rights") : null;
            if (rights == null || rights.size() == 0) {
                return new Reply(errorJson("The parcel " + (p.isJsonObject() ? stringField(p.getAsJsonObject(), "adjudicationID") : null) + " has no holder"));
            }
        }
        String uhid = stringField(holding, "uhid");
        if (uhid != null) {
            for (JsonObject e : landRecords) {
                if (uhid.equals(stringField(e.getAsJsonObject("record"), "uhid"))) {
                    return new Reply("{}");
                }
            }
        }
        String id = UUID.randomUUID().toString();
        landRecords.add(entry(id, holding));
        JsonObject ret = new JsonObject();
        ret.addProperty("res", id);
        return new Reply(gson.toJson(ret));
    }

    /**
     * Old API: {kebeleID, landrecord: {holding, parcels, rights, ...}}. Answers {success,
     * nrlaisuhid, upids: [{adjudicationid, nrlaisupid}] one per parcel, errors}. A parcel without
     * a geometry is refused.
     */
    Reply importLandRecord(JsonObject record) {
        JsonElement lr = record.get("landrecord");
        JsonArray parcels = parcelsOf(lr != null && lr.isJsonObject() ? lr.getAsJsonObject() : null);
        if (parcels == null || parcels.size() == 0) {
            return new Reply(errorJson("The land record has no parcel"));
        }
        for (JsonElement p : parcels) {
            String geometry = p.isJsonObject() ? stringField(p.getAsJsonObject(), "geometry") : null;
            if (geometry == null || geometry.isEmpty()) {
                return new Reply(errorJson("The parcel " + (p.isJsonObject() ? stringField(p.getAsJsonObject(), "adjudicationid") : null) + " has no geometry"));
            }
        }
        String uhid = UUID.randomUUID().toString();
        JsonArray upids = new JsonArray();
        for (JsonElement p : parcels) {
            JsonObject upid = new JsonObject();
            upid.addProperty("adjudicationid", p.isJsonObject() ? stringField(p.getAsJsonObject(), "adjudicationid") : null);
            upid.addProperty("nrlaisupid", UUID.randomUUID().toString());
            upids.add(upid);
        }
        JsonObject e = entry(uhid, record);
        e.add("upids", upids);
        importedRecords.add(e);

        JsonObject ret = new JsonObject();
        ret.addProperty("success", true);
        ret.addProperty("nrlaisuhid", uhid);
        ret.add("upids", upids);
        ret.add("errors", new JsonArray());
        return new Reply(gson.toJson(ret));
    }

    /**
     * Old API: a history record {kebeleID, transaction, holdings}. Answers {success, errors}.
     */
    Reply addHistoricTransaction(JsonObject record) {
        historicTransactions.add(entry(UUID.randomUUID().toString(), record));
        JsonObject ret = new JsonObject();
        ret.addProperty("success", true);
        ret.add("errors", new JsonArray());
        return new Reply(gson.toJson(ret));
    }

    /**
     * A path's entries as an array; /records gives all three arrays under their path's last part.
     */
    String list(String path) {
        if (path.equals(LAND_RECORD)) {
            return gson.toJson(landRecords);
        } else if (path.equals(IMPORT_LAND_RECORD)) {
            return gson.toJson(importedRecords);
        } else if (path.equals(HISTORIC_TRANSACTION)) {
            return gson.toJson(historicTransactions);
        }
        JsonObject ret = new JsonObject();
        ret.add("land_record", gson.toJsonTree(landRecords));
        ret.add("importLandRecord", gson.toJsonTree(importedRecords));
        ret.add("addHistoricTransaction", gson.toJsonTree(historicTransactions));
        return gson.toJson(ret);
    }
}
