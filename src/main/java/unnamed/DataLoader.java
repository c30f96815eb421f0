package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The game's data tables, read from the text files /bin/*.bin through CursorState, and their
 * mutable state: item counts, quest states and progress, achievement flags. Records are numbered
 * from 0 in file order; a "row" is a number count, then that many numbers (count 0 reads as null,
 * in moveOffsets as an empty row).
 * <p>
 * property.bin: the level caps (a count, then the EXP needed to pass level 0, 1, ..., into
 * UiLayout.levelCaps); the actor types (a count, then per type id its name and a row count with
 * those rows: monsterData(type, n) is row n, row 0 its base numbers, row 3 its drops as
 * {item id, chance %} pairs); the attackInfo rows (a count, then rows); the moveOffsets rows (a
 * count, then per row, facing * 4 + combo stage, a count and the x,y offsets of each frame); the
 * scenes (a count, then per scene id the path of its sprite table); the global scripts (a count,
 * then per script a string table as CursorState reads it).
 * <p>
 * item.bin: a count, then per item its name (getItemName, may hold "\d" colour codes), description
 * (getItemText) and the 23 numbers of getItemData: [0] icon frame, [2..8] bonus to stats 0..6 (a
 * potion restores [2] HP and [3] MP), [9] price, [10] category 0..4, [11] level, [12] max level,
 * [13] upgraded item id, [14] upgrade cost unit, [15] level needed to equip, [18] upgrade chance
 * per mille, [19] drain chance %, [20] drain rate %, [21] stun chance %, [22] stun seconds (of a
 * worn item, Actor.bonus); [1], [16] and [17] are unused.
 * <p>
 * magic.bin: a count, then per card its level, maxLevel, nextId, cost, kind, bonus0..bonus6,
 * iconFrame, name and description. Card 0 stands for an empty skill slot.
 * <p>
 * quest.bin: list 1, then list 2, each a count, then per quest its fields: 0 start state,
 * 1 name, 2 description, 3 start NPC type id, 4 hint, 5 start scene id, 7 requirements (a count,
 * then rows {1 kill / 2 obtain, monster type or item id, target}; a fourth column holds the
 * current count), 8 rewards (a count, then rows {1 money / 2 exp / 3 至情之心 / 4 item, value or
 * item id, item count}), 9 the money that completes it. States: 0 unknown, 1 offered, 2 in
 * progress, 3 objectives met, 4 completed.
 * <p>
 * achievement.bin: a counter count (BattleScreen.achievementCounters), then per counter its tier
 * count, then per tier its name (field 1), description (2), the counter value that reaches the next
 * tier (5) and its bonus rows (6, a string table of {kind, value}). Field 3 is the grid cell,
 * counter + 1; field 7 the next tier's row, the last tier naming itself. Flag 1 = obtained, 2 =
 * current tier; a new game starts each counter at 0 on its first tier, not obtained.
 * <p>
 * tips.bin: a count, then the loading-screen tips (MainCanvas.subtitles).
 */
public final class DataLoader {

	/**
	 * Per achievement counter: {first row, tier count, current tier}.
	 */
	public static int[][] counterTiers = null;
	public static byte[][] moveOffsets = null;
	private static String[] typeNames = null;
	private static short[][][] typeRows = null;
	private static short[][] attacks = null;
	private static String[] scenePaths = null;
	private static String[][][] scripts = null;
	private static short[][] items = null;
	private static String[] itemNames = null;
	private static String[] itemTexts = null;
	private static int[] itemCounts = null;
	private static CardInfo[] cards = null;
	private static Object[][][] quests = null;
	private static int[][] questStates = null;
	private static Object[][] entries = null;
	private static byte[] entryFlags = null;

	public final void loadProperty(String path) throws IOException {
		CursorState in = open(path);
		UiLayout.levelCaps = new int[in.readInt()];
		for (int i = 0; i < UiLayout.levelCaps.length; i++) {
			UiLayout.levelCaps[i] = in.readInt();
		}
		typeNames = new String[in.readInt()];
		typeRows = new short[typeNames.length][][];
		for (int i = 0; i < typeNames.length; i++) {
			typeNames[i] = in.readString();
			typeRows[i] = readRows(in);
		}
		attacks = readRows(in);
		moveOffsets = new byte[in.readInt()][];
		for (int i = 0; i < moveOffsets.length; i++) {
			moveOffsets[i] = new byte[in.readInt()];
			for (int j = 0; j < moveOffsets[i].length; j++) {
				moveOffsets[i][j] = in.readByte();
			}
		}
		scenePaths = readStrings(in);
		scripts = new String[in.readInt()][][];
		for (int i = 0; i < scripts.length; i++) {
			scripts[i] = in.readStringTable();
		}
		in.close();
	}

	public final void loadItem(String path) throws IOException {
		CursorState in = open(path);
		items = new short[in.readInt()][23];
		itemNames = new String[items.length];
		itemTexts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			itemNames[i] = in.readString();
			itemTexts[i] = in.readString();
			for (int j = 0; j < 23; j++) {
				items[i][j] = in.readShort();
			}
		}
		in.close();
	}

	public final void loadMagic(String path) throws IOException {
		CursorState in = open(path);
		cards = new CardInfo[in.readInt()];
		for (int i = 0; i < cards.length; i++) {
			CardInfo card = cards[i] = new CardInfo();
			card.level = in.readInt();
			card.maxLevel = in.readInt();
			card.nextId = in.readInt();
			card.cost = in.readInt();
			card.kind = in.readInt();
			card.bonus0 = in.readInt();
			card.bonus1 = in.readInt();
			card.bonus2 = in.readInt();
			card.bonus3 = in.readInt();
			card.bonus4 = in.readInt();
			card.bonus5 = in.readInt();
			card.bonus6 = in.readInt();
			card.iconFrame = in.readInt();
			card.name = in.readString();
			card.description = in.readString();
		}
		in.close();
	}

	public final void loadQuest(String path) throws IOException {
		CursorState in = open(path);
		quests = new Object[2][][];
		questStates = new int[2][];
		for (int list = 0; list < 2; list++) {
			quests[list] = new Object[in.readInt()][10];
			questStates[list] = new int[quests[list].length];
			for (int row = 0; row < quests[list].length; row++) {
				Object[] quest = quests[list][row];
				quest[0] = new Integer(in.readInt());
				for (int field = 1; field <= 5; field++) {
					quest[field] = in.readString();
				}
				quest[7] = readInts(in, 4);
				quest[8] = readInts(in, 3);
				quest[9] = new Integer(in.readInt());
			}
		}
		in.close();
	}

	public final void loadAchievement(String path) throws IOException {
		CursorState in = open(path);
		Vector rows = new Vector();
		counterTiers = new int[in.readInt()][3];
		for (int counter = 0; counter < counterTiers.length; counter++) {
			counterTiers[counter][0] = rows.size();
			counterTiers[counter][1] = in.readInt();
			for (int tier = 0; tier < counterTiers[counter][1]; tier++) {
				Object[] row = new Object[8];
				row[1] = in.readString();
				row[2] = in.readString();
				row[3] = new Integer(counter + 1);
				row[5] = new Integer(in.readInt());
				row[6] = in.readStringTable();
				row[7] = new Integer(tier < counterTiers[counter][1] - 1 ? rows.size() + 1 : rows.size());
				rows.addElement(row);
			}
		}
		entries = new Object[rows.size()][];
		rows.copyInto(entries);
		in.close();
	}

	public final void loadTips(String path) throws IOException {
		CursorState in = open(path);
		MainCanvas.subtitles = readStrings(in);
		in.close();
	}

	private static CursorState open(String path) throws IOException {
		CursorState in = new CursorState();
		if (!in.open(path)) {
			throw new IOException(path);
		}
		return in;
	}

	private static String[] readStrings(CursorState in) throws IOException {
		String[] strings = new String[in.readInt()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = in.readString();
		}
		return strings;
	}

	private static short[][] readRows(CursorState in) throws IOException {
		short[][] rows = new short[in.readInt()][];
		for (int i = 0; i < rows.length; i++) {
			int count = in.readInt();
			if (count > 0) {
				rows[i] = new short[count];
				for (int j = 0; j < count; j++) {
					rows[i][j] = in.readShort();
				}
			}
		}
		return rows;
	}

	/**
	 * Reads a count, then that many rows of three numbers, each into a row of the given width.
	 */
	private static int[][] readInts(CursorState in, int width) throws IOException {
		int[][] rows = new int[in.readInt()][width];
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < 3; j++) {
				rows[i][j] = in.readInt();
			}
		}
		return rows;
	}

	public static void clearAll() {
		counterTiers = null;
		moveOffsets = null;
		typeNames = null;
		typeRows = null;
		attacks = null;
		scenePaths = null;
		scripts = null;
		items = null;
		itemNames = null;
		itemTexts = null;
		itemCounts = null;
		cards = null;
		quests = null;
		questStates = null;
		entries = null;
		entryFlags = null;
		UiLayout.levelCaps = null;
		MainCanvas.subtitles = null;
	}

	/**
	 * Resets the mutable state for a new game: no items, every quest in its start state with no
	 * progress, every achievement counter on its first tier.
	 */
	public static void initGame() {
		itemCounts = new int[items.length];
		for (int list = 0; list < 2; list++) {
			for (int row = 0; row < quests[list].length; row++) {
				questStates[list][row] = ((Integer) quests[list][row][0]).intValue();
				int[][] needs = (int[][]) quests[list][row][7];
				for (int i = 0; i < needs.length; i++) {
					needs[i][3] = 0;
				}
			}
		}
		entryFlags = new byte[entries.length];
		for (int counter = 0; counter < counterTiers.length; counter++) {
			BattleScreen.achievementCounters[counter] = 0;
			setEntryFlag(counterTiers[counter][0], 2, true);
		}
	}

	/**
	 * Writes the item counts (shorts), per quest of list 1 then list 2 its state (a byte) and
	 * requirement counts (shorts), then the achievement flags (bytes).
	 */
	public static void save(DataOutputStream out) throws IOException {
		for (int i = 0; i < itemCounts.length; i++) {
			out.writeShort(itemCounts[i]);
		}
		for (int list = 0; list < 2; list++) {
			for (int row = 0; row < quests[list].length; row++) {
				out.writeByte(questStates[list][row]);
				int[][] needs = (int[][]) quests[list][row][7];
				for (int i = 0; i < needs.length; i++) {
					out.writeShort(needs[i][3]);
				}
			}
		}
		out.write(entryFlags);
	}

	/**
	 * Restores what save wrote, for the same tables.
	 */
	public static void readTables(DataInputStream in) throws IOException {
		initGame();
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = in.readShort();
		}
		for (int list = 0; list < 2; list++) {
			for (int row = 0; row < quests[list].length; row++) {
				questStates[list][row] = in.readByte();
				int[][] needs = (int[][]) quests[list][row][7];
				for (int i = 0; i < needs.length; i++) {
					needs[i][3] = in.readShort();
				}
			}
		}
		for (int i = 0; i < entryFlags.length; i++) {
			entryFlags[i] = 0;
			setEntryFlag(i, in.readByte(), true);
		}
	}

	/**
	 * The hint of the first quest of list 1 in progress or with its objectives met, else null.
	 */
	public static String getHintText() {
		for (int row = 0; row < quests[0].length; row++) {
			if (questStates[0][row] == 2 || questStates[0][row] == 3) {
				return (String) quests[0][row][4];
			}
		}
		return null;
	}

	/**
	 * Global script n, run by the script command `1 n.
	 */
	public static String[][] getScript(int n) {
		return scripts[n];
	}

	public static String scenePath(int sceneId) {
		return scenePaths[sceneId];
	}

	/**
	 * The marker over an actor of this type in this scene: the state (1..3) of the first quest
	 * it starts there that is offered, in progress or ready to hand in, else 0.
	 */
	public static int getQuestMarker(int sceneId, byte typeId) {
		for (int list = 0; list < 2; list++) {
			for (int row = 0; row < quests[list].length; row++) {
				int state = questStates[list][row];
				if (state >= 1 && state <= 3 && String.valueOf(typeId).equals(quests[list][row][3])
						&& String.valueOf(sceneId).equals(quests[list][row][5])) {
					return state;
				}
			}
		}
		return 0;
	}

	public static String getMonsterName(int typeId) {
		return typeNames[typeId];
	}

	public static short[] monsterData(int typeId, int row) {
		return typeRows[typeId][row];
	}

	public static short[] attackInfo(int index) {
		return attacks[index];
	}

	public static CardInfo getCard(int id) {
		return cards[id];
	}

	/**
	 * The item's row. Items have one table, 1, the one every caller names.
	 */
	public static short[] getItemData(int id, int tableId) {
		return items[id];
	}

	public static String getItemName(int id) {
		return itemNames[id];
	}

	public static String getItemText(int id) {
		return itemTexts[id];
	}

	public static int getItemCount(int id) {
		return itemCounts[id];
	}

	/**
	 * Adds amount to the item's count (relative) or sets it. A count that falls to 0 or below
	 * becomes 0 and takes the item out of the player's list; the result tells whether it did.
	 */
	public static boolean changeItemCount(int id, int amount, boolean relative) {
		itemCounts[id] = relative ? itemCounts[id] + amount : amount;
		if (itemCounts[id] > 0) {
			return false;
		}
		itemCounts[id] = 0;
		return ((Actor) BattleScreen.actors.elementAt(0)).items.removeElement(new Integer(id));
	}

	public static int getEntryCount() {
		return entries.length;
	}

	public static boolean hasEntryFlag(int id, int flag) {
		return (entryFlags[id] & flag) != 0;
	}

	/**
	 * Sets or clears the flags of an achievement row. Setting flag 2 also makes the row the
	 * current tier of its counter in counterTiers.
	 */
	public static void setEntryFlag(int id, int flag, boolean on) {
		if (on) {
			entryFlags[id] |= flag;
		} else {
			entryFlags[id] &= ~flag;
		}
		for (int counter = 0; counter < counterTiers.length; counter++) {
			if (on && (flag & 2) != 0 && id >= counterTiers[counter][0] && id < counterTiers[counter][0] + counterTiers[counter][1]) {
				counterTiers[counter][2] = id - counterTiers[counter][0];
			}
		}
	}

	public static Object getEntryField(int id, int field) {
		return entries[id][field];
	}

	public static int getQuestCount(int list) {
		return quests[list - 1].length;
	}

	public static int getQuestState(int row, int list) {
		return questStates[list - 1][row];
	}

	public static Object getQuestField(int list, int row, int field) {
		return quests[list - 1][row][field];
	}

	/**
	 * Sets a quest's state. A quest that becomes completed (4) pays its rewards to the player.
	 */
	public final void setState(int row, int state, int list) {
		if (state == 4 && questStates[list - 1][row] != 4) {
			Actor player = (Actor) BattleScreen.actors.elementAt(0);
			int[][] rewards = (int[][]) quests[list - 1][row][8];
			for (int i = 0; i < rewards.length; i++) {
				switch (rewards[i][0]) {
				case 1:
					player.changeStat(false, true, 8, rewards[i][1]);
					break;
				case 2:
					player.changeStat(false, true, 7, rewards[i][1]);
					break;
				case 3:
					Screen.context.hud.execute(new String[][]{{"`78", "1", String.valueOf(rewards[i][1])}}, false);
					break;
				case 4:
					player.addItem(rewards[i][1], rewards[i][2], true);
					break;
				}
			}
		}
		questStates[list - 1][row] = state;
	}

	/**
	 * Counts amount towards the quest's requirements of type trigger (1 kill, 2 obtain) on id
	 * value, up to each target. True when one of them matched and all are now met.
	 */
	public static boolean checkTrigger(int list, int row, int trigger, int value, int amount) {
		int[][] needs = (int[][]) quests[list - 1][row][7];
		boolean matched = false;
		boolean met = true;
		for (int i = 0; i < needs.length; i++) {
			if (needs[i][0] == trigger && needs[i][1] == value) {
				needs[i][3] = Math.min(needs[i][3] + amount, needs[i][2]);
				matched = true;
			}
			if (needs[i][3] < needs[i][2]) {
				met = false;
			}
		}
		return matched && met;
	}
}
