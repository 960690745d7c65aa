/*
 * Checks the transfer of registered parcels of kebele 070106006 to NRLAIS through the
 * worlais_transfer servlet. The class setup starts one NRLAIS stub that all tests share, registers
 * parcels 01001 to 01004 and uploads squares for 01001, 01002 and 01004 only, so 01003 has no
 * geometry. A sent parcel is flagged transfered in the parcel table and later runs skip it, so a
 * test that needs a parcel sent again clears that flag first. One test plays the server by hand
 * over a raw socket to check that a running transfer keeps its server and login session.
 */
package org.welratia.api;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intaps.nrlais.stub.NRLAISServer;

public class WORLAISTransferTest {

    static TestServer.Client admin = new TestServer.Client();
    /**
     * One stub for the whole class, so its records pile up across tests.
     */
    static String nrlais;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        nrlais = "http://localhost:" + NRLAISServer.start(0).getPort();
        TestServer.addUser("transfer_admin", "ADMINISTRATOR");
        admin.login("transfer_admin", "pw");
        for (int no = 1001; no <= 1004; no++) {
            // "0" + no gives upis such as 070106006/01001. 01004 is created with 13 where the
            // others get 14, and it is the parcel that stays unsent although it has a square.
            admin.post("/api/parcel_data", GSONUtil.toJson(ParcelDataTest.parcel("070106006/0" + no, no == 1004 ? 13 : 14, ParcelDataTest.person("Sent" + no, 2))));
        }
        admin.post("/api/upload_mobile_map", "{\"parcels\":[" + ParcelSearchTest.square(1001, 0, 0) + "," + ParcelSearchTest.square(1002, 0, 0)
                + "," + ParcelSearchTest.square(1004, 0, 0) + "]}");
    }

    /**
     * Starts a transfer to the shared stub with the given password and waits until it ends.
     */
    static JsonObject transfer(String password) throws Exception {
        start(nrlais, password);
        return finalStatus();
    }

    /** Polls the transfer's status until it has ended. */
    static JsonObject finalStatus() throws Exception {
        JsonObject status;
        do {
            Thread.sleep(100);
            // Polls every 100 ms until the status is 3 or more; the transfer status call takes no
            // id.
            status = JsonParser.parseString(admin.get("/api/worlais_transfer")).getAsJsonObject().getAsJsonObject("res");
        } while (status.get("status").getAsInt() < 3);
        return status;
    }

    @Test
    public void issuedParcelsWithGeometryAreSentOnce() throws Exception {
        // Only 01001 and 01002 go: 01003 has no geometry and 01004 is not sent.
        assertEquals("2 records processed. 0 errors 2 ok", transfer("admin").get("status_message").getAsString());
        TestServer.Client server = new TestServer.Client();
        server.http.send(HttpRequest.newBuilder(URI.create(nrlais + "/nrlais/welratia/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        // Reads back what the stub holds under /api/land_record, after logging in to it.
        JsonArray held = JsonParser.parseString(server.http.send(HttpRequest.newBuilder(URI.create(nrlais + "/api/land_record")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonArray();
        assertEquals(2, held.size());
        JsonObject holding = held.get(0).getAsJsonObject().getAsJsonObject("record");
        assertEquals("07010603", holding.get("nrlais_kebeleid").getAsString());
        JsonObject parcel = holding.getAsJsonArray("parcels").get(0).getAsJsonObject();
        assertEquals("070106006/01001", parcel.get("adjudicationID").getAsString());
        assertTrue(parcel.get("geometry").getAsString().startsWith("SRID=20137;POLYGON"));
        JsonObject party = parcel.getAsJsonArray("rights").get(0).getAsJsonObject().getAsJsonObject("party");
        assertEquals("Sent1001", party.get("name1").getAsString());
        assertEquals(2, party.get("sex").getAsInt());
        // A sent parcel is flagged transfered, and the unsent 01004 stays false.
        assertEquals("t", TestServer.queryString("select transfered from parcel where upi='070106006/01002'"));
        assertEquals("f", TestServer.queryString("select transfered from parcel where upi='070106006/01004'"));

        // A second run finds nothing left to send because both parcels are flagged.
        assertEquals("0 records processed. 0 errors 0 ok", transfer("admin").get("status_message").getAsString());
    }

    @Test
    public void aWrongPasswordEndsWithTheServersMessage() throws Exception {
        JsonObject status = transfer("wrong");
        // A refused login ends the run in status 4 and passes the server's message on.
        assertEquals(4, status.get("status").getAsInt());
        assertTrue(status.get("status_message").getAsString(), status.get("status_message").getAsString().contains("Invalid user name or password"));
    }

    /**
     * Starts a transfer of kebele 070106006 to server; the servlet's reply.
     */
    static String start(String server, String password) throws Exception {
        // nrlaisKebele is the id that the sent records carry as nrlais_kebeleid.
        return admin.post("/api/worlais_transfer", "{\"kebele\":\"070106006\",\"server\":\"" + server
                + "\",\"username\":\"admin\",\"password\":\"" + password + "\",\"nrlaisKebele\":\"07010603\"}");
    }

    @Test
    public void aRunningTransferKeepsItsServerAndSession() throws Exception {
        // Clears 01001's flag so there is a record to send whatever order the tests run in;
        // returning upi lets queryString run the update.
        TestServer.queryString("update parcel set transfered=false where upi='070106006/01001' returning upi");
        try (ServerSocket first = new ServerSocket(0)) {
            // accept waits at most 10 s, so a worker that never connects fails the test.
            first.setSoTimeout(10000);
            assertEquals(WORLAISImportTest.OK, start("http://localhost:" + first.getLocalPort(), "admin"));
            try (Socket login = first.accept()) {
                // While the first run waits on its login, a start aimed at another server is
                // refused.
                assertEquals("{\"res\":null,\"error\":\"Error: Data transfer to WORLAIS is already running.\"}",
                        start("http://localhost:" + NRLAISServer.start(0).getPort(), "admin"));
                // The login is answered with a session cookie, which the land_record request must
                // then carry.
                WORLAISImportTest.answer(login, "{\"success\":true}", "Set-Cookie: connect.sid=s29; Path=/; HttpOnly\r\n");
            }
            try (Socket landRecord = first.accept()) {
                String head = WORLAISImportTest.answer(landRecord, "{\"res\":null,\"error\":\"Refused\"}", "");
                // The next connection to the same socket is the record upload, sent with the
                // login's cookie; this shows the run kept its first server and session.
                assertTrue(head, head.startsWith("POST /api/land_record "));
                assertTrue(head, head.contains("\r\nCookie: connect.sid=s29\r\n"));
            }
            // Stops the run after the refused upload.
            assertEquals(WORLAISImportTest.OK, admin.send("PUT", "/api/worlais_transfer", null).body());
        }
        finalStatus();
        // An upload the server refuses leaves 01001 unflagged.
        assertEquals("f", TestServer.queryString("select transfered from parcel where upi='070106006/01001'"));
    }
}
