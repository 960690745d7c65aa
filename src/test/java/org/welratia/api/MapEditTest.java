/*
 * Drives the map-editing endpoints through two logged-in GIS_EXPERT clients against the shared
 * test server. A kebele is locked, its edit copy is rewritten straight in the database, and
 * map_lock commands are used to count errors, commit, unlock and report a lock held by another
 * user. Team records make a save, read and delete round trip, and an uploaded QC remark file is
 * downloaded again. The static clients log in once in start and every test reuses them, so each
 * test works on its own parcels or kebele.
 */
package org.welratia.api;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MapEditTest {

    /**
     * Two clients keep separate sessions, so a lock taken by one can be shown as refused to the
     * other.
     */
    static TestServer.Client gis = new TestServer.Client(), other = new TestServer.Client();

    @BeforeClass
    public static void start() throws Exception {
        // The server must be started before users are added and logged in. Both accounts get the
        // same role, so the conflict test turns only on who holds the lock.
        TestServer.start();
        TestServer.addUser("edit_gis", "GIS_EXPERT");
        TestServer.addUser("edit_other", "GIS_EXPERT");
        gis.login("edit_gis", "pw");
        other.login("edit_other", "pw");
    }

    /**
     * The command goes into the query string as it is and the body is empty, so cmd can carry
     * extra parameters such as "lock&k=070106006". The whole envelope is returned and callers pick
     * "res".
     */
    static JsonObject lockCommand(TestServer.Client c, String cmd) throws Exception {
        return JsonParser.parseString(c.post("/api/map_lock?cmd=" + cmd, "")).getAsJsonObject();
    }

    /**
     * Reads the main parcelgeometry table, not the edit copy, so it shows whether an edit reached
     * the main data.
     */
    static String geometry(String upi) throws Exception {
        return TestServer.queryString("select st_astext(geom) from parcelgeometry where upi=?", upi);
    }

    /**
     * Bypasses the API and writes into mapedit.editgeometry to stand for an edit made under the
     * lock. It only changes rows already in the edit copy, and "returning upi" gives queryString a
     * row to read.
     */
    static void editCopy(String upi, String wkt) throws Exception {
        TestServer.queryString("update mapedit.editgeometry set geom=st_geomfromtext(?,20137) where upi=? returning upi", wkt, upi);
    }

    @Test
    public void lockEditCommitAndUnlock() throws Exception {
        // Parcels 901 and 902 get geometry first, so the kebele has something to edit once it is
        // locked.
        gis.post("/api/upload_mobile_map", "{\"parcels\":[" + ParcelSearchTest.square(901, 0, 0) + "," + ParcelSearchTest.square(902, 0, 0) + "]}");
        JsonObject lock = lockCommand(gis, "lock&k=070106006").getAsJsonObject("res");
        assertEquals("070106006", lock.get("kebelecode").getAsString());
        // An unlocktime of -1 marks a lock that is still held; after commit it is positive.
        assertEquals(-1, lock.get("unlocktime").getAsLong());
        // A GET without cmd answers the caller's current lock, which must be the one just taken.
        assertEquals(lock.get("lockid"), JsonParser.parseString(gis.get("/api/map_lock")).getAsJsonObject().getAsJsonObject("res").get("lockid"));

        // The polygon for 901 crosses itself and the one for 902 is a plain triangle, so errors
        // reports exactly one error while haschanges is true.
        editCopy("070106006/00901", "POLYGON((0 0,10 10,10 0,0 10,0 0))");
        editCopy("070106006/00902", "POLYGON((0 0,20 0,20 20,0 0))");
        JsonObject errors = lockCommand(gis, "errors").getAsJsonObject("res");
        assertEquals(1, errors.get("errorsCount").getAsInt());
        assertTrue(errors.get("haschanges").getAsBoolean());
        // Commit ends the lock even with one error reported, the triangle reaches the main table,
        // and afterwards no lock is held.
        assertTrue(lockCommand(gis, "commit").getAsJsonObject("res").get("unlocktime").getAsLong() > 0);
        assertEquals("POLYGON((0 0,20 0,20 20,0 0))", geometry("070106006/00902"));
        assertTrue(gis.get("/api/map_lock").startsWith("{\"res\":null"));

        // Second round: unlock throws the edit away, so the main table keeps the committed
        // triangle, and a commit with no lock held is answered with an error.
        lockCommand(gis, "lock&k=070106006");
        editCopy("070106006/00902", "POLYGON((0 0,5 0,5 5,0 0))");
        lockCommand(gis, "unlock");
        assertEquals("POLYGON((0 0,20 0,20 20,0 0))", geometry("070106006/00902"));
        assertEquals("{\"res\":null,\"error\":\"Error: edit_gis holds no kebele lock\"}", gis.post("/api/map_lock?cmd=commit", ""));
    }

    @Test
    public void aSecondUserCannotLockTheSameKebele() throws Exception {
        // other locks 070106005 first, so gis is refused with the holder's name. The closing
        // unlock releases the kebele so the lock is not left held.
        lockCommand(other, "lock&k=070106005");
        assertEquals("{\"res\":null,\"error\":\"Error: Kebele 070106005 is locked by edit_other\"}", gis.post("/api/map_lock?cmd=lock&k=070106005", ""));
        lockCommand(other, "unlock");
    }

    @Test
    public void teamIsSavedReadAndDeleted() throws Exception {
        // A teamid of -1 asks for a new team, with one parcel number range from 1 to 50 and one
        // assigned area given as EWKT text.
        String team = "{\"teamid\":-1,\"teamName\":\"Team A\",\"kebele\":\"070106005\",\"teamParcelNoRanges\":[{\"rangefrom\":1,\"rangeto\":50}],"
                + "\"teamAssignments\":[{\"assignedarea\":\"SRID=20137;POLYGON((0 0,1 0,1 1,0 0))\"}]}";
        // The POST answers the new team id in res.
        int id = JsonParser.parseString(gis.post("/api/team_info", team)).getAsJsonObject().get("res").getAsInt();
        JsonObject back = JsonParser.parseString(gis.get("/api/team_info?teamID=" + id)).getAsJsonObject().getAsJsonObject("res");
        assertEquals("Team A", back.get("teamName").getAsString());
        // kebeleName is not in the posted JSON; the read fills it in from the kebele code.
        assertEquals("Kebele 05", back.get("kebeleName").getAsString());
        assertEquals(50, back.getAsJsonArray("teamParcelNoRanges").get(0).getAsJsonObject().get("rangeto").getAsInt());
        assertEquals("SRID=20137;POLYGON((0 0,1 0,1 1,0 0))",
                back.getAsJsonArray("teamAssignments").get(0).getAsJsonObject().get("assignedarea").getAsString());
        // A POST with teamID and an empty body deletes the team, so the next read gives res null
        // and no error.
        gis.post("/api/team_info?teamID=" + id, "");
        assertEquals("{\"res\":null,\"error\":null}", gis.get("/api/team_info?teamID=" + id));
        // A fresh client that never logged in cannot save a team.
        assertTrue(new TestServer.Client().post("/api/team_info", team).contains("Not logged in"));
    }

    @Test
    public void qcRemarkFileIsDownloadedWithItsNameAndType() throws Exception {
        // The file bytes are sent as a JSON number array, and the download must return them as the
        // body "hi".
        gis.post("/api/upload_qc_data", "{\"remark\":\"Boundary wrong\",\"file_name\":\"note.txt\",\"mime\":\"text/plain\",\"data\":[104,105]}");
        // The file id is found by user and remark text, because the upload's response is not read.
        String fileId = TestServer.queryString("select file_id from qualityremark where username='edit_gis' and remark='Boundary wrong'");
        // The download goes through a new client with no login and still succeeds; an unknown id
        // gives status 405.
        HttpResponse<String> r = new TestServer.Client().send("GET", "/api/upload_qc_data?file_id=" + fileId, null);
        assertEquals("hi", r.body());
        assertEquals("text/plain", r.headers().firstValue("Content-Type").get());
        assertEquals("attachment; filename=\"note.txt\"", r.headers().firstValue("content-disposition").get());
        assertEquals(405, gis.send("GET", "/api/upload_qc_data?file_id=unknown", null).statusCode());
    }
}
