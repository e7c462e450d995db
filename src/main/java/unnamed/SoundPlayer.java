package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One MMAPI player holding the sound last loaded. Where the host refuses a sound it stays silent:
 * slot keeps -1 and play does nothing.
 */
public final class SoundPlayer implements PlayerListener {
    /** id of the loaded sound, -1 for none. */
    public int slot = -1;
    /** priority of the sound playing, 0 once it ended. */
    public int priority;
    public int volumeLevel;
    private Player player;

    public final boolean load(int id, InputStream stream, String contentType) {
        release();
        if (stream == null) {
            return false;
        }
        try {
            player = Manager.createPlayer(stream, contentType);
            player.addPlayerListener(this);
            player.prefetch();
            slot = id;
            return true;
        } catch (Exception e) {
            player = null;
            return false;
        }
    }

    public final void play(int priority, int startMillis, int token) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(startMillis * 1000L);
            player.start();
            this.priority = priority;
        } catch (Exception e) {
            this.priority = 0;
        }
    }

    /**
     * level and master both run 0 to 255; the player gets their product on its 0 to 100 scale.
     */
    public final void setVolume(int level, int master) {
        volumeLevel = level;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level * master * 100 / (255 * 255));
            }
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
        priority = 0;
    }

    public final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
        slot = -1;
        priority = 0;
    }

    public final void playerUpdate(Player source, String event, Object data) {
        if (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event)) {
            priority = 0;
        }
    }
}
