/*
 * Defines the row shapes for the land-registration reports as public static nested classes made
 * only of public fields, with no logic. Each report class holds a list of one nested record type,
 * and each record is one table row, often one per kebele, carrying counts, areas and percentage
 * shares set by whoever builds the report. Nothing here computes, checks or links values, so
 * totals and percentages stay exactly as they were assigned. Only workflowByLanduse creates its
 * lists up front. In every other report the list stays null until a caller assigns one.
 */
package org.welratia.dto;

import java.util.ArrayList;
import java.util.HashMap;

import org.welratia.util.Option;

/**
 * Has no state of its own. It only namespaces the report types, so callers refer to them as
 * ReportEntity.Name.
 */
public class ReportEntity {
	/**
	 * Each Record keeps five independent counters beside the kebele name. There is no total field,
	 * so any total has to be summed by the reader.
	 */
	static public class WorkflowByGender{
		static public class Record{
			public String kebele;
			public int maleCount;
			public int femaleCount;
			public int unknownCount;
			public int groupCount;
			public int orgCount;
		}
		/**
		 * Null after construction, as in most reports here. A list must be assigned before any row
		 * is added, or add throws NullPointerException.
		 */
		public ArrayList<Record> records;
	}

	/**
	 * Pairs an integer count with a floating-point area. Both start at zero, and nothing keeps
	 * them consistent.
	 */
	public static class CountHectar{
		public int count;
		public double hectar;
	}
	
	/**
	 * Both allTypes and records start as empty lists, so rows and types can be added straight
	 * away, unlike the other reports in this class.
	 */
	public static class workflowByLanduse{
		/**
		 * Holds the land-use Option values for the report's columns. Nothing checks that a
		 * Record's counts map uses only these keys.
		 */
		public ArrayList<Option> allTypes=new ArrayList<Option>();
		/**
		 * A land-use type missing from counts makes HashMap.get return null rather than 0.
		 * Unboxing that into an int throws, so readers must treat absent keys as zero themselves.
		 */
		public static class Record{
			public String Kebele;
			// landuse_type-->count
			public HashMap<String,Integer> counts=new HashMap<String,Integer>();
		}
		public ArrayList<Record> records=new ArrayList<Record>();
	}
	
	/**
	 * Three per-kebele counters, all starting at 0. No total field exists.
	 */
	public static class workflowByHoldingType{
		public static class Record{
			public String Kebele;
			public int countInd;
			public int countCom;
			public int countPublic;
		}
		public ArrayList<Record> records;
	}
	
	/**
	 * Repeats the five counters of WorkflowByGender and adds a second set with an h suffix. The
	 * two sets are separate fields with no computed link between them.
	 */
	public static class statisticsByGender{
		static public class Record{
			public String kebele;
			public int maleCount;
			public int femaleCount;
			public int unknownCount;
			public int groupCount;
			public int orgCount;
			public int maleCounth;
			public int femaleCounth;
			public int unknownCounth;
			public int groupCounth;
			public int orgCounth;
		}
		public ArrayList<Record> records;
	}
	
	/**
	 * Four counters plus four more with an H suffix. The second set is stored independently and is
	 * not derived from the first.
	 */
	public static class statisticsByHoldingType{
		public static class Record{
			public String Kebele;
			public int countInd;
			public int countCom;
			public int countPublic;
			public int countFederal;
			public int countIndH;
			public int countComH;
			public int countPublicH;
			public int countFederalH;
		}
		public ArrayList<Record> records;
	}
		
	/**
	 * date is a plain String, so its format is whatever the producer writes. Sorting or filtering
	 * by it here would be textual, not chronological.
	 */
	public static class AuditListReport{
		public static class AuditRecord{
			public String userName;
			public String role;
			public String date;
			public String action;
		}
		public ArrayList<AuditRecord> records;
	}
	
	/**
	 * Area is a boxed Double, so an unfilled row holds null and unboxing it to double throws
	 * NullPointerException. numOfRegMem defaults to 0.
	 */
	public static class ListCommunalHolding{
		public static class CommunalHolding{
			public String upiNum;
			public String nameofCommunity;
			public int numOfRegMem;
			public String landUse;
			public Double Area;
		}
		public ArrayList<CommunalHolding> holdings;
	}
	
	/**
	 * Area is a boxed Double that can be null. holdingType is free text, with no fixed set of
	 * values enforced.
	 */
	public static class ListCombinedHolding{
		public static class CombinedHolding{
			public String upiNum;
			public String holderName;
			public String landUse;
			public Double Area;
			public String holdingType;
		}
		public ArrayList<CombinedHolding> comHol;
	}
	
	/**
	 * Per kebele, groups prefixed m, f, j and i each carry a parcel count, an area and a percent
	 * share, plus t totals that have no percent field. Nothing derives the totals or the shares
	 * from the group values.
	 */
	public static class NumHouseHoldKeb{
		public static class HouseHoldKeb{
			public String kebele;
			public int mNumofPar;
			public double mAreaPar;
			public double mPerArea;
			public int fNumofPar;
			public double fAreaPar;
			public double fPerArea;
			public int jNumofPar;
			public double jAreaPar;
			public double jPerArea;
			public int iNumofPar;
			public double iAreaPar;
			public double iPerArea;
			public int tNumofPar;
			public double tAreaPar;

		}
		public ArrayList<HouseHoldKeb> hKeb;
	}
	
	/**
	 * Unlike NumHouseHoldKeb, rows have no kebele field. mGuardian and fGuardian are bare counts
	 * without area or share.
	 */
	public static class NumHolderGuardians{
		public static class HolderGuardians{
			public int mNumofPar;
			public double mAreaPar;
			public double mPerArea;
			public int fNumofPar;
			public double fAreaPar;
			public double fPerArea;
			public int mGuardian;
			public int fGuardian;
			public int tnumOfPar;
			public double tareaOfParcel;
		}
		public ArrayList<HolderGuardians> holdG;
	}
	
	/**
	 * Three prefixed groups p, c and s, each with count, area and percent, beside t totals.
	 * Whether the totals equal the group sums depends on the producer.
	 */
	public static class NumAreaRangeHoldingType{
		public static class AreaRangeHoldingType{
			public int pNumOfPar;
			public double pAreaPar;
			public double pPerArea;
			public int cNumOfPar;
			public double cAreaPar;
			public double cPerArea;
			public int sNumOfPar;
			public double sAreaPar;
			public double sPerArea;
			public int tNumofPar;
			public double tAreaPar;
		}
		public ArrayList<AreaRangeHoldingType> areaRH;
	}
	
	/**
	 * Two groups, m and f, with count, area and percent, plus totals. The totals are stored, not
	 * computed.
	 */
	public static class NumAgeAunitGen{
		public static class AgeAunitGen{
			public int mNumofPar;
			public double mAreaPar;
			public double mPerArea;
			public int fNumofPar;
			public double fAreaPar;
			public double fPerArea;
			public int tnumOfPar;
			public double tareaOfParcel;
		}
		public ArrayList<AgeAunitGen> aAG;
	}
	
	/**
	 * Same p, c, s layout as NumAreaRangeHoldingType, but the count fields use NumofPar and the
	 * totals use tnumOfPar and tareaOfParcel. Code moving data between the two must map the names
	 * by hand.
	 */
	public static class NumHoldingTypeAunit{
		public static class HoldingTypeAunit{
			public int pNumofPar;
			public double pAreaPar;
			public double pPerArea;
			public int cNumofPar;
			public double cAreaPar;
			public double cPerArea;
			public int sNumofPar;
			public double sAreaPar;
			public double sPerArea;
			public int tnumOfPar;
			public double tareaOfParcel;
		}
		public ArrayList<HoldingTypeAunit> htAu;
	}
	

	/**
	 * Its row class shares the simple name WelratiaRegistrationRecord with the one in
	 * WelratiaRegistrationStageReport, but the fields differ. Import or refer to it through the
	 * outer class.
	 */
	public static class WelratiaRegistrationReport{
		/**
		 * One int counter per named field, all starting at 0. total is a separate field and is
		 * never recomputed from the others.
		 */
		public static class WelratiaRegistrationRecord{
			public int FEO;
			public int CFEO;
			public int SUPERVISOR;
			public int SEO;
			public int GE;
			public int QC;
			public int ADMINISTRATOR;
			public int CSEO;
			public int CSUPER;
			public int FDA;
			public int CI;
			public int MCO;
			public int WC;
			public int CP;
			public int PDC;
			public int WORCOR;
			public int total;
		}
		public ArrayList<WelratiaRegistrationRecord> records;
	}
	
	public static class WelratiaRegByUser{
		public static class WelratiaUserRecord{
			/**
			 * total and size are separate fields and nothing here keeps them equal to the sum and
			 * the count of userValues. Whoever appends values must set both as well.
			 */
			public ArrayList<Integer> userValues=new ArrayList<Integer>();	
			public int total;
			/**
			 * Evaluated once at construction while userValues is still empty, so size starts at 0.
			 * Appending three values later still leaves it at 0 until it is assigned 3.
			 */
			public int size=userValues.size();
			
		}
		public ArrayList<WelratiaUserRecord> records;
	}
	
	/**
	 * area is a primitive double, so an unfilled row reads 0.0, not null. All the other fields are
	 * free-text Strings.
	 */
	public static class PublicDisplayListReport{
		public static class PublicDisplayListRecord{
			public String upi;
			public String holderName;
			public String fname;
			public String gfname;
			public String gender;
			public String holdingType;
			public double area;
			public String disputeCase;
			public String status;
		}
		public ArrayList<PublicDisplayListRecord> records;
	}


		
	/**
	 * area is a boxed Double that may be null. date is a String in whatever format the producer
	 * chose.
	 */
	public static class ListOfIssuedCerteficateReport{
		public static class ListOfIssuedCerteficateRecord{
			public String upi;
			public String holderName;
			public String fname;
			public String gfname;
			public String gender;
			public String ApplicationType;
			public Double area;
			public String date;
			public String holdingTypes;
		}
		public ArrayList<ListOfIssuedCerteficateRecord> records;
	}
	

	/**
	 * Holder and guardian each get their own name, father's name, grandfather's name, gender and
	 * address fields, so one row describes both people. area may be null.
	 */
	public static class ListOfPHwGuardianReport{
		public static class ListOfPHwGuardianRecord{
			public String upi;
			public String holderName;
			public String fname;
			public String gfname;
			public String holderGender;
			public String holderAddress;
			public String guardianName;
			public String guardianfname;
			public String guardiangfname;
			public String guardianGender;
			public String guardianAddress;
			public Double area;
		}
		public ArrayList<ListOfPHwGuardianRecord> records;
	}
	
	/**
	 * numberOfParcels defaults to 0, while areaOfParcels is a boxed Double that stays null until
	 * set.
	 */
	public static class CoverageOfParcelsReport{
		public static class CoverageOfParcelsRecord{
			public String aUnitName;
			public int numberOfParcels;
			public Double areaOfParcels;
		}
		public ArrayList<CoverageOfParcelsRecord> records;
	}
	
	/**
	 * Same row class name as in WelratiaRegistrationReport, with different fields.
	 */
	public static class WelratiaRegistrationStageReport{
		public static class WelratiaRegistrationRecord{
			public String aUnitName;
			public int fes;
			public int ses;
			public int corrs;
			public int comms;
			public int mincs;
			public int majcs;
			public int majcfs;
			public int majcsecs;
			public int majcsups;
			public int confs;
			public int chekedstage;
			public int appstage;
			public int pristage;
			public int issustage;
			public int demarcation;
			public int total;
		}
		public ArrayList<WelratiaRegistrationRecord> records;
	}	
	
	/**
	 * Five categories each carry a num, area and perc field, plus numtotal and areatotal. Nothing
	 * checks that the totals match the categories or that the percentages add up.
	 */
	public static class ParcelDisByHoldReport{
		public static class ParcelDisByHolRecord{
			public int numboun;
			public int numown;
			public int numinh;
			public int numother;
			public int numno;
			public double areaboun;
			public double areaown;
			public double areainh;
			public double areaother;
			public double areano;
			public double percboun;
			public double percown;
			public double percinh;
			public double percother;
			public double percno;
			public int numtotal;
			public double areatotal;
		}
		public ArrayList<ParcelDisByHolRecord> records;
	}	
	
	/**
	 * Nine categories each have a num, an area and a perc field, and some names differ across the
	 * three, such as numnreall against areareall. numtotal and areatotal are stored, not derived.
	 */
	public static class ParcelDisByAcqReport{
		public static class ParcelDisByAcqRecord{
			public int numbredis;
			public int numinh;
			public int numgift;
			public int numdivor;
			public int numnreall;
			public int numbexpr;
			public int numexcha;
			public int numgother;
			public int numno;
			public double arearedis;
			public double areainh;
			public double areagift;
			public double areadivor;
			public double areareall;
			public double areaexpr;
			public double areaexcha;
			public double areaother;
			public double areano;
			public double percredis;
			public double percinh;
			public double percgift;
			public double percdivor;
			public double percreall;
			public double percexpr;
			public double percexcha;
			public double percother;
			public double percno;
			public int numtotal;
			public double areatotal;
		}
		public ArrayList<ParcelDisByAcqRecord> records;
	}	
	
	/**
	 * Six form counts with six matching percentages, plus formnumtotal. No total percentage field
	 * exists.
	 */
	public static class SummOfParcelFormatReport{
		public static class SummOfParcelFormatRecord{
			public int numform01;
			public int numform02;
			public int numform03;
			public int numform04;
			public int numform05;
			public int numform06;
			public double perceform01;
			public double perceform02;
			public double perceform03;
			public double perceform04;
			public double perceform05;
			public double perceform06;
			public int formnumtotal;
		}
		public ArrayList<SummOfParcelFormatRecord> records;
	}
	
	/**
	 * Seven counts with seven percentages, where perc names do not always mirror num names, such
	 * as numifad against percinfad. Only numtotal is kept as a total.
	 */
	public static class SummOfParcelAdjudicationReport{
		public static class SummOfParcelAdjudicationRecord{
			public int numleft;
			public int numgover;
			public int numisla;
			public int numreila;
			public int numslmp;
			public int numeltap;
			public int numifad;
			public double percleft;
			public double percgover;
			public double percisla;
			public double percreila;
			public double percslmp;
			public double perceltap;
			public double percinfad;
			public int numtotal;
		}
		public ArrayList<SummOfParcelAdjudicationRecord> records;
	}
	
	/**
	 * age is a String, not a number, and area is a boxed Double that may be null.
	 */
	public static class private_holders_list_Report{
		public static class PHRecord{
			public String upi;
			public String holderName;
			public String gender;
			public String landuse;
			public String age;
			public Double area;
		}
		public ArrayList<PHRecord> phrecs;
	}
	
	/**
	 * The four fields are plain values. area may be null.
	 */
	public static class  list_of_state_holding_Report{
		public static class SHRecord{
			public String upi;
			public String holderName;
			public String landuse;
			public Double area;
		}
		public ArrayList<SHRecord> shrecs;
	}
	
	/**
	 * Per kebele, fourteen land-use groups (ra, rp, ia, ip, gl, sw, nf, af, w, ba, bl, hs, o, na)
	 * each hold noparcels, areaofparcels and percentofarea, followed by totnum and totarea. Adding
	 * a group means adding all three fields and handling it in every producer and reader.
	 */
	public static class by_land_use_and_administrative_unit_Report{
		public static class LUAURecord{
			public String kebele;
			public int ranoparcels;
			public double raareaofparcels;
			public double rapercentofarea;
			public int rpnoparcels;
			public double rpareaofparcels;
			public double rppercentofarea;
			public int ianoparcels;
			public double iaareaofparcels;
			public double iapercentofarea;
			public int ipnoparcels;
			public double ipareaofparcels;
			public double ippercentofarea;
			public int glnoparcels;
			public double glareaofparcels;
			public double glpercentofarea;
			public int swnoparcels;
			public double swareaofparcels;
			public double swpercentofarea;
			public int nfnoparcels;
			public double nfareaofparcels;
			public double nfpercentofarea;
			public int afnoparcels;
			public double afareaofparcels;
			public double afpercentofarea;
			public int wnoparcels;
			public double wareaofparcels;
			public double wpercentofarea;
			public int banoparcels;
			public double baareaofparcels;
			public double bapercentofarea;
			public int blnoparcels;
			public double blareaofparcels;
			public double blpercentofarea;
			public int hsnoparcels;
			public double hsareaofparcels;
			public double hspercentofarea;
			public int onoparcels;
			public double oareaofparcels;
			public double opercentofarea;
			public int nanoparcels;
			public double naareaofparcels;
			public double napercentofarea;
			public int totnum;
			public double totarea;
		}
		public ArrayList<LUAURecord> lurecs;
	}
	
	/**
	 * Five int counters plus total and the kebele name. The field named not compiles because not
	 * is not a Java keyword.
	 */
	public static class by_encum_and_aunit_Report{
		public static class EAURecord{
			public int row;
			public int rental;
			public int other;
			public int none;
			public int not;
			public String kebele;
			public int total;
		}
		public ArrayList<EAURecord> earecs;
	}
	
	/**
	 * Groups h, m and l plus a t row each store a parcel count, an area and a percent of area.
	 * Even the total group has its own stored percent.
	 */
	public static class no_area_by_soil_au_Report{
		public static class NORecord{
			public String kebele;
			public int hnoparcels;
			public double harea;
			public double hpercent_area;
			public int mnoparcels;
			public double marea;
			public double mpercent_area;
			public int lnoparcels;
			public double larea;
			public double lpercent_area;
			public int tnoparcels;
			public double tarea;
			public double tpercent_area;
		}
		public ArrayList<NORecord> norecs;
	}
	
	/**
	 * Three groups p, s and c, each with a count and a percentage, plus an int total. Nothing here
	 * links them.
	 */
	public static class sum_by_htn_au_Report{
		public static class HARecord{
			public String kebele;
			public int pnocer;
			public double ppcer;
			public int snocer;
			public double spcer;
			public int cnocer;
			public double cpcer;
			public int total;
		}
		public ArrayList<HARecord> sumrecs;
	}
	
	/**
	 * Four groups m, f, j and i, each with a count and a percentage, plus tnocer. There is no
	 * total percentage.
	 */
	public static class sum_by_ph_hht_aau_Report{
		public static class HHTRecord{
			public String kebele;
			public int mnocer;
			public double mpcer;
			public int fnocer;
			public double fpcer;
			public int jnocer;
			public double jpcer;
			public int inocer;
			public double ipcer;
			public int tnocer;
		}
		public ArrayList<HHTRecord> sumrecs;
	}

	/**
	 * dob is a long here, while the other records keep date-like values as Strings. count is a
	 * per-row int defaulting to 0.
	 */
	public static class weekly_performance_Report{
		public static class weekly_performance_record{
			public String upi;
			public String holderName;
			public String fname;
			public String gfname;
			public String gender;
			public String landuse;
			public long dob;
			public String holdingType;
			public Double area;
			public int count;
		}
		public ArrayList<weekly_performance_record> records;
	} 

	/**
	 * Same person fields as weekly_performance_record but without dob. area is a boxed Double and
	 * may be null.
	 */
	public static class correctionListReport{
		public static class correctionListRecord{
			public String upi;
			public String holderName;
			public String fname;
			public String gfname;
			public String gender;
			public String landuse;
			public String holdingType;
			public Double area;
			public int count;
		}
		public ArrayList<correctionListRecord> records;
	} 
	/**
	 * area is a primitive double defaulting to 0.0. printDate is free text.
	 */
	public static class certificatePrintedReport{
		public static class certificatePrintedRecord{
			public String upi;
			public String holderName;
			public String fName;
			public String gfName;
			public String gender;
			public String appType;
			public double area;
			public String printDate;
			public String holdingType;
			public int count;
		}
		public ArrayList<certificatePrintedRecord> records;
	} 
	/**
	 * share is a single int with no separate denominator. The guardian name fields may stay null
	 * when a row has no guardian.
	 */
	public static class approvalCheckList{
		public static class aprovalCheckListReocrd{
			public String idno;
			public String holderName;
			public String fatherName;
			public String gfatherName;
			public String sex;
			public int share;
			public String guardianName;
			public String guardianFName;
			public String guardianGFName;
			public String upi;
			public double area;
		}
		public ArrayList<aprovalCheckListReocrd> records;
	} 
	
}
