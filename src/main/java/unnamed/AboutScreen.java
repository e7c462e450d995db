/*
 * Runs in stages keyed on dt and returns a loading percentage. At dt 0 it reports 5. Below 25 it
 * loads the "about" text into the menu entry at stack index 7. After that it hands paging to the
 * base class and feeds back the base class's previous result. Every stage ticks and draws the
 * loading bar.
 */
package unnamed;

import java.io.DataInputStream;

public final class AboutScreen extends PagedTextScreen
{
    private int prevResult;

    public final int run(GameScreen parent, int x, int y, int dt)
    {
        MenuItem menuItem = (MenuItem)parent.screenStack.getEntry(7);
        int progress;

        if (dt == 0)
        {
            progress = 5;
        }
        else if (dt < 25)
        {
            AssetManager assets = AssetManager.getInstance();
            DataInputStream titleStream = assets.openResource("about", "txt");

            if (titleStream == null)
            {
                return -1;
            }

            menuItem.title = null;
            ByteStringBuilder textBuffer = new ByteStringBuilder(6145);

            assets.readString(textBuffer, 6144);
            assets.closeResource();
            // Each '^' in the text is replaced with the MIDlet-Version application property.
            textBuffer.replaceChar('^', parent.game.getAppProperty("MIDlet-Version"));
            menuItem.subtitle = textBuffer.toString();
            menuItem.focus = 1;
            menuItem.visible = 1;
            progress = 25;
            prevResult = 0;
        }
        else
        {
            prevResult = super.run(parent, x, y, prevResult);
            // Maps the base class's 0–100 onto 25–100. For example, 40 gives 25 + 40 * 75 / 100 =
            // 55.
            progress = prevResult == 100 ? 100 : 25 + prevResult * 75 / 100;
        }

        LoadingBar bar;
        (bar = LoadingBar.getInstance()).tick(progress);
        bar.draw();
        return progress;
    }
}
