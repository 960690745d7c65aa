/*
 * Checks certificate printing, page-to-PDF rendering, backups and batch stage changes over HTTP as
 * a logged-in administrator. Setup saves two parcels. Each job is started, polled until its status
 * reaches 3, and its downloaded PDFs, zip archives or dump are inspected. A client with no login
 * checks that downloads are refused. All tests share the admin session and the setup parcels.
 */
package org.welratia.api;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CertificateTest {

    static TestServer.Client admin = new TestServer.Client();

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.addUser("cert_admin", "ADMINISTRATOR");
        admin.login("cert_admin", "pw");
        // Makes UPIs 070106004/00001 and 070106004/00002 with holders Holder1 and Holder2, and the
        // assertions below depend on these exact values.
        for (int i = 1; i <= 2; i++) {
            admin.post("/api/parcel_data", GSONUtil.toJson(ParcelDataTest.parcel("070106004/0000" + i, 1, ParcelDataTest.person("Holder" + i, i))));
        }
    }

    static byte[] download(String path) throws Exception {
        // Reads the body as bytes so that PDFs and zip files are not decoded as text, and the
        // admin client sends its session cookie with the request.
        return admin.http.send(HttpRequest.newBuilder(URI.create(TestServer.URL + path)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    static String pdfText(byte[] pdf) throws Exception {
        // The first four bytes must be the PDF signature before parsing. Whitespace is collapsed
        // so that words split across lines still pass the contains checks.
        assertEquals("%PDF", new String(pdf, 0, 4));
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
        }
    }

    static JsonObject waitFor(String path) throws Exception {
        JsonObject status;
        do {
            // Polls every 200 ms for as long as the status stays below 3, with no limit on the
            // number of polls.
            Thread.sleep(200);
            status = JsonParser.parseString(admin.get(path)).getAsJsonObject().getAsJsonObject("res");
        } while (status.get("status").getAsInt() < 3);
        return status;
    }

    static String startPrint(String body) throws Exception {
        // The "res" text of the reply is the job id, which later calls pass as wid.
        return JsonParser.parseString(admin.post("/api/certificate_print_job", body)).getAsJsonObject().get("res").getAsString();
    }

    static JsonObject print(String body) throws Exception {
        return waitFor("/api/certificate_print_job?wid=" + startPrint(body));
    }

    @Test
    public void certificatesArePrintedAndDownloaded() throws Exception {
        JsonObject one = print("{\"upis\":[\"070106004/00001\"]}");
        assertEquals("cert/070106004_00001.pdf", one.get("fileName").getAsString());
        String text = pdfText(download("/api/certificate_print_job?upi=070106004/00001"));
        assertTrue(text, text.contains("070106004/00001") && text.contains("Holder1") && text.contains("0.25 ha") && text.contains("Male"));

        // A search on the UPI prefix picks up both setup parcels, and the result is a zip whose
        // entries come in UPI order.
        JsonObject both = print("{\"search\":{\"upi\":\"070106004/0000\"}}");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download("/api/certificate_print_job?file=" + both.get("fileName").getAsString())))) {
            assertEquals("070106004_00001.pdf", zip.getNextEntry().getName());
            assertEquals("070106004_00002.pdf", zip.getNextEntry().getName());
        }
        TestServer.Client stranger = new TestServer.Client();
        // A fresh client has no session cookie, so both the zip and the single certificate must be
        // refused.
        assertNotEquals(200, stranger.send("GET", "/api/certificate_print_job?file=" + both.get("fileName").getAsString(), null).statusCode());
        assertNotEquals(200, stranger.send("GET", "/api/certificate_print_job?upi=070106004/00001", null).statusCode());

        JsonObject missing = print("{\"upis\":[\"070106004/09999\"]}");
        assertEquals(1, missing.get("errorCount").getAsInt());
    }

    @Test
    public void aStopEndsThePrintPartWay() throws Exception {
        // Eight UPIs, seven copies of 00001 and then 00002, give the job enough work for the PUT
        // sent right after the start to cut it short.
        String wid = startPrint("{\"upis\":[" + "\"070106004/00001\",".repeat(7) + "\"070106004/00002\"]}");
        assertEquals("{\"res\":null,\"error\":null}", admin.send("PUT", "/api/certificate_print_job?wid=" + wid, null).body());
        JsonObject status = waitFor("/api/certificate_print_job?wid=" + wid);
        assertEquals(3, status.get("status").getAsInt());
        // The message starts with the number of certificates done, which must be below the eight
        // asked for.
        int done = Integer.parseInt(status.get("status_message").getAsString().split(" ")[0]);
        assertTrue(status.get("status_message").getAsString(), done < 8);
    }

    @Test
    public void pageToPdf() throws Exception {
        String text = pdfText(download("/api/to_pdf?url=" + TestServer.URL + "/pages/Certificate/amhara.jsp?upi=070106004/00002"));
        assertTrue(text, text.contains("070106004/00002") && text.contains("Amhara") && text.contains("Female"));
        assertFalse(admin.get("/api/to_pdf?url=" + TestServer.URL + "/login.jsp").startsWith("%PDF"));
    }

    @Test
    public void backupIsADumpPgRestoreLists() throws Exception {
        String wid = JsonParser.parseString(admin.post("/api/download_data", "")).getAsJsonObject().get("res").getAsString();
        assertEquals(3, waitFor("/api/download_data?wid=" + wid).get("status").getAsInt());
        File dump = File.createTempFile("welratia", ".backup");
        Files.write(dump.toPath(), download("/api/download_data?get_file=" + wid));
        // Needs pg_restore on the PATH. The -l option lists the archive contents, and that list
        // must name the test database and the parcel_data table.
        Process p = new ProcessBuilder("pg_restore", "-l", dump.getPath()).start();
        String listing = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertTrue(listing.contains("dbname: welratia_test") && listing.contains("TABLE public parcel_data"));
    }

    @Test
    public void batchStageChangeMovesTheFoundParcelsAfterAnIdleStop() throws Exception {
        // The PUT is sent while no action is running and must still answer OK.
        assertEquals("{\"res\":null,\"error\":null}", admin.send("PUT", "/api/apply_workflow_action", null).body());
        for (int i = 3; i <= 5; i++) {
            // Parcels 00003 to 00005 are made with 11 where setup passes 1, which matches stage 11
            // in the search below.
            admin.post("/api/parcel_data", GSONUtil.toJson(ParcelDataTest.parcel("070106004/0000" + i, 11, ParcelDataTest.person("Batch", 1))));
        }
        assertEquals("{\"res\":null,\"error\":null}",
                admin.post("/api/apply_workflow_action", "{\"searchPars\":{\"upi\":\"070106004\",\"stage\":[11]},\"action\":12}"));
        JsonObject status = waitFor("/api/apply_workflow_action?err_index=0");
        assertEquals("3 of 3 done. 0 errors 3 ok", status.get("status_message").getAsString());
        // A count of 3 means only the found parcels reached stage 12, and the two setup parcels
        // stayed out of it.
        assertEquals("3", TestServer.queryString("select count(*) from parcel p join parcel_data d on d.dataid=p.dataid where p.upi like '070106004/%' and d.stage=12"));
    }
}
