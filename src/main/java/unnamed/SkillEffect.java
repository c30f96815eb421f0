package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A cast skill (Actor.castSkill): a one-shot stage of the caster's sprite played at the caster's
 * feet. On every frame that has a hit box (box 1) it hits each actor of the other side whose body
 * box meets that box, once per actor (hitActors holds the actors hit). side 0 hits the player,
 * other sides the enemies. hitStage and hitFrame are the stage and its first hit frame.
 */
public final class SkillEffect {

	public Scene sprite;
	public Actor owner;
	public int hitFrame;
	public int hitStage;
	public int side;
	public int damage;
	public Vector hitActors = new Vector();
	private int x;
	private int y;

	SkillEffect(Actor owner, Scene sprite, int stage, int x, int y, int side, int damage) {
		this.owner = owner;
		this.sprite = sprite;
		this.x = x;
		this.y = y;
		this.side = side;
		this.damage = damage;
		sprite.setStage(stage);
		sprite.setCenter(x, y);
		this.hitStage = stage;
		while (this.hitFrame < sprite.frameCount() - 1 && sprite.rectWidth(this.hitFrame, 1) <= 0) {
			this.hitFrame++;
		}
	}

	public boolean hits(Actor actor) {
		int frame = this.sprite.selectedIndex();
		int width = this.sprite.rectWidth(frame, 1);
		if (width <= 0 || this.hitActors.contains(actor) || !DrawUtil.rectsOverlap(this.x + this.sprite.rectX(frame, 1),
				this.y + this.sprite.rectY(frame, 1), width, this.sprite.rectHeight(frame, 1),
				actor.originX(), actor.originY(true), actor.sizeX(), actor.sizeY(true))) {
			return false;
		}
		this.hitActors.addElement(actor);
		return true;
	}

	public void render(Graphics g) {
		this.sprite.draw(g, Screen.context.level.cameraX, Screen.context.level.cameraY);
	}
}
