// Stand-in for the engine's graphics API: an image, kept as a java.awt BufferedImage.
package com.game.engine.graphics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class Image {
	final BufferedImage image;

	Image(BufferedImage image) {
		this.image = image;
	}

	// A blank opaque image to draw into, such as the back buffer
	public static Image createImage(int width, int height) {
		return new Image(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
	}

	public static Image createRGBImage(int[] argb, int width, int height, boolean alpha) {
		BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, argb, 0, width);
		return new Image(image);
	}

	// Decodes an encoded image such as a PNG
	public static Image createImage(byte[] data, int offset, int length) throws IOException {
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data, offset, length));
		if (decoded == null) {
			throw new IOException("not an image");
		}
		BufferedImage image = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
		image.getGraphics().drawImage(decoded, 0, 0, null);
		return new Image(image);
	}

	public Graphics getGraphics() {
		return new Graphics(image.createGraphics(), image.getWidth(), image.getHeight());
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void getRGB(int[] out, int offset, int scan, int x, int y, int width, int height) {
		image.getRGB(x, y, width, height, out, offset, scan);
	}
}
