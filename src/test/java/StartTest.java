import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void theSoundPromptAndTheSplashesLeadToTheIntroAndOnToTheMainMenu() {
        GameScreen screen = Emulator.newScreen();
        Emulator.frames(screen, 1);
        assertEquals(24, GameScreen.currentScreen);
        assertTrue(Emulator.texts().contains("是否开启声音？"));
        Emulator.press(screen, Emulator.SOFT_LEFT);
        assertTrue(Settings.soundOn);
        assertEquals(-3, GameScreen.currentScreen);

        GameScreen.setScreen((byte) 24);
        Emulator.press(screen, Emulator.SOFT_RIGHT);
        assertFalse(Settings.soundOn);
        Emulator.frames(screen, 30);
        assertEquals(0, GameScreen.currentScreen);
        Emulator.frames(screen, 200);
        assertTrue(screen.introActive);
        Emulator.press(screen, Emulator.FIRE);
        assertEquals(2, GameScreen.currentScreen);
    }
}
