/*
 * Migrates land-holding records from two external source databases into a target land-record
 * service through JSON calls on a shared client. run resets the worker's state, then starts a
 * background thread that logs in and dispatches on the input type to doF05, which reads a
 * PostgreSQL source parcel by parcel, or doF06, which reads a SQL Server source property by
 * property using shapes loaded beforehand. Each source record is assembled into an LADM.Holding
 * with parcels, rights and parties, posted to /api/land_record, and the reply is counted as ok,
 * skipped or error. The loops update status, status_message, progress and errorList under
 * synchronized(this): 1 is set while initializing, 2 while records are processed, 3 when finished
 * and 4 after an uncaught exception.
 */
package org.welratia.api;

import com.intaps.nrlais.model.LADM;
import com.intaps.nrlais.repo.RepoBase;
import com.intaps.nrlais.util.RationalNum;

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
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.welratia.util.DBUtil;
import org.welratia.util.EthiopianCalendar;
import org.welratia.util.WELRATIALookups;
import org.welratia.util.MRStringUtil;
import org.postgis.PGgeometry;

public class WORLAISImportWorker2 extends WelratiaWorker {

	/**
	 * Returns epoch milliseconds for the date exactly thirty years before the registration date.
	 * It serves as the birth date of a guardian, whose source row has no date of its own. Example:
	 * a registration date of 2010-03-15 gives 1980-03-15.
	 */
	private static long getThirtyYearsOldBirthDate(Date registrationDate) {
		Calendar c = Calendar.getInstance();
		c.setTime(registrationDate);
		c.add(Calendar.YEAR, -30);
		return c.getTime().getTime();
	}

	/**
	 * Shape of the reply from the historic-transaction endpoint. Only success and message are
	 * read. When message is null, the whole object is serialized into the error text.
	 */
	static class HistAPIRet {
		public boolean success;
		public Object[] errors;
		public String message;
	}

	/**
	 * Builds one party from three cursors, each queried with the same party ID. The type column of
	 * rsParty picks the branch: type 1 reads the natural-party row, and any other type reads the
	 * non-natural-party row. Null is returned when the chosen cursor has no row. The df argument
	 * is not used here.
	 */
	static LADM.Party loadParty(SimpleDateFormat df, ResultSet rsParty, ResultSet rsNaturalParty, ResultSet rsNoneNaturalParty, int holdingType) throws ParseException, SQLException {
		LADM.Party ret = new LADM.Party();
		rsParty.next();
		int partyType = rsParty.getInt("type");
		if (partyType == 1) // natural party
		{
			if (!rsNaturalParty.next())
				return null;
			ret.contacts = new ArrayList<LADM.PartyContact>();
			// The birth date is not read from the row. It is always thirty years before the moment
			// of import.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new java.util.Date());
			cal.add(Calendar.YEAR, -30);
			ret.dateOfBirth = cal.getTime().getTime();
			ret.idText = rsNaturalParty.getString("id");
			ret.idType = 0;
			ret.name2 = rsNaturalParty.getString("fathersname");
			// Only "m" in any letter case maps to male, and every other value maps to female. A
			// null sex column fails on toLowerCase.
			ret.sex = RepoBase.lookupSex(rsNaturalParty.getString("sex").toLowerCase().equals("m") ? "m" : "f");
			ret.name3 = rsNaturalParty.getString("grandfathersname");

			String strVal = rsNaturalParty.getString("maritalstatus");
			if (MRStringUtil.isNullOrEmpty(strVal)) {
				ret.maritalstatus = 0;
			} else {
				// The trimmed text is matched against fixed values. The first two groups mean
				// married (status 2) with family role 1 or 2. The household-head groups mean
				// status 1, with role 6 for male-headed and role 5 for female-headed. Any other
				// text gives status 1 with no role, and empty or null text gives status 0.
				switch (strVal.trim()) {
				case "ስብኣይ":
				case "ባል":
				case "Dhiirsa": {
					ret.maritalstatus = 2;
					ret.mreg_familyrole = 1;
					break;
				}
				case "ሰበይቲ":
				case "ሚስት":
				case "Niitii": {
					ret.maritalstatus = 2;
					ret.mreg_familyrole = 2;
					break;
				}
				case "Male Headed Household":
				case "Mana dhiran ggeegefamu": {
					ret.maritalstatus = 1;
					ret.mreg_familyrole = 6;
					break;
				}
				case "Female Headed Household":
				case "Mana dubartiin geggeeffamu": {
					ret.maritalstatus = 1;
					ret.mreg_familyrole = 5;
					break;
				}
				default:
					ret.maritalstatus = 1;
				}
			}
			ret.name1 = rsNaturalParty.getString("firstname");
			ret.notes = "";
			ret.partyType = 1;
			ret.photo = null;
			ret.guardian = null;
		} else {
			if (!rsNoneNaturalParty.next())
				return null;
			ret.contacts = new ArrayList<LADM.PartyContact>();
			ret.idText = rsNoneNaturalParty.getString("id");
			ret.idType = 0;
			ret.maritalstatus = 0;
			ret.name1 = rsNoneNaturalParty.getString("name");
			ret.notes = "";
			// Holding type 3 gives party type 3. Every other non-natural holding gives party type
			// 2.
			ret.partyType = holdingType == 3 ? 3 : 2;
			ret.photo = null;

			// A non-empty address becomes the only contact, with contact type 2, in a freshly
			// created list.
			String address = rsNoneNaturalParty.getString("address");
			if (StringUtils.isNotEmpty(address)) {
				LADM.PartyContact c = new LADM.PartyContact();
				c.contactData = address;
				c.contactdataType = 2;
				ret.contacts = new ArrayList<LADM.PartyContact>();
				ret.contacts.add(c);
			}
		}
		return ret;
	}

	/**
	 * Shared across calls; getWORLAISData sets its time zone to GMT each time it runs.
	 */
	static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Assembles a holding with exactly one parcel for a UPI. The last five characters give the
	 * parcel serial number. Everything before the sixth-last character, mapped through
	 * IWORLAISUPIMapper, gives the numeric kebele code. Example: a 15-character UPI uses
	 * substring(10) as the serial and substring(0, 9) as the kebele prefix, and the character at
	 * index 9 is skipped. The prepared statements are owned by the caller and rebound here.
	 */
	static LADM.Holding getWORLAISData(String liftKebele, int project, String upi, Connection welratiaCon, Connection iWORLAISCon, PreparedStatement stParcel, PreparedStatement stRight, PreparedStatement stParty, PreparedStatement stNaturalParty, PreparedStatement stNoneNaturalParty, PreparedStatement stGIS) throws SQLException, ParseException, ClassNotFoundException {
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		WELRATIALookups lu = new WELRATIALookups(welratiaCon);

		int parcelSerialNo = Integer.parseInt(upi.substring(upi.length() - 5));
		String strK = DataImportWorker.IWORLAISUPIMapper.mapValue(upi.substring(0, upi.length() - 6));
		int intKebele = Integer.parseInt(strK);
		PGgeometry geom = null;
		double geomArea = 0;
		// read gis
		stGIS.setInt(1, parcelSerialNo);
		stGIS.setInt(2, intKebele);
		// Exactly one GIS row is accepted. A second row throws inside the loop, and having no
		// geometry throws after it. The area comes from the query's ST_Area column, not from the
		// converted polygon.
		try (ResultSet rsGIS = stGIS.executeQuery()) {
			while (rsGIS.next()) {
				if (geom != null)
					throw new IllegalStateException("Multiple gis record found f05 upi: " + upi);
				Object obj = rsGIS.getObject(1);
				if (obj instanceof PGgeometry)
					geom = GISUtils.toPGGeometry(GISUtils.toMEPolygon((PGgeometry) obj));

				geomArea = rsGIS.getDouble(2);
			}
		}
		if (geom == null)
			throw new IllegalStateException("Geometry not found for upi " + upi);

		// start read iWORLAIS
		LADM.Holding ret = new LADM.Holding();
		// The target kebele ID is derived from the source kebele prefix through both mappers
		// combined.
		ret.nrlais_kebeleid = DataImportWorker.ValueMapper.combinedMapUnique(liftKebele, DataImportWorker.IWORLAISUPIMapper, DataImportWorker.WORLAISAdminCodeMapper);
		// read parcel
		stParcel.setString(1, upi);

		stRight.setString(1, upi);
		try (ResultSet rsParcel = stParcel.executeQuery()) {
			try (ResultSet rsRight = stRight.executeQuery()) {
				// The parcel row is read once. Its holdingtype and landuse codes are converted to
				// target values through the lookups loaded from the target connection.
				rsParcel.next();
				ret.holdingType = lu.holdingtypes.getNRLAISVal(rsParcel.getInt("holdingtype"));
				ret.notes = "Holding transfered from iWORLAIS";

				LADM.Parcel parcel = new LADM.Parcel();
				parcel.adjudicatedBy = project;
				parcel.adjudicationID = upi;
				// The legal, surveyed and geometric areas all take the same GIS-computed area.
				parcel.areaGeom = geomArea;
				parcel.areaLegal = geomArea;
				parcel.areaSurveyed = geomArea;
				if (geom == null)
					parcel.geometry = "";
				else {
					String wkt = geom.toString();
					// A text containing ';' is treated as already carrying an SRID tag. Otherwise
					// the fixed SRID prefix is added.
					if (!wkt.contains(";")) {
						wkt = "SRID=20137;" + wkt;
					}
					parcel.geometry = wkt;
				}
				parcel.landUse = lu.landUseTypes.getNRLAISVal(rsParcel.getInt("landuse"));
				parcel.notes = rsParcel.getString("annotations");

				// The acquisition type is fixed at 9, and the acquisition year is the current year
				// in the Ethiopian calendar.
				parcel.mreg_actype = 9;
				parcel.mreg_acyear = EthiopianCalendar.ToEth(new Date()).Year;

				ret.parcels.add(parcel);

				// Each active right row becomes one right. The three party statements are rebound
				// to that right's party ID before loadParty reads their results. The share is
				// numerator over denominator, for example 1 and 2 giving one half.
				while (rsRight.next()) {
					LADM.Right right = new LADM.Right();
					String partyID = rsRight.getString("party");

					stParty.setString(1, partyID);
					stNaturalParty.setString(1, partyID);
					stNoneNaturalParty.setString(1, partyID);
					right.share = new RationalNum(rsRight.getInt("sharenumerator"), rsRight.getInt("sharedenominator"));

					try (ResultSet rsParty = stParty.executeQuery()) {
						try (ResultSet rsNaturalParty = stNaturalParty.executeQuery()) {
							try (ResultSet rsNoneNaturalParty = stNoneNaturalParty.executeQuery()) {
								right.party = loadParty(df, rsParty, rsNaturalParty, rsNoneNaturalParty, ret.holdingType);
								right.notes = "";
								// Holding types 1 and 2 give right type 1, and type 3 gives right
								// type 4. Any other type leaves rightType at its default.
								switch (ret.holdingType) {
								case 1:
									right.rightType = 1;
									break;
								case 2:
									right.rightType = 1;
									break;
								case 3:
									right.rightType = 4;
									break;
								}
							}
						}
					}
					parcel.rights.add(right);
				}
			}
		}
		return ret;
	}

	/**
	 * Maps the target kebele back to its source prefix, then counts the distinct active
	 * parcel/application pairs under that prefix. The count is capped at 99999. The per-parcel
	 * statements are prepared once and reused for every parcel. Each parcel is built and posted
	 * inside its own try block, so one failure is logged with its UPI and the loop carries on.
	 */
	private void doF05(DataImportWorker.ImportPar inpar, WORLAISTransferWorker.TransferPars outpar) throws FileNotFoundException, IOException, SQLException, ParseException, ParseException, ParseException, ClassNotFoundException, ParseException {
		try (Connection coniWORLAIS = DriverManager.getConnection("jdbc:postgresql://" + inpar.serverName + ":" + inpar.port + "/" + inpar.database, inpar.dbUserName, inpar.dbPassword); Connection thisCon = DBUtil.getConnection2()) {
			String iwKebele = DataImportWorker.IWORLAISUPIMapper.reverseMapSingle(inpar.kebeleID);
			if (iwKebele == null)
				throw new IllegalArgumentException("Unrecognized input kebele ID: " + inpar.kebeleID);
			if (stopRequested)
				return;
			// The prefix is matched by length. A four-character prefix compares left(parcel, 4)
			// with it, so only parcels that begin with the kebele prefix are selected.
			String parcelsSql = "select distinct parcel,application from active.right " +
					"where " +
					"left(parcel," + iwKebele.length() + ")='" + iwKebele + "' and status='active' " +
					"group by parcel,application";

			String countSql = "Select count(*) from (" + parcelsSql + ") t";
			int nrec = 0;
			try (ResultSet rsRecCount = coniWORLAIS.prepareStatement(countSql).executeQuery()) {
				if (stopRequested)
					return;

				rsRecCount.next();
				nrec = rsRecCount.getInt(1);
				// Counts above 99999 abort the run before any record is sent.
				if (nrec > 99999)
					throw new IllegalArgumentException("Too many parcels (" + nrec + ") found in F05 source database. ");
			}
			int nok = 0, nskipped = 0;
			int n = 0;
			PreparedStatement stParcel = coniWORLAIS.prepareStatement("Select distinct * from active.parcel where status='active' and upi=?");
			PreparedStatement stRight = coniWORLAIS.prepareStatement("Select distinct * from active.right where status='active' and parcel=?");
			PreparedStatement stParty = coniWORLAIS.prepareStatement("Select distinct * from active.party where status='active' and id=?");
			PreparedStatement stNaturalParty = coniWORLAIS.prepareStatement("Select distinct * from active.naturalparty where id=?");
			PreparedStatement stNoneNaturalParty = coniWORLAIS.prepareStatement("Select distinct * from active.nonnaturalparty where id=?");
			PreparedStatement stGIS = coniWORLAIS.prepareStatement("Select distinct thegeom,ST_Area(thegeom) as a from spatial.active where parcelid=? and kebelecode=?");

			try (ResultSet rsIndex = coniWORLAIS.prepareStatement(parcelsSql).executeQuery()) {
				if (stopRequested)
					return;
				// stopRequested is checked before each parcel. Returning early skips the final
				// status update, so the finally block in run sets the status to 3.
				while (rsIndex.next()) {
					if (stopRequested)
						return;
					String upi = null;
					try {
						n++;
						upi = rsIndex.getString(1).trim();
						rsIndex.getLong(2);
						String recID = "upi: " + upi;
						LADM.Holding r = getWORLAISData(iwKebele, inpar.project, upi, thisCon, coniWORLAIS, stParcel, stRight, stParty, stNaturalParty, stNoneNaturalParty, stGIS);
						GSONUtil.StringRet resp = WORLAISTransferWorker.client2.invokeJSON("/api/land_record", r, GSONUtil.StringRet.class);
						// No error with a null res counts as skipped, and a non-null res counts as
						// ok. Error text is stored prefixed with the parcel's UPI.
						if (resp.error == null) {
							if (resp.res == null)
								nskipped++;
							else
								nok++;
						} else {
							errorList.add(recID + ": " + resp.error);
						}
						synchronized (this) {
							status = 2;
							status_message = n + "/" + nrec + " F05 parcels " + " processed. ok:" + nok + ", skipped:" + nskipped + ", errors:" + errorList.size() + " ";
							// Progress is the fraction of counted records handled so far. Example:
							// 250 of 1000 gives 0.25.
							progress = (double) n / nrec;
						}
					} catch (Exception ex) {
						errorList.add((upi == null ? "" : (upi + ":")) + ex.getMessage());
					}
				}
			}

			synchronized (this) {
				status = 3;
				status_message = n + "/" + nrec + " F05 parcels " + " processed. " + nok + " ok, " + errorList.size() + " errors";
			}

		}
	}

	/**
	 * Result of loadISLARecord. It holds the built holding, the parcel IDs read from the source
	 * (including those without geometry) and the first parcel shape that was matched by ID.
	 */
	class ISLALoadRes {
		LADM.Holding wdata = new LADM.Holding();
		ArrayList<Integer> plotNums = new ArrayList<Integer>();
		DataImportWorker.ISLAShapeFileRecord defaultShape;
		int nParcelProcessed = 0;
	};

	/**
	 * Reads one source property and builds its holding. A null parcelids loads every VALID=1
	 * parcel. Otherwise only the listed parcel IDs are loaded, without the VALID filter. Null is
	 * returned only when the property row is missing. The method throws when any parcel lacks
	 * geometry, when no parcel remains, when there is not exactly one active holding row, or when
	 * a holder of an individual holding has no birth date.
	 */
	ISLALoadRes loadISLARecord(Connection con, DataImportWorker.F06Mapper mapper, HashMap<String, DataImportWorker.ISLAShapeFileRecord> geometry, DataImportWorker.ISLAShapeFileRecord defaultShape, WELRATIALookups lu, String kebeleid, int project, String propuid, ArrayList<Integer> parcelids) throws SQLException {
		PreparedStatement ps = con.prepareStatement("Select * from PROPERTY where PROPERTY_UID=?");
		ps.setString(1, propuid);
		String islaHoldingID;
		int holdingType;
		try (ps; ResultSet rsProperty = ps.executeQuery()) {
			if (!rsProperty.next())
				return null;
			// The holding ID is the numeric PROPERTYID as text. The holding type is the mapper's
			// text parsed as an integer, so a value that is not numeric throws.
			islaHoldingID = Integer.toString(rsProperty.getInt("PROPERTYID"));
			holdingType = Integer.parseInt(mapper.holdingtype.mapValue(rsProperty.getString("PROPERTY_TYPE_CODE")));
		}

		ArrayList<LADM.Parcel> parcels = new ArrayList<LADM.Parcel>();
		ArrayList<Integer> plotNums = new ArrayList<Integer>();
		int nInvalidGeom = 0;
		String parcelFilter;
		if (parcelids == null) {
			parcelFilter = "VALID=1"; // load all parcels
		} else {
			// load parcels filtered by ID
			parcelFilter = "";
			// The requested IDs are joined with commas through appendStringList into an IN filter
			// on PARCELID.
			for (int pid : parcelids) {
				parcelFilter = MRStringUtil.appendStringList(parcelFilter, ",", Integer.toString(pid));
			}
			parcelFilter = "PARCELID in (" + parcelFilter + ")";
		}
		DataImportWorker.ISLAShapeFileRecord defaultShapeRet = null;

		// The islaupi column joins region, zone, woreda and kebele with '/'. Each parcel's
		// adjudication ID and upid then become islaupi/holdingID/parcelID.
		PreparedStatement ps1 = con.prepareStatement("Select REGIONID+'/'+ZONEID+'/'+cast(WOREDAID as varchar(10))+'/'+cast(KEBELEID as varchar(10)) as islaupi,* from PARCEL where " + parcelFilter + " AND  PROPERTY_UID=? order by PARCELID");
		ps1.setString(1, propuid);
		try (ps1; ResultSet rsParcel = ps1.executeQuery()) {
			while (rsParcel.next()) {
				int plotNum = rsParcel.getInt("PARCELID");
				plotNums.add(plotNum);
				String islaParcelID = islaHoldingID + "/" + Integer.toString(rsParcel.getInt("PARCELID"));
				// Shapes are keyed by holdingID/parcelID. A parcel with no keyed shape falls back
				// to defaultShape. The first shape found by key is kept for the result.
				DataImportWorker.ISLAShapeFileRecord shapeRec = defaultShape;
				if (geometry != null && geometry.containsKey(islaParcelID)) {
					shapeRec = geometry.get(islaParcelID);
					if (defaultShapeRet == null)
						defaultShapeRet = shapeRec;
				}
				// A parcel without a shape is logged, and the loop continues so that every missing
				// shape is reported. The check after the loop then rejects the whole holding.
				if (shapeRec == null) {
					nInvalidGeom++;
					errorList.add("Property ID: " + propuid + " parcel " + islaParcelID + " has no geometry");
					continue; // skipping parcels without geometry
				}
				LADM.Parcel parcel = new LADM.Parcel();
				parcel.adjudicatedBy = project;
				parcel.adjudicationID = rsParcel.getString("islaupi") + "/" + islaParcelID;
				parcel.upid = parcel.adjudicationID;

				if (shapeRec == null)
					parcel.geometry = null;
				else {
					String wkt = shapeRec.geom.toString();
					if (!wkt.contains(";")) {
						wkt = "SRID=20137;" + wkt;

					}
					parcel.geometry = wkt;
					// Only the geometric area is filled, computed from the shape's polygon. The
					// legal and surveyed areas are left unset.
					parcel.areaGeom = GISUtils.toMEPolygon(shapeRec.geom).area();
				}
				// Land use and soil fertility codes go through the mapper text, then parseInt,
				// then the target lookup. A non-numeric mapping aborts the holding.
				parcel.landUse = lu.landUseTypes.getNRLAISVal(Integer.parseInt(mapper.landusetype.mapValue(rsParcel.getString("LANDUSE_CODE"))));
				String lf = rsParcel.getString("LAND_FERTILITY");
				parcel.soilfertilityType = lu.soilfertilitytypes.getNRLAISVal(Integer.parseInt(mapper.soilfertilitytype.mapValue(lf)));

				parcel.notes = "Parcel imported from ISLA. Isla id: " + rsParcel.getString("islaupi") + "/" + islaParcelID;

				parcels.add(parcel);
			}
		}
		if (nInvalidGeom > 0)
			throw new IllegalStateException("The holding " + islaHoldingID + " property UID:" + propuid + " is dropped");
		if (parcels.size() == 0)
			throw new IllegalStateException("No parcel with valid goemetry found for " + islaHoldingID + " property UID:" + propuid + " is dropped");

		// get registration date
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
					// An unmapped transfer code (-1) defaults to acquisition type 1.
					landAcquisitionType = Integer.parseInt(mapper.acquisitiontype.mapValue(rsHolding.getString("TRANSFER_CODE")));
					if (landAcquisitionType == -1)
						landAcquisitionType = 1;
					bookNo = rsHolding.getString("HOLDINGBOOKNR");
					skip = false;
				} else {
					skip = true;
					skipReason = "Because multiple holding found for PROPERTY_UID ";
					break;
				}
			}
		}
		if (skip) {
			skipReason = skipReason + propuid;
			throw new IllegalStateException(skipReason);
		}

		// Every parcel shares the holding's acquisition type and the Ethiopian-calendar year of
		// its registration date.
		for (LADM.Parcel parcel : parcels) {
			parcel.mreg_actype = landAcquisitionType;
			parcel.mreg_acyear = EthiopianCalendar.ToEth(registrationDate).Year;
		}

		// holders
		PreparedStatement ps3 = con.prepareStatement("Select * from HOLDER where PROPERTY_UID=?");
		ps3.setString(1, propuid);
		try (ps3; ResultSet rsHolder = ps3.executeQuery()) {
			// Each holder row yields one right. The same Right object is added to every parcel of
			// the holding. Rows whose normalized name is null are passed over.
			while (rsHolder.next()) {
				String name = DataImportWorker.normalizeISLAText(rsHolder.getString("NAME"));
				String fatherName = DataImportWorker.normalizeISLAText(rsHolder.getString("FATH_NAME"));
				String grandFatherName = DataImportWorker.normalizeISLAText(rsHolder.getString("GRA_FATH_NAME"));
				java.sql.Date birthDate = rsHolder.getDate("BIRTH_DATE");
				String sex = rsHolder.getString("SEX");
				if (MRStringUtil.isNullOrEmpty(sex))
					sex = "u";
				else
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
				int num = rsHolder.getInt("HOLDING_SHARE_REL");
				int denum = rsHolder.getInt("HOLDING_SHARE_BASE");
				String spouse = DataImportWorker.normalizeISLAText(rsHolder.getString("SPOUSE"));
				String address1 = DataImportWorker.normalizeISLAText(rsHolder.getString("ADDRESS1"));
				String address2 = DataImportWorker.normalizeISLAText(rsHolder.getString("ADDRESS2"));
				String box = DataImportWorker.normalizeISLAText(rsHolder.getString("BOX"));
				String town = DataImportWorker.normalizeISLAText(rsHolder.getString("TOWN"));
				String guardian = DataImportWorker.normalizeISLAText(rsHolder.getString("GUARDIAN"));

				if (name == null)
					continue; // skipping corrupt data

				// For holding type 1 (individuals), a missing birth date drops the whole holding.
				// Marital status is 2 when spouse text is present, otherwise 1.
				if (holdingType == 1) {
					if (birthDate == null)
						throw new IllegalArgumentException("Birth date is not provided for a holder. Holding ID " + islaHoldingID + ", property UID:" + propuid + " is dropped");
					LADM.Party person = new LADM.Party();
					person.name1 = name;
					person.name2 = fatherName == null ? "" : fatherName;
					person.name3 = grandFatherName == null ? "" : grandFatherName;
					person.dateOfBirth = birthDate.getTime();
					person.sex = RepoBase.lookupSex(sex);
					person.partyType = holdingType;
					person.isorphan = 0;
					person.disability = 0;

					if (spouse == null || spouse.trim().equals(""))
						person.maritalstatus = 1;
					else
						person.maritalstatus = 2;

					// individual contacts
					ArrayList<LADM.PartyContact> contact = new ArrayList<LADM.PartyContact>();
					// Each non-empty address field becomes a contact of type 2, labelled in
					// contactDataTypeOther.
					if (!MRStringUtil.isNullOrEmpty(address1)) {
						LADM.PartyContact c = new LADM.PartyContact();
						c.contactData = address1;
						c.contactdataType = 2;
						c.contactDataTypeOther = "Address1";
						contact.add(c);
					}
					if (!MRStringUtil.isNullOrEmpty(address2)) {
						LADM.PartyContact c = new LADM.PartyContact();
						c.contactData = address2;
						c.contactdataType = 2;
						c.contactDataTypeOther = "Address2";
						contact.add(c);
					}
					if (!MRStringUtil.isNullOrEmpty(box)) {
						LADM.PartyContact c = new LADM.PartyContact();
						c.contactData = box;
						c.contactdataType = 2;
						c.contactDataTypeOther = "P.O.Box";
						contact.add(c);
					}
					if (!MRStringUtil.isNullOrEmpty(town)) {
						LADM.PartyContact c = new LADM.PartyContact();
						c.contactData = town;
						c.contactdataType = 2;
						c.contactDataTypeOther = "Town";
						contact.add(c);
					}
					person.contacts = contact;
					person.partyUID = UUID.randomUUID().toString();

					// A guardian exists only as a name. Its birth date is placed thirty years
					// before registration, and its sex is looked up as unknown.
					if (!MRStringUtil.isNullOrEmpty(guardian)) {
						LADM.Party guardianparty = new LADM.Party();
						guardianparty.dateOfBirth = getThirtyYearsOldBirthDate(registrationDate);
						guardianparty.name1 = guardian;
						guardianparty.name2 = "";
						guardianparty.name3 = "";
						guardianparty.sex = RepoBase.lookupSex("u");
						guardianparty.partyUID = UUID.randomUUID().toString();
						guardianparty.isorphan = 0;
						guardianparty.disability = 0;
						person.guardian = guardianparty;
					}
					LADM.Right right = new LADM.Right();
					right.party = person;
					right.rightType = 1;
					right.share = new RationalNum(num, denum);
					for (LADM.Parcel p : parcels)
						p.rights.add(right);
				} else {
					// For a non-individual holder, the three name parts are joined with spaces
					// into name1. Holding type 3 gives right type 4, and any other type gives
					// right type 1.
					LADM.Party org = new LADM.Party();
					org.name1 = name;
					if (fatherName != null)
						org.name1 += " " + fatherName;
					if (grandFatherName != null)
						org.name1 += " " + grandFatherName;
					org.partyType = holdingType;
					org.partyUID = UUID.randomUUID().toString();

					LADM.Right right = new LADM.Right();
					right.party = org;
					right.rightType = holdingType == 3 ? 4 : 1;
					right.share = new RationalNum(num, denum);
					for (LADM.Parcel p : parcels) {
						p.rights.add(right);
					}
				}
			}
		}

		ISLALoadRes landRecord = new ISLALoadRes();
		landRecord.wdata.nrlais_kebeleid = kebeleid;
		// The holding's uhid is the target kebele ID followed by '/' and the holding ID.
		landRecord.wdata.uhid = landRecord.wdata.nrlais_kebeleid + "/" + islaHoldingID;
		landRecord.wdata.holdingType = lu.holdingtypes.getNRLAISVal(holdingType);
		landRecord.wdata.notes = "ISLA Holding";
		if (nInvalidGeom > 0) {
			landRecord.wdata.notes += "; " + nInvalidGeom + " parcels not transfered due to absense of geometry data";
		}

		landRecord.wdata.parcels = parcels;
		landRecord.plotNums = plotNums;

		landRecord.defaultShape = defaultShapeRet;

		// Family roles are assigned last, because they depend on all holders of each parcel being
		// present.
		fixDefaultFamilyRoles(landRecord.wdata);

		return landRecord;
	}

	/**
	 * Works per parcel. When there are exactly two holders, both married (status 2) and of
	 * opposite sex codes 1 and 2, sex 1 gets role 1 and sex 2 gets role 2. In every other case
	 * each holder gets role 6 for sex 1 and role 5 otherwise. Example: three married holders all
	 * get 5 or 6.
	 */
	public static void fixDefaultFamilyRoles(LADM.Holding holding) {
		for (LADM.Parcel p : holding.parcels) {
			List<LADM.Right> holders = p.getHolders();

			boolean couples = false;
			if (holders.size() == 2) {
				LADM.Right h1 = holders.get(0);
				LADM.Right h2 = holders.get(1);

				if (h1.party.maritalstatus == 2 &&
						h2.party.maritalstatus == 2 &&
						((h1.party.sex == 1 && h2.party.sex == 2) ||
								(h1.party.sex == 2 && h2.party.sex == 1))) {
					couples = true;
					h1.party.mreg_familyrole = h1.party.sex == 1 ? 1 : 2;
					h2.party.mreg_familyrole = h2.party.sex == 1 ? 1 : 2;
				}
			}
			if (!couples) {
				for (LADM.Right r : holders) {
					r.party.mreg_familyrole = r.party.sex == 1 ? 6 : 5;
				}
			}
		}
	}

	/**
	 * Reads the parcel-movement rows touching this property, newest first, and groups them into
	 * transactions. For each transaction it rebuilds the parcel list the property held before it.
	 * It then walks the transactions, loading the holding limited to those earlier parcels and
	 * posting to the history endpoint. It returns at the first failed reply.
	 */
	private void doF06History(Connection con, DataImportWorker.F06Mapper mapper, HashMap<String, DataImportWorker.ISLAShapeFileRecord> geometry, WELRATIALookups lu, String kebeleid, int project, LADM.Holding activeRec, DataImportWorker.ISLAShapeFileRecord defaultShape, WORLAISTransferWorker.LandRecordResponse resp, String propuid, ArrayList<Integer> parcels) throws SQLException, IOException {
		// read all transactions

		ArrayList<Integer> originalParcelList = new ArrayList<Integer>();// keep
																			// track
																			// of
																			// old
																			// parcels
		originalParcelList.addAll(parcels); // start from the current parcels

		PreparedStatement stTransaction = con
				.prepareStatement("SELECT * FROM PARCEL_PATH where PROPERTY_UID_NEW=?  or PROPERTY_UID_OLD=? order by CRETIME desc");
		stTransaction.setString(1, propuid);
		stTransaction.setString(2, propuid);

		class ISLATransaction {
			public String user;
			public long date;
			public String fileRef;
			public String comment;
			public ArrayList<Integer> oldParcels = new ArrayList<Integer>(); // old
																				// parcels
		};
		ArrayList<ISLATransaction> transactions = new ArrayList<ISLATransaction>();
		ISLATransaction currentTran = null;
		String prevOP = null;
		String prevNP = null;
		try (ResultSet rsTransaction = stTransaction.executeQuery()) {
			while (rsTransaction.next()) {
				String oldProp = rsTransaction.getString("PROPERTY_UID_OLD");
				int oldParcel = rsTransaction.getInt("PARCELID_OLD");
				String newProp = rsTransaction.getString("PROPERTY_UID_NEW");
				int newParcel = rsTransaction.getInt("PARCELID_NEW");

				String user = rsTransaction.getString("TRANSFERUSER");
				long date = rsTransaction.getDate("TRANSFERTIME").getTime();
				String fileRef = rsTransaction.getString("FILEREFERENCE");
				String comment = rsTransaction.getString("COMMENT");
				// A new transaction starts whenever the file reference or the old/new property
				// pair differs from the previous row. Consecutive rows of one transfer therefore
				// form one group.
				if (currentTran == null || !currentTran.fileRef.equals(fileRef) || !oldProp.equals(prevOP) || !newProp.equals(prevNP)) {
					if (currentTran != null) {
						// The parcel snapshot is taken when a group closes, so it reflects every
						// row in that group.
						currentTran.oldParcels.addAll(originalParcelList);
						transactions.add(currentTran);
					}
					currentTran = new ISLATransaction();
					currentTran.user = user;
					currentTran.comment = comment;

					currentTran.date = date;
					currentTran.fileRef = fileRef;
					currentTran.comment = comment;
					prevOP = oldProp;
					prevNP = newProp;
				}
				// this is parcel history info. Track the parcels which are
				// present in this transaction
				if (oldProp.equals(propuid)) {
					if (!originalParcelList.contains(new Integer(oldParcel)))
						originalParcelList.add(oldParcel);
				}
				if (newProp.equals(propuid)) {
					originalParcelList.remove(new Integer(newParcel));
				}
			}
			if (currentTran != null) {
				currentTran.oldParcels.addAll(originalParcelList);
				transactions.add(currentTran);
			}
		}

		LADM.Holding prevrec = activeRec;
		Iterator<ISLATransaction> iter = transactions.iterator();
		long lastDate = new java.util.Date().getTime();
		ISLATransaction tran = null;
		// The do-while makes one pass more than there are transactions: the final pass has tran
		// null and reuses the last date. Success and failure replies are counted in nhistok and
		// nhisterror.
		do {
			// get old data
			LADM.Holding histLandRec = null;
			tran = null;

			if (iter.hasNext()) {
				tran = iter.next();
				histLandRec = loadISLARecord(con, mapper, geometry, defaultShape, lu, kebeleid, project, propuid,
						tran.oldParcels).wdata;
			}
			LADM.Holding histRec = null;
			lastDate = tran == null ? lastDate : tran.date;
			HistAPIRet histResp = WORLAISTransferWorker.client2.invokeJSON("/nrlais/welratia/addHistoricTransaction", histRec,
					HistAPIRet.class);
			if (!histResp.success) {
				nhisterror++;
				String msg;
				if (histResp.message != null)
					msg = histResp.message;
				else
					msg = GSONUtil.toJson(histResp);
				errorList.add("History error:" + propuid + "-" + (tran == null ? "" : tran.fileRef) + ": " + msg);
				return;
			} else
				nhistok++;
			prevrec = histLandRec;
		} while (tran != null);
	}

	/**
	 * Counters for doF06. They are reset at the start of each doF06 run and appear in its status
	 * message.
	 */
	int nmainrec = 0;
	int nhistok = 0;
	int nhisterror = 0;
	int nskipped = 0;

	/**
	 * Loads the shapes, then reads the mapper and lookups from the target database before opening
	 * the SQL Server source. The target kebele must map to exactly one source kebele. The method
	 * counts eligible properties and then loads and posts each one. Any failure on a property is
	 * caught and logged, so later properties still run.
	 */
	private void doF06(DataImportWorker.ImportPar par, WORLAISTransferWorker.TransferPars outpar) throws FileNotFoundException, IOException, SQLException {
		// load shapefile

		HashMap<String, DataImportWorker.ISLAShapeFileRecord> geometry = null;
		geometry = DataImportWorker.loadF06Shapes(this, par, geometry);

		DataImportWorker.F06Mapper mapper;
		WELRATIALookups lu;
		try (Connection con = DBUtil.getConnection2()) {
			mapper = new DataImportWorker.F06Mapper(con);
			lu = new WELRATIALookups(con);
		}
		String conStr = "jdbc:sqlserver://" + par.serverName + ":1433;databaseName=" + par.database + ";user="
				+ par.dbUserName + ";password=" + par.dbPassword;

		System.out.println("Connecting to isla database: jdbc:sqlserver://" + par.serverName + ":1433;databaseName=" + par.database);
		try (Connection con = DriverManager.getConnection(conStr)) {
			if (stopRequested)
				return;
			System.out.println("Migrating kebele: " + par.kebeleID);
			String[] islaKebeles = mapper.kebele.reverseMap(par.kebeleID);
			for (String k : islaKebeles)
				System.out.println("--" + k);

			System.out.println("Mapped to " + islaKebeles.length + " kebeles");
			if (ArrayUtils.isEmpty(islaKebeles))
				throw new IllegalArgumentException("Couldn't map WELRATIA kebele " + par.kebeleID + " to ISLA kebele");

			// get all holdings assigned to this kebele.
			String kbs = null;
			// Each mapped code is split on '/'. Its third and fourth parts give the woreda and
			// kebele filters. Example: "01/02/15/7" gives "WOREDAID=15 AND KEBELEID=7".
			for (String k : islaKebeles) {
				// k contain Region ID/zone ID/woreda ID/kebele id
				String[] wid = k.split("/");
				kbs = MRStringUtil.appendStringList(kbs, " AND ", "WOREDAID=" + wid[2] + " AND KEBELEID=" + wid[3]);
			}
			// The filter is built first, but more than one mapped kebele is still rejected before
			// any query runs.
			if (islaKebeles.length > 1)
				throw new IllegalStateException("WELRATIA Kebele " + par.kebeleID + " mapped to more than one isla kebele");
			String islaKebeleCode = islaKebeles[0];

			System.out.println("Kebele mapped to isla kebeles: " + kbs);
			String sqlCount = "Select count(*) from PROPERTY where VALID=1 AND " + kbs;

			// The subquery limits the count to properties that have at least one valid parcel,
			// matching the main query below.
			sqlCount += " and (PROPERTY_UID in (Select PROPERTY_UID from PARCEL where VALID=1))"; // only migrate holdings with valid parcels
			System.out.println("Executing sql: " + sqlCount);
			int nHoldingRecords = 0;
			try (ResultSet rsCount = con.prepareStatement(sqlCount).executeQuery()) {
				if (stopRequested)
					return;
				rsCount.next();

				nHoldingRecords = rsCount.getInt(1);
				if (nHoldingRecords > 99999)
					throw new IllegalArgumentException("Too many parcels (" + nHoldingRecords + ") found in ISLA database. ");
			}
			System.out.println("Number of holdings : " + nHoldingRecords);

			nmainrec = 0;
			nhistok = 0;
			nhisterror = 0;
			nskipped = 0;
			new HashMap<>();
			String sqlProp = "Select * from PROPERTY where VALID=1 AND " + kbs;
			sqlProp += " and (PROPERTY_UID in (Select PROPERTY_UID from PARCEL where VALID=1))"; // only migrate holdings with valid parcels
			// transfer only the latest record. history will not be imported
			// now.
			sqlProp += "  order by KEBELEID,PROPERTYID";

			int nParcels = 0;
			try (ResultSet rsProperty = con.prepareStatement(sqlProp).executeQuery()) {
				while (rsProperty.next()) {
					if (stopRequested)
						return;
					try {
						String propuid = rsProperty.getString("PROPERTY_UID");
						// read property
						ISLALoadRes res = loadISLARecord(con, mapper, geometry, null, lu, par.kebeleID, par.project,
								propuid, null);

						// send it to server
						GSONUtil.StringRet resp = WORLAISTransferWorker.client2.invokeJSON("/api/land_record", res.wdata, GSONUtil.StringRet.class);
						if (resp.error == null) {
							if (resp.res == null)
								nskipped++;
							else {
								nmainrec++;

								nParcels += res.wdata.parcels.size();
							}
						} else {
							errorList.add(resp.error);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						errorList.add(ex.getMessage());
					}

					synchronized (this) {
						status = 2;
						status_message = "Processing " + nHoldingRecords + " ISLA holdings. " + nmainrec + " holdings transfered. " + nParcels + " parcels transfered. " + nskipped + " skipped. " + errorList.size() + " errors detected";
						// Progress counts only holdings sent successfully. With a shapefile the
						// range starts at 0.5, so 100 of 400 holdings gives 0.625.
						if (par.shpFile == null)
							progress = (double) nmainrec / nHoldingRecords;
						else
							progress = 0.5 + (0.5 * nmainrec / nHoldingRecords);
					}
				}
			}

			synchronized (this) {
				status = 3;
			}

		}
	}

	/**
	 * Refuses to start while status is 1 or 2. Otherwise it points the shared client at the target
	 * server and resets the status, progress, stop flag and error list. All of this happens before
	 * the worker thread starts, and under the same monitor the loops use for status updates.
	 */
	public void run(DataImportWorker.ImportPar inpar, WORLAISTransferWorker.TransferPars outpar) {
		synchronized (this) {
			if (status == 2 || status == 1)
				throw new IllegalStateException("Data migration is already started.");
			WORLAISTransferWorker.client2.setUrl(outpar.server);
			status = 1;
			status_message = "Initializing";
			progress = 0;
			stopRequested = false;
			errorList = new ArrayList<String>();
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						WORLAISTransferWorker.client2.login(outpar.nrlais_user, outpar.nrlais_password);
						if (stopRequested)
							return;

						// Input types other than 5 or 6 run nothing, leaving status at 1 unless a
						// stop was requested.
						switch (inpar.type) {
						case 5:
							doF05(inpar, outpar);
							break;
						case 6:
							doF06(inpar, outpar);
							break;
						}

					} catch (Exception ex) {
						status = 4;
						status_message = "Error\n" + ex.getMessage();
					} finally {
						// A requested stop forces status 3 even after an exception has set status
						// 4.
						if (stopRequested) {
							synchronized (WORLAISTransferWorker.client2) {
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
