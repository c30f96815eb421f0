package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Screen
{
    private static final byte[][] OFFSET_TABLE = {{1, -2}, {1, -2}, {1, -2}, {1, -2}, {0, -2}, {0, -1}, {0, -1}, {-1, -1}, {-1, 0},{0, 0}, {0, 0}};
    public static ScreenBuffer currentMap;
    private static int frameCount;
    private static int cellStep = GameConfig.panelY * 3;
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
    private SceneContext sceneContext = new SceneContext();
    private CursorState dialog = null;
    public byte sceneType = 0;
    public static int[] mapVariables = new int[4];
    public ItemSlot frame = null;
    private Image[][] frameImages = null;
    public Image backgroundImage = null;
    private Image backgroundImage2 = null;
    private Image buttonImageHover = null;
    private Image markerImage = null;
    public short[] cooldowns = null;
    public static int[] counters = new int[9];
    private int idleTicks = 0;
    public int currentIndex = 0;
    private int tickCount = 0;
    public boolean drawEnabled = false;
    public boolean paused = false;
    public boolean visible = true;
    public static int[] selection = new int[3];
    public short[] blockedIds = null;
    public String[] saveSlotNames = {"\u65e0\u5b58\u6863", "\u65e0\u5b58\u6863"};
    RecordList config = null;
    private ScreenBuffer hud = null;
    public ScreenBuffer mainMap = null;
    public static int stepCount = 10;
    private static boolean pendingRefresh;
    private static byte lineHeight = 24;
    public short[][] shortTables = new short[3][];
    private Vector pendingList = new Vector();
    private Image[] glyphImages = null;
    private int animFrame = 0;
    public ScreenBuffer layout = null;
    public static ScreenBuffer activeScreen = null;
    private int menuState = 0;
    public int cameraY = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int startX = 0;
    private int startY = 0;
    private int endX = 0;
    private int endY = 0;
    private int moveStep = 0;
    private int moveTimer = 0;
    private int fadeAlpha = 0;
    private int fadeStep = 0;
    private int shakeX = 0;
    private int shakeY = 0;
    private int flashTimer = 0;
    private int delayTimer = 0;
    private int waitTimer = 0;
    private int centerX = GameConfig.screenWidth / 2;
    private int centerY = GameConfig.screenHeight / 2;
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
    private int cornerWidth;
    private int cornerHeight;
    private Image buttonAImage = null;
    private Image buttonBImage = null;
    private Image buttonCImage = null;
    private int buttonAX = 5;
    private int buttonAY = 140;
    private int buttonBX = 565;
    private int buttonBY = 120;
    private int buttonCX = 5;
    private int buttonCY = 54;
    private Image frameImage2 = null;
    private Image arrowImage = null;
    private Image slotImage = null;
    private int hudX = 16;
    private int hudY = 200;
    private int frameWidth;
    public static int arrowWidth;
    public static int arrowHeight;
    private int slotWidth;
    private int lastKey;
    public static int leftArrowX;
    public static int rightArrowX;
    private int leftSlotX;
    private int rightSlotX;
    public static int arrowY;
    public static int rightArrowY;
    private int leftSlotY;
    private int rightSlotY;
    private Image panelImage;
    public static int panelX = 478;
    public static int panelY = 202;
    public static int panelOffsetX = 60;
    public static int panelOffsetY = 62;
    public static int maxStageCount = 81;
    private int gaugeOffsetX = 8;
    private int gaugeOffsetY = 107;
    private int gaugeOffsetX2 = 46;
    private int gaugeOffsetX3 = 44;
    private int closeOffsetX = 106;
    private int closeOffsetY = 9;
    private int gaugeWidth;
    private int gaugeScale;
    private Image gaugeImage;
    private Image questIcon;
    public static boolean isReady;
    public static boolean inputEnabled;
    public SceneState currentScene = null;
    public static boolean autoPlay = false;
    public static boolean showBackground = true;
    public static int[] entityTypeMap = {-1, 6, 8, 7, -1};
    private boolean blinkUp = false;
    private byte actionPhase = 0;
    public static int choice = 0;
    private static boolean isActionPending = false;
    public static boolean isTransitioning = false;
    private int blinkPhase = 0;
    private boolean blinkUp2 = true;
    private String[] actionCodes = {"2", "4", "5"};
    private int actionIndex2 = 0;

    public BattleScreen() {
        // Any exception silently stops loading, leaving the remaining fields at their defaults and
        // the flags below untouched.
        try {
            config = new RecordList();
            frame = new ItemSlot(Screen.context);
            if (frameImages == null) {
                frameImages = new Image[2][10];
                for (int index = 0; index < frameImages[0].length; index++) {
                    // Both rows are filled with ten digit images, 0.png to 9.png; the second loop
                    // reuses the first row's length because both rows have length 10.
                    frameImages[0][index] = Image.createImage(new StringBuffer().append("/system/number1/").append(index).append(".png").toString());
                }
                for (int index = 0; index < frameImages[0].length; index++) {
                    frameImages[1][index] = Image.createImage(new StringBuffer().append("/system/number2/").append(index).append(".png").toString());
                }
            }
            if (layout == null) {
                layout = new ScreenBuffer("/system/0/0.sp2", "/system/0/0");
                layout.setPosition(centerX, centerY);
            }
            // activeScreen is static, so it is built once and shared by every later instance; the
            // other checks in this constructor always find null on a fresh object.
            if (activeScreen == null) {
                activeScreen = new ScreenBuffer("/system/6/6.sp2", "/system/6/6");
            }
            if (iconImages == null) {
                iconImages = new Image[22];
                for (int index = 0; index < iconImages.length; index++) {
                    iconImages[index] = Image.createImage(new StringBuffer().append("/system/").append(index).append(".png").toString());
                }
            }
            if (glyphImages == null) {
                glyphImages = new Image[5];
                for (int index = 0; index < glyphImages.length; index++) {
                    // Glyphs come from files 101.png to 105.png.
                    glyphImages[index] = Image.createImage(new StringBuffer().append("/system/").append(index + 101).append(".png").toString());
                }
            }
            if (hud == null) {
                hud = new ScreenBuffer("/system/13/13.sp2", "/system/13/13");
            }
            if (mainMap == null) {
                mainMap = new ScreenBuffer("/system/12/12.sp2", "/system/12/12");
            }
            backgroundImage2 = Image.createImage("/system/107.png");
            buttonImageHover = Image.createImage("/system/108.png");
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
            // Half of the image size; e.g. a 40x30 image gives 20 and 15.
            cornerWidth = cornerImage.getWidth() >> 1;
            cornerHeight = cornerImage.getHeight() >> 1;
            buttonAImage = Image.createImage("/system/144.png");
            buttonBImage = Image.createImage("/system/145.png");
            buttonCImage = Image.createImage("/system/150.png");
            frameImage2 = Image.createImage("/system/140.png");
            arrowImage = Image.createImage("/system/141.png");
            slotImage = Image.createImage("/system/142.png");
            frameWidth = frameImage2.getWidth();
            // A quarter of the sheet width; e.g. 96 gives 24.
            arrowWidth = arrowImage.getWidth() >> 2;
            arrowHeight = arrowImage.getHeight();
            slotWidth = slotImage.getWidth() >> 2;
            lastKey = slotImage.getHeight();
            // Both arrows are centred horizontally inside the frame, so their X is the same.
            leftArrowX = hudX + (frameWidth - arrowWidth) / 2;
            rightArrowX = hudX + (frameWidth - arrowWidth) / 2;
            leftSlotX = hudX + 3;
            rightSlotX = hudX + frameWidth - slotWidth - 3;
            arrowY = hudY + 3;
            // The frame's width is also used as its height, so the layout assumes a square frame;
            // the bottom arrow sits 3 pixels above the bottom edge.
            rightArrowY = hudY + frameWidth - arrowHeight - 3;
            // Slots are centred vertically inside the frame and inset 3 pixels from the left and
            // right sides.
            leftSlotY = hudY + (frameWidth - lastKey) / 2;
            rightSlotY = hudY + (frameWidth - lastKey) / 2;
            panelImage = Image.createImage("/system/143.png");
            gaugeImage = Image.createImage("/system/148.png");
            gaugeWidth = gaugeImage.getWidth();
            gaugeScale = gaugeImage.getHeight();
            questIcon = Image.createImage("/system/160.png");
            // These flags are set only after every image above has loaded.
            isReady = true;
            inputEnabled = true;
            Image.createImage("/system/22.png");
            currentMap = new ScreenBuffer("/system/11/11.sp2", "/system/11/11");
            currentMap.setAction(0);
            frameCount = currentMap.getFrameCount(0);
        } catch (Exception e) {
        }
    }

    public final void onShow() {
        try {
            drawEnabled = false;
            paused = false;
            isTransitioning = false;
            menuState = 0;
            cameraY = 0;
            // The script runner is emptied before this scene's triggers are added and its init
            // script runs, so nothing from the previous scene fires here.
            Screen.context.scriptRunner.reset();
            Screen.context.scriptRunner.clear();
            String filename = new StringBuffer().append("/scene/").append(mapVariables[0]).append(
                    ".sce").toString();
            dialog = new CursorState();
            // The scene file is read strictly in sequence, so every read below, including
            // discarded ones, must keep this order and width or all later fields shift.
            if (dialog.open(filename)) {
                short mapImageId = dialog.readShort();
                short mapDataId = dialog.readShort();
                // Skipped only to advance past this field.
                dialog.skipValue();
                sceneType = dialog.readByte();
                // Read and discarded to keep the stream position.
                dialog.readByte();
                String[][] ps = dialog.readStringTable();
                byte localMap = dialog.readByte();
                for (int n2 = 0; n2 < localMap; n2++) {
                    byte mapType = dialog.readByte();
                    short roleId = dialog.readShort();
                    short mid = dialog.readShort();
                    String[][] roadset = dialog.readStringTable();
                    String path = dialog.readString();
                    // A signed byte widened to short, so these factors range from -128 to 127.
                    short attackSpdFactor = (short) dialog.readByte();
                    short hpFactor = (short) dialog.readByte();
                    short numNearbyUnits = dialog.readShort();
                    String name = dialog.readString();
                    String[][] enemyNameAndLevel = dialog.readStringTable();
                    // Only a stored value of exactly 1 counts as true.
                    boolean wall = dialog.readByte() == 1;
                    int r = dialog.readInt();
                    short dropScoreRate = dialog.readShort();
                    InputEvent inputEvent = new InputEvent(Screen.context, mapType, path, roleId, mid,
                            attackSpdFactor, hpFactor, numNearbyUnits, name, frame, roadset, enemyNameAndLevel, wall,
                            r, dropScoreRate);
                    // The returned index must be 0..4 to stay inside entityTypeMap; a -1 entry
                    // means the actor gets no effect animation.
                    int index = DataTable.getEffectIndex(mapVariables[0], mapType);
                    inputEvent.effectType = entityTypeMap[index];
                    if (entityTypeMap[index] != -1) {
                        inputEvent.effectFrame = 0;
                        inputEvent.effectFrameCount = activeScreen.getFrameCount(entityTypeMap[index]);
                        inputEvent.hasEffect = true;
                    }
                    actors.addElement(inputEvent);
                }
                byte npcCount = dialog.readByte();
                for (int n4 = 0; n4 < npcCount; n4++) {
                    Region command;
                    (command = new Region()).type = dialog.readByte();
                    command.kind = dialog.readByte();
                    command.left = dialog.readShort();
                    command.top = dialog.readShort();
                    // The file stores width and height; adding them to left and top turns them
                    // into right and bottom edges.
                    command.right = (short) (command.left + dialog.readShort());
                    command.bottom = (short) (command.top + dialog.readShort());
                    command.script = dialog.readStringTable();
                    itemList.addElement(command);
                }
                byte n5 = dialog.readByte();
                String[][] skillableRegions = null;
                for (int n6 = 0; n6 < n5; n6++) {
                    byte n7 = dialog.readByte();
                    byte n8 = dialog.readByte();
                    byte n9 = dialog.readByte();
                    String[][] id = dialog.readStringTable();
                    // The third byte read is passed as the second argument and the second byte as
                    // the third.
                    Screen.context.scriptRunner.addTrigger(n7, n9, n8, id);
                }
                // Closed before the map loads; nothing further is read from the scene file.
                dialog.close();
                String mapImgPath = new StringBuffer().append("/map/").append(mapImageId).append(".png").toString();
                String mapDatPath = new StringBuffer().append("/map/").append(mapDataId).append(".map").toString();
                Screen.context.gameMap.load(mapImgPath, mapDatPath);
                if (ps != null) {
                    // The scene's init script runs after the map is loaded and before the actor
                    // from allItems is placed.
                    Screen.context.scriptRunner.execute(ps, false);
                    // Drops the references to the rows once they have been executed.
                    for (int n11 = 0; n11 < ps.length; n11++) {
                        ps[n11] = null;
                    }
                }
                // The first element of allItems is moved to the front of actors and reset to the
                // saved start: mapVariables[1] and [2] give the position, [3] the direction.
                if (allItems.size() > 0) {
                    actors.insertElementAt(allItems.elementAt(0), 0);
                    ((InputEvent) allItems.elementAt(0)).setPosition(mapVariables[1], mapVariables[2]);
                    ((InputEvent) allItems.elementAt(0)).setDirection(mapVariables[3]);
                    ((InputEvent) allItems.elementAt(0)).active = true;
                    ((InputEvent) allItems.elementAt(0)).moving = false;
                    ((InputEvent) allItems.elementAt(0)).busy = false;
                    ((InputEvent) allItems.elementAt(0)).targetIndex = -1;
                    ((InputEvent) allItems.elementAt(0)).state = 0;
                    ItemSlot.register((InputEvent) allItems.elementAt(0));
                }
                // Center the view on the start position, clamped to the map bounds
                int b = 0;
                int c = 0;
                // The assignment to b sits inside the condition and only runs when the start X is
                // past half a screen; otherwise b stays 0 (left edge). Example: screen width 240,
                // start X 500, map width 600 gives b = 380, clamped to 600 - 240 = 360.
                if (mapVariables[1] > GameConfig.screenWidth / 2 && (b = mapVariables[1] - GameConfig.screenWidth / 2) > (short) Screen.context.gameMap.width
                        - GameConfig.screenWidth) {
                    b = (short) Screen.context.gameMap.width - GameConfig.screenWidth;
                }
                // Same rule vertically: c stays 0 unless the start Y is past half a screen, and is
                // capped so the view never goes below the map's bottom edge.
                if (mapVariables[2] > GameConfig.screenHeight / 2 && (c = mapVariables[2] - GameConfig.screenHeight / 2) > (short) Screen.context.gameMap.height
                        - GameConfig.screenHeight) {
                    c = (short) Screen.context.gameMap.height - GameConfig.screenHeight;
                }
                Screen.context.gameMap.scrollTo(b, c);
                return;
            }
            // Reached only when the scene file cannot be opened; the message names the failing
            // scene number.
            throw new Exception(new StringBuffer().append("加载场景错误,").append(mapVariables[0]).append("号场景打开失败。").toString());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void onHide() {
        // Starts at 1 so the entry at index 0 is not released: when allItems is non-empty, onShow
        // put its first element there, and that element stays referenced by allItems and is reused
        // by the next scene.
        for (int n = 1; n < actors.size(); n++) {
            ((InputEvent) actors.elementAt(n)).release();
        }
        actors.removeAllElements();
        blocks.removeAllElements();
        effects.removeAllElements();
        itemList.removeAllElements();
        buffs.removeAllElements();
        menuListG.removeAllElements();
        events.removeAllElements();
        actorList.removeAllElements();
        // Resets per-scene state so the next onShow starts from empty lists, no blocked ids and no
        // cooldowns.
        InputState.dispatchDefault();
        Screen.context.hudOverlay.clear();
        idleTicks = 0;
        blockedIds = null;
        cooldowns = null;
        Settings.needsRefresh = true;
        dialog = null;
        System.gc();
    }
}
