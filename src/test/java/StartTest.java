/*
 * Follows start-up: the first frame shows the sound prompt, either soft key answers it and moves
 * on, then timed frames carry the splashes to the title and the intro, which fire skips to the
 * main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void theSoundPromptAndTheSplashesLeadToTheIntroAndOnToTheMainMenu() {
        GameScreen screen = Emulator.newScreen();
        Emulator.frames(screen, 1);
        assertEquals(GameScreen.STATE_SOUND_PROMPT, GameScreen.currentScreen);
        assertTrue(Emulator.texts().contains("是否开启声音？"));
        Emulator.press(screen, GameScreen.SOFT_LEFT_KEY);
        assertTrue(Settings.soundOn);
        assertEquals(GameScreen.STATE_SPLASH_1, GameScreen.currentScreen);

        // The prompt is reopened to test the other answer.
        GameScreen.setScreen(GameScreen.STATE_SOUND_PROMPT);
        Emulator.press(screen, GameScreen.SOFT_RIGHT_KEY);
        assertFalse(Settings.soundOn);
        // Thirty frames are enough to pass the splashes and reach the title.
        Emulator.frames(screen, 30);
        assertEquals(GameScreen.STATE_TITLE, GameScreen.currentScreen);
        Emulator.frames(screen, 200);
        assertTrue(screen.introActive);
        Emulator.press(screen, GameScreen.FIRE_KEY);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.currentScreen);
    }
}
