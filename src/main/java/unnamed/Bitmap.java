package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with its size and the asset name it was loaded under.
 */
public final class Bitmap {
    public Image image;
    public int width;
    public int height;
    public String name;

    /**
     * Takes the png through the shared ImageCache, so each load must be paired with
     * Painter.releaseImage. Returns false when the png is missing.
     */
    public final boolean load(AssetManager assets, String name) {
        this.name = name;
        image = ImageCache.getInstance().getImage(assets, name);
        if (image == null) {
            return false;
        }
        width = image.getWidth();
        height = image.getHeight();
        return true;
    }

    /**
     * Makes this a new mutable image of the given size and returns its graphics to draw into.
     */
    public final Graphics createGraphics(int width, int height) {
        image = Image.createImage(width, height);
        this.width = width;
        this.height = height;
        return image.getGraphics();
    }
}
