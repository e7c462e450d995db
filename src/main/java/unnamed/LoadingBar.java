package unnamed;

/**
 * Renders the loading bar: a grey panel, the centred title text and
 * a row of one to three dots that cycles on every tick.
 */
public final class LoadingBar {
    public unnamed.Rect bounds;
    public unnamed.BitmapFont titleFont;
    public int titleX;
    public int titleY;
    public int blinkFrame;
    public String title;
    public int dotsX;
    public int dotWidth;

    public static unnamed.LoadingBar getInstance() {
        return instance;
    }

    /**
     * Loads the title string and initialises the title-bar geometry
     * relative to the current renderer dimensions.
     *
     * @param gameScreen game screen (provides title font)
     * @return {@code true} if loaded successfully
     */
    public final boolean load(unnamed.GameScreen gameScreen) {
        // Published before loading, so getInstance returns this object even if load fails.
        instance = this;
        unnamed.Painter painter = unnamed.RendererHolder.getRenderer();
        int screenWidth = painter.getWidth2();
        int screenHeight = painter.getHeight2();
        bounds = new unnamed.Rect();
        titleFont = gameScreen.menuFont;

        {
            if (!unnamed.ResourceLoader.openStream()) {
                return false;
            }

            title = unnamed.ResourceLoader.readString(77);

            if (title == null) {
                return false;
            }

            unnamed.ResourceLoader.closeStream();

            // Example: a 176px-wide screen gives a 132px box starting at x 22.
            int boxWidth = 3 * (screenWidth >> 2);

            // 1.5 font heights. Example: a 12px font gives an 18px bar.
            dotWidth = titleFont.height;
            dotWidth += titleFont.height >> 1;

            bounds.left = screenWidth - boxWidth >> 1;
            // Leaves 14px between the bar's bottom edge and the screen bottom.
            bounds.top = screenHeight - dotWidth - 10 - 2;
            bounds.top -= 2;
            bounds.right = bounds.left + boxWidth - 1;
            bounds.bottom = bounds.top + dotWidth - 1;

            int titleWidth = titleFont.stringWidth(title);

            titleX = bounds.left + (boxWidth - titleWidth >> 1);
            titleY = bounds.top + (dotWidth - titleFont.height >> 1);
            blinkFrame = 0;

            // Dots start one space after the title.
            dotsX = titleX + titleFont.stringWidth(title) + titleFont.charWidth(' ');

            return true;
        }
    }

    /**
     * Advances the dot counter.
     *
     * @param loadProgress -1 = no loading in progress; otherwise current step
     */
    public final void tick(int loadProgress) {
        // -1 freezes the dots. Other values advance them once per call.
        if (loadProgress == -1) {
            return;
        }

        blinkFrame++;

        if (blinkFrame >= 3) {
            blinkFrame = 0;
        }
    }

    /** Draws the title bar onto the current renderer. */
    public final void draw() {
        unnamed.Painter painter = unnamed.RendererHolder.getRenderer();
        int colour = painter.packRgb(180, 180, 180);
        painter.fillRect(bounds, colour);
        painter.drawText(titleFont, title, titleX, titleY);

        int dotX = dotsX;
        int xStep = titleFont.charWidth(' ');

        // blinkFrame stays in 0..2, so 1 to 3 dots are drawn.
        for (int i = 0; i < blinkFrame + 1; i++) {
            painter.drawText(titleFont, ".", dotX, titleY);
            dotX += xStep;
        }
    }

    private static unnamed.LoadingBar instance;
}
