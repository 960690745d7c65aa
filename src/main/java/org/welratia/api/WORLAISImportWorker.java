/*
 * Moves land records from two kinds of source database into a remote land-record service: F05
 * reads an iWORLAIS PostgreSQL database and F06 reads an ISLA SQL Server database. For each source
 * record the code builds a WORLAISData object (getWORLAISData or loadISLARecord) and sends it to
 * the importLandRecord call. Only when that import succeeds does it build HistoryRecord payloads
 * with generateHistRecord and send them to addHistoricTransaction, because they reuse the UHID and
 * UPIDs returned in the import response. run starts a background thread that logs in and
 * dispatches to doF05 or doF06. Those methods poll stopRequested and update status, status_message
 * and progress inside synchronized (this) blocks. The static date formatter df and the F06
 * counters are shared by all of these methods.
 */
package org.welratia.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.welratia.dto.WORLAISData;
import org.welratia.util.DBUtil;
import org.welratia.util.EthiopianCalendar;
import org.welratia.util.WELRATIALookups;
import org.welratia.util.MRStringUtil;
import org.postgis.PGgeometry;

/**
 * Status values used here: 1 while starting, 2 while records are processed, 3 when finished or
 * stopped, 4 after an exception that ended the run.
 */
public class WORLAISImportWorker extends WelratiaWorker {

    /**
     * Reply read back from addHistoricTransaction. When success is false, callers log message, or
     * the whole reply serialized by GSONUtil when message is null.
     */
    static class HistAPIRet {

        public boolean success;
        public Object[] errors;
        public String message;
    }

    /**
     * Request body for addHistoricTransaction, filled by generateHistRecord with exactly one
     * holding and that holding's parcels and rights.
     */
    static class HistoryRecord {

        /**
         * name_concat comes from Party.fullName() and party_attr holds the whole source Party
         * object.
         */
        public static class HistParty {

            public String archiveDate;
            public String name_concat;
            public int partyType;
            public Object party_attr;
        }

        /**
         * UPID and parcelUPIdNrlais always get the same value: the import response's UPID whose
         * adjudicationid matches the parcel, or "" when there is no match or no response.
         */
        public static class HistParcel {

            public String archiveDate;
            public String UPID;
            public String parcelUPIdNrlais;
            public String geometry;
            public Object parcels_attr;
        }

        /**
         * generateHistRecord always sets rrrType to "right" and copies type from the source
         * right's righttype.
         */
        public static class HistRRR {

            public String rrrType;
            public int type;
            public String archiveDate;
            public Object rrr_attr;
            public HistParty party;
        }

        /**
         * UHID and holdingUHIdNrlais both hold resp.nrlaisuhid, or "" when the record is built
         * without a response.
         */
        public static class HistHolding {

            public String archiveDate;
            public String UHID;
            public String holdingUHIdNrlais;
            public int holdingType;
            public Object holding_attr;
            public HistParcel[] parcels;
            public HistRRR[] RRR;
        }

        /**
         * generateHistRecord sets the create and modify dates from the current day, and txdate and
         * txyear from the date passed in.
         */
        public static class Transaction {

            public String syscreateby;
            public String syscreatedate;
            public String syslastmodby;
            public String syslastmoddate;
            public String notes;
            public int transactiontype;
            public int txyear;
            public String txdate;
            public String txSource;
        }

        public String kebeleID;
        public Transaction transaction;
        public HistHolding[] holdings;
    }

    /**
     * Turns the first row of rsParty into a Party. Its type column picks the source: 1 reads
     * rsNaturalParty and any other value reads rsNoneNaturalParty. Each set is advanced once, so
     * rsParty is expected to hold a row. Returns null when the chosen detail set is empty, which
     * leaves the caller's right.party null.
     */
    static WORLAISData.Landrecord.Party loadParty(SimpleDateFormat df, ResultSet rsParty, ResultSet rsNaturalParty, ResultSet rsNoneNaturalParty) throws ParseException, SQLException {
        WORLAISData.Landrecord.Party ret = new WORLAISData.Landrecord.Party();

        rsParty.next();
        int partyType = rsParty.getInt("type");
        ret = new WORLAISData.Landrecord.Party();
        if (partyType == 1) {//natural person
            if (!rsNaturalParty.next()) {//party not found
                return null;
            }
            // A party built here gets no contact data, no related parties and a single role 1 with
            // empty text.
            ret.contactdata = new WORLAISData.Landrecord.Party.ContactData[0];
            // No birth date is read from the source; dateofbirth is set to exactly 30 years before
            // the current time and written as yyyy-MM-dd by df.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.YEAR, -30);

            ret.dateofbirth = df.format(cal.getTime());
            ret.extident = rsNaturalParty.getString("id");
            ret.extidenttype = 0;
            ret.fathersname = rsNaturalParty.getString("fathersname");
            // Only the exact value M gives "m"; every other value, lowercase m included, gives
            // "f".
            ret.gender = rsNaturalParty.getString("sex").equals("M") ? "m" : "f";
            ret.grandfathersname = rsNaturalParty.getString("grandfathersname");
            // A null or empty status gives 0. After trimming, either of the two listed values
            // gives 2 and any other non-empty value gives 1.
            String strVal = rsNaturalParty.getString("maritalstatus");
            if (MRStringUtil.isNullOrEmpty(strVal)) {
                ret.maritalstatus = 0;
            } else {
                switch (strVal.trim()) {
                    case "ባል":
                    case "ሚስት":
                        ret.maritalstatus = 2;
                        break;
                    default:
                        ret.maritalstatus = 1;
                }
            }

            ret.name = rsNaturalParty.getString("firstname");
            ret.notes = "";
            ret.partytype = 1;
            ret.photo = null;
            ret.relationshiptype = 0;
            ret.relatedParties = new WORLAISData.Landrecord.Party[0];

            WORLAISData.Landrecord.Party.Role role = new WORLAISData.Landrecord.Party.Role(1, "");
            ret.roles = new WORLAISData.Landrecord.Party.Role[]{role};
        } else {//non natural person
            if (!rsNoneNaturalParty.next()) {//party not found
                return null;
            }
            ret.contactdata = new WORLAISData.Landrecord.Party.ContactData[0];
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.YEAR, -30);

            ret.dateofbirth = df.format(cal.getTime());
            ret.extident = rsNoneNaturalParty.getString("id");
            ret.extidenttype = 0;
            ret.fathersname = "";
            ret.gender = "";
            ret.grandfathersname = "";
            ret.maritalstatus = 0;

            ret.name = rsNoneNaturalParty.getString("name");
            ret.notes = "";
            // Non-natural parties get partytype 2, as loadISLARecord gives organizations.
            ret.partytype = 2;
            ret.photo = null;
            ret.relationshiptype = 0;
            ret.relatedParties = new WORLAISData.Landrecord.Party[0];

            WORLAISData.Landrecord.Party.Role role = new WORLAISData.Landrecord.Party.Role(1, "");
            ret.roles = new WORLAISData.Landrecord.Party.Role[]{role};
        }
        return ret;
    }
    /**
     * Shared by loadParty, generateHistRecord and loadISLARecord. Its time zone is set to GMT only
     * inside getWORLAISData; until that has run in this JVM it formats in the default zone.
     */
    static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Builds the active-style record for one iWORLAIS upi from statements the caller has prepared.
     * This method binds only position 1 of the parcel, right and party statements and positions 1
     * and 2 of stGIS. getF05History reuses it on history tables by binding the application id at
     * the later positions beforehand. Each call also builds a new WELRATIALookups from
     * welratiaCon.
     */
    static WORLAISData getWORLAISData(String liftKebele,int project,String upi, Connection welratiaCon, Connection iWORLAISCon, PreparedStatement stParcel, PreparedStatement stRight, PreparedStatement stParty, PreparedStatement stNaturalParty, PreparedStatement stNoneNaturalParty, PreparedStatement stGIS) throws SQLException, ParseException, ClassNotFoundException {
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        WELRATIALookups lu = new WELRATIALookups(welratiaCon);

        // The last five characters of upi are the parcel serial and everything before the last six
        // is the kebele prefix. With a 12-character upi, indices 7–11 give the serial, 0–5 the
        // prefix, and index 6 is not read.
        int parcelSerialNo = Integer.parseInt(upi.substring(upi.length() - 5));
        // The prefix is mapped through IWORLAISUPIMapper and must map to a numeric string, or
        // parseInt throws NumberFormatException.
        String strK = DataImportWorker.IWORLAISUPIMapper.mapValue(upi.substring(0, upi.length() - 6));
        int intKebele = Integer.parseInt(strK);
        PGgeometry geom = null;
        double geomArea = 0;

        stGIS.setInt(1, parcelSerialNo);
        stGIS.setInt(2, intKebele);
        try (ResultSet rsGIS = stGIS.executeQuery()) {
            // At most one GIS row is accepted; a second row throws. With no row, geom stays null
            // and geomArea stays 0. A non-PGgeometry value still sets the area but leaves geom
            // null.
            while (rsGIS.next()) {
                if (geom != null) {
                    throw new IllegalStateException("Multiple gis record found f05 upi: " + upi);
                }
                Object obj = rsGIS.getObject(1);
                if (obj instanceof PGgeometry) {
                    // The geometry is round-tripped through GISUtils.toMEPolygon and
                    // GISUtils.toPGGeometry before its WKT is used.
                    geom = GISUtils.toPGGeometry(GISUtils.toMEPolygon((PGgeometry) obj));
                }
                geomArea = rsGIS.getDouble(2);
            }
        }

        WORLAISData ret = new WORLAISData();
        // The kebele ID sent with the record comes from combinedMapUnique over both UPI mappers,
        // with every dash removed.
        ret.kebeleID = DataImportWorker.ValueMapper.combinedMapUnique(liftKebele, DataImportWorker.IWORLAISUPIMapper, DataImportWorker.WORLAISUPIMapper).replace("-", "");

        stParcel.setString(1, upi);
        stRight.setString(1, upi);
        try (ResultSet rsParcel = stParcel.executeQuery(); ResultSet rsRight = stRight.executeQuery()) {

            // Only the first parcel row is read; further rows returned by stParcel are ignored.
            rsParcel.next();

            // The source holding type is converted to its NRLAIS value here. The right-type switch
            // below works on this converted value, not the source code.
            ret.landrecord.holding.holdingtype = lu.holdingtypes.getNRLAISVal(rsParcel.getInt("holdingtype"));
            ret.landrecord.holding.note="Holding transfered from iWORLAIS";

            WORLAISData.Landrecord.Parcel parcel = new WORLAISData.Landrecord.Parcel();
            parcel.adjudicatedby = project;
            parcel.adjudicationid = upi;
            // All three areas take the ST_Area value of the GIS geometry, so a parcel without a
            // GIS row reports 0 for each.
            parcel.areageom = geomArea;
            parcel.arealegal = geomArea;
            parcel.areasurveyed = geomArea;
            // Without geometry the field is "". Otherwise "SRID=20137;" is prepended when the text
            // has no ';'. For example "POLYGON((…))" becomes "SRID=20137;POLYGON((…))", while text
            // already holding a prefix is kept as is.
            if (geom == null) {
                parcel.geometry = "";
            } else {
                String wkt = geom.toString();
                if (!wkt.contains(";")) {
                    wkt = "SRID=20137;" + wkt;
                }
                parcel.geometry = wkt;
            }

            parcel.landuse = lu.landUseTypes.getNRLAISVal(rsParcel.getInt("landuse"));
            parcel.notes = rsParcel.getString("annotations");
            parcel.referencepoint = "";
            ret.landrecord.parcels = new WORLAISData.Landrecord.Parcel[]{parcel};

            ArrayList<WORLAISData.Landrecord.Right> rights = new ArrayList<>();
            // Each right row becomes one Right. Its party is fetched by the row's party id through
            // three lookups that must all run before loadParty reads them.
            while (rsRight.next()) {

                WORLAISData.Landrecord.Right right = new WORLAISData.Landrecord.Right();
                String partyID = rsRight.getString("party");

                // The party id is bound at position 1 of all three statements. In history mode the
                // application id bound earlier at position 2 is kept, because JDBC parameters stay
                // set until replaced.
                stParty.setString(1, partyID);
                stNaturalParty.setString(1, partyID);
                stNoneNaturalParty.setString(1, partyID);
                try (ResultSet rsParty = stParty.executeQuery();
                        ResultSet rsNaturalParty = stNaturalParty.executeQuery();
                        ResultSet rsNoneNaturalParty = stNoneNaturalParty.executeQuery()) {
                    right.party = loadParty(df, rsParty, rsNaturalParty, rsNoneNaturalParty);
                }

                // Lease, rent and cropping data do not come from this source. Fixed 1970-01-01
                // dates and zero amounts are sent instead.
                right.endcroppingdate = "1970-01-01";
                right.endleasedate = "1970-01-01";
                right.endrentdate = "1970-01-01";
                right.leaseamount = 0;
                right.leaseref = "";
                right.notes = "";
                right.rentsize = 0;

                // Converted holding types 1 and 2 give righttype 1 and type 3 gives 4. Any other
                // value leaves righttype as the new Right object holds it.
                switch (ret.landrecord.holding.holdingtype) {
                    case 1://private
                        right.righttype = 1;//ownership
                        break;
                    case 2://state
                        right.righttype = 1;//ownership
                        break;
                    case 3://communal
                        right.righttype = 4;//land holding
                        break;
                }
                // Share values are stored as strings. A non-numeric value throws
                // NumberFormatException, which the per-record catch in doF05 logs for this parcel.
                right.sharedenominator = Integer.parseInt(rsRight.getString("sharedenominator"));
                right.sharenumerator = Integer.parseInt(rsRight.getString("sharenumerator"));
                right.startcroppingdate = "1970-01-01";
                right.startleasedate = "1970-01-01";
                right.startrentdate = "1970-01-01";

                rights.add(right);
            }
            // A parcel with no right rows produces an empty rights array, not null.
            ret.landrecord.rights = rights.toArray(new WORLAISData.Landrecord.Right[0]);

            ret.landrecord.restrictions = new WORLAISData.Landrecord.Restrictions[0];
        }

        return ret;
    }

    /**
     * Sends no data itself. For every application that lists upi as its primary parcel, newest
     * first, it rebuilds the record from the history schema and turns it into one HistoryRecord.
     * Every record carries the same resp, so all of them point at the UHID and UPIDs of the active
     * import. The statements and the index result set are closed together when the loop ends or
     * throws.
     */
    ArrayList<HistoryRecord> getF05History(Connection coniWORLAIS, Connection mrCon, WORLAISTransferWorker.LandRecordResponse resp, int project, String upi) throws SQLException, ParseException, ClassNotFoundException {
        PreparedStatement stApplications = coniWORLAIS.prepareStatement("Select application from history.applicationparcels where parcel=? and primaryparcel=true order by application desc");
        stApplications.setString(1, upi);
        //ApplicationDate (long),User username
        PreparedStatement stTheApplication = coniWORLAIS.prepareStatement("Select  ap.*, u.username from active.application  ap inner join \"user\" u on ap.registeredby=u.id where ap.id=?");
        PreparedStatement stParcel = coniWORLAIS.prepareStatement("Select distinct * from history.parcel where upi=? and application=?");
        PreparedStatement stRight = coniWORLAIS.prepareStatement("Select distinct * from history.right where parcel=? and application=?");
        PreparedStatement stParty = coniWORLAIS.prepareStatement("Select distinct * from history.party where id=? and application=?");

        PreparedStatement stNaturalParty = coniWORLAIS.prepareStatement("Select distinct * from history.naturalparty where id=? and application=?");
        PreparedStatement stNoneNaturalParty = coniWORLAIS.prepareStatement("Select distinct * from history.nonnaturalparty where id=? and application=?");

        PreparedStatement stGIS = coniWORLAIS.prepareStatement("Select distinct thegeom,ST_Area(thegeom) as a from spatial.history where parcelid=? and kebelecode=? and applicationid=?");

        ArrayList<HistoryRecord> ret = new ArrayList<>();
        // The statement variables are listed as resources so that they are closed along with
        // rsIndex.
        try (stApplications; stTheApplication; stParcel; stRight; stParty; stNaturalParty; stNoneNaturalParty; stGIS;
                ResultSet rsIndex = stApplications.executeQuery()) {
            while (rsIndex.next()) {
                long applicationid = rsIndex.getLong(1);
                String recID = "applicatino:: " + applicationid;

                // Same slicing as in getWORLAISData: the prefix is everything before the last six
                // characters of upi.
                String parcelKebele = upi.substring(0, upi.length() - 6);
                long applicationDate;
                String user;
                String note;

                // Only the first application row is read. Its applicationdate becomes epoch
                // milliseconds for the transaction date, and its username is read alongside.
                stTheApplication.setLong(1, applicationid);
                try (ResultSet rsApplication = stTheApplication.executeQuery()) {
                    rsApplication.next();
                    applicationDate = rsApplication.getDate("applicationdate").getTime();
                    user = rsApplication.getString("username");
                    note = "Application from iWORLAIS";
                }

                // The application id goes to position 2 of the five table statements and position
                // 3 of stGIS. All of these must be set before getWORLAISData executes them, since
                // that method binds only the earlier positions.
                stParcel.setLong(2, applicationid);
                stRight.setLong(2, applicationid);
                stParty.setLong(2, applicationid);

                stNaturalParty.setLong(2, applicationid);
                stNoneNaturalParty.setLong(2, applicationid);

                stGIS.setLong(3, applicationid);

                // parcelKebele is passed as liftKebele, so the history record's kebeleID is
                // derived from the upi's own prefix.
                WORLAISData landRecord = WORLAISImportWorker.getWORLAISData(parcelKebele,project, upi, mrCon, coniWORLAIS, stParcel, stRight, stParty, stNaturalParty, stNoneNaturalParty, stGIS);
                ret.add(generateHistRecord(landRecord, resp, user, note,applicationDate));
            }
        }

        return ret;
    }

    /**
     * Imports one kebele from an iWORLAIS database. It maps the kebele ID to its source prefix,
     * counts the matching parcels, and then imports each parcel followed by its application
     * history. An exception inside the per-parcel try is added to errorList and the loop moves on.
     * Exceptions outside it, such as an unknown kebele or a count above 99999, end the run and
     * reach the thread's catch, which sets status 4.
     */
    private void doF05(DataImportWorker.ImportPar inpar, WORLAISTransferWorker.TransferPars outpar) throws FileNotFoundException, IOException, SQLException, ParseException, ParseException, ParseException, ClassNotFoundException, ParseException {
        final String url1 = "jdbc:postgresql://" + inpar.serverName + ":" + inpar.port + "/" + inpar.database;
        try (Connection coniWORLAIS = DriverManager.getConnection(url1, inpar.dbUserName, inpar.dbPassword)) {
            try (Connection thisCon = DBUtil.getConnection2()) {

                // A null result means par's kebele ID has no prefix in the source mapping, so
                // nothing is queried.
                String iwKebele = DataImportWorker.IWORLAISUPIMapper.reverseMapSingle(inpar.kebeleID);
                if (iwKebele == null) {
                    throw new IllegalArgumentException("Unrecognized input kebele ID: " + inpar.kebeleID);
                }
                if (stopRequested) {
                    return;
                }
                // left(parcel, n) matches parcels whose id starts with the iWORLAIS kebele prefix.
                // Only parcels with an active right are counted, each once with its latest
                // application, even when its rights come from several applications.
                String parcelsSql = "select parcel,max(application) from active.right where left(parcel," + iwKebele.length() + ")='" + iwKebele + "' and status='active' group by parcel";
                // The grouping query is wrapped as a subquery, so the count equals the number of
                // distinct parcels the loop will read and can serve as the progress denominator.
                String countSql = "Select count(*) from (" + parcelsSql + ") t";
                int nrec = 0;
                try (ResultSet rsRecCount = coniWORLAIS.prepareStatement(countSql).executeQuery()) {
                    if (stopRequested) {
                        return;
                    }
                    rsRecCount.next();
                    nrec = rsRecCount.getInt(1);
                    // A count above 99999 aborts before any record is sent.
                    if (nrec > 99999) {
                        throw new IllegalArgumentException("Too many parcels (" + nrec + ") found in F05 source database. ");
                    }
                }
                int nok = 0, n = 0;
                // Prepared once and reused for every parcel. Only the upi and party ids bound
                // inside getWORLAISData change per parcel.
                PreparedStatement stParcel = coniWORLAIS.prepareStatement("Select distinct * from active.parcel where status='active' and upi=?");
                PreparedStatement stRight = coniWORLAIS.prepareStatement("Select distinct * from active.right where status='active' and parcel=?");
                PreparedStatement stParty = coniWORLAIS.prepareStatement("Select distinct * from active.party where status='active' and id=?");

                PreparedStatement stNaturalParty = coniWORLAIS.prepareStatement("Select distinct * from active.naturalparty where id=?");
                PreparedStatement stNoneNaturalParty = coniWORLAIS.prepareStatement("Select distinct * from active.nonnaturalparty where id=?");

                PreparedStatement stGIS = coniWORLAIS.prepareStatement("Select distinct thegeom,ST_Area(thegeom) as a from spatial.active where parcelid=? and kebelecode=?");

                try (ResultSet rsIndex = coniWORLAIS.prepareStatement(parcelsSql).executeQuery()) {
                    if (stopRequested) {
                        return;
                    }
                    while (rsIndex.next()) {
                        // A stop request ends the loop here. The check after the loop then returns
                        // without setting status 3, which run's finally block sets instead.
                        if (stopRequested) {
                            break;
                        }

                        try {
                            ++n;
                            // The upi is trimmed before it is bound to the statements and used in
                            // error text.
                            String upi = rsIndex.getString(1).trim();
                            // The latest application id is used only to label history errors.
                            long appid = rsIndex.getLong(2);
                            String recID = "upi: " + upi;

                            WORLAISData landRecord = WORLAISImportWorker.getWORLAISData(iwKebele, inpar.project,upi, thisCon, coniWORLAIS, stParcel, stRight, stParty, stNaturalParty, stNoneNaturalParty, stGIS);
                            // The active record must be imported first, because the history calls
                            // below need the UHID and UPIDs from this response.
                            WORLAISTransferWorker.LandRecordResponse resp = WORLAISTransferWorker.client.invokeJSON("/nrlais/welratia/importLandRecord", landRecord, WORLAISTransferWorker.LandRecordResponse.class);
                            if (resp.success) {
                                ArrayList<HistoryRecord> histLandRecords = getF05History(coniWORLAIS, thisCon, resp, inpar.project,upi);
                                for (HistoryRecord histRec : histLandRecords) {
                                    HistAPIRet histResp = WORLAISTransferWorker.client.invokeJSON("/nrlais/welratia/addHistoricTransaction", histRec, HistAPIRet.class);
                                    // A failed history call is logged with the upi and latest
                                    // application id. The parcel still counts in nok, which counts
                                    // successful active imports only.
                                    if (!histResp.success) {
                                        String msg1;
                                        if (histResp.message != null) {
                                            msg1 = histResp.message;
                                        } else {
                                            msg1 = GSONUtil.toJson(histResp);
                                        }
                                        errorList.add(recID + "-" + appid + ": " + msg1);
                                    }
                                }
                                ++nok;

                            } else {
                                // The failure text is the response's message, or the whole
                                // response serialized when message is null.
                                String msg1;
                                if (resp.message != null) {
                                    msg1 = resp.message;
                                } else {
                                    msg1 = GSONUtil.toJson(resp);
                                }
                                errorList.add(recID + ": " + msg1);
                            }

                            // Progress is written under the lock that readers of status share. For
                            // example, n = 25 of nrec = 100 gives 0.25. Parcels that threw do not
                            // reach this block, so progress advances on the next parcel that
                            // completes.
                            synchronized (this) {
                                status = 2;

                                status_message = n + "/" + nrec + " F05 parcels "
                                        + " processed. " + nok + " ok, " + errorList.size() + " errors";
                                progress = (double) n / nrec;
                            }
                        } catch (Exception ex) {
                            errorList.add(ex.getMessage());
                        }
                    }

                    if (stopRequested) {
                        return;
                    }

                    // Marks normal completion with the final counts; progress keeps its last value
                    // from the loop.
                    synchronized (this) {
                        status = 3;
                        status_message = n + "/" + nrec + " F05 parcels "
                                + " processed. " + nok + " ok, " + errorList.size() + " errors";
                    }
                }
            }
        }
    }

    /**
     * Builds one HistoryRecord from a WORLAISData snapshot. Holding, parcels, rights and parties
     * share one archiveDate, today's date formatted by df. The date argument, in epoch
     * milliseconds, sets txdate and the Ethiopian-calendar txyear from EthiopianCalendar.ToEth.
     * With resp null, holding and parcel IDs are left as "".
     */
    private HistoryRecord generateHistRecord(WORLAISData landRecord, WORLAISTransferWorker.LandRecordResponse resp, String user, String note,long date) {
        HistoryRecord histRec = new HistoryRecord();
        histRec.kebeleID = landRecord.kebeleID;

        histRec.transaction = new HistoryRecord.Transaction();

        HistoryRecord.HistHolding holding = new HistoryRecord.HistHolding();
        holding.UHID = resp == null ? "" : resp.nrlaisuhid;
        holding.archiveDate = df.format(new Date());
        holding.holdingType = landRecord.landrecord.holding.holdingtype;
        holding.holdingUHIdNrlais = resp == null ? "" : resp.nrlaisuhid;
        holding.holding_attr = landRecord.landrecord.holding;

        ArrayList<HistoryRecord.HistParcel> histParcels = new ArrayList<>();
        for (WORLAISData.Landrecord.Parcel srcParcel : landRecord.landrecord.parcels) {
            HistoryRecord.HistParcel parcel = new HistoryRecord.HistParcel();
            String upid = "";
            if (resp != null) {
                // Linear search of the response's UPIDs; the first entry whose adjudicationid
                // equals the parcel's wins, and no match leaves "".
                for (WORLAISTransferWorker.LandRecordResponse.UPID adjid : resp.upids) {
                    if (adjid.adjudicationid.equals(srcParcel.adjudicationid)) {
                        upid = adjid.nrlaisupid;
                        break;
                    }
                }
            }
            parcel.UPID = upid;
            parcel.archiveDate = holding.archiveDate;
            parcel.parcelUPIdNrlais = parcel.UPID;
            parcel.geometry = srcParcel.geometry;

            parcel.parcels_attr = srcParcel;

            histParcels.add(parcel);
        }
        holding.parcels = histParcels.toArray(new HistoryRecord.HistParcel[0]);

        // One HistRRR per right, in the same order, each wrapping the right and its party.
        HistoryRecord.HistRRR[] rrr = new HistoryRecord.HistRRR[landRecord.landrecord.rights.length];
        for (int i = 0; i < rrr.length; ++i) {
            HistoryRecord.HistRRR arrr = new HistoryRecord.HistRRR();
            arrr.archiveDate = holding.archiveDate;
            arrr.rrrType = "right";
            arrr.rrr_attr = landRecord.landrecord.rights[i];
            arrr.type = landRecord.landrecord.rights[i].righttype;

            arrr.party = new HistoryRecord.HistParty();
            arrr.party.archiveDate = holding.archiveDate;
            // Reads the party of every right, so each right passed in needs a non-null party.
            arrr.party.name_concat = landRecord.landrecord.rights[i].party.fullName();
            arrr.party.partyType= landRecord.landrecord.rights[i].party.partytype;
            arrr.party.party_attr = landRecord.landrecord.rights[i].party;
            rrr[i] = arrr;
        }
        holding.RRR = rrr;

        histRec.transaction.notes = note;
        histRec.transaction.syscreateby = "Expert";
        histRec.transaction.syscreatedate = df.format(new Date());
        histRec.transaction.syslastmoddate = df.format(new Date());
        histRec.transaction.syslastmodby = "Expert";
        // Every history record is sent with transaction type 15 and source "iWORLAIS", including
        // the ISLA records built by doF06History.
        histRec.transaction.transactiontype = 15;
        histRec.transaction.txSource = "iWORLAIS";
        histRec.transaction.txdate = df.format(new Date(date));
        histRec.transaction.txyear = EthiopianCalendar.ToEth(new Date(date)).Year;
        histRec.holdings = new HistoryRecord.HistHolding[]{holding};

        return histRec;
    }

    /**
     * Result of loadISLARecord. plotNums lists the PARCELIDs in the order read. defaultShape is
     * the first shape found in the geometry map, or null when every parcel used the fallback
     * shape.
     */
    class ISLALoadRes {

        WORLAISData wdata = new WORLAISData();
        ArrayList<Integer> plotNums = new ArrayList<>();
        DataImportWorker.ISLAShapeFileRecord defaultShape;
    }

    /**
     * Loads one ISLA property as a land record. It reads the PROPERTY row, its parcels, its single
     * active holding and its holders, which become rights. When parcels is null all VALID=1
     * parcels are read, as for the active import; otherwise only the listed PARCELIDs are read, as
     * for a historic state. Returns null when the property row is missing. It throws when a parcel
     * has no geometry, when holding rows are missing or duplicated, or when no holder yields a
     * right.
     */
    ISLALoadRes loadISLARecord(Connection con, DataImportWorker.F06Mapper mapper, HashMap<String, DataImportWorker.ISLAShapeFileRecord> geometry, DataImportWorker.ISLAShapeFileRecord defaultShape, WELRATIALookups lu, String kebeleid, int project, String propuid, ArrayList<Integer> parcels) throws SQLException {
        PreparedStatement ps = con.prepareStatement("Select * from PROPERTY where PROPERTY_UID=?");
        ps.setString(1, propuid);
        // ps, and rsProperty with it, is closed once the parcels below are read.
        ResultSet rsProperty = ps.executeQuery();
        if (!rsProperty.next()) {
            return null;//record not found.
        }
        // The source property type is mapped through the F06 mapper and parsed. This unconverted
        // value decides below whether holders become persons or organizations.
        int holdingType = Integer.parseInt(mapper.holdingtype.mapValue(rsProperty.getString("PROPERTY_TYPE_CODE")));

        ArrayList<WORLAISData.Landrecord.Parcel> parcels1 = new ArrayList<>();
        ArrayList<Integer> plotNums = new ArrayList<>();
        String parcelFilter;
        if (parcels == null) {
            parcelFilter = "VALID=1";
        } else {
            parcelFilter = "";
            // IDs are joined with commas, so parcels [3, 7] give the filter "PARCELID in (3,7)".
            // The IDs are placed in the SQL text while propuid is bound as a parameter.
            for (final int pid : parcels) {
                parcelFilter = MRStringUtil.appendStringList(parcelFilter, ",", Integer.toString(pid));
            }
            // An empty list (a property that had no parcel yet) matches no parcel.
            parcelFilter = parcels.isEmpty() ? "1=0" : "PARCELID in (" + parcelFilter + ")";
        }
        //first shape found in the geometry map, handed on to the history records
        DataImportWorker.ISLAShapeFileRecord defaultShapeRet = null;
        // islaupi joins region, zone, woreda and kebele IDs with dashes using SQL Server's +
        // concatenation, casting the numeric IDs to text.
        try (ps; PreparedStatement ps1 = con.prepareStatement("Select REGIONID+'-'+ZONEID+'-'+cast(WOREDAID as varchar(10))+'-'+cast(KEBELEID as varchar(10)) as islaupi,* from PARCEL where " + parcelFilter + " AND  PROPERTY_UID=? order by PARCELID")) {
            ps1.setString(1, propuid);
            try (ResultSet rsParcel = ps1.executeQuery()) {
                while (rsParcel.next()) {
                    int plotNum = rsParcel.getInt("PARCELID");
                    plotNums.add(plotNum);
                    // The geometry map key is PROPERTYID/PARCELID, for example property 120 and
                    // parcel 3 give "120/3".
                    String islaParcelID = Integer.toString(rsProperty.getInt("PROPERTYID")) + "/" + Integer.toString(rsParcel.getInt("PARCELID"));

                    // Falls back to defaultShape when the map is null or lacks the key. When that
                    // is also null, the whole property is rejected. doF06 passes null here for the
                    // active load; history loads pass the shape found in the active load.
                    DataImportWorker.ISLAShapeFileRecord shapeRec = defaultShape;
                    if (geometry != null && geometry.containsKey(islaParcelID)) {
                        shapeRec = geometry.get(islaParcelID);
                        if (defaultShapeRet == null) {
                            defaultShapeRet = shapeRec;
                        }
                    }
                    if (shapeRec == null) {
                        throw new IllegalArgumentException("Geometry not found for property " + propuid);
                    }

                    WORLAISData.Landrecord.Parcel parcel = new WORLAISData.Landrecord.Parcel();
                    parcel.adjudicatedby = project;
                    // The adjudication id is "<islaupi>/<PROPERTYID>/<PARCELID>".
                    // generateHistRecord matches this string against the import response to find
                    // the parcel's UPID.
                    parcel.adjudicationid = rsParcel.getString("islaupi") + "/" + islaParcelID;

                    if (shapeRec == null) {
                        parcel.geometry = null;
                    } else {
                        String wkt = shapeRec.geom.toString();
                        if (!wkt.contains(";")) {
                            wkt = "SRID=20137;" + wkt;
                        }
                        parcel.geometry = wkt;
                        // Only areageom is derived, from the polygon's own area; arealegal and
                        // areasurveyed are not set here.
                        parcel.areageom = GISUtils.toMEPolygon(shapeRec.geom).area();
                    }
                    // LANDUSE_CODE is mapped by the F06 mapper, parsed, then converted to its
                    // NRLAIS value through the lookups.
                    parcel.landuse = lu.landUseTypes.getNRLAISVal(Integer.parseInt(mapper.landusetype.mapValue(rsParcel.getString("LANDUSE_CODE"))));
                    parcel.notes = "Parcel imported from ISLA. Isla id: " + rsParcel.getString("islaupi") + "/" + islaParcelID;
                    parcels1.add(parcel);
                }//while plots
            }//parcel result set
        }//parcel statement

        // skip flips on each holding row. No row keeps the "invalid" reason and two rows set the
        // "multiple" reason, and in both cases the property is rejected below.
        boolean skip = true;
        String skipReason = "Because invalid holding found for PROPERTY_UID ";
        java.sql.Date registrationDate = null;
        int landAcquisitionType = -1;
        String bookNo = null;
        PreparedStatement ps2 = con.prepareStatement("Select * from HOLDING where ACTIVE=1 AND HOLDING_ID=1 and PROPERTY_UID=?");
        ps2.setString(1, propuid);
        try (ps2; ResultSet rsHolding = ps2.executeQuery()) {
            while (rsHolding.next()) {
                if (skip) {
                    registrationDate = rsHolding.getDate("REGISTRATION_DATE");
                    // A mapped acquisition type of -1 is replaced by 1.
                    landAcquisitionType = Integer.parseInt(mapper.acquisitiontype.mapValue(rsHolding.getString("TRANSFER_CODE")));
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

        ArrayList<WORLAISData.Landrecord.Right> rights = new ArrayList<>();
        PreparedStatement ps3 = con.prepareStatement("Select * from HOLDER where PROPERTY_UID=?");
        ps3.setString(1, propuid);
        try (ps3; ResultSet rsHolder = ps3.executeQuery()) {
            // Each holder row becomes one right. All columns are read first, and rows with a null
            // normalized name are then skipped.
            while (rsHolder.next()) {
                String name = DataImportWorker.normalizeISLAText(rsHolder.getString("NAME"));
                String fatherName = DataImportWorker.normalizeISLAText(rsHolder.getString("FATH_NAME"));
                String grandFatherName = DataImportWorker.normalizeISLAText(rsHolder.getString("GRA_FATH_NAME"));
                java.sql.Date birthDate = rsHolder.getDate("BIRTH_DATE");
                String sex = rsHolder.getString("SEX");
                // Null or empty sex becomes "u", M or m becomes "m", F or f becomes "f", and
                // anything else becomes "u".
                if (MRStringUtil.isNullOrEmpty(sex)) {
                    sex = "u";
                } else {
                    switch (sex) {
                        case "M":
                        case "m":
                            sex = "m";
                            break;
                        case "F":
                        case "f":
                            sex = "f";
                            break;
                        default:
                            sex = "u";
                    }
                }
                // JDBC getInt returns 0 for SQL NULL, so a missing share value is sent as 0.
                int num = rsHolder.getInt("HOLDING_SHARE_REL");
                int denum = rsHolder.getInt("HOLDING_SHARE_BASE");
                DataImportWorker.normalizeISLAText(rsHolder.getString("SPOUSE"));
                String address1 = DataImportWorker.normalizeISLAText(rsHolder.getString("ADDRESS1"));
                String address2 = DataImportWorker.normalizeISLAText(rsHolder.getString("ADDRESS2"));
                String box = DataImportWorker.normalizeISLAText(rsHolder.getString("BOX"));
                String town = DataImportWorker.normalizeISLAText(rsHolder.getString("TOWN"));
                String guardian = DataImportWorker.normalizeISLAText(rsHolder.getString("GUARDIAN"));
                if (name == null) {
                    continue;
                }
                if (holdingType == 1) {//person

                    WORLAISData.Landrecord.Party person = new WORLAISData.Landrecord.Party();
                    person.name = name;
                    person.fathersname = fatherName == null ? "" : fatherName;
                    person.grandfathersname = grandFatherName==null?"":grandFatherName;
                    // The millisecond value from the birth date is formatted directly, since
                    // DateFormat.format accepts a Number as epoch milliseconds.
                    person.dateofbirth = WORLAISImportWorker.df.format(birthDate.getTime());
                    person.gender = sex;
                    person.partytype = 1;//natural

                    //add contact data
                    ArrayList<WORLAISData.Landrecord.Party.ContactData> contact = new ArrayList<>();
                    if (!MRStringUtil.isNullOrEmpty(address1)) {
                        WORLAISData.Landrecord.Party.ContactData c = new WORLAISData.Landrecord.Party.ContactData();
                        c.contactdata = address1;
                        c.contactdatatype = 2;//address
                        c.notes = address1;
                        contact.add(c);
                    }
                    if (!MRStringUtil.isNullOrEmpty(address2)) {
                        WORLAISData.Landrecord.Party.ContactData c = new WORLAISData.Landrecord.Party.ContactData();
                        c.contactdata = address2;
                        c.contactdatatype = 2;//address
                        c.notes = address2;
                        contact.add(c);
                    }
                    if (!MRStringUtil.isNullOrEmpty(box)) {
                        WORLAISData.Landrecord.Party.ContactData c = new WORLAISData.Landrecord.Party.ContactData();
                        c.contactdata = box;
                        c.contactdatatype = 2;//address
                        c.notes = "P.O.Box";
                        contact.add(c);
                    }
                    if (!MRStringUtil.isNullOrEmpty(town)) {
                        WORLAISData.Landrecord.Party.ContactData c = new WORLAISData.Landrecord.Party.ContactData();
                        c.contactdata = town;
                        c.contactdatatype = 2;//address
                        c.notes = "Town";
                        contact.add(c);
                    }
                    person.contactdata = contact.toArray(new WORLAISData.Landrecord.Party.ContactData[0]);
                    person.relationshiptype = 0;//mariied
                    person.roles = new WORLAISData.Landrecord.Party.Role[]{new WORLAISData.Landrecord.Party.Role(1, "Land owner")};

                    //handle guardian
                    if (!MRStringUtil.isNullOrEmpty(guardian)) {
                        WORLAISData.Landrecord.Party guardianparty = new WORLAISData.Landrecord.Party();

                        Calendar c = Calendar.getInstance();
                        c.setTime(registrationDate);
                        c.add(Calendar.YEAR, -30);
                        guardianparty.dateofbirth = WORLAISImportWorker.df.format(c.getTime());
                        guardianparty.name = guardian;
                        guardianparty.fathersname = "";
                        guardianparty.grandfathersname = "";
                        guardianparty.gender = "u";

                        guardianparty.relationshiptype = 1;//Widow
                        guardianparty.partytype = 1;
                        guardianparty.roles = new WORLAISData.Landrecord.Party.Role[]{new WORLAISData.Landrecord.Party.Role(5, "Guardian")};
                        person.relatedParties = new WORLAISData.Landrecord.Party[]{guardianparty};
                    }

                    //add rights
                    WORLAISData.Landrecord.Right right;
                    right = new WORLAISData.Landrecord.Right();
                    right.party = person;
                    right.righttype = 1;//ownership
                    right.sharenumerator = num;
                    right.sharedenominator = denum;

                    rights.add(right);

                } else {//organization

                    // Organization names join the non-null name parts with spaces; name "A",
                    // father "B" and a null grandfather give "A B".
                    WORLAISData.Landrecord.Party org1 = new WORLAISData.Landrecord.Party();
                    org1.name = name;
                    if (fatherName != null) {
                        org1.name += " " + fatherName;
                    }
                    if (grandFatherName != null) {
                        org1.name += " " + grandFatherName;
                    }
                    org1.partytype = 2;
                    org1.roles = new WORLAISData.Landrecord.Party.Role[]{new WORLAISData.Landrecord.Party.Role(1, "Land owner")};
                    WORLAISData.Landrecord.Right right = new WORLAISData.Landrecord.Right();
                    right.party = org1;
                    right.righttype = 1;//ownership
                    right.sharenumerator = num;
                    right.sharedenominator = denum;
                    rights.add(right);

                }
            }
        }
        // Also reached when every holder row was skipped for a null name.
        if (rights.size() == 0) {
            throw new IllegalArgumentException("Holder not found for PROPERTY_UID: " + propuid);
        }

        ISLALoadRes landRecord = new ISLALoadRes();
        landRecord.wdata.kebeleID=kebeleid;
        // The record stores the converted holding type, while the person or organization choice
        // above used the source value.
        landRecord.wdata.landrecord.holding.holdingtype = lu.holdingtypes.getNRLAISVal(holdingType);
        landRecord.wdata.landrecord.holding.note = "ISLA Holding";
        landRecord.wdata.landrecord.parcels=parcels1.toArray(new WORLAISData.Landrecord.Parcel[0]);
        landRecord.wdata.landrecord.rights=rights.toArray(new WORLAISData.Landrecord.Right[0]);
        landRecord.wdata.landrecord.restrictions=new WORLAISData.Landrecord.Restrictions[0];
        landRecord.plotNums=plotNums;
        landRecord.defaultShape = defaultShapeRet;
        return landRecord;
    }

    /**
     * Rebuilds earlier states of an ISLA property from PARCEL_PATH, newest first, and sends them
     * oldest-ward as history records. The chain ends with a virtual record for the oldest state.
     * The first failed call stops the chain, so older states are not sent. Exceptions from
     * loadISLARecord propagate to doF06, which logs them as history errors.
     */
    private void doF06History(Connection con, DataImportWorker.F06Mapper mapper, HashMap<String, DataImportWorker.ISLAShapeFileRecord> geometry, WELRATIALookups lu, String kebeleid, int project, WORLAISData activeRec, DataImportWorker.ISLAShapeFileRecord defaultShape, WORLAISTransferWorker.LandRecordResponse resp, String propuid, ArrayList<Integer> parcels) throws SQLException, IOException {

        // The working list starts as the active parcel IDs and is rewound row by row toward older
        // states. It is a copy, so the caller's list is not changed.
        ArrayList<Integer> originalParcelList = new ArrayList<>();
        originalParcelList.addAll(parcels);
        //PropUID- parcelID
        PreparedStatement stTransaction = con.prepareStatement("SELECT * FROM PARCEL_PATH where PROPERTY_UID_NEW=?  or PROPERTY_UID_OLD=? order by CRETIME desc");
        stTransaction.setString(1, propuid);
        stTransaction.setString(2, propuid);
        // One ISLA transaction is a run of consecutive rows with the same file reference, old
        // property and new property. oldParcels holds this property's parcel set as it stood
        // before that run.
        class ISLATransaction {

            public String user;
            public long date;
            public String fileRef;
            public String comment;
            public ArrayList<Integer> oldParcels = new ArrayList<>();
        }

        ArrayList<ISLATransaction> transactions = new ArrayList<>();

        ISLATransaction currentTran = null;
        String prevOP = null;
        String prevNP = null;
        try (stTransaction; ResultSet rsTransaction = stTransaction.executeQuery()) {
            while (rsTransaction.next()) {
                String oldProp = rsTransaction.getString("PROPERTY_UID_OLD");
                int oldParcel = rsTransaction.getInt("PARCELID_OLD");
                String newProp = rsTransaction.getString("PROPERTY_UID_NEW");
                int newParcel = rsTransaction.getInt("PARCELID_NEW");
                String user = rsTransaction.getString("TRANSFERUSER");
                long date = rsTransaction.getDate("TRANSFERTIME").getTime();
                String fileRef = rsTransaction.getString("FILEREFERENCE");
                String comment = rsTransaction.getString("COMMENT");

                // A new group starts when the file reference, old property or new property
                // changes. For example rows (F1, P→Q), (F1, P→Q), (F2, Q→R) form two groups. The
                // closing group receives a copy of the list as updated by all of its rows.
                if (currentTran == null || !currentTran.fileRef.equals(fileRef) || !oldProp.equals(prevOP) || !newProp.equals(prevNP)) {
                    //add current
                    if (currentTran != null) {
                        currentTran.oldParcels.addAll(originalParcelList);
                        transactions.add(currentTran);
                    }

                    //new one
                    currentTran = new ISLATransaction();
                    currentTran.user = user;
                    currentTran.comment = comment;
                    currentTran.date = date;
                    currentTran.fileRef = fileRef;
                    currentTran.comment = comment;
                    prevOP = oldProp;
                    prevNP = newProp;
                }
                // Rewinding: a parcel that left this property is added back, and a parcel that
                // arrived is removed. For example active [1,2], with parcel 5 leaving and parcel 2
                // arriving, gives [1,5]. remove is passed an Integer object, so it removes by
                // value, not by index.
                if (oldProp.equals(propuid)) {
                    if (!originalParcelList.contains(new Integer(oldParcel))) {
                        originalParcelList.add(oldParcel);
                    }
                }
                if (newProp.equals(propuid)) {
                    originalParcelList.remove(new Integer(newParcel));
                }
            }
            if (currentTran != null) {
                //add last
                currentTran.oldParcels.addAll(originalParcelList);
                transactions.add(currentTran);
            }

        }

        // Each pass sends prevrec, the state after the transaction, dated at that transaction,
        // then steps prevrec back to the state loaded for it. resp is attached only while prevrec
        // is still the active record. k transactions therefore send k + 1 records, and with none
        // one virtual record for the active state is sent, dated now.
        WORLAISData prevrec = activeRec;
        //now prepare history recrods
        Iterator<ISLATransaction> iter = transactions.iterator();

        long lastDate = new Date().getTime();
        ISLATransaction tran = null;
        do {
            WORLAISData histLandRec = null;
            tran = null;
            if (iter.hasNext()) {
                tran = iter.next();
                histLandRec = loadISLARecord(con, mapper, geometry, defaultShape, lu, kebeleid, project, propuid, tran.oldParcels).wdata;
            }
            HistoryRecord histRec;
            if (tran == null) {
                //add prevrec-> activeRec history record Use resp for prepres record
                histRec = generateHistRecord(prevrec, prevrec == activeRec ? resp : null, "ISLA User", "Virtual transaction for ISLA", lastDate);

            } else {//transaction Add prev rec -> histRec
                histRec = generateHistRecord(prevrec, prevrec == activeRec ? resp : null, tran.user, "Tranaction by isla user " + tran.user + " comment:" + tran.comment, tran.date);
                lastDate = tran.date;
            }
            // Successes count in nhistok; the first failure counts in nhisterror, is logged with
            // the file reference, and returns.
            HistAPIRet histResp = WORLAISTransferWorker.client.invokeJSON("/nrlais/welratia/addHistoricTransaction", histRec, HistAPIRet.class);
            if (!histResp.success) {
                nhisterror += 1;
                String msg1;
                if (histResp.message != null) {
                    msg1 = histResp.message;
                } else {
                    msg1 = GSONUtil.toJson(histResp);
                }
                errorList.add("History error:" + propuid + "-" + (tran == null ? "" : tran.fileRef) + ": " + msg1);
                return;//abort
            } else {
                nhistok += 1;
            }
            prevrec = histLandRec;
        } while (tran != null);

    }
    /**
     * These counters are reset at the start of each doF06 run, updated by doF06 and doF06History,
     * and reported in the ISLA status message.
     */
    int nmainrec = 0;
    int nhistok = 0;
    int nhisterror = 0;

    /**
     * Imports one kebele from an ISLA SQL Server database. It loads the shapefile geometry, then
     * the F06 mapper and lookups from the local database. It then counts the valid parcels,
     * imports each property that still has a valid parcel, and rebuilds the property's history
     * after a successful import. An exception inside the per-property try is added to errorList
     * and the loop continues.
     */
    private void doF06(DataImportWorker.ImportPar par, WORLAISTransferWorker.TransferPars outpar) throws FileNotFoundException, IOException, SQLException {
        HashMap<String, DataImportWorker.ISLAShapeFileRecord> geometry = null;
        geometry = DataImportWorker.loadF06Shapes(this, par, geometry);

        String msg;
        DataImportWorker.F06Mapper mapper;
        WELRATIALookups lu;
        try (Connection con = DBUtil.getConnection2()) {
            mapper = new DataImportWorker.F06Mapper(con);
            lu = new WELRATIALookups(con);
        }

        // Connects on port 1433 with the database name and credentials carried inside the JDBC
        // URL.
        try (Connection con = DriverManager.getConnection("jdbc:sqlserver://" + par.serverName + ":1433;databaseName=" + par.database + ";user=" + par.dbUserName + ";password=" + par.dbPassword)) {
            if (stopRequested) {
                return;
            }
            // Both the count and the property query read the kebele's ISLA keys.
            ArrayList<String> kbsPars = new ArrayList<>();
            // islaKebeleFilter returns an SQL fragment and fills kbsPars with its parameter
            // values, which bindStringParams then binds to each statement that embeds the
            // fragment.
            String kbs = DataImportWorker.islaKebeleFilter(mapper, par.kebeleID, kbsPars);
            String sql = "Select count(*) from PARCEL where VALID=1 AND " + kbs;
            int nrec = 0, n = 0;
            PreparedStatement stCount = con.prepareStatement(sql);
            DataImportWorker.bindStringParams(stCount, kbsPars);
            try (ResultSet rsProperty = stCount.executeQuery()) {
                if (stopRequested) {
                    return;
                }
                rsProperty.next();
                nrec = rsProperty.getInt(1);
                // A count above 99999 aborts before any property is read.
                if (nrec > 99999) {
                    throw new IllegalArgumentException("Too many parcels (" + nrec + ") found in ISLA database. ");
                }
            }
            nmainrec = 0;
            nhistok = 0;
            nhisterror = 0;

            HashMap<String, ArrayList<String>> invalidPlots = new HashMap<>();
            String sqlProp = "Select * from PROPERTY where VALID=1 AND " + kbs;
            if (true) {
                // Keeps only properties that have at least one VALID=1 parcel, the same parcels
                // the count above is based on.
                sqlProp = sqlProp + " and (PROPERTY_UID in (Select PROPERTY_UID from PARCEL where VALID=1))";
            }
            sqlProp = sqlProp + "  order by KEBELEID,PROPERTYID";
            PreparedStatement stProp = con.prepareStatement(sqlProp);
            DataImportWorker.bindStringParams(stProp, kbsPars);
            try (ResultSet rsProperty = stProp.executeQuery()) {
                while (rsProperty.next()) {
                    if (stopRequested) {
                        break;
                    }

                    try {
                        String propuid = rsProperty.getString("PROPERTY_UID");
                        // Computed for each property from par.kebeleID through WORLAISUPIMapper,
                        // with dashes removed.
                        String kebeleid = DataImportWorker.WORLAISUPIMapper.reverseMapSingle(par.kebeleID).replace("-", "");
                        ISLALoadRes res = loadISLARecord(con, mapper, geometry, null, lu, kebeleid, par.project, propuid, null);
                        // n counts parcels, not properties, to match nrec. It grows before the
                        // import call, so properties whose import fails still advance progress.
                        n += res.wdata.landrecord.parcels.length;
                        if (true) {
                            WORLAISTransferWorker.LandRecordResponse resp = WORLAISTransferWorker.client.invokeJSON("/nrlais/welratia/importLandRecord", res.wdata, WORLAISTransferWorker.LandRecordResponse.class);
                            if (resp.success) {
                                ++nmainrec;

                                // History failures are counted and added to errorList; they do
                                // not undo the active import.
                                try {
                                    doF06History(con, mapper, geometry, lu, kebeleid, par.project, res.wdata, res.defaultShape, resp, propuid, res.plotNums);
                                } catch (Exception histex) {
                                    ++nhisterror;
                                    errorList.add("History error:" + propuid + ": " + histex.getMessage());
                                }
                            } else {
                                if (resp.message != null) {
                                    msg = resp.message;
                                } else {
                                    msg = GSONUtil.toJson(resp);
                                }
                                // Active import failures are logged with the response text alone,
                                // without the property UID.
                                errorList.add(msg);
                            }
                        }
                    } catch (Exception ex) {
                        errorList.add(ex.getMessage());
                    }

                    synchronized (this) {
                        status = 2;
                        status_message = n + "/" + nrec + " ISLA parcels "
                                + " processed. " + nmainrec + " active records transfered, " + nhistok + " history records transfered, " + nhisterror + " history record transfers failed, " + errorList.size() + " total errors";
                        // Without a shapefile progress runs 0 to 1; with one it runs 0.5 to 1, so
                        // n = 40 of nrec = 100 gives 0.5 + 0.5 × 0.4 = 0.7.
                        if (par.shpFile == null) {
                            progress = (double) n / nrec;
                        } else {
                            progress = 0.5 + 0.5 * n / nrec;
                        }
                    }
                }
            }//prop rs

            // Also reached after a stop request breaks the loop; status_message keeps the last
            // per-property text.
            synchronized (this) {
                status = 3;
            }
        }
    }

    /**
     * Starts one import on a new thread and returns at once. A second call while status is 1 or 2
     * throws. All fields the thread reads are reset under the lock before it starts. The thread
     * logs in, then runs F05 for type 5 or F06 for type 6; any other type runs neither. An
     * exception sets status 4 with its message, and a stop request sets status 3 in finally, even
     * after an error.
     */
    @Override
    public void run(DataImportWorker.ImportPar inpar, WORLAISTransferWorker.TransferPars outpar) {
        synchronized (this) {
            if (status == 1 || status == 2) {
                throw new IllegalStateException("Data migration is already started.");
            }
            // The shared client is pointed at outpar.server before the thread starts, so the login
            // and every later call go to that server.
            WORLAISTransferWorker.client.setUrl(outpar.server);
            status = 1;
            status_message = "Initializaing";
            progress = 0;
            stopRequested = false;
            // A fresh list per run, so errors from an earlier run are not reported again.
            errorList = new ArrayList<>();
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        WORLAISTransferWorker.client.login(outpar.nrlais_user, outpar.nrlais_password);
                        if (stopRequested) {
                            return;
                        }
                        switch (inpar.type) {
                            case 5://F05
                                doF05(inpar, outpar);
                                break;
                            case 6://F06
                                doF06(inpar, outpar);
                                break;
                        }

                    } catch (Exception ex) {
                        synchronized (WORLAISImportWorker.this) {
                            status = 4;
                            status_message = "Error\n" + ex.getMessage();
                        }
                    } finally {
                        if (stopRequested) {//if the thread has been stopped, change the status of the process to stopped
                            synchronized (WORLAISImportWorker.this) {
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
