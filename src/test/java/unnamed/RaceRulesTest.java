/*
 * Checks the rules of RaceSession and RaceCar on a four-car field that is built fresh before each
 * test, while the main menu is loaded only once for the whole class. Each test sets laps,
 * positions, speeds and session flags by hand. It then calls update, step, tick or the pit methods
 * directly and reads back ranks, car states, flags and posted race events. nextRaceEvent drains
 * the test's own EventQueue, so each check of an event also consumes the events queued before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the race: ranking, the pit queue, the caution restart, the lap limit, and the
 * car's lane, speed and pit rules. Each race here is driven by the test on the short track; the
 * phone only lends its loaded tables and options.
 */
public class RaceRulesTest {
    /**
     * One unit in 16.16 fixed point, so ONE / 4 is a quarter unit and 2 * ONE is two units.
     */
    private static final int ONE = 65536;
    private static GameScreen screen;
    private EventQueue events;
    private RaceSession race;

    @BeforeClass
    public static void startThePhone() {
        // Once the main menu has loaded, the game reads no more files while these races do.
        screen = Phone.startAtMainMenu("Lanlenia.jad");
    }

    @Before
    public void lineUpFourCars() {
        // The race's events and clock are the test's own, apart from the running game.
        events = new EventQueue(8);
        new DeltaTracker(0, 250, 10);
        screen.options.raceIndex = 1;
        screen.options.lapCount = 8;
        race = new RaceSession();
        // Cars are added after start and before resetRace: car 0 is the player, and cars 1 to 3
        // are AI, each using the driver of the same index.
        race.start(screen, 4);
        race.addPlayerCar(screen.drivers.driverAt(0));
        for (int i = 1; i < 4; i++) {
            race.addAiCar(screen.drivers.driverAt(i));
        }
        race.resetRace();
        // Clears every session flag that resetRace may have left set, so each test starts with no
        // pacing or caution; tests that need a flag set it themselves.
        race.sessionFlags = 0;
    }

    /**
     * Returns the event field of the first type-4 event still queued, or -1 once the queue is
     * empty; events of other types polled on the way are dropped, and the found event is consumed
     * too, so the next call sees only later events.
     */
    private int nextRaceEvent() {
        RaceMessage flag = RaceMessage.getInstance();
        while (events.hasPending()) {
            StateBuffer event = (StateBuffer) events.poll();
            if (event.type == 4) {
                flag.read(event);
                return flag.event;
            }
        }
        return -1;
    }

    /**
     * Puts a car on the given lap at x 0 and a whole-unit distance y, with no forward speed so
     * updates rank it without moving it; place(1, 2, 50) puts car 1 on lap 2 at toFixed(50).
     */
    private void place(int car, int lap, int y) {
        race.getCar(car).lap = lap;
        race.getCar(car).setPosition(0, FixedMath.toFixed(y));
        race.getCar(car).velocity.y = 0;
    }

    @Test
    public void carsRankByLapThenByDistance() {
        place(0, 2, 10);
        place(1, 2, 50);
        place(2, 1, 70);
        place(3, 2, 30);
        // The lead lap of one update ranks the next.
        race.update(1000, 1);
        race.update(1000, 1);
        // On lap 2, cars 1, 3 and 0 lead in the order of their y, 50, 30 and 10; car 2 at y 70 is
        // behind all of them on lap 1, so its rank of 3 is last place counted from 0.
        assertEquals(2, race.getGridCar(0).lap);
        assertTrue(race.getGridCar(0).position.y > race.getGridCar(1).position.y);
        assertTrue(race.getGridCar(1).position.y > race.getGridCar(2).position.y);
        assertEquals(1, race.getGridCar(3).lap);
        assertEquals(3, race.getGridCar(3).rank);
    }

    @Test
    public void carsStillOnTheFirstLapsAreRankedToo() {
        RaceCar leader = race.getCar(0);
        RaceCar last = race.getCar(2);
        place(0, 1, 10);
        place(1, 0, 50);
        // Lap -1 is a car that has not yet crossed the line, and it ranks last although its y of
        // 70 is the largest.
        place(2, -1, 70);
        place(3, 0, 30);
        race.update(1000, 1);
        race.update(1000, 1);
        assertSame(leader, race.getGridCar(0));
        assertEquals(0, race.getGridCar(1).lap);
        assertEquals(0, race.getGridCar(2).lap);
        assertSame(last, race.getGridCar(3));
        assertEquals(3, last.rank);
    }

    @Test
    public void thePitQueueKeepsEntryOrderAndFreezesTheRanks() {
        RaceCar first = race.getCar(2);
        first.lap = 5;
        // Entering the pits sets state 3 and posts event 2.
        race.sendToPits(first);
        assertEquals(3, first.state);
        assertEquals(2, nextRaceEvent());
        // Sending the same car again posts no event.
        race.sendToPits(first);
        assertEquals(-1, nextRaceEvent());
        first.lap = 9;
        // releasePits puts the queued car in slot 0 and gives back the lap it had on entry, 5, not
        // the 9 set since; every car is left in state 3 and bit 8 of the session flags is set.
        race.releasePits();
        assertSame(first, race.getCar(0));
        assertEquals(5, first.lap);
        for (int i = 0; i < 4; i++) {
            assertEquals(3, race.getCar(i).state);
        }
        assertTrue((race.sessionFlags & 8) != 0);
    }

    @Test
    public void aCautionRestartsTheFieldLeaderFirstInSingleFile() {
        place(0, 3, 10);
        place(1, 3, 60);
        place(2, 3, 40);
        place(3, 3, 20);
        // After two updates the grid order is car 1 (y 60), car 2 (40), car 3 (20), car 0 (10).
        race.update(1000, 1);
        race.update(1000, 1);
        RaceCar leader = race.getGridCar(0);
        RaceCar stopping = race.getGridCar(1);
        // The second car gets a pit stop time of 12 units; after the restart it sits in the last
        // slot.
        stopping.pitStopTime = FixedMath.toFixed(12);
        race.onCarFinish(race.getCar(3));
        assertTrue((race.sessionFlags & 4) != 0);
        assertEquals(1, nextRaceEvent());
        // pitStop clears caution bit 4, sets pacing bit 2 and posts event 3; the cars are reseated
        // so that slot order matches falling y, with the leader first and its lap raised from 3 to
        // 4.
        race.pitStop();
        assertEquals(0, race.sessionFlags & 4);
        assertTrue((race.sessionFlags & 2) != 0);
        assertEquals(3, nextRaceEvent());
        assertSame(leader, race.getCar(0));
        assertSame(stopping, race.getCar(3));
        for (int i = 1; i < 4; i++) {
            assertTrue(race.getCar(i - 1).position.y > race.getCar(i).position.y);
        }
        assertEquals(4, leader.lap);
    }

    @Test
    public void theLapLimitSendsTheFirstCarAndThenEveryCarToThePits() {
        race.lapLimit = 3;
        RaceCar first = race.getCar(1);
        first.lap = 2;
        // A quarter unit before the loop's end at two units of speed, one step of half a unit
        // carries the car over the line onto lap 3, the lap limit, so it goes to the pits with
        // event 2.
        first.setPosition(0, race.track.loopLength - ONE / 4);
        first.velocity.y = 2 * ONE;
        first.targetSpeed = 2 * ONE;
        first.step(1000, ONE / 2);
        assertEquals(3, first.lap);
        assertEquals(3, first.state);
        assertEquals(2, nextRaceEvent());
        // After the first finisher every car takes the flag at the line.
        RaceCar next = race.getCar(2);
        // Crossing the line takes this car only from lap 1 to 2, below the limit of 3, yet it
        // still goes into state 3.
        next.lap = 1;
        next.setPosition(ONE / 2, race.track.loopLength - ONE / 4);
        next.velocity.y = 2 * ONE;
        next.targetSpeed = 2 * ONE;
        next.step(1000, ONE / 2);
        assertEquals(3, next.state);
        // A caution within a lap of the end is not flown.
        race.update(1000, 1);
        race.onCarFinish(next);
        assertEquals(0, race.sessionFlags & 4);
    }

    @Test
    public void theCarKeepsToTheLanesThereAre() {
        RaceCar player = race.playerCar;
        // The car starts at the left edge of lane 2 in the first segment; a step of one hundredth
        // of a unit leaves it in lane 2, and the same holds for lane 0.
        player.setPosition(race.track.segmentAt(0).leftAt(2), ONE);
        player.setLane(2);
        player.step(1000, ONE / 100);
        assertEquals(2, player.currentLane);
        player.setPosition(race.track.segmentAt(0).leftAt(0), ONE);
        player.setLane(0);
        player.step(1000, ONE / 100);
        assertEquals(0, player.currentLane);
        KeyPressMessage key = KeyPressMessage.getInstance();
        key.value = 16384;
        StateBuffer press = new StateBuffer(1);
        key.write(press);
        // Key value 16384 is taken, so handleInput returns true, but it leaves targetLane at 0;
        // value 32768 then raises it to 1.
        assertTrue(player.handleInput(press));
        assertEquals(0, player.targetLane);
        key.value = 32768;
        key.write(press);
        player.handleInput(press);
        assertEquals(1, player.targetLane);
        // No steering while the field is paced.
        race.sessionFlags |= 2;
        assertFalse(player.handleInput(press));
    }

    @Test
    public void speedDropsToThePaceUnderCautionAndCrawlsOnAnEmptyTank() {
        RaceCar car = race.getCar(1);
        car.setPosition(0, ONE);
        car.velocity.y = 5 * ONE;
        race.sessionFlags |= 4;
        // With caution bit 4 set, a hundred tick and step pairs of a tenth of a unit bring the
        // speed from 5 units down to BASE_SPEED, within ONE / 50; each tick gets a new time.
        for (int t = 0; t < 100; t++) {
            car.tick(1000 + t);
            car.step(1000 + t, ONE / 10);
        }
        assertTrue(Math.abs(car.velocity.y - RaceCar.BASE_SPEED) < ONE / 50);
        race.sessionFlags = 0;
        // With an empty tank and no caution, the speed settles at RaceCar.FAR_DISTANCE instead.
        car.fuel = 0;
        for (int t = 0; t < 100; t++) {
            car.step(2000 + t, ONE / 10);
        }
        assertTrue(Math.abs(car.velocity.y - RaceCar.FAR_DISTANCE) < ONE / 50);
    }

    @Test
    public void thePitRepairsInQuartersAndTheCarRejoinsAtTheExit() {
        RaceCar car = race.getCar(1);
        // A hundredth of a tank makes hasFinishedLap true, but on the lap before the limit it is
        // false even so.
        car.fuel = ONE / 100;
        assertTrue(car.hasFinishedLap());
        car.lap = race.lapLimit - 1;
        assertFalse(car.hasFinishedLap());
        car.lap = 2;
        car.damage = 40000;
        // Crossing the boundary on lap 2 puts the car in the pits and takes two quarters (2 *
        // 16384 = 32768) off its damage, leaving 7232 of the 40000; it also fills the tank to ONE.
        car.onBoundary();
        assertTrue(car.inPits);
        assertEquals(40000 - 2 * 16384, car.damage);
        assertEquals(ONE, car.fuel);
        int stop = car.pitStopTime;
        assertTrue(stop > RaceCar.TIMER_BASE);
        assertTrue(car.respawnTime > 0);
        // initRace returns the stop time, clears the pit state and places the car within three
        // spacings of the pit exit, measured by wrapDelta across the loop's end.
        assertEquals(stop, car.initRace());
        assertFalse(car.inPits);
        assertEquals(0, car.pitStopTime);
        assertTrue(Math.abs(race.track.wrapDelta(car.position.y, race.track.pitExit)) <= 3 * RaceCar.SPACING);
    }

    @Test
    public void aCarFarFromThePlayerStillLeavesThePits() {
        race.update(1000, 1);
        race.playerCar.setPosition(0, ONE);
        RaceCar car = race.getCar(1);
        car.lap = 2;
        car.setPosition(0, race.track.loopLength / 2);
        car.onBoundary();
        // The car is half a loop from the player, yet an update just past its respawnTime takes it
        // out of the pits.
        race.update(car.respawnTime + 1, 1);
        assertFalse(car.inPits);
    }

    @Test
    public void thePitCannotBeAskedForOnTheLastLap() {
        RaceCar player = race.playerCar;
        KeyPressMessage key = KeyPressMessage.getInstance();
        key.value = 131072;
        StateBuffer press = new StateBuffer(1);
        key.write(press);
        // Key value 131072 asks for the pit; what the second press does is not checked.
        player.handleInput(press);
        assertTrue(player.pitRequested);
        player.handleInput(press);
        // On the lap before the limit the press is refused, and no request is left standing.
        player.lap = race.lapLimit - 1;
        assertFalse(player.handleInput(press));
        assertFalse(player.pitRequested);
    }
}
