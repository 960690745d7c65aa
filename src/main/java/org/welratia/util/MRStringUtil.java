/*
 * Static string helpers: null-or-empty tests, separator-joined list building, SQL escaping through
 * Commons Lang, and a null-aware case-insensitive comparison.
 */
package org.welratia.util;

import org.apache.commons.lang.StringEscapeUtils;

public class MRStringUtil {

	public static boolean isNullOrEmpty (String s) {
		return s == null || s.equals("");
	}
	public static boolean isNullOrEmptyTrimmed (String s) {
		return s == null || s.trim().equals("");
	}
	/**
	 * A null or empty list yields val alone, so no leading separator appears; e.g. ("a", ",", "b")
	 * gives "a,b".
	 */
	public static String appendStringList(String list,String sep,String val) {
		if (isNullOrEmpty(list)) {
			return val;
		} else {
			return list + sep + val;
		}
	}
	public static String escapeSQL(String sql) {
		return StringEscapeUtils.escapeSql(sql);
	}
	public static boolean isEqualCaseInsensitive(String v1, String v2) {		
		return compareCaseInsensitive (v1,v2) == 0;		
	}
	/**
	 * Null sorts before any non-null value, and two nulls are equal; otherwise both strings are
	 * upper-cased and compared.
	 */
	public static int compareCaseInsensitive(String v1, String v2) {
		if (v1 == null && v2 != null) {
			return -1;
		} else if (v1 != null && v2 == null) {
			return 1;
		} else if (v1 == null && v2 == null) {
			return 0;
		}
		return v1.toUpperCase().compareTo(v2.toUpperCase());
	}
}
