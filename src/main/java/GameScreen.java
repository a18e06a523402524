import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the game loop and also acts as the sound player and command
 * listener.
 */
public class GameScreen extends GameCanvas implements PlayerListener, CommandListener {
    public static int deviceModel = 0;
    public static String platformName;
    public static boolean paused = false;
    public static boolean running;
    public static int[] savedValues;
    public static int[] savedFlags;
    public static boolean exitRequested = false;
    public static boolean interrupted = false;
    /**
     * Evaluated once at class load while deviceModel is still 0, so the model detected later in
     * mainLoop does not change it; it is false.
     */
    public static final boolean slowDevice = deviceModel == 15;
    public static boolean showIntro = true;
    public static int pendingState = -1;
    public static int previousState = -1;
    /**
     * Same as slowDevice: fixed at class load from deviceModel 0, so it is false and
     * softKeyBarHeight below starts at 24.
     */
    public static final boolean useCommands = deviceModel == 16;
    public static boolean firstRun = true;
    public static int menuSelection = 0;
    public static String charset;
    public static final int defaultCharCount = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
            .length();
    public static int charCount;
    public static final int latinCharCount = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
            .length();
    public static Image fontImage;
    public static Image altFontImage;
    /**
     * Each row is four RGB triples, 12 values.
     */
    public final int[][] colorSchemes = {{255, 255, 250, 255, 250, 190, 255, 180, 140, 255, 100, 80},
            {180, 255, 180, 140, 230, 140, 90, 180, 90, 40, 120, 40},
            {255, 240, 255, 255, 180, 250, 250, 130, 180, 240, 70, 100},
            {255, 190, 190, 240, 130, 130, 200, 80, 80, 160, 60, 60},
            {180, 180, 255, 140, 140, 220, 90, 90, 170, 40, 40, 100},
            {255, 200, 200, 220, 150, 150, 170, 100, 100, 100, 60, 60},
            {180, 180, 180, 150, 150, 150, 130, 130, 130, 100, 100, 100},
            {246, 62, 17, 16, 248, 44, 19, 208, 238, 222, 8, 235},
            {220, 220, 255, 180, 180, 230, 140, 140, 190, 100, 100, 150}};
    public static int scrollOffset = 0;
    public static int softKeyBarHeight = !useCommands ? 24 : 0;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int backKey;
    public TextResource textResource;
    public static int languageIndex = 0;
    public static int languageCount;
    public static String[] languageCodes;
    public static String[] languageNames;
    public static final String[] rtlLanguages = {"ar", "he", "fa", "ur"};
    public static final String[] specialFontLanguages = {"ar", "he", "fa", "ur", "bg", "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};
    public static final String[] systemFontLanguages = {"ar", "he", "fa", "ur", "bg", "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};
    public static String[] texts;
    public static int topRow;
    public static int visibleRows;
    public static int selectedRow;
    public static int rowHeight;
    public static boolean menuOpen = false;
    /**
     * The first half of each palette holds start colours and the second half final colours;
     * replaceRandomPixels moves index 0 to 3, 1 to 4 and 2 to 5 here, and drawPixels treats
     * indices at or above length / 2 as final.
     */
    public static int[] logoPalette = {rgb(84, 84, 84), rgb(84, 84, 84), rgb(84, 84, 84), rgb(255, 255, 255), rgb(40, 40, 150),
            rgb(255, 153, 0)};
    public static int logoWidth;
    public static int logoHeight;
    public static byte[][] logoPixels;
    public static int[] borderPalette = {rgb(255, 255, 255), rgb(255, 153, 0)};
    public static byte[][] borderPixels;
    public static int[] subtitlePalette = {rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 153, 0)};
    public static int subtitleWidth;
    public static int subtitleHeight;
    public static byte[][] subtitlePixels;
    public static final int INTRO_FRAMES;
    public static int[] randomTable;
    public static Image logoImage;
    public static Image wipeImage;
    public static Image loadingImage;
    public static int loadingProgress;
    public static RecordStore recordStore;
    public static boolean freshInstall;
    public final int[] startLives = {3, 3, 3, 3, 3, 3, 3, 3};
    public final int[] startRange = {2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Masks keep the low 8, 16, 24 or all 32 bits.
     */
    public final int[] colorMasks = {255, 65535, 16777215, -1};
    /**
     * Index d maps to (d + 2) % 4, the reverse direction.
     */
    public final int[] oppositeDirection = {2, 3, 0, 1};
    public static int score;
    public static long startTime;
    public static long pauseTime;
    public static int elapsedSeconds;
    public static boolean timerRunning;
    public static int screenWidth;
    public static int screenHeight;
    public static int usableHeight;
    public static int scaledWidth;
    public static int scaledHeight;
    public static int marginY;
    public static int offsetX;
    public static int menuX;
    public static int offsetY;
    public static int textX;
    public static int textY;
    public static boolean smallScreen;
    public static boolean soundPlaying;
    public static String[] messageLines;
    public Graphics graphics;
    public Image[] tileImages = new Image[151];
    public Image[] altTileImages = new Image[151];
    public Image[] backgroundImages = new Image[4];
    public Image[] spriteImages = new Image[16];
    public Player[] sounds = new Player[19];
    public int soundSetting = 1;
    public int currentSound = -1;
    public int queuedSound = -1;
    public int volume = 50;
    public final int maxVolume;
    public final int volumeStep;
    public static int gameState;
    public int level;
    public long lastFrameTime;
    public int previousKeys;
    public int pressedKeys;
    public Font font;
    public Vector effects;
    public Random random;
    public int playerX;
    public int playerY;
    public int playerDirection;
    public int playerFrame;
    public int playerSpeed;
    public int playerRange;
    public int playerBombs;
    public int highScore;
    public int lives;
    public int timeLeft;
    public int[] bombX;
    public int[] bombY;
    public int[] bombTimer;
    public int bombCount;
    public int explosionCount;
    public int[] itemX;
    public int[] itemY;
    public int itemCount;
    public int exitX;
    public int exitY;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyStartX;
    public int[] enemyStartY;
    public int[] enemyTimer;
    public int[] enemyFlags;
    public int[] enemyAnim;
    public int[] enemySpeed;
    public int enemyCount;
    public boolean bossActive;
    public final int[] initialMap;
    public final int[] animFrames;
    public int[] board;
    public int[] tileMap;
    public int[] tileOwners;
    public int[] tileScores;
    public int[] tileTimers;
    public final int[] bossOffsetX;
    public final int[] bossOffsetY;
    public final int[] bossSpeedX;
    public final int[] bossSpeedY;
    public final int[] bossTimerMax;
    public final int[] levelTimes;
    public final int[] enemyCounts;
    public final int[] enemyKindBase;
    public String[] playerNames;
    public int[] highScores;
    public int highScoreIndex;
    public int[] highScoreLevels;
    public int[] highScoreTimes;
    public int[] actorFlags;
    public int[] bombCounts;
    public int[] capacity;
    public int[] activeBombs;
    public boolean[] done;
    public int[] posX;
    public int[] posY;
    public int[] direction;
    public int[] animFrame;
    public boolean[] alive;
    public int[] lifeCounts;
    public int[] currentHp;
    public int[] agentType;
    public int[] blinkFlag;
    public int[] maxHp;
    public int deathTimer;
    public int numAgents;
    public int activeAgent;
    public int[] itemTypes;
    public int dropCounter;
    public int dropLimit;
    public int bonusX;
    public int bonusY;
    public boolean bonusVisible;
    public int[] dropTable;
    public int[] dropChance;
    public int[] dropWeight;
    public int dropIndex;
    public static boolean commandsVisible;
    public static Command leftCommand;
    public static Command rightCommand;
    public static int commandKey;
    public static int pendingCommand;
    private static Image offscreenImage;
    public int inputIndex;
    public int inputTimer;
    public int inputKey;
    // Key code sequences "#00#1" to "#00#5"
    public static final int[] cheatCode1;
    public static final int[] cheatCode2;
    public static final int[] cheatCode3;
    public static final int[] cheatCode4;
    public static final int[] cheatCode5;
    public static int cheatProgress1;
    public static int cheatProgress2;
    public static int cheatProgress3;
    public static int cheatProgress4;
    public static int cheatProgress5;
    public static boolean cheat1Active;
    public static boolean cheat2Active;
    public static boolean cheat3Active;
    public static boolean cheat4Active;
    public static boolean cheat5Active;

    static {
        INTRO_FRAMES = 44;
        randomTable = new int[20];
        loadingProgress = -1;
        startTime = 0L;
        pauseTime = 0L;
        elapsedSeconds = 0;
        timerRunning = false;
        soundPlaying = false;
        gameState = 0;
        commandsVisible = true;
        leftCommand = null;
        rightCommand = null;
        pendingCommand = -1;
        cheatCode1 = new int[]{35, 48, 48, 35, 49};
        cheatCode2 = new int[]{35, 48, 48, 35, 50};
        cheatCode3 = new int[]{35, 48, 48, 35, 51};
        cheatCode4 = new int[]{35, 48, 48, 35, 52};
        cheatCode5 = new int[]{35, 48, 48, 35, 53};
        cheatProgress1 = 0;
        cheatProgress2 = 0;
        cheatProgress3 = 0;
        cheatProgress4 = 0;
        cheatProgress5 = 0;
        cheat1Active = false;
        cheat2Active = false;
        cheat3Active = false;
        cheat4Active = false;
        cheat5Active = false;
    }

    public GameScreen(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        maxVolume = 100;
        volumeStep = 10;
        level = 1;
        previousKeys = 0;
        pressedKeys = 0;
        effects = new Vector();
        playerFrame = 0;
        bombX = new int[16];
        bombY = new int[16];
        bombTimer = new int[16];
        itemX = new int[4];
        itemY = new int[4];
        enemyX = new int[5];
        enemyY = new int[5];
        enemyStartX = new int[5];
        enemyStartY = new int[5];
        enemyTimer = new int[5];
        enemyFlags = new int[5];
        enemyAnim = new int[5];
        enemySpeed = new int[5];
        // Rows of 13 cells fill the 143-cell board: 512 runs round the edge and on every second
        // cell of alternate rows, and 1 marks the cells next to the corners.
        initialMap = new int[]{512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0,
                1, 1, 512, 512, 1, 512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                512, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512,
                512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512, 512, 1,
                512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 512, 512, 512, 512,
                512, 512, 512, 512, 512, 512, 512, 512, 512, 512};
        animFrames = new int[]{2, 2, 2, 1, 1, 0, 0, 0};
        board = new int[143];
        tileMap = new int[143];
        tileTimers = new int[143];
        bossOffsetX = new int[]{-700, -700, -700, -1000, -700, -700, -1000, -1000};
        bossOffsetY = new int[]{-5000, -5000, -5000, -5000, -5000, -3000, -7000, -5000};
        bossSpeedX = new int[]{-300, -100, 0, -500, 0, 500, -300, 200};
        bossSpeedY = new int[]{50, 50, 250, 50, 50, 50, 50, 50};
        bossTimerMax = new int[]{1200, 1200, 1200, 1200, 3000, 2000, 1200, 1200};
        // levelTimes, enemyCounts and enemyKindBase have 30 entries each and are read in parallel,
        // so keep them the same length.
        levelTimes = new int[]{1, 2, 11, 3, 2, 1, 4, 9, 5, 1, 11, 3, 2, 5, 1, 2, 11, 9, 1, 10, 2, 3, 5, 1, 2, 9, 4, 2, 10, 1};
        // No entry may exceed 5, the length of the enemy arrays.
        enemyCounts = new int[]{3, 4, 5, 3, 4, 5, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 4, 5, 3, 4, 5, 3, 4, 5};
        // Values run from 0 to 7, within the 8-entry boss tables above.
        enemyKindBase = new int[]{0, 0, 1, 1, 1, 4, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7};
        playerNames = new String[3];
        highScoreTimes = new int[3];
        actorFlags = new int[4];
        bombCounts = new int[4];
        capacity = new int[4];
        activeBombs = new int[4];
        done = new boolean[4];
        posX = new int[4];
        posY = new int[4];
        direction = new int[4];
        animFrame = new int[4];
        alive = new boolean[4];
        lifeCounts = new int[4];
        currentHp = new int[4];
        agentType = new int[4];
        blinkFlag = new int[4];
        maxHp = new int[4];
        itemTypes = new int[4];
        dropTable = new int[4];
        dropChance = new int[4];
        dropWeight = new int[4];
    }

    /**
     * Detects the device, sets layout and keys, loads settings and language, then runs the frame
     * loop on the calling thread.
     */
    public void mainLoop() {
        platformName = System.getProperty("microedition.platform");
        // A null platform becomes empty, so every name check fails and detection falls to the
        // screen height test.
        if (platformName == null) {
            platformName = "";
        } else {
            platformName = platformName.toUpperCase();
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        usableHeight = screenHeight - (softKeyBarHeight + 0);
        if (platformName.indexOf("S700") != -1) {
            deviceModel = 72;
        } else if (platformName.indexOf("K700") != -1) {
            deviceModel = 71;
        } else if (platformName.indexOf("V800") != -1) {
            deviceModel = 73;
        } else if (platformName.indexOf("X70") != -1) {
            deviceModel = 100;
        } else if (screenHeight == 297) {
            deviceModel = 32;
        } else {
            deviceModel = 18;
        }
        try {
            Thread.sleep(100L);
        } catch (Exception e) {}
        // Face 64, style 0 and size 8 are the MIDP constants for proportional, plain and small.
        // Fonts under 14 px fall back to medium (0), then large (16), except in model family 4.
        font = Font.getFont(64, 0, 8);
        if (font.getHeight() < 14 && deviceModel / 10 != 4) {
            font = Font.getFont(64, 0, 0);
            if (font.getHeight() < 14) {
                font = Font.getFont(64, 0, 16);
            }
        }
        graphics = getGraphics();
        graphics.setFont(font);
        // The factor 240 / 240 is 1, so the scaled sizes equal the screen sizes.
        scaledWidth = screenWidth * 240 / 240;
        scaledHeight = screenHeight * 240 / 240;
        // E.g. a 320 px width gives offsetX (320 - 240) / 2 = 40.
        offsetX = scaledWidth > 240 ? (scaledWidth - 240) / 2 : 0;
        // E.g. a height of 320 with the 24 px bar gives (320 - 240 - 24 - 12) / 3 = 14.
        marginY = scaledHeight > 240 + softKeyBarHeight + 12 ? (scaledHeight - 240 - softKeyBarHeight - 12) / 3 : 0;
        menuX = offsetX;
        offsetY = scaledHeight > 240 + softKeyBarHeight ? (scaledHeight - 240 - softKeyBarHeight) / 2 : 0;
        if (screenHeight >= 140 && screenHeight < 146) {
            offsetY += 8;
        }
        textX = 20 + offsetX + 0;
        textY = 60 + offsetY;
        smallScreen = scaledHeight < 270;
        // Soft key codes differ between device families
        if (deviceModel / 10 != 2 && deviceModel / 10 != 13) {
            if (deviceModel / 10 == 6) {
                leftSoftKey = -1;
                rightSoftKey = -4;
                backKey = -12;
            } else if (deviceModel / 10 == 9) {
                leftSoftKey = -21;
                rightSoftKey = -22;
            } else {
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
        } else {
            leftSoftKey = -21;
            rightSoftKey = -22;
        }
        if (useCommands) {
            setCommandListener(this);
        }
        // E.g. a height of 320 passes every threshold and gets 6 rows.
        if (scaledHeight < 275) {
            visibleRows = 3;
        } else if (scaledHeight < 298) {
            visibleRows = 4;
        } else if (scaledHeight < 316) {
            visibleRows = 5;
        } else if (screenHeight > 158 && screenHeight < 170) {
            visibleRows = 5;
        } else {
            visibleRows = 6;
        }
        if (deviceModel == 20) {
            visibleRows = 4;
            rowHeight = 28;
        } else if (deviceModel != 33) {
            if (deviceModel == 70) {
                visibleRows = 4;
                rowHeight = 30;
            } else if (deviceModel == 21) {
                visibleRows = 4;
                rowHeight = 26;
            } else if (deviceModel == 16) {
                visibleRows = 4;
                rowHeight = 26;
            } else if (deviceModel != 44 && deviceModel != 120) {
                if (deviceModel / 10 == 4) {
                    visibleRows = 5;
                    rowHeight = 18;
                } else if (deviceModel == 110) {
                    visibleRows = 4;
                    rowHeight = 24;
                } else {
                    rowHeight = 20;
                }
            } else {
                visibleRows = 4;
                rowHeight = 24;
            }
        } else {
            if (visibleRows == 6) {
                visibleRows = 5;
            }
            rowHeight = 26;
        }
        random = new Random();
        freshInstall = isFreshInstall();
        loadSettings();
        selectLanguage();
        loadFonts();
        setState(1);
        while (true) {
            int keys = readKeys();
            // Keys that went down since the previous frame
            pressedKeys = (previousKeys ^ 0x7fffffff) & keys;
            previousKeys = keys;
            // Any exception from a frame is dropped and the loop carries on; this loop never ends,
            // so mainLoop never returns.
            try {
                update();
                pressedKeys = 0;
            } catch (Exception e) {}
        }
    }

    /**
     * Returns null if the image cannot be created, so callers must allow for null.
     */
    public Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {}
        return image;
    }

    public void loadBackground(int index) {
        // Dropping the old images and collecting first frees memory before the new set is decoded.
        // E.g. index 2 reads "/bg2.bin".
        for (int i = 0; i < 4; i++) {
            backgroundImages[i] = null;
        }
        System.gc();
        loadImages(backgroundImages, new StringBuffer().append("/bg").append(index).append(".bin").toString(), false);
    }

    /**
     * The resource holds an int count, then for each image an int length and that many bytes of
     * image data. A bad image leaves its slot null and reading goes on; a stream error stops the
     * rest.
     */
    public void loadImages(Image[] images, String path, boolean showProgress) {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            System.gc();
        }
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                try {
                    byte[] data = new byte[stream.readInt()];
                    stream.readFully(data);
                    images[i] = Image.createImage(data, 0, data.length);
                    // These tile indices come in threes, 15 apart, and also get a separate
                    // "/<i>.png" copy in altTileImages.
                    if (images == tileImages && (i == 4 || i == 5 || i == 6 || i == 19 || i == 20 || i == 21 || i == 34
                            || i == 35 || i == 36 || i == 49 || i == 50 || i == 51)) {
                        altTileImages[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
                    }
                } catch (Exception e) {}
                if (showProgress) {
                    try {
                        drawLoading(i);
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
        try {
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * The extra font and charset are loaded only when some language code is "cz". The text table
     * is cleared afterwards and only the first "chars" string is kept.
     */
    public void loadFonts() {
        int hasCzech = 0;
        for (int i = 0; i < languageCount; i++) {
            if (languageCodes[i].equals("cz")) {
                hasCzech = 1;
            }
        }
        fontImage = loadImage("/font.png");
        if (hasCzech != 0) {
            altFontImage = loadImage("/f__cz.png");
        }
        if (hasCzech != 0) {
            try {
                textResource = new TextResource("text__cz.txt");
            } catch (Exception e) {}
            charset = textResource.getStrings("chars")[0];
            charCount = charset.length();
            textResource.table.clear();
            textResource = null;
            System.gc();
        }
    }

    /**
     * Record numbers used: 1 high score, 2 sound setting, 10 to 12 three-entry score tables. The
     * store must be open for the reads and is closed after them.
     */
    public void loadSettings() {
        openStore();
        highScore = readSetting(1);
        soundSetting = readSetting(2);
        highScores = readSettings(10, 3);
        highScoreTimes = readSettings(12, 3);
        highScoreLevels = readSettings(11, 3);
        highScoreIndex = 0;
        closeStore();
    }

    public void drawLoading(int frame) {
        if (frame < INTRO_FRAMES && showIntro) {
            // Slow devices draw only every other frame in the last third
            if (!slowDevice || frame < INTRO_FRAMES * 2 / 3 || frame % 2 == 0) {
                int shift = screenHeight / 60;
                if (frame == 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                // E.g. frame 22 of 44 gives 50, the odds passed to replaceRandomPixels.
                int percent = frame * 100 / INTRO_FRAMES;
                replaceRandomPixels(logoPixels, (byte) 0, (byte) 3, percent);
                replaceRandomPixels(logoPixels, (byte) 1, (byte) 4, percent);
                replaceRandomPixels(logoPixels, (byte) 2, (byte) 5, percent);
                replaceRandomPixels(borderPixels, (byte) 0, (byte) 1, percent);
                replaceRandomPixels(subtitlePixels, (byte) 0, (byte) 2, percent);
                replaceRandomPixels(subtitlePixels, (byte) 1, (byte) 3, percent);
                drawPixels(graphics, logoPixels, (screenWidth - 240) / 2, (screenHeight - 30 - 10) / 2 - shift, 2, 1, logoPalette, frame == 0, true);
                drawPixels(graphics, borderPixels, 0, 0, 2, 1, borderPalette, false, false);
                drawPixels(graphics, borderPixels, 0, screenHeight - 15, 2, 1, borderPalette, false, true);
                drawPixels(graphics, subtitlePixels, (screenWidth - subtitleWidth) / 2, (screenHeight + 30 - 10) / 2 + shift, 1, 0, subtitlePalette, false, true);
            }
            if (deviceModel == 32 || deviceModel == 22) {
                try {
                    Thread.sleep(80L);
                } catch (Exception e) {}
            }
        } else if (showIntro) {
            int left = (screenWidth - logoImage.getWidth()) / 2;
            int top = (screenHeight - logoImage.getHeight()) / 2;
            int step = 4;
            // The wipe moves 4 px per frame after the intro frames and stops once it has passed
            // the right edge by its own width.
            if (left + (frame - INTRO_FRAMES) * 4 < screenWidth + wipeImage.getWidth()) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(logoImage, left, (screenHeight - logoImage.getHeight()) / 2, 20);
                graphics.drawImage(wipeImage, left - wipeImage.getWidth() + (frame - INTRO_FRAMES) * 4, top, 20);
                // The fills mask everything right of the wipe edge and outside the logo box, so
                // the logo appears only behind the wipe.
                graphics.fillRect(left + (frame - INTRO_FRAMES) * 4, top, screenWidth, logoImage.getHeight());
                graphics.fillRect(0, top, left, logoImage.getHeight());
                graphics.fillRect(screenWidth - left, top, left, logoImage.getHeight());
                graphics.fillRect(0, top + logoImage.getHeight(), screenWidth, screenHeight - top);
            }
        } else {
            // frame / 2 matches two frames, e.g. 286 and 287, so this step runs twice if both
            // frames are drawn.
            if (frame / 2 == 143) {
                loadSettings();
            }
            if (frame / 2 == 145) {
                selectLanguage();
            }
            if (frame / 2 == 147) {
                loadFonts();
            }
            if (loadingImage == null) {
                try {
                    loadingImage = Image.createImage("/lade.png");
                } catch (Exception e) {}
            }
            int barWidth = screenWidth / 4;
            int barHeight = 10;
            int barMargin = 6;
            // The bar is redrawn only when its pixel width changes. E.g. a 240 px screen gives
            // barWidth 60, and frame 151 gives 60 * 151 / 302 = 30 px.
            if (loadingProgress != barWidth * frame / 302) {
                loadingProgress = barWidth * frame / 302;
                graphics.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) / 2, (screenHeight - loadingImage.getHeight()) / 2, 20);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(screenWidth - 10 - barWidth - 4, screenHeight - 10 - 6 - 4, barWidth + 4, 10);
                graphics.setColor(0);
                graphics.fillRect(screenWidth - 10 - barWidth - 3, screenHeight - 10 - 6 - 3, barWidth + 2, 8);
                graphics.setColor(0, 0, 255);
                graphics.fillRect(screenWidth - 10 - barWidth - 2, screenHeight - 10 - 6 - 2, loadingProgress, 6);
            }
        }
        flushScreen();
    }

    /**
     * Each pixel equal to from becomes to with about percent in 100 odds. Calls repeat with a
     * rising percent, so changed pixels build up. Exceptions are dropped, so a null pixel array
     * just draws nothing.
     */
    public void replaceRandomPixels(byte[][] pixels, byte from, byte to, int percent) {
        try {
            if (slowDevice) {
                // Twenty random values are refreshed per call and shared by index col * row % 20,
                // so row 0 and column 0 always use entry 0.
                for (int i = 0; i < randomTable.length; i++) {
                    randomTable[i] = Math.abs(random.nextInt() % 100);
                }
                int width = pixels[0].length;
                int height = pixels.length;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        if (pixels[row][col] == from && randomTable[col * row % randomTable.length] < percent) {
                            pixels[row][col] = to;
                        }
                    }
                }
            } else {
                for (int row = 0; row < pixels.length; row++) {
                    for (int col = 0; col < pixels[0].length; col++) {
                        if (pixels[row][col] == from && Math.abs(random.nextInt() % 100) < percent) {
                            pixels[row][col] = to;
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Cells are size + gap apart, e.g. size 2 and gap 1 give a 3 px pitch. Negative entries are
     * skipped, and start-colour entries are drawn only when drawAll is set.
     */
    public void drawPixels(Graphics g, byte[][] pixels, int x, int y, int size, int gap, int[] palette, boolean drawAll, boolean clearDrawn) {
        for (int row = 0; row < pixels.length; row++) {
            for (int col = 0; col < pixels[0].length; col++) {
                if (pixels[row][col] >= 0 && (drawAll || pixels[row][col] >= palette.length / 2)) {
                    g.setColor(palette[pixels[row][col]]);
                    g.fillRect(x + col * (size + gap), y + row * (size + gap), size, size);
                    // Marking a final-colour cell -1 makes it draw once, so later frames paint
                    // only newly changed cells on top of the previous image.
                    if (clearDrawn && pixels[row][col] >= palette.length / 2) {
                        pixels[row][col] = -1;
                    }
                }
            }
        }
    }

    public void selectLanguage() {
        loadLanguageList();
        if (languageCount == 1) {
            languageIndex = 0;
            loadLanguage(languageIndex);
        } else if (freshInstall) {
            String property = System.getProperty("microedition.locale");
            if (property == null) {
                languageIndex = 0;
            } else {
                languageIndex = 0;
                // The match is case-sensitive, and the first code that is a prefix of the locale
                // wins, e.g. locale "de-DE" selects "de". Without a match the first language is
                // used.
                while (languageIndex < languageCount && !property.startsWith(languageCodes[languageIndex])) {
                    languageIndex++;
                }
                if (languageIndex >= languageCount) {
                    languageIndex = 0;
                }
            }
        } else {
            // Record 9 holds the saved language index.
            openStore();
            languageIndex = readSetting(9);
            closeStore();
            loadLanguage(languageIndex);
        }
    }
}
