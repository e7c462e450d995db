/*
 * Draws a race HUD on the shared Painter: a tiled backdrop down the right edge and along the
 * bottom, lap and rank counters, a speed box, three vertical bar gauges, a damage panel, a
 * countdown digit and a timed, blinking message. initialize must run first; it reads strings,
 * loads the images, lays out every Rect from the screen size and calls reset. tick then repaints
 * the throttled parts from the car and race state. Each last* field caches the value last drawn,
 * so an element is repainted only when its reading changes. The message is driven separately:
 * onEvent and showMessage start it, and countdown expires it.
 */
package unnamed;

/**
 * In-game HUD overlay — renders lap and position counters, a speed box,
 * vertical bars, a countdown and overlay messages.
 *
 * Counters and bars are redrawn only when their values change.
 */
public final class HudPanel {
    /**
     * tick returns at once while this is null, so every draw helper that reads car without
     * checking runs only after a car is assigned.
     */
    public unnamed.RaceCar car = null;  ///< player car reference

    private unnamed.Painter renderer;
    private unnamed.GameScreen content;
    private unnamed.RaceSession race;

    private String titleText;
    private String leftText;
    private String rightText;
    private String centerText;

    /**
     * Each last* int holds the value last drawn for one element; reset sets them all to -10 so the
     * next comparison differs and every element repaints.
     */
    private int lastCount;
    private int lastValue;
    private int lastLevel;
    private int lastIcon;
    private boolean visible;
    private int lastSignal;
    private int lastSignalTwo;
    private int lastEnergy;
    private int lastProgress;
    private int lastMeter;
    /**
     * Throttle stamp for tick; reset puts it back to 0 so the next tick whose time exceeds 250
     * redraws.
     */
    private long lastTime;
    private unnamed.ByteStringBuilder textBuffer;

    /**
     * -1 means no message. Values 0 to 2 pick the colour, text and font used in drawMessage.
     */
    private int messageType;
    /**
     * Remaining display time, decreased by countdown; its quotient by 16384 also drives the blink.
     */
    private int messageTimer;
    /**
     * Countdown value seen on the previous drawLives call, so the start sounds play once, when the
     * value first becomes 0, and not on every frame.
     */
    private int lastLives;
    private int blackColor;
    private int greenColor;
    private int yellowColor;
    private int orangeColor;
    private int redColor;
    private int lightBlue;
    private int darkBlue;
    private int darkGreen;
    private int blue;
    private int bottomRowY;
    private unnamed.BitmapFont font;
    private unnamed.Bitmap labelImage;
    private unnamed.Bitmap pageImage;
    private unnamed.Rect valueBox = new unnamed.Rect();
    private unnamed.Rect countBox = new unnamed.Rect();
    public int pageHeight;
    private unnamed.Bitmap levelImage;
    public int labelOffset;
    private unnamed.BitmapFont secondFont;
    private unnamed.Rect panelBox = new unnamed.Rect();
    private unnamed.Rect levelBox = new unnamed.Rect();
    private unnamed.Rect iconBox = new unnamed.Rect();
    private unnamed.Rect[] iconBoxes = new unnamed.Rect[4];
    private unnamed.Rect progressBox = new unnamed.Rect();
    private unnamed.Rect energyBox = new unnamed.Rect();
    private unnamed.Rect livesBox;
    private unnamed.Rect messageBox = new unnamed.Rect();

    public HudPanel() {
        for (int i = 0; i < 4; i++) {
            iconBoxes[i] = new unnamed.Rect();
        }

        livesBox = new unnamed.Rect();
    }

    /**
     * Builds and initialises all 2D HUD elements from the game screen and race session.
     */
    public final boolean initialize(unnamed.GameScreen gameScreen, unnamed.RaceSession racePtr) {
        // Returns false if the resource stream cannot be opened. In that case the fields assigned
        // before that point stay set, but no image or layout is prepared.
        unnamed.AssetManager assets = unnamed.AssetManager.getInstance();

        {
            content = gameScreen;
            renderer = RendererHolder.getRenderer();
            race = racePtr;
            blackColor = 0;
            greenColor = renderer.packRgb(5, 255, 5);
            yellowColor = renderer.packRgb(255, 234, 5);
            orangeColor = renderer.packRgb(255, 152, 5);
            redColor = renderer.packRgb(255, 5, 5);
            lightBlue = renderer.packRgb(128, 128, 255);
            darkBlue = renderer.packRgb(30, 30, 160);
            darkGreen = renderer.packRgb(0, 128, 0);
            blue = renderer.packRgb(19, 75, 167);

            // The four strings are read by numeric id while the stream is open, and it is closed
            // before the images are loaded.
            if (!unnamed.ResourceLoader.openStream()) {
                return false;
            }

            titleText = unnamed.ResourceLoader.readString(39);
            leftText = unnamed.ResourceLoader.readString(130);
            rightText = unnamed.ResourceLoader.readString(131);
            centerText = unnamed.ResourceLoader.readString(133);
            unnamed.ResourceLoader.closeStream();
            textBuffer = new unnamed.ByteStringBuilder(24);
            font = gameScreen.fontWhite;
            secondFont = gameScreen.fontBlack;

            pageImage = renderer.loadImage(assets, "hudbtm");
            pageHeight = pageImage.height;

            // Rect edges are inclusive, so the lap box spans x 19 to 54 (36 px) and the 9 rows
            // ending one pixel above the screen's bottom edge.
            countBox.left = 19;
            countBox.right = 54;
            countBox.bottom = renderer.getHeight2() - 1;
            countBox.top = countBox.bottom - 8;

            valueBox.left = 77;
            valueBox.right = 102;
            valueBox.bottom = renderer.getHeight2() - 1;
            valueBox.top = countBox.bottom - 8;

            // The speed panel is a 21×9 frame in the bottom-right corner. levelBox is inset one
            // pixel inside it, so the black panel fill drawn in tick leaves a border around the
            // coloured speed box.
            panelBox.right = renderer.getWidth2() - 2;
            panelBox.bottom = renderer.getHeight2() - 2;
            panelBox.top = panelBox.bottom - 8;
            panelBox.left = panelBox.right - 20;

            levelBox.right = panelBox.right - 1;
            levelBox.bottom = panelBox.bottom - 1;
            levelBox.top = panelBox.top + 1;
            levelBox.left = panelBox.left + 1;

            labelImage = renderer.loadImage(assets, "hudrt");
            // Shift binds more loosely than minus, so the whole free height is halved. With a 208
            // px screen, a 24 px bottom strip and a 60 px side image, the side image is centred at
            // y = (208-24-60)/2 = 62.
            bottomRowY = renderer.getHeight2() - pageHeight - labelImage.height >> 1;
            labelOffset = labelImage.width;

            // Vertical centre of the area above the bottom strip; the damage panel and both side
            // gauges are placed relative to it.
            int midY = renderer.getHeight2() - pageHeight >> 1;
            levelImage = renderer.loadImage(assets, "hudovl");

            iconBox.left = renderer.getWidth2() - 17;
            iconBox.right = iconBox.left + 9;
            iconBox.top = midY - 16;
            iconBox.bottom = iconBox.top + 33;

            // The four small bars form a 2×2 grid over the damage panel image: the columns sit 2
            // px left of and 8 px right of its left edge, and the rows sit 4 and 20 px below its
            // top.
            iconBoxes[0].left = iconBox.left - 2;
            iconBoxes[0].top = iconBox.top + 4;
            iconBoxes[1].left = iconBox.left + 8;
            iconBoxes[1].top = iconBox.top + 4;
            iconBoxes[2].left = iconBox.left - 2;
            iconBoxes[2].top = iconBox.top + 20;
            iconBoxes[3].left = iconBox.left + 8;
            iconBoxes[3].top = iconBox.top + 20;

            // Each small bar is 4 px wide and 8 px tall, since right and bottom are inclusive.
            for (int i = 0; i < 4; i++) {
                iconBoxes[i].right = iconBoxes[i].left + 3;
                iconBoxes[i].bottom = iconBoxes[i].top + 7;
            }

            progressBox.left = renderer.getWidth2() - 16;
            progressBox.right = progressBox.left + 8;
            progressBox.top = midY - 49;
            progressBox.bottom = progressBox.top + 14;

            energyBox.left = renderer.getWidth2() - 16;
            energyBox.right = energyBox.left + 8;
            energyBox.top = midY + 25;
            energyBox.bottom = energyBox.top + 14;

            // An 80×18 message box centred horizontally 2 px from the top, and a 24×16 countdown
            // box centred on the screen. drawMessage and drawLives centre their text with these
            // same widths and heights.
            messageBox.left = renderer.getWidth2() - 80 >> 1;
            messageBox.right = messageBox.left + 80 - 1;
            messageBox.top = 2;
            messageBox.bottom = messageBox.top + 18 - 1;

            livesBox.left = renderer.getWidth2() - 24 >> 1;
            livesBox.right = livesBox.left + 24 - 1;
            livesBox.top = renderer.getHeight2() - 16 >> 1;
            livesBox.bottom = livesBox.top + 16 - 1;

            reset();
            return true;
        }
    }

    /**
     * Resets all cached draw-state values, so the HUD will be redrawn
     * from scratch on the next update.
     */
    public final void reset() {
        // Setting visible also makes the next throttled tick redraw the tiled backdrop before the
        // gauges.
        visible = true;
        lastCount = -10;
        lastValue = -10;
        lastLevel = -10;
        lastIcon = -10;
        lastSignal = -10;
        lastSignalTwo = -10;
        lastEnergy = -10;
        lastProgress = -10;
        lastMeter = -10;
        lastTime = 0L;
    }

    /** Repaints the two counters when their values change, then the level box. */
    private void drawCounters() {
        // Both counters use the same baseline, one pixel below the lap box top.
        int textY = countBox.top + 1;
        int value = car.lap;

        if (value != lastCount) {
            lastCount = value;
            renderer.fillRect(countBox, blue);

            int textX;
            textBuffer.reset();

            // After the last lap it shows "--/N". Otherwise the lap is 1-based: lap 2 of 3 shows
            // "3/3".
            if (lastCount >= race.lapLimit) {
                textBuffer.appendString("--");
            } else {
                textBuffer.appendInt(lastCount + 1, 0, ' ');
            }

            textBuffer.appendString("/");
            textBuffer.appendInt(race.lapLimit, 0, ' ');
            // Centring offset for the lap text: in the 36 px box, text 20 px wide gives (36-20)>>1
            // = 8, drawn at x = 27.
            textX = countBox.right - countBox.left + 1;
            textX -= font.textWidth(textBuffer);
            textX >>= 1;

            renderer.drawTextBuffer(font, textBuffer, countBox.left + textX, textY);
        }

        value = car.rank;

        if (value != lastValue) {
            lastValue = value;
            renderer.fillRect(valueBox, blue);

            int offsetX;
            textBuffer.reset();
            // 1-based position. Example: rank 0 with 6 cars shows "1/6".
            textBuffer.appendInt(lastValue + 1, 0, ' ');
            textBuffer.appendString("/");
            textBuffer.appendInt(race.carCount, 0, ' ');
            offsetX = valueBox.right - valueBox.left;
            offsetX -= font.textWidth(textBuffer);
            offsetX >>= 1;

            renderer.drawTextBuffer(font, textBuffer, valueBox.left + offsetX, textY);
        }

        drawLevel();
    }

    private void drawSections() {
        drawProgress();
        drawSignalBars();
        drawEnergy();
    }

    /** Redraws the level box only when speed or mode changes. */
    private void drawLevel() {
        // speed is the car's effective speed scaled by TURN_RATE and truncated to an integer. A
        // change in either speed or pace mode repaints the box.
        int currentAction = car.paceMode;

        int speed = FixedMath.toInt(
                FixedMath.mul(car.effectiveSpeed, unnamed.RaceCar.TURN_RATE)
        );

        if (speed != lastLevel || currentAction != lastIcon) {
            lastLevel = speed;
            lastIcon = currentAction;

            int color;

            // Pace mode 0 is dark green and 1 is orange; any other value falls to red.
            switch (currentAction) {
                case 0:
                    color = darkGreen;
                    break;

                case 1:
                    color = orangeColor;
                    break;

                default:
                    color = redColor;
                    break;
            }

            renderer.fillRect(levelBox, color);
            textBuffer.reset();
            textBuffer.appendInt(speed, 1, '0');

            // The speed text is right-aligned one pixel inside the box edge.
            int textX = levelBox.right - 1;
            textX -= font.textWidth(textBuffer);

            int textY = levelBox.top;

            renderer.drawTextBuffer(font, textBuffer, textX, textY);
        }
    }

    /**
     * Converts a 0–1 fixed-point value to pixel height inside
     * the given bar rectangle.
     */
    private static int barLength(unnamed.Rect rect, int value) {
        // Height is counted inclusively, so progressBox (top to top+14) is 15 px tall.
        int height = rect.bottom - rect.top + 1;

        // Scaling by twice the height and then adding 1 before halving rounds to the nearest pixel
        // rather than truncating. The min caps the result at the box height for readings above the
        // full range.
        value = FixedMath.mulFixed(height << 1, value);

        int length = value + 1 >> 1;

        return Math.min(length, height);
    }

    /**
     * Draws a vertical two-tone bar inside {@code rect}: the bottom {@code length}
     * rows in {@code colorBottom}, the rows above them in {@code colorTop}.
     */
    private void drawBar(unnamed.Rect rect, int length, int colorTop, int colorBottom) {
        // A negative length is clamped to 0, so the whole box gets the top colour. When length
        // reaches the height, the top fill is skipped.
        int height = rect.bottom - rect.top + 1;

        if (length < 0) {
            length = 0;
        }

        if (length < height) {
            int savedY = rect.bottom;
            // The caller's Rect is narrowed in place and restored after each fill, so the shared
            // layout Rect keeps its edges. Example: height 15, length 4 gives top-colour rows
            // top..bottom-4 and bottom-colour rows top+11..bottom.
            rect.bottom -= length;
            renderer.fillRect(rect, colorTop);
            rect.bottom = savedY;
        }

        int savedTop = rect.top;
        rect.top += height - length;
        renderer.fillRect(rect, colorBottom);
        rect.top = savedTop;
    }

    /** Draws the icon panel and its four small bars based on car state. */
    private void drawSignalBars() {
        int value;
        // Damage times four, truncated and capped at 3, selects one of four panel colours from
        // green to red.
        int seventy = FixedMath.toInt(car.damage << 2);
        value = Math.min(3, seventy);

        if (value != lastMeter) {
            int color;

            switch (value) {
                case 0:
                    color = greenColor;
                    break;
                case 1:
                    color = yellowColor;
                    break;
                case 2:
                    color = orangeColor;
                    break;
                default:
                    color = redColor;
                    break;
            }

            // Repainting the panel and its image covers the four small bars, so both of their
            // caches are set to -10 below to force them to redraw on this same call.
            renderer.fillRect(iconBox, color);
            renderer.drawImage(iconBox.left, iconBox.top, levelImage);

            lastMeter = value;
            lastSignal = -10;
            lastSignalTwo = -10;
        }

        int barFill;

        // The left pair of bars shows scaled stamina. The right pair subtracts a fixed offset
        // first, so it fills later and can drop to zero while the left pair still shows a level.
        int energyFrac = FixedMath.mul(car.stamina, FixedMath.ratio(1, 5, 10));
        barFill = barLength(iconBoxes[0], energyFrac);

        if (barFill != lastSignal) {
            lastSignal = barFill;
            drawBar(iconBoxes[0], barFill, redColor, darkGreen);
            drawBar(iconBoxes[2], barFill, redColor, darkGreen);
        }

        int energyFracTwo = car.stamina - FixedMath.ratio(0, 333, 1000);
        energyFracTwo = FixedMath.mul(energyFracTwo, FixedMath.ratio(1, 5, 10));
        barFill = barLength(iconBoxes[1], energyFracTwo);

        if (barFill != lastSignalTwo) {
            lastSignalTwo = barFill;
            drawBar(iconBoxes[1], barFill, redColor, darkGreen);
            drawBar(iconBoxes[3], barFill, redColor, darkGreen);
        }
    }

    private void drawProgress() {
        if (car == null) {
            return;
        }

        // The boost meter is divided by 5 in fixed point to map it onto the bar's full range.
        int progress = FixedMath.div(car.boostMeter, FixedMath.toFixed(5));
        int barFill = barLength(progressBox, progress);

        if (barFill != lastProgress) {
            drawBar(progressBox, barFill, darkBlue, lightBlue);
            lastProgress = barFill;
        }
    }

    private void drawEnergy() {
        if (car == null) {
            return;
        }

        // Fuel is passed to barLength unscaled. The colour of the empty part turns orange below
        // the first threshold and red below the second, because the later check overrides the
        // earlier one.
        int budget = car.fuel;
        int barFill = barLength(energyBox, budget);

        if (barFill != lastEnergy) {
            int color = darkGreen;

            if (budget < FixedMath.ratio(0, 50, 100)) {
                color = orangeColor;
            }

            if (budget < FixedMath.ratio(0, 25, 100)) {
                color = redColor;
            }

            drawBar(energyBox, barFill, color, greenColor);
            lastEnergy = barFill;
        }
    }

    /** Draws the countdown digit and plays the sounds once it reaches zero. */
    private void drawLives() {
        int leaderGap = race.getLeaderGap();

        unnamed.SoundManager audioManager = unnamed.SoundManagerHolder.getCurrent();

        // The two sounds play only on the call where the value first becomes 0 and a sound manager
        // exists.
        if ((leaderGap <= 3) && (leaderGap != lastLives)
                && (audioManager != null)
                && (leaderGap == 0)) {
            audioManager.play(6, 50, 127, 0);
            audioManager.play(3, 103, 255, 0);
        }

        textBuffer.reset();
        // Adds 48 to the value, which gives its ASCII digit for 0 to 9; a value of 3 shows "3...".
        // The box is drawn only while the value is above 0.
        textBuffer.appendChar((char) (leaderGap + 48));
        textBuffer.appendString("...");

        if (leaderGap > 0) {
            renderer.fillRect(livesBox, darkGreen);

            int tx = livesBox.left;

            tx += 24 - font.textWidth(textBuffer) >> 1;

            int ty = livesBox.top;

            ty += 16 - font.height >> 1;

            renderer.drawTextBuffer(font, textBuffer, tx, ty);
        }

        lastLives = leaderGap;
    }

    /** Draws the blinking overlay message while one is active. */
    private void drawMessage() {
        if (messageType == -1) {
            return;
        }

        // Blink: the message is drawn only while the timer's quotient by 16384 is even, so it
        // alternates on and off as the timer runs down.
        if (messageTimer / 16384 % 2 == 0) {
            int color = 0;
            String text = null;
            unnamed.BitmapFont msgFont = font;

            switch (messageType) {
                case 0:
                    color = darkGreen;
                    text = leftText;
                    break;
                case 1:
                    color = yellowColor;
                    text = rightText;
                    msgFont = secondFont;
                    break;
                case 2:
                    color = blackColor;
                    text = centerText;
                    break;
            }

            if (text != null) {
                renderer.fillRect(messageBox, color);

                int tx = messageBox.left;

                // Centres the text in the 80×18 box, using the font chosen for the message type.
                tx += 80 - msgFont.stringWidth(text) >> 1;

                int ty = messageBox.top;

                ty += 18 - msgFont.height >> 1;

                renderer.drawText(msgFont, text, tx, ty);
            }
        }
    }

    /** Invoked once per frame to redraw the HUD from the car state. */
    public final void tick() {
        if (car == null) {
            return;
        }

        long now = content.frameTimer.time;

        // Setting lastTime to now+250 means the next throttled redraw needs time beyond now+500.
        // Gauges and counters therefore update at that pace, while the message, the countdown and
        // the pit text below are drawn on every call.
        if (now > lastTime + 250L) {
            {
                lastTime = now + 250L;
            }

            if (visible) {
                reset();

                // The side image is tiled only when the area above the bottom strip is taller than
                // one copy. Pairs of copies step inward 20 px at a time from the top and from the
                // bottom; count is the half gap divided by 20, rounded up.
                if (renderer.getHeight2() - pageHeight > labelImage.height) {
                    int halfGap = renderer.getHeight2() - pageHeight - labelImage.height >> 1;
                    int count = (halfGap + 20 - 1) / 20;
                    int topY = 0;
                    int bottomY = renderer.getHeight2() - pageHeight - labelImage.height;

                    for (int i = 0; i < count; i++) {
                        renderer.drawImage(renderer.getWidth2() - labelOffset, topY, labelImage);
                        renderer.drawImage(renderer.getWidth2() - labelOffset, bottomY, labelImage);
                        topY += 20;
                        bottomY -= 20;
                    }
                }

                renderer.drawImage(renderer.getWidth2() - labelOffset, bottomRowY, labelImage);

                // The bottom strip is tiled leftward in 24 px steps from the right edge, with the
                // count rounded up. The copy at x 0 is drawn last, so it lies over any tile it
                // overlaps.
                if (renderer.getWidth2() > labelImage.width) {
                    int width = renderer.getWidth2() - pageImage.width + 24 - 1;
                    int count = width / 24;
                    int rightX = renderer.getWidth2() - pageImage.width;

                    for (int i = 0; i < count; i++) {
                        renderer.drawImage(rightX, renderer.getHeight2() - pageHeight, pageImage);
                        rightX -= 24;
                    }
                }

                renderer.drawImage(0, renderer.getHeight2() - pageHeight, pageImage);
                // Clearing the speed panel to black leaves the one-pixel frame around levelBox,
                // which drawLevel then fills.
                renderer.fillRect(panelBox, 0);
                visible = false;
            }

            // drawSections runs before drawCounters, and drawCounters ends with drawLevel, so the
            // speed box is painted after the panel clear above.
            drawSections();
            drawCounters();
        }

        drawMessage();
        drawLives();

        // The title string blinks while a pit stop is requested, toggling each time bit 8 of the
        // frame time flips.
        if (car.pitRequested && (now >> 8 & 1L) != 0L) {
            renderer.drawText(font, titleText, 6, 20);
        }
    }

    /** Decrements the message timer and clears the message type when it expires. */
    public final void countdown(int elapsedMicros) {
        // Does nothing when no message is shown. On expiry the timer is clamped to 0 and the type
        // set to -1, which makes drawMessage return at once.
        if (messageType != -1) {
            messageTimer -= elapsedMicros;
            if (messageTimer <= 0) {
                messageTimer = 0;
                messageType = -1;
            }
        }
    }

    /** Receives a scripted score/message event and triggers the corresponding HUD message. */
    public final boolean onEvent(unnamed.Message e) {
        // Only type 4 events are read. The message is cast to StateBuffer and decoded into the
        // shared RaceMessage instance, and events 0 to 2 map directly to message types. The method
        // returns false in every case.
        if (e.type == 4) {
            unnamed.RaceMessage sm = unnamed.RaceMessage.getInstance();
            sm.read((unnamed.StateBuffer) e);

            switch (sm.event) {
                case 0:
                    showMessage(0);
                    break;
                case 1:
                    showMessage(1);
                    break;
                case 2:
                    showMessage(2);
                    break;
            }
        }

        return false;
    }

    private static final int messageDuration = FixedMath.toFixed(3);

    /** Shows the given message type and restarts its timer. */
    private void showMessage(int messageType) {
        this.messageType = messageType;
        // The timer restarts even if the same message is already showing, which extends its
        // display time.
        messageTimer = messageDuration;
    }
}
