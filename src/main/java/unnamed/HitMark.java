package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A hit spark at a world point: stage 0 of the shared sprite BattleScreen.hitSparkSprite as it
 * stands age ticks in (frames of 4 ticks show frame age / 4; the battle screen drops the mark after
 * the stage's last frame).
 */
public final class HitMark {

	public int age;
	private int x;
	private int y;

	public HitMark(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void render(Graphics g, int camX, int camY) {
		Scene sprite = BattleScreen.hitSparkSprite;
		sprite.setStage(0);
		for (int i = this.age; i > 0; i--) {
			sprite.tick();
		}
		sprite.setCenter(this.x, this.y);
		sprite.draw(g, camX, camY);
	}
}
