// Stand-in for GeoTools (not served by Maven Central here): org.opengis.feature.simple.SimpleFeatureType,
// used by DataImportWorker only as a type argument.
package org.opengis.feature.simple;

public interface SimpleFeatureType {
}
