/*
 * Holds one user's lock on a kebele; unlocktime stays -1 until assigned.
 */
package org.welratia.dto;

public class KebeleLock {
	public String userName;
	public String kebelecode;
	public String lockid;
	public boolean haschanges;
	
	public long locktime;
	public long unlocktime=-1;
	public int errorsCount=0;
}
