/*
 * Shifts a Graphics origin by a small offset on each call, so that whatever is drawn afterwards
 * jitters. applyShake first undoes any existing translation, then picks an offset from shakeType
 * and advances frame. Types outside 1–9 leave the origin at zero and frame unchanged. isShakeTick
 * reads the same counter, so for a shaking type it is true on every fourth call to applyShake.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ShakeEffect
{

    public short frame;
    public short shakeX;
    public short shakeY;
    public static Random random = new Random();
    public byte shakeType;

    public ShakeEffect(byte type)
    {
        shakeType = type;
    }

    public final void applyShake(Graphics graphics)
    {
        // Resetting to zero first means each call sets an absolute offset, so offsets do not pile
        // up across frames.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        switch(shakeType)
        {
        case 1:
            // Types 1–3 alternate vertically by 1, 3 or 5 pixels. With type 2, frame 0 gives -3
            // and frame 1 gives +3.
            graphics.translate(0, frame % 2 != 0 ? 1 : -1);
            frame++;
            return;

        case 2:
            graphics.translate(0, frame % 2 != 0 ? 3 : -3);
            frame++;
            return;

        case 3:
            graphics.translate(0, frame % 2 != 0 ? 5 : -5);
            frame++;
            return;

        case 4:
            graphics.translate(frame % 2 != 0 ? 1 : -1, 0);
            frame++;
            return;

        case 5:
            graphics.translate(frame % 2 != 0 ? 3 : -3, 0);
            frame++;
            return;

        case 6:
            graphics.translate(frame % 2 != 0 ? 5 : -5, 0);
            frame++;
            return;

        case 7:
            if(frame % 2 == 0)
            {
                // Types 7–9 pick a random offset on even frames, in -1..1, -3..3 or -5..5 because
                // the remainder keeps nextInt's sign. The following odd frame uses the mirrored
                // offset.
                shakeX = (short)(random.nextInt() % 2);
                shakeY = (short)(random.nextInt() % 2);
                graphics.translate(shakeX, shakeY);
            }
            else
            {
                graphics.translate(-shakeX, -shakeY);
            }

            frame++;
            return;

        case 8:
            if(frame % 2 == 0)
            {
                shakeX = (short)(random.nextInt() % 4);
                shakeY = (short)(random.nextInt() % 4);
                graphics.translate(shakeX, shakeY);
            }
            else
            {
                graphics.translate(-shakeX, -shakeY);
            }

            frame++;
            return;

        case 9:
            if(frame % 2 == 0)
            {
                shakeX = (short)(random.nextInt() % 6);
                shakeY = (short)(random.nextInt() % 6);
                graphics.translate(shakeX, shakeY);
            }
            else
            {
                graphics.translate(-shakeX, -shakeY);
            }

            frame++;
            return;
        }
    }

    public final boolean isShakeTick()
    {
        return frame % 4 == 0;
    }
}
