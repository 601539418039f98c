/*
 * Handles an admin request that moves an organization's user records from one email to another,
 * or, when the new email already belongs to a user there, hands the manager role to that user. A
 * main transaction updates users, licenses and organization fields, and an activation email may
 * then be sent. A second, separate transaction then repoints the module's mail admin email.
 * Results go back as attributes on a ChangeManagerEmailResult element, and an uncaught error
 * returns null.
 */
package app.admin;

import com.vp.vpserver.server.model.FLModule;
import com.vp.vpserver.server.model.FLModuleDAO;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.command.EditionLicense;
import app.command.EditionLicenseDecoder;
import app.command.LicenseCodec;
import app.command.LicenseDetails;
import app.command.ProductLicense;
import app.command.Signatures;
import app.command.StandardLicense;
import app.config.OrganizationManager;
import app.project.InstanceConfig;
import app.handler.HandlerException;
import app.handler.RequestHandler;

import common.util.IdGenerator;
import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class ChangeManagerEmailService implements RequestHandler {

	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response,
			DataDocument input) throws HandlerException {
		Log2.info("ChangeManagerEmailService: " + System.currentTimeMillis());
		XmlElement root = input.getRoot();
        String oldEmail = root.getAttribute("old");
        String newEmail = root.getAttribute("new");
        String orgName = root.getAttribute("orgName");
        String confirmed = root.getAttribute("confirmed");
        String name = root.getAttribute("name");
        
        int orgId = root.getInt("org");
        
        XmlReader reader = new XmlReader();
        DataDocument output = null;
        try {
            // Matches users of this organization by the email on their joined info record. The
            // same query object is reused below with the new email bound, so the orgId binding
            // carries over.
            String hql = "Select VPUser From "+VPUser.class.getName()+" as VPUser inner join VPUser.info as info where VPUser.orgId = :orgId and info.email = :email";
            Query query = VPServerDesignPersistentManager.instance().getSession().createQuery(hql);
            query.setInteger("orgId", orgId);
            query.setString("email", oldEmail);
            List oldUsers = query.list();
            output = reader.parse("<ChangeManagerEmailResult/>");
            XmlElement result = output.getRoot();
            
            // With no user under the old email the main transaction is skipped, but the mail admin
            // update further down still runs.
            if(oldUsers.isEmpty()) {
            	result.setAttribute("result", "failed");
            	result.setAttribute("message", "Email not found.");
            }
            else {
	    		query.setString("email", newEmail);
	    		// An empty list here chooses the rename path below, and any match chooses the
	    		// manager handover path instead.
	    		List newUsers = query.list();
	    		
	            PersistentTransaction transaction = null;
	            try {
	                transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
	                VPOrganization org = VPOrganizationDAO.loadVPOrganizationByORMID(orgId);
	                
	                if(newUsers.isEmpty()) {
	                	// update user info, licenses and matrix password
	                	for(Iterator it = oldUsers.iterator(); it.hasNext(); ) {
	                		VPUser user = (VPUser)it.next();
	                		// The email is set first because every license and the matrix password
	                		// below are re-encoded with user.getInfo().getEmail(), which now
	                		// returns the new address.
	                		user.getInfo().setEmail(newEmail);
	                		if(name!=null) 
	                			user.getInfo().setName(name);
	                		
	                		String license = user.getLicense();
	                		if(license != null) {
	                			LicenseCodec codec = new LicenseCodec();
	                			// Each license is decoded with the old email and encoded again
	                			// with the new one, and a null decode result clears the stored
	                			// value. The email inside the license itself is replaced only when
	                			// the old email ends with the trial suffix, so for other users the
	                			// content keeps the old address and only the encoding key changes.
	                			LicenseDetails details = codec.decodeDetails(oldEmail, license);
	                			if(details != null && oldEmail.endsWith("@trial.example")) {
	                				details.setEmail(newEmail);
	                			}
		                		user.setLicense(details == null ? null : codec.encodeDetails(user.getInfo().getEmail(), details));
	                		}
	                		
	                		ProductLicense onlineLicense = ProductLicense.decode(oldEmail, user.getOnlineLicense());
	                		if(onlineLicense != null && oldEmail.endsWith("@trial.example")) {
	                			onlineLicense.setEmail(newEmail);
	                		}
	    					user.setOnlineLicense(onlineLicense == null ? null : onlineLicense.encode(user.getInfo().getEmail()));
	    					
	    					EditionLicense formsLicense = EditionLicense.decode(oldEmail, user.getFormsLicense());
	    					if(formsLicense != null && oldEmail.endsWith("@trial.example")) {
	                			formsLicense.setEmail(newEmail);
	                		}
	    					user.setFormsLicense(formsLicense == null ? null : formsLicense.encode(user.getInfo().getEmail()));
	    					
	    					EditionLicenseDecoder tabularLicense = EditionLicenseDecoder.decodeEdition(oldEmail, user.getTabularLicense());
	                		if(tabularLicense != null && oldEmail.endsWith("@trial.example")) {
	                			tabularLicense.setEmail(newEmail);
	                		}
	    					user.setTabularLicense(tabularLicense == null ? null : tabularLicense.encode(user.getInfo().getEmail()));
	    					
	    					StandardLicense infoartLicense = StandardLicense.decode(oldEmail, user.getInfoartLicense());
	    					if(infoartLicense != null && oldEmail.endsWith("@trial.example")) {
	    						infoartLicense.setEmail(newEmail);
	                		}
	    					user.setInfoartLicense(infoartLicense == null ? null : infoartLicense.encode(user.getInfo().getEmail()));
                			
	                		if(user.getMatrixPassword()!=null) {
	                			// The matrix password text is verified against the old email and
	                			// signed again with the new one, so it stays readable under the
	                			// new address.
	                			String passwords = Signatures.verifyText(oldEmail, user.getMatrixPassword());
	                			user.setMatrixPassword(Signatures.signText(user.getInfo().getEmail(), passwords)); 
	                		}
	                		
	                		VPUserDAO.save(user);
	                	}
	                } else {
	                	//change manager
	                	// revoke the old manager's role, grant manager permissions to the new one
	                	VPUser newManager = (VPUser)newUsers.get(0);
	        			// Only the first match of each list is used. A viewer flag on the new user
	        			// throws, which the catch below turns into a failed result with that
	        			// message and a rollback.
	        			if(newManager.getPmViewer()) 
	        				throw new Exception("Cannot set selritia viewer as manager");
	        			
	        			VPUser oldManager = (VPUser) oldUsers.get(0);
	        			oldManager.setManagerRole(false);
	        			OrganizationManager.grantManagerPermissions(newManager);
	        			
	        			VPUserDAO.save(oldManager);
	        			VPUserDAO.save(newManager);
	        			
	                }
	                
	                if(orgName!=null) {
	                	org.setName(orgName);
	                	VPOrganizationDAO.save(org);
	                } 
	   
	                // Only the literal string false triggers a fresh confirmation token, and a
	                // missing attribute leaves the token as it is.
	                if("false".equals(confirmed)) {
	                    org.setConfirmationToken(IdGenerator.generate());
	                    VPOrganizationDAO.save(org);
	                }
	                
	                // reset organization type 2 once a new email is set
	                if(newEmail != null && org.getType()!=null && org.getType().shortValue() == 2) {
	                	org.setType(null);
	                	VPOrganizationDAO.save(org);
	                }
	                    
	                transaction.commit();
	                
	                // The activation email goes out only on the rename path and whenever the
	                // organization holds a token, whether it was set just now or earlier. It runs
	                // after commit, yet an exception here still sets the result to failed.
	                if(org.getConfirmationToken()!=null && newEmail!=null && newUsers.isEmpty()) {
	                	VPUser user = (VPUser) oldUsers.get(0);
	    		        // sendActivationEmail reads the current organization from InstanceConfig,
	    		        // so the id is switched to this organization for the call and restored in
	    		        // finally even if sending throws.
	    		        int currentOrgId = InstanceConfig.getCurrentOrganizationId();
	    		        try {
	    			        InstanceConfig.setCurrentOrganizationId(Integer.valueOf(org.getId()));
	    		            CreateOrganizationService.sendActivationEmail(user.getInfo().getName(), user.getInfo().getEmail(), null);
	    		        } finally {
	    			        InstanceConfig.setCurrentOrganizationId(Integer.valueOf(currentOrgId));
	    		        }
	                }
	                
	                result.setAttribute("result", "success");
	            } catch(Throwable e) {
	                // Any error, including the viewer check, rolls back and reports failed with
	                // the exception message; execution then continues to the mail admin step.
	                Log2.error(e);
	                if(transaction != null) { try { transaction.rollback(); } catch(PersistentException e1) { Log2.error(e1); } }
	                result.setAttribute("result", "failed");
	            	result.setAttribute("message", e.getMessage());
	            }
            }
            
            // update the mail admin email of the organization's module
            PersistentTransaction transaction = null;
            try {
                transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
                // Runs in its own transaction after the main one, whatever that one's outcome.
                // uniqueResult expects at most one module per organization and email, and the
                // commit happens only when one is found.
                Query mailAdminQuery = VPServerDesignPersistentManager.instance().getSession().createQuery("From "+FLModule.class.getName()+" where orgId = :orgId and MailAdminEmail = :email");
                mailAdminQuery.setInteger("orgId", orgId);
                mailAdminQuery.setString("email", oldEmail);
                Object obj = mailAdminQuery.uniqueResult();
                if(obj instanceof FLModule) {
                	FLModule fl = (FLModule) obj;
                	fl.setMailAdminEmail(newEmail);
                	FLModuleDAO.save(fl);
	                transaction.commit();
                }
                
            } finally {
                // A transaction that was not committed, because no module matched or an error
                // occurred, is rolled back here.
                if(transaction.getStatus().canRollback())
                    transaction.rollback();
            }
            
            return output;
        } catch (Throwable e) {
            Log2.error(e);
        } finally {
            // The reader is closed only when parsing produced an output document.
            if (output != null)
            	reader.close();
        }
        return null;
    }

}
