/*
 * Holds game-wide tuning values as static fields, all assigned once in the static initializer when
 * the class is first used; other package code reads them directly.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class Config 
{
    static Font font;
    static int dx;
    static int dy;
    static String recordStoreName;
    static byte startLevel;
    static byte maxLevel;
    static byte textMargin;
    static int menuScrollSpeed;
    static int waterLine;
    static int maxEmptyRows;
    static int largeStep;
    static int smallStep;
    static byte toolCount;
    static byte toolRate;
    static byte defaultLevel;
    static byte defaultStage;
    static byte maxTimeFactor;
    static int levelTime;
    static byte flagS;
    static boolean useMidi;
    static int sleepMillis;
    static int columnCount;
    static int rowCount;
    static byte stageColumns;
    static byte stageRows;
    static int logoGridColumns;
    static int logoGridRows;
    static int textScrollStep;
    static int stageMarginY;
    static int pageScrollSpeed;
    
    /**
     * Runs once per class load, so a value changed here applies to every reader for the whole run.
     */
    static
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        dx = 8;
        dy = 19;
        maxEmptyRows = 15;
        recordStoreName = "octopusBarrier_rms";
        startLevel = 7;
        maxLevel = 9;
        textMargin = 40;
        menuScrollSpeed = 10;
        waterLine = 550;
        largeStep = 60;
        smallStep = 20;
        toolCount = 3;
        toolRate = 4;
        defaultLevel = 0;
        defaultStage = 0;
        maxTimeFactor = 18;
        levelTime = 30;
        flagS = 0;
        // MusicPlayer creates its player with the MIDI content type when this is true and MPEG
        // audio when false.
        useMidi = true;
        // Length of each Thread.sleep slice in GameUtil.sleepMillis, so a wait can overrun its
        // target by up to this many milliseconds.
        sleepMillis = 10;
        columnCount = 7;
        rowCount = 12;
        stageColumns = 3;
        stageRows = 4;
        logoGridColumns = 8;
        logoGridRows = 8;
        textScrollStep = 8;
        stageMarginY = 80;
        pageScrollSpeed = 60;
    }
}
