/*
 * Runs the front-end screens as one integer state machine: a two-logo splash, a sound prompt, a
 * sliding five-item main menu, a paged stage grid, a volume bar, scrolling text dialogs and an
 * exit confirmation. The owning canvas is expected to call updateState each tick, then
 * drawBackground, drawScreen and drawAnimation, and to pass key codes to handleKey and touches to
 * the three pointer methods. Pointer handlers turn taps into the same key codes that handleKey
 * accepts, so both inputs share one path. Images are loaded and dropped in numbered groups through
 * loadRes and releaseRes. Touch tracking is kept in pointerX, pointerY and pointerHeld on
 * GameMID.canvas.
 */
package unnamed;

import iec.octopusblast.GameMID;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Holds every menu image and all screen state; apart from the static font there is no shared
 * static state here, so a single instance is expected to drive the menus.
 */
public final class MenuScreen {
    private Image logoImage1;
    private Image logoImage2;
    private Image mainBack;
    Image backImage;
    private Image titleImage;
    private Image[] musicIcons;
    private Image softLeftUp;
    private Image softLeftDown;
    private Image softRightUp;
    private Image restartIcon;
    private Image soundToggleImage;
    private Image exitImage;
    /**
     * Shared font for the ScrollText dialogs, read once from Config when the class is initialised.
     */
    static Font menuFont = Config.font;
    /**
     * Current screen: 0 main menu, 2 volume, 3 and 4 the helpText and aboutText scrollers, 5 exit
     * confirmation, 7 stage grid, 21 and 22 the two logo reveals, and 20 a one-tick step that
     * updateState turns into 0.
     */
    int state;
    private int gridCols;
    private int gridRows;
    /**
     * Per-cell thresholds for the logo reveal, indexed [row][column]; a cell stays covered in
     * white while its value is above blinkLevel.
     */
    private int[][] grid;
    private Image menuStrings;
    private Image itemImage;
    private Image arrowImage;
    private int arrowHalfWidth;
    private int arrowHeight;
    /**
     * Arrow pulse offset, cycled 0 to 6 by drawScreen; only half of it is applied, so each arrow
     * moves out by at most 3 pixels.
     */
    private int slideOffset;
    /**
     * Menu item shown, 1 to 5, wrapping in both directions; row selectedItem - 1 of the
     * menuStrings strip is the centred label.
     */
    private int selectedItem;
    /**
     * Horizontal slide of the menu labels in pixels; set to plus or minus itemWidth on a move and
     * eased back to 0 by updateState.
     */
    private int scrollOffset;
    private int scrollSpeed;
    private int menuTop;
    private int menuItemHeight;
    private int itemWidth;
    /**
     * True while the exit confirmation is painted over the menu; set together with state 5 and
     * cleared when that dialog is cancelled.
     */
    private boolean exitDialogShown;
    /**
     * True until the first key or tap answers the sound prompt; while set, only that answer is
     * handled in state 0.
     */
    private boolean introShowing;
    Image dialogImage;
    /**
     * dialogX and dialogY centre dialogImage on the screen and are set when loadRes(5) first loads
     * it; the text boxes and title bands are placed from them.
     */
    int dialogX;
    int dialogY;
    /**
     * Text scroller for states 3 and 4, rebuilt on every entry and dropped again when the menu is
     * drawn.
     */
    ScrollText dragSlider;
    private int dragStep;
    StageMenu board;
    private MusicPlayer music;
    private MainCanvas canvas;
    private Image softLabelLeft;
    private Image menuTriangleImage;
    /**
     * Start time of a timed animation step; 0 means the timer has not started, and the next
     * drawAnimation call stamps the current time.
     */
    private long stateStartTime;
    private int animOffset;
    /**
     * Step of the bottom-left label animation run by drawAnimation; 5 is a resting step that only
     * setAnimState leaves.
     */
    int animState;
    /**
     * Volume kept when the volume screen opens, put back when that screen is cancelled.
     */
    int savedVolume;
    /**
     * Music volume step, kept within 0 to 5 by every handler that changes it; playMusic scales it
     * by 20.
     */
    int volumeLevel;
    private boolean blinkUp;
    /**
     * Reveal level for the logo grid, moving between 0 and 15 in the direction blinkUp gives.
     */
    private int blinkLevel;
    private Random random;
    
    /**
     * Sets default values, fills the reveal grid and loads the image groups the first screens
     * need, then starts in the main menu with the sound prompt up.
     */
    MenuScreen(final MainCanvas mainCanvas) {
        this.gridCols = Config.logoGridColumns;
        this.gridRows = Config.logoGridRows;
        this.grid = new int[this.gridRows][this.gridCols];
        // Placeholder arrow sizes; loadRes(9) below replaces both with the measured size of
        // arrow.png.
        this.arrowHalfWidth = 16;
        this.arrowHeight = 22;
        this.slideOffset = 0;
        this.selectedItem = 1;
        this.scrollOffset = 0;
        this.scrollSpeed = Config.menuScrollSpeed;
        this.menuTop = Config.waterLine;
        this.exitDialogShown = false;
        this.introShowing = true;
        this.dragStep = Config.textScrollStep;
        this.stateStartTime = 0L;
        this.animOffset = 0;
        this.animState = 1;
        this.savedVolume = 2;
        this.volumeLevel = 2;
        this.blinkUp = true;
        this.blinkLevel = 1;
        // Must be stored before loadRes(3), which copies canvas.background into backImage.
        this.canvas = mainCanvas;
        // Gives each logo cell a random threshold so cells appear and vanish in scattered order as
        // blinkLevel moves.
        for (int i = this.gridCols - 1; i >= 0; --i) {
            for (int j = this.gridRows - 1; j >= 0; --j) {
                this.grid[j][i] = GameUtil.randomValue(0, 15);
            }
        }
        // Group 1 is the logos, 3 the backdrop, 5 the dialog frame with its centred position, 9
        // the main-menu art and 10 the soft-key images; drawScreen reads these without null
        // checks.
        this.loadRes(1);
        this.loadRes(3);
        this.loadRes(5);
        this.loadRes(9);
        this.loadRes(10);
        // The logo states 21 and 22 are never set here; entering them depends on code that writes
        // this package-visible field.
        this.state = 0;
    }
    
    /**
     * Clears the clip to the full screen, then paints mainBack for the menu and exit states; other
     * states paint their own backdrop in drawScreen or none.
     */
    final void drawBackground(final Graphics graphics) {
        graphics.setClip(0, 0, Screen.width, Screen.height);
        switch (this.state) {
            case 0:
            case 5: {
                graphics.drawImage(this.mainBack, 0, 0, 0);
                break;
            }
            // The logo states draw their own white fill in drawScreen, so nothing is painted here.
            case 20: {}
            case 21:
            case 22:
                return;
        }
    }
    
    /**
     * Draws one soft-key image anchored 3 pixels in from a bottom corner: side 0 picks the left
     * corner, any other value the right. Style 0 gives softLeftUp and 1 softLeftDown; on the left
     * any other style gives softRightUp, while on the right 2 gives softRightUp and any other
     * value restartIcon.
     */
    final void drawSoftKeys(final Graphics graphics, final int side, final int style) {
        MainCanvas.clipToScreen(graphics);
        if (side == 0) {
            if (style == 0) {
                graphics.drawImage(this.softLeftUp, 3, Screen.height - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
            else if (style == 1) {
                graphics.drawImage(this.softLeftDown, 3, Screen.height - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
            else {
                graphics.drawImage(this.softRightUp, 3, Screen.height - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        else if (style == 0) {
            graphics.drawImage(this.softLeftUp, Screen.width - 3, Screen.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (style == 1) {
            graphics.drawImage(this.softLeftDown, Screen.width - 3, Screen.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (style == 2) {
            graphics.drawImage(this.softRightUp, Screen.width - 3, Screen.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else {
            graphics.drawImage(this.restartIcon, Screen.width - 3, Screen.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    /**
     * Paints the foreground of the current state; the menu case also advances the arrow pulse, so
     * each call counts as one animation frame.
     */
    final void drawScreen(final Graphics graphics) {
        switch (this.state) {
            case 7: {
                // stage grid; while scrolling the neighbouring page is drawn as well
                final StageMenu board = this.board;
                graphics.drawImage(board.menuBackground, 0, 0, 0);
                final int boardY = board.marginY;
                MainCanvas.engine.drawTitleFrame(graphics, 0, 0, Screen.width, boardY, 0);
                final int cellWidth = board.cellWidth;
                final int cellHeight = board.cellHeight;
                final int left = board.marginX + (cellWidth - board.iconWidth >> 1);
                final int top = boardY + (cellHeight - board.iconHeight >> 1);
                // Ceiling division of stages by cells per page; for example 20 stages on 3 by 4
                // pages give 1 plus a remainder of 8, so 2 pages.
                int pageCount = board.stageCount / (board.rows * board.columns);
                if (board.stageCount % (board.rows * board.columns) > 0) {
                    ++pageCount;
                }
                final int tileWidth = board.iconWidth;
                final int tileHeight = board.iconHeight;
                final int starSlot = tileWidth / 3;
                // Slot 1 is the current page, slot 0 the one to its left and slot 2 the one to its
                // right, each offset by one page width from the current one.
                for (int pageSlot = 0; pageSlot < 3; ++pageSlot) {
                    // Neighbouring pages are drawn only while the grid is sliding toward them:
                    // slot 0 when scrollOffset is negative, slot 2 when it is positive.
                    if ((pageSlot != 0 || board.scrollOffset < 0) && (pageSlot != 2 || board.scrollOffset > 0)) {
                        for (int row = 0; row < board.rows; ++row) {
                            for (int col = 0; col < board.columns; ++col) {
                                int index;
                                // cellLabels stacks the pages as blocks of rows, so index is a row
                                // in that stack; on the first page the left neighbour wraps to the
                                // last block.
                                if (board.pageIndex == 0 && pageSlot == 0) {
                                    index = row + (pageCount + pageSlot - 1) * board.rows;
                                }
                                else if (board.pageIndex == pageCount - 1 && pageSlot == 2) {
                                    index = row + (pageSlot - 1 - 1) * board.rows;
                                }
                                else {
                                    index = row + (board.pageIndex + pageSlot - 1) * board.rows;
                                }
                                // A label of "w" leaves the cell empty: no icon, frame or stars.
                                if (index >= 0 && !board.cellLabels[index][col].equals("w")) {
                                    // Shifts each tile by the page slide and by one full page
                                    // width per slot away from the centre; with cellWidth 40, 4
                                    // columns and scrollOffset 0, column 1 in slot 2 sits at left
                                    // + 40 + 160.
                                    final int x = left + col * cellWidth - board.scrollOffset + (pageSlot - 1) * cellWidth * board.columns;
                                    final int y = top + row * cellHeight;
                                    // Tiles partly outside the page window are clipped at its
                                    // edge; with left 10, x 4 and tileWidth 40 the clip is 10 wide
                                    // 34.
                                    if (x < left) {
                                        graphics.setClip(left, y, tileWidth - (left - x), tileHeight);
                                    }
                                    else if (x + tileWidth > left + cellWidth * board.columns) {
                                        graphics.setClip(x, y, tileWidth - (x + tileWidth - left - cellWidth * board.columns), tileHeight);
                                    }
                                    else {
                                        graphics.setClip(x, y, tileWidth, tileHeight);
                                    }
                                    // cursorRow counts rows across all pages, so it is matched
                                    // against index and not against the row on the page.
                                    if (board.cursorRow == index && board.cursorCol == col) {
                                        final int cornerWidth = board.selectFrames[0].getWidth();
                                        final int cornerHeight = board.selectFrames[0].getHeight();
                                        graphics.drawImage(board.selectFrames[0], x, y, 0);
                                        graphics.drawImage(board.selectFrames[1], x + tileWidth - cornerWidth, y, 0);
                                        graphics.drawImage(board.selectFrames[2], x, y + tileHeight - cornerHeight, 0);
                                        graphics.drawImage(board.selectFrames[3], x + tileWidth - cornerWidth, y + tileHeight - cornerHeight, 0);
                                    }
                                    // A label of "n" shows the second frame of stageIcon, drawn
                                    // one tile higher so the clip shows its lower half, with no
                                    // number or stars.
                                    if (!board.cellLabels[index][col].equals("n")) {
                                        graphics.drawImage(board.stageIcon, x, y, 0);
                                        final String label = board.cellLabels[index][col];
                                        final int digitWidth = board.numberWidth;
                                        final int digitHeight = board.numberHeight;
                                        final Image digits = board.numberImage;
                                        final int areaWidth = cellWidth * board.columns;
                                        final int areaHeight = cellHeight * board.rows;
                                        // Centres the label on the tile using a fixed width per
                                        // character.
                                        final int textX = x + (tileWidth - label.length() * digitWidth >> 1);
                                        final int textY = y + (tileHeight - digitHeight >> 1);
                                        // each digit is clipped to the visible board area
                                        for (int c = 0; c < label.length(); ++c) {
                                            final int right = textX + c * digitWidth + digitWidth < left + areaWidth ? textX + c * digitWidth + digitWidth : left + areaWidth;
                                            final int clipLeft = left > textX + c * digitWidth ? left : textX + c * digitWidth;
                                            final int bottom = textY + digitHeight < top + areaHeight ? textY + digitHeight : top + areaHeight;
                                            final int clipTop = top > textY ? top : textY;
                                            int clipWidth = right - clipLeft;
                                            int clipHeight = bottom - clipTop;
                                            if (clipWidth < 0) {
                                                clipWidth = 0;
                                            }
                                            if (clipHeight < 0) {
                                                clipHeight = 0;
                                            }
                                            graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                                            // numberImage is a row of glyphs for 0 to 9; shifting
                                            // it left by digit times digitWidth puts that glyph in
                                            // the clipped slot, so for "12" the 2 is drawn from
                                            // textX + digitWidth - 2 * digitWidth.
                                            graphics.drawImage(digits, textX + c * digitWidth - (label.charAt(c) - '0') * digitWidth, textY, 0);
                                        }
                                        // The record for the cell comes from the flat list at
                                        // index * columns + col; its first element is the star
                                        // count.
                                        final int[] stars = (int[]) board.levelRecords.elementAt(index * board.columns + col);
                                        for (int star = 0; star < 3; ++star) {
                                            // Star k is drawn filled when k + 1 is at most the
                                            // count, so a count of 2 fills the first two of the
                                            // three star slots.
                                            if (star + 1 > stars[0]) {
                                                board.drawStar(graphics, star * starSlot + x + (starSlot - board.starWidth >> 1), y + tileHeight, false, left, cellWidth * board.columns);
                                            }
                                            else {
                                                board.drawStar(graphics, star * starSlot + x + (starSlot - board.starWidth >> 1), y + tileHeight, true, left, cellWidth * board.columns);
                                            }
                                        }
                                    }
                                    else {
                                        // The tile clip set above is kept, so the shifted
                                        // stageIcon shows only its second frame inside the tile.
                                        graphics.drawImage(board.stageIcon, x, y - tileHeight, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                // The stage grid's soft keys are drawn through MainCanvas.engine after the
                // full-screen clip is restored.
                MainCanvas.clipToScreen(graphics);
                MainCanvas.engine.drawSoftKeys(graphics, 0, 1);
                MainCanvas.engine.drawSoftKeys(graphics, 1, 2);
                break;
            }
            case 5:
            case 0: {
                // The main menu and the exit state share this drawing; the exit dialog is painted
                // over the menu when exitDialogShown is set.
                final int itemWidth = this.itemWidth;
                final int height = this.itemImage.getHeight();
                final int left = Screen.width - itemWidth >> 1;
                final int menuTop = this.menuTop;
                graphics.drawImage(this.itemImage, left, menuTop, 0);
                // arrowImage holds both arrows side by side; the left clip shows its left half
                // and, below, drawing at x - arrowHalfWidth under the right clip shows its right
                // half.
                graphics.setClip(left - this.arrowHalfWidth - 3 - this.slideOffset / 2, menuTop + (height - this.arrowHeight >> 1), this.arrowHalfWidth, this.arrowHeight);
                graphics.drawImage(this.arrowImage, left - this.arrowHalfWidth - 3 - this.slideOffset / 2, menuTop + (height - this.arrowHeight >> 1), 0);
                graphics.setClip(left + itemWidth + 3 + this.slideOffset / 2, menuTop + (height - this.arrowHeight >> 1), this.arrowHalfWidth, this.arrowHeight);
                graphics.drawImage(this.arrowImage, left + itemWidth + 3 + this.slideOffset / 2 - this.arrowHalfWidth, menuTop + (height - this.arrowHeight >> 1), 0);
                MainCanvas.clipToScreen(graphics);
                graphics.setClip(left, menuTop, itemWidth, height);
                // menuStrings is a vertical strip of five labels; each copy is shifted up so the
                // wanted row lands in the clipped item box.
                final int stringsX = left + (itemWidth - this.menuStrings.getWidth() >> 1);
                final int stringsY = menuTop + (height - this.menuItemHeight >> 1);
                final int menuItemHeight = this.menuItemHeight;
                // Draws the previous label one item width to the left; for item 1 it wraps to row
                // 4, the fifth label.
                if (this.selectedItem - 2 >= 0) {
                    graphics.drawImage(this.menuStrings, stringsX - itemWidth - this.scrollOffset, stringsY - (this.selectedItem - 2) * menuItemHeight, 0);
                }
                else {
                    graphics.drawImage(this.menuStrings, stringsX - itemWidth - this.scrollOffset, stringsY - menuItemHeight * 4, 0);
                }
                // The centred copy shows row selectedItem - 1 and moves with scrollOffset, so
                // after a move it starts one item width off and slides in.
                graphics.drawImage(this.menuStrings, stringsX - this.scrollOffset, stringsY - (this.selectedItem - 1) * menuItemHeight, 0);
                // Draws the next label one item width to the right; for item 5 it wraps to row 0.
                if (this.selectedItem < 5) {
                    graphics.drawImage(this.menuStrings, stringsX + itemWidth - this.scrollOffset, stringsY - this.selectedItem * menuItemHeight, 0);
                }
                else {
                    graphics.drawImage(this.menuStrings, stringsX + itemWidth - this.scrollOffset, stringsY, 0);
                }
                // The exit dialog uses title frame 4 and the soft-key styles 1 on the left and 0
                // on the right.
                if (this.exitDialogShown) {
                    MainCanvas.clipToScreen(graphics);
                    graphics.drawImage(this.backImage, 0, 0, 0);
                    graphics.drawImage(this.dialogImage, this.dialogX, this.dialogY, 0);
                    graphics.drawImage(this.exitImage, Screen.width - this.exitImage.getWidth() >> 1, Screen.height - this.exitImage.getHeight() >> 1, 0);
                    this.drawTitleFrame(graphics, 0, 0, Screen.width, this.dialogY, 4);
                    this.drawSoftKeys(graphics, 0, 1);
                    this.drawSoftKeys(graphics, 1, 0);
                }
                else if (this.introShowing) {
                    MainCanvas.clipToScreen(graphics);
                    graphics.drawImage(this.backImage, 0, 0, 0);
                    graphics.drawImage(this.soundToggleImage, Screen.width - this.soundToggleImage.getWidth() >> 1, Screen.height - this.soundToggleImage.getHeight() >> 1, 0);
                }
                else {
                    // arrows pulse outwards
                    ++this.slideOffset;
                    if (this.slideOffset > 6) {
                        this.slideOffset = 0;
                    }
                }
                // Drops any text scroller left from states 3 or 4 once the menu is back.
                if (this.dragSlider != null) {
                    this.dragSlider = null;
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                // Help and about screens: the centred backdrop, the dialog frame, then the
                // scroller text in white inside it.
                graphics.drawImage(this.backImage, Screen.width - this.backImage.getWidth() >> 1, Screen.height - this.backImage.getHeight() >> 1, 0);
                graphics.drawImage(this.dialogImage, this.dialogX, this.dialogY, 0);
                graphics.setColor(16777215);
                if (this.dragSlider != null) {
                    this.dragSlider.paint(graphics);
                }
                // State 4 shows title frame 2 and state 3 title frame 3, in the band above the
                // dialog.
                if (this.state == 4) {
                    this.drawTitleFrame(graphics, 0, 0, Screen.width, this.dialogY, 2);
                }
                else {
                    this.drawTitleFrame(graphics, 0, 0, Screen.width, this.dialogY, 3);
                }
                this.drawSoftKeys(graphics, 0, 1);
                break;
            }
            case 2: {
                graphics.drawImage(this.backImage, Screen.width - this.backImage.getWidth() >> 1, Screen.height - this.backImage.getHeight() >> 1, 0);
                graphics.drawImage(this.dialogImage, this.dialogX, this.dialogY, 0);
                this.drawTitleFrame(graphics, 0, 0, Screen.width, this.dialogY, 1);
                final int dialogX = this.dialogX;
                final int dialogY = this.dialogY;
                final int width = this.dialogImage.getWidth();
                final int dialogHeight = this.dialogImage.getHeight();
                // The bar is centred in the dialog a third of the way down; music.png holds two
                // rows, each barHeight tall.
                final int barX = dialogX + (width - this.musicIcons[0].getWidth() >> 1);
                final int barY = dialogY + dialogHeight / 3;
                final int barWidth = this.musicIcons[0].getWidth();
                final int barHeight = this.musicIcons[0].getHeight() >> 1;
                // empty bar, then the filled part up to the volume level
                graphics.setClip(barX, barY, barWidth, barHeight);
                graphics.drawImage(this.musicIcons[0], barX, barY, 0);
                // The second row is drawn one row higher and clipped to the filled width,
                // volumeLevel fifths of the bar; with barWidth 100 and volume 3 that is 60 pixels.
                graphics.setClip(barX, barY, this.volumeLevel * barWidth / 5, barHeight);
                graphics.drawImage(this.musicIcons[0], barX, barY - barHeight, 0);
                final int iconHalfWidth = this.musicIcons[1].getWidth() >> 1;
                final int iconY = barY + (barHeight - this.musicIcons[1].getHeight() >> 1);
                final int iconHeight = this.musicIcons[1].getHeight();
                // music_icon.png is split in half: its left half goes just left of the bar and its
                // right half just right of it.
                graphics.setClip(barX - iconHalfWidth, iconY, iconHalfWidth, iconHeight);
                graphics.drawImage(this.musicIcons[1], barX - iconHalfWidth, iconY, 0);
                graphics.setClip(barX + this.musicIcons[0].getWidth(), iconY, iconHalfWidth, iconHeight);
                graphics.drawImage(this.musicIcons[1], barX + this.musicIcons[0].getWidth() - iconHalfWidth, iconY, 0);
                MainCanvas.clipToScreen(graphics);
                this.drawSoftKeys(graphics, 0, 1);
                this.drawSoftKeys(graphics, 1, 0);
                break;
            }
            case 22: {
                // logo revealed through a grid of white cells that fades with blinkLevel
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, Screen.width, Screen.height);
                // Second logo reveal, the same as state 21 but with logoImage2; the white fill and
                // the cells above blinkLevel hide what is not yet revealed.
                final int logoX = (Screen.width - this.logoImage2.getWidth()) / 2;
                final int logoY = (Screen.height - this.logoImage2.getHeight()) / 2;
                graphics.drawImage(this.logoImage2, logoX, logoY, 0);
                for (int col = this.gridCols - 1; col >= 0; --col) {
                    for (int row = this.gridRows - 1; row >= 0; --row) {
                        // Each cell is one grid fraction of the logo, widened by 1 pixel so
                        // rounding leaves no gaps between cells.
                        if (this.grid[row][col] > this.blinkLevel) {
                            graphics.fillRect(logoX + col * this.logoImage2.getWidth() / this.gridCols, logoY + row * this.logoImage2.getHeight() / this.gridRows, this.logoImage2.getWidth() / this.gridCols + 1, this.logoImage2.getHeight() / this.gridRows + 1);
                        }
                    }
                }
                break;
            }
            case 21: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, Screen.width, Screen.height);
                final int logoX = (Screen.width - this.logoImage1.getWidth()) / 2;
                final int logoY = (Screen.height - this.logoImage1.getHeight()) / 2;
                graphics.drawImage(this.logoImage1, logoX, logoY, 0);
                for (int col = this.gridCols - 1; col >= 0; --col) {
                    for (int row = this.gridRows - 1; row >= 0; --row) {
                        if (this.grid[row][col] > this.blinkLevel) {
                            graphics.fillRect(logoX + col * this.logoImage1.getWidth() / this.gridCols, logoY + row * this.logoImage1.getHeight() / this.gridRows, this.logoImage1.getWidth() / this.gridCols + 1, this.logoImage1.getHeight() / this.gridRows + 1);
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Moves a label in the bottom-left corner through a loop of timed and sliding steps: 7 and 1
     * hold softLabelLeft, 2 slides it off, 3 raises menuTriangleImage, 4 holds then lowers it, and
     * 5 rests with nothing drawn. Step 8 lowers the triangle and step 6 raises softLabelLeft back
     * to its rest spot, leading into 7.
     */
    public final void drawAnimation(final Graphics graphics) {
        switch (this.animState) {
            case 1: {
                // The first call only stamps the time; the step ends on the first frame drawn more
                // than 1500 ms later.
                if (this.stateStartTime == 0L) {
                    this.stateStartTime = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - this.stateStartTime > 1500L) {
                    this.animState = 2;
                    this.stateStartTime = 0L;
                    this.animOffset = 0;
                }
                // Rest position is 4 pixels from the left and 5 pixels above the bottom edge.
                graphics.drawImage(this.softLabelLeft, 4, Screen.height - this.softLabelLeft.getHeight() - 5, 0);
                break;
            }
            case 2: {
                ++this.animOffset;
                graphics.drawImage(this.softLabelLeft, 4, Screen.height - this.softLabelLeft.getHeight() - 5 + this.animOffset, 0);
                // One pixel per frame until the whole image, plus its 5-pixel lift, is below the
                // screen.
                if (this.animOffset >= this.softLabelLeft.getHeight() + 5) {
                    // Step 3 starts with the triangle one full height below its rest spot.
                    this.animOffset = this.menuTriangleImage.getHeight();
                    this.animState = 3;
                    break;
                }
                break;
            }
            case 3: {
                --this.animOffset;
                // The triangle rests flush with the bottom edge once animOffset reaches 0.
                graphics.drawImage(this.menuTriangleImage, 4, Screen.height - this.menuTriangleImage.getHeight() + this.animOffset, 0);
                if (this.animOffset <= 0) {
                    this.animOffset = 0;
                    this.stateStartTime = 0L;
                    this.animState = 4;
                    break;
                }
                break;
            }
            case 4: {
                // The first frame starts a 1000 ms hold and draws the triangle at rest.
                if (this.stateStartTime == 0L) {
                    this.stateStartTime = System.currentTimeMillis();
                    graphics.drawImage(this.menuTriangleImage, 4, Screen.height - this.menuTriangleImage.getHeight(), 0);
                    break;
                }
                // After the hold the triangle sinks 2 pixels per frame; once fully down, step 5
                // starts with animOffset set for a later step 6.
                if (System.currentTimeMillis() - this.stateStartTime > 1000L) {
                    this.animOffset += 2;
                    graphics.drawImage(this.menuTriangleImage, 4, Screen.height - this.menuTriangleImage.getHeight() + this.animOffset, 0);
                    if (this.animOffset >= this.menuTriangleImage.getHeight()) {
                        this.animOffset = this.softLabelLeft.getHeight();
                        this.animState = 5;
                        break;
                    }
                    break;
                }
                else {
                    graphics.drawImage(this.menuTriangleImage, 4, Screen.height - this.menuTriangleImage.getHeight(), 0);
                    break;
                }
            }
            // Resting step: nothing is drawn and nothing changes until setAnimState picks a new
            // step.
            case 5: {
                break;
            }
            case 6: {
                this.animOffset -= 2;
                graphics.drawImage(this.softLabelLeft, 4, Screen.height - this.softLabelLeft.getHeight() + this.animOffset, 0);
                // Ends at -5 so the label stops at the same spot used by steps 1 and 7.
                if (this.animOffset <= -5) {
                    this.animOffset = 0;
                    this.animState = 7;
                    break;
                }
                break;
            }
            case 7: {
                if (this.stateStartTime == 0L) {
                    this.stateStartTime = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - this.stateStartTime > 1500L) {
                    // Hands over to step 1, which holds for another 1500 ms before the slide away
                    // starts.
                    this.animState = 1;
                    this.stateStartTime = 0L;
                    this.animOffset = 0;
                }
                graphics.drawImage(this.softLabelLeft, 4, Screen.height - this.softLabelLeft.getHeight() - 5, 0);
                break;
            }
            case 8: {
                // Lowers the triangle from its rest spot 2 pixels per frame, then raises
                // softLabelLeft in step 6 from one full height below.
                this.animOffset += 2;
                graphics.drawImage(this.menuTriangleImage, 4, Screen.height - this.menuTriangleImage.getHeight() + this.animOffset, 0);
                if (this.animOffset >= this.menuTriangleImage.getHeight()) {
                    this.animOffset = this.softLabelLeft.getHeight();
                    this.animState = 6;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Starts step 6, 7 or 8 with the offset and timer those steps expect; any other value is
     * ignored.
     */
    public final void setAnimState(final int animState) {
        switch (animState) {
            case 7: {
                this.animState = 7;
                this.stateStartTime = 0L;
                break;
            }
            case 8: {
                this.animState = 8;
                this.stateStartTime = 0L;
                this.animOffset = 0;
                break;
            }
            case 6: {
                this.animState = 6;
                this.stateStartTime = 0L;
                this.animOffset = this.softLabelLeft.getHeight();
                break;
            }
        }
    }
    
    /**
     * Draws one frame of the title strip centred in a band from the top-left corner, areaWidth
     * wide and areaHeight tall, then restores the full-screen clip.
     */
    public final void drawTitleFrame(final Graphics graphics, final int x, final int y, final int areaWidth, final int areaHeight, final int frame) {
        final int width = this.titleImage.getWidth();
        // title.png holds five frames stacked vertically, used as frame 0 for the stage grid, 1
        // for volume, 2 and 3 for the text screens and 4 for the exit dialog.
        final int frameHeight = this.titleImage.getHeight() / 5;
        final int frameX = areaWidth - width >> 1;
        final int frameY = areaHeight - frameHeight >> 1;
        graphics.setClip(frameX, frameY, width, frameHeight);
        // Shifting the strip up by frame heights shows only the chosen frame through the clip;
        // with a frame height of 20, frame 3 is drawn 60 pixels up.
        graphics.drawImage(this.titleImage, frameX, frameY - frame * frameHeight, 0);
        MainCanvas.clipToScreen(graphics);
    }
    
    /**
     * Advances per-tick animation; keys is the pressed-key bit mask, used only by the text
     * screens, so holding a key scrolls on every tick.
     */
    final void updateState(final int keys) {
        switch (this.state) {
            case 7: {
                // ease the stage pages back into place
                final StageMenu board = this.board;
                // Moves the page slide toward 0 by Config.pageScrollSpeed each tick and clamps it
                // so it never passes 0.
                if (board.scrollOffset > 0) {
                    board.scrollOffset -= Config.pageScrollSpeed;
                    if (board.scrollOffset < 0) {
                        board.scrollOffset = 0;
                    }
                }
                else if (board.scrollOffset < 0) {
                    board.scrollOffset += Config.pageScrollSpeed;
                    if (board.scrollOffset > 0) {
                        board.scrollOffset = 0;
                    }
                }
                break;
            }
            case 0: {
                // Same easing for the menu labels; with itemWidth 100 and scrollSpeed 20, a move
                // settles after 5 ticks.
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= this.scrollSpeed;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                        break;
                    }
                    break;
                }
                else if (this.scrollOffset < 0) {
                    this.scrollOffset += this.scrollSpeed;
                    if (this.scrollOffset > 0) {
                        this.scrollOffset = 0;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 3:
            case 4: {
                // Up and down are tested separately, so when both bits are set the two scrolls
                // cancel.
                if ((keys & GameCanvas.UP_PRESSED) != 0) {
                    this.dragSlider.scroll(-this.dragStep);
                }
                if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                    this.dragSlider.scroll(this.dragStep);
                    break;
                }
                break;
            }
            case 21:
            case 22: {
                // At full reveal, sleepMillis pauses the calling thread for 1200 ms before the
                // fade back starts.
                if (this.blinkLevel == 15) {
                    GameUtil.sleepMillis(1200L);
                    this.blinkUp = false;
                }
                else if (this.blinkLevel == 0) {
                    this.blinkUp = true;
                }
                if (this.blinkUp) {
                    ++this.blinkLevel;
                }
                else {
                    --this.blinkLevel;
                }
                // Once the grid is fully white again, state 21 moves to the second logo and 22 to
                // the one-tick step 20, dropping each logo image after its use.
                if (this.blinkLevel == 0) {
                    switch (this.state) {
                        case 21: {
                            this.state = 22;
                            this.logoImage1 = null;
                            break;
                        }
                        case 22: {
                            this.state = 20;
                            this.logoImage2 = null;
                            break;
                        }
                    }
                }
                break;
            }
            // Gives one tick with no logo and no menu art before the main menu appears.
            case 20: {
                this.state = 0;
                break;
            }
        }
    }
    
    /**
     * Routes a key code to the current screen; the pointer handlers call this too, so taps and
     * keys follow the same path.
     */
    final void handleKey(final int key) {
        // The sound prompt takes only two answers: -7, which a tap on the right half also sends,
        // sets the volume to 0; -6, from the left half, keeps it.
        if (this.state == 0 && this.introShowing) {
            if (key == -7) {
                this.volumeLevel = 0;
                this.introShowing = false;
            }
            else if (key == -6) {
                this.introShowing = false;
            }
            return;
        }
        switch (this.state) {
            case 7: {
                this.board.handleKey(key);
                break;
            }
            case 0: {
                switch (key) {
                    case GameCanvas.KEY_NUM6:
                    case -4: {
                        // Next item, from 5 back to 1; the new label starts one item width to the
                        // right and slides in as updateState eases scrollOffset.
                        ++this.selectedItem;
                        if (this.selectedItem == 6) {
                            this.selectedItem = 1;
                        }
                        this.scrollOffset = -this.itemWidth;
                        break;
                    }
                    case GameCanvas.KEY_NUM4:
                    case -3: {
                        --this.selectedItem;
                        if (this.selectedItem == 0) {
                            this.selectedItem = 5;
                        }
                        // Previous item, from 1 to 5, starting one item width to the left.
                        this.scrollOffset = this.itemWidth;
                        break;
                    }
                    case -7: {
                        switch (this.state) {
                            case 3:
                            case 4:
                            case 5: {
                                this.state = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case -5:
                    case GameCanvas.KEY_NUM5: {
                        // Every screen opened from here draws a title frame and most draw
                        // backImage, so both groups are loaded first; loadRes skips either one
                        // already loaded.
                        this.loadRes(2);
                        this.loadRes(3);
                        if (this.selectedItem == 1) {
                            // The stage grid is created on first entry and kept, so its page and
                            // cursor survive a return to the menu.
                            if (this.board == null) {
                                this.board = new StageMenu();
                            }
                            this.state = 7;
                            break;
                        }
                        if (this.selectedItem == 2) {
                            this.loadRes(4);
                            this.state = 2;
                            // Stores the volume on entry so that cancelling with -6 restores it.
                            this.savedVolume = this.volumeLevel;
                            break;
                        }
                        if (this.selectedItem == 4) {
                            final GameTexts gameTexts = new GameTexts();
                            // The text box sits inside the dialog, inset by half of
                            // Config.textMargin on each side, so it is textMargin narrower and
                            // shorter than the frame.
                            this.dragSlider = new ScrollText(gameTexts.aboutText, this.dialogX + (Config.textMargin >> 1), this.dialogY + (Config.textMargin >> 1), this.dialogImage.getWidth() - Config.textMargin, this.dialogImage.getHeight() - Config.textMargin, MenuScreen.menuFont);
                            this.state = 4;
                            break;
                        }
                        if (this.selectedItem == 3) {
                            final GameTexts gameTexts2 = new GameTexts();
                            this.dragSlider = new ScrollText(gameTexts2.helpText, this.dialogX + (Config.textMargin >> 1), this.dialogY + (Config.textMargin >> 1), this.dialogImage.getWidth() - Config.textMargin, this.dialogImage.getHeight() - Config.textMargin, MenuScreen.menuFont);
                            this.state = 3;
                            break;
                        }
                        if (this.selectedItem == 5) {
                            // The exit dialog is drawn from the state-0 case of drawScreen, so
                            // exitDialogShown must be set along with state 5.
                            this.exitDialogShown = true;
                            this.state = 5;
                            break;
                        }
                        break;
                    }
                    case -6: {
                        if (this.state == 5) {
                            GameMID.instance.notifyDestroyed();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (key) {
                    case -4:
                    case -1:
                    case GameCanvas.KEY_NUM2:
                    case GameCanvas.KEY_NUM6: {
                        ++this.volumeLevel;
                        if (this.volumeLevel > 5) {
                            this.volumeLevel = 5;
                            break;
                        }
                        break;
                    }
                    case -3:
                    case -2:
                    case GameCanvas.KEY_NUM4:
                    case GameCanvas.KEY_NUM8: {
                        --this.volumeLevel;
                        if (this.volumeLevel < 0) {
                            this.volumeLevel = 0;
                            break;
                        }
                        break;
                    }
                    case -7:
                    case -5:
                    case GameCanvas.KEY_NUM5: {
                        this.savedVolume = this.volumeLevel;
                        // Accepting keeps the new volume; if a level is marked done, the flag is
                        // cleared and control goes to the stage grid with the canvas state set to
                        // 1, otherwise back to the menu.
                        if (GameMID.canvas.level == null || !GameMID.canvas.level.levelDone) {
                            this.state = 0;
                            break;
                        }
                        GameMID.canvas.level.levelDone = false;
                        this.state = 7;
                        GameMID.canvas.state = 1;
                        break;
                    }
                    case -6: {
                        // Cancelling restores the volume saved on entry, then leaves by the same
                        // two routes.
                        this.volumeLevel = this.savedVolume;
                        if (GameMID.canvas.level == null || !GameMID.canvas.level.levelDone) {
                            this.state = 0;
                            break;
                        }
                        GameMID.canvas.level.levelDone = false;
                        this.state = 7;
                        GameMID.canvas.state = 1;
                        break;
                    }
                }
                break;
            }
            case 3:
            case 4: {
                switch (key) {
                    case -2:
                    case GameCanvas.KEY_NUM8: {
                        this.dragSlider.scroll(this.dragStep);
                        break;
                    }
                    case -1:
                    case GameCanvas.KEY_NUM2: {
                        this.dragSlider.scroll(-this.dragStep);
                        break;
                    }
                    case -6: {
                        // Closing a text screen also returns to the stage grid when the current
                        // level is marked done, clearing that flag.
                        if (GameMID.canvas.level == null || !GameMID.canvas.level.levelDone) {
                            this.state = 0;
                            break;
                        }
                        GameMID.canvas.level.levelDone = false;
                        this.state = 7;
                        GameMID.canvas.state = 1;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // -7 ends the MIDlet through notifyDestroyed; -6 closes the dialog and returns to
                // the menu.
                if (key == -7) {
                    GameMID.instance.notifyDestroyed();
                    break;
                }
                if (key == -6) {
                    this.state = 0;
                    this.exitDialogShown = false;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * The touch area for the left soft key is the softLabelLeft size widened by 5 pixels and
     * raised by 8, anchored at the bottom-left corner.
     */
    public final boolean hitSoftLeft(final int x, final int y) {
        return GameUtil.inRect(x, y, 0, Screen.height - this.softLabelLeft.getHeight() - 8, this.softLabelLeft.getWidth() + 5, this.softLabelLeft.getHeight() + 8);
    }
    
    public final boolean hitSoftRight(final int x, final int y) {
        return GameUtil.inRect(x, y, Screen.width - this.softLabelLeft.getWidth() - 5, Screen.height - this.softLabelLeft.getHeight() - 8, this.softLabelLeft.getWidth() + 5, this.softLabelLeft.getHeight() + 8);
    }
    
    /**
     * Turns a press into the key code of what was touched, or records where a drag starts in
     * GameMID.canvas.
     */
    public final void onPointerPressed(final int x, final int y) {
        if (this.state == 0 && this.introShowing) {
            // Left half of the screen sends -6, right half -7, matching the two answers to the
            // sound prompt.
            if (GameUtil.inRect(x, y, 0, 0, Screen.width >> 1, Screen.height)) {
                this.handleKey(-6);
            }
            else {
                this.handleKey(-7);
            }
            return;
        }
        switch (this.state) {
            case 7: {
                GameMID.canvas.pointerX = x;
                break;
            }
            case 0: {
                // The strips beside the item box, reaching 5 pixels above and below it, act as the
                // previous and next arrows.
                final int sideWidth = Screen.width - this.itemWidth >> 1;
                if (GameUtil.inRect(x, y, 0, this.menuTop - 5, sideWidth, this.menuItemHeight + 10)) {
                    this.handleKey(-3);
                    break;
                }
                if (GameUtil.inRect(x, y, sideWidth + this.itemWidth, this.menuTop - 5, sideWidth, this.menuItemHeight + 10)) {
                    this.handleKey(-4);
                    break;
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                if (this.hitSoftLeft(x, y)) {
                    this.handleKey(-6);
                    break;
                }
                if (this.hitSoftRight(x, y)) {
                    this.handleKey(-7);
                    break;
                }
                // In the text screens the press height is recorded so that onPointerDragged can
                // scroll by the difference.
                if (this.state != 5) {
                    GameMID.canvas.pointerY = y;
                    break;
                }
                break;
            }
            case 2: {
                if (this.hitSoftLeft(x, y)) {
                    this.handleKey(-6);
                    break;
                }
                if (this.hitSoftRight(x, y)) {
                    this.handleKey(-7);
                    break;
                }
                // A press left of the bar and in the upper half of the dialog lowers the volume by
                // one step; a press right of the bar raises it.
                final int barX = this.dialogX + (this.dialogImage.getWidth() - this.musicIcons[0].getWidth() >> 1);
                if (GameUtil.inRect(x, y, 0, this.dialogY, barX, this.dialogImage.getHeight() >> 1)) {
                    if (this.volumeLevel > 0) {
                        --this.volumeLevel;
                        break;
                    }
                    break;
                }
                else if (GameUtil.inRect(x, y, barX + this.musicIcons[0].getWidth(), this.dialogY, barX, this.dialogImage.getHeight() >> 1)) {
                    if (this.volumeLevel < 5) {
                        ++this.volumeLevel;
                        break;
                    }
                    break;
                }
                else if (GameUtil.inRect(x, y, barX, this.dialogY, this.musicIcons[0].getWidth(), this.dialogImage.getHeight() >> 1)) {
                    GameMID.canvas.pointerHeld = true;
                    // A press on the bar sets the volume from the segment touched, each a fifth of
                    // the bar; with a bar 100 wide, x - barX of 45 gives 45 / 20 + 1 = 3.
                    this.volumeLevel = (x - barX) / (this.musicIcons[0].getWidth() / 5) + 1;
                    if (this.volumeLevel < 0) {
                        this.volumeLevel = 0;
                        break;
                    }
                    if (this.volumeLevel > 5) {
                        this.volumeLevel = 5;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
        }
    }
    
    /**
     * Handles drags: the text screens scroll, the stage grid detects a horizontal swipe and the
     * volume bar follows the finger.
     */
    public final void onPointerDragged(final int x, final int y) {
        if (this.state == 0 && this.introShowing) {
            return;
        }
        switch (this.state) {
            case 3:
            case 4: {
                // Scrolls by the previous height minus the new one, so moving up 20 pixels scrolls
                // the text by 20, then stores the new height for the next event.
                this.dragSlider.scroll(GameMID.canvas.pointerY - y);
                GameMID.canvas.pointerY = y;
                break;
            }
            case 5:
            case 0: {
                break;
            }
            case 7: {
                // A horizontal move of more than 10 pixels from the press marks a swipe, which
                // onPointerReleased turns into a page change.
                if (!GameMID.canvas.pointerHeld && (x - GameMID.canvas.pointerX > 10 || x - GameMID.canvas.pointerX < -10)) {
                    GameMID.canvas.pointerHeld = true;
                    break;
                }
                break;
            }
            case 2: {
                // The bar follows the finger only if the press landed on it, using the same
                // fifth-of-bar formula and clamping to 0 to 5.
                if (GameMID.canvas.pointerHeld) {
                    this.volumeLevel = (x - (this.dialogX + (this.dialogImage.getWidth() - this.musicIcons[0].getWidth() >> 1))) / (this.musicIcons[0].getWidth() / 5) + 1;
                    if (this.volumeLevel < 0) {
                        this.volumeLevel = 0;
                        break;
                    }
                    if (this.volumeLevel > 5) {
                        this.volumeLevel = 5;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Completes taps: releasing on the menu item opens it, and in the stage grid a swipe, soft key
     * or cell tap is passed to the board as a key code.
     */
    public final void onPointerReleased(final int x, final int y) {
        if (this.state == 0 && this.introShowing) {
            return;
        }
        switch (this.state) {
            case 0: {
                // The item box with the same 5-pixel margin above and below; releasing there acts
                // like -5.
                if (GameUtil.inRect(x, y, Screen.width - this.itemWidth >> 1, this.menuTop - 5, this.itemWidth, this.menuItemHeight + 10)) {
                    this.handleKey(-5);
                    break;
                }
                break;
            }
            case 7: {
                final StageMenu board = this.board;
                // a drag turns the page in the drag direction
                if (GameMID.canvas.pointerHeld) {
                    if (x > GameMID.canvas.pointerX) {
                        board.handleKey(GameCanvas.KEY_NUM1);
                        return;
                    }
                    board.handleKey(GameCanvas.KEY_NUM3);
                    return;
                }
                if (MainCanvas.engine.hitSoftLeft(x, y)) {
                    board.handleKey(-6);
                    return;
                }
                if (MainCanvas.engine.hitSoftRight(x, y)) {
                    board.handleKey(GameCanvas.KEY_NUM3);
                    return;
                }
                // Cells are hit-tested only once the page has stopped sliding, so a tap never
                // picks a cell that is still moving.
                if (board.scrollOffset == 0) {
                    final int boardX = board.marginX;
                    final int boardY = board.marginY;
                    if (x >= boardX && y >= boardY) {
                        final int cellWidth = board.cellWidth;
                        final int cellHeight = board.cellHeight;
                        // The width test allows x exactly on the right edge, which gives col equal
                        // to columns; the col check below rejects that case.
                        if (x - boardX <= cellWidth * board.columns && y - boardY < cellHeight * board.rows) {
                            final int col = (x - boardX) / cellWidth;
                            final int row = (y - boardY) / cellHeight;
                            if (col < board.columns && row < board.rows) {
                                // Turns the row on the page into the row across all pages, then
                                // selects it with -5 as a key would.
                                board.cursorRow = row + board.pageIndex * board.rows;
                                board.cursorCol = col;
                                board.handleKey(-5);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Loads one numbered image group; groups 2, 3 and 5 load only while still null, while 1, 4, 9
     * and 10 reload on each call.
     */
    final void loadRes(final int id) {
        if (id == 1) {
            this.logoImage1 = GameUtil.loadImage("/logo1.png");
            this.logoImage2 = GameUtil.loadImage("/logo2.png");
        }
        else if (id == 2) {
            if (this.titleImage == null) {
                this.titleImage = GameUtil.loadImage("/title.png");
            }
        }
        else if (id == 3) {
            if (this.backImage == null) {
                // Takes the canvas's background image instead of loading a file, so this needs
                // canvas.background to be already set.
                this.backImage = this.canvas.background;
            }
        }
        else if (id == 4) {
            // Reloaded every time the volume screen opens, since releaseRes(4) may have dropped
            // it.
            this.musicIcons = new Image[2];
            this.musicIcons[0] = GameUtil.loadImage("/music.png");
            this.musicIcons[1] = GameUtil.loadImage("/music_icon.png");
        }
        else if (id == 5) {
            if (this.dialogImage == null) {
                this.dialogImage = GameUtil.loadImage("/kuang.png");
                // Centres the dialog once; later layout uses these values even after releaseRes(5)
                // drops the image.
                this.dialogX = Screen.width - this.dialogImage.getWidth() >> 1;
                this.dialogY = Screen.height - this.dialogImage.getHeight() >> 1;
            }
        }
        else if (id == 9) {
            this.mainBack = GameUtil.loadImage("/mainback.png");
            this.itemImage = GameUtil.loadImage("/mainitem.png");
            this.menuStrings = GameUtil.loadImage("/menustr.png");
            // menustr.png holds five labels stacked, so one item is a fifth of its height; the
            // item box width sets the slide distance.
            this.menuItemHeight = this.menuStrings.getHeight() / 5;
            this.itemWidth = this.itemImage.getWidth();
            this.arrowImage = GameUtil.loadImage("/arrow.png");
            // The arrow image is split down the middle, one half for each side of the item box.
            this.arrowHalfWidth = this.arrowImage.getWidth() >> 1;
            this.arrowHeight = this.arrowImage.getHeight();
            this.soundToggleImage = GameUtil.loadImage("/issound.png");
            this.exitImage = GameUtil.loadImage("/exit.png");
        }
        else if (id == 10) {
            final Image softLeftSheet = GameUtil.loadImage("/softl.png");
            final int width = softLeftSheet.getWidth();
            final int halfHeight = softLeftSheet.getHeight() >> 1;
            // softl.png gives the full-width lower half as softLabelLeft and the left half of the
            // upper half as softLeftUp.
            this.softLabelLeft = Image.createImage(softLeftSheet, 0, halfHeight, width, halfHeight, 0);
            this.softLeftUp = Image.createImage(softLeftSheet, 0, 0, width >> 1, halfHeight, 0);
            this.menuTriangleImage = GameUtil.loadImage("/menu_triang.png");
            final Image softRightSheet = GameUtil.loadImage("/softr.png");
            final int width2 = softRightSheet.getWidth();
            final int halfHeight2 = softRightSheet.getHeight() >> 1;
            // softr.png gives its upper half as softRightUp and its lower half as softLeftDown.
            this.softRightUp = Image.createImage(softRightSheet, 0, 0, width2, halfHeight2, 0);
            this.softLeftDown = Image.createImage(softRightSheet, 0, halfHeight2, width2, halfHeight2, 0);
            this.restartIcon = GameUtil.loadImage("/restart.png");
        }
    }
    
    /**
     * Drops the references of one image group and logs the id to standard output; ids 2 and 10
     * leave their images in place.
     */
    final void releaseRes(final int id) {
        System.out.println("清空menu的res" + id);
        if (id == 1) {
            this.logoImage1 = null;
            this.logoImage2 = null;
        }
        else if (id != 2) {
            if (id == 3) {
                this.backImage = null;
            }
            else if (id == 4) {
                this.musicIcons = null;
            }
            else if (id == 5) {
                this.dialogImage = null;
            }
            else if (id == 9) {
                this.mainBack = null;
                this.itemImage = null;
                this.menuStrings = null;
                this.arrowImage = null;
                this.soundToggleImage = null;
                this.exitImage = null;
            }
        }
    }
    
    /**
     * Creates a single Random on first use and returns that same one on later calls.
     */
    public final Random getRandom() {
        if (this.random == null) {
            this.random = new Random();
        }
        return this.random;
    }
    
    /**
     * Creates the MIDI player on first use; turning music on applies volumeLevel times 20, so step
     * 3 gives 60, and turning it off sets volume 0 but keeps the player.
     */
    public final void playMusic(final boolean on) {
        if (this.music == null) {
            this.music = new MusicPlayer("/octopusblast.mid");
        }
        if (on) {
            this.music.setVolume(this.volumeLevel * 20);
        }
        else {
            this.music.setVolume(0);
        }
    }
}
