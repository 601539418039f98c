/*
 * Checks topics, replies, attachments, search, search history and diagram opening through the
 * comment protocol. It reuses SelriTiaRequestsTest's call and share helpers by overwriting that
 * class's static fields, with Dave's session in the admin slot and Carol's in the carol slot, so
 * call attaches their hashes. The setup imports two revisions (the second adds shape S2 on layer
 * L1 with attribute A1, plus diagram D3), makes Dave a member and shares D1 and D2 with Carol.
 * Tests run in order on shared state, and the mail test counts mails caused by all earlier tests.
 */
package app.servlet;

import static app.servlet.SelriTiaRequestsTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.vp.vpserver.server.model.*;

import app.install.AuthConfig;
import app.notify.BackgroundServices;
import app.project.ProjectLoader;
import app.project.WebApp;
import app.publish.WebDiagramFiles;

/**
 * The comment protocol's topics, replies, uploads, search and opened diagrams through
 * /servlet/SelriTiaHandler: Dave, a member, posts on a project of two revisions and shares its
 * diagrams with Carol, who is not a member.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SelriTiaTopicsTest {

	/**
	 * This class gets its own folder and app, separate from SelriTiaRequestsTest's.
	 */
	@TempDir
	static Path folder;
	static WebApp app;
	static GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	/**
	 * d1 and d2 are JSON fragments without braces, so callers wrap them and append fields.
	 */
	static String twId, dave, carol, d1, d2;
	static int topicId;

	@BeforeAll
	static void start() throws Exception {
		smtp.start();
		// This is the same named logger as in the other class, set to FINE before this app starts.
		SelriTiaRequestsTest.LOG.setLevel(Level.FINE);
		app = WebApp.start(folder);
		VPServer server = AuthConfig.getServer();
		server.setMailHost("127.0.0.1:" + smtp.getSmtp().getPort());
		server.setMailServerEmail("server@example.com");
		AuthConfig.saveServer();

		WebApp.Client web = app.login("Admin", app.password("Admin"));
		// The model prefix is left open after D1's S1. Revision 1 closes D1 at once; revision 2
		// adds S2 with A1, then diagram D3.
		String model = "<Model><Project id=\"P1\" name=\"Demo\"/><Diagram id=\"D1\" name=\"Main\"><Shape id=\"S1\" name=\"Order\"/>";
		String upload = web.multipart("POST", "/UploadServlet", Map.of(), "file", "demo.zip", ClientRequestsTest.zip("revision.xml",
				"<Revisions name=\"Demo\" copyFromRevision=\"0\"><Revision revision=\"1\" user=\"alice\" datetime=\"1700000000000\" comment=\"first\"/>"
						+ "<Revision revision=\"2\" user=\"alice\" datetime=\"1700000100000\" comment=\"second\"/></Revisions>",
				"info.prop", "demo.zip\n", "Demo.v1.vpp", model + "</Diagram></Model>", "Demo.v2.vpp", model
						+ "<Shape id=\"S2\" name=\"Invoice\" layerId=\"L1\"><Attribute id=\"A1\" name=\"total\"/></Shape></Diagram><Diagram id=\"D3\" name=\"Draft\"/></Model>"))
				.body.trim();
		web.json("POST", "/rest/admin/projects/import-with-revisions/process-upload", upload);
		JSONObject project = new JSONObject(web.json("POST", "/rest/admin/projects/import-with-revisions", "{\"alice\":1}").body);
		twId = project.getString("twId");
		String features = "/rest/admin/projects/" + project.getInt("projectId");
		web.json("PUT", features + "/features", "{\"displayName\":\"Demo\",\"selriTia\":true,\"members\":[],\"watchers\":[],\"viewerUsers\":[],\"viewerGroups\":[]}");
		// ids[0] is Carol and ids[1] is Dave. Each password follows the name#2024pw pattern that
		// the logins below use.
		int[] ids = new int[2];
		String[] names = { "Carol", "Dave" };
		for (int i = 0; i < 2; i++) {
			ids[i] = Integer.parseInt(web.json("POST", "/rest/admin/members", "{\"email\":\"" + names[i].toLowerCase() + "@example.com\",\"name\":\"" + names[i]
					+ "\",\"password\":\"" + names[i] + "#2024pw\",\"active\":true,\"projects\":[],\"groups\":[],\"removedProjectsTwId\":[],\"removedGroupsTwId\":[],\"permission\":{}}").body.trim());
		}
		// Member 1 and Dave join the project; Carol stays outside it.
		web.json("POST", features + "/members", "1");
		web.json("POST", features + "/members", String.valueOf(ids[1]));

		// the helpers of SelriTiaRequestsTest: Dave in the place of its sharer
		ClientRequestsTest.client = app.client();
		SelriTiaRequestsTest.twId = twId;
		SelriTiaRequestsTest.carolId = ids[0];
		dave = SelriTiaRequestsTest.admin = ClientRequestsTest.login("dave@example.com", "Dave#2024pw", null).getString("sessionId");
		carol = SelriTiaRequestsTest.carol = ClientRequestsTest.login("carol@example.com", "Carol#2024pw", null).getString("sessionId");
		SelriTiaRequestsTest.adminHash = call(dave, "Init", "{}").getString("clientRefreshHash");
		// Both shares come before Carol's Init, because her Init fails while nothing is shared
		// with her.
		SelriTiaRequestsTest.share("D1", "Main", null);
		SelriTiaRequestsTest.share("D2", "Second", null);
		SelriTiaRequestsTest.carolHash = call(carol, "Init", "{}").getString("clientRefreshHash");
		d1 = "\"projectId\":\"" + twId + "\",\"diagramId\":\"D1\"";
		d2 = "\"projectId\":\"" + twId + "\",\"diagramId\":\"D2\"";
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
		smtp.stop();
	}

	@Test
	@Order(1)
	void topicPostedRepliedWithAFileAndOpened() throws Exception {
		// Carol follows D1 before Dave posts, so the new-topic mail to her is expected in
		// followersGetTheMails.
		assertNull(call(carol, "FollowDiagram", "{" + d1 + ",\"follow\":true}").optString("errorMessage", null));
		// The topic is attached to element S2. The first entry of contents is the opening post.
		JSONObject posted = call(dave, "PostTopic", "{" + d1 + ",\"modelId\":\"S2\",\"title\":\"Why an invoice?\",\"content\":\"Is it needed?\",\"actionType\":1}");
		topicId = posted.getJSONObject("topic").getInt("id");
		assertEquals("Is it needed?", posted.getJSONArray("contents").getJSONObject(0).getString("content"));

		int replyId = call(carol, "PostReply", "{\"topicId\":" + topicId + ",\"content\":\"For the tax office.\"}").getJSONArray("contents").getJSONObject(0).getInt("id");
		byte[] file = "scan of the invoice".getBytes(StandardCharsets.UTF_8);
		// The 19 bytes of the file come back as attachmentSize on Carol's reply.
		assertEquals(file.length, upload(carol, SelriTiaRequestsTest.carolHash, replyId, file).getJSONArray("contents").getJSONObject(0).getLong("attachmentSize"));
		// Uploading to someone else's post gets the not-found text.
		assertEquals("Post " + replyId + " not found.", upload(dave, SelriTiaRequestsTest.adminHash, replyId, file).getString("errorMessage"), "another user's post");
		assertEquals(file.length, TWPublisherTopicContentDAO.loadByTopicContentId(replyId).attachments.getIterator().next().getSize());

		// Following the topic leads to Dave's next reply mailing Carol. Carol's earlier reply to
		// Dave's post leads to the mail to Dave.
		assertNull(call(carol, "FollowTopic", "{\"topicId\":" + topicId + ",\"follow\":true}").optString("errorMessage", null));
		call(dave, "PostReply", "{\"topicId\":" + topicId + ",\"content\":\"Thanks!\"}");
		JSONObject opened = call(carol, "OpenTopic", "{\"topicId\":" + topicId + "}");
		// replyCount 3 counts the opening post and both replies.
		assertEquals("Why an invoice? 3", opened.getJSONObject("topic").getString("title") + " " + opened.getJSONObject("topic").getInt("replyCount"));
		JSONArray contents = opened.getJSONArray("contents");
		assertEquals("Is it needed? For the tax office. Thanks!", contents.getJSONObject(0).getString("content") + " "
				+ contents.getJSONObject(1).getString("content") + " " + contents.getJSONObject(2).getString("content"));
		assertEquals(file.length, contents.getJSONObject(1).getLong("attachmentSize"));
		int previous = 0;
		for (TWPublisherTopicContent post : TWPublisherTopicDAO.loadByTopicId(topicId).replies.toArray()) {
			assertTrue(post.getId() > previous, "the posts in the order they were stored");
			previous = post.getId();
		}
		// commentsMadeByUser is 1 on D1, for Carol's single reply, and 0 on every other shared
		// diagram.
		JSONArray shared = call(carol, "ListSharedDiagrams", "{}").getJSONArray("diagrams");
		for (int i = 0; i < shared.length(); i++) {
			assertEquals(shared.getJSONObject(i).getString("twId").equals("D1") ? 1 : 0, shared.getJSONObject(i).getInt("commentsMadeByUser"));
		}
		assertEquals("Topic 999 not found.", call(carol, "OpenTopic", "{\"topicId\":999}").getString("errorMessage"));
	}

	@Test
	@Order(2)
	void topicsListedAndSearchedPageByPage() throws Exception {
		// Fetching search results before any search returns an empty list, not an error.
		JSONObject none = call(carol, "FetchSearchResults", "{}");
		assertNull(none.optString("errorMessage", null), "before any search");
		assertEquals(0, none.getJSONArray("topics").length());
		// 21 topics on D2 fill one page of 20 plus a second page of 1.
		for (int i = 1; i <= 21; i++) {
			call(dave, "PostTopic", "{" + d2 + ",\"title\":\"Bulk " + i + "\",\"content\":\"text\"}");
		}
		// Topics are listed newest first, so Bulk 21 leads page 1.
		JSONObject first = call(carol, "ShowTopics", "{" + d2 + "}");
		assertEquals("20 true Bulk 21", first.getJSONArray("topics").length() + " " + first.getBoolean("hasMore") + " "
				+ first.getJSONArray("topics").getJSONObject(0).getString("title"));
		JSONObject second = call(carol, "ShowTopics", "{" + d2 + ",\"page\":2}");
		assertEquals("1 false 2", second.getJSONArray("topics").length() + " " + second.getBoolean("hasMore") + " "
				+ second.getJSONArray("topics").getJSONObject(0).getInt("page"));

		// " bulk " matches the Bulk titles despite the spaces and lower case. The 21 hits come
		// back as 20 with hasMore true, then 1, then an empty page without error.
		JSONObject found = call(carol, "Search", "{\"searchText\":\" bulk \"}");
		assertEquals("20 true", found.getJSONArray("topics").length() + " " + found.getBoolean("hasMore"));
		JSONObject more = call(carol, "FetchSearchResults", "{}");
		assertEquals("1 false", more.getJSONArray("topics").length() + " " + more.getBoolean("hasMore"));
		JSONObject end = call(carol, "FetchSearchResults", "{}");
		assertNull(end.optString("errorMessage", null), "after the last page");
		assertEquals(0, end.getJSONArray("topics").length());
		// "tax" matches the reply text. The hit carries the topic's subject, its model id and its
		// replies.
		JSONObject invoice = call(carol, "Search", "{\"searchText\":\"tax\"}").getJSONArray("topics").getJSONObject(0);
		assertEquals("Why an invoice? S2 For the tax office.", invoice.getString("subject") + " " + invoice.getString("modelId") + " "
				+ invoice.getJSONArray("replies").getJSONObject(0).getString("content"));
	}

	@Test
	@Order(3)
	void searchHistoryKeepsTheLatestTwenty() throws Exception {
		// Histories are listed newest first, so the last search, "tax", comes first.
		assertEquals("tax", call(carol, "ListSearchHistories", "{}").getJSONArray("histories").getJSONObject(0).getString("words"));
		// 22 searches have been made in all: " bulk ", "tax" and w1 to w20. Only the latest 20 are
		// kept, with w20 first.
		for (int i = 1; i <= 20; i++) {
			call(carol, "Search", "{\"searchText\":\"w" + i + "\"}");
		}
		JSONArray histories = call(carol, "ListSearchHistories", "{}").getJSONArray("histories");
		assertEquals("20 w20", histories.length() + " " + histories.getJSONObject(0).getString("words"));
	}

	@Test
	@Order(4)
	void diagramOpenedAtTheLatestAndAnOldRevisionWithItsElements() throws Exception {
		// The latest revision, 2, lists S1, S2 and S2's attribute A1; revision 1 has only S1.
		JSONObject opened = call(carol, "OpenDiagram", "{" + d1 + "}");
		assertEquals("Main 2 S1 S2 A1", opened.getString("name") + " " + opened.getInt("revision") + " " + ids(opened.getJSONArray("elements")));
		assertEquals("S1", ids(call(carol, "OpenOldRevisionDiagram", "{" + d1 + ",\"revision\":1}").getJSONArray("elements")));
		// Option 3 with layer L1 hides S2 and A1 from OpenDiagram, from SelectDiagramElement and
		// from the detail's children. Option 1 shows them again.
		call(dave, "UpdateShareLayerOption", "{" + d1 + ",\"shareLayerOption\":3,\"layerIds\":[\"L1\"]}");
		assertEquals("S1", ids(call(carol, "OpenDiagram", "{" + d1 + "}").getJSONArray("elements")), "the elements of a hidden layer");
		assertEquals("The element S2 cannot be found in the diagram Main", call(carol, "SelectDiagramElement", "{" + d1 + ",\"elementId\":\"S2\"}").getString("errorMessage"));
		assertEquals("S1", ids(call(carol, "OpenDiagramDetail", "{" + d1 + "}").getJSONObject("element").getJSONArray("children")), "nor in the details");
		call(dave, "UpdateShareLayerOption", "{" + d1 + ",\"shareLayerOption\":1}");

		JSONObject detail = call(carol, "OpenDiagramDetail", "{" + d1 + "}");
		assertEquals("Main", detail.getJSONObject("element").getJSONObject("properties").getString("name"));
		// Revisions are listed newest first.
		assertEquals("2 1", detail.getJSONArray("revisions").getJSONObject(0).getInt("revision") + " " + detail.getJSONArray("revisions").getJSONObject(1).getInt("revision"));
		JSONObject selected = call(carol, "SelectDiagramElement", "{" + d1 + ",\"elementId\":\"S2\"}");
		assertEquals("Invoice Why an invoice?", selected.getJSONObject("element").getString("name") + " " + selected.getJSONArray("topics").getJSONObject(0).getString("title"));
		JSONObject element = call(carol, "OpenDiagramElementDetail", "{" + d1 + ",\"elementId\":\"S2\"}").getJSONObject("element");
		assertEquals("L1 A1", element.getJSONObject("properties").getString("layerId") + " " + ids(element.getJSONArray("children")));

		// The loader is taken from Carol's client before CloseDiagram; after the close, her client
		// holds a different loader instance.
		ProjectLoader loader = BackgroundServices.getInstance().findServerHash(SelriTiaRequestsTest.clientId(SelriTiaRequestsTest.carolHash)).getProjectLoader();
		assertNull(call(carol, "CloseDiagram", "{}").optString("errorMessage", null));
		assertNotSame(loader, BackgroundServices.getInstance().findServerHash(SelriTiaRequestsTest.clientId(SelriTiaRequestsTest.carolHash)).getProjectLoader());
	}

	@Test
	@Order(5)
	void diagramPublishedWhenAMemberOpensItAndRegenerated() throws Exception {
		String d3 = "{\"projectId\":\"" + twId + "\",\"diagramId\":\"D3\"}";
		// D3 is not shared with Carol, so she is refused. Dave, a member, can open it, and it gets
		// published.
		assertEquals("You are not permitted to view this diagram.", call(carol, "OpenDiagram", d3).getString("errorMessage"));
		JSONObject published = call(dave, "OpenDiagram", d3);
		assertEquals("Draft Diagram", published.getString("name") + " " + published.getString("type"));

		// An empty thumbnail file is created at the published diagram's path. RegenerateDiagram
		// must delete it and record Dave as the last modifier.
		File thumbnail = WebDiagramFiles.getThumbnailPngFile(TWProjectDAO.loadByTwId(twId), published.getInt("diagramId"), 1);
		assertTrue(thumbnail.createNewFile());
		assertNull(call(dave, "RegenerateDiagram", d3).optString("errorMessage", null));
		assertFalse(thumbnail.exists(), "stale thumbnails go");
		TWPublishDiagramCriteria criteria = new TWPublishDiagramCriteria();
		criteria.vpId.eq("D3");
		assertEquals("Dave", criteria.uniqueTWPublishDiagram().getLastModifiedByUserName());
	}

	@Test
	@Order(6)
	void followersGetTheMails() throws Exception {
		// Waits up to 90 seconds for at least five mails, then lists each as "recipient: subject".
		assertTrue(smtp.waitForIncomingEmail(90000, 5), "two shares, a new topic, a reply to a followed topic, a reply to Dave's post");
		List<String> mails = new ArrayList<>();
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			mails.add(mail.getAllRecipients()[0] + ": " + mail.getSubject());
		}
		assertTrue(mails.contains("Carol <carol@example.com>: Dave posted a new topic on Main"), mails.toString());
		assertTrue(mails.contains("Carol <carol@example.com>: Dave replied to a topic on Main"), mails.toString());
		assertTrue(mails.contains("Dave <dave@example.com>: Carol replied to your post on Main"), mails.toString());
	}

	@Test
	@Order(7)
	void searchFindsNothingOnceNothingIsSharedWithAViewer() throws Exception {
		// Removing both shares leaves Carol no shared diagram in the project.
		for (String diagram : new String[] { "D1", "D2" }) {
			assertNull(call(dave, "UnshareDiagram", "{\"projectId\":\"" + twId + "\",\"diagramId\":\"" + diagram + "\",\"userInfoIds\":["
					+ SelriTiaRequestsTest.carolId + "]}").optString("errorMessage", null), diagram);
		}
		// Search then succeeds without error but finds nothing, not even the invoice topic.
		JSONObject found = call(carol, "Search", "{\"searchText\":\"invoice\"}");
		assertNull(found.optString("errorMessage", null));
		assertEquals(0, found.getJSONArray("topics").length(), "a topic of a project that Carol is no member of");
	}

	/** An UploadFile request of the session's client with the file. */
	static JSONObject upload(String session, String hash, int topicContentId, byte[] file) throws Exception {
		// The request is built by hand here rather than through call, so the hash is passed in
		// explicitly. sessionId and tmData go as multipart fields next to the file part.
		String request = new JSONObject().put("requestType", "UploadFile")
				.put("requestData", new JSONObject().put("topicContentId", topicContentId).put("clientRefreshHash", hash)).toString();
		byte[] answer = ClientRequestsTest.client.multipart("POST", "/servlet/SelriTiaHandler", Map.of("sessionId", session, "tmData", request),
				"file", "invoice.txt", file).bytes;
		return new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(answer)).readAllBytes(), StandardCharsets.UTF_8))
				.getJSONObject("resultData");
	}

	/**
	 * Joins the id fields of the elements with single spaces, giving "" for an empty array.
	 */
	static String ids(JSONArray elements) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < elements.length(); i++) {
			ids.append(i > 0 ? " " : "").append(elements.getJSONObject(i).getString("id"));
		}
		return ids.toString();
	}
}
