package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapEvent
{

    public String name;

    public MapEvent(DataInputStream in)
    {
        name = "";
        readFrom(in);
    }

    private void readFrom(DataInputStream in)
    {
        try
        {
            name = in.readUTF();
            // These two bytes are read only to move the stream forward; their values are
            // discarded.
            in.readByte();
            in.readByte();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public final void activate()
    {
        // Sets the name before starting, because startMusic plays whatever musicName currently
        // holds, and an empty name stops the music instead.
        BoardScreen.instance.map.musicName = name;
        BoardScreen.instance.map.startMusic();
    }
}
