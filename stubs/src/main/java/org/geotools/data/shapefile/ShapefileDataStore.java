// Stand-in for GeoTools (not served by Maven Central here): org.geotools.data.shapefile.ShapefileDataStore,
// with only the members DataImportWorker calls. It really reads the .shp (polygons as JTS MultiPolygon)
// and the .dbf beside it; no .shx, .prj or other side files are needed or read.
package org.geotools.data.shapefile;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;

public class ShapefileDataStore {

    private final File shpFile;
    private final File dbfFile;
    private Charset charset = StandardCharsets.ISO_8859_1;

    /**
     * The URL of the .shp or the .dbf; the other file is the one with the same base name.
     */
    public ShapefileDataStore(URL url) {
        File file;
        try {
            file = new File(url.toURI());
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("Bad shapefile URL: " + url, ex);
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        shpFile = new File(file.getParentFile(), name + ".shp");
        dbfFile = new File(file.getParentFile(), name + ".dbf");
    }

    /**
     * Charset of the DBF text; ISO-8859-1 unless set.
     */
    public void setCharset(Charset cs) {
        this.charset = cs;
    }

    /**
     * Nothing to release: each read opens, reads whole and closes the .shp and .dbf.
     */
    public void dispose() {
    }

    /**
     * Every getFeatures call reads both files whole into memory, whereas GeoTools reads the
     * features as the iterator advances.
     */
    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource() throws IOException {
        return () -> readFeatures();
    }

    private FeatureCollection<SimpleFeatureType, SimpleFeature> readFeatures() throws IOException {
        List<Geometry> shapes = ShpReader.read(shpFile, new GeometryFactory());
        DbfReader dbf = new DbfReader(dbfFile, charset);
        if (shapes.size() != dbf.records.size()) {
            throw new IOException("Shapefile has " + shapes.size() + " shapes but " + dbf.records.size() + " DBF records");
        }
        List<SimpleFeature> features = new ArrayList<>();
        for (int i = 0; i < shapes.size(); i++) {
            Object[] values = dbf.records.get(i);
            if (values == null) {
                continue; // deleted record
            }
            List<Property> properties = new ArrayList<>();
            properties.add(new Attribute("the_geom", shapes.get(i)));
            for (int f = 0; f < values.length; f++) {
                properties.add(new Attribute(dbf.names[f], values[f]));
            }
            features.add(new Feature(properties, shapes.get(i)));
        }
        return new FeatureCollection<SimpleFeatureType, SimpleFeature>() {
            @Override
            public int size() {
                return features.size();
            }

            @Override
            public FeatureIterator<SimpleFeature> features() {
                Iterator<SimpleFeature> it = features.iterator();
                return new FeatureIterator<SimpleFeature>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public SimpleFeature next() {
                        return it.next();
                    }

                    @Override
                    public void close() {
                        // the features were read whole into memory: no file is left open
                    }
                };
            }
        };
    }

    private static class Attribute implements Property {

        private final Name name;
        private final Object value;

        Attribute(String name, Object value) {
            this.name = new Name(name);
            this.value = value;
        }

        @Override
        public Name getName() {
            return name;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }

    private static class Feature implements SimpleFeature {

        private final List<Property> properties;
        private final Geometry geometry;

        Feature(List<Property> properties, Geometry geometry) {
            this.properties = properties;
            this.geometry = geometry;
        }

        @Override
        public Collection<Property> getProperties() {
            return properties;
        }

        @Override
        public Object getDefaultGeometry() {
            return geometry;
        }
    }
}
