package unnamed;

/**
 * Holds the cars of one race: the cars array in track order, the ranked gridOrder and the pit
 * queue.
 */
public final class RaceSession
{
	public Track track;
	public GameOptions raceSetup;
	public int sessionFlags;
	public int carCount;
	public int lapLimit;
	
	private int carsAdded;
	private RaceCar[] cars;
	public RaceCar playerCar;
	private int restartLap;
	private int leadLap;
	private RaceCar[] gridOrder;
	private int pitCount;
	private RaceCar[] pitCars;
	private int[] pitLaps;
	
	private boolean running;
	
	private Vec2 tempPos = new Vec2();
	private Vec2 tempPosB = new Vec2();
	private Vec2 tempPosC = new Vec2();
	private Vec2[] sectorPosA = new Vec2[3];
	private Vec2[] sectorPosB = new Vec2[3];
	
	/** outer band of the gap to the player car. */
	private static final int cSTOP_DISTANCE = RaceCar.SPACING * 12;
	/** gap to the player car within which a car is active. */
	private static final int cPASS_DISTANCE = RaceCar.SPACING << 3;
	
	/**
	 * constructor
	 */
	public RaceSession()
	{
		// new Vec2[3] holds only nulls, so each slot is filled here.
		for(int i = 0; i < sectorPosA.length; i++)
		{
			sectorPosA[i] = new Vec2();
			sectorPosB[i] = new Vec2();
		}
	}
	
	/**
	 * The arrays are sized to carNum, so at most carNum cars can be added after this. leadLap
	 * starts at -1, so the first update raises it to the highest lap value.
	 */
	public final boolean start( GameScreen game, int carNum )
	{
		track = new Track();
		raceSetup = game.options;
		RaceTable table = RaceTable.getInstance();
		String routeId;
		routeId = table.getTrackId(raceSetup.raceKind, raceSetup.raceIndex);
		track.load(routeId);
		carCount = carNum;
		carsAdded = 0;
		playerCar = null;
		cars = new RaceCar[carCount];
		gridOrder = new RaceCar[carCount];
		pitCount = 0;
		pitCars = new RaceCar[carCount];
		pitLaps = new int[carCount];
		sessionFlags = 0;
		leadLap = -1;
		lapLimit = raceSetup.lapCount;
		restartLap = 0;
		running = true;
		return true;
	}
	
	public final void addPlayerCar( DriverStats model )
	{
		// Only the player car starts with doneFlag set.
		cars[carsAdded] = new RaceCar();
		cars[carsAdded].attach( track, this );
		playerCar = cars[carsAdded];
		playerCar.driver = model;
		playerCar.cruising = true;
		
		carsAdded++;
	}
	
	public final boolean addAiCar( DriverStats model )
	{
		RaceCar car = new RaceCar();
		car.attach( track, this );
		cars[carsAdded] = car;
		car.cruising = false;
		car.driver = model;
		
		carsAdded++;
		
		return true;
	}

	/**
	 * Gives each contender its closest car in each of 8 directions. 0 is ahead, 2 beside left, 4
	 * behind and 6 beside right, with diagonals between them.
	 */
	private void computeAhead()
	{
		int i;
		RaceCar carA, carB;
		
		for( i = 0; i < carsAdded; i++ )
		{
			carA = cars[i];
			//only contenders
			if( !carA.inPits && carA.phase >= 1 )
			{
				int n;
				// All 8 slots are cleared each call so no neighbour from the previous update
				// survives.
				for( n = 0; n < 8; n++ )
				{
					carA.neighbors[n] = null;
					carA.neighborDist[n] = Integer.MAX_VALUE;
				}
				carA.tmpVec.scaleInto( carA.velocity, RaceCar.CAR_HEIGHT );
				carA.tmpVec.addTo( carA.position );
				//wrap around the loop
				if( carA.tmpVec.y > track.loopLength )
				{
					carA.tmpVec.y -= track.loopLength;
				}
				
			}
		}
		//for each pair
		for( i = 0; i < carsAdded - 1; i++ )
		{
			
			// Each pair of cars is visited once and both cars are updated from it.
			carA = cars[i];
			if( !carA.inPits && carA.phase >= 1 )
			{
				for( int k = i + 1; k < carsAdded; k++ )
				{
					carB = cars[k];
					if( !carB.inPits && carB.phase >= 1 )
					{
						int deltaY, deltaX;
						deltaY = track.wrapDelta( carB.tmpVec.y, carA.tmpVec.y );
						if( FixedMath.abs(deltaY) <= RaceCar.CAR_WIDTH ) 
						{
							deltaX = carB.tmpVec.x - carA.tmpVec.x;
							if( FixedMath.abs(deltaX) <= RaceCar.CAR_LENGTH )
							{
								//which of the 8 directions is carB from carA
								int relation = 0,dist , aD, bD, relationR;
								
								// Cars within INNER_SPAN_A of each other along y count as beside.
								if( deltaY > RaceCar.SEP_ANG_LIMIT )
								{
									//carB is ahead of carA
									if(FixedMath.abs(deltaX) < RaceCar.SEP_TERRAIN_LIMIT )
									{
										relation = 0;
									}
									else
									{
										if( deltaX < 0)
										{
											relation = 1;
										}
										else
										{
											relation = 7;
										}
									}
								}
								else
								{
									if( deltaY < -RaceCar.SEP_ANG_LIMIT )
									{
										//carB is behind carA
										if( FixedMath.abs( deltaX ) < RaceCar.SEP_TERRAIN_LIMIT )
										{
											relation = 4;
										}
										else
										{
											if( deltaX < 0 )
											{
												relation = 3;
											}
											else
											{
												relation = 5;
											}
										}
									}
								    else
									 //carB is beside carA.
									{
										if( deltaX < 0 )
										{
											relation = 2;
										}
										else
										{
											relation = 6;
										}
							        }
							    }
							
								//get the approximate distance
								aD = FixedMath.abs(deltaX);
								// Approximates the length as max + min/2 - min/8. For example, 30
								// and 40 give 40 + 15 - 3 = 52, against a true length of 50.
								bD = FixedMath.abs(deltaY);
							    if( aD > bD )
							    {
							    	dist = aD + ( bD >> 1);
							    }
							    else
							    { 
							        dist = bD + ( aD >> 1);
							    }
							    dist -= (Math.min(aD, bD) >> 3);
							    
							    //reflect
							    relationR = (relation + 4) & 7;
							 
							    //keep the closest car in each direction
							    if( dist < carA.neighborDist[ relation ] ) 
							    {
								    // carB stores the pair in the reflected direction (relation +
								    // 4) & 7, so 1 maps to 5 and 2 maps to 6.
								    carA.neighbors[ relation ] = carB; 
							    	carA.neighborDist[ relation ] = dist;
							    }
							    
							    //same for carB in the reflected direction
							    if( dist < carB.neighborDist[ relationR ] ) 
							    {
								    carB.neighborDist[ relationR ] = dist;
								    carB.neighbors[ relationR ] = carA;
							    }					
							}
						}
					}
				}
			}
	    }
    }

	/**
	 * Order matters: sort by position, set phases, rank, separate overlapping cars, find
	 * neighbours, then tick and step. Only cars with phase 1 or above take part in overlaps and
	 * neighbours.
	 */
	public final void update( int dt, int subSteps)
	{
		int i;
	
		//order the cars by track position
		sortByPosition();
		//set the phase of each cpu car from its distance to the player car
		for( i = 0; i < carsAdded; i++ )
		{
			RaceCar car = cars[i];
			car.clearFlags();
			int gap;
			if( car != playerCar )
			{
				// A car at the start is forced to phase 2 for one update only, a car in the pits
				// for as long as it stays there, so that its tick can send it back out.
				if( car.ready || car.inPits )
				{
					car.phase = 2;
					car.ready = false;
				}
				else
				{
					// wrapDelta measures the gap around the loop, so cars just either side of the
					// line count as close.
					gap = FixedMath.abs( track.wrapDelta( car.position.y, playerCar.position.y ) );
					car.phase = 0;
					// Closer gaps use smaller thresholds. Any car whose carry exceeds the
					// threshold for its band is promoted to phase 2.
					int minPhaseSepA = FixedMath.toFixed( 2 );
					
					if( gap < RaceCar.SPACING )
					{
						car.phase = 1;
						minPhaseSepA = FixedMath.ratio( 0, 25, 100 );
					}
					else
					{
						if( gap < RaceCar.SPACING << 1 )
						{
							car.phase = 1;
							minPhaseSepA = FixedMath.ratio( 0, 50, 100 );
						}
						else
						{
							if( gap < cPASS_DISTANCE )
							{
								car.phase = 1;
								minPhaseSepA = FixedMath.ratio( 0, 75, 100 );
							}
							else
							{
								if( gap < cSTOP_DISTANCE )
								{
									car.phase = 0;
									minPhaseSepA = FixedMath.ratio( 0, 75, 100 );
								}
							}
						}
					}


					if( car.pendingTime > minPhaseSepA )
					{
						car.phase = 2;
					}
				}
			}
		}
		orderRanks();
		//detect and resolve overlaps
		checkOverlaps();
		//partition the cars into directions around each car
		computeAhead();
		
		for( i = 0; i < carsAdded; i++ )
		{
			cars[i].tick(dt );
		}
		for( i = 0; i < carsAdded; i++ )
		{
			cars[i].step(dt, subSteps );
			// Once any car reaches lapLimit, flag 8 freezes orderRanks and stops releasePits from
			// running.
			if( cars[i].lap >= lapLimit )
			{
				sessionFlags |= 8;
			}
			leadLap = Math.max(leadLap, cars[i].lap);
		}
		
		// Releases the pits once every car is queued and the race has not ended.
		if( ((sessionFlags & 8) == 0) && (pitCount == carsAdded) )
		{
			releasePits();
		}
		
		//end the leader replay once the leader reaches the restart lap
		if( (sessionFlags & 2) != 0 )
		{
			// cars[0] is the car furthest along after sortByPosition.
			if( cars[0].lap >= restartLap )
			{
				sessionFlags &= ~2;
				EventQueue eventQueue = EventQueue.getInstance();
				RaceMessage e = RaceMessage.getInstance();
				e.event = 0;
				eventQueue.post(e);
			}
		}
	}
	
	public final RaceCar getCar( int n )
	{
		return cars[n];
	}
	
	public final RaceCar getGridCar( int tmpRank )
	{
		return gridOrder[tmpRank];
	}

	/**
	 * Lines up gridOrder in single file from behind the start line, with cars 2*SPACING apart.
	 */
	private void assignGrid()
	{
		int x, y, h;
		RaceCar car;
		boolean colPiece;
		
		//adjust to the start/finish line
		y = track.loopLength - (RaceCar.BASE_SPEED * 5);
		
		Segment cookie = track.segmentAt( y );
		h = track.lanes >> 1;
		x = cookie.leftAt( h - 1 );
		int x2 = cookie.leftAt( h + 1 );
		colPiece = false;
		// Needs at least one car. Cars on the leader's lap take lane h+1; from the first car on
		// another lap, the rest take lane h-1 and y restarts at the line.
		int tmpLap = gridOrder[0].lap;
		for( int i = 0; i < carsAdded; i++ )
		{
			car = gridOrder[i];
			car.velocity.y = RaceCar.BASE_SPEED; 
			if( !colPiece )
			{
				if( car.lap != tmpLap )
				{
					colPiece = true;
					//reset to top of start/finish
					y = track.loopLength - RaceCar.BASE_SPEED * 5;
				}
			}
			
			if( colPiece )
			{
				car.setPosition( x, y );
				car.setLane( h - 1 );
			}
			else
			{
				car.setPosition( x2, y );
				car.setLane( h + 1 );
			}
			y -= RaceCar.SPACING << 1;
		}

		sessionFlags |= 2;
	}
	
	/**
	 * Swaps only position and floor with the car at the chosen rank; the cars array order is
	 * unchanged.
	 */
	private void rotatePlayer()
	{
		if( playerCar != null )
		{
			GameOptions setupOpts = GameOptions.getInstance();
			int selection = setupOpts.difficulty;
			int placeRank = 0;
			// Needs at least two cars, or the modulo divides by zero. For example, with 10 cars
			// the offset is 0 to 4: selection 1 gives rank 1 to 5 and selection 2 gives rank 6 to
			// 9.
			int randomOffset = RandomUtil.nextPositive() % ( carsAdded >> 1 );
			switch( selection )
			{
				case 0:
					placeRank = 0;
					break;
				case 1:
					placeRank = 1 + randomOffset;
					break;
				case 2:
					placeRank = Math.min(carsAdded - 1, 1 + (carsAdded >> 1) + randomOffset );
					break;
				default:
					break;
			}
			if( placeRank < 0) placeRank = 0;
			if( placeRank >= carsAdded) placeRank = carsAdded - 1;
			if( playerCar != cars[placeRank] )
			{
				//swap the player with the spot, looking up the index.
				int playerIndex = -1;
				// The player is always in cars, so the index is found.
				for( int i = 0; i < carsAdded; i++ )
				{
					if( cars[i] == playerCar )
					{
						playerIndex = i;
						break;
					}
				}
				//swap the positions in their turn.
				tempPos.copyFrom( cars[placeRank].position );
				int tmpLane = cars[placeRank].currentLane;
				
				cars[placeRank].position.copyFrom( cars[playerIndex].position );
				cars[placeRank].setLane( cars[playerIndex].currentLane );
				cars[playerIndex].position.copyFrom( tempPos );
				cars[playerIndex].setLane( tmpLane );
			}
		}
	}
	
	/**
	 * Places the cars in pairs: even indices in lane h-1 and odd indices in lane h+1, with each
	 * pair 2*SPACING behind the one before.
	 */
	public final void resetRace()
	{
		int y, h;
		RaceCar car;
		boolean isLeftLane;

		//adjust to the start/most-top of the straight.
		y = track.loopLength - ( RaceCar.BASE_SPEED * 5 ) ;
		Segment cookie = track.segmentAt( y );
		h = track.lanes >> 1;
		int x = cookie.leftAt( h - 1 );
		int x2 = cookie.leftAt( h + 1 );
		isLeftLane = true;
		for( int i = 0; i < carsAdded; i++ )
		{
			car = cars[i];
			// Laps start at -1.
			car.lap = -1;
			car.velocity.y = RaceCar.BASE_SPEED;
			if( isLeftLane )
			{
				car.setPosition( x, y );
				car.setLane( h - 1 );
			}
			else
			{
				car.setPosition( x2, y );
				car.setLane( h + 1 );
				
				y -= RaceCar.SPACING << 1;
			}
			isLeftLane = !isLeftLane;
		}

		//pick an in-grid position for the user
		if( playerCar != null )
		{
			rotatePlayer();
		}
			
		sessionFlags |= 2;
	}

	/**
	 * Restarts the field after a caution. Laps are advanced, cars that stop are moved to the back,
	 * the cars are regridded and a lead replay is scheduled.
	 */
	public final void pitStop()
	{
		int i, j;
		
		// For example, lapLimit 200 gives 4 laps and lapLimit 40 gives 1, since the result is at
		// least 1.
		int advanceLaps = Math.max(1, (lapLimit * 2)/100);
		//find the leader
		RaceCar leader;
		// gridOrder[0] is the leader set by the last orderRanks.
		leader = getGridCar(0);

		int leaderIndex;
		leaderIndex = -1;
		for (i = 0; i < carsAdded; i++)
		{
			if (cars[i] == leader) {
				leaderIndex = i;
			}
		}
		if (leaderIndex == -1) {
			System.out.println("Could not find leader car in cars array!!");
			leaderIndex = 0;
		}

		//rotate the order so that it starts with the leader
		RaceCar[] orderTemp = new RaceCar[carsAdded];
		j = 0;
		
		// Rotates cars so the leader comes first.
		for( i = leaderIndex; i < carsAdded; i++ )
		{
			orderTemp[j] = cars[i];
			j++;
		}
		//cars before the leader get one extra lap
		for( i = 0; i < leaderIndex; i++ )
		{
			// Cars before the leader in cars gain one lap, since they follow it around the loop.
			cars[i].lap = cars[i].lap + 1;
			orderTemp[j] = cars[i];
			j++;
		}
		
		// Every car gains advanceLaps. Cars other than the player that want more steps are
		// finished here.
		for( i = 0; i < carsAdded; i++ )
		{
			orderTemp[i].lap = orderTemp[i].lap + advanceLaps;
			if( orderTemp[i] != playerCar )
			{
				if ( orderTemp[i].hasFinishedLap() )
				{
					orderTemp[i].onBoundary();
				}
			}
		}

		
		//collect the cars that want to stop
		int pitCarCount = 0;
		RaceCar[] stoppingCars = new RaceCar[carsAdded];
		for( i = 0; i < carsAdded; i++ )
		{
			if( orderTemp[i].pitStopTime != 0 )
			{
				stoppingCars[pitCarCount] = orderTemp[i];
				pitCarCount++;
			}
		}
		//bubble sort cars for pit selection
		boolean invalidOrder= true;
		// Orders the stopping cars by pitStopTime, smallest first. Swapping only on strictly
		// greater keeps ties in order.
		while (invalidOrder) {
			invalidOrder = false;
			for (i = 0; i < pitCarCount - 1; i++) {
				if (stoppingCars[i].pitStopTime > stoppingCars[i + 1].pitStopTime) {
					RaceCar carA = stoppingCars[i];
					stoppingCars[i] = stoppingCars[i + 1];
					stoppingCars[i + 1] = carA;
					invalidOrder = true;
				}
			}
		}

		//put the sorted stopping cars back into their slots
		int k = 0;
		// Sorted stopping cars go back into the slots that stopping cars held.
		for( i = 0; i < carsAdded; i++ )
		{
			if( orderTemp[i].pitStopTime != 0 )
			{
				orderTemp[i] = stoppingCars[k];
				k++;
			}
		}

		//cars that don't stop go first, then the stopping cars.
		int tmpAicars = 0;
		// Cars that don't stop keep their order at the front; the stopping cars follow.
		for( i = 0; i < carsAdded; i++ )
		{
			if( orderTemp[i].pitStopTime == 0 )
			{
				cars[tmpAicars] = orderTemp[i];
				tmpAicars++;
			}
		}
		for( i = 0; i < carsAdded; i++ )
		{
			if( orderTemp[i].pitStopTime != 0 )
			{
				cars[tmpAicars] = orderTemp[i];
				tmpAicars++;
			}
		}
		
		if( tmpAicars != carsAdded )
		{
			throw new IllegalStateException("some cars are neither in or out of the pits.");
		}
		
		// gridOrder must match cars before assignGrid reads it.
		for( i = 0; i < carsAdded; i++ )
		{
			gridOrder[i] = cars[i];
		}
		
		int lapsSpooled = 0;
		for( i = 0; i < carsAdded; i++ )
		{
			RaceCar car;
			car = cars[i];
			if( car.inPits )
			{
				car.initRace();
			}
			else
			{
				car.reset();
			}
			lapsSpooled = Math.max( lapsSpooled, car.lap );
			car.resetCooldown();
		}
		
		leadLap += advanceLaps;
		
		// Keeps at least two laps to run after the restart. For example, a lead of 49 laps with a
		// limit of 50 raises the limit to 51.
		if( lapsSpooled >= lapLimit - 1 )
		{
			lapLimit = lapsSpooled + 2;
		}
		
		assignGrid();
		sessionFlags = sessionFlags & ~4;
		//now schedule a lead replay
		sessionFlags = ( sessionFlags | 2 );
		// The lead replay ends once the front car completes one more lap.
		restartLap = cars[0].lap + 1;
		EventQueue eventQueue = EventQueue.getInstance();
		RaceMessage e = RaceMessage.getInstance();
		e.event = 3;
		eventQueue.post(e);
	}

	/**
	 * A car already in mode 3 is not queued again. Its lap count is recorded when it enters the
	 * queue.
	 */
	public final void sendToPits( RaceCar car )
	{
		//insert into the queue
		if( pitCount < carsAdded )
		{
			if( car.state != 3 )
			{
				pitCars[pitCount] = car;
				pitLaps[pitCount] = car.lap;
				pitCount++;
				car.setMode(3, 0 );
			}
		}
		
		// Flag 0x10 means the score 2 message is posted only once, until start resets
		// sessionFlags.
		if( (sessionFlags & 0x10) == 0 )
		{
			sessionFlags = ( sessionFlags | 0x10 );
			
			EventQueue eventQueue = EventQueue.getInstance();
			RaceMessage e = RaceMessage.getInstance();
			e.event = 2;
			eventQueue.post(e);
		}
	}

	/**
	 * Queues every remaining car with one extra lap, then reorders cars into pit entry order.
	 */
	public final void releasePits()
	{
		//cars not yet in the pits get one extra lap and are sent in
		for( int i = 0; i < carsAdded; i++ )
		{
			if( cars[i].state != 3 )
			{
				cars[i].lap = cars[i].lap + 1;
				sendToPits( cars[i] );
			}
		}
		
		//restore the cars in pit order with their recorded laps
		for( int i = 0; i < carsAdded; i++ )
		{
			// Relies on every car being in pitCars, which the loop above ensures.
			cars[i] = pitCars[i];
			cars[i].lap = pitLaps[i];
		}
		
		// Ranks are computed before flag 8 is set; after that, orderRanks does nothing.
		orderRanks();
		sessionFlags = sessionFlags |  8;
	}

	/**
	 * Ignored while not running, or once the lead lap is within one lap of the limit.
	 */
	public final void onCarFinish( RaceCar finisher )
	{
		if( !running ) return;
		if( leadLap >= lapLimit - 1 ) return;
		sessionFlags = ( sessionFlags | 4 );
		EventQueue eventQueue = EventQueue.getInstance();
		RaceMessage e = RaceMessage.getInstance();
		e.event = 1;
		eventQueue.post(e);
		// This is the shared StateRecord, so its value and target are overwritten on every finish.
		StateRecord message = StateRecord.getInstance();
		message.value = 7; 
		message.target = finisher;
		eventQueue.post(message);
	}

	//forwards the input to the player car
	public final boolean handleInput( Message message  )
	{
		boolean isHandled = false;
		if( playerCar != null )
		{
			isHandled = playerCar.handleInput(message);
		}
		return isHandled;
	}

	public final int getLeaderGap()
	{
		// Returns 0 outside a lead replay. Adding MAX_HEIGHT - 1 before the division rounds the
		// result up.
		if( (sessionFlags & 2) != 0 )
		{
			//distance of the leader to the end of the loop, in car heights, rounded up
			int laps = ( track.loopLength - cars[0].position.y )  + ( RaceCar.BASE_SPEED - 1 );
			int fixed = FixedMath.div(laps, RaceCar.BASE_SPEED);
			return FixedMath.toInt( fixed );
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Returns the previous value.
	 */
	public final boolean setRunning( boolean val )
	{
		boolean tmp = running;
		running = val;
		return tmp;
	}
	
	/**
	 * Keeps contenders on the track and handles close pairs. Braking applies when x is within
	 * MARGIN, and a collision when x is within SPACING and y within subY.
	 */
	private void checkOverlaps()
	{
		RaceCar carA;
		RaceCar carB;
		Vec2 carPosA;
		Vec2 carPosB;
		
		int maxConflictThresh = RaceCar.SPACING;
		int lookAheadMax = RaceCar.LOOKAHEAD;
		int lookAheadMin = RaceCar.MARGIN;
		
		int seperation;
		int subY, subX;

		// Half the loop length, used to wrap the y separation into the range -maxY to maxY.
		int maxY = track.loopLength >> 1;
		int maxX = track.trackLength >> 1;
		for( int i = 0; i < carsAdded; i++ )
		{
			carA = cars[i];
			//only contenders
			if( !carA.inPits && carA.phase >= 1 )
			{
				carPosA = carA.position;
				Segment seg = carA.segment;
				//constrain the car to the track surface
				int outer = ( -(( track.trackLength >> 1) + seg.speed ) );
				// Cars in mode 4 skip the edge check.
				if( carA.state != 4 )
				{
					if( ( carPosA.x + (RaceCar.SPACING >> 1 ) > maxX )
					  || (carPosA.x - ( RaceCar.SPACING >> 1) ) < outer )
					{
						avoidEdge( carA, outer, maxX );
					}
				}
				
				//scale the collision profile by the segment heading
				if( seg.heading == 0 )
				{
					subX = 65536;
					subY = RaceCar.SPACING;
				}
				else
				{
					subX = 65536;
					subX += FixedMath.div(carPosA.x, seg.heading );
					subY = FixedMath.mul(RaceCar.SPACING, subX );
				}
				// Each pair is checked once.
				for( int k = i + 1; k < carsAdded; k++ )
				{
					carB = cars[k];
					if( !carB.inPits && carB.phase >= 1 )
					{
						carPosB = carB.position;
						//wrap the y separation around the loop
						seperation = carPosB.y - carPosA.y;
						if( seperation > maxY )
						{
							seperation -= track.loopLength;
						}
						if( seperation < -maxY )
						{
							seperation += track.loopLength;
						}
						int distY = FixedMath.abs( seperation );
						if( distY < lookAheadMax )
						{
							int distX = FixedMath.abs(carPosB.x - carPosA.x);
							//is X separation small at all
							if( distX < lookAheadMin )
							{
								adjustSpeed(seperation, distX, carA, carB);
							}

							if( distX >= maxConflictThresh || distY >= subY )
							{				
								continue;
							}
							//check collisions
							resolveCollision(carA, carB, subX);
						}
					}
				}
			}
		}
	}

	/**
	 * Applies at most one nudge: a negative amount past the outer edge or a positive amount past
	 * the inner edge.
	 */
	private static void avoidEdge( RaceCar carA, int outerPlus, int innerMinus )
	{
		//nudge the car when the difference is negative
		outerPlus = carA.position.x - (RaceCar.MARGIN >> 1) - outerPlus;
		if( outerPlus < 0 )
		{
			carA.nudge( outerPlus );
			return;
		}
		//nudge the car when the difference is positive
		outerPlus = carA.position.x + (RaceCar.MARGIN >> 1) - innerMinus;
		if( outerPlus > 0 )
		{
			carA.nudge( outerPlus );
			return;
		}
	}

	private static void adjustSpeed( int targetDist, int seperation, RaceCar carA, RaceCar carB )
	{
		//the car behind is the one that brakes
		RaceCar brakeCar = null;
		// A positive separation means carB is ahead, so carA brakes; otherwise carB brakes.
		if( targetDist > 0 )
		{
			brakeCar = carA;
		}
		else
		{
			targetDist = -targetDist;
			brakeCar = carB;
		}
	
		// Braking grows as the gap shrinks below LOOKAHEAD and is capped at 65536. It is then
		// reduced as the sideways gap approaches MARGIN.
		targetDist = FixedMath.div((RaceCar.LOOKAHEAD - targetDist), RaceCar.SPACING);
		if( targetDist > 65536 )
		{
			targetDist = 65536;
		}
	
		//scale down by the sideways separation
		targetDist = FixedMath.mul(targetDist, 65536 - FixedMath.div(seperation, RaceCar.MARGIN ) );
		brakeCar.markPushed( targetDist );
		brakeCar.drafting = true;
	}

	/**
	 * Treats the pair as colliding when the distance, with x doubled and y scaled by subXa, is
	 * under SPACING.
	 */
	private void resolveCollision( RaceCar carA, RaceCar carB, int subXa )
	{
		int normalVSlide; //relative velocity along the collision normal
		int overlap;
		
		Vec2.subtract( tempPosC, carB.position, carA.position );
		//widen the x distance
		tempPosC.x <<= 1;
		//scale the y distance by the profile
		tempPosC.y = FixedMath.mul(tempPosC.y, subXa );
		//a rough estimate of the distance
		overlap = tempPosC.approxLength();
		if( overlap >= RaceCar.SPACING )
		{
			return;
		}
	
		//get the collision normal
		int invLength = FixedMath.div( 65536, overlap );
		tempPosC.scale( invLength );
		normalVSlide = tempPosC.dot( carA.velocity )  - tempPosC.dot( carB.velocity );
	
		//push the cars apart by the overlap
		overlap = RaceCar.SPACING - overlap;
		tempPosC.scale(overlap);
		// Halving x undoes the earlier doubling before the push is applied.
		tempPosC.x >>= 1;
	
		//average velocity of both cars
		Vec2.add(tempPosB, carA.velocity, carB.velocity );
		tempPosB.x >>= 1;
		tempPosB.y >>= 1;
		// Both cars receive the same normal speed and average velocity but opposite pushes.
		carB.applyImpulse(normalVSlide, tempPosC, tempPosB);
		tempPosC.negate();
		carA.applyImpulse(normalVSlide, tempPosC, tempPosB);
	}

	/**
	 * Sorts by pos.y in descending order without wrapping. Equal cars keep their order.
	 */
	private void sortByPosition()
	{
		//bubble sort, furthest along first
		int i,j;
		boolean invalidOrder;
		
		for (i = carsAdded - 1; i >= 0; i-- )
		{
			invalidOrder = false;
			for( j = 1; j <= i; j++ )
			{
				RaceCar carA;
				RaceCar carB;
				carA = cars[ j - 1 ];
				carB = cars[ j ];
				//a should be ahead
				if( carA.position.y < carB.position.y )
				{
					cars[ j ] = carA;
					cars[ j - 1 ] = carB;
					invalidOrder = true;
				}
			}
			// A pass with no swaps means the array is already sorted.
			if (!invalidOrder) {
				break;
			}
		}
	}

	/**
	 * Fills gridOrder lap by lap, starting from leadLap and working down. Within a lap, cars keep
	 * their cars order; rank receives each car's rank.
	 */
	private void orderRanks()
	{
		int lapRef, tmp;
		int rank;
		
		if( (sessionFlags & 8) != 0 )
		{
			//use the final positions on the board.
			return;
		}
		
		rank = 0;
		//start from the highest lap reference
		lapRef = leadLap;
		// Each pass picks the highest lap below the current one as the next lap to rank.
		do
		{
			tmp = lapRef;
			lapRef = Integer.MIN_VALUE;
			//for each car
			for( int i = 0; i < carsAdded; i++ )
			{
				//on this lap
				if( cars[i].lap == tmp )
				{
					cars[i].rank = rank;
					gridOrder[rank] = cars[i];
					rank++;
				}
				else
				{
					//remember the highest earlier lap as the next one
					if( cars[i].lap < tmp )
					{
						lapRef = Math.max(lapRef, cars[i].lap);
					}
				}
				//if we accounted for all the cars, abort.
				if( rank >= carsAdded )
				{
					lapRef = Integer.MIN_VALUE;
					break;
				}
			}
		}
		while( lapRef > Integer.MIN_VALUE );
	}
}
