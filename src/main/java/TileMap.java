/*
 * Loads a layered 2D map from a stream and draws its objects, through a cached off-screen buffer
 * or straight onto the caller's Graphics. load parses the header, pairs of sheet names, animation
 * names and three byte arrays per layer, then preloads the animations. Each layer's objects are
 * records in commands, found through 2-byte offsets in spriteIds; optional cells records group
 * object indices by grid cell so only visible cells are visited. setView must come before draw in
 * scrolling mode, since renderBuffer throws until the viewport has a size. draw clamps the view to
 * the map, rebuilds the buffer when the view leaves it, then draws text objects on top.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {

	// Layer type whose objects are texts
	private static final byte TYPE_TEXT_OBJECTS = 2;
	// Object command codes
	private static final byte OBJ_SPRITE = 1;
	private static final byte OBJ_TEXT = 2;

	static MapLayer[] layers;
	/**
	 * Area the buffer covers in map coordinates: the size comes from setView, the origin from the
	 * last renderBuffer.
	 */
	private static Rect viewport;
	private static int viewWidth;
	private static int viewHeight;
	private static boolean scrollable;
	/**
	 * When set, layers are rasterized into an int pixel array that becomes an RGB image, instead
	 * of being drawn into a mutable image.
	 */
	private static boolean softwareRender;
	static String[] names;
	static String[] sheetNames;

	/**
	 * Layer flagged in the stream; draw never draws it directly, though renderBuffer includes it.
	 */
	static MapLayer focusLayer;
	static int viewX;
	static int viewY;
	/**
	 * Map size in view units, used to keep the view and the buffer inside the map.
	 */
	static short mapWidth;
	static short mapHeight;

	/**
	 * All false; copied over visitedFlags before each cell walk, so an object listed in several
	 * cells is drawn once per layer.
	 */
	private static boolean[] resetFlags;
	private static boolean[] visitedFlags;
	private static Image buffer;

	/**
	 * Scratch fields shared by the text-decoding paths.
	 */
	private static char[] charBuffer;
	private static String text;

	static {
		// Starts in the unloaded state; software rendering stays off until setMode.
		reset();
		scrollable = true;
	}

	static void setMode(boolean scroll, boolean software) {
		scrollable = scroll;
		softwareRender = software;
		if (!scroll) {
			// Without scrolling draw never uses the buffer, so it is dropped; scrolling again
			// later forces a fresh render.
			buffer = null;
		}
	}

	/**
	 * Starts the animation of each text object in layers of the text type, using the layer's
	 * animation name. With scale 1 the coordinates are two shorts (4 bytes) followed by 2 text
	 * offset bytes, so the length byte is 6 past the code byte; otherwise it is 4 past, e.g. a
	 * record at 10 has its length at 15.
	 */
	static void updateTexts(long elapsed) {
		if (elapsed < 0) {
			return;
		}

		if (layers == null || layers.length == 0) {
			return;
		}

		for (int i = 0; i < layers.length; i++) {
			MapLayer layer = layers[i];
			if (layer.type != TYPE_TEXT_OBJECTS) {
				continue;
			}

			String name = names[layer.nameIndex];
			byte[] commands = layer.commands;
			// spriteIds holds one 2-byte offset into commands per object.
			for (int j = 0; j < layer.spriteIds.length; j += 2) {
				int id = AnimLibrary.getShort(layer.spriteIds, j);
				if (commands[id++] != OBJ_TEXT) {
					continue;
				}

				id += layer.scale == 1 ? 6 : 4;
				charBuffer = new char[commands[id++]];
				for (int k = 0; k < charBuffer.length; k++) {
					charBuffer[k] = AnimLibrary.decodeChar(AnimLibrary.unsigned(commands[id++]));
				}

				text = String.valueOf(charBuffer);
				charBuffer = null;
				AnimLibrary.startAnim(text, name, elapsed);
			}
		}
	}

	static void setView(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
		// The buffer origin is kept; only its size follows the view.
		viewport = new Rect(viewport.x, viewport.y, width, height);
	}

	static void reset() {
		layers = null;
		mapWidth = mapHeight = -1;
		names = sheetNames = null;
		// A negative width marks the viewport as unset.
		viewport = new Rect(-1, -1, -1, 1);
		viewWidth = viewHeight = viewX = viewY = -1;
		buffer = null;
		focusLayer = null;
		resetFlags = visitedFlags = null;
	}

	/**
	 * Draws every layer that has a sprite sheet, for the area whose top-left is (x, y), into the
	 * buffer; only visible cells are walked where a layer has them.
	 */
	private static void renderBuffer(int x, int y) {
		if (!((viewport.width < 0) || (viewport.height < 0) || (viewWidth < 0) || (viewHeight < 0))) {
			int bufferWidth = viewport.width;
			int bufferHeight = viewport.height;

			int[] pixels = null;
			Graphics graphics = null;
			if (softwareRender) {
				// A new zeroed array each time; with alpha processing on, zero pixels come out
				// fully transparent.
				pixels = new int[bufferWidth * bufferHeight];
			} else {
				if (buffer == null) {
					buffer = AnimLibrary.createImage(bufferWidth, bufferHeight);
				}

				graphics = buffer.getGraphics();
				// Clears the reused image with the Graphics object's current color.
				graphics.fillRect(0, 0, bufferWidth, bufferHeight);
			}

			// The origin moves to the render position before drawing, so objects are placed
			// relative to it.
			viewport = new Rect(x, y, bufferWidth, bufferHeight);
			for (int i = 0; i < layers.length; i++) {
				MapLayer layer = layers[i];
				SpriteSheet ss = null;
				if (layer.imageIndex >= 0) {
					ss = AnimLibrary.getSprite(sheetNames[layer.imageIndex * 2], sheetNames[layer.imageIndex * 2 + 1]);
				}

				if (ss == null) {
					continue;
				}

				if (layer.cells != null && layer.cells.length != 0) {
					System.arraycopy(resetFlags, 0, visitedFlags, 0, resetFlags.length);
					// Example: cellWidth 32, x 40, width 100 gives cell columns 1 through 4,
					// inclusive on both ends.
					int cellX1 = x / layer.cellWidth;
					int cellX2 = (x + bufferWidth) / layer.cellWidth;
					int cellY1 = y / layer.cellHeight;
					int cellY2 = (y + bufferHeight) / layer.cellHeight;

					// Each cell record: [record length, cellY, cellX, object indices...]
					for (int j = 0; j < layer.cells.length; j += layer.cells[j]) {
						int cellY = layer.cells[j + 1];
						int cellX = layer.cells[j + 2];
						if (cellX < cellX1 || cellX > cellX2 || cellY < cellY1 || cellY > cellY2) {
							continue;
						}

						for (int k = j + 3; k < j + layer.cells[j]; k++) {
							int objIndex = AnimLibrary.unsigned(layer.cells[k]);
							short objectOffset = AnimLibrary.getShort(layer.spriteIds, objIndex * 2);

							// Indices come from unsigned bytes, so they stay inside the 256-entry
							// flag arrays.
							if (visitedFlags[objIndex]) {
								continue;
							}

							if (softwareRender) {
								rasterObject(pixels, layer, ss, viewport.x, viewport.y, objectOffset);
							} else {
								drawObject(graphics, layer, ss, viewport.x, viewport.y, objectOffset, 0);
							}

							visitedFlags[objIndex] = true;
						}
					}
					// Layers with cells draw only the objects of visible cells
					continue;
				}

				for (int j = 0; j < layer.spriteIds.length; j += 2) {
					short objectOffset = AnimLibrary.getShort(layer.spriteIds, j);
					if (softwareRender) {
						rasterObject(pixels, layer, ss, viewport.x, viewport.y, objectOffset);
					} else {
						drawObject(graphics, layer, ss, viewport.x, viewport.y, objectOffset, 0);
					}
				}
			}

			if (softwareRender) {
				// Only the software path replaces the image; the other path drew into the existing
				// one.
				buffer = Image.createRGBImage(pixels, viewport.width, viewport.height, true);
			}
			return;
		}

		// Reached only while the viewport or view size is still negative.
		throw new IllegalStateException();
	}

	/**
	 * Decodes one object record at offset and draws it relative to (scx, scy). With scale 1 the
	 * position is two 2-byte values; otherwise each is a signed byte times scale, e.g. 5 with
	 * scale 8 gives 40.
	 */
	private static void drawObject(Graphics graphics, MapLayer layer, SpriteSheet source, int scx, int scy, int offset, long elapsed) {
		byte[] commands = layer.commands;

		byte cmdCode = commands[offset++];
		int wx;
		int wy;
		if (layer.scale == 1) {
			wx = AnimLibrary.getShort(commands, offset);
			offset += 2;
			wy = AnimLibrary.getShort(commands, offset);
			offset += 2;
		} else {
			wx = commands[offset++] * layer.scale;
			wy = commands[offset++] * layer.scale;
		}

		wx -= scx;
		wy -= scy;

		switch (cmdCode) {
			case OBJ_SPRITE: {
				short objectOffset = AnimLibrary.getShort(commands, offset);
				Rect rect = source.cells[objectOffset];
				// In scrolling mode objects entirely outside the buffer are culled.
				if (scrollable && (wx >= viewport.width || wy >= viewport.height || wx + rect.width < 0 || wy + rect.height < 0)) {
					break;
				}

				if (!scrollable) {
					// Without scrolling the test is done in map coordinates against the view
					// window.
					if (wx + scx >= viewX + viewWidth || wy + scy >= viewY + viewHeight || wx + scx + rect.width < viewX) {
						break;
					}

					if (wy + scy + rect.height < viewY) {
						return;
					}
				}

				// Clipping to the cell's size and shifting the whole sheet by the cell's origin
				// shows only that cell; the clip is then restored to the full buffer size.
				graphics.setClip(wx, wy, rect.width, rect.height);
				graphics.drawImage(source.image, wx - rect.x, wy - rect.y, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, viewport.width, viewport.height);
				break;
			}

			case OBJ_TEXT: {
				// Text position is a signed byte offset from the object position.
				int textX = wx + commands[offset++];
				int textY = wy + commands[offset++];
				charBuffer = new char[commands[offset++]];
				for (int i = 0; i < charBuffer.length; i++) {
					charBuffer[i] = AnimLibrary.decodeChar(AnimLibrary.unsigned(commands[offset++]));
				}

				text = String.valueOf(charBuffer);
				charBuffer = null;

				AnimLibrary.drawAnim(graphics, text, names[layer.nameIndex], textX, textY, elapsed, -1, true);
				text = null;
				break;
			}
		}
	}

	/**
	 * Same decoding as drawObject, but only sprite objects reach the pixel array; text records are
	 * read and nothing is drawn for them.
	 */
	private static void rasterObject(int[] pixels, MapLayer layer, SpriteSheet source, int scx, int scy, int offset) {
		byte[] commands = layer.commands;

		byte cmdCode = commands[offset++];
		int wx;
		int wy;
		if (layer.scale == 1) {
			wx = AnimLibrary.getShort(commands, offset);
			offset += 2;
			wy = AnimLibrary.getShort(commands, offset);
			offset += 2;
		} else {
			wx = commands[offset++] * layer.scale;
			wy = commands[offset++] * layer.scale;
		}

		wx -= scx;
		wy -= scy;

		switch (cmdCode) {
			case OBJ_SPRITE: {
				short objectOffset = AnimLibrary.getShort(commands, offset);
				Rect rect = source.cells[objectOffset];
				AnimLibrary.blitRegion(pixels, wx, wy, viewport.width, 0, 0, viewport.width, viewport.height, source.image, rect);
				break;
			}

			case OBJ_TEXT: {
				offset++;
				offset++;
				charBuffer = new char[commands[offset++]];
				for (int i = 0; i < charBuffer.length; i++) {
					charBuffer[i] = AnimLibrary.decodeChar(AnimLibrary.unsigned(commands[offset++]));
				}
				text = null;
				break;
			}
		}
	}

	/**
	 * The stream order is: one ignored byte, map size, sheet name pairs, animation names, then per
	 * layer scale, type, image and name indices, cell size, focus flag, and the commands,
	 * spriteIds and cells arrays.
	 */
	static void load(DataInputStream dis) throws IOException {
		reset();

		dis.readByte();

		mapWidth = AnimLibrary.readShort(dis);
		mapHeight = AnimLibrary.readShort(dis);

		byte sheetCount = dis.readByte();
		// Two names per sheet; getSprite later reads them as the pair at imageIndex * 2 and
		// imageIndex * 2 + 1.
		sheetNames = new String[AnimLibrary.unsigned(sheetCount) * 2];
		for (byte i = 0; i < sheetCount; i++) {
			sheetNames[i * 2] = AnimLibrary.readString(dis);
			sheetNames[i * 2 + 1] = AnimLibrary.readString(dis);
		}

		names = new String[AnimLibrary.readSize(dis)];
		for (int i = 0; i < names.length; i++) {
			names[i] = AnimLibrary.readString(dis);
		}

		byte layerCount = dis.readByte();
		layers = new MapLayer[AnimLibrary.unsigned(layerCount)];
		for (int i = 0; i < layerCount; i++) {
			layers[i] = new MapLayer();
			MapLayer ml = layers[i];

			ml.scale = dis.readByte();
			ml.type = dis.readByte();
			ml.imageIndex = dis.readByte();
			ml.nameIndex = dis.readByte();
			ml.cellWidth = AnimLibrary.readShort(dis);
			ml.cellHeight = AnimLibrary.readShort(dis);

			boolean isFocusLayer = dis.readBoolean();
			if (isFocusLayer) {
				focusLayer = ml;
			}

			int count = AnimLibrary.readSize(dis);
			ml.commands = new byte[count];
			// read may return fewer bytes than asked for, so it is repeated until the array is
			// full.
			for (int pos = 0; pos != count; pos += dis.read(ml.commands, pos, count - pos))
				;

			count = AnimLibrary.readSize(dis);
			ml.spriteIds = new byte[count];
			for (int pos = 0; pos != count; pos += dis.read(ml.spriteIds, pos, count - pos))
				;

			count = AnimLibrary.readSize(dis);
			ml.cells = new byte[count];
			for (int pos = 0; pos != count; pos += dis.read(ml.cells, pos, count - pos))
				;
		}

		// Animations are loaded up front so drawing can use them by name.
		for (int i = 0; i < names.length; i++) {
			AnimLibrary.loadAnim(names[i]);
		}

		visitedFlags = new boolean[256];
		resetFlags = new boolean[256];
	}

	/**
	 * Draws the map with the view's top-left at screen point (x, y). Example of the clamping:
	 * mapWidth 300, viewWidth 100, viewX 250 gives viewX 200.
	 */
	static void draw(Graphics graphics, int x, int y, long elapsedTime) {
		if (viewX < 0) {
			viewX = 0;
		}

		if (viewY < 0) {
			viewY = 0;
		}

		if (mapHeight - viewY < viewHeight) {
			viewY = mapHeight - viewHeight;
		}

		if (mapWidth - viewX < viewWidth) {
			viewX = mapWidth - viewWidth;
		}

		if (scrollable) {
			// The buffer is rebuilt when it is missing or no longer covers the whole view.
			if (buffer == null || viewX < viewport.x || viewX + viewWidth > viewport.x + viewport.width || viewY < viewport.y || viewY + viewHeight > viewport.y + viewport.height) {
				int bx, by;
				int rx, ry;

				bx = by = 0;
				rx = viewX - bx;
				ry = viewY - by;

				// Keeps the rendered area inside the map, then inside the map's top-left corner
				// when the map is smaller than the buffer.
				if (rx + viewport.width > mapWidth) {
					rx = mapWidth - viewport.width;
				}

				if (rx < 0) {
					rx = 0;
				}

				if (ry + viewport.height > mapHeight) {
					ry = mapHeight - viewport.height;
				}

				if (ry < 0) {
					ry = 0;
				}

				renderBuffer(rx, ry);
			}

			// Example: x 0, viewX 50, viewport.x 40 draws the buffer at -10, so view pixel 50
			// lands on screen 0.
			graphics.drawImage(buffer, x - viewX + viewport.x, y - viewY + viewport.y, Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < layers.length; i++) {
			MapLayer layer = layers[i];
			if (layer == focusLayer) {
				continue;
			}

			// With a pre-rendered buffer only text layers are drawn on top
			if (scrollable && layer.type != TYPE_TEXT_OBJECTS) {
				continue;
			}

			byte[] commands = layer.commands;
			SpriteSheet ss = null;
			if (layer.imageIndex >= 0) {
				ss = AnimLibrary.getSprite(sheetNames[layer.imageIndex * 2], sheetNames[layer.imageIndex * 2 + 1]);
			}

			if (layer.cells != null && layer.cells.length != 0) {
				System.arraycopy(resetFlags, 0, visitedFlags, 0, resetFlags.length);
				int cellX1 = viewX / layer.cellWidth;
				int cellX2 = (viewX + viewWidth) / layer.cellWidth;
				int cellY1 = viewY / layer.cellHeight;
				int cellY2 = (viewY + viewHeight) / layer.cellHeight;

				for (int c = 0; c < layer.cells.length; c += layer.cells[c]) {
					int cellY = layer.cells[c + 1];
					int cellX = layer.cells[c + 2];
					if (cellX < cellX1 || cellX > cellX2 || cellY < cellY1 || cellY > cellY2) {
						continue;
					}

					for (int j = c + 3; j < c + layer.cells[c]; j++) {
						int objIndex = AnimLibrary.unsigned(layer.cells[j]);
						short offset = AnimLibrary.getShort(layer.spriteIds, objIndex * 2);

						// In scrolling mode sprites are already in the buffer, so only text
						// objects are drawn live.
						if (scrollable && commands[offset] != OBJ_TEXT) {
							continue;
						}

						if (visitedFlags[objIndex]) {
							continue;
						}

						// Passing viewX - x as the origin places each object at its map position
						// minus viewX plus x on screen.
						drawObject(graphics, layer, ss, viewX - x, viewY - y, offset, elapsedTime);
						visitedFlags[objIndex] = true;
					}
				}
				continue;
			}

			for (int j = 0; j < layer.spriteIds.length; j += 2) {
				short spriteOffset = AnimLibrary.getShort(layer.spriteIds, j);
				// Layers without cells visit every object, with the same text-only rule in
				// scrolling mode.
				if (scrollable && commands[spriteOffset] != OBJ_TEXT) {
					continue;
				}

				drawObject(graphics, layer, ss, viewX - x, viewY - y, spriteOffset, elapsedTime);
			}
		}
	}

}
