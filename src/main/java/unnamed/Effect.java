package unnamed;

/**
 * A floating damage number at a world point: frame is the value, frameSet the digit set (0 plain,
 * 1 critical). It shows once timer reaches frameDelay and then drifts one DIRECTIONS step per
 * frame (BattleScreen.drawEffects).
 */
public final class Effect {

	public int timer;
	public int frameDelay;
	public int frameSet;
	public int frame;
	public int worldX;
	public int worldY;
	public int step;

	public Effect(int value, int x, int y, byte frameSet, byte delay) {
		this.frame = value;
		this.worldX = x;
		this.worldY = y;
		this.frameSet = frameSet;
		this.frameDelay = delay;
	}
}
