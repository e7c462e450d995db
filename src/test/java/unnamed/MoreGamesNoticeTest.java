package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * MoreGames_Impl wapstatic without an address falls back to the static notice, which only goes
 * back.
 */
public class MoreGamesNoticeTest {
    @Test
    public void theEntryShowsTheNotice() {
        GameScreen screen = Phone.startAtMainMenu("src/test/resources/moregames-wapstatic.jad");
        ListControl menu = (ListControl) screen.screenStack.getScreen(0);
        assertEquals("More Games", menu.items[5]);
        menu.setSelected(5);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(7);
        MenuItem dialog = (MenuItem) screen.screenStack.getEntry(7);
        assertEquals(75, dialog.subtitleId);
        assertEquals(-1, dialog.leftId);
        Phone.press(Phone.BACK);
        Phone.waitForTop(0);
    }
}
