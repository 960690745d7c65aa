/*
 * Imports parcel registrations from six external formats into the WELRATIA store, running each
 * import on a background thread and reporting through the inherited status, status_message,
 * progress and errorList fields. run picks an importer by ImportPar.type. Types 1 to 4 read an
 * uploaded shapefile through doSHIDF. Type 5 reads a PostgreSQL F05 database and translates its
 * codes with mapF05, and type 6 reads an ISLA SQL Server database, optionally matching geometry
 * from a shapefile loaded first. Every importer builds one ParcelRegistrationData per parcel and
 * saves it with Repository2.saveParcelWithGeometry; a failing record is added to errorList and the
 * loop goes on.
 */
package org.welratia.api;

import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.welratia.dao.Repository2;
import org.welratia.dto.ParcelRegistrationData;
import org.welratia.util.DBUtil;
import org.welratia.util.EthiopianCalendar;
import org.welratia.util.WELRATIALookups;
import org.welratia.util.MRStringUtil;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.postgis.PGgeometry;

/**
 * Direct writes to status, status_message and progress lock this worker, so a reader that locks
 * the same object sees them together. stopRequested is polled between records, so a stop takes
 * effect at the next record boundary.
 */
public class DataImportWorker extends WelratiaWorker {

    /**
     * Converts between a separated UPI text and a run of digits, in both directions.
     */
    public static ValueMapper IWORLAISUPIMapper = new ValueMapper() {

        // Keeps the first two characters as the region, swapping three known prefixes for
        // two-digit codes. It then skips one separator character before each of zone (2), woreda
        // (2) and kebele (3), and takes the parcel (6) with no separator. Example:
        // 'OR-01-02-003000123' becomes '04'+'01'+'02'+'003'+'000123' = '040102003000123'. Input
        // that runs out early returns the digits collected so far, and null or empty input is
        // returned as is.
        @Override
        public String mapValue(String val) {
            if (MRStringUtil.isNullOrEmpty(val)) {
                return val;
            }
            String ret = "";
            //region
            if (val.length() >= 2) {
                String region = val.substring(0, 2);
                // Prefixes not listed in the switch are copied through unchanged.
                switch (region) {
                    case "ደህ":
                        region = "07";
                        break;
                    case "OR":
                        region = "04";
                        break;
                    case "ትግ":
                        region = "01";
                        break;
                }
                ret += region;
                val = val.substring(2);
                //zone
                if (val.length() >= 3) {
                    // substring(1, 3) starts after the separator left at index 0 by the previous
                    // cut.
                    String zone = val.substring(1, 3);
                    ret += zone;
                    val = val.substring(3);
                    //woreda
                    if (val.length() >= 3) {
                        String woreda = val.substring(1, 3);
                        ret += woreda;
                        val = val.substring(3);
                        //kebele
                        if (val.length() >= 4) {
                            String kebele = val.substring(1, 4);
                            ret += kebele;
                            val = val.substring(4);
                            //parcel
                            if (val.length() >= 6) {
                                // No separator is skipped before the parcel, so it is read from
                                // index 0; anything past six characters is dropped.
                                String parcel = val.substring(0, 6);
                                ret += parcel;
                                return ret;
                            }
                            return ret;
                        }
                        return ret;
                    }
                    return ret;
                }
                return ret;
            }
            return ret;
        }

        // Reads 2+2+2+3+6 digits, turns codes 07, 04 and 01 back into their prefixes and joins
        // region, zone, woreda and kebele with '/'. The parcel digits are appended with no
        // separator, so '040102003000123' gives 'OR/01/02/003000123'. The result is always a
        // one-element array, even for short input.
        @Override
        public String[] reverseMap(String val) {
            String ret = "";
            //region
            if (val.length() >= 2) {
                String region = val.substring(0, 2);
                switch (region) {
                    case "07":
                        region = "ደህ";
                        break;
                    case "04":
                        region = "OR";
                        break;
                    case "01":
                        region = "ትግ";
                        break;
                }
                ret += region;
                val = val.substring(2);
                //zone
                if (val.length() >= 2) {
                    String zone = val.substring(0, 2);
                    ret += "/" + zone;
                    val = val.substring(2);
                    //woreda
                    if (val.length() >= 2) {
                        String woreda = val.substring(0, 2);
                        ret += "/" + woreda;
                        val = val.substring(2);
                        //kebele
                        if (val.length() >= 3) {
                            String kebele = val.substring(0, 3);
                            ret += "/" + kebele;
                            val = val.substring(3);
                            //parcel
                            if (val.length() >= 6) {
                                String parcel = val.substring(0, 6);
                                ret += parcel;
                                return new String[]{ret};
                            }
                            return new String[]{ret};
                        }
                        return new String[]{ret};
                    }
                    return new String[]{ret};
                }
                return new String[]{ret};
            }
            return new String[]{ret};
        }

    };

    /**
     * Converts between a UPI whose parts are separated by one character and a 14-digit code, in
     * both directions.
     */
    public static ValueMapper WORLAISUPIMapper = new ValueMapper() {

        // Reads the region (2) as is, then skips three characters (two digits plus a separator)
        // before zone (2) and woreda (2). It skips three more before the kebele (3) and four after
        // it, then takes a five-character parcel. Math.min keeps substring in range when the text
        // ends right after a part. Example: '01/02/03/004/00005' gives '01020300400005'.
        @Override
        public String mapValue(String val) {
            if (MRStringUtil.isNullOrEmpty(val)) {
                return val;
            }
            String ret = "";
            //region
            if (val.length() >= 2) {
                String region = val.substring(0, 2);
                ret += region;
                val = val.substring(Math.min(3, val.length()));
                //zone
                if (val.length() >= 2) {
                    String zone = val.substring(0, 2);
                    ret += zone;
                    val = val.substring(Math.min(3, val.length()));
                    //woreda
                    if (val.length() >= 2) {
                        String woreda = val.substring(0, 2);
                        ret += woreda;
                        val = val.substring(Math.min(3, val.length()));
                        //kebele
                        if (val.length() >= 3) {
                            String kebele = val.substring(0, 3);
                            ret += kebele;
                            val = val.substring(Math.min(4, val.length()));
                            //parcel
                            if (val.length() >= 5) {
                                String parcel = val.substring(0, 5);
                                ret += parcel;
                                return ret;
                            }
                            return ret;
                        }
                        return ret;
                    }
                    return ret;
                }
                return ret;
            }
            return ret;
        }

        // Splits 2+2+2+3+5 digits and rebuilds the text with '/' between every part, including
        // before the parcel, after turning region codes 01, 03, 04 and 07 into their prefixes. For
        // '01020300400005' the result is the prefix for 01 followed by '/02/03/004/00005'.
        @Override
        public String[] reverseMap(String val) {
            String ret = "";
            //region
            if (val.length() >= 2) {
                String region = val.substring(0, 2);
                switch (region) {
                    case "01":
                        region = "ትግ";
                        break;
                    case "03":
                        region = "አማ";
                        break;
                    case "04":
                        region = "OR";
                        break;
                    case "07":
                        region = "ደህ";
                        break;
                }
                ret += region;
                val = val.substring(2);
                //zone
                if (val.length() >= 2) {
                    String zone = val.substring(0, 2);
                    ret += "/" + zone;
                    val = val.substring(2);
                    //woreda
                    if (val.length() >= 2) {
                        String woreda = val.substring(0, 2);
                        ret += "/" + woreda;
                        val = val.substring(2);
                        //kebele
                        if (val.length() >= 3) {
                            String kebele = val.substring(0, 3);
                            ret += "/" + kebele;
                            val = val.substring(3);
                            //parcel
                            if (val.length() >= 5) {
                                String parcel = val.substring(0, 5);
                                ret += "/" + parcel;
                                return new String[]{ret};
                            }
                            return new String[]{ret};
                        }
                        return new String[]{ret};
                    }
                    return new String[]{ret};
                }
                return new String[]{ret};
            }
            return new String[]{ret};
        }

    };

    /**
     * mapValue returns val once a connection from DBUtil.getConnection2 has opened and closed
     * again. It returns null, after logging, if opening or closing throws SQLException. reverseMap
     * wraps val in a one-element array.
     */
    public static ValueMapper WORLAISAdminCodeMapper = new ValueMapper() {
        @Override
        public String mapValue(String val) {
            try (var con = DBUtil.getConnection2()) {
                return val;

            } catch (SQLException ex) {
                Logger.getLogger(DataImportWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
            return null;
        }

        @Override
        public String[] reverseMap(String val) {
            return new String[]{val};
        }
    };

    /**
     * Trims an ISLA text column and turns the placeholders '', '0', '-' and '.' into null, so
     * callers need to test only for null. For example, ' - ' becomes null and ' Abc ' becomes
     * 'Abc'.
     */
    public static String normalizeISLAText(String txt) {
        if (txt == null) {
            return null;
        }
        txt = txt.trim();
        if (txt.length() == 0) {
            return null;
        }
        if (txt.equals("0")) {
            return null;
        }
        if (txt.equals("-")) {
            return null;
        }
        if (txt.equals(".")) {
            return null;
        }
        return txt;
    }

    /**
     * Counts of records read and saved for one run, with one RecResult per failed record holding
     * its index and message.
     */
    public static class Result {

        public static class RecResult {

            public int recIndex;
            public String error;

            /**
             * Private, so entries can only be created from code inside DataImportWorker.
             */
            private RecResult(int i, String message) {
                recIndex = i;
                error = message;
            }
        }

        public int nrec;
        public int nsuccess;
        public RecResult[] errors;
    }

    /**
     * Pairs a copy of a worker's status, progress and message with a Result. The values are copied
     * at construction, so later changes to the source StatusInfo do not show in it.
     */
    public static class DataImportStatus extends StatusInfo {

        public Result detail;

        public DataImportStatus(StatusInfo status, Result detail) {
            this.status = status.status;
            this.progress = status.progress;
            this.status_message = status.status_message;
            this.detail = detail;
        }
    }

    /**
     * Request for one run. type selects the importer in run (1 to 6), and shpFile and dpfFile
     * carry the shapefile's geometry and attribute bytes. The connection fields serve type 5
     * (PostgreSQL with port) and type 6 (SQL Server on 1433, where port is not read). Every
     * generated UPI is built from kebeleID, and migrateStage becomes each parcel's stage.
     */
    public static class ImportPar {

        public int type;
        public byte[] shpFile;
        public byte[] dpfFile;
        public String serverName;
        public String port;
        public String database;
        public String dbUserName;
        public String dbPassword;
        public String kebeleID;
        public int project;
        public int migrateStage;
        public String userName;
        public int defaultTeam = 99;
    }

    /**
     * Two-way converter: mapValue turns a source value into a local one, and reverseMap turns a
     * local value back into every matching source value. This base class answers null for
     * reverseMap.
     */
    public static abstract class ValueMapper {

        /**
         * Callers in this file pass the result of the code mappers to Integer.parseInt, so those
         * mappers return digit strings or '-1'.
         */
        public abstract String mapValue(String val);

        public String[] reverseMap(String val) {
            return null;
        }

        /**
         * Returns the single candidate from reverseMap, or null when there are none or several. It
         * reads the array's length, so it needs a reverseMap that returns an array rather than
         * null.
         */
        public String reverseMapSingle(String val) {
            String[] ret = reverseMap(val);
            if (ret.length != 1) {
                return null;
            }
            return ret[0];
        }

        /**
         * Chains two mappers: source maps val to the local value, then target's reverseMap turns
         * that into target's values. A value in source's format thus ends up in target's format.
         */
        public static String[] combinedMap(String val, ValueMapper source, ValueMapper target) {
            var val1 = source.mapValue(val);
            return target.reverseMap(val1);
        }

        /**
         * Same chain, but yields null unless target has exactly one candidate.
         */
        public static String combinedMapUnique(String val, ValueMapper source, ValueMapper target) {
            var val1 = source.mapValue(val);
            return target.reverseMapSingle(val1);
        }
    }

    /**
     * Mapping read once from a two-column table, keyed by ext_value (source) with mr_value (local)
     * as the value. Lookups scan every entry and compare case-insensitively, so each call is
     * linear in the table's size.
     */
    public static class LookupValueMapper extends ValueMapper {

        public HashMap<String, String> map = new HashMap<>();
        String def;

        public LookupValueMapper(Connection con, String table, String defVal) throws SQLException {

            // The table name is part of the SQL text rather than a bound parameter, because JDBC
            // parameters cannot stand for table names.
            PreparedStatement ps = con.prepareStatement("Select mr_value,ext_value from " + table);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Rows with the same ext_value overwrite each other, so the last one read wins.
                // Keys differing only in case are kept apart, and mapValue returns whichever the
                // scan meets first.
                map.put(rs.getString(2), rs.getString(1));
            }
            def = defVal;
        }

        @Override
        public String mapValue(String val) {
            // A null source value gives the default, such as '-1' for the F06 code tables.
            if (val == null) {
                return def;
            }
            for (var kv : map.entrySet()) {
                if (kv.getKey().toLowerCase().equals(val.toLowerCase())) {
                    return kv.getValue();
                }
            }
            return def;
        }

        @Override
        public String[] reverseMap(String val) {
            // Collects every ext_value whose mr_value matches, ignoring case. An empty array means
            // no source value maps there, which islaKebeleFilter treats as an error.
            ArrayList<String> ret = new ArrayList<>();
            for (var kv : map.entrySet()) {
                if (kv.getValue().toLowerCase().equals(val.toLowerCase())) {
                    ret.add(kv.getKey());
                }
            }
            return ret.toArray(new String[0]);
        }
    }

    /**
     * matches() must cover the whole trimmed text, so '1999' and '99' qualify as a bare year but
     * '199' and '1999-1' do not.
     */
    public static Pattern yearOnlyPattern = Pattern.compile("(\\d{4})|(\\d{2})");
    public static Pattern dayMonthYearPattern = Pattern.compile("(\\d{4})|(\\d{2})");
    /**
     * Plain digits with no sign or decimal point, as used by parseLookInteger.
     */
    public static Pattern digitPattern = Pattern.compile("\\d{1,}");
    /**
     * Turns an Ethiopian-calendar year or date into Gregorian epoch milliseconds, returned as a
     * decimal string for Long.parseLong. Empty, out-of-range or unreadable input yields the
     * current time instead of failing, so a missing date never rejects a record.
     */
    public static ValueMapper ethiopianDateMapper = new ValueMapper() {
        @Override
        public String mapValue(String val) {
            var now = new Date();
            var etNow = EthiopianCalendar.ToEth(now);
            String def = Long.toString(now.getTime());
            if (MRStringUtil.isNullOrEmpty(val)) {
                return def;
            }
            val = val.trim();
            if (yearOnlyPattern.matcher(val).matches()) {
                //make sure is year
                int year = Integer.parseInt(val);
                // Two-digit years are windowed against the current Ethiopian year. Values up to
                // etNow.Year - 2000 get 2000 added, and other values under 100 get 1900. With
                // etNow.Year - 2000 equal to 16, '12' gives 2012 and '45' gives 1945; four-digit
                // years pass through unchanged.
                if (year <= etNow.Year - 2000) {
                    year += 2000;
                } else if (year < 100) {
                    year += 1900;
                }
                // A year before 1000 or after the current Ethiopian year falls back to now.
                // Otherwise the first day of that year's first month is converted.
                if (year < 1000 || year > etNow.Year) {
                    return def;
                }
                return Long.toString(EthiopianCalendar.ToGrig(new EthiopianCalendar(1, 1, year)).GridDate().getTime());
            } else {
                //make sure is date
                var d = EthiopianCalendar.TryParse(val, true);
                if (d == null) {
                    return def;
                }
                return Long.toString(EthiopianCalendar.ToGrig(d).GridDate().getTime());
            }
        }
    };

    /**
     * Maps 'M' to '1' and 'F' to '2' in either case; null and anything else give '-1'. The results
     * are strings so they can go through Integer.parseInt at the call sites.
     */
    static ValueMapper mfSexMapper = new ValueMapper() {

        @Override
        public String mapValue(String val) {
            if (val == null) {
                return "-1";
            }
            switch (val.toUpperCase()) {
                case "M":
                    return "1";
                case "F":
                    return "2";
                default:
                    return "-1";
            }
        }
    };

    /**
     * Parses a code column leniently: null, empty, or anything other than plain digits after
     * trimming gives def. So ' 12 ' is 12, while '1.5', '-3' and 'n/a' give def. Digits too large
     * for an int still reach Integer.parseInt and throw NumberFormatException, which the shapefile
     * importers record as a record error.
     */
    public static int parseLookInteger(String val, int def) {
        if (MRStringUtil.isNullOrEmpty(val)) {
            return def;
        }
        if (!digitPattern.matcher(val.trim()).matches()) {
            return def;
        }
        return Integer.parseInt(val.trim());
    }

    /**
     * Uses -1 as the default for a missing or non-numeric code.
     */
    public static int parseLookInteger(String val) {
        return parseLookInteger(val, -1);
    }

    /**
     * Loads every ISLA-to-local lookup table from the vm_f06 schema on the given connection, so
     * later mapping needs no database access. Code tables default to '-1' so their results can be
     * parsed, while the geographic tables default to null.
     */
    public static class F06Mapper {

        public ValueMapper acquisitiontype;
        public ValueMapper holdingtype;
        public ValueMapper landusetype;
        public ValueMapper soilfertilitytype;
        public ValueMapper region;
        public ValueMapper zone;
        public ValueMapper woreda;
        public ValueMapper kebele;

        public ValueMapper sexMapper = mfSexMapper;

        public F06Mapper(Connection con) throws SQLException {
            acquisitiontype = new LookupValueMapper(con, "vm_f06.acquisitiontype", "-1");
            holdingtype = new LookupValueMapper(con, "vm_f06.holdingtype", "-1");
            landusetype = new LookupValueMapper(con, "vm_f06.landusetype", "-1");
            soilfertilitytype = new LookupValueMapper(con, "vm_f06.soilfertilitytype", "-1");
            region = new LookupValueMapper(con, "vm_f06.region", null);
            zone = new LookupValueMapper(con, "vm_f06.zone", null);
            woreda = new LookupValueMapper(con, "vm_f06.woreda", null);
            kebele = new LookupValueMapper(con, "vm_f06.kebele", null);
        }
    }

    /**
     * Reads an uploaded shapefile record by record. The constructor writes the bytes to a uniquely
     * named .shp/.dbf pair under tmp/, and processFile opens them with GeoTools. For each feature,
     * processFile exposes attributes and geometry through getAttribute, jtsGeom and pgGeom and
     * calls processRecord. The per-feature fields are overwritten for every record, so the getters
     * are meaningful only inside processRecord.
     */
    public static abstract class ShapeProcessor {

        String tmpFile;

        Geometry _jtsGeom = null;
        Collection<Property> prop = null;

        /**
         * Feature count set by processFile before the first record; it stays zero until then.
         */
        int nrecords;

        public int size() {
            return nrecords;
        }

        /**
         * Converts the current feature's geometry to a PostGIS value through GISUtils, or returns
         * null when the feature has none.
         */
        protected PGgeometry pgGeom() throws SQLException {
            if (_jtsGeom == null) {
                return null;
            }
            return GISUtils.toPGGeometry(_jtsGeom);
        }

        public Geometry jtsGeom() {
            return _jtsGeom;
        }

        /**
         * Finds a property by name, ignoring case, and returns its value as trimmed text. The
         * result is null when there is no current record, no such property, or a null value.
         * Numbers come back in their toString form, so callers parse them.
         */
        public String getAttribute(String atr) {
            if (prop == null) {
                return null;
            }
            for (var p : prop) {
                if (p.getName().toString().toLowerCase().equals(atr.toLowerCase())) {
                    var val = p.getValue();
                    if (val == null) {
                        return null;
                    }
                    return val.toString().trim();
                }
            }
            return null;
        }

        public ShapeProcessor(byte[] shp, byte[] dbf) throws FileNotFoundException, IOException {
            // The random UUID gives each processor its own file pair. The tmp directory must
            // already exist, or FileOutputStream throws FileNotFoundException.
            tmpFile = "tmp/" + UUID.randomUUID().toString();
            try (FileOutputStream shapeOut = new FileOutputStream(tmpFile + ".shp");
                    FileOutputStream dbfOut = new FileOutputStream(tmpFile + ".dbf")) {
                IOUtils.write(shp, shapeOut);
                IOUtils.write(dbf, dbfOut);
            }
        }

        public void processFile() throws IOException {
            ShapefileDataStore ds = null;
            FeatureIterator<SimpleFeature> it = null;
            try {
                // The store is opened from the .dbf path, and its text attributes are decoded as
                // UTF-8.
                ds = new ShapefileDataStore(new File(tmpFile + ".dbf").toURI().toURL());
                ds.setCharset(StandardCharsets.UTF_8);
                FeatureSource<SimpleFeatureType, SimpleFeature> fs = ds.getFeatureSource();
                FeatureCollection<SimpleFeatureType, SimpleFeature> fc = fs.getFeatures();
                it = fc.features();
                // nrecords is known before the loop, so processRecord can report progress against
                // size().
                nrecords = fc.size();
                int rec = 0;
                while (it.hasNext()) {
                    SimpleFeature sf = it.next();
                    try {
                        prop = sf.getProperties();
                        _jtsGeom = (Geometry) sf.getDefaultGeometry();
                        // A false return stops reading early; the finally block still closes the
                        // iterator, disposes the store and deletes both files.
                        if (!processRecord(rec)) {
                            return;
                        }

                    } catch (Exception ex) {
                        // An exception from one record goes to handleError, and the loop continues
                        // with the next index.
                        handleError(rec, ex);
                    }
                    rec++;
                }
            } finally {
                if (it != null) {
                    it.close();
                }
                if (ds != null) {
                    ds.dispose();
                }
                // The temporary files are removed whether reading finished, stopped or threw.
                new File(tmpFile + ".shp").delete();
                new File(tmpFile + ".dbf").delete();
            }
        }

        /**
         * Called once per feature with its zero-based index, after the attributes and geometry of
         * that feature are in place. Return false to stop the whole file.
         */
        public abstract boolean processRecord(int rec) throws Exception;

        /**
         * Does nothing by default, so errors thrown by processRecord are dropped unless a subclass
         * overrides this.
         */
        public void handleError(int rec, Exception ex) {
        }
    }

    /**
     * Keeps every feature in memory as a ShapeRecord holding its geometry and the values of the
     * columns named in the constructor, in that order.
     */
    static class LoadShapeFile extends ShapeProcessor {

        public class ShapeRecord {

            Geometry _jtsGeom;
            Object[] _atr;

            private ShapeRecord(Geometry jtsGeom, Object[] atrs) {
                _jtsGeom = jtsGeom;
                _atr = atrs;
            }

            /**
             * Column names are compared in lower case. An unknown column throws
             * IllegalArgumentException instead of returning null, so a null result means the
             * column exists but holds no value.
             */
            public Object attribute(String col) {
                col = col.toLowerCase();
                if (_cols.containsKey(col)) {
                    return _atr[_cols.get(col)];
                }
                throw new IllegalArgumentException("Invalid attribute name:" + col);
            }
        }

        public ArrayList<ShapeRecord> recs = new ArrayList<>();
        HashMap<String, Integer> _cols = new HashMap<>();

        @Override
        public boolean processRecord(int rec) throws Exception {
            // Each attribute goes to the index its column received in the constructor: columns
            // {'A','B'} give atrs[0] for 'a' and atrs[1] for 'b'.
            Object[] atrs = new Object[_cols.size()];
            for (var e : _cols.entrySet()) {
                atrs[e.getValue()] = super.getAttribute(e.getKey());
            }
            ShapeRecord sh = new ShapeRecord(super.jtsGeom(), atrs);
            recs.add(sh);
            return true;
        }

        public LoadShapeFile(byte[] shp, byte[] dbf, String[] cols) throws IOException {
            super(shp, dbf);
            int index = 0;
            for (var c : cols) {
                _cols.put(c.toLowerCase(), index++);
            }
        }

        /**
         * Reads the whole file; recs is complete when this returns.
         */
        public void loadData() throws IOException {
            super.processFile();
        }
    }

    /**
     * Checked first by mapF05, keyed by table name and source code, e.g. 'landusetypes_3'. It is
     * static, so its contents are shared by every worker.
     */
    static HashMap<String, Integer> f05MapCache = new HashMap<>();

    /**
     * Translates an F05 code into the local code that has the same text. It reads textvalue for
     * the code from liftCon's table, then looks up the code whose trimmed textvalue equals it in
     * thisCon's table of the same name. A missing source code, or text with no local match, throws
     * IllegalStateException, which doF05 records as an error for that parcel.
     */
    static int mapF05(String table, Connection thisCon, Connection liftCon, int value) throws SQLException {
        String cache_key = table + "_" + value;
        // A cache hit skips both queries.
        if (f05MapCache.containsKey(cache_key)) {
            return f05MapCache.get(cache_key);
        }

        PreparedStatement ps = liftCon.prepareStatement("Select textvalue from public." + table + " where code=?");
        ps.setInt(1, value);
        ResultSet rs = ps.executeQuery();
        try {
            if (rs.next()) {
                String txtVal = rs.getString(1);
                // The local side is compared after trim and the source text is trimmed before
                // binding, so trailing spaces in either database do not block a match.
                var ps2 = thisCon.prepareStatement("Select code from public." + table + " where trim(textvalue)=?");
                ps2.setString(1, txtVal.trim());
                try (var rsmr = ps2.executeQuery()) {
                    if (rsmr.next()) {
                        return rsmr.getInt(1);
                    }
                    throw new IllegalStateException("Could not map " + value + " (" + table + "). A matching value couldn't be found in WELRATIA");
                }
            }
            throw new IllegalStateException("Could not map " + value + " (" + table + "). The value in F05 source database appears invalid");
        } finally {
            rs.close();
        }
    }
    /**
     * Same mapping as mfSexMapper, using lower case: 'm' to '1', 'f' to '2', everything else '-1'.
     */
    public static ValueMapper f05SexMapper = new ValueMapper() {

        @Override
        public String mapValue(String val) {
            if (val == null) {
                return "-1";
            }
            switch (val.toLowerCase()) {
                case "m":
                    return "1";
                case "f":
                    return "2";
                default:
                    return "-1";
            }
        }
    };

    /**
     * Imports every active parcel of one kebele from an F05 PostgreSQL database. It counts the
     * distinct UPIs first for progress, then loads each UPI's geometry, parcel row, individual
     * holders, guardians and organization holder. It builds the holding and saves the parcel under
     * a UPI formatted from par.kebeleID. Per-UPI failures go to errorList, while connection and
     * count failures propagate to run.
     */
    private void doF05(ImportPar par) throws FileNotFoundException, IOException, SQLException {
        try (Connection conLift = DriverManager.getConnection("jdbc:postgresql://" + par.serverName + ":" + par.port + "/" + par.database, par.dbUserName, par.dbPassword);
                Connection thisCon = DBUtil.getConnection2()) {
            if (stopRequested) {
                return;
            }

            // One leading zero is stripped before matching, e.g. '0401' becomes '401'. left(upi,?)
            // then compares exactly that many leading characters of each source UPI.
            var liftKebele = par.kebeleID.charAt(0) == '0' ? par.kebeleID.substring(1) : par.kebeleID;
            // Per UPI, the highest stage and the latest registeredon are taken independently. The
            // parcel query below needs a single row with both values, so when they come from
            // different rows, parcel stays null and the UPI is reported as 'Couldn't load parcel
            // data'.
            String parcelsSql = "select upi,max(stage) as s,max(registeredon) ro from public.parcel where left(upi,?)=? and status='active' group by upi";
            String countSql = "Select count(*) from (" + parcelsSql + ") t";
            int nrec = 0;
            PreparedStatement stCount = conLift.prepareStatement(countSql);
            stCount.setInt(1, liftKebele.length());
            stCount.setString(2, liftKebele);
            try (ResultSet rsCount = stCount.executeQuery()) {
                if (stopRequested) {
                    return;
                }
                rsCount.next();
                nrec = rsCount.getInt(1);
                // More than 99999 UPIs aborts the run before any parcel is saved; the exception
                // reaches run, which sets status 4.
                if (nrec > 99999) {
                    throw new IllegalArgumentException("Too many parcels (" + nrec + ") found in F05 source database. ");
                }
            }
            int nok = 0;
            int n = 0;
            HashMap<Integer, ParcelRegistrationData> processed = new HashMap<>();
            // Statements are prepared once and rebound for every UPI. The holder and guardian
            // queries use rows from the highest stage of their own table for that UPI, independent
            // of the parcel's stage.
            var stParcel = conLift.prepareStatement("Select * from public.parcel where status='active' and upi=? and stage=? and registeredon=?");
            var stDispute = conLift.prepareStatement("Select * from public.dispute where status='active' and upi=? and stage=(Select max(stage) from public.dispute where upi=?) order by registeredon desc");
            var stGuardian = conLift.prepareStatement("Select * from public.guardian where status='active' and upi=? and stage=(Select max(stage) from public.guardian where upi=?) order by registeredon desc");
            var stIndividualholder = conLift.prepareStatement("Select * from public.individualholder where status='active' and upi=? and stage=(Select max(stage) from public.individualholder where upi=?) order by registeredon");
            var stOrganizationholder = conLift.prepareStatement("Select * from public.organizationholder where status='active' and upi=? and stage=(Select max(stage) from public.organizationholder where upi=?) order by registeredon");
            var stPwi = conLift.prepareStatement("Select * from public.personwithinterest where status='active' and upi=? and stage=(Select max(stage) from public.personwithinterest where upi=?) order by registeredon");
            var stGIS = conLift.prepareStatement("Select the_geom,ST_Area(the_geom) as a from public.gis where parcel_id=? and kebele_code=?");
            PreparedStatement stIndex = conLift.prepareStatement(parcelsSql);
            stIndex.setInt(1, liftKebele.length());
            stIndex.setString(2, liftKebele);
            try (ResultSet rsIndex = stIndex.executeQuery()) {
                if (stopRequested) {
                    return;
                }
                while (rsIndex.next()) {
                    if (stopRequested) {
                        return;
                    }
                    try {
                        n++;
                        String upi = rsIndex.getString(1);
                        int stage = rsIndex.getInt(2);
                        var reg = rsIndex.getTimestamp(3);
                        // The last five characters of the UPI are taken as the parcel serial, e.g.
                        // a UPI ending in '00123' gives 123. A non-numeric tail throws
                        // NumberFormatException, and the UPI is counted as an error.
                        int parcelSerialNo = Integer.parseInt(upi.substring(upi.length() - 5));
                        String recID = "upi: " + upi + " , stage: " + stage + ", registered on: " + reg;
                        PGgeometry geom = null;
                        double geomArea = 0;
                        stGIS.setInt(1, parcelSerialNo);
                        // gis rows are matched by serial number and numeric kebele code, not by
                        // UPI. A second geometry row for the parcel is an error, and a value that
                        // is not a PGgeometry leaves geom null.
                        stGIS.setInt(2, Integer.parseInt(liftKebele));
                        try (var rsGIS = stGIS.executeQuery()) {
                            while (rsGIS.next()) {
                                if (geom != null) {
                                    throw new IllegalStateException("Multiple gis record found f05 upi: " + upi);
                                }
                                var obj = rsGIS.getObject(1);
                                if (obj instanceof PGgeometry) {
                                    // The geometry passes through GISUtils.toMEPolygon before
                                    // conversion. Its ST_Area then replaces the area stored on the
                                    // parcel row.
                                    geom = GISUtils.toPGGeometry(GISUtils.toMEPolygon((PGgeometry) obj));
                                    geomArea = rsGIS.getDouble(2);
                                }
                            }
                        }
                        ParcelRegistrationData.Parcel parcel = null;
                        stParcel.setString(1, upi);
                        stParcel.setInt(2, stage);
                        stParcel.setTimestamp(3, reg);
                        try (ResultSet rsParcel = stParcel.executeQuery()) {
                            while (rsParcel.next()) {
                                if (parcel != null) {
                                    throw new IllegalStateException("Multiple parcel from f05 source. " + recID);
                                }
                                parcel = new ParcelRegistrationData.Parcel();
                                parcel.acquisitionYear = rsParcel.getInt("acquisitionyear");
                                parcel.area = geom == null ? rsParcel.getDouble("area") : geomArea;
                                parcel.certificateNo = rsParcel.getString("certificateno");
                                if (MRStringUtil.isNullOrEmpty(parcel.certificateNo)) {
                                    parcel.certificateNo = "-";
                                }
                                parcel.currentLandUse = mapF05("landusetypes", thisCon, conLift, rsParcel.getInt("landusetype"));
                                parcel.encumbrance = mapF05("encumbrancetypes", thisCon, conLift, rsParcel.getInt("encumbrancetype"));
                                parcel.holdingType = mapF05("holdingtypes", thisCon, conLift, rsParcel.getInt("holdingtype"));
                                parcel.meansofAcquisition = mapF05("acquisitiontypes", thisCon, conLift, rsParcel.getInt("acquisitiontype"));
                                parcel.orthMapSheetNo = rsParcel.getString("mapsheetno");
                                parcel.soilFertility = mapF05("soilfertilitytypes", thisCon, conLift, rsParcel.getInt("soilfertilitytype"));
                                // stage comes from the request; the source stage only selects
                                // which row is read.
                                parcel.stage = par.migrateStage;
                                var date = rsParcel.getString("surveydate");
                                // An unreadable survey date leaves the survey date unset rather
                                // than failing the UPI.
                                var et = EthiopianCalendar.TryParse(date, true);
                                if (et != null) {
                                    parcel.setSurveyDate(EthiopianCalendar.ToGrig(et).GridDate().getTime());
                                }
                                parcel.teamInfo = 99;
                                // The local UPI is formatted from the request's kebeleID, not the
                                // stripped one, together with the serial taken from the source
                                // UPI.
                                parcel.upi = ParcelRegistrationData.Parcel.formatUpi(par.kebeleID, parcelSerialNo);
                            }
                        }
                        if (parcel == null) {
                            throw new IllegalStateException("Couldn't load parcel data for " + recID);
                        }
                        ArrayList<ParcelRegistrationData.Person> individualHolders = new ArrayList<>();
                        stIndividualholder.setString(1, upi);
                        stIndividualholder.setString(2, upi);
                        try (ResultSet rsPerson = stIndividualholder.executeQuery()) {
                            while (rsPerson.next()) {
                                var person = new ParcelRegistrationData.Person();
                                var etDate = EthiopianCalendar.TryParse(rsPerson.getString("dateofbirth"), true);
                                if (etDate != null) {
                                    person.setBirthDate(EthiopianCalendar.ToGrig(etDate).GridDate().getTime());
                                }
                                person.familyRelation = mapF05("familyroletypes", thisCon, conLift, rsPerson.getInt("familyrole"));
                                person.name = rsPerson.getString("firstname");
                                person.fatherName = rsPerson.getString("fathersname");
                                person.grandFatherName = rsPerson.getString("grandfathersname");
                                // Source booleans are stored as 2 for true and 1 for false.
                                person.hasPhysicalImprovment = rsPerson.getBoolean("physicalimpairment") ? 2 : 1;
                                person.isOrphan = rsPerson.getBoolean("isorphan") ? 2 : 1;
                                // An unknown or missing sex becomes -1 through f05SexMapper.
                                person.sex = Integer.parseInt(f05SexMapper.mapValue(rsPerson.getString("sex")));
                                individualHolders.add(person);
                            }
                        }
                        ArrayList<ParcelRegistrationData.Person> guardians = new ArrayList<>();
                        stGuardian.setString(1, upi);
                        stGuardian.setString(2, upi);
                        try (ResultSet rsGuardian = stGuardian.executeQuery()) {
                            while (rsGuardian.next()) {
                                var person = new ParcelRegistrationData.Person();
                                var etDate = EthiopianCalendar.TryParse(rsGuardian.getString("dateofbirth"), true);
                                if (etDate != null) {
                                    person.setBirthDate(EthiopianCalendar.ToGrig(etDate).GridDate().getTime());
                                }
                                person.familyRelation = mapF05("familyroletypes", thisCon, conLift, rsGuardian.getInt("familyrole"));
                                person.name = rsGuardian.getString("firstname");
                                person.fatherName = rsGuardian.getString("fathersname");
                                person.grandFatherName = rsGuardian.getString("grandfathersname");
                                person.sex = Integer.parseInt(f05SexMapper.mapValue(rsGuardian.getString("sex")));
                                guardians.add(person);
                            }
                        }
                        ParcelRegistrationData.Organization org1 = null;
                        stOrganizationholder.setString(1, upi);
                        stOrganizationholder.setString(2, upi);
                        try (ResultSet rsOrg = stOrganizationholder.executeQuery()) {
                            while (rsOrg.next()) {
                                var thisOrg = new ParcelRegistrationData.Organization();
                                thisOrg.name = rsOrg.getString("organizationname");
                                // A second organization row rejects the whole UPI.
                                if (org1 != null) {
                                    throw new IllegalStateException("Multiple organization holders per parcel not supported");
                                }
                                org1 = thisOrg;
                            }
                        }
                        var data = new ParcelRegistrationData();
                        if (individualHolders.size() > 0) {
                            // Every individual holder gets the first guardian row, which is the
                            // latest registered, since the guardian query orders by registeredon
                            // descending.
                            if (guardians.size() > 0) {
                                for (var p : individualHolders) {
                                    p.guardian = guardians.get(0);
                                }
                            }
                            if (individualHolders.size() > 1) {
                                // Several individual holders share equally; with three holders,
                                // each gets numerator 1 and denominator 3.
                                data.holding.group = new ParcelRegistrationData.GroupMember[individualHolders.size()];
                                for (int i = 0; i < data.holding.group.length; i++) {
                                    data.holding.group[i] = new ParcelRegistrationData.GroupMember();
                                    data.holding.group[i].member = individualHolders.get(i);
                                    data.holding.group[i].numerator = 1;
                                    data.holding.group[i].denumerator = data.holding.group.length;
                                }
                            } else {
                                data.holding.person = individualHolders.get(0);
                            }
                        } else if (org1 != null) {
                            data.holding.org = org1;
                        } else {
                            throw new IllegalStateException("No holding information found for " + recID);
                        }
                        data.parcel = parcel;
                        data.parcel.project = par.project;
                        data.parcel.dataFormat = par.type;
                        // nok grows only after a successful save, so a failed save leaves it
                        // unchanged and the message lands in errorList.
                        Repository2.saveParcelWithGeometry(par.userName, data, geom);
                        nok++;
                    } catch (Exception ex) {
                        errorList.add(ex.getMessage());

                    } finally {
                        // The update runs in finally, so failed UPIs also advance n. progress is
                        // n/nrec whether or not a shapefile was sent.
                        synchronized (this) {
                            status = 2;
                            status_message = n + "/" + nrec + " F05 parcels  processed. " + nok + " ok, " + errorList.size() + " errors";
                            if (par.shpFile == null) {
                                progress = (double) n / nrec;
                            } else {
                                progress = (double) n / nrec;
                            }
                        }
                    }
                }
            }
            // Reached only when the loop ends without a stop request; a stop returns early, and
            // run's finally then sets status 3.
            synchronized (this) {
                status = 3;
                status_message = n + "/" + nrec + " F05 parcels  processed. " + nok + " ok, " + errorList.size() + " errors";
            }
        }
    }

    /**
     * Geometry and two shapefile attributes for one ISLA parcel, stored by loadF06Shapes under its
     * 'property/parcel' key. Missing attributes stay null; others are kept as their toString text.
     */
    static class ISLAShapeFileRecord {

        public PGgeometry geom;
        public String teamID;
        public String sheetNo;

        private ISLAShapeFileRecord(PGgeometry g, Object teamNo, Object sheetNo) {
            geom = g;
            if (teamNo == null) {
                teamID = null;
            } else {
                teamID = teamNo.toString();
            }
            if (sheetNo == null) {
                this.sheetNo = null;
            } else {
                this.sheetNo = sheetNo.toString();
            }
        }
    }

    /**
     * The ISLA filter on WOREDAID and KEBELEID for the kebele's vm_f06 keys (R-Z-W-K), whose
     * values it adds to kbsPars; a kebele with no mapping is refused.
     */
    static String islaKebeleFilter(F06Mapper mapper, String kebeleID, ArrayList<String> kbsPars) {
        // A local kebele may map back to several ISLA keys, and each key adds one OR term.
        String[] islaKeb = mapper.kebele.reverseMap(kebeleID);
        if (ArrayUtils.isEmpty(islaKeb)) {
            throw new IllegalArgumentException("Couldn't map WELRATIA kebele " + kebeleID + " to ISLA kebele");
        }
        String kbs = null;
        for (var k : islaKeb) {
            // Each key is split on '-', and parts 2 and 3 are bound as woreda and kebele IDs, e.g.
            // '04-01-12-003' binds '12' and '003'. Keys with fewer than four parts throw
            // ArrayIndexOutOfBoundsException.
            var wid = k.split("-");
            kbs = MRStringUtil.appendStringList(kbs, " OR ", "WOREDAID=? AND KEBELEID=?");
            kbsPars.add(wid[2]);
            kbsPars.add(wid[3]);
        }
        // The parentheses keep the OR terms together when the caller prefixes 'VALID=1 AND',
        // because AND binds tighter than OR in SQL.
        return "(" + kbs + ")";
    }

    /**
     * Binds pars in order starting at parameter 1, so the list order must follow the order of the
     * ? markers in the filter.
     */
    static void bindStringParams(PreparedStatement ps, ArrayList<String> pars) throws SQLException {
        for (int i = 0; i < pars.size(); i++) {
            ps.setString(i + 1, pars.get(i));
        }
    }

    /**
     * Imports one kebele from an ISLA SQL Server database. Shapes are loaded first, then lookups
     * from the local database, then PROPERTY rows in KEBELEID, PROPERTYID order. For each property
     * it reads the parcels, the single active holding and the holders, then saves every parcel
     * with the same holding and its own matched geometry. A property that fails before saving adds
     * one message to errorList and stores none of its parcels.
     */
    private void doF06(ImportPar par) throws FileNotFoundException, IOException, SQLException {
        HashMap<String, ISLAShapeFileRecord> geometry = null;

        // geometry stays null when no shapefile was uploaded; the parcels then get no geometry and
        // an empty map sheet number.
        geometry = loadF06Shapes(this, par, geometry);

        F06Mapper mapper;
        WELRATIALookups lu;
        // The local connection is closed once the lookups are built; the F06 mapper keeps its
        // tables in memory.
        try (var con = DBUtil.getConnection2()) {
            mapper = new F06Mapper(con);
            lu = new WELRATIALookups(con);
        }
        Properties islaProps = new Properties();
        islaProps.setProperty("databaseName", par.database);
        islaProps.setProperty("user", par.dbUserName);
        islaProps.setProperty("password", par.dbPassword);
        // Always connects on port 1433 with the database name and credentials passed as
        // properties.
        try (Connection con1 = DriverManager.getConnection("jdbc:sqlserver://" + par.serverName + ":1433", islaProps)) {
            if (stopRequested) {
                return;
            }
            ArrayList<String> kbsPars = new ArrayList<>();
            String kbs = islaKebeleFilter(mapper, par.kebeleID, kbsPars);
            // The count is of PARCEL rows, and n below counts parcel rows too, so n/nrec tracks
            // parcels rather than properties.
            String sql = "Select count(*) from PARCEL where VALID=1 AND "+kbs;
            int nrec = 0;
            int n = 0;
            PreparedStatement stCount = con1.prepareStatement(sql);
            bindStringParams(stCount, kbsPars);
            try (ResultSet rsCount = stCount.executeQuery()) {
                if (stopRequested) {
                    return;
                }
                rsCount.next();
                nrec = rsCount.getInt(1);
                if (nrec > 99999) {
                    throw new IllegalArgumentException("Too many parcels (" + nrec + ") found in ISLA database. ");
                }
            }

            int nok = 0;
            HashMap<Integer, ParcelRegistrationData> processed = new HashMap<>();

            // The same filter is bound again with the same parameter list for the property query.
            PreparedStatement ps = con1.prepareStatement("Select * from PROPERTY where VALID=1 AND " + kbs + " order by KEBELEID,PROPERTYID");
            bindStringParams(ps, kbsPars);
            try (ResultSet rsProperty = ps.executeQuery()) {
                while (rsProperty.next()) {
                    if (stopRequested) {
                        return;
                    }
                    try {
                        // PROPERTY_UID keys the parcel, holding and holder queries below. The
                        // holding type is mapped once per property from PROPERTY_TYPE_CODE and is
                        // -1 when unmapped.
                        String propuid = rsProperty.getString("PROPERTY_UID");
                        // holding                             
                        var holdingType = Integer.parseInt(mapper.holdingtype.mapValue(rsProperty.getString("PROPERTY_TYPE_CODE")));

                        // Parcel
                        var parcels = new ArrayList<ParcelRegistrationData.Parcel>();
                        var parcelGeoms = new ArrayList<ISLAShapeFileRecord>();
                        // islaupi joins region, zone, woreda and kebele with '-' for use in the
                        // remark. The statement is closed by the try-with-resources that follows.
                        var ps1=con1.prepareStatement("Select REGIONID+'-'+ZONEID+'-'+cast(WOREDAID as varchar(10))+'-'+cast(KEBELEID as varchar(10)) as islaupi,* from PARCEL where VALID=1 AND  PROPERTY_UID=? order by PARCELID");
                        ps1.setString(1, propuid);
                        try (ps1; ResultSet rsParcel = ps1.executeQuery()) {
                            while (rsParcel.next()) {
                                // n counts parcels across all properties, including parcels of
                                // properties that later fail.
                                n++;
                                
                                // The key uses getInt on both IDs, dropping leading zeros, which
                                // matches the normalized keys built in loadF06Shapes.
                                String islaParcelID = rsProperty.getInt("PROPERTYID") + "/" + rsParcel.getInt("PARCELID");
                                ISLAShapeFileRecord shapeRec = null;
                                if (geometry != null) {
                                    if (geometry.containsKey(islaParcelID)) {
                                        shapeRec = geometry.get(islaParcelID);
                                    }
                                }
                                var parcel = new ParcelRegistrationData.Parcel();
                                // Serial numbers continue from the parcels already saved. With nok
                                // at 10, this property's first parcel gets serial 11 and its
                                // second 12. Since nok grows only on save, a property rejected
                                // before saving uses up no numbers.
                                parcel.upi = ParcelRegistrationData.Parcel.formatUpi(par.kebeleID,nok + parcels.size() + 1);
                                parcel.acquisitionYear = 1980;

                                parcel.currentLandUse = Integer.parseInt(mapper.landusetype.mapValue(rsParcel.getString("LANDUSE_CODE")));

                                parcel.holdingOrderNo = rsParcel.getInt("PARCELID");
                                parcel.teamInfo = 99;
                                if (shapeRec != null) {
                                    parcel.orthMapSheetNo = shapeRec.sheetNo;
                                } else {
                                    parcel.orthMapSheetNo = "";
                                }
                                parcel.parcelAddress = normalizeISLAText(rsParcel.getString("LOCAL_NAME"));
                                parcel.remark = "Parcel imported from ISLA. Isla id: " + rsParcel.getString("islaupi") + "/" + islaParcelID;
                                parcel.soilFertility = Integer.parseInt(mapper.soilfertilitytype.mapValue(rsParcel.getString("LAND_FERTILITY")));
                                parcel.stage = par.migrateStage;

                                parcel.holdingType = holdingType;
                                parcel.encumbrance = lu.encumbrancetypes.getCode("None");
                                parcels.add(parcel);
                                parcelGeoms.add(shapeRec);
                            }
                        }
                        // skip starts true and the first holding row clears it. With zero rows it
                        // stays true; a second row sets it back with the 'multiple' reason. Either
                        // way the property is rejected.
                        boolean skip = true;
                        String skipReason = "Because valid holding found for PROPERTY_UID ";
                        java.sql.Date registrationDate = null;
                        int landAcquisitionType = -1;
                        String bookNo = null;
                        PreparedStatement ps2=con1.prepareStatement("Select * from HOLDING where ACTIVE=1 AND HOLDING_ID=1 and PROPERTY_UID=?");
                        ps2.setString(1, propuid);
                        try (ps2; ResultSet rsHolding = ps2.executeQuery()) {
                            while (rsHolding.next()) {
                                if (skip) {
                                    registrationDate = rsHolding.getDate("REGISTRATION_DATE");
                                    landAcquisitionType = Integer.parseInt(mapper.acquisitiontype.mapValue(rsHolding.getString("TRANSFER_CODE")));
                                    // An unmapped transfer code (-1) falls back to acquisition
                                    // type 1.
                                    if (landAcquisitionType == -1) {
                                        landAcquisitionType = 1;
                                    }
                                    bookNo = rsHolding.getString("HOLDINGBOOKNR");
                                    skip = false;
                                } else {
                                    skip = true;
                                    skipReason = "Because multiple holding found for PROPERTY_UID ";
                                }
                            }
                        }
                        if (skip) {
                            skipReason += propuid;
                            throw new IllegalStateException(skipReason);
                        }


                        //holders
                        var ind = new ArrayList<ParcelRegistrationData.GroupMember>();
                        // For an organization holding, only the last named holder row read is kept
                        // as the organization.
                        ParcelRegistrationData.Organization org1 = null;
                        PreparedStatement ps3=con1.prepareStatement("Select * from HOLDER where PROPERTY_UID=?");
                        ps3.setString(1, propuid);
                        try (ps3; ResultSet rsHolder = ps3.executeQuery()) {
                            while (rsHolder.next()) {
                                String name = normalizeISLAText(rsHolder.getString("NAME"));
                                String fatherName = normalizeISLAText(rsHolder.getString("FATH_NAME"));
                                String grandFatherName = normalizeISLAText(rsHolder.getString("GRA_FATH_NAME"));
                                java.sql.Date birthDate = rsHolder.getDate("BIRTH_DATE");
                                int sex = Integer.parseInt(mapper.sexMapper.mapValue(rsHolder.getString("SEX")));
                                int num = rsHolder.getInt("HOLDING_SHARE_REL");
                                int denum = rsHolder.getInt("HOLDING_SHARE_BASE");
                                String spouse = normalizeISLAText(rsHolder.getString("SPOUSE"));
                                String address1 = normalizeISLAText(rsHolder.getString("ADDRESS1"));
                                String address2 = normalizeISLAText(rsHolder.getString("ADDRESS2"));
                                String box = normalizeISLAText(rsHolder.getString("BOX"));
                                String town = normalizeISLAText(rsHolder.getString("TOWN"));
                                String guardian = normalizeISLAText(rsHolder.getString("GUARDIAN"));

                                // Holder rows whose name is empty or a placeholder are ignored, so
                                // they never create empty persons.
                                if (name == null) {
                                    continue;
                                }
                                // Holding type 1 collects individuals; any other type turns the
                                // named holder into the organization.
                                if (holdingType == 1) {

                                    var person = new ParcelRegistrationData.Person();
                                    person.name = name;
                                    person.fatherName = fatherName == null ? "" : fatherName;
                                    person.grandFatherName = grandFatherName == null ? "" : grandFatherName;
                                    // BIRTH_DATE must be present: a null date throws
                                    // NullPointerException, and the whole property is recorded as
                                    // an error.
                                    person.setBirthDate(birthDate.getTime());
                                    person.sex = sex;
                                    if (!MRStringUtil.isNullOrEmpty(address1)) {
                                        person.personAddress = address1;
                                    }
                                    if (!MRStringUtil.isNullOrEmpty(address2)) {
                                        // Address parts are joined with ', ' in the order
                                        // ADDRESS1, ADDRESS2, 'p.o.box' plus BOX, then TOWN.
                                        person.personAddress = MRStringUtil.appendStringList(person.personAddress, ", ", address2);
                                    }
                                    if (!MRStringUtil.isNullOrEmpty(box)) {
                                        person.personAddress = MRStringUtil.appendStringList(person.personAddress, ", ", "p.o.box " + box);
                                    }
                                    if (!MRStringUtil.isNullOrEmpty(town)) {
                                        person.personAddress = MRStringUtil.appendStringList(person.personAddress, ", ", town);
                                    }

                                    // Family role follows sex and whether a spouse is named. Sex 1
                                    // with a spouse is HUSBAND and without one is
                                    // MALE_HEADED_HOUSEHOLD; sex 2 gives WIFE or
                                    // FEMALE_HEADED_HOUSEHOLD; unknown sex gives NOT AVAILABLE.
                                    switch (person.sex) {
                                        case 1:
                                            person.familyRelation = lu.familyroletypes.getCode(spouse == null ? "MALE_HEADED_HOUSEHOLD" : "HUSBAND");
                                            break;
                                        case 2:
                                            person.familyRelation = lu.familyroletypes.getCode(spouse == null ? "FEMALE_HEADED_HOUSEHOLD" : "WIFE");
                                            break;
                                        default:
                                            person.familyRelation = lu.familyroletypes.getCode("NOT AVAILABLE");
                                            break;
                                    }
                                    if (!MRStringUtil.isNullOrEmpty(guardian)) {
                                        person.guardian = new ParcelRegistrationData.Person();
                                        // The guardian's birth date is set 30 years before the
                                        // holding's registration date, so registration year N
                                        // gives N-30.
                                        var c = Calendar.getInstance();
                                        c.setTime(registrationDate);
                                        c.add(Calendar.YEAR, -30);
                                        final long _30_years_old = c.getTimeInMillis();
                                        person.guardian.setBirthDate(_30_years_old);
                                        person.guardian.name = guardian;
                                    }
                                    var member = new ParcelRegistrationData.GroupMember();
                                    // Shares are taken directly from HOLDING_SHARE_REL over
                                    // HOLDING_SHARE_BASE.
                                    member.numerator = num;
                                    member.denumerator = denum;
                                    member.member = person;
                                    ind.add(member);
                                } else {
                                    org1 = new ParcelRegistrationData.Organization();
                                    org1.name = name;
                                    if (fatherName != null) {
                                        org1.name += " " + fatherName;
                                    }
                                    if (grandFatherName != null) {
                                        org1.name += " " + grandFatherName;
                                    }
                                    org1.orgType = lu.organizationtypes.getCode("OTHERS");
                                }
                            }
                        }
                        // An organization takes precedence over individuals when both were read.
                        if (org1 != null || ind.size() != 0) {
                            // commit data
                            var h = new ParcelRegistrationData.Holding();

                            if (org1 == null) {
                                if (ind.size() == 1) {
                                    // A single holder is stored as a person and its share values
                                    // are not kept; two or more holders keep their ISLA shares as
                                    // a group.
                                    h.person = ind.get(0).member;
                                } else {
                                    h.group = ind.toArray(new ParcelRegistrationData.GroupMember[0]);
                                }
                            } else {
                                h.org = org1;
                            }
                            // parcel
                            try (var mrcon = DBUtil.getConnection2()) {
                                int k = 0;
                                for (var p : parcels) {
                                    // Every parcel of the property takes the holding's
                                    // registration date as survey date, its acquisition type, and
                                    // its book number as certificate number.
                                    p.setSurveyDate(registrationDate.getTime());
                                    p.meansofAcquisition = landAcquisitionType;
                                    p.certificateNo = bookNo;

                                    var data = new ParcelRegistrationData();
                                    data.holding = h;
                                    data.parcel = p;
                                    // parcelGeoms lines up with parcels by index, with null where
                                    // no shape matched.
                                    var shapeRec = parcelGeoms.get(k++);
                                    data.parcel.project = par.project;
                                    data.parcel.dataFormat = par.type;
                                    Repository2.saveParcelWithGeometry(par.userName, data, shapeRec == null ? null : shapeRec.geom);
                                    nok++;
                                }
                            }
                        } else {
                            throw new IllegalArgumentException("Holder not found for PROPERTY_UID: " + propuid);
                        }
                        // Status is updated only after a property succeeds, so failures appear in
                        // the counts at the next success or in the final message.
                        synchronized (this) {
                            status = 2;
                            status_message = n + "/" + nrec + " ISLA parcels  processed. " + nok + " ok, " + errorList.size() + " errors";
                            if (par.shpFile == null) {
                                progress = (double) n / nrec;
                            } else {
                                // With a shapefile, shape loading used the first half of the bar,
                                // so parcels fill 0.5 to 1; halfway through, progress is 0.75.
                                progress = .5 + .5 * n / nrec;
                            }
                        }
                    } catch (Exception ex) {
                        errorList.add(ex.getMessage());
                    }
                }
            }
            synchronized (this) {
                status = 3;
                status_message = n + "/" + nrec + " ISLA parcels  processed. " + nok + " ok, " + errorList.size() + " errors";
            }
        }
    }

    /**
     * Reads the uploaded shapefile into a map from normalized 'property/parcel' code to geometry
     * and attributes. When no shapefile was sent, it returns the geometry argument unchanged.
     * Progress moves from 0 to 0.5 as records load, leaving the rest for the import.
     */
    public static HashMap<String, ISLAShapeFileRecord> loadF06Shapes(WelratiaWorker parent, ImportPar par, HashMap<String, ISLAShapeFileRecord> geometry) throws IOException {
        if (par.shpFile != null) {
            HashMap<String, ISLAShapeFileRecord> geometryFinal = new HashMap<>();
            synchronized (parent) {
                parent.status = 2;
                parent.status_message = "Loading shapefile";
            }
            ShapeProcessor proc = new ShapeProcessor(par.shpFile, par.dpfFile) {

                @Override
                public boolean processRecord(int rec) throws Exception {
                    if (parent.stopRequested) {
                        return false;
                    }
                    // Records without a usable HoldParcel code are skipped silently rather than
                    // counted as errors.
                    var parcelCode = super.getAttribute("HoldParcel");
                    if (parcelCode == null) {
                        return true;
                    }
                    // Splits on '/', backslash or '-', so '012-03' gives '012' and '03'; parts
                    // beyond the second are ignored.
                    var parts = parcelCode.split("[\\/\\\\-]"); //" / \ -"
                    if (parts.length < 2) {
                        return true;
                    }
                    var h = parts[0];
                    if (!h.matches("^[0-9]{1,}$")) {
                        return true;
                    }
                    var p = parts[1];
                    if (!p.matches("^[0-9]{1,}$")) {
                        return true;
                    }
                    // Parsing drops leading zeros, so '012-03' becomes '12/3', matching the
                    // integer-based key built in doF06. A later record with the same code replaces
                    // the earlier one.
                    parcelCode = Integer.parseInt(h) + "/" + Integer.parseInt(p);
                    try {
                        PGgeometry g = super.pgGeom();
                        geometryFinal.put(parcelCode, new ISLAShapeFileRecord(g, super.getAttribute("TeamNo"), super.getAttribute("FieldMapNo")));
                        parent.updateStatus(2, geometryFinal.size() + " shape records loaded", .5 * geometryFinal.size() / super.size());
                    } catch (SQLException ex) {
                        Logger.getLogger(DataImportWorker.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return true;
                }
            };
            proc.processFile();
            geometry = geometryFinal;
            synchronized (parent) {
                parent.status = 2;
                parent.status_message = geometry.size() + " shape records loaded";
            }
        }
        return geometry;
    }

    /**
     * Builds one registration from the current shape record for doSHIDF, reading it only through
     * the ShapeProcessor getters. Any exception it throws becomes that record's error message.
     */
    interface SHIDFProcessor {

        ParcelRegistrationData buildData(ShapeProcessor shape) throws Exception;
    }

    /**
     * Shared driver for the shapefile formats 1 to 4. For each feature it asks processor for a
     * registration and stamps project and data format from par. It skips the record when a parcel
     * with that UPI already exists, and otherwise saves it with the feature's geometry.
     */
    private void doSHIDF(ImportPar par, SHIDFProcessor processor) throws FileNotFoundException, IOException {
        synchronized (this) {
            status = 2;
            status_message = "Loading shapefile";
        }

        // A local class because the anonymous processor cannot reassign the method's locals; it
        // updates these fields instead.
        class Counts {

            public int success;
            public int skipped;
        }
        Counts counts = new Counts();
        ShapeProcessor proc = new ShapeProcessor(par.shpFile, par.dpfFile) {

            @Override
            public boolean processRecord(int rec) throws Exception {
                try {
                    if (stopRequested) {
                        return false;
                    }
                    ParcelRegistrationData data = processor.buildData(this);
                    data.parcel.project = par.project;
                    data.parcel.dataFormat = par.type;
                    if (stopRequested) {
                        return false;
                    }
                    // An existing UPI is counted as skipped rather than overwritten, so running an
                    // import again adds only the missing parcels.
                    var test = Repository2.getParcel(data.parcel.upi);
                    if (test != null) {
                        counts.skipped++;
                    } else {
                        Repository2.saveParcelWithGeometry(par.userName, data, super.pgGeom());
                        counts.success++;
                    }
                    if (stopRequested) {
                        return false;
                    }
                } catch (Exception ex) {
                    // Every failure is caught here, so handleError is never reached and the loop
                    // always continues. The message carries the zero-based record index.
                    errorList.add("Error processing shape record " + rec + ": " + ex.getMessage());

                }
                // Locks the outer worker, not the anonymous processor, like the other status
                // writers.
                synchronized (DataImportWorker.this) {
                    updateStatus(2, (rec + 1) + " records processed. " + errorList.size() + " errors, " + counts.skipped + " skipped, " + counts.success + " ok");
                }

                return true;
            }
        };
        proc.processFile();
        synchronized (this) {
            status = 3;
            // proc.size() is the feature count read by processFile, including skipped and failed
            // records.
            status_message = proc.size() + " records processed. " + errorList.size() + " errors " + counts.success + " ok";
        }
    }

    /**
     * Format 1: each feature is one parcel with a single individual holder named by OWNER_NAME.
     * The UPI is par.kebeleID, then '/', then PARCEL_ID, and it must pass isValidUpi.
     */
    private void doF01(ImportPar par) throws IOException {
        doSHIDF(par, new SHIDFProcessor() {
            @Override
            public ParcelRegistrationData buildData(ShapeProcessor shape) throws Exception {
                String upi = par.kebeleID + "/" + shape.getAttribute("PARCEL_ID");
                if (!ParcelRegistrationData.Parcel.isValidUpi(upi)) {
                    throw new IllegalArgumentException("Invalid upi:" + upi);
                }
                String owner1 = shape.getAttribute("OWNER_NAME");
                if (MRStringUtil.isNullOrEmpty(owner1)) {
                    throw new IllegalArgumentException("Empty owner for upi:" + upi);
                }
                Object _sex = shape.getAttribute("SEX");
                String sex = _sex == null ? null : (String) _sex;
                int intSex = Integer.parseInt(mfSexMapper.mapValue(sex));
                var data = new ParcelRegistrationData();
                data.parcel.upi = upi;
                data.parcel.stage = par.migrateStage;
                // Holding type is always 1; this format sets no birth date, survey date or
                // acquisition year.
                data.parcel.holdingType = 1;

                data.holding.person = new ParcelRegistrationData.Person();
                data.holding.person.name = owner1;
                data.holding.person.sex = intSex;
                return data;
            }
        });
    }

    /**
     * Format 2: one holder per feature, either an individual, possibly with a guardian, or an
     * organization, chosen by OwnershipT.
     */
    private void doF02(ImportPar par) throws IOException {
        doSHIDF(par, new SHIDFProcessor() {
            @Override
            public ParcelRegistrationData buildData(ShapeProcessor shape) throws Exception {

                // A missing or unreadable date becomes the current time through
                // ethiopianDateMapper.
                long _SurveyDate = Long.parseLong(ethiopianDateMapper.mapValue(shape.getAttribute("SurveyDate")));
                String _FieldSheet = shape.getAttribute("FieldSheet");
                String _TeamNo = shape.getAttribute("TeamNo");
                String upi = par.kebeleID + "/" + shape.getAttribute("ParcelID");
                if (!ParcelRegistrationData.Parcel.isValidUpi(upi)) {
                    throw new IllegalArgumentException("Invalid upi:" + upi);
                }
                String _1stLevCert = shape.getAttribute("1stLevCert");
                String _OtherEvid = shape.getAttribute("OtherEvid");
                long _IssueDate = Long.parseLong(ethiopianDateMapper.mapValue(shape.getAttribute("IssueDate")));
                // OwnershipT defaults to 1 when missing, and the other codes default to -1.
                int _OwnershipT = parseLookInteger(shape.getAttribute("OwnershipT"), 1);
                int _CurrentLU = parseLookInteger(shape.getAttribute("CurrentLU"));
                int _Fertility = parseLookInteger(shape.getAttribute("Fertility"));
                int _EncumbType = parseLookInteger(shape.getAttribute("EncumbType"));
                int _DisputeTyp = parseLookInteger(shape.getAttribute("DisputeTyp"));
                int _MeansOfAcq = parseLookInteger(shape.getAttribute("MeansOfAcq"));
                long _DateOfAcq = Long.parseLong(ethiopianDateMapper.mapValue(shape.getAttribute("DateOfAcq")));
                String _AddInfo = shape.getAttribute("AddInfo");
                String _LandHolder = shape.getAttribute("LandHolder");
                if (MRStringUtil.isNullOrEmpty(_LandHolder)) {
                    throw new IllegalArgumentException("Empty owner for upi:" + upi);
                }
                int _LHGender = Integer.parseInt(mfSexMapper.mapValue(shape.getAttribute("LHGender")));
                int _NumberOfLa = parseLookInteger(shape.getAttribute("NumberOfLa"));
                int _Land_holde = parseLookInteger(shape.getAttribute("NumberOfLa"));
                String _Guardian = shape.getAttribute("Guardian");
                String _GuardAdr = shape.getAttribute("GuardAdr");
                int _NoOfParcel = parseLookInteger(shape.getAttribute("NoOfParcel"));

                var data = new ParcelRegistrationData();

                // For an individual holder, the birth date is estimated back from the survey date.
                // It is 30 years earlier, or 16 years earlier when a guardian is named, in which
                // case the guardian gets the 30-year date. A survey in year S gives S-30 or S-16.
                if (_OwnershipT == 1) {
                    var c = Calendar.getInstance();
                    c.setTime(new Date(_SurveyDate));
                    c.add(Calendar.YEAR, -30);
                    final long _30_years_old = c.getTimeInMillis();
                    data.holding.person = new ParcelRegistrationData.Person();
                    data.holding.person.name = _LandHolder;
                    data.holding.person.sex = _LHGender;
                    if (MRStringUtil.isNullOrEmpty(_Guardian)) {
                        data.holding.person.setBirthDate(_30_years_old);
                    } else {
                        c = Calendar.getInstance();
                        c.setTime(new Date(_SurveyDate));
                        c.add(Calendar.YEAR, -16);
                        data.holding.person.setBirthDate(c.getTimeInMillis());
                        data.holding.person.guardian = new ParcelRegistrationData.Person();
                        data.holding.person.guardian.name = _Guardian;
                        data.holding.person.guardian.personAddress = _GuardAdr;
                        data.holding.person.guardian.setBirthDate(_30_years_old);
                    }
                } else {
                    // Any other ownership code makes LandHolder an organization, and LHGender is
                    // then not used.
                    data.holding.org = new ParcelRegistrationData.Organization();
                    data.holding.org.name = _LandHolder;
                }

                data.parcel.upi = upi;
                data.parcel.stage = par.migrateStage;
                data.parcel.holdingType = _OwnershipT;
                data.parcel.currentLandUse = _CurrentLU;
                data.parcel.certificateNo = _1stLevCert;
                data.parcel.encumbrance = _EncumbType;

                data.parcel.meansofAcquisition = _MeansOfAcq;
                data.parcel.orthMapSheetNo = _FieldSheet;
                data.parcel.soilFertility = _Fertility;
                data.parcel.setSurveyDate(_SurveyDate);

                // The acquisition year is the Ethiopian year of DateOfAcq, so a missing value
                // gives the current Ethiopian year.
                data.parcel.acquisitionYear = EthiopianCalendar.ToEth(new Date(_DateOfAcq)).Year;
                return data;
            }
        });
    }

    /**
     * Format 3: up to two individual holders, 1H and 2H, on one parcel keyed by UPIN; at least one
     * name is required.
     */
    private void doF03(ImportPar par) throws IOException {
        doSHIDF(par, new SHIDFProcessor() {
            @Override
            public ParcelRegistrationData buildData(ShapeProcessor shape) throws Exception {

                String upi = par.kebeleID + "/" + shape.getAttribute("UPIN");
                if (!ParcelRegistrationData.Parcel.isValidUpi(upi)) {
                    throw new IllegalArgumentException("Invalid upi:" + upi);
                }
                String _1H_NAME = shape.getAttribute("1H_NAME");
                int _1H_SEX = Integer.parseInt(mfSexMapper.mapValue(shape.getAttribute("1H_SEX")));
                String _2H_NAME = shape.getAttribute("2H_NAME");
                int _2H_SEX = Integer.parseInt(mfSexMapper.mapValue(shape.getAttribute("2H_SEX")));
                if (MRStringUtil.isNullOrEmpty(_1H_NAME) && MRStringUtil.isNullOrEmpty(_2H_NAME)) {
                    throw new IllegalArgumentException("Empty owner for upi:" + upi);
                }

                // FAMILYSIZE defaults to 5 and OWNER_TYPE to 1; the other codes default to -1.
                int _FAMILYSIZE = parseLookInteger(shape.getAttribute("FAMILYSIZE"), 5);
                int _ACQ_MEANS = parseLookInteger(shape.getAttribute("ACQ_MEANS"));
                long _ACQ_YEAR = Long.parseLong(ethiopianDateMapper.mapValue(shape.getAttribute("ACQ_YEAR")));
                String _GB_NUMBER = shape.getAttribute("GB_NUMBER");
                long _ISSUE_DATE = Long.parseLong(ethiopianDateMapper.mapValue(shape.getAttribute("ISSUE_DATE")));
                long _SURVEYDATE = Long.parseLong(ethiopianDateMapper.mapValue(shape.getAttribute("SURVEYDATE")));
                int _LANDUSE = parseLookInteger(shape.getAttribute("LANDUSE"));
                int _OWNER_TYPE = parseLookInteger(shape.getAttribute("OWNER_TYPE"), 1);
                String _ENCUMBRANC = shape.getAttribute("ENCUMBRANC");
                int _ENCUM_TYPE = parseLookInteger(shape.getAttribute("ENCUM_TYPE"));

                var data = new ParcelRegistrationData();

                // With one name present, the parcel gets a single person; with both, it gets a
                // group in which each holds 1/2. Either way, birth dates are 30 years before the
                // survey date.
                if (_OWNER_TYPE == 1) {
                    var c = Calendar.getInstance();
                    c.setTime(new Date(_SURVEYDATE));
                    c.add(Calendar.YEAR, -30);
                    final long _30_years_old = c.getTimeInMillis();

                    if (MRStringUtil.isNullOrEmpty(_1H_NAME) || MRStringUtil.isNullOrEmpty(_2H_NAME)) {
                        String name;
                        int sex;
                        if (!MRStringUtil.isNullOrEmpty(_1H_NAME)) {
                            name = _1H_NAME;
                            sex = _1H_SEX;
                        } else {
                            name = _2H_NAME;
                            sex = _2H_SEX;
                        }
                        data.holding.person = new ParcelRegistrationData.Person();
                        data.holding.person.name = name;
                        data.holding.person.sex = sex;
                        data.holding.person.setBirthDate(_30_years_old);
                    } else {
                        var p1 = new ParcelRegistrationData.Person();
                        p1.setBirthDate(_30_years_old);
                        p1.name = _1H_NAME;
                        p1.sex = _1H_SEX;

                        var p2 = new ParcelRegistrationData.Person();
                        p2.setBirthDate(_30_years_old);
                        p2.name = _2H_NAME;
                        p2.sex = _2H_SEX;
                        data.holding.group = new ParcelRegistrationData.GroupMember[]{
                            new ParcelRegistrationData.GroupMember(p1, 1, 2),
                            new ParcelRegistrationData.GroupMember(p2, 1, 2)};
                    }
                } else {
                    // Any other owner type becomes an organization named by the first non-empty
                    // holder name.
                    data.holding.org = new ParcelRegistrationData.Organization();
                    data.holding.org.name = MRStringUtil.isNullOrEmpty(_1H_NAME) ? _2H_NAME : _1H_NAME;
                }

                data.parcel.upi = upi;
                data.parcel.stage = par.migrateStage;
                data.parcel.holdingType = _OWNER_TYPE;
                data.parcel.currentLandUse = _LANDUSE;
                data.parcel.certificateNo = _GB_NUMBER;
                data.parcel.encumbrance = _ENCUM_TYPE;

                data.parcel.meansofAcquisition = _ACQ_MEANS;
                data.parcel.setSurveyDate(_SURVEYDATE);

                // The acquisition year is the Ethiopian year of ACQ_YEAR, which is the current
                // year when the column is missing.
                data.parcel.acquisitionYear = EthiopianCalendar.ToEth(new Date(_ACQ_YEAR)).Year;
                return data;
            }
        });
    }

    /**
     * Format 4: husband and wife owner columns, with family roles taken from the local lookups.
     * The lookups are read once before the features are processed.
     */
    private void doF04(ImportPar par) throws IOException, SQLException {
        WELRATIALookups lu;
        try ( var con = DBUtil.getConnection2()) {
            lu = new WELRATIALookups(con);
        }
        doSHIDF(par, new SHIDFProcessor() {
            @Override
            public ParcelRegistrationData buildData(ShapeProcessor shape) throws Exception {

                String upi = par.kebeleID + "/" + shape.getAttribute("Permanent_Parcel_Code");
                if (!ParcelRegistrationData.Parcel.isValidUpi(upi)) {
                    throw new IllegalArgumentException("Invalid upi:" + upi);
                }
                String _Owner_Name_Husband = shape.getAttribute("Owner_Name_Husband");
                String _Owner_Name_Wife = shape.getAttribute("Owner_Name_Wife");
                if (MRStringUtil.isNullOrEmpty(_Owner_Name_Husband) && MRStringUtil.isNullOrEmpty(_Owner_Name_Wife)) {
                    throw new IllegalArgumentException("Empty owner for upi:" + upi);
                }
                // A single Sex_Of_Land_Owner column serves whichever owner name is present.
                int _Sex_Of_Land_Owner = Integer.parseInt(mfSexMapper.mapValue(shape.getAttribute("Sex_Of_Land_Owner")));
                // A missing or zero age stands for 30, and Current_Land_Use_Type defaults to 5.
                int _Age_Of_Land_Owner = parseLookInteger(shape.getAttribute("Age_Of_Land_Owner"), 0);
                int _Current_Land_Use_Type = parseLookInteger(shape.getAttribute("Current_Land_Use_Type"), 5);
                int _Fertility_Level = parseLookInteger(shape.getAttribute("Fertility_Level"));
                int _Mode_Of_Land_Acquisition = parseLookInteger(shape.getAttribute("Mode_Of_Land_Acquisition"));
                long _Year_Of_Land_Acquisition = Long.parseLong(ethiopianDateMapper.mapValue(shape.getAttribute("Year_Of_Land_Acquisition")));
                String _Remark = shape.getAttribute("Remark");

                var data = new ParcelRegistrationData();
                var c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.YEAR, -30);
                final long _30_years_old = c.getTimeInMillis();
                c = Calendar.getInstance();
                c.setTime(new Date());
                // Birth dates are counted back from today rather than from a survey date: age 42
                // gives a date 42 years ago, and age 0 gives one 30 years ago.
                c.add(Calendar.YEAR, (_Age_Of_Land_Owner == 0) ? -30 : -_Age_Of_Land_Owner);
                final long _land_holder_birth_date = c.getTimeInMillis();

                if (MRStringUtil.isNullOrEmpty(_Owner_Name_Husband) || MRStringUtil.isNullOrEmpty(_Owner_Name_Wife)) {
                    String name;
                    int sex;
                    if (!MRStringUtil.isNullOrEmpty(_Owner_Name_Husband)) {
                        name = _Owner_Name_Husband;
                        sex = _Sex_Of_Land_Owner;
                    } else {
                        name = _Owner_Name_Wife;
                        sex = _Sex_Of_Land_Owner;
                    }
                    data.holding.person = new ParcelRegistrationData.Person();
                    data.holding.person.name = name;
                    data.holding.person.sex = sex;
                    // Sex 1 becomes MALE_HEADED_HOUSEHOLD; every other value, including -1 for
                    // unknown, becomes FEMALE_HEADED_HOUSEHOLD.
                    if (sex == 1) {
                        data.holding.person.familyRelation = lu.familyroletypes.getCode("MALE_HEADED_HOUSEHOLD");
                    } else {
                        data.holding.person.familyRelation = lu.familyroletypes.getCode("FEMALE_HEADED_HOUSEHOLD");
                    }
                    data.holding.person.setBirthDate(_land_holder_birth_date);
                } else {
                    // With both names present, the husband's sex is fixed at 1 and the wife's at
                    // 2, whatever Sex_Of_Land_Owner says. Each holds 1/2 and gets a birth date 30
                    // years ago.
                    var p1 = new ParcelRegistrationData.Person();
                    p1.setBirthDate(_30_years_old);
                    p1.name = _Owner_Name_Husband;
                    p1.familyRelation = lu.familyroletypes.getCode("HUSBAND");
                    p1.sex = 1;
                    var p2 = new ParcelRegistrationData.Person();
                    p2.setBirthDate(_30_years_old);
                    p2.name = _Owner_Name_Wife;
                    p2.familyRelation = lu.familyroletypes.getCode("WIFE");
                    p2.sex = 2;
                    data.holding.group = new ParcelRegistrationData.GroupMember[]{
                        new ParcelRegistrationData.GroupMember(p1, 1, 2),
                        new ParcelRegistrationData.GroupMember(p2, 1, 2)
                    };
                }

                data.parcel.upi = upi;
                data.parcel.stage = par.migrateStage;
                // Holding type is fixed at 3, and the survey date is the time of import.
                data.parcel.holdingType = 3;
                data.parcel.currentLandUse = _Current_Land_Use_Type;
                data.parcel.soilFertility = _Fertility_Level;
                data.parcel.meansofAcquisition = _Mode_Of_Land_Acquisition;
                data.parcel.setSurveyDate(new Date().getTime());

                data.parcel.acquisitionYear = EthiopianCalendar.ToEth(new Date(_Year_Of_Land_Acquisition)).Year;
                return data;
            }
        });
    }

    /**
     * Starts an import on a new thread and returns at once. Status 1 means initializing, 2
     * running, 3 finished or stopped, and 4 failed. A call while status is 1 or 2 throws
     * IllegalStateException. The check and the resets happen under the worker's lock, so two
     * callers cannot both start a run.
     */
    public void run(ImportPar par) {
        synchronized (this) {
            if (status == 1 || status == 2) {
                throw new IllegalStateException("Data migration is already started.");
            }
            status = 1;
            status_message = "Initializaing";
            progress = 0;
            stopRequested = false;
            // A fresh errorList for each run, so errors from an earlier run do not carry over.
            errorList = new ArrayList<>();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A type outside 1 to 6 matches no case, and the thread ends without
                        // changing status.
                        switch (par.type) {
                            case 5:
                                doF05(par);
                                break;
                            case 6:
                                doF06(par);
                                break;
                            case 1:
                                doF01(par);
                                break;
                            case 2:
                                doF02(par);
                                break;
                            case 3:
                                doF03(par);
                                break;
                            case 4:
                                doF04(par);
                                break;
                        }
                    } catch (Exception ex) {
                        // Any exception escaping an importer marks the run failed and puts its
                        // message in status_message.
                        synchronized (DataImportWorker.this) {
                            status = 4;
                            status_message = "Error\n" + ex.getMessage();
                        }
                    } finally {
                        // A stop request marks the run as 3, replacing a failure status set just
                        // above.
                        if (stopRequested) {
                            synchronized (DataImportWorker.this) {
                                status = 3;
                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }

}
