package unnamed;

/**
 * ListControl subtype that shows the current menu item's subtitle text split into pages.
 * When the text is too wide for one line, it is broken into lines that are
 * grouped into pages, and the pages are navigated with soft-keys.
 *
 * <p>Lines are written into pre-allocated byte-string buffers.</p>
 */
public class PagedTextScreen extends unnamed.ListControl {
    private unnamed.MenuItem item;

    private unnamed.BitmapFont font2;
    private String forwardLabel;
    private String backLabel;
    private String selectLabel;
    private unnamed.ByteStringBuilder[] pages;
    private int linesPerPage;
    private int lineCount;
    private int pageCount;
    private int pageIndex;
    private int scrollOffset;

    /**
     * Staged set-up driven by a 0..100 progress value: mode is the current step and the return
     * value is the next one. Steps below 75 run the base control, 75 picks the font, 80 lays out
     * and splits the text, 90 loads labels and returns 100. A return of -1 aborts.
     */
    public int run(GameScreen parent, int dx, int dy, int mode) {
        item = (unnamed.MenuItem) parent.screenStack.getEntry(7);
        unnamed.LoadingBar titleBar = unnamed.LoadingBar.getInstance();

        if (mode == 0) {
            // Mode 0 restarts the base control's own progress from zero.
            scrollOffset = 0;
        }

        int rc;
        if (mode < 75) {
            // Let the base control progress first and scale its 0..100 to 0..75
            scrollOffset = super.run(parent, dx, dy, scrollOffset);
            if (scrollOffset == -1) {
                return -1;
            }

            int ratio = unnamed.FixedMath.div(unnamed.FixedMath.toFixed(scrollOffset), unnamed.FixedMath.toFixed(100));
            int pct = unnamed.FixedMath.mul(unnamed.FixedMath.toFixed(75), ratio);
            rc = unnamed.FixedMath.toInt(pct);

            // Pins the hand-off to exactly 75 even if the fixed-point product rounds down, so the
            // mode 75 branch is reached.
            if (scrollOffset == 100) {
                rc = 75;
            }
        } else if (mode == 75) {
            // Pick the text font and clear the base control's content
            this.font2 = parent.fontWhite;

            setContentAuto(0, null, null, false, false, null, null);

            rc = 80;
        } else if (mode == 80) {
            // Account for title header and soft-key row
            if (item.needsResolve()) {
                item.resolve();
            }

            label = item.title;

            if (label != null) {
                // The heading takes one row plus 2px and pushes the content down by the same
                // amount.
                availableHeight -= rowHeight + 2;
                contentTop += rowHeight + 2;
            }

            // One row plus 2px is always reserved for the soft-key hints, whether or not a heading
            // exists.
            availableHeight -= rowHeight + 2;

            if (label != null) {
                // Shift binds looser than minus, so this is (width - textWidth) / 2, a centred x.
                labelX = originX + (width - font.stringWidth(label) >> 1);
            }

            // Must follow the height adjustments above, because linesPerPage is derived from
            // availableHeight.
            measure();

            rc = 90;
        } else if (mode == 90) {
            // Load localised soft-key labels
            unnamed.ResourceLoader.openStream();
            forwardLabel = unnamed.ResourceLoader.readString(72);
            backLabel = unnamed.ResourceLoader.readString(73);
            selectLabel = unnamed.ResourceLoader.readString(3);
            unnamed.ResourceLoader.closeStream();
            // Runs after the labels are loaded, because the hints are taken from them.
            updateSoftKeys();
            rc = 100;
        } else {
            // Steps past 90, such as 100, are returned unchanged.
            rc = mode;
        }

        titleBar.tick(rc);
        titleBar.draw();
        return rc;
    }

    public final void enter() {
        super.enter();
        item.reset();
    }

    public final void paint() {
        super.paint();
    }

    public final void draw(GameScreen parent) {
        super.draw(parent);

        Painter renderer = unnamed.RendererHolder.getRenderer();
        // Index of the first line of the current page. With 4 lines per page, page 2 starts at
        // line 8.
        int firstSlot = linesPerPage * pageIndex;
        int y = contentTop;

        if (item.visible == 0) {
            // Text vertically centred in the remaining space
            int visible = Math.min(linesPerPage, lineCount - firstSlot);
            y += availableHeight - font2.height * visible >> 1;
        }

        // Stops early on a partly filled last page.
        for (int row = 0; row < linesPerPage && firstSlot + row < lineCount; row++) {
            int x = originX;

            // Other focus values leave the line at originX.
            switch (item.focus) {
                case 0:
                    // Text centred
                    x += width - font2.textWidth(pages[firstSlot + row]) >> 1;
                    break;
                case 1:
                    // Text indented by 5px from the left edge
                    x += 5;
                    break;
            }

            renderer.drawTextBuffer(font2, pages[firstSlot + row], x, y);
            y += font2.height;
        }
    }

    public final boolean handleEvent(unnamed.Message e) {
        boolean handled = false;
        super.handleEvent(e);

        int evType = e.type;

        if (evType == 2) {
            unnamed.KeyReleaseMessage ss = unnamed.KeyReleaseMessage.getInstance();
            ss.load((unnamed.StateBuffer) e);
            item.action = ss.value;

            switch (item.action) {
                case 1024:
                case 1048576:
                    // Forward: next page, or go back if the item has its own right label
                    if (item.footer == null) {
                        nextPage();
                    } else {
                        goBack();
                    }
                    handled = true;
                    break;
                case 2048:
                case 524288:
                    // Backward: previous page, or go back if the item has its own left label
                    if (item.note != null) {
                        goBack();
                    } else {
                        previousPage();
                    }
                    handled = true;
                    break;
            }
        }

        return handled;
    }

    /**
     * Compute how the focused item's text is split into byte-string lines
     * based on the available height and font height.
     *
     * <p>First pass (getTextLength=false) counts the number of lines.
     * Second pass (getTextLength=true) writes actual text into the allocated buffers.</p>
     */
    private final boolean measure() {
        int availW = width;

        // 10px is kept free. Example: 110px of height with a 10px font gives 10 lines per page.
        linesPerPage = (availableHeight - 10) / font2.height;
        // Capacity of each line buffer: how many "i" glyphs fit across the full width.
        int charWidth = availW / font2.stringWidth("i");

        // First pass only counts lines, so the buffer array can be sized exactly.
        splitLines(false);

        pages = new unnamed.ByteStringBuilder[lineCount];

        for (int i = 0; i < lineCount; i++) {
            pages[i] = new unnamed.ByteStringBuilder(charWidth);
        }

        // Second pass fills the buffers. It recomputes lineCount from the same text and width, so
        // it matches the allocation.
        splitLines(true);

        // Newly measured text always opens on the first page.
        pageIndex = 0;
        return true;
    }

    /**
     * Tokenise the current item's subtitle text into lines that fit within
     * the available width, optionally writing each line into a byte-string
     * buffer.
     *
     * @param getTextLength if true, writes line text into the line buffers; if false, counts lines only
     */
    private final void splitLines(boolean getTextLength) {
        String source = item.subtitle;
        int availWidth = width;
        // 10px narrower than the control, matching the vertical margin in measure().
        availWidth -= 10;

        int textWidth;
        textWidth = font2.stringWidth(source);

        lineCount = 0;
        pageCount = 1;

        // Text that fits goes on a single line and a single page, with no break search.
        if (textWidth > availWidth) {
            int pageIdx = 0;

            while (source.length() > 0) {
                int breakPos;

                if (getTextLength) {
                    pages[pageIdx].reset();
                }

                breakPos = font2.findLineBreak(source, availWidth);

                // No characters fit before a break. Leading CR/LF characters are stripped, and
                // this pass yields an empty line.
                if (breakPos == 0) {
                    if (source.length() == 0) {
                        break;
                    }

                    int skip = 0;
                    int si = 0;
                    char ch = source.charAt(si);

                    while (ch == '\r' || ch == '\n') {
                        skip++;
                        si++;
                        ch = si < source.length() ? source.charAt(si) : ' ';
                    }

                    source = source.substring(skip);
                    breakPos = 0;
                }

                if (getTextLength) {
                    for (int v = 0; v < breakPos; v++) {
                        pages[pageIdx].appendChar(source.charAt(v));
                    }
                }

                // A single CR or LF right at the break is consumed, so the next line does not
                // start with it.
                if (breakPos > 0) {
                    if (breakPos < source.length()) {
                        char ch = source.charAt(breakPos);

                        if (ch == '\r' || ch == '\n') {
                            breakPos++;
                        }
                    }

                    source = source.substring(breakPos);
                }

                pageIdx++;
            }

            lineCount = pageIdx;
            // Ceiling division. Example: 9 lines at 4 per page gives 3 pages.
            pageCount = (lineCount + (linesPerPage - 1)) / linesPerPage;
        } else {
            lineCount = 1;
            pageCount = 1;

            if (getTextLength) {
                pages[0].reset();
                pages[0].appendString(source);
            }
        }
    }

    private final void nextPage() {
        // Clamped at the last page. Paging does not wrap around.
        pageIndex = Math.min(pageIndex + 1, pageCount - 1);
        updateSoftKeys();
    }

    private final void previousPage() {
        // Going back from the first page leaves the screen instead of paging.
        if (pageIndex <= 0) {
            goBack();
            return;
        }

        pageIndex--;
        updateSoftKeys();
    }

    /**
     * Requests the state-machine to pop back to the previous state.
     */
    private static void goBack() {
        unnamed.StateStack stateStack = unnamed.StateStack.getInstance();
        stateStack.requestPop(0);
    }

    /**
     * Updates soft-key labels depending on the current page index.
     * Labels set on the item take precedence over the forward/back/select labels.
     */
    private final void updateSoftKeys() {
        // An item's own footer or note label overrides the paging labels. Forward and back appear
        // only when that direction has a page.
        boolean hasPrev = pageIndex > 0;
        boolean hasNext = pageIndex < pageCount - 1;

        rightHint = null;
        leftHint = null;

        if (item.footer != null) {
            rightHint = item.footer;
        } else if (hasNext) {
            rightHint = forwardLabel;
        }

        if (item.note != null) {
            leftHint = item.note;
        } else if (hasPrev) {
            leftHint = backLabel;
        } else if (item.note == null && item.footer == null) {
            leftHint = selectLabel;
        }

        if (leftHint != null) {
            leftHintX = originX + 4;
        }

        if (rightHint != null) {
            // Right-aligned with a 4px inset, mirroring the left hint's 4px from originX.
            rightHintX = originX + width - font.stringWidth(rightHint) - 4;
        }
    }
}
