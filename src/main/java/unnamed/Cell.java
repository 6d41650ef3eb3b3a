/*
 * Plays one frame sequence from a Sprite sheet and draws its current frame. Each entry of
 * sheet.cellRefs[sequence] packs a frame id in its low 12 bits and a hold count in bits 12 to 15.
 * advance counts the hold down once per call before stepping to the next frame, and then either
 * wraps or sets finished at the end. draw reads the chosen frame from sheet.tiles as triples of
 * tile index, packed x offset with transform, and y offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cell {

	private Sprite sheet;

	private int frameIndex;

	private int frameTicks;

	/**
	 * Bit 4 means loop, bit 2 means the hold count of the current frame is loaded, and bit 1 steps
	 * frames backwards.
	 */
	private byte flags;

	private boolean finished;

	private int sequence;

	protected Cell(Sprite s, int seq, boolean loop) {

		finished = false;

		sheet = s;
		sequence = seq;
		if (loop) {
			flags |= 4;
		}

	}

	public final void setLoop(boolean doLoop) {
		if (doLoop) {
			flags |= 4;
		} else {
			flags &= ~4;
		}
	}

	public final boolean isFinished() {
		return finished;
	}

	/**
	 * A hold count of 2 keeps a frame for three calls: two decrements, then the step on the third
	 * call.
	 */
	public final void advance() {
		if (sheet.cellRefs[sequence].length == 0) {
			finished = true;
			return;
		} else if ((flags & 2) == 0) {
			frameTicks = sheet.cellRefs[sequence][frameIndex] >> 12 & 0xf;
			flags |= 2;
		}

		if ((flags & 1) == 0) {
			if (frameTicks == 0) {
				if (frameIndex == sheet.cellRefs[sequence].length - 1) {

					// At the last frame a looping Cell wraps to frame 0; otherwise finished is set
					// and the index stays put.
					if ((flags & 4) != 0) {
						frameIndex = 0;
						frameTicks = sheet.cellRefs[sequence][frameIndex] >> 12
								& 0xf;
					} else {
						finished = true;
					}
				} else {
					frameIndex++;
					frameTicks = sheet.cellRefs[sequence][frameIndex] >> 12 & 0xf;
				}
			} else {
				frameTicks--;
			}
		} else
		{
			if (frameTicks == 0) {
				if (frameIndex == 0) {
					if ((flags & 4) != 0) {
						frameIndex = sheet.cellRefs[sequence].length - 1;
						frameTicks = sheet.cellRefs[sequence][frameIndex] >> 12
								& 0xf;
					} else {
						finished = true;
					}
				} else {
					frameIndex--;
					frameTicks = sheet.cellRefs[sequence][frameIndex] >> 12 & 0xf;
				}
			} else {
				frameTicks--;
			}
		}

	}

	/**
	 * Clearing bit 2 makes the next advance load the hold count of the new frame; frame is not
	 * range-checked.
	 */
	public final void setFrame(int frame) {
		finished = false;
		frameIndex = frame;
		flags &= ~2;
	}

	public final void draw(Graphics g, int x, int y) {

		short[] frame = null;
		short tileIndex = 0;
		int transform;
		Image img = null;
		if (sheet.cellRefs[sequence].length != 0) {
			frame = sheet.tiles[sheet.cellRefs[sequence][frameIndex] & 0xfff];
			int len = frame.length;
			for (int pos = 0; pos < len;) {
				tileIndex = frame[pos++];

				img = sheet.tileSet.images[tileIndex];
				if (img == null) {
					// Skips the x and y shorts of a tile whose image is missing.
					pos += 2;
					continue;
				}

				transform = frame[pos] & 3;

				// The arithmetic shift keeps the sign, so 0x29 gives transform 1 and x offset 10.
				int drawX = x + (frame[pos++] >> 2);
				int drawY = y + frame[pos++];
				switch (transform) {
				case 3:
					g.drawRegion(img, 0, 0, sheet.tileSet.widths[tileIndex], sheet.tileSet.heights[tileIndex],
							javax.microedition.lcdui.game.Sprite.TRANS_ROT180, drawX, drawY, 0);
					break;
				case 2:
					g.drawRegion(img, 0, 0, sheet.tileSet.widths[tileIndex], sheet.tileSet.heights[tileIndex],
							javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 0);
					break;
				case 1:
					g.drawRegion(img, 0, 0, sheet.tileSet.widths[tileIndex], sheet.tileSet.heights[tileIndex],
							javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, drawX, drawY, 0);
					break;
				case 0:
					g.drawImage(img, drawX, drawY, 0);
					break;
				}
			}
		}

	}

}
