/*
 * Keeps an int bit set that callers change with addFlags and clearFlags. The constructor and
 * refreshSize query memory and screen size but discard every result, so the flags field holds all
 * the state.
 */
package unnamed;

public final class DeviceFlags {
    public int flags;

    public DeviceFlags(GameScreen gameScreen) {
        Runtime rt;
        this.flags = 0;
        rt = Runtime.getRuntime();
        rt.totalMemory();
        rt.freeMemory();
        if (gameScreen != null) {
            gameScreen.getWidth();
            gameScreen.getHeight();
        }
        resetFlags();
    }

    public final void refreshSize(GameScreen gameScreen) {
        if (gameScreen != null) {
            gameScreen.getWidth();
            gameScreen.getHeight();
        }
    }

    public final void addFlags(int extraFlags) {
        flags |= extraFlags;
    }

    public final void clearFlags(int clearedFlags) {
        // Clears only the bits set in clearedFlags; e.g. flags 0b1011 with clearedFlags 0b0010
        // leaves 0b1001.
        flags &= ~clearedFlags;
    }

    private void resetFlags() {
        this.flags = 0;
    }
}
