package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of a scene: the player (controller "manual", keys from InputState), an enemy
 * ("enemy": walks up to the player and attacks in reach) or an NPC (any other controller: stands,
 * takes no part in fights and talks when the player presses FIRE/5 next to it). Built from one
 * actor record of /scene/N.sce, in the order of the constructor: kind (the type id), name, x, y
 * (the feet, world pixels), facing (0 up, 1 right, 2 down, 3 left), draw layer (0..5), id (0 is
 * the player), controller, the talk script, the defeat script (runs when its HP falls to 0),
 * visible (1), respawn delay in frames (-1 never), state (0 normal, 2 its attacks land on any
 * frame, 3 never stunned, 6 no AI; NPCs are always 7).
 * <p>
 * Its sprite is /sprite/NAME.sp2 with the images /sprite/NAME_i.png, NAME =
 * MainCanvas.findSpriteName(kind as text). Stage n of the sprite is action code n: code % 4 is
 * the facing; 0-3 stand, 4-7 walk, 12-15 hit reaction, 16-19 cast, 20 + 4 * stage + facing the
 * combo attacks (stages 0..3; enemies use stage 0), 36-39 die, 36 + 4 * kind + facing the effect
 * of a skill card of that kind (kinds 1, 2), 40-43 the shot of a ranged enemy, 48 the special
 * attack (screen-wide hit box). Skill and special stages play once with motion 0. Every
 * frame has item 0, the point over the head, and two boxes, relative to the feet: box 0 the body,
 * box 1 the attack box (width 0 when the frame deals no hit). A frame with an attack box is the
 * hit frame (frame event 4).
 * <p>
 * Data rows: DataLoader.monsterData(kind, 0) the stats {HP MP ATK DF INT WIS SP EXP money level
 * flinch knockback} (getStat ids 0..11; EXP and money are what a kill pays, the player's running
 * totals; flinch 0 = no hit reaction); row 1 the player's gain per level {HP MP ATK DF INT WIS SP
 * skill points}; row 2 {walk speed px/frame, sight px, reach x px, reach y px, frames between
 * attacks, shot speed px/frame (0 = melee), hitType, then up to four skill card ids it starts
 * with}. DataLoader.attackInfo(n), n = combo stage (enemies 0), 4 = the special attack:
 * {damage % of ATK, feet depth px a left/right hit may miss by, critical chance %, hit chance %}.
 * DataLoader.moveOffsets[facing * 4 + stage]: x,y of each frame of that attack (BattleScreen).
 * Item rows (getItemData): [2..8] added to stats 0..6 while worn, [2]/[3] HP/MP a potion
 * restores, [10] category (0..2 = equipment slot), [19] drain chance %, [20] drain rate %, [21]
 * stun chance %, [22] stun seconds of a worn item (bonus). Title rows (equipment[4],
 * getEntryField(id, 6)): {1 ATK %, 2 DF %, 3 SP, 4 INT, ...}.
 */
public final class Actor {

	/** When false, the next equip drops the item it replaces instead of putting it in the bag. */
	public static boolean keepReplacedItem = true;

	private static final int FOOT_H = 8;
	private static final int TALK_X = 48;
	private static final int TALK_Y = 32;
	private static final int[] CAST_KEYS = { InputState.NUM_1, InputState.NUM_3, InputState.NUM_7, InputState.NUM_9 };

	public int typeId;
	public String name;
	public int id;
	public int layer;
	public boolean visible;
	public boolean active = true;
	public boolean dead = false;
	public boolean attacking = false;
	public boolean casting = false;
	public boolean selected = false;
	public int targetIndex = -1;
	public int state;
	public int effectType = -1;
	public int effectFrame = 0;
	public int effectFrameCount = 0;
	public boolean hasEffect = false;
	public byte[] skills = new byte[4];
	public int[] slotIds = { 0, 1, 2, 3 };
	public int[] gauges = new int[4];
	public int skillPoints = 0;
	public int[] equipment = { -1, -1, -1, -1, -1 };
	public Vector items = new Vector();
	public Vector boundItems = new Vector();
	/** Special attack charges (key 0 / button B). */
	public int specialCharges = 0;
	/** [stat][0] current, [stat][1] base/max value. */
	public int[][] statusTable = new int[12][2];
	public boolean stunned = false;
	public int stunTimer = 0;
	public int stunDuration = 0;
	public int handledKey = -1;
	public int handledTime = -1;
	public boolean invulnerable = false;
	public int direction = 0;
	public int attackIndex = 0;
	/** Combo presses queued for attack stages 0..3. */
	public int[] comboQueued = new int[4];
	public int skillEffectId = -1;
	public int respawnTimer = 0;
	public int respawnDelay;
	public int spawnX;
	public int spawnY;
	public boolean hitReacted = false;
	public int hitType;
	/** Settings.pending's "-1" entry, kept in the save; -1 when there is none. */
	public int savedVar = -1;

	private MainCanvas context;
	private boolean manual;
	private boolean enemy;
	private String spriteName;
	private Scene sprite;
	private short[] behaviour;
	private String[][] talkScript;
	private String[][] defeatScript;
	private int x;
	private int y;
	private int moveX;
	private int moveY;
	private int facing;
	private int code;
	private int actionCount = 0;
	private int cooldown = 0;
	private int ticks = 0;
	private int baseState;
	private int bodyX;
	private int bodyY;
	private int bodyW;
	private int bodyH;
	private Region lastRegion = null;
	private boolean actionPressed = false;
	private boolean pendingSpecial = false;

	public Actor(MainCanvas context, int kind, String name, int x, int y, short facing, short layer, short id,
			String controller, ActorTracker tracker, String[][] talkScript, String[][] defeatScript,
			boolean visible, int respawnDelay, int state) {
		this.context = context;
		this.typeId = kind;
		this.name = name;
		this.x = this.spawnX = x;
		this.y = this.spawnY = y;
		this.layer = layer;
		this.id = id;
		this.manual = controller.equals("manual");
		this.enemy = controller.equals("enemy");
		this.talkScript = talkScript;
		this.defeatScript = defeatScript;
		this.visible = visible;
		this.respawnDelay = respawnDelay;
		this.state = this.baseState = this.manual || this.enemy ? state : 7;
		short[] stats = DataLoader.monsterData(kind, 0);
		for (int i = 0; i < 12; i++) {
			this.statusTable[i][0] = this.statusTable[i][1] = stats[i];
		}
		this.behaviour = DataLoader.monsterData(kind, 2);
		this.hitType = this.behaviour[6];
		for (int i = 7; i < this.behaviour.length && i < 11; i++) {
			this.skills[i - 7] = (byte) this.behaviour[i];
			CardInfo card = DataLoader.getCard(this.behaviour[i]);
			if (card.kind == 0) {
				addBonus(new int[] { card.bonus0, card.bonus1, card.bonus2, card.bonus3, card.bonus4, card.bonus5, card.bonus6 }, 0, 1);
			}
		}
		this.statusTable[0][0] = this.statusTable[0][1];
		this.statusTable[1][0] = this.statusTable[1][1];
		this.spriteName = MainCanvas.findSpriteName(String.valueOf(kind));
		this.sprite = loadSprite();
		this.sprite.setStage(0);
		this.bodyX = this.sprite.rectX(0, 0);
		this.bodyY = this.sprite.rectY(0, 0);
		this.bodyW = this.sprite.rectWidth(0, 0);
		this.bodyH = this.sprite.rectHeight(0, 0);
		setState(facing);
	}

	// A new Scene of this actor's sprite (its own, a shot's or a skill's).
	private Scene loadSprite() {
		try {
			return new Scene("/sprite/" + this.spriteName + ".sp2", "/sprite/" + this.spriteName);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	// Starts an action: a new input time, and no hit handled in it yet.
	private void setAction(int action) {
		this.code = action;
		this.actionCount++;
		this.handledKey = -1;
		this.sprite.setStage(action);
	}

	public short getCode() {
		return (short) this.code;
	}

	public int inputTime() {
		return this.actionCount;
	}

	/** Stands facing facing (0..3), ending any attack, cast and queued combo. */
	public void setState(int facing) {
		this.facing = facing & 3;
		this.attacking = false;
		this.casting = false;
		this.attackIndex = 0;
		for (int i = 0; i < 4; i++) {
			this.comboQueued[i] = 0;
		}
		setAction(this.facing);
	}

	public void playAnimation(int action, int facing) {
		this.facing = facing;
		this.attacking = false;
		this.casting = false;
		setAction(action);
	}

	/** After a revive or a refill: back in play, standing. */
	public void refresh() {
		this.state = this.baseState;
		this.stunned = false;
		this.hitReacted = false;
		setState(this.facing);
	}

	public void release() {
		this.sprite.release();
	}

	public short getX() {
		return (short) this.x;
	}

	public short getY() {
		return (short) this.y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void move(int dx, int dy) {
		this.x += dx;
		this.y += dy;
	}

	/** Left of the body box (box 0 of the first standing frame). */
	public int originX() {
		return this.x + this.bodyX;
	}

	/** Top of the body box: of the current frame if current, else of the first standing frame. */
	public int originY(boolean current) {
		return this.y + (current ? this.sprite.rectY(frameIndex(), 0) : this.bodyY);
	}

	public short sizeX() {
		return (short) this.bodyW;
	}

	public short sizeY(boolean current) {
		return (short) (current ? this.sprite.rectHeight(frameIndex(), 0) : this.bodyH);
	}

	public int frameIndex() {
		return this.sprite.selectedIndex();
	}

	public int frameCount() {
		return this.sprite.frameCount();
	}

	/** World position of item point of a frame of the current action. */
	public int[] framePoint(int frame, int point) {
		return new int[] { this.x + this.sprite.itemX(frame, point), this.y + this.sprite.itemY(frame, point) };
	}

	public int frameEventCount(boolean side) {
		return this.sprite.rectWidth(frameIndex(), 1) > 0 ? 1 : 0;
	}

	/** The only frame event is 4, the hit frame. */
	public int frameEvent(int index, boolean side) {
		return 4;
	}

	public boolean animationDone() {
		return this.sprite.isFinished();
	}

	public void animate() {
		this.sprite.tick();
	}

	public int getStat(int stat, boolean current) {
		return this.statusTable[stat][current ? 0 : 1];
	}

	/**
	 * Sets or adds to the current or the base value. Current HP and MP stay within 0 and the
	 * maximum; HP reaching 0 starts the dying state 5 and the defeat script, a refill ends it.
	 * EXP added to the player may raise its level; the player's money feeds achievement counter 2.
	 */
	public void changeStat(boolean current, boolean add, int stat, int value) {
		int[] values = this.statusTable[stat];
		int slot = current ? 0 : 1;
		values[slot] = add ? values[slot] + value : value;
		if (stat < 2) {
			values[0] = Math.max(0, Math.min(values[0], values[1]));
		}
		if (stat == 0 && values[0] == 0 && this.state != 5) {
			this.state = 5;
			playAnimation(36 + this.facing, this.facing);
			if (this.defeatScript != null) {
				this.context.hud.execute(this.defeatScript, false);
			}
		} else if (stat == 0 && values[0] > 0 && this.state == 5) {
			refresh();
		}
		if (stat == 7 && !current) {
			levelUp();
		}
		if (stat == 8 && this.manual) {
			BattleScreen.addAchievementProgress(2, 0);
		}
	}

	private void levelUp() {
		short[] gain = DataLoader.monsterData(this.typeId, 1);
		int[] exp = this.statusTable[7];
		int[] level = this.statusTable[9];
		while (gain != null && level[1] < UiLayout.sMaxLevel && exp[1] >= UiLayout.levelCaps[level[1]]) {
			exp[1] -= UiLayout.levelCaps[level[1]];
			level[0] = ++level[1];
			for (int i = 0; i < 7; i++) {
				this.statusTable[i][0] += gain[i];
				this.statusTable[i][1] += gain[i];
			}
			this.statusTable[0][0] = this.statusTable[0][1];
			this.statusTable[1][0] = this.statusTable[1][1];
			this.skillPoints += gain[7];
			this.context.hud.execute(new String[][] { { "`20", "\u7b49\u7ea7\u63d0\u5347\uff01" } }, true);
		}
		if (level[1] >= UiLayout.sMaxLevel && exp[1] > UiLayout.levelCaps[level[1] - 1]) {
			exp[1] = UiLayout.levelCaps[level[1] - 1];
		}
	}

	// Adds sign * values[from + s] to the base of stats 0..6.
	private void addBonus(int[] values, int from, int sign) {
		for (int s = 0; s < 7; s++) {
			changeStat(false, true, s, sign * values[from + s]);
		}
	}

	private static int[] widen(short[] row) {
		int[] values = new int[row.length];
		for (int i = 0; i < row.length; i++) {
			values[i] = row[i];
		}
		return values;
	}

	/** Drain chance %, drain rate %, stun chance %, stun seconds (i = 0..3) of the worn items. */
	public int bonus(int i) {
		int sum = 0;
		for (int slot = 0; slot < 3; slot++) {
			if (this.equipment[slot] != -1) {
				sum += DataLoader.getItemData(this.equipment[slot], 1)[19 + i];
			}
		}
		return sum;
	}

	// The title's bonus of this kind (its {kind, value} rows), 0 without a title.
	private int titleBonus(int kind) {
		int value = 0;
		if (this.equipment[4] != -1) {
			String[][] rows = (String[][]) DataLoader.getEntryField(this.equipment[4], 6);
			for (int i = 0; i < rows.length; i++) {
				if (Integer.parseInt(rows[i][0]) == kind) {
					value = Integer.parseInt(rows[i][1]);
				}
			}
		}
		return value;
	}

	/** A potion: restores its HP ([2]) and MP ([3]) and takes one from its count. */
	public void useItem(int itemId) {
		short[] row = DataLoader.getItemData(itemId, 1);
		changeStat(true, true, 0, row[2]);
		changeStat(true, true, 1, row[3]);
		DataLoader.changeItemCount(itemId, -1, true);
	}

	/** Adds count (relative) or sets the count of an item, listing it in the bag. */
	public void addItem(int itemId, int count, boolean relative) {
		DataLoader.changeItemCount(itemId, count, relative);
		Integer key = new Integer(itemId);
		if (!this.items.contains(key)) {
			this.items.addElement(key);
		}
	}

	/**
	 * Wears an item (its count already taken) in the slot of its category, swapping the bonuses;
	 * the replaced item goes back to the bag unless keepReplacedItem was cleared. An item that is
	 * not equipment goes back to the bag. True when the bag's list changed.
	 */
	public boolean equip(int itemId) {
		short[] row = DataLoader.getItemData(itemId, 1);
		int slot = row[10];
		boolean changed = false;
		if (slot > 2) {
			changed = !this.items.contains(new Integer(itemId));
			addItem(itemId, 1, true);
			return changed;
		}
		int old = this.equipment[slot];
		if (old != -1) {
			addBonus(widen(DataLoader.getItemData(old, 1)), 2, -1);
			if (keepReplacedItem) {
				changed = !this.items.contains(new Integer(old));
				addItem(old, 1, true);
			}
		}
		this.equipment[slot] = itemId;
		addBonus(widen(row), 2, 1);
		if (!this.boundItems.contains(String.valueOf(itemId))) {
			this.boundItems.addElement(String.valueOf(itemId));
		}
		keepReplacedItem = true;
		return changed;
	}

	/** One frame of decisions: the player's keys, an enemy's chase and attack, an NPC stands. */
	public void think() {
		this.moveX = 0;
		this.moveY = 0;
		if (++this.ticks % UiLayout.sFramesPerSecond == 0) {
			for (int k = 0; k < 4; k++) {
				CardInfo card = card(k);
				if (card != null && card.kind != 0 && this.gauges[k] < card.cost) {
					this.gauges[k]++;
				}
			}
		}
		if (this.hitReacted) {
			if (this.code >= 12 && !animationDone()) {
				return;
			}
			this.hitReacted = false;
			setState(this.facing);
		}
		if (this.state == 5 || this.state == 7 || this.stunned || this.casting) {
			return;
		}
		if (this.attacking) {
			if (this.manual && pressed(InputState.FIRE | InputState.NUM_5, InputState.FIRE) && this.attackIndex < 3) {
				this.comboQueued[this.attackIndex + 1] = 1;
			}
			return;
		}
		if (this.code >= 12) {
			// A one-shot action has ended: the queued combo stage, else standing.
			if (this.code >= 20 && this.code < 36 && this.attackIndex < 3 && this.comboQueued[this.attackIndex + 1] != 0) {
				startAttack(this.attackIndex + 1);
				return;
			}
			setState(this.facing);
			this.cooldown = this.behaviour[4];
		}
		if (this.cooldown > 0) {
			this.cooldown--;
		}
		if (this.targetIndex >= 0 && ((Actor) BattleScreen.actors.elementAt(this.targetIndex)).dead) {
			((Actor) BattleScreen.actors.elementAt(this.targetIndex)).selected = false;
			this.targetIndex = -1;
		}
		if (!this.context.hud.isReady() || !(this.manual || this.enemy) || this.state == 6) {
			// A script holds every actor; NPCs and state 6 keep standing.
			stand();
		} else if (this.manual) {
			playerThink();
		} else {
			enemyThink();
		}
	}

	private void stand() {
		if (this.code != this.facing) {
			setState(this.facing);
		}
	}

	// A key pressed this frame, or a tap on its button: markTap holds the tapped key until the
	// pointer's release, after the next frame's latch has dropped the press; the tap acts once.
	private static boolean pressed(int keys, int tap) {
		return InputState.isPressed(keys) || InputState.isHeld(tap) && InputState.consumeTap(tap);
	}

	private void playerThink() {
		if (pressed(InputState.NUM_0, InputState.NUM_0)) {
			special();
			return;
		}
		for (int k = 0; k < 4; k++) {
			if (pressed(CAST_KEYS[k], CAST_KEYS[k]) && cast(k)) {
				return;
			}
		}
		if (pressed(InputState.FIRE | InputState.NUM_5, InputState.FIRE)) {
			this.actionPressed = true;
			BattleScreen.regionCheckPending = true;
			if (!talk()) {
				startAttack(0);
			}
			return;
		}
		int dx = InputState.isHeld(InputState.LEFT | InputState.NUM_4) ? -1 : InputState.isHeld(InputState.RIGHT | InputState.NUM_6) ? 1 : 0;
		int dy = InputState.isHeld(InputState.UP | InputState.NUM_2) ? -1 : InputState.isHeld(InputState.DOWN | InputState.NUM_8) ? 1 : 0;
		if (dx == 0 && dy == 0) {
			stand();
		} else {
			walk(dx, dy);
		}
	}

	// Goes for the tracked player: attacks in reach, else walks nearer; stands out of sight.
	private void enemyThink() {
		Actor player = ActorTracker.target;
		if (player == null || player.dead || !player.visible || player.state == 5 || player.state == 7) {
			stand();
			return;
		}
		int dx = player.x - this.x;
		int dy = player.y - this.y;
		if (Math.abs(dx) > this.behaviour[1] || Math.abs(dy) > this.behaviour[1]) {
			stand();
			return;
		}
		if (Math.abs(dx) <= this.behaviour[2] && Math.abs(dy) <= this.behaviour[3]) {
			this.facing = dx < 0 ? 3 : 1;
			if (this.cooldown > 0) {
				stand();
			} else if (!cast(0)) {
				startAttack(0);
			}
			return;
		}
		walk(Math.abs(dx) > this.behaviour[2] ? (dx < 0 ? -1 : 1) : 0, Math.abs(dy) > this.behaviour[3] ? (dy < 0 ? -1 : 1) : 0);
	}

	private void walk(int dx, int dy) {
		int facing = dx > 0 ? 1 : dx < 0 ? 3 : dy < 0 ? 0 : 2;
		this.moveX = dx * this.behaviour[0];
		this.moveY = dy * this.behaviour[0];
		this.direction = 4 + facing;
		if (this.code != 4 + facing) {
			this.facing = facing;
			setAction(4 + facing);
		}
	}

	private void startAttack(int stage) {
		this.attackIndex = stage;
		for (int i = 0; i < 4; i++) {
			this.comboQueued[i] = 0;
		}
		this.attacking = true;
		setAction(20 + 4 * stage + this.facing);
	}

	// The card in skill slot k, null when the slot is empty.
	private CardInfo card(int k) {
		return this.slotIds[k] < 0 || this.skills[this.slotIds[k]] <= 0 ? null : DataLoader.getCard(this.skills[this.slotIds[k]]);
	}

	// Casts the skill of slot k when its gauge is full and 5 MP per cost point are left.
	private boolean cast(int k) {
		CardInfo card = card(k);
		if (card == null || card.kind == 0 || this.gauges[k] < card.cost || this.statusTable[1][0] < card.cost * 5) {
			return false;
		}
		this.gauges[k] = 0;
		changeStat(true, true, 1, -card.cost * 5);
		this.skillEffectId = this.skills[this.slotIds[k]];
		this.casting = true;
		setAction(16 + this.facing);
		return true;
	}

	// Key 0: the special attack (stage 48, screen-wide) for one charge.
	private void special() {
		if (this.specialCharges <= 0) {
			this.context.hud.execute(new String[][] { { "`20", "\u5fc5\u6740\u6570\u91cf\u4e0d\u591f" } }, true);
			return;
		}
		this.specialCharges--;
		this.casting = true;
		setAction(16 + this.facing);
		this.pendingSpecial = true;
		this.skillEffectId = 0;
	}

	// Runs the talk script of an actor next to the player, which turns to the player.
	private boolean talk() {
		for (int i = 0; i < BattleScreen.actors.size(); i++) {
			Actor other = (Actor) BattleScreen.actors.elementAt(i);
			if (other != this && other.talkScript != null && other.visible && other.active && !other.dead
					&& Math.abs(other.x - this.x) <= TALK_X && Math.abs(other.y - this.y) <= TALK_Y) {
				other.setState(this.x < other.x ? 3 : 1);
				this.context.hud.execute(other.talkScript, false);
				return true;
			}
		}
		return false;
	}

	/** Starts the pending skill (skillEffectId) or special attack as a SkillEffect. */
	public void castSkill(Vector skillEffects) {
		int stage;
		int damage;
		if (this.pendingSpecial) {
			this.pendingSpecial = false;
			stage = 48;
			damage = getStat(2, false) * DataLoader.attackInfo(4)[0] / 100;
		} else {
			CardInfo card = DataLoader.getCard(this.skillEffectId);
			stage = 36 + 4 * card.kind + this.facing;
			damage = (getStat(4, false) + titleBonus(4)) * (2 + card.level);
		}
		this.skillEffectId = -1;
		skillEffects.addElement(new SkillEffect(this, loadSprite(), stage, this.x, this.y, this.manual ? 1 : 0, damage));
	}

	/**
	 * One hit of the current attack on target (once per attack action). A ranged actor fires a
	 * Projectile instead (result -1). Otherwise the attack box (or, on a frame without one, the
	 * reach of row 2) must meet the target's body, then the hit roll; the damage has bit 28 set
	 * on a critical hit. -1 is a miss.
	 */
	public int attack(Actor target, short[] info, Vector projectiles) {
		this.handledKey = this.code;
		this.handledTime = this.actionCount;
		if (this.behaviour[5] > 0) {
			Scene shot = loadSprite();
			shot.setStage(40 + this.facing);
			projectiles.addElement(new Projectile(shot, this.x, this.y + this.bodyY + this.bodyH / 2, target,
					damage(target, info), this.behaviour[5]));
			return -1;
		}
		int frame = frameIndex();
		int width = this.sprite.rectWidth(frame, 1);
		boolean reached = width > 0
				? DrawUtil.rectsOverlap(this.x + this.sprite.rectX(frame, 1), this.y + this.sprite.rectY(frame, 1), width,
						this.sprite.rectHeight(frame, 1), target.originX(), target.originY(true), target.sizeX(), target.sizeY(true))
				: Math.abs(target.x - this.x) <= this.behaviour[2] && Math.abs(target.y - this.y) <= this.behaviour[3];
		if (!reached || this.facing % 2 == 1 && Math.abs(target.y - this.y) > info[1]
				|| DrawUtil.randomInt(0, 99) >= info[3] + getStat(6, false) + titleBonus(3) - target.getStat(6, false) - target.titleBonus(3)) {
			return -1;
		}
		if (this.manual) {
			if (this.targetIndex >= 0) {
				((Actor) BattleScreen.actors.elementAt(this.targetIndex)).selected = false;
			}
			target.selected = true;
			this.targetIndex = BattleScreen.actors.indexOf(target);
		}
		return damage(target, info);
	}

	// ATK (with the title's %) times info[0] %, less half the target's DF, 90..110 %; critical x1.5.
	private int damage(Actor target, short[] info) {
		int attack = getStat(2, false) * (100 + titleBonus(1)) / 100;
		int defence = target.getStat(3, false) * (100 + target.titleBonus(2)) / 100;
		int damage = Math.max(1, (attack * info[0] / 100 - defence / 2) * DrawUtil.randomInt(90, 110) / 100);
		if (DrawUtil.randomInt(0, 99) < info[2]) {
			return damage * 3 / 2 | 1 << 28;
		}
		return damage;
	}

	/** True when the feet box does not meet the rectangle. */
	public boolean clearOf(int x, int y, int w, int h) {
		return !DrawUtil.rectsOverlap(this.x - this.bodyW / 4, this.y - FOOT_H, this.bodyW / 2, FOOT_H, x, y, w, h);
	}

	/**
	 * Cancels each axis of this frame's move that would take the feet into a visible obstacle or
	 * another actor's feet (a move out of an overlap is allowed).
	 */
	public void collide(Vector actors, byte[] obstacles) {
		if (this.moveX != 0 && blocked(actors, obstacles, this.moveX, 0)) {
			this.moveX = 0;
		}
		if (this.moveY != 0 && blocked(actors, obstacles, 0, this.moveY)) {
			this.moveY = 0;
		}
	}

	private boolean blocked(Vector actors, byte[] obstacles, int dx, int dy) {
		Level level = this.context.level;
		for (int i = 0; i < obstacles.length; i++) {
			int o = obstacles[i] & 0xFF;
			int ox = level.obstacleX(o);
			int oy = level.obstacleY(o);
			int ow = level.obstacleWidth(o);
			int oh = level.obstacleHeight(o);
			if (!clearOf(ox - dx, oy - dy, ow, oh) && clearOf(ox, oy, ow, oh)) {
				return true;
			}
		}
		for (int i = 0; i < actors.size(); i++) {
			Actor other = (Actor) actors.elementAt(i);
			if (other != this && other.visible && other.active && !other.dead) {
				int ox = other.x - other.bodyW / 4;
				int oy = other.y - FOOT_H;
				if (!clearOf(ox - dx, oy - dy, other.bodyW / 2, FOOT_H) && clearOf(ox, oy, other.bodyW / 2, FOOT_H)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Makes this frame's move, kept on the map; a player's move asks for the region check. */
	public void step() {
		if (this.moveX == 0 && this.moveY == 0) {
			return;
		}
		Level level = this.context.level;
		this.x = Math.max(0, Math.min(level.mapWidth, this.x + this.moveX));
		this.y = Math.max(0, Math.min(level.mapHeight, this.y + this.moveY));
		if (this.manual) {
			BattleScreen.regionCheckPending = true;
		}
	}

	/**
	 * The script of the region the feet stand in, when it fires now: a layer 0 region on the step
	 * that enters it, another layer when FIRE/5 was pressed. null otherwise.
	 */
	public String[][] eventDialog(Vector regions) {
		Region found = null;
		for (int i = 0; i < regions.size() && found == null; i++) {
			Region region = (Region) regions.elementAt(i);
			if (this.x >= region.left && this.x < region.right && this.y >= region.top && this.y < region.bottom) {
				found = region;
			}
		}
		boolean entered = found != this.lastRegion;
		boolean pressed = this.actionPressed;
		this.lastRegion = found;
		this.actionPressed = false;
		if (found == null || found.kind == 2 || (found.layer == 0 ? !entered : !pressed)) {
			return null;
		}
		if (found.kind == 1) {
			found.kind = 2;
		}
		return found.script;
	}

	/** Draws the sprite at the feet, and the marker animation (effectType) over the head. */
	public void draw(Graphics g, int camX, int camY) {
		this.sprite.setCenter(this.x, this.y);
		this.sprite.draw(g, camX, camY);
		if (this.hasEffect) {
			// The shared marker sprite is wound effectFrame ticks into the stage; the count restarts
			// when the stage comes back round to its first frame.
			Scene marker = BattleScreen.markerSprite;
			marker.setStage(this.effectType);
			for (int i = 0; i < this.effectFrame; i++) {
				marker.tick();
			}
			int[] point = framePoint(frameCount() - 1, 0);
			marker.setCenter(point[0], point[1]);
			marker.draw(g, camX, camY);
			int shown = marker.selectedIndex();
			marker.tick();
			this.effectFrame = shown == this.effectFrameCount - 1 && marker.selectedIndex() == 0 ? 0 : this.effectFrame + 1;
		}
	}

	/** Stores a value under key in Settings.pending (the save keeps the "-1" entry). */
	public void setVar(String key, String value) {
		Settings.pending.put(key, value);
	}

	/** The player's state, read back by load. */
	public void save(DataOutputStream out) throws IOException {
		out.writeShort(this.x);
		out.writeShort(this.y);
		out.writeByte(this.facing);
		for (int i = 0; i < 12; i++) {
			out.writeInt(this.statusTable[i][0]);
			out.writeInt(this.statusTable[i][1]);
		}
		out.writeInt(this.skillPoints);
		out.writeInt(this.specialCharges);
		out.write(this.skills);
		for (int i = 0; i < 5; i++) {
			out.writeInt(this.equipment[i]);
		}
		out.writeInt(this.items.size());
		for (int i = 0; i < this.items.size(); i++) {
			out.writeInt(((Integer) this.items.elementAt(i)).intValue());
		}
		out.writeInt(this.boundItems.size());
		for (int i = 0; i < this.boundItems.size(); i++) {
			out.writeUTF((String) this.boundItems.elementAt(i));
		}
		Object value = Settings.pending.get("-1");
		out.writeInt(value == null ? -1 : Integer.parseInt(value.toString()));
	}

	public void load(DataInputStream in) throws IOException {
		this.x = in.readShort();
		this.y = in.readShort();
		int facing = in.readByte();
		for (int i = 0; i < 12; i++) {
			this.statusTable[i][0] = in.readInt();
			this.statusTable[i][1] = in.readInt();
		}
		this.skillPoints = in.readInt();
		this.specialCharges = in.readInt();
		in.readFully(this.skills);
		for (int i = 0; i < 5; i++) {
			this.equipment[i] = in.readInt();
		}
		this.items.removeAllElements();
		for (int i = in.readInt(); i > 0; i--) {
			this.items.addElement(new Integer(in.readInt()));
		}
		this.boundItems.removeAllElements();
		for (int i = in.readInt(); i > 0; i--) {
			this.boundItems.addElement(in.readUTF());
		}
		this.savedVar = in.readInt();
		setState(facing);
	}
}
