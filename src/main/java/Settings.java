import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound setting, and the phone's sound and vibration. Sound id is /sounds/<id>.wav.
 */
public final class Settings {

    static boolean soundOn;
    private Player player;

    /** While sound is on, stops what plays and plays sound id; sound 2, the music, repeats. */
    public void playSound(int id) {
        if(!soundOn) {
            return;
        }
        stopMusic();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sounds/" + id + ".wav"), "audio/x-wav");
            if(id == 2) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusic() {
        if(player != null) {
            player.close();
            player = null;
        }
    }

    public void vibrate(int duration) {
        Display.getDisplay(GameMIDlet.instance).vibrate(100 * duration);
    }
}
