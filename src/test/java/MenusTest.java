/*
 * Checks GameScreen's menus and screens by pressing keys and painting frames in Emulator, then
 * reading GameScreen's static state and the texts and pixels of the last frame. It covers the main
 * menu's wrapping and items, paging through help, pausing by soft key and by hideNotify, and
 * revealing text page by page. It also covers the bars that open and close a fight with the save
 * they make, and loading the string resource. That resource is read once normally and once through
 * a class loader whose streams return a byte per read. Most tests start from Emulator.newScreen or
 * Emulator.fight, which seed the random source and build a fresh screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenusTest {

    @Test
    public void theMainMenuWrapsAndOpensEachItem() {
        GameScreen screen = Emulator.newScreen();
        GameScreen.setScreen(GameScreen.STATE_MAIN_MENU);
        // The up and left keys and the 2 and 4 keys each move up, and their pairs move down. From
        // item 0, up wraps to the last item 6 and down wraps back to 0.
        int[] up = { GameScreen.UP_KEY, GameScreen.LEFT_KEY, '2', '4' };
        int[] down = { GameScreen.DOWN_KEY, GameScreen.RIGHT_KEY, '8', '6' };
        for(int i = 0; i < up.length; i++) {
            Emulator.press(screen, up[i]);
            assertEquals(6, GameScreen.menuIndex);
            Emulator.press(screen, down[i]);
            assertEquals(0, GameScreen.menuIndex);
        }
        // FIRE, 5 and the left soft key each confirm an item, so each key is tried on one fight
        // item and on one other item.
        int[] confirm = { GameScreen.FIRE_KEY, '5', GameScreen.SOFT_LEFT_KEY,
            GameScreen.FIRE_KEY, '5', GameScreen.SOFT_LEFT_KEY };
        int[] opens = { GameScreen.STATE_SELECT, GameScreen.STATE_SELECT, GameScreen.STATE_SELECT,
            GameScreen.STATE_SETTINGS, GameScreen.STATE_HELP, GameScreen.STATE_ABOUT };
        for(int item = 0; item < opens.length; item++) {
            GameScreen.setScreen(GameScreen.STATE_MAIN_MENU);
            GameScreen.menuIndex = item;
            Emulator.press(screen, confirm[item]);
            assertEquals(opens[item], GameScreen.currentScreen);
        }
        // mode is left at 2 by the last of the three fight items confirmed.
        assertEquals(2, GameScreen.mode);

        // Exit ends the MIDlet, and the emulator drops its context.
        Emulator.choose(screen, 6);
        assertNull(MIDletBridge.getMIDletContext());
    }

    @Test
    public void helpPagesThroughFourPagesAndAboutShowsThePublisher() {
        GameScreen screen = Emulator.newScreen();
        Emulator.choose(screen, 4);
        Emulator.frames(screen, 1);
        // The first help page shows helpText[0] with only the forward arrow.
        assertTrue(Emulator.texts().contains(GameScreen.helpText[0]));
        assertTrue(Emulator.texts().contains(">>"));
        assertFalse(Emulator.texts().contains("<<"));
        // Four presses of RIGHT from page 0 stop at page 3, so menuIndex stops at the last page
        // instead of wrapping. That page shows helpText[21] with only the back arrow.
        for(int i = 0; i < 4; i++) {
            Emulator.press(screen, GameScreen.RIGHT_KEY);
            Emulator.frames(screen, 1);
        }
        assertEquals(3, GameScreen.menuIndex);
        assertTrue(Emulator.texts().contains(GameScreen.helpText[21]));
        assertTrue(Emulator.texts().contains("<<"));
        assertFalse(Emulator.texts().contains(">>"));
        Emulator.press(screen, GameScreen.LEFT_KEY);
        assertEquals(2, GameScreen.menuIndex);
        // The right soft key leaves help, and later about, for the main menu.
        Emulator.press(screen, GameScreen.SOFT_RIGHT_KEY);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.currentScreen);

        Emulator.choose(screen, 5);
        Emulator.frames(screen, 1);
        assertTrue(Emulator.texts().contains("support@publisher.example"));
        Emulator.press(screen, GameScreen.SOFT_RIGHT_KEY);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.currentScreen);
    }

    @Test
    public void theSoftKeysPauseTheFightAndOpenThePauseMenu() {
        GameScreen screen = Emulator.fight(2);
        // The right soft key switches between STATE_PLAY and STATE_PAUSED, whose frame queues that
        // one text alone.
        Emulator.press(screen, GameScreen.SOFT_RIGHT_KEY);
        Emulator.frames(screen, 1);
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.currentScreen);
        assertEquals(Arrays.asList("暂停"), Emulator.texts());
        Emulator.press(screen, GameScreen.SOFT_RIGHT_KEY);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.currentScreen);

        // The left soft key opens the pause menu instead. FIRE on its first item resumes, while UP
        // then FIRE leaves for the main menu.
        Emulator.press(screen, GameScreen.SOFT_LEFT_KEY);
        assertEquals(GameScreen.STATE_PAUSE_MENU, GameScreen.currentScreen);
        Emulator.press(screen, GameScreen.FIRE_KEY);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.currentScreen);
        Emulator.press(screen, GameScreen.SOFT_LEFT_KEY);
        Emulator.press(screen, GameScreen.UP_KEY);
        Emulator.press(screen, GameScreen.FIRE_KEY);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.currentScreen);
    }

    @Test
    public void aHiddenFightWaitsInThePauseAndIsDrawnOnceWhenShown() {
        GameScreen screen = Emulator.fight(2);
        // hideNotify pauses the fight at once.
        screen.hideNotify();
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.currentScreen);
        // Paints over the frame so the check below passes only if the first frame after showNotify
        // draws picture 25 at the corner.
        Emulator.frame.getGraphics().fillRect(0, 0, 240, 320);
        screen.showNotify();
        Emulator.frames(screen, 1);
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.currentScreen);
        assertEquals(Emulator.colour(25), Emulator.pixel(2, 2));
        Emulator.frames(screen, 1);
        // From the next frame on, the pause frame queues only its caption.
        assertEquals(Arrays.asList("暂停"), Emulator.texts());
        Emulator.press(screen, GameScreen.SOFT_RIGHT_KEY);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.currentScreen);
    }

    @Test
    public void showTextRevealsTwoRowsOfEightAtATimeThenReturnsToTheFight() {
        GameScreen screen = Emulator.newScreen();
        GameScreen.showText("0123456789abcdefghij", 0);
        // One more character a frame, from none.
        Emulator.frames(screen, 3);
        assertEquals(Arrays.asList("01"), Emulator.texts());
        // 5 shows the rest of the page at once, two rows of eight characters.
        Emulator.press(screen, '5');
        Emulator.frames(screen, 1);
        assertEquals(Arrays.asList("01234567", "89abcdef"), Emulator.texts());
        // After two presses of FIRE, the last four characters form the page.
        Emulator.press(screen, GameScreen.FIRE_KEY);
        Emulator.press(screen, GameScreen.FIRE_KEY);
        Emulator.frames(screen, 1);
        assertEquals(Arrays.asList("ghij"), Emulator.texts());
        // FIRE on the last page returns to STATE_PLAY.
        Emulator.press(screen, GameScreen.FIRE_KEY);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.currentScreen);
    }

    @Test
    public void theBarsOpenOntoTheFightCloseOntoTheSelectAndSave() throws Exception {
        GameScreen screen = Emulator.fight(2);
        // STATE_FADE_OUT holds for twelve frames and gives way to STATE_PLAY on the thirteenth.
        GameScreen.setScreen(GameScreen.STATE_FADE_OUT);
        Emulator.frames(screen, 12);
        assertEquals(GameScreen.STATE_FADE_OUT, GameScreen.currentScreen);
        Emulator.frames(screen, 1);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.currentScreen);

        // STATE_FADE_IN takes thirteen frames to reach STATE_SELECT, and by then one record is
        // saved in the COMBAT store.
        GameScreen.setScreen(GameScreen.STATE_FADE_IN);
        Emulator.frames(screen, 13);
        assertEquals(GameScreen.STATE_SELECT, GameScreen.currentScreen);
        assertEquals(1, RecordStore.openRecordStore("COMBAT", false).getNumRecords());

        // From STATE_BLANK the left soft key goes to STATE_SELECT.
        GameScreen.setScreen(GameScreen.STATE_BLANK);
        Emulator.press(screen, GameScreen.SOFT_LEFT_KEY);
        assertEquals(GameScreen.STATE_SELECT, GameScreen.currentScreen);
    }

    /** GameScreen.loadStrings, with GameScreen loaded anew by a loader whose resource streams hand out one byte a read. */
    private static String[][] loadStringsByteByByte(String filename) throws Exception {
        // Only GameScreen is defined by this loader from its class bytes, so resource lookups
        // through that class reach the override below. All other classes come from the parent.
        ClassLoader loader = new ClassLoader(MenusTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if(!name.equals("GameScreen")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    InputStream in = getParent().getResourceAsStream("GameScreen.class");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Copies the class file into memory for defineClass.
                    for(int b = in.read(); b != -1; b = in.read()) {
                        bytes.write(b);
                    }
                    return defineClass(name, bytes.toByteArray(), 0, bytes.size());
                } catch(IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each bulk read returns at most one byte, so loadStrings must keep
                        // reading until the stream ends to give the same rows.
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        // loadStrings is static, so it is invoked with a null target on the copy of GameScreen
        // from the new loader, apart from the one the other tests use.
        Method loadStrings = loader.loadClass("GameScreen").getMethod("loadStrings", String.class);
        return (String[][]) loadStrings.invoke(null, filename);
    }

    @Test
    public void loadStringsReadsItsResourceAndWrappedTextDrawsRows() throws Exception {
        String[][] strings = GameScreen.loadStrings("strings.dat");
        assertArrayEquals(new String[] { "操作", "说明" }, strings[0]);
        assertArrayEquals(new String[] { "abc" }, strings[1]);
        // A missing resource gives null rather than throwing.
        assertNull(GameScreen.loadStrings("missing.dat"));
        assertArrayEquals(strings[0], loadStringsByteByByte("strings.dat")[0]);

        Emulator.newScreen();
        Renderer.queueSize = 0;
        // The text is broken into rows of eight characters, one queued text each, and items[2][1]
        // is the y of the third row, 56 here.
        GameScreen.drawWrappedText("0123456789abcdefghij", 10, 20, 0xffffff, 5, 8);
        List<String> rows = Arrays.asList(Renderer.texts).subList(0, Renderer.queueSize);
        assertEquals(Arrays.asList("01234567", "89abcdef", "ghij"), rows);
        assertEquals(56, Renderer.items[2][1]);
        // Clears what this test queued.
        Renderer.queueSize = 0;
    }
}
