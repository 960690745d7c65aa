/*
 * Enters nine parcels into one test kebele through the parcel API, each with a chosen holding
 * type, area, land use, soil fertility, encumbrance, holder and stage, then calls every
 * administrative-unit summary report and checks its counts, hectare areas and percentages against
 * that data. Setup runs once: it starts the server, creates the kebele and two operators, and
 * posts all parcels, so every test reads the same fixed set. report fetches a result and fails on
 * any error. row and list pick out this kebele's rows, so data other test classes leave in the
 * shared database does not disturb the checks, and check compares numbers with a small tolerance.
 */
package org.welratia.report;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;
import org.welratia.api.GSONUtil;
import org.welratia.api.ParcelDataTest;
import org.welratia.dto.ParcelRegistrationData;
import org.welratia.dto.ParcelRegistrationData.GroupMember;
import org.welratia.dto.ParcelRegistrationData.Organization;
import org.welratia.dto.ParcelRegistrationData.Person;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The summary reports by administrative unit over the parcels of kebele 070106102, entered here. */
public class AdminUnitSummaryReportsTest {

    /**
     * LABEL is the kebele as the reports name it, the code appended after its name.
     */
    static final String K = "070106102", LABEL = "Test Kebele R2 - " + K;
    static TestServer.Client feo = new TestServer.Client(), seo = new TestServer.Client();
    /**
     * Date-range query fragments in milliseconds: today spans the last day, which includes
     * everything entered in setup, and past ends two days ago, so it must match none of it.
     */
    static String today, past;

    /*
     * n: holding type, area m2, land use, soil, encumbrance, holder -> stage
     * 1: private 10000 lu1 high right-of-way, Abebe (m) -> 14   2: private 20000 lu12 medium none, Almaz (f) -> 14
     * 3: private 5000 lu1 low rental, Hailu+Tigist -> 14       4: communal 30000 lu5 medium other, org -> 14
     * 5: state 40000 lu10 high none, org -> 14                 6: federal 15000 lu13 low right-of-way, org -> 14
     * 7: private 2500 lu1 high none, Kebede (m) -> 4 (second entry)  8: private 7500 lu3 -, none, Sara (f) -> 1
     * 9: state 1000 lu10 high none, org -> 11
     */
    @BeforeClass
    public static void enter() throws Exception {
        TestServer.start();
        // on conflict do nothing lets setup go on when the kebele row already exists.
        TestServer.queryString("insert into kebele values(?,'Test Kebele R2') on conflict do nothing returning code", K);
        TestServer.addUser("r2_feo", "FIRST_ENTRY_OPERATOR");
        TestServer.addUser("r2_seo", "SECOND_ENTRY_OPERATOR");
        feo.login("r2_feo", "pw");
        seo.login("r2_seo", "pw");
        long now = System.currentTimeMillis(), day = 86400000L;
        today = "&date1=" + (now - day) + "&date2=" + now;
        past = "&date1=0&date2=" + (now - 2 * day);
        // Areas are in square metres and the reports give hectares, so 10000 here reads as 1.0
        // there.
        enter(1, 1, 10000, 1, 1, 1, 14, person("Abebe", 1));
        enter(2, 1, 20000, 12, 2, 4, 14, person("Almaz", 2));
        enter(3, 1, 5000, 1, 3, 2, 14, new GroupMember[]{new GroupMember(person("Hailu", 1), 1, 2), new GroupMember(person("Tigist", 2), 1, 2)});
        enter(4, 2, 30000, 5, 2, 3, 14, org("Grazing Association"));
        enter(5, 3, 40000, 10, 1, 4, 14, org("Woreda Office"));
        enter(6, 4, 15000, 13, 3, 1, 14, org("Federal Road"));
        // Parcel 7 is posted at stage 1 by the first entry operator, then posted again at stage 2
        // by the second entry operator.
        ParcelRegistrationData p7 = enter(7, 1, 2500, 1, 1, 4, 1, person("Kebede", 1));
        p7.parcel.stage = 2;
        post(seo, p7);
        // Soil -1 places parcel 8 in no fertility class, so the soil report counts 8 parcels
        // instead of 9.
        enter(8, 1, 7500, 3, -1, 4, 1, person("Sara", 2));
        enter(9, 3, 1000, 10, 1, 4, 11, org("Health Post"));
        // The stage lives in parcel_data, reached through the parcel's dataid; the assertion shows
        // the second post left parcel 7 at stage 4.
        assertEquals("4", TestServer.queryString("select d.stage from parcel p join parcel_data d on d.dataid=p.dataid where p.upi=?", K + "/00007"));
    }

    static Person person(String name, int sex) {
        Person p = new Person();
        p.name = name;
        p.sex = sex;
        p.DOB = "03/21/1980";
        return p;
    }

    static Organization org(String name) {
        Organization o = new Organization();
        o.name = name;
        o.orgType = 1;
        return o;
    }

    static ParcelRegistrationData enter(int n, int holdingType, double area, int landUse, int soil, int encumbrance, int stage,
            Object holder) throws Exception {
        // Only a Person goes to the base builder; group and organization holders are set on
        // holding afterwards. The upi is the kebele code, a slash and the number padded to five
        // digits, e.g. 070106102/00007.
        ParcelRegistrationData d = ParcelDataTest.parcel(K + String.format("/%05d", n), 1, holder instanceof Person ? (Person) holder : null);
        if (holder instanceof GroupMember[]) {
            d.holding.group = (GroupMember[]) holder;
        } else if (holder instanceof Organization) {
            d.holding.org = (Organization) holder;
        }
        d.parcel.holdingType = holdingType;
        d.parcel.area = area;
        d.parcel.currentLandUse = landUse;
        d.parcel.soilFertility = soil;
        d.parcel.encumbrance = encumbrance;
        post(feo, d);
        // A posted parcel starts at stage 1, so only other stages need a change_stage call, whose
        // reply echoes the new stage.
        if (stage != 1) {
            assertEquals("{\"res\":" + stage + ",\"error\":null}", feo.post("/api/change_stage?upi=" + d.parcel.upi + "&stage=" + stage, ""));
        }
        return d;
    }

    static void post(TestServer.Client c, ParcelRegistrationData d) throws Exception {
        // Passes only when the reply's error field is JSON null.
        assertTrue(JsonParser.parseString(c.post("/api/parcel_data", GSONUtil.toJson(d))).getAsJsonObject().get("error").isJsonNull());
    }

    static JsonObject report(String query) throws Exception {
        JsonObject o = JsonParser.parseString(feo.get("/api/report?report=" + query)).getAsJsonObject();
        // The whole reply is the assertion message, so a failing report shows its error text.
        assertTrue(o.toString(), o.get("error").isJsonNull());
        return o.getAsJsonObject("res");
    }

    /** The only row of a one-kebele answer, or this kebele's row of an "all" answer (null when none). */
    static JsonObject row(JsonObject res, String list, boolean all) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : res.getAsJsonArray(list)) {
            // With all false every row is kept; with all true only rows naming this kebele are
            // kept.
            if (!all || e.getAsJsonObject().get("kebele").getAsString().equals(LABEL)) {
                mine.add(e.getAsJsonObject());
            }
        }
        // A one-kebele answer must hold at most one row, and whichever row is found must carry
        // LABEL.
        assertTrue(mine.size() <= 1);
        if (!mine.isEmpty()) {
            assertEquals(LABEL, mine.get(0).get("kebele").getAsString());
        }
        return mine.isEmpty() ? null : mine.get(0);
    }

    static void check(JsonObject o, Object... fieldsAndValues) {
        // Arguments alternate field name and expected number; each pair is compared as doubles
        // within 0.001, so fractions such as 5 / 9.0 can be written directly.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            assertEquals((String) fieldsAndValues[i], ((Number) fieldsAndValues[i + 1]).doubleValue(),
                    o.get((String) fieldsAndValues[i]).getAsDouble(), 0.001);
        }
    }

    /** "serial holder" of this kebele's rows of a list, in order. */
    static String list(JsonObject res, String list) {
        StringBuilder s = new StringBuilder();
        for (JsonElement e : res.getAsJsonArray(list)) {
            String upi = e.getAsJsonObject().get("upi").getAsString();
            if (upi.startsWith(K)) {
                // substring(10) drops the nine-digit kebele code and the slash, leaving the padded
                // serial: 070106102/00003 gives 3.
                s.append(s.length() > 0 ? ", " : "").append(Integer.parseInt(upi.substring(10))).append(' ')
                        .append(e.getAsJsonObject().get("holderName").getAsString());
            }
        }
        return s.toString();
    }

    @Test
    public void holdingTypeOfAdminUnit() throws Exception {
        JsonObject r = report("getHtAunit&kebele=" + K + "&pmode=Count").getAsJsonArray("htAu").get(0).getAsJsonObject();
        // Private counts parcels 1, 2, 3, 7 and 8 (4.5 ha), communal parcel 4 (3 ha), and state
        // parcels 5, 6 and 9 (4 + 1.5 + 0.1 = 5.6 ha), so holding type 4 is reported with state.
        // In Count mode the share is by parcel number: 5 of 9.
        check(r, "pNumofPar", 5, "pAreaPar", 4.5, "cNumofPar", 1, "cAreaPar", 3, "sNumofPar", 3, "sAreaPar", 5.6,
                "tnumOfPar", 9, "pPerArea", 5 / 9.0, "sPerArea", 3 / 9.0);
        r = report("getHtAunit&kebele=" + K + "&pmode=Area").getAsJsonArray("htAu").get(0).getAsJsonObject();
        // In Area mode the share is by area over the 13.1 ha total: 4.5 / 13.1 for private.
        check(r, "pPerArea", 4.5 / 13.1, "cPerArea", 3 / 13.1);
    }

    @Test
    public void registrationsByRole() throws Exception {
        JsonObject r = report("getWelratiaRegistration&aUnit=" + K + today).getAsJsonArray("records").get(0).getAsJsonObject();
        // r2_feo posted all nine parcels and r2_seo reposted parcel 7, giving 10 registrations.
        check(r, "FEO", 9, "SEO", 1, "CFEO", 0, "total", 10);
        check(report("getWelratiaRegistration&aUnit=" + K + past).getAsJsonArray("records").get(0).getAsJsonObject(), "total", 0);
        // Across all kebeles other test data can add to the count, hence at least 9.
        assertTrue(report("getWelratiaRegistration&aUnit=all" + today).getAsJsonArray("records").get(0).getAsJsonObject()
                .get("FEO").getAsInt() >= 9);
    }

    @Test
    public void registrationsByUser() throws Exception {
        JsonObject r = report("getWelratiaRegistrationByUser&aUnit=" + K + today).getAsJsonArray("records").get(0).getAsJsonObject();
        List<Integer> values = new ArrayList<>();
        r.getAsJsonArray("userValues").forEach(v -> values.add(v.getAsInt()));
        // userValues holds one count per user, in username order, so the index of r2_feo equals
        // the number of usernames sorting before it.
        assertEquals(TestServer.queryString("select count(*) from users"), "" + values.size());
        assertEquals(9, (int) values.get(Integer.parseInt(TestServer.queryString("select count(*) from users where username<'r2_feo'"))));
        assertEquals(1, (int) values.get(Integer.parseInt(TestServer.queryString("select count(*) from users where username<'r2_seo'"))));
        check(r, "total", 10);
    }

    @Test
    public void areaBySoilFertility() throws Exception {
        JsonObject r = row(report("getbyAreanSoil&admin=" + K + today + "&land=50"), "norecs", false);
        // High: parcels 1, 5, 7 and 9 (1 + 4 + 0.25 + 0.1 = 5.35 ha); medium: 2 and 4 (5 ha); low:
        // 3 and 6 (2 ha). The total is 12.35 ha, so hpercent_area is 535 / 12.35.
        check(r, "hnoparcels", 4, "harea", 5.35, "mnoparcels", 2, "marea", 5, "lnoparcels", 2, "larea", 2, "tnoparcels", 8,
                "hpercent_area", 535 / 12.35);
        check(row(report("getbyAreanSoil&admin=all" + today + "&land=50"), "norecs", true), "hnoparcels", 4, "lnoparcels", 2);
        // land=1 keeps land use 1 only: parcels 1 and 7 as high (1.25 ha) and parcel 3 as low (0.5
        // ha).
        r = row(report("getbyAreanSoil&admin=" + K + today + "&land=1"), "norecs", false);
        check(r, "hnoparcels", 2, "harea", 1.25, "mnoparcels", 0, "lnoparcels", 1, "larea", 0.5);
        // past ends before the entries were made, so the report has no row for this kebele.
        assertNull(row(report("getbyAreanSoil&admin=" + K + past + "&land=50"), "norecs", false));
    }

    @Test
    public void encumbrances() throws Exception {
        // Encumbrance 1 is on parcels 1 and 6, 2 on parcel 3, 3 on parcel 4, and 4 on the other
        // five; land=1 leaves parcels 1, 3 and 7.
        check(row(report("getbyEncum&admin=" + K + today + "&land=50"), "earecs", false), "row", 2, "rental", 1, "other", 1, "none", 5, "total", 9);
        check(row(report("getbyEncum&admin=all" + today + "&land=50"), "earecs", true), "row", 2, "none", 5);
        check(row(report("getbyEncum&admin=" + K + today + "&land=1"), "earecs", false), "row", 1, "rental", 1, "other", 0, "none", 1);
        assertNull(row(report("getbyEncum&admin=" + K + past + "&land=50"), "earecs", false));
    }

    @Test
    public void certificatesByHoldingType() throws Exception {
        // Only the six stage-14 parcels count: three private, one communal, and two state (types 3
        // and 4), so private is 3 of 6 = 50 percent.
        check(row(report("getbyhtau&admin=" + K + today), "sumrecs", false), "pnocer", 3, "snocer", 2, "cnocer", 1, "total", 6,
                "ppcer", 50, "spcer", 100 / 3.0, "cpcer", 100 / 6.0);
        check(row(report("getbyhtau&admin=all" + today), "sumrecs", true), "pnocer", 3, "snocer", 2);
        assertNull(row(report("getbyhtau&admin=" + K + past), "sumrecs", false));
    }

    @Test
    public void privateCertificatesByHouseholdHead() throws Exception {
        // Of the three private certificates, parcel 1 has a male holder, parcel 2 a female one and
        // parcel 3 a joint holding, a third each.
        check(row(report("getbyphaau&admin=" + K + today), "sumrecs", false), "mnocer", 1, "fnocer", 1, "jnocer", 1, "inocer", 0,
                "tnocer", 3, "mpcer", 100 / 3.0, "jpcer", 100 / 3.0);
        check(row(report("getbyphaau&admin=all" + today), "sumrecs", true), "mnocer", 1, "jnocer", 1);
        assertNull(row(report("getbyphaau&admin=" + K + past), "sumrecs", false));
    }

    @Test
    public void landUse() throws Exception {
        JsonObject r = row(report("getbyluadmin&admin=" + K + today), "lurecs", false);
        // Land use 1 covers parcels 1, 3 and 7 (1 + 0.5 + 0.25 = 1.75 ha) and land use 10 covers
        // parcels 5 and 9 (4.1 ha); the percentage is taken over the 13.1 ha total.
        check(r, "ranoparcels", 3, "raareaofparcels", 1.75, "hsnoparcels", 1, "hsareaofparcels", 2, "glnoparcels", 1,
                "banoparcels", 2, "baareaofparcels", 4.1, "onoparcels", 1, "ianoparcels", 1, "iaareaofparcels", 0.75,
                "rpnoparcels", 0, "totnum", 9, "totarea", 13.1, "rapercentofarea", 175 / 13.1);
        check(row(report("getbyluadmin&admin=all" + today), "lurecs", true), "ranoparcels", 3, "totnum", 9);
        assertNull(row(report("getbyluadmin&admin=" + K + past), "lurecs", false));
    }

    @Test
    public void parcelsByStage() throws Exception {
        String q = "getWelratiaRegistrationStage&aUnit=";
        check(report(q + K + today + "&type=112").getAsJsonArray("records").get(0).getAsJsonObject(),
                "fes", 1, "comms", 1, "chekedstage", 1, "issustage", 6, "ses", 0, "total", 9);
        // type=3 keeps holding type 3 only: parcel 5 at stage 14 and parcel 9 at stage 11.
        check(report(q + K + today + "&type=3").getAsJsonArray("records").get(0).getAsJsonObject(), "chekedstage", 1, "issustage", 1, "total", 2);
        check(report(q + K + past + "&type=112").getAsJsonArray("records").get(0).getAsJsonObject(), "total", 0);
        assertTrue(report(q + "all" + today + "&type=112").getAsJsonArray("records").get(0).getAsJsonObject().get("issustage").getAsInt() >= 6);
        feo.post("/api/upload_mobile_map", "{\"parcels\":[" + org.welratia.api.ParcelSearchTest.square(1101, 0, 0) + "]}");
        // After the mobile map upload, kebele 070106006 must report at least one demarcation.
        assertTrue(report(q + "070106006" + today + "&type=112").getAsJsonArray("records").get(0).getAsJsonObject().get("demarcation").getAsInt() >= 1);
    }

    @Test
    public void stateHoldingLists() throws Exception {
        // Each case is land, admin, status and the expected list; with area1 and area2 both zero
        // no area bound applies, since the 4 ha parcel 5 is listed. Status 14 keeps parcels 5 and
        // 6, status 50 adds parcel 9 at stage 11, and land 10 drops parcel 6, whose land use is
        // 13.
        String[][] cases = {{"20", K, "14", "5 Woreda Office, 6 Federal Road"}, {"20", "all", "50", "5 Woreda Office, 6 Federal Road, 9 Health Post"},
            {"20", K, "50", "5 Woreda Office, 6 Federal Road, 9 Health Post"}, {"20", "all", "14", "5 Woreda Office, 6 Federal Road"},
            {"10", K, "14", "5 Woreda Office"}, {"10", "all", "50", "5 Woreda Office, 9 Health Post"},
            {"10", K, "50", "5 Woreda Office, 9 Health Post"}, {"10", "all", "14", "5 Woreda Office"}};
        for (String[] c : cases) {
            assertEquals(String.join(",", c), c[3], list(report("getSHList&admin=" + c[1] + "&status=" + c[2] + "&land=" + c[0] + "&area1=0&area2=0"), "shrecs"));
        }
        JsonObject r = report("getSHList&admin=" + K + "&status=50&land=20&area1=0&area2=20000");
        // area2=20000 drops parcel 5 at 40000 m2 and keeps parcels 6 (15000) and 9 (1000), so the
        // bound is in square metres.
        assertEquals("6 Federal Road, 9 Health Post", list(r, "shrecs"));
        JsonObject first = r.getAsJsonArray("shrecs").get(0).getAsJsonObject();
        assertEquals("Other", first.get("landuse").getAsString());
        // Parcel 6 has land use 13, shown as Other, and 15000 m2 = 1.5 ha.
        check(first, "area", 1.5);
    }

    @Test
    public void privateHolderLists() throws Exception {
        // A joint holding gives one row per member, so parcel 3 appears for both Hailu and Tigist.
        // Status 50 adds parcels 7 and 8, which never reached stage 14, and land 1 drops parcel 2
        // (land use 12) and parcel 8 (land use 3).
        String all14 = "1 Abebe, 2 Almaz, 3 Hailu, 3 Tigist", land1 = "1 Abebe, 3 Hailu, 3 Tigist";
        String[][] cases = {{"20", K, "14", all14}, {"20", "all", "50", all14 + ", 7 Kebede, 8 Sara"},
            {"20", K, "50", all14 + ", 7 Kebede, 8 Sara"}, {"20", "all", "14", all14}, {"1", K, "14", land1},
            {"1", "all", "50", land1 + ", 7 Kebede"}, {"1", K, "50", land1 + ", 7 Kebede"}, {"1", "all", "14", land1}};
        for (String[] c : cases) {
            assertEquals(String.join(",", c), c[3], list(report("getPHList&admin=" + c[1] + "&status=" + c[2] + "&land=" + c[0] + "&area1=0&area2=0"), "phrecs"));
        }
        JsonObject r = report("getPHList&admin=" + K + "&status=50&land=20&area1=0&area2=6000");
        // area2=6000 keeps parcels 3 (5000) and 7 (2500) and drops 8 (7500) along with the larger
        // parcels.
        assertEquals("3 Hailu, 3 Tigist, 7 Kebede", list(r, "phrecs"));
        JsonObject tigist = r.getAsJsonArray("phrecs").get(1).getAsJsonObject();
        assertEquals("Female", tigist.get("gender").getAsString());
        assertEquals("Rain fed annual crops", tigist.get("landuse").getAsString());
        // Tigist is the second row; her age comes from DOB 03/21/1980 up to today, and area 0.5 is
        // the whole parcel's 5000 m2, not her share.
        assertEquals("" + Period.between(LocalDate.of(1980, 3, 21), LocalDate.now()).getYears(), tigist.get("age").getAsString());
        check(tigist, "area", 0.5);
    }
}
