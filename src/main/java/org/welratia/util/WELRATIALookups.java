/*
 * Loads code lookup tables from a database and serves their labels in the current language. The
 * constructor reads twelve tables, each into a LookupTable that keeps its rows in code order and
 * indexes them by integer code and by text key. Label text is picked on every call through
 * valueIndex, which maps the language from CommonStorage to a column index.
 */
package org.welratia.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class WELRATIALookups {

	/**
	 * values holds the English, Amharic, Tigrigna and Oromiffa texts in the index order valueIndex
	 * returns.
	 */
	public static class LookupEntry{
		public LookupEntry(int code, String textCode, int nrlaisCode,String[] values) {
			super();
			this.code = code;
			this.textCode = textCode;
			this.values = values;
			this.nrlaisCode = nrlaisCode;
		}
		public int code;
		public int nrlaisCode;
		public String textCode;
		String[] values;
		/**
		 * Reads the current language on each call, so the same entry can yield different text
		 * after a language change.
		 */
		public String text() {
			return values[valueIndex()];
		}
	}
	
	static int valueIndex(String lang) {
		// Matching is case-insensitive; a language outside the four throws
		// IllegalArgumentException.
		switch (lang.toUpperCase()) {
		case "ENGLISH":
			return 0;
		case "AMHARIC":
			return 1;
		case "TIGRIGNA":
			return 2;
		case "OROMIFFA":
			return 3;
		default:
			throw new IllegalArgumentException("Invalid language: " + lang);
		}
	}
	static int valueIndex () {		
		return valueIndex (CommonStorage.getCurrentLanguage());
	}
	
	public static class LookupTable {
			/**
			 * entries keeps query order for getOptions; on a duplicate code or key the later row
			 * replaces the earlier one in that map, while the list keeps both.
			 */
			ArrayList<LookupEntry> entries = new  ArrayList<LookupEntry>();
		    HashMap<Integer,LookupEntry> entriesByCode = new  HashMap<Integer,LookupEntry>();
		    HashMap<String,LookupEntry> entriesByKey = new  HashMap<String,LookupEntry>();
			
			public LookupTable(Connection con, String table) throws SQLException {
				// Columns are read by position below, so each table must supply these seven
				// columns in this order.
				String sql = "Select code,textvalue,nrlais_code,english,amharic,tigrigna,oromiffa from " + table + " order by code"; 
				try (PreparedStatement st = con.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						// Per JDBC, getInt returns 0 for a SQL NULL.
						LookupEntry entry = new LookupEntry(rs.getInt(1), rs.getString(2),rs.getInt(3),
								new String[] {rs.getString(4),rs.getString(5),rs.getString(6),rs.getString(7)});
						entriesByCode.put(entry.code,entry);
						entriesByKey.put(entry.textCode,entry);
						entries.add(entry);
					}
				}
			}
			public boolean isValidValue(int val,boolean allowNull) {
				// -1 stands for an unset code and counts as valid only when allowNull is true.
				if (val == -1 && allowNull) {
					return true;
				}
				if (entriesByCode.containsKey(val)) {
					return true;
				}
				return false;
			}
			public String getText(int code) {
				// An unset code gives "" and an unknown code gives null, so callers can tell the
				// two apart.
				if (code == -1) {
					return "";
				}
				if (entriesByCode.containsKey(code)) {
					return entriesByCode.get(code).text();
				}
				return null;
			}
			public String getText(String key) {
				if (key == null) {
					return "";
				}
				if (entriesByKey.containsKey(key)) {
					return entriesByKey.get(key).text();
				}
				return null;
			}
			/**
			 * -1 is returned both for a null key and for an unknown one.
			 */
			public int getCode(String key) {
				if (key == null) {
					return -1;
				}
				if (entriesByKey.containsKey(key)) {
					return entriesByKey.get(key).code;
				}
				return -1;
			}
			/**
			 * An unknown code gives 0, the same value a NULL nrlais_code column was read as.
			 */
			public int getNRLAISVal(int code) {
				if (entriesByCode.containsKey(code)) {
					return entriesByCode.get(code).nrlaisCode;
				}
				return 0;
			}
			/**
			 * One option per row in code order, built from the code as a string and the
			 * current-language text.
			 */
			public Option[] getOptions() {
				Option ret[] = new Option[entries.size()];
				int i = 0;
				for (LookupEntry kv : entries) {
					ret[i++] = new Option(Integer.toString(kv.code), kv.text());
				}
				return ret;
			}

		}
	public LookupTable landUseTypes = null;
	public LookupTable acquisitiontypes = null;
	public LookupTable disputestatustypes = null;
	public LookupTable encumbrancetypes = null;
	public LookupTable familyroletypes = null;
	public LookupTable holdingtypes = null;
	public LookupTable organizationtypes = null;
	public LookupTable otherevidencetypes = null;
	public LookupTable soilfertilitytypes = null;
	public LookupTable disputetypes = null;
	public LookupTable dataformat = null;
	public LookupTable dataformattype = null;

	/**
	 * Tables load in sequence; the first SQLException escapes and no object is constructed.
	 */
	public WELRATIALookups(Connection con) throws SQLException {
		landUseTypes = new LookupTable(con, "landusetypes");
		acquisitiontypes = new LookupTable(con, "acquisitiontypes");
		disputestatustypes = new LookupTable(con, "disputestatustypes");
		encumbrancetypes = new LookupTable(con, "encumbrancetypes");
		familyroletypes = new LookupTable(con, "familyroletypes");
		holdingtypes = new LookupTable(con, "holdingtypes");
		organizationtypes = new LookupTable(con, "organizationtypes");
		otherevidencetypes = new LookupTable(con, "otherevidencetypes");
		soilfertilitytypes = new LookupTable(con, "soilfertilitytypes");
		disputetypes = new LookupTable(con, "disputetypes");
		dataformat = new LookupTable(con, "dataformat");
		dataformattype = new LookupTable(con, "dataformattype");
	}

}
