package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Event action 13: shakes the board view with a ShakeEffect of the given type for a number of
 * frames, then puts the view back.
 */
public final class ShakeAction
{
    public byte type;
    public short frames;

    public ShakeAction(DataInputStream in)
    {
        try
        {
            type = in.readByte();
            frames = in.readShort();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void apply()
    {
        Graphics g = MainCanvas.graphics;
        ShakeEffect effect = new ShakeEffect(type);
        // Each frame sleeps 30 ms on top of drawing time, so 20 frames last at least 0.6 seconds.
        for (int i = 0; i < frames; i++)
        {
            // The shake is applied to g before the frame is drawn through it.
            effect.applyShake(g);
            BoardScreen.instance.renderFrame();
            BoardScreen.instance.flush();
            GameUtil.sleep(30);
        }
        // Returns g to its untranslated origin, so later drawing carries no leftover shake offset.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }
}
