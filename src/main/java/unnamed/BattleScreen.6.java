package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Battle screen state plus the HUD drawing and save writing that run over it; actors must hold the
 * player actor at index 0 before drawHud, setViewport or saveGame runs.
 */
public final class BattleScreen implements Screen {
    public static Vector actors = new Vector();

    // Per-step drift (x, y) applied to a floating effect until it expires
    private static final byte[][] DIRECTIONS = {new byte[]{1, -2}, new byte[]{1, -2}, new byte[]{1, -2}, new byte[]{1, -2}, new byte[]{0, -2}, new byte[]{0, -1}, new byte[]{0, -1}, new byte[]{-1, -1}, new byte[]{-1, 0}, new byte[]{0, 0}, new byte[]{0, 0}};

    private Vector blocks = new Vector();

    private Vector effects = new Vector();

    private Vector events = new Vector();

    public byte sceneType = 0;

    /**
     * Only element 0 is written by saveGame.
     */
    public static int[] rewardCounts = new int[4];
    private Image[][] frameImages = null;
    public Image backgroundImage = null;
    public short[] cooldowns = null;
    /**
     * Used as achievement progress counters, one per row of DataTable.table; saveGame writes each
     * as a short, so values beyond 16 bits lose their high bits.
     */
    public static int[] columnWidths = new int[9];
    /**
     * One label per save slot; saveGame indexes it by slot number minus one, so slots run from 1
     * to 2.
     */
    public String[] saveSlotLabels = {"无存档", "无存档"};

    MessageLog config = null;
    public short[][] layerData = new short[3][];
    private Vector filteredItems = new Vector();
    private int scrollOffset2 = 0;
    private int menuState = 0;
    public int cameraY = 0;
    private int tabIndex = 0;
    private Image[] iconImages = null;
    private Image barImage = null;
    private Image backgroundImage3 = null;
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
    public static int arrowWidth;
    public static int arrowHeight;
    private int slotWidth;
    private int slotHeight;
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

    private int gaugeOffsetX = 8;

    private int gaugeOffsetY = 107;

    private int gaugeOffsetX2 = 46;

    private int gaugeOffsetX3 = 44;

    private int closeOffsetX = 106;

    private int closeOffsetY = 9;

    private int gaugeWidth;

    private int gaugeScale;

    private Image gaugeImage;
    public static boolean isReady;
    public static boolean inputEnabled;

    private void addEffect(int paramInt1, int paramInt2, int paramInt3, byte paramByte) {
        this.effects.addElement(new Effect(paramInt1, paramInt2, paramInt3, paramByte, (byte) 0));
    }


    /**
     * Nothing moves or draws until the timer reaches frameDelay, and the timer is never reset
     * here, so from then on the effect advances once per call. Over all 11 steps it drifts a total
     * of (3, -13) pixels.
     */
    private void drawEffects(Graphics g){
        for (int i = 0; i < this.effects.size(); i++) {
            Effect effect = (Effect)this.effects.elementAt(i);
            if (++effect.timer >= effect.frameDelay) {
                Image[] arrayOfImage = this.frameImages[effect.frameSet];
                int j = effect.frame;
                // World position minus the camera gives the screen position.
                int k = effect.worldX - Screen.context.saveManager.cameraX;
                int m = effect.worldY - Screen.context.saveManager.cameraYOffset;
                int n = this.frameImages[effect.frameSet][0].getWidth();
                this.frameImages[effect.frameSet][0].getHeight();
                SpriteUtil.drawAnimFrame(g, arrayOfImage, j, k, m, n);
                effect.worldX += DIRECTIONS[effect.step][0];
                effect.worldY += DIRECTIONS[effect.step][1];
                effect.step++;
                if (effect.step >= DIRECTIONS.length) {
                    // Stepping the index back keeps the loop from skipping the element that slides
                    // into this slot.
                    this.effects.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    // Adds progress to an achievement counter and unlocks the next tier once its threshold is reached
    public static void setViewport(int i, int j){
        Actor actor = (Actor)actors.elementAt(0);
        if (i == 2) {
            // Counter 2 is replaced by the actor's stat 8 instead of being added to, so j is
            // ignored for it.
            columnWidths[i] = actor.getStat(8, false);
        } else {
            columnWidths[i] = columnWidths[i] + j;
        }
        // The achievement row id is the sum of columns 0 and 2 of this counter's table entry.
        int k = DataTable.table[i][0] + DataTable.table[i][2];
        if (((Integer)DataTable.getValue(k, 5)).intValue() <= columnWidths[i]) {
            int n = ((Integer)DataTable.getValue(k, 7)).intValue();
            // A row whose next-tier id is itself is the final tier, so nothing more unlocks.
            if (n == k) {
                return;
            }
            DataTable.setValue(k, 2, false);
            DataTable.setValue(n, 1, true);
            DataTable.setValue(n, 2, true);
            // The actor's shown achievement follows the upgrade only when it was the tier just
            // completed.
            if (actor.achievementIds[4] == k)
                actor.achievementIds[4] = n;
            String str1 = (String)DataTable.getValue(n, 1);
            // The "\\n" puts a backslash and an n into the text, not a newline character.
            String[][] arrayOfString1 = { { "`20", "成就" + str1 + "\\n\u8fbe\u6210！" } };
            Screen.context.hud.showMessage(arrayOfString1, true);
        }
    }

    /**
     * Only rows in state 2 are tested. Either trigger 1 matched against paramInt1 or trigger 2
     * matched against paramInt2 completes the objective, and both use paramInt3.
     */
    public static void checkObjectives(int paramInt1, int paramInt2, int paramInt3) {
        for (int i = 0; i < DataTable.size(2); i++) {
            if (DataTable.getState(i, 2) == 2) {
                if (DataTable.checkTrigger(2, i, 1, paramInt1, paramInt3) || DataTable.checkTrigger(2, i, 2, paramInt2, paramInt3)) {
                    String str = (String)DataTable.getField(2, i, 1);
                    Screen.context.dataLoader.setState(i, 3, 2);
                    String[][] arrayOfString1 = { { "`20", str + "\\n\u76ee\u6807\u8fbe\u6210 \u5feb\u53bb\u4ea4\u4efb\u52a1\u5427" } };
                    Screen.context.hud.showMessage(arrayOfString1, false);
                }
            }
        }
    }

    private void filterItems(Actor paramActor) {
        // The list is cleared first, so a tabIndex outside 0 to 4 leaves it empty. Matching items
        // keep the order of the actor's item list.
        this.filteredItems.removeAllElements();
        int i;
        if (this.tabIndex == 0) {
            for (i = 0; i < paramActor.items.size(); i++) {
                short[] arrayOfShort1 = (short[])DataTable.getRow(((Integer)paramActor.items.elementAt(i)).intValue(), 1);
                if (arrayOfShort1[10] == 0)
                    this.filteredItems.addElement(paramActor.items.elementAt(i));
            }
        } else if (this.tabIndex == 1) {
            for (i = 0; i < paramActor.items.size(); i++) {
                short[] arrayOfShort1 = (short[])DataTable.getRow(((Integer)paramActor.items.elementAt(i)).intValue(), 1);
                if (arrayOfShort1[10] == 1)
                    this.filteredItems.addElement(paramActor.items.elementAt(i));
            }
        } else if (this.tabIndex == 2) {
            for (i = 0; i < paramActor.items.size(); i++) {
                short[] arrayOfShort1 = (short[])DataTable.getRow(((Integer)paramActor.items.elementAt(i)).intValue(), 1);
                if (arrayOfShort1[10] == 2)
                    this.filteredItems.addElement(paramActor.items.elementAt(i));
            }
        } else if (this.tabIndex == 3) {
            for (i = 0; i < paramActor.items.size(); i++) {
                short[] arrayOfShort1 = (short[])DataTable.getRow(((Integer)paramActor.items.elementAt(i)).intValue(), 1);
                if (arrayOfShort1[10] == 3)
                    this.filteredItems.addElement(paramActor.items.elementAt(i));
            }
        } else if (this.tabIndex == 4) {
            for (i = 0; i < paramActor.items.size(); i++) {
                short[] arrayOfShort1 = (short[])DataTable.getRow(((Integer)paramActor.items.elementAt(i)).intValue(), 1);
                if (arrayOfShort1[10] == 4)
                    this.filteredItems.addElement(paramActor.items.elementAt(i));
            }
        }
    }


    private void drawHud(Graphics g){
        Actor actor = (Actor)actors.elementAt(0);
        int i = actor.getStat(9, false);
        int j = 0;
        int k = 0;
        j += MainCanvas.spriteW;
        if(inputEnabled) {
            // Anchor 20 is TOP|LEFT, and 17 in the digit calls is TOP|HCENTER. Each digit is one
            // tenth of the strip's width.
            g.setClip(j, k, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawImage(iconImages[0], j + 0, k + 0, 20);;
            SpriteUtil.drawDigits(g, iconImages[11], i, j + 62, k + 8, iconImages[11].getWidth() / 10, iconImages[11].getHeight(), 17);
            // Bar clip width is current/max as a truncated percentage scaled to the image. For 37
            // of 120 and a 60 px bar, 3700/120 = 30 and 30*60/100 = 18 px. The max stat must not
            // be zero.
            g.setClip(j + 80, k + 15, actor.getStat(0, true) * 100 / actor.getStat(0, false) * iconImages[3].getWidth() / 100, iconImages[3].getHeight());
            g.drawImage(iconImages[3], j + 80, k + 14, 20);
            g.setClip(j + 80, k + 24, actor.getStat(1, true) * 100 / actor.getStat(1, false) * iconImages[4].getWidth() / 100, iconImages[4].getHeight());
            g.drawImage(iconImages[4], j + 80, k + 22, 20);
            // When the level equals levelCount or more, it reads the cap one index lower, so the
            // cap index stays one below the level there.
            int capIndex = i < GameConfig.levelCount ? i : i - 1;
            g.setClip(j + 70, k + 32, actor.getStat(7, false) * 100 / GameConfig.levelCaps[capIndex] * iconImages[5].getWidth() / 100, iconImages[5].getHeight());
            g.drawImage(iconImages[5], j + 70, k + 32, 20);
            if (isReady&&inputEnabled) {
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.drawImage(this.panelImage, panelX + 0, panelY + 0, 20);
                if (actor.slotIds[0] != -1 && actor.cardIds[actor.slotIds[0]] != 0) {
                    CardInfo cardInfo = DataTable.getCard(actor.cardIds[actor.slotIds[0]]);
                    // The gauge fill height is the charge as a fraction of the card cost, in
                    // thousandths. For charge 30, cost 120 and scale 50: 30000/120 = 250, then
                    // 250*50/1000 = 12 px. The cost must not be zero.
                    int i1 = actor.gauges[0] * 1000 / cardInfo.cost * this.gaugeScale / 1000;
                    g.setClip(panelX + this.gaugeOffsetX, panelY + this.gaugeOffsetY, this.gaugeWidth, i1);
                    g.drawImage(this.gaugeImage, panelX + this.gaugeOffsetX, panelY + this.gaugeOffsetY, 20);
                } else {
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.drawImage(this.gaugeImage, panelX + this.gaugeOffsetX, panelY + this.gaugeOffsetY, 20);
                }
                if (actor.slotIds[1] != -1 && actor.cardIds[actor.slotIds[1]] != 0) {
                    CardInfo cardInfo = DataTable.getCard(actor.cardIds[actor.slotIds[1]]);
                    int i1 = actor.gauges[1] * 1000 / cardInfo.cost * this.gaugeScale / 1000;
                    g.setClip(panelX + 0, panelY + this.gaugeOffsetX2, this.gaugeWidth, i1);
                    g.drawImage(this.gaugeImage, panelX + 0, panelY + this.gaugeOffsetX2, 20);
                } else {
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.drawImage(this.gaugeImage, panelX + 0, panelY + this.gaugeOffsetX2, 20);
                }
                if (actor.slotIds[2] != -1 && actor.cardIds[actor.slotIds[2]] != 0) {
                    CardInfo cardInfo = DataTable.getCard(actor.cardIds[actor.slotIds[2]]);
                    int i1 = actor.gauges[2] * 1000 / cardInfo.cost * this.gaugeScale / 1000;
                    g.setClip(panelX + this.gaugeOffsetX3, panelY + 0, this.gaugeWidth, i1);
                    g.drawImage(this.gaugeImage, panelX + this.gaugeOffsetX3, panelY + 0, 20);
                } else {
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.drawImage(this.gaugeImage, panelX + this.gaugeOffsetX3, panelY + 0, 20);
                }
                if (actor.slotIds[3] != -1 && actor.cardIds[actor.slotIds[3]] != 0) {
                    CardInfo cardInfo = DataTable.getCard(actor.cardIds[actor.slotIds[3]]);
                    int i1 = actor.gauges[3] * 1000 / cardInfo.cost * this.gaugeScale / 1000;
                    g.setClip(panelX + this.closeOffsetX, panelY + this.closeOffsetY, this.gaugeWidth, i1);
                    g.drawImage(this.gaugeImage, panelX + this.closeOffsetX, panelY + this.closeOffsetY, 20);
                } else {
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.drawImage(this.gaugeImage, panelX + this.closeOffsetX, panelY + this.closeOffsetY, 20);
                }
                MainCanvas.drawSprite(g, (this.menuState == 1) ? ((this.cameraY == 7) ? (int)MainCanvas.leftSprite : (int)MainCanvas.rightSprite) : (int)MainCanvas.centerSprite, 0, 0);
                MainCanvas.drawSprite(g, (this.menuState == 1) ? ((this.cameraY == 7) ? (int)MainCanvas.leftSprite2 : (int)MainCanvas.rightSprite2) : 0, GameConfig.screenWidth - MainCanvas.spriteW, 0);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.drawImage(this.frameImage2, this.hudX + 0, this.hudY + 0, 20);
                g.setClip(leftArrowX, arrowY, arrowWidth, arrowHeight);
                // The arrow image is a strip of frames, and the clip shows one. Shifting left
                // picks the frame: the left arrow uses 0 or 2 when pressed, the right arrow uses 1
                // or 3.
                g.drawImage(this.arrowImage, leftArrowX - arrowWidth * (InputState.isPressed(InputState.flagA) ? 2 : 0), arrowY + 0, 20);
                g.setClip(rightArrowX, rightArrowY, arrowWidth, arrowHeight);
                g.drawImage(this.arrowImage, rightArrowX - arrowWidth * (InputState.isPressed(InputState.flagB) ? 3 : 1), rightArrowY + 0, 20);
                g.setClip(this.leftSlotX, this.leftSlotY, this.slotWidth, this.slotHeight);
                g.drawImage(this.slotImage, this.leftSlotX - this.slotWidth * (InputState.isPressed(InputState.flagC) ? 2 : 0), this.leftSlotY + 0, 20);
                g.setClip(this.rightSlotX, this.rightSlotY, this.slotWidth, this.slotHeight);
                g.drawImage(this.slotImage, this.rightSlotX - this.slotWidth * (InputState.isPressed(InputState.flagD) ? 3 : 1), this.rightSlotY + 0, 20);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.drawImage(this.buttonAImage, this.buttonAX, this.buttonAY, 20);
                g.drawImage(this.buttonBImage, this.buttonBX, this.buttonBY, 20);
                g.drawImage(this.buttonCImage, this.buttonCX, this.buttonCY, 20);
                SpriteUtil.drawDigits(g, iconImages[11], actor.itemCount, this.buttonBX + 8, this.buttonBY + 4, iconImages[11].getWidth() / 10, this.barImage.getHeight(), 17);
            }
        }
    }
    /**
     * paramInt is the 1-based slot. It indexes saveSlotLabels and is also the record id in the
     * "record" store. Both try blocks swallow every exception and the method returns true either
     * way, so the label can change even when the slot is not written.
     */
    public final boolean saveGame(int paramInt) {
        try {
            // The timestamp always uses GMT+8, whatever the device zone. Calendar months start at
            // 0, hence the +1.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            int i = calendar.get(1);
            int j = calendar.get(2) + 1;
            int k = calendar.get(5);
            int m = calendar.get(11);
            int n = calendar.get(12);
            String str1 = "";
            // Only minutes are zero-padded, giving "Y/M/D  H:MM".
            if (n >= 10)
                str1 = str1 + n;
            else
                str1 = str1 + "0" + n;
            str1 = "" + i + "/" + j + "/" + k + "  " + m + ":" + str1;
            this.saveSlotLabels[paramInt - 1] = str1;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (byte b1 = 0; b1 < this.saveSlotLabels.length; b1++)
                dataOutputStream.writeUTF(this.saveSlotLabels[b1]);
            byte[] arrayOfByte1 = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("RmsDateInfo", true);
            // On a new store, addRecord creates record 1, and setRecord then rewrites that same
            // record.
            if (recordStore.getNumRecords() <= 0)
                recordStore.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
            recordStore.setRecord(1, arrayOfByte1, 0, arrayOfByte1.length);
            recordStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
        }
        Actor actor = (Actor)actors.elementAt(0);
        byte[] arrayOfByte = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("record", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The write order here is the save format. Any change must be matched wherever this
            // record is read back.
            Screen.context.hud.save(dataOutputStream);
            DataTable.save(dataOutputStream);
            dataOutputStream.writeInt(rewardCounts[0]);
            dataOutputStream.writeInt(actor.gold);
            dataOutputStream.writeUTF(actor.name);
            actor.save(dataOutputStream);
            // A null cooldowns array is stored as length 0.
            if (this.cooldowns == null) {
                dataOutputStream.writeInt(0);
            } else {
                dataOutputStream.writeInt(this.cooldowns.length);
                for (byte b1 = 0; b1 < this.cooldowns.length; b1++)
                    dataOutputStream.writeShort(this.cooldowns[b1]);
            }
            for (byte b1 = 0; b1 < columnWidths.length; b1++)
                dataOutputStream.writeShort(columnWidths[b1]);
            for (byte b1 = 0; b1 < this.layerData.length; b1++) {
                if (this.layerData[b1] != null) {
                    // The length goes out as one byte and -1 marks a null layer, so a layer must
                    // stay under 128 entries to read back unambiguously.
                    dataOutputStream.writeByte(this.layerData[b1].length);
                    for (byte b3 = 0; b3 < this.layerData[b1].length; b3++)
                        dataOutputStream.writeShort(this.layerData[b1][b3]);
                } else {
                    dataOutputStream.writeByte(-1);
                }
            }
            AudioPlayer audioPlayer = Screen.context.audioPlayer;
            DataOutputStream dataOutputStream2 = dataOutputStream;
            AudioPlayer audioPlayer2 = audioPlayer;
            dataOutputStream2.writeInt(audioPlayer2.trackIndex);
            dataOutputStream2.writeInt(audioPlayer2.volume);
            dataOutputStream.writeBoolean(Settings.soundEnabled);
            dataOutputStream.writeBoolean(Settings.vibrationOn);
            arrayOfByte = byteArrayOutputStream.toByteArray();
            // setRecord only replaces an existing record. The slot's record must already exist in
            // the store, or the exception is swallowed and nothing is saved.
            recordStore.setRecord(paramInt, arrayOfByte, 0, arrayOfByte.length);
            dataOutputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        return true;
    }

}
