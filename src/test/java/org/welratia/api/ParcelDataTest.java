/*
 * Exercises the parcel registration endpoints as a FIRST_ENTRY_OPERATOR. Helpers build
 * ParcelRegistrationData objects, send them as JSON through GSONUtil, read them back through
 * parcel_data and check the stage column straight in the database. The tests cover the three
 * holder kinds, the double-entry comparison with its stage moves, overwrite versus new version on
 * update, parcel_diff, change_stage with revert, setting lists and calls made without login. Each
 * test uses its own UPI because all of them share one database, and ParcelSearchTest reuses person
 * and parcel.
 */
package org.welratia.api;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;
import org.welratia.dto.ParcelRegistrationData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ParcelDataTest {

    static TestServer.Client feo = new TestServer.Client();

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.addUser("entry_feo", "FIRST_ENTRY_OPERATOR");
        feo.login("entry_feo", "pw");
    }

    /**
     * The father name is always "Father of " plus the name and the date of birth is fixed, so
     * searches can match on them; sex is a plain int code.
     */
    static ParcelRegistrationData.Person person(String name, int sex) {
        ParcelRegistrationData.Person p = new ParcelRegistrationData.Person();
        p.name = name;
        p.fatherName = "Father of " + name;
        p.sex = sex;
        p.DOB = "03/21/1980";
        return p;
    }

    /**
     * Area 2500, land use 1 and holding type 1 are fixed. holder may be null when the caller fills
     * the group or organization instead. The method relies on the constructor having created
     * parcel and holding.
     */
    public static ParcelRegistrationData parcel(String upi, int stage, ParcelRegistrationData.Person holder) {
        ParcelRegistrationData d = new ParcelRegistrationData();
        d.parcel.upi = upi;
        d.parcel.stage = stage;
        d.parcel.area = 2500;
        d.parcel.currentLandUse = 1;
        d.parcel.holdingType = 1;
        d.holding.person = holder;
        return d;
    }

    /**
     * Returns the whole response envelope so callers can read either res or diff.
     */
    static JsonObject post(String path, ParcelRegistrationData d) throws Exception {
        return JsonParser.parseString(feo.post(path, GSONUtil.toJson(d))).getAsJsonObject();
    }

    /**
     * res is turned back into text so GSONUtil can map it onto the DTO. When res is JSON null the
     * result is null, as the unknown UPI check shows.
     */
    static ParcelRegistrationData get(String upi) throws Exception {
        JsonObject o = JsonParser.parseString(feo.get("/api/parcel_data?upi=" + upi)).getAsJsonObject();
        return GSONUtil.fromJson(ParcelRegistrationData.class, o.get("res").toString());
    }

    /**
     * Reads the stage of the parcel_data row that parcel.dataid points to, that is the current
     * version. A missing parcel makes queryString give null and parseInt throw.
     */
    static int stage(String upi) throws Exception {
        return Integer.parseInt(TestServer.queryString("select d.stage from parcel p join parcel_data d on d.dataid=p.dataid where p.upi=?", upi));
    }

    @Test
    public void firstEntryOfEachHolderKindIsReadBack() throws Exception {
        ParcelRegistrationData single = parcel("070106001/00101", 1, person("Almaz", 2));
        single.holding.person.guardian = person("Guard", 1);
        // A first entry answers the new data id, which is positive.
        assertTrue(post("/api/parcel_data", single).get("res").getAsInt() > 0);
        ParcelRegistrationData back = get("070106001/00101");
        assertEquals("Almaz", back.holding.person.name);
        assertEquals(2, back.holding.person.sex);
        assertEquals("03/21/1980", back.holding.person.DOB);
        assertEquals("Guard", back.holding.person.guardian.name);
        // area is compared as a floating value with zero tolerance.
        assertEquals(2500, back.parcel.area, 0);

        // For a group holding the person stays null. Each GroupMember holds a person and a
        // numerator and denominator, so each member here holds 1/3 and 2/3.
        ParcelRegistrationData group = parcel("070106001/00102", 1, null);
        group.holding.group = new ParcelRegistrationData.GroupMember[]{
            new ParcelRegistrationData.GroupMember(person("Hailu", 1), 1, 3),
            new ParcelRegistrationData.GroupMember(person("Tigist", 2), 2, 3)};
        post("/api/parcel_data", group);
        back = get("070106001/00102");
        assertEquals(2, back.holding.group.length);
        assertEquals("Tigist", back.holding.group[1].member.name);
        assertEquals(2, back.holding.group[1].numerator);
        assertEquals(3, back.holding.group[1].denumerator);

        ParcelRegistrationData org = parcel("070106001/00103", 1, null);
        org.holding.org = new ParcelRegistrationData.Organization();
        org.holding.org.name = "Village school";
        org.holding.org.orgType = 1;
        post("/api/parcel_data", org);
        assertEquals("Village school", get("070106001/00103").holding.org.name);
        // An unknown UPI comes back as null, not as an error.
        assertNull(get("070106001/09999"));
    }

    @Test
    public void secondEntryConfirmsOrReportsTheDifference() throws Exception {
        post("/api/parcel_data", parcel("070106001/00201", 1, person("Same", 1)));
        // A stage-2 entry equal to the first one gives a null diff and moves the stored stage to
        // 4.
        JsonObject r = post("/api/parcel_data", parcel("070106001/00201", 2, person("Same", 1)));
        assertTrue(r.get("diff").isJsonNull());
        assertEquals(4, stage("070106001/00201"));

        post("/api/parcel_data", parcel("070106001/00202", 1, person("Before", 1)));
        // A different name gives a person_diff with name_diff true and sex_diff false, and the
        // stage stays at 2.
        r = post("/api/parcel_data", parcel("070106001/00202", 2, person("After", 1)));
        JsonObject personDiff = r.getAsJsonObject("diff").getAsJsonObject("holding_diff").getAsJsonObject("person_diff");
        assertTrue(personDiff.get("name_diff").getAsBoolean());
        assertFalse(personDiff.get("sex_diff").getAsBoolean());
        assertEquals(2, stage("070106001/00202"));

        // The stored difference can be read again later through parcel_diff.
        JsonObject diff = JsonParser.parseString(feo.get("/api/parcel_diff?upi=070106001/00202")).getAsJsonObject();
        assertTrue(diff.getAsJsonObject("res").get("object_diff").getAsBoolean());
    }

    @Test
    public void updateOverwritesAndMajorCorrectionAddsAVersion() throws Exception {
        String upi = "070106001/00301";
        int first = post("/api/parcel_data", parcel(upi, 1, person("Typo", 1))).get("res").getAsInt();
        ParcelRegistrationData d = parcel(upi, 1, person("Fixed", 1));
        // Setting dataid to the first entry's id makes mode=update overwrite that row: the same id
        // comes back and only one parcel_data row exists.
        d.parcel.dataid = first;
        assertEquals(first, post("/api/parcel_data?mode=update", d).get("res").getAsInt());
        assertEquals("Fixed", get(upi).holding.person.name);
        assertEquals("1", TestServer.queryString("select count(*) from parcel_data where upi=?", upi));

        // From stage 6, each update at stage 7 and then 8 answers a new data id, a new version
        // each time, and the stored stage ends at 10.
        feo.post("/api/change_stage?upi=" + upi + "&stage=6", "");
        d.parcel.stage = 7;
        int seventh = post("/api/parcel_data?mode=update", d).get("res").getAsInt();
        assertNotEquals(first, seventh);
        d.parcel.stage = 8;
        d.parcel.dataid = seventh;
        int eighth = post("/api/parcel_data?mode=update", d).get("res").getAsInt();
        assertNotEquals(seventh, eighth);
        assertEquals(10, stage(upi));
    }

    @Test
    public void parcelDiffPostSavesOrUpdates() throws Exception {
        String upi = "070106001/00401";
        // A parcel_diff POST with no dataid saves a new record and answers its id; sending that id
        // back updates the same record.
        int id = JsonParser.parseString(feo.post("/api/parcel_diff", GSONUtil.toJson(parcel(upi, 1, person("Diff", 1)))))
                .getAsJsonObject().get("res").getAsInt();
        ParcelRegistrationData d = parcel(upi, 1, person("Diff2", 1));
        d.parcel.dataid = id;
        feo.post("/api/parcel_diff", GSONUtil.toJson(d));
        assertEquals("Diff2", get(upi).holding.person.name);
    }

    @Test
    public void changeStageAndRevert() throws Exception {
        String upi = "070106001/00501";
        post("/api/parcel_data", parcel(upi, 1, person("Stage", 1)));
        // change_stage answers the stage now set. After moving on to 12, stage -1 reverts to the
        // previous stage, 11, and the database agrees.
        assertEquals("{\"res\":11,\"error\":null}", feo.post("/api/change_stage?upi=" + upi + "&stage=11", ""));
        feo.post("/api/change_stage?upi=" + upi + "&stage=12", "");
        assertEquals("{\"res\":11,\"error\":null}", feo.post("/api/change_stage?upi=" + upi + "&stage=-1", ""));
        assertEquals(11, stage(upi));
        // An unknown UPI is reported as "Parcel not found".
        assertTrue(feo.post("/api/change_stage?upi=070106001/09998&stage=4", "").contains("Parcel not found"));
    }

    @Test
    public void settings() throws Exception {
        String keb = feo.get("/api/get_setting?request=kebList");
        // kebList is a key and value list of kebele codes and names; tmapList has ten entries.
        assertTrue(keb.contains("{\"key\":\"070106001\",\"value\":\"Kebele 01\"}"));
        JsonObject maps = JsonParser.parseString(feo.get("/api/get_setting?request=tmapList")).getAsJsonObject();
        assertEquals(10, maps.getAsJsonArray("res").size());
        // An unknown request name is echoed in the error.
        assertEquals("{\"res\":null,\"error\":\"Invalid setting request:colours\"}", feo.get("/api/get_setting?request=colours"));
    }

    @Test
    public void withoutLoginTheErrorIsAnswered() throws Exception {
        TestServer.Client anonymous = new TestServer.Client();
        // The GET answers "Not logged in" while the POST error carries an "Error: " prefix. Both
        // forms are asserted exactly as the server sends them.
        assertEquals("{\"res\":null,\"error\":\"Not logged in\"}", anonymous.get("/api/parcel_data?upi=070106001/00101"));
        assertTrue(anonymous.post("/api/parcel_data", GSONUtil.toJson(parcel("070106001/00601", 1, person("X", 1))))
                .contains("\"error\":\"Error: Not logged in\""));
        // The refused POST wrote no parcel row.
        assertNull(TestServer.queryString("select upi from parcel where upi='070106001/00601'"));
    }
}
