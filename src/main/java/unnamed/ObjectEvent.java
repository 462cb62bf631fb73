/*
 * Holds a target id and an action code, read from a stream or passed in directly, and plays the
 * effect that saveManager.findEffect returns for targetId. trigger draws it once at a given point;
 * displayAt waits a frame and then draws it repeatedly, centred above a sprite.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

/**
 * 表示一个对象事件；可以在指定位置显示对应的效果动画；
 * 
 */
public final class ObjectEvent {

	public byte targetId;
	public byte actionCode;

	public ObjectEvent(final byte targetId, final byte actionCode) {
		this.targetId = targetId;
		this.actionCode = actionCode;
	}

	public ObjectEvent(final DataInputStream dataInputStream) {
		this.read(dataInputStream);
	}

	private void read(final DataInputStream dataInputStream) {
		try {
			this.targetId = dataInputStream.readByte();
			this.actionCode = dataInputStream.readByte();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在指定位置显示效果；
	 * 
	 * @param x
	 *            显示位置；
	 * @param y
	 *            显示位置;
	 */
	public final void trigger(final int x, final int y) {
		final MapEffect effect;
		// When no effect is found for targetId, nothing is drawn.
		if ((effect = MainCanvas.saveManager.findEffect(this.targetId)) != null) {
			effect.drawAt(this.actionCode, x, y);
		}
	}

	/**
	 * 在指定精灵的上方显示效果精灵；
	 * 
	 * @param layer
	 *            效果显示在其上方的精灵；
	 */
	public final void displayAt(final Sprite layer) {
		final MapEffect effect = MainCanvas.saveManager.findEffect(this.targetId);
		// waitFrame runs before the null check, so displayAt waits even when no effect exists.
		BoardScreen.instance.waitFrame();
		if (effect != null) {
			// Example: a layer at x 100 that is 32 wide, with an effect 16 wide, gives x = 100 +
			// (32 - 16) / 2 = 108. y is the layer's top minus the effect's height, so the effect's
			// bottom edge meets the layer's top.
			effect.drawRepeated(this.actionCode, layer.getX()
					+ (layer.getWidth() - effect.sprite.getWidth()) / 2, layer
					.getY()
					- effect.sprite.getHeight());
		}
	}
}
