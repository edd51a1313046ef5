/*
 * Runs the MIDlet lifecycle: the first startApp creates the Game canvas, shows it and runs it on
 * its own thread, and destroyApp tells Game to quit and frees its images before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RealFootball extends MIDlet {

    public static long launchCount = 1161981756646125696L;

    static RealFootball instance;
    static Game g;

    public RealFootball() {
        instance = this;
        ++launchCount;
    }

    // =======================================================================
    public final void startApp() {
        // The null check stops a resume after pause from building a second Game or thread.
        if (g == null) {
            g = new Game();
            Display.getDisplay(this).setCurrent(g);
            new Thread(g).start();
        }
    }

    // =======================================================================
    public final void pauseApp() {
        notifyPaused();
    }

    // =======================================================================
    public final void destroyApp(boolean unconditional) {

        Game.quitting = true;
        Game.releaseImages();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        g = null;
    }
    
}
