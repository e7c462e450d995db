package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * J2ME Canvas bridge class — extends {@link GameCanvas} and
 * implements {@link Runnable} so it can be used both as a MIDP
 * display target and as a thread body.
 */
public abstract class GameScreen2 extends GameCanvas implements Runnable {
    public GameScreen2() {
        // false keeps the normal key event callbacks instead of suppressing them.
        super(false);
    }

    /** The thread's entry point. */
    public abstract void run();
}
