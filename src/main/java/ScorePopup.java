import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/*
 * Sprites for score View
 */
class ScorePopup extends Sprite {

	int digitScale = 0;
	int points = 0;

	// Centring offset and upward drift of the popup
	int offsetX = 0;
	int offsetY = 0;

	public ScorePopup(SpriteList elements, int initialX, int initialY, long startTime, int amount) {
		super(elements, TYPE_CLAM, initialX, initialY, startTime, null, -1, -1, null);

		// Bootstrap the digit rendering state using the static score sheet artwork
		digitScale = 1;
		image = GameScreen.digitImage;

		points = amount;

		// Add the points to the global score
		GameScreen.score += amount;

		int count;
		int width = 0;

		// digitScale is the place value of the leading digit: 345 gives 100 and 3 digits. Amounts
		// above 9999 show only their lowest four digits.
		if (amount > 999) {
			digitScale = 1000;
			count = 4;
		} else if (amount > 99) {
			digitScale = 100;
			count = 3;
		} else if (amount > 9) {
			count = 2;
			digitScale = 10;
		} else {
			digitScale = 1;
			count = 1;
		}

		int scale = digitScale;
		for (int bk = 0; bk < count; bk++) {
			int valueSingle = (amount / scale) % 10;
			// Accumulate the width of each digit so we can centre the sprite above its origin
			width += GameData.digitWidths[valueSingle] - 1;
			scale /= 10;
		}

		// The unary minus applies before the shift, so a width of 13 gives an offsetX of -7.
		offsetX = -width >> 1;
	}


	// Drift upwards one pixel per tick and disappear after 50 pixels
	boolean advance(long ms, int index, Enumeration others) {
		if (timer == 0) {
			timer = ms;
		} else if (timer + tickInterval > ms) {
			return true;
		}
		timer += tickInterval;
		offsetY--;
		// The popup rises 50 pixels and is removed on the tick that reaches -51.
		if (offsetY < -50) {
			return false;
		}
		return true;
	}

	void drawAt(Graphics g, int anchorX, int anchorY) {
		if (image != null && digitScale > 0) {
			int accumulatedWidth = 0;
			int scale = digitScale;
			while (true) {
				int valueSingle = (points / scale) % 10;
				// Clip to the current digit and draw it from the digit strip
				GameScreen.setClipRect(g, anchorX + offsetX + accumulatedWidth, anchorY + offsetY
						- GameScreen.viewY, GameData.digitWidths[valueSingle], 7);
				// Shifting left by digitOffsets lines the digit up inside the clip taken from the
				// strip.
				g.drawImage(image, anchorX + offsetX + accumulatedWidth
						- GameData.digitOffsets[valueSingle], anchorY + offsetY
						- GameScreen.viewY, Graphics.TOP | Graphics.LEFT);
				accumulatedWidth += GameData.digitWidths[valueSingle] - 1;
				if (scale <= 1) {
					return;
				}
				scale /= 10;
			}
		}
	}
}
