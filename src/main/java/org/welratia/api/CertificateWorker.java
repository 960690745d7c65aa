/*
 * Produces certificate PDFs for a list of UPIs on a background thread by running an external
 * HTML-to-PDF command once per UPI against a local certificate page. When only one PDF succeeds,
 * that PDF is the result; when several succeed, they are zipped into a single archive under cert/.
 * getStatus wraps the inherited status with that file name, which stays null until a run ends with
 * at least one PDF. run refuses to start while status is 1 or 2 and clears the previous file name
 * and stop flag on each new start.
 */
package org.welratia.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.welratia.launch.Main;
import org.welratia.util.CommonStorage;
import org.welratia.util.MRStringUtil;

public class CertificateWorker extends WelratiaWorker {

    /**
     * Result path written by the worker thread and read by getStatus; it is null while running,
     * after a failure, or when no PDF was produced.
     */
    String fileName = null;

    /**
     * Copies every field of an inherited status snapshot so the file name can travel in the same
     * reply.
     */
    public static class CertificateStatusInfo extends StatusInfo {
        public String fileName;

        public CertificateStatusInfo(StatusInfo status, String fileName) {
            super();
            this.status = status.status;
            this.progress = status.progress;
            this.status_message = status.status_message;
            this.errorList = status.errorList;
            this.errorCount = status.errorCount;

            this.fileName = fileName;
        }
    }

    /**
     * Entries are named by base name only, without folders, and are copied in 1 KB chunks; an
     * IOException is printed and then rethrown, so the caller still sees it.
     */
    public static void zipFiles(ArrayList<String> files, String zipFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream zos = new ZipOutputStream(fos)) {
            byte[] buffer = new byte[1024];

            for (int i = 0; i < files.size(); i++) {
                File srcFile = new File(files.get(i));
                try (FileInputStream fis = new FileInputStream(srcFile)) {
                    zos.putNextEntry(new ZipEntry(srcFile.getName()));
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                }
            }

        } catch (IOException ioe) {
            System.out.println("Error creating zip file: " + ioe);
            throw ioe;
        }
    }

    public void run(String[] upis) {
        synchronized (this) {
            if (status == 1 || status == 2) {
                throw new IllegalStateException("Certificate printing is already started.");
            }

            final String certUrl;
            // The first two characters of the current woreda id choose the certificate page, and
            // any prefix without its own case uses the same page as "03"; an id shorter than two
            // characters throws here, before status changes.
            switch (CommonStorage.getCurrentWoredaId().substring(0, 2)) {
                case "01":
                    certUrl="http://localhost:8085/pages/Certificate/tigray.jsp";
                    break;
                case "03":
                    certUrl="http://localhost:8085/pages/Certificate/amhara.jsp";
                    break;
                case "04":
                    certUrl="http://localhost:8085/pages/Certificate/oromia.jsp";
                    break;
                case "07":
                    certUrl="http://localhost:8085/pages/Certificate/snnp.jsp";
                    break;
                default:
                    certUrl="http://localhost:8085/pages/Certificate/amhara.jsp";
                    break;
            };

            status = 1;
            status_message = "Initializaing";
            progress = 0;
            errorList = new ArrayList<>();
            fileName = null;
            stopRequested = false;

            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        synchronized (CertificateWorker.this) {
                            status = 2;
                            status_message = "Running";
                        }
                        int i = 0;
                        int success = 0;

                        // The command setting is read on every run; if it is missing, the thread
                        // ends with status 4 and this message.
                        String setting = Main.getSettingString("htmltopdfcmd");
                        if (MRStringUtil.isNullOrEmpty(setting)) {
                            throw new IllegalStateException("htmltopdfcmd not set");
                        }


                        ArrayList<String> files = new ArrayList<>();
                        for (String upi : upis) {
                            // A stop request leaves the loop early, but the PDFs already made are
                            // still returned and the run ends at status 3.
                            if (stopRequested) break;
                            // Slashes are replaced so that the UPI forms one file name under
                            // cert/; for example, a UPI of a/b/c is written to cert/a_b_c.pdf.
                            String fn = "cert/" + upi.replace("/", "_") + ".pdf";
                            String[] cmd = {setting, "-O", "landscape",certUrl + "?upi=" + upi, fn};
                            // Merged output is discarded so the child cannot stall on a full pipe,
                            // and waitFor blocks this thread until each PDF is done, so UPIs are
                            // processed one at a time.
                            Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

                            int exitCode = proc.waitFor();
                            // A non-zero exit counts as an error for that UPI only, and its file
                            // is left out of the result.
                            if (exitCode != 0) {
                                errorList.add(upi + ": pdf command exited with " + exitCode);
                                System.out.println(upi + ": pdf command exited with " + exitCode);
                            } else {
                                files.add(fn);
                                success++;
                            }

                            i++;

                            progress = ((double) i) / upis.length;
                            status_message = i + " of " + upis.length + " done. " + errorList.size() + " errors " + success + " ok";
                        }
                        
                        // When no PDF succeeded, fileName stays null.
                        if( files.size() == 1){
                            fileName = files.get(0);
                        }else if( files.size() > 1){
                            // The local variable shadows the field, hence the explicit
                            // CertificateWorker.this assignment; the random UUID keeps archives
                            // from different runs apart.
                            String fileName = "cert/certificate-" + UUID.randomUUID().toString() + ".zip";
                            zipFiles(files, fileName);
                            CertificateWorker.this.fileName = fileName;
                        }

                        synchronized (CertificateWorker.this) {
                            status = 3;
                            status_message = i + " records processed. " + errorList.size() + " errors " + success + " ok";
                        }

                    } catch (Exception ex) {
                        status = 4;
                        status_message = "Error\n" + ex.getMessage();
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public StatusInfo getStatus(int errorIndex, int errorCount) {
        return new CertificateStatusInfo(super.getStatus(errorIndex, errorCount), fileName);
    }
}
