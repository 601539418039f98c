package app.project;


import app.session.AuthHelper;
import com.vp.vpserver.client.rpc.AuthorizationException;

import app.install.AuthConfig;
import core.log.Log2;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@SuppressWarnings("serial")
public class UploadServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// Login is checked only when auth is enabled. A failed check returns 401 with no body.
		if (AuthConfig.isEnabled()) {
			try {
				AuthHelper.requireLogin(req, false);
			} catch (AuthorizationException e) {
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		}

		// Check that we have a file upload request
		boolean isMultipart = ServletFileUpload.isMultipartContent(req);
		// A non-multipart request gets an empty text/html response.
		resp.setContentType("text/html");
		if (isMultipart) {
			// Create a factory for disk-based file items
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);

			try {
				// Parse the request
				List /* FileItem */ items = upload.parseRequest(req);

				// Process the uploaded items
				Iterator iter = items.iterator();
				while (iter.hasNext()) {

					FileItem item = (FileItem) iter.next();
					try {
						// Only file parts are stored. The temp file names are written as the
						// response body.
						if (!item.isFormField()) {
							// Write to temp file
							File tmpFile = TempFileStore.getInstance().createTempFile(getServletContext());
							if (tmpFile != null) {
								item.write(tmpFile);
								TempFileStore.getInstance().keepPicture(req, tmpFile);
								// One stored name a line; the container closes the writer after the last file.
								PrintWriter output = resp.getWriter();
								output.println(tmpFile.getName());
							}
						}
					} finally {
						// Releases the item's storage even when writing it fails.
						item.delete();
					}
				}
			} catch (Exception e) {
				// Parse and write errors are logged and the client gets an error status.
				Log2.error(e);
				if (!resp.isCommitted()) {
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		}
	}
}
