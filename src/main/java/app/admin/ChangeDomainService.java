package app.admin;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationCriteria;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

import app.handler.HandlerException;
import app.handler.RequestHandler;

public class ChangeDomainService implements RequestHandler{

	@Override
	public DataDocument handle(HttpServletRequest req, HttpServletResponse rsp,
			DataDocument dd) throws HandlerException {
		Log2.info("ChangeDomainService: " + System.currentTimeMillis());
		String old = dd.getRoot().getAttribute("old");
		String new_ = dd.getRoot().getAttribute("new");
		XmlReader reader = new XmlReader();
		DataDocument result = null;
		try {
			VPOrganizationCriteria vPOrganizationCriteria = new VPOrganizationCriteria();
			// Matches on the exact stored domain; a null lookup result is reported as
			// "Organization not found." rather than thrown.
			vPOrganizationCriteria.domain.eq(old);
			VPOrganization vo = vPOrganizationCriteria.uniqueVPOrganization();
			result = reader.parse("<ChangeDomainResult/>");
			XmlElement root = result.getRoot();
			if(vo == null){
				root.setAttribute("result", "failed");
				root.setAttribute("message", "Organization not found.");
			} else {
				PersistentTransaction persistentTransaction = null;
				try {
					persistentTransaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
					vo.setDomain(new_);
					// The base URL is derived from the new domain in the same form
					// createOrganization uses, so both fields change together in the same commit.
					vo.setServerBaseUrl("https://" + new_ + "/");
					VPOrganizationDAO.save(vo);
					persistentTransaction.commit();
					root.setAttribute("result", "success");
				} catch(Throwable ex) {
					Log2.error(ex);
					if (persistentTransaction != null) {
						try {
							persistentTransaction.rollback();
						} catch (PersistentException e) {
							Log2.error(e);
						}
					}
					root.setAttribute("result", "failed");
					root.setAttribute("message", ex.getMessage());
				}
			}
		} catch(Throwable ex) {
			Log2.error(ex);
			return null;
		} finally {
			if(result != null){
				reader.close();
			}
		}
		return result;
	}

}
