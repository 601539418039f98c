package com.vp.vpserver.server.uexceler.rest;

import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoDAO;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import javax.ws.rs.NotFoundException;

import org.orm.PersistentException;

import app.project.InstanceConfig;
import app.report.ImageScaler;
import app.report.ScaleFit;
import app.report.ScaleQuality;

/**
 * Member pictures for the UeXceler and admin pages: the picture a member set in the profile, kept
 * as Photo/&lt;userInfoId&gt;.png under the organization's repository folder, or else a badge of
 * the member's initials.
 */
public class UeXcelerClient {

	/** Background colours; a member always gets the same one. */
	private static final Color[] COLORS = {
		new Color(0x1E88E5), new Color(0x43A047), new Color(0xE53935), new Color(0x8E24AA),
		new Color(0xFB8C00), new Color(0x00897B), new Color(0x3949AB), new Color(0x6D4C41)
	};

	/**
	 * The member's picture of the given width (at least 1 pixel): the picture the member set, scaled
	 * to that width, or else a square with a round badge in the member's colour with the initials of
	 * the member's name (or email), at most two letters.
	 *
	 * @throws NotFoundException when no member has the id
	 */
	public static BufferedImage getMemberPhoto(int userInfoId, int width) throws PersistentException, IOException {
		VPUserInfo info = VPUserInfoDAO.loadByUserInfoId(userInfoId);
		if (info == null) {
			throw new NotFoundException("Member #" + userInfoId + " not found.");
		}
		int size = Math.max(width, 1);
		File file = photoFile(userInfoId);
		BufferedImage photo = file.isFile() ? ImageIO.read(file) : null;
		if (photo != null) {
			return ImageScaler.resize(photo, ScaleQuality.ULTRA_QUALITY, ScaleFit.FIT_EXACT, size, Math.max(1, Math.round((float) photo.getHeight() * size / photo.getWidth())));
		}
		String name = info.getName();
		if (name == null || name.trim().isEmpty()) {
			name = info.getEmail();
		}
		String initials = initials(name);

		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(COLORS[Math.floorMod(userInfoId, COLORS.length)]);
			g.fillOval(0, 0, size, size);
			if (!initials.isEmpty()) {
				g.setColor(Color.WHITE);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(size * 2 / 5, 1)));
				FontMetrics metrics = g.getFontMetrics();
				int x = (size - metrics.stringWidth(initials)) / 2;
				int y = (size - metrics.getHeight()) / 2 + metrics.getAscent();
				g.drawString(initials, x, y);
			}
		} finally {
			g.dispose();
		}
		return image;
	}

	/** Makes the picture the member's picture, in place of any earlier one. */
	public static void setMemberPhoto(int userInfoId, BufferedImage picture) throws IOException {
		File file = photoFile(userInfoId);
		file.getParentFile().mkdirs();
		if (!ImageIO.write(picture, "png", file)) {
			throw new IOException("Cannot write " + file);
		}
	}

	private static File photoFile(int userInfoId) {
		return new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "Photo/" + userInfoId + ".png");
	}

	/**
	 * First letters of the first and last words, upper-cased; "Ann Lee" gives "AL", "ann" gives
	 * "A", and an email uses the part before '@'.
	 */
	private static String initials(String name) {
		if (name == null) {
			return "";
		}
		int at = name.indexOf('@');
		if (at > 0) {
			name = name.substring(0, at);
		}
		String[] words = name.trim().split("[\\s._-]+");
		StringBuilder sb = new StringBuilder();
		if (words.length > 0 && !words[0].isEmpty()) {
			sb.appendCodePoint(words[0].codePointAt(0));
		}
		if (words.length > 1 && !words[words.length - 1].isEmpty()) {
			sb.appendCodePoint(words[words.length - 1].codePointAt(0));
		}
		return sb.toString().toUpperCase();
	}
}
