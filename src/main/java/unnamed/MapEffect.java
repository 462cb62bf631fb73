/*
 * Loads a strip sprite named in the stream plus a list of per-frame delays, then plays it as a
 * blocking animation over the board. Each frame redraws the board through BoardScreen.instance,
 * paints the sprite on top, flushes and sleeps before advancing, so the caller waits until every
 * loop has finished.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

public final class MapEffect {
    public Sprite sprite;
    public short[] frames;

    /**
     * This constructor leaves frames null; drawRepeated walks the sprite's own frame sequence
     * instead.
     */
    public MapEffect(Sprite sprite, int i) {
        this.sprite = sprite;
    }

    public MapEffect(DataInputStream in) {
        load(in);
    }

    private void load(DataInputStream in) {
        try {
            String imageName = in.readUTF();
            // The frame count read here both sizes the delay array and is passed to loadSprite.
            frames = new short[in.readByte()];
            sprite = GameUtil.loadSprite("/images/mapeffect/" + imageName, frames.length, 1);
            
            for (int i = 0; i < frames.length; i++)
                frames[i] = in.readShort();

        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    public final void drawAt(int count, int x, int y) {
        // Centres the sprite on the cell and lifts it so its bottom meets the cell depth; a
        // 48-wide sprite on a 32-wide cell moves left by 8.
        x -= (sprite.getWidth() - TileMap.cellWidth) / 2;
        y -= sprite.getHeight() - TileMap.cellDepth;

        sprite.setPosition(x, y);

        for (int i = 0; i < count; i++) {
            for (int j = 0; j < frames.length; j++) {
                BoardScreen.instance.renderFrame();
                sprite.paint(MainCanvas.graphics);
                BoardScreen.instance.flush();
                GameUtil.sleep(frames[j]);
                sprite.nextFrame();
            }

        }

    }

    public final void drawRepeated(int count, int x, int y) {
        sprite.setPosition(x, y);
        // The flag is raised only while this loop plays and is cleared afterwards; each frame
        // waits a fixed 30 ms.
        BoardScreen.instance.drawPlayerFlag = true;

        for (int i = 0; i < count; i++) {
            for (int j = 0; j < sprite.getFrameSequenceLength(); j++) {
                BoardScreen.instance.renderFrame();
                sprite.paint(MainCanvas.graphics);
                BoardScreen.instance.flush();
                GameUtil.sleep(30);
                sprite.nextFrame();
            }

        }

        BoardScreen.instance.drawPlayerFlag = false;
    }
}
