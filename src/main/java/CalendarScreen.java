/*
 * Runs the calendar part of the game: its menus, scrolling info pages, statistic and bar-chart
 * pages, the list of the day's test games, a growing message box and a date editor. The midlet
 * calls update each frame, which polls keys into keyPressedImpl and advances timed states, and
 * paint, which draws whatever the current state selects. The model reports menu changes back
 * through onEvent with a bit mask: layout on 8, scrolling and hints on 0x20, item activation on 1
 * and soft-key captions on 0x40. The init steps must run in order before the screen is used,
 * because step 6 creates the model that later steps and every state handler rely on. The layout
 * fields are static, so every instance shares them.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * Drives the calendar menus, info pages, charts, the list of the day's test games, message box
 * and date editor. `state` picks which of these update, keyPressedImpl and paint handle. The
 * layout fields are static, so every instance shares them.
 */
public final class CalendarScreen implements FourIntListener {
	/**
	 * Selects the handler in update, keyPressedImpl and paint: 0 is the menu, 32 the date editor,
	 * 40 to 45 the info pages, 50 to 53 the statistics, 100 and 101 pending transitions, 121 the
	 * test list and 140 to 142 the message box.
	 */
	public int state;
	public GameMidlet midlet;
	public CalendarModel model;
	/**
	 * Text block drawn above or beside a list for menus 6, 7, 10 and 13, and inside the message
	 * box. It is rebuilt by onEvent and layout.
	 */
	public MenuItem dialogText;
	public MenuItem infoText;
	public MenuItem hintText;
	/**
	 * Three slots, filled by setState(121) with one wrapped game name per test game.
	 */
	public MenuItem[] testItems;
	/**
	 * Shared by the bar chart labels and the date editor. Each one sets its time before reading
	 * fields, so neither relies on what the other left in it.
	 */
	public Calendar calendar = Calendar.getInstance();
	/**
	 * Filled from model.getLabels on each layout event and indexed by line number in drawItemText.
	 */
	public Object[] menuLabels;
	public int fontId;
	public int softKeyFont;
	public int chartFont;
	public String leftText;
	public String rightText;
	public int itemGap;
	/**
	 * The largest number of text lines the list area can hold. Every place that sets it also caps
	 * it at model.maxVisible.
	 */
	public int maxVisible;
	/**
	 * firstVisible and visibleCount together mark the window of items that paintMenu draws.
	 */
	public int visibleCount;
	public int firstVisible;
	public int textX = 0;
	public int listY = 0;
	public int textWidth = 0;
	public int listHeight = 0;
	public int leftArrowX = 0;
	public int rightArrowX = 0;
	public int boxRows;
	public int boxTop;
	public int boxPadding;
	/**
	 * Target state applied by update while in state 100.
	 */
	public int nextState;
	public int testListHeight = 0;
	public boolean pauseMenuOpen = false;
	/**
	 * When true, state 100 assigns nextState directly and skips the per-state setup in setState.
	 */
	public boolean keepState = false;
	public boolean transitionPending = false;
	/**
	 * Set by the back mask in menu 2. Update in state 0 then writes save slot 0 once and clears
	 * the flag.
	 */
	public boolean saveOnBack = false;
	public int selectedGame;
	public int chartCategory;
	public int weekIndex;
	public boolean canScrollBack;
	public boolean canScrollForward;
	/**
	 * Both arrays are allocated in init step 9. Each categoryBounds row holds x, y, width and
	 * height of one category line, refreshed on every paintCategoryChart.
	 */
	public int[][] itemBounds;
	public int[][] categoryBounds;
	/**
	 * currentMillis captured when the date editor opens. The back key restores it.
	 */
	private long savedTime = 0L;
	private int dateField = 0;
	/**
	 * One flag per date field: whether the backward marker is drawn under that field.
	 */
	private boolean[] fieldArrows = { false, false, false };
	public boolean dateEditEnabled = false;

	/**
	 * The training game of each weekday: item ids in the 60..69 range that onEvent maps to
	 * selectedGame, indexed by weekday 0..6.
	 */
	private static final byte[] TRAINING_GAMES = { 63, 61, 69, 60, 65, 64, 67, 62 };
	/**
	 * The three games of the day's test for each weekday, passed to setTestGames.
	 */
	private static final byte[][] TEST_GAMES = { { 62, 68, 69 }, { 61, 67, 60 }, { 63, 60, 68 }, { 66, 63, 69 },
			{ 61, 64, 65 }, { 66, 67, 65 }, { 62, 67, 64 } };
	/**
	 * One level per game, indexed 0..9. buildInfoText adds it to text id 160.
	 */
	private static final byte[] GAME_LEVELS = { 1, 2, 3, 2, 2, 2, 3, 2, 3, 4 };
	/**
	 * February is stored with 28 days. The date editor adds its own leapDay where it needs
	 * February 29.
	 */
	private static final byte[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 * Screen layout values, static and therefore common to every instance.
	 */
	public static int panelWidth = 252;
	public static int panelHeight = 140;
	public static int panelX = 37;
	public static int panelY = 44;
	public static int listAreaWidth = 161;
	public static int listAreaHeight = 116;
	public static int listAreaX = 12;
	public static int listAreaY = 75;
	public static int margin = 6;
	public static int extraGap = 9;
	public static int smallGap = 4;
	public static int mediumGap = 8;
	public static int largeGap = 10;
	public static int wideGap = 15;
	public static int hintFrameWidth = 300;
	public static int hintTextWidth = 290;
	public static int hintY = 40;
	public static int hintFrameX = 10;
	public static int hintTextX = 15;
	public static int menuBackFrame = 3;
	public static int panelFrame = 4;
	public static int backgroundFrame = 2;
	public static int offset = 0;
	public static boolean compactLayout = false;
	public static int softKeyFrame = 0;

	/**
	 * setState(10) only stores the state here. Case 10 has no setup, and the model is still null
	 * until init step 6.
	 */
	public CalendarScreen(GameMidlet midlet) {
		this.midlet = midlet;
		setState(10);
	}

	/**
	 * Performs one loading step per call. Step 6 creates the model and steps 7 and 9 use it, so
	 * the steps must arrive in ascending order. Step 9 sizes the message box as two frame-0 edges
	 * plus 17 middle rows and centres it above the soft-key bar. For example, an edge height of
	 * 10, a row height of 4, a screen 320 high and a bar 20 high give (320 - 20 - 88) >> 1 = 106,
	 * clamped to 0 when the box does not fit.
	 */
	public final void init(int step) {
		switch (step) {
			case 1:
				fontId = 1;
				GameMidlet.loadSprite(14);
				return;
			case 2:
				midlet.highlightFont = 1;
				GameMidlet.loadSprite(34);
				return;
			case 3:
				softKeyFont = 0;
				GameMidlet.loadSprite(31);
				return;
			case 4:
				GameMidlet.loadSprite(33);
				return;
			case 5:
				midlet.textFont = 3;
				return;
			case 6:
				model = new CalendarModel(this, midlet);
				model.loadMenus(0);
				return;
			case 7:
				model.setTitleText(137);
				return;
			case 8:
				return;
			case 9:
				boxTop = (GameMidlet.frameHeight(14, 0) << 1) + 17 * GameMidlet.frameHeight(14, 5);
				boxTop = GameMidlet.screenHeight - GameMidlet.frameHeight(33, softKeyFrame) - boxTop >> 1;
				if (boxTop < 0) {
					boxTop = 0;
				}
				model.build();
				itemBounds = new int[4][4];
				categoryBounds = new int[3][4];
				break;
			default:
				break;
		}
	}

	/**
	 * Keys are handled before the per-state work, so a key can change state before that state's
	 * frame logic runs. State 140 reaches its row limit in 6 * fontHeight / rowHeight frames, for
	 * example 6 * 12 / 4 = 18 rows, then hands over to 142 for the language menu or to 141
	 * otherwise.
	 */
	public final void update() {
		if (GameMidlet.anyKeyPressed()) {
			keyPressedImpl((int) GameMidlet.pressedKeys);
		}
		switch (state) {
			case 0:
				if (saveOnBack) {
					midlet.saveSlot(0);
					saveOnBack = false;
				}
				break;
			case 100:
				if (transitionPending) {
					transitionPending = false;
					// keepState chooses between a plain state assignment and a full setState with
					// its setup.
					if (keepState) {
						state = nextState;
					} else {
						setState(nextState);
					}
					model.processKeys();
					return;
				}
				break;
			case 101:
				if (transitionPending) {
					transitionPending = false;
					// Closes the menus and reports completion to the midlet before dropping back
					// to the menu state.
					model.closeMenus();
					midlet.onFinish(true, 3);
					setState(0);
					return;
				}
				break;
			case 140:
				// the message box grows one row per frame before it becomes interactive
				if (boxRows < 6 * GameMidlet.fontHeight() / GameMidlet.frameHeight(14, 5)) {
					boxRows++;
					return;
				}
				if (model.getMenuId() == 13) {
					state = 142;
					return;
				}
				state = 141;
				return;
			default:
				break;
		}
	}

	/**
	 * Sends scroll keys to one text block, in priority order: the open info page, then the current
	 * screen's active dialog. If neither is active, the hint and the dialog text can both take the
	 * same keys in one call.
	 */
	private void scrollActiveText() {
		MenuItem item;
		if (infoText != null && infoText.active) {
			item = infoText;
		} else if (GameMidlet.currentScreen != null && GameMidlet.currentScreen.dialog != null
				&& GameMidlet.currentScreen.dialog.active) {
			item = GameMidlet.currentScreen.dialog;
		} else {
			if (hintText != null && hintText.active) {
				hintText.handleKeys();
			}
			if (dialogText == null || !dialogText.active) {
				return;
			}
			item = dialogText;
		}
		item.handleKeys();
	}

	/**
	 * Each branch tests key masks through GameMidlet.isKeyPressed. Mask 532480 is the one that
	 * leaves info, chart and list pages for the menu, and 20512 the one that confirms a choice.
	 */
	private void keyPressedImpl(int key) {
		switch (state) {
			case 0:
				menuKeys: {
					switch (model.getMenuId()) {
						case 0:
							break;
						case 1:
						case 5:
							// Menus 1 and 5 only let the two side masks scroll the active text.
							if (!GameMidlet.isKeyPressed(65600L, 65600L) && !GameMidlet.isKeyPressed(32784L, 32784L)) {
								break;
							}
							scrollActiveText();
							break;
						case 2:
							// In the settings menu, confirm or either side mask toggles sound on
							// item 30 and vibration on item 31. Only confirm opens the language
							// list from item 32.
							if (GameMidlet.isKeyPressed(20512L, 20512L) || GameMidlet.isKeyPressed(65600L, 65600L)
									|| GameMidlet.isKeyPressed(32784L, 32784L)) {
								if (model.getSelectedId() == 30) {
									if (!GameMidlet.isSoundOn()) {
										midlet.setAudioEnabled(!GameMidlet.isSoundOn());
									} else {
										midlet.setAudioEnabled(!GameMidlet.isSoundOn());
									}
								}
								if (model.getSelectedId() == 31) {
									GameMidlet.setVibrate(!GameMidlet.isVibrateOn());
								}
								if (model.getSelectedId() == 32 && GameMidlet.isKeyPressed(20512L, 20512L)) {
									showMenu(13);
								}
							}
							if (GameMidlet.isKeyPressed(532480L, 532480L)) {
								saveOnBack = true;
							}
							break menuKeys;
						case 9:
							if (GameMidlet.isKeyPressed(524288L, 524288L)) {
								midlet.switchState(130);
								return;
							}
							break menuKeys;
						// Language list: changing the selection applies the language at once, and
						// back restores savedLanguage. Text packs are reloaded and both refresh
						// calls rebuild labels in the new language. The current screen's dialog is
						// dropped because its text was built from the old pack.
						case 13: {
							if (!GameMidlet.isKeyPressed(532480L, 532480L)) {
								model.processKeys();
							}
							if (!GameMidlet.isKeyPressed(20512L, 20512L) && !GameMidlet.isKeyPressed(131076L, 131076L)
									&& !GameMidlet.isKeyPressed(262400L, 262400L) && !GameMidlet.isKeyPressed(532480L, 532480L)) {
								break menuKeys;
							}
							midlet.language = (byte) model.selected;
							if (GameMidlet.isKeyPressed(532480L, 532480L)) {
								midlet.language = midlet.savedLanguage;
							}
							midlet.saveSlot(0);
							GameMidlet.selectFont(fontId);
							GameMidlet.unloadAllPacks();
							GameMidlet.setPackSet(midlet.language);
							GameMidlet.loadPack(0);
							model.refresh();
							if (GameMidlet.currentScreen != null) {
								GameMidlet.currentScreen.dialog = null;
							}
							setCaptions(GameMidlet.getText(17), GameMidlet.getText(40));
							model.refresh();
							if (!GameMidlet.isKeyPressed(20512L, 20512L) && !GameMidlet.isKeyPressed(532480L, 532480L)) {
								break menuKeys;
							}
							showMenu(2);
							GameMidlet.repaintNow();
							return;
						}
						default:
							break menuKeys;
					}
					// Only menus 0, 1 and 5 reach this test. The other cases leave the labelled
					// block first.
					if (GameMidlet.isKeyPressed(524288L, 524288L)) {
						// jump to the last item and remember the previous focus for going back
						int selected = model.selected;
						model.selected = model.itemCount - 1;
						model.processKeys();
						model.stack[model.stackSize - 1] = selected;
						return;
					}
				}
				// For every menu except 13 the model handles the key once, and a second time when
				// mask 8192 is also down.
				if (model.getMenuId() != 13) {
					model.processKeys();
				}
				if (GameMidlet.isKeyPressed(8192L, 8192L) && model.getMenuId() != 13) {
					model.processKeys();
					return;
				}
				break;
			case 32:
				if (dateEditEnabled) {
					handleDateKeys();
					return;
				}
				break;
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
				// Info pages only scroll their text. The back mask returns to the menu, and
				// setState(0) then drops infoText.
				infoText.handleKeys();
				if (GameMidlet.isKeyPressed(532480L, 532480L)) {
					setState(0);
					return;
				}
				break;
			case 50:
			case 51:
			case 52:
			case 53:
				handleChartKeys();
				if (GameMidlet.isKeyPressed(532480L, 532480L)) {
					setState(0);
					return;
				}
				break;
			case 121:
				if (GameMidlet.isKeyPressed(20512L, 20512L)) {
					// Sprite 22 was loaded for the finished-test marks. Both exits unload it
					// before leaving.
					GameMidlet.unloadSprite(22);
					midlet.switchState(125);
					return;
				}
				if (GameMidlet.isKeyPressed(532480L, 532480L)) {
					GameMidlet.unloadSprite(22);
					showMenu(1);
					setState(0);
					return;
				}
				break;
			case 141:
				if (GameMidlet.isKeyPressed(65600L, 65600L) || GameMidlet.isKeyPressed(32784L, 32784L)) {
					scrollActiveText();
				}
				if (model.getMenuId() != 10 || !GameMidlet.isKeyPressed(524288L, 524288L)) {
					model.processKeys();
				}
				if (GameMidlet.isKeyPressed(20512L, 20512L)) {
					setCaptions(null, null);
					boolean soundOn = model.getSelectedId() == 2;
					midlet.setAudioEnabled(soundOn);
					// Leaves 141 before dropping the box: screen 20 paints this screen before it sets state 0.
					state = 10;
					dialogText = null;
					midlet.switchState(5);
					return;
				}
				break;
			// Language choice at first start: item ids start at 130, so id 131 selects language 1.
			// The packs are reloaded and saved before switching the midlet to state 4.
			case 142:
				if (model.getMenuId() != 10 && !GameMidlet.isKeyPressed(524288L, 524288L)) {
					model.processKeys();
				}
				if (GameMidlet.isKeyPressed(20512L, 20512L)) {
					midlet.language = (byte) (model.getSelectedId() - 130);
					GameMidlet.unloadAllPacks();
					GameMidlet.setPackSet(midlet.language);
					GameMidlet.loadPack(0);
					midlet.saveSlot(0);
					midlet.switchState(4);
					model.refresh();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The flag bits are handled in the order 8, 0x20, 1, 0x40, and one call may carry several. Bit
	 * 8 already recurses with 64, so captions and maxVisible are refreshed before the scroll
	 * window is computed from them.
	 */
	public final void onEvent(int flags, int menuId, int itemId, int extra) {
		// Layout after a menu opens: menus 6 and 7 build their dialog text, and other menus except
		// 10 and 13 take the full list-area columns.
		if ((flags & 8) != 0) {
			menuLabels = model.getLabels();
			model.layoutLabels();
			switch (menuId) {
				case 6: {
					String text = GameMidlet.getText(!pauseMenuOpen ? 126 : 159);
					dialogText = new MenuItem(this.midlet, fontId, text, listAreaX + margin,
							listAreaY + (GameMidlet.fontHeight() >> 2), listAreaWidth - (margin << 1),
							GameMidlet.fontHeight() << 2, Graphics.TOP | Graphics.HCENTER, (byte) 0);
					break;
				}
				case 7:
					dialogText = new MenuItem(this.midlet, fontId, GameMidlet.getText(148), panelX + margin, panelY,
							panelWidth - (margin << 1), panelHeight, Graphics.TOP | Graphics.HCENTER, (byte) 0);
					break;
				default:
					if (menuId != 10 && menuId != 13) {
						GameMidlet.selectFont(this.midlet.textFont);
						leftArrowX = listAreaX;
						textX = leftArrowX + margin;
						// The right column sits one arrow-glyph width past the list area's inner
						// right edge, and textWidth spans from the text start to that column.
						rightArrowX = leftArrowX + listAreaWidth - margin + GameMidlet.stringWidth(GameMidlet.getText(18));
						textWidth = rightArrowX - textX;
						listHeight = listAreaHeight;
					}
					break;
			}
			visibleCount = model.visibleItems(maxVisible);
			onEvent(64, menuId, itemId, extra);
		}
		// Recomputes the visible window and the list's top y whenever the selection or menu
		// changes, then rebuilds the hint for the selected item.
		if ((flags & 0x20) != 0) {
			if (model.lineCount(0, model.itemCount) > maxVisible) {
				// centre the selected item, then step back while earlier items still fit
				int first = model.itemAtLine(model.lineCountOf(model.selected) + model.firstLineOf(model.selected)
						- (maxVisible + (maxVisible % 2 == 0 ? 0 : 1) >> 1));
				while (true) {
					firstVisible = first;
					visibleCount = model.fitItems(firstVisible, maxVisible);
					// The loop stops once items remain after the window or the previous item would
					// overflow maxVisible. Near the end of a list it walks back so the window
					// stays full.
					if (model.itemCount - 1 >= firstVisible + visibleCount
							|| model.lineCount(firstVisible, firstVisible + visibleCount)
									+ model.lineCountOf(firstVisible - 1) > maxVisible) {
						break;
					}
					first = firstVisible - 1;
				}
			} else {
				firstVisible = 0;
				visibleCount = model.itemCount;
			}
			GameMidlet.selectFont(fontId);
			switch (menuId) {
				// Centres the dialog and the list together. Example: a list 116 high, a dialog 36
				// high, font 12 and 3 lines give 36 + 3 + 36 = 75, so the dialog starts 20 below
				// listAreaY.
				case 6: {
					int contentHeight = dialogText.getHeight() + (GameMidlet.fontHeight() >> 2)
							+ model.lineCount(firstVisible, firstVisible + visibleCount) * GameMidlet.fontHeight();
					int topOffset = listHeight - contentHeight >> 1;
					dialogText.top = listAreaY + topOffset;
					listY = dialogText.top + dialogText.getHeight() + (GameMidlet.fontHeight() >> 2);
					break;
				}
				case 7:
					// Leaves room for three list lines below the dialog, with the arrows at the
					// quarter and three-quarter points of the screen width.
					dialogText.setTop(panelY + (panelHeight - (dialogText.getHeight() + 3 * GameMidlet.fontHeight()) >> 1));
					leftArrowX = GameMidlet.screenWidth >> 2;
					rightArrowX = (GameMidlet.screenWidth >> 2) * 3 + GameMidlet.stringWidth(GameMidlet.getText(18));
					textX = leftArrowX + GameMidlet.stringWidth(GameMidlet.getText(18));
					textWidth = rightArrowX - textX;
					listY = dialogText.top + dialogText.getHeight() + (GameMidlet.fontHeight() >> 2);
					break;
				case 9: {
					// The list goes below a title line and a separator sprite, and the three parts
					// are centred together in the list area.
					int separatorHeight = GameMidlet.frameHeight(31, 0);
					listY = listAreaY + (listAreaHeight - GameMidlet.fontHeight() - separatorHeight
							- menuLabels.length * GameMidlet.fontHeight() >> 1) + GameMidlet.fontHeight()
							+ separatorHeight;
					break;
				}
				case 10:
					if (!GameMidlet.isKeyPressed(65600L, 65600L) && !GameMidlet.isKeyPressed(32784L, 32784L)) {
						break;
					}
					scrollActiveText();
					break;
				case 13:
					// Inside the message box the list sits half a line below the dialog text;
					// otherwise it is centred like the default case.
					if (state != 142 && state != 10) {
						listY = listAreaY + (listHeight
								- model.lineCount(firstVisible, firstVisible + visibleCount) * (GameMidlet.fontHeight() + 1) >> 1);
						break;
					}
					listY = dialogText.top + dialogText.getHeight() + (GameMidlet.fontHeight() >> 1);
					break;
				default:
					// Centres the visible lines at a pitch of fontHeight + 1. Example: height 116,
					// 4 lines and font 12 give (116 - 52) >> 1 = 32.
					listY = listAreaY + (listHeight
							- model.lineCount(firstVisible, firstVisible + visibleCount) * (GameMidlet.fontHeight() + 1) >> 1);
					break;
			}
			createHint(menuId, itemId);
		}
		// Activation of the selected item, dispatched on its id.
		if ((flags & 1) != 0) {
			switch (itemId) {
				case 12:
				case 81:
					GameMidlet.quitApp();
					break;
				case 16:
					setState(16);
					GameMidlet.requestInfoUrl();
					break;
				case 20:
					// The test list opens only while fewer than three tests are done.
					if (this.midlet.getTestsDone() < 3) {
						setState(121);
					}
					break;
				case 21:
					if (this.midlet.getDayStatus(2) != 1) {
						// baseHour / 24 turns hours into a day count, so this is the weekday
						// index 0..6. Example: baseHour 48 and dayIndex 10 give 12 % 7 = 5.
						byte weekDay = (byte) ((this.midlet.baseHour / 24 + this.midlet.dayIndex) % 7);
						selectedGame = TRAINING_GAMES[weekDay];
						this.midlet.switchState(120);
					}
					break;
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 50:
				case 51:
				case 52:
				case 53:
					// Item ids 40..45 and 50..53 double as the state numbers of their pages.
					setState(itemId);
					break;
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
					// selectedGame keeps the game id for the midlet state that plays it.
					selectedGame = itemId;
					this.midlet.switchState(100);
					break;
				case 71:
				case 80:
					// Removing the dialog raises the list by the dialog's block height before
					// going back a level.
					listY -= dialogText.blockHeight;
					dialogText = null;
					model.goBack();
					break;
				case 72:
					// In state 23 of the current screen, this item ends the calendar the same way
					// state 101 does.
					if (GameMidlet.currentScreen != null && GameMidlet.currentScreen.state == 23) {
						model.closeMenus();
						this.midlet.onFinish(true, 3);
						break;
					}
					model.goBack();
					break;
				case 91:
					this.midlet.switchState(130);
					break;
				default:
					break;
			}
		}
		// Soft-key captions and, for list menus, maxVisible. Example: a list 116 high, arrow
		// frames 8 high and font 12 give (116 - 16) / 13 = 7 lines.
		if ((flags & 0x40) != 0) {
			if (menuId == 7) {
				dialogText = new MenuItem(this.midlet, fontId, GameMidlet.getText(148), panelX + margin, panelY,
						panelWidth - (margin << 1), panelHeight, Graphics.TOP | Graphics.HCENTER, (byte) 0);
			}
			String left;
			String right;
			switch (menuId) {
				case 0:
					setCaptions(GameMidlet.getText(17), null);
					GameMidlet.selectFont(fontId);
					maxVisible = (listHeight - (GameMidlet.sprites[34].getHeight(2) << 1)) / (GameMidlet.fontHeight() + 1);
					maxVisible = Math.min(maxVisible, model.maxVisible);
					return;
				case 1:
					// With all three tests done the test item has no left caption, matching
					// setHelpText.
					if (itemId == 20 && this.midlet.getTestsDone() >= 3) {
						left = null;
						right = GameMidlet.getText(40);
						break;
					}
					// State 121 keeps the captions that setState chose for the test list.
					if (state != 121) {
						left = GameMidlet.getText(17);
						right = GameMidlet.getText(40);
						break;
					}
					return;
				case 2:
					left = GameMidlet.getText(17);
					right = GameMidlet.getText(40);
					break;
				case 3:
					GameMidlet.selectFont(fontId);
					maxVisible = (listHeight - (GameMidlet.sprites[34].getHeight(2) << 1)) / (GameMidlet.fontHeight() + 1);
					maxVisible = Math.min(maxVisible, model.maxVisible);
					if (state != 40 && state != 41 && state != 42 && state != 43 && state != 44 && state != 45) {
						left = GameMidlet.getText(17);
						right = GameMidlet.getText(40);
						break;
					}
					left = null;
					right = GameMidlet.getText(40);
					break;
				case 4:
					if (state != 50 && state != 51 && state != 52 && state != 53) {
						left = GameMidlet.getText(17);
						right = GameMidlet.getText(40);
						break;
					}
					left = null;
					right = GameMidlet.getText(40);
					break;
				case 5:
					setCaptions(GameMidlet.getText(17), GameMidlet.getText(40));
					GameMidlet.selectFont(fontId);
					maxVisible = (listHeight - (GameMidlet.sprites[34].getHeight(2) << 1)) / (GameMidlet.fontHeight() + 1);
					maxVisible = Math.min(maxVisible, model.maxVisible);
					return;
				case 9: {
					GameMidlet.selectFont(fontId);
					int lineHeight = GameMidlet.fontHeight();
					// Menu 9 also loses the separator, the title line and one pixel. With a
					// separator 4 high and the example numbers above this gives 83 / 13 = 6.
					maxVisible = (listHeight - (GameMidlet.sprites[34].getHeight(2) << 1) - GameMidlet.frameHeight(31, 0)
							- lineHeight - 1) / (GameMidlet.fontHeight() + 1);
					maxVisible = Math.min(maxVisible, model.maxVisible);
					visibleCount = model.visibleItems(maxVisible);
					left = GameMidlet.getText(17);
					right = null;
					break;
				}
				case 10:
					left = GameMidlet.getText(17);
					right = null;
					break;
				case 13:
					// Starts the list on the current language and stores it in savedLanguage, so
					// the back key in the language list can restore it.
					model.selected = this.midlet.language;
					GameMidlet.unloadAllPacks();
					GameMidlet.setPackSet(this.midlet.language);
					GameMidlet.loadPack(0);
					this.midlet.savedLanguage = this.midlet.language;
					if (state != 142 && state != 10) {
						left = GameMidlet.getText(17);
						right = GameMidlet.getText(40);
						break;
					}
					left = GameMidlet.getText(17);
					right = null;
					break;
				default:
					left = GameMidlet.getText(17);
					right = GameMidlet.getText(40);
					break;
			}
			setCaptions(left, right);
		}
	}

	/**
	 * Clears the left caption for items that cannot be started now (tests done, or day status 2
	 * equal to 1). Items not listed keep the captions already set.
	 */
	private void setHelpText(int itemId) {
		String left;
		switch (itemId) {
			case 20:
				if (midlet.getTestsDone() >= 3) {
					left = null;
					break;
				}
				left = GameMidlet.getText(17);
				break;
			case 21:
				if (midlet.getDayStatus(2) == 1) {
					left = null;
					break;
				}
				left = GameMidlet.getText(17);
				break;
			case 22:
			case 60:
				left = GameMidlet.getText(17);
				break;
			default:
				return;
		}
		setCaptions(left, GameMidlet.getText(40));
	}

	/**
	 * Transition and message-box states draw without the full background, so their box appears
	 * over the earlier picture. The soft-key bar is drawn last in every state.
	 */
	public final void paint(Graphics graphics) {
		if (state != 141 && state != 140 && state != 100 && state != 101 && state != 142) {
			GameMidlet.sprites[14].drawFrame(graphics, backgroundFrame, 0, 0, 0);
		}
		switch (state) {
			case 0:
			case 16: {
				// Menu 7 uses the panel frame, and the other menus use the menu back frame.
				if (model.getMenuId() == 7) {
					GameMidlet.sprites[14].drawFrame(graphics, panelFrame, 0, 0, 0);
				} else {
					GameMidlet.sprites[14].drawFrame(graphics, menuBackFrame, 0, 0, 0);
					if (model.getMenuId() == 9) {
						int titleY = listAreaY;
						GameMidlet.selectFont(fontId);
						GameMidlet.drawString(graphics, GameMidlet.getText(155), listAreaX + (listAreaWidth >> 1),
								titleY, Graphics.TOP | Graphics.HCENTER);
						GameMidlet.sprites[31].drawFrame(graphics, 0,
								listAreaX + (listAreaWidth >> 1) - (GameMidlet.frameWidth(31, 0) >> 1),
								titleY + GameMidlet.fontHeight(), 0);
					}
				}
				paintMenu(graphics);
				// The hint bubble is drawn after the list so it lies on top, except in menu 9.
				if (hintText != null && model.getMenuId() != 9) {
					drawBox(graphics, hintFrameX, hintText.bubbleTop, hintFrameWidth, hintText.bubbleHeight, true);
					hintText.paint(graphics);
				}
				if (model.getMenuId() != 6 && model.getMenuId() != 7) {
					break;
				}
				dialogText.paint(graphics);
				break;
			}
			case 32:
				if (dateEditEnabled) {
					paintDateEdit(graphics);
				}
				break;
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
				GameMidlet.sprites[14].drawFrame(graphics, panelFrame, 0, 0, 0);
				infoText.paint(graphics);
				break;
			case 50:
				paintDetails(graphics);
				break;
			case 51:
				paintSummary(graphics);
				break;
			case 52:
				GameMidlet.sprites[14].drawFrame(graphics, panelFrame, 0, 0, 0);
				paintStatChart(graphics);
				break;
			case 53:
				GameMidlet.sprites[14].drawFrame(graphics, panelFrame, 0, 0, 0);
				paintCategoryChart(graphics);
				break;
			case 121: {
				GameMidlet.selectFont(midlet.textFont);
				GameMidlet.sprites[14].drawFrame(graphics, menuBackFrame, 0, 0, 0);
				int titleY = listAreaY + (listAreaHeight - testListHeight >> 1) - GameMidlet.fontHeight();
				GameMidlet.drawString(graphics, GameMidlet.getText(137), listAreaX + (listAreaWidth >> 1), titleY,
						Graphics.TOP | Graphics.HCENTER);
				int itemY = listAreaY + (listAreaHeight - testListHeight >> 1) + GameMidlet.fontHeight();
				// testItems holds three slots, so testGames must have at most three entries.
				// Finished entries get the sprite 22 mark instead of a number.
				for (int index = 0; index < midlet.testGames.length; index++) {
					String number;
					if (index < midlet.getTestsDone()) {
						GameMidlet.sprites[22].drawFrame(graphics, 0, listAreaX + margin,
								itemY + (testItems[index].getHeight() - GameMidlet.fontHeight() >> 1), 0);
						number = "  ";
					} else {
						number = (index + 1) + ".";
					}
					GameMidlet.drawString(graphics, number, listAreaX + margin + GameMidlet.stringWidth("2."),
							itemY + (testItems[index].getHeight() - GameMidlet.fontHeight() >> 1),
							Graphics.TOP | Graphics.RIGHT);
					testItems[index].paint(graphics);
					itemY += testItems[index].getHeight();
				}
				break;
			}
			case 140:
			case 141:
			case 142: {
				// message box: top edge, a growing number of middle rows, bottom edge
				GameMidlet.sprites[14].drawFrame(graphics, 0, GameMidlet.screenWidth >> 1, boxTop, 0);
				int row;
				// Rows stop at the requested count or where the next row would pass the space
				// above the bottom edge and the soft-key bar.
				for (row = 0; row < boxRows
						&& boxTop + GameMidlet.frameHeight(14, 0) + row * GameMidlet.frameHeight(14, 5) <= GameMidlet.screenHeight
								- GameMidlet.frameHeight(14, 1) - GameMidlet.frameHeight(33, softKeyFrame); row++) {
					GameMidlet.sprites[14].drawFrame(graphics, 5, GameMidlet.screenWidth - GameMidlet.frameWidth(14, 5) >> 1,
							boxTop + GameMidlet.frameHeight(14, 0) + row * GameMidlet.frameHeight(14, 5), 0);
				}
				int bottomY = boxTop + GameMidlet.frameHeight(14, 0) + row * GameMidlet.frameHeight(14, 5);
				// The bottom edge is clamped to the same limit, so it never overlaps the soft-key
				// bar.
				if (bottomY > GameMidlet.screenHeight - GameMidlet.frameHeight(14, 1) - GameMidlet.frameHeight(33, softKeyFrame)) {
					bottomY = GameMidlet.screenHeight - GameMidlet.frameHeight(14, 1) - GameMidlet.frameHeight(33, softKeyFrame);
				}
				GameMidlet.sprites[14].drawFrame(graphics, 1, GameMidlet.screenWidth >> 1, bottomY, 0);
				if (state != 141 && state != 142) {
					break;
				}
				dialogText.paint(graphics);
				paintMenu(graphics);
				break;
			}
			default:
				break;
		}
		paintSoftKeys(graphics);
	}

	/**
	 * Sums values[0..lastDay] inclusive. A lastDay of -1 gives 0, which drawBarChart relies on for
	 * week 0.
	 */
	private static int sumUpTo(byte[] values, int lastDay) {
		int sum = 0;
		for (int day = 0; day <= lastDay; day++) {
			sum += values[day];
		}
		return sum;
	}

	/**
	 * The window runs from dayIndex - dayOfMonth, clamped to 0, up to lastDay. Example: dayIndex
	 * 10 and dayOfMonth 7 sum days 3 to 10, eight values.
	 */
	private int sumRecent(byte[] values, int lastDay) {
		int sum = 0;
		int day = midlet.dayIndex - midlet.dayOfMonth;
		if (day < 0) {
			day = 0;
		}
		for (; day <= lastDay; day++) {
			sum += values[day];
		}
		return sum;
	}

	// values are stored as three signed bytes per day, offset by 128
	private static int sumTriplesRange(byte[] values, int lastDay, int firstDay) {
		int sum = 0;
		int start = firstDay * 3;
		int end = lastDay * 3 + 3;
		for (int index = start; index < end; index++) {
			sum += values[index] + 128;
		}
		return sum;
	}

	/**
	 * Same as sumTriplesRange with firstDay 0.
	 */
	private static int sumTriples(byte[] values, int lastDay) {
		int sum = 0;
		int end = lastDay * 3 + 3;
		for (int index = 0; index < end; index++) {
			sum += values[index] + 128;
		}
		return sum;
	}

	// smallest non-zero value from start on; 81 marks that none was found
	private static int minNonZeroFrom(byte[] values, int start) {
		// Example: {0, 30, 12, 0} from start 0 returns 12, and an all-zero tail returns 0.
		byte min = values[start] != 0 ? values[start] : (byte) 81;
		for (int index = start + 1; index < values.length; index++) {
			if (values[index] < min && values[index] != 0) {
				min = values[index];
			}
		}
		if (min == 81) {
			return 0;
		}
		return min;
	}

	/**
	 * Draws the cumulative chart of the selected category above a box that lists all three
	 * category totals up to dayIndex. Example: panel height 140 and both fonts 12 high give a box
	 * of 36 + 4 = 40, a gap of 252 >> 5 = 7 and a chart height of 140 - 12 - 3 - 40 - 7 = 78.
	 */
	public final void paintCategoryChart(Graphics graphics) {
		int[] totals = new int[3];
		int[] labelIds = { 72, 73, 74 };
		int top = panelY;
		GameMidlet.selectFont(fontId);
		int titleHeight = GameMidlet.fontHeight();
		GameMidlet.drawString(graphics, GameMidlet.getText(147), panelX + (panelWidth >> 1), top,
				Graphics.TOP | Graphics.HCENTER);
		int chartY = top + (titleHeight + (titleHeight >> 2));
		GameMidlet.selectFont(midlet.textFont);
		int lineHeight = GameMidlet.fontHeight();
		int gap = panelWidth >> 5;
		int boxHeight = 3 * lineHeight + lineHeight / 3;
		int chartHeight = panelHeight - titleHeight - (titleHeight >> 2) - boxHeight - gap;
		totals[0] = sumUpTo(midlet.categoryPointsA, midlet.dayIndex);
		totals[1] = sumUpTo(midlet.categoryPointsB, midlet.dayIndex);
		totals[2] = sumUpTo(midlet.categoryPointsC, midlet.dayIndex);
		// chartCategory is kept in 0..2 by handleChartKeys, so the default branch draws no chart.
		switch (chartCategory) {
			case 0:
				drawBarChart(graphics, midlet.categoryPointsA, panelX + gap + 2, chartY,
						panelWidth - 2 * gap - 2 * GameMidlet.stringWidth(GameMidlet.getText(18)), chartHeight, 0);
				break;
			case 1:
				drawBarChart(graphics, midlet.categoryPointsB, panelX + gap + 2, chartY,
						panelWidth - 2 * gap - 2 * GameMidlet.stringWidth(GameMidlet.getText(18)), chartHeight, 0);
				break;
			case 2:
				drawBarChart(graphics, midlet.categoryPointsC, panelX + gap + 2, chartY,
						panelWidth - 2 * gap - 2 * GameMidlet.stringWidth(GameMidlet.getText(18)), chartHeight, 0);
				break;
			default:
				break;
		}
		int boxY = chartY + chartHeight;
		GameMidlet.fillRoundBox(graphics, (panelX >> 1) + gap + 2 + 2 + 15, boxY, panelWidth - 3 * gap + (panelX >> 1), boxHeight,
				5326897);
		GameMidlet.fillRoundBox(graphics, (panelX >> 1) + gap + 3 + 2 + 15, boxY + 1, panelWidth - 3 * gap - 2 + (panelX >> 1),
				boxHeight - 2, 16777215);
		int arrowX = GameMidlet.screenWidth >> 1;
		int upArrowY = boxY + GameMidlet.sprites[34].getHeight(1) - 1;
		GameMidlet.selectFont(midlet.textFont);
		int rowY = boxY + (boxHeight - 3 * (lineHeight * 4 / 5)) / 2;
		for (int row = 0; row < 3; row++) {
			// Arrows bracket only the selected row. They are drawn before the label so the label
			// can share the line.
			if (row == chartCategory) {
				GameMidlet.drawString(graphics, GameMidlet.getText(18), (panelX >> 1) + gap + 15 + 15 + 2, rowY,
						Graphics.TOP | Graphics.LEFT);
				GameMidlet.drawString(graphics, GameMidlet.getText(19), panelX + panelWidth - gap - 15 + 2 + 15, rowY,
						Graphics.TOP | Graphics.RIGHT);
			}
			// Each row's hit box spans the panel width at this row's y and height.
			categoryBounds[row][0] = panelX;
			categoryBounds[row][1] = rowY;
			categoryBounds[row][2] = panelWidth;
			categoryBounds[row][3] = lineHeight * 4 / 5;
			GameMidlet.drawString(graphics, GameMidlet.getText(labelIds[row]), (panelX >> 1) + 3 * gap + gap + 2 + 15,
					rowY, Graphics.TOP | Graphics.LEFT);
			GameMidlet.drawString(graphics, totals[row] + "", panelX + panelWidth - 2 * gap - gap + 2, rowY,
					Graphics.TOP | Graphics.RIGHT);
			rowY += lineHeight * 4 / 5;
		}
		GameMidlet.sprites[34].drawFrame(graphics, 2, arrowX, upArrowY, 0);
		int downArrowY = upArrowY + boxHeight - 2 * GameMidlet.sprites[34].getHeight(1) + 2;
		GameMidlet.sprites[34].drawFrame(graphics, 3, arrowX, downArrowY, 0);
	}

	/**
	 * Draws the daily values of dayCosts, with the title above the bar area.
	 */
	public final void paintStatChart(Graphics graphics) {
		GameMidlet.selectFont(fontId);
		int lineHeight = GameMidlet.fontHeight();
		int gap = panelWidth >> 5;
		int top = panelY;
		GameMidlet.drawString(graphics, GameMidlet.getText(146), panelX + (panelWidth >> 1), top,
				Graphics.TOP | Graphics.HCENTER);
		drawBarChart(graphics, midlet.dayCosts, panelX + gap, top + (lineHeight + (lineHeight >> 2)), panelWidth - 2 * gap,
				panelHeight - 2 * lineHeight, 1);
	}

	/**
	 * Side masks move a week and are clamped to 0..dayIndex / 7. Example: dayIndex 20 allows weeks
	 * 0 to 2. The other pair moves the category within 0..2. The scroll flags are recomputed
	 * afterwards for the chart arrows.
	 */
	public final void handleChartKeys() {
		if (GameMidlet.isKeyPressed(32784L, 32784L)) {
			weekIndex--;
			if (weekIndex < 0) {
				weekIndex = 0;
			}
		}
		if (GameMidlet.isKeyPressed(65600L, 65600L)) {
			weekIndex++;
			if (weekIndex > midlet.dayIndex / 7) {
				weekIndex = midlet.dayIndex / 7;
			}
		}
		if (GameMidlet.isKeyPressed(262400L, 262400L)) {
			chartCategory++;
			if (chartCategory == 3) {
				chartCategory = 2;
			}
		}
		if (GameMidlet.isKeyPressed(131076L, 131076L)) {
			chartCategory--;
			if (chartCategory == -1) {
				chartCategory = 0;
			}
		}
		canScrollBack = true;
		canScrollForward = true;
		if (weekIndex <= 0) {
			canScrollBack = false;
		}
		if (weekIndex >= midlet.dayIndex / 7) {
			canScrollForward = false;
		}
	}

	/**
	 * Starts on the week that holds dayIndex, so forward scrolling is off at first. It also sets
	 * the chart and text fonts the chart pages draw with.
	 */
	public final void initChart() {
		weekIndex = midlet.dayIndex / 7;
		chartFont = 2;
		midlet.textFont = 3;
		canScrollBack = true;
		canScrollForward = true;
		if (weekIndex <= 0) {
			canScrollBack = false;
		}
		if (weekIndex >= midlet.dayIndex / 7) {
			canScrollForward = false;
		}
	}

	// mode 1 shows the daily values, mode 0 running totals
	private void drawBarChart(Graphics graphics, byte[] values, int x, int y, int width, int height, int mode) {
		// Divides the area into seven day columns. Text 19 and text 18 are drawn on the left and
		// right only where scrolling in that direction is possible.
		GameMidlet.selectFont(chartFont);
		int columnWidth = width / 7;
		int chartHeight = height - GameMidlet.fontHeight() * 9 / 5;
		int labelY = y + chartHeight + 1;
		int altLabelY = y + chartHeight + 1 + GameMidlet.fontHeight() * 3 / 4;
		int arrowSpace = 2 + GameMidlet.stringWidth(GameMidlet.getText(19));
		int areaX = x + arrowSpace;
		int areaWidth = width - arrowSpace * 2;
		if (canScrollBack) {
			GameMidlet.drawString(graphics, GameMidlet.getText(19), areaX - 1 - 2,
					y + (chartHeight >> 1) - (GameMidlet.fontHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
		}
		if (canScrollForward) {
			GameMidlet.drawString(graphics, GameMidlet.getText(18), areaX + areaWidth + 2,
					y + (chartHeight >> 1) - (GameMidlet.fontHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(15263446);
		graphics.fillRect(areaX, y + 1, areaWidth, chartHeight - 1);
		graphics.setColor(11051670);
		graphics.drawRect(areaX - 1, y, areaWidth, chartHeight);
		graphics.setColor(9556992);
		int maxValue = 0;
		int value = 0;
		// Mode 1 scales to the largest single value. Mode 0 scales to the total through day 365,
		// so values needs at least 366 entries. Both have a floor of 50 so small data does not
		// fill the chart.
		if (mode == 1) {
			for (int index = 0; index < values.length; index++) {
				if (maxValue < values[index]) {
					maxValue = values[index];
				}
			}
		} else {
			maxValue = sumUpTo(values, 365);
		}
		if (maxValue < 50) {
			maxValue = 50;
		}
		// The running total starts with every day before the shown week.
		if (mode == 0) {
			value = sumUpTo(values, weekIndex * 7 - 1);
		}
		Date date = new Date();
		for (int day = 0; day < 7; day++) {
			date.setTime((weekIndex * 7 + day) * 86400000L + midlet.baseMillis);
			calendar.setTime(date);
			// MONTH starts at 0, so the labels read as "3/14".
			String label = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
			int columnX = areaX + areaWidth * day / 7;
			// A value is 0 past day 366 or dayIndex. Mode 1 takes that day's value, and mode 0
			// adds it to the running total unless the day falls before the epoch.
			value = weekIndex * 7 + day <= 366
					? weekIndex * 7 + day <= midlet.dayIndex && mode == 1 ? (int) values[weekIndex * 7 + day]
							: weekIndex * 7 + day <= midlet.dayIndex
									&& midlet.baseMillis + (weekIndex * 7 + day) * 86400000L >= 0L
											? value + values[weekIndex * 7 + day] : 0
					: 0;
			// Example: chart height 78, font 10, value 25 and maximum 50 give 68 * 25 / 50 = 34
			// pixels. A positive value never rounds to an invisible bar.
			int barHeight = (chartHeight - GameMidlet.fontHeight()) * value / maxValue;
			if (barHeight <= 0) {
				barHeight = 0;
			}
			if (barHeight <= 0 && value > 0) {
				barHeight = 1;
			}
			GameMidlet.drawString(graphics, "" + value, columnX + (columnWidth >> 1), y + chartHeight - barHeight + 1,
					Graphics.BOTTOM | Graphics.HCENTER);
			graphics.fillRect(columnX + 1, y + chartHeight - barHeight, columnWidth - 4, barHeight);
			// Date labels alternate between two rows so adjacent labels do not overlap.
			GameMidlet.drawString(graphics, label, columnX + (columnWidth >> 1), day % 2 == 0 ? labelY : altLabelY,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * dateField 0 is the month, 1 the day and 2 the year. Forward keys always move; backward moves
	 * depend on how many days currentMillis lies past baseMillis.
	 */
	private void handleDateKeys() {
		// Whole days between the edited date and baseMillis, used for the backward limits.
		int daysFromStart = (int) ((midlet.currentMillis - midlet.baseMillis) / 86400000L);
		if (GameMidlet.isKeyPressed(65600L, 65600L) && dateField < 2) {
			dateField++;
		}
		if (GameMidlet.isKeyPressed(32784L, 32784L) && dateField > 0) {
			dateField--;
		}
		// Forward: the month wraps from December into January of the next year, and the day rolls
		// into the next month after the month's last day.
		if (GameMidlet.isKeyPressed(131076L, 131076L)) {
			switch (dateField) {
				case 0:
					if (calendar.get(Calendar.MONTH) == 11) {
						calendar.set(Calendar.MONTH, 0);
						calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
					} else {
						calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
					}
					fieldArrows[0] = true;
					break;
				case 1: {
					int leapDay = 0;
					if (calendar.get(Calendar.MONTH) == 1 && calendar.get(Calendar.YEAR) % 100 > 0
							&& calendar.get(Calendar.YEAR) % 4 == 0) {
						leapDay = 1;
					}
					// The last day is the DAYS_IN_MONTH entry plus leapDay. Example: the 30th of
					// April is the last day, so the next step gives May 1.
					if (calendar.get(Calendar.DAY_OF_MONTH) == DAYS_IN_MONTH[calendar.get(Calendar.MONTH)] + leapDay) {
						if (calendar.get(Calendar.MONTH) == 11) {
							calendar.set(Calendar.MONTH, 0);
							calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
						} else {
							calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
						}
						calendar.set(Calendar.DAY_OF_MONTH, 1);
					} else {
						calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
					}
					fieldArrows[1] = true;
					break;
				}
				case 2:
					calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
					fieldArrows[2] = true;
					break;
				default:
					break;
			}
		}
		if (GameMidlet.isKeyPressed(262400L, 262400L)) {
			switch (dateField) {
				case 0:
					// The month only steps back when at least the month's length minus one day
					// lies past baseMillis.
					if (daysFromStart >= DAYS_IN_MONTH[calendar.get(Calendar.MONTH)] - 1) {
						if (calendar.get(Calendar.MONTH) == 0) {
							calendar.set(Calendar.MONTH, 11);
							calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
						} else {
							calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
						}
					}
					midlet.currentMillis = calendar.getTime().getTime();
					break;
				case 1: {
					int leapDay = 0;
					// The day steps back only while the edited date lies after baseMillis. On day
					// 1 it moves to the last day of the previous month.
					if (daysFromStart > 0) {
						// leapDay is tested while still on March 1, so after the move the day
						// lands on February 29 when the test holds.
						if (calendar.get(Calendar.MONTH) == 2 && calendar.get(Calendar.DAY_OF_MONTH) == 1
								&& calendar.get(Calendar.YEAR) % 100 > 0
								&& calendar.get(Calendar.YEAR) % 4 == 0) {
							leapDay = 1;
						}
						if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
							if (calendar.get(Calendar.MONTH) == 0) {
								calendar.set(Calendar.MONTH, 11);
								calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
							} else {
								calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
							}
							calendar.set(Calendar.DAY_OF_MONTH, DAYS_IN_MONTH[calendar.get(Calendar.MONTH)] + leapDay);
						} else {
							calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
						}
					}
					midlet.currentMillis = calendar.getTime().getTime();
					break;
				}
				case 2:
					// The year steps back only when at least 365 days lie past baseMillis.
					if (daysFromStart >= 365) {
						calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
						fieldArrows[2] = true;
					}
					midlet.currentMillis = calendar.getTime().getTime();
					break;
				default:
					break;
			}
		}
		// currentMillis follows the edited calendar after every key. The arrow flags are then
		// recomputed from the new distance.
		midlet.currentMillis = calendar.getTime().getTime();
		int days = (int) ((midlet.currentMillis - midlet.baseMillis) / 86400000L);
		fieldArrows[0] = days >= DAYS_IN_MONTH[calendar.get(Calendar.MONTH)] - 1;
		fieldArrows[1] = days > 0;
		fieldArrows[2] = days >= 365;
		// Confirm stores the date. Example: baseHour 1000 and a current time of 1050 hours give
		// dayIndex 50 / 24 = 2. A date before the base moves the base to it instead. Each of the
		// three save slots is then written and read back in turn.
		if (GameMidlet.isKeyPressed(20512L, 20512L)) {
			midlet.currentMillis = calendar.getTime().getTime();
			// dayIndex counts whole days from baseHour, which is in hours since the epoch.
			long hours = midlet.currentMillis / 3600000L;
			midlet.dayIndex = (int) (hours - midlet.baseHour) / 24;
			if (midlet.dayIndex >= 366) {
				midlet.shiftCalendar();
			}
			if (midlet.dayIndex < 0) {
				midlet.dayIndex = 0;
				midlet.baseHour = (int) hours;
			}
			midlet.saveSlot(0);
			midlet.loadSlot(0);
			midlet.saveSlot(1);
			midlet.loadSlot(1);
			midlet.saveSlot(2);
			midlet.loadSlot(2);
		} else {
			// Keys other than confirm and back keep the editor open. Only those two reach
			// setState(0).
			if (!GameMidlet.isKeyPressed(532480L, 532480L)) {
				return;
			}
			midlet.currentMillis = savedTime;
			calendar.setTime(new Date(savedTime));
		}
		setState(0);
	}

	/**
	 * Starts on the month field with no backward markers and snapshots the time so back can
	 * restore it.
	 */
	private void initDateEdit() {
		setCaptions(GameMidlet.getText(158), GameMidlet.getText(40));
		dateField = 0;
		fieldArrows[0] = false;
		fieldArrows[1] = false;
		fieldArrows[2] = false;
		savedTime = midlet.currentMillis;
		calendar.setTime(new Date(midlet.currentMillis));
	}

	private void paintDateEdit(Graphics graphics) {
		GameMidlet.selectFont(fontId);
		GameMidlet.sprites[14].drawFrame(graphics, panelFrame, 0, 0, 0);
		GameMidlet.drawString(graphics, GameMidlet.getText(165), panelX + (panelWidth >> 1),
				panelY + (panelHeight >> 2), Graphics.TOP | Graphics.HCENTER);
		// The calendar is left holding currentMillis, the date being edited.
		calendar.setTime(new Date(savedTime));
		calendar.setTime(new Date(midlet.currentMillis));
		String dateText = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "/"
				+ calendar.get(Calendar.YEAR);
		GameMidlet.drawString(graphics, dateText, panelX + (panelWidth >> 1), panelY + (panelHeight >> 1),
				Graphics.TOP | Graphics.HCENTER);
		// horizontal offset of the edited field from the centre of the date text
		int fieldOffset = 0;
		// Centres the markers over the edited field. Example: text 60 wide with a month 6 wide
		// gives -30 + 3 = -27 from the centre.
		switch (dateField) {
			case 0:
				fieldOffset = (-GameMidlet.stringWidth(dateText) >> 1)
						+ (GameMidlet.stringWidth("" + (calendar.get(Calendar.MONTH) + 1)) >> 1);
				break;
			case 1:
				fieldOffset = (-GameMidlet.stringWidth(dateText) >> 1)
						+ GameMidlet.stringWidth("" + (calendar.get(Calendar.MONTH) + 1) + "/")
						+ (GameMidlet.stringWidth("" + calendar.get(Calendar.DAY_OF_MONTH)) >> 1);
				break;
			case 2:
				fieldOffset = (-GameMidlet.stringWidth(dateText) >> 1)
						+ GameMidlet.stringWidth(
								"" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "/")
						+ (GameMidlet.stringWidth("" + calendar.get(Calendar.YEAR)) >> 1);
				break;
			default:
				break;
		}
		GameMidlet.drawChar(graphics, '\u00ab', panelX + (panelWidth >> 1) + fieldOffset,
				panelY + (panelHeight >> 1) - GameMidlet.fontHeight(), Graphics.TOP | Graphics.HCENTER);
		// The lower marker appears only where handleDateKeys found that a backward step is
		// possible.
		if (fieldArrows[dateField]) {
			GameMidlet.drawChar(graphics, '\u00bb', panelX + (panelWidth >> 1) + fieldOffset,
					panelY + (panelHeight >> 1) + GameMidlet.fontHeight(), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Whole-period totals: the smallest non-zero cost from day 0, the session triples and the
	 * three category sums up to dayIndex.
	 */
	private void paintSummary(Graphics graphics) {
		GameMidlet.sprites[14].drawFrame(graphics, panelFrame, 0, 0, 0);
		GameMidlet.selectFont(midlet.textFont);
		int rowY = panelY;
		int lineHeight = GameMidlet.fontHeight();
		int halfLine = lineHeight >> 1;
		int gap = panelWidth >> 5;
		GameMidlet.drawString(graphics, GameMidlet.getText(145), panelX + (panelWidth >> 1), rowY,
				Graphics.TOP | Graphics.HCENTER);
		rowY += lineHeight;
		GameMidlet.drawString(graphics, GameMidlet.getText(21) + ":", panelX + gap, rowY, Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + minNonZeroFrom(midlet.dayCosts, 0), panelX + panelWidth - gap, rowY,
				Graphics.TOP | Graphics.RIGHT);
		rowY += lineHeight + halfLine;
		GameMidlet.sprites[31].drawFrame(graphics, 0, listAreaX + (panelWidth - GameMidlet.frameWidth(31, 0) >> 1), rowY, 0);
		rowY += GameMidlet.frameHeight(31, 0) + halfLine;
		GameMidlet.drawString(graphics, GameMidlet.getText(145) + ":", panelX + gap, rowY,
				Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + sumTriples(midlet.sessionScores, midlet.dayIndex), panelX + panelWidth - gap,
				rowY, Graphics.TOP | Graphics.RIGHT);
		rowY += lineHeight + halfLine;
		GameMidlet.sprites[31].drawFrame(graphics, 0, listAreaX + (panelWidth - GameMidlet.frameWidth(31, 0) >> 1), rowY, 0);
		rowY += GameMidlet.frameHeight(31, 0) + halfLine;
		GameMidlet.drawString(graphics, GameMidlet.getText(72) + ":", panelX + gap, rowY, Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + sumUpTo(midlet.categoryPointsA, midlet.dayIndex), panelX + panelWidth - gap, rowY,
				Graphics.TOP | Graphics.RIGHT);
		rowY += lineHeight;
		GameMidlet.drawString(graphics, GameMidlet.getText(73) + ":", panelX + gap, rowY, Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + sumUpTo(midlet.categoryPointsB, midlet.dayIndex), panelX + panelWidth - gap, rowY,
				Graphics.TOP | Graphics.RIGHT);
		rowY += lineHeight;
		GameMidlet.drawString(graphics, GameMidlet.getText(74) + ":", panelX + gap, rowY, Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + sumUpTo(midlet.categoryPointsC, midlet.dayIndex), panelX + panelWidth - gap, rowY,
				Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Same rows as paintSummary, but counted from dayIndex - dayOfMonth, clamped to 0.
	 */
	private void paintDetails(Graphics graphics) {
		GameMidlet.sprites[14].drawFrame(graphics, panelFrame, 0, 0, 0);
		GameMidlet.selectFont(midlet.textFont);
		int firstDay = midlet.dayIndex - midlet.dayOfMonth;
		if (firstDay < 0) {
			firstDay = 0;
		}
		int rowY = panelY;
		int lineHeight = GameMidlet.fontHeight();
		int halfLine = lineHeight >> 1;
		int gap = panelWidth >> 5;
		GameMidlet.drawString(graphics, GameMidlet.getText(144), panelX + (panelWidth >> 1), rowY,
				Graphics.TOP | Graphics.HCENTER);
		rowY += lineHeight;
		GameMidlet.drawString(graphics, GameMidlet.getText(21) + ":", panelX + gap, rowY, Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + minNonZeroFrom(midlet.dayCosts, firstDay), panelX + panelWidth - gap, rowY,
				Graphics.TOP | Graphics.RIGHT);
		rowY += lineHeight + halfLine;
		GameMidlet.sprites[31].drawFrame(graphics, 0, listAreaX + (panelWidth - GameMidlet.frameWidth(31, 0) >> 1), rowY, 0);
		rowY += GameMidlet.frameHeight(31, 0) + halfLine;
		GameMidlet.drawString(graphics, GameMidlet.getText(145) + ":", panelX + gap, rowY,
				Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + sumTriplesRange(midlet.sessionScores, midlet.dayIndex, firstDay),
				panelX + panelWidth - gap, rowY, Graphics.TOP | Graphics.RIGHT);
		rowY += lineHeight + halfLine;
		GameMidlet.sprites[31].drawFrame(graphics, 0, listAreaX + (panelWidth - GameMidlet.frameWidth(31, 0) >> 1), rowY, 0);
		rowY += GameMidlet.frameHeight(31, 0) + halfLine;
		GameMidlet.drawString(graphics, GameMidlet.getText(72) + ":", panelX + gap, rowY, Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + sumRecent(midlet.categoryPointsA, midlet.dayIndex), panelX + panelWidth - gap, rowY,
				Graphics.TOP | Graphics.RIGHT);
		rowY += lineHeight;
		GameMidlet.drawString(graphics, GameMidlet.getText(73) + ":", panelX + gap, rowY, Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + sumRecent(midlet.categoryPointsB, midlet.dayIndex), panelX + panelWidth - gap,
				rowY, Graphics.TOP | Graphics.RIGHT);
		rowY += lineHeight;
		GameMidlet.drawString(graphics, GameMidlet.getText(74) + ":", panelX + gap, rowY, Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, "" + sumRecent(midlet.categoryPointsC, midlet.dayIndex), panelX + panelWidth - gap, rowY,
				Graphics.TOP | Graphics.RIGHT);
	}

	public final void paintSoftKeys(Graphics graphics) {
		// Resets the clip first, so clipping left by earlier painting cannot hide the bar.
		graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		int barHeight = GameMidlet.frameHeight(33, softKeyFrame);
		GameMidlet.sprites[33].drawFrame(graphics, softKeyFrame, 0, GameMidlet.screenHeight - barHeight, 0);
		GameMidlet.selectFont(softKeyFont);
		// Captions sit 1/32 of the screen width in from each edge, centred vertically in the bar.
		GameMidlet.drawString(graphics, leftText, GameMidlet.screenWidth >> 5,
				GameMidlet.screenHeight - (barHeight >> 1) - (GameMidlet.fontHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, rightText, GameMidlet.screenWidth - (GameMidlet.screenWidth >> 5),
				GameMidlet.screenHeight - (barHeight >> 1) - (GameMidlet.fontHeight() >> 1),
						Graphics.TOP | Graphics.RIGHT);
	}

	private void paintMenu(Graphics graphics) {
		int selected = model.selected;
		int line = 0;
		GameMidlet.selectFont(fontId);
		// The scroll arrows appear only when the list has more items than the window shows.
		if (visibleCount < model.itemCount) {
			// scroll arrows above and below the list
			int arrowX;
			int arrowY;
			if (model.getMenuId() == 13 && (state == 142 || state == 10)) {
				GameMidlet.selectFont(fontId);
				arrowX = (GameMidlet.screenWidth >> 1) - (GameMidlet.sprites[34].getHeight(2) >> 1);
				arrowY = listY - GameMidlet.sprites[34].getHeight(2);
			} else if (model.getMenuId() == 9) {
				GameMidlet.selectFont(fontId);
				arrowX = listAreaX + (listAreaWidth >> 1) - GameMidlet.sprites[34].getWidth(2) / 3;
				arrowY = listY - 2 * GameMidlet.sprites[34].getHeight(2);
			} else {
				arrowX = listAreaX + (listAreaWidth >> 1) - GameMidlet.sprites[34].getWidth(2) / 3;
				arrowY = listAreaY - 3 * GameMidlet.sprites[34].getHeight(1) / 2;
			}
			GameMidlet.sprites[34].drawFrame(graphics, 2, arrowX, arrowY, 0);
			if (model.getMenuId() == 13 && (state == 142 || state == 10)) {
				arrowX = (GameMidlet.screenWidth >> 1) - (GameMidlet.sprites[34].getHeight(2) >> 1);
				arrowY = listY + 3 * (GameMidlet.fontHeight() + 1);
			} else {
				arrowX = listAreaX + (listAreaWidth >> 1) - GameMidlet.sprites[34].getWidth(2) / 3;
				arrowY = listAreaY + listAreaHeight - GameMidlet.sprites[34].getHeight(2);
			}
			GameMidlet.sprites[34].drawFrame(graphics, 3, arrowX, arrowY, 0);
		}
		int itemLine = 0;
		for (int item = firstVisible; item < firstVisible + visibleCount; item++) {
			int labelIndex = model.firstLineOf(item);
			int lines = model.lineCountOf(item);
			// Items of type 5 use font 0. The selected item switches to the highlight font and
			// font frame 1, which are reset after its lines.
			GameMidlet.selectFont(model.itemTypeOf(item) == 5 ? 0 : fontId);
			if (selected == item) {
				GameMidlet.selectFont(midlet.highlightFont);
				GameMidlet.setFontFrame(1);
				// The arrows go halfway down a multi-line item: (lines - 1) half lines below its
				// first line.
				drawItemArrows(graphics, labelIndex,
						listY + line * (itemGap + GameMidlet.fontHeight() + 1) + (lines - 1) * (GameMidlet.fontHeight() >> 1));
				if (model.itemTypeOf(item) == 5) {
					GameMidlet.setFontFrame(0);
					GameMidlet.selectFont(0);
				}
			}
			for (int part = 0; part < lines; part++) {
				drawItemText(graphics, labelIndex + part, textX + (textWidth >> 1),
						listY + line * (itemGap + GameMidlet.fontHeight() + 1), 17);
				line++;
			}
			if (model.getMenuId() == 1) {
				drawItemMark(graphics, item, textX + (textWidth >> 1), listY + itemLine * (itemGap + GameMidlet.fontHeight() + 1));
			}
			itemLine += lines;
			// Separators go between items, except in menu 13 and in two-item menus.
			if (model.getMenuId() != 13 && model.itemCount != 2 && item < firstVisible + visibleCount - 1) {
				GameMidlet.sprites[31].drawFrame(graphics, 0, listAreaX + (listAreaWidth - GameMidlet.frameWidth(31, 0) >> 1),
						listY + line * (itemGap + GameMidlet.fontHeight() + 1) - 1, 0);
			}
			if (selected == item) {
				GameMidlet.setFontFrame(0);
			}
		}
	}

	/**
	 * Marks item 0 once three tests are done and item 1 once day status 2 is 1, the same
	 * conditions that disable them elsewhere.
	 */
	private void drawItemMark(Graphics graphics, int item, int x, int y) {
		switch (item) {
			case 0:
				if (midlet.getTestsDone() >= 3) {
					break;
				}
				return;
			case 1:
				if (midlet.getDayStatus(2) == 1) {
					break;
				}
				return;
			default:
				return;
		}
		GameMidlet.sprites[21].drawFrame(graphics, 0, x, y, 0);
	}

	private void drawItemText(Graphics graphics, int index, int x, int y, int anchor) {
		String text;
		switch (model.getMenuId()) {
			case 2: {
				boolean enabled = index == 1 ? GameMidlet.isVibrateOn() : GameMidlet.isSoundOn();
				if (index == 2) {
					text = (String) menuLabels[index];
					break;
				}
				text = (String) menuLabels[index] + " " + GameMidlet.getText(enabled ? 129 : 130);
				break;
			}
			default:
				text = (String) menuLabels[index];
				break;
		}
		GameMidlet.drawString(graphics, text, x, y, anchor);
	}

	private void drawItemArrows(Graphics graphics, int index, int y) {
		// The settings toggle lines put text 19 on the left and text 18 on the right, the reverse
		// of the other menus.
		if (model.getMenuId() == 2 && index != 2) {
			GameMidlet.drawString(graphics, GameMidlet.getText(19), leftArrowX, y, Graphics.TOP | Graphics.LEFT);
			GameMidlet.drawString(graphics, GameMidlet.getText(18), this.rightArrowX, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		GameMidlet.drawString(graphics, GameMidlet.getText(18), leftArrowX, y, Graphics.TOP | Graphics.LEFT);
		GameMidlet.drawString(graphics, GameMidlet.getText(19), this.rightArrowX, y, Graphics.TOP);
	}

	/**
	 * Menus 0, 3 and 5 use the full list area. Menus 10 and 13 fit inside the message box.
	 * Example: screen 320, bar 20, boxTop 106, edge 10 and font 12 give a padding of (320 - 20 -
	 * 232 - 48) / 3 = 6 and listY = 106 + 10 + 12 + 24 = 152.
	 */
	public final void layout(int menuId) {
		GameMidlet.selectFont(fontId);
		switch (menuId) {
			case 0:
			case 3:
			case 5:
				leftArrowX = listAreaX;
				textX = leftArrowX + margin;
				rightArrowX = leftArrowX + listAreaWidth - margin;
				textWidth = rightArrowX - textX;
				listHeight = listAreaHeight;
				maxVisible = (listHeight - (GameMidlet.sprites[34].getHeight(2) << 1)) / (GameMidlet.fontHeight() + 1);
				break;
			case 10: {
				leftArrowX = GameMidlet.screenWidth >> 2;
				rightArrowX = (GameMidlet.screenWidth >> 2) * 3 - margin;
				boxPadding = (GameMidlet.screenHeight - GameMidlet.frameHeight(33, softKeyFrame)
						- (boxTop + GameMidlet.frameHeight(14, 0) << 1) - (GameMidlet.fontHeight() << 2)) / 3;
				listY = boxTop + GameMidlet.frameHeight(14, 0) + (boxPadding << 1) + (GameMidlet.fontHeight() << 1);
				listHeight = GameMidlet.fontHeight() + 1 << 1;
				textX = leftArrowX + GameMidlet.stringWidth(GameMidlet.getText(18));
				textWidth = rightArrowX - textX;
				// A box at the top of the screen has no padding, and the list starts after the
				// wrapped lines of the dialog text.
				if (boxTop <= 0) {
					boxTop = 0;
					boxPadding = 0;
					listY = GameMidlet.frameHeight(14, 0) + (boxPadding << 1)
							+ MenuItem.wrapText(fontId, textWidth, GameMidlet.getText(4)).length * GameMidlet.fontHeight();
				}
				dialogText = new MenuItem(midlet, fontId, GameMidlet.getText(4),
						GameMidlet.screenWidth - GameMidlet.frameWidth(14, 5) >> 1,
						boxTop + GameMidlet.frameHeight(14, 0) + boxPadding, GameMidlet.frameWidth(14, 5),
						GameMidlet.fontHeight() * 3, Graphics.TOP | Graphics.HCENTER, (byte) 0);
				// Two rows of fontHeight + 1, so menu 10 shows at most 2 lines before the cap.
				maxVisible = listHeight / (GameMidlet.fontHeight() + 1);
				model.setWidth(listAreaWidth - (margin << 1));
				break;
			}
			case 13: {
				leftArrowX = GameMidlet.screenWidth >> 2;
				rightArrowX = (GameMidlet.screenWidth >> 2) * 3 - margin;
				boxPadding = (GameMidlet.screenHeight - GameMidlet.frameHeight(33, softKeyFrame)
						- (boxTop + GameMidlet.frameHeight(14, 0) << 1) - (GameMidlet.fontHeight() << 2)) / 3;
				listY = boxTop + GameMidlet.frameHeight(14, 0) + (boxPadding << 1) + (GameMidlet.fontHeight() << 1);
				// Computed as (2 * fontHeight + 1) * 2. Font 12 gives 50, which allows 3 lines.
				listHeight = 2 * GameMidlet.fontHeight() + 1 << 1;
				textX = leftArrowX + GameMidlet.stringWidth(GameMidlet.getText(18));
				textWidth = rightArrowX - textX;
				if (boxTop <= 0) {
					boxTop = 0;
					boxPadding = 0;
					listY = GameMidlet.frameHeight(14, 0) + (boxPadding << 1)
							+ MenuItem.wrapText(fontId, textWidth, GameMidlet.getText(210)).length * GameMidlet.fontHeight();
				}
				dialogText = new MenuItem(midlet, fontId, GameMidlet.getText(210),
						GameMidlet.screenWidth - GameMidlet.frameWidth(14, 5) >> 1,
						boxTop + GameMidlet.frameHeight(14, 0) + boxPadding, GameMidlet.frameWidth(14, 5),
						GameMidlet.fontHeight() * 10, Graphics.TOP | Graphics.HCENTER, (byte) 0);
				maxVisible = listHeight / (GameMidlet.fontHeight() + 1);
				model.setWidth(listAreaWidth - (margin << 1));
				break;
			}
			default:
				break;
		}
		maxVisible = Math.min(maxVisible, model.maxVisible);
		visibleCount = model.visibleItems(maxVisible);
	}

	/**
	 * Stores the state, then runs that state's setup. States without a case only change the
	 * number.
	 */
	public final void setState(int newState) {
		this.state = newState;
		switch (this.state) {
			case 0:
				infoText = null;
				// Refreshes the captions for the menu being returned to.
				onEvent(64, model.getMenuId(), model.getSelectedId(), 0);
				return;
			case 32:
				if (dateEditEnabled) {
					initDateEdit();
					return;
				}
				break;
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
				// The page text is built once per entry and shown centred in the panel.
				infoText = new MenuItem(midlet, midlet.textFont, textBytes(this.state), panelX, panelY + (panelHeight >> 1),
						panelWidth, panelHeight, Graphics.VCENTER | Graphics.HCENTER, (byte) 0);
				setCaptions(null, GameMidlet.getText(40));
				return;
			case 50:
				setCaptions(null, GameMidlet.getText(40));
				return;
			case 51:
				setCaptions(null, GameMidlet.getText(40));
				return;
			case 52:
				initChart();
				setCaptions(null, GameMidlet.getText(40));
				return;
			case 53:
				initChart();
				setCaptions(null, GameMidlet.getText(40));
				// The category page always reopens on the first category.
				chartCategory = 0;
				break;
			case 121: {
				testListHeight = 0;
				testItems = new MenuItem[3];
				// Same weekday index as in onEvent, selecting one of the seven TEST_GAMES rows.
				int weekDay = (midlet.baseHour / 24 + midlet.dayIndex) % 7;
				midlet.setTestGames(midlet.getTestsDone(), TEST_GAMES[weekDay], new int[] { -1, -1, -1 });
				GameMidlet.selectFont(midlet.textFont);
				int itemY = listAreaY + (listAreaHeight - (midlet.testGames.length * GameMidlet.fontHeight()
						+ 2 * GameMidlet.fontHeight()) >> 1) + (GameMidlet.fontHeight() << 1);
				for (int index = 0; index < midlet.testGames.length; index++) {
					testItems[index] = new MenuItem(midlet, 3, midlet.getGameName(midlet.testGames[index]),
							GameMidlet.stringWidth("2. ") + listAreaX + margin, itemY,
							listAreaX + listAreaWidth - listAreaX - margin - GameMidlet.stringWidth("2.  "),
							3 * GameMidlet.fontHeight(), Graphics.TOP | Graphics.LEFT, (byte) 0);
					testListHeight += testItems[index].getHeight();
					itemY += testItems[index].getHeight();
				}
				// centre the test list vertically once its height is known
				int top = listAreaY + (listAreaHeight - testListHeight >> 1) + GameMidlet.fontHeight();
				for (int index = 0; index < midlet.testGames.length; index++) {
					testItems[index].setTop(top);
					top += testItems[index].getHeight();
				}
				// Sprite 22 marks finished games. It is unloaded on both exits from state 121.
				if (midlet.getTestsDone() > 0) {
					GameMidlet.loadSprite(22);
				}
				setCaptions(GameMidlet.getText(15), GameMidlet.getText(40));
				return;
			}
			default:
				break;
		}
	}

	public final void setCaptions(String left, String right) {
		// Null becomes an empty string, so paintSoftKeys always has a string to draw.
		leftText = left == null ? "" : left;
		rightText = right == null ? "" : right;
	}

	/**
	 * Menus 0, 1 and 5 clear pauseMenuOpen and load sprite 21 for drawItemMark. Menu 9 sets
	 * pauseMenuOpen, which switches menu 6 from text 126 to text 159.
	 */
	public final void showMenu(int menuId) {
		GameMidlet.selectFont(fontId);
		model.openMenu(menuId);
		switch (menuId) {
			case 0:
				// Opening the main menu also resets the menu stack, clears pending keys and sets
				// bit 4 of the shared state flags before updating the timer.
				model.resetMenus();
				GameMidlet.clearKeys();
				GameMidlet.stateFlags |= 4;
				GameMidlet.updateTimer();
				break;
			case 1:
			case 5:
				break;
			case 9:
				model.pushPauseMenu();
				pauseMenuOpen = true;
				return;
			default:
				return;
		}
		pauseMenuOpen = false;
		GameMidlet.loadSprite(21);
	}

	/**
	 * A border box with a white fill inset by one pixel. The optional pointer sits three quarters
	 * along the bottom edge.
	 */
	public final void drawBox(Graphics graphics, int x, int y, int width, int height, boolean withPointer) {
		GameMidlet.fillRoundBox(graphics, x, y, width, height, 5326897);
		GameMidlet.fillRoundBox(graphics, x + 1, y + 1, width - 2, height - 2, 16777215);
		if (withPointer) {
			GameMidlet.sprites[34].drawFrame(graphics, 1, x + 3 * (width >> 2), y + height - 1, 0);
		}
	}

	/**
	 * Maps a selected item id to its hint text. Items 20 and 21 pick a different text once they
	 * are finished, and unlisted ids give null, which means no hint.
	 */
	private byte[] hintBytes(int itemId) {
		switch (itemId) {
			case 10:
				return GameMidlet.getTextBytes(41);
			case 12:
				return GameMidlet.getTextBytes(46);
			case 13:
				return GameMidlet.getTextBytes(42);
			case 14:
				return GameMidlet.getTextBytes(44);
			case 15:
				return GameMidlet.getTextBytes(45);
			case 16:
				return GameMidlet.getTextBytes(47);
			case 17:
				return GameMidlet.getTextBytes(48);
			case 20:
				if (midlet.getTestsDone() < 3) {
					return GameMidlet.getTextBytes(50);
				}
				return GameMidlet.getTextBytes(136);
			case 21:
				if (midlet.getDayStatus(2) == 1) {
					return GameMidlet.getTextBytes(135);
				}
				return GameMidlet.getTextBytes(51);
			case 22:
				return GameMidlet.getTextBytes(49);
			case 40:
				return GameMidlet.getTextBytes(52);
			case 41:
				return GameMidlet.getTextBytes(53);
			case 42:
				return GameMidlet.getTextBytes(54);
			case 43:
				return GameMidlet.getTextBytes(56);
			case 44:
				return GameMidlet.getTextBytes(57);
			case 45:
				return GameMidlet.getTextBytes(58);
			case 60:
				return GameMidlet.getTextBytes(76);
			case 61:
				return GameMidlet.getTextBytes(83);
			case 62:
				return GameMidlet.getTextBytes(77);
			case 63:
				return GameMidlet.getTextBytes(78);
			case 64:
				return GameMidlet.getTextBytes(79);
			case 65:
				return GameMidlet.getTextBytes(80);
			case 66:
				return GameMidlet.getTextBytes(81);
			case 67:
				return GameMidlet.getTextBytes(82);
			case 68:
				return GameMidlet.getTextBytes(84);
			case 69:
				return GameMidlet.getTextBytes(85);
			default:
				return null;
		}
	}

	/**
	 * Info pages take their text as encoded bytes, so the assembled string is converted here.
	 */
	private byte[] textBytes(int stateId) {
		return GameMidlet.encodeText(buildInfoText(stateId));
	}

	private String buildInfoText(int stateId) {
		switch (stateId) {
			case 40:
				return GameMidlet.getText(33);
			case 41: {
				// Page 41 lists each game's title and description after the intro text.
				String text = GameMidlet.getText(34);
				// Ten entries, one per game: title 23 + index and text 76 + index.
				for (int index = 0; index <= 9; index++) {
					text = text + "\n\n- " + GameMidlet.getText(23 + index) + " -" + '\n' + '\n'
							+ GameMidlet.getText(76 + index);
				}
				return text;
			}
			case 42: {
				String text = GameMidlet.getText(35) + '\n' + '\n' + GameMidlet.getText(160) + '\n';
				for (int index = 0; index <= 9; index++) {
					String section = text + "\n\n- " + GameMidlet.getText(23 + index) + " -" + '\n' + '\n'
							+ GameMidlet.getText(76 + index);
					// GAME_LEVELS holds one level per game. Example: level 2 adds text 162.
					text = section + '\n' + GameMidlet.getText(160 + GAME_LEVELS[index]);
				}
				return text;
			}
			case 43: {
				String text = GameMidlet.getText(168);
				String withFirst = text + '\n' + GameMidlet.getText(37);
				return withFirst + '\n' + GameMidlet.getText(36);
			}
			case 44:
				return GameMidlet.getText(38);
			case 45:
				// The about page ends with text 69 and the version text.
				return GameMidlet.getText(39) + '\n' + "" + '\n' + GameMidlet.getText(69) + " " + GameMidlet.getVersionText();
			default:
				return null;
		}
	}

	/**
	 * Item 12 is enabled only when the application property named by text 177 is missing or empty.
	 * Item 16 is always enabled, and every other id is disabled.
	 */
	public final boolean isEnabled(int itemId) {
		switch (itemId) {
			case 12:
				if (GameMidlet.midlet.getAppProperty(GameMidlet.getText(177)) != null
						&& !"".equals(GameMidlet.midlet.getAppProperty(GameMidlet.getText(177)))) {
					return false;
				}
				return true;
			case 16:
				return true;
			case 69:
				return false;
			default:
				return false;
		}
	}

	/**
	 * Menu 10 keeps its current hint. Other menus drop the old bubble, set the help captions and
	 * build a new one when the item has hint text, 5 pixels lower in menu 5.
	 */
	private void createHint(int menuId, int itemId) {
		if (menuId != 10) {
			hintText = null;
			setHelpText(itemId);
			byte[] text = hintBytes(itemId);
			int y = hintY;
			if (menuId == 5) {
				y += 5;
			}
			if (text != null) {
				// The bubble is anchored at its bottom, with the same y passed as both its
				// position and its height.
				hintText = new MenuItem(midlet, midlet.textFont, text, hintTextX, y, hintTextWidth, y,
						Graphics.BOTTOM | Graphics.HCENTER, (byte) 1);
			}
		}
	}
}
