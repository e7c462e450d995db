package unnamed;

/**
 * A message carrying a value and the car it concerns.
 *
 */
public final class StateRecord extends Message
{
	/** the meaning of the value. */
	public int value;
	/** the affected car. */
	public RaceCar target;
	/** the single instance. */
	private static StateRecord instance;
	
	/** constructor */
	public StateRecord()
	{
		super();
		type = 3;
	}
	
	/** get the instance */
	public static StateRecord getInstance()
	{
		// Every caller shares this one object, so posting it again overwrites the value and target
		// set earlier.
		if(instance == null)
		{
			instance = new StateRecord();
		}
		return instance;
	}
	
	/**
	 * write and load use slot 0 of ints and values and must stay in step.
	 */
	public final void write(StateBuffer buf )
	{
		buf.type = type;
		buf.ints[0] = value;
		buf.values[0] = target;
	}
	
	public final void load(StateBuffer buf )
	{
		value = buf.ints[0];
		target = (RaceCar)buf.values[0];
	}
}
