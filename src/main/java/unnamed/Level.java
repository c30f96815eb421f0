package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The map of the current scene and the camera over it: tile layers cut from one tile image, and
 * scenery objects (Scenes) that block the way, each blocking with the box of its frame.
 * <p>
 * The .map text, read through CursorState (';' comments):
 * <pre>
 * tileSize columns rows layerCount
 * per layer: columns*rows tile ids, row by row; id n is cell n of the tile image, counted row by
 *            row across it; -1 leaves the cell empty
 * objectCount, then per object: sp2Path imageBase stage x y    the Scene's centre in the world
 * </pre>
 */
public final class Level {

	public int mapWidth = 0;
	public int mapHeight = 0;
	public int cameraX = 0;
	public int cameraY = 0;
	public Vector obstacles = new Vector();
	/** World x of each obstacle's centre. */
	public int[] obstacleXs = null;
	/** World y of each obstacle's centre. */
	private int[] obstacleYs = null;
	private Image tiles = null;
	private int tileSize;
	private int columns;
	private short[][] layers = null;

	public void load(String imagePath, String mapPath) throws IOException {
		reset();
		this.tiles = Image.createImage(imagePath);
		CursorState in = new CursorState();
		if (!in.open(mapPath)) {
			throw new IOException(mapPath);
		}
		this.tileSize = in.readInt();
		this.columns = in.readInt();
		int rows = in.readInt();
		this.mapWidth = this.columns * this.tileSize;
		this.mapHeight = rows * this.tileSize;
		this.layers = new short[in.readInt()][this.columns * rows];
		for (int l = 0; l < this.layers.length; l++) {
			for (int i = 0; i < this.layers[l].length; i++) {
				this.layers[l][i] = in.readShort();
			}
		}
		int count = in.readInt();
		this.obstacleXs = new int[count];
		this.obstacleYs = new int[count];
		for (int i = 0; i < count; i++) {
			Scene scene = new Scene(in.readString(), in.readString());
			scene.setStage(in.readInt());
			this.obstacleXs[i] = in.readInt();
			this.obstacleYs[i] = in.readInt();
			scene.setCenter(this.obstacleXs[i], this.obstacleYs[i]);
			this.obstacles.addElement(scene);
		}
		in.close();
	}

	/** Drops the map and its objects, and puts the camera back at the origin. */
	public void reset() {
		for (int i = 0; i < this.obstacles.size(); i++) {
			((Scene) this.obstacles.elementAt(i)).release();
		}
		this.obstacles.removeAllElements();
		this.tiles = null;
		this.layers = null;
		this.cameraX = 0;
		this.cameraY = 0;
	}

	/** Draws the on-screen tiles of one layer; nothing while no map is loaded. */
	public void render(Graphics g, int layer) {
		if (this.tiles == null) {
			return;
		}
		int tilesPerRow = this.tiles.getWidth() / this.tileSize;
		int rows = this.layers[layer].length / this.columns;
		for (int r = Math.max(0, this.cameraY / this.tileSize); r < rows && r * this.tileSize < this.cameraY + UiLayout.sScreenH; r++) {
			for (int c = Math.max(0, this.cameraX / this.tileSize); c < this.columns && c * this.tileSize < this.cameraX + UiLayout.sScreenW; c++) {
				int id = this.layers[layer][r * this.columns + c];
				if (id >= 0) {
					g.drawRegion(this.tiles, id % tilesPerRow * this.tileSize, id / tilesPerRow * this.tileSize, this.tileSize, this.tileSize, Sprite.TRANS_NONE,
							c * this.tileSize - this.cameraX, r * this.tileSize - this.cameraY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public int obstacleX(int i) {
		Scene scene = (Scene) this.obstacles.elementAt(i);
		return this.obstacleXs[i] + scene.frameX(scene.selectedIndex());
	}

	public int obstacleY(int i) {
		Scene scene = (Scene) this.obstacles.elementAt(i);
		return this.obstacleYs[i] + scene.frameY(scene.selectedIndex());
	}

	public int obstacleWidth(int i) {
		Scene scene = (Scene) this.obstacles.elementAt(i);
		return scene.frameWidth(scene.selectedIndex());
	}

	public int obstacleHeight(int i) {
		Scene scene = (Scene) this.obstacles.elementAt(i);
		return scene.frameHeight(scene.selectedIndex());
	}

	public void scrollTo(int x, int y) {
		this.cameraX = x;
		this.cameraY = y;
	}

	/**
	 * Map view: moves the map by (dx,dy) on screen, so the camera by (-dx,-dy), as far as the
	 * screen point centre + (anchorX,anchorY) stays over the map.
	 */
	public void scroll(int dx, int dy, int anchorX, int anchorY) {
		int x = UiLayout.sScreenW / 2 + anchorX;
		int y = UiLayout.sScreenH / 2 + anchorY;
		this.cameraX = Math.max(-x, Math.min(this.mapWidth - x, this.cameraX - dx));
		this.cameraY = Math.max(-y, Math.min(this.mapHeight - y, this.cameraY - dy));
	}

	/** True when the camera is not at the map's edge on any side the move (dx,dy) heads for. */
	public boolean canScroll(int dx, int dy) {
		return (dx >= 0 || this.cameraX > 0) && (dx <= 0 || this.cameraX < this.mapWidth - UiLayout.sScreenW)
				&& (dy >= 0 || this.cameraY > 0) && (dy <= 0 || this.cameraY < this.mapHeight - UiLayout.sScreenH);
	}

	/** Centres the camera on the player (BattleScreen.actors element 0), kept inside the map. */
	public void updateCamera() {
		Actor player = (Actor) BattleScreen.actors.elementAt(0);
		this.cameraX = Math.max(0, Math.min(this.mapWidth - UiLayout.sScreenW, player.getX() - UiLayout.sScreenW / 2));
		this.cameraY = Math.max(0, Math.min(this.mapHeight - UiLayout.sScreenH, player.getY() - UiLayout.sScreenH / 2));
	}
}
