package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Line breaking of long text, the list selection's wrap and scroll, and the text built for the
 * screens.
 */
public class TextTest {
    /** Glyphs of 5 pixels and 1 of spacing, for codes 32 to 126. */
    private static BitmapFont font() {
        BitmapFont font = new BitmapFont();
        font.spacing = 1;
        font.ranges = new int[] {32, 64, 96};
        font.glyphOffsets = new int[95 + 3];
        int index = 0;
        for (int row = 0; row < 3; row++) {
            int count = row == 2 ? 31 : 32;
            for (int i = 0; i <= count; i++) {
                font.glyphOffsets[index++] = i * 5;
            }
        }
        return font;
    }

    @Test
    public void linesBreakAfterTheLastSpaceThatFits() {
        BitmapFont font = font();
        assertEquals(6, font.stringWidth("a"));
        // Six glyphs fit in 36 pixels: "ab cd ef" breaks after the second space.
        assertEquals(6, font.findLineBreak("ab cd ef", 36));
        // A line break ends the line and belongs to it.
        assertEquals(3, font.findLineBreak("ab\ncd", 100));
        // A word wider than the line is cut where it stops fitting.
        assertEquals(4, font.findLineBreak("abcdefgh", 24));
        assertEquals(5, font.findLineBreak("short", 100));
        // The last offset only ends the last glyph: a code past it measures as no glyph.
        assertEquals(1, font.charWidth('\u007f'));
        assertEquals(0, font.stringWidth("\u007f"));
    }

    @Test
    public void theSelectionWrapsAndScrollsIntoView() {
        ListControl list = new ListControl() {
        };
        list.itemCount = 10;
        list.visibleRows = 4;
        list.setSelected(-1);
        assertEquals(9, list.selectedIndex);
        assertEquals(6, list.scrollTop);
        list.setSelected(10);
        assertEquals(0, list.selectedIndex);
        assertEquals(0, list.scrollTop);
        list.setSelected(5);
        assertEquals(2, list.scrollTop);
    }

    @Test
    public void numbersArePaddedAndTheVersionReplacesTheMark() {
        ByteStringBuilder text = new ByteStringBuilder(2);
        text.appendInt(7, 3, '0');
        text.appendChar(' ');
        text.appendInt(-42, 4, ' ');
        // The width counts digits only; the sign stands next to them.
        assertEquals("007   -42", text.toString());
        text.reset();
        text.appendString("Version ^ now");
        text.replaceChar('^', "1.0.0");
        assertEquals("Version 1.0.0 now", text.toString());
        text.reset();
        text.appendString("^Version");
        text.replaceChar('^', "");
        assertEquals("Version", text.toString());
    }
}
