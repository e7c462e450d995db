/*
 * Reads a packed resource with the "st" extension: a short entry count, then six-byte records of
 * id, offset and length, then the data. open parses that index into static state and closes the
 * file. openStream must reopen the file before readString; readEntry then rewinds, skips the
 * header plus the entry offset, and reads the entry's bytes. closeStream releases the resource
 * through the shared AssetManager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceLoader {
    private static ResourceLoader instance;
    private static short entryCount;
    private static int dataOffset;
    private static ResourceEntry[] entries;
    private static DataInputStream stream;
    private static AssetManager assets;
    private static String resourceName;

    /**
     * readEntry always skips from the start of the file, so the stream is first moved back to the
     * beginning. If mark/reset is unsupported or reset fails, the resource is closed and reopened
     * by name.
     */
    private static void rewindStream() throws IOException {
        boolean rewound = false;
        if (stream != null) {
            if (stream.markSupported()) {
                try {
                    stream.reset();
                    rewound = true;
                } catch (IOException ex) {
                    // reset failed; the stream is reopened below
                }
            }
            if (!rewound) {
                assets.closeResource();
                stream = assets.openResource(resourceName, "st");
            }
        }
    }

    public ResourceLoader() {
        instance = this;
    }

    public static boolean open(String name, AssetManager manager) {
        assets = manager;
        resourceName = new String(name);
        stream = assets.openResource(name, "st");
        if (stream == null) {
            return false;
        }
        try {
            entryCount = stream.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        // Starts at 2 for the count short and grows by 6 per record, so it ends as the header's
        // byte length; e.g. 3 entries give 20.
        dataOffset = 2;
        entries = new ResourceEntry[entryCount];
        try {
            for (int i = 0; i < entryCount; i++) {
                entries[i] = new ResourceEntry();
                entries[i].resId = stream.readShort();
                entries[i].dataOffset = stream.readShort();
                entries[i].dataLength = stream.readShort();
                dataOffset += 6;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        assets.closeResource();
        return true;
    }

    public static boolean openStream() {
        stream = assets.openResource(resourceName, "st");
        if (stream == null) {
            return false;
        }
        return true;
    }

    private static byte[] readEntry(int resId) {
        boolean hasEntry = false;
        int targetIndex = 0;
        // Linear search for the first entry with a matching id; an unknown id returns null without
        // touching the stream.
        for (int i = 0; i < entryCount; i++) {
            if (entries[i].resId == resId) {
                targetIndex = i;
                hasEntry = true;
                break;
            }
        }
        if (!hasEntry) {
            return null;
        }
        byte[] data = null;
        try {
            rewindStream();
            data = new byte[entries[targetIndex].dataLength];
            // Entry offsets are relative to the end of the index, so the header length is added.
            // If the read fails after allocation, the error is printed and the array is returned
            // as far as it was filled.
            stream.skipBytes(dataOffset + entries[targetIndex].dataOffset);
            stream.readFully(data, 0, entries[targetIndex].dataLength);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String readString(int resId) {
        byte[] bytes = readEntry(resId);
        // The bytes are decoded with the platform default charset.
        String value = new String(bytes);
        return value;
    }

    public static boolean closeStream() {
        assets.closeResource();
        return true;
    }
}
