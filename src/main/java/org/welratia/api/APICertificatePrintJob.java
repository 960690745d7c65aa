/*
 * Runs certificate print jobs over HTTP and serves the files they produce. POST builds a list of
 * UPIs, either the one sent or the result of a workflow parcel search, starts a CertificateWorker
 * on it, and returns a random GUID. GET with that GUID as wid polls the worker's status, and PUT
 * with the same wid stops it. GET with upi or file streams a PDF or archive from the cert
 * directory instead. All jobs live in one static map shared by every request, so each access to it
 * is synchronized on the map.
 */
package org.welratia.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.dao.Repository2;
import org.welratia.util.MRStringUtil;

public class APICertificatePrintJob extends APIBase {
    /**
     * Maps job GUIDs to their workers; entries are added by doPost and then looked up by doGet and
     * doPut.
     */
    static HashMap<String,CertificateWorker> worker = new HashMap<>();

    public static class PrintPar {
        public String[] upis;
        public SearchPars search;
    };
    static class PrintParRet extends GSONUtil.JSONRet<PrintPar> {};

    /**
     * Both paths are made absolute and canonical, so "." and ".." segments are resolved before the
     * prefix test. For example, "cert/../settings" becomes a sibling of cert and is rejected. The
     * check compares whole path elements, so a directory such as "certX" does not match "cert".
     * The base is resolved against the process working directory.
     */
    private static File fileInCertDir(String path) throws IOException {
        File base = new File("cert").getAbsoluteFile().getCanonicalFile();
        File target = new File(path).getAbsoluteFile().getCanonicalFile();
        if(!target.toPath().startsWith(base.toPath()))
            throw new IOException("Access denied: " + path);
        return target;
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try {
            String userName = assertLoggedInUser(req, resp);
            // An unknown or missing wid makes the lookup return null, so the stop call throws and
            // the exception message is returned in error.
            String wid = req.getParameter("wid");
            synchronized(worker) {
                worker.get(wid).stop();
                ret.res = null;
                ret.error = null;
            }
        } catch (Exception ex) {
            Logger.getLogger(APIWORLAISTransfer.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream responseStream = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(responseStream, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }
    }
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String upi = req.getParameter("upi");
        if(!MRStringUtil.isNullOrEmpty(upi)) {
            // Slashes in the UPI become underscores, so upi "1/02/3" reads cert/1_02_3.pdf. The
            // canonical check still applies to the rest of the value.
            try (FileInputStream input = new FileInputStream(fileInCertDir("cert/" + upi.replace("/", "_") + ".pdf"))) {
                assertLoggedInUser(req, resp);
                try (ServletOutputStream out = resp.getOutputStream()) {
                    resp.setContentType("application/pdf");
                    byte[] buffer = new byte[4096];
                    int len;
                    // Copies in 4096-byte chunks until read returns -1 at end of file.
                    while ((len = input.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            } catch (Exception ex) {
                throw new ServletException(ex);
            }
            return;
        }
        String file = req.getParameter("file");
        if(!MRStringUtil.isNullOrEmpty(file)) {
            // The file value is a path relative to the working directory, for example
            // "cert/batch.zip", and it must resolve inside cert.
            try (FileInputStream input = new FileInputStream(fileInCertDir(file))) {
                assertLoggedInUser(req, resp);
                try (ServletOutputStream out = resp.getOutputStream()) {
                    // Only a literal ".pdf" suffix is shown inline. Anything else is sent as an
                    // attachment named after the last path element, so "cert/batch.zip" downloads
                    // as batch.zip.
                    if(file.substring(file.length() - 4).equals(".pdf"))
                        resp.setContentType("application/pdf");
                    else {
                        resp.setContentType("application/zip, application/octet-stream");
                        resp.setHeader("content-disposition", "attachment; filename=\"" + new File(file).getName() + "\"");
                    }
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = input.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            } catch (Exception ex) {
                throw new ServletException(ex);
            }
            return;
        }
        WelratiaWorker.StatusInfoRet ret = new WelratiaWorker.StatusInfoRet();
        try {
            String userName = assertLoggedInUser(req, resp);
            String wid = req.getParameter("wid");
            String ind = req.getParameter("err_index");
            String cnt = req.getParameter("err_count");
            // An absent err_index or err_count becomes -1 before being passed to getStatus. A
            // non-numeric value throws NumberFormatException, which is returned in error.
            int errIndex = ind == null ? -1 : Integer.parseInt(ind);
            int errCount = cnt == null ? -1 : Integer.parseInt(cnt);
            synchronized(worker) {
                ret.res = worker.get(wid).getStatus(errIndex, errCount);
                ret.error = null;
            }
        } catch (Exception ex) {
            Logger.getLogger(APICertificatePrintJob.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream responseStream = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(responseStream, "UTF-8"));
            GSONUtil.getAdapter(WelratiaWorker.StatusInfoRet.class).write(writer, ret);
            writer.close();
        }
    }
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.VoidRet ret = new GSONUtil.VoidRet();
        try (ServletInputStream requestStream = req.getInputStream()) {
            try (JsonReader reader = new JsonReader(new InputStreamReader(requestStream, "UTF-8"))) {
                try {
                    String userName = assertLoggedInUser(req, resp);
                    PrintPar data = GSONUtil.getAdapter(PrintPar.class).read(reader);
                    String[] upis;
                    // When no explicit UPI list is sent, the search parameters pick the parcels
                    // for this user.
                    if(data.upis == null)
                        upis = Repository2.getWorkFlowParcels(userName, data.search, 0, -1).toUPI();
                    else
                        upis = data.upis;
                    CertificateWorker aWorker = new CertificateWorker();
                    // The GUID is the only handle the client gets for later status and stop calls,
                    // which use it as wid.
                    String guid = UUID.randomUUID().toString();
                    aWorker.run(upis);
                    synchronized(worker) {
                        worker.put(guid, aWorker);
                    }
                    // On success the response carries the GUID in res. On any failure res is null
                    // and error starts with "Error: ".
                    ret.res = guid;
                    ret.error = null;
                } catch (Exception ex) {
                    Logger.getLogger(APICertificatePrintJob.class.getName()).log(Level.SEVERE, null, ex);
                    ret.error = "Error: " + ex.getMessage();
                    ret.res = null;
                }
            }
        }
        try (ServletOutputStream responseStream = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(responseStream, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.VoidRet.class).write(writer, ret);
            writer.close();
        }
    }
}
