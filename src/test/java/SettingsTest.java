/*
 * Walks the settings screen reached from main menu item 3: fire on the first row flips sound, fire
 * on the second row cycles difficulty, and back returns to the screen it was opened from.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest {

    @Test
    public void theSettingsScreenTurnsSoundAndStepsDifficultyThenGoesBack() {
        GameScreen screen = Emulator.newScreen();
        Emulator.choose(screen, 3);
        assertEquals(GameScreen.STATE_SETTINGS, GameScreen.currentScreen);

        // Sound is forced on first so that one fire press has a known result.
        Settings.soundOn = true;
        Emulator.press(screen, GameScreen.FIRE_KEY);
        assertFalse(Settings.soundOn);
        Emulator.frames(screen, 1);
        assertTrue(Emulator.texts().contains("关闭"));

        Emulator.press(screen, GameScreen.DOWN_KEY);
        String[] steps = { "困难", "简单", "中等" };
        // Each fire steps to the next difficulty label; three presses from the starting value end
        // on difficulty 1, shown by the third label.
        for(int i = 0; i < steps.length; i++) {
            Emulator.press(screen, GameScreen.FIRE_KEY);
            Emulator.frames(screen, 1);
            assertTrue(Emulator.texts().contains(steps[i]));
        }
        assertEquals(1, CombatScreen.difficulty);
        Emulator.press(screen, GameScreen.SOFT_RIGHT_KEY);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.currentScreen);

        // Opened from the pause menu's second item, it goes back there.
        GameScreen.setScreen(GameScreen.STATE_PAUSE_MENU);
        Emulator.press(screen, GameScreen.DOWN_KEY);
        Emulator.press(screen, GameScreen.FIRE_KEY);
        assertEquals(GameScreen.STATE_SETTINGS, GameScreen.currentScreen);
        Emulator.press(screen, GameScreen.SOFT_RIGHT_KEY);
        assertEquals(GameScreen.STATE_PAUSE_MENU, GameScreen.currentScreen);
    }
}
