/*
 * Replacement for the link preview (embed) service that embed.url names, which
 * WDAssetResource.oembedFitSizeThumbnail asks at api/v1?url=...: it reads the page at the address,
 * with the JDK's HTML parser, for its title, its description and its preview picture (og:image, else
 * the first img), whose size it reads with ImageIO, and answers
 * {"meta":{"title","description"},"links":{"thumbnail":[{"href","media":{"width","height"}}]}}.
 */
package stubs.embed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import com.fasterxml.jackson.databind.ObjectMapper;

@WebServlet("/stubs/embed/*")
public class EmbedServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String address = request.getParameter("url");
		if (!"/api/v1".equals(request.getPathInfo()) || address == null) {
			response.sendError(404);
			return;
		}
		URL page = new URL(address);
		Map<String, String> found = new LinkedHashMap<>();
		try (Reader in = new InputStreamReader(page.openStream(), StandardCharsets.UTF_8)) {
			new ParserDelegator().parse(in, new HTMLEditorKit.ParserCallback() {
				private boolean inTitle;

				@Override
				public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
					handleStartTag(tag, attributes, pos);
				}

				@Override
				public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
					inTitle = tag == HTML.Tag.TITLE;
					Object name = attributes.getAttribute(HTML.Attribute.NAME);
					Object property = attributes.getAttribute("property");
					Object content = attributes.getAttribute(HTML.Attribute.CONTENT);
					if (tag == HTML.Tag.META && content != null) {
						if ("description".equals(name) || "og:description".equals(property)) found.putIfAbsent("description", content.toString());
						if ("og:title".equals(property)) found.put("title", content.toString());
						if ("og:image".equals(property)) found.put("image", content.toString());
					} else if (tag == HTML.Tag.IMG && attributes.getAttribute(HTML.Attribute.SRC) != null) {
						found.putIfAbsent("img", attributes.getAttribute(HTML.Attribute.SRC).toString());
					}
				}

				@Override
				public void handleText(char[] text, int pos) {
					if (inTitle) found.putIfAbsent("title", new String(text).trim());
				}
			}, true);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("title", found.get("title"));
		meta.put("description", found.get("description"));
		answer.put("meta", meta);
		String image = found.containsKey("image") ? found.get("image") : found.get("img");
		if (image != null) {
			URL href = new URL(page, image);
			Map<String, Object> thumbnail = new LinkedHashMap<>();
			thumbnail.put("href", href.toString());
			BufferedImage picture = ImageIO.read(href);
			if (picture != null) thumbnail.put("media", Map.of("width", picture.getWidth(), "height", picture.getHeight()));
			answer.put("links", Map.of("thumbnail", List.of(thumbnail)));
		}
		response.setContentType("application/json");
		new ObjectMapper().writeValue(response.getOutputStream(), answer);
	}
}
