/*
 * Bundles a MainCanvas with a Graphics context and forwards flushing, key-state polling and
 * pending-key clearing to that canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CanvasWrapper
{
    public MainCanvas canvas;
    public Graphics graphics;
    
    public CanvasWrapper(MainCanvas canvas, Graphics graphics) {
        this.canvas = canvas;
        this.graphics = graphics;
    }

    public final void flush() {
        canvas.flushGraphics();
    }

    public final int getKeys() {
        return canvas.getKeyStates();
    }

    public final void update() {
        canvas.clearPendingKey();
    }

}
