/*
 * Provides static drawing and modal-screen helpers that all draw through the shared graphics
 * field. setGraphics must run before them, because graphics and pixelArray are only assigned
 * there. The modal screens clear the pending key, then loop: draw, flushGraphics, poll
 * getKeyStates and sleep 30 ms, returning on key code -5, or on -7 as well in showList. Other
 * helpers draw bordered panels, wrapped text, a yes/no choice, alpha fades, digit sprites, and
 * slide or scroll animations.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 画面绘制类；
 * 
 */
public final class UiPainter {

	/**
	 * yesNo的精灵显示；
	 */
	public static Sprite yesNoSprite;

	static {
		GameUtil.loadSprite("/images/system/arrow.png", 4, 1);
		GameUtil.loadSprite("/images/system/bar_orange.png", 3, 1);
		// drawYesNo uses frames 0 to 3 of this sprite: frames 0 and 2 as the two plain sides, and
		// 1 or 3 painted over the chosen side.
		yesNoSprite = GameUtil.loadSprite("/images/system/yesno.png", 1, 4);
	}

	/**
	 * 显示类；
	 */
	public static Graphics graphics;

	/**
	 * 用于显示的颜色缓存数组；
	 */
	public static int[] pixelArray;

	/**
	 * 设置显示类；
	 */
	public static void setGraphics(final Graphics v) {
		UiPainter.graphics = v;
		// The row buffer is one screen width long; paintRows draws it once per clip row, so it
		// must span the clip width.
		UiPainter.pixelArray = new int[MainCanvas.screenWidth];
	}

	public UiPainter() {

	}

	/**
	 * 面板的外框色；
	 */
	private static final int BACKGROUND_COLOR_1 = 78;
	private static final int BACKGROUND_COLOR_2 = 27;
	private static final int BACKGROUND_COLOR_3 = 0;

	/**
	 * 面板的内框色；
	 */
	private static final int BACKGROUND_BORDER_COLOR_1 = 191;
	private static final int BACKGROUND_BORDER_COLOR_2 = 175;
	private static final int BACKGROUND_BORDER_COLOR_3 = 93;

	/**
	 * 画面的背景；
	 * 
	 * @param backgroundColor
	 *            背景的颜色；
	 */
	public static void drawPanel(final int backgroundColor, final int startX,
			final int startY, final int width, final int height) {
		paintPanel(graphics, backgroundColor, startX, startY, width, height);
	}

	/**
	 * 背景的背景(底色画成白色)
	 * 
	 * @param startX
	 *            画面起始位置X；
	 * @param startY
	 *            画面起始位置Y；
	 * @param width
	 *            画面的宽度；
	 * @param height
	 *            画面的高度；
	 */
	public static void drawPanelWhite(final int startX, final int startY,
			final int width, final int height) {
		// 16777215 is 0xFFFFFF, which is white.
		paintPanel(graphics, 16777215, startX, startY, width, height);
	}

	/**
	 * 用指定的底色绘制带边框的面板；
	 */
	private static void paintPanel(final Graphics g,
			final int backgroundColor, final int startX, final int startY,
			final int width, final int height) {
		g.setColor(backgroundColor);
		// The panel is drawn as a rounded fill, then a dark outline plus a 3-pixel strip along the
		// bottom, then two light inner outlines inset by 1 and 2 pixels. The inner heights shrink
		// by 4 and 6 so they stop above the strip.
		g.fillRoundRect(startX, startY, width, height, 5, 5);
		g.setColor(BACKGROUND_COLOR_1, BACKGROUND_COLOR_2,
				BACKGROUND_COLOR_3);
		g.drawRoundRect(startX, startY, width, height, 5, 5);
		g.fillRect(startX, (startY + height) - 3, width, 3);
		g.setColor(BACKGROUND_BORDER_COLOR_1, BACKGROUND_BORDER_COLOR_2,
				BACKGROUND_BORDER_COLOR_3);
		g.drawRoundRect(startX + 1, startY + 1, width - 2, height - 4, 5, 5);
		g.drawRoundRect(startX + 2, startY + 2, width - 4, height - 6, 5, 5);
	}

	/**
	 * 根据行数计算面板尺寸，最小为65；
	 */
	public static int panelHeight(final int charCount) {
		// Example: with lineHeight 16, 3 lines give max(65, 56) = 65 and 5 lines give 88.
		return Math.max(65, GameUtil.lineHeight() * charCount + 8);
	}

	/**
	 * 显示文字；返回行数；
	 * 
	 * @param text
	 *            显示的文字，
	 * @param drawBox
	 *            是否绘制底色；
	 */
	private static int drawText(final String text, final int y,
			final boolean drawBox) {
		// j is used as the number of characters per line: wrapChars gets the screen width less a
		// 4-pixel margin on each side and a fixed sample character.
		final int j = GameUtil.wrapChars(MainCanvas.screenWidth - 8, '\u5929');
		// The line count is the ceiling of length / j. Example: 25 characters with j 10 gives 2
		// full lines and a rest of 5, so 3 lines and a box lineHeight * 3 + 8 tall. Empty text
		// gives 0 lines and an 8-pixel box.
		int i = text.length() / j;
		final int rest = text.length() % j;
		final int lineHeight = GameUtil.lineHeight();
		if (rest > 0) {
			i++;
		}
		final int j2 = i * lineHeight + 8;
		if (drawBox) {
			drawPanelWhite(0, y, MainCanvas.screenWidth, j2);
		}
		graphics.setColor(68, 52, 50);
		for (int k2 = 0; k2 < i; k2++) {
			final int k;
			// Every line but the last draws j characters starting at k2 * j; a partial last line
			// draws only the remainder.
			if (rest > 0 && k2 == i - 1) {
				k = rest;
			} else {
				k = j;
			}
			graphics.drawSubstring(text, k2 * j, k, 4, y + 4 + k2
					* lineHeight, 0);
		}
		return i;
	}

	/**
	 * 显示消息；
	 */
	public static void showMessage(final String message) {
		// The y position centres a block two lines tall; longer messages extend further down.
		UiPainter.showMessageUntilKey(message, GameUtil
				.centerY(GameUtil.lineHeight() * 2));
	}

	/**
	 * 显示消息，直到按下确认键；
	 * 
	 * @param message
	 *            字符串；
	 * @param y
	 *            位置；
	 */
	private static void showMessageUntilKey(final String message, final int y) {
		// The pending key is cleared once before the loop, and the message is redrawn every 30 ms
		// until getKeyStates returns -5.
		for (MainCanvas.instance.clearPendingKey();; GameUtil.sleep(30)) {
			UiPainter.drawText(message, y, true);
			MainCanvas.instance.flushGraphics();
			switch (MainCanvas.instance.getKeyStates()) {
			case -5:
				return;
			default:
				break;
			}
		}
	}

	/**
	 * 在渐变背景上向上滚动显示文字列表；
	 */
	public static void showList(final Vector x) {
		final int[] pixelIndex = new int[32];
		for (int i = 0; i < pixelIndex.length; i++) {
			// Builds 32 gradient colours: red starts at 225 and falls by 6 per step, green starts
			// at 191 and falls by 3, and blue stays at 100. Example: step 31 gives red 39 and
			// green 98. The & 255 masks keep each channel within one byte.
			pixelIndex[i] = (225 + i * -6 & 255) << 16
					| (191 + i * -3 & 255) << 8
					| (100 + i * 0 & 255);
		}
		final int lineHeight = GameUtil.lineHeight();
		int y = 0;
		MainCanvas.instance.clearPendingKey();
		while (true) {
			// Each band is screenHeight / 32 + 1 pixels tall, so the 32 bands still reach the
			// bottom after integer division. Example: height 320 gives 11-pixel bands covering 352
			// pixels.
			final int k2 = MainCanvas.screenHeight / pixelIndex.length + 1;
			for (int t = 0; t < pixelIndex.length; t++) {
				graphics.setColor(pixelIndex[t]);
				graphics.fillRect(0, t * k2, MainCanvas.screenWidth, k2);
			}
			graphics.setColor(16777215);
			for (int l = 0; l < x.size(); l++) {
				final String string = (String) x.elementAt(l);
				// Each line is centred horizontally at y + 4 + lineHeight * l. y falls by one
				// pixel per frame, so the list keeps scrolling up until -7 or -5 is pressed.
				graphics.drawString(string, (MainCanvas.screenWidth
						- GameUtil.stringWidth(string)) / 2, y + 4
						+ lineHeight * l, 0);
			}
			switch (MainCanvas.instance.getKeyStates()) {
			case -7:
				return;
			case -5:
				return;
			}
			y--;
			MainCanvas.instance.flushGraphics();
			GameUtil.sleep(30);
		}
	}

	/**
	 * 确认;
	 * 
	 * @param text
	 *            显示的消息；
	 * @param y
	 *            显示的位置；
	 * @return true：选了确定；false:选了取消；
	 */
	public static boolean confirmAt(final String text, final int y) {
		MainCanvas.instance.clearPendingKey();
		// Yes starts selected. -4 selects no, -3 selects yes and -5 returns the current choice;
		// other keys are ignored. The choice is drawn panelHeight(7) / 2 below y, which is 60
		// pixels when lineHeight is 16.
		boolean sel = true;
		while (true) {
			UiPainter.drawText(text, y, true);
			UiPainter.drawYesNo(y + UiPainter.panelHeight(7) / 2, sel);
			MainCanvas.instance.flushGraphics();
			switch (MainCanvas.instance.getKeyStates()) {
			case -5:
				return sel;
			case -4:
				sel = false;
				break;
			case -3:
				sel = true;
				break;

			}
			GameUtil.sleep(30);
		}
	}

	/**
	 * 确认;
	 * 
	 * @param text
	 *            显示的消息；
	 * @param sel
	 *            初始选中项；
	 * @return true：选了确定；false:选了取消；
	 */
	public static boolean confirmCentered(final String text, boolean sel) {
		MainCanvas.instance.clearPendingKey();
		while (true) {
			// The text starts at mid-screen and the choice sits 50 pixels lower; the caller sets
			// the initial selection.
			UiPainter.drawText(text, MainCanvas.screenHeight / 2, true);
			UiPainter.drawYesNo(MainCanvas.screenHeight / 2 + 50, sel);
			MainCanvas.instance.flushGraphics();
			switch (MainCanvas.instance.getKeyStates()) {
			case -5:
				return sel;
			case -4:
				sel = false;
				break;
			case -3:
				sel = true;
				break;
			}
			GameUtil.sleep(30);
		}
	}

	/**
	 * 显示yes no；
	 * 
	 * @param y
	 *            位置；
	 * @param isYes
	 *            是否选中yes
	 */
	public static void drawYesNo(final int y, final boolean isYes) {
		final int centerX = MainCanvas.screenWidth / 2;
		// Both plain frames are painted just left and right of centre with a 2-pixel gap, 10
		// pixels above y. The selected side is then repainted with frame 1 or 3.
		final int top = y - 10;
		yesNoSprite.setFrame(0);
		yesNoSprite.setPosition(centerX - 1 - yesNoSprite.getWidth(), top);
		yesNoSprite.paint(graphics);
		yesNoSprite.setFrame(2);
		yesNoSprite.setPosition(centerX + 1, top);
		yesNoSprite.paint(graphics);
		if (isYes) {
			yesNoSprite.setFrame(1);
			yesNoSprite.setPosition(centerX - 1 - yesNoSprite.getWidth(),
					top);
		} else {
			yesNoSprite.setFrame(3);
			yesNoSprite.setPosition(centerX + 1, top);
		}
		yesNoSprite.paint(graphics);
	}

	/**
	 * 渐变遮罩特效(逐渐变暗)
	 * 
	 * @param steps
	 *            步骤；
	 */
	public static void fadeIn(final int steps) {
		// The overlay is black, with alpha held in the top byte. Because + binds tighter than <<,
		// alpha rises by 255 / steps each step: steps 5 gives 0, 51, 102, 153 and 204. The scene
		// is not redrawn, so the overlays stack on the screen.
		for (int i = 0, k = 0; i < steps; i++) {
			paintRows(graphics, UiPainter.pixelArray, k);
			MainCanvas.instance.flushGraphics();
			GameUtil.sleep(30);
			k = (k >> 24) + 255 / steps << 24;
		}
	}

	/**
	 * 渐变遮罩特效(逐渐变亮)
	 * 
	 * @param steps
	 *            步骤；
	 */
	public static void fadeOut(final int steps) {
		// -16777216 is 0xFF000000, opaque black. The scene is re-rendered before each overlay, and
		// alpha falls by 255 / steps: steps 5 gives 255, 204, 153, 102 and 51.
		int num = -16777216;
		for (int i = 0; i < steps; i++) {
			BoardScreen.instance.renderFrame();
			paintRows(graphics, pixelArray, num);
			MainCanvas.instance.flushGraphics();
			GameUtil.sleep(30);
			num = (num >> 24) - 255 / steps << 24;
		}
	}

	/**
	 * 用指定颜色(含透明度)逐行覆盖裁剪区域；
	 */
	public static void paintRows(final Graphics graphics,
			final int[] row, final int color) {
		// The row is refilled only when its colour changes, then drawn with alpha blending once
		// for each row of the clip height.
		fillArray(row, color);
		for (int j = 0; j < graphics.getClipHeight(); j++) {
			// Each call draws a single row, so row must be at least as long as the clip width.
			graphics.drawRGB(row, 0, row.length, 0, j, graphics
					.getClipWidth(), 1, true);
		}
	}

	/**
	 * 用指定颜色填充整个裁剪区域；
	 */
	public static void fillScreen(final int color1) {
		graphics.setColor(color1);
		graphics.fillRect(0, 0, graphics.getClipWidth(), graphics
				.getClipHeight());
	}

	/**
	 * 填充数组；
	 * 
	 * @param arrays
	 *            数组；
	 * @param num
	 *            需要设为的数值；
	 */
	private static void fillArray(final int[] arrays, final int num) {
		// Checking only the first entry assumes the whole array still holds the single value from
		// an earlier fill.
		if (arrays[0] != num) {
			for (int index = arrays.length - 1; index >= 0; index--) {
				arrays[index] = num;
			}
		}
	}

	/**
	 * 绘数字；
	 * 
	 * @param sprite
	 *            精灵
	 * @param num
	 *            值
	 * @param x
	 *            值
	 * @param y
	 *            值
	 */
	public static void drawNumber(final Sprite sprite, int num, final int x,
			final int y) {
		// Digits are drawn from right to left: the lowest digit goes at x and each higher digit
		// one sprite width further left, with the frame index equal to the digit. Example: 305
		// paints 5 at x, 0 at x - w and 3 at x - 2w. Zero paints frame 0 once, and a negative
		// number paints nothing.
		sprite.setPosition(x, y);
		if (num == 0) {
			sprite.setFrame(0);
			sprite.paint(graphics);
		}
		while (num > 0) {
			final int index = num % 10;
			sprite.setFrame(index);
			sprite.paint(graphics);
			sprite.move(-sprite.getWidth(), 0);
			num -= index;
			num /= 10;
		}
	}

	public static void drawNumberRight(final Sprite sprite, final int i,
			final int x, final int y) {
		// Counts the digits, then starts the lowest digit at x + (digits - 1) * w so the highest
		// digit lands at x. Example: 305 has 3 digits and starts at x + 2w.
		int num = 0;
		for (int c = i; c > 0; c = (c - c % 10) / 10) {
			num++;
		}
		sprite.setPosition(x + (num > 0 ? num - 1 : 0) * sprite.getWidth(), y);
		int d = i;
		if (d == 0) {
			sprite.setFrame(0);
			sprite.paint(graphics);
		}
		while (d > 0) {
			final int index = d % 10;
			sprite.setFrame(index);
			sprite.paint(graphics);
			sprite.move(-sprite.getWidth(), 0);
			d -= index;
			d /= 10;
		}
	}

	/**
	 * 显示音量；
	 */
	public static void showVolume() {
		final Image img = GameUtil.loadImage("/images/system/volume.png");
		final Sprite sp = GameUtil.loadSprite("/images/system/volume_bar.png",
				6, 1);
		final int startX = GameUtil.centerX(img.getWidth());
		final int startY = GameUtil.centerY(img.getHeight());
		while (true) {
			graphics.drawImage(img, startX, startY, 0);
			// volume / 20 + 1 bars are shown, so volume 0 shows 1 and volume 100 shows 6. That
			// matches the 6 frames loaded, and bar i uses frame i.
			for (int i = 0; i < GameUtil.volume / 20 + 1; i++) {
				sp.setPosition(startX + i * sp.getWidth() + 40, startY + 25);
				sp.setFrame(i);
				sp.paint(graphics);
			}
			MainCanvas.instance.flushGraphics();
			switch (MainCanvas.instance.getKeyStates()) {
			case -5:
				return;
			case -4:
				// Key -4 raises the volume by 20 and -3 lowers it by 20. The value is clamped to 0
				// to 100 and applied at once.
				GameUtil.volume += 20;
				if (GameUtil.volume > 100) {
					GameUtil.volume = 100;
				}
				GameUtil.applyVolume(GameUtil.volume);
				break;
			case -3:
				GameUtil.volume -= 20;
				if (GameUtil.volume < 0) {
					GameUtil.volume = 0;
				}
				GameUtil.applyVolume(GameUtil.volume);
				break;
			}
			GameUtil.sleep(30);
		}
	}

	/**
	 * 播放移动精灵到指定位置的动画；
	 * 
	 * @param playerSprite
	 *            主角；
	 * @param animSprite
	 *            动画用的精灵；
	 */
	public static void playMove(final Rabbit playerSprite,
			final Sprite animSprite, final byte tileX, final byte tileY) {
		animSprite.setPosition(MainCanvas.screenWidth, 0);
		slideSprite(animSprite, playerSprite, false);
		// Between the two passes, the player is moved to the target tile and the camera is panned
		// there. The second pass then makes the player visible again.
		playerSprite.setTilePos(tileX, tileY);
		BoardScreen.instance.panCameraTo(tileX, tileY);
		slideSprite(animSprite, playerSprite, true);
	}

	/**
	 * 播放登场的动画；
	 * 
	 * @param player
	 *            主角；
	 * @param animSprite
	 *            动画精灵；
	 */
	public static void playEntrance(final Rabbit player, final Sprite animSprite) {
		animSprite.setPosition(MainCanvas.screenWidth, 0);
		slideSprite(animSprite, player, false);
	}

	/**
	 * 播放精灵的滑动；
	 * 
	 * @param slider
	 *            动画要用的精灵；
	 * @param player
	 *            需要移动的精灵；。
	 * @param playerVisible
	 *            动画精灵经过后主角是否可见；
	 */
	private static void slideSprite(final Sprite slider, final Rabbit player,
			final boolean playerVisible) {
		// The player's screen position is its isometric position plus the camera offset. The
		// slider moves 8 left and 4 down per frame, so starting at the right edge with y = isoY -
		// (screenWidth - isoX) / 2 brings it to isoY as it reaches isoX. Example: width 240, isoX
		// 120 and isoY 150 give a start y of 90.
		final int isoX = TileMap.isoX(player.tileX, player.tileY)
				+ BoardScreen.cameraX;
		final int isoY = BoardScreen.instance.map.isoY(player.tileX, player.tileY)
				+ BoardScreen.cameraY;
		slider.setPosition(MainCanvas.screenWidth, isoY
				- (MainCanvas.screenWidth - isoX) / 2);
		while (slider.getX() > player.sprite.getX()) {
			BoardScreen.instance.renderFrame();
			slider.paint(MainCanvas.graphics);
			BoardScreen.instance.flush();
			slider.move(-8, 4);
			slider.nextFrame();
			GameUtil.sleep(30);
		}
		// Visibility changes once the slider reaches the player's sprite x. The loop then pauses
		// 1500 ms on its first pass and 30 ms on later passes, until the slider is fully past the
		// left edge.
		player.visible = playerVisible;
		BoardScreen.instance.renderFrame();
		slider.paint(MainCanvas.graphics);
		BoardScreen.instance.flush();
		for (int j = 1500;; j = 30) {
			GameUtil.sleep(j);
			if (!(slider.getX() > -slider.getWidth())) {
				break;
			}
			BoardScreen.instance.renderFrame();
			slider.paint(MainCanvas.graphics);
			BoardScreen.instance.flush();
			slider.move(-8, 4);
			slider.nextFrame();
		}
	}

	/**
	 * 精灵网格横向循环滚动效果；
	 * 
	 * @param spriteGrid
	 *            精灵列表；
	 */
	public static void scrollSprites(final Sprite[][] spriteGrid) {
		// The screen is cleared with the current colour, and every sprite moves 2 pixels right.
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		for (int i = 0; i < spriteGrid.length; i++) {
			for (int l = 0; l < spriteGrid[i].length; l++) {
				spriteGrid[i][l].move(2, 0);
				spriteGrid[i][l].paint(graphics);
			}
		}
		// Columns are checked from last to first, so a wrapped column lines up with the next
		// column's already-updated x. The last column uses column 0 instead. A column is placed
		// one sprite width to its left, and its rows are stacked from y 0.
		for (int i = spriteGrid.length - 1; i >= 0; i--) {
			if (spriteGrid[i][0].getX() > MainCanvas.screenWidth) {
				for (int k2 = 0; k2 < spriteGrid[i].length; k2++) {
					final Sprite sprite = spriteGrid[i][k2];
					final int x = (i == spriteGrid.length - 1 ? spriteGrid[0][0]
							.getX()
							: spriteGrid[i + 1][0].getX())
							- spriteGrid[0][0].getWidth();
					final int y = k2 * spriteGrid[0][0].getHeight();
					sprite.setPosition(x, y);
				}
			}
		}
	}
}
