// Stand-in for GeoTools (not served by Maven Central here): the .shp part of the shapefile reader
// behind ShapefileDataStore. Reads the records one after another (no .shx needed). Null shapes give
// null; Polygon, PolygonZ and PolygonM give a MultiPolygon whose clockwise rings are shells and
// counter-clockwise rings holes of the smallest shell containing them.
package org.geotools.data.shapefile;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class ShpReader {

    static final int NULL_SHAPE = 0;
    static final int POLYGON = 5;
    static final int POLYGON_Z = 15;
    static final int POLYGON_M = 25;

    static List<Geometry> read(File file, GeometryFactory factory) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        ByteBuffer be = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        ByteBuffer le = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 100 || be.getInt(0) != 9994) {
            throw new IOException("Not a shapefile: " + file);
        }
        int end = Math.min(data.length, be.getInt(24) * 2);
        List<Geometry> shapes = new ArrayList<>();
        int pos = 100;
        while (pos + 12 <= end) {
            int contentLength = be.getInt(pos + 4) * 2;
            shapes.add(readShape(le, pos + 8, factory));
            pos += 8 + contentLength;
        }
        return shapes;
    }

    static Geometry readShape(ByteBuffer le, int start, GeometryFactory factory) throws IOException {
        int type = le.getInt(start);
        if (type == NULL_SHAPE) {
            return null;
        }
        // Only polygon types are read here, whereas GeoTools also reads point, multipoint and
        // polyline shapefiles.
        if (type != POLYGON && type != POLYGON_Z && type != POLYGON_M) {
            throw new IOException("Unsupported shape type " + type);
        }
        int numParts = le.getInt(start + 36);
        int numPoints = le.getInt(start + 40);
        int partsAt = start + 44;
        int pointsAt = partsAt + 4 * numParts;
        int zAt = pointsAt + 16 * numPoints + 16; // after the points and the Z range
        List<Coordinate[]> rings = new ArrayList<>();
        for (int p = 0; p < numParts; p++) {
            int from = le.getInt(partsAt + 4 * p);
            int to = p + 1 < numParts ? le.getInt(partsAt + 4 * (p + 1)) : numPoints;
            Coordinate[] ring = new Coordinate[to - from];
            for (int i = from; i < to; i++) {
                double x = le.getDouble(pointsAt + 16 * i);
                double y = le.getDouble(pointsAt + 16 * i + 8);
                if (type == POLYGON_Z) {
                    ring[i - from] = new Coordinate(x, y, le.getDouble(zAt + 8 * i));
                } else {
                    ring[i - from] = new Coordinate(x, y);
                }
            }
            rings.add(ring);
        }
        return buildMultiPolygon(rings, factory);
    }

    static Geometry buildMultiPolygon(List<Coordinate[]> rings, GeometryFactory factory) {
        List<Coordinate[]> shells = new ArrayList<>();
        List<Coordinate[]> holes = new ArrayList<>();
        for (Coordinate[] ring : rings) {
            if (CGAlgorithms.isCCW(ring)) {
                holes.add(ring);
            } else {
                shells.add(ring);
            }
        }
        List<List<LinearRing>> holesOfShell = new ArrayList<>();
        for (int s = 0; s < shells.size(); s++) {
            holesOfShell.add(new ArrayList<>());
        }
        List<Coordinate[]> lonelyHoles = new ArrayList<>();
        for (Coordinate[] hole : holes) {
            Envelope holeEnv = envelope(hole);
            int best = -1;
            double bestArea = 0;
            for (int s = 0; s < shells.size(); s++) {
                Coordinate[] shell = shells.get(s);
                if (!envelope(shell).contains(holeEnv) || !CGAlgorithms.isPointInRing(hole[0], shell)) {
                    continue;
                }
                double area = Math.abs(CGAlgorithms.signedArea(shell));
                if (best < 0 || area < bestArea) {
                    best = s;
                    bestArea = area;
                }
            }
            if (best < 0) {
                lonelyHoles.add(hole); // no shell around it: taken as a polygon of its own
            } else {
                holesOfShell.get(best).add(factory.createLinearRing(hole));
            }
        }
        List<Polygon> polygons = new ArrayList<>();
        for (int s = 0; s < shells.size(); s++) {
            LinearRing[] inner = holesOfShell.get(s).toArray(new LinearRing[0]);
            polygons.add(factory.createPolygon(factory.createLinearRing(shells.get(s)), inner));
        }
        for (Coordinate[] ring : lonelyHoles) {
            polygons.add(factory.createPolygon(factory.createLinearRing(ring), null));
        }
        return factory.createMultiPolygon(polygons.toArray(new Polygon[0]));
    }

    static Envelope envelope(Coordinate[] ring) {
        Envelope env = new Envelope();
        for (Coordinate c : ring) {
            env.expandToInclude(c);
        }
        return env;
    }
}
