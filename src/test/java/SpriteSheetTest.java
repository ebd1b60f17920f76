import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.game.engine.graphics.Graphics;
import com.game.engine.graphics.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.junit.Test;

// Sprites draw from their data with their hit boxes, and every stored format decodes right
public class SpriteSheetTest {
	// ARGB4444 greys: entry i decodes to i * 0x111111, so a drawn colour names its index
	private static final int[] GREYS = new int[16];

	static {
		for (int i = 0; i < 16; i++) {
			GREYS[i] = 0xF000 | i * 0x111;
		}
	}

	// Assembles a sheet's bytes in the order loadData reads its sections
	private static final class Sheet {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Two unused bytes, then the flags, little-endian
		Sheet(int flags) {
			b(0, 0, flags, flags >> 8, flags >> 16, flags >> 24);
		}

		Sheet b(int... v) {
			for (int x : v) {
				out.write(x);
			}
			return this;
		}

		// 16-bit little-endian values
		Sheet s(int... v) {
			for (int x : v) {
				b(x, x >> 8);
			}
			return this;
		}

		// A 16-bit record count, then the records' bytes
		Sheet n(int count, int... v) {
			return s(count).b(v);
		}

		// The encoding, the palette count, the entries in each, then every entry
		Sheet pal(int encoding, int count, int... entries) {
			return s(encoding).b(count, entries.length / count).s(entries);
		}

		// One tile's pixel bytes after their 16-bit length
		Sheet px(int... v) {
			return n(v.length, v);
		}

		Sheet raw(byte[] v) {
			out.writeBytes(v);
			return this;
		}

		SpriteSheet load() {
			SpriteSheet sheet = new SpriteSheet();
			sheet.loadData(out.toByteArray(), 0);
			return sheet;
		}
	}

	// A sheet of one w by h tile in the given pixel format under one palette
	private static SpriteSheet tile(int encoding, int[] palette, int format, int w, int h, int... pixels) {
		return new Sheet(0x1000001).n(1, w, h).pal(encoding, 1, palette).s(format).px(pixels).load();
	}

	// A w by h canvas filled with blue, which is no grey
	private static Image canvas(int w, int h) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, w, h);
		return image;
	}

	// The grey index of each pixel in an area, -1 where the canvas still shows
	private static int[] greys(Image image, int x, int y, int w, int h) {
		int[] out = new int[w * h];
		image.getRGB(out, 0, w, x, y, w, h);
		for (int i = 0; i < out.length; i++) {
			int rgb = out[i] & 0xFFFFFF;
			out[i] = rgb % 0x111111 == 0 ? rgb / 0x111111 : -1;
		}
		return out;
	}

	// Draws a tile at the origin of a fresh canvas and gives its grey indices
	private static int[] drawn(SpriteSheet sheet, int tile, int transform, int w, int h) {
		Image image = canvas(w, h);
		sheet.drawTile(image.getGraphics(), tile, 0, 0, transform);
		return greys(image, 0, 0, w, h);
	}

	// The exact ARGB of the first n pixels of tile 0 as cacheFrames decodes them for a palette
	private static int[] cached(SpriteSheet sheet, int frame, int n) throws IOException {
		sheet.cacheFrames(frame, 1, -1, 0);
		int[] out = new int[n];
		sheet.frameImages[frame][0].getRGB(out, 0, n, 0, 0, n, 1);
		return out;
	}

	// getPartBounds into a box prefilled with 9s, so an empty box shows its zeros were written
	private static short[] partBox(SpriteSheet sheet, int sprite, int part, int flags, int xc, int yc) {
		short[] box = {9, 9, 9, 9};
		sheet.getPartBounds(box, sprite, part, flags, xc, yc);
		return box;
	}

	// getFrameBounds at the origin
	private static short[] frameBox(SpriteSheet sheet, int anim, int slot, int part, int flags) {
		short[] box = new short[4];
		sheet.getFrameBounds(box, anim, slot, part, flags, 0, 0);
		return box;
	}

	// The expected box as shorts
	private static short[] box(int... v) {
		short[] box = new short[v.length];
		for (int i = 0; i < v.length; i++) {
			box[i] = (short) v[i];
		}
		return box;
	}

	@Test
	public void playerFrameDrawsFromShippedDataWithItsBoxes() {
		Game.newGame();
		SpriteSheet sheet = Game.getSpriteSheet(0);
		Graphics g = Game.directGraphics;
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		// Frame 2 of animation 9 swings: the body stands on (100, 120), the blow spans x 112 to 127.
		sheet.drawFrame(g, 9, 2, 100, 120, 0, 0, 0);
		assertEquals(0, Play.pixel(87, 100));
		assertEquals(0x33AAFF, Play.pixel(88, 100));
		assertEquals(0x33AAFF, Play.pixel(100, 76));
		assertEquals(0, Play.pixel(100, 75));
		assertEquals(0, Play.pixel(100, 120));
		assertEquals(0x33AAFF, Play.pixel(120, 90));
		assertEquals(0, Play.pixel(80, 90));
		// Mirrored, the body stays and the blow lands on the left, at x 72 to 87.
		g.fillRect(0, 0, 320, 240);
		sheet.drawFrame(g, 9, 2, 100, 120, 1, 0, 0);
		assertEquals(0x33AAFF, Play.pixel(88, 100));
		assertEquals(0x33AAFF, Play.pixel(80, 90));
		assertEquals(0x33AAFF, Play.pixel(72, 90));
		assertEquals(0, Play.pixel(120, 90));
		assertArrayEquals(box(-12, -44, 12, 0), frameBox(sheet, 9, 2, 0, 0));
		assertArrayEquals(box(8, -37, 36, -17), frameBox(sheet, 9, 2, 1, 0));
		assertArrayEquals(box(-36, -37, -8, -17), frameBox(sheet, 9, 2, 1, 1));
	}

	@Test
	public void palettesExpandArgb4444And1555() throws IOException {
		// Each 4-bit channel fills both halves of its byte, alpha too.
		SpriteSheet argb4444 = tile(17476, new int[] {0xF84C, 0x8123, 0x0FFF}, 22018, 3, 1, 0, 1, 2);
		assertArrayEquals(new int[] {0xFF8844CC, 0x88112233, 0x00FFFFFF}, cached(argb4444, 0, 3));
		// Each 5-bit channel fills the top of its byte; alpha is 0xFF with the top bit set and 0 without.
		SpriteSheet argb1555 = tile(21781, new int[] {0xFFFF, 0x7FFF, 0xFC00, 0x83E0, 0x801F}, 22018, 5, 1, 0, 1, 2, 3, 4);
		assertArrayEquals(new int[] {0xFFF8F8F8, 0x00F8F8F8, 0xFFF80000, 0xFF00F800, 0xFF0000F8}, cached(argb1555, 0, 5));
	}

	@Test
	public void runLengthFormatsDecode() {
		// 25840 with 16 entries: the low 4 bits index, the high 4 bits are the run less one.
		assertArrayEquals(new int[] {5, 5, 5, 5, 2, 15, 15}, drawn(tile(17476, GREYS, 25840, 7, 1, 0x35, 0x02, 0x1F), 0, 0, 7, 1));
		// With 4 entries the index takes 2 bits: 0x0E is index 2 run 4.
		assertArrayEquals(new int[] {2, 2, 2, 2}, drawn(tile(17476, Arrays.copyOf(GREYS, 4), 25840, 4, 1, 0x0E), 0, 0, 4, 1));
		// 10225: a byte above 127 repeats the next index byte-128 times, 128 none; others are an index.
		assertArrayEquals(new int[] {1, 1, 1, 10, 4}, drawn(tile(17476, GREYS, 10225, 5, 1, 0x83, 1, 10, 0x80, 3, 0x81, 4), 0, 0, 5, 1));
		// 22258: a byte above 127 is followed by byte-128 literal indices, else the next index repeats.
		assertArrayEquals(new int[] {1, 2, 4, 4, 4, 6}, drawn(tile(17476, GREYS, 22258, 6, 1, 0x82, 1, 2, 3, 4, 0, 5, 1, 6), 0, 0, 6, 1));
	}

	@Test
	public void packedFormatsDecode() {
		// 4 bits high nibble first, 2 bits top pair first, 1 bit most significant first, 8 bits one a byte.
		assertArrayEquals(new int[] {1, 15, 14, 2}, drawn(tile(17476, GREYS, 0x1600, 4, 1, 0x1F, 0xE2), 0, 0, 4, 1));
		assertArrayEquals(new int[] {3, 1, 2, 0}, drawn(tile(17476, GREYS, 0x0400, 4, 1, 0xD8), 0, 0, 4, 1));
		assertArrayEquals(new int[] {1, 1, 0, 0, 0, 1, 0, 0}, drawn(tile(17476, GREYS, 0x0200, 8, 1, 0xC4), 0, 0, 8, 1));
		assertArrayEquals(new int[] {3, 0, 15}, drawn(tile(17476, GREYS, 22018, 3, 1, 3, 0, 15), 0, 0, 3, 1));
	}

	@Test
	public void tintedDrawRecoloursAllButTheTransparentColour() {
		// Entry 0 is ARGB1555's transparent colour 0x00F800F8, entry 1 is 0xFF202830.
		int[] palette = {0x7C1F, 0x90A6};
		SpriteSheet rle = tile(21781, palette, 25840, 3, 1, 0x03, 0x00);
		rle.useAltImages = true;
		rle.tint = 0x40;
		rle.drawTile(canvas(3, 1).getGraphics(), 0, 0, 0, 0);
		// 25840 puts the tint in bits 16 to 31 and keeps the low 16 bits.
		assertArrayEquals(new int[] {0x40402830, 0x40402830, 0x00F800F8}, Arrays.copyOf(SpriteSheet.pixelBuffer, 3));
		SpriteSheet literal = tile(21781, palette, 22258, 2, 1, 0x81, 1, 1, 0);
		literal.useAltImages = true;
		literal.tint = 0x40;
		literal.drawTile(canvas(2, 1).getGraphics(), 0, 0, 0, 0);
		// 22258 ORs the tint into the low byte and sets it as alpha.
		assertArrayEquals(new int[] {0x40202870, 0x00F800F8}, Arrays.copyOf(SpriteSheet.pixelBuffer, 2));
		// ARGB4444's transparent colour is clear magenta 0x0F0F, which expands to 0x00FF00FF.
		SpriteSheet argb4444 = tile(17476, new int[] {0x0F0F, 0xF123}, 25840, 2, 1, 0x00, 0x01);
		argb4444.useAltImages = true;
		argb4444.tint = 0x40;
		argb4444.drawTile(canvas(2, 1).getGraphics(), 0, 0, 0, 0);
		assertArrayEquals(new int[] {0x00FF00FF, 0x40402233}, Arrays.copyOf(SpriteSheet.pixelBuffer, 2));
	}

	@Test
	public void blendedTileOverBothScreenEdgesBlendsWhatItCovers() {
		// A 1x250 tile of greys 0 to 15 down its rows, from 5 rows above the screen to 5 below it
		int[] rows = new int[250];
		for (int i = 0; i < 250; i++) {
			rows[i] = i % 16;
		}
		SpriteSheet sheet = tile(17476, GREYS, 22018, 1, 250, rows);
		// Additive: each grey adds to the blue under it.
		sheet.blendMode = 4;
		Game.newGame();
		Game.directGraphics.setColor(0x0000FF);
		Game.directGraphics.fillRect(0, 0, 320, 240);
		sheet.drawTile(Game.directGraphics, 0, 10, -5, 0);
		assertEquals(0x5555FF, Play.pixel(10, 0));
		assertEquals(0x4444FF, Play.pixel(10, 239));
	}

	@Test
	public void mirrorAndFlipApplyOnceDecodedOrCached() {
		// Uncached, decodePixels mirrors for bit 1 and flips for bit 2.
		SpriteSheet sheet = tile(17476, GREYS, 22018, 2, 2, 1, 2, 3, 4);
		assertArrayEquals(new int[] {1, 2, 3, 4}, drawn(sheet, 0, 0, 2, 2));
		assertArrayEquals(new int[] {2, 1, 4, 3}, drawn(sheet, 0, 1, 2, 2));
		assertArrayEquals(new int[] {3, 4, 1, 2}, drawn(sheet, 0, 2, 2, 2));
		assertArrayEquals(new int[] {4, 3, 2, 1}, drawn(sheet, 0, 3, 2, 2));
		// Cached in a bank, the image is stored as decoded and drawRegion turns it through transformOrder.
		SpriteSheet banked = tile(17476, GREYS, 22018, 2, 2, 1, 2, 3, 4);
		banked.selectBank(0);
		SpriteSheet.initBank(3, 0);
		assertArrayEquals(new int[] {2, 1, 4, 3}, drawn(banked, 0, 1, 2, 2));
		assertArrayEquals(new int[] {3, 4, 1, 2}, drawn(banked, 0, 2, 2, 2));
		assertArrayEquals(new int[] {4, 3, 2, 1}, drawn(banked, 0, 3, 2, 2));
	}

	@Test
	public void imageRingCachesOnFirstDrawAndEvictsTheOldest() {
		Sheet data = new Sheet(0x1000001).s(101);
		for (int i = 0; i < 101; i++) {
			data.b(1, 1);
		}
		data.pal(17476, 1, GREYS).s(22018);
		for (int i = 0; i < 101; i++) {
			data.px(1);
		}
		SpriteSheet sheet = data.load();
		sheet.selectBank(0);
		SpriteSheet.initBank(3, 0);
		for (int i = 0; i <= 100; i++) {
			drawn(sheet, i, 0, 1, 1);
		}
		// With the pixel data gone only cached images draw: the 101st image evicted the first.
		// A miss takes the next slot too, so the kept images are checked before tile 0.
		sheet.releaseBuffers();
		assertArrayEquals(new int[] {1}, drawn(sheet, 1, 0, 1, 1));
		assertArrayEquals(new int[] {1}, drawn(sheet, 100, 0, 1, 1));
		assertArrayEquals(new int[] {-1}, drawn(sheet, 0, 0, 1, 1));
	}

	@Test
	public void nestedPartsDrawOtherSpritesOffsetAndMirrored() {
		// Sprite 0 nests sprite 1 at (3, 1), sprite 2 nests it mirrored; sprite 1 is tile 0 at (1, 0).
		SpriteSheet sheet = new Sheet(0x1000101).n(1, 2, 1).n(3, 1, 3, 1, 0x10, 0, 1, 0, 0, 1, 3, 1, 0x11)
			.n(0).n(3, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0, 2, 0, 0).b(new int[12])
			.pal(17476, 1, GREYS).s(22018).px(1, 2).load();
		Image image = canvas(20, 8);
		sheet.drawSprite(image.getGraphics(), 0, 10, 5, 0, 0, 0);
		assertArrayEquals(new int[] {-1, 1, 2, -1}, greys(image, 13, 6, 4, 1));
		// Mirrored, offsets turn left and the tile lands mirrored at x 4 to 5.
		image = canvas(20, 8);
		sheet.drawSprite(image.getGraphics(), 0, 10, 5, 1, 0, 0);
		assertArrayEquals(new int[] {-1, 2, 1, -1}, greys(image, 3, 6, 4, 1));
		// The part's flag bits mirror the nested sprite.
		image = canvas(20, 8);
		sheet.drawSprite(image.getGraphics(), 2, 10, 5, 0, 0, 0);
		assertArrayEquals(new int[] {-1, 2, 1, -1}, greys(image, 9, 6, 4, 1));
	}

	@Test
	public void partBoundsGiveBoxesMirroredFlippedEmptyOrFallback() {
		// Sprite 0 has bounds entry (2, -5, 10, 4), sprite 1 entries 1 and 2; fallback boxes follow.
		SpriteSheet sheet = new Sheet(0x101).n(1, 4, 2).n(1, 0, 0, 0, 0)
			.n(3, 2, -5, 10, 4, 1, 1, 1, 1, 3, 3, 3, 3).n(2, 1, 0, 0, 0, 1, 1, 0, 0, 0, 2)
			.b(-4, -8, 8, 8, 1, 2, 3, 4).load();
		assertArrayEquals(box(2, -5, 12, -1), partBox(sheet, 0, 0, 0, 0, 0));
		assertArrayEquals(box(-12, -5, -2, -1), partBox(sheet, 0, 0, 1, 0, 0));
		assertArrayEquals(box(2, 1, 12, 5), partBox(sheet, 0, 0, 2, 0, 0));
		assertArrayEquals(box(-12, 1, -2, 5), partBox(sheet, 0, 0, 3, 0, 0));
		assertArrayEquals(box(-1, -4, 9, 0), partBox(sheet, 0, 0, 0, 3, -1));
		// Entries run on from sprite to sprite; a part past its sprite's entries is empty.
		assertArrayEquals(box(3, 3, 6, 6), partBox(sheet, 1, 1, 0, 0, 0));
		assertArrayEquals(box(0, 0, 0, 0), partBox(sheet, 0, 1, 0, 0, 0));
		// Without flag 0x400, part -1 takes the sprite's fallback box less (xc, yc).
		assertArrayEquals(box(-2, -2, 1, 2), partBox(sheet, 1, -1, 0, 3, 4));
	}

	@Test
	public void unionBoundsCoverEveryPartAndNestedSprites() {
		// Flag 0x400: 16-bit part offsets. Sprite 0 is tile 0 (4x6) at (-2, -6) and tile 1 (10x2) at (3, -3);
		// sprite 1 nests sprite 0 and adds tile 0 at (-5, 2).
		SpriteSheet sheet = new Sheet(0x501).n(2, 4, 6, 10, 2).s(4).b(0).s(-2, -6).b(0, 1).s(3, -3).b(0, 0)
			.s(7, 7).b(0x10, 0).s(-5, 2).b(0).n(0).n(2, 2, 0, 0, 0, 0, 2, 0, 2, 0, 0).b(new int[8]).load();
		assertArrayEquals(box(-2, -6, 13, 0), partBox(sheet, 0, -1, 0, 0, 0));
		assertArrayEquals(box(-13, -6, 2, 0), partBox(sheet, 0, -1, 1, 0, 0));
		assertArrayEquals(box(-2, 0, 13, 6), partBox(sheet, 0, -1, 2, 0, 0));
		assertArrayEquals(box(-5, -6, 13, 8), partBox(sheet, 1, -1, 0, 0, 0));
	}

	// One 4x2 tile as sprite 0 with bounds entry (1, -2, 4, 2), two frame slots and one animation
	private static SpriteSheet slots(int flags, int... slots) {
		return new Sheet(flags).n(1, 4, 2).n(1, 0, 0, 0, 0).n(1, 1, -2, 4, 2).n(1, 1, 0, 0, 0, 1).b(0, 0, 0, 0)
			.n(2, slots).n(1, 2, 0, 0, 0).pal(17476, 1, GREYS).s(22018).px(1, 2, 3, 4, 5, 6, 7, 8).load();
	}

	@Test
	public void frameSlotsPlaceAndBoundInShortAndLongForms() {
		// Short slots: 5 bytes with signed byte offsets, here (5, -3) in slot 1.
		SpriteSheet short5 = slots(0x1010101, 0, 0, 0, 0, 0, 0, 0, 5, -3, 0);
		assertArrayEquals(box(6, -5, 10, -3), frameBox(short5, 0, 1, 0, 0));
		assertArrayEquals(box(-10, -5, -6, -3), frameBox(short5, 0, 1, 0, 1));
		Image image = canvas(30, 8);
		short5.drawFrame(image.getGraphics(), 0, 1, 5, 8, 0, 0, 0);
		assertArrayEquals(new int[] {-1, 1, 2, 3, 4, -1}, greys(image, 9, 5, 6, 1));
		image = canvas(30, 8);
		short5.drawFrame(image.getGraphics(), 0, 1, 20, 8, 1, 0, 0);
		assertArrayEquals(new int[] {-1, 4, 3, 2, 1, -1}, greys(image, 10, 5, 6, 1));
		// Long slots (flag 0x40000): 7 bytes with 16-bit offsets, here (-240, 300) in slot 1.
		SpriteSheet long7 = slots(0x1050101, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x10, 0xFF, 0x2C, 0x01, 0);
		assertArrayEquals(box(-239, 298, -235, 300), frameBox(long7, 0, 1, 0, 0));
		assertArrayEquals(box(235, 298, 239, 300), frameBox(long7, 0, 1, 0, 1));
		image = canvas(30, 8);
		long7.drawFrame(image.getGraphics(), 0, 1, 250, -295, 0, 0, 0);
		assertArrayEquals(new int[] {-1, 1, 2, 3, 4, -1}, greys(image, 9, 5, 6, 1));
	}

	@Test
	public void colouredShapeTilesFillInTheirColour() {
		// Flag 0x4: a rectangle 4x64 and an oval 10x10 in 0xC08040, then an image tile 7x9.
		SpriteSheet sheet = new Sheet(0x5).n(3, 255, 0x40, 0x80, 0xC0, 0, 4, 64, 254, 0x40, 0x80, 0xC0, 0, 10, 10, 0, 7, 9).load();
		Image image = canvas(20, 330);
		sheet.drawTile(image.getGraphics(), 0, 0, 0, 0);
		sheet.drawTile(image.getGraphics(), 1, 10, 0, 0);
		int[] rgb = new int[1];
		// Height 64 draws 319 tall.
		image.getRGB(rgb, 0, 1, 3, 318, 1, 1);
		assertEquals(0xC08040, rgb[0] & 0xFFFFFF);
		image.getRGB(rgb, 0, 1, 3, 319, 1, 1);
		assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
		image.getRGB(rgb, 0, 1, 15, 5, 1, 1);
		assertEquals(0xC08040, rgb[0] & 0xFFFFFF);
		image.getRGB(rgb, 0, 1, 10, 0, 1, 1);
		assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
		short[] bounds = new short[4];
		sheet.getTileBounds(bounds, 2);
		assertArrayEquals(box(0, 0, 7, 9), bounds);
	}

	@Test
	public void alphaChangesOnlyPaletteZeroAndSparesMagenta() throws IOException {
		// Two palettes of 0xFF112233, magenta 0xFFFF00FF and the clear 0x00445566.
		Sheet data = new Sheet(0x1000001).n(1, 3, 1).pal(17476, 2, 0xF123, 0xFF0F, 0x0456, 0xF123, 0xFF0F, 0x0456)
			.s(22018).px(0, 1, 2);
		int[] original = {0xFF112233, 0xFFFF00FF, 0x00445566};
		SpriteSheet faded = data.load();
		faded.setPaletteAlpha(0, 0x80);
		assertArrayEquals(new int[] {0x80112233, 0xFFFF00FF, 0x00445566}, cached(faded, 0, 3));
		assertArrayEquals(original, cached(faded, 1, 3));
		// applyAlpha paints the colour and takes each entry's alpha from its former low byte.
		SpriteSheet painted = data.load();
		painted.applyAlpha(0x80, 0xAABBCC);
		assertArrayEquals(new int[] {0x33AABBCC, 0xFFFF00FF, 0x66AABBCC}, cached(painted, 0, 3));
		assertArrayEquals(original, cached(painted, 1, 3));
	}

	// Each value's low byte
	private static byte[] bytes(int... v) {
		byte[] out = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			out[i] = (byte) v[i];
		}
		return out;
	}

	// A chunk's data and its CRC over type and data, as sheet pages store them
	private static byte[] crced(String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		return ByteBuffer.allocate(data.length + 4).put(data).putInt((int) crc.getValue()).array();
	}

	// A PNG chunk: length, type, data and CRC
	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		out.writeBytes(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes()).array());
		out.writeBytes(crced(type, data));
	}

	// A one-row PNG of 8-bit palette indices; a blank PLTE and tRNS of n entries follow IHDR
	private static byte[] png(int n, int... row) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10));
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(row.length).putInt(1).put(bytes(8, 3)).array());
		chunk(out, "PLTE", new byte[n * 3]);
		chunk(out, "tRNS", new byte[n]);
		// Each row starts with filter type 0.
		Deflater deflater = new Deflater();
		deflater.setInput(ByteBuffer.allocate(row.length + 1).put((byte) 0).put(bytes(row)).array());
		deflater.finish();
		byte[] packed = new byte[64];
		chunk(out, "IDAT", Arrays.copyOf(packed, deflater.deflate(packed)));
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	@Test
	public void sheetPagesPatchTheirPaletteIntoThePngAndCutTiles() throws IOException {
		// A 4x1 page of indices 0, 0, 1, 0; tile 0 is at x 0 and tile 1 at x 2, each 2x1.
		byte[] png = png(2, 0, 0, 1, 0);
		SpriteSheet sheet = new Sheet(0x20000003).n(2, 0, 0, 2, 1, 2, 0, 2, 1).s(png.length).raw(png).b(2, 2)
			.raw(crced("PLTE", bytes(0x33, 0x33, 0x33, 0x55, 0x55, 0x55))).raw(crced("tRNS", bytes(255, 255)))
			.raw(crced("PLTE", bytes(0x77, 0x77, 0x77, 0xAA, 0xAA, 0xAA))).raw(crced("tRNS", bytes(0, 255))).load();
		sheet.cacheFrames(0, 1, -1, 0);
		sheet.cacheFrames(1, 1, -1, 0);
		assertArrayEquals(new int[] {3, 3}, drawn(sheet, 0, 0, 2, 1));
		assertArrayEquals(new int[] {5, 3}, drawn(sheet, 1, 0, 2, 1));
		assertArrayEquals(new int[] {3, 5}, drawn(sheet, 1, 1, 2, 1));
		// Page 1 has its own colours, and its index 0 is transparent.
		sheet.setCurrentFrame(1);
		assertArrayEquals(new int[] {10, -1}, drawn(sheet, 1, 0, 2, 1));
		assertArrayEquals(new int[] {-1, -1}, drawn(sheet, 0, 0, 2, 1));
	}
}
