/*
 * Loads the logo, fills the screen white, draws the logo centred and calls flush so the frame
 * appears, then blocks the calling thread for 1.5 seconds before show returns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The maker's logo shown on white after the splash.
 */
public final class LogoScreen extends CanvasWrapper
{
    public LogoScreen(MainCanvas canvas, Graphics graphics)
    {
        super(canvas, graphics);
    }

    public final void show()
    {
        Image image = GameUtil.loadImage("/images/title/logo.png");
        UiPainter.fillScreen(0xffffff);
        graphics.drawImage(image, GameUtil.centerX(image.getWidth()), GameUtil.centerY(image.getHeight()), 0);
        flush();
        GameUtil.sleep(1500);
    }
}
