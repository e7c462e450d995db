package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM, as the start command does
 * in its window, and presses its keys. Surefire gives each test class a JVM, so a class has one
 * phone.
 */
final class Phone {
    static final int BACK = 21;
    static final int SELECT = 22;
    static final int CLEAR = -8;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int STAR = 42;
    /** Generous, so a slow machine only waits longer. */
    static final long TIMEOUT = 60000;

    static MIDlet midlet;
    static GameScreen screen;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /**
     * Starts the MIDlet with the properties of a JAD under src/test/resources (or the shipped
     * one) and waits for the loading to end.
     */
    static GameScreen start(String jad) {
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad,
            "lanlenia.Lanlenia"};
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        thread.setDaemon(true);
        thread.start();
        waitFor("the game screen", new Condition() {
            public boolean holds() {
                // Read from the game itself: polling the Display races MicroEmulator's own start.
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && RendererHolder.getRenderer() != null;
            }
        });
        screen = RendererHolder.getRenderer().host;
        waitFor("the end of loading", new Condition() {
            public boolean holds() {
                return !screen.initializing && screen.screenStack.topId() != -1;
            }
        });
        return screen;
    }

    static GameScreen start() {
        return start("Lanlenia.jad");
    }

    /** Starts, answers the first run's sound question Yes and waits for the main menu. */
    static GameScreen startAtMainMenu(String jad) {
        start(jad);
        waitForTop(7);
        press(SELECT);
        waitForTop(0);
        return screen;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + (screen == null ? "" : " (top " + screen.screenStack.topId()
                    + ", time " + screen.frameTimer.time + ", loading " + screen.initializing + ")"));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    /** Waits until screen id is on top and loaded, that is has drawn at least once. */
    static void waitForTop(final int id) {
        waitFor("screen " + id, new Condition() {
            public boolean holds() {
                return screen.screenStack.topId() == id && loaded();
            }
        });
    }

    /** Presses and releases a key, then waits until the game has handled both. */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        waitFor("the key to be handled", new Condition() {
            public boolean holds() {
                return !screen.eventQueue.hasPending();
            }
        });
        settle();
    }

    /** Waits for two more frames, so a request made by the last event has been applied. */
    static void settle() {
        for (int i = 0; i < 2; i++) {
            final int time = screen.frameTimer.time;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return screen.frameTimer.time != time;
                }
            });
        }
    }

    /** True once the top screen's run has returned 100. */
    static boolean loaded() {
        try {
            java.lang.reflect.Field progress = StateStack.class.getDeclaredField("progress");
            progress.setAccessible(true);
            return progress.getInt(screen.screenStack) == 100;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static RaceScreen race() {
        return (RaceScreen) screen.screenStack.getScreen(1);
    }
}
