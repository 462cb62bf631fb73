/*
 * Reads a flag index and boolean from a stream and, when applied, writes 1 or 0 into
 * MainCanvas.mapData at that index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FlagAction {
    public short index;
    public boolean value;

    public FlagAction(DataInputStream in) {
        load(in);
    }

    private void load(DataInputStream in) {
        try {
            index = in.readShort();
            value = in.readBoolean();

        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    public final void apply() {
        // Storing 1 for true is what EventScript2.isSet later reads as set.
        if (value)
            MainCanvas.mapData[index] = 1;
        else
            MainCanvas.mapData[index] = 0;
    }
}
