/*
 * Loads a PNG named after a numeric id from the resource root and draws it either whole or as one
 * frame of a strip or grid, clipped to a 128 or 144 pixel square. Frames sit side by side,
 * frameWidth apart. Each frame draw sets a clip, draws the whole image shifted into place, then
 * resets the clip to the full square.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	int spriteId;

	private Image image;

	public int frameWidth;

	public int frameHeight;

	public int frameCount;

	/**
	 * The whole image is one frame here. If loading fails, the error is only printed, image stays
	 * null and the sizes stay 0.
	 */
	public Sprite(byte id) {
		spriteId = id;
		try {
			image = Image.createImage("/" + id + ".png");
			frameWidth = image.getWidth();
			frameHeight = image.getHeight();
			frameCount = 1;
			System.out.println("PNSprite:" + id);
		} catch (Exception e) {
			System.out.println("error RxnSprite:" + id);
		}
	}

	public Sprite(int id, int frameWidth, int frameHeight) {
		spriteId = id;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		try {
			image = Image.createImage("/" + id + ".png");
			// Integer division drops leftover columns narrower than a frame; if loading fails,
			// frameCount stays 0.
			frameCount = image.getWidth() / frameWidth;
			System.out.println("PNSprite:" + id);
		} catch (Exception e) {
			System.out.println("error RxnSprite:" + id);
		}
	}

	public final void killFrame(int id) {
		System.out.println("killFrame:" + id);
	}

	public final void release() {
		System.out.println("kill:" + spriteId);
		// Drawing after this passes a null image to drawImage, which throws.
		image = null;
		System.gc();
	}

	public final void draw(Graphics g, int x, int y) {
		g.setClip(0, 0, 128, 128);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner.
		g.drawImage(image, x, y, 20);
	}

	public final void drawFrame(Graphics g, int x, int y, int i) {
		// The clip is the frame cell intersected with the screen square; the image is shifted left
		// by i frame widths so frame i lands at x, so with width 16 and i = 2 it is drawn from x -
		// 32.
		g.setClip(x, y, frameWidth, frameHeight);
		g.clipRect(0, 0, 128, 128);
		g.drawImage(image, x - (i * frameWidth), y, 20);
		g.setClip(0, 0, 128, 128);
	}

	public final void drawFrameAt(Graphics g, int x, int y, int i, int j) {
		g.setClip(x, y, frameWidth, frameHeight);
		g.clipRect(0, 0, 128, 128);
		// j picks the row, shifting the image up by j frame heights.
		g.drawImage(image, x - i * frameWidth, y - j * frameHeight, 20);
		g.setClip(0, 0, 128, 128);
	}

	public final void drawFrameBounded(Graphics g, int x, int y, int i) {
		g.setClip(x, y, frameWidth, frameHeight);
		// Works like drawFrame but clips to a 144 pixel square.
		g.clipRect(0, 0, 144, 144);
		g.drawImage(image, x - i * frameWidth, y, 20);
		g.setClip(0, 0, 144, 144);
	}

	public final void drawFrameAtBounded(Graphics g, int x, int y, int i, int j) {
		g.setClip(x, y, frameWidth, frameHeight);
		g.clipRect(0, 0, 144, 144);
		g.drawImage(image, x - i * frameWidth, y - j * frameHeight, 20);
		g.setClip(0, 0, 144, 144);
	}
}
