/*
 * Checks that UTMConverter.fromDDToUTM, given latitude then longitude in decimal degrees, returns
 * the zone 37N easting as x and northing as y within half a metre.
 */
package org.welratia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.welratia.api.MapperEngineModel;

public class UTMConverterTest {

    @Test
    public void addisAbabaInZone37() {
        // WGS84 9.03N 38.74E is E 471424.6, N 998179.1 in UTM zone 37N
        MapperEngineModel.MEPoint p = UTMConverter.fromDDToUTM(9.03, 38.74);
        assertEquals(471424.6, p.x, 0.5);
        assertEquals(998179.1, p.y, 0.5);
    }
}
