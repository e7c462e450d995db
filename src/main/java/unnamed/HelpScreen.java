/*
 * Builds the help menu over repeated calls to run, which works as a staged loader: the progress
 * passed in picks the next step and the returned value is the new progress shown on the loading
 * bar. Progress goes to 10, then the list base is set up at 50, the "help" resource is opened and
 * the arrays sized at 60, one title and body are read per call until 90, and the menu is built at
 * 100; -1 reports failure. Choosing an entry puts its title and body in the shared dialog entry 7
 * and shows it, and the back keys pop the screen.
 */
package unnamed;

import java.io.DataInputStream;

public final class HelpScreen extends ListControl {
    private DataInputStream reader;
    private int index;
    /**
     * Entry count read from the resource; copied into itemCount only when the menu is built.
     */
    private int itemCount2;
    private String[] titles;
    private String[] bodies;
    private Bitmap header;

    public final int run(GameScreen view, int width, int height, int progress) {
        AssetManager assets = AssetManager.getInstance();
        super.screen = view;
        LoadingBar titleBar = LoadingBar.getInstance();
        if (progress == 0) {
            progress = 10;
        } else {
            if (progress < 50) {
                // Any progress from 1 to 49 sets up the list base with progress 0.
                super.run(view, width, height, 0);
                progress = 50;
            } else {
                if (progress == 50) {
                    this.reader = assets.openResource("help", "txt");
                    if (this.reader == null) {
                        return -1;
                    }

                    // The first integer is the entry count, which sizes both arrays; each later
                    // call fills the entry at index.
                    this.itemCount2 = assets.readInt();
                    this.index = 0;
                    int count = this.itemCount2;
                    this.titles = new String[count];
                    this.bodies = new String[count];
                    progress = 60;
                } else {
                    if (progress >= 60 && progress < 90) {
                        if (!this.readEntry(assets)) {
                            return -1;
                        }

                        // Completion is decided by index, not progress, so even when the per-entry
                        // step comes out as 0 the reading still ends after the last entry.
                        if (this.index >= this.itemCount2) {
                            progress = 90;
                            assets.closeResource();
                        } else {
                            // The step is 30 divided by the entry count in fixed point, turned
                            // back into an int, so the 60 to 90 band is spread over the entries.
                            progress += FixedMath.toInt(FixedMath.div(FixedMath.toFixed(30), FixedMath.toFixed(this.itemCount2)));
                        }
                    } else {
                        this.buildMenu();
                        progress = 100;
                    }
                }
            }
        }

        titleBar.tick(progress);
        titleBar.draw();
        return progress;
    }

    private final boolean readEntry(AssetManager assets) {
        // A title is a fixed field of 64 characters; a body is preceded by its length.
        ByteStringBuilder titleBuffer = new ByteStringBuilder(64);
        assets.readString(titleBuffer, 64);
        this.titles[this.index] = titleBuffer.toString();
        int length = assets.readInt();
        ByteStringBuilder bodyBuffer = new ByteStringBuilder(length);
        assets.readString(bodyBuffer, length);
        this.bodies[this.index] = bodyBuffer.toString();
        ++this.index;
        return true;
    }

    private final void buildMenu() {
        Painter painter = RendererHolder.getRenderer();
        AssetManager assets = AssetManager.getInstance();
        super.itemCount = this.itemCount2;
        super.selectedIndex = 0;
        String[] labels = new String[super.itemCount];
        // The string table stays open while the caption and key labels are read by id, and is
        // closed at the end.
        ResourceLoader.openStream();

        int i;
        for(i = 0; i < super.itemCount; ++i) {
            labels[i] = this.titles[i];
        }

        String caption = ResourceLoader.readString(24);
        this.header = painter.loadImage(assets, "title");
        String leftLabel = ResourceLoader.readString(3);
        String rightLabel = ResourceLoader.readString(4);
        // The menu shows the titles; the bodies are kept for the dialog opened on selection.
        super.setContentAuto(super.itemCount, labels, caption, true, true, leftLabel, rightLabel);
        this.setSelected(0);
        ResourceLoader.closeStream();
    }

    public final boolean handleEvent(Message message) {
        boolean handled = false;
        super.handleEvent(message);
        switch (message.type) {
            case 2: {
                StateStack stack = StateStack.getInstance();
                KeyReleaseMessage input;
                (input = KeyReleaseMessage.getInstance()).load((StateBuffer)message);
                switch (input.value) {
                    case 1024:
                    case 1048576:
                        MenuItem item;
                        (item = (MenuItem)stack.getEntry(7)).title = this.titles[super.selectedIndex];
                        item.subtitle = this.bodies[super.selectedIndex];
                        item.focus = 1;
                        item.visible = 1;
                        stack.requestPeek(7, 0);
                        break;
                    case 2048:
                    case 524288:
                        super.screen.screenStack.requestPop(0);
                        break;
                    default:
                        // Unrecognized keys return false so the caller can handle them.
                        return handled;
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        // handled is true only after one of the two recognized key groups.
        return handled;
    }
}
