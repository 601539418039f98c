package app.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import common.codec.Base64Codec;
import common.util.InstallPaths;
import core.log.Log2;

/**
 * The server's own RSA key pair, which signs and verifies the JWT tokens the server issues (see
 * JwtTokens and JwtUtil). The pair is made once, on first use, and kept in the installation file
 * ".vpserver_token_keys", so tokens stay valid across restarts and redeployments.
 */
public class KeyStore {

	private static final String KEY_FILE = ".vpserver_token_keys";

	private static final KeyPair keyPair = loadOrCreate(InstallPaths.getFile(KEY_FILE));

	/** The public half of the pair, or null when no pair could be loaded or made. */
	public static final PublicKey publicKey = keyPair == null ? null : keyPair.getPublic();

	/** The private half of the pair, or null when no pair could be loaded or made. */
	public static final PrivateKey privateKey = keyPair == null ? null : keyPair.getPrivate();

	/**
	 * The vendor's licence service key. It belongs to the vendor's licence service and is not
	 * part of this server, so licence requests to that service can't be made.
	 */
	public static final Key LICENSE_KEY = null;

	/**
	 * The vendor's shop key for cart links. It belongs to the vendor's shop and is not part of
	 * this server, so cart links can't be made.
	 */
	public static final Key CART_KEY = null;

	private KeyStore() {
	}

	/** The key pair, or null when it could neither be read nor made. */
	public static KeyPair getKeyPair() {
		return keyPair;
	}

	private static KeyPair loadOrCreate(File file) {
		try {
			if (file.exists()) {
				return load(file);
			}
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			save(pair, file);
			return pair;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			Log2.error("Cannot load or create the token key pair in " + file);
			Log2.logException(e);
			return null;
		}
	}

	private static KeyPair load(File file) throws IOException, GeneralSecurityException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		byte[] privateData = Base64Codec.decode(props.getProperty("private"));
		byte[] publicData = Base64Codec.decode(props.getProperty("public"));
		if (privateData == null || publicData == null) {
			throw new IOException("Damaged key file " + file);
		}
		KeyFactory factory = KeyFactory.getInstance("RSA");
		return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(publicData)),
				factory.generatePrivate(new PKCS8EncodedKeySpec(privateData)));
	}

	private static void save(KeyPair pair, File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Properties props = new Properties();
		props.setProperty("private", Base64Codec.encode(pair.getPrivate().getEncoded()));
		props.setProperty("public", Base64Codec.encode(pair.getPublic().getEncoded()));
		file.createNewFile();
		try {
			// only the server's own user may read the private key
			Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
		} catch (UnsupportedOperationException e) {
			file.setReadable(false, false);
			file.setReadable(true, true);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "RSA key pair of this server's tokens");
		}
	}
}
