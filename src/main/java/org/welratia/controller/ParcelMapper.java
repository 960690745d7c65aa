/*
 * Declares how parcels are sorted into display classes and how those classes are described as a
 * map legend. A ParcelClass pairs an id and name with a web color, and a MapLegend joins a title
 * with a list of such classes.
 */
package org.welratia.controller;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface ParcelMapper {
    /**
     * The fields are set only by the constructor and have no setters.
     */
    public static class ParcelClass {
        private int classID;
        private String className;
        private String webColor;

        public ParcelClass(int id, String name, String webColor) {
            this.classID = id;
            this.className = name;
            this.webColor = webColor;
        }

        public int getClassID() {
            return classID;
        }

        public String getClassName() {
            return className;
        }

        public String getWebColor() {
            return webColor;
        }
    }

    public static class MapLegend {
        private List<ParcelClass> classes;
        private String title;

        public List<ParcelClass> getClasses() {
            return classes;
        }

        public void setClasses(List<ParcelClass> classes) {
            this.classes = classes;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }

    public MapLegend getClasses();

    /**
     * Classifies the parcel with the given upi using the connection the caller supplies.
     */
    public int classifyParcel(Connection con, String upi) throws SQLException;


}
