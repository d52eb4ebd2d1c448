import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone or MicroEmulator starts: it creates the game's screen, brings back
 * the saved progress and runs the frame loop, ten frames a second.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    static final int FRAME_MILLIS = 100;

    /** One more every frame. */
    static int frameCounter;
    /** Milliseconds that the frame loop waits once more, then clears. */
    static int delayTimer;
    static GameMIDlet instance;

    private GameScreen screen;
    private volatile boolean running;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if(screen == null) {
            screen = new GameScreen();
            screen.engine.loadGame();
        }
        Display.getDisplay(this).setCurrent(screen);
        if(!running) {
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        GameScreen.settings.stopMusic();
    }

    public void run() {
        while(running) {
            long start = System.currentTimeMillis();
            frameCounter++;
            screen.repaint();
            screen.serviceRepaints();
            long wait = FRAME_MILLIS + delayTimer - (System.currentTimeMillis() - start);
            delayTimer = 0;
            if(wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch(InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The main menu's last item. */
    static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
