/*
 * Runs a fixed-size full-screen MIDP Canvas as a state machine keyed by the static currentScreen.
 * paint() picks a draw routine for the current state, keyPressed() picks an input handler for the
 * same state, and transitions go through setScreen. Renderer calls made while painting take a
 * depth as their last argument, and every paint ends by sorting Renderer's queued items by that
 * depth and drawing them. Most screens share the static menuIndex as both a menu cursor and a
 * per-frame counter for animations and timed transitions, and setScreen resets it to 0. In state 7
 * both painting and key events are handed to the CombatScreen engine, while keyMask tracks held
 * keys as bits in every state.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A single instance is expected: the constructor stores itself in the static instance field and
 * creates its own CombatScreen engine.
 */
public final class GameScreen extends Canvas {

    /**
     * Logical screen size used for full-screen fills, soft-key labels and the text box. Many
     * coordinates elsewhere hard-code 120, 160, 240 and 320, so changing these two values alone
     * does not move everything.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;

    /**
     * Built once in the static block; paint() only ever selects SMALL_FONT.
     */
    protected static final Font SMALL_FONT;
    protected static final Font MEDIUM_FONT;
    protected static final Font LARGE_FONT;

    /**
     * Negative device key codes for the direction, fire and soft keys, compared directly against
     * the raw key code in keyPressed and keyToBit.
     */
    public static final int UP_KEY = -1;
    public static final int DOWN_KEY = -2;
    public static final int LEFT_KEY = -3;
    public static final int RIGHT_KEY = -4;
    public static final int SOFT_LEFT_KEY = -6;
    public static final int SOFT_RIGHT_KEY = -7;
    public static final int FIRE_KEY = -5;

    /**
     * Character codes '0' to '9', which equal the MIDP Canvas.KEY_NUM0 to KEY_NUM9 values.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;

    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;

    /**
     * State codes shared by paint() and keyPressed(). Startup runs 24 (sound prompt), then -3,
     * then -2, then 0 (title), then 2 (main menu).
     */
    protected static final byte STATE_SPLASH_1 = -3;
    protected static final byte STATE_SPLASH_2 = -2;
    protected static final byte STATE_SPLASH_3 = -1;
    protected static final byte STATE_TITLE = 0;
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_SETTINGS = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_PLAY = 7;
    protected static final byte STATE_BLANK = 8;
    protected static final byte STATE_PAUSED = 9;
    protected static final byte STATE_SELECT = 12;
    protected static final byte STATE_VERSUS = 13;
    protected static final byte STATE_TEXT = 14;
    protected static final byte STATE_ABOUT = 15;
    protected static final byte STATE_PAUSE_MENU = 16;
    protected static final byte STATE_FADE_OUT = 20;
    protected static final byte STATE_FADE_IN = 21;
    protected static final byte STATE_SOUND_PROMPT = 24;
    protected static final byte STATE_WIN = 25;
    protected static final byte STATE_LOSE = 26;

    /**
     * previousScreen is overwritten by every setScreen call, so it only remembers the single
     * screen left most recently.
     */
    static byte currentScreen;
    static byte previousScreen;
    /**
     * Shared by nearly every state: it is the menu cursor in states 2 and 16, the help page in 5,
     * and a frame counter in the splash, title, select, versus, loading and fade states.
     */
    static int menuIndex;
    static byte unusedState;
    static int lastSelected;
    /**
     * Set from main menu items 0 to 2. 0 plays the queued opponent order from setCharacter, 1
     * picks two fighters with selectedA and selectedB, and 2 picks a random opponent.
     */
    static byte mode;
    CombatScreen engine;
    static Settings settings;
    static GameScreen instance;
    byte flagA;
    byte flagB;
    boolean paused;
    /**
     * cursorIndex is the select-grid cell 0..4 and indexes the five-entry tables in
     * drawCharacterSelect. charIndex counts the slide-in frames (0..3) of the large portrait and
     * is zeroed whenever the cursor moves.
     */
    static int cursorIndex;
    static int charIndex;
    /**
     * Rows 0 to 4 give each select cell's offset inside the grid sprite. Rows 5 and 6 anchor the
     * two small portraits.
     */
    byte trackPositions[][];
    /**
     * Frames left, in mode 1, between the second pick and the switch to the versus screen.
     * selectedA and selectedB hold the two picks, with -1 meaning none yet.
     */
    static int countdown;
    static int selectedA;
    static int selectedB;
    /**
     * Source x,y inside sprite 24 of the highlighted image for each cursor cell. The row is
     * indexed by cursorIndex, so it needs at least five rows.
     */
    byte trackOffsets[][];
    byte subState;
    int scrollX;
    int scrollY;
    byte spriteTable[][];
    /**
     * Four source rectangles (x, y, w, h) for the title animation, indexed by animFrame 0..3.
     */
    int layoutTable[][];
    /**
     * Intro animation positions. introX starts at -256 and moves right 3 per frame, capped at 240.
     * titleX starts at -54. backdropY starts at 320 and rises to 0.
     */
    int introX;
    int titleX;
    int backdropY;
    int animFrame;
    /**
     * introActive switches the title screen to its looping phase. introDone stops titleX from
     * advancing further. Both are cleared when the title is left.
     */
    boolean introDone;
    boolean introActive;
    static short panelTable[][];
    int optionRow;
    /**
     * Help lines shown seven per page. With 22 entries drawHelp computes four pages, and the last
     * page holds only the final line.
     */
    static final String helpText[] = {
        "\u64cd\u4f5c\u8bf4\u660e", "\u5de6\u8f6f\u952e:", "\u786e\u5b9a/\u83dc\u5355", "\u53f3\u8f6f\u952e:", "\u8fd4\u56de/\u6682\u505c", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:", "\u5de6\u79fb", "\u53cc\u51fb\u5feb\u901f\u5de6\u79fb", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:", "\u53f3\u79fb",
        "\u53cc\u51fb\u5feb\u901f\u53f3\u79fb", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:", "\u8df3\u8dc3", "\u6570\u5b57\u952e1/\u6570\u5b57\u952e3:", "\u5de6\u8df3/\u53f3\u8df3", "\u6570\u5b57\u952e5:\u653b\u51fb", "\u6570\u5b57\u952e7:\u6280\u80fd1", "\u6570\u5b57\u952e8:\u6280\u80fd2", "\u6570\u5b57\u952e9:\u6280\u80fd3", "\u65b9\u5411\u952e\u4e0b:\u84c4\u6c14",
        "\u4f7f\u7528\u6280\u80fd\u987b\u6d88\u80171", "\u683c\u6012\u6c14"
    };
    final int maxState = 7;
    /**
     * Recomputed on every drawHelp frame. Until the help screen has painted once it is 0, so the
     * right key cannot page forward before the first frame.
     */
    private int helpPages;
    private static final String aboutLines[] = {
        "\u793a\u4f8b\u53d1\u884c\u5546", "\u5BA2\u670D\u7535\u8BDD\uFF1A", "000-00000000", "\u5BA2\u670D\u90AE\u7BB1\uFF1A", "support@publisher.example", "\u5F00\u53D1:\u793a\u4f8b\u5de5\u4f5c\u5ba4"
    };
    static byte soundOn;
    /**
     * Opponent order chosen by setCharacter. queueIndex is the next position queueNextPair will
     * read.
     */
    byte rowOrder[];
    int queueIndex;
    byte drawCount;
    /**
     * Fighter indexes as {player, opponent}, read by drawVersus. Every path into state 13 sets it
     * first.
     */
    byte pendingPair[];
    static final byte VERSION_MAJOR = 8;
    static final byte VERSION_MINOR = 2;
    /**
     * Text-box state for state 14: the full text, the first character of the current page, the end
     * of the revealed part, and the layout value passed to drawTitleBar.
     */
    static String currentText;
    static int textStart;
    static int textEnd;
    static int textStyle;
    public boolean needsRepaint;
    /**
     * Set by showNotify so that the next paint in state 7 does one update and draw and then
     * returns to state 9.
     */
    boolean restartFlag;
    /**
     * Bitset of held keys, built from keyToBit values. It is static, so the engine can read it
     * through isKeyHeld.
     */
    static int keyMask;

    static {
        // MIDP Font.getFont(face, style, size) with the system face, plain style, and size 8
        // small, 0 medium or 16 large.
        SMALL_FONT = Font.getFont(0, 0, 8);
        MEDIUM_FONT = Font.getFont(0, 0, 0);
        LARGE_FONT = Font.getFont(0, 0, 16);
        // The application therefore starts on the sound prompt, with previousScreen pointing there
        // as well.
        currentScreen = STATE_SOUND_PROMPT;
        previousScreen = STATE_SOUND_PROMPT;
        menuIndex = 0;
        lastSelected = 0;
        mode = 0;
        // One shared Settings object that plays and stops music for every screen.
        settings = new Settings();
        charIndex = 0;
        panelTable = (new short[][] {
            {
                1, 0, 83, 29
            }, {
                86, 0, 83, 29
            }, {
                24, 29, 125, 42
            }, {
                0, 71, 173, 58
            }
        });
    }
    
    /**
     * Sets up the per-instance tables and intro positions, switches to full-screen mode and
     * registers the instance. States and fonts are static and already set by the class
     * initializer.
     */
    public GameScreen() {
        paused = false;
        drawCount = 0;
        needsRepaint = false;
        restartFlag = false;
        trackPositions = (new byte[][] {
            {
                5, 6
            }, {
                73, 6
            }, {
                39, 20
            }, {
                5, 34
            }, {
                73, 34
            }, {
                4, 75
            }, {
                72, 68
            }
        });
        trackOffsets = (new byte[][] {
            {
                0, 0
            }, {
                0, 72
            }, {
                0, 48
            }, {
                0, 24
            }, {
                0, 96
            }
        });
        subState = 0;
        scrollX = 0;
        scrollY = 40;
        spriteTable = (new byte[][] {
            {
                39, 0
            }, {
                -14, 46
            }, {
                23, 74
            }, {
                83, 68
            }, {
                115, 50
            }, {
                28, 124
            }
        });
        layoutTable = (new int[][] {
            {
                1, 0, 43, 61
            }, {
                44, 0, 43, 61
            }, {
                0, 61, 43, 61
            }, {
                44, 61, 43, 61
            }
        });
        introX = -256;
        titleX = -54;
        backdropY = 320;
        optionRow = 0;
        // Full-screen mode lets the canvas use the whole display, which the 240x320 layout
        // assumes.
        super.setFullScreenMode(true);
        instance = this;
        engine = new CombatScreen();
    }

    /**
     * Every transition zeroes menuIndex and charIndex, so each screen's counters start fresh. A
     * caller that needs a different start value must set it after this call, as drawFadeOut does
     * with -1.
     */
    public static void setScreen(byte state) {
        menuIndex = 0;
        // SOFT_RIGHT_KEY in states 4 and 5 returns here, so settings and help go back to whichever
        // menu opened them, either 2 or 16.
        previousScreen = currentScreen;
        currentScreen = state;
        charIndex = 0;
        soundOn = 0;
        // Entering character select always restarts music track 2, whichever screen it came from.
        if(state == STATE_SELECT)
            settings.playSound(2);
    }

    /**
     * Draws seven buttons 25 px apart from y+50. Each button's label is a 13 px tall slice of
     * sprite 29 chosen through order, which swaps rows 3 and 4. The selected row gets two arrows,
     * the right one mirrored, plus the second button frame at source y 26. For example, menuIndex
     * 2 puts the highlight at y+94.
     */
    private void drawOptionsMenu(int x, int y, int z) {
        Renderer.drawSprite(40, x, y, 20, (byte) 0, z);
        byte order[] = {
            0, 1, 2, 4, 3, 5, 6
        };
        for(int i = 0; i < order.length; i++) {
            Renderer.drawSprite(30, (x + 120) - 31 - 20, (y + 50) + i * 25 - 6, 0, 0, 100, 26, 20, (byte) 0, z);
            // Labels are drawn at depth 10 rather than z, so they sit above the buttons drawn at
            // depth 0.
            Renderer.drawSprite(29, (x + 120) - 31, (y + 50) + i * 25, 0, order[i] * 13, 63, 13, 20, (byte) 0, 10);
        }

        Renderer.drawSprite(74, ((x + 120) - 51) - 15, (y + 50) + 25 * menuIndex + 1, 20, (byte) 0, z);
        Renderer.drawSprite(74, x + 120 + 50, (y + 50) + 25 * menuIndex + 1, 20, (byte) 1, z);
        Renderer.drawSprite(30, (x + 120) - 31 - 20, (y + 50) + 25 * menuIndex - 6, 0, 26, 100, 26, 20, (byte) 0, z);
    }

    /**
     * Same layout as the main menu but with four buttons 30 px apart from y+60, over a full-screen
     * backdrop. Row indexes 0..3 must match the cases in the pause-menu handler of keyPressed.
     */
    private void drawPauseMenu(int x, int y, int z) {
        drawBackdrop(x, y, z);
        byte order[] = {
            7, 4, 3, 8
        };
        for(int i = 0; i < order.length; i++) {
            Renderer.drawSprite(30, (x + 120) - 31 - 20, (y + 60) + i * 30 - 6, 0, 0, 100, 26, 20, (byte) 0, z);
            // z+1 places each label above its button. paint passes z = 3000, which keeps the menu
            // above the frozen game picture.
            Renderer.drawSprite(29, (x + 120) - 31, (y + 60) + i * 30, 0, order[i] * 13, 63, 13, 20, (byte) 0, z+1);
        }

        Renderer.drawSprite(74, ((x + 120) - 51) - 15, (y + 60) + 30 * menuIndex + 1, 20, (byte) 0, z);
        Renderer.drawSprite(74, x + 120 + 50, (y + 60) + 30 * menuIndex + 1, 20, (byte) 1, z);
        Renderer.drawSprite(30, (x + 120) - 31 - 20, (y + 60) + 30 * menuIndex - 6, 0, 26, 100, 26, 20, (byte) 0, z);
    }

    /**
     * Fills the whole screen at the untranslated origin (0,0) in colour c at depth 0. Use
     * drawBackdrop when the view offset matters.
     */
    public void drawBackground(int c) {
        Renderer.fillRect((byte) 1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, c, 0);
    }

    /**
     * Shows one logo per splash state on white, centred at (120,160), for 14 frames. On the 15th
     * frame it calls keyPressed(KEY_0) to advance exactly as a key press would. If the state is
     * not a splash state, id stays 0.
     */
    private void drawSplash(Graphics g, int state) {
        int id = 0;
        switch(state) {
        case STATE_SPLASH_3:
            id = 7;
            break;

        case STATE_SPLASH_2:
            id = 77;
            break;

        case STATE_SPLASH_1:
            id = 31;
            break;

        default:
            break;
        }
        if(++menuIndex < 15) {
            drawBackground(0xffffff);
            Renderer.drawSprite(id, 120, 160, 3, (byte) 0, 0);
        } else {
            keyPressed((int)KEY_0);
        }
    }

    /**
     * Draws the select screen and moves its timers forward by one frame each call. Sprite 65's
     * frame toggles between source y 0 and 30 on the parity of menuIndex, which cycles 0..29. The
     * large portrait slides in from the right: for cursor 0 its x is 405, then 355, 305 and 255 as
     * charIndex goes 0 to 3, with 15 px less for cursors 1 and 2.
     */
    private void drawCharacterSelect(int startx, int starty) {
        Renderer.drawSprite(6, startx, starty, 20, (byte) 0, 0);
        Renderer.drawSprite(23, startx + 25, starty + 20, 20, (byte) 0, 1);
        Renderer.drawSprite(24, (startx + 25 + trackPositions[cursorIndex][0]), starty + 20 + trackPositions[cursorIndex][1], trackOffsets[cursorIndex][0], trackOffsets[cursorIndex][1], 40, 24, 20, (byte) 0, 2);
        byte b0 = 65;
        Renderer.drawSprite(b0, ((startx + 25 + trackPositions[cursorIndex][0]) - 3), (starty + 20 + trackPositions[cursorIndex][1] - 3) - (cursorIndex < 2 ? 1 : 0), 0,  (menuIndex % 2) == 0 ? 0 : 30, 46, 30, 20, (byte) 0, 2);
        menuIndex++;
        if(menuIndex >= 30) {
            menuIndex = 0;
        }
        // These five-entry tables are indexed by cursorIndex, which keyPressed keeps in 0..4.
        byte b1 = (byte) (new byte[] { 18,19,20,21,22 })[cursorIndex];
        Renderer.drawSprite(b1, startx + trackPositions[5][0] + 12, starty + trackPositions[5][1] + 100, 20, (byte) 0, 1);
        b1 = (byte) (new byte[] { 33,34,35,36,37 })[cursorIndex];
        Renderer.drawSprite(b1, startx + trackPositions[6][0] + 12, starty + trackPositions[6][1] + 100, 20, (byte) 0, 1);
        b1 = (byte) (new byte[] { 59,60,61,62,63 })[cursorIndex];
        Renderer.drawSprite(b1, ((startx + 240 + 150 - 50 * charIndex) + 15) - (cursorIndex == 1 ? 15 : 0) - (cursorIndex == 2 ? 15 : 0), starty + 320, 40, (byte) 0, 1);
        if(charIndex < 3) {
            charIndex++;
        }
        // In mode 1, selectedA is marked with the left half of sprite 45 and selectedB with the
        // right half. Once both are set, countdown 3 runs out on the third frame, and the pair is
        // stored and the versus screen opened.
        if(mode == 1) {
            if(selectedA != -1) {
                Renderer.drawSprite((byte)45, ((startx + trackPositions[selectedA][0]) + 15), starty + trackPositions[selectedA][1] + 8, 0, 0, 13, 10, 20, (byte) 0, 10);
            }
            if(selectedB != -1) {
                Renderer.drawSprite((byte)45, ((startx + trackPositions[selectedB][0]) + 51), starty + trackPositions[selectedB][1] + 8, 13, 0, 13, 10, 20, (byte) 0, 10);
            }
            if(selectedB != -1 && countdown > 0) {
                countdown--;
                if(countdown == 0) {
                    Renderer.stopMusic();
                    pendingPair = (new byte[] {
                        (byte)selectedA, (byte)selectedB
                    });
                    lastSelected = selectedB;
                    setScreen(STATE_VERSUS);
                }
            }
        }
        drawSoftKeys("确定", "返回", startx, starty, 10);
    }

    /**
     * Breaks the text by character count, not by pixel width, into rows 18 px apart. An empty
     * string still draws one empty row. wrapWidth must be at least 1 for non-empty text, or start
     * never advances.
     */
    public static void drawWrappedText(String s, int x, int y, int flags, int z, int wrapWidth) {
        int start = 0;
        int row = 0;
        int len = s.length();
        int end;
        do {
            end = Math.min(start + wrapWidth, len);
            Renderer.drawText((byte) 4, s.substring(start, end), x, y + row * 18, 20, flags, z);
            start = end;
            row++;
        } while(end < len);
    }

    /**
     * In the first phase, sprite 42 crosses from x -256 at 3 px per frame. Once introX reaches 0
     * (about 86 frames), the backdrop rises 4 px per frame from 320 to 0, taking 80 frames. The
     * title then slides in until the looping phase starts. The loop shows the settled backdrop,
     * the title and an animated row, with a blinking prompt.
     */
    public void drawIntro(int x, int y, int z) {
        drawBackground(0);
        if(!introActive) {
            if(introX <= SCREEN_WIDTH) {
                Renderer.drawSprite(42, introX, 90, 20, (byte) 0, z + 1);
            }
            if(introX >= 0) {
                Renderer.drawSprite(41, 0, backdropY, 20, (byte) 0, z);
                backdropY -= 4;
                backdropY = Math.max(backdropY, 0);
            }
            if(backdropY <= 0) {
                Renderer.drawSprite(43, titleX, 20, 20, (byte) 0, z + 1);
                if(!introDone) {
                    titleX = titleX + 20;
                }
                // titleX steps -54, -34, -14, 6, 26, 46. Reaching 30 or more snaps it to 10 and
                // enters the looping part.
                if(titleX >= 30) {
                    titleX = 10;
                    introDone = true;
                    introActive = true;
                }
            }
            // Counts first-phase frames so that keyPressed can skip to the loop once 15 have
            // passed.
            menuIndex++;
        }
        if(introActive) {
            Renderer.drawSprite(41, 0, 0, 20, (byte) 0, z);
            Renderer.drawSprite(43, 10, 20, 20, (byte) 0, z + 1);
            Renderer.drawSpriteRow(44, 10, SCREEN_HEIGHT - 152, layoutTable[animFrame], 20, (byte) 0, z + 1);
        }
        introX = introX + 3;
        introX = Math.min(introX, SCREEN_WIDTH);
        // blink the prompt every other pair of frames
        if(introActive && GameMIDlet.frameCounter % 4 / 2 == 0) {
            Renderer.drawText((byte) 4, "按任意键继续", x + 120, (y + SCREEN_HEIGHT) - 40, 17, 0, z + 1);
        }
        // menuIndex cycles 0..30. animFrame advances on counts 15 to 18, which is four steps, so
        // each 31-frame cycle plays all four frames once and ends on the frame it started from.
        if(introActive) {
            menuIndex++;
            if(menuIndex > 30) {
                menuIndex = 0;
            }
            if(menuIndex >= 15 && menuIndex < 19) {
                animFrame++;
                if(animFrame > 3) {
                    animFrame = 0;
                }
            }
        }
    }

    /**
     * For states that translate by the view offset, the draw routine adds the same offset back.
     * The net screen position is unchanged, and the translation still applies when flushDrawQueue
     * draws the queue at the end.
     */
    protected void paint(Graphics g) {
        g.setFont(SMALL_FONT);
        switch(currentScreen) {
        case STATE_SPLASH_1:
            drawSplash(g, STATE_SPLASH_1);
            break;

        case STATE_SPLASH_2:
            drawSplash(g, STATE_SPLASH_2);
            break;

        case STATE_SPLASH_3:
            drawSplash(g, STATE_SPLASH_3);
            break;

        case STATE_TITLE:
            g.translate(-CombatScreen.view.offsetX, -CombatScreen.view.offsetY);
            drawIntro(CombatScreen.view.offsetX, CombatScreen.view.offsetY, 10);
            break;

        case STATE_LOADING:
            drawLoading();
            break;

        case STATE_MAIN_MENU:
            g.translate(-CombatScreen.view.offsetX, -CombatScreen.view.offsetY);
            drawOptionsMenu(CombatScreen.view.offsetX, CombatScreen.view.offsetY, 0);
            break;

        case STATE_SETTINGS:
            drawSettings(g, 0, 0);
            break;

        case STATE_HELP:
            g.translate(-CombatScreen.view.offsetX, -CombatScreen.view.offsetY);
            drawHelp(g, CombatScreen.view.offsetX, CombatScreen.view.offsetY);
            break;

        // The engine advances one step per paint, so game speed follows the repaint rate.
        case STATE_PLAY:
            engine.update();
            engine.paint(g);
            if(restartFlag) {
                setScreen(STATE_PAUSED);
            }
            break;

        case STATE_BLANK:
            clearScreen();
            break;

        // Only the pause text is queued here, with no engine draw.
        case STATE_PAUSED:
            Renderer.drawText((byte) 4, "暂停", 120, 160, 17, 0xffffff, 100);
            restartFlag = false;
            break;

        case STATE_SELECT:
            g.translate(-CombatScreen.view.offsetX, -CombatScreen.view.offsetY);
            drawCharacterSelect(CombatScreen.view.offsetX, CombatScreen.view.offsetY);
            break;

        case STATE_VERSUS:
            g.translate(-CombatScreen.view.offsetX, -CombatScreen.view.offsetY);
            drawVersus(CombatScreen.view.offsetX, CombatScreen.view.offsetY);
            break;

        case STATE_TEXT:
            drawScrollingText(0, SCREEN_HEIGHT);
            break;

        case STATE_ABOUT:
            g.translate(-CombatScreen.view.offsetX, -CombatScreen.view.offsetY);
            drawAbout(g, CombatScreen.view.offsetX, CombatScreen.view.offsetY);
            break;

        // The engine is painted without update() in this state, so the game stays frozen under the
        // menu.
        case STATE_PAUSE_MENU:
            engine.paint(g);
            drawPauseMenu(CombatScreen.view.offsetX, CombatScreen.view.offsetY, 3000);
            break;

        case STATE_FADE_OUT:
            engine.paint(g);
            drawFadeOut();
            break;

        case STATE_FADE_IN:
            fadeIn();
            break;

        case STATE_SOUND_PROMPT:
            drawSoundPrompt();
            break;

        case STATE_WIN:
            g.translate(-CombatScreen.view.offsetX, -CombatScreen.view.offsetY);
            drawWinScreen(CombatScreen.view.offsetX, CombatScreen.view.offsetY);
            break;

        case STATE_LOSE:
            g.translate(-CombatScreen.view.offsetX, -CombatScreen.view.offsetY);
            drawLoseScreen(CombatScreen.view.offsetX, CombatScreen.view.offsetY);
            break;
        }
        // Runs for every state, so anything queued by the branch above is drawn here and the queue
        // is emptied.
        flushDrawQueue(g);
    }

    /**
     * Two rows: optionRow 0 is sound and 1 is difficulty, with the arrow at y 70 or 100.
     * CombatScreen.difficulty indexes the three-entry label array and must stay in 0..2, which the
     * %3 in keyPressed keeps.
     */
    public void drawSettings(Graphics g, int startx, int starty) {
        drawBackdrop(startx, starty, 3000);
        Renderer.drawText((byte) 4, "设置选项", 120 + 1 + startx, 40 + starty, 17, 0xffffff, 3000);
        Renderer.drawText((byte) 4, "声音", (110) + startx, 40 + 30 + starty, 24, 0xffffff, 3000);
        Renderer.drawText((byte) 4, Settings.soundOn ? "打开" : "关闭", 110 + 20 + startx, 40 + 30 + starty, 20, 0xff0000, 3000);
        Renderer.drawText((byte) 4, "难度", (110) + startx, 40 + 30 + 30 + starty, 24, 0xffffff, 3000);
        String s1[] = { "简单", "中等", "困难" };
        Renderer.drawText((byte) 4, s1[CombatScreen.difficulty], 110 + 20 + startx, 40 + 30 + 30 + starty, 20, 0xff0000, 3000);
        Renderer.drawSprite(74, (startx + 120) - 50, starty + (optionRow == 0 ? 70 : 100), 24, (byte)0, 3000);
        drawSoftKeys("确定", "返回", startx, starty, 3000);
    }

    /**
     * Shows helpText seven lines per page, with menuIndex as the page number and paging arrows
     * shown only where a neighbouring page exists.
     */
    private void drawHelp(Graphics g, int ox, int oy) {
        drawBackdrop(ox, oy, 3000);
        helpPages = (helpText.length - 1) / 7 + 1;
        // Wraps an out-of-range page back in: with four pages, -1 becomes 3 and 4 becomes 0.
        // Values more than one page count outside the range are not fully corrected, since Java's
        // % keeps the sign.
        if(menuIndex >= helpPages || menuIndex < 0) {
            menuIndex = (menuIndex + helpPages) % helpPages;
        }
        // Index of the page's first line. Page 3 starts at 21, and the l-loop's length check stops
        // it after that single line.
        int k = menuIndex * 7;
        Renderer.drawText((byte) 4, "游戏帮助", ox + 120 + 1, oy + 30, 17, 0xffffff, 3000);
        for(int l = 0; l < 7 && k + l < helpText.length; l++) {
            Renderer.drawText((byte) 4, helpText[k + l], ox + 120, oy + 55 + l * 20, 17, 0xffffff, 3000);
        }

        if(menuIndex != 0) {
            Renderer.drawText((byte) 4, "<<", ox + 120 - 1, oy + 195, 24, 0xffffff, 3000);
        }
        if(menuIndex != helpPages - 1) {
            Renderer.drawText((byte) 4, ">>", ox + 120 + 1, oy + 195, 20, 0xffffff, 3000);
        }
        drawSoftKeys("", "返回", ox, oy, 3000);
    }

    /**
     * Full-screen fill in colour 0 at the given origin and depth. It is used as the base layer of
     * overlay screens.
     */
    public void drawBackdrop(int x, int y, int z) {
        Renderer.fillRect((byte) 1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, z);
    }

    private void drawAbout(Graphics g, int ox, int oy) {
        drawBackdrop(ox, oy, 0);
        Renderer.drawText((byte) 4, "关      于", ox + 120, oy + 35, (byte) 17, 0xffffff, 1);
        for(int i = 0; i < aboutLines.length; i++) {
            Renderer.drawText((byte) 4, aboutLines[i], (ox + 120), (oy + 60 + i * 20), (byte) 17, 0xffffff, 1);
        }
        drawSoftKeys("", "返回", ox, oy, 10);
    }

    /**
     * For opt 1 the option counts as on when val is 1. For any other opt it counts as on when val
     * is 0.
     */
    public boolean isOptionOn(int opt, int val) {
        if(opt == 1) {
            return val == 1;
        }
        return val == 0;
    }

    /**
     * The held bit is cleared before dispatch, so the engine already sees the key as up when
     * onKeyReleased runs.
     */
    public void keyReleased(int key) {
        releaseKey(key);
        switch(currentScreen) {
        case STATE_PLAY:
            engine.onKeyReleased(key);
            break;
        default:
            break;
        }
    }

    /**
     * The held bit is set before dispatch, so isKeyHeld reports the key as down inside every
     * handler below, including the engine's.
     */
    public void keyPressed(int key) {
        pressKey(key);
        switch(currentScreen) {
        // Splash states -1 and -2 go to the title and start music track 2. State -3 only moves on
        // to -2.
        case STATE_SPLASH_3:
            Renderer.playSound(7);
            settings.playSound(2);
            setScreen(STATE_TITLE);
            break;

        case STATE_SPLASH_2:
            Renderer.playSound(77);
            settings.playSound(2);
            setScreen(STATE_TITLE);
            break;

        case STATE_SPLASH_1:
            Renderer.playSound(31);
            setScreen(STATE_SPLASH_2);
            break;

        // A key during the first intro phase jumps to the loop, but only after 15 frames. A key
        // during the loop opens the main menu and resets the intro flags. The slide positions keep
        // their values.
        case STATE_TITLE:
            if(introActive) {
                setScreen(STATE_MAIN_MENU);
                introDone = false;
                introActive = false;
                menuIndex = 0;
            } else if(menuIndex >= 15) {
                introActive = true;
                menuIndex = 0;
            }
            break;

        case STATE_MAIN_MENU:
            switch(key) {
            case KEY_2:
            case LEFT_KEY:            
            case KEY_4:    
            case UP_KEY:
                // Menu of 7 items (0..6) that wraps at both ends. KEY_4 and LEFT_KEY also
                // move up; KEY_6 and RIGHT_KEY move down.
                menuIndex = (menuIndex - 1 >= 0) ? menuIndex - 1 : 6;
                break;

            case KEY_8:
            case KEY_6:
            case DOWN_KEY:   
            case RIGHT_KEY:   
                menuIndex = (menuIndex + 1 <= 6) ? menuIndex + 1 : 0;
                break;

            case KEY_5:
            case FIRE_KEY:
            case SOFT_LEFT_KEY:
                // SOFT_LEFT_KEY (-6) confirms and SOFT_RIGHT_KEY (-7) goes back on every screen
                // here. The menuIndex cases must match the label order in drawOptionsMenu.
                switch(menuIndex) {
                case 0:                
                case 1:                
                case 2:
                    // Items 0 to 2 are the three modes, stored directly as mode. Mode 1 also arms
                    // the three-frame countdown and clears both picks.
                    mode = (byte) menuIndex;
                    Renderer.stopMusic();
                    setScreen(STATE_SELECT);
                    if(mode == 1) {
                        countdown = 3;
                        selectedA = -1;
                        selectedB = -1;
                    }
                    break;

                case 3:
                    setScreen(STATE_SETTINGS);
                    break;

                case 4:
                    setScreen(STATE_HELP);
                    break;
                case 5:
                    setScreen(STATE_ABOUT);
                    break;
                case 6:
                    GameMIDlet.exitGame();
                    break;
                }
                break;
            }

            break;

        // Up and down set the row directly rather than wrapping. Confirming toggles sound (music 2
        // on, music stopped off) or steps difficulty 0, 1, 2, 0.
        case STATE_SETTINGS:
            switch(key) {
            case DOWN_KEY:
            case KEY_8:
                optionRow = 1;
                break;

            case UP_KEY:
            case KEY_2:
                optionRow = 0;
                break;

            case FIRE_KEY:     
            case KEY_5:
            case SOFT_LEFT_KEY:
                switch(optionRow) {
                case 0:
                    settings.soundOn = !settings.soundOn;
                    if(settings.soundOn) {
                        settings.playSound(2);
                    } else {
                        settings.stopMusic();
                    }
                    break;
                case 1:
                    CombatScreen.difficulty = (CombatScreen.difficulty + 1) % 3;
                    break;
                }

                break;

            case SOFT_RIGHT_KEY:
                setScreen(previousScreen);
                break;
            }
            break;

        // Paging clamps at the first and last page instead of wrapping like the menus do.
        case STATE_HELP:
            switch(key) {
            case KEY_4:
            case LEFT_KEY:
                if(menuIndex > 0) {
                    menuIndex--;
                }
                break;

            case KEY_6:
            case RIGHT_KEY:
                if(menuIndex < helpPages - 1) {
                    menuIndex++;
                }
                break;

            case SOFT_RIGHT_KEY:
                setScreen(previousScreen);
                break;
            }
            break;

        case STATE_PLAY:
            engine.onKeyPressed(key);
            break;

        // Only the right soft key leaves the pause screen, and it returns straight to play.
        case STATE_PAUSED:
            switch(key) {
            case SOFT_RIGHT_KEY:
                setScreen(STATE_PLAY);
                break;
            }
            break;

        // Text is paged 16 characters at a time. Take a 20-character text: a press while it is
        // revealing (textEnd 5) jumps to 16; the next press starts the page at 16; once 20 is
        // shown, a press returns to play.
        case STATE_TEXT:
            switch(key) {
            case FIRE_KEY: 
            case KEY_5:
                int len = currentText.length();
                if(textEnd >= len) {
                    setScreen(STATE_PLAY);
                } else if(textEnd < textStart + 2 * 8) {
                    textEnd = Math.min(textStart + 2 * 8, len);
                } else {
                    textStart = textEnd;
                }
                break;
            }
            break;
        // About always returns to the main menu rather than to previousScreen.
        case STATE_ABOUT:
            switch(key) {
            case SOFT_RIGHT_KEY:
                setScreen(STATE_MAIN_MENU);
                break;
            }
            break;
        case STATE_BLANK:
            switch(key) {
            case SOFT_LEFT_KEY:
                setScreen(STATE_SELECT);
                needsRepaint = false;
                break;
            }
            break;
        case STATE_PAUSE_MENU:
            switch(key) {
            case KEY_2:
            case UP_KEY:
                // Four items, 0..3, wrapping at both ends. SOFT_RIGHT_KEY below resumes play
                // directly.
                menuIndex = (menuIndex - 1 >= 0) ? menuIndex - 1 : 3;
                break;

            case KEY_8:
            case DOWN_KEY: 
                menuIndex = (menuIndex + 1 <= 3) ? menuIndex + 1 : 0;
                break;

            case FIRE_KEY: 
            case KEY_5:
            case SOFT_LEFT_KEY:
                switch(menuIndex) {
                case 0:
                    setScreen(STATE_PLAY);
                    break;
                case 1:
                    setScreen(STATE_SETTINGS);
                    break;
                case 2:
                    setScreen(STATE_HELP);
                    break;
                case 3:
                    Renderer.stopMusic();
                    setScreen(STATE_MAIN_MENU);
                    break;
                }
                break;
            case SOFT_RIGHT_KEY:
                setScreen(STATE_PLAY);
                break;
            }
            break;
        // Either choice stores the sound setting and continues to the first splash. The labels
        // drawn in drawSoundPrompt sit over the matching soft keys.
        case STATE_SOUND_PROMPT:
            switch(key) {
            case FIRE_KEY:  
            case KEY_5:
            case SOFT_LEFT_KEY:
                Settings.soundOn = true;
                setScreen(STATE_SPLASH_1);
                break;
            case SOFT_RIGHT_KEY:
                Settings.soundOn = false;
                setScreen(STATE_SPLASH_1);
                break;
            }
            break;
        // Any key, including an unmapped one, leaves the result screens.
        case STATE_WIN:
        case STATE_LOSE:
            setScreen(STATE_MAIN_MENU);
            break;
        // The grid has cells 0 to 2 on the top row and 3 to 4 on the bottom. Up moves 3 or 4 to 0
        // or 1. Down moves 0, 1 or 2 to 3, 4 or 4 (clamped). Left and right wrap through 0..4.
        // Every move restarts the portrait slide.
        case STATE_SELECT:
            switch(key) {
            case KEY_2:
            case UP_KEY:
                if(cursorIndex > 2) {
                    cursorIndex -= 3;
                    charIndex = 0;
                }
                break;

            case KEY_8:
            case DOWN_KEY:   
                if(cursorIndex < 3) {
                    cursorIndex += 3;
                    cursorIndex = Math.min(4, cursorIndex);
                    charIndex = 0;
                }
                break;

            case RIGHT_KEY: 
            case KEY_6:
                cursorIndex = (cursorIndex + 1) % 5;
                charIndex = 0;
                break;

            case LEFT_KEY:   
            case KEY_4:
                cursorIndex = (cursorIndex - 1 + 5) % 5;
                charIndex = 0;
                break;

            case FIRE_KEY:  
            case KEY_5:
            case SOFT_LEFT_KEY:
                // A locked character ignores the confirm, and the return also skips the menuIndex
                // reset below.
                if(CombatScreen.unlocked[cursorIndex][0] == 0) {
                    return;
                }
                switch(mode) {
                case 0:
                    Renderer.stopMusic();
                    setCharacter(cursorIndex);
                    queueNextPair(cursorIndex);
                    setScreen(STATE_VERSUS);
                    break;

                // The first confirm fills selectedA and the second fills selectedB. Later confirms
                // are ignored while the countdown runs, and the same character may be picked
                // twice.
                case 1:
                    if(selectedB == -1) {
                        if(selectedA == -1) {
                            selectedA = cursorIndex;
                        } else {
                            selectedB = cursorIndex;
                        }
                    }
                    break;

                case 2:
                    Renderer.stopMusic();
                    pendingPair = (new byte[]{
                        (byte)cursorIndex, 
                        (byte) ((CombatScreen.random.nextInt() >>> 1) % 5)
                    });
                    lastSelected = pendingPair[1];
                    setScreen(STATE_VERSUS);
                    break;
                }
                menuIndex = 0;
                break;

            // In mode 1, back clears selectedA if only A is chosen and does nothing once B is
            // chosen. Otherwise it leaves for the main menu.
            case SOFT_RIGHT_KEY:
                if(mode == 1) {
                    if(selectedB == -1) {
                        if(selectedA == -1) {
                            Renderer.stopMusic();
                            setScreen(STATE_MAIN_MENU);
                            settings.playSound(2);
                        } else {
                            selectedA = -1;
                        }
                    }
                } else {
                    Renderer.stopMusic();
                    setScreen(STATE_MAIN_MENU);
                    settings.playSound(2);
                }
                break;
            }
            break;
        }
    }

    /**
     * Picks opponent order for character i. Every row ends with 4. For i from 0 to 3 the player's
     * own index sits fourth, after the other three in ascending order.
     */
    public void setCharacter(int i) {
        rowOrder = (new byte[][] {{
                    1, 2, 3, 0, 4
                }, {
                    0, 2, 3, 1, 4
                }, {
                    0, 1, 3, 2, 4
                }, {
                    0, 1, 2, 3, 4
                }, {
                    0, 1, 2, 3, 4
                }})[i];
        queueIndex = 0;
    }

    /**
     * Pairs the player with the next queued opponent. setCharacter must have run first, and at
     * most five calls fit before queueIndex passes the end of rowOrder.
     */
    public void queueNextPair(int block) {
        pendingPair = (new byte[]{
            (byte)block, rowOrder[queueIndex]
        });
        queueIndex++;
        lastSelected = pendingPair[1];
    }

    /**
     * drawOrder holds indices into Renderer's item and depth arrays. Resetting queueSize to 0
     * after drawing gives the next frame an empty queue.
     */
    private void flushDrawQueue(Graphics g) {
        sortDrawQueue();
        for(int idx = 0; idx < Renderer.queueSize; idx++) {
            Renderer.drawItem(g, Renderer.drawOrder[idx]);
        }
        Renderer.queueSize = 0;
    }

    // insertion sort of the queued draw items by depth
    private void sortDrawQueue() {
        int i = 0;
        int j = 1;
        while(j < Renderer.queueSize) {
            // Only strictly lower depths are moved, and the inner stop test uses >=. Items with
            // equal depth therefore keep their queue order, so later calls draw on top.
            if(Renderer.depths[Renderer.drawOrder[j]] < Renderer.depths[Renderer.drawOrder[j - 1]]) {
                i = Renderer.drawOrder[j];
                for(int k = j - 1; k >= 0; k--) {
                    Renderer.drawOrder[k + 1] = Renderer.drawOrder[k];
                    if(k - 1 < 0 || Renderer.depths[i] >= Renderer.depths[Renderer.drawOrder[k - 1]]) {
                        Renderer.drawOrder[k] = i;
                        break;
                    }
                }

            }
            j++;
        }
    }

    /**
     * Each call is one frame. Both portraits are drawn at fixed corners. During frames 1 to 3,
     * halves of sprite 82 close in 35 px per frame to 105 px. Sprite 27 drops to y+80, y+140 and
     * then y+200 during frames 4 to 6. Frames 6 and 7 flash the screen black and white on frame
     * parity.
     */
    public void drawVersus(int x, int y) {
        Renderer.drawSprite(40, x, y, 20, (byte) 0, 0);
        byte b0 = 6;
        byte b1 = (byte) (new byte[] {59,60,61,62,63})[pendingPair[0]];
        Renderer.drawSprite(b1, x + 240 - 40 * b0, y, 20, (byte) 0, 1);
        b1 = (byte) (new byte[] {59,60,61,62,63})[pendingPair[1]];
        Renderer.drawSprite(b1, x + 40 * b0, y + 320, 40, (byte) 0, 3);
        if(menuIndex > 0) {
            int i = Math.min(menuIndex, 3);
            Renderer.drawSprite(82, x + 35 * i,             y + 160 + 20, 0,  0, 49, 40, 40, (byte) 0, 4);
            Renderer.drawSprite(82, x + 240 -  35 * i, y + 160 + 20, 49, 0, 49, 40, 20, (byte) 0, 3);
        }
        if(menuIndex > 3) {
            Renderer.drawSprite(27, x + 120 - 8, y + 60 * (Math.min(menuIndex, 6) - 3) + 20, 36, (byte) 0, 3);
        }
        if(menuIndex >= 6 && menuIndex < 8) {
            Renderer.fillRect((byte) 1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, (GameMIDlet.frameCounter & 1) == 0 ? 0x000000 : 0xffffff, 10);
        }
        // The versus screen runs for 15 frames, then goes to the loading screen (state 1).
        if(++menuIndex >= 15) {
            setScreen(STATE_LOADING);
            settings.stopMusic();
        }
    }

    /**
     * Entry point for the text box. The reveal starts empty, and drawScrollingText then grows it
     * each frame.
     */
    static void showText(String text, int layout) {
        currentText = text;
        textStart = 0;
        textEnd = 0;
        textStyle = layout;
        setScreen(STATE_TEXT);
    }

    // reveals one more character per frame up to two lines of eight
    public void drawScrollingText(int startx, int starty) {
        drawTitleBar(startx, starty - 1, textStyle);
        int start = textStart;
        int line = 0;
        int end;
        do {
            // Splits the revealed part into lines of eight characters, 18 px apart, above the
            // bottom edge given by starty.
            end = Math.min(start + 8, textEnd);
            Renderer.drawText((byte) 4, currentText.substring(start, end), startx + 40, starty - 18 + line * 18 - 1, 36, 0xffffff, 100);
            start = end;
            line++;
        } while(end < textEnd);
        // The reveal stops at the end of the current 16-character page or of the text, whichever
        // comes first. keyPressed then decides whether to finish the page, turn it or exit.
        if(textEnd < Math.min(textStart + 2 * 8, currentText.length())) {
            textEnd++;
        }
    }

    /**
     * A filled bar, then an outline one pixel narrower and shorter at the same depth. Equal depths
     * keep call order, so the outline is drawn over the fill.
     */
    public void drawTitleBar(int x, int y, int w) {
        Renderer.fillRect((byte) 1, x, y, SCREEN_WIDTH, 37, true, 20 + 16, 11626764, 100);
        Renderer.fillRect((byte) 1, x, y, SCREEN_WIDTH - 1, 36, false, 20 + 16, 16773995, 100);
    }

    /**
     * Two black bars with white outlines shrink from the top and bottom edges: height
     * 10*(11-menuIndex) goes from 110 at frame 0 to 0 at frame 11. At frame 12 play starts.
     * menuIndex is set to -1 so the increment below leaves state 7 starting from 0.
     */
    private void drawFadeOut() {
        if(menuIndex < 12) {
            Renderer.fillRect((byte) 1, 0, 0, SCREEN_WIDTH, 10 * (11 - menuIndex), true, 20, 0, 1000);
            Renderer.fillRect((byte) 1, 0, 0, SCREEN_WIDTH - 1, 10 * (11 - menuIndex) - 1, false, 20, 0xffffff, 1000);
            Renderer.fillRect((byte) 1, 0, SCREEN_HEIGHT - 10 * (11 - menuIndex), SCREEN_WIDTH, 10 * (11 - menuIndex), true, 20, 0, 1000);
            Renderer.fillRect((byte) 1, 0, SCREEN_HEIGHT - 10 * (11 - menuIndex), SCREEN_WIDTH - 1, 10 * (11 - menuIndex) - 1, false, 20, 0xffffff, 1000);
        } else {
            setScreen(STATE_PLAY);
            menuIndex = -1;
        }
        menuIndex++;
    }

    /**
     * Mirror of drawFadeOut: the bars grow from 0 to 110 px over frames 0 to 11, then the select
     * screen opens and engine.saveGame() runs once.
     */
    private void fadeIn() {
        if(menuIndex < 12) {
            Renderer.fillRect((byte) 1, 0, 0, SCREEN_WIDTH, 10 * menuIndex, true, 20, 0, 1000);
            Renderer.fillRect((byte) 1, 0, 0, SCREEN_WIDTH - 1, 10 * menuIndex - 1, false, 20, 0xffffff, 1000);
            Renderer.fillRect((byte) 1, 0, SCREEN_HEIGHT - 10 * menuIndex, SCREEN_WIDTH, 10 * menuIndex, true, 20, 0, 1000);
            Renderer.fillRect((byte) 1, 0, SCREEN_HEIGHT - 10 * menuIndex, SCREEN_WIDTH - 1, 10 * menuIndex - 1, false, 20, 0xffffff, 1000);
            menuIndex++;
        } else {
            setScreen(STATE_SELECT);
            engine.saveGame();
        }
    }

    public void doNothing() {
    }

    private void drawSoundPrompt() {
        drawBackground(0);
        Renderer.drawText((byte) 4, "是否开启声音？", SCREEN_WIDTH / 2, 269, 17, 0xffffff, 10);
        Renderer.drawText((byte) 4, "是", 10, SCREEN_HEIGHT - 6, 36, 0xffffff, 10);
        Renderer.drawText((byte) 4, "否", SCREEN_WIDTH - 10, SCREEN_HEIGHT - 6, 40, 0xffffff, 10);
    }

    /**
     * Left label at 2 px from the left edge and right label at 2 px from the right, both 3 px
     * above the bottom of the view.
     */
    private void drawSoftKeys(String left, String right, int x, int y, int z) {
        Renderer.drawText((byte) 4, left, x + 2, (y + SCREEN_HEIGHT) - 3, 36, 0xffffff, z);
        Renderer.drawText((byte) 4, right, (x + SCREEN_WIDTH) - 2, (y + SCREEN_HEIGHT) - 3, 40, 0xffffff, z);
    }

    /**
     * The bar grows 4 px per frame under a 79 px outline. The engine's three onPhase calls fall on
     * frames 1, 10 and 15, so the bar is redrawn between them. Frame 20 opens play, and the return
     * skips the increment.
     */
    private void drawLoading() {
        drawBackground(0);
        Renderer.fillRect((byte) 1, 80, 295, menuIndex * 4, 3, true, 20, 15466535, 0);
        Renderer.fillRect((byte) 1, 80, 295, 79, 2, false, 20, 7671070, 0);
        switch(menuIndex) {
        case 1:
            engine.onPhase(0);
            break;

        case 10:
            engine.onPhase(1);
            break;

        case 15:
            engine.onPhase(2);
            break;

        case 20:
            setScreen(STATE_PLAY);
            return;
        }
        menuIndex++;
    }

    public void clearScreen() {
        drawBackground(0);
    }

    public void showNotify() {
        // Coming back from hidden while paused (state 9) goes to 7 with restartFlag set. The first
        // paint in 7 runs one engine update and draw, then returns to 9. The game picture is
        // redrawn under the pause text, and play stays paused until SOFT_RIGHT_KEY.
        if(currentScreen == STATE_PAUSED) {
            setScreen(STATE_PLAY);
            restartFlag = true;
            repaint();
        }
        keyRepeated(4);
    }

    /**
     * Only active play is paused when the canvas is hidden; other states keep running when shown
     * again.
     */
    public void hideNotify() {
        if(currentScreen == STATE_PLAY) {
            setScreen(STATE_PAUSED);
        }
    }

    /**
     * Reads a classpath resource laid out as: a short section count; then, per section, a short
     * line count; then, per line, a short byte length followed by that many UTF-8 bytes. Any
     * exception, including a missing resource, is printed, and the result is returned as filled so
     * far, or null if the first read failed.
     */
    public static String[][] loadStrings(String filename) {
        InputStream is = GameScreen.class.getResourceAsStream("/" + filename);
        DataInputStream dis = new DataInputStream(is);
        String ret[][] = null;
        try {
            short sectionCount = dis.readShort();
            ret = new String[sectionCount][];
            for(int i = 0; i < sectionCount; i++) {
                short lineCount = dis.readShort();
                ret[i] = new String[lineCount];
                for(int j = 0; j < lineCount; j++) {
                    short len = dis.readShort();
                    byte buf[] = new byte[len];
                    dis.readFully(buf);
                    ret[i][j] = new String(buf, "UTF-8");
                }

            }

            dis.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * menuIndex is 0 only on the first frame after setScreen, so music stops once. The screen then
     * stays until any key is pressed.
     */
    private void drawWinScreen(int x, int y) {
        if(menuIndex == 0) {
            Renderer.stopMusic();
            menuIndex = 1;
        }
        drawBackdrop(x, y, 0);

        Renderer.drawText((byte) 4, "恭喜挑战成功!", x + 120, y + 160, 17, 0xff0000, 1);
        Renderer.drawText((byte) 4, "按任意键继续", x + 120, y + 160 + 30, 17, 0xff0000, 1);
    }
    private void drawLoseScreen(int x, int y) {
        if(menuIndex == 0) {
            Renderer.stopMusic();
            menuIndex = 1;
        }
        drawBackdrop(x, y, 0);
        
        Renderer.drawText((byte) 4, "挑战失败", x + 120, y + 160, 17, 0xff0000, 1);
        Renderer.drawText((byte) 4, "按任意键继续", x + 120, y + 160 + 30, 17, 0xff0000, 1);
    }

    // maps a key code to its bit in keyMask
    public static int keyToBit(int keyCode) {
        switch(keyCode) {
        case UP_KEY:
            return 1;
        case DOWN_KEY:
            return 2;
        case LEFT_KEY:
            return 4;
        case RIGHT_KEY:
            return 8;
        case FIRE_KEY:
            return 64;
        case SOFT_LEFT_KEY:
            return 16;
        case SOFT_RIGHT_KEY:
            return 32;
        case KEY_0:
            return 128;
        case KEY_1:
            return 256;
        case KEY_2:
            return 512;
        case KEY_3:
            return 1024;
        case KEY_4:
            return 2048;
        case KEY_5:
            return 4096;
        case KEY_6:
            return 8192;
        case KEY_7:
            return 16384;
        case KEY_8:
            return 32768;
        case KEY_9:
            return 65536;
        }
        return 0;
    }

    /**
     * Always false for a key that keyToBit does not map.
     */
    public static boolean isKeyHeld(int keyCode) {
        return (keyMask & keyToBit(keyCode)) != 0;
    }

    public static void pressKey(int keyCode) {
        keyMask |= keyToBit(keyCode);
    }

    /**
     * Clears only this key's bit, so other keys still held stay set.
     */
    public static void releaseKey(int keyCode) {
        keyMask &= ~keyToBit(keyCode);
    }
    
}
