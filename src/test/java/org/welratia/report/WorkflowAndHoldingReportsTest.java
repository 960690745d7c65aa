/*
 * Registers ten parcels in one kebele through the parcel API, moves two of them to stage 4, then
 * calls /api/report for each workflow, statistics, audit and holding report and checks the figures
 * those parcels produce. enter() must run first: it starts the test server, logs in the entry
 * operator whose session every request shares through the static client c, and builds all the data
 * the tests read. report() asserts the call had no error and unwraps res, while mine(), row() and
 * holdings() narrow that to this kebele's record, the single row, or this kebele's holdings. f()
 * joins the wanted fields with spaces, so each check is one string comparison.
 */
package org.welratia.report;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;
import org.welratia.api.GSONUtil;
import org.welratia.api.ParcelDataTest;
import org.welratia.dto.ParcelRegistrationData;
import org.welratia.dto.ParcelRegistrationData.Person;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The workflow and holding reports of ReportRepository over ten parcels of kebele 070106101. */
public class WorkflowAndHoldingReportsTest {

    static final String KEB = "070106101";
    static final TestServer.Client c = new TestServer.Client();
    static final long NOW = System.currentTimeMillis();
    /**
     * TODAY is the one-day (86400000 ms) window ending at NOW; PAST spans epoch milliseconds 0 to
     * 1000, where no parcel of this test falls.
     */
    static final String TODAY = "&d1=" + (NOW - 86400000L) + "&d2=" + NOW, PAST = "&d1=0&d2=1000";

    static Person person(String name, int sex, int age) {
        Person p = new Person();
        p.name = name;
        p.sex = sex;
        // The birth date lies age whole years before today, written month/day/year, so age 10
        // makes a holder fall in the 0–18 bands below.
        p.DOB = LocalDate.now().minusYears(age).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        return p;
    }

    /** One holder: an individual; several: a group; org: an organisation (with the persons as members). */
    static void add(int n, int holdingType, int landUse, double area, String org, Person... holders) throws Exception {
        // The upi is the kebele code, a slash and a five-digit serial, so n=1 gives
        // 070106101/00001; holdings() later cuts it back to 00001.
        ParcelRegistrationData d = ParcelDataTest.parcel(String.format("%s/%05d", KEB, n), 1, null);
        d.parcel.holdingType = holdingType;
        d.parcel.currentLandUse = landUse;
        d.parcel.area = area;
        // The organisation is kept together with the group built below; with no persons (parcels
        // 5, 8, 9) that group is an empty array, which is why Church forest reports 0 registered
        // members.
        if (org != null) {
            d.holding.org = new ParcelRegistrationData.Organization();
            d.holding.org.name = org;
        }
        // Only a lone holder without an organisation becomes holding.person; two or more persons,
        // or any organisation, go into holding.group.
        if (org == null && holders.length == 1) {
            d.holding.person = holders[0];
        } else {
            d.holding.group = new ParcelRegistrationData.GroupMember[holders.length];
            for (int i = 0; i < holders.length; i++) {
                d.holding.group[i] = new ParcelRegistrationData.GroupMember(holders[i]);
            }
        }
        // A reply whose error is not null fails the setup, and with it every test.
        assertTrue(c.post("/api/parcel_data", GSONUtil.toJson(d)).contains("\"error\":null"));
    }

    @BeforeClass
    public static void enter() throws Exception {
        TestServer.start();
        // An existing kebele row is left as it is, so the insert also succeeds on a database that
        // already has it.
        TestServer.queryString("insert into kebele values('" + KEB + "','Test Kebele R1') on conflict do nothing returning code");
        TestServer.addUser("r1_feo", "FIRST_ENTRY_OPERATOR");
        c.login("r1_feo", "pw");
        // As the expected strings below show, holdingType 1–4 reads Private, Communal, State,
        // Federal and land use 1, 5, 7, 10, 12 reads Rain fed annual crops, Grazing land, Natural
        // forest, Built-up area, Homestead; areas go in as square metres and the holder reports
        // give hectares (20000 -> 2.0).
        add(1, 1, 1, 20000, null, person("Abebe", 1, 40));
        add(2, 1, 2, 30000, null, person("Almaz", 2, 35));
        add(3, 1, 1, 10000, null, person("Hailu", 1, 50), person("Tigist", 2, 45));
        add(4, 2, 5, 40000, "Village pasture", person("Kebede", 1, 30), person("Sara", 2, 30), person("Lemma", 1, 30));
        add(5, 2, 7, 16000, "Church forest");
        // Two minors, aged 10 and 5, each with a guardian of the other sex; holderGuardian and
        // byAgeAndGender find them in the 0–18 band.
        Person minorM = person("Dawit", 1, 10), minorF = person("Hana", 2, 5);
        minorM.guardian = person("Meron", 2, 40);
        minorF.guardian = person("Yonas", 1, 40);
        add(6, 1, 1, 6000, null, minorM);
        add(7, 1, 12, 2500, null, minorF);
        add(8, 3, 10, 8000, "Woreda office");
        add(9, 4, 10, 6000, "Federal road");
        // Sex 0 is counted as unknown in the gender reports.
        add(10, 1, 1, 1000, null, person("Nobody", 0, 60));
        // Clears parcel 10's area in the database directly, past the API; areaRangeHoldingType
        // then finds it as the one private parcel in the band -20000..0, with area 0.0.
        TestServer.queryString("update parcel_data set area=null where upi='" + KEB + "/00010' returning upi");
        // Moves parcels 4 (communal) and 8 (state) to stage 4, leaving the other eight at stage 1;
        // the fixed "0000" prefix fits one-digit n only. auditList later finds both changes in the
        // audit log.
        for (int n : new int[]{4, 8}) {
            c.post("/api/change_stage?upi=" + KEB + "/0000" + n + "&stage=4", "");
        }
    }

    static JsonObject report(String query) throws Exception {
        JsonObject o = JsonParser.parseString(c.get("/api/report?report=" + query)).getAsJsonObject();
        // The whole reply is the assertion message, so a server error shows in the test output.
        assertTrue(o.toString(), o.get("error").isJsonNull());
        return o.getAsJsonObject("res");
    }

    /** The record of our kebele (label field containing its code), or null. */
    static JsonObject mine(JsonObject res, String list, String label) {
        // Reports cover every kebele in the database, so ours is picked by its code inside the
        // label, whose field name and format differ by report ("kebele" or "Kebele", " - " or
        // "_").
        for (JsonElement e : res.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(label).getAsString().contains(KEB)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The named fields of o, separated by spaces. */
    static String f(JsonObject o, String... names) {
        List<String> ret = new ArrayList<>();
        for (String n : names) {
            // JsonObject.get gives null for a missing field and getAsString then throws, so a
            // renamed report field fails the test.
            ret.add(o.get(n).getAsString());
        }
        return String.join(" ", ret);
    }

    /** The first (only) row of a one-row report. */
    static String row(String query, String list, String... names) throws Exception {
        JsonArray a = report(query).getAsJsonArray(list);
        assertEquals(1, a.size());
        return f(a.get(0).getAsJsonObject(), names);
    }

    /** The rows of our kebele in a holding list, the upi shortened to its serial. */
    static String holdings(String query, String list, String... names) throws Exception {
        List<String> ret = new ArrayList<>();
        for (JsonElement e : report(query).getAsJsonArray(list)) {
            String upi = e.getAsJsonObject().get("upiNum").getAsString();
            // With adminUnit=all the list also holds other kebeles' holdings, which are skipped.
            if (upi.startsWith(KEB)) {
                // Dropping the nine-digit code and the slash (10 characters) leaves the serial,
                // e.g. 00004.
                ret.add(upi.substring(10) + " " + f(e.getAsJsonObject(), names));
            }
        }
        return String.join("; ", ret);
    }

    static final String[] GENDER = {"kebele", "maleCount", "femaleCount", "unknownCount", "groupCount", "orgCount"};

    @Test
    public void workflowByGender() throws Exception {
        // Stage 1 holds males 1 and 6, females 2 and 7, unknown 10, group 3 and organisations 5
        // and 9; stage 4 holds only the organisations 4 and 8.
        assertEquals("Test Kebele R1 - 070106101 2 2 1 1 2", f(mine(report("getWorkflowByGender&stage=1" + TODAY), "records", "kebele"), GENDER));
        assertEquals("Test Kebele R1 - 070106101 0 0 0 0 2", f(mine(report("getWorkflowByGender&stage=4" + TODAY), "records", "kebele"), GENDER));
        // With nothing in the PAST window the kebele has no record at all, not a row of zeros.
        assertNull(mine(report("getWorkflowByGender&stage=1" + PAST), "records", "kebele"));
    }

    @Test
    public void workflowByLanduse() throws Exception {
        JsonObject res = report("getWorkflowByLanduse&stage=1" + TODAY);
        // Stage-1 land uses: code 1 for parcels 1, 3, 6 and 10, code 2 for 2, 7 for 5, 10 for 9,
        // 12 for 7; code 5 is absent because parcel 4 is at stage 4.
        assertEquals(JsonParser.parseString("{'1':4,'2':1,'7':1,'10':1,'12':1}"), mine(res, "records", "Kebele").get("counts"));
        assertTrue(res.getAsJsonArray("allTypes").contains(JsonParser.parseString("{'key':'12','value':'Homestead'}")));
        assertNull(mine(report("getWorkflowByLanduse&stage=1" + PAST), "records", "Kebele"));
    }

    @Test
    public void workflowByHoldingType() throws Exception {
        String[] fields = {"Kebele", "countInd", "countCom", "countPublic"};
        // countPublic takes the federal parcel 9 at stage 1 and the state parcel 8 at stage 4; the
        // six individual parcels are 1, 2, 3, 6, 7 and 10.
        assertEquals("Test Kebele R1_070106101 6 1 1", f(mine(report("getWorkflowByHoldingType&stage=1" + TODAY), "records", "Kebele"), fields));
        assertEquals("Test Kebele R1_070106101 0 1 1", f(mine(report("getWorkflowByHoldingType&stage=4" + TODAY), "records", "Kebele"), fields));
    }

    @Test
    public void statisticsByGender() throws Exception {
        // The first five fields count all stages: stages 1 and 4 together give 2 2 1 1, and 2 + 2
        // = 4 organisations.
        assertEquals("Test Kebele R1 - 070106101 2 2 1 1 4 3 3 0 1 7", f(mine(report("getStatisticsByGender" + TODAY), "records", "kebele"),
                "kebele", "maleCount", "femaleCount", "unknownCount", "groupCount", "orgCount",
                "maleCounth", "femaleCounth", "unknownCounth", "groupCounth", "orgCounth"));
    }

    @Test
    public void statisticsByHoldingType() throws Exception {
        // Unlike the workflow report, state and federal are apart here: countPublic is parcel 8,
        // countFederal parcel 9. countIndH 7 counts the holders of the six individual parcels,
        // parcel 3 having two.
        assertEquals("6 7 2 6 1 1 1 1", f(mine(report("getStatisticsByHoldingType" + TODAY), "records", "Kebele"),
                "countInd", "countIndH", "countCom", "countComH", "countPublic", "countPublicH", "countFederal", "countFederalH"));
    }

    @Test
    public void auditList() throws Exception {
        // This report takes date1/date2 rather than d1/d2.
        String range = "&date1=" + (NOW - 86400000L) + "&date2=" + NOW;
        for (String user : new String[]{"r1_feo", "all"}) {
            int registered = 0, changed = 0;
            for (JsonElement e : report("getAuditList&user=" + user + range).getAsJsonArray("records")) {
                JsonObject r = e.getAsJsonObject();
                assertTrue(user.equals("all") || f(r, "userName", "role").equals("r1_feo First Entry Operator"));
                // The "all" list may hold other users' and kebeles' entries, so only actions
                // naming this kebele are counted: its ten registrations and the stage changes of
                // parcels 4 and 8.
                registered += r.get("action").getAsString().startsWith("register parcel " + KEB) ? 1 : 0;
                changed += r.get("action").getAsString().matches("change stage " + KEB + "/0000[48] to 4") ? 1 : 0;
            }
            assertEquals(user, 10, registered);
            assertEquals(user, 2, changed);
        }
        assertEquals(0, report("getAuditList&user=r1_feo&date1=0&date2=1000").getAsJsonArray("records").size());
    }

    @Test
    public void communalHoldings() throws Exception {
        String[] fields = {"nameofCommunity", "numOfRegMem", "landUse", "Area"};
        // adminUnit=all must give the same rows for this kebele as adminUnit set to its code.
        for (String keb : new String[]{KEB, "all"}) {
            String q = "getCommunalHoldings&adminUnit=" + keb;
            // As the expected rows show, status 100 and landuse 20 filter nothing, a1=a2=0 sets no
            // area bound and status 1 keeps stage-1 parcels only; parcel 4's 40000 lies in
            // 20000..50000, parcel 5's 16000 does not.
            assertEquals(keb, "00004 Village pasture 3 Grazing land 40000.0", holdings(q + "&status=100&landuse=20&a1=20000&a2=50000", "holdings", fields));
            assertEquals(keb, "00005 Church forest 0 Natural forest 16000.0", holdings(q + "&status=1&landuse=20&a1=0&a2=0", "holdings", fields));
            assertEquals(keb, "00004 Village pasture 3 Grazing land 40000.0", holdings(q + "&status=100&landuse=5&a1=0&a2=0", "holdings", fields));
            assertEquals(keb, "00005 Church forest 0 Natural forest 16000.0", holdings(q + "&status=1&landuse=7&a1=0&a2=0", "holdings", fields));
        }
    }

    @Test
    public void combinedHoldings() throws Exception {
        String[] fields = {"holderName", "landUse", "Area", "holdingType"};
        for (String keb : new String[]{KEB, "all"}) {
            String q = "getCombinedHoldings&adminUnit=" + keb;
            // A group holder's name joins its members with ", ".
            assertEquals(keb, "00001 Abebe Rain fed annual crops 20000.0 Private; 00003 Hailu, Tigist Rain fed annual crops 10000.0 Private; "
                    + "00006 Dawit Rain fed annual crops 6000.0 Private", holdings(q + "&status=100&landuse=1&a1=0&a2=0", "comHol", fields));
            assertEquals(keb, "00004 Village pasture Grazing land 40000.0 Communal; 00008 Woreda office Built-up area 8000.0 State",
                    holdings(q + "&status=4&landuse=20&a1=0&a2=0", "comHol", fields));
            // The band 9000..17000 keeps parcel 3 (10000) and parcel 5 (16000); every other area
            // falls outside it.
            assertEquals(keb, "00003 Hailu, Tigist Rain fed annual crops 10000.0 Private; 00005 Church forest Natural forest 16000.0 Communal",
                    holdings(q + "&status=100&landuse=20&a1=9000&a2=17000", "comHol", fields));
            // Status 1 drops the state parcel 8, which is now at stage 4.
            assertEquals(keb, "00009 Federal road Built-up area 6000.0 Federal", holdings(q + "&status=1&landuse=10&a1=0&a2=0", "comHol", fields));
        }
    }

    @Test
    public void parcelByHouseholdHead() throws Exception {
        String[] fields = {"mNumofPar", "mAreaPar", "fNumofPar", "fAreaPar", "jNumofPar", "jAreaPar", "iNumofPar", "iAreaPar", "tNumofPar"};
        String q = "getParcelByHK&adminUnit=" + KEB + "&pmode=Count";
        // In hectares: the m columns hold parcels 1 and 6 (20000 + 6000 m² = 2.6), f parcels 2 and
        // 7 (3.25), j the group parcel 3 (1.0), i the organisation parcels 4, 5, 8, 9 (7.0); the
        // total 9 leaves out parcel 10.
        assertEquals("2 2.6 2 3.25 1 1.0 4 7.0 9", row(q + "&status=-1&a1=0&a2=0", "hKeb", fields));
        assertEquals("0 0.0 0 0.0 0 0.0 2 4.8 2", row(q + "&status=4&a1=0&a2=0", "hKeb", fields));
        // The band 10000..30000 counts parcel 3's 10000 but not parcel 2's 30000, so the lower
        // bound is inclusive and the upper exclusive here.
        assertEquals("1 2.0 0 0.0 1 1.0 1 1.6 3", row(q + "&status=-1&a1=10000&a2=30000", "hKeb", fields));
    }

    @Test
    public void holderGuardian() throws Exception {
        String[] fields = {"mNumofPar", "mAreaPar", "fNumofPar", "fAreaPar", "mGuardian", "fGuardian"};
        // Ages 0–18 catch Dawit (parcel 6, 0.6 ha) and Hana (parcel 7, 0.25 ha), one guardian
        // each; nobody is 3 or under.
        assertEquals("1 0.6 1 0.25 1 1", row("getHolderGuardian&aUnit=" + KEB + "&age1=0&age2=18&pmode=Count", "holdG", fields));
        assertEquals("0 0.0 0 0.0 0 0", row("getHolderGuardian&aUnit=" + KEB + "&age1=0&age2=3&pmode=Count", "holdG", fields));
        // Other kebeles may add to the all-kebele totals, so only lower bounds taken from this
        // kebele are checked.
        String[] all = row("getHolderGuardian&aUnit=all&age1=0&age2=18&pmode=Count", "holdG", fields).split(" ");
        assertTrue(Integer.parseInt(all[0]) >= 1 && Integer.parseInt(all[2]) >= 1 && Integer.parseInt(all[4]) >= 1 && Integer.parseInt(all[5]) >= 1);
    }

    @Test
    public void areaRangeHoldingType() throws Exception {
        String[] fields = {"pNumOfPar", "pAreaPar", "cNumOfPar", "cAreaPar", "sNumOfPar", "sAreaPar"};
        String q = "getAreaRangeHoldingType&pmode=Count&kebele=";
        // p: parcels 1, 2, 3, 6, 7 = 68500 m² = 6.85 ha; c: parcels 4 and 5 = 5.6; s: the state
        // and federal parcels 8 and 9 = 1.4.
        assertEquals("5 6.85 2 5.6 2 1.4", row(q + KEB + "&area1=0&area2=1000000", "areaRH", fields));
        // Again 10000 is inside the band and 30000 outside: parcels 1 and 3 give 3.0, parcel 5
        // alone the communal 1.6.
        assertEquals("2 3.0 1 1.6 0 0.0", row(q + KEB + "&area1=10000&area2=30000", "areaRH", fields));
        // Parcel 10, whose area was cleared in enter(), is the one private parcel here and adds
        // 0.0.
        assertEquals("1 0.0 0 0.0 0 0.0", row(q + KEB + "&area1=-20000&area2=0", "areaRH", fields));
        String[] all = row(q + "all&area1=0&area2=1000000", "areaRH", fields).split(" ");
        assertTrue(Integer.parseInt(all[0]) >= 5 && Double.parseDouble(all[3]) >= 5.6 && Integer.parseInt(all[4]) >= 2);
        assertTrue(Integer.parseInt(row(q + "all&area1=-20000&area2=0", "areaRH", fields).split(" ")[0]) >= 1);
    }

    @Test
    public void byAgeAndGender() throws Exception {
        String[] fields = {"mNumofPar", "mAreaPar", "fNumofPar", "fAreaPar", "fPerArea"};
        // fPerArea is the female share: 3.0 / (7.0 + 3.0) = 0.3 by area in Area mode, and 1 / (1 +
        // 1) = 0.5 by count in Count mode below.
        assertEquals("3 7.0 1 3.0 0.3", row("getByAgeAunitGen&kebele=" + KEB + "&age1=18&age2=100&pmode=Area", "aAG", fields));
        assertEquals("1 0.6 1 0.25 0.5", row("getByAgeAunitGen&kebele=" + KEB + "&age1=0&age2=18&pmode=Count", "aAG", fields));
        String[] all = row("getByAgeAunitGen&kebele=all&age1=18&age2=100&pmode=Count", "aAG", fields).split(" ");
        assertTrue(Integer.parseInt(all[0]) >= 3 && Double.parseDouble(all[3]) >= 3.0);
    }
}
