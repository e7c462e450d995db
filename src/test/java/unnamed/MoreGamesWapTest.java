/*
 * Starts from a JAD with a store address. The More Games entry, sixth of seven, opens dialog 76,
 * which BACK declines and SELECT accepts, after which the MIDlet's context must be gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * MoreGames_Impl wap with an address: the entry asks; No stays, Yes opens the address and ends
 * the MIDlet.
 */
public class MoreGamesWapTest {
    @Test
    public void theEntryAsksThenOpensTheAddressAndEnds() {
        GameScreen screen = Phone.startAtMainMenu("src/test/resources/moregames-wap.jad");
        ListControl menu = (ListControl) screen.screenStack.getScreen(0);
        assertEquals(7, menu.itemCount);
        assertEquals("More Games", menu.items[5]);
        menu.setSelected(5);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(7);
        MenuItem dialog = (MenuItem) screen.screenStack.getEntry(7);
        assertEquals(76, dialog.subtitleId);
        // BACK answers No and the selection stays on More Games, so SELECT asks again.
        Phone.press(Phone.BACK);
        Phone.waitForTop(0);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(7);
        // Keys go straight to the screen, since Phone.press also waits for further frames; here
        // only the end of the MIDlet is awaited.
        screen.keyPressed(Phone.SELECT);
        screen.keyReleased(Phone.SELECT);
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(Phone.midlet) == null;
            }
        });
    }
}
