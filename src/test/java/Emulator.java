import java.io.InputStream;
import java.util.ArrayList;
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

/**
 * Sets MicroEmulator up with no window and an in-memory record store, as its Headless class does,
 * and drives the game's screen frame by frame and key by key, as GameMIDlet's loop and the
 * phone's keys do.
 */
final class Emulator {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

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

    /** The game's screen as GameMIDlet builds it, without its frame loop. */
    static GameScreen newScreen() {
        new GameMIDlet();
        return new GameScreen();
    }

    static void frames(GameScreen screen, int count) {
        for(int i = 0; i < count; i++) {
            GameMIDlet.frameCounter++;
            Graphics g = frame.getGraphics();
            screen.paint(g);
        }
    }

    static void press(GameScreen screen, int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }
}
