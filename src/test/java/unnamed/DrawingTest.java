package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the screens draw with: the image cache, bitmap text, the race's sprite sets and the track
 * view's placing of objects. Drawn off screen, on the phone's own images, while the game rests at
 * the main menu.
 */
public class DrawingTest {
    private static GameScreen screen;
    private static AssetManager assets;

    @BeforeClass
    public static void startThePhone() {
        screen = Phone.startAtMainMenu("Lanlenia.jad");
        assets = AssetManager.getInstance();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aReleasedImageLeavesTheOthersFound() {
        ImageCache cache = ImageCache.getInstance();
        cache.getImage(assets, "bush");
        Image oil = cache.getImage(assets, "oil");
        cache.release("bush");
        assertSame(oil, cache.getImage(assets, "oil"));
        cache.release("oil");
        cache.release("oil");
    }

    @Test
    public void textGoesOnPastCharactersTheFontHasNot() {
        Image image = Image.createImage(40, 12);
        Painter painter = new Painter(screen, image.getGraphics());
        BitmapFont font = screen.fontWhite;
        // Below the first glyph, and the end entry of the last row.
        String text = "a\u0001\u007fb";
        int b = font.charWidth('a') + 1;
        painter.clearScreen(0);
        painter.drawText(font, text, 0, 0);
        assertEquals(0xFFFFFF, pixel(image, b, 2));
        ByteStringBuilder buffer = new ByteStringBuilder(8);
        buffer.appendString(text);
        painter.clearScreen(0);
        painter.drawTextBuffer(font, buffer, 0, 0);
        assertEquals(0xFFFFFF, pixel(image, b, 2));
    }

    @Test
    public void spriteSetsCopyTheirFramesAndAFifthIsRefused() {
        Painter painter = RendererHolder.getRenderer();
        EffectPool sets = EffectPool.getInstance();
        String[] names = {"smoke", "hit", "sparks", "boost"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(sets.loadTrack(assets, painter, names[i]));
        }
        // Every slot draws the frames of the file.
        assertTrue(sets.timers[0][7].state.getFrameX() > 0);
        assertTrue(sets.loadTrack(assets, painter, "hit"));
        assertFalse(sets.loadTrack(assets, painter, "car01"));
    }

    /** Places a point px pixels below the view's start row (above it when negative). */
    private static Placement place(TrackRenderer view, int startY, int px) {
        Vec2 origin = new Vec2();
        // The view draws 40 pixels a track unit; the rounding keeps the point on that pixel.
        int delta = px > 0 ? (px * 65536 + 39) / 40 : px * 65536 / 40;
        origin.set(0, startY - delta);
        Placement out = new Placement();
        view.render(out, origin, (short) 0);
        return out;
    }

    private static boolean between(int value, int a, int b) {
        return value >= Math.min(a, b) && value <= Math.max(a, b);
    }

    @Test
    public void theTrackViewPlacesObjectsBetweenItsRows() {
        Track track = new Track();
        assertTrue(track.load("oval2"));
        Rect viewport = new Rect();
        viewport.right = screen.getWidth() - 1;
        viewport.bottom = screen.getHeight() - 1;
        TrackRenderer view = new TrackRenderer();
        view.setup(track, viewport);
        view.layer = new Painter(screen, Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
        // A view turned against the road: its rows step sideways, row by row.
        int step = 16 * FixedMath.div(65536, FixedMath.toFixed(40));
        Vec2 at = new Vec2();
        Segment straight = track.segments[2];
        at.set(0, (straight.startPos + straight.distance / 2) / step * step);
        view.move(at);
        view.tilt = 4096;
        view.prepareRows();
        int rowAbove = place(view, at.y, -16).posX;
        int row = place(view, at.y, 0).posX;
        assertTrue(Math.abs(rowAbove - row) >= 4);
        assertTrue(between(place(view, at.y, -8).posX, rowAbove, row));
        // On the bend the heading turns from row to row.
        Segment bend = track.segments[1];
        at.set(0, (bend.startPos + bend.distance / 2) / step * step);
        view.move(at);
        view.tilt = 0;
        view.prepareRows();
        short near = place(view, at.y, 32).heading;
        short far = place(view, at.y, 48).heading;
        assertTrue(Math.abs(far - near) >= 16);
        assertTrue(between(place(view, at.y, 40).heading, near, far));
        view.release();
    }
}
