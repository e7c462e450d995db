/*
 * Turns a numeric type into a new screen or stack entry, with a switch for each kind; the counts
 * it reports are fixed constants.
 */
package unnamed;

public final class ScreenFactory 
{
	public final int getScreenCount()
	{
		return 11;
	}
	
	public final int getMenuCount()
	{
		return 8;
	}
	
	/**
	 * Types 0 to 10 match getScreenCount(); any other type returns null.
	 */
	public final Screen createScreen(int type)
	{
		// Each call builds a fresh instance, so two calls with the same type never share an
		// object.
		Screen s = null;
		switch(type)
		{
			case 0:
				s = new MainMenu();
				break;
			case 1:
				s = new RaceScreen();
				break;
			case 2:
				s = new RaceSetupScreen();
				break;
			case 3:
				s = new RestartOrderScreen();
				break;
			case 4:
				s = new PitStopScreen();
				break;
			case 5:
				s = new LeaderboardPanel();
				break;
			case 6:
				s = new SoundOptionList();
				break;
			case 7:
				s = new PagedTextScreen();
				break;
			case 8:
				s = new HelpScreen();
				break;
			case 9:
				s = new AboutScreen();
				break;
			case 10:
				s = new PauseMenu();
				break;
		}
		return s;
	}
	
	/**
	 * Only type 7 produces an item; every other type returns null.
	 */
	public final StackEntry createItem(int type)
	{
		StackEntry e = null;
		// Type 7 also has a screen of its own in createScreen, a PagedTextScreen.
		switch(type)
		{
			case 7:
				e = new MenuItem();
				break;
		}
		
		return e;
	}
}
