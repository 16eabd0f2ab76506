/*
 * Runs one level of a tile-linking puzzle on a scrolling grid. A level table and a map file build
 * the grid, and the player picks two cells of the same kind that a path with at most two turns can
 * join; both cells are then marked cleared. After that, cells cut off from the bottom row float
 * away, bombs and ice pieces act on their neighbours, and new rows scroll up on a timer. Input
 * handlers only queue a key or move the cursor, while update, called once per frame, applies the
 * queued key, advances timers and animations and moves gameState through intro (1), play (0),
 * pause menu (3), cleared (4), tally (5) and game over (6). draw renders that state and also
 * counts cleared cells down to empty inside the grid, so clearing depends on both paths running
 * each frame.
 */
package unnamed;

import iec.octopusblast.GameMID;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Grid codes: 0 is empty and 1–8 is a plain piece of that kind. A 2x2 big block stores 50+kind at
 * its top-left and 150, 250 and 350 plus kind at its right, lower and lower-right cells; 98 is a
 * bomb and 99 an ice piece. A cleared cell holds its negated code and loses another 100 on each
 * drawn frame, so -253 is a big block of kind 3 cleared two frames ago; when a big block is
 * cleared, only its top-left keeps a code and the other three become 0.
 */
public class GameLevel {

	Image bgImage;
	Image shipImage;
	Image[] linkImages;
	int linkWidth;
	int linkHalfWidth;
	Image selectImage;
	Image selectBigImage;
	// 消灭元素
	Image elementsImage;
	Image elementsBigImage;
	int elementWidth;
	int elementHeight;
	int bigElementWidth;
	int bigElementHeight;
	int cellWidth;
	int cellHeight;
	// 炸弹和冰冻
	Image elementFuncImage;
	Image elementFuncBigImage;
	int funcWidth;
	int funcHalfHeight;
	int funcBigWidth;
	int funcBigHalfHeight;
	Image scoreNumImage;
	int scoreDigitWidth;
	int scoreDigitHeight;
	Vector popups;// {位置, "+分数"} 成对存放
	int moveScore;
	// //////////////关于分数///////////////////
	int pendingScore;
	int scoreDelta;
	String scoreText;
	String totalScoreText;
	String bestScoreText;
	// 1~8-普通 51~58-大块 98-爆破 99-冰冻
	int[][] grid;
	int columns;
	int rows;
	int visibleRows;
	int levelIndex;
	String levelText;
	/**
	 * Absolute grid row shown in view row 0; view row r shows grid row scrollRow + r, and negative
	 * rows are drawn empty. It starts at -visibleRows/2, e.g. -4 for nine visible rows, so the map
	 * begins partway down the view.
	 */
	int scrollRow;
	/**
	 * Cursor row in view rows, so scrollRow must be added to index the grid, while cursorCol is an
	 * absolute column.
	 */
	int cursorRow;
	int cursorCol;
	/**
	 * Absolute grid position of the first pick of a pair; -1 means nothing is picked.
	 */
	int selRow;
	int selCol;
	/**
	 * Entries are int[]{row, column, frames}, with a big block stored by its top-left. They age in
	 * updateEffects and drop out after timeLimit*fps/10 frames, and a combo continues only while
	 * this list is non-empty.
	 */
	Vector selectedCells;
	Vector linkLines;// {{行,列,已经显示的次数},{},...}
	short comboStreak;
	/**
	 * Path of the latest successful tryLink as {row, column} points from the first cell to the
	 * second; the first point has a third slot used as the display frame counter. Points may lie
	 * one step outside the grid (row or column -1, or equal to the grid size) when the path runs
	 * round the edge.
	 */
	int[][] lastLink;
	/**
	 * Combo window in tenths of a second: compared with milliseconds as timeLimit*100 and with
	 * frames as timeLimit*fps/10, so 20 means two seconds or 40 frames at 20 fps.
	 */
	byte timeLimit;
	long lastMoveTime;
	byte scrollStep;
	/**
	 * Pixels per frame by which offsetY eases back to zero; becomes a fifth of the cell height
	 * once the piece image is measured.
	 */
	int shakeStep;
	/**
	 * Seconds between automatic row raises, taken from the level table.
	 */
	int hintDelay;
	/**
	 * Vertical pixel shift of the whole board: positive right after a raise so rows appear to
	 * slide up, negative as a short jolt on game over.
	 */
	int offsetY;
	long lastRaiseTime;
	/**
	 * Requests the connectivity pass in tickTimers, which removes cells no longer joined to the
	 * bottom row.
	 */
	boolean dirty;
	long lastSelectTime;// 连击时间
	/**
	 * One byte per visible cell, 1 when floodVisit reached it from the bottom row; view row j
	 * stands for grid row lastRowIndex() - (visibleRows - 1 - j).
	 */
	byte[][] visitMap;
	/**
	 * Block animations by type: 1 cells floating away, 2 an ice piece sinking, 3 a bomb blast.
	 */
	Vector effects;// 动画元素
	Image comboBoxImage;
	Image comboBoxXImage;
	Image comboNumImage;
	Image comboFlashImage;
	int comboNumWidth;
	int comboNumHeight;
	String comboText;
	String bonusText;
	int pendingBonus;
	/**
	 * A bomb is placed every bubbleSeconds*2 seconds, 16 s with the default.
	 */
	byte bubbleSeconds;
	long lastBubbleTime;
	int stateFrames;
	int stateOffset;
	Vector bubbles;// {时间, 位置} 成对存放
	/**
	 * A placed bomb disappears after bubbleLife*100 ms, 10 s with the default.
	 */
	byte bubbleLife;
	/**
	 * Grid values saved while a super combo forces the visible cells to one kind; its row 0 is
	 * grid row savedTop.
	 */
	int[][] savedGrid;
	// 连击时长
	byte comboWindow;
	long flashStart;
	int savedTop;
	// 进入游戏的状态
	byte gameState;
	byte savedState;
	int timeBudget;// 总共多少时间
	/**
	 * Frames since the last pair was cleared; with timeBudget it scales the score of the next
	 * pair.
	 */
	int idleTicks;
	// 总时间
	long levelStart;
	int elapsedSeconds;
	// 图片
	Image scoreBackImage;
	Image scoreWordImage;
	Image levelWordImage;
	Image levelNumImage;
	int levelDigitWidth;
	int levelDigitHeight;
	Image gameOverImage;
	Image completeImage;
	Image scoreStarImage;
	byte starsEarned;
	boolean hasWhale;
	WhaleAnimation whale;
	Vector sparkCells;
	/**
	 * warningTicks runs from 1 to 2*dangerSteps and restarts while cells stay in the top two view
	 * rows; during the first dangerSteps ticks of each cycle those rows are hidden, so they blink.
	 * 0 means no warning.
	 */
	byte dangerSteps;
	byte warningTicks;
	boolean tallyPending;
	boolean levelDone;
	long pauseStart;
	long lastInputTime;
	int fps;
	int gridX;
	int gridY;
	StageMenu stageMenu;
	int menuIndex;
	Image menuImage;
	Image menuSelectImage;
	int linkPhase;
	byte comboFlashStep;
	int flashX;
	int flashY;
	int flashOffset;// 闪现时y轴的偏移量
	int flashSpeed;
	byte flashGravity;
	/**
	 * Key waiting for the next update during play; 1000 means none.
	 */
	int pendingKey;
	Image popupImage;
	int popupWidth;
	int popupHeight;
	byte particleCount;

	public GameLevel() {
	}

	/**
	 * Fields that loadLevel reads (columns, visibleRows, fps, scrollRow) are set before it runs,
	 * and initLists must come after because it sizes visitMap from visibleRows and creates the
	 * vectors that reset and the game loop use. The 32-pixel cell size is replaced by the measured
	 * piece size when loadImages step 6 runs.
	 */
	public GameLevel(StageMenu stageMenu, int level) {
		cellWidth = 32;
		cellHeight = 32;
		moveScore = 0;
		pendingScore = 0;
		scoreDelta = 0;
		scoreText = "0";
		totalScoreText = "0";
		bestScoreText = "";
		columns = Config.columnCount;
		rows = 15;
		visibleRows = Config.rowCount;
		// For nine visible rows this gives -4, so view row 4 shows map row 0.
		scrollRow = -visibleRows / 2;
		selRow = -1;
		selCol = -1;
		comboStreak = 0;
		timeLimit = 20;
		lastMoveTime = 0L;
		scrollStep = 1;
		shakeStep = 5;
		hintDelay = 10;
		offsetY = 0;
		lastRaiseTime = 0L;
		dirty = false;
		lastSelectTime = 0L;
		comboText = "";
		bonusText = "";
		pendingBonus = 0;
		bubbleSeconds = 8;
		lastBubbleTime = 0L;
		bubbleLife = 100;
		comboWindow = 60;
		flashStart = 0L;
		savedTop = 0;
		gameState = 1;
		idleTicks = 0;
		starsEarned = 0;
		hasWhale = false;
		dangerSteps = 6;
		warningTicks = 0;
		tallyPending = false;
		levelDone = false;
		pauseStart = 0L;
		fps = 20;
		gridX = 0;
		gridY = 0;
		menuIndex = 0;
		linkPhase = 0;
		comboFlashStep = 0;
		flashOffset = 0;
		flashGravity = 2;
		pendingKey = 1000;
		particleCount = 1;
		this.stageMenu = stageMenu;
		levelIndex = level;
		levelText = String.valueOf(level);
		loadLevel(level);
		initLists();
	}

	/**
	 * Restarts the same level: empties every animation and selection list, zeroes timers and score
	 * text, reloads the map with fresh random pieces and returns to the intro state with music
	 * playing.
	 */
	public void reset() {
		effects.removeAllElements();
		linkLines.removeAllElements();
		selectedCells.removeAllElements();
		bubbles.removeAllElements();
		popups.removeAllElements();
		sparkCells.removeAllElements();

		dirty = false;
		lastMoveTime = 0L;
		lastRaiseTime = 0L;
		lastInputTime = 0L;
		lastSelectTime = 0L;
		lastBubbleTime = 0L;
		flashStart = 0L;
		scoreDelta = 0;
		pendingScore = 0;
		scoreText = "0";
		totalScoreText = "0";
		selRow = -1;
		selCol = -1;
		stateFrames = 0;
		stateOffset = 0;
		loadLevel(levelIndex);
		idleTicks = 0;
		tallyPending = false;
		starsEarned = 0;
		if (whale != null) {
			whale.reset();
		}

		gameState = 1;
		MainCanvas.engine.playMusic(true);
	}

	/** 加载关卡 */
	public void loadLevel(int levelIndex) {
		// Each level entry holds the piece kinds that may appear and five settings: number of big
		// blocks, timeLimit, hintDelay, whale flag and time budget in seconds. Entries exist for
		// levels 1 to 20.
		int[][][] levelData = new int[2][][];
		switch (levelIndex) {
		case 1:
			levelData[0] = new int[][] { { 1, 2, 3 }, { 0, 20, 20, 0, 60 } };
			break;
		case 2:
			levelData[0] = new int[][] { { 1, 2, 3, 4 }, { 0, 20, 20, 0, 40 } };
			break;
		case 3:
			levelData[0] = new int[][] { { 1, 2, 3, 4 }, { 0, 20, 18, 0, 40 } };
			break;
		case 4:
			levelData[0] = new int[][] { { 1, 2, 3, 4 }, { 0, 18, 18, 0, 40 } };
			break;
		case 5:
			levelData[0] = new int[][] { { 1, 2, 3, 4 }, { 1, 18, 18, 0, 40 } };
			break;
		case 6:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5 }, { 1, 12, 16, 0, 30 } };
			break;
		case 7:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5 }, { 2, 12, 16, 0, 30 } };
			break;
		case 8:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5 }, { 2, 12, 16, 0, 30 } };
			break;
		case 9:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6 }, { 3, 12, 12, 0, 30 } };
			break;
		case 10:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6 }, { 3, 12, 12, 1, 30 } };
			break;
		case 11:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6 }, { 1, 10, 12, 1, 30 } };
			break;
		case 12:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6 }, { 3, 10, 10, 1, 25 } };
			break;
		case 13:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6 }, { 3, 10, 10, 1, 25 } };
			break;
		case 14:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6, 7 },
					{ 3, 10, 10, 1, 25 } };
			break;
		case 15:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6 }, { 3, 10, 8, 1, 25 } };
			break;
		case 16:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6 }, { 3, 8, 8, 1, 20 } };
			break;
		case 17:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6 }, { 3, 8, 8, 1, 20 } };
			break;
		case 18:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6, 7 },
					{ 3, 8, 8, 1, 20 } };
			break;
		case 19:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6, 7 },
					{ 3, 8, 8, 1, 20 } };
			break;
		case 20:
			levelData[0] = new int[][] { { 1, 2, 3, 4, 5, 6, 7, 8 },
					{ 3, 8, 8, 1, 20 } };
			break;
		default:
			break;
		}

		// Kinds to draw from, e.g. level 9 uses kinds 1–6 and places three big blocks.
		int[] pieces = levelData[0][0];
		int bigCount = levelData[0][1][0];
		System.out.println("\u4f20\u8fc7\u6765\u7684\u5173\u5361\u6570\u662f:" + levelIndex);
		int pieceCount = pieces.length;
		// Map text: the first character must be "{" opening the row count, e.g. "{2}". Each later
		// "{" is followed by exactly seven characters, where "1" places a random kind from pieces
		// and any other character leaves the cell empty, so "{2}{1100000}{0000011}" gives a
		// two-row map with two pieces per row. Map rows are seven wide regardless of columns.
		String text = Block.readText("/map/" + levelIndex + ".txt");

		int[][] map = null;
		int mapRow = 0;
		Random random = MainCanvas.engine.getRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char code = text.charAt(i);
			if (code == '{' && i < 1) {
				// 第一组括号里是行数
				while (code != '}') {
					i++;
					code = text.charAt(i);
					sb.append(code);
				}
				// The loop also appends the closing brace, which is removed before parsing.
				sb.deleteCharAt(sb.length() - 1);
				map = new int[Integer.parseInt(sb.toString())][7];
			} else if (code == '{') {
				for (int b = 0; b < 7; b++) {
					i++;
					if (text.charAt(i) == '1') {
						map[mapRow][b] = pieces[random.nextInt(pieceCount)];
					} else {
						map[mapRow][b] = 0;
					}
				}
				mapRow++;
			}
		}
		// 随机放置 2x2 大块
		while (bigCount > 0) {
			// Tries random top-left positions, any row but the last and columns 0–5, until
			// bigCount 2x2 areas made only of plain pieces have been converted; a try that touches
			// an empty or big cell is simply repeated. Kind 3 becomes 53, 153, 253 and 353.
			int a = random.nextInt(map.length - 1);
			int b = random.nextInt(6);
			if (map[a][b] != 0 && map[a][b] < 50 && map[a][b + 1] != 0
					&& map[a][b + 1] < 50 && map[a + 1][b] != 0
					&& map[a + 1][b] < 50 && map[a + 1][b + 1] != 0
					&& map[a + 1][b + 1] < 50) {
				map[a][b] += 50;
				map[a][b + 1] = 100 + map[a][b];
				map[a + 1][b] = 200 + map[a][b];
				map[a + 1][b + 1] = 300 + map[a][b];
				bigCount--;
			}
		}
		levelData[1] = map;
		this.grid = levelData[1];
		this.rows = levelData[1].length;
		// Settings order after the block count: timeLimit, hintDelay, whale flag, then seconds of
		// time budget.
		this.timeLimit = (byte) levelData[0][1][1];
		this.hintDelay = levelData[0][1][2];
		if (levelData[0][1][3] == 1) {
			this.hasWhale = true;
			if (whale == null)
				whale = new WhaleAnimation();
		} else
			this.hasWhale = false;
		// Budget kept in frames: 60 s at 20 fps is 1200.
		this.timeBudget = levelData[0][1][4] * fps;

		// Resetting the scroll here matters for reset, which reloads the level without rebuilding
		// the object.
		this.scrollRow = -visibleRows / 2;

		// A big block whose top-left sits in the last shown row would have its lower half hidden,
		// so it is split into four plain pieces of its kind; with nine visible rows and scrollRow
		// -4 this checks grid row 4.
		int lastRow = lastRowIndex();
		for (int x = 0; x < columns - 1; x++) {
			if (cellType(lastRow, x) == 1) {
				markBlock(lastRow, x);
			}
		}
		// Cursor starts in view row visibleRows + scrollRow + 1, e.g. view row 6, grid row 2, for
		// nine visible rows.
		this.cursorRow = visibleRows + scrollRow + 1;
		this.cursorCol = 0;
	}

	/** 初始化动画元素列表 */
	protected void initLists() {
		cursorRow = visibleRows + scrollRow + 1;
		cursorCol = 0;
		// visitMap covers only the view, which is why tickTimers maps its rows to grid rows
		// counted up from the bottom shown row.
		visitMap = new byte[visibleRows][columns];
		effects = new Vector();
		linkLines = new Vector();
		selectedCells = new Vector();
		bubbles = new Vector();
		popups = new Vector();
		sparkCells = new Vector();
	}

	// 按加载步骤载入图片资源
	public void loadImages(int step) {
		// Loads one group of images per step value; other values do nothing. Strip images are cut
		// into equal frames: pieces 8 across, score glyphs 12 across (digits, then '+' and ':' as
		// drawNumber expects), combo and level digits 10 across, stars 4 down.
		switch (step) {
		case 3:
			bgImage = GameMID.canvas.background;
			shipImage = GameUtil.loadImage("/ship.png");
			return;
		case 6:
			this.elementsImage = GameUtil.loadImage("/elements.png");
			// The grid pitch follows the plain piece image, so cell positions drawn before this
			// step use the 32-pixel size.
			cellWidth = elementWidth = elementsImage.getWidth() / 8;
			cellHeight = elementHeight = elementsImage.getHeight();
			shakeStep = cellHeight / 5;
			return;
		case 9:
			this.elementsBigImage = GameUtil.loadImage("/elements_big.png");
			bigElementWidth = elementsBigImage.getWidth() / 8;
			bigElementHeight = elementsBigImage.getHeight();
			return;
		case 12:
			this.comboFlashImage = GameUtil.loadImage("/super_combo.png");
			return;
		case 15:
			this.elementFuncImage = GameUtil.loadImage("/elementfunc.png");
			funcWidth = elementFuncImage.getWidth();
			// The function image has two frames stacked vertically, so only half its height is one
			// frame; draw code picks the lower frame by shifting the image up by this half height.
			funcHalfHeight = elementFuncImage.getHeight() >> 1;
			return;
		case 18:
			this.elementFuncBigImage = GameUtil.loadImage("/elementfunc_big.png");
			funcBigWidth = elementFuncBigImage.getWidth();
			funcBigHalfHeight = elementFuncBigImage.getHeight() >> 1;
			return;
		case 21:
			this.scoreNumImage = GameUtil.loadImage("/score_num.png");
			scoreDigitWidth = scoreNumImage.getWidth() / 12;
			scoreDigitHeight = scoreNumImage.getHeight();
			return;
		case 24:
			// link.png is cut into two bands of linkHalfWidth; the copy rotated by 90 degrees puts
			// the same frames side by side for vertical bars, and linkPhase chooses the frame.
			linkImages = new Image[2];
			linkImages[0] = GameUtil.loadImage("/link.png");
			linkWidth = linkImages[0].getWidth();
			linkHalfWidth = linkImages[0].getWidth() / 2;
			linkImages[1] = Image.createImage(linkImages[0], 0, 0, linkWidth,
					linkHalfWidth << 1, Sprite.TRANS_ROT90);
			return;
		case 27:
			this.selectImage = GameUtil.loadImage("/select.png");
			this.selectBigImage = GameUtil.loadImage("/select_big.png");
			return;
		case 30:
			this.popupImage = GameUtil.loadImage("/star.png");
			popupWidth = popupImage.getWidth();
			popupHeight = popupImage.getHeight() / 4;
			return;
		case 33:
			this.comboBoxImage = GameUtil.loadImage("/combox.png");
			this.comboBoxXImage = GameUtil.loadImage("/combox_x.png");
			this.comboNumImage = GameUtil.loadImage("/combox_num.png");
			comboNumWidth = comboNumImage.getWidth() / 10;
			comboNumHeight = comboNumImage.getHeight();
			return;
		case 36:
			menuImage = GameUtil.loadImage("/stop_menu.png");
			menuSelectImage = GameUtil.loadImage("/stop_select.png");
			return;
		case 39:
			scoreBackImage = GameUtil.loadImage("/score_back.png");
			return;
		case 40:
			scoreWordImage = GameUtil.loadImage("/score_word.png");
			return;
		case 42:
			levelWordImage = GameUtil.loadImage("/level.png");
			levelNumImage = GameUtil.loadImage("/levelnum.png");
			levelDigitWidth = levelNumImage.getWidth() / 10;
			levelDigitHeight = levelNumImage.getHeight();
			return;
		case 45:
			gameOverImage = GameUtil.loadImage("/gameover.png");
			return;
		case 48:
			completeImage = GameUtil.loadImage("/score_complete.png");
			scoreStarImage = GameUtil.loadImage("/score_star.png");
			return;
		case 51:
			Block.iceImage = GameUtil.loadImage("/angry1.png");
			Block.octopusImage = GameUtil.loadImage("/angry2.png");
			Block.bombImage = GameUtil.loadImage("/bomb.png");
			// The ice image has six frames across and the bomb image five frames down.
			Block.itemWidth = Block.iceImage.getWidth() / 6;
			Block.itemHeight = Block.iceImage.getHeight();
			Block.tileWidth = Block.bombImage.getWidth();
			Block.tileHeight = Block.bombImage.getHeight() / 5;
			break;
		default:
			break;
		}
	}

	// 判断指定单元格/格子 是什么类型
	public int cellType(int row, int col) {
		// Positions outside the grid count as 0, so neighbour probes need no bounds checks of
		// their own.
		if (row >= 0 && row < grid.length && col >= 0 && col < columns) {
			return type(grid[row][col]);
		}
		return 0;
	}

	// 判断是什么类型
	public static int type(int k) {
		// Only the four big-block ranges give a non-zero result; plain pieces, 50, 98, 99, 0 and
		// negative codes all give 0.
		if (k > 50 && k <= 58)
			return 1;// 大块左上
		else if (k > 150 && k <= 158)
			return 2;// 右
		else if (k > 250 && k <= 258)
			return 3;// 下
		else if (k > 350 && k <= 358)
			return 4;// 右下
		return 0;
	}

	/**
	 * Replaces a big block with four plain cells holding the top-left value minus 50, so 53
	 * becomes four 3s. Callers that want the block gone first set the top-left to 50, which makes
	 * all four cells 0.
	 */
	private void markBlock(int row, int col) {
		grid[row][col] = grid[row][col] - 50;
		grid[row][col + 1] = grid[row][col];
		grid[row + 1][col] = grid[row][col];
		grid[row + 1][col + 1] = grid[row][col];
	}

	/** 绘制游戏元素 */
	public void draw(Graphics g) {
		// In state 1 the board is drawn under a "level N" caption whose y rises as update
		// increases stateOffset.
		switch (gameState) {
		case 0:
			drawBoard(g);
			MainCanvas.engine.drawAnimation(g);
			return;
		case 1:
			drawBoard(g);
			// Centres the caption word plus room for three digits.
			int wordX = (Screen.width - levelWordImage.getWidth() - levelDigitWidth * 3) >> 1;
			int wordY = ((Screen.height << 1) / 5) - levelDigitHeight
					- stateOffset;
			g.drawImage(levelWordImage, wordX, wordY, 0);
			drawNumber(g, wordX + (levelWordImage.getWidth() + levelDigitWidth),
					wordY + ((levelWordImage.getHeight() - levelDigitHeight) >> 1),
					levelText, 1, levelDigitWidth, levelDigitHeight,
					levelNumImage);
			return;
		case 3:
			drawMenu(g);
			return;
		case 4:
			drawBoard(g);
			return;
		case 5:
			drawBoard(g);
			MainCanvas.clipToScreen(g);
			drawEndScreen(g, true);
			MainCanvas.clipToScreen(g);
			MainCanvas.engine.drawSoftKeys(g, 0, 1);
			MainCanvas.engine.drawSoftKeys(g, 1, 2);
			break;
		case 6:
			drawBoard(g);
			MainCanvas.clipToScreen(g);
			drawEndScreen(g, false);
			MainCanvas.engine.drawSoftKeys(g, 0, 1);
			MainCanvas.engine.drawSoftKeys(g, 1, 3);
			return;
		default:
			break;
		}
	}

	/**
	 * The menu image has four items stacked vertically; each is drawn by clipping to its slot and
	 * shifting the image up by menuH*i. Slots are a sixth of the dialog height apart, the spacing
	 * onPointerPressed uses to map taps to items, and the selected item gets the marker centred on
	 * its left edge.
	 */
	public void drawMenu(Graphics g) {
		int menuW = menuImage.getWidth();
		int menuH = menuImage.getHeight() / 4;
		int menuHorizontalX = (Screen.width - menuW) >> 1;
		int menuBaseY = MainCanvas.engine.dialogY;
		int menuItemMargin = MainCanvas.engine.dialogImage.getHeight() / 6;

		g.drawImage(MainCanvas.engine.backImage, 0, 0, 0);
		g.drawImage(MainCanvas.engine.dialogImage,
				MainCanvas.engine.dialogX, menuBaseY, 0);

		for (int i = 0; i < 4; i++) {
			g.setClip(menuHorizontalX, menuBaseY + menuItemMargin * (i + 1),
					menuW, menuH);
			g.drawImage(menuImage, menuHorizontalX, menuBaseY + menuItemMargin
					* (i + 1) - menuH * i, 0);
			if (this.menuIndex == i) {
				g.setClip(menuHorizontalX - (menuSelectImage.getWidth() >> 1),
						menuBaseY + menuItemMargin * (i + 1), menuSelectImage
								.getWidth(), menuSelectImage.getHeight());
				g.drawImage(menuSelectImage, menuHorizontalX
						- (menuSelectImage.getWidth() >> 1), menuBaseY
						+ menuItemMargin * (i + 1), 0);
			}
		}
		MainCanvas.engine.drawSoftKeys(g, 0, 1);
	}

	/**
	 * Layers in order: sky, ship, elapsed time, score, grid cells, link lines, effects, floating
	 * scores, combo box, sparks, whale; each later layer paints over the earlier ones.
	 */
	private void drawBoard(Graphics g) {// 关卡界面
		MainCanvas.clipToScreen(g);
		// 天空
		g.drawImage(bgImage, 0, 0, 0);
		// shipImage
		g.drawImage(shipImage, Screen.width - shipImage.getWidth(),
				Config.waterLine, 0);
		int scoreBackY = Config.levelTime;

		// 用时 mm:ss
		int x = gridX;
		// Subtraction binds before the shift, so this is (scoreBackY - scoreDigitHeight) / 2.
		int y = scoreBackY - scoreDigitHeight >> 1;
		int w = scoreDigitWidth;
		int h = scoreDigitHeight;
		// Time is drawn as mm:ss from the digit strip: 754 s gives 1, 2, ':', 3, 4, and minutes
		// wrap after 99.
		int i = elapsedSeconds % 6000 / 600;
		g.setClip(x, y, w, h);
		g.drawImage(scoreNumImage, x - i * w, y, 0);
		x += w;

		i = elapsedSeconds % 600 / 60;
		g.setClip(x, y, w, h);
		g.drawImage(scoreNumImage, x - i * w, y, 0);
		x += w;

		// 冒号
		g.setClip(x, y, w, h);
		g.drawImage(scoreNumImage, x - w * 11, y, 0);
		x += w;

		i = elapsedSeconds % 60 / 10;
		g.setClip(x, y, w, h);
		g.drawImage(scoreNumImage, x - i * w, y, 0);
		x += w;

		i = elapsedSeconds % 10;
		g.setClip(x, y, w, h);
		g.drawImage(scoreNumImage, x - i * w, y, 0);
		MainCanvas.clipToScreen(g);

		// 分数值
		int scoreX = Screen.width - shipImage.getWidth() - scoreDigitWidth;
		y = scoreBackY - scoreDigitHeight >> 1;
		drawNumber(g, scoreX, y, scoreText, 3, scoreDigitWidth, scoreDigitHeight,
				scoreNumImage);

		int areaTop = y + scoreBackY;// 关卡面板
		int areaWidth = columns * cellWidth;
		int areaHeight = visibleRows * cellHeight;

		x = Screen.width - areaWidth >> 1;
		y = areaTop + (Screen.height - areaHeight - areaTop >> 1);// 视图位置

		// gridX and gridY are fixed on the first drawn frame and then used by touch input, popups
		// and the combo box; until then they are 0.
		if (gridX == 0 && gridY == 0) {
			gridX = x;
			gridY = y;
		}
		y += offsetY;
		// Rows outside the grid are skipped, and during play the top two rows are also skipped
		// while warningTicks is between 1 and dangerSteps, which makes them blink.
		for (int r = 0; r < visibleRows; r++) {
			int unitRow;
			// 危险警告时前两行闪烁
			if ((r > 1 || warningTicks <= 0 || warningTicks > dangerSteps || gameState != 0)
					&& (unitRow = scrollRow + r) >= 0 && unitRow < rows) {
				for (int l = 0; l < columns; l++) {
					if (unitRow == selRow && l == selCol) {// 绘制被新选中的
						drawCell(g, x + l * cellWidth, y + r * cellHeight,
								unitRow, l, 1);
					} else {// 没有选中
						drawCell(g, x + l * cellWidth, y + r * cellHeight,
								unitRow, l, 0);
					}
				}
			}
		}

		// 消灭
		int linkCount;
		// Each segment runs between cell centres. The bar is drawn from its upper or left end so
		// drawLinkBar only goes down or right, count cells long, and segments outside the board
		// use tryLink's outside row and column indexes.
		if ((linkCount = linkLines.size()) > 0) {
			g.setColor(0xff0000);
			for (int i2 = 0; i2 < linkCount; i2++) {
				int[][] points = (int[][]) linkLines.elementAt(i2);
				for (int j = 1; j < points.length; j++) {
					int begX, begY, endX, endY;
					begX = x + points[j - 1][1] * cellWidth + cellWidth / 2;
					begY = y + (points[j - 1][0] - scrollRow) * cellHeight
							+ cellHeight / 2;
					endX = x + points[j][1] * cellWidth + cellWidth / 2;
					endY = y + (points[j][0] - scrollRow) * cellHeight
							+ cellHeight / 2;

					if (begX == endX && begY != endY) {
						if (endY > begY)
							drawLinkBar(g, begX, begY, points[j][0]
									- points[j - 1][0], true);// ↓
						else
							drawLinkBar(g, endX, endY, points[j - 1][0]
									- points[j][0], true);// ↑
					} else if (begX != endX && begY == endY) {
						if (endX > begX)
							drawLinkBar(g, begX, begY, points[j][1]
									- points[j - 1][1], false);// →
						else
							drawLinkBar(g, endX, endY, points[j - 1][1]
									- points[j][1], false);// ←
					}
				}
			}
			// Alternates the two link frames on every drawn frame while any line is shown.
			if (linkPhase == 0)
				linkPhase = 1;
			else
				linkPhase = 0;
		}
		// 绘制动画元素
		for (int i2 = 0; i2 < effects.size(); i2++) {
			// Effects hold their own pixel positions, so offsetY and later scrolling do not move
			// them.
			Block eff = (Block) effects.elementAt(i2);
			GameLevel level = GameMID.canvas.level;
			int dx = level.cellWidth - level.elementWidth >> 1;
			int dy = level.cellHeight - level.elementHeight >> 1;
			switch (eff.type) {
			case 1:
				// Type 1: a positive value is a piece still moving, drawn from the big or plain
				// strip; a negative value is a piece that reached the top and now shows the
				// function icon. A big piece uses twice the cell margin because its image spans
				// two cells.
				for (int l = 0; l < eff.values.length; l++) {
					if (eff.values[l] > 0) {
						if (type(eff.values[l]) == 1) {
							g.setClip(eff.positions[l][0] + (dx << 1),
									eff.positions[l][1] + (dy << 1),
									level.bigElementWidth,
									level.bigElementHeight);
							g.drawImage(level.elementsBigImage, eff.positions[l][0]
									+ (dx << 1)
									- (eff.values[l] % 50 - 1)
									* level.bigElementWidth, eff.positions[l][1]
									+ (dy << 1), 0);
						} else {
							g.setClip(eff.positions[l][0] + dx,
									eff.positions[l][1] + dy, level.elementWidth,
									level.elementHeight);
							g.drawImage(level.elementsImage, eff.positions[l][0]
									+ dx
									- (eff.values[l] - 1)
									* level.elementHeight, eff.positions[l][1]
									+ dy, 0);
						}
					} else if (eff.values[l] < 0) {
						// Negative values lose 100 per frame, so negating and taking % 100
						// recovers the code: -253 gives 53, a big block.
						if (type(-eff.values[l] % 100) == 1) {
							int mx = eff.positions[l][0]
									+ ((level.bigElementWidth - level.funcBigWidth) >> 1);
							int my = eff.positions[l][1]
									+ ((level.bigElementHeight - level.funcBigHalfHeight) >> 1);
							g.setClip(mx, my, level.funcBigWidth,
									level.funcBigHalfHeight);
							g.drawImage(level.elementFuncBigImage,
									mx, my - level.funcBigHalfHeight, 0);
						} else {
							int mx = eff.positions[l][0]
									+ ((level.elementWidth - level.funcWidth) >> 1);
							int my = eff.positions[l][1]
									+ ((level.elementHeight - level.funcHalfHeight) >> 1);
							g.setClip(mx, my, level.funcWidth,
									level.funcHalfHeight);
							g.drawImage(level.elementFuncImage, mx, my
									- level.funcHalfHeight, 0);
						}
					}
				}
				break;
			case 2:
				// Type 2 ice: while count is positive the piece is drawn; values[3] from 0 to 17
				// steps through the six ice frames, three ticks each, after which the octopus
				// image is drawn standing on the cell. Cells it has smashed are kept in links and
				// show the function icon.
				if (eff.count > 0) {
					int mx = eff.positions[0][0]
							+ ((level.cellWidth - Block.itemWidth) >> 1);
					int my = eff.positions[0][1]
							+ ((level.cellHeight - Block.itemHeight) >> 1);
					if (eff.values[3] < 18) {
						g.setClip(mx, my, Block.itemWidth, Block.itemHeight);
						g.drawImage(Block.iceImage, mx
								- (eff.values[3] / 3 * Block.itemWidth), my, 0);
					} else {
						mx += ((Block.itemWidth - Block.octopusImage.getWidth()) >> 1);
						my -= (Block.octopusImage.getHeight() - Block.itemHeight);
						g.setClip(mx, my, Block.octopusImage.getWidth(),
								Block.octopusImage.getHeight());
						g.drawImage(Block.octopusImage, mx, my, 0);
					}
				}
				for (int l = 0; l < eff.links.size(); l++) {
					int[] v = (int[]) eff.links.elementAt(l);
					int label = -v[2];
					if ((label % 100) > 50) {
						int mx = v[0]
								+ ((level.bigElementWidth - level.funcBigWidth) >> 1);
						int my = v[1]
								+ ((level.bigElementHeight - level.funcBigHalfHeight) >> 1);
						g.setClip(mx, my, level.funcBigWidth,
								level.funcBigHalfHeight);
						g.drawImage(level.elementFuncBigImage,
								mx, my - level.funcBigHalfHeight, 0);
					} else {
						int mx = v[0]
								+ ((level.elementWidth - level.funcWidth) >> 1);
						int my = v[1]
								+ ((level.elementHeight - level.funcHalfHeight) >> 1);
						g.setClip(mx, my, level.funcWidth,
								level.funcHalfHeight);
						g.drawImage(level.elementFuncImage, mx, my
								- level.funcHalfHeight, 0);
					}
				}
				break;
			case 3:
				// Type 3 bomb: extent selects one of the five bomb frames, and the entries after
				// the first are the cells caught in the blast.
				g.setClip(eff.positions[0][0], eff.positions[0][1],
						Block.tileWidth, Block.tileHeight);
				g.drawImage(Block.bombImage, eff.positions[0][0],
						eff.positions[0][1] - eff.extent * Block.tileHeight, 0);
				for (int l = 1; l < eff.values.length; l++) {
					int label = -eff.values[l];
					if ((label % 100) > 50) {
						int mx = eff.positions[l][0]
								+ ((level.bigElementWidth - level.funcBigWidth) >> 1);
						int my = eff.positions[l][1]
								+ ((level.bigElementHeight - level.funcBigHalfHeight) >> 1);
						g.setClip(mx, my, level.funcBigWidth,
								level.funcBigHalfHeight);
						g.drawImage(level.elementFuncBigImage,
								mx, my - level.funcBigHalfHeight, 0);
					} else {
						int mx = eff.positions[l][0]
								+ ((level.elementWidth - level.funcWidth) >> 1);
						int my = eff.positions[l][1]
								+ ((level.elementHeight - level.funcHalfHeight) >> 1);
						g.setClip(mx, my, level.funcWidth,
								level.funcHalfHeight);
						g.drawImage(level.elementFuncImage, mx, my
								- level.funcHalfHeight, 0);
					}
				}
				break;
			default:
				break;
			}
		}

		// 消灭后飘出的分数
		int[] array;
		// popups holds {int[]{x, y, rise}, "+n"} pairs; rise grows one pixel per frame and the
		// pair is dropped after cellHeight/3 frames.
		for (int i2 = 0; i2 < popups.size() / 2; i2++) {
			array = (int[]) popups.elementAt(i2 * 2);
			drawNumber(g, array[0], array[1] - array[2],
					(String) popups.elementAt(i2 * 2 + 1), 2,
					scoreDigitWidth, scoreDigitHeight,
					scoreNumImage);
			array[2]++;
			if (array[2] > cellHeight / 3) {
				popups.removeElementAt(i2 * 2 + 1);
				popups.removeElement(array);
			}
		}
		// 连击数
		int comboY, comboX;
		// The combo box moves like a thrown object: each frame flashOffset moves up by speed minus
		// half the gravity and speed drops by the gravity until it would go negative. With
		// 32-pixel cells the start speed is 22, so the box rises 21, 19 and so on down to 1 pixel,
		// about 120 pixels over a dozen frames, then rests; it is kept within the screen width and
		// below gridY and is hidden after 2*fps frames.
		if (comboFlashStep != 0 && comboText != null) {
			MainCanvas.clipToScreen(g);
			comboFlashStep++;
			flashOffset -= flashSpeed - flashGravity / 2;
			flashSpeed -= flashGravity;
			comboX = flashX
					+ (cellWidth - comboBoxImage.getWidth()
							- comboBoxXImage.getWidth() - comboNumWidth
							* comboText.length() >> 1);
			comboY = flashY + flashOffset;
			if ((Screen.width - comboX) < comboBoxImage.getWidth()
					+ comboBoxXImage.getWidth() + comboNumWidth
					* comboText.length()) {
				comboX = Screen.width - (comboBoxImage.getWidth() + comboBoxXImage.getWidth()
						+ comboNumWidth * comboText.length());
			} else if (comboX < 0)
				comboX = 0;
			if (flashSpeed < 0) {
				flashSpeed = 0;
				flashGravity = 0;
			}
			if (comboY < gridY) {
				comboY = gridY;
			}
			if (comboFlashStep > (fps << 1))
				comboFlashStep = 0;

			// 超级连击标志, 快结束时闪烁
			if (flashStart > 0L) {
				// During a super combo its badge is centred above the box and pushed back inside
				// the screen edges.
				int startX = comboBoxImage.getWidth()
						+ comboBoxXImage.getWidth() + scoreDigitWidth
						* comboText.length()
						- comboFlashImage.getWidth() >> 1;
				if (comboX + startX < 0) {
					comboX = -startX;
				} else if (comboX + startX + comboFlashImage.getWidth() > Screen.width) {
					comboX = Screen.width - startX
							- comboFlashImage.getWidth();
				}
				// For the last two seconds of the comboWindow*100 ms period, from 4 s on with the
				// default, the badge is drawn only in the 0–300, 600–900, 1200–1500 and 1800–2000
				// ms windows, so it blinks before the grid is restored.
				if (System.currentTimeMillis() - flashStart > (comboWindow - 20) * 100) {
					long dt = System.currentTimeMillis()
							- flashStart - (comboWindow - 20) * 100;
					if (((dt > 1800L) && (dt < 2000L)) || ((dt > 1200L) && (dt < 1500L))
							|| ((dt > 600L) && (dt < 900L)) || ((dt > 0L) && (dt < 300L)))
						g.drawImage(comboFlashImage, comboX + startX, comboY
								- comboFlashImage.getHeight(), 0);
				} else {
					g.drawImage(comboFlashImage, comboX + startX, comboY
							- comboFlashImage.getHeight(), 0);
				}
			}
			// 绘制框框
			g.drawImage(comboBoxImage, comboX, comboY, 0);
			comboX += comboBoxImage.getWidth();
			comboY += (comboBoxImage.getHeight() - comboBoxXImage.getHeight()) >> 1;
			g.drawImage(comboBoxXImage, comboX, comboY, 0);
			drawNumber(g, comboX + comboBoxXImage.getWidth(), comboY
					+ (comboBoxXImage.getHeight() - comboNumHeight >> 1),
					comboText, 1, comboNumWidth, comboNumHeight, comboNumImage);
		}

		// Each spark shows one of the four vertical star frames, chosen by its elapsed count.
		for (int i1 = 0; i1 < sparkCells.size(); i1++) {
			Cell spark = (Cell) sparkCells.elementAt(i1);
			g.setClip(spark.x, spark.y, spark.level.popupWidth,
					spark.level.popupHeight);
			g.drawImage(spark.level.popupImage, spark.x, spark.y
					- spark.elapsed * spark.level.popupHeight, 0);
		}

		if (hasWhale && whale != null)
			whale.updateAndDraw(g);
	}

	/**
	 * Draws one cell; for cleared cells it also advances the game, so it triggers neighbouring
	 * bombs and ice, counts the cell down by 100 and empties it after fps frames. A selected piece
	 * is nudged up and left by a sixth of its size and overlaid with the selection frame.
	 */
	private void drawCell(Graphics g, int x, int y, int row, int column,
			int select) {
		int label;
		if ((label = grid[row][column]) > 0 && label <= 8) {
			x += ((cellWidth - elementWidth) >> 1);
			y += ((cellHeight - elementHeight) >> 1);
			if (select == 1) {
				x -= elementWidth / 6;
				y -= elementHeight / 6;
				g.setClip(x, y, elementWidth, elementHeight);
				g.drawImage(elementsImage, x - (label - 1) * elementWidth, y, 0);
				g.drawImage(selectImage, x, y, 0);
			} else {
				g.setClip(x, y, elementWidth, elementHeight);
				g.drawImage(elementsImage, x - (label - 1) * elementWidth, y, 0);
			}
		} else if (cellType(row, column) == 1) {
			// A big block's top-left is centred in a two-by-two cell area; the other three parts
			// draw nothing themselves.
			x += ((cellWidth << 1) - bigElementWidth) >> 1;
			y += ((cellHeight << 1) - bigElementHeight) >> 1;
			label -= 50;
			if (select == 1) {
				x -= elementWidth / 6;
				y -= elementHeight / 6;
				g.setClip(x, y, bigElementWidth, bigElementHeight);
				g.drawImage(elementsBigImage, x - (label - 1)
						* bigElementWidth, y, 0);
				g.drawImage(selectBigImage, x, y, 0);
			} else {
				g.setClip(x, y, bigElementWidth, bigElementHeight);
				g.drawImage(elementsBigImage, x - (label - 1)
						* bigElementWidth, y, 0);
			}
		} else if ((label <= 150 || label > 158)
				&& (label <= 250 || label > 258)
				&& (label <= 350 || label > 358)) {
			// Bombs and ice are hidden except during play and game over, e.g. under the intro
			// caption.
			if (label == 99) {
				if (gameState != 0 && gameState != 6)
					return;
				x += (cellWidth - Block.itemWidth) >> 1;
				y += (cellHeight - Block.itemHeight) >> 1;
				g.setClip(x, y, Block.itemWidth, Block.itemHeight);
				g.drawImage(Block.iceImage, x, y, 0);
			} else if (label == 98) {
				if (gameState != 0 && gameState != 6)
					return;
				x += (cellWidth - Block.tileWidth) >> 1;
				y += (cellHeight - Block.tileHeight) >> 1;
				g.setClip(x, y, Block.tileWidth, Block.tileHeight);
				g.drawImage(Block.bombImage, x, y, 0);
			} else if (label < 0) {
				// 刚被消除: 触发相邻的炸弹/冰冻
				if (label > -100) {
					// A code above -100 has not been decremented yet, so neighbours are triggered
					// only on the first drawn frame of a clear; a big block checks the ring of
					// eight cells around its 2x2 footprint.
					int kind;
					if ((kind = -label % 100) > 0 && kind <= 8) {
						if (row > 0) {
							triggerSpecial(row - 1, column);
						}
						if (row < lastRowIndex()) {
							triggerSpecial(row + 1, column);
						}
						if (column > 0) {
							triggerSpecial(row, column - 1);
						}
						if (column < columns - 1) {
							triggerSpecial(row, column + 1);
						}
					} else if (kind > 50 && kind <= 58) {
						if (row > 0) {
							triggerSpecial(row - 1, column);
							triggerSpecial(row - 1, column + 1);
						}
						if (row < lastRowIndex() - 1) {
							triggerSpecial(row + 2, column);
							triggerSpecial(row + 2, column + 1);
						}
						if (column > 0) {
							triggerSpecial(row, column - 1);
							triggerSpecial(row + 1, column - 1);
						}
						if (column < columns - 2) {
							triggerSpecial(row, column + 2);
							triggerSpecial(row + 1, column + 2);
						}
					}
				}
				// clearedFrames counts frames since the clear; the icon switches frame at fps/2,
				// 10 frames at 20 fps, and at fps frames (kind 3 reads -2003 at 20 fps) the cell
				// is emptied.
				int quarterSecond = fps / 4;
				int clearedFrames = -label / 100;
				int value = -label % 100;
				if (value > 0 && value <= 8) {
					x += (cellWidth - elementWidth) >> 1;
					y += (cellHeight - elementHeight) >> 1;
					g.setClip(x, y, elementWidth, elementHeight);
					g.drawImage(elementsImage, x - (value - 1) * elementWidth,
							y, 0);
					// Sparks are added on every frame the cleared cell is drawn, particleCount at
					// a time.
					spawnParticles(x, y, false);
					x += ((elementWidth - funcWidth) >> 1);
					y += ((elementHeight - funcHalfHeight) >> 1);
					g.setClip(x, y, funcWidth, funcHalfHeight);
					if (clearedFrames < (quarterSecond << 1)) {
						g.drawImage(elementFuncImage, x, y, 0);
					} else
						g.drawImage(elementFuncImage, x, y - funcHalfHeight, 0);
				} else {
					value -= 50;
					x += ((cellWidth << 1) - bigElementWidth) >> 1;
					y += ((cellHeight << 1) - bigElementHeight) >> 1;
					g.setClip(x, y, bigElementWidth, bigElementHeight);
					g.drawImage(elementsBigImage, x - (value - 1)
							* bigElementWidth, y, 0);
					spawnParticles(x, y, true);
					x += ((bigElementWidth - funcBigWidth) >> 1);
					y += ((bigElementHeight - funcBigHalfHeight) >> 1);
					g.setClip(x, y, funcBigWidth, funcBigHalfHeight);
					if (clearedFrames < (quarterSecond << 1)) {
						g.drawImage(elementFuncBigImage, x, y, 0);
					} else
						g.drawImage(elementFuncBigImage, x, y
								- funcBigHalfHeight, 0);
				}

				grid[row][column] -= 100;

				if (clearedFrames >= fps) {
					grid[row][column] = 0;
				}
			}
		}
		MainCanvas.clipToScreen(g);
	}

	/**
	 * Only bombs and ice react to a neighbouring clear; other cells are left alone.
	 */
	private void triggerSpecial(int row, int column) {
		if (grid[row][column] == 98) {
			explodeBomb(row, column);
			return;
		}
		if (grid[row][column] == 99) {
			dropIce(row, column);
		}
	}

	// 爆破: 清除周围 3x3
	public void explodeBomb(int row, int column) {
		// Removes the bomb's timer pair from bubbles so tickTimers will not empty the cell later,
		// then clears every filled cell in the 3x3 around it. A big-block part in range is moved
		// to its top-left and the whole block cleared; later parts of that block are then 0 and
		// skipped. Cleared cells are passed to a type 3 Block as (row, column, old value) triples,
		// the bomb first with value 98.
		int pairs = bubbles.size() / 2;
		for (int i = 0; i < pairs; i++) {
			int[] pos = (int[]) bubbles.elementAt((i << 1) + 1);
			if (row == pos[0] && column == pos[1]) {
				bubbles.removeElementAt(i << 1);
				bubbles.removeElement(pos);
				break;
			}
		}
		int bottom = lastRowIndex();
		Vector cells = new Vector();
		cells.addElement(new Integer(row));
		cells.addElement(new Integer(column));
		cells.addElement(new Integer(98));
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Skips the bomb's own cell.
				if (row != row + i - 1 || column != column + j - 1) {
					int r = row + i - 1;
					int c = column + j - 1;
					if (r >= 0 && r <= bottom && c >= 0 && c < columns
							&& isFilled(r, c)) {
						int t;
						if ((t = cellType(r, c)) == 2) {
							c--;
						} else if (t == 3) {
							r--;
						} else if (t == 4) {
							r--;
							c--;
						}
						if (t != 0) {
							grid[r][c + 1] = 0;
							grid[r + 1][c] = 0;
							grid[r + 1][c + 1] = 0;
						}
						cells.addElement(new Integer(r));
						cells.addElement(new Integer(c));
						cells.addElement(new Integer(grid[r][c]));
						grid[r][c] = 0;
					}
				}
			}
		}
		if (cells.size() > 0) {
			Block b = new Block(cells, (byte) 3);
			effects.addElement(b);
		}
		grid[row][column] = 0;
	}

	// 冰冻: 向下落到底部
	public void dropIce(int row, int column) {
		// Hands a type 2 Block the ice's row, its column and the number of rows from it to the
		// last shown row; updateEffects sinks such blocks row by row and clears filled cells in
		// their path.
		int bottom = lastRowIndex();
		Vector cells = new Vector();
		cells.addElement(new Integer(row));
		cells.addElement(new Integer(column));
		cells.addElement(new Integer(bottom - row));
		if (cells.size() > 0) {
			Block b = new Block(cells, (byte) 2);
			effects.addElement(b);
		}
		grid[row][column] = 0;
	}

	// 绘制连线
	private void drawLinkBar(Graphics g, int x, int y, int count,
			boolean isVertical) {
		// Draws count cell-long bar pieces from (x, y) downward or rightward, centred on the line,
		// using the frame chosen by linkPhase.
		if (isVertical) {
			int a = x - (linkHalfWidth >> 1);
			for (int i = 0; i < count; i++) {
				g.setClip(a, y + i * cellHeight, linkHalfWidth, linkWidth);
				g.drawImage(linkImages[1], a - linkPhase * linkHalfWidth, y + i
						* cellHeight, 0);
			}
			return;
		}
		int a = y - (linkHalfWidth >> 1);
		for (int i = 0; i < count; i++) {
			g.setClip(x + i * cellWidth, a, linkWidth, linkHalfWidth);
			g.drawImage(linkImages[0], x + i * cellWidth, a
					- linkPhase * linkHalfWidth, 0);
		}
	}

	/**
	 * The success dialog is split into sevenths: half a seventh of top margin, then rows that are
	 * a quarter of the remaining six sevenths. The word strip holds four labels stacked
	 * vertically, shown one per line by shifting the image up, for score, time bonus, total and
	 * best. Stars use two frames, lit above and unlit below, lit for i below starsEarned. The
	 * title shows the completion image instead of the level number when levelIndex equals the
	 * board's loadedStages.
	 */
	private void drawEndScreen(Graphics g, boolean success) {
		if (!success) {
			int imgX = (Screen.width - gameOverImage.getWidth()) >> 1;
			int imgY = (Screen.height - gameOverImage.getHeight()) >> 1;
			g.drawImage(gameOverImage, imgX, imgY, 0);
			return;
		}
		int dialogW = scoreBackImage.getWidth();
		int dialogH = scoreBackImage.getHeight();
		int dialogX = (Screen.width - dialogW) >> 1;
		int dialogY = (Screen.height - dialogH) >> 1;
		g.drawImage(scoreBackImage, dialogX, dialogY, 0);

		int titleY = dialogY + ((dialogH / 7) >> 1);
		int rowH = (dialogH * 6 / 7) >> 2;

		if (levelIndex == MainCanvas.engine.board.loadedStages) {
			int levelTitleX = dialogX + ((dialogW - completeImage.getWidth()) >> 1);
			int levelTitleY = titleY + ((rowH - completeImage.getHeight()) >> 1);
			g.drawImage(completeImage, levelTitleX, levelTitleY, 0);
		} else {
			int levelTitleX = dialogX
					+ ((dialogW - levelWordImage.getWidth() - levelDigitWidth * 3) >> 1);
			int levelTitleY = titleY + ((rowH - levelWordImage.getHeight()) >> 1);
			g.drawImage(levelWordImage, levelTitleX, levelTitleY, 0);
			drawNumber(g, levelTitleX + (levelWordImage.getWidth() + levelDigitWidth),
					levelTitleY + ((levelWordImage.getHeight() - levelDigitHeight) >> 1),
					levelText, 1, levelDigitWidth, levelDigitHeight, levelNumImage);
		}

		int wordW = scoreWordImage.getWidth();
		int wordH = scoreWordImage.getHeight() / 4;
		int wordY1 = titleY + rowH;
		int wordX = dialogX + ((dialogW - completeImage.getWidth()) >> 1);
		int wordY2 = wordY1 + ((rowH / 2 - wordH) >> 1);
		g.setClip(wordX, wordY2, wordW, wordH);
		g.drawImage(scoreWordImage, wordX, wordY2, 0);
		// 画最终的分数
		if (scoreText != null) {
			drawNumber(g, wordX + (wordW << 1) / 3, wordY2
					+ ((wordH - scoreDigitHeight) >> 1), scoreText, 1,
					scoreDigitWidth, scoreDigitHeight, scoreNumImage);
		}

		wordY2 += rowH >> 1;
		g.setClip(wordX, wordY2, wordW, wordH);
		g.drawImage(scoreWordImage, wordX, wordY2 - wordH, 0);
		// 画最终的时间兑换
		if (bonusText != null) {
			drawNumber(g, wordX + (wordW >> 1), wordY2
					+ ((wordH - scoreDigitHeight) >> 1), bonusText, 1,
					scoreDigitWidth, scoreDigitHeight, scoreNumImage);
		}

		wordY2 += rowH >> 1;
		g.setClip(wordX, wordY2, wordW, wordH);
		g.drawImage(scoreWordImage, wordX, wordY2 - wordH * 2, 0);
		// 画总分
		if (totalScoreText != null) {
			drawNumber(g, wordX + ((wordW << 1) / 3), wordY2
					+ ((wordH - scoreDigitHeight) >> 1), totalScoreText, 1,
					scoreDigitWidth, scoreDigitHeight, scoreNumImage);
		}
		wordY2 += rowH >> 1;
		g.setClip(wordX, wordY2, wordW, wordH);
		g.drawImage(scoreWordImage, wordX, wordY2 - wordH * 3, 0);
		if (bestScoreText != null) {
			drawNumber(g, wordX + wordW, wordY2
					+ ((wordH - scoreDigitHeight) >> 1), bestScoreText, 1,
					scoreDigitWidth, scoreDigitHeight, scoreNumImage);
		}

		int starY = wordY1 + rowH * 2;
		int starW = scoreStarImage.getWidth();
		int starH = scoreStarImage.getHeight() / 2;
		int starContentW = dialogW >> 2;
		int starX = dialogX
				+ (starContentW >> 1);
		starY += (rowH - starH) >> 1;
		for (int i = 0; i < 3; i++) {
			if (i < starsEarned) {
				g.setClip(starX + i * starContentW
						+ ((starContentW - starW) >> 1), starY, starW, starH);
				g.drawImage(scoreStarImage, starX + i * starContentW
						+ ((starContentW - starW) >> 1), starY, 0);
			} else {
				g.setClip(starX + i * starContentW
						+ ((starContentW - starW) >> 1), starY, starW, starH);
				g.drawImage(scoreStarImage, starX + i * starContentW
						+ ((starContentW - starW) >> 1), starY - starH, 0);
			}
		}
	}

	// align: 1-左 2-居中 3-右
	public static void drawNumber(Graphics g, int x, int y, String str,
			int align, int width, int height, Image numImage) {
		// Draws str glyph by glyph from a strip of equal-width glyphs, digits at their value and
		// '+' and ':' at slots 10 and 11. Align 2 centres on (x, y) both ways, 3 ends the text at
		// x, anything else starts at x; e.g. "+25" centred at 100 with 10-pixel glyphs starts at
		// 85. Null draws nothing.
		if (str == null)
			return;
		if (align == 2) {
			x -= ((width) * str.length()) >> 1;
			y -= ((height) >> 1);
		} else if (align == 3) {
			x -= width * str.length();
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			g.setClip(x + (i) * width, y, width, height);
			if (c == '+') {
				g.drawImage(numImage, x - 10 * width, y, 0);
			} else if (c == ':') {
				g.drawImage(numImage, x - 11 * width, y, 0);
			} else
				g.drawImage(numImage, x + (i) * width - ((c - '0') * width), y,
						0);
		}
		MainCanvas.clipToScreen(g);
	}

	/*
	 * 添加飘分
	 */
	public void addPopupScore(int x, int y, int score) {
		// pendingScore is the level's real score, while scoreDelta is the part not yet shown,
		// which applyBonusScore counts into scoreText; the popup starts at the cell centre.
		pendingScore += score;
		scoreDelta += score;

		int[] popup = new int[3];
		popup[0] = x + (cellWidth >> 1);
		popup[1] = y + (cellHeight >> 1);
		popups.addElement(popup);
		popups.addElement("+" + score);
	}

	public void update() {
		switch (gameState) {
		case 0:
			idleTicks++;
			elapsedSeconds = (int) ((System.currentTimeMillis() - levelStart) / 1000L);
			tickTimers();
			updateEffects();
			applyBonusScore();
			// A key queued by onKeyPressed is applied here, once per frame, after the timers and
			// animations have moved.
			if (pendingKey != 1000) {
				handleKey(pendingKey);
			}
			break;
		case 1:
			// The intro caption waits fps*3/2 frames, 30 at 20 fps, then rises 10 pixels a frame;
			// once past 2/5 of the screen height play starts and every play timer starts from now,
			// with the first bomb held back two extra seconds.
			stateFrames++;
			if (stateFrames > fps * 3 / 2) {
				stateOffset += 10;
			}
			if (stateOffset > ((Screen.height << 1) / 5)) {
				stateFrames = 0;
				stateOffset = 0;
				gameState = 0;
				lastRaiseTime = System.currentTimeMillis();
				levelStart = lastRaiseTime;
				lastInputTime = lastRaiseTime;
				lastBubbleTime = System.currentTimeMillis() + 2000L;
			}
			return;
		case 3:
			return;
		case 4:
			applyBonusScore();
			stateFrames++;
			// Once more than five frames have passed, no effects or sparks remain and the shown
			// score has caught up, the tally starts and records are saved once.
			if (stateFrames > 5 && effects.size() == 0 && sparkCells.size() == 0
					&& scoreDelta == 0) {
				stateFrames = 0;
				gameState = 5;
				bonusText = String.valueOf(pendingBonus);
				Vector levelChanges = new Vector();
				if (stageMenu.recordStore == null) {
					stageMenu.recordStore = new RecordManager();
				}
				// best[1] is the stored best score for this level. When beaten, the stage entry
				// gets new stars and score; bestScoreText is null when the stage had no score yet,
				// so tallyScore shows the total as best, otherwise it shows the new score.
				int[] best = stageMenu.recordStore.loadRecord(
						Config.recordStoreName, levelIndex, 2);
				if (pendingScore + pendingBonus > best[1]) {
					levelChanges.addElement(new Integer(levelIndex));
					int[] stage = (int[]) stageMenu.levelRecords
							.elementAt(levelIndex - 1);
					stage[0] = starsFor(pendingScore + pendingBonus);
					if (stage[1] == 0)
						bestScoreText = null;
					else
						bestScoreText = String.valueOf(pendingScore + pendingBonus);
					stage[1] = pendingScore + pendingBonus;
					levelChanges.addElement(stage);
				} else {
					bestScoreText = String.valueOf(best[1]);
				}
				// Clearing the furthest unlocked stage that is not the last one unlocks the next:
				// a zeroed {stars, score} entry is added and the stage menu label at [levelIndex /
				// columns][levelIndex % columns] is set, e.g. level 5 with four menu columns fills
				// [1][1], the sixth stage's slot.
				if (levelIndex >= stageMenu.loadedStages
						&& levelIndex != stageMenu.stageCount) {
					stageMenu.loadedStages++;
					int[] stage = new int[2];
					levelChanges.addElement(new Integer(levelIndex + 1));
					levelChanges.addElement(stage);
					stageMenu.levelRecords.addElement(stage);
					int gx = levelIndex / stageMenu.columns;
					int gy = levelIndex % stageMenu.columns;
					stageMenu.cellLabels[gx][gy] = String
							.valueOf(stageMenu.loadedStages);
				}
				if (levelChanges.size() > 0) {
					// Only changed stage entries are saved.
					stageMenu.saveLevelRecords(levelChanges);
				}
			}
			updateEffects();
			return;
		case 5:
			tallyScore();
			return;
		default:
			break;
		}
	}

	// 动画更新
	private void updateEffects() {
		// Advances every animation by one frame: ages selections and link lines, moves effects and
		// sparks, and removes what has finished. Removing a finished effect sets dirty so the next
		// tick rechecks which cells are still connected.
		for (int j = 0; j < selectedCells.size(); j++) {
			int[] selected = (int[]) selectedCells.elementAt(j);
			selected[2]++;
			// With timeLimit 20 at 20 fps a selection stays 40 frames.
			if (selected[2] > timeLimit * fps / 10) {
				selectedCells.removeElementAt(j--);
			}
		}
		for (int m = 0; m < linkLines.size(); m++) {
			int[][] line = (int[][]) linkLines.elementAt(m);
			line[0][2]++;
			// Link lines stay for one second of frames.
			if (line[0][2] > 1 * fps)
				linkLines.removeElementAt(m--);
		}
		for (int j = 0; j < effects.size(); j++) {
			boolean rem = false;
			Block eff = (Block) effects.elementAt(j);
			switch (eff.type) {
			case 1:
				// Type 1: moving pieces rise extent pixels a frame. On reaching gridY each scores
				// 5 and turns negative, then loses 100 a frame and is dropped after five frames
				// (below -500); the effect ends when count reaches 0.
				for (int i = 0; i < eff.values.length; i++) {
					if (eff.values[i] > 0) {
						eff.positions[i][1] -= eff.extent;
						if (eff.positions[i][1] <= GameMID.canvas.level.gridY) {
							GameMID.canvas.level.addPopupScore(eff.positions[i][0], eff.positions[i][1], 5);
							eff.values[i] = -eff.values[i];
						}
					} else if (eff.values[i] < 0) {
						eff.values[i] -= 100;
						if (eff.values[i] < -500) {
							eff.values[i] = 0;
							eff.count--;
							if (eff.count == 0) {
								rem = true;
								break;
							}
						}
					}
				}
				break;
			case 2:
				// Type 2: cells the ice has smashed fade for about six frames.
				for (int i = 0; i < eff.links.size(); i++) {
					int[] ef = (int[]) eff.links.elementAt(i);
					ef[2] -= 100;
					if (ef[2] < -600)
						eff.links.removeElementAt(i);
				}
				if (eff.links.size() == 0 && eff.count == 0) {
					rem = true;
					break;
				}
				// The ice wobbles for 18 ticks of values[3], starting to sink at tick 15, then
				// sinks extent pixels per frame.
				if (eff.count > 0) {
					if (eff.values[3] < 18) {
						eff.values[3]++;
						if (eff.values[3] >= 15)
							eff.positions[0][1] += eff.extent;
						break;
					}
					eff.positions[0][1] += eff.extent;
				}
				// Each time it has sunk a full cell past values[2] it enters the next row. A
				// filled cell there is cleared into links, 20 points for a big block met at its
				// top-left or right part (all four cells cleared) and 5 for anything else, and the
				// ice snaps to that row; count limits how many rows it travels.
				if (((eff.positions[0][1] - eff.values[2]) / GameMID.canvas.level.cellHeight) >= 1) {
					eff.values[2] += GameMID.canvas.level.cellHeight;
					eff.values[0]++;
					if (GameMID.canvas.level.isFilled(eff.values[0], eff.values[1])
							&& eff.count > 0) {
						int[] cell;
						if (GameMID.canvas.level.cellType(eff.values[0], eff.values[1]) == 1) {
							cell = new int[3];
							cell[0] = GameMID.canvas.level.gridX + eff.values[1] * GameMID.canvas.level.cellWidth;
							cell[1] = eff.positions[0][1] = GameMID.canvas.level.gridY
									+ (eff.values[0] - GameMID.canvas.level.scrollRow)
									* GameMID.canvas.level.cellHeight;
							cell[2] = -GameMID.canvas.level.grid[eff.values[0]][eff.values[1]];
							GameMID.canvas.level.addPopupScore(cell[0], cell[1], 20);
							GameMID.canvas.level.grid[eff.values[0]][eff.values[1] + 1] = 0;
							GameMID.canvas.level.grid[eff.values[0] + 1][eff.values[1]] = 0;
							GameMID.canvas.level.grid[eff.values[0] + 1][eff.values[1] + 1] = 0;
						} else if (GameMID.canvas.level.cellType(eff.values[0], eff.values[1]) == 2) {
							cell = new int[3];
							cell[0] = GameMID.canvas.level.gridX + (eff.values[1] - 1)
									* GameMID.canvas.level.cellWidth;
							cell[1] = eff.positions[0][1] = GameMID.canvas.level.gridY
									+ (eff.values[0] - GameMID.canvas.level.scrollRow)
									* GameMID.canvas.level.cellHeight;
							cell[2] = -GameMID.canvas.level.grid[eff.values[0]][eff.values[1] - 1];
							GameMID.canvas.level.addPopupScore(cell[0], cell[1], 20);
							GameMID.canvas.level.grid[eff.values[0]][eff.values[1] - 1] = 0;
							GameMID.canvas.level.grid[eff.values[0] + 1][eff.values[1]] = 0;
							GameMID.canvas.level.grid[eff.values[0] + 1][eff.values[1] - 1] = 0;
						} else {
							cell = new int[3];
							cell[0] = GameMID.canvas.level.gridX + eff.values[1] * GameMID.canvas.level.cellWidth;
							cell[1] = eff.positions[0][1] = GameMID.canvas.level.gridY
									+ (eff.values[0] - GameMID.canvas.level.scrollRow)
									* GameMID.canvas.level.cellHeight;
							cell[2] = -GameMID.canvas.level.grid[eff.values[0]][eff.values[1]];
							GameMID.canvas.level.addPopupScore(cell[0], cell[1], 5);
						}
						eff.links.addElement(cell);
						GameMID.canvas.level.grid[eff.values[0]][eff.values[1]] = 0;
					}
					eff.count--;
				}
				break;
			case 3:
				// Type 3: blasted cells count down like cleared cells while the bomb frame
				// advances, until extent passes 5.
				for (int i = 1; i < eff.values.length; i++) {
					eff.values[i] -= 100;
				}
				eff.extent++;
				if (eff.extent > 5) {
					rem = true;
					break;
				}
				break;
			default:
				break;
			}
			if (rem) {
				effects.removeElementAt(j--);
				dirty = true;
			}
		}
		// Sparks jump a random step right and down every fourth frame and are removed once they
		// drift more than a cell below where they started.
		for (int i = 0; i < sparkCells.size(); i++) {
			Cell spark = (Cell) sparkCells.elementAt(i);
			boolean rem = false;
			spark.elapsed++;
			if (spark.elapsed >= 4) {
				spark.elapsed = 0;
				spark.x += MainCanvas.engine.getRandom().nextInt(spark.level.popupWidth >> 1);
				spark.y += MainCanvas.engine.getRandom().nextInt(spark.level.popupHeight);
				if (spark.y - spark.startY > spark.level.cellHeight) {
					rem = true;
				}
			}
			if (rem) {
				sparkCells.removeElementAt(i--);
			}
		}
	}

	// 分数逐步累加显示
	private void applyBonusScore() {
		// Moves one step, the largest power of ten up to 1000 that fits, from scoreDelta into
		// scoreText per frame; 1234 takes 1+2+3+4 = 10 frames.
		if (scoreDelta >= 1000) {
			scoreDelta -= 1000;
			scoreText = String.valueOf(Integer.parseInt(scoreText) + 1000);
		} else if (scoreDelta < 1000 && scoreDelta >= 100) {
			scoreDelta -= 100;
			scoreText = String.valueOf(Integer.parseInt(scoreText) + 100);
		} else if (scoreDelta < 100 && scoreDelta >= 10) {
			scoreDelta -= 10;
			scoreText = String.valueOf(Integer.parseInt(scoreText) + 10);
		} else if (scoreDelta < 10 && scoreDelta > 0) {
			scoreDelta -= 1;
			scoreText = String.valueOf(Integer.parseInt(scoreText) + 1);
		}
	}

	// 结算: 分数与时间奖励转入总分, 然后逐个亮星
	public void tallyScore() {
		// Runs once per frame of the tally. With tallyPending set by a key, everything left moves
		// to the total at once. Otherwise the score counts down into the total by 10^(shown digits
		// - 1) per frame with a small random jitter on the shown value, then the bonus the same
		// way, then stars light at 4/5 s steps (frames 16, 32 and 48 at 20 fps) up to starsFor the
		// total.
		int step = 0;
		Random random = new Random();
		if (tallyPending) {
			if (pendingScore <= 0 && pendingBonus <= 0) {
				tallyPending = false;
				return;
			}
			totalScoreText = String.valueOf(Integer.parseInt(totalScoreText)
					+ pendingScore + pendingBonus);
			pendingScore = 0;
			pendingBonus = 0;
			scoreText = String.valueOf(0);
			bonusText = String.valueOf(0);
		} else if (pendingScore > 0) {
			// e.g. a shown "2345" gives a step of 1000.
			step = powerOfTen(scoreText.length());
			pendingScore -= step;
			int sh;
			if (step >= 10) {
				// The jitter is below step/10, and a negative result is shown as 0.
				sh = pendingScore - random.nextInt(step / 10);
			} else {
				sh = pendingScore;
			}
			if (sh < 0)
				sh = 0;
			scoreText = String.valueOf(sh);
		} else {
			if (pendingBonus <= 0) {
				if (bestScoreText == null)
					bestScoreText = totalScoreText;
				int t = starsFor(Integer.parseInt(totalScoreText));
				if (starsEarned >= t)
					return;
				stateFrames++;
				if (stateFrames >= (fps << 2) / 5
						&& stateFrames < (2 * fps << 2) / 5) {
					if (t >= 1) {
						starsEarned = 1;
						return;
					}
				} else if (stateFrames >= (2 * fps << 2) / 5
						&& stateFrames < (3 * fps << 2) / 5) {
					if (t >= 2) {
						starsEarned = 2;
						return;
					}
				} else if (stateFrames >= (3 * fps << 2) / 5 && t >= 3) {
					starsEarned = 3;
				}
				return;
			}
			step = powerOfTen(bonusText.length());
			pendingBonus -= step;
			int sh;
			if (step >= 10) {
				sh = pendingBonus - random.nextInt(step / 10);
			} else {
				sh = pendingBonus;
			}
			if (sh < 0)
				sh = 0;
			bonusText = String.valueOf(sh);
		}
		// The total grows by exactly the amount taken off the score or bonus.
		totalScoreText = String.valueOf(Integer.parseInt(totalScoreText) + step);
	}

	// 分数对应的星级
	private static int starsFor(int score) {
		// Thresholds: 2000 gives one star, 8000 two, 15000 three.
		if (score >= 2000 && score < 8000) {
			return 1;
		} else if (score >= 8000 && score < 15000) {
			return 2;
		} else if (score >= 15000)
			return 3;
		return 0;
	}

	// 判断是几位数
	private static int powerOfTen(int length) {
		// Returns 10^(length-1): length 4 gives 1000, and 1 or less gives 1.
		int i = 1;
		for (int j = 1; j < length; j++)
			i *= 10;
		return i;
	}

	/**
	 * Runs once per play frame. Its checks compare wall-clock milliseconds, which is why resuming
	 * from pause shifts every stored timestamp.
	 */
	private void tickTimers() {
		// One second after a pair or the first chained cell, and again when the combo window
		// closes, dirty triggers the connectivity pass so loose cells float away.
		if (lastSelectTime != 0L
				&& System.currentTimeMillis() - lastSelectTime > 1000L) {
			dirty = true;
			lastSelectTime = 0L;
		}
		if (lastMoveTime != 0L
				&& System.currentTimeMillis() - lastMoveTime > timeLimit * 100) {
			dirty = true;
			lastMoveTime = 0L;
		}
		// When the super combo period ends the saved grid values return.
		if (this.flashStart != 0L
				&& System.currentTimeMillis() - flashStart > comboWindow * 100) {
			flashStart = 0L;
			saveOrRestore(false, 0);
		}

		if (System.currentTimeMillis() - lastBubbleTime > (bubbleSeconds << 1) * 1000) {
			spawnBonus(98);
			lastBubbleTime = System.currentTimeMillis();
		}

		// 长时间无操作自动暂停
		if (System.currentTimeMillis() - lastInputTime > 10000L) {
			// Ten seconds without input opens the pause menu; animState 6 makes handleKey(-6) take
			// its pause branch.
			MainCanvas.engine.animState = 6;
			handleKey(-6);
			lastInputTime = System.currentTimeMillis();
			return;
		}
		// Raises a row every hintDelay seconds; scrollUp resets lastRaiseTime.
		if (System.currentTimeMillis() - lastRaiseTime > hintDelay * 1000) {
			scrollUp();
		}
		if (this.offsetY > 0) {
			this.offsetY -= shakeStep;
			if (this.offsetY < 0)
				this.offsetY = 0;
		} else if (this.offsetY < 0) {
			this.offsetY += shakeStep;
			if (this.offsetY > 0)
				this.offsetY = 0;
		}

		// Expired bombs empty their cell; i-- keeps the loop on the pair that moved into this
		// slot.
		for (int i = 0; i < this.bubbles.size() / 2; i++) {
			Long bub = (Long) this.bubbles.elementAt(i * 2);
			if (System.currentTimeMillis() - bub.longValue() > (this.bubbleLife * 100)) {
				int[] pos = (int[]) this.bubbles.elementAt(i * 2 + 1);
				grid[pos[0]][pos[1]] = 0;
				this.bubbles.removeElement(bub);
				this.bubbles.removeElement(pos);
				i--;
				this.dirty = true;
			}
		}
		// Marks everything reachable through filled neighbours from the filled cells of the last
		// shown row; every other filled cell in the view window is removed. Plain pieces and
		// big-block top-lefts become a type 1 Block of (row, column, value) triples, a big block
		// being emptied by setting 50 and splitting, while other parts, bombs and ice are just set
		// to 0.
		if (this.dirty) {
			// 从底部开始标记连通的元素, 未连通的掉落
			int i, j;
			int bottom = lastRowIndex();
			for (i = 0; i < visitMap.length; i++) {
				for (j = 0; j < visitMap[i].length; j++) {
					visitMap[i][j] = 0;
				}
			}
			for (i = 0; i < this.columns; i++) {
				if (this.isFilled(bottom, i)
						&& visitMap[this.visibleRows - 1][i] != 1) {
					this.visitMap[this.visibleRows - 1][i] = 1;
					this.floodVisit((byte) (this.visibleRows - 1),
							(byte) i, (byte) bottom, (byte) i,
							(byte) bottom);
				}
			}

			Vector falling = new Vector();
			for (j = this.visibleRows - 1; j >= 0; j--) {
				for (i = 0; i < this.columns; i++) {
					int absRow = bottom
							- (this.visibleRows - 1 - j);
					if (absRow >= 0 && this.isFilled(absRow, i)
							&& this.visitMap[j][i] == 0) {
						if ((this.isSimple(absRow, i) || this
								.cellType(absRow, i) == 1)) {
							falling.addElement(new Integer(absRow));
							falling.addElement(new Integer(i));
							falling.addElement(new Integer(this.grid[absRow][i]));

							if (this.cellType(absRow, i) == 1) {
								this.grid[absRow][i] = 50;
								this.markBlock(absRow, i);
							}
						}
						this.grid[absRow][i] = 0;
					}
				}
			}
			if (falling.size() > 0) {// 添加动画元素
				Block b = new Block(falling, (byte) 1);
				this.effects.addElement(b);
			}
			// dropRows then checks for a cleared level or whether another row must rise.
			this.dropRows();
			this.dirty = false;
		}

		// Keeps the warning cycle running and stops it at the end of a cycle once the top rows are
		// empty.
		if (this.warningTicks > 0) {
			this.warningTicks++;
			if (this.warningTicks > (this.dangerSteps << 1)) {
				if (!this.hasCellsNearTop()) {
					this.warningTicks = 0;
					return;
				}
				this.warningTicks = 1;
			}
		}
	}

	// 在与元素相邻的空格里随机放置道具
	private void spawnBonus(int type) {
		// Candidates are empty cells in the view window with a filled neighbour above, below, left
		// or right, and one is picked at random. Only bombs get a timer in bubbles; ice has no
		// expiry timer.
		int bottom = lastRowIndex();
		Vector cells = new Vector();
		for (int j = visibleRows - 1; j >= 0; j--) {
			for (int i = 0; i < columns; i++) {
				int absRow;
				if ((absRow = bottom - (visibleRows - 1 - j)) >= 0
						&& this.grid[absRow][i] == 0
						&& (absRow > 0 && this.isFilled(absRow - 1, i)
								|| absRow < bottom && this.isFilled(absRow + 1, i)
								|| i > 0 && this.isFilled(absRow, i - 1)
								|| i < this.columns - 1 && this.isFilled(absRow, i + 1))) {
					cells.addElement(new int[] { absRow, i });
				}
			}
		}
		if (cells.size() > 0) {
			int[] bomb = (int[]) cells.elementAt(MainCanvas.engine.getRandom().nextInt(
					cells.size()));
			this.grid[bomb[0]][bomb[1]] = type;
			if (type == 98) {
				this.bubbles.addElement(new Long(System.currentTimeMillis()));
				this.bubbles.addElement(bomb);
			}
		}
	}

	/**
	 * The first branch applies once the last map row is in view, since bottom is clamped to rows-1
	 * above the view's last row.
	 */
	private void dropRows() {
		int bottom;
		if ((bottom = lastRowIndex()) - scrollRow < visibleRows - 1) {
			int i, j;

			Vector remaining = new Vector();
			int k;
			for (j = this.visibleRows - 1; j >= 0; j--) {
				for (i = 0; i < this.columns; i++) {
					if ((k = bottom - (this.visibleRows - 1 - j)) >= 0
							&& (this.isSimple(k, i) || this.cellType(k, i) == 1)) {
						remaining.addElement(new int[] { k, i });
					}
				}
			}

			// No pieces left: the level is cleared with a time bonus of (180 - seconds) * 15000 /
			// 180, e.g. 60 s gives 10000 and 180 s or more gives 0.
			int count = remaining.size();
			if (count == 0) { // 没有元素了
				scoreText = String.valueOf(pendingScore);
				scoreDelta = 0;
				pendingBonus = ((180 - elapsedSeconds) * 15000 / 180);
				if (pendingBonus < 0)
					pendingBonus = 0;
				gameState = 4;// 过关
				return;
			}
			// One piece left: a plain piece on the last map row, or a big block, gets a plain
			// piece of its kind written into the cell above it.
			if (count == 1) {
				int[] l;
				if ((l = (int[]) remaining.elementAt(0))[0] == rows - 1) {
					grid[l[0] - 1][l[1]] = grid[l[0]][l[1]] % 50;
					return;
				}
				if (cellType(l[0], l[1]) == 1) {
					grid[l[0] - 1][l[1]] = grid[l[0]][l[1]] % 50;
					return;
				}
			} else if (count <= 8) {
				// Two to eight pieces: the second in scan order is rewritten to the first one's
				// kind, a big block becoming four plain cells of that kind.
				int[] u = (int[]) remaining.elementAt(0);
				int ov = grid[u[0]][u[1]];
				u = (int[]) remaining.elementAt(1);
				if (cellType(u[0], u[1]) == 1) {
					grid[u[0]][u[1]] = ov % 50;
					grid[u[0]][u[1] + 1] = grid[u[0]][u[1]];
					grid[u[0] + 1][u[1]] = grid[u[0]][u[1]];
					grid[u[0] + 1][u[1] + 1] = grid[u[0]][u[1]];
					return;
				}
				grid[u[0]][u[1]] = ov % 50;
			}
			return;
		}
		// Otherwise filled cells in the window are counted, stopping once 14 are found, and fewer
		// than 12 raises another row.
		int count = 0;
		for (int j = this.visibleRows - 1; j >= 0; j--) {
			for (int i = 0; i < this.columns; i++) {
				int k;
				if ((k = bottom - (this.visibleRows - 1 - j)) >= 0
						&& this.isFilled(k, i)
						&& (++count) > 13) {
					return;
				}
			}
		}
		if (count < 12) {
			this.scrollUp();
		}
	}

	// 整体上移一行(遇到大块时多移)
	private void scrollUp() {
		// Raises one row, or two when a big block's top-left enters with the first row so its
		// lower half is shown too; a big block starting in the second added row is split into
		// plain pieces, since its lower half would still be hidden.
		int bRow = lastRowIndex() + 1;
		int addCount = 1;
		if (bRow < rows - 1) {
			boolean more = true;
			while (more) {
				boolean found = false;
				for (int x = 0; x < this.columns - 1; x++) {
					if (cellType(bRow, x) == 1) {
						found = true;
						if (addCount >= 2) {
							more = false;
							found = false;
							this.markBlock(bRow, x);
						}
					}
				}
				if (found) {
					addCount++;
					bRow++;
					if (bRow < rows - 1) {
						continue;
					}
				}
				more = false;
			}
		}

		this.scrollRow += addCount * scrollStep;
		// The board is shifted down by the raised distance, and tickTimers eases it back so the
		// rows appear to slide up.
		this.offsetY = addCount * scrollStep * cellHeight;
		this.cursorRow -= addCount * scrollStep;

		if (this.cursorRow < 0)
			this.cursorRow = 0;
		this.lastRaiseTime = System.currentTimeMillis();

		boolean death = false;
		// If a filled cell was pushed above the view the raise is undone, the board jolts up a
		// third of a cell and the game is over.
		if (this.scrollRow > 0) {
			for (int x = 0; x < this.columns; x++) {
				if (this.isFilled(this.scrollRow - 1, x)) {
					this.gameState = 6;
					death = true;
					break;
				}
			}
		}

		if (death) {
			this.scrollRow -= addCount * scrollStep;
			this.offsetY = -cellHeight / 3;
			this.cursorRow += addCount * scrollStep;
			this.lastRaiseTime = 0L;
			return;
		}
		// Starts the blink warning when cells reach the top two view rows.
		if (this.warningTicks == 0 && this.hasCellsNearTop()) {
			this.warningTicks = 1;
			System.out.println("\u8b66\u544a/\u6709\u5371\u9669\u4e86.....................");
		}
	}

	/**
	 * True when either of the top two view rows holds a positive code.
	 */
	private boolean hasCellsNearTop() {
		int k;
		for (int r = 0; r < 2; r++)
			if ((k = this.scrollRow + r) >= 0) {
				for (int i = 0; i < this.columns; i++)
					if (this.grid[k][i] > 0)
						return true;
			}
		return false;
	}

	/**
	 * Marks filled neighbours of the cell at view (i, j), grid (Y, X), in visitMap and recurses
	 * up, down and left, while rightward steps loop instead; tops is the lowest grid row allowed.
	 * The caller marks the starting cell.
	 */
	private void floodVisit(byte i, byte j, byte Y, byte X, byte tops) {
		boolean breaked1;
		boolean breaked2;
		boolean breaked3;
		boolean breaked4;
		do {
			breaked1 = breaked2 = breaked3 = breaked4 = false;
			if (Y > 0 && isFilled(Y - 1, X) && i > 0
					&& visitMap[i - 1][j] != 1) {
				visitMap[i - 1][j] = 1;
			} else {
				breaked1 = true;
			}
			if (Y < tops && isFilled(Y + 1, X) && i < (visibleRows - 1)
					&& visitMap[i + 1][j] != 1) {
				visitMap[i + 1][j] = 1;
			} else {
				breaked2 = true;
			}
			if (X > 0 && isFilled(Y, X - 1) && j > 0
					&& visitMap[i][j - 1] != 1) {
				visitMap[i][j - 1] = 1;
			} else {
				breaked3 = true;
			}
			if (X < this.columns - 1 && isFilled(Y, X + 1) && j < columns - 1
					&& visitMap[i][j + 1] != 1) {
				visitMap[i][j + 1] = 1;
			} else {
				breaked4 = true;
			}
			if (!breaked1) {
				floodVisit((byte) (i - 1), j, (byte) (Y - 1), X, tops);
			}
			if (!breaked2) {
				floodVisit((byte) (i + 1), j, (byte) (Y + 1), X, tops);
			}
			if (!breaked3) {
				floodVisit(i, (byte) (j - 1), Y, (byte) (X - 1), tops);
			}
			// 向右的方向用循环代替递归
			if (breaked4) {
				return;
			}
			j++;
			X++;
		} while (true);
	}

	/**
	 * Plain pieces, any big-block part, bombs and ice count as filled; cleared (negative) and
	 * empty cells do not. The row must be in range because grid is indexed directly.
	 */
	public boolean isFilled(int row, int column) {
		return ((grid[row][column] > 0 && grid[row][column] < 9)
				|| cellType(row, column) != 0 || grid[row][column] == 98 || grid[row][column] == 99);// 99==冰冻
		// 98==爆破
	}

	/**
	 * Only plain pieces 1–8.
	 */
	public boolean isSimple(int row, int column) {
		return ((grid[row][column] > 0 && grid[row][column] < 9));
	}

	/**
	 * Stops the music and switches the canvas to the stage menu states.
	 */
	public static void goToMenu() {
		MainCanvas.engine.playMusic(false);
		GameMID.canvas.subState = 10;
		GameMID.canvas.state = 12;
	}

	/**
	 * Applies one key during play. Moving the cursor while a chain is live also selects the new
	 * cell, so a combo can be continued by moving alone; pendingKey is cleared at the end.
	 */
	private void handleKey(int keyCode) {
		switch (keyCode) {
		// Prints the grid and the selection and link lists to the console.
		case -7:
			System.out.println("----------------------------------------------");
			for (int i = 0; i < grid.length; i++) {
				System.out.print("},");
				System.out.println("");
				System.out.print("{");
				for (int j = 0; j < grid[i].length; j++) {
					System.out.print(",");
					for (int t = 0; t < (4 - String.valueOf(grid[i][j])
							.length()); t++) {
						System.out.print(" ");
					}
					System.out.print(grid[i][j]);
				}
			}
			System.out.println("");
			System.out.println("selectData\u5269\u4f59:");
			for (int i = 0; i < this.selectedCells.size(); i++) {
				int[] datx = (int[]) selectedCells.elementAt(i);
				System.out.print("\u7b2c" + i + "\u4e2a(" + datx[0] + ":" + datx[1]
						+ ")   ");
			}
			System.out.println();
			System.out.println("lindData\u5269\u4f59:");
			for (int i = 0; i < linkLines.size(); i++) {
				int[][] datr = (int[][]) linkLines.elementAt(i);
				System.out.print("\u7b2c" + i + "\u4e2a("
						+ (datr[datr.length - 1][0]) + ":"
						+ (datr[datr.length - 1][1]) + ")   ");
			}
			System.out.println();
			break;
		case -6:
			// Soft key: depending on the engine's animation state it advances that animation or
			// opens the pause menu and stops music.
			if (MainCanvas.engine.animState == 4) {
				MainCanvas.engine.setAnimState(8);
				break;
			}
			if (MainCanvas.engine.animState == 5) {
				MainCanvas.engine.setAnimState(6);
				break;
			}
			gameState = 3;
			pauseStart = System.currentTimeMillis();
			MainCanvas.engine.setAnimState(7);
			MainCanvas.engine.playMusic(false);
			break;
		case -5:
		case GameCanvas.KEY_NUM5:
			// A new pick made after a chain starts from scratch.
			if (selectedCells.size() > 0) {
				this.selRow = -1;
				this.selCol = -1;
				selectedCells.removeAllElements();
			}
			selectCell();
			break;
		case -4: // VK_RIGHT
		case GameCanvas.KEY_NUM6: {
			int[] newPos;
			// Tries the next selectable cell to the right in this row, then later columns wrapping
			// to 0, each searched upward and then downward; if none is found the cursor stays.
			cursorCol++;
			if ((newPos = findNextCell(cursorCol, this.scrollRow
					+ cursorRow, cursorCol - 1)) != null) {
				cursorRow = newPos[0] - this.scrollRow;
				cursorCol = newPos[1];
			} else {
				cursorCol--;
			}
			moveCursor(this.scrollRow, cursorRow, cursorCol, GameCanvas.KEY_NUM6);
			if (selRow != -1 && selectedCells.size() != 0) {// 连击中
				selectCell();
			}
			break;
		}
		case -3: // VK_LEFT
		case GameCanvas.KEY_NUM4: {
			int[] newPos;
			cursorCol--;
			if ((newPos = findPrevCell(cursorCol, this.scrollRow
					+ cursorRow, cursorCol + 1)) != null) {
				cursorRow = newPos[0] - this.scrollRow;
				cursorCol = newPos[1];
			} else {
				cursorCol++;
			}
			moveCursor(this.scrollRow, cursorRow, cursorCol, GameCanvas.KEY_NUM4);
			if (selRow != -1 && selectedCells.size() != 0) {// 连击中
				selectCell();
			}
			break;
		}
		case -2:
		case GameCanvas.KEY_NUM8: {
			// Down: nearest selectable cell below in this column within the view; on a big block's
			// lower part the cursor shifts right and retries; otherwise it jumps to the nearest
			// selectable cell in the next row, the right one on a tie (column 3, left 1, right 4
			// gives 4).
			int row;
			if ((row = scanRow(cursorRow + this.scrollRow,
					cursorCol, lastRowIndex(), scrollRow, 1)) != -1) {
				cursorRow = row - this.scrollRow;
				moveCursor(this.scrollRow, cursorRow, cursorCol, GameCanvas.KEY_NUM8);
			} else if (this.cellType(cursorRow + this.scrollRow, cursorCol) == 3) {
				cursorCol++;
				handleKey(keyCode);
			} else if (cursorRow + this.scrollRow < lastRowIndex()) {
				int left = this.findCell(cursorRow + this.scrollRow + 1,
						cursorCol, -1);
				int right = this.findCell(cursorRow + this.scrollRow + 1,
						cursorCol, 1);
				if (left != -1 || right != -1) {
					if (left != -1 && right == -1) {
						cursorRow++;
						cursorCol = left;
					} else if (left == -1 && right != -1) {
						cursorRow++;
						cursorCol = right;
					} else {
						cursorRow++;
						if ((right - cursorCol) > (cursorCol - left)) {
							cursorCol = left;
						} else {
							cursorCol = right;
						}
					}
				}
			}
			if (selRow != -1 && selectedCells.size() != 0) {// 连击中
				selectCell();
			}
			break;
		}
		case -1: // up
		case GameCanvas.KEY_NUM2: {
			int x;
			// When the view starts above the map the upward search stops at grid row 0.
			if (this.scrollRow < 0)
				x = scanRow(cursorRow + this.scrollRow,
						cursorCol, lastRowIndex(), 0, -1);// 这是只能从原点0处扫描了
			else
				x = scanRow(cursorRow + this.scrollRow,
						cursorCol, lastRowIndex(), scrollRow, -1);
			System.out.println("\u4e0aselect:" + x);

			if (x != -1) {
				cursorRow = x - this.scrollRow;
			} else if (this.cellType(cursorRow + this.scrollRow, cursorCol) == 1) {
				if (cursorRow + this.scrollRow != 0) {
					cursorCol++;
					handleKey(keyCode);
				}
			} else if (cursorRow + this.scrollRow != 0) {
				int left = this.findCell(cursorRow + this.scrollRow - 1,
						cursorCol, -1);
				int right = this.findCell(cursorRow + this.scrollRow - 1,
						cursorCol, 1);
				if (left != -1 || right != -1) {
					if (left != -1 && right == -1) {
						cursorRow--;
						cursorCol = left;
					} else if (left == -1 && right != -1) {
						cursorRow--;
						cursorCol = right;
					} else {
						cursorRow--;
						if ((right - cursorCol) > (cursorCol - left)) {
							cursorCol = left;
						} else {
							cursorCol = right;
						}
					}
				}
			}
			moveCursor(this.scrollRow, cursorRow, cursorCol, GameCanvas.KEY_NUM2);
			if (selRow != -1 && selectedCells.size() != 0) {// 连击中
				selectCell();
			}
			break;
		}
		default:
			break;
		}
		this.pendingKey = 1000;
	}

	/**
	 * During play keys are only queued for update; other states handle them here at once.
	 */
	public void onKeyPressed(int keyCode) {
		this.lastInputTime = System.currentTimeMillis();
		if (this.gameState == 0) {
			this.pendingKey = keyCode;
			return;
		}
		if (this.gameState != 6 && this.gameState != 5) {
			if (this.gameState == 3) {
				switch (keyCode) {
				case -6: {
					this.lastInputTime = System.currentTimeMillis();
					// Resuming shifts every running timestamp by the pause length so no timer
					// counts paused time; bomb times are replaced in place because Long objects
					// cannot change.
					long elapsed = this.lastInputTime - this.pauseStart;
					if (this.pauseStart == 0L)
						elapsed = 0L;
					if (this.lastMoveTime != 0L) {
						this.lastMoveTime += elapsed;
					}
					if (this.lastRaiseTime != 0L) {
						this.lastRaiseTime += elapsed;
					}
					if (this.lastSelectTime != 0L) {
						this.lastSelectTime += elapsed;
					}
					if (this.lastBubbleTime != 0L) {
						this.lastBubbleTime += elapsed;
					}
					if (this.flashStart != 0L) {
						this.flashStart += elapsed;
					}
					this.levelStart += elapsed;
					if (whale != null)
						whale.startTime += elapsed;
					for (int i = 0; i < this.bubbles.size() / 2; i++) {
						Long bub = (Long) this.bubbles.elementAt(i * 2);
						Long bub2 = new Long(bub.longValue() + elapsed);
						this.bubbles.removeElementAt(i * 2);
						this.bubbles.insertElementAt(bub2, i * 2);
					}
					this.gameState = 0;
					MainCanvas.engine.playMusic(true);
					break;
				}
				case -5:
				case GameCanvas.KEY_NUM5:
					// Item 0 restarts, items 1 and 2 leave for other engine screens, item 3
					// returns to the stage menu.
					switch (menuIndex) {
					case 0:
						reset();
						return;
					case 1:
						levelDone = true;
						MainCanvas.engine.savedVolume = MainCanvas.engine.volumeLevel;
						MainCanvas.engine.loadRes(4);
						GameMID.canvas.state = 0;
						MainCanvas.engine.state = 2;
						return;
					case 2:
						levelDone = true;
						GameTexts texts = new GameTexts();
						MainCanvas.engine.dragSlider = new ScrollText(
								texts.helpText,
								MainCanvas.engine.dialogX + (Config.textMargin >> 1),
								MainCanvas.engine.dialogY + (Config.textMargin >> 1),
								MainCanvas.engine.dialogImage.getWidth()
										- Config.textMargin,
								MainCanvas.engine.dialogImage.getHeight()
										- Config.textMargin,
								MenuScreen.menuFont);
						GameMID.canvas.state = 0;
						MainCanvas.engine.state = 3;
						return;
					case 3:
						goToMenu();
						break;
					default:
						break;
					}
					return;
				case -2:
				case GameCanvas.KEY_NUM8:
					// Menu selection wraps between 0 and 3.
					this.menuIndex++;
					if (menuIndex > 3) {
						this.menuIndex = 0;
						return;
					}
					break;
				case -1:
				case GameCanvas.KEY_NUM2:
					this.menuIndex--;
					if (menuIndex < 0) {
						this.menuIndex = 3;
						return;
					}
					break;
				default:
					break;
				}
			}
			return;
		}
		// On the end screens -7 goes to the next level after a win (or to the menu past the last
		// stage) and replays after game over, -6 returns to the menu, and any other key skips the
		// tally.
		switch (keyCode) {
		case -7:
			if (this.gameState == 5) {
				this.levelIndex++;
				levelText = String.valueOf(this.levelIndex);
				if (this.levelIndex > this.stageMenu.stageCount) {
					goToMenu();
					return;
				}
			}
			reset();
			return;
		case -6:
			goToMenu();
			return;
		default:
			this.tallyPending = true;
			return;
		}
	}

	// 光标落在大块的非左上部分时, 移到左上或继续移动
	private void moveCursor(int topRow, int row, int column, int keyCode) {
		// Keeps the cursor on big blocks' top-left: landing on the right part while moving right,
		// or the lower part while moving down, keeps moving; other cases snap to the top-left.
		// Touch passes 0, so it always snaps.
		int label;
		if ((label = this.cellType(row + topRow, column)) != 0) {
			switch (label) {
			case 2:
				if (keyCode == GameCanvas.KEY_NUM6) {
					handleKey(keyCode);
					return;
				}
				cursorCol = column - 1;
				return;
			case 3:
				if (keyCode == GameCanvas.KEY_NUM8) {
					handleKey(keyCode);
					return;
				}
				cursorRow = row - 1;
				return;
			case 4:
				cursorRow = row - 1;
				cursorCol = column - 1;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 在同一行中按方向查找，如果没有则返回-1<br>
	 * 返回离自己最近的那个<br>
	 **/
	public int findCell(int row, // 绝对位置
			int column, int step) {
		// Nearest selectable column (plain or any big-block part) from column+step onward in
		// step's direction, or -1; column itself is not checked. With seven columns, column 2 and
		// step 1 checks 3 to 6.
		int result = 0;
		int start;
		if ((start = column + step) >= 0 && start < this.columns) {
			if (step == 1) {
				for (int i = 0; i < (this.columns - start); i++) {
					if ((this.isSimple(row, start + i) || this.cellType(
							row, start + i) != 0)) {
						result = i + start;
						break;
					} else if ((i + 1) == (this.columns - start)) {
						result = -1;
					}
				}
			} else {
				for (int h = 0; h < (start + 1); h++) {
					if ((this.isSimple(row, start - h) || this.cellType(
							row, start - h) != 0)) {
						result = start - h;
						break;
					} else if ((h + 1) == (start + 1)) {
						result = -1;
					}
				}
			}
		} else {
			result = -1;
		}
		return result;
	}

	// 返回一个 int[]{行,列}
	public int[] findPrevCell(int column, int row, int fromColumn) {
		// Tries this row leftward first; then columns from column downward, wrapping past 0 to the
		// last, each searched from row up to max(scrollRow, 0) and then below row down to the last
		// shown row. Returns {grid row, column} or null.
		int w;
		if ((w = this.findCell(row, fromColumn, -1)) != -1) {
			return new int[] { row, w };
		} else {
			int n, z, m;
			int x;
			if ((x = this.scrollRow) < 0)
				x = 0;
			int t = this.lastRowIndex();
			for (n = 0; n < this.columns; n++) {
				int y;
				if ((y = column - n) < 0) {
					y = this.columns + y;
				}
				for (z = 0; z < (row - x + 1); z++) {
					if ((this.isSimple(row - z, y) || this.cellType(row
							- z, y) != 0)) {
						return new int[] { row - z, y };
					}
				}
				for (m = 0; m < (t - row); m++) {
					if ((this.isSimple(row + m + 1, y) || this.cellType(
							row + m + 1, y) != 0)) {
						return new int[] { row + m + 1, y };
					}
				}
			}
		}
		return null;
	}

	// 返回一个 int[]{行,列}
	public int[] findNextCell(int column, int row, int fromColumn) {
		// Mirror of findPrevCell, wrapping past the last column to 0.
		int w;
		if ((w = this.findCell(row, fromColumn, 1)) != -1) {
			return new int[] { row, w };
		} else {
			int n, z, m;
			int x;
			if ((x = this.scrollRow) < 0)
				x = 0;
			int t = this.lastRowIndex();
			for (n = 0; n < this.columns; n++) {
				int y;
				if ((y = column + n) >= this.columns) {
					y = y - this.columns;
				}
				for (z = 0; z < (row - x + 1); z++) {
					if (this.isSimple(row - z, y)
							|| this.cellType(row - z, y) != 0) {
						return new int[] { row - z, y };
					}
				}
				for (m = 0; m < (t - row); m++) {
					if (this.isSimple(row + m + 1, y)
							|| this.cellType(row + m + 1, y) != 0) {
						return new int[] { row + m + 1, y };
					}
				}
			}
		}
		return null;
	}

	// 在同一列中按方向查找行, 仅在上下移动中使用
	public int scanRow(int row, int column, int maxRow, int minRow, int step) {
		// Returns the nearest selectable row strictly past row in step's direction, within
		// minRow..maxRow, or -1.
		int n;
		if ((n = row + step) > maxRow || n < minRow) {
			return -1;
		}
		if (step == 1) {
			for (int i = 0; i < (maxRow - n + 1); i++) {
				if (this.isSimple(n + i, column)
						|| this.cellType(n + i, column) != 0) {
					return n + i;
				} else if ((i + 1) == (maxRow - n + 1)) {
					return -1;
				}
			}
		} else {
			for (int h = 0; h < (n - minRow + 1); h++) {
				if (this.isSimple(n - h, column)
						|| this.cellType(n - h, column) != 0) {
					return n - h;
				} else if ((h + 1) == (n - minRow + 1)) {
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Three cases: no pick yet, one pick with no chain, or a chain in progress.
	 */
	private void selectCell() {
		int row;
		if ((row = this.scrollRow + cursorRow) >= 0 && row < this.rows) {
			if (selRow == -1) {
				// 第一次
				if (this.isSimple(row, cursorCol)
						|| this.cellType(row, cursorCol) == 1) {
					// The first pick must be a plain piece or a big block's top-left.
					selRow = row;
					selCol = cursorCol;
					moveScore = 0;
					return;
				}
			} else if (selectedCells.size() == 0) {
				// 第二次
				if ((this.isSimple(row, cursorCol) || this.cellType(row,
						cursorCol) == 1)
						&& (selRow != row || selCol != cursorCol)) {
					// A different selectable second pick that canLink joins to the first clears
					// both cells.
					if (this.canLink(selRow, selCol, row, cursorCol, true)) {
						// Score falls with frames since the last pair: budget 1200 and 300 idle
						// frames give 75; minimum 10, and a big block adds a tenth (75 becomes
						// 82).
						moveScore = (timeBudget - idleTicks) * 100
								/ timeBudget;
						if (moveScore < 10)
							moveScore = 10;
						if (this.cellType(selRow, selCol) == 1) {
							int t = -this.grid[selRow][selCol];
							// Setting 50 and splitting empties all four cells, then the top-left
							// gets the negated code so drawCell runs its clear.
							this.grid[selRow][selCol] = 50;
							this.markBlock(selRow, selCol);
							this.grid[selRow][selCol] = t;
							moveScore += (moveScore / 10);
							this.addPopupScore(
									gridX + (selCol * cellWidth),
									gridY
											+ ((selRow - this.scrollRow) * cellHeight),
									moveScore);
						} else {
							this.grid[selRow][selCol] = -this.grid[selRow][selCol];
							this.addPopupScore(
									gridX + (selCol * cellWidth),
									gridY
											+ ((selRow - this.scrollRow) * cellHeight),
									moveScore);
						}
						if (this.cellType(row, cursorCol) == 1) {
							int t = -this.grid[row][cursorCol];
							this.grid[row][cursorCol] = 50;
							this.markBlock(row, cursorCol);
							this.grid[row][cursorCol] = t;
							moveScore += (moveScore / 10);
							this.addPopupScore(gridX + (cursorCol * cellWidth),
									gridY + (cursorRow * cellHeight),
									moveScore);
						} else {
							this.grid[row][cursorCol] = -this.grid[row][cursorCol];
							this.addPopupScore(gridX + (cursorCol * cellWidth),
									gridY + (cursorRow * cellHeight),
									moveScore);
						}
						// Resets the idle count and opens the combo window.
						idleTicks = 0;
						comboStreak = 0;
						lastMoveTime = System.currentTimeMillis();
						lastSelectTime = System.currentTimeMillis();
						dropRows();
						return;
					}
					// A second pick that cannot be linked becomes the new first pick.
					selRow = row;
					selCol = cursorCol;
					return;
				}
				// Picking the same cell again cancels the pick.
				if (selRow == row && selCol == cursorCol) {
					selRow = -1;
					selCol = -1;
					return;
				}
			} else if ((System.currentTimeMillis() - lastMoveTime) < timeLimit * 100
					&& (this.isSimple(row, cursorCol) || this.cellType(
							row, cursorCol) == 1)) {
				// 连击
				for (int a = selectedCells.size() - 1; a >= 0; a--) {
					// Chain: within the combo window a new cell that links to any chained cell,
					// newest first, is cleared on its own; its score grows by a tenth (a fiftieth
					// for big blocks) up to 2000.
					int[] pt = (int[]) selectedCells.elementAt(a);
					if (this.canLink(pt[0], pt[1], row, cursorCol, false)) {
						// Kind of the new cell, used as the target kind if this starts a super
						// combo.
						int n = this.grid[row][cursorCol] % 50;
						if (this.cellType(row, cursorCol) == 1) {
							int p = -this.grid[row][cursorCol];
							this.grid[row][cursorCol] = 50;
							this.markBlock(row, cursorCol);
							this.grid[row][cursorCol] = p;
							moveScore += (moveScore / 50);
							if (moveScore >= 2000)
								moveScore = 2000;
							this.addPopupScore(gridX + (cursorCol * cellWidth),
									gridY + (cursorRow * cellHeight),
									moveScore);
						} else {
							moveScore += (moveScore / 10);
							if (moveScore >= 2000)
								moveScore = 2000;
							this.grid[row][cursorCol] = -this.grid[row][cursorCol];
							this.addPopupScore(gridX + (cursorCol * cellWidth),
									gridY + (cursorRow * cellHeight),
									moveScore);
						}
						this.comboStreak++;
						this.lastMoveTime = System.currentTimeMillis();
						this.flashX = gridX + cellWidth * cursorCol;
						this.flashY = gridY + cellHeight * cursorRow;
						this.comboFlashStep = 1;
						this.flashOffset = 0;
						this.flashGravity = 2;
						// Start speed is the square root of (2*gravity*cellHeight) << 2, e.g. 512
						// gives 22 for 32-pixel cells.
						this.flashSpeed = (int) Math
								.sqrt(2 * this.flashGravity * this.cellHeight << 2);

						if (this.lastSelectTime == 0L)
							this.lastSelectTime = System.currentTimeMillis();
						this.comboText = String.valueOf(this.comboStreak);
						this.idleTicks = 0;
						this.dropRows();
						// The fourth chained cell starts a super combo when none is running; the
						// second places an ice piece.
						if (this.flashStart == 0L && this.comboStreak >= 4) {
							this.saveOrRestore(true, n);
							return;
						}
						if (this.comboStreak == 2) {
							spawnBonus(99);// 添加冰冻
							return;
						}
						return;
					}
				}
				return;
			}
		}
	}

	// 大块需要逐个格子尝试连线
	private boolean canLink(int row1, int column1, int row2, int column2,
			boolean highlight) {
		// A big block is tried cell by cell against the other end, and the first success records
		// its path. With highlight false the first cell is already cleared, so its code is
		// recovered from the negative value with % 100.
		int l1 = this.grid[row1][column1];
		if (!highlight && l1 < 0)
			l1 = -l1 % 100;
		if (type(l1) == 1 && this.cellType(row2, column2) == 0) {
			return this.tryLink(row1, column1, row2, column2, highlight) ? true
					: this.tryLink(row1, column1 + 1, row2, column2, highlight) ? true
					: this.tryLink(row1 + 1, column1, row2, column2, highlight) ? true
					: this.tryLink(row1 + 1, column1 + 1, row2, column2, highlight);
		} else if (type(l1) == 0
				&& this.cellType(row2, column2) == 1) {
			return this.tryLink(row1, column1, row2, column2, highlight) ? true
					: this.tryLink(row1, column1, row2, column2 + 1, highlight) ? true
					: this.tryLink(row1, column1, row2 + 1, column2, highlight) ? true
					: this.tryLink(row1, column1, row2 + 1, column2 + 1, highlight);
		} else if (type(l1) == 1
				&& this.cellType(row2, column2) == 1) {
			return this.tryLink(row1, column1, row2, column2, highlight) ? true
					: this.tryLink(row1, column1, row2, column2 + 1, highlight) ? true
					: this.tryLink(row1, column1, row2 + 1, column2, highlight) ? true
					: this.tryLink(row1, column1, row2 + 1, column2 + 1, highlight) ? true
					: this.tryLink(row1, column1 + 1, row2, column2, highlight) ? true
					: this.tryLink(row1, column1 + 1, row2, column2 + 1, highlight) ? true
					: this.tryLink(row1, column1 + 1, row2 + 1, column2, highlight) ? true
					: this.tryLink(row1, column1 + 1, row2 + 1, column2 + 1, highlight) ? true
					: this.tryLink(row1 + 1, column1, row2, column2, highlight) ? true
					: this.tryLink(row1 + 1, column1, row2, column2 + 1, highlight) ? true
					: this.tryLink(row1 + 1, column1, row2 + 1, column2, highlight) ? true
					: this.tryLink(row1 + 1, column1, row2 + 1, column2 + 1, highlight) ? true
					: this.tryLink(row1 + 1, column1 + 1, row2, column2, highlight) ? true
					: this.tryLink(row1 + 1, column1 + 1, row2, column2 + 1, highlight) ? true
					: this.tryLink(row1 + 1, column1 + 1, row2 + 1, column2, highlight) ? true
					: this.tryLink(row1 + 1, column1 + 1, row2 + 1, column2 + 1, highlight);
		} else if (type(l1) == 0
				&& this.cellType(row2, column2) == 0) {
			return this.tryLink(row1, column1, row2, column2, highlight);
		} else {
			System.out.println("\u51fa\u73b0\u8fd9\u53e5.\u8bf4\u660e\u5224\u65ad\u662f\u5426\u8fde\u51fb \u8bb0\u5f55\u662f2028\u884c...\u6709\u51fa\u73b0\u9009\u4e2d\u65e0\u662f\u732a\u811a\u7684\u4e86..\u68c0\u67e5\u95ee\u9898..\u60b2\u5267\u4e86\u5509...");
		}
		return false;
	}

	// 超级连击: 保存并把可见元素统一成同一种; 结束时恢复
	private void saveOrRestore(boolean save, int targetValue) {
		// Save copies rows from max(scrollRow, 0) to the last shown row and sets every selectable
		// cell there to targetValue, turning the view into one plain kind and breaking big blocks.
		// Restore returns saved values only to cells that are still plain; a big-block part gets
		// its big code back when isLeftUpperCorner finds the other three cells of its block
		// occupied, else its plain kind. Cells cleared in between stay cleared.
		if (save) {
			int bottom = lastRowIndex();
			if (this.scrollRow < 0) {
				this.savedTop = 0;
				this.savedGrid = new int[(bottom + 1)][this.columns];
			} else {
				this.savedTop = this.scrollRow;
				this.savedGrid = new int[(bottom - this.savedTop + 1)][this.columns];
			}
			for (int row = 0; row < this.savedGrid.length; ++row) {
				for (int column = 0; column < this.savedGrid[row].length; ++column) {
					// Cells that are not selectable are saved as 0 and left as they are.
					if (!this.isSimple(savedTop + row, column)
							&& this.cellType(savedTop + row, column) == 0) {
						this.savedGrid[row][column] = 0;
					} else {
						this.savedGrid[row][column] = this.grid[savedTop
								+ row][column];
						this.grid[savedTop + row][column] = targetValue;
					}
				}
			}
			this.flashStart = System.currentTimeMillis();
			return;
		}
		for (int row = 0; row < this.savedGrid.length; ++row) {
			for (int column = 0; column < this.savedGrid[row].length; ++column) {
				if (this.isSimple(savedTop + row, column)) {
					int t;
					switch (t = type(this.savedGrid[row][column])) {
					case 0:
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						if (!this.isLeftUpperCorner(savedTop + row, column, t)) {
							this.grid[savedTop + row][column] = this.savedGrid[row][column] % 50;
							continue;
						}
						break;
					default:
						continue;
					}
					this.grid[savedTop + row][column] = this.savedGrid[row][column];
				}
			}
		}
		this.savedGrid = null;
	}

	/**
	 * For a given part type, checks that the other three cells of its 2x2 block hold positive
	 * codes; e.g. type 4 looks left, up and up-left.
	 */
	public boolean isLeftUpperCorner(int row, int column, int type) {
		if (type == 1) {
			if (this.grid[row][column + 1] > 0 && this.grid[row + 1][column + 1] > 0
					&& this.grid[row + 1][column] > 0)
				return true;
		} else if (type == 2) {
			if (this.grid[row][column - 1] > 0 && this.grid[row + 1][column - 1] > 0
					&& this.grid[row + 1][column] > 0)
				return true;
		} else if (type == 3) {
			if (this.grid[row][column + 1] > 0 && this.grid[row - 1][column + 1] > 0
					&& this.grid[row - 1][column] > 0)
				return true;
		} else if (type == 4 && this.grid[row][column - 1] > 0
				&& this.grid[row - 1][column - 1] > 0
				&& this.grid[row - 1][column] > 0) {
			return true;
		}
		return false;
	}

	// 判断两格能否以不超过两个拐点的路径相连
	private boolean tryLink(int row1, int column1, int row2, int column2,
			boolean highlight) {
		// Both cells must share a kind by code % 50, with the first cell's code negated when
		// highlight is false. Tries a straight line, then one turn at corner (r1, c2) or (r2, c1),
		// then two turns through a row above or below or a column left or right, scanning outward
		// until blocked; paths may pass one step outside the board. On success lastLink holds the
		// path and recordLink stores it.
		if (highlight && grid[row1][column1] % 50 != grid[row2][column2] % 50)
			return false;
		if (!highlight
				&& -grid[row1][column1] % 50 != grid[row2][column2] % 50)
			return false;
		if (column1 == column2 && isRowClear(row1, row2, column1)) {
			this.lastLink = new int[][] { { row1, column1, 0 },
					{ row2, column2 } };
			recordLink(row1, column1, row2, column2, highlight);
			return true;
		}
		if (row1 == row2 && isColumnClear(row1, column1, column2)) {
			this.lastLink = new int[][] { { row1, column1, 0 },
					{ row2, column2 } };
			recordLink(row1, column1, row2, column2, highlight);
			return true;
		}

		// 一个拐点
		int r1 = row1;
		int c1 = column1;
		int r2 = row2;
		int c2 = column2;
		boolean found = false;
		if (r1 != r2 || c1 != c2) {
			// Ends are ordered so r1 is the upper one; swap records the exchange so the path is
			// still written from the first cell.
			int swap = -1;
			if (r1 > r2) {
				int t = r1;
				r1 = r2;
				r2 = t;
				swap = c1;
				c1 = c2;
				c2 = swap;
			}
			if (this.grid[r1][c2] == 0 && this.isColumnClear(r1, c1, c2)
					&& this.isRowClear(r1, r2, c2)) {
				if (swap == -1) {
					this.lastLink = new int[][] { { r1, c1, 0 }, { r1, c2 },
							{ r2, c2 } };
				} else {
					this.lastLink = new int[][] { { r2, c2, 0 }, { r1, c2 },
							{ r1, c1 } };
				}
				found = true;
			} else if (this.grid[r2][c1] == 0
					&& this.isColumnClear(r2, c1, c2)
					&& this.isRowClear(r1, r2, c1)) {
				if (swap == -1) {
					this.lastLink = new int[][] { { r1, c1, 0 }, { r2, c1 },
							{ r2, c2 } };
				} else {
					this.lastLink = new int[][] { { r2, c2, 0 }, { r2, c1 },
							{ r1, c1 } };
				}
				found = true;
			}
		}
		if (found) {
			this.recordLink(row1, column1, row2, column2, highlight);
			return true;
		}

		// 两个拐点
		r1 = row1;
		c1 = column1;
		r2 = row2;
		c2 = column2;
		int swapped = -1;
		if (r1 > r2) {
			int t = r1;
			r1 = r2;
			r2 = t;
			swapped = c1;
			c1 = c2;
			c2 = swapped;
		}
		int maxRow = lastRowIndex();
		// Rows above r1 are scanned upward; row -1, above the board, also needs column c2 clear
		// from row 0 down to r2.
		search: {
			if (c1 != c2) {
				// 上方
				for (int r = r1 - 1; r >= -1; r--) {
					if (r == -1) {
						if (r1 == r2 || this.grid[0][c2] == 0
								&& this.isRowClear(0, r2, c2)) {
							if (swapped == -1) {
								this.lastLink = new int[][] { { r1, c1, 0 },
										{ -1, c1 }, { -1, c2 }, { r2, c2 } };
							} else {
								this.lastLink = new int[][] { { r2, c2, 0 },
										{ -1, c2 }, { -1, c1 }, { r1, c1 } };
							}
							found = true;
							break search;
						}
					} else {
						if (this.grid[r][c1] != 0 || this.grid[r][c2] != 0
								|| !this.isRowClear(r1, r, c1)
								|| !this.isRowClear(r2, r, c2)) {
							break;
						}
						if (this.isColumnClear(r, c1, c2)) {
							if (swapped == -1) {
								this.lastLink = new int[][] { { r1, c1, 0 },
										{ r, c1 }, { r, c2 }, { r2, c2 } };
							} else {
								this.lastLink = new int[][] { { r2, c2, 0 },
										{ r, c2 }, { r, c1 }, { r1, c1 } };
							}
							found = true;
							break search;
						}
					}
				}
				// 下方
				for (int r = r1 + 1; r <= maxRow + 1; r++) {
					// Rows below are scanned downward; maxRow+1 counts as outside the board only
					// when the map's last row is shown.
					if (r != r2) {
						if (r == maxRow + 1) {
							if (maxRow + 1 >= this.rows
									&& (r1 == r2 || this.grid[maxRow][c1] == 0
											&& this.isRowClear(r1, maxRow, c1)
											&& (r2 == maxRow || this.grid[maxRow][c2] == 0
													&& this.isRowClear(r2, maxRow, c2)))) {
								if (swapped == -1) {
									this.lastLink = new int[][] { { r1, c1, 0 },
											{ maxRow + 1, c1 }, { maxRow + 1, c2 },
											{ r2, c2 } };
								} else {
									this.lastLink = new int[][] { { r2, c2, 0 },
											{ maxRow + 1, c2 }, { maxRow + 1, c1 },
											{ r1, c1 } };
								}
								found = true;
								break search;
							}
						} else if (this.grid[r][c1] == 0 && this.grid[r][c2] == 0
								&& this.isRowClear(r1, r, c1)
								&& this.isRowClear(r2, r, c2)) {
							if (this.isColumnClear(r, c1, c2)) {
								if (swapped == -1) {
									this.lastLink = new int[][] { { r1, c1, 0 },
											{ r, c1 }, { r, c2 }, { r2, c2 } };
								} else {
									this.lastLink = new int[][] { { r2, c2, 0 },
											{ r, c2 }, { r, c1 }, { r1, c1 } };
								}
								found = true;
								break search;
							}
						} else if (r > r2) {
							break;
						}
					}
				}
			}
			if (r1 != r2) {
				// 左侧
				for (int c = c1 - 1; c >= -1; c--) {
					// Columns to the left are scanned outward, with -1 meaning outside the board.
					if (c2 != c) {
						if (c == -1) {
							if (c1 == c2
									|| (c2 == 0 || this.grid[r2][0] == 0
											&& this.isColumnClear(r2, 0, c2))
									&& (c1 == 0 || this.grid[r1][0] == 0
											&& this.isColumnClear(r1, 0, c1))) {
								if (swapped == -1) {
									this.lastLink = new int[][] { { r1, c1, 0 },
											{ r1, -1 }, { r2, -1 }, { r2, c2 } };
								} else {
									this.lastLink = new int[][] { { r2, c2, 0 },
											{ r2, -1 }, { r1, -1 }, { r1, c1 } };
								}
								found = true;
								break search;
							}
						} else if (this.grid[r1][c] == 0 && this.grid[r2][c] == 0
								&& this.isColumnClear(r1, c1, c)
								&& this.isColumnClear(r2, c2, c)) {
							if (this.isRowClear(r1, r2, c)) {
								if (swapped == -1) {
									this.lastLink = new int[][] { { r1, c1, 0 },
											{ r1, c }, { r2, c }, { r2, c2 } };
								} else {
									this.lastLink = new int[][] { { r2, c2, 0 },
											{ r2, c }, { r1, c }, { r1, c1 } };
								}
								found = true;
								break search;
							}
						} else if (c < c2) {
							break;
						}
					}
				}
				// 右侧
				for (int c = c1 + 1; c <= columns; c++) {
					// Columns to the right are scanned outward, with columns meaning outside the
					// board.
					if (c2 != c) {
						if (c == columns) {
							if (c1 == c2
									|| (c2 == columns - 1 || this.grid[r2][columns - 1] == 0
											&& this.isColumnClear(r2, columns - 1, c2))
									&& (c1 == columns - 1 || this.grid[r1][columns - 1] == 0
											&& this.isColumnClear(r1, columns - 1, c1))) {
								if (swapped == -1) {
									this.lastLink = new int[][] { { r1, c1, 0 },
											{ r1, columns }, { r2, columns },
											{ r2, c2 } };
								} else {
									this.lastLink = new int[][] { { r2, c2, 0 },
											{ r2, columns }, { r1, columns },
											{ r1, c1 } };
								}
								found = true;
								break search;
							}
						} else if (this.grid[r1][c] == 0 && this.grid[r2][c] == 0
								&& this.isColumnClear(r1, c1, c)
								&& this.isColumnClear(r2, c2, c)) {
							if (this.isRowClear(r1, r2, c)) {
								if (swapped == -1) {
									this.lastLink = new int[][] { { r1, c1, 0 },
											{ r1, c }, { r2, c }, { r2, c2 } };
								} else {
									this.lastLink = new int[][] { { r2, c2, 0 },
											{ r2, c }, { r1, c }, { r1, c1 } };
								}
								found = true;
								break search;
							}
						} else if (c > c2) {
							break;
						}
					}
				}
			}
		}

		if (found) {
			this.recordLink(row1, column1, row2, column2, highlight);
			return true;
		}
		return false;
	}

	/**
	 * The path is queued for display; with highlight both ends join the selection, otherwise only
	 * the new one.
	 */
	private void recordLink(int row1, int column1, int row2, int column2,
			boolean highlight) {
		this.linkLines.addElement(this.lastLink);
		if (highlight) {
			this.addSelection(row1, column1);
		}
		this.addSelection(row2, column2);
	}

	/**
	 * Big-block parts are recorded by their top-left, with the age counter at 0.
	 */
	public void addSelection(int row, int column) {
		int n;
		if ((n = this.cellType(row, column)) == 2) {
			selectedCells.addElement(new int[] { row, column - 1, 0 });
		} else if (n == 3) {
			selectedCells.addElement(new int[] { row - 1, column, 0 });
		} else if (n == 4) {
			selectedCells.addElement(new int[] { row - 1, column - 1, 0 });
		} else {
			selectedCells.addElement(new int[] { row, column, 0 });
		}
	}

	// 判断同一列中两行之间是否通畅
	private boolean isRowClear(int row1, int row2, int column) {
		// Checks the cells strictly between two rows of one column; adjacent rows are clear and
		// equal rows count as not clear.
		if (row1 == row2) {
			System.out.println("horizon\u7684\u4e24\u4e2a\u503c\u90fd\u76f8\u7b49\u4e86:");
			return false;
		}
		int r1 = row1 < row2 ? row1 : row2;
		int r2 = row1 < row2 ? row2 : row1;
		for (int i = r1 + 1; i < r2; i++) {
			if (grid[i][column] != 0) {
				return false;
			}
		}
		return true;
	}

	// 判断同一行中两列之间是否通畅
	private boolean isColumnClear(int column, int row1, int row2) {
		// The first parameter is the row; checks the cells strictly between two columns of it,
		// with equal columns counting as not clear.
		if (row1 == row2) {
			System.out.println("vertical\u7684\u4e24\u4e2a\u503c\u90fd\u76f8\u7b49\u4e86:");
			return false;
		}
		int r1 = row1 < row2 ? row1 : row2;
		int r2 = row1 < row2 ? row2 : row1;
		for (int i = r1 + 1; i < r2; i++) {
			if (grid[column][i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * e.g. scrollRow -4 with nine visible rows gives 4; scrollRow 10 with 15 map rows gives 14.
	 */
	private int lastRowIndex() {
		int n;
		if ((n = this.scrollRow + this.visibleRows - 1) >= rows) {
			n = rows - 1;
		}
		return n;
	}

	/**
	 * Adds particleCount sparks at random spots around the cell: within two cells for a plain
	 * piece, within a cell plus a big image for a big block.
	 */
	public void spawnParticles(int x, int y, boolean big) {
		Random random = MainCanvas.engine.getRandom();
		int baseX = (x - (cellWidth >> 1));
		int baseY = (y - (cellHeight >> 1));
		if (!big) {
			int rangeX = (cellWidth << 1);
			int rangeY = (cellHeight << 1);
			for (int n = 0; n < particleCount; n++) {
				int px = baseX + random.nextInt(rangeX) - (popupWidth >> 1);
				int py = baseY + random.nextInt(rangeY) - (popupHeight >> 1);
				Cell cell = new Cell(this, px, py);
				sparkCells.addElement(cell);
			}
			return;
		}
		int rangeX = (cellWidth + bigElementWidth);
		int rangeY = (cellHeight + bigElementHeight);
		for (int n = 0; n < particleCount; n++) {
			int px = baseX + random.nextInt(rangeX) - (popupWidth >> 1);
			int py = baseY + random.nextInt(rangeY) - (popupHeight >> 1);
			Cell cell = new Cell(this, px, py);
			sparkCells.addElement(cell);
		}
	}

	/**
	 * The left soft key acts like key -6 in every state.
	 */
	public void onPointerPressed(int x, int y) {
		if (MainCanvas.engine.hitSoftLeft(x, y)) {
			onKeyPressed(-6);
			return;
		}
		switch (this.gameState) {
		case 0: {
			this.lastInputTime = System.currentTimeMillis();
			// Integer division truncates toward zero, so a tap just left of or above the grid
			// would give 0; the x >= gridX and y >= gridY tests exclude it.
			int column = (x - gridX) / cellWidth;
			int row;
			if ((row = (y - gridY) / cellHeight) >= 0
					&& x >= gridX && y >= gridY
					&& row < this.visibleRows
					&& column >= 0
					&& column < columns) {
				handleCursorTap(row, column, (byte) 1);
			}
			GameMID.canvas.pointerHeld = true;// 触摸点状态改变
			return;
		}
		case 3: {
			int menuTop = MainCanvas.engine.dialogY;
			int itemHeight = MainCanvas.engine.dialogImage.getHeight() / 6;
			int offset;
			int n;
			// Item n covers the band starting half an item below the dialog top.
			if ((offset = y - (menuTop + itemHeight / 2)) > 0 && (n = offset / itemHeight) >= 0 && n < 4) {
				this.menuIndex = n;
				this.onKeyPressed(-5);
			}
			break;
		}
		case 5:
		case 6:
			if (MainCanvas.engine.hitSoftRight(x, y)) {
				this.onKeyPressed(-7);
				return;
			}
			this.tallyPending = true;
			return;
		default:
			break;
		}
	}

	/**
	 * Acts only while the pointer is held during play, and only when the pointer enters a new
	 * cell.
	 */
	public void onPointerDragged(int x, int y) {
		if (GameMID.canvas.pointerHeld) {
			if (gameState != 0)
				return;
			this.lastInputTime = System.currentTimeMillis();
			int column = (x - gridX) / cellWidth;
			int row;
			if ((row = (y - gridY) / cellHeight) >= 0
					&& x >= gridX && y >= gridY
					&& row < this.visibleRows
					&& column >= 0 && column < columns
					&& (cursorRow != row || cursorCol != column)) {
				handleCursorTap(row, column, (byte) 2);
			}
		}
	}

	// 触摸选中: mode 1-按下 2-拖动
	private void handleCursorTap(int row, int column, byte mode) {
		// Tapping part of a big block moves the cursor to its top-left. A press on a kind
		// different from the last chained cell drops the chain; a drag onto a different kind is
		// ignored, so a drag can chain only matching cells.
		int absRow;
		if ((absRow = this.scrollRow + row) >= 0 && absRow < this.rows) {
			int cellType;
			if ((cellType = this.cellType(absRow, column)) != 1 && cellType != 0) {
				cursorRow = row;
				cursorCol = column;
				moveCursor(this.scrollRow, row, column, 0);
				cellType = 1;
				row = cursorRow;
				column = cursorCol;
			}
			if (cellType == 1 || this.isSimple(absRow, column)) {
				cursorRow = row;
				cursorCol = column;
				if (mode == 1) {
					if (this.selectedCells.size() > 0) {
						int[] prev = (int[]) selectedCells // 上次选择
								.elementAt(selectedCells.size() - 1);
						int prevType = cellValue(grid[prev[0]][prev[1]]);
						if ((grid[cursorRow + this.scrollRow][cursorCol] % 50) != prevType) {
							selRow = -1;
							selCol = -1;
							selectedCells.removeAllElements();
						}
					}
				} else if (mode == 2 && this.selectedCells.size() > 0) {
					int[] last = (int[]) selectedCells
							.elementAt(selectedCells.size() - 1);
					int lastType = cellValue(grid[last[0]][last[1]]);
					if ((grid[cursorRow + this.scrollRow][cursorCol] % 50) != lastType)
						return;
				}
				this.selectCell();
			}
		}
	}

	/**
	 * Kind from a code of either sign: -253 and 153 both give 3.
	 */
	private static int cellValue(int raw) {
		int value;
		if (raw < 0) {
			value = -raw % 50;
		} else {
			value = raw % 50;
		}
		return value;
	}
}
