/*
 * Runs each import type through the import endpoint as an administrator and compares what was
 * saved, read back through Repository2 and SQL, with fixed one-line strings. For shapefile
 * imports, par builds a .shp and a .dbf in memory. Database imports point par at a PostgreSQL
 * database made from /lift.sql, or at a SQL Server database the test fills itself. Setup adds two
 * kebeles and the lookup rows the ISLA import maps codes through. Only one import runs at a time,
 * so run posts a job and polls until it ends.
 */
package org.welratia.api;

import static org.junit.Assert.*;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;
import org.welratia.dao.Repository2;
import org.welratia.dto.ParcelRegistrationData;
import org.welratia.launch.Main;
import org.welratia.util.DBUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Imports through /api/data_import into kebeles 070106007 (types 1-5) and 070106008 (type 6).
 */
public class DataImportTest {

    static TestServer.Client admin = new TestServer.Client();
    /**
     * This is the reply the endpoints give when they accept a request without error.
     */
    static final String OK = "{\"res\":null,\"error\":null}";

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.addUser("import_admin", "ADMINISTRATOR");
        admin.login("import_admin", "pw");
        try (Connection con = DBUtil.getConnection(); Statement st = con.createStatement()) {
            st.execute("insert into kebele values('070106007','Import 07'),('070106008','Import 08') on conflict do nothing");
            // Maps kebele 070106008 to ISLA ids 07-01-13-10 and 07-01-13-11, so the ISLA rows of
            // kebele 12 find no kebele. It also gives the codes PR, ORG, A, L and GFT the values
            // that the type 6 expectations show.
            st.execute("insert into vm_f06.kebele values('070106008','07-01-13-10'),('070106008','07-01-13-11');"
                    + "insert into vm_f06.holdingtype values('1','PR'),('2','ORG');"
                    + "insert into vm_f06.landusetype values('1','A');"
                    + "insert into vm_f06.soilfertilitytype values('3','L');"
                    + "insert into vm_f06.acquisitiontype values('3','GFT')");
        }
    }

    /**
     * Record i of the shapefile is the square (100i,0)-(100i+100,50); fields and values are
     * comma-separated, every field C(20).
     */
    static DataImportWorker.ImportPar par(int type, String kebele, String fields, String... records) {
        // Every import asks for project 5 and stage 2, which is why each expected parcel string
        // begins with "2 5".
        DataImportWorker.ImportPar par = new DataImportWorker.ImportPar();
        par.type = type;
        par.kebeleID = kebele;
        par.project = 5;
        par.migrateStage = 2;
        // With no field names no files are built, and this case is used by imports that read a
        // database.
        if (fields == null) {
            return par;
        }
        int n = records.length;
        // Each shape record takes 136 bytes: an 8-byte header and 128 bytes of content. The
        // content is a 4-byte type, a 32-byte bounding box, 12 bytes of part count, point count
        // and part start, and five 16-byte points. The file header is 100 bytes.
        ByteBuffer shp = ByteBuffer.allocate(100 + 136 * n);
        // The file length at byte 24 is written big-endian in 16-bit words, hence capacity/2. For
        // example, three records make 508 bytes, written as 254. The two header ints at 28 and 32
        // are then written little-endian.
        shp.putInt(9994).putInt(24, shp.capacity() / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5).position(100);
        for (int i = 0; i < n; i++) {
            double x = 100 * i;
            // Record numbers count from 1, and the content length 64 is in 16-bit words, or 128
            // bytes. Both are big-endian, and the rest of the record is little-endian.
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(64).order(ByteOrder.LITTLE_ENDIAN).putInt(5)
                    .putDouble(x).putDouble(0).putDouble(x + 100).putDouble(50).putInt(1).putInt(5).putInt(0);
            // The five points close the ring by repeating the first corner.
            for (double[] p : new double[][]{{x, 0}, {x, 50}, {x + 100, 50}, {x + 100, 0}, {x, 0}}) {
                shp.putDouble(p[0]).putDouble(p[1]);
            }
        }
        String[] names = fields.split(",");
        // The header is 32 file-header bytes, 32 bytes per field descriptor and one terminator
        // byte. For example, three fields give a 129-byte header and records of 1 + 60 = 61 bytes,
        // the first byte being the blank flag written below.
        int header = 33 + 32 * names.length;
        ByteBuffer dbf = ByteBuffer.allocate(header + n * (1 + 20 * names.length)).order(ByteOrder.LITTLE_ENDIAN);
        dbf.put((byte) 3).putInt(4, n).putShort(8, (short) header).putShort(10, (short) (1 + 20 * names.length));
        for (int f = 0; f < names.length; f++) {
            // Each descriptor holds the name from its start, the type 'C' at offset 11 and the
            // width 20 at offset 16, and its other bytes stay zero.
            dbf.position(32 + 32 * f).put(names[f].getBytes()).put(32 + 32 * f + 11, (byte) 'C').put(32 + 32 * f + 16, (byte) 20);
        }
        dbf.put(header - 1, (byte) 0x0D).position(header);
        for (String r : records) {
            dbf.put((byte) ' ');
            // The -1 limit keeps trailing empty values, so a row ending in ",," still fills every
            // field. Each value is padded with spaces to 20 characters.
            for (String v : r.split(",", -1)) {
                dbf.put(String.format("%-20s", v).getBytes(StandardCharsets.UTF_8));
            }
        }
        par.shpFile = shp.array();
        par.dpfFile = dbf.array();
        return par;
    }

    /** Waits for the end of the import: "status message [errors]". */
    static String waitForEnd() throws Exception {
        JsonObject s;
        do {
            Thread.sleep(100);
            // Polls every 100 ms until the status reaches 3, then joins status, message and error
            // list, as in "3 2 records processed. 0 errors 2 ok []".
            s = JsonParser.parseString(admin.get("/api/data_import?err_index=0")).getAsJsonObject().getAsJsonObject("res");
        } while (s.get("status").getAsInt() < 3);
        return s.get("status") + " " + s.get("status_message").getAsString() + " " + s.get("errorList");
    }

    static String run(DataImportWorker.ImportPar par) throws Exception {
        assertEquals(OK, admin.post("/api/data_import", GSONUtil.toJson(par)));
        return waitForEnd();
    }

    static String person(ParcelRegistrationData.Person p) {
        return p.name + " " + p.fatherName + " " + p.sex + " " + p.DOB + " " + p.familyRelation + " " + p.personAddress
                + (p.guardian == null ? "" : " [" + person(p.guardian) + "]");
    }

    /** The saved parcel in one line, null when there is none. */
    static String parcel(String upi) throws Exception {
        ParcelRegistrationData d = Repository2.getParcel(upi);
        if (d == null) {
            return null;
        }
        ParcelRegistrationData.Parcel p = d.parcel;
        // The expected strings in the tests follow this field order, so changing it changes every
        // assertion.
        String ret = p.stage + " " + p.project + " " + p.holdingType + " " + p.currentLandUse + " " + p.soilFertility + " " + p.encumbrance
                + " " + p.meansofAcquisition + " " + p.acquisitionYear + " " + p.certificateNo + " " + p.orthMapSheetNo + " " + p.surveyDate
                + " " + p.area + " " + p.remark + " " + p.parcelAddress;
        if (d.holding.person != null) {
            ret += " | " + person(d.holding.person);
        }
        for (ParcelRegistrationData.GroupMember m : d.holding.group) {
            ret += " | " + m.numerator + "/" + m.denumerator + " " + person(m.member);
        }
        return d.holding.org == null ? ret : ret + " | org " + d.holding.org.name + " " + d.holding.org.orgType;
    }

    /** The format report of kebele 070106007 over what was saved since from: "F01 F05 total". */
    static String formats(long from, String user, int type) throws Exception {
        // Reads the first record of the report and prints its values as JSON, in the order F01,
        // F05, total.
        JsonObject rec = JsonParser.parseString(admin.get("/api/report?report=getSummOfParcelFormat&aUnit=070106007&date1=" + from
                + "&date2=" + System.currentTimeMillis() + "&user=" + user + "&type=" + type)).getAsJsonObject()
                .getAsJsonObject("res").getAsJsonArray("records").get(0).getAsJsonObject();
        return rec.get("numform01") + " " + rec.get("numform05") + " " + rec.get("formnumtotal");
    }

    static String geometry(String upi) throws Exception {
        // Gives the SRID and the WKT of the stored geometry, or null when the parcel has no
        // geometry row.
        return TestServer.queryString("select st_srid(geom)||' '||st_astext(geom) from parcelgeometry where upi=?", upi);
    }

    @Test
    public void type1ShapefileSkipsKnownUpisAndGoesOnPastBadIds() throws Exception {
        long from = System.currentTimeMillis();
        // The third row's id "3" makes UPI 070106007/3, which is refused. Error indexes count from
        // 0, so this one is reported as record 2.
        DataImportWorker.ImportPar par = par(1, "070106007", "PARCEL_ID,OWNER_NAME,SEX", "00101,Abebe,M", "00102,Almaz,f", "3,Kebede,M");
        assertEquals("3 3 records processed. 1 errors 2 ok [\"Error processing shape record 2: Invalid upi:070106007/3\"]", run(par));
        assertEquals("2 5 1 -1 -1 -1 -1 -1 null null null 0.0 null null | Abebe null 1 null -1 null",
                parcel("070106007/00101"));
        assertEquals("2 5 1 -1 -1 -1 -1 -1 null null null 0.0 null null | Almaz null 2 null -1 null",
                parcel("070106007/00102"));
        // The second record covers x from 100 to 200, since par places record i at 100i.
        assertEquals("20137 MULTIPOLYGON(((100 0,100 50,200 50,200 0,100 0)))", geometry("070106007/00102"));
        assertEquals("2 0 2", formats(from, "all", 112));
        // A second run of the same data saves nothing new: both valid UPIs already exist, so the
        // ok count is 0 and the row count below stays 1.
        assertEquals("3 3 records processed. 1 errors 0 ok [\"Error processing shape record 2: Invalid upi:070106007/3\"]", run(par));
        assertEquals("1", TestServer.queryString("select count(*) from parcel_data where upi='070106007/00101'"));
    }

    @Test
    public void type2ShapefileBringsGuardiansOrganizationsAndEthiopianDates() throws Exception {
        assertEquals("3 2 records processed. 0 errors 2 ok []", run(par(2, "070106007",
                "ParcelID,LandHolder,LHGender,OwnershipT,CurrentLU,Fertility,EncumbType,MeansOfAcq,1stLevCert,FieldSheet,SurveyDate,DateOfAcq,Guardian,GuardAdr",
                "00201,Hailu,M,1,5,2,4,3,C-201,FS-1,2015,1995,Tsehay,Hawassa",
                "00202,School,,2,10,,,,,,5/1/2010,88,,")));
        // The year-only survey date 2015 becomes 1 Meskerem 2015, which is 11 September 2022 and
        // is printed month first. The acquisition year 1995 is kept as given.
        assertEquals("2 5 1 5 2 4 3 1995 C-201 FS-1 09/11/2022 0.0 null null | Hailu null 1 09/11/2006 -1 null [Tsehay null 1 09/11/1992 -1 Hawassa]",
                parcel("070106007/00201"));
        // The survey date "5/1/2010" is read day first as 5 Meskerem 2010, which is 15 September
        // 2017. The two-digit year 88 becomes 1988. This row has ownership 2 and no gender, and it
        // is expected to be saved as the organization School.
        assertEquals("2 5 2 10 -1 -1 -1 1988   09/15/2017 0.0 null null | org School 0",
                parcel("070106007/00202"));
    }

    @Test
    public void type3ShapefileBringsCouplesAndSingleHolders() throws Exception {
        assertEquals("3 2 records processed. 0 errors 2 ok []", run(par(3, "070106007",
                "UPIN,1H_NAME,1H_SEX,2H_NAME,2H_SEX,OWNER_TYPE,LANDUSE,ACQ_MEANS,ENCUM_TYPE,GB_NUMBER,SURVEYDATE,ACQ_YEAR",
                "00301,Gemechu,M,Chaltu,F,1,1,2,4,GB-301,2014,2000",
                "00302,,,Bontu,F,,12,,,,2014,12")));
        // Two filled holders become group members with half shares. A row with only the second
        // holder gives a single holder, and the year 12 becomes 2012.
        assertEquals("2 5 1 1 -1 4 2 2000 GB-301 null 09/11/2021 0.0 null null | 1/2 Gemechu null 1 09/11/1991 -1 null | 1/2 Chaltu null 2 09/11/1991 -1 null",
                parcel("070106007/00301"));
        assertEquals("2 5 1 12 -1 -1 -1 2012  null 09/11/2021 0.0 null null | Bontu null 2 09/11/1991 -1 null",
                parcel("070106007/00302"));
    }

    /** A real DBF cuts field names to 10 characters, so F04's long names never match: every record fails. */
    @Test
    public void type4ReadsNamesNoDbfFieldCanHold() throws Exception {
        assertEquals("3 1 records processed. 1 errors 0 ok [\"Error processing shape record 0: Invalid upi:070106007/null\"]",
                run(par(4, "070106007", "Permanent_,Owner_Name,Sex_Of_Lan", "00401,Abebe,M")));
    }

    @Test
    public void type5LiftDatabaseTranslatesCodesThroughBothLookups() throws Exception {
        String url = Main.getSettingString("url");
        String user = Main.getSettingString("user");
        String password = Main.getSettingString("password");
        // Connects to the postgres database on the same server, found by swapping the last path
        // segment of the JDBC URL, in order to drop and recreate the lift database.
        try (Connection con = DriverManager.getConnection(url.replaceAll("/[^/]*$", "/postgres"), user, password); Statement st = con.createStatement()) {
            st.execute("drop database if exists welratia_lift_test with (force)");
            st.execute("create database welratia_lift_test");
        }
        try (Connection con = DriverManager.getConnection(url.replaceAll("/[^/]*$", "/welratia_lift_test"), user, password); Statement st = con.createStatement()) {
            st.execute(new String(DataImportTest.class.getResourceAsStream("/lift.sql").readAllBytes(), StandardCharsets.UTF_8));
        }
        // Dropping the "jdbc:" prefix leaves a URL from which URI can read the host and port.
        URI server = URI.create(url.substring(5));
        DataImportWorker.ImportPar par = par(5, "070106007", null);
        par.serverName = server.getHost();
        par.port = "" + server.getPort();
        par.database = "welratia_lift_test";
        par.dbUserName = user;
        par.dbPassword = password;
        long from = System.currentTimeMillis();
        // Of three source parcels, one fails on land use code 29, which has no mapping. Neither
        // 00503 nor 00504 is saved.
        assertEquals("3 3/3 F05 parcels  processed. 2 ok, 1 errors [\"Could not map 29 (landusetypes). The value in F05 source database appears invalid\"]", run(par));
        assertEquals("2 5 1 5 3 4 3 2005 LC-501 MS-5 09/11/2017 200.0 null null | 1/2 Tesfaye Bekele 1 09/12/1987 3 null [Gebre Haile 1 09/12/1967 5 null] | 1/2 Meseret Alemu 2 10/15/1989 4 null [Gebre Haile 1 09/12/1967 5 null]",
                parcel("070106007/00501"));
        assertEquals("2 5 2 12 3 4 3 2006 - MS-6 null 350.5 null null | org Kebele school 0",
                parcel("070106007/00502"));
        assertEquals("20137 POLYGON((0 0,0 10,20 10,20 0,0 0))", geometry("070106007/00501"));
        assertNull(parcel("070106007/00503"));
        assertNull(parcel("070106007/00504"));
        // A parcel is added through the data entry endpoint before the report is taken, and the
        // expected counts then compare all users with import_admin alone.
        admin.post("/api/parcel_data", GSONUtil.toJson(ParcelDataTest.parcel("070106007/00599", 1, ParcelDataTest.person("Form", 1))));
        assertEquals("0 2 2", formats(from, "all", 112));
        assertEquals("0 1 1", formats(from, "import_admin", 2));
    }

    @Test
    public void type6IslaDatabaseComesInThroughTheMappings() throws Exception {
        // Needs a SQL Server at localhost:1433 with the database isla_test. The tables are dropped
        // and filled again on each run.
        try (Connection con = DriverManager.getConnection("jdbc:sqlserver://localhost:1433;databaseName=isla_test;user=sa;password=sa");
                Statement st = con.createStatement()) {
            st.execute("drop table if exists PROPERTY, PARCEL, HOLDING, HOLDER");
            st.execute("create table PROPERTY(VALID int, WOREDAID int, KEBELEID int, PROPERTYID int, PROPERTY_UID varchar(9), PROPERTY_TYPE_CODE varchar(9))");
            // Property 6 is not valid, and property 7 lies in kebele 12, which has no mapping. So
            // only properties 1 and 5 come through.
            st.execute("insert into PROPERTY values(1,13,10,1,'U1','PR'),(1,13,11,5,'U5','ORG'),(0,13,11,6,'U6','PR'),(1,13,12,7,'U7','PR')");
            st.execute("create table PARCEL(VALID int, REGIONID varchar(2), ZONEID varchar(2), WOREDAID int, KEBELEID int, PROPERTY_UID varchar(9),"
                    + " PARCELID int, LANDUSE_CODE varchar(9), LOCAL_NAME varchar(20), LAND_FERTILITY varchar(9))");
            st.execute("insert into PARCEL values(1,'07','01',13,10,'U1',1,'A','Gara','l'),(1,'07','01',13,10,'U1',2,'a','-','X'),"
                    + "(1,'07','01',13,11,'U5',1,'A','Sefer','L'),(0,'07','01',13,11,'U6',1,'A','','L'),(1,'07','01',13,12,'U7',1,'A','','L')");
            st.execute("create table HOLDING(ACTIVE int, HOLDING_ID int, PROPERTY_UID varchar(9), REGISTRATION_DATE date, TRANSFER_CODE varchar(9), HOLDINGBOOKNR varchar(9))");
            // The inactive holding HB-0 is passed over in favour of HB-1.
            st.execute("insert into HOLDING values(1,1,'U1','2001-05-10','GFT','HB-1'),(0,1,'U1','1999-01-01','GFT','HB-0'),(1,1,'U5','2003-01-20','XX','HB-5')");
            st.execute("create table HOLDER(PROPERTY_UID varchar(9), NAME varchar(20), FATH_NAME varchar(20), GRA_FATH_NAME varchar(20), BIRTH_DATE date,"
                    + " SEX varchar(1), HOLDING_SHARE_REL int, HOLDING_SHARE_BASE int, SPOUSE varchar(20), ADDRESS1 varchar(20), ADDRESS2 varchar(20),"
                    + " BOX varchar(9), TOWN varchar(20), GUARDIAN varchar(20))");
            // The holder with a blank name is left out, so property 1 keeps two members with half
            // shares.
            st.execute("insert into HOLDER values('U1','Kebede','Alemu','0','1961-03-04','M',1,2,'Almaz','Main road','.','12','Hawassa',null),"
                    + "('U1','Almaz','Tesfa',null,'1965-07-08','F',1,2,'Kebede',null,null,null,null,'Gebre'),('U1',' ','x','x',null,'M',1,1,null,null,null,null,null,null),"
                    + "('U5','Farmers','Union','-',null,null,1,1,null,null,null,null,null,null)");
        }
        // Shape records are joined to ISLA parcels by "property/parcel" or "property-parcel".
        // "x/2" matches none of them, so parcel 1/2 is saved without a geometry or a field map
        // number.
        DataImportWorker.ImportPar par = par(6, "070106008", "HoldParcel,TeamNo,FieldMapNo", "1/1,3,FM-7", "5-1,4,FM-9", "x/2,4,FM-0");
        par.serverName = "localhost";
        par.database = "isla_test";
        par.dbUserName = "sa";
        par.dbPassword = "sa";
        assertEquals("3 3/3 ISLA parcels  processed. 3 ok, 0 errors []", run(par));
        // The remark joins the region, zone, woreda and kebele ids with the property and parcel
        // numbers and the local name. The "." in ADDRESS2 is left out of the address.
        assertEquals("2 5 1 1 3 4 3 1980 HB-1 FM-7 05/10/2001 0.0 Parcel imported from ISLA. Isla id: 07-01-13-10/1/1 Gara | 1/2 Kebede Alemu 1 03/04/1961 3 Main road, p.o.box 12, Hawassa | 1/2 Almaz Tesfa 2 07/08/1965 4 null [Gebre null 1 05/10/1971 -1 null]",
                parcel("070106008/00001"));
        assertEquals("2 5 1 1 -1 4 3 1980 HB-1  05/10/2001 0.0 Parcel imported from ISLA. Isla id: 07-01-13-10/1/2 null | 1/2 Kebede Alemu 1 03/04/1961 3 Main road, p.o.box 12, Hawassa | 1/2 Almaz Tesfa 2 07/08/1965 4 null [Gebre null 1 05/10/1971 -1 null]",
                parcel("070106008/00002"));
        assertEquals("2 5 2 1 3 4 1 1980 HB-5 FM-9 01/20/2003 0.0 Parcel imported from ISLA. Isla id: 07-01-13-11/5/1 Sefer | org Farmers Union 1",
                parcel("070106008/00003"));
        assertNull(parcel("070106008/00004"));
        assertEquals("20137 MULTIPOLYGON(((0 0,0 50,100 50,100 0,0 0)))", geometry("070106008/00001"));
        assertNull(geometry("070106008/00002"));
        assertEquals("20137 MULTIPOLYGON(((100 0,100 50,200 50,200 0,100 0)))", geometry("070106008/00003"));
    }

    @Test
    public void secondPostWhileAnImportRunsIsRefusedAndPutStopsIt() throws Exception {
        // 300 records keep the import running long enough for the second POST and the PUT to reach
        // it.
        String[] records = new String[300];
        for (int i = 0; i < records.length; i++) {
            records[i] = String.format("%05d,Holder,F", 1001 + i);
        }
        String body = GSONUtil.toJson(par(1, "070106007", "PARCEL_ID,OWNER_NAME,SEX", records));
        assertEquals(OK, admin.post("/api/data_import", body));
        assertEquals("{\"res\":null,\"error\":\"Error: Data migration is already started.\"}", admin.post("/api/data_import", body));
        assertEquals(OK, admin.send("PUT", "/api/data_import", null).body());
        String end = waitForEnd();
        String saved = TestServer.queryString("select count(*) from parcel where upi between '070106007/01001' and '070106007/01300'");
        // The message counts all 300 records as processed, yet the stop leaves fewer saved, and
        // the ok count equals the rows saved.
        assertEquals("3 300 records processed. 0 errors " + saved + " ok []", end);
        assertTrue(Integer.parseInt(saved) < 300);
    }
}
