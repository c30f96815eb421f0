package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 19-27 and 29: the pause menu of a new game. One booted game; the methods run by name, each
 * from play back to play (job 19 last: it leaves for the title). Pages: 0 system list, 1 status,
 * 2 skills, 3 bag, 4 achievements, 5 shop, 6 quests, 7 music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_L = -6, SOFT_R = -7;
	static BattleScreen b;
	static Actor p;

	@BeforeClass
	public static void start() throws Exception {
		b = Game.newGame();
		p = Game.player();
	}

	static void keys(int... codes) throws Exception {
		for (int c : codes) {
			Game.key(c);
		}
	}

	/** From play: the status page by right soft, then the ring's arrows to page. */
	static void page(int page) throws Exception {
		assertEquals(0, b.menuState);
		keys(SOFT_R);
		for (int i = 1; i < page; i++) {
			keys(RIGHT);
		}
		assertEquals(1, b.menuState);
		assertEquals(page, b.menuPage);
		assertEquals(page, b.layout.stage);
	}

	/** From play: confirm on entry n of the system list. */
	static void system(int n) throws Exception {
		keys(SOFT_L);
		for (int i = 0; i < n; i++) {
			keys(DOWN);
		}
		keys(OK);
	}

	static void money(int m) {
		p.changeStat(false, false, 8, m);
	}

	/** Asserts that a message box with text shows, then closes every box by taps. */
	static void expect(String text) throws Exception {
		Game.waitFor("a message", 3000, new Game.Check() {
			public boolean ok() {
				return !Game.canvas.overlay.isHidden();
			}
		});
		String seen = "";
		while (!Game.canvas.overlay.isHidden()) {
			seen += ((String[]) Game.canvas.hud.messages.elementAt(0))[1] + "|";
			Game.tap(320, 100);
		}
		assertTrue(seen, seen.contains(text));
	}

	/** The billing stand-in answers unpaid on a key; a key leaves the pause screen after it. */
	static void unpaid() throws Exception {
		Game.waitForState(7);
		keys(OK);
		Game.waitForState(6);
		keys(OK);
		Game.waitForState(4);
	}

	static void toPlay() throws Exception {
		Game.pressUntil(SOFT_R, new Game.Check() {
			public boolean ok() {
				return b.menuState == 0 && b.currentScene == null && Game.canvas.overlay.isHidden();
			}
		});
		Game.frames(3);
	}

	@Test
	public void t20_statusShowsTheActorsNumbers() throws Exception {
		page(1);
		int x = 320 + b.layout.itemX(b.layout.selectedIndex(), 16);
		int y = 180 + b.layout.itemY(b.layout.selectedIndex(), 16);
		money(0);
		int[] zero = strip(x, y);
		assertArrayEquals(zero, strip(x, y));
		money(9876);
		assertFalse("money digits", java.util.Arrays.equals(zero, strip(x, y)));
		money(0);
		toPlay();
	}

	// The status page drawn now; the 100x24 pixels at x,y.
	static int[] strip(int x, int y) {
		Image img = Image.createImage(640, 360);
		b.render(img.getGraphics());
		int[] rgb = new int[100 * 24];
		img.getRGB(rgb, 0, 100, x, y, 100, 24);
		return rgb;
	}

	@Test
	public void t21_skillsUpgradeWithPoints() throws Exception {
		page(2);
		keys(OK, OK, OK); // into the list, 金刚诀 lv 1, confirm the upgrade (3 points)
		unpaid();
		expect("至情之心不足");
		assertEquals(1, p.skills[0]);
		p.skillPoints = 8;
		int hp = p.getStat(0, false);
		keys(OK, OK);
		expect("升级成功");
		assertEquals(2, p.skills[0]);
		assertEquals(5, p.skillPoints);
		assertEquals(hp + 50, p.getStat(0, false));
		keys(OK, OK);
		expect("升级成功");
		assertEquals(3, p.skills[0]);
		assertEquals(0, p.skillPoints);
		keys(OK);
		expect("法术等级已满");
		assertEquals(3, p.skills[0]);
		toPlay();
	}

	@Test
	public void t22_bagUpgradeEquipUseSell() throws Exception {
		p.addItem(6, 1, true); // 铁甲, level 10 needed
		page(3);
		keys(OK, RIGHT, OK); // categories, weapons grid, 铁剑's actions
		keys(OK, OK); // upgrade, the sure way: 500
		unpaid();
		expect("金钱不足");
		assertEquals(1, DataLoader.getItemCount(0));
		money(500);
		keys(OK);
		expect("升级成功");
		assertEquals(0, p.getStat(8, false));
		assertEquals(0, DataLoader.getItemCount(0));
		assertEquals(1, DataLoader.getItemCount(1));
		int atk = p.getStat(2, false);
		keys(SOFT_R, DOWN, OK, OK); // back to the actions, equip, yes
		assertEquals(1, p.equipment[0]);
		assertEquals(atk + 14, p.getStat(2, false));
		keys(LEFT, DOWN, OK, OK, OK, OK); // armour grid, 铁甲, equip, yes
		expect("等级不足\\n无法装备");
		assertEquals(-1, p.equipment[1]);
		p.changeStat(true, false, 0, p.getStat(0, false));
		keys(SOFT_R, LEFT, DOWN, DOWN, OK, OK, OK); // potions grid, 金创药, use
		expect("生命已满");
		assertEquals(3, DataLoader.getItemCount(9));
		p.changeStat(true, true, 0, -150);
		int hp = p.getStat(0, true);
		keys(OK);
		assertEquals(hp + 100, p.getStat(0, true));
		assertEquals(2, DataLoader.getItemCount(9));
		keys(OK, DOWN, OK, RIGHT, OK); // sell 2 of 金创药 (50 each)
		expect("得到金钱：25");
		assertEquals(25, p.getStat(8, false));
		assertEquals(0, DataLoader.getItemCount(9));
		assertFalse(p.items.contains(new Integer(9)));
		toPlay();
		// The last 铁剑 goes to the 铁剑+1 already held: its cell empties and the grid shows again.
		p.addItem(1, 1, true);
		p.addItem(3, 1, true);
		p.addItem(0, 1, true);
		money(500);
		page(3);
		keys(OK, RIGHT);
		for (int i = ((java.util.Vector) Game.field(b, "filteredItems")).indexOf(new Integer(0)); i > 0; i--) {
			keys(RIGHT);
		}
		keys(OK, OK, OK);
		expect("升级成功");
		assertEquals(0, DataLoader.getItemCount(0));
		assertEquals(2, Game.field(b, "actionState"));
		toPlay();
	}

	@Test
	public void t23_achievementsEquipAnObtainedTitle() throws Exception {
		BattleScreen.addAchievementProgress(3, 5); // 5 skill points spent: 勤学苦练 (cell 3, row 7), if not yet
		if (!Game.canvas.overlay.isHidden()) {
			expect("勤学苦练");
		}
		page(4);
		keys(OK, OK, OK); // cell 0: 慷慨解囊, not obtained
		expect("尚未获得");
		assertEquals(-1, p.equipment[4]);
		keys(RIGHT, RIGHT, RIGHT, OK, OK);
		expect("装备成功");
		assertEquals(7, p.equipment[4]);
		// Down moves by a row of four: the cell drawn below.
		keys(DOWN);
		int frame = b.layout.selectedIndex(), cell = (Integer) Game.field(b, "achievementCursor");
		assertEquals(7, cell);
		assertEquals(b.layout.itemX(frame, 4), b.layout.itemX(frame, cell + 1));
		assertTrue(b.layout.itemY(frame, 4) < b.layout.itemY(frame, cell + 1));
		toPlay();
		// Counter 2 follows the money held, whatever brings it to 10000.
		money(9990);
		Game.canvas.hud.execute(new String[][] {{"`78", "0", "10"}}, false);
		expect("富甲一方");
		assertTrue(DataLoader.hasEntryFlag(5, 1));
	}

	@Test
	public void t24_shopBuysWithQuantityUpToTheCap() throws Exception {
		money(200);
		int had = DataLoader.getItemCount(9);
		page(5);
		keys(OK, DOWN, DOWN, OK, OK); // potions, 金创药 (50)
		keys(RIGHT, RIGHT, OK); // 3 of it
		assertEquals(50, p.getStat(8, false));
		assertEquals(had + 3, DataLoader.getItemCount(9));
		DataLoader.changeItemCount(9, 99, false);
		keys(OK);
		expect("已达物品上限。");
		assertEquals(99, DataLoader.getItemCount(9));
		assertEquals(50, p.getStat(8, false));
		toPlay();
	}

	@Test
	public void t25_questsDetailsAndPaidCompletion() throws Exception {
		Game.canvas.hud.execute(new String[][] {{"`80", "0", "2", "1"}}, false); // the elder's talk: 初入江湖 taken
		Game.settle();
		keys(SOFT_R, LEFT); // the ring's left end: quests
		assertEquals(6, b.menuPage);
		keys(OK, OK, DOWN, DOWN, DOWN); // list 1 of two quests: the last one stays highlighted
		assertEquals(DataLoader.getQuestCount(1) - 1, Game.field(b, "questCursor"));
		keys(UP, UP, OK, OK); // 初入江湖, actions, details
		assertTrue(Game.panelText(), Game.panelText().contains("初入江湖"));
		keys(SOFT_R, SOFT_R, SOFT_R, DOWN, OK, OK, DOWN, OK); // list 2, 猎狼令, details
		assertTrue(Game.panelText(), Game.panelText().contains("野狼:0/5"));
		money(1000);
		int potions = DataLoader.getItemCount(9);
		keys(SOFT_R, UP, OK); // complete by paying 1000
		expect("完成");
		assertEquals(4, DataLoader.getQuestState(0, 2));
		assertEquals(300, p.getStat(8, false));
		assertEquals(potions + 3, DataLoader.getItemCount(9));
		keys(OK, OK);
		expect("该任务已完成");
		assertEquals(300, p.getStat(8, false));
		toPlay();
	}

	@Test
	public void t26_musicPageTurnsMusicOnAndOff() throws Exception {
		system(2);
		assertEquals(7, b.menuPage);
		Game.waitFor("是否开启音乐？", 3000, new Game.Check() {
			public boolean ok() {
				return StartTest.white(Game.screen, 300, 145, 120, 25);
			}
		});
		keys(OK);
		assertFalse(Game.canvas.audioPlayer.muted);
		assertEquals(400, Game.canvas.audioPlayer.player.getState());
		assertEquals(0, b.menuPage);
		keys(OK, SOFT_R); // entry 2 again, music off
		assertTrue(Game.canvas.audioPlayer.muted);
		assertEquals(0, Game.canvas.audioPlayer.player.getState());
		toPlay();
	}

	@Test
	public void t27_mapViewScrollsTheCamera() throws Exception {
		system(3);
		assertEquals(2, b.menuState);
		Game.waitFor("the map without the system list's panel", 3000, new Game.Check() {
			public boolean ok() {
				return Game.pixel(320, 180) != 0x1C2C3C;
			}
		});
		Level map = Game.canvas.level;
		int x = map.cameraX, y = map.cameraY;
		Game.hold(RIGHT, 10);
		assertTrue(map.cameraX > x);
		Game.hold(UP, 10);
		assertTrue(map.cameraY < y);
		keys(SOFT_L);
		assertEquals(0, b.menuState);
		Game.frames(3);
		assertEquals(x, map.cameraX);
	}

	@Test
	public void t29_smsOfferAnswersUnpaidAndGrantsNothing() throws Exception {
		money(0);
		int had = DataLoader.getItemCount(10);
		page(5);
		keys(OK, DOWN, DOWN, OK, RIGHT, OK, OK); // potions, 回气丹 (60), buy 1
		Game.waitForState(7);
		Game.waitFor("the billing screen", 3000, new Game.Check() {
			public boolean ok() {
				return Game.pixel(2, 2) == 0;
			}
		});
		assertTrue("the billing screen's text", StartTest.white(Game.screen, 200, 140, 240, 60));
		unpaid();
		expect("金钱不足");
		assertEquals(0, GameState.payResult);
		assertEquals(0, MainCanvas.purchased[2]);
		assertEquals(0, p.getStat(8, false));
		assertEquals(had, DataLoader.getItemCount(10));
		toPlay();
	}

	@Test
	public void u19_systemListSavesAndLeavesForTheTitle() throws Exception {
		keys(SOFT_L, UP); // 10 entries: up from the first is the last
		assertEquals(9, Game.field(b, "entityCursor"));
		keys(UP, OK);
		assertEquals(8, GameState.vars[20]);
		expect("此功能暂未开放");
		keys(DOWN, DOWN, OK);
		assertEquals(0, GameState.vars[20]);
		expect("保存成功");
		assertFalse("无存档".equals(b.saveSlotLabels[b.cameraIndex - 1]));
		keys(UP, OK); // the title (its script sets vars[20] to 0 again)
		Game.waitFor("the title", 20000, new Game.Check() {
			public boolean ok() {
				return Game.canvas.currentScreen instanceof MenuScreen;
			}
		});
	}

	@Test
	public void v_aNewGameStartsTheAchievementCountersAgain() throws Exception { // job 10 after play
		final MenuScreen menu = (MenuScreen) Game.canvas.currentScreen;
		Game.pressUntil('5', new Game.Check() {
			public boolean ok() throws Exception {
				return Game.stage(menu) == 2;
			}
		});
		keys(OK, DOWN, OK); // new game in slot 2
		Game.waitFor("the first scene", 20000, new Game.Check() {
			public boolean ok() {
				return Game.canvas.currentScreen == b && BattleScreen.actors.size() > 0;
			}
		});
		assertEquals("skill points spent", 0, BattleScreen.achievementCounters[3]);
		assertFalse(DataLoader.hasEntryFlag(5, 1));
	}
}
