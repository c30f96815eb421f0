/*
 * Holds shared layout for a 640x360 display: sizes, tap rectangles as x, y, width, height, colors
 * and attack action codes. The navigation font and its metrics are read once in the static block.
 * sSoftkeyRects is built there too, because those rects depend on the metrics.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class UiLayout {

	public static int sPanelX = 99;
	public static int sFramesPerSecond = 25;
	public static int sPanelGap = 24;
	public static int sScreenW = 640;
	public static int sScreenH = 360;
	/**
	 * Computed once at class init (25 << 1 = 50), so later changes to sFramesPerSecond do not
	 * change it.
	 */
	public static int sSideW = sFramesPerSecond << 1;
	public static final Font sNavFont;
	public static final int sNavCharW;
	public static final int sNavLineH;
	public static int sMaxLevel = 99;
	public static int[] levelCaps;
	public static final int[][] sPrimaryButtonRects = new int[][]{
		{0, 346, 18, 14}, 
		{624, 344, 16, 16}, 
		{0, 330, 18, 16}, 
		{18, 342, 16, 18}, 
		{35, 342, 16, 18}, 
		{51, 342, 16, 18}, 
		{583, 336, 24, 24}, 
		{622, 325, 18, 18}, 
		{606, 335, 18, 18}};
	public static final int[][] sMenuButtonRects = new int[][]{{33, 240, 22, 22}, {185, 240, 22, 22}};
	public static final int[][] sHelpButtonRects = new int[][]{{50, 170, 28, 28}, {160, 170, 28, 28}};
	public static final int[][] sPauseButtonRects = new int[][]{{55, 210, 28, 28}, {160, 210, 28, 28}};
	public static final int[][] sSoftkeyRects;
	public static final int[] sArrowColors = new int[]{16777215, 0, 16776960, 65280, 16711935, 16744192, 3602407, 16777215, 16777215, 16777215};
	public static int[] sScreenRgb = null;
	public static final byte[] sComboStage0Codes = new byte[]{20, 21, 22, 23};
	public static final byte[] sComboStage1Codes = new byte[]{24, 25, 26, 27};
	public static final byte[] sComboStage2Codes = new byte[]{28, 29, 30, 31};
	public static final byte[] sComboStage3Codes = new byte[]{32, 33, 34, 35};
	/**
	 * The attack action codes by facing, element k for combo stage k: column n of the four tables
	 * above (up 0, right 1, down 2, left 3).
	 */
	public static final byte[] upKeys = {sComboStage0Codes[0], sComboStage1Codes[0], sComboStage2Codes[0], sComboStage3Codes[0]};
	/**
	 * Static initializers run in text order, so these arrays stay below the stage tables they
	 * read; rightKeys holds 21, 25, 29, 33.
	 */
	public static final byte[] rightKeys = {sComboStage0Codes[1], sComboStage1Codes[1], sComboStage2Codes[1], sComboStage3Codes[1]};
	public static final byte[] downKeys = {sComboStage0Codes[2], sComboStage1Codes[2], sComboStage2Codes[2], sComboStage3Codes[2]};
	public static final byte[] leftKeys = {sComboStage0Codes[3], sComboStage1Codes[3], sComboStage2Codes[3], sComboStage3Codes[3]};

	static {
		sNavFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		sNavCharW = sNavFont.charWidth('口');
		// Line height is the font height plus one pixel of spacing.
		sNavLineH = sNavFont.getHeight() + 1;
		// The left rect spans two characters at the bottom-left and the right one mirrors it; with
		// a character width of 12 and a line height of 14 they are 0, 346, 24, 14 and 616, 346,
		// 24, 14.
		sSoftkeyRects = new int[][]{
			{0, sScreenH - sNavLineH, sNavCharW << 1, sNavLineH}, 
			{sScreenW - (sNavCharW << 1), sScreenH - sNavLineH, sNavCharW << 1, sNavLineH}};
	}
}
