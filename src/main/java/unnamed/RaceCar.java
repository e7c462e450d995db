/*
 * Simulates one race car on a looping track: step advances its physics each frame, tick runs its
 * AI, and handleInput applies the player's key presses. step refreshes the segment, lane and speed
 * limit. It then runs the state machine (0 normal, 1 wobble, 2 spin, 3 finished, 4 heading to the
 * pits), the boost meter, movement with lap wrapping, and stamina and fuel drain. Crossing
 * pitEntry with a pit request hands over to onBoundary, and tick later calls initRace to put the
 * car back on track. applyImpulse and nudge record collisions in contactFlags, which steering and
 * maneuver rolls read until clearFlags resets them. attach must run first, because it sets track
 * and group, which nearly every method dereferences.
 */
package unnamed;

public final class RaceCar {
	/**
	 * Base distance between cars: the follow gaps, the spawn overlap check in initRace and the
	 * rubber-band range of 16 times SPACING are all built from it.
	 */
	public static final int SPACING = FixedMath.ratio(0, 508, 1000);
	public static final int MARGIN = FixedMath.ratio(0, 188, 1000);
	public static final int TURN_RATE = FixedMath.ratio(22, 37, 100);
	/**
	 * Cap on the segment's per-lane value in laneSpeed, so no lane limit exceeds GRIP_LIMIT times
	 * the pace and skill factor.
	 */
	public static final int GRIP_LIMIT = FixedMath.ratio(8, 94, 100);
	/**
	 * Speed at start, on leaving the pits, once finished, and whenever session flag 0x2 or 0x4 is
	 * set.
	 */
	public static final int BASE_SPEED = FixedMath.ratio(2, 906, 1000);
	/**
	 * Speed limit once fuel reaches 0.
	 */
	public static final int FAR_DISTANCE = FixedMath.ratio(1, 788, 1000);
	/**
	 * Starting acceleration, deceleration and lateral speed. INIT_B is also the braking rate in a
	 * wobble or spin, and INIT_C is also the sideways drift rate and the divisor for the wobble's
	 * duration.
	 */
	public static final int INIT_A = FixedMath.ratio(2, 0, 100);
	public static final int INIT_B = FixedMath.ratio(4, 0, 100);
	public static final int INIT_C = FixedMath.ratio(0, 22, 100);
	/**
	 * Orientation change per time unit while steering and during a wobble.
	 */
	public static final int STEER_RATE = FixedMath.ratio(0, 50, 100);
	/**
	 * Rotation per time unit while spinning.
	 */
	public static final int DRAG_FACTOR = FixedMath.ratio(6, 28, 100);
	/**
	 * 1.75 times SPACING, rounded down by the two shifts.
	 */
	public static final int LOOKAHEAD = SPACING + (SPACING >> 1) + (SPACING >> 2);
	/**
	 * Starting fuelDrain per time unit; attach raises it when it is too small.
	 */
	public static final int SPEED_STEP = FixedMath.ratio(0, 1, 500);
	/**
	 * Speed factors for rising damage, chosen in computeMaxSpeed.
	 */
	public static final int DECAY_HIGH = FixedMath.ratio(0, 98, 100);
	public static final int DECAY_MID = FixedMath.ratio(0, 94, 100);
	public static final int DECAY_LOW = FixedMath.ratio(0, 80, 100);
	/**
	 * Curve time between maneuver rolls in updateState.
	 */
	public static final int RETRY_DELAY = FixedMath.toFixed(3);
	/**
	 * Speed that a spin brakes toward; the spin ends once speed is at or below it.
	 */
	public static final int SPEED_THRESHOLD = FixedMath.ratio(1, 0, 1000);
	public static final int BRAKE_BOOST = FixedMath.ratio(1, 10, 100);
	public static final int ACCEL_BOOST = FixedMath.ratio(1, 10, 100);
	public static final int TURN_BOOST = FixedMath.ratio(1, 10, 100);
	/**
	 * Applied once for boostCharging and once more for drafting, so both together apply it twice.
	 */
	public static final int SMALL_BOOST = FixedMath.ratio(1, 2, 100);
	/**
	 * Starting staminaDrain; attach may raise it.
	 */
	public static final int TINY_CHANCE = FixedMath.ratio(0, 1, 100);
	/**
	 * Fixed part of every pit stop time in onBoundary.
	 */
	public static final int TIMER_BASE = FixedMath.toFixed(10);
	/**
	 * Fuel added by a short pit stop that only tops up.
	 */
	public static final int STEP_Z = FixedMath.ratio(0, 3, 26);
	/**
	 * Window before pitEntry in which a car with a pit request heads for lane 0 and enters state
	 * 4.
	 */
	public static final int SIDE_CLEARANCE = FixedMath.toFixed(25);
	public Track track;
	public int acceleration;
	public int deceleration;
	public int lateralSpeed;
	public int staminaDrain;
	public int fuelDrain;
	public int fuelPerLap;
	/**
	 * 0, 1 or 2; selects the lane speed factor in laneSpeed, and a higher value is faster.
	 */
	public int paceMode;
	public int targetSpeed;
	public int targetLane;
	/**
	 * Set by input or by pitMode. The next crossing of pitEntry sends the car into onBoundary,
	 * which clears it; it is also cleared when the last lap starts.
	 */
	public boolean pitRequested;
	public int respawnTime;
	public Vec2 position = new Vec2();
	public int lap;
	public Vec2 velocity = new Vec2();
	/**
	 * Heading angle, written only through FixedMath.rotationScale and read back with toScaledInt.
	 */
	public short orientation;
	public boolean inPits;
	public boolean boostCharging;
	public boolean drafting;
	/**
	 * Ranges from 0 to toFixed(5): filled over time while charging and spent over time while
	 * boosting.
	 */
	public int boostMeter;
	public boolean boosting;
	/**
	 * 0 normal, 1 wobble, 2 spin, 3 laps done, 4 heading into the pits.
	 */
	public int state;
	public int stateTimer;
	/**
	 * Below 2 the car is in the start sequence: step uses stepStart, steering starts only at 1,
	 * and tick does nothing. reset sets it to 2.
	 */
	public int phase;
	/**
	 * Time banked during the start sequence and added once to dt in the first race step.
	 */
	public int pendingTime;
	public boolean ready;
	/**
	 * Stored by handleInput and used by the next updateState, which clears queuedManeuver.
	 * queuedDirection also sets the sense of rotation in updateManeuver.
	 */
	public int queuedManeuver;
	public int queuedDirection;
	public int curveTimer;
	/**
	 * Lane that a wobble (one lane over) or a spin (two lanes over) drifts toward.
	 */
	public int maneuverLane;
	/**
	 * Time of the last rollManeuver check; rolls are limited to one per 250 time units.
	 */
	public int lastManeuverCheck;
	public int rank;
	public int pitStopTime = 0;
	public int stamina;
	/**
	 * Ranges from 0 to 65536; each 16384 is one quarter, the unit onBoundary repairs in.
	 */
	public int damage;
	public int fuel;
	/**
	 * Time of the last damaging impact; addLeftBoost ignores impacts within 250 time units of it.
	 */
	public long lastImpactTime;
	public int effectiveSpeed;
	public Segment segment;
	public int currentLane;
	/**
	 * Collision bits: 0x1/0x2 for sideways contact in applyImpulse, 0x4/0x8 for front or back
	 * contact, 0x10/0x20 from nudge. Steering treats 0x22 as blocking movement toward higher x and
	 * 0x11 as blocking movement toward lower x.
	 */
	public int contactFlags;
	/**
	 * Contact bits of collisions that added damage.
	 */
	public int impactFlags;
	public int maxSpeed;
	/**
	 * Set by tick when neighbors[2] or neighbors[6] is closer sideways than SEP_TERRAIN_LIMIT;
	 * blocks lane changes and sideways movement toward that side.
	 */
	public boolean blockedLeft;
	public boolean blockedRight;
	public RaceSession group;
	public static final int CAR_HEIGHT = FixedMath.ratio(0, 50, 100);
	public static final int CAR_WIDTH = FixedMath.mul(SPACING, FixedMath.ratio(2, 25, 100));
	public static final int CAR_LENGTH = FixedMath.mul(MARGIN, FixedMath.ratio(2, 25, 100));
	/**
	 * SEP_TERRAIN_LIMIT is the sideways gap below which tick marks a side as blocked.
	 */
	public static final int SEP_ANG_LIMIT = FixedMath.mul(SPACING, FixedMath.ratio(1, 20, 100));
	public static final int SEP_TERRAIN_LIMIT = FixedMath.mul(MARGIN, FixedMath.ratio(1, 20, 100));
	/**
	 * Gaps kept behind a slower car: 1.25 SPACING when cruising and 1.5 SPACING otherwise.
	 */
	public static final int CLOSE_FOLLOW_GAP = SPACING + (SPACING >> 2);
	public static final int FOLLOW_GAP = SPACING + (SPACING >> 1);
	/**
	 * Slot 0 is read as the car ahead, slots 2 and 6 as cars beside on the lower-x and higher-x
	 * sides, and slots 1 and 7 as further candidates on those sides; neighborDist holds the
	 * matching distances.
	 */
	public RaceCar[] neighbors;
	public int[] neighborDist;
	public Vec2 tmpVec;
	/**
	 * 0 cruise, 1 lane, 2 chase, 3 overtake, 4 pit. When aiModeEnd has passed, tick runs the
	 * mode's timeout branch.
	 */
	public int aiMode;
	public RaceCar aiTarget;
	public long aiModeEnd;
	/**
	 * Scratch vector shared by stepRace and applyImpulse; it carries nothing between calls.
	 */
	public Vec2 tempVector = new Vec2();
	/**
	 * When set, tick follows traffic at maxSpeed without AI modes. A car in the pits then gets no
	 * stop time and is never taken out by tick.
	 */
	public boolean cruising;
	public DriverStats driver;
	/**
	 * 65536 is neutral. speedMultiplier is this value times the rubber-band factor, applied to the
	 * speed limit, acceleration, braking and lateral speed.
	 */
	public int speedFactor;
	public int speedMultiplier;
	/**
	 * Offset below which steering snaps onto the lane and stops moving sideways.
	 */
	public static final int LANE_SNAP = FixedMath.ratio(0, 1, 100);

	/**
	 * Allocates the eight neighbor slots and their distances; track and group stay null until
	 * attach.
	 */
	public RaceCar() {
		new Vec2();
		this.neighbors = new RaceCar[8];
		this.neighborDist = new int[8];
		this.tmpVec = new Vec2();
	}

	/**
	 * Binds the car to a track and session and restores starting values for speed, drains, lane,
	 * stamina, damage and fuel. Lap and position are zeroed. Always returns true.
	 */
	public final boolean attach(final Track track, final RaceSession group) {
		this.track = track;
		this.group = group;
		this.velocity.set(0, BASE_SPEED);
		this.orientation = 0;
		this.position.set(0, 0);
		this.lap = 0;
		this.acceleration = INIT_A;
		this.deceleration = INIT_B;
		this.lateralSpeed = INIT_C;
		this.staminaDrain = TINY_CHANCE;
		// The whole race distance, in hundredths of loopLength, times the drain must reach at
		// least ratio(1,5,10). Otherwise the drain is raised so the product equals it.
		// drainStamina divides by 100 to match.
		final int staminaDistance = this.track.loopLength / 100 * this.group.lapLimit;
		if (FixedMath.mul(staminaDistance, this.staminaDrain) < FixedMath.ratio(1, 5, 10)) {
			this.staminaDrain = FixedMath.div(FixedMath.ratio(1, 5, 10), staminaDistance);
		}
		this.fuelDrain = SPEED_STEP;
		// Same floor idea for fuel, but over cycleLength times lapLimit with no division by 100,
		// and against ratio(1,4,10); drainFuel charges by time, not distance.
		final int fuelDistance = this.track.cycleLength * this.group.lapLimit;
		if (FixedMath.mul(fuelDistance, this.fuelDrain) < FixedMath.ratio(1, 4, 10)) {
			this.fuelDrain = FixedMath.div(FixedMath.ratio(1, 4, 10), fuelDistance);
		}
		// The fuel used over one cycleLength. hasFinishedLap and onBoundary divide fuel by it to
		// count the laps the fuel still covers.
		this.fuelPerLap = FixedMath.mul(this.track.cycleLength, this.fuelDrain);
		this.targetSpeed = 0;
		// Starts in the middle lane, e.g. lane 2 of 4 or lane 1 of 3.
		this.targetLane = this.track.lanes >> 1;
		this.stamina = 65536;
		this.damage = 0;
		this.fuel = 65536;
		this.driver = null;
		this.cruising = false;
		this.speedFactor = 65536;
		// reset looks up the segment from position.y, so it must run after track and position are
		// set.
		this.reset();
		return true;
	}

	/**
	 * Returns the car to normal driving: state 0, cruise AI, phase 2 and middle pace, with the
	 * segment found again from position.y. Lap, fuel, stamina and damage are kept.
	 */
	public final void reset() {
		this.state = 0;
		this.aiMode = 0;
		this.aiModeEnd = 0L;
		this.pitRequested = false;
		this.inPits = false;
		this.phase = 2;
		this.pendingTime = 0;
		this.ready = true;
		this.paceMode = 1;
		this.segment = this.track.segmentAt(this.position.y);
		this.curveTimer = 0;
		this.orientation = 0;
	}

	/**
	 * applyImpulse, nudge and markPushed only set these flags, so they build up until this runs.
	 */
	public final void clearFlags() {
		this.boostCharging = false;
		this.drafting = false;
		this.contactFlags = 0;
		this.impactFlags = 0;
	}

	/**
	 * Advances the car by steps time units; nothing happens while it is in the pits.
	 */
	public final void step(final long now, final int steps) {
		if (this.inPits) {
			return;
		}
		// Runs first, so segment, currentLane, speedMultiplier and maxSpeed are current for
		// everything after it.
		this.updateEnvironment();
		if (this.phase < 2) {
			this.stepStart(steps);
			// Start-phase time is banked so that the first race step charges it to state timers,
			// boost and fuel all at once.
			this.pendingTime += steps;
		} else {
			this.updateState(steps + this.pendingTime);
			this.updateBraking(now, steps + this.pendingTime);
			// stepRace moves by steps only, but its stamina drain reads pendingTime, so
			// pendingTime is zeroed after it.
			this.stepRace(steps);
			this.drainFuel(steps + this.pendingTime);
			this.pendingTime = 0;
		}
	}

	// Speed multiplier that pulls this car towards the player car
	private int rubberBandFactor(final RaceCar leader) {
		final int base = 65536;
		int strength = FixedMath.ratio(0, 2, 100);
		if (this.group.raceSetup.difficulty == 1) {
			strength = FixedMath.ratio(0, 5, 100);
		} else if (this.group.raceSetup.difficulty == 0) {
			strength = FixedMath.ratio(0, 10, 100);
		}
		// distance is this car's y relative to the player as wrapDelta measures it, clamped to ±16
		// SPACING. A lap ahead or more than 16 SPACING ahead counts as +16; behind in laps or more
		// than 16 SPACING behind counts as −16.
		int distance = this.track.wrapDelta(this.position.y, leader.position.y);
		final int lapDiff;
		if ((lapDiff = this.lapDifference(leader)) >= 0 && distance >= -(SPACING << 4)) {
			if (lapDiff > 0 || distance > SPACING << 4) {
				distance = SPACING << 4;
			}
		} else {
			distance = -(SPACING << 4);
		}
		// Factor is 1 − strength·distance/(16·SPACING). At difficulty 0 (strength 0.10), a car 8
		// SPACING ahead gets 0.95 and one far behind gets 1.10; difficulty 1 gives ±0.05 and the
		// rest ±0.02.
		return base - FixedMath.mul(strength, FixedMath.div(distance, SPACING << 4));
	}

	private void updateEnvironment() {
		this.segment = this.track.nextSegment(this.position.y, this.segment);
		this.effectiveSpeed = this.velocity.y;
		// On a curve, forward progress scales by 1 + x/|heading|: x at half of |heading| gives
		// 1.5, and a negative x lowers it.
		if (this.segment.heading != 0) {
			this.effectiveSpeed = FixedMath.mul(this.effectiveSpeed, 65536 + FixedMath.div(this.position.x, FixedMath.abs(this.segment.heading)));
		}
		this.speedMultiplier = this.speedFactor;
		final RaceCar player;
		if ((player = this.group.playerCar) != null && player != this) {
			this.speedMultiplier = FixedMath.mul(this.speedMultiplier, this.rubberBandFactor(player));
		}
		// Lane index from x relative to lane 0, clamped to 0..lanes-1. Higher x means a higher
		// lane.
		this.currentLane = (this.position.x - this.segment.leftAt(0) + (this.track.laneWidth >> 1)) / this.track.laneWidth;
		if (this.currentLane < 0) {
			this.currentLane = 0;
		}
		if (this.currentLane >= this.track.lanes) {
			this.currentLane = this.track.lanes - 1;
		}
		this.maxSpeed = this.computeMaxSpeed();
	}

	private void updateBraking(final long now, final int dt) {
		// While charging, the meter fills by dt up to toFixed(5) and no boost is active. Otherwise
		// any stored meter is spent by dt with boosting on; event 9 is posted once as a boost
		// starts, and boosting ends when the meter is empty.
		if (this.boostCharging) {
			this.boosting = false;
			if (this.boostMeter < FixedMath.toFixed(5)) {
				this.boostMeter += FixedMath.mul(dt, 65536);
				if (this.boostMeter > FixedMath.toFixed(5)) {
					this.boostMeter = FixedMath.toFixed(5);
					return;
				}
			}
		} else {
			if (this.boostMeter > 0) {
				if (!this.boosting) {
					this.boosting = true;
					final EventQueue instance = EventQueue.getInstance();
					final StateRecord instance2;
					(instance2 = StateRecord.getInstance()).value = 9;
					instance2.target = this;
					instance.post(instance2);
				}
				this.boostMeter -= FixedMath.mul(dt, 65536);
				if (this.boostMeter >= 0) {
					return;
				}
				this.boostMeter = 0;
			}
			this.boosting = false;
		}
	}

	private void updateState(final int dt) {
		// Finished cars skip all maneuver logic, and queuedManeuver is left as it is.
		if (this.state == 3) {
			return;
		}
		boolean timerExpired = false;
		if (this.stateTimer > 0) {
			this.stateTimer -= dt;
			if (this.stateTimer <= 0) {
				this.stateTimer = 0;
				timerExpired = true;
			}
		}
		switch (this.state) {
			case 1: {
				if (timerExpired) {
					this.state = 0;
					// Going back to normal drops the old target, so steering holds the lane the
					// car ended up in.
					this.setLane(this.currentLane);
				}
				break;
			}
			case 2: {
				// A spin ends only once the car has slowed to SPEED_THRESHOLD and its orientation
				// is back within ±8192.
				if (this.velocity.y <= SPEED_THRESHOLD && this.orientation < 8192 && this.orientation > -8192) {
					this.state = 0;
					this.setLane(this.currentLane);
				}
				break;
			}
			case 4: {
				// The pit approach ends once onBoundary or advanceLap clears pitRequested.
				if (!this.pitRequested) {
					this.state = 0;
					this.setLane(this.currentLane);
				}
				break;
			}
			default:
				break;
		}
		if (this.state == 0) {
			int maneuver = 0;
			int direction = 1;
			int pitDistance;
			// Maneuvers are chosen by priority: pit approach, then a curve roll, then a contact
			// roll, then one queued by input. The pit case uses code 4, which becomes the new
			// state.
			if (this.pitRequested && (pitDistance = this.track.wrapDelta(this.track.pitEntry, this.position.y)) > 0 && pitDistance < SIDE_CLEARANCE) {
				this.setTargetLane(0);
				maneuver = 4;
			}
			if (this.segment.heading != 0 && maneuver == 0) {
				// rollManeuver is tried at most once per RETRY_DELAY of curve time, and leaving
				// the curve resets the timer.
				this.curveTimer += dt;
				if (this.curveTimer == 0) {
					maneuver = this.rollManeuver();
				} else if (this.curveTimer > RETRY_DELAY) {
					maneuver = this.rollManeuver();
					this.curveTimer = 0;
				}
				if (maneuver != 0) {
					direction = FixedMath.sign(this.segment.heading);
				}
			} else {
				this.curveTimer = 0;
			}
			// Side contact (bit 0x1 or 0x2) also triggers a roll; contact with bit 0x2 drifts the
			// car toward lower lanes.
			if (maneuver == 0 && (this.contactFlags & 0x3) != 0x0 && (maneuver = this.rollManeuver()) != 0) {
				direction = 1;
				if ((this.contactFlags & 0x2) != 0x0) {
					direction = -1;
				}
			}
			if (maneuver == 0 && this.queuedManeuver != 0) {
				maneuver = this.queuedManeuver;
				direction = this.queuedDirection;
			}
			if (maneuver != 0) {
				final EventQueue instance = EventQueue.getInstance();
				final StateRecord instance2 = StateRecord.getInstance();
				final SoundManager current = SoundManagerHolder.getCurrent();
				switch (maneuver) {
					case 1: {
						instance2.target = this;
						instance2.value = 0;
						instance.post(instance2);
						// A wobble lasts as long as drifting one lane width at INIT_C takes, costs
						// ratio(0,3,100) stamina and aims one lane over.
						this.stateTimer = FixedMath.div(this.track.laneWidth, INIT_C);
						this.reduceStamina(FixedMath.ratio(0, 3, 100));
						this.maneuverLane = this.currentLane + direction;
						if (this.group.playerCar == this && current != null) {
							current.play(5, 50, 63, 0);
						}
						break;
					}
					case 2: {
						// A spin has no timer and ends on the speed and orientation check above;
						// it costs more stamina and aims two lanes over.
						this.stateTimer = 0;
						this.reduceStamina(FixedMath.ratio(0, 15, 100));
						this.maneuverLane = this.currentLane + (direction << 1);
						instance2.target = this;
						instance2.value = 1;
						instance.post(instance2);
						if (this.group.playerCar == this && current != null) {
							current.play(5, 50, 255, 0);
						}
						break;
					}
					default:
						break;
				}
				this.state = maneuver;
				// setTargetLane ignores lanes off the track, so a maneuver at the edge keeps the
				// previous target.
				this.setTargetLane(this.maneuverLane);
			}
		}
		// Queued input gets only this one chance.
		this.queuedManeuver = 0;
	}

	/**
	 * Moves forward speed toward min(targetSpeed, maxSpeed) without overshooting it.
	 */
	private void updateSpeed(final int dt) {
		if (this.state == 3) {
			this.targetSpeed = BASE_SPEED;
		}
		if (this.state == 4) {
			// While heading for the pits, the target is cut to 80% on each call until lane 0,
			// where it becomes BASE_SPEED.
			if (this.currentLane == 0) {
				this.targetSpeed = BASE_SPEED;
			} else {
				this.targetSpeed = FixedMath.mul(this.targetSpeed, FixedMath.ratio(0, 8, 10));
			}
		}
		final int speedDelta = Math.min(this.targetSpeed, this.maxSpeed) - this.velocity.y;
		int change;
		if (speedDelta > 0) {
			int speed;
			if ((speed = this.velocity.y) < 65536) {
				speed = 65536;
			}
			// Acceleration fades as speed nears maxSpeed, with speed floored at 65536 first.
			// Example: speed 2.0 against maxSpeed 4.0 gives headroom 0.5, so the gain is half the
			// acceleration times dt.
			final int headroom = 65536 - FixedMath.div(speed, this.maxSpeed);
			if ((change = FixedMath.mul(FixedMath.mul(this.getAcceleration(), headroom), dt)) > speedDelta) {
				change = speedDelta;
			}
		} else if ((change = -FixedMath.mul(this.getDeceleration(), dt)) < speedDelta) {
			change = speedDelta;
		}
		this.velocity.y += change;
	}

	/**
	 * Moves x toward the target lane's edge at the lateral speed and turns the heading to match
	 * the sideways motion.
	 */
	private void updateSteering(final int dt) {
		int offset = this.segment.leftAt(this.targetLane) - this.position.x;
		int timeToTarget = 0;
		// In state 4 the target is half a MARGIN inward from where onBoundary places a pitting
		// car.
		if (this.state == 4) {
			final int pitX = -(this.track.trackLength >> 1) - this.segment.speed + (MARGIN >> 1);
			offset = pitX - this.position.x;
		}
		int targetOrientation;
		if (FixedMath.abs(offset) < LANE_SNAP) {
			targetOrientation = 0;
			this.velocity.x = 0;
		} else {
			int lateral = this.getLateralSpeed();
			if (offset < 0) {
				lateral = -lateral;
			}
			if (lateral > 0) {
				// No sideways movement toward a blocked side or toward a side with a recorded
				// contact.
				if (this.blockedRight || (this.contactFlags & 0x22) != 0x0) {
					lateral = 0;
				}
			} else if (this.blockedLeft || (this.contactFlags & 0x11) != 0x0) {
				lateral = 0;
			}
			final int step;
			// If this step would pass the target, the car lands exactly on it and straightens out.
			if (FixedMath.abs(step = FixedMath.mul(lateral, dt)) > FixedMath.abs(offset)) {
				this.position.x += offset;
				this.velocity.x = 0;
				targetOrientation = 0;
			} else {
				this.position.x += step;
				this.velocity.x = lateral;
				timeToTarget = lateral != 0 ? FixedMath.div(offset, lateral) : 0;
				targetOrientation = FixedMath.atan2(-(lateral << 1), this.velocity.y);
			}
		}
		final int current = FixedMath.toScaledInt(this.orientation);
		// Example for the check below: a current heading of 0.25 at STEER_RATE 0.5 takes 0.5 to
		// unwind, doubled to 1.0, so the heading returns to 0 once timeToTarget is 1.0 or less.
		int turn = FixedMath.mul(STEER_RATE, dt);
		// Straighten out early enough to be aligned when the lane is reached
		if (timeToTarget > 0 && FixedMath.div(FixedMath.abs(current), STEER_RATE) << 1 >= timeToTarget) {
			targetOrientation = 0;
		}
		final int diff;
		if ((diff = targetOrientation - current) != 0) {
			// turn is capped at the remaining difference, so the heading lands on its target.
			if (turn > FixedMath.abs(diff)) {
				turn = FixedMath.abs(diff);
			}
			this.orientation = FixedMath.rotationScale(diff < 0 ? current - turn : current + turn);
		}
	}

	/**
	 * Drives a wobble (state 1) or a spin (state 2): it only brakes, rotates the car and drifts it
	 * sideways at INIT_C.
	 */
	private void updateManeuver(final int dt) {
		final int target;
		int turn;
		if (this.state == 1) {
			// A wobble brakes toward 80% of the usual target speed; a spin brakes toward
			// SPEED_THRESHOLD and rotates continuously in the sense given by queuedDirection.
			target = FixedMath.mul(Math.min(this.targetSpeed, this.maxSpeed), FixedMath.ratio(0, 8, 10));
			turn = FixedMath.mul(STEER_RATE, dt);
		} else {
			target = SPEED_THRESHOLD;
			turn = FixedMath.mul(DRAG_FACTOR, dt);
			if (this.queuedDirection < 0) {
				turn = -turn;
			}
		}
		final int speedDelta = target - this.velocity.y;
		int change = 0;
		// change stays 0 when the car is already at or below the target, so a maneuver never
		// speeds the car up.
		if (speedDelta < 0 && (change = -FixedMath.mul(INIT_B, dt)) < speedDelta) {
			change = speedDelta;
		}
		this.velocity.y += change;
		final int current = FixedMath.toScaledInt(this.orientation);
		if (this.state == 1) {
			// A wobble turns toward tiltLimit, with turn capped at the remaining difference.
			final int tiltLimit = 51472;
			int diff = tiltLimit - current;
			if (this.queuedDirection < 0) {
				diff = -diff;
			}
			if (diff != 0) {
				if (turn > FixedMath.abs(diff)) {
					turn = FixedMath.abs(diff);
				}
				if (diff < 0) {
					turn = -turn;
				}
			}
		}
		this.orientation = FixedMath.rotationScale(current + turn);
		int lateral = INIT_C;
		// The drift heads toward maneuverLane and stops on contact on that side.
		if (this.maneuverLane < this.currentLane) {
			lateral = -lateral;
		}
		if (lateral > 0 ? (this.contactFlags & 0x22) != 0x0 : (this.contactFlags & 0x11) != 0x0) {
			lateral = 0;
		}
		this.position.x += FixedMath.mul(lateral, dt);
		this.velocity.x = lateral;
	}

	/**
	 * distance is forward travel. The cost is staminaDrain times distance over 100, quartered
	 * while the state is not 0.
	 */
	private void drainStamina(final int distance) {
		if (this.stamina > 0) {
			int rate = this.staminaDrain;
			if (this.state != 0) {
				rate = FixedMath.mul(rate, 16384);
			}
			this.reduceStamina(FixedMath.mul(rate, distance) / 100);
		}
	}

	/**
	 * Posts event 3 when stamina first drops to 0.25 or below and event 4 whenever it ends at 0;
	 * event 4 wins if both apply. drainStamina stops once stamina is 0, but maneuvers still call
	 * here and post event 4 again.
	 */
	private void reduceStamina(final int amount) {
		int eventId = -1;
		if (this.stamina > 16384 && this.stamina - amount <= 16384) {
			eventId = 3;
		}
		this.stamina = Math.max(0, this.stamina - amount);
		if (this.stamina <= 0) {
			eventId = 4;
		}
		if (eventId != -1) {
			final EventQueue instance = EventQueue.getInstance();
			final StateRecord instance2;
			(instance2 = StateRecord.getInstance()).value = eventId;
			instance2.target = this;
			instance.post(instance2);
		}
	}

	/**
	 * Fuel drains with time, not distance, and stops at 0.
	 */
	private void drainFuel(final int dt) {
		final int amount = FixedMath.mul(this.fuelDrain, dt);
		this.fuel = Math.max(0, this.fuel - amount);
	}

	/**
	 * Movement during the start sequence: forward only, with steering from phase 1 on and no
	 * maneuvers, boost or drain.
	 */
	private void stepStart(final int dt) {
		// Sampled before moving, so that crossing pitEntry during this step can be detected.
		final boolean pastPitEntry = this.position.y > this.track.pitEntry;
		this.updateSpeed(dt);
		if (this.phase > 0) {
			this.updateSteering(dt);
		}
		this.position.y += FixedMath.mul(this.velocity.y, dt);
		if (this.pitRequested && !pastPitEntry && this.position.y > this.track.pitEntry) {
			this.onBoundary();
			// onBoundary takes over, so the lap check is skipped for this step.
			return;
		}
		if (this.position.y >= this.track.loopLength) {
			this.advanceLap();
			this.position.y -= this.track.loopLength;
		}
	}

	/**
	 * Race movement: runs the state's speed and steering or maneuver code, then moves the car and
	 * charges stamina.
	 */
	private void stepRace(final int dt) {
		switch (this.state) {
			case 0:
			case 3:
			case 4:
				this.updateSpeed(dt);
				this.updateSteering(dt);
				break;
			case 1:
			case 2:
				this.updateManeuver(dt);
				break;
			default:
				break;
		}
		final Vec2 step;
		(step = this.tempVector).scaleInto(this.velocity, dt);
		final boolean pastPitEntry = this.position.y > this.track.pitEntry;
		this.position.addTo(step);
		if (this.position.y > this.track.loopLength) {
			this.advanceLap();
			this.position.y -= this.track.loopLength;
		}
		// Stamina drains with the distance covered, including banked start time.
		this.drainStamina(FixedMath.mul(dt + this.pendingTime, this.velocity.y));
		if (this.pitRequested && !pastPitEntry && this.position.y > this.track.pitEntry) {
			this.onBoundary();
		}
	}

	/**
	 * Handles a collision where pos is a separation offset and vel becomes the new velocity; the
	 * car moves by half of pos.
	 */
	public final void applyImpulse(final int impact, final Vec2 pos, final Vec2 vel) {
		final Vec2 push;
		(push = this.tempVector).copyFrom(pos);
		push.x >>= 1;
		push.y >>= 1;
		this.position.addTo(push);
		boolean b = false;
		// A mostly sideways offset (|x| > 2|y|) sets only a side bit, a mostly lengthwise one (|y|
		// > 2|x|) only a front or back bit, and a diagonal one both. Example: (3,1) sets only 0x1,
		// and (1,1) sets 0x8 and 0x1.
		if (FixedMath.abs(pos.x) > FixedMath.abs(pos.y << 1)) {
			b = true;
		}
		boolean b2 = false;
		if (FixedMath.abs(pos.y) > FixedMath.abs(pos.x << 1)) {
			b2 = true;
		}
		if (!b) {
			if (pos.y < 0) {
				this.contactFlags |= 0x4;
			} else {
				this.contactFlags |= 0x8;
			}
		}
		if (!b2) {
			if (pos.x < 0) {
				this.contactFlags |= 0x2;
			} else {
				this.contactFlags |= 0x1;
			}
		}
		this.velocity.copyFrom(vel);
		// Only contacts that caused damage are copied into impactFlags.
		if (this.addLeftBoost(impact) > 0) {
			this.impactFlags |= (this.contactFlags & 0xF);
		}
	}

	/**
	 * Pushes the car sideways by −n2 and reverses lateral velocity if it was moving against the
	 * push, flagging 0x20 or 0x10. Damage uses twice the resulting |velocity.x|.
	 */
	public final void nudge(final int n2) {
		this.position.x -= n2;
		if (n2 > 0 && this.velocity.x > 0) {
			this.velocity.x = -this.velocity.x;
			this.contactFlags |= 0x20;
		}
		if (n2 < 0 && this.velocity.x < 0) {
			this.velocity.x = -this.velocity.x;
			this.contactFlags |= 0x10;
		}
		if (this.addLeftBoost(FixedMath.abs(this.velocity.x) << 1) > 0) {
			this.impactFlags |= (this.contactFlags & 0x30);
		}
	}

	// Adds random damage scaled by impact strength; returns the damage added
	private int addLeftBoost(final int n) {
		final long total = DeltaTracker.getInstance().time;
		// Impacts within 250 time units of the last damaging one are ignored; finished or pitting
		// cars take no damage.
		if (this.lastImpactTime + 250L > total) {
			return 0;
		}
		if (this.state != 4 && this.state != 3) {
			// The impact divided by ratio(0,224,1000), truncated, is the band, and a 0x20 contact
			// counts as band 2. Bands pick a percent range: band 0 none, band 1 1–10, band 2 8–16,
			// up to 60–100 for bands 9–10, and 80–100 above that.
			int n5 = n / FixedMath.ratio(0, 224, 1000);
			int n3 = 80;
			int n4 = 100;
			if ((this.contactFlags & 0x20) != 0x0) {
				n5 = 2;
			}
			switch (n5) {
				case 0: {
					n3 = 0;
					n4 = 0;
					break;
				}
				case 1: {
					n3 = 1;
					n4 = 10;
					break;
				}
				case 2: {
					n3 = 8;
					n4 = 16;
					break;
				}
				case 3:
				case 4: {
					n3 = 15;
					n4 = 30;
					break;
				}
				case 5:
				case 6: {
					n3 = 40;
					n4 = 60;
					break;
				}
				case 7:
				case 8: {
					n3 = 50;
					n4 = 80;
					break;
				}
				case 9:
				case 10: {
					n3 = 60;
					n4 = 100;
					break;
				}
				default:
					break;
			}
			// A percent drawn from [n3, n4] becomes that fraction of 65536, and a third of it is
			// added. Example: band 2 drawing 12 gives 0.12 and adds 0.04; damage never exceeds
			// 65536.
			final int roll = FixedMath.toFixed(n3 + RandomUtil.nextPositive() % (n4 - n3 + 1)) / 100;
			final int min = Math.max(0, Math.min(roll / 3, 65536 - this.damage));
			this.damage += min;
			this.lastImpactTime = total;
			// Without session flag 0x4, enough damage ends the car's race through onCarFinish.
			if ((this.group.sessionFlags & 0x4) == 0x0 && FixedMath.mulFixed(4, this.damage) > 2) {
				this.group.onCarFinish(this);
			}
			if (n5 > 1) {
				// Bands above 1 play sound 4 with a band-based value (62 for band 3) and vibrate
				// for the player.
				final int n6 = 32 + n5 * 10;
				final SoundManager current;
				if ((current = SoundManagerHolder.getCurrent()) != null) {
					current.play(4, 20, n6, 0);
					if (this == this.group.playerCar) {
						current.vibrate(500);
					}
				}
			}
			return min;
		}
		return 0;
	}

	private void advanceLap() {
		if (this.state == 3) {
			return;
		}
		++this.lap;
		final int lapLimit = this.group.lapLimit;
		// Reaching lapLimit, or session flag 0x10, sends the car to the pits and into state 3;
		// laps made in state 3 aren't counted.
		if ((this.lap >= lapLimit || (this.group.sessionFlags & 0x10) != 0x0) && this.state != 3) {
			this.group.sendToPits(this);
			this.state = 3;
		}
		// A pit request is dropped when the last lap starts.
		if (this.lap == lapLimit - 1) {
			this.pitRequested = false;
		}
	}

	// Enters the pit lane and works out how long the stop takes
	public final void onBoundary() {
		this.inPits = true;
		this.pitRequested = false;
		// The car is placed at the pit-lane side; a cruising car stays there with no stop time.
		this.position.x = -(this.track.trackLength >> 1) - this.segment.speed;
		if (this.cruising) {
			return;
		}
		// phase is laps left plus one, and n is that as a percent of lapLimit. Example: lapLimit
		// 10 and lap 4 give phase 7 and n 70.
		final int phase = this.group.lapLimit - this.lap + 1;
		final int n = phase * 100 / this.group.lapLimit;
		int n3 = 0;
		// Repairs work in quarters of damage, one fewer when under 5% of the race is left; fixing
		// 1, 2 or 3 quarters costs toFixed(5), 15 or 30. Example: damage 0.6 repairs 2 quarters
		// for 15 and leaves 0.1.
		int n2 = this.damage >> 14;
		if (n < 5 && n2 > 0) {
			--n2;
		}
		if (n2 == 3) {
			n3 = FixedMath.toFixed(30);
		} else if (n2 == 2) {
			n3 = FixedMath.toFixed(15);
		} else if (n2 == 1) {
			n3 = FixedMath.toFixed(5);
		}
		this.damage -= n2 << 14;
		if (this.damage < 0) {
			this.damage = 0;
		}
		// A long repair or stamina under 0.40 refills stamina fully, with a stop of at least 6 if
		// stamina was under half. Otherwise stamina under 0.75 gains 0.5, capped at full, with a
		// stop of at least 3.
		if (n3 >= FixedMath.toFixed(5) || this.stamina < FixedMath.ratio(0, 40, 100)) {
			if (this.stamina < 32768 && n3 < FixedMath.toFixed(6)) {
				n3 = FixedMath.toFixed(6);
			}
			this.stamina = 65536;
		}
		if (this.stamina < FixedMath.ratio(0, 75, 100)) {
			this.stamina += 32768;
			if (this.stamina > 65536) {
				this.stamina = 65536;
			}
			if (n3 < FixedMath.toFixed(3)) {
				n3 = FixedMath.toFixed(3);
			}
		}
		// A stop still under 3 only tops fuel up by STEP_Z, with a stop of at least 1.5, if that
		// covers phase laps at fuelPerLap; otherwise the tank is filled and the stop lasts at
		// least 3.
		final boolean enoughFuel = FixedMath.toInt(FixedMath.div(Math.min(this.fuel + STEP_Z, 65536), this.fuelPerLap)) >= phase;
		if (n3 < FixedMath.toFixed(3) && enoughFuel) {
			this.fuel = Math.min(this.fuel + STEP_Z, 65536);
			if (n3 < FixedMath.ratio(1, 5, 10)) {
				n3 = FixedMath.ratio(1, 5, 10);
			}
		} else {
			this.fuel = 65536;
			if (n3 < FixedMath.toFixed(3)) {
				n3 = FixedMath.toFixed(3);
			}
		}
		// The total adds the track's extra delay and TIMER_BASE.
		final int n4 = n3 + this.track.extraDelay + TIMER_BASE;
		// Scales the stop by the driver's race-time factor, so driver must be set here unless
		// the car is cruising.
		final int n5 = n4 + FixedMath.mul(this.driver.computeBonus(), n4);
		this.pitStopTime = n5;
		// n5 is turned into hundredths, truncated, then times 10: toFixed(18) gives 18000 time
		// units after now.
		this.respawnTime = DeltaTracker.getInstance().time + FixedMath.toInt(n5 * 100) * 10;
	}

	public final void resetCooldown() {
		this.boostMeter = 0;
		this.boosting = false;
	}

	// Leaves the pits, finds a free spot on the track and returns the stop time
	public final int initRace() {
		if ((this.group.sessionFlags & 0x4) == 0x0) {
			this.position.set(0, this.track.pitExit);
			// When pitEntry lies after pitExit, the pit lane crosses the line, so a lap is counted
			// on exit.
			if (this.track.pitEntry > this.track.pitExit) {
				this.advanceLap();
			}
		}
		this.targetLane = 0;
		this.segment = this.track.segmentAt(this.position.y);
		if ((this.group.sessionFlags & 0x4) == 0x0) {
			this.setTargetLane(0);
			// Rejoins the track MARGIN in from the pit-lane side at BASE_SPEED.
			this.position.x = -(this.track.trackLength >> 1) - this.segment.speed + MARGIN;
			this.velocity.set(0, BASE_SPEED);
			boolean clear = false;
			// Any other car on track within SPACING lengthwise and MARGIN sideways moves this car
			// back 1.5 SPACING, and the scan restarts until no car overlaps.
			while (!clear) {
				clear = true;
				for (int j = 0; j < this.group.carCount; ++j) {
					final RaceCar car;
					if ((car = this.group.getCar(j)) != this && !car.inPits
							&& FixedMath.abs(this.track.wrapDelta(car.position.y, this.position.y)) <= SPACING
							&& FixedMath.abs(this.position.x - car.position.x) <= MARGIN) {
						this.position.y -= SPACING + (SPACING >> 1);
						clear = false;
						break;
					}
				}
			}
		}
		this.reset();
		final int stopTime = this.pitStopTime;
		this.pitStopTime = 0;
		return stopTime;
	}

	/**
	 * Only sets the flag and clearFlags clears it, so charging lasts while pushes keep coming
	 * between clears.
	 */
	public final void markPushed(final int amount) {
		if (amount > 0) {
			this.boostCharging = true;
		}
	}

	public final void setMode(final int state, final int timer) {
		this.state = state;
		this.stateTimer = timer;
	}

	/**
	 * Session flag 0x2 or 0x4 holds the car at BASE_SPEED. Otherwise the lane speed is scaled by
	 * each active boost, then by damage, then by speedMultiplier; for example, boosting while
	 * drafting gives lane speed × BRAKE_BOOST × SMALL_BOOST.
	 */
	private int computeMaxSpeed() {
		if ((this.group.sessionFlags & 0x2) == 0x0 && (this.group.sessionFlags & 0x4) == 0x0) {
			if (this.fuel <= 0) {
				return FAR_DISTANCE;
			}
			int speed = this.laneSpeed(this.segment, this.currentLane, this.paceMode);
			if (this.boosting) {
				speed = FixedMath.mul(speed, BRAKE_BOOST);
			}
			if (this.boostCharging) {
				speed = FixedMath.mul(speed, SMALL_BOOST);
			}
			if (this.drafting) {
				speed = FixedMath.mul(speed, SMALL_BOOST);
			}
			// Results 1, 2 and 3–4 of mulFixed(4, damage) pick DECAY_HIGH, DECAY_MID or DECAY_LOW;
			// any other result keeps full speed.
			switch (FixedMath.mulFixed(4, this.damage)) {
				case 1:
					speed = FixedMath.mul(speed, DECAY_HIGH);
					break;
				case 2:
					speed = FixedMath.mul(speed, DECAY_MID);
					break;
				case 3:
				case 4:
					speed = FixedMath.mul(speed, DECAY_LOW);
					break;
				default:
					break;
			}
			return FixedMath.mul(speed, this.speedMultiplier);
		}
		return BASE_SPEED;
	}

	/**
	 * Boosting and speedMultiplier scale acceleration; the next two getters apply the same rule to
	 * braking and lateral speed.
	 */
	private int getAcceleration() {
		int value = this.acceleration;
		if (this.boosting) {
			value = FixedMath.mul(value, ACCEL_BOOST);
		}
		return FixedMath.mul(value, this.speedMultiplier);
	}

	private int getDeceleration() {
		int value = this.deceleration;
		if (this.boosting) {
			value = FixedMath.mul(value, ACCEL_BOOST);
		}
		return FixedMath.mul(value, this.speedMultiplier);
	}

	private int getLateralSpeed() {
		int value = this.lateralSpeed;
		if (this.boosting) {
			value = FixedMath.mul(value, TURN_BOOST);
		}
		return FixedMath.mul(value, this.speedMultiplier);
	}

	public final void setPosition(final int x, final int y) {
		this.position.x = x;
		this.position.y = y;
	}

	/**
	 * Ignores lanes outside 0..lanes−1 and any change once finished, so presses at the edge and
	 * overshooting maneuvers keep the old target.
	 */
	private void setTargetLane(final int lane) {
		if (this.state == 3) {
			return;
		}
		if (lane >= 0 && lane < this.track.lanes) {
			this.targetLane = lane;
		}
	}

	/**
	 * Sets both lanes, so steering stops pulling toward an older target.
	 */
	public final void setLane(final int lane) {
		this.currentLane = lane;
		this.targetLane = lane;
	}

	private void setPaceMode(int mode) {
		if (mode < 0) {
			mode = 0;
		}
		if (mode >= 3) {
			mode = 2;
		}
		this.paceMode = mode;
	}

	/**
	 * The limit is the segment's lane value capped at GRIP_LIMIT, times a pace factor of 0.97,
	 * 1.04 or 1.08, plus up to 0.04 for driver skill currentStats[2] above 74. Example: skill 95
	 * at pace 2 gives 1.11 × limit.
	 */
	private int laneSpeed(final Segment segment, final int lane, final int pace) {
		int limit;
		if ((limit = segment.rightAt(lane)) > GRIP_LIMIT) {
			limit = GRIP_LIMIT;
		}
		int factor = 0;
		if (this.driver != null) {
			final int skill;
			if ((skill = this.driver.currentStats[2]) > 97) {
				factor = FixedMath.ratio(0, 4, 100);
			} else if (skill > 92) {
				factor = FixedMath.ratio(0, 3, 100);
			} else if (skill > 83) {
				factor = FixedMath.ratio(0, 2, 100);
			} else if (skill > 74) {
				factor = FixedMath.ratio(0, 1, 100);
			}
		}
		switch (pace) {
			case 0:
				factor += FixedMath.ratio(0, 97, 100);
				break;
			case 1:
				factor += FixedMath.ratio(1, 4, 100);
				break;
			case 2:
				factor += FixedMath.ratio(1, 8, 100);
				break;
			default:
				break;
		}
		return FixedMath.mul(limit, factor);
	}

	// Random chance of a mistake: 0 none, 1 wobble, 2 spin
	private int rollManeuver() {
		int result = 0;
		// Only normal driving rolls, at most once per 250 time units; the check time moves on even
		// when no maneuver results.
		if (this.state != 0) {
			return 0;
		}
		final int now;
		if ((now = DeltaTracker.getInstance().time) - this.lastManeuverCheck < 250) {
			return 0;
		}
		this.lastManeuverCheck = now;
		final int normalSpeed = this.laneSpeed(this.segment, this.currentLane, 0);
		// Speed as a percent of the pace-0 lane speed picks a band code of 0, 256 or 512, and
		// stamina adds 0 to 3.
		final int speedPercent = this.velocity.y * 100 / normalSpeed;
		int risk = 0;
		final int skillBonus;
		if (speedPercent < 100) {
			skillBonus = 15;
		} else if (speedPercent < 107) {
			risk = 256;
			skillBonus = 5;
		} else {
			risk = 512;
			skillBonus = -9;
		}
		// Stamina at or under 0.25 adds 3, under 0.5 adds 2, and at or under 0.75 adds 1.
		if (this.stamina < 16385) {
			risk += 3;
		} else if (this.stamina < 32768) {
			risk += 2;
		} else if (this.stamina < 49153) {
			risk++;
		}
		int chance = 0;
		// chance is out of 65536 per roll: 65 is about 0.1%, while 515 (fast, with stamina at or
		// under 0.25) gives 26214, about 40%.
		switch (risk) {
			case 0:
				chance = 65;
				break;
			case 1:
				chance = 87;
				break;
			case 2:
				chance = 131;
				break;
			case 3:
				chance = 220;
				break;
			case 256:
				chance = 87;
				break;
			case 257:
				chance = 220;
				break;
			case 258:
				chance = 655;
				break;
			case 259:
				chance = 2185;
				break;
			case 512:
				chance = 328;
				break;
			case 513:
				chance = 2185;
				break;
			case 514:
				chance = 13107;
				break;
			case 515:
				chance = 26214;
				break;
			default:
				break;
		}
		// Any contact doubles the chance.
		if (this.contactFlags != 0) {
			chance <<= 1;
		}
		if ((RandomUtil.nextPositive() & 0xFFFF) < chance) {
			result = 1;
			// A hit becomes a spin when a roll of 0–99 exceeds skill plus the bonus; driver must
			// be set here. Example: skill 80 at 103% speed gives control 85, so rolls 86–99 (14%)
			// spin.
			final int control = this.driver.currentStats[2] + skillBonus;
			if (RandomUtil.nextPositive() % 100 > control) {
				result = 2;
			}
		}
		return result;
	}

	private void queueManeuver(final int maneuver, final int direction) {
		this.queuedManeuver = maneuver;
		this.queuedDirection = direction;
	}

	/**
	 * Gives the laps this car leads by, corrected when the counts differ only because one car has
	 * crossed the line. Behind in laps but ahead on track adds one, and ahead in laps but not on
	 * track removes one. Example: lap 3 at y 100 against lap 4 at y 50 gives 0.
	 */
	private int lapDifference(final RaceCar other) {
		int diff;
		if ((diff = this.lap - other.lap) < 0 && this.position.y >= other.position.y) {
			diff++;
		}
		if (diff > 0 && this.position.y <= other.position.y) {
			diff--;
		}
		return diff;
	}

	/**
	 * Handles key messages of type 1 and ignores all input under session flag 0x2; returns true
	 * when a key was acted on.
	 */
	public final boolean handleInput(final Message input) {
		boolean handled = false;
		if ((this.group.sessionFlags & 0x2) != 0x0) {
			return false;
		}
		switch (input.type) {
			case 1: {
				final KeyPressMessage keys;
				(keys = KeyPressMessage.getInstance()).load((StateBuffer) input);
				switch (keys.value) {
					// 4096 and 8192 raise and lower paceMode within 0..2.
					case 4096:
						this.setPaceMode(this.paceMode + 1);
						handled = true;
						break;
					case 8192:
						this.setPaceMode(this.paceMode - 1);
						handled = true;
						break;
					// 16384 moves the target one lane lower and 32768 one lane higher unless that
					// side is blocked. A lane change on a curve may roll a maneuver, queued in the
					// curve's direction; the key counts as handled either way.
					case 16384: {
						if (!this.blockedLeft) {
							this.setTargetLane(this.targetLane - 1);
						}
						int maneuver;
						if (this.targetLane != this.currentLane && this.segment.heading != 0 && (maneuver = this.rollManeuver()) != 0) {
							this.queueManeuver(maneuver, FixedMath.sign(this.segment.heading));
						}
						handled = true;
						break;
					}
					case 32768: {
						if (!this.blockedRight) {
							this.setTargetLane(this.targetLane + 1);
						}
						int maneuver;
						if (this.targetLane != this.currentLane && this.segment.heading != 0 && (maneuver = this.rollManeuver()) != 0) {
							this.queueManeuver(maneuver, FixedMath.sign(this.segment.heading));
						}
						handled = true;
						break;
					}
					// 131072 toggles the pit request; from lap lapLimit − 1 on it is refused and
					// false is returned.
					case 131072:
						if (this.lap < this.group.lapLimit - 1) {
							this.pitRequested = !this.pitRequested;
							handled = true;
							break;
						}
						return handled;
					default:
						return handled;
				}
				break;
			}
			default:
				break;
		}
		return handled;
	}

	/**
	 * Decides whether the car should pit. Never from lap lapLimit − 1 on, always with damage over
	 * 0.75, and otherwise on low fuel or stamina. n is laps left plus one, a1 the whole laps the
	 * fuel covers, and n2 is n as a percent of lapLimit.
	 */
	public final boolean hasFinishedLap() {
		if (this.lap >= this.group.lapLimit - 1) {
			return false;
		}
		if (this.damage > FixedMath.ratio(0, 75, 100)) {
			return true;
		}
		final int n = this.group.lapLimit - this.lap + 1;
		final int a1 = FixedMath.toInt(FixedMath.div(this.fuel, this.fuelPerLap));
		final int n2 = n * 100 / this.group.lapLimit;
		if ((this.group.sessionFlags & 0x4) == 0x0) {
			// Example: lapLimit 20 and lap 10 give n 11; fuel for one lap gives a1 = 1, below both
			// 2 and 11, so the car pits.
			if (a1 < 2 && a1 < n) {
				return true;
			}
			if (n > 1 && n2 > 2 && this.stamina < FixedMath.ratio(0, 30, 100)) {
				return true;
			}
		} else {
			if (this.fuel < FixedMath.ratio(0, 50, 100) && a1 < n) {
				return true;
			}
			if (n > 1 && n2 > 2 && this.stamina < FixedMath.ratio(0, 55, 100)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the target one lane away from a blocked side. It goes up when x is above the lane's
	 * left edge and only the lower side is blocked, and down when x is below it and only the
	 * higher side is blocked; otherwise it keeps the current lane.
	 */
	private void pickOpenLane() {
		int lane = this.currentLane;
		final int offset;
		if ((offset = this.segment.leftEdges[this.currentLane] - this.position.x) < 0) {
			if (this.blockedLeft && !this.blockedRight) {
				lane++;
			}
		} else if (offset > 0 && this.blockedRight && !this.blockedLeft) {
			lane--;
		}
		this.setTargetLane(lane);
	}

	/**
	 * True within ratio(0,25,1000) of the target lane's left edge.
	 */
	private boolean isInTargetLane() {
		if (FixedMath.abs(this.segment.leftEdges[this.targetLane] - this.position.x) < FixedMath.ratio(0, 25, 1000)) {
			return true;
		}
		return false;
	}

	/**
	 * Re-picks a lane and enters lane mode when the car ahead is in any state but 0 or this car is
	 * faster by more than ratio(0,670,1000); skipped while lane mode is active.
	 */
	private void checkOvertake(final long now) {
		RaceCar ahead;
		if (this.neighbors[0] != null && ((ahead = this.neighbors[0]).state != 0 || this.velocity.y - ahead.velocity.y > FixedMath.ratio(0, 670, 1000)) && this.aiMode != 1) {
			this.pickOpenLane();
			this.laneMode(now, 0);
		}
	}

	/**
	 * Looks one time unit of travel ahead: a straight sets pace 2, and a curve sets pace 0 to 2 by
	 * stamina above 0.5 and 0.75.
	 */
	private void planSpeed() {
		int lookahead;
		if ((lookahead = this.position.y + this.velocity.y) > this.track.loopLength) {
			lookahead -= this.track.loopLength;
		}
		final Segment next;
		if ((next = this.track.nextSegment(lookahead, this.segment)).heading == 0) {
			this.paceMode = 2;
		} else {
			this.paceMode = 0;
			if (this.stamina > FixedMath.ratio(0, 50, 100)) {
				this.paceMode++;
			}
			if (this.stamina > FixedMath.ratio(0, 75, 100)) {
				this.paceMode++;
			}
		}
		this.targetSpeed = this.laneSpeed(next, this.currentLane, this.paceMode);
		if (this.neighbors[0] != null) {
			final RaceCar ahead;
			final int aheadSpeed = Math.min((ahead = this.neighbors[0]).velocity.y, ahead.targetSpeed);
			// Behind another car the target becomes 2·(gap + aheadSpeed/2 − FOLLOW_GAP). At a gap
			// of exactly FOLLOW_GAP it equals the ahead car's speed, and each extra unit of gap
			// adds two; updateSpeed still caps it at maxSpeed.
			this.targetSpeed = this.track.wrapDelta(ahead.position.y, this.position.y) + (aheadSpeed >> 1) - FOLLOW_GAP << 1;
		}
	}

	/**
	 * Runs the AI in a fixed order: blocked sides, pit exit, planSpeed, then the active mode,
	 * which may override targetSpeed and targetLane, then the pit decision and the overtake check.
	 */
	public final void tick(final long now) {
		if (this.phase < 2) {
			return;
		}
		this.blockedRight = false;
		if (this.neighbors[6] != null && this.neighbors[6].position.x - this.position.x < SEP_TERRAIN_LIMIT) {
			this.blockedRight = true;
		}
		this.blockedLeft = false;
		if (this.neighbors[2] != null && this.position.x - this.neighbors[2].position.x < SEP_TERRAIN_LIMIT) {
			this.blockedLeft = true;
		}
		if (this.inPits) {
			// A cruising car stays in the pits; others leave once respawnTime has passed.
			if (this.cruising || this.respawnTime >= now) {
				return;
			}
			this.initRace();
		}
		if ((this.group.sessionFlags & 0x6) != 0x0) {
			this.targetSpeed = BASE_SPEED;
			return;
		}
		if (this.cruising) {
			this.targetSpeed = this.maxSpeed;
			RaceCar ahead;
			int aheadSpeed;
			// Cruising cars keep CLOSE_FOLLOW_GAP only when the car ahead is slower.
			if (this.neighbors[0] != null && (aheadSpeed = Math.min((ahead = this.neighbors[0]).velocity.y, ahead.targetSpeed)) - this.velocity.y < 0) {
				this.targetSpeed = this.track.wrapDelta(ahead.position.y, this.position.y) + (aheadSpeed >> 1) - CLOSE_FOLLOW_GAP << 1;
			}
			return;
		}
		this.planSpeed();
		// 1 keeps the current AI mode running, 2 means its time is up
		int phase = 1;
		if (now > this.aiModeEnd) {
			phase = 2;
		}
		switch (this.aiMode) {
			case 0:
				this.cruiseMode(now, phase);
				break;
			case 1:
				this.laneMode(now, phase);
				break;
			case 2:
				this.chaseMode(now, phase);
				break;
			case 3:
				this.overtakeMode(now, phase);
				break;
			case 4:
				this.pitMode(now, phase);
				break;
			default:
				break;
		}
		// Any mode except pit mode can be cut short by the pit decision.
		if (this.hasFinishedLap() && this.aiMode != 4) {
			this.pitMode(now, 0);
		}
		this.checkOvertake(now);
	}

	/**
	 * Chooses one of four modes; a draw of 4 changes nothing, so an expired cruise mode draws
	 * again on the next tick.
	 */
	private void pickRandomMode(final long now) {
		switch (RandomUtil.nextPositive() % 5) {
			case 0:
				this.cruiseMode(now, 0);
				return;
			case 1:
				this.laneMode(now, 0);
				return;
			case 2:
				this.chaseMode(now, 0);
				return;
			case 3:
				this.overtakeMode(now, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Phase 0 enters cruise for 1000 time units and picks an open lane again; phase 1 does
	 * nothing, and phase 2 picks a new mode.
	 */
	private void cruiseMode(final long now, final int phase) {
		switch (phase) {
			case 0:
				this.aiMode = 0;
				this.aiModeEnd = now + 1000L;
				this.pickOpenLane();
				return;
			case 2:
				this.pickRandomMode(now);
				break;
			default:
				break;
		}
	}

	/**
	 * Enters for 2000 time units and steps one lane toward the lane with the highest positive
	 * noise, only if that side's slot is empty. With no positive value bestLane stays −1, which
	 * counts as lower. Returns to cruise once in the target lane or on timeout.
	 */
	private void laneMode(final long now, final int phase) {
		switch (phase) {
			case 0: {
				this.aiMode = 1;
				this.aiModeEnd = now + 2000L;
				int bestLane = -1;
				int bestScore = 0;
				int lane = this.targetLane;
				for (int i = 0; i < this.track.lanes; i++) {
					if (this.segment.noise[i] > bestScore) {
						bestScore = this.segment.noise[i];
						bestLane = i;
					}
				}
				if (bestLane < this.targetLane) {
					if (this.neighbors[2] == null) {
						lane = this.targetLane - 1;
					}
				} else if (bestLane > this.targetLane && this.neighbors[6] == null) {
					lane = this.targetLane + 1;
				}
				this.setTargetLane(lane);
				return;
			}
			case 1:
				if (this.isInTargetLane()) {
					break;
				}
				return;
			case 2:
				break;
			default:
				return;
		}
		this.cruiseMode(now, 0);
	}

	/**
	 * Follows the car ahead, whose gap is shortened by SPACING/4, or a nearer side candidate in
	 * slot 7 or 1 whose inner slot is empty. No candidate returns to cruise, so aiTarget is always
	 * set while aiMode is 2.
	 */
	private void chaseMode(final long now, final int phase) {
		switch (phase) {
			case 0: {
				this.aiMode = 2;
				this.aiModeEnd = now + 4000L;
				int bestGap = Integer.MAX_VALUE;
				this.aiTarget = null;
				if (this.neighbors[0] != null) {
					bestGap = this.neighborDist[0] - (SPACING >> 2);
					this.aiTarget = this.neighbors[0];
				}
				if (this.neighbors[7] != null && this.neighbors[6] == null && this.neighborDist[7] < bestGap) {
					bestGap = this.neighborDist[7];
					this.aiTarget = this.neighbors[7];
				}
				if (this.neighbors[1] != null && this.neighbors[2] == null && this.neighborDist[1] < bestGap) {
					this.aiTarget = this.neighbors[1];
				}
				if (this.aiTarget == null) {
					break;
				}
				return;
			}
			case 1: {
				// Matches the target's lane one step at a time, follows it with the FOLLOW_GAP
				// formula and raises pace when the limit is below that speed. Charging the boost
				// extends the mode, and a full meter ends it.
				if (this.isInTargetLane()) {
					if (this.aiTarget.targetLane < this.targetLane && this.neighbors[2] == null) {
						this.setTargetLane(this.targetLane - 1);
					} else if (this.aiTarget.targetLane > this.targetLane && this.neighbors[6] == null) {
						this.setTargetLane(this.targetLane + 1);
					}
				}
				final int aheadSpeed = Math.min(this.aiTarget.velocity.y, this.aiTarget.targetSpeed);
				this.targetSpeed = this.track.wrapDelta(this.aiTarget.position.y, this.position.y) + (aheadSpeed >> 1) - FOLLOW_GAP << 1;
				if (this.targetSpeed > this.maxSpeed && this.paceMode < 2) {
					this.paceMode++;
				}
				if (this.boostCharging) {
					this.aiModeEnd = now + 4000L;
					if (this.boostMeter == FixedMath.toFixed(5)) {
						break;
					}
				}
				return;
			}
			case 2:
				break;
			default:
				return;
		}
		this.cruiseMode(now, 0);
	}

	/**
	 * Needs a car ahead: much faster than it goes to lane mode, and an empty boost meter goes to
	 * chase mode. Otherwise it takes the lane beside the target, the higher one if slots 6 and 7
	 * are empty or the lower one if slots 2 and 1 are empty and its noise is greater; with
	 * neither, it returns to cruise.
	 */
	private void overtakeMode(final long now, final int phase) {
		switch (phase) {
			case 0: {
				this.aiMode = 3;
				this.aiModeEnd = now + 3000L;
				this.aiTarget = this.neighbors[0];
				if (this.aiTarget == null) {
					break;
				}
				if (this.velocity.y - this.aiTarget.velocity.y > FixedMath.ratio(0, 670, 1000)) {
					this.laneMode(now, 0);
					return;
				}
				if (this.boostMeter == 0) {
					this.chaseMode(now, 0);
					return;
				}
				int lane = -1;
				int score = 0;
				final int right;
				if ((right = this.aiTarget.targetLane + 1) < this.track.lanes && this.neighbors[6] == null && this.neighbors[7] == null) {
					lane = right;
					score = this.segment.noise[right];
				}
				final int left;
				if ((left = this.aiTarget.targetLane - 1) >= 0 && this.neighbors[2] == null && this.neighbors[1] == null && this.segment.noise[left] > score) {
					lane = left;
				}
				if (lane >= 0) {
					this.setTargetLane(lane);
					return;
				}
				break;
			}
			case 1:
				// Once the target is more than SPACING/4 behind, the overtake is done. Until then
				// the target speed is maxSpeed, and pace is raised while the target is faster; at
				// pace 2 the attempt is dropped.
				if (this.track.wrapDelta(this.aiTarget.position.y, this.position.y) < -(SPACING >> 2)) {
					break;
				}
				this.targetSpeed = this.maxSpeed;
				if (this.aiTarget.velocity.y > this.targetSpeed) {
					if (this.paceMode < 2) {
						this.paceMode++;
						this.targetSpeed = this.maxSpeed;
						return;
					}
					break;
				}
				return;
			case 2:
				break;
			default:
				return;
		}
		this.cruiseMode(now, 0);
	}

	/**
	 * Phase 0 requests a stop. While the request stands the deadline is renewed each tick, pace
	 * drops to 0 and the target steps down a lane whenever the car settles, so phase 2 comes only
	 * if ticks are over 1000 apart. A cleared request returns to cruise.
	 */
	private void pitMode(final long now, final int phase) {
		switch (phase) {
			case 0:
				this.aiMode = 4;
				this.aiModeEnd = now + 1000L;
				this.pitRequested = true;
				return;
			case 1:
				if (!this.pitRequested) {
					this.cruiseMode(now, 0);
					return;
				}
				this.aiModeEnd = now + 1000L;
				this.paceMode = 0;
				if (this.isInTargetLane()) {
					this.setTargetLane(this.targetLane - 1);
				}
				break;
			case 2:
				this.cruiseMode(now, 0);
				return;
			default:
				break;
		}
	}
}
