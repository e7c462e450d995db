/*
 * Reads resources bundled on the classpath and parses them as a small text format. openResource
 * builds an absolute path from folder, an optional subFolder, the name and the extension, and
 * keeps the opened stream in one shared field. readInt, readFixed and readString then take tokens
 * from that stream in order, and closeResource releases it. All three parsers read through one
 * byte reader that drops comments running from ';' to the end of the line.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads assets bundled with the jar. */
public final class AssetManager {
    /**
     * Folder of files inside the jar. */
    public String folder = "";
    private String subFolder = "";
    private StringBuffer pathBuffer = new StringBuffer(64);

    /**
     * Stream from the latest successful openResource, shared by every read method, so reads of one
     * resource must finish before another is opened.
     */
    private DataInputStream input;
    /**
     * Set by each constructor call, so getInstance returns the newest instance, or null before any
     * exists.
     */
    private static AssetManager instance = null;

    public static AssetManager getInstance() {
        return instance;
    }

    public AssetManager() {
        instance = this;
    }

    /**
     * With folder "data", name "track" and ext "txt" the result is "/data/track.txt"; the leading
     * slash makes the lookup start at the classpath root.
     */
    private void buildPath(StringBuffer path, String name, String ext) {
        path.setLength(0);
        path.append('/');
        path.append(folder);
        path.append('/');
        if (subFolder.length() > 0) {
            path.append(subFolder);
            path.append('/');
        }
        path.append(name);
        path.append('.');
        path.append(ext);
    }

    /**
     * Return the size of the resource. */
    public final int getResourceSize(String name, String ext) {
        // This opens into the shared input field and closes it below, so a stream the caller had
        // open is gone afterwards; a missing resource gives 0.
        if (openResource(name, ext) == null)
            return 0;

        int size = 0;
        try {
            // The size is what available() reports for the new stream, or 0 if that call throws.
            size = input.available();
        } catch (IOException e) {
        }
        closeResource();

        return size;
    }

    /**
     * Open resource 'name.ext'. */
    public final DataInputStream openResource(String name, String ext) {
        buildPath(pathBuffer, name, ext);
        pathBuffer.toString();
        Class self = getClass();
        InputStream stream = self.getResourceAsStream(pathBuffer.toString());

        // On a missing resource, input keeps its previous stream.
        if (stream == null)
            return null;

        input = new DataInputStream(stream);
        return input;
    }

    /**
     * Close resource. */
    public final void closeResource() {
        // The read methods need openResource() to be called first.
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        input = null;
    }

    /**
     * Reads the next byte, skipping comments from ';' to the end of the line. */
    private byte readSignificantByte() throws IOException {
        boolean skipLine = false;
        boolean endOfLine = false;
        byte value;

        // A newline is still returned after a comment, so line ends keep working as separators,
        // while ';' and the rest of its line never reach the caller. At end of stream readByte
        // throws, which is what stops the parsers.
        do {
            value = input.readByte();
            switch (value) {
                case ';':
                    skipLine = true;
                    break;
                case '\n':
                    skipLine = false;
                    endOfLine = true;
                    break;
                default:
                    if (!skipLine)
                        endOfLine = true;
                    break;
            }
        } while (!endOfLine);

        return value;
    }

    /**
     * Read an integer value from stream. */
    public final int readInt() {
        int number = 0;
        boolean isNegative = false;
        byte value = ' ';

        try {
            // Skips to the first digit or '-', then reads digits until a non-digit, which is
            // consumed. For "; x\n -42," the comment is dropped, '-' sets the sign, 4 and 2 give
            // 42 and ',' ends it, returning -42. A zero byte before any number returns 0.
            do {
                if ((value >= '0' && value <= '9') || value == '-') {
                    boolean needFirstChar = true;
                    // After a '-', the next byte is read before the digit check; if that byte is
                    // not a digit the result is 0.
                    if (value == '-') {
                        needFirstChar = false;
                        isNegative = true;
                    }

                    while (true) {
                        if (needFirstChar) {
                            if (value < '0' || value > '9')
                                break;
                            number = number * 10 + (value - '0');
                            needFirstChar = false;
                        } else {
                            value = readSignificantByte();
                            needFirstChar = true;
                        }
                    }

                    if (isNegative)
                        number = -number;

                    return number;
                }

                value = readSignificantByte();
            } while (value != 0);

            return 0;
        } catch (IOException ignored) {}

        // Reached when the stream ends, so a number that runs to the end of the resource is still
        // returned with its sign.
        if (isNegative)
            number = -number;

        return number;
    }

    /**
     * Read a 16.16 fixed-point value from stream and return it. */
    public final int readFixed() {
        int whole = 0;
        int fraction = 0;
        int divisor = 0;
        byte value = ' ';
        boolean isNegative = false;
        boolean seenDot = false;
        boolean nextIsInt = true;
        int number = 0;

        try {
            do {
                // Works like readInt, except that '.' may also start a number. Digits before the
                // point build whole; digits after it build fraction while divisor grows tenfold
                // per digit, and a second '.' ends the number.
                if ((!((value >= '0' && value <= '9')
                        || (value == '-') || (value == '.')))) {
                    value = readSignificantByte();
                    continue;
                }

                if (value == '-') {
                    isNegative = true;
                    value = readSignificantByte();
                }

                if (value != '.') {
                    nextIsInt = true;
                } else {
                    nextIsInt = false;
                }

                while (true) {
                    if (!nextIsInt) {
                        // Decimal point: digits after it go to the fraction.
                        seenDot = true;
                        divisor = 1;
                        value = readSignificantByte();
                        nextIsInt = true;
                        continue;
                    }

                    if (value < '0' || value > '9') {
                        break;
                    }

                    if (!seenDot)
                        whole = whole * 10 + (value - '0');
                    else {
                        fraction = fraction * 10 + (value - '0');
                        divisor *= 10;
                    }
                    value = readSignificantByte();
                    if ((value != '.') || seenDot)
                        nextIsInt = true;
                    else
                        nextIsInt = false;
                }

                // For "1.5": whole 1, fraction 5, divisor 10, so 65536 + 327680 / 10 = 98304,
                // which is 1.5 in 16.16.
                number = whole << 16;
                if (divisor > 0) {
                    number += (fraction << 16) / divisor;
                }

                if (isNegative)
                    number = -number;

                return number;
            } while (value != 0);

            return 0;
        } catch (IOException e) {
        }

        // End of stream in the middle of a number still yields the value parsed so far.
        number = whole << 16;
        if (divisor > 0) {
            number += (fraction << 16) / divisor;
        }

        if (isNegative)
            number = -number;

        return number;
    }

    /**
     * Read a token from stream into text, either up to the next ',' or
     * enclosed in '{' and '}', and return its length. */
    public final int readString(ByteStringBuilder text, int maxLength) {
        text.reset();

        boolean inString = false;
        int length = 0;
        char ch = ' ';

        try {
            do {
                // ch starts as ' ', so the first pass jumps to the loop test, which reads the
                // first significant byte; whitespace and commas before a token are skipped.
                if ((ch <= ' ') || (ch == ','))
                    continue;

                // Inside braces, bytes are read raw, so spaces, ';' and newlines become part of
                // the text.
                if (ch == '{') {
                    inString = true;
                    ch = (char) input.readByte();
                }

                // A bare token ends at any byte up to ' ' or at ','; a braced one ends at '}'. The
                // ending byte is consumed but not stored, and maxLength cuts the token early. "
                // hello, world" gives "hello" with length 5.
                while ((ch > ' ') || inString) {
                    text.appendChar(ch);
                    ++length;
                    ch = inString ? (char) input.readByte() : (char) readSignificantByte();

                    if ((inString && (ch == '}'))
                            || (!inString && (ch == ','))
                            || (length == maxLength)) {
                        break;
                    }
                }
                return length;
            } while ((ch = (char) readSignificantByte()) != 0);

            return 0;
        } catch (IOException ignored) {
        }

        // End of stream returns the length gathered so far, with the partial token left in text.
        return length;
    }
}
