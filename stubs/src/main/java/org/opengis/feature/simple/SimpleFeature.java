// Stand-in for GeoTools (not served by Maven Central here): org.opengis.feature.simple.SimpleFeature,
// with only the members DataImportWorker calls.
package org.opengis.feature.simple;

import java.util.Collection;

import org.opengis.feature.Property;

public interface SimpleFeature {

    /**
     * The geometry property "the_geom" first, then one property per DBF field in file order.
     */
    Collection<Property> getProperties();

    /**
     * A com.vividsolutions.jts.geom.Geometry, or null for a null shape.
     */
    Object getDefaultGeometry();
}
