package com.vp.vpserver.server.diagram.rest;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.shared.webdiagram.WDProjectMemberDTO;

import java.util.Iterator;
import java.util.List;

import org.orm.PersistentTransaction;

import app.project.TimedTask;
import app.command.UserManager;

import core.log.Log2;

class WDProjectResource$1 extends TimedTask<VPUser> {
	final WDProjectResource diagramOnlineResource;
	final List output;
	final TWProject inputTWProject;

	WDProjectResource$1(WDProjectResource diagramOnlineResource, long timeout, VPUser holder, List m, TWProject inputTWProject) {
		super(timeout, holder);
		this.diagramOnlineResource = diagramOnlineResource;
		this.output = m;
		this.inputTWProject = inputTWProject;
	}

	@Override
	protected void run(VPUser holder) throws Throwable {
		PersistentTransaction tx = null;
		try {
			tx = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

			for (Iterator i = output.iterator(); i.hasNext();) {
				WDProjectMemberDTO in = (WDProjectMemberDTO) i.next();
				VPUser u = UserManager.inviteUser(null, holder, in.getName(), in.getEmail(), null);

				if (inputTWProject != null && u != null) {
					VPUser_TWProject vt = VPUser_TWProjectDAO.createVPUser_TWProject();
					vt.setUpdateProject(in.getWritePermission());
					vt.setvPUser(u);
					vt.settWProject(inputTWProject);
					VPUser_TWProjectDAO.save(vt);
				}
			}
			tx.commit();
		} catch (Throwable t) {
			Log2.logException(t);
			if (tx != null) {
				tx.rollback();
			}
			throw t;
		}
	}
}
