/*
 * Reads one piece of track from the open track resource and holds its length, curve data, points
 * and per-lane edges. Track passes itself in, then links the segments through next and sets
 * startPos and shade. The reads must follow the file's field order.
 */
package unnamed;

public final class Segment {
    public int heading;
    public short bend;
    public int speed;
    public int width;
    public int pointCount;
    public int[] points;
    public int distance;
    public int startPos;
    public int[] leftEdges;
    public int[] rightEdges;
    public Segment next;
    public short shade;
    public Track track;
    public int[] noise;

    public Segment() {
        this.leftEdges = new int[7];
        this.rightEdges = new int[7];
        this.noise = new int[7];
    }

    public final int read(AssetManager assets, Track owner) {
        this.track = owner;
        int result = assets.readInt();
        // Distances, radius and speed are stored in tenths in the file.
        this.distance = assets.readInt() / 10;
        this.heading = assets.readInt() / 10;
        int rawBend = assets.readInt();
        this.bend = FixedMath.angleToDegrees(rawBend);
        this.speed = assets.readInt() / 10;
        assets.readInt();
        assets.readInt();
        assets.readInt();
        this.width = assets.readInt();
        this.pointCount = assets.readInt();
        this.points = new int[this.pointCount];
        // A segment with a nonzero heading is curved, so its stored distance is replaced by the
        // fixed-point product of the converted bend angle and the heading.
        if (this.heading != 0) {
            // curved segment: its length follows from the bend angle and the radius
            int angle = FixedMath.mul(rawBend, 205887) / 180;
            this.distance = FixedMath.mul(angle, this.heading);
        }

        int i;
        for(i = 0; i < this.pointCount; ++i) {
            this.points[i] = assets.readInt();
        }

        // Lane edges are spread evenly around 0: 3 lanes of width 10 give -10, 0, 10, and 4 lanes
        // give -20 + 5 = -15, then -5, 5, 15. The edge arrays hold 7 entries, so lanes must be at
        // most 7.
        int edge = -((this.track.lanes >> 1) * this.track.laneWidth);
        if (this.track.lanes % 2 == 0) {
            edge += this.track.laneWidth >> 1;
        }

        for(i = 0; i < this.track.lanes; ++i) {
            this.leftEdges[i] = edge;
            this.rightEdges[i] = assets.readInt() / 10;
            edge += this.track.laneWidth;
        }

        // Returns the first integer of the record.
        return result;
    }

    public final int leftAt(int lane) {
        // Out-of-range lanes are clamped to the first or last lane.
        if (lane < 0) {
            lane = 0;
        }

        if (lane >= this.track.lanes) {
            lane = this.track.lanes - 1;
        }

        return this.leftEdges[lane];
    }

    public final int rightAt(int lane) {
        return this.rightEdges[lane];
    }
}
