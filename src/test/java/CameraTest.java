/*
 * Drives a training fight through Emulator to check the view. While the fighters stand near either
 * end of the 400 px stage, Camera.offsetX must stay inside it and draw close to that end. A new
 * round must jump the view straight to the fighters' centre, and a knockout must shake offsetY
 * before it returns to zero.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CameraTest {

    @Test
    public void theViewFollowsTheFightersInsideTheStageAndStartsBetweenThem() {
        GameScreen screen = Emulator.fight(2);
        Fighter[] players = CombatScreen.players;
        players[0].x = 0;
        players[1].x = 30;
        for(int i = 0; i < 40; i++) {
            Emulator.frames(screen, 1);
            assertTrue(Camera.offsetX >= 0);
        }
        // Each frame covers a quarter of the gap, so forty frames bring the view within a few
        // pixels of the left bound 0.
        assertTrue(Camera.offsetX < 10);
        players[0].x = 370;
        players[1].x = 380;
        for(int i = 0; i < 40; i++) {
            Emulator.frames(screen, 1);
            // 400 - 240 is the stage's width less the screen's, the largest left edge leftFor
            // gives.
            assertTrue(Camera.offsetX <= 400 - 240);
        }
        assertTrue(Camera.offsetX > 150);

        // A new round's view jumps at once.
        screen.engine.resetRound();
        int middle = (players[0].x + players[0].width / 2 + players[1].x + players[1].width / 2) / 2;
        // 120 is half of a 240 px screen; max with 0 keeps the stage's left bound.
        assertEquals(Math.max(0, middle - 120), Camera.offsetX);
    }

    @Test
    public void theViewShakesAfterAKnockOutAndSettles() {
        GameScreen screen = Emulator.fight(2);
        CombatScreen.players[0].energy = 1;
        CombatScreen.players[0].takeHit(5, 0);
        boolean shook = false;
        for(int i = 0; i < 15; i++) {
            Emulator.frames(screen, 1);
            shook |= Camera.offsetY != 0;
        }
        assertTrue(shook);
        assertEquals(0, Camera.offsetY);
    }
}
