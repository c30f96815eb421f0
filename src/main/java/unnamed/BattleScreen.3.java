package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
        implements Screen {

    private static final byte[][] DIRECTIONS = {{
            1, -2
        }, {1, -2}, {
            1, -2
        }, {1, -2}, {
            0, -2
        }, {0, -1}, {
            0, -1
        }, {-1, -1}, {
            -1, 0
        }, {
            0, 0
        }, {
            0, 0
        }
    };
    public static Scene currentMap;
    public static Vector allItems = new Vector();
    public static Vector actors = new Vector();
    private Vector blocks = new Vector();
    private Vector effects = new Vector();
    private Vector buffs = new Vector();
    private Vector menuListG = new Vector();
    private Vector events = new Vector();
    private Vector actorList = new Vector();
    private DrawUtil random = new DrawUtil();
    private Dialog dialog;
    public byte sceneType;
    public static int[] rewardCounts = new int[4];
    public ActorTracker frame;
    public Image backgroundImage;
    private Image backgroundImage2;
    private Image buttonImageHover;
    private Image markerImage;
    public static int[] columnWidths = new int[9];
    public int cameraIndex;
    private int scrollOffset;
    public boolean drawEnabled;
    public boolean paused;
    public boolean firstFrame = true;
    public static int[] flashColor = new int[3];
    MessageLog config;
    public Scene mainMap;
    /**
     * This value also serves as the frame count of the mode-0 icon strip in render.
     */
    public static int frameDelay = 10;
    private static boolean atRootLevel;
    /**
     * Used only to decide whether description text overflows its box. It is not used for laying
     * out rows.
     */
    private static byte lineHeight = 24;
    public short[][] layerData = new short[3][];
    private Vector filteredItems = new Vector();
    private Image[] glyphImages;
    private int scrollOffset2;
    public Scene layout;
    private int menuState;
    private int offsetX;
    private int actionState;
    private int quantity;
    private int detailPhase;
    private int panelState;
    private int entityCursor;
    private int innerCursor;
    private int outerCursor;
    private int tabIndex;
    private int shopTab;
    private int pageOffset;
    private int cursorFrame;
    private int levelIndex;
    private int rewardTab;
    private int itemCursor;
    private int pageIndex;
    /**
     * Computed once, when the screen is created, from the screen size at that moment.
     */
    private int centerX = UiLayout.screenWidth / 2;
    private int centerY = UiLayout.screenHeight / 2;
    private Image[] iconImages;
    private Image bannerImage;
    private Image frameImage;
    private Image barImage;
    private Image cursorImage;
    private Image backgroundImage3;
    private int lastKey;
    private Image questIcon;
    public Overlay currentScene;
    public static boolean showBackground = true;
    /**
     * blinkUp and blinkOffset carry the pointer's bobbing from one frame to the next.
     */
    private boolean blinkUp;
    private byte blinkOffset;

    /**
     * Draws one frame. While an overlay scene is set, only that scene is drawn and everything
     * below is skipped.
     */
    public final void render(Graphics g) {
        if (this.currentScene != null) {
            this.currentScene.render(g);
            return;
        }
        // The first actor is the one whose stats and inventory the menu pages show. actors must
        // hold at least one element, or elementAt throws ArrayIndexOutOfBoundsException.
        Actor currentActor = (Actor) actors.elementAt(0);
        Object pickup = null;

        // The screen is cleared to black first, because the camera layer is skipped when
        // showBackground is false.
        g.setColor(0);
        g.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        if (showBackground) {
            context.camera.render(g, 0);
        }
        for (int i = 0; i < this.events.size(); i++) {
            HudMarker hi = (HudMarker) this.events.elementAt(i);
            // 0xffffffff is -1. The clip is one square of the marker image's width at the marker's
            // screen spot. Drawing the image one width higher shows its second square instead of
            // its first, so kind -1 picks the second frame.
            if (hi.kind == 0xffffffff) {
                // The image width is used for both clip sides, which assumes the marker frames are
                // square.
                g.setClip(hi.x - context.camera.getX(), hi.y - context.camera.getY(), this.markerImage.getWidth(), this.markerImage.getWidth());
                g.drawImage(this.markerImage, hi.x - context.camera.getX(), hi.y - context.camera.getY() - this.markerImage.getWidth(),
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(hi.x - context.camera.getX(), hi.y - context.camera.getY(), this.markerImage.getWidth(), this.markerImage.getWidth());
                g.drawImage(this.markerImage, hi.x - context.camera.getX(), hi.y - context.camera.getY(), Graphics.TOP | Graphics.LEFT);
            }
        }

        // The marker loop leaves a small clip behind. It must be reset before the map layers are
        // drawn, or they would be cut to the last marker.
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);

        // Layer 5 goes down first so that layers 0 to 4 are painted over it.
        drawLayer(g, 5);
        for (int i = 0; i < 5; i++) {
            drawLayer(g, i);
        }
        // The main map keeps drawing each frame until it reports finished. After that the flag is
        // cleared and the map is never drawn again by this method.
        if (this.firstFrame) {
            if (this.mainMap.isFinished()) {
                this.firstFrame = false;
            } else {
                this.mainMap.render(g, context.camera.getX(), context.camera.getY());
            }
        }

        // Map objects take the camera position and draw in world coordinates. The buffs and skills
        // below are drawn without it.
        for (int i = 0; i < this.actorList.size(); i++) {
            ((MapObject) this.actorList.elementAt(i)).render(g, context.camera.getX(), context.camera.getY());
        }

        for (int i = 0; i < this.buffs.size(); i++) {
            ((Buff) this.buffs.elementAt(i)).render(g);
        }

        for (int i = 0; i < this.menuListG.size(); i++) {
            ((Skill) this.menuListG.elementAt(i)).render(g);
        }
        drawEffects(g);
        drawHud(g);
        // The score panel is right-aligned 10 pixels from the screen edge. The value is drawn from
        // a strip of ten equal-width frames, placed 15 pixels left of the panel.
        if (accumulateScore( -1) != 0) {
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.drawImage(this.backgroundImage2, UiLayout.screenWidth - 10, 20, Graphics.TOP | Graphics.RIGHT);
            DrawUtil.drawSpriteFrame(g, this.buttonImageHover,
                    accumulateScore(0xffffffff),
                    UiLayout.screenWidth - 15 - this.backgroundImage2.getWidth(),
                    30, this.buttonImageHover.getWidth() / 10,
                    this.buttonImageHover.getHeight(),
                    Graphics.TOP | Graphics.RIGHT);
        }
        this.config.render(g);

        // When set, this image is centred over the map and HUD but under the menus.
        if (this.backgroundImage != null) {
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.drawImage(this.backgroundImage, UiLayout.screenWidth / 2, UiLayout.screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }

        // With drawing disabled, everything painted so far is covered in black. The menu pages
        // drawn below still appear on top.
        if (!this.drawEnabled) {
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        }
        // menuState 0 draws no menu. State 1 draws a page chosen by the layout mode. State 2 draws
        // only the layout frame.
        switch (this.menuState) {
            case 0:
            default:
                break;

            case 1:

                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                this.layout.render(g, -1, -1);
                // Each page places its pieces through the layout's numbered anchors, offset from
                // the screen centre. The anchor numbers are local to each mode.
                switch (this.layout.getMode()) {
                    case 0:
                        // iconImages[6] is a vertical strip of frameDelay frames. entityCursor
                        // picks both the anchor and the frame, so the entry at anchor n shows
                        // frame n.
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.entityCursor), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.entityCursor), this.iconImages[6].getWidth(), this.iconImages[6].getHeight() / frameDelay);
                        g.drawImage(this.iconImages[6], this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.entityCursor), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.entityCursor) - this.entityCursor * (this.iconImages[6].getHeight() / frameDelay), Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1: {
                        // iconImages[10] is a six-frame title strip. Modes 1 to 6 show frames 0 to
                        // 5 in order.
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0) - 0 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);

                        int currentHP = currentActor.getStat(9, false);
                        int maxHP = currentActor.getStat(0, true);
                        int maxHP2 = currentActor.getStat(0, false);
                        // The percentage is taken first, so the bar moves in whole-percent steps.
                        // For example, 45 of 60 gives 75, and on an 80-pixel bar image that is 60
                        // pixels shown. The divisors maxHP2, maxMP and levelBase must be nonzero,
                        // or the division throws ArithmeticException.
                        int hpBarWidth = (maxHP * 100 / maxHP2) * this.iconImages[13].getWidth() / 100;

                        int currentMP = currentActor.getStat(1, true);
                        int maxMP = currentActor.getStat(1, false);
                        int mpBarWidth = (currentMP * 100 / maxMP) * this.iconImages[14].getWidth() / 100;

                        int currentEXP = currentActor.getStat(7, false);
                        // A value at or above UiLayout.panelTop reads the entry one below itself.
                        // So the value equal to panelTop reads the same entry as the value just
                        // under it.
                        int levelBase = UiLayout.frameBuffer[ (currentHP < UiLayout.panelTop ? currentHP : currentHP - 1)];
                        int lvlBarWidth = (currentEXP * 100 / levelBase) * this.iconImages[15].getWidth() / 100;
                        int bonusATK = 0;
                        int bonusDF = 0;
                        int bonusSP = 0;
                        int bonusINT = 0;
                        int bonusWIS = 0;
                        // Each row of the table is a pair of numeric strings: a bonus kind (1 to
                        // 5) and its value. Unknown kinds are ignored. A later row of the same
                        // kind replaces an earlier one. Non-numeric text throws
                        // NumberFormatException.
                        if (currentActor.equipSlots[4] != -1) {
                            String[][] t = (String[][]) DataLoader.getCell(currentActor.equipSlots[4], 6);
                            for (int i = 0; i < t.length; i++) {
                                switch (Integer.parseInt(t[i][0])) {
                                    case 1:
                                        bonusATK = Integer.parseInt(t[i][1]);
                                        break;
                                    case 2:
                                        bonusDF = Integer.parseInt(t[i][1]);
                                        break;
                                    case 3:
                                        bonusSP = Integer.parseInt(t[i][1]);
                                        break;
                                    case 4:
                                        bonusINT = Integer.parseInt(t[i][1]);
                                        break;
                                    case 5:
                                        bonusWIS = Integer.parseInt(t[i][1]);
                                        break;
                                }
                            }
                        }
                        // ATK and DF bonuses are percentages, while SP, INT and WIS bonuses are
                        // added as flat values. For example, a base of 40 with a bonus of 25 shows
                        // 40 * 125 / 100 = 50.
                        int displayATK = currentActor.getStat(2, false) * (bonusATK + 100) / 100;
                        int displayDF = currentActor.getStat(3, false) * (bonusDF + 100) / 100;
                        int displaySP = currentActor.getStat(6, false) + bonusSP;
                        int displayLevel = currentActor.level;
                        int displayINT = currentActor.getStat(4, false) + bonusINT;
                        int displayWIS = currentActor.getStat(5, false) + bonusWIS;
                        int headIcon = 0;
                        if ((headIcon = currentActor.equipSlots[4]) != -1) {
                            int bannerFrame = ((Integer) DataLoader.getCell(headIcon, 3)).intValue();
                            // bannerImage holds nine frames, and the table value is 1-based. A
                            // value of 1 shows the top frame.
                            g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 3), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 3), this.bannerImage.getWidth(), this.bannerImage.getHeight() / 9);
                            g.drawImage(this.bannerImage, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 3), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 3) - this.bannerImage.getHeight() / 9 * (bannerFrame - 1), Graphics.TOP | Graphics.LEFT);
                        }
                        // Numbers are drawn from iconImages[11], a strip of ten equal-width
                        // frames.
                        DrawUtil.drawSpriteFrame(g, this.iconImages[11], currentHP, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 2), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 2), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 5), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 5), hpBarWidth, this.iconImages[13].getHeight());
                        g.drawImage(this.iconImages[13], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 5), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 5), Graphics.TOP | Graphics.LEFT);
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 7), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 7), mpBarWidth, this.iconImages[14].getHeight());
                        g.drawImage(this.iconImages[14], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 7), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 7), Graphics.TOP | Graphics.LEFT);
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 9), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 9), lvlBarWidth, this.iconImages[15].getHeight());
                        g.drawImage(this.iconImages[15], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 9), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 9), Graphics.TOP | Graphics.LEFT);
                        // drawBar is given the bar image split into eleven equal-width frames,
                        // along with the value and its maximum.
                        DrawUtil.drawBar(g, this.iconImages[16], maxHP, maxHP2, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 4), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 4), this.iconImages[16].getWidth() / 11, this.iconImages[16].getHeight());
                        DrawUtil.drawBar(g, this.iconImages[16], currentMP, maxMP, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 6), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 6), this.iconImages[16].getWidth() / 11, this.iconImages[16].getHeight());
                        DrawUtil.drawBar(g, this.iconImages[16], currentEXP, levelBase, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 8), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 8), this.iconImages[16].getWidth() / 11, this.iconImages[16].getHeight());
                        DrawUtil.drawSpriteFrame(g, this.iconImages[11], displayATK, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 10), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 10), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawSpriteFrame(g, this.iconImages[11], displayDF, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 11), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 11), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawSpriteFrame(g, this.iconImages[11], displaySP, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 12), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 12), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawSpriteFrame(g, this.iconImages[11], displayLevel, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 13), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 13), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawSpriteFrame(g, this.iconImages[11], displayINT, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 14), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 14), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawSpriteFrame(g, this.iconImages[11], displayWIS, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 15), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 15), this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawSpriteFrame(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.offsetX(this.layout.frameIndex(), 16), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 16), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    case 2: {
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0) - 1 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);

                        DrawUtil.drawSpriteFrame(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.offsetX(this.layout.frameIndex(), 34), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 34), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                        if (!atRootLevel) {
                            g.drawImage(this.iconImages[7], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 4 + this.innerCursor), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 4 + this.innerCursor), Graphics.TOP | Graphics.LEFT);
                            // bob the pointer icon up and down between -4 and 0
                            if (this.blinkUp) {
                                // The offset moves one pixel per frame. Because the check comes
                                // after the step, it turns at -5 going up and at 0 going down. On
                                // the very first frame it starts from 0 downward and reaches 1.
                                if (--this.blinkOffset < -4) {
                                    this.blinkUp = false;
                                }
                            } else if (++this.blinkOffset >= 0) {
                                this.blinkUp = true;
                            }
                            g.drawImage(this.questIcon, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 4 + this.innerCursor) + this.iconImages[7].getWidth() / 2, this.centerY + this.layout.offsetY(this.layout.frameIndex(), 4 + this.innerCursor) + this.blinkOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                        // The item under the cursor is loaded even at root level, where it is only
                        // used if the option menu is open.
                        CardInfo item = DataLoader.loadCard(currentActor.inventory[this.innerCursor + this.outerCursor]);
                        // Three slots are visible, starting at outerCursor. An entry of 0 or less
                        // is drawn as an empty dark box over that slot's clip region.
                        for (int i = 0; i < 3; i++) {
                            if (currentActor.inventory[this.outerCursor + i] <= 0) {
                                g.setColor(0x141C14);
                                g.fillRect(this.centerX + this.layout.clipX(this.layout.frameIndex(), i + 2), this.centerY + this.layout.clipY(this.layout.frameIndex(), i + 2), this.layout.clipWidth(this.layout.frameIndex(), i + 2), this.layout.clipHeight(this.layout.frameIndex(), i + 2));
                            } else {
                                CardInfo slotItem = DataLoader.loadCard(currentActor.inventory[i + this.outerCursor]);
                                int count = slotItem.count;
                                int yOffset = slotItem.yOffset;
                                g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 1), this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 1), this.iconImages[19].getWidth(), this.iconImages[19].getWidth());
                                g.drawImage(this.iconImages[19], this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 1), this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 1) - yOffset * this.iconImages[19].getWidth(), Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                                // Each slot reserves nine anchors for its count marks, starting at
                                // 7 + i * 9. A count above 9 would draw into the next slot's
                                // marks.
                                for (int k = 0; k < count; k++) {
                                    g.drawImage(this.iconImages[20], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 7 + i * 9 + k), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 7 + i * 9 + k), Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                        }
                        int currentInventory = this.centerX + this.layout.clipX(this.layout.frameIndex(), 0);
                        int nowInventory = this.centerY + this.layout.clipY(this.layout.frameIndex(), 0);
                        int nowH2 = this.layout.clipWidth(this.layout.frameIndex(), 0);
                        int nowW = this.layout.clipHeight(this.layout.frameIndex(), 0);
                        int nowTotal2 = nowH2 / UiLayout.charWidth;
                        String nowDisplay2;
                        if (!atRootLevel && (nowDisplay2 = item.name + item.description) != null) {
                            // Ceiling division gives the number of rows the text needs. For
                            // example, 25 characters at 12 per row gives 3 rows. nowTotal2 must be
                            // at least 1, or the modulo throws ArithmeticException.
                            int lineCount = nowDisplay2.length() % nowTotal2 == 0 ? nowDisplay2.length() / nowTotal2 : nowDisplay2.length() / nowTotal2 + 1;
                            // The fit test divides by this class's lineHeight (24), while the rows
                            // below are laid out with UiLayout.lineHeight. When the text is taller
                            // than the box, scrollOffset2 grows by one pixel per frame. Once it
                            // passes the full text height, it jumps to minus the box height, so
                            // the text re-enters from the bottom edge.
                            if (lineCount > nowW / lineHeight) {
                                if (this.scrollOffset2++ > lineCount * lineHeight) {
                                    this.scrollOffset2 = -nowW;
                                }
                            } else {
                                this.scrollOffset2 = 0;
                            }
                            g.setColor(0xffffff);
                            g.setClip(currentInventory, nowInventory, nowH2, nowW);
                            for (int i = 0; i < nowDisplay2.length(); i++) {
                                // "\d" switches the text colour to palette entry d
                                if (nowDisplay2.charAt(i) == '\\' && 0 <= nowDisplay2.charAt(i + 1) - 48 && 9 >= nowDisplay2.charAt(i + 1) - 48) {
                                    g.setColor(UiLayout.palette[nowDisplay2.charAt(i + 1) - 48]);
                                    i += 2;
                                }

                                // Characters sit on a fixed grid: column i % nowTotal2 and row i /
                                // nowTotal2, shifted up by the scroll offset. With 12 per row,
                                // character 14 lands in column 2 of row 1.
                                g.drawChar(nowDisplay2.charAt(i), currentInventory + i % nowTotal2 * UiLayout.charWidth, nowInventory + i / nowTotal2 *
                                        UiLayout.lineHeight - this.scrollOffset2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (this.panelState == 1) {
                            drawOptionMenu(g, item.iconIndex, 10, new int[] {2, 5}, this.cursorFrame);
                        }

                        // This counts the leading nonzero entries among the first four, stopping
                        // at the first zero. The scroll bar appears only when all four are filled.
                        int currentPlayerCount = 0;
                        for (int i = 0; i < 4; i++) {
                            if (currentActor.inventory[i] != 0) {
                                currentPlayerCount++;
                                continue;
                            }
                            break;
                        }
                        if (currentPlayerCount > 3) {
                            int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 1);
                            int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 1);
                            int w = this.layout.clipWidth(this.layout.frameIndex(), 1);
                            int h = this.layout.clipHeight(this.layout.frameIndex(), 1);
                            g.setClip(x, y, w, h);
                            drawScrollBar(g, x + w / 2, y, y + h, currentPlayerCount - 1, this.scrollOffset);
                        }
                        break;
                    }

                    case 3:
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0) - 2 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        // The last equipment slot is left out of this row of icons. Slot i draws
                        // at anchor i + 6.
                        for (int i = 0; i < currentActor.equipSlots.length - 1; i++) {
                            if (currentActor.equipSlots[i] != -1) {
                                int currentEquip = currentActor.equipSlots[i];
                                // Entry 10 of the row picks which glyph image to use, and entry 0
                                // picks the square frame inside it.
                                short iconFrames = ((short[]) DataLoader.getShortRow(currentEquip, 1))[10];
                                short horizontalIndex = ((short[]) DataLoader.getShortRow(currentEquip, 1))[0];
                                g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 6) + 1, this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 6) + 1, this.glyphImages[iconFrames].getWidth(), this.glyphImages[iconFrames].getWidth());
                                g.drawImage(this.glyphImages[iconFrames], this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 6) + 1, this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 6) + 1 - horizontalIndex * this.glyphImages[iconFrames].getWidth(), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // The grid shows up to 15 entries, five per row, at anchors 9 to 23.
                        // pageIndex scrolls by rows, so pageIndex 2 shows entries 10 to 24.
                        for (int i = 0; i < 15 && i + this.pageIndex * 5 < this.filteredItems.size(); i++) {
                            int currentItem = ((Integer) this.filteredItems.elementAt(i + this.pageIndex * 5)).intValue();
                            short select = ((short[]) DataLoader.getShortRow(currentItem, 1))[10];
                            short verticalIndex = ((short[]) DataLoader.getShortRow(currentItem, 1))[0];
                            g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 9) + 1, this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 9) + 1, this.glyphImages[select].getWidth(), this.glyphImages[select].getWidth());
                            g.drawImage(this.glyphImages[select], this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 9) + 1, this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 9) + 1 - verticalIndex * this.glyphImages[select].getWidth(), Graphics.TOP | Graphics.LEFT);
                            DrawUtil.drawSpriteFrame(g, this.iconImages[11], DataLoader.getIconIndex(currentItem), this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 9) + 19, this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 9) + 13, this.iconImages[11].getWidth() / 10, this.iconImages[11].getHeight(), Graphics.TOP | Graphics.RIGHT);
                        }

                        if (!atRootLevel) {
                            // iconImages[8] holds five frames, and tab n shows frame n.
                            g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.tabIndex + 1), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.tabIndex + 1), this.iconImages[8].getWidth(), this.iconImages[8].getHeight() / 5);
                            g.drawImage(this.iconImages[8], this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.tabIndex + 1), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.tabIndex + 1) - this.tabIndex * (this.iconImages[8].getHeight() / 5), Graphics.TOP | Graphics.LEFT);
                            if (this.actionState == 0) {
                                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                                // Tabs 0 to 2 highlight the matching equipment slot at anchors 6
                                // to 8. Tab 3 has no slot to highlight.
                                switch (this.tabIndex) {
                                    case 0:
                                        drawBlinkingCorners(g, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 6), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 6), 26, 26);
                                        break;

                                    case 1:
                                        drawBlinkingCorners(g, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 7), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 7), 26, 26);
                                        break;

                                    case 2:
                                        drawBlinkingCorners(g, this.centerX + this.layout.offsetX(this.layout.frameIndex(), 8), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 8), 26, 26);
                                        break;
                                    default:
                                }
                                // equipSlots[tabIndex] is read before tabIndex < 3 is tested.
                                // tabIndex must therefore always be a valid index into equipSlots,
                                // even when it is 3 or more.
                                if (currentActor.equipSlots[this.tabIndex] != -1 && this.tabIndex < 3) {
                                    int currentEquip = currentActor.equipSlots[this.tabIndex];
                                    int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 0);
                                    int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 0);
                                    int w = this.layout.clipWidth(this.layout.frameIndex(), 0);
                                    int h = this.layout.clipHeight(this.layout.frameIndex(), 0);
                                    int maxSlots = w / UiLayout.charWidth;
                                    String text = null;
                                    text = DataLoader.getPrefix(currentEquip) + DataLoader.getSuffix(currentEquip);
                                    if (text != null) {
                                        int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                        if (total > h / lineHeight) {
                                            if (this.scrollOffset2++ > total * lineHeight) {
                                                this.scrollOffset2 = -h;
                                            }
                                        } else {
                                            this.scrollOffset2 = 0;
                                        }
                                        g.setColor(0xffffff);
                                        g.setClip(x, y, w, h);
                                        for (int i = 0; i < text.length(); i++) {
                                            if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                                g.setColor(UiLayout.palette[text.charAt(i + 1) - 48]);
                                                i += 2;
                                            }
                                            g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.charWidth, y + i / maxSlots * UiLayout.lineHeight - this.scrollOffset2, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                            }
                        }

                        if (this.actionState == 2 || this.actionState == 3 || this.actionState == 4) {
                            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                            drawBlinkingCorners(g, this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.itemCursor + 9), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.itemCursor + 9), 26, 26);
                            if (this.itemCursor + this.pageIndex * 5 < this.filteredItems.size()) {
                                int currentItem = ((Integer) this.filteredItems.elementAt(this.itemCursor + this.pageIndex * 5)).intValue();
                                int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 0);
                                int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 0);
                                int w = this.layout.clipWidth(this.layout.frameIndex(), 0);
                                int h = this.layout.clipHeight(this.layout.frameIndex(), 0);
                                int maxSlots = w / UiLayout.charWidth;
                                String text = null;
                                text = DataLoader.getPrefix(currentItem) + DataLoader.getSuffix(currentItem);
                                if (text != null) {
                                    int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                    if (total > h / lineHeight) {
                                        if (this.scrollOffset2++ > total * lineHeight) {
                                            this.scrollOffset2 = -h;
                                        }
                                    } else {
                                        this.scrollOffset2 = 0;
                                    }
                                    g.setColor(0xffffff);
                                    g.setClip(x, y, w, h);
                                    for (int i = 0; i < text.length(); i++) {
                                        if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                            g.setColor(UiLayout.palette[text.charAt(i + 1) - 48]);
                                            i += 2;
                                        }
                                        g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.charWidth, y + i / maxSlots * UiLayout.lineHeight - this.scrollOffset2, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }

                        // Each tab offers its own set of option ids. Other tab values draw no
                        // option menu.
                        if (this.actionState == 3) {
                            if (this.tabIndex == 0) {
                                drawOptionMenu(g, -1, -1, new int[] {0, 1, 5}, this.cursorFrame);
                            } else if (this.tabIndex == 1 || this.tabIndex == 2) {
                                drawOptionMenu(g, -1, -1, new int[] {1, 4, 5}, this.cursorFrame);
                            } else if (this.tabIndex == 3) {
                                drawOptionMenu(g, -1, -1, new int[] {3, 4, 5}, this.cursorFrame);
                            }
                        }

                        // These states index filteredItems without a bounds check. They must only
                        // be entered while the cursor sits on an existing entry.
                        if (this.actionState == 4) {
                            drawIcon(g, ((Integer) this.filteredItems.elementAt(this.itemCursor + this.pageIndex * 5)).intValue());
                        }

                        if (this.actionState == 5 && this.tabIndex < 3) {
                            int currentEquip = currentActor.equipSlots[this.tabIndex];
                            int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 0);
                            int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 0);
                            int w = this.layout.clipWidth(this.layout.frameIndex(), 0);
                            int h = this.layout.clipHeight(this.layout.frameIndex(), 0);
                            int maxSlots = w / UiLayout.charWidth;
                            String text = null;
                            text = DataLoader.getPrefix(currentEquip) + DataLoader.getSuffix(currentEquip);
                            if (text != null) {
                                int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                if (total > h / lineHeight) {
                                    if (this.scrollOffset2++ > total * lineHeight) {
                                        this.scrollOffset2 = -h;
                                    }
                                } else {
                                    this.scrollOffset2 = 0;
                                }
                                g.setColor(0xffffff);
                                g.setClip(x, y, w, h);
                                for (int i = 0; i < text.length(); i++) {
                                    if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                        g.setColor(UiLayout.palette[text.charAt(i + 1) - 48]);
                                        i += 2;
                                    }

                                    g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.charWidth, y + i / maxSlots * UiLayout.lineHeight - this.scrollOffset2, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            drawIcon(g, currentEquip);
                        }

                        if (this.actionState == 6) {
                            drawEntityPanel(g, currentActor, ((Integer) this.filteredItems.elementAt(this.itemCursor + this.pageIndex * 5)).intValue());
                        }

                        if (this.actionState == 7) {
                            int section = ((Integer) this.filteredItems.elementAt(this.itemCursor + this.pageIndex * 5)).intValue();
                            // This passes a quarter of row entry 9 (for example 120 becomes 30).
                            // The mode-5 message box passes the same entry whole.
                            drawMessageBox(g, formatName(section), DataLoader.getShortRow(section, 1)[9] / 4, this.quantity, false);
                        }

                        if (this.filteredItems.size() > 15) {
                            // Rows of five are counted by ceiling division. For example, 17
                            // entries make 4 rows, and the bar is given 3 as its last position.
                            int currentInventory2 = this.filteredItems.size() % 5 == 0 ? this.filteredItems.size() / 5 : this.filteredItems.size() / 5 + 1;
                            int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 1);
                            int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 1);
                            int w = this.layout.clipWidth(this.layout.frameIndex(), 1);
                            int h = this.layout.clipHeight(this.layout.frameIndex(), 1);
                            g.setClip(x, y, w, h);
                            drawScrollBar(g, x + w / 2, y, y + h, currentInventory2 - 1, this.scrollOffset);
                        }

                        DrawUtil.drawSpriteFrame(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.offsetX(this.layout.frameIndex(), 24), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 24), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        break;

                    case 4:
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0) - 3 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        if (currentActor.equipSlots[4] != -1) {
                            // Table cell 3 of the fifth equipment slot is used directly as the
                            // anchor index for the frame image.
                            int code = ((Integer) DataLoader.getCell(currentActor.equipSlots[4], 3)).intValue();
                            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                            g.drawImage(this.frameImage, this.centerX + this.layout.offsetX(this.layout.frameIndex(), code), this.centerY + this.layout.offsetY(this.layout.frameIndex(), code), Graphics.TOP | Graphics.LEFT);
                        }

                        // The highlight covers the anchor one past levelIndex.
                        if (this.offsetX == 1 || this.offsetX == 2) {
                            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                            drawBlinkingCorners(g, this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.levelIndex + 1), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.levelIndex + 1), 50, 50);
                            int Id = 0;
                            // The first table with a matching row and cell 3 is taken. If none
                            // matches, Id stays 0 and the text comes from entry 0.
                            for (int i = 0; i < DataLoader.tableCount(); i++) {
                                if (DataLoader.hasRow(i, 2) && ((Integer) DataLoader.getCell(i, 3)).intValue() == this.levelIndex + 1) {
                                    Id = i;
                                    break;
                                }
                            }
                            int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 0);
                            int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 0);
                            int w = this.layout.clipWidth(this.layout.frameIndex(), 0);
                            int h = this.layout.clipHeight(this.layout.frameIndex(), 0);
                            int maxSlots = w / UiLayout.charWidth;
                            String text = null;
                            text = (String) DataLoader.getCell(Id, 1) + (String) DataLoader.getCell(Id, 2);
                            if (text != null) {
                                int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                if (total > h / lineHeight) {
                                    if (this.scrollOffset2++ > total * lineHeight) {
                                        this.scrollOffset2 = -h;
                                    }
                                } else {
                                    this.scrollOffset2 = 0;
                                }
                                g.setColor(0xffffff);
                                g.setClip(x, y, w, h);
                                for (int i = 0; i < text.length(); i++) {
                                    if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                        g.setColor(UiLayout.palette[text.charAt(i + 1) - 48]);
                                        i += 2;
                                    }

                                    g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.charWidth, y + i / maxSlots * UiLayout.lineHeight - this.scrollOffset2, Graphics.TOP | Graphics.LEFT);
                                }

                            }
                        }

                        if (this.offsetX == 2) {
                            drawOptionMenu(g, -1, -1, new int[] {1, 5}, this.cursorFrame);
                        }

                        DrawUtil.drawSpriteFrame(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.offsetX(this.layout.frameIndex(), 10), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 10), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        break;

                    case 5: {
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0) - 4 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        if (!atRootLevel) {
                            g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.tabIndex + 1), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.tabIndex + 1), this.iconImages[8].getWidth(), this.iconImages[8].getHeight() / 5);
                            // Unlike mode 3, this tab strip shows frame tabIndex + 1.
                            g.drawImage(this.iconImages[8], this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.tabIndex + 1), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.tabIndex + 1) - (this.tabIndex + 1) * (this.iconImages[8].getHeight() / 5), Graphics.TOP | Graphics.LEFT);
                        }

                        DrawUtil.drawSpriteFrame(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.offsetX(this.layout.frameIndex(), 19), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 19), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                        int type = 0;
                        short index = 0;
                        // Tabs 0 to 2 map to rows 0 to 2 of layerData. Any other tab falls back to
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
                        // A null row in layerData draws nothing and shows no highlight text or
                        // scroll bar.
                        for (int i = 0; i < 15 && this.layerData[type] != null && i + this.pageIndex * 5 < this.layerData[type].length; i++) {
                            index = this.layerData[type][i + this.pageIndex * 5];
                            short i2 = ((short[]) DataLoader.getShortRow(index, 1))[10];
                            short i3 = ((short[]) DataLoader.getShortRow(index, 1))[0];
                            g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 4) + 1, this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 4) + 1, this.glyphImages[i2].getWidth(), this.glyphImages[i2].getWidth());
                            g.drawImage(this.glyphImages[i2], this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 4) + 1, this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 4) + 1 - i3 * this.glyphImages[i2].getWidth(), Graphics.TOP | Graphics.LEFT);
                        }
                        if (this.actionState == 1 || this.actionState == 2) {
                            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                            drawBlinkingCorners(g, this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.itemCursor + 4), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.itemCursor + 4), 26, 26);
                            if (this.layerData[type] != null && this.itemCursor + this.pageIndex * 5 < this.layerData[type].length) {
                                index = this.layerData[type][this.itemCursor + this.pageIndex * 5];
                                int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 0);
                                int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 0);
                                int w = this.layout.clipWidth(this.layout.frameIndex(), 0);
                                int h = this.layout.clipHeight(this.layout.frameIndex(), 0);
                                int maxSlots = w / UiLayout.charWidth;
                                String text = null;
                                text = DataLoader.getPrefix(index) + DataLoader.getSuffix(index);
                                if (text != null) {
                                    int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;

                                    if (total > h / lineHeight) {
                                        if (this.scrollOffset2++ > total * lineHeight) {
                                            this.scrollOffset2 = -h;
                                        }
                                    } else {
                                        this.scrollOffset2 = 0;
                                    }
                                    g.setColor(0xffffff);
                                    g.setClip(x, y, w, h);
                                    for (int i = 0; i < text.length(); i++) {
                                        if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                            g.setColor(UiLayout.palette[text.charAt(i + 1) - 48]);
                                            i += 2;
                                        }
                                        g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.charWidth, y + i / maxSlots * UiLayout.lineHeight - this.scrollOffset2, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                        // index holds the selected entry only when the block above found the
                        // cursor in range. Otherwise it keeps the last grid entry drawn, or 0 when
                        // nothing was drawn.
                        if (this.actionState == 2) {
                            drawMessageBox(g, formatName(index), DataLoader.getShortRow(index, 1)[9], this.quantity, true);
                        }
                        if (this.layerData[type] != null && this.layerData[type].length > 15) {
                            int a = this.layerData[type].length % 5 == 0 ? this.layerData[type].length / 5 : this.layerData[type].length / 5 + 1;
                            int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 1);
                            int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 1);
                            int w = this.layout.clipWidth(this.layout.frameIndex(), 1);
                            int h = this.layout.clipHeight(this.layout.frameIndex(), 1);
                            g.setClip(x, y, w, h);
                            drawScrollBar(g, x + w / 2, y, y + h, a - 1, this.scrollOffset);
                        }
                        break;
                    }

                    case 6:
                        g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0), this.iconImages[10].getWidth(), this.iconImages[10].getHeight() / 6);
                        g.drawImage(this.iconImages[10], this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0) - 5 * (this.iconImages[10].getHeight() / 6), Graphics.TOP | Graphics.LEFT);

                        DrawUtil.drawSpriteFrame(g, this.barImage, currentActor.getStat(8, false), this.centerX + this.layout.offsetX(this.layout.frameIndex(), 7), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 7), this.barImage.getWidth() / 10, this.barImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                        if (!atRootLevel) {
                            // iconImages[9] has only two frames, so only shop tabs 0 and 1 map
                            // onto the strip.
                            g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.shopTab + 1), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.shopTab + 1), this.iconImages[9].getWidth(), this.iconImages[9].getHeight() / 2);
                            g.drawImage(this.iconImages[9], this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.shopTab + 1), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.shopTab + 1) - (this.shopTab) * (this.iconImages[9].getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                        }
                        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                        for (int i = 0; i < DataLoader.rowCount(this.shopTab + 1) && i < 4; i++) {
                            String t = null;
                            // Entries with a cell type above 1 show their name. Others show a
                            // placeholder of full-width question marks.
                            if (DataLoader.cellType(this.pageOffset + i, this.shopTab + 1) > 1) {
                                t = (String) DataLoader.getCell(this.shopTab + 1, this.pageOffset + i, 1);
                            } else {
                                t = "？？？？";
                            }

                            if (t != null) {
                                // The clip shows half of iconImages[18]. Type 4 shows the left
                                // half, and every other type shows the right half.
                                g.setClip(this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 3), this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 3), this.iconImages[18].getWidth() / 2, this.iconImages[18].getHeight());

                                if (DataLoader.cellType(this.pageOffset + i, this.shopTab + 1) == 4) {
                                    g.drawImage(this.iconImages[18], this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 3), this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 3), Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawImage(this.iconImages[18], this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 3) - this.iconImages[18].getWidth() / 2, this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 3), Graphics.TOP | Graphics.LEFT);
                                }

                                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                                g.setColor(0xffffff);
                                // The text starts 5 pixels right of the half-width icon.
                                g.drawString(t, this.centerX + this.layout.offsetX(this.layout.frameIndex(), i + 3) + 5 + this.iconImages[18].getWidth() / 2, this.centerY + this.layout.offsetY(this.layout.frameIndex(), i + 3), Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        if (this.detailPhase == 1 || this.detailPhase == 2) {
                            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                            // The highlight spans the whole row at 170 by 26 pixels, instead of a
                            // 26-pixel cell.
                            drawBlinkingCorners(g, this.centerX + this.layout.offsetX(this.layout.frameIndex(), this.rewardTab + 3), this.centerY + this.layout.offsetY(this.layout.frameIndex(), this.rewardTab + 3), 170, 26);
                            if (DataLoader.cellType(this.pageOffset + this.rewardTab, this.shopTab + 1) > 1) {
                                int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 0);
                                int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 0);
                                int w = this.layout.clipWidth(this.layout.frameIndex(), 0);
                                int h = this.layout.clipHeight(this.layout.frameIndex(), 0);
                                int maxSlots = w / UiLayout.charWidth;
                                String text = null;
                                text = (String) DataLoader.getCell(this.shopTab + 1, this.pageOffset + this.rewardTab, 2);
                                if (text != null) {
                                    int total = text.length() % maxSlots == 0 ? text.length() / maxSlots : text.length() / maxSlots + 1;
                                    if (total > h / lineHeight) {
                                        if (this.scrollOffset2++ > total * lineHeight) {
                                            this.scrollOffset2 = -h;
                                        }
                                    } else {
                                        this.scrollOffset2 = 0;
                                    }
                                    g.setColor(0xffffff);
                                    g.setClip(x, y, w, h);
                                    for (int i = 0; i < text.length(); i++) {
                                        if (text.charAt(i) == '\\' && 0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48) {
                                            g.setColor(UiLayout.palette[text.charAt(i + 1) - 48]);
                                            i += 2;
                                        }
                                        g.drawChar(text.charAt(i), x + i % maxSlots * UiLayout.charWidth, y + i / maxSlots * UiLayout.lineHeight - this.scrollOffset2, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }

                        if (this.detailPhase == 2) {
                            if (this.shopTab == 0) {
                                drawOptionMenu(g, -1, -1, new int[] {9, 5}, this.cursorFrame);
                            } else {
                                // Cell 9 is read through toString and parsed. It must hold numeric
                                // text, or NumberFormatException is thrown.
                                drawOptionMenu(g, Integer.parseInt( (DataLoader.getCell(this.shopTab + 1, this.pageOffset + this.rewardTab, 9)).toString()),
                                               11, new int[] {8, 9, 5},
                                               this.cursorFrame);
                            }
                        }

                        // Unlike the grid pages, this bar is given the raw row count minus one,
                        // not a count of rows of five.
                        if (DataLoader.rowCount(this.shopTab + 1) > 4) {
                            int a = DataLoader.rowCount(this.shopTab + 1);
                            int x = this.centerX + this.layout.clipX(this.layout.frameIndex(), 1);
                            int y = this.centerY + this.layout.clipY(this.layout.frameIndex(), 1);
                            int w = this.layout.clipWidth(this.layout.frameIndex(), 1);
                            int h = this.layout.clipHeight(this.layout.frameIndex(), 1);
                            g.setClip(x, y, w, h);
                            drawScrollBar(g, x + w / 2, y, y + h, a - 1, this.scrollOffset);
                        }
                        if (this.detailPhase == 3) {
                            int line = 70;
                            // The full screen is dimmed before the detail text is written over it.
                            DrawUtil.fillRect(g, 0, 0, UiLayout.screenWidth, UiLayout.screenHeight, DrawUtil.fillColor, DrawUtil.fillAlpha);
                            g.setColor(0xffffff);
                            // Cells 3 and 5 must hold short-range numeric strings, or
                            // Short.parseShort throws NumberFormatException.
                            short npc = Short.parseShort((String) DataLoader.getCell(this.shopTab + 1, this.pageOffset + this.rewardTab, 3));
                            short pos = Short.parseShort((String) DataLoader.getCell(this.shopTab + 1, this.pageOffset + this.rewardTab, 5));
                            int[][] activeQuests = (int[][]) DataLoader.getCell(this.shopTab + 1, this.pageOffset + this.rewardTab, 7);
                            int[][] rawRewards = (int[][]) DataLoader.getCell(this.shopTab + 1, this.pageOffset + this.rewardTab, 8);
                            g.drawString("起始NPC：" + npc, 5, 5, Graphics.TOP | Graphics.LEFT);
                            g.drawString("起始地点：" + pos, 5, 25, Graphics.TOP | Graphics.LEFT);
                            g.drawString("任务要求:", 5, 45, Graphics.TOP | Graphics.LEFT);

                            // Each requirement row is laid out as [kind, id, target, progress] and
                            // shown as progress/target. Kind 1 is named through getName, and every
                            // other kind through formatName.
                            for (int i = 0; i < activeQuests.length; i++) {
                                if (activeQuests[i][0] == 1) {
                                    g.drawString("需要杀死" + DataLoader.getName(activeQuests[i][1]) + ":" + activeQuests[i][3] + "/" + activeQuests[i][2], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawString("需要得到" + formatName(activeQuests[i][1]) + ":" + activeQuests[i][3] + "/" + activeQuests[i][2], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                }
                                // After the last requirement, line moves down to that
                                // requirement's row. The two += 20 steps below then place the
                                // reward header one row lower and the rewards one row below that.
                                // With three requirements at 70, 90 and 110, the header lands at
                                // 130 and the rewards start at 150. With none, the header lands at
                                // 90.
                                if (i == activeQuests.length - 1) {
                                    line += i * 20;
                                }
                            }

                            line += 20;
                            g.drawString("任务奖励：", 5, line, Graphics.TOP | Graphics.LEFT);
                            line += 20;

                            // Reward kinds other than 1 to 4 draw nothing but still use up their
                            // row, leaving a 20-pixel gap.
                            for (int i = 0; i < rawRewards.length; i++) {
                                if (rawRewards[i][0] == 1) {
                                    g.drawString("得到金钱：" + rawRewards[i][1], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                } else if (rawRewards[i][0] == 2) {
                                    g.drawString("得到经验：" + rawRewards[i][1], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                } else if (rawRewards[i][0] == 3) {
                                    g.drawString("得到至情之心：" + rawRewards[i][1], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                } else if (rawRewards[i][0] == 4) {
                                    g.drawString("得到物品：" + rawRewards[i][1], 5, line + i * 20, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        break;
                    case 8:
                        g.setColor(0xffffff);
                        // The prompt is raised by half a text line so that it sits centred on the
                        // anchor.
                        g.drawString("是否开启音乐？", this.centerX + this.layout.offsetX(this.layout.frameIndex(), 0), this.centerY + this.layout.offsetY(this.layout.frameIndex(), 0) - UiLayout.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                this.layout.render(g, -1, -1);
                // This clip stays set when render returns, unless the paused fill below resets it.
                g.setClip(this.centerX + this.layout.clipX(this.layout.frameIndex(), 0), this.centerY + this.layout.clipY(this.layout.frameIndex(), 0), this.layout.clipWidth(this.layout.frameIndex(), 0), this.layout.clipHeight(this.layout.frameIndex(), 0));
                break;
        }
        // The paused fill covers everything, menus included. MIDP setColor(r, g, b) throws
        // IllegalArgumentException for any component outside 0 to 255.
        if (this.paused) {
            g.setColor(flashColor[0], flashColor[1], flashColor[2]);
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        }
    }
}
