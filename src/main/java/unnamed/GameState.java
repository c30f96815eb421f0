package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The script runner and the hud state (MainCanvas.hud). A script is a table of rows
 * {code, arg...}; numbers are decimal text. The commands:
 * <pre>
 * `1 n               run global script n (DataLoader.getScript) before the rest of this script
 * `19 text           message box; the script waits until confirm, back or a tap closes it
 * `20 text           the same box, which also closes by itself after 2 seconds
 * `30 idx keep [force]  SMS purchase idx through MainCanvas.startPay, then state 7 (payment)
 * `40 var value row  if vars[var] == value, run the rest of the row as a command: `40 20 3 `54
 * `41 var value      vars[var] = value
 * `50 scene x y dir  change the scene (BattleScreen.runSceneCommand); the rest of the script is dropped
 * `51                save the game in the current slot (BattleScreen.saveGame)
 * `52                the pause menu's music page
 * `53                the map view
 * `54                back to the title
 * `55 track          intro: play track looping and show the intro screen (MainCanvas state 2)
 * `56 type name      a new game's player: actor type and name (the next scene puts it at its start)
 * `60 mode r g b     fade: 1 fades out to colour r g b and holds it, 2 fades in from it, 0 ends it;
 *                    the script waits until the fade is done
 * `61 cycles         shake the screen: 1 one cycle, -1 endless, 0 stops
 * `62 [path]         picture centred over the scene (BattleScreen.backgroundImage); no path removes it
 * `63 n              blackout: 1 black, 0 shows the world (a scene starts black: its init script ends it)
 * `64 [r g b]        pause fill over everything in colour r g b; no colour removes it
 * `65 seconds        countdown shown at the top (0 hides it)
 * `78 kind n         give the player n: kind 0 money, 1 至情之心 (skill points), 2 experience
 * `79 id count       give the player count of item id
 * `80 row state list quest state (DataLoader.setState)
 * `81 tab id...      shop category tab (0-2) sells these item ids; no ids empties it
 * `92 n              give the player n special points (the count on button B)
 * </pre>
 * execute(rows, false) queues rows: the next tick() runs them after any script still running or
 * waiting; execute(rows, true) runs them at once and their message boxes do not hold them. Scene
 * triggers (addTrigger) are checked in tick() while no script runs. flags and vars are saved with
 * the game.
 */
public final class GameState {

	/** One-shot marks of scene triggers; cleared on every title show. */
	public static byte[] flags = new byte[64];
	/** Script variables; the pause menu's system list puts its index in vars[20]. */
	public static int[] vars = new int[32];
	/** [0]: the countdown in seconds, 0 = none. */
	public static int[] timerSeconds = new int[1];
	/** Set when a message box closes: the scene gets one input pass while new keys are held back. */
	public static boolean dialogClosed = false;
	/** True while a fade runs: keys are ignored. */
	public static boolean busy = false;
	/** Outcome of the last SMS purchase: 3 pending, 1 paid, 0 failed. */
	public static int payResult = 0;
	/** 0 none, 1 fading out (then holding the colour), 2 fading in. */
	public static int fadeMode = 0;
	/** The next row of the running script; 0 when none runs. */
	public static int scriptLine = 0;
	/** 1 while the script waits for its message box or fade; 0 lets it go on. */
	public static int scriptWait = 0;
	/** Fade colour strength, 0..255 (255 = solid). */
	public int fadeAlpha = 0;

	/** Message rows waiting to be shown; Overlay shows and closes the first. */
	Vector messages = new Vector();
	/** Runs the commands that act on the battle screen; set by the Dispatcher. */
	Dispatcher dispatcher = null;

	private static final String[][] NONE = new String[0][];
	private MainCanvas canvas;
	private String[][] script = null;
	private boolean running = false;
	private Vector triggers = new Vector();

	public GameState(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void execute(String[][] rows, boolean now) {
		if (now) {
			for (int i = 0; i < rows.length; i++) {
				run(rows[i], true);
			}
			return;
		}
		// The rows are copied: callers may clear their table once this returns.
		this.script = this.script == null ? join(rows, 0, NONE, 0) : join(this.script, scriptLine, rows, 0);
		scriptLine = 0;
	}

	/**
	 * A scene trigger: once per scene, when vars[var] == value and flag is below 0 or flags[flag]
	 * is 0, the script runs and flags[flag] becomes 1. The scene file stores flag, var, value.
	 */
	public final void addTrigger(byte flag, byte value, byte var, String[][] rows) {
		this.triggers.addElement(new Object[] { new byte[] { flag, var, value }, rows });
	}

	/** Stops the running script and any fade. */
	public final void reset() {
		this.script = null;
		scriptLine = 0;
		scriptWait = 0;
		fadeMode = 0;
		this.fadeAlpha = 0;
		busy = false;
	}

	/** Drops the scene triggers. */
	public final void clear() {
		this.triggers.removeAllElements();
	}

	/** True while no script runs or waits. */
	public final boolean isReady() {
		return this.script == null && scriptWait == 0;
	}

	/** One play frame: the fade steps, a waiting script goes on, an idle runner checks the triggers. */
	public final void tick() {
		if (fadeMode == 1 && (this.fadeAlpha += 17) >= 255) {
			this.fadeAlpha = 255;
			busy = false;
		} else if (fadeMode == 2 && (this.fadeAlpha -= 17) <= 0) {
			this.fadeAlpha = 0;
			fadeMode = 0;
			busy = false;
		}
		if (scriptWait != 0 && !busy && this.messages.size() == 0) {
			scriptWait = 0;
		}
		resume();
		// Scene triggers act on the player: none fires while no scene is up (the title).
		if (!isReady() || BattleScreen.actors.size() == 0) {
			return;
		}
		for (int i = 0; i < this.triggers.size(); i++) {
			Object[] trigger = (Object[]) this.triggers.elementAt(i);
			byte[] test = (byte[]) trigger[0];
			if ((test[0] < 0 || flags[test[0]] == 0) && vars[test[1]] == test[2]) {
				this.triggers.removeElementAt(i);
				if (test[0] >= 0) {
					flags[test[0]] = 1;
				}
				if (trigger[1] != null) {
					execute((String[][]) trigger[1], false);
				}
				return;
			}
		}
	}

	/** Paints the message box now and holds it 2 seconds: the caller leaves the screen next. */
	public final void flush() {
		if (this.messages.size() == 0) {
			return;
		}
		this.canvas.repaint();
		this.canvas.serviceRepaints();
		try {
			Thread.sleep(2000L);
		} catch (InterruptedException e) {
		}
	}

	public final void save(DataOutputStream out) throws IOException {
		out.write(flags);
		for (int i = 0; i < vars.length; i++) {
			out.writeInt(vars[i]);
		}
	}

	public final void readFrom(DataInputStream in) throws IOException {
		in.readFully(flags);
		for (int i = 0; i < vars.length; i++) {
			vars[i] = in.readInt();
		}
	}

	// Runs rows until the script ends or waits. A row may add rows (execute, `1) while it runs.
	private void resume() {
		if (this.running) {
			return;
		}
		this.running = true;
		try {
			while (this.script != null && scriptWait == 0 && scriptLine < this.script.length) {
				run(this.script[scriptLine++], false);
			}
			if (this.script != null && scriptLine >= this.script.length) {
				this.script = null;
				scriptLine = 0;
			}
		} finally {
			this.running = false;
		}
	}

	private void run(String[] row, boolean now) {
		int code = Integer.parseInt(row[0].substring(1));
		Actor player;
		switch (code) {
		case 1:
			String[][] called = DataLoader.getScript(number(row, 1));
			if (called == null) {
				break;
			}
			if (now) {
				execute(called, true);
			} else {
				this.script = join(called, 0, this.script, scriptLine);
				scriptLine = 0;
			}
			break;
		case 19:
		case 20:
			this.messages.addElement(row);
			if (!now) {
				scriptWait = 1;
			}
			break;
		case 30:
			// As BattleScreen.refreshTaskState: the sound setting is kept over the payment.
			if (this.canvas.startPay(row)) {
				MainCanvas.savedSound = Settings.soundOn;
				Settings.soundOn = false;
				this.canvas.state = 7;
			}
			break;
		case 40:
			if (vars[number(row, 1)] == number(row, 2)) {
				String[] inner = new String[row.length - 3];
				System.arraycopy(row, 3, inner, 0, inner.length);
				run(inner, now);
			}
			break;
		case 41:
			vars[number(row, 1)] = number(row, 2);
			break;
		case 50:
			BattleScreen.runSceneCommand(row);
			this.script = null;
			break;
		case 55:
			try {
				this.canvas.audioPlayer.play(number(row, 1), "audio/midi", null, -1);
			} catch (Exception e) {
			}
			this.canvas.state = 2;
			break;
		case 60:
			fadeMode = number(row, 1);
			for (int i = 0; i < 3 && fadeMode != 0; i++) {
				this.canvas.fadeColor[i] = number(row, 2 + i);
			}
			this.fadeAlpha = fadeMode == 2 ? 255 : 0;
			busy = fadeMode != 0;
			if (busy && !now) {
				scriptWait = 1;
			}
			break;
		case 61:
			this.canvas.setShake(number(row, 1) != 0, number(row, 1));
			break;
		case 65:
			timerSeconds[0] = number(row, 1);
			break;
		case 78:
			player = (Actor) BattleScreen.actors.elementAt(0);
			if (number(row, 1) == 0) {
				player.changeStat(false, true, 8, number(row, 2));
			} else if (number(row, 1) == 1) {
				player.skillPoints += number(row, 2);
			} else {
				player.changeStat(false, true, 7, number(row, 2));
			}
			break;
		case 79:
			player = (Actor) BattleScreen.actors.elementAt(0);
			player.addItem(number(row, 1), number(row, 2), true);
			break;
		case 80:
			this.canvas.dataLoader.setState(number(row, 1), number(row, 2), number(row, 3));
			break;
		case 92:
			player = (Actor) BattleScreen.actors.elementAt(0);
			player.specialCharges += number(row, 1);
			break;
		default:
			this.dispatcher.run(code, row);
			break;
		}
	}

	static int number(String[] row, int i) {
		return Integer.parseInt(row[i]);
	}

	// a from index i, then b from index j, in a new table.
	private static String[][] join(String[][] a, int i, String[][] b, int j) {
		String[][] rows = new String[a.length - i + b.length - j][];
		System.arraycopy(a, i, rows, 0, a.length - i);
		System.arraycopy(b, j, rows, a.length - i, b.length - j);
		return rows;
	}
}
