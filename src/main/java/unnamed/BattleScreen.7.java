package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// This file is part 7 of 7 of the BattleScreen class. It holds the fields, the loading of a saved
// scene from the record store, the save-slot names, the score helper, the scene command entry,
// the drawing of the blinking corners and the pointer handlers. Members used here but declared
// in other parts:
//   public final void handleInput()
public final class BattleScreen implements Screen {
	private static final byte[][] DIRECTIONS = { { 1, -2 }, { 1, -2 },
			{ 1, -2 }, { 1, -2 }, { 0, -2 }, { 0, -1 }, { 0, -1 }, { -1, -1 },
			{ -1, 0 }, { 0, 0 }, { 0, 0 } };
	public static Scene currentMap;
	private static int cellSize = UiLayout.panelY * 3;
	private int idleCounter = 0;
	public static Vector allItems = new Vector();
	public static Vector actors = new Vector();
	private Vector blocks = new Vector();
	private Vector effects = new Vector();
	private Vector itemList = new Vector();
	private Vector buffs = new Vector();
	private Vector menuListG = new Vector();
	private Vector events = new Vector();
	private Vector actorList = new Vector();
	private DrawUtil random = new DrawUtil();
	private Dialog dialog = null;
	public byte sceneType = 0;
	public static int[] rewardCounts = new int[4];
	public ActorTracker frame = null;
	public Image backgroundImage = null;
	private Image backgroundImage2 = null;
	private Image buttonImageHover = null;
	public short[] cooldowns = null;
	public static int[] columnWidths = new int[9];
	private int idleTicks = 0;
	public int cameraIndex = 0;
	public boolean drawEnabled = false;
	public boolean paused = false;
	public String[] saveSlotLabels = { "无存档", "无存档" };
	MessageLog config = null;
	public Scene mainMap = null;
	public short[][] layerData = new short[3][];
	private int scrollOffset2 = 0;
	public static Scene activeScreen = null;
	private int menuState = 0;
	public int cameraY = 0;
	private int pageIndex = 0;
	private int actionIndex = 0;
	private int centerX = UiLayout.screenWidth / 2;
	private Image backgroundImage4 = null;
	private Image cornerImage = null;
	private int cornerWidth, cornerHeight;
	private Image buttonAImage = null;
	private Image buttonBImage = null;
	private Image buttonCImage = null;
	private int buttonAX = 5, buttonAY = 140;
	private int buttonBX = 565, buttonBY = 120;
	private int buttonCX = 5, buttonCY = 54;
	public static int panelX = 478, panelY = 202;
	public static int panelOffsetX = 60, panelOffsetY = 62;
	public static int maxStageCount = 81;
	private int gaugeOffsetX = 8, gaugeOffsetY = 107;
	private int gaugeOffsetX2 = 46;
	private int gaugeOffsetX3 = 44;
	private int closeOffsetX = 106, closeOffsetY = 9;
	private int gaugeWidth, gaugeScale;
	public static boolean isReady = false;
	public static boolean inputEnabled = false;
	public HelpOverlay currentScene = null;
	public static int[] entityTypeMap = { -1, 6, 8, 7, -1 };

	private static boolean isActionPending = false;
	public static boolean isTransitioning = false;
	private int blinkPhase = 0;
	private boolean blinkUp2 = true;
	private String[] actionCodes = { "2", "4", "5" };
	private int actionIndex2 = 0;

	/**
	 * Loads the saved scene in the given slot of the "record" store, clearing all current actors,
	 * regions and hud state first. Returns false only when the record is null or has 4 bytes or
	 * fewer. Any exception during loading is caught and the method returns true.
	 */
	public final boolean hasItem(int slot) {
		this.drawEnabled = false;
		this.paused = false;
		isReady = true;
		inputEnabled = true;
		isTransitioning = false;
		GameState.counters[0] = 0;

		int index = 0;
		String scenePath;

		try {
			// Actors are released before the vector is emptied, so their resources are freed while
			// still reachable.
			for (; index < actors.size(); index++) {
				((Actor) actors.elementAt(index)).release();
			}

			actors.removeAllElements();
			this.blocks.removeAllElements();
			this.effects.removeAllElements();
			this.itemList.removeAllElements();
			this.buffs.removeAllElements();
			this.menuListG.removeAllElements();
			allItems.removeAllElements();
			this.events.removeAllElements();
			this.menuState = 0;
			this.cameraY = 0;
			Screen.context.hud.clear();
			Screen.context.hud.reset();
			this.drawEnabled = false;
			RecordStore store = RecordStore.openRecordStore("record", false);
			byte[] record;
			if ((record = store.getRecord(slot)) == null) { return false; }

			ByteArrayInputStream bytes;
			if ((bytes = new ByteArrayInputStream(record)).available() <= 4) {
				return false;
			}
			// Reads must follow the save's write order exactly: hud, tables, scene id, player
			// type, name and state, cooldowns, nine column widths, three layers, track, loop
			// count, music flag, effects flag. Any shift misreads everything after it.
			DataInputStream in = new DataInputStream(bytes);
			Screen.context.hud.readFrom(in);
			DataLoader.readTables(in);
			rewardCounts[0] = in.readInt();
			// Example: scene 12 opens "/scene/12.sce".
			scenePath = new StringBuffer().append("/scene/").append(rewardCounts[0]).append(".sce").toString();
			this.random.getClass();
			this.dialog = new Dialog();
			if (!this.dialog.open(scenePath)) {
				throw new Exception(new StringBuffer().append("加载场景错误,").append(rewardCounts[0]).append("号场景打开失败。").toString());
			}
			
			short mapImageId = this.dialog.readShort();
			short mapDataId = this.dialog.readShort();
			this.dialog.skip();
			this.sceneType = this.dialog.readByte();
			this.dialog.readByte();
			String[][] tileTable = this.dialog.readTable();
			byte count = this.dialog.readByte();
			byte groupId;
			byte activeFlag;
			int typeIndex;
			short x, y;
			String name;
			short tileColor;
			short itemIndex;
			int scriptIndex;
			short scriptArg;
			// Counts are signed bytes, so a section holds at most 127 entries, and a negative
			// count reads none.
			for (index = 0; index < count; index++) {
				groupId = this.dialog.readByte();
				x = this.dialog.readShort();
				y = this.dialog.readShort();
				String[][] actionsA = this.dialog.readTable();
				name = this.dialog.readString();
				short type = (short) this.dialog.readByte();
				tileColor = (short) this.dialog.readByte();
				itemIndex = this.dialog.readShort();
				String audioData = this.dialog.readString();
				String[][] actionsB = this.dialog.readTable();
				activeFlag = this.dialog.readByte();
				scriptIndex = this.dialog.readInt();
				scriptArg = this.dialog.readShort();
				Actor actor = new Actor(Screen.context, groupId, 
						name, x, y, 
						type, tileColor, itemIndex,
						audioData, this.frame, 
						actionsA, actionsB, 
						activeFlag == 1,
						scriptIndex, scriptArg);
				// lookupType must return 0 to 4 to index entityTypeMap. A -1 entry means the actor
				// gets no loot.
				typeIndex = DataLoader.lookupType(rewardCounts[0], groupId);
				actor.entityType = entityTypeMap[typeIndex];
				if (entityTypeMap[typeIndex] != -1) {
					actor.lootIndex = 0;
					// activeScreen must be set whenever a mapped type is not -1.
					actor.lootValue = activeScreen.lootValueOf(entityTypeMap[typeIndex]);
					actor.hasLoot = true;
				}
				actors.addElement(actor);
			}

			count = this.dialog.readByte();

			for (index = 0; index < count; index++) {
				Region region;
				(region = new Region()).layer = this.dialog.readByte();
				region.type = this.dialog.readByte();
				region.left = this.dialog.readShort();
				region.top = this.dialog.readShort();
				// The scene stores width and height, which are turned into right and bottom edges
				// here. Example: left 10, width 30 gives right 40.
				region.right = (short) (region.left + this.dialog.readShort());
				region.bottom = (short) (region.top + this.dialog.readShort());
				region.cells = this.dialog.readTable();
				this.itemList.addElement(region);
			}

			count = this.dialog.readByte();
			byte first, second, third;
			for (index = 0; index < count; index++) {
				first = this.dialog.readByte();
				second = this.dialog.readByte();
				third = this.dialog.readByte();
				String[][] arr = this.dialog.readTable();
				// The stream holds first, second, third, but addEntry receives them as first,
				// third, second.
				Screen.context.hud.addEntry(first, third, second, arr);
			}
			this.dialog.close();
			// Example: image id 3 loads "/map/3.png".
			String imagePath = new StringBuffer().append("/map/").append(mapImageId).append(".png").toString();
			String dataPath = new StringBuffer().append("/map/").append(mapDataId).append(".map").toString();
			Screen.context.saveManager.load(imagePath, dataPath);
			if (tileTable != null){
				Screen.context.hud.applyTiles(tileTable, false);
				// Rows are dropped once applied to the hud.
				for (index = 0; index < tileTable.length; ++index){
					tileTable[index] = null;
				}
			}

			int playerType = in.readInt();
			String playerName = in.readUTF();
			Actor player;
			(player = new Actor(Screen.context, playerType, playerName, 0, 0, (short) 0, (short) 0, (short) 0, "manual",
					this.frame, null, null, true, -1, 0)).load(in);
			// A savedVar of -1 means nothing to restore. Otherwise its value is stored as text
			// under key "-1".
			if (player.savedVar != -1) {
				player.setVar("-1", new StringBuffer().append("").append(player.savedVar).toString());
			}
			allItems.addElement(player);
			// Putting the player at index 0 of actors is what onPointerPressed relies on when it
			// reads element 0.
			if (allItems.size() > 0) {
				actors.insertElementAt(allItems.elementAt(0), 0);
				ActorTracker.setTarget((Actor) allItems.elementAt(0));
			}

			// Center the view on the player, clamped to the map bounds
			int scrollX = 0;
			int scrollY = 0;
			// Scroll stays 0 while the player is within half a screen of the origin. Otherwise it
			// is clamped to the far edge. Example: x 500, screen 240, map 600 gives 380, clamped
			// to 360.
			if (player.getX() > UiLayout.screenWidth / 2 && (scrollX = player.getX() - UiLayout.screenWidth / 2)
					> (short) Screen.context.saveManager.mapWidth - UiLayout.screenWidth) {
				scrollX = (short) Screen.context.saveManager.mapWidth - UiLayout.screenWidth;
			}
			if (player.getY() > UiLayout.screenHeight / 2 && (scrollY = player.getY() - UiLayout.screenHeight / 2)
					> (short) Screen.context.saveManager.mapHeight - UiLayout.screenHeight) {
				scrollY = (short) Screen.context.saveManager.mapHeight - UiLayout.screenHeight;
			}
			Screen.context.saveManager.scrollTo(scrollX, scrollY);

			int cooldownCount;
			// A count of 0 leaves the existing cooldowns array as it was.
			if ((cooldownCount = in.readInt()) != 0) {
				this.cooldowns = new short[cooldownCount];
				for (index = 0; index < cooldownCount; index++) {
					this.cooldowns[index] = in.readShort();
				}
			}
			for (index = 0; index < columnWidths.length; index++) {
				columnWidths[index] = in.readShort();
			}
			for (index = 0; index < this.layerData.length; index++) {
				byte length;
				// A negative length marks an absent layer, stored as null.
				if ((length = in.readByte()) >= 0) {
					this.layerData[index] = new short[length];
					for (int cell = 0; cell < this.layerData[index].length; cell++) {
						this.layerData[index][cell] = in.readShort();
					}
				} else {
					this.layerData[index] = null;
				}
			}
			SoundPlayer sound = Screen.context.sound;
			sound.currentTrack = in.readInt();
			sound.loopCount = in.readInt();
			sound.play(sound.currentTrack, "audio/midi", null, sound.loopCount);
			Settings.musicOn = in.readBoolean();
			Settings.effectsOn = in.readBoolean();
			in.close();
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
		return true;
	}

	/**
	 * Reads one UTF label per slot from record 1 of "RmsDateInfo", creating the store if needed.
	 * An empty store keeps the default labels. A read failure keeps the labels read so far.
	 */
	public final void loadSaveSlotNames() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("RmsDateInfo", true)).getNumRecords() == 0) {
				return;
			}
			ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream in = new DataInputStream(bytes);
			
			int slot;
			for (slot = 0; slot < this.saveSlotLabels.length; slot++) {
				this.saveSlotLabels[slot] = in.readUTF();
			}

			in.close();
			bytes.close();
			store.closeRecordStore();
		} catch (Exception ignored) {
			;
		}

	}

	/**
	 * Each call counts one idle tick. After more than cellSize calls without an amount, the total
	 * resets to 0. An amount of -1 only ticks. Any other amount is added and restarts the idle
	 * count. The total is capped at 999.
	 */
	private int accumulateScore(int amount) {
		if (this.idleCounter++ > cellSize) {
			this.idleTicks = 0;
		}

		if (amount != -1) {
			this.idleTicks += amount;
			this.idleCounter = 0;
		}

		if (this.idleTicks > 999) {
			this.idleTicks = 999;
		}
		return this.idleTicks;
	}

	public static void runSceneCommand(String[] args) {
		// Uses args[1] to args[4]. Non-numeric text throws NumberFormatException before any state
		// changes.
		rewardCounts[0] = Integer.parseInt(args[1]);
		rewardCounts[1] = Integer.parseInt(args[2]);
		rewardCounts[2] = Integer.parseInt(args[3]);
		rewardCounts[3] = Integer.parseInt(args[4]);
		Screen.context.loadSpriteTable(DataLoader.scenePath(rewardCounts[0]));
		Settings.pending.clear();
		Screen.context.uiController.showScreen("UI_1");
		GameState.scriptLine = 0;
	}

	private void drawBlinkingCorners(Graphics graphics, int x, int y, int width,
			int height) {
		// blinkPhase swings between -3 and 3. Integer division of phase/2 gives offsets -1, 0 or
		// 1, so the corners step one pixel out at phase 2 and 3 and one pixel in at -2 and -3.
		if (this.blinkUp2) {
			if (++this.blinkPhase > 2) {
				this.blinkUp2 = false;
			}
		} else if (--this.blinkPhase < -2) {
			this.blinkUp2 = true;
		}

		int spanX = width - this.cornerWidth;
		int spanY = height - this.cornerHeight;

		int drawX = x - this.blinkPhase / 2;
		int drawY = y - this.blinkPhase / 2;
		// Each corner clips to a cornerWidth by cornerHeight cell and offsets the image so one
		// quadrant shows, so cornerImage holds four corner pieces in a 2x2 grid. The clip is not
		// restored, so callers must reset it before drawing more.
		graphics.setClip(drawX, drawY, this.cornerWidth, this.cornerHeight);
		graphics.drawImage(this.cornerImage, drawX, drawY, 20);

		drawX = x + this.blinkPhase / 2;
		drawY = y - this.blinkPhase / 2;
		graphics.setClip(drawX + spanX, drawY, this.cornerWidth, this.cornerHeight);
		graphics.drawImage(this.cornerImage, drawX + spanX - this.cornerWidth, drawY, 20);

		drawX = x - this.blinkPhase / 2;
		drawY = y + this.blinkPhase / 2;
		graphics.setClip(drawX, drawY + spanY, this.cornerWidth, this.cornerHeight);
		graphics.drawImage(this.cornerImage, drawX, drawY + spanY - this.cornerHeight, 20);

		drawX = x + this.blinkPhase / 2;
		drawY = y + this.blinkPhase / 2;
		graphics.setClip(drawX + spanX, drawY + spanY, this.cornerWidth, this.cornerHeight);
		graphics.drawImage(this.cornerImage, drawX + spanX - this.cornerWidth,
				drawY + spanY - this.cornerHeight, 20);
	}

	// Strips "\<digit>" markers from the text
	private static String formatName(int textId) {
		// 48 is '0', so this removes a backslash followed by a digit. Example: "A\3B" becomes
		// "AB". The index steps back to recheck the character shifted into place.
		StringBuffer buffer = new StringBuffer(DataLoader.textOf(textId));

		for (int idx = 0; idx < buffer.length(); idx++) {
			if (buffer.charAt(idx) == '\\' && 0 <= buffer.charAt(idx + 1) - 48 && 9 >= buffer.charAt(idx + 1) - 48) {
				buffer.delete(idx, idx + 2);
				idx--;
			}
		}

		return buffer.toString();
	}

	/**
	 * isDone makes this act once. When stat 0 falls to 0 or below with musicOn false, stats 0 and
	 * 1 are reset from their non-current values. Otherwise a payment is started, and on success
	 * sound is saved, muted and state set to 7.
	 */
	private static void refreshTaskState(Actor actor) {
		if (actor.isDone) {
			return;
		}
		if (actor.getStat(0, true) <= 0) {
			if (!Settings.musicOn) {
				actor.setStat(true, false, 0, actor.getStat(0, false));
				actor.setStat(true, false, 1, actor.getStat(1, false));
				return;
			}

			actor.isDone = true;
			GameState.scriptWait = 0;
			if (Screen.context.startPay(new String[] { "$30", "6", "0" })) {
				MainCanvas.savedSound = Settings.soundEnabled;
				Settings.soundEnabled = false;
				Screen.context.state = 7;
			}
		}

	}

	private void triggerAction(int index) {
		this.actionIndex2 = index;
		isActionPending = true;
		GameState.scriptWait = 0;
		// actionIndex2 must be 0 to 2 to index actionCodes.
		Screen.context.hud.applyTiles(new String[][] { { "`30", actionCodes[this.actionIndex2], "0" } }, false);
	}

	/**
	 * Checks run in order and the first match wins: loading, the overlay, player states 5 and 7,
	 * the current scene, then inputEnabled. Menu state 0 uses 1.5-sprite corner zones, state 1
	 * uses 2-sprite zones. handleInput runs after any menu state.
	 */
	public final void onPointerPressed(int x, int y) {
		if (Screen.context.loading) {
			return;
		} else if (PointerState.ready) {
			Actor player = (Actor)actors.elementAt(0);
			if (!Screen.context.overlay.isOpen()) {
				Screen.context.overlay.onPointerPressed(x, y);
				return;
			}

			if (player.actorState == 5 || player.actorState == 7) {
				return;
			}

			if (this.currentScene != null) {
				this.currentScene.onPointerPressed(x, y);
				InputState.setPointer(x, y);
				return;
			}

			if (!inputEnabled) {
				return;
			}

			switch (this.menuState) {
			case 0:
				if (DrawUtil.contains(x, y, 0, 0, MainCanvas.spriteW * 3 / 2, MainCanvas.spriteH * 3 / 2)) {
					InputState.markTap(InputState.flagF);
					break;
				}
				if (DrawUtil.contains(x, y,
						UiLayout.screenWidth - MainCanvas.spriteW * 3 / 2, 0,
						MainCanvas.spriteW * 3 / 2, MainCanvas.spriteH * 3 / 2)) {
					InputState.markTap(InputState.flagG);
					break;
				}

				if (DrawUtil.contains(x, y, this.buttonCX, this.buttonCY, this.buttonCImage.getWidth(),
						this.buttonCImage.getHeight())) {
					InputState.markTap(InputState.flagS);
				} else if (DrawUtil.contains(x, y, this.buttonAX, this.buttonAY, this.buttonAImage.getWidth(),
						this.buttonAImage.getHeight())) {
					InputState.markTap(InputState.flagR);
				} else if (DrawUtil.contains(x, y, this.buttonBX, this.buttonBY, this.buttonBImage.getWidth(),
						this.buttonBImage.getHeight())) {
					InputState.markTap(InputState.flagH);
				} else if (DrawUtil.contains(x, y, 24, 197, 127, 46)) {
					InputState.markTap(InputState.flagA);
				} else if (DrawUtil.contains(x, y, 23, 305, 127, 46)) {
					InputState.markTap(InputState.flagB);
				} else if (DrawUtil.contains(x, y, 2, 243, 85, 62)) {
					InputState.markTap(InputState.flagC);
				} else if (DrawUtil.contains(x, y, 91, 243, 85, 62)) {
					InputState.markTap(InputState.flagD);
				} else if (DrawUtil.contains(x, y, panelX + panelOffsetX, panelY + panelOffsetY, maxStageCount,
						maxStageCount)) {
					InputState.markTap(InputState.flagE);
				} else if (DrawUtil.contains(x, y, panelX + gaugeOffsetX, panelY + gaugeOffsetY, gaugeWidth, gaugeScale)) {
					InputState.markTap(InputState.flagI);
				} else if (DrawUtil.contains(x, y, panelX, panelY + gaugeOffsetX2, gaugeWidth, gaugeScale)) {
					InputState.markTap(InputState.flagK);
				} else if (DrawUtil.contains(x, y, panelX + gaugeOffsetX3, panelY, gaugeWidth, gaugeScale)) {
					InputState.markTap(InputState.flagO);
				} else if (DrawUtil.contains(x, y, panelX + closeOffsetX, panelY + closeOffsetY, gaugeWidth,
						gaugeScale)) {
					InputState.markTap(InputState.flagQ);
				}
				break;
			case 1:
				if (DrawUtil.contains(x, y, 0, 0, MainCanvas.spriteW << 1, MainCanvas.spriteH << 1)) {
					InputState.markTap(InputState.flagF);
					break;
				}

				if (DrawUtil.contains(x, y, UiLayout.screenWidth - (MainCanvas.spriteW << 1), 0,
						MainCanvas.spriteW << 1, MainCanvas.spriteH << 1)) {
					InputState.markTap(InputState.flagG);
					break;
				}

				if (DrawUtil.contains(x, y, 24, 197, 127, 46)) {
					InputState.markTap(InputState.flagA);
				} else if (DrawUtil.contains(x, y, 23, 305, 127, 46)) {
					InputState.markTap(InputState.flagB);
				} else if (DrawUtil.contains(x, y, 2, 243, 85, 62)) {
					InputState.markTap(InputState.flagC);
				} else if (DrawUtil.contains(x, y, 91, 243, 85, 62)) {
					InputState.markTap(InputState.flagD);
				} else if (DrawUtil.contains(x, y, panelX + panelOffsetX, panelY + panelOffsetY, maxStageCount,
						maxStageCount)) {
					InputState.markTap(InputState.flagE);
				}
				break;
			default:
				break;
			}
			this.handleInput();
		}
	}

	public final void onPointerReleased(int x, int y) {
		InputState.endFrame();
		InputState.resetPointer();
	}

	// Throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable escape without a throws clause. The return
		// type only lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
}
