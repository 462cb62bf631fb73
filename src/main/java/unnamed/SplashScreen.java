/*
 * Loads the splash image, fills the screen white, draws the image centred, flushes the frame and
 * then blocks the calling thread for 1.5 seconds, so the next screen waits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash image shown on white after the start animation.
 */
public final class SplashScreen extends CanvasWrapper
{
    public SplashScreen(MainCanvas canvas, Graphics graphics)
    {
        super(canvas, graphics);
    }

    public final void show()
    {
        Image image = GameUtil.loadImage("/images/title/splash.png");
        UiPainter.fillScreen(0xffffff);
        graphics.drawImage(image, GameUtil.centerX(image.getWidth()), GameUtil.centerY(image.getHeight()), 0);
        flush();
        GameUtil.sleep(1500);
    }
}
