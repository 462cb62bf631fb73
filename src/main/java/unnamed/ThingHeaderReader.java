/*
 * Reads past a nine-byte record of one byte and four shorts, discarding the values; a read error
 * is printed and not rethrown.
 */
package unnamed;

import java.io.DataInputStream;

public final class ThingHeaderReader
{

    public ThingHeaderReader(DataInputStream in)
    {
        skipHeader(in);
    }

    private void skipHeader(DataInputStream in)
    {
        try
        {
            in.readByte();
            in.readShort();
            in.readShort();
            in.readShort();
            in.readShort();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
