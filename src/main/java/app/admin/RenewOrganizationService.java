/*
 * Renews an online academic organization from request data: an organization id, an optional expiry
 * time in milliseconds and a list of email domains. renewOrganization applies these in one
 * transaction that holds a pessimistic write lock on the organization row. After the commit, and
 * only when an expiry was given, it picks one manager user and refreshes that user's license. The
 * handler returns the outcome as a success attribute on a RenewOrganizationResult root.
 */
package app.admin;

import com.vp.vpserver.server.admin.rest.MemberResource;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUserCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.LockMode;
import org.hibernate.criterion.Projections;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.InstanceConfig;

import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class RenewOrganizationService implements RequestHandler {
	
	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument dataDoc) throws HandlerException {
		XmlElement input = dataDoc.getRoot();
		
		int orgId = input.getInt("orgId");
		// Defaults to -1 when absent; only positive values are applied, so a missing expiry keeps
		// the stored one.
		long expiryDate = input.getLong("expiryDate", -1L);

		List<String> restrictedEmailDomains = new ArrayList<String>();
		// When EmailDomains is missing the list stays empty, and the stored restricted domains are
		// then replaced by an empty string rather than kept.
		XmlElement xmlEmailDomains = input.getChild("EmailDomains", 0);
		if(xmlEmailDomains != null) {
			Iterator<XmlElement> itor = xmlEmailDomains.children();
			while(itor.hasNext()) {
				// Each child adds its value attribute in document order, and duplicates are kept.
				restrictedEmailDomains.add(itor.next().getAttribute("value"));
			}
		}
		
		Log2.info("RenewOrganizationService: "+orgId);
		
		// Failures never reach the caller as an exception; they come back as false.
		boolean b = renewOrganization(orgId, restrictedEmailDomains, expiryDate);
		
		XmlReader reader = new XmlReader();
		try {
			DataDocument xmlDoc = reader.newDocument();
			XmlElement root = xmlDoc.createRoot("RenewOrganizationResult");
			root.setAttribute("success", b);
			return xmlDoc;
		} finally {
			// The reader is closed even when building the result document throws.
			reader.close();
		}
	}

	private boolean renewOrganization(int orgId, List<String> restrictedEmailDomains, long expiryDate) {
		PersistentTransaction tx = null;
		try {
			tx = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			
			// The write lock stays held until the commit or one of the rollbacks below.
			VPOrganization org = VPOrganizationDAO.loadVPOrganizationByORMID(orgId, LockMode.PESSIMISTIC_WRITE);
			// type 1: online academic
			if(org.getType() == null || org.getType().shortValue() != 1) {
				// Nothing has been written yet; the rollback only ends the transaction and
				// releases the lock.
				Log2.error("Organization #"+orgId+" is not online academic.");
				tx.rollback();
				return false;
			}
			
			StringBuffer sb = new StringBuffer();
			// Joins the domains with commas, so a list of two domains gives the first, a comma,
			// then the second; an empty list gives an empty string.
			for(int i=0; i<restrictedEmailDomains.size(); i++) {
				String ed = restrictedEmailDomains.get(i);
				if(i > 0) {
					sb.append(",");
				}
				sb.append(ed);
			}
			org.setRestrictedEmailDomains(sb.toString());
			
			if(expiryDate > 0) {
				org.setExpiryDate(new Timestamp(expiryDate));
			}
			VPOrganizationDAO.save(org);
			
			tx.commit();
			
			// This runs after the commit, so a failure here makes the method return false even
			// though the renewal is already saved.
			if(expiryDate > 0) {
				InstanceConfig.setCurrentOrganizationId(orgId);

				VPUserCriteria crit = new VPUserCriteria();
				crit.managerRole.eq(true);
				// Only one manager's Id column is fetched, so at most one user's license is
				// refreshed.
				crit.setMaxResults(1);
				crit.setProjection(Projections.property("Id"));
				Number userId = (Number) crit.uniqueResult();
				if(userId != null) {
					int[] _userIds = new int[] {userId.intValue()};
					MemberResource.updateLicenseImpl(_userIds);
				}
			}

			return true;
		} catch (Throwable e) {
			// Every Throwable ends here, so the handler always gets a boolean; the rollback is
			// skipped when tx is still null because beginTransaction itself failed.
			Log2.debug(e);
			Log2.error("Fail to update organization : " + orgId);
			if(tx != null) {
				try {
					tx.rollback();
				} catch (PersistentException e1) {
					Log2.debug(e1);
				}
			}
			return false;
		}

	}
}
