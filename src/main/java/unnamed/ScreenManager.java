package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Makes the game's one sound player and hands it to whoever plays a sound.
 */
public final class ScreenManager {
    private static SoundPlayer2 current;

    public static SoundPlayer2 createScreen(int capacity, Display display) {
        current = new SoundPlayer2(display);
        current.init(capacity);
        return current;
    }

    /**
     * Null until createScreen has run.
     */
    public static SoundPlayer2 getCurrent() {
        return current;
    }
}
