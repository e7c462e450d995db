/*
 * Drives the game from a dedicated thread: run first calls initStep until every resource stage has
 * loaded and both splash screens have had their time, then loops over frames that update the
 * timer, deliver queued input events to the state stack, update and paint it, and sleep. Key
 * callbacks run on the platform's thread and share inputState and eventQueue with the loop under
 * this object's monitor, waking a waiting loop with notify. The initializing and paused flags gate
 * both sides: keys are ignored while loading, and pause or resume touch the timer only after
 * loading. The loop ends when stop clears loopThread or the state stack reports it is done.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;

import lanlenia.Lanlenia;

/**
 * Display surface that runs the main loop on its own thread, loads resources in stages behind two
 * splash screens, and turns key codes into input bit masks. It extends {@link GameCanvas} and
 * implements {@link Runnable} so it can be used both as a MIDP
 * display target and as a thread body.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Compared against the absolute key code in mapKey's default branch, so -21 and 21 map the
     * same way.
     */
    private static int keyCodeA = 21;
    private static int keyCodeB = 22;
    private static int keyCodeC = 8;
    private static int keyCodeD = -9999;
    private static int keyCodeE = -9999;
    private static int keyCodeF = -9999;
    /**
     * Indexed by initAttempt: each splash image, its background color and how long it stays before
     * the next attempt.
     */
    private static final String[] sceneNames = {"easpl", "ncspl"};
    private static final int[] sceneColors = {16777215, 0};
    private static final int[] sceneDelays = {3000, 3000};
    public Lanlenia game;
    public ScreenFactory resources;
    public DeltaTracker frameTimer;
    public DeviceFlags inputState;
    public StateStack screenStack;
    public EventQueue eventQueue;
    public Painter graphics;
    private volatile Thread loopThread;
    public AssetManager assets;
    public ResourceLoader stringTable;
    public DriverList drivers;
    public GameOptions options;
    public RaceTable races;
    /**
     * Loading stage, advanced by initStep through 0, 7, 10, 20 and on to 80, and finished at 100.
     */
    public int initStep;
    public LoadingBar loadingBar;
    public SoundManager soundPlayer;
    public BitmapFont menuFont;
    public BitmapFont fontWhite;
    public BitmapFont fontYellow;
    public BitmapFont fontBlack;
    public BitmapFont fontBig;
    private volatile boolean paused;
    public Bitmap textBox;
    /**
     * Splash attempts: 0 and 1 show a splash, and reaching 3 means the second splash has had its
     * full delay.
     */
    public int initAttempt;
    public int retryDelay;
    public long now;
    public long lastAttemptTime;
    public boolean initializing;

    public GameScreen(Lanlenia game) {
        super(false);
        initStep = 0;
        textBox = null;
        initAttempt = 0;
        retryDelay = 0;
        // Far enough in the past that the first splash shows on the first loading pass, since now
        // - lastAttemptTime is at least retryDelay 0.
        lastAttemptTime = -999999L;
        // Keeps key handling and timer pausing off until run sees initStep finish.
        initializing = true;
        this.game = game;
        setFullScreenMode(true);
        Display.getDisplay(game).setCurrent(this);
        paused = false;
    }

    // Loads resources in stages while showing the splash screens; returns true once loading finished.
    private boolean initStep() {
        boolean ready = false;
        int imgX = 0;
        int imgY = 0;
        // Each pass runs at most one loading stage, then updates the splash and loading bar, so
        // drawing goes on between stages.
        while (true) {
            // Finishing the stages is not enough to leave; the loop keeps cycling until
            // initAttempt reaches 3, at least about 6 seconds with the two 3000 ms delays.
            if (initStep >= 100 && initAttempt >= 3) {
                // ready is set only in the pass that ran step 80; the last splash is redrawn at
                // the position computed when it was shown, then state 0 is requested.
                if (ready) {
                    initializing = true;
                    graphics.clearScreen(0);
                    graphics.drawImage(imgX, imgY, textBox);
                    graphics.flush();
                    screenStack.requestPush(0, 0);
                }
                return ready;
            }
            // While paused no stage runs and nothing is drawn; the loop cycles until resume clears
            // the flag.
            if (paused) {
                continue;
            }
            if (initStep == 0) {
                // The renderer must exist before this pass's splash drawing and every later stage.
                graphics = RendererHolder.createRenderer(this, getGraphics());
                assets = new AssetManager();
                assets.folder = "data";
                initStep = 7;
            } else if (initStep == 7) {
                stringTable = new ResourceLoader();
                ResourceLoader.open("strings", assets);
                menuFont = new BitmapFont();
                menuFont.load("menufnts");
                loadingBar = new LoadingBar();
                loadingBar.load(this);
                initStep = 10;
            } else if (initStep == 10) {
                fontWhite = new BitmapFont();
                fontWhite.load("fnt_s_wh");
                fontYellow = new BitmapFont();
                fontYellow.load("fnt_s_yl");
                fontBlack = new BitmapFont();
                fontBlack.load("fnt_s_b");
                fontBig = new BitmapFont();
                fontBig.load("fnt_big");
                resources = new ScreenFactory();
                // Seeded with the current time cut to int, matching the int timestamps run passes
                // to update.
                frameTimer = new DeltaTracker((int) System.currentTimeMillis(), 250, 10);
                inputState = new DeviceFlags(this);
                initStep = 20;
            } else if (initStep == 20) {
                // Needs the ScreenFactory created in step 10.
                screenStack = new StateStack(this, resources);
                eventQueue = new EventQueue(8);
                initStep = 30;
            } else if (initStep == 30) {
                drivers = new DriverList();
                drivers.loadDrivers();
                initStep = 40;
            } else if (initStep == 40) {
                options = new GameOptions();
                options.initialize();
                initStep = 50;
            } else if (initStep == 50) {
                races = new RaceTable();
                races.loadRaces();
                initStep = 60;
            } else if (initStep == 60) {
                FixedMath.loadTables(assets);
                initStep = 70;
            } else if (initStep == 70) {
                // No work here; the stage still gives one more splash and loading bar pass.
                initStep = 80;
            } else if (initStep == 80) {
                // Sound settings come from the options loaded in step 40; a null player skips
                // them.
                soundPlayer = SoundManagerHolder.createSoundManager(16, Display.getDisplay(game));
                if (soundPlayer != null) {
                    int volume = options.volume;
                    soundPlayer.setVolume(volume);
                    // Vibration is passed as 255 for on and 0 for off.
                    int vibration = options.vibration ? 255 : 0;
                    soundPlayer.setVibrationEnabled(vibration);
                }
                initStep = 100;
                ready = true;
            }
            now = System.currentTimeMillis();
            // Trace: attempt 0 shows splash 0 at once and sets a 3000 ms delay; after it, attempt
            // 1 shows splash 1; after another 3000 ms, attempt 2 draws nothing and only raises
            // initAttempt to 3.
            if (now - lastAttemptTime >= retryDelay) {
                if (initAttempt < 2) {
                    textBox = graphics.loadImage(assets, sceneNames[initAttempt]);
                    int color = sceneColors[initAttempt];
                    retryDelay = sceneDelays[initAttempt];
                    // Subtraction binds before >>, so this halves the free space to center the
                    // image; vertically 12 pixels are held back first.
                    imgX = graphics.getWidth2() - textBox.width >> 1;
                    imgY = graphics.getHeight2() - 12 - textBox.height >> 1;
                    graphics.clearScreen(color);
                    graphics.drawImage(imgX, imgY, textBox);
                    lastAttemptTime = now;
                }
                initAttempt++;
            }
            if (loadingBar != null) {
                // The current stage number serves as the bar's progress value.
                loadingBar.tick(initStep);
                loadingBar.draw();
            }
            graphics.flush();
        }
    }

    public final synchronized void start() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Does not wait for the thread; run sees the cleared field on its next pass and returns.
     */
    public final synchronized void stop() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        loopThread = null;
    }

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    public final void pause() {
        // The flag is set even while loading so initStep stops advancing, but the timer is left
        // alone until loading ends.
        if (!paused) {
            paused = true;
            if (initializing) {
                return;
            }
            if (frameTimer != null) {
                frameTimer.pause();
            }
        }
    }

    public final void resume() {
        if (paused) {
            paused = false;
            if (initializing) {
                return;
            }
            if (frameTimer != null) {
                frameTimer.resume();
            }
            int topState;
            // When the top state id is 1, state 10 is requested over it unless
            // RaceScreen.active is set.
            if (screenStack != null && (topState = screenStack.topId()) == 1 && !RaceScreen.active) {
                screenStack.requestPeek(10, 0);
            }
        }
    }

    /** The thread's entry point. */
    public final void run() {
        // quit becomes 1 when the state stack finishes; continuing outer then skips the inner loop
        // and exits the game.
        int quit = 0;
        outer:
        while (true) {
            int running = quit;
            while (running == 0) {
                // stop() clears loopThread, and this thread then ends.
                if (loopThread != Thread.currentThread()) {
                    return;
                }
                if (paused) {
                    continue;
                }
                int target;
                int wait;
                // initStep loops on its own and returns only once its exit condition holds; its
                // result decides whether run switches to frames.
                if (initializing) {
                    initializing = !initStep();
                    target = 10;
                    wait = target;
                } else {
                    int frameStart = (int) System.currentTimeMillis();
                    frameTimer.update(frameStart);
                    // Every queued event reaches the state stack before it updates, so input
                    // posted by key callbacks since the last frame is seen this frame.
                    while (eventQueue.hasPending()) {
                        screenStack.handleEvent(eventQueue.poll());
                    }
                    if (!screenStack.update()) {
                        quit = 1;
                        continue outer;
                    }
                    screenStack.paint(this);
                    // A pause that arrives during paint skips this frame's flush.
                    if (paused) {
                        continue;
                    }
                    graphics.flush();
                    // Aims at a 10 ms frame: 10 minus the frame time is under 15 whenever the
                    // frame took zero or more ms, and then the wait becomes 15 ms.
                    if ((wait = 10 - ((int) System.currentTimeMillis() - frameStart)) < 15) {
                        target = 15;
                        wait = target;
                    }
                }
                // Waits under 250 ms sleep; longer ones wait on this object's monitor, where
                // notify from a key callback can end them early.
                if (wait < 250) {
                    try {
                        Thread.sleep(wait);
                        continue;
                    } catch (InterruptedException ex) {
                        InterruptedException error = ex;
                        ex.printStackTrace();
                        continue;
                    }
                }
                try {
                    synchronized (this) {
                        wait(wait);
                    }
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                }
            }
            game.exit();
            return;
        }
    }

    /**
     * Synchronized with the other key callbacks so flag changes, event posting and notify happen
     * under one monitor.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (initializing) {
            return;
        }
        int mask = mapKey(keyCode);
        inputState.addFlags(mask);
        KeyPressMessage pressEvent;
        (pressEvent = KeyPressMessage.getInstance()).value = mask;
        eventQueue.post(pressEvent);
        notify();
    }

    public final synchronized void keyReleased(int keyCode) {
        if (initializing) {
            return;
        }
        int mask = mapKey(keyCode);
        // A release posts an event only if some of its bits were set, so a release with no
        // recorded press, or a second release, produces none.
        if ((inputState.flags & mask) != 0) {
            inputState.clearFlags(mask);
            KeyReleaseMessage releaseEvent;
            (releaseEvent = KeyReleaseMessage.getInstance()).value = mask;
            eventQueue.post(releaseEvent);
        }
        notify();
    }

    public final synchronized void keyRepeated(int keyCode) {
        if (initializing) {
            return;
        }
        // Repeats post no event and set no flags; they only wake the loop.
        mapKey(keyCode);
        notify();
    }

    // Maps a device key code to an input bit mask, falling back to the game action.
    private int mapKey(int keyCode) {
        int mask = 0;
        // Codes 48 to 57 are the MIDP number keys 0 to 9 and map to bits 0 to 9; 35 (#) and 42 (*)
        // map to bits 16 and 17.
        switch (keyCode) {
            case 35: {
                mask = 65536;
                break;
            }
            case 42: {
                mask = 131072;
                break;
            }
            case 48: {
                mask = 1;
                break;
            }
            case 49: {
                mask = 2;
                break;
            }
            case 50: {
                mask = 4;
                break;
            }
            case 51: {
                mask = 8;
                break;
            }
            case 52: {
                mask = 16;
                break;
            }
            case 53: {
                mask = 32;
                break;
            }
            case 54: {
                mask = 64;
                break;
            }
            case 55: {
                mask = 128;
                break;
            }
            case 56: {
                mask = 256;
                break;
            }
            case 57: {
                mask = 512;
                break;
            }
            default: {
                int abs;
                int code = keyCode;
                if ((abs = Math.abs(keyCode)) == keyCodeC) {
                    mask = 2048;
                    break;
                }
                if (abs == keyCodeA) {
                    mask = 524288;
                    break;
                }
                if (abs == keyCodeB) {
                    mask = 1048576;
                    break;
                }
                if (abs == keyCodeD) {
                    mask = 2097152;
                    break;
                }
                if (abs == keyCodeE) {
                    mask = 4194304;
                    break;
                }
                if (abs == keyCodeF) {
                    mask = 262144;
                    break;
                }
                break;
            }
        }
        // Only codes with no direct mapping fall back to the MIDP game action: UP (1), LEFT (2),
        // RIGHT (5), DOWN (6) and FIRE (8) give bits 12, 14, 15, 13 and 10. A number key the
        // device also reports as an action, such as 2 for UP, keeps its number bit 4.
        if (mask == 0) {
            int action;
            switch (getGameAction(keyCode)) {
                case 1: {
                    action = 4096;
                    break;
                }
                case 2: {
                    action = 16384;
                    break;
                }
                case 5: {
                    action = 32768;
                    break;
                }
                case 6: {
                    action = 8192;
                    break;
                }
                case 8: {
                    action = 1024;
                    break;
                }
                default: {
                    // Keys matching nothing give 0.
                    return mask;
                }
            }
            mask = action;
        }
        return mask;
    }

    public final void sizeChanged(int width, int height) {
        // inputState is created in loading step 10, so size changes before then are ignored.
        if (inputState != null) {
            inputState.refreshSize(this);
        }
    }
}
