package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Battle screen; update() advances one frame. State 0 runs the whole simulation, state 1 only the
 * pause panel, and any other state does nothing.
 */
public final class BattleScreen implements Screen {
    private static final byte[][] DIRECTIONS = {
            {1, -2},
            {1, -2},
            {1, -2},
            {1, -2},
            {0, -2},
            {0, -1},
            {0, -1},
            {-1, -1},
            {-1, 0},
            {0, 0},
            {0, 0}};
    public static Panel currentPanel;
    /**
     * Hit marks are dropped once age / 4 reaches this value, and age grows by one per frame, so a
     * mark lives 4 × hitMarkDuration frames. For example, 3 gives 12 frames.
     */
    private static int hitMarkDuration;
    public static Vector globalList = new Vector<>();
    /**
     * Element 0 is always read as the player, so it must exist before update() runs, because the
     * player is fetched before any size check.
     */
    public static Vector actors = new Vector<>();
    private Vector sceneObjects = new Vector<>();
    private Vector sceneMarkers = new Vector<>();
    private Vector events = new Vector<>();
    private Vector projectiles = new Vector<>();
    private Vector skillEffects = new Vector<>();
    private Vector drops = new Vector<>();
    private Vector hitMarks = new Vector<>();
    private Util util = new Util();
    private Overlay overlay = null;
    public byte mode = 0;
    public static int[] rewardCounts = new int[4];
    public Scene scene = null;
    private Image[][] imageSets = null;
    public Image backgroundImage = null;
    private Image frameImage = null;
    private Image panelImage = null;
    public short[] layoutData = null;
    public static int[] slotValues = new int[9];
    private int counter = 0;
    public int selection = 0;
    public boolean enabled = false;
    public boolean visible = true;
    public static int[] statValues = new int[3];
    /**
     * Actors whose id appears here are skipped completely: no animation, AI, attacks or damage.
     * null means no exclusions.
     */
    public short[] excludedActorIds = null;
    public String[] saveSlotLabels = {"\u65e0\u5b58\u6863", "\u65e0\u5b58\u6863"};
    MessageLog messageLog = null;
    private Panel statusPanel = null;
    public Panel menuPanel = null;
    private static boolean initialized;
    private Vector pendingList = new Vector<>();
    public Panel pausePanel = null;
    public static Panel sharedPanel = null;
    /**
     * 0 runs the battle simulation, 1 updates only the pause panel, and other values do nothing in
     * update().
     */
    private int state = 0;
    private int spawnX = 0;
    private int spawnY = 0;
    private int timer = 0;
    private int ticks = 0;
    private Image iconImage = null;
    private Image cursorImage = null;
    private Image barImage = null;
    private Image buttonImage = null;
    private Image markImage = null;
    public static int frameCount;
    public static int initialValue = 81;
    public Cutscene cutscene = null;
    /**
     * When true, the low-health item use and refreshTaskState are skipped after the player takes
     * damage.
     */
    public static boolean deathCheckDisabled = false;
    /**
     * Read while the player is dead and while an action is pending. Only the value 1 takes the
     * success branches.
     */
    public static int smsResult = 0;
    /**
     * One-shot flag. It is cleared after its outcome dialogs are shown, and actionIndex2 selects
     * which outcome.
     */
    private static boolean isActionPending = false;
    /**
     * One-shot flag. It is cleared the first frame it is seen in state 0, whether or not a dialog
     * is produced.
     */
    public static boolean showEventDialog = false;
    private int actionIndex2 = 0;

    /**
     * Runs once per frame. A cutscene preempts everything, then the dead-player and pending-action
     * results are handled, then the per-state logic runs.
     */
    public final void update() {
        // While a cutscene runs, nothing else in the battle advances. The frame on which it
        // finishes is also consumed without simulation.
        if (cutscene != null) {
            cutscene.update();
            if (cutscene.finished) {
                cutscene = null;
                // A redraw is requested only if the battle itself is in state 0 when the cutscene
                // ends.
                if (state == 0) {
                    Engine.redraw = true;
                }
            }
            return;
        }
        Actor player;
        if ((player = (Actor) actors.elementAt(0)).dead) {
            // While the context is in state 7, update returns every frame, so the smsResult
            // outcome is applied only after it leaves that state.
            if (Screen.context.state == 7) {
                return;
            }
            if (smsResult == 1) {
                Screen.context.dialogs.show(new String[][]{{"`20",
                        "\u77ed\u4fe1\u53d1\u9001\u6210\u529f\\n\u5efa\u8bae\u60a8\u7acb\u523b\u5b58\u6863\\n\u4ee5\u9632\u6570\u636e\u4e22\u5931\u3002"}},
                        false);
                // Stats 0 and 1 are restored from the values getStat returns with false before the
                // dead flag is cleared, so the player never becomes live with the old values.
                player.changeStat(true, false, 0, player.getStat(0, false));
                player.changeStat(true, false, 1, player.getStat(1, false));
                Screen.context.dialogs.show(new String[][]{{"`92", "3"}}, false);
                player.dead = false;
                player.refresh();
            } else {
                // There is no return after the reset, so the rest of update still runs this frame.
                Screen.context.dialogs.show(new String[][]{{"`20",
                        "\u77ed\u4fe1\u672a\u53d1\u9001\\n\u6e38\u620f\u5373\u5c06\u9000\u51fa"}}, true);
                Screen.context.dialogs.flush();
                Screen.context.ui.open("UI_0");
                Screen.context.world.reset();
            }
        }
        // Uses the same context state 7 gate as the dead-player branch above.
        if (isActionPending) {
            if (Screen.context.state == 7) {
                return;
            }
            if (smsResult == 1) {
                switch (actionIndex2) {
                    case 0:
                        {
                            Screen.context.dialogs.show(new String[][]{{"`20", "\u83b7\u5f9750000\u4e24"}}, false);
                            // Adds 50000 to stat 8, the same stat the kill rewards below add to.
                            player.changeStat(false, true, 8, 50000);
                            break;
                        }
                    case 1:
                        {
                            Screen.context.dialogs.show(new String[][]{{"`92", "10"}}, false);
                            Screen.context.dialogs.show(new String[][]{{"`20",
                                    "\u83b7\u5f97\u9f99\u817e\u4e5d\u5929\u5fc5\u6740\u70b9\\n10\u70b9"}}, false);
                            break;
                        }
                    case 2:
                        {
                            Screen.context.dialogs.show(new String[][]{{"`78", "1", "30"}}, false);
                            Screen.context.dialogs.show(new String[][]{{"`20", "\u83b7\u5f9730\u70b9\u81f3\u60c5\u4e4b\u5fc3"}}, false);
                            break;
                        }
                    default:
                        break;
                }
            } else {
                // The failure branch only shows a message and changes no stats.
                switch (actionIndex2) {
                    case 0:
                        {
                            Screen.context.dialogs.show(new String[][]{{"`20", "\u91d1\u94b1\u4e0d\u8db3\u3002"}}, false);
                            break;
                        }
                    case 1:
                        {
                            Screen.context.dialogs.show(new String[][]{{"`20", "\u5fc5\u6740\u6570\u91cf\u4e0d\u591f"}}, false);
                            break;
                        }
                    case 2:
                        {
                            Screen.context.dialogs.show(new String[][]{{"`20", "\u81f3\u60c5\u4e4b\u5fc3\u4e0d\u8db3\u3002"}}, false);
                            break;
                        }
                    default:
                        break;
                }
            }
            // Cleared after either branch, so each pending action is reported once. An index
            // outside 0 to 2 shows nothing but is still cleared.
            isActionPending = false;
        }
        switch (state) {
            case 0:
                {
                    // With no actors, the frame ends before the drops, projectiles and panels are
                    // updated.
                    if (actors.size() == 0) {
                        return;
                    }
                    // The flag is consumed even when the player's id is not 0 or eventDialog
                    // returns null.
                    if (showEventDialog && actors.size() != 0) {
                        showEventDialog = false;
                        String[][] dialog;
                        if (player.id == 0 && (dialog = player.eventDialog(events)) != null) {
                            Screen.context.dialogs.show(dialog, false);
                        }
                    }
                    // Indices of the obstacles that lie inside the visible screen area
                    byte[] visibleBuffer = new byte[100];
                    // The buffer holds at most 100 visible obstacles, and indices are stored as
                    // bytes, so only obstacle indices 0 to 127 keep their value.
                    int visibleCount = 0;
                    for (int index = 0; index < Screen.context.world.obstacles.size(); index++) {
                        if (Util.intersects(Screen.context.world.obstacleX(index), Screen.context.world.obstacleY(index),
                                Screen.context.world.obstacleWidth(index), Screen.context.world.obstacleHeight(index),
                                Screen.context.world.cameraX, Screen.context.world.cameraY, Config.screenWidth,
                                Config.screenHeight)) {
                            visibleBuffer[visibleCount] = (byte) index;
                            visibleCount++;
                        }
                    }
                    // Copied to an exact-length array so later loops can use
                    // visibleObstacles.length.
                    byte[] visibleObstacles = new byte[visibleCount];
                    for (int index = 0; index < visibleCount; index++) {
                        visibleObstacles[index] = visibleBuffer[index];
                    }
                    // Drops fly towards the player and are collected on arrival
                    for (int index = 0; index < drops.size(); index++) {
                        Drop drop = (Drop) drops.elementAt(index);
                        Actor target;
                        boolean reached;
                        // A drop counts as reached only on exact coordinate equality, so it is
                        // collected on the frame after it lands on the player.
                        if ((target = (Actor) actors.elementAt(0)).getX() == drop.x && target.getY() == drop.y) {
                            reached = true;
                        } else {
                            int dropX = drop.x;
                            int dropY = drop.y;
                            short targetX = target.getX();
                            short targetY = target.getY();
                            int distX = Math.abs(dropX - targetX);
                            int distY = Math.abs(dropY - targetY);
                            int steps;
                            // steps is the whole-unit distance divided by 6, with a minimum of 1,
                            // so a drop closes about 6 units per frame. For example, dx 30 and dy
                            // 40 give a distance of 50, 8 steps and a move of (3, 5). Any distance
                            // under 12 gives 1 step, so the drop jumps straight onto the player.
                            if ((steps = FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(distX * distX + distY * distY))) / 6) == 0) {
                                steps = 1;
                            }
                            int stepX = distX / steps;
                            int stepY = distY / steps;
                            int moveX = dropX > targetX ? -stepX : stepX;
                            int moveY = dropY > targetY ? -stepY : stepY;
                            drop.x += moveX;
                            drop.y += moveY;
                            reached = false;
                        }
                        if (reached) {
                            // Drops with itemId -1 are removed on arrival with no message and no
                            // item.
                            if (drop.itemId != -1) {
                                messageLog.add(new StringBuffer().append("\u83b7\u5f97\uff1a").append(formatName(drop.itemId)).toString());
                                player.addItem(drop.itemId, 1, true);
                            }
                            drops.removeElement(drop);
                            // Removing shifts later elements down by one, so the index is stepped
                            // back to avoid skipping the next one. The same applies to the other
                            // removal loops below.
                            index--;
                        }
                    }
                    for (int index = 0; index < actors.size(); index++) {
                        Actor actor = (Actor) actors.elementAt(index);
                        if (excludedActorIds != null) {
                            boolean excluded = false;
                            for (int k = 0; k < excludedActorIds.length; k++) {
                                if (excludedActorIds[k] == actor.id) {
                                    excluded = true;
                                    break;
                                }
                            }
                            if (excluded) {
                                continue;
                            }
                        }
                        // Only visible, active, living actors are simulated. Dead ones fall
                        // through to the respawn branch.
                        if (actor.visible && actor.active && !actor.dead) {
                            // The order matters: animate, think, then collide against the other
                            // actors and visible obstacles, and only then step.
                            actor.animate();
                            actor.think();
                            actor.collide(actors, visibleObstacles);
                            actor.step();
                            if ((actor.attacking || actor.casting) && actor.animationDone()) {
                                actor.attacking = false;
                                actor.casting = false;
                            }
                            boolean keyPressed = false;
                            if (index != 0) {
                                // For these enemy states, continue also skips castSkill at the end
                                // of the block for this frame.
                                if (actor.state == 7 || actor.state == 5 || actor.state == 6) {
                                    continue;
                                }
                                if (actor.stunned) {
                                    // The timer is compared before it is incremented, so a
                                    // stunDuration of D keeps the actor stunned for D + 2 frames.
                                    // For example, 2 seconds at 20 fps gives D = 40 and 42 frames.
                                    if (actor.stunTimer++ > actor.stunDuration) {
                                        actor.stunned = false;
                                        actor.stunTimer = 0;
                                        actor.stunDuration = 0;
                                    }
                                    continue;
                                }
                                boolean directionKey = false;
                                // Only the first key set is checked for enemies. The player's loop
                                // below checks every set.
                                for (int k = 0; k <= 0; k++) {
                                    if (actor.inputKey() == Config.upKeys[k] || actor.inputKey() == Config.downKeys[k]
                                            || actor.inputKey() == Config.leftKeys[k]
                                            || actor.inputKey() == Config.rightKeys[k]) {
                                        directionKey = true;
                                        break;
                                    }
                                }
                                // An attack triggers only on fresh input: both the key and its
                                // timestamp must differ from the ones recorded as handled.
                                if (directionKey && actor.handledKey != actor.inputKey() && actor.handledTime != actor.inputTime()) {
                                    boolean attackFrame = false;
                                    // In state 2 an enemy always counts as being on an attack
                                    // frame. Otherwise frame event code 4 marks the hit frame.
                                    if (actor.state == 2) {
                                        attackFrame = true;
                                    } else {
                                        for (int k = 0; k < actor.frameEventCount(true); k++) {
                                            if (actor.frameEvent(k, true) == 4) {
                                                attackFrame = true;
                                                break;
                                            }
                                        }
                                    }
                                    int damage;
                                    // attack() returns a negative value on a miss. Only a result
                                    // of zero or more is shown and applied.
                                    if (attackFrame && (damage = actor.attack(player, DataLoader.attackInfo(0), projectiles)) >= 0) {
                                        int[] point = player.framePoint(player.frameCount() - 1, 0);
                                        // Bit 28 of the damage value selects the second display style
                                        if (damage >> 28 == 1) {
                                            // Keeps the low 28 bits as the displayed amount. For
                                            // example, 0x10000064 shows 100 in style 1. The style
                                            // switch happens only when bits 29 to 31 are clear and
                                            // bit 28 is set.
                                            damage &= 0xfffffff;
                                            showDamage(damage, point[0], point[1], (byte) 1);
                                        } else {
                                            showDamage(damage, point[0], point[1], (byte) 0);
                                        }
                                        // An invulnerable player still gets the damage number but
                                        // loses no health.
                                        if (!player.invulnerable) {
                                            player.changeStat(true, true, 0, -damage);
                                        }
                                        if (!deathCheckDisabled) {
                                            // At zero health or below, items whose itemData row
                                            // has [10] == 3 and [2] != 0 are used in inventory
                                            // order until health reaches a third of the maximum.
                                            // For example, a maximum of 300 stops at 100, using
                                            // integer division.
                                            if (player.getStat(0, true) <= 0) {
                                                for (int k = 0; k < player.inventory.size(); k++) {
                                                    int itemId = (Integer) player.inventory.elementAt(k);
                                                    if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                        break;
                                                    }
                                                    for (int m = 0; m < DataLoader.entryCount(itemId); m++) {
                                                        if (DataLoader.itemData(itemId, 1)[10] == 3 && DataLoader.itemData(itemId, 1)[2] != 0) {
                                                            player.useItem(itemId);
                                                            if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Runs after every hit, whatever the health left,
                                            // unless deathCheckDisabled is set.
                                            refreshTaskState(player);
                                        }
                                    }
                                }
                            } else {
                                for (int k = 0; k < Config.upKeys.length; k++) {
                                    if (player.inputKey() == Config.upKeys[k] || player.inputKey() == Config.downKeys[k]
                                            || player.inputKey() == Config.leftKeys[k]
                                            || player.inputKey() == Config.rightKeys[k]) {
                                        keyPressed = true;
                                        break;
                                    }
                                }
                                // Casting counts as a key press so the attack check below still
                                // runs, but the movement block is skipped while casting.
                                if (player.casting) {
                                    keyPressed = true;
                                }
                                if (keyPressed && !player.casting) {
                                    byte offsetX = 0;
                                    byte offsetY = 0;
                                    // Rows 4 to 7 of moveOffsets belong to the right key sets and
                                    // rows 12 to 15 to the left ones. Each row holds x,y pairs per
                                    // frame at index frameIndex * 2, so frame 3 reads entries 6
                                    // and 7. Up and down keys leave the offset at zero.
                                    if (player.inputKey() == Config.rightKeys[0]) {
                                        offsetX = DataLoader.moveOffsets[4][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[4][(player.frameIndex() << 1) + 1];
                                        player.direction = 5;
                                    } else if (player.inputKey() == Config.rightKeys[1]) {
                                        offsetX = DataLoader.moveOffsets[5][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[5][(player.frameIndex() << 1) + 1];
                                        player.direction = 5;
                                    } else if (player.inputKey() == Config.rightKeys[2]) {
                                        offsetX = DataLoader.moveOffsets[6][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[6][(player.frameIndex() << 1) + 1];
                                        player.direction = 5;
                                    } else if (player.inputKey() == Config.rightKeys[3]) {
                                        offsetX = DataLoader.moveOffsets[7][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[7][(player.frameIndex() << 1) + 1];
                                        player.direction = 5;
                                    }
                                    // Left keys are tested after right keys, so if a key matches
                                    // both, the left offset and direction win.
                                    if (player.inputKey() == Config.leftKeys[0]) {
                                        offsetX = DataLoader.moveOffsets[12][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[12][(player.frameIndex() << 1) + 1];
                                        player.direction = 7;
                                    } else if (player.inputKey() == Config.leftKeys[1]) {
                                        offsetX = DataLoader.moveOffsets[13][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[13][(player.frameIndex() << 1) + 1];
                                        player.direction = 7;
                                    } else if (player.inputKey() == Config.leftKeys[2]) {
                                        offsetX = DataLoader.moveOffsets[14][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[14][(player.frameIndex() << 1) + 1];
                                        player.direction = 7;
                                    } else if (player.inputKey() == Config.leftKeys[3]) {
                                        offsetX = DataLoader.moveOffsets[15][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[15][(player.frameIndex() << 1) + 1];
                                        player.direction = 7;
                                    }
                                    boolean free = true;
                                    // Shifting each obstacle by the negative offset is the same as
                                    // testing the player's next position against it. Only
                                    // obstacles visible this frame are tested.
                                    for (int k = 0; k < visibleObstacles.length; k++) {
                                        if (!player.clearOf(Screen.context.world.obstacleX(visibleObstacles[k]) - offsetX,
                                                Screen.context.world.obstacleY(visibleObstacles[k]) - offsetY,
                                                Screen.context.world.obstacleWidth(visibleObstacles[k]),
                                                Screen.context.world.obstacleHeight(visibleObstacles[k]))) {
                                            free = false;
                                            break;
                                        }
                                    }
                                    if (free) {
                                        player.move(offsetX, offsetY);
                                        // Keep the player inside the map bounds
                                        switch (player.direction) {
                                            // A position is clamped to the map edges, 0 and maxX
                                            // or maxY, only when the player is at or past the
                                            // screen centre on that side and the world cannot
                                            // scroll further.
                                            case 4:
                                                if (player.getY() <= Config.screenHeight / 2 + Screen.context.world.cameraY
                                                        && !Screen.context.world.canScroll(offsetX, offsetY)
                                                        && player.getY() < 0) {
                                                    player.setPosition(player.getX(), 0);
                                                }
                                                break;
                                            case 5:
                                                if (player.getX() >= Config.screenWidth / 2 + Screen.context.world.cameraX
                                                        && !Screen.context.world.canScroll(offsetX, offsetY)
                                                        && player.getX() > (short) Screen.context.world.maxX) {
                                                    player.setPosition((short) Screen.context.world.maxX, player.getY());
                                                }
                                                break;
                                            case 6:
                                                if (player.getY() >= Config.screenHeight / 2 + Screen.context.world.cameraY
                                                        && !Screen.context.world.canScroll(offsetX, offsetY)
                                                        && player.getY() > (short) Screen.context.world.maxY) {
                                                    player.setPosition(player.getX(), (short) Screen.context.world.maxY);
                                                }
                                                break;
                                            case 7:
                                                if (player.getX() <= Config.screenWidth / 2 + Screen.context.world.cameraX
                                                        && !Screen.context.world.canScroll(offsetX, offsetY)
                                                        && player.getX() < 0) {
                                                    player.setPosition(0, player.getY());
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                if (keyPressed && player.handledKey != player.inputKey() && player.handledTime != player.inputTime()) {
                                    boolean attackFrame = false;
                                    for (int k = 0; k < player.frameEventCount(false); k++) {
                                        if (player.frameEvent(k, false) == 4) {
                                            attackFrame = true;
                                            break;
                                        }
                                    }
                                    if (attackFrame) {
                                        // Starts at 1 to skip the player at index 0.
                                        for (int other = 1; other < actors.size(); other++) {
                                            Actor enemy = (Actor) actors.elementAt(other);
                                            if (excludedActorIds != null) {
                                                boolean excluded = false;
                                                for (int k = 0; k < excludedActorIds.length; k++) {
                                                    if (excludedActorIds[k] == enemy.id) {
                                                        excluded = true;
                                                        break;
                                                    }
                                                }
                                                if (excluded) {
                                                    continue;
                                                }
                                            }
                                            int damage;
                                            // attack() is called last, so it runs only for living,
                                            // active enemies whose camera-relative box intersects
                                            // the screen.
                                            if (!enemy.dead && enemy.visible && enemy.active && enemy.state != 7 && enemy.state != 5 && Util.intersects(enemy.screenX()
                                                    - Screen.context.world.cameraX, enemy.screenY(false) - Screen.context.world.cameraY, enemy.width(), enemy.height(false),
                                                    0, 0, Config.screenWidth, Config.screenHeight) && (damage = player.attack(enemy, DataLoader.attackInfo(player.attackIndex), projectiles)) >= 0) {
                                                int stunChanceBonus = 0;
                                                int stunTimeBonus = 0;
                                                int drainChanceBonus = 0;
                                                int drainRateBonus = 0;
                                                int moneyBonus = 0;
                                                int expBonus = 0;
                                                // Bonuses granted by the item in equipment slot 4
                                                if (player.equipment[4] != -1) {
                                                    // Each row is a pair of strings, a bonus code and a
                                                    // value. They are parsed again on every hit, and a
                                                    // later row with the same code overwrites an earlier
                                                    // one.
                                                    String[][] bonuses = (String[][]) DataLoader.table(player.equipment[4], 6);
                                                    for (int k = 0; k < bonuses.length; k++) {
                                                        switch (Integer.parseInt(bonuses[k][0])) {
                                                            case 6:
                                                                expBonus = Integer.parseInt(bonuses[k][1]);
                                                                break;
                                                            case 7:
                                                                moneyBonus = Integer.parseInt(bonuses[k][1]);
                                                                break;
                                                            case 8:
                                                                stunChanceBonus = Integer.parseInt(bonuses[k][1]);
                                                                break;
                                                            case 9:
                                                                stunTimeBonus = Integer.parseInt(bonuses[k][1]);
                                                                break;
                                                            case 10:
                                                                drainChanceBonus = Integer.parseInt(bonuses[k][1]);
                                                                break;
                                                            case 11:
                                                                drainRateBonus = Integer.parseInt(bonuses[k][1]);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }
                                                int[] point = enemy.framePoint(enemy.frameCount() - 1, 0);
                                                if (damage >> 28 == 1) {
                                                    damage &= 0xfffffff;
                                                    showDamage(damage, point[0], point[1], (byte) 1);
                                                } else {
                                                    showDamage(damage, point[0], point[1], (byte) 0);
                                                }
                                                // Drain chance is bonus(0) + drainChanceBonus, as a
                                                // percentage against the roll. The heal is damage ×
                                                // (bonus(1) + drainRateBonus) / 100, so 250 damage
                                                // at a 12 rate heals 30.
                                                int drainRoll = Util.random(0, 99);
                                                if (player.bonus(0) + drainChanceBonus > drainRoll) {
                                                    player.changeStat(true, true, 0, damage * (player.bonus(1) + drainRateBonus) / 100);
                                                }
                                                int facing = 0;
                                                boolean facingFound = false;
                                                int stunRoll = Util.random(0, 99);
                                                // Enemies in state 3 are never stunned. Stun length
                                                // is (bonus(3) + stunTimeBonus) × Config.fps frames.
                                                if (player.bonus(2) + stunChanceBonus > stunRoll && enemy.state != 3) {
                                                    enemy.stunned = true;
                                                    enemy.stunTimer = 0;
                                                    enemy.stunDuration = (player.bonus(3) + stunTimeBonus) * Config.fps;
                                                    // The enemy faces 1 for a right key and 3 for a left
                                                    // key. Otherwise inputKey % 4 decides, and anything
                                                    // other than 3 ends up facing 1.
                                                    for (int k = 0; k < enemy.moveInputs.length; k++) {
                                                        if (enemy.inputKey() == Config.rightKeys[k]) {
                                                            facing = 1;
                                                            facingFound = true;
                                                            break;
                                                        }
                                                        if (enemy.inputKey() == Config.leftKeys[k]) {
                                                            facing = 3;
                                                            facingFound = true;
                                                            break;
                                                        }
                                                    }
                                                    if (enemy.inputKey() % 4 == 1 && !facingFound) {
                                                        facing = 1;
                                                    }
                                                    if (enemy.inputKey() % 4 == 3 && !facingFound) {
                                                        facing = 3;
                                                    }
                                                    if (facing == 3) {
                                                        enemy.face(3);
                                                    } else {
                                                        enemy.face(1);
                                                    }
                                                }
                                                // The player's own right or left key overrides
                                                // facing for the knockback. Without one, the value
                                                // derived from the enemy is kept, and 0 means a push
                                                // to the right.
                                                for (int k = 0; k < player.moveInputs.length; k++) {
                                                    if (player.inputKey() == Config.rightKeys[k]) {
                                                        facing = 1;
                                                        break;
                                                    }
                                                    if (player.inputKey() == Config.leftKeys[k]) {
                                                        facing = 3;
                                                        break;
                                                    }
                                                }
                                                // Knock the enemy back, undoing the push if it ends inside an obstacle
                                                if (facing == 3) {
                                                    boolean free = true;
                                                    // The push distance is stat 11. If the enemy lands
                                                    // in an obstacle, it is moved back by that distance
                                                    // plus 2, ending 2 units past its start on the other
                                                    // side. For example, stat 11 of 8 gives -8, then
                                                    // +10, a net +2.
                                                    enemy.move(-enemy.getStat(11, false), 0);
                                                    for (int k = 0; k < visibleObstacles.length; k++) {
                                                        if (!enemy.clearOf(Screen.context.world.obstacleX(visibleObstacles[k]), Screen.context.world.obstacleY(visibleObstacles[k]),
                                                                Screen.context.world.obstacleWidth(visibleObstacles[k]), Screen.context.world.obstacleHeight(visibleObstacles[k]))) {
                                                            free = false;
                                                            break;
                                                        }
                                                    }
                                                    if (!free) {
                                                        enemy.move(enemy.getStat(11, false) + 2, 0);
                                                    }
                                                } else {
                                                    boolean free = true;
                                                    enemy.move(enemy.getStat(11, false), 0);
                                                    for (int k = 0; k < visibleObstacles.length; k++) {
                                                        if (!enemy.clearOf(Screen.context.world.obstacleX(visibleObstacles[k]), Screen.context.world.obstacleY(visibleObstacles[k]),
                                                                Screen.context.world.obstacleWidth(visibleObstacles[k]), Screen.context.world.obstacleHeight(visibleObstacles[k]))) {
                                                            free = false;
                                                            break;
                                                        }
                                                    }
                                                    if (!free) {
                                                        enemy.move(-enemy.getStat(11, false) - 2, 0);
                                                    }
                                                }
                                                accumulateScore(1);
                                                hitMarks.addElement(new HitMark(enemy.screenX() + enemy.width() / 2, enemy.screenY(true) + enemy.height(true) / 2));
                                                // Health is reduced after the drain and knockback,
                                                // and drain uses the full damage even when the enemy
                                                // has less health left.
                                                enemy.changeStat(true, true, 0, -damage);
                                                if (enemy.getStat(0, true) <= 0) {
                                                    recordKill(enemy.typeId, -1, 1);
                                                    setViewport(4, 1);
                                                    short[] dropTable;
                                                    // The drop table holds [itemId, chance] pairs. A
                                                    // pair drops when Util.random(0, 100) is at most its
                                                    // chance. Drops scatter within 2 tiles of the enemy.
                                                    if ((dropTable = DataLoader.monsterData(enemy.typeId, 3)) != null) {
                                                        for (int k = 0; k < dropTable.length; k += 2) {
                                                            if (Util.random(0, 100) <= dropTable[k + 1]) {
                                                                int dropX = Util.random(enemy.getX() - (Config.tileSize << 1),
                                                                        enemy.getX() + (Config.tileSize << 1));
                                                                int dropY = Util.random(enemy.getY() - (Config.tileSize << 1),
                                                                        enemy.getY() + (Config.tileSize << 1));
                                                                Drop drop = new Drop(DataLoader.monsterData(enemy.typeId, 3)[k], dropX, dropY);
                                                                drops.addElement(drop);
                                                            }
                                                        }
                                                    }
                                                    // Every kill by a direct hit also adds one itemId -1
                                                    // drop, even when the monster has no drop table.
                                                    int dropX = Util.random(enemy.getX() - (Config.tileSize << 1), enemy.getX() + (Config.tileSize << 1));
                                                    int dropY = Util.random(enemy.getY() - (Config.tileSize << 1), enemy.getY() + (Config.tileSize << 1));
                                                    Drop drop = new Drop(-1, dropX, dropY);
                                                    drops.addElement(drop);
                                                    enemy.dead = true;
                                                    // Rewards are the base value plus a percentage
                                                    // bonus. For example, stat 8 of 40 with moneyBonus
                                                    // 25 gives 40 + 10 = 50.
                                                    player.changeStat(false, true, 8, enemy.getStat(8, false) + enemy.getStat(8, false) * moneyBonus / 100);
                                                    player.changeStat(false, true, 7, enemy.getStat(7, false) + enemy.getStat(7, false) * expBonus / 100);
                                                }
                                                Screen.context.notifyHit(true, 1);
                                            }
                                        }
                                    }
                                }
                            }
                            // Only actors that reach the end of the simulated block cast skills.
                            // Any continue above skips this.
                            if (actor.skillEffectId != -1) {
                                actor.castSkill(skillEffects);
                            }
                        } else if (actor.dead && actor.respawnTimer++ >= actor.respawnDelay && actor.respawnDelay != -1) {
                            actor.setPosition(actor.spawnX, actor.spawnY);
                            actor.respawnTimer = 0;
                            actor.stunDuration = 0;
                            actor.stunTimer = 0;
                            actor.dead = false;
                            // Stats 0 and 1 are refilled from their getStat(…, false) values, with
                            // the stun cleared, at the spawn point.
                            actor.changeStat(true, false, 0, actor.getStat(0, false));
                            actor.changeStat(true, false, 1, actor.getStat(1, false));
                        }
                    }
                    // The camera is updated after all actors have moved, so the on-screen tests
                    // for skill effects below use this frame's camera.
                    Screen.context.world.updateCamera();
                    for (int index = 0; index < projectiles.size(); index++) {
                        Projectile projectile = (Projectile) projectiles.elementAt(index);
                        // Age is compared before it is incremented, so a projectile that never
                        // hits is removed on frame 2 × fps + 2. At 20 fps that is frame 42. Its
                        // sprite is released first.
                        if (projectile.age++ > Config.fps << 1) {
                            projectile.sprite.release();
                            projectile.sprite = null;
                            projectiles.removeElement(projectile);
                            index--;
                        } else {
                            Actor target = projectile.target;
                            if (projectile.hits()) {
                                int[] point = target.framePoint(target.frameCount() - 1, 0);
                                int damage;
                                if ((damage = projectile.damage) >> 28 == 1) {
                                    damage &= 0xfffffff;
                                    showDamage(damage, point[0], point[1], (byte) 1);
                                } else {
                                    showDamage(damage, point[0], point[1], (byte) 0);
                                }
                                if (!player.invulnerable) {
                                    target.changeStat(true, true, 0, -damage);
                                }
                                if (!deathCheckDisabled) {
                                    if (target.getStat(0, true) <= 0) {
                                        for (int k = 0; k < player.inventory.size(); k++) {
                                            int itemId = (Integer) player.inventory.elementAt(k);
                                            if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                break;
                                            }
                                            for (int m = 0; m < DataLoader.entryCount(itemId); m++) {
                                                if (DataLoader.itemData(itemId, 1)[10] == 3 && DataLoader.itemData(itemId, 1)[2] != 0) {
                                                    player.useItem(itemId);
                                                    if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    refreshTaskState(player);
                                }
                                boolean canReact = false;
                                boolean reacted = false;
                                // The hit reaction plays only in target states 0 to 2 and when
                                // statusTable[10][0] is nonzero. Right uses animation 13 facing 1,
                                // left uses 15 facing 3.
                                if (target.state == 0 || target.state == 1 || target.state == 2) {
                                    canReact = true;
                                }
                                for (int k = 0; k < target.moveInputs.length; k++) {
                                    if (target.inputKey() == Config.rightKeys[k] && canReact && target.statusTable[10][0] != 0) {
                                        target.playAnimation(13, 1);
                                        reacted = true;
                                        break;
                                    }
                                    if (target.inputKey() == Config.leftKeys[k] && canReact && target.statusTable[10][0] != 0) {
                                        target.playAnimation(15, 3);
                                        reacted = true;
                                        break;
                                    }
                                }
                                if (!reacted && target.statusTable[10][0] != 0) {
                                    if (target.inputKey() % 4 == 1 && canReact && target.statusTable[10][0] != 0) {
                                        target.playAnimation(13, 1);
                                    } else if (target.inputKey() % 4 == 3 && canReact && target.statusTable[10][0] != 0) {
                                        target.playAnimation(15, 3);
                                    }
                                }
                                // Clearing moveInputs and setting hitReacted happens in exactly
                                // the cases where a reaction is allowed, even if no animation
                                // matched.
                                if (canReact && target.statusTable[10][0] != 0) {
                                    for (int k = 0; k < target.moveInputs.length; k++) {
                                        target.moveInputs[k] = 0;
                                    }
                                    target.hitReacted = true;
                                }
                                projectiles.removeElement(projectile);
                                index--;
                            }
                        }
                    }
                    for (int index = 0; index < skillEffects.size(); index++) {
                        SkillEffect effect = (SkillEffect) skillEffects.elementAt(index);
                        effect.sprite.animate();
                        effect.sprite.advance();
                        // When the owner's hitType is 1 and the sprite sits exactly on hitAction
                        // and hitFrame, the effect is skipped for that frame, including its finish
                        // check.
                        if (effect.owner.hitType != 1 || effect.hitFrame != effect.sprite.frame || effect.hitAction != effect.sprite.action) {
                            // Side 0 effects hit only the player. Any other side hits every
                            // non-excluded enemy.
                            if (effect.side == 0) {
                                if (effect.hits(player)) {
                                    int[] point = player.framePoint(player.frameCount() - 1, 0);
                                    int damage;
                                    if ((damage = effect.damage) >> 28 == 1) {
                                        damage &= 0xfffffff;
                                        showDamage(damage, point[0], point[1], (byte) 1);
                                    } else {
                                        showDamage(damage, point[0], point[1], (byte) 0);
                                    }
                                    if (!player.invulnerable) {
                                        player.changeStat(true, true, 0, -damage);
                                    }
                                    if (!deathCheckDisabled) {
                                        if (player.getStat(0, true) <= 0) {
                                            for (int k = 0; k < player.inventory.size(); k++) {
                                                int itemId = (Integer) player.inventory.elementAt(k);
                                                if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                    break;
                                                }
                                                for (int m = 0; m < DataLoader.entryCount(itemId); m++) {
                                                    if (DataLoader.itemData(itemId, 1)[10] == 3 && DataLoader.itemData(itemId, 1)[2] != 0) {
                                                        player.useItem(itemId);
                                                        if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        refreshTaskState(player);
                                    }
                                }
                            } else {
                                for (int other = 1; other < actors.size(); other++) {
                                    Actor enemy = (Actor) actors.elementAt(other);
                                    if (excludedActorIds != null) {
                                        boolean excluded = false;
                                        for (int k = 0; k < excludedActorIds.length; k++) {
                                            if (excludedActorIds[k] == enemy.id) {
                                                excluded = true;
                                                break;
                                            }
                                        }
                                        if (excluded) {
                                            continue;
                                        }
                                    }
                                    if (!enemy.dead && enemy.visible && enemy.active && enemy.state != 7 && enemy.state != 5) {
                                        int relX = enemy.screenX() - Screen.context.world.cameraX;
                                        int relY = enemy.screenY(false) - Screen.context.world.cameraY;
                                        short width = enemy.width();
                                        short height = enemy.height(false);
                                        // An enemy counts as on screen while no more than half its
                                        // width or height lies outside the screen. For example,
                                        // width 40 allows relX from -20 to screenWidth - 20.
                                        if (relX >= -width / 2 && relY >= -height / 2 && relX + width / 2 <= Config.screenWidth
                                                && relY + height / 2 <= Config.screenHeight && effect.hits(enemy)) {
                                            // Skill hits apply only the money and experience
                                            // bonuses. There is no drain, stun, knockback or hit
                                            // mark.
                                            int moneyBonus = 0;
                                            int expBonus = 0;
                                            if (player.equipment[4] != -1) {
                                                String[][] bonuses = (String[][]) DataLoader.table(player.equipment[4], 6);
                                                for (int k = 0; k < bonuses.length; k++) {
                                                    switch (Integer.parseInt(bonuses[k][0])) {
                                                        case 6:
                                                            expBonus = Integer.parseInt(bonuses[k][1]);
                                                            break;
                                                        case 7:
                                                            moneyBonus = Integer.parseInt(bonuses[k][1]);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                            int[] point = enemy.framePoint(enemy.frameCount() - 1, 0);
                                            int damage;
                                            if ((damage = effect.damage) >> 28 == 1) {
                                                damage &= 0xfffffff;
                                                showDamage(damage, point[0], point[1], (byte) 1);
                                            } else {
                                                showDamage(damage, point[0], point[1], (byte) 0);
                                            }
                                            accumulateScore(1);
                                            enemy.changeStat(true, true, 0, -damage);
                                            if (enemy.getStat(0, true) <= 0) {
                                                recordKill(enemy.typeId, -1, 1);
                                                setViewport(4, 1);
                                                short[] dropTable;
                                                if ((dropTable = DataLoader.monsterData(enemy.typeId, 3)) != null) {
                                                    for (int k = 0; k < dropTable.length; k += 2) {
                                                        if (Util.random(0, 100) <= dropTable[k + 1]) {
                                                            int dropX = Util.random(enemy.getX() - (Config.tileSize << 1), enemy.getX() + (Config.tileSize << 1));
                                                            int dropY = Util.random(enemy.getY() - (Config.tileSize << 1), enemy.getY() + (Config.tileSize << 1));
                                                            Drop drop = new Drop(DataLoader.monsterData(enemy.typeId, 3)[k], dropX, dropY);
                                                            drops.addElement(drop);
                                                        }
                                                    }
                                                    // Here the extra itemId -1 drop is added only when
                                                    // the monster has a drop table, and it scatters
                                                    // within 1 tile instead of 2.
                                                    int dropX = Util.random(enemy.getX() - Config.tileSize, enemy.getX() + Config.tileSize);
                                                    int dropY = Util.random(enemy.getY() - Config.tileSize, enemy.getY() + Config.tileSize);
                                                    Drop drop = new Drop(-1, dropX, dropY);
                                                    drops.addElement(drop);
                                                }
                                                enemy.dead = true;
                                                player.changeStat(false, true, 8, enemy.getStat(8, false) + enemy.getStat(8, false) * moneyBonus / 100);
                                                // Experience is granted only while stat 9 is below
                                                // Config.maxLevel.
                                                if (player.getStat(9, false) < Config.maxLevel) {
                                                    player.changeStat(false, true, 7, enemy.getStat(7, false) + enemy.getStat(7, false) * expBonus / 100);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            boolean finished;
                            if (effect.sprite.isFinished()) {
                                // The sprite is released and the references are cleared before the
                                // effect is removed from the list.
                                effect.sprite.release();
                                effect.owner = null;
                                effect.sprite = null;
                                effect.data = null;
                                finished = true;
                            } else {
                                finished = false;
                            }
                            if (finished) {
                                skillEffects.removeElement(effect);
                                index--;
                            }
                        }
                    }
                    for (int index = 0; index < hitMarks.size(); index++) {
                        HitMark mark = (HitMark) hitMarks.elementAt(index);
                        mark.age++;
                        // Removal happens once age / 4 reaches hitMarkDuration. See the field
                        // comment for a worked value.
                        if (mark.age >> 2 >= hitMarkDuration) {
                            hitMarks.removeElement(mark);
                            index--;
                        }
                    }
                    // The message log and panels advance only in state 0, after all combat for the
                    // frame.
                    messageLog.update();
                    statusPanel.update();
                    menuPanel.update();
                    menuPanel.refresh();
                    return;
                }
            // When paused, only the pause panel advances, and the actors, drops and effects stay
            // frozen.
            case 1:
                pausePanel.update();
                break;
            default:
                break;
        }
    }
}
