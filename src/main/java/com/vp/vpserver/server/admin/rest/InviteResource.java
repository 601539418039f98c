package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.shared.admin.AdKeyStringValueDTO;

import org.orm.PersistentTransaction;

import app.command.UserManager;

/**
 * Sends workspace invitations by mail on behalf of a member. Failures come back as unchecked
 * exceptions that keep the cause's message, so the task running them can report it.
 */
public class InviteResource {

	/**
	 * Mails the invitation again to each of the users whose invitation is still pending (an invite
	 * code and no acceptance yet). Other users, such as the sender, are skipped.
	 */
	public static void sendInviteMail(VPUser sender, VPUser[] users) {
		for (VPUser user : users) {
			if (user == null || user.getInviteCode() == null || user.getAcceptInviteAt() != null) {
				continue;
			}
			try {
				UserManager.sendInviteEmail(null, sender, user, null);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Invites each address (id: the email, value: the name) in one transaction: new users are made
	 * and mailed. Any failure rolls back every invitation of the call.
	 */
	public static void sendInviteMail(VPUser sender, AdKeyStringValueDTO[] invitees) {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			for (AdKeyStringValueDTO invitee : invitees) {
				UserManager.inviteUser(null, sender, invitee.getValue(), invitee.getId(), null);
			}
			t.commit();
		} catch (Exception e) {
			if (t != null) {
				try {
					t.rollback();
				} catch (Exception e2) {
					e.addSuppressed(e2);
				}
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
