/*
 * What the replacements of outside services that only take what this server sends have in common
 * (the publish server, the instance manager): every request but a GET is kept as it came, one JSON
 * file {method, path, contentType, body} a request in <data folder>/stubs/<service>, numbered in
 * arrival order, and answered 200. A GET of the service's address lists what it has kept.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import common.paths.UserFolders;

public abstract class RecordingServlet extends HttpServlet {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final String service;

	protected RecordingServlet(String service) {
		this.service = service;
	}

	/** The requests kept so far, oldest first. */
	public static synchronized List<Map<?, ?>> received(String service) throws IOException {
		List<Map<?, ?>> requests = new ArrayList<>();
		File[] files = folder(service).listFiles((dir, name) -> name.endsWith(".json"));
		if (files != null) {
			Arrays.sort(files, (a, b) -> Long.compare(number(a), number(b)));
			for (File file : files) requests.add(JSON.readValue(file, Map.class));
		}
		return requests;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		if ("GET".equals(request.getMethod())) {
			JSON.writeValue(response.getOutputStream(), received(service));
			return;
		}
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("method", request.getMethod());
		record.put("path", request.getPathInfo());
		record.put("contentType", request.getContentType());
		record.put("body", new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		synchronized (RecordingServlet.class) {
			File folder = folder(service);
			folder.mkdirs();
			JSON.writeValue(new File(folder, (received(service).size() + 1) + ".json"), record);
		}
		response.getWriter().write("{}");
	}

	private static File folder(String service) {
		return new File(UserFolders.getDataFolder(), "stubs/" + service);
	}

	private static long number(File file) {
		return Long.parseLong(file.getName().substring(0, file.getName().indexOf('.')));
	}
}
