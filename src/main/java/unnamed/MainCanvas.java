/*
 * Runs the game's screen and main loop on a Nokia full-screen MIDP canvas, driven by a byte state
 * machine in which run and paint both switch on state. The constructor starts this canvas's frame
 * thread (run) and a LoaderThread. Each tick, run does the work of the current state and then
 * repaints: 8 loads the logo images, 1 steps through the splash logos, 0 builds the record stores,
 * SMS payment, data tables and controllers, 3 drives the loading bar, 4 plays, 6 waits for a key
 * or tap to resume, and 7 polls the payment component. Key and pointer callbacks route input by
 * the same state. hideNotify sets pendingPause, which run turns into state 6 while saving
 * lastState. Purchase flags live in the static purchased array, mirrored in the "message" record
 * store.
 */
package unnamed;

import Engine.Midlet;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import smsones.bwPaySMS;

public final class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Starts at 8, so the first tick loads the logos. Written by run and by the payment result,
	 * and read by paint and the input callbacks on the UI thread.
	 */
	public byte state = 8;
	private static final int FRAMES_PER_SECOND = UiLayout.sFramesPerSecond;
	private static final int frameDelay = 1000 / MainCanvas.FRAMES_PER_SECOND;
	/**
	 * Number of ticks each splash logo stays on screen.
	 */
	private static final int animFrames = UiLayout.sPanelGap;
	private static Font font = UiLayout.sNavFont;
	protected static final int screenWidth = UiLayout.sScreenW;
	protected static final int screenHeight = UiLayout.sScreenH;
	/**
	 * Six (dx, dy) pairs with dx always 0, so the view jumps down 2 and up 1 pixel on alternate
	 * paints.
	 */
	private static final byte shakeOffsets[][] = new byte[][] {
		{
			0, 2
		}, {
			0, -1
		}, {
			0, 2
		}, {
			0, -1
		}, {
			0, 2
		}, {
			0, -1
		}
	};
	/**
	 * lastTick is when the current tick started and frameEnd when its repaint finished; their
	 * difference decides the sleep.
	 */
	private static long lastTick = 0L;
	private static long frameEnd = 0L;
	/**
	 * Set while paint runs so a nested paint call returns at once.
	 */
	private boolean painting = false;
	
	/**
	 * loadDone is set by run in state 3 after the target screen is activated; loadFinished is set
	 * by paint once the bar reaches 100. State 3 moves to 4 only when both are true.
	 */
	protected boolean loadDone = false;
	public boolean loadFinished = false;
	private boolean shaking = false;
	private boolean visible = true;
	/**
	 * -1 shakes until setShake(false, ...) is called; a positive value stops after that many
	 * passes through the six offsets.
	 */
	private int shakeCycles = -1;
	protected Screen currentScreen = null;
	
	public boolean loading = false;
	
	private Thread mainThread = null;
	
	public UiController uiController = null;

	public GameState hud = null;
	public DataLoader dataLoader = null;

	public Level level = null;
	public InputState input = null;

	public Overlay overlay = null;
	
	public AudioPlayer audioPlayer = null;
	
	/**
	 * Drawn in state 3 one per line, starting at y = 50.
	 */
	private String[] loadingLines = null;
	/**
	 * lastSecond is the time of the last one-second step; secondCounter counts ticks since then
	 * and is cleared each second.
	 */
	private long lastSecond = 0L;
	private byte secondCounter = 0;
	private byte logoTicks = 0;
	private byte logoIndex = 0;
	protected byte loadProgress = 0;
	/**
	 * Decremented each tick; the state work runs only once it is 0 or below, and it is then reset
	 * to 0. Set to 2, for example, it makes two ticks repaint only.
	 */
	private byte throttle = 0;
	private int shakeIndex = 0;
	private Image[] logoImages = new Image[4];
	private Image logoTop = null;
	private Image barImage = null;
	/**
	 * Red, green and blue parts, each meant to fit 0 to 255, packed as 0xRRGGBB when drawn.
	 */
	protected int[] fadeColor = new int[3];
	
	/**
	 * Filled by loadSpriteTable: column 0 of each row is an image name, later columns are ids.
	 */
	private static String[][] spriteTable = null;
	
	private Image digitImage = null;
	/**
	 * State to return to when state 6 is left.
	 */
	private byte lastState = 0;
	/**
	 * Set by hideNotify on the UI thread and consumed by the next logic tick in run.
	 */
	private boolean pendingPause = false;
	public Vector newsItems = null;
	/**
	 * Set by startPay; only when payPending is true does a successful payment mark
	 * purchased[payIndex] and save it.
	 */
	private boolean payPending = false;
	private int payIndex = -1;
	
	private bwPaySMS payment;
	
	private String payCpid;
	
	/**
	 * One flag per billing index; nonzero means bought, and startPay refuses that index. Saved as
	 * record 1 of the "message" store.
	 */
	public static byte[] purchased = new byte[50];
	
	private static Image spriteStrip = null;
	
	public static byte MODE_1 = 1;
	public static byte MODE_2 = 2;
	public static byte MODE_3 = 3;
	public static byte MODE_4 = 4;
	public static byte MODE_5 = 5;
	
	private Thread loaderThread;
	
	/**
	 * One entry is picked at random for each loading pass and wrapped by paint.
	 */
	public static String[] subtitles = null;
	private int subtitleIndex = 0;
	/**
	 * Sound setting captured on the first hide and restored when state 6 resumes.
	 */
	public static boolean savedSound;
    public static int spriteW;
	public static int spriteH;
	
	/**
	 * firstHide makes a second hide before resuming keep the setting saved by the first, instead
	 * of the already muted false. startupTick is cleared by startPay so the first state-7 tick
	 * only increments it; payment.update is polled from the next tick.
	 */
	private static boolean firstHide = true;
	private static byte startupTick = 0;
	
	/**
	 * Both threads are created before either starts; the frame thread starts first and begins in
	 * state 8.
	 */
	public MainCanvas() {
		this.loaderThread = new LoaderThread(this);
		this.mainThread = new Thread(this);
		this.mainThread.start();
		this.loaderThread.start();
	}
	
	protected final void paint(Graphics g) {
		if (this.painting) {
			return;
		}
		
		// With the shake on, each paint translates by the next offset. With shakeCycles 2 the
		// shake ends after 12 paints; with -1 shakeIndex wraps to 0 after 6.
		this.painting = true;
		
		if (this.shaking) {
			g.translate(this.shakeOffsets[this.shakeIndex % this.shakeOffsets.length][0],
					this.shakeOffsets[this.shakeIndex % this.shakeOffsets.length][1]);
			
			this.shakeIndex++;
			
			if (this.shakeCycles != -1) {
				if (this.shakeIndex >= this.shakeOffsets.length * this.shakeCycles) {
					this.shaking = false;
					this.shakeCycles = -1;
				}
			} else if (this.shakeIndex >= this.shakeOffsets.length) {
				this.shakeIndex = 0;
			}
		}
		
		g.setFont(font);
		
		switch (this.state) {
		// Black screen with a centred loading message.
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.drawString("游戏加载中。。。",
					UiLayout.sScreenW / 2,
					UiLayout.sScreenH / 2 - UiLayout.sNavLineH / 2,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 1:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			// logoIndex can reach the array length before run leaves state 1, so the bound is
			// checked before indexing.
			if (this.logoIndex < this.logoImages.length && this.logoImages[this.logoIndex] != null) {
				g.drawImage(this.logoImages[this.logoIndex],
						screenWidth >> 1,
						screenHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case 2:
			// Black screen with a label at the bottom left; key -6 acts on it in keyPressed.
			g.setColor(0);
			g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			g.setColor(16777215);
			g.drawString("跳过",
					2,
					UiLayout.sScreenH - 2,
					Graphics.BOTTOM | Graphics.LEFT);
			break;
			
		case 3:
			if (loading) {
				int loadY = screenHeight - 40;
				// Pixels per percent for the fallback bar; on a 240-pixel screen that is 2, so
				// 100% fills 200 pixels. Integer division can make it 0 on screens under 100
				// pixels.
				int loadW = UiLayout.sScreenW / 100;
				
				if (!this.loadFinished) {
					// Progress advances 2 per paint and is held at 96 until loadDone. From 94 it
					// goes to 96 and waits; once loadDone is set, the next paint lifts it from 98
					// to 100 and sets loadFinished.
					this.loadProgress += 2;
					
					if (this.loadProgress >= 96 && !this.loadDone) {
						this.loadProgress = 96;
					} else if (this.loadDone && this.loadProgress >= 96) {
						this.loadProgress = 100;
						this.loadFinished = true;
					}
				}
				
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				
				if (this.loadingLines != null) {
					g.setColor(16777215);
					
					for (int i = 0; i < this.loadingLines.length; i++) {
						g.drawString(this.loadingLines[i],
								UiLayout.sScreenW / 2,
								50 + i * UiLayout.sNavLineH,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
				
				g.setClip(0, 0, screenWidth, screenHeight);
				
				// With both images loaded the bar image is revealed; otherwise plain rectangles
				// are drawn.
				if (this.logoTop != null && this.barImage != null) {
					g.drawImage(this.logoTop,
							screenWidth - this.logoTop.getWidth() >> 1, 20,
							Graphics.TOP | Graphics.LEFT);
					
					int barX = screenWidth - this.barImage.getWidth() >> 1;
					int barY = 20 + this.logoTop.getHeight() + 30;
					int barW = this.barImage.getWidth();
					int barH = this.barImage.getHeight();
					
					// The bar image is revealed in proportion to the progress.
					g.setClip(barX, barY,
							barW * this.loadProgress / 100, barH);
					g.drawImage(this.barImage,
							barX, barY,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(16777215);
					// The percentage is right-aligned one character width past the centre, one
					// line above the bar.
					g.drawString(this.loadProgress + "%",
							screenWidth / 2 + UiLayout.sNavCharW,
							barY - UiLayout.sNavLineH,
							Graphics.TOP | Graphics.RIGHT);
				} else {
					// A light frame one pixel larger on each side, then a dark fill of
					// loadProgress * loadW pixels.
					g.setColor(15790320);
					g.fillRect(
							(UiLayout.sScreenW - loadW * 100) / 2 - 1,
							loadY - 1,
							loadW * 100 + 2,
							UiLayout.sNavLineH + 4 + 2);
					g.setColor(986895);
					g.fillRect(
							(UiLayout.sScreenW - loadW * 100) / 2,
							loadY,
							this.loadProgress * loadW,
							UiLayout.sNavLineH + 4);
					loadY += 2;
					// The text is drawn offset by one pixel up, right, down and left in the
					// outline colour, then in white on top, giving an outlined label.
					g.setColor(65535);
					g.drawString("载入中：" + this.loadProgress + "%",
							UiLayout.sScreenW / 2,
							loadY - 1,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("载入中：" + this.loadProgress + "%",
							UiLayout.sScreenW / 2 + 1,
							loadY,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("载入中：" + this.loadProgress + "%",
							UiLayout.sScreenW / 2,
							loadY + 1,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("载入中：" + this.loadProgress + "%",
							UiLayout.sScreenW / 2 - 1,
							loadY,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(16777215);
					g.drawString("载入中：" + this.loadProgress + "%",
							UiLayout.sScreenW / 2,
							loadY,
							Graphics.TOP | Graphics.HCENTER);
				}
				
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				
				if (subtitles != null) {
					// Subtitles start three lines above the bottom and keep 120-pixel side
					// margins.
					int subY = screenHeight - UiLayout.sNavLineH * 3;
					int charW = UiLayout.sNavCharW;
					int lineH = UiLayout.sNavLineH;
					int subX;
					
					// A line wider than screenWidth - 240 starts at x = 120; otherwise it is
					// centred. E.g. width 640, charW 20, 30 characters: 600 > 400, so it starts at
					// 120.
					if (subtitles[this.subtitleIndex].length() * charW > screenWidth - 240) {
						subX = 120;
					} else {
						subX = screenWidth - subtitles[this.subtitleIndex].length() * charW >> 1;
					}
					
					for (int i = 0; i < subtitles[this.subtitleIndex].length(); i++) {
						g.drawChar(subtitles[this.subtitleIndex].charAt(i),
								subX + 2, subY + 2, 0);
						
						// After each character, passing screenWidth - 120 wraps to the next line.
						// In the example the wrap comes at i = 20 (x 540 > 520); 30 - 20 = 10
						// characters give 200 <= 400, so the next line starts at (640 - 200) >> 1
						// = 220.
						if ((subX += charW) > screenWidth - 120) {
							if ((subtitles[this.subtitleIndex].length() - i) * charW > screenWidth - 240) {
								subX = 120;
							} else {
								subX = screenWidth
										- (subtitles[this.subtitleIndex].length() - i) * charW
										>> 1;
							}
							
							subY += lineH;
						}
					}
				}
			}
			break;
		case 4:
			g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			g.setColor(0);
			g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			
			// The scene is drawn first, then the fade, the overlay, the timer and the wait mark on
			// top, in that order.
			this.currentScreen.render(g);
			
			if (GameState.fadeMode != 0) {
				// At alpha 255 the fade colour is filled solid; below that it is blended over the
				// scene. fadeColor holds the red, green and blue parts.
				if (this.hud.fadeAlpha == 255) {
					g.setColor((this.fadeColor[0] << 16)
							| (this.fadeColor[1] << 8)
							| this.fadeColor[2]);
					g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
					g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
				} else {
					DrawUtil.drawTinted(g, UiLayout.sScreenW, UiLayout.sScreenH,
							(this.fadeColor[0] << 16) | (this.fadeColor[1] << 8) | this.fadeColor[2],
							this.hud.fadeAlpha);
				}
			}
			
			if (!this.overlay.isHidden()) {
				this.overlay.render(g);
			}
			
			// The timer is drawn right to left as minutes, a separator cell and seconds, starting
			// at 260 pixels from the right edge. E.g. 75 gives 1 minute 15 seconds.
			if (GameState.timerSeconds[0] != 0) {
				int remaining = GameState.timerSeconds[0];
				int minutes = remaining / 60;
				int seconds = remaining % 60;
				
				int digitX = UiLayout.sScreenW - 260;
				
				try {
					if (this.digitImage == null) {
						this.digitImage = Image.createImage("/system/110.png");
					}
					
					// The digit image is read as 11 equal cells.
					int digitW = this.digitImage.getWidth() / 11;
					
					// Seconds below 10 are drawn as the digit and then a 0 to its left, so 5 shows
					// as "05"; either way digitX ends two cells left of where it started.
					if (seconds < 10) {
						DrawUtil.drawNumber(g, this.digitImage, seconds, digitX, 4,
								this.digitImage.getWidth() / 11,
								this.digitImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
						
						digitX -= digitW;
						DrawUtil.drawNumber(g, this.digitImage, 0, digitX, 4,
								this.digitImage.getWidth() / 11,
								this.digitImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
						
						digitX -= digitW;
					} else {
						DrawUtil.drawNumber(g, this.digitImage, seconds, digitX, 4,
								this.digitImage.getWidth() / 11,
								this.digitImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
						
						digitX -= digitW << 1;
					}
					
					// The clip keeps one cell to the left of digitX while the whole image is drawn
					// right-anchored at digitX, so only the image's last cell shows there; minutes
					// are then drawn right-aligned one cell further left.
					g.setClip(digitX - digitW, 4,
							this.digitImage.getWidth() / 11,
							this.digitImage.getHeight());
					g.drawImage(this.digitImage, digitX, 4, Graphics.TOP | Graphics.RIGHT);
					DrawUtil.drawNumber(g, this.digitImage, minutes, digitX - digitW, 4,
							this.digitImage.getWidth() / 11,
							this.digitImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
				} catch (Exception e) {
				}
			}
			
			// Drawn last so it stays above the scene and the overlay.
			PointerState.drawWaitMark(g);
			break;
		case 6:
			// Black pause screen with a centred prompt to tap and continue.
			g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			g.setColor(0);
			g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			g.setColor(16777215);
			g.drawString("点击屏幕继续",
					UiLayout.sScreenW / 2,
					UiLayout.sScreenH / 2 - UiLayout.sNavLineH / 2,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 7:
			this.payment.paint(g);
			break;
		}
		
		this.painting = false;
	}
	
	protected final void keyPressed(int k) {
		// States 0, 1, 3 and 5 ignore keys.
		switch (this.state) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			switch (k) {
			case -6:
				// Key -6 skips only while the player is started.
				if (this.audioPlayer.player.getState() == Player.STARTED) {
					this.uiController.switchScreen("UI_0");

					try {
						this.audioPlayer.stop();
					} catch (MediaException e) {
					}
				}
				break;
			default:
				break;
			}
			return;
		case 3:
			return;
		case 4:
			// Presses are dropped while a message box has just closed or the game is busy, so they
			// never reach InputState.
			if (!GameState.dialogClosed && !GameState.busy) {
				InputState.press(k);
			}
			break;
		case 5:
			return;
		case 6:
			// In pause any key is passed on; the state-6 tick in run sees it and resumes.
			InputState.press(k);
			return;
		case 7:
			this.payment.keyPressed(k);
			break;
		default:
			break;
		}
	}
	
	protected final void keyReleased(int k) {
		switch (this.state) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			return;
		case 4:
			// Releases reach InputState in states 4 and 6 even when the press was dropped.
			InputState.release(k);
			return;
		case 5:
			return;
		case 6:
			InputState.release(k);
			break;
		default:
			break;
		}
	}
	
	protected final void pointerPressed(int x, int y) {
		switch (this.state) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			return;
		case 4:
			// Touch goes to the current Screen only during play.
			this.currentScreen.onPointerPressed(x, y);
			return;
		case 5:
			return;
		case 6:
			// A tap in pause is recorded as a POUND tap, which the state-6 tick consumes to
			// resume.
			InputState.markTap(InputState.POUND);
			return;
		case 7:
			this.payment.pointerPressed(x, y, false);
			break;
		default:
			break;
		}
	}
	
	protected final void pointerReleased(int x, int y) {
		switch (this.state) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			return;
		case 4:
			this.currentScreen.onPointerReleased(x, y);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Restarts the offset sequence from its first entry.
	 */
	public final void setShake(boolean shaking, int cycles) {
		this.shaking = shaking;
		this.shakeCycles = cycles;
		this.shakeIndex = 0;
	}
	
	protected final void showNotify() {
		// Repeated calls are no-ops. Becoming visible does not leave state 6; that waits for a key
		// or tap.
		if (this.visible) {
			return;
		}
		
		this.visible = true;
		InputState.dispatchDefault();
	}
	
	protected final void hideNotify() {
		if (!this.visible) {
			return;
		}
		
		// Sound is muted on the first hide and restored when state 6 resumes.
		if (firstHide) {
			firstHide = false;
			savedSound = Settings.soundOn;
			Settings.soundOn = false;
		}
		
		this.visible = false;
		// run turns this into state 6 on its next logic tick.
		this.pendingPause = true;
		InputState.dispatchDefault();
	}
	
	// Rows are CRLF-separated, columns space-separated; column 0 is the image name, the rest are ids mapped to it.
	public void loadSpriteTable(String resName) {
		// At most 2048 bytes are read in a single call, and parsing stops at the first zero byte.
		// Bytes are cast straight to char, so only single-byte text survives.
		try {
			InputStream is;
			byte[] buf;
			
			// No resource leaves spriteTable as it was.
			if ((is = (this).getClass().getResourceAsStream(resName)) == null) {
				return;
			}
			
			buf = new byte[2048];
			
			try {
				is.read(buf);
				is.close();
				
				StringBuffer cell = new StringBuffer();
				
				int lineCount = 1;
				
				// First pass counts rows as one plus the number of CRLF pairs.
				for (int i = 0; i < buf.length && buf[i] != 0; i++) {
					if (buf[i] == '\r' && buf[i + 1] == '\n') {
						lineCount++;
						i++;
					}
				}
				
				// Rows have 100 fixed columns. E.g. "a 1 2\r\nb 3\r\n" gives three rows: {a,1,2},
				// {b,3} and an empty one.
				spriteTable = new String[lineCount][100];
				
				int row = 0;
				int col = 0;
				
				for (int i = 0; i < buf.length && buf[i] != 0; i++) {
					// A cell is stored only when a space or CRLF ends it.
					if (buf[i] == '\r' && buf[i + 1] == '\n') {
						spriteTable[row][col] = cell.toString();
						cell.delete(0, cell.length());
						row++;
						col = 0;
						i++;
					} else if (buf[i] == ' ') {
						spriteTable[row][col] = cell.toString();
						cell.delete(0, cell.length());
						col++;
					} else {
						cell.append((char) buf[i]);
					}
				}
			} catch (Exception e) {
			} finally {
				is.close();
			}
		} catch (Exception e) {
		}
	}
	
	public final void setLoadingLines(String[] lines) {
		this.loadingLines = lines;
	}
	
	/**
	 * Drops the news list before the MIDlet exits.
	 */
	public final void quit() {
		this.newsItems = null;
		Midlet.quit();
	}
	
	public static String findSpriteName(String id) {
		String found = null;
		
		for (int i = 0; i < spriteTable.length; i++) {
			// Ids are scanned from column 1 up to the first null. The break leaves only the inner
			// loop, so later rows are still searched and a later match for the same id wins. E.g.
			// row "hero 5 6" with id "6" yields "hero".
			for (int j = 1; j < spriteTable[i].length; j++) {
				if (spriteTable[i][j] != null) {
					if (spriteTable[i][j].equals(id)) {
						found = spriteTable[i][0];
						break;
					}
				} else {
					break;
				}
			}
		}
		
		// A missing id is reported only by the null return; the exception is caught where it is
		// thrown.
		if (found == null) {
			try {
				throw new Exception("sprite创建失败，没有找到对应的图片资源。");
			} catch (Exception e) {
			}
		}
		
		return found;
	}
	
	// Loads the purchase flags, or rewrites the store when forced or empty.
	private static void syncMessageStore(boolean force) {
		// The store holds one record of purchased.length bytes. On first run the flags are zeroed
		// and written; otherwise record 1 is copied into purchased. Errors leave purchased
		// unchanged.
		try {
			RecordStore rs = null;
			int count;
			
			rs = RecordStore.openRecordStore("message", true);
			count = rs.getNumRecords();
			
			// Deleting and reopening gives a fresh store, so the single record written is again
			// record id 1, which the read branch expects.
			if (force || count == 0) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("message");
				rs = RecordStore.openRecordStore("message", true);
				
				if (count == 0) {
					for (int i = 0; i < purchased.length; i++) {
						purchased[i] = 0;
					}
				}
				
				rs.addRecord(purchased, 0, purchased.length);
				rs.closeRecordStore();
			} else {
				rs.getRecord(1, purchased, 0);
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * msg[1] is the billing index, msg[2] equal to 1 sets payPending, and an optional msg[3] equal
	 * to 1 sets isForce (true when absent). Returns true only once doBwPay has been called.
	 */
	public final boolean startPay(String[] msg) {
		try {
			String smsNum = null;
			
			if (this.audioPlayer != null) {
				if (!this.audioPlayer.playing) {
					try {
						this.audioPlayer.stop();
					} catch (MediaException e) {
					}
				}
			}
			
			int priceIdx = Integer.parseInt(msg[1]);
			// payResult is 3 while a request is under way; failures below set it to 0. An index
			// already bought returns false with payResult left at 3.
			GameState.payResult = 3;
			
			if (purchased[priceIdx] != 0) {
				return false;
			}
			
			// The billing code comes from a MIDlet property named by the index, e.g. index 3 reads
			// "SMS-Billing-Code3".
			smsNum = Midlet.getProperty(
					new StringBuffer().append("SMS-Billing-Code")
							.append(priceIdx).toString());
			
			if (smsNum == null) {
				// A missing property is shown to the player through the hud script with the index,
				// and the request fails.
				this.hud.execute(new String[][] {
					{
						"`19",
						new StringBuffer()
								.append((char) 1)
								.append("缺少短信字段：").append(priceIdx).append("号。")
								.toString()
					}
				}, true);
				GameState.payResult = 0;
				return false;
			}
			
			DrawUtil.setSmsCode(smsNum);
			this.payIndex = priceIdx;
			
			if (Integer.parseInt(msg[2]) == 1) {
				this.payPending = true;
			} else {
				this.payPending = false;
			}
			
			boolean isForce = true;
			
			if (msg.length >= 4) {
				isForce = Integer.parseInt(msg[3]) == 1;
			}
			
			startupTick = 0;
			// A non-numeric cpid or a bad message field throws and lands in the catch below,
			// giving payResult 0.
			this.payment.doBwPay(Integer.parseInt(DrawUtil.cpid), priceIdx, DrawUtil.payChannel, isForce,
					false);
			return true;
		} catch (Exception e) {
			GameState.payResult = 0;
			return false;
		}
	}
	
	/**
	 * Runs for the app's lifetime; each pass does one tick of logic, repaints synchronously with
	 * serviceRepaints, then sleeps the rest of the frame.
	 */
	public final void run() {
		while (true) {
			lastTick = System.currentTimeMillis();
			
			if (this.throttle-- <= 0) {
				this.throttle = 0;
				this.secondCounter++;
				
				// Once more than a second has passed, the shared countdown drops by one, but only
				// while Settings.soundOn is true; since hideNotify mutes sound, it also stops
				// while paused.
				if (lastTick - this.lastSecond > 1000L) {
					if (this.hud != null) {
						if (GameState.timerSeconds != null
								&& GameState.timerSeconds[0] > 0
								&& Settings.soundOn) {
							GameState.timerSeconds[0]--;
						}
					}
					
					this.secondCounter = 0;
					this.lastSecond = lastTick;
					Runtime.getRuntime().totalMemory();
					Runtime.getRuntime().freeMemory();
					Runtime.getRuntime().freeMemory();
				}
				
				DrawUtil.frameCounter++;
				
				if (this.pendingPause) {
					this.pendingPause = false;
					
					// A hide during pause keeps the state saved before it. State 7 is not replaced
					// by the pause screen, so the payment screen stays up.
					if (this.state != 6) {
						this.lastState = this.state;
					}
					
					if (this.state != 7) {
						this.state = 6;
					}
				}
				
				switch (this.state) {
				case 0:
					try {
						syncMessageStore(false);
						String cpid = Midlet.getProperty("bw_cpid");
						
						// Without a bw_cpid property the payment uses the built-in default id;
						// keys -6 and -7 are handed to the payment component.
						if (cpid != null) {
							DrawUtil.setCpid(cpid);
							this.payCpid = DrawUtil.cpid;
						} else {
							this.payCpid = "2102";
						}
						
						this.payment = new bwPaySMS(this.payCpid, purchased.length,
								this.screenWidth, this.screenHeight,
								Midlet.activeInstance, this,
								-6, -7,
								UiLayout.sNavFont, false);
						
						RecordStore store = null;
						
						// The "record" store is given two empty records on first run.
						if ((store = RecordStore.openRecordStore("record", true)).getNumRecords() < 2) {
							store.addRecord(null, 0, 0);
							store.addRecord(null, 0, 0);
						}
						
						store.closeRecordStore();
						DrawUtil.backgroundImage = Image.createImage("/system/100.png");
						loadSpriteTable("/aaa.bin");
						this.dataLoader = new DataLoader();
						this.dataLoader.loadProperty("/bin/property.bin");
						this.dataLoader.loadItem("/bin/item.bin");
						this.dataLoader.loadMagic("/bin/magic.bin");
						this.dataLoader.loadQuest("/bin/quest.bin");
						this.dataLoader.loadAchievement("/bin/achievement.bin");
						this.dataLoader.loadTips("/bin/tips.bin");
						this.uiController = new UiController(this);
						this.level = new Level();
						this.input = new InputState();
						this.audioPlayer = new AudioPlayer();
						this.hud = new GameState(this);
						this.overlay = new Overlay(this.input, this.hud);
						new Dispatcher(this.uiController, this.hud);
						
						this.digitImage = Image.createImage("/system/110.png");
						spriteStrip = Image.createImage("/system/146.png");
                        // spriteStrip is read as six equal cells, which drawSprite relies on.
                        spriteW = spriteStrip.getWidth() / 6;
						spriteH = spriteStrip.getHeight();
						InputStream is;
						
						// The news file is a count byte followed by three UTF strings per item,
						// stored flat, so item k is at elements 3k to 3k + 2.
						if ((is = (this).getClass().getResourceAsStream("/news")) != null) {
							DataInputStream in;
							byte newsCount = (in = new DataInputStream(is)).readByte();
							this.newsItems = new Vector();
							
							for (int i = 0; i < newsCount; i++) {
								this.newsItems.addElement(in.readUTF());
								this.newsItems.addElement(in.readUTF());
								this.newsItems.addElement(in.readUTF());
							}
							
							in.close();
							is.close();
						}
					} catch (Exception e) {
					}
					
					// Reached even after an exception above, once initialisation has been tried.
					this.uiController.switchScreen("UI_0");
					break;
				case 1:
					// Each logo shows for animFrames ticks. The first missing image, or the end of
					// the four, ends the splash, frees the logos and starts initialisation in state 0.
					if (++this.logoTicks >= animFrames) {
						this.logoIndex++;
						this.logoTicks = 0;
						
						if (this.logoIndex >= this.logoImages.length || this.logoImages[this.logoIndex] == null) {
							for (int i = 0; i < this.logoImages.length; i++) {
								this.logoImages[i] = null;
							}
							
							this.state = 0;
						}
					}
					break;
				case 3:
					// State 3 takes several ticks: the first activates the target screen and sets
					// loadDone, paint then brings the bar to 100 and sets loadFinished, and a
					// later tick enters state 4.
					if (this.loadDone && this.loadFinished) {
						this.state = 4;
						this.loading = false;
					}
					
					if (!this.loadDone) {
						this.loading = true;
						
						if (subtitles != null) {
							this.subtitleIndex = DrawUtil.randomInt(0, subtitles.length - 1);
						}
						
						this.uiController.activateScreen(this.uiController.screenId);
						this.loadDone = true;
					}
					break;
				case 4:
					PointerState.update();
					InputState.latchFrame();
					
					// An open overlay takes all input. The scene handles input only when the hud
					// is ready and play takes input, or when a message box has just closed.
					if (!this.overlay.isHidden()) {
						this.overlay.update();
					} else {
						if (this.hud.isReady() && PointerState.takesInput || GameState.dialogClosed) {
							this.currentScreen.handleInput();
							
							if (GameState.dialogClosed) {
								InputState.dispatchDefault();
								GameState.dialogClosed = false;
							}
						}
					}
					
					// The hud advances only while PointerState takes input; the screen's update
					// runs every tick regardless.
					if (PointerState.takesInput) {
						this.hud.tick();
					}
					
					this.currentScreen.update();
					break;
				case 5:
					// Clears the screens, level and loaded data; this branch sets no other state.
					this.uiController.screens.clear();
					this.level.reset();
					DataLoader.clearAll();
					break;
				case 6:
					try {
						if (!this.audioPlayer.playing) {
							this.audioPlayer.stop();
						}
						
						InputState.latchFrame();
						
						// Any key or a screen tap resumes the saved state and restarts the music
						// with its path and loop count; the canvas is on screen again.
						if (InputState.anyPressed()
								|| InputState.consumeTap(InputState.POUND)) {
							// lastState was saved by the pause logic or set to 4 by a payment
							// result. Clearing firstHide lets the next hide save the sound setting
							// again.
							this.state = this.lastState;
							this.visible = true;
							Settings.soundOn = savedSound;
							firstHide = true;
							
							if (this.audioPlayer != null
									&& !this.audioPlayer.playing) {
								this.audioPlayer.play(
										this.audioPlayer.track,
										"audio/midi",
										null,
										this.audioPlayer.loopCount);
							}
						}
					} catch (Exception e) {
					}
					break;
				case 7:
					try {
						if (startupTick == 0) {
							startupTick++;
							break;
						}
						
						String[] res;
						
						// Only result codes 2 and 3 end the payment; other codes keep polling.
						if ((res = this.payment.update()) != null && res[0] != null) {
							int code = Integer.parseInt(res[0]);
							// choice is preset to 3 and then set to 1 for code 2 or 0 for code 3.
							BattleScreen.choice = 3;
							
							switch (code) {
							case 2:
							case 3:
								if (code == 2) {
									GameState.payResult = 1;
									BattleScreen.choice = 1;
									
									// A success is recorded and saved only when startPay was asked
									// to record it.
									if (this.payPending) {
										purchased[this.payIndex] = 1;
										syncMessageStore(true);
									}
									
									this.uiController.showScreen("UI_1");
									BattleScreen.addAchievementProgress(0, 1);
								} else {
									GameState.payResult = 0;
									BattleScreen.choice = 0;
								}
								
								InputState.dispatchDefault();
								InputState.endFrame();
								System.out.println(new StringBuffer().append("m_result = ")
										.append(BattleScreen.choice).toString());
								// Both outcomes go to the pause screen with gameplay as the state
								// to resume, so a key or tap returns to play.
								this.lastState = 4;
								this.state = 6;
								break;
							default:
								break;
							}
						}
					} catch (Exception e) {
					}
					break;
				case 8:
					try {
						for (int i = 0; i < this.logoImages.length; i++) {
							InputStream in;
							
							// Logos come from /logo0.png to /logo3.png; a resource with 4 or fewer
							// bytes available counts as missing.
							if ((in = (this).getClass().getResourceAsStream(
									new StringBuffer().append("/logo").append(i).append(".png")
											.toString())) != null
									&& in.available() > 4) {
								this.logoImages[i] = Image.createImage(in);
								in.close();
							} else {
								this.logoImages[i] = null;
							}
						}
						
						this.logoTop = Image.createImage("/system/131.png");
						this.barImage = Image.createImage("/system/132.png");
					} catch (IOException e) {
					}
					
					this.state = 1;
					break;
				}
			}
			
			this.repaint();
			this.serviceRepaints();
			frameEnd = System.currentTimeMillis();
			
			try {
				// frameDelay is 1000 / FRAMES_PER_SECOND ms, e.g. 50 ms at 20 frames per second.
				// Only the rest of that budget is slept, and an overrun frame sleeps 0 ms to
				// yield.
				if (frameEnd - lastTick < this.frameDelay) {
					Thread.sleep(this.frameDelay - (frameEnd - lastTick));
				} else {
					Thread.sleep(0L);
				}
			} catch (Exception e) {
			}
			
			try {
				// While hidden, stop is requested again after every frame.
				if (this.audioPlayer != null && !this.visible) {
					if (!this.audioPlayer.playing) {
						this.audioPlayer.stop();
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * spriteStrip is a strip of six equal cells. The clip shows one cell and the image shifts left
	 * by spriteId cells, e.g. id 2 with 30-pixel cells draws the image at x - 60.
	 */
	public static void drawSprite(Graphics g, int spriteId, int x, int y) {
		// The clip is left set to the cell, so callers must reset it before drawing anything else.
		g.setClip(x, y, spriteW, spriteH);
		g.drawImage(spriteStrip, x - spriteW * spriteId, y, Graphics.TOP | Graphics.LEFT);
	}
}
