/*
 * A Screen whose every callback does nothing, usable wherever a Screen is required but nothing
 * should be drawn or handled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NullScreen implements Screen {

	@Override
	public final void onShow() {
	}

	@Override
	public final void onHide() {
	}

	@Override
	public final void render(Graphics g) {
	}

	@Override
	public final void update() {
	}

	@Override
	public final void handleInput() {
	}

	@Override
	public final void onPointerPressed(int x, int y) {
	}

	@Override
	public final void onPointerReleased(int x, int y) {
	}
}
