/*
 * Converts parcel outlines between PostGIS geometries, the client map model and JTS geometries.
 * Going to the model keeps only the outer ring of the first polygon, dropping holes and further
 * polygons. Going to PostGIS stamps SRID on geometries that carry none.
 */
package org.welratia.api;

import java.sql.SQLException;
import java.util.ArrayList;

import org.postgis.Geometry;
import org.postgis.LinearRing;
import org.postgis.MultiPolygon;
import org.postgis.PGgeometry;
import org.postgis.Point;
import org.postgis.Polygon;

/**
 * Conversions between PostGIS geometries, JTS geometries and the map model. Parcel geometries are
 * in Adindan / UTM zone 37N (SRID 20137).
 */
public class GISUtils {

    public static final int SRID = 20137;

    /**
     * The outer ring of the (first) polygon; null for null.
     */
    public static MapperEngineModel.MEPolygon toMEPolygon(PGgeometry g) {
        if (g == null) {
            return null;
        }
        Geometry geom = g.getGeometry();
        // A MultiPolygon is cut to its first polygon; any other non-polygon type fails the cast
        // with ClassCastException.
        Polygon polygon = geom instanceof MultiPolygon ? ((MultiPolygon) geom).getPolygon(0) : (Polygon) geom;
        MapperEngineModel.MEPolygon ret = new MapperEngineModel.MEPolygon();
        LinearRing ring = polygon.getRing(0);
        for (int i = 0; i < ring.numPoints(); i++) {
            ret.points.add(new MapperEngineModel.MEPoint(ring.getPoint(i).x, ring.getPoint(i).y));
        }
        return ret;
    }

    /**
     * A polygon of the points, its ring closed when it is not.
     */
    public static PGgeometry toPGGeometry(MapperEngineModel.MEMultiPointSeries p) throws SQLException {
        ArrayList<Point> points = new ArrayList<>();
        for (MapperEngineModel.MEPoint pt : p.points) {
            points.add(new Point(pt.x, pt.y));
        }
        // PostGIS rings must end at their start, so [(0,0),(1,0),(1,1)] gains a closing (0,0). An
        // empty point list throws at get(0).
        if (!points.get(0).equals(points.get(points.size() - 1))) {
            points.add(points.get(0));
        }
        Polygon polygon = new Polygon(new LinearRing[]{new LinearRing(points.toArray(new Point[0]))});
        polygon.setSrid(SRID);
        return new PGgeometry(polygon);
    }

    public static PGgeometry toPGGeometry(com.vividsolutions.jts.geom.Geometry g) throws SQLException {
        // JTS uses SRID 0 for unset. The result is EWKT such as "SRID=20137;POINT (1 2)".
        return new PGgeometry("SRID=" + (g.getSRID() == 0 ? SRID : g.getSRID()) + ";" + g.toText());
    }
}
