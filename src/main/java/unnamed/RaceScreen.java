/*
 * Drives one race on a game screen. run is called repeatedly as a staged loader: each call does
 * one step and returns the next stage number, and stage 100 leaves the race ready. Along the way
 * it loads texts, creates the session, draws a randomly ordered grid with scores and difficulty
 * offsets, builds the track view and registers sounds. After that, paint advances the session and
 * view and moves a small phase machine, handleEvent reacts to key releases and race messages, and
 * draw renders the track under a centred status box whose text setPhase chooses. leave and resize
 * save and restore the frame timer around time spent away from this screen.
 */
package unnamed;

/**
 * In-race screen. Sets up the grid and the race, updates it and draws the
 * status box over the track.
 */
public final class RaceScreen implements Screen {
    /**
     * Within run, each call sets it and only stage 85 clears it, so it stays true while loading is
     * in progress.
     */
    public static boolean active = false;

    /**
     * Set by run and used by the update, event and drawing methods, so run must come first.
     */
    private GameScreen host;
    public RaceSession carSet = null;
    /**
     * Built in stage 85; enter, resize, paint and draw all use it, so they need that stage to be
     * done.
     */
    private RaceView gridLayout = null;

    /**
     * Frame timer value kept while the screen is left. */
    public int keyState = 0;
    /**
     * Countdown set by resetTimer() and run down in paint(). */
    public int countdown = 0;

    private ByteStringBuilder textBuffer = null;
    public BitmapFont font = null;
    /**
     * Reused by drawHud on every frame for the bounds of the status box.
     */
    private Rect label;

    /**
     * First status line. */
    public String topLine = null;
    /**
     * Second status line. */
    public String bottomLine = null;
    /**
     * Blinking status line. */
    public String message = null;

    /**
     * Current phase. */
    public int phase = 0;

    // Texts loaded from the resource strings.
    public String readyText = null;
    public String lapText = null;
    public String finishText = null;
    public String warmupText = null;
    public String overtakeText = null;
    public String crashText = null;
    public String noticeA = null;
    public String noticeB = null;
    public String noticeC = null;
    public String spareText = null;
    /**
     * When set, the next update and draw are skipped. */
    private boolean skipFrame = false;

    /**
     * Countdown length, 6 in fixed point. */
    private static final int initialTimer = FixedMath.toFixed(6);

    public RaceScreen() {
        this.carSet = null;
        this.font = null;
        this.textBuffer = null;
        this.skipFrame = false;
        this.label = new Rect();
        active = false;
    }

    /**
     * Stages go 0, 5, 10, 30, 85 and end at 100. Any other prevState is returned unchanged, so
     * further calls only set active and tick and redraw the loading bar.
     */
    public final int run(GameScreen display, int id, int param, int prevState) {
        active = true;
        host = display;
        LoadingBar titleBar = LoadingBar.getInstance();

        int nextState = prevState;
        switch (prevState) {
            case 0:
                nextState = 5;
                break;
            case 5:
                readyText = ResourceLoader.readString(71);
                lapText = ResourceLoader.readString(51);
                finishText = ResourceLoader.readString(50);
                warmupText = ResourceLoader.readString(89);
                overtakeText = ResourceLoader.readString(88);
                crashText = ResourceLoader.readString(66);
                spareText = ResourceLoader.readString(70);
                noticeA = ResourceLoader.readString(67);
                noticeB = ResourceLoader.readString(68);
                noticeC = ResourceLoader.readString(69);

                // All ten strings are read from the loader's open stream before it is closed.
                ResourceLoader.closeStream();

                nextState = 10;
                break;
            case 10:
                carSet = new RaceSession();
                carSet.start(host, 10);
                nextState = 30;
                break;
            case 30: {
                int[] scores = new int[10];
                DriverStats[] drivers = new DriverStats[10];
                DriverList driverList = host.drivers;
                // Afterwards drivers holds the list's first ten drivers in random order, sorted
                // together with scores by descending score.
                shuffleGrid(scores, drivers);

                DriverStats player = driverList.driverAt(host.options.driverIndex);
                boolean addPlayer = true;
                for (int idx = 0; idx < 10; idx++) {
                    if (drivers[idx] == player) {
                        addPlayer = false;
                        break;
                    }
                }

                // A player not among the ten drawn takes the last, lowest-scored place and
                // inherits that place's score.
                if (addPlayer) {
                    drivers[9] = player;
                }

                applyGridPositions(10, drivers, scores);

                // Cars are added in the sorted order; the player is matched by reference so that
                // its driver gets the player car.
                for (int idx = 0; idx < 10; idx++) {
                    if (drivers[idx] == player)
                        carSet.addPlayerCar(drivers[idx]);
                    else
                        carSet.addAiCar(drivers[idx]);
                }

                nextState = 85;
            } break;
            case 85: {
                carSet.resetRace();

                RaceView view = new RaceView();
                view.load(host, carSet, 10);
                gridLayout = view;

                for (int i = 0; i < 10; i++) {
                    RaceCar car = carSet.getCar(i);
                    gridLayout.addCar(car, car.driver.spriteLabel);
                }
                gridLayout.setFocusCar(carSet.playerCar);

                font = host.fontWhite;
                textBuffer = new ByteStringBuilder(24);

                // Zeroed so a fresh race starts with no saved timer and no running countdown.
                keyState = 0;
                countdown = 0;

                loadSounds();
                // Phase 0 clears the status lines; setPhase applies 0 even when it is already the
                // current phase.
                setPhase(0);
                active = false;
                nextState = 100;
            } break;
        }

        // Every call, including calls with an unchanged stage, ticks and draws the loading bar
        // with the stage number.
        titleBar.tick(nextState);
        titleBar.draw();
        return nextState;
    }

    /**
     * Stops all playback and unregisters sound ids 0 to 7, then refreshes the view's sprites.
     */
    public final void enter() {
        stopSounds();
        gridLayout.updateSprites();
    }

    /**
     * Saves the frame timer so that resize can put it back.
     */
    public final void leave() {
        keyState = host.frameTimer.time;
    }

    public final void resize(int kind, int param) {
        gridLayout.hud.reset();

        StateStack stateStack = StateStack.getInstance();
        // param 1 and param 2 hand control to the StateStack at once, skipping the timer restore
        // and the phase reset.
        switch (param) {
            case 1:
                stateStack.requestReplace(1, 0);
                return;
            case 2:
                stateStack.requestReplace(0, 0);
                return;
        }

        // Restores the time saved by leave, so the race resumes from the moment the screen was
        // left.
        host.frameTimer.time = keyState;
        setPhase(0);

        // For kind 4, session flag 4 sends the player to the pit stop; otherwise the view
        // refocuses on the player's car.
        if (kind == 4) {
            if ((carSet.sessionFlags & 4) != 0)
                retire();
            else
                gridLayout.setFocusCar(carSet.playerCar);
        } else {
            if (kind == 6 && param == 1)
                host.screenStack.requestReplace(0, 0);
        }
    }

    /**
     * Paint. */
    public final void paint() {
        // Returns while skipFrame is set; only draw clears it.
        if (skipFrame)
            return;

        int time = host.frameTimer.time;
        // delta is subtracted from countdown below, so both are in the same fixed-point units.
        int delta = FixedMath.mulBy66(host.frameTimer.step);

        carSet.update(time, delta);
        gridLayout.step(time, delta);

        int nextPhase = -1;
        // In phase 0 the player's car is watched: state 3 moves to phase 1, session flag 4 to
        // phase 2 and state 4 to phase 3. Phase 3 returns to 0 once state 4 ends. This switch
        // never leaves phases 1 and 2.
        switch (phase) {
            case 0:
                if (carSet.playerCar != null && carSet.playerCar.state == 3) {
                    // Unless session flag 8 is set, the pits are released before the standings are
                    // copied.
                    if ((carSet.sessionFlags & 8) == 0)
                        carSet.releasePits();
                    copyGridToPool();
                    nextPhase = 1;
                } else if ((carSet.sessionFlags & 4) != 0)
                    nextPhase = 2;
                else {
                    if (carSet.playerCar != null && carSet.playerCar.state == 4)
                        nextPhase = 3;
                }
                break;
            case 3:
                if (carSet.playerCar != null && carSet.playerCar.state != 4)
                    nextPhase = 0;
                break;
        }
        if (nextPhase != -1)
            setPhase(nextPhase);

        // The countdown runs only while session flag 4 is set. When the summed deltas use it up,
        // the phase resets, the player retires, state 3 is requested and the pit check below is
        // skipped for that frame.
        if ((carSet.sessionFlags & 4) != 0 && countdown > 0) {
            countdown -= delta;
            if (countdown <= 0) {
                setPhase(0);
                retire();
                host.screenStack.requestPeek(3, 0);
                return;
            }
        }

        // Checked on every paint: as long as inPits stays true, sound 7 plays and state 4 is
        // requested each time.
        if (carSet.playerCar.inPits) {
            SoundManager sound = SoundManagerHolder.getCurrent();
            if (sound != null)
                sound.play(7, 100, 255, 0);

            host.screenStack.requestPeek(4, 0);
        }
    }

    /**
     * Draw. */
    public final void draw(GameScreen obj) {
        // Skips exactly one render and clears the flag, which lets paint run again.
        if (skipFrame) {
            skipFrame = false;
            return;
        }

        Painter painter = RendererHolder.getRenderer();
        // The track is drawn first so that the status box lands on top of it.
        gridLayout.render();
        drawHud(painter);
    }

    /**
     * Starts the countdown. */
    private final void resetTimer() {
        // Called on race message event 1; paint then counts it down only while session flag 4 is
        // set.
        countdown = initialTimer;
    }

    /**
     * Sends the player car to the pit stop and refocuses the track view on it. */
    private final void retire() {
        carSet.pitStop();
        gridLayout.setFocusCar(carSet.playerCar);
    }

    /**
     * Copies the current standings and the player's driver into the
     * DriverList. */
    private void copyGridToPool() {
        // rankedDrivers receives the driver of each of the ten grid places in order, and current
        // receives the player's driver.
        DriverList pool = DriverList.getInstance();
        DriverStats[] dest = pool.rankedDrivers;
        for (int idx = 0; idx < 10; idx++) {
            dest[idx] = carSet.getGridCar(idx).driver;
        }
        pool.current = carSet.playerCar.driver;
        pool.count = 10;
    }

    /**
     * Handle an incoming message. Returns true if the event was consumed. */
    public final boolean handleEvent(Message message) {
        // The session sees the message first, and the view sees it only if the session did not
        // consume it. The switch below runs either way, and for types 3 and 4 the return value
        // stays what these handlers gave.
        boolean handled = carSet.handleInput(message);
        if (!handled)
            handled = gridLayout.handleInput(message);

        StateStack stateStack = StateStack.getInstance();

        switch (message.type) {
            case 2: {
                KeyReleaseMessage keyRelease = KeyReleaseMessage.getInstance();
                // The cast needs a StateBuffer, which is what EventQueue.poll hands out; load
                // copies its content into the shared KeyReleaseMessage.
                keyRelease.load((StateBuffer) message);

                // In phase 1 any key release releases the pits (unless flag 8 is set) and replaces
                // this screen with state 5. In phase 2 only key 131072 acts: it requests state 4,
                // plays sound 7 and sets phase to 0 directly, leaving the status lines as they
                // were.
                switch (phase) {
                    case 1:
                        if ((carSet.sessionFlags & 8) == 0)
                            carSet.releasePits();

                        host.screenStack.requestReplace(5, 0);
                        return true;
                    case 2:
                        if (keyRelease.value == 131072) {
                            host.screenStack.requestPeek(4, 0);

                            SoundManager sound = SoundManagerHolder.getCurrent();
                            if (sound != null)
                                sound.play(7, 100, 255, 0);
                            phase = 0;
                            return true;
                        }
                        break;
                }
                // Keys 2048 and 524288 request state 10 on the StateStack in any phase except 1.
                switch (keyRelease.value) {
                    case 2048:
                    case 524288:
                        stateStack.requestPeek(10, 0);
                        return true;
                }
            } break;
            case 3: {
                StateRecord stateRecord = StateRecord.getInstance();
                stateRecord.load((StateBuffer) message);

                switch (stateRecord.value) {
                    case 9: {
                        // Value 9 plays sound 6 only when the record targets the player's car.
                        if (stateRecord.target == carSet.playerCar) {
                            SoundManager sound = SoundManagerHolder.getCurrent();
                            if (sound != null)
                                sound.play(6, 50, 127, 0);
                        }
                    } break;
                }
            } break;
            case 4: {
                RaceMessage raceMessage = RaceMessage.getInstance();
                raceMessage.read((StateBuffer) message);

                switch (raceMessage.event) {
                    // Event 1 starts the countdown; event 2 plays sound 1 only when the player
                    // holds grid place 0.
                    case 1:
                        resetTimer();
                        break;
                    case 2:
                        if (carSet.getGridCar(0) == carSet.playerCar) {
                            SoundManager sound = SoundManagerHolder.getCurrent();
                            if (sound != null)
                                sound.play(1, 50, 127, 0);
                        }
                        break;
                }
            } break;
        }

        return handled;
    }

    /**
     * Picks the ten drivers in random order and gives each a random score
     * around its base stat. Both arrays end up sorted by descending score
     * (scores[i] belongs to drivers[i]). */
    private void shuffleGrid(int[] scores, DriverStats[] drivers) {
        // fullScale is 100 in fixed point and serves as the divisor that scales each score.
        int fullScale = FixedMath.toFixed(100);
        DriverList driverList = host.drivers;
        boolean[] taken = new boolean[10];
        int placed = 0;

        while (placed < 10) {
            // A random start slot is stepped down past taken slots, wrapping from -1 to 9. A free
            // slot always exists while placed is below 10, so each of the ten list drivers is
            // drawn exactly once.
            int slot = RandomUtil.nextPositive() % 10;

            // Walk down to the next free slot, wrapping around to 9.
            while (taken[slot]) {
                --slot;
                if (slot < 0) {
                    slot = 9;
                    continue;
                }
            }

            taken[slot] = true;
            drivers[placed] = driverList.driverAt(slot);

            int baseScore = drivers[placed].baseStats[0];
            int lo = baseScore - 5;
            int hi = baseScore + 5;
            int span = hi - lo;
            // The raw score is lo plus the random value modulo span. With base stat 80, lo is 75,
            // hi is 85 and span is 10. The result is then scaled by fullScale and offset by
            // FixedMath.ratio(0, 3, 10).
            scores[placed] = FixedMath.toFixed(lo + RandomUtil.nextPositive() % span);
            scores[placed] = FixedMath.div(scores[placed], fullScale);
            scores[placed] += FixedMath.ratio(0, 3, 10);
            ++placed;
        }

        // Sort by score descending (bubble sort) so the higher scores
        // are at the front of the arrays.
        for (int i1 = 9; i1 >= 0; --i1) {
            boolean swapped = false;
            for (int i2 = 1; i2 <= i1; ++i2) {
                // Strict < keeps equal scores in their draw order. Each swap moves the driver
                // along with its score so the pairs stay aligned, and a pass with no swap ends the
                // sort early.
                if (scores[i2 - 1] < scores[i2]) {
                    int tmp = scores[i2];
                    scores[i2] = scores[i2 - 1];
                    scores[i2 - 1] = tmp;

                    DriverStats tmpDriver = drivers[i2];
                    drivers[i2] = drivers[i2 - 1];
                    drivers[i2 - 1] = tmpDriver;
                    swapped = true;
                }
            }
            if (!swapped)
                break;
        }
    }

    /**
     * Resets each driver's stats, applies its score and the bonus chosen
     * by the game options. */
    private void applyGridPositions(int count, DriverStats[] drivers, int[] scores) {
        GameOptions options = GameOptions.getInstance();
        int selection = options.difficulty;
        int xOffset = 0;
        int yOffset = 0;

        // Difficulty 0 gives -15 to the other drivers and +15 to the matching driver's stat 5, 1
        // changes nothing, and 2 gives +15 and -25. Any other value leaves both offsets at 0.
        switch (selection) {
            case 0:
                xOffset = -15;
                yOffset = 15;
                break;
            case 1:
                xOffset = 0;
                yOffset = 0;
                break;
            case 2:
                yOffset = -25;
                xOffset = 15;
                break;
        }

        // Each driver is reset, given its grid score and then offset. The match tests the level
        // field against host.options.driverIndex rather than the reference test used in run, and
        // difficulty comes from the GameOptions singleton.
        for (int idx = 0; idx < count; ++idx) {
            drivers[idx].resetStats();
            drivers[idx].applyModifier(scores[idx]);
            // The driver whose level matches driverIndex gets yOffset on stat 5 only. Every other
            // driver gets xOffset on all stats.
            if (drivers[idx].level == this.host.options.driverIndex) {
                drivers[idx].currentStats[5] += yOffset;
            } else {
                drivers[idx].addToStats(xOffset);
            }
        }
    }

    /**
     * Set new phase. */
    private void setPhase(int newPhase) {
        // Asking for the current nonzero phase again is ignored, so its text is not rebuilt; phase
        // 0 always clears the lines.
        if (newPhase != 0 && newPhase == this.phase) {
            return;
        }
        this.topLine = null;
        this.bottomLine = null;
        this.message = null;

        // Without a player car the lines stay cleared and phase keeps its old value.
        if (this.carSet.playerCar == null) {
            return;
        }

        RaceScreen self;
        String text;
        switch (newPhase) {
            case 1:
            {
                this.message = this.readyText;
                this.topLine = this.crashText;

                // rank is zero-based, and the placement is shown one-based.
                int i1 = this.carSet.playerCar.rank + 1;
                this.textBuffer.reset();
                this.textBuffer.appendInt(i1, 0, ' ');
                // Suffix by the last digit; 11 to 19 take the default one.
                int i2 = i1 % 10;
                // Rank 0 shows 1 with noticeA, rank 1 shows 2 with noticeB, rank 10 shows 11 with
                // spareText because 10 to 19 map to 0, and rank 21 shows 22 with noticeB.
                if ((i1 > 9) && (i1 < 20))
                    i2 = 0;
                String suffix = this.spareText;
                String notice;
                switch (i2) {
                    case 1:
                        notice = noticeA;
                        suffix = notice;
                        break;
                    case 2:
                        notice = noticeB;
                        suffix = notice;
                        break;
                    case 3:
                        notice = noticeC;
                        suffix = notice;
                        break;
                }
                this.textBuffer.appendString(suffix);

                this.bottomLine = this.textBuffer.toString();
                break;
            }
            // Phases 2 and 3 set only message and topLine; any other phase leaves all lines null.
            case 2:
                this.message = this.lapText;
                self = this;
                text = this.finishText;
                self.topLine = text;
                break;
            case 3:
                this.message = this.warmupText;
                self = this;
                text = this.overtakeText;
                self.topLine = text;
                break;
        }

        this.phase = newPhase;
    }

    private void drawHud(Painter painter) {
        // With font height h, top sits h/2 + h + 4 above the centre, so two lines of h + 4 each
        // end up roughly centred; for h = 10 that is 19 above.
        int centerY = painter.getHeight2() >> 1;
        int top = centerY - ((this.font.height >> 1) + this.font.height + 4);
        int centerX = painter.getWidth2() >> 1;
        // right first holds the box width and is turned into an absolute coordinate once the size
        // is known.
        this.label.top = top - 5;
        this.label.bottom = this.label.top;
        this.label.left = 0;
        this.label.right = 0;
        if ((this.topLine != null) && (this.bottomLine != null)) {
            // With two lines the box is 2(h + 4) + 4 high and the wider line plus 8 wide; for h =
            // 10 it is 32 high.
            this.label.bottom += (font.height + 4) * 2 + 4;
            this.label.right = Math.max(font.stringWidth(this.topLine),
                    font.stringWidth(this.bottomLine));
            this.label.right += 8;
        } else if ((this.topLine != null) || (this.bottomLine != null)) {
            // With one line the box is h + 9 high and 10 plus the width of topLine wide.
            this.label.bottom += font.height + 9;
            this.label.right = (10 + font.stringWidth(this.topLine));
        }
        // Centres the box: left is centerX minus half the width, and right becomes left + width +
        // 1.
        this.label.left = (centerX - (this.label.right >> 1));
        this.label.right += this.label.left + 1;
        // With no lines the box has zero height, and then no border is drawn.
        if (this.label.bottom != this.label.top) {
            painter.drawBorder(this.label, 2,
                    painter.packRgb(255, 255, 255), 0);
        }
        int x;
        if (this.topLine != null) {
            x = centerX - (font.stringWidth(this.topLine) >> 1);

            painter.drawText(font, this.topLine, x, top);

            top += font.height + 4;
        }

        if (this.bottomLine != null) {
            x = centerX - (this.font.stringWidth(this.bottomLine) >> 1);

            painter.drawText(font, this.bottomLine, x, top);

            top += font.height + 4;
        }

        // The blinking line is not counted in the box size. It is drawn one font height below the
        // last line and is visible for 512 of every 1024 time units.
        if (this.message != null) {
            // Blinks with bit 9 of the frame time.
            if (((this.host.frameTimer.time) >> 9 & 0x1L) != 0L) {
                int y = top + this.font.height;
                x = centerX - (this.font.stringWidth(this.message) >> 1);

                painter.drawText(font, this.message, x, y);
            }
        }
    }

    /**
     * Registers the eight race sounds under ids 0 to 7 from the shared AssetManager; paint and
     * handleEvent play ids 1, 6 and 7 by number. Nothing happens without a current SoundManager.
     */
    private static void loadSounds() {
        AssetManager assets = AssetManager.getInstance();
        SoundManager sound = SoundManagerHolder.getCurrent();
        if (sound == null)
            return;

        sound.register(0, assets, "bigcrash");
        sound.register(1, assets, "cheers");
        sound.register(2, assets, "cntbeep");
        sound.register(3, assets, "cntgo");
        sound.register(4, assets, "smcrash");
        sound.register(5, assets, "tires");
        sound.register(6, assets, "vroom");
        sound.register(7, assets, "pitstop");
    }

    private static void stopSounds() {
        SoundManager sound = SoundManagerHolder.getCurrent();
        if (sound == null)
            return;

        // Playback stops before the ids are released; these are the same eight ids that loadSounds
        // registers.
        sound.stopAll();
        sound.unregister(0);
        sound.unregister(1);
        sound.unregister(2);
        sound.unregister(3);
        sound.unregister(4);
        sound.unregister(5);
        sound.unregister(6);
        sound.unregister(7);
    }
}
