/*
 * Map decoration whose image name, frame count and mirror flag come from a stream; its sprite is
 * loaded lazily on first draw. Animation state is kept in the Property passed to draw (pr.flags)
 * rather than in this object.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MapThing
{
  /**
   * Static, so every two-frame MapThing shares one counter that advances on any of their draws.
   */
  public static byte tickCounter = 0;
  public String imageName;
  public byte frameCount;
  public boolean mirrored;
  public Sprite sprite;
  
  public MapThing(DataInputStream in)
  {
      load(in);
  }
  
  private void load(DataInputStream in)
  {
      try
      {
          imageName = in.readUTF();
          frameCount = in.readByte();
          mirrored = in.readBoolean();
      }
      catch(IOException ex)
      {
          ex.printStackTrace();
      }
  }
  
  public final void draw(Graphics g, int x, int y, Property pr)
  {
    if (sprite == null)
    {
      sprite = GameUtil.loadSprite("/images/mapthing/" + imageName, frameCount, 1);
      
      if (mirrored) {
    	  sprite.setTransform(Sprite.TRANS_MIRROR);
      }
      	  
    } 
    
    x -= (sprite.getWidth() - TileMap.cellWidth) / 2;
    y -= sprite.getHeight() - TileMap.cellDepth;
    // Lifts the sprite a further 10 pixels above the cell-aligned position.
    y -= 10;
    
    sprite.setPosition(x, y);
    sprite.paint(g);
    // The frame is set after painting, so the value chosen here shows on the next draw.
    sprite.setFrame(pr.flags);
    // Two-frame sprites advance every fifth tick of the shared counter; others advance only when
    // GameUtil.random(30) returns 0, then wrap to frame 0 past the end.
    if (sprite.getFrameSequenceLength() == 2)
    {
      tickCounter++;
      tickCounter = (byte)(tickCounter % 5);
      if (tickCounter == 0) {
    	  pr.flags++;
      }
    } 
    else if (GameUtil.random(30) == 0) {
    	pr.flags++;
    }

    if (pr.flags >= sprite.getFrameSequenceLength()) {
    	pr.flags = 0;
    }
  }
}
