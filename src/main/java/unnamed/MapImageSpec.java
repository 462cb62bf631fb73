/*
 * Reads one map image record from a data stream and builds a sprite from it. The constructor reads
 * the fields in a fixed order. createSprite then loads the named PNG through MainCanvas.pngLoader,
 * hands it imageData at imageOffset, and splits the result into frameCount frames of equal width.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Map image entry read from game data; builds a sprite from it.
 */
public final class MapImageSpec {

    public String imageName;
    public int imageOffset;
    public byte[] imageData;
    public byte flags;
    public byte frameCount = 1;
    public int id;

    public MapImageSpec(DataInputStream in) {
        try {
            imageName   = in.readUTF();
            frameCount  = in.readByte();
            // This byte is read and discarded so the fields after it stay aligned with the record
            // layout.
            in.readByte();  // unused
            flags       = in.readByte();
            id          = in.readInt();
            imageOffset = in.readInt();
            // An int length prefix sizes the buffer, and readFully fills it completely; a short
            // stream throws, and the catch below leaves the remaining fields at their defaults.
            imageData   = new byte[in.readInt()];
            in.readFully(imageData);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Loads the image and wraps it in a HotspotSprite */
    public final HotspotSprite createSprite() {
        MainCanvas.pngLoader.load("/images/map/" + imageName);
        MainCanvas.pngLoader.writeBytes(imageOffset, imageData);

        Image img = MainCanvas.pngLoader.toImage();
        // Frame width is the image width divided by frameCount, so 96 px with 3 frames gives 32 px
        // frames; imageData needs at least three bytes for the last three arguments.
        return new HotspotSprite(img, img.getWidth() / frameCount, img.getHeight(), flags, id,
                                 imageData[0], imageData[1], imageData[2]);
    }
}
