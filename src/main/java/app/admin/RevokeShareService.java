/*
 * Unlists a diagram's community share and emails the person who shared it. The handler selects the
 * organization by id, finds the diagram by gallery id and then the share of type 'p' for that
 * diagram; if either is missing, the reply carries an error attribute. Otherwise it loads the
 * sharer's user info, deletes the share, fills a text and an HTML template and sends both in one
 * mail. The reply is a RevokeShareService element carrying either success or error.
 */
package app.admin;

import com.vp.vpserver.server.diagram.rest.WDProjectResource;
import com.vp.vpserver.server.diagram.rest.WDShareResource;
import com.vp.vpserver.server.model.SharedDocument;
import com.vp.vpserver.server.model.SharedDocumentCriteria;
import com.vp.vpserver.server.model.VPServer;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoDAO;
import com.vp.vpserver.server.model.WebDiagram;
import com.vp.vpserver.server.model.WebDiagramCriteria;

import java.util.regex.Matcher;

import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.install.AuthConfig;

import app.project.InstanceConfig;
import app.project.MailSender;

import app.config.TemplateLoader;

import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class RevokeShareService implements RequestHandler {

	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument dataDoc) throws HandlerException {

		XmlElement input = dataDoc.getRoot();
		
		int orgId = input.getInt("orgId");
		String galleryId = input.getAttribute("galleryId");
		
		XmlReader r  = new XmlReader();
		DataDocument doc = r.parse("<RevokeShareService />");
		XmlElement root = doc.getRoot();
		
		try {
			InstanceConfig.setCurrentOrganizationId(orgId);
			
			WebDiagramCriteria diagCrit = new WebDiagramCriteria();
			diagCrit.galleryId.eq(galleryId);
			
			WebDiagram webDiagram = diagCrit.uniqueWebDiagram();
			if(webDiagram == null) {
				root.setAttribute("error", "Diagram "+galleryId+" not found.");
				r.close();
				return doc;
			}
			
			SharedDocumentCriteria crit = new SharedDocumentCriteria();
			crit.diagramId.eq(webDiagram.getDiagramId());
			crit.type.eq('p');
			SharedDocument sharedDocument = crit.uniqueSharedDocument();
			if(sharedDocument == null) {
				root.setAttribute("error", "Community share "+galleryId+" not found.");
				r.close();
				return doc;
			}

			// The sharer is loaded before the share is deleted, because the sharer's id comes from
			// the share record.
			VPUserInfo user = VPUserInfoDAO.loadByUserInfoId(sharedDocument.getSharedFromUserInfoId());

			WDShareResource.deleteSharedDocumentImpl(webDiagram, sharedDocument);
			
			// email
			String[] templates = TemplateLoader.getInstance().loadTemplates("share/revoke.txt", "share/revoke.html");
			for(int i=0; i<templates.length; i++) {
				// quoteReplacement keeps dollar signs or backslashes in names from being read as
				// group references by replaceAll.
				templates[i] = templates[i].replaceAll("\\$\\{imagePath\\}", Matcher.quoteReplacement("https://online.samplestudio.example/images"));
				templates[i] = templates[i].replaceAll("\\$\\{user-name\\}", Matcher.quoteReplacement(user.getName()));
				templates[i] = templates[i].replaceAll("\\$\\{diagram-name\\}", Matcher.quoteReplacement(webDiagram.getName()));
				templates[i] = templates[i].replaceAll("\\$\\{diagram-url\\}", Matcher.quoteReplacement("https://online.samplestudio.example/w/" + InstanceConfig.getCurrentOrganization().getWorkspaceId() + "/diagrams/" + WDProjectResource.getDiagramUrlHash(webDiagram)));
			}
			VPServer server = AuthConfig.getServer();
			InternetAddress mailFrom = null;
			// In cloud mode the sender address also gets a display name.
			if(InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
				mailFrom = new InternetAddress(server.getMailServerEmail(), "Sample Studio Online");
			}else{
				mailFrom = new InternetAddress(server.getMailServerEmail());
			}
			MailSender.send(user.getEmail(), "Your sharing on Sample Studio Community is unlisted", templates[0], templates[1], mailFrom);
			
			root.setAttribute("success", true);
		} catch (Exception e) {
			Log2.info(e);
			
			root.setAttribute("error", e.getMessage());
		}
		
		r.close();
		return doc;
	}
}
