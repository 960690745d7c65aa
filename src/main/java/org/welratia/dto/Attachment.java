/*
 * Carries one stored file with its bytes, description and a month/day/year date string;
 * getDateNumber and setDateNumber convert that text to and from epoch milliseconds through the
 * shared Parcel date format.
 */
package org.welratia.dto;

import java.text.ParseException;
import java.util.Date;

import org.welratia.util.MRStringUtil;

public class Attachment {

	public int id;
	public String fileName;
	public byte[] data;
	public String date;//MM/dd/yyyy
	public String description;
	public int aid;
	/**
	 * Compares only date and description; a null date or description on this object throws
	 * NullPointerException.
	 */
	public boolean isDescriptionEqual(Attachment a){
		if(a==null)
			return false;
		return date.equals(a.date)&& description.equals(a.description);
	}
	
	public long getDateNumber() throws ParseException{
		if(MRStringUtil.isNullOrEmpty(date)){
			// When MRStringUtil.isNullOrEmpty accepts the date, the current time is returned
			// instead of parsing.
			return new Date().getTime();
		}
		return ParcelRegistrationData.Parcel.df.parse(date).getTime();
	}
	public void setDateNumber(long time){
		date=ParcelRegistrationData.Parcel.df.format(new java.sql.Date(time));
	}
}
