/*
 * Wraps a MIDP Graphics for one GameScreen and draws filled rectangles, borders, lines, images and
 * bitmap-font text. Rect edges are inclusive, so each call converts a Rect to a width of right -
 * left + 1 and a height of bottom - top + 1. The clip starts as the whole screen; setClipRect and
 * getClipRect convert between Rect and the Graphics clip. Images are anchored by their top-left
 * corner (anchor 20 is TOP|LEFT), and releaseImage returns a Bitmap's name to the shared
 * ImageCache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Painter
{
    public GameScreen host;
    public Graphics graphics;
    public int width;
    public int height;
    /**
     * Shared by drawBorder for its five fills, so that call allocates no rectangles.
     */
    public Rect scratchRect;
    
    public Painter(GameScreen host, Graphics graphics)
    {
        this.host = host;
        this.graphics = graphics;
        this.width = host.getWidth();
        this.height = host.getHeight();
        this.scratchRect = new Rect();
        this.graphics.setClip(0, 0, this.width, this.height);
    }
    
    /**
     * The host must be a GameCanvas at run time, otherwise this cast throws ClassCastException.
     */
    public final void flush()
    {
        ((GameCanvas) this.host).flushGraphics();
    }
    
    public final void setClipRect(Rect rect)
    {
        // Inclusive edges: left 0 and right 9 give a clip 10 pixels wide.
        this.graphics.setClip(rect.left, rect.top, rect.right - rect.left + 1, rect.bottom - rect.top + 1);
    }
    
    public final void getClipRect(Rect rect)
    {
        rect.left = this.graphics.getClipX();
        rect.top = this.graphics.getClipY();
        // The inverse of setClipRect, turning width and height back into inclusive right and
        // bottom edges.
        rect.right = rect.left + this.graphics.getClipWidth() - 1;
        rect.bottom = rect.top + this.graphics.getClipHeight() - 1;
    }
    
    public final int getWidth2()
    {
        return this.width;
    }
    
    public final int getHeight2()
    {
        return this.height;
    }
    
    public final Bitmap loadImage(AssetManager assetmanager, String s)
    {
        Bitmap bitmap = new Bitmap();
        // Returns null, not an empty Bitmap, when loading fails, so callers must check before
        // drawing.
        if(!bitmap.load(assetmanager, s))
        {
            bitmap = null;
        }
        return bitmap;
    }
    
    public final void releaseImage(Bitmap bitmap)
    {
        ImageCache cache = ImageCache.getInstance();
        cache.release(bitmap.name);
    }
    
    public final void drawImage(int i, int j, Bitmap bitmap)
    {
        this.graphics.drawImage(bitmap.image, i, j, 20);
    }
    
    public final void fillRect(Rect rect, int color)
    {
        this.graphics.setColor(color);
        // A null rect fills the whole current clip.
        if(rect == null)
            this.graphics.fillRect(this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(), this.graphics.getClipHeight());
        else
            this.graphics.fillRect(rect.left, rect.top, rect.right - rect.left + 1, rect.bottom - rect.top + 1);
    }
    
    /**
     * Fills the inside with colorB, then paints full-width top and bottom bands and left and right
     * columns between them in colorA; for rect 0..9 with border 2 the inside is 2..7, the bands
     * are rows 0..1 and 8..9, and the columns are x 0..1 and 8..9 over rows 2..7.
     */
    public final void drawBorder(Rect rect, int borderSize, int colorA, int colorB)
    {
        this.scratchRect.left = rect.left + borderSize;
        this.scratchRect.top = rect.top + borderSize;
        this.scratchRect.right = rect.right - borderSize;
        this.scratchRect.bottom = rect.bottom - borderSize;
        this.fillRect(this.scratchRect, colorB);
        this.scratchRect.left = rect.left;
        this.scratchRect.top = rect.top;
        this.scratchRect.right = rect.right;
        this.scratchRect.bottom = rect.top + borderSize - 1;
        this.fillRect(this.scratchRect, colorA);
        this.scratchRect.left = rect.left;
        this.scratchRect.top = rect.bottom - borderSize + 1;
        this.scratchRect.right = rect.right;
        this.scratchRect.bottom = rect.bottom;
        this.fillRect(this.scratchRect, colorA);
        this.scratchRect.left = rect.right - borderSize + 1;
        this.scratchRect.top = rect.top + borderSize;
        this.scratchRect.right = rect.right;
        this.scratchRect.bottom = rect.bottom - borderSize;
        this.fillRect(this.scratchRect, colorA);
        this.scratchRect.left = rect.left;
        this.scratchRect.top = rect.top + borderSize;
        this.scratchRect.right = rect.left + borderSize - 1;
        this.scratchRect.bottom = rect.bottom - borderSize;
        this.fillRect(this.scratchRect, colorA);
    }
    
    public final void drawHLine(int i, int j, int y, int color)
    {
        this.graphics.setColor(color);
        this.graphics.drawLine(i, y, j, y);
    }
    
    public final void drawVLine(int i, int j, int x, int color)
    {
        this.graphics.setColor(color);
        this.graphics.drawLine(x, i, x, j);
    }
    
    /**
     * Each part is masked to 8 bits before shifting, so (200, 210, 240) gives 0xC8D2F0.
     */
    public final int packRgb(int i, int j, int k)
    {
        return ((i & 0xff) << 16) + ((j & 0xff) << 8) + (k & 0xff);
    }
    
    public final void drawText(BitmapFont font, String text, int x, int y)
    {
        int drawX = x;
        int index = 0;
        int length = text.length();
        for(int n = 0; n < length; n++)
        {
            // The char is narrowed to a byte, so only single-byte codes map to glyphs.
            byte ch = (byte) text.charAt(index);
            // The glyph strip has three rows, and each later row adds one to the index into
            // glyphOffsets, so the offsets array holds one extra entry per row boundary.
            int glyph = ch - font.ranges[0];
            // the glyph strip has three rows; pick the row by character range
            int rowY;
            if(ch < font.ranges[1])
            {
                rowY = 0;
            }
            else if(ch < font.ranges[2])
            {
                rowY = font.height;
                glyph++;
            }
            else
            {
                rowY = font.height << 1;
                glyph += 2;
            }
            // glyphOffsets[g] is a glyph's left x and glyphOffsets[g+1] its right edge, so the
            // last entry has no glyph of its own; codes outside the table draw nothing and do not
            // move the pen.
            if(glyph >= 0 && glyph < font.glyphOffsets.length - 1)
            {
                int srcX = font.glyphOffsets[glyph];
                int glyphWidth = font.glyphOffsets[glyph + 1] - srcX;
                graphics.drawRegion(font.glyphImage.image, srcX, rowY, glyphWidth, font.height, 0, drawX, y, 20);
                drawX += glyphWidth + font.spacing;
            }
            index++;
        }
    }
    
    /**
     * Draws the first buffer.length bytes of buffer.data with the same glyph lookup as drawText.
     */
    public final void drawTextBuffer(BitmapFont font, ByteStringBuilder buffer, int i, int j)
    {
        int count = buffer.length;
        drawBytes(font, buffer.data, count, i, j);
    }
    
    private void drawBytes(BitmapFont font, byte[] bytes, int chars, int i, int j)
    {
        int x = i;
        int index = 0;
        for(int n = 0; n < chars; n++)
        {
            byte ch = bytes[index];
            int glyph = ch - font.ranges[0];
            int rowY;
            if(ch < font.ranges[1])
            {
                rowY = 0;
            }
            else if(ch < font.ranges[2])
            {
                rowY = font.height;
                glyph++;
            }
            else
            {
                rowY = font.height << 1;
                glyph += 2;
            }
            if(glyph >= 0 && glyph < font.glyphOffsets.length - 1)
            {
                int srcX = font.glyphOffsets[glyph];
                int glyphWidth = font.glyphOffsets[glyph + 1] - srcX;
                graphics.drawRegion(font.glyphImage.image, srcX, rowY, glyphWidth, font.height, 0, x, j, 20);
                x += glyphWidth + font.spacing;
            }
            index++;
        }
    }
    
    /**
     * Copies the source region at (k, l) of size i1 by j1 with no transform and places its
     * top-left corner at (i, j).
     */
    public final void drawImageRegion(int i, int j, Bitmap bitmap, int k, int l, int i1, int j1)
    {
        this.graphics.drawRegion(bitmap.image, k, l, i1, j1, 0, i, j, 20);
    }
    
    /**
     * Covers the full stored screen size, though drawing is still limited by the current clip.
     */
    public final void clearScreen(int color)
    {
        this.graphics.setColor(color);
        this.graphics.fillRect(0, 0, this.width, this.height);
    }
}
