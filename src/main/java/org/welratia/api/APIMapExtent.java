/*
 * Computes one bounding box that covers the parcel geometries in public.parcelgeometry and returns
 * it as JSON. Each row whose geom is a PostGIS PGgeometry is converted with GISUtils.toMEPolygon
 * into a one-polygon MEParcel. That polygon's bounding box is merged into a running accumulator.
 * The final box, or the error message, is written with the MEBoxRet adapter.
 */
package org.welratia.api;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.util.DBUtil;
import org.postgis.PGgeometry;

public class APIMapExtent extends HttpServlet {

    static class MEBoxRet extends GSONUtil.JSONRet<MapperEngineModel.MEBox> {

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        MEBoxRet ret = new MEBoxRet();
        try {
            try (Connection con = DBUtil.getConnection2()) {
                // This stays null until the first geometry row. If the table has no such rows, the
                // reply carries both res and error as null.
                MapperEngineModel.MEBox accumulator = null;
                MapperEngineModel.MEParcel parcel;
                String upi;
                Object geom;
                ResultSet rs = con.prepareStatement("Select upi,geom from public.parcelgeometry").executeQuery();
                while (rs.next()) {
                    upi = rs.getString("upi");
                    geom = rs.getObject("geom");
                    // Rows whose geom is SQL NULL or not a PGgeometry are skipped and do not
                    // affect the extent.
                    if (geom instanceof PGgeometry) {
                        parcel = new MapperEngineModel.MEParcel();
                        parcel.upi = upi;
                        parcel.polygons.add(GISUtils.toMEPolygon((PGgeometry) geom));
                        if (accumulator == null) {//first parcel
                            // The first box becomes the accumulator object itself. Later boxes are
                            // merged into it through union, whose return value is not used.
                            accumulator = parcel.polygons.get(0).boundingBox();
                        } else {
                            // skip parcels without a usable bounding box
                            if (parcel.polygons != null && parcel.polygons.size() > 0 && parcel.polygons.get(0) != null && parcel.polygons.get(0).boundingBox() != null) {
                                accumulator.union(parcel.polygons.get(0).boundingBox());
                            }
                        }
                    }
                }
                ret.error = null;
                // For example, boxes spanning x 0..10 and x 5..20 should yield an extent spanning
                // x 0..20 once union has combined them.
                ret.res = accumulator;
            }
        } catch (Exception ex) {
            Logger.getLogger(APIParcelData.class.getName()).log(Level.SEVERE, null, ex);
            ret.res = null;
            ret.error = "Error: " + ex.getMessage();
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(MEBoxRet.class).write(jw, ret);
            jw.close();
        }
    }
}
