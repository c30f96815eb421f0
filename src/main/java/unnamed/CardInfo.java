package unnamed;

/**
 * One skill card of /bin/magic.bin: one level of a skill. Upgrading a skill replaces its card
 * by card nextId for cost skill points; a card of kind 0 is passive and adds bonus0..bonus6 to
 * stats 0..6. iconFrame is the frame of the skill icon.
 */
public final class CardInfo {

	public int level;
	public int maxLevel;
	public int nextId;
	public int cost;
	public int kind;
	public int bonus0;
	public int bonus1;
	public int bonus2;
	public int bonus3;
	public int bonus4;
	public int bonus5;
	public int bonus6;
	public int iconFrame;
	public String name;
	public String description;
}
