// Stand-in for the engine's graphics API: draws for real on a java.awt Graphics2D.
package com.game.engine.graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class Graphics {
	// Anchor bits; LEFT (4) and TOP (16) are the default
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int RIGHT = 8;
	public static final int BOTTOM = 32;

	// How each transform maps a w by h region: {m00, m10, m01, m11, m02 in w, m02 in h, m12 in w, m12 in h}
	private static final int[][] TRANSFORMS = {
		{1, 0, 0, 1, 0, 0, 0, 0},
		{1, 0, 0, -1, 0, 0, 0, 1},
		{-1, 0, 0, 1, 1, 0, 0, 0},
		{-1, 0, 0, -1, 1, 0, 0, 1},
		{0, 1, 1, 0, 0, 0, 0, 0},
		{0, 1, -1, 0, 0, 1, 0, 0},
		{0, -1, 1, 0, 0, 0, 1, 0},
		{0, -1, -1, 0, 0, 1, 1, 0},
	};

	private final Graphics2D g;

	public Graphics(Graphics2D g, int width, int height) {
		this.g = g;
		g.setClip(0, 0, width, height);
	}

	public int getClipX() {
		return g.getClipBounds().x;
	}

	public int getClipY() {
		return g.getClipBounds().y;
	}

	public int getClipWidth() {
		return g.getClipBounds().width;
	}

	public int getClipHeight() {
		return g.getClipBounds().height;
	}

	public void setColor(int rgb) {
		g.setColor(new Color(rgb & 0xFFFFFF));
	}

	public void setARGBColor(int argb) {
		g.setColor(new Color(argb, true));
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void fillOval(int x, int y, int width, int height) {
		g.fillOval(x, y, width, height);
	}

	public void fillArc(int x, int y, int width, int height, int start, int arc) {
		g.fillArc(x, y, width, height, start, arc);
	}

	public void drawString(String text, int x, int y, int anchor) {
		int width = g.getFontMetrics().stringWidth(text);
		int height = g.getFontMetrics().getAscent();
		g.drawString(text, x - anchorX(anchor, width), y - anchorY(anchor, height) + height);
	}

	public void drawRGB(int[] argb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
		if (width <= 0 || height <= 0) {
			return;
		}
		BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, argb, offset, scan);
		g.drawImage(image, x, y, null);
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		g.drawImage(image.image, x - anchorX(anchor, image.getWidth()), y - anchorY(anchor, image.getHeight()), null);
	}

	public void drawRegion(Image image, int sx, int sy, int width, int height, int transform, int x, int y, int anchor) {
		BufferedImage region = image.image.getSubimage(sx, sy, width, height);
		int[] t = TRANSFORMS[transform];
		// Transforms 4 to 7 turn the region a quarter, so width and height swap.
		int drawnWidth = transform < 4 ? width : height;
		int drawnHeight = transform < 4 ? height : width;
		AffineTransform place = AffineTransform.getTranslateInstance(x - anchorX(anchor, drawnWidth), y - anchorY(anchor, drawnHeight));
		place.concatenate(new AffineTransform(t[0], t[1], t[2], t[3], t[4] * width + t[5] * height, t[6] * width + t[7] * height));
		g.drawImage(region, place, null);
	}

	private static int anchorX(int anchor, int width) {
		return (anchor & HCENTER) != 0 ? width / 2 : (anchor & RIGHT) != 0 ? width : 0;
	}

	private static int anchorY(int anchor, int height) {
		return (anchor & VCENTER) != 0 ? height / 2 : (anchor & BOTTOM) != 0 ? height : 0;
	}
}
