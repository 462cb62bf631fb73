package unnamed;

import java.io.DataInputStream;

/**
 * Event action 11: plays map effect effectId count times over the current player.
 */
public final class EffectAction
{
    public byte effectId;
    public byte count;

    /**
     * A short stream leaves the missing field at 0; the error is only printed and the action still
     * builds.
     */
    public EffectAction(DataInputStream in)
    {
        try
        {
            effectId = in.readByte();
            count = in.readByte();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void apply()
    {
        new ObjectEvent(effectId, count).displayAt(BoardScreen.instance.currentPlayer().sprite);
    }
}
