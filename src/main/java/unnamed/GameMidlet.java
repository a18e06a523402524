/*
 * Starts the game: the first startApp call stores the singleton, shows a full-screen GameCanvas
 * and runs its game loop on a separate thread, so startApp returns to the platform at once; any
 * exception from the loop silently ends that thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable{
    public Display display = null;
    public static GameMidlet instance = null;
    public static GameCanvas canvas;
    
    public final void startApp() {
        // Any later startApp call, such as a resume after pause, returns here, so no second canvas
        // or game loop is started.
        if(instance != null){return;}
                
        display=Display.getDisplay(this);
        instance=this;
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        new Thread(this).start();
    }
    
    public final void run(){
        try{
            canvas.runGameLoop();
        }catch(Exception e){
        }
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean unconditional) {
    }
    
    public static final GameMidlet getInstance(){
        return instance;
    }
}
