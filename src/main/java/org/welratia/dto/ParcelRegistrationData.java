/*
 * Gathers what is registered about one parcel: the holding (a person, a group of shared members or
 * an organization), the parcel record with its workflow stage, evidences with attachments, persons
 * with interest and disputes. The nested types are public-field holders plus helpers. These
 * helpers split a UPI into digit groups, format and check UPI text, and turn stages and sex codes
 * into text through CommonStorage. They also convert month/day/year strings to and from epoch
 * milliseconds through the shared Parcel.df. getDifferenceClass rates the change between two
 * registrations, and transferReferenceAttachments copies attachment ids onto evidences by
 * position.
 */
package org.welratia.dto;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.welratia.api.MapperEngineModel;
import org.welratia.util.CommonStorage;
import org.welratia.util.MRStringUtil;

public class ParcelRegistrationData {
	/**
	 * The values equal what Holding.holdingTypeNum returns for each kind of holder.
	 */
	public final static int HOLDING_TYPE_PRIVATE=1;
	public final static int HOLDING_TYPE_COMMUNAL=2;
	public final static int HOLDING_TYPE_STATE=3;
	
	public static int CHANGE_CLASS_MINOR=1;
	public static int CHANGE_CLASS_MAJOR=2;
	/**
	 * Rates a change major when the old holding had an organization that the new one lacks, or
	 * when the number of private holders differs, e.g. a group growing from two to three members;
	 * any other edit is minor. Both registrations and their holdings must be non-null.
	 */
	public static int getDifferenceClass(ParcelRegistrationData old,ParcelRegistrationData n){
		if((old.holding.org!=null&&n.holding.org==null)||(old.holding.privateHoldersCount()!=n.holding.privateHoldersCount()))
			return CHANGE_CLASS_MAJOR;
		return CHANGE_CLASS_MINOR;
	}
	public static class UPI{
		// digits are grouped as 2/2/2/3/5; the first four groups form the kebele code, the last the parcel serial
		String[] parts;
		/**
		 * Non-digit characters are skipped and digits fill the groups in turn, so
		 * "010203004/00012" yields 01, 02, 03, 004 and 00012; digits past the fourteenth are
		 * ignored, and fewer than fourteen throw IllegalArgumentException.
		 */
		public UPI(String upi){
			ArrayList<String> parts=new ArrayList<String>();
			int[] sep={2,2,2,3,5};
			
			int currentPart=0;
			String currentStr="";
			for(int i=0;i<upi.length()&&currentPart<sep.length;i++){
				char ch=upi.charAt(i);
				if(ch>='0'&&ch<='9'){
					currentStr+=ch;
					if(currentStr.length()==sep[currentPart]){
						parts.add(currentStr);
						currentPart++;
						currentStr="";
					}
				}
			}
			if(parts.size()<sep.length)
				throw new IllegalArgumentException("invalid upi format");
			this.parts=parts.toArray(new String[]{});
			
		}
		public String kebeleUPI(){
			
			// Joins the first four groups without a separator, e.g. "010203004".
			return parts[0]+parts[1]+parts[2]+parts[3];
		}
		public int parcelID(){
			// Leading zeros drop in parsing: "00012" gives 12.
			return Integer.parseInt(parts[4]);
		}
		
	}
	public static class GroupMember{
		/**
		 * The share is numerator/denumerator of the holding; the default 1/1 means the whole.
		 */
		public int numerator=1,denumerator=1;
		public Person member;
	
		public GroupMember(){}
		public GroupMember(Person p){
			member=p;
		}
		public GroupMember(Person p,int num,int denum){
			member=p;
			numerator=num;
			denumerator=denum;
		}
		/**
		 * Equal parts print 100%; otherwise the share is rounded to one decimal in double
		 * arithmetic, so 1/3 gives 333.33, rounded to 333, then "33.3%", and 1/2 gives "50.0%".
		 */
		public String shareText(){
			if(numerator==denumerator)
				return "100%";
			return Double.toString(Math.round((numerator*1000.0)/denumerator)/10.0)+"%";
		}
	}
	
	public static class Organization{
		public String name;
		public int orgType;
	}
	public static class Holding{
		public String holdingID=null;
		public Person person=null;
		
		public Organization org=null;
		public GroupMember[] group=new GroupMember[]{};
		/**
		 * Checks person, then group, then org: a lone person or a one-member group is 1, a larger
		 * group 2, an organization 3, and a holding with none of these -1. A set person wins even
		 * when group or org is also set.
		 */
		public int holdingTypeNum(){
			if(person!=null)
				return 1;
			
			if(group!=null&&group.length>0){
				if(group.length==1)
					return 1;
				return 2;
			}
			
			if(org!=null)
				return 3;
			
			return -1;
		}
		/**
		 * Any number other than 1, 2 or 3, including -1, gives "Unknown".
		 */
		public String holdingTypeText(){
			switch(holdingTypeNum()){
			case 1:return "Private Farmer";
			case 2:return "Group Farmer";
			case 3:return "Institutional";
			
			}
			return "Unknown";
		}
		public boolean isPrivate(){
			return person!=null || (group!=null && group.length>0);
		}
		/**
		 * An organization-only holding with the default empty group counts 0.
		 */
		public int privateHoldersCount(){
			if(person!=null)
				return 1;
			return group.length;
		}
		/**
		 * A set person replaces the group; otherwise the group's members are returned in group
		 * order.
		 */
		public Person[] allPersons(){
			if(person!=null)
				return new Person[]{person};
			Person[] ret=new Person[group.length];
			for(int i=0;i<ret.length;i++)
				ret[i]=group[i].member;
			return ret;
		}
	}
	public static class Person{
		public int id;
		public String name;//first name or other official name not necessarily first name
		public String fatherName;
		public String grandFatherName;
		/**
		 * Father and grandfather names that MRStringUtil.isNullOrEmpty accepts are left out
		 * together with their leading space.
		 */
		public String fullName(){
			return name+(MRStringUtil.isNullOrEmpty(fatherName)?"":" "+fatherName)+(MRStringUtil.isNullOrEmpty(grandFatherName)?"":" "+grandFatherName);
		}
		public Person guardian;
		public String idNo;
		public int idNoType=1;
		public int sex=1;
		public String DOB;//mm/dd/yyyy
		
		public int familyRelation=-1;
		
		public int hasPhysicalImprovment=1;
		public int isOrphan=1;
		
		public String personAddress;
		
		public byte[] photo;
		
		public long getBirthDate() throws ParseException{
			if(MRStringUtil.isNullOrEmpty(DOB)){
				return new Date().getTime();
			}
			return Parcel.df.parse(DOB).getTime();
		}
		/**
		 * -1 sets DOB to null instead of formatting a date.
		 */
		public void setBirthDate(long time){
			if(time==-1)
				DOB=null;
			else
				DOB=Parcel.df.format(new java.sql.Date(time));
		}
		/**
		 * Codes 1 and 2 map to localized text through CommonStorage; any other code gives an empty
		 * string.
		 */
		public String sexText(){
			if(sex==1)
				return CommonStorage.getText("male");
			if(sex==2)
				return CommonStorage.getText("female");
			return "";
		}
		/**
		 * Same codes as sexText, as single letters, with u for any other code.
		 */
		public String sexNRLAIS(){
			if(sex==1)
				return "m";
			if(sex==2)
				return "f";
			return "u";
		}
		
		
	}
	public static class Evidence{
		public int evidenceType;
		/**
		 * -1 until transferReferenceAttachments copies an id here.
		 */
		public int attachmentID=-1;
		
		public Attachment attachment=null;
		
	}
	public static class Parcel{
		/**
		 * Shared by Attachment, Person and Parcel for their month/day/year strings.
		 */
		static final SimpleDateFormat df=new SimpleDateFormat("MM/dd/yyy");
		public static final int STAGE_FIRST_ENTRY=1;
		public static final int STAGE_SECOND_ENTRY=2;
		public static final int STAGE_SUPERVISOR_EDIT=3;
		public static final int STAGE_DATA_ENTRY_CONFIRMED=4;
		public static final int STAGE_DATA_CONFIRMED_PUBLIC=10;
		public static final int STAGE_DATA_CHECKED=11;
		public static final int STAGE_DATA_APPROVED=12;
		public static final int STAGE_DATA_MINOR_CORRECTION=5;
		public static final int STAGE_DATA_MAJOR_CORRECTION=6;
		public static final int STAGE_DATA_MAJOR_CORRECTION_FIRST=7;
		public static final int STAGE_DATA_MAJOR_CORRECTION_SECOND=8;
		public static final int STAGE_DATA_MAJOR_CORRECTION_SUPERVISOR_EDIT=9;
		public static final int STAGE_DATA_CERTIFICATE_PRINTED=13;
		public static final int STAGE_DATA_CERTIFICATE_ISSUED=14;
		
		/**
		 * A number outside the listed stages returns null.
		 */
		public static String getStageName(int stage){
			switch(stage){
			case STAGE_FIRST_ENTRY:return CommonStorage.getText("First_Entry");
			case STAGE_SECOND_ENTRY:return CommonStorage.getText("Second_Entry");
			case STAGE_SUPERVISOR_EDIT:return CommonStorage.getText("Sent_to_Supervisor");
			case STAGE_DATA_ENTRY_CONFIRMED:return CommonStorage.getText("Confirmed_Data_Entry");
			case STAGE_DATA_MINOR_CORRECTION:return CommonStorage.getText("Sent_to_Minor_Correction");
			case STAGE_DATA_MAJOR_CORRECTION:return CommonStorage.getText("Sent_to_Major_Correction");
			case STAGE_DATA_MAJOR_CORRECTION_FIRST:return CommonStorage.getText("Major_Correction_First_Entry");
			case STAGE_DATA_MAJOR_CORRECTION_SECOND:return CommonStorage.getText("Major_Correction_Second_Entry");
			case STAGE_DATA_MAJOR_CORRECTION_SUPERVISOR_EDIT:return CommonStorage.getText("Sent_to_Major_Correction_Supervisor");
			case STAGE_DATA_CONFIRMED_PUBLIC:return CommonStorage.getText("Confirmed_by_Public_Display");
			case STAGE_DATA_CHECKED:return CommonStorage.getText("Checked");
			case STAGE_DATA_APPROVED:return CommonStorage.getText("Approved");
			case STAGE_DATA_CERTIFICATE_PRINTED:return CommonStorage.getText("Certificate_Printed");
			case STAGE_DATA_CERTIFICATE_ISSUED:return CommonStorage.getText("Certificate_Issued");
			}
			return null;
		}
		/**
		 * Lists all fourteen stages in workflow order rather than by number: the correction stages
		 * 5 to 9 come after 12.
		 */
		public static int[] getAllStages(){
			return new int[]{STAGE_FIRST_ENTRY,STAGE_SECOND_ENTRY,STAGE_SUPERVISOR_EDIT,STAGE_DATA_ENTRY_CONFIRMED,STAGE_DATA_CONFIRMED_PUBLIC,STAGE_DATA_CHECKED,STAGE_DATA_APPROVED,
					STAGE_DATA_MINOR_CORRECTION,STAGE_DATA_MAJOR_CORRECTION,
					STAGE_DATA_MAJOR_CORRECTION_FIRST,STAGE_DATA_MAJOR_CORRECTION_SECOND,STAGE_DATA_MAJOR_CORRECTION_SUPERVISOR_EDIT,STAGE_DATA_CERTIFICATE_PRINTED,STAGE_DATA_CERTIFICATE_ISSUED};
		}

		/**
		 * Full UPI text is nine digits, a slash and five digits, e.g. "010203004/00012".
		 */
		static final Pattern upi_pattern=Pattern.compile("\\d{9}\\/\\d{5}");
		static final Pattern upi_serial=Pattern.compile("\\d{1,5}");
		static final DecimalFormat upiFormat=new DecimalFormat("00000");
		public static boolean isValidUpi(String upi){
			return upi_pattern.matcher(upi).matches();
		}
		public static boolean isValidParcelSerial(String serial){
			return upi_serial.matcher(serial).matches();
		}
		/**
		 * Pads the serial to five digits: ("010203004", 12) gives "010203004/00012"; a serial
		 * above 99999 prints more digits and no longer matches isValidUpi.
		 */
		public static String formatUpi(String kebeleID,int parcelSerial){
			return kebeleID+"/"+upiFormat.format(parcelSerial);
		}
		public static String formatParcelNo(int parcelSerial){
			return upiFormat.format(parcelSerial);
		}
		public int dataid=-1;
		public String upi;
		public String linkedUpi;
		public int holdingOrderNo=0;
		public int stage;
		public int teamInfo=-1;
		public String orthMapSheetNo;
		public String certificateNo;
		public int meansofAcquisition=-1;
		public int acquisitionYear=-1;
		public int currentLandUse=-1;
		public int soilFertility=-1;
		public int encumbrance=-1;
		public String surveyDate;//mm/dd/yyyy
		public int holdingType=-1;
		
		
		public double area;
		
		public int aid;
		public String meansofAcquisitionOther;
		public String currentLandUseOther;
		public String encumbranceOther;
		public String soilFertilityOther;
		public String remark;
		public String parcelAddress;
		public int project;
		public int dataFormat;//the data import's type 1-6 (F01-F06), 0 when entered through the forms
		
		public long getSurveyDate() throws ParseException{
			if(MRStringUtil.isNullOrEmpty(surveyDate)){
				return new Date().getTime();
			}
			return df.parse(surveyDate).getTime();
		}
		public void setSurveyDate(long time){
			surveyDate=df.format(new java.sql.Date(time));
		}
		
		/**
		 * Converts the area to hectares by dividing by 10000 and rounds to dec decimals: area
		 * 12345 with dec 2 gives 1.2345, then 123.45 rounded to 123, then "1.23".
		 */
		public String formatAreaInHectar(int dec){
			double h=area/10000;
			double fac=Math.pow(10, dec);
			return Double.toString(Math.round(h*fac)/fac);
		}
	}
	

	public static class ParcelStage{
		public int dataID;
		public int stage;
		public AuditInfo audit;
	}
	public static class Dispute{
		public Person person;
		public int disputeType;
		public int handeldBy;
	}
	
	public static class ParcelSearchResult{
		public int dataid;
		public String upi;
		public String name;
		public int holderType;
		public String holderTypeDesc;
		public String idno;
		public int sex;
		public String sexStr;
		public int idtype;

		public int stage;
		public String stageText;
		public String userName;
	}
	
	public static class ParcelSearchResultPage{
		public String uuid;
		public int pageIndex;
		public int NRecords;
		public ParcelSearchResult[] result;
		public MapperEngineModel.MEBox bb=null;
		
		public ParcelSearchResultPage(){
			
		}
		/**
		 * Wraps a complete result set as page 0 with a record count equal to its length.
		 */
		public ParcelSearchResultPage(ParcelSearchResult[] res){
			pageIndex=0;
			NRecords=res.length;
			result=res;
		}
		public String[] toUPI(){
			String[] ret=new String[result.length];
			for(int i=0;i<result.length;i++){
				ret[i]=result[i].upi;
			}
			return ret;
		}
	}
	
	/**
	 * Arrays start empty so length-based loops need no null checks; referenceAttachments alone
	 * starts null.
	 */
	public Holding holding=new Holding();
	public Parcel parcel=new Parcel();
	public Evidence[] evidences=new Evidence[]{};
	public Attachment[] referenceAttachments=null;
	/**
	 * Pairs evidences and referenceAttachments by index up to the shorter length, copying the
	 * attachment id and dropping the loaded attachment object; a null list leaves evidences
	 * unchanged.
	 */
	public void transferReferenceAttachments(){
		if(referenceAttachments==null)
			return;
		for(int i=0;i<evidences.length&&i<referenceAttachments.length;i++){
			evidences[i].attachmentID=referenceAttachments[i].id;
			evidences[i].attachment=null;
		}
	}
	public Person[] personWithInterest=new Person[]{};
	public Dispute[] disputes=new Dispute[]{};
	
}
