/*
 * Deletes an organization by running a DeleteOrganizationTask in the request thread and returns a
 * DeleteOrganization element.
 */
package app.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class DeleteOrganizationService implements RequestHandler {
    
	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument input) throws HandlerException {
        XmlElement root = input.getRoot();
        int orgId = root.getInt("orgId");
        String domain = root.getAttribute("domain");
        boolean sync = root.getBoolean("sync", false);
        
        Log2.info("DeleteOrganizationService: " + orgId + ", " + domain);
        
        DeleteOrganizationTask task = new DeleteOrganizationTask(this, orgId, domain, sync);
        task.run();
        
        XmlReader reader = new XmlReader();
        DataDocument output = reader.newDocument();
        XmlElement deleteOrganizationOutput = output.createRoot("DeleteOrganization");
        // In sync mode the caller gets the outcome directly as a success attribute and the task
        // reports no progress. Otherwise the element stays empty and the outcome goes to
        // ProgressReporter.
        if(sync) {
            deleteOrganizationOutput.setAttribute("success", task.deleted);
        }
        return output;
    }

}
