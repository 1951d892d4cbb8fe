/*
 * Turns a packed sprite record into MIDP Images, one per frame, each built on demand and then
 * kept. load reads a frame count and a format. Format 32 carries one palette per frame plus shared
 * pixel indices, which buildFrame maps to ARGB images. Format 0 carries encoded image bytes for
 * Image.createImage, and each extra frame supplies its own slice to patch in at offset 33. Callers
 * pick a frame with setFrame before drawFrame or drawClipped; a single-frame sprite is built
 * inside load and its source buffers are dropped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {
	public Image frames[];

	public int currentFrame = -1;
	public int frameCount;
	public byte format;
	public int paletteSize;
	public int palettes[][];
	public int frameWidth;
	public int frameHeight;
	public byte[] pixels;
	public int dataSize;
	public int rowBytes;
	// per-frame bytes copied into the image data at offset 33
	public byte[][] frameBytes;

	private void readPaletteAndPixels(byte[] data, int offset) {
		// A size byte of 0 stands for 256 entries.
		paletteSize = data[offset] & 0xFF;
		if (paletteSize == 0)
			paletteSize = 256;
		offset++;
		palettes = new int[frameCount][paletteSize];
		for (int frame = 0; frame < frameCount; frame++)
			for (int p = 0; p < paletteSize; p++) {
				// Each colour is four little-endian bytes, so the fourth byte becomes the top
				// (alpha) byte. With 16 entries and 3 frames the palettes take 192 bytes.
				palettes[frame][p] = (data[offset] & 0xFF) |
						((data[offset + 1] & 0xFF) << 8) |
						((data[offset + 2] & 0xFF) << 16) |
						((data[offset + 3] & 0xFF) << 24);
				offset += 4;
			}

		frameWidth = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
		frameHeight = (data[offset + 2] & 0xFF) | ((data[offset + 3] & 0xFF)
				<< 8);
		offset += 4;

		// This local shadows the field, so the dataSize field is only set for format 0.
		int dataSize = frameWidth * frameHeight;
		pixels = new byte[dataSize];
		for (int p = 0; p < dataSize; p++) {
			pixels[p] = data[offset];
			offset++;
		}
	}

	private void buildFrame(int index) {
		int size = frameWidth * frameHeight;
		int argbBuffer[] = new int[size];
		for (int p = 0; p < size; p++) {
			// Every frame shares the same indices and differs only by its palette.
			argbBuffer[p] = palettes[index][pixels[p] & 0xFF];
		}
		frames[index] = Image.createRGBImage(argbBuffer, frameWidth,
				frameHeight, true);
		System.gc();
	}

	private void drawFrameRegion(Graphics g, int x_src, int y_src, int width,
			int height, int transformation, int posX, int posY,
			int anchorPoint) {
		int transform = 0;
		// Both bits set give 3, TRANS_ROT180.
		if ((transformation & 1) != 0)
			transform = Sprite.TRANS_MIRROR;
		if ((transformation & 2) != 0)
			transform = transform | Sprite.TRANS_MIRROR_ROT180;

		g.drawRegion(frames[currentFrame], x_src, y_src, width, height,
				transform, posX, posY, anchorPoint);
	}

	public final void load(byte[] bytes, int offset) {
		// The low four bits give at most 15 frames, and bits 0x30 give the format.
		frameCount = (byte) ((bytes[offset]) & 0x0F);
		format = (byte) (bytes[offset] & 0x30);

		if (format == 32) {
			readPaletteAndPixels(bytes, offset + 1);
		}
		frames = new Image[frameCount];

		if (format == 0) {
			dataSize = (bytes[offset + 1] & 0xFF)
					| ((bytes[offset + 2] & 0xFF) << 8)
					| ((bytes[offset + 3] & 0xFF) << 16)
					| ((bytes[offset + 4] & 0xFF) << 24);
			rowBytes = (bytes[offset + 5] & 0xFF)
					| ((bytes[offset + 6] & 0xFF) << 8);
			offset += 7;
			pixels = new byte[dataSize];

			for (int i = 0; i < dataSize; i++) {
				pixels[i] = (byte) (bytes[offset] & 0xFF);
				offset++;
			}
			// The frame size is read as big-endian 16-bit values at bytes 18-19 and 22-23 of the
			// image data.
			frameWidth = ((pixels[19 - 1] & 0xFF) << 8)
					| (pixels[20 - 1] & 0xFF);
			frameHeight = ((pixels[23 - 1] & 0xFF) << 8)
					| (pixels[24 - 1] & 0xFF);
			if (frameCount > 1) {
				frameBytes = new byte[frameCount][rowBytes];
				for (int j = 0; j < rowBytes; j++) {
					// Frame 0's slice is saved from the loaded data before any later frame
					// overwrites it.
					frameBytes[0][j] = pixels[34 - 1 + j];
				}
				for (int frame = 1; frame < frameCount; frame++) {
					for (int i = 0; i < rowBytes; i++) {
						frameBytes[frame][i] = (byte) (bytes[offset] & 0xFF);
						offset++;
					}
				}
			}
		}

		if (frameCount == 1) {
			// A single frame is built now, and the buffers can then be dropped because no other
			// frame will need them.
			setFrame(0);
			releaseBuffers();
		}
	}

	public final void setFrame(int index) {
		// An index past the last frame is ignored and the current frame stays as it was.
		if (index >= frameCount)
			return;
		if (frames[index] == null) {
			ensureFrame(index);
		}
		currentFrame = index;
	}

	private void ensureFrame(int index) {
		if (index >= frameCount)
			return;
		if (format == 32) {
			if (frames[index] == null) {
				buildFrame(index);
			}
			return;
		}
		if (frameCount > 1) {
			// The frame's slice is patched into the shared bytes before decoding, because all
			// frames decode from that one array.
			for (int j = 0; j < rowBytes; j++) {
				pixels[34 - 1 + j] = frameBytes[index][j];
			}
		}
		frames[index] = Image.createImage(pixels, 0, dataSize);
	}

	public final void drawFrame(Graphics g, int x, int y, int type) {
		// currentFrame stays -1 until setFrame succeeds, so a frame must be selected first.
		g.drawImage(frames[currentFrame], x, y, type);
	}

	public final void drawClipped(Graphics g, int x_src, int y_src, int width,
			int height, int bits, int x, int y, int type) {
		if (x_src >= frameWidth)
			return;
		if (y_src >= frameHeight)
			return;
		if ((x_src + width) <= 0)
			return;
		if ((y_src + height) <= 0)
			return;
		// The source rectangle is trimmed to the frame; e.g. x_src -5 with width 20 becomes x_src
		// 0 with width 15.
		if (x_src < 0) {
			width += x_src;
			x_src = 0;
		}
		if (y_src < 0) {
			height += y_src;
			y_src = 0;
		}
		if ((x_src + width) >= frameWidth)
			width = frameWidth - x_src;
		if ((y_src + height) >= frameHeight)
			height = frameHeight - y_src;
		if (format == 32) {
			drawFrameRegion(g, x_src, y_src, width, height, bits, x, y, type);
			return;
		}

		// The clip set here replaces the caller's clip and is not restored. Drawing the whole
		// image shifted by the source offset leaves only the clipped region visible.
		g.setClip(x, y, width, height);
		if ((bits & 1) != 0)
			return;
		g.drawImage(frames[currentFrame], x - x_src, y - y_src, type);
	}

	private void releaseBuffers() {
		palettes = null;
		frameBytes = null;
		pixels = null;
		System.gc();
	}
}
