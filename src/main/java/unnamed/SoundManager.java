/*
 * Plays registered MIDI resources on a background thread. register checks that a name's "mid"
 * resource opens, then stores the name and id in parallel arrays. play validates a request, writes
 * it into fields under the object's monitor, and calls notify. run waits while state is 0; for
 * state 1 it reloads the SoundPlayer only when the id differs from the loaded one, then applies
 * volume and starts playback. init must run first, since it creates the arrays, the player and the
 * worker thread; vibration goes to the Display and depends on a flag.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;

public final class SoundManager implements Runnable {
    private String[] names;
    private int[] ids;
    private int capacity;
    private int state;
    private int requestedId;
    private int requestedLoops;
    private int requestedVolume;
    private int requestedPan;
    private int pendingSlot;
    private int pendingToken;
    private SoundPlayer player;
    private Thread thread;
    private int vibrationEnabled;
    private Display display;
    private int volume;
    private int nextToken;

    public SoundManager(Display display) {
        this.display = display;
    }

    /**
     * Master volume starts at 255 and tokens at 1. The thread is started first, then its priority
     * is lowered to 1, the minimum.
     */
    public final boolean init(int capacity) {
        volume = 255;
        this.capacity = capacity;
        ids = new int[this.capacity];
        names = new String[this.capacity];
        nextToken = 1;
        player = new SoundPlayer();
        thread = new Thread(this);
        thread.start();
        thread.setPriority(1);
        return true;
    }

    public final void stop() {
        stopPlayer();
    }

    public final void setVolume(int volume) {
        this.volume = volume;
        // A slot above -1 means a sound is loaded, so the new master volume is applied at once,
        // together with the player's stored level.
        if (player != null && player.slot > -1) {
            player.setVolume(player.volumeLevel, this.volume);
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    public final boolean register(int id, AssetManager am, String name) {
        am.openResource(name, "mid");
        am.closeResource();
        DataInputStream stream = am.openResource(name, "mid");
        if (stream == null) {
            return false;
        }
        am.closeResource();
        // findFreeSlot grows both arrays by 8 when they are full. Registering an id twice takes a
        // second slot, and indexOf finds the first one.
        int slot = findFreeSlot();
        names[slot] = name;
        ids[slot] = id;
        return true;
    }

    public final void unregister(int id) {
        // If the removed id is the one loaded in the player, the player is released first. Only
        // the first slot holding the id is cleared, and its id is set to 0, which findFreeSlot
        // treats as free.
        if (player != null && player.slot == id) {
            player.release();
        }
        int slot = indexOf(id, 0);
        if (slot != -1) {
            names[slot] = null;
            ids[slot] = 0;
        }
    }

    /**
     * Returns 0 without queuing when master volume or repeats is 0, when the id is unregistered,
     * or when the current player priority is at least the requested one; otherwise it returns a
     * fresh token. In run, priority reaches player.play as its first argument, repeats reaches
     * setVolume, and startMillis reaches play as its second argument.
     */
    public final int play(int id, int priority, int repeats, int startMillis) {
        int slot;
        if (volume == 0 || repeats == 0) {
            return 0;
        }
        if ((slot = indexOf(id, 0)) <= -1) {
            return 0;
        }
        if (player != null && player.priority >= priority) {
            return 0;
        }
        int token = nextToken++;
        // The request fields and state are written under the monitor, and notify wakes run. A
        // second play before run consumes the first overwrites it, so only the latest request
        // plays.
        synchronized (this) {
            state = 1;
            requestedId = id;
            requestedLoops = priority;
            requestedVolume = repeats;
            requestedPan = startMillis;
            pendingSlot = slot;
            pendingToken = token;
            notify();
        }
        return token;
    }

    public final void stopAll() {
        if (player != null && player.slot > -1) {
            player.stop();
        }
    }

    public final void setVibrationEnabled(int enabled) {
        vibrationEnabled = enabled;
    }

    public final void vibrate(int millis) {
        if (vibrationEnabled != 0) {
            display.vibrate(millis);
        }
    }

    public final void run() {
        while (true) {
            // wait is entered only when state is 0, and state is checked under the same monitor
            // that play uses, so a notify sent before the thread waits is not lost. Exceptions,
            // including interruption, are swallowed and the loop continues.
            synchronized (this) {
                try {
                    if (state == 0) {
                        wait();
                    }
                } catch (Exception e) {
                }
            }
            // Consumes the request under the monitor; state returns to 0, so the next pass waits
            // again.
            synchronized (this) {
                switch (state) {
                    case 1:
                        // MIDI data is loaded only when a different id is requested; replaying the
                        // loaded id reuses the player.
                        if (requestedId != player.slot) {
                            player.release();
                            AssetManager am = AssetManager.getInstance();
                            DataInputStream stream = am.openResource(names[pendingSlot], "mid");
                            player.load(requestedId, stream, "audio/midi");
                            am.closeResource();
                        }
                        state = 0;
                        player.setVolume(requestedVolume, volume);
                        player.play(requestedLoops, requestedPan, pendingToken);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scans ids from index from; returns -1 when from is past the end or when no slot matches.
     * Looking up 0 matches an empty slot.
     */
    private final int indexOf(int id, int from) {
        int count = ids.length;
        if (from >= ids.length) {
            return -1;
        }
        for (int i = from; i < count; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first slot whose id is 0. When none is free, both arrays grow by 8 and the old
     * length is returned; e.g. a full 4-slot table grows to 12 and returns 4.
     */
    private int findFreeSlot() {
        int length = ids.length;
        for (int start = 0; start < length; start++) {
            if (ids[start] == 0) {
                return start;
            }
        }
        int[] ints = ids;
        ids = new int[ints.length + 8];
        System.arraycopy(ints, 0, ids, 0, ints.length);
        String[] strs = names;
        names = new String[strs.length + 8];
        System.arraycopy(strs, 0, names, 0, strs.length);
        return length;
    }
}
