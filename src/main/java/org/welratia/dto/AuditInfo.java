/*
 * Records who ran which operation and when, with time held as a long.
 */
package org.welratia.dto;

public class AuditInfo {
	public int id;
	public long time;
	public String userName;
	public String operation;
}
