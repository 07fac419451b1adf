/*
 * Part of the replacement for the app's unreachable backend: placeholder images drawn at start for
 * the image names the seed data uses (and on demand for proxied URLs of other hosts), the dummy
 * update file, and content types. A name ending in _<w>x<h>.<ext> gives the image its size.
 */
package com.evrinia.daydaytobusiness.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class Images {
	private static final Pattern SIZE = Pattern.compile("_(\\d+)x(\\d+)\\.[A-Za-z]+$");

	private Images() {
	}

	static boolean isImage(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
		if (n.endsWith(".json")) return "application/json; charset=utf-8";
		return n.endsWith(".png") || !n.contains(".") ? "image/png" : "application/octet-stream";
	}

	/** A plain image in a colour taken from the name: fill, darker frame and one diagonal. */
	static byte[] placeholder(String name) {
		int w = 120, h = 120;
		Matcher m = SIZE.matcher(name);
		if (m.find()) {
			w = Math.max(1, Math.min(2400, Integer.parseInt(m.group(1))));
			h = Math.max(1, Math.min(4800, Integer.parseInt(m.group(2))));
		}
		boolean jpg = contentType(name).equals("image/jpeg");
		BufferedImage img = new BufferedImage(w, h, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.9f);
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.darker());
		int line = Math.max(1, Math.min(w, h) / 20);
		g.setStroke(new BasicStroke(line));
		g.drawRect(line / 2, line / 2, w - line, h - line);
		g.drawLine(0, 0, w, h);
		if (name.contains("_overlap_") && !jpg) {
			// an arrow's head sample: the app colours its opaque pixels and clears white and
			// transparent ones
			g.setComposite(java.awt.AlphaComposite.Clear);
			g.fillRect(0, 0, w, h);
			g.setComposite(java.awt.AlphaComposite.SrcOver);
			g.fillPolygon(new int[] { 0, w, 0 }, new int[] { 0, h / 2, h }, 3);
		}
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, jpg ? "jpg" : "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The file that /tool/version/check points at: a small stand-in, not an installable package. */
	static byte[] dummyApk() {
		StringBuilder sb = new StringBuilder("dummy update file served by the replacement server\n");
		while (sb.length() < 4096) sb.append("0123456789abcdef");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
