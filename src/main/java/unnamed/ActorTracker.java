package unnamed;

/**
 * Keeps the actor the enemies go for: the player, named by the battle screen whenever it puts the
 * player into a scene. Every actor of the battle screen holds the screen's tracker.
 */
public final class ActorTracker {

	static Actor target = null;

	public ActorTracker(MainCanvas context) {
	}

	public static void setTarget(Actor actor) {
		target = actor;
	}
}
