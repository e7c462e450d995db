/*
 * Shows a scrollable, ranked list of drivers under a two-column header, drawn below the content
 * area that the base list control sets up. On a nonzero delta, run reads four strings from the
 * resource stream, sets the content, picks fonts and computes the row layout and how many rows
 * fit; draw depends on those fields, so run must have taken that path first. Each row shows the
 * driver's rank on the left and "#number name" right-aligned, with the current driver in the
 * highlight font. handleEvent pages scrollOffset up or down by whole screens on key release
 * messages.
 */
package unnamed;

public final class LeaderboardPanel extends ListControl
{
	public String titleText;
	public String footerText;
	public int rowTop;
	public int listTop;
	public int visibleRows2;
	public int scrollOffset;
	public BitmapFont rowFont;
	public BitmapFont highlightFont;
	
	public ByteStringBuilder rowBuffer;
	
	public LeaderboardPanel()
	{
		rowBuffer = new ByteStringBuilder(32);
	}
	
	/**
	 * Tick this panel, returns the # of ms to wait till the next tick.
	 */
	public final int run( GameScreen gr, int width, int height, int delta )
	{
		LoadingBar bar = LoadingBar.getInstance();
		int n = delta;
		if(n == 0)
		{
			// A zero delta only advances the loading bar by 10 and leaves the layout untouched.
			n = 10;
		}
		else
		{
			super.run( gr, width, height, n );
			//we have some strings we need.
			boolean valid;
			// If the stream cannot be opened, -1 is returned before the bar is ticked or any field
			// is set.
			if( ! (valid = ResourceLoader.openStream()) )
			{
				//the resources could not be opened.
				return -1;
			}
			
			String t = ResourceLoader.readString(54);
			String f = ResourceLoader.readString(62);
			titleText = ResourceLoader.readString(61);
			footerText = ResourceLoader.readString(60);
			
			//release the resources, they won't be needed again.
			ResourceLoader.closeStream();
			
			setContentAuto(0, null, t, false, false, null, f);
			
			rowFont = gr.fontWhite;
			highlightFont = gr.fontYellow;
			// The header row starts two pixels below one row under the content top, and the list
			// starts one header row (rowHeight+2) further down.
			rowTop = contentTop + rowHeight + 2;
			listTop = rowTop + rowHeight + 2;
			scrollOffset = 0;
			// One header-sized row is kept free at the bottom; e.g. height 200, listTop 50,
			// rowHeight 10 gives (200-50-12)/10 = 13 rows, then capped to the driver count.
			visibleRows2 = ( ( screen.graphics.getHeight2() - listTop) - (rowHeight+2) )/rowHeight;
			if( visibleRows2 > screen.drivers.count )
			{
				visibleRows2 = screen.drivers.count;
			}
			
			n = 100;
		}
		// Both paths tick the bar by the same delay that is returned.
		bar.tick(n);
		bar.draw();
		
		return n; 
	}
	
	public final void resize( int width, int height )
	{
		super.resize( width, height);
	}
	
	public final void paint()
	{
		
	}
	
	public final void draw( GameScreen gr )
	{
		super.draw(gr);
		//Draw the column headers.
		int y = rowTop;
		bounds.left = originX;
		bounds.right = originX + width - 1;
		bounds.top = y;
		bounds.bottom = bounds.top + rowHeight + 2 - 1;

		screen.graphics.fillRect( bounds, 0);
		//draw the column header text for values
		int titleX = bounds.left + 4;
		int titleY = bounds.top + 2;
		screen.graphics.drawText( rowFont, titleText, titleX, titleY );
		//draw the column header text for prizes
		int prizeX = ( bounds.right - rowFont.stringWidth(footerText) - 4 ) + 1;
		screen.graphics.drawText( rowFont, footerText, prizeX, titleY );
		
		y  = listTop + 1;
		//draw each of the rows.
		int i = 0;
		int end = 0;
		for ( i = 0; i < visibleRows2; i++ ) 
		{
			// After the loop, end holds the last index tried, which the down-arrow check below
			// relies on.
			end = i + scrollOffset;
			if ( end < screen.drivers.count ) 
			{ 
				DriverStats model = screen.drivers.rankedDrivers[end];
				BitmapFont font = rowFont;
				if ( model == screen.drivers.current ) 
				{
					font = highlightFont;
				}
				int rankX = bounds.left + 8;
				int tempY = y;
				//draw the position in the left column.
				rowBuffer.reset();
				rowBuffer.appendInt(end+1, 0, ' ');
				screen.graphics.drawTextBuffer(font, rowBuffer, rankX, tempY);
				//write in the player name/number
				rowBuffer.reset();
				rowBuffer.appendChar('#');
				rowBuffer.appendString(model.carNumberLabel);
				rowBuffer.appendChar(' ');
				rowBuffer.appendString( model.nameLabel );
				//render the value in the next column over,
				int x = ( bounds.right - font.textWidth(rowBuffer)  - 4 ) + 1; //4 is padding
				screen.graphics.drawTextBuffer(font, rowBuffer, x, tempY );
				//advance to the next row
				y += rowHeight;
			}
		}
		BitmapFont fontToUse = labelFont; 
		// draw up and down arrows
		if ( scrollOffset !=0  ) 
		{
			int arrowX =( ( bounds.right - bounds.left ) - fontToUse.charWidth('^')) >> 1; 
			screen.graphics.drawText(fontToUse, "^", arrowX, bounds.top);
		}

		// The lower marker is drawn under the last row whenever the last visible index is not the
		// final driver.
		if ( end != (screen.drivers.count - 1) ) 
		{
			int arrowX = ( ( bounds.right - bounds.left ) - fontToUse.charWidth('^') )  >> 1;
			screen.graphics.drawText(fontToUse, "~", arrowX, y);
		} 
	}
	
	public final boolean handleEvent( Message message )
	{
		boolean isDone = false;
		StateStack stateStack = StateStack.getInstance();
		switch(message.type)
		{
			// Only key release messages are handled; the result is true only when a matching key
			// value was consumed.
			case 2:
				KeyReleaseMessage state = KeyReleaseMessage.getInstance();
				state.load((StateBuffer)message);
				switch(state.value)
				{
					case 1024:
					case 1048576:
						stateStack.requestReplace( 0, 0);
						isDone = true;
						break;
					case 8192:
						// Pages down and clamps so the last page is full; e.g. 20 drivers, 8 rows,
						// offset 8 becomes 16 and is clamped to 12.
						if( scrollOffset < this.screen.drivers.count - visibleRows2 ) 
						{
							scrollOffset += visibleRows2;
						}
						if(  scrollOffset > this.screen.drivers.count - visibleRows2 )
						{
							scrollOffset = this.screen.drivers.count - visibleRows2;
						}
						isDone = true;
						break;
					case 4096:
						if ( scrollOffset > 0 ) 
						{
							// Pages up, clamping at zero.
							scrollOffset -= visibleRows2;
						}

						if ( scrollOffset < 0 ) 
						{
							scrollOffset = 0;
						}
						isDone = true;
						break;
				}
				break;
		}
		return isDone;
	}
}
