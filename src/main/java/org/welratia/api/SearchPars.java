/*
 * Holds the search criteria for parcel lookups as a plain object with public fields. Integer
 * filters start at -1, stage at null, only_with_geom at false and ds at "no". Each constructor
 * leaves untouched any field it does not take, and transfer_status is set by none of them.
 */
package org.welratia.api;

public class SearchPars {

    public String upi;
    public String name1;
    public String name2;
    public String name3;
    public int sex = -1;
    public int holding_type = -1;
    public int[] stage = null;
    public String id_no;
    public boolean only_with_geom = false;
    public int transfer_status = -1;
    public String ds = "no";

    public SearchPars() {
    }

    /**
     * Delegates to the constructor that takes a dispute value and only then sets holding_type,
     * which the other constructors leave at -1.
     */
    public SearchPars(String upi, String name1, String name2, String name3, int sex, String idno, int[] stage, boolean onlyWithGeom, int holdingType, String dispute) {
        this(upi, name1, name2, name3, sex, idno, stage, onlyWithGeom, dispute);
        this.holding_type = holdingType;
    }

    public SearchPars(String upi, String name1, String name2, String name3, int sex, String idno, int[] stage, boolean onlyWithGeom, String dispute) {
        this.upi = upi;
        this.name1 = name1;
        this.name2 = name2;
        this.name3 = name3;
        this.sex = sex;
        this.id_no = idno;
        this.stage = stage;
        this.only_with_geom = onlyWithGeom;
        this.ds = dispute;
    }

    /**
     * Leaves ds at its default "no", unlike the constructor that takes a dispute argument.
     */
    public SearchPars(String upi, String name1, String name2, String name3, int sex, String idno, int[] stage, boolean onlyWithGeom) {
        this.upi = upi;
        this.name1 = name1;
        this.name2 = name2;
        this.name3 = name3;
        this.sex = sex;
        this.id_no = idno;
        this.stage = stage;
        this.only_with_geom = onlyWithGeom;
    }

}
