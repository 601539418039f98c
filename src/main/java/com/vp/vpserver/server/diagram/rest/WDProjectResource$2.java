package com.vp.vpserver.server.diagram.rest;

import com.vp.vpserver.server.model.VPUser;

import app.project.TimedTask;
import app.command.UserManager;

class WDProjectResource$2 extends TimedTask<VPUser[]> {
	final WDProjectResource diagramOnlineResource;

	WDProjectResource$2(WDProjectResource diagramOnlineResource, long timeout, VPUser[] holder) {
		super(timeout, holder);
		this.diagramOnlineResource = diagramOnlineResource;
	}

	@Override
	protected void run(VPUser[] holder) throws Throwable {
		UserManager.sendInviteEmail(null, holder[0], holder[1], null);
	}
}
