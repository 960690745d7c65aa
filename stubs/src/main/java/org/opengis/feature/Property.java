// Stand-in for GeoTools (not served by Maven Central here): org.opengis.feature.Property,
// with only the members DataImportWorker calls.
package org.opengis.feature;

import org.opengis.feature.type.Name;

public interface Property {

    Name getName();

    Object getValue();
}
