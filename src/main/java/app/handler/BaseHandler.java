package app.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.request.RequestContext;

/**
 * A handler of one kind of request from the desktop client: it reads the request's parameters
 * and writes its answer into the response.
 */
public abstract class BaseHandler {

	public abstract void handle(RequestContext context, HttpServletRequest request, HttpServletResponse response);

	/**
	 * Writes the whole stream as the response body and flushes it; the stream is closed.
	 */
	protected void writeResponse(HttpServletResponse response, InputStream in) throws IOException {
		OutputStream out = response.getOutputStream();
		writeStream(out, in);
		out.flush();
	}

	/**
	 * Copies the rest of the stream to out and closes the stream; out stays open.
	 */
	protected void writeStream(OutputStream out, InputStream in) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
