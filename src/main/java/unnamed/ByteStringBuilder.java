/*
 * Builds text as bytes in a growable array, one byte per char, so it can be padded or edited in
 * place and then turned into a String. Every append calls ensureCapacity before writing past
 * length, and reset only rewinds length so the same array is reused.
 */
package unnamed;

public final class ByteStringBuilder {
    /**
     * Public so callers can read the bytes directly; only the first length bytes are meaningful.
     */
    public byte[] data;
    public int length;
    private int capacity;

    public ByteStringBuilder(int capacity) {
        data = new byte[capacity];
        length = 0;
        this.capacity = capacity;
    }

    /**
     * Starts with no array; the first append allocates one, since capacity 0 is below any required
     * size.
     */
    public ByteStringBuilder() {
        data = null;
        length = 0;
        capacity = 0;
    }

    /**
     * Grows to exactly the required size, not geometrically, so once full each single-byte append
     * reallocates and copies.
     */
    private final void ensureCapacity(int required) {
        if (required > capacity) {
            byte[] old = data;
            data = new byte[required];
            capacity = required;
            for (int i = 0; i < length; i++) {
                data[i] = old[i];
            }
        }
    }

    public final String toString() {
        // Decodes the bytes with the platform default charset.
        return new String(data, 0, length);
    }

    public final void reset() {
        length = 0;
    }

    public final void appendChar(char ch) {
        ensureCapacity(length + 1);
        // Keeps only the low 8 bits of the char.
        data[length++] = (byte) ch;
    }

    public final void appendString(String s) {
        int count = s.length();
        ensureCapacity(length + count);
        for (int i = 0; i < count; i++) {
            data[length++] = (byte) s.charAt(i);
        }
    }

    // Appends a decimal number right-aligned to the given width, padded with pad.
    public final void appendInt(int value, int width, char pad) {
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        int digits = 1;
        // Counts digits by comparing against growing powers of ten; 0 counts as one digit.
        for (int p = 10; p <= value; p *= 10) {
            digits++;
        }
        int padCount;
        if ((padCount = width - digits) < 0) {
            padCount = 0;
        }
        // The sign takes a byte beyond width: 42 with width 5 adds 5 bytes ("   42"), but -42 adds
        // 6.
        int newLength = length + digits + padCount + (negative != 0 ? 1 : 0);
        ensureCapacity(newLength);
        length = newLength;
        // Fills backwards from the new end, so digits come out least significant first.
        int pos = length - 1;
        for (; digits > 0; digits--) {
            byte[] buf = data;
            int idx = pos;
            pos = idx - 1;
            buf[idx] = (byte) (value % 10 + 48);
            value /= 10;
        }
        // With pad ' ' the sign sits right before the digits ("  -7" for -7, width 3); with pad
        // '0' it waits until the padding is written so it lands first ("-007").
        if (negative == 1 && pad != '0') {
            byte[] buf = data;
            int idx = pos;
            pos = idx - 1;
            buf[idx] = 45;
            negative = 0;
        }
        while (true) {
            int check = padCount;
            padCount = check - 1;
            if (check <= 0) {
                break;
            }
            byte[] buf = data;
            int idx = pos;
            pos = idx - 1;
            buf[idx] = (byte) pad;
        }
        if (negative == 1) {
            data[pos] = 45;
        }
    }

    // Replaces the first occurrence of the given character with the string.
    public final void replaceChar(char pad, String s) {
        int count;
        // Chars are cut to bytes as in appendString.
        byte[] bytes = new byte[count = s.length()];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        int pos = 0;
        int scan = 0;
        // Finds the first byte equal to pad; with no match the builder is left unchanged.
        for (; scan < length && data[pos] != pad; pos++, scan++) {
        }
        if (pos >= length) {
            return;
        }
        // Example: "a%b" with pad '%' and "xy" moves "b" from index 2 to 3, writes "xy" at 1 and
        // gives "axyb", length 4.
        ensureCapacity(length + count - 1);
        // Moves the tail after the match right by count - 1 (left for an empty string) before the
        // replacement is copied in.
        System.arraycopy(data, pos + 1, data, pos + count, length - pos - 1);
        System.arraycopy(bytes, 0, data, pos, count);
        length += count - 1;
    }
}
