/*
 * Accepts an organization creation request, reads its settings from attributes on the root element
 * and runs a CreateOrganizationTask with them in the request thread, returning no document;
 * callers learn the progress through the task's reporter. It also provides sendActivationEmail, a
 * static helper that builds and sends the activation message for whichever organization
 * InstanceConfig currently points to. Both the task and the manager email change handler use that
 * helper.
 */
package app.admin;

import com.vp.vpserver.server.model.VPOrganization;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.config.TemplateLoader;
import app.config.TemplateVariables;
import app.install.AuthConfig;
import app.project.InstanceConfig;
import app.project.MailBody;
import app.project.MailMessage;
import app.project.MailSender;
import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;

public class CreateOrganizationService implements RequestHandler {
    
    @Override
    public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument input) throws HandlerException {
        XmlElement root = input.getRoot();
        int orgId = root.getInt("orgId");
        String name = root.getAttribute("name");
        String domain = root.getAttribute("domain");
        String workspaceId = root.getAttribute("workspaceId");
        String manager = root.getAttribute("manager");
        String email = root.getAttribute("email");
        String hashedPassword = root.getAttribute("hashedPassword");
        String googleIdToken = root.getAttribute("googleIdToken");
        // Defaults apply when attributes are missing: product vpuml, email not trusted,
        // confirmation sent, and every other flag false.
        String product = root.getAttribute("product", "vpuml");
        boolean emailTrusted = root.getBoolean("emailTrusted", false);
        boolean sendConfirmation = root.getBoolean("sendConfirmation", true);
        String type = root.getAttribute("type");
        boolean eval = root.getBoolean("eval", false);
        boolean academic = root.getBoolean("academic", false);
        boolean onlineAcademic = root.getBoolean("onlineAcademic", false);
        boolean anonymous = root.getBoolean("anonymous", false);
        List d = null;
        long expiryDate = 0;
        // Expiry date and email domains are read only for online academic organizations; otherwise
        // the task gets expiry 0 and a null domain list. Domains come from the value attribute of
        // each child of the first EmailDomains element.
        if(onlineAcademic){
        	expiryDate = root.getLong("expiryDate");
        	d = new ArrayList();
        	XmlElement emailDChildNodes = root.getChild("EmailDomains", 0);
        	if(emailDChildNodes != null) {
        		Iterator i = emailDChildNodes.children();
        		while (i.hasNext()){
        			d.add(((XmlElement)i.next()).getAttribute("value"));
        		}
        	}
        }
        
        Log2.info("CreateOrganizationService: " + orgId + ", " + name + ", " + domain + ", " + manager + " (" + email + ")");
        
        CreateOrganizationTask task = new CreateOrganizationTask(this, orgId, name, domain, workspaceId, manager, email, hashedPassword, googleIdToken, product, emailTrusted, sendConfirmation, type, eval, onlineAcademic, academic, anonymous, expiryDate, d);
        // run is called directly rather than on a separate thread, so the request blocks until
        // creation and any restore finish.
        task.run();
        return null;
    }
    
    /**
     * The organization comes from InstanceConfig rather than a parameter, so callers must make the
     * target organization current first. Type infoart selects a separate template pair, and any
     * other value uses the default one.
     */
    public static void sendActivationEmail(String name, String email, String type) throws IOException {
    	VPOrganization org = InstanceConfig.getCurrentOrganization();
    	String templateBaseName = "subscription_confirmation";
    	if("infoart".equals(type))
    		templateBaseName = "subscription_infoart_confirmation";
    	
        // The two loaded templates serve as text body and html body, in that order.
        String[] lines = TemplateLoader.getInstance().loadTemplates(templateBaseName+".txt", templateBaseName+".html");
        TemplateVariables dict = new TemplateVariables();
        dict.put("${imagePath}", "https://www.product.example/images");
        dict.put("${userName}", name);
        dict.put("${workspaceId}", org.getWorkspaceId());
        // The link carries the organization's current confirmation token, so the token must be set
        // before this is called.
        dict.put("${confirmLink}", "https://"+org.getDomain()+"/confirm_subscription.jsp?token="+org.getConfirmationToken());
        MailMessage msg = new MailMessage();
        msg.toRecipients = new InternetAddress[] { new InternetAddress(email, name) };
        msg.subject = "Activate your Example Cloud account";
        msg.body = new MailBody(msg);
        msg.body.text = dict.apply(lines[0]);
        msg.body.html = dict.apply(lines[1]);
        try {
            // An encoding failure for the sender address is only logged, and the message is still
            // handed to MailSender without a sender set here.
            msg.sender = new InternetAddress(AuthConfig.getServer().getMailServerEmail(), "Example Cloud");
        } catch(UnsupportedEncodingException e) { Log2.info(e); }
        MailSender.send(msg);
    }

}
