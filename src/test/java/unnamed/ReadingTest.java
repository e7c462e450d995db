/*
 * Reads a small file of numbers, fixed-point values and tokens in order through AssetManager, with
 * each test first skipping the values the earlier tests read. It also reads string table entries
 * by index through ResourceLoader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * How the game reads its data files: numbers, 16.16 values, tokens and the string table.
 */
public class ReadingTest {
    /**
     * Opens name.ext from the given folder so that reading starts at its first value.
     */
    private static AssetManager open(String folder, String name, String ext) {
        AssetManager assets = new AssetManager();
        assets.folder = folder;
        assets.openResource(name, ext);
        return assets;
    }

    @Test
    public void numbersSkipCommentsAndSeparators() {
        AssetManager assets = open("testdata", "tokens", "txt");
        assertEquals(12, assets.readInt());
        assertEquals(-7, assets.readInt());
        // A '-' without a digit reads as 0; the digit after it starts the next number.
        assertEquals(0, assets.readInt());
        assertEquals(3, assets.readInt());
    }

    @Test
    public void fixedPointValuesKeepTheirFraction() {
        AssetManager assets = open("testdata", "tokens", "txt");
        for (int i = 0; i < 4; i++) {
            assets.readInt();
        }
        // In 16.16, 98304 is 1.5 * 65536, -16384 is -0.25 and 32768 is 0.5.
        assertEquals(98304, assets.readFixed());
        assertEquals(-16384, assets.readFixed());
        assertEquals(32768, assets.readFixed());
        // A second '.' ends the number.
        assertEquals(163840, assets.readFixed());
    }

    @Test
    public void tokensAreBracedOrEndAtACommaOrTheLimit() {
        AssetManager assets = open("testdata", "tokens", "txt");
        for (int i = 0; i < 4; i++) {
            assets.readInt();
        }
        for (int i = 0; i < 4; i++) {
            assets.readFixed();
        }
        ByteStringBuilder text = new ByteStringBuilder(8);
        // readString returns the count of characters kept, 15 here; braces keep a comma and spaces
        // inside the token.
        assertEquals(15, assets.readString(text, 63));
        assertEquals("two words, kept", text.toString());
        assets.readString(text, 63);
        assertEquals("plain", text.toString());
        assets.readString(text, 63);
        assertEquals("next", text.toString());
        // With a limit of 3, the token stops after three characters.
        assertEquals(3, assets.readString(text, 3));
        assertEquals("cut", text.toString());
        // At the end of the file the last number still reads whole.
        assertEquals(42, assets.readInt());
    }

    @Test
    public void stringTableEntriesReadInAnyOrder() {
        AssetManager assets = new AssetManager();
        assets.folder = "data";
        ResourceLoader.open("strings", assets);
        assertEquals("Loading", ResourceLoader.readString(77));
        assertEquals("Select", ResourceLoader.readString(4));
        ResourceLoader.closeStream();
        // After closing, reopening the stream lets entries be read again, in any index order.
        ResourceLoader.openStream();
        assertEquals("Stop", ResourceLoader.readString(149));
        assertEquals("Exit", ResourceLoader.readString(0));
        ResourceLoader.closeStream();
    }
}
