import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Queues every picture, rectangle, arc and text of a frame with its depth; GameScreen sorts the
 * queue by depth and draws it item by item. Also loads and keeps the pictures.
 */
public final class Renderer {

    // Item kinds: rectangles, arcs and texts take the kind their callers give; pictures are 3.
    static final byte RECT = 1;
    static final byte ARC = 2;
    static final byte PICTURE = 3;
    static final byte TEXT = 4;

    static final int QUEUE_LENGTH = 512;

    static int queueSize;
    static int[] drawOrder = new int[QUEUE_LENGTH];
    static int[] depths = new int[QUEUE_LENGTH];
    static byte[] kinds = new byte[QUEUE_LENGTH];
    // Per item: x, y, w, h, anchor, then the picture id or the colour, the source corner of a
    // picture region or the angles of an arc, and the flip of a picture or 1 for a filled shape.
    static int[][] items = new int[QUEUE_LENGTH][10];
    static String[] texts = new String[QUEUE_LENGTH];

    static String[] imageNames = new String[84];
    static Image[] images = new Image[imageNames.length];

    static {
        // The pictures are /images/<id>.png.
        for(int i = 0; i < imageNames.length; i++) {
            imageNames[i] = Integer.toString(i);
        }
    }

    private static void queue(byte kind, int x, int y, int w, int h, int anchor, int value, int a, int b, int c, String text, int depth) {
        int item = queueSize;
        int[] data = items[item];
        data[0] = x;
        data[1] = y;
        data[2] = w;
        data[3] = h;
        data[4] = anchor;
        data[5] = value;
        data[6] = a;
        data[7] = b;
        data[8] = c;
        kinds[item] = kind;
        texts[item] = text;
        drawOrder[item] = item;
        depths[item] = depth;
        queueSize++;
    }

    public static void drawItem(Graphics g, int item) {
        int[] d = items[item];
        switch(kinds[item]) {
        case PICTURE:
            Image image = getImage(d[5]);
            // The region is cut to the picture's bounds; an empty region draws nothing.
            int srcX = Math.max(d[6], 0);
            int srcY = Math.max(d[7], 0);
            int w = Math.min(d[6] + d[2], image.getWidth()) - srcX;
            int h = Math.min(d[7] + d[3], image.getHeight()) - srcY;
            if(w > 0 && h > 0) {
                g.drawRegion(image, srcX, srcY, w, h, d[8] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, d[0], d[1], d[4]);
            }
            break;

        case TEXT:
            g.setColor(d[5]);
            g.drawString(texts[item], d[0], d[1], d[4]);
            break;

        default:
            g.setColor(d[5]);
            int x = left(d[0], d[2], d[4]);
            int y = top(d[1], d[3], d[4]);
            if(kinds[item] == ARC) {
                if(d[8] == 1) {
                    g.fillArc(x, y, d[2], d[3], d[6], d[7]);
                } else {
                    g.drawArc(x, y, d[2], d[3], d[6], d[7]);
                }
            } else if(d[8] == 1) {
                g.fillRect(x, y, d[2], d[3]);
            } else {
                g.drawRect(x, y, d[2], d[3]);
            }
            break;
        }
    }

    // The left edge of a shape of width w placed at x by a Graphics anchor.
    static int left(int x, int w, int anchor) {
        if((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    // The top edge of a shape of height h placed at y by a Graphics anchor.
    static int top(int y, int h, int anchor) {
        if((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    public static void drawRegion(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte flip, int depth) {
        queue(PICTURE, x, y, w, h, anchor, id, srcX, srcY, flip, null, depth);
    }

    public static void drawSprite(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte flip, int depth) {
        drawRegion(id, x, y, srcX, srcY, w, h, anchor, flip, depth);
    }

    // A region as large as can be is cut to the whole picture.
    public static void drawImage(int id, int x, int y, int anchor, byte flip, int depth) {
        drawRegion(id, x, y, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, anchor, flip, depth);
    }

    public static void drawSprite(int id, int x, int y, int anchor, byte flip, int depth) {
        drawImage(id, x, y, anchor, flip, depth);
    }

    public static void drawFrame(int id, int x, int y, byte[] rect, int anchor, byte flip, int depth) {
        drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, flip, depth);
    }

    public static void drawSprite(int id, int x, int y, byte[] rect, int anchor, byte flip, int depth) {
        drawFrame(id, x, y, rect, anchor, flip, depth);
    }

    public static void drawSprite(int id, int x, int y, short[] rect, int anchor, byte flip, int depth) {
        drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, flip, depth);
    }

    public static void drawSprite(int id, int x, int y, int[] rect, int anchor, byte flip, int depth) {
        drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, flip, depth);
    }

    public static void drawSpriteRow(int id, int x, int y, int[] rect, int anchor, byte flip, int depth) {
        drawSprite(id, x, y, rect, anchor, flip, depth);
    }

    public static void fillRect(byte kind, int x, int y, int w, int h, boolean filled, int anchor, int color, int depth) {
        queue(kind, x, y, w, h, anchor, color, 0, 0, filled ? 1 : 0, null, depth);
    }

    public static void drawPanel(byte kind, int x, int y, int w, int h, boolean filled, int anchor, int color, int depth) {
        fillRect(kind, x, y, w, h, filled, anchor, color, depth);
    }

    public static void fillArc(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean filled, int anchor, int color, int depth) {
        queue(kind, x, y, w, h, anchor, color, startAngle, arcAngle, filled ? 1 : 0, null, depth);
    }

    public static void drawText(byte kind, String text, int x, int y, int anchor, int color, int depth) {
        queue(kind, x, y, 0, 0, anchor, color, 0, 0, 0, text, depth);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return intersects(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    public static int unsigned(byte b) {
        return toUnsigned(b);
    }

    public static Image getImage(int id) {
        if(images[id] == null) {
            try {
                images[id] = Image.createImage("/images/" + imageNames[id] + ".png");
            } catch(IOException e) {
                throw new RuntimeException("picture " + id + ": " + e);
            }
        }
        return images[id];
    }

    public static void setImage(Image image, int id) {
        images[id] = image;
    }

    public static void releaseImages() {
        for(int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    public static void playSound(int id) {
        GameScreen.settings.playSound(id);
    }

    public static void stopMusic() {
        GameScreen.settings.stopMusic();
    }
}
