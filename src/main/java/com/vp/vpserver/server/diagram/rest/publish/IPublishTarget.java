package com.vp.vpserver.server.diagram.rest.publish;

import java.security.Key;

/**
 * Where the gallery publisher sends published content: a public repository (the gallery site)
 * and the public key that site decrypts the payloads with.
 */
public interface IPublishTarget {

	/**
	 * The site's base URL, without a trailing '/'; the publisher appends paths such as
	 * "/publish-gallery".
	 */
	String getPublicRepoUrl();

	/**
	 * The key every payload is encrypted with before it is sent.
	 */
	Key getVpositoryWebPublicKey();
}
