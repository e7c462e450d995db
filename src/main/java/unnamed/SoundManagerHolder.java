package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Makes the game's one sound player and hands it to whoever plays a sound.
 */
public final class SoundManagerHolder {
    private static SoundManager current;

    public static SoundManager createSoundManager(int capacity, Display display) {
        current = new SoundManager(display);
        current.init(capacity);
        return current;
    }

    /**
     * Null until createSoundManager has run.
     */
    public static SoundManager getCurrent() {
        return current;
    }
}
