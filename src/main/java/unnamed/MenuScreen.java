/*
 * Runs the title menu as a staged scene. Stage 3 asks about music, 0 plays the intro, 1 waits for
 * a key, 2 is the seven-entry menu and 4 picks one of two save slots. onShow builds the scene and
 * loads images and a random news item; onHide and a successful load release them. Each frame,
 * update ticks the scene and handleInput acts on keys, while onPointerPressed turns taps into
 * marked keys and then calls handleInput itself. The help overlay and the news page take input
 * before the stages do.
 */
package unnamed;

import Engine.Midlet;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public final class MenuScreen implements Screen {

	/**
	 * Scene item offsets are added to this center, 320 by 180 at the default screen size.
	 */
	private int centerX = UiLayout.sScreenW / 2;
	private int centerY = UiLayout.sScreenH / 2;
	private HelpOverlay helpOverlay = null;
	private Image menuSheetImage = null;
	/**
	 * Maps each of the seven menu positions to an action code in handleInput and to a row of the
	 * nine-row menu sheet in render; for example, position 2 gives code 3.
	 */
	private byte[] menuFrameIndices = new byte[] { 0, 1, 3, 4, 5, 6, 8 };
	private byte menuIndex;
	private byte saveSlot;
	private Scene menuScene = null;
	private int introTick = 0;
	/**
	 * True until the music prompt is first answered; it decides whether onShow opens on the prompt
	 * or the intro, and where the prompt returns to.
	 */
	private boolean musicPromptPending = true;
	private boolean isLoading = false;
	private int slotPickerMode = 0;
	private boolean newsShown = false;
	private Image newsImage = null;
	/**
	 * Item number in newsItems, which holds three entries per item: text at 3n, the string for
	 * platformRequest at 3n+1, and the image path at 3n+2.
	 */
	private int newsIndex = 0;
	private String newsText = null;
	/**
	 * Current page of the news text, kept between 0 and the lastPage computed in render and
	 * handleInput.
	 */
	private int newsPage = 0;

	public MenuScreen() {
		context.hud.execute(new String[][] { new String[] { "`1", "3" } }, false);
	}

	@Override
	public final void onShow() {
		try {
			this.slotPickerMode = 0;
			this.introTick = 0;
			this.isLoading = false;
			// Clears every GameState flag on each return to the menu.
			for (int i = 0; i < GameState.flags.length; ++i) {
				GameState.flags[i] = 0;
			}
			this.menuScene = new Scene("/system/1/1.sp2", "/system/1/1");
			// A pending prompt opens on stage 3; otherwise the intro at stage 0 plays again.
			if (musicPromptPending) {
				this.menuScene.setStage(3);
			} else {
				this.menuScene.setStage(0);
			}
			this.menuScene.setCenter(this.centerX, this.centerY);
			this.menuIndex = 0;
			context.hud.execute(new String[][] { new String[] { "`1", "1" } }, false);
			if (context.newsItems != null) {
				// Picks one of size/3 items; if randomInt returns its upper bound, the decrement
				// keeps the last item, so 9 entries give 3 items and a draw of 3 becomes 2.
				this.newsIndex = DrawUtil.randomInt(0, context.newsItems.size() / 3);
				if (this.newsIndex == context.newsItems.size() / 3) {
					--this.newsIndex;
				}
				try {
					String imagePath = (String)context.newsItems.elementAt(this.newsIndex * 3 + 2);
					this.newsText = (String)context.newsItems.elementAt(this.newsIndex * 3);
					// An empty image path means a text-only item.
					if (imagePath.length() > 0) {
						this.newsImage = Image.createImage(new StringBuffer().append("/").append(imagePath).toString());
					} else {
						this.newsImage = null;
					}
				} catch (Exception ex) {
				}
			}
			InputStream stream;
			if ((stream = this.getClass().getResourceAsStream("/system/106.png")) != null) {
				this.menuSheetImage = Image.createImage(stream);
				stream.close();
				// Music starts here only when the prompt was answered earlier and audio is not
				// muted; on first show the prompt's answer starts it.
				if (!this.musicPromptPending && !context.audioPlayer.muted) {
					context.audioPlayer.play(0, "audio/midi", null, -1);
				}
			} else {
				// A missing menu sheet aborts onShow through the rethrow below.
				throw new Exception("\u83dc\u5355\u56fe\u4e22\u5931");
			}
		} catch (Throwable thrown) {
			// Catching Throwable covers checked exceptions from image loading and stream close,
			// which onShow cannot declare.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final void onHide() {
		// Drops the scene and images while other screens run; a stop failure is ignored.
		if (this.menuScene != null) this.menuScene.release();
		this.menuScene = null;
		this.menuSheetImage = null;
		this.newsImage = null;
		try { context.audioPlayer.stop(); } catch (MediaException e) { }
	}

	@Override
	public final void render(Graphics g) {
		g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
		g.setColor(0);
		g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
		// The scene draws first, then the stage parts, help overlay, news page and loading notice,
		// each over the last.
		this.menuScene.draw(g, -1, -1);
		switch (this.menuScene.stage) {
			case 2: {
				// The sheet holds nine equal rows. The clip is one row high at the selected item,
				// and the image is shifted up by frame times row height so only that row shows;
				// with a 270-pixel sheet, menuIndex 2 gives frame 3 and a 90-pixel shift.
				g.setClip(this.centerX + this.menuScene.itemX(this.menuScene.selectedIndex(), this.menuIndex), this.centerY + this.menuScene.itemY(this.menuScene.selectedIndex(), this.menuIndex), this.menuSheetImage.getWidth(), this.menuSheetImage.getHeight() / 9);
				g.drawImage(this.menuSheetImage, this.centerX + this.menuScene.itemX(this.menuScene.selectedIndex(), this.menuIndex), this.centerY + this.menuScene.itemY(this.menuScene.selectedIndex(), this.menuIndex) - this.menuFrameIndices[this.menuIndex] * (this.menuSheetImage.getHeight() / 9), Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 3: {
				g.setColor(16777215);
				// The prompt is centred on scene item 0 and lifted half a line; the two sprites
				// sit over the softkeys handleInput reads as the answers.
				g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", this.centerX + this.menuScene.itemX(this.menuScene.selectedIndex(), 0), this.centerY + this.menuScene.itemY(this.menuScene.selectedIndex(), 0) - UiLayout.sNavLineH / 2, Graphics.TOP | Graphics.HCENTER);
				MainCanvas.drawSprite(g, MainCanvas.MODE_1, 0, UiLayout.sScreenH - MainCanvas.spriteH);
				MainCanvas.drawSprite(g, MainCanvas.MODE_2, UiLayout.sScreenW - MainCanvas.spriteW, UiLayout.sScreenH - MainCanvas.spriteH);
				break;
			}
			case 4: {
				try {
					RecordStore store;
					// Labels draw only when the store named record already exists with at least
					// two records; otherwise the exception skips them, but the selection box is
					// still drawn.
					if ((store = RecordStore.openRecordStore("record", false)).getNumRecords() < 2) {
						throw new Exception("\u5b58\u6863\u6570\u4e0d\u5bf9\uff01");
					}
					g.setColor(16777215);
					for (int slot = 0; slot < store.getNumRecords(); ++slot) {
						// Record ids start at 1, so slot n reads record n+1; a read that throws
						// ends the labels early.
						store.getRecord(slot + 1);
						g.drawString(((BattleScreen)context.uiController.getScreen("UI_1")).saveSlotLabels[slot], this.centerX + this.menuScene.itemX(this.menuScene.selectedIndex(), slot), this.centerY + this.menuScene.itemY(this.menuScene.selectedIndex(), slot) - UiLayout.sNavLineH / 2, Graphics.TOP | Graphics.HCENTER);
					}
				} catch (Exception ex) {
				}
				DrawUtil.drawSelectionBox(g, this.centerX + this.menuScene.rectX(this.menuScene.selectedIndex(), this.saveSlot), this.centerY + this.menuScene.rectY(this.menuScene.selectedIndex(), this.saveSlot), this.menuScene.rectWidth(this.menuScene.selectedIndex(), this.saveSlot), this.menuScene.rectHeight(this.menuScene.selectedIndex(), this.saveSlot));
				MainCanvas.drawSprite(g, MainCanvas.MODE_3, 0, UiLayout.sScreenH - MainCanvas.spriteH);
				MainCanvas.drawSprite(g, MainCanvas.MODE_4, UiLayout.sScreenW - MainCanvas.spriteW, UiLayout.sScreenH - MainCanvas.spriteH);
				break;
			}
			default: {
				break;
			}
		}
		if (this.helpOverlay != null) {
			this.helpOverlay.render(g);
		}
		if (this.newsShown) {
			g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			g.setColor(0);
			g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			if (this.newsImage != null) {
				g.drawImage(this.newsImage, UiLayout.sScreenW / 2, UiLayout.sScreenH / 4, Graphics.HCENTER | Graphics.VCENTER);
			}
			int textLength = this.newsText.length();
			int columns = UiLayout.sScreenW / UiLayout.sNavCharW;
			// A line holds columns - 1 characters and a page holds three lines. With 16-pixel
			// characters, columns is 40 and page 1 starts at index 117. lastPage counts full-width
			// lines: 300 characters give 4800 / 640 = 7 lines, and 7 / 3 = 2.
			int lastPage = textLength * UiLayout.sNavCharW / UiLayout.sScreenW / 3;
			int column = 0;
			int y = UiLayout.sScreenH / 2 + 10;
			int row = 0;
			g.setColor(16777215);
			// Each page shows three lines of text
			for (int index = this.newsPage * 3 * (columns - 1); index < textLength; ++index) {
				g.drawChar(this.newsText.charAt(index), column * UiLayout.sNavCharW, y, Graphics.TOP | Graphics.LEFT);
				++column;
				if (column >= columns - 1) {
					++row;
					column = 0;
					y += UiLayout.sNavLineH;
				}
				if (row == 3) {
					break;
				}
			}
			// The code-0 arrow above the text shows on the last page, and the code-2 arrow below
			// it on the first; a one-page text gets both.
			if (this.newsPage == lastPage) {
				DrawUtil.drawArrow(g, UiLayout.sScreenW / 2, UiLayout.sScreenH / 2 + 5, 8, 8, 0);
			}
			if (this.newsPage == 0) {
				DrawUtil.drawArrow(g, UiLayout.sScreenW / 2, UiLayout.sScreenH / 2 + 10 + 3 * UiLayout.sNavLineH, 8, 8, 2);
			}
			g.setColor(16777215);
			// handleInput maps the left softkey to platformRequest followed by quit, and the right
			// one to quit.
			g.drawString("\u4e0b\u8f7d", 2, UiLayout.sScreenH - UiLayout.sNavLineH - 2, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u9000\u51fa", UiLayout.sScreenW - (UiLayout.sNavCharW << 1) - 2, UiLayout.sScreenH - UiLayout.sNavLineH - 2, Graphics.TOP | Graphics.LEFT);
		}
		// Set just before the forced repaint of a new game start, so this notice covers everything
		// else.
		if (this.isLoading) {
			g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			g.setColor(0);
			g.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			g.setColor(16777215);
			g.drawString("\u6e38\u620f\u521d\u59cb\u5316\u4e2d\u3002\u3002\u3002", UiLayout.sScreenW / 2, UiLayout.sScreenH / 2 - UiLayout.sNavLineH / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	@Override
	public final void update() {
		// The scene keeps ticking while help is open, but stage logic pauses.
		this.menuScene.tick();
		if (this.helpOverlay != null) {
			this.helpOverlay.update();
			// A finished overlay is dropped here, so the menu takes input again on the next frame.
			if (this.helpOverlay.finished) {
				this.helpOverlay = null;
			}
			return;
		}
		switch (this.menuScene.stage) {
			case 0: {
				// Pre-increment makes the intro advance one frame every third tick; with 10 frames
				// the scene leaves stage 0 on the 30th call.
				if (++this.introTick / 3 >= this.menuScene.frameCount()) {
					this.menuScene.setStage(1);
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public final void handleInput() {
		// The overlay reads its own keys in update, so the menu ignores input while it is open.
		if (this.helpOverlay != null) {
			return;
		}
		if (this.newsShown) {
			int textLength = this.newsText.length();
			// Same page bound as render; the two formulas must agree for clamping and arrows to
			// match.
			int lastPage = textLength * UiLayout.sNavCharW / UiLayout.sScreenW / 3;
			if (InputState.isPressed(InputState.UP | InputState.LEFT)) {
				// Paging clamps to 0..lastPage instead of wrapping.
				if (--this.newsPage < 0) {
					this.newsPage = 0;
					return;
				}
			} else if (InputState.isPressed(InputState.DOWN | InputState.RIGHT)) {
				if (++this.newsPage >= lastPage) {
					this.newsPage = lastPage;
					return;
				}
			} else if (InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) || InputState.hitRect(UiLayout.sSoftkeyRects[0])) {
				try {
					// The finally block quits whether or not the request throws.
					Midlet.activeInstance.platformRequest((String)context.newsItems.elementAt(this.newsIndex * 3 + 1));
				} catch (Exception ex) {
				} finally {
					context.quit();
				}
				return;
			} else if (InputState.isPressed(InputState.SOFT_RIGHT) || InputState.hitRect(UiLayout.sSoftkeyRects[1])) {
				context.quit();
			}
			return;
		}
		switch (this.menuScene.stage) {
			case 0: {
				return;
			}
			case 1: {
				// Any key leaves the waiting stage and selects the first entry.
				if (InputState.anyPressed()) {
					this.menuScene.setStage(2);
					this.menuIndex = 0;
					return;
				}
				break;
			}
			case 2: {
				if (InputState.isPressed(InputState.UP | InputState.LEFT)) {
					// menuIndex is a byte, so the decrement reaches -1 and wraps to the last of
					// the seven entries.
					if (--this.menuIndex < 0) {
						this.menuIndex = (byte)(this.menuFrameIndices.length - 1);
						return;
					}
					break;
				}
				if (InputState.isPressed(InputState.DOWN | InputState.RIGHT)) {
					if (++this.menuIndex >= this.menuFrameIndices.length) {
						this.menuIndex = 0;
						return;
					}
					break;
				}
				if (InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE)) {
					// Switches on the action code, not the position, so positions reach these
					// cases through menuFrameIndices.
					switch (this.menuFrameIndices[this.menuIndex]) {
						case 0: {
							// slotPickerMode 1 makes the slot picker start a new game. 0, in case
							// 1, makes it load the chosen save.
							this.slotPickerMode = 1;
							((BattleScreen)context.uiController.getScreen("UI_1")).loadSaveSlotNames();
							this.menuScene.setStage(4);
							this.saveSlot = 0;
							return;
						}
						case 1: {
							this.slotPickerMode = 0;
							((BattleScreen)context.uiController.getScreen("UI_1")).loadSaveSlotNames();
							this.menuScene.setStage(4);
							this.saveSlot = 0;
							return;
						}
						case 2: {
							return;
						}
						case 3: {
							try {
								String url;
								// Falls back to GameCenterUrl when WAPURL is unset or empty;
								// request errors are ignored.
								if ((url = Midlet.getProperty("WAPURL")) == null || url.length() <= 0) {
									url = Midlet.getProperty("GameCenterUrl");
								}
								Midlet.activeInstance.platformRequest(url);
							} catch (Exception ex) {
							}
							// Quits only when the WAPEXIT property exists, whatever its value.
							if (Midlet.getProperty("WAPEXIT") != null) {
								context.quit();
								return;
							}
							break;
						}
						case 4: {
							// musicPromptPending is already false here, so answering returns to
							// stage 2.
							this.menuScene.setStage(3);
							return;
						}
						case 5: {
							this.helpOverlay = null;
							this.helpOverlay = new HelpOverlay(context.overlay, context.input, true);
							return;
						}
						case 6: {
							this.helpOverlay = null;
							this.helpOverlay = new HelpOverlay(context.overlay, context.input, false);
							return;
						}
						case 7: {
							return;
						}
						case 8: {
							// Without a news item the page stays closed.
							this.newsShown = this.newsText != null;
							this.newsPage = 0;
							break;
						}
						default: {
							break;
						}
					}
					return;
				}
				break;
			}
			case 3: {
				// The left softkey, fire, 5 or a tap in the first help button rect answers yes.
				if (InputState.isPressed(InputState.SOFT_LEFT | InputState.FIRE | InputState.NUM_5) || InputState.hitRect(UiLayout.sHelpButtonRects[0])) {
					try {
						// Yes: unmute and play. musicPromptPending picks the intro on first
						// show, or the menu when reopened from the menu.
						context.audioPlayer.muted = false;
						context.audioPlayer.play(0, "audio/midi", null, -1);
					} catch (Exception ex) {
					}
					if (this.musicPromptPending) {
						this.menuScene.setStage(0);
					} else {
						this.menuScene.setStage(2);
					}
					this.musicPromptPending = false;
					return;
				}
				// Anything other than the right softkey or the second rect leaves the prompt
				// waiting; those answer no, which mutes and stops audio.
				if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sHelpButtonRects[1])) {
					break;
				}
				context.audioPlayer.muted = true;
				try {
					context.audioPlayer.stop();
				} catch (MediaException mediaException) {
				}
				if (this.musicPromptPending) {
					this.menuScene.setStage(0);
				} else {
					this.menuScene.setStage(2);
				}
				this.musicPromptPending = false;
				break;
			}
			case 4: {
				if (InputState.isPressed(InputState.UP | InputState.LEFT)) {
					// Two slots, index 0..1 with wraparound. Slot ids used elsewhere are
					// saveSlot + 1.
					if (--this.saveSlot < 0) {
						this.saveSlot = 1;
						return;
					}
					break;
				}
				if (InputState.isPressed(InputState.DOWN | InputState.RIGHT)) {
					if (++this.saveSlot >= 2) {
						this.saveSlot = 0;
						return;
					}
					break;
				}
				// Confirm uses the first pause button rect and back uses the second; back returns
				// to the menu.
				if (!InputState.isPressed(InputState.SOFT_LEFT | InputState.NUM_5 | InputState.FIRE) && !InputState.hitRect(UiLayout.sPauseButtonRects[0])) {
					if (!InputState.isPressed(InputState.SOFT_RIGHT) && !InputState.hitRect(UiLayout.sPauseButtonRects[1])) {
						break;
					}
					this.menuScene.setStage(2);
					return;
				}
				// For a new game, no screen switch happens here; serviceRepaints makes the loading
				// notice paint before this call returns.
				if (this.slotPickerMode == 1) {
					Settings.loadedFromSave = false;
					context.hud.execute(new String[][] { new String[] { "`1", "0" } }, false);
					DataLoader.initGame();
					this.isLoading = true;
					context.repaint();
					context.serviceRepaints();
					((BattleScreen)context.uiController.getScreen("UI_1")).cameraIndex = this.saveSlot + 1;
					return;
				}
				// A failed load shows a hud message and keeps the picker open.
				if (!((BattleScreen)context.uiController.getScreen("UI_1")).loadGame(this.saveSlot + 1)) {
					context.hud.execute(new String[][] { new String[] { "`20", "\u65e0\u6548\u5b58\u6863" } }, false);
					return;
				}
				((BattleScreen)context.uiController.getScreen("UI_1")).cameraIndex = this.saveSlot + 1;
				// On success, the menu switches to UI_1 and drops its scene and images as onHide
				// does.
				context.uiController.showScreen("UI_1");
				context.loadFinished = false;
				this.menuScene.release();
				this.menuScene = null;
				this.menuSheetImage = null;
				this.newsImage = null;
				return;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public final void onPointerPressed(int x, int y) {
		// While help is open, the tap goes to the overlay and the pointer position is recorded,
		// and the menu stages do not see it.
		if (this.helpOverlay != null) {
			this.helpOverlay.onPointerPressed(x, y);
			InputState.setPointer(x, y);
			return;
		}
		if (this.newsShown) {
			// News softkey areas are two sprites wide and tall. There is no return here, so the
			// stage switch and handleInput below still run.
			if (DrawUtil.inRect(x, y, 0, UiLayout.sScreenH - (MainCanvas.spriteH << 1), MainCanvas.spriteW << 1, MainCanvas.spriteH << 1)) {
				InputState.markTap(InputState.SOFT_LEFT);
			} else if (DrawUtil.inRect(x, y, UiLayout.sScreenW - (MainCanvas.spriteW << 1), UiLayout.sScreenH - (MainCanvas.spriteH << 1), MainCanvas.spriteW << 1, MainCanvas.spriteH << 1)) {
				InputState.markTap(InputState.SOFT_RIGHT);
			}
		}
		switch (this.menuScene.stage) {
			case 1: {
				this.menuScene.setStage(2);
				this.menuIndex = 0;
				break;
			}
			case 2: {
				// Menu rows are 42 pixels tall from y 34, in the column starting at x 420; y 160
				// gives row (160 - 34) / 42 = 3. A tap on the selected row marks fire, which the
				// handleInput call activates; a tap on another row only selects it.
				if (DrawUtil.inRect(x, y, 420, 34, 220, 293)) {
					int row = (y - 34) / 42;
					if (this.menuIndex == row) {
						InputState.markTap(InputState.FIRE);
						break;
					}
					this.menuIndex = (byte)row;
				}
				break;
			}
			case 3: {
				if (DrawUtil.inRect(x, y, 0, UiLayout.sScreenH - (MainCanvas.spriteH << 1), MainCanvas.spriteW << 1, MainCanvas.spriteH << 1)) {
					InputState.markTap(InputState.SOFT_LEFT);
					break;
				}
				if (DrawUtil.inRect(x, y, UiLayout.sScreenW - (MainCanvas.spriteW << 1), UiLayout.sScreenH - (MainCanvas.spriteH << 1), MainCanvas.spriteW << 1, MainCanvas.spriteH << 1)) {
					InputState.markTap(InputState.SOFT_RIGHT);
				}
				break;
			}
			case 4: {
				// Two slot rows of 67 pixels from y 104, so y 180 gives row 1; the softkey areas
				// in this stage are one sprite in size.
				if (DrawUtil.inRect(x, y, 222, 104, 199, 133)) {
					int row = (y - 104) / 67;
					if (this.saveSlot == row) {
						InputState.markTap(InputState.FIRE);
					} else {
						this.saveSlot = (byte)row;
					}
				}
				if (DrawUtil.inRect(x, y, 0, UiLayout.sScreenH - MainCanvas.spriteH, MainCanvas.spriteW, MainCanvas.spriteH)) {
					InputState.markTap(InputState.SOFT_LEFT);
					break;
				}
				if (DrawUtil.inRect(x, y, UiLayout.sScreenW - MainCanvas.spriteW, UiLayout.sScreenH - MainCanvas.spriteH, MainCanvas.spriteW, MainCanvas.spriteH)) {
					InputState.markTap(InputState.SOFT_RIGHT);
				}
				break;
			}
			default: {
				break;
			}
		}
		// Processes the keys marked above within this same pointer event.
		handleInput();
	}

	@Override
	public final void onPointerReleased(int x, int y) {
		InputState.dispatchDefault();
		InputState.resetPointer();
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable leaves unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
