/*
 * Stand-in for the repository of infographic (infoart) diagram types that the vendor's type server
 * serves: the real class knows each infoart type's page dimensions, which the gallery publisher
 * sends along with published infoart diagrams. Neither that server nor its type definitions come
 * with this project, so this stand-in knows no type: getDimensionsJson gives null, and the
 * publisher then sends no dimensions.
 */
package com.vp.vpserver.server.diagram.rest;

import javax.servlet.ServletContext;

public class InfoartTypeServerRepository {

	private static final InfoartTypeServerRepository INSTANCE = new InfoartTypeServerRepository();

	private InfoartTypeServerRepository() {
	}

	/**
	 * The repository of the web application.
	 */
	public static InfoartTypeServerRepository instance(ServletContext context) {
		return INSTANCE;
	}

	/**
	 * The dimensions of the infoart type as JSON, or null when the type is unknown (always here).
	 */
	public String getDimensionsJson(String type) {
		return null;
	}
}
