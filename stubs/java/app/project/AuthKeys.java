/*
 * Stand-in for the keys this server shares with outside services: the vendor's sign-in service
 * (PUBLIC_KEY, which signs the JWTs and the encrypted login data that service hands to users),
 * the vendor's licence service (SERVICE_KEY, which encrypts licence updates) and the vendor's
 * publishing server (PUBLISH_KEY, which published content is encrypted for). Those keys belong to
 * the vendor and are not part of this project.
 *
 * Each stand-in is the public half of a key pair made when the class loads, whose private half is
 * thrown away: the code runs, but no outside token, login data or licence update verifies or
 * decrypts, and nothing encrypted for the publishing server can be read by anyone.
 */
package app.project;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

public class AuthKeys {

	/** The sign-in service's public key (stand-in: verifies nothing). */
	public static final PublicKey PUBLIC_KEY = newUnusableKey();

	/** The licence service's key (stand-in: decrypts nothing). */
	public static final Key SERVICE_KEY = newUnusableKey();

	/** The publishing server's key (stand-in: nobody can decrypt what it encrypts). */
	public static final Key PUBLISH_KEY = newUnusableKey();

	private AuthKeys() {
	}

	/**
	 * Makes sure the keys the content repository checks tokens with are there before it starts:
	 * the server's own token key pair (KeyStore), made on first use.
	 */
	public static void ensureKeys() {
		KeyStore.getKeyPair();
	}

	private static PublicKey newUnusableKey() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair().getPublic();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
