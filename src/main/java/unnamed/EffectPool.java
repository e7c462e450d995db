/*
 * Keeps up to 4 named sprite tracks, each with 8 EffectAnimation slots, in a singleton created on
 * first use. Each track's slots are kept in descending order of active, so running effects sit at
 * the front and idle ones trail; tickAll and renderAll stop at the first idle slot of a track. A
 * name has to be loaded with loadTrack before acquire is used with it, because acquire indexes the
 * slots by the track found for that name. When an effect ends during tickAll, moveSlot shifts it
 * to the end to keep that order.
 */
package unnamed;

public final class EffectPool {
    private static EffectPool instance;
    public int trackCount;
    public EffectAnimation[][] timers;
    public String[] trackNames;

    private EffectPool() {
        this.trackCount = 0;
        // The counts 4 and 8 are fixed here and repeated in the loops below.
        this.timers = new EffectAnimation[4][8];
        this.trackNames = new String[4];
    }

    public static EffectPool getInstance() {
        if (instance == null) {
            instance = new EffectPool();
            // Every slot is filled before the instance is first returned.
            instance.initSlots();
        }

        return instance;
    }

    private boolean initSlots() {
        for(int track = 0; track < 4; ++track) {
            for(int slot = 0; slot < 8; ++slot) {
                this.timers[track][slot] = new EffectAnimation();
            }

            this.trackNames[track] = null;
        }

        return true;
    }

    /**
     * Returns true when the name was already loaded or loads now, and all 8 timers then share a
     * copy of the cursor. No more than 4 distinct names can be loaded; a fifth returns false.
     */
    public final boolean loadTrack(AssetManager assets, Painter painter, String name) {
        int track;
        if ((track = this.indexOf(name)) == -1 && this.trackCount < 4) {
            SpriteCursor cursor = new SpriteCursor();
            boolean loaded;
            // If the cursor fails to load, trackCount does not change and track stays -1, so the
            // call returns false and the same name can be tried again.
            if (loaded = cursor.load(name, assets, painter)) {
                track = this.trackCount++;
                this.trackNames[track] = name;

                for(int slot = 0; slot < 8; ++slot) {
                    // Every slot takes its own copy of the shared cursor, releasing whatever it
                    // held before.
                    this.timers[track][slot].copyFrom(cursor);
                }
            }
        }

        if (track != -1) {
            return true;
        } else {
            return false;
        }
    }

    public final EffectAnimation acquire(String name, int priority) {
        EffectAnimation timer = null;
        int track = this.indexOf(name);
        // With after set, findSlot returns the first index whose active is below the priority,
        // placing a new effect behind equal ones: for actives 5,3,3,1,0,0,0,0 and priority 3, the
        // search narrows to high 3.
        int target = this.findSlot(track, priority, true);
        int slot;
        if ((slot = Math.max(target, 7)) < 8) {
            timer = this.timers[track][slot];
            if (timer.isActive()) {
                timer.release();
            }

            // The restarted timer is then moved to its priority position, shifting the slots
            // between.
            timer.start(priority);
            if (target != slot) {
                this.moveSlot(track, slot, target);
            }
        }

        return timer;
    }

    public final void tickAll(int step) {
        for(int track = 0; track < this.trackCount; ++track) {
            for(int slot = 0; slot < 8; ++slot) {
                EffectAnimation timer;
                // The descending order means the first idle slot ends the running ones.
                if (!(timer = this.timers[track][slot]).isActive()) {
                    break;
                }

                timer.tick(step);
                if (!timer.isActive()) {
                    // A finished effect goes to the last slot and the later ones slide forward one
                    // place; --slot makes the loop look at this index again, which now holds the
                    // next effect.
                    this.moveSlot(track, slot, 7);
                    --slot;
                }
            }
        }

    }

    public final void renderAll(RaceView target) {
        for(int track = 0; track < this.trackCount; ++track) {
            for(int slot = 0; slot < 8; ++slot) {
                EffectAnimation timer;
                if (!(timer = this.timers[track][slot]).isActive()) {
                    break;
                }

                timer.render(target);
            }
        }

    }

    private int indexOf(String name) {
        int found = -1;

        for(int track = 0; track < this.trackCount; ++track) {
            // A null name throws here, because equals is called on it.
            if (this.timers[track][0].state != null && name.equals(this.trackNames[track])) {
                found = track;
                break;
            }
        }

        return found;
    }

    private int findSlot(int track, int priority, boolean after) {
        EffectAnimation[] slots = this.timers[track];
        if (priority > slots[0].active) {
            return 0;
        } else if (priority < slots[7].active) {
            // 8 means the priority is below every slot, past the end of the array.
            return 8;
        } else {
            // binary search over the slots, which are kept in descending order
            int low = 0;
            int high = 7;

            while(high - low > 1) {
                int mid = low + high >> 1;
                if (after) {
                    if (priority > slots[mid].active) {
                        high = mid;
                    } else {
                        low = mid;
                    }
                } else if (priority <= slots[mid].active) {
                    high = mid;
                } else {
                    low = mid;
                }
            }

            if (after) {
                return high;
            }

            return low;
        }
    }

    /**
     * Rotates one entry: slots between the two indexes shift by one toward from, and the moved
     * timer lands at to. Example: from 2 to 7 moves slots 3 to 7 down to 2 to 6 and puts the moved
     * timer at 7.
     */
    private void moveSlot(int track, int from, int to) {
        EffectAnimation[] slots;
        EffectAnimation moved = (slots = this.timers[track])[from];
        if (from == to) {
            return;
        }

        if (to > from) {
            System.arraycopy(slots, from + 1, slots, from, to - from);
        } else {
            System.arraycopy(slots, to, slots, to + 1, from - to);
        }

        slots[to] = moved;
    }
}
