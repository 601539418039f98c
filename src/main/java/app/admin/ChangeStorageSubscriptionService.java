/*
 * Applies a storage subscription change to one organization. In one transaction and under a
 * pessimistic write lock, it sets the expiry date, serial number and disk usage limit, then
 * reports the outcome in a ChangeStorageSubscriptionResult element. Failures are logged and rolled
 * back, not thrown.
 */
package app.admin;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.LockMode;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class ChangeStorageSubscriptionService implements RequestHandler {
    
    @Override
    public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument input) throws HandlerException {
        
        XmlElement root = input.getRoot();
        int orgId = root.getInt("orgId");
        int plan = root.getInt("plan");
        // For example, plan 5 gives 5 * 1024 * 1024 = 5242880.
        int diskUsageLimit = plan*1024*1024;
        Timestamp expiryDate = new Timestamp(root.getLong("expiryDate"));
        String sn = root.getAttribute("sn");
        
        boolean success = false;
        PersistentTransaction transaction = null;
        try {
        	transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
            
            // The row is locked for writing, so concurrent changes to the same organization wait
            // until this transaction ends.
            VPOrganization org = VPOrganizationDAO.loadVPOrganizationByORMID(orgId, LockMode.PESSIMISTIC_WRITE);
        	org.setExpiryDate(expiryDate);
            // Plan 1 always clears the serial number. Other plans replace it only when an sn
            // attribute is given; otherwise the stored one stays.
            if(plan==1) {
            	org.setSn(null);
            }
            else if(sn != null) {
            	org.setSn(sn);
            }
            org.setDiskUsageLimit(diskUsageLimit);
            
            transaction.commit();
            success = true;
            
        } catch(Throwable e) {
            Log2.error(e);
            Log2.warn("Fail on change storage subscription: "+orgId+", "+plan+", "+expiryDate+", "+sn);
            if(transaction != null) { try { transaction.rollback(); } catch(PersistentException e1) { Log2.error(e1); } }
        }
        
        XmlReader reader = new XmlReader();
        try {
	        DataDocument output = reader.newDocument();
            XmlElement result = output.createRoot("ChangeStorageSubscriptionResult");
	        // On failure the root carries no attributes at all, so callers detect failure by the
	        // missing success attribute.
	        if(success) {
	            result.setAttribute("success", true);
	            result.setIntAttribute("diskUsageLimit", diskUsageLimit);
	        }
	        
	        return output;
        } finally {
	        reader.close();
		}
    }
}
