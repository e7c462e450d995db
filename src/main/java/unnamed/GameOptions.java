package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's options and race setup, kept between runs as one record of the "options" record
 * store.
 */
public final class GameOptions {
    private static final String STORE_NAME = "options";
    private static GameOptions instance;
    /** sound volume, 0 or 255. */
    public int volume;
    /** vibration on. */
    public boolean soundEnabled;
    /** set once options were loaded from the store or chosen. */
    public boolean initialized;
    /** race table kind. */
    public int frame;
    /** race index in the table. */
    public int randomOffset;
    /** the player's driver. */
    public int courseIndex;
    /** laps row of the race setup: 8, 16, 32 or the race's own. */
    public int round;
    /** lap count. */
    public int phase;
    /** difficulty 0 to 2. */
    public int selection;

    public GameOptions() {
        instance = this;
    }

    public static GameOptions getInstance() {
        return instance;
    }

    /**
     * Sets the defaults, then reads the stored options over them.
     */
    public final void initialize() {
        volume = 255;
        soundEnabled = true;
        initialized = false;
        frame = 0;
        randomOffset = 0;
        courseIndex = 0;
        round = 0;
        phase = 8;
        selection = 1;
        load();
    }

    /**
     * Returns false, and keeps the values, when nothing is stored yet.
     */
    public final boolean load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            volume = in.readInt();
            soundEnabled = in.readBoolean();
            frame = in.readInt();
            randomOffset = in.readInt();
            courseIndex = in.readInt();
            round = in.readInt();
            phase = in.readInt();
            selection = in.readInt();
            initialized = true;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    public final boolean saveOptions() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(volume);
            out.writeBoolean(soundEnabled);
            out.writeInt(frame);
            out.writeInt(randomOffset);
            out.writeInt(courseIndex);
            out.writeInt(round);
            out.writeInt(phase);
            out.writeInt(selection);
            byte[] record = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Readies a quick race from the stored setup: the race and driver are kept inside the loaded
     * tables and the lap count follows the laps row, as the race setup screen sets it.
     */
    public final void openMenu() {
        RaceTable races = RaceTable.getInstance();
        frame = 0;
        if (randomOffset < 0 || randomOffset >= races.getRaceCount(frame)) {
            randomOffset = 0;
        }
        if (courseIndex < 0 || courseIndex >= DriverList.getInstance().driverCount) {
            courseIndex = 0;
        }
        phase = round >= 0 && round < 3 ? 8 << round : races.getLaps(frame, randomOffset);
        initialized = true;
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
