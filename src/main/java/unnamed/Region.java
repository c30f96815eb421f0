package unnamed;

/**
 * A trigger rectangle of a scene (/scene/N.sce), in world pixels; right and bottom are exclusive.
 * Its script runs (Actor.eventDialog) when the player (id 0) walks into it if layer is 0, or when
 * the player presses FIRE/5 inside it for any other layer. kind 0 fires every time, kind 1 once
 * per visit of the scene (it becomes 2 when it has fired).
 */
public final class Region {

	public byte layer;
	public byte kind;
	public short left;
	public short top;
	public short right;
	public short bottom;
	public String[][] script;
}
