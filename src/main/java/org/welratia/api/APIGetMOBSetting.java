/*
 * Builds the mobile setting from a directory listing. getMobSetting turns each file name in the
 * user's tile directory into a numbered METile, and doGet returns the result, or the failure's
 * message, in a MESettingRet for the logged-in user.
 */
package org.welratia.api;

import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.launch.Main;

/**
 * The mobile client's setting: the orthophoto tiles of the logged-in user, the files in
 * <tiles-path>/<user>/.
 */
public class APIGetMOBSetting extends APIBase {

    /**
     * Fixes JSONRet's type parameter so Gson gets a concrete adapter for res.
     */
    static class MESettingRet extends GSONUtil.JSONRet<MapperEngineModel.MESetting> {
    }

    /**
     * The tiles are numbered from 1 in the order of their file names.
     */
    public static MapperEngineModel.MESetting getMobSetting(String userName) throws Exception {
        MapperEngineModel.MESetting ret = new MapperEngineModel.MESetting();
        // The user name is appended with no separator, so the tiles-path setting must end with
        // one. File.list returns null for a missing or unreadable directory, which yields an empty
        // tile list instead of an error.
        String[] files = new File(Main.getSettingString("tiles-path") + userName).list();
        if (files != null) {
            // File.list returns names in no fixed order, so sorting keeps ids stable between
            // calls: b.png and a.png become a.png with id 1 and b.png with id 2.
            Arrays.sort(files);
            for (String f : files) {
                MapperEngineModel.METile t = new MapperEngineModel.METile();
                t.id = ret.orthophoto.tiles.size() + 1;
                t.tileTag = f;
                ret.orthophoto.tiles.add(t);
            }
        }
        return ret;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        MESettingRet ret = new MESettingRet();
        try {
            ret.res = getMobSetting(assertLoggedInUser(req, resp));
        } catch (Exception ex) {
            Logger.getLogger(APIGetMOBSetting.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(MESettingRet.class).write(jw, ret);
            jw.close();
        }
    }
}
