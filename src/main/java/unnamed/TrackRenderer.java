/*
 * Draws a scrolling track as horizontal 16-pixel rows and caches per-row screen data so objects
 * can be placed on it. setup loads each track frame and cuts it into eight 16-pixel-high strips,
 * then sizes the row caches from the viewport. move records the camera position wrapped to the
 * loop length. prepareRows walks the track up the screen with stepForward and down with
 * stepBackward, following each segment's curve, drawing rows with drawRow and caching each row's
 * 16.16 x and angle. render maps a track position to a screen point and heading from those caches,
 * so it must follow prepareRows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrackRenderer {
    private static final int ROW_STEP = 16;
    private static final int SHADE_LEVELS = 8;
    /**
     * Pixels per track unit in 16.16, here 40.0. offset is its reciprocal in track units per
     * pixel, and step, 16 times offset, is the track distance one row covers.
     */
    private int scale = FixedMath.ratio(40, 0, 10);
    private int offset;
    private int step;
    private Vec2 position = new Vec2();
    private int centerX;
    private int centerY;
    private Rect viewport;
    public short tilt;
    private int tileCount;
    private Bitmap[][] tileImages;
    private Bitmap markerImage;
    private Bitmap bushImage;
    private Bitmap oilImage;
    /**
     * Walk state shared by prepareRows, stepForward and stepBackward. segmentPos is the current
     * row's screen y, accumulator its 16.16 screen x, pathDistance its track distance, and
     * segmentOffset that distance measured from the current segment's start.
     */
    private int segmentPos;
    private int accumulator;
    private int pathDistance;
    private int segmentOffset;
    private int segmentCurve;
    /**
     * curveAccum is the track's running 16-bit angle at the current row. slopeStep is its sine,
     * the 16.16 horizontal shift per pixel of row height.
     */
    private short curveAccum;
    private int slopeStep;
    private int frameCounter;
    private int tileWidth;
    private int tileMask;
    private int tileIndex;
    private int sizeOffset;
    public short shade;
    private int startY;
    private int baseX;
    /**
     * firstIndex is the cache slot of the camera row, firstCached and lastCached bound the slots
     * filled by the last prepareRows, and writeIndex is the slot being written.
     */
    private int firstIndex;
    private int firstCached;
    private int lastCached;
    private int writeIndex;
    private Segment segment;
    public Track track;
    public Painter layer;
    /**
     * Row caches indexed by slot: rowDistances holds each row's 16.16 screen x and rowCurves its
     * angle.
     */
    private int[] rowDistances;
    private short[] rowCurves;

    /**
     * Loads the segment covering track distance y and derives per-segment values: the offset into
     * the segment (wrapped across the loop start), the turn per unit distance, the tile width, the
     * tile index mask, and the tile's horizontal offset.
     */
    private void updateSegment(int y) {
        segment = track.segmentAt(y);
        segmentOffset = y - segment.startPos;
        if (segmentOffset < 0) {
            segmentOffset += track.loopLength;
        }
        // For a curved segment the bend is converted to 16.16 radians and forced to the sign of
        // heading by adding or subtracting a full turn, then divided by distance. E.g. a bend of
        // -1.0 with positive heading becomes 346239, about 5.28.
        if (segment.heading != 0) {
            int turn = FixedMath.toScaledInt(segment.bend);
            // 411775 is a full turn (2 * pi) in 16.16 fixed point
            if (segment.heading > 0 && turn < 0) {
                turn += 411775;
            }
            if (segment.heading < 0 && turn > 0) {
                turn -= 411775;
            }
            segmentCurve = FixedMath.div(turn, segment.distance);
        } else {
            segmentCurve = 0;
        }
        int frame = segment.points[0];
        tileWidth = tileImages[frame][0].width;
        // pointCount serves as a mask, so tileIndex wraps correctly only when pointCount is a
        // power of two.
        tileMask = segment.pointCount - 1;
        // Precedence makes this (32768 + width * tileWidth) >> 16: the 16.16 width times
        // tileWidth, rounded to pixels. drawRow subtracts it from the row x to find the tile's
        // left edge.
        sizeOffset = 32768 + segment.width * tileWidth >> 16;
    }

    public final boolean setup(Track track, Rect view) {
        layer = RendererHolder.getRenderer();
        this.track = track;
        viewport = view;
        // With scale 40.0 this gives 1638, about 0.025 track units per pixel.
        offset = FixedMath.div(65536, scale);
        AssetManager assetManager = AssetManager.getInstance();
        tileCount = this.track.frameCount;
        tileImages = new Bitmap[tileCount][SHADE_LEVELS];
        for (int i = 0; i < tileCount; i++) {
            Bitmap source = layer.loadImage(assetManager, this.track.frame(i).toString());
            for (int shade = 0; shade < SHADE_LEVELS; shade++) {
                tileImages[i][shade] = new Bitmap();
                // Each strip is 16 pixels tall. Drawing the source shifted up by 16 * shade copies
                // its rows 16 * shade through 16 * shade + 15, and anchor 20 is TOP | LEFT.
                Graphics graphics = tileImages[i][shade].createGraphics(source.width, ROW_STEP);
                graphics.drawImage(source.image, 0, -(ROW_STEP * shade), 20);
            }
            layer.releaseImage(source);
        }
        markerImage = layer.loadImage(assetManager, track.background.toString());
        bushImage = layer.loadImage(assetManager, "bush");
        oilImage = layer.loadImage(assetManager, "oil");
        // Precedence makes this (left + right) >> 1, the midpoint.
        centerX = viewport.left + viewport.right >> 1;
        centerY = viewport.top + viewport.bottom >> 1;
        tilt = 0;
        // One slot per 16-pixel viewport row plus 4 spare; e.g. a viewport from 0 to 159 gives 14
        // slots.
        int cacheSize = ((viewport.bottom - viewport.top) + 1) / ROW_STEP + 4;
        rowDistances = new int[cacheSize];
        rowCurves = new short[cacheSize];
        for (int i = 0; i < cacheSize; i++) {
            rowDistances[i] = 0;
            rowCurves[i] = 0;
        }
        startY = centerY;
        firstIndex = centerY / ROW_STEP;
        lastCached = firstCached = firstIndex;
        return true;
    }

    public final void release() {
        layer.releaseImage(markerImage);
        layer.releaseImage(bushImage);
        layer.releaseImage(oilImage);
    }

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public final void move(Vec2 position) {
        this.position.copyFrom(position);
        // Java's remainder keeps the sign, so a negative y stays negative after wrapping.
        this.position.y = FixedMath.mod(this.position.y, track.loopLength);
    }

    private void drawRow(int x, int y, int shadeIndex, boolean showMarker) {
        // Masking keeps tileIndex within the segment's points; the shadeIndex strip of that frame
        // is the one drawn.
        tileIndex &= tileMask;
        int frame = segment.points[tileIndex];
        Bitmap tile = tileImages[frame][shadeIndex];
        int tileX = x - sizeOffset;
        // A bush is drawn when frameCounter is a multiple of 16: left of the tile if the tile
        // starts inside the viewport, otherwise right of it if the tile ends inside.
        if ((frameCounter & 15) == 0) {
            if (tileX > viewport.left) {
                layer.drawImage(tileX - bushImage.width, y, bushImage);
            } else if (tileX + tileWidth < viewport.right) {
                layer.drawImage(tileX + tileWidth, y, bushImage);
            }
        }
        int width = tileWidth;
        layer.drawImage(tileX, y, tile);
        if (showMarker) {
            layer.drawImage(x - (markerImage.width >> 1), y, markerImage);
        }
        if (((frameCounter + 4) & 7) == 0) {
            // Oil appears when frameCounter is 4 mod 8, starting a quarter into the tile plus this
            // offset; e.g. counter 4 with tile width 64 gives 10844 % 32 = 28.
            int oilX = (frameCounter * 2711) % (tileWidth >> 1);
            layer.drawImage(tileX + (width >> 2) + oilX, y, oilImage);
        }
    }

    private void stepForward() {
        // Precedence makes this (32768 + accumulator) >> 16, the 16.16 x rounded to a pixel.
        int index = 32768 + accumulator >> 16;
        // Each pass moves one row up the screen and one step forward along the track. It advances
        // the angle by the segment curve over the distance covered, shifts x by slopeStep * 16,
        // writes x and angle into the slot above, and draws the row.
        while (segmentPos >= viewport.top) {
            pathDistance += step;
            segmentOffset += step;
            segmentPos -= ROW_STEP;
            // On entering the next segment, the angle grows by the new segment's curve times how
            // far the row lies into it, not by the full step.
            if (segmentOffset > segment.distance) {
                updateSegment(pathDistance);
                curveAccum = (short) (curveAccum + FixedMath
                        .rotationScale((int) (((long) segmentCurve * segmentOffset) >> 16)));
                slopeStep = FixedMath.sinOf(curveAccum);
            } else if (segment.heading != 0) {
                curveAccum = (short) (curveAccum + FixedMath
                        .rotationScale((int) (((long) segmentCurve * step) >> 16)));
                slopeStep = FixedMath.sinOf(curveAccum);
            }
            accumulator -= slopeStep * ROW_STEP;
            int nextIndex = 32768 + accumulator >> 16;
            rowDistances[--writeIndex] = accumulator;
            rowCurves[writeIndex] = curveAccum;
            // The strip comes from the change in rounded x: 4 for no change, lower for a leftward
            // shift, higher for a rightward one. It is clamped to 0..7 and nextIndex is limited to
            // match; e.g. a +5 pixel shift gives 9, clamped to 7, with x advancing only 3.
            int shade = nextIndex - index + 4;
            if (shade < 0) {
                shade = 0;
                nextIndex = index - 4;
            }
            if (shade >= 8) {
                shade = 7;
                nextIndex = index + 3;
            }
            // The marker shows on the row whose distance has just passed the loop length, within
            // one step beyond it.
            boolean showMarker = pathDistance >= track.loopLength
                    && pathDistance - track.loopLength <= step;
            drawRow(index, segmentPos, shade, showMarker);
            index = nextIndex;
            tileIndex = tileIndex + 1;
            frameCounter = frameCounter + 1;
        }
    }

    /**
     * Walks down the screen until segmentPos passes viewport.bottom. Here x and the cache slot are
     * updated before the row is drawn, and the segment and angle are updated afterwards, with the
     * curve subtracted.
     */
    private void stepBackward() {
        int x = segmentPos;
        int y = 32768 + accumulator >> 16;
        while (segmentPos <= viewport.bottom) {
            pathDistance -= step;
            segmentOffset -= step;
            segmentPos += ROW_STEP;
            accumulator += slopeStep * ROW_STEP;
            int nextY = 32768 + accumulator >> 16;
            rowDistances[++writeIndex] = accumulator;
            rowCurves[writeIndex] = curveAccum;
            // The difference is old minus new x, so a right shift when moving up the screen still
            // gives a higher strip, as in stepForward; e.g. new x 5 pixels left gives 9, clamped
            // to 7.
            int shade = y - nextY + 4;
            if (shade < 0) {
                shade = 0;
                nextY = y + 4;
            }
            if (shade >= 8) {
                shade = 7;
                nextY = y - 3;
            }
            // The marker shows on the row whose distance lies in 0..step, just past the loop
            // start.
            boolean showMarker = pathDistance >= 0 && pathDistance - step < 0;
            drawRow(nextY, x, shade, showMarker);
            y = nextY;
            x = segmentPos;
            tileIndex = tileIndex - 1;
            frameCounter = frameCounter - 1;
            // After stepping back past a segment start, the angle is unwound by the new segment's
            // curve times the distance left between the row and that segment's end.
            if (segmentOffset < 0) {
                updateSegment(pathDistance);
                curveAccum = (short) (curveAccum
                        - FixedMath
                                .rotationScale((int) (((long) segmentCurve * (segment.distance - segmentOffset)) >> 16)));
                slopeStep = FixedMath.sinOf(curveAccum);
            } else if (segment.heading != 0) {
                curveAccum = (short) (curveAccum - FixedMath
                        .rotationScale((int) (((long) segmentCurve * step) >> 16)));
                slopeStep = FixedMath.sinOf(curveAccum);
            }
        }
    }

    public final void prepareRows() {
        // With scale 40.0, step is 26208.
        step = ROW_STEP * offset;
        pathDistance = position.y;
        updateSegment(pathDistance);
        // Snaps the camera distance down to a row boundary. The remainder, converted to 16.16
        // pixels as projected and always under 16 pixels, places that boundary row below centerY.
        int remainder = FixedMath.mod(pathDistance, step);
        int projected = FixedMath.mul(remainder, scale);
        pathDistance -= remainder;
        updateSegment(pathDistance);
        // The start angle takes tilt back by the curve over the remainder, so the angle at the
        // boundary row lines up with the camera's.
        short angle = (short) (tilt - FixedMath
                .rotationScale(FixedMath.mul(remainder, segmentCurve)));
        // The public shade is the segment's own shade, minus the start angle, plus the curve
        // accumulated from the segment start to this row.
        shade = (short) (segment.shade - angle);
        shade += FixedMath.rotationScale(FixedMath.mul(segmentCurve, segmentOffset));
        // The start x in 16.16 is the screen centre minus the camera x in pixels, plus the track's
        // sideways shift over the remainder.
        int accum = FixedMath.toFixed(centerX) - FixedMath.mul(position.x, scale);
        accum += FixedMath.mul(FixedMath.sinOf(angle), projected);
        int x = centerY + (32768 + projected >> 16);
        startY = pathDistance;
        baseX = FixedMath.toFixed(centerY) + projected;
        // The cache slot is one more than the start row's index counted from viewport.top, so
        // stepForward's pre-decrement fills the slots below it in order.
        firstIndex = (x - viewport.top) / ROW_STEP;
        firstIndex = firstIndex + 1;
        writeIndex = firstIndex;
        rowDistances[writeIndex] = accum;
        rowCurves[writeIndex] = angle;
        int lastDistance = pathDistance;
        // Both values come from the row number along the track, the latter wrapped to the
        // segment's tile count, so tiles and decorations follow track distance rather than screen
        // position.
        int frame = FixedMath.div(pathDistance, step) >> 16;
        int index = FixedMath.div(pathDistance, step) >> 16 & tileMask;
        curveAccum = angle;
        slopeStep = FixedMath.sinOf(curveAccum);
        segmentPos = x;
        accumulator = accum;
        frameCounter = frame;
        tileIndex = index;
        stepForward();
        // Saves the lowest slot the upward pass wrote, then resets the walk to the start row so
        // the downward pass begins one row back with decremented counters.
        firstCached = writeIndex;
        pathDistance = lastDistance;
        updateSegment(pathDistance);
        curveAccum = angle;
        slopeStep = FixedMath.sinOf(curveAccum);
        segmentPos = x;
        accumulator = accum;
        writeIndex = firstIndex;
        frame = frame - 1;
        index = (index - 1) & tileMask;
        frameCounter = frame;
        tileIndex = index;
        stepBackward();
        // The highest slot the downward pass wrote.
        lastCached = writeIndex;
    }

    /**
     * Converts the distance from the prepared start row to origin.y, wrapped to within half a
     * loop, into pixels. It picks the cached rows around that height and interpolates their x and
     * angle by the 1/16 fraction, using the nearest end outside the cached range. It then adds the
     * object's x and rotates heading by the track angle.
     */
    public final void render(Placement out, Vec2 origin, short heading) {
        int delta = startY - origin.y;
        // Wrapping by half a loop takes the shorter way round; e.g. with loopLength 1000, a delta
        // of 700 becomes -300.
        if (delta > track.loopLength >> 1) {
            delta -= track.loopLength;
        }
        if (delta < -(track.loopLength >> 1)) {
            delta += track.loopLength;
        }
        int projected = FixedMath.mul(delta, scale);
        // whole counts 16-pixel rows and frac the remaining 0..15 pixels; e.g. 37 pixels give 2
        // and 5. Negative values floor, so -5 gives -1 and 11.
        int whole = (projected >> 16) >> 4;
        int index = firstIndex + whole;
        int frac = (projected >> 16) & 0xF;
        index--;
        int distanceValue;
        short angle;
        if (index < firstCached) {
            distanceValue = rowDistances[firstCached];
            angle = rowCurves[firstCached];
        } else if (index >= lastCached) {
            distanceValue = rowDistances[lastCached];
            angle = rowCurves[lastCached];
        } else {
            // interpolate between the two cached rows around the point
            int nearDistance = rowDistances[index];
            short nearCurve = rowCurves[index];
            index++;
            int farDistance = rowDistances[index];
            short farCurve = rowCurves[index];
            distanceValue = nearDistance + (((farDistance - nearDistance) * frac) >> 4);
            angle = (short) (nearCurve + (((farCurve - nearCurve) * frac) >> 4));
        }
        // Adds the object's x, converted to 16.16 pixels, to the row x before truncating to a
        // screen column.
        distanceValue += FixedMath.mul(origin.x, scale);
        int screenX = distanceValue >> 16;
        // screenY uses the start row's 16.16 y plus the exact projection, so it moves smoothly
        // rather than in 16-pixel steps.
        int screenY = (baseX + projected) >> 16;
        out.posX = screenX;
        out.posY = screenY;
        out.heading = (short) (heading + angle);
    }
}
