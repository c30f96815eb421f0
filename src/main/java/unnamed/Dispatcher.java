package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Runs the script commands that act on the screens through the UiController: save, the pause
 * menu's music page and map view, back to the title, and the battle screen's new player,
 * picture, blackout, pause fill and shop (codes in GameState's javadoc). It hands itself to the GameState it is
 * built with, which passes it every command it does not run itself.
 */
public final class Dispatcher {

	private UiController ui;

	public Dispatcher(UiController ui, GameState hud) {
		this.ui = ui;
		hud.dispatcher = this;
	}

	final void run(int code, String[] row) {
		BattleScreen battle = (BattleScreen) this.ui.getScreen("UI_1");
		switch (code) {
		case 51:
			battle.saveGame(battle.cameraIndex);
			break;
		case 52:
			battle.menuPage = 7;
			battle.layout.setStage(7);
			break;
		case 53:
			// The map view and the title leave the pause menu, so the world runs again.
			battle.menuState = 2;
			battle.menuPage = 8;
			battle.layout.setStage(8);
			Settings.worldActive = true;
			break;
		case 54:
			Settings.worldActive = true;
			this.ui.switchScreen("UI_0");
			break;
		case 56:
			// A new game's player: the scenes put allItems[0] at their start.
			BattleScreen.allItems.removeAllElements();
			BattleScreen.allItems.addElement(new Actor(Screen.context, GameState.number(row, 1), row[2], 0, 0,
					(short) 0, (short) 0, (short) 0, "manual", battle.tracker, null, null, true, -1, 0));
			break;
		case 62:
			try {
				battle.backgroundImage = row.length > 1 ? Image.createImage(row[1]) : null;
			} catch (IOException e) {
				battle.backgroundImage = null;
			}
			break;
		case 63:
			battle.drawEnabled = GameState.number(row, 1) == 0;
			break;
		case 64:
			battle.paused = row.length > 3;
			for (int i = 0; i < 3 && battle.paused; i++) {
				BattleScreen.flashColor[i] = GameState.number(row, 1 + i);
			}
			break;
		case 81:
			short[] ids = new short[row.length - 2];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = (short) GameState.number(row, 2 + i);
			}
			battle.shopItems[GameState.number(row, 1)] = ids.length > 0 ? ids : null;
			break;
		default:
			break;
		}
	}
}
