/*
 * Draws a race: a track renderer projects world positions into a viewport that leaves the HUD's
 * label column and page area free, each car gets a sprite and effects, and a camera follows one
 * focus car. The expected order is load, then addCar up to the count given to load, then
 * setFocusCar before step moves the camera. Each step advances the HUD, boost animation, effects
 * and the camera spring. Render clears the viewport, picks each car's frame from its projected
 * heading, draws sprites, boost overlays and pooled effects, then restores the clip and ticks the
 * HUD.
 */
package unnamed;

public final class RaceView {
    /**
     * Spring and damping factors and the steering clamp, computed once in the static block through
     * FixedMath.
     */
    public static final int shakeYawLimit;
    public static final int shakePitchLimit;
    public static final int shakeRollLimit;
    private static final int steerLimit;
    public Painter graphics;
    public Track carSpec;
    public RaceCar focusCar;
    public TrackRenderer physics;
    public int carCount;
    public int carsAdded;
    public RaceCar[] cars;
    public SpriteCursor[] carSprites;
    public SpriteCursor boostSprite;
    /**
     * Used as the camera's track position: copied from the focus car and passed to physics.move;
     * carOffset serves as the camera's velocity.
     */
    public Vec2 carVelocity;
    public Vec2 carOffset;
    public short steerAngle;
    public Vec2 forceVector;
    public Vec2 dampingVector;
    public int[] screenPos;
    public Rect viewport;
    public Rect clipRect;
    private Placement tmpPoint;
    private int[] spriteFrames;
    private int[] spriteTimers;
    /**
     * Sprite angles for frame offsets 0 to 6 from the center frame 5, rising from 0 to 32768.
     */
    private int[] angleSteps;
    public HudPanel hud;
    public CarEffects[] effects;

    public RaceView() {
        carVelocity = new Vec2();
        carOffset = new Vec2();
        forceVector = new Vec2();
        dampingVector = new Vec2();
        screenPos = new int[2];
        viewport = new Rect();
        clipRect = new Rect();
        tmpPoint = new Placement();
        angleSteps = new int[7];
    }

    public final boolean load(GameScreen screen, RaceSession session, int count) {
        graphics = RendererHolder.getRenderer();
        AssetManager assets = AssetManager.getInstance();
        carSpec = session.track;
        angleSteps[0] = 0;
        angleSteps[1] = 2048;
        angleSteps[2] = 4096;
        angleSteps[3] = 8192;
        angleSteps[4] = 16384;
        angleSteps[5] = 24576;
        angleSteps[6] = 32768;
        hud = new HudPanel();
        if (hud == null) {
            return false;
        }
        hud.initialize(screen, session);
        graphics.getClipRect(clipRect);
        viewport.left = 0;
        // Bounds are inclusive, hence the -1: the viewport stops short of the HUD's label offset
        // on the right and its page height at the bottom.
        viewport.right = graphics.getWidth2() - hud.labelOffset - 1;
        viewport.top = 0;
        viewport.bottom = graphics.getHeight2() - hud.pageHeight - 1;
        physics = new TrackRenderer();
        physics.setup(carSpec, viewport);
        focusCar = null;
        // The renderer's center sits mid-viewport horizontally and at three fifths of the screen
        // height.
        physics.setCenter(viewport.left + viewport.right >> 1, graphics.getHeight2() * 3 / 5);
        graphics.clearScreen(graphics.packRgb(0, 0, 0));
        this.carCount = count;
        carsAdded = 0;
        // Every per-car array is sized by count; addCar fills them in order.
        cars = new RaceCar[carCount];
        carSprites = new SpriteCursor[carCount];
        effects = new CarEffects[carCount];
        spriteFrames = new int[carCount];
        spriteTimers = new int[carCount];
        boostSprite = new SpriteCursor();
        boostSprite.load("boost", assets, graphics);
        carVelocity.set(0, 0);
        carOffset.set(0, 0);
        steerAngle = 0;
        EffectPool trackSet;
        (trackSet = EffectPool.getInstance()).loadTrack(assets, graphics, "smoke");
        trackSet.loadTrack(assets, graphics, "hit");
        trackSet.loadTrack(assets, graphics, "sparks");
        return true;
    }

    public final void updateSprites() {
        for (int i = 0; i < carCount; i++) {
            // Walks carCount slots, so every car has to have been added first.
            carSprites[i].release();
        }
        physics.release();
    }

    public final void setFocusCar(RaceCar focus) {
        focusCar = focus;
        carVelocity.copyFrom(focus.position);
        hud.car = focus;
    }

    public final void addCar(RaceCar car, String name) {
        AssetManager assets = AssetManager.getInstance();
        // Cars beyond the count given to load are dropped.
        if (carsAdded == carCount) {
            return;
        }
        cars[carsAdded] = car;
        carSprites[carsAdded] = new SpriteCursor();
        carSprites[carsAdded].load(name, assets, graphics);
        effects[carsAdded] = new CarEffects();
        effects[carsAdded].game = car;
        carsAdded++;
    }

    public final boolean handleInput(Message message) {
        return hud.onEvent(message);
    }

    public final void applyForce(Placement placement, Vec2 vector, short tilt) {
        physics.render(placement, vector, tilt);
    }

    // Advances the boost animation frame of each boosted car.
    private void updateTimers(int elapsed) {
        for (int index = 0; index < carsAdded; index++) {
            RaceCar car;
            if ((car = cars[index]).boosting) {
                // Example: elapsed 15 on a timer of 0 reaches 15, so the timer resets to 0 and the
                // frame advances once, dropping the excess. The frame wraps to 0 at
                // boostSprite.frameCount, and cars not boosting stay at frame 0.
                spriteTimers[index] += elapsed;
                if (spriteTimers[index] < 10) {
                    continue;
                }
                spriteTimers[index] = 0;
                spriteFrames[index]++;
                if (spriteFrames[index] < boostSprite.frameCount) {
                    continue;
                }
            }
            spriteFrames[index] = 0;
        }
    }

    public final void step(int ignored, int ticks) {
        hud.countdown(ticks);
        updateTimers(ticks);
        EffectPool.getInstance().tickAll(ticks);
        for (int index = 0; index < carsAdded; index++) {
            effects[index].render(this, RendererHolder.getRenderer(), ticks);
        }
        if (focusCar != null) {
            // Angles past 16384 either way are reflected back and then clamped to steerLimit:
            // 20000 becomes 12768 before the clamp.
            steerAngle = (short) -focusCar.orientation;
            if (steerAngle > 16384) {
                steerAngle = (short) (32768 - steerAngle);
            }
            if (steerAngle < -16384) {
                steerAngle = (short) (-32768 - steerAngle);
            }
            if (steerAngle > steerLimit) {
                steerAngle = (short) steerLimit;
            }
            if (steerAngle < -steerLimit) {
                steerAngle = (short) -steerLimit;
            }
            physics.tilt = steerAngle;
            // Moves the camera by its velocity times ticks, wrapping y back by loopLength once
            // past it.
            forceVector.scaleInto(carOffset, ticks);
            carVelocity.addTo(forceVector);
            if (carVelocity.y > carSpec.loopLength) {
                carVelocity.y -= carSpec.loopLength;
            }
            physics.move(carVelocity);
            // Spring the camera towards the focused car, wrapping around the track length.
            Vec2.subtract(forceVector, focusCar.position, carVelocity);
            // Takes the shorter way round: with loopLength 1000, focus y 20 and camera y 980, the
            // gap -960 becomes 40.
            if (forceVector.y > carSpec.loopLength >> 1) {
                forceVector.y -= carSpec.loopLength;
            }
            if (forceVector.y < -(carSpec.loopLength >> 1)) {
                forceVector.y += carSpec.loopLength;
            }
            forceVector.scale(shakeYawLimit);
            // Damping pulls the camera velocity towards the car's, with separate factors for y and
            // x.
            Vec2.subtract(dampingVector, focusCar.velocity, carOffset);
            dampingVector.y = FixedMath.mul(dampingVector.y, shakePitchLimit);
            dampingVector.x = FixedMath.mul(dampingVector.x, shakeRollLimit);
            forceVector.addTo(dampingVector);
            forceVector.scale(ticks);
            // Stops a velocity component at zero instead of letting it flip sign in one step:
            // offset 5 with change -8 would reach -3, so the change becomes -5.
            if (FixedMath.sign(forceVector.x + carOffset.x) == -FixedMath.sign(carOffset.x)) {
                forceVector.x = -carOffset.x;
            }
            if (FixedMath.sign(forceVector.y + carOffset.y) == -FixedMath.sign(carOffset.y)) {
                forceVector.y = -carOffset.y;
            }
            carOffset.addTo(forceVector);
        }
    }

    // Picks the sprite frame closest to the car's projected heading and places it on screen.
    private void orientSprite(int index) {
        RaceCar car = cars[index];
        SpriteCursor sprite = carSprites[index];
        // Projects the car into tmpPoint; the heading picks the frame and the position places the
        // sprite.
        physics.render(tmpPoint, car.position, car.orientation);
        int absHeading;
        if ((absHeading = tmpPoint.heading) < 0) {
            absHeading = -absHeading;
        }
        // Step index of the current frame; the target is moved 364 towards that step, so a heading
        // near a boundary stays with the current frame.
        int angleIndex = FixedMath.abs(sprite.frameIndex - 5);
        int delta;
        int target = (delta = absHeading - angleSteps[angleIndex]) > 0 ? absHeading - 364 : absHeading + 364;
        int best = 0;
        int k = 0;
        int dist;
        // Nearest step to the target; as the steps rise, the loop stops once the distance grows.
        // Example: heading 5000 with frame 7 current (step 4096) gives target 4636 and best 2, so
        // frame 7 stays.
        for (int prev = 65536; k < 7 && (dist = FixedMath.abs(angleSteps[k] - target)) <= prev; prev = dist, k++) {
            best = k;
        }
        // Positive headings use frames 5 to 11 and the rest 5 down to 0; 5 - 6 = -1 wraps to frame
        // 11.
        if (tmpPoint.heading > 0) {
            best += 5;
        } else {
            best = 5 - best;
        }
        if (best < 0) {
            best = 11;
        }
        sprite.frameIndex = best;
        sprite.setPosition(tmpPoint.posX, tmpPoint.posY);
    }

    public final void render() {
        graphics.setClipRect(viewport);
        graphics.clearScreen(graphics.packRgb(40, 160, 40));
        physics.prepareRows();
        // Every car is oriented and placed first, including cars in pits, so the drawing passes
        // below use this frame's positions.
        for (int i = 0; i < carsAdded; i++) {
            orientSprite(i);
        }
        // Car sprites go down before the boost overlays, so each overlay is drawn over its car.
        for (int i = 0; i < carsAdded; i++) {
            drawEffect(i);
        }
        for (int i = 0; i < carsAdded; i++) {
            RaceCar car;
            if (!(car = cars[i]).inPits) {
                drawCar(i);
            }
        }
        EffectPool.getInstance().renderAll(this);
        graphics.setClipRect(clipRect);
        hud.tick();
    }

    private final void drawCar(int index) {
        RaceCar car;
        if ((car = cars[index]).boosting) {
            SpriteCursor sprite;
            (sprite = carSprites[index]).getPosition(screenPos);
            boostSprite.setPosition(screenPos[0], screenPos[1]);
            boostSprite.frameIndex = spriteFrames[index];
            // Culls against the whole screen with half a frame of margin; the viewport clip trims
            // the rest.
            int halfWidth = boostSprite.getFrameX() >> 1;
            int halfHeight = boostSprite.getFrameY() >> 1;
            if (screenPos[1] < -halfHeight) {
                return;
            }
            if (screenPos[1] > graphics.getHeight2() + halfHeight) {
                return;
            }
            if (screenPos[0] < -halfWidth) {
                return;
            }
            if (screenPos[0] > graphics.getWidth2() + halfWidth) {
                return;
            }
            boostSprite.draw();
        }
    }

    private void drawEffect(int index) {
        // Cars in pits are not drawn.
        if (cars[index].inPits) {
            return;
        }
        SpriteCursor sprite;
        (sprite = carSprites[index]).getPosition(screenPos);
        int halfWidth = sprite.getFrameX() >> 1;
        int halfHeight = sprite.getFrameY() >> 1;
        if (screenPos[1] < -halfHeight) {
            return;
        }
        if (screenPos[1] > graphics.getHeight2() + halfHeight) {
            return;
        }
        if (screenPos[0] < -halfWidth) {
            return;
        }
        if (screenPos[0] > graphics.getWidth2() + halfWidth) {
            return;
        }
        sprite.draw();
    }

    static {
        shakeYawLimit = FixedMath.ratio(4, 0, 100);
        shakePitchLimit = FixedMath.ratio(2, 0, 100);
        shakeRollLimit = FixedMath.ratio(8, 0, 100);
        steerLimit = FixedMath.degreesToAngle(10);
    }
}
