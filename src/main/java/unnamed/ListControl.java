/*
 * Base for a full-screen vertical menu list. run must come first because it stores the GameScreen,
 * picks both fonts and the row height, and sets the colours. setContent then fixes the layout from
 * the item texts, the optional title icon, the title bar and the hint bar. setSelected keeps
 * scrollTop so that the selection stays visible. draw paints the icon, the title, the hint bar and
 * every visible row, and handleEvent moves the selection on key codes.
 */
package unnamed;

public abstract class ListControl implements Screen
{
    public GameScreen screen;
    public BitmapFont labelFont;
    public BitmapFont font;
    /**
     * Taller font height plus 4; setContent copies it into itemWidth, which draw uses as each
     * row's height.
     */
    public int rowHeight;
    public int itemCount;
    public int selectedIndex;
    public int visibleRows;
    /**
     * Index of the first item shown; setSelected moves it.
     */
    public int scrollTop;
    public int itemWidth;
    public int columnWidth;
    public int rowsTop;
    public int rowsBottom;
    public int listX;
    public int rowGap;
    public String label;
    public int labelX;
    private Bitmap icon;
    private int iconX;
    public String leftHint;
    public String rightHint;
    public int leftHintX;
    public int rightHintX;
    public String[] items;
    /**
     * Per-item values. setContent sets each to -999, and draw brackets the selected item's text
     * only when its value differs from -999.
     */
    public int[] itemValues;
    public int backColor;
    public int dimColor;
    public int highlightColor;
    public int titleColor;
    public int hintColor;
    public int lightColor;
    public int shadowColor;
    public int originX;
    public int contentTop;
    public int width;
    public int availableHeight;
    /**
     * The same Rect and text buffer are reused for every bar and row in draw instead of being
     * allocated per call.
     */
    public Rect bounds = new Rect();
    public ByteStringBuilder textBuffer = new ByteStringBuilder(32);
    
	
	private int measure()
	{
		labelFont = screen.menuFont;
		font = screen.fontBig;
	
		// row height fits the taller of both fonts
		rowHeight = labelFont.height;
		if (font.height > rowHeight) rowHeight = font.height;
		rowHeight += 4;
		
		return 1;
	}
	
	@Override
	public int run(GameScreen parent, int x, int y, int dt)
	{
		this.screen = parent;
		measure();
		backColor = screen.graphics.packRgb(0, 45, 113);
		dimColor = screen.graphics.packRgb(187, 187, 187);
		highlightColor = screen.graphics.packRgb(250, 250, 250);
		lightColor = screen.graphics.packRgb(230, 230, 230);
		shadowColor = screen.graphics.packRgb(121, 121, 121);
		titleColor = screen.graphics.packRgb(243, 234, 188);
		hintColor = screen.graphics.packRgb(243, 234, 188);
		return 100;
	}
    
	@Override
	public void leave(){}
	
	@Override
	public void enter(){}
	
	@Override
	public void paint(){}
	
	@Override
	public void resize(int w, int h){}
	
	@Override
	public void draw(GameScreen parent)
	{
        Painter g = RendererHolder.getRenderer();
        g.clearScreen(backColor);
        int itemWidth2 = itemWidth;
        int columnWidth2 = columnWidth;
        int top = 0;

        if (icon != null)
        {
            g.drawImage(iconX, 0, icon);
            top = 0 + icon.height;
        }

        if (this.label != null)
        {
            bounds.left = originX;
            bounds.right = originX + width - 1;
            bounds.top = top;
            bounds.bottom = top + rowHeight + 2 - 1;
            g.fillRect(bounds, titleColor);
            g.drawText(font, this.label, labelX, bounds.top + 1);
        }

        if (this.leftHint != null || this.rightHint != null)
        {
            bounds.left = originX;
            bounds.right = originX + width - 1;
            // The hint bar sits at the screen bottom; after 4 px are taken off its top it is
            // rowHeight - 2 pixels tall.
            bounds.bottom = g.getHeight2() - 1;
            bounds.top = bounds.bottom - rowHeight - 2 + 1;
            bounds.top += 4;
            g.fillRect(bounds, hintColor);

            if (this.leftHint != null)
            {
                g.drawText(font, this.leftHint, this.leftHintX, bounds.top + 1);
            }

            if (this.rightHint != null)
            {
                g.drawText(font, this.rightHint, this.rightHintX, bounds.top + 1);
            }
        }
        
        bounds.left = listX;
        bounds.right = bounds.left + columnWidth2 - 1;
        bounds.top = rowsTop;
        bounds.bottom = bounds.top + itemWidth2 - 1;
        // Centres text vertically, and the shift applies after the subtraction. With a row height
        // of 20 and a font height of 12, the offset is 4.
        int selectedOffset = itemWidth2 - font.height >> 1;
        int normalOffset = itemWidth2 - labelFont.height >> 1;

        for (int i = 0; i < visibleRows; ++i)
        {
            BitmapFont font2;
            int color;
            int textOffset;
            int j = scrollTop + i;
            boolean disabled = false;

            // The selected row uses the big font and highlightColor; other rows use labelFont and
            // dimColor.
            if (j == selectedIndex)
            {
                textOffset = selectedOffset;
                font2 = font;
                color = highlightColor;

                // -999 marks an item without a value
                if (itemValues[j] != -999)
                {
                    disabled = true;
                }
            }
            else
            {
                textOffset = normalOffset;
                font2 = labelFont;
                color = dimColor;
            }

            // Bevel: light lines on the top and left, shadow lines on the bottom and right.
            g.fillRect(bounds, color);
            g.drawHLine(bounds.left, bounds.right, bounds.top, lightColor);
            g.drawVLine(bounds.top, bounds.bottom - 1, bounds.left, lightColor);
            g.drawHLine(bounds.left, bounds.right, bounds.bottom, shadowColor);
            g.drawVLine(bounds.top + 1, bounds.bottom - 1, bounds.right, shadowColor);
            textBuffer.reset();

            if (disabled)
            {
                textBuffer.appendChar('<');
            }

            textBuffer.appendString(items[j]);

            if (disabled)
            {
                textBuffer.appendChar('>');
            }

            // Bracketed text starts 2 px in instead of 4.
            g.drawTextBuffer(font2, textBuffer, bounds.left + (disabled ? 2 : 4), bounds.top + textOffset);

            // '^' marks the first row when items are scrolled above it, and '~' marks the last
            // visible row when more items follow below.
            if (i == 0 && scrollTop != 0)
            {
                g.drawText(font, "^", bounds.right - font.charWidth('^'), bounds.top + selectedOffset);
            }

            if (i == visibleRows - 1 && j != itemCount - 1)
            {
                g.drawText(font, "~", bounds.right - font.charWidth('~'), bounds.top + selectedOffset);
            }

            // Rows step down by the row height plus rowGap.
            bounds.top += itemWidth2 + rowGap;
            bounds.bottom += itemWidth2 + rowGap;
        }
    }

	/**
	 * Needs screen and font from run, since widths come from font and sizes come from
	 * screen.graphics. columnWidth is the widest text, or minWidth when positive, plus 24.
	 * visibleRows is how many rows of itemWidth + rowGap fit in the height left after the icon,
	 * title and hint bars. For example, 200 px left with rows of 20 and a gap of 1 gives 201 / 21
	 * = 9 rows, capped at count.
	 */
	public final void setContent(int count, String[] texts, String title, boolean withIcon, boolean centered, String leftText, String rightText, int minWidth)
	{
		itemCount = count;
        this.items = texts;
        itemValues = new int[itemCount];
        label = title;
        leftHint = leftText;
        rightHint = rightText;
        rowGap = 1;

        if (withIcon)
        {
            icon = screen.graphics.loadImage(screen.assets, "title");
            iconX = screen.graphics.getWidth2() - icon.width >> 1;
        }

        columnWidth = 0;

        for (int i = 0; i < count; ++i)
        {
            int width = font.stringWidth(texts[i]);

            if (width > columnWidth)
            {
                columnWidth = width;
            }

            itemValues[i] = -999;
        }

        if (minWidth > 0)
        {
            columnWidth = minWidth;
        }
		columnWidth += 24;

        itemWidth = rowHeight;
        originX = 0;
        width = screen.graphics.getWidth2();
        contentTop = 0;
        availableHeight = screen.graphics.getHeight2();

        if (icon != null)
        {
            contentTop += icon.height;
            availableHeight -= icon.height;
        }

        if (label != null)
        {
            contentTop += rowHeight + 2;
            availableHeight -= rowHeight + 2;
        }

        if (leftHint != null || rightHint != null)
        {
            availableHeight -= rowHeight + 2;
        }

        visibleRows = (availableHeight + rowGap) / (itemWidth + rowGap);

        if (visibleRows > itemCount)
        {
            visibleRows = itemCount;
        }

        listX = originX + (width - columnWidth >> 1);

        // A centred list splits the spare height evenly: 200 - (9 * 21 - 1) = 12 gives an offset
        // of 6. Otherwise the rows start rowGap below contentTop.
        rowsTop = contentTop + (centered ? availableHeight - (visibleRows * (itemWidth + rowGap) - rowGap) >> 1 : rowGap);
        rowsBottom = rowsTop + visibleRows * (itemWidth + rowGap);

        if (label != null)
        {
            // The title is centred across the full width using the big font.
            labelX = originX + (width - font.stringWidth(label) >> 1);
        }

        if (leftHint != null)
        {
            leftHintX = originX + 4;
        }

        if (rightHint != null)
        {
            // Right-aligned with a 4 px margin, matching the left hint's 4 px.
            rightHintX = originX + width - font.stringWidth(rightHint) - 4;
        }
    }
    
    public final void setContentAuto(int count, String[] texts, String title, boolean withIcon, boolean centered, String leftText, String rightText)
    {
        // Passing -1 lets the widest item set the column width.
        setContent(count, texts, title, withIcon, centered, leftText, rightText, -1);
    }

	/**
	 * Wraps first, so -1 goes to the last item and itemCount goes to 0. It then scrolls just
	 * enough to show the selection: with 5 visible rows, scrollTop 0 and index 7, scrollTop
	 * becomes 3.
	 */
	public final void setSelected(int index)
    {
        selectedIndex = index;

        if (selectedIndex < 0)
        {
            selectedIndex = itemCount - 1;
        }

        if (selectedIndex >= itemCount)
        {
            selectedIndex = 0;
        }

        if (selectedIndex < scrollTop)
        {
            scrollTop = selectedIndex;
        }

        if (selectedIndex >= scrollTop + visibleRows)
        {
            scrollTop = selectedIndex - visibleRows + 1;
        }
    }

    /**
     * Type 2 messages are decoded into the shared KeyReleaseMessage. Two of its codes move the selection
     * up or down, with wrap-around, and only those return true.
     */
    public boolean handleEvent(Message e)
    {
        switch (e.type)
        {
            case 2:
            {
                KeyReleaseMessage state;
                (state = KeyReleaseMessage.getInstance()).load((StateBuffer)e);

                switch (state.value)
                {
                    case 4096:
                    {
                        setSelected(selectedIndex - 1);
                        return true;
                    }

                    case 8192:
                    {
                        setSelected(selectedIndex + 1);
                        return true;
                    }

                    default:
                    {
                        break;
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }

        return false;
    }
	
    /**
     * Does not remeasure; the column width stays as setContent set it.
     */
    public final void setItem(int index, String t)
    {
        items[index] = t;
    }

    public final void setItemValue(int index, int value)
    {
        itemValues[index] = value;
    }

    public final int getItemValue(int index)
    {
        return itemValues[index];
    }
}
