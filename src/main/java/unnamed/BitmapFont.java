/*
 * Loads a bitmap font from an "fnt" resource and measures text with it. Characters map to glyph
 * slots through three range bounds. Each glyph's width is the gap between neighbouring entries of
 * an offset table, and charWidth, measureBytes and findLineBreak all read that table, so load must
 * run first.
 */
package unnamed;

public final class BitmapFont
{
      	public int height;
	    public int spacing;
		/**
		 * ranges[0] is the first character code; codes from ranges[1] upward move one extra slot,
		 * and codes from ranges[2] upward move two.
		 */
		public int[] ranges = new int[3];
        // glyph width is the difference between neighbouring offsets
        public int[] glyphOffsets;
        public Bitmap glyphImage;
  
	    public final boolean load(String file)
	    {
	        AssetManager assets = AssetManager.getInstance();
	        int glyphCount;
	        Painter painter = RendererHolder.getRenderer();

	        assets.openResource(file, "fnt");

	        height = assets.readInt();
	        spacing = assets.readInt();
	        glyphCount = assets.readInt();
	        for (int index = 0; index < 3; ++index)
	        {
	            ranges[index] = assets.readInt();
	        }

	        glyphOffsets = new int[glyphCount + 3];

	        for (int index = 0; index < glyphOffsets.length; ++index)
	        {
	            glyphOffsets[index] = assets.readInt();
	        }

	        glyphImage = painter.loadImage(assets, file);
	        assets.closeResource();

	        return true;
	    }
	
	    public final int charWidth(char ch)
	    {
	        // With ranges {32, 100, 200}, 'A' (65) maps to slot 33, code 150 to slot 119 and code
	        // 210 to slot 180.
	        int index = ch - ranges[0];
	
	        if (ch >= ranges[1] && ch < ranges[2])
	        {
	            ++index;
	        }
	        else if (ch >= ranges[2])
	        {
	            index += 2;
	        }
	
	        int width = 0;
	
	        // A character outside the table still returns spacing here, while measureBytes adds
	        // nothing for it.
	        if (index >= 0 && index < glyphOffsets.length - 1)
	        {
	            int start = glyphOffsets[index];
	            width = glyphOffsets[index + 1] - start;
	        }
	
	        return width + spacing;
	    }
	    
	    public final int stringWidth(String text)
	    {
	        byte[] bytes = text.getBytes();
	        // The byte array is measured for text.length() entries.
	        return measureBytes(bytes, text.length());
	    }

	    public final int textWidth(ByteStringBuilder buffer)
	    {
	        int length = buffer.length;
	        byte[] data = buffer.data;
	        return measureBytes(data, length);
	    }

	    private int measureBytes(byte[] bytes, int length)
	    {
	        int total = 0;
	
	        for (int i = 0; i < length; ++i)
	        {
	            int index;
	            byte ch = bytes[i];
	            index = ch - ranges[0];
	
	            if (ch >= ranges[1] && ch < ranges[2])
	            {
	                ++index;
	            }
	            else if (ch >= ranges[2])
	            {
	                index += 2;
	            }
	
	            if (index >= 0 && index < glyphOffsets.length - 1)
	            {
	                int start = glyphOffsets[index];
	                total += glyphOffsets[index + 1] - start + spacing;
	            }
	        }
	
	        return total;
	    }
	
	    /**
	     * Returns where the next line should start. The scan stops at the first newline or at the
	     * first character that would exceed maxWidth, then steps back to just after the last space
	     * or newline seen. For example, if "ab cd" overflows at 'd', the space at index 2 makes
	     * the result 3. A break at index 0 is not used, and text that fits whole returns its
	     * length.
	     */
	    public final int findLineBreak(String text, int maxWidth)
	    {
	        int lineWidth = 0;
	        int lastBreak = -1;
	        int pos;
	        int result;
	
	        for (pos = 0; pos < text.length(); ++pos)
	        {
	            char ch;
	
	            if ((ch = text.charAt(pos)) == ' ')
	            {
	                lastBreak = pos;
	            }
	
	            if (ch == '\r' || ch == '\n')
	            {
	                lastBreak = pos;
	                break;
	            }
	
	            int width = charWidth(ch);
	
	            if (lineWidth + width > maxWidth)
	            {
	                break;
	            }
	
	            lineWidth += width;
	        }
	
	        result = pos;

	        if (pos < text.length() && lastBreak > 0)
	        {
	            result = lastBreak + 1;
	        }
	
	        if (result > text.length())
	        {
	            --result;
	        }
	
	        return result;
	    }
}
