import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RendererTest {

    // Draws what is queued in queue order, as GameScreen's flush does after its sort.
    private static void drawQueue() {
        Graphics g = Emulator.frame.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for(int i = 0; i < Renderer.queueSize; i++) {
            Renderer.drawItem(g, i);
        }
        Renderer.queueSize = 0;
    }

    @Test
    public void theMainMenusItemsComeOutInDepthOrder() {
        GameScreen screen = Emulator.newScreen();
        GameScreen.setScreen(GameScreen.STATE_MAIN_MENU);
        Emulator.frames(screen, 1);
        // The highlight frame is queued after the first label but lies under it.
        assertEquals(Emulator.colour(29), Emulator.pixel(100, 55));
        assertEquals(Emulator.colour(30), Emulator.pixel(75, 47));
        // The arrow shares the backdrop's depth and is queued after it.
        assertEquals(Emulator.colour(74), Emulator.pixel(60, 56));
        assertEquals(Emulator.colour(40), Emulator.pixel(20, 20));
    }

    @Test
    public void aRegionIsCutToItsPicture() {
        Emulator.newScreen();
        // Twice as wide as the 92 px picture: the whole picture shows.
        Renderer.drawRegion(16, 0, 0, 0, 0, 184, 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        // Empty regions draw nothing.
        Renderer.drawRegion(16, 0, 10, 0, 0, 0, 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        Renderer.drawRegion(16, 0, 20, 92, 0, 10, 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        drawQueue();
        assertEquals(Emulator.colour(16), Emulator.pixel(91, 3));
        assertEquals(0, Emulator.pixel(92, 3));
        assertEquals(0, Emulator.pixel(0, 12));
        assertEquals(0, Emulator.pixel(0, 22));
    }

    @Test
    public void rectanglesArePlacedByTheirAnchors() {
        Emulator.newScreen();
        Renderer.fillRect((byte) 1, 10, 50, 20, 20, true, Graphics.BOTTOM | Graphics.LEFT, 0xff0000, 0);
        Renderer.fillRect((byte) 1, 100, 100, 20, 10, true, Graphics.VCENTER | Graphics.HCENTER, 0x00ff00, 0);
        Renderer.fillRect((byte) 1, 200, 0, 20, 10, true, Graphics.TOP | Graphics.RIGHT, 0x0000ff, 0);
        Renderer.fillRect((byte) 1, 10, 200, 20, 10, false, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
        drawQueue();
        assertEquals(0xff0000, Emulator.pixel(10, 30));
        assertEquals(0xff0000, Emulator.pixel(29, 49));
        assertEquals(0, Emulator.pixel(10, 50));
        assertEquals(0x00ff00, Emulator.pixel(90, 95));
        assertEquals(0x00ff00, Emulator.pixel(109, 104));
        assertEquals(0, Emulator.pixel(110, 100));
        assertEquals(0x0000ff, Emulator.pixel(180, 0));
        assertEquals(0, Emulator.pixel(200, 0));
        // An outline leaves its inside alone.
        assertEquals(0xffffff, Emulator.pixel(10, 200));
        assertEquals(0, Emulator.pixel(15, 205));
    }
}
