/*
 * Loads a layered animation from a resource: its size, image parts, TileSprite layers and MapBlock
 * frames. draw renders the current frame either straight onto the target at the offset, or into an
 * offscreen buffer whose pixels are read back, recoloured and blitted with alpha. The caller's
 * clip is saved before and restored after each draw. nextFrame steps through frameOrder, which
 * maps play positions to frame indices.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{
    public TileSprite layers[];
    public MapBlock frames[];
    public ImageContent imageParts[];
    public int offsetX;
    public int offsetY;
    public int blendColor;
    public int pose;
    public short width;
    public short height;
    public boolean clipEnabled;
    public short frameOrder[];
    public int frameIndex;
    public boolean visible;
    public boolean useBlend;
    public boolean forceBuffer;
    public boolean buffered;
    public byte blendMode;

    public Image buffer;
    public Graphics bufferGraphics;
    public int bufferPixels[];
    /**
     * The size and flag defaults hold only until load runs; frameOrder starts as identity so
     * position i plays frame i.
     */
    private SpriteAnimation(DataInputStream _in, String path)
    {
        width = 100;
        height = 100;
        visible = true;
        // Opaque white, so the default unblended path paints every non-black pixel white.
        blendColor = 0xffffffff;
        buffered = true;
        pose = 0;
        load(_in, path);
        frameOrder = new short[frames.length];
        for(int i = 0; i < frameOrder.length; i++)
            frameOrder[i] = (short)i;

    }

    private void load(DataInputStream in, String basePath)
    {
        try {
            width = in.readShort();
            height = in.readShort();

            imageParts = new ImageContent[in.readByte()];
            for(int i = 0; i < imageParts.length; i++)
                imageParts[i] = ImageContent.load(in.readInt(), basePath + "imagecontent/");

            layers = new TileSprite[in.readShort()];
            for(int i = 0; i < layers.length; i++)
                layers[i] = new TileSprite(in);

            frames = new MapBlock[in.readShort()];
            for(int i = 0; i < frames.length; i++)
                frames[i] = new MapBlock(in);

            clipEnabled = in.readBoolean();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    public final void nextFrame()
    {
        // Wraps to the start after the last entry: with four entries, index 3 becomes 0.
        frameIndex = Math.abs(frameIndex + 1) % frameOrder.length;
    }

    private MapBlock currentFrame()
    {
        return frames[frameOrder[frameIndex]];
    }

    public final void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    private void renderFrame(Graphics gc)
    {
        if(!visible)
            return;

        int o_clipX = gc.getClipX();
        int o_clipY = gc.getClipY();
        int o_clipW = gc.getClipWidth();
        int o_clipH = gc.getClipHeight();
        // setClip replaces rather than intersects the current clip, which is why the original is
        // saved above and restored at the end.
        if(clipEnabled)
            gc.setClip(offsetX, offsetY, width, height);

        MapBlock frame = currentFrame();

        // The buffered path runs only when buffering is on and the frame is visible or forceBuffer
        // is set; the same test is repeated below so all three steps agree.
        if(buffered && (frame.visible || forceBuffer))
        {
            ensureBuffer();
            // Clears the previous frame with the buffer's drawing colour; black pixels are turned
            // transparent further down.
            bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        }

        if(buffered && (frame.visible || forceBuffer))
            frame.draw(bufferGraphics, this, 0, 0, pose);
        else
            frame.draw(gc, this, offsetX, offsetY, pose);

        if(buffered && (frame.visible || forceBuffer))
        {
            // The pixel array is sized width by height when the buffer is first created.
            buffer.getRGB(bufferPixels, 0, width, 0, 0, width, height);

            for(int i = 0; i < bufferPixels.length; i++)
            {
                int px = bufferPixels[i];
                // opaque black counts as transparent
                if(px == 0xff000000)
                    bufferPixels[i] = 0;
                else
                if(useBlend)
                {
                    // Mode 0 ORs blendColor in, mode 1 ANDs it; 0xff336699 with 0xffff0000 gives
                    // 0xffff6699 and 0xff330000 respectively, and other modes leave the pixel
                    // unchanged.
                    if(blendMode == 0)
                        bufferPixels[i] = bufferPixels[i] | blendColor;
                    else
                    if(blendMode == 1)
                        bufferPixels[i] = bufferPixels[i] & blendColor;
                } else
                {
                    // Without blending every non-black pixel becomes blendColor, giving a flat
                    // silhouette.
                    bufferPixels[i] = blendColor;
                }
            }

            // Alpha processing is on, so pixels zeroed above draw as fully transparent.
            gc.drawRGB(bufferPixels, 0, buffer.getWidth(), offsetX, offsetY, buffer.getWidth(), buffer.getHeight(), true);
        }

        gc.setClip(o_clipX, o_clipY, o_clipW, o_clipH);
    }

    public final void draw(Graphics gc)
    {
        renderFrame(gc);
    }

    public static void applyShakes(Graphics g, Vector frames)
    {
        // Walks backwards so removing an element does not skip the next; each effect is applied
        // once more on the tick it is removed.
        for(int i = frames.size() - 1; i >= 0; i--)
        {
            ShakeEffect effect = (ShakeEffect)frames.elementAt(i);
            effect.applyShake(g);
            if(effect.isShakeTick())
                frames.removeElementAt(i);
        }


    }

    private void ensureBuffer()
    {
        if(buffer == null)
        {
            // Created once with the size at that moment and reused on later draws.
            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
            bufferPixels = new int[width * height];
        }
    }

    public final int getFrameDelay(int _index)
    {
        return frames[_index].delay;
    }

    public final int getDisplayWidth()
    {
        // For the rotated poses listed below, width and height swap.
        return !isRotated() ? width : height;
    }

    public final int getDisplayHeight()
    {
        return !isRotated() ? height : width;
    }

    // poses that swap width and height
    private boolean isRotated()
    {
        return pose == 4 || pose == 7 || pose == 6 || pose == 5;
    }

    public final int getFrameCount()
    {
        return frames.length;
    }

    public static SpriteAnimation loadSprite(String name)
    {
        return loadSpriteFrom(name, "/animation/newsprite/");
    }

    public static SpriteAnimation loadSpriteFrom(String name, String path)
    {
        // Image parts are loaded from the imagecontent folder under the same path; loadSprite uses
        // the newsprite folder.
        InputStream is = SpriteAnimation.class.getResourceAsStream(path + name);
        System.out.println(path + name);

        if(is != null)
        {
            DataInputStream dis = new DataInputStream(is);
            SpriteAnimation sprite = new SpriteAnimation(dis, path);
            try
            {
                // A failed close is only printed and the parsed sprite is still returned.
                dis.close();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

            return sprite;
        } else
        {
            System.out.println("newsprite error " + name);
            // A missing resource yields null, so callers must check before drawing.
            return null;
        }
    }
}
