/*
 * Loads a track resource of type "trk" into image names, car images, layout values and a ring of
 * Segments, then answers position queries along a loop of loopLength. After load, each segment's
 * next points to the following one, the last back to the first, and startPos places it on the loop
 * starting from -horizon. segmentAt and nextSegment map any offset, negative ones included, to the
 * segment that covers it, and wrapDelta gives the shortest signed distance around the loop. load
 * must succeed before any query.
 */
package unnamed;

public final class Track {
    public int frameCount;
    public ByteStringBuilder[] frames;
    public ByteStringBuilder background;
    public int carCount;
    public ByteStringBuilder[] carImages;
    public int trackLength;
    public boolean[] carFlags;
    public short startOffset;
    public int horizon;
    public int pitEntry;
    public int pitExit;
    public int lanes;
    public int laneWidth;
    public int segmentCount;
    public Segment[] segments;
    public ByteStringBuilder overlay;
    public int loopLength;
    public int cycleLength;
    public int extraDelay;

    public final boolean load(String name) {
        AssetManager assets;
        if ((assets = AssetManager.getInstance()).openResource(name, "trk") == null) {
            // Returns false only when the resource cannot be opened.
            return false;
        } else {
            assets.readInt();
            this.frameCount = assets.readInt();
            this.frames = new ByteStringBuilder[this.frameCount];

            for(int i = 0; i < this.frameCount; ++i) {
                // Builders of capacity 9 hold the names of 8 characters.
                this.frames[i] = new ByteStringBuilder(9);
                assets.readString(this.frames[i], 8);
            }

            this.background = new ByteStringBuilder(9);
            assets.readString(this.background, 8);
            this.carCount = assets.readInt();
            this.carImages = new ByteStringBuilder[this.carCount];
            this.carFlags = new boolean[this.carCount];

            int i;
            for(i = 0; i < this.carCount; ++i) {
                this.carImages[i] = new ByteStringBuilder(9);
                assets.readString(this.carImages[i], 8);
                this.carFlags[i] = assets.readInt() == 1;
            }

            this.trackLength = assets.readInt() / 10;
            this.startOffset = FixedMath.angleToDegrees(assets.readInt());
            assets.readInt();
            this.horizon = assets.readInt() / 10;
            this.pitEntry = assets.readInt() / 10;
            this.pitExit = assets.readInt() / 10;
            this.extraDelay = assets.readInt();
            this.lanes = assets.readInt();
            // laneWidth is the track width split evenly, e.g. 300 with 3 lanes gives 100; lanes
            // must be positive or this divides by zero.
            this.laneWidth = this.trackLength / this.lanes;
            this.segmentCount = assets.readInt();
            this.segments = new Segment[this.segmentCount];

            for(i = 0; i < this.segmentCount; ++i) {
                this.segments[i] = new Segment();
                this.segments[i].read(assets, this);
            }

            // link the segments into a ring and lay them out along the loop
            short shadeOffset = this.startOffset;
            this.loopLength = 0;
            // previous starts as the last segment, so the first pass links last to first and
            // closes the ring.
            Segment previous = this.segments[this.segmentCount - 1];
            int position = -this.horizon;

            for(i = 0; i < this.segmentCount; ++i) {
                Segment segment = this.segments[i];
                // With horizon 50 and distances 100 and 200, startPos becomes -50 and 50 and
                // loopLength 300; the step below then moves the first segment to 250, so it covers
                // 250 to 300 and 0 to 50.
                segment.startPos = position;
                position += segment.distance;
                this.loopLength += segment.distance;
                previous.next = segment;
                previous = segment;
                // Each segment's shade is startOffset plus the bends of all earlier segments.
                segment.shade = shadeOffset;
                shadeOffset += segment.bend;

                for(int lane = 0; lane < this.lanes; ++lane) {
                    // Every lane gets the same value from FixedMath.ratio.
                    segment.noise[lane] = FixedMath.ratio(1, 0, 100);
                }
            }

            if (this.horizon > 0) {
                this.segments[0].startPos = this.loopLength - this.horizon;
            }

            if (this.horizon > 0) {
                this.segments[0].startPos = this.loopLength - this.horizon;
            }

            this.overlay = new ByteStringBuilder(9);
            assets.readString(this.overlay, 8);
            assets.readInt();
            this.cycleLength = 0;

            for(i = 0; i < this.segmentCount; ++i) {
                // cycleLength sums each segment's distance divided in fixed point by its first
                // lane's right value.
                this.cycleLength += FixedMath.div(this.segments[i].distance, this.segments[i].rightAt(0));
            }

            assets.closeResource();
            return true;
        }
    }

    public final Segment segmentAt(int offset) {
        // Negative offsets are first lifted by whole loops, then reduced into the range 0 to
        // loopLength.
        while(offset < 0) {
            offset += this.loopLength;
        }

        int wrapped = FixedMath.mod(offset, this.loopLength);

        int i;
        // Scans for the first segment starting after the offset. With starts 250 and 50 on a loop
        // of 300, offset 100 reaches the end and returns the second segment, 20 stops at once and
        // returns the first, and 260 also returns the first.
        for(i = 1; i < this.segmentCount && wrapped >= this.segments[i].startPos; ++i) {
        }

        // An offset at or past the first segment's moved start belongs to the first segment.
        if (i == this.segmentCount && wrapped >= this.segments[0].startPos) {
            i = 1;
        }

        return this.segments[i - 1];
    }

    public final Segment nextSegment(int offset, Segment start) {
        Segment current = start;

        while(offset < 0) {
            offset += this.loopLength;
        }

        int wrapped = FixedMath.mod(offset, this.loopLength);

        int from;
        int to;
        do {
            from = current.startPos;
            // When the next start is lower, this segment crosses the wrap, so its end and, if
            // needed, the offset are lifted by one loop before comparing.
            if ((to = current.next.startPos) < from) {
                if (wrapped < to) {
                    wrapped += this.loopLength;
                }

                to += this.loopLength;
            }
        } while((from > wrapped || to <= wrapped) && (current = current.next).next != start);

        return current;
    }

    public final int wrapDelta(int position, int reference) {
        int difference = position - reference;
        int half = this.loopLength >> 1;
        // On a loop of 300, position 280 against reference 10 gives 270, which exceeds 150 and
        // becomes -30.
        if (difference > half) {
            difference -= this.loopLength;
        }

        if (difference < -half) {
            difference += this.loopLength;
        }

        return difference;
    }

    public final ByteStringBuilder frame(int index) {
        return this.frames[index];
    }
}
