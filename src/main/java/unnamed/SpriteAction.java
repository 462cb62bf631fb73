package unnamed;

import java.io.DataInputStream;

/**
 * Event action 6: plays the animation /animation/newsprite/name once at screen point x, y over
 * the board, each frame held for its own delay.
 */
public final class SpriteAction
{
    public String name;
    public short x;
    public short y;

    public SpriteAction(DataInputStream in)
    {
        try
        {
            // readUTF takes a 2-byte length followed by modified UTF-8.
            name = in.readUTF();
            x = in.readShort();
            y = in.readShort();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void apply()
    {
        // The file is loaded again on every run of the action.
        SpriteAnimation anim = SpriteAnimation.loadSprite(name);
        anim.setOffset(x, y);
        for (int i = 0; i < anim.getFrameCount(); i++)
        {
            // The board is redrawn under each frame, which clears the previous animation frame.
            BoardScreen.instance.renderFrame();
            anim.draw(MainCanvas.graphics);
            BoardScreen.instance.flush();
            // Frame i is held for its own delay before the animation advances.
            GameUtil.sleep(anim.getFrameDelay(i));
            anim.nextFrame();
        }
    }
}
