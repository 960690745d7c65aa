/*
 * Plain public-field holders for a GeoJSON feature collection, shaped for Gson to fill; properties
 * maps use Gson's LinkedTreeMap, and each feature's geometry stays an untyped Object that callers
 * must interpret.
 */
package org.welratia.entity;

import com.google.gson.internal.LinkedTreeMap;

public class GeoJSON {
    public String type;
    public int totalFeatures;
    public GJFeature[] features;
    public GJCRS crs;
    
    public static class GJFeature {
        public String type;
        public String id;
        /**
         * Kept as Object so any geometry shape can be read in; GJMultiPolygon is not applied to it
         * automatically.
         */
        public Object geometry;
        public String geometry_name;
        public LinkedTreeMap<String, Object> properties;
    }
    
    public static class GJCRS {
        public String type;
        public LinkedTreeMap<String, Object> properties;
    }

    public static class GJGeometry {
        public String type;
    }
    
    public static class GJCoordinate {
        public double x, y, z;
    }
    
    public static class GJMultiPolygon extends GJGeometry {
        /**
         * Each point is an object with x, y and z rather than a bare number array.
         */
        public GJCoordinate[][] coordinates;
    }
}
