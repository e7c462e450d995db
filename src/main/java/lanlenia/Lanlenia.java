package lanlenia;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public final class Lanlenia extends MIDlet 
{
	/** the Game that does everything */
	private GameScreen game = null;
	/** is the midlet paused */
	private boolean paused = false;
    
	/**
     * startApp() creates and starts the game on the first call,
     * and resumes it after a pause.
     */
    public final void startApp()
    {
        // The game is built and started only on the first call; later calls reach the resume
        // branch.
        if(game == null)
        {
            game = new GameScreen(this);
            game.start();
        }
        // Reached only after pauseApp has run, so a fresh start never calls resume.
        if(paused)
        {
            game.resume();
            paused = false;
        }
    }

    public final void pauseApp()
    {
    	paused = true;
        game.pause();
    }

    /**
     * Goes through exit() so the game is stopped before notifyDestroyed.
     */
    public final void destroyApp(boolean unconditional) 
    {
        exit();
    }
    
    public final void exit()
    {
        if(game != null) game.stop();
        notifyDestroyed();
    }
}
