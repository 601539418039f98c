package app.publish;

import java.security.Key;

import com.vp.vpserver.server.diagram.rest.publish.IPublishTarget;

import app.config.AccessChecker;
import common.util.Decryptor;

/**
 * The public gallery of the instance settings: its address ("gallery.url") and the public key its
 * payloads are encrypted with ("gallery.key", as Decryptor.loadKey reads it).
 */
public class GalleryTarget implements IPublishTarget {

	@Override
	public String getPublicRepoUrl() {
		return AccessChecker.getInstance().getConfig().getGalleryUrl();
	}

	@Override
	public Key getVpositoryWebPublicKey() {
		return Decryptor.loadKey(AccessChecker.getInstance().getConfig().getGalleryKey());
	}
}
