/*
 * Compares two parcel registration records field by field and builds a tree of boolean flags
 * showing which parts differ. Each nested class pairs a static compare method with a setDiff
 * helper. The compare method returns null when both sides are absent. When only one side is
 * present, it calls setDiff with true to flag everything. Otherwise it checks each field with
 * objectNotEqual and ORs chosen flags into object_diff. Arrays are matched by index over the
 * longer length, and each child's object_diff feeds its parent's flags up to the result of
 * compareParcelData.
 */
package org.welratia.dto;

/**
 * Root of the diff tree; each field named with _array_diff is true when at least one matched slot
 * of that array has its object_diff set.
 */
public class ParcelRegistrationDataDiff {
    public boolean object_diff;
    public HoldingDiff holding_diff;
    public ParcelDiff parcel_diff;
    public boolean personWithInterest_array_diff;
    /**
     * These three arrays start empty rather than null, so readers can loop over them before any
     * compare fills them; compareParcelData replaces each with one slot per index of the longer
     * input array.
     */
    public PersonDiff personWithInterest_diff[] = new PersonDiff[0];
    public boolean disputes_array_diff;
    public DisputeDiff disputes_diff[] = new DisputeDiff[0];
    public boolean evidences_array_diff;
    public  EvidenceDiff evidences_diff[] = new  EvidenceDiff[0];

    /**
     * Null-safe inequality used for the scalar fields. Two nulls count as equal, exactly one null
     * counts as different, and otherwise the result is the negation of equals. For example (null,
     * null) gives false, (null, "x") gives true and ("x", "x") gives false.
     */
    public static boolean objectNotEqual(Object o1, Object o2){
        if(o1 == null && o2 == null){
            return false;
        }
        if(o1 ==null || o2 == null){
            return true;
        }else{
            return !o1.equals(o2);
        }
    }

    /**
     * Holds one flag per person field plus a nested PersonDiff for the guardian, so a chain of
     * guardians is compared to any depth.
     */
    public static class PersonDiff {
        public boolean object_diff;
        public boolean id_diff;
        public boolean name_diff;
        public boolean fatherName_diff;
        public boolean grandFatherName_diff;
        public PersonDiff guardian_diff;
        public boolean idNo_diff;
        public boolean idNoType_diff;
        public boolean sex_diff;
        public boolean DOB_diff;
        public boolean familyRelation_diff;
        public boolean hasPhysicalImprovment_diff;
        public boolean isOrphan_diff;
        public boolean personAddress_diff;
        /**
         * Sets every flag to diff and mirrors p's guardian chain, building a new PersonDiff for
         * each guardian. p must be non-null because p.guardian is read. It serves the one-sided
         * case, where the present person supplies the shape of the guardian subtree.
         */
        public void setDiff(ParcelRegistrationData.Person p, boolean diff){
            object_diff = diff;
            id_diff = diff;
            name_diff = diff;
            fatherName_diff = diff;
            grandFatherName_diff = diff;
            idNo_diff = diff;
            idNoType_diff = diff;
            sex_diff = diff;
            DOB_diff = diff;
            familyRelation_diff = diff;
            hasPhysicalImprovment_diff = diff;
            isOrphan_diff = diff;
            personAddress_diff = diff;
            // Setting null when there is no guardian matches comparePersons, which also yields
            // null for a pair of absent guardians.
            if(p.guardian !=  null){
                guardian_diff = new PersonDiff();
                guardian_diff.setDiff(p.guardian,diff);
            }else{
                guardian_diff = null;
            }
        }
        /**
         * Returns null for two nulls, a fully flagged diff when exactly one side is null, and
         * otherwise a field-by-field comparison.
         */
        public static PersonDiff comparePersons(ParcelRegistrationData.Person p1, ParcelRegistrationData.Person p2 ){
            if(p1 ==null && p2 == null){
                return null;
            }
            PersonDiff ret = new PersonDiff();
            // The one-sided branches hand the non-null person to setDiff so the guardian subtree
            // follows that person's guardians.
            if(p1 !=null && p2 == null){
                ret.setDiff(p1,true);
                return ret;
            }
            if(p1 == null && p2 !=null){
                ret.setDiff(p2,true);
                return ret;
            }
            ret.id_diff = p1.id != p2.id;
            ret.name_diff = objectNotEqual(p1.name, p2.name);
            ret.fatherName_diff =objectNotEqual(p1.fatherName,p2.fatherName);
            ret.grandFatherName_diff = objectNotEqual(p1.grandFatherName, p2.grandFatherName);
            // Recursive call with the same null rules: two absent guardians give null, and one
            // absent guardian gives a fully flagged guardian diff.
            ret.guardian_diff = comparePersons(p1.guardian, p2.guardian);
            ret.idNo_diff = objectNotEqual(p1.idNo,p2.idNo);
            ret.idNoType_diff = objectNotEqual(p1.idNoType,p2.idNoType);
            ret.sex_diff = objectNotEqual(p1.sex,p2.sex);
            ret.DOB_diff = objectNotEqual(p1.DOB,p2.DOB);
            ret.familyRelation_diff = objectNotEqual(p1.familyRelation,p2.familyRelation);
            ret.hasPhysicalImprovment_diff = objectNotEqual(p1.hasPhysicalImprovment,p2.hasPhysicalImprovment);
            ret.isOrphan_diff = objectNotEqual(p1.isOrphan,p2.isOrphan);
            ret.personAddress_diff = objectNotEqual(p1.personAddress,p2.personAddress);
            // The guardian only counts when its diff exists and its own object_diff is set; a null
            // guardian_diff means both guardians were absent.
            ret.object_diff = ret.name_diff || ret.fatherName_diff || ret.grandFatherName_diff ||
                              (ret.guardian_diff!=null && ret.guardian_diff.object_diff) || ret.idNo_diff ||
                              ret.idNoType_diff || ret.sex_diff || ret.DOB_diff || ret.familyRelation_diff ||
                              ret.hasPhysicalImprovment_diff || ret.isOrphan_diff || ret.personAddress_diff;
            return ret;
        }

    }

    /**
     * Organizations have no nested parts, so setDiff needs only the flag value and no source
     * object.
     */
    public static class OrganizationDiff {
        public boolean object_diff;
        public boolean name_diff;
        public boolean orgType_diff;

        void setDiff(boolean diff){
            orgType_diff = diff;
            name_diff = diff;
            object_diff = diff;
        }
        /**
         * Follows the same null rules as comparePersons; two present organizations differ when
         * name or orgType differ.
         */
        public static OrganizationDiff compareOrg(ParcelRegistrationData.Organization o1, ParcelRegistrationData.Organization o2){
            if(o1 == null && o2 == null){
                return null;
            }
            OrganizationDiff ret = new OrganizationDiff();
            if(o1 !=null && o2 == null){
                ret.setDiff(true);
                return  ret;
            }
            if( o1 == null && o2!= null){
                ret.setDiff(true);
                return ret;
            }
            ret.name_diff = objectNotEqual(o1.name,o2.name);
            ret.orgType_diff = objectNotEqual(o1.orgType,o2.orgType);
            ret.object_diff = ret.name_diff || ret.orgType_diff;
            return  ret;
        }
    }

    /**
     * Compares a group member's share, held as numerator and denumerator, together with the member
     * person.
     */
    public static class GroupMemberDiff {
        public boolean object_diff;
        public boolean numerator_diff;
        public boolean denumerator_diff;
        public PersonDiff member_diff;
        /**
         * m must be non-null. When m has no member, member_diff is not assigned, so on a fresh
         * object it stays null.
         */
        void setDiff(ParcelRegistrationData.GroupMember m, boolean diff){
            numerator_diff = diff;
            denumerator_diff = diff;
            object_diff = diff;
            if(m.member !=null){
                member_diff = new PersonDiff();
                member_diff.setDiff(m.member,diff);
            }
        }
        public static GroupMemberDiff compareGroupMember(ParcelRegistrationData.GroupMember m1, ParcelRegistrationData.GroupMember m2){
            if(m1 ==null && m2 ==null){
                return  null;
            }
            GroupMemberDiff ret= new GroupMemberDiff();
            if(m1 != null && m2 == null){
                ret.setDiff(m1,true);
                return ret;
            }
            if(m1 == null && m2 !=null){
                ret.setDiff(m2,true);
                return ret;
            }
            ret.numerator_diff = objectNotEqual(m1.numerator,m2.numerator);
            ret.denumerator_diff = objectNotEqual(m1.denumerator,m2.denumerator);
            ret.member_diff = PersonDiff.comparePersons(m1.member,m2.member);
            // Example: numerators 1 and 1 with denumerators 2 and 3 set denumerator_diff, so
            // object_diff is true whatever the member diff says.
            ret.object_diff = ret.numerator_diff || ret.denumerator_diff ||
                              (ret.member_diff != null && ret.member_diff.object_diff);
            return  ret;
        }
    }

    /**
     * A holding can carry a person, an organization and a group of members; each part gets its own
     * diff, and group_array_diff sums up the group slots.
     */
    static public class HoldingDiff {
        public boolean object_diff;
        public PersonDiff person_diff;
        public OrganizationDiff org_diff;
        public boolean group_array_diff;
        public GroupMemberDiff group_diff[] = new GroupMemberDiff[0];
        /**
         * Flags the holding and builds diffs for whichever parts h has. Null group entries stay
         * null in group_diff. For example, a group of three with a null middle entry gives flagged
         * slots 0 and 2 and a null slot 1.
         */
        void setDiff(ParcelRegistrationData.Holding h, boolean diff){
            object_diff = diff;
            if(h.person !=null){
                person_diff = new PersonDiff();
                person_diff.setDiff(h.person,diff);
            }
            if(h.org !=null){
                org_diff = new OrganizationDiff();
                org_diff.setDiff(diff);
            }
            // A null or empty group leaves group_diff at its current value and sets
            // group_array_diff to false, even when diff is true.
            if(h.group!=null && h.group.length>0){
                group_array_diff = diff;
                group_diff = new GroupMemberDiff[h.group.length];
                for(int i=0;i<group_diff.length;i++){
                    if(h.group[i]!=null){
                        group_diff[i] = new GroupMemberDiff();
                        group_diff[i].setDiff(h.group[i],diff);
                    }
                }
            }else{
                group_array_diff = false;
            }
        }
        /**
         * Uses the same null rules as comparePersons; for two holdings, person and organization
         * are compared as pairs and the group slot by slot.
         */
        public static HoldingDiff compareHolding(ParcelRegistrationData.Holding  h1, ParcelRegistrationData.Holding h2){
            if(h1 == null && h2 ==null){
                return  null;
            }
            HoldingDiff ret = new HoldingDiff();
            if(h1 != null && h2 == null){
                ret.setDiff(h1,true);
                return ret;
            }
            if(h1 == null && h2 !=null){
                ret.setDiff(h2,true);
                return ret;
            }
            ret.person_diff = PersonDiff.comparePersons(h1.person,h2.person);
            ret.org_diff = OrganizationDiff.compareOrg(h1.org,h2.org);
            // A null group array counts as an empty one, as in setDiff. Members are matched by
            // position over the longer array. For example, with 2 members against 3, slot 2
            // compares null with the third member and comes back fully flagged.
            ParcelRegistrationData.GroupMember[] g1=h1.group==null?new ParcelRegistrationData.GroupMember[0]:h1.group;
            ParcelRegistrationData.GroupMember[] g2=h2.group==null?new ParcelRegistrationData.GroupMember[0]:h2.group;
            ret.group_diff = new GroupMemberDiff[Math.max(g1.length,g2.length)];
            ret.group_array_diff = false;
            for (int i=0;i <ret.group_diff.length; ++i){
                 ret.group_diff[i]= GroupMemberDiff.compareGroupMember(i<g1.length?g1[i]:null,
                         i<g2.length?g2[i]:null);
                // Accumulates with OR, so one differing slot is enough. A slot is null when both
                // members at that index are null, and it adds nothing.
                ret.group_array_diff = ret.group_array_diff||
                                       (ret.group_diff[i]!=null && ret.group_diff[i].object_diff);
            }
            // The holding differs when its person, its organization or any group slot differs;
            // null part diffs mean both sides lacked that part.
            ret.object_diff = (ret.person_diff!=null && ret.person_diff.object_diff) ||
                                (ret.org_diff!=null && ret.org_diff.object_diff) || ret.group_array_diff;
            return ret;
        }


    }

    /**
     * Holds one flag per parcel field with no nested parts, so setDiff takes only the flag value.
     */
    public static class ParcelDiff {
        public boolean object_diff;
        public boolean dataid_diff;
        public boolean upi_diff;
        public boolean linkedUpi_diff;
        public boolean holdingOrderNo_diff;
        public boolean stage_diff;
        public boolean teamInfo_diff;
        public boolean orthMapSheetNo_diff;
        public boolean certificateNo_diff;
        public boolean meansofAcquisition_diff;
        public boolean acquisitionYear_diff;
        public boolean currentLandUse_diff;
        public boolean soilFertility_diff;
        public boolean encumbrance_diff;
        public boolean surveyDate_diff;
        public boolean area_diff;
        public boolean holdingType_diff;
        public boolean meansofAcquisitionOther_diff;
        public boolean currentLandUseOther_diff;
        public boolean encumbranceOther_diff;
        public boolean soilFertilityOther_diff;
        public boolean remark_diff;
        public boolean parcelAddress_diff;
        void setDiff(boolean diff){
            parcelAddress_diff = diff;
            remark_diff =diff;
            soilFertilityOther_diff = diff;
            encumbranceOther_diff = diff;
            currentLandUseOther_diff = diff;
            meansofAcquisitionOther_diff = diff;
            holdingType_diff = diff;
            area_diff = diff;
            surveyDate_diff = diff;
            encumbrance_diff = diff;
            soilFertility_diff = diff;
            currentLandUse_diff = diff;
            acquisitionYear_diff = diff;
            meansofAcquisition_diff = diff;
            certificateNo_diff = diff;
            orthMapSheetNo_diff = diff;
            teamInfo_diff = diff;
            stage_diff = diff;
            holdingOrderNo_diff = diff;
            linkedUpi_diff = diff;
            upi_diff = diff;
            dataid_diff = diff;
            object_diff = diff;
        }
        /**
         * Both parcels absent gives null, one absent gives every flag true, and otherwise each
         * field goes through objectNotEqual.
         */
        public static ParcelDiff compareParcel(ParcelRegistrationData.Parcel p1, ParcelRegistrationData.Parcel p2){
            if(p1 ==null && p2 ==null){
                return  null;
            }
            ParcelDiff ret = new ParcelDiff();
            if(p1 != null && p2 == null){
                ret.setDiff(true);
                return ret;
            }else if(p1 == null && p2 !=null){
                ret.setDiff(true);
                return ret;
            }
            ret.dataid_diff = objectNotEqual(p1.dataid,p2.dataid);
            ret.upi_diff = objectNotEqual(p1.upi,p2.upi);
            ret.linkedUpi_diff = objectNotEqual(p1.linkedUpi, p2.linkedUpi);
            ret.holdingOrderNo_diff = objectNotEqual(p1.holdingOrderNo, p2.holdingOrderNo);
            ret.stage_diff = objectNotEqual(p1.stage, p2.stage);
            ret.teamInfo_diff = objectNotEqual(p1.teamInfo, p2.teamInfo);
            ret.orthMapSheetNo_diff = objectNotEqual(p1.orthMapSheetNo, p2.orthMapSheetNo);
            ret.certificateNo_diff = objectNotEqual(p1.certificateNo, p2.certificateNo);
            ret.meansofAcquisition_diff = objectNotEqual(p1.meansofAcquisition, p2.meansofAcquisition);
            ret.acquisitionYear_diff = objectNotEqual(p1.acquisitionYear, p2.acquisitionYear);
            ret.currentLandUse_diff = objectNotEqual(p1.currentLandUse, p2.currentLandUse);
            ret.soilFertility_diff = objectNotEqual(p1.soilFertility, p2.soilFertility);
            ret.encumbrance_diff = objectNotEqual(p1.encumbrance, p2.encumbrance);
            ret.surveyDate_diff = objectNotEqual(p1.surveyDate, p2.surveyDate);
            ret.holdingType_diff = objectNotEqual(p1.holdingType, p2.holdingType);
            ret.area_diff = objectNotEqual(p1.area, p2.area);
            ret.holdingType_diff = objectNotEqual(p1.holdingType,p2.holdingType);
            ret.meansofAcquisitionOther_diff = objectNotEqual(p1.meansofAcquisitionOther, p2.meansofAcquisitionOther);
            ret.currentLandUseOther_diff = objectNotEqual(p1.currentLandUseOther, p2.currentLandUseOther);
            ret.encumbranceOther_diff = objectNotEqual(p1.encumbranceOther, p2.encumbranceOther);
            ret.soilFertilityOther_diff = objectNotEqual(p1.soilFertilityOther, p2.soilFertilityOther);
            ret.remark_diff = objectNotEqual(p1.remark, p2.remark);
            ret.parcelAddress_diff = objectNotEqual(p1.parcelAddress, p2.parcelAddress);
            // The parcel counts as changed when any flag in this OR chain is set.
            ret.object_diff = ret.upi_diff || ret.linkedUpi_diff || ret.holdingOrderNo_diff ||
                              ret.teamInfo_diff || ret.orthMapSheetNo_diff || ret.certificateNo_diff ||
                              ret.meansofAcquisition_diff || ret.acquisitionYear_diff || ret.currentLandUse_diff ||
                              ret.soilFertility_diff||ret.encumbrance_diff || ret.surveyDate_diff||
                              ret.holdingType_diff|| ret.area_diff ||ret.meansofAcquisitionOther_diff ||
                              ret.currentLandUseOther_diff || ret.encumbranceOther_diff || ret.soilFertilityOther_diff||
                              ret.remark_diff || ret.parcelAddress_diff;
            return ret;
        }
    }


    /**
     * Compares evidence by its type and by its attachment.
     */
    public static class EvidenceDiff {
        public boolean object_diff;
        public boolean evidenceType_diff;
        public boolean attachment_diff;
        public static EvidenceDiff compareEvidence(ParcelRegistrationData.Evidence d1, ParcelRegistrationData.Evidence d2){
            if(d1 ==null && d2 ==null){
                return  null;
            }
            EvidenceDiff ret = new EvidenceDiff();
            if(d1 != null && d2 == null){
                ret.setDiff(true);
                return ret;
            }
            if(d1 == null && d2 !=null){
                ret.setDiff(true);
                return ret;
            }
            ret.evidenceType_diff = objectNotEqual(d1.evidenceType, d2.evidenceType);
            // Differs when the attachment IDs differ. When both IDs equal -1, the attachment
            // objects themselves decide: a null on either side counts as different, and otherwise
            // the result of isDescriptionEqual does. The null test comes first, so the
            // short-circuit OR never calls isDescriptionEqual on a null d1.attachment or with a
            // null argument. Example: IDs 7 and 7 give false; IDs -1 and -1 with d2.attachment
            // null give true.
            ret.attachment_diff = d1.attachmentID != d2.attachmentID ||
                                  (d1.attachmentID == -1 && (d1.attachment == null || d2.attachment ==null)) ||
                                  (d1.attachmentID == -1 && !d1.attachment.isDescriptionEqual(d2.attachment));
            ret.object_diff = ret.evidenceType_diff || ret.attachment_diff;
            return ret;
        }

        void setDiff(boolean diff){
            attachment_diff = diff;
            evidenceType_diff = diff;
            object_diff = diff;
        }
    }
    /**
     * Compares the person involved in a dispute, the dispute type and handeldBy.
     */
    static public class DisputeDiff {
        public boolean object_diff;
        public PersonDiff person_diff;
        public boolean disputeType_diff;
        public boolean handeldBy_diff;
        /**
         * d must be non-null. person_diff is built only when d has a person; otherwise it keeps
         * its current value.
         */
        void setDiff(ParcelRegistrationData.Dispute d,boolean diff){
            handeldBy_diff = diff;
            disputeType_diff = diff;
            object_diff = diff;
            if(d.person != null){
                person_diff = new PersonDiff();
                person_diff.setDiff(d.person,diff);
            }
        }
        public static DisputeDiff compareDispute(ParcelRegistrationData.Dispute d1, ParcelRegistrationData.Dispute d2){
            if(d1 ==null && d2 ==null){
                return  null;
            }
            DisputeDiff ret = new DisputeDiff();
            if(d1 != null && d2 == null){
                ret.setDiff(d1,true);
                return ret;
            }
            if(d1 == null && d2 !=null){
                ret.setDiff(d2,true);
                return ret;
            }
            ret.person_diff  = PersonDiff.comparePersons(d1.person,d2.person);
            ret.disputeType_diff = objectNotEqual(d1.disputeType,d2.disputeType);
            ret.handeldBy_diff = objectNotEqual(d1.handeldBy, d2.handeldBy);
            ret.object_diff = (ret.person_diff!=null && ret.person_diff.object_diff) ||
                              ret.disputeType_diff || ret.handeldBy_diff;
            return ret;
        }
    }

    /**
     * Flags the holding, parcel, persons with interest and disputes of d with diff. The lengths of
     * d.personWithInterest and d.disputes are read, so both arrays must be non-null. When one is
     * empty, its array flag is false and its diff array keeps its current contents.
     */
    void setDiff(ParcelRegistrationData d, boolean diff){
        object_diff = diff;
        if(d.holding != null){
            holding_diff = new HoldingDiff();
            holding_diff.setDiff(d.holding,diff);
        }
        if(d.parcel !=null){
            parcel_diff = new ParcelDiff();
            parcel_diff.setDiff(diff);
        }
        if(d.personWithInterest.length>0){
            personWithInterest_array_diff = diff;
            personWithInterest_diff = new PersonDiff[d.personWithInterest.length];
            for(int i=0;i<personWithInterest_diff.length;++i){
                // Each entry is passed to PersonDiff.setDiff, which reads its guardian, so entries
                // here must be non-null, unlike group entries in HoldingDiff.setDiff, which are
                // skipped when null.
                personWithInterest_diff[i] = new PersonDiff();
                personWithInterest_diff[i].setDiff(d.personWithInterest[i],diff);
            }
        }else{
            personWithInterest_array_diff = false;
        }
        if(d.disputes.length>0){
            disputes_array_diff = diff;
            disputes_diff = new DisputeDiff[d.disputes.length];
            for(int i=0;i<disputes_diff.length;++i){
                disputes_diff[i] = new DisputeDiff();
                disputes_diff[i].setDiff(d.disputes[i],diff);
            }
        }else{
            disputes_array_diff = false;
        }
    }
    /**
     * Main entry point. Both records, and their personWithInterest, disputes and evidences arrays,
     * must be non-null because their lengths are read directly. Holding and parcel go through
     * their pairwise compare methods, and the three arrays are matched by index.
     */
    static public ParcelRegistrationDataDiff compareParcelData(ParcelRegistrationData d1, ParcelRegistrationData d2){
        ParcelRegistrationDataDiff ret = new ParcelRegistrationDataDiff();
        ret.holding_diff = HoldingDiff.compareHolding(d1.holding,d2.holding);
        ret.parcel_diff = ParcelDiff.compareParcel(d1.parcel,d2.parcel);
        ret.personWithInterest_diff = new PersonDiff[Math.max(d1.personWithInterest.length,
                                                              d2.personWithInterest.length)];
        ret.personWithInterest_array_diff = false;
        // Example: one person against two gives a two-slot array. Slot 1 compares null with the
        // second person, comes back fully flagged and sets personWithInterest_array_diff.
        for(int i=0;i<ret.personWithInterest_diff.length;++i){
            ret.personWithInterest_diff[i] = PersonDiff.comparePersons(i<d1.personWithInterest.length?d1.personWithInterest[i]:null,
                                                                       i<d2.personWithInterest.length?d2.personWithInterest[i]:null);
            ret.personWithInterest_array_diff = ret.personWithInterest_array_diff ||
                                                (ret.personWithInterest_diff[i]!=null && ret.personWithInterest_diff[i].object_diff) ;
        }
        ret.disputes_diff = new DisputeDiff[Math.max(d1.disputes.length,
                                                              d2.disputes.length)];
        ret.disputes_array_diff = false;
        for(int i=0;i<ret.disputes_diff.length;++i){
            ret.disputes_diff[i] = DisputeDiff.compareDispute((i<d1.disputes.length)?d1.disputes[i]:null,
                                                                      (i<d2.disputes.length)?d2.disputes[i]:null);
            ret.disputes_array_diff = ret.disputes_array_diff ||
                                               (ret.disputes_diff[i] !=null && ret.disputes_diff[i].object_diff);
        }
        // Evidence slots use the same index matching and feed evidences_array_diff.
        ret.evidences_diff = new EvidenceDiff[Math.max(d1.evidences.length,d2.evidences.length)];
        ret.evidences_array_diff=false;
        for(int i=0;i<ret.evidences_diff.length;++i){
            ret.evidences_diff[i] = EvidenceDiff.compareEvidence((i<d1.evidences.length)?d1.evidences[i]:null,
                                                                 (i<d2.evidences.length)?d2.evidences[i]:null);
            ret.evidences_array_diff = ret.evidences_array_diff ||
                                       (ret.evidences_diff[i]!=null && ret.evidences_diff[i].object_diff);
        }
       ret.object_diff = (ret.holding_diff !=null && ret.holding_diff.object_diff) ||
                         (ret.parcel_diff !=null && ret.parcel_diff.object_diff) ||
                         (ret.holding_diff !=null && ret.holding_diff.object_diff) ||
                         ret.personWithInterest_array_diff || ret.disputes_array_diff;
        return ret;
    }
}
