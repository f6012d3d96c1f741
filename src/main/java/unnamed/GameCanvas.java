package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class GameCanvas extends Canvas {

    /**
     * Draws an image, optionally mirrored horizontally.
     */
    public static void drawImageMirrored(Graphics g, Image img, int x, int y, boolean mirror) {
        // The region is the whole image, anchored at its top-left corner.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                     mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Enables full-screen mode on the canvas. */
    public final void enableFullScreen() {
        setFullScreenMode(true);
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
}
