/*
 * Checks InputState's static key and pointer state directly, with no emulator running. press and
 * release record raw key codes, latchFrame turns them into this frame's pressed, held and released
 * flags, and setPointer with hitRect handles taps. The state is shared by every test, so each test
 * releases its keys and latches again before it ends.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** InputState's frame latching and taps, without the emulator. */
public class InputStateTest {

	@Test
	public void aPressAndReleaseWithinOneFrameCountsOnceAndIsNotHeld() {
		InputState.press('5');
		InputState.release('5');
		// Both the press and the release come before one latch, yet that frame still reports the
		// press, though not as held.
		InputState.latchFrame();
		assertTrue(InputState.isPressed(InputState.NUM_5));
		assertFalse(InputState.isHeld(InputState.NUM_5));
		// A second latch with no new press clears the pressed flag.
		InputState.latchFrame();
		assertFalse(InputState.isPressed(InputState.NUM_5));
	}

	@Test
	public void aHeldKeyStaysHeldUntilItsRelease() {
		InputState.press(-4);
		InputState.latchFrame();
		InputState.latchFrame();
		assertTrue(InputState.isHeld(InputState.RIGHT));
		assertFalse(InputState.isPressed(InputState.RIGHT));
		// The right-arrow code sets only RIGHT, so a mask of LEFT and NUM_6 finds nothing held.
		assertFalse(InputState.isHeld(InputState.LEFT | InputState.NUM_6));
		InputState.release(-4);
		InputState.latchFrame();
		assertTrue(InputState.isReleased(InputState.RIGHT));
		assertFalse(InputState.isHeld(InputState.RIGHT));
	}

	@Test
	public void keyCodesReachTheirFlagsAndUnknownCodesNone() {
		int[] codes = {-1, -2, -3, -4, -5, -6, -7, '0', '9', '*', '#', 'a'};
		int[] flags = {InputState.UP, InputState.DOWN, InputState.LEFT, InputState.RIGHT, InputState.FIRE,
			InputState.SOFT_LEFT, InputState.SOFT_RIGHT, InputState.NUM_0, InputState.NUM_9, InputState.STAR,
			InputState.POUND, 0};
		for (int i = 0; i < codes.length; i++) {
			InputState.press(codes[i]);
			InputState.latchFrame();
			// 'a' maps to no flag, so anyPressed must stay false for it.
			assertEquals("code " + codes[i], flags[i] != 0, InputState.anyPressed());
			assertTrue(flags[i] == 0 || InputState.isPressed(flags[i]));
			// The release and latch let the next code start from nothing pressed.
			InputState.release(codes[i]);
			InputState.latchFrame();
		}
	}

	@Test
	public void aTapHitsARectangleOnceAndOnlyInside() {
		int[] rect = {40, 40, 20, 20};
		InputState.setPointer(40, 45);
		// x 40 lies on the rectangle's left edge at 40, and the test counts that as a miss.
		assertFalse("the edge is outside", InputState.hitRect(rect));
		InputState.setPointer(50, 50);
		assertTrue(InputState.hitRect(rect));
		// The first hit uses up the tap, so the same point misses the second time.
		assertFalse("a tap is used once", InputState.hitRect(rect));
		InputState.markTap(InputState.FIRE);
		assertTrue(InputState.isPressed(InputState.FIRE));
	}
}
