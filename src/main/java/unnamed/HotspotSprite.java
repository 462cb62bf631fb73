/*
 * A sprite that carries a kind, a packed RGB colour and an event id; activate flashes the current
 * player's cell and runs the saved event with that id.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 帶有觸發器與搜索目標的精靈圖案
 */
public final class HotspotSprite extends Sprite
{
	public byte kind;
	public int targetId;
	public int color;
	
	public HotspotSprite(Image image, int frameWidth, int frameHeight, byte kind, int targetId, int red, int green, int blue)
	{
		super(image, frameWidth, frameHeight);
		this.kind = kind;
		this.targetId = targetId;
		// Each channel is masked to 8 bits and packed as 0xRRGGBB; for example, 255, 128, 0 gives
		// 0xFF8000.
		this.color = ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
	}
	
	
	/**
	 * 觸發事件
	 */
	public final void activate()
	{
		// An id of -1 or below means the sprite triggers nothing.
		if (this.targetId > -1)
		{
			Rabbit rabbit = BoardScreen.instance.currentPlayer();
			BoardScreen.instance.map.flashCell(rabbit.tileX, rabbit.tileY);
			MainCanvas.saveManager.findEvent(this.targetId).execute();
		}
	}
	public final boolean isExit()
	{
		return (this.kind == 2);
	}
	
	
}
