package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The pickup log of the play screen: the last few lines added ("获得：..."), centred near the top.
 * Each line stays LIFE frames and fades to black over its last FADE frames; a full log drops its
 * oldest line.
 */
public final class MessageLog {

	private static final int LIFE = 60;
	private static final int FADE = 20;
	private String[] texts = new String[4];
	private int[] ages = new int[4];
	private int count = 0;

	public MessageLog() {
	}

	public final void add(String text) {
		if (this.count == this.texts.length) {
			drop();
		}
		this.texts[this.count] = text;
		this.ages[this.count] = 0;
		this.count++;
	}

	public final void update() {
		for (int i = 0; i < this.count; i++) {
			this.ages[i]++;
		}
		// The oldest line is first, so expired lines are always at the front.
		while (this.count > 0 && this.ages[0] >= LIFE) {
			drop();
		}
	}

	public final void render(Graphics g) {
		g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
		g.setFont(UiLayout.sNavFont);
		for (int i = 0; i < this.count; i++) {
			int left = LIFE - this.ages[i];
			int level = left < FADE ? 255 * left / FADE : 255;
			g.setColor((level << 16) | (level << 8) | level);
			g.drawString(this.texts[i], UiLayout.sScreenW / 2, 30 + i * UiLayout.sNavLineH,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	// Removes the oldest line and moves the others up.
	private void drop() {
		for (int i = 1; i < this.count; i++) {
			this.texts[i - 1] = this.texts[i];
			this.ages[i - 1] = this.ages[i];
		}
		this.count--;
		this.texts[this.count] = null;
	}
}
