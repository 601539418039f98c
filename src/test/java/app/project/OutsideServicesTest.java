/*
 * Runs one server for the whole class and logs in as Admin once. Each test then drives a job that
 * reaches a service outside the server, through its REST endpoints or by calling its classes
 * directly, and checks what came back or what was stored. Stub answers are read back over HTTP or
 * through RecordingServlet.received. The helpers at the bottom build the fixtures: database rows
 * for a web diagram and its content, JSON bodies for asset uploads, and small DOCX, PPTX and EPUB
 * files made in memory. All tests share the one server, database and folder, so rows written by
 * one test are still there for the next.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.vp.vpserver.server.diagram.rest.WDAssetResource;
import com.vp.vpserver.server.diagram.rest.WDProjectResource;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.WebAsset;
import com.vp.vpserver.server.model.WebAssetCriteria;
import com.vp.vpserver.server.model.WebDiagram;
import com.vp.vpserver.server.model.WebDiagramCriteria;
import com.vp.vpserver.server.model.WebDiagramDAO;
import com.vp.vpserver.server.model.WebDiagramRevision;
import com.vp.vpserver.server.model.WebDiagramRevisionDAO;

import app.bpmn.ElementType;
import app.bpmn.GraphNode;
import app.bpmn.ModelIndex;
import app.workflow.convert.WorkflowLoader;
import app.publish.WebDiagramFiles;
import app.render.RenderClient;
import common.diagram.DiagramXmlCodec;
import stubs.RecordingServlet;

/** The jobs that reach outside services, against their replacements in stubs/, on the server as jetty:run starts it. */
public class OutsideServicesTest {

	@TempDir
	static Path folder;
	static WebApp app;
	/**
	 * A single logged-in session reused by every test that calls admin endpoints. Tests that act
	 * as anonymous visitors, or set headers of their own, take a fresh app.client() instead.
	 */
	static WebApp.Client admin;

	@BeforeAll
	static void start() throws Exception {
		// The server must be running before the lines below, since the password is read from it
		// and the login goes to it.
		app = WebApp.start(folder);
		app.pointSettingsHere();
		admin = app.login("Admin", app.password("Admin"));
	}

	@AfterAll
	static void stop() throws Exception {
		// Runs once after the last test, so every test works against the same server.
		app.close();
	}

	@Test
	void modelsCopiedByModelSyncerAreReadBackByWorkflowLoader() {
		// Every model written and read in this test goes through the content repository of the
		// running server.
		String repository = app.base + "/content-repository/";
		ModelWriter writer = new RepositoryModelWriter(repository, 1);
		// The two schema models come before the models that use their types. The user task schema
		// declares the assignee property that the loader has to read back at the end.
		writer.createModel("s1", 0, "_ModelSchema", "_WorkflowDiagram", JsonParser.parseString("{\"props\":[]}").getAsJsonObject());
		writer.createModel("s2", 0, "_ModelSchema", "_WorkflowUserTask",
				JsonParser.parseString("{\"props\":[{\"name\":\"assignee\",\"editorType\":\"text\"}]}").getAsJsonObject());
		writer.createModel("d1", 1, "_WorkflowDiagram", "Leave request", new JsonObject());
		writer.createModel("t1", 1, "_WorkflowUserTask", "Approve", JsonParser.parseString("{\"assignee\":\"bob\"}").getAsJsonObject());

		// The diagram names its task by the source id t1, both in its id and in its name
		// attribute.
		String xml = "<Diagram id=\"d1\" vpId=\"dv1\"><FlowNode id=\"t1\" vpId=\"tv1\" type=\"_WorkflowUserTask\" name=\"t1\"/></Diagram>";
		String copy = new ModelSyncer().convertDiagramXml(repository, 1, 2, xml, "_WorkflowDiagram");
		// Either attribute left as "t1" fails the check, so the copy must have replaced both. The
		// copy itself is printed as the failure message.
		assertFalse(copy.contains("\"t1\""), copy);

		// Reading the copy back must still reach the right models: the diagram name comes from d1,
		// and the single user task carries t1's assignee bob.
		ModelIndex model = WorkflowLoader.buildModel(DiagramXmlCodec.parse(copy), InstanceConfig.getCurrentOrganizationId(), repository);
		assertEquals("Leave request", model.model.getElementName());
		GraphNode[] tasks = model.getAllNodes();
		assertEquals(1, tasks.length);
		assertEquals(ElementType.UserTask, tasks[0].getElement().type);
		assertEquals("bob", tasks[0].getElement().getStringProperty("assignee"));
	}

	@Test
	void formOpensThroughItsCollectorWithItsSubmissionCount() throws Exception {
		WebDiagram form = diagram(null, 9, "{\"fields\":[]}");
		// The collector points at the form through the form's gallery id and allows at most 2
		// answers from one IP address.
		JsonObject collector = JsonParser.parseString("{\"formUuid\":\"" + form.getGalleryId() + "\",\"maxResponseCountByIp\":2}").getAsJsonObject();
		new RepositoryModelWriter(app.base + "/content-repository/", 0).createModel("c9", 0, "_FormCollector", "Survey", collector);
		WebApp.Client visitor = app.client();
		// The visitor submits once without logging in, so both counts read back below are 1.
		assertEquals(200, visitor.json("POST", "/content-repository/form/submit", "{\"collectorId\":\"c9\",\"answer\":\"yes\"}").status);

		// Opened by the collector's id rather than the form's. The answer joins the form's content
		// with the collector's limit and the counts.
		JsonObject opened = json(visitor.get("/rest/diagrams/form/collector/c9"));
		assertEquals(form.getGalleryId(), opened.get("formUuid").getAsString());
		assertEquals("{\"fields\":[]}", opened.get("content").getAsString());
		assertEquals(1, opened.get("submitCount").getAsInt());
		assertEquals(1, opened.get("submitCountByIp").getAsInt());
		assertEquals(2, opened.get("maxResponseCountByIp").getAsInt());
		assertEquals(app.base + "/content-repository/form/submit", opened.get("submitUrl").getAsString());
	}

	@Test
	void documentAndEbookBecomePdfsThatPublishLinksToAnOfficeDocumentWithAThumbnail() throws Exception {
		// The upload answers with two ids: assetId for the stored file and pdfAssetId for the
		// converted PDF. The PDF's extracted text must contain the text written into the document.
		JsonObject docx = json(admin.json("POST", "/rest/diagrams/assets/pdf", asset("report.docx", DOCX, docx("Quarterly figures"))));
		assertTrue(pdfText(admin.get("/rest/diagrams/assets/" + docx.get("pdfAssetId").getAsString()).bytes).contains("Quarterly figures"));
		JsonObject epub = json(admin.json("POST", "/rest/diagrams/assets/pdf", asset("tale.epub", "application/epub+zip", epub("Once upon a time"))));
		assertTrue(pdfText(admin.get("/rest/diagrams/assets/" + epub.get("pdfAssetId").getAsString()).bytes).contains("Once upon a time"));
		// a file that the converter can't read ends in an error, with no asset saved
		int assets = new WebAssetCriteria().listWebAsset().length;
		// The body has the DOCX content type but holds plain text. The asset count taken just
		// before must be unchanged afterwards.
		assertEquals(500, admin.json("POST", "/rest/diagrams/assets/pdf", asset("broken.docx", DOCX, "not a document".getBytes())).status);
		assertEquals(assets, new WebAssetCriteria().listWebAsset().length);

		// The uploaded document's asset id serves as the book's id through publish, update and
		// removal.
		String book = docx.get("assetId").getAsString();
		assertEquals(204, admin.json("POST", "/rest/diagrams/assets/publish?credia=true",
				"{\"id\":\"" + book + "\",\"type\":\"book\",\"assetPdfIdref\":\"" + docx.get("pdfAssetId").getAsString() + "\"}").status);
		assertEquals(204, admin.json("PATCH", "/rest/diagrams/assets/publish", "{\"id\":\"" + book + "\"}").status);
		assertEquals(204, admin.json("DELETE", "/rest/diagrams/assets/publish/" + book, null).status);
		// The whole list is compared, so the stub must hold exactly these three publish requests,
		// in this order.
		List<Map<?, ?>> published = RecordingServlet.received("publish");
		assertEquals(List.of("POST", "PATCH", "DELETE"), published.stream().map(r -> r.get("method")).toList());
		// The first request is form-encoded, with the ejson field first.
		assertTrue(published.get(0).get("body").toString().startsWith("ejson="));

		// The conversion also left an office-document diagram behind: an asset whose source is
		// webdiagram_uuid and whose sourceId is that diagram's gallery id.
		WebAssetCriteria office = new WebAssetCriteria();
		office.source.eq("webdiagram_uuid");
		WebAsset officeAsset = office.uniqueWebAsset();
		WebDiagramCriteria diagrams = new WebDiagramCriteria();
		diagrams.galleryId.eq(officeAsset.getSourceId());
		WebDiagram diagram = diagrams.uniqueWebDiagram();
		assertEquals("Document", diagram.getType());
		// Looked up for a draft diagram (no project) at revision 1.
		File thumbnail = WebDiagramFiles.getThumbnailPngFile(null, diagram.getDiagramId(), 1);
		// Polls up to 100 times at 200 ms each, about 20 seconds, because the thumbnail is written
		// after the request has answered. The loop ends as soon as the file has content.
		for (int i = 0; i < 100 && thumbnail.length() == 0; i++) Thread.sleep(200);
		// ImageIO.read returns null when no reader recognises the file, so a non-null result means
		// the bytes form a readable image.
		assertNotNull(javax.imageio.ImageIO.read(thumbnail));
	}

	@Test
	void presentationBecomesSlideVideos() throws Exception {
		JsonObject answer = json(admin.json("POST", "/rest/diagrams/assets/slide-video", asset("deck.pptx", PPTX, pptx("One", "Two"))));
		// One page for each of the two slides; the second page's video is fetched.
		assertEquals(2, answer.getAsJsonArray("pages").size());
		String video = answer.getAsJsonArray("pages").get(1).getAsJsonObject().get("assetVideoIdref").getAsString();
		byte[] mp4 = admin.get("/rest/diagrams/assets/" + video).bytes;
		// Bytes 4 to 7 of an MP4 file hold the type of its first box, which is ftyp.
		assertEquals("ftyp", new String(mp4, 4, 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	void bookPagesAreRenderedToItsPdf() throws Exception {
		// This local folder shadows the static @TempDir field. It is the id given to the book
		// folder asset.
		String folder = UUIDs();
		admin.json("POST", "/rest/diagrams/assets/folder", "{\"id\":\"" + folder + "\",\"name\":\"Guide\",\"type\":\"book-folder\"}");
		String pages = "{\"pages\":[{\"name\":\"Welcome\",\"items\":[{\"title\":{\"text\":\"Start here\"},\"t\":\"text\",\"value\":\"Read me\"}]},"
				+ "{\"name\":\"Second\",\"items\":[]}]}";
		// The content is Base64 in the body, so the only "{" that replace meets is the opening
		// one. That brace gains the type and parentId fields. The answer body is taken as the
		// book's asset id.
		String book = admin.json("POST", "/rest/diagrams/assets", asset("Guide", "application/json", "{}".getBytes()).replace("{", "{\"type\":\"book\",\"parentId\":\"" + folder + "\",")).body;
		admin.json("POST", "/rest/diagrams/assets", asset("Guide.vpinfoart", "application/json", pages.getBytes()).replace("{", "{\"type\":\"vpinfoart\",\"parentId\":\"" + folder + "\","));
		// The book's id is used as the failure message.
		assertEquals(202, admin.json("POST", "/rest/diagrams/assets/book/" + folder + "/pdf", "{\"title\":\"User guide\"}").status, book);

		// The book's asset file is JSON, and its assetPdfIdref names the PDF the request produced.
		String pdfId = json(Files.readString(WDAssetResource.getAssetFile(book, false).toPath())).get("assetPdfIdref").getAsString();
		try (PDDocument pdf = Loader.loadPDF(WDAssetResource.getAssetFile(pdfId, false))) {
			// The PDF has three pages for the two pages given. It must contain the title from the
			// request, the first page's item title and text, and the second page's name.
			assertEquals(3, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.contains("User guide") && text.contains("Start here") && text.contains("Read me") && text.contains("Second"), text);
		}
		// The same endpoint sent an empty body answers 204 instead of 202.
		assertEquals(204, admin.json("POST", "/rest/diagrams/assets/book/" + folder + "/pdf", "").status);
	}

	@Test
	void diagramPublishedToTheGalleryAndTakenOff() throws Exception {
		WebDiagram diagram = diagram(null, 7, "<Diagram id=\"g\"/>");
		// The path holds project id 0, which diagram() gives drafts, followed by the diagram id 7.
		assertEquals(204, admin.json("POST", "/rest/diagrams/gallery/0/7", "{\"author\":\"Ann\",\"tags\":[\"flow\"]}").status);
		JsonObject gallery = json(app.client().get("/stubs/gallery/"));
		// Only the first gallery item is checked, so the stub must hold just this diagram at this
		// point.
		JsonObject item = gallery.getAsJsonArray("items").get(0).getAsJsonObject();
		assertEquals(diagram.getGalleryId(), item.get("galleryId").getAsString());
		assertEquals("Ann", item.get("author").getAsString());
		assertEquals("<Diagram id=\"g\"/>", item.get("content").getAsString());

		assertEquals(204, admin.json("POST", "/rest/diagrams/gallery/types", null).status);
		assertEquals(204, admin.json("DELETE", "/rest/diagrams/gallery/" + diagram.getGalleryId(), null).status);
		// Removing by gallery id must leave the stub's gallery empty.
		assertEquals(0, json(app.client().get("/stubs/gallery/")).getAsJsonArray("items").size());
	}

	@Test
	void diagramThumbnailIsRenderedByTheRenderServer() throws Exception {
		// The project row must exist before the diagram and the export refer to project 41.
		TWProject project = TWProjectDAO.createTWProject();
		project.setProjectId(41);
		project.setTwId("p-render");
		TWProjectDAO.save(project);
		diagram(project, 3, "<Diagram id=\"r\"><FlowNode id=\"a\" name=\"Order\"/><FlowNode id=\"b\" name=\"Ship\"/>"
				+ "<Connection id=\"c\" from=\"a\" to=\"b\"/></Diagram>");
		// get() waits on what scheduleExport returns, so the thumbnail file is complete before it
		// is read.
		RenderClient.instance.scheduleExport(0, InstanceConfig.getCurrentOrganizationId(), 41, 3, true, null).get();
		String svg = Files.readString(WebDiagramFiles.getThumbnailFile(project, 3, 1).toPath());
		// Takes the text between "base64," (7 characters, hence the + 7) and the next quote. For
		// example, href="data:image/png;base64,AAAA" yields AAAA, which is then decoded to the PNG
		// bytes.
		byte[] png = Base64.getDecoder().decode(svg.substring(svg.indexOf("base64,") + 7, svg.indexOf('"', svg.indexOf("base64,"))));
		assertEquals(440, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png)).getWidth());
	}

	@Test
	void linkPreviewReadsThePageAndItsPicture() throws Exception {
		// Written into app.root, which the server serves at app.base, so the preview service can
		// fetch the page over HTTP.
		Files.writeString(app.root.toPath().resolve("page.html"),
				"<html><head><title>Trip</title><meta name=\"description\" content=\"Our trip\"><meta property=\"og:image\" content=\"pic.png\"></head></html>");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
				app.root.toPath().resolve("pic.png").toFile());
		// The address is passed unescaped. The preview must take the name from the title, the
		// description from the meta tag, and an inline data URL for the og:image picture.
		JsonObject preview = json(admin.get("/rest/diagrams/assets/oembed/2.0/fitsize?url=" + app.base + "/page.html"));
		assertEquals("Trip", preview.getAsJsonObject("meta").get("name").getAsString());
		assertEquals("Our trip", preview.getAsJsonObject("meta").get("description").getAsString());
		assertTrue(preview.getAsJsonObject("thumbnail").get("url").getAsString().startsWith("data:image/jpeg;base64,iVBOR"));
		// an address with an escape of its own reaches the service as it is
		Files.copy(app.root.toPath().resolve("page.html"), app.root.toPath().resolve("trip notes.html"));
		// URLEncoder escapes the % of "%20" too, giving "%2520". After one round of decoding the
		// service receives .../trip%20notes.html, which names the file with a space.
		String escaped = java.net.URLEncoder.encode(app.base + "/trip%20notes.html", StandardCharsets.UTF_8);
		assertEquals("Trip", json(admin.get("/rest/diagrams/assets/oembed/2.0/fitsize?url=" + escaped)).getAsJsonObject("meta").get("name").getAsString());
	}

	@Test
	void chatMediaCountsInTheOrganizationsUsage() throws Exception {
		long before = usageAfterRecount();
		WebApp.Client chat = app.client();
		// The chat stub's login takes an admin JWT and hands back an access token, which is sent
		// as a Bearer header on the upload.
		String token = json(chat.json("POST", "/stubs/chat/_matrix/client/v3/login",
				"{\"type\":\"org.matrix.login.jwt\",\"token\":\"" + JwtTokens.createAdminToken(null) + "\"}")).get("access_token").getAsString();
		chat.headers.put("Authorization", "Bearer " + token);
		// 300 * 1024 = 307200 bytes, which is exactly 300 KB of usage.
		assertEquals(200, chat.send("POST", "/stubs/chat/_matrix/media/v3/upload", new byte[300 * 1024], "image/png").status);
		// Both readings come after a recount, so the difference counts only this upload.
		assertEquals(300, usageAfterRecount() - before);
	}

	/** The organization's disk usage in KB, counted anew. */
	static long usageAfterRecount() throws Exception {
		// Recounts before reading, so files written since the last count are included.
		InstanceConfig.getInstance().getEmbeddedServer().recalculateAllDiskUsage(true);
		return InstanceConfig.getCurrentOrganization().getCurrentDiskUsage();
	}

	/** A web diagram with its first revision and its content, in the project (null: drafts). */
	public static WebDiagram diagram(TWProject project, int id, String xml) throws Exception {
		WebDiagram diagram = new WebDiagram();
		diagram.setDiagramId(id);
		// Drafts are stored under project id 0.
		diagram.setProjectId(project == null ? 0 : project.getProjectId());
		diagram.setOrgId(InstanceConfig.getCurrentOrganizationId());
		// A random gallery id, through which tests find the diagram in the gallery, in assets and
		// in collectors.
		diagram.setGalleryId(UUIDs());
		diagram.setName("Diagram " + id);
		diagram.setType("Flowchart");
		diagram.setKind((short) 1);
		// Must match the revision row saved below and the content saved for revision 1.
		diagram.setLatestRevision(1);
		diagram.setLastModifiedAt(System.currentTimeMillis());
		// The diagram is saved before its revision because the revision refers to it.
		WebDiagramDAO.save(diagram);
		WebDiagramRevision revision = new WebDiagramRevision();
		revision.setDiagram(diagram);
		revision.setRevision(1);
		revision.setModifiedAt(diagram.getLastModifiedAt());
		WebDiagramRevisionDAO.save(revision);
		// The content is stored under the same project, diagram id and revision 1 as the rows
		// above.
		WDProjectResource.saveDiagramContent(xml, project, id, 1, (short) 1);
		return diagram;
	}

	/**
	 * The standard MIME types of Word and PowerPoint Office Open XML files.
	 */
	static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	static final String PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

	/**
	 * Builds the JSON body of an asset upload with the content in Base64. The name and type are
	 * inserted without escaping, so they must not contain quotes or backslashes.
	 */
	static String asset(String name, String contentType, byte[] content) {
		return "{\"isPublic\":true,\"name\":\"" + name + "\",\"contentType\":\"" + contentType + "\",\"content\":\"" + Base64.getEncoder().encodeToString(content) + "\"}";
	}

	/**
	 * Fails with the body as the message unless the status is 200, then parses the body.
	 */
	static JsonObject json(WebApp.Answer answer) {
		assertEquals(200, answer.status, answer.body);
		return json(answer.body);
	}

	/**
	 * getAsJsonObject throws when the body is valid JSON but not an object.
	 */
	static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	static String UUIDs() {
		return java.util.UUID.randomUUID().toString();
	}

	/**
	 * Loads the PDF from bytes and returns all its text. The document is closed when the method
	 * returns.
	 */
	static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	/**
	 * A document with one paragraph of one run holding the text.
	 */
	static byte[] docx(String text) throws Exception {
		try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			document.createParagraph().createRun().setText(text);
			document.write(out);
			return out.toByteArray();
		}
	}

	/**
	 * One slide per title, each with a single 400 by 100 text box at 50,50.
	 */
	static byte[] pptx(String... titles) throws Exception {
		try (XMLSlideShow show = new XMLSlideShow(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (String title : titles) {
				var box = show.createSlide().createTextBox();
				box.setAnchor(new java.awt.Rectangle(50, 50, 400, 100));
				box.setText(title);
			}
			show.write(out);
			return out.toByteArray();
		}
	}

	static byte[] epub(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// mimetype comes first. container.xml points to content.opf, whose spine lists the
			// single chapter c1.xhtml that holds the text.
			String[][] entries = { { "mimetype", "application/epub+zip" },
					{ "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
							+ "<rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>" },
					{ "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest><item id=\"c1\" href=\"c1.xhtml\"/>"
							+ "</manifest><spine><itemref idref=\"c1\"/></spine></package>" },
					{ "OEBPS/c1.xhtml", "<html><body><h1>Chapter</h1><p>" + text + "</p></body></html>" } };
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// Read only after the try has closed the zip stream, because closing writes the archive's
		// end records.
		return bytes.toByteArray();
	}
}
