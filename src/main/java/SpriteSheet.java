/*
 * Loads one sprite sheet from a packed byte array and draws its tiles, composite sprites and
 * animation frames. loadData fills flag-gated tables: tile sizes, parts, frame records, palettes
 * and compressed pixel data. decodePixels expands one tile through the current palette into a
 * shared static buffer. drawTile puts that on screen in one of three ways: blended against the
 * back buffer, through a shared round-robin image cache, or from prebuilt images; drawFrame and
 * drawSprite walk the tables down to drawTile, and getFrameBounds and getPartBounds compute
 * matching boxes. cacheFrames must run before releaseBuffers, which drops the data it reads, and
 * selectBank must run for each sheet before initBank sizes the shared cache.
 */
import com.game.engine.graphics.Graphics;
import com.game.engine.graphics.Image;

import java.io.IOException;

final class SpriteSheet
{
  /**
   * Set in the loaded flags when frame records are 7 bytes with 16-bit little-endian offsets;
   * otherwise they are 5 bytes with signed byte offsets.
   */
  static final int FLAG_IntFrames = 0x40000;
  /**
   * Each packed format stores that many bits per palette index, most significant bits first.
   */
  private static final int FORMAT_Packed_4bpp = 0x1600;
  private static final int FORMAT_Packed_2bpp = 0x0400;
  private static final int FORMAT_Packed_1bpp = 0x0200;

  /**
   * Decode target shared by every sheet and allocated on first use; each decodePixels call
   * overwrites it, so a caller must consume the returned array before decoding again.
   */
  static int[] pixelBuffer;

  /**
   * Maps this class's 3-bit transform to the code passed to drawRegion; for example 1 becomes 2, 2
   * becomes 1 and 4 becomes 5.
   */
  private static int[] transformOrder;
  /**
   * Per-bank image cache indexed by key = sheet base + frame * tileCount + tile; bank 3 is the one
   * initBank and selectBank set up.
   */
  private static Image[][] imageCache = new Image[4][];

  /**
   * Ring of keys currently held in each bank, -1 marking an empty slot; the slot under the cursor
   * is recycled when a new key is cached.
   */
  private static short[][] cacheKeys = new short[4][];

  /**
   * Keys reserved so far in each bank by selectBank; it becomes the next sheet's cacheBase and the
   * length initBank gives the bank's image array.
   */
  private static int[] cacheBankOffset = new int[4];

  /**
   * Next ring slot to recycle in each bank, wrapping at cacheSize.
   */
  private static int[] cacheCursor = new int[4];

  private static int[] cacheSize = new int[4];
  int flags;
  /**
   * -1 until selectBank runs; while negative, drawTile skips the shared cache and decodePixels
   * applies flips itself.
   */
  private int activeBank = -1;
  /**
   * First cache key of this sheet's reserved range in the active bank.
   */
  private int cacheBase;
  /**
   * Number of palettes, set from the palette block or, for whole-sheet data, from the page count.
   */
  private int frameCount;
  private int tileCount;
  int transparentColor;
  private int currentFrame;
  /**
   * Mask and shift for the run-length format, derived from the palette size in loadData.
   */
  private int indexMask;
  private int indexShift;
  /**
   * Entries per palette page in whole-sheet data, 256 when stored as 0.
   */
  private int paletteSize;
  private byte[] tileOffsetX;
  private byte[] tileOffsetY;
  public int tint;
  int blendMode;
  public boolean useAltImages;

  byte[] tileWidth;
  byte[] tileHeight;
  /**
   * 0 for a bitmap tile, 1 for a filled rectangle, 2 for a filled oval; allocated only when flag
   * 0x4 is set.
   */
  private byte[] tileType;
  private int[] tileColor;
  private byte[] partCount;
  private byte[] partBoundsData;
  /**
   * Four signed bytes per sprite (x, y, width, height), used by getPartBounds when flag 0x400 is
   * clear.
   */
  private byte[] fallbackBounds;
  private byte[] frameSize;
  byte[] frameData;
  /**
   * Prefix sums of the per-sprite bounds counts, one longer than the sprite table, so the entries
   * of sprite i lie from partBoundsOffset[i] up to but not including partBoundsOffset[i + 1].
   */
  private short[] partBoundsOffset;
  private byte[] sheetData;
  private boolean dirty = false;
  short[] partStart;
  /**
   * Four shorts per part: low byte of the index, x offset, y offset, and flags whose bits 6 and 7
   * extend the index and whose low four bits XOR into the transform.
   */
  short[] partData;
  /**
   * Per animation, the first record in frameData; frameSize holds how many records follow.
   */
  short[] frameOffset;
  /**
   * One palette per frame, each mapping a pixel index to ARGB; currentFrame picks which one
   * decodePixels uses.
   */
  private int[][] palettes;
  private boolean hasAlpha;
  private short pixelFormat;
  byte[] pixelData;
  /**
   * Start of each tile's packed bytes within pixelData, with the length prefixes removed.
   */
  private int[] tileDataOffset;
  /**
   * Prebuilt images per palette index; with flag 0x20000000 each row holds one whole-sheet image
   * that tiles are cut from by offset and size.
   */
  Image[][] frameImages;
  private Image[][] altFrameImages;

  static
  {
    transformOrder = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
  }

  /**
   * Gives bank 3 a 100-slot key ring and an image array as long as the keys reserved so far, so
   * every selectBank call for bank 3 has to come first or its keys fall outside the array.
   */
  public static void initBank(int bank, int count)
  {
    cacheSize[3] = 100;
    cacheKeys[3] = new short[cacheSize[3]];
    for (int i = 0; i < cacheKeys[3].length; i++)
    {
      // -1 marks a free slot, so the first 100 cache misses recycle nothing.
      cacheKeys[3][i] = -1;
    }

    imageCache[3] = new Image[cacheBankOffset[3]];
  }

  /**
   * Expands one tile into ARGB pixels row by row, width tileWidth, through the palette of
   * currentFrame. Returns null when the packed data was released, the tile is a shape, or the
   * palette is missing.
   */
  private int[] decodePixels(int tile, int transform)
  {
    if ((pixelData == null) || (tileDataOffset == null))
    {
      return null;
    }

    // Shape tiles have no pixel data; drawTile fills them instead.
    if (((flags & 0x4) != 0) && (tileType[tile] != 0)) {
      return null;
    }

    int w = tileWidth[tile] & 0xFF;
    int h = tileHeight[tile] & 0xFF;

    if (pixelBuffer == null)
    {
      pixelBuffer = new int[51200];
    }

    int[] dst = pixelBuffer;

    int[] palette = palettes[currentFrame];

    if (palette == null)
    {
      return null;
    }

    byte[] src = pixelData;
    int srcIdx = tileDataOffset[tile];
    int dstIdx = 0;

    int pixelCount = w * h;

    // each byte holds a palette index in the low bits and the run length minus one in the high bits
    if (pixelFormat == 25840)
    {
      int index;
      int count;
      if(useAltImages)
      {
        // With 16 palette entries (mask 15, shift 4), the byte 0x3A writes palette[10] four times,
        // since the inner loop runs from the count down to zero inclusive.
        while (dstIdx < pixelCount)
        {
          int indexShifted = src[(srcIdx++)] & 0xFF;
          index = palette[(indexMask & indexShifted)];
          count = indexShifted >> indexShift;
          for (int ndx = count; ndx >= 0; ndx--)
          {
            // Transparent pixels pass through; others keep the low 16 bits of their palette colour
            // and have tint ORed in at bit 16 and at bit 24.
            if (index != transparentColor)
            {
              dst[dstIdx] = (tint << 16 | index & 0x0000FFFF | tint << 24);
            }
            else
            { 
                dst[dstIdx] = index;
            }
            dstIdx++; }
        }
      } else {

        while (dstIdx < pixelCount)
          {
            int indexShifted = src[(srcIdx++)] & 0xFF;
            index = palette[(indexMask & indexShifted)];
            count = indexShifted >> indexShift;
            for (int ndx = count; ndx >= 0; ndx--)
            {
               dst[dstIdx] = index;
              dstIdx++;
            }
          }
        }
    }
    	
    else if (pixelFormat == 10225)
    {
      // Packed_RLE: a byte above 127 repeats the following index (byte - 128) times

      while (dstIdx < pixelCount) {
        // For example 0x83 0x05 writes palette[5] three times, while a single 0x05 writes it once.
        int count = src[(srcIdx++)] & 0xFF;
        if (count > 127) {
          int index = src[(srcIdx++)] & 0xFF;
          int value = palette[index];
          for (int ndx = count - 128; ndx > 0; ndx--) {
            dst[dstIdx] = value;
            dstIdx++;
          }
        } else {
          dst[(dstIdx++)] = palette[(count & 0xFF)]; }
      }
    }
    else if (pixelFormat == 22258)
    {
      // a byte above 127 is followed by (byte - 128) literal indices, otherwise the next index repeats byte times
      if(useAltImages)
      {
        while (dstIdx < pixelCount) {
          // For example 0x82 0x07 0x09 writes palette[7] then palette[9], and 0x04 0x07 writes
          // palette[7] four times; a count of 0 still consumes its index byte.
          int count = src[(srcIdx++)] & 0xFF;
          int value; int ndx;
          if (count > 127) {
            for (ndx = count - 128; ndx > 0; ndx--) {
              value = palette[(src[(srcIdx++)] & 0xFF)];
              // Transparent pixels pass through; others keep their RGB with tint ORed into the low
              // bits and, shifted, into the alpha byte.
              if (value != transparentColor)
              {
                dst[dstIdx] = (value & 0xFFFFFF | tint | tint << 24);
              }
              else {
                  dst[dstIdx] = value;
              }
              dstIdx++;
            }
          } else {
            value = palette[(src[(srcIdx++)] & 0xFF)];
            for (ndx = count; ndx > 0; ndx--) {
              if (value != transparentColor)
              {
                dst[dstIdx] = (0xFFFFFF & value | tint | tint << 24);
              }
              else {
                  dst[dstIdx] = value;
              }
              dstIdx++;
            }
          }
        }
      } else {

        while (dstIdx < pixelCount) {
            int count = src[(srcIdx++)] & 0xFF;
            int value; int ndx;
            if (count > 127) {
              for (ndx = count - 128; ndx > 0; ndx--) {
                dst[(dstIdx++)] = palette[(src[(srcIdx++)] & 0xFF)];
              }
            } else {
              value = palette[(src[(srcIdx++)] & 0xFF)];
              for (ndx = count; ndx > 0; ndx--) {
                dst[(dstIdx++)] = value;
              }
            }
          }
        }
    }
    else if (pixelFormat == FORMAT_Packed_4bpp) {
      // Pixels are packed across row ends with no per-row padding, two per byte, high nibble
      // first.
      while (dstIdx < pixelCount) {
        dst[dstIdx] = palette[(src[srcIdx] >> 4 & 0xF)];
        dstIdx++;
        
        dst[(dstIdx++)] = palette[(src[(srcIdx++)] & 0xF)]; }
    } else if (pixelFormat == FORMAT_Packed_2bpp) {
      while (dstIdx < pixelCount) {
        // Four pixels per byte, from bits 7-6 down to bits 1-0.
        dst[dstIdx] = palette[(src[srcIdx] >> 6 & 0x3)];
        dstIdx++;
        dst[dstIdx] = palette[(src[srcIdx] >> 4 & 0x3)];
        dstIdx++;
        dst[dstIdx] = palette[(src[srcIdx] >> 2 & 0x3)];
        dstIdx++;
        dst[(dstIdx++)] = palette[(src[(srcIdx++)] & 0x3)];
      }
    }
    else if (pixelFormat == FORMAT_Packed_1bpp) {
      while (dstIdx < pixelCount) {
        // Eight pixels per byte, most significant bit first.
        dst[dstIdx] = palette[(src[srcIdx] >> 7 & 0x1)];
        dstIdx++;
        dst[dstIdx] = palette[(src[srcIdx] >> 6 & 0x1)];
        dstIdx++;
        dst[dstIdx] = palette[(src[srcIdx] >> 5 & 0x1)];
        dstIdx++;
        dst[dstIdx] = palette[(src[srcIdx] >> 4 & 0x1)];
        dstIdx++;
        dst[dstIdx] = palette[(src[srcIdx] >> 3 & 0x1)];
        dstIdx++;
        dst[dstIdx] = palette[(src[srcIdx] >> 2 & 0x1)];
        dstIdx++;
        dst[dstIdx] = palette[(src[srcIdx] >> 1 & 0x1)];
        dstIdx++;
        dst[(dstIdx++)] = palette[(src[(srcIdx++)] & 0x1)]; }
    } else if (pixelFormat == 22018) {
      // one palette index per byte
      while (dstIdx < pixelCount) {
        dst[(dstIdx++)] = palette[(src[(srcIdx++)] & 0xFF)];
      }
    }
    
    // Flipping happens here only when no cache bank is active, or for a blended tile, which is drawn
    // as decoded. Cached images are stored unflipped and get their transform from drawRegion, so
    // flipping here as well would apply the transform twice.
    if (activeBank < 0 || Game.blendingSupported && blendMode != 0)
      {
        // Horizontal flip: in every row, column i swaps with column w-1-i.
        if ((transform & 0x1) != 0) {
          for (int i = 0; i < w / 2; i++) {
            for (int y = 0; y < pixelCount; y += w) {
              int temp = dst[(y + i)];
              dst[(y + i)] = dst[(y + (w - 1 - i))];
              dst[(y + (w - 1 - i))] = temp;
            }
          }
        }
        if ((transform & 0x2) != 0) {
          // Vertical flip swaps whole rows from both ends; with w 4 and h 5, i takes 0 and 4, so
          // rows 0 and 4 and rows 1 and 3 swap while the middle row stays.
          for (int i = 0; i < pixelCount / 2; i += w) {
            for (int j = 0; j < w; j++) {
              int temp = dst[(i + j)];
              dst[(i + j)] = dst[(pixelCount - w - i + j)];
              dst[(pixelCount - w - i + j)] = temp;
            }
          }
        }
      }

    // The result is the shared buffer, valid only until the next decode.
    return dst;
  }

  /**
   * Number of records in an animation, read as unsigned.
   */
  final int getFrameSize(int frame)
  {
    return frameSize[frame] & 0xFF;
  }

  final int getFrameParam(int frame, int index)
  {
    if ((flags & FLAG_IntFrames) != 0) {
      // Reads byte 1 of the slot's record; the record size depends on FLAG_IntFrames.
      return frameData[((frameOffset[frame] + index) * 7 + 1)] & 0xFF;
    }
    return frameData[((frameOffset[frame] + index) * 5 + 1)] & 0xFF;
  }

  /**
   * After this decodePixels returns null, so tiles draw only from prebuilt or cached images; with
   * flag 0x20000000 the page table goes too, so cacheFrames must run first.
   */
  final void releaseBuffers()
  {
    pixelData = null;
    tileDataOffset = null;
    if ((flags & 0x20000000) != 0) {
      sheetData = null;
    }
    System.gc();
  }
  
  /**
   * With blending supported and a non-zero blendMode, composites the decoded pixels against the
   * back buffer; otherwise fills shape tiles, draws from the bank cache or prebuilt images, or
   * decodes and draws raw pixels.
   */
  final void drawTile(Graphics g, int tile, int x, int y, int transform) {
    int w;
    int h;
    if ((Game.blendingSupported) && (blendMode != 0)) {
      if (tile < 0) {
        return;
      }


      w = tileWidth[tile] & 0xFF;
      h = tileHeight[tile] & 0xFF;
      if ((w <= 0) || (h <= 0)) {
        return;
      }
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      // Tiles fully outside the clip rectangle return before any decoding.
      if ((x + w < cx) || (y + h < cy) || (x >= cx + cw) || (y >= cy + ch)) {
        return;
      }

      // visible part of the tile inside the clip rectangle
      int sx;
      int sy;
      int sw;
      int sh;
      // For example x=-3, w=10 and a clip starting at 0 give sx=0 and sw=7.
      if (x < cx) {
          sx = cx;
          sw = w - (cx - x);
      } else {
          sx = x;
          sw = w;
      }

      if (x + w >= cx + cw) {
          sw = cx + cw - sx;
      }

      if (y < cy) {
          sy = cy;
          sh = h - (cy - y);
      } else {
          sy = y;
          sh = h;
      }

      if (y + h >= cy + ch) {
        sh = cy + ch - sy;
      }

      int pixelCount = w * h;

      int[] src = decodePixels(tile, transform);
      int[] pixels = new int[pixelCount];
      // Copies the back-buffer pixels under the visible part into the matching place in a w-by-h
      // array; pixels outside the clip stay 0.
      Game.backBuffer.getRGB(pixels, sx - x + (sy - y) * w, w, sx, sy, sw, sh);

      boolean opaque = false;
      int ndx;
      int len;
      // Mode 1 displaces pixels: bits 5-7 of the source's low byte give a row distance, so a low
      // byte of 0x60 copies the background pixel three rows below.
      if (blendMode == 1) {
        ndx = 0;
        for (len = pixelCount; len > 0; len--) {
          int alpha = 0;
          if (src != null) {
            alpha = src[ndx] & 0xFF;
          }
          alpha >>= 5;
          if (alpha > 0) {
            int from = alpha * w + ndx;
            if (from < pixels.length) {
              pixels[ndx] = pixels[from];
            }
          }
          ndx++;
        }
        // Modes 1 and 3 draw with opaque set, modes 2 and 4 without.
        opaque = true;
      }
      else if (blendMode == 2) {
        // Mode 2 brightens the background pixel by value/8 of itself, using the same 0-7 value,
        // and takes it from the next row when the value is 4 or more.
        ndx = 0;
        for (len = pixelCount; len > 0; len--) {
          int alpha = 0;
          if (src != null) {
            alpha = src[ndx];
          }
          alpha = (alpha & 0xFF) >> 5;
          if (alpha > 0) {
            int from = (alpha >> 2) * w + ndx;
            if (from < pixels.length) {
              int temp = pixels[from];

              int dr = temp & 0xFF0000;
              int dg = temp & 0xFF00;
              int db = temp & 0xFF;
              dr += (dr * alpha >> 3);
              dg += (dg * alpha >> 3);
              db += (db * alpha >> 3);
              // A channel sum can carry one bit above its byte; shifting that bit to bit 31 and
              // back sign-fills the channel, so 200 + 200*4/8 = 300 saturates to 255.
              temp = (db | db << 23 >> 31) & 0xFF | (dr | dr << 7 >> 31) & 0xFF0000 | (dg | dg << 15 >> 31) & 0xFF00;

              pixels[ndx] = temp;
            }
          }
          ndx++;
        }
      }
      else if (blendMode == 4) {
        // Mode 4 adds source and background per channel, clamping each at its maximum, and gives
        // source pixels equal to 16711935 alpha 0.
        ndx = 0;
        for (len = pixelCount; len > 0; len--) {
          int sourcePixel;
          if (src != null) {
            sourcePixel = src[ndx];
          }
          else
          {
            sourcePixel = 0;
          }

          int alpha = 255;
          if (sourcePixel == 16711935) {
            alpha = 0;
          }

          int sr = sourcePixel & 0xFF0000;
          int sg = sourcePixel & 0xFF00;
          int sb = sourcePixel & 0xFF;

          int dest = pixels[ndx];
          int dr = dest & 0xFF0000;
          // For example red 0xC0 plus 0x80 exceeds 0xFF0000 and clamps to 0xFF0000.
          if ((sr += dr) > 16711680) {
            sr = 16711680;
          }
          else {
            sr &= 16711680;
          }
          int dg = dest & 0xFF00;
          if ((sg += dg) > 65280) {
            sg = 65280;
          }
          else {
            sg &= 65280;
          }
          int db = dest & 0xFF;
          if ((sb += db) > 255) {
            sb = 255;
          }
          pixels[ndx] = (alpha << 24 | sr | sg | sb);

          ndx++;
        }
      } else if (blendMode == 3) {
        // Mode 3 clears pixels whose source is 16711935 and screen-blends the rest; with a null
        // source the copied background is drawn unchanged.
        if (src != null) {
          for (ndx = 0; ndx < pixelCount; ndx++) {
            if (src[ndx] == 16711935) {
              pixels[ndx] = 0;
            }
            else {
              // screen blend: invert, multiply each channel, invert back
              int inv = ~src[ndx];
              int dest = ~ pixels[ ndx];
              int blue = (inv & 0xFF) * (dest & 0xFF) >> 8;
              int red = (inv >> 16 & 0xFF) * (dest >> 16 & 0xFF) >> 8;

              int green = (inv >> 8 & 0xFF) * (dest >> 8 & 0xFF) >> 8;

              pixels[ndx] = ~(blue | red << 16 | green << 8);
            }
          }
        }
        opaque = true;
      }
      // Draws the whole w-by-h array at x,y, not only the visible part.
      g.drawRGB(pixels, 0, w, x, y, w, h, opaque);
    } else if ((Game.blendingSupported) || (blendMode != 1))
    {
      // Without blending support, mode 1 tiles are skipped entirely and every other tile is drawn
      // unblended.
      w = tileWidth[tile] & 0xFF;
      h = tileHeight[tile] & 0xFF;
      if ((w <= 0) || (h <= 0)) {
        return;
      }

      if (((flags & 0x4) != 0) && (tileType[tile] != 0))
      {
        int th;
        
        // Shape tiles are filled with their stored colour; a stored height of 64 is drawn as 319.
        g.setColor(tileColor[tile]);
        if (tileType[tile] == 1) {
          th = h == 64 ? 319 : h;
          g.fillRect(x, y, w, th);
        }
        else {
          th = h == 64 ? 319 : h;
          g.fillOval(x, y, w, th);
        }
        return;
      }

      Image image = null;
      int[] src;
      if (activeBank >= 0) {
        // The key is unique within the range selectBank reserved; base 200, tileCount 50, frame 2
        // and tile 7 give 307.
        int key = cacheBase + tile;
        key += currentFrame * tileCount;
        if (imageCache[activeBank][key] == null) {
          // On a miss the slot under the cursor is recycled: its old image is dropped, the slot
          // takes this key and the cursor advances, wrapping from 99 to 0 in a 100-slot bank.
          int slot = cacheCursor[activeBank];
          short ndx = cacheKeys[activeBank][slot];
          if (ndx >= 0) {
            imageCache[activeBank][ndx] = null;
          }

          cacheKeys[activeBank][slot] = ((short)key);
          cacheCursor[activeBank] = ((cacheCursor[activeBank] + 1) % cacheSize[activeBank]);

          // With a bank active decodePixels does not flip, so the cached image is unflipped and
          // drawRegion applies the transform.
          src = decodePixels(tile, transform);

          if (src == null) {
            return;
          }
          imageCache[activeBank][key] = Image.createRGBImage(src, w, h, hasAlpha);
        }
        image = imageCache[activeBank][key];
        tile = key;
      }
      else if(useAltImages)
      {
        if(altFrameImages != null)
        {
          image = altFrameImages[0][tile];
        }
      }
      else if (frameImages != null)
      {
        if (frameImages[currentFrame] != null) {
          // A whole-sheet image sits in slot 0 and each tile is cut from it below.
          if ((flags & 0x20000000) != 0)
            image = frameImages[currentFrame][0];
          else {
            image = frameImages[currentFrame][tile];
          }
        }
      }

      if (image == null) {
        // An image is null here only when no bank is active, so decodePixels has already applied
        // the flips.
        src = decodePixels(tile, transform);
        if (src == null) {
          return;
        }

        if ((w + x <= 0) || (h + y <= 0)) {
          return;
        }

        // Only the top and left edges are clipped here: y=-2 skips two rows (off 2w) and x=-3
        // skips three columns, drawing w-3 of them.
        int off = 0;
        if (y < 0) {
          off = -y * w;
          h += y;
          y = 0;
        }

        int drawW;
        if (x < 0) {
          off -= x;
          drawW = w + x;
          x = 0;
        } else {
          drawW = w;
        }

        g.drawRGB(src, off, w, x, y, drawW, h, hasAlpha);
      }
      else
      {
        int width = image.getWidth();
        int height = image.getHeight();
        int srcX = 0;
        int srcY = 0;
        // With a whole-sheet image the source rectangle is the tile's offset and size; otherwise
        // the whole image is the tile.
        if ((flags & 0x20000000) != 0) {
          srcX = tileOffsetX[tile] & 0xFF;
          srcY = tileOffsetY[tile] & 0xFF;
          width = tileWidth[tile] & 0xFF;
          height = tileHeight[tile] & 0xFF;
        }
        // Images are stored unflipped, so the transform is mapped through transformOrder here.
        g.drawRegion(image, srcX, srcY, width, height, transformOrder[(transform & 0x7)], x, y, 0);
      }
    }
  }

  /**
   * Draws every part of sprite frame at its offset from x,y. Flipping mirrors the offsets, and
   * each part's low four flag bits XOR into the transform, so flips compose down nested sprites.
   */
  final void drawSprite(Graphics g, int frame, int x, int y, int transform, int xAnchor, int yAnchor)
  {
    int cx = x;
    int cy = y;
        int count = partCount[frame] & 0xFF;
    for (int i = 0; i < count; i++) {
      int ndx = (partStart[frame] + i) * 4;
      int flags = partData[(ndx + 3)] & 0xFF;

      // The index is 10 bits: flag bits 6 and 7 become bits 8 and 9, so flags 0x40 with low byte 5
      // give 261.
      int param = (flags & 0xC0) << 2 | partData[ndx] & 0xFF;

      if ((transform & 0x1) != 0)
        cx = x - partData[(ndx + 1)];
      else {
        cx = x + partData[(ndx + 1)];
      }

      if ((transform & 0x2) != 0)
        cy = y - partData[(ndx + 2)];
      else {
        cy = y + partData[(ndx + 2)];
      }

      // Flag 0x10 marks a part that is itself a sprite, drawn recursively.
      if ((flags & 0x10) != 0) {
        drawSprite(g, param, cx, cy, transform ^ flags & 0xF, xAnchor, yAnchor);
      }
      else {
        // Subtracting the size makes the flipped tile span x-offset-width to x-offset, the mirror
        // of x+offset to x+offset+width.
        if ((transform & 0x1) != 0) {
          cx -= (tileWidth[param] & 0xFF);
        }
        if ((transform & 0x2) != 0) {
          cy -= (tileHeight[param] & 0xFF);
        }
        drawTile(g, param, cx, cy, transform ^ flags & 0xF);
      }
    }
  }

  /**
   * Draws the slot-th record of animation frame; the record names a sprite, an offset and flip
   * bits.
   */
  final void drawFrame(Graphics g, int frame, int slot, int x, int y, int transform, int xAnchor, int yAnchor) {
    int dataOffset;
    if ((flags & FLAG_IntFrames) != 0)
      dataOffset = (frameOffset[frame] + slot) * 7;
    else {
      dataOffset = (frameOffset[frame] + slot) * 5;
    }
    // Byte 0 holds the low eight bits of the sprite index; the flags byte (6 or 4) adds bits 8 and
    // 9 and four flip bits.
    int tile = frameData[dataOffset] & 0xFF;
    int param;
    if ((flags & FLAG_IntFrames) != 0)
      param = (frameData[(dataOffset + 6)] & 0xC0) << 2 | tile;
    else {
      param = (frameData[(dataOffset + 4)] & 0xC0) << 2 | tile;
    }
    // 16-bit offsets are little-endian with a signed high byte and move x,y directly.
    if ((flags & FLAG_IntFrames) != 0) {
      if ((transform & 0x1) != 0)
        x -= ((frameData[(dataOffset + 2)] & 0xFF) + (frameData[(dataOffset + 3)] << 8));
      else {
        x += ((frameData[(dataOffset + 2)] & 0xFF) + (frameData[(dataOffset + 3)] << 8));
      }
      if ((transform & 0x2) != 0)
        y -= ((frameData[(dataOffset + 4)] & 0xFF) + (frameData[(dataOffset + 5)] << 8));
      else
        y += ((frameData[(dataOffset + 4)] & 0xFF) + (frameData[(dataOffset + 5)] << 8));
    }
    else
    {
      // Byte offsets move the anchors instead: offset 5, no flip and anchor 0 give anchor -5 and a
      // sprite at x+5, or x-5 when flipped.
      if ((transform & 0x1) != 0)
        xAnchor += frameData[(dataOffset + 2)];
      else {
        xAnchor -= frameData[(dataOffset + 2)];
      }
      if ((transform & 0x2) != 0)
        yAnchor += frameData[(dataOffset + 3)];
      else
        yAnchor -= frameData[(dataOffset + 3)];
    }
    if ((flags & FLAG_IntFrames) != 0)
    {
      drawSprite(g, param, x - xAnchor, y - yAnchor, transform ^ frameData[(dataOffset + 6)] & 0xF, xAnchor, yAnchor);
    }
    else
    {
      drawSprite(g, param, x - xAnchor, y - yAnchor, transform ^ frameData[(dataOffset + 4)] & 0xF, xAnchor, yAnchor);
    }
  }

  /**
   * Left, top, right, bottom of a tile placed at the origin.
   */
  final void getTileBounds(short[] bounds, int tile)
  {
    bounds[0] = 0;
    bounds[1] = 0;
    bounds[2] = ((short)(tileWidth[tile] & 0xFF));
    bounds[3] = ((short)(tileHeight[tile] & 0xFF));
  }

  /**
   * Writes a left, top, right, bottom box into bounds for one part (part != -1), for the union of
   * all parts (flag 0x400), or from the fallback table; xc,yc shift the box and bits 0 and 1 of
   * flags mirror it.
   */
  final void getPartBounds(short[] bounds, int frame, int part, int flags, int xc, int yc)
  {
    if (part != -1) {
      int ndx = partBoundsOffset[frame] + part;
      // A part index past this sprite's bounds entries yields an empty box at the origin.
      if (partBoundsOffset[(frame + 1)] <= ndx) {
        bounds[3] = (bounds[2] = bounds[1] = bounds[0] = 0);
      }
      else {
        ndx = ndx * 4;
        byte xt = partBoundsData[(ndx++)];
        byte yt = partBoundsData[(ndx++)];
        int xw = partBoundsData[ndx] & 0xFF;
        ndx++; int yh = partBoundsData[ndx] & 0xFF;

        // Mirroring: with xt 2, xw 8 and xc 0 the box is 2 to 10 unflipped and -10 to -2 flipped.
        if ((flags & 0x1) != 0) xc += xt + xw; else
          xc -= xt;
        if ((flags & 0x2) != 0) yc += yt + yh; else {
          yc -= yt;
        }
        bounds[0] = ((short)-xc);
        bounds[1] = ((short)-yc);
        bounds[2] = ((short)(bounds[0] + xw));
        bounds[3] = ((short)(bounds[1] + yh));
      }

    }
    else if ((this.flags & 0x400) != 0) {
      // minX and minY start at 0, so the union always contains the origin; maxX and maxY hold the
      // extent measured from them.
      int minX = 0;
      int minY = 0;
      int maxX = 0;
      int maxY = 0;

      int count = partCount[frame] & 0xFF;
      for (int i = 0; i < count; i++) {
        int ndx = (partStart[frame] + i) * 4;
        int partFlags = partData[(ndx + 3)] & 0xFF;
        int param = (partFlags & 0xC0) << 2 | partData[ndx] & 0xFF;
        if ((partFlags & 0x10) != 0) {
          // A nested sprite contributes its own union, computed recursively with no flip and no
          // shift.
          getPartBounds(bounds, param, -1, 0, 0, 0);
        }
        else {
          bounds[0] = partData[((partStart[frame] + i) * 4 + 1)];
          bounds[1] = partData[((partStart[frame] + i) * 4 + 2)];
          bounds[2] = ((short)(bounds[0] + (tileWidth[param] & 0xFF)));

          bounds[3] = ((short)(bounds[1] + getPartHeight(frame, i)));
        }

        // Parts at x -3 width 5 and x 4 width 2 give minX -3 and maxX 9, spanning -3 to 6.
        if (bounds[0] < minX) {
          maxX += minX - bounds[0];
          minX = bounds[0];
        }
        if (bounds[1] < minY) {
          maxY += minY - bounds[1];
          minY = bounds[1];
        }
        if (bounds[2] > minX + maxX) {
          maxX = bounds[2] - minX; }
        if (bounds[3] > minY + maxY)
          maxY = bounds[3] - minY;
      }
      // The union is mirrored the same way as a single part's box.
      if ((flags & 0x2) == 0)
      {
        yc = yc - minY;
      }
      else {
        yc += minY + maxY;
      }
      if ((flags & 0x1) == 0)
      {
        xc -= minX;
      }
      else {
        xc += minX + maxX;
      }bounds[0] = ((short)-xc);
      bounds[1] = ((short)-yc);
      bounds[2] = ((short)(bounds[0] + maxX));
      bounds[3] = ((short)(bounds[1] + maxY));
    } else {
      // Fallback entries are shifted by xc,yc but not mirrored.
      int ndx = frame << 2;
      bounds[0] = ((short)(fallbackBounds[(ndx++)] - xc));
      bounds[1] = ((short)(fallbackBounds[(ndx++)] - yc));
      bounds[2] = ((short)(bounds[0] + fallbackBounds[ndx]));
      bounds[3] = ((short)(bounds[1] + fallbackBounds[(ndx + 1)]));
    }
  }

  // x and y are not used; the offsets come from the frame data alone
  final void getFrameBounds(short[] bounds, int frame, int slot, int part, int flags, int x, int y)
  {
    int dataOffset;
    // The record is decoded as in drawFrame, then its offset becomes xc,yc, signed by flags so
    // getPartBounds can mirror it.
    if ((this.flags & FLAG_IntFrames) != 0)
      dataOffset = (frameOffset[frame] + slot) * 7;
    else {
      dataOffset = (frameOffset[frame] + slot) * 5;
    }
    int tile = frameData[dataOffset] & 0xFF;
    int param;
    if ((this.flags & FLAG_IntFrames) != 0)
      param = (frameData[(dataOffset + 6)] & 0xC0) << 2 | tile;
    else {
      param = (frameData[(dataOffset + 4)] & 0xC0) << 2 | tile;
    }

    int xc;
    int yc;
    // Unflipped, xc is minus the offset, so the -xc in getPartBounds moves the box right by the
    // offset.
    if ((this.flags & FLAG_IntFrames) != 0) {
      if ((flags & 0x1) != 0)
        xc = (frameData[(dataOffset + 2)] & 0xFF) + (frameData[(dataOffset + 3)] << 8);
      else {
        xc = -((frameData[(dataOffset + 2)] & 0xFF) + (frameData[(dataOffset + 3)] << 8));
      }
      if ((flags & 0x2) != 0)
        yc = (frameData[(dataOffset + 4)] & 0xFF) + (frameData[(dataOffset + 5)] << 8);
      else
        yc = -((frameData[(dataOffset + 4)] & 0xFF) + (frameData[(dataOffset + 5)] << 8));
    }
    else
    {
      if ((flags & 0x1) != 0)
        xc = frameData[(dataOffset + 2)];
      else {
        xc = -frameData[(dataOffset + 2)];
      }
      if ((flags & 0x2) != 0)
        yc = frameData[(dataOffset + 3)];
      else
        yc = -frameData[(dataOffset + 3)];
    }
    if ((this.flags & FLAG_IntFrames) != 0)
    {
      // The record's flip bits XOR into flags, matching the transform drawFrame passes to
      // drawSprite.
      getPartBounds(bounds, param, part, flags ^ frameData[(dataOffset + 6)] & 0xF, xc, yc);
    }
    else
    {
      getPartBounds(bounds, param, part, flags ^ frameData[(dataOffset + 4)] & 0xF, xc, yc);
    }
  }

  /**
   * Selects the palette decodePixels uses and the cache key row drawTile uses; it must be below
   * the palette count.
   */
  final void setCurrentFrame(int frame)
  {
    currentFrame = frame;
  }

  /**
   * Prebuilds images for palette first. With flag 0x1000000 every tile up to last (all tiles when
   * last is -1) is decoded and wrapped; with flag 0x20000000 the page's palette is patched into
   * the whole-sheet data, which is decoded as one image.
   */
  final void cacheFrames(int first, int step, int last, int length)
    throws IOException
  {
    if (last == -1)
      last = tileCount - 1;
    int i;
    if (frameImages == null) {
      frameImages = new Image[frameCount][];
    }
    
    if (useAltImages && altFrameImages == null) {
        altFrameImages = new Image[2][];
    }
    
    if ((flags & 0x1000000) != 0) {
      if (frameImages[first] == null) {
        frameImages[first] = new Image[tileCount];
      }
      if(useAltImages && altFrameImages[first] == null)
      {
        altFrameImages[first] = new Image[tileCount];
      }
      // decodePixels reads palettes[currentFrame], so the frame is switched to first and restored
      // afterwards.
      int savedFrame = currentFrame;
      currentFrame = first;
      System.gc();
      for (i = 0; i <= last; i++) {
        int w = tileWidth[i] & 0xFF;
        int h = tileHeight[i] & 0xFF;
        if ((w > 0) && (h > 0)) {
          // Transform 0 keeps the stored images unflipped; drawRegion flips them when drawn.
          int[] pixels = decodePixels(i, 0);
          if (pixels != null) {
            boolean hasAlpha = false;
            int len = w * h;
            for (int j = 0; j < len; j++) {
              // Any pixel whose alpha byte is not 0xFF makes the image keep its alpha channel.
              if ((pixels[j] & 0xFF000000) != -16777216)
              {
                hasAlpha = true;
                break;
              }
            }
            if(useAltImages)
            {
              altFrameImages[first][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
            }
            else
            {
              frameImages[first][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
            }
          }
        }
      }
      System.gc();
      currentFrame = savedFrame;
    }
    
    if ((flags & 0x20000000) != 0) {

      if (frameImages[first] == null) {
        frameImages[first] = new Image[1];
      }
      // patch the palette of this page into the stored image data before decoding it
      int page = paletteSize * 3 + 4 + (paletteSize + 4);
      // With paletteSize 16, 52 bytes go to offset 41 and 20 bytes to offset 101.
      System.arraycopy(sheetData, page * first, pixelData, 41, paletteSize * 3 + 4);
      
      // The second block lands 8 bytes past the end of the first in pixelData; for first=2 with
      // paletteSize 16 the page starts at sheetData offset 144.
      System.arraycopy(sheetData, page * first + paletteSize * 3 + 4, pixelData, 41 + paletteSize * 3 + 4 + 8, paletteSize + 4);

      // pixelData is patched in place, so each call overwrites the previous page's palette there.
      frameImages[first][0] = Image.createImage(pixelData, 0, pixelData.length);
    }
    System.gc();
  }

  /**
   * Bits 6 and 7 of the fourth short supply bits 8 and 9 of the index.
   */
  final int getPartHeight(int frame, int part)
  {
    int ndx = (partStart[frame] + part) * 4;
    int indexLow = partData[ndx] & 0xFF;
    int param = (partData[(ndx + 3)] & 0xFF & 0xC0) << 2 | indexLow;
    // Same height drawSprite subtracts when flipping this part vertically.
    return tileHeight[param] & 0xFF;
  }

  /**
   * Recolours palette 0: each entry whose RGB is not 16711935 takes color's RGB and moves its own
   * low byte into the alpha byte, so 0xFF3366CC with color 0x112233 becomes 0xCC112233. Images
   * already built or cached keep their old pixels.
   */
  final void applyAlpha(int alpha, int color)
  {
    // Makes later cached images and direct draws keep the alpha channel.
    hasAlpha = true;
    int rgb = color & 0xFFFFFF;

    for (int i = 0; i < palettes[0].length; i++)
      if ((palettes[0][i] & 0xFFFFFF) != 16711935)
      {
        palettes[0][i] = (palettes[0][i] << 24 | rgb);
      }
  }

  /**
   * Reserves frameCount * tileCount keys in bank 3 after the previous sheet's range; two sheets of
   * 2 frames and 50 tiles get bases 0 and 100. Call after loadData so both counts are set, and
   * before initBank.
   */
  final void selectBank(int type)
  {
    this.activeBank = 3;
    cacheBase = cacheBankOffset[this.activeBank];
    cacheBankOffset[this.activeBank] += frameCount * tileCount;
  }

  /**
   * Parses the sheet; each header flag bit enables one block, read in order, with multi-byte
   * values little-endian. Any exception, such as reading past the end, is printed and loading
   * stops, keeping the fields set so far.
   */
  final void loadData(byte[] data, int ndx)
  {
    try
    {
      System.gc();

      // the header words are read from fixed positions, the cursor only skips past them
      ndx += 6;
      flags = ((data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24));

      // Flag 0x1: 16-bit tile count then, per tile, optional offset bytes (flag 0x2) and width and
      // height bytes.
      if ((flags & 0x1) != 0) {
        ndx += 2;
        tileCount = ((data[6] & 0xFF) + ((data[7] & 0xFF) << 8));
        if (tileCount > 0) {
          if ((flags & 0x2) != 0) {
            tileOffsetX = new byte[tileCount];
            tileOffsetY = new byte[tileCount];
          }
          tileWidth = new byte[tileCount];
          tileHeight = new byte[tileCount];
          if ((flags & 0x4) != 0) {
            tileType = new byte[tileCount];
          }
          if ((flags & 0x4) != 0)
          {
            // With flag 0x4 each tile starts with a type byte: 255 is a rectangle and 254 an oval,
            // each followed by a 4-byte ARGB colour; other values are bitmap tiles. Width and
            // height follow in every case.
            for (int i = 0; i < tileCount; i++) {
              int type = data[(ndx++)] & 0xFF;
              if (type == 255) {
                if (tileColor == null) {
                  tileColor = new int[tileCount];
                }
                tileType[i] = 1;
                tileColor[i] = ((data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8) + ((data[(ndx++)] & 0xFF) << 16) + ((data[(ndx++)] & 0xFF) << 24));

                tileWidth[i] = data[(ndx++)];
                tileHeight[i] = data[(ndx++)];
              }
              else if (type == 254) {
                if (tileColor == null) {
                  tileColor = new int[tileCount];
                }
                tileType[i] = 2;
                tileColor[i] = ((data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8) + ((data[(ndx++)] & 0xFF) << 16) + ((data[(ndx++)] & 0xFF) << 24));

                tileWidth[i] = data[(ndx++)];
                tileHeight[i] = data[(ndx++)];
              }
              else {
                tileType[i] = 0;
                tileWidth[i] = data[(ndx++)];
                tileHeight[i] = data[(ndx++)];
              }
            }
          }
          else {
            for (int i = 0; i < tileCount; i++) {
              if ((flags & 0x2) != 0) {
                tileOffsetX[i] = data[(ndx++)];
                tileOffsetY[i] = data[(ndx++)];
              }
              tileWidth[i] = data[(ndx++)];
              tileHeight[i] = data[(ndx++)];
            }

          }

        }

      }

      // Flag 0x100: parts, per-part bounds and sprite tables, each preceded by a 16-bit count.
      if ((flags & 0x100) != 0) {
        int count = (data[ndx++] & 0xFF) + ((data[ndx++] & 0xFF) << 8);

        if (count > 0) {
          partData = new short[count << 2];
          for (int i = 0; i < count; i++) {
            partData[(i << 2)] = data[(ndx++)];
            // With flag 0x400 part offsets are 16-bit, otherwise signed bytes.
            if ((flags & 0x400) != 0) {
              partData[((i << 2) + 1)] = ((short)((data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8)));
              partData[((i << 2) + 2)] = ((short)((data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8)));
            }
            else {
              partData[((i << 2) + 1)] = data[(ndx++)];
              partData[((i << 2) + 2)] = data[(ndx++)];
            }
            partData[((i << 2) + 3)] = data[(ndx++)];
          }
        }

        count = (data[ndx++] & 0xFF) + ((data[ndx++] & 0xFF) << 8);

        if (count > 0) {
          partBoundsData = new byte[count << 2];
          System.arraycopy(data, ndx, partBoundsData, 0, partBoundsData.length);

          ndx += partBoundsData.length;
        }

        count = (data[ndx++] & 0xFF) + ((data[ndx++] & 0xFF) << 8);

        if (count > 0) {
          partCount = new byte[count];
          partStart = new short[count];
          partBoundsOffset = new short[count + 1];

          partBoundsOffset[0] = 0;
          short totalPartCount = 0;

          for (int i = 0; i < count; i++) {
            // Each sprite entry is 5 bytes: part count, a skipped byte, 16-bit first part, and a
            // bounds count accumulated so that counts 3 and 2 give offsets 0, 3, 5.
            partCount[i] = data[(ndx++)];
            ndx++;
            partStart[i] = ((short)((data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8)));

            totalPartCount = (short)(totalPartCount + data[(ndx++)]);

            partBoundsOffset[(i + 1)] = totalPartCount;
          }
          fallbackBounds = new byte[count << 2];
          System.arraycopy(data, ndx, fallbackBounds, 0, fallbackBounds
            .length);
          ndx += fallbackBounds.length;
        }
      }

      // Flag 0x10000: frame records (7 or 5 bytes each), then 4-byte animation entries of record
      // count, a skipped byte and 16-bit first record.
      if ((flags & 0x10000) != 0) {
        int count = (data[ndx++] & 0xFF) + ((data[ndx++] & 0xFF) << 8);

        if (count > 0)
        {
          if ((flags & FLAG_IntFrames) != 0)
          {
            frameData = new byte[count * 7];
          }
          else
          {
            frameData = new byte[count * 5];
          }
          System.arraycopy(data, ndx, frameData, 0, frameData.length);

          ndx += frameData.length;
        }

        int totalFrameCount = (data[ndx++] & 0xFF) + ((data[ndx++] & 0xFF) << 8);

        if (totalFrameCount > 0) {
          frameSize = new byte[totalFrameCount];
          frameOffset = new short[totalFrameCount];

          for (int i = 0; i < totalFrameCount; i++) {
            frameSize[i] = data[(ndx++)];
            ndx++;
            frameOffset[i] = ((short)((data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8)));
          }
        }
      }

      // Flag 0x1000000: palette encoding, palette count, entries per palette (0 meaning 256), the
      // palettes, the pixel format and the packed tiles.
      if ((flags & 0x1000000) != 0) {
        short encode = (short)((data[ndx++] & 0xFF) + ((data[ndx++] & 0xFF) << 8));

        frameCount = (data[ndx++] & 0xFF);

        int indexCount = data[(ndx++)] & 0xFF;
        if (indexCount == 0) {
          indexCount = 256;
        }
        // Palettes in an encoding other than the two handled stay all zero.
        palettes = new int[frameCount][];
        int entry = 0;
        
        for (int i = 0; i < frameCount; i++) {
          palettes[i] = new int[indexCount];

          if (encode == 17476) {
            // ARGB4444 entries expanded to ARGB8888
            for (int j = 0; j < indexCount; j++) {
              entry = (data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8);

              if ((entry & 0xF000) != 61440) {
                hasAlpha = true;
              }

              // Each nibble is doubled into a byte, so 0xF84C becomes 0xFF8844CC; any alpha nibble
              // other than F sets hasAlpha.
              palettes[i][j] = (entry & 0xF | (entry & 0xF000) << 16 | (entry & 0xF000) << 12 | (entry & 0xF00) << 12 | (entry & 0xF00) << 8 | (entry & 0xF0) << 8 | (entry & 0xF0) << 4 | (entry & 0xF) << 4);

              // Each encoding sets its own transparentColor, which the tint paths in decodePixels
              // compare against.
              transparentColor = 16711935;
            }
          }
          else if (encode == 21781) {
            // ARGB1555 entries expanded to ARGB8888
            for (int j = 0; j < indexCount; j++) {
              entry = (data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8);
              int a = -16777216;
              if ((entry & 0x8000) != 32768) {
                a = 0;
                hasAlpha = true;
              }
              // Bit 15 set means opaque, otherwise alpha 0; 5-bit channels shift left 3, so 0xFFFF
              // becomes 0xFFF8F8F8.
              palettes[i][j] = (a | (entry & 0x7C00) << 9 | (entry & 0x3E0) << 6 | (entry & 0x1F) << 3);

              transparentColor = 16253176;
            }
          }
        }

        pixelFormat = ((short)((data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8)));

        if (pixelFormat == 25840) {
          // Counts the bits of the largest index: 16 entries give four shifts, mask 15 and shift
          // 4; 256 entries give mask 255 and shift 8, leaving a run count of 0.
          int count = indexCount - 1;
          indexMask = 1;
          indexShift = 0;
          while (count != 0) {
            count >>= 1;
            indexMask <<= 1;
            indexShift++;
          }
          indexMask -= 1;
        }

        if (tileCount > 0) {
          tileDataOffset = new int[tileCount];

          // first pass only measures the packed tiles, the second copies them
          int scan = ndx;
          int length = 0;
          int packedSize = 0;
          // Each tile is a 16-bit length then its bytes; lengths 10 and 6 give offsets 0 and 10
          // and 16 bytes in all.
          for (int i = 0; i < tileCount; i++) {
            packedSize = (data[(scan++)] & 0xFF) + ((data[(scan++)] & 0xFF) << 8);
            tileDataOffset[i] = length;
            length += packedSize;
            scan += packedSize;
          }

          pixelData = new byte[length];

          for (int i = 0; i < tileCount; i++) {
            packedSize = (data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8);
            System.arraycopy(data, ndx, pixelData, 
              tileDataOffset[i], packedSize);
            ndx += packedSize;
          }
        }
      }

      // Flag 0x20000000: one packed image, then palette count and size, then one page per palette,
      // kept for cacheFrames to patch in.
      if ((flags & 0x20000000) != 0) {
        int packedSize = (data[(ndx++)] & 0xFF) + ((data[(ndx++)] & 0xFF) << 8);
        pixelData = new byte[packedSize];
        System.arraycopy(data, ndx, pixelData, 0, packedSize);
        ndx += packedSize;

        // This overwrites any frameCount read from the palette block.
        frameCount = (data[(ndx++)] & 0xFF);

        paletteSize = (data[(ndx++)] & 0xFF);
        if (paletteSize == 0) {
          paletteSize = 256;
        }
        // Each page is paletteSize * 3 + 4 bytes plus paletteSize + 4 bytes; with paletteSize 16 that is 52
        // + 20 = 72.
        int length = paletteSize * 3 + 4 + (paletteSize + 4);

        sheetData = new byte[length * frameCount];
        System.arraycopy(data, ndx, sheetData, 0, length * frameCount);
      }
      System.gc();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Sets alpha & 255 as the alpha byte of each palette-0 entry that is neither 16711935 in RGB nor
   * fully transparent, so 300 gives alpha 44 and transparent entries stay transparent.
   */
  final void setPaletteAlpha(int index, int alpha) {
    alpha &= 255;

    for (int i = 0; i < palettes[0].length; i++)
      if (((palettes[0][i] & 0xFFFFFF) != 16711935) && (palettes[0][i] >> 24 != 0))
      {
        palettes[0][i] = (alpha & 0xFF) << 24 | palettes[0][i] & 0xFFFFFF;
      }
  }
}
