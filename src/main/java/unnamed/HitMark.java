package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A hit spark at a world point: frame age / 4 of stage 0 of the shared sprite
 * BattleScreen.currentMap (the battle screen drops it after that stage's last frame).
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
		Scene sprite = BattleScreen.currentMap;
		sprite.setStage(0);
		for (int i = age >> 2; i > 0; i--) {
			sprite.tick();
		}
		sprite.setCenter(this.x, this.y);
		sprite.draw(g, camX, camY);
	}
}
