/*
 * Plays one game through a save and a reload, with the three tests run in name order so each
 * starts where the last stopped. The first starts a new game and checks the first scene. The
 * second saves through the system list and keeps the player's x and stat 8 in savedX and
 * savedMoney. The third returns to the title, expects an empty slot and a cut slot to be refused,
 * then continues and compares against those fields.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10, 28 and 11 in one game: new game, save through the system list, back to the title, continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	static int savedX;
	static int savedMoney;

	@Test
	public void a_job10_newGameStartsTheFirstScene() throws Exception {
		Game.boot();
		// The check runs on frames painted during newGame, and splash[0] holds its outcome for the
		// assert after.
		boolean[] splash = Game.painted(new Game.Check() {
			public boolean ok() throws Exception {
				return Game.canvas.currentScreen instanceof MenuScreen && Game.field(Game.canvas.currentScreen, "isLoading") == Boolean.TRUE;
			}
		});
		Game.newGame();
		assertTrue("游戏初始化中。。。", splash[0]);
		Actor player = Game.player();
		assertEquals(0, BattleScreen.sceneStart[0]);
		assertEquals(200, player.getX());
		assertEquals(450, player.getY());
		assertEquals(7, BattleScreen.actors.size());
		assertTrue("the init script gave the start items", player.items.size() > 0);
	}

	@Test
	public void b_job28_systemListSavesTheSlot() throws Exception {
		Game.hold(-4, 10);
		Actor player = Game.player();
		player.changeStat(false, true, 8, 123);
		player.addItem(12, 5, false);
		savedX = player.getX();
		savedMoney = player.getStat(8, false);
		Game.key(-6);
		Game.key('5');
		Game.message("保存成功");
		RecordStore dates = RecordStore.openRecordStore("RmsDateInfo", false);
		// The date record's first UTF string must hold a ':' after its first character.
		assertTrue(new java.io.DataInputStream(new java.io.ByteArrayInputStream(dates.getRecord(1))).readUTF().indexOf(':') > 0);
		assertTrue(RecordStore.openRecordStore("record", false).getRecordSize(1) > 4);
		// Changes after the save are not in it.
		player.changeStat(false, true, 8, 1000);
		player.addItem(12, 9, false);
	}

	@Test
	public void c_job11_continueLoadsTheSaveAndRefusesAnEmptyOrCutSlot() throws Exception {
		final BattleScreen battle = (BattleScreen) Game.canvas.currentScreen;
		Game.waitForMessages();
		Game.key(-6);
		Game.key(-1);
		assertEquals(9, Game.field(battle, "entityCursor"));
		Game.key('5');
		Game.waitFor("the title", 20000, new Game.Check() {
			public boolean ok() {
				return Game.canvas.state == 4 && Game.canvas.currentScreen instanceof MenuScreen;
			}
		});
		final MenuScreen menu = (MenuScreen) Game.canvas.currentScreen;
		Game.pressUntil('5', new Game.Check() {
			public boolean ok() throws Exception {
				return Game.stage(menu) == 2;
			}
		});
		Game.key(-2);
		Game.key(-5);
		assertEquals(4, Game.stage(menu));
		assertTrue(battle.saveSlotLabels[0].indexOf(':') > 0);
		// Slot 0 carries a dated label while slot 1 has never been written.
		assertEquals("无存档", battle.saveSlotLabels[1]);
		Game.key(-2);
		Game.key(-5);
		Game.message("无效存档");
		assertEquals(4, Game.stage(menu));
		// A cut record is refused the same way.
		RecordStore saves = RecordStore.openRecordStore("record", false);
		// Copies only the first 40 bytes of record 1 into record 2, giving the second slot a cut
		// save.
		saves.setRecord(2, saves.getRecord(1), 0, 40);
		saves.closeRecordStore();
		Game.settle();
		Game.key(-5);
		Game.message("无效存档");
		assertEquals(4, Game.stage(menu));
		Game.settle();
		Game.key(-1);
		Game.key(-5);
		Game.waitFor("the saved scene", 20000, new Game.Check() {
			public boolean ok() {
				return Game.canvas.state == 4 && Game.canvas.currentScreen == battle;
			}
		});
		assertEquals(savedX, Game.player().getX());
		assertEquals(savedMoney, Game.player().getStat(8, false));
		// The later +9 items and +1000 of stat 8 must be gone, so the values match what stood at
		// save time.
		assertEquals(5, DataLoader.getItemCount(12));
		assertEquals(7, BattleScreen.actors.size());
	}
}
