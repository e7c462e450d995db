/*
 * Holds a resource id and the offset and length of its bytes, counted from the end of the index
 * table.
 */
package unnamed;

public final class ResourceEntry {
    public short resId;
    public short dataOffset;
    public short dataLength;

    public ResourceEntry() {}
}
