/**
 * The view onto the fight's stage: where on the 400 px stage the screen looks, its backdrop and
 * its shake.
 */
public final class Camera {

    static int screenWidth;
    /** The screen's height; fighters stand 45 px above it. */
    static int groundY;
    static int minX = 0;
    static int worldWidth = 400;
    /** The view's top-left corner on the stage. */
    static int offsetX;
    static int offsetY;

    int shakeTimer;
    int freezeTimer;
    int shake;
    int effectType;
    int markFrame;
    int targetY;
    // The view's top without its shake.
    private int top;

    public Camera(int screenWidth, int screenHeight, CombatScreen combat) {
        Camera.screenWidth = screenWidth;
        groundY = screenHeight;
    }

    // The left edge that centres x, kept inside the stage.
    private static int leftFor(int x) {
        return Math.max(minX, Math.min(x - screenWidth / 2, minX + worldWidth - screenWidth));
    }

    /** Moves the view a quarter of the way towards centring x. */
    public void follow(int x, int y) {
        offsetX += (leftFor(x) - offsetX) / 4;
        offsetY = top = y;
    }

    public void jumpTo(int x, int y) {
        offsetX = leftFor(x);
        offsetY = top = y;
    }

    public void paint() {
        if(freezeTimer > 0) {
            freezeTimer--;
        }
        offsetY = top;
        if(shakeTimer > 0) {
            offsetY += (shakeTimer % 2 == 0) ? 3 : -3;
            shakeTimer--;
        }
        Renderer.fillRect((byte) 1, minX, 0, worldWidth, groundY - 45, true, 20, 0x6080c0, -1);
        Renderer.fillRect((byte) 1, minX, groundY - 45, worldWidth, 45, true, 20, 0x605040, -1);
    }
}
