/*
 * Walks the menus on one started phone. The tests share its state and run in name order, so each
 * one ends back on the main menu, screen 0, with the first entry selected. Screens are found by id
 * on the stack. The dialog, screen 7, is read through the shared MenuItem entry 7, whose ids and
 * text show which question or notice is up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs, played on one phone from the main menu. The first run's sound question is
 * answered No.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startAndAnswerNo() {
        screen = Phone.start();
        Phone.waitForTop(7);
        // 142 marks the first run's sound question; BACK answers No, which leaves the volume at 0.
        assertEquals(142, dialog().subtitleId);
        Phone.press(Phone.BACK);
        Phone.waitForTop(0);
        assertEquals(0, screen.options.volume);
    }

    private static MenuItem dialog() {
        return (MenuItem) screen.screenStack.getEntry(7);
    }

    private static ListControl top() {
        return (ListControl) screen.screenStack.getScreen(screen.screenStack.topId());
    }

    private static void open(int entry, int screenId) {
        // Steps down until the entry is selected; because the menu wraps, seven presses reach any
        // of its six entries.
        for (int i = 0; i < 7 && top().selectedIndex != entry; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("top " + screen.screenStack.topId(), entry, top().selectedIndex);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(screenId);
    }

    @Test
    public void aMainMenuListsItsEntriesAndWraps() {
        ListControl menu = top();
        assertEquals(6, menu.itemCount);
        assertEquals("Quick Race", menu.items[0]);
        assertEquals("Exit", menu.items[5]);
        assertEquals(0, menu.selectedIndex);
        // UP from the first entry wraps to the last, and DOWN twice from 5 goes through 0 to 1.
        // The final UP restores entry 0 for the next test.
        Phone.press(Phone.UP);
        assertEquals(5, menu.selectedIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, menu.selectedIndex);
        Phone.press(Phone.UP);
    }

    @Test
    public void bExitAsksFirstAndNoStays() {
        // BACK on the main menu asks about leaving, with subtitle 140, as the Exit entry does with
        // title 141. BACK answers No both times.
        Phone.press(Phone.BACK);
        Phone.waitForTop(7);
        assertEquals(140, dialog().subtitleId);
        Phone.press(Phone.BACK);
        Phone.waitForTop(0);
        open(5, 7);
        assertEquals(141, dialog().titleId);
        Phone.press(Phone.BACK);
        Phone.waitForTop(0);
        assertNotNull(Phone.midlet);
        top().setSelected(0);
    }

    @Test
    public void cSoundTogglesAndIsKeptWhenLeft() {
        open(2, 6);
        ListControl sound = top();
        assertEquals("Sound Off", sound.items[0]);
        // RIGHT turns sound on at full volume, 255; LEFT on the second row flips vibration.
        Phone.press(Phone.RIGHT);
        assertEquals("Sound On", sound.items[0]);
        assertEquals(255, screen.options.volume);
        Phone.press(Phone.DOWN);
        boolean vibration = screen.options.vibration;
        Phone.press(Phone.LEFT);
        assertEquals(!vibration, screen.options.vibration);
        Phone.press(Phone.BACK);
        Phone.waitForTop(0);
        // What the next start reads: the stored record.
        screen.options.volume = 0;
        screen.options.vibration = vibration;
        // Both fields were just set away from the saved values, so only load from the record can
        // bring back 255 and the flipped vibration.
        assertTrue(screen.options.load());
        assertEquals(255, screen.options.volume);
        assertEquals(!vibration, screen.options.vibration);
        top().setSelected(0);
    }

    @Test
    public void dHelpShowsTopicsInPages() {
        open(4, 8);
        ListControl topics = top();
        assertEquals(5, topics.itemCount);
        assertEquals("Menus", topics.items[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(7);
        ListControl page = top();
        assertEquals("Driving", page.label);
        assertEquals("More", page.rightHint);
        assertEquals("Back", page.leftHint);
        // SELECT on a help page turns to the next page. BACK then steps back a page, and only a
        // second BACK leaves for the topics, screen 8.
        Phone.press(Phone.SELECT);
        assertEquals("Prev", page.leftHint);
        Phone.press(Phone.BACK);
        assertEquals("Back", page.leftHint);
        Phone.press(Phone.BACK);
        Phone.waitForTop(8);
        // The clear key (MicroEmulator's Backspace) goes back too.
        Phone.press(Phone.CLEAR);
        Phone.waitForTop(0);
        top().setSelected(0);
    }

    @Test
    public void eAboutShowsTheVersion() {
        open(3, 9);
        String text = dialog().subtitle;
        assertTrue(text, text.indexOf("Version 1.0.0") >= 0);
        // No '^' character may be left in the shown text.
        assertFalse(text.indexOf('^') >= 0);
        Phone.press(Phone.BACK);
        Phone.waitForTop(0);
        top().setSelected(0);
    }

    @Test
    public void fTextEndingInLineBreaksOpens() {
        MenuItem item = dialog();
        item.title = "Notes";
        item.subtitle = "A line too long for one row of the screen\r\n\r\n";
        // The text is set straight on the shared dialog entry before the push, which the stack
        // applies on its next update.
        screen.screenStack.requestPush(7, 0);
        Phone.waitForTop(7);
        assertEquals("Notes", top().label);
        Phone.press(Phone.BACK);
        Phone.waitForTop(0);
    }

    @Test
    public void gPauseHoldsTheClock() throws InterruptedException {
        screen.hideNotify();
        int time = screen.frameTimer.time;
        Thread.sleep(300);
        assertEquals(time, screen.frameTimer.time);
        // After showNotify, two frames add less than the 300 ms slept, so time spent hidden is not
        // counted.
        screen.showNotify();
        Phone.settle();
        assertTrue(screen.frameTimer.time - time < 300);
        assertEquals(0, screen.screenStack.topId());
    }
}
