/*
 * Drives the organization services of the embedded server by posting XML documents to
 * /servlet/<Name>, then checks the exact XML answers and the database rows they change. One web
 * application and one local SMTP server are started once and shared by every test of the class.
 * The method order puts the organization-deleting test last, because outside cloud mode it also
 * removes the embedded organization's rows. send posts raw XML and is used by other test classes
 * too, post adds the status check, and count counts a text in the server's log, so a reload shows
 * up as one more log line.
 */
package app.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.vp.vpserver.server.model.*;

import app.install.AuthConfig;
import app.project.WebApp;
import app.region.VideobridgeConfig;

/**
 * The organization services, posted XML documents at /servlet/&lt;Name&gt; as the hosting service's
 * control plane posts them, on the embedded server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrganizationServicesTest {

	@TempDir
	static Path folder;
	static WebApp app;
	/**
	 * Port 0 lets the mail server pick a free port; revokedShareIsMailedToItsAuthor reads the port
	 * back to point the server's mail host at it.
	 */
	static GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@BeforeAll
	static void start() throws Exception {
		app = WebApp.start(folder);
		smtp.start();
	}

	@AfterAll
	static void stop() throws Exception {
		smtp.stop();
		app.close();
	}

	/** The XML document posted to the service, as the control plane posts it. */
	static WebApp.Answer send(WebApp app, String service, String xml) throws Exception {
		return app.client().send("POST", "/servlet/" + service, xml.getBytes(StandardCharsets.UTF_8), "text/xml");
	}

	static String post(String service, String xml) throws Exception {
		WebApp.Answer answer = send(app, service, xml);
		// The answer body is the assertion's message, so a refused request shows the server's
		// reason.
		assertEquals(200, answer.status, answer.body);
		return answer.body;
	}

	@Test
	void organizationRecordsChangeThroughTheServices() throws Exception {
		// Organization 2 is created first. The later services find it by its old domain or
		// workspace id, by orgId, or by the manager's email, so each one depends on this step.
		post("CreateOrganizationService", "<CreateOrganization orgId=\"2\" name=\"Acme\" domain=\"acme.localhost\" workspaceId=\"acme\" manager=\"Boss\""
				+ " email=\"boss@acme.example\" hashedPassword=\"h1\" emailTrusted=\"true\" onlineAcademic=\"true\" expiryDate=\"4102444800000\"/>");
		assertEquals("<ChangeDomainResult result=\"success\"/>", post("ChangeDomainService", "<ChangeDomain old=\"acme.localhost\" new=\"acme.example.org\"/>"));
		assertEquals("<ChangeWorkspaceIdResult result=\"success\"/>", post("ChangeWorkspaceIdService", "<ChangeWorkspaceId old=\"acme\" new=\"acme2\"/>"));
		// The answer's limit of 5242880 is 5 × 1024 × 1024 for plan 5.
		assertEquals("<ChangeStorageSubscriptionResult diskUsageLimit=\"5242880\" success=\"true\"/>",
				post("ChangeStorageSubscriptionService", "<ChangeStorageSubscription orgId=\"2\" plan=\"5\" expiryDate=\"4102444800000\" sn=\"SN-1\"/>"));
		assertEquals("<RenewOrganizationResult success=\"true\"/>", post("RenewOrganizationService",
				"<RenewOrganization orgId=\"2\"><EmailDomains><d value=\"a.example\"/><d value=\"b.example\"/></EmailDomains></RenewOrganization>"));
		assertEquals("<RollbackArchiveOrganizationResult success=\"true\"/>",
				post("RollbackArchiveOrganizationService", "<RollbackArchiveOrganization orgId=\"2\" expiryDate=\"4133980800000\"/>"));
		assertEquals("<ChangeUserPasswordResult success=\"true\"/>", post("ChangeUserPasswordService", "<ChangeUserPassword email=\"boss@acme.example\" password=\"h2\"/>"));
		// outside cloud mode the manager is a member of the embedded organization
		assertEquals("<ChangeManagerEmailResult result=\"success\"/>",
				post("ChangeManagerEmailService", "<ChangeManagerEmail org=\"1\" old=\"boss@acme.example\" new=\"chief@acme.example\"/>"));
		// orgId 99 names no organization made here, yet the service still answers success.
		assertEquals("<DeleteOrganization success=\"true\"/>", post("DeleteOrganizationService", "<DeleteOrganization orgId=\"99\" domain=\"none\" sync=\"true\"/>"));
		// Only the presence of the dataFolderPath attribute is checked, not its value.
		assertTrue(post("GetCloudInstanceConfigurationService", "<GetCloudInstanceConfiguration/>").contains("dataFolderPath=\""));

		// The organization is read back from the database, so each check shows that a service's
		// change was stored, not only that it was answered.
		VPOrganization org = VPOrganizationDAO.loadVPOrganizationByORMID(2);
		assertEquals("acme.example.org", org.getDomain());
		assertEquals("acme2", org.getWorkspaceId());
		assertEquals(5242880, org.getDiskUsageLimit());
		assertEquals("SN-1", org.getSn());
		// The two EmailDomains entries are stored in document order, joined by a comma.
		assertEquals("a.example,b.example", org.getRestrictedEmailDomains());
		// The expiry is the value posted by the rollback, which replaced the one set at creation.
		assertEquals(4133980800000L, org.getExpiryDate().getTime());
		VPUserCriteria manager = new VPUserCriteria();
		manager.createInfoCriteria().email.eq("chief@acme.example");
		// The manager is found by the new email, so this proves the email change and the password
		// change together.
		assertEquals("h2", manager.uniqueVPUser().getPassword());
	}

	/** Runs last: outside cloud mode a deleted organization takes the rows of the embedded one with it. */
	@Test
	@Order(Integer.MAX_VALUE)
	void deletedOrganizationLeavesTheBackupsOfAnother() throws Exception {
		post("CreateOrganizationService", "<CreateOrganization orgId=\"3\" name=\"Shop\" domain=\"shop.example\" workspaceId=\"shop\" manager=\"Owner\""
				+ " email=\"owner@shop.example\" hashedPassword=\"h1\" expiryDate=\"4102444800000\"/>");
		// its backup, an older one renamed by the next backup, and the backup of shop.example.org
		File own = OrganizationBackupService.getOrganizationFolder("shop.example");
		// A folder named by the domain plus a suffix is an older backup; shop.example.org shares
		// the prefix but belongs to another domain and must survive.
		File older = new File(own.getParentFile(), "shop.example_202401011200");
		File other = new File(own.getParentFile(), "shop.example.org");
		assertTrue(own.mkdirs() && older.mkdirs() && other.mkdirs());
		assertEquals("<DeleteOrganization success=\"true\"/>", post("DeleteOrganizationService", "<DeleteOrganization orgId=\"3\" domain=\"shop.example\" sync=\"true\"/>"));
		assertFalse(own.exists() || older.exists());
		assertTrue(other.isDirectory());
	}

	@Test
	void revokedShareIsMailedToItsAuthor() throws Exception {
		// the share as the community gallery records it, of a member with a mail address
		PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
		// The records are committed before the service runs, so the server reads them from the
		// database.
		PersistentTransaction transaction = session.beginTransaction();
		VPServer server = AuthConfig.getServer();
		// The host and the port are given together as host:port.
		server.setMailHost("127.0.0.1:" + smtp.getSmtp().getPort());
		server.setMailServerEmail("server@example.com");
		AuthConfig.saveServer();
		// User 2 is the share's author, and its address is where the mail must arrive.
		VPUserInfo member = VPUserDAO.loadVPUserByORMID(2).getInfo();
		member.setEmail("member@example.com");
		WebDiagram diagram = new WebDiagram();
		diagram.setDiagramId(7);
		diagram.setGalleryId("g-7");
		diagram.setName("Order flow");
		diagram.setOrgId(1);
		session.save(diagram);
		SharedDocument share = new SharedDocument();
		share.setDiagramId(7);
		share.setType('p');
		share.setSharedFromUserInfoId(member.getUserInfoId());
		share.setOrgId(1);
		session.save(share);
		transaction.commit();

		assertEquals("<RevokeShareService success=\"true\"/>", post("RevokeShareService", "<RevokeShare orgId=\"1\" galleryId=\"g-7\"/>"));
		// Waits up to 5000 ms for exactly one message to reach the local SMTP server.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("member@example.com", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("Your community share of the diagram Order flow is unlisted"), GreenMailUtil.getBody(mail));
		// The same request again finds no share under g-7 and answers with an error, still with
		// status 200.
		assertEquals("<RevokeShareService error=\"Community share g-7 not found.\"/>", post("RevokeShareService", "<RevokeShare orgId=\"1\" galleryId=\"g-7\"/>"));
	}

	@Test
	void licencePushIsRefused() throws Exception {
		// The ejson value can't be decrypted, and the service reports that in its XML answer with
		// status 200 rather than an error status.
		assertEquals("<UpdateUserLicenseResult error=\"Cannot decrypt ejson\" success=\"false\"/>",
				post("UpdateUserLicenseService", "<UpdateUserLicense ejson=\"W3siYWN0aW9uIjo5fV0=\"/>"));
	}

	@Test
	void dataFilesAreReadAgainOnRequest() throws Exception {
		// the GeoIP table is read at the start of a cloud server; read as that start reads it
		VideobridgeConfig.initialize(new File(app.root, "WEB-INF").getPath());
		// The counts are taken first, so the checks below expect exactly one more log line for
		// each update.
		int geoIp = count("GeoIP table: 1 ranges"), types = count("Bundled diagram types: 0");
		assertEquals("", post("GeoIpUpdater", "<Update/>"));
		assertEquals("", post("BundledDiagramTypesUpdater", "<Update/>"));
		assertEquals(geoIp + 1, count("GeoIP table: 1 ranges"));
		assertEquals(types + 1, count("Bundled diagram types: 0"));
	}

	/** How often the server's log holds the text. */
	static int count(String text) throws Exception {
		// The text is used as a regular expression; the limit -1 keeps trailing empty parts, so a
		// match at the very end still counts, and the number of pieces minus one is the number of
		// matches.
		return Files.readString(folder.resolve("data/log/vpserver.log")).split(text, -1).length - 1;
	}

	@Test
	void unknownServiceOrBodyIsRefused() throws Exception {
		// An unknown service name answers 404, and a body that isn't XML answers 400.
		assertEquals(404, send(app, "CreateOrganizationTask", "<Create/>").status);
		assertEquals(400, send(app, "GetCloudInstanceConfigurationService", "no document").status);
	}
}
