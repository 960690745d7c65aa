/*
 * Defines the data classes sent as JSON to the map and mobile clients, plus the geometry helpers
 * they need: bounding box, box union and ring area. Lists start empty so code can add to them at
 * once. restoreReferences repairs the nulls that deserialization leaves before the parcels are
 * walked.
 */
package org.welratia.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The map model shared with the map and mobile clients: points in projected metres.
 */
public class MapperEngineModel {

    public static class MEPoint {
        public double x, y;

        public MEPoint() {
        }

        public MEPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class MEBox {
        public double minX, minY, maxX, maxY;

        /**
         * Grows this box to hold other too and returns it.
         */
        public MEBox union(MEBox other) {
            // union changes this box in place. A new MEBox is all zeros, so a union into it always
            // includes the origin: {0,0,0,0} with {5,5,10,10} gives {0,0,10,10}.
            minX = Math.min(minX, other.minX);
            minY = Math.min(minY, other.minY);
            maxX = Math.max(maxX, other.maxX);
            maxY = Math.max(maxY, other.maxY);
            return this;
        }
    }

    public static class MEMultiPointSeries {
        public List<MEPoint> points = new ArrayList<>();

        /**
         * null when there are no points.
         */
        public MEBox boundingBox() {
            if (points == null || points.isEmpty()) {
                return null;
            }
            MEBox box = new MEBox();
            // Seeding from the first point, not from 0, keeps the box tight; the loop's second
            // look at that point changes nothing.
            box.minX = box.maxX = points.get(0).x;
            box.minY = box.maxY = points.get(0).y;
            for (MEPoint p : points) {
                box.minX = Math.min(box.minX, p.x);
                box.minY = Math.min(box.minY, p.y);
                box.maxX = Math.max(box.maxX, p.x);
                box.maxY = Math.max(box.maxY, p.y);
            }
            return box;
        }

        /**
         * The area enclosed by the points taken as a ring.
         */
        public double area() {
            double sum = 0;
            for (int i = 0; i < points.size(); i++) {
                // Shoelace sum. The modulo pairs the last point with the first, so an open ring
                // and the same ring closed give the same result, because the duplicate adds 0. For
                // example, (0,0),(4,0),(4,3) sums 0+12+0=12, giving area 6. abs makes the winding
                // direction irrelevant, and no points give 0.
                MEPoint a = points.get(i), b = points.get((i + 1) % points.size());
                sum += a.x * b.y - b.x * a.y;
            }
            return Math.abs(sum) / 2;
        }
    }

    /**
     * The outer ring of a parcel.
     */
    public static class MEPolygon extends MEMultiPointSeries {
    }

    public static class MEParcel {
        public String upi;
        public int parcelNo;
        public List<MEPolygon> polygons = new ArrayList<>();
    }

    public static class METile {
        public int id;
        public String tileTag;
    }

    public static class MEOrthophoto {
        public List<METile> tiles = new ArrayList<>();
    }

    public static class MESetting {
        public MEOrthophoto orthophoto = new MEOrthophoto();
    }

    public static class MEData {
        public List<MEParcel> parcels = new ArrayList<>();

        /**
         * JSON leaves out empty lists: put them back so every parcel can be walked.
         */
        public void restoreReferences() {
            if (parcels == null) {
                parcels = new ArrayList<>();
            }
            for (MEParcel p : parcels) {
                if (p.polygons == null) {
                    p.polygons = new ArrayList<>();
                }
            }
        }
    }
}
