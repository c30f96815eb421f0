/*
 * Runs one gameplay scene. onShow, or loadGame, reads a .sce file into scene actors, trigger
 * regions and script triggers, loads the map, and puts the player from allItems at index 0 of the
 * static actors vector. update, render, handleInput and the static helpers all treat that index as
 * the player. Each frame, update moves drops, actors, melee hits, projectiles, skill effects and
 * hit marks while menuState is 0; while it is 1, update only animates the menu layout. handleInput
 * drives an eight-page pause menu whose cursors and sub-states live in instance fields, and render
 * reads those same fields back to draw the page, with layout's stage kept equal to menuPage.
 * saveGame and loadGame write and read one field order in the "record" store, and the slot labels
 * live in a separate store.
 */
package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public final class BattleScreen implements Screen
{
    /**
     * Per-step drift of a floating damage number, as {dx, dy}. drawEffects applies entry
     * effect.step after drawing the number, then removes it once step reaches the table length of
     * 11. Summed over all steps, a number drifts 2 pixels right and 13 pixels up. It rises 2
     * pixels a step at first, then 1, and does not rise at all over the last three steps.
     */
    private static final byte[][] DIRECTIONS = {{1, -2}, {1, -2}, {1, -2}, {1, -2}, {0, -2}, {0, -1}, {0, -1}, {-1, -1}, {-1, 0},{0, 0}, {0, 0}};
    /**
     * Shared spark sprite. Its stage 0 frame count, read once in the constructor, sets how long
     * each HitMark lives. It is static, so constructing another screen replaces it and resets
     * hitMarkDuration.
     */
    public static Scene hitSparkSprite;
    /**
     * Hit mark lifetime in sprite frames. update removes a mark once age >> 2 reaches this value,
     * so each frame lasts four updates; for example, 6 frames keep a mark for 24 updates.
     */
    private static int hitMarkDuration;
    /**
     * Idle limit for the combo counter: three seconds' worth of frames. accumulateScore counts
     * calls, not frames. render makes one call per frame, or two while the count is nonzero, so in
     * practice the count can reset sooner than three seconds.
     */
    private static int comboTimeout = UiLayout.sFramesPerSecond * 3;
    /**
     * Calls to accumulateScore since an amount was last added; compared with comboTimeout to
     * decide when the combo resets.
     */
    private int idleCounter = 0;
    /**
     * Holds the player actor outside any one scene. onShow and loadGame insert element 0 at the
     * front of actors. loadGame first empties this list, then adds the player it rebuilds from the
     * save.
     */
    public static Vector allItems = new Vector();
    /**
     * Static list of the actors in the current scene, shared with the static helpers. Once a scene
     * is shown, index 0 is the player and every other index is an actor read from the scene file.
     * Most methods read elementAt(0) without a size check, so the list must not be empty while the
     * screen runs.
     */
    public static Vector actors = new Vector();
    /**
     * Scratch list refilled by each drawLayer call. It holds Actor objects and Integer obstacle
     * indices side by side, so the depth sort can tell the two apart.
     */
    private Vector drawList = new Vector();
    /**
     * Floating damage numbers: addEffect adds them and drawEffects draws, moves and expires them.
     */
    private Vector effects = new Vector();
    /**
     * Scene regions read from the .sce file. update passes the list to the player's eventDialog
     * when regionCheckPending is set.
     */
    private Vector itemList = new Vector();
    /**
     * Live projectiles, filled by actor.attack calls. update ages them, applies hits, and removes
     * them after two seconds of frames or on impact.
     */
    private Vector projectiles = new Vector();
    /**
     * Skill effects added by Actor.castSkill. update advances their sprites, applies hits, and
     * removes each one once its sprite has finished.
     */
    private Vector skillEffects = new Vector();
    /**
     * Pickups spawned when an enemy dies. update flies each one toward the player and collects it
     * on arrival; render draws the ones still in flight.
     */
    private Vector drops = new Vector();
    /**
     * Impact sprites placed at the centre of each enemy hit by a melee attack. update removes them
     * after hitMarkDuration times four updates.
     */
    private Vector hitMarks = new Vector();
    /**
     * File cursor used only while a scene file is read; onHide drops it.
     */
    private CursorState sceneReader = null;
    public byte sceneType = 0;
    /**
     * Where the next scene starts: [0] is the scene id, [1] and [2] the player's x and y, and [3]
     * the state passed to the player's setState. runSceneCommand fills all four. saveGame stores
     * only [0], and loadGame restores the position from the saved player instead.
     */
    public static int[] sceneStart = new int[4];
    public ActorTracker tracker = null;
    /**
     * Two sets of digit images, indexed [set][digit], loaded from number1 and number2.
     * Effect.digitSet picks the set, and DrawUtil.drawDigitImages draws each digit of the value.
     */
    private Image[][] digitImages = null;
    public Image backgroundImage = null;
    private Image scorePanelImage = null;
    private Image scoreDigits = null;
    private Image markerImage = null;
    /**
     * Saved as a count followed by that many shorts. A null array saves count 0, and loadGame
     * leaves the array as it is when it reads 0.
     */
    public short[] cooldowns = null;
    /**
     * Nine achievement counters indexed by counter number. addAchievementProgress updates them,
     * and the save writes each as a short.
     */
    public static int[] achievementCounters = new int[9];
    /**
     * Hit count kept by accumulateScore, capped at 999. render shows it in the score panel while
     * it is nonzero.
     */
    private int comboCount = 0;
    public int cameraIndex = 0;
    /**
     * Row shown by drawScrollMarker for the list on the current page. handleInput moves it
     * alongside the list cursors, and each page that shows a marker passes it as the position.
     */
    private int scrollOffset = 0;
    /**
     * While false, render paints black over the world, HUD and message log. The menu and pause
     * fill are still drawn on top, since they come later. onShow and loadGame clear it.
     */
    public boolean drawEnabled = false;
    /**
     * When true, render ends by filling the whole screen with flashColor, after everything else.
     */
    public boolean paused = false;
    /**
     * Whether mainMap is drawn. render clears it for good once mainMap's animation reports
     * finished.
     */
    public boolean visible = true;
    /**
     * RGB components for the pause fill, each 0 to 255.
     */
    public static int[] flashColor = new int[3];
    /**
     * Actor ids to skip. drawLayer compares each entry with actor.typeId, while update compares it
     * with actor.id. null lets every actor through, and onHide resets the array to null.
     */
    public short[] blockedActorTypes = null;
    /**
     * Labels of the two save slots, indexed by slot - 1. saveGame replaces one label with the save
     * time and stores both, and loadSaveSlotNames reads them back.
     */
    public String[] saveSlotLabels = {"\u65e0\u5b58\u6863", "\u65e0\u5b58\u6863"};
    MessageLog messageLog = null;
    /**
     * Scene drawn by drawLayer at the last-frame point of any actor whose selected flag is set.
     */
    private Scene hud = null;
    /**
     * Scene animation drawn in world coordinates above the actor layers while visible is true;
     * update ticks and advances it each play frame.
     */
    public Scene mainMap = null;
    /**
     * Used as a count: page 0 of the menu has this many entries, its icon strip iconImages[6] has
     * this many rows, and entityCursor wraps within 0 to frameDelay - 1.
     */
    public static int frameDelay = 10;
    /**
     * True while menu focus is on the page strip, where left and right change pages. False once
     * the player has stepped into a page's own controls. It is static, so its value carries over
     * between menu openings and between screens.
     */
    private static boolean atRootLevel;
    /**
     * Pixel height used only to decide whether a description fits its box and when its scroll
     * wraps. The rows themselves are spaced by UiLayout.sNavLineH.
     */
    private static byte lineHeight = 24;
    /**
     * Item ids for the three shop categories; a null row means an empty category. saveGame writes
     * each row as a length byte followed by shorts, with -1 for null, and loadGame reverses that.
     */
    public short[][] shopItems = new short[3][];
    /**
     * The actor's items whose data field 10 equals tabIndex, in inventory order. filterItems
     * rebuilds it after every change to the tab or the inventory. The grid index itemCursor +
     * pageIndex * 5 points into this list.
     */
    private Vector filteredItems = new Vector();
    /**
     * Five item icon sheets. An item's data field 10 picks the sheet and field 0 the square frame
     * within it, each frame as tall as the sheet is wide.
     */
    private Image[] glyphImages = null;
    /**
     * Vertical scroll of the description box, in pixels. Cursor moves set it to -20 so overflowing
     * text starts 20 pixels down. render advances it one pixel per frame while the text overflows,
     * and resets it to 0 when the text fits.
     */
    private int textScrollY = 0;
    /**
     * Menu layout scene centred on the screen. Its stage selects the page's art. Its item and rect
     * anchors, read relative to centerX and centerY, place everything the page draws.
     */
    public Scene layout = null;
    /**
     * Static sprite for actor marker effects. markerStages picks its stage, and frameCount of that
     * stage becomes actor.effectFrameCount.
     */
    public static Scene markerSprite = null;
    /**
     * 0 while playing, 1 while the menu is open, 2 while the map is scrolled by hand. update moves
     * the world only in state 0.
     */
    int menuState = 0;
    public int menuPage = 0;
    /**
     * Sub-state of page 4, the nine-entry grid page; handleInput explains the three phases.
     */
    private int achievementPhase = 0;
    /**
     * Sub-state of the inventory page 3 and the shop page 5. The same number means a different
     * panel on each page, so it is reset whenever either page is entered from the strip.
     */
    private int actionState = 0;
    /**
     * Amount chosen in the sell box (page 3, state 7) or the buy box (page 5, state 2), always at
     * least 1.
     */
    private int quantity = 0;
    /**
     * Sub-state of page 6, the quest page.
     */
    private int detailPhase = 0;
    /**
     * Sub-state of page 2: 0 while browsing skills, 1 while the upgrade confirm menu is open.
     */
    private int panelState = 0;
    /**
     * Highlighted entry on page 0, from 0 to frameDelay - 1; confirming copies it to
     * GameState.vars[20].
     */
    private int entityCursor = 0;
    /**
     * Highlighted row among the three visible skill rows, 0 to 2.
     */
    private int innerCursor = 0;
    /**
     * Index of the first visible skill row, so the selected skill slot is innerCursor +
     * outerCursor.
     */
    private int outerCursor = 0;
    /**
     * Category on page 3 (0 to 4) or page 5 (0 to 2). filterItems and the shop's row choice both
     * read it.
     */
    private int tabIndex = 0;
    private int questList = 0;
    /**
     * Index of the first quest shown in the four visible rows; the selected quest is questScroll +
     * questCursor.
     */
    private int questScroll = 0;
    /**
     * Highlighted button in whichever option menu is open. Each menu wraps it within its own
     * option count.
     */
    private int optionCursor = 0;
    /**
     * Selected entry on page 4, 0 to 8, drawn at layout anchor achievementCursor + 1.
     */
    private int achievementCursor = 0;
    /**
     * Highlighted quest row, 0 to 3.
     */
    private int questCursor = 0;
    /**
     * Cell in the visible 5 by 3 grid, numbered 0 to 14 row by row. The selected item index is
     * itemCursor + pageIndex * 5.
     */
    private int itemCursor = 0;
    /**
     * Number of grid rows scrolled off the top.
     */
    private int pageIndex = 0;
    /**
     * Left (0) or right (1) button in the upgrade and equip panels. drawUpgradePanel also uses it
     * to choose the price multiplier it shows.
     */
    private int actionIndex = 0;
    /**
     * The menu layout is centred here, so every layout anchor is added to these values to get
     * screen coordinates.
     */
    private int centerX = UiLayout.sScreenW / 2;
    private int centerY = UiLayout.sScreenH / 2;
    /**
     * Twenty-two menu and HUD images, loaded from /system/0.png to /system/21.png. The index
     * chooses the art; for example, 10 is the page title strip with one row for each of pages 1 to
     * 6.
     */
    private Image[] iconImages = null;
    private Image bannerImage = null;
    private Image frameImage = null;
    private Image labelBackground = null;
    private Image gaugeBar = null;
    private Image barImage = null;
    private Image iconSheet = null;
    private Image cursorImage = null;
    private Image backgroundImage3 = null;
    private Image backgroundImage4 = null;
    private Image overlayImage = null;
    private Image panelSide = null;
    private Image cornerImage = null;
    /**
     * Half the corner image's width and height. The image holds four corner pieces in a 2 by 2
     * grid, and drawBlinkingCorners clips one piece for each corner.
     */
    private int cornerWidth;
    private int cornerHeight;
    private Image buttonAImage = null;
    private Image buttonBImage = null;
    private Image buttonCImage = null;
    /**
     * Fixed screen positions of the three HUD buttons. drawHud draws them here, and
     * onPointerPressed tests taps against the same rectangles.
     */
    private int buttonAX = 5;
    private int buttonAY = 140;
    private int buttonBX = 565;
    private int buttonBY = 120;
    private int buttonCX = 5;
    private int buttonCY = 54;
    private Image hudFrameImage = null;
    private Image arrowImage = null;
    private Image slotImage = null;
    /**
     * Top-left of the direction-pad frame. The constructor derives the arrow and slot positions
     * from it.
     */
    private int hudX = 16;
    private int hudY = 200;
    /**
     * Width of the pad frame image. It is also used as the frame's height when placing the down
     * arrow and the side slots, so the frame is laid out as a square.
     */
    private int frameWidth;
    /**
     * Width of one of four frames in the arrow strip: 0 up, 1 down, 2 up pressed, 3 down pressed,
     * as drawHud chooses them.
     */
    public static int arrowWidth;
    public static int arrowHeight;
    /**
     * Width of one of four frames in the slot strip: 0 left, 1 right, 2 left pressed, 3 right
     * pressed.
     */
    private int slotWidth;
    private int slotHeight;
    public static int upArrowX;
    public static int downArrowX;
    private int leftSlotX;
    private int rightSlotX;
    public static int upArrowY;
    public static int downArrowY;
    private int leftSlotY;
    private int rightSlotY;
    private Image panelImage;
    /**
     * Top-left of the skill panel, shared with the touch code. The fire button is the square of
     * side fireButtonSize at panelOffsetX, panelOffsetY inside the panel.
     */
    public static int panelX = 478;
    public static int panelY = 202;
    public static int panelOffsetX = 60;
    public static int panelOffsetY = 62;
    public static int fireButtonSize = 81;
    /**
     * Offsets of the four skill gauges inside the skill panel: (gaugeOffsetX, gaugeOffsetY), (0,
     * gaugeOffsetY2), (gaugeOffsetX3, 0) and (closeOffsetX, closeOffsetY). drawHud fills the
     * gauges there, and onPointerPressed turns taps on them into NUM_1, NUM_3, NUM_7 and NUM_9.
     */
    private int gaugeOffsetX = 8;
    private int gaugeOffsetY = 107;
    private int gaugeOffsetY2 = 46;
    private int gaugeOffsetX3 = 44;
    private int closeOffsetX = 106;
    private int closeOffsetY = 9;
    private int gaugeWidth;
    private int gaugeHeight;
    private Image gaugeImage;
    private Image questIcon;
    /**
     * Together with inputEnabled, gates the skill panel, soft keys, pad and buttons in drawHud.
     * The constructor and loadGame set both to true.
     */
    public static boolean isReady;
    /**
     * Gates the whole HUD in drawHud, and gates every tap in onPointerPressed once the overlays
     * and help scene have had their turn.
     */
    public static boolean inputEnabled;
    /**
     * Full-screen text overlay. While set, it takes over render, update and key input, and update
     * drops it once its finished flag is set.
     */
    public HelpOverlay currentScene = null;
    /**
     * When true, a player brought to zero health neither uses healing items nor reaches
     * refreshTaskState.
     */
    public static boolean deathCheckDisabled = false;
    /**
     * Whether render draws the level map under everything else.
     */
    public static boolean showBackground = true;
    /**
     * Maps a DataLoader.getQuestMarker result (0 to 4) to a markerSprite stage; -1 means the actor
     * gets no marker.
     */
    public static int[] markerStages = {-1, 6, 8, 7, -1};
    /**
     * Pointer bob state for page 2. blinkOffset swings down to -5 and back up to 0 (it reaches 1
     * on the very first frame only), and blinkUp tells which way it is moving.
     */
    private boolean blinkUp = false;
    private byte blinkOffset = 0;
    /**
     * Result of the last payment prompt. update treats 1 as success and any other value as
     * failure, but only once context.state is no longer 7.
     */
    public static int choice = 0;
    /**
     * Set by triggerAction. update applies the outcome for actionIndex2 and then clears it.
     */
    private static boolean isActionPending = false;
    /**
     * When set, the next play update lets the player's eventDialog test the regions once, then
     * clears it.
     */
    public static boolean regionCheckPending = false;
    /**
     * Corner pulse for drawBlinkingCorners. blinkPhase swings between -3 and 3, and blinkGrowing
     * tells which way it is moving.
     */
    private int blinkPhase = 0;
    private boolean blinkGrowing = true;
    /**
     * Code passed with the `30 command for each triggerAction index, 0 to 2.
     */
    private String[] actionCodes = {"2", "4", "5"};
    /**
     * Index of the action waiting to be resolved in update, 0 to 2.
     */
    private int actionIndex2 = 0;

    /**
     * Loads every image and sprite the screen uses. Everything sits inside one try with an empty
     * catch. A load that throws therefore stops the loading at that point and leaves every later
     * field at its default, with no error reaching the caller.
     */
    public BattleScreen() {
        try {
            messageLog = new MessageLog();
            tracker = new ActorTracker(Screen.context);
            if (digitImages == null) {
                // Row 0 holds digits 0 to 9 from number1 and row 1 from number2; both loops take
                // their length of 10 from row 0.
                digitImages = new Image[2][10];
                for (int index = 0; index < digitImages[0].length; index++) {
                    digitImages[0][index] = Image.createImage(new StringBuffer().append("/system/number1/").append(index).append(".png").toString());
                }
                for (int index = 0; index < digitImages[0].length; index++) {
                    digitImages[1][index] = Image.createImage(new StringBuffer().append("/system/number2/").append(index).append(".png").toString());
                }
            }
            if (layout == null) {
                // Centring the layout here makes all of its anchors offsets from centerX and
                // centerY.
                layout = new Scene("/system/0/0.sp2", "/system/0/0");
                layout.setCenter(centerX, centerY);
            }
            // markerSprite is static, so it is built once and shared by every later instance; the
            // other checks in this constructor always find null on a fresh object.
            if (markerSprite == null) {
                markerSprite = new Scene("/system/6/6.sp2", "/system/6/6");
            }
            if (iconImages == null) {
                // Images 0 to 21, referred to by index elsewhere, for example 10 for page titles
                // and 11 for small digits.
                iconImages = new Image[22];
                for (int index = 0; index < iconImages.length; index++) {
                    iconImages[index] = Image.createImage(new StringBuffer().append("/system/").append(index).append(".png").toString());
                }
            }
            if (glyphImages == null) {
                glyphImages = new Image[5];
                for (int index = 0; index < glyphImages.length; index++) {
                    // The five glyph sheets are files 101 to 105, indexed 0 to 4 by an item's
                    // field 10.
                    glyphImages[index] = Image.createImage(new StringBuffer().append("/system/").append(index + 101).append(".png").toString());
                }
            }
            if (hud == null) {
                hud = new Scene("/system/13/13.sp2", "/system/13/13");
            }
            if (mainMap == null) {
                mainMap = new Scene("/system/12/12.sp2", "/system/12/12");
            }
            scorePanelImage = Image.createImage("/system/107.png");
            scoreDigits = Image.createImage("/system/108.png");
            bannerImage = Image.createImage("/system/109.png");
            markerImage = Image.createImage("/system/111.png");
            labelBackground = Image.createImage("/system/112.png");
            frameImage = Image.createImage("/system/113.png");
            gaugeBar = Image.createImage("/system/114.png");
            barImage = Image.createImage("/system/115.png");
            iconSheet = Image.createImage("/system/118.png");
            cursorImage = Image.createImage("/system/119.png");
            backgroundImage3 = Image.createImage("/system/117.png");
            backgroundImage4 = Image.createImage("/system/116.png");
            overlayImage = Image.createImage("/system/120.png");
            panelSide = Image.createImage("/system/121.png");
            cornerImage = Image.createImage("/system/130.png");
            // Halved because the corner image is a 2 by 2 grid of pieces.
            cornerWidth = cornerImage.getWidth() >> 1;
            cornerHeight = cornerImage.getHeight() >> 1;
            buttonAImage = Image.createImage("/system/144.png");
            buttonBImage = Image.createImage("/system/145.png");
            buttonCImage = Image.createImage("/system/150.png");
            hudFrameImage = Image.createImage("/system/140.png");
            arrowImage = Image.createImage("/system/141.png");
            slotImage = Image.createImage("/system/142.png");
            frameWidth = hudFrameImage.getWidth();
            // Quartered because the arrow and slot images are strips of four frames; height is one
            // frame.
            arrowWidth = arrowImage.getWidth() >> 2;
            arrowHeight = arrowImage.getHeight();
            slotWidth = slotImage.getWidth() >> 2;
            slotHeight = slotImage.getHeight();
            // Both arrows are centred horizontally in the frame. The up arrow sits 3 pixels from
            // the top and the down arrow 3 pixels from the bottom, the bottom being taken as
            // frameWidth down.
            upArrowX = hudX + (frameWidth - arrowWidth) / 2;
            downArrowX = hudX + (frameWidth - arrowWidth) / 2;
            // The side slots sit 3 pixels in from each side and are centred vertically.
            leftSlotX = hudX + 3;
            rightSlotX = hudX + frameWidth - slotWidth - 3;
            upArrowY = hudY + 3;
            downArrowY = hudY + frameWidth - arrowHeight - 3;
            leftSlotY = hudY + (frameWidth - slotHeight) / 2;
            rightSlotY = hudY + (frameWidth - slotHeight) / 2;
            panelImage = Image.createImage("/system/143.png");
            gaugeImage = Image.createImage("/system/148.png");
            gaugeWidth = gaugeImage.getWidth();
            gaugeHeight = gaugeImage.getHeight();
            questIcon = Image.createImage("/system/160.png");
            // These flags are static, so building a screen switches the HUD on for every reader.
            isReady = true;
            inputEnabled = true;
            Image.createImage("/system/22.png");
            hitSparkSprite = new Scene("/system/11/11.sp2", "/system/11/11");
            // Stage 0 of the spark sprite is selected before its frame count is read into
            // hitMarkDuration.
            hitSparkSprite.setStage(0);
            hitMarkDuration = hitSparkSprite.frameCount(0);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the scene named by sceneStart[0]. The .sce file is read strictly in order: header,
     * actor records, region records, trigger records. Then the map is loaded, the scene's init
     * script run, the player placed, and the camera aimed at it. Any failure, including a file
     * that will not open, leaves onShow unchecked through rethrow.
     */
    public final void onShow() {
        try {
            // Menu, pause and region-check state from the previous scene is cleared first. Drawing
            // stays off until drawEnabled is set again.
            drawEnabled = false;
            paused = false;
            regionCheckPending = false;
            menuState = 0;
            menuPage = 0;
            // The hud script state is emptied before this scene's triggers are added below.
            Screen.context.hud.reset();
            Screen.context.hud.clear();
            String filename = new StringBuffer().append("/scene/").append(sceneStart[0]).append(
                    ".sce").toString();
            sceneReader = new CursorState();
            if (sceneReader.open(filename)) {
                // Header layout: map image id, map data id, one skipped value, the scene type, one
                // ignored byte, then the init script table.
                short mapImageId = sceneReader.readShort();
                short mapDataId = sceneReader.readShort();
                sceneReader.skipValue();
                sceneType = sceneReader.readByte();
                sceneReader.readByte();
                String[][] initScript = sceneReader.readStringTable();
                // A signed byte, so at most 127 actors are read; a byte with the top bit set reads
                // negative and the loop adds none.
                byte actorCount = sceneReader.readByte();
                for (int i = 0; i < actorCount; i++) {
                    // Each actor record holds kind, x, y, talk script, name, facing, layer, id,
                    // controller name, defeat script, visible byte (1 means visible), respawn
                    // delay and starting state, read in exactly that order.
                    byte kind = sceneReader.readByte();
                    short spawnX = sceneReader.readShort();
                    short spawnY = sceneReader.readShort();
                    String[][] talkScript = sceneReader.readStringTable();
                    String actorName = sceneReader.readString();
                    // A signed byte widened to short, so facing and layer range from -128 to 127.
                    short facing = sceneReader.readByte();
                    short layer = sceneReader.readByte();
                    short actorId = sceneReader.readShort();
                    String controller = sceneReader.readString();
                    String[][] defeatScript = sceneReader.readStringTable();
                    boolean actorVisible = sceneReader.readByte() == 1;
                    int respawnDelay = sceneReader.readInt();
                    short startState = sceneReader.readShort();
                    Actor actor = new Actor(Screen.context, kind, actorName, spawnX, spawnY,
                            facing, layer, actorId, controller, tracker, talkScript, defeatScript, actorVisible,
                            respawnDelay, startState);
                    // The returned index must be 0..4 to stay inside markerStages; a -1 entry
                    // means the actor gets no effect animation.
                    int index = DataLoader.getQuestMarker(sceneStart[0], kind);
                    actor.effectType = markerStages[index];
                    if (markerStages[index] != -1) {
                        actor.effectFrame = 0;
                        actor.effectFrameCount = markerSprite.frameCount(markerStages[index]);
                        actor.hasEffect = true;
                    }
                    actors.addElement(actor);
                }
                // Region records store a width and a height, turned here into right and bottom
                // edges; for example, left 100 and width 40 give right 140. The sum is cut to a
                // short.
                byte regionCount = sceneReader.readByte();
                for (int i = 0; i < regionCount; i++) {
                    Region region;
                    (region = new Region()).layer = sceneReader.readByte();
                    region.kind = sceneReader.readByte();
                    region.left = sceneReader.readShort();
                    region.top = sceneReader.readShort();
                    region.right = (short) (region.left + sceneReader.readShort());
                    region.bottom = (short) (region.top + sceneReader.readShort());
                    region.script = sceneReader.readStringTable();
                    itemList.addElement(region);
                }
                // Trigger records are flag, var and value bytes followed by a script. addTrigger
                // is handed the value before the var.
                byte triggerCount = sceneReader.readByte();
                for (int i = 0; i < triggerCount; i++) {
                    byte flag = sceneReader.readByte();
                    byte var = sceneReader.readByte();
                    byte value = sceneReader.readByte();
                    String[][] rows = sceneReader.readStringTable();
                    Screen.context.hud.addTrigger(flag, value, var, rows);
                }
                // The scene file is closed before the map files are opened.
                sceneReader.close();
                String mapImgPath = new StringBuffer().append("/map/").append(mapImageId).append(".png").toString();
                String mapDatPath = new StringBuffer().append("/map/").append(mapDataId).append(".map").toString();
                // The map files are /map/<id>.png and /map/<id>.map, named by the two header ids.
                Screen.context.level.load(mapImgPath, mapDatPath);
                // The init script runs only after the map is loaded and all actors, regions and
                // triggers exist. Its rows are then nulled, so the table holds nothing once it has
                // run.
                if (initScript != null) {
                    Screen.context.hud.execute(initScript, false);
                    for (int i = 0; i < initScript.length; i++) {
                        initScript[i] = null;
                    }
                }
                // The first element of allItems is moved to the front of actors and reset to the
                // saved start: sceneStart[1] and [2] give the position, [3] the direction.
                if (allItems.size() > 0) {
                    actors.insertElementAt(allItems.elementAt(0), 0);
                    ((Actor) allItems.elementAt(0)).setPosition(sceneStart[1], sceneStart[2]);
                    ((Actor) allItems.elementAt(0)).setState(sceneStart[3]);
                    ((Actor) allItems.elementAt(0)).active = true;
                    ((Actor) allItems.elementAt(0)).attacking = false;
                    ((Actor) allItems.elementAt(0)).casting = false;
                    ((Actor) allItems.elementAt(0)).targetIndex = -1;
                    ((Actor) allItems.elementAt(0)).state = 0;
                    // The player at index 0 is handed to ActorTracker.setTarget after its position
                    // and state are reset.
                    ActorTracker.setTarget((Actor) allItems.elementAt(0));
                }
                // Center the view on the start position, clamped to the map bounds
                int scrollX = 0;
                int scrollY = 0;
                // The assignment to scrollX sits inside the condition and only runs when the start
                // X is past half a screen; otherwise scrollX stays 0 (left edge). Example: screen
                // width 240, start X 500, map width 600 gives scrollX = 380, clamped to
                // 600 - 240 = 360.
                if (sceneStart[1] > UiLayout.sScreenW / 2 && (scrollX = sceneStart[1] - UiLayout.sScreenW / 2) > (short) Screen.context.level.mapWidth
                        - UiLayout.sScreenW) {
                    scrollX = (short) Screen.context.level.mapWidth - UiLayout.sScreenW;
                }
                // Same rule vertically: scrollY stays 0 unless the start Y is past half a screen,
                // and is capped so the view never goes below the map's bottom edge.
                if (sceneStart[2] > UiLayout.sScreenH / 2 && (scrollY = sceneStart[2] - UiLayout.sScreenH / 2) > (short) Screen.context.level.mapHeight
                        - UiLayout.sScreenH) {
                    scrollY = (short) Screen.context.level.mapHeight - UiLayout.sScreenH;
                }
                Screen.context.level.scrollTo(scrollX, scrollY);
                return;
            }
            // Reached only when the scene file fails to open; the catch below passes this on as
            // well.
            throw new Exception(new StringBuffer().append("加载场景错误,").append(sceneStart[0]).append("号场景打开失败。").toString());
        } catch (Throwable thrown) {
            // rethrow hands any Throwable on unchanged, so onShow needs no throws clause and
            // callers get the original exception.
            throw rethrow(thrown);
        }
    }

    /**
     * Tears the scene down. Actors from index 1 on are released and every scene list is emptied.
     * The player at index 0 is not released, because the same object stays in allItems for the
     * next onShow to reinsert.
     */
    public final void onHide() {
        for (int i = 1; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).release();
        }
        actors.removeAllElements();
        drawList.removeAllElements();
        effects.removeAllElements();
        itemList.removeAllElements();
        projectiles.removeAllElements();
        skillEffects.removeAllElements();
        drops.removeAllElements();
        hitMarks.removeAllElements();
        // Per-scene settings return to their starting values: the overlay, the combo count,
        // blocked ids and cooldowns.
        InputState.dispatchDefault();
        Screen.context.overlay.clear();
        comboCount = 0;
        blockedActorTypes = null;
        cooldowns = null;
        Settings.needsRefresh = true;
        // The file cursor is dropped, and System.gc is requested only after every list has been
        // emptied.
        sceneReader = null;
        System.gc();
    }

    // Handles key and touch input for the pause menu and its pages.
    public final void handleInput() {
        // An open overlay owns all key input, so nothing here runs until update clears
        // currentScene. onPointerPressed turns taps into key taps and calls this method directly,
        // and the UiLayout rects are also tested here for taps on on-screen buttons.
        if (currentScene != null) {
            return;
        }
        // Index 0 is the player; the pages below read and change its stats, skills, equipment and
        // items.
        Actor actor = (Actor) actors.elementAt(0);
        // menuState 0 is normal play. State 1 is the menu, whose page index is kept in menuPage.
        // State 2 is map scrolling.
        switch (menuState) {
            case 0:
                // In play, the tests run in the order soft-left, soft-right, star, pound, each
                // also accepting a tap on its UiLayout button rect, and the first match wins.
                // Because of the nested negations, pound's code sits innermost and soft-left's
                // comes last.
                if (!InputState.isPressed(InputState.SOFT_LEFT) && !InputState.hitRect(UiLayout.sPrimaryButtonRects[0])) {
                    if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sPrimaryButtonRects[1])) {
                        if (!InputState.isPressed(InputState.STAR) && !InputState.hitRect(UiLayout.sPrimaryButtonRects[7])) {
                            if (!InputState.isPressed(InputState.POUND) && !InputState.hitRect(UiLayout.sPrimaryButtonRects[8])) {
                                break;
                            }
                            // Pound runs the hud command `1 with argument 4 and leaves the menu
                            // closed.
                            context.hud.execute(new String[][]{{"`1", "4"}}, false);
                            return;
                        }
                        String hint;
                        // Star opens a text overlay showing DataLoader's hint text, or a fixed
                        // fallback text when there is none, and stops the world until update
                        // closes the overlay.
                        if ((hint = DataLoader.getHintText()) == null) {
                            hint = "\u65e0";
                        }
                        currentScene = new HelpOverlay(context.overlay, context.input, hint);
                        Settings.worldActive = false;
                        return;
                    }
                    // Soft-right opens the menu on page 1 with focus on the page strip, and calls
                    // InputState.dispatchDefault.
                    menuState = 1;
                    Settings.worldActive = false;
                    atRootLevel = true;
                    layout.setStage(1);
                    menuPage = 1;
                    InputState.dispatchDefault();
                    return;
                }
                // Soft-left opens the menu on page 0 with its cursor on the first entry;
                // atRootLevel is left as it was.
                menuState = 1;
                Settings.worldActive = false;
                layout.setStage(0);
                menuPage = 0;
                entityCursor = 0;
                return;
            case 1:
                // menuPage must always match the tab given to layout.setStage, so the two are
                // changed together everywhere. Tabs 1 to 6 form a ring under left and right: 1, 2,
                // 3, 4, 5, 6 and back to 1. Tabs 0 and 7 are reached only from outside it.
                switch (menuPage) {
                    case 0:
                        // Page 0: up and down wrap the cursor through frameDelay entries, so up
                        // from 0 goes to frameDelay - 1. Confirm stores the cursor in
                        // GameState.vars[20] and runs `1 2. Soft-right closes the menu and
                        // restarts the world.
                        if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                            if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                if (--entityCursor < 0) {
                                    entityCursor = frameDelay - 1;
                                    return;
                                }
                                break;
                            }
                            if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
                                if (++entityCursor >= frameDelay) {
                                    entityCursor = 0;
                                    return;
                                }
                                break;
                            }
                            if (!InputState.isPressed(InputState.FIRE | InputState.NUM_5 | InputState.SOFT_LEFT) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                break;
                            }
                            GameState.vars[20] = entityCursor;
                            context.hud.execute(new String[][]{{"`1", "2"}}, false);
                            return;
                        }
                        menuState = 0;
                        Settings.worldActive = true;
                        return;
                    // Page 1 only changes page or closes. Left goes to page 6 with the quest
                    // cursors reset, and right goes to page 2 with the skill cursors reset.
                    case 1:
                        if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                            if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                layout.setStage(6);
                                menuPage = 6;
                                questList = 0;
                                questScroll = 0;
                                scrollOffset = 0;
                                return;
                            }
                            if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                layout.setStage(2);
                                menuPage = 2;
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
                        // Strip focus on page 2. Left and right change page, and right also
                        // rebuilds the grid for page 3. Confirm or down steps into the skill list
                        // only when the first skill slot holds a skill. Soft-right is tested after
                        // these in the same call, so it still closes the menu if pressed at the
                        // same time.
                        if (atRootLevel) {
                            if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                layout.setStage(1);
                                menuPage = 1;
                            } else if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                layout.setStage(3);
                                menuPage = 3;
                                tabIndex = 0;
                                pageIndex = 0;
                                scrollOffset = 0;
                                filterItems(actor);
                            } else if ((InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE | InputState.DOWN | InputState.NUM_8) || InputState.hitRect(UiLayout.sHelpButtonRects[0])) && actor.skills[0] > 0) {
                                atRootLevel = false;
                            }
                            if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        // Browsing the skill list. From the top visible row, up scrolls
                        // outerCursor back instead of moving the highlight. Going above the first
                        // skill returns focus to the page strip.
                        if (panelState == 0) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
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
                                        // Every cursor move in a scrolling list sets textScrollY
                                        // back to -20.
                                        textScrollY = -20;
                                        return;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
                                        // Counts filled slots from slot 0 up to the first empty
                                        // one, at most 4; the list never shows slots past that
                                        // gap.
                                        int count = 0;
                                        for (int slot = 0; slot < 4 && actor.skills[slot] > 0; slot++) {
                                            count++;
                                        }
                                        if (scrollOffset < count - 1) {
                                            scrollOffset++;
                                        }
                                        // At the last visible row, down scrolls instead, and
                                        // outerCursor is clamped so the selected index never
                                        // passes count - 1. For example, with count 4, inner 2 and
                                        // outer 0, one down gives outer 1 and later downs keep it
                                        // at 1. With fewer than three skills, innerCursor stops at
                                        // count - 1.
                                        if (innerCursor == 2) {
                                            outerCursor++;
                                            if (outerCursor + innerCursor >= count - 1) {
                                                outerCursor = count - innerCursor - 1;
                                            }
                                        } else if (innerCursor < count - 1) {
                                            innerCursor++;
                                        }
                                        textScrollY = -20;
                                        return;
                                    }
                                    break;
                                }
                                // Soft-right leaves the list for the page strip with all skill
                                // cursors reset.
                                scrollOffset = 0;
                                innerCursor = 0;
                                outerCursor = 0;
                                atRootLevel = true;
                                return;
                            }
                            CardInfo card;
                            // Confirm opens the upgrade menu, unless the selected card is already
                            // at its max level, in which case only a `20 message is shown.
                            if ((card = DataLoader.getCard(actor.skills[innerCursor + outerCursor])).level == card.maxLevel) {
                                context.hud.execute(new String[][]{{"`20", "\u6cd5\u672f\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                return;
                            }
                            panelState = 1;
                            optionCursor = 0;
                            return;
                        }
                        // Upgrade confirm menu: up and down wrap between its two options, and
                        // soft-right backs out to the list.
                        if (panelState == 1) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (--optionCursor < 0) {
                                            optionCursor = 1;
                                            return;
                                        }
                                        break;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8) && ++optionCursor > 1) {
                                        optionCursor = 0;
                                        return;
                                    }
                                    break;
                                }
                                panelState = 0;
                                return;
                            }
                            // optionCursor 0 confirms the upgrade and 1 cancels it.
                            switch (optionCursor) {
                                case 0:
                                    {
                                        CardInfo card;
                                        int nextId = (card = DataLoader.getCard(actor.skills[innerCursor + outerCursor])).nextId;
                                        int cost = card.cost;
                                        int mode = card.kind;
                                        // The max-level test is repeated here, before any points
                                        // are spent.
                                        if (card.level == card.maxLevel) {
                                            context.hud.execute(new String[][]{{"`20", "\u6cd5\u672f\u7b49\u7ea7\u5df2\u6ee1"}},
                                                    false);
                                            return;
                                        }
                                        // The card's cost is paid from skillPoints, and the slot
                                        // takes the card's nextId. For kind 0 cards, the seven
                                        // stat bonuses of the old card (stats 0 to 6) are taken
                                        // off and the next card's are added, so only the new
                                        // card's bonuses remain applied.
                                        if (actor.skillPoints >= cost) {
                                            actor.skillPoints -= cost;
                                            actor.skills[innerCursor + outerCursor] = (byte) nextId;
                                            if (mode == 0) {
                                                actor.changeStat(false, true, 2, -card.bonus2);
                                                actor.changeStat(false, true, 6, -card.bonus6);
                                                actor.changeStat(false, true, 3, -card.bonus3);
                                                actor.changeStat(false, true, 5, -card.bonus5);
                                                actor.changeStat(false, true, 4, -card.bonus4);
                                                actor.changeStat(false, true, 0, -card.bonus0);
                                                actor.changeStat(false, true, 1, -card.bonus1);
                                            }
                                            CardInfo nextCard = DataLoader.getCard(nextId);
                                            if (mode == 0) {
                                                actor.changeStat(false, true, 2, nextCard.bonus2);
                                                actor.changeStat(false, true, 6, nextCard.bonus6);
                                                actor.changeStat(false, true, 3, nextCard.bonus3);
                                                actor.changeStat(false, true, 5, nextCard.bonus5);
                                                actor.changeStat(false, true, 4, nextCard.bonus4);
                                                actor.changeStat(false, true, 0, nextCard.bonus0);
                                                actor.changeStat(false, true, 1, nextCard.bonus1);
                                            }
                                            // Achievement counter 3 grows by the points just
                                            // spent.
                                            addAchievementProgress(3, cost);
                                            context.hud.execute(new String[][]{{"`20", "\u5347\u7ea7\u6210\u529f\uff01"}},
                                                    false);
                                        } else {
                                            // With too few points, pending action 2 starts
                                            // instead, and update reports its outcome on a later
                                            // frame.
                                            triggerAction(2);
                                        }
                                        // On success or failure, the confirm menu closes and focus
                                        // stays on the skill list.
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
                        // Strip focus on page 3: left goes to page 2, right to page 4, and confirm
                        // or down steps into the page. Soft-right is tested afterwards and closes
                        // the menu.
                        if (atRootLevel) {
                            if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                layout.setStage(2);
                                menuPage = 2;
                                scrollOffset = 0;
                                innerCursor = 0;
                                outerCursor = 0;
                            } else if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                layout.setStage(4);
                                menuPage = 4;
                                achievementPhase = 0;
                            } else if (InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE | InputState.DOWN | InputState.NUM_8) || InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                atRootLevel = false;
                            }
                            if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        // Category column. Right jumps straight to the grid. Up and down change
                        // the category, clamped to 0 to 4, and up past 0 returns to the strip.
                        // Every category change resets the page and rebuilds filteredItems.
                        if (actionState == 0) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.FIRE | InputState.NUM_5) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                    actionState = 2;
                                    itemCursor = 0;
                                    pageIndex = 0;
                                    return;
                                }
                                if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                    if (--tabIndex < 0) {
                                        tabIndex = 0;
                                        atRootLevel = true;
                                    }
                                    pageIndex = 0;
                                    filterItems(actor);
                                    return;
                                }
                                if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
                                    if (++tabIndex >= 5) {
                                        tabIndex = 4;
                                    }
                                    pageIndex = 0;
                                    filterItems(actor);
                                    return;
                                }
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    break;
                                }
                                scrollOffset = 0;
                                innerCursor = 0;
                                outerCursor = 0;
                                atRootLevel = true;
                                return;
                            }
                            // Confirm on categories 1 to 4 moves into the grid. On category 0 it
                            // opens the upgrade panel for whatever is equipped in slot 0, provided
                            // something is.
                            if (tabIndex > 0) {
                                actionState = 2;
                                return;
                            }
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.FIRE | InputState.NUM_5) && !InputState.hitRect(UiLayout.sHelpButtonRects[0]) || tabIndex != 0 || actor.equipment[tabIndex] == -1) {
                                break;
                            }
                            // An item whose field 11 equals its field 12 is at max level and
                            // cannot be upgraded; the same test gates every upgrade below.
                            if (DataLoader.getItemData(actor.equipment[tabIndex], 1)[11] == DataLoader.getItemData(actor.equipment[tabIndex], 1)[12]) {
                                context.hud.execute(new String[][]{{"`20", "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                actionState = 0;
                                return;
                            }
                            actionState = 5;
                            optionCursor = 0;
                            actionIndex = 0;
                            return;
                        }
                        // Grid of five columns and three visible rows. Left from column 0 returns
                        // to the category column, and right stops at column 4. scrollOffset
                        // follows the absolute row for the scroll marker.
                        if (actionState == 2) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                        if (itemCursor != 0 && itemCursor != 5 && itemCursor != 10) {
                                            itemCursor--;
                                        } else {
                                            actionState = 0;
                                        }
                                        scrollOffset = itemCursor / 5 + pageIndex;
                                        textScrollY = -20;
                                        return;
                                    }
                                    if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                        if (itemCursor != 4 && itemCursor != 9 && itemCursor != 14) {
                                            itemCursor++;
                                        }
                                        scrollOffset = itemCursor / 5 + pageIndex;
                                        textScrollY = -20;
                                        return;
                                    }
                                    // Up moves a row within the page, scrolls the page at the top
                                    // row, and at the very top jumps to the last page with the
                                    // cursor on its bottom row. rows is the ceiling of size / 5;
                                    // for example, 23 items give 5 rows, and the jump sets
                                    // pageIndex 2.
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        int rows = filteredItems.size() % 5 == 0 ? filteredItems.size() / 5 : filteredItems.size() / 5 + 1;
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
                                        textScrollY = -20;
                                        return;
                                    }
                                    // Down mirrors up: past row 2 it scrolls while more rows
                                    // remain, otherwise it wraps to the first page. With 23 items
                                    // at pageIndex 2, cursor 12 moves to 17, past 14, so pageIndex
                                    // becomes 0 and the cursor 2. The cursor can land on an empty
                                    // cell when the last row is short; the confirm test above
                                    // ignores such cells.
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
                                        int rows = filteredItems.size() % 5 == 0 ? filteredItems.size() / 5 : filteredItems.size() / 5 + 1;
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
                                        textScrollY = -20;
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
                                return;
                            }
                            // Only categories 0 to 3 have an action menu; on category 4, confirm
                            // does nothing.
                            if (tabIndex != 0 && tabIndex != 1 && tabIndex != 2 && tabIndex != 3 || itemCursor >= filteredItems.size()) {
                                break;
                            }
                            actionState = 3;
                            optionCursor = 0;
                            return;
                        }
                        // Action menu for the selected grid item: three wrapping options, with
                        // soft-right returning to the grid. The actions for each category, listed
                        // below, match the label rows render passes to drawOptionMenu.
                        if (actionState == 3) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (--optionCursor < 0) {
                                            optionCursor = 2;
                                            return;
                                        }
                                        break;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8) && ++optionCursor > 2) {
                                        optionCursor = 0;
                                        return;
                                    }
                                    break;
                                }
                                actionState = 2;
                                return;
                            }
                            // Category 0: option 0 opens the upgrade panel unless the item is
                            // maxed, option 1 the equip panel, and option 2 goes back to the grid.
                            if (tabIndex == 0) {
                                int itemId = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                                switch (optionCursor) {
                                    case 0:
                                        if (DataLoader.getItemData(itemId, 1)[11] == DataLoader.getItemData(itemId, 1)[12]) {
                                            context.hud.execute(new String[][]{{"`20", "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}},
                                                    false);
                                            break;
                                        }
                                        actionState = 4;
                                        optionCursor = 0;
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
                            // Category 3: option 0 uses the item, option 1 opens the sell box, and
                            // option 2 goes back.
                            if (tabIndex == 3) {
                                int itemId = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                                switch (optionCursor) {
                                    case 0:
                                        {
                                            // Fields 2 and 3 are the item's amounts for stats 0
                                            // and 1. Use is refused only when every stat the item
                                            // touches is already full, comparing getStat(n, true)
                                            // with getStat(n, false). An item with both amounts is
                                            // refused only when both stats are full.
                                            if (DataLoader.getItemData(itemId, 1)[2] != 0 && DataLoader.getItemData(itemId, 1)[3] == 0) {
                                                if (actor.getStat(0, true) >= actor.getStat(0, false)) {
                                                    context.hud.execute(new String[][]{{"`20", "\u751f\u547d\u5df2\u6ee1\uff01"}},
                                                            false);
                                                    return;
                                                }
                                            } else if (DataLoader.getItemData(itemId, 1)[2] == 0 && DataLoader.getItemData(itemId, 1)[3] != 0) {
                                                if (actor.getStat(1, true) >= actor.getStat(1, false)) {
                                                    context.hud.execute(new String[][]{{"`20", "\u5185\u529b\u5df2\u6ee1\uff01"}},
                                                            false);
                                                    return;
                                                }
                                            } else if (DataLoader.getItemData(itemId, 1)[2] != 0 && DataLoader.getItemData(itemId, 1)[3] != 0
                                                    && actor.getStat(0, true) >= actor.getStat(0, false)
                                                    && actor.getStat(1, true) >= actor.getStat(1, false)) {
                                                context.hud.execute(new String[][]{{"`20",
                                                        "\u751f\u547d\u5185\u529b\u5df2\u6ee1\uff01"}}, false);
                                                return;
                                            }
                                            // After use, an item with no count left is removed
                                            // from the inventory list and the grid is rebuilt. Its
                                            // cell then shows the next item, if any.
                                            actor.useItem(itemId);
                                            if (DataLoader.getItemCount(itemId) == 0) {
                                                for (int index = 0; index < actor.items.size(); index++) {
                                                    if (((Integer) actor.items.elementAt(index)).intValue() == itemId) {
                                                        actor.items.removeElementAt(index);
                                                        break;
                                                    }
                                                }
                                                filterItems(actor);
                                            }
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
                            // Categories 1 and 2: option 0 opens the equip panel, option 1 the
                            // sell box, and option 2 goes back.
                            switch (optionCursor) {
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
                        // Upgrade panel for a grid item. Up and down wrap actionIndex between the
                        // two buttons, and soft-right returns to the action menu.
                        if (actionState == 4) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (--actionIndex < 0) {
                                            actionIndex = 1;
                                            return;
                                        }
                                    } else if (InputState.isPressed(InputState.DOWN | InputState.NUM_8) && ++actionIndex > 1) {
                                        actionIndex = 0;
                                    }
                                    return;
                                }
                                actionState = 3;
                                return;
                            }
                            // Button 0 is a sure upgrade costing field 14 times five in money
                            // (stat 8). Button 1 costs field 14 once but succeeds only when a
                            // DrawUtil.randomInt(1, 1000) roll does not exceed field 18. With
                            // field 14 at 20, the prices are 100 and 20.
                            switch (actionIndex) {
                                case 0:
                                    {
                                        int itemId = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                                        if (actor.getStat(8, false) >= DataLoader.getItemData(itemId, 1)[14] * 5) {
                                            actor.changeStat(false, true, 8, -DataLoader.getItemData(itemId, 1)[14] * 5);
                                            short upgradeId = DataLoader.getItemData(itemId, 1)[13];
                                            // One unit of the item becomes one unit of the item
                                            // named in its field 13. The old entry is removed when
                                            // its count was 1. The new id's count goes up, and
                                            // when it was not held before, it is inserted at the
                                            // old entry's index so it appears in the same grid
                                            // place.
                                            for (int index = 0; index < actor.items.size(); index++) {
                                                if (((Integer) actor.items.elementAt(index)).intValue() == itemId) {
                                                    if (DataLoader.getItemCount(itemId) == 1) {
                                                        actor.items.removeElementAt(index);
                                                        DataLoader.changeItemCount(itemId, 0, false);
                                                    } else {
                                                        DataLoader.changeItemCount(itemId, -1, true);
                                                    }
                                                    int found = 0;
                                                    for (int scan = 0; scan < actor.items.size(); scan++) {
                                                        if (((Integer) actor.items.elementAt(scan)).intValue() == upgradeId) {
                                                            DataLoader.changeItemCount(upgradeId, 1, true);
                                                            found = 1;
                                                            break;
                                                        }
                                                    }
                                                    if (found == 0) {
                                                        actor.items.insertElementAt(new Integer(upgradeId), index);
                                                        DataLoader.changeItemCount(upgradeId, 1, true);
                                                    }
                                                    break;
                                                }
                                            }
                                            filterItems(actor);
                                            context.hud.execute(new String[][]{{"`20",
                                                    "\u5347\u7ea7\u6210\u529f\uff01\\n\u6b66\u5668\u9644\u52a0\u6548\u679c\u63d0\u5347\uff01"}},
                                                    false);
                                            // When the result is already maxed, the panel closes
                                            // to the grid; otherwise it stays open for another
                                            // upgrade of the same cell.
                                            if (DataLoader.getItemData(upgradeId, 1)[11] == DataLoader.getItemData(upgradeId, 1)[12]) {
                                                context.hud.execute(new String[][]{{"`20",
                                                        "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                                actionState = 2;
                                                return;
                                            }
                                            // An item whose last unit went to an upgrade already
                                            // held leaves its cell, so the grid shows again.
                                            if (DataLoader.getItemCount(itemId) == 0 && filteredItems.indexOf(new Integer(upgradeId)) != itemCursor + pageIndex * 5) {
                                                actionState = 2;
                                            }
                                            break;
                                        }
                                        // Without enough money, pending action 0 starts and the
                                        // panel stays open.
                                        triggerAction(0);
                                        return;
                                    }
                                case 1:
                                    {
                                        int itemId = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                                        // The chance button: the money is spent before the roll,
                                        // so a failed roll keeps it spent and leaves the panel
                                        // open.
                                        if (actor.getStat(8, false) >= DataLoader.getItemData(itemId, 1)[14]) {
                                            actor.changeStat(false, true, 8, -DataLoader.getItemData(itemId, 1)[14]);
                                            if (DrawUtil.randomInt(1, 1000) > DataLoader.getItemData(itemId, 1)[18]) {
                                                context.hud.execute(new String[][]{{"`20", "\u5347\u7ea7\u5931\u8d25\uff01"}},
                                                        false);
                                                return;
                                            }
                                            short upgradeId = DataLoader.getItemData(itemId, 1)[13];
                                            for (int index = 0; index < actor.items.size(); index++) {
                                                if (((Integer) actor.items.elementAt(index)).intValue() == itemId) {
                                                    if (DataLoader.getItemCount(itemId) == 1) {
                                                        actor.items.removeElementAt(index);
                                                        DataLoader.changeItemCount(itemId, 0, false);
                                                    } else {
                                                        DataLoader.changeItemCount(itemId, -1, true);
                                                    }
                                                    int found = 0;
                                                    for (int scan = 0; scan < actor.items.size(); scan++) {
                                                        if (((Integer) actor.items.elementAt(scan)).intValue() == upgradeId) {
                                                            DataLoader.changeItemCount(upgradeId, 1, true);
                                                            found = 1;
                                                            break;
                                                        }
                                                    }
                                                    if (found == 0) {
                                                        actor.items.insertElementAt(new Integer(upgradeId), index);
                                                        DataLoader.changeItemCount(upgradeId, 1, true);
                                                    }
                                                    break;
                                                }
                                            }
                                            filterItems(actor);
                                            context.hud.execute(new String[][]{{"`20",
                                                    "\u5347\u7ea7\u6210\u529f\uff01\\n\u6b66\u5668\u9644\u52a0\u6548\u679c\u63d0\u5347\uff01"}},
                                                    false);
                                            if (DataLoader.getItemData(upgradeId, 1)[11] == DataLoader.getItemData(upgradeId, 1)[12]) {
                                                context.hud.execute(new String[][]{{"`20",
                                                        "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}}, false);
                                                actionState = 2;
                                                return;
                                            }
                                            // An item whose last unit went to an upgrade already
                                            // held leaves its cell, so the grid shows again.
                                            if (DataLoader.getItemCount(itemId) == 0 && filteredItems.indexOf(new Integer(upgradeId)) != itemCursor + pageIndex * 5) {
                                                actionState = 2;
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
                        // Upgrade panel for the item equipped in slot tabIndex, reached only from
                        // category 0. It has the same two buttons and prices as state 4, but the
                        // result is equipped at once through equip(upgradeId). Soft-right returns
                        // to the category column.
                        if (actionState == 5) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (--actionIndex < 0) {
                                            actionIndex = 1;
                                            return;
                                        }
                                        break;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8) && ++actionIndex > 1) {
                                        actionIndex = 0;
                                        return;
                                    }
                                    break;
                                }
                                actionState = 0;
                                return;
                            }
                            switch (actionIndex) {
                                case 0:
                                    {
                                        int equippedId;
                                        short upgradeId = DataLoader.getItemData(equippedId = actor.equipment[tabIndex], 1)[13];
                                        if (actor.getStat(8, false) >= DataLoader.getItemData(equippedId, 1)[14] * 5) {
                                            actor.changeStat(false, true, 8, -DataLoader.getItemData(equippedId, 1)[14] * 5);
                                            // keepReplacedItem is cleared before each upgrade
                                            // equip. The plain equip in state 6 leaves it as it is.
                                            Actor.keepReplacedItem = false;
                                            actor.equip(upgradeId);
                                            context.hud.execute(new String[][]{{"`20",
                                                    "\u5347\u7ea7\u6210\u529f\uff01\\n\u6b66\u5668\u9644\u52a0\u6548\u679c\u63d0\u5347\uff01"}},
                                                    false);
                                            if (DataLoader.getItemData(upgradeId, 1)[11] == DataLoader.getItemData(upgradeId, 1)[12]) {
                                                context.hud.execute(new String[][]{{"`20",
                                                        "\u7269\u54c1\u7b49\u7ea7\u5df2\u6ee1"}}, false);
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
                                        int equippedId;
                                        short upgradeId = DataLoader.getItemData(equippedId = actor.equipment[tabIndex], 1)[13];
                                        if (actor.getStat(8, false) >= DataLoader.getItemData(equippedId, 1)[14]) {
                                            actor.changeStat(false, true, 8, -DataLoader.getItemData(equippedId, 1)[14]);
                                            if (DrawUtil.randomInt(1, 1000) > DataLoader.getItemData(equippedId, 1)[18]) {
                                                context.hud.execute(new String[][]{{"`20", "\u5347\u7ea7\u5931\u8d25\uff01"}},
                                                        false);
                                                return;
                                            }
                                            Actor.keepReplacedItem = false;
                                            actor.equip(upgradeId);
                                            context.hud.execute(new String[][]{{"`20",
                                                    "\u5347\u7ea7\u6210\u529f\uff01\\n\u6b66\u5668\u9644\u52a0\u6548\u679c\u63d0\u5347\uff01"}},
                                                    false);
                                            if (DataLoader.getItemData(upgradeId, 1)[11] == DataLoader.getItemData(upgradeId, 1)[12]) {
                                                context.hud.execute(new String[][]{{"`20",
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
                        // Equip panel. levelReq is field 15 of the selected item, read on every
                        // call, even when no key is pressed.
                        if (actionState == 6) {
                            int itemId;
                            short levelReq = DataLoader.getItemData(itemId = ((Integer) filteredItems.elementAt(itemCursor + pageIndex * 5)).intValue(), 1)[15];
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (--actionIndex < 0) {
                                            actionIndex = 1;
                                            return;
                                        }
                                    } else if (InputState.isPressed(InputState.DOWN | InputState.NUM_8) && ++actionIndex > 1) {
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
                                        // The level requirement (stat 9 against field 15) is
                                        // waived for items whose id appears among the actor's
                                        // boundItems strings.
                                        int owned = 0;
                                        int playerLevel = actor.getStat(9, false);
                                        for (int slot = 0; slot < actor.boundItems.size(); slot++) {
                                            if (itemId == Integer.parseInt((String) actor.boundItems.elementAt(slot))) {
                                                owned = 1;
                                                break;
                                            }
                                        }
                                        if (playerLevel < levelReq && owned == 0) {
                                            context.hud.execute(new String[][]{{"`20",
                                                    "\u7b49\u7ea7\u4e0d\u8db3\\n\u65e0\u6cd5\u88c5\u5907"}}, false);
                                            return;
                                        }
                                        // One unit leaves the stock before equip is called. Each
                                        // call that returns true rebuilds the grid, and either way
                                        // focus returns to the grid.
                                        if (DataLoader.changeItemCount(itemId, -1, true)) {
                                            filterItems(actor);
                                        }
                                        if (actor.equip(itemId)) {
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
                        // Sell box. Left and right wrap quantity between 1 and the held count.
                        // Confirm sells at a quarter of field 9 per unit, rounded down on the
                        // total; for example, 3 units at 50 pay 150 / 4 = 37. Confirm and
                        // soft-right both return to the grid, and other keys keep the box open.
                        if (actionState == 7) {
                            int itemId = (Integer) filteredItems.elementAt(itemCursor + pageIndex * 5);
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                    if (--quantity <= 0) {
                                        quantity = DataLoader.getItemCount(itemId);
                                        return;
                                    }
                                    return;
                                }
                                if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                    if (++quantity > DataLoader.getItemCount(itemId)) {
                                        quantity = 1;
                                        return;
                                    }
                                    return;
                                }
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    return;
                                }
                            } else {
                                if (DataLoader.changeItemCount(itemId, -quantity, true)) {
                                    filterItems(actor);
                                }
                                actor.changeStat(false, true, 8, quantity * DataLoader.getItemData(itemId, 1)[9] / 4);
                                context.hud.execute(new String[][]{{"`20",
                                        new StringBuffer().append("\u5f97\u5230\u91d1\u94b1\uff1a")
                                        .append(quantity * DataLoader.getItemData(itemId, 1)[9] / 4).toString()}}, false);
                            }
                            actionState = 2;
                            return;
                        }
                        break;
                    case 4:
                        // In tab 4, achievementPhase is the sub-state: 0 the tab strip, 1 the
                        // nine-entry grid and 2 the confirm menu.
                        if (achievementPhase == 0) {
                            // Phase 0 tests soft-right first and closes the menu with it.
                            // Otherwise left goes to page 3 (category 0, grid rebuilt), right goes
                            // to page 5, and down or confirm enters the grid. Here phase 0 plays
                            // the role the page strip has on other pages.
                            if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                    layout.setStage(3);
                                    menuPage = 3;
                                    scrollOffset = 0;
                                    tabIndex = 0;
                                    filterItems(actor);
                                    return;
                                }
                                if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                    layout.setStage(5);
                                    menuPage = 5;
                                    scrollOffset = 0;
                                    pageIndex = 0;
                                    tabIndex = 0;
                                    return;
                                }
                                if (InputState.isPressed(InputState.DOWN | InputState.NUM_8 | InputState.FIRE | InputState.SOFT_LEFT | InputState.NUM_5)) {
                                    achievementPhase = 1;
                                    achievementCursor = 0;
                                    return;
                                }
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        if (achievementPhase == 1) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.FIRE | InputState.NUM_5) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    // achievementCursor covers 9 entries, 0..8. Left and right wrap
                                    // through all of them. Down adds 4 only while the result stays
                                    // below 8, so entry 8 is reached only by left and right.
                                    if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                        if (--achievementCursor < 0) {
                                            achievementCursor = 8;
                                        }
                                        textScrollY = -20;
                                        return;
                                    }
                                    if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                        if (++achievementCursor >= 9) {
                                            achievementCursor = 0;
                                        }
                                        textScrollY = -20;
                                        return;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
                                        if (achievementCursor + 4 < 8) {
                                            achievementCursor += 4;
                                        }
                                        textScrollY = -20;
                                        return;
                                    }
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        // Up from the top row (0 to 3) returns to phase 0, from 4
                                        // to 7 moves up a row, and from 8 lands on 3.
                                        if (achievementCursor - 4 < 0) {
                                            achievementCursor = 0;
                                            achievementPhase = 0;
                                            atRootLevel = true;
                                        } else if (achievementCursor - 4 < 4) {
                                            achievementCursor -= 4;
                                        } else {
                                            achievementCursor = 3;
                                        }
                                        textScrollY = -20;
                                        return;
                                    }
                                    break;
                                }
                                achievementPhase = 0;
                                return;
                            }
                            // Confirm opens the two-option confirm menu for the highlighted entry.
                            achievementPhase = 2;
                            optionCursor = 0;
                            return;
                        }
                        if (achievementPhase == 2) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.FIRE | InputState.NUM_5) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (--optionCursor < 0) {
                                            optionCursor = 1;
                                            return;
                                        }
                                        break;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8) && ++optionCursor > 1) {
                                        optionCursor = 0;
                                        return;
                                    }
                                    break;
                                }
                                achievementPhase = 1;
                                return;
                            }
                            switch (optionCursor) {
                                case 0:
                                    {
                                        int foundId = 0;
                                        // Looks for the first entry with flag 2 whose field 3
                                        // equals achievementCursor + 1, so field 3 is 1-based. If
                                        // none matches, foundId stays 0 and entry 0's flag 1 is
                                        // tested instead.
                                        for (int id = 0; id < DataLoader.getEntryCount(); id++) {
                                            if (DataLoader.hasEntryFlag(id, 2) && ((Integer) DataLoader.getEntryField(id, 3)).intValue() == achievementCursor + 1) {
                                                foundId = id;
                                                break;
                                            }
                                        }
                                        if (!DataLoader.hasEntryFlag(foundId, 1)) {
                                            context.hud.execute(new String[][]{{"`20",
                                                    "\u5c1a\u672a\u83b7\u5f97\\n\u4e0d\u53ef\u88c5\u5907"}}, false);
                                        } else {
                                            // Slot 4 of equipment holds an entry id, not an item
                                            // id. The stats page and the combat code read that
                                            // entry's field 6 bonus rows.
                                            actor.equipment[4] = foundId;
                                            context.hud.execute(new String[][]{{"`20", "\u88c5\u5907\u6210\u529f\uff01"}},
                                                    false);
                                        }
                                        achievementPhase = 1;
                                        return;
                                    }
                                case 1:
                                    achievementPhase = 1;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    case 5:
                        // In tab 5, tabIndex picks one of three shop categories, and
                        // shopItems[tabIndex] holds that category's item ids.
                        if (atRootLevel) {
                            // Strip focus on page 5: left goes to page 4, right to page 6, and
                            // confirm or down steps into the category column.
                            if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                layout.setStage(4);
                                menuPage = 4;
                                achievementPhase = 0;
                            } else if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                layout.setStage(6);
                                menuPage = 6;
                                scrollOffset = 0;
                                questScroll = 0;
                                questList = 0;
                            } else if (InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE | InputState.DOWN | InputState.NUM_8) || InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                atRootLevel = false;
                            }
                            if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        // Category column. Right or confirm enters the grid of the current
                        // category. Up and down move within 0 to 2, and up past 0 returns to the
                        // strip.
                        if (actionState == 0) {
                            if (!InputState.isPressed(InputState.RIGHT | InputState.NUM_6 | InputState.SOFT_LEFT | InputState.FIRE | InputState.NUM_5) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (--tabIndex < 0) {
                                            tabIndex = 0;
                                            atRootLevel = true;
                                        }
                                        pageIndex = 0;
                                        return;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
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
                        // Shop grid. It moves as the inventory grid does, but over
                        // shopItems[tabIndex]. For a null category, left goes back to the column
                        // and other direction keys do nothing.
                        if (actionState == 1) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                        if (shopItems[tabIndex] == null) {
                                            actionState = 0;
                                            itemCursor = 0;
                                            return;
                                        }
                                        if (((itemCursor == 0 ? 1 : 0) | (itemCursor == 5 ? 1 : 0) | (itemCursor == 10 ? 1 : 0)) != 0) {
                                            actionState = 0;
                                            itemCursor = 0;
                                        } else {
                                            itemCursor--;
                                        }
                                        scrollOffset = itemCursor / 5 + pageIndex;
                                        textScrollY = -20;
                                        return;
                                    }
                                    if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                        if (shopItems[tabIndex] != null) {
                                            if (((itemCursor == 4 ? 1 : 0) | (itemCursor == 9 ? 1 : 0) | (itemCursor == 14 ? 1 : 0)) == 0) {
                                                itemCursor++;
                                            }
                                            scrollOffset = itemCursor / 5 + pageIndex;
                                            textScrollY = -20;
                                            return;
                                        }
                                        break;
                                    }
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (shopItems[tabIndex] != null) {
                                            int rows = shopItems[tabIndex].length % 5 == 0 ? shopItems[tabIndex].length / 5
                                                    : shopItems[tabIndex].length / 5 + 1;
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
                                            textScrollY = -20;
                                            return;
                                        }
                                        break;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8) && shopItems[tabIndex] != null) {
                                        int rows = shopItems[tabIndex].length % 5 == 0 ? shopItems[tabIndex].length / 5 : shopItems[tabIndex].length / 5 + 1;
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
                                        textScrollY = -20;
                                        return;
                                    }
                                    break;
                                }
                                actionState = 0;
                                return;
                            }
                            // Confirm on a filled cell opens the buy box with quantity 1.
                            // layerIndex equals tabIndex for the three valid categories.
                            if (shopItems[tabIndex] != null && itemCursor + pageIndex * 5 < shopItems[tabIndex].length) {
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
                                short itemId = shopItems[layerIndex][itemCursor + pageIndex * 5];
                                // UiLayout.sPanelX is the cap on how many of one item may be held.
                                // Buying is refused once the count has reached it.
                                if (UiLayout.sPanelX <= DataLoader.getItemCount(itemId)) {
                                    context.hud.execute(new String[][]{{"`20", "\u5df2\u8fbe\u7269\u54c1\u4e0a\u9650\u3002"}},
                                            false);
                                    return;
                                }
                                actionState = 2;
                                quantity = 1;
                                optionCursor = 0;
                                return;
                            }
                            return;
                        }
                        // Buy box: quantity wraps from 1 up to the room left under
                        // UiLayout.sPanelX. For example, a cap of 99 with 95 held allows 1 to 4.
                        // Soft-right returns to the grid.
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
                            short itemId = shopItems[layerIndex][itemCursor + pageIndex * 5];
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                        if (--quantity <= 0) {
                                            quantity = UiLayout.sPanelX - DataLoader.getItemCount(itemId);
                                            return;
                                        }
                                    } else if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6) && ++quantity > UiLayout.sPanelX - DataLoader.getItemCount(itemId)) {
                                        quantity = 1;
                                    }
                                    return;
                                }
                                actionState = 1;
                                return;
                            }
                            // Buying costs field 9 per unit, while selling pays a quarter of it.
                            // Without enough money, pending action 0 starts and the box stays
                            // open. A purchase rebuilds the inventory grid list.
                            if (actor.getStat(8, false) >= DataLoader.getItemData(itemId, 1)[9] * quantity) {
                                actor.changeStat(false, true, 8, -DataLoader.getItemData(itemId, 1)[9] * quantity);
                                actor.addItem(itemId, quantity, true);
                                filterItems(actor);
                                actionState = 1;
                                return;
                            }
                            triggerAction(0);
                            return;
                        }
                        break;
                    case 6:
                        // Strip focus on page 6: left goes to page 5, right wraps round to page 1,
                        // and confirm or down steps in.
                        if (atRootLevel) {
                            if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
                                layout.setStage(5);
                                menuPage = 5;
                                scrollOffset = 0;
                                pageIndex = 0;
                                tabIndex = 0;
                            } else if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
                                layout.setStage(1);
                                menuPage = 1;
                            } else if (InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE | InputState.DOWN | InputState.NUM_8) || InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                atRootLevel = false;
                            }
                            if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                break;
                            }
                            menuState = 0;
                            Settings.worldActive = true;
                            return;
                        }
                        // In tab 6, questList picks quest list 1 or 2, passed as questList + 1.
                        // detailPhase 0 chooses the list, 1 browses it, 2 is the action menu and 3
                        // waits for cancel.
                        if (detailPhase == 0) {
                            // Soft-right returns to the strip, and confirm starts browsing the
                            // chosen list with the highlight on its first visible row.
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (--questList < 0) {
                                            questList = 0;
                                            atRootLevel = true;
                                        }
                                        scrollOffset = 0;
                                        questScroll = 0;
                                        questCursor = 0;
                                        return;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
                                        // Only two lists, so questList is clamped to 0..1.
                                        if (++questList > 1) {
                                            questList = 1;
                                        }
                                        scrollOffset = 0;
                                        questScroll = 0;
                                        questCursor = 0;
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
                            questCursor = 0;
                            textScrollY = -20;
                            return;
                        }
                        // Browsing: up moves the highlight and scrolls once the top row is passed,
                        // never below questScroll 0. Down is described below.
                        if (detailPhase == 1) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.FIRE | InputState.NUM_5) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (--questCursor < 0) {
                                            if (questScroll != 0) {
                                                questScroll--;
                                            }
                                            questCursor = 0;
                                        }
                                        if (--scrollOffset < 0) {
                                            scrollOffset = 0;
                                        }
                                        textScrollY = -20;
                                        return;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
                                        int questCount = DataLoader.getQuestCount(questList + 1);
                                        // questCursor is the highlighted row, 0..3, and questScroll
                                        // the scroll, so the selected quest is questScroll +
                                        // questCursor. At row 3 the list scrolls while the next
                                        // index is below the quest count. With 6 quests,
                                        // questScroll stops at 2 and the last index is 5.
                                        if (++questCursor >= 4) {
                                            if (questScroll + questCursor < DataLoader.getQuestCount(questList + 1)) {
                                                questScroll++;
                                            }
                                            questCursor = 3;
                                        }
                                        // A list shorter than four keeps the highlight on its
                                        // last quest.
                                        if (questScroll + questCursor >= questCount) {
                                            questCursor--;
                                        }
                                        if (++scrollOffset > questCount - 1) {
                                            scrollOffset = questCount - 1;
                                        }
                                        textScrollY = -20;
                                        return;
                                    }
                                    break;
                                }
                                detailPhase = 0;
                                return;
                            }
                            // Quests in a state below 2 cannot be opened; render shows them with a
                            // masked name.
                            if (DataLoader.getQuestState(questScroll + questCursor, questList + 1) < 2) {
                                return;
                            }
                            detailPhase = 2;
                            optionCursor = 0;
                            return;
                        }
                        // Action menu: list 0 has two wrapping options and list 1 has three.
                        // Soft-right goes back to browsing.
                        if (detailPhase == 2) {
                            if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.FIRE | InputState.NUM_5) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                                if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                    if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
                                        if (questList == 0) {
                                            if (--optionCursor < 0) {
                                                optionCursor = 1;
                                                return;
                                            }
                                            break;
                                        }
                                        if (--optionCursor < 0) {
                                            optionCursor = 2;
                                            return;
                                        }
                                        break;
                                    }
                                    if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
                                        if (questList == 0) {
                                            if (++optionCursor > 1) {
                                                optionCursor = 0;
                                                return;
                                            }
                                        } else if (++optionCursor > 2) {
                                            optionCursor = 0;
                                            return;
                                        }
                                    }
                                    break;
                                }
                                detailPhase = 1;
                                return;
                            }
                            // List 0: option 0 shows the quest's name (field 1) and text (field 2)
                            // in an overlay, and option 1 goes back.
                            if (questList == 0) {
                                if (optionCursor == 0) {
                                    currentScene = null;
                                    String text = new StringBuffer().append((String) DataLoader.getQuestField(questList + 1, questScroll + questCursor, 1)).append("\n")
                                            .append((String) DataLoader.getQuestField(questList + 1, questScroll + questCursor, 2)).toString();
                                    currentScene = new HelpOverlay(context.overlay, context.input, text);
                                    return;
                                }
                                if (optionCursor == 1) {
                                    detailPhase = 1;
                                    return;
                                }
                                break;
                            }
                            // List 1, option 0: a quest already in state 4 only gets a message.
                            // Otherwise field 9 is its price in money. Paying sets the quest to
                            // state 4 in list 2 and announces it; too little money starts pending
                            // action 0.
                            if (optionCursor == 0) {
                                if (DataLoader.getQuestState(questScroll + questCursor, 2) == 4) {
                                    context.hud.execute(new String[][]{{"`20", "\u8be5\u4efb\u52a1\u5df2\u5b8c\u6210"}}, false);
                                    return;
                                }
                                if (actor.getStat(8, false) >= Integer.parseInt(DataLoader.getQuestField(questList + 1, questScroll + questCursor, 9).toString())) {
                                    actor.changeStat(false, true, 8, -Integer.parseInt(DataLoader.getQuestField(questList + 1, questScroll + questCursor, 9).toString()));
                                    context.dataLoader.setState(questScroll + questCursor, 4, 2);
                                    // The name is read from list 2 directly, which matches
                                    // questList + 1 because this branch runs only when questList
                                    // is 1.
                                    String questName = (String) DataLoader.getQuestField(2, questScroll + questCursor, 1);
                                    context.hud.execute(new String[][]{{"`20",
                                            new StringBuffer().append(questName).append("\\n\u5b8c\u6210\uff01").toString()}},
                                            false);
                                    detailPhase = 1;
                                    return;
                                }
                                triggerAction(0);
                                return;
                            }
                            if (optionCursor == 1) {
                                // Option 1 builds a details overlay: name, text, each requirement
                                // as progress/target, then each reward of kind 1 to 4. Kind 4 also
                                // appends its count from column 2.
                                currentScene = null;
                                StringBuffer buffer;
                                (buffer = new StringBuffer()).append((String) DataLoader.getQuestField(questList + 1, questScroll + questCursor, 1));
                                buffer.append("\n");
                                buffer.append((String) DataLoader.getQuestField(questList + 1, questScroll + questCursor, 2));
                                buffer.append("\n");
                                int[][] requirements = (int[][]) DataLoader.getQuestField(questList + 1, questScroll + questCursor, 7);
                                int[][] rewards = (int[][]) DataLoader.getQuestField(questList + 1, questScroll + questCursor, 8);
                                buffer.append("\u4efb\u52a1\u8981\u6c42:\n");
                                for (int req = 0; req < requirements.length; req++) {
                                    if (requirements[req][0] == 1) {
                                        buffer.append(new StringBuffer().append("\u9700\u8981\u6740\u6b7b")
                                                .append(DataLoader.getMonsterName(requirements[req][1])).append(":").append(requirements[req][3]).append("/")
                                                .append(requirements[req][2]).append("\n").toString());
                                    } else {
                                        buffer.append(new StringBuffer().append("\u9700\u8981\u5f97\u5230")
                                                .append(formatName(requirements[req][1])).append(":").append(requirements[req][3]).append("/")
                                                .append(requirements[req][2]).append("\n").toString());
                                    }
                                }
                                buffer.append("\u4efb\u52a1\u5956\u52b1:");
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
                                currentScene = new HelpOverlay(context.overlay, context.input, buffer.toString());
                                return;
                            }
                            if (optionCursor == 2) {
                                detailPhase = 1;
                                return;
                            }
                            break;
                        }
                        // Phase 3 waits for soft-right only, then returns to browsing.
                        if (detailPhase == 3 && (InputState.isPressed(InputState.SOFT_RIGHT) || InputState.hitRect(UiLayout.sHelpButtonRects[1]))) {
                            detailPhase = 1;
                            return;
                        }
                        break;
                    // Page 7: confirm turns music on and replays the current track, while
                    // soft-right mutes and stops it. Both switch to page 0 and ignore media
                    // errors.
                    case 7:
                        if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.FIRE | InputState.NUM_5) && !InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
                            if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                                break;
                            }
                            context.audioPlayer.muted = true;
                            try {
                                context.audioPlayer.stop();
                            } catch (MediaException ex) {}
                            layout.setStage(0);
                            menuPage = 0;
                            break;
                        }
                        try {
                            context.audioPlayer.muted = false;
                            context.audioPlayer.play(context.audioPlayer.track, "audio/midi", null, context.audioPlayer.loopCount);
                        } catch (Exception ex) {}
                        layout.setStage(0);
                        menuPage = 0;
                        return;
                    default:
                        break;
                }
                break;
            // Map scroll: while a direction is held, the level scrolls 6 pixels a frame against
            // the key's direction (up passes +6 on y), anchored at layout anchor 0. Either soft
            // key or soft button returns to play.
            case 2:
                {
                    int cursorX = layout.itemX(layout.selectedIndex(), 0);
                    int cursorY = layout.itemY(layout.selectedIndex(), 0);
                    if (!InputState.isPressed(InputState.SOFT_RIGHT | InputState.SOFT_LEFT) && !InputState.hitRect(UiLayout.sHelpButtonRects[0]) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
                        if (InputState.isHeld(InputState.UP | InputState.NUM_2)) {
                            context.level.scroll(0, 6, cursorX, cursorY);
                            return;
                        }
                        if (InputState.isHeld(InputState.DOWN | InputState.NUM_8)) {
                            context.level.scroll(0, -6, cursorX, cursorY);
                            return;
                        }
                        if (InputState.isHeld(InputState.LEFT | InputState.NUM_4)) {
                            context.level.scroll(6, 0, cursorX, cursorY);
                            return;
                        }
                        if (InputState.isHeld(InputState.RIGHT | InputState.NUM_6)) {
                            context.level.scroll(-6, 0, cursorX, cursorY);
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

    /**
     * Draws one frame from back to front: black clear, level, drops, actor layers (5 first, then 0
     * to 4), the mainMap animation, hit marks, projectiles, skill effects, damage numbers, HUD,
     * combo score, message log, the centred background image, the black cover while drawing is
     * off, the menu page for menuState, and the pause fill. Menu pages read the cursor fields that
     * handleInput sets and place everything at layout anchors offset by the screen centre.
     */
    public final void render(Graphics g) {
        if (this.currentScene != null) {
            this.currentScene.render(g);
            return;
        }
        Actor currentActor = (Actor) actors.elementAt(0);
        Object pickup = null;

        g.setColor(0);
        g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
        if (showBackground) {
            context.level.render(g, 0);
        }
        for (int i = 0; i < this.drops.size(); i++) {
            Drop drop = (Drop) this.drops.elementAt(i);
            // 0xffffffff is -1. The clip is one square of the marker image's width at the marker's
            // screen spot. Drawing the image one width higher shows its second square instead of
            // its first, so itemId -1 picks the second frame.
            if (drop.itemId == 0xffffffff) {
                g.setClip(drop.x - context.level.cameraX, drop.y - context.level.cameraY, this.markerImage.getWidth(), this.markerImage.getWidth());
                g.drawImage(this.markerImage, drop.x - context.level.cameraX, drop.y - context.level.cameraY - this.markerImage.getWidth(),
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(drop.x - context.level.cameraX, drop.y - context.level.cameraY, this.markerImage.getWidth(), this.markerImage.getWidth());
                g.drawImage(this.markerImage, drop.x - context.level.cameraX, drop.y - context.level.cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);

        // Layer 5 is drawn first, so it sits under layers 0 to 4, and drawLayer draws it without
        // depth sorting.
        drawLayer(g, 5);
        for (int i = 0; i < 5; i++) {
            drawLayer(g, i);
        }
        if (this.visible) {
            if (this.mainMap.isFinished()) {
                this.visible = false;
            } else {
                this.mainMap.draw(g, context.level.cameraX, context.level.cameraY);
            }
        }

        // Map objects take the camera position and draw in world coordinates. The projectiles and
        // skills below are drawn without it.
        for (int i = 0; i < this.hitMarks.size(); i++) {
            ((HitMark) this.hitMarks.elementAt(i)).render(g, context.level.cameraX, context.level.cameraY);
        }

        for (int i = 0; i < this.projectiles.size(); i++) {
            ((Projectile) this.projectiles.elementAt(i)).render(g);
        }

        for (int i = 0; i < this.skillEffects.size(); i++) {
            ((SkillEffect) this.skillEffects.elementAt(i)).render(g);
        }
        drawEffects(g);
        drawHud(g);
        // Each call here also counts an idle tick, so drawing the panel both reads the combo and
        // ages it.
        if (accumulateScore( -1) != 0) {
            g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
            g.drawImage(this.scorePanelImage, UiLayout.sScreenW - 10, 20, Graphics.TOP | Graphics.RIGHT);
            // The digits are right-aligned 15 pixels left of the panel image's left edge, at y 30.
            DrawUtil.drawNumber(g, this.scoreDigits,
                    accumulateScore(-1),
                    UiLayout.sScreenW - 15 - this.scorePanelImage.getWidth(),
                    30, this.scoreDigits.getWidth() / 10,
                    this.scoreDigits.getHeight(),
                    Graphics.TOP | Graphics.RIGHT);
        }
        this.messageLog.render(g);

        if (this.backgroundImage != null) {
            g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
            g.drawImage(this.backgroundImage, UiLayout.sScreenW / 2, UiLayout.sScreenH / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }

        if (!this.drawEnabled) {
            g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
            g.setColor(0);
            g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
        }
        switch (this.menuState) {
            case 0:
            default:
                break;

            case 1:

                // The page art is drawn first and the page content on top, chosen by layout.stage,
                // which handleInput keeps equal to menuPage.
                g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                this.layout.draw(g, -1, -1);
                switch (this.layout.stage) {
                    // Page 0 highlights the chosen entry with row entityCursor of a frameDelay-row
                    // icon strip, placed at anchor entityCursor.
                    case 0:
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.entityCursor), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.entityCursor), this.iconImages[6].getWidth(), this.iconImages[6].getHeight() / frameDelay);
                        g.drawImage(this.iconImages[6], this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.entityCursor), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.entityCursor) - this.entityCursor * (this.iconImages[6].getHeight() / frameDelay), Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1: {
                        // Pages 1 to 6 each show row page - 1 of the six-row title strip
                        // iconImages[10] at anchor 0.
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0) - 0 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);

                        int level = currentActor.getStat(9, false);
                        int currentHP = currentActor.getStat(0, true);
                        int maxHP = currentActor.getStat(0, false);
                        // The percentage is taken first, so the bar moves in whole-percent steps.
                        // For example, 45 of 60 gives 75, and on an 80-pixel bar image that is 60
                        // pixels shown. The divisors maxHP, maxMP and levelCap must be nonzero,
                        // or the division throws ArithmeticException.
                        int hpBarWidth = (currentHP * 100 / maxHP) * this.iconImages[13].getWidth() / 100;

                        int currentMP = currentActor.getStat(1, true);
                        int maxMP = currentActor.getStat(1, false);
                        int mpBarWidth = (currentMP * 100 / maxMP) * this.iconImages[14].getWidth() / 100;

                        int currentEXP = currentActor.getStat(7, false);
                        // A value at or above UiLayout.sMaxLevel reads the entry one below itself.
                        // So the value equal to sMaxLevel reads the same entry as the value just
                        // under it.
                        int levelCap = UiLayout.levelCaps[ (level < UiLayout.sMaxLevel ? level : level - 1)];
                        int lvlBarWidth = (currentEXP * 100 / levelCap) * this.iconImages[15].getWidth() / 100;
                        int bonusATK = 0;
                        int bonusDF = 0;
                        int bonusSP = 0;
                        int bonusINT = 0;
                        int bonusWIS = 0;
                        // Equipment slot 4 holds an entry id whose field 6 rows are [kind, value]
                        // strings. Kinds 1 and 2 are percent bonuses to the ATK and DF figures,
                        // and kinds 3 to 5 are flat additions to SP, INT and WIS. A later row of
                        // the same kind replaces an earlier one.
                        if (currentActor.equipment[4] != -1) {
                            String[][] bonusRows = (String[][]) DataLoader.getEntryField(currentActor.equipment[4], 6);
                            for (int i = 0; i < bonusRows.length; i++) {
                                switch (Integer.parseInt(bonusRows[i][0])) {
                                    case 1:
                                        bonusATK = Integer.parseInt(bonusRows[i][1]);
                                        break;
                                    case 2:
                                        bonusDF = Integer.parseInt(bonusRows[i][1]);
                                        break;
                                    case 3:
                                        bonusSP = Integer.parseInt(bonusRows[i][1]);
                                        break;
                                    case 4:
                                        bonusINT = Integer.parseInt(bonusRows[i][1]);
                                        break;
                                    case 5:
                                        bonusWIS = Integer.parseInt(bonusRows[i][1]);
                                        break;
                                }
                            }
                        }
                        // For example, stat 2 of 80 with a 25 percent bonus shows 80 * 125 / 100 =
                        // 100.
                        int displayATK = currentActor.getStat(2, false) * (bonusATK + 100) / 100;
                        int displayDF = currentActor.getStat(3, false) * (bonusDF + 100) / 100;
                        int displaySP = currentActor.getStat(6, false) + bonusSP;
                        int displaySkillPoints = currentActor.skillPoints;
                        int displayINT = currentActor.getStat(4, false) + bonusINT;
                        int displayWIS = currentActor.getStat(5, false) + bonusWIS;
                        int entryId = 0;
                        if ((entryId = currentActor.equipment[4]) != -1) {
                            // Field 3 is a 1-based frame in the nine-row banner image.
                            int bannerFrame = ((Integer) DataLoader.getEntryField(entryId, 3)).intValue();
                            g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 3), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 3), this.bannerImage.getWidth(), this.bannerImage.getHeight() / 9);
                            g.drawImage(this.bannerImage, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 3), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 3) - this.bannerImage.getHeight() / 9 * (bannerFrame - 1), Graphics.TOP | Graphics.LEFT);
                        }
                        // Level goes at anchor 2, the bars at anchors 5, 7 and 9 with their value
                        // pairs at 4, 6 and 8, then ATK, DF, SP, skill points, INT and WIS at 10
                        // to 15, and money (stat 8) at 16.
                        DrawUtil.drawNumber(g, this.iconImages[11], level, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 2), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 2), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 5), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 5), hpBarWidth, this.iconImages[13].getHeight());
                        g.drawImage(this.iconImages[13], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 5), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 5), Graphics.TOP | Graphics.LEFT);
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 7), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 7), mpBarWidth, this.iconImages[14].getHeight());
                        g.drawImage(this.iconImages[14], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 7), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 7), Graphics.TOP | Graphics.LEFT);
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 9), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 9), lvlBarWidth, this.iconImages[15].getHeight());
                        g.drawImage(this.iconImages[15], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 9), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 9), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawBar(g, this.iconImages[16], currentHP, maxHP, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 4), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 4), this.iconImages[16].getWidth() / 11, this.iconImages[16].getHeight());
                        DrawUtil.drawBar(g, this.iconImages[16], currentMP, maxMP, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 6), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 6), this.iconImages[16].getWidth() / 11, this.iconImages[16].getHeight());
                        DrawUtil.drawBar(g, this.iconImages[16], currentEXP, levelCap, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 8), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 8), this.iconImages[16].getWidth() / 11, this.iconImages[16].getHeight());
                        DrawUtil.drawNumber(g, this.iconImages[11], displayATK, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 10), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 10), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawNumber(g, this.iconImages[11], displayDF, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 11), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 11), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawNumber(g, this.iconImages[11], displaySP, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 12), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 12), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawNumber(g, this.iconImages[11], displaySkillPoints, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 13), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 13), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawNumber(g, this.iconImages[11], displayINT, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 14), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 14), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawNumber(g, this.iconImages[11], displayWIS, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 15), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 15), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawNumber(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.itemX(this.layout.selectedIndex(), 16), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 16), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    case 2: {
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0) - 1 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);

                        // Money on page 2 is at anchor 34, just past the 27 level-pip anchors.
                        DrawUtil.drawNumber(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.itemX(this.layout.selectedIndex(), 34), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 34), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                        if (!atRootLevel) {
                            g.drawImage(this.iconImages[7], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 4 + this.innerCursor), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 4 + this.innerCursor), Graphics.TOP | Graphics.LEFT);
                            // bob the pointer icon up and down between -4 and 0
                            if (this.blinkUp) {
                                if (--this.blinkOffset < -4) {
                                    this.blinkUp = false;
                                }
                            } else if (++this.blinkOffset >= 0) {
                                this.blinkUp = true;
                            }
                            g.drawImage(this.questIcon, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 4 + this.innerCursor) + this.iconImages[7].getWidth() / 2, this.centerY + this.layout.itemY(this.layout.selectedIndex(), 4 + this.innerCursor) + this.blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                        // The card under the highlight; its name and description fill the text
                        // box.
                        CardInfo item = DataLoader.getCard(currentActor.skills[this.innerCursor + this.outerCursor]);
                        // Three visible skill rows for slots outerCursor to outerCursor + 2. An
                        // empty slot (id 0 or less) is blanked with a dark fill over rect i + 2.
                        for (int i = 0; i < 3; i++) {
                            if (currentActor.skills[this.outerCursor + i] <= 0) {
                                g.setColor(0x141C14);
                                g.fillRect(this.centerX + this.layout.rectX(this.layout.selectedIndex(), i + 2), this.centerY + this.layout.rectY(this.layout.selectedIndex(), i + 2), this.layout.rectWidth(this.layout.selectedIndex(), i + 2), this.layout.rectHeight(this.layout.selectedIndex(), i + 2));
                            } else {
                                CardInfo slotItem = DataLoader.getCard(currentActor.skills[i + this.outerCursor]);
                                int count = slotItem.level;
                                int iconFrame = slotItem.iconFrame;
                                // Skill icons are square frames stacked vertically in
                                // iconImages[19], chosen by the card's iconFrame.
                                g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 1), this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 1), this.iconImages[19].getWidth(), this.iconImages[19].getWidth());
                                g.drawImage(this.iconImages[19], this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 1), this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 1) - iconFrame * this.iconImages[19].getWidth(), Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                                // One pip per level, starting at anchor 7 + 9i, so each row has
                                // room for nine pips: row 0 uses 7 to 15, row 1 uses 16 to 24 and
                                // row 2 uses 25 to 33.
                                for (int k = 0; k < count; k++) {
                                    g.drawImage(this.iconImages[20], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 7 + i * 9 + k), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 7 + i * 9 + k), Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                        }
                        // The description box is rect 0, and maxSlots characters fit on one of its
                        // rows.
                        int textX = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 0);
                        int textY = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 0);
                        int textWidth = this.layout.rectWidth(this.layout.selectedIndex(), 0);
                        int textHeight = this.layout.rectHeight(this.layout.selectedIndex(), 0);
                        int maxSlots = textWidth / UiLayout.sNavCharW;
                        String text;
                        if (!atRootLevel && (text = item.name + item.description) != null) {
                            // Ceiling division gives the number of rows the text needs. For
                            // example, 25 characters at 12 per row gives 3 rows. maxSlots must be
                            // at least 1, or the modulo throws ArithmeticException.
                            int lineCount = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;
                            // The fit test divides by this class's lineHeight (24), while the rows
                            // below are laid out with UiLayout.sNavLineH. When the text is taller
                            // than the box, textScrollY grows by one pixel per frame. Once it
                            // passes the full text height, it jumps to minus the box height, so
                            // the text re-enters from the bottom edge.
                            if (lineCount > textHeight / lineHeight) {
                                if (this.textScrollY++ > lineCount * lineHeight) {
                                    this.textScrollY = -textHeight;
                                }
                            } else {
                                this.textScrollY = 0;
                            }
                            g.setColor(0xffffff);
                            g.setClip(textX, textY, textWidth, textHeight);
                            for (int i = 0; i < text.length(); i++) {
                                // "\d" switches the text colour to palette entry d
                                if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                    g.setColor(UiLayout.sArrowColors[text.charAt(i + 1) - 48]);
                                    i += 2;
                                }

                                // Characters sit on a fixed grid: column i % maxSlots and row i /
                                // maxSlots, shifted up by the scroll offset. With 12 per row,
                                // character 14 lands in column 2 of row 1.
                                g.drawChar(text.charAt(i), textX + i % maxSlots * UiLayout.sNavCharW, textY + i / maxSlots *
                                        UiLayout.sNavLineH - this.textScrollY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // The upgrade confirm menu shows the card's cost beside title row 10, with
                        // label rows 2 and 5 as its options.
                        if (this.panelState == 1) {
                            drawOptionMenu(g, item.cost, 10, new int[] {2, 5}, this.optionCursor);
                        }

                        // Counts filled slots up to the first empty one. The scroll marker in rect
                        // 1 appears only when all four are filled.
                        int skillCount = 0;
                        for (int i = 0; i < 4; i++) {
                            if (currentActor.skills[i] != 0) {
                                skillCount++;
                                continue;
                            }
                            break;
                        }
                        if (skillCount > 3) {
                            int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 1);
                            int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 1);
                            int w = this.layout.rectWidth(this.layout.selectedIndex(), 1);
                            int h = this.layout.rectHeight(this.layout.selectedIndex(), 1);
                            g.setClip(x, y, w, h);
                            drawScrollMarker(g, x + w / 2, y, y + h, skillCount - 1, this.scrollOffset);
                        }
                        break;
                    }

                    case 3:
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0) - 2 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        // Equipped items are drawn at anchors 6 and up for every slot except the
                        // last, with the icon sheet from field 10 and the frame from field 0.
                        for (int i = 0; i < currentActor.equipment.length - 1; i++) {
                            if (currentActor.equipment[i] != -1) {
                                int currentEquip = currentActor.equipment[i];
                                short glyphIndex = DataLoader.getItemData(currentEquip, 1)[10];
                                short frameIndex = DataLoader.getItemData(currentEquip, 1)[0];
                                g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 6) + 1, this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 6) + 1, this.glyphImages[glyphIndex].getWidth(), this.glyphImages[glyphIndex].getWidth());
                                g.drawImage(this.glyphImages[glyphIndex], this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 6) + 1, this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 6) + 1 - frameIndex * this.glyphImages[glyphIndex].getWidth(), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // Up to 15 grid items starting at row pageIndex, drawn at anchors 9 to 23,
                        // each with its count right-aligned 19 pixels in and 13 pixels down.
                        for (int i = 0; i < 15 && i + this.pageIndex * 5 < this.filteredItems.size(); i++) {
                            int currentItem = ((Integer) this.filteredItems.elementAt(i + this.pageIndex * 5)).intValue();
                            short glyphIndex = DataLoader.getItemData(currentItem, 1)[10];
                            short frameIndex = DataLoader.getItemData(currentItem, 1)[0];
                            g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 9) + 1, this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 9) + 1, this.glyphImages[glyphIndex].getWidth(), this.glyphImages[glyphIndex].getWidth());
                            g.drawImage(this.glyphImages[glyphIndex], this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 9) + 1, this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 9) + 1 - frameIndex * this.glyphImages[glyphIndex].getWidth(), Graphics.TOP | Graphics.LEFT);
                            DrawUtil.drawNumber(g, this.iconImages[11], DataLoader.getItemCount(currentItem), this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 9) + 19, this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 9) + 13, this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.RIGHT);
                        }

                        // Inside the page, the selected category tab shows row tabIndex of the
                        // five-row tab strip iconImages[8].
                        if (!atRootLevel) {
                            g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.tabIndex + 1), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.tabIndex + 1), this.iconImages[8].getWidth(), this.iconImages[8].getHeight() / 5);
                            g.drawImage(this.iconImages[8], this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.tabIndex + 1), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.tabIndex + 1) - this.tabIndex * (this.iconImages[8].getHeight() / 5), Graphics.TOP | Graphics.LEFT);
                            // In the category column, tabs 0 to 2 outline their equipment anchor
                            // (6 to 8) and describe the item equipped in that slot.
                            if (this.actionState == 0) {
                                g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                                switch (this.tabIndex) {
                                    case 0:
                                        drawBlinkingCorners(g, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 6), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 6), 26, 26);
                                        break;

                                    case 1:
                                        drawBlinkingCorners(g, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 7), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 7), 26, 26);
                                        break;

                                    case 2:
                                        drawBlinkingCorners(g, this.centerX + this.layout.itemX(this.layout.selectedIndex(), 8), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 8), 26, 26);
                                        break;
                                    default:
                                }
                                // equipment[tabIndex] is read before tabIndex < 3 is tested.
                                // tabIndex must therefore always be a valid index into equipment,
                                // even when it is 3 or more.
                                if (currentActor.equipment[this.tabIndex] != -1 && this.tabIndex < 3) {
                                    int currentEquip = currentActor.equipment[this.tabIndex];
                                    int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 0);
                                    int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 0);
                                    int w = this.layout.rectWidth(this.layout.selectedIndex(), 0);
                                    int h = this.layout.rectHeight(this.layout.selectedIndex(), 0);
                                    int maxSlots = w / UiLayout.sNavCharW;
                                    String text = DataLoader.getItemName(currentEquip) + DataLoader.getItemText(currentEquip);
                                    if (text != null) {
                                        int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                        if (total > h / lineHeight) {
                                            if (this.textScrollY++ > total * lineHeight) {
                                                this.textScrollY = -h;
                                            }
                                        } else {
                                            this.textScrollY = 0;
                                        }
                                        g.setColor(0xffffff);
                                        g.setClip(x, y, w, h);
                                        for (int i = 0; i < text.length(); i++) {
                                            if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                                g.setColor(UiLayout.sArrowColors[text.charAt(i + 1) - 48]);
                                                i += 2;
                                            }
                                            g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.sNavCharW, y + i / maxSlots * UiLayout.sNavLineH - this.textScrollY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                            }
                        }

                        // In grid states 2 to 4 the cursor cell is outlined and, when it holds an
                        // item, that item is described.
                        if (this.actionState == 2 || this.actionState == 3 || this.actionState == 4) {
                            g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                            drawBlinkingCorners(g, this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.itemCursor + 9), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.itemCursor + 9), 26, 26);
                            if (this.itemCursor + this.pageIndex * 5 < this.filteredItems.size()) {
                                int currentItem = ((Integer) this.filteredItems.elementAt(this.itemCursor + this.pageIndex * 5)).intValue();
                                int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 0);
                                int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 0);
                                int w = this.layout.rectWidth(this.layout.selectedIndex(), 0);
                                int h = this.layout.rectHeight(this.layout.selectedIndex(), 0);
                                int maxSlots = w / UiLayout.sNavCharW;
                                String text = DataLoader.getItemName(currentItem) + DataLoader.getItemText(currentItem);
                                if (text != null) {
                                    int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                    if (total > h / lineHeight) {
                                        if (this.textScrollY++ > total * lineHeight) {
                                            this.textScrollY = -h;
                                        }
                                    } else {
                                        this.textScrollY = 0;
                                    }
                                    g.setColor(0xffffff);
                                    g.setClip(x, y, w, h);
                                    for (int i = 0; i < text.length(); i++) {
                                        if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                            g.setColor(UiLayout.sArrowColors[text.charAt(i + 1) - 48]);
                                            i += 2;
                                        }
                                        g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.sNavCharW, y + i / maxSlots * UiLayout.sNavLineH - this.textScrollY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }

                        // Option rows for each category match handleInput's action lists: tab 0
                        // uses rows 0, 1 and 5; tabs 1 and 2 use rows 1, 4 and 5; tab 3 uses rows
                        // 3, 4 and 5.
                        if (this.actionState == 3) {
                            if (this.tabIndex == 0) {
                                drawOptionMenu(g, -1, -1, new int[] {0, 1, 5}, this.optionCursor);
                            } else if (this.tabIndex == 1 || this.tabIndex == 2) {
                                drawOptionMenu(g, -1, -1, new int[] {1, 4, 5}, this.optionCursor);
                            } else if (this.tabIndex == 3) {
                                drawOptionMenu(g, -1, -1, new int[] {3, 4, 5}, this.optionCursor);
                            }
                        }

                        if (this.actionState == 4) {
                            drawUpgradePanel(g, ((Integer) this.filteredItems.elementAt(this.itemCursor + this.pageIndex * 5)).intValue());
                        }

                        // State 5 describes the equipped item under its upgrade panel.
                        if (this.actionState == 5 && this.tabIndex < 3) {
                            int currentEquip = currentActor.equipment[this.tabIndex];
                            int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 0);
                            int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 0);
                            int w = this.layout.rectWidth(this.layout.selectedIndex(), 0);
                            int h = this.layout.rectHeight(this.layout.selectedIndex(), 0);
                            int maxSlots = w / UiLayout.sNavCharW;
                            String text = DataLoader.getItemName(currentEquip) + DataLoader.getItemText(currentEquip);
                            if (text != null) {
                                int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                if (total > h / lineHeight) {
                                    if (this.textScrollY++ > total * lineHeight) {
                                        this.textScrollY = -h;
                                    }
                                } else {
                                    this.textScrollY = 0;
                                }
                                g.setColor(0xffffff);
                                g.setClip(x, y, w, h);
                                for (int i = 0; i < text.length(); i++) {
                                    if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                        g.setColor(UiLayout.sArrowColors[text.charAt(i + 1) - 48]);
                                        i += 2;
                                    }

                                    g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.sNavCharW, y + i / maxSlots * UiLayout.sNavLineH - this.textScrollY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            drawUpgradePanel(g, currentEquip);
                        }

                        if (this.actionState == 6) {
                            drawEquipPanel(g, currentActor, ((Integer) this.filteredItems.elementAt(this.itemCursor + this.pageIndex * 5)).intValue());
                        }

                        if (this.actionState == 7) {
                            int itemId = ((Integer) this.filteredItems.elementAt(this.itemCursor + this.pageIndex * 5)).intValue();
                            // The sell box shows field 9 / 4 as the unit price.
                            drawMessageBox(g, formatName(itemId), DataLoader.getItemData(itemId, 1)[9] / 4, this.quantity, false);
                        }

                        // More than 15 items means more than three rows, so the scroll marker
                        // appears.
                        if (this.filteredItems.size() > 15) {
                            int rowCount = this.filteredItems.size() % 5 == 0 ? this.filteredItems.size() / 5 : this.filteredItems.size() / 5 + 1;
                            int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 1);
                            int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 1);
                            int w = this.layout.rectWidth(this.layout.selectedIndex(), 1);
                            int h = this.layout.rectHeight(this.layout.selectedIndex(), 1);
                            g.setClip(x, y, w, h);
                            drawScrollMarker(g, x + w / 2, y, y + h, rowCount - 1, this.scrollOffset);
                        }

                        // Money on page 3 sits at anchor 24, after the 15 grid anchors.
                        DrawUtil.drawNumber(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.itemX(this.layout.selectedIndex(), 24), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 24), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        break;

                    case 4:
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0) - 3 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        // The equipped entry is framed at the anchor given by its field 3, which
                        // is 1 to 9.
                        if (currentActor.equipment[4] != -1) {
                            int gridCell = ((Integer) DataLoader.getEntryField(currentActor.equipment[4], 3)).intValue();
                            g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                            g.drawImage(this.frameImage, this.centerX + this.layout.itemX(this.layout.selectedIndex(), gridCell), this.centerY + this.layout.itemY(this.layout.selectedIndex(), gridCell), Graphics.TOP | Graphics.LEFT);
                        }

                        // The highlight covers the anchor one past achievementCursor.
                        if (this.achievementPhase == 1 || this.achievementPhase == 2) {
                            g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                            drawBlinkingCorners(g, this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.achievementCursor + 1), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.achievementCursor + 1), 50, 50);
                            int entryId = 0;
                            // The first table with a matching row and cell 3 is taken. If none
                            // matches, entryId stays 0 and the text comes from entry 0.
                            for (int i = 0; i < DataLoader.getEntryCount(); i++) {
                                if (DataLoader.hasEntryFlag(i, 2) && ((Integer) DataLoader.getEntryField(i, 3)).intValue() == this.achievementCursor + 1) {
                                    entryId = i;
                                    break;
                                }
                            }
                            int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 0);
                            int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 0);
                            int w = this.layout.rectWidth(this.layout.selectedIndex(), 0);
                            int h = this.layout.rectHeight(this.layout.selectedIndex(), 0);
                            int maxSlots = w / UiLayout.sNavCharW;
                            String text = (String) DataLoader.getEntryField(entryId, 1) + (String) DataLoader.getEntryField(entryId, 2);
                            if (text != null) {
                                int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                if (total > h / lineHeight) {
                                    if (this.textScrollY++ > total * lineHeight) {
                                        this.textScrollY = -h;
                                    }
                                } else {
                                    this.textScrollY = 0;
                                }
                                g.setColor(0xffffff);
                                g.setClip(x, y, w, h);
                                for (int i = 0; i < text.length(); i++) {
                                    if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                        g.setColor(UiLayout.sArrowColors[text.charAt(i + 1) - 48]);
                                        i += 2;
                                    }

                                    g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.sNavCharW, y + i / maxSlots * UiLayout.sNavLineH - this.textScrollY, Graphics.TOP | Graphics.LEFT);
                                }

                            }
                        }

                        // The confirm menu on page 4 uses label rows 1 and 5.
                        if (this.achievementPhase == 2) {
                            drawOptionMenu(g, -1, -1, new int[] {1, 5}, this.optionCursor);
                        }

                        // Money on page 4 sits at anchor 10, after the nine entry anchors 1 to 9.
                        DrawUtil.drawNumber(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.itemX(this.layout.selectedIndex(), 10), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 10), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        break;

                    case 5: {
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0) - 4 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        // The shop's tab strip row is tabIndex + 1, one row further down than on
                        // page 3.
                        if (!atRootLevel) {
                            g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.tabIndex + 1), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.tabIndex + 1), this.iconImages[8].getWidth(), this.iconImages[8].getHeight() / 5);
                            g.drawImage(this.iconImages[8], this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.tabIndex + 1), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.tabIndex + 1) - (this.tabIndex + 1) * (this.iconImages[8].getHeight() / 5), Graphics.TOP | Graphics.LEFT);
                        }

                        // Money on page 5 sits at anchor 19, after the grid anchors 4 to 18.
                        DrawUtil.drawNumber(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.itemX(this.layout.selectedIndex(), 19), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 19), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                        int type = 0;
                        short index = 0;
                        // Tabs 0 to 2 map to rows 0 to 2 of shopItems. Any other tab falls back to
                        // row 0.
                        switch (this.tabIndex + 1) {
                            case 1:
                                type = 0;
                                break;
                            case 2:
                                type = 1;
                                break;
                            case 3:
                                type = 2;
                                break;
                        }
                        // A null row in shopItems draws nothing and shows no highlight text or
                        // scroll bar.
                        for (int i = 0; i < 15 && this.shopItems[type] != null && i + this.pageIndex * 5 < this.shopItems[type].length; i++) {
                            index = this.shopItems[type][i + this.pageIndex * 5];
                            short glyphIndex = DataLoader.getItemData(index, 1)[10];
                            short frameIndex = DataLoader.getItemData(index, 1)[0];
                            g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 4) + 1, this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 4) + 1, this.glyphImages[glyphIndex].getWidth(), this.glyphImages[glyphIndex].getWidth());
                            g.drawImage(this.glyphImages[glyphIndex], this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 4) + 1, this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 4) + 1 - frameIndex * this.glyphImages[glyphIndex].getWidth(), Graphics.TOP | Graphics.LEFT);
                        }
                        // In the grid and the buy box, the cursor cell is outlined and the item
                        // under it is described.
                        if (this.actionState == 1 || this.actionState == 2) {
                            g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                            drawBlinkingCorners(g, this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.itemCursor + 4), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.itemCursor + 4), 26, 26);
                            if (this.shopItems[type] != null && this.itemCursor + this.pageIndex * 5 < this.shopItems[type].length) {
                                index = this.shopItems[type][this.itemCursor + this.pageIndex * 5];
                                int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 0);
                                int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 0);
                                int w = this.layout.rectWidth(this.layout.selectedIndex(), 0);
                                int h = this.layout.rectHeight(this.layout.selectedIndex(), 0);
                                int maxSlots = w / UiLayout.sNavCharW;
                                String text = DataLoader.getItemName(index) + DataLoader.getItemText(index);
                                if (text != null) {
                                    int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                    if (total > h / lineHeight) {
                                        if (this.textScrollY++ > total * lineHeight) {
                                            this.textScrollY = -h;
                                        }
                                    } else {
                                        this.textScrollY = 0;
                                    }
                                    g.setColor(0xffffff);
                                    g.setClip(x, y, w, h);
                                    for (int i = 0; i < text.length(); i++) {
                                        if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                            g.setColor(UiLayout.sArrowColors[text.charAt(i + 1) - 48]);
                                            i += 2;
                                        }
                                        g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.sNavCharW, y + i / maxSlots * UiLayout.sNavLineH - this.textScrollY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                        if (this.actionState == 2) {
                            // The buy box shows field 9 as the unit price, four times what the
                            // sell box shows for the same item before rounding.
                            drawMessageBox(g, formatName(index), DataLoader.getItemData(index, 1)[9], this.quantity, true);
                        }
                        if (this.shopItems[type] != null && this.shopItems[type].length > 15) {
                            int rowCount = this.shopItems[type].length % 5 == 0 ? this.shopItems[type].length / 5 : this.shopItems[type].length / 5 + 1;
                            int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 1);
                            int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 1);
                            int w = this.layout.rectWidth(this.layout.selectedIndex(), 1);
                            int h = this.layout.rectHeight(this.layout.selectedIndex(), 1);
                            g.setClip(x, y, w, h);
                            drawScrollMarker(g, x + w / 2, y, y + h, rowCount - 1, this.scrollOffset);
                        }
                        break;
                    }

                    case 6:
                        g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0) - 5 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);

                        // Money on page 6 sits at anchor 7.
                        DrawUtil.drawNumber(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.itemX(this.layout.selectedIndex(), 7), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 7), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                        // Inside the page, the list tab shows row questList of the two-row image
                        // iconImages[9] at anchor questList + 1.
                        if (!atRootLevel) {
                            g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.questList + 1), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.questList + 1), this.iconImages[9].getWidth(), this.iconImages[9].getHeight() / 2);
                            g.drawImage(this.iconImages[9], this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.questList + 1), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.questList + 1) - (this.questList) * (this.iconImages[9].getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                        }
                        g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                        // Up to four quests from questScroll, drawn at anchors 3 to 6. A quest
                        // below state 2 shows a masked name instead of field 1.
                        for (int i = 0; i < DataLoader.getQuestCount(this.questList + 1) && i < 4; i++) {
                            String name = null;
                            if (DataLoader.getQuestState(this.questScroll + i, this.questList + 1) > 1) {
                                name = (String) DataLoader.getQuestField(this.questList + 1, this.questScroll + i, 1);
                            } else {
                                name = "？？？？";
                            }

                            if (name != null) {
                                g.setClip(this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 3), this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 3), this.iconImages[18].getWidth() / 2, this.iconImages[18].getHeight());

                                // A quest in state 4 shows the left half of iconImages[18]; any
                                // other state shows the right half.
                                if (DataLoader.getQuestState(this.questScroll + i, this.questList + 1) == 4) {
                                    g.drawImage(this.iconImages[18], this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 3), this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 3), Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawImage(this.iconImages[18], this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 3) - this.iconImages[18].getWidth() / 2, this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 3), Graphics.TOP | Graphics.LEFT);
                                }

                                g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                                g.setColor(0xffffff);
                                g.drawString(name, this.centerX + this.layout.itemX(this.layout.selectedIndex(), i + 3) + 5 + this.iconImages[18].getWidth() / 2, this.centerY + this.layout.itemY(this.layout.selectedIndex(), i + 3), Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        // While browsing or in the action menu, the highlighted row is outlined at
                        // 170 by 26, and an opened quest's text (field 2) fills the box.
                        if (this.detailPhase == 1 || this.detailPhase == 2) {
                            g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                            drawBlinkingCorners(g, this.centerX + this.layout.itemX(this.layout.selectedIndex(), this.questCursor + 3), this.centerY + this.layout.itemY(this.layout.selectedIndex(), this.questCursor + 3), 170, 26);
                            if (DataLoader.getQuestState(this.questScroll + this.questCursor, this.questList + 1) > 1) {
                                int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 0);
                                int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 0);
                                int w = this.layout.rectWidth(this.layout.selectedIndex(), 0);
                                int h = this.layout.rectHeight(this.layout.selectedIndex(), 0);
                                int maxSlots = w / UiLayout.sNavCharW;
                                String text = (String) DataLoader.getQuestField(this.questList + 1, this.questScroll + this.questCursor, 2);
                                if (text != null) {
                                    int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;
                                    if (total > h / lineHeight) {
                                        if (this.textScrollY++ > total * lineHeight) {
                                            this.textScrollY = -h;
                                        }
                                    } else {
                                        this.textScrollY = 0;
                                    }
                                    g.setColor(0xffffff);
                                    g.setClip(x, y, w, h);
                                    for (int i = 0; i < text.length(); i++) {
                                        if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                            g.setColor(UiLayout.sArrowColors[text.charAt(i + 1) - 48]);
                                            i += 2;
                                        }
                                        g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.sNavCharW, y + i / maxSlots * UiLayout.sNavLineH - this.textScrollY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }

                        // List 0's menu has label rows 9 and 5. List 1's adds row 8 first and
                        // shows field 9, the price, beside title row 11.
                        if (this.detailPhase == 2) {
                            if (this.questList == 0) {
                                drawOptionMenu(g, -1, -1, new int[] {9, 5}, this.optionCursor);
                            } else {
                                drawOptionMenu(g, Integer.parseInt( (DataLoader.getQuestField(this.questList + 1, this.questScroll + this.questCursor, 9)).toString()),
                                               11, new int[] {8, 9, 5},
                                               this.optionCursor);
                            }
                        }

                        // The scroll marker appears only for lists longer than the four visible
                        // rows.
                        if (DataLoader.getQuestCount(this.questList + 1) > 4) {
                            int questCount = DataLoader.getQuestCount(this.questList + 1);
                            int x = this.centerX + this.layout.rectX(this.layout.selectedIndex(), 1);
                            int y = this.centerY + this.layout.rectY(this.layout.selectedIndex(), 1);
                            int w = this.layout.rectWidth(this.layout.selectedIndex(), 1);
                            int h = this.layout.rectHeight(this.layout.selectedIndex(), 1);
                            g.setClip(x, y, w, h);
                            drawScrollMarker(g, x + w / 2, y, y + h, questCount - 1, this.scrollOffset);
                        }
                        // Phase 3 covers the screen with a tinted fill and lists fields 3 and 5,
                        // then the requirements and rewards, 20 pixels per line.
                        if (this.detailPhase == 3) {
                            int line = 70;
                            DrawUtil.fillRect(g, 0, 0, UiLayout.sScreenW, UiLayout.sScreenH, DrawUtil.fillColor, DrawUtil.fillAlpha);
                            g.setColor(0xffffff);
                            short npc = Short.parseShort((String) DataLoader.getQuestField(this.questList + 1, this.questScroll + this.questCursor, 3));
                            short pos = Short.parseShort((String) DataLoader.getQuestField(this.questList + 1, this.questScroll + this.questCursor, 5));
                            int[][] requirements = (int[][]) DataLoader.getQuestField(this.questList + 1, this.questScroll + this.questCursor, 7);
                            int[][] rewards = (int[][]) DataLoader.getQuestField(this.questList + 1, this.questScroll + this.questCursor, 8);
                            g.drawString("起始NPC：" + npc, 5, 5, Graphics.TOP | Graphics.LEFT);
                            g.drawString("起始地点：" + pos, 5, 25, Graphics.TOP | Graphics.LEFT);
                            g.drawString("任务要求:", 5, 45, Graphics.TOP | Graphics.LEFT);

                            // Each requirement row is laid out as [kind, id, target, progress] and
                            // shown as progress/target. Kind 1 is named through getMonsterName, and every
                            // other kind through formatName.
                            for (int i = 0; i < requirements.length; i++) {
                                if (requirements[i][0] == 1) {
                                    g.drawString("需要杀死" + DataLoader.getMonsterName(requirements[i][1]) + ":" + requirements[i][3] + "/" + requirements[i][2], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawString("需要得到" + formatName(requirements[i][1]) + ":" + requirements[i][3] + "/" + requirements[i][2], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                }
                                // Requirement rows start at y 70. After the last one, line moves
                                // to that row's y. With two requirements at 70 and 90, the rewards
                                // header lands at 110 and the rewards start at 130; with one, at
                                // 90 and 110.
                                if (i == requirements.length - 1) {
                                    line += i * 20;
                                }
                            }

                            line += 20;
                            g.drawString("任务奖励：", 5, line, Graphics.TOP | Graphics.LEFT);
                            line += 20;

                            for (int i = 0; i < rewards.length; i++) {
                                if (rewards[i][0] == 1) {
                                    g.drawString("得到金钱：" + rewards[i][1], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                } else if (rewards[i][0] == 2) {
                                    g.drawString("得到经验：" + rewards[i][1], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                } else if (rewards[i][0] == 3) {
                                    g.drawString("得到至情之心：" + rewards[i][1], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                } else if (rewards[i][0] == 4) {
                                    g.drawString("得到物品：" + rewards[i][1], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        break;
                    case 7:
                        g.setColor(0xffffff);
                        g.drawString("是否开启音乐？", this.centerX + this.layout.itemX(this.layout.selectedIndex(), 0), this.centerY + this.layout.itemY(this.layout.selectedIndex(), 0) - UiLayout.sNavLineH / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        break;
                }
                break;

            // Map scroll mode draws the layout and leaves the clip on its rect 0.
            case 2:
                g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                this.layout.draw(g, -1, -1);
                g.setClip(this.centerX + this.layout.rectX(this.layout.selectedIndex(), 0), this.centerY + this.layout.rectY(this.layout.selectedIndex(), 0), this.layout.rectWidth(this.layout.selectedIndex(), 0), this.layout.rectHeight(this.layout.selectedIndex(), 0));
                break;
        }
        if (this.paused) {
            g.setColor(flashColor[0], flashColor[1], flashColor[2]);
            g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
            g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
        }
    }

    // Draws the gauge marker between top and bottom, placed by position out of max.
    private void drawScrollMarker(Graphics graphics, int x, int top, int bottom, int max, int position) {
        // track is the distance left after the marker's own height. The last position is pinned to
        // the bottom, which also keeps a max of 0 out of the division. Otherwise the marker's top
        // moves by position * track / max; for example, track 90, max 4 and position 2 give 45.
        int track = bottom - top - gaugeBar.getHeight();
        if (position == max) {
            graphics.drawImage(gaugeBar, x, top + track, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.drawImage(gaugeBar, x, top + position * track / max, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Shows seven stats from record itemId, or their differences from the record in
     * actor.equipment[tabIndex], at anchors 0-6 of layout animation 10, then two buttons at anchors 7
     * and 8.
     */
    private void drawEquipPanel(Graphics graphics, Actor actor, int itemId) {
        int equippedId;
        int hpBonus;
        int mpBonus;
        int atkBonus;
        int dfBonus;
        int wisBonus;
        int intBonus;
        int spBonus;
        graphics.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
        // The panel borrows layout stage 10 for its anchors and sets stage 3 again at the end, the
        // inventory page it is drawn from.
        layout.setStage(10);
        layout.draw(graphics, -1, -1);
        // With nothing equipped in slot tabIndex, the item's own values are shown; otherwise each
        // value is the item's minus the equipped item's.
        if ((equippedId = actor.equipment[tabIndex]) == -1) {
            hpBonus = DataLoader.getItemData(itemId, 1)[2];
            mpBonus = DataLoader.getItemData(itemId, 1)[3];
            atkBonus = DataLoader.getItemData(itemId, 1)[4];
            dfBonus = DataLoader.getItemData(itemId, 1)[5];
            spBonus = DataLoader.getItemData(itemId, 1)[8];
            wisBonus = DataLoader.getItemData(itemId, 1)[7];
            intBonus = DataLoader.getItemData(itemId, 1)[6];
        } else {
            hpBonus = DataLoader.getItemData(itemId, 1)[2] - DataLoader.getItemData(equippedId, 1)[2];
            mpBonus = DataLoader.getItemData(itemId, 1)[3] - DataLoader.getItemData(equippedId, 1)[3];
            atkBonus = DataLoader.getItemData(itemId, 1)[4] - DataLoader.getItemData(equippedId, 1)[4];
            dfBonus = DataLoader.getItemData(itemId, 1)[5] - DataLoader.getItemData(equippedId, 1)[5];
            spBonus = DataLoader.getItemData(itemId, 1)[8] - DataLoader.getItemData(equippedId, 1)[8];
            wisBonus = DataLoader.getItemData(itemId, 1)[7] - DataLoader.getItemData(equippedId, 1)[7];
            intBonus = DataLoader.getItemData(itemId, 1)[6] - DataLoader.getItemData(equippedId, 1)[6];
        }
        // A negative value gets the other background and digit sheet, with its magnitude drawn.
        // Anchors 0 to 6 take fields 2, 3, 4, 5, 8, 7 and 6, in that order.
        graphics.drawImage((hpBonus < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 0), centerY + layout.itemY(layout.selectedIndex(), 0), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (hpBonus < 0) ? cursorImage : iconSheet, (hpBonus < 0) ? (-1) * hpBonus : hpBonus, centerX + layout.itemX(layout.selectedIndex(), 0), centerY + layout.itemY(layout.selectedIndex(), 0), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((mpBonus < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 1), centerY + layout.itemY(layout.selectedIndex(), 1), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (mpBonus < 0) ? cursorImage : iconSheet, (mpBonus < 0) ? (-1) * mpBonus : mpBonus, centerX + layout.itemX(layout.selectedIndex(), 1), centerY + layout.itemY(layout.selectedIndex(), 1), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((atkBonus < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 2), centerY + layout.itemY(layout.selectedIndex(), 2), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (atkBonus < 0) ? cursorImage : iconSheet, (atkBonus < 0) ? (-1) * atkBonus : atkBonus, centerX + layout.itemX(layout.selectedIndex(), 2), centerY + layout.itemY(layout.selectedIndex(), 2), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((dfBonus < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 3), centerY + layout.itemY(layout.selectedIndex(), 3), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (dfBonus < 0) ? cursorImage : iconSheet, (dfBonus < 0) ? (-1) * dfBonus : dfBonus, centerX + layout.itemX(layout.selectedIndex(), 3), centerY + layout.itemY(layout.selectedIndex(), 3), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((spBonus < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 4), centerY + layout.itemY(layout.selectedIndex(), 4), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (spBonus < 0) ? cursorImage : iconSheet, (spBonus < 0) ? (-1) * spBonus : spBonus, centerX + layout.itemX(layout.selectedIndex(), 4), centerY + layout.itemY(layout.selectedIndex(), 4), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((wisBonus < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 5), centerY + layout.itemY(layout.selectedIndex(), 5), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (wisBonus < 0) ? cursorImage : iconSheet, (wisBonus < 0) ? (-1) * wisBonus : wisBonus, centerX + layout.itemX(layout.selectedIndex(), 5), centerY + layout.itemY(layout.selectedIndex(), 5), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((intBonus < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 6), centerY + layout.itemY(layout.selectedIndex(), 6), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (intBonus < 0) ? cursorImage : iconSheet, (intBonus < 0) ? (-1) * intBonus : intBonus, centerX + layout.itemX(layout.selectedIndex(), 6), centerY + layout.itemY(layout.selectedIndex(), 6), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 2; ++i) {
            // Only the button whose index equals actionIndex gets the highlight fill; the border
            // is always white.
            if (i == actionIndex) {
                graphics.setColor(1918809);
            }
            else {
                graphics.setColor(924190);
            }
            // Each button is a 95 by 23 rounded box centred on anchor 7 or 8, with the highlighted
            // one filled in the brighter colour.
            graphics.fillRoundRect(centerX + layout.itemX(layout.selectedIndex(), i + 7) - 47, centerY + layout.itemY(layout.selectedIndex(), i + 7) - 11, 95, 23, 10, 10);
            graphics.setColor(16777215);
            graphics.drawRoundRect(centerX + layout.itemX(layout.selectedIndex(), i + 7) - 47, centerY + layout.itemY(layout.selectedIndex(), i + 7) - 11, 95, 23, 10, 10);
        }
        // Each button clips one 19-pixel row of labelBackground. With the clip starting 9 pixels
        // above the anchor, the offsets 19 + 9 and 95 + 9 show rows 1 and 5.
        graphics.setClip(centerX + layout.itemX(layout.selectedIndex(), 7) - 47, centerY + layout.itemY(layout.selectedIndex(), 7) - 11 + 2, 95, 19);
        graphics.drawImage(labelBackground, centerX + layout.itemX(layout.selectedIndex(), 7), centerY + layout.itemY(layout.selectedIndex(), 7) - 19 - 9, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(centerX + layout.itemX(layout.selectedIndex(), 8) - 47, centerY + layout.itemY(layout.selectedIndex(), 8) - 11 + 2, 95, 19);
        graphics.drawImage(labelBackground, centerX + layout.itemX(layout.selectedIndex(), 8), centerY + layout.itemY(layout.selectedIndex(), 8) - 95 - 9, Graphics.HCENTER | Graphics.TOP);
        layout.setStage(3);
    }

    /**
     * Compares record itemId with the record named in its field 13 across anchors 2-8 of
     * animation 9. The level and max level from fields 11 and 12 sit on either side of anchors 0
     * and 1.
     */
    private void drawUpgradePanel(Graphics graphics, int itemId) {
        graphics.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
        // Borrows layout stage 9 for its anchors and restores stage 3 at the end.
        layout.setStage(9);
        layout.draw(graphics, -1, -1);
        short upgradedId = DataLoader.getItemData(itemId, 1)[13];
        short level = DataLoader.getItemData(itemId, 1)[11];
        short maxLevel = DataLoader.getItemData(itemId, 1)[12];
        // The subtraction order is the reverse of drawEquipPanel: linked record minus itemId.
        int hpDiff = DataLoader.getItemData(upgradedId, 1)[2] - DataLoader.getItemData(itemId, 1)[2];
        int mpDiff = DataLoader.getItemData(upgradedId, 1)[3] - DataLoader.getItemData(itemId, 1)[3];
        int atkDiff = DataLoader.getItemData(upgradedId, 1)[4] - DataLoader.getItemData(itemId, 1)[4];
        int dfDiff = DataLoader.getItemData(upgradedId, 1)[5] - DataLoader.getItemData(itemId, 1)[5];
        int spDiff = DataLoader.getItemData(upgradedId, 1)[8] - DataLoader.getItemData(itemId, 1)[8];
        int wisDiff = DataLoader.getItemData(upgradedId, 1)[7] - DataLoader.getItemData(itemId, 1)[7];
        int intDiff = DataLoader.getItemData(upgradedId, 1)[6] - DataLoader.getItemData(itemId, 1)[6];
        // The level is right-aligned against anchor 0, and the max level left-aligned from anchor
        // 1.
        DrawUtil.drawNumber(graphics, iconSheet, level, centerX + layout.itemX(layout.selectedIndex(), 0), centerY + layout.itemY(layout.selectedIndex(), 0), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, iconSheet, maxLevel, centerX + layout.itemX(layout.selectedIndex(), 1), centerY + layout.itemY(layout.selectedIndex(), 1), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Anchors 2 to 8 show the differences in fields 2, 3, 4, 5, 8, 7 and 6, with the negative
        // style for losses.
        graphics.drawImage((hpDiff < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 2), centerY + layout.itemY(layout.selectedIndex(), 2), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (hpDiff < 0) ? cursorImage : iconSheet, (hpDiff < 0) ? (-1) * hpDiff : hpDiff, centerX + layout.itemX(layout.selectedIndex(), 2), centerY + layout.itemY(layout.selectedIndex(), 2), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((mpDiff < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 3), centerY + layout.itemY(layout.selectedIndex(), 3), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (mpDiff < 0) ? cursorImage : iconSheet, (mpDiff < 0) ? (-1) * mpDiff : mpDiff, centerX + layout.itemX(layout.selectedIndex(), 3), centerY + layout.itemY(layout.selectedIndex(), 3), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((atkDiff < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 4), centerY + layout.itemY(layout.selectedIndex(), 4), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (atkDiff < 0) ? cursorImage : iconSheet, (atkDiff < 0) ? (-1) * atkDiff : atkDiff, centerX + layout.itemX(layout.selectedIndex(), 4), centerY + layout.itemY(layout.selectedIndex(), 4), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((dfDiff < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 5), centerY + layout.itemY(layout.selectedIndex(), 5), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (dfDiff < 0) ? cursorImage : iconSheet, (dfDiff < 0) ? (-1) * dfDiff : dfDiff, centerX + layout.itemX(layout.selectedIndex(), 5), centerY + layout.itemY(layout.selectedIndex(), 5), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((spDiff < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 6), centerY + layout.itemY(layout.selectedIndex(), 6), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (spDiff < 0) ? cursorImage : iconSheet, (spDiff < 0) ? (-1) * spDiff : spDiff, centerX + layout.itemX(layout.selectedIndex(), 6), centerY + layout.itemY(layout.selectedIndex(), 6), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((wisDiff < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 7), centerY + layout.itemY(layout.selectedIndex(), 7), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (wisDiff < 0) ? cursorImage : iconSheet, (wisDiff < 0) ? (-1) * wisDiff : wisDiff, centerX + layout.itemX(layout.selectedIndex(), 7), centerY + layout.itemY(layout.selectedIndex(), 7), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((intDiff < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.itemX(layout.selectedIndex(), 8), centerY + layout.itemY(layout.selectedIndex(), 8), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawNumber(graphics, (intDiff < 0) ? cursorImage : iconSheet, (intDiff < 0) ? (-1) * intDiff : intDiff, centerX + layout.itemX(layout.selectedIndex(), 8), centerY + layout.itemY(layout.selectedIndex(), 8), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Field 14 is scaled by 1 when actionIndex is 1 and by 5 for any other value, e.g. 3
        // becomes 15.
        DrawUtil.drawNumber(graphics, iconSheet, DataLoader.getItemData(itemId, 1)[14] * ((actionIndex == 1) ? 1 : 5), centerX + layout.itemX(layout.selectedIndex(), 9), centerY + layout.itemY(layout.selectedIndex(), 9), iconSheet.getWidth() / 10, iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 2; ++i) {
            if (i == actionIndex) {
                graphics.setColor(1918809);
            }
            else {
                graphics.setColor(924190);
            }
            // Buttons sit at anchors 10 and 11, and their labels are rows 6 and 7 of
            // labelBackground (114 = 6 * 19, 133 = 7 * 19).
            graphics.fillRoundRect(centerX + layout.itemX(layout.selectedIndex(), i + 10) - 47, centerY + layout.itemY(layout.selectedIndex(), i + 10) - 11, 95, 23, 10, 10);
            graphics.setColor(16777215);
            graphics.drawRoundRect(centerX + layout.itemX(layout.selectedIndex(), i + 10) - 47, centerY + layout.itemY(layout.selectedIndex(), i + 10) - 11, 95, 23, 10, 10);
        }
        graphics.setClip(centerX + layout.itemX(layout.selectedIndex(), 10) - 47, centerY + layout.itemY(layout.selectedIndex(), 10) - 11 + 2, 95, 19);
        graphics.drawImage(labelBackground, centerX + layout.itemX(layout.selectedIndex(), 10), centerY + layout.itemY(layout.selectedIndex(), 10) - 114 - 9, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(centerX + layout.itemX(layout.selectedIndex(), 11) - 47, centerY + layout.itemY(layout.selectedIndex(), 11) - 11 + 2, 95, 19);
        graphics.drawImage(labelBackground, centerX + layout.itemX(layout.selectedIndex(), 11), centerY + layout.itemY(layout.selectedIndex(), 11) - 133 - 9, Graphics.HCENTER | Graphics.TOP);
        layout.setStage(3);
    }

    private void drawMessageBox(Graphics graphics, String text, int unitPrice, int amount, boolean buying) {
        int lineHeight;
        int boxHeight = (lineHeight = UiLayout.sNavLineH) * 5;
        // 209 - 105 is 104, so the box's left edge is 104 pixels left of the screen centre.
        int panelX = (UiLayout.sScreenW / 2) - (209 - 105);
        int panelY = (UiLayout.sScreenH / 2) - (boxHeight / 2);
        int textWidth = overlayImage.getWidth();
        int halfTextHeight = overlayImage.getHeight() >> 1;
        // panelSide is split into two halves, shown on either side of the amount.
        int halfImgWidth = panelSide.getWidth() >> 1;
        int sideHeight = panelSide.getHeight();
        DrawUtil.drawPanel(graphics, panelX, panelY, 209, boxHeight, DrawUtil.DRAW_PANEL_COLOR, DrawUtil.DRAW_PANEL_BORDER_COLOR);
        graphics.setClip((UiLayout.sScreenW - labelBackground.getWidth()) >> 1, panelY + 5, labelBackground.getWidth(), 19);
        // buying picks label row 12 or row 4.
        graphics.drawImage(labelBackground, (UiLayout.sScreenW - labelBackground.getWidth()) >> 1, panelY + 5 - ((buying) ? 12 : 4) * 19, Graphics.TOP | Graphics.LEFT);
        // overlayImage holds two stacked rows; the top half is shown on line 2.
        graphics.setClip(panelX + 4, panelY + 7 + (lineHeight << 1), textWidth, halfTextHeight);
        graphics.drawImage(overlayImage, panelX + 4, panelY + 7 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
        graphics.setClip(panelX + 4, panelY + 7 + lineHeight * 3, textWidth, halfTextHeight);
        graphics.drawImage(overlayImage, panelX + 4, panelY + 7 + lineHeight * 3 - halfTextHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(panelX + 10 + textWidth, panelY + 7 + (lineHeight << 1), halfImgWidth, sideHeight);
        graphics.drawImage(panelSide, panelX + 10 + textWidth, panelY + 7 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
        // The right half is shown by clipping at 95 + half the width from an image drawn at 95.
        graphics.setClip(panelX + 10 + 95 + halfImgWidth, panelY + 7 + (lineHeight << 1), halfImgWidth, sideHeight);
        graphics.drawImage(panelSide, panelX + 10 + 95, panelY + 7 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
        DrawUtil.drawNumber(graphics, barImage, amount, panelX + 10 + 76, panelY + 7 + (lineHeight << 1), barImage.getWidth() / 10, barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Line 3 shows the product, e.g. amount 3 at unitPrice 4 shows 12.
        DrawUtil.drawNumber(graphics, barImage, unitPrice * amount, panelX + 10 + 76, panelY + 7 + lineHeight * 3, barImage.getWidth() / 10, barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(text, (UiLayout.sScreenW) >> 1, panelY + 10 + 19, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Menu 190 wide listing one label row per entry of labelRows, with entry selected highlighted.
     * titleRow -1 means no title row.
     */
    private void drawOptionMenu(Graphics graphics, int cost, int titleRow, int[] labelRows, int selected) {
        int panelWidth = 190;
        // Height is 20, plus a 19-pixel row per option (and one more for a title), plus 5-pixel
        // gaps between rows (and 5 more under a title). Three options without a title give 20 + 57
        // + 10 = 87; two options with a title also give 20 + 57 + 10 = 87.
        int panelHeight = 20 + ((titleRow == -1) ? labelRows.length * 19 : (labelRows.length + 1) * 19) + ((titleRow != -1) ? (labelRows.length - 1) * 5 + 5 : (labelRows.length - 1) * 5);
        // Centred: half of the 190-pixel width is 95.
        int panelX = (UiLayout.sScreenW / 2) - 95;
        int panelY = (UiLayout.sScreenH / 2) - (panelHeight / 2);
        DrawUtil.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, DrawUtil.DRAW_PANEL_COLOR, DrawUtil.DRAW_PANEL_BORDER_COLOR);
        graphics.setColor(16777215);
        // The title shows row titleRow of labelBackground, with cost as digits beside it.
        if (titleRow != -1) {
            graphics.setClip(panelX + 5, panelY + 5, labelBackground.getWidth(), 19);
            graphics.drawImage(labelBackground, panelX + 5, panelY + 5 - titleRow * 19, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
            DrawUtil.drawNumber(graphics, barImage, cost, panelX + 10 + 76, panelY + 7, barImage.getWidth() / 10, barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < labelRows.length; ++i) {
            if (i == selected) {
                graphics.setColor(1918809);
            }
            else {
                graphics.setColor(924190);
            }
            graphics.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
            // Button i sits at panelY + 9 + 24i, or 19 pixels lower when there is a title; each
            // button is 170 by 21.
            if (titleRow != -1) {
                graphics.fillRoundRect(panelX + 10, panelY + 4 + (i + 1) * 19 + i * 5 + 5, 170, 21, 10, 10);
                graphics.setColor(16777215);
                graphics.drawRoundRect(panelX + 10, panelY + 4 + (i + 1) * 19 + i * 5 + 5, 170, 21, 10, 10);
                // The clip starts 1 px below the button top, holding one 19 px label row chosen by
                // labelRows[i].
                graphics.setClip(panelX + 10, panelY + 5 + (i + 1) * 19 + i * 5 + 5, 170, 19);
                graphics.drawImage(labelBackground, (UiLayout.sScreenW / 2), panelY + 5 + (i + 1) * 19 + i * 5 + 5 - labelRows[i] * 19, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                graphics.fillRoundRect(panelX + 10, panelY + 4 + i * 19 + i * 5 + 5, 170, 21, 10, 10);
                graphics.setColor(16777215);
                graphics.drawRoundRect(panelX + 10, panelY + 4 + i * 19 + i * 5 + 5, 170, 21, 10, 10);
                graphics.setClip(panelX + 10, panelY + 5 + i * 19 + i * 5 + 5, 170, 19);
                graphics.drawImage(labelBackground, (UiLayout.sScreenW / 2), panelY + 5 + (i) * 19 + i * 5 + 5 - labelRows[i] * 19, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    // Draws the visible actors (and, on layer 0, the map's scenes) of one layer, ordered by their bottom edge.
    private void drawLayer(Graphics graphics, int layer) {
        int x;
        int y;
        // drawList is shared scratch space and is emptied on every call.
        drawList.removeAllElements();
        for (int i = 0; i < actors.size(); ++i) {
            Actor actor = (Actor) actors.elementAt(i);
            boolean blocked = false;
            // Actors whose typeId is in blockedActorTypes are never drawn.
            if (blockedActorTypes != null) {
                for (int j = 0; j < blockedActorTypes.length; ++j) {
                    if (blockedActorTypes[j] == actor.typeId) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    continue;
                }
            }
            if (actor.visible && actor.active && !actor.dead && actor.layer == layer) {
                // Only actors that overlap the screen are kept. Layer 5 actors are drawn here at
                // once, and the rest wait for sorting.
                if (DrawUtil.rectsOverlap(actor.originX() - Screen.context.level.cameraX, actor.originY(false) - Screen.context.level.cameraY, actor.sizeX(), actor.sizeY(false), 0, 0, UiLayout.sScreenW, UiLayout.sScreenH)) {
                    if (layer == 5) {
                        actor.draw(graphics, Screen.context.level.cameraX, Screen.context.level.cameraY);
                    }
                    else {
                        drawList.addElement(actor);
                    }
                }
            }
        }
        // Only layer 0 mixes in map obstacles, stored as Integer indices so the sort can tell them
        // from actors.
        if (layer == 0) {
            for (int i = 0; i < Screen.context.level.obstacles.size(); ++i) {
                // The obstacle's screen x is its sprite frame's x plus its obstacleXs offset, cut
                // to a short, minus the camera x.
                x = ((short) (((Scene) Screen.context.level.obstacles.elementAt(i)).frameX(((Scene) Screen.context.level.obstacles.elementAt(i)).selectedIndex()) + Screen.context.level.obstacleXs[i])) - Screen.context.level.cameraX;
                y = (Screen.context.level.obstacleY(i) - Screen.context.level.cameraY);
                if (DrawUtil.rectsOverlap(x, y, ((Scene) Screen.context.level.obstacles.elementAt(i)).frameWidth(((Scene) Screen.context.level.obstacles.elementAt(i)).selectedIndex()), Screen.context.level.obstacleHeight(i), 0, 0, UiLayout.sScreenW, UiLayout.sScreenH)) {
                    drawList.addElement(new Integer(i));
                }
            }
        }
        if (drawList.size() == 0) {
            return;
        }

        // Sorting a permutation of indices leaves drawList itself in insertion order.
        int[] order = new int[drawList.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }

        // Bubble sort on the bottom edge (top plus height). It swaps only on greater, so equal
        // edges keep their insertion order. Lower bottoms draw first and so appear behind; for
        // example, bottoms 120, 80 and 100 are drawn as 80, 100, 120.
        for (int i = 0; i < drawList.size(); ++i) {
            for (int j = 0; j < drawList.size() - i - 1; ++j) {
                Actor actor1 = null;
                Actor actor2 = null;
                int scene1 = -1;
                int scene2 = -1;
                if (drawList.elementAt(order[j]) instanceof Actor) {
                    actor1 = (Actor) drawList.elementAt(order[j]);
                }
                else {
                    scene1 = ((Integer) drawList.elementAt(order[j])).intValue();
                }
                if (drawList.elementAt(order[j + 1]) instanceof Actor) {
                    actor2 = (Actor) drawList.elementAt(order[j + 1]);
                }
                else {
                    scene2 = ((Integer) drawList.elementAt(order[j + 1])).intValue();
                }
                if (actor1 != null && actor2 != null) {
                    if (actor1.originY(false) + actor1.sizeY(false) > actor2.originY(false) + actor2.sizeY(false)) {
                        int tmp = order[j];
                        order[j] = order[j + 1];
                        order[j + 1] = tmp;
                    }
                }
                else {
                    if (actor1 == null && actor2 == null) {
                        if (Screen.context.level.obstacleY(scene1) + Screen.context.level.obstacleHeight(scene1) > Screen.context.level.obstacleY(scene2) + Screen.context.level.obstacleHeight(scene2)) {
                            int tmp = order[j];
                            order[j] = order[j + 1];
                            order[j + 1] = tmp;
                        }
                    }
                    else {
                        if (actor1 != null && actor2 == null) {
                            if (actor1.originY(false) + actor1.sizeY(false) > Screen.context.level.obstacleY(scene2) + Screen.context.level.obstacleHeight(scene2)) {
                                int tmp = order[j];
                                order[j] = order[j + 1];
                                order[j + 1] = tmp;
                            }
                        }
                        else if (actor1 == null && actor2 != null) {
                            if (Screen.context.level.obstacleY(scene1) + Screen.context.level.obstacleHeight(scene1) > actor2.originY(false) + actor2.sizeY(false)) {
                                int tmp = order[j];
                                order[j] = order[j + 1];
                                order[j + 1] = tmp;
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < drawList.size(); ++i) {
            if (drawList.elementAt(order[i]) instanceof Actor) {
                Actor actor;
                (actor = (Actor) drawList.elementAt(order[i])).draw(graphics, Screen.context.level.cameraX, Screen.context.level.cameraY);
                // A selected actor also gets the hud scene, drawn at point 0 of its last frame.
                if (actor.selected) {
                    int[] coordinates = actor.framePoint(actor.frameCount() - 1, 0);
                    hud.setCenter(coordinates[0], coordinates[1]);
                    hud.draw(graphics, Screen.context.level.cameraX, Screen.context.level.cameraY);
                }
            }
            else {
                ((Scene) Screen.context.level.obstacles.elementAt(((Integer) drawList.elementAt(order[i])).intValue())).draw(graphics, Screen.context.level.cameraX, Screen.context.level.cameraY);
            }
        }
    }

    /**
     * Advances one frame. An open overlay runs alone. Otherwise any death or pending-action
     * outcome is applied first. Then, in play, drops, actors with melee combat, projectiles, skill
     * effects and hit marks are updated in that order; in the menu only the layout animates.
     */
    public final void update() {
        if (currentScene != null) {
            currentScene.update();
            if (currentScene.finished) {
                currentScene = null;
                // The world restarts only when the overlay was opened from play, not from the
                // menu.
                if (menuState == 0) {
                    Settings.worldActive = true;
                }
            }
            return;
        }
        Actor player;
        // A dead player waits for the payment prompt to end. choice 1 revives it with stats 0 and
        // 1 refilled; any other value ends the game and returns to UI_0. The rest of update still
        // runs this frame.
        if ((player = (Actor) actors.elementAt(0)).dead) {
            // While the context is in state 7, update returns every frame, so the choice
            // outcome is applied only after it leaves that state.
            if (Screen.context.state == 7) {
                return;
            }
            if (choice == 1) {
                Screen.context.hud.execute(new String[][]{{"`20",
                        "\u77ed\u4fe1\u53d1\u9001\u6210\u529f\\n\u5efa\u8bae\u60a8\u7acb\u523b\u5b58\u6863\\n\u4ee5\u9632\u6570\u636e\u4e22\u5931\u3002"}},
                        false);
                player.changeStat(true, false, 0, player.getStat(0, false));
                player.changeStat(true, false, 1, player.getStat(1, false));
                Screen.context.hud.execute(new String[][]{{"`92", "3"}}, false);
                player.dead = false;
                player.refresh();
            } else {
                Screen.context.hud.execute(new String[][]{{"`20",
                        "\u77ed\u4fe1\u672a\u53d1\u9001\\n\u6e38\u620f\u5373\u5c06\u9000\u51fa"}}, true);
                Screen.context.hud.flush();
                Screen.context.uiController.switchScreen("UI_0");
                Screen.context.level.reset();
            }
        }
        // The pending menu action reports its outcome once the prompt has ended. On choice 1,
        // action 0 grants 50000 money, action 1 runs `92 10, and action 2 runs `78 1 30. Any other
        // choice shows a message. The flag then clears.
        if (isActionPending) {
            if (Screen.context.state == 7) {
                return;
            }
            if (choice == 1) {
                switch (actionIndex2) {
                    case 0:
                        {
                            Screen.context.hud.execute(new String[][]{{"`20", "\u83b7\u5f9750000\u4e24"}}, false);
                            player.changeStat(false, true, 8, 50000);
                            break;
                        }
                    case 1:
                        {
                            Screen.context.hud.execute(new String[][]{{"`92", "10"}}, false);
                            Screen.context.hud.execute(new String[][]{{"`20",
                                    "\u83b7\u5f97\u9f99\u817e\u4e5d\u5929\u5fc5\u6740\u70b9\\n10\u70b9"}}, false);
                            break;
                        }
                    case 2:
                        {
                            Screen.context.hud.execute(new String[][]{{"`78", "1", "30"}}, false);
                            Screen.context.hud.execute(new String[][]{{"`20", "\u83b7\u5f9730\u70b9\u81f3\u60c5\u4e4b\u5fc3"}}, false);
                            break;
                        }
                    default:
                        break;
                }
            } else {
                switch (actionIndex2) {
                    case 0:
                        {
                            Screen.context.hud.execute(new String[][]{{"`20", "\u91d1\u94b1\u4e0d\u8db3\u3002"}}, false);
                            break;
                        }
                    case 1:
                        {
                            Screen.context.hud.execute(new String[][]{{"`20", "\u5fc5\u6740\u6570\u91cf\u4e0d\u591f"}}, false);
                            break;
                        }
                    case 2:
                        {
                            Screen.context.hud.execute(new String[][]{{"`20", "\u81f3\u60c5\u4e4b\u5fc3\u4e0d\u8db3\u3002"}}, false);
                            break;
                        }
                    default:
                        break;
                }
            }
            isActionPending = false;
        }
        switch (menuState) {
            case 0:
                {
                    if (actors.size() == 0) {
                        return;
                    }
                    // Region scripts fire only for a player whose id is 0, and only once each time
                    // the flag is set.
                    if (regionCheckPending && actors.size() != 0) {
                        regionCheckPending = false;
                        String[][] dialog;
                        if (player.id == 0 && (dialog = player.eventDialog(itemList)) != null) {
                            Screen.context.hud.execute(dialog, false);
                        }
                    }
                    // Indices of the obstacles that lie inside the visible screen area
                    byte[] visibleBuffer = new byte[100];
                    int visibleCount = 0;
                    for (int index = 0; index < Screen.context.level.obstacles.size(); index++) {
                        if (DrawUtil.rectsOverlap(Screen.context.level.obstacleX(index), Screen.context.level.obstacleY(index),
                                Screen.context.level.obstacleWidth(index), Screen.context.level.obstacleHeight(index),
                                Screen.context.level.cameraX, Screen.context.level.cameraY, UiLayout.sScreenW,
                                UiLayout.sScreenH)) {
                            // Indices are cut to bytes in a 100-entry scratch buffer. The copy
                            // below is sized exactly and is passed to collide and to the clearance
                            // tests.
                            visibleBuffer[visibleCount] = (byte) index;
                            visibleCount++;
                        }
                    }
                    byte[] visibleObstacles = new byte[visibleCount];
                    for (int index = 0; index < visibleCount; index++) {
                        visibleObstacles[index] = visibleBuffer[index];
                    }
                    // Drops fly towards the player and are collected on arrival
                    for (int index = 0; index < drops.size(); index++) {
                        Drop drop = (Drop) drops.elementAt(index);
                        Actor target;
                        boolean reached;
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
                            // The step count is the distance over 6, so a drop covers about 6
                            // pixels a frame. For example, offsets 30 and 40 give distance 50, 8
                            // steps, and moves of 3 and 5. Under 6 pixels the count is 1, and the
                            // drop lands exactly on the player.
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
                            // A drop with item -1 carries no item. Collecting it only removes it,
                            // while real items are logged and added to the player.
                            if (drop.itemId != -1) {
                                messageLog.add(new StringBuffer().append("\u83b7\u5f97\uff1a").append(formatName(drop.itemId)).toString());
                                player.addItem(drop.itemId, 1, true);
                            }
                            // index-- makes the loop visit the element that shifted into this
                            // slot.
                            drops.removeElement(drop);
                            index--;
                        }
                    }
                    for (int index = 0; index < actors.size(); index++) {
                        Actor actor = (Actor) actors.elementAt(index);
                        // In this loop, blocked entries are matched against actor.id.
                        if (blockedActorTypes != null) {
                            boolean excluded = false;
                            for (int k = 0; k < blockedActorTypes.length; k++) {
                                if (blockedActorTypes[k] == actor.id) {
                                    excluded = true;
                                    break;
                                }
                            }
                            if (excluded) {
                                continue;
                            }
                        }
                        // Each live actor animates, decides, resolves collisions and moves, in
                        // that order. Attack and cast flags drop once their animation ends.
                        if (actor.visible && actor.active && !actor.dead) {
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
                                // An enemy in state 5, 6 or 7 does nothing more this frame, and a
                                // stunned one counts down instead of attacking.
                                if (actor.state == 7 || actor.state == 5 || actor.state == 6) {
                                    continue;
                                }
                                if (actor.stunned) {
                                    // The timer is compared before it increments, so stunDuration
                                    // 30 ends the stun when the check sees 31, on the 32nd frame.
                                    if (actor.stunTimer++ > actor.stunDuration) {
                                        actor.stunned = false;
                                        actor.stunTimer = 0;
                                        actor.stunDuration = 0;
                                    }
                                    continue;
                                }
                                boolean directionKey = false;
                                // Enemies compare their code with entry 0 of each key table only.
                                for (int k = 0; k <= 0; k++) {
                                    if (actor.getCode() == UiLayout.upKeys[k] || actor.getCode() == UiLayout.downKeys[k]
                                            || actor.getCode() == UiLayout.leftKeys[k]
                                            || actor.getCode() == UiLayout.rightKeys[k]) {
                                        directionKey = true;
                                        break;
                                    }
                                }
                                // An enemy attacks once for each new code and input time, and only
                                // while in state 2 or on a frame carrying event 4.
                                if (directionKey && actor.handledKey != actor.getCode() && actor.handledTime != actor.inputTime()) {
                                    boolean attackFrame = false;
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
                                    // A damage value of 0 or more means a hit.
                                    if (attackFrame && (damage = actor.attack(player, DataLoader.attackInfo(0), projectiles)) >= 0) {
                                        int[] point = player.framePoint(player.frameCount() - 1, 0);
                                        // Bit 28 of the damage value selects the second display style
                                        if (damage >> 28 == 1) {
                                            damage &= 0xfffffff;
                                            addEffect(damage, point[0], point[1], (byte) 1);
                                        } else {
                                            addEffect(damage, point[0], point[1], (byte) 0);
                                        }
                                        if (!player.invulnerable) {
                                            player.changeStat(true, true, 0, -damage);
                                        }
                                        if (!deathCheckDisabled) {
                                            // At zero health or below, items whose getItemData row
                                            // has [10] == 3 and [2] != 0 are used in inventory
                                            // order until health reaches a third of the maximum.
                                            // For example, a maximum of 300 stops at 100, using
                                            // integer division.
                                            if (player.getStat(0, true) <= 0) {
                                                for (int k = 0; k < player.items.size(); k++) {
                                                    int itemId = (Integer) player.items.elementAt(k);
                                                    if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                        break;
                                                    }
                                                    for (int m = DataLoader.getItemCount(itemId); m > 0; m--) {
                                                        if (DataLoader.getItemData(itemId, 1)[10] == 3 && DataLoader.getItemData(itemId, 1)[2] != 0) {
                                                            player.useItem(itemId);
                                                            if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // This runs after the heal attempt, so a player healed
                                            // back above zero is left alone.
                                            refreshTaskState(player);
                                        }
                                    }
                                }
                            } else {
                                // The player's code is compared with every entry of the key
                                // tables. Casting also counts as a key press, although movement is
                                // skipped while casting.
                                for (int k = 0; k < UiLayout.upKeys.length; k++) {
                                    if (player.getCode() == UiLayout.upKeys[k] || player.getCode() == UiLayout.downKeys[k]
                                            || player.getCode() == UiLayout.leftKeys[k]
                                            || player.getCode() == UiLayout.rightKeys[k]) {
                                        keyPressed = true;
                                        break;
                                    }
                                }
                                if (player.casting) {
                                    keyPressed = true;
                                }
                                // Right keys 0 to 3 take movement rows 4 to 7, and left keys rows
                                // 12 to 15, of DataLoader.moveOffsets, two bytes per animation
                                // frame, and set direction 5 or 7. Other codes leave both offsets
                                // at 0.
                                if (keyPressed && !player.casting) {
                                    byte offsetX = 0;
                                    byte offsetY = 0;
                                    if (player.getCode() == UiLayout.rightKeys[0]) {
                                        offsetX = DataLoader.moveOffsets[4][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[4][(player.frameIndex() << 1) + 1];
                                        player.direction = 5;
                                    } else if (player.getCode() == UiLayout.rightKeys[1]) {
                                        offsetX = DataLoader.moveOffsets[5][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[5][(player.frameIndex() << 1) + 1];
                                        player.direction = 5;
                                    } else if (player.getCode() == UiLayout.rightKeys[2]) {
                                        offsetX = DataLoader.moveOffsets[6][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[6][(player.frameIndex() << 1) + 1];
                                        player.direction = 5;
                                    } else if (player.getCode() == UiLayout.rightKeys[3]) {
                                        offsetX = DataLoader.moveOffsets[7][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[7][(player.frameIndex() << 1) + 1];
                                        player.direction = 5;
                                    }
                                    if (player.getCode() == UiLayout.leftKeys[0]) {
                                        offsetX = DataLoader.moveOffsets[12][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[12][(player.frameIndex() << 1) + 1];
                                        player.direction = 7;
                                    } else if (player.getCode() == UiLayout.leftKeys[1]) {
                                        offsetX = DataLoader.moveOffsets[13][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[13][(player.frameIndex() << 1) + 1];
                                        player.direction = 7;
                                    } else if (player.getCode() == UiLayout.leftKeys[2]) {
                                        offsetX = DataLoader.moveOffsets[14][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[14][(player.frameIndex() << 1) + 1];
                                        player.direction = 7;
                                    } else if (player.getCode() == UiLayout.leftKeys[3]) {
                                        offsetX = DataLoader.moveOffsets[15][player.frameIndex() << 1];
                                        offsetY = DataLoader.moveOffsets[15][(player.frameIndex() << 1) + 1];
                                        player.direction = 7;
                                    }
                                    boolean free = true;
                                    // Moving each obstacle back by the offset is the same as
                                    // testing the player at the moved spot. Any visible obstacle
                                    // in the way cancels the move.
                                    for (int k = 0; k < visibleObstacles.length; k++) {
                                        if (!player.clearOf(Screen.context.level.obstacleX(visibleObstacles[k]) - offsetX,
                                                Screen.context.level.obstacleY(visibleObstacles[k]) - offsetY,
                                                Screen.context.level.obstacleWidth(visibleObstacles[k]),
                                                Screen.context.level.obstacleHeight(visibleObstacles[k]))) {
                                            free = false;
                                            break;
                                        }
                                    }
                                    if (free) {
                                        player.move(offsetX, offsetY);
                                        // Keep the player inside the map bounds
                                        switch (player.direction) {
                                            // A position is clamped to the map edges, 0 and mapWidth
                                            // or mapHeight, only when the player is at or past the
                                            // screen centre on that side and the world cannot
                                            // scroll further.
                                            case 4:
                                                if (player.getY() <= UiLayout.sScreenH / 2 + Screen.context.level.cameraY
                                                        && !Screen.context.level.canScroll(offsetX, offsetY)
                                                        && player.getY() < 0) {
                                                    player.setPosition(player.getX(), 0);
                                                }
                                                break;
                                            case 5:
                                                if (player.getX() >= UiLayout.sScreenW / 2 + Screen.context.level.cameraX
                                                        && !Screen.context.level.canScroll(offsetX, offsetY)
                                                        && player.getX() > (short) Screen.context.level.mapWidth) {
                                                    player.setPosition((short) Screen.context.level.mapWidth, player.getY());
                                                }
                                                break;
                                            case 6:
                                                if (player.getY() >= UiLayout.sScreenH / 2 + Screen.context.level.cameraY
                                                        && !Screen.context.level.canScroll(offsetX, offsetY)
                                                        && player.getY() > (short) Screen.context.level.mapHeight) {
                                                    player.setPosition(player.getX(), (short) Screen.context.level.mapHeight);
                                                }
                                                break;
                                            case 7:
                                                if (player.getX() <= UiLayout.sScreenW / 2 + Screen.context.level.cameraX
                                                        && !Screen.context.level.canScroll(offsetX, offsetY)
                                                        && player.getX() < 0) {
                                                    player.setPosition(0, player.getY());
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // The player's attack lands on frames carrying event 4, and hits
                                // every on-screen, live, unblocked enemy that is not in state 5 or
                                // 7.
                                if (keyPressed && player.handledKey != player.getCode() && player.handledTime != player.inputTime()) {
                                    boolean attackFrame = false;
                                    for (int k = 0; k < player.frameEventCount(false); k++) {
                                        if (player.frameEvent(k, false) == 4) {
                                            attackFrame = true;
                                            break;
                                        }
                                    }
                                    if (attackFrame) {
                                        for (int other = 1; other < actors.size(); other++) {
                                            Actor enemy = (Actor) actors.elementAt(other);
                                            if (blockedActorTypes != null) {
                                                boolean excluded = false;
                                                for (int k = 0; k < blockedActorTypes.length; k++) {
                                                    if (blockedActorTypes[k] == enemy.id) {
                                                        excluded = true;
                                                        break;
                                                    }
                                                }
                                                if (excluded) {
                                                    continue;
                                                }
                                            }
                                            int damage;
                                            if (!enemy.dead && enemy.visible && enemy.active && enemy.state != 7 && enemy.state != 5 && DrawUtil.rectsOverlap(enemy.originX()
                                                    - Screen.context.level.cameraX, enemy.originY(false) - Screen.context.level.cameraY, enemy.sizeX(), enemy.sizeY(false),
                                                    0, 0, UiLayout.sScreenW, UiLayout.sScreenH) && (damage = player.attack(enemy, DataLoader.attackInfo(player.attackIndex), projectiles)) >= 0) {
                                                int stunChanceBonus = 0;
                                                int stunTimeBonus = 0;
                                                int drainChanceBonus = 0;
                                                int drainRateBonus = 0;
                                                int moneyBonus = 0;
                                                int expBonus = 0;
                                                // Bonuses granted by the item in equipment slot 4
                                                if (player.equipment[4] != -1) {
                                                    String[][] bonuses = (String[][]) DataLoader.getEntryField(player.equipment[4], 6);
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
                                                    addEffect(damage, point[0], point[1], (byte) 1);
                                                } else {
                                                    addEffect(damage, point[0], point[1], (byte) 0);
                                                }
                                                // Drain heals when bonus(0) plus the drain chance
                                                // beats a 0 to 99 roll. It heals damage * (bonus(1)
                                                // + drain rate) / 100; for example, 200 damage at 10
                                                // percent heals 20.
                                                int drainRoll = DrawUtil.randomInt(0, 99);
                                                if (player.bonus(0) + drainChanceBonus > drainRoll) {
                                                    player.changeStat(true, true, 0, damage * (player.bonus(1) + drainRateBonus) / 100);
                                                }
                                                int facing = 0;
                                                boolean facingFound = false;
                                                int stunRoll = DrawUtil.randomInt(0, 99);
                                                // Enemies in state 3 are never stunned. Stun length
                                                // is (bonus(3) + stunTimeBonus) × UiLayout.sFramesPerSecond
                                                // frames.
                                                if (player.bonus(2) + stunChanceBonus > stunRoll && enemy.state != 3) {
                                                    enemy.stunned = true;
                                                    enemy.stunTimer = 0;
                                                    enemy.stunDuration = (player.bonus(3) + stunTimeBonus) * UiLayout.sFramesPerSecond;
                                                    // The enemy faces 1 for a right key and 3 for a left
                                                    // key. Otherwise getCode() % 4 decides, and anything
                                                    // other than 3 ends up facing 1.
                                                    for (int k = 0; k < enemy.comboQueued.length; k++) {
                                                        if (enemy.getCode() == UiLayout.rightKeys[k]) {
                                                            facing = 1;
                                                            facingFound = true;
                                                            break;
                                                        }
                                                        if (enemy.getCode() == UiLayout.leftKeys[k]) {
                                                            facing = 3;
                                                            facingFound = true;
                                                            break;
                                                        }
                                                    }
                                                    if (enemy.getCode() % 4 == 1 && !facingFound) {
                                                        facing = 1;
                                                    }
                                                    if (enemy.getCode() % 4 == 3 && !facingFound) {
                                                        facing = 3;
                                                    }
                                                    if (facing == 3) {
                                                        enemy.setState(3);
                                                    } else {
                                                        enemy.setState(1);
                                                    }
                                                }
                                                // The player's own key then sets the knockback side,
                                                // overriding the stun facing. With no match, the
                                                // earlier value stays, and 0 pushes right like 1.
                                                for (int k = 0; k < player.comboQueued.length; k++) {
                                                    if (player.getCode() == UiLayout.rightKeys[k]) {
                                                        facing = 1;
                                                        break;
                                                    }
                                                    if (player.getCode() == UiLayout.leftKeys[k]) {
                                                        facing = 3;
                                                        break;
                                                    }
                                                }
                                                // Knock the enemy back, undoing the push if it ends inside an obstacle
                                                if (facing == 3) {
                                                    // The enemy is pushed stat 11 pixels. If that lands
                                                    // it in an obstacle, it is moved back to 2 pixels
                                                    // past its start; for example, stat 8 gives -8 and
                                                    // then +10.
                                                    boolean free = true;
                                                    enemy.move(-enemy.getStat(11, false), 0);
                                                    for (int k = 0; k < visibleObstacles.length; k++) {
                                                        if (!enemy.clearOf(Screen.context.level.obstacleX(visibleObstacles[k]), Screen.context.level.obstacleY(visibleObstacles[k]),
                                                                Screen.context.level.obstacleWidth(visibleObstacles[k]), Screen.context.level.obstacleHeight(visibleObstacles[k]))) {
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
                                                        if (!enemy.clearOf(Screen.context.level.obstacleX(visibleObstacles[k]), Screen.context.level.obstacleY(visibleObstacles[k]),
                                                                Screen.context.level.obstacleWidth(visibleObstacles[k]), Screen.context.level.obstacleHeight(visibleObstacles[k]))) {
                                                            free = false;
                                                            break;
                                                        }
                                                    }
                                                    if (!free) {
                                                        enemy.move(-enemy.getStat(11, false) - 2, 0);
                                                    }
                                                }
                                                // Each hit adds to the combo and leaves a hit mark
                                                // at the enemy's centre.
                                                accumulateScore(1);
                                                hitMarks.addElement(new HitMark(enemy.originX() + enemy.sizeX() / 2, enemy.originY(true) + enemy.sizeY(true) / 2));
                                                enemy.changeStat(true, true, 0, -damage);
                                                // A kill counts toward objectives and achievement 4,
                                                // rolls the drop table, always adds an item -1 drop,
                                                // marks the enemy dead, and pays its money and
                                                // experience plus the percentage bonuses; for
                                                // example, 40 money at 25 percent gives 50.
                                                if (enemy.getStat(0, true) <= 0) {
                                                    checkObjectives(enemy.typeId, -1, 1);
                                                    addAchievementProgress(4, 1);
                                                    short[] dropTable;
                                                    // The drop table holds [itemId, chance] pairs. A
                                                    // pair drops when DrawUtil.randomInt(0, 100) is at most its
                                                    // chance. Drops scatter within 2 tiles of the enemy.
                                                    if ((dropTable = DataLoader.monsterData(enemy.typeId, 3)) != null) {
                                                        for (int k = 0; k < dropTable.length; k += 2) {
                                                            if (DrawUtil.randomInt(0, 100) <= dropTable[k + 1]) {
                                                                int dropX = DrawUtil.randomInt(enemy.getX() - (UiLayout.sPanelGap << 1),
                                                                        enemy.getX() + (UiLayout.sPanelGap << 1));
                                                                int dropY = DrawUtil.randomInt(enemy.getY() - (UiLayout.sPanelGap << 1),
                                                                        enemy.getY() + (UiLayout.sPanelGap << 1));
                                                                Drop drop = new Drop(DataLoader.monsterData(enemy.typeId, 3)[k], dropX, dropY);
                                                                drops.addElement(drop);
                                                            }
                                                        }
                                                    }
                                                    int dropX = DrawUtil.randomInt(enemy.getX() - (UiLayout.sPanelGap << 1), enemy.getX() + (UiLayout.sPanelGap << 1));
                                                    int dropY = DrawUtil.randomInt(enemy.getY() - (UiLayout.sPanelGap << 1), enemy.getY() + (UiLayout.sPanelGap << 1));
                                                    Drop drop = new Drop(-1, dropX, dropY);
                                                    drops.addElement(drop);
                                                    enemy.dead = true;
                                                    player.changeStat(false, true, 8, enemy.getStat(8, false) + enemy.getStat(8, false) * moneyBonus / 100);
                                                    player.changeStat(false, true, 7, enemy.getStat(7, false) + enemy.getStat(7, false) * expBonus / 100);
                                                }
                                                Screen.context.setShake(true, 1);
                                            }
                                        }
                                    }
                                }
                            }
                            // Actors with a queued skill effect cast it into skillEffects.
                            if (actor.skillEffectId != -1) {
                                actor.castSkill(skillEffects);
                            }
                        } else if (actor.dead && actor.respawnTimer++ >= actor.respawnDelay && actor.respawnDelay != -1) {
                            actor.setPosition(actor.spawnX, actor.spawnY);
                            actor.respawnTimer = 0;
                            actor.stunDuration = 0;
                            actor.stunTimer = 0;
                            actor.dead = false;
                            actor.changeStat(true, false, 0, actor.getStat(0, false));
                            actor.changeStat(true, false, 1, actor.getStat(1, false));
                        }
                    }
                    Screen.context.level.updateCamera();
                    for (int index = 0; index < projectiles.size(); index++) {
                        Projectile projectile = (Projectile) projectiles.elementAt(index);
                        // Projectiles live at most two seconds' worth of frames, counted by age.
                        if (projectile.age++ > UiLayout.sFramesPerSecond << 1) {
                            projectile.sprite.release();
                            projectile.sprite = null;
                            projectiles.removeElement(projectile);
                            index--;
                        } else {
                            Actor target = projectile.target;
                            // On a hit, the damage goes to the projectile's target, with the same
                            // bit 28 style flag, heal attempt and death check used for melee hits
                            // on the player.
                            if (projectile.hits()) {
                                int[] point = target.framePoint(target.frameCount() - 1, 0);
                                int damage;
                                if ((damage = projectile.damage) >> 28 == 1) {
                                    damage &= 0xfffffff;
                                    addEffect(damage, point[0], point[1], (byte) 1);
                                } else {
                                    addEffect(damage, point[0], point[1], (byte) 0);
                                }
                                if (!player.invulnerable) {
                                    target.changeStat(true, true, 0, -damage);
                                }
                                if (!deathCheckDisabled) {
                                    if (target.getStat(0, true) <= 0) {
                                        for (int k = 0; k < player.items.size(); k++) {
                                            int itemId = (Integer) player.items.elementAt(k);
                                            if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                break;
                                            }
                                            for (int m = DataLoader.getItemCount(itemId); m > 0; m--) {
                                                if (DataLoader.getItemData(itemId, 1)[10] == 3 && DataLoader.getItemData(itemId, 1)[2] != 0) {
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
                                // A target in state 0, 1 or 2 with statusTable[10][0] nonzero
                                // reacts: animation 13 for a right key, 15 for a left key,
                                // otherwise chosen by its code modulo 4.
                                boolean canReact = false;
                                boolean reacted = false;
                                if (target.state == 0 || target.state == 1 || target.state == 2) {
                                    canReact = true;
                                }
                                for (int k = 0; k < target.comboQueued.length; k++) {
                                    if (target.getCode() == UiLayout.rightKeys[k] && canReact && target.statusTable[10][0] != 0) {
                                        target.playAnimation(13, 1);
                                        reacted = true;
                                        break;
                                    }
                                    if (target.getCode() == UiLayout.leftKeys[k] && canReact && target.statusTable[10][0] != 0) {
                                        target.playAnimation(15, 3);
                                        reacted = true;
                                        break;
                                    }
                                }
                                if (!reacted && target.statusTable[10][0] != 0) {
                                    if (target.getCode() % 4 == 1 && canReact && target.statusTable[10][0] != 0) {
                                        target.playAnimation(13, 1);
                                    } else if (target.getCode() % 4 == 3 && canReact && target.statusTable[10][0] != 0) {
                                        target.playAnimation(15, 3);
                                    }
                                }
                                // Clearing comboQueued and setting hitReacted happens in exactly
                                // the cases where a reaction is allowed, even if no animation
                                // matched.
                                if (canReact && target.statusTable[10][0] != 0) {
                                    for (int k = 0; k < target.comboQueued.length; k++) {
                                        target.comboQueued[k] = 0;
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
                        effect.sprite.tick();
                        effect.sprite.advance();
                        // When the owner's hitType is 1 and the sprite sits exactly on hitStage
                        // and hitFrame, the effect is skipped for that frame, including its finish
                        // check.
                        if (effect.owner.hitType != 1 || effect.hitFrame != effect.sprite.selectedIndex() || effect.hitStage != effect.sprite.stage) {
                            // Side 0 effects hit only the player. Other effects hit each unblocked
                            // enemy that is no more than half off screen.
                            if (effect.side == 0) {
                                if (effect.hits(player)) {
                                    int[] point = player.framePoint(player.frameCount() - 1, 0);
                                    int damage;
                                    if ((damage = effect.damage) >> 28 == 1) {
                                        damage &= 0xfffffff;
                                        addEffect(damage, point[0], point[1], (byte) 1);
                                    } else {
                                        addEffect(damage, point[0], point[1], (byte) 0);
                                    }
                                    if (!player.invulnerable) {
                                        player.changeStat(true, true, 0, -damage);
                                    }
                                    if (!deathCheckDisabled) {
                                        if (player.getStat(0, true) <= 0) {
                                            for (int k = 0; k < player.items.size(); k++) {
                                                int itemId = (Integer) player.items.elementAt(k);
                                                if (player.getStat(0, true) >= player.getStat(0, false) / 3) {
                                                    break;
                                                }
                                                for (int m = DataLoader.getItemCount(itemId); m > 0; m--) {
                                                    if (DataLoader.getItemData(itemId, 1)[10] == 3 && DataLoader.getItemData(itemId, 1)[2] != 0) {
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
                                    if (blockedActorTypes != null) {
                                        boolean excluded = false;
                                        for (int k = 0; k < blockedActorTypes.length; k++) {
                                            if (blockedActorTypes[k] == enemy.id) {
                                                excluded = true;
                                                break;
                                            }
                                        }
                                        if (excluded) {
                                            continue;
                                        }
                                    }
                                    if (!enemy.dead && enemy.visible && enemy.active && enemy.state != 7 && enemy.state != 5) {
                                        int relX = enemy.originX() - Screen.context.level.cameraX;
                                        int relY = enemy.originY(false) - Screen.context.level.cameraY;
                                        short width = enemy.sizeX();
                                        short height = enemy.sizeY(false);
                                        // An enemy counts as on screen while no more than half its
                                        // width or height lies outside the screen. For example,
                                        // width 40 allows relX from -20 to sScreenW - 20.
                                        if (relX >= -width / 2 && relY >= -height / 2 && relX + width / 2 <= UiLayout.sScreenW
                                                && relY + height / 2 <= UiLayout.sScreenH && effect.hits(enemy)) {
                                            int moneyBonus = 0;
                                            int expBonus = 0;
                                            if (player.equipment[4] != -1) {
                                                String[][] bonuses = (String[][]) DataLoader.getEntryField(player.equipment[4], 6);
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
                                                addEffect(damage, point[0], point[1], (byte) 1);
                                            } else {
                                                addEffect(damage, point[0], point[1], (byte) 0);
                                            }
                                            accumulateScore(1);
                                            enemy.changeStat(true, true, 0, -damage);
                                            if (enemy.getStat(0, true) <= 0) {
                                                checkObjectives(enemy.typeId, -1, 1);
                                                addAchievementProgress(4, 1);
                                                short[] dropTable;
                                                if ((dropTable = DataLoader.monsterData(enemy.typeId, 3)) != null) {
                                                    for (int k = 0; k < dropTable.length; k += 2) {
                                                        if (DrawUtil.randomInt(0, 100) <= dropTable[k + 1]) {
                                                            int dropX = DrawUtil.randomInt(enemy.getX() - (UiLayout.sPanelGap << 1), enemy.getX() + (UiLayout.sPanelGap << 1));
                                                            int dropY = DrawUtil.randomInt(enemy.getY() - (UiLayout.sPanelGap << 1), enemy.getY() + (UiLayout.sPanelGap << 1));
                                                            Drop drop = new Drop(DataLoader.monsterData(enemy.typeId, 3)[k], dropX, dropY);
                                                            drops.addElement(drop);
                                                        }
                                                    }
                                                    // In this path the item -1 drop is added only when
                                                    // the enemy has a drop table, and it scatters within
                                                    // one sPanelGap instead of two.
                                                    int dropX = DrawUtil.randomInt(enemy.getX() - UiLayout.sPanelGap, enemy.getX() + UiLayout.sPanelGap);
                                                    int dropY = DrawUtil.randomInt(enemy.getY() - UiLayout.sPanelGap, enemy.getY() + UiLayout.sPanelGap);
                                                    Drop drop = new Drop(-1, dropX, dropY);
                                                    drops.addElement(drop);
                                                }
                                                enemy.dead = true;
                                                player.changeStat(false, true, 8, enemy.getStat(8, false) + enemy.getStat(8, false) * moneyBonus / 100);
                                                // Experience is granted only while stat 9 is below
                                                // UiLayout.sMaxLevel.
                                                if (player.getStat(9, false) < UiLayout.sMaxLevel) {
                                                    player.changeStat(false, true, 7, enemy.getStat(7, false) + enemy.getStat(7, false) * expBonus / 100);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            boolean finished;
                            // A finished effect releases its sprite and clears its references
                            // before it is removed.
                            if (effect.sprite.isFinished()) {
                                effect.sprite.release();
                                effect.owner = null;
                                effect.sprite = null;
                                effect.hitActors = null;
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
                        // A mark lives hitMarkDuration * 4 updates.
                        if (mark.age >> 2 >= hitMarkDuration) {
                            hitMarks.removeElement(mark);
                            index--;
                        }
                    }
                    messageLog.update();
                    hud.tick();
                    mainMap.tick();
                    mainMap.advance();
                    return;
                }
            // In the menu only the layout animation advances; the world stays frozen.
            case 1:
                layout.tick();
                break;
            default:
                break;
        }
    }

    /**
     * Queues a floating damage number at a world point; digitSet 0 or 1 picks the digit images.
     */
    private void addEffect(int value, int x, int y, byte digitSet) {
        this.effects.addElement(new Effect(value, x, y, digitSet, (byte) 0));
    }


    /**
     * Draws and advances every damage number. A number waits until its timer reaches frameDelay;
     * from then on it draws every frame, moves by one DIRECTIONS step, and is removed after the
     * last step.
     */
    private void drawEffects(Graphics g){
        for (int i = 0; i < this.effects.size(); i++) {
            Effect effect = (Effect)this.effects.elementAt(i);
            if (++effect.timer >= effect.frameDelay) {
                Image[] digits = this.digitImages[effect.digitSet];
                int value = effect.value;
                int screenX = effect.worldX - Screen.context.level.cameraX;
                int screenY = effect.worldY - Screen.context.level.cameraY;
                int digitWidth = this.digitImages[effect.digitSet][0].getWidth();
                DrawUtil.drawDigitImages(g, digits, value, screenX, screenY, digitWidth);
                effect.worldX += DIRECTIONS[effect.step][0];
                effect.worldY += DIRECTIONS[effect.step][1];
                effect.step++;
                if (effect.step >= DIRECTIONS.length) {
                    this.effects.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    // Adds progress to an achievement counter and unlocks the next tier once its threshold is reached
    public static void addAchievementProgress(int counter, int amount){
        Actor actor = (Actor)actors.elementAt(0);
        if (counter == 2) {
            // Counter 2 is replaced by the actor's stat 8 instead of being added to, so amount is
            // ignored for it.
            achievementCounters[counter] = actor.getStat(8, false);
        } else {
            achievementCounters[counter] = achievementCounters[counter] + amount;
        }
        // The counter's current tier entry is counterTiers[c][0] + counterTiers[c][2]. Its field 5
        // is the threshold, and field 7 is the next tier's id, which equals the entry itself on
        // the last tier.
        int tierId = DataLoader.counterTiers[counter][0] + DataLoader.counterTiers[counter][2];
        if (((Integer)DataLoader.getEntryField(tierId, 5)).intValue() <= achievementCounters[counter]) {
            int nextTierId = ((Integer)DataLoader.getEntryField(tierId, 7)).intValue();
            if (nextTierId == tierId) {
                return;
            }
            // Flag 2 moves from the old tier to the next one, which also gains flag 1. An equipped
            // old tier is swapped for the new one.
            DataLoader.setEntryFlag(tierId, 2, false);
            DataLoader.setEntryFlag(nextTierId, 1, true);
            DataLoader.setEntryFlag(nextTierId, 2, true);
            if (actor.equipment[4] == tierId)
                actor.equipment[4] = nextTierId;
            String achievementName = (String)DataLoader.getEntryField(nextTierId, 1);
            String[][] message = { { "`20", "成就" + achievementName + "\\n\u8fbe\u6210！" } };
            Screen.context.hud.execute(message, true);
        }
    }

    /**
     * Only rows in state 2 are tested. Either trigger 1 matched against killedId or trigger 2
     * matched against obtainedId completes the objective, and both use amount.
     */
    public static void checkObjectives(int killedId, int obtainedId, int amount) {
        for (int i = 0; i < DataLoader.getQuestCount(2); i++) {
            if (DataLoader.getQuestState(i, 2) == 2) {
                if (DataLoader.checkTrigger(2, i, 1, killedId, amount) || DataLoader.checkTrigger(2, i, 2, obtainedId, amount)) {
                    String questName = (String)DataLoader.getQuestField(2, i, 1);
                    // A completed objective moves the quest to state 3 in list 2. List 1 is not
                    // tested here.
                    Screen.context.dataLoader.setState(i, 3, 2);
                    String[][] message = { { "`20", questName + "\\n\u76ee\u6807\u8fbe\u6210 \u5feb\u53bb\u4ea4\u4efb\u52a1\u5427" } };
                    Screen.context.hud.execute(message, false);
                }
            }
        }
    }

    /**
     * Rebuilds filteredItems from the actor's items, keeping inventory order. Tab t keeps items
     * whose field 10 equals t, and a tabIndex outside 0 to 4 leaves the list empty.
     */
    private void filterItems(Actor actor) {
        this.filteredItems.removeAllElements();
        int i;
        if (this.tabIndex == 0) {
            for (i = 0; i < actor.items.size(); i++) {
                short[] itemData = DataLoader.getItemData(((Integer)actor.items.elementAt(i)).intValue(), 1);
                if (itemData[10] == 0)
                    this.filteredItems.addElement(actor.items.elementAt(i));
            }
        } else if (this.tabIndex == 1) {
            for (i = 0; i < actor.items.size(); i++) {
                short[] itemData = DataLoader.getItemData(((Integer)actor.items.elementAt(i)).intValue(), 1);
                if (itemData[10] == 1)
                    this.filteredItems.addElement(actor.items.elementAt(i));
            }
        } else if (this.tabIndex == 2) {
            for (i = 0; i < actor.items.size(); i++) {
                short[] itemData = DataLoader.getItemData(((Integer)actor.items.elementAt(i)).intValue(), 1);
                if (itemData[10] == 2)
                    this.filteredItems.addElement(actor.items.elementAt(i));
            }
        } else if (this.tabIndex == 3) {
            for (i = 0; i < actor.items.size(); i++) {
                short[] itemData = DataLoader.getItemData(((Integer)actor.items.elementAt(i)).intValue(), 1);
                if (itemData[10] == 3)
                    this.filteredItems.addElement(actor.items.elementAt(i));
            }
        } else if (this.tabIndex == 4) {
            for (i = 0; i < actor.items.size(); i++) {
                short[] itemData = DataLoader.getItemData(((Integer)actor.items.elementAt(i)).intValue(), 1);
                if (itemData[10] == 4)
                    this.filteredItems.addElement(actor.items.elementAt(i));
            }
        }
    }


    /**
     * Draws the status bars and level. When isReady is also set, it draws the skill panel,
     * soft-key sprites, direction pad and buttons, each pad part showing its pressed frame while
     * its key is down.
     */
    private void drawHud(Graphics g){
        Actor actor = (Actor)actors.elementAt(0);
        int level = actor.getStat(9, false);
        int baseX = 0;
        int baseY = 0;
        // The status block starts one soft-key sprite width in from the left edge.
        baseX += MainCanvas.spriteW;
        if(inputEnabled) {
            // Each digit is one tenth of the strip's width.
            g.setClip(baseX, baseY, UiLayout.sScreenW, UiLayout.sScreenH);
            g.drawImage(iconImages[0], baseX + 0, baseY + 0, Graphics.TOP | Graphics.LEFT);
            DrawUtil.drawNumber(g, iconImages[11], level, baseX + 62, baseY + 8, iconImages[11].getWidth() / 10, iconImages[11].getHeight(), Graphics.TOP | Graphics.HCENTER);
            // Bars are clipped to a whole-percent share of their image width. Stats 0 and 1 use
            // the true form over the false form, and stat 7 uses the level cap.
            g.setClip(baseX + 80, baseY + 15, actor.getStat(0, true) * 100 / actor.getStat(0, false) * iconImages[3].getWidth() / 100, iconImages[3].getHeight());
            g.drawImage(iconImages[3], baseX + 80, baseY + 14, Graphics.TOP | Graphics.LEFT);
            g.setClip(baseX + 80, baseY + 24, actor.getStat(1, true) * 100 / actor.getStat(1, false) * iconImages[4].getWidth() / 100, iconImages[4].getHeight());
            g.drawImage(iconImages[4], baseX + 80, baseY + 22, Graphics.TOP | Graphics.LEFT);
            // When the level equals sMaxLevel or more, it reads the cap one index lower, so the
            // cap index stays one below the level there.
            int capIndex = level < UiLayout.sMaxLevel ? level : level - 1;
            g.setClip(baseX + 70, baseY + 32, actor.getStat(7, false) * 100 / UiLayout.levelCaps[capIndex] * iconImages[5].getWidth() / 100, iconImages[5].getHeight());
            g.drawImage(iconImages[5], baseX + 70, baseY + 32, Graphics.TOP | Graphics.LEFT);
            if (isReady&&inputEnabled) {
                g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                g.drawImage(this.panelImage, panelX + 0, panelY + 0, Graphics.TOP | Graphics.LEFT);
                // A gauge fills to gauges[i] out of its slotted card's cost, through a per-mille
                // step. For example, a gauge of 30 with cost 120 is 250 per mille, or 12 pixels of
                // a 48-pixel image. A slot without a skill draws the gauge image whole.
                if (actor.slotIds[0] != -1 && actor.skills[actor.slotIds[0]] != 0) {
                    CardInfo cardInfo = DataLoader.getCard(actor.skills[actor.slotIds[0]]);
                    int fillHeight = actor.gauges[0] * 1000 / cardInfo.cost * this.gaugeHeight / 1000;
                    g.setClip(panelX + this.gaugeOffsetX, panelY + this.gaugeOffsetY, this.gaugeWidth, fillHeight);
                    g.drawImage(this.gaugeImage, panelX + this.gaugeOffsetX, panelY + this.gaugeOffsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                    g.drawImage(this.gaugeImage, panelX + this.gaugeOffsetX, panelY + this.gaugeOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                if (actor.slotIds[1] != -1 && actor.skills[actor.slotIds[1]] != 0) {
                    CardInfo cardInfo = DataLoader.getCard(actor.skills[actor.slotIds[1]]);
                    int fillHeight = actor.gauges[1] * 1000 / cardInfo.cost * this.gaugeHeight / 1000;
                    g.setClip(panelX + 0, panelY + this.gaugeOffsetY2, this.gaugeWidth, fillHeight);
                    g.drawImage(this.gaugeImage, panelX + 0, panelY + this.gaugeOffsetY2, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                    g.drawImage(this.gaugeImage, panelX + 0, panelY + this.gaugeOffsetY2, Graphics.TOP | Graphics.LEFT);
                }
                if (actor.slotIds[2] != -1 && actor.skills[actor.slotIds[2]] != 0) {
                    CardInfo cardInfo = DataLoader.getCard(actor.skills[actor.slotIds[2]]);
                    int fillHeight = actor.gauges[2] * 1000 / cardInfo.cost * this.gaugeHeight / 1000;
                    g.setClip(panelX + this.gaugeOffsetX3, panelY + 0, this.gaugeWidth, fillHeight);
                    g.drawImage(this.gaugeImage, panelX + this.gaugeOffsetX3, panelY + 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                    g.drawImage(this.gaugeImage, panelX + this.gaugeOffsetX3, panelY + 0, Graphics.TOP | Graphics.LEFT);
                }
                if (actor.slotIds[3] != -1 && actor.skills[actor.slotIds[3]] != 0) {
                    CardInfo cardInfo = DataLoader.getCard(actor.skills[actor.slotIds[3]]);
                    int fillHeight = actor.gauges[3] * 1000 / cardInfo.cost * this.gaugeHeight / 1000;
                    g.setClip(panelX + this.closeOffsetX, panelY + this.closeOffsetY, this.gaugeWidth, fillHeight);
                    g.drawImage(this.gaugeImage, panelX + this.closeOffsetX, panelY + this.closeOffsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                    g.drawImage(this.gaugeImage, panelX + this.closeOffsetX, panelY + this.closeOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                // The soft-key sprites depend on state: one pair for menu page 7, another for the
                // other menu pages, and in play the right sprite gets mode 0.
                MainCanvas.drawSprite(g, (this.menuState == 1) ? ((this.menuPage == 7) ? MainCanvas.MODE_1 : MainCanvas.MODE_3) : MainCanvas.MODE_5, 0, 0);
                MainCanvas.drawSprite(g, (this.menuState == 1) ? ((this.menuPage == 7) ? MainCanvas.MODE_2 : MainCanvas.MODE_4) : 0, UiLayout.sScreenW - MainCanvas.spriteW, 0);
                g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                g.drawImage(this.hudFrameImage, this.hudX + 0, this.hudY + 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(upArrowX, upArrowY, arrowWidth, arrowHeight);
                // A pressed key shifts its strip two frames along: up shows frame 0 or 2, down 1
                // or 3, and left and right do the same on the slot strip.
                g.drawImage(this.arrowImage, upArrowX - arrowWidth * (InputState.isPressed(InputState.UP) ? 2 : 0), upArrowY + 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(downArrowX, downArrowY, arrowWidth, arrowHeight);
                g.drawImage(this.arrowImage, downArrowX - arrowWidth * (InputState.isPressed(InputState.DOWN) ? 3 : 1), downArrowY + 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(this.leftSlotX, this.leftSlotY, this.slotWidth, this.slotHeight);
                g.drawImage(this.slotImage, this.leftSlotX - this.slotWidth * (InputState.isPressed(InputState.LEFT) ? 2 : 0), this.leftSlotY + 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(this.rightSlotX, this.rightSlotY, this.slotWidth, this.slotHeight);
                g.drawImage(this.slotImage, this.rightSlotX - this.slotWidth * (InputState.isPressed(InputState.RIGHT) ? 3 : 1), this.rightSlotY + 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
                g.drawImage(this.buttonAImage, this.buttonAX, this.buttonAY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.buttonBImage, this.buttonBX, this.buttonBY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.buttonCImage, this.buttonCX, this.buttonCY, Graphics.TOP | Graphics.LEFT);
                // Button B shows specialCharges as digits.
                DrawUtil.drawNumber(g, iconImages[11], actor.specialCharges, this.buttonBX + 8, this.buttonBY + 4, iconImages[11].getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    /**
     * slot is 1-based. It indexes saveSlotLabels and is also the record id in the
     * "record" store. Both try blocks swallow every exception and the method returns true either
     * way, so the label can change even when the slot is not written.
     */
    public final boolean saveGame(int slot) {
        try {
            // The label is the save time in GMT+8: year/month/day, two spaces, then hour:minute,
            // with only the minute zero-padded; for example, hour 9 and minute 5 give 9:05.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String label = "";
            if (minute >= 10)
                label = label + minute;
            else
                label = label + "0" + minute;
            label = "" + year + "/" + month + "/" + day + "  " + hour + ":" + label;
            this.saveSlotLabels[slot - 1] = label;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Both labels are written to record 1 of RmsDateInfo; the record is added first when
            // the store is empty.
            for (byte i = 0; i < this.saveSlotLabels.length; i++)
                dataOutputStream.writeUTF(this.saveSlotLabels[i]);
            byte[] labelBytes = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("RmsDateInfo", true);
            if (recordStore.getNumRecords() <= 0)
                recordStore.addRecord(labelBytes, 0, labelBytes.length);
            recordStore.setRecord(1, labelBytes, 0, labelBytes.length);
            recordStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
        }
        Actor actor = (Actor)actors.elementAt(0);
        byte[] recordBytes = null;
        try {
            // The field order here must match loadGame's reads. setRecord replaces an existing
            // record, so the slot's record has to exist already for the write to land.
            RecordStore recordStore = RecordStore.openRecordStore("record", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            Screen.context.hud.save(dataOutputStream);
            DataLoader.save(dataOutputStream);
            dataOutputStream.writeInt(sceneStart[0]);
            dataOutputStream.writeInt(actor.typeId);
            dataOutputStream.writeUTF(actor.name);
            actor.save(dataOutputStream);
            if (this.cooldowns == null) {
                dataOutputStream.writeInt(0);
            } else {
                dataOutputStream.writeInt(this.cooldowns.length);
                for (byte i = 0; i < this.cooldowns.length; i++)
                    dataOutputStream.writeShort(this.cooldowns[i]);
            }
            for (byte i = 0; i < achievementCounters.length; i++)
                dataOutputStream.writeShort(achievementCounters[i]);
            // A null shop row is written as length -1, so row lengths must stay within 0 to 127 to
            // fit the byte.
            for (byte i = 0; i < this.shopItems.length; i++) {
                if (this.shopItems[i] != null) {
                    dataOutputStream.writeByte(this.shopItems[i].length);
                    for (byte j = 0; j < this.shopItems[i].length; j++)
                        dataOutputStream.writeShort(this.shopItems[i][j]);
                } else {
                    dataOutputStream.writeByte(-1);
                }
            }
            AudioPlayer audioPlayer = Screen.context.audioPlayer;
            dataOutputStream.writeInt(audioPlayer.track);
            dataOutputStream.writeInt(audioPlayer.loopCount);
            dataOutputStream.writeBoolean(Settings.musicOn);
            dataOutputStream.writeBoolean(Settings.vibrationOn);
            recordBytes = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(slot, recordBytes, 0, recordBytes.length);
            dataOutputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        return true;
    }

	/**
	 * Loads the saved scene in the given slot of the "record" store, clearing all current actors,
	 * regions and hud state first. Returns false when the record is null or has 4 bytes or fewer,
	 * or when loading throws (a missing scene file, a cut record).
	 */
	public final boolean loadGame(int slot) {
		// The screen flags and timer are reset before anything is read, so even a failed load
		// leaves them reset.
		this.drawEnabled = false;
		this.paused = false;
		isReady = true;
		inputEnabled = true;
		regionCheckPending = false;
		GameState.timerSeconds[0] = 0;

		int index = 0;
		String scenePath;

		try {
			// Unlike onHide, every actor is released, the player included, and allItems is
			// emptied, because the player is rebuilt from the save.
			for (; index < actors.size(); index++) {
				((Actor) actors.elementAt(index)).release();
			}

			actors.removeAllElements();
			this.drawList.removeAllElements();
			this.effects.removeAllElements();
			this.itemList.removeAllElements();
			this.projectiles.removeAllElements();
			this.skillEffects.removeAllElements();
			allItems.removeAllElements();
			this.drops.removeAllElements();
			this.menuState = 0;
			this.menuPage = 0;
			Screen.context.hud.clear();
			Screen.context.hud.reset();
			this.drawEnabled = false;
			RecordStore store = RecordStore.openRecordStore("record", false);
			byte[] record;
			if ((record = store.getRecord(slot)) == null) { store.closeRecordStore(); return false; }

			ByteArrayInputStream bytes;
			// A record of 4 bytes or fewer is treated as empty.
			if ((bytes = new ByteArrayInputStream(record)).available() <= 4) {
				store.closeRecordStore();
				return false;
			}
			// Reads must follow the save's write order exactly: hud, tables, scene id, player
			// type, name and state, cooldowns, nine column widths, three layers, track, loop
			// count, music flag, vibration flag. Any shift misreads everything after it.
			DataInputStream in = new DataInputStream(bytes);
			Screen.context.hud.readFrom(in);
			DataLoader.readTables(in);
			sceneStart[0] = in.readInt();
			scenePath = new StringBuffer().append("/scene/").append(sceneStart[0]).append(".sce").toString();
			this.sceneReader = new CursorState();
			if (!this.sceneReader.open(scenePath)) {
				throw new Exception(new StringBuffer().append("加载场景错误,").append(sceneStart[0]).append("号场景打开失败。").toString());
			}
			
			// The scene file is read exactly as onShow reads it.
			short mapImageId = this.sceneReader.readShort();
			short mapDataId = this.sceneReader.readShort();
			this.sceneReader.skipValue();
			this.sceneType = this.sceneReader.readByte();
			this.sceneReader.readByte();
			String[][] tileTable = this.sceneReader.readStringTable();
			byte count = this.sceneReader.readByte();
			byte kind;
			byte visibleFlag;
			int typeIndex;
			short x, y;
			String name;
			short layer;
			short actorId;
			int respawnDelay;
			short initialState;
			for (index = 0; index < count; index++) {
				kind = this.sceneReader.readByte();
				x = this.sceneReader.readShort();
				y = this.sceneReader.readShort();
				String[][] talkScript = this.sceneReader.readStringTable();
				name = this.sceneReader.readString();
				short facing = this.sceneReader.readByte();
				layer = this.sceneReader.readByte();
				actorId = this.sceneReader.readShort();
				String controller = this.sceneReader.readString();
				String[][] defeatScript = this.sceneReader.readStringTable();
				visibleFlag = this.sceneReader.readByte();
				respawnDelay = this.sceneReader.readInt();
				initialState = this.sceneReader.readShort();
				Actor actor = new Actor(Screen.context, kind, 
						name, x, y, 
						facing, layer, actorId,
						controller, this.tracker, 
						talkScript, defeatScript, 
						visibleFlag == 1,
						respawnDelay, initialState);
				// getQuestMarker must return 0 to 4 to index markerStages. A -1 entry means the
				// actor gets no effect.
				typeIndex = DataLoader.getQuestMarker(sceneStart[0], kind);
				actor.effectType = markerStages[typeIndex];
				if (markerStages[typeIndex] != -1) {
					actor.effectFrame = 0;
					// markerSprite must be set whenever a mapped type is not -1.
					actor.effectFrameCount = markerSprite.frameCount(markerStages[typeIndex]);
					actor.hasEffect = true;
				}
				actors.addElement(actor);
			}

			count = this.sceneReader.readByte();

			for (index = 0; index < count; index++) {
				Region region;
				(region = new Region()).layer = this.sceneReader.readByte();
				region.kind = this.sceneReader.readByte();
				region.left = this.sceneReader.readShort();
				region.top = this.sceneReader.readShort();
				region.right = (short) (region.left + this.sceneReader.readShort());
				region.bottom = (short) (region.top + this.sceneReader.readShort());
				region.script = this.sceneReader.readStringTable();
				this.itemList.addElement(region);
			}

			count = this.sceneReader.readByte();
			byte flag, var, value;
			for (index = 0; index < count; index++) {
				flag = this.sceneReader.readByte();
				var = this.sceneReader.readByte();
				value = this.sceneReader.readByte();
				String[][] script = this.sceneReader.readStringTable();
				// The stream holds flag, var, value, but addTrigger receives them as flag,
				// value, var.
				Screen.context.hud.addTrigger(flag, value, var, script);
			}
			this.sceneReader.close();
			String imagePath = new StringBuffer().append("/map/").append(mapImageId).append(".png").toString();
			String dataPath = new StringBuffer().append("/map/").append(mapDataId).append(".map").toString();
			Screen.context.level.load(imagePath, dataPath);
			if (tileTable != null){
				Screen.context.hud.execute(tileTable, false);
				for (index = 0; index < tileTable.length; ++index){
					tileTable[index] = null;
				}
			}

			// The player is built at 0, 0 with controller "manual", no scripts and respawnDelay
			// -1, and load then reads its saved state.
			int playerType = in.readInt();
			String playerName = in.readUTF();
			Actor player;
			(player = new Actor(Screen.context, playerType, playerName, 0, 0, (short) 0, (short) 0, (short) 0, "manual",
					this.tracker, null, null, true, -1, 0)).load(in);
			// A saved var other than -1 is restored through setVar with the key "-1".
			if (player.savedVar != -1) {
				player.setVar("-1", new StringBuffer().append("").append(player.savedVar).toString());
			}
			allItems.addElement(player);
			// allItems holds just the new player here, so the player goes to index 0 of actors.
			if (allItems.size() > 0) {
				actors.insertElementAt(allItems.elementAt(0), 0);
				ActorTracker.setTarget((Actor) allItems.elementAt(0));
			}

			// Center the view on the player, clamped to the map bounds
			int scrollX = 0;
			int scrollY = 0;
			if (player.getX() > UiLayout.sScreenW / 2 && (scrollX = player.getX() - UiLayout.sScreenW / 2)
					> (short) Screen.context.level.mapWidth - UiLayout.sScreenW) {
				scrollX = (short) Screen.context.level.mapWidth - UiLayout.sScreenW;
			}
			if (player.getY() > UiLayout.sScreenH / 2 && (scrollY = player.getY() - UiLayout.sScreenH / 2)
					> (short) Screen.context.level.mapHeight - UiLayout.sScreenH) {
				scrollY = (short) Screen.context.level.mapHeight - UiLayout.sScreenH;
			}
			Screen.context.level.scrollTo(scrollX, scrollY);

			int cooldownCount;
			// A count of 0 leaves cooldowns as they were.
			if ((cooldownCount = in.readInt()) != 0) {
				this.cooldowns = new short[cooldownCount];
				for (index = 0; index < cooldownCount; index++) {
					this.cooldowns[index] = in.readShort();
				}
			}
			for (index = 0; index < achievementCounters.length; index++) {
				achievementCounters[index] = in.readShort();
			}
			for (index = 0; index < this.shopItems.length; index++) {
				byte length;
				// A negative length byte restores a null shop row.
				if ((length = in.readByte()) >= 0) {
					this.shopItems[index] = new short[length];
					for (int cell = 0; cell < this.shopItems[index].length; cell++) {
						this.shopItems[index][cell] = in.readShort();
					}
				} else {
					this.shopItems[index] = null;
				}
			}
			AudioPlayer sound = Screen.context.audioPlayer;
			sound.track = in.readInt();
			sound.loopCount = in.readInt();
			// The saved track starts playing before the music flag is read back.
			sound.play(sound.track, "audio/midi", null, sound.loopCount);
			Settings.musicOn = in.readBoolean();
			Settings.vibrationOn = in.readBoolean();
			in.close();
			store.closeRecordStore();
		} catch (Exception ignored) {
			return false;
		}
		return true;
	}

	/**
	 * Reads both slot labels from record 1 of RmsDateInfo. An empty store leaves the defaults, and
	 * a failed read keeps any labels read before it.
	 */
	public final void loadSaveSlotNames() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("RmsDateInfo", true)).getNumRecords() == 0) {
				store.closeRecordStore();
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
		}

	}

	/**
	 * Each call counts one idle tick. After more than comboTimeout calls without an amount, the
	 * total resets to 0. An amount of -1 only ticks. Any other amount is added and restarts the
	 * idle count. The total is capped at 999.
	 */
	private int accumulateScore(int amount) {
		// Example with comboTimeout 60: after a hit, 61 idle calls keep the count, and the 62nd
		// resets it.
		if (this.idleCounter++ > comboTimeout) {
			this.comboCount = 0;
		}

		if (amount != -1) {
			this.comboCount += amount;
			this.idleCounter = 0;
		}

		if (this.comboCount > 999) {
			this.comboCount = 999;
		}
		return this.comboCount;
	}

	/**
	 * Handles a scene-change command. args[1] to args[4] become the scene id, start x, start y and
	 * start state, and args[0] is not read. The scene's sprite table loads, pending settings
	 * clear, screen UI_1 is shown and the script line resets.
	 */
	public static void runSceneCommand(String[] args) {
		sceneStart[0] = Integer.parseInt(args[1]);
		sceneStart[1] = Integer.parseInt(args[2]);
		sceneStart[2] = Integer.parseInt(args[3]);
		sceneStart[3] = Integer.parseInt(args[4]);
		Screen.context.loadSpriteTable(DataLoader.scenePath(sceneStart[0]));
		Settings.pending.clear();
		Screen.context.uiController.showScreen("UI_1");
		GameState.scriptLine = 0;
	}

	/**
	 * Draws four corner pieces around a width by height box at x, y, pulsing them out and in by
	 * blinkPhase / 2, at most one pixel. Each piece is one quadrant of cornerImage; for example,
	 * for a 26-wide box with 6-wide pieces, the right corners start 20 pixels in.
	 */
	private void drawBlinkingCorners(Graphics graphics, int x, int y, int width,
			int height) {
		if (this.blinkGrowing) {
			if (++this.blinkPhase > 2) {
				this.blinkGrowing = false;
			}
		} else if (--this.blinkPhase < -2) {
			this.blinkGrowing = true;
		}

		int spanX = width - this.cornerWidth;
		int spanY = height - this.cornerHeight;

		int drawX = x - this.blinkPhase / 2;
		int drawY = y - this.blinkPhase / 2;
		graphics.setClip(drawX, drawY, this.cornerWidth, this.cornerHeight);
		graphics.drawImage(this.cornerImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

		drawX = x + this.blinkPhase / 2;
		drawY = y - this.blinkPhase / 2;
		graphics.setClip(drawX + spanX, drawY, this.cornerWidth, this.cornerHeight);
		// Drawing the image one piece width to the left shows its right-hand quadrant inside the
		// clip.
		graphics.drawImage(this.cornerImage, drawX + spanX - this.cornerWidth, drawY, Graphics.TOP | Graphics.LEFT);

		drawX = x - this.blinkPhase / 2;
		drawY = y + this.blinkPhase / 2;
		graphics.setClip(drawX, drawY + spanY, this.cornerWidth, this.cornerHeight);
		graphics.drawImage(this.cornerImage, drawX, drawY + spanY - this.cornerHeight, Graphics.TOP | Graphics.LEFT);

		drawX = x + this.blinkPhase / 2;
		drawY = y + this.blinkPhase / 2;
		graphics.setClip(drawX + spanX, drawY + spanY, this.cornerWidth, this.cornerHeight);
		graphics.drawImage(this.cornerImage, drawX + spanX - this.cornerWidth,
				drawY + spanY - this.cornerHeight, Graphics.TOP | Graphics.LEFT);
	}

	// Strips "\<digit>" markers from the text
	private static String formatName(int textId) {
		// Starts from the item name. Each marker removal is followed by idx--, so the character
		// that moved into the slot is tested too.
		StringBuffer buffer = new StringBuffer(DataLoader.getItemName(textId));

		for (int idx = 0; idx < buffer.length(); idx++) {
			if (buffer.charAt(idx) == '\\' && 0 <= buffer.charAt(idx + 1) - 48 && 9 >= buffer.charAt(idx + 1) - 48) {
				buffer.delete(idx, idx + 2);
				idx--;
			}
		}

		return buffer.toString();
	}

	/**
	 * dead makes this act once. When stat 0 falls to 0 or below with musicOn false, stats 0 and
	 * 1 are reset from their non-current values. Otherwise a payment is started, and on success
	 * sound is saved, muted and state set to 7.
	 */
	private static void refreshTaskState(Actor actor) {
		if (actor.dead) {
			return;
		}
		if (actor.getStat(0, true) <= 0) {
			if (!Settings.musicOn) {
				actor.changeStat(true, false, 0, actor.getStat(0, false));
				actor.changeStat(true, false, 1, actor.getStat(1, false));
				return;
			}

			// Marking the actor dead stops later calls here and hands the player to the revive
			// logic at the top of update.
			actor.dead = true;
			GameState.scriptWait = 0;
			// When startPay starts, sound is saved and switched off, and context state 7 holds
			// update until the prompt ends.
			if (Screen.context.startPay(new String[] { "$30", "6", "0" })) {
				MainCanvas.savedSound = Settings.soundOn;
				Settings.soundOn = false;
				Screen.context.state = 7;
			}
		}

	}

	/**
	 * Starts the payment prompt for action index 0 to 2 by running `30 with its code. update
	 * applies the result from choice on a later frame.
	 */
	private void triggerAction(int index) {
		this.actionIndex2 = index;
		isActionPending = true;
		GameState.scriptWait = 0;
		Screen.context.hud.execute(new String[][] { { "`30", actionCodes[this.actionIndex2], "0" } }, false);
	}

	/**
	 * Turns a tap into key taps, then runs handleInput at once. Taps are ignored while loading.
	 * They go to the overlay or the help scene first, and are dropped while the player is in state
	 * 5 or 7 or while input is off.
	 */
	public final void onPointerPressed(int x, int y) {
		if (Screen.context.loading) {
			return;
		} else if (PointerState.takesInput) {
			Actor player = (Actor)actors.elementAt(0);
			if (!Screen.context.overlay.isHidden()) {
				Screen.context.overlay.pointerPressed(x, y);
				return;
			}

			if (player.state == 5 || player.state == 7) {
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
				// In play, the soft-key zones are 1.5 times the soft-key sprite size, and the pad,
				// buttons, fire square and four gauges each map to a key.
				if (DrawUtil.inRect(x, y, 0, 0, MainCanvas.spriteW * 3 / 2, MainCanvas.spriteH * 3 / 2)) {
					InputState.markTap(InputState.SOFT_LEFT);
					break;
				}
				if (DrawUtil.inRect(x, y,
						UiLayout.sScreenW - MainCanvas.spriteW * 3 / 2, 0,
						MainCanvas.spriteW * 3 / 2, MainCanvas.spriteH * 3 / 2)) {
					InputState.markTap(InputState.SOFT_RIGHT);
					break;
				}

				if (DrawUtil.inRect(x, y, this.buttonCX, this.buttonCY, this.buttonCImage.getWidth(),
						this.buttonCImage.getHeight())) {
					InputState.markTap(InputState.POUND);
				} else if (DrawUtil.inRect(x, y, this.buttonAX, this.buttonAY, this.buttonAImage.getWidth(),
						this.buttonAImage.getHeight())) {
					InputState.markTap(InputState.STAR);
				} else if (DrawUtil.inRect(x, y, this.buttonBX, this.buttonBY, this.buttonBImage.getWidth(),
						this.buttonBImage.getHeight())) {
					InputState.markTap(InputState.NUM_0);
				} else if (DrawUtil.inRect(x, y, 24, 197, 127, 46)) {
					InputState.markTap(InputState.UP);
				} else if (DrawUtil.inRect(x, y, 23, 305, 127, 46)) {
					InputState.markTap(InputState.DOWN);
				} else if (DrawUtil.inRect(x, y, 2, 243, 85, 62)) {
					InputState.markTap(InputState.LEFT);
				} else if (DrawUtil.inRect(x, y, 91, 243, 85, 62)) {
					InputState.markTap(InputState.RIGHT);
				} else if (DrawUtil.inRect(x, y, panelX + panelOffsetX, panelY + panelOffsetY, fireButtonSize,
						fireButtonSize)) {
					InputState.markTap(InputState.FIRE);
				} else if (DrawUtil.inRect(x, y, panelX + gaugeOffsetX, panelY + gaugeOffsetY, gaugeWidth, gaugeHeight)) {
					InputState.markTap(InputState.NUM_1);
				} else if (DrawUtil.inRect(x, y, panelX, panelY + gaugeOffsetY2, gaugeWidth, gaugeHeight)) {
					InputState.markTap(InputState.NUM_3);
				} else if (DrawUtil.inRect(x, y, panelX + gaugeOffsetX3, panelY, gaugeWidth, gaugeHeight)) {
					InputState.markTap(InputState.NUM_7);
				} else if (DrawUtil.inRect(x, y, panelX + closeOffsetX, panelY + closeOffsetY, gaugeWidth,
						gaugeHeight)) {
					InputState.markTap(InputState.NUM_9);
				}
				break;
			case 1:
				// In the menu, the soft-key zones are twice the sprite size, and only the pad and
				// the fire square respond.
				if (DrawUtil.inRect(x, y, 0, 0, MainCanvas.spriteW << 1, MainCanvas.spriteH << 1)) {
					InputState.markTap(InputState.SOFT_LEFT);
					break;
				}

				if (DrawUtil.inRect(x, y, UiLayout.sScreenW - (MainCanvas.spriteW << 1), 0,
						MainCanvas.spriteW << 1, MainCanvas.spriteH << 1)) {
					InputState.markTap(InputState.SOFT_RIGHT);
					break;
				}

				if (DrawUtil.inRect(x, y, 24, 197, 127, 46)) {
					InputState.markTap(InputState.UP);
				} else if (DrawUtil.inRect(x, y, 23, 305, 127, 46)) {
					InputState.markTap(InputState.DOWN);
				} else if (DrawUtil.inRect(x, y, 2, 243, 85, 62)) {
					InputState.markTap(InputState.LEFT);
				} else if (DrawUtil.inRect(x, y, 91, 243, 85, 62)) {
					InputState.markTap(InputState.RIGHT);
				} else if (DrawUtil.inRect(x, y, panelX + panelOffsetX, panelY + panelOffsetY, fireButtonSize,
						fireButtonSize)) {
					InputState.markTap(InputState.FIRE);
				}
				break;
			default:
				break;
			}
			// handleInput runs immediately, so the tap takes effect before the next frame.
			this.handleInput();
		}
	}

	/**
	 * Release ends the input frame and clears the pointer.
	 */
	public final void onPointerReleased(int x, int y) {
		InputState.endFrame();
		InputState.resetPointer();
	}

	// Throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable leaves unchanged. The
		// RuntimeException return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
