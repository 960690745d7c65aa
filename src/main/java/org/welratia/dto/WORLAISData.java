/*
 * Models one kebele's land record: a holding, its parcels, its rights each linking a party,
 * restrictions and evidence, all public fields with defaults. Every array starts at length zero,
 * so loops over an unfilled record run zero times instead of hitting null. fixDefaultFamilyRoles
 * reads rights and writes family-role codes into the holder parties, so it must run after rights
 * and their parties are filled. fullName joins a party's name parts for display.
 */
package org.welratia.dto;

import java.util.ArrayList;
import java.util.List;

import org.welratia.util.MRStringUtil;

public class WORLAISData {
	public String kebeleID;
	
	public static class Landrecord{
		/**
		 * Created eagerly, so a new Landrecord never has a null holding.
		 */
		public Holding holding=new Holding();
		public static class Holding {
			public int holdingtype;
			public String note;
		}
		public Parcel[] parcels=new Parcel[0];
		public static class Parcel {
			public double areasurveyed;
			public double areageom;
			public double arealegal;
			public String adjudicationid;
			public int adjudicatedby;
			/**
			 * if no geometry exists, this can be null
			 */
			public String geometry;
			/**
			 * if no geometry exists, this can be null
			 */			
			public String referencepoint;
			public int landuse;
			public String notes;
			public int mreg_teamid;
			public int mreg_mapsheet;
			/**
			 * An untouched Parcel keeps these fixed non-zero defaults rather than 0 or null, so
			 * unset stage, type, year, fertility and survey date cannot be told apart from
			 * explicitly set ones.
			 */
			public int mreg_stage=1;
			public int mreg_actype=1;
			public int mreg_acyear=1970;
			public int soilfertilitytype=1;
			public String mreg_surveydate="1970-1-1";
		}
		
		public Right[] rights=new Right[0];
		public static class Right {
			public String notes;
			public int righttype;
			public int sharenumerator;
			public int sharedenominator;
			public String startleasedate;
			public String endleasedate;
			public double leaseamount;
			public String leaseref;
			public String startrentdate;
			public String endrentdate;
			public double rentsize;
			public String startcroppingdate;
			public String endcroppingdate;
			
			/**
			 * Starts null. fixDefaultFamilyRoles dereferences it for every right with righttype 1,
			 * so holders must have a party assigned first.
			 */
			public Party party;
		}
		public static class Party{
			public String notes;
			public int partytype;
			public String name;
			public String fathersname;
			public String grandfathersname;
			/**
			 * Defaults to "u". fixDefaultFamilyRoles treats any gender other than "m" as the
			 * female branch.
			 */
			public String gender="u";
			public String dateofbirth;
			public byte[] photo;
			public String extident;
			public int extidenttype;

			public int maritalstatus=1;
			public int mreg_familyrole=1;
			public int disability=2;
			public int isorphan=2;

			public int orgatype=1;
			
			public static class ContactData{
				public String notes;
				public String contactdata;
				public int contactdatatype;
			}
			public ContactData[] contactdata=new ContactData[0];
			public static class Role{
				/**
				 * This is the only constructor, so each Role is built with both a type and its
				 * notes.
				 */
				public Role(int role,String roleNotes){
					this.roletype=role;
					this.notes=roleNotes;
				}
				public String notes;
				public int roletype;
			}
			public Role[] roles=new Role[0];
			
			public int relationshiptype;
			public Party[] relatedParties=new Party[0];


			/**
			 * Starts from name and appends father's and grandfather's names, each after a space,
			 * only when non-empty. For example, name A, fathersname B and grandfathersname null
			 * give "A B".
			 */
			public String fullName()
			{
				String ret=name;
				if(!MRStringUtil.isNullOrEmpty(fathersname))
					ret=ret+" "+fathersname;
				if(!MRStringUtil.isNullOrEmpty(grandfathersname))
					ret=ret+" "+grandfathersname;
				return ret;
			}
			
			public static void fixFamilyRole(List<Party> parties){
			}		
		}
		
		public Restrictions[] restrictions=new Restrictions[0];
		public static class Restrictions {
			public String notes;
			public int restrictiontype;
			public Party party;
		}
		
		public Evidence[] evidence=new Evidence[0];
		public static class Evidence {
			public String evidencetype;
			public String date;
			public String description;
		}
		
		/**
		 * Changes mreg_familyrole only on holders, meaning rights with righttype 1. Other rights
		 * keep their roles.
		 */
		public void fixDefaultFamilyRoles()
		{
			//1.If there are exactly two holders, one male and one female, check if they are husband and 
			   //wife. Only if they are husband and wife we add "holder husband" or "holder wife" to both parties
			//2.Otherwise, we add "holder" to male and "holder(female)" to (female)
			//3.All the other family roles have to be manually added
			
			List<Right> holders=new ArrayList<Right>();
			// Every entry in rights must be non-null, and each holder's party and gender must be
			// non-null, or this loop or the checks below throw NullPointerException.
			for(Right r:rights){
				if(r.righttype==1)
					holders.add(r);
			}
			boolean couples=false;
			if(holders.size()==2){				
				Right h1=holders.get(0);
				Right h2=holders.get(1);
				// Both holders need maritalstatus 2 and genders "m" and "f" in either order,
				// compared ignoring case. Two married males, or a "u" gender, fall through to the
				// non-couple path.
				if(h1.party.maritalstatus==2 && h2.party.maritalstatus==2){
					if((h1.party.gender.equalsIgnoreCase("m") && h2.party.gender.equalsIgnoreCase("f"))||
						(h1.party.gender.equalsIgnoreCase("f") && h2.party.gender.equalsIgnoreCase("m"))	){
						couples=true;
						// Inside the couple branch the male holder gets code 1 and the female
						// holder gets code 2, whichever of h1 or h2 comes first.
						h1.party.mreg_familyrole=h1.party.gender.equalsIgnoreCase("m")?1:2;
						h2.party.mreg_familyrole=h2.party.gender.equalsIgnoreCase("m")?1:2;
					}
				}
			}
			// Used for any other holder count or mix. For example, holders m, f and u get 6, 5 and
			// 5, because only "m" maps to 6.
			if(!couples){
				for(Right r:holders){
					r.party.mreg_familyrole=r.party.gender.equalsIgnoreCase("m")?6:5;
				}
			}								
		}
	}
	
	
	
	/**
	 * Created eagerly, so a new WORLAISData already has a landrecord with empty arrays.
	 */
	public Landrecord landrecord=new Landrecord();
}
