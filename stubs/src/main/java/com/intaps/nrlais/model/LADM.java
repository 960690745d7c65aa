// Stand-in for the LADM land record model of the national system's client library (NRLAIS,
// com.intaps.nrlais), which cannot be had here. It holds only the fields the WORLAIS transfer and
// import code fills in; Gson sends them under these field names.
package com.intaps.nrlais.model;

import java.util.ArrayList;
import java.util.List;

import com.intaps.nrlais.util.RationalNum;

public class LADM {

    /**
     * One holding: its kebele, type and parcels. The rights hang on the parcels.
     */
    public static class Holding {
        public String nrlais_kebeleid;
        public String uhid;
        public int holdingType;
        public String notes;
        public List<Parcel> parcels = new ArrayList<Parcel>();
    }

    public static class Parcel {
        public String upid;
        public String adjudicationID;
        public int adjudicatedBy;
        public double areaGeom;
        public double areaLegal;
        public double areaSurveyed;
        /**
         * EWKT, e.g. "SRID=20137;POLYGON((...))".
         */
        public String geometry;
        public int landUse;
        public int soilfertilityType;
        public String notes;
        public int mreg_actype;
        public int mreg_acyear;
        public List<Right> rights = new ArrayList<Right>();

        /**
         * The holder rights of the parcel (rightType 1), in the order of rights.
         */
        public List<Right> getHolders() {
            List<Right> ret = new ArrayList<Right>();
            for (Right r : rights) {
                if (r.rightType == 1) {
                    ret.add(r);
                }
            }
            return ret;
        }
    }

    /**
     * rightType: 1 holding (ownership), 4 communal holding.
     */
    public static class Right {
        public int rightType;
        public RationalNum share;
        public Party party;
        public String notes;
    }

    /**
     * sex takes the codes of RepoBase.lookupSex. dateOfBirth is in epoch milliseconds.
     */
    public static class Party {
        public String partyUID;
        public int partyType;
        public String name1;
        public String name2;
        public String name3;
        public int sex;
        public long dateOfBirth;
        public int maritalstatus;
        public int mreg_familyrole;
        public int isorphan;
        public int disability;
        public String idText;
        public int idType;
        public String notes;
        public byte[] photo;
        public Party guardian;
        public List<PartyContact> contacts = new ArrayList<PartyContact>();
    }

    /**
     * contactdataType 2 is an address.
     */
    public static class PartyContact {
        public int contactdataType;
        public String contactDataTypeOther;
        public String contactData;
    }
}
