/*
 * Runs the level-select grid. It lays out cells from the screen size, reads one record per
 * unlocked stage from the record store, and labels each cell with a stage number, "n" or "w".
 * handleKey moves a cursor across rows, columns and pages, and starts a page scroll by setting
 * scrollOffset. On selection it builds a GameLevel and puts MainCanvas into its loading
 * transition. MainCanvas releases these images when a level loads and reloads them through
 * handleEvent on the way back; saveLevelRecords writes updated per-stage records.
 */
package unnamed;

import iec.octopusblast.GameMID;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class StageMenu {
	Image menuBackground;	// 菜单背景
	Image stageIcon;
	int iconWidth;		// 关卡图标宽度
	int iconHeight;
	Image starImage;	// 关卡中的星星图片
	int starWidth;
	private int starHeight;
	Image numberImage;		// 关卡中数字图片
	int numberWidth;	// 关卡中数字图片中每个数字的宽度
	int numberHeight;
	Image[] selectFrames;	// 关卡中可被选择的框图片
	byte stageCount = 20;	// 总关卡数为20
	int loadedStages = 1;	// 开到的关卡
	Vector levelRecords;
	byte columns = Config.stageColumns;	// 列
	byte rows = Config.stageRows;		// 行
	String[][] cellLabels;
	int cursorRow = 0;	// 光标所在行
	int cursorCol = 0;	// 光标所在列
	int pageIndex = 0;
	int scrollOffset = 0;  
	int marginX;		// 水平边距
	int marginY;		// 垂直边距
	int cellWidth;		// 单元格宽度
	int cellHeight;		// 单元格高度
	RecordManager recordStore;

	/**
	 * Builds an empty menu with no layout, images or record reads; MainCanvas uses it only to
	 * reach the record store and the default loadedStages.
	 */
	public StageMenu(byte init) {
	}

	/**
	 * Layout runs first because it reads the records and sets loadedStages, which the labels and
	 * cursor depend on.
	 */
	public StageMenu() {
		initLayout();
		loadResources();
	}

	private void initLayout() {
		// Scales a 15-pixel margin from a 240-pixel-wide design, with the 100000 factor keeping
		// precision in integer math. Width 240 gives 15; width 320 gives 133333 * 15 / 100000 =
		// 19.
		this.marginX = Screen.width * 100000 / 240 * 15 / 100000;
		this.marginY = Config.stageMarginY;		//垂直边距
		this.cellWidth = (Screen.width - (this.marginX << 1)) / this.columns;		// 单元格宽度
		this.cellHeight = (Screen.height - (this.marginY << 1)) / this.rows;		// 单元格高度
		this.levelRecords = loadLevelRecords();		// 加载关卡记录
		// Each stored record stands for one unlocked stage, so the vector size is the count of
		// playable stages.
		this.loadedStages = this.levelRecords.size();		// 开到的关卡
		// Rounds up: with 12 cells per page, 20 stages give 20 / 12 = 1, plus 1 for the remainder
		// 8, so 2 pages.
		int pageCount = this.stageCount / (this.rows * this.columns);		// 总页数
		if (this.stageCount % (this.rows * this.columns) > 0) {
			++pageCount;
		}
		// Rows of every page are stacked, so page p occupies rows p*rows to (p+1)*rows - 1.
		this.cellLabels = new String[pageCount * this.rows][this.columns];
		// 已开启的关卡填编号, "n" 为未开启的关卡, "w" 为超出总关卡数的空格
		int cellIndex = 0;
		while (cellIndex < this.cellLabels.length) {
			int colIndex = 0;
			while (colIndex < this.cellLabels[cellIndex].length) {
				// Stage numbers run row by row from 1 across all stacked rows.
				int stage = cellIndex * this.columns + colIndex + 1;
				if (stage <= this.loadedStages) {
					this.cellLabels[cellIndex][colIndex] = String.valueOf(stage);
					if (stage == this.loadedStages) {	// 光标停在最新开到的关卡
						this.pageIndex = (this.loadedStages - 1) / (this.rows * this.columns);
						this.cursorRow = cellIndex;
						this.cursorCol = colIndex;
					}
				} else if (stage > this.stageCount) {
					this.cellLabels[cellIndex][colIndex] = "w";
				} else {
					this.cellLabels[cellIndex][colIndex] = "n";
				}
				++colIndex;
			}
			++cellIndex;
		}
		System.out.println(("开到的关卡是:") + this.loadedStages);	
	}

	/**
	 * Clips the star horizontally to the window from clipX to clipX+clipWidth, trimming whichever
	 * side sticks out. The image holds two rows of height starHeight; drawing it starHeight higher
	 * shows the lower row in the clip instead of the upper one.
	 */
	public final void drawStar(Graphics g, int x, int y, boolean topAligned, int clipX, int clipWidth) {
		if (x < clipX) {
			g.setClip(clipX, y, this.starWidth - (clipX - x), this.starHeight);
		} else if (x + this.starWidth > clipX + clipWidth) {
			g.setClip(x, y, this.starWidth - (x + this.starWidth - clipX - clipWidth), this.starHeight);
		} else {
			g.setClip(x, y, this.starWidth, this.starHeight);
		}
		if (topAligned) {
			g.drawImage(this.starImage, x, y, 0);
		} else {
			g.drawImage(this.starImage, x, y - this.starHeight, 0);
		}
	}

	final void handleKey(int action) {
		switch (action) {
		case -7: {
			this.handleKey(GameCanvas.KEY_NUM3);		// 换到下一页
			break;
		}

		case -6: {
			GameMID.canvas.state = 0;	// 返回主菜单
			MainCanvas.engine.state = 0;		//设置进入菜单状态
			break;
		}

		case GameCanvas.KEY_NUM5:		//玩家确定关卡
		case -5: {
			// Cells for locked or absent stages cannot be chosen.
			if ((this.cellLabels[this.cursorRow][this.cursorCol].equals("n")) || (this.cellLabels[this.cursorRow][this.cursorCol].equals("w"))) {
				break;
			}
			// Setting level, subState 1 and state 12 hands control to MainCanvas. It then frees
			// menu images and calls the new level's loadImages on each transition tick.
			MainCanvas.engine.animState = 1;
			int stageNumber = Integer.parseInt(this.cellLabels[this.cursorRow][this.cursorCol]);	// 转换为整数(关卡编号)
			GameMID.canvas.subState = 1;
			GameMID.canvas.level = new GameLevel(this, stageNumber);	// 创建关卡
			GameMID.canvas.state = 12;	// 进入加载过渡状态
			break;
		}

		case -4:
		case GameCanvas.KEY_NUM6: {
			// Horizontal moves and page turns are ignored while scrollOffset is nonzero.
			if (this.scrollOffset != 0) {
				break;
			}
			++this.cursorCol;
			// Stepping right past the last stage or past the row end turns to the next page, and
			// the cursor takes that page's first cell.
			if ((this.cursorRow * this.columns + this.cursorCol + 1 <= this.stageCount) && (this.cursorCol <= this.cellLabels[this.cursorRow].length - 1)) {
				break;
			}
			this.handleKey(GameCanvas.KEY_NUM3);
			break;
		}

		case -3:
		case GameCanvas.KEY_NUM4: {
			if (this.scrollOffset != 0) {
				break;
			}
			--this.cursorCol;
			if (this.cursorCol >= 0) {
				break;
			}
			// Stepping left of column 0 turns to the previous page.
			this.handleKey(GameCanvas.KEY_NUM1);
			break;
		}

		case -2:
		case GameCanvas.KEY_NUM8: {
			this.cursorRow = this.cursorRow + 1;
			// Moving down wraps to the current page's top row when the next row lies beyond the
			// page or its cell is "w".
			if ((this.cursorRow < (this.pageIndex + 1) * this.rows) && (this.cellLabels[this.cursorRow][this.cursorCol].equals("w"))) {
				this.cursorRow = this.pageIndex * this.rows;
				break;
			}
			if (this.cursorRow < (this.pageIndex + 1) * this.rows) {
				break;
			}
			this.cursorRow = this.pageIndex * this.rows;
			break;
		}

		case -1:
		case GameCanvas.KEY_NUM2: {
			--this.cursorRow;
			if (this.cursorRow >= this.pageIndex * this.rows) {
				break;
			}
			// Moving up from the page's top row wraps to its bottom row, then climbs until the
			// cell in this column is not "w".
			this.cursorRow += this.rows;
			while (this.cellLabels[this.cursorRow][this.cursorCol].equals("w")) {
				--this.cursorRow;
			}
			break;
		}

		case GameCanvas.KEY_POUND:
		case GameCanvas.KEY_NUM3: {
			if (this.scrollOffset != 0) {
				break;
			}
			int pageCount = this.stageCount / (this.columns * this.rows);
			if (this.stageCount % (this.columns * this.rows) > 0) {
				++pageCount;
			}
			// The page index wraps from the last page to 0. scrollOffset starts at minus (screen
			// width - 30 + Config.levelTime), and the cursor moves to the new page's first cell.
			++this.pageIndex;
			if (this.pageIndex > pageCount - 1) {
				this.pageIndex = 0;
			}
			this.scrollOffset = -(Screen.width - 30) - Config.levelTime;
			this.cursorRow = this.pageIndex * this.rows;
			this.cursorCol = 0;
			break;
		}

		case GameCanvas.KEY_STAR:
		case GameCanvas.KEY_NUM1: {
			if (this.scrollOffset != 0) {
				break;
			}
			int pageCount = this.stageCount / (this.columns * this.rows);
			if (this.stageCount % (this.columns * this.rows) > 0) {
				++pageCount;
			}
			// Mirrors the next-page case: wraps from page 0 to the last page and starts
			// scrollOffset positive.
			--this.pageIndex;
			if (this.pageIndex < 0) {
				this.pageIndex = pageCount - 1;
			}
			this.scrollOffset = Screen.width - 30 + Config.levelTime;
			this.cursorRow = this.pageIndex * this.rows;
			this.cursorCol = 0;
			break;
		}
		}
	}

	private void loadResources() {
		System.out.println(("关卡菜单加载++"));
		this.numberImage = GameUtil.loadImage("/stage_num.png");
		// The digit image is a strip of ten equal digits; stage icons and stars each hold two
		// rows, so their heights are halved.
		this.numberWidth = this.numberImage.getWidth() / 10;
		this.numberHeight = this.numberImage.getHeight();
		this.stageIcon = GameUtil.loadImage("/stage_icon.png");
		this.iconWidth = this.stageIcon.getWidth();
		this.iconHeight = this.stageIcon.getHeight() / 2;

		this.starImage = GameUtil.loadImage("/stage_star.png");
		this.starWidth = this.starImage.getWidth();
		this.starHeight = this.starImage.getHeight() / 2;
		// The background is the menu engine's backImage, loaded through loadRes(3) when absent.
		if (MainCanvas.engine.backImage == null) {
			MainCanvas.engine.loadRes(3);
		}
		this.menuBackground = MainCanvas.engine.backImage;

		this.selectFrames = new Image[4];
		// One image is mirrored and rotated into four orientation variants.
		this.selectFrames[0] = GameUtil.loadImage("/stage_select.png");		// 选择框
		// createImage(Image imgin, int x, int y, int w, int h, int transform)
		// x,y 所取区域开始    w,h 所取区域区域大小   transform定义旋转或镜像操作
		this.selectFrames[1] = Image.createImage(this.selectFrames[0], 0, 0, this.selectFrames[0].getWidth(), this.selectFrames[0].getHeight(), Sprite.TRANS_MIRROR);
		this.selectFrames[2] = Image.createImage(this.selectFrames[0], 0, 0, this.selectFrames[0].getWidth(), this.selectFrames[0].getHeight(), Sprite.TRANS_MIRROR_ROT180);
		this.selectFrames[3] = Image.createImage(this.selectFrames[0], 0, 0, this.selectFrames[0].getWidth(), this.selectFrames[0].getHeight(), Sprite.TRANS_ROT180);
	}

	/**
	 * MainCanvas calls this with each tick of the return-to-menu transition. Ticks 10, 20 and 30
	 * reload this menu's images and the engine resources 4 and 9 freed when a level was entered;
	 * other ticks do nothing.
	 */
	final void handleEvent(int event) {
		switch (event) {
		case 10: {
			this.loadResources();
			return;
		}

		case 20: {
			MainCanvas.engine.loadRes(4);
			return;
		}

		case 30: {
			MainCanvas.engine.loadRes(9);
		}
		}
	}

	private Vector loadLevelRecords() {
		this.recordStore = new RecordManager();
		Vector v = new Vector();
		try {
			// Each stored record is read as two ints per stage and kept in order. With no records,
			// one zeroed record is saved so that stage 1 is unlocked.
			if (this.recordStore.hasRecords(Config.recordStoreName)) {
				int[][] save = this.recordStore.loadAllRecords(Config.recordStoreName, 2);
				int index = 0;
				while (index < save.length) {
					v.addElement(save[index]);		// 每关的记录
					System.out.println(("有数据.数据是第") + index + ("个:") + save[index][0] + (":得分:") + save[index][1]);
					++index;
				}
			} else {
				this.loadedStages = 1;
				v.addElement(new int[2]);		// 存初值
				this.recordStore.saveAll(Config.recordStoreName, v);	// 数据存盘
				System.out.println(("没有数据!!!") + v.size());
			}
			// The store is closed and dropped after use. On an exception, the records read so far
			// are returned; an empty vector leaves every cell labeled "n" or "w".
			this.recordStore.closeStore();
			this.recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	// v 中依次为关卡编号(Integer)和该关记录(int[])
	public final void saveLevelRecords(Vector v) {
		// Opens a store if none is held, writes each (stage, record) pair into that stage's slot,
		// then closes it. An odd trailing element is ignored because the loop runs size / 2 times.
		if (this.recordStore == null) {
			this.recordStore = new RecordManager();
		}
		int index = 0;
		while (index < v.size() / 2) {
			int level = ((Integer) v.elementAt(index << 1)).intValue();
			int[] record = (int[]) v.elementAt((index << 1) + 1);

			this.recordStore.saveRecord(Config.recordStoreName, level, record);	//存放至该关卡的数据库中
			++index;
		}
		this.recordStore.closeStore();
		this.recordStore = null;
	}
}
