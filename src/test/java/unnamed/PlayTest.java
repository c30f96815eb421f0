/*
 * Plays one new game through the Game helpers, as a user would. The test methods run in name
 * order, and each starts where the previous one left the player, the scene and the money. Most
 * steps place the player with setPosition, press keys or tap, then wait for the game's own loop to
 * show a result. g_ sends the game back to the title with the revive offer unpaid.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12-18 in one game of scene 0; the revive offer (job 14) ends it on the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	/**
	 * Set by the first test and used by the later ones, so the methods only work when run in
	 * order.
	 */
	static BattleScreen battle;

	/** Holds a key until the player stands still for half a second, or the check holds. */
	static void walk(int code, final Game.Check until) throws Exception {
		final Actor p = Game.player();
		// last[0] is the previous position packed as x*10000+y (for example, x 380 and y 290 give
		// 3800290), and last[2] counts how many checks in a row found it unchanged. With waitFor's
		// 20 ms sleep, 25 such checks are about half a second.
		final int[] last = {-1, -1, 0};
		Game.canvas.keyPressed(code);
		Game.waitFor("the walk", 20000, new Game.Check() {
			public boolean ok() throws Exception {
				int xy = p.getX() * 10000 + p.getY();
				last[2] = xy == last[0] ? last[2] + 1 : 0;
				last[0] = xy;
				// until may be null; then only standing still ends the walk.
				return last[2] > 25 || until != null && until.ok();
			}
		});
		Game.canvas.keyReleased(code);
		Game.frames(3);
	}

	static Actor enemy(int id) {
		for (int i = 0; i < BattleScreen.actors.size(); i++) {
			Actor a = (Actor) BattleScreen.actors.elementAt(i);
			if (a.id == id) {
				return a;
			}
		}
		// Null when no actor has that id, for example once the enemy is gone.
		return null;
	}

	/** Puts the player left of the enemy, facing it. */
	static Actor nextTo(int id) throws Exception {
		Actor e = enemy(id);
		Game.player().setPosition(e.getX() - 40, e.getY());
		Game.player().setState(1);
		// Gives the loop time to take the new position before the next key.
		Game.frames(2);
		return e;
	}

	@Test
	public void a_job12_walkIsBlockedAndTheCameraFollows() throws Exception {
		battle = Game.newGame();
		final Actor p = Game.player();
		assertEquals(0, Game.canvas.level.cameraX);
		// The walk goes up to y 290 first, so the walk right runs along the row where the tree
		// stands.
		walk(-1, new Game.Check() {
			public boolean ok() {
				return p.getY() <= 290;
			}
		});
		walk(-4, null);
		assertTrue("walked right", p.getX() > 300);
		// The feet's right edge, x+6, stops at or before the tree's 396 but past 380.
		assertTrue("the tree at 396 blocks the feet", p.getX() + 6 <= 396 && p.getX() > 380);
		// The camera keeps the player at screen x 320, half the 640 width.
		assertEquals(p.getX() - 320, Game.canvas.level.cameraX);
		walk('8', null);
		assertEquals("the map's bottom", 896, p.getY());
		// The camera stops at the map's bottom: 896 - 360 = 536.
		assertEquals(896 - 360, Game.canvas.level.cameraY);
	}

	@Test
	public void b_job16_regionsRunTheirScriptsAndTheExitChangesTheScene() throws Exception {
		final Actor p = Game.player();
		// '*' opens the hint panel, which reads "无" while no quest is taken; -7 closes it again.
		Game.key('*'); // no quest in progress before the elder's talk
		assertEquals("无", Game.panelText());
		Game.key(-7);
		p.setPosition(290, 470);
		p.setState(1);
		// FIRE facing the elder at 290,470 starts the talk, and each later FIRE moves it on.
		Game.key(-5);
		Game.message("村外野狼出没");
		Game.key(-5);
		Game.message("两枚蛇胆");
		Game.key(-5);
		Game.frames(5);
		assertTrue("the last confirm ends the talk", Game.canvas.overlay.isHidden());
		assertEquals(1, GameState.vars[23]);
		p.setPosition(500, 340);
		walk(-1, new Game.Check() {
			public boolean ok() {
				return p.getY() < 300;
			}
		});
		Game.message("在树下拾到一块玉佩");
		assertNotNull("the pendant's picture", battle.backgroundImage);
		// The pendant, item 7, is in the bag while its picture shows; settle waits until the
		// picture is cleared.
		assertEquals(1, DataLoader.getItemCount(7));
		Game.settle();
		assertNull(battle.backgroundImage);
		p.setPosition(1440, 470);
		walk(-4, new Game.Check() {
			public boolean ok() {
				// sceneStart[0] turning 1 marks the exit's change to the next scene.
				return BattleScreen.sceneStart[0] == 1;
			}
		});
		Game.settle();
		assertEquals(120, Game.player().getX());
		assertEquals(500, Game.player().getY());
		Game.player().setPosition(800, 300); // FIRE at the rock: the pause fill, then a countdown
		Game.key(-5);
		Game.message("巨石松动");
		// The message box pauses play; the countdown only starts once settle has let the script
		// finish.
		assertTrue(battle.paused);
		Game.settle();
		assertFalse(battle.paused);
		assertTrue(GameState.timerSeconds[0] > 0);
		Game.waitFor("the countdown's end", 8000, new Game.Check() {
			public boolean ok() {
				return GameState.timerSeconds[0] == 0;
			}
		});
		Game.player().setPosition(40, 500);
		walk(-3, new Game.Check() {
			public boolean ok() {
				return BattleScreen.sceneStart[0] == 0;
			}
		});
		Game.settle();
		// Leaving by the left edge returns to scene 0 at x 1420.
		assertEquals(1420, Game.player().getX());
	}

	@Test
	public void c_job13_attacksDamageAndKillsPay() throws Exception {
		Actor p = Game.player();
		int money = p.getStat(8, false);
		int exp = p.getStat(7, false);
		Actor wolf = nextTo(3);
		DataLoader.monsterData(1, 3)[1] = 100;
		final int teeth = DataLoader.getItemCount(12);
		int hp = wolf.getStat(0, true);
		// A hit may miss, so up to five taps are tried, each with the player placed beside the
		// wolf again.
		for (int i = 0; i < 5 && wolf.getStat(0, true) == hp; i++) { // a hit may miss; a tap on the attack button
			nextTo(3);
			Game.tap(BattleScreen.panelX + BattleScreen.panelOffsetX + 40, BattleScreen.panelY + BattleScreen.panelOffsetY + 40);
		}
		assertTrue("the wolf is hit", wolf.getStat(0, true) < hp);
		// Up to 60 presses of '5' give the wolf time to die.
		for (int i = 0; i < 60 && !wolf.dead; i++) {
			nextTo(3);
			Game.key('5');
		}
		assertTrue(wolf.dead);
		assertEquals(money + 30, p.getStat(8, false));
		assertTrue(p.getStat(7, false) > exp);
		// The loot reaches the bag only after the kill, so its count is polled.
		Game.waitFor("the loot to reach the bag", 5000, new Game.Check() {
			public boolean ok() {
				return DataLoader.getItemCount(12) > teeth;
			}
		});
		assertEquals(teeth + 1, DataLoader.getItemCount(12));
		assertTrue(java.util.Arrays.asList((String[]) Game.field(battle.messageLog, "texts")).contains("获得：狼牙"));
	}

	@Test
	public void d_job15_skillsDamageEnemies() throws Exception {
		Actor p = Game.player();
		final Actor wolf = nextTo(4);
		final int hp = wolf.getStat(0, true);
		int mp = p.getStat(1, true);
		// '3' casts a skill; the wait then catches the wolf's HP dropping.
		Game.key('3');
		Game.waitFor("the skill to hit", 3000, new Game.Check() {
			public boolean ok() {
				return wolf.getStat(0, true) < hp;
			}
		});
		assertTrue("the skill costs MP", p.getStat(1, true) < mp);
		p.gauges[1] = 99;
		// Refills MP to its maximum, so any later drop below the maximum proves that the tapped
		// skill was cast.
		p.changeStat(true, false, 1, p.getStat(1, false));
		nextTo(4);
		Game.tap(BattleScreen.panelX + 4, BattleScreen.panelY + 50); // key 3's button
		Game.waitFor("the tapped skill's cast", 3000, new Game.Check() {
			public boolean ok() {
				return p.getStat(1, true) < p.getStat(1, false);
			}
		});
	}

	static void centre(final int rgb) throws Exception {
		Game.waitFor("the screen's centre in " + Integer.toHexString(rgb), 10000, new Game.Check() {
			public boolean ok() {
				return Game.pixel(320, 200) == rgb;
			}
		});
	}

	@Test
	public void e_job17_hudAndScriptEffects() throws Exception {
		Game.settle();
		Game.player().setPosition(200, 450);
		// Full HP makes the bar's end pixel red enough to pass the check below.
		Game.player().changeStat(true, false, 0, Game.player().getStat(0, false));
		Game.waitFor("the HP bar's red end", 3000, new Game.Check() {
			public boolean ok() {
				return Game.pixel(215, 17) >> 16 > 0xA0;
			}
		});
		final int full = Game.pixel(215, 17);
		// Lowering HP to 10 must change that same pixel.
		Game.player().changeStat(true, false, 0, 10);
		Game.waitFor("the HP bar to shrink", 3000, new Game.Check() {
			public boolean ok() {
				return Game.pixel(215, 17) != full;
			}
		});
		// Each script step is checked by the colour of the screen's centre: black first, then
		// blue.
		Game.canvas.hud.execute(new String[][] {{"`63", "1"}}, false);
		centre(0);
		Game.canvas.hud.execute(new String[][] {{"`63", "0"}, {"`60", "1", "0", "0", "255"}}, false);
		centre(0x0000FF);
		Game.canvas.hud.execute(new String[][] {{"`60", "0"}, {"`61", "22"}}, false);
		// Waits for shaking to turn on and then off, which takes more frames than a byte can
		// count.
		for (final Boolean on : new Boolean[] {Boolean.TRUE, Boolean.FALSE}) {
			Game.waitFor("shaking " + on + ": 22 cycles, more frames than a byte counts", 15000, new Game.Check() {
				public boolean ok() throws Exception {
					return Game.field(Game.canvas, "shaking").equals(on);
				}
			});
		}
		Game.settle();
		// After settle the blue fill is gone from the centre.
		assertTrue(Game.pixel(320, 200) != 0x0000FF);
	}

	@Test
	public void f_job18_starShowsTheHintAndPoundRunsScript4() throws Exception {
		Game.key('*');
		// The hint panel is shown as currentScene until -7 closes it.
		assertNotNull(Game.field(battle, "currentScene"));
		assertTrue(Game.panelText(), Game.panelText().startsWith("与村长交谈后"));
		Game.key(-7);
		Game.frames(5);
		assertNull(Game.field(battle, "currentScene"));
		// Pressing '#' twice proves that script 4 runs again once its first run has ended.
		for (int i = 0; i < 2; i++) {
			Game.key('#');
			Game.message("方向键移动");
			Game.frames(5);
			assertFalse("the box stays up", Game.canvas.overlay.isHidden());
			Game.settle();
		}
	}

	@Test
	public void g_job14_potionsThenTheReviveOfferWhichIsNotPaid() throws Exception {
		final Actor p = Game.player();
		// Sets the state a landed hit leaves while the player faces down, so the walk checks
		// movement after a hit.
		p.setState(2); // a hit that lands while the player faces down
		p.hitReacted = true;
		final int y = p.getY();
		walk(-2, new Game.Check() {
			public boolean ok() {
				return p.getY() > y;
			}
		});
		assertTrue("walks after the hit", p.getY() > y);
		p.changeStat(true, false, 0, 1);
		p.addItem(9, 2, false);
		// Up to 200 turns beside wolf 4 let it wear the player down until both potions are used.
		for (int i = 0; i < 200 && DataLoader.getItemCount(9) == 2; i++) {
			nextTo(4);
			Game.frames(5);
		}
		assertEquals("both potions, the first leaving HP under a third", 0, DataLoader.getItemCount(9));
		assertTrue(p.getStat(0, true) >= p.getStat(0, false) / 3);
		p.addItem(9, 0, false);
		p.changeStat(true, false, 0, 1);
		// The player is put back beside the wolf on each check until the billing state, 7,
		// appears.
		Game.waitFor("the revive offer", 30000, new Game.Check() {
			public boolean ok() throws Exception {
				if (Game.canvas.state != 7) {
					nextTo(4);
				}
				return Game.canvas.state == 7;
			}
		});
		Game.frames(5);
		Game.key(-6);
		Game.waitForState(6);
		// Answering the offer unpaid leads to the "短信未发送" message and then the title.
		Game.key(-5);
		Game.message("短信未发送");
		Game.waitFor("the title", 20000, new Game.Check() {
			public boolean ok() {
				return Game.canvas.state == 4 && Game.canvas.currentScreen instanceof MenuScreen;
			}
		});
		assertEquals(0, GameState.payResult);
		final MenuScreen menu = (MenuScreen) Game.canvas.currentScreen;
		// Leaves the title on its menu, stage 2.
		Game.pressUntil('5', new Game.Check() {
			public boolean ok() throws Exception {
				return Game.stage(menu) == 2;
			}
		});
	}
}
