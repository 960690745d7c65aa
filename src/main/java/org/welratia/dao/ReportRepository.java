/*
 * Builds the data behind the land-registration reports. Each public static method does the same
 * three things: it fills a small model object with its filter values, renders a named template
 * from the sql folder through VelocityEvaluate.evaluateSqlTemplate, and runs the rendered text on
 * a connection from DBUtil. It then maps every result row into a ReportEntity record and adds
 * derived totals and shares. Sentinel arguments such as "all", an empty string, or a status, type
 * or land code choose which template is rendered, so filters reach the database only through the
 * rendered text. No state is shared between calls.
 */
package org.welratia.dao;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.welratia.dto.ReportEntity;
import org.welratia.entity.User;
import org.welratia.util.CommonStorage;
import org.welratia.util.DBUtil;
import org.welratia.util.EthiopianCalendar;
import org.welratia.util.Option;
import org.welratia.util.VelocityEvaluate;

/**
 * Holds only static members. Every method builds its own model, SQL string and connection, so the
 * methods can be called in any order and from several threads without depending on one another.
 */
public class ReportRepository
{

    /**
     * Model for the workflow reports: a stage code, the current language name and a time window.
     * The constructor is private, so only this class's methods create one. It stores timeTo
     * already moved one calendar day later, and callers pass the raw end value.
     */
    public static class SqlModel
    {
        /**
         * The default values of stage and lang are always replaced by the constructor, since that
         * constructor is the only way to build the object.
         */
        int stage = 0;
        /**
         * getWorkflowByGender also uses lang directly as a result-set column name, so it must
         * equal a column label that the rendered query selects.
         */
        String lang = "english";
        /**
         * The window start is kept exactly as given, with no adjustment, while the end is extended
         * below.
         */
        private long timeFrom;
        private long timeTo;
        
        private SqlModel(int stage, String lang, long timeFrom, long timeTo)
        {
            this.stage = stage;
            this.lang = lang;
            this.timeFrom = timeFrom;

            // Calendar.add on DATE moves one calendar day in the default time zone rather than a
            // fixed 86400000 ms, so the end lands at the same clock time on the next day even
            // across a daylight-saving change. For example, a timeTo at the start of a day becomes
            // the start of the following day, so the whole requested last day falls inside the
            // window.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeTo);
            c.add(Calendar.DATE, 1);
            
            this.timeTo = c.getTimeInMillis();
        }

        public int getStage()
        {
            return stage;
        }

        public String getLang()
        {
            return lang;
        }

        public long getTimeFrom()
        {
            return timeFrom;
        }

        public long getTimeTo()
        {
            return timeTo;
        }
    }

    /**
     * Model for the statistics reports. Its only constructor sets just the language name.
     */
    public static class SqlModelStatistics
    {
        /**
         * No constructor or method shown here assigns stage, so it stays 0 for every instance.
         */
        int stage = 0;
        String lang = "english";

        private SqlModelStatistics(String lang)
        {
            this.lang = lang;
        }

        public String getLang()
        {
            return lang;
        }
    }

    /**
     * Returns one gender-breakdown record per row of report_wf_by_gender.sql for the given stage
     * and the window d1 to d2, with d2 extended by a day inside SqlModel. Records keep the query's
     * row order. An empty result gives a report with an empty list.
     */
    public static ReportEntity.WorkflowByGender getWorkflowByGender(int stage, long d1, long d2) throws
            SQLException, IOException
    {
        // The connection is opened before the template is rendered here, so a rendering failure
        // still releases it through try-with-resources on the way out.
        try (Connection con = DBUtil.getConnection())
        {
            // The language is read from CommonStorage at call time. The same arguments can
            // therefore produce differently labelled rows if the current language changes between
            // calls.
            SqlModel m = new SqlModel(stage, CommonStorage.getCurrentLanguage(), d1, d2);
            String sql = VelocityEvaluate.evaluateSqlTemplate("sql/report_wf_by_gender.sql", m);

            // The rendered SQL runs exactly as produced and no parameters are bound, so every
            // filter value must already be present in the text.
            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            ArrayList<ReportEntity.WorkflowByGender.Record> records = new ArrayList<>();
            while (rs.next())
            {
                ReportEntity.WorkflowByGender.Record rec = new ReportEntity.WorkflowByGender.Record();
                
                // The label column is named after the language string itself. With language
                // "english", for example, the column "english" is read. Under JDBC an unknown
                // column label makes getString throw SQLException, which ends the whole call. The
                // name is then joined to the kebele code as "name - code".
                rec.kebele = rs.getString(m.lang) + " - " + rs.getString("kcode");
                // The count columns mh, fh, ngh, gh and org go to the male, female, unknown, group
                // and organisation counts. JDBC getInt returns 0 for a SQL NULL, so a missing
                // count shows as 0, not as an error.
                rec.maleCount = rs.getInt("mh");
                rec.femaleCount = rs.getInt("fh");
                rec.unknownCount = rs.getInt("ngh");
                rec.groupCount = rs.getInt("gh");
                rec.orgCount = rs.getInt("org");
                
                records.add(rec);
            }
            // Even with no rows a report object is returned, holding an empty records list, never
            // null.
            ReportEntity.WorkflowByGender ret = new ReportEntity.WorkflowByGender();
            ret.records = records;
            return ret;
        }
    }

    /**
     * Pivots the rows of report_wf_landuse.sql, each a kebele, a land-use type and a count, into
     * one record per kebele code. Each record holds a map from type id to count. The distinct type
     * ids seen are collected into ret.allTypes as column headers. A kebele with no row for some
     * type has no key for it, so readers must treat a missing key as "no data", not look it up
     * blindly.
     */
    public static ReportEntity.workflowByLanduse getWorkflowByLanduse(int stage, long d1, long d2) throws SQLException, IOException
    {
        try (Connection con = DBUtil.getConnection())
        {
            SqlModel m = new SqlModel(stage, CommonStorage.getCurrentLanguage(), d1, d2);
            String sql = VelocityEvaluate.evaluateSqlTemplate("sql/report_wf_landuse.sql", m);

            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            
            // Records are keyed by kebele code, so rows of the same kebele merge into one record
            // wherever they appear in the result.
            HashMap<String, ReportEntity.workflowByLanduse.Record> records = new HashMap<>();
            ReportEntity.workflowByLanduse ret = new ReportEntity.workflowByLanduse();
            
            while (rs.next())
            {
                String KebeleName = rs.getString("kebname");
                String KebeleCode = rs.getString("kcode");
                
                int landUseTypeID = rs.getInt("lut");
                String landUseTypeText = rs.getString("lutext");
                
                boolean found = false;
                
                // A linear scan over allTypes keeps each type id only once. The key comparison
                // uses the same decimal string form that is stored below, so type 7 always matches
                // the key "7".
                for (Option o : ret.allTypes)
                {
                    if (o.getKey().equals(Integer.toString(landUseTypeID)))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    // The first row seen for a type supplies its label. Type id 0 is always
                    // labelled with the fixed text Unknown instead of lutext, and the sort below
                    // moves it to the end.
                    ret.allTypes.add(new Option(Integer.toString(landUseTypeID), landUseTypeID == 0 ? "Unknown" : landUseTypeText));
                }
                
                // A SQL NULL count reads as 0 through getInt and is stored as an explicit 0 entry.
                int count = rs.getInt("c");

                HashMap<String, Integer> counts;

                // The first row for a kebele code creates its record and fixes its label as "name
                // - code". Later rows with the same code reuse that record even if their kebname
                // differs.
                if (records.containsKey(KebeleCode))
                {
                    counts = records.get(KebeleCode).counts;
                }
                else
                {
                    ReportEntity.workflowByLanduse.Record rec = new ReportEntity.workflowByLanduse.Record();
                    rec.Kebele = KebeleName + " - " + KebeleCode;
                    counts = rec.counts;
                    records.put(KebeleCode, rec);                
                }

                // Keys are the decimal string of the type id, matching the Option keys in
                // allTypes, so a header key can be used directly to look up a count. A second row
                // for the same kebele and type overwrites the earlier count instead of adding to
                // it.
                counts.put(Integer.toString(landUseTypeID), count);
            }

            // Here, the unknown must be put to the last position!
            ret.allTypes.sort(new Comparator<Option>() {
                @Override
                public int compare(Option o1, Option o2) {
                    // A key of "0" on the left always reports itself as greater, and on the right
                    // always as smaller, which is what pushes the Unknown entry to the end.
                    if (o1.getKey().equals("0"))
                    {
                        return 1; // Means the first is greater
                    }
                    if (o2.getKey().equals("0"))
                    {
                        return -1;
                    }
                    // Keys are parsed and compared as numbers, not strings. For example, keys 10,
                    // 2 and 0 sort as 2, 10, 0, whereas a string sort would place 10 before 2.
                    // Every key here came from Integer.toString, so parseInt cannot fail.
                    return Integer.compare(Integer.parseInt(o1.getKey()), Integer.parseInt(o2.getKey()));
                }
            });
            
            // HashMap.values() has no defined order, so kebele records come out in an arbitrary
            // order, not the query's. Callers that need a stable row order must sort them.
            ret.records.addAll(records.values());

            return ret;
        }
    }
    
    /**
     * Returns one record per row of report_wf_holdingtype.sql, with communal, individual and
     * public counts per kebele, in query order. Stage and window are handled as in
     * getWorkflowByGender.
     */
    public static ReportEntity.workflowByHoldingType getWorkflowByHoldingType(int stage, long d1, long d2) throws SQLException, IOException
    {
        try (Connection con = DBUtil.getConnection())
        {
            SqlModel m = new SqlModel(stage, CommonStorage.getCurrentLanguage(), d1, d2);
            String sql = VelocityEvaluate.evaluateSqlTemplate("sql/report_wf_holdingtype.sql", m);

            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            ArrayList<ReportEntity.workflowByHoldingType.Record> records = new ArrayList<>();
            while (rs.next())
            {
                ReportEntity.workflowByHoldingType.Record rec = new ReportEntity.workflowByHoldingType.Record();
                
                // Unlike the other workflow reports, this label always uses the kebname column
                // regardless of language and joins with an underscore, giving "name_code" rather
                // than "name - code".
                rec.Kebele = rs.getString("kebname") + "_" + rs.getString("kcode");
                rec.countCom = rs.getInt("communal");
                rec.countInd = rs.getInt("individual");
                rec.countPublic = rs.getInt("pub");
                
                records.add(rec);
            }
            ReportEntity.workflowByHoldingType ret = new ReportEntity.workflowByHoldingType();
            ret.records = records;
            return ret;
        }
    }

    /**
     * Uses the same row mapping as getWorkflowByGender, taken from report_st_by_gender.sql, and
     * adds a per-category area value next to each count.
     */
    public static ReportEntity.statisticsByGender getStatisticsByGender(long d1, long d2) throws SQLException, IOException
    {
        try (Connection con = DBUtil.getConnection())
        {
            // The statistics model carries only the language. Its language-named column is used
            // for the label exactly as in getWorkflowByGender.
            SqlModelStatistics m = new SqlModelStatistics(CommonStorage.getCurrentLanguage());
            String sql = VelocityEvaluate.evaluateSqlTemplate("sql/report_st_by_gender.sql", m);

            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            ArrayList<ReportEntity.statisticsByGender.Record> records = new ArrayList<>();
            while (rs.next())
            {
                ReportEntity.statisticsByGender.Record rec = new ReportEntity.statisticsByGender.Record();
                
                rec.kebele = rs.getString(m.lang) + " - " + rs.getString("kcode");
                rec.maleCount = rs.getInt("mh");
                rec.femaleCount = rs.getInt("fh");
                rec.unknownCount = rs.getInt("ngh");
                rec.groupCount = rs.getInt("gh");
                rec.orgCount = rs.getInt("org");
                
                // The per-category area columns are read with getInt into the fields ending in h,
                // one for each of the five holder categories read above.
                rec.orgCounth = rs.getInt("orghectar");
                rec.femaleCounth = rs.getInt("fhectar");
                rec.maleCounth = rs.getInt("mhectar");
                rec.groupCounth = rs.getInt("ghectar");
                rec.unknownCounth = rs.getInt("uhectar");

                records.add(rec);
            }
            ReportEntity.statisticsByGender ret = new ReportEntity.statisticsByGender();
            ret.records = records;
            return ret;
        }
    }

    /**
     * Returns one record per row of report_st_by_holding_type.sql. Each gives, per kebele, the
     * count and area columns for the individual, communal, public and federal categories.
     */
    public static ReportEntity.statisticsByHoldingType getStatisticsByHoldingType(long d1, long d2) throws SQLException, IOException
    {
        try (Connection con = DBUtil.getConnection())
        {
            SqlModelStatistics m = new SqlModelStatistics(CommonStorage.getCurrentLanguage());
            String sql = VelocityEvaluate.evaluateSqlTemplate("sql/report_st_by_holding_type.sql", m);

            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            ArrayList<ReportEntity.statisticsByHoldingType.Record> records = new ArrayList<>();
            while (rs.next())
            {
                ReportEntity.statisticsByHoldingType.Record rec = new ReportEntity.statisticsByHoldingType.Record();
                
                // The label uses the language-named column joined to the kebele code, the same as
                // getStatisticsByGender.
                rec.Kebele = rs.getString(m.lang) + " - " + rs.getString("kcode");
                rec.countInd = rs.getInt("ind");
                rec.countIndH = rs.getInt("indHectar");
                rec.countCom = rs.getInt("com");
                rec.countComH = rs.getInt("comHectar");
                rec.countPublic = rs.getInt("pub");
                rec.countPublicH = rs.getInt("pubHectar");
                rec.countFederal = rs.getInt("fed");
                rec.countFederalH = rs.getInt("fedHectar"); 
                records.add(rec);
            }
            ReportEntity.statisticsByHoldingType ret = new ReportEntity.statisticsByHoldingType();
            ret.records = records;
            return ret;
        }
    }

    /**
     * Filter values for the state-holding list templates: unit, status code, area bounds and
     * land-use code. getSHList creates it empty and fills every field through the setters before
     * rendering.
     */
    public static class SHSQLmodel
    {
        private String admin;
        private int status;        
        private double area1;
        private double area2;
        private int land;

        public String getAdmin() 
        {
            return admin;
        }

        public void setAdmin(String val) 
        {
            admin = val;     
        }

    public int getStatus() 
        {
            return status;
        }

        public void setStatus(int val) 
        {
            status = val;   
        }
        
        public double getArea1() 
        {
            return area1;
        }

        public void setArea1(double val) 
        {
            area1 = val;    
        }
        
        public double getArea2() 
        {
            return area2;
        }

        public void setArea2(double val) 
        {
            area2 = val; 
        }

        public int getLand() 
        {
            return land;
        }

        public void setLand(int val) 
        {
            land = val;    
        }        
    }

    /**
     * Filter values for the encumbrance report: unit, a time window and a land-use code.
     * getbyEncum fills it with date2 already moved one day forward.
     */
    public static class BEASQLModel
    {
        private String admin;
        private long date1;
        private long date2;
        int land;

        public int getLand() 
        {
            return land;
        }

        public void setLand(int val) 
        {
            land = val;
        }
                
        public String getAdmin() 
        {
            return admin;
        }

        public void setAdmin(String val) 
        {
            admin = val;
        }
        
        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }
        
    }
    
    /**
     * Filter values for getbyluadmin: unit and time window. land has accessors, but getbyluadmin
     * never sets it, so it is 0 there.
     */
    public static class BLAUSQLModel
    {
        private String admin;
        private long date1;
        private long date2;
        private int land;

        public String getAdmin() 
        {
            return admin;
        }

        public void setAdmin(String val) 
        {
            admin = val;     
        }
        
        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }
        
        public int getLand() 
        {
            return land;
        }

        public void setLand(int val) 
        {
            land = val;     
        }  
    }

    /**
     * Has the same fields as SHSQLmodel. getPHList fills all of them for the private-holder
     * templates.
     */
    public static class PHSQLModel
    {
        private String admin;
        private int status;        
        private double area1;
        private double area2;
        private int land;

        public String getAdmin() 
        {
            return admin;
        }

        public void setAdmin(String val) 
        {
            admin = val;     
        }

    public int getStatus() 
        {
            return status;
        }

        public void setStatus(int val) 
        {
            status = val;   
        }
        
        public double getArea1() 
        {
            return area1;
        }

        public void setArea1(double val) 
        {
            area1 = val;    
        }
        
        public double getArea2() 
        {
            return area2;
        }

        public void setArea2(double val) 
        {
            area2 = val; 
        } 
        
        public int getLand() 
        {
            return land;
        }

        public void setLand(int val) 
        {
            land = val;    
        } 
    }

    /**
     * Filter values for getbyAreanSoil: unit, window and land-use code. getbyAreanSoil never calls
     * setHolding, so holding is 0 in its templates.
     */
    public static class NOSQLmodel
    {
        private String admin;
        private long date1;
        private long date2;
        private int holding;
        private int land;

        public String getAdmin() 
        {
            return admin;
        }

        public void setAdmin(String admin) 
        {
            this.admin = admin;
        }
        
        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }
        
        public int getHolding()
        {
            return holding;
        }

        public void setHolding(int holding)
        {
            this.holding = holding;
        }
        
        public int getLand()
        {
            return land;
        }

        public void setLand(int land)
        {
            this.land = land;
        }
    }
    
    /**
     * Unit and time window shared by getbyhtau and getbyphaau. Both set date2 one day past the
     * caller's end value.
     */
    public static class SUMSQLModel
    {
        private String admin;
        private long date1;
        private long date2;

        public String getAdmin() 
        {
            return admin;
        }

        public void setAdmin(String admin) 
        {
            this.admin = admin;
        }
        
        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }
    }

    /**
     * User name and time window for the audit templates. For the user value "all", getAuditList
     * picks a separate template rather than passing a special user to the single one.
     */
    public static class AuditSQLModel
    {
        private String user;
        private long date1;
        private long date2;

        public String getUser() 
        {
            return user;
        }

        public void setUser(String val) 
        {
            user = val;     
        }
        
        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }
    }

    /**
     * General filter object reused by several listing and statistics methods. Each method fills
     * only the fields its templates need, and the rest stay at 0 or null. For example, getHtAunit
     * sets only the unit, while getHolderGuardian sets the unit plus two birth-time bounds in
     * date1 and date2.
     */
    public static class CommunalSQlModel {
        private String adminUnit;
        private int dataStatus;
        private int landUse;
        private double area1;
        private double area2;
        private long date1;
        private long date2;

        public long getDate1(){
            return date1;
        }

        public void setDate1(long date1){
            this.date1 = date1;
        }

        public long getDate2(){
            return date2;
        }

        public void setDate2(long date2){
            this.date2 = date2;
        }

        public String getAdminUnit() {
            return adminUnit;
        }

        public void setAdminUnit(String adminUnit) {
            this.adminUnit = adminUnit;
        }

        public int getDataStatus() {
            return dataStatus;
        }

        public void setDataStatus(int dataStatus) {
            this.dataStatus = dataStatus;
        }

        public int getLandUse() {
            return landUse;
        }

        public void setLandUse(int landUse) {
            this.landUse = landUse;
        }

        public double getArea1() {
            return area1;
        }

        public void setArea1(double area1) {
            this.area1 = area1;
        }

        public double getArea2() {
            return area2;
        }

        public void setArea2(double area2 ) {
            this.area2 = area2;
        }
    }

    /**
     * Unit, holding type, window and an optional user list. setUsers stores the caller's list
     * reference, so the template and getWelratiaRegistrationByUser work from the very same list
     * and its order.
     */
    public static class WelratiaRegistrationSQLModel
    {
        private String aUnit;
        private long date1;
        private long date2;
        private int holdingType;
        private ArrayList<User> users;
        
        public String getAUnit()
        {
            return aUnit;
        }

        public void setAUnit(String val)
        {
            this.aUnit = val;
        }

        public int getHoldingType()
        {
            return holdingType;
        }

        public void setHoldingType(int val)
        {
            this.holdingType = val;
        }

        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long val)
        {
            date1 = val;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long val)
        {
            date2 = val;
        }

        public ArrayList<User> getUsers()
        {
            return users;
        }

        public void setUsers(ArrayList<User> users)
        {
            this.users = users;
        }
    }
    
    /**
     * Lists audit entries between date1 and the end of date2's day, for one user name or, when
     * user is "all", for everyone through audit_list_1.sql. A null user throws
     * NullPointerException at the equals check, before any database work. An empty result gives an
     * empty list.
     */
    public static ReportEntity.AuditListReport getAuditList(String user, long date1, long date2) throws IOException, SQLException
    {
        ReportEntity.AuditListReport ret = new ReportEntity.AuditListReport();
        ret.records = new ArrayList<>();
        AuditSQLModel sqlModel = new AuditSQLModel();
        sqlModel.setUser(user);
        sqlModel.setDate1(date1);
        String sql = "";
        // 86400000 ms is 24 hours. An end value at the start of a day therefore becomes the start
        // of the next day, and actions anywhere on the final day are included.
        sqlModel.setDate2(date2 + 86400000);
        // Template rendering happens before any connection is opened, so a failing template ends
        // the call without touching the database.
        if (user.equals("all"))
        {
            sql = 
                VelocityEvaluate.evaluateSqlTemplate("sql/audit_list_1.sql", sqlModel);
        }
        else
        {
            sql = 
                VelocityEvaluate.evaluateSqlTemplate("sql/audit_list.sql", sqlModel);
        }

        // SimpleDateFormat treats a year field of any length other than two letters as the full
        // year, so yyy prints the complete year. hh is the 12-hour clock and is paired with the a
        // marker; the pattern has two spaces before the time. The formatter uses the default
        // locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.AuditListReport.AuditRecord rec = new ReportEntity.AuditListReport.AuditRecord();
                    
                    rec.userName = rs.getString("username");
                    // The stored role code is turned into display text by User.toLongRoleText, not
                    // shown raw.
                    rec.role = User.toLongRoleText(rs.getString("role"));
                    
                    // time is read as epoch milliseconds, and getLong returns 0 for a SQL NULL
                    // before formatting.
                    long date = rs.getLong("time");

                    rec.date = df.format(new Date(date));
                    rec.action = rs.getString("operation");
                    
                    ret.records.add(rec);                
                }
            }
        }

        return ret;
    }
   
    /**
     * Lists communal holdings filtered by unit, status code, land-use code and an area range.
     * Three yes/no tests pick one of eight templates: landuse 20 or not, adminUnit "all" or not,
     * and status 100 or not. A zero pair of area bounds means no area limit.
     */
    public static ReportEntity.ListCommunalHolding
            getCommunalHoldings(String adminUnit, int status, int landuse, double a1, double a2) throws IOException, SQLException 
    {
        
        ReportEntity.ListCommunalHolding com = new ReportEntity.ListCommunalHolding();
        com.holdings = new ArrayList<>();
        
        CommunalSQlModel sqlModel = new CommunalSQlModel();      
        
        sqlModel.setAdminUnit(adminUnit);
        sqlModel.setDataStatus(status);
        sqlModel.setLandUse(landuse);
        String sql;
        // Only the exact pair of two zeros widens the range, to 0 up to Double.MAX_VALUE. For
        // example, a1 = 0 with a2 = 500 passes through unchanged as 0 to 500, and a1 = 200 with a2
        // = 0 stays as given.
        if(a1 == 0 && a2 == 0)
        {
            a1=0;
            a2=Double.MAX_VALUE;
            sqlModel.setArea1(a1);
            sqlModel.setArea2(a2);
        }
        else{
            sqlModel.setArea1(a1);
            sqlModel.setArea2(a2);
        }
       
        // Example of the choice: landuse 20, adminUnit "all" and status 100 give
        // communal_list_all_as.sql, while landuse 5, a specific unit and status 1 give
        // communal_list.sql. Only the file name differs between branches; every branch gets the
        // same filled model.
        if(landuse == 20)
        {
            if(adminUnit.equals("all"))
            {
               if(status == 100)
               {
                       sql = VelocityEvaluate.evaluateSqlTemplate("sql/communal_list_all_as.sql", sqlModel);
               }
               else{
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/communal_list_all.sql", sqlModel);
               }
            }
            else{
                if(status == 100)
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/communal_list_a_as.sql", sqlModel);
                }
                else{
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/communal_list_a.sql", sqlModel); 
                }
            }
        }
        else{
            if(adminUnit.equals("all"))
            {
                if(status == 100)
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/communal_list_all_ak_as.sql", sqlModel);
                }
                else{
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/communal_list_all_ak.sql", sqlModel);
                }
                
            }
            else {
                if(status == 100)
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/communal_list_as.sql", sqlModel);
                }
                else{
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/communal_list.sql", sqlModel);
                }   
            }
        }

        // The connection is opened only after the SQL is ready, and try-with-resources closes it
        // on every exit, including when a getter throws.
        try(Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    ReportEntity.ListCommunalHolding.CommunalHolding rec = new
                    ReportEntity.ListCommunalHolding.CommunalHolding();
                    
                    // area is copied as the query returns it, with no division by 10000, unlike
                    // most other methods in this class.
                    rec.upiNum = rs.getString("upi");
                    rec.nameofCommunity = rs.getString("organizationname");
                    rec.numOfRegMem = rs.getInt("num");
                    rec.landUse = rs.getString("textvalue");
                    rec.Area = rs.getDouble("area");
                    
                    com.holdings.add(rec);
                }
            }
        }
        return com;
    }
    
    
     /**
      * Uses the same area handling and eight-way template choice as getCommunalHoldings, but over
      * the combined templates. Each row maps to UPI, holder, land-use text, area and holding-type
      * text.
      */
     public static ReportEntity.ListCombinedHolding
            getCombinedHoldings(String adminUnit, int status, int landuse, double a1, double a2) throws IOException, SQLException 
    {
        ReportEntity.ListCombinedHolding comb = new ReportEntity.ListCombinedHolding();
        comb.comHol = new ArrayList<>();


        CommunalSQlModel sqlModel = new CommunalSQlModel();      

        sqlModel.setAdminUnit(adminUnit);
        sqlModel.setDataStatus(status);
        sqlModel.setLandUse(landuse);
        
        String sql;
        
        // Two zero bounds again widen the range to 0 up to Double.MAX_VALUE; any other pair is
        // used as given.
        if(a1 == 0 && a2 == 0)
        {
            a1=0;
            a2= Double.MAX_VALUE;
            sqlModel.setArea1(a1);
            sqlModel.setArea2(a2);
        }
        else{
            sqlModel.setArea1(a1);
            sqlModel.setArea2(a2);
        }
        
        
        // The landuse 20 branch uses template names starting with combined_lists, with an s; the
        // other branch uses combined_list. Keep this in mind when adding or renaming a template.
        if(landuse == 20)
        {
            if(adminUnit.equals("all"))
            {
               if(status == 100)
                {
                   sql = VelocityEvaluate.evaluateSqlTemplate("sql/combined_lists_all_as.sql", sqlModel);
                }
                else{
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/combined_lists_all.sql", sqlModel);
                }
            }
            else
            {
                if(status == 100)
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/combined_lists_as.sql", sqlModel);
                }
                else{
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/combined_lists.sql", sqlModel);
                }
            }
        }
        else{
            if(adminUnit.equals("all"))
            {
               if(status == 100)
                {
                   sql = VelocityEvaluate.evaluateSqlTemplate("sql/combined_list_ak_as.sql", sqlModel);
                }
                else{
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/combined_list_ak.sql", sqlModel);
                }
            }
            else
            {
                if(status == 100)
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/combined_list_as.sql", sqlModel);                    
                }
                else{
                     sql = VelocityEvaluate.evaluateSqlTemplate("sql/combined_list.sql", sqlModel);  
                }
            }
        }

        try(Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    ReportEntity.ListCombinedHolding.CombinedHolding rec = new
                    ReportEntity.ListCombinedHolding.CombinedHolding();
                    
                    rec.upiNum = rs.getString("upi");
                    // The holder name is only the firstname column; the father and grandfather
                    // names are not part of this record.
                    rec.holderName = rs.getString("firstname");
                    rec.landUse = rs.getString("tex");
                    // area is stored unscaled, as in getCommunalHoldings.
                    rec.Area = rs.getDouble("area");
                    rec.holdingType = rs.getString("textvalue");
                    
                    comb.comHol.add(rec);
                }
            }
        }
        return comb;
     }
    
    
    /**
     * Returns per-row parcel counts and areas for the male, female, joint and institution columns,
     * filtered by unit, status and area range, with totals and each category's share. When pmode
     * is "Area" the shares are fractions of area from 0 to 1. Any other pmode, including null
     * because of the null-safe equals, gives shares of count as percentages from 0 to 100.
     */
    public static ReportEntity.NumHouseHoldKeb
                getParcelByHK(String adminUnit, int status, double a1, double a2, String pmode) throws IOException, SQLException 
    {
        ReportEntity.NumHouseHoldKeb hkb = new ReportEntity.NumHouseHoldKeb();
        hkb.hKeb = new ArrayList<>();
      
        CommunalSQlModel sqlModel = new CommunalSQlModel();      
        
        sqlModel.setAdminUnit(adminUnit);
        sqlModel.setDataStatus(status);
        // The zero-pair rule matches getCommunalHoldings: two zeros become 0 up to
        // Double.MAX_VALUE.
        if(a1 == 0 && a2 == 0)
        {
            a1=0;
            a2=Double.MAX_VALUE;
            sqlModel.setArea1(a1);
            sqlModel.setArea2(a2);
        }
        else{
            sqlModel.setArea1(a1);
            sqlModel.setArea2(a2);
        }
        String sqlSt = "";
        // Status -1 selects household_keb_all.sql. Every other status goes to household_keb.sql,
        // which receives it through the model.
        if(status==-1)
        {
            sqlSt = "sql/household_keb_all.sql";
        }
        else
        {
            sqlSt = "sql/household_keb.sql";
        }
        
        String sql = VelocityEvaluate.evaluateSqlTemplate(sqlSt, sqlModel);
        
        try(Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    ReportEntity.NumHouseHoldKeb.HouseHoldKeb rec = new
                    ReportEntity.NumHouseHoldKeb.HouseHoldKeb();
                    
                    rec.mNumofPar = rs.getInt("mpcount");         //the value from database is for m2 so /10000 to get ha.     
                    rec.mAreaPar = rs.getDouble("marea") / 10000.0;
                    rec.fNumofPar = rs.getInt("fpcount");
                    rec.fAreaPar = rs.getDouble("farea") / 10000.0;
                    rec.jNumofPar = rs.getInt("jointcount");
                    rec.jAreaPar = rs.getDouble("jarea") / 10000.0;
                    rec.iNumofPar = rs.getInt("inscount");
                    rec.iAreaPar= rs.getDouble("iarea") / 10000.0;
                    // Totals are formed after the unit conversion, so tAreaPar is in hectares. For
                    // example, mpcount 3 and fpcount 1 with the others 0 give tNumofPar 4.
                    rec.tNumofPar = rec.mNumofPar + rec.fNumofPar + rec.jNumofPar + rec.iNumofPar;
                    rec.tAreaPar = rec.mAreaPar + rec.fAreaPar + rec.jAreaPar + rec.iAreaPar;
                    
                    //calculation of percent of area
                    if("Area".equals(pmode))
                    {
                        // A zero total area skips the division and leaves the shares at whatever
                        // the new record started with. For example, marea 15000 and farea 5000
                        // become 1.5 and 0.5 ha, a total of 2, giving mPerArea 0.75 and fPerArea
                        // 0.25.
                        if(rec.tAreaPar != 0)
                        {    
                            rec.mPerArea = (rec.mAreaPar / rec.tAreaPar);
                            rec.fPerArea = (rec.fAreaPar / rec.tAreaPar);
                            rec.iPerArea = (rec.iAreaPar / rec.tAreaPar);
                            rec.jPerArea = (rec.jAreaPar / rec.tAreaPar);
                            rec.tAreaPar = rec.tAreaPar;         
                        }
                
                    }
                    else
                    {
                        // Count shares are multiplied by 100, unlike the area branch. With 3 male
                        // and 1 female parcels, mPerArea is 75.0 and fPerArea 25.0, so consumers
                        // must know which pmode produced a record to read its scale.
                        if(rec.tNumofPar != 0)
                        {
                            double mPct = (rec.mNumofPar * 100.0 / rec.tNumofPar);
                            double fPct = (rec.fNumofPar * 100.0 / rec.tNumofPar);
                            double iPct = (rec.iNumofPar * 100.0 / rec.tNumofPar);
                            double jPct = (rec.jNumofPar * 100.0 / rec.tNumofPar);
                            rec.mPerArea = mPct;
                            rec.fPerArea = fPct;
                            rec.iPerArea = iPct;
                            rec.jPerArea = jPct;
                        }
                        
                    }
                    
                    // Every row is kept, including rows whose totals are zero.
                    hkb.hKeb.add(rec);
                }
            }
            
        }
        return hkb;
    }
    
         
    /**
     * Returns counts and areas of male and female holders, plus guardian counts, for people whose
     * birth time falls between two instants derived from the ages. aUnit "all" selects
     * holder_guardian_all.sql. Shares are fractions from 0 to 1 in both modes: of area when pmode
     * is "Area", otherwise of parcel count.
     */
    public static ReportEntity.NumHolderGuardians getHolderGuardian(String aUnit, int age1, int age2, String pmode) throws IOException, SQLException 
    {
        ReportEntity.NumHolderGuardians guard = new ReportEntity.NumHolderGuardians();        
        guard.holdG = new ArrayList<>();
       
        // Today's year, month and day are read once, so both bounds are built from the same
        // calendar day even if the call straddles midnight.
        Date dt =  new Date();  
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dt);
        int year = cal1.get(Calendar.YEAR); 
        int month = cal1.get(Calendar.MONTH);     
        int day = cal1.get(Calendar.DATE);
      /** for age1 **/
        cal1.set(Calendar.YEAR, year);
        // Going back age1 whole years and then setting month and day back to today's values gives
        // the same calendar day age1 years ago, at the current time of day. With age1 18 and age2
        // 60, time1 is 18 years back and time2 60 years back, so time2 is the earlier instant.
        cal1.add(Calendar.YEAR, -age1);
        int year1 = cal1.get(Calendar.YEAR);
        cal1.set(Calendar.YEAR, year1);
        cal1.set(Calendar.MONTH, month);
        cal1.set(Calendar.DATE, day);
        long time1 = cal1.getTimeInMillis();
        
     /** for age2 **/
        Calendar cal2 = Calendar.getInstance();
        cal2.set(Calendar.YEAR, year);        
        cal2.add(Calendar.YEAR, -age2);
        int year2 = cal2.get(Calendar.YEAR);
        cal2.set(Calendar.YEAR, year2);
        cal2.set(Calendar.MONTH, month);
        cal2.set(Calendar.DATE, day);
        long time2 = cal2.getTimeInMillis();

        CommunalSQlModel sqlModel = new CommunalSQlModel();      
        sqlModel.setAdminUnit(aUnit);
        // date1 holds the bound for age1 and date2 the bound for age2. When age1 < age2, date1 is
        // therefore the later instant.
        sqlModel.setDate1(time1);
        sqlModel.setDate2(time2);
        String sqlst = "";
        if(aUnit.equals("all"))
        {
            sqlst = "sql/holder_guardian_all.sql";
        }
        else{
            sqlst = "sql/holder_guardian.sql";
        }
            
        // Rendering happens before the connection opens, so a template failure never reaches the
        // database.
        String sql = VelocityEvaluate.evaluateSqlTemplate(sqlst, sqlModel);

        try(Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    ReportEntity.NumHolderGuardians.HolderGuardians rec = new 
                    ReportEntity.NumHolderGuardians.HolderGuardians();
                    
                    rec.mNumofPar = rs.getInt("tmunder");
                    rec.mAreaPar = rs.getDouble("muarea") / 10000.0;//convert m2 to ha
                    rec.fNumofPar = rs.getInt("tfunder");
                    rec.fAreaPar = rs.getDouble("fuarea") / 10000.0;//convert m2 to ha
                    rec.mGuardian = rs.getInt("tmg");
                    rec.fGuardian = rs.getInt("tfg");
                    // Totals and shares cover only the two holder groups. The mGuardian and
                    // fGuardian counts are kept separately and are not added into tnumOfPar.
                    rec.tareaOfParcel = rec.mAreaPar + rec.fAreaPar;
                    rec.tnumOfPar = rec.mNumofPar + rec.fNumofPar;
                    //calculation of percent of age and area  
                    if("Area".equals(pmode))
                        {
                            if(rec.tareaOfParcel != 0)
                            {
                                rec.mPerArea = (rec.mAreaPar / rec.tareaOfParcel);
                                rec.fPerArea = (rec.fAreaPar / rec.tareaOfParcel);                
                            }
                        }
                        else
                        {
                            // Count shares here are plain fractions. For example, 3 male and 1
                            // female holders give 0.75 and 0.25, not the 0 to 100 scale that
                            // getParcelByHK uses for counts.
                            if(rec.tnumOfPar != 0)
                            {
                                double mPct = (double) rec.mNumofPar / rec.tnumOfPar;
                                double fPct = (double) rec.fNumofPar / rec.tnumOfPar;
                                rec.mPerArea = mPct;
                                rec.fPerArea = fPct;
                            }
                            
                        }
                    guard.holdG.add(rec);
                }
            }
            
        }
        return guard;
    }
    
    
    /**
     * Returns counts and hectare areas for the p, c and s holding columns within an area range,
     * for one kebele or, with "all", for every kebele. An area1 of exactly -20000 selects the
     * _null templates; otherwise the range is passed as given. pmode must be non-null, because
     * pmode.equals is called on it.
     */
    public static ReportEntity.NumAreaRangeHoldingType 
            getAreaRangeHoldingType(String kebele, double area1, double area2, String pmode) 
            throws IOException, SQLException 
    {    

        ReportEntity.NumAreaRangeHoldingType aht = 
                    new ReportEntity.NumAreaRangeHoldingType();
        
        aht.areaRH = new ArrayList<>();
        String sqlst = "";
        CommunalSQlModel sqlModel = new CommunalSQlModel();      
        sqlModel.setAdminUnit(kebele);
        sqlModel.setArea1(area1);
        sqlModel.setArea2(area2);
         // The test compares doubles for exact equality, so only the precise value -20000 takes
         // the _null branch. Something like -20000.5 is handled as an ordinary bound.
         if(area1 == -20000)
         {
             if(kebele.equals("all"))
             {
                 sqlst = "sql/arearange_holdingtype_null_all.sql";
             }
             else
             {
                 sqlst = "sql/arearange_holdingtype_null.sql";
             }
         }
         else{
             if(kebele.equals("all"))
             {
                 sqlst = "sql/arearange_holdingtype_all.sql";
             }
             else{
                 sqlst = "sql/arearange_holdingtype.sql";
             }
         }
       
         String sql = VelocityEvaluate.evaluateSqlTemplate(sqlst, sqlModel);
         
         try(Connection con = DBUtil.getConnection())
         {
             PreparedStatement ps = con.prepareStatement(sql);
             try (ResultSet rs = ps.executeQuery())
             {
                 while(rs.next())
                 {
                     ReportEntity.NumAreaRangeHoldingType.AreaRangeHoldingType rec = new 
                            ReportEntity.NumAreaRangeHoldingType.AreaRangeHoldingType();
                     
                     rec.pNumOfPar = rs.getInt("pnum");
                     rec.pAreaPar = rs.getDouble("parea") / 10000.0; //convert m2 to ha
                     rec.cNumOfPar = rs.getInt("cnum");
                     rec.cAreaPar = rs.getDouble("carea") / 10000.0; //convert m2 to ha
                     rec.sNumOfPar = rs.getInt("snum");
                     rec.sAreaPar = rs.getDouble("sarea") / 10000.0; //convert m2 to ha
                     // Totals are summed in hectares. For example, parea 20000, carea 10000 and
                     // sarea 0 give 2 + 1 + 0 = 3 ha, and in Area mode the shares are about 0.667,
                     // 0.333 and 0.
                     rec.tAreaPar = rec.pAreaPar + rec.cAreaPar + rec.sAreaPar;
                     rec.tNumofPar = rec.pNumOfPar + rec.cNumOfPar + rec.sNumOfPar;
                     //calculation of percent of age and area
                     if(pmode.equals("Area"))
                     {
                         if(rec.tAreaPar != 0)
                         {
                            rec.pPerArea = (rec.pAreaPar / rec.tAreaPar);                 
                            rec.cPerArea = (rec.cAreaPar/ rec.tAreaPar);
                            rec.sPerArea = (rec.sAreaPar / rec.tAreaPar);
                         }
                     }
                     else                 {
                                      
                         // In count mode the shares are fractions too. For example, pnum 1, cnum 1
                         // and snum 2 give 0.25, 0.25 and 0.5.
                         if(rec.tNumofPar != 0)
                         {
                             double pPct = (double) rec.pNumOfPar / rec.tNumofPar;
                             double cPct = (double) rec.cNumOfPar / rec.tNumofPar;
                             double sPct = (double) rec.sNumOfPar / rec.tNumofPar;
                             rec.pPerArea = pPct;
                             rec.cPerArea = cPct;
                             rec.sPerArea = sPct;
                         }
                         
                     }
                     aht.areaRH.add(rec);
                     
                 }
             }
         }
         
         return aht;
        
    }
    
    /**
     * Returns male and female holder counts and hectare areas for birth times between the two
     * age-derived bounds. It reads age_gender_aunit_all.sql when kebele is "all" and
     * age_gender_aunit.sql otherwise. The bounds are built exactly as in getHolderGuardian. Shares
     * are fractions from 0 to 1 of area or of count, depending on pmode, which must be non-null.
     */
    public static ReportEntity.NumAgeAunitGen getByAgeAunitGen(String kebele, int age1, int age2, String pmode)
            throws IOException, SQLException 
    {    

        ReportEntity.NumAgeAunitGen nag = new ReportEntity.NumAgeAunitGen();
        nag.aAG = new ArrayList<>();
        Date dt =  new Date();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dt);
        int year = cal1.get(Calendar.YEAR); 
        int month = cal1.get(Calendar.MONTH);     
        int day = cal1.get(Calendar.DATE);
/** for age1 **/
        cal1.set(Calendar.YEAR, year);
        // Same derivation as in getHolderGuardian: time1 is today's calendar day age1 years back,
        // and time2 is the same day age2 years back.
        cal1.add(Calendar.YEAR, -age1);
        int year1 = cal1.get(Calendar.YEAR);
        cal1.set(Calendar.YEAR, year1);
        cal1.set(Calendar.MONTH, month);
        cal1.set(Calendar.DATE, day);
        long time1 = cal1.getTimeInMillis();
/** for age2 **/
        Calendar cal2 = Calendar.getInstance();
        cal2.set(Calendar.YEAR, year);        
        cal2.add(Calendar.YEAR, -age2);
        int year2 = cal2.get(Calendar.YEAR);
        cal2.set(Calendar.YEAR, year2);
        cal2.set(Calendar.MONTH, month);
        cal2.set(Calendar.DATE, day);
        long time2 = cal2.getTimeInMillis();

        CommunalSQlModel sqlModel = new CommunalSQlModel();      
        sqlModel.setAdminUnit(kebele);
        sqlModel.setDate1(time1);
        sqlModel.setDate2(time2);
        String sql = "";
        if(kebele.equals("all"))
        {
            sql = 
            VelocityEvaluate.evaluateSqlTemplate("sql/age_gender_aunit_all.sql", sqlModel);
        }
        else
        {
            sql = 
            VelocityEvaluate.evaluateSqlTemplate("sql/age_gender_aunit.sql", sqlModel);
        }
         
        try (Connection con = DBUtil.getConnection())        
         {
             PreparedStatement ps = con.prepareStatement(sql);
             try (ResultSet rs = ps.executeQuery())
             {
                 while(rs.next())
                 {
                     ReportEntity.NumAgeAunitGen.AgeAunitGen rec = new 
                             ReportEntity.NumAgeAunitGen.AgeAunitGen();
                     rec.mNumofPar = rs.getInt("tmale");
                     rec.mAreaPar = rs.getDouble("marea") / 10000.0;//convert m2 to ha
                     // The shares start at 0 explicitly, so a row with a zero total in the chosen
                     // mode reports 0 for both.
                     rec.mPerArea = 0;
                     rec.fNumofPar = rs.getInt("tfemale");
                     rec.fAreaPar = rs.getDouble("farea") / 10000.0;//convert m2 to ha
                     rec.fPerArea = 0;
                     rec.tnumOfPar = rec.mNumofPar + rec.fNumofPar;
                     rec.tareaOfParcel = rec.mAreaPar + rec.fAreaPar;
                     if(pmode.equals("Area"))
                     {
                         if(rec.tareaOfParcel != 0)
                         {
                             rec.mPerArea = (rec.mAreaPar / rec.tareaOfParcel);
                             rec.fPerArea = (rec.fAreaPar / rec.tareaOfParcel);                
                         }
                     }
                     else
                     {
                       if(rec.tnumOfPar != 0)
                        {
                            // For example, tmale 2 and tfemale 6 give 0.25 and 0.75.
                            double mPct = (double) rec.mNumofPar / rec.tnumOfPar;
                            double fPct = (double) rec.fNumofPar / rec.tnumOfPar;
                            rec.mPerArea = mPct;
                            rec.fPerArea = fPct;
                        }
                     }
                     
                     nag.aAG.add(rec);
                 }
             }
         }
        return nag;

    }

    
      /**
       * Returns a holding-type breakdown from holdingtype_aunit.sql, whose model gets only the
       * unit. There is no "all" branch here, so any kebele value, "all" included, is rendered into
       * the same template.
       */
      public static ReportEntity.NumHoldingTypeAunit getHtAunit(String kebele, String pmode)
            throws IOException, SQLException 
    {    
        ReportEntity.NumHoldingTypeAunit hta = new ReportEntity.NumHoldingTypeAunit();
        hta.htAu = new ArrayList<>();
        
        
        CommunalSQlModel sqlModel = new CommunalSQlModel();      
        sqlModel.setAdminUnit(kebele);
        String sql = 
            VelocityEvaluate.evaluateSqlTemplate("sql/holdingtype_aunit.sql", sqlModel);
         
         try (Connection con = DBUtil.getConnection())        
         {
             PreparedStatement ps = con.prepareStatement(sql);
             try (ResultSet rs = ps.executeQuery())
             {
                 while(rs.next())
                 {
                     ReportEntity.NumHoldingTypeAunit.HoldingTypeAunit rec = new 
                             ReportEntity.NumHoldingTypeAunit.HoldingTypeAunit();
                     
                     rec.pNumofPar = rs.getInt("pnum");
                     rec.pAreaPar = rs.getDouble("parea") / 10000.0;//convert m2 to ha
                     // The shares start at 0 and stay 0 when the total for the chosen mode is 0.
                     rec.pPerArea = 0;
                     rec.cNumofPar = rs.getInt("cnum");
                     rec.cAreaPar = rs.getDouble("carea") / 10000.0;//convert m2 to ha
                     rec.cPerArea = 0;
                     rec.sNumofPar = rs.getInt("snum");
                     rec.sAreaPar = rs.getDouble("sarea") / 10000.0;//convert m2 to ha
                     rec.sPerArea = 0;
                     rec.tnumOfPar = rec.pNumofPar + rec.cNumofPar + rec.sNumofPar;
                     rec.tareaOfParcel =  rec.pAreaPar + rec.cAreaPar + rec.sAreaPar;
                       // pmode.equals throws on null, so callers must always pass a mode string.
                       if(pmode.equals("Area"))
                     {
                         if(rec.tareaOfParcel != 0)
                         {
                             // For example, 1, 2 and 1 ha give area shares of 0.25, 0.5 and 0.25.
                             rec.pPerArea = (rec.pAreaPar / rec.tareaOfParcel);
                             rec.cPerArea = (rec.cAreaPar / rec.tareaOfParcel);
                             rec.sPerArea = (rec.sAreaPar / rec.tareaOfParcel); 
                         }
                     }
                     else
                     {
                       if(rec.tnumOfPar != 0)
                        {
                            double pPct = (double) rec.pNumofPar / rec.tnumOfPar;
                            double cPct = (double) rec.cNumofPar / rec.tnumOfPar;
                            double sPct = (double) rec.sNumofPar / rec.tnumOfPar;
                            rec.pPerArea = pPct;
                            rec.cPerArea = cPct;
                            rec.sPerArea = sPct;
                        }
                         
                     }
                     
                     hta.htAu.add(rec);
                 }
             }
         }
        return hta;
        
    }
      
      /**
       * Returns registration counts per role from welratia_registration_role.sql, one record per
       * row, each with its row total. The role columns are aliased a through o and assigned here
       * in that sequence, so the template aliases and this mapping must change together.
       */
      public static ReportEntity.WelratiaRegistrationReport getWelratiaRegistration(String aUnit, long date1, long date2) throws IOException, SQLException 
      {
          ReportEntity.WelratiaRegistrationReport ret = new ReportEntity.WelratiaRegistrationReport();
          ret.records = new ArrayList<>();
        
          WelratiaRegistrationSQLModel sqlModel = new WelratiaRegistrationSQLModel();
          sqlModel.setAUnit(aUnit);
          sqlModel.setDate1(date1);
          // The end is moved one day forward so registrations on the last requested day are
          // counted.
          sqlModel.setDate2(date2 +  86400000);
          String sql = 
              VelocityEvaluate.evaluateSqlTemplate("sql/welratia_registration_role.sql", sqlModel);

          try (Connection con = DBUtil.getConnection())
          {
              PreparedStatement ps = con.prepareStatement(sql);
              try (ResultSet rs = ps.executeQuery())
              {
                  while (rs.next())
                  {
                      ReportEntity.WelratiaRegistrationReport.WelratiaRegistrationRecord rec =
                              new ReportEntity.WelratiaRegistrationReport.WelratiaRegistrationRecord();
                      
                      rec.FEO = rs.getInt("a");
                      rec.CFEO = rs.getInt("b");
                      rec.SUPERVISOR = rs.getInt("c");
                      rec.SEO = rs.getInt("d");
                      rec.GE = rs.getInt("e");
                      rec.ADMINISTRATOR = rs.getInt("f");
                      rec.CSEO = rs.getInt("g");
                      rec.CSUPER = rs.getInt("h");
                      rec.FDA = rs.getInt("i");
                      rec.CI = rs.getInt("j");
                      rec.MCO = rs.getInt("k");
                      rec.WC = rs.getInt("l");
                      rec.CP = rs.getInt("m");
                      rec.PDC = rs.getInt("n");
                      rec.WORCOR = rs.getInt("o");
                      // total is the plain sum of all fifteen role counts. For example, counts 2,
                      // 3 and 5 in three roles with 0 elsewhere give 10.
                      rec.total = 
                                rec.FEO + 
                                rec.CFEO + 
                                rec.SUPERVISOR + 
                                rec.SEO + 
                                rec.GE + 
                                rec.ADMINISTRATOR + 
                                rec.CSEO + 
                                rec.CSUPER + 
                                rec.FDA + 
                                rec.CI + 
                                rec.MCO + 
                                rec.WC + 
                                rec.CP + 
                                rec.PDC + 
                                rec.WORCOR;
                      
                      ret.records.add(rec);
                  }
              }
          }
          return ret;
      }

      /**
       * Returns per-user registration counts. The list from Repository2.getAllUsers() goes into
       * the model, and each result row is read back as one int column per user, columns 1 to n for
       * n users. The template's first n columns must therefore be those counts, in list order.
       */
      public static ReportEntity.WelratiaRegByUser getWelratiaRegistrationByUser(String aUnit, 
              long date1, long date2) throws IOException, SQLException 
      {
            ReportEntity.WelratiaRegByUser ret = 
                    new ReportEntity.WelratiaRegByUser();
            
            // The users are fetched once per call, so the list used to render the SQL and the list
            // used to read the columns are the same object with the same length.
            ArrayList<User> users = Repository2.getAllUsers();
            ret.records = new ArrayList<>();
            WelratiaRegistrationSQLModel sqlModel = new WelratiaRegistrationSQLModel();
            sqlModel.setAUnit(aUnit);
            sqlModel.setDate1(date1);
            sqlModel.setDate2(date2 +  86400000);
            sqlModel.setUsers(users);
            String sql = 
                VelocityEvaluate.evaluateSqlTemplate("sql/welratia_registration_user.sql", sqlModel);

            try (Connection con = DBUtil.getConnection())
            {
                PreparedStatement ps = con.prepareStatement(sql);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                      ReportEntity.WelratiaRegByUser.WelratiaUserRecord rec = new ReportEntity.WelratiaRegByUser.WelratiaUserRecord();

                      // one column per user, in the order of the user list
                      int tot = 0;
                      // JDBC column indexes start at 1, hence the loop runs from 1 to users.size()
                      // inclusive. With three users, columns 1, 2 and 3 are read, and values 4, 0
                      // and 6 give total 10 and size 3. With no users the loop is skipped, and
                      // total and size are both 0.
                      for (int i=1; i<=users.size();i++)
                      {
                          rec.userValues.add(rs.getInt(i));
                          tot+=rs.getInt(i);
                      }

                      rec.total = tot;
                      rec.size = rec.userValues.size();
                      ret.records.add(rec);
                    }
                }
            }
            return ret;
      }
      
    /**
     * Returns, per kebele, parcel counts and hectare areas in the h, m and l column groups, plus
     * totals and each group's percent of area. The data comes from no_area_by_soil_au.sql, or from
     * no_area_by_soil_au1.sql when land is 50.
     */
    public static ReportEntity.no_area_by_soil_au_Report getbyAreanSoil(String admin, long date1, long date2,
            int land)throws IOException, SQLException 
    {    
        ReportEntity.no_area_by_soil_au_Report shret = new ReportEntity.no_area_by_soil_au_Report();
        shret.norecs = new ArrayList<>();
        
        ReportEntity.no_area_by_soil_au_Report.NORecord srec = new ReportEntity.no_area_by_soil_au_Report.NORecord();
        
        NOSQLmodel nsm = new NOSQLmodel();
        nsm.setAdmin(admin);
        nsm.setDate1(date1);
        // The end is extended one day, so parcels recorded on the last requested day are included.
        nsm.setDate2(date2 +  86400000);
        nsm.setLand(land);
        
        String sql;
        if (land != 50)
        {    
            sql = 
                VelocityEvaluate.evaluateSqlTemplate("sql/no_area_by_soil_au.sql", nsm);
        }
        else
        {    
            sql = 
                VelocityEvaluate.evaluateSqlTemplate("sql/no_area_by_soil_au1.sql", nsm);
        }

        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.no_area_by_soil_au_Report.NORecord rec = new ReportEntity.no_area_by_soil_au_Report.NORecord();
                    
                    rec.kebele = rs.getString("kebele");
                    
                    rec.hnoparcels = rs.getInt("hcount");
                    rec.harea = rs.getDouble("hsum") / 10000.0;  //convert m2 to ha
                    
                    rec.mnoparcels = rs.getInt("mcount");
                    rec.marea = rs.getDouble("msum") / 10000.0; //convert m2 to ha
                    
                    rec.lnoparcels = rs.getInt("lcount");
                    rec.larea = rs.getDouble("lsum") / 10000.0; //convert m2 to ha
                    
                    rec.tnoparcels = rec.hnoparcels + rec.mnoparcels + rec.lnoparcels;
                    
                    rec.tarea = rec.harea + rec.marea +  rec.larea;
                    
                    // A zero total area sets every percent to 0, which makes tpercent_area 0 too.
                    // Otherwise the three percents add up to about 100; for example, 2, 1 and 1 ha
                    // give 50, 25 and 25.
                    if(rec.tarea == 0)
                    {
                        rec.hpercent_area = 0;
                        rec.mpercent_area = 0;                            
                        rec.lpercent_area = 0;
                    }
                    else
                    {  
                        double hPct = (rec.harea * 100 / rec.tarea);
                        double mPct = (rec.marea * 100 / rec.tarea);
                        double lPct = (rec.larea * 100 / rec.tarea);
                        rec.hpercent_area = hPct;
                        rec.mpercent_area = mPct;                            
                        rec.lpercent_area = lPct;
                    }
                    // tpercent_area is summed from the stored percents rather than set to 100, so
                    // rounding in the three divisions can leave it slightly off 100.
                    rec.tpercent_area = rec.hpercent_area + rec.mpercent_area + rec.lpercent_area;
                    shret.norecs.add(rec);
                }
            }
        }
        return shret;
    }

    /**
     * Returns the state-holding list filtered by unit, status, area range and land use. Three
     * tests pick one of eight templates: land 20 or not, admin "all" or not, and status 50 or not.
     * The four branches under each land case cover every combination, so sql is always replaced
     * before use. The area bounds go to the template unchanged, with no zero-pair widening.
     */
    public static ReportEntity.list_of_state_holding_Report getSHList(String admin, int status, 
            double area1, double area2, int land)throws IOException, SQLException 
        {    
        ReportEntity.list_of_state_holding_Report.SHRecord res = new ReportEntity.list_of_state_holding_Report.SHRecord();
        ReportEntity.list_of_state_holding_Report shret = new ReportEntity.list_of_state_holding_Report();
        shret.shrecs = new ArrayList<>();
        SHSQLmodel ssm = new SHSQLmodel();
        ssm.setAdmin(admin);
        ssm.setStatus(status);
        ssm.setLand(land);
        ssm.setArea1(area1);
        ssm.setArea2(area2);
        String sql = "";
        
        // For example, land 20, admin "all" and status 50 give list_of_state_holding_a.sql, while
        // land 7, a kebele code and status 1 give list_of_state_holding.sql. Only the land 20,
        // specific-unit, non-50 case uses the plural name list_of_state_holdings.sql.
        if(land == 20)
        {
            if((!admin.equals("all")) && (status != 50))
            {  
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_state_holdings.sql", ssm);   
            }
            else if((admin.equals("all") && (status == 50)))
            {
                sql =    
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_state_holding_a.sql", ssm);                      
            }
            else if((!admin.equals("all")) && (status == 50))
            {
                sql =  
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_state_holding_b.sql", ssm);
            }
            else if((admin.equals("all")) && (status != 50))
            {
                sql =  
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_state_holding_c.sql", ssm);  
            }
        }
        else
        {
            if((!admin.equals("all")) && (status != 50))
            {  
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_state_holding.sql", ssm);   
            }
            else if((admin.equals("all") && (status == 50)))
            {
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_state_holding_d.sql", ssm);  

            }
            else if((!admin.equals("all")) && (status == 50))
            {
                sql =  
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_state_holding_e.sql", ssm);  
            }
            else if((admin.equals("all")) && (status != 50))
            {
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_state_holding_f.sql", ssm);  
            }
        }
        
        // try-with-resources closes the connection on every exit, including a failed query.
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.list_of_state_holding_Report.SHRecord rec = new ReportEntity.list_of_state_holding_Report.SHRecord();
                    
                    rec.upi = rs.getString("upi");
                    
                    rec.holderName = rs.getString("organizationname");
                    // The stored textvalue is looked up through CommonStorage.getText before
                    // display, not shown as stored.
                    rec.landuse = CommonStorage.getText(rs.getString("textvalue"));
                    // The area is divided by 10000.0, the same square-metre to hectare step used
                    // elsewhere. For example, 25000 becomes 2.5.
                    rec.area = rs.getDouble("area") / 10000.0;
                    
                    shret.shrecs.add(rec);
                }
            }
        }
        
        return shret;
    }
    
    /**
     * Returns the private-holder list, using the same eight-way template choice as getSHList (land
     * 20, admin "all", status 50) over the list_of_private_holders templates. Each row maps to
     * UPI, holder, gender, land use, age and hectare area.
     */
    public static ReportEntity.private_holders_list_Report getPHList(String admin, int status, 
            double area1, double area2, int land) throws IOException, SQLException 
    {    
        ReportEntity.private_holders_list_Report phret = new ReportEntity.private_holders_list_Report();
        phret.phrecs = new ArrayList<>();
        
        PHSQLModel psm = new PHSQLModel();
        psm.setAdmin(admin);
        psm.setStatus(status);
        psm.setLand(land);
        psm.setArea1(area1);
        psm.setArea2(area2);
        String sql = "";
        // For example, land 20, a kebele code and status 50 give list_of_private_holders_c.sql,
        // while land 7, admin "all" and status 1 give list_of_private_holders_g.sql.
        if(land == 20)
        {
            if((!admin.equals("all")) && (status != 50))
            {
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_private_holders_a.sql", psm);
            }        
            else if((admin.equals("all")) && (status == 50))
            {
                sql =  
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_private_holders_b.sql", psm);
            }
            else if((!admin.equals("all")) && (status == 50))
            {
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_private_holders_c.sql", psm);
            }
            else if((admin.equals("all")) && (status != 50))
            {
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_private_holders_d.sql", psm);
            }
        }
        else
        {
            if((!admin.equals("all")) && (status != 50))
            {
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_private_holders.sql", psm);
            }        
            else if((admin.equals("all")) && (status == 50))
            {
                sql =  
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_private_holders_e.sql", psm);
            }
            else if((!admin.equals("all")) && (status == 50))
            {
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_private_holders_f.sql", psm);
            }
            else if((admin.equals("all")) && (status != 50))
            {
                sql = 
                    VelocityEvaluate.evaluateSqlTemplate("sql/list_of_private_holders_g.sql", psm);
            }
        }
        
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy");
        
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.private_holders_list_Report.PHRecord rec = new ReportEntity.private_holders_list_Report.PHRecord();
                    
                    rec.upi = rs.getString("upi");
                    
                    rec.holderName = rs.getString("firstname");
                    
                    // Only sex 1 is male. Any other value, including the 0 that getInt returns for
                    // NULL, is labelled female, unlike the switch elsewhere in this class that
                    // shows "-" for unknown codes.
                    if(rs.getInt("sex") == 1 )
                    {
                       rec.gender = CommonStorage.getText("male");
                    }
                    else
                    {
                        rec.gender = CommonStorage.getText("female");
                    }
                    rec.landuse = CommonStorage.getText(rs.getString("textvalue"));
                    // dateofbirth is read as a long, turned into an age in years by
                    // EthiopianCalendar.getAge, and stored as text.
                    long dob = rs.getLong("dateofbirth");
                    int age = EthiopianCalendar.getAge(dob);
                    rec.age = Integer.toString(age);
                    
                    rec.area = rs.getDouble("area") / 10000.0;
                    
                    phret.phrecs.add(rec);
                }
            }
        }
        return phret;
    }

    /**
     * Returns, per kebele, counts of parcels in the right_of_way, RENTAL_ARRANGEMENT_or_LEASES,
     * Other and none columns, with their total. The data comes from byencum.sql, or from
     * byencum1.sql when land is 50.
     */
    public static ReportEntity.by_encum_and_aunit_Report getbyEncum(String admin, long date1, long date2,                      
            int land)throws IOException, SQLException 
    {    
    
        ReportEntity.by_encum_and_aunit_Report bear = new ReportEntity.by_encum_and_aunit_Report();
        bear.earecs = new ArrayList<>();
        
        BEASQLModel bea = new BEASQLModel();
        bea.setAdmin(admin);
        bea.setDate1(date1);
        // The end is moved one day forward to cover the last requested day.
        bea.setDate2(date2 +  86400000);
        bea.setLand(land);
        
        String sql;
        if (land != 50)
        { 
            sql = 
                VelocityEvaluate.evaluateSqlTemplate("sql/byencum.sql", bea);
        }
        else
        {     
            sql = 
                VelocityEvaluate.evaluateSqlTemplate("sql/byencum1.sql", bea);
        }
             
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.by_encum_and_aunit_Report.EAURecord rec = new ReportEntity.by_encum_and_aunit_Report.EAURecord();
                    
                    rec.kebele = rs.getString("kebele");
                    
                    rec.row = rs.getInt("right_of_way");
                    rec.rental = rs.getInt("RENTAL_ARRANGEMENT_or_LEASES");
                    
                    rec.other = rs.getInt("Other");
                    rec.none = rs.getInt("none");
                    
                    // total is a plain sum of the four counts. For example, 1, 2, 0 and 7 give 10.
                    rec.total = rec.row + rec.rental + rec.other + rec.none;
                    bear.earecs.add(rec);
                }
            }
        }
        return bear;
    
    }

    /**
     * Returns, per kebele, the pcount, scount and ccount certificate counts with their total and
     * percentages of count, from sum_by_htn_au.sql.
     */
    public static ReportEntity.sum_by_htn_au_Report getbyhtau(String admin, long date1, long date2)throws IOException, SQLException 
    {    
    
        ReportEntity.sum_by_htn_au_Report sret = new ReportEntity.sum_by_htn_au_Report();
        sret.sumrecs = new ArrayList<>();
        SUMSQLModel ssm = new SUMSQLModel();
        ssm.setAdmin(admin);
        ssm.setDate1(date1);
        ssm.setDate2(date2 +  86400000);
        String sql = 
            VelocityEvaluate.evaluateSqlTemplate("sql/sum_by_htn_au.sql", ssm);
             
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.sum_by_htn_au_Report.HARecord rec = new ReportEntity.sum_by_htn_au_Report.HARecord();
                    
                    rec.kebele = rs.getString("kebele");
                    
                    rec.pnocer = rs.getInt("pcount");
                    rec.snocer = rs.getInt("scount");
                    rec.cnocer = rs.getInt("ccount");
                    
                    
                    rec.total = rec.pnocer + rec.snocer + rec.cnocer;

                    // A zero total sets every percentage to 0 instead of dividing. Otherwise,
                    // counts 6, 3 and 1 give 60, 30 and 10.
                    if(rec.total == 0)
                    {
                           rec.ppcer = 0;

                           rec.spcer = 0;

                           rec.cpcer = 0;
                    }
                    else
                    {
                        double pPct = (rec.pnocer * 100.0 / rec.total);
                        double sPct = (rec.snocer * 100.0 / rec.total);
                        double cPct = (rec.cnocer * 100.0 / rec.total);
                        rec.ppcer = pPct;

                        rec.spcer = sPct;

                        rec.cpcer = cPct;
                    }
                    sret.sumrecs.add(rec);
                }
            }
        }
        return sret;
    
    }

    /**
     * Returns, per kebele, the male, female, jointe and inIst counts with their total and
     * percentages, from sum_by_hht_aau.sql.
     */
    public static ReportEntity.sum_by_ph_hht_aau_Report getbyphaau(String admin, long date1, long date2)throws IOException, SQLException 
    {    
    
        ReportEntity.sum_by_ph_hht_aau_Report sret = new ReportEntity.sum_by_ph_hht_aau_Report();
        sret.sumrecs = new ArrayList<>();
        SUMSQLModel ssm = new SUMSQLModel();
        ssm.setAdmin(admin);
        ssm.setDate1(date1);
        ssm.setDate2(date2 +  86400000);
        String sql = 
            VelocityEvaluate.evaluateSqlTemplate("sql/sum_by_hht_aau.sql", ssm);
             
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                     
                    ReportEntity.sum_by_ph_hht_aau_Report.HHTRecord rec = 
                            new ReportEntity.sum_by_ph_hht_aau_Report.HHTRecord();
                    
                    rec.kebele = rs.getString("kebele");
                    
                    rec.mnocer = rs.getInt("male");
                    rec.fnocer = rs.getInt("female");
                    rec.jnocer = rs.getInt("jointe");
                    rec.inocer = rs.getInt("inIst");
                    
                    // The total covers exactly the four columns read above.
                    rec.tnocer = rec.mnocer + rec.fnocer + rec.jnocer + rec.inocer;
                    //calculate the percent of certificate issued
                    if(rec.tnocer == 0)
                    {
                        rec.mpcer = 0;
                        rec.fpcer = 0;
                        rec.jpcer = 0;
                        rec.ipcer = 0;
                    }
                    else{
                         
                        // Multiplying by 100.0 first forces floating-point division. For example,
                        // counts 5, 3, 2 and 0 give 50, 30, 20 and 0, where integer division would
                        // give 0 for each share.
                        double mPct = (rec.mnocer*100.0 / rec.tnocer);
                        double fPct = (rec.fnocer*100.0 / rec.tnocer);
                        double jPct = (rec.jnocer*100.0 / rec.tnocer);
                        double iPct = (rec.inocer*100.0 / rec.tnocer);
                        rec.mpcer = mPct;
                        rec.fpcer = fPct;
                        rec.jpcer = jPct;
                        rec.ipcer = iPct;
                        
                    }
                    sret.sumrecs.add(rec);
                }
            }
        }
        return sret;
    
    }

    /**
     * Returns, per kebele, the parcel count and hectare area for thirteen land-use columns, read
     * as pairs named by prefix plus count and sum, with row totals and each column's percent of
     * total area. The data comes from by_land_use_and_admin_unit.sql.
     */
    public static ReportEntity.by_land_use_and_administrative_unit_Report getbyluadmin(String admin, long date1, long date2)throws IOException, SQLException 
    {    
    
        ReportEntity.by_land_use_and_administrative_unit_Report luret = 
                new ReportEntity.by_land_use_and_administrative_unit_Report();
        luret.lurecs = new ArrayList<>();
        
        BLAUSQLModel blau = new BLAUSQLModel();
        blau.setAdmin(admin);
        blau.setDate1(date1);
        // The end is extended a day so the final requested day is fully covered.
        blau.setDate2(date2 +  86400000);
        String sql = 
            VelocityEvaluate.evaluateSqlTemplate("sql/by_land_use_and_admin_unit.sql", blau);
             
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                     
                    ReportEntity.by_land_use_and_administrative_unit_Report.LUAURecord rec = 
                            new ReportEntity.by_land_use_and_administrative_unit_Report.LUAURecord();
                    
                    rec.kebele = rs.getString("kebele");
                    
                    rec.ranoparcels = rs.getInt("racount");
                    rec.raareaofparcels = rs.getDouble("rasum") / 10000.0;//convert m2 to ha
                    
                    rec.rpnoparcels = rs.getInt("rpcount");
                    rec.rpareaofparcels = rs.getDouble("rpsum") / 10000.0;//convert m2 to ha
                    
                    rec.ianoparcels = rs.getInt("iacount");
                    rec.iaareaofparcels = rs.getDouble("iasum") / 10000.0;//convert m2 to ha
                    
                    rec.ipnoparcels = rs.getInt("ipcount");
                    rec.ipareaofparcels = rs.getDouble("ipsum") / 10000.0;//convert m2 to ha
                    
                    rec.glnoparcels = rs.getInt("glcount");
                    rec.glareaofparcels = rs.getDouble("glsum") / 10000.0;//convert m2 to ha
                    
                    rec.swnoparcels = rs.getInt("swcount");
                    rec.swareaofparcels = rs.getDouble("swsum") / 10000.0;//convert m2 to ha
                    
                    rec.nfnoparcels = rs.getInt("nfcount");
                    rec.nfareaofparcels = rs.getDouble("nfsum") / 10000.0;//convert m2 to ha
                    
                    rec.afnoparcels = rs.getInt("afcount");
                    rec.afareaofparcels = rs.getDouble("afsum" ) / 10000.0;//convert m2 to ha
                    
                    rec.wnoparcels = rs.getInt("wcount");
                    rec.wareaofparcels = rs.getDouble("wsum" ) / 10000.0;//convert m2 to ha
                    
                    rec.banoparcels = rs.getInt("bacount");
                    rec.baareaofparcels = rs.getDouble("basum") / 10000.0;//convert m2 to ha
                    
                    rec.blnoparcels = rs.getInt("blcount");
                    rec.blareaofparcels = rs.getDouble("blsum") / 10000.0;//convert m2 to ha
                    
                    rec.hsnoparcels = rs.getInt("hscount");
                    rec.hsareaofparcels = rs.getDouble("hssum") / 10000.0;//convert m2 to ha
                    
                    rec.onoparcels = rs.getInt("ocount");
                    rec.oareaofparcels =rs.getDouble("osum") / 10000.0;//convert m2 to ha
                    
                    // Counts are summed as int and areas as double. Because the areas were
                    // converted first, totarea is in hectares.
                    int totalnoparcel = rec.ranoparcels + rec.rpnoparcels +
                            rec.ianoparcels + rec.ipnoparcels + 
                            rec.glnoparcels + rec.swnoparcels +
                            rec.nfnoparcels + rec.afnoparcels +
                            rec.wnoparcels + rec.banoparcels + 
                            rec.blnoparcels + rec.hsnoparcels + 
                            rec.onoparcels + rec.nanoparcels;
                    double totalarea = rec.raareaofparcels + rec.rpareaofparcels +
                            rec.iaareaofparcels + rec.ipareaofparcels + 
                            rec.glareaofparcels + rec.swareaofparcels + 
                            rec.nfareaofparcels + rec.afareaofparcels + 
                            rec.wareaofparcels + rec.baareaofparcels + 
                            rec.blareaofparcels + rec.hsareaofparcels + 
                            rec.oareaofparcels + rec.naareaofparcels;
                    
                    rec.totnum = totalnoparcel;
                    rec.totarea = totalarea;
                    
                    // A zero total area sets every percent to 0. Otherwise each is area * 100 /
                    // totarea; for example, 3 ha out of 12 gives 25.
                    if(rec.totarea == 0)
                    {
                        rec.rapercentofarea = 0;
                        rec.rppercentofarea = 0;
                        rec.iapercentofarea = 0;
                        rec.ippercentofarea = 0;
                        rec.glpercentofarea = 0;
                        rec.swpercentofarea = 0;
                        rec.nfpercentofarea = 0;
                        rec.afpercentofarea = 0;
                        rec.wpercentofarea = 0;
                        rec.bapercentofarea = 0;
                        rec.blpercentofarea = 0;
                        rec.hspercentofarea = 0;
                        rec.opercentofarea = 0;
                    }
                    else
                    {
                         double raPct = rec.raareaofparcels * 100 / rec.totarea;
                         double rpPct = rec.rpareaofparcels * 100 / rec.totarea;
                         double iaPct = rec.iaareaofparcels * 100 / rec.totarea;
                         double ipPct = rec.ipareaofparcels * 100 / rec.totarea;
                         
                         double glPct = rec.glareaofparcels * 100 / rec.totarea;
                         double swPct = rec.swareaofparcels * 100 / rec.totarea;
                         double nfPct = rec.nfareaofparcels * 100 / rec.totarea;
                         double afPct = rec.afareaofparcels * 100 / rec.totarea;
                         
                         double wPct = rec.wareaofparcels * 100 / rec.totarea;
                         double baPct = rec.baareaofparcels * 100 / rec.totarea;
                         double blPct = rec.blareaofparcels * 100 / rec.totarea;
                         double hsPct = rec.hsareaofparcels * 100 /rec.totarea;
                         double oPct = rec.oareaofparcels * 100 / rec.totarea; 
                         
                         rec.rapercentofarea = raPct;
                         rec.rppercentofarea = rpPct;
                         rec.iapercentofarea = iaPct;
                         rec.ippercentofarea = ipPct;
                         
                         rec.glpercentofarea = glPct;
                         rec.swpercentofarea = swPct;
                         rec.nfpercentofarea = nfPct;
                         rec.afpercentofarea = afPct;
                         
                         rec.wpercentofarea = wPct;
                         rec.bapercentofarea = baPct;
                         rec.blpercentofarea = blPct;
                         rec.hspercentofarea = hsPct;
                         rec.opercentofarea = oPct;
                    }
                    
                    luret.lurecs.add(rec);
                }
            }
        }
        return luret;
    
    }   
    
    /**
     * Unit, window and type for the stage reports. getWelratiaRegistrationStage uses type 112 to
     * choose the total template and also passes the type to the template.
     */
    public static class WelratiaRegistrationStageSQLModel
    {
        private String aUnit;
        private long date1;
        private long date2;
        private int type;
        
        public String getaUnit()
        {
            return aUnit;
        }

        public void setaUnit(String aUnit)
        {
            this.aUnit = aUnit;
        }

        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }

        public int getType()
        {
            return type;
        }

        public void setType(int type)
        {
            this.type = type;
        }
        
    }
    
    /**
     * Returns counts per workflow stage: one record per row with fifteen stage columns and their
     * total. The two branches differ only in the template they render and map rows identically, so
     * a column change must be made in both.
     */
    public static ReportEntity.WelratiaRegistrationStageReport getWelratiaRegistrationStage(
            String aUnit, 
            long date1, 
            long date2, 
            int type) throws IOException, SQLException 
    {
        ReportEntity.WelratiaRegistrationStageReport ret = 
                new ReportEntity.WelratiaRegistrationStageReport();
        
        ret.records = new ArrayList<>();
        
            WelratiaRegistrationStageSQLModel sqlModel = 
                    new WelratiaRegistrationStageSQLModel();
            sqlModel.setDate1(date1);
            sqlModel.setaUnit(aUnit);
            sqlModel.setType(type);
            // One day is added to the end value so the final requested day is counted.
            sqlModel.setDate2(date2 +  86400000);
        String sql;
        if (type == 112)/* Total */
        {
            sql = 
                VelocityEvaluate.evaluateSqlTemplate("sql/welratia_registration_total.sql", sqlModel);
             
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
            try (Connection con = DBUtil.getConnection())
            {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.WelratiaRegistrationStageReport.WelratiaRegistrationRecord rec =
                            new ReportEntity.WelratiaRegistrationStageReport.WelratiaRegistrationRecord();

                    // The stage columns are read from the aliases a to n and then q. Any template
                    // change must keep those labels.
                    rec.fes = rs.getInt("a");
                    rec.ses = rs.getInt("b");
                    rec.corrs = rs.getInt("c");
                    rec.comms = rs.getInt("d");
                    rec.mincs = rs.getInt("e");
                    rec.majcs = rs.getInt("f");
                    rec.majcfs = rs.getInt("g");
                    rec.majcsecs = rs.getInt("h");
                    rec.majcsups = rs.getInt("i");
                    rec.confs = rs.getInt("j");
                    rec.chekedstage = rs.getInt("k");
                    rec.appstage = rs.getInt("l");
                    rec.pristage = rs.getInt("m");
                    rec.issustage = rs.getInt("n");
                    rec.demarcation = rs.getInt("q");

                    // total sums the fifteen stage counts. For example, 4 in one stage and 1 in
                    // another give 5.
                    rec.total = 
                            rec.fes + 
                            rec.ses + 
                            rec.corrs + 
                            rec.comms + 
                            rec.mincs + 
                            rec.majcs + 
                            rec.majcfs + 
                            rec.majcsecs + 
                            rec.majcsups + 
                            rec.confs + 
                            rec.chekedstage + 
                            rec.appstage + 
                            rec.pristage + 
                            rec.issustage + 
                            rec.demarcation;
                
                    ret.records.add(rec);
                }
            }
        }
            
        }
        else
        {
            // Every type other than 112 goes to welratia_registration.sql, which receives the type
            // through the model.
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/welratia_registration.sql", sqlModel);
             
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
            try (Connection con = DBUtil.getConnection())
            {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.WelratiaRegistrationStageReport.WelratiaRegistrationRecord rec =
                            new ReportEntity.WelratiaRegistrationStageReport.WelratiaRegistrationRecord();

                    rec.fes = rs.getInt("a");
                    rec.ses = rs.getInt("b");
                    rec.corrs = rs.getInt("c");
                    rec.comms = rs.getInt("d");
                    rec.mincs = rs.getInt("e");
                    rec.majcs = rs.getInt("f");
                    rec.majcfs = rs.getInt("g");
                    rec.majcsecs = rs.getInt("h");
                    rec.majcsups = rs.getInt("i");
                    rec.confs = rs.getInt("j");
                    rec.chekedstage = rs.getInt("k");
                    rec.appstage = rs.getInt("l");
                    rec.pristage = rs.getInt("m");
                    rec.issustage = rs.getInt("n");
                    rec.demarcation = rs.getInt("q");

                    rec.total = 
                            rec.fes + 
                            rec.ses + 
                            rec.corrs + 
                            rec.comms + 
                            rec.mincs + 
                            rec.majcs + 
                            rec.majcfs + 
                            rec.majcsecs + 
                            rec.majcsups + 
                            rec.confs + 
                            rec.chekedstage + 
                            rec.appstage + 
                            rec.pristage + 
                            rec.issustage + 
                            rec.demarcation;
                
                    ret.records.add(rec);
                }
            }
        }   
        }
            
                
        return ret;
    }   
    
    /**
     * Unit, window and user name for the parcel-by-acquisition templates.
     */
    public static class ParcelDisByAcqSQLModel
    {
        private String aUnit;
        private long date1;
        private long date2;
        private String user;
        
        public String getaUnit()
        {
            return aUnit;
        }

        public void setaUnit(String aUnit)
        {
            this.aUnit = aUnit;
        }

        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }

        public String getUser()
        {
            return user;
        }

        public void setUser(String user)
        {
            this.user = user;
        }
        
    }
    
    /**
     * Returns parcel counts and hectare areas for eight acquisition columns, with totals and count
     * percentages. user "all" selects parcel_dis_by_acq_total.sql and any other user
     * parcel_dis_by_acq.sql. Both branches map rows the same way, so a column change has to be
     * made twice.
     */
    public static ReportEntity.ParcelDisByAcqReport getParcelDisByAcq(
            String aUnit, 
            long date1, 
            long date2, 
            String user) throws IOException, SQLException 
    {
        ReportEntity.ParcelDisByAcqReport ret = 
                new ReportEntity.ParcelDisByAcqReport();
        
        ret.records = new ArrayList<>();
        
            ParcelDisByAcqSQLModel sqlModel = 
                    new ParcelDisByAcqSQLModel();
            sqlModel.setaUnit(aUnit);
            sqlModel.setUser(user);
            sqlModel.setDate1(date1);
            // The end is extended a day before rendering, so transfers on the last requested day
            // are included.
            sqlModel.setDate2(date2 +  86400000);
        String sql;    
            if (user.equals("all"))
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/parcel_dis_by_acq_total.sql", sqlModel);

                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");

                try (Connection con = DBUtil.getConnection())
                {
                PreparedStatement ps = con.prepareStatement(sql);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        ReportEntity.ParcelDisByAcqReport.ParcelDisByAcqRecord rec = 
                                new ReportEntity.ParcelDisByAcqReport.ParcelDisByAcqRecord();

                        rec.numbredis = rs.getInt("redicount");
                        rec.numinh = rs.getInt("inhcount");
                        rec.numgift = rs.getInt("giftcount");
                        rec.numdivor = rs.getInt("divocount");
                        rec.numnreall = rs.getInt("reallocount");
                        rec.numbexpr = rs.getInt("excount");
                        rec.numexcha = rs.getInt("exccount");
                        rec.numgother = rs.getInt("othercount");
                        rec.arearedis = rs.getDouble("redisum") / 10000.0; //convert m2 to ha
                        rec.areainh = rs.getDouble("inhsum") / 10000.0; //convert m2 to ha
                        rec.areagift = rs.getDouble("giftsum") / 10000.0; //convert m2 to ha
                        rec.areadivor = rs.getDouble("divosum") / 10000.0; //convert m2 to ha
                        rec.areareall = rs.getDouble("reallosum") / 10000.0; //convert m2 to ha
                        rec.areaexpr = rs.getDouble("exsum") / 10000.0; //convert m2 to ha
                        rec.areaexcha = rs.getDouble("excsum") / 10000.0; //convert m2 to ha
                        rec.areaother = rs.getDouble("othersum") / 10000.0; //convert m2 to ha

                        // numtotal and areatotal add the same eight categories that were read
                        // above, just in a different order.
                        rec.numtotal = 
                                rec.numbexpr +
                                rec.numdivor +
                                rec.numbredis +
                                rec.numexcha +
                                rec.numgift +
                                rec.numgother +
                                rec.numinh +
                                rec.numnreall;
                        rec.areatotal = 
                                rec.areadivor +
                                rec.areaexcha +
                                rec.areaexpr +
                                rec.areagift +	
                                rec.areainh +
                                rec.areaother +
                                rec.areareall +
                                rec.arearedis;

                        // The percentages are of count, not area. For example, 3 inheritance and 1
                        // gift out of 4 give 75 and 25. A zero total sets them all to 0.
                        if(rec.numtotal == 0)
                        {
                            rec.percredis = 0;
                            rec.percinh = 0;
                            rec.percgift = 0;
                            rec.percdivor = 0;
                            rec.percreall = 0;
                            rec.percexpr = 0;
                            rec.percexcha = 0;
                            rec.percother = 0;
                        }
                        else
                        {
                             double redPct = rec.numbredis * 100.0 / rec.numtotal;
                             double inhPct = rec.numinh * 100.0 / rec.numtotal;
                             double giftPct = rec.numgift * 100.0 / rec.numtotal;
                             double divPct = rec.numdivor * 100.0 / rec.numtotal;
                             double reallPct = rec.numnreall * 100.0 / rec.numtotal;
                             double exprPct = rec.numbexpr * 100.0 / rec.numtotal;
                             double exchaPct = rec.numexcha * 100.0 / rec.numtotal;
                             double otherPct = rec.numgother * 100.0 / rec.numtotal;

                             rec.percredis = redPct;
                             rec.percinh = inhPct;
                             rec.percgift = giftPct;
                             rec.percdivor = divPct;
                             rec.percreall = reallPct;
                             rec.percexpr = exprPct;
                             rec.percexcha = exchaPct;
                             rec.percother = otherPct;
                        }
                        ret.records.add(rec);
                    }
                }
            }
            }
            else
            {  
                // A named user goes to parcel_dis_by_acq.sql, which receives the user through the
                // model.
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/parcel_dis_by_acq.sql", sqlModel);

                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");

                try (Connection con = DBUtil.getConnection())
                {
                PreparedStatement ps = con.prepareStatement(sql);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        ReportEntity.ParcelDisByAcqReport.ParcelDisByAcqRecord rec = 
                                new ReportEntity.ParcelDisByAcqReport.ParcelDisByAcqRecord();

                        rec.numbredis = rs.getInt("redicount");
                        rec.numinh = rs.getInt("inhcount");
                        rec.numgift = rs.getInt("giftcount");
                        rec.numdivor = rs.getInt("divocount");
                        rec.numnreall = rs.getInt("reallocount");
                        rec.numbexpr = rs.getInt("excount");
                        rec.numexcha = rs.getInt("exccount");
                        rec.numgother = rs.getInt("othercount");
                        rec.arearedis = rs.getDouble("redisum") / 10000.0; //convert m2 to ha
                        rec.areainh = rs.getDouble("inhsum") / 10000.0; //convert m2 to ha
                        rec.areagift = rs.getDouble("giftsum") / 10000.0; //convert m2 to ha
                        rec.areadivor = rs.getDouble("divosum") / 10000.0; //convert m2 to ha
                        rec.areareall = rs.getDouble("reallosum") / 10000.0; //convert m2 to ha
                        rec.areaexpr = rs.getDouble("exsum") / 10000.0; //convert m2 to ha
                        rec.areaexcha = rs.getDouble("excsum") / 10000.0; //convert m2 to ha
                        rec.areaother = rs.getDouble("othersum") / 10000.0; //convert m2 to ha

                        // Same totals and percentages as the "all" branch above, on this
                        // template's rows.
                        rec.numtotal = 
                                rec.numbexpr +
                                rec.numdivor +
                                rec.numbredis +
                                rec.numexcha +
                                rec.numgift +
                                rec.numgother +
                                rec.numinh +
                                rec.numnreall;
                        rec.areatotal = 
                                rec.areadivor +
                                rec.areaexcha +
                                rec.areaexpr +
                                rec.areagift +	
                                rec.areainh +
                                rec.areaother +
                                rec.areareall +
                                rec.arearedis;

                        if(rec.numtotal == 0)
                        {
                            rec.percredis = 0;
                            rec.percinh = 0;
                            rec.percgift = 0;
                            rec.percdivor = 0;
                            rec.percreall = 0;
                            rec.percexpr = 0;
                            rec.percexcha = 0;
                            rec.percother = 0;
                        }
                        else
                        {
                            double redPct = rec.numbredis * 100.0 / rec.numtotal;
                            double inhPct = rec.numinh * 100.0 / rec.numtotal;
                            double giftPct = rec.numgift * 100.0 / rec.numtotal;
                            double divPct = rec.numdivor * 100.0 / rec.numtotal;
                            double reallPct = rec.numnreall * 100.0 / rec.numtotal;
                            double exprPct = rec.numbexpr * 100.0 / rec.numtotal;
                            double exchaPct = rec.numexcha * 100.0 / rec.numtotal;
                            double otherPct = rec.numgother * 100.0 / rec.numtotal;

                             rec.percredis = redPct;
                             rec.percinh = inhPct;
                             rec.percgift = giftPct;
                             rec.percdivor = divPct;
                             rec.percreall = reallPct;
                             rec.percexpr = exprPct;
                             rec.percexcha = exchaPct;
                             rec.percother = otherPct;
                        }
                        ret.records.add(rec);
                    }
                }
            }
            }
        return ret;
    }  
    
    /**
     * Unit, window, user and type for the parcel-by-holding templates.
     */
    public static class ParcelDisByHoldSQLModel
    {
        private String aUnit;
        private long date1;
        private long date2;
        private String user;
        /**
         * 112 is also the value getParcelDisByHold tests to choose its total templates.
         */
        private int type; // 112=>total
        
        public String getaUnit()
        {
            return aUnit;
        }

        public void setaUnit(String aUnit)
        {
            this.aUnit = aUnit;
        }

        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }

        public String getUser()
        {
            return user;
        }

        public void setUser(String user)
        {
            this.user = user;
        }

        public int getType()
        {
            return type;
        }

        public void setType(int type)
        {
            this.type = type;
        }
        
    } 

    /**
     * Chooses the template four ways. user "all" with type 112 gives
     * parcel_dis_by_hold_total_1.sql, and "all" with any other type gives
     * parcel_dis_by_hold_1.sql. A named user with 112 gives parcel_dis_by_hold_total.sql, and
     * otherwise parcel_dis_by_hold.sql. Each row yields counts and hectare areas for four columns,
     * with count percentages.
     */
    public static ReportEntity.ParcelDisByHoldReport getParcelDisByHold(
            String aUnit, 
            long date1, 
            long date2, 
            String user, 
            int type) throws IOException, SQLException 
    {
        ReportEntity.ParcelDisByHoldReport ret = 
                new ReportEntity.ParcelDisByHoldReport();
        
        ret.records = new ArrayList<>();
        
            ParcelDisByHoldSQLModel sqlModel = 
                    new ParcelDisByHoldSQLModel();
            sqlModel.setaUnit(aUnit);
            sqlModel.setUser(user);
            sqlModel.setType(type);
            sqlModel.setDate1(date1);
            sqlModel.setDate2(date2 +  86400000);
        String sql = "";
        if (user.equals("all"))
        {    
            if (type == 112)
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/parcel_dis_by_hold_total_1.sql", sqlModel);
            }
            else
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/parcel_dis_by_hold_1.sql", sqlModel);
            }
        }
        else if (type == 112){
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/parcel_dis_by_hold_total.sql", sqlModel);
        }
        else
        {    
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/parcel_dis_by_hold.sql", sqlModel);
        }
             
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.ParcelDisByHoldReport.ParcelDisByHolRecord rec = 
                            new ReportEntity.ParcelDisByHoldReport.ParcelDisByHolRecord();
                    
                    rec.numboun = rs.getInt("boundcount");
                    rec.numown = rs.getInt("owncount");
                    rec.numinh = rs.getInt("inhcount");
                    rec.numother = rs.getInt("othercount");
                    rec.areaboun = rs.getDouble("boundsum") / 10000.0; //convert m2 to ha
                    rec.areaown = rs.getDouble("ownsum") / 10000.0; //convert m2 to ha
                    rec.areainh = rs.getDouble("inhsum") / 10000.0; //convert m2 to ha
                    rec.areaother = rs.getDouble("othersum")/ 10000.0; //convert m2 to ha
                    // The totals add the four categories read just above. The area total is in
                    // hectares because each part was converted first.
                    rec.numtotal = rec.numboun + rec.numinh + rec.numother + rec.numown;
                    rec.areatotal = rec.areaboun + rec.areainh + rec.areaother + rec.areaown;
                    
                    // A zero total sets all four percentages to 0. Otherwise, for example,
                    // boundcount 2, owncount 1, inhcount 1 and othercount 0 give 50, 25, 25 and 0.
                    if(rec.numtotal == 0)
                    {
                        rec.percboun = 0;
                        rec.percown = 0;
                        rec.percinh = 0;
                        rec.percother = 0;
                    }
                    else
                    {
                        double bounPct = rec.numboun * 100.0 / rec.numtotal;
                        double ownPct = rec.numown * 100.0 / rec.numtotal;
                        double inhPct = rec.numinh * 100.0 / rec.numtotal;
                        double otherPct = rec.numother * 100.0 / rec.numtotal;
                        rec.percboun = bounPct;
                        rec.percown = ownPct;
                        rec.percinh = inhPct;
                        rec.percother = otherPct;
                    }
                    ret.records.add(rec);
                }
            }
        }
        return ret;
    }  
    
    
    /**
     * Kebele selection and window for the public display templates.
     */
    public static class PublicDisplayListSQLModel
    {
        private String aUnit;
        private long date1;
        private long date2;

        public String getaUnit()
        {
            return aUnit;
        }

        public void setaUnit(String aUnit)
        {
            this.aUnit = aUnit;
        }

        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }

    }
    
    /**
     * Returns the public-display listing for the given kebeles value and window. An empty kebeles
     * string selects public_display_list_total.sql, and anything else public_display_list.sql. A
     * null kebeles throws at the equals call.
     */
    public static ReportEntity.PublicDisplayListReport getPublicDisplayList(
            String kebeles, 
            long date1, 
            long date2) throws IOException, SQLException 
    {
        ReportEntity.PublicDisplayListReport ret = 
                  new ReportEntity.PublicDisplayListReport();
        
        ret.records = new ArrayList<>();
        
            PublicDisplayListSQLModel sqlModel = 
                  new PublicDisplayListSQLModel();
            sqlModel.setaUnit(kebeles);
            sqlModel.setDate1(date1);
            // One day is added to the end so records from the last requested day are listed.
            sqlModel.setDate2(date2 +  86400000);
        String sql = "";
        if (kebeles.equals(""))
        {
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/public_display_list_total.sql", sqlModel);
        }
        else
        {
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/public_display_list.sql", sqlModel);
        }
             
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.PublicDisplayListReport.PublicDisplayListRecord rec = 
                            new ReportEntity.PublicDisplayListReport.PublicDisplayListRecord();
                    
                    rec.upi = rs.getString("upi");
                    
                    rec.holderName = rs.getString("t");
                    rec.fname = rs.getString("fname");
                    rec.gfname = rs.getString("gfname");
                    // Sex code 1 maps to the male text and 2 to the female text. Any other code,
                    // including 0 from a NULL, is shown as a dash.
                    switch (rs.getInt("s"))
                    {
                            case 1:
                                    rec.gender = CommonStorage.getText("male");
                                    break;
                            case 2:
                                        rec.gender = CommonStorage.getText("female");
                                        break;
                            default:
                                        rec.gender = "-";
                                        break;
                    }
                    rec.holdingType = CommonStorage.getText(rs.getString("textvalue"));
                    rec.area = rs.getDouble("area") / 10000.0; 
                    // The b and c columns are passed through CommonStorage.getText, like the
                    // holding-type text, before display.
                    rec.disputeCase = CommonStorage.getText(rs.getString("b"));
                    rec.status = CommonStorage.getText(rs.getString("c"));
                    
                    ret.records.add(rec);
                }
            }
        }
        return ret;
    }  

        
    /**
     * Unit, window and holding type for the issued-certificate templates.
     */
    public static class CertificateSQLModel
    {
        private String aUnit;
        private long date1;
        private long date2;
        private int holdingType;

        public String getAUnit() 
        {
            return aUnit;
        }

        public void setAUnit(String val) 
        {
            aUnit = val;
        }
        
        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }

        public int getHoldingType()
        {
            return holdingType;
        }

        public void setHoldingType(int val)
        {
            this.holdingType = val;
        }
    }
    
    /**
     * Lists issued certificates. When aunit is "all", it runs one query per kebele key from
     * Repository2.getAllKebeles(), each on its own connection, and appends rows in kebele order;
     * otherwise it queries once for the given unit. holdingType 112 selects
     * list_of_issued_certeficate_total.sql and other values list_of_issued_certeficate.sql.
     */
    public static ReportEntity.ListOfIssuedCerteficateReport getListOfIssuedCerteficate(
            String aunit, 
            long date1, 
            long date2, 
            int holdingType) throws IOException, SQLException 
    {
        ReportEntity.ListOfIssuedCerteficateReport ret = 
                new ReportEntity.ListOfIssuedCerteficateReport();
        
        ret.records = new ArrayList<>();
        
            CertificateSQLModel sqlModel = 
                    new CertificateSQLModel();
            sqlModel.setAUnit(aunit);
            sqlModel.setDate1(date1);
            // The end is extended one day so certificates issued on the last requested day are
            // listed.
            sqlModel.setDate2(date2 +  86400000);
            sqlModel.setHoldingType(holdingType);
        String sql;    
        if (aunit.equals("all"))
        {
            for (Option op : Repository2.getAllKebeles())
            {
                // Setting the unit before each render is what limits each query to one kebele.
                // After the loop the model is left holding the last key.
                sqlModel.setAUnit(op.getKey());
                if (holdingType == 112)
                {
                    sql = 
                        VelocityEvaluate.evaluateSqlTemplate("sql/list_of_issued_certeficate_total.sql", sqlModel);

                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");

                    try (Connection con = DBUtil.getConnection())
                    {
                        PreparedStatement ps = con.prepareStatement(sql);
                        try (ResultSet rs = ps.executeQuery())
                        {
                            while (rs.next())
                            {
                                ReportEntity.ListOfIssuedCerteficateReport.ListOfIssuedCerteficateRecord rec = 
                                        new ReportEntity.ListOfIssuedCerteficateReport.ListOfIssuedCerteficateRecord();

                                rec.upi = rs.getString("upi");

                                rec.holderName = rs.getString("a");
                                rec.fname = rs.getString("fname");
                                rec.gfname = rs.getString("gfname");

                                switch (rs.getInt("b"))
                                {
                                    case 1:
                                            rec.gender = CommonStorage.getText("male");
                                            break;
                                    case 2:
                                            rec.gender = CommonStorage.getText("female");
                                            break;
                                    default:
                                            rec.gender = "-";
                                            break;
                                }
                                // The application type is the constant SLLC for every row; it is
                                // never read from the query.
                                rec.ApplicationType = "SLLC";
                                rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                                // time is taken as epoch milliseconds and formatted with this
                                // call's SimpleDateFormat, which uses the default locale and time
                                // zone.
                                long date = rs.getLong("time");
                                rec.date = df.format(new Date(date));
                                rec.holdingTypes = CommonStorage.getText(rs.getString("textvalue"));

                                ret.records.add(rec);
                            }
                        }
                    }
                }
                else
                {
                    // Every holding type other than 112 goes to list_of_issued_certeficate.sql,
                    // which receives it through the model.
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/list_of_issued_certeficate.sql", sqlModel);
             
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
                    try (Connection con = DBUtil.getConnection())
                    {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            ReportEntity.ListOfIssuedCerteficateReport.ListOfIssuedCerteficateRecord rec = 
                                    new ReportEntity.ListOfIssuedCerteficateReport.ListOfIssuedCerteficateRecord();

                            rec.upi = rs.getString("upi");

                            rec.holderName = rs.getString("a");
                            rec.fname = rs.getString("fname");
                            rec.gfname = rs.getString("gfname");

                            switch (rs.getInt("b"))
                            {
                                case 1:
                                        rec.gender = CommonStorage.getText("male");
                                        break;
                                case 2:
                                        rec.gender = CommonStorage.getText("female");
                                        break;
                                default:
                                        rec.gender = "-";
                                        break;
                            }
                            rec.ApplicationType = "SLLC";
                            rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                            long date = rs.getLong("time");
                            rec.date = df.format(new Date(date));
                            rec.holdingTypes = CommonStorage.getText(rs.getString("textvalue"));

                            ret.records.add(rec);
                        }
                    }
                    }
                }      
            }
        }
        else
        {
            // For a single unit the model keeps the aunit given by the caller, and the same 112
            // test chooses the template.
            if (holdingType == 112)
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/list_of_issued_certeficate_total.sql", sqlModel);
             
                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
                try (Connection con = DBUtil.getConnection())
                {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            ReportEntity.ListOfIssuedCerteficateReport.ListOfIssuedCerteficateRecord rec = 
                                    new ReportEntity.ListOfIssuedCerteficateReport.ListOfIssuedCerteficateRecord();

                            rec.upi = rs.getString("upi");

                            rec.holderName = rs.getString("a");
                            rec.fname = rs.getString("fname");
                            rec.gfname = rs.getString("gfname");

                            switch (rs.getInt("b"))
                            {
                            	case 1:
                                        rec.gender = CommonStorage.getText("male");
                                        break;
                            	case 2:
                                            rec.gender = CommonStorage.getText("female");
                                            break;
                            	default:
                                            rec.gender = "-";
                                            break;
                            }
                            rec.ApplicationType = "SLLC";
                            rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                            long date = rs.getLong("time");
                            rec.date = df.format(new Date(date));
                            rec.holdingTypes = CommonStorage.getText(rs.getString("textvalue"));

                            ret.records.add(rec);
                        }
                    }
                }
            }
            else
            {    
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/list_of_issued_certeficate.sql", sqlModel);
             
                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
                try (Connection con = DBUtil.getConnection())
                {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            ReportEntity.ListOfIssuedCerteficateReport.ListOfIssuedCerteficateRecord rec = 
                                    new ReportEntity.ListOfIssuedCerteficateReport.ListOfIssuedCerteficateRecord();

                            rec.upi = rs.getString("upi");

                            rec.holderName = rs.getString("a");
                            rec.fname = rs.getString("fname");
                            rec.gfname = rs.getString("gfname");

                            switch (rs.getInt("b"))
                            {
                            	case 1:
                                        rec.gender = CommonStorage.getText("male");
                                        break;
                            	case 2:
                                            rec.gender = CommonStorage.getText("female");
                                            break;
                            	default:
                                            rec.gender = "-";
                                            break;
                            }
                            rec.ApplicationType = "SLLC";
                            rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                            long date = rs.getLong("time");
                            rec.date = df.format(new Date(date));
                            rec.holdingTypes = CommonStorage.getText(rs.getString("textvalue"));

                            ret.records.add(rec);
                        }
                    }
                }   
            }
        }
        return ret;
    }

    
    /**
     * User, unit and three instants for the guardian listing. getListOfPHwGuardian computes time1
     * and time2 as today's calendar day 17 and 18 years back, and time3 as today.
     */
    public static class ListOfPHwGuardianSQLModel
    {
        private String user;
        private String aUnit;
        private long time1;
        private long time2;
        private long time3;

        public String getUser()
        {
            return user;
        }

        public void setUser(String user)
        {
            this.user = user;
        }

        public String getaUnit()
        {
            return aUnit;
        }

        public void setaUnit(String aUnit)
        {
            this.aUnit = aUnit;
        }

        public long getTime1()
        {
            return time1;
        }

        public void setTime1(long time1)
        {
            this.time1 = time1;
        }

        public long getTime2()
        {
            return time2;
        }

        public void setTime2(long time2)
        {
            this.time2 = time2;
        }

        public long getTime3()
        {
            return time3;
        }

        public void setTime3(long time3)
        {
            this.time3 = time3;
        }
    }
    
    /**
     * Lists holders with guardian details. The three time bounds are computed once. aUnit "all"
     * repeats the query per kebele, as getListOfIssuedCerteficate does, and user "all" selects
     * list_of_PHwguardian_total.sql instead of list_of_PHwguardian.sql.
     */
    public static ReportEntity.ListOfPHwGuardianReport getListOfPHwGuardian(
            String aUnit, 
            String user) throws SQLException, IOException
    {
            ReportEntity.ListOfPHwGuardianReport ret = 
                    new ReportEntity.ListOfPHwGuardianReport();
            ret.records = new ArrayList<>();
            
            Date dt =  new Date();
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(dt);
            int year = cal1.get(Calendar.YEAR); 
            int month = cal1.get(Calendar.MONTH);     
            int day = cal1.get(Calendar.DATE);
    /** for age1 **/
            cal1.set(Calendar.YEAR, year);
            // time1 is the same calendar day 17 years ago at the current time of day, and time2
            // the same day 18 years ago. time2 is therefore exactly one calendar year before
            // time1.
            cal1.add(Calendar.YEAR, -17);
            int year1 = cal1.get(Calendar.YEAR);
            cal1.set(Calendar.YEAR, year1);
            cal1.set(Calendar.MONTH, month);
            cal1.set(Calendar.DATE, day);
            long time1 = cal1.getTimeInMillis();
     /** for age2 **/
            Calendar cal2 = Calendar.getInstance();
            cal2.set(Calendar.YEAR, year);        
            cal2.add(Calendar.YEAR, -18);
            int year2 = cal2.get(Calendar.YEAR);
            cal2.set(Calendar.YEAR, year2);
            cal2.set(Calendar.MONTH, month);
            cal2.set(Calendar.DATE, day);
            long time2 = cal2.getTimeInMillis();
            
        /** for age3 **/
            Calendar cal3 = Calendar.getInstance();
            // cal3 is the current instant with year, month and day set back to their own values,
            // so time3 is effectively the moment of the call.
            cal3.set(Calendar.YEAR, year);  
            cal3.set(Calendar.MONTH, month);
            cal3.set(Calendar.DATE, day);
            long time3 = cal3.getTimeInMillis();   
        
            ListOfPHwGuardianSQLModel sqlModel = new ListOfPHwGuardianSQLModel();
            sqlModel.setaUnit(aUnit);
            sqlModel.setUser(user);
            sqlModel.setTime1(time1);
            sqlModel.setTime2(time2);
            sqlModel.setTime3(time3);
        
        String sql;    
        if (aUnit.equals("all"))
        {
            for (Option op : Repository2.getAllKebeles())
            {
                if (user.equals("all"))
                {

                    // Each kebele key replaces the unit before rendering, so every query covers
                    // only that kebele. Its rows are appended after the previous kebele's rows.
                    sqlModel.setaUnit(op.getKey());
                    sql = 
                        VelocityEvaluate.evaluateSqlTemplate("sql/list_of_PHwguardian_total.sql", sqlModel);
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
                    try (Connection con = DBUtil.getConnection())
                    {
                        PreparedStatement ps = con.prepareStatement(sql);
                        try (ResultSet rs = ps.executeQuery())
                        {
                            while (rs.next())
                            {
                                ReportEntity.ListOfPHwGuardianReport.ListOfPHwGuardianRecord rec = 
                                        new ReportEntity.ListOfPHwGuardianReport.ListOfPHwGuardianRecord();

                                rec.upi = rs.getString("upi"); 
                                rec.holderName = rs.getString("firstname");
                                rec.fname = rs.getString("fname");
                                rec.gfname = rs.getString("gfname");
                                rec.guardianfname = rs.getString("guardianfname");
                                rec.guardiangfname = rs.getString("guardiangfname");

                                // A holder sex of 1 is male and any other value is female. The
                                // guardian's sex in column b follows the same rule.
                                if(rs.getInt("sex") == 1)
                                {
                                    rec.holderGender = CommonStorage.getText("male");
                                }
                                else
                                {
                                    rec.holderGender = CommonStorage.getText("female");
                                }

                                rec.holderAddress = rs.getString("personaladdress");

                                rec.guardianName = rs.getString("a");

                                if(rs.getInt("b") == 1)
                                {
                                    rec.guardianGender = CommonStorage.getText("male");
                                }
                                else
                                {
                                    rec.guardianGender = CommonStorage.getText("female");
                                }

                                // The guardian's name and address come from the a and c columns.
                                rec.guardianAddress = rs.getString("c");
                                // The area is divided by 10000.0 into hectares, so 5000 becomes
                                // 0.5.
                                rec.area = rs.getDouble("area") / 10000.0;

                                ret.records.add(rec);                
                            }
                        }
                    }

                }
                else
                {
                    sqlModel.setaUnit(op.getKey());
                    sql = 
                        VelocityEvaluate.evaluateSqlTemplate("sql/list_of_PHwguardian.sql", sqlModel);
             
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");

                    try (Connection con = DBUtil.getConnection())
                    {
                        PreparedStatement ps = con.prepareStatement(sql);
                        try (ResultSet rs = ps.executeQuery())
                        {
                            while (rs.next())
                            {
                                ReportEntity.ListOfPHwGuardianReport.ListOfPHwGuardianRecord rec = 
                                        new ReportEntity.ListOfPHwGuardianReport.ListOfPHwGuardianRecord();

                                rec.upi = rs.getString("upi");
                                rec.holderName = rs.getString("firstname");
                                rec.fname = rs.getString("fname");
                                rec.gfname = rs.getString("gfname");
                                rec.guardianfname = rs.getString("guardianfname");
                                rec.guardiangfname = rs.getString("guardiangfname");

                                if(rs.getInt("sex") == 1 )
                                {
                                    rec.holderGender = CommonStorage.getText("male");
                                }
                                else
                                {
                                     rec.holderGender = CommonStorage.getText("female");
                                }

                                rec.holderAddress = rs.getString("personaladdress");

                                rec.guardianName = rs.getString("a");

                                if(rs.getInt("b") == 1)
                                {
                                    rec.guardianGender = CommonStorage.getText("male");
                                }
                                else
                                {
                                    rec.guardianGender = CommonStorage.getText("female");
                                }

                                rec.guardianAddress = rs.getString("c");
                                rec.area = rs.getDouble("area") / 10000.0;

                                ret.records.add(rec);                
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // For a single unit the model keeps the caller's aUnit, and only the user test picks
            // the template.
            if (user.equals("all"))
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/list_of_PHwguardian_total.sql", sqlModel);
             
                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
                try (Connection con = DBUtil.getConnection())
                {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            ReportEntity.ListOfPHwGuardianReport.ListOfPHwGuardianRecord rec = 
                                    new ReportEntity.ListOfPHwGuardianReport.ListOfPHwGuardianRecord();

                            rec.upi = rs.getString("upi"); 
                            rec.holderName = rs.getString("firstname");
                            rec.fname = rs.getString("fname");
                            rec.gfname = rs.getString("gfname");
                            rec.guardianfname = rs.getString("guardianfname");
                            rec.guardiangfname = rs.getString("guardiangfname");

                            if(rs.getInt("sex") == 1)
                            {
                                    rec.holderGender = CommonStorage.getText("male");
                            }
                            else
                            {
                                    rec.holderGender = CommonStorage.getText("female");
                            }

                            rec.holderAddress = rs.getString("personaladdress");

                            rec.guardianName = rs.getString("a");

                            if(rs.getInt("b") == 1)
                            {
                                    rec.guardianGender = CommonStorage.getText("male");
                            }
                            else
                            {
                                    rec.guardianGender = CommonStorage.getText("female");
                            }

                            rec.guardianAddress = rs.getString("c");
                            rec.area = rs.getDouble("area") / 10000.0;

                            ret.records.add(rec);                
                        }
                    }
                }
                
            }
            else
            {    
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/list_of_PHwguardian.sql", sqlModel);
             
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
            try (Connection con = DBUtil.getConnection())
            {
                PreparedStatement ps = con.prepareStatement(sql);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        ReportEntity.ListOfPHwGuardianReport.ListOfPHwGuardianRecord rec = 
                                new ReportEntity.ListOfPHwGuardianReport.ListOfPHwGuardianRecord();

                        rec.upi = rs.getString("upi");
                        rec.holderName = rs.getString("firstname");
                        rec.fname = rs.getString("fname");
                        rec.gfname = rs.getString("gfname");
                        rec.guardianfname = rs.getString("guardianfname");
                        rec.guardiangfname = rs.getString("guardiangfname");

                        if(rs.getInt("sex") == 1 )
                        {
                            rec.holderGender = CommonStorage.getText("male");
                        }
                        else
                        {
                             rec.holderGender = CommonStorage.getText("female");
                        }

                        rec.holderAddress = rs.getString("personaladdress");

                        rec.guardianName = rs.getString("a");

                        if(rs.getInt("b") == 1)
                        {
                            rec.guardianGender = CommonStorage.getText("male");
                        }
                        else
                        {
                            rec.guardianGender = CommonStorage.getText("female");
                        }

                        rec.guardianAddress = rs.getString("c");
                        rec.area = rs.getDouble("area") / 10000.0;

                        ret.records.add(rec);                
                    }
                }
            }
            }
        }
        return ret;
    }

 
    /**
     * Unit, window, type and user for the adjudication and form summary templates.
     */
    public static class SummOfParcelSQLModel
    {
        private String aUnit;
        private long date1;
        private long date2;
        private int type;
        private String user;

        public String getaUnit()
        {
            return aUnit;
        }

        public void setaUnit(String aUnit)
        {
            this.aUnit = aUnit;
        }

        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long date1)
        {
            this.date1 = date1;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long date2)
        {
            this.date2 = date2;
        }

        public int getType()
        {
            return type;
        }

        public void setType(int type)
        {
            this.type = type;
        }

        public String getUser()
        {
            return user;
        }

        public void setUser(String user)
        {
            this.user = user;
        }
    } 
        
    /**
     * Returns parcel counts in the leftcount, govcount, islacount, reilacount, slmpcount,
     * eltapcount and ifadcount columns, with their total and count percentages. user "all" with
     * type 112 uses summ_adjudication_1.sql, and with other types summ_adjudication_1_1.sql. A
     * named user uses summ_adjudication_2.sql for 112 and summ_adjudication.sql otherwise.
     */
    public static ReportEntity.SummOfParcelAdjudicationReport getSummOfParcelAdjudication(
            String aUnit, 
            long date1, 
            long date2, 
            int type, 
            String user) throws SQLException, IOException
    {
            ReportEntity.SummOfParcelAdjudicationReport ret = 
                    new ReportEntity.SummOfParcelAdjudicationReport();
        
            ret.records = new ArrayList<>();

            SummOfParcelSQLModel sqlModel = new SummOfParcelSQLModel();
            sqlModel.setaUnit(aUnit);
            sqlModel.setType(type);
            sqlModel.setUser(user);
            sqlModel.setDate1(date1);
            // The end is moved one day forward so the last requested day is included.
            sqlModel.setDate2(date2 +  86400000);
            String sql = "";
            if ((user.equals("all")))
            {
                if (type == 112)
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/summ_adjudication_1.sql", sqlModel);
                }
                else
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/summ_adjudication_1_1.sql", sqlModel);
                }
            }
            else if (type == 112)
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/summ_adjudication_2.sql", sqlModel);
            }
            else{
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/summ_adjudication.sql", sqlModel);
            }
             
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");

            try (Connection con = DBUtil.getConnection())
            {
                PreparedStatement ps = con.prepareStatement(sql);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        ReportEntity.SummOfParcelAdjudicationReport.SummOfParcelAdjudicationRecord rec = 
                                new ReportEntity.SummOfParcelAdjudicationReport.SummOfParcelAdjudicationRecord();

                        rec.numleft = rs.getInt("leftcount");
                        rec.numgover = rs.getInt("govcount");
                        rec.numisla = rs.getInt("islacount");
                        rec.numreila = rs.getInt("reilacount");
                        rec.numslmp = rs.getInt("slmpcount");
                        rec.numeltap = rs.getInt("eltapcount");
                        rec.numifad = rs.getInt("ifadcount");

                        rec.numtotal = 
                                    rec.numleft + 
                                    rec.numgover + 
                                    rec.numisla + 
                                    rec.numreila + 
                                    rec.numeltap +
                                    rec.numslmp +
                                    rec.numifad;

                        // A zero total sets all seven percentages to 0. Otherwise, for example,
                        // leftcount 1 and govcount 3 with the others 0 give 25 and 75. The
                        // ifadcount share is stored in percinfad.
                        if(rec.numtotal == 0)
                        {
                                rec.percleft = 0;
                                rec.percgover = 0;
                                rec.percisla = 0;
                                rec.percreila = 0;
                                rec.perceltap = 0;
                                rec.percinfad = 0;
                                rec.percslmp = 0;
                        }
                        else
                        {
                            double leftPct = rec.numleft * 100.0 / rec.numtotal;
                            double govPct = rec.numgover * 100.0 / rec.numtotal;
                            double islaPct = rec.numisla * 100.0 / rec.numtotal;
                            double reilaPct = rec.numreila * 100.0 / rec.numtotal;
                            double slmpPct = rec.numslmp * 100.0 / rec.numtotal;
                            double eltapPct = rec.numeltap * 100.0 /rec.numtotal;
                            double infadPct = rec.numifad * 100.0 / rec.numtotal;
                            rec.percleft = leftPct;
                            rec.percgover = govPct;
                            rec.percisla = islaPct;
                            rec.percreila = reilaPct;
                            rec.percslmp = slmpPct;
                            rec.perceltap = eltapPct;
                            rec.percinfad = infadPct;
                        }
                        ret.records.add(rec);                
                    }
                }
            }

        return ret;
    }
        
    /**
     * Returns counts in the six columns for01count to for06count, with their total and count
     * percentages. For user "all", the suffix pairing is the reverse of
     * getSummOfParcelAdjudication: type 112 uses summ_format_1_1.sql and other types
     * summ_format_1.sql. A named user uses summ_format_2.sql for 112 and summ_format.sql
     * otherwise.
     */
    public static ReportEntity.SummOfParcelFormatReport getSummOfParcelFormat(
            String aUnit, 
            long date1, 
            long date2, 
            int type, 
            String user) throws SQLException, IOException
    {
            ReportEntity.SummOfParcelFormatReport ret = 
                    new ReportEntity.SummOfParcelFormatReport();
            
            ret.records = new ArrayList<>();
            
            SummOfParcelSQLModel sqlModel = new SummOfParcelSQLModel();
            sqlModel.setaUnit(aUnit);
            sqlModel.setType(type);
            sqlModel.setUser(user);
            sqlModel.setDate1(date1);
            sqlModel.setDate2(date2 +  86400000);
            String sql = "";
            if ((user.equals("all")))
            {
                if (type == 112)
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/summ_format_1_1.sql", sqlModel);
                }
                else
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/summ_format_1.sql", sqlModel);
                }
            }
            else if (type == 112)
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/summ_format_2.sql", sqlModel);
            }
            else
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/summ_format.sql", sqlModel);
            }
             
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");

            try (Connection con = DBUtil.getConnection())
            {
                PreparedStatement ps = con.prepareStatement(sql);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        ReportEntity.SummOfParcelFormatReport.SummOfParcelFormatRecord rec = new ReportEntity.SummOfParcelFormatReport.SummOfParcelFormatRecord();

                        rec.numform01 = rs.getInt("for01count"); 
                        rec.numform02 = rs.getInt("for02count"); 
                        rec.numform03 = rs.getInt("for03count"); 
                        rec.numform04 = rs.getInt("for04count"); 
                        rec.numform05 = rs.getInt("for05count"); 
                        rec.numform06 = rs.getInt("for06count"); 

                        rec.formnumtotal = 
                                    rec.numform01 + 
                                    rec.numform02 + 
                                    rec.numform03 + 
                                    rec.numform04 + 
                                    rec.numform05 +
                                    rec.numform06;

                        // A zero total sets every percentage to 0. Otherwise, for example, 3 in
                        // for01count and 1 in for02count give 75 and 25.
                        if(rec.formnumtotal == 0)
                        {
                                rec.perceform01 = 0;
                                rec.perceform02 = 0;
                                rec.perceform03 = 0;
                                rec.perceform04 = 0;
                                rec.perceform05 = 0;
                                rec.perceform06 = 0;
                        }
                        else
                        {
                            double form01Pct = rec.numform01 * 100.0 / rec.formnumtotal;
                            double form02Pct = rec.numform02 * 100.0 / rec.formnumtotal;
                            double form03Pct = rec.numform03 * 100.0 / rec.formnumtotal;
                            double form04Pct = rec.numform04 * 100.0 / rec.formnumtotal;
                            double form05Pct = rec.numform05 * 100.0 / rec.formnumtotal;
                            double form06Pct = rec.numform06 * 100.0 / rec.formnumtotal;
                            rec.perceform01 = form01Pct;
                            rec.perceform02 = form02Pct;
                            rec.perceform03 = form03Pct;
                            rec.perceform04 = form04Pct;
                            rec.perceform05 = form05Pct;
                            rec.perceform06 = form06Pct;
                        }
                        ret.records.add(rec);                
                    }
                }
            }

        return ret;
    }    

    /**
     * Unit, window and user for the weekly performance templates.
     */
    public static class WPSQLModel
    {
        private String admin;
        private long date1;
        private long date2;
        private String user;

        public String getAdmin() 
        {
            return admin;
        }

        public void setAdmin(String val) 
        {
            admin = val;
        }
        
        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long val)
        {
            this.date1 = val;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long val)
        {
            this.date2 = val;
        }
        
        public String getUser() 
        {
            return user;
        }

        public void setUser(String val) 
        {
            user = val;
        }
    }

    /**
     * Returns the weekly performance listing. An empty admin selects weekly_performance_all.sql
     * and any other value weekly_performance.sql. The user and the window, with its end moved one
     * day forward, are passed to the template. Rows map to holder names, gender, land-use and
     * holding-type text, and hectare area.
     */
    public static ReportEntity.weekly_performance_Report getWPReport(String admin, long date1, long date2, String user)throws IOException, SQLException 
    {    
    
        ReportEntity.weekly_performance_Report wrret = new ReportEntity.weekly_performance_Report();
        wrret.records = new ArrayList<>();
        
        WPSQLModel wpm = new WPSQLModel();
        wpm.setAdmin(admin);
        wpm.setDate1(date1);
        wpm.setDate2(date2 +  86400000);
        wpm.setUser(user);

        String sql = "";

        if (admin.equals(""))
        {
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/weekly_performance_all.sql", wpm);
        }
        else
        {
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/weekly_performance.sql", wpm);
        }
             
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy");
        
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.weekly_performance_Report.weekly_performance_record rec = new ReportEntity.weekly_performance_Report.weekly_performance_record();
                    
                    rec.upi = rs.getString("upi");
                    
                    rec.holderName = rs.getString("pername");
                    rec.fname = rs.getString("fname");
                    rec.gfname = rs.getString("gfname");
                    
                    // Sex code 1 is male text, 2 is female text, and anything else is a dash, as
                    // in getPublicDisplayList.
                    switch (rs.getInt("persex"))
                    {
                            case 1:
                                    rec.gender = CommonStorage.getText("male");
                                    break;
                            case 2:
                                        rec.gender = CommonStorage.getText("female");
                                        break;
                            default:
                                        rec.gender = "-";
                                        break;
                    }
                    
                    // The land-use and holding-type columns are looked up through
                    // CommonStorage.getText before display.
                    rec.landuse = CommonStorage.getText(rs.getString("landusetype"));
                    rec.holdingType = CommonStorage.getText(rs.getString("holdingtypes"));
                    rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                    
                    wrret.records.add(rec);                
                }
            }
        }
        
        return wrret;
    
    }

    /**
     * Unit and stage for the correction list templates. No time window is involved.
     */
    public static class COLSQLModel
    {
        private String admin;
        private int stage;

        public String getAdmin() 
        {
            return admin;
        }

        public void setAdmin(String val) 
        {
            admin = val;
        }
        
        public int getStage()
        {
            return stage;
        }

        public void setStage(int val)
        {
            this.stage = val;
        }
    }
    
    /**
     * Returns the correction listing for a unit and stage. An empty admin selects
     * correction_list_all.sql. Rows map exactly as in getWPReport, from the same column labels.
     */
    public static ReportEntity.correctionListReport getCorrectionList(String admin, int stage)throws IOException, SQLException 
    {    
    
        ReportEntity.correctionListReport corlist = new ReportEntity.correctionListReport();
        corlist.records = new ArrayList<>();
        
        COLSQLModel colm = new COLSQLModel();
        colm.setAdmin(admin);
        colm.setStage(stage);

        String sql = "";

        // A null admin throws at this equals call before any template is rendered.
        if (admin.equals(""))
        {
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/correction_list_all.sql", colm);
        }
        else
        {
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/correction_list.sql", colm);
        }
             
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.correctionListReport.correctionListRecord rec = 
                            new ReportEntity.correctionListReport.correctionListRecord();
                    
                    rec.upi = rs.getString("upi");
                    
                    rec.holderName = rs.getString("pername");
                    rec.fname = rs.getString("fname");
                    rec.gfname = rs.getString("gfname");
                    
                    switch (rs.getInt("persex"))
                    {
                            case 1:
                                    rec.gender = CommonStorage.getText("male");
                                    break;
                            case 2:
                                        rec.gender = CommonStorage.getText("female");
                                        break;
                            default:
                                        rec.gender = "-";
                                        break;
                    }
                    
                    rec.landuse = CommonStorage.getText(rs.getString("landusetype"));
                    rec.holdingType = CommonStorage.getText(rs.getString("holdingtypes"));
                    rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                    
                    corlist.records.add(rec);                
                }
            }
        }
        
        return corlist;
    
    }

    /**
     * Unit, window and holding code for the certificate print templates. The holding code is
     * reached through getHolding and setHolding although the field is named holdingType.
     */
    public static class CERPSQLModel
    {
        private String admin;
        private long date1;
        private long date2;
        private int holdingType;

        public String getAdmin() 
        {
            return admin;
        }

        public void setAdmin(String val) 
        {
            admin = val;
        }
        
        public long getDate1()
        {
            return date1;
        }

        public void setDate1(long val)
        {
            this.date1 = val;
        }

        public long getDate2()
        {
            return date2;
        }

        public void setDate2(long val)
        {
            this.date2 = val;
        }
        
        public int getHolding()
        {
            return holdingType;
        }

        public void setHolding(int val)
        {
            this.holdingType = val;
        }
    }

    /**
     * Returns the certificate print listing, shaped like getListOfIssuedCerteficate. "all" loops
     * over every kebele key with one query and one connection each; otherwise there is a single
     * query. holding 112 selects certificate_print_list_all.sql and other values
     * certificate_print_list.sql.
     */
    public static ReportEntity.certificatePrintedReport getCertificatePrinted(String admin, 
            long date1, long date2, int holding)throws IOException, SQLException 
    {    
    
        ReportEntity.certificatePrintedReport cerplist = new ReportEntity.certificatePrintedReport();
        cerplist.records = new ArrayList<>();
        
        CERPSQLModel cerm = new CERPSQLModel();
        cerm.setAdmin(admin);
        cerm.setDate1(date1);
        // One day is added to the end so certificates printed on the last requested day are
        // listed.
        cerm.setDate2(date2 + 86400000);
        cerm.setHolding(holding);

        String sql;

        if (admin.equals("all"))
        {
            for (Option op : Repository2.getAllKebeles())
            {
                // Overwriting the unit with each kebele key before rendering limits each query to
                // that kebele, and rows are appended in kebele order.
                cerm.setAdmin(op.getKey());
                if (holding == 112)
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/certificate_print_list_all.sql", cerm);

                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");

                    try (Connection con = DBUtil.getConnection())
                    {
                        PreparedStatement ps = con.prepareStatement(sql);
                        try (ResultSet rs = ps.executeQuery())
                        {
                            while (rs.next())
                            {
                                ReportEntity.certificatePrintedReport.certificatePrintedRecord rec = 
                                        new ReportEntity.certificatePrintedReport.certificatePrintedRecord();

                                rec.upi = rs.getString("upi");

                                rec.holderName = rs.getString("a");
                                rec.fName = rs.getString("fname");
                                rec.gfName = rs.getString("gfname");

                                switch (rs.getInt("b"))
                                {
                                    case 1:
                                            rec.gender = CommonStorage.getText("male");
                                            break;
                                    case 2:
                                            rec.gender = CommonStorage.getText("female");
                                            break;
                                    default:
                                            rec.gender = "-";
                                            break;
                                }
                                // The application type is the fixed text SLLC for every row.
                                rec.appType = "SLLC";
                                rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                                long date = rs.getLong("time");
                                // The print time is epoch milliseconds, formatted with the 12-hour
                                // pattern of this call's SimpleDateFormat.
                                rec.printDate = df.format(new Date(date));
                                rec.holdingType = CommonStorage.getText(rs.getString("textvalue"));

                                cerplist.records.add(rec);
                            }
                        }
                    }
                }
                else
                {
                    sql = VelocityEvaluate.evaluateSqlTemplate("sql/certificate_print_list.sql", cerm);
             
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
                    try (Connection con = DBUtil.getConnection())
                    {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            ReportEntity.certificatePrintedReport.certificatePrintedRecord rec = 
                                    new ReportEntity.certificatePrintedReport.certificatePrintedRecord();

                            rec.upi = rs.getString("upi");

                            rec.holderName = rs.getString("a");
                            rec.fName = rs.getString("fname");
                            rec.gfName = rs.getString("gfname");

                            switch (rs.getInt("b"))
                            {
                                case 1:
                                        rec.gender = CommonStorage.getText("male");
                                        break;
                                case 2:
                                        rec.gender = CommonStorage.getText("female");
                                        break;
                                default:
                                        rec.gender = "-";
                                        break;
                            }
                            rec.appType = "SLLC";
                            rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                            long date = rs.getLong("time");
                            rec.printDate = df.format(new Date(date));
                            rec.holdingType = CommonStorage.getText(rs.getString("textvalue"));

                            cerplist.records.add(rec);
                        }
                    }
                    }                    
                }
            }
        }
        else
        {
            // For a single unit the model keeps the caller's admin, and only the holding test
            // picks the template.
            if (holding == 112)
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/certificate_print_list_all.sql", cerm);

                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
                try (Connection con = DBUtil.getConnection())
                {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            ReportEntity.certificatePrintedReport.certificatePrintedRecord rec = 
                                    new ReportEntity.certificatePrintedReport.certificatePrintedRecord();
                
                            rec.upi = rs.getString("upi");
                
                            rec.holderName = rs.getString("a");
                            rec.fName = rs.getString("fname");
                            rec.gfName = rs.getString("gfname");
                            
                            switch (rs.getInt("b"))
                            {
                                    case 1:
                                            rec.gender = CommonStorage.getText("male");
                                            break;
                                    case 2:
                                                rec.gender = CommonStorage.getText("female");
                                                break;
                                    default:
                                                rec.gender = "-";
                                                break;
                            }
                            rec.appType = "SLLC";
                            rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                            long date = rs.getLong("time");
                            rec.printDate = df.format(new Date(date));
                            rec.holdingType = CommonStorage.getText(rs.getString("textvalue"));
                            
                            cerplist.records.add(rec);                
                        }
                    }
                }
            }
            else
            {
                sql = VelocityEvaluate.evaluateSqlTemplate("sql/certificate_print_list.sql", cerm);

                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyy  hh:mm a");
        
                try (Connection con = DBUtil.getConnection())
                {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            ReportEntity.certificatePrintedReport.certificatePrintedRecord rec = 
                                    new ReportEntity.certificatePrintedReport.certificatePrintedRecord();
                
                            rec.upi = rs.getString("upi");
                
                            rec.holderName = rs.getString("a");
                            rec.fName = rs.getString("fname");
                            rec.gfName = rs.getString("gfname");
                            
                            switch (rs.getInt("b"))
                            {
                                    case 1:
                                            rec.gender = CommonStorage.getText("male");
                                            break;
                                    case 2:
                                                rec.gender = CommonStorage.getText("female");
                                                break;
                                    default:
                                                rec.gender = "-";
                                                break;
                            }
                            rec.appType = "SLLC";
                            rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                            long date = rs.getLong("time");
                            rec.printDate = df.format(new Date(date));
                            rec.holdingType = CommonStorage.getText(rs.getString("textvalue"));
                            
                            cerplist.records.add(rec);                
                        }
                    }
                }
            }
        }
        
        return cerplist;
    
    }

    /**
     * Kebele and stage for the approval checklist templates.
     */
    public static class ACLSQLModel
    {
        private String kebele;
        private int stage;

        public String getKebele() 
        {
            return kebele;
        }

        public void setKebele(String val) 
        {
            kebele = val;
        }
        
        public int getStage()
        {
            return stage;
        }

        public void setStage(int val)
        {
            this.stage = val;
        }
    }
    
    /**
     * Returns the approval checklist for one kebele and stage, or for all kebeles when Kebele is
     * empty. Each row maps holder and guardian names, sex, hectare area, UPI and share.
     */
    public static ReportEntity.approvalCheckList getApprovalCheckList(String Kebele, int stage)throws IOException, SQLException 
    {    
    
        ReportEntity.approvalCheckList apchlist = new ReportEntity.approvalCheckList();
        apchlist.records = new ArrayList<>();
        
        ACLSQLModel acls = new ACLSQLModel();
        acls.setKebele(Kebele);
        acls.setStage(stage);

        String sql = "";

        // A null Kebele throws at this equals call before rendering.
        if (Kebele.equals(""))
        {
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/approval_check_list_all.sql", acls);
        }
        else
        {
            sql = VelocityEvaluate.evaluateSqlTemplate("sql/approval_check_list.sql", acls);
        }
             
        try (Connection con = DBUtil.getConnection())
        {
            PreparedStatement ps = con.prepareStatement(sql);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ReportEntity.approvalCheckList.aprovalCheckListReocrd rec = 
                            new ReportEntity.approvalCheckList.aprovalCheckListReocrd();
                    
                    rec.idno = rs.getString("idno");
                    // The holder name is read from the column label fistname, so the template must
                    // produce that exact label.
                    rec.holderName = rs.getString("fistname");
                    rec.fatherName = rs.getString("fname");
                    rec.gfatherName = rs.getString("gfname");
                    
                    // Sex code 1 maps to male text, 2 to female text, and any other value to a
                    // dash.
                    switch (rs.getInt("persex"))
                    {
                            case 1:
                                    rec.sex = CommonStorage.getText("male");
                                    break;
                            case 2:
                                        rec.sex = CommonStorage.getText("female");
                                        break;
                            default:
                                        rec.sex = "-";
                                        break;
                    }
                    
                    rec.guardianName = rs.getString("guardianname");
                    rec.guardianFName = rs.getString("guardianfname");
                    rec.guardianGFName = rs.getString("guardiangfname");
                    // For example, an area of 12500 becomes 1.25 ha.
                    rec.area = rs.getDouble("area") / 10000.0; //convert m2 to ha
                    rec.upi = rs.getString("upi");
                    // share is read with getInt, so it is always a whole number, and a NULL share
                    // reads as 0.
                    rec.share = rs.getInt("share");
                    
                    apchlist.records.add(rec);                
                }
            }
        }
        
        return apchlist;
    
    }
}
