// Stand-in for GeoTools (not served by Maven Central here): org.geotools.feature.FeatureIterator,
// with only the members DataImportWorker calls.
package org.geotools.feature;

public interface FeatureIterator<F> {

    boolean hasNext();

    F next();

    void close();
}
