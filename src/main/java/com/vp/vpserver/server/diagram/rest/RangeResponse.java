package com.vp.vpserver.server.diagram.rest;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a file with support for a single HTTP byte range ("Range: bytes=first-last", "bytes=first-"
 * or "bytes=-suffixLength"), as media players and PDF viewers ask for. Without a usable range, or
 * with several ranges, the whole file is sent with 200.
 */
public class RangeResponse {

	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Answers the request from the file: 206 with Content-Range for a satisfiable range, 416 for a
	 * range outside the file, else 200 with the whole file. The content type is taken from the
	 * context's MIME mapping when the response has none yet. HEAD requests get the headers only.
	 */
	public static void serve(ServletContext context, HttpServletRequest request, HttpServletResponse response, File file) throws IOException {
		long length = file.length();
		if (response.getContentType() == null) {
			String mimeType = context == null ? null : context.getMimeType(file.getName());
			response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
		}
		response.setHeader("Accept-Ranges", "bytes");
		response.setDateHeader("Last-Modified", file.lastModified());

		long first = 0;
		long last = length - 1;
		String range = request.getHeader("Range");
		if (range != null && isRangeCurrent(request, file)) {
			long[] bounds = parseRange(range, length);
			if (bounds == null) {
				response.setHeader("Content-Range", "bytes */" + length);
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
			if (bounds.length == 2) {
				first = bounds[0];
				last = bounds[1];
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
			}
		}
		long count = last - first + 1;
		response.setContentLengthLong(Math.max(count, 0));
		if ("HEAD".equalsIgnoreCase(request.getMethod()) || count <= 0) {
			return;
		}

		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(first);
			OutputStream out = response.getOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			long remaining = count;
			while (remaining > 0) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (read < 0) {
					break;
				}
				out.write(buffer, 0, read);
				remaining -= read;
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	/**
	 * An If-Range date older than the file means the client's copy is stale, so the whole file is
	 * sent instead of a part. An If-Range entity tag never matches, as no tags are issued here.
	 */
	private static boolean isRangeCurrent(HttpServletRequest request, File file) {
		String ifRange = request.getHeader("If-Range");
		if (ifRange == null) {
			return true;
		}
		if (ifRange.startsWith("\"") || ifRange.startsWith("W/")) {
			return false;
		}
		try {
			long since = request.getDateHeader("If-Range");
			return since >= 0 && file.lastModified() / 1000 <= since / 1000;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Returns {first, last} for one satisfiable range, an empty array when the header is not a
	 * single byte range (the whole file is then sent) and null when the range lies outside the
	 * file.
	 */
	private static long[] parseRange(String header, long length) {
		if (!header.startsWith("bytes=")) {
			return new long[0];
		}
		String spec = header.substring("bytes=".length()).trim();
		if (spec.indexOf(',') >= 0) {
			return new long[0];
		}
		int dash = spec.indexOf('-');
		if (dash < 0) {
			return new long[0];
		}
		try {
			String start = spec.substring(0, dash).trim();
			String end = spec.substring(dash + 1).trim();
			long first;
			long last;
			if (start.isEmpty()) {
				// suffix range: the last n bytes
				long suffix = Long.parseLong(end);
				if (suffix <= 0) {
					return null;
				}
				first = Math.max(length - suffix, 0);
				last = length - 1;
			} else {
				first = Long.parseLong(start);
				last = end.isEmpty() ? length - 1 : Long.parseLong(end);
				if (last < first) {
					// not a valid range, so it is ignored
					return new long[0];
				}
				last = Math.min(last, length - 1);
			}
			if (first < 0 || first >= length || last < first) {
				return null;
			}
			return new long[] { first, last };
		} catch (NumberFormatException e) {
			return new long[0];
		}
	}
}
