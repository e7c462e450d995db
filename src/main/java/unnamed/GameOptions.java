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
    public boolean vibration;
    /** set once options were loaded from the store or chosen. */
    public boolean initialized;
    /** race table kind. */
    public int raceKind;
    /** race index in the table. */
    public int raceIndex;
    /** the player's driver. */
    public int driverIndex;
    /** laps row of the race setup: 8, 16, 32 or the race's own. */
    public int lapsRow;
    /** lap count. */
    public int lapCount;
    /** difficulty 0 to 2. */
    public int difficulty;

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
        vibration = true;
        initialized = false;
        raceKind = 0;
        raceIndex = 0;
        driverIndex = 0;
        lapsRow = 0;
        lapCount = 8;
        difficulty = 1;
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
            vibration = in.readBoolean();
            raceKind = in.readInt();
            raceIndex = in.readInt();
            driverIndex = in.readInt();
            lapsRow = in.readInt();
            lapCount = in.readInt();
            difficulty = in.readInt();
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
            out.writeBoolean(vibration);
            out.writeInt(raceKind);
            out.writeInt(raceIndex);
            out.writeInt(driverIndex);
            out.writeInt(lapsRow);
            out.writeInt(lapCount);
            out.writeInt(difficulty);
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
    public final void prepareQuickRace() {
        RaceTable races = RaceTable.getInstance();
        raceKind = 0;
        if (raceIndex < 0 || raceIndex >= races.getRaceCount(raceKind)) {
            raceIndex = 0;
        }
        if (driverIndex < 0 || driverIndex >= DriverList.getInstance().driverCount) {
            driverIndex = 0;
        }
        lapCount = lapsRow >= 0 && lapsRow < 3 ? 8 << lapsRow : races.getLaps(raceKind, raceIndex);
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
