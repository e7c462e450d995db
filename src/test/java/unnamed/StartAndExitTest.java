package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start behind both splash screens, the first run's sound question answered Yes, and the exit
 * that ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndExitTest {
    @Test
    public void aStartShowsBothSplashesThenAsksForSound() {
        GameScreen screen = Phone.start();
        assertEquals("ncspl", screen.textBox.name);
        Phone.waitForTop(7);
        MenuItem dialog = (MenuItem) screen.screenStack.getEntry(7);
        assertEquals(142, dialog.subtitleId);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(0);
        assertEquals(255, screen.options.volume);
    }

    @Test
    public void bExitYesEndsTheMidlet() {
        Phone.press(Phone.BACK);
        Phone.waitForTop(7);
        // No settling: the game loop ends with this key.
        Phone.screen.keyPressed(Phone.SELECT);
        Phone.screen.keyReleased(Phone.SELECT);
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(Phone.midlet) == null;
            }
        });
        assertEquals(-1, Phone.screen.screenStack.topId());
    }
}
