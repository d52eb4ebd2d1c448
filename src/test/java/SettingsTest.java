import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest {

    @Test
    public void theSettingsScreenTurnsSoundAndStepsDifficultyThenGoesBack() {
        GameScreen screen = Emulator.newScreen();
        Emulator.choose(screen, 3);
        assertEquals(4, GameScreen.currentScreen);

        Settings.soundOn = true;
        Emulator.press(screen, Emulator.FIRE);
        assertFalse(Settings.soundOn);
        Emulator.frames(screen, 1);
        assertTrue(Emulator.texts().contains("关闭"));

        Emulator.press(screen, Emulator.DOWN);
        String[] steps = { "困难", "简单", "中等" };
        for(int i = 0; i < steps.length; i++) {
            Emulator.press(screen, Emulator.FIRE);
            Emulator.frames(screen, 1);
            assertTrue(Emulator.texts().contains(steps[i]));
        }
        assertEquals(1, CombatScreen.difficulty);
        Emulator.press(screen, Emulator.SOFT_RIGHT);
        assertEquals(2, GameScreen.currentScreen);

        // Opened from the pause menu's second item, it goes back there.
        GameScreen.setScreen((byte) 16);
        Emulator.press(screen, Emulator.DOWN);
        Emulator.press(screen, Emulator.FIRE);
        assertEquals(4, GameScreen.currentScreen);
        Emulator.press(screen, Emulator.SOFT_RIGHT);
        assertEquals(16, GameScreen.currentScreen);
    }
}
