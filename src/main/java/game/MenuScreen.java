/*
 * Runs the in-game pause menus: a status page, an inventory, a skill tree, a forge, a lottery
 * wheel, a settings page, a shop with its buy/sell chooser, and a task list. All of them share one
 * block of static cursor, popup and page state. open pushes or rewinds a screen id on a small
 * stack and resets that screen's state. update reads key presses each frame and moves tab, focus,
 * cursorPos, cursorSub and dialog for the current screen. draw paints the screen at the stack top
 * from Layout rectangles and finishes with the trailing cursor. The update handlers and the
 * painters both index Inventory.shown by page and cell, so the grid the player sees and the item a
 * key acts on come from the same list.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Anim;
import unnamed.Input;
import unnamed.Layout;
import unnamed.Music;
import unnamed.Inventory;
import unnamed.Flags;
import unnamed.Rect;
import unnamed.GameData;
import unnamed.TextDraw;
import unnamed.Settings;
import unnamed.AnimBank;
import unnamed.Res;

/**
 * Holds only static state and static methods, so every menu screen reads and writes the same
 * fields. Each screen must reset on open whatever it relies on.
 */
public final class MenuScreen {
	/**
	 * Screen id whose branch update runs. open keeps it equal to menuStack[stackTop], which is the
	 * value draw reads.
	 */
	public static int current;
	// menus opened so far, the active one at stackTop
	private static int[] menuStack = new int[15];
	/**
	 * Starts at -1, the empty stack, so open must run before the first draw or draw would index
	 * slot -1.
	 */
	private static int stackTop = -1;
	/**
	 * Holds x, y, width and height of the element a popup was opened from. drawCursor adds its
	 * right and bottom edges to cursor targets on screens 11 to 16.
	 */
	public static short[] popupRect = new short[4];
	public static Image panelImage;
	/**
	 * Four cursor images. Index 0 leads and the others trail it, each at the position it held one
	 * step behind the image before it.
	 */
	public static Image[] cursorFrames = new Image[4];
	public static int[] cursorX = new int[4];
	public static int[] cursorY = new int[4];
	/**
	 * One Anim reused for every icon. placeIcon moves it and sets its frame, and the caller draws
	 * it at once with drawAnimOnce, before the next placeIcon moves it again.
	 */
	public static Anim iconSprite;
	private static GameState game;
	/**
	 * Passed to Inventory.filterShop to pick the stock listed on the buy tabs. It is set from
	 * outside through setShopType.
	 */
	private static byte shopType = 0;
	// 0 buys, 1 sells
	private static int mode = 0;
	/**
	 * Count in the shop's quantity popup. It starts at 1 when the popup opens and key code 4 never
	 * lowers it below 1.
	 */
	private static int quantity = 0;
	/**
	 * Counts down by one on each lottery paint while the wheel spins, starting from 100.
	 */
	private static int spinTimer = 0;
	/**
	 * Timer value at which the wheel stops, drawn by Assets.random(-150, 10) when a spin starts.
	 */
	private static int spinStop = 0;
	/**
	 * Index into Inventory.prizePool of the first of the five icons shown on the wheel. It wraps
	 * back to 0 at the pool size.
	 */
	private static int spinOffset = 0;
	/**
	 * Frames left before the wheel steps to the next entry. It is refilled from the timer, so
	 * later steps wait longer.
	 */
	private static int spinDelay = 0;
	/**
	 * Forge target, 0 or 1: the equipped slot the forge popup marks and upgrades. It is chosen
	 * from the material id.
	 */
	private static int forgeSlot = 0;
	/**
	 * True while the settings screen shows its return-to-title confirmation. In that state update
	 * and draw bypass the normal settings grid.
	 */
	private static boolean confirmExit = false;
	/**
	 * Set when settings entry 4 leaves for scene 9. The next open(6) consumes it to put focus back
	 * on that entry with tab 5.
	 */
	public static boolean returnToSettings = false;
	/**
	 * Popup state of the current screen; 0 means none. Each screen gives 1 to 4 its own meaning,
	 * and any non-zero value takes input away from the focus levels.
	 */
	public static byte dialog = 0;
	/**
	 * Input level on screens without an open dialog: 1 is the tab row, and 2 and up are deeper
	 * grids and popups, as each update branch defines.
	 */
	private static short focus = -1;
	/**
	 * Index of the last page of the current grid, computed by the painters as ceil(n / 12) - 1.
	 * With 13 items it is (13 + 11) / 12 - 1 = 1, and with none it is -1.
	 */
	private static int lastPage = 0;
	/**
	 * Current page of a 12-cell grid. The item under the cursor is Inventory.shown at 12 * page +
	 * cell.
	 */
	public static int page = 0;
	/**
	 * Per-attribute difference between the selected equipment and the piece worn in its slot. The
	 * inventory painter draws its non-zero entries as green or red deltas.
	 */
	private static int[] statDiff = new int[14];
	/**
	 * Check-mark image, loaded on the first open of the settings screen.
	 */
	private static Image checkImage = null;
	public static short[][] points = new short[5][2];
	/**
	 * Text that drawMessage shows in the popup of screen 17.
	 */
	private static String message = "";
	/**
	 * Index on the top tab row. On most screens it runs 0 to 5 and tab t belongs to screen t + 1.
	 * The shop uses 0 to 3 and the chooser uses 0 to 1.
	 */
	public static int tab = 0;
	/**
	 * Main cursor of the current screen. It is a category, skill, grid cell or settings entry
	 * depending on the screen, and -1 when focus is on the tab row.
	 */
	private static int cursorPos = 0;
	/**
	 * Secondary cursor: the inventory grid cell, the yes/no choice in skill and forge popups, or
	 * the lottery wheel button.
	 */
	private static int cursorSub = 0;
	/**
	 * Yes/no choice in the inventory, lottery and item popups, where 0 confirms and 1 cancels.
	 */
	private static int confirmIndex = 0;
	private static short menuOffset = 0;
	/**
	 * Title and description for each active task, built when screen -4 opens.
	 */
	static String[][] taskLines;
	private static int questScroll;
	private static int questIndex;
	public static Image panelImage2 = null;
	public static Image detailImage = null;
	public static Image[] detailImages = null;
	public static Image cursorSheet = null;
	public static Image digitImage = null;
	public static Image greenDigits = null;
	public static Image redDigits = null;
	private static Image lockImage = null;
	/**
	 * Three rows of five skills. A flat skill index k maps to row k / 5 and column k % 5, so
	 * learning index 7 sets [1][2].
	 */
	public static boolean[][] learnedSkills = new boolean[3][5];
	/**
	 * Recomputed on every skill paint from the hero's stats and the skills already learned. update
	 * reads the value the last paint left.
	 */
	private static int skillPoints;
	/**
	 * Status-screen figure, created on open(1) and advanced one step per draw.
	 */
	public static Anim playerSprite = null;
	public static Anim petSprite = null;

	static {
		short[] sizes = { 50, 30, 80 };
		short[] steps = { 15, 10, 20 };
		short[] flags = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 7, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		String[] menuTitles = { "查看人物状态", "查看武器能力", "查看火鸟能力", "查看任务内容",
				"查看地图据点", "查看系统菜单" };
		short[][][] touchAreas = { { { 32, 210, 52, 236, 0 },
				{ 62, 216, 82, 236, 1 }, { 92, 216, 112, 236, 2 },
				{ 122, 216, 142, 236, 3 }, { 152, 216, 172, 236, 4 },
				{ 182, 216, 202, 236, 5 }, { 80, 301, 160, 240, 6 },
				{ 200, 301, 240, 320, 7 } }, { { 30, 245, 60, 265, 0 },
				{ 180, 245, 210, 265, 1 } } };
	}

	/**
	 * Eases the cursor toward the bottom-right corner of a Layout element. Image 0 moves half its
	 * remaining distance each frame, and each trailing image chases the one before it. Images are
	 * drawn from the last to the first, at the positions they held before this frame's move.
	 */
	private static void drawCursor(Graphics graphics, int screen, int element) {
		short[] rect = Layout.getRect(screen, element);
		for (int n = cursorFrames.length - 1; n >= 0; n--) {
			graphics.drawImage(cursorFrames[n], cursorX[n], cursorY[n], 0);
			int targetX = rect[0] + rect[2] - Layout.offsetX;
			int targetY = rect[1] + rect[3] - Layout.offsetY;
			// Rects of screens 11 to 16 are offset by the opened popup's right and bottom edges (x
			// + width, y + height). On screen 16 with dialog 2 the target sits a further 36 pixels
			// lower.
			if (screen >= 11 && screen <= 16) {
				targetX = targetX + popupRect[0] + popupRect[2];
				if ((screen == 16) && (dialog == 2)) {
					targetY = targetY + popupRect[1] + popupRect[3] + 36;
				} else {
					targetY = targetY + popupRect[1] + popupRect[3];
				}
			}
			// the trailing images follow the one in front of them
			if (n != 0) {
				targetX = cursorX[(n - 1)];
				targetY = cursorY[(n - 1)];
			}
			if (cursorX[n] != targetX) {
				// Halving with integer division traces, for x at 10 and target 30: 20, 25, 27, 28,
				// 29, then 30.
				cursorX[n] = (cursorX[n] + (targetX - cursorX[n]) / 2);
				// When the remaining half rounds to zero the cursor jumps onto the target. Without
				// this step a one-pixel gap would give a step of 1 / 2 = 0 and never close.
				if ((targetX - cursorX[n]) / 2 == 0) {
					cursorX[n] = targetX;
				}
			}
			if (cursorY[n] != targetY) {
				cursorY[n] = (cursorY[n] + (targetY - cursorY[n]) / 2);
				if ((targetY - cursorY[n]) / 2 == 0) {
					cursorY[n] = targetY;
				}
			}
		}
	}

	/**
	 * Moves the shared iconSprite to the centre of the element's rect and sets its animation
	 * frame. A frame of -1 returns at once and leaves the sprite where it was.
	 */
	private static void placeIcon(int screen, int element, int frame) {
		if (frame == -1) {
			return;
		}
		short[] rect;
		int x = (rect = Layout.getRect(screen, element))[0]
				+ rect[2] / 2 - Layout.offsetX;
		int y = rect[1] + rect[3] / 2 - Layout.offsetY;
		short iconSet = GameData.iconSet;
		// The sprite is created on first use from the icon animation set. Later calls only
		// reposition it and change its frame.
		if (iconSprite == null) {
			iconSprite = new Anim(GameData.anims[iconSet], x, y, frame);
			AnimBank.layers = GameData.images;
		}
		iconSprite.setX(x);
		iconSprite.setY(y);
		iconSprite.setFrame(frame);
	}

	/**
	 * Handles one frame of key presses for the current screen. Each branch first checks dialog
	 * and, when no popup is open, falls back to focus. Tab keys 4 and 8 step tab with wraparound,
	 * and leaving a screen's own tab index calls open(tab + 1) in the same frame.
	 */
	public static void update() {
		switch (current) {
		// The task list only cycles tab here and never switches to another screen.
		case -4:
			if (Input.isPressed(4)) {
				if (tab > 0) {
					tab -= 1;
				} else {
					tab = 5;
				}
			}
			if (Input.isPressed(8)) {
				if (tab < 5) {
					tab += 1;
				} else {
					tab = 0;
				}
			}
			break;
		case 0:
			return;
		case 1:
			if (Input.isPressed(8192)) {
				GameState.setScene(4);
			}
			if (Input.isPressed(4)) {
				if (tab > 0) {
					tab -= 1;
				} else {
					tab = 5;
				}
			}
			if (Input.isPressed(8)) {
				if (tab < 5) {
					tab += 1;
				} else {
					tab = 0;
				}
			}
			// The status screen owns tab 0, so any other tab opens screen tab + 1 at once.
			if (tab != 0) {
				open(tab + 1);
			}
			return;
		case 2:
			// Dialog 1 is the use-item confirmation. Its yes/no toggle, key code 2 or 1, and the
			// confirm press are exclusive within a frame.
			if (dialog == 1) {
				if (Input.isPressed(2)) {
					confirmIndex += 1;
					if (confirmIndex > 1) {
						confirmIndex = 0;
					}
				} else if (Input.isPressed(1)) {
					confirmIndex -= 1;
					if (confirmIndex < 0) {
						confirmIndex = 1;
					}
				} else if (Input.isPressed(20480)) {
					if (confirmIndex == 1) {
						focus = 3;
						dialog = 0;
						confirmIndex = 0;
					} else if (confirmIndex == 0) {
						// The item is read from the visible grid. The checks below reject, in
						// order: ids 12 to 16, restoring items when the matching stat pair is
						// already equal, and id 7 on stage 2.
						Item item = (Item) Inventory.shown.elementAt(12 * page + cursorSub);
						if ((item.id >= 12) && (item.id <= 16)) {
							String str = "请在抽奖中使用";
							message = "请在抽奖中使用";
							dialog = 3;
						} else if ((item.id >= 0) && (item.id <= 2)
								&& (GameState.hero.stats[0] == GameState.hero.stats[1])) {
							String str = "血量已满";
							message = "血量已满";
							dialog = 3;
						} else if ((item.id >= 4) && (item.id <= 6)
								&& (GameState.hero.stats[2] == GameState.hero.stats[3])) {
							String str = "魔法已满";
							message = "魔法已满";
							dialog = 3;
						} else if ((item.id == 3)
								&& (GameState.hero.stats[0] == GameState.hero.stats[1])
								&& (GameState.hero.stats[2] == GameState.hero.stats[3])) {
							String str = "血量和魔法已满";
							message = "血量和魔法已满";
							dialog = 3;
						} else if ((item.id == 7) && (GameState.stageIndex == 2)) {
							String str = "此关卡不可使用";
							message = "此关卡不可使用";
							dialog = 3;
						} else {
							// The use goes through the first consumable with the same id, by its
							// index in Inventory.consumables, because grid and consumable indexes
							// differ. With no match the popup stays open.
							for (int i = 0; i < Inventory.consumables.size(); i++) {
								Item owned = (Item) Inventory.consumables
										.elementAt(i);
								if (item.id == owned.id) {
									Inventory.use(i);
									focus = 3;
									dialog = 0;
									confirmIndex = 0;
									break;
								}
							}
						}
					}
				} else if (Input.isPressed(8192)) {
					focus = 3;
					dialog = 0;
					confirmIndex = 0;
				}
			} else if (dialog == 2) {
				if (Input.isPressed(2)) {
					confirmIndex += 1;
					if (confirmIndex > 1) {
						confirmIndex = 0;
					}
				} else if (Input.isPressed(1)) {
					confirmIndex -= 1;
					if (confirmIndex < 0) {
						confirmIndex = 1;
					}
				} else if (Input.isPressed(20480)) {
					// Dialog 2 equips the piece. The item is located in Inventory.equipment by id,
					// and equip returning false replaces the popup with a message (dialog 3).
					if (confirmIndex != 1) {
						Item item = (Item) Inventory.shown.elementAt(12 * page + cursorSub);
						for (int i = 0; i < Inventory.equipment.size(); i++) {
							Item owned = (Item) Inventory.equipment.elementAt(i);
							if (owned.id == item.id) {
								if (Inventory.equip(i)) {
									focus = 3;
									dialog = 0;
									confirmIndex = 0;
								} else {
									String str = "等级不足无法装备";
									message = "等级不足无法装备";
									dialog = 3;
								}
								break;
							}
						}
					} else {
						focus = 3;
						dialog = 0;
						confirmIndex = 0;
					}
				} else if (Input.isPressed(8192)) {
					focus = 3;
					dialog = 0;
					confirmIndex = 0;
				}
			} else if (dialog == 3) {
				if (Input.isPressed(8192)) {
					focus = 3;
					dialog = 0;
					confirmIndex = 0;
				}
			} else {
				// Focus 1 is the tab row, 2 is the category column (cursorPos 0 to 3), 3 is the
				// 12-cell item grid (cursorSub) and 4 is a popup opened from a cell.
				switch (focus) {
				case 1:
					if (Input.isPressed(8192)) {
						GameState.setScene(4);
					} else if (Input.isPressed(20480) || Input.isPressed(2)) {
						focus = 2;
					} else if (Input.isPressed(4)) {
						if (tab > 0) {
							tab -= 1;
						} else {
							tab = 5;
						}
					} else if (Input.isPressed(8)) {
						if (tab < 5) {
							tab += 1;
						} else {
							tab = 0;
						}
					}
					if (tab != 1) {
						open(tab + 1);
					}
					break;
				case 2:
					if (Input.isPressed(8192) || Input.isPressed(1)) {
						cursorPos = 0;
						focus = 1;
					} else if (Input.isPressed(20480) || Input.isPressed(2)) {
						focus = 3;
						cursorSub = 0;
						confirmIndex = 0;
					} else if (Input.isPressed(4)) {
						if (cursorPos > 0) {
							cursorPos -= 1;
						} else {
							cursorPos = 3;
						}
					} else if (Input.isPressed(8)) {
						if (cursorPos < 3) {
							cursorPos += 1;
						} else {
							cursorPos = 0;
						}
					}
					break;
				case 3:
					if (Input.isPressed(8192)) {
						focus = 2;
						// Leaving the grid clears the stat preview so no deltas remain on screen.
						for (int i = 0; i < 14; i++) {
							statDiff[i] = 0;
						}
					} else if (Input.isPressed(20480)) {
						// Only a cell that holds an item opens a popup. Category 0 opens the use
						// dialog, categories 1 and 2 open the equip dialog, and category 3 opens
						// nothing.
						if (12 * page + cursorSub < Inventory.shown.size()) {
							if (cursorPos == 0) {
								dialog = 1;
								focus = 4;
								popupRect = Layout.getRect(2, 48 + cursorSub);
							} else if ((cursorPos == 1) || (cursorPos == 2)) {
								dialog = 2;
								focus = 4;
								popupRect = Layout.getRect(2, 48 + cursorSub);
							}
						}
					} else if (Input.isPressed(2)) {
						// The grid is two rows of six. Key code 2 moves from the top row to the
						// bottom row, and from the bottom row to the top row of the next page. For
						// example, cell 3 goes to 9, and 9 on a page below lastPage goes to cell 3
						// of the next page.
						if (cursorSub / 6 == 0) {
							cursorSub += 6;
						} else if (page < lastPage) {
							page += 1;
							cursorSub -= 6;
						}
					} else if (Input.isPressed(1)) {
						if ((cursorSub / 6 == 0) && (page == 0)) {
							focus = 2;
							// Setting cursorSub to -1 hides the grid highlight and the
							// description, since the painter requires cursorSub >= 0.
							cursorSub = -1;
							for (int i = 0; i < 14; i++) {
								statDiff[i] = 0;
							}
						} else if ((cursorSub / 6 == 0) && (page > 0)) {
							page -= 1;
							cursorSub += 6;
						} else {
							cursorSub -= 6;
						}
					} else if (Input.isPressed(4)) {
						// Stepping back from cell 0 stays there on page 0, and otherwise goes to
						// cell 11 of the previous page.
						cursorSub -= 1;
						if ((cursorSub < 0) && (page == 0)) {
							cursorSub = 0;
						} else if ((cursorSub < 0) && (page > 0)) {
							page -= 1;
							cursorSub = 11;
						}
					} else if (Input.isPressed(8)) {
						cursorSub += 1;
						// Past cell 11 the cursor stays on 11 on the last page, or when lastPage
						// is -1 or 0. Otherwise it goes to cell 0 of the next page.
						if ((cursorSub > 11) && ((lastPage <= 0) || (lastPage == page))) {
							cursorSub = 11;
						} else if ((cursorSub > 11) && (lastPage > 0)) {
							page += 1;
							cursorSub = 0;
						}
					}
					break;
				default:
					break;
				}
			}
			return;
		case 3:
			// In the skill tree, dialog 1 asks whether to learn, dialog 2 asks again, and dialog 3
			// shows the result. cursorSub 0 means yes. The toggle further down runs after the
			// confirm checks in the same frame.
			if (dialog != 0) {
				if (Input.isPressed(20480) && dialog == 1) {
					if (cursorSub == 0) {
						dialog = 2;
					} else {
						dialog = 0;
						focus = 2;
					}
				} else if (Input.isPressed(20480) && dialog == 2) {
					if (cursorSub == 0) {
						// The skill to learn is the one after cursorPos, and it costs (index % 5)
						// * 10 points. cursorPos is restored afterwards. From cursorPos 0 the
						// target is row 0, column 1 at 10 points; from 4 it is row 1, column 0 at
						// 0 points.
						cursorPos += 1;
						if (skillPoints >= cursorPos % 5 * 10
								&& !learnedSkills[cursorPos / 5][cursorPos % 5]) {
							learnedSkills[cursorPos / 5][cursorPos % 5] = true;
							String str = "升级成功";
							message = "升级成功";
							dialog = 3;
							cursorPos -= 1;
						} else {
							if (skillPoints < cursorPos % 5 * 10) {
								String str = "技能点不足";
								message = "技能点不足";
								dialog = 3;
								TextDraw.resetScroll();
							}
							cursorPos -= 1;
						}
					} else {
						dialog = 1;
						focus = 3;
					}
				} else if (Input.isPressed(8192) && dialog == 3) {
					dialog = 0;
					focus = 2;
					cursorSub = 0;
				} else if (Input.isPressed(8192) && dialog != 3) {
					if (dialog == 1) {
						dialog = 0;
						focus = 2;
					} else if (dialog == 2) {
						dialog = 1;
						focus = 3;
					}
				}
				if (Input.isPressed(2)) {
					cursorSub += 1;
					if (cursorSub > 1) {
						cursorSub = 0;
					}
				} else if (Input.isPressed(1)) {
					cursorSub -= 1;
					if (cursorSub < 0) {
						cursorSub = 1;
					}
				}
			} else {
				switch (focus) {
				case 1:
					if (Input.isPressed(8192)) {
						GameState.setScene(4);
					} else if (Input.isPressed(20480) || Input.isPressed(2)) {
						focus = 2;
						cursorPos = 0;
					} else if (Input.isPressed(4)) {
						if (tab > 0) {
							tab -= 1;
						} else {
							tab = 5;
						}
					} else if (Input.isPressed(8)) {
						if (tab < 5) {
							tab += 1;
						} else {
							tab = 0;
						}
					}
					if (tab != 2) {
						open(tab + 1);
					}
					break;
				case 2:
					if (Input.isPressed(8192)) {
						focus = 1;
						cursorPos = -1;
					} else if (Input.isPressed(20480)) {
						// Index 14 is the last skill, so confirming there has nothing after it to
						// learn.
						if (cursorPos != 14) {
							// the skill after the selected one is the one to learn
							cursorPos += 1;
							if (!learnedSkills[cursorPos / 5][cursorPos % 5]) {
								focus = 3;
								cursorSub = 0;
								dialog = 1;
								// The popup is anchored at the selected skill's cell, element 24 +
								// cursorPos.
								popupRect = Layout.getRect(3, 24 + cursorPos - 1);
							}
							cursorPos -= 1;
						}
					} else if (Input.isPressed(4)) {
						cursorPos -= 1;
						if (cursorPos < 0) {
							cursorPos = -1;
							focus = 1;
						} else {
							// Scans backwards, wrapping 0 to 14, to the nearest learned skill. It
							// stops only on a true entry of learnedSkills.
							while (!learnedSkills[(cursorPos / 5)][(cursorPos % 5)]) {
								cursorPos -= 1;
								if (cursorPos < 0)
									cursorPos = 14;
							}
						}
					} else if (Input.isPressed(8)) {
						cursorPos += 1;
						if (cursorPos > 14) {
							cursorPos = 0;
						}
						// The same scan forwards, wrapping 14 to 0.
						while (!learnedSkills[(cursorPos / 5)][(cursorPos % 5)]) {
							cursorPos += 1;
							if (cursorPos > 14)
								cursorPos = 0;
						}
					} else if (Input.isPressed(2)) {
						// Key code 2 jumps to column 0 of the next row, wrapping to 0. For
						// example, 7 goes to 10, and 12 gives 15, which wraps to 0.
						cursorPos = ((cursorPos / 5 + 1) * 5);
						if (cursorPos > 14)
							cursorPos = 0;
					} else if (Input.isPressed(1)) {
						// Key code 1 jumps to column 0 of the previous row. From row 0 it gives
						// -5, which returns focus to the tab row.
						cursorPos = ((cursorPos / 5 - 1) * 5);
						if (cursorPos < 0) {
							focus = 1;
							cursorPos = -1;
						}
					}
					break;
				default:
					break;
				}
			}
			return;
		case 4:
			// In the forge, dialog 1 confirms the chosen material, 2 shows the target slot, 3
			// confirms the upgrade and 4 shows the result. cursorSub is the yes/no choice in 1 and
			// 3.
			if ((dialog == 1) || (dialog == 3)) {
				if (Input.isPressed(2)) {
					cursorSub += 1;
					if (cursorSub > 1)
						cursorSub = 0;
				} else if (Input.isPressed(1)) {
					cursorSub -= 1;
					if (cursorSub < 0)
						cursorSub = 1;
				} else if (Input.isPressed(20480)) {
					if (cursorSub == 1) {
						cursorSub = 0;
						dialog = 0;
						focus = 2;
					} else if (cursorSub == 0) {
						if (dialog == 1) {
							dialog = 2;
							focus = 4;
							// Material id 8 targets equipped slot 0 and id 9 targets slot 1.
							// popupRect moves to that slot's icon.
							Item item = (Item) Inventory.shown.elementAt(cursorPos);
							if (item.id == 8) {
								forgeSlot = 0;
								popupRect = Layout.getRect(4, 53);
							} else if (item.id == 9) {
								forgeSlot = 1;
								popupRect = Layout.getRect(4, 54);
							}
						} else if (dialog == 3) {
							Item item = (Item) Inventory.shown.elementAt(cursorPos);
							Item equipped = null;
							if (item.id == 8) {
								equipped = Inventory.equipped[0];
							} else if (item.id == 9) {
								equipped = Inventory.equipped[1];
							}
							// Upgrading costs level * 10 of the material and stops at level 10. At
							// level 3 with 35 pieces it uses 30, leaves 5, raises the level to 4
							// and adds 5 to the slot's attribute and bonus.
							if ((item.count >= equipped.level * 10) && (equipped.level < 10)) {
								for (int i = 0; i < Inventory.consumables
										.size(); i++) {
									Item owned = (Item) Inventory.consumables
											.elementAt(i);
									if (item.id == owned.id) {
										owned.count -= equipped.level * 10;
										if (owned.id == 8) {
											Inventory.equipped[0].level += 1;
											Inventory.equipped[0].attrs[4] += 5;
											Inventory.addBonus((byte) 4, 5);
										} else if (owned.id == 9) {
											Inventory.equipped[1].level += 1;
											Inventory.equipped[1].attrs[5] += 5;
											Inventory.addBonus((byte) 5, 5);
										}
										if (owned.count > 0) {
											Inventory.consumables.setElementAt(owned, i);
										} else {
											// An emptied stack is removed rather than kept at
											// zero.
											Inventory.consumables.removeElementAt(i);
										}
										String str = "强化成功";
										message = "强化成功";
										dialog = 4;
										// Returning here skips the remaining key checks for this
										// frame once an upgrade has happened.
										return;
									}
								}
							} else if (equipped.level >= 10) {
								String str = "已强化至满级";
								message = "已强化至满级";
								dialog = 4;
							} else {
								String str;
								message = str = item.text(0) + "不足";
								dialog = 4;
							}
						}
					}
				} else if (Input.isPressed(8192)) {
					cursorSub = 0;
					dialog = 0;
					focus = 2;
				}
			} else if (dialog == 2) {
				if (Input.isPressed(8192) || Input.isPressed(2)) {
					cursorSub = 0;
					dialog = 0;
					focus = 2;
				} else if (Input.isPressed(20480)) {
					dialog = 3;
					cursorSub = 0;
					focus = 3;
				}
			} else if (dialog == 4) {
				if (Input.isPressed(8192)) {
					cursorSub = 0;
					cursorPos = 0;
					dialog = 0;
					focus = 2;
				}
			} else {
				switch (focus) {
				case 1:
					if (Input.isPressed(8192)) {
						GameState.setScene(4);
					} else if (Input.isPressed(20480) || Input.isPressed(2)) {
						cursorPos = 0;
						focus = 2;
						TextDraw.resetScroll();
					} else if (Input.isPressed(4)) {
						if (tab > 0) {
							tab -= 1;
						} else {
							tab = 5;
						}
					} else if (Input.isPressed(8)) {
						if (tab < 5) {
							tab += 1;
						} else {
							tab = 0;
						}
					}
					if (tab != 3) {
						open(tab + 1);
					}
					break;
				case 2:
					// The material grid has twelve cells with no paging. Key code 8 wraps 11 to 0,
					// and key code 4 from cell 0 returns to the tab row.
					if (Input.isPressed(8)) {
						cursorPos += 1;
						if (cursorPos > 11) {
							cursorPos = 0;
						}
					} else if (Input.isPressed(4)) {
						cursorPos -= 1;
						if (cursorPos < 0) {
							cursorPos = -1;
							focus = 1;
						}
					} else if (Input.isPressed(2)) {
						if (cursorPos / 6 == 0) {
							cursorPos += 6;
						}
					} else if (Input.isPressed(1)) {
						if (cursorPos / 6 == 0) {
							cursorPos = -1;
							focus = 1;
						} else {
							cursorPos -= 6;
						}
					} else if (Input.isPressed(8192)) {
						cursorPos = -1;
						focus = 1;
					} else if (Input.isPressed(20480) && cursorPos < Inventory.shown.size()) {
						dialog = 1;
						focus = 3;
						cursorSub = 0;
						popupRect = Layout.getRect(4, 35 + cursorPos);
					}
					break;
				default:
					break;
				}
			}
			return;
		case 5:
			updateLottery();
			return;
		case 6:
			// Confirming the exit prompt unloads game state with true and switches to scene 2.
			// Cancelling only closes the prompt.
			if (confirmExit) {
				if (Input.isPressed(20480)) {
					confirmExit = false;
					GameState.unload(true);
					GameState.setScene(2);
				} else if (Input.isPressed(8192)) {
					confirmExit = false;
				}
			} else {
				switch (focus) {
				case 1:
					if (Input.isPressed(8192)) {
						GameState.setScene(4);
					} else if (Input.isPressed(20480) || Input.isPressed(2)) {
						focus = 2;
					} else if (Input.isPressed(4)) {
						if (tab > 0) {
							tab -= 1;
						} else {
							tab = 5;
						}
					} else if (Input.isPressed(8)) {
						if (tab < 5) {
							tab += 1;
						} else {
							tab = 0;
						}
					}
					if (tab != 5) {
						open(tab + 1);
					}
					break;
				case 2:
					// Settings entries run 0 to 5. Stepping back from 0 returns to the tab row,
					// while stepping forward wraps 5 to 0.
					if (Input.isPressed(4) || Input.isPressed(1)) {
						if (cursorPos > 0) {
							cursorPos -= 1;
						} else {
							cursorPos = 0;
							focus = 1;
						}
					} else if (Input.isPressed(8) || Input.isPressed(2)) {
						if (cursorPos < 5) {
							cursorPos += 1;
						} else {
							cursorPos = 0;
						}
					} else if (Input.isPressed(20480)) {
						// Entries 0 and 1 set effects on and off, 2 and 3 set music on and off, 4
						// leaves for scene 9 and 5 opens the exit prompt.
						if (cursorPos == 0) {
							Settings.effectsOn = true;
						} else if (cursorPos == 1) {
							Settings.effectsOn = false;
						} else if (cursorPos == 2) {
							Music.enabled = true;
							Music.play();
						} else if (cursorPos == 3) {
							Music.enabled = false;
							Music.stop();
						} else if (cursorPos == 4) {
							GameState.setScene(9);
							returnToSettings = true;
						} else if (cursorPos == 5) {
							confirmExit = true;
						}
					} else if (Input.isPressed(8192)) {
						focus = 1;
					}
					break;
				default:
					break;
				}
			}
			return;
		case 7:
			updateShop();
			return;
		case 10:
			// The chooser toggles tab between 0 and 1, and confirming copies it into mode before
			// opening the shop.
			if (Input.isPressed(2)) {
				tab += 1;
				if (tab > 1) {
					tab = 0;
				}
			} else if (Input.isPressed(1)) {
				tab -= 1;
				if (tab < 0) {
					tab = 1;
				}
			} else if (Input.isPressed(20480)) {
				if (tab == 0) {
					mode = 0;
				} else if (tab == 1) {
					mode = 1;
				}
				open(7);
			} else if (Input.isPressed(8192)) {
				GameState.setScene(4);
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Paints the world, dims it with a full-screen alpha fill, and then paints the screen at the
	 * top of the stack. Layout rects are shifted by Layout.offsetX and offsetY throughout.
	 */
	public static void draw(Graphics graphics) {
		GameState.clearScreen(graphics, 0);
		AnimBank.layers = GameData.images;
		GameState.drawWorld(graphics);
		graphics.setClip(0, 0, 320, 240);
		graphics.setFont(Res.mainFont);
		int screen = menuStack[stackTop];
		Assets.fillAlpha(graphics, 0, 0, 320, 240, Integer.MIN_VALUE);
		switch (screen) {
		case -4:
			paintQuests(graphics);
			break;
		case 0:
			return;
		case 1:
			drawLayout(graphics, 1, -1, -1);
			drawLayout(graphics, 0, -1, -1);
			Layout.drawElementStyled(graphics, 0, 2 + tab, (byte) 0,
					Layout.normalStyle);
			drawCursor(graphics, 0, 2 + tab);
			AnimBank.layers = GameData.images;
			playerSprite.draw(graphics);
			playerSprite.advance();
			petSprite.draw(graphics);
			petSprite.advance();
			// Bars are 50 pixels wide and filled to stat * 50 / max. For example, 30 of 120 fills
			// 12.
			drawBar(graphics, 1, 19, 50,
					GameState.hero.stats[0] * 50 / GameState.hero.stats[1],
					16718135, 7341844, 5, true);
			drawDigitText(graphics, GameState.hero.stats[0] + "/"
					+ GameState.hero.stats[1], 1, 19);
			drawBar(graphics, 1, 20, 50,
					GameState.hero.stats[2] * 50 / GameState.hero.stats[3],
					16695627, 8213508, 5, true);
			drawDigitText(graphics, GameState.hero.stats[2] + "/"
					+ GameState.hero.stats[3], 1, 20);
			drawBar(graphics, 1, 24, 110,
					GameState.hero.stats[35] * 110 / GameState.hero.stats[11],
					1572608, 937480, 5, true);
			// The six leading spaces push the text six glyph widths (42 pixels) to the right,
			// because drawDigitText skips spaces but still advances.
			drawDigitText(graphics, "      " + GameState.hero.stats[35] + "/" + GameState.hero.stats[11], 1, 24);
			drawNumber(graphics, GameState.hero.stats[4], 1, 21, true);
			drawNumber(graphics, GameState.hero.stats[5], 1, 22, true);
			drawNumber(graphics, GameState.hero.stats[19], 1, 18, true);
			drawNumber(graphics, GameState.hero.stats[6], 1, 23, true);
			drawNumber(graphics, GameState.hero.gold, 1, 26, true);
			return;
		case 2:
			paintInventory(graphics);
			return;
		case 3:
			paintSkills(graphics);
			return;
		case 4:
			paintForge(graphics);
			return;
		case 5:
			paintLottery(graphics);
			return;
		case 6:
			if (confirmExit) {
				GameState.clearScreen(graphics, 0);
				Assets
						.drawText(graphics, "是否返回主菜单?", 160,
								120, 33, 240895, -1);
				GameState.drawBands(graphics, 20);
				GameState.drawSoftKeys(graphics, Res.selectKeys[0], Res.selectKeys[1], 240895,
						0);
				break;
			}
			drawLayout(graphics, 6, -1, -1);
			drawLayout(graphics, 0, -1, -1);
			Layout.drawElementStyled(graphics, 0, 2 + tab, (byte) 0,
					Layout.normalStyle);
			// Settings entries map to layout elements 4 to 7 for indexes 0 to 3, element 16 for
			// index 4 and element 8 for index 5.
			if (focus != 1) {
				if (cursorPos == 4) {
					Layout.drawElementStyled(graphics, 6, 16, (byte) 0,
							Layout.selectedStyle);
				} else if (cursorPos == 5) {
					Layout.drawElementStyled(graphics, 6, 8, (byte) 0,
							Layout.selectedStyle);
				} else {
					Layout.drawElementStyled(graphics, 6, 4 + cursorPos, (byte) 0,
							Layout.selectedStyle);
				}
			}
			drawNumber(graphics, GameState.hero.gold, 6, 14, true);
			short[] effectsRect;
			// The check mark sits on element 4 or 5 depending on the effects flag, and on element
			// 6 or 7 depending on the music flag. It is drawn 2 pixels up and left of the
			// element's corner.
			if (Settings.effectsOn) {
				effectsRect = Layout.getRect(6, 4);
			} else {
				effectsRect = Layout.getRect(6, 5);
			}
			graphics.drawImage(checkImage, effectsRect[0] - 2
					- Layout.offsetX, effectsRect[1] - 2
					- Layout.offsetY, 20);
			short[] musicRect;
			if (Music.enabled) {
				musicRect = Layout.getRect(6, 6);
			} else {
				musicRect = Layout.getRect(6, 7);
			}
			graphics.drawImage(checkImage, musicRect[0] - 2
					- Layout.offsetX, musicRect[1] - 2
					- Layout.offsetY, 20);
			switch (focus) {
			case 1:
				drawCursor(graphics, 0, 2 + tab);
				return;
			case 2:
				if (cursorPos == 4) {
					drawCursor(graphics, 6, 16);
				} else if (cursorPos == 5) {
					drawCursor(graphics, 6, 8);
				} else {
					drawCursor(graphics, 6, 4 + cursorPos);
				}
				break;
			default:
				break;
			}
			return;
		case 7:
			paintShop(graphics);
			return;
		case 10:
			drawLayout(graphics, 10, -1, -1);
			Layout.drawElementStyled(graphics, 10, 2 + tab, (byte) 0,
					Layout.normalStyle);
			switch (focus) {
			case 1:
				drawCursor(graphics, 10, 2 + tab);
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * If the id is already on the stack, the stack rewinds to it; otherwise the id is pushed. For
	 * example, with [1, 2] on the stack, open(1) sets stackTop to 0, and a later open(3)
	 * overwrites slot 1. Per-screen state is then reset and any open dialog is closed.
	 */
	public static void open(int menu) {
		game = GameMIDlet.game;
		boolean found = false;
		for (int i = 0; i <= stackTop; i++) {
			if (menuStack[i] == menu) {
				found = true;
				stackTop = i;
				current = menuStack[stackTop];
				break;
			}
		}
		if (!found) {
			current = menu;
			stackTop += 1;
			menuStack[stackTop] = current;
		}
		int opened = current;
		// Both sprites are cleared on every open, so opening the status screen builds them afresh.
		playerSprite = null;
		petSprite = null;

		dialog = 0;
		switch (opened) {
		case -33:
			return;
		case -22:
			TextDraw.resetScroll();
			return;
		case -4:
			int[] ids;
			// Each active task gets its title with a status suffix, one for status 99 and another
			// for anything else, plus its description.
			taskLines = new String[(ids = Flags.activeTasks()).length][2];
			for (int i = 0; i < ids.length; i++) {
				taskLines[i][0] = unnamed.Item.all[ids[i]].title;
				if (unnamed.Item.all[ids[i]].status == 99) {
					taskLines[i][0] += "(未提交)";
				} else {
					taskLines[i][0] += "(未完成)";
				}
				taskLines[i][1] = unnamed.Item.all[ids[i]].description;
			}
			questScroll = 0;
			questIndex = 0;
			Layout.scrollIndex = -1;
			Layout.select(0);
			TextDraw.resetScroll();
			return;
		case 0:
			if (tab > 0) {
				menuOffset -= tab;
			}
			return;
		case 1:
			tab = 0;
			if (playerSprite == null) {
				// The figures are centred on their elements' rects, shifted 45 pixels right, and
				// placed 42 pixels above the rect bottoms.
				playerSprite = new Anim(GameData.anims[0]);
				AnimBank.layers = GameData.images;
				short[] rect = Layout.getRect(1, 17);
				playerSprite.setPosition(rect[0]
						+ rect[2] / 2 + 45, rect[1]
						+ rect[3] - 42);
			}
			playerSprite.setLoop(-1);
			playerSprite.setFrame(3);
			if (petSprite == null) {
				petSprite = new Anim(GameData.anims[10]);
				AnimBank.layers = GameData.images;
				short[] rect = Layout.getRect(1, 25);
				petSprite.setPosition(rect[0]
						+ rect[2] / 2 + 45, rect[1]
						+ rect[3] - 42);
			}
			petSprite.setFrame(0);
			return;
		case 2:
			for (int i = 0; i < 14; i++)
				statDiff[i] = 0;
			page = 0;
			cursorPos = 0;
			// cursorSub -1 leaves no grid cell selected until focus reaches the grid.
			cursorSub = -1;
			focus = 1;
			return;
		case 3:
			cursorPos = -1;
			focus = 1;
			if (lockImage == null)
				lockImage = Assets.loadImage("ui4");
			break;
		case 4:
			cursorPos = -1;
			focus = 1;
			return;
		case 5:
			cursorPos = -1;
			focus = 1;
			return;
		case 6:
			cursorPos = 0;
			focus = 1;
			if (checkImage == null)
				checkImage = Assets.loadImage("ui5");
			confirmExit = false;
			// Coming back from scene 9 puts the cursor back on entry 4 under tab 5 instead of the
			// tab row.
			if (returnToSettings) {
				focus = 2;
				cursorPos = 4;
				tab = 5;
				returnToSettings = false;
			}
			return;
		case 7:
			page = 0;
			tab = 0;
			cursorPos = -1;
			focus = 1;
			return;
		case 10:
			tab = 0;
			focus = 1;
			return;
		default:
			break;
		}
	}

	public static void setShopType(byte type) {
		shopType = type;
	}

	/**
	 * Shop input. Dialog 1 is the quantity popup, dialog 2 is a message over it that returns to 1,
	 * and dialog 3 is the final result that returns to the grid. Focus 1 is the tab row (tabs 0 to
	 * 3) and focus 2 the paged grid.
	 */
	private static void updateShop() {
		if (dialog == 1) {
			if (Input.isPressed(4)) {
				if (quantity > 1) {
					quantity -= 1;
				}
			} else if (Input.isPressed(8)) {
				if (mode == 1) {
					Item item = (Item) Inventory.shown.elementAt(12 * page + cursorPos);
					// When selling, the quantity cannot exceed the owned count.
					if (item.count > quantity) {
						quantity += 1;
					}
				} else {
					quantity += 1;
					Item item = (Item) Inventory.shown.elementAt(12 * page + cursorPos);
					// When buying, each step up is undone if the total exceeds the gold. At price
					// 40 with 100 gold, 2 is kept (80) and a third step (120) is undone with a
					// message.
					if (quantity * Inventory.price(item.type, item.id) > GameState.hero.gold) {
						quantity -= 1;
						String str = "金钱不足";
						message = "金钱不足";
						dialog = 2;
					}
				}
			} else if (Input.isPressed(8192)) {
				dialog = 0;
				focus = 2;
			} else if (Input.isPressed(20480)) {
				Item item = (Item) Inventory.shown.elementAt(12 * page + cursorPos);
				if (mode == 1) {
					// Equipment is sold one piece at a time for half the price. The first owned
					// piece with the same id and attributes is removed.
					if (item.type == 0) {
						for (int i = 0; i < Inventory.equipment.size(); i++) {
							Item owned = (Item) Inventory.equipment
									.elementAt(i);
							if ((item.id != owned.id)
									|| (!Inventory.sameAttributes(item.attrs,
											owned.attrs))) {
								continue;
							}
							GameState.hero.gold += Inventory.price(item.type, item.id) / 2;
							Inventory.equipment.removeElementAt(i);
							break;
						}
					} else if (item.type == 1) {
						for (int i = 0; i < Inventory.consumables.size(); i++) {
							Item owned = (Item) Inventory.consumables
									.elementAt(i);
							if (item.id != owned.id) {
								continue;
							}
							// Consumables sell for price * quantity / 2 with integer division, so
							// 3 at a price of 15 gives 22.
							GameState.hero.gold += Inventory.price(item.type, item.id) * quantity / 2;
							owned.count -= quantity;
							if (owned.count <= 0) {
								Inventory.consumables.removeElementAt(i);
							} else {
								Inventory.consumables.setElementAt(owned, i);
							}
						}
					}
					String str = "卖出成功";
					message = "卖出成功";
					dialog = 3;
					return;
				}
				// Buying checks the gold again before paying, because the grid can change between
				// popup and confirm.
				if (GameState.hero.gold < quantity * Inventory.price(item.type, item.id)) {
					String str = "金钱不足";
					message = "金钱不足";
					dialog = 3;
					return;
				}
				GameState.hero.gold -= quantity * Inventory.price(item.type, item.id);
				if (item.type == 0) {
					// Bought equipment is added as separate pieces of count 1, while consumables
					// are merged through addItem.
					for (int i = 0; i < quantity; i++) {
						Item bought = Item.create(item.type, item.id, 1);
						Inventory.equipment.addElement(bought);
					}
				} else if (item.type == 1) {
					Inventory.addItem(1, item.id, quantity);
				}
				String str = "购买成功";
				message = "购买成功";
				dialog = 3;
			}
		} else if (dialog == 2) {
			if (Input.isPressed(8192)) {
				dialog = 1;
			}
		} else if (dialog == 3) {
			if (Input.isPressed(8192)) {
				dialog = 0;
			}
		} else {
			switch (focus) {
			case 1:
				if (Input.isPressed(8192)) {
					GameState.setScene(4);
				}

				if (Input.isPressed(8)) {
					tab += 1;
					if (tab > 3) {
						tab = 0;
					}
				} else if (Input.isPressed(4)) {
					tab -= 1;
					if (tab < 0) {
						tab = 3;
					}
				} else if (Input.isPressed(2) || Input.isPressed(20480)) {
					cursorPos = 0;
					focus = 2;
				}
				break;
			case 2:
				if (Input.isPressed(8192)) {
					cursorPos = -1;
					focus = 1;
				} else if (Input.isPressed(20480)) {
					// An empty cell opens no popup.
					if (12 * page + cursorPos >= Inventory.shown
							.size()) {
						return;
					}
					quantity = 1;
					dialog = 1;
				} else if (Input.isPressed(2)) {
					if (cursorPos / 6 == 0) {
						cursorPos += 6;
					} else if (page < lastPage) {
						page += 1;
						cursorPos -= 6;
					}
				} else if (Input.isPressed(1)) {
					if ((cursorPos / 6 == 0) && (page == 0)) {
						focus = 1;
						cursorPos = -1;
					} else if ((cursorPos / 6 == 0) && (page > 0)) {
						page -= 1;
						cursorPos += 6;
					} else {
						cursorPos -= 6;
					}
				} else if (Input.isPressed(4)) {
					cursorPos -= 1;
					if ((cursorPos < 0) && (page == 0)) {
						cursorPos = 0;
					} else if ((cursorPos < 0) && (page > 0)) {
						page -= 1;
						cursorPos = 11;
					}
				} else if (Input.isPressed(8)) {
					cursorPos += 1;
					if ((cursorPos > 11) && ((lastPage <= 0) || (lastPage == page))) {
						cursorPos = 11;
					} else if ((cursorPos > 11) && (lastPage > 0)) {
						page += 1;
						cursorPos = 0;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Lottery input. Focus 2 picks a ticket, and dialog 1 confirms it, which moves focus to a
	 * wheel button (focus 3). Confirming there opens dialog 3, and its yes starts the spin in
	 * dialog 2. Dialog 2 ignores keys until paintLottery reaches dialog 4.
	 */
	private static void updateLottery() {
		if (dialog == 1) {
			if (Input.isPressed(2)) {
				confirmIndex += 1;
				if (confirmIndex > 1)
					confirmIndex = 0;
			} else if (Input.isPressed(1)) {
				confirmIndex -= 1;
				if (confirmIndex < 0) {
					confirmIndex = 1;
				}
			}
			if (Input.isPressed(20480) && (confirmIndex == 0)) {
				Item item = (Item) Inventory.shown.elementAt(cursorPos);
				// Ticket ids map to wheel buttons: 12 to 0, 13 to 15 to 1, and 16 to 2. The button
				// is later drawn at element 8 + cursorSub.
				if (item.id == 12) {
					cursorSub = 0;
				} else if ((item.id >= 13) && (item.id <= 15)) {
					cursorSub = 1;
				} else if (item.id == 16) {
					cursorSub = 2;
				}
				focus = 3;
				dialog = 0;
				return;
			}
			if ((Input.isPressed(20480) && (confirmIndex == 1))
					|| Input.isPressed(8192)) {
				dialog = 0;
				focus = 2;
				confirmIndex = 0;
			}
		} else if (dialog == 3) {
			if (Input.isPressed(2)) {
				confirmIndex += 1;
				if (confirmIndex > 1)
					confirmIndex = 0;
			} else if (Input.isPressed(1)) {
				confirmIndex -= 1;
				if (confirmIndex < 0)
					confirmIndex = 1;
			} else if (Input.isPressed(20480)) {
				if (confirmIndex == 0) {
					Item item = (Item) Inventory.shown.elementAt(cursorPos);
					for (int i = 0; i < Inventory.consumables.size(); i++) {
						Item owned = (Item) Inventory.consumables
								.elementAt(i);
						if (item.id == owned.id) {
							Inventory.use(i);
							int category = -1;
							int slot = -1;
							// Ticket 12 fills the pool with category 1 and no slot. Tickets 13 to
							// 16 fill it with category 0 and slots 1 to 4.
							if (item.id == 12) {
								category = 1;
								slot = -1;
							} else if ((item.id >= 13)
									&& (item.id <= 16)) {
								category = 0;
								if (item.id == 13) {
									slot = 1;
								} else if (item.id == 14) {
									slot = 2;
								} else if (item.id == 15) {
									slot = 3;
								} else if (item.id == 16) {
									slot = 4;
								}
							}
							Inventory.fillPrizePool((byte) category, (byte) slot, true);
							spinDelay = 0;
							spinTimer = 0;
							spinOffset = 0;
							spinTimer = 100;
							// The timer starts at 100 and drops by one per paint, so the spin
							// lasts between 90 and 250 frames depending on spinStop.
							spinStop = Assets.random(-150, 10);
							dialog = 2;
							focus = 2;
							cursorPos = 0;
							break;
						}

					}
				} else if (confirmIndex == 1) {
					dialog = 0;
					focus = 3;
				}
			} else if (Input.isPressed(8192)) {
				dialog = 0;
				focus = 3;
			}
		} else if (dialog == 2) {
		} else if (dialog == 4) {
			if (Input.isPressed(8192) || Input.isPressed(20480)) {
				dialog = 0;
			}
		} else {
			switch (focus) {
			case 1:
				if (Input.isPressed(8192)) {
					GameState.setScene(4);
				} else if (Input.isPressed(20480) || Input.isPressed(2)) {
					TextDraw.resetScroll();
					focus = 2;
					cursorPos = 0;
				} else if (Input.isPressed(4)) {
					if (tab > 0) {
						tab -= 1;
					} else {
						tab = 5;
					}
				} else if (Input.isPressed(8)) {
					if (tab < 5) {
						tab += 1;
					} else {
						tab = 0;
					}
				}
				if (tab != 4) {
					open(tab + 1);
				}
				break;
			case 2:
				// Ticket cells run 0 to 5 and wrap in both directions.
				if (Input.isPressed(4)) {
					cursorPos -= 1;
					if (cursorPos < 0)
						cursorPos = 5;
				} else if (Input.isPressed(8)) {
					cursorPos += 1;
					if (cursorPos > 5)
						cursorPos = 0;
				} else if (Input.isPressed(1) || Input.isPressed(8192)) {
					focus = 1;
					cursorPos = -1;
				} else if (Input.isPressed(20480)) {
					// An empty ticket cell opens nothing.
					if (cursorPos >= Inventory.shown.size()) {
						return;
					}
					dialog = 1;
					confirmIndex = 0;
					popupRect = Layout.getRect(5, 23 + cursorPos);
				}
				break;
			case 3:
				if (Input.isPressed(8192) || Input.isPressed(2)) {
					focus = 2;
					cursorPos = 0;
				} else if (Input.isPressed(20480)) {
					dialog = 3;
					confirmIndex = 0;
					popupRect = Layout.getRect(5, 8 + cursorSub);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Paints the shop grid for the current tab and mode. Sell tabs list the player's own items and
	 * equipment, and buy tabs list shop stock filtered by shopType. Each pass refreshes lastPage,
	 * so update's paging uses the count from the last frame.
	 */
	private static void paintShop(Graphics graphics) {
		drawLayout(graphics, 7, -1, -1);
		Layout.drawElementStyled(graphics, 7, 8 + tab, (byte) 0, Layout.normalStyle);
		if (focus == 2) {
			Layout.drawElementStyled(graphics, 7, 12 + cursorPos, (byte) 0, Layout.selectedStyle);
		}
		if (mode == 1) {
			switch (tab) {
			case 0:
				// With 25 items lastPage is (25 + 11) / 12 - 1 = 2, giving pages 0, 1 and 2.
				lastPage = ((Inventory.filterItems(0, (short) 7, false) + 12 - 1) / 12 - 1);
				// Draws at most the 12 items of the current page into elements 25 to 36, with i %
				// 12 as the cell.
				for (int i = page * 12; (i < Inventory.filterItems(0, (short) 7, false))
						&& (i - page * 12 <= 11); i++) {
					Item item = (Item) Inventory.shown.elementAt(i);
					placeIcon(7, 25 + i % 12, item.icon);
					GameState.drawAnimOnce(graphics, iconSprite);
					drawNumber(graphics, item.count, 7, 25 + i % 12, false);
				}
				break;
			case 1:
				lastPage = ((Inventory.filterEquipment(3, true) + 12 - 1) / 12 - 1);
				for (int i = page * 12; (i < Inventory.filterEquipment(3, true))
						&& (i - page * 12 <= 11); i++) {
					Item item = (Item) Inventory.shown.elementAt(i);
					placeIcon(7, 25 + i % 12, item.icon);
					GameState.drawAnimOnce(graphics, iconSprite);
				}
				break;
			case 2:
				lastPage = ((Inventory.filterEquipment(3, false) + 12 - 1) / 12 - 1);
				for (int i = page * 12; (i < Inventory.filterEquipment(3, false))
						&& (i - page * 12 <= 11); i++) {
					Item item = (Item) Inventory.shown.elementAt(i);
					placeIcon(7, 25 + i % 12, item.icon);
					GameState.drawAnimOnce(graphics, iconSprite);
				}
				break;
			case 3:
				lastPage = ((Inventory.filterItems(4, (short) 7, false) + 12 - 1) / 12 - 1);
				for (int i = page * 12; (i < Inventory.filterItems(4, (short) 7, false))
						&& (i - page * 12 <= 11); i++) {
					Item item = (Item) Inventory.shown.elementAt(i);
					placeIcon(7, 25 + i % 12, item.icon);
					GameState.drawAnimOnce(graphics, iconSprite);
					drawNumber(graphics, item.count, 7, 25 + i % 12, false);
				}
				break;
			default:
				break;
			}
		} else {
			switch (tab) {
			case 0:
				lastPage = ((Inventory.filterShop(shopType, 1, false) + 12 - 1) / 12 - 1);
				for (int i = page * 12; (i < Inventory.filterShop(shopType, 1, false))
						&& (i - page * 12 <= 11); i++) {
					Item item = (Item) Inventory.shown.elementAt(i);
					placeIcon(7, 25 + i % 12, item.icon);
					GameState.drawAnimOnce(graphics, iconSprite);
				}
				break;
			case 1:
				lastPage = ((Inventory.filterShop(shopType, 0, false) + 12 - 1) / 12 - 1);
				for (int i = page * 12; (i < Inventory
						.filterShop(shopType, 0, false))
						&& (i - page * 12 <= 11); i++) {
					Item item = (Item) Inventory.shown.elementAt(i);
					placeIcon(7, 25 + i % 12, item.icon);
					GameState.drawAnimOnce(graphics, iconSprite);
				}
				break;
			case 2:
				lastPage = ((Inventory.filterShop(shopType, 0, true) + 12 - 1) / 12 - 1);
				for (int i = page * 12; (i < Inventory.filterShop(shopType, 0, true))
						&& (i - page * 12 <= 11); i++) {
					Item item = (Item) Inventory.shown.elementAt(i);
					placeIcon(7, 25 + i % 12, item.icon);
					GameState.drawAnimOnce(graphics, iconSprite);
				}
				break;
			case 3:
				lastPage = ((Inventory.filterShop(shopType, 1, true) + 12 - 1) / 12 - 1);
				for (int i = page * 12; (i < Inventory.filterShop(shopType, 1, true))
						&& (i - page * 12 <= 11); i++) {
					Item item = (Item) Inventory.shown.elementAt(i);
					placeIcon(7, 25 + i % 12, item.icon);
					GameState.drawAnimOnce(graphics, iconSprite);
				}
				break;
			default:
				break;
			}

		}
		// The description and unit price appear only when the cursor is on a filled cell. The
		// description is hidden while the quantity popup or its inner message is open.
		if ((12 * page + cursorPos < Inventory.shown.size()) && (cursorPos >= 0)) {
			Item item = (Item) Inventory.shown.elementAt(12 * page
					+ cursorPos);
			if ((dialog == 0) || (dialog == 3)) {
				Layout.drawText(graphics, item.text(0) + "：" + item.text(1), 7, 37, 17,
						240895, -1, 25 + cursorPos);
			}
			drawNumber(graphics, Inventory.price(item.type,
					item.id), 7, 24, true);
		}
		drawNumber(graphics, GameState.hero.gold, 7, 38, true);
		if ((dialog == 1) || (dialog == 2)) {
			drawLayout(graphics, 8, -1, -1);
			Item item = (Item) Inventory.shown.elementAt(12 * page + cursorPos);
			Layout.drawText(graphics, item.text(0), 8, 2, 17, 240895, -1, 2);
			Layout.drawText(graphics, item.text(1), 8, 3, 17, 240895, -1, 3);
			drawNumber(graphics, quantity, 8, 4, false);
			if (mode == 1) {
				// The sell total shows half of price * quantity, matching what updateShop pays.
				drawNumber(graphics, Inventory.price(item.type,
						item.id)
						* quantity / 2, 8, 5, false);
			} else {
				drawNumber(graphics, Inventory.price(item.type,
						item.id)
						* quantity, 8, 5, false);
			}
			if (dialog == 2) {
				drawMessage(graphics);
			}
		} else if (dialog == 3) {
			drawMessage(graphics);
		}
		switch (focus) {
		case 1:
			drawCursor(graphics, 7, 8 + tab);
			break;
		case 2:
			if (dialog == 0)
				drawCursor(graphics, 7, 25 + cursorPos);
			break;
		default:
			break;
		}
	}

	/**
	 * Paints the lottery: ticket grid, description, gold, popups and the spinning wheel. Painting
	 * also advances the spin and grants the prize when the timer meets spinStop, so the outcome is
	 * decided on the draw path.
	 */
	private static void paintLottery(Graphics graphics) {
		if (dialog == 2) {
			drawLayout(graphics, 5, 11, -1);
		} else {
			drawLayout(graphics, 5, -1, -1);
		}
		drawLayout(graphics, 0, -1, -1);
		Layout.drawElementStyled(graphics, 0, 2 + tab, (byte) 0, Layout.normalStyle);
		if (focus == 2) {
			Layout.drawElementStyled(graphics, 5, 12 + cursorPos, (byte) 0, Layout.selectedStyle);
		}
		for (int i = 0; i < Inventory.filterItems(0, (short) 5, true); i++) {
			Item item = (Item) Inventory.shown.elementAt(i);
			placeIcon(5, i + 23, item.icon);
			GameState.drawAnimOnce(graphics, iconSprite);
			drawNumber(graphics, item.count, 5, i + 23, false);
		}
		if ((cursorPos < Inventory.shown.size()) && (cursorPos >= 0)
				&& (dialog != 4)) {
			Item item = (Item) Inventory.shown.elementAt(cursorPos);
			Layout.drawText(graphics, item.text(0) + "：" + item.text(1), 5, 29, 17, 240895, -1, 0);
		}
		drawNumber(graphics, GameState.hero.gold, 5, 30, true);
		if (dialog == 1) {
			drawLayout(graphics, 15, -1, -1);
			Layout.drawElementStyled(graphics, 15, 1 + confirmIndex, (byte) 0,
					Layout.selectedStyle);
		} else if (dialog == 3) {
			drawLayout(graphics, 16, -1, -1);
			Layout.drawElementStyled(graphics, 16, 2 + confirmIndex, (byte) 0,
					Layout.normalStyle);
		}
		if (dialog == 2) {
			// the wheel slows down as the timer runs and stops when it reaches spinStop
			Layout.drawElementStyled(graphics, 5, 11, (byte) 0, Layout.selectedStyle);
			spinTimer -= 1;
			int size = Inventory.prizePool.size();
			// The wheel shows five consecutive pool entries starting at spinOffset, wrapped by the
			// pool size, placed on elements 35 down to 31.
			for (int i = 0; i < 5; i++) {
				placeIcon(5, 35 - i, ((Item) Inventory.prizePool
						.elementAt((spinOffset + i) % size)).icon);
				GameState.drawAnimOnce(graphics, iconSprite);
			}
			// After each step the wait becomes (100 - spinTimer) / 10 frames. At timer 90 the next
			// step waits 1 frame and at timer 40 it waits 6, so the wheel slows as time runs.
			if (spinDelay == 0) {
				spinDelay = ((100 - spinTimer) / 10);
				spinOffset += 1;
			}
			if (spinDelay > 0)
				spinDelay -= 1;
			if (spinOffset >= Inventory.prizePool.size()) {
				spinOffset = 0;
			}
			// The timer falls by exactly one per frame from 99, so it meets any spinStop at or
			// below 99. The prize is entry spinOffset + 2, the middle of the five icons.
			if (spinTimer == spinStop) {
				dialog = 4;

				Item prize = (Item) Inventory.prizePool
						.elementAt((spinOffset + 2) % size);
				if (prize.type == 1) {
					Inventory.addItem(1, prize.id, 1);
				} else if (prize.type == 0) {
					// Equipment in slots 0 and 1 gets a random bonus within plus or minus ten
					// times the number parsed from text(2). For text "3" the bonus comes from
					// random(-30, 30).
					if (Inventory.slotOf(prize.id) == 0) {
						int bonus = Assets.random(
								-10 * Integer.parseInt(prize.text(2)), 10 * Integer
										.parseInt(prize.text(2)));
						prize.attrs[4] += bonus;
					} else if (Inventory.slotOf(prize.id) == 1) {
						int bonus = Assets.random(
								-10 * Integer.parseInt(prize.text(2)), 10 * Integer
										.parseInt(prize.text(2)));
						prize.attrs[5] += bonus;
					} else if (Inventory.slotOf(prize.id) != 2 && Inventory.slotOf(prize.id) == 3) {
						if (prize.id == 15) {
							prize.attrs[0] = Assets.random(2, 10);
						} else if (prize.id == 16) {
							prize.attrs[1] = Assets.random(2, 10);
						} else if (prize.id == 17) {
							prize.attrs[2] = Assets.random(1, 4) * 5 * 20;
						} else if (prize.id == 18) {
							prize.attrs[3] = Assets.random(1, 4) * 5 * 20;
						} else if (prize.id == 19) {
							prize.attrs[4] = Assets.random(1, 10) * 10;
						}
					}
					Inventory.equipment.addElement(prize);
				}
			}
		} else if (dialog == 4) {
			// The result popup shows the same middle entry that was granted.
			drawLayout(graphics, 9, -1, -1);
			Item prize = (Item) Inventory.prizePool.elementAt((spinOffset + 2) % Inventory.prizePool
					.size());
			placeIcon(9, 5, prize.icon);
			GameState.drawAnimOnce(graphics, iconSprite);
			Layout.drawText(graphics, prize.text(0) + "：" + prize.text(1), 9, 6, 17,
					240895, -1, 0);
		}
		switch (focus) {
		case 1:
			drawCursor(graphics, 0, 2 + tab);
			break;
		case 2:
			if (dialog == 1) {
				drawCursor(graphics, 15, 1 + confirmIndex);
			} else {
				drawCursor(graphics, 5, 23 + cursorPos);
			}
			break;
		case 3:
			if (dialog == 3) {
				drawCursor(graphics, 16, 2 + confirmIndex);
			} else {
				drawCursor(graphics, 5, 8 + cursorSub);
				Layout.drawElementStyled(graphics, 5, 8 + cursorSub, (byte) 0,
						Layout.normalStyle);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Paints the forge: hero stats, gold, the two upgradable equipped pieces at elements 53 and
	 * 54, and the material grid from element 35. Once a slot is chosen (focus 4) or the final
	 * confirmation is open, it previews the +5 gain and the cost.
	 */
	private static void paintForge(Graphics graphics) {
		drawLayout(graphics, 4, -1, -1);
		drawLayout(graphics, 0, -1, -1);
		Layout.drawElementStyled(graphics, 0, 2 + tab, (byte) 0, Layout.normalStyle);
		drawNumber(graphics, GameState.hero.stats[1], 4, 25, true);
		drawNumber(graphics, GameState.hero.stats[4], 4, 29, true);
		drawNumber(graphics, GameState.hero.stats[6], 4, 33, true);
		drawNumber(graphics, GameState.hero.stats[3], 4, 27, true);
		drawNumber(graphics, GameState.hero.stats[5], 4, 31, true);
		drawNumber(graphics, GameState.hero.gold, 4, 48, true);
		if (focus == 2) {
			Layout.drawElementStyled(graphics, 4, 13 + cursorPos, (byte) 0, Layout.selectedStyle);
		} else if (focus == 4) {
			Layout.drawElementStyled(graphics, 4, 51 + forgeSlot, (byte) 0, Layout.markStyle);
		}
		for (int i = 0; i < 2; i++) {
			placeIcon(4, i + 53, Inventory.equipped[i].icon);
			GameState.drawAnimOnce(graphics, iconSprite);
		}
		for (int i = 0; i < Inventory.filterItems(4, (short) 4, true); i++) {
			Item item = (Item) Inventory.shown.elementAt(i);
			placeIcon(4, i + 35, item.icon);
			GameState.drawAnimOnce(graphics, iconSprite);
			drawNumber(graphics, item.count, 4, i + 35, false);
		}
		if ((focus == 4) || (dialog == 3)) {
			Item item = (Item) Inventory.shown.elementAt(cursorPos);
			Item equipped = null;
			if (item.id == 8) {
				equipped = Inventory.equipped[0];
				if (equipped.level < 10) {
					drawDelta(graphics, "+5", 4, 30);
				}
			} else if (item.id == 9) {
				equipped = Inventory.equipped[1];
				if (equipped.level < 10) {
					drawDelta(graphics, "+5", 4, 32);
				}
			}
			// Below level 10 the text shows the cost as level * 10 pieces of the material. The
			// stat word depends on whether the target is the piece in slot 0.
			if (equipped.level < 10) {
				String str;
				if (equipped.id == Inventory.equipped[0].id) {
					str = "攻击";
				} else {
					str = "防御";
				}
				Layout.drawText(graphics, "强化至下一级，需要" + equipped.level * 10 + "个" + item.text(0) + "," + str
						+ "+5", 4, 47, 17, 240895, -1, 53);
			}
		} else {
			if ((cursorPos < Inventory.shown.size()) && (cursorPos >= 0)) {
				Item item = (Item) Inventory.shown.elementAt(cursorPos);
				Layout.drawText(graphics, item.text(0) + "：" + item.text(1), 4, 47, 17, 240895, -1, 0);
			}
		}
		if (dialog == 1) {
			drawLayout(graphics, 14, -1, -1);
			Layout.drawElementStyled(graphics, 14, 2 + cursorSub, (byte) 0,
					Layout.normalStyle);
		} else if (dialog == 3) {
			drawLayout(graphics, 16, -1, -1);
			Layout.drawElementStyled(graphics, 16, 2 + cursorSub, (byte) 0,
					Layout.selectedStyle);
		} else if (dialog == 4) {
			drawMessage(graphics);
		}
		switch (focus) {
		case 1:
			drawCursor(graphics, 0, 2 + tab);
			break;
		case 2:
			drawCursor(graphics, 4, 35 + cursorPos);
			break;
		case 3:
			if (dialog == 1) {
				drawCursor(graphics, 14, 2 + cursorSub);
			} else if (dialog == 3) {
				drawCursor(graphics, 16, 2 + cursorSub);
			}
			break;
		case 4:
			Item item = (Item) Inventory.shown.elementAt(cursorPos);
			if (item.id == 8) {
				drawCursor(graphics, 4, 53);
			} else if (item.id == 9) {
				drawCursor(graphics, 4, 54);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Paints the inventory: stats, gold, the four equipped icons at elements 44 to 47, the paged
	 * grid for the selected category, stat deltas, the description and popups. Category 1 also
	 * refreshes statDiff from the cell under cursorSub.
	 */
	private static void paintInventory(Graphics graphics) {
		drawLayout(graphics, 2, -1, -1);
		drawLayout(graphics, 0, -1, -1);
		Layout.drawElementStyled(graphics, 0, 2 + tab, (byte) 0, Layout.normalStyle);
		if (focus != 1) {
			Layout.drawElementStyled(graphics, 2, 28 + cursorPos, (byte) 0,
					Layout.selectedStyle);
		}
		drawNumber(graphics, GameState.hero.stats[1], 2, 14, true);
		drawNumber(graphics, GameState.hero.stats[4], 2, 18, true);
		drawNumber(graphics, GameState.hero.stats[6], 2, 22, true);
		drawNumber(graphics, GameState.hero.stats[3], 2, 16, true);
		drawNumber(graphics, GameState.hero.stats[5], 2, 20, true);
		drawNumber(graphics, GameState.hero.gold, 2, 61, true);
		for (int i = 0; i < 4; i++) {
			placeIcon(2, i + 44, Inventory.equipped[i].icon);
			GameState.drawAnimOnce(graphics, iconSprite);
		}
		if (focus == 3) {
			Layout.drawElementStyled(graphics, 2, 32 + cursorSub, (byte) 0,
					Layout.markStyle);
		}
		switch (cursorPos) {
		case 0:
			// The category cursorPos picks the list. Categories 0 and 3 are item lists with
			// counts, and 1 and 2 are equipment lists.
			lastPage = ((Inventory.filterItems(0, (short) 2, false) + 12 - 1) / 12 - 1);
			for (int i = page * 12; (i < Inventory.filterItems(0, (short) 2, false))
					&& (i - page * 12 <= 11); i++) {
				Item item = (Item) Inventory.shown.elementAt(i);
				placeIcon(2, 48 + i % 12, item.icon);
				GameState.drawAnimOnce(graphics, iconSprite);
				drawNumber(graphics, item.count, 2, 48 + i % 12, false);
			}
			break;
		case 1:
			lastPage = ((Inventory.filterEquipment(3, true) + 12 - 1) / 12 - 1);
			for (int i = page * 12; (i < Inventory.filterEquipment(3, true))
					&& (i - page * 12 <= 11); i++) {
				Item item = (Item) Inventory.shown.elementAt(i);
				placeIcon(2, 48 + i % 12, item.icon);
				GameState.drawAnimOnce(graphics, iconSprite);
			}
			// difference between the selected piece and the one worn in its slot
			if ((12 * page + cursorSub < Inventory.shown.size()) && (cursorSub >= 0)) {
				Item item = (Item) Inventory.shown.elementAt(12 * page + cursorSub);
				// Each delta is the selected piece's attribute minus the one worn in its slot. For
				// example, 12 against 8 shows +4 in green, and 5 against 8 shows -3 in red.
				for (int i = 0; i < item.attrs.length; i++) {
					statDiff[i] = 0;
					statDiff[i] += item.attrs[i];
					statDiff[i] -= Inventory.equipped[Inventory.slotOf(item.id)].attrs[i];
				}
			}
			break;
		case 2:
			lastPage = ((Inventory.filterEquipment(3, false) + 12 - 1) / 12 - 1);
			for (int i = page * 12; (i < Inventory.filterEquipment(3, false))
					&& (i - page * 12 <= 11); i++) {
				Item item = (Item) Inventory.shown.elementAt(i);
				placeIcon(2, 48 + i % 12, item.icon);
				GameState.drawAnimOnce(graphics, iconSprite);
			}
			break;
		case 3:
			lastPage = ((Inventory.filterItems(4, (short) 2, false) + 12 - 1) / 12 - 1);
			for (int i = page * 12; (i < Inventory.filterItems(4, (short) 2, false))
					&& (i - page * 12 <= 11); i++) {
				Item item = (Item) Inventory.shown.elementAt(i);
				placeIcon(2, 48 + i % 12, item.icon);
				GameState.drawAnimOnce(graphics, iconSprite);
				drawNumber(graphics, item.count, 2, 48 + i % 12, false);
			}
			break;
		default:
			break;
		}

		// Deltas are drawn only for attributes 1, 3, 4, 5 and 6, next to their stat elements. Zero
		// differences are left blank.
		if (statDiff[1] != 0) {
			drawDelta(graphics, (statDiff[1] < 0 ? "" : "+") + statDiff[1], 2, 15);
		}
		if (statDiff[4] != 0) {
			drawDelta(graphics, (statDiff[4] < 0 ? "" : "+") + statDiff[4], 2, 19);
		}
		if (statDiff[6] != 0) {
			drawDelta(graphics, (statDiff[6] < 0 ? "" : "+") + statDiff[6], 2, 23);
		}
		if (statDiff[3] != 0) {
			drawDelta(graphics, (statDiff[3] < 0 ? "" : "+") + statDiff[3], 2, 17);
		}
		if (statDiff[5] != 0) {
			drawDelta(graphics, (statDiff[5] < 0 ? "" : "+") + statDiff[5], 2, 21);
		}
		if ((12 * page + cursorSub < Inventory.shown.size()) && (cursorSub >= 0)) {
			Item item = (Item) Inventory.shown.elementAt(12 * page + cursorSub);
			String str = item.text(1);
			Layout.drawText(graphics, item.text(0) + "：" + str, 2, 60, 17, 240895, -1, 0);
		}
		if (dialog == 1) {
			drawLayout(graphics, 11, -1, -1);
			Layout.drawElementStyled(graphics, 11, 2 + confirmIndex, (byte) 0,
					Layout.selectedStyle);
		} else if (dialog == 2) {
			drawLayout(graphics, 12, -1, -1);
			Layout.drawElementStyled(graphics, 12, 2 + confirmIndex, (byte) 0,
					Layout.selectedStyle);
		} else if (dialog == 3) {
			drawMessage(graphics);
		}
		switch (focus) {
		case 1:
			drawCursor(graphics, 0, 2 + tab);
			break;
		case 2:
			drawCursor(graphics, 2, 28 + cursorPos);
			break;
		case 3:
			drawCursor(graphics, 2, 48 + cursorSub);
			break;
		case 4:
			if (dialog == 1) {
				drawCursor(graphics, 11, 2 + confirmIndex);
			} else if (dialog == 2) {
				drawCursor(graphics, 12, 2 + confirmIndex);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws every element of a Layout screen in order except the index given as skipped. Passing
	 * -1 draws them all.
	 */
	private static void drawLayout(Graphics graphics, int screen,
			int skipped, int unused) {
		for (int i = 0; i < Layout.elements[screen].length; i++) {
			if ((i == skipped) || (i == -1)) {
				continue;
			}
			Layout.drawElement(graphics, screen, i);
		}
	}

	private static void drawMessage(Graphics graphics) {
		drawLayout(graphics, 17, -1, -1);
		Layout.drawText(graphics, message, 17, 3, 17, 240895, -1, 0);
	}

	/**
	 * Lists up to four task titles in the rect of element 3, passing the row index so each title
	 * lands on its own line. It then shows the first task's description.
	 */
	private static void paintQuests(Graphics graphics) {
		int first = 0;
		drawLayout(graphics, -4, -1, -1);
		int count = Math.min(4, taskLines.length);
		for (int i = first; i < count; i++) {
			short[] rect = Layout.getRect(-4, 3);
			Rect area = new Rect(rect[0]
					- Layout.offsetX, rect[1]
					- Layout.offsetY, rect[2],
					rect[3]);

			Layout.drawTextIn(graphics, taskLines[(i + first)][0], area, 240895, -1,
					i);
		}
		if (first < taskLines.length) {
			Layout.drawText(graphics, taskLines[first][1], -4, 4, 17, 240895, -1,
					0);
		}
	}

	/**
	 * Paints the skill tree. Points are the hero's stats[19] times 5, minus column * 10 for each
	 * learned skill. For example, with stats[19] at 6 and skills (0,1) and (1,2) learned, 30 - 10
	 * - 20 leaves 0. Unlearned cells get a lock image.
	 */
	private static void paintSkills(Graphics graphics) {
		drawLayout(graphics, 3, -1, -1);
		drawLayout(graphics, 0, -1, -1);
		Layout.drawElementStyled(graphics, 0, 2 + tab, (byte) 0, Layout.normalStyle);
		skillPoints = GameState.hero.stats[19] * 5;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 5; col++) {
				if (learnedSkills[row][col] == false) {
					short[] rect = Layout.getRect(3, 24 + row * 5 + col);
					graphics.drawImage(lockImage, rect[0] - Layout.offsetX,
							rect[1] - Layout.offsetY, 20);
				} else {
					skillPoints -= col * 10;
				}
			}
		}
		drawNumber(graphics, skillPoints, 3, 23, true);
		drawNumber(graphics, GameState.hero.gold, 3, 40, true);
		if (cursorPos >= 0) {
			String str = "";
			if (cursorPos / 5 == 0) {
				str = "召唤伏虎元神";
			} else if (cursorPos / 5 == 1) {
				str = "喷发大范围火浪";
			} else if (cursorPos / 5 == 2) {
				str = "发动崔天辟地的龙卷风";
			}
			// The description picks a phrase by row and appends column * 25 as a percentage, so
			// cursorPos 7 shows 50.
			Layout.drawText(graphics, str + "进行攻击，伤害加" + cursorPos % 5 * 25 + "%", 3, 39, 17, 240895, -1, 0);
		}
		if (dialog == 1) {
			drawLayout(graphics, 13, -1, -1);
			Layout.drawElementStyled(graphics, 13, 2 + cursorSub, (byte) 0,
					Layout.selectedStyle);
		} else if (dialog == 2) {
			drawLayout(graphics, 13, -1, -1);
			drawLayout(graphics, 16, -1, -1);
			Layout.drawElementStyled(graphics, 16, 2 + cursorSub, (byte) 0,
					Layout.selectedStyle);
		} else if (dialog == 3) {
			drawMessage(graphics);
		}
		switch (focus) {
		case 1:
			drawCursor(graphics, 0, 2 + tab);
			break;
		case 2:
			drawCursor(graphics, 3, 24 + cursorPos);
			Layout.drawElementStyled(graphics, 3, 8 + cursorPos, (byte) 0,
					Layout.selectedStyle);
			break;
		case 3:
			if (dialog == 1) {
				drawCursor(graphics, 13, 2 + cursorSub);
			} else if (dialog == 2) {
				drawCursor(graphics, 16, 2 + cursorSub);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws a white frame of the given width and 5 pixels high, with a 3-pixel inner bar. Its
	 * position comes from screen 1's element rect, offset 3 right and 6 down.
	 */
	private static void drawBar(Graphics graphics, int screen,
			int element, int width, int value, int color,
			int backColor, int height, boolean framed) {
		short[] rect;
		int x = (rect = Layout.getRect(1, element))[0] + 3 - Layout.offsetX;
		int y = rect[1] + 6 - Layout.offsetY;
		// Two pixels are taken off fills above 2 so the bar stays inside the frame. For example,
		// at width 50 a value of 50 fills 48 and leaves 0 for the back colour, while 10 fills 8
		// and leaves 40.
		int fill = value > 2 ? value - 2 : value;
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, 5);
		graphics.setColor(color);
		graphics.fillRect(x + 1, y + 1, fill, 3);
		graphics.setColor(backColor);
		graphics.fillRect(x + 1 + fill, y + 1, width - fill - 2, 3);
	}

	/**
	 * Draws text from the 7-pixel digit strip. A digit d comes from x = d * 7, '/' uses a 5-pixel
	 * glyph at x = 70, and a space draws nothing but still takes a 7-pixel step.
	 */
	private static void drawDigitText(Graphics graphics, String text,
			int screen, int element) {
		short[] rect;
		int x = (rect = Layout.getRect(1, element))[0]
				- Layout.offsetX;
		int y = rect[1] - Layout.offsetY;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != ' ')
				graphics.drawRegion(digitImage, text.charAt(i) == '/' ? 70
						: (text.charAt(i) - '0') * 7, 0,
						text.charAt(i) == '/' ? 5 : 7, 7, 0, x
								+ i * 7, y, 20);
		}
	}

	/**
	 * Draws a number at an element. padded shifts it 3 right and 4 down from the rect corner.
	 * Screen 8 centres it: at width 60, value 125 starts 30 - 21 / 2 = 20 pixels in.
	 */
	private static void drawNumber(Graphics graphics, int value,
			int screen, int element, boolean padded) {
		short[] rect = Layout.getRect(screen, element);
		int x = (padded ? rect[0] + 3 : (int) rect[0]) - Layout.offsetX;
		int y = (padded ? rect[1] + 4 : (int) rect[1]) - Layout.offsetY;
		if (screen == 8) {
			x += rect[2] / 2
					- String.valueOf(value).length() * 7 / 2;
			y += rect[3] / 2 - 4;
			drawDigits(graphics, value, x, y, 17);
		} else {
			drawDigits(graphics, value, x, y, 20);
		}
		// Three specific elements get an extra 11-pixel glyph from x = 75 of the strip, placed
		// right after the digits.
		if (((screen == 1) && (element == 23)) || ((screen == 2) && (element == 22))
				|| ((screen == 4) && (element == 33))) {
			String str = String.valueOf(value);
			graphics.drawRegion(digitImage, 75, 0, 11, 7, 0, x + str.length() * 7,
					y, 20);
		}
	}

	/**
	 * Negative values are drawn as 0. Each digit is a 7 by 7 region at d * 7 in digitImage,
	 * stepping 7 pixels to the right.
	 */
	private static void drawDigits(Graphics graphics, int value,
			int x, int y, int anchor) {
		if (value < 0)
			value = 0;
		String str = String.valueOf(value);
		for (int i = 0; i < str.length(); i++) {
			graphics.drawRegion(digitImage, (str.charAt(i) - '0') * 7, 0, 7, 7, 0,
					x + i * 7, y, anchor);
		}
	}

	/**
	 * A leading '-' picks the red strip and anything else the green one. The sign position gets
	 * the glyph at x = 70, and the rest of the text must be digits drawn at 7-pixel steps. Element
	 * 23 of screen 2 also gets a 12-pixel glyph from x = 77 after the text.
	 */
	private static void drawDelta(Graphics graphics, String text,
			int screen, int element) {
		Image image;
		short[] rect;
		int x = (rect = Layout.getRect(screen, element))[0] + 3 - Layout.offsetX;
		int y = rect[1] + 4 - Layout.offsetY;
		if (text.charAt(0) == '-') {
			image = redDigits;
			if ((screen == 2) && (element == 23)) {
				graphics.drawRegion(image, 77, 0, 12, 7, 0, x
						+ text.length() * 7, y, 20);
			}
			graphics.drawRegion(image, 70, 0, 7, 7, 0, x, y, 20);
		} else {
			image = greenDigits;
			if ((screen == 2) && (element == 23)) {
				graphics.drawRegion(image, 77, 0, 12, 7, 0, x
						+ text.length() * 7, y, 20);
			}
			graphics.drawRegion(image, 70, 0, 7, 7, 0, x, y, 20);
		}
		for (int i = 1; i < text.length(); i++) {
			graphics.drawRegion(image, (text.charAt(i) - '0')
					* 7, 0, 7, 7, 0, x + i * 7, y, 20);
		}
	}
}
