package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that draws the battle map's layered actors plus stat-comparison panels, a message box and
 * an option menu over it.
 */
public final class BattleScreen implements Screen {
    private static final byte[][] stepOffsets = {{1, -2}, {1, -2}, {1, -2}, {1, -2}, {0, -2}, {0, -1}, {0, -1}, {-1, -1}, {-1, 0},
            {0, 0}, {0, 0}};
    /**
     * Shared by every instance because it is static; drawLayer reads it but never changes it.
     */
    public static Vector actors = new Vector<>();
    /**
     * Scratch list rebuilt on every drawLayer call; it holds Actor objects and Integer scene
     * indices together.
     */
    private Vector blocks = new Vector<>();
    private Vector pendingList = new Vector<>();
    private int phase = 0;
    public int currentIndex = 0;
    /**
     * When null, no actor is filtered out; otherwise drawLayer skips any actor whose typeId
     * appears here.
     */
    public short[] blockedActorTypes = null;
    private Scene hud = null;
    public Scene layout = null;
    /**
     * Selects which entry of actor.links drawEntityPanel compares against.
     */
    private int tabIndex = 0;
    /**
     * Index of the highlighted button of the two; drawIcon also uses it to choose the x1 or x5
     * multiplier.
     */
    private int actorAmount = 0;
    /**
     * Fixed when the object is built, so later changes to panelWidth or frameHeight do not move
     * the panels.
     */
    private int centerX = GameScreen.panelWidth / 2;
    private int centerY = GameScreen.frameHeight / 2;
    private Image labelBackground = null;
    private Image gaugeBar = null;
    private Image barImage = null;
    private Image iconSheet = null;
    private Image cursorImage = null;
    private Image backgroundImage3 = null;
    private Image backgroundImage4 = null;
    private Image rowLabels = null;
    private Image panelSide = null;

    // Draws the gauge marker between top and bottom, placed by position out of max.
    private void drawFrame(Graphics graphics, int x, int top, int bottom, int max, int position) {
        // Travel left for the marker, e.g. top 0, bottom 100 and a 10 px marker give 90; position
        // 1 of 3 then lands at 30.
        int track = bottom - top - gaugeBar.getHeight();
        // Pins the end position exactly to the bottom, and also lets max 0 with position 0 draw
        // without dividing; any other position with max 0 divides by zero.
        if (position == max) {
            graphics.drawImage(gaugeBar, x, top + track, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.drawImage(gaugeBar, x, top + position * track / max, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Shows seven stats from record actorIndex, or their differences from the record in
     * actor.links[tabIndex], at anchors 0-6 of layout animation 10, then two buttons at anchors 7
     * and 8.
     */
    private void drawEntityPanel(Graphics graphics, Actor actor, int actorIndex) {
        int displacement;
        int atk;
        int def;
        int mAtk;
        int spd;
        int hp;
        int mDef;
        int mp;
        // Resets the clip, since earlier drawing may leave it narrowed to a single label row.
        graphics.setClip(0, 0, GameScreen.panelWidth, GameScreen.frameHeight);
        layout.setAnimation(10);
        layout.renderAt(graphics, -1, -1);
        // A link of -1 means no other record, so raw values are shown instead of differences.
        if ((displacement = actor.links[tabIndex]) == -1) {
            atk = DataLoader.getRecord(actorIndex, 1)[2];
            def = DataLoader.getRecord(actorIndex, 1)[3];
            mAtk = DataLoader.getRecord(actorIndex, 1)[4];
            spd = DataLoader.getRecord(actorIndex, 1)[5];
            mp = DataLoader.getRecord(actorIndex, 1)[8];
            hp = DataLoader.getRecord(actorIndex, 1)[7];
            // Record fields fill the slots in the order 2, 3, 4, 5, 8, 7, 6; reordering these
            // lines moves stats to different anchors.
            mDef = DataLoader.getRecord(actorIndex, 1)[6];
        } else {
            // The difference is this record minus the linked one, so a positive value means this
            // record is higher.
            atk = DataLoader.getRecord(actorIndex, 1)[2] - DataLoader.getRecord(displacement, 1)[2];
            def = DataLoader.getRecord(actorIndex, 1)[3] - DataLoader.getRecord(displacement, 1)[3];
            mAtk = DataLoader.getRecord(actorIndex, 1)[4] - DataLoader.getRecord(displacement, 1)[4];
            spd = DataLoader.getRecord(actorIndex, 1)[5] - DataLoader.getRecord(displacement, 1)[5];
            mp = DataLoader.getRecord(actorIndex, 1)[8] - DataLoader.getRecord(displacement, 1)[8];
            hp = DataLoader.getRecord(actorIndex, 1)[7] - DataLoader.getRecord(displacement, 1)[7];
            mDef = DataLoader.getRecord(actorIndex, 1)[6] - DataLoader.getRecord(displacement, 1)[6];
        }
        // The background is anchored TOP|RIGHT and the number TOP|LEFT at the same point, so the
        // number starts where the background ends. Negative values get the other background and
        // cursorImage digits, and the magnitude is drawn.
        graphics.drawImage((atk < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 0), centerY + layout.offsetY(layout.currentFrame(), 0), Graphics.TOP | Graphics.RIGHT);
        // Frame size always comes from iconSheet split into ten frames, even when cursorImage is
        // drawn, so both sheets need the same frame size.
        DrawUtil.drawStrip(graphics, (atk < 0) ? cursorImage : iconSheet, (atk < 0) ? (-1) * atk : atk, centerX + layout.offsetX(layout.currentFrame(), 0), centerY + layout.offsetY(layout.currentFrame(), 0), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((def < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 1), centerY + layout.offsetY(layout.currentFrame(), 1), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (def < 0) ? cursorImage : iconSheet, (def < 0) ? (-1) * def : def, centerX + layout.offsetX(layout.currentFrame(), 1), centerY + layout.offsetY(layout.currentFrame(), 1), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((mAtk < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 2), centerY + layout.offsetY(layout.currentFrame(), 2), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (mAtk < 0) ? cursorImage : iconSheet, (mAtk < 0) ? (-1) * mAtk : mAtk, centerX + layout.offsetX(layout.currentFrame(), 2), centerY + layout.offsetY(layout.currentFrame(), 2), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((spd < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 3), centerY + layout.offsetY(layout.currentFrame(), 3), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (spd < 0) ? cursorImage : iconSheet, (spd < 0) ? (-1) * spd : spd, centerX + layout.offsetX(layout.currentFrame(), 3), centerY + layout.offsetY(layout.currentFrame(), 3), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((mp < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 4), centerY + layout.offsetY(layout.currentFrame(), 4), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (mp < 0) ? cursorImage : iconSheet, (mp < 0) ? (-1) * mp : mp, centerX + layout.offsetX(layout.currentFrame(), 4), centerY + layout.offsetY(layout.currentFrame(), 4), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((hp < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 5), centerY + layout.offsetY(layout.currentFrame(), 5), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (hp < 0) ? cursorImage : iconSheet, (hp < 0) ? (-1) * hp : hp, centerX + layout.offsetX(layout.currentFrame(), 5), centerY + layout.offsetY(layout.currentFrame(), 5), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((mDef < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 6), centerY + layout.offsetY(layout.currentFrame(), 6), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (mDef < 0) ? cursorImage : iconSheet, (mDef < 0) ? (-1) * mDef : mDef, centerX + layout.offsetX(layout.currentFrame(), 6), centerY + layout.offsetY(layout.currentFrame(), 6), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 2; ++i) {
            // Only the button whose index equals actorAmount gets the highlight fill; the border
            // is always white.
            if (i == actorAmount) {
                graphics.setColor(1918809);
            }
            else {
                graphics.setColor(924190);
            }
            // A 95x23 box centred on the anchor: 47 left and 11 up.
            graphics.fillRoundRect(centerX + layout.offsetX(layout.currentFrame(), i + 7) - 47, centerY + layout.offsetY(layout.currentFrame(), i + 7) - 11, 95, 23, 10, 10);
            graphics.setColor(16777215);
            graphics.drawRoundRect(centerX + layout.offsetX(layout.currentFrame(), i + 7) - 47, centerY + layout.offsetY(layout.currentFrame(), i + 7) - 11, 95, 23, 10, 10);
        }
        // The clip opens 2 px below the button top and is 19 tall, so exactly one 19 px row of
        // labelBackground shows.
        graphics.setClip(centerX + layout.offsetX(layout.currentFrame(), 7) - 47, centerY + layout.offsetY(layout.currentFrame(), 7) - 11 + 2, 95, 19);
        // Shifting the image up by 19 shows row 1 of labelBackground in the clip; the extra 9
        // matches the clip top at anchor minus 9.
        graphics.drawImage(labelBackground, centerX + layout.offsetX(layout.currentFrame(), 7), centerY + layout.offsetY(layout.currentFrame(), 7) - 19 - 9, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(centerX + layout.offsetX(layout.currentFrame(), 8) - 47, centerY + layout.offsetY(layout.currentFrame(), 8) - 11 + 2, 95, 19);
        // 95 is 5 rows of 19, so this button shows row 5.
        graphics.drawImage(labelBackground, centerX + layout.offsetX(layout.currentFrame(), 8), centerY + layout.offsetY(layout.currentFrame(), 8) - 95 - 9, Graphics.HCENTER | Graphics.TOP);
        // Leaves layout on animation 3 for whatever renders it next.
        layout.setAnimation(3);
    }

    /**
     * Compares record iconIndex with the record named in its field 13 across anchors 2-8 of
     * animation 9. The two type icons from fields 11 and 12 sit on either side of anchors 0 and 1.
     */
    private void drawIcon(Graphics graphics, int iconIndex) {
        graphics.setClip(0, 0, GameScreen.panelWidth, GameScreen.frameHeight);
        layout.setAnimation(9);
        layout.renderAt(graphics, -1, -1);
        short linkIcon = DataLoader.getRecord(iconIndex, 1)[13];
        short type1Icon = DataLoader.getRecord(iconIndex, 1)[11];
        short type2Icon = DataLoader.getRecord(iconIndex, 1)[12];
        // The subtraction order is the reverse of drawEntityPanel: linked record minus iconIndex.
        int atkDef = DataLoader.getRecord(linkIcon, 1)[2] - DataLoader.getRecord(iconIndex, 1)[2];
        int mAtkDef = DataLoader.getRecord(linkIcon, 1)[3] - DataLoader.getRecord(iconIndex, 1)[3];
        int spdDef = DataLoader.getRecord(linkIcon, 1)[4] - DataLoader.getRecord(iconIndex, 1)[4];
        int mSpdDef = DataLoader.getRecord(linkIcon, 1)[5] - DataLoader.getRecord(iconIndex, 1)[5];
        int hpDef = DataLoader.getRecord(linkIcon, 1)[8] - DataLoader.getRecord(iconIndex, 1)[8];
        int mpDef = DataLoader.getRecord(linkIcon, 1)[7] - DataLoader.getRecord(iconIndex, 1)[7];
        int idDef = DataLoader.getRecord(linkIcon, 1)[6] - DataLoader.getRecord(iconIndex, 1)[6];
        DrawUtil.drawStrip(graphics, iconSheet, type1Icon, centerX + layout.offsetX(layout.currentFrame(), 0), centerY + layout.offsetY(layout.currentFrame(), 0), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, iconSheet, type2Icon, centerX + layout.offsetX(layout.currentFrame(), 1), centerY + layout.offsetY(layout.currentFrame(), 1), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((atkDef < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 2), centerY + layout.offsetY(layout.currentFrame(), 2), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (atkDef < 0) ? cursorImage : iconSheet, (atkDef < 0) ? (-1) * atkDef : atkDef, centerX + layout.offsetX(layout.currentFrame(), 2), centerY + layout.offsetY(layout.currentFrame(), 2), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((mAtkDef < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 3), centerY + layout.offsetY(layout.currentFrame(), 3), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (mAtkDef < 0) ? cursorImage : iconSheet, (mAtkDef < 0) ? (-1) * mAtkDef : mAtkDef, centerX + layout.offsetX(layout.currentFrame(), 3), centerY + layout.offsetY(layout.currentFrame(), 3), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((spdDef < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 4), centerY + layout.offsetY(layout.currentFrame(), 4), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (spdDef < 0) ? cursorImage : iconSheet, (spdDef < 0) ? (-1) * spdDef : spdDef, centerX + layout.offsetX(layout.currentFrame(), 4), centerY + layout.offsetY(layout.currentFrame(), 4), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((mSpdDef < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 5), centerY + layout.offsetY(layout.currentFrame(), 5), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (mSpdDef < 0) ? cursorImage : iconSheet, (mSpdDef < 0) ? (-1) * mSpdDef : mSpdDef, centerX + layout.offsetX(layout.currentFrame(), 5), centerY + layout.offsetY(layout.currentFrame(), 5), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((hpDef < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 6), centerY + layout.offsetY(layout.currentFrame(), 6), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (hpDef < 0) ? cursorImage : iconSheet, (hpDef < 0) ? (-1) * hpDef : hpDef, centerX + layout.offsetX(layout.currentFrame(), 6), centerY + layout.offsetY(layout.currentFrame(), 6), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((mpDef < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 7), centerY + layout.offsetY(layout.currentFrame(), 7), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (mpDef < 0) ? cursorImage : iconSheet, (mpDef < 0) ? (-1) * mpDef : mpDef, centerX + layout.offsetX(layout.currentFrame(), 7), centerY + layout.offsetY(layout.currentFrame(), 7), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((idDef < 0) ? backgroundImage4 : backgroundImage3, centerX + layout.offsetX(layout.currentFrame(), 8), centerY + layout.offsetY(layout.currentFrame(), 8), Graphics.TOP | Graphics.RIGHT);
        DrawUtil.drawStrip(graphics, (idDef < 0) ? cursorImage : iconSheet, (idDef < 0) ? (-1) * idDef : idDef, centerX + layout.offsetX(layout.currentFrame(), 8), centerY + layout.offsetY(layout.currentFrame(), 8), (iconSheet.getWidth() / 10), iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Field 14 is scaled by 1 when actorAmount is 1 and by 5 for any other value, e.g. 3
        // becomes 15.
        DrawUtil.drawStrip(graphics, iconSheet, DataLoader.getRecord(iconIndex, 1)[14] * ((actorAmount == 1) ? 1 : 5), centerX + layout.offsetX(layout.currentFrame(), 9), centerY + layout.offsetY(layout.currentFrame(), 9), iconSheet.getWidth() / 10, iconSheet.getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 2; ++i) {
            if (i == actorAmount) {
                graphics.setColor(1918809);
            }
            else {
                graphics.setColor(924190);
            }
            graphics.fillRoundRect(centerX + layout.offsetX(layout.currentFrame(), i + 10) - 47, centerY + layout.offsetY(layout.currentFrame(), i + 10) - 11, 95, 23, 10, 10);
            graphics.setColor(16777215);
            graphics.drawRoundRect(centerX + layout.offsetX(layout.currentFrame(), i + 10) - 47, centerY + layout.offsetY(layout.currentFrame(), i + 10) - 11, 95, 23, 10, 10);
        }
        graphics.setClip(centerX + layout.offsetX(layout.currentFrame(), 10) - 47, centerY + layout.offsetY(layout.currentFrame(), 10) - 11 + 2, 95, 19);
        // 114 and 133 are rows 6 and 7 of the 19 px label strip.
        graphics.drawImage(labelBackground, centerX + layout.offsetX(layout.currentFrame(), 10), centerY + layout.offsetY(layout.currentFrame(), 10) - 114 - 9, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(centerX + layout.offsetX(layout.currentFrame(), 11) - 47, centerY + layout.offsetY(layout.currentFrame(), 11) - 11 + 2, 95, 19);
        graphics.drawImage(labelBackground, centerX + layout.offsetX(layout.currentFrame(), 11), centerY + layout.offsetY(layout.currentFrame(), 11) - 133 - 9, Graphics.HCENTER | Graphics.TOP);
        layout.setAnimation(3);
    }

    /**
     * Centred box 209 wide and five lines tall. panelX is the half width minus 104, e.g. 240 wide
     * gives x 16 to 225.
     */
    private void drawMessageBox(Graphics graphics, String text, int entryListSize, int stepSize, boolean flag) {
        int lineHeight;
        int boxHeight = (lineHeight = GameScreen.lineHeight) * 5;
        int panelX = (GameScreen.panelWidth / 2) - (209 - 105);
        int panelY = (GameScreen.frameHeight / 2) - (boxHeight / 2);
        int textWidth = rowLabels.getWidth();
        int halfTextHeight = rowLabels.getHeight() >> 1;
        int halfImgWidth = panelSide.getWidth() >> 1;
        int panelHeight = panelSide.getHeight();
        DrawUtil.drawPanel(graphics, panelX, panelY, 209, boxHeight, DrawUtil.DRAW_PANEL_COLOR, DrawUtil.DRAW_PANEL_BORDER_COLOR);
        graphics.setClip((GameScreen.panelWidth - labelBackground.getWidth()) >> 1, panelY + 5, labelBackground.getWidth(), 19);
        // flag picks label row 12 or row 4.
        graphics.drawImage(labelBackground, (GameScreen.panelWidth - labelBackground.getWidth()) >> 1, panelY + 5 - ((flag) ? 12 : 4) * 19, Graphics.TOP | Graphics.LEFT);
        // rowLabels holds two stacked rows; the top half is shown on line 2.
        graphics.setClip(panelX + 4, panelY + 7 + (lineHeight << 1), textWidth, halfTextHeight);
        graphics.drawImage(rowLabels, panelX + 4, panelY + 7 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
        graphics.setClip(panelX + 4, panelY + 7 + lineHeight * 3, textWidth, halfTextHeight);
        // Shifting the image up by half its height shows its lower half on line 3.
        graphics.drawImage(rowLabels, panelX + 4, panelY + 7 + lineHeight * 3 - halfTextHeight, Graphics.TOP | Graphics.LEFT);
        // Only the left half of panelSide shows here.
        graphics.setClip(panelX + 10 + textWidth, panelY + 7 + (lineHeight << 1), halfImgWidth, panelHeight);
        graphics.drawImage(panelSide, panelX + 10 + textWidth, panelY + 7 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
        // The image is drawn at +105 but clipped from its midpoint, so only its right half
        // appears, 95 px right of the left half.
        graphics.setClip(panelX + 10 + 95 + halfImgWidth, panelY + 7 + (lineHeight << 1), halfImgWidth, panelHeight);
        graphics.drawImage(panelSide, panelX + 10 + 95, panelY + 7 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
        DrawUtil.drawStrip(graphics, barImage, stepSize, panelX + 10 + 76, panelY + 7 + (lineHeight << 1), barImage.getWidth() / 10, barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Line 3 shows the product, e.g. stepSize 3 with 4 entries shows 12.
        DrawUtil.drawStrip(graphics, barImage, entryListSize * stepSize, panelX + 10 + 76, panelY + 7 + lineHeight * 3, barImage.getWidth() / 10, barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(text, (GameScreen.panelWidth) >> 1, panelY + 10 + 19, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Menu 190 wide listing one label row per entry of icons, with entryIndex highlighted.
     * lblIndex -1 means no title row.
     */
    private void drawOptionMenu(Graphics graphics, int stepSize, int lblIndex, int[] icons, int entryIndex) {
        int panelWidth = 190;
        // Rows of 19 plus 5 px gaps plus 20 padding, e.g. 3 entries give 87, or 111 with a title.
        // With no entries and no title the gap term is -5, giving 15.
        int panelHeight = 20 + ((lblIndex == -1) ? icons.length * 19 : (icons.length + 1) * 19) + ((lblIndex != -1) ? (icons.length - 1) * 5 + 5 : (icons.length - 1) * 5);
        int panelX = (GameScreen.panelWidth / 2) - 95;
        int panelY = (GameScreen.frameHeight / 2) - (panelHeight / 2);
        DrawUtil.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, DrawUtil.DRAW_PANEL_COLOR, DrawUtil.DRAW_PANEL_BORDER_COLOR);
        graphics.setColor(16777215);
        if (lblIndex != -1) {
            graphics.setClip(panelX + 5, panelY + 5, labelBackground.getWidth(), 19);
            graphics.drawImage(labelBackground, panelX + 5, panelY + 5 - lblIndex * 19, Graphics.TOP | Graphics.LEFT);
            // Clears the title clip so the strip after it is not cropped.
            graphics.setClip(0, 0, GameScreen.panelWidth, GameScreen.frameHeight);
            DrawUtil.drawStrip(graphics, barImage, stepSize, panelX + 10 + 76, panelY + 7, barImage.getWidth() / 10, barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < icons.length; ++i) {
            if (i == entryIndex) {
                graphics.setColor(1918809);
            }
            else {
                graphics.setColor(924190);
            }
            // Reset each pass because the previous entry's label clip would crop this button.
            graphics.setClip(0, 0, GameScreen.panelWidth, GameScreen.frameHeight);
            if (lblIndex != -1) {
                // A title pushes every entry down one row; entries repeat every 24 px (19 + 5).
                graphics.fillRoundRect(panelX + 10, panelY + 4 + (i + 1) * 19 + i * 5 + 5, 170, 21, 10, 10);
                graphics.setColor(16777215);
                graphics.drawRoundRect(panelX + 10, panelY + 4 + (i + 1) * 19 + i * 5 + 5, 170, 21, 10, 10);
                // The clip starts 1 px below the button top, holding one 19 px label row chosen by
                // icons[i].
                graphics.setClip(panelX + 10, panelY + 5 + (i + 1) * 19 + i * 5 + 5, 170, 19);
                graphics.drawImage(labelBackground, (GameScreen.panelWidth / 2), panelY + 5 + (i + 1) * 19 + i * 5 + 5 - icons[i] * 19, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                graphics.fillRoundRect(panelX + 10, panelY + 4 + i * 19 + i * 5 + 5, 170, 21, 10, 10);
                graphics.setColor(16777215);
                graphics.drawRoundRect(panelX + 10, panelY + 4 + i * 19 + i * 5 + 5, 170, 21, 10, 10);
                graphics.setClip(panelX + 10, panelY + 5 + i * 19 + i * 5 + 5, 170, 19);
                graphics.drawImage(labelBackground, (GameScreen.panelWidth / 2), panelY + 5 + (i) * 19 + i * 5 + 5 - icons[i] * 19, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    // Draws the visible actors (and, on layer 0, the map's scenes) of one layer, ordered by their bottom edge.
    private void drawLayer(Graphics graphics, int drawingOrderIndex) {
        int x;
        int y;
        // Cleared first because the list is reused between calls.
        blocks.removeAllElements();
        for (int i = 0; i < actors.size(); ++i) {
            Actor actor = (Actor) actors.elementAt(i);
            boolean blocked = false;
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
            // Only visible, active, living actors on the requested layer pass; the overlap test
            // works in screen space after scrolling.
            if (actor.visible && actor.active && !actor.dead && actor.layer == drawingOrderIndex) {
                if (DrawUtil.rectsOverlap(actor.originX() - Screen.context.currentMap.scrollX, actor.originY(false) - Screen.context.currentMap.scrollY, actor.sizeX(), actor.sizeY(false), 0, 0, GameScreen.panelWidth, GameScreen.frameHeight)) {
                    // Layer 5 draws at once in list order: it is not sorted and gets no hud
                    // marker.
                    if (drawingOrderIndex == 5) {
                        actor.draw(graphics, Screen.context.currentMap.scrollX, Screen.context.currentMap.scrollY);
                    }
                    else {
                        blocks.addElement(actor);
                    }
                }
            }
        }
        if (drawingOrderIndex == 0) {
            for (int i = 0; i < Screen.context.currentMap.scenes.size(); ++i) {
                // The sum is cut to 16 bits by the short cast before the scroll is subtracted.
                x = ((short) (((Scene) Screen.context.currentMap.scenes.elementAt(i)).frameX(((Scene) Screen.context.currentMap.scenes.elementAt(i)).currentFrame()) + Screen.context.currentMap.sceneOffsets[i])) - Screen.context.currentMap.scrollX;
                y = (Screen.context.currentMap.sceneY(i) - Screen.context.currentMap.scrollY);
                if (DrawUtil.rectsOverlap(x, y, ((Scene) Screen.context.currentMap.scenes.elementAt(i)).frameWidth(((Scene) Screen.context.currentMap.scenes.elementAt(i)).currentFrame()), Screen.context.currentMap.sceneHeight(i), 0, 0, GameScreen.panelWidth, GameScreen.frameHeight)) {
                    blocks.addElement(new Integer(i));
                }
            }
        }
        // Nothing visible, so no order array is built.
        if (blocks.size() == 0) {
            return;
        }

        // Sorting a permutation of indices leaves blocks itself in insertion order.
        int[] p = new int[blocks.size()];
        for (int i = 0; i < p.length; ++i) {
            p[i] = i;
        }

        // Bubble sort by bottom edge (origin plus height, unscrolled). Swapping only on strictly
        // greater keeps items with equal bottoms in insertion order: actors first, then scenes.
        for (int i = 0; i < blocks.size(); ++i) {
            for (int j = 0; j < blocks.size() - i - 1; ++j) {
                Actor actor1 = null;
                Actor actor2 = null;
                int scene1 = -1;
                int scene2 = -1;
                if (blocks.elementAt(p[j]) instanceof Actor) {
                    actor1 = (Actor) blocks.elementAt(p[j]);
                }
                else {
                    scene1 = ((Integer) blocks.elementAt(p[j])).intValue();
                }
                if (blocks.elementAt(p[j + 1]) instanceof Actor) {
                    actor2 = (Actor) blocks.elementAt(p[j + 1]);
                }
                else {
                    scene2 = ((Integer) blocks.elementAt(p[j + 1])).intValue();
                }
                if (actor1 != null && actor2 != null) {
                    if (actor1.originY(false) + actor1.sizeY(false) > actor2.originY(false) + actor2.sizeY(false)) {
                        int tmp = p[j];
                        p[j] = p[j + 1];
                        p[j + 1] = tmp;
                    }
                }
                else {
                    if (actor1 == null && actor2 == null) {
                        if (Screen.context.currentMap.sceneY(scene1) + Screen.context.currentMap.sceneHeight(scene1) > Screen.context.currentMap.sceneY(scene2) + Screen.context.currentMap.sceneHeight(scene2)) {
                            int tmp = p[j];
                            p[j] = p[j + 1];
                            p[j + 1] = tmp;
                        }
                    }
                    else {
                        if (actor1 != null && actor2 == null) {
                            if (actor1.originY(false) + actor1.sizeY(false) > Screen.context.currentMap.sceneY(scene2) + Screen.context.currentMap.sceneHeight(scene2)) {
                                int tmp = p[j];
                                p[j] = p[j + 1];
                                p[j + 1] = tmp;
                            }
                        }
                        else if (actor1 == null && actor2 != null) {
                            if (Screen.context.currentMap.sceneY(scene1) + Screen.context.currentMap.sceneHeight(scene1) > actor2.originY(false) + actor2.sizeY(false)) {
                                int tmp = p[j];
                                p[j] = p[j + 1];
                                p[j + 1] = tmp;
                            }
                        }
                    }
                }
            }
        }
        // Drawing ascending bottom edges puts lower items on top.
        for (int i = 0; i < blocks.size(); ++i) {
            if (blocks.elementAt(p[i]) instanceof Actor) {
                Actor actor;
                (actor = (Actor) blocks.elementAt(p[i])).draw(graphics, Screen.context.currentMap.scrollX, Screen.context.currentMap.scrollY);
                // The hud is drawn at the last path point right after its actor, so later items in
                // the order can cover it.
                if (actor.selected) {
                    int[] coordinates = actor.pathPoint(actor.pathLength() - 1, 0);
                    hud.setOffset(coordinates[0], coordinates[1]);
                    hud.renderAt(graphics, Screen.context.currentMap.scrollX, Screen.context.currentMap.scrollY);
                }
            }
            else {
                ((Scene) Screen.context.currentMap.scenes.elementAt(((Integer) blocks.elementAt(p[i])).intValue())).renderAt(graphics, Screen.context.currentMap.scrollX, Screen.context.currentMap.scrollY);
            }
        }
    }

}
