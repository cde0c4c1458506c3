/*
 * Serves as the MIDlet entry point: the first startApp builds and initialises one Game, and each
 * call then resumes it. pauseApp pauses the game, and destroyApp drops the reference and signals
 * that the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMHM2 extends MIDlet
{
    public final void startApp()
    {
        if(game == null)
        {
            game = new Game(this, Display.getDisplay(this));
            game.init();
        }
        game.resume();
    }

    public final void pauseApp()
    {
        game.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        if(game != null)
        {
            game = null;
        }
        notifyDestroyed();
    }

    public GloftMHM2()
    {
        System.gc();
        instance = this;
    }

    public static GloftMHM2 instance;
    static Game game = null;

}
