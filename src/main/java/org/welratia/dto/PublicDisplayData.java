/*
 * Holds records for public display, each pairing a list of holders with a list of parcels. Every
 * field is a string, and the lists start empty so callers can append to them directly.
 */
package org.welratia.dto;

import java.util.ArrayList;

/**
 * Public display data.
 */
public class PublicDisplayData {
    public ArrayList<PublicDisplayRecord> records = new ArrayList<>();

    public static class PublicDisplayRecord {
        public ArrayList<HolderItem> holders = new ArrayList<>();
        public ArrayList<ParcelItem> parcels = new ArrayList<>();
    }

    public static class HolderItem {
        public String idno;
        public String name;
        public String sex;
        public String share;
        public String guardian;
    }

    public static class ParcelItem {
        public String parcelNo;
        public String dispute;
        public String area;
        public String upi;
    }
}
