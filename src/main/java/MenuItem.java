import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a box. x is the box's left edge and width its width; the anchor's
 * Graphics bits place the lines in it (HCENTER centres them on x + width / 2) and place the block
 * on y (TOP: y is its top, VCENTER: its middle, BOTTOM: its bottom). Only whole lines that fit in
 * height are shown; when the text has more, the box is active and scrolls one line a key.
 */
public final class MenuItem {
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * The y of the first shown line. Set from y by the layout; callers may move it.
	 */
	public int top;
	/**
	 * The height of all the lines, shown or not.
	 */
	public int blockHeight;
	public boolean active;
	/**
	 * Mode 1 only: top and height of the bubble that CalendarScreen.drawBox frames round the text.
	 */
	public int bubbleTop;
	public int bubbleHeight;
	private int font;
	private int anchor;
	private byte mode;
	private byte[] text;
	private byte[][] lines;
	private int lineHeight;
	private int rows;
	private int firstRow;
	private int placedY;
	private int placedWidth;
	private int placedHeight;

	public MenuItem(GameMidlet game, int font, String text, int x, int y, int w, int h, int anchor, byte mode) {
		this(game, font, GameMidlet.encodeText(text), x, y, w, h, anchor, mode);
	}

	public MenuItem(GameMidlet game, int font, byte[] text, int x, int y, int w, int h, int anchor, byte mode) {
		this.font = font;
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.anchor = anchor;
		this.mode = mode;
		place();
	}

	/**
	 * One encoded line per element, wrapped in the given font; the font stays selected.
	 */
	public static byte[][] wrapText(int font, int width, String text) {
		GameMidlet.selectFont(font);
		return wrap(GameMidlet.encodeText(text), width);
	}

	/**
	 * buildLines gives, after its four header entries, the last index and the width of each line.
	 * The space (code 0) or newline (254) that ends a line is left out, so centring ignores it.
	 */
	private static byte[][] wrap(byte[] text, int width) {
		short[] marks = GameMidlet.buildLines(text, width);
		byte[][] result = new byte[marks.length - 4 >> 1][];
		int start = 0;
		for (int i = 0; i < result.length; i++) {
			int end = marks[4 + (i << 1)];
			int next = end + 1;
			while (end >= start && (text[end] == 0 || (text[end] & 0xFF) == 254)) {
				end--;
			}
			result[i] = new byte[end - start + 1];
			System.arraycopy(text, start, result[i], 0, end - start + 1);
			start = next;
		}
		return result;
	}

	/**
	 * Wraps and places the text again when y, width or height changed since the last layout, so a
	 * caller may move the box by assigning them. Scrolling restarts at the first line.
	 */
	private void place() {
		if (lines != null && y == placedY && width == placedWidth && height == placedHeight) {
			return;
		}
		placedY = y;
		placedWidth = width;
		placedHeight = height;
		GameMidlet.selectFont(font);
		lines = wrap(text, width);
		lineHeight = GameMidlet.fontHeight();
		rows = Math.min(lines.length, Math.max(1, height / lineHeight));
		blockHeight = lines.length * lineHeight;
		active = lines.length > rows;
		firstRow = 0;
		if ((anchor & Graphics.VCENTER) != 0) {
			setTop(y - (getHeight() >> 1));
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			setTop(y - getHeight());
		} else {
			setTop(y);
		}
	}

	/**
	 * The height of the lines shown.
	 */
	public int getHeight() {
		return rows * lineHeight;
	}

	public void setTop(int top) {
		this.top = top;
		if (mode == 1) {
			bubbleTop = top - (lineHeight >> 2);
			bubbleHeight = getHeight() + (lineHeight >> 1);
		}
	}

	public void update() {
		place();
		handleKeys();
	}

	/**
	 * Up or left shows the line before, down or right the line after. Menus that move their
	 * selection with up and down call this only on left and right.
	 */
	public void handleKeys() {
		if (!active) {
			return;
		}
		if (GameMidlet.isKeyPressed(131076L | 32784L, 131076L | 32784L) && firstRow > 0) {
			firstRow--;
		}
		if (GameMidlet.isKeyPressed(262400L | 65600L, 262400L | 65600L) && firstRow < lines.length - rows) {
			firstRow++;
		}
	}

	/**
	 * Selects the item's font and leaves it selected. Each glyph sets its own clip, so the box is
	 * kept by drawing only the lines that fit in it.
	 */
	public void paint(Graphics graphics) {
		GameMidlet.selectFont(font);
		place();
		int lineX = x;
		if ((anchor & Graphics.HCENTER) != 0) {
			lineX += width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			lineX += width;
		}
		for (int i = 0; i < rows; i++) {
			GameMidlet.drawBytes(graphics, lines[firstRow + i], lineX, top + i * lineHeight, anchor & (Graphics.HCENTER | Graphics.RIGHT));
		}
	}
}
