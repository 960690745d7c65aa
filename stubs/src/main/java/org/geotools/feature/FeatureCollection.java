// Stand-in for GeoTools (not served by Maven Central here): org.geotools.feature.FeatureCollection,
// with only the members DataImportWorker calls.
package org.geotools.feature;

public interface FeatureCollection<T, F> {

    int size();

    FeatureIterator<F> features();
}
