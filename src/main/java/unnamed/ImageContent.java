package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * An image and its frame regions. The file folder + id holds a byte count and that many Rects
 * (left, top, width, height); the image is folder + id + ".png".
 */
public final class ImageContent {

    public Image image;
    public Rect[] regions;

    public static ImageContent load(int id, String folder) {
        ImageContent content = new ImageContent();
        try {
            // The path is folder and id joined with nothing between them: folder "/x/" and id 3
            // read "/x/3".
            DataInputStream in = new DataInputStream(ImageContent.class.getResourceAsStream(folder + id));
            // The count is a signed byte, so at most 127 regions.
            content.regions = new Rect[in.readByte()];
            for (int i = 0; i < content.regions.length; i++) {
                content.regions[i] = new Rect(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The image loads even when the regions failed; regions may then be null or part-filled.
        content.image = GameUtil.loadImage(folder + id + ".png");
        return content;
    }
}
