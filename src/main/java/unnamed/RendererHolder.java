package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton holder for {@link unnamed.Painter} — provides a global access point
 * to the rendering layer.
 */
public final class RendererHolder {
    /**
     * Stays null until createRenderer runs, so getRenderer returns null before that.
     */
    public static unnamed.Painter renderer = null;

    /** Returns the global graphics renderer. */
    public static unnamed.Painter getRenderer() {
        return renderer;
    }

    /**
     * Creates and stores the global graphics renderer.
     *
     * @param canvas the game canvas
     * @param g      the J2ME graphics context
     * @return the newly created renderer
     */
    public static unnamed.Painter createRenderer(GameScreen canvas, Graphics g) {
        // Replaces any earlier renderer. Callers that kept the previous one still hold it.
        renderer = new unnamed.Painter(canvas, g);
        return renderer;
    }
}
