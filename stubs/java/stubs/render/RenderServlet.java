/*
 * Replacement for the render server that renderServer.url names (RenderClient and its tasks):
 *   POST diagrams/export  {"xml": a web diagram's XML}: a zip of images/<n>.png, one picture for
 *                         each diagram n of the XML (DiagramXmlCodec reads it): its shapes laid
 *                         out in rows as named boxes, its connections as lines between them;
 *                         XML that can't be read answers 400, as the client expects
 *   POST api/render       {"html", "screenshot":{"maxSize"}} and GET api/render?url=...: a PNG
 *                         of the page as the JDK's HTML view (JEditorPane) draws it
 * Drawing is done with Java2D; a browser's rendering is not rebuilt.
 */
package stubs.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JEditorPane;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import common.diagram.Connection;
import common.diagram.DiagramDocument;
import common.diagram.DiagramNode;
import common.diagram.DiagramXmlCodec;
import common.diagram.FlowNode2;

@WebServlet("/stubs/render/*")
public class RenderServlet extends HttpServlet {

	private static final int BOX_WIDTH = 160, BOX_HEIGHT = 60, GAP = 40, COLUMNS = 4;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JsonObject params = JsonParser.parseString(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		if ("/diagrams/export".equals(request.getPathInfo())) {
			DiagramDocument document;
			try {
				document = DiagramXmlCodec.parse(params.get("xml").getAsString());
			} catch (RuntimeException e) {
				response.sendError(400, "Not a diagram: " + e.getMessage());
				return;
			}
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				int page = 1;
				for (Iterator<DiagramNode> diagrams = document.getNodes(); diagrams.hasNext(); page++) {
					zip.putNextEntry(new ZipEntry("images/" + page + ".png"));
					ImageIO.write(draw(diagrams.next()), "png", zip);
					zip.closeEntry();
				}
			}
			response.setContentType("application/zip");
			response.getOutputStream().write(zipped.toByteArray());
		} else if ("/api/render".equals(request.getPathInfo()) && params.has("html")) {
			int maxSize = params.has("screenshot") ? params.getAsJsonObject("screenshot").get("maxSize").getAsInt() : 1200;
			screenshot(params.get("html").getAsString(), maxSize, response);
		} else {
			response.sendError(404);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String url = request.getParameter("url");
		if (!"/api/render".equals(request.getPathInfo()) || url == null) {
			response.sendError(404);
			return;
		}
		try (InputStream in = new URL(url).openStream()) {
			screenshot(new String(in.readAllBytes(), StandardCharsets.UTF_8), 1200, response);
		}
	}

	/** The shapes of one diagram in rows of COLUMNS boxes, each with its name (or type), and its connections. */
	static BufferedImage draw(DiagramNode diagram) {
		List<FlowNode2> shapes = new ArrayList<>();
		diagram.getFlowNodes().forEachRemaining(shapes::add);
		Map<FlowNode2, Rectangle> boxes = new HashMap<>();
		for (int i = 0; i < shapes.size(); i++) {
			boxes.put(shapes.get(i), new Rectangle(GAP + (i % COLUMNS) * (BOX_WIDTH + GAP), GAP + (i / COLUMNS) * (BOX_HEIGHT + GAP),
					BOX_WIDTH, BOX_HEIGHT));
		}
		int columns = Math.max(1, Math.min(COLUMNS, shapes.size())), rows = Math.max(1, (shapes.size() + COLUMNS - 1) / COLUMNS);
		BufferedImage image = new BufferedImage(GAP + columns * (BOX_WIDTH + GAP), GAP + rows * (BOX_HEIGHT + GAP), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setStroke(new BasicStroke(2));
		g.setColor(Color.GRAY);
		for (Iterator<Connection> connections = diagram.getConnections(); connections.hasNext();) {
			Connection connection = connections.next();
			Rectangle from = boxes.get(connection.getSource()), to = boxes.get(connection.getTarget());
			if (from != null && to != null) g.drawLine((int) from.getCenterX(), (int) from.getCenterY(), (int) to.getCenterX(), (int) to.getCenterY());
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
		for (FlowNode2 shape : shapes) {
			Rectangle box = boxes.get(shape);
			g.setColor(new Color(0xE8F0FE));
			g.fillRoundRect(box.x, box.y, box.width, box.height, 16, 16);
			g.setColor(new Color(0x3367D6));
			g.drawRoundRect(box.x, box.y, box.width, box.height, 16, 16);
			String label = shape.getName() != null ? shape.getName() : String.valueOf(shape.getType());
			g.setColor(Color.BLACK);
			g.drawString(label, box.x + 8, box.y + box.height / 2 + 5);
		}
		g.dispose();
		return image;
	}

	private static void screenshot(String html, int maxSize, HttpServletResponse response) throws IOException {
		JEditorPane view = new JEditorPane("text/html", html);
		view.setSize(new Dimension(Math.min(maxSize, 1024), Short.MAX_VALUE));
		Dimension size = view.getPreferredSize();
		view.setSize(Math.min(maxSize, Math.max(1, size.width)), Math.min(maxSize, Math.max(1, size.height)));
		BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		view.print(g);
		g.dispose();
		response.setContentType("image/png");
		ImageIO.write(image, "png", response.getOutputStream());
	}
}
