/*
 * Starts the application once: the first startApp shows a new full-screen GameCanvas and runs its
 * initAndRun on a separate thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SB extends MIDlet implements Runnable
{

    public Display display = null;
    public static SB instance = null;
    public static GameCanvas canvas;
    public SB()
    {
    }

    public final void startApp()
    {
        // Later startApp calls, such as a resume after pauseApp, return here so no second canvas
        // or thread is made.
        if (instance != null)
        {
            return;
        }
        display = Display.getDisplay(this);
        instance = this;
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        new Thread(this).start();
    }

    public final void run()
    {
        try
        {
            canvas.initAndRun();
            return;
        }
        catch (Exception ex)
        {
            // Exceptions from initAndRun end the thread without a report.
            return;
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean flag)
    {
    }

    public final static SB getInstance()
    {
        return instance;
    }

}
