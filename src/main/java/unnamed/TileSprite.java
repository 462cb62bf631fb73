/*
 * Reads one map-tile graphic from a stream and draws it: a frame of a sheet in a SpriteAnimation,
 * plus the tile's own orientation. draw first mirrors or rotates the tile's offset inside the
 * animation's display area to match the requested orientation. It then combines the tile's
 * orientation with the requested one through transformOrientation, adds the screen position, and
 * calls drawRegion only when the region overlaps the clip. isRotated reports whether the tile's
 * own orientation swaps the region's width and height on screen.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 表示一个地图方块中的图形；
 * 
 */
public final class TileSprite {

	public byte sheetIndex;// 图片
	public short frameIndex; // 帧
	public byte orientation;// 方向

	public TileSprite(final DataInputStream dataInputStream) {
		this.read(dataInputStream);
	}

	private void read(final DataInputStream dataInputStream) {
		// A failed read is printed, and the fields keep whatever was read before the failure.
		try {
			this.sheetIndex = dataInputStream.readByte();
			this.frameIndex = dataInputStream.readShort();
			this.orientation = dataInputStream.readByte();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制图形；
	 * 
	 * @param graphics
	 *            显示对象；
	 * @param spriteAnimation
	 *            地图图片；
	 * @param x
	 *            在屏幕上的X坐标；
	 * @param y
	 *            在屏幕上的Y坐标；
	 * @param drawX
	 *            绘制图形的X坐标；
	 * @param drawY
	 *            绘制图形的Y坐标；
	 * @param orientation
	 *            绘制图形的方式；
	 */
	public final void draw(final Graphics graphics,
			final SpriteAnimation spriteAnimation, final int x, final int y,
			int drawX, int drawY, final int orientation) {
		// sheetIndex selects the ImageContent and frameIndex selects the Rect within it. Below,
		// the Rect's left and top are used as the source origin, and its right and bottom are used
		// as the region's width and height.
		final ImageContent imageParts = spriteAnimation.imageParts[this.sheetIndex];
		final Rect drawState = imageParts.regions[this.frameIndex];
		// 变换前的坐标；
		final int srcX = drawX;
		final int srcY = drawY;
		// Mirror reflects x across the display width: x = W - srcX - w, where w is the on-screen
		// width (bottom when the tile is rotated, right otherwise). Example: W 64, srcX 10 and
		// right 16 on an unrotated tile give 38.
		if (orientation == Sprite.TRANS_MIRROR) {
			drawX = (this.isRotated() ? spriteAnimation.getDisplayWidth() - srcX
					- drawState.bottom
					: spriteAnimation.getDisplayWidth() - srcX
							- drawState.right);

		} else if (orientation == Sprite.TRANS_ROT90) {
			// The new x is the old y reflected across the display width, and the new y is the old
			// x.
			drawX = this.isRotated() ? spriteAnimation.getDisplayWidth()
					- srcY - drawState.right : spriteAnimation
					.getDisplayWidth()
					- srcY - drawState.bottom;
			drawY = srcX;
		} else if (orientation == Sprite.TRANS_ROT180) {
			// A half turn reflects both axes, and each axis uses the extent that matches the
			// tile's rotation.
			drawX = (this.isRotated() ? spriteAnimation.getDisplayWidth()
					- srcX - drawState.bottom : spriteAnimation
					.getDisplayWidth()
					- srcX - drawState.right);
			drawY = (this.isRotated() ? spriteAnimation.getDisplayHeight()
					- srcY - drawState.right : spriteAnimation
					.getDisplayHeight()
					- srcY - drawState.bottom);
		} else if (orientation == Sprite.TRANS_ROT270) {
			// The new x is the old y, and the new y is the old x reflected across the display
			// height.
			drawX = srcY;
			drawY = (this.isRotated() ? spriteAnimation.getDisplayHeight()
					- drawState.bottom - srcX : spriteAnimation
					.getDisplayHeight()
					- drawState.right - srcX);
		} else if (orientation == Sprite.TRANS_MIRROR_ROT90) {
			// Both coordinates are swapped and then reflected.
			drawX = (this.isRotated() ? spriteAnimation.getDisplayWidth()
					- srcY - drawState.right : spriteAnimation
					.getDisplayWidth()
					- srcY - drawState.bottom);
			drawY = (this.isRotated() ? spriteAnimation.getDisplayHeight()
					- srcX - drawState.bottom : spriteAnimation
					.getDisplayHeight()
					- srcX - drawState.right);
		} else if (orientation == Sprite.TRANS_MIRROR_ROT180) {
			// Only y is reflected; x keeps the offset it was given.
			drawY = this.isRotated() ? spriteAnimation.getDisplayHeight()
					- srcY - drawState.right : spriteAnimation
					.getDisplayHeight()
					- srcY - drawState.bottom;
		} else if (orientation == Sprite.TRANS_MIRROR_ROT270) {
			// x and y are swapped without reflection. Any orientation not listed, such as
			// TRANS_NONE, leaves the offsets as given.
			drawX = srcY;
			drawY = srcX;
		}

		// The region is drawn with the tile's stored orientation combined with the orientation
		// requested by the caller.
		final int orientationMirror = transformOrientation(this.orientation,
				orientation);
		// The screen position is added only after the transform, so the reflection happens inside
		// the display area, not across the screen.
		drawX += x;
		drawY += y;
		if (isInClip(graphics, drawX, drawY, drawState.right, drawState.bottom)) {
			graphics.drawRegion(imageParts.image, drawState.left,
					drawState.top, drawState.right, drawState.bottom,
					orientationMirror, drawX, drawY, 0);
		}
	}

	/**
	 * 判断图形是否旋转了90度或270度（宽高互换）；
	 */
	private boolean isRotated() {
		// The four quarter-turn transforms are the ones whose on-screen width and height are the
		// region's height and width.
		return this.orientation == Sprite.TRANS_MIRROR_ROT270
				|| this.orientation == Sprite.TRANS_MIRROR_ROT90
				|| this.orientation == Sprite.TRANS_ROT270
				|| this.orientation == Sprite.TRANS_ROT90;
	}

	/**
	 * 组合两种变换方式；
	 */
	private static int transformOrientation(final int f1, final int f2) {
		// Lookup table for combining two transforms. Any pair not in the table gives TRANS_NONE.
		switch (f1) {
		case Sprite.TRANS_NONE:
			// With no first transform, the result is just the second transform.
			return f2;
		case Sprite.TRANS_MIRROR_ROT180:
			// In each inner table, TRANS_NONE as f2 returns f1. Combining a mirror-type transform
			// or ROT180 with itself gives TRANS_NONE.
			switch (f2) {
			case Sprite.TRANS_NONE:
				return f1;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_ROT270;
			}
			break;
		case Sprite.TRANS_MIRROR:
			switch (f2) {
			case Sprite.TRANS_NONE:
				return f1;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_ROT90;
			}
			break;
		case Sprite.TRANS_ROT180:
			switch (f2) {
			case Sprite.TRANS_NONE:
				return f1;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_MIRROR_ROT270;
			}
			break;
		case Sprite.TRANS_MIRROR_ROT270:
			switch (f2) {
			case Sprite.TRANS_NONE:
				return f1;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_ROT180;
			}
			break;
		case Sprite.TRANS_ROT90:
			// Quarter turns add up: ROT90 followed by ROT90 gives ROT180, and ROT90 followed by
			// ROT270 gives TRANS_NONE.
			switch (f2) {
			case Sprite.TRANS_NONE:
				return f1;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_MIRROR;
			}
			break;
		case Sprite.TRANS_ROT270:
			switch (f2) {
			case Sprite.TRANS_NONE:
				return f1;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_MIRROR_ROT180;
			}
			break;
		case Sprite.TRANS_MIRROR_ROT90:
			switch (f2) {
			case Sprite.TRANS_NONE:
				return f1;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_NONE;
			}
			break;
		default:
			return Sprite.TRANS_NONE;
		}

		return Sprite.TRANS_NONE;
	}

	/**
	 * 判断点是否在裁剪区域内；
	 */
	private static boolean isInClip(final Graphics graphics, final int x,
			final int y, final int spriteWidth, final int spriteHeight) {
		// Returns true when x lies between spriteWidth left of the clip's left edge and the clip's
		// right edge (exclusive), and y lies in the matching vertical range. Example: with clip x
		// 0, width 240 and a sprite 16 wide, x from -16 to 239 passes.
		return x >= graphics.getClipX() - spriteWidth
				&& x < graphics.getClipX() + graphics.getClipWidth()
				&& y >= graphics.getClipY() - spriteHeight
				&& y < graphics.getClipY() + graphics.getClipHeight();
	}
}
