/*
 * Plain holder of a name, label, path, tip and index, with no behavior.
 */
package unnamed;

public final class LabelInfo {
    public String name;
    public String label;
    public String path;
    public String tip;
    public int index;
}
