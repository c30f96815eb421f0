/*
 * Runs script rows through the HUD and feeds the data readers missing or cut resources, all in one
 * game started once by start. The first test judges by later state that a row runs only when its
 * variable test passes. The second expects each reader to refuse bad input by returning false or
 * null, or by throwing.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script commands and the data readers on bad input, in one started game. */
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.newGame();
	}

	@Test
	public void scriptCommandsBranchSetGiveAndWait() throws Exception {
		Actor p = Game.player();
		int money = p.getStat(8, false);
		int points = p.skillPoints;
		int teeth = DataLoader.getItemCount(12);
		// Only the row testing var 5 against 7 may run, so item 12 rises by 2, not 5.
		Game.canvas.hud.execute(new String[][] {{"`41", "5", "7"}, {"`40", "5", "7", "`79", "12", "2"},
			{"`40", "5", "8", "`79", "12", "5"}, {"`78", "0", "100"}, {"`78", "1", "3"}, {"`99"}}, true);
		assertEquals(7, GameState.vars[5]);
		assertEquals(teeth + 2, DataLoader.getItemCount(12));
		assertEquals(money + 100, p.getStat(8, false));
		assertEquals(points + 3, p.skillPoints);
		GameState.vars[20] = 5;
		// With false the script waits: var 20 must stay 5 after the message and five frames, and
		// reach 0 only after key -5.
		Game.canvas.hud.execute(new String[][] {{"`19", "x"}, {"`1", "1"}}, false);
		Game.message("x");
		Game.frames(5);
		assertEquals("the box holds the script", 5, GameState.vars[20]);
		Game.key(-5);
		Game.waitFor("global script 1", 3000, new Game.Check() {
			public boolean ok() {
				return GameState.vars[20] == 0;
			}
		});
	}

	@Test
	public void readersRefuseMissingAndCutData() throws Exception {
		CursorState in = new CursorState();
		assertFalse(in.open("/bad/none.txt"));
		assertTrue(in.open("/bad/table.txt"));
		assertEquals("a b", in.readString());
		String[][] table = in.readStringTable();
		assertArrayEquals(new String[] {"x", "y"}, table[0]);
		assertNull(in.readStringTable());
		try {
			in.readInt();
			fail();
		} catch (NumberFormatException e) {
		}
		try {
			in.readString();
			fail();
		} catch (IOException e) {
		}
		String[][] bad = {{"/bad/none.sp2", "/map/obj"}, {"/bad/cut.sp2", "/map/obj"}, {"/map/obj.sp2", "/bad/none"}};
		for (int i = 0; i < bad.length; i++) {
			try {
				new Scene(bad[i][0], bad[i][1]);
				fail(bad[i][0]);
			} catch (IOException e) {
			}
		}
		try {
			new Level().load("/map/1.png", "/bad/none.map");
			fail();
		} catch (IOException e) {
		}
	}
}
