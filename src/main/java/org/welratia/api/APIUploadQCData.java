/*
 * Serves and stores quality-check remarks over HTTP. A GET looks up the remark for a file_id and
 * streams the matching file from the qc_data folder next to the working directory as a download. A
 * POST reads a JSON remark, stamps it with the logged-in user, saves it through Repository2 and
 * always answers with a JSON object whose error field tells whether it worked.
 */
package org.welratia.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.intaps.nrlais.controller.routes.api.APIGetDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.welratia.dao.Repository2;
import org.welratia.dto.QualityRemark;

public class APIUploadQCData extends APIBase {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String file_id = req.getParameter("file_id");
        try {
            QualityRemark remark = Repository2.getQualityRemarkByFileID(file_id);
            resp.setContentType(remark.mime);
            // getName keeps only the last path component, so the download name carries no
            // directories from remark.file_name.
            resp.setHeader("content-disposition", "attachment; filename=\"" + new File(remark.file_name).getName() + "\"");
            File qcDir = new File("qc_data");
            File qcFile = new File("qc_data/" + file_id);
            // A file_id such as "../x" resolves outside qc_data, fails the containment test and is
            // treated like a missing file.
            if (isInsideFolder(qcDir, qcFile) && qcFile.exists()) {
                try (FileInputStream infile = new FileInputStream(qcFile); ServletOutputStream output = resp.getOutputStream()) {
                    IOUtils.copy(infile, output, 4096);
                }
            } else {
                throw new FileNotFoundException("QC file not found: " + file_id);
            }
        } catch (Exception ex) {
            Logger.getLogger(APIGetDocument.class.getName()).log(Level.SEVERE, null, ex);
            super.doGet(req, resp);
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so a sibling such as qc_data2 can't match qc_data by prefix
        // alone.
        return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try (ServletInputStream ins = req.getInputStream()) {
            try (JsonReader reader = new JsonReader(new InputStreamReader(ins, "UTF-8"))) {
                try {
                    QualityRemark remark = GSONUtil.getAdapter(QualityRemark.class).read(reader);
                    // The user comes from the session after parsing, replacing any user given in
                    // the JSON body.
                    remark.user = assertLoggedInUser(req, resp);
                    Repository2.saveQualityRemark(remark);
                    ret.error = null;
                } catch (Exception ex) {
                    Logger.getLogger(APIUploadQCData.class.getName()).log(Level.SEVERE, null, ex);
                    // The message goes back in the response rather than as an HTTP error status.
                    ret.error = "Error: " + ex.getMessage();
                }
            }
        }

        // This reply is sent whether or not the save succeeded, so callers must check error.
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }
    }
}
