/*
 * Reads a map object's sprite id, frame and tile position as four bytes, then draws it at that
 * tile. draw takes the effect whose id matches spriteId, converts the tile to isometric screen
 * coordinates shifted by the board camera, and paints the stored frame there.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapObject {
   public byte spriteId;
   public byte frame;
   public byte tileX;
   public byte tileY;

   public MapObject(DataInputStream stream) {
      this.loadFromStream(stream);
   }

   /**
    * The bytes are read in field order. An IOException is printed and swallowed, so any fields not
    * yet read keep their default of zero.
    */
   private void loadFromStream(DataInputStream stream) {
      try {
         this.spriteId = stream.readByte();
         this.frame = stream.readByte();
         this.tileX = stream.readByte();
         this.tileY = stream.readByte();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final void draw() {
      MapEffect effect = MainCanvas.saveManager.findEffect(this.spriteId);
      int x = TileMap.isoX(this.tileX, this.tileY) + BoardScreen.cameraX;
      int y = BoardScreen.instance.map.isoY(this.tileX, this.tileY) + BoardScreen.cameraY;
      effect.drawAt(this.frame, x, y);
   }
}
