/*
 * Checks fight rules by driving training and story fights through Emulator, a frame and a key at a
 * time. The tests cover hitting, running, the energy gauges, blocking, the clash and how rounds
 * are decided. Each test places the fighters and sets energy or timers directly on CombatScreen
 * and Fighter before painting frames. It then reads their fields back. The clash helper gives
 * every clash the same frame count, so only the presses and the difficulty differ.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FightRulesTest {

    /**
     * The key code of the phone's 5 key, which these tests press to attack.
     */
    private static final int KEY_5 = '5';

    @Test
    public void theAttackKeyHitsTheOpponentUnlessItIsGettingUp() {
        GameScreen screen = Emulator.fight(2);
        Fighter player = CombatScreen.players[0];
        Fighter opponent = CombatScreen.players[1];
        player.x = 100;
        opponent.x = 125;
        screen.keyPressed(KEY_5);
        // Holds the key until the opponent loses energy, for at most ten frames.
        for(int i = 0; i < 10 && opponent.energy == opponent.maxEnergy; i++) {
            Emulator.frames(screen, 1);
        }
        screen.keyReleased(KEY_5);
        assertEquals(opponent.maxEnergy - player.hitDamage, opponent.energy);
        assertEquals(1, opponent.hitCount);
        // A landed hit raises the charge of both fighters: 10 for the attacker and 7 for the one
        // struck.
        assertEquals(10, player.chargeProgress);
        assertEquals(7, opponent.chargeProgress);

        Emulator.frames(screen, 30);
        player.x = 100;
        opponent.x = 125;
        opponent.energy = opponent.maxEnergy;
        // A positive invulnerableTime must leave the opponent's energy full through twenty frames
        // of the key held.
        opponent.invulnerableTime = 100;
        screen.keyPressed(KEY_5);
        Emulator.frames(screen, 20);
        screen.keyReleased(KEY_5);
        assertEquals(opponent.maxEnergy, opponent.energy);
    }

    @Test
    public void aRunningFighterMovesItsSpeedEachFrame() {
        GameScreen screen = Emulator.fight(2);
        Fighter player = CombatScreen.players[0];
        player.x = 60;
        screen.keyPressed(GameScreen.RIGHT_KEY);
        Emulator.frames(screen, 2);
        int x = player.x;
        // x is taken only after two frames of running, and three more frames must add exactly
        // three speedUnits.
        Emulator.frames(screen, 3);
        screen.keyReleased(GameScreen.RIGHT_KEY);
        assertEquals(Fighter.STATE_RUN, player.state);
        assertEquals(x + 3 * player.speedUnit, player.x);
    }

    @Test
    public void theEnergyGaugesFillTheFirstRowToHalfAndTheSecondRowAboveIt() {
        GameScreen screen = Emulator.fight(2);
        CombatScreen.players[1].energy = 150;
        // Emptying the queue first leaves in it only what drawHud queues, so items can be read
        // from index 0.
        Renderer.queueSize = 0;
        screen.engine.drawHud(0, 0);
        List<String> rows = new ArrayList<String>();
        for(int i = 0; i < Renderer.queueSize; i++) {
            // For picture 16, item 7 is the source row and item 2 the width. The expected list has
            // two strips from row 0 and two from row 7, and one of them is 46 px, half of the full
            // 92.
            if(Renderer.kinds[i] == Renderer.PICTURE && Renderer.items[i][5] == 16) {
                rows.add(Renderer.items[i][7] + ":" + Renderer.items[i][2]);
            }
        }
        Renderer.queueSize = 0;
        assertEquals(Arrays.asList("0:92", "0:92", "7:92", "7:46"), rows);
    }

    @Test
    public void steppingBackBlocksTenHitsThenTheNextOneHurts() {
        GameScreen screen = Emulator.fight(2);
        Fighter player = CombatScreen.players[0];
        // Holding LEFT for one frame steps back, and each of the ten hits must then find the
        // fighter in STATE_BLOCK.
        screen.keyPressed(GameScreen.LEFT_KEY);
        Emulator.frames(screen, 1);
        for(int i = 0; i < 10; i++) {
            player.takeHit(5, 0);
            assertEquals(Fighter.STATE_BLOCK, player.state);
        }
        // Blocked hits cost no energy. The eleventh costs the full 5 and leaves the fighter dazed.
        assertEquals(player.maxEnergy, player.energy);
        player.takeHit(5, 0);
        assertEquals(player.maxEnergy - 5, player.energy);
        assertEquals(Fighter.STATE_DAZED, player.state);
    }

    // In a new training fight at the difficulty, both fighters start the attack close together;
    // the player then presses 5 so many times while they push.
    private static Fighter[] clash(int difficulty, int presses) {
        GameScreen screen = Emulator.fight(2);
        Fighter[] players = CombatScreen.players;
        CombatScreen.difficulty = difficulty;
        players[0].x = 100;
        players[1].x = 130;
        screen.keyPressed(KEY_5);
        // Starts the opponent's attack in the same frame as the player's, so both move to
        // STATE_CLASH together.
        players[1].cycleAttackPhase();
        Emulator.frames(screen, 1);
        screen.keyReleased(KEY_5);
        assertEquals(Fighter.STATE_CLASH, players[0].nextState);
        assertEquals(Fighter.STATE_CLASH, players[1].nextState);
        // One press per frame. The 31 - presses frames after the loop make every clash run 31
        // frames; for 16 presses that is 15 more.
        for(int i = 0; i < presses; i++) {
            Emulator.frames(screen, 1);
            Emulator.press(screen, KEY_5);
        }
        Emulator.frames(screen, 31 - presses);
        return players;
    }

    @Test
    public void theClashGoesToWhoeverPushesHarderThanTheDifficulty() {
        // The same sixteen presses win at difficulty 1, leaving the opponent dazed, and lose at
        // difficulty 2.
        Fighter[] players = clash(1, 16);
        assertEquals(Fighter.STATE_SPAWN, players[0].state);
        assertEquals(Fighter.STATE_DAZED, players[1].state);

        players = clash(2, 16);
        assertEquals(Fighter.STATE_DAZED, players[0].state);
        assertEquals(Fighter.STATE_SPAWN, players[1].state);
    }

    @Test
    public void timeUpGivesTheRoundToTheStrongerAndOneRoundEachLeadsToAThird() {
        GameScreen screen = Emulator.fight(0);
        Fighter[] players = CombatScreen.players;
        // A countdown of 1 runs out at once, so the round goes by energy: 150 against 50.
        CombatScreen.countdown = 1;
        players[0].energy = 150;
        players[1].energy = 50;
        Emulator.nextRound(screen);
        assertEquals(1, players[0].roundsWon);
        assertEquals(0, players[1].roundsWon);
        // The next round's clock restarts at 99 seconds, counted as ten frames each.
        assertEquals(99 * 10, CombatScreen.countdown);

        Emulator.untilFight(screen);
        Emulator.knockOut(screen, players[0]);
        // With one round each, the fight stays on screen for a third round.
        assertEquals(GameScreen.STATE_PLAY, GameScreen.currentScreen);
        assertEquals(1, players[1].roundsWon);
        Emulator.untilFight(screen);
        // The new round gives full energy back to the fighter knocked out before.
        assertEquals(players[0].maxEnergy, players[0].energy);
        Emulator.knockOut(screen, players[1]);
        // Player 0's second round won ends the fight and leaves for STATE_VERSUS.
        assertEquals(GameScreen.STATE_VERSUS, GameScreen.currentScreen);
    }
}
