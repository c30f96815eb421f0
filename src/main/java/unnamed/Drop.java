package unnamed;

/**
 * Loot left by a defeated enemy at a world point; it flies to the player, who collects it.
 * itemId -1 is a marker with nothing to collect.
 */
public final class Drop {

	public int x;
	public int y;
	public int itemId;

	public Drop(int itemId, int x, int y) {
		this.itemId = itemId;
		this.x = x;
		this.y = y;
	}
}
