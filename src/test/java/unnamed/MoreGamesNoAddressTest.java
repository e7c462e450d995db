package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * MoreGames_Impl wap without an address shows no entry.
 */
public class MoreGamesNoAddressTest {
    @Test
    public void theMenuHasNoStoreEntry() {
        GameScreen screen = Phone.start("src/test/resources/moregames-nouri.jad");
        Phone.waitForTop(7);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(0);
        ListControl menu = (ListControl) screen.gameLoop.getScreen(0);
        assertEquals(6, menu.itemCount);
        assertEquals("Exit", menu.items[5]);
    }
}
