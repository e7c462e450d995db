/*
 * Starts from a JAD that sets MoreGames_Impl to wap without an address, and checks that the main
 * menu keeps six entries with Exit last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * MoreGames_Impl wap without an address shows no entry.
 */
public class MoreGamesNoAddressTest {
    @Test
    public void theMenuHasNoStoreEntry() {
        GameScreen screen = Phone.startAtMainMenu("src/test/resources/moregames-nouri.jad");
        ListControl menu = (ListControl) screen.screenStack.getScreen(0);
        assertEquals(6, menu.itemCount);
        assertEquals("Exit", menu.items[5]);
    }
}
