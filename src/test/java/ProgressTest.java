/*
 * Checks that the unlocked table survives a restart: a value saved through the engine is read back
 * when a new MIDlet starts.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProgressTest {

    @Test
    public void theUnlockedTableComesBackAtTheNextStart() {
        GameMIDlet first = Emulator.newMIDlet();
        first.startApp();
        first.destroyApp(true);
        // No record yet: the defaults stand.
        assertEquals(1, CombatScreen.unlocked[4][0]);
        assertEquals(0, CombatScreen.unlocked[5][0]);

        CombatScreen.unlocked[5][0] = 1;
        GameScreen.instance.engine.saveGame();
        // Clearing it again means the later 1 can only come from the saved record.
        CombatScreen.unlocked[5][0] = 0;
        GameMIDlet second = Emulator.newMIDlet();
        second.startApp();
        second.destroyApp(true);
        assertEquals(1, CombatScreen.unlocked[5][0]);
    }
}
