import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * Sets MicroEmulator up with no window and an in-memory record store, as its Headless class does,
 * and drives the game's screen frame by frame and key by key, as GameMIDlet's loop and the
 * phone's keys do.
 */
final class Emulator {

    static {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    static final Image frame = Image.createImage(240, 320);

    static GameMIDlet newMIDlet() {
        return new GameMIDlet();
    }

    /** The game's screen as GameMIDlet builds it, without its frame loop. */
    static GameScreen newScreen() {
        newMIDlet();
        CombatScreen.random.setSeed(1);
        return new GameScreen();
    }

    /** Paints as many frames as GameMIDlet's loop would; texts() then holds the last one's texts. */
    static void frames(GameScreen screen, int count) {
        for(int i = 0; i < count; i++) {
            GameMIDlet.frameCounter++;
            Arrays.fill(Renderer.texts, null);
            screen.paint(frame.getGraphics());
        }
    }

    static void press(GameScreen screen, int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    static List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for(int i = 0; i < Renderer.texts.length; i++) {
            if(Renderer.texts[i] != null) {
                texts.add(Renderer.texts[i]);
            }
        }
        return texts;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The one colour of a placeholder picture. */
    static int colour(int picture) {
        int[] rgb = new int[1];
        Renderer.getImage(picture).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Confirms the main menu's item. */
    static void choose(GameScreen screen, int menuItem) {
        GameScreen.setScreen(GameScreen.STATE_MAIN_MENU);
        GameScreen.menuIndex = menuItem;
        press(screen, GameScreen.FIRE_KEY);
    }

    /** From the main menu's item (0 story, 1 versus, 2 training) into a fight with fighter 0. */
    static GameScreen fight(int menuItem) {
        GameScreen screen = newScreen();
        choose(screen, menuItem);
        press(screen, GameScreen.FIRE_KEY);
        if(menuItem == 1) {
            press(screen, GameScreen.FIRE_KEY);
        }
        untilFight(screen);
        return screen;
    }

    /** Paints until the fight's clock runs (after the walk-in and the round plates). */
    static void untilFight(GameScreen screen) {
        for(int i = 0; i < 500; i++) {
            if(GameScreen.currentScreen == GameScreen.STATE_PLAY && CombatScreen.state == CombatScreen.STATE_FIGHT
                    && CombatScreen.nextState == CombatScreen.STATE_FIGHT) {
                return;
            }
            frames(screen, 1);
        }
        fail("no fight; screen " + GameScreen.currentScreen + ", fight state " + CombatScreen.state);
    }

    /** Knocks the fighter out with one hit and paints until the round is decided. */
    static void knockOut(GameScreen screen, Fighter loser) {
        loser.energy = 1;
        loser.takeHit(5, 0);
        nextRound(screen);
    }

    /** Paints until the next round begins or the fight's screen is left. */
    static void nextRound(GameScreen screen) {
        for(int i = 0; i < 500 && GameScreen.currentScreen == GameScreen.STATE_PLAY
                && CombatScreen.state != CombatScreen.STATE_INTRO; i++) {
            frames(screen, 1);
        }
    }
}
