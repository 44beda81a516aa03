/*
 * Starts the racing game. The constructor prepares looping MIDI music and ignores any failure. The
 * first startApp creates the RaceCanvas and shows it, and later calls resume it. pauseApp pauses
 * the canvas before notifying the platform, and exitApp ends the MIDlet through the static
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class  RallyMidlet extends MIDlet {

     /**
      * Set on the first startApp. It marks that the canvas exists and is the target of exitApp.
      */
     static RallyMidlet instance = null;
     /**
      * Stays null if createPlayer throws.
      */
     public static Player music ;

     RaceCanvas canvas;

     public RallyMidlet()  {

         try{
            music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            music.realize();
            music.prefetch();
            // A loop count of -1 repeats the music indefinitely.
            music.setLoopCount(-1);
        } catch (Exception e) {
            // Continue without music.
        }
    }
    
    public final void  startApp() {
        if (instance == null) {
            instance= this;
            canvas = new RaceCanvas();
            Display.getDisplay(this).setCurrent(canvas);
           }
        else {
            canvas.resume();
        }

    }

    public final void  pauseApp() {
        if (!canvas.paused) {
            canvas.pause();
        }
        notifyPaused();
    }

    public final void  destroyApp(boolean force) {
    }

    /**
     * Requires startApp to have run, since it dereferences instance.
     */
    public final static void  exitApp() {
         instance.notifyDestroyed();
         instance=null;
    }
}
