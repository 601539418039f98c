package app.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lib.io.FileCopier;

/**
 * Writes one file as the answer to a request. Subclasses choose the file, whether it is sent as
 * an attachment and under which name; the content type, the reset of the response and the cache
 * headers have defaults they may replace.
 */
public abstract class FileResponseHandler {

	/**
	 * Sends the file with its type, length, disposition and cache headers. A missing file, or one
	 * getFile rejects, answers 404.
	 * 
	 * @param cacheDuration how long clients may keep the file, in seconds; 0 or less for no caching
	 */
	public void respond(HttpServletRequest request, HttpServletResponse response, long cacheDuration) throws IOException {
		File file;
		try {
			file = getFile(request);
		} catch (IllegalArgumentException e) {
			file = null;
		}
		if (file == null || !file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resetResponse(response);
		response.setContentType(getContentType(request, file));
		response.setContentLengthLong(file.length());
		String name = getAttachmentName(request, file);
		if (name == null) {
			name = file.getName();
		}
		String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		response.setHeader("Content-Disposition", (isAttachment(request, file.getName()) ? "attachment" : "inline")
				+ "; filename=\"" + name.replaceAll("[\"\\\\\r\n]", "_") + "\"; filename*=UTF-8''" + encoded);
		setCacheHeaders(response, cacheDuration);
		try (InputStream in = new FileInputStream(file)) {
			OutputStream out = response.getOutputStream();
			FileCopier.copy(in, out);
			out.flush();
		}
	}

	/** Clears what was written to the response so far. */
	protected void resetResponse(HttpServletResponse response) {
		response.reset();
	}

	/**
	 * @throws IllegalArgumentException when the request names no acceptable file
	 */
	protected abstract File getFile(HttpServletRequest request) throws IllegalArgumentException;

	/**
	 * The servlet container's type for the file name, or application/octet-stream when it knows
	 * none.
	 */
	protected String getContentType(HttpServletRequest request, File file) {
		String type = request.getServletContext() == null ? null : request.getServletContext().getMimeType(file.getName());
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * @param file the name of the file sent
	 */
	protected abstract boolean isAttachment(HttpServletRequest request, String file);

	/** The name the client saves the file under; null for the file's own name. */
	protected abstract String getAttachmentName(HttpServletRequest request, File file);

	/**
	 * Lets clients keep the file for the duration, in seconds, or forbids keeping it when the
	 * duration is 0 or less.
	 */
	public void setCacheHeaders(HttpServletResponse response, long cacheDuration) {
		if (cacheDuration > 0) {
			response.setHeader("Cache-Control", "private, max-age=" + cacheDuration);
			response.setDateHeader("Expires", System.currentTimeMillis() + cacheDuration * 1000L);
		} else {
			response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
			response.setDateHeader("Expires", 0);
		}
	}
}
