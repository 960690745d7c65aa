// Stand-in for GeoTools (not served by Maven Central here): org.opengis.feature.type.Name.
// DataImportWorker only calls toString(), which gives the bare attribute name.
package org.opengis.feature.type;

/**
 * A class here, but an interface in GeoAPI.
 */
public class Name {

    private final String localPart;

    public Name(String localPart) {
        this.localPart = localPart;
    }

    @Override
    public String toString() {
        return localPart;
    }
}
