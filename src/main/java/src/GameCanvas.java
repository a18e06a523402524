import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas

    implements PlayerListener, CommandListener

{

    static int gameMode = 0;

    static String levelName;

    static boolean paused;

    static int[] clipRect;

    static int[] bestScores;

    static boolean paused2 = false;

    static boolean drawingBusy = false;

    /**
     * debugMode is fixed once, at class initialisation, while gameMode is still 0, so it is false;
     * setting gameMode in initAndRun does not change it.
     */
    static final boolean debugMode = gameMode == 15;

    static boolean soundOn = true;

    static int lastKeyPressed = -1;

    static int lastKeyReleased = -1;

    /**
     * Like debugMode, this is fixed while gameMode is still 0, so it is false; setting gameMode
     * later does not change it.
     */
    static final boolean compactMode = gameMode == 16;

    static boolean audioEnabled = true;

    static int inputPosition = 0;

    static String charset;

    static final int alphabetSize = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
            .length();

    static int czCharCount;

    static final int keyboardSize = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
            .length();

    static int[] charWidths;

    static int[] charOffsets;

    static int[] czCharWidths;

    static int[] czCharOffsets;

    static Image fontImage;

    static Image banner;

    /**
     * Read while compactMode is false, so this starts at 12.
     */
    static int lineOffset = !compactMode ? 12 : 0;

    static int sceneTimer;

    static int counter;

    GameState gameState2;

    static int currentState = 0;

    static int count;

    static String[] langCodes;

    static String[] langNames;

    public static String[] instructionText;

    public static int scrollOffset;

    public static int ghostCount;

    public static int scrollMax;

    public static int fontSize;

    static int[] gradientTop;

    static int frameWidth;

    static int frameHeight;

    static byte[][] frameDataA;

    static int[] borderColors;

    static byte[][] borderData;

    static int[] shadowColors;

    static int panelWidth;

    static int panelHeight;

    static byte[][] panelData;

    static final int introFrames;

    static int[] keyHistory;

    static int helpWidth;

    static int helpHeight;

    static byte[][] helpMap;

    static Image hintImage;

    static Image hintImage2;

    static Image loadingImage;

    static int cursorCol2;

    static RecordStore saveStore;

    static boolean firstRun;

    final int[] baseSpeeds;

    final int[] slowSpeeds;

    final int[] colorMasks;

    // opposite of each of the four directions
    final int[] oppositeDir;

    static int frameCount;

    static long lastFrameTime;

    static long lastTick;

    static int bonusTimer;

    static boolean timerRunning;

    static int screenWidth;

    static int screenHeight;

    static int canvasHeight;

    static int canvasWidth;

    static int displayHeight;

    static int gapY;

    static int boardLeft;

    static int boardTop;

    static int clipLimit;

    static int mapOffsetX;

    static int mapOffsetY;

    static boolean isLowRes;

    static boolean musicStarted;

    static String[] menuItems;

    public Graphics canvasGraphics;

    public Image[] spriteSheet;

    public Image[] pngTiles;

    public Image[] backgroundImages;

    public Image[] iconImages;

    public Player[] players;

    public int currentMenu;

    public int selectedItem;

    public int previousItem;

    public int tickDelay;

    static int pauseCounter;

    public int speedFactor;

    public long startTime;

    public int previousKeys;

    public int actionCount;

    public Font menuFont;

    public Vector messages;

    public Random random;

    public int levelIndex;

    public int lives;

    public int score;

    public int highScore;

    public int bonusScore;

    public int timeLeft;

    public int hudX;

    public int hudY;

    public int hudWidth;

    public int[] itemX;

    public int[] itemY;

    public int[] itemType;

    public int itemCount;

    public int itemTimer;

    public int[] doorX;

    public int[] doorY;

    public int doorCount;

    public int doorTimer;

    public int doorState;

    public int[] enemyX;

    public int[] enemyY;

    public int[] enemyDx;

    public int[] enemyDy;

    public int[] enemyState;

    public int[] enemyTimer;

    public int[] enemySpeed;

    public int[] enemyType;

    public int enemyCount;

    public boolean levelDone;

    final int[] levelLayout;

    final int[] levelDifficulty;

    public int[] cellState;

    public int[] cellTimer;

    public int[] cellX;

    public int[] cellY;

    public int[] cellOwner;

    final int[] levelAccel;

    final int[] levelLaunch;

    final int[] levelDrift;

    final int[] levelSpacing;

    final int[] levelTime;

    final int[] stageTargets;

    final int[] stageRows;

    final int[] stageLevel;

    public int[] dirIndex;

    public int bonusCount2;

    public int[] cursorSprites;

    public int[] speedLevels;

    public int[] slotX;

    public int[] slotY;

    public int[] slotDx;

    public int[] slotDy;

    public boolean[] slotActive;

    public int[] shotX;

    public int[] shotY;

    public int[] shotDx;

    public int[] shotDy;

    public boolean[] shotActive;

    public int[] sparkX;

    public int[] sparkY;

    public int[] sparkTimer;

    public int[] sparkType;

    public int[] sparkColor;

    public int shotCount;

    public int shotTimer;

    public int sparkCount;

    public int[] bonusValues;

    public int comboCount;

    public int comboTimer;

    public int popupCount;

    public int popupTimer;

    public int[] popupX;

    public int[] popupY;

    public int[] popupLife;

    public int menuScroll;

    static boolean firstPaint;

    static Command okCommand;

    static Command backCommand;

    static int commandCount;

    static int pendingCommand;

    private static Image splashImage;

    int scrollX;

    int scrollY;

    int scrollStep;

    // key sequences "#00#1" to "#00#5"
    static final int[] secretCode1;

    static final int[] secretCode2;

    static final int[] secretCode3;

    static final int[] secretCode4;

    static final int[] secretCode5;

    static int codeProgress1;

    static int codeProgress2;

    static int codeProgress3;

    static int codeProgress4;

    static int codeProgress5;

    static boolean codeUnlocked1;

    static boolean codeUnlocked2;

    static boolean codeUnlocked3;

    static boolean codeUnlocked4;

    static boolean codeUnlocked5;



    static {

        String[] rtlLangs = {"ar", "he", "fa", "ur"};

        String[] nonLatinLangs = {"ar", "he", "fa", "ur", "bg", "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};

        String[] unicodeLangs = {"ar", "he", "fa", "ur", "bg", "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};

        gradientTop = new int[]{rgb(84, 84, 84), rgb(84, 84, 84), rgb(84, 84, 84), rgb(255, 255, 255), rgb(40, 40, 150),
                rgb(255, 153, 0)};

        borderColors = new int[]{rgb(255, 255, 255), rgb(255, 153, 0)};

        shadowColors = new int[]{rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 153, 0)};

        introFrames = 44;

        keyHistory = new int[20];

        cursorCol2 = -1;

        lastFrameTime = 0L;

        lastTick = 0L;

        bonusTimer = 0;

        timerRunning = false;

        musicStarted = false;

        pauseCounter = 0;

        firstPaint = true;

        okCommand = null;

        backCommand = null;

        pendingCommand = -1;

        secretCode1 = new int[]{35, 48, 48, 35, 49};

        secretCode2 = new int[]{35, 48, 48, 35, 50};

        secretCode3 = new int[]{35, 48, 48, 35, 51};

        secretCode4 = new int[]{35, 48, 48, 35, 52};

        secretCode5 = new int[]{35, 48, 48, 35, 53};

        codeProgress1 = 0;

        codeProgress2 = 0;

        codeProgress3 = 0;

        codeProgress4 = 0;

        codeProgress5 = 0;

        codeUnlocked1 = false;

        codeUnlocked2 = false;

        codeUnlocked3 = false;

        codeUnlocked4 = false;

        codeUnlocked5 = false;

    }



    /**
     * Allocates the fixed-size per-instance tables; their lengths cap how many items, doors,
     * enemies, shots, sparks and popups can exist.
     */
    public GameCanvas() {

        int[][] palettes = {{255, 255, 250, 255, 250, 190, 255, 180, 140, 255, 100, 80},
                {180, 255, 180, 140, 230, 140, 90, 180, 90, 40, 120, 40},
                {255, 240, 255, 255, 180, 250, 250, 130, 180, 240, 70, 100},
                {255, 190, 190, 240, 130, 130, 200, 80, 80, 160, 60, 60},
                {180, 180, 255, 140, 140, 220, 90, 90, 170, 40, 40, 100},
                {255, 200, 200, 220, 150, 150, 170, 100, 100, 100, 60, 60},
                {180, 180, 180, 150, 150, 150, 130, 130, 130, 100, 100, 100},
                {246, 62, 17, 16, 248, 44, 19, 208, 238, 222, 8, 235},
                {220, 220, 255, 180, 180, 230, 140, 140, 190, 100, 100, 150}};

        baseSpeeds = new int[]{3, 3, 3, 3, 3, 3, 3, 3};

        slowSpeeds = new int[]{2, 2, 2, 2, 2, 2, 2, 2};

        // Masks for the low 1, 2, 3 and 4 bytes: 0xFF, 0xFFFF, 0xFFFFFF, 0xFFFFFFFF.
        colorMasks = new int[]{255, 65535, 16777215, -1};

        oppositeDir = new int[]{2, 3, 0, 1};

        spriteSheet = new Image[151];

        pngTiles = new Image[151];

        backgroundImages = new Image[4];

        iconImages = new Image[16];

        players = new Player[19];

        currentMenu = 1;

        selectedItem = -1;

        previousItem = -1;

        tickDelay = 50;

        speedFactor = 1;

        previousKeys = 0;

        actionCount = 0;

        messages = new Vector();

        score = 0;

        itemX = new int[16];

        itemY = new int[16];

        itemType = new int[16];

        doorX = new int[4];

        doorY = new int[4];

        enemyX = new int[5];

        enemyY = new int[5];

        enemyDx = new int[5];

        enemyDy = new int[5];

        enemyState = new int[5];

        enemyTimer = new int[5];

        enemySpeed = new int[5];

        enemyType = new int[5];

        // 143 values, 13 per row over 11 rows, the same length as cellState, cellTimer and
        // cellOwner. The border is 512.
        levelLayout = new int[]{512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0,
                1, 1, 512, 512, 1, 512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                512, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512,
                512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512, 512, 1,
                512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 512, 512, 512, 512,
                512, 512, 512, 512, 512, 512, 512, 512, 512, 512};

        levelDifficulty = new int[]{2, 2, 2, 1, 1, 0, 0, 0};

        cellState = new int[143];

        cellTimer = new int[143];

        cellOwner = new int[143];

        levelAccel = new int[]{-700, -700, -700, -1000, -700, -700, -1000, -1000};

        levelLaunch = new int[]{-5000, -5000, -5000, -5000, -5000, -3000, -7000, -5000};

        levelDrift = new int[]{-300, -100, 0, -500, 0, 500, -300, 200};

        levelSpacing = new int[]{50, 50, 250, 50, 50, 50, 50, 50};

        levelTime = new int[]{1200, 1200, 1200, 1200, 3000, 2000, 1200, 1200};

        // stageTargets, stageRows and stageLevel run in parallel with 30 entries each. Each
        // stageLevel value (0..7) indexes the 8-entry per-level arrays.
        stageTargets = new int[]{1, 2, 11, 3, 2, 1, 4, 9, 5, 1, 11, 3, 2, 5, 1, 2, 11, 9, 1, 10, 2, 3, 5, 1, 2, 9, 4, 2, 10, 1};

        stageRows = new int[]{3, 4, 5, 3, 4, 5, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 4, 5, 3, 4, 5, 3, 4, 5};

        stageLevel = new int[]{0, 0, 1, 1, 1, 4, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7};

        speedLevels = new int[3];

        slotX = new int[4];

        slotY = new int[4];

        slotDx = new int[4];

        slotDy = new int[4];

        slotActive = new boolean[4];

        shotX = new int[4];

        shotY = new int[4];

        shotDx = new int[4];

        shotDy = new int[4];

        shotActive = new boolean[4];

        sparkX = new int[4];

        sparkY = new int[4];

        sparkTimer = new int[4];

        sparkType = new int[4];

        sparkColor = new int[4];

        bonusValues = new int[4];

        popupX = new int[4];

        popupY = new int[4];

        popupLife = new int[4];

    }



    public final void initAndRun()

    {

        levelName = System.getProperty("microedition.platform");



        // With no platform property the empty name matches no profile and falls to the height
        // check.
        if (levelName == null) {

            levelName = "";

        } else {

            // Upper-cased so the substring checks below ignore case.
            levelName = levelName.toUpperCase();

        }



        screenWidth = getWidth();

        screenHeight = getHeight();



        canvasHeight = screenHeight - (lineOffset + 1);



        // pick the device profile from the platform name or screen height
        if (levelName.indexOf("S700") != -1) {

            gameMode = 72;

        } else if (levelName.indexOf("K700") != -1) {

            gameMode = 71;

        } else if (levelName.indexOf("V800") != -1) {

            gameMode = 73;

        } else if (levelName.indexOf("X70") != -1) {

            gameMode = 100;

        } else {

            // 32 is kept only for a screen exactly 297 pixels high; any other height gives 14.
            gameMode = 32;

            if (screenHeight != 297) {

                gameMode = 14;

            }

        }



        try {

            Thread.sleep(100L);

        } catch (Exception exception) {

        }



        // Proportional face, plain style, small size, using the MIDP constant values.
        menuFont = Font.getFont(64, 0, 8);



        canvasGraphics = getOffscreenGraphics();



        canvasGraphics.setFont(menuFont);



        // This is exactly twice the screen width; for example, 176 becomes 352. The same doubling
        // applies to displayHeight.
        canvasWidth = (screenWidth * 240) / 120;



        displayHeight = (screenHeight * 240) / 120;



        // Centres a 240-wide board in the doubled width. For example, 352 gives 56.
        boardLeft = canvasWidth <= 240 ? 0 : (canvasWidth - 240) / 2;



        // Example: a 208-pixel screen gives displayHeight 416, so (416 - 240 - 12 - 12) / 3 = 50.
        gapY = displayHeight <= 240 + lineOffset + 12 ? 0 : (displayHeight - 240 - lineOffset - 12) / 3;



        boardTop = boardLeft;



        // Example: displayHeight 416 gives (416 - 252) / 2 = 82. It is then scaled to 73 and
        // offset to 75 below.
        clipLimit = displayHeight <= 240 + lineOffset ? 0 : (displayHeight - 240 - lineOffset) / 2;



        if (screenHeight < 140) {

            // On screens under 140 pixels this can go negative. For example, 128 gives 256 - 266 =
            // -10.
            clipLimit = displayHeight - 266;

        } else {

            clipLimit = (clipLimit * 9) / 10 + (screenHeight <= 166 ? -12 : 2);

        }



        if (screenHeight >= 140 && screenHeight < 146) {

            clipLimit += 8;

        }



        mapOffsetX = 20 + boardLeft + 0;

        mapOffsetY = 60 + clipLimit;



        // True for screens under 135 pixels high.
        isLowRes = displayHeight < 270;



        sceneTimer = -6;

        counter = -7;



        if (compactMode) {

            setCommandListener(this);

        }



        // Thresholds are in doubled pixels, so 275 corresponds to a 138-pixel screen.
        if (displayHeight < 275) {

            ghostCount = 3;

        } else if (displayHeight < 298) {

            ghostCount = 4;

        } else if (displayHeight < 316) {

            ghostCount = 5;

        } else if (screenHeight > 158 && screenHeight < 170) {

            ghostCount = 5;

        } else {

            ghostCount = 6;

        }



        if (gameMode == 20) {

            ghostCount = 4;

            fontSize = 28;

        } else if (gameMode != 33) {

            if (gameMode == 70) {

                ghostCount = 4;

                fontSize = 30;

            } else if (gameMode == 21) {

                ghostCount = 4;

                fontSize = 26;

            } else if (gameMode == 16) {

                ghostCount = 4;

                fontSize = 26;

            } else if (gameMode == 44 || gameMode == 120) {

                ghostCount = 4;

                fontSize = 24;

            } else if ((gameMode / 10) == 4) {

                ghostCount = 5;

                fontSize = 18;

            } else if (gameMode == 110) {

                ghostCount = 4;

                fontSize = 24;

            } else {

                fontSize = 26;

            }

        } else {

            // Profile 33 is capped at 5.
            if (ghostCount == 6) {

                --ghostCount;

            }

            fontSize = 26;

        }



        this.random = new Random();



        firstRun = isFirstRun();



        initGameData();



        // Must come before loadFontsAndText, which reads langCodes and count.
        initLanguage();



        loadFontsAndText();



        setScreen(1);



        // This loop never returns and has no sleep of its own. An exception from tick is swallowed
        // so one bad frame does not end the game.
        while (true) {

            int k = consumeSoftKeyFlags();

            // keys newly pressed since the last frame
            this.actionCount = (previousKeys ^ 0x7fffffff) & k;

            previousKeys = k;

            try {

                tick();

                actionCount = 0;

            } catch (Exception exception) {

            }

        }

    }



    /**
     * Returns null when the resource is missing or cannot be decoded, so callers must allow for
     * null.
     */
    public final Image loadImage(String path) {

        Image image = null;

        try {

            image = Image.createImage(path);

        } catch (Exception exception) {

        }

        return image;

    }



    /**
     * All four slots are released and collected before the new set is allocated. For example,
     * index 2 reads "/bg2.bin".
     */
    public final void loadBackground(int index) {

        int i = 0;

        while (i < 4) {

            backgroundImages[i] = null;

            ++i;

        }



        System.gc();



        loadImages(backgroundImages, new StringBuffer().append("/bg").append(index).append(".bin").toString(), false);

    }



    // reads a count followed by length-prefixed PNG images from a resource
    public final void loadImages(Image[] images, String path, boolean progressFlag) {

        // Old images are released first so their memory can be reclaimed before decoding. A null
        // array skips this step.
        if (images != null) {

            int i = 0;

            while (i < images.length) {

                images[i] = null;

                ++i;

            }

            System.gc();

        }



        DataInputStream stream = null;



        try {

            // If the resource is missing, the reads fail, the outer catch ends loading, and every
            // slot stays null.
            stream = new DataInputStream(this.getClass().getResourceAsStream(path));



            int k = stream.readInt();



            int i = 0;

            while (i < k) {

                try {

                    // The length and bytes are read before the slot is assigned. An entry past the
                    // end of the array is still consumed and then dropped, so later entries stay
                    // aligned.
                    byte[] data = new byte[stream.readInt()];



                    stream.readFully(data);



                    images[i] = Image.createImage(data, 0, data.length);



                    // For the sprite sheet only, these twelve indices (three in a row, every 15)
                    // also load a separate PNG into pngTiles. For example, i = 19 loads "/19.png".
                    if (images == spriteSheet && (i == 4 || i == 5 || i == 6 || i == 19 || i == 20 || i == 21 || i == 34 || i == 35 || i == 36 || i == 49 || i == 50 || i == 51)) {

                        pngTiles[i] = Image.createImage(

                            new StringBuffer().append(

                            new StringBuffer().append("/").append(i).toString()).append(".png").toString());

                    }

                } catch (Exception exception) {

                }



                // Progress is reported for every entry, including one that failed to decode.
                if (progressFlag) {

                    try {

                        drawLoadingScreen(i);

                    } catch (Exception exception1) {

                    }

                }

                ++i;

            }

        } catch (Exception exception) {

        }



        try {

            stream.close();

        } catch (Exception exception) {

        }

    }



    public final void loadFontsAndText()

    {

        boolean flag = false;

        int i = 0;

        // Only the first count entries of langCodes are searched. This must run after langCodes
        // and count are filled.
        while (i < count) {

            if (langCodes[i].equals("cz")) {

                flag = true;

            }

            ++i;

        }



        fontImage = loadImage("/font.png");



        if (flag) {

            banner = loadImage("/f__cz.png");

        }



        charWidths = (new int[]{5, 5, 5, 5, 4, 4, 5, 5, 2, 5, 5, 4, 7, 6, 5, 5,

        5, 5, 5, 4, 5, 5, 8, 5, 6, 5, 5, 4, 5, 5,

        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5,

        5, 4, 5, 5, 5, 5, 4, 5, 5, 5, 5, 4, 5, 5,

        6, 6, 2, 2, 2, 2, 2, 5, 9, 8});



        // Each offset is the sum of all earlier widths, giving x positions in the font strip.
        // Widths 5, 5, 5 give offsets 0, 5, 10.
        charOffsets = new int[charWidths.length];



        int[] offsets = charOffsets;

        int k = 0;

        int j = 0;

        while (j < charWidths.length) {

            offsets[j] = k;

            k += charWidths[j];

            ++j;

        }



        if (flag) {

            try {

                gameState2 = new GameState("text__cz.txt");

            } catch (Exception exception) {

            }



            charset = gameState2.getStrings("chars")[0];



            czCharCount = charset.length();



            // Only the "chars" string is kept; the rest of the text table is dropped so it can be
            // reclaimed.
            gameState2.entries.clear();

            gameState2 = null;



            System.gc();



            // Reset so the second strip's offsets also start at 0.
            k = 0;



            czCharWidths = (new int[]{5, 5, 5, 5, 5, 2, 6, 5, 5, 5, 6, 5, 5, 6,

            5});



            czCharOffsets = new int[czCharWidths.length];



            offsets = czCharOffsets;

            j = 0;

            while (j < czCharWidths.length) {

                offsets[j] = k;

                k += czCharWidths[j];

                ++j;

            }

        }

    }



    /**
     * Reads saved values by key, then closes the store again.
     */
    public final void initGameData() {

        openStore();



        hudX = loadInt(1);



        currentMenu = loadInt(2);



        dirIndex = loadIntArray(10, 3);



        speedLevels = loadIntArray(12, 3);



        cursorSprites = loadIntArray(11, 3);



        bonusCount2 = 0;



        closeStore();

    }



    public final void drawLoadingScreen(int loadingIndex)

    {

        if (loadingIndex < GameCanvas.introFrames && soundOn)

        {

            // When debugMode is set, the last third of the intro frames is drawn only on even
            // indices.
            if (!debugMode || loadingIndex < ((GameCanvas.introFrames * 2) / 3) ||

                    (loadingIndex % 2 == 0))

            {

                // Example: a 208-pixel screen gives a shift of 3.
                int shift = screenHeight / 60;



                // The screen is cleared only on the first frame; later frames draw over the
                // previous one.
                if (loadingIndex == 0)

                {

                    canvasGraphics.setColor(255, 255, 255);

                    canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);

                }



                // Since this branch needs loadingIndex < 44, percent ranges 0..97 and never
                // reaches 100 here. For example, index 22 gives 50.
                int percent = loadingIndex * 100 / GameCanvas.introFrames;



                replaceRandomTiles(frameDataA, ((byte) (0)), ((byte) (3)), percent);

                replaceRandomTiles(frameDataA, ((byte) (1)), ((byte) (4)), percent);

                replaceRandomTiles(helpMap, ((byte) (0)), ((byte) (3)), percent);

                replaceRandomTiles(helpMap, ((byte) (2)), ((byte) (5)), percent);

                replaceRandomTiles(borderData, ((byte) (0)), ((byte) (1)), percent);

                replaceRandomTiles(panelData, ((byte) (0)), ((byte) (2)), percent);

                replaceRandomTiles(panelData, ((byte) (1)), ((byte) (3)), percent);



                // Centres a 126-pixel (18 × 7) block. For example, 176 - 126 = 50, halved to 25.
                int lw = (screenWidth - (18 * 7)) / 2;

                int lh = ((screenHeight - 20) - 10) / 2;



                drawTiles(canvasGraphics, frameDataA,

                        lw, lh - shift, 1, 1,

                        gradientTop, loadingIndex == 0, true);



                drawTiles(canvasGraphics, helpMap,

                        lw, lh - 30 - shift, 1, 1,

                        gradientTop, loadingIndex == 0, true);



                drawTiles(canvasGraphics, borderData,

                        0, 0, 1, 1,

                        borderColors, false, false);



                drawTiles(canvasGraphics, borderData,

                        0, screenHeight - 10, 1, 1,

                        borderColors, false, true);



                drawTiles(canvasGraphics, panelData,

                        (screenWidth - panelWidth) / 2, ((screenHeight + 30) - 10) / 2 + shift,

                        1, 0,

                        shadowColors, false, true);

            }



            // The extra 80 ms per frame applies only to profiles 32 and 23.
            if (gameMode == 32 || gameMode == 23) {

                try {

                    Thread.sleep(80L);

                } catch (Exception exception) {

                }

            }

        } else if (soundOn) {

            int j = (screenWidth - hintImage.getWidth()) / 2;

            int k = (screenHeight - hintImage.getHeight()) / 2;



            char c = '\0';



            // slide the second image in over the first
            if (j + ((loadingIndex - introFrames) * 4) < screenWidth + hintImage2.getWidth()) {

                canvasGraphics.setColor(255, 255, 255);

                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);

                canvasGraphics.drawImage(hintImage, j, ((screenHeight - hintImage.getHeight()) / 2), 20);

                canvasGraphics.drawImage(hintImage2, -hintImage2.getWidth() + j + ((loadingIndex - introFrames) * 4), k, 20);



                canvasGraphics.fillRect(j + ((loadingIndex - introFrames) * 4), k, screenWidth, hintImage.getHeight());



                canvasGraphics.fillRect(0, k, j, hintImage.getHeight());

                canvasGraphics.fillRect(screenWidth - j, k, j, hintImage.getHeight());

                canvasGraphics.fillRect(0, k + hintImage.getHeight(), screenWidth,  - k + screenHeight);

            }

        } else {

            // Halving makes each step fire on two indices. For example, 286 and 287 both run
            // initGameData, so each reload can run twice.
            if (loadingIndex / 2 == 143) {

                initGameData();

            }

            if (loadingIndex / 2 == 145) {

                initLanguage();

            }

            if (loadingIndex / 2 == 147) {

                loadFontsAndText();

            }



            // Loaded once and then kept for later calls.
            if (loadingImage == null) {

                try {

                    loadingImage = Image.createImage("/lade.png");

                } catch (Exception exception) {

                }

            }



            int j = screenWidth / 4;

            int k = 0;



            int l = 0;



            // redraw only when the progress bar length changes
            if (cursorCol2 != (j * loadingIndex) / 302) {

                cursorCol2 = (j * loadingIndex) / 302;



                canvasGraphics.drawImage(loadingImage,

                        (screenWidth - loadingImage.getWidth()) / 2,

                        (screenHeight - loadingImage.getHeight()) / 2, 20);



                canvasGraphics.setColor(255, 255, 255);

                // A white frame 4 pixels larger, then a black inset, then the blue fill of width
                // cursorCol2, all 10 pixels from the right and bottom edges.
                canvasGraphics.fillRect(screenWidth - 10 - j - 2 - 2, (screenHeight - 10) - 6 - 2 - 2, j + 2 + 2,

                        10);

                canvasGraphics.setColor(0);

                canvasGraphics.fillRect(screenWidth - 10 - j - 2 - 1, (screenHeight - 10) - 6 - 2 - 1, j + 2,

                        8);

                canvasGraphics.setColor(0, 0, 255);

                canvasGraphics.fillRect(screenWidth - 10 - j - 2, (screenHeight - 10) - 6 - 2, cursorCol2, 6);

            }

        }



        // Runs in every branch, including when nothing was redrawn.
        updateFrame();

    }

}
