/*
 * Checks that the thematic map generator puts each of five seeded parcels into the expected class
 * of every map type, and covers the generator's legend, stop and error replies. The class setup
 * posts the parcels, uploads a square geometry for each and moves one of them to another stage.
 * Each map run then starts a job, polls its status until it ends, and reads back the classes the
 * job wrote to mapedit.tmap_data. Only upis 00801 to 00805 are read, so parcels that other test
 * classes add to the same kebele don't change the expected strings.
 */
package org.welratia.api;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;
import org.welratia.dto.ParcelRegistrationData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ThematicMapTest {

    static TestServer.Client gis = new TestServer.Client();

    /**
     * Builds on ParcelDataTest.parcel and overwrites the five attributes the maps classify; no is
     * zero-padded to five digits, so 801 gives upi 070106006/00801.
     */
    static ParcelRegistrationData parcel(int no, ParcelRegistrationData.Person holder, int holdingType, int landUse, int soil, int encumbrance, double area) {
        ParcelRegistrationData d = ParcelDataTest.parcel("070106006/" + String.format("%05d", no), 1, holder);
        d.parcel.holdingType = holdingType;
        d.parcel.currentLandUse = landUse;
        d.parcel.soilFertility = soil;
        d.parcel.encumbrance = encumbrance;
        d.parcel.area = area;
        return d;
    }

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.addUser("map_gis", "GIS_EXPERT");
        gis.login("map_gis", "pw");
        ParcelRegistrationData p1 = parcel(801, ParcelDataTest.person("Male", 1), 1, 1, 1, 4, 1000);
        ParcelRegistrationData p2 = parcel(802, null, 2, 5, 3, 1, 20000);
        p2.holding.group = new ParcelRegistrationData.GroupMember[]{
            new ParcelRegistrationData.GroupMember(ParcelDataTest.person("Wife", 2), 1, 2),
            new ParcelRegistrationData.GroupMember(ParcelDataTest.person("Sister", 2), 1, 2)};
        ParcelRegistrationData p3 = parcel(803, null, 3, 13, -1, 2, 60000);
        p3.holding.org = new ParcelRegistrationData.Organization();
        p3.holding.org.name = "Health post";
        ParcelRegistrationData.Person child = ParcelDataTest.person("Child", 1);
        // DOB is computed from today, so the child is seven years old whenever the suite runs
        // instead of ageing past a fixed date.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -7);
        child.DOB = new SimpleDateFormat("MM/dd/yyyy").format(born.getTime());
        child.familyRelation = 7;
        child.guardian = ParcelDataTest.person("Mother", 2);
        ParcelRegistrationData p4 = parcel(804, child, 1, 12, 2, 3, 2000);
        // Land use 14 is no class of the land-use legend: that map shows it as No Data.
        ParcelRegistrationData p5 = parcel(805, ParcelDataTest.person("Male", 1), 1, 14, 1, 4, 1000);
        // A first entry of 802 that the version posted below supersedes: the maps show the current one.
        gis.post("/api/parcel_data", GSONUtil.toJson(parcel(802, ParcelDataTest.person("Male", 1), 1, 1, 1, 4, 20000)));
        // Collects the square geometries of all five parcels, comma-separated, so one upload gives
        // every parcel a geometry before any map runs.
        StringBuilder squares = new StringBuilder();
        for (ParcelRegistrationData d : new ParcelRegistrationData[]{p1, p2, p3, p4, p5}) {
            gis.post("/api/parcel_data", GSONUtil.toJson(d));
            // substring(10) drops the 10-character prefix "070106006/", so "00801" parses to 801,
            // the number the square helper is given.
            squares.append(squares.length() == 0 ? "" : ",").append(ParcelSearchTest.square(Integer.parseInt(d.parcel.upi.substring(10)), 0, 0));
        }
        gis.post("/api/upload_mobile_map", "{\"parcels\":[" + squares + "]}");
        // Only 801 is moved to stage 10, which the regis_data map reports as 801:10 against 1 for
        // the others.
        gis.post("/api/change_stage?upi=070106006/00801&stage=10", "");
    }

    /**
     * Starts a map job of the given type and returns its classes as "upi:class" pairs in upi
     * order; the test fails if the job ends in any status other than 3.
     */
    static String run(String map) throws Exception {
        String id = JsonParser.parseString(gis.post("/api/map_generator_status?map=" + map, "")).getAsJsonObject().get("res").getAsString();
        JsonObject status;
        // Polls every 100 ms and stops only once the status reaches 3 or more, so a job that never
        // ends hangs the test.
        do {
            Thread.sleep(100);
            status = JsonParser.parseString(gis.get("/api/map_generator_status?id=" + id)).getAsJsonObject().getAsJsonObject("res");
        } while (status.get("status").getAsInt() < 3);
        assertEquals(3, status.get("status").getAsInt());
        // substring(upi,13) keeps the characters from the 1-based position 13, so 070106006/00801
        // becomes 801 and the result reads like "801:1 802:3 ..."; the between range keeps other
        // parcels of the kebele out.
        return TestServer.queryString("select string_agg(substring(upi,13)||':'||val, ' ' order by upi) from mapedit.tmap_data"
                + " where mapid=? and upi between '070106006/00801' and '070106006/00805'", id);
    }

    @Test
    public void everyMapClassifiesEachParcel() throws Exception {
        assertEquals("801:1 802:3 803:4 804:1 805:1", run("hhead_type"));
        assertEquals("801:1 802:3 803:4 804:2 805:1", run("soil_type"));
        assertEquals("801:2 802:7 803:9 804:3 805:2", run("area_type"));
        assertEquals("801:1 802:2 803:3 804:1 805:1", run("holding_type"));
        assertEquals("801:1 802:5 803:13 804:12 805:15", run("land_type"));
        assertEquals("801:4 802:1 803:2 804:3 805:4", run("encum_type"));
        // Only 804, held by the seven-year-old child who has a guardian, falls outside class 9 on
        // the guardian map.
        assertEquals("801:9 802:9 803:9 804:2 805:9", run("guardian_type"));
        // The organisation-held 803 gets class 0 here, and 802, held by a group of two women, gets
        // 2.
        assertEquals("801:1 802:2 803:0 804:1 805:1", run("holidnggender_type"));
        assertEquals("801:10 802:1 803:1 804:1 805:1", run("regis_data"));
        assertEquals("801:1 802:2 803:2 804:2 805:2", run("public_display"));
    }

    @Test
    public void statusLegendStopAndUnknownMap() throws Exception {
        // The job is started without waiting, so the legend, stop and status calls below act on a
        // job that may still be running.
        String id = JsonParser.parseString(gis.post("/api/map_generator_status?map=holding_type", "")).getAsJsonObject().get("res").getAsString();
        JsonObject legend = JsonParser.parseString(gis.get("/api/map_generator_status?cmd=getlegend&id=" + id)).getAsJsonObject().getAsJsonObject("res");
        assertEquals("Parcel by Holding Type", legend.get("title").getAsString());
        // Index 1 is the second entry of the legend's classes.
        assertEquals("Communal Holding", legend.getAsJsonArray("classes").get(1).getAsJsonObject().get("className").getAsString());
        // A PUT with the job id stops the job; the reply carries neither a result nor an error.
        assertEquals("{\"res\":null,\"error\":null}", gis.send("PUT", "/api/map_generator_status?id=" + id, null).body());
        JsonObject status = JsonParser.parseString(gis.get("/api/map_generator_status?id=" + id)).getAsJsonObject().getAsJsonObject("res");
        // After a stop, the status still reports progress and a message.
        assertTrue(status.has("progress") && status.has("status_message"));
        // An unknown map name starts nothing and comes back as an error in the reply body.
        assertEquals("{\"res\":null,\"error\":\"Error: rainfall is not a valid map type\"}", gis.post("/api/map_generator_status?map=rainfall", ""));
    }
}
