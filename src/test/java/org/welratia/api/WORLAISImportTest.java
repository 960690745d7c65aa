/*
 * Runs the WORLAIS import servlet against the iWORLAIS and ISLA test databases and checks what a
 * fresh NRLAIS stub receives on the old (api=1) and new (api=2) push interfaces. The class setup
 * seeds the main database with the kebele and its vm_f06 code mappings, recreates the iWORLAIS
 * database from its script and reloads the ISLA database. The shapefile for the ISLA runs is built
 * once in memory. Each test starts its own stub on a free port, starts the import with post, polls
 * with finalStatus and then reads the stub's records back with held. Tests that add source rows
 * remove them in finally, so the other tests keep seeing only the scripted data.
 */
package org.welratia.api;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;
import org.welratia.launch.Main;
import org.welratia.util.DBUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intaps.nrlais.stub.NRLAISServer;

/**
 * The imports from iWORLAIS (src/test/resources/iworlais.sql) and ISLA (isla.sql) into the
 * NRLAIS stand-in, through both APIs, for kebele 070106009.
 */
public class WORLAISImportTest {

    /**
     * Created fresh by start; post also gives this name to the worker as the iWORLAIS source.
     */
    static final String IWORLAIS_DB = "welratia_iworlais_test";
    /**
     * The two iWORLAIS parcel upis the tests expect: P1 imports, and P2 fails on its geometry.
     */
    static final String P1 = "ደህ/01/06/009/00001";
    static final String P2 = "ደህ/01/06/009/00002";
    /**
     * The servlet's reply when it accepts a request and has nothing to return.
     */
    static final String OK = "{\"res\":null,\"error\":null}";
    static TestServer.Client admin = new TestServer.Client();
    /**
     * Built once for all ISLA runs: index 0 holds the .shp bytes and index 1 the .dbf bytes.
     */
    static byte[][] shapes = shapefile("1/1", "1/2", "3/1");

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.addUser("worlais_importer", "ADMINISTRATOR");
        admin.login("worlais_importer", "pw");
        try (Connection con = DBUtil.getConnection(); Statement st = con.createStatement()) {
            // on conflict do nothing keeps a rerun from failing when the kebele row already
            // exists.
            st.execute("insert into kebele values('070106009','Import 09') on conflict do nothing");
            // The ISLA key starts in the slash form; each ISLA test sets the form it needs through
            // mapKebele before it runs.
            st.execute("insert into vm_f06.kebele values('070106009','07/10/13/11')");
            st.execute("insert into vm_f06.holdingtype values('1','PRV')");
            st.execute("insert into vm_f06.landusetype values('12','HOME')");
            // with (force) drops the database even while connections to it are open, so each run
            // starts from the script alone.
            st.execute("drop database if exists " + IWORLAIS_DB + " with (force)");
            st.execute("create database " + IWORLAIS_DB);
        }
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + IWORLAIS_DB, Main.getSettingString("user"),
                Main.getSettingString("password")); Statement st = con.createStatement()) {
            // The whole script is sent as a single execute call.
            st.execute(Files.readString(Paths.get("src/test/resources/iworlais.sql")));
        }
        try (Connection con = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=isla_i10;user=sa;password=sa");
                Statement st = con.createStatement()) {
            // Empties the ISLA database and reloads it from isla.sql, so its contents don't depend
            // on earlier runs.
            st.execute("DROP ALL OBJECTS");
            st.execute("RUNSCRIPT FROM 'src/test/resources/isla.sql'");
        }
    }

    /**
     * A polygon shapefile (.shp, .dbf) of 10 m squares, 100 m apart, one per HoldParcel code.
     */
    static byte[][] shapefile(String... codes) {
        // Each polygon record takes 136 bytes: an 8-byte record header, a 4-byte shape type, a
        // 32-byte bounding box, part and point counts of 4 bytes each, one 4-byte part index and
        // five 16-byte points. After the 100-byte file header, three codes give 508 bytes.
        ByteBuffer shp = ByteBuffer.allocate(100 + 136 * codes.length);
        // Written while the buffer still has its default big-endian order: the file code goes at
        // offset 0 and the file length at 24, counted in 16-bit words, so 508 bytes is stored as
        // 254.
        shp.putInt(0, 9994).putInt(24, shp.capacity() / 2);
        // The .dbf header is 65 bytes: 32 bytes of file header, one 32-byte field descriptor and a
        // terminator byte. Each record is 11 bytes, a deletion flag plus the 10-character field.
        ByteBuffer dbf = ByteBuffer.allocate(65 + 11 * codes.length).order(ByteOrder.LITTLE_ENDIAN);
        // The record count goes at 4 and the header and record lengths at 8 and 10. The field
        // descriptor at 32 holds the name, type C (character) at 43 and length 10 at 48, which is
        // offset 16 inside the descriptor; the 13 at 64 ends the descriptors.
        dbf.putInt(4, codes.length).putShort(8, (short) 65).putShort(10, (short) 11).put(32, "HoldParcel".getBytes())
                .put(43, (byte) 'C').put(48, (byte) 10).put(64, (byte) 13);
        for (int i = 0; i < codes.length; i++) {
            int at = 100 + 136 * i;
            // The record number (1-based) and the content length are big-endian; 64 words are the
            // 128 bytes that follow the 8-byte record header.
            shp.order(ByteOrder.BIG_ENDIAN).putInt(at, i + 1).putInt(at + 4, 64);
            // The record body is little-endian: shape type 5 (polygon), one part at 44 and five
            // points at 48, while the bounding box and the part index at 52 stay zero. The order
            // set here carries into the next iteration, which is why the line above sets
            // big-endian again each time.
            shp.order(ByteOrder.LITTLE_ENDIAN).putInt(at + 8, 5).putInt(at + 44, 1).putInt(at + 48, 5);
            // A closed ring around a 10 m square whose x starts at 100 * i, so the third code's
            // square spans x 200 to 210; each square has an area of 100.
            double[] xy = {100 * i, 0, 100 * i, 10, 100 * i + 10, 10, 100 * i + 10, 0, 100 * i, 0};
            for (int k = 0; k < xy.length; k++) {
                shp.putDouble(at + 56 + 8 * k, xy[k]);
            }
            // The leading space is the record's not-deleted flag, and %-10s left-justifies the
            // code in the 10-byte field, so "1/1" is written as a space, "1/1" and seven more
            // spaces.
            dbf.put(65 + 11 * i, String.format(" %-10s", codes[i]).getBytes());
        }
        return new byte[][]{shp.array(), dbf.array()};
    }

    /**
     * Starts an import of kebele 070106009 into server; the servlet's reply.
     */
    static String post(String server, int api, int type) throws Exception {
        APIWORLAISImport.ImportPars p = new APIWORLAISImport.ImportPars();
        p.imp = new DataImportWorker.ImportPar();
        p.imp.type = type;
        p.imp.kebeleID = "070106009";
        p.imp.project = 7;
        p.imp.serverName = "localhost";
        // Type 5 reads the iWORLAIS PostgreSQL database with the main server's credentials. Any
        // other type reads the ISLA database and sends the two shapefile parts as shpFile and
        // dpfFile.
        if (type == 5) {
            p.imp.port = "5432";
            p.imp.database = IWORLAIS_DB;
            p.imp.dbUserName = Main.getSettingString("user");
            p.imp.dbPassword = Main.getSettingString("password");
        } else {
            p.imp.database = "isla_i10";
            p.imp.dbUserName = p.imp.dbPassword = "sa";
            p.imp.shpFile = shapes[0];
            p.imp.dpfFile = shapes[1];
        }
        // The target is whatever server is given, the stub or a test socket, with admin as both
        // user and password.
        p.out = new WORLAISTransferWorker.TransferPars();
        p.out.server = server;
        p.out.nrlais_user = p.out.nrlais_password = "admin";
        // api picks the old or the new push interface; the reply is OK when the worker starts.
        return admin.post("/api/worlais_import?api=" + api, GSONUtil.toJson(p));
    }

    /**
     * Waits for the worker to end and returns its status with the errors.
     */
    static JsonObject finalStatus(int api) throws Exception {
        // Asks from error index 0, so errorList holds every error of the run. Polls until the
        // status is 3 or more and returns the last status without checking which one it is.
        JsonObject status;
        do {
            Thread.sleep(100);
            status = JsonParser.parseString(admin.get("/api/worlais_import?err_index=0&api=" + api)).getAsJsonObject().getAsJsonObject("res");
        } while (status.get("status").getAsInt() < 3);
        return status;
    }

    /**
     * Maps kebele 070106009 to an ISLA kebele in the form the import reads: R-Z-W-K on the old
     * API, R/Z/W/K on the new one.
     */
    static void mapKebele(String islaKey) throws Exception {
        // returning ext_value turns the update into a query that queryString can run; the key's
        // form is the only thing that changes between the old and new ISLA tests.
        TestServer.queryString("update vm_f06.kebele set ext_value=? where mr_value='070106009' returning ext_value", islaKey);
    }

    static JsonObject importInto(NRLAISServer nrlais, int api, int type) throws Exception {
        // Fails unless the start is accepted and the run ends in status 3. The status JSON is the
        // assertion message, so a failed run shows its errors.
        assertEquals(OK, post("http://localhost:" + nrlais.getPort(), api, type));
        JsonObject status = finalStatus(api);
        assertEquals(status.toString(), 3, status.get("status").getAsInt());
        return status;
    }

    /**
     * What the stand-in holds: {land_record, importLandRecord, addHistoricTransaction}.
     */
    static JsonObject held(NRLAISServer nrlais) throws Exception {
        // Logs in to the stub with admin/admin and then reads /records through the same client;
        // the login reply is not checked.
        TestServer.Client c = new TestServer.Client();
        String url = "http://localhost:" + nrlais.getPort();
        c.http.send(HttpRequest.newBuilder(URI.create(url + "/nrlais/welratia/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}")).build(), HttpResponse.BodyHandlers.ofString());
        // The body is decoded as UTF-8 because the kebele and parcel ids are in Ethiopic script.
        return JsonParser.parseString(c.http.send(HttpRequest.newBuilder(URI.create(url + "/records")).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body()).getAsJsonObject();
    }

    static JsonObject first(JsonObject o, String array) {
        // Throws if the array is missing or empty, so a test fails at the first record it expects
        // but didn't get.
        return o.getAsJsonArray(array).get(0).getAsJsonObject();
    }

    @Test
    public void oldApiSendsIWORLAISParcelsWithTheirHistory() throws Exception {
        // Port 0 lets the system pick a free port, and a new stub per test means held sees only
        // this test's records.
        NRLAISServer nrlais = NRLAISServer.start(0);
        JsonObject status = importInto(nrlais, 1, 5);
        assertEquals("2/2 F05 parcels  processed. 1 ok, 1 errors", status.get("status_message").getAsString());
        assertEquals("upi: " + P2 + ": The parcel " + P2 + " has no geometry", status.getAsJsonArray("errorList").get(0).getAsString());

        JsonObject held = held(nrlais);
        assertEquals(1, held.getAsJsonArray("importLandRecord").size());
        JsonObject imported = first(held, "importLandRecord");
        JsonObject record = imported.getAsJsonObject("record");
        assertEquals("ደህ/01/06/009", record.get("kebeleID").getAsString());
        JsonObject parcel = first(record.getAsJsonObject("landrecord"), "parcels");
        assertEquals(P1, parcel.get("adjudicationid").getAsString());
        assertEquals(5000, parcel.get("areageom").getAsDouble(), 0.01);
        assertEquals(12, parcel.get("landuse").getAsInt());
        assertTrue(parcel.get("geometry").getAsString().startsWith("SRID=20137;POLYGON"));
        JsonObject party = first(record.getAsJsonObject("landrecord"), "rights").getAsJsonObject("party");
        assertEquals("Abebe", party.get("name").getAsString());
        assertEquals("m", party.get("gender").getAsString());
        assertEquals(2, party.get("maritalstatus").getAsInt());

        // The old API also sends the parcel's earlier state as one historic transaction. It is
        // linked to the imported holding and parcel by the ids the stub gave them.
        assertEquals(1, held.getAsJsonArray("addHistoricTransaction").size());
        JsonObject hist = first(held, "addHistoricTransaction").getAsJsonObject("record");
        assertEquals(2007, hist.getAsJsonObject("transaction").get("txyear").getAsInt());
        JsonObject holding = first(hist, "holdings");
        assertEquals(imported.get("id").getAsString(), holding.get("holdingUHIdNrlais").getAsString());
        JsonObject histParcel = first(holding, "parcels");
        assertEquals(first(imported, "upids").get("nrlaisupid").getAsString(), histParcel.get("parcelUPIdNrlais").getAsString());
        // The history carries the earlier area of 4000, against the current 5000, and the earlier
        // holder's full name.
        assertEquals(4000, histParcel.getAsJsonObject("parcels_attr").get("areageom").getAsDouble(), 0.01);
        assertEquals("Kebede Tola Gobena", first(holding, "RRR").getAsJsonObject("party").get("name_concat").getAsString());
    }

    @Test
    public void newApiSendsIWORLAISHoldings() throws Exception {
        NRLAISServer nrlais = NRLAISServer.start(0);
        JsonObject status = importInto(nrlais, 2, 5);
        assertEquals("2/2 F05 parcels  processed. 1 ok, 1 errors", status.get("status_message").getAsString());
        // The new API reports the same failing parcel in its own wording.
        assertEquals(P2 + ":Geometry not found for upi " + P2, status.getAsJsonArray("errorList").get(0).getAsString());

        JsonArray held = held(nrlais).getAsJsonArray("land_record");
        assertEquals(1, held.size());
        JsonObject holding = held.get(0).getAsJsonObject().getAsJsonObject("record");
        // The new API keeps the numeric kebele id, where the old API sent the Ethiopic form.
        assertEquals("070106009", holding.get("nrlais_kebeleid").getAsString());
        assertEquals(1, holding.get("holdingType").getAsInt());
        JsonObject parcel = first(holding, "parcels");
        assertEquals(P1, parcel.get("adjudicationID").getAsString());
        assertEquals(5000, parcel.get("areaGeom").getAsDouble(), 0.01);
        assertEquals(9, parcel.get("mreg_actype").getAsInt());
        JsonObject right = first(parcel, "rights");
        assertEquals(1, right.get("rightType").getAsInt());
        assertEquals(1, right.getAsJsonObject("share").get("denum").getAsInt());
        JsonObject party = right.getAsJsonObject("party");
        assertEquals("Abebe", party.get("name1").getAsString());
        assertEquals(1, party.get("sex").getAsInt());
        assertEquals(1, party.get("mreg_familyrole").getAsInt());
    }

    @Test
    public void oldApiSendsISLAProperties() throws Exception {
        NRLAISServer nrlais = NRLAISServer.start(0);
        mapKebele("07-10-13-11");
        JsonObject status = importInto(nrlais, 1, 6);
        // Three shapefile parcels are read. Property C's parcel has no holder and is the only
        // error, and the holding's history goes across as one record.
        assertEquals("2/3 ISLA parcels  processed. 1 active records transfered, 1 history records transfered, 0 history record transfers failed, 1 total errors",
                status.get("status_message").getAsString());
        assertEquals("Holder not found for PROPERTY_UID: C", status.getAsJsonArray("errorList").get(0).getAsString());

        JsonObject held = held(nrlais);
        assertEquals(1, held.getAsJsonArray("importLandRecord").size());
        JsonObject imported = first(held, "importLandRecord");
        JsonObject record = imported.getAsJsonObject("record");
        assertEquals("ደህ/01/06/009", record.get("kebeleID").getAsString());
        JsonArray parcels = record.getAsJsonObject("landrecord").getAsJsonArray("parcels");
        assertEquals(2, parcels.size());
        // Index 1 is the second square, code 1/2, so its area is the 100 of a 10 m square.
        JsonObject parcel = parcels.get(1).getAsJsonObject();
        assertEquals("07-01-13-11/1/2", parcel.get("adjudicationid").getAsString());
        assertEquals(100, parcel.get("areageom").getAsDouble(), 0.01);
        assertEquals(12, parcel.get("landuse").getAsInt());
        JsonArray rights = record.getAsJsonObject("landrecord").getAsJsonArray("rights");
        assertEquals(2, rights.size());
        assertEquals("Almaz", rights.get(1).getAsJsonObject().getAsJsonObject("party").get("name").getAsString());
        // Two rights, the second with a share denominator of 2, show the holding shared by two
        // holders.
        assertEquals(2, rights.get(1).getAsJsonObject().get("sharedenominator").getAsInt());

        assertEquals(1, held.getAsJsonArray("addHistoricTransaction").size());
        JsonObject hist = first(held, "addHistoricTransaction").getAsJsonObject("record");
        // The old ISLA import sends the earlier state as a virtual transaction that is tied to the
        // imported holding.
        assertEquals("Virtual transaction for ISLA", hist.getAsJsonObject("transaction").get("notes").getAsString());
        assertEquals(imported.get("id").getAsString(), first(hist, "holdings").get("holdingUHIdNrlais").getAsString());
    }

    @Test
    public void newApiSendsISLAHoldings() throws Exception {
        NRLAISServer nrlais = NRLAISServer.start(0);
        mapKebele("07/10/13/11");
        JsonObject status = importInto(nrlais, 2, 6);
        assertEquals("Processing 2 ISLA holdings. 1 holdings transfered. 2 parcels transfered. 0 skipped. 1 errors detected",
                status.get("status_message").getAsString());
        // The holder-less parcel is reported by its full ISLA parcel code, built from the kebele
        // key and the HoldParcel code 3/1.
        assertEquals("The parcel 07/01/13/11/3/1 has no holder", status.getAsJsonArray("errorList").get(0).getAsString());

        JsonArray held = held(nrlais).getAsJsonArray("land_record");
        assertEquals(1, held.size());
        JsonObject holding = held.get(0).getAsJsonObject().getAsJsonObject("record");
        assertEquals("070106009", holding.get("nrlais_kebeleid").getAsString());
        assertEquals("070106009/1", holding.get("uhid").getAsString());
        JsonArray parcels = holding.getAsJsonArray("parcels");
        assertEquals(2, parcels.size());
        JsonObject parcel = parcels.get(0).getAsJsonObject();
        assertEquals("07/01/13/11/1/1", parcel.get("adjudicationID").getAsString());
        assertEquals(100, parcel.get("areaGeom").getAsDouble(), 0.01);
        assertEquals(2004, parcel.get("mreg_acyear").getAsInt());
        JsonArray rights = parcel.getAsJsonArray("rights");
        assertEquals(2, rights.size());
        // The second right's party is the wife, with family role 2.
        JsonObject wife = rights.get(1).getAsJsonObject().getAsJsonObject("party");
        assertEquals("Almaz", wife.get("name1").getAsString());
        assertEquals(2, wife.get("mreg_familyrole").getAsInt());
    }

    @Test
    public void aRunningImportRefusesAnotherStartAndStopsOnPut() throws Exception {
        // A server socket that accepts connections but never answers plays NRLAIS, so the worker
        // stays inside its first request.
        try (ServerSocket silent = new ServerSocket(0)) {
            String server = "http://localhost:" + silent.getLocalPort();
            assertEquals(OK, post(server, 1, 5));
            // accept returns once the worker opens its login connection, which shows the run is
            // under way before the second start is tried.
            try (Socket login = silent.accept()) {
                assertEquals("{\"res\":null,\"error\":\"Error: Data migration is already started.\"}", post(server, 1, 5));
                // The stop is sent while the login connection is still open; leaving the try
                // blocks closes both sockets.
                assertEquals(OK, admin.send("PUT", "/api/worlais_import?api=1", null).body());
            }
        }
        // The login fails once the server goes away; stopped, the run ends as 3 instead of 4.
        assertEquals(3, finalStatus(1).get("status").getAsInt());
    }

    /**
     * Reads one request from a connection that a test's server socket accepted and answers it with
     * json and the header lines in headers; the request's head.
     */
    static String answer(Socket s, String json, String headers) throws Exception {
        // A 10 s read timeout makes a silent client fail the test instead of hanging it.
        s.setSoTimeout(10000);
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        // The end check comes before each read, so reading stops right after the blank line and
        // takes no body bytes. ISO-8859-1 maps each byte to one char, and a closed stream (-1)
        // also ends the loop.
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
            head.write(c);
        }
        Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head.toString(StandardCharsets.ISO_8859_1));
        // Reads and drops the request body so the whole request is consumed before the reply is
        // written; with no Content-Length, nothing is read.
        in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Each line in headers must end with CRLF. Connection: close tells the client not to reuse
        // the socket, since the test closes it after one exchange.
        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        s.getOutputStream().write(body);
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void oldApiSendsEachIWORLAISParcelOnceAndGoesOnPastAFailingOne() throws Exception {
        String iworlais = "jdbc:postgresql://localhost:5432/" + IWORLAIS_DB;
        try (Connection con = DriverManager.getConnection(iworlais, Main.getSettingString("user"), Main.getSettingString("password"));
                Statement st = con.createStatement()) {
            // The cooperative also holds parcel 1, through the earlier application; parcel 2 has two polygons.
            st.execute("insert into active.right values ('" + P1 + "', 'active', 101, 'C1', 1, 2)");
            // With two polygons, parcel 2's geometry is ambiguous, and the old API reports that as
            // its only error.
            st.execute("insert into spatial.active values ('SRID=20137;POLYGON((0 0,0 5,5 5,5 0,0 0))', 2, 70106009),"
                    + " ('SRID=20137;POLYGON((0 0,0 6,6 6,6 0,0 0))', 2, 70106009)");
        }
        try {
            NRLAISServer nrlais = NRLAISServer.start(0);
            JsonObject status = importInto(nrlais, 1, 5);
            assertEquals("2/2 F05 parcels  processed. 1 ok, 1 errors", status.get("status_message").getAsString());
            assertEquals("Multiple gis record found f05 upi: " + P2, status.getAsJsonArray("errorList").get(0).getAsString());

            JsonArray imported = held(nrlais).getAsJsonArray("importLandRecord");
            assertEquals(1, imported.size());
            // P1 goes across once, carrying both rights, rather than once per right.
            JsonArray rights = imported.get(0).getAsJsonObject().getAsJsonObject("record").getAsJsonObject("landrecord").getAsJsonArray("rights");
            assertEquals(2, rights.size());
            for (int i = 0; i < 2; i++) {
                JsonObject party = rights.get(i).getAsJsonObject().getAsJsonObject("party");
                // The cooperative is sent with party type 2 and the individual holder with 1.
                assertEquals(party.get("name").getAsString().equals("Cooperative") ? 2 : 1, party.get("partytype").getAsInt());
            }
        } finally {
            // Deletes only the rows this test added, by application 101 and parcel 2, whether or
            // not the test passed.
            try (Connection con = DriverManager.getConnection(iworlais, Main.getSettingString("user"), Main.getSettingString("password"));
                    Statement st = con.createStatement()) {
                st.execute("delete from active.right where application=101");
                st.execute("delete from spatial.active where parcelid=2");
            }
        }
    }

    @Test
    public void oldApiSendsTheHistoryOfAnISLAPropertyMadeByATransfer() throws Exception {
        String isla = "jdbc:sqlserver://localhost;databaseName=isla_i10;user=sa;password=sa";
        try (Connection con = DriverManager.getConnection(isla); Statement st = con.createStatement()) {
            // Both parcels of property A came from property X in one transfer, so A had none before.
            st.execute("INSERT INTO PARCEL_PATH VALUES ('X', 'A', 7, 1, 'clerk', '2014-02-03', 'F1', 'split', '2014-02-03 10:00:00'),"
                    + " ('X', 'A', 8, 2, 'clerk', '2014-02-03', 'F1', 'split', '2014-02-03 10:00:00')");
        }
        try {
            NRLAISServer nrlais = NRLAISServer.start(0);
            mapKebele("07-10-13-11");
            JsonObject status = importInto(nrlais, 1, 6);
            // The transfer adds one history record, two in all, against one when PARCEL_PATH is
            // empty.
            assertEquals("2/3 ISLA parcels  processed. 1 active records transfered, 2 history records transfered, 0 history record transfers failed, 1 total errors",
                    status.get("status_message").getAsString());

            JsonArray hist = held(nrlais).getAsJsonArray("addHistoricTransaction");
            assertEquals(2, hist.size());
            JsonObject transfer = hist.get(0).getAsJsonObject().getAsJsonObject("record");
            // The first history record is the transfer, noted with the ISLA user and the comment
            // from PARCEL_PATH.
            assertEquals("Tranaction by isla user clerk comment:split", transfer.getAsJsonObject("transaction").get("notes").getAsString());
            assertEquals(2, first(transfer, "holdings").getAsJsonArray("parcels").size());
            JsonObject before = hist.get(1).getAsJsonObject().getAsJsonObject("record");
            assertEquals("Virtual transaction for ISLA", before.getAsJsonObject("transaction").get("notes").getAsString());
            // The state before the transfer is still sent, as a virtual transaction with an empty
            // parcel list.
            assertEquals(0, first(before, "holdings").getAsJsonArray("parcels").size());
        } finally {
            try (Connection con = DriverManager.getConnection(isla); Statement st = con.createStatement()) {
                // Empties PARCEL_PATH so that the other ISLA tests see no transfer.
                st.execute("DELETE FROM PARCEL_PATH");
            }
        }
    }
}
