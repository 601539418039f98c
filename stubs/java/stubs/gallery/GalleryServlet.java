/*
 * Replacement for the public gallery that gallery.url names (GalleryPublisher through GalleryTarget).
 * It holds the private half of the stand-in key pair whose public half instance.properties gives as
 * gallery.key (made for this replacement, guarding nothing), and reads what the publisher encrypts:
 *   POST   publish-gallery    form field "ejson": a published entry {galleryId, name, type, kind, ...},
 *                             kept as <data folder>/stubs/gallery/items/<galleryId>.json
 *   DELETE publish-gallery    the encrypted gallery id: that entry is removed
 *   POST   servlet/AppTypes   form field "ejson": the apps and their types [{kind, app, type}],
 *                             kept as apptypes.json
 *   GET    /stubs/gallery/    {"items": the entries, "appTypes": the types}
 * A payload that doesn't decrypt answers 400.
 */
package stubs.gallery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import common.paths.UserFolders;
import common.util.Decryptor;

@WebServlet("/stubs/gallery/*")
public class GalleryServlet extends HttpServlet {

	private static final Key KEY = Decryptor.loadKey("PRI" +
			"MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDe05k1KeeiD2L5ORj5Yh8slHmHUFXNv7JB8No/mlhtpZFUv9DI" +
			"JsY7lPNu5B4pXpgKhDkS+z2JXpZ7tx4H2snkYq0qGN4MoV228Dr7cAuvgyCw4WJbdQKxSoMk3bufnHOjzJvibKEFCih7IxTRPfIZ" +
			"HgVosMFXVlWAlD6ulXIl68VNh96RHXZqI/27FFaRlAYICk9IZnr1/TE5Oba1OkUhx3fM8CZ3IRrjGpQrS8ST9xKhkN8HAD5yXzt0" +
			"IU1xepj2eeIZ/UbV8NFEhqbPtsg/Ey1FLJvw4sE4LloHfh979LSj6MGTdtac3fITbni3/JicBxn3Epw4fwLAQzBQZb5DAgMBAAEC" +
			"ggEATLL8LQsQEr4GHPA08v596Yvv6w5RgqFl/AGqNjNsFc3kYQ4nkQWbvX2Pb4+w/B916UTLGogFjgfTd6E4Ao8iaG042uE1aZaP" +
			"2f0F6G+QbikOMyRZhU6ZDyqtSp7SSuYA/hRbYgxvPntZJM2WCFIwx8mIJhmVa3kptDkS/GgvovJJAM9yCqSxKFml7gFAaXCaKfg+" +
			"8NaOaFGkdEYA/piEa1/Xz5QupxQ4EAwLgIoSPy/IIKOCPvhx+r/1G5t6plEXW5g66Bpt33z1TFpr0whJuMDa8VEyLHbMMijbO3MV" +
			"HGWQjX9lcgHKJoLPt3cMAJvDQs7GGRZGRIqc6mssXx4R7QKBgQD0JNJFWmM6BSZJKhWfHkt7WdeZKgmwDX/NGKOUumRgM5s//86y" +
			"P5AARYGeCKe9eRxqQTlO19zKQR5s+aVo6cxBHufX0xK1ykF9Vek/vCBAWCaAjcI8yRiDG3a3cPxkQYZHvZJuPwQEDL5NZcj/nFOI" +
			"NzF/WQiw/tCugZZBVUIbtwKBgQDppcMiC2iSAWDLlx2FviLrx/iWKTHGMcJlmQyA5rzTZJD3QNIarpD147v520misUT8ypa00Qw8" +
			"YpLOG+DK/jd3ztwThabBWEa6QvhBQNURfO+7Fkv+EydL8Ma2Z3nX9828A3aPmJHNL6h2DQC/YtnM+RZ7rYfUXzpj012A8G7J1QKB" +
			"gBUm84jKsfoe5BhGqyTkDQoc2I8Ok1RLdx0f21xRYczr67F5ykCrPSCo5Pf6K/5AdfPGvt5T2W80gRxT7L7QMsAZm2CZiu9xHIdt" +
			"YA4DkI/Ck2Nj5MY7bgI96OUvxs4w1x90DzG6B/EJ4Zr3DJkIxDvy/DjaT+R1z0KvO4NhjZ61AoGBAM+QqAqdkfdra/9RrzN6V3GZ" +
			"Q/i6ffJxkB5L2fTFhuhRRguxtTVo8XTQLNVp/z+eNghRPZNCx5j5hSu/TnNnZgV0asSZDixjbOnZxsvJeb/AewR8aWQ8xcNMEmxG" +
			"/tJi3Y1ykig9RQHAnerJ4GkluxHCEzwqTCnZs3itdDqw3etFAoGAEqxvftwyQwLsMTIp3hI9zf9f+/OcACobvT8JdYbGC03ggnfI" +
			"L7Ko/qWlE2Z2CfazrBIaOqwl3vn8HeGXQnUiwfDo+xYmFG2jhORKJX/O+Eux3cl8Clf+FzHzpjP/f0C8zZV7WcwS0CPjps/NzrQ/" +
			"Ykvm5xAOInCOo5Urm4AqB48=");

	private static final ObjectMapper JSON = new ObjectMapper();

	private static File folder() {
		return new File(UserFolders.getDataFolder(), "stubs/gallery");
	}

	private static File item(String galleryId) {
		if (galleryId == null || !galleryId.matches("[A-Za-z0-9_.\\-]+")) {
			throw new IllegalArgumentException("Bad gallery id: " + galleryId);
		}
		return new File(folder(), "items/" + galleryId + ".json");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String content = new Decryptor().decrypt(request.getParameter("ejson"), KEY);
		if (content == null) {
			response.sendError(400, "The payload doesn't decrypt");
			return;
		}
		File file;
		if ("/publish-gallery".equals(request.getPathInfo())) {
			file = item(String.valueOf(JSON.readValue(content, Map.class).get("galleryId")));
		} else if ("/servlet/AppTypes".equals(request.getPathInfo())) {
			JSON.readValue(content, List.class);
			file = new File(folder(), "apptypes.json");
		} else {
			response.sendError(404);
			return;
		}
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String galleryId = new Decryptor().decrypt(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8), KEY);
		if (!"/publish-gallery".equals(request.getPathInfo()) || galleryId == null) {
			response.sendError(galleryId == null ? 400 : 404);
			return;
		}
		if (!item(galleryId).delete()) {
			response.sendError(404, "Not published: " + galleryId);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		List<Object> items = new ArrayList<>();
		File[] files = new File(folder(), "items").listFiles();
		for (File file : files == null ? new File[0] : files) items.add(JSON.readValue(file, Map.class));
		File types = new File(folder(), "apptypes.json");
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("items", items);
		answer.put("appTypes", types.isFile() ? JSON.readValue(types, List.class) : List.of());
		response.setContentType("application/json");
		JSON.writeValue(response.getOutputStream(), answer);
	}
}
