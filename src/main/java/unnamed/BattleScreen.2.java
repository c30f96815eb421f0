package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/**
 * Holds the state of the pause menu and its pages, and turns key and touch input into changes of
 * that state.
 */
public final class BattleScreen implements Screen {
    private static final byte[][] DIRECTIONS = {{1, -2}, {1, -2}, {1, -2}, {1, -2}, {0, -2}, {0, -1}, {0, -1}, {-1, -1}, {-1, 0},
            {0, 0}, {0, 0}};
    private static int cellSize = Metrics.panelY * 3;
    /**
     * Static, so these lists are shared by every instance.
     */
    public static Vector allItems = new Vector();
    public static Vector actors = new Vector();
    private Vector blocks = new Vector();
    private Vector effects = new Vector();
    private Vector menuListG = new Vector();
    private Vector events = new Vector();
    private DrawUtil random = new DrawUtil();
    private int scrollOffset = 0;
    /**
     * Used as the number of entries in the tab 0 list, which entityCursor wraps around.
     */
    public static int frameDelay = 10;
    /**
     * True while focus is on the tab strip instead of inside a page.
     */
    private static boolean atRootLevel;
    /**
     * Three shop categories of item ids. A null entry is an empty category.
     */
    public short[][] layerData = new short[3][];
    private Vector filteredItems = new Vector();
    private int scrollOffset2 = 0;
    public ScreenBuffer layout = null;
    private int menuState = 0;
    /**
     * Index of the menu page shown, 0..7, kept equal to the tab given to layout.selectTab.
     */
    public int cameraY = 0;
    private int offsetX = 0;
    /**
     * Sub-state of tab 3 and of tab 5, with different meanings in each.
     */
    private int actionState = 0;
    private int quantity = 0;
    private int detailPhase = 0;
    private int panelState = 0;
    private int entityCursor = 0;
    private int innerCursor = 0;
    private int outerCursor = 0;
    private int tabIndex = 0;
    /**
     * Quest list index in tab 6, 0 or 1.
     */
    private int shopTab = 0;
    private int pageOffset = 0;
    private int cursorFrame = 0;
    private int levelIndex = 0;
    private int rewardTab = 0;
    /**
     * Cell within the visible 5 × 3 grid, 0..14.
     */
    private int itemCursor = 0;
    /**
     * First visible grid row. The selected item index is itemCursor + pageIndex * 5.
     */
    private int pageIndex = 0;
    private int actionIndex = 0;
    private Image backgroundImage4 = null;
    private int lastKey;
    /**
     * While non-null, handleInput ignores all input.
     */
    public SceneState currentScene = null;

    // Handles key and touch input for the pause menu and its pages.
    public final void handleInput() {
        // While a text scene is open, no menu input is handled. Clearing currentScene is the only
        // way back.
        if (currentScene != null) {
            return;
        }
        // The menu always works on element 0 of actors, so actors must not be empty when the menu
        // is used.
        Actor actor = (Actor) actors.elementAt(0);
        // menuState 0 is normal play. State 1 is the menu, whose page index is kept in cameraY.
        // State 2 is map scrolling.
        switch (menuState) {
            case 0:
                // The checks nest so that only one key is handled per frame: left soft key first,
                // then right soft key, then star, then pound.
                if (!Input.isPressed(Input.SOFT_LEFT) && !Input.isTouched(Metrics.menuButtonRects[0])) {
                    if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.menuButtonRects[1])) {
                        if (!Input.isPressed(Input.KEY_STAR) && !Input.isTouched(Metrics.menuButtonRects[7])) {
                            if (!Input.isPressed(Input.KEY_POUND) && !Input.isTouched(Metrics.menuButtonRects[8])) {
                                break;
                            }
                            context.script.run(new String[][]{{"`1", "4"}}, false);
                            return;
                        }
                        String name;
                        // A null hint is replaced by a fixed text so the scene is never built
                        // without one.
                        if ((name = GameData.getHintText()) == null) {
                            name = "\u65e0";
                        }
                        currentScene = new SceneState(context.canvas, context.font, name);
                        Settings.worldActive = false;
                        return;
                    }
                    // Tab 1 closes the menu on the same right soft key that opened it here, so the
                    // keys are cleared before that handler runs.
                    menuState = 1;
                    Settings.worldActive = false;
                    atRootLevel = true;
                    layout.selectTab(1);
                    cameraY = 1;
                    Input.clearKeys();
                    return;
                }
                // Tab 0 does not read atRootLevel, so it is left unchanged here.
                menuState = 1;
                Settings.worldActive = false;
                layout.selectTab(0);
                cameraY = 0;
                entityCursor = 0;
                return;
            case 1:
                // cameraY must always match the tab given to layout.selectTab, so the two are
                // changed together everywhere. Tabs 1 to 6 form a ring under left and right: 1, 2,
                // 3, 4, 5, 6 and back to 1. Tabs 0 and 7 are reached only from outside it.
                switch (cameraY) {
                    case 0:
                        if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                            if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                if (--entityCursor < 0) {
                                    // entityCursor wraps within 0..frameDelay - 1, with frameDelay
                                    // acting as the length of this list.
                                    entityCursor = frameDelay - 1;
                                    return;
                                }
                                break;
                            }
                            if (Input.isPressed(Input.DOWN | Input.KEY_NUM8)) {
                                if (++entityCursor >= frameDelay) {
                                    entityCursor = 0;
                                    return;
                                }
                                break;
                            }
                            if (!Input.isPressed(Input.FIRE | Input.KEY_NUM5 | Input.SOFT_LEFT) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                break;
                            }
                            // The chosen index is written into GameState.vars[20] before the
                            // script command runs, so the command can read it.
                            GameState.vars[20] = entityCursor;
                            context.script.run(new String[][]{{"`1", "2"}}, false);
                            return;
                        }
                        menuState = 0;
                        Settings.worldActive = true;
                        return;
                    case 1:
                        if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                            if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                layout.selectTab(6);
                                cameraY = 6;
                                shopTab = 0;
                                pageOffset = 0;
                                scrollOffset = 0;
                                return;
                            }
                            if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                layout.selectTab(2);
                                cameraY = 2;
                                scrollOffset = 0;
                                innerCursor = 0;
                                outerCursor = 0;
                                return;
                            }
                            break;
                        }
                        menuState = 0;
                        Settings.worldActive = true;
                        return;
                    case 2:
                        // atRootLevel true means focus is on the tab strip, where left and right
                        // change tabs. False means focus is inside the page. The flag is static
                        // and shared by tabs 2, 3, 5 and 6.
                        if (atRootLevel) {
                            if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                layout.selectTab(1);
                                cameraY = 1;
                            } else if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                layout.selectTab(3);
                                cameraY = 3;
                                tabIndex = 0;
                                pageIndex = 0;
                                scrollOffset = 0;
                                filterItems(actor);
                            } else if ((Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE | Input.DOWN | Input.KEY_NUM8) || Input.isTouched(Metrics.helpButtonRects[0])) && actor.skills[0] > 0) {
                                atRootLevel = false;
                            }
                            // Cancel is checked after the strip keys, so a cancel press still
                            // closes the menu on the same frame as a tab switch.
                            if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        if (panelState == 0) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        // The selected skill is skills[innerCursor + outerCursor].
                                        // innerCursor is the highlighted row and outerCursor is
                                        // how far the list is scrolled. Pressing up on row 0
                                        // scrolls back first, and with nothing left to scroll it
                                        // returns focus to the tab strip.
                                        if (innerCursor == 0) {
                                            outerCursor--;
                                            if (outerCursor < 0) {
                                                outerCursor = 0;
                                                atRootLevel = true;
                                            }
                                        } else {
                                            innerCursor--;
                                        }
                                        if (scrollOffset > 0) {
                                            scrollOffset--;
                                        }
                                        // Every cursor move in a scrolling list sets scrollOffset2
                                        // back to -20.
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8)) {
                                        int count = 0;
                                        // Counts only the leading non-zero skill slots out of
                                        // four. A zero slot ends the count, so any skill stored
                                        // after a gap cannot be reached by the cursor.
                                        for (int slot = 0; slot < 4 && actor.skills[slot] > 0; slot++) {
                                            count++;
                                        }
                                        if (scrollOffset < count - 1) {
                                            scrollOffset++;
                                        }
                                        // The highlight moves down to row 2 and then scrolls the
                                        // list through outerCursor instead. The clamp keeps
                                        // innerCursor + outerCursor at count - 1 at most. With
                                        // count 4 and innerCursor 2, outerCursor becomes 1, which
                                        // selects the fourth skill. With count 3 it is pulled back
                                        // to 0.
                                        if (innerCursor == 2) {
                                            outerCursor++;
                                            if (outerCursor + innerCursor >= count - 1) {
                                                outerCursor = count - innerCursor - 1;
                                            }
                                        } else if (innerCursor < count - 1) {
                                            innerCursor++;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    break;
                                }
                                scrollOffset = 0;
                                innerCursor = 0;
                                outerCursor = 0;
                                atRootLevel = true;
                                return;
                            }
                            CardInfo card;
                            // A maxed skill shows the message and never opens the confirm panel.
                            if ((card = GameData.getCard(actor.skills[innerCursor + outerCursor])).level == card.maxLevel) {
                                context.script.run(new String[][]{{"`20", "\u6cd5\u672f\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                return;
                            }
                            panelState = 1;
                            cursorFrame = 0;
                            return;
                        }
                        if (panelState == 1) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (--cursorFrame < 0) {
                                            cursorFrame = 1;
                                            return;
                                        }
                                        break;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8) && ++cursorFrame > 1) {
                                        cursorFrame = 0;
                                        return;
                                    }
                                    break;
                                }
                                panelState = 0;
                                return;
                            }
                            // cursorFrame 0 confirms the upgrade and 1 cancels it.
                            switch (cursorFrame) {
                                case 0:
                                    {
                                        CardInfo card;
                                        // nextId, cost and kind are read before the skill slot is
                                        // overwritten at the purchase step, because afterwards the
                                        // slot holds nextId and the old card can no longer be
                                        // looked up from it.
                                        int nextId = (card = GameData.getCard(actor.skills[innerCursor + outerCursor])).nextId;
                                        int cost = card.cost;
                                        int mode = card.kind;
                                        if (card.level == card.maxLevel) {
                                            context.script.run(new String[][]{{"`20", "\u6cd5\u672f\u7b49\u7ea7\u5df2\u6ee1"}},
                                                    false);
                                            return;
                                        }
                                        // The whole cost is taken from skillPoints at once. When
                                        // the points are short, triggerAction(2) runs and the
                                        // skill is unchanged.
                                        if (actor.skillPoints >= cost) {
                                            actor.skillPoints -= cost;
                                            actor.skills[innerCursor + outerCursor] = (byte) nextId;
                                            // For kind-0 cards the old level's seven stat bonuses
                                            // are taken off before the next level's are added, so
                                            // the actor only ever carries the bonus of the current
                                            // level. For example, a bonus2 of 5 rising to 8 nets
                                            // +3 on stat 2. The second block must use the same
                                            // stat indices as this one.
                                            if (mode == 0) {
                                                actor.addStat(false, true, 2, -card.bonus2);
                                                actor.addStat(false, true, 6, -card.bonus6);
                                                actor.addStat(false, true, 3, -card.bonus3);
                                                actor.addStat(false, true, 5, -card.bonus5);
                                                actor.addStat(false, true, 4, -card.bonus4);
                                                actor.addStat(false, true, 0, -card.bonus0);
                                                actor.addStat(false, true, 1, -card.bonus1);
                                            }
                                            CardInfo nextCard = GameData.getCard(nextId);
                                            if (mode == 0) {
                                                actor.addStat(false, true, 2, nextCard.bonus2);
                                                actor.addStat(false, true, 6, nextCard.bonus6);
                                                actor.addStat(false, true, 3, nextCard.bonus3);
                                                actor.addStat(false, true, 5, nextCard.bonus5);
                                                actor.addStat(false, true, 4, nextCard.bonus4);
                                                actor.addStat(false, true, 0, nextCard.bonus0);
                                                actor.addStat(false, true, 1, nextCard.bonus1);
                                            }
                                            setViewport(3, cost);
                                            context.script.run(new String[][]{{"`20", "\u5347\u7ea7\u6210\u529f\uff01"}},
                                                    false);
                                        } else {
                                            triggerAction(2);
                                        }
                                        // The confirm panel closes after both success and failure.
                                        panelState = 0;
                                        return;
                                    }
                                case 1:
                                    panelState = 0;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    case 3:
                        if (atRootLevel) {
                            if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                layout.selectTab(2);
                                cameraY = 2;
                                scrollOffset = 0;
                                innerCursor = 0;
                                outerCursor = 0;
                            } else if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                layout.selectTab(4);
                                cameraY = 4;
                                offsetX = 0;
                            } else if (Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE | Input.DOWN | Input.KEY_NUM8) || Input.isTouched(Metrics.helpButtonRects[0])) {
                                atRootLevel = false;
                            }
                            if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        // In tab 3, actionState 0 is the category list, 2 the item grid and 3 the
                        // item action menu. State 4 upgrades a grid item, 5 upgrades the equipped
                        // item, 6 confirms equipping and 7 picks a sale quantity.
                        if (actionState == 0) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.FIRE | Input.KEY_NUM5) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                    actionState = 2;
                                    itemCursor = 0;
                                    pageIndex = 0;
                                    return;
                                }
                                if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                    if (--tabIndex < 0) {
                                        tabIndex = 0;
                                        atRootLevel = true;
                                    }
                                    pageIndex = 0;
                                    // The grid is refiltered on every category change so that it
                                    // always matches tabIndex.
                                    filterItems(actor);
                                    return;
                                }
                                if (Input.isPressed(Input.DOWN | Input.KEY_NUM8)) {
                                    // Five categories, clamped to 0..4. Up from 0 returns to the
                                    // tab strip.
                                    if (++tabIndex >= 5) {
                                        tabIndex = 4;
                                    }
                                    pageIndex = 0;
                                    filterItems(actor);
                                    return;
                                }
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    break;
                                }
                                scrollOffset = 0;
                                innerCursor = 0;
                                outerCursor = 0;
                                atRootLevel = true;
                                return;
                            }
                            // Confirm on categories 1 to 4 enters the grid. Confirm on category 0
                            // upgrades the item currently in equipment slot 0 instead.
                            if (tabIndex > 0) {
                                actionState = 2;
                                return;
                            }
                            // On reaching this test, confirm is already pressed and tabIndex is 0.
                            // Only an empty equipment slot 0, marked -1, keeps the upgrade panel
                            // closed.
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.FIRE | Input.KEY_NUM5) && !Input.isTouched(Metrics.helpButtonRects[0]) || tabIndex != 0 || actor.equipment[tabIndex] == -1) {
                                break;
                            }
                            // Item entries 11 and 12 being equal ends the upgrade chain. The same
                            // test is applied to the result of each upgrade.
                            if (GameData.getItemData(actor.equipment[tabIndex], 1)[11] == GameData.getItemData(actor.equipment[tabIndex], 1)[12]) {
                                context.script.run(new String[][]{{"`20", "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                actionState = 0;
                                return;
                            }
                            actionState = 5;
                            cursorFrame = 0;
                            return;
                        }
                        if (actionState == 2) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                        // The grid shows 5 columns by 3 rows, so itemCursor runs
                                        // 0..14 within the visible page and pageIndex is the first
                                        // visible row. Left from column 0 (cells 0, 5 and 10) goes
                                        // back to the category list, while right stops at column
                                        // 4.
                                        if (itemCursor != 0 && itemCursor != 5 && itemCursor != 10) {
                                            itemCursor--;
                                        } else {
                                            actionState = 0;
                                        }
                                        // scrollOffset is kept as the absolute row of the cursor.
                                        // itemCursor 7 on pageIndex 2 is row 1 + 2 = 3.
                                        scrollOffset = itemCursor / 5 + pageIndex;
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                        if (itemCursor != 4 && itemCursor != 9 && itemCursor != 14) {
                                            itemCursor++;
                                        }
                                        scrollOffset = itemCursor / 5 + pageIndex;
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        // Row count is size / 5 rounded up: 12 items give 3 rows,
                                        // and 10 items give 2.
                                        int rows = filteredItems.size() % 5 == 0 ? filteredItems.size() / 5 : filteredItems.size() / 5 + 1;
                                        // Up from the top visible row scrolls the page back a row
                                        // if it can. Otherwise it wraps to the last page and the
                                        // bottom visible row. With 5 rows, pageIndex 0 and
                                        // itemCursor 2, this gives pageIndex 2 and itemCursor 12,
                                        // which is absolute row 4. With 3 rows or fewer, pageIndex
                                        // stays 0.
                                        itemCursor -= 5;
                                        if (itemCursor < 0) {
                                            if (pageIndex > 0) {
                                                pageIndex--;
                                                itemCursor += 5;
                                            } else {
                                                if (rows > 3) {
                                                    pageIndex = rows - 3;
                                                }
                                                itemCursor += 15;
                                            }
                                        }
                                        // scrollOffset tracks the absolute row on its own and
                                        // wraps from 0 to rows - 1, apart from the
                                        // pageIndex/itemCursor pair above.
                                        if (--scrollOffset < 0) {
                                            scrollOffset = rows - 1;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8)) {
                                        int rows = filteredItems.size() % 5 == 0 ? filteredItems.size() / 5 : filteredItems.size() / 5 + 1;
                                        // Down past visible row 2 scrolls a row while rows remain
                                        // below, and otherwise wraps to the first page and top
                                        // row. With 5 rows, pageIndex 2 and itemCursor 12, the
                                        // result is pageIndex 0 and itemCursor 2.
                                        itemCursor += 5;
                                        if (itemCursor > 14) {
                                            if (pageIndex < rows - 3) {
                                                pageIndex++;
                                                itemCursor -= 5;
                                            } else {
                                                pageIndex = 0;
                                                itemCursor -= 15;
                                            }
                                        }
                                        if (++scrollOffset > rows - 1) {
                                            scrollOffset = 0;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    break;
                                }
                                actionState = 0;
                                pageIndex = 0;
                                itemCursor = 0;
                                return;
                            }
                            // Rows hold five items each.
                            if (itemCursor + pageIndex * 5 >= filteredItems.size()) {
                                // Confirm on an empty cell past the end of the list does nothing.
                                return;
                            }
                            // Only categories 0 to 3 open an action menu.
                            if (tabIndex != 0 && tabIndex != 1 && tabIndex != 2 && tabIndex != 3 || itemCursor >= filteredItems.size()) {
                                break;
                            }
                            actionState = 3;
                            cursorFrame = 0;
                            return;
                        }
                        if (actionState == 3) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (--cursorFrame < 0) {
                                            cursorFrame = 2;
                                            return;
                                        }
                                        break;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8) && ++cursorFrame > 2) {
                                        cursorFrame = 0;
                                        return;
                                    }
                                    break;
                                }
                                actionState = 2;
                                return;
                            }
                            // The action menu depends on category. Category 0 offers upgrade,
                            // equip and back. Category 3 offers use, sell and back. The rest offer
                            // equip, sell and back. Category 0 has no sell entry.
                            if (tabIndex == 0) {
                                int intValue = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                                switch (cursorFrame) {
                                    case 0:
                                        // A maxed item shows the message and falls through to
                                        // return to the grid.
                                        if (GameData.getItemData(intValue, 1)[11] == GameData.getItemData(intValue, 1)[12]) {
                                            context.script.run(new String[][]{{"`20", "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}},
                                                    false);
                                            break;
                                        }
                                        actionState = 4;
                                        cursorFrame = 0;
                                        actionIndex = 0;
                                        return;
                                    case 1:
                                        actionState = 6;
                                        actionIndex = 0;
                                        return;
                                    case 2:
                                        break;
                                    default:
                                        return;
                                }
                                actionState = 2;
                                return;
                            }
                            if (tabIndex == 3) {
                                int intValue = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                                switch (cursorFrame) {
                                    case 0:
                                        {
                                            // Item entries 2 and 3 decide what a usable item
                                            // restores. Entry 2 alone is refused when getStat(0,
                                            // true) has reached getStat(0, false). Entry 3 alone
                                            // does the same check on stat 1. An item with both is
                                            // refused only when both are full.
                                            if (GameData.getItemData(intValue, 1)[2] != 0 && GameData.getItemData(intValue, 1)[3] == 0) {
                                                if (actor.getStat(0, true) >= actor.getStat(0, false)) {
                                                    context.script.run(new String[][]{{"`20", "\u751f\u547d\u5df2\u6ee1\uff01"}},
                                                            false);
                                                    return;
                                                }
                                            } else if (GameData.getItemData(intValue, 1)[2] == 0 && GameData.getItemData(intValue, 1)[3] != 0) {
                                                if (actor.getStat(1, true) >= actor.getStat(1, false)) {
                                                    context.script.run(new String[][]{{"`20", "\u5185\u529b\u5df2\u6ee1\uff01"}},
                                                            false);
                                                    return;
                                                }
                                            } else if (GameData.getItemData(intValue, 1)[2] != 0 && GameData.getItemData(intValue, 1)[3] != 0
                                                    && actor.getStat(0, true) >= actor.getStat(0, false)
                                                    && actor.getStat(1, true) >= actor.getStat(1, false)) {
                                                context.script.run(new String[][]{{"`20",
                                                        "\u751f\u547d\u5185\u529b\u5df2\u6ee1\uff01"}}, false);
                                                return;
                                            }
                                            actor.useItem(intValue);
                                            // The inventory entry is removed only once the count
                                            // reaches 0, and only its first match. The grid is
                                            // refiltered only then, so a stack that remains keeps
                                            // its cell.
                                            if (GameData.getItemCount(intValue) == 0) {
                                                for (int index = 0; index < actor.items.size(); index++) {
                                                    if (((Integer) actor.items.elementAt(index)).intValue() == intValue) {
                                                        actor.items.removeElementAt(index);
                                                        break;
                                                    }
                                                }
                                                filterItems(actor);
                                            }
                                            // After use the grid stays open.
                                            actionState = 2;
                                            return;
                                        }
                                    case 1:
                                        actionState = 7;
                                        quantity = 1;
                                        return;
                                    case 2:
                                        actionState = 2;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            switch (cursorFrame) {
                                case 0:
                                    actionState = 6;
                                    actionIndex = 0;
                                    return;
                                case 1:
                                    actionState = 7;
                                    quantity = 1;
                                    return;
                                case 2:
                                    actionState = 2;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (actionState == 4) {
                            int count = 0;
                            int slot = 0;
                            // actionIndex picks between the two upgrade modes, 0 and 1. Cancel
                            // returns to the action menu, state 3.
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (--actionIndex < 0) {
                                            actionIndex = 1;
                                            return;
                                        }
                                    } else if (Input.isPressed(Input.DOWN | Input.KEY_NUM8) && ++actionIndex > 1) {
                                        actionIndex = 0;
                                    }
                                    return;
                                }
                                actionState = 3;
                                return;
                            }
                            switch (actionIndex) {
                                case 0:
                                    {
                                        int intValue = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                                        // Upgrade mode 0 costs five times item entry 14 in stat 8
                                        // and always succeeds. Mode 1 costs entry 14 once and can
                                        // fail. With entry 14 = 40, mode 0 costs 200 and mode 1
                                        // costs 40.
                                        if (actor.getStat(8, false) >= GameData.getItemData(intValue, 1)[14] * 5) {
                                            actor.addStat(false, true, 8, -GameData.getItemData(intValue, 1)[14] * 5);
                                            short upgradeId = GameData.getItemData(intValue, 1)[13];
                                            // Swaps one unit of the item for its upgrade, entry
                                            // 13. The last unit removes the inventory entry and
                                            // zeroes its count, while a larger stack loses one. If
                                            // the upgrade is already in the list only its count
                                            // rises. If not, it is inserted at the same index,
                                            // taking the old item's place.
                                            for (int index = 0; index < actor.items.size(); index++) {
                                                if (((Integer) actor.items.elementAt(index)).intValue() == intValue) {
                                                    if (GameData.getItemCount(intValue) == 1) {
                                                        actor.items.removeElementAt(index);
                                                        GameData.changeItemCount(intValue, 0, false);
                                                    } else {
                                                        GameData.changeItemCount(intValue, -1, true);
                                                    }
                                                    int found = 0;
                                                    for (int scan = 0; scan < actor.items.size(); scan++) {
                                                        if (((Integer) actor.items.elementAt(scan)).intValue() == upgradeId) {
                                                            GameData.changeItemCount(upgradeId, 1, true);
                                                            found = 1;
                                                            break;
                                                        }
                                                    }
                                                    if (found == 0) {
                                                        actor.items.insertElementAt(new Integer(upgradeId), index);
                                                        GameData.changeItemCount(upgradeId, 1, true);
                                                    }
                                                    break;
                                                }
                                            }
                                            filterItems(actor);
                                            context.script.run(new String[][]{{"`20",
                                                    "\u5347\u7ea7\u6210\u529f\uff01\\n\u6b66\u5668\u9644\u52a0\u6548\u679c\u63d0\u5347\uff01"}},
                                                    false);
                                            // A maxed upgrade returns to the grid. Otherwise state
                                            // 4 stays open, so the next confirm upgrades the item
                                            // at the same grid cell again.
                                            if (GameData.getItemData(upgradeId, 1)[11] == GameData.getItemData(upgradeId, 1)[12]) {
                                                context.script.run(new String[][]{{"`20",
                                                        "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                                actionState = 2;
                                                return;
                                            }
                                            break;
                                        }
                                        // triggerAction(0) runs when stat 8 is too low for the
                                        // upgrade, the same call used for purchases and quest
                                        // payments that cannot be covered.
                                        triggerAction(0);
                                        return;
                                    }
                                case 1:
                                    {
                                        int intValue = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                                        if (actor.getStat(8, false) >= GameData.getItemData(intValue, 1)[14]) {
                                            actor.addStat(false, true, 8, -GameData.getItemData(intValue, 1)[14]);
                                            // Mode 1 fails when randomInt(1, 1000) rolls above
                                            // item entry 18. The cost has already been taken and
                                            // the item is kept. State 4 stays open, so the next
                                            // confirm tries again.
                                            if (DrawUtil.randomInt(1, 1000) > GameData.getItemData(intValue, 1)[18]) {
                                                context.script.run(new String[][]{{"`20", "\u5347\u7ea7\u5931\u8d25\uff01"}},
                                                        false);
                                                return;
                                            }
                                            short upgradeId = GameData.getItemData(intValue, 1)[13];
                                            for (int index = 0; index < actor.items.size(); index++) {
                                                if (((Integer) actor.items.elementAt(index)).intValue() == intValue) {
                                                    if (GameData.getItemCount(intValue) == 1) {
                                                        actor.items.removeElementAt(index);
                                                        GameData.changeItemCount(intValue, 0, false);
                                                    } else {
                                                        GameData.changeItemCount(intValue, -1, true);
                                                    }
                                                    int found = 0;
                                                    for (int scan = 0; scan < actor.items.size(); scan++) {
                                                        if (((Integer) actor.items.elementAt(scan)).intValue() == upgradeId) {
                                                            GameData.changeItemCount(upgradeId, 1, true);
                                                            found = 1;
                                                            break;
                                                        }
                                                    }
                                                    if (found == 0) {
                                                        actor.items.insertElementAt(new Integer(upgradeId), index);
                                                        GameData.changeItemCount(upgradeId, 1, true);
                                                    }
                                                    break;
                                                }
                                            }
                                            filterItems(actor);
                                            context.script.run(new String[][]{{"`20",
                                                    "\u5347\u7ea7\u6210\u529f\uff01\\n\u6b66\u5668\u9644\u52a0\u6548\u679c\u63d0\u5347\uff01"}},
                                                    false);
                                            if (GameData.getItemData(upgradeId, 1)[11] == GameData.getItemData(upgradeId, 1)[12]) {
                                                context.script.run(new String[][]{{"`20",
                                                        "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                                actionState = 2;
                                                return;
                                            }
                                            break;
                                        }
                                        triggerAction(0);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            return;
                        }
                        if (actionState == 5) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (--actionIndex < 0) {
                                            actionIndex = 1;
                                            return;
                                        }
                                        break;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8) && ++actionIndex > 1) {
                                        actionIndex = 0;
                                        return;
                                    }
                                    break;
                                }
                                actionState = 0;
                                return;
                            }
                            int count = 0;
                            int slot = 0;
                            switch (actionIndex) {
                                case 0:
                                    {
                                        int itemSlot;
                                        // Upgrading the equipped item swaps it for entry 13
                                        // through equip instead of changing the inventory. It
                                        // costs the same as upgrading from the grid, five times
                                        // entry 14 or entry 14 with a roll.
                                        short upgradeId = GameData.getItemData(itemSlot = actor.equipment[tabIndex], 1)[13];
                                        if (actor.getStat(8, false) >= GameData.getItemData(itemSlot, 1)[14] * 5) {
                                            actor.addStat(false, true, 8, -GameData.getItemData(itemSlot, 1)[14] * 5);
                                            // equipNotice is cleared before each upgrade equip.
                                            // The plain equip in state 6 leaves it as it is.
                                            Actor.equipNotice = false;
                                            actor.equip(upgradeId);
                                            context.script.run(new String[][]{{"`20",
                                                    "\u5347\u7ea7\u6210\u529f\uff01\\n\u6b66\u5668\u9644\u52a0\u6548\u679c\u63d0\u5347\uff01"}},
                                                    false);
                                            if (GameData.getItemData(upgradeId, 1)[11] == GameData.getItemData(upgradeId, 1)[12]) {
                                                context.script.run(new String[][]{{"`20",
                                                        "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                                // A maxed result returns to the category list, state
                                                // 0, because the upgraded item is the equipped one,
                                                // not a grid cell.
                                                actionState = 0;
                                                return;
                                            }
                                            break;
                                        }
                                        triggerAction(0);
                                        return;
                                    }
                                case 1:
                                    {
                                        int itemSlot;
                                        short upgradeId = GameData.getItemData(itemSlot = actor.equipment[tabIndex], 1)[13];
                                        if (actor.getStat(8, false) >= GameData.getItemData(itemSlot, 1)[14]) {
                                            actor.addStat(false, true, 8, -GameData.getItemData(itemSlot, 1)[14]);
                                            if (DrawUtil.randomInt(1, 1000) > GameData.getItemData(itemSlot, 1)[18]) {
                                                context.script.run(new String[][]{{"`20", "\u5347\u7ea7\u5931\u8d25\uff01"}},
                                                        false);
                                                return;
                                            }
                                            Actor.equipNotice = false;
                                            actor.equip(upgradeId);
                                            context.script.run(new String[][]{{"`20",
                                                    "\u5347\u7ea7\u6210\u529f\uff01\\n\u6b66\u5668\u9644\u52a0\u6548\u679c\u63d0\u5347\uff01"}},
                                                    false);
                                            if (GameData.getItemData(upgradeId, 1)[11] == GameData.getItemData(upgradeId, 1)[12]) {
                                                context.script.run(new String[][]{{"`20",
                                                        "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                                actionState = 0;
                                                return;
                                            }
                                            break;
                                        }
                                        triggerAction(0);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            return;
                        }
                        if (actionState == 6) {
                            int intValue;
                            // The selected cell is looked up on every frame in state 6, before any
                            // key is checked. The cell must therefore still lie inside
                            // filteredItems while this state is open.
                            short levelReq = ((short[]) GameData.getItemData(intValue = ((Integer) filteredItems.elementAt(itemCursor + pageIndex * 5)).intValue(), 1))[15];
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (--actionIndex < 0) {
                                            actionIndex = 1;
                                            return;
                                        }
                                    } else if (Input.isPressed(Input.DOWN | Input.KEY_NUM8) && ++actionIndex > 1) {
                                        actionIndex = 0;
                                    }
                                    return;
                                }
                                actionState = 2;
                                return;
                            }
                            switch (actionIndex) {
                                case 0:
                                    {
                                        int owned = 0;
                                        int playerLevel = actor.getStat(9, false);
                                        // boundItems holds item ids as strings. An id found there
                                        // waives the level requirement taken from item entry 15.
                                        for (int slot = 0; slot < actor.boundItems.size(); slot++) {
                                            if (intValue == Integer.parseInt((String) actor.boundItems.elementAt(slot))) {
                                                owned = 1;
                                                break;
                                            }
                                        }
                                        if (playerLevel < levelReq && owned == 0) {
                                            context.script.run(new String[][]{{"`20",
                                                    "\u7b49\u7ea7\u4e0d\u8db3\\n\u65e0\u6cd5\u88c5\u5907"}}, false);
                                            return;
                                        }
                                        // The stack count is lowered before equipping. Each call
                                        // refilters the grid only when it returns true.
                                        if (GameData.changeItemCount(intValue, -1, true)) {
                                            filterItems(actor);
                                        }
                                        if (actor.equip(intValue)) {
                                            filterItems(actor);
                                        }
                                        actionState = 2;
                                        return;
                                    }
                                case 1:
                                    actionState = 2;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (actionState == 7) {
                            int intValue = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                    // quantity cycles through 1..count of the item: down from 1
                                    // jumps to the full count, and up past it wraps to 1.
                                    if (--quantity <= 0) {
                                        quantity = GameData.getItemCount(intValue);
                                        return;
                                    }
                                    return;
                                }
                                if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                    if (++quantity > GameData.getItemCount(intValue)) {
                                        quantity = 1;
                                        return;
                                    }
                                    return;
                                }
                                // A cancel press falls through to the return-to-grid step below
                                // without selling. Any other frame leaves state 7 open.
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    return;
                                }
                            } else {
                                if (GameData.changeItemCount(intValue, -quantity, true)) {
                                    filterItems(actor);
                                }
                                // The sale pays quantity times item entry 9, divided by 4 in
                                // integer arithmetic. Entry 9 = 30 with quantity 3 gives 90 / 4 =
                                // 22. A purchase in tab 5 charges entry 9 per unit, so selling
                                // returns a quarter, rounded down.
                                actor.addStat(false, true, 8, quantity * GameData.getItemData(intValue, 1)[9] / 4);
                                context.script.run(new String[][]{{"`20",
                                        new StringBuffer().append("\u5f97\u5230\u91d1\u94b1\uff1a")
                                        .append(quantity * GameData.getItemData(intValue, 1)[9] / 4).toString()}}, false);
                            }
                            actionState = 2;
                            return;
                        }
                        break;
                    case 4:
                        // In tab 4, offsetX is the sub-state: 0 the tab strip, 1 the nine-entry
                        // grid and 2 the confirm menu.
                        if (offsetX == 0) {
                            if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                    layout.selectTab(3);
                                    cameraY = 3;
                                    scrollOffset = 0;
                                    tabIndex = 0;
                                    filterItems(actor);
                                    return;
                                }
                                if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                    layout.selectTab(5);
                                    cameraY = 5;
                                    scrollOffset = 0;
                                    pageIndex = 0;
                                    tabIndex = 0;
                                    return;
                                }
                                if (Input.isPressed(Input.DOWN | Input.KEY_NUM8 | Input.FIRE | Input.SOFT_LEFT | Input.KEY_NUM5)) {
                                    offsetX = 1;
                                    levelIndex = 0;
                                    return;
                                }
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        if (offsetX == 1) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.FIRE | Input.KEY_NUM5) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    // levelIndex covers 9 entries, 0..8. Left and right wrap
                                    // through all of them. Down adds 4 only while the result stays
                                    // below 8, so entry 8 is reached only by left and right.
                                    if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                        if (--levelIndex < 0) {
                                            levelIndex = 8;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                        if (++levelIndex >= 9) {
                                            levelIndex = 0;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8)) {
                                        if (levelIndex + 4 < 8) {
                                            levelIndex += 4;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    // Up from 0..3 returns to the tab strip, up from 4..7 moves
                                    // back 4, and up from 8 lands on 3. For example, 6 goes to 2
                                    // and 8 goes to 3.
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (levelIndex - 4 < 0) {
                                            levelIndex = 0;
                                            offsetX = 0;
                                            atRootLevel = true;
                                        } else if (levelIndex - 4 < 4) {
                                            levelIndex -= 4;
                                        } else {
                                            levelIndex = 3;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    break;
                                }
                                offsetX = 0;
                                return;
                            }
                            offsetX = 2;
                            cursorFrame = 0;
                            return;
                        }
                        if (offsetX == 2) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.FIRE | Input.KEY_NUM5) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (--cursorFrame < 0) {
                                            cursorFrame = 1;
                                            return;
                                        }
                                        break;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8) && ++cursorFrame > 1) {
                                        cursorFrame = 0;
                                        return;
                                    }
                                    break;
                                }
                                offsetX = 1;
                                return;
                            }
                            switch (cursorFrame) {
                                case 0:
                                    {
                                        int foundId = 0;
                                        // Looks for the first entry with flag 2 whose field 3
                                        // equals levelIndex + 1, so field 3 is 1-based. If none
                                        // matches, foundId stays 0 and entry 0's flag 1 is tested
                                        // instead.
                                        for (int id = 0; id < GameData.getEntryCount(); id++) {
                                            if (GameData.hasEntryFlag(id, 2) && ((Integer) GameData.getEntryField(id, 3)).intValue() == levelIndex + 1) {
                                                foundId = id;
                                                break;
                                            }
                                        }
                                        // Flag 1 decides whether the entry may go into equipment
                                        // slot 4. Without it only the message is shown.
                                        if (!GameData.hasEntryFlag(foundId, 1)) {
                                            context.script.run(new String[][]{{"`20",
                                                    "\u5c1a\u672a\u83b7\u5f97\\n\u4e0d\u53ef\u88c5\u5907"}}, false);
                                        } else {
                                            actor.equipment[4] = foundId;
                                            context.script.run(new String[][]{{"`20", "\u88c5\u5907\u6210\u529f\uff01"}},
                                                    false);
                                        }
                                        offsetX = 1;
                                        return;
                                    }
                                case 1:
                                    offsetX = 1;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    case 5:
                        // In tab 5, tabIndex picks one of three shop categories, and
                        // layerData[tabIndex] holds that category's item ids.
                        if (atRootLevel) {
                            if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                layout.selectTab(4);
                                cameraY = 4;
                                offsetX = 0;
                            } else if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                layout.selectTab(6);
                                cameraY = 6;
                                scrollOffset = 0;
                                pageOffset = 0;
                                shopTab = 0;
                            } else if (Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE | Input.DOWN | Input.KEY_NUM8) || Input.isTouched(Metrics.helpButtonRects[0])) {
                                atRootLevel = false;
                            }
                            if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        if (actionState == 0) {
                            // Right, as well as confirm, enters the item grid.
                            if (!Input.isPressed(Input.RIGHT | Input.KEY_NUM6 | Input.SOFT_LEFT | Input.FIRE | Input.KEY_NUM5) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (--tabIndex < 0) {
                                            tabIndex = 0;
                                            atRootLevel = true;
                                        }
                                        pageIndex = 0;
                                        return;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8)) {
                                        if (++tabIndex >= 3) {
                                            tabIndex = 2;
                                        }
                                        pageIndex = 0;
                                        return;
                                    }
                                    break;
                                }
                                scrollOffset = 0;
                                innerCursor = 0;
                                outerCursor = 0;
                                atRootLevel = true;
                                return;
                            }
                            actionState = 1;
                            itemCursor = 0;
                            pageIndex = 0;
                            return;
                        }
                        if (actionState == 1) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                        // A null layer means an empty shop category. Left then
                                        // returns to the category list, and right, up and down do
                                        // nothing.
                                        if (layerData[tabIndex] == null) {
                                            actionState = 0;
                                            itemCursor = 0;
                                            return;
                                        }
                                        // Left at column 0 (cells 0, 5 and 10) leaves the grid;
                                        // otherwise the cursor moves one cell left.
                                        if (((itemCursor == 0 ? 1 : 0) | (itemCursor == 5 ? 1 : 0) | (itemCursor == 10 ? 1 : 0)) != 0) {
                                            actionState = 0;
                                            itemCursor = 0;
                                        } else {
                                            itemCursor--;
                                        }
                                        scrollOffset = itemCursor / 5 + pageIndex;
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                        if (layerData[tabIndex] != null) {
                                            if (((itemCursor == 4 ? 1 : 0) | (itemCursor == 9 ? 1 : 0) | (itemCursor == 14 ? 1 : 0)) == 0) {
                                                itemCursor++;
                                            }
                                            scrollOffset = itemCursor / 5 + pageIndex;
                                            scrollOffset2 = -20;
                                            return;
                                        }
                                        break;
                                    }
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (layerData[tabIndex] != null) {
                                            int rows = layerData[tabIndex].length % 5 == 0 ? layerData[tabIndex].length / 5
                                                    : layerData[tabIndex].length / 5 + 1;
                                            itemCursor -= 5;
                                            if (itemCursor < 0) {
                                                if (pageIndex > 0) {
                                                    pageIndex--;
                                                    itemCursor += 5;
                                                } else {
                                                    if (rows > 3) {
                                                        pageIndex = rows - 3;
                                                    }
                                                    itemCursor += 15;
                                                }
                                            }
                                            if (--scrollOffset < 0) {
                                                scrollOffset = rows - 1;
                                            }
                                            scrollOffset2 = -20;
                                            return;
                                        }
                                        break;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8) && layerData[tabIndex] != null) {
                                        int rows = layerData[tabIndex].length % 5 == 0 ? layerData[tabIndex].length / 5 : layerData[tabIndex].length / 5 + 1;
                                        itemCursor += 5;
                                        if (itemCursor > 14) {
                                            if (pageIndex < rows - 3) {
                                                pageIndex++;
                                                itemCursor -= 5;
                                            } else {
                                                pageIndex = 0;
                                                itemCursor -= 15;
                                            }
                                        }
                                        if (++scrollOffset > rows - 1) {
                                            scrollOffset = 0;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    break;
                                }
                                actionState = 0;
                                return;
                            }
                            if (layerData[tabIndex] != null && itemCursor + pageIndex * 5 < layerData[tabIndex].length) {
                                int layerIndex = 0;
                                // Maps categories 0..2 to the layer of the same number. Any other
                                // tabIndex leaves layer 0.
                                switch (tabIndex + 1) {
                                    case 1:
                                        layerIndex = 0;
                                        break;
                                    case 2:
                                        layerIndex = 1;
                                        break;
                                    case 3:
                                        layerIndex = 2;
                                        break;
                                    default:
                                        break;
                                }
                                short itemId = layerData[layerIndex][itemCursor + pageIndex * 5];
                                // Metrics.panelX is the cap on how many of one item may be held.
                                // Buying is refused once the count has reached it.
                                if (Metrics.panelX <= GameData.getItemCount(itemId)) {
                                    context.script.run(new String[][]{{"`20", "\u5df2\u8fbe\u7269\u54c1\u4e0a\u9650\u3002"}},
                                            false);
                                    return;
                                }
                                actionState = 2;
                                quantity = 1;
                                cursorFrame = 0;
                                return;
                            }
                            return;
                        }
                        if (actionState == 2) {
                            int layerIndex = 0;
                            switch (tabIndex + 1) {
                                case 1:
                                    layerIndex = 0;
                                    break;
                                case 2:
                                    layerIndex = 1;
                                    break;
                                case 3:
                                    layerIndex = 2;
                                    break;
                                default:
                                    break;
                            }
                            short itemId = layerData[layerIndex][itemCursor + pageIndex * 5];
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                        // The purchase quantity cycles through 1..(cap - owned).
                                        // With a cap of 99 and 90 owned, the range is 1..9.
                                        if (--quantity <= 0) {
                                            quantity = Metrics.panelX - GameData.getItemCount(itemId);
                                            return;
                                        }
                                    } else if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6) && ++quantity > Metrics.panelX - GameData.getItemCount(itemId)) {
                                        quantity = 1;
                                    }
                                    return;
                                }
                                actionState = 1;
                                return;
                            }
                            // The total price is item entry 9 times quantity, for example 30 × 4 =
                            // 120. Stat 8 must cover it all at once, or triggerAction(0) runs and
                            // nothing is bought.
                            if (actor.getStat(8, false) >= GameData.getItemData(itemId, 1)[9] * quantity) {
                                actor.addStat(false, true, 8, -GameData.getItemData(itemId, 1)[9] * quantity);
                                actor.addItems(itemId, quantity, true);
                                filterItems(actor);
                                // After a purchase the grid stays open and the inventory list is
                                // refiltered.
                                actionState = 1;
                                return;
                            }
                            triggerAction(0);
                            return;
                        }
                        break;
                    case 6:
                        if (atRootLevel) {
                            if (Input.isPressed(Input.LEFT | Input.KEY_NUM4)) {
                                layout.selectTab(5);
                                cameraY = 5;
                                scrollOffset = 0;
                                pageIndex = 0;
                                tabIndex = 0;
                            } else if (Input.isPressed(Input.RIGHT | Input.KEY_NUM6)) {
                                layout.selectTab(1);
                                cameraY = 1;
                            } else if (Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE | Input.DOWN | Input.KEY_NUM8) || Input.isTouched(Metrics.helpButtonRects[0])) {
                                atRootLevel = false;
                            }
                            if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        // In tab 6, shopTab picks quest list 1 or 2, passed as shopTab + 1.
                        // detailPhase 0 chooses the list, 1 browses it, 2 is the action menu and 3
                        // waits for cancel.
                        if (detailPhase == 0) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.KEY_NUM5 | Input.FIRE) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (--shopTab < 0) {
                                            shopTab = 0;
                                            atRootLevel = true;
                                        }
                                        scrollOffset = 0;
                                        pageOffset = 0;
                                        rewardTab = 0;
                                        return;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8)) {
                                        // Only two lists, so shopTab is clamped to 0..1.
                                        if (++shopTab > 1) {
                                            shopTab = 1;
                                        }
                                        scrollOffset = 0;
                                        pageOffset = 0;
                                        rewardTab = 0;
                                        return;
                                    }
                                    break;
                                }
                                scrollOffset = 0;
                                innerCursor = 0;
                                outerCursor = 0;
                                atRootLevel = true;
                                return;
                            }
                            detailPhase = 1;
                            rewardTab = 0;
                            scrollOffset2 = -20;
                            return;
                        }
                        if (detailPhase == 1) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.FIRE | Input.KEY_NUM5) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        if (--rewardTab < 0) {
                                            if (pageOffset != 0) {
                                                pageOffset--;
                                            }
                                            rewardTab = 0;
                                        }
                                        if (--scrollOffset < 0) {
                                            scrollOffset = 0;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8)) {
                                        int pageCount = GameData.getQuestCount(shopTab + 1);
                                        // rewardTab is the highlighted row, 0..3, and pageOffset
                                        // the scroll, so the selected quest is pageOffset +
                                        // rewardTab. At row 3 the list scrolls while the next
                                        // index is below the quest count. With 6 quests,
                                        // pageOffset stops at 2 and the last index is 5.
                                        if (++rewardTab >= 4) {
                                            if (pageOffset + rewardTab < GameData.getQuestCount(shopTab + 1)) {
                                                pageOffset++;
                                            }
                                            rewardTab = 3;
                                        }
                                        // scrollOffset follows the absolute index separately and
                                        // is clamped to 0..count - 1 instead of wrapping.
                                        if (++scrollOffset > pageCount - 1) {
                                            scrollOffset = pageCount - 1;
                                        }
                                        scrollOffset2 = -20;
                                        return;
                                    }
                                    break;
                                }
                                detailPhase = 0;
                                return;
                            }
                            // Only quests whose state is 2 or more open the action menu.
                            if (GameData.getQuestState(pageOffset + rewardTab, shopTab + 1) < 2) {
                                return;
                            }
                            detailPhase = 2;
                            cursorFrame = 0;
                            return;
                        }
                        if (detailPhase == 2) {
                            if (!Input.isPressed(Input.SOFT_LEFT | Input.FIRE | Input.KEY_NUM5) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                                if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                    if (Input.isPressed(Input.UP | Input.KEY_NUM2)) {
                                        // List 1 has two actions, details and back. List 2 has
                                        // three: complete, details and back.
                                        if (shopTab == 0) {
                                            if (--cursorFrame < 0) {
                                                cursorFrame = 1;
                                                return;
                                            }
                                            break;
                                        }
                                        if (--cursorFrame < 0) {
                                            cursorFrame = 2;
                                            return;
                                        }
                                        break;
                                    }
                                    if (Input.isPressed(Input.DOWN | Input.KEY_NUM8)) {
                                        if (shopTab == 0) {
                                            if (++cursorFrame > 1) {
                                                cursorFrame = 0;
                                                return;
                                            }
                                        } else if (++cursorFrame > 2) {
                                            cursorFrame = 0;
                                            return;
                                        }
                                    }
                                    break;
                                }
                                detailPhase = 1;
                                return;
                            }
                            if (shopTab == 0) {
                                if (cursorFrame == 0) {
                                    // The old scene is dropped before the new one is built. While
                                    // a scene is set, handleInput returns at its first check and
                                    // the menu stays frozen.
                                    currentScene = null;
                                    String text = new StringBuffer().append((String) GameData.getQuestField(shopTab + 1, pageOffset + rewardTab, 1)).append("\n")
                                            .append((String) GameData.getQuestField(shopTab + 1, pageOffset + rewardTab, 2)).toString();
                                    currentScene = new SceneState(context.canvas, context.font, text);
                                    return;
                                }
                                if (cursorFrame == 1) {
                                    detailPhase = 1;
                                    return;
                                }
                                break;
                            }
                            if (cursorFrame == 0) {
                                // State 4 on list 2 marks a finished quest. The completion step
                                // sets that same state, so a quest can be paid for only once.
                                if (GameData.getQuestState(pageOffset + rewardTab, 2) == 4) {
                                    context.script.run(new String[][]{{"`20", "\u8be5\u4efb\u52a1\u5df2\u5b8c\u6210"}}, false);
                                    return;
                                }
                                // The cost in field 9 is stored in text form and parsed on each
                                // use. The check and the charge must read the same field.
                                if (actor.getStat(8, false) >= Integer.parseInt(GameData.getQuestField(shopTab + 1, pageOffset + rewardTab, 9).toString())) {
                                    actor.addStat(false, true, 8, -Integer.parseInt(GameData.getQuestField(shopTab + 1, pageOffset + rewardTab, 9).toString()));
                                    context.quests.setState(pageOffset + rewardTab, 4, 2);
                                    // The name is read from list 2 directly, which matches shopTab
                                    // + 1 because this branch runs only when shopTab is 1.
                                    String questName = (String) GameData.getQuestField(2, pageOffset + rewardTab, 1);
                                    context.script.run(new String[][]{{"`20",
                                            new StringBuffer().append(questName).append("\\n\u5b8c\u6210\uff01").toString()}},
                                            false);
                                    detailPhase = 1;
                                    return;
                                }
                                triggerAction(0);
                                return;
                            }
                            if (cursorFrame == 1) {
                                currentScene = null;
                                StringBuffer buffer;
                                (buffer = new StringBuffer()).append((String) GameData.getQuestField(shopTab + 1, pageOffset + rewardTab, 1));
                                buffer.append("\n");
                                buffer.append((String) GameData.getQuestField(shopTab + 1, pageOffset + rewardTab, 2));
                                buffer.append("\n");
                                // Each requirement row holds type, id, target and current count in
                                // columns 0 to 3. Type 1 names a monster through getMonsterName,
                                // and any other type names an item through formatName. Each line
                                // shows current/target.
                                int[][] requirements = (int[][]) GameData.getQuestField(shopTab + 1, pageOffset + rewardTab, 7);
                                int[][] rewards = (int[][]) GameData.getQuestField(shopTab + 1, pageOffset + rewardTab, 8);
                                buffer.append("\u4efb\u52a1\u8981\u6c42:\n");
                                for (int req = 0; req < requirements.length; req++) {
                                    if (requirements[req][0] == 1) {
                                        buffer.append(new StringBuffer().append("\u9700\u8981\u6740\u6b7b")
                                                .append(GameData.getMonsterName(requirements[req][1])).append(":").append(requirements[req][3]).append("/")
                                                .append(requirements[req][2]).append("\n").toString());
                                    } else {
                                        buffer.append(new StringBuffer().append("\u9700\u8981\u5f97\u5230")
                                                .append(formatName(requirements[req][1])).append(":").append(requirements[req][3]).append("/")
                                                .append(requirements[req][2]).append("\n").toString());
                                    }
                                }
                                buffer.append("\u4efb\u52a1\u5956\u52b1:");
                                // Reward types 1 to 3 print column 1. Type 4 prints an item name
                                // and the count in column 2. A row of any other type adds only a
                                // line break.
                                for (int reward = 0; reward < rewards.length; reward++) {
                                    buffer.append("\n");
                                    if (rewards[reward][0] == 1) {
                                        buffer.append(new StringBuffer().append("\u5f97\u5230\u91d1\u94b1\uff1a")
                                                .append(rewards[reward][1]).toString());
                                    } else if (rewards[reward][0] == 2) {
                                        buffer.append(new StringBuffer().append("\u5f97\u5230\u7ecf\u9a8c\uff1a")
                                                .append(rewards[reward][1]).toString());
                                    } else if (rewards[reward][0] == 3) {
                                        buffer.append(new StringBuffer()
                                                .append("\u5f97\u5230\u81f3\u60c5\u4e4b\u5fc3\uff1a").append(rewards[reward][1])
                                                .toString());
                                    } else if (rewards[reward][0] == 4) {
                                        buffer.append(new StringBuffer().append("\u5f97\u5230\u7269\u54c1\uff1a")
                                                .append(formatName(rewards[reward][1])).append(rewards[reward][2]).append("\u4e2a").toString());
                                    }
                                }
                                currentScene = new SceneState(context.canvas, context.font, buffer.toString());
                                return;
                            }
                            if (cursorFrame == 2) {
                                detailPhase = 1;
                                return;
                            }
                            break;
                        }
                        // Phase 3 only waits for cancel, which returns to the quest list.
                        if (detailPhase == 3 && (Input.isPressed(Input.SOFT_RIGHT) || Input.isTouched(Metrics.helpButtonRects[1]))) {
                            detailPhase = 1;
                            return;
                        }
                        break;
                    case 7:
                        // Tab 7 is the sound toggle. Confirm unmutes and restarts the current
                        // track, and cancel mutes and stops it. Either way it goes back to tab 0.
                        if (!Input.isPressed(Input.SOFT_LEFT | Input.FIRE | Input.KEY_NUM5) && !Input.isTouched(Metrics.helpButtonRects[0])) {
                            if (!Input.isPressed(Input.SOFT_RIGHT) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                                break;
                            }
                            context.sound.setMuted(true);
                            try {
                                context.sound.stop();
                            } catch (MediaException ex) {}
                            layout.selectTab(0);
                            cameraY = 0;
                            break;
                        }
                        try {
                            context.sound.setMuted(false);
                            context.sound.play(context.sound.track, "audio/midi", null, context.sound.loopCount);
                        } catch (Exception ex) {}
                        layout.selectTab(0);
                        cameraY = 0;
                        return;
                    default:
                        break;
                }
                break;
            case 2:
                {
                    // Scrolling is anchored at cell 0 of the current layout slot. While a
                    // direction key is held, each frame shifts the map by 6 in the opposite sign:
                    // up passes +6 on y and left passes +6 on x.
                    int cursorX = layout.cellX(layout.current(), 0);
                    int cursorY = layout.cellY(layout.current(), 0);
                    // Either soft key, or a touch on either help button, leaves map mode.
                    if (!Input.isPressed(Input.SOFT_RIGHT | Input.SOFT_LEFT) && !Input.isTouched(Metrics.helpButtonRects[0]) && !Input.isTouched(Metrics.helpButtonRects[1])) {
                        if (Input.isHeld(Input.UP | Input.KEY_NUM2)) {
                            context.mapView.scroll(0, 6, cursorX, cursorY);
                            return;
                        }
                        if (Input.isHeld(Input.DOWN | Input.KEY_NUM8)) {
                            context.mapView.scroll(0, -6, cursorX, cursorY);
                            return;
                        }
                        if (Input.isHeld(Input.LEFT | Input.KEY_NUM4)) {
                            context.mapView.scroll(6, 0, cursorX, cursorY);
                            return;
                        }
                        if (Input.isHeld(Input.RIGHT | Input.KEY_NUM6)) {
                            context.mapView.scroll(-6, 0, cursorX, cursorY);
                            return;
                        }
                        break;
                    }
                    menuState = 0;
                    return;
                }
            default:
                break;
        }
    }
}
