/*
 * Sends a log file from a remote host to the browser. GET and POST both read ip, instance and file
 * from the query string and have AppLogFileOperate.copyAppLogFile copy the file into
 * WEB-INF/downloadroot. The local copy is then streamed back with a content type chosen from its
 * name. Any failure after parsing ends in a 204 response.
 */
package com.caltarex.mgmt.servlet.hosts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet {

	private static final String contType_GZIP = "application/x-gzip";
	private static final String contType_TEXT = "text/plain";
	private static final String contType_UNKNOWN = "application/unknown";
	private static final String downloadStr = "downloadroot";
	/**
	 * The size of each read and write in doDownloadFile.
	 */
	private static int BUFFERSIZE = 4096;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		performDownload(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		performDownload(request, response);
	}

	public void performDownload(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		request.getRequestURI();
		String queryStr = request.getQueryString();

		// Parameters are taken by position, not by name, in the order ip, instance, file; with
		// fewer than three, nothing is written.
		String[] params = queryStr.split("&");
		if (params == null || params.length < 3) {
			return;
		}
		try {
			// Each value is the text between the first and second = of its part, taken without URL
			// decoding; a part with no = throws and becomes the 204 below.
			String ip = params[0].split("=")[1];
			String instance = params[1].split("=")[1];
			String file = params[2].split("=")[1];

			boolean copyFlag = AppLogFileOperate.copyAppLogFile(ip, instance,
					file, getServletContext().getRealPath("/WEB-INF")
							+ "/downloadroot" + "/");
			String fileName = file;
			// Only the last path segment names the local copy, since scp keeps just the file name:
			// zip/a.log is read back as a.log.
			if (fileName.lastIndexOf(File.separator) != -1) {
				fileName = fileName.substring(fileName
						.lastIndexOf(File.separator) + 1, fileName.length());
			}
			if (copyFlag == false) {
				throw new Exception("Copy log failed.");
			}
			// gz is tested first, so a.log.gz is sent as a gzip attachment; a name with log but no
			// gz is shown inline as text; anything else is an attachment of unknown type.
			if (fileName.indexOf("gz") != -1) {
				response.setContentType(contType_GZIP);
				response.setHeader("Content-Disposition", "attachment;filename="
						+ fileName);
			} else if (fileName.indexOf("log") != -1) {
				response.setContentType(contType_TEXT);
			} else {
				response.setContentType(contType_UNKNOWN);
				response.setHeader("Content-Disposition", "attachment;filename="
						+ fileName);
			}
			String filePath = getServletContext().getRealPath("/WEB-INF")
					+ "/" + downloadStr + "/" + fileName;
			File desFile = new File(filePath);
			response.setContentLength((int) desFile.length());
			doDownloadFile(response, desFile);
		} catch (Exception e) {
			e.printStackTrace();
			// 204 means No Content, so the browser gets neither a file nor an error page.
			response.sendError(204);
		}
	}

	private void doDownloadFile(HttpServletResponse response, File downloadFile)
			throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			// length() is 0 for a missing file as well as an empty one, so neither sends a body.
			if (downloadFile == null || downloadFile.length() <= 0) {
				return;
			}
			byte[] buff = new byte[BUFFERSIZE];
			is = new BufferedInputStream(new FileInputStream(downloadFile));
			os = new BufferedOutputStream(response.getOutputStream());

			int bytesRead = 0;
			for (int count = 0; (bytesRead = is.read(buff)) != -1; count++) {
				os.write(buff, 0, bytesRead);

			}
			// The streams are closed here and again in finally; the second close only matters when
			// the copy threw.
			os.flush();
			os.close();
			is.close();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {

				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {

				}
			}
		}
	}
}
