package app.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import app.request.RequestContext;
import app.servlet.ServletParams;
import core.log.Log2;

/**
 * A handler of SelriTia (mobile) requests. It reads the request's fields, from a form or a
 * multipart body, into a parameter table: each field's value (a String) by its name, and the
 * uploaded files under "fileparts", an array of tables each holding a file's stream under
 * "fileInputStream". Files kept on disk while the request is served are deleted afterwards.
 */
public abstract class SelriTiaBaseHandler extends BaseHandler {

	@Override
	public void handle(RequestContext ctx, HttpServletRequest req, HttpServletResponse res) {
		List<FileItem> items = Collections.emptyList();
		try {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			if (ServletFileUpload.isMultipartContent(req)) {
				items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req);
				List<Hashtable<String, Object>> parts = new ArrayList<Hashtable<String, Object>>();
				for (FileItem item : items) {
					if (!item.isFormField()) {
						Hashtable<String, Object> part = new Hashtable<String, Object>();
						part.put("fileInputStream", item.getInputStream());
						parts.add(part);
					} else if (item.getFieldName() != null) {
						params.put(item.getFieldName(), item.getString("UTF-8"));
					}
				}
				if (!parts.isEmpty()) {
					params.put("fileparts", parts.toArray(new Hashtable<?, ?>[parts.size()]));
				}
			} else {
				for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
					if (parameter.getValue().length > 0) {
						params.put(parameter.getKey(), parameter.getValue()[0]);
					}
				}
			}
			handle(ctx, req, res, ctx.getServletParams(), params);
		} catch (FileUploadException | IOException e) {
			Log2.debug(e);
			try {
				res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			} catch (IOException | IllegalStateException e2) {
				Log2.debug(e2);
			}
		} finally {
			for (FileItem item : items) {
				item.delete();
			}
		}
	}

	/**
	 * Serves the request.
	 * 
	 * @param sc the settings of the servlet that handed the request over
	 * @param params the request's fields, as {@link SelriTiaBaseHandler} describes them
	 */
	public abstract void handle(RequestContext ctx, HttpServletRequest req, HttpServletResponse res, ServletParams sc,
			Hashtable<String, Object> params);
}
