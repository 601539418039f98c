/*
 * A DiagramController that always reports itself enabled and passes both flags unchanged to the
 * parent.
 */
package app.project;

import core.controller.DiagramController;

final class EnabledDiagramController extends DiagramController {

	EnabledDiagramController(boolean test, boolean test2) {
		super(test, test2);
	}
	@Override
	public boolean isEnabled() {
		return true;
	}

}
