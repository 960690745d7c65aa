/*
 * Produces a database backup file for download. POST creates a Downloader, stores it in a static
 * map under a random GUID, and starts it; the dump then runs on its own thread. GET with wid polls
 * that job's status by the same GUID. GET with get_file equal to the GUID streams the backup file,
 * but only once the job has reached status 3. Statuses used here are 2 while dumping, 3 when the
 * file is ready, and 4 on failure.
 */
package org.welratia.api;

import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.launch.Main;
import org.welratia.util.MRStringUtil;

public class APIDownloadData extends APIBase {
    static class Downloader extends WelratiaWorker {
        /**
         * Read once, when the class is initialized, from the pg_backup_cmd setting, so changing
         * the setting later has no effect on this class.
         */
        static String dumpCommand = null;
        static {
            dumpCommand = Main.getSettingString("pg_backup_cmd");
        }
        private String fileName = null;
        public void Run() {
            // Without a configured command the job goes straight to status 4 and no thread is
            // started.
            if(dumpCommand == null) {
                synchronized(this) {
                    updateStatus(4, "Database dump command not configured");
                }
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each job writes its own uniquely named file under tmp/. The name is assigned
                    // inside the thread, so fileName stays null until the thread starts.
                    fileName = "tmp/welratia-" + UUID.randomUUID().toString() + ".backup";
                    synchronized(Downloader.this) {
                        updateStatus(2, "Dumping postgresql database");
                    }
                    try {
                        // The command is run with the output file as its only argument, for
                        // example "<command> tmp/welratia-<uuid>.backup". No shell is involved, so
                        // the setting must name the program itself.
                        String[] cmd = new String[] {
                            dumpCommand,
                            fileName
                        };
                        // Standard error is merged into standard output and both are discarded, so
                        // only the exit code shows whether the dump worked.
                        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                        int exitCode = proc.waitFor();
                        // A nonzero exit code counts as failure and leads to status 4, with the
                        // code in the message.
                        if(exitCode != 0)
                            throw new Exception("Database dump command exited with " + exitCode);
                        updateStatus(3, "Database ready");
                    } catch (Exception ex) {
                        updateStatus(4, "Database dump failed.\n" + ex.getMessage());
                    }
                }
            }).start();
        }
    }
    /**
     * Maps job GUIDs to their Downloaders. The GUID sent back by doPost is the key for both the
     * wid and the get_file parameters.
     */
    static HashMap<String,Downloader> worker = new HashMap<>();
 
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        GSONUtil.StringRet ret = new GSONUtil.StringRet();
        try {
            String userName = assertLoggedInUser(req, resp);
            Downloader aWorker = new Downloader();
            String guid = UUID.randomUUID().toString();
            synchronized(worker) {
                worker.put(guid, aWorker);
            }
            // Run only starts the dump thread, so the GUID is returned before the dump finishes,
            // and clients must poll until status 3.
            aWorker.Run();
            ret.res = guid;
            ret.error = null;
        } catch (Exception ex) {
            Logger.getLogger(APICertificatePrintJob.class.getName()).log(Level.SEVERE, null, ex);
            ret.error = "Error: " + ex.getMessage();
            ret.res = null;
        }
        try (ServletOutputStream responseStream = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(responseStream, "UTF-8"));
            GSONUtil.getAdapter(GSONUtil.StringRet.class).write(writer, ret);
            writer.close();
        }
    }
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String file = req.getParameter("get_file");
        if(!MRStringUtil.isNullOrEmpty(file)) {
            Downloader d;
            synchronized(worker) {
                // For an unknown GUID the lookup returns null. The next dereference then throws,
                // and that exception is wrapped in a ServletException.
                d = worker.get(file);
            }
            try {
                // Any status other than 3, including 2 while the dump is still running, refuses
                // the download.
                if(d.status != 3)
                    throw new IllegalStateException("Backup file not ready");
                try (FileInputStream input = new FileInputStream(d.fileName)) {
                    try (ServletOutputStream out = resp.getOutputStream()) {
                        resp.setContentType("application/zip, application/octet-stream");
                        // The attachment name is the file's last path element, for example
                        // welratia-<uuid>.backup.
                        resp.setHeader("content-disposition", "attachment; filename=\"" + new File(d.fileName).getName() + "\"");
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = input.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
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
            synchronized(worker) {
                // Both error-window arguments are -1, so this status call gets the same values a
                // caller of the other endpoints gets when it omits err_index and err_count.
                ret.res = worker.get(wid).getStatus(-1, -1);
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
}
