package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A .sp2 animation: images cut into parts drawn around the sprite's centre, grouped in frames,
 * and frames grouped in stages (actions). A frame also holds numbered anchor points (items) and
 * boxes that the screens place their own drawing on, all relative to the centre. "frame" in the
 * members below is a frame of the current stage, as selectedIndex() returns it.
 * <p>
 * The .sp2 text, read through CursorState (';' comments):
 * <pre>
 * imageCount                      images are imageBase + "_" + i + ".png", i = 0 .. imageCount-1
 * stageCount, then per stage:
 *   loop frameCount               loop 1 repeats, 0 plays once and then isFinished()
 *   per frame:
 *     duration dx dy              ticks shown; motion added by advance() on each tick of it
 *     partCount  {image sx sy w h x y}  region (sx,sy,w,h) of the image, top-left at centre+(x,y)
 *     itemCount  {x y}            anchor points, itemX/itemY
 *     boxCount   {x y w h}        boxes, rectX/rectY/rectWidth/rectHeight
 * </pre>
 */
public final class Scene {

	public int stage = 0;
	private int frame = 0;
	private int timer = 0;
	private boolean finished = false;
	private int centerX = 0;
	private int centerY = 0;
	private Image[] images;
	private boolean[] loops;
	/** [stage][frame]: duration, dx, dy, then the bounds of the parts: left, top, width, height. */
	private int[][][] steps;
	private int[][][] parts;
	private int[][][] items;
	private int[][][] boxes;

	public Scene(String sp2Path, String imageBase) throws IOException {
		CursorState in = new CursorState();
		if (!in.open(sp2Path)) {
			throw new IOException(sp2Path);
		}
		this.images = new Image[in.readInt()];
		for (int i = 0; i < this.images.length; i++) {
			this.images[i] = Image.createImage(imageBase + "_" + i + ".png");
		}
		int stages = in.readInt();
		this.loops = new boolean[stages];
		this.steps = new int[stages][][];
		this.parts = new int[stages][][];
		this.items = new int[stages][][];
		this.boxes = new int[stages][][];
		for (int s = 0; s < stages; s++) {
			this.loops[s] = in.readInt() == 1;
			int frames = in.readInt();
			this.steps[s] = new int[frames][];
			this.parts[s] = new int[frames][];
			this.items[s] = new int[frames][];
			this.boxes[s] = new int[frames][];
			for (int f = 0; f < frames; f++) {
				int[] step = this.steps[s][f] = new int[] { in.readInt(), in.readInt(), in.readInt(), 0, 0, 0, 0 };
				int[] frameParts = this.parts[s][f] = readInts(in, 7);
				this.items[s][f] = readInts(in, 2);
				this.boxes[s][f] = readInts(in, 4);
				if (frameParts.length > 0) {
					int left = frameParts[5], top = frameParts[6], right = frameParts[5] + frameParts[3], bottom = frameParts[6] + frameParts[4];
					for (int i = 7; i < frameParts.length; i += 7) {
						left = Math.min(left, frameParts[i + 5]);
						top = Math.min(top, frameParts[i + 6]);
						right = Math.max(right, frameParts[i + 5] + frameParts[i + 3]);
						bottom = Math.max(bottom, frameParts[i + 6] + frameParts[i + 4]);
					}
					step[3] = left;
					step[4] = top;
					step[5] = right - left;
					step[6] = bottom - top;
				}
			}
		}
		in.close();
	}

	/** Reads a count, then that many records of the given width. */
	private static int[] readInts(CursorState in, int width) throws IOException {
		int[] values = new int[in.readInt() * width];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	/** Selects a stage and starts it from its first frame. */
	public void setStage(int stage) {
		this.stage = stage;
		this.frame = 0;
		this.timer = 0;
		this.finished = false;
	}

	public void setCenter(int x, int y) {
		this.centerX = x;
		this.centerY = y;
	}

	public void release() {
		this.images = null;
	}

	/** Draws the current frame at the centre less the camera; (-1,-1) draws it at the centre on screen. */
	public void draw(Graphics g, int camX, int camY) {
		int x = this.centerX;
		int y = this.centerY;
		if (camX != -1 || camY != -1) {
			x -= camX;
			y -= camY;
		}
		int[] frameParts = this.parts[this.stage][this.frame];
		for (int i = 0; i < frameParts.length; i += 7) {
			g.drawRegion(this.images[frameParts[i]], frameParts[i + 1], frameParts[i + 2], frameParts[i + 3], frameParts[i + 4], Sprite.TRANS_NONE, x + frameParts[i + 5], y + frameParts[i + 6], Graphics.TOP | Graphics.LEFT);
		}
	}

	/** One tick of the current stage: the next frame once this one has lasted its duration. */
	public void tick() {
		if (this.finished || ++this.timer < this.steps[this.stage][this.frame][0]) {
			return;
		}
		this.timer = 0;
		if (this.frame + 1 < this.steps[this.stage].length) {
			this.frame++;
		} else if (this.loops[this.stage]) {
			this.frame = 0;
		} else {
			this.finished = true;
		}
	}

	/** Moves the centre by the current frame's motion. */
	public void advance() {
		this.centerX += this.steps[this.stage][this.frame][1];
		this.centerY += this.steps[this.stage][this.frame][2];
	}

	public int frameCount() {
		return this.steps[this.stage].length;
	}

	public int frameCount(int stage) {
		return this.steps[stage].length;
	}

	public int selectedIndex() {
		return this.frame;
	}

	public boolean isFinished() {
		return this.finished;
	}

	public int itemX(int frame, int item) {
		return this.items[this.stage][frame][item << 1];
	}

	public int itemY(int frame, int item) {
		return this.items[this.stage][frame][(item << 1) + 1];
	}

	public int rectX(int frame, int box) {
		return this.boxes[this.stage][frame][box << 2];
	}

	public int rectY(int frame, int box) {
		return this.boxes[this.stage][frame][(box << 2) + 1];
	}

	public int rectWidth(int frame, int box) {
		return this.boxes[this.stage][frame][(box << 2) + 2];
	}

	public int rectHeight(int frame, int box) {
		return this.boxes[this.stage][frame][(box << 2) + 3];
	}

	/** Left edge of the frame's parts, relative to the centre. */
	public int frameX(int frame) {
		return this.steps[this.stage][frame][3];
	}

	public int frameWidth(int frame) {
		return this.steps[this.stage][frame][5];
	}

	/** Top edge of the frame's parts, relative to the centre (Level's obstacle boxes). */
	int frameY(int frame) {
		return this.steps[this.stage][frame][4];
	}

	int frameHeight(int frame) {
		return this.steps[this.stage][frame][6];
	}
}
