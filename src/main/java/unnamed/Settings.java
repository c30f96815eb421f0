package unnamed;

import java.util.Hashtable;

/**
 * Game-wide switches. musicOn and vibrationOn are saved with the game. musicOn chooses what a
 * player death does (BattleScreen.refreshTaskState): off refills HP and MP for free, on offers the
 * paid revive, which is the default. soundOn runs the script countdown; the canvas clears it while
 * hidden or paying.
 */
public final class Settings {
	/** False while the pause menu or the hint page holds the world. */
	public static boolean worldActive = true;
	public static boolean soundOn = true;
	/** Set false when a new game starts. */
	public static boolean loadedFromSave = false;
	/** Set when a scene is left. */
	public static boolean needsRefresh = false;
	public static boolean musicOn = true;
	public static boolean vibrationOn = true;
	/** Per-scene entries, cleared on every scene change. */
	public static Hashtable pending = new Hashtable();
}
