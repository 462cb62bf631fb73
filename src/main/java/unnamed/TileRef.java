package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A tile position [tileX, tileY] on a TileMap.
 */
public final class TileRef {

    public byte tileX, tileY;   // grid position

    public TileMap map;  // map used for isoX/isoY lookups

    public TileRef(Graphics g, TileMap map, BoardScreen screen) {
        this.map = map;
    }

    /** TileMap.isoX lookup at this position */
    public final int pixelX() {
        return TileMap.isoX(tileX, tileY);
    }

    /** Map's isoY lookup at this position */
    public final int pixelY() {
        return map.isoY(tileX, tileY);
    }
}
