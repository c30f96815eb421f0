package unnamed;

/**
 * A floating damage number at a world point: value is the number, digitSet the digit set (0 plain,
 * 1 critical). It shows once timer reaches frameDelay and then drifts one DIRECTIONS step per
 * frame (BattleScreen.drawEffects).
 */
public final class Effect {

	public int timer;
	public int frameDelay;
	public int digitSet;
	public int value;
	public int worldX;
	public int worldY;
	public int step;

	public Effect(int value, int x, int y, byte digitSet, byte delay) {
		this.value = value;
		this.worldX = x;
		this.worldY = y;
		this.digitSet = digitSet;
		this.frameDelay = delay;
	}
}
