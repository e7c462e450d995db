/*
 * Holds a dialog's texts either as strings or as string-table ids paired title/titleId,
 * subtitle/subtitleId, footer/leftId and note/rightId. A string that is already set is kept;
 * resolve fills each null string whose id is not -1 from the string table. needsResolve reports
 * whether any such pair is left, so callers can skip opening the stream.
 */
package unnamed;

public final class MenuItem extends StackEntry {
    public int focus;
    public int visible;
    public int titleId;
    public int subtitleId;
    public int leftId;
    public int rightId;
    public String title;
    public String subtitle;
    public String footer;
    public String note;
    public int action;

    public MenuItem() {
        this.reset();
    }

    /**
     * -1 means no id; reset leaves action unchanged.
     */
    public final void reset() {
        this.title = null;
        this.subtitle = null;
        this.footer = null;
        this.note = null;
        this.subtitleId = -1;
        this.titleId = -1;
        this.leftId = -1;
        this.rightId = -1;
        this.focus = 0;
        this.visible = 0;
    }

    public final boolean needsResolve() {
        if (this.title == null && this.titleId != -1) {
            return true;
        } else if (this.subtitle == null && this.subtitleId != -1) {
            return true;
        } else if (this.footer == null && this.leftId != -1) {
            return true;
        } else {
            return this.note == null && this.rightId != -1;
        }
    }

    public final void resolve() {
        // If the stream cannot be opened nothing changes, and needsResolve keeps returning true.
        if (ResourceLoader.openStream()) {
            if (this.title == null && this.titleId != -1) {
                this.title = ResourceLoader.readString(this.titleId);
            }

            if (this.subtitle == null && this.subtitleId != -1) {
                this.subtitle = ResourceLoader.readString(this.subtitleId);
            }

            if (this.footer == null && this.leftId != -1) {
                this.footer = ResourceLoader.readString(this.leftId);
            }

            if (this.note == null && this.rightId != -1) {
                this.note = ResourceLoader.readString(this.rightId);
            }

            ResourceLoader.closeStream();
        }
    }
}
