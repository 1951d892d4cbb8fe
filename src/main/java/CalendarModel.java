/**
 * The menu model behind CalendarScreen: which menus are open, the items of the top one, their
 * labels wrapped into lines, and the focus. processKeys turns keys into moves, submenus and
 * chosen items, and the screen hears of each change through onEvent: 8 rebuild (with 0x20), 0x20
 * selection moved, 1 item chosen.
 */
public final class CalendarModel {
	/**
	 * Index of the focused item in the open menu.
	 */
	public int selected;
	public int itemCount;
	/**
	 * One focus per open menu level, the last entry for the open menu. A key that leaves a menu
	 * writes its focus there first, so going back to it restores that focus. Five levels hold the
	 * deepest path: main, daily, free play, pause menu, a dialog.
	 */
	public int[] stack = new int[5];
	public int stackSize = 1;
	/**
	 * Most rows any list shows at once. The screen takes the smaller of this and what fits.
	 */
	public int maxVisible = 7;
	private CalendarScreen screen;
	private GameMidlet midlet;
	/**
	 * Menu id of each open level, in step with stack.
	 */
	private int[] menus = new int[5];
	private int[] items = new int[0];
	private String[] texts;
	private int[] lineCounts = new int[0];
	private int[] firstLines = new int[0];
	private int width = CalendarScreen.listAreaWidth - (CalendarScreen.margin << 1);
	private int titleText;
	/**
	 * The menu that openMenu last replaced, and its focus.
	 */
	private int lastMenu;
	private int lastSelected;
	/**
	 * What the running transition does once the screen has its state back: an item id to choose,
	 * -1 to go back, 0 nothing.
	 */
	private int pending;

	/**
	 * Pairs of item id and label text id for menus 0 to 10. Menu 13 lists the languages of table
	 * I instead, item 20 takes its label from setTitleText, and the games are labelled with their
	 * names, texts 23 to 32. The dialogs put No first: 6 asks whether to quit (80, 81), 7 whether
	 * to stop the exercise (71, 72).
	 */
	private static final short[][] MENUS = { { 10, 169, 15, 170, 14, 171, 13, 172, 17, 173, 16, 174, 12, 175 },
			{ 20, 0, 21, 176, 22, 170 }, { 30, 191, 31, 192, 32, 193 },
			{ 40, 194, 41, 195, 42, 196, 43, 197, 44, 198, 45, 199 }, { 50, 200, 51, 201, 52, 202, 53, 203 },
			{ 60, 23, 62, 24, 63, 25, 64, 26, 65, 27, 66, 28, 67, 29, 61, 30, 68, 31, 69, 32 }, { 80, 205, 81, 204 },
			{ 71, 205, 72, 204 }, {}, { 91, 206, 92, 207, 93, 175 }, { 2, 204, 1, 205 } };
	/**
	 * Items that open a menu, and the menu each one opens. Free play (5) opens from the main menu
	 * and from the daily menu. The quit question (6) also opens on back in the main menu.
	 */
	private static final byte[] OPENERS = { 10, 13, 14, 15, 17, 22, 92, 93 };
	private static final byte[] OPENED = { 1, 3, 4, 5, 2, 5, 7, 6 };

	public CalendarModel(CalendarScreen screen, GameMidlet midlet) {
		this.screen = screen;
		this.midlet = midlet;
	}

	/**
	 * Sets the first menu without telling the screen, which is not laid out yet. build shows it.
	 */
	public final void loadMenus(int menuId) {
		menus[0] = menuId;
	}

	/**
	 * The text that labels item 20, the test of the day: the title of the day's games.
	 */
	public final void setTitleText(int textId) {
		titleText = textId;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final int getMenuId() {
		return menus[stackSize - 1];
	}

	public final int getSelectedId() {
		return selected < itemCount ? items[selected] : -1;
	}

	/**
	 * Reads the items and labels of the open menu, then has the screen rebuild and place the
	 * selection. Items 12 and 16 are left out when the screen says they are not enabled, and the
	 * pause menu's quit (93) goes with item 12.
	 */
	public final void build() {
		int menuId = getMenuId();
		itemCount = 0;
		if (menuId == 13) {
			// Language item ids start at 130. Example: language 2 is item 132.
			int count = GameMidlet.languageIds == null ? 0 : GameMidlet.languageIds.length;
			items = new int[count];
			texts = new String[count];
			for (; itemCount < count; itemCount++) {
				items[itemCount] = 130 + GameMidlet.languageIds[itemCount];
				texts[itemCount] = GameMidlet.decodeText(GameMidlet.languageNames[GameMidlet.languageIds[itemCount]]);
			}
		} else {
			short[] pairs = MENUS[menuId];
			items = new int[pairs.length >> 1];
			texts = new String[pairs.length >> 1];
			for (int index = 0; index < pairs.length; index += 2) {
				int id = pairs[index];
				if ((id == 12 || id == 16 || id == 93) && !screen.isEnabled(id == 93 ? 12 : id)) {
					continue;
				}
				items[itemCount] = id;
				texts[itemCount++] = GameMidlet.getText(id == 20 ? titleText : pairs[index + 1]);
			}
		}
		if (selected >= itemCount) {
			selected = 0;
		}
		screen.onEvent(8 | 0x20, menuId, getSelectedId(), 0);
	}

	/**
	 * Wraps every label to the width in the screen's menu font and returns one String per line,
	 * the lines of item 0 first. buildLines gives, after four header entries, a pair per line
	 * whose first entry is the index of the line's last character; encodeText keeps one byte per
	 * character, so that index also cuts the String.
	 */
	public final Object[] getLabels() {
		GameMidlet.selectFont(screen.fontId);
		short[][] breaks = new short[itemCount][];
		lineCounts = new int[itemCount];
		int total = 0;
		for (int item = 0; item < itemCount; item++) {
			breaks[item] = GameMidlet.buildLines(GameMidlet.encodeText(texts[item]), width);
			// An empty label still takes one line.
			lineCounts[item] = Math.max(1, breaks[item].length - 4 >> 1);
			total += lineCounts[item];
		}
		Object[] labels = new Object[total];
		int line = 0;
		for (int item = 0; item < itemCount; item++) {
			int start = 0;
			labels[line] = "";
			for (int index = 4; index < breaks[item].length; index += 2) {
				labels[line++] = texts[item].substring(start, breaks[item][index] + 1).trim();
				start = breaks[item][index] + 1;
			}
			if (breaks[item].length == 4) {
				line++;
			}
		}
		return labels;
	}

	/**
	 * Numbers the lines that getLabels made: item i starts at line firstLines[i].
	 */
	public final void layoutLabels() {
		firstLines = new int[itemCount];
		for (int item = 1; item < itemCount; item++) {
			firstLines[item] = firstLines[item - 1] + lineCounts[item - 1];
		}
	}

	/**
	 * Lines of the items from up to toExcl. Indexes outside the list count nothing.
	 */
	public final int lineCount(int from, int toExcl) {
		int lines = 0;
		for (int item = Math.max(from, 0); item < toExcl && item < itemCount; item++) {
			lines += lineCounts[item];
		}
		return lines;
	}

	public final int lineCountOf(int item) {
		return lineCount(item, item + 1);
	}

	/**
	 * The item's first line, which is also its first label's index in getLabels.
	 */
	public final int firstLineOf(int item) {
		return firstLines[item];
	}

	/**
	 * The item that holds the line, the first item above line 0 and the last below the end.
	 */
	public final int itemAtLine(int line) {
		int item = 0;
		while (item < itemCount - 1 && firstLines[item + 1] <= line) {
			item++;
		}
		return item;
	}

	/**
	 * How many items from first fit in maxLines lines. Example: line counts 1, 2, 1 and
	 * maxLines 3 fit the first two items.
	 */
	public final int fitItems(int first, int maxLines) {
		int count = 0;
		int lines = 0;
		while (first + count < itemCount && lines + lineCounts[first + count] <= maxLines) {
			lines += lineCounts[first + count];
			count++;
		}
		return count;
	}

	public final int visibleItems(int maxLines) {
		return fitItems(0, maxLines);
	}

	/**
	 * 5 marks a plain row: the test of the day once its three games are done, or the training
	 * once it is done. The screen draws it without highlight and ignores choosing it.
	 */
	public final int itemTypeOf(int item) {
		int id = items[item];
		return id == 20 && midlet.getTestsDone() >= 3 || id == 21 && midlet.getDayStatus(2) == 1 ? 5 : 0;
	}

	/**
	 * Up and down move the focus round the list at once. In the menu state 0, select and back
	 * start a transition: the screen goes to state 100 with transitionPending, and its update
	 * restores the state and calls processKeys again, which then chooses the item, opens its
	 * menu or goes back. A call during the transition does nothing, so a second call for the
	 * same key press cannot act twice. Item 72, leave the game, goes through state 101, where the
	 * screen leaves the game itself. The message-box states choose for themselves.
	 */
	public final void processKeys() {
		if (screen.state == 100 || screen.state == 101) {
			return;
		}
		if (pending != 0) {
			int action = pending;
			pending = 0;
			if (action < 0) {
				// Back from the main menu asks whether to quit, where quitting is allowed.
				if (getMenuId() == 0 && screen.isEnabled(12)) {
					open(6);
				} else {
					goBack();
				}
			} else if (action == getSelectedId()) {
				int index = 0;
				while (index < OPENERS.length && OPENERS[index] != action) {
					index++;
				}
				if (index < OPENERS.length) {
					open(OPENED[index]);
				} else {
					screen.onEvent(1, getMenuId(), action, 0);
				}
			}
			return;
		}
		if (itemCount == 0) {
			return;
		}
		int step = GameMidlet.isKeyPressed(131076L, 131076L) ? itemCount - 1
				: GameMidlet.isKeyPressed(262400L, 262400L) ? 1 : 0;
		if (step != 0) {
			selected = (selected + step) % itemCount;
			screen.onEvent(0x20, getMenuId(), getSelectedId(), 0);
			return;
		}
		boolean choose = GameMidlet.isKeyPressed(20512L, 20512L);
		if (screen.state != 0 || !choose && !GameMidlet.isKeyPressed(532480L, 532480L)) {
			return;
		}
		stack[stackSize - 1] = selected;
		screen.transitionPending = true;
		if (choose && getSelectedId() == 72) {
			screen.state = 101;
			return;
		}
		pending = choose ? getSelectedId() : -1;
		screen.nextState = screen.state;
		screen.keepState = true;
		screen.state = 100;
	}

	private void open(int menuId) {
		menus[stackSize++] = menuId;
		selected = 0;
		build();
	}

	/**
	 * Returns to the menu one level down with its focus. The pause menu (9), the sound question
	 * (10) and the languages (13) have no way back here.
	 */
	public final void goBack() {
		if (stackSize > 1 && getMenuId() < 9) {
			stackSize--;
			selected = stack[stackSize - 1];
			build();
		}
	}

	/**
	 * Shows menuId in place of the open menu, keeping the levels below. The same menu keeps its
	 * focus, and so does the menu openMenu last replaced: the options come back to the language
	 * row after the languages.
	 */
	public final void openMenu(int menuId) {
		if (menuId != getMenuId()) {
			int focus = menuId == lastMenu ? lastSelected : 0;
			lastMenu = getMenuId();
			lastSelected = selected;
			selected = focus;
			menus[stackSize - 1] = menuId;
		}
		build();
	}

	/**
	 * Runs right after openMenu(9), which put the pause menu in place of the page under the
	 * suspended game. The page goes back in its level with its focus and the pause menu goes on
	 * top, so that resume returns to the page.
	 */
	public final void pushPauseMenu() {
		menus[stackSize - 1] = lastMenu;
		stack[stackSize - 1] = lastSelected;
		menus[stackSize++] = 9;
	}

	/**
	 * The game resumes: the pause menu closes over the page it covered.
	 */
	public final void resume() {
		stackSize--;
		selected = stack[stackSize - 1];
		build();
	}

	/**
	 * Leaving the game from the pause menu closes every level above the main menu, which the
	 * screen opens next.
	 */
	public final void closeMenus() {
		stackSize = 1;
		selected = 0;
	}

	/**
	 * The open menu becomes the only level.
	 */
	public final void resetMenus() {
		menus[0] = getMenuId();
		stackSize = 1;
	}

	/**
	 * Tells the screen the selection again, so it rebuilds the hint, e.g. in a new language.
	 */
	public final void refresh() {
		screen.onEvent(0x20, getMenuId(), getSelectedId(), 0);
	}
}
