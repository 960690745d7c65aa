// Stand-in for GeoTools (not served by Maven Central here): org.geotools.data.FeatureSource,
// with only the member DataImportWorker calls.
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

public interface FeatureSource<T, F> {

    FeatureCollection<T, F> getFeatures() throws IOException;
}
