/*
 * Sets a new password for every user whose info record has the given email, using one bulk HQL
 * update in a transaction. The type attribute picks the target: matrix updates the matrix user id
 * and matrix password, and any other value updates the main password. The outcome is returned as a
 * success flag on a ChangeUserPasswordResult element.
 */
package app.admin;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class ChangeUserPasswordService implements RequestHandler {
	
	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response,
			DataDocument input) throws HandlerException {
		
		XmlElement root = input.getRoot();
		String type = root.getAttribute("type");
		String email = root.getAttribute("email");
		String userId = root.getAttribute("userId");
		String password = root.getAttribute("password");
		
		boolean success = false;
		PersistentTransaction t = null;
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			t = session.beginTransaction();
			
			boolean matrix = "matrix".equals(type);
			String query = null;
			if(matrix) {
				query = "update "+VPUser.class.getName()+" set matrixUserId = :userId, matrixPassword = :password where info.Id in (select Id from "+VPUserInfo.class.getName()+" where email = :email)";
			}
			else {
				// The main password changes only for users who have accepted an invite or were
				// never given an invite code, so users with a pending invitation are left
				// untouched.
				query = "update "+VPUser.class.getName()+" set Password = :password where info.Id in (select Id from "+VPUserInfo.class.getName()+" where email = :email) and (AcceptInviteAt is not null or inviteCode is null)";		
			}
			// values are bound as parameters instead of being concatenated into the query
			Query update = session.createQuery(query);
			if(matrix) {
				update.setString("userId", userId);
			}
			update.setString("password", password);
			update.setString("email", email);
			// The update changes matching rows in the database without loading entities, and zero
			// matched rows still counts as success.
			update.executeUpdate();
			
			t.commit();
			success = true;
		} catch(Throwable e) {
            Log2.error(e);
            Log2.warn("Fail on change user password: "+email);
            if(t != null) { try { t.rollback(); } catch(PersistentException e1) { Log2.error(e1); } }
		}
		
		XmlReader reader = new XmlReader();
		try {
	        DataDocument output = reader.newDocument();
	        XmlElement result = output.createRoot("ChangeUserPasswordResult");
	        // success is false whenever the update or commit threw; in that case the error is
	        // logged and the transaction rolled back.
	        result.setAttribute("success", success);
	        return output;
		} finally {
	        reader.close();
		}
	}

}
