/*
 * Reads a mode byte and a duration; executing mode 0 fades out, mode 1 fades in, and any other
 * mode does nothing.
 */
package unnamed;

import java.io.DataInputStream;

public final class TimerAction {
    public byte mode;
    public int duration;

    public TimerAction(DataInputStream in) {
        load(in);
    }

    private void load(DataInputStream in) {
        try {
            mode = in.readByte();
            duration = in.readInt();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public final void execute() {
        switch (mode) {
            case 0: {
                // The duration is divided by 30 with integer division: 600 passes 20, and 59
                // passes 1.
                UiPainter.fadeOut(duration / 30);
                break;
            }

            case 1: {
                UiPainter.fadeIn(duration / 30);
                break;
            }

        }
    }
}
