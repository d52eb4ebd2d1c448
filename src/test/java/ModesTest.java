/*
 * Plays three modes through the emulator: fight(0) runs five two-round matches against opponents
 * in a fixed order, ends on the win screen and saves one record; a versus game from menu item 1 is
 * lost after two knockouts of the first fighter; fight(2) gives an opponent that stays spawned and
 * refills its energy.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ModesTest {

    @Test
    public void storyFightsTheFiveOpponentsInTurnThenWinsAndSaves() throws Exception {
        GameScreen screen = Emulator.fight(0);
        byte[] opponents = { 1, 2, 3, 0, 4 };
        for(int match = 0; match < 5; match++) {
            // Each opponent is checked both as the pending pair's second slot and as the kind of
            // the fighter spawned in slot 1.
            assertEquals(opponents[match], screen.pendingPair[1]);
            assertEquals(opponents[match], CombatScreen.players[1].kind);
            Emulator.knockOut(screen, CombatScreen.players[1]);
            Emulator.untilFight(screen);
            // The first knockout gives the player one round; the second ends the match.
            assertEquals(1, CombatScreen.players[0].roundsWon);
            Emulator.knockOut(screen, CombatScreen.players[1]);
            // No wait after the fifth match, since the win screen is expected at once.
            if(match < 4) {
                Emulator.untilFight(screen);
            }
        }
        assertEquals(GameScreen.STATE_WIN, GameScreen.currentScreen);
        assertEquals(1, javax.microedition.rms.RecordStore.openRecordStore("COMBAT", false).getNumRecords());
        Emulator.press(screen, GameScreen.FIRE_KEY);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.currentScreen);
    }

    @Test
    public void versusPicksBothFightersAndTwoLostRoundsLose() {
        GameScreen screen = Emulator.newScreen();
        Emulator.choose(screen, 1);
        Emulator.press(screen, GameScreen.FIRE_KEY);
        assertEquals(0, GameScreen.selectedA);
        // Back clears A before it leaves.
        Emulator.press(screen, GameScreen.SOFT_RIGHT_KEY);
        assertEquals(-1, GameScreen.selectedA);
        assertEquals(GameScreen.STATE_SELECT, GameScreen.currentScreen);
        // With these right-then-fire pairs the fight starts with kinds 1 and 2.
        Emulator.press(screen, GameScreen.RIGHT_KEY);
        Emulator.press(screen, GameScreen.FIRE_KEY);
        Emulator.press(screen, GameScreen.RIGHT_KEY);
        Emulator.press(screen, GameScreen.FIRE_KEY);
        Emulator.untilFight(screen);
        assertEquals(1, CombatScreen.players[0].kind);
        assertEquals(2, CombatScreen.players[1].kind);

        Emulator.knockOut(screen, CombatScreen.players[0]);
        Emulator.untilFight(screen);
        Emulator.knockOut(screen, CombatScreen.players[0]);
        assertEquals(GameScreen.STATE_LOSE, GameScreen.currentScreen);
        Emulator.press(screen, GameScreen.FIRE_KEY);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.currentScreen);
    }

    @Test
    public void trainingsOpponentStandsStillAndKeepsItsEnergy() {
        GameScreen screen = Emulator.fight(2);
        Fighter opponent = CombatScreen.players[1];
        for(int i = 0; i < 100; i++) {
            Emulator.frames(screen, 1);
            assertEquals(Fighter.STATE_SPAWN, opponent.state);
        }
        assertEquals(CombatScreen.players[0].maxEnergy, CombatScreen.players[0].energy);
        // Lowering the energy by hand proves the refill happens within one frame.
        opponent.energy = 100;
        Emulator.frames(screen, 1);
        assertEquals(opponent.maxEnergy, opponent.energy);
    }
}
