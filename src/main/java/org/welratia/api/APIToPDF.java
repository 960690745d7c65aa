/*
 * Turns one of the program's certificate pages into a PDF download by running an external
 * converter command. GET validates the url parameter and runs the command configured as
 * htmltopdfcmd, in landscape, writing to a uniquely named temporary file. It streams that file
 * back as an attachment and then deletes it. Any failure is logged and rethrown as a
 * ServletException rather than sent as JSON.
 */
package org.welratia.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.welratia.launch.Main;
import org.welratia.util.MRStringUtil;

public class APIToPDF extends APIBase{

	/**
	 * The path is relative to the process working directory. Temporary PDFs go into its temp
	 * subfolder.
	 */
	static final String reportPath = "report_res";
	@Override
   @SuppressWarnings("UseSpecificCatch")
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
      	throws ServletException, IOException 
   {
      try
		{
			String url = request.getParameter("url");
			// This runs on every request, before validation, so the folders exist even when the
			// url is rejected.
			checkReportTempFilePath();
			// Locking on this shared constant lets only one conversion run at a time across all
			// requests.
			synchronized(reportPath)
			{
				String pdfPath = reportPath + "/temp/" + UUID.randomUUID().toString() + ".pdf";
				String	cmd = Main.getSettingString("htmltopdfcmd");
				if (MRStringUtil.isNullOrEmpty(cmd))
					throw new IllegalStateException("htmltopdfcmd not set");
				// only this program's own certificate pages (the ones CertificateWorker prints) are converted:
				// no local file, no other host, and no url starting with '-', which the converter would take as an option
				if (url == null || !url.matches("http://localhost:8085/pages/Certificate/\\w+\\.jsp(\\?.*)?"))
					throw new IllegalArgumentException("invalid url");
				
				// Because the command is passed as an argument array, no shell parses the url.
				String[] commandLine = new String[] {cmd, "-O","landscape",url,pdfPath};
				// Merging stderr into stdout and discarding both keeps the child process from
				// blocking on a full pipe while waitFor waits.
				Process proc = new ProcessBuilder(commandLine).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				int exitCode = proc.waitFor();
				if(exitCode == 0)
				{
					ServletOutputStream ostr = response.getOutputStream();
					response.setContentType("application/pdf");
					response.setHeader("content-disposition", "attachment; filename=\"report.pdf\"");
					try (FileInputStream fin = new FileInputStream(pdfPath))
					{
						IOUtils.copy(fin,ostr);
					}
					new File(pdfPath).delete();
					ostr.close();
				}
				else
				{
					// Removes any partial output before the error is raised. That error is then
					// wrapped in the ServletException below.
					new File(pdfPath).delete();
					throw new Exception("Error trying to generate pdf. \n" + commandLine[0] +" " + url +" " + pdfPath);
				}
			}
		} catch (Exception ex)
		{
			Logger.getLogger(APIToPDF.class.getName()).log(Level.SEVERE, null, ex);
			throw new ServletException(ex);
		}
   }
	/**
	 * mkdir creates only one level, so the parent folder must exist before temp is created.
	 */
	private void checkReportTempFilePath()
	{
		File flReportPath = new File(reportPath);
		if(!flReportPath.exists())
			flReportPath.mkdir();
		
		File tempPath = new File(reportPath + "/temp");
		if(!tempPath.exists())
			tempPath.mkdir();
	}
}
