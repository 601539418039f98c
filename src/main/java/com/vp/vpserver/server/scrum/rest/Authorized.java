package com.vp.vpserver.server.scrum.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Marks a scrum REST method (or every method of a resource) as open only to a signed-in scrum
 * client; ScAuthorizationFilter checks it before the method runs, and registers the calling
 * client (see ScResource.getClientInfo) on its first call.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Authorized {

	/**
	 * Whether read-only sessions (the Viewer edition, and users who only view shared folders) may
	 * call it.
	 */
	boolean viewer() default false;

	/**
	 * Whether it needs the Professional edition or a higher one.
	 */
	boolean professional() default false;

	/**
	 * The lowest online edition that may call it, as an edition code (ProductLicense
	 * .getEditionCode, for example "ex" or "st"); the first code counts. Empty: no online edition
	 * is needed.
	 */
	String[] onlineEdition() default {};
}
