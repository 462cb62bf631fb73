package unnamed;

import java.io.DataInputStream;

/**
 * Event action 8: pans the board camera to cell tileX, tileY.
 */
public final class CameraAction
{
    public byte tileX;
    public byte tileY;

    /**
     * A short stream leaves the missing field at 0; the error is only printed and the action still
     * builds.
     */
    public CameraAction(DataInputStream in)
    {
        try
        {
            tileX = in.readByte();
            tileY = in.readByte();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void apply()
    {
        // Both values are signed bytes, so cells past 127 read as negative.
        BoardScreen.instance.panCameraTo(tileX, tileY);
    }
}
