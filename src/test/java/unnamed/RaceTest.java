/*
 * Plays the game end to end on one shared GameScreen, through setup, racing, pits, cautions, pause
 * and results. It presses keys through Phone and polls until the screen stack or the race session
 * reaches the expected state. Tests run in name order, and each begins at the main menu, screen 0.
 * Most go back through toMainMenu, and leaveTheRace walks back after a failure so that the next
 * test still starts there. raceOn keeps a race going by answering the restart-order screen
 * whenever a caution brings it up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race jobs, played on one phone from the grid to the results. Races after the first run on
 * the short second track.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startAndAnswerYes() {
        screen = Phone.startAtMainMenu("Lanlenia.jad");
    }

    /**
     * Casts the top screen to ListControl, so it fits only list screens; any other top screen
     * throws ClassCastException.
     */
    private static ListControl top() {
        return (ListControl) screen.screenStack.getScreen(screen.screenStack.topId());
    }

    /**
     * Reads the car set of the current race screen anew on each call, so it follows a restarted
     * race.
     */
    private static RaceSession session() {
        return Phone.race().carSet;
    }

    /**
     * Polls until the given session flag bit is set or clear as asked; the label names the wait,
     * for example "race flag 2 clear" while waiting for the green flag.
     */
    private static void waitForFlag(final int flag, final boolean set) {
        Phone.waitFor("race flag " + flag + (set ? " set" : " clear"), new Phone.Condition() {
            public boolean holds() {
                return ((session().sessionFlags & flag) != 0) == set;
            }
        });
    }

    /** From the main menu, through the setup with the second track, to the green flag. */
    private static void raceOnSecondTrack() {
        // Row 1 of the main menu opens the setup screen, 2; its row 1 picks the race.
        top().setSelected(1);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(2);
        Phone.press(Phone.DOWN);
        // RIGHT is pressed only when the race row is not already at value 1, the second track.
        if (top().getItemValue(1) != 1) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
        Phone.waitForTop(1);
        // Pacing bit 2 clears once the field takes the green flag.
        waitForFlag(2, false);
    }

    private static void toMainMenu() {
        // BACK opens the pause menu, screen 10, and its row 2 returns to the main menu.
        Phone.press(Phone.BACK);
        Phone.waitForTop(10);
        top().setSelected(2);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(0);
    }

    /** A failed test leaves its race: back to the main menu for the next one. */
    @After
    public void leaveTheRace() {
        // Takes at most five steps, each after the top screen has loaded: a race screen leaves
        // through the pause menu, and any other screen is answered with SELECT until screen 0 is
        // on top.
        for (int i = 0; i < 5 && screen.screenStack.topId() != 0; i++) {
            Phone.waitFor("a loaded screen", new Phone.Condition() {
                public boolean holds() {
                    return Phone.loaded();
                }
            });
            if (screen.screenStack.topId() == 1) {
                toMainMenu();
            } else {
                Phone.press(Phone.SELECT);
            }
        }
    }

    /**
     * Waits while the race runs on; a caution that the cars bring on their own is played through
     * by leaving the restart order.
     */
    private static void raceOn(String what, final Phone.Condition condition) {
        Phone.waitFor(what, new Phone.Condition() {
            public boolean holds() {
                // Only a loaded screen 3 is answered, with the key sent straight to the screen;
                // the caller's condition is then checked on the same poll.
                if (screen.screenStack.topId() == 3 && Phone.loaded()) {
                    screen.keyPressed(Phone.SELECT);
                    screen.keyReleased(Phone.SELECT);
                }
                return condition.holds();
            }
        });
    }

    @Test
    public void aQuickRaceLinesUpTenCarsAndGoesGreen() {
        // SELECT on the main menu's default row starts a quick race without going through the
        // setup screen.
        Phone.press(Phone.SELECT);
        Phone.waitForTop(1);
        RaceSession race = session();
        assertEquals(10, race.carCount);
        assertEquals(8, race.lapLimit);
        assertEquals(screen.drivers.driverAt(screen.options.driverIndex), race.playerCar.driver);
        for (int i = 0; i < 10; i++) {
            // Each pair of cars is compared once, j after i, so no driver sits in two cars.
            for (int j = i + 1; j < 10; j++) {
                assertNotSame(race.getCar(i).driver, race.getCar(j).driver);
            }
        }
        // The pace lap: the HUD counts down to the line, then the green flag.
        assertTrue((race.sessionFlags & 2) != 0);
        // The leader gap is positive during the pace lap and drops to 0 at the green flag.
        assertTrue(race.getLeaderGap() > 0);
        waitForFlag(2, false);
        assertEquals(0, race.getLeaderGap());
        toMainMenu();
    }

    @Test
    public void bRaceSetupCyclesItsRowsAndStartsThatRace() {
        top().setSelected(1);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(2);
        ListControl setup = top();
        int drivers = screen.drivers.driverCount;
        Phone.press(Phone.RIGHT);
        // RIGHT on the driver row advances the driver index, wrapping past the last driver to 0.
        assertEquals((screen.options.driverIndex + 1) % drivers, setup.getItemValue(0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        // LEFT from the first race wraps to the last index, the race count minus 1; the two RIGHTs
        // below wrap back to 0 and then move on to race 1.
        assertEquals(screen.races.getRaceCount(0) - 1, setup.getItemValue(1));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("Cedar Flats 150", setup.items[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        // On the lap row, LEFT shows "Full Race" and RIGHT from there shows "8 Laps".
        assertEquals("Full Race", setup.items[2]);
        Phone.press(Phone.RIGHT);
        assertEquals("8 Laps", setup.items[2]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // Two LEFTs on the difficulty row show "Hard", which the started race stores as difficulty
        // 2.
        assertEquals("Hard", setup.items[3]);
        int driver = setup.getItemValue(0);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(1);
        RaceSession race = session();
        assertEquals(2, screen.options.difficulty);
        assertSame(screen.drivers.driverAt(driver), race.playerCar.driver);
        assertEquals(screen.races.getTrackId(0, 1), "oval2");
        // The second race runs on "oval2", whose loop is shorter than 100 units.
        assertTrue(race.track.loopLength < FixedMath.toFixed(100));
        toMainMenu();
    }

    @Test
    public void cSetupBackReturnsToTheMenu() {
        top().setSelected(1);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(2);
        Phone.press(Phone.BACK);
        Phone.waitForTop(0);
    }

    @Test
    public void dThePlayerDrivesAndAsksForThePit() {
        raceOnSecondTrack();
        RaceCar player = session().playerCar;
        assertSame(player, Phone.race().carSet.playerCar);
        int pace = player.paceMode;
        Phone.press(Phone.UP);
        // UP raises paceMode by one, capped at 2; two DOWNs then take it to one below where it
        // started, floored at 0.
        assertEquals(Math.min(2, pace + 1), player.paceMode);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(Math.max(0, pace - 1), player.paceMode);
        int lane = player.targetLane;
        // LEFT lowers the target lane unless it is already 0, and in that case RIGHT raises it.
        Phone.press(lane > 0 ? Phone.LEFT : Phone.RIGHT);
        assertEquals(lane > 0 ? lane - 1 : lane + 1, player.targetLane);
        Phone.press(Phone.STAR);
        assertTrue(player.pitRequested);
        // Into the pit lane at the pit entry, then the pit stop screen.
        player.setPosition(player.position.x, session().track.pitEntry - RaceCar.SPACING);
        // Screen 4 is the pit stop screen, and the car is already marked inPits when it shows.
        Phone.waitForTop(4);
        assertTrue(player.inPits);
        ListControl pit = top();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // One LEFT on row 2 of the pit screen shows "Fill Up"; SELECT then sends the car out with
        // more than 99/100 of a tank.
        Phone.press(Phone.LEFT);
        assertEquals("Fill Up", pit.items[2]);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(1);
        assertFalse(player.inPits);
        assertTrue(player.fuel > FixedMath.ratio(0, 99, 100));
        toMainMenu();
    }

    @Test
    public void eTheOtherCarsRaceAndPitOnTheirOwn() {
        raceOnSecondTrack();
        final RaceSession race = session();
        final RaceCar car = race.getCar(0) == race.playerCar ? race.getCar(1) : race.getCar(0);
        final int start = car.lap;
        // With one percent of fuel, the AI car asks for the pit on its own.
        car.fuel = FixedMath.ratio(0, 1, 100);
        raceOn("the car to ask for the pit", new Phone.Condition() {
            public boolean holds() {
                return car.pitRequested;
            }
        });
        // Moving the car to just before the pit entry saves driving the rest of the loop.
        car.setPosition(car.position.x, race.track.pitEntry - RaceCar.SPACING);
        raceOn("the car to pit", new Phone.Condition() {
            public boolean holds() {
                return car.inPits;
            }
        });
        raceOn("the car to leave the pits", new Phone.Condition() {
            public boolean holds() {
                return !car.inPits;
            }
        });
        // The stop refilled the car past 99/100 of a tank before it rejoined.
        assertTrue(car.fuel > FixedMath.ratio(0, 99, 100));
        raceOn("the car to lap on", new Phone.Condition() {
            public boolean holds() {
                return car.lap > start;
            }
        });
        toMainMenu();
    }

    @Test
    public void fContactCostsDamageAndHalfDamageSmokes() {
        raceOnSecondTrack();
        final RaceSession race = session();
        final RaceCar player = race.playerCar;
        final RaceCar other = race.getGridCar(player.rank == 0 ? 1 : 0);
        // The other car stands still a quarter spacing ahead of the player at the same x, so the
        // two make contact.
        other.setPosition(player.position.x, player.position.y + RaceCar.SPACING / 4);
        other.velocity.y = 0;
        Phone.waitFor("contact damage", new Phone.Condition() {
            public boolean holds() {
                return player.damage > 0 || other.damage > 0;
            }
        });
        // 32768 is half of ONE; at this damage the test waits for any of the eight timers in row 0
        // of the effect pool to become active.
        player.damage = 32768;
        final EffectPool effects = EffectPool.getInstance();
        Phone.waitFor("smoke", new Phone.Condition() {
            public boolean holds() {
                for (int slot = 0; slot < 8; slot++) {
                    if (effects.timers[0][slot].isActive()) {
                        return true;
                    }
                }
                return false;
            }
        });
        toMainMenu();
    }

    @Test
    public void gAWreckBringsTheCautionThenTheRestartOrder() {
        raceOnSecondTrack();
        final RaceSession race = session();
        // Takes whichever of the two leading cars is not the player.
        RaceCar wreck = race.getGridCar(race.playerCar.rank == 0 ? 1 : 0);
        race.onCarFinish(wreck);
        waitForFlag(4, true);
        Phone.settle();
        assertEquals("Caution", Phone.race().topLine);
        Phone.waitForTop(3);
        ListControl order = top();
        assertEquals(10, order.itemCount);
        // The restart order lists all ten cars, and its first row starts with "1. #" and the
        // leader's car number label.
        assertTrue(order.items[0], order.items[0].startsWith("1. #" + race.getGridCar(0).driver.carNumberLabel));
        Phone.press(Phone.SELECT);
        Phone.waitForTop(1);
        // Leaving the order screen ends the caution and paces the field until the green flag.
        assertEquals(0, race.sessionFlags & 4);
        assertTrue((race.sessionFlags & 2) != 0);
        waitForFlag(2, false);
        // A second caution: * goes to the pit stop at once.
        race.onCarFinish(wreck);
        waitForFlag(4, true);
        Phone.settle();
        // STAR during a caution goes straight to the pit stop screen, 4, skipping the order
        // screen.
        Phone.press(Phone.STAR);
        Phone.waitForTop(4);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(1);
        toMainMenu();
    }

    @Test
    public void hThePauseMenuGoesOnRestartsAndLeaves() {
        raceOnSecondTrack();
        RaceScreen first = Phone.race();
        Phone.press(Phone.BACK);
        Phone.waitForTop(10);
        // Row 0 of the pause menu resumes the same RaceScreen, while row 1 builds a new one.
        Phone.press(Phone.SELECT);
        Phone.waitForTop(1);
        assertSame(first, Phone.race());
        Phone.press(Phone.BACK);
        Phone.waitForTop(10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(1);
        assertNotSame(first, Phone.race());
        // Coming back to the app during a race shows the pause menu.
        waitForFlag(2, false);
        screen.hideNotify();
        screen.showNotify();
        Phone.waitForTop(10);
        // Row 2 of the pause menu leaves for the main menu, the same row toMainMenu selects.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(0);
    }

    @Test
    public void iTheLapLimitEndsTheRaceWithTheResults() {
        raceOnSecondTrack();
        final RaceSession race = session();
        // Setting the limit one past the leader's lap ends the race at the leader's next crossing
        // of the line.
        race.lapLimit = race.getGridCar(0).lap + 1;
        Phone.waitFor("the player's finish", new Phone.Condition() {
            public boolean holds() {
                return Phone.race().phase == 1;
            }
        });
        int place = race.playerCar.rank + 1;
        // Rank counts from 0; places 1, 2 and 3 take "st", "nd" and "rd", and every other place up
        // to the tenth takes "th".
        String suffix = place == 1 ? "st" : place == 2 ? "nd" : place == 3 ? "rd" : "th";
        assertEquals(place + suffix, Phone.race().bottomLine);
        Phone.press(Phone.FIRE);
        Phone.waitForTop(5);
        LeaderboardPanel results = (LeaderboardPanel) top();
        // The results list the grid leader's driver first.
        assertSame(race.getGridCar(0).driver, screen.drivers.rankedDrivers[0]);
        Phone.press(Phone.DOWN);
        // One DOWN scrolls to the last page, offset 10 - visibleRows2.
        assertEquals(10 - results.visibleRows2, results.scrollOffset);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(0);
    }
}
