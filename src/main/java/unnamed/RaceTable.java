/*
 * Loads the race list from the "races" text resource through the shared AssetManager and answers
 * lookups by kind and index. The constructor makes the newest instance the one getInstance
 * returns. Each row holds three strings, an int and a fourth string; the getters expose the label
 * as track name, the path as image, the name as id and the int as lap count.
 */
package unnamed;

import java.io.DataInputStream;

public final class RaceTable {
    public int raceCount;
    public LabelInfo[] raceList;
    /**
     * Set by the constructor; null until a RaceTable is built.
     */
    private static RaceTable instance;

    public static RaceTable getInstance() {
        return instance;
    }

    public RaceTable() {
        instance = this;
    }

    public final boolean loadRaces() {
        boolean loaded;
        if (!(loaded = loadRaceFile("races", this.raceCount, raceList, 1))) {
            return false;
        }
        return true;
    }

    private boolean loadRaceFile(String name, int count, LabelInfo[] entries, int flag) {
        AssetManager assets;
        DataInputStream stream;
        // A missing resource fails before any field changes.
        if ((stream = (assets = AssetManager.getInstance()).openResource(name, "txt")) == null) {
            return false;
        }
        // The first int is read and dropped; the second is the row count.
        assets.readInt();
        int raceTotal;
        LabelInfo[] newEntries = new LabelInfo[raceTotal = assets.readInt()];
        if (name.equals("races")) {
            this.raceCount = raceTotal;
            // The fields point at the new array before rows are read, so a failure partway leaves
            // raceCount rows with the unread tail still null.
            raceList = newEntries;
        }
        // One builder is reused for every string; each readString is limited to 63 bytes, and a 0
        // result counts as failure and closes the resource.
        ByteStringBuilder line = new ByteStringBuilder(64);
        int group = -1;
        for (int row = 0; row < raceTotal; row++) {
            newEntries[row] = new LabelInfo();
            LabelInfo entry = newEntries[row];
            int readLabel;
            if ((readLabel = assets.readString(line, 63)) == 0) {
                assets.closeResource();
                return false;
            }
            // toString copies the bytes into a new String, so reset can rewind the builder for the
            // next field.
            entry.label = line.toString();
            if (entry.label == null) {
                return false;
            }
            line.reset();
            int readPath;
            if ((readPath = assets.readString(line, 63)) == 0) {
                assets.closeResource();
                return false;
            }
            entry.path = line.toString();
            if (entry.path == null) {
                return false;
            }
            line.reset();
            int readName;
            if ((readName = assets.readString(line, 63)) == 0) {
                assets.closeResource();
                return false;
            }
            entry.name = line.toString();
            if (entry.name == null) {
                return false;
            }
            line.reset();
            if (group == -1 || !newEntries[row - 1].name.equals(entry.name)) {
                group++;
            }
            // The int between the name and the tip becomes index, which getLaps returns.
            entry.index = assets.readInt();
            int readTip;
            if ((readTip = assets.readString(line, 63)) == 0) {
                assets.closeResource();
                return false;
            }
            entry.tip = line.toString();
            if (entry.tip == null) {
                return false;
            }
            line.reset();
        }
        assets.closeResource();
        return true;
    }

    /**
     * Only kind 0 is backed by raceList; any other kind yields null.
     */
    private LabelInfo getRace(int kind, int index) {
        switch (kind) {
            case 0: {
                return raceList[index];
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Reports raceCount for kind 0 and 0 for any other kind.
     */
    public final int getRaceCount(int kind) {
        int count;
        switch (kind) {
            case 0: {
                count = this.raceCount;
                break;
            }
            default: {
                count = 0;
                break;
            }
        }
        int result;
        return result = count;
    }

    public final String getTrackName(int kind, int index) {
        LabelInfo entry;
        return (entry = getRace(kind, index)).label;
    }

    public final int getLaps(int kind, int index) {
        LabelInfo entry;
        return (entry = getRace(kind, index)).index;
    }

    public final String getTrackId(int kind, int index) {
        LabelInfo entry;
        return (entry = getRace(kind, index)).name;
    }

    public final String getTrackImage(int kind, int index) {
        LabelInfo entry;
        return (entry = getRace(kind, index)).path;
    }
}
