package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton holder for {@link unnamed.GraphicsBackend} — provides a global access point
 * to the rendering layer.
 */
public final class RendererHolder {
    /**
     * Stays null until createRenderer runs, so getRenderer returns null before that.
     */
    public static unnamed.GraphicsBackend renderer = null;

    /** Returns the global graphics renderer. */
    public static unnamed.GraphicsBackend getRenderer() {
        return renderer;
    }

    /**
     * Creates and stores the global graphics renderer.
     *
     * @param canvas the game canvas
     * @param g      the J2ME graphics context
     * @return the newly created renderer
     */
    public static unnamed.GraphicsBackend createRenderer(unnamed.GameScreen2 canvas, Graphics g) {
        // Replaces any earlier renderer. Callers that kept the previous one still hold it.
        renderer = new unnamed.GraphicsBackend(canvas, g);
        return renderer;
    }
}
