/*
 * Checks whether an edition number meets a required edition and gives the edition to offer for
 * subscription. A requirement of 2 or 3 maps to subscribe edition 4 and accepts a fixed set of
 * editions. Any other requirement accepts that number or higher and is also offered as its own
 * subscribe edition.
 */
package com.vp.vpserver.server.diagram.rest;

import app.project.EditionChecker;

public class WebDiagramRequiredOnlineEdition implements EditionChecker {

	private int subscribeEdition = 0;
	private int edition = 0;

	public WebDiagramRequiredOnlineEdition(int requiredEdition) {
		edition = requiredEdition;
		if (edition == 2 ||
				edition == 3) {
			subscribeEdition = 4;
		} else {
			subscribeEdition = edition;
		}
		
	}
	
	@Override
	public boolean isSupported(int edition) {
		switch (this.edition) {
		case 2:
			return (edition == 5 ||
					edition == 4 ||
					edition == 2);
		case 3:
			return (edition == 5 ||
					edition == 4 ||
					edition == 2 ||
					edition == 3);
		default:
			// Example: a requirement of 4 accepts 4 and 5 but rejects 3.
			return (edition >= this.edition);
		}
	}

	@Override
	public Integer getSubscribeEdition() {
		return subscribeEdition;
	}

}
