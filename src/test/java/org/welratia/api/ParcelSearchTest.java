/*
 * Tests parcel search, map extent, mobile map upload and mobile tile settings for a GIS_EXPERT
 * user. start seeds three parcels under 070106006/007: 701 with a single holder and an id number,
 * 702 with a two-woman group and holding type 2, and 703 with one dispute moved to stage 4. It
 * uploads geometry for 701 and 702 only. Every filter below is asserted against these fixtures,
 * and square also feeds MapEditTest.
 */
package org.welratia.api;

import static org.junit.Assert.*;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;
import org.welratia.dto.ParcelRegistrationData;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ParcelSearchTest {

    static TestServer.Client user = new TestServer.Client();

    /**
     * Builds upload JSON for one parcel whose polygon is a 100 by 50 rectangle with its lower-left
     * corner at (x, y), listed as four corners with no closing point. For example, square(701,
     * 1000, 2000) spans 1000 to 1100 by 2000 to 2050.
     */
    public static String square(int parcelNo, int x, int y) {
        return "{\"parcelNo\":" + parcelNo + ",\"polygons\":[{\"points\":[{\"x\":" + x + ",\"y\":" + y + "},{\"x\":" + (x + 100)
                + ",\"y\":" + y + "},{\"x\":" + (x + 100) + ",\"y\":" + (y + 50) + "},{\"x\":" + x + ",\"y\":" + (y + 50) + "}]}]}";
    }

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.addUser("search_gis", "GIS_EXPERT");
        user.login("search_gis", "pw");
        ParcelRegistrationData.Person tsegaye = ParcelDataTest.person("Tsegaye", 1);
        tsegaye.idNo = "ID-77";
        ParcelRegistrationData a = ParcelDataTest.parcel("070106006/00701", 1, tsegaye);
        ParcelRegistrationData b = ParcelDataTest.parcel("070106006/00702", 1, null);
        b.holding.group = new ParcelRegistrationData.GroupMember[]{
            new ParcelRegistrationData.GroupMember(ParcelDataTest.person("Mulu", 2), 1, 2),
            new ParcelRegistrationData.GroupMember(ParcelDataTest.person("Tsion", 2), 1, 2)};
        // The group holding is marked with holding type 2 so the holding_type filter can single it
        // out.
        b.parcel.holdingType = 2;
        ParcelRegistrationData c = ParcelDataTest.parcel("070106006/00703", 1, ParcelDataTest.person("Zewdu", 1));
        // One default Dispute is enough to make 703 count as disputed.
        c.disputes = new ParcelRegistrationData.Dispute[]{new ParcelRegistrationData.Dispute()};
        for (ParcelRegistrationData d : new ParcelRegistrationData[]{a, b, c}) {
            user.post("/api/parcel_data", GSONUtil.toJson(d));
        }
        // Only 703 moves to stage 4; the other two stay at stage 1.
        user.post("/api/change_stage?upi=070106006/00703&stage=4", "");
        // 701 covers 1000 to 1100 by 2000 to 2050, and 702 at (1200, 2100) covers 1200 to 1300 by
        // 2100 to 2150. Together they give the box 1000 to 1300 by 2000 to 2150.
        assertEquals("{\"res\":null,\"error\":null}", user.post("/api/upload_mobile_map",
                "{\"parcels\":[" + square(701, 1000, 2000) + "," + square(702, 1200, 2100) + "]}"));
    }

    /**
     * query is added after the fixed UPI prefix, so only the seeded parcels can match.
     * substring(12) strips the first twelve characters, so "070106006/00701" becomes "701".
     */
    static String[] upis(String query) throws Exception {
        JsonArray result = JsonParser.parseString(user.get("/api/parcel_search?upi=070106006/007" + query))
                .getAsJsonObject().getAsJsonObject("res").getAsJsonArray("result");
        String[] ret = new String[result.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = result.get(i).getAsJsonObject().get("upi").getAsString().substring(12);
        }
        return ret;
    }

    @Test
    public void eachFilterNarrowsTheSearch() throws Exception {
        // The results come back in UPI order for these fixtures.
        assertArrayEquals(new String[]{"701", "702", "703"}, upis(""));
        // "tsi" matches Tsion in group 702 only, though the case differs.
        assertArrayEquals(new String[]{"702"}, upis("&name1=tsi"));
        assertArrayEquals(new String[]{"701"}, upis("&name1=Tsegaye&name2=Father"));
        assertArrayEquals(new String[]{}, upis("&name1=Tsegaye&name3=Nobody"));
        assertArrayEquals(new String[]{"702"}, upis("&sex=2"));
        assertArrayEquals(new String[]{"702"}, upis("&holding_type=2"));
        assertArrayEquals(new String[]{"703"}, upis("&stage=4"));
        // Empty sex and stage values are ignored, while a non-numeric sex makes res null.
        assertArrayEquals(new String[]{"701", "702", "703"}, upis("&sex=&stage="));
        assertArrayEquals(new String[]{"701"}, upis("&id_no=ID-77"));
        // only_with_geom works with no value and leaves out 703, which has no geometry.
        assertArrayEquals(new String[]{"701", "702"}, upis("&only_with_geom"));
        assertArrayEquals(new String[]{"703"}, upis("&ds=yes"));
        assertArrayEquals(new String[]{"701", "702"}, upis("&ds=no"));
        JsonObject first = JsonParser.parseString(user.get("/api/parcel_search?upi=070106006/00701"))
                .getAsJsonObject().getAsJsonObject("res").getAsJsonArray("result").get(0).getAsJsonObject();
        // The name shown joins the holder's name and father name, and userName is the user who
        // entered the data.
        assertEquals("Tsegaye Father of Tsegaye", first.get("name").getAsString());
        assertEquals("First Entry", first.get("stageText").getAsString());
        assertEquals("search_gis", first.get("userName").getAsString());
    }

    @Test
    public void syncGisGivesTheBoxOfAllMatches() throws Exception {
        JsonObject res = JsonParser.parseString(user.get("/api/parcel_search?upi=070106006/007&sync_gis"))
                .getAsJsonObject().getAsJsonObject("res");
        // bb is the bounding box of every matching geometry.
        assertEquals("{\"minX\":1000.0,\"minY\":2000.0,\"maxX\":1300.0,\"maxY\":2150.0}", res.get("bb").toString());
        assertTrue(user.get("/api/parcel_search?sex=x").contains("\"res\":null"));
    }

    @Test
    public void mapExtentHoldsEveryGeometry() throws Exception {
        // The extent covers geometries from other tests too, so only containment is checked.
        JsonObject box = JsonParser.parseString(user.get("/api/map_extent")).getAsJsonObject().getAsJsonObject("res");
        assertTrue(box.get("minX").getAsDouble() <= 1000 && box.get("maxX").getAsDouble() >= 1300);
        assertTrue(box.get("minY").getAsDouble() <= 2000 && box.get("maxY").getAsDouble() >= 2150);
    }

    @Test
    public void mobileUploadSavesThePolygon() throws Exception {
        // The four corners are stored as a closed polygon that repeats the first point.
        assertEquals("POLYGON((1000 2000,1100 2000,1100 2050,1000 2050,1000 2000))",
                TestServer.queryString("select st_astext(geom) from parcelgeometry where upi='070106006/00701'"));
        // The first save in this user's audit trail names the geometry of 701.
        assertEquals("save geometry 070106006/00701",
                TestServer.queryString("select operation from auditinfo where username='search_gis' and operation like 'save%' order by id limit 1"));
        assertTrue(new TestServer.Client().post("/api/upload_mobile_map", "{\"parcels\":[]}").contains("Not logged in"));
    }

    @Test
    public void mobileSettingListsTheUsersTilesAndServesThem() throws Exception {
        // Tiles are read from a folder named after the user under the working directory. The two
        // files are listed with ids 1 and 2 in name order.
        File folder = new File("tiles/search_gis");
        folder.mkdirs();
        Files.write(new File(folder, "t1.jpg").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(folder, "t2.jpg").toPath(), new byte[]{4, 5});
        assertEquals("{\"res\":{\"orthophoto\":{\"tiles\":[{\"id\":1,\"tileTag\":\"t1.jpg\"},{\"id\":2,\"tileTag\":\"t2.jpg\"}]}},\"error\":null}",
                user.get("/api/get_mob_setting"));
        // The client's underlying HttpClient is used directly so the tile body comes back as
        // bytes.
        HttpResponse<byte[]> tile = user.http.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(TestServer.URL + "/api/get_tile?id=2")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/jpeg", tile.headers().firstValue("Content-Type").get());
        assertArrayEquals(new byte[]{4, 5}, tile.body());
        // An id with no tile behind it gives status 405.
        assertEquals(405, user.send("GET", "/api/get_tile?id=3", null).statusCode());
    }
}
