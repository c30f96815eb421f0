package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A shot of a ranged actor (Actor.attack): its sprite flies in a straight line, aimed at where the
 * target stood, until it meets the target's body box (hits) or the battle screen drops it after
 * two seconds. damage is encoded like Actor.attack's result.
 */
public final class Projectile {

	public int age;
	public Scene sprite;
	public Actor target;
	public int damage;
	private int x;
	private int y;
	private int stepX;
	private int stepY;

	Projectile(Scene sprite, int x, int y, Actor target, int damage, int speed) {
		this.sprite = sprite;
		this.x = x;
		this.y = y;
		this.target = target;
		this.damage = damage;
		int dx = target.originX() + target.sizeX() / 2 - x;
		int dy = target.originY(false) + target.sizeY(false) / 2 - y;
		int distance = FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(dx * dx + dy * dy)));
		if (distance == 0) {
			distance = 1;
		}
		this.stepX = dx * speed / distance;
		this.stepY = dy * speed / distance;
	}

	/** One frame of flight; true when it has reached its target. */
	public boolean hits() {
		this.sprite.tick();
		this.x += this.stepX;
		this.y += this.stepY;
		return this.target.visible && !this.target.dead && DrawUtil.rectsOverlap(this.x, this.y, 1, 1,
				this.target.originX(), this.target.originY(true), this.target.sizeX(), this.target.sizeY(true));
	}

	public void render(Graphics g) {
		this.sprite.setCenter(this.x, this.y);
		this.sprite.draw(g, Screen.context.level.cameraX, Screen.context.level.cameraY);
	}
}
