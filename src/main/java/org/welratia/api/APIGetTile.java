/*
 * Streams one image tile to the logged-in account as JPEG. It loads the setting from
 * APIGetMOBSetting.getMobSetting and searches its orthophoto tiles for the id parameter. It then
 * copies the matching file, found under the tiles-path setting plus the user name, to the
 * response.
 */
package org.welratia.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.launch.Main;

public class APIGetTile extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // This parse sits outside the try, so a missing or non-numeric id throws
        // NumberFormatException out of doGet instead of being logged.
        int id = Integer.parseInt(req.getParameter("id"));
        try {
            String userName = GSONUtil.assertAccount(req);
            MapperEngineModel.MESetting setting = APIGetMOBSetting.getMobSetting(userName);
            String folder = Main.getSettingString("tiles-path") + userName + "/";
            byte[] buf = new byte[8192];
            for (MapperEngineModel.METile t : setting.orthophoto.tiles) {
                if (t.id == id) {
                    resp.setContentType("image/jpeg");
                    int n;
                    try (FileInputStream in = new FileInputStream(folder + t.tileTag);
                            ServletOutputStream out = resp.getOutputStream()) {
                        // The copy moves up to 8192 bytes per pass. It stops when available()
                        // reports nothing left or when read returns fewer than one byte.
                        while (in.available() > 0) {
                            n = in.read(buf);
                            if (n < 1) {
                                break;
                            }
                            out.write(buf, 0, n);
                        }
                    }
                    // Returning right after the first match means later tiles with the same id are
                    // never served.
                    return;
                }
            }
            throw new Exception("No tile found with id " + id);
        } catch (Exception ex) {
            Logger.getLogger(APIGetTile.class.getName()).log(Level.SEVERE, null, ex);
            // Any failure, including an id with no matching tile, is logged and passed to
            // HttpServlet's default doGet, which answers with an HTTP error status instead of an
            // image.
            super.doGet(req, resp);
        }
    }

}
