package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Four shorts loaded from binary game data.
 */
public final class Rect {

    public short left, top, right, bottom;

    /** Binary-deserializes a Rect: left, top, right, bottom (4 shorts). */
    public Rect(DataInputStream in) {
        try {
            this.left   = in.readShort();
            this.top    = in.readShort();
            this.right  = in.readShort();
            this.bottom = in.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
