/*
 * Starts the game once per MIDlet instance: the first startApp builds a full-screen
 * BombermanCanvas, shows it and runs its mainLoop on a new thread. Any later startApp returns at
 * once, because the static instance is already set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BombermanMidlet extends MIDlet implements Runnable
{

    public static BombermanMidlet instance = null;
    public static BombermanCanvas canvas;

    public final void startApp()
    {
        if (instance != null)
        {
            return;
        }
        instance = this;
        canvas = new BombermanCanvas(false);
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    public final void run()
    {
        canvas.mainLoop();
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
    }

    public final static BombermanMidlet getInstance()
    {
        return instance;
    }

}
