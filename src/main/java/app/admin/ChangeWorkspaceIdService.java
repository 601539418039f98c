/*
 * Renames an organization's workspace id. It looks up the single organization holding the old id
 * and, in a transaction, stores the new id. The reply is a ChangeWorkspaceIdResult element whose
 * result attribute reads success or failed, with a message on failure; an error outside the save
 * returns null.
 */
package app.admin;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationCriteria;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class ChangeWorkspaceIdService implements RequestHandler {
    
	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument input) throws HandlerException {
		Log2.info("ChangeWorkspaceIdService: " + System.currentTimeMillis());
        XmlElement root = input.getRoot();
        String workspaceId = root.getAttribute("old");
        String newWorkspaceId = root.getAttribute("new");
        
        XmlReader reader = new XmlReader();
        DataDocument output = null;
        try {
            VPOrganizationCriteria criteria = new VPOrganizationCriteria();
            criteria.workspaceId.eq(workspaceId);
            // uniqueVPOrganization yields null when no organization has the old id, which becomes
            // the not found reply below.
            VPOrganization org = criteria.uniqueVPOrganization();
            output = reader.parse("<ChangeWorkspaceIdResult/>");
            XmlElement result = output.getRoot();
            
            if(org == null) {
            	result.setAttribute("result", "failed");
            	result.setAttribute("message", "Organization not found.");
            }
            else {
	    		PersistentTransaction transaction = null;
	            try {
	                transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
	    			
	            	// set new workspaceId
	    			org.setWorkspaceId(newWorkspaceId);
	    			VPOrganizationDAO.save(org);
	                
	                transaction.commit();
	                
	                result.setAttribute("result", "success");
	            } catch(Throwable e) {
	                // A failed save rolls back and puts the exception message in the reply.
	                Log2.error(e);
	                if(transaction != null) { try { transaction.rollback(); } catch(PersistentException e1) { Log2.error(e1); } }
	                result.setAttribute("result", "failed");
	            	result.setAttribute("message", e.getMessage());
	            }
            }
            
            return output;
        } catch (Throwable e) {
            // Errors from the lookup or from parsing the reply are logged, and the method returns
            // null instead of a reply.
            Log2.error(e);
        } finally {
            // The reader is closed only when an output document was created.
            if (output != null)
            	reader.close();
        }
        return null;
    }

}
