/*
 * Stores parcels as numbered versions. parcel maps each upi to its current dataid in parcel_data,
 * and that dataid's child rows hold the individual holder, group members, organization, disputes,
 * persons with interest and evidences. Reads open a connection per call and assemble
 * ParcelRegistrationData through loadData and loadPerson; writes go through insertVersion or
 * updateParcelData, which call saveData and savePerson. The class also keeps kebele edit locks
 * with an edit copy of geometries in mapedit, teams, quality remarks and the export of a parcel as
 * an LADM holding. Stage changes keep the left stage in prevstage, so one step can be reverted.
 */
package org.welratia.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.postgis.PGgeometry;
import com.intaps.nrlais.model.LADM;
import com.intaps.nrlais.repo.RepoBase;
import com.intaps.nrlais.util.RationalNum;
import org.welratia.api.SearchPars;

import org.welratia.dto.Attachment;
import org.welratia.dto.KebeleLock;
import org.welratia.dto.QualityRemark;
import org.welratia.dto.TeamInfo;
import org.welratia.entity.User;
import org.welratia.dto.ParcelRegistrationData;
import org.welratia.dto.ParcelRegistrationData.Parcel;
import org.welratia.dto.ParcelRegistrationDataDiff;
import org.welratia.launch.Main;
import org.welratia.util.CommonStorage;
import org.welratia.util.Constants;
import org.welratia.util.DBUtil;
import org.welratia.util.MRStringUtil;
import org.welratia.util.Option;
import org.welratia.util.WELRATIALookups;

/**
 * The parcel register. Every write is static synchronized, so writes run one at a time (MapGenerator
 * locks Repository2.class too), runs in one transaction and adds its auditinfo row.
 */
public class Repository2 {

    /**
     * ClassNotFoundException from the driver lookup is folded into SQLException, so callers deal
     * with one checked type.
     */
    static Connection connect() throws SQLException {
        try {
            return DBUtil.getConnectionWithError();
        } catch (ClassNotFoundException ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Binds args in order from parameter 1 with setObject, letting the driver map each Java type;
     * the caller owns and closes the returned statement.
     */
    static PreparedStatement prepare(Connection con, String sql, Object... args) throws SQLException {
        PreparedStatement st = con.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            st.setObject(i + 1, args[i]);
        }
        return st;
    }

    static void execute(Connection con, String sql, Object... args) throws SQLException {
        // The affected row count is not returned; callers that need a match check it beforehand,
        // as updateParcelData does.
        try (PreparedStatement st = prepare(con, sql, args)) {
            st.executeUpdate();
        }
    }

    /**
     * The first column of the first row, or null.
     */
    static Object queryValue(Connection con, String sql, Object... args) throws SQLException {
        try (PreparedStatement st = prepare(con, sql, args); ResultSet rs = st.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /**
     * The kebeles of the current woreda: key the 9-digit code, value the name.
     */
    public static Option[] getAllKebeles() throws SQLException {
        // A null woreda setting gives the pattern "%", which lists every kebele; otherwise only
        // codes that start with the woreda code are listed.
        String woreda = Main.getSettingString("woreda");
        ArrayList<Option> ret = new ArrayList<>();
        try (Connection con = connect();
                PreparedStatement st = prepare(con, "select code,name from kebele where code like ? order by code",
                        (woreda == null ? "" : woreda) + "%");
                ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                ret.add(new Option(rs.getString(1), rs.getString(2)));
            }
        }
        return ret.toArray(new Option[0]);
    }

    /**
     * Every user, ordered by name.
     */
    public static ArrayList<User> getAllUsers() throws SQLException {
        ArrayList<User> ret = new ArrayList<>();
        try (Connection con = connect();
                PreparedStatement st = con.prepareStatement("select username,password,role from users order by username");
                ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                // ROLE.valueOf throws IllegalArgumentException for a role name the enum lacks,
                // which fails the whole list.
                ret.add(new User(rs.getString(1), rs.getString(2), Constants.ROLE.valueOf(rs.getString(3))));
            }
        }
        return ret;
    }

    /**
     * Callback for long searches. setNRecords is called once with the total before any row loads,
     * setRecordLoaded after each row with the running count, and isStopRequested before each row.
     */
    public interface LoadProgressListener {
        void setNRecords(int n);

        void setRecordLoaded(int nrec);

        boolean isStopRequested();
    }

    /**
     * Same search with no listener, so it always reads the whole page.
     */
    public static ParcelRegistrationData.ParcelSearchResultPage searchParcel(SearchPars sp, boolean details, int pageIndex, int pageSize) throws Exception {
        return searchParcel(sp, details, pageIndex, pageSize, null);
    }

    /**
     * The current versions of the parcels that pass every filter of sp, ordered by upi: page
     * pageIndex of pageSize rows (-1: all), NRecords the number of all matches. details adds the
     * first holder's name, sex and id number and the user of the last write. ds "yes" keeps only
     * parcels with a dispute, "no" only those without. The listener hears the count and the
     * progress, and can stop the load.
     */
    public static ParcelRegistrationData.ParcelSearchResultPage searchParcel(SearchPars sp, boolean details, int pageIndex, int pageSize,
            LoadProgressListener listener) throws Exception {
        // Starting with " where true" lets each filter append " and ..." the same way. args grows
        // in placeholder order, and the same list binds both the count and the page query, so each
        // filter must add its text and argument together.
        StringBuilder where = new StringBuilder(" where true");
        ArrayList<Object> args = new ArrayList<>();
        if (!MRStringUtil.isNullOrEmpty(sp.upi)) {
            where.append(" and p.upi like ?");
            // upi is a case-sensitive prefix match; the name filters below are case-insensitive
            // prefix matches through ilike.
            args.add(sp.upi + "%");
        }
        StringBuilder holder = new StringBuilder();
        String[][] personFilters = {{"firstname", sp.name1}, {"fathername", sp.name2}, {"grandfathername", sp.name3}};
        for (String[] f : personFilters) {
            if (!MRStringUtil.isNullOrEmpty(f[1])) {
                holder.append(" and pe.").append(f[0]).append(" ilike ?");
                args.add(f[1] + "%");
            }
        }
        if (!MRStringUtil.isNullOrEmpty(sp.id_no)) {
            holder.append(" and pe.idno=?");
            args.add(sp.id_no);
        }
        if (sp.sex != -1) {
            holder.append(" and pe.sex=?");
            args.add(sp.sex);
        }
        // All holder filters sit in one exists over one person. Name, id number and sex must
        // therefore match the same individual holder or group member, not two different holders.
        if (holder.length() > 0) {
            where.append(" and exists(select 1 from person pe where pe.id in (select personid from individualholder where dataid=d.dataid"
                    + " union select personid from groupholdingmembers where dataid=d.dataid)").append(holder).append(")");
        }
        if (sp.holding_type != -1) {
            where.append(" and d.holdingtype=?");
            args.add(sp.holding_type);
        }
        if (sp.stage != null) {
            where.append(" and d.stage in (-1");
            for (int stage : sp.stage) {
                where.append(",?");
                args.add(stage);
            }
            where.append(")");
        }
        if (sp.only_with_geom) {
            where.append(" and exists(select 1 from parcelgeometry g where g.upi=p.upi)");
        }
        if (sp.transfer_status != -1) {
            where.append(" and p.transfered=?");
            // 0 selects parcels not transfered and any other value selects transfered ones; -1
            // skips the filter.
            args.add(sp.transfer_status != 0);
        }
        // Any other ds value, null included, leaves disputes unfiltered.
        if ("yes".equals(sp.ds) || "no".equals(sp.ds)) {
            where.append("yes".equals(sp.ds) ? " and " : " and not ").append("exists(select 1 from dispute where dataid=d.dataid)");
        }
        String from = " from parcel p inner join parcel_data d on d.dataid=p.dataid";
        ParcelRegistrationData.ParcelSearchResultPage ret = new ParcelRegistrationData.ParcelSearchResultPage();
        ret.pageIndex = pageIndex;
        try (Connection con = connect()) {
            // The count uses the filters without the detail joins, and it runs before the page so
            // the listener knows the total first.
            ret.NRecords = ((Number) queryValue(con, "select count(*)" + from + where, args.toArray())).intValue();
            if (listener != null) {
                listener.setNRecords(ret.NRecords);
            }
            // The detail joins are left joins, so parcels lacking an audit row, organization or
            // holder still appear. The lateral subquery's limit 1 keeps one person per parcel, the
            // first by gm.ord.
            String sql = "select p.upi,d.dataid,d.stage" + (details ? ",d.holdingtype,ht.textvalue,a.username,h.*,o.organizationname" : "") + from
                    + (details ? " left join auditinfo a on a.id=d.aid left join organizationholder o on o.dataid=d.dataid"
                            + " left join holdingtypes ht on ht.code=d.holdingtype"
                            + " left join lateral (select pe.firstname,pe.fathername,pe.grandfathername,pe.sex,pe.idno,pe.idnotype from person pe"
                            + " left join groupholdingmembers gm on gm.personid=pe.id where pe.id in (select personid from individualholder"
                            + " where dataid=d.dataid) or gm.dataid=d.dataid order by gm.ord limit 1) h on true" : "")
                    + where + " order by p.upi" + (pageSize < 0 ? "" : " limit " + pageSize + " offset " + (pageIndex * pageSize));
            ArrayList<ParcelRegistrationData.ParcelSearchResult> result = new ArrayList<>();
            try (PreparedStatement st = prepare(con, sql, args.toArray()); ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // A stop request ends the loop early. The page then holds only the rows read
                    // so far, while NRecords still counts all matches.
                    if (listener != null && listener.isStopRequested()) {
                        break;
                    }
                    ParcelRegistrationData.ParcelSearchResult r = new ParcelRegistrationData.ParcelSearchResult();
                    r.upi = rs.getString("upi");
                    r.dataid = rs.getInt("dataid");
                    r.stage = rs.getInt("stage");
                    r.stageText = ParcelRegistrationData.Parcel.getStageName(r.stage);
                    if (details) {
                        r.holderType = rs.getInt("holdingtype");
                        r.holderTypeDesc = CommonStorage.getText(rs.getString("textvalue"));
                        r.userName = rs.getString("username");
                        ParcelRegistrationData.Person pe = new ParcelRegistrationData.Person();
                        pe.name = rs.getString("firstname");
                        pe.fatherName = rs.getString("fathername");
                        pe.grandFatherName = rs.getString("grandfathername");
                        // An organization-held parcel has no person row, so its name falls back to
                        // organizationname.
                        r.name = pe.name == null ? rs.getString("organizationname") : pe.fullName();
                        // getInt gives 0 for a NULL sex, so parcels without a person show sex 0.
                        r.sex = pe.sex = rs.getInt("sex");
                        r.sexStr = pe.sexText();
                        r.idno = rs.getString("idno");
                        r.idtype = rs.getInt("idnotype");
                    }
                    result.add(r);
                    if (listener != null) {
                        listener.setRecordLoaded(result.size());
                    }
                }
            }
            ret.result = result.toArray(new ParcelRegistrationData.ParcelSearchResult[0]);
        }
        return ret;
    }

    /**
     * The stages each role works on; a role not listed works on every stage.
     */
    static final HashMap<Constants.ROLE, int[]> ROLE_STAGES = new HashMap<>();

    static {
        // The arrays are read directly by getWorkFlowParcels and must not be changed after this
        // block.
        ROLE_STAGES.put(Constants.ROLE.FIRST_ENTRY_OPERATOR, new int[]{Parcel.STAGE_FIRST_ENTRY});
        ROLE_STAGES.put(Constants.ROLE.SECOND_ENTRY_OPERATOR, new int[]{Parcel.STAGE_FIRST_ENTRY, Parcel.STAGE_SECOND_ENTRY});
        ROLE_STAGES.put(Constants.ROLE.SUPERVISOR, new int[]{Parcel.STAGE_SECOND_ENTRY, Parcel.STAGE_SUPERVISOR_EDIT});
        ROLE_STAGES.put(Constants.ROLE.POSTPDCOORDINATOR, new int[]{Parcel.STAGE_DATA_ENTRY_CONFIRMED, Parcel.STAGE_DATA_CONFIRMED_PUBLIC});
        ROLE_STAGES.put(Constants.ROLE.MINOR_CORRECTION_OFFICER, new int[]{Parcel.STAGE_DATA_MINOR_CORRECTION});
        ROLE_STAGES.put(Constants.ROLE.CORRECTION_FIRST_ENTRY_OPERATOR, new int[]{Parcel.STAGE_DATA_MAJOR_CORRECTION});
        ROLE_STAGES.put(Constants.ROLE.CORRECTION_SECOND_ENTRY_OPERATOR, new int[]{Parcel.STAGE_DATA_MAJOR_CORRECTION_FIRST});
        ROLE_STAGES.put(Constants.ROLE.CORRECTION_SUPERVISOR, new int[]{Parcel.STAGE_DATA_MAJOR_CORRECTION_SECOND, Parcel.STAGE_DATA_MAJOR_CORRECTION_SUPERVISOR_EDIT});
        ROLE_STAGES.put(Constants.ROLE.QUALITY_CONTROL, new int[]{Parcel.STAGE_DATA_CONFIRMED_PUBLIC});
        ROLE_STAGES.put(Constants.ROLE.FINAL_DATA_APPROVER, new int[]{Parcel.STAGE_DATA_CHECKED});
        ROLE_STAGES.put(Constants.ROLE.CERTIFICATE_PRINTER, new int[]{Parcel.STAGE_DATA_APPROVED, Parcel.STAGE_DATA_CERTIFICATE_PRINTED});
        ROLE_STAGES.put(Constants.ROLE.CERTIFICATE_ISSUER, new int[]{Parcel.STAGE_DATA_CERTIFICATE_PRINTED});
    }

    /**
     * searchParcel limited to the stages the user's role works on.
     */
    public static ParcelRegistrationData.ParcelSearchResultPage getWorkFlowParcels(String userName, SearchPars sp, int pageIndex, int pageSize) throws Exception {
        // getUser returns null for an unknown name, which makes getRole throw
        // NullPointerException.
        int[] roleStages = ROLE_STAGES.get(MasterRepository.getInstance().getUser(userName).getRole());
        if (roleStages != null) {
            ArrayList<Integer> stages = new ArrayList<>();
            for (int stage : roleStages) {
                // Keeps the role's stages that were also requested, in role order; no requested
                // stages means all of the role's stages. A SUPERVISOR asking for
                // STAGE_SUPERVISOR_EDIT and STAGE_FIRST_ENTRY gets STAGE_SUPERVISOR_EDIT only. An
                // empty intersection searches stage -1.
                if (sp.stage == null || Arrays.stream(sp.stage).anyMatch(s -> s == stage)) {
                    stages.add(stage);
                }
            }
            // The intersection replaces the caller's sp.stage, so the SearchPars object comes back
            // changed.
            sp.stage = stages.stream().mapToInt(Integer::intValue).toArray();
        }
        return searchParcel(sp, true, pageIndex, pageSize);
    }

    /**
     * null when the parcel has no geometry.
     */
    public static PGgeometry getGeometry(String upi) throws Exception {
        try (Connection con = connect()) {
            // queryValue returns null when no row matches, and the cast keeps it null.
            return (PGgeometry) queryValue(con, "select geom from parcelgeometry where upi=?", upi);
        }
    }

    public static synchronized void saveParcelGeometry(String userName, String upi, PGgeometry g) throws Exception {
        try (Connection con = connect()) {
            // Autocommit off puts the audit row and the geometry in one transaction; an exception
            // skips the commit.
            con.setAutoCommit(false);
            new AuditTrail(con).addAudit(userName, "save geometry " + upi);
            upsertGeometry(con, upi, g);
            con.commit();
        }
    }

    static void upsertGeometry(Connection con, String upi, PGgeometry g) throws SQLException {
        // The on conflict target needs a unique key on parcelgeometry.upi; an existing row gets
        // the new geometry in place.
        execute(con, "insert into parcelgeometry(upi,geom) values(?,?) on conflict (upi) do update set geom=excluded.geom", upi, g);
    }

    /**
     * registerParcel and, when g is given, the parcel's geometry, in one transaction.
     */
    public static synchronized int saveParcelWithGeometry(String userName, ParcelRegistrationData data, PGgeometry g) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            // The audit entry comes from insertVersion. The geometry is saved in the same
            // transaction without an entry of its own.
            int dataID = insertVersion(con, userName, data);
            if (g != null) {
                upsertGeometry(con, data.parcel.upi, g);
            }
            con.commit();
            return dataID;
        }
    }

    public static class AreaRange {
        public String display;
        public double area1, area2;

        AreaRange(String display, double area1, double area2) {
            this.display = display;
            this.area1 = area1;
            this.area2 = area2;
        }
    }

    /**
     * The area classes of the maps and reports, in m2 from area1 (inclusive) to area2; the first,
     * -20000 to 0, is the class of parcels without an area.
     */
    public static AreaRange[] getAllAreaRange() {
        // Neighbouring classes share their bound, so with area1 inclusive an area of exactly 1500
        // falls in "1500 - 3500 m2".
        return new AreaRange[]{new AreaRange("No area", -20000, 0), new AreaRange("0 - 1500 m2", 0, 1500),
            new AreaRange("1500 - 3500 m2", 1500, 3500), new AreaRange("3500 - 5500 m2", 3500, 5500),
            new AreaRange("5500 - 9500 m2", 5500, 9500), new AreaRange("9500 - 15000 m2", 9500, 15000),
            new AreaRange("15000 - 35000 m2", 15000, 35000), new AreaRange("35000 - 55000 m2", 35000, 55000),
            new AreaRange("55000 m2 and more", 55000, Double.MAX_VALUE)};
    }

    public static synchronized void setTransfered(String userName, String upi, boolean transfered) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            // The audit text names the direction, so the trail tells a transfer from an
            // untransfer.
            new AuditTrail(con).addAudit(userName, (transfered ? "transfer " : "untransfer ") + upi);
            execute(con, "update parcel set transfered=? where upi=?", transfered, upi);
            con.commit();
        }
    }

    /**
     * Recurses through the guardian chain, so each guardian becomes a nested party, and a null
     * person ends the recursion. An empty DOB gives dateOfBirth 0, and getBirthDate may throw on a
     * malformed one.
     */
    static LADM.Party toParty(WELRATIALookups lu, ParcelRegistrationData.Person p) throws Exception {
        if (p == null) {
            return null;
        }
        LADM.Party ret = new LADM.Party();
        ret.partyType = 1;
        ret.name1 = p.name;
        ret.name2 = p.fatherName;
        ret.name3 = p.grandFatherName;
        ret.sex = RepoBase.lookupSex(p.sexNRLAIS());
        ret.dateOfBirth = MRStringUtil.isNullOrEmpty(p.DOB) ? 0 : p.getBirthDate();
        ret.idText = p.idNo;
        ret.idType = p.idNoType;
        ret.mreg_familyrole = lu.familyroletypes.getNRLAISVal(p.familyRelation);
        ret.isorphan = p.isOrphan;
        ret.disability = p.hasPhysicalImprovment;
        ret.guardian = toParty(lu, p.guardian);
        if (!MRStringUtil.isNullOrEmpty(p.personAddress)) {
            LADM.PartyContact c = new LADM.PartyContact();
            c.contactdataType = 2;
            c.contactData = p.personAddress;
            ret.contacts.add(c);
        }
        return ret;
    }

    /**
     * The parcel's current data as a holding of the national system: codes through the lookups'
     * nrlais_code, the geometry as EWKT (SRID 20137 when it has none).
     */
    public static LADM.Holding getWORLAISData2(String upi, String nrlaisKebele) throws Exception {
        try (Connection con = connect()) {
            // An unknown upi fails in assertCurrentDataID with "Parcel not found". The lookups are
            // read on the same connection.
            ParcelRegistrationData data = loadData(con, assertCurrentDataID(con, upi));
            WELRATIALookups lu = new WELRATIALookups(con);
            LADM.Holding ret = new LADM.Holding();
            ret.nrlais_kebeleid = nrlaisKebele;
            ret.holdingType = lu.holdingtypes.getNRLAISVal(data.parcel.holdingType);
            ret.notes = "Holding transfered from WELRATIA";
            LADM.Parcel parcel = new LADM.Parcel();
            parcel.adjudicatedBy = data.parcel.project;
            parcel.adjudicationID = upi;
            // Legal and surveyed area both take the registered area. areaGeom is st_area of the
            // stored geometry, in the units of its SRID.
            parcel.areaLegal = parcel.areaSurveyed = data.parcel.area;
            try (PreparedStatement st = prepare(con, "select geom,st_area(geom) from parcelgeometry where upi=?", upi); ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    PGgeometry geom = (PGgeometry) rs.getObject(1);
                    parcel.areaGeom = rs.getDouble(2);
                    // A stored geometry without an SRID gets the "SRID=20137;" prefix. A parcel
                    // without a geometry row leaves geometry and areaGeom unset.
                    parcel.geometry = geom.getGeometry().getSrid() == 0 ? "SRID=20137;" + geom.getValue() : geom.getValue();
                }
            }
            parcel.landUse = lu.landUseTypes.getNRLAISVal(data.parcel.currentLandUse);
            parcel.soilfertilityType = lu.soilfertilitytypes.getNRLAISVal(data.parcel.soilFertility);
            parcel.mreg_actype = lu.acquisitiontypes.getNRLAISVal(data.parcel.meansofAcquisition);
            parcel.mreg_acyear = data.parcel.acquisitionYear;
            parcel.notes = data.parcel.remark;
            // Every right of the holding gets one type: 4 when the holding type maps to 3, and 1
            // otherwise.
            int rightType = ret.holdingType == 3 ? 4 : 1;
            // The individual holder is wrapped as a GroupMember so it goes through the same loop
            // as the group. Each member becomes a right with its numerator/denumerator share.
            // loadData always yields a non-null group array.
            ArrayList<ParcelRegistrationData.GroupMember> holders = new ArrayList<>(Arrays.asList(data.holding.group));
            if (data.holding.person != null) {
                holders.add(new ParcelRegistrationData.GroupMember(data.holding.person));
            }
            for (ParcelRegistrationData.GroupMember m : holders) {
                LADM.Right right = new LADM.Right();
                right.rightType = rightType;
                right.share = new RationalNum(m.numerator, m.denumerator);
                right.party = toParty(lu, m.member);
                parcel.rights.add(right);
            }
            // An organization holds the whole share 1/1, as a party with only name1 set.
            if (data.holding.org != null) {
                LADM.Right right = new LADM.Right();
                right.rightType = rightType;
                right.share = new RationalNum(1, 1);
                right.party = new LADM.Party();
                right.party.partyType = 2;
                right.party.name1 = data.holding.org.name;
                parcel.rights.add(right);
            }
            ret.parcels.add(parcel);
            return ret;
        }
    }

    /**
     * haschanges is true in three cases: an edit geometry has no stored twin, an edit geometry
     * differs from its stored twin, or a stored geometry of the kebele is missing from the edit
     * copy. So edits, additions and deletions all count. st_orderingequals also compares vertex
     * order, so a ring redrawn from another start point counts as a change.
     */
    static final String LOCK_COLUMNS = "lockid,username,kebelecode,locktime,unlocktime,errorscount,"
            + "exists(select 1 from mapedit.editgeometry e where e.lockid=l.lockid and not exists(select 1 from parcelgeometry g"
            + " where g.upi=e.upi and st_orderingequals(g.geom,e.geom))) or exists(select 1 from parcelgeometry g where g.upi like l.kebelecode||'/%'"
            + " and not exists(select 1 from mapedit.editgeometry e where e.lockid=l.lockid and e.upi=g.upi)) haschanges";

    /**
     * where is pasted into the SQL, so callers pass fixed clauses with ? placeholders and the
     * values in args. Only the first matching row is read.
     */
    static KebeleLock queryLock(Connection con, String where, Object... args) throws SQLException {
        try (PreparedStatement st = prepare(con, "select " + LOCK_COLUMNS + " from mapedit.kebelelock l where " + where, args);
                ResultSet rs = st.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            KebeleLock ret = new KebeleLock();
            ret.lockid = rs.getString("lockid");
            ret.userName = rs.getString("username");
            ret.kebelecode = rs.getString("kebelecode");
            ret.locktime = rs.getLong("locktime");
            ret.unlocktime = rs.getLong("unlocktime");
            ret.errorsCount = rs.getInt("errorscount");
            ret.haschanges = rs.getBoolean("haschanges");
            return ret;
        }
    }

    /**
     * For the writers that need a lock: a user without an open lock gets an exception naming them,
     * before anything is written.
     */
    static KebeleLock assertLock(Connection con, String userName) throws Exception {
        // An open lock has unlocktime -1; ended locks keep their row with the end time.
        KebeleLock lock = queryLock(con, "username=? and unlocktime=-1", userName);
        if (lock == null) {
            throw new Exception(userName + " holds no kebele lock");
        }
        return lock;
    }

    /**
     * The user's current lock, null when there is none. The edit copy of the kebele's geometries
     * is mapedit.editgeometry under the lock's id.
     */
    public static KebeleLock getLock(String userName) throws Exception {
        try (Connection con = connect()) {
            return queryLock(con, "username=? and unlocktime=-1", userName);
        }
    }

    /**
     * Locks the kebele for the user and copies its parcel geometries into the edit copy. A kebele
     * has one lock at a time, a user one kebele.
     */
    public static synchronized KebeleLock lockKebele(String userName, String kebele) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            // Asking again for the kebele already held returns the same lock, so repeated calls by
            // the holder are harmless. A user holding another kebele is refused before the
            // kebele's own lock is checked.
            KebeleLock lock = queryLock(con, "username=? and unlocktime=-1", userName);
            if (lock != null) {
                if (lock.kebelecode.equals(kebele)) {
                    return lock;
                }
                throw new Exception(userName + " already holds the lock of kebele " + lock.kebelecode);
            }
            // Checked after the user's own lock. Together with the synchronized writers, this
            // keeps a kebele from having two open locks.
            lock = queryLock(con, "kebelecode=? and unlocktime=-1", kebele);
            if (lock != null) {
                throw new Exception("Kebele " + kebele + " is locked by " + lock.userName);
            }
            new AuditTrail(con).addAudit(userName, "lock kebele " + kebele);
            String lockID = UUID.randomUUID().toString();
            // unlocktime is not given, so the new lock counts as open only if the column defaults
            // to -1, the value every open-lock query looks for.
            execute(con, "insert into mapedit.kebelelock(lockid,username,kebelecode,locktime) values(?,?,?,?)",
                    lockID, userName, kebele, System.currentTimeMillis());
            // The "/" after the code keeps a kebele from also copying parcels of kebeles whose
            // code merely starts with it. Edits then go to the copy, leaving the live table
            // untouched until commitLock.
            execute(con, "insert into mapedit.editgeometry(lockid,upi,geom) select ?,upi,geom from parcelgeometry where upi like ?||'/%'",
                    lockID, kebele);
            con.commit();
            // Read after the commit on the same connection, so the returned lock carries
            // haschanges as computed from the copy just made.
            return queryLock(con, "lockid=?", lockID);
        }
    }

    static KebeleLock endLock(String userName, boolean commit) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            KebeleLock lock = assertLock(con, userName);
            new AuditTrail(con).addAudit(userName, (commit ? "commit kebele " : "unlock kebele ") + lock.kebelecode);
            if (commit) {
                // Commit is two steps. First it deletes live geometries of the kebele that the
                // edit copy no longer has. Then it upserts every edited geometry over the live
                // one.
                execute(con, "delete from parcelgeometry where upi like ?||'/%' and upi not in (select upi from mapedit.editgeometry where lockid=?)",
                        lock.kebelecode, lock.lockid);
                execute(con, "insert into parcelgeometry(upi,geom) select upi,geom from mapedit.editgeometry where lockid=?"
                        + " on conflict (upi) do update set geom=excluded.geom", lock.lockid);
            }
            // The edit copy is dropped either way. The lock row stays with its unlocktime, so the
            // kebele can be locked again.
            execute(con, "delete from mapedit.editgeometry where lockid=?", lock.lockid);
            execute(con, "update mapedit.kebelelock set unlocktime=? where lockid=?", System.currentTimeMillis(), lock.lockid);
            con.commit();
            return queryLock(con, "lockid=?", lock.lockid);
        }
    }

    /**
     * Ends the user's lock and drops the edits.
     */
    public static synchronized KebeleLock releaseLock(String userName) throws Exception {
        // The edits are lost, but the audit entry is still written and the lock still closed.
        return endLock(userName, false);
    }

    /**
     * Writes the edit copy to public.parcelgeometry and ends the user's lock.
     */
    public static synchronized KebeleLock commitLock(String userName) throws Exception {
        // The kebele's live geometries become exactly the edit copy, deletions included, in one
        // transaction with the audit entry.
        return endLock(userName, true);
    }

    /**
     * Counts the edited geometries that are not valid.
     */
    public static synchronized KebeleLock analyzeEditError(String userName) throws Exception {
        try (Connection con = connect()) {
            KebeleLock lock = assertLock(con, userName);
            // The returned lock is read after the update and carries the new errorsCount.
            execute(con, "update mapedit.kebelelock set errorscount=(select count(*) from mapedit.editgeometry where lockid=? and not st_isvalid(geom))"
                    + " where lockid=?", lock.lockid, lock.lockid);
            return queryLock(con, "lockid=?", lock.lockid);
        }
    }

    /**
     * null when no team has this id.
     */
    public static TeamInfo getTeamInfo(int teamID) throws Exception {
        try (Connection con = connect()) {
            TeamInfo ret = new TeamInfo();
            // The left join keeps a team whose kebele code has no kebele row, with kebeleName
            // null.
            try (PreparedStatement st = prepare(con, "select t.*,k.name from team t left join kebele k on k.code=t.kebele where t.teamid=?", teamID);
                    ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                ret.teamid = teamID;
                ret.teamName = rs.getString("teamname");
                ret.teamDescription = rs.getString("teamdescription");
                ret.userId = rs.getInt("userid");
                ret.kebele = rs.getString("kebele");
                ret.kebeleName = rs.getString("name");
            }
            ArrayList<TeamInfo.TeamParcelNoRange> ranges = new ArrayList<>();
            // Ranges come back sorted by rangefrom, not in the order they were saved.
            try (PreparedStatement st = prepare(con, "select rangefrom,rangeto from teamparcelnorange where teamid=? order by rangefrom", teamID);
                    ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    TeamInfo.TeamParcelNoRange r = new TeamInfo.TeamParcelNoRange();
                    r.rangefrom = rs.getInt(1);
                    r.rangeto = rs.getInt(2);
                    ranges.add(r);
                }
            }
            ret.teamParcelNoRanges = ranges.toArray(new TeamInfo.TeamParcelNoRange[0]);
            ArrayList<TeamInfo.TeamAssignment> areas = new ArrayList<>();
            try (PreparedStatement st = prepare(con, "select assignedarea from teamassignment where teamid=? order by ord", teamID);
                    ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    TeamInfo.TeamAssignment a = new TeamInfo.TeamAssignment();
                    a.teamid = teamID;
                    a.assignedarea = (PGgeometry) rs.getObject(1);
                    areas.add(a);
                }
            }
            ret.teamAssignments = areas.toArray(new TeamInfo.TeamAssignment[0]);
            return ret;
        }
    }

    /**
     * Saves the team with its ranges and assigned areas (a new team when teamid is -1) and
     * returns its id.
     */
    public static synchronized int saveTeamInfo(String userName, TeamInfo t) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            // -1 takes the next teamID from AutoIncrement and writes it back into t, so the caller
            // sees the new id too.
            if (t.teamid == -1) {
                t.teamid = new AutoIncrement(con).useVal("teamID");
            }
            new AuditTrail(con).addAudit(userName, "save team " + t.teamid);
            // Saving is delete then insert across team, teamparcelnorange and teamassignment.
            // Ranges or areas missing from t are gone afterwards, and assignment ord is renumbered
            // from 0.
            deleteTeam(con, t.teamid);
            execute(con, "insert into team(teamid,teamname,teamdescription,userid,kebele) values(?,?,?,?,?)",
                    t.teamid, t.teamName, t.teamDescription, t.userId, t.kebele);
            // A null array writes no rows.
            for (int i = 0; t.teamParcelNoRanges != null && i < t.teamParcelNoRanges.length; i++) {
                execute(con, "insert into teamparcelnorange(teamid,rangefrom,rangeto) values(?,?,?)",
                        t.teamid, t.teamParcelNoRanges[i].rangefrom, t.teamParcelNoRanges[i].rangeto);
            }
            for (int i = 0; t.teamAssignments != null && i < t.teamAssignments.length; i++) {
                // ord is the array index, which getTeamInfo's order by ord uses to return the
                // areas in saved order.
                execute(con, "insert into teamassignment(teamid,assignedarea,ord) values(?,?,?)", t.teamid, t.teamAssignments[i].assignedarea, i);
            }
            con.commit();
            return t.teamid;
        }
    }

    static void deleteTeam(Connection con, int teamID) throws SQLException {
        // The table names come from this fixed list and are concatenated into the SQL.
        for (String table : new String[]{"team", "teamparcelnorange", "teamassignment"}) {
            execute(con, "delete from " + table + " where teamid=?", teamID);
        }
    }

    public static synchronized void deleteTeam(String userName, int teamID) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            // An unknown id deletes nothing but still records the audit entry.
            new AuditTrail(con).addAudit(userName, "delete team " + teamID);
            deleteTeam(con, teamID);
            con.commit();
        }
    }

    /**
     * null when no remark has this file id.
     */
    public static QualityRemark getQualityRemarkByFileID(String fileId) throws Exception {
        try (Connection con = connect();
                PreparedStatement st = prepare(con, "select * from qualityremark where file_id=?", fileId);
                ResultSet rs = st.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            QualityRemark ret = new QualityRemark();
            ret.file_id = fileId;
            ret.date = rs.getLong("date");
            ret.user = rs.getString("username");
            ret.remark = rs.getString("remark");
            ret.file_name = rs.getString("file_name");
            ret.mime = rs.getString("mime");
            return ret;
        }
    }

    /**
     * Saves the remark under a new file id, with its file bytes in qc_data/<file_id>.
     */
    public static synchronized void saveQualityRemark(QualityRemark r) throws Exception {
        // Every save gets a new file id, replacing any the caller set, so a remark is always added
        // and never updated.
        r.file_id = UUID.randomUUID().toString();
        // A date of 0 means now.
        if (r.date == 0) {
            r.date = System.currentTimeMillis();
        }
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            new AuditTrail(con).addAudit(r.user, "quality remark " + r.file_id);
            execute(con, "insert into qualityremark(file_id,date,username,remark,file_name,mime) values(?,?,?,?,?,?)",
                    r.file_id, r.date, r.user, r.remark, r.file_name, r.mime);
            if (r.data != null) {
                // The path is relative to the working directory. Files.write creates the file but
                // not the qc_data directory, which must already exist. The file is written before
                // the commit.
                Files.write(Paths.get("qc_data", r.file_id), r.data);
            }
            con.commit();
        }
    }

    static Integer currentDataID(Connection con, String upi) throws SQLException {
        // null when the upi has no parcel row.
        return (Integer) queryValue(con, "select dataid from parcel where upi=?", upi);
    }

    static int assertCurrentDataID(Connection con, String upi) throws Exception {
        Integer dataID = currentDataID(con, upi);
        if (dataID == null) {
            throw new Exception("Parcel not found: " + upi);
        }
        return dataID;
    }

    /**
     * The current data of the parcel, null when the upi is unknown.
     */
    public static ParcelRegistrationData getParcel(String upi) throws Exception {
        try (Connection con = connect()) {
            Integer dataID = currentDataID(con, upi);
            return dataID == null ? null : loadData(con, dataID);
        }
    }

    public static ParcelRegistrationData.ParcelStage getParcelStage(String upi) throws Exception {
        // null when the upi is unknown. audit is the entry of the version's last write, read on
        // the same connection.
        try (Connection con = connect();
                PreparedStatement st = prepare(con, "select d.dataid,d.stage,d.aid from parcel p inner join parcel_data d on d.dataid=p.dataid where p.upi=?", upi);
                ResultSet rs = st.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            ParcelRegistrationData.ParcelStage ret = new ParcelRegistrationData.ParcelStage();
            ret.dataID = rs.getInt("dataid");
            ret.stage = rs.getInt("stage");
            ret.audit = new AuditTrail(con).getAudit(rs.getInt("aid"));
            return ret;
        }
    }

    /**
     * Saves the data as a new version of its parcel, which becomes the current one; returns its
     * dataid.
     */
    public static synchronized int registerParcel(String userName, ParcelRegistrationData data) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            int dataID = insertVersion(con, userName, data);
            con.commit();
            return dataID;
        }
    }

    static int insertVersion(Connection con, String userName, ParcelRegistrationData data) throws SQLException {
        // Order matters: the audit id and a new dataid go into data before saveData reads them,
        // and only then is parcel pointed at the new version. Older versions stay in parcel_data,
        // which getParcelDiff relies on. The caller's data comes back with its new aid and dataid.
        data.parcel.aid = new AuditTrail(con).addAudit(userName, "register parcel " + data.parcel.upi);
        data.parcel.dataid = new AutoIncrement(con).useVal("dataID");
        saveData(con, data);
        execute(con, "insert into parcel(upi,dataid) values(?,?) on conflict (upi) do update set dataid=excluded.dataid",
                data.parcel.upi, data.parcel.dataid);
        return data.parcel.dataid;
    }

    /**
     * Overwrites the version data.parcel.dataid in place.
     */
    public static synchronized void updateParcelData(String userName, ParcelRegistrationData data) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            // The version only has to exist; it need not be the parcel's current one.
            if (queryValue(con, "select dataid from parcel_data where dataid=?", data.parcel.dataid) == null) {
                throw new Exception("Parcel data not found: " + data.parcel.dataid);
            }
            data.parcel.aid = new AuditTrail(con).addAudit(userName, "update parcel " + data.parcel.upi);
            // Children are deleted and rewritten while saveData upserts the parcel_data row, so
            // the dataid keeps its identity. Every person is inserted again under a new id.
            deleteChildren(con, data.parcel.dataid);
            saveData(con, data);
            con.commit();
        }
    }

    /**
     * Moves the parcel's current version to newStage and returns it.
     */
    public static synchronized int changeStage(String userName, String upi, int newStage) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            int dataID = assertCurrentDataID(con, upi);
            int aid = new AuditTrail(con).addAudit(userName, "change stage " + upi + " to " + newStage);
            // The right side of an update sees the old row, so prevstage takes the stage being
            // left: moving from stage 3 to 5 leaves stage 5 and prevstage 3. Only one earlier
            // stage is kept.
            execute(con, "update parcel_data set prevstage=stage,stage=?,aid=? where dataid=?", newStage, aid, dataID);
            con.commit();
            return newStage;
        }
    }

    /**
     * Moves the parcel's current version back to the stage it had before its last stage change and
     * returns that stage. The stage argument is -1, as the caller passes it.
     */
    public static synchronized int revertStage(String userName, String upi, int stage) throws Exception {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            int dataID = assertCurrentDataID(con, upi);
            // A revert clears prevstage, so a second revert in a row fails here until another
            // stage change happens.
            Integer prev = (Integer) queryValue(con, "select prevstage from parcel_data where dataid=?", dataID);
            if (prev == null) {
                throw new Exception("The parcel has no earlier stage: " + upi);
            }
            int aid = new AuditTrail(con).addAudit(userName, "revert stage " + upi + " to " + prev);
            execute(con, "update parcel_data set stage=prevstage,prevstage=null,aid=? where dataid=?", aid, dataID);
            con.commit();
            return prev;
        }
    }

    /**
     * Compares the latest earlier version at another stage (the first entry, or the first entry of
     * a major correction) with the current version (the second entry).
     */
    public static ParcelRegistrationDataDiff getParcelDiff(String upi) throws Exception {
        try (Connection con = connect()) {
            int dataID = assertCurrentDataID(con, upi);
            // Picks the newest earlier version whose stage differs from the current one, skipping
            // versions at the same stage. For example, version 10 at stage A and versions 14 and
            // 17 at stage B, with 17 current, give 10. If there is no such version, an exception
            // follows.
            Integer prev = (Integer) queryValue(con, "select max(dataid) from parcel_data where upi=? and dataid<?"
                    + " and stage<>(select stage from parcel_data where dataid=?)", upi, dataID, dataID);
            if (prev == null) {
                throw new Exception("The parcel has no earlier entry: " + upi);
            }
            return ParcelRegistrationDataDiff.compareParcelData(loadData(con, prev), loadData(con, dataID));
        }
    }

    /**
     * -1 is the model's unset value for these codes and maps to SQL NULL. minusIfNull maps NULL
     * back to -1 when loading, so a round trip keeps it.
     */
    static Integer nullIfMinus(int v) {
        return v == -1 ? null : v;
    }

    static int minusIfNull(ResultSet rs, String column) throws SQLException {
        int v = rs.getInt(column);
        return rs.wasNull() ? -1 : v;
    }

    /**
     * Writes the parcel_data row of data.parcel.dataid (keeping its earlier stage when it exists)
     * and the holders, disputes, persons with interest and evidences of that version.
     */
    static void saveData(Connection con, ParcelRegistrationData data) throws SQLException {
        ParcelRegistrationData.Parcel p = data.parcel;
        // Upsert on dataid: a new version inserts, and updateParcelData overwrites the same row.
        // The 26 columns, 26 placeholders and 26 arguments must stay in the same order.
        execute(con, "insert into parcel_data(dataid,upi,aid,stage,linkedupi,holdingorderno,teaminfo,orthmapsheetno,certificateno,"
                + "acquisitiontype,acquisitionyear,landusetype,soilfertilitytype,encumbrancetype,surveydate,holdingtype,area,"
                + "acquisitiontypeother,landusetypeother,encumbrancetypeother,soilfertilitytypeother,remark,parceladdress,project,holdingid,dataformat) "
                + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) on conflict (dataid) do update set "
                + "(upi,aid,stage,linkedupi,holdingorderno,teaminfo,orthmapsheetno,certificateno,acquisitiontype,acquisitionyear,"
                + "landusetype,soilfertilitytype,encumbrancetype,surveydate,holdingtype,area,acquisitiontypeother,landusetypeother,"
                + "encumbrancetypeother,soilfertilitytypeother,remark,parceladdress,project,holdingid,dataformat)=(excluded.upi,excluded.aid,"
                + "excluded.stage,excluded.linkedupi,excluded.holdingorderno,excluded.teaminfo,excluded.orthmapsheetno,"
                + "excluded.certificateno,excluded.acquisitiontype,excluded.acquisitionyear,excluded.landusetype,"
                + "excluded.soilfertilitytype,excluded.encumbrancetype,excluded.surveydate,excluded.holdingtype,excluded.area,"
                + "excluded.acquisitiontypeother,excluded.landusetypeother,excluded.encumbrancetypeother,"
                + "excluded.soilfertilitytypeother,excluded.remark,excluded.parceladdress,excluded.project,excluded.holdingid,excluded.dataformat)",
                p.dataid, p.upi, p.aid, p.stage, p.linkedUpi, p.holdingOrderNo, p.teamInfo, p.orthMapSheetNo, p.certificateNo,
                nullIfMinus(p.meansofAcquisition), nullIfMinus(p.acquisitionYear), nullIfMinus(p.currentLandUse),
                nullIfMinus(p.soilFertility), nullIfMinus(p.encumbrance), p.surveyDate, nullIfMinus(p.holdingType), p.area,
                p.meansofAcquisitionOther, p.currentLandUseOther, p.encumbranceOther, p.soilFertilityOther, p.remark,
                p.parcelAddress, p.project, data.holding.holdingID, p.dataFormat);
        int dataID = p.dataid;
        ParcelRegistrationData.Holding h = data.holding;
        // A holding may carry any mix of individual holder, group members and organization; each
        // part present is written.
        if (h.person != null) {
            execute(con, "insert into individualholder(dataid,personid) values(?,?)", dataID, savePerson(con, h.person));
        }
        // Null child arrays write nothing; each loop tests for null in its condition.
        for (int i = 0; h.group != null && i < h.group.length; i++) {
            ParcelRegistrationData.GroupMember m = h.group[i];
            // ord stores the array position, so loadData's order by ord returns the members in
            // order. The same holds for disputes, persons with interest and evidences.
            execute(con, "insert into groupholdingmembers(dataid,personid,numerator,denominator,ord) values(?,?,?,?,?)",
                    dataID, savePerson(con, m.member), m.numerator, m.denumerator, i);
        }
        if (h.org != null) {
            execute(con, "insert into organizationholder(dataid,organizationname,orgtype) values(?,?,?)", dataID, h.org.name, h.org.orgType);
        }
        for (int i = 0; data.disputes != null && i < data.disputes.length; i++) {
            ParcelRegistrationData.Dispute d = data.disputes[i];
            execute(con, "insert into dispute(dataid,personid,disputetype,handledby,ord) values(?,?,?,?,?)",
                    dataID, savePerson(con, d.person), d.disputeType, d.handeldBy, i);
        }
        for (int i = 0; data.personWithInterest != null && i < data.personWithInterest.length; i++) {
            execute(con, "insert into personwithinterest(dataid,personid,ord) values(?,?,?)", dataID, savePerson(con, data.personWithInterest[i]), i);
        }
        for (int i = 0; data.evidences != null && i < data.evidences.length; i++) {
            ParcelRegistrationData.Evidence e = data.evidences[i];
            // Only an evidence with attachmentID -1 and attachment content gets a new attachment
            // row, stamped with the version's audit id. An evidence with an id only references
            // that row, so versions can share attachments.
            if (e.attachmentID == -1 && e.attachment != null) {
                Attachment a = e.attachment;
                a.id = e.attachmentID = new AutoIncrement(con).useVal("attachmentID");
                a.aid = p.aid;
                execute(con, "insert into attachment(id,filename,data,date,description,aid) values(?,?,?,?,?,?)",
                        a.id, a.fileName, a.data, a.date, a.description, a.aid);
            }
            execute(con, "insert into evidence(dataid,evidencetype,attachmentid,ord) values(?,?,?,?)", dataID, e.evidenceType, e.attachmentID, i);
        }
    }

    /**
     * Inserts the person (and its guardian) under new ids; returns the id, or null for no person.
     */
    static Integer savePerson(Connection con, ParcelRegistrationData.Person p) throws SQLException {
        if (p == null) {
            return null;
        }
        // A fresh row every time, even for a person loaded with an id, so each version owns its
        // persons. The caller's Person comes back with the new id.
        p.id = new AutoIncrement(con).useVal("personID");
        Long dob;
        try {
            // An empty DOB stores NULL. An unparsable one becomes SQLException, so the method
            // keeps a single checked exception type.
            dob = MRStringUtil.isNullOrEmpty(p.DOB) ? null : p.getBirthDate();
        } catch (java.text.ParseException ex) {
            throw new SQLException("Invalid date of birth: " + p.DOB);
        }
        execute(con, "insert into person(id,firstname,fathername,grandfathername,idno,idnotype,sex,"
                + "dateofbirth,familyrole,hasphysicalimpairment,isorphan,address,photo) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                p.id, p.name, p.fatherName, p.grandFatherName, p.idNo, p.idNoType, p.sex, dob, p.familyRelation,
                p.hasPhysicalImprovment, p.isOrphan, p.personAddress, p.photo);
        if (p.guardian != null) {
            // savePerson for the guardian runs while the arguments are evaluated, so the guardian
            // row exists before the link row is inserted.
            execute(con, "insert into guardian(personid,guardianid) values(?,?)", p.id, savePerson(con, p.guardian));
        }
        return p.id;
    }

    static final String PERSONS_OF_DATA = "select personid from individualholder where dataid=? union select personid from groupholdingmembers where dataid=?"
            + " union select personid from dispute where dataid=? union select personid from personwithinterest where dataid=?";

    static void deleteChildren(Connection con, int dataID) throws SQLException {
        // Removes the version's persons and their guardians in one statement. PERSONS_OF_DATA
        // appears twice with four binds each, hence eight dataIDs. The next statement then drops
        // guardian links whose person is gone.
        execute(con, "delete from person where id in (select guardianid from guardian where personid in (" + PERSONS_OF_DATA + "))"
                + " or id in (" + PERSONS_OF_DATA + ")", dataID, dataID, dataID, dataID, dataID, dataID, dataID, dataID);
        execute(con, "delete from guardian where personid not in (select id from person)");
        // Rows are removed by dataid only; the parcel_data row itself stays for saveData to
        // overwrite.
        for (String table : new String[]{"individualholder", "groupholdingmembers", "organizationholder", "dispute", "personwithinterest", "evidence"}) {
            execute(con, "delete from " + table + " where dataid=?", dataID);
        }
    }

    static ParcelRegistrationData loadData(Connection con, int dataID) throws SQLException {
        // Reads a version back in the shapes saveData writes, with one query per child table and
        // per person. The child arrays are never null, only empty when there are no rows.
        ParcelRegistrationData data = new ParcelRegistrationData();
        ParcelRegistrationData.Parcel p = data.parcel;
        try (PreparedStatement st = prepare(con, "select * from parcel_data where dataid=?", dataID); ResultSet rs = st.executeQuery()) {
            if (!rs.next()) {
                // null for an unknown dataid.
                return null;
            }
            p.dataid = dataID;
            p.upi = rs.getString("upi");
            p.aid = rs.getInt("aid");
            p.stage = rs.getInt("stage");
            p.linkedUpi = rs.getString("linkedupi");
            p.holdingOrderNo = rs.getInt("holdingorderno");
            p.teamInfo = rs.getInt("teaminfo");
            p.orthMapSheetNo = rs.getString("orthmapsheetno");
            p.certificateNo = rs.getString("certificateno");
            p.meansofAcquisition = minusIfNull(rs, "acquisitiontype");
            p.acquisitionYear = minusIfNull(rs, "acquisitionyear");
            p.currentLandUse = minusIfNull(rs, "landusetype");
            p.soilFertility = minusIfNull(rs, "soilfertilitytype");
            p.encumbrance = minusIfNull(rs, "encumbrancetype");
            p.surveyDate = rs.getString("surveydate");
            p.holdingType = minusIfNull(rs, "holdingtype");
            p.area = rs.getDouble("area");
            p.meansofAcquisitionOther = rs.getString("acquisitiontypeother");
            p.currentLandUseOther = rs.getString("landusetypeother");
            p.encumbranceOther = rs.getString("encumbrancetypeother");
            p.soilFertilityOther = rs.getString("soilfertilitytypeother");
            p.remark = rs.getString("remark");
            p.parcelAddress = rs.getString("parceladdress");
            p.project = rs.getInt("project");
            p.dataFormat = rs.getInt("dataformat");
            data.holding.holdingID = rs.getString("holdingid");
        }
        // queryValue reads the first row only and gives null when the version has no individual
        // holder.
        data.holding.person = loadPerson(con, (Integer) queryValue(con, "select personid from individualholder where dataid=?", dataID));
        ArrayList<ParcelRegistrationData.GroupMember> group = new ArrayList<>();
        try (PreparedStatement st = prepare(con, "select * from groupholdingmembers where dataid=? order by ord", dataID); ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                group.add(new ParcelRegistrationData.GroupMember(loadPerson(con, rs.getInt("personid")), rs.getInt("numerator"), rs.getInt("denominator")));
            }
        }
        data.holding.group = group.toArray(new ParcelRegistrationData.GroupMember[0]);
        try (PreparedStatement st = prepare(con, "select * from organizationholder where dataid=?", dataID); ResultSet rs = st.executeQuery()) {
            if (rs.next()) {
                data.holding.org = new ParcelRegistrationData.Organization();
                data.holding.org.name = rs.getString("organizationname");
                data.holding.org.orgType = rs.getInt("orgtype");
            }
        }
        ArrayList<ParcelRegistrationData.Dispute> disputes = new ArrayList<>();
        try (PreparedStatement st = prepare(con, "select * from dispute where dataid=? order by ord", dataID); ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                ParcelRegistrationData.Dispute d = new ParcelRegistrationData.Dispute();
                // getObject keeps a NULL personid as null, so a dispute without a person loads
                // with person null.
                d.person = loadPerson(con, (Integer) rs.getObject("personid"));
                d.disputeType = rs.getInt("disputetype");
                d.handeldBy = rs.getInt("handledby");
                disputes.add(d);
            }
        }
        data.disputes = disputes.toArray(new ParcelRegistrationData.Dispute[0]);
        ArrayList<ParcelRegistrationData.Person> pwi = new ArrayList<>();
        try (PreparedStatement st = prepare(con, "select personid from personwithinterest where dataid=? order by ord", dataID); ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                pwi.add(loadPerson(con, rs.getInt(1)));
            }
        }
        data.personWithInterest = pwi.toArray(new ParcelRegistrationData.Person[0]);
        ArrayList<ParcelRegistrationData.Evidence> evidences = new ArrayList<>();
        try (PreparedStatement st = prepare(con, "select e.evidencetype,e.attachmentid,a.* from evidence e left join attachment a on a.id=e.attachmentid"
                + " where e.dataid=? order by e.ord", dataID); ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                ParcelRegistrationData.Evidence e = new ParcelRegistrationData.Evidence();
                e.evidenceType = rs.getInt("evidencetype");
                e.attachmentID = rs.getInt("attachmentid");
                // The left join gives a NULL attachment id when no attachment row matches, which
                // leaves attachment null.
                if (rs.getObject("id") != null) {
                    e.attachment = new Attachment();
                    e.attachment.id = e.attachmentID;
                    e.attachment.fileName = rs.getString("filename");
                    e.attachment.data = rs.getBytes("data");
                    e.attachment.date = rs.getString("date");
                    e.attachment.description = rs.getString("description");
                    e.attachment.aid = rs.getInt("aid");
                }
                evidences.add(e);
            }
        }
        data.evidences = evidences.toArray(new ParcelRegistrationData.Evidence[0]);
        return data;
    }

    static ParcelRegistrationData.Person loadPerson(Connection con, Integer id) throws SQLException {
        // null for a null id or a missing person row.
        if (id == null) {
            return null;
        }
        ParcelRegistrationData.Person p = new ParcelRegistrationData.Person();
        try (PreparedStatement st = prepare(con, "select p.*,g.guardianid from person p left join guardian g on g.personid=p.id where p.id=?", id);
                ResultSet rs = st.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            p.id = id;
            p.name = rs.getString("firstname");
            p.fatherName = rs.getString("fathername");
            p.grandFatherName = rs.getString("grandfathername");
            p.idNo = rs.getString("idno");
            p.idNoType = rs.getInt("idnotype");
            p.sex = rs.getInt("sex");
            // getLong gives 0 for NULL, so wasNull separates an unset date from 0 and passes -1
            // instead.
            long dob = rs.getLong("dateofbirth");
            p.setBirthDate(rs.wasNull() ? -1 : dob);
            p.familyRelation = rs.getInt("familyrole");
            p.hasPhysicalImprovment = rs.getInt("hasphysicalimpairment");
            p.isOrphan = rs.getInt("isorphan");
            p.personAddress = rs.getString("address");
            p.photo = rs.getBytes("photo");
            // The left join yields the guardian's id or NULL, and the call recurses down the
            // guardian chain.
            p.guardian = loadPerson(con, (Integer) rs.getObject("guardianid"));
        }
        return p;
    }
}
