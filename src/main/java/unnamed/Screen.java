/*
 * Lifecycle, frame and pointer callbacks each screen implements; context is the canvas they share.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

public interface Screen {

	MainCanvas context = Midlet.activeInstance.canvas;

	void onShow();
	void onHide();
	void render(Graphics g);
	void update();
	void handleInput();
	void onPointerPressed(int x, int y);
	void onPointerReleased(int x, int y);
}
