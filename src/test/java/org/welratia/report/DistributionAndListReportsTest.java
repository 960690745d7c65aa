/*
 * Builds five parcels in a second test kebele, with chosen acquisition means, projects, areas,
 * holding types, disputes and stages, entered and moved by two users. It then checks the
 * distribution summaries and the parcel and holder lists the report API returns for them. Setup
 * runs once and every test reads the same data. report fails on any returned error; sums expects a
 * single summary record and renders chosen fields as name=value, and rows keeps only records whose
 * upi belongs to this kebele, so rows from other test classes are ignored.
 */
package org.welratia.report;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;
import org.welratia.api.GSONUtil;
import org.welratia.api.ParcelDataTest;
import org.welratia.dto.ParcelRegistrationData;
import org.welratia.dto.ParcelRegistrationData.Dispute;
import org.welratia.dto.ParcelRegistrationData.GroupMember;
import org.welratia.dto.ParcelRegistrationData.Person;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The distribution reports and the lists over five parcels of kebele 070106103:
 * 1 Abebe (male), redistribution, LIFT, 1 ha, boundary dispute (open), at public display (10);
 * 2 Hailu 1/3 + Tigist 2/3, inheritance, ISLA, 2 ha, ownership and inheritance disputes, printed (13);
 * 3 Sara (female, 10 years old, guardian Guard), inheritance, ISLA, 0.5 ha, printed then issued (14);
 * 4 Village school, state, other acquisition, Government, 3 ha, other dispute, approved (12) by r3_sup;
 * 5 Almaz, communal, gift, IFAD, 0.4 ha, boundary dispute, first entry (1) by r3_sup.
 * r3_feo enters 1-4 and moves 1-3.
 */
public class DistributionAndListReportsTest {

    static final String K = "070106103";
    static final TestServer.Client feo = new TestServer.Client(), sup = new TestServer.Client();
    /**
     * NOW and D1 are fixed when the class loads, D1 one day earlier; period() ends at the current
     * time instead.
     */
    static final long NOW = System.currentTimeMillis(), D1 = NOW - 86400000L;

    static Person person(String name, int sex) {
        Person p = new Person();
        p.name = name;
        // Father and grandfather names derive from the name, so list rows such as FAbebe GAbebe
        // can be predicted.
        p.fatherName = "F" + name;
        p.grandFatherName = "G" + name;
        p.sex = sex;
        p.DOB = "03/21/1980";
        return p;
    }

    static void enter(TestServer.Client c, int n, Person holder, int acq, int project, double area, int ht, int... disputes) throws Exception {
        // The upi always has four zeros before n, so n must be a single digit.
        ParcelRegistrationData d = ParcelDataTest.parcel(K + "/0000" + n, 1, holder);
        d.parcel.meansofAcquisition = acq;
        d.parcel.project = project;
        d.parcel.area = area;
        d.parcel.holdingType = ht;
        // State holdings get land use 10 and all others 1; the performance list shows these as
        // Built-up area and Rain fed annual crops.
        d.parcel.currentLandUse = ht == 3 ? 10 : 1;
        // One Dispute per type passed; with no types the array is empty, as for parcel 3.
        d.disputes = new Dispute[disputes.length];
        for (int i = 0; i < disputes.length; i++) {
            d.disputes[i] = new Dispute();
            d.disputes[i].disputeType = disputes[i];
            d.disputes[i].handeldBy = 1;
        }
        // Parcel 2 gets a two-member group with shares 1/3 and 2/3, and parcel 4 an organization;
        // both are entered with a null holder.
        if (n == 2) {
            d.holding.group = new GroupMember[]{new GroupMember(person("Hailu", 1), 1, 3), new GroupMember(person("Tigist", 2), 2, 3)};
        } else if (n == 4) {
            d.holding.org = new ParcelRegistrationData.Organization();
            d.holding.org.name = "Village school";
        }
        assertTrue(c.post("/api/parcel_data", GSONUtil.toJson(d)).contains("\"error\":null"));
    }

    static void stage(TestServer.Client c, int n, int... stages) throws Exception {
        // Applies the stages in order, and each reply must echo the stage set; parcel 3 passes
        // through 13 before reaching 14.
        for (int s : stages) {
            assertEquals("{\"res\":" + s + ",\"error\":null}", c.post("/api/change_stage?upi=" + K + "/0000" + n + "&stage=" + s, ""));
        }
    }

    @BeforeClass
    public static void enterParcels() throws Exception {
        TestServer.start();
        TestServer.queryString("insert into kebele values('" + K + "','Test Kebele R3') on conflict do nothing returning code");
        TestServer.addUser("r3_feo", "FIRST_ENTRY_OPERATOR");
        TestServer.addUser("r3_sup", "SUPERVISOR");
        feo.login("r3_feo", "pw");
        sup.login("r3_sup", "pw");
        Person sara = person("Sara", 2);
        // Sara's birth date lies ten 365-day years before NOW, and she is given a guardian with
        // his own address.
        sara.DOB = new SimpleDateFormat("MM/dd/yyyy").format(new Date(NOW - 10 * 365L * 86400000L));
        sara.personAddress = "Bahir Dar";
        sara.guardian = person("Guard", 1);
        sara.guardian.personAddress = "Gondar";
        // Arguments: client, number, holder, acquisition means, project, area in m2, holding type,
        // then dispute types.
        enter(feo, 1, person("Abebe", 1), 1, 1, 10000, 1, 1);
        enter(feo, 2, null, 2, 3, 20000, 1, 2, 3);
        enter(feo, 3, sara, 2, 3, 5000, 1);
        enter(feo, 4, null, 8, 2, 30000, 3, 4);
        enter(sup, 5, person("Almaz", 2), 3, 7, 4000, 2, 1);
        stage(feo, 1, 10);
        stage(feo, 2, 13);
        stage(feo, 3, 13, 14);
        stage(sup, 4, 12);
    }

    static JsonObject report(String query) throws Exception {
        JsonObject o = JsonParser.parseString(feo.get("/api/report?report=" + query)).getAsJsonObject();
        // An absent error field is accepted as well as a JSON null.
        assertTrue(o.toString(), o.get("error") == null || o.get("error").isJsonNull());
        return o.getAsJsonObject("res");
    }

    /** The fields of the only record, as "name=value ...". */
    static String sums(String query, String... fields) throws Exception {
        JsonArray recs = report(query).getAsJsonArray("records");
        assertEquals(1, recs.size());
        return values(recs.get(0).getAsJsonObject(), fields, true);
    }

    /** The records of kebele K, each as its field values. */
    static List<String> rows(String query, String... fields) throws Exception {
        List<String> ret = new ArrayList<>();
        for (JsonElement e : report(query).getAsJsonArray("records")) {
            if (e.getAsJsonObject().get("upi").getAsString().startsWith(K)) {
                ret.add(values(e.getAsJsonObject(), fields, false));
            }
        }
        return ret;
    }

    static String values(JsonObject o, String[] fields, boolean named) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) {
            JsonElement v = o.get(f);
            // Missing and JSON-null fields both print as null, as the approval list expects for
            // holders with no guardian.
            b.append(b.length() == 0 ? "" : " ").append(named ? f + "=" : "").append(v == null || v.isJsonNull() ? "null" : v.getAsString());
        }
        return b.toString();
    }

    static String period() {
        return "&date1=" + D1 + "&date2=" + System.currentTimeMillis();
    }

    @Test
    public void parcelsByAcquisition() throws Exception {
        String f[] = {"numbredis", "arearedis", "numinh", "areainh", "numgift", "areagift", "numgother", "areaother", "numtotal"};
        // Inheritance covers parcels 2 and 3 (2 + 0.5 = 2.5 ha) and other covers parcel 4 (3 ha).
        // Filtering by r3_sup keeps only parcels 4 and 5, the ones that user moved or entered.
        assertEquals("numbredis=1 arearedis=1.0 numinh=2 areainh=2.5 numgift=1 areagift=0.4 numgother=1 areaother=3.0 numtotal=5",
                sums("getParcelDisByAcq&aUnit=" + K + period() + "&user=all", f));
        assertEquals("numbredis=0 arearedis=0.0 numinh=0 areainh=0.0 numgift=1 areagift=0.4 numgother=1 areaother=3.0 numtotal=2",
                sums("getParcelDisByAcq&aUnit=" + K + period() + "&user=r3_sup", f));
        // With date1 after date2 the report still returns one record, with a total of 0.
        assertEquals("numtotal=0", sums("getParcelDisByAcq&aUnit=" + K + "&date1=" + (NOW + 86400000L) + "&date2=" + NOW + "&user=all", "numtotal"));
    }

    @Test
    public void parcelsByDisputeTypeAndHoldingType() throws Exception {
        String q = "getParcelDisByHold&aUnit=" + K + period(), f[] = {"numboun", "areaboun", "numown", "areaown", "numinh", "numother", "areaother"};
        // Boundary disputes lie on parcels 1 (1 ha) and 5 (0.4 ha); type 1 keeps private parcels
        // only, dropping 4 and 5.
        assertEquals("numboun=2 areaboun=1.4 numown=1 areaown=2.0 numinh=1 numother=1 areaother=3.0",
                sums(q + "&user=all&type=112", f));
        assertEquals("numboun=1 areaboun=1.0 numown=1 areaown=2.0 numinh=1 numother=0 areaother=0.0",
                sums(q + "&user=all&type=1", f));
        assertEquals("numboun=1 areaboun=0.4 numown=0 areaown=0.0 numinh=0 numother=1 areaother=3.0",
                sums(q + "&user=r3_sup&type=112", f));
        assertEquals("numboun=0 numother=1", sums(q + "&user=r3_sup&type=3", "numboun", "numother"));
    }

    @Test
    public void publicDisplayList() throws Exception {
        String f[] = {"upi", "holderName", "fname", "gfname", "gender", "holdingType", "area", "disputeCase", "status"};
        List<String> one = List.of(K + "/00001 Abebe FAbebe GAbebe Male Private 1.0 Boundary Open");
        assertEquals(one, rows("getPublicDisplayList&kebeles=" + K + period(), f));
        // Only parcel 1 is at stage 10; an empty kebeles value returns it as well, along with any
        // other kebeles' rows that rows filters out.
        assertEquals(one, rows("getPublicDisplayList&kebeles=" + period(), f));
    }

    @Test
    public void issuedCertificates() throws Exception {
        String f[] = {"upi", "holderName", "gender", "area", "holdingTypes", "ApplicationType"};
        List<String> sara = List.of(K + "/00003 Sara Female 0.5 Private SLLC");
        // Only parcel 3 reached stage 14, and since it is private, holdingType 3 returns nothing.
        assertEquals(sara, rows("getListOfIssuedCerteficate&aunit=" + K + period() + "&holdingType=112", f));
        assertEquals(sara, rows("getListOfIssuedCerteficate&aunit=all" + period() + "&holdingType=1", f));
        assertEquals(List.of(), rows("getListOfIssuedCerteficate&aunit=" + K + period() + "&holdingType=3", f));
    }

    @Test
    public void minorHoldersWithGuardian() throws Exception {
        String f[] = {"upi", "holderName", "fname", "holderGender", "holderAddress", "guardianName", "guardianfname", "guardianGender", "guardianAddress", "area"};
        List<String> sara = List.of(K + "/00003 Sara FSara Female Bahir Dar Guard FGuard Male Gondar 0.5");
        assertEquals(sara, rows("getListOfPHwGuardian&aUnit=" + K + "&user=all", f));
        assertEquals(sara, rows("getListOfPHwGuardian&aUnit=all&user=r3_feo", f));
        // Parcel 3 was entered by r3_feo, so filtering by r3_sup yields nothing.
        assertEquals(List.of(), rows("getListOfPHwGuardian&aUnit=" + K + "&user=r3_sup", f));
    }

    @Test
    public void parcelsByAdjudicationSource() throws Exception {
        String q = "getSummOfParcelAdjudication" + period(), f[] = {"numleft", "numgover", "numisla", "numreila", "numifad", "numtotal"};
        // By project, parcel 1 counts as numleft, 2 and 3 as numisla, 4 as numgover and 5 as
        // numifad.
        assertEquals("numleft=1 numgover=1 numisla=2 numreila=0 numifad=1 numtotal=5", sums(q + "&aUnit=" + K + "&type=112&user=all", f));
        assertEquals("numleft=1 numgover=0 numisla=2 numreila=0 numifad=0 numtotal=3", sums(q + "&aUnit=" + K + "&type=1&user=all", f));
        assertEquals("numleft=0 numgover=1 numisla=0 numreila=0 numifad=1 numtotal=2", sums(q + "&aUnit=all&type=112&user=r3_sup", f));
        // Type 2 leaves only communal parcel 5, so IFAD holds 100 percent.
        assertEquals("numgover=0 numifad=1 percinfad=100.0", sums(q + "&aUnit=" + K + "&type=2&user=r3_sup", "numgover", "numifad", "percinfad"));
    }

    @Test
    public void performanceListsEveryParcelTheUserWorkedOn() throws Exception {
        String f[] = {"upi", "holderName", "gender", "landuse", "holdingType", "area"};
        // Every parcel r3_feo entered appears, one row per holder, so parcel 2 yields two rows;
        // parcel 4 shows the organization name joined with its land use.
        assertEquals(List.of(K + "/00001 Abebe Male Rain fed annual crops Private 1.0", K + "/00002 Hailu Male Rain fed annual crops Private 2.0",
                K + "/00002 Tigist Female Rain fed annual crops Private 2.0", K + "/00003 Sara Female Rain fed annual crops Private 0.5",
                K + "/00004 Village school - Built-up area State 3.0"), rows("getWPReport&admin=" + K + period() + "&user=r3_feo", f));
        assertEquals(List.of(K + "/00004 Village school - Built-up area State 3.0", K + "/00005 Almaz Female Rain fed annual crops Communal 0.4"),
                rows("getWPReport&admin=" + period() + "&user=r3_sup", f));
    }

    @Test
    public void correctionListByStage() throws Exception {
        String f[] = {"upi", "holderName", "gender", "holdingType", "area"};
        assertEquals(List.of(K + "/00005 Almaz Female Communal 0.4"), rows("getCorrectionList&admin=" + K + "&stage=1", f));
        // An empty admin spans all kebeles, and only parcel 4 is at stage 12.
        assertEquals(List.of(K + "/00004 Village school - State 3.0"), rows("getCorrectionList&admin=&stage=12", f));
    }

    @Test
    public void printedCertificatesIncludeTheIssuedOnesPrintedOnTheEndDay() throws Exception {
        // The range ends at NOW, fixed at class load, yet parcel 3, moved on from 13 to 14, is
        // still listed alongside the printed parcel 2.
        String f[] = {"upi", "holderName", "gender", "area", "holdingType"}, endDay = "&date1=" + D1 + "&date2=" + NOW;
        List<String> printed = List.of(K + "/00002 Hailu Male 2.0 Private", K + "/00002 Tigist Female 2.0 Private", K + "/00003 Sara Female 0.5 Private");
        assertEquals(printed, rows("getCertificatePrinted&admin=" + K + endDay + "&holding=112", f));
        assertEquals(printed, rows("getCertificatePrinted&admin=all" + endDay + "&holding=1", f));
        assertEquals(List.of(), rows("getCertificatePrinted&admin=" + K + endDay + "&holding=3", f));
    }

    @Test
    public void approvalCheckList() throws Exception {
        String f[] = {"upi", "holderName", "fatherName", "sex", "share", "guardianName", "guardianFName", "area"};
        // Shares are the group fractions as rounded percentages: 1/3 gives 33 and 2/3 gives 67,
        // while a sole holder gets 100.
        assertEquals(List.of(K + "/00002 Hailu FHailu Male 33 null null 2.0", K + "/00002 Tigist FTigist Female 67 null null 2.0"),
                rows("getApprovalCheckList&Kebele=" + K + "&stage=13", f));
        assertEquals(List.of(K + "/00003 Sara FSara Female 100 Guard FGuard 0.5"), rows("getApprovalCheckList&Kebele=&stage=14", f));
    }
}
