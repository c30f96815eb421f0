/*
 * Keeps keyboard and pointer input in static state that game code polls once per frame. Key events
 * from press and release collect as bits in pending masks, and latchFrame turns them into this
 * frame's pressed, released and held masks, which the query methods test. markTap is a second way
 * in: it sets pressed bits directly and records them for consumeTap and endFrame. endFrame, and
 * also dispatchDefault, set the state of the first actor in BattleScreen.actors and then clear the
 * frame masks. The pointer holds one position, with -1 meaning none, and a hit test clears it on a
 * hit.
 */
package unnamed;

public final class InputState {
	/**
	 * Static initializers run in textual order, so this counter must stay above the flag
	 * constants.
	 */
	private static int flagIndex = -1;
	// The first shift is by -1, so UP takes bit 31; the rest take bits 0 upwards.
	public static final int UP = 1 << flagIndex++;
	public static final int DOWN = 1 << flagIndex++;
	public static final int LEFT = 1 << flagIndex++;
	public static final int RIGHT = 1 << flagIndex++;
	public static final int FIRE = 1 << flagIndex++;
	public static final int SOFT_LEFT = 1 << flagIndex++;
	public static final int SOFT_RIGHT = 1 << flagIndex++;
	public static final int NUM_0 = 1 << flagIndex++;
	public static final int NUM_1 = 1 << flagIndex++;
	public static final int NUM_2 = 1 << flagIndex++;
	public static final int NUM_3 = 1 << flagIndex++;
	public static final int NUM_4 = 1 << flagIndex++;
	public static final int NUM_5 = 1 << flagIndex++;
	public static final int NUM_6 = 1 << flagIndex++;
	public static final int NUM_7 = 1 << flagIndex++;
	public static final int NUM_8 = 1 << flagIndex++;
	public static final int NUM_9 = 1 << flagIndex++;
	public static final int STAR = 1 << flagIndex++;
	public static final int POUND = 1 << flagIndex++;

	private static int heldKeys;
	private static int pressedNow;
	private static int releasedNow;
	private static int pendingPress;
	private static int pendingRelease;

	private static int pointerX = 0;
	private static int pointerY = 0;

	public static boolean enabled = true;

	private static int tapCode;
	private static int tapMask;

	// Maps a key code (sign ignored) to its flag bit; unknown keys give 0.
	private static int flagForCode(int code) {
		int absCode = code > 0 ? code : -code;
		switch (absCode) {
			case 1:
				return UP;
			case 2:
				return DOWN;
			case 3:
				return LEFT;
			case 4:
				return RIGHT;
			case 5:
				return FIRE;
			case 6:
				return SOFT_LEFT;
			case 7:
				return SOFT_RIGHT;
			case '#':
				return POUND;
			case '*':
				return STAR;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// Works only because NUM_0 to NUM_9 take consecutive bits (6 to 15). For example,
				// '3' gives NUM_0 << 3, which is bit 9, the NUM_3 flag.
				return NUM_0 << (absCode - '0');
			default:
				return 0;
		}
	}

	protected static void press(int keyCode) {
		pendingPress |= flagForCode(keyCode);
	}

	protected static void release(int keyCode) {
		pendingRelease |= flagForCode(keyCode);
	}

	public static void setPointer(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	public static void resetPointer() {
		pointerX = -1;
		pointerY = -1;
	}

	protected static void latchFrame() {
		pressedNow = pendingPress;
		releasedNow = pendingRelease;
		// Presses are applied before releases, so a key pressed and released in the same frame
		// shows as pressed and released but not held. For example, held LEFT, then press FIRE and
		// release LEFT: held becomes FIRE.
		heldKeys = (heldKeys |= pressedNow) & ~releasedNow;
		pendingPress = 0;
		pendingRelease = 0;
	}

	/**
	 * Drops pending presses but keeps pending releases. tapCode is later compared exactly, while
	 * tapMask is tested bit by bit.
	 */
	public static void markTap(int mask) {
		pressedNow = mask;
		heldKeys |= pressedNow;
		pendingPress = 0;
		tapCode = pressedNow;
		tapMask = pressedNow;
	}

	// Tests the pointer against a 98x30 button at (x, y) and consumes it on a hit.
	public static boolean hitButton(int x, int y) {
		// The comparisons are strict, so a pointer exactly on an edge misses. A button at x = 10
		// needs pointerX from 11 to 107.
		if (x < pointerX && pointerX < x + 98 && y < pointerY && pointerY < y + 30) {
			pointerX = -1;
			pointerY = -1;
			return true;
		}
		return false;
	}

	// rect is {x, y, width, height}; the pointer is consumed on a hit.
	public static boolean hitRect(int[] rect) {
		if (rect[0] < pointerX && pointerX < rect[0] + rect[2] && rect[1] < pointerY && pointerY < rect[1] + rect[3]) {
			pointerX = -1;
			pointerY = -1;
			return true;
		}
		return false;
	}

	/**
	 * A mask with several flags passes if any one of them is set. isHeld and isReleased work the
	 * same way.
	 */
	public static boolean isPressed(int mask) {
		if ((pressedNow & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isHeld(int mask) {
		if ((heldKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isReleased(int mask) {
		if ((releasedNow & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean anyPressed() {
		if (pressedNow != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the frame masks but leaves the pending masks, the tap fields and the pointer
	 * unchanged.
	 */
	public static void dispatchDefault() {
		pressedNow = 0;
		releasedNow = 0;
		heldKeys = 0;
		if (!enabled || BattleScreen.actors.size() <= 0) {
			return;
		}
		Actor player = (Actor) BattleScreen.actors.elementAt(0);
		short actionCode = player.getCode();
		// Any code in this set gives state 3, and every other code gives state 1. endFrame repeats
		// the same check.
		if (actionCode == 7 || actionCode == 3
			|| actionCode == 11 || actionCode == 15
			|| actionCode == 19 || actionCode == UiLayout.leftKeys[0]
			|| actionCode == UiLayout.leftKeys[1]
			|| actionCode == UiLayout.leftKeys[2]
			|| actionCode == UiLayout.leftKeys[3]
			|| actionCode == 39) {
			player.setState(3);
		} else {
			player.setState(1);
		}
	}

	public static void endFrame() {
		// Only a tapped direction or digit 2, 4, 6 or 8 updates the player's facing.
		if ((isTapMasked(UP) || isTapMasked(DOWN) || isTapMasked(LEFT) || isTapMasked(RIGHT)
			|| isTapMasked(NUM_2) || isTapMasked(NUM_4) || isTapMasked(NUM_6) || isTapMasked(NUM_8))
			&& enabled && BattleScreen.actors.size() > 0) {
			Actor player = (Actor) BattleScreen.actors.elementAt(0);
			short actionCode = player.getCode();
			if (actionCode == 7 || actionCode == 3
				|| actionCode == 11 || actionCode == 15
				|| actionCode == 19 || actionCode == UiLayout.leftKeys[0]
				|| actionCode == UiLayout.leftKeys[1]
				|| actionCode == UiLayout.leftKeys[2]
				|| actionCode == UiLayout.leftKeys[3]
				|| actionCode == 39) {
				player.setState(3);
			} else {
				player.setState(1);
			}
		}
		pressedNow = 0;
		releasedNow = 0;
		heldKeys = 0;
		tapCode = 0;
		tapMask = 0;
	}

	/**
	 * Needs an exact match, so a tap that set two flags fails a query for only one of them. The
	 * tap code is cleared either way, so a second call returns false unless mask is 0.
	 */
	public static boolean consumeTap(int mask) {
		boolean matched = tapCode == mask;
		tapCode = 0;
		return matched;
	}

	private static boolean isTapMasked(int mask) {
		if ((tapMask & mask) != 0) {
			return true;
		}
		return false;
	}
}
