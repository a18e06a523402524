import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import unnamed.IniResource;
import unnamed.Tile;

/**
 * Full-screen canvas that runs the game loop and also acts as the sound player and command
 * listener.
 */
// Game canvas. step() advances one frame of the screen state machine (loading, language choice,
// menus, options, match setup, battle and story play, pause, results) and draws the current screen.
public class BombermanCanvas extends GameCanvas implements PlayerListener, CommandListener {
    public static int deviceModel = 0;
    public static String platformName;
    public static boolean paused = false;
    public static boolean networkGame;
    public static int[] clip;
    public static int[] remoteKeys;
    public static boolean gameOver = false;
    public static boolean skipMusic = false;
    /**
     * Evaluated once at class load while deviceModel is still 0, so the model detected later in
     * mainLoop does not change it; it is false.
     */
    public static final boolean slowDevice = deviceModel == 15;
    public static boolean showIntro = true;
    public static int cursorDrawnX = -1;
    public static int cursorDrawnY = -1;
    /**
     * Same as slowDevice: fixed at class load from deviceModel 0, so it is false and
     * softKeyBarHeight below starts at 24.
     */
    public static final boolean useCommands = deviceModel == 16;
    public static boolean animate = true;
    public static int useMirroredTiles = 0;
    public static String altCharset;
    public static final int FONT_COLUMNS = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
            .length();
    public static int altCharsetLength;
    public static final int FONT_CHAR_COUNT = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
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
    public static int frameCounter2 = 0;
    public static int softKeyBarHeight = !useCommands ? 24 : 0;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int backKey;
    public IniResource textResource;
    public static int languageIndex = 0;
    public static int languageCount;
    public static String[] languageCodes;
    public static String[] languageNames;
    public static final String[] rtlLanguages = {"ar", "he", "fa", "ur"};
    public static final String[] specialFontLanguages = {"ar", "he", "fa", "ur", "bg", "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};
    public static final String[] systemFontLanguages = {"ar", "he", "fa", "ur", "bg", "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};
    public static String[] instructionLines;
    public static int topLine;
    public static int visibleRows;
    public static int lineCount;
    public static int rowHeight;
    public static boolean menuOpen = false;
    /**
     * The first half of each palette holds start colours and the second half final colours;
     * replaceRandomPixels moves index 0 to 3, 1 to 4 and 2 to 5 here, and drawPixels treats
     * indices at or above length / 2 as final.
     */
    public static int[] logoPalette = {rgb(84, 84, 84), rgb(84, 84, 84), rgb(84, 84, 84), rgb(255, 255, 255), rgb(40, 40, 150),
            rgb(255, 153, 0)};
    public static int mapWidth;
    public static int mapHeight;
    public static byte[][] logoPixels;
    public static int[] borderPalette = {rgb(255, 255, 255), rgb(255, 153, 0)};
    public static byte[][] borderPixels;
    public static int[] subtitlePalette = {rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 153, 0)};
    public static int logoWidth;
    public static int logoHeight;
    public static byte[][] subtitlePixels;
    public static final int INTRO_FRAMES;
    public static int[] randomTable;
    public static Image logoImage;
    public static Image wipeImage;
    public static Image loadingImage;
    public static int loadingProgress;
    public static RecordStore recordStore;
    public static boolean freshInstall;
    public final int[] searchDepths = {3, 3, 3, 3, 3, 3, 3, 3};
    public final int[] chaseDepths = {2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Masks keep the low 8, 16, 24 or all 32 bits.
     */
    public final int[] colorMasks = {255, 65535, 16777215, -1};
    /**
     * Index d maps to (d + 2) % 4, the reverse direction.
     */
    public final int[] oppositeDirs = {2, 3, 0, 1};
    public static int frameCounter;
    public static long frameTime;
    public static long lastFrameTime;
    public static int interruptState;
    public static boolean pauseRequested;
    public static int screenWidth;
    public static int screenHeight;
    public static int height;
    public static int scaledWidth;
    public static int scaledHeight;
    public static int marginY;
    public static int originX;
    public static int drawOriginX;
    public static int originY;
    public static int boardLeft;
    public static int boardTop;
    public static boolean compactLayout;
    public static boolean immuneToEnemies;
    public static String[] gameTexts;
    public Graphics graphics;
    public Image[] tiles = new Image[151];
    public Image[] mirroredTiles = new Image[151];
    public Image[] backgroundImages = new Image[4];
    public Image[] labelImages = new Image[16];
    public Player[] trackPlayers = new Player[19];
    public int soundMode = 1;
    public int activeTrack = -1;
    public int effectTrack = -1;
    public int musicVolume = 50;
    public final int maxVolume;
    public final int volumeStep;
    public static int musicStartFrame;
    public int level;
    public long introStartTime;
    public int heldKeys;
    public int pressedKeys;
    public Font font;
    public Vector bombs;
    public Random random;
    public int hiddenItemCount;
    public int animFrame;
    public int stateCounter;
    public int currentScreen;
    public int previousScreen;
    public int timeLeft;
    public int currentScore;
    public int bestScore;
    public int invincibleTimer;
    public int bonusTaken;
    public int[] hiddenItemCol;
    public int[] hiddenItemRow;
    public int[] hiddenItemKind;
    public int exitCol;
    public int exitRow;
    public int[] lastBombX;
    public int[] lastBombY;
    public int lives;
    public int stage;
    public int arena;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyStartX;
    public int[] enemyStartY;
    public int[] enemyType;
    public int[] enemyDirection;
    public int[] enemyCountdown;
    public int[] enemyBlockedTries;
    public int enemyTicks;
    public boolean reachesActor;
    public final int[] initialMap;
    public final int[] animFrames;
    public int[] board;
    public int[] tileMap;
    public int[] blastMap;
    public int[] visitedCells;
    public int[] dangerMap;
    public final int[] flameReachScores;
    public final int[] bombCellScores;
    public final int[] actorCellScores;
    public final int[] brickScores;
    public final int[] itemScores;
    public final int[] stageBonusItems;
    public final int[] enemyCounts;
    public final int[] enemyKindBase;
    public String[] playerNames;
    public int[] cpuTypes;
    public int humanWins;
    public int[] cpuWins;
    public int[] cpuLevels;
    public int[] actorFlags;
    public int[] fireRange;
    public int[] capacity;
    public int[] activeBombs;
    public boolean[] done;
    public int[] posX;
    public int[] posY;
    public int[] direction;
    public int[] playerAnim;
    public boolean[] alive;
    public int[] roundWins;
    public int[] speed;
    public int[] curseType;
    public int[] curseTimer;
    public int[] normalSpeed;
    public int selectedCpu;
    public int roundWinner;
    public int roundsToWin;
    public int[] lastDirection;
    public int bombCellCount;
    public int destructibleCount;
    public int itemValue;
    public int savedStage;
    public boolean hasItemDrop;
    public int[] escapeDir;
    public int[] escapeFromX;
    public int[] escapeFromY;
    public int opponentsLeft;
    public static boolean paintBlocked;
    public static Command okCommand;
    public static Command backCommand;
    public static int keyState;
    public static int softKeyRedrawFrame;
    private static Image backBuffer;
    public int colorR;
    public int colorG;
    public int colorB;
    // Key code sequences "#00#1" to "#00#5"
    public static final int[] codeA;
    public static final int[] codeB;
    public static final int[] codeC;
    public static final int[] codeD;
    public static final int[] codeE;
    public static int codeAIndex;
    public static int codeBIndex;
    public static int codeCIndex;
    public static int codeDIndex;
    public static int codeEIndex;
    public static boolean codeAMatched;
    public static boolean codeBMatched;
    public static boolean codeCMatched;
    public static boolean codeDMatched;
    public static boolean codeEMatched;

    /**
     * 80 ms per frame caps the loop at 12.5 frames per second.
     */
    private static final int TICK_MS = 80;

    static private final int DIR_UP = 0;
    static private final int DIR_LEFT = 1;
    static private final int DIR_DOWN = 2;
    static private final int DIR_RIGHT = 3;
    static private final int MAP_WIDTH = 13;
    static private final int MAP_HEIGHT = 11;
    static private final int TILE_SIZE = 18;

    static {
        INTRO_FRAMES = 44;
        randomTable = new int[20];
        loadingProgress = -1;
        frameTime = 0L;
        lastFrameTime = 0L;
        interruptState = 0;
        pauseRequested = false;
        immuneToEnemies = false;
        musicStartFrame = 0;
        paintBlocked = true;
        okCommand = null;
        backCommand = null;
        softKeyRedrawFrame = -1;
        codeA = new int[]{KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_POUND, KEY_NUM1};
        codeB = new int[]{KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_POUND, KEY_NUM2};
        codeC = new int[]{KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_POUND, KEY_NUM3};
        codeD = new int[]{KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_POUND, KEY_NUM4};
        codeE = new int[]{KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_POUND, KEY_NUM5};
        codeAIndex = 0;
        codeBIndex = 0;
        codeCIndex = 0;
        codeDIndex = 0;
        codeEIndex = 0;
        codeAMatched = false;
        codeBMatched = false;
        codeCMatched = false;
        codeDMatched = false;
        codeEMatched = false;
    }

    public BombermanCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        maxVolume = 100;
        volumeStep = 10;
        level = 1;
        heldKeys = 0;
        pressedKeys = 0;
        bombs = new Vector();
        currentScreen = 0;
        hiddenItemCol = new int[16];
        hiddenItemRow = new int[16];
        hiddenItemKind = new int[16];
        lastBombX = new int[4];
        lastBombY = new int[4];
        enemyX = new int[5];
        enemyY = new int[5];
        enemyStartX = new int[5];
        enemyStartY = new int[5];
        enemyType = new int[5];
        enemyDirection = new int[5];
        enemyCountdown = new int[5];
        enemyBlockedTries = new int[5];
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
        dangerMap = new int[143];
        flameReachScores = new int[]{-700, -700, -700, -1000, -700, -700, -1000, -1000};
        bombCellScores = new int[]{-5000, -5000, -5000, -5000, -5000, -3000, -7000, -5000};
        actorCellScores = new int[]{-300, -100, 0, -500, 0, 500, -300, 200};
        brickScores = new int[]{50, 50, 250, 50, 50, 50, 50, 50};
        itemScores = new int[]{1200, 1200, 1200, 1200, 3000, 2000, 1200, 1200};
        // stageBonusItems, enemyCounts and enemyKindBase have 30 entries each and are read in parallel,
        // so keep them the same length.
        stageBonusItems = new int[]{1, 2, 11, 3, 2, 1, 4, 9, 5, 1, 11, 3, 2, 5, 1, 2, 11, 9, 1, 10, 2, 3, 5, 1, 2, 9, 4, 2, 10, 1};
        // No entry may exceed 5, the length of the enemy arrays.
        enemyCounts = new int[]{3, 4, 5, 3, 4, 5, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 4, 5, 3, 4, 5, 3, 4, 5};
        // Values run from 0 to 7; plus one they are the enemy types 1 to 8.
        enemyKindBase = new int[]{0, 0, 1, 1, 1, 4, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7};
        playerNames = new String[3];
        cpuLevels = new int[3];
        actorFlags = new int[4];
        fireRange = new int[4];
        capacity = new int[4];
        activeBombs = new int[4];
        done = new boolean[4];
        posX = new int[4];
        posY = new int[4];
        direction = new int[4];
        playerAnim = new int[4];
        alive = new boolean[4];
        roundWins = new int[4];
        speed = new int[4];
        curseType = new int[4];
        curseTimer = new int[4];
        normalSpeed = new int[4];
        lastDirection = new int[4];
        escapeDir = new int[4];
        escapeFromX = new int[4];
        escapeFromY = new int[4];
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
        height = screenHeight - (softKeyBarHeight + 0);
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
        // Fonts under 14 px fall back to medium, then large, except in model family 4.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (font.getHeight() < 14 && deviceModel / 10 != 4) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            if (font.getHeight() < 14) {
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            }
        }
        graphics = getGraphics();
        graphics.setFont(font);
        // The factor 240 / 240 is 1, so the scaled sizes equal the screen sizes.
        scaledWidth = screenWidth * 240 / 240;
        scaledHeight = screenHeight * 240 / 240;
        // E.g. a 320 px width gives offsetX (320 - 240) / 2 = 40.
        originX = scaledWidth > 240 ? (scaledWidth - 240) / 2 : 0;
        // E.g. a height of 320 with the 24 px bar gives (320 - 240 - 24 - 12) / 3 = 14.
        marginY = scaledHeight > 240 + softKeyBarHeight + 12 ? (scaledHeight - 240 - softKeyBarHeight - 12) / 3 : 0;
        drawOriginX = originX;
        originY = scaledHeight > 240 + softKeyBarHeight ? (scaledHeight - 240 - softKeyBarHeight) / 2 : 0;
        if (screenHeight >= 140 && screenHeight < 146) {
            originY += 8;
        }
        boardLeft = 20 + originX + 0;
        boardTop = 60 + originY;
        compactLayout = scaledHeight < 270;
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
        freshInstall = isFirstRun();
        loadSettings();
        selectLanguage();
        loadFonts();
        setScreen(1);
        while (true) {
            int keys = consumeKeyFlags();
            // Keys that went down since the previous frame
            pressedKeys = (heldKeys ^ 0x7fffffff) & keys;
            heldKeys = keys;
            // Any exception from a frame is dropped and the loop carries on; this loop never ends,
            // so mainLoop never returns.
            try {
                step();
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
                    // "/<i>.png" copy in mirroredTiles.
                    if (images == tiles && (i == 4 || i == 5 || i == 6 || i == 19 || i == 20 || i == 21 || i == 34
                            || i == 35 || i == 36 || i == 49 || i == 50 || i == 51)) {
                        mirroredTiles[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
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
                textResource = new IniResource("text__cz.txt");
            } catch (Exception e) {}
            altCharset = textResource.getLines("chars")[0];
            altCharsetLength = altCharset.length();
            textResource.m_section_keys.clear();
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
        bestScore = loadInt(1);
        soundMode = loadInt(2);
        cpuTypes = readSettings(10, 3);
        cpuLevels = readSettings(12, 3);
        cpuWins = readSettings(11, 3);
        humanWins = 0;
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
                drawPixels(graphics, subtitlePixels, (screenWidth - logoWidth) / 2, (screenHeight + 30 - 10) / 2 + shift, 1, 0, subtitlePalette, false, true);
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
                graphics.drawImage(logoImage, left, (screenHeight - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(wipeImage, left - wipeImage.getWidth() + (frame - INTRO_FRAMES) * 4, top, Graphics.TOP | Graphics.LEFT);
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
                graphics.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) / 2, (screenHeight - loadingImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(screenWidth - 10 - barWidth - 4, screenHeight - 10 - 6 - 4, barWidth + 4, 10);
                graphics.setColor(0);
                graphics.fillRect(screenWidth - 10 - barWidth - 3, screenHeight - 10 - 6 - 3, barWidth + 2, 8);
                graphics.setColor(0, 0, 255);
                graphics.fillRect(screenWidth - 10 - barWidth - 2, screenHeight - 10 - 6 - 2, loadingProgress, 6);
            }
        }
        renderFrame();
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
        loadLanguages();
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
            languageIndex = loadInt(9);
            closeStore();
            loadLanguage(languageIndex);
        }
    }

    public void loadLanguages() {
        try {
            textResource = new IniResource("lang.txt");
        } catch (Exception e) {}

        // Each line of the "lang" section has the form "code,name"
        String[] list = textResource.getLines("lang");

        textResource.m_section_keys.clear();
        textResource = null;

        languageCodes = new String[list.length];
        languageNames = new String[list.length];

        int present = 0;
        for (int i = 0; i < list.length; i++) {
            // Find comma separator
            int j = list[i].indexOf(",");

            languageCodes[present] = list[i].substring(0, j);
            languageNames[present] = list[i].substring(j + 1, list[i].length());

            // Only count a language whose text resource is present
            try {
                // A missing resource gives a null stream, so close() throws and the count stays
                // put; the next language then overwrites this slot.
                new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__")
                        .append(languageCodes[present]).append(".txt").toString())).close();
                present++;
            } catch (Exception exception) {}
        }

        // Only the first languageCount entries of languageCodes and languageNames are usable languages.
        languageCount = present;
        System.gc();
    }

    public void loadLanguage(int languageIndex) {
        String suffix = new StringBuffer().append("__").append(languageCodes[languageIndex]).toString();
        // Wrap width leaves 20 pixels of margin, e.g. 240 wide gives 220.
        int wrapWidth = screenWidth - 20;

        try {
            // The old texts are released before loading so both sets are not held at once.
            gameTexts = null;
            instructionLines = null;

            System.gc();

            try {
                textResource = new IniResource(new StringBuffer().append("/text").append(suffix).append(".txt").toString());
            } catch (Exception ex) {
                // Falls back to English when the localized text cannot be loaded.
                textResource = new IniResource("/text__en.txt");
            }

            gameTexts = textResource.getLines("game");

            String[] instr = textResource.getLines("instr");

            // The "instr" section needs at least four lines. The "\\n" pieces are a backslash and
            // an n, not newline characters.
            instructionLines = wrapText(
                    (new StringBuffer().append(instr[0])
                            .append(animate ? new StringBuffer().append(" ").append(instr[1]).toString() : "")
                            .append(" ").append(instr[2])
                            .append("\\n\\nSuper Bomberman")
                            .append(new StringBuffer().append("\\nVersion: ")
                                    .append(BombermanMidlet.getInstance().getAppProperty("MIDlet-Version")).toString())
                            .append("\\n").append(instr[3])
                            .toString()
                    ), wrapWidth);

            // Store the chosen language in the settings
            openStore();
            // Slot 9 holds the language index. It is stored only if every step above succeeded.
            saveInt(9, languageIndex);
            closeStore();

            textResource.m_section_keys.clear();
            textResource = null;

            System.gc();
        } catch (Exception exception) {}

        try {
            // Images are loaded even when the text loading failed.
            loadImages(labelImages, new StringBuffer().append("/txt").append(suffix).append(".bin").toString(), false);
        } catch (Exception e) {}
    }

    private void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setColor(0);
        // A black copy one pixel down and right shows as a shadow under the white text.
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int randomBelow(int bound) {
        if (bound == 0) return 0;
        // The remainder can be negative, e.g. -7 % 5 = -2 becomes 2, giving 0 to |bound|-1.
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Called once per frame. animFrame is the cursor index on menu screens and a frame counter on
     * animated screens, so one field serves both roles.
     */
    public void step()
            throws Exception {
        // Keep a fixed frame period
        frameTime = System.currentTimeMillis();
        // If less than TICK_MS has passed, sleep for the rest of it. Example: last frame at 1000
        // and now 1030 gives a 50 ms sleep.
        if (frameTime < TICK_MS + lastFrameTime) {
            try {
                sleep(lastFrameTime + TICK_MS - frameTime);
            } catch (Exception e) {
            }
        }

        // lastFrameTime is read after the sleep, so the next period is measured from when this
        // frame started its work.
        lastFrameTime = System.currentTimeMillis();
        // Battle play (14) and story play (21) add a fixed 40 ms and 20 ms on top of the tick, so
        // a battle frame lasts at least 120 ms.
        if (currentScreen == 14) {
            sleep(0x28);
        }
        if (currentScreen == 21) {
            sleep(0x14);
        }
        // While key bit 0x200 or 0x80 is held, the volume moves 5 per frame, up for 0x200 and down
        // otherwise, and is clamped to 10..100. Errors from the player are swallowed so a sound
        // failure cannot stop the frame.
        if ((soundMode != 0) && (((heldKeys & 0x80) != 0) || ((heldKeys & 0x200) != 0))) {
            try {
                int delta = ((heldKeys & 0x200) != 0) ? 5 : -5;
                musicVolume += delta;
                if (musicVolume < 10) {
                    musicVolume = 10;
                }
                if (musicVolume > 100) {
                    musicVolume = 100;
                }
                setMusicVolume(musicVolume);
            } catch (Exception e) {
            }
        }

        switch (currentScreen) {
            case 32: {
                drawMainMenu(graphics);
                // Continue prompt. Its cursor wraps over 0..1, but index 1 is skipped when the
                // saved level (savedStage) is 0 or 30.
                if (((pressedKeys & 4) != 0) || ((pressedKeys & 0x20000) != 0) || ((pressedKeys & 256) != 0) || ((pressedKeys & 0x80000) != 0)) {
                    if (((pressedKeys & 4) != 0) || ((pressedKeys & 0x20000) != 0)) {
                        animFrame -= 1;
                        if (animFrame < 0) {
                            animFrame = 1;
                        }
                        if ((animFrame == 1)
                                && ((savedStage == 0) || (savedStage == 0x1E))) {
                            animFrame -= 1;
                        }
                    }
                    if (((pressedKeys & 256) != 0) || ((pressedKeys & 0x80000) != 0)) {
                        animFrame += 1;
                        if (animFrame > 1) {
                            animFrame = 0;
                        }
                        // Moving down onto a skipped 1 lands on 2. The next press down wraps back
                        // to 0, because 3 > 1.
                        if ((animFrame == 1)
                                && ((savedStage == 0) || (savedStage == 0x1E))) {
                            animFrame += 1;
                        }
                    }
                    playTrack(2, 4);
                }
                if (((pressedKeys & 0x20) != 0) || ((pressedKeys & 0x100000) != 0) || ((pressedKeys & 0x200000) != 0)) {
                    if ((animFrame == 0) || (animFrame == 1)) {
                        networkGame = false;
                        // New game: the saved level in store slot 6 is cleared and lives start at
                        // 2.
                        if (animFrame == 0) {
                            lives = 2;
                            openStore();
                            saveInt(6, 0);
                            closeStore();
                        }
                        // Continue: slots 4..8 are read in the same layout screen 23 writes them
                        // in. The two places must keep the same slot numbers.
                        if (animFrame == 1) {
                            openStore();
                            fireRange[0] = loadInt(4);
                            capacity[0] = loadInt(5);
                            stage = loadInt(6);
                            actorFlags[0] = loadInt(7);
                            lives = loadInt(8);
                            closeStore();
                        }
                        setScreen(0x14);
                    }
                    // Index 2 is reachable only through the skip above, and it goes to the battle
                    // setup screen.
                    if (animFrame == 2) {
                        networkGame = false;
                        setClip(0, 2, 2, 2);
                        setScreen(7);
                    }
                }
                if ((pressedKeys & 0x400000) != 0) {
                    setScreen(3);
                }
                break;
            }
            case 98: {
                drawExitPrompt();
                if (((pressedKeys & 0x20) != 0) || ((pressedKeys & 0x100000) != 0) || ((pressedKeys & 0x200000) != 0)) {
                    startExit();
                }
                if ((pressedKeys & 0x400000) != 0) {
                    setScreen(3);
                }
                break;
            }
            case 99: {
                // Incremented before the test, so frames 1..17 are drawn and the 18th call exits.
                animFrame++;
                if (animFrame >= 18) {
                    exitApp();
                    break;
                }
                // Track 16 is started once, on the first frame, and only when soundMode is
                // nonzero.
                if (animFrame == 1) {
                    if (soundMode != 0) {
                        playMusic(16, false);
                    }
                }
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The gradient covers the bottom third, white fading to (0x96, 0x96, 0xB4). The +1
                // height covers the pixel lost when screenHeight / 3 rounds down.
                fillGradient(graphics, 0, screenHeight * 2 / 3, screenWidth, screenHeight / 3 + 1, 0xFF, 0xFF, 0xFF, 0x96, 0x96, 0xB4, screenHeight / 3);
                // Centres a 52 x 118 box. On a 240 x 320 canvas the box starts at (94, 101).
                int startX = (screenWidth - 52) / 2;
                int startY = (screenHeight - 118) / 2;
                // Cycles images 1, 2, 3, 2 behind the logo. logoAnimTable holds one x, y offset
                // pair per step. Example: animFrame 5 gives step 1, image 2, offset (-19, 19).
                int[] imageOrder = {0, 1, 2, 1};
                int[] logoAnimTable = {-14, 11, -19, 19, -25, 34, -19, 19};
                graphics.drawImage(
                        backgroundImages[1 + imageOrder[animFrame % imageOrder.length]],
                        startX + logoAnimTable[2 * (animFrame % imageOrder.length)],
                        startY + logoAnimTable[2 * (animFrame % imageOrder.length) + 1],
                        Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(backgroundImages[0], startX, startY,
                        Graphics.LEFT | Graphics.TOP);
                // With the 140 ms sleep plus the tick, the 17 drawn frames last roughly 2.4 s or
                // more.
                Thread.sleep(0x8C);
                break;
            }
            case 1: {
                try {
                    // Both tables have the same layout: one byte for width, one for height, then
                    // height rows of width bytes. A truncated stream throws and ends the whole
                    // block, leaving later tables unset.
                    DataInputStream dis = new DataInputStream(this.getClass()
                            .getResourceAsStream("/lm.bin"));
                    mapWidth = dis.read();
                    mapHeight = dis.read();
                    logoPixels = new byte[mapHeight][mapWidth];
                    for (int i = 0; i < mapHeight; i++) {
                        dis.readFully(logoPixels[i]);
                    }
                    dis.close();
                    // borderPixels is allocated empty here and is only ever dropped again below.
                    borderPixels = new byte[5][88];
                    dis = new DataInputStream(this.getClass()
                            .getResourceAsStream("/url.bin"));
                    logoWidth = dis.read();
                    logoHeight = dis.read();
                    subtitlePixels = new byte[logoHeight][logoWidth];
                    for (int i = 0; i < logoHeight; i++) {
                        dis.readFully(subtitlePixels[i]);
                    }
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    logoImage = Image.createImage("/h.png");
                    wipeImage = Image.createImage("/h2.png");
                } catch (Exception e) {
                }
                // The tables and header images loaded above stay set only across this call. They
                // are released right after it so the collector can reclaim them.
                loadImages(tiles, "/all.bin", true);
                logoPixels = null;
                borderPixels = null;
                subtitlePixels = null;
                logoImage = null;
                wipeImage = null;
                System.gc();
                // The language screen appears only when freshInstall is set and languageCount, the
                // language count that screen wraps over, is above 1.
                if ((!freshInstall) || (languageCount <= 1)) {
                    setScreen(0x3);
                } else {
                    setScreen(2);
                }
                break;
            }

            case 2: {
                drawLanguageMenu();
                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)
                        || ((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    if (((pressedKeys & 4) != 0)
                            || ((pressedKeys & 0x20000) != 0)) {
                        animFrame -= 1;
                        if (animFrame < 0) {
                            animFrame = languageCount - 1;
                        }
                    }
                    if (((pressedKeys & 256) != 0)
                            || ((pressedKeys & 0x80000) != 0)) {
                        animFrame += 1;
                        // The cursor wraps over 0..languageCount-1.
                        if (animFrame >= languageCount) {
                            animFrame = 0;
                        }
                    }
                    playTrack(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {

                    // The chosen index is kept in languageIndex so the options screen can cycle on
                    // from it.
                    languageIndex = animFrame;
                    loadLanguage(languageIndex);
                    setScreen(0x3);

                }
                break;
            }

            case 3: {
                drawMainMenu(graphics);
                if ((pressedKeys & 0x400000) != 0) {
                    setScreen(98);
                }
                if (((pressedKeys & 4) != 0) || ((pressedKeys & 0x20000) != 0) || ((pressedKeys & 256) != 0) || ((pressedKeys & 0x80000) != 0)) {
                    // Main menu has three entries: 0 story, 1 battle setup, 2 options.
                    int last = 2;
                    if (((pressedKeys & 4) != 0)
                            || ((pressedKeys & 0x20000) != 0)) {
                        animFrame -= 1;
                        if (animFrame < 0) {
                            animFrame = last;
                        }
                    }
                    if (((pressedKeys & 256) != 0)
                            || ((pressedKeys & 0x80000) != 0)) {
                        animFrame += 1;
                        if (animFrame > last) {
                            animFrame = 0;
                        }
                    }
                    playTrack(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    // The story defaults below are set before the save is read. A resumed game
                    // then overrides them on screen 32.
                    confirmAndWait(1000);
                    switch (animFrame) {
                        case 0: {
                            stage = 0;
                            hiddenItemCount = 1;
                            currentScore = 0;
                            capacity[0] = 1;
                            fireRange[0] = 1;
                            actorFlags[0] = 0;
                            speed[0] = 6;
                            openStore();
                            savedStage = loadInt(6);
                            closeStore();
                            // Only a saved level other than 0 and 30 offers the continue prompt.
                            // Otherwise the save is cleared and play starts on the level intro.
                            if ((savedStage > 0) && (savedStage != 30)) {
                                setScreen(32);
                            } else {

                                lives = 2;
                                openStore();
                                saveInt(6, 0);
                                closeStore();
                                setScreen(20);
                            }

                            break;
                        }
                        case 1: {
                            setScreen(7);

                            break;
                        }
                        case 2: {
                            setScreen(4);

                            break;
                        }
                    }
                }
                break;
            }
            case 4: {
                drawOptionsMenu();
                if ((pressedKeys & 0x400000) != 0) {
                    confirmAndWait(1000);
                    setScreen(3);
                }
                if (((pressedKeys & 4) != 0) || ((pressedKeys & 0x20000) != 0) || ((pressedKeys & 256) != 0) || ((pressedKeys & 0x80000) != 0)) {
                    if (((pressedKeys & 4) != 0)
                            || ((pressedKeys & 0x20000) != 0)) {
                        animFrame -= 1;
                        if (animFrame < 0) {
                            animFrame = 2;
                        }
                        // With fewer than two languages, entry 1 (language) is stepped over in
                        // both directions.
                        if ((languageCount < 2) && (animFrame == 1)) {
                            animFrame = 0;
                        }
                    }
                    if (((pressedKeys & 256) != 0)
                            || ((pressedKeys & 0x80000) != 0)) {
                        animFrame += 1;
                        if (animFrame > 2) {
                            animFrame = 0;
                        }
                        if ((languageCount < 2) && (animFrame == 1)) {
                            animFrame = 2;
                        }
                    }
                    playTrack(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    switch (animFrame) {
                        case 0: {
                            // Entry 0 resets progress and stores soundMode in slot 2 so the
                            // setting outlives the session.
                            cycleSoundMode();
                            openStore();
                            saveInt(2, soundMode);
                            closeStore();
                            break;
                        }
                        case 1: {
                            confirmAndWait(0);
                            // Cycles languages. After loadLanguage the soft-key labels are set
                            // again, because gameTexts now holds the new language.
                            if (++languageIndex >= languageCount) {
                                languageIndex = 0;
                            }
                            loadLanguage(languageIndex);
                            setSoftLabels(gameTexts[20], gameTexts[23]);
                            softKeyRedrawFrame = frameCounter + 1;
                            break;
                        }
                        case 2: {
                            confirmAndWait(0);
                            setScreen(5);
                            drawInstructions(true);

                            break;
                        }
                    }
                    // Several screens draw their static parts only when frameCounter is 1 and use it
                    // elsewhere as an elapsed-frame count. It is zeroed here after a change so the
                    // screen is repainted.
                    frameCounter = 0;
                }
                break;
            }
            case 5:
            case 6: {
                drawInstructions(false);
                if ((pressedKeys & 0x400000) != 0) {
                    confirmAndWait(0);
                    setScreen(4);
                }
                // Scrolling reads heldKeys rather than pressedKeys, so holding a key keeps
                // scrolling one row per frame.
                if (((heldKeys & 4) != 0)
                        || ((heldKeys & 0x20000) != 0) || ((heldKeys & 256) != 0)
                        || ((heldKeys & 0x80000) != 0)) {
                    if (((heldKeys & 4) != 0)
                            || ((heldKeys & 0x20000) != 0)) {
                        if (topLine > 0) {
                            topLine--;
                        }
                    }
                    if (((heldKeys & 256) != 0)
                            || ((heldKeys & 0x80000) != 0)) {
                        // topLine stays within 0..lineCount-visibleRows. When lineCount is below
                        // visibleRows the bound is negative and topLine stays 0.
                        if (topLine < (lineCount - visibleRows)) {
                            topLine++;
                        }
                    }
                    frameCounter = 0;
                }
                break;
            }

            case 7: {
                // Four rows, 28 px apart in the compact layout and 30 px otherwise. The cursor y
                // must use the same rowHeight as the rows.
                int rowHeight = compactLayout ? 0x1C : 30;
                int baseY = 0x82 + marginY;
                int baseX = -4 + originX;
                if (frameCounter == 1) {
                    drawHeader(graphics);
                    drawSpriteScaled(graphics, labelImages, 0,
                            (scaledWidth * 5 / 4 - getFrameWidth(labelImages, 0)) / 2,
                            6 + getFrameHeight(tiles, 0) - 4 + marginY / 2);
                    graphics.setColor(0xFF, 0xFF, 0xFF);
                    drawText(graphics, gameTexts[6], baseX + 40, baseY);
                    drawSprite(graphics, tiles, 87, baseX + 40, baseY + rowHeight);
                    drawSprite(graphics, tiles, 88, baseX + 40, baseY + 2 * rowHeight);
                    drawSprite(graphics, tiles, 89, baseX + 40, baseY + 3 * rowHeight);
                    int textWidth = getTextWidth(gameTexts[7] + " " + gameTexts[15]);
                    for (int i = 0; i < 3; i++) {
                        drawText(graphics, gameTexts[7] + " " + gameTexts[15],
                                baseX + 64, baseY + (i + 1) * rowHeight);
                        drawNumber(graphics, baseX + 64 + textWidth + 4,
                                baseY + (i + 1) * rowHeight, i + 1, 1);
                    }
                }
                drawCursor(graphics, baseX + 10, baseY - 3 + animFrame * rowHeight);
                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)) {
                    animFrame -= 1;
                    if (animFrame < 0) {
                        animFrame = 3;
                    }
                    playTrack(2, 4);
                } else if (((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    animFrame += 1;
                    if (animFrame > 3) {
                        animFrame = 0;
                    }
                    playTrack(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    confirmAndWait(0);
                    if (animFrame == 0) {
                        setScreen(8);
                    } else {
                        // Rows 1..3 edit opponents 0..2. Their per-opponent settings use that
                        // index, while the round stats use index + 1 because slot 0 is the human
                        // player.
                        selectedCpu = animFrame - 1;
                        setScreen(9);
                    }
                }
                if ((pressedKeys & 0x400000) != 0) {
                    confirmAndWait(1000);
                    setScreen(3);
                }
                break;
            }
            case 8: {
                int baseX = 24 + originX;
                int baseY = 0x84 + marginY;
                int rowStep = compactLayout ? 0x1A : 30;
                if (frameCounter == 1) {
                    drawHeader(graphics);
                    drawSpriteScaled(graphics, labelImages, 15,
                            (scaledWidth * 5 / 4 - getFrameWidth(labelImages, 15)) / 2,
                            6 + getFrameHeight(tiles, 0) - 4 + marginY / 2);
                    drawText(graphics, gameTexts[28] + ":",
                            baseX + 6, baseY - 2);
                    // Shows 1, 3 and 5 rounds. The count must stay equal to animFrame * 2 + 1 used
                    // on confirm, and entry 0 takes the singular text.
                    for (int i = 0; i < 3; i++) {
                        drawText(graphics,
                                (i * 2 + 1) + " " + (i == 0 ? gameTexts[26] : gameTexts[27]),
                                baseX + 40, baseY + rowStep * (1 + i));
                    }

                }
                drawCursor(graphics, baseX + 6, baseY + rowStep * (1 + animFrame));

                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)
                        || ((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    if (((pressedKeys & 4) != 0)
                            || ((pressedKeys & 0x20000) != 0)) {
                        animFrame -= 1;
                        if (animFrame < 0) {
                            animFrame = 2;
                        }
                    } else if (((pressedKeys & 256) != 0)
                            || ((pressedKeys & 0x80000) != 0)) {
                        animFrame += 1;
                        if (animFrame > 2) {
                            animFrame = 0;
                        }
                    }

                    playTrack(2, 4);
                    frameCounter = 0;
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    confirmAndWait(0);
                    // Round count 1, 3 or 5. A match ends when a player's round wins reach it
                    // (screen 18).
                    roundsToWin = animFrame * 2 + 1;
                    setScreen(11);
                }
                if ((pressedKeys & 0x400000) != 0) {
                    confirmAndWait(0);
                    setScreen(7);
                }
                break;
            }
            case 9: {
                int rowStep = compactLayout ? 0x1A : 30;
                int baseY = 0x70 + marginY;
                int offset = 0;
                int baseX = 0x1E + originX - offset;
                if (frameCounter == 1) {
                    String sep = ":";

                    drawHeader(graphics);
                    drawText(graphics, gameTexts[15], baseX + 26, baseY - 4);
                    drawNumber(graphics, baseX + 26
                            + getTextWidth(gameTexts[15]) + 9 + 4, baseY - 4, selectedCpu + 1, 1);
                    drawSprite(graphics, tiles, 87 + selectedCpu, baseX + 3, baseY - 4);
                    drawText(graphics, gameTexts[16] + sep, baseX, baseY + rowStep);
                    drawText(graphics, gameTexts[17] + sep, baseX, baseY + 2 * rowStep);
                    drawText(graphics, gameTexts[18] + sep, baseX, baseY + 4 * rowStep);
                    drawNumber(graphics, baseX + getTextWidth(gameTexts[18] + sep) + 4 + 3, baseY + 4 * rowStep, cpuWins[selectedCpu], 1);
                    // cpuTypes cycles 0..7 and selects gameTexts[29..36], so those eight entries
                    // must exist.
                    drawText(graphics, gameTexts[29 + cpuTypes[selectedCpu]], baseX + getTextWidth(gameTexts[16] + sep), baseY + rowStep);

                }
                // Two selectable rows: 0 changes cpuTypes, 1 changes the level in cpuLevels.
                drawCursor(graphics, baseX - 28 + offset / 3, baseY - 3 + rowStep + animFrame * rowStep);

                // Starting range, bombs and speed for the chosen level
                switch (cpuLevels[selectedCpu]) {
                    // Re-applied every frame, so a level change shows up on the next frame. Levels
                    // 0..6 raise fireRange, then capacity, then speed, one step at a time.
                    case 0: {
                        fireRange[selectedCpu + 1] = 1;
                        capacity[selectedCpu + 1] = 1;
                        speed[selectedCpu + 1] = 6;
                        break;
                    }
                    case 1: {

                        fireRange[selectedCpu + 1] = 2;
                        capacity[selectedCpu + 1] = 1;
                        speed[selectedCpu + 1] = 6;
                        break;
                    }
                    case 2: {
                        fireRange[selectedCpu + 1] = 2;
                        capacity[selectedCpu + 1] = 2;
                        speed[selectedCpu + 1] = 6;
                        break;
                    }
                    case 3: {
                        fireRange[selectedCpu + 1] = 2;
                        capacity[selectedCpu + 1] = 2;
                        speed[selectedCpu + 1] = 7;
                        break;

                    }
                    case 4: {
                        fireRange[selectedCpu + 1] = 3;
                        capacity[selectedCpu + 1] = 2;
                        speed[selectedCpu + 1] = 7;
                        break;
                    }
                    case 5: {
                        fireRange[selectedCpu + 1] = 3;
                        capacity[selectedCpu + 1] = 3;
                        speed[selectedCpu + 1] = 7;
                        break;
                    }
                    case 6: {
                        fireRange[selectedCpu + 1] = 3;
                        capacity[selectedCpu + 1] = 3;
                        speed[selectedCpu + 1] = 8;
                        break;
                    }
                }
                // Icons show only the increments over the base 1 / 1 / 6. Spacing drops from 22 px
                // to 19 px when the three values sum above 8. Example: level 3 gives 2 + 2 + 7 =
                // 11, so its three icons are 19 px apart.
                int spacingX = 10;
                int spacingStep = 0x16;
                if ((fireRange[selectedCpu + 1] + capacity[selectedCpu + 1] + speed[selectedCpu + 1]) > 8) {
                    spacingStep = 0x13;
                }
                for (int i = 1; i < fireRange[selectedCpu + 1]; i++) {
                    drawSprite(graphics, tiles, 100, baseX + spacingX, baseY + 3 * rowStep - 2);
                    spacingX += spacingStep;
                }
                for (int i = 1; i < capacity[selectedCpu + 1]; i++) {
                    drawSprite(graphics, tiles, 101, baseX + spacingX, baseY + 3 * rowStep - 2);
                    spacingX += spacingStep;
                }
                for (int i = 6; i < speed[selectedCpu + 1]; i++) {
                    drawSprite(graphics, tiles, 110, baseX + spacingX, baseY + 3 * rowStep - 2);
                    spacingX += spacingStep;
                }

                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)) {
                    animFrame -= 1;
                    if (animFrame < 0) {
                        animFrame = 1;
                    }
                    playTrack(2, 4);
                } else if (((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    animFrame += 1;
                    if (animFrame > 1) {
                        animFrame = 0;
                    }
                    playTrack(2, 4);
                }
                // Leaving saves all three opponent arrays: cpuTypes in slot 10, cpuWins in 11,
                // cpuLevels in 12.
                if ((pressedKeys & 0x400000) != 0) {
                    openStore();
                    saveIntArray(10, cpuTypes);
                    saveIntArray(12, cpuLevels);
                    saveIntArray(11, cpuWins);
                    closeStore();
                    confirmAndWait(0);
                    setScreen(7);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    confirmAndWait(0);
                    switch (animFrame) {
                        case 0: {
                            // Wraps 0..7, the same range the text lookup above relies on.
                            cpuTypes[selectedCpu] += 1;
                            if (cpuTypes[selectedCpu] > 7) {
                                cpuTypes[selectedCpu] = 0;
                            }
                            break;
                        }
                        case 1: {
                            // Wraps 0..6, matching the cases of the level table.
                            cpuLevels[selectedCpu] += 1;
                            if (cpuLevels[selectedCpu] > 6) {
                                cpuLevels[selectedCpu] = 0;
                            }
                            break;
                        }
                    }
                    frameCounter = 0;
                }
                break;
            }
            case 11: {
                int baseX = 30 + originX;
                int baseY = 0x6E + marginY;
                // Six entries, 0..5, read gameTexts[38..43]. The label is centred on baseX + 90
                // and the cursor sits 30 px left of it.
                int labelWidth = getTextWidth(gameTexts[38 + animFrame]);
                if ((frameCounter == 0) || (frameCounter == 1)) {
                    drawHeader(graphics);
                    drawCursor(graphics, baseX + 90 - labelWidth / 2 - 30, baseY + 0x44);
                    drawText(graphics, gameTexts[37] + ":", baseX - 16, baseY);
                    drawSpriteScaled(graphics, tiles, 90, baseX + 86, baseY + 38);
                    drawSpriteScaled(graphics, tiles, 91, baseX + 86, baseY + 94);
                    drawText(graphics, gameTexts[38 + animFrame], baseX + 90 - labelWidth / 2, baseY + 0x44);
                }
                drawCursor(graphics, baseX + 90 - labelWidth / 2 - 30, baseY + 0x44);
                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)) {
                    animFrame -= 1;
                    if (animFrame < 0) {
                        animFrame = 5;
                    }
                    playTrack(2, 4);
                    frameCounter = 0;
                    // Returning here skips the final renderFrame for this frame. The zeroed
                    // frameCounter gets the new label drawn on the next frame.
                    return;
                } else if (((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    animFrame += 1;
                    if (animFrame > 5) {
                        animFrame = 0;
                    }
                    playTrack(2, 4);
                    frameCounter = 0;
                    return;
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    confirmAndWait(1000);
                    // The confirmed entry is kept in arena for round setup.
                    arena = animFrame;
                    setScreen(12);
                }
                if ((pressedKeys & 0x400000) != 0) {
                    confirmAndWait(0);
                    setScreen(8);
                }
                break;
            }
            case 12: {
                // A round is set up and drawn once, then the intro text runs. introStartTime here holds the
                // start time of that intro.
                setupBattleRound();
                drawBoard();
                paintBattleSprites();
                renderFrame();
                setScreen(13);
                playTrack(2, 0x11);
                playTrack(2, 0x11);
                introStartTime = System.currentTimeMillis();
                break;
            }
            case 13: {
                drawBoard();
                paintBattleSprites();
                // The text rises 1 px per frame from y 140.
                drawText(graphics, gameTexts[8], (scaledWidth - getTextWidth(gameTexts[8])) / 2, 0x8C - animFrame);
                renderFrame();
                animFrame += 1;
                // The intro lasts 3700 ms. The extra 50 ms sleep adds to the tick on each frame.
                if (System.currentTimeMillis() > introStartTime + 3700) {
                    setScreen(14);

                } else {
                    Thread.sleep(0x32);
                }
                break;
            }
            case 14: {
                // interruptState 100 ends the frame without drawing or the final renderFrame.
                if (interruptState == 100) {
                    return;
                }
                updateMusic();
                // When networkGame is false, the human and the opponents are updated from live input.
                // Pending placements (hiddenItemKind) go onto a cell only while its tileMap entry is 0,
                // and are written to both board and tileMap as 0x40 + value.
                if (!networkGame) {
                    updateActor(0, heldKeys);

                    for (int i = 0; i < hiddenItemCount; i++) {
                        if (hiddenItemKind[i] != 0) {
                            if (tileMap[hiddenItemRow[i] * 13 + hiddenItemCol[i]] == 0) {
                                board[hiddenItemRow[i] * 13 + hiddenItemCol[i]] = 0x40 + hiddenItemKind[i];
                                tileMap[hiddenItemRow[i] * 13 + hiddenItemCol[i]] = 0x40 + hiddenItemKind[i];
                            }
                        }
                    }
                    buildDangerMap();
                    countTiles();
                    // opponentsLeft counts surviving opponents only (indices 1..3). The soft-key
                    // choice below is offered only while it is above 0.
                    opponentsLeft = 0;
                    for (int i = 1; i < 4; i++) {
                        if (alive[i]) {
                            opponentsLeft++;
                        }
                    }
                    for (int i = 1; i < 4; i++) {
                        if (alive[i]) {
                            done[i] = false;
                            updateComputerPlayer(i);
                        }
                    }
                }
                drawBoard();
                paintBattleSprites();

                // Scans all four players and keeps the last live index. That index is the winner
                // only when aliveCount is 1.
                int aliveIndex = 0;
                int aliveCount = 0;
                for (int i = 0; i < 4; i++) {
                    if (alive[i]) {
                        aliveIndex = i;
                        aliveCount++;
                    }
                }
                if (codeAMatched) {
                    resetCodeA();
                    immuneToEnemies = !immuneToEnemies;
                }
                // codeBMatched forces player 0 as the only survivor. roundWins holds round wins
                // per player, and the early return avoids a second renderFrame.
                if ((aliveCount == 1) || codeBMatched) {
                    if (codeBMatched) {
                        aliveIndex = 0;
                        for (int i = 0; i < 4; i++) {
                            alive[i] = false;
                        }
                        alive[aliveIndex] = true;
                        resetCodeB();
                    }
                    roundWinner = aliveIndex;
                    roundWins[roundWinner] += 1;

                    setScreen(17);
                    renderFrame();
                    return;
                } else if (codeDMatched) {
                    for (int i = 0; i < 4; i++) {
                        alive[i] = false;
                    }
                    resetCodeD();
                    setScreen(15);
                } else if (aliveCount == 0) {
                    setScreen(15);
                } else if (!alive[0]) {
                    // Player 0 is dead while at least two opponents remain (aliveCount is 2 or
                    // more here).
                    if ((okCommand == null) && (opponentsLeft > 0)) {
                        setSoftLabels(gameTexts[9], gameTexts[11]);
                    }
                    if ((pressedKeys & 0x200000) != 0) {
                        // Pick a surviving opponent as the winner
                        do {
                            // nextInt() % 2 is -1, 0 or 1, so the pick is opponent 1, 2 or 3. The
                            // loop ends because at least two of them are alive.
                            roundWinner = 2 + (random.nextInt() % 2);
                        } while (!alive[roundWinner]);
                        for (int i = 0; i < 4; i++) {
                            alive[i] = false;
                        }
                        alive[roundWinner] = true;
                        roundWins[roundWinner] += 1;
                        setScreen(17);

                    }
                }
                // While curseType is nonzero, curseTimer counts down and clears it at 0. Meanwhile
                // speed is restored to normalSpeed every frame.
                for (int i = 0; i < 4; i++) {
                    if (curseType[i] != 0) {
                        curseTimer[i] -= 1;
                        if (curseTimer[i] == 0) {
                            curseType[i] = 0;
                        }
                        speed[i] = normalSpeed[i];
                    }
                }
                timeLeft--;
                // Fires once, with 420 frames left. At the minimum 120 ms battle frame that is
                // about 50 s before time runs out.
                if (timeLeft == 0x1A4) {
                    playTrack(2, 11);
                }
                if (timeLeft < 0) {
                    setScreen(15);
                }
                if (((pressedKeys & 0x400000) != 0) || pauseRequested) {
                    setScreen(22);
                }
                break;
            }
            case 15: {
                if (networkGame) {
                    for (int i = 0; i < 4; i++) {
                        if (clip[i] == 0) {
                            updateActor(i, remoteKeys[i]);
                        }
                    }
                } else {
                    updateActor(0, heldKeys);
                }
                drawBoard();
                paintBattleSprites();
                // The screen waits until the four playerAnim values sum to 128 or more, or until
                // frameCounter reaches 128.
                if ((playerAnim[0] + playerAnim[1] + playerAnim[2] + playerAnim[3] < 0x80) && (frameCounter < 0x80)) {
                    break;
                }
                setScreen(16);
                break;
            }
            case 16: {
                int baseX = (scaledWidth - 208) / 2;
                // A 208 x 220 panel centred horizontally, raised 12 px in the compact layout.
                int baseY = 0x20 + marginY - (compactLayout ? 12 : 0);
                drawPanel(baseX, baseY, 208, 220);
                baseY -= 10;
                drawSpriteScaled(graphics, labelImages, 10,
                        (scaledWidth - getFrameWidth(labelImages, 10)) / 2,
                        baseY + 21);
                for (int i = 0; i < 4; i++) {
                    // Each player owns a block of 15 tiles starting at 14. (animFrame & 4) >> 2
                    // switches between two frames every 4 frames. Example: player 2 uses tiles 44
                    // and 45.
                    drawSprite(graphics, tiles, 0xE + 0xF * i + ((animFrame & 4) >> 2),
                            baseX + 0x32 + i * 30, baseY + 0x34);
                }
                graphics.setColor(0xFF, 0xFF, 0xFF);
                drawText(graphics, gameTexts[19],
                        baseX + 8, baseY + 0x54);
                for (int i = 0; i < 3; i++) {
                    drawText(graphics, gameTexts[15] + (i + 1), baseX + 8, baseY + 0x72 + i * 30);
                }
                for (int i = 0; i < 4; i++) {
                    // One icon per round won, 18 px apart, in a 30 px row per player.
                    for (int j = 0; j < roundWins[i]; j++) {
                        drawSpriteScaled(graphics, tiles, 0x5C,
                                baseX + 104 + j * 18, baseY + 87 + 30 * i);
                    }
                }
                int labelWidth = getTextWidth(gameTexts[28] + ":");
                drawText(graphics, gameTexts[28] + ":",
                        baseX + 8, baseY + 204);
                drawNumber(graphics, baseX + 8 + labelWidth + 8 + 9 + 4,
                        baseY + 204, (roundsToWin), 1);
                String label = ((roundsToWin) == 1)
                        ? gameTexts[26] : gameTexts[27];
                // Labels over 7 characters are cut to their first 4 plus a dot so they fit beside
                // the number.
                if (label.length() > 7) {
                    label = label.substring(0, 4) + ".";
                }
                drawText(graphics, label,
                        baseX + 8 + labelWidth + 8 + 9 + 4 + 8,
                        baseY + 204);
                animFrame++;

                if (((pressedKeys & 0x200000) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x20) != 0)) {
                    // Confirm starts the next round. roundWins are not reset here.
                    setScreen(0xC);
                }
                break;
            }
            case 17: {
                if (networkGame) {
                    for (int i = 0; i < 4; i++) {
                        if (clip[i] == 0) {
                            updateActor(i, remoteKeys[i]);
                        }
                    }
                } else {
                    updateActor(0, heldKeys);
                }
                drawBoard();
                paintBattleSprites();

                if ((playerAnim[0] + playerAnim[1] + playerAnim[2] + playerAnim[3] < 0x80) && (frameCounter < 0x80)) {
                    break;
                }
                setScreen(18);
                break;
            }
            case 18: {
                int baseX = (scaledWidth - 208) / 2;
                int baseY = 0x20 + marginY - (compactLayout ? 12 : 0);
                if (frameCounter == 1) {
                    drawPanel(baseX, baseY, 208, 220);
                    baseY -= 10;
                    drawSpriteScaled(graphics, labelImages, 11,
                            (scaledWidth - getFrameWidth(labelImages, 11)) / 2 + 8,
                            baseY + 21);
                    drawText(graphics, gameTexts[19],
                            baseX + 8, baseY + 0x54);
                    for (int i = 0; i < 3; i++) {
                        drawText(graphics, gameTexts[15] + (i + 1),
                                baseX + 8, baseY + 0x72 + i * 30);
                    }
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < roundWins[i]; j++) {
                            drawSpriteScaled(graphics, tiles, 0x5C,
                                    baseX + 104 + j * 18, baseY + 87 + 30 * i);
                        }
                    }
                    int labelWidth = getTextWidth(gameTexts[28] + ":");
                    drawText(graphics, gameTexts[28] + ":",
                            baseX + 8, baseY + 204);
                    drawNumber(graphics, baseX + 8 + labelWidth + 8 + 9,
                            baseY + 204, (roundsToWin), 1);
                    String label = ((roundsToWin) == 1)
                            ? gameTexts[26] : gameTexts[27];
                    if (label.length() > 7) {
                        label = label.substring(0, 4) + ".";
                    }
                    drawText(graphics, label,
                            baseX + 8 + labelWidth + 8 + 9 + 4 + 8,
                            baseY + 204);
                } else {
                    // Redraw only the strip holding the player icons
                    graphics.setClip(0, (baseY + 50 - 10) * 240 / 240,
                            this.getWidth(),
                            ((baseY - 10 + 80)
                            - (baseY + 50 - 10)) * 240 / 240);
                    // Outside the first frame, only the 30 px strip from baseY + 40 to baseY + 70
                    // is repainted, to redraw the player icons over it.
                    drawPanel(baseX, baseY, 208, 220);
                    baseY -= 10;
                    graphics.setClip(0, 0, screenWidth,
                            screenHeight);
                }
                for (int i = 0; i < 4; i++) {
                    // The round winner uses the frames two tiles earlier in its block (12 instead
                    // of 14).
                    if (roundWinner == i) {
                        drawSprite(graphics, tiles, 0xC + 0xF * i + ((animFrame & 4) >> 2),
                                baseX + 0x32 + i * 30, baseY + 50);
                    } else {
                        drawSprite(graphics, tiles, 0xE + 0xF * i + ((animFrame & 4) >> 2),
                                baseX + 0x32 + i * 30, baseY + 50);
                    }
                }
                animFrame++;
                if (((pressedKeys & 0x200000) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x20) != 0)) {
                    // The match ends only on an exact match between the winner's tally and the
                    // chosen round count. Otherwise a new round starts.
                    if (roundWins[roundWinner] == roundsToWin) {
                        setScreen(19);
                    } else {
                        setScreen(12);
                    }
                }
                break;
            }
            case 19: {
                int baseX = (scaledWidth - 208) / 2;
                int baseY = 0x20 + marginY - (compactLayout ? 12 : 0);
                // The panel is fully redrawn on 30-frame boundaries and at 16, the frames where
                // the line under the picture switches. It shows text for 0..15 and labelImages[9]
                // for 16..29.
                if ((frameCounter % 30 == 1)
                        || (frameCounter % 30 == 0)
                        || (frameCounter % 30 == 16)) {
                    drawPanel(baseX, baseY, 208, 220);
                    baseY += 4;
                    if (roundWinner == 0) {
                        drawSpriteScaled(graphics, labelImages, 12,
                                (scaledWidth - getFrameWidth(labelImages, 12)) / 2,
                                baseY + 14);

                        // roundWinner 0 means the human won. Any other value is shown as an
                        // opponent number.
                        if (frameCounter % 30 <= 15) {
                            drawText(graphics, gameTexts[19],
                                    (scaledWidth - getTextWidth(gameTexts[19])) / 2, baseY + 182);
                        }
                    } else {

                        drawSpriteScaled(graphics, labelImages, 4,
                                (scaledWidth - getFrameWidth(labelImages, 4)) / 2,
                                baseY + 12);
                        if (frameCounter % 30 <= 15) {
                            int textWidth = getTextWidth(gameTexts[15]) + 9;
                            drawText(graphics, gameTexts[15],
                                    (scaledWidth - textWidth) / 2 - 2, baseY + 182);
                            drawNumber(graphics, (scaledWidth + textWidth) / 2, baseY + 182, roundWinner, 1);
                        }
                    }
                    if (frameCounter % 30 > 15) {
                        drawSpriteScaled(graphics, labelImages, 9,
                                (scaledWidth - getFrameWidth(labelImages, 9)) / 2,
                                baseY + 182);
                    }
                } else {
                    // On the other frames only the picture area, baseY + 48 to baseY + 180, is
                    // repainted.
                    graphics.setClip(0, (baseY + 48) * 240 / 240,
                            this.getWidth(),
                            (baseY + 180 - (baseY + 48)) * 240 / 240);
                    drawPanel(baseX, baseY, 208, 220);
                    baseY += 4;
                    graphics.setClip(0, 0, screenWidth,
                            screenHeight);
                }
                // nextInt() % 2 moves the picture by -1, 0 or 1 px on each axis, which makes it
                // shake.
                drawSpriteScaled(graphics, backgroundImages, 0,
                        (scaledWidth - getFrameWidth(backgroundImages, 0)) / 2
                        + random.nextInt() % 2,
                        baseY + 50 + random.nextInt() % 2);
                animFrame++;
                if (((pressedKeys & 0x200000) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x20) != 0)) {
                    setScreen(7);
                }
                break;
            }
            case 20: {
                // blockWidth is the width of text, an 18 px gap plus 8 px, and the second text. The
                // first text is drawn at the left edge of that centred block and the level number
                // after it.
                int firstWidth = getTextWidth(gameTexts[44]) + 8;
                int blockWidth = firstWidth
                        + 18 + 8
                        + getTextWidth(gameTexts[8]);
                int startY = (scaledHeight - softKeyBarHeight - 30) / 2;
                int rowY = startY;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int lineOffset = 0;
                drawText(graphics, gameTexts[44], (scaledWidth - blockWidth) / 2,
                        startY + lineOffset);
                // The level is shown one-based with two digits. Example: stage 0 shows as
                // level 1.
                drawNumber(graphics, (scaledWidth - blockWidth) / 2 + 18 + firstWidth, rowY,
                        stage + 1, 2);
                drawText(graphics, gameTexts[8],
                        (scaledWidth - blockWidth) / 2 + 18 + 8 + firstWidth,
                        startY + lineOffset);

                renderFrame();
                System.gc();

                stopMusic(2);

                playTrack(2, 10);

                introStartTime = System.currentTimeMillis();

                // The level loads while the intro is on screen. The wait below measures from introStartTime,
                // so load time counts toward the 2400 ms.
                loadLevel();
                int waitMs = 2400;
                if ((deviceModel / 10) == 6) {
                    waitMs += 0;
                }
                while (System.currentTimeMillis() < introStartTime + waitMs) {
                    Thread.sleep(100);
                }
                setScreen(0x15);
            }
            // falls through into the first play frame
            case 21: {
                // The same early exit as battle play, and it also covers the fall-through from
                // screen 20.
                if (interruptState == 100) {
                    return;
                }
                updateMusic();
                updateActor(0, heldKeys);
                moveEntities();
                collectItems();

                // A pending placement is written only while bonusTaken is 0 and the cell is empty.
                if ((hiddenItemKind[0] != 0) && (bonusTaken == 0)
                        && (tileMap[hiddenItemRow[0] * 13 + hiddenItemCol[0]] == 0)) {
                    board[hiddenItemRow[0] * 13 + hiddenItemCol[0]] = 0x40 + hiddenItemKind[0];
                    tileMap[hiddenItemRow[0] * 13 + hiddenItemCol[0]] = 0x40 + hiddenItemKind[0];
                }
                // The cell at exitCol, exitRow is set to 2 only while it is empty.
                if ((tileMap[exitRow * 13 + exitCol] == 0)) {
                    board[exitRow * 13 + exitCol] = 2;
                    tileMap[exitRow * 13 + exitCol] = 2;
                }

                drawBoard();
                paintStorySprites();
                if (invincibleTimer > 0) {
                    invincibleTimer--;
                }
                // Running out of time goes to the death sequence (screen 28).
                timeLeft--;
                if (timeLeft < 0) {
                    setScreen(0x1C);
                }
                if (((pressedKeys & 0x400000) != 0) || pauseRequested) {
                    setScreen(0x16);
                }
                if (codeAMatched) {
                    resetCodeA();
                    immuneToEnemies = !immuneToEnemies;
                }
                if (codeBMatched) {
                    resetCodeB();
                    setScreen(0x17);
                }
                // Sets the level to 29. Screen 23 then raises it to 30, which leads to the ending.
                if (codeCMatched) {
                    resetCodeC();
                    stage = 0x1D;

                    setScreen(0x17);
                }
                break;
            }
            case 22: {
                int rowStep = 40;
                int panelW = 200;
                int panelY = 0x4A + originY;
                String[] labels = new String[]{gameTexts[9], gameTexts[21]};
                drawPanel((scaledWidth - panelW) / 2, panelY, panelW, 128);
                for (int i = 0; i < labels.length; i++) {
                    drawText(graphics, labels[i],
                            (scaledWidth - getTextWidth(labels[i])) / 2,
                            panelY + rowStep + rowStep * i);
                }
                // Two entries. Entry 0 restarts through resumeFromPause, entry 1 returns to the main
                // menu.
                drawCursor(graphics,
                        (scaledWidth - getTextWidth(labels[animFrame])) / 2 - 30,
                        panelY + rowStep + rowStep * animFrame);
                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)
                        || ((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    if (((pressedKeys & 4) != 0)
                            || ((pressedKeys & 0x20000) != 0)) {
                        animFrame -= 1;
                        if (animFrame < 0) {
                            animFrame = 1;
                        }
                    }
                    if (((pressedKeys & 256) != 0)
                            || ((pressedKeys & 0x80000) != 0)) {
                        animFrame += 1;
                        if (animFrame > 1) {
                            animFrame = 0;
                        }
                    }
                    playTrack(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    confirmAndWait(1000);
                    if (animFrame == 0) {
                        resumeFromPause();
                    } else {
                        // The best score is saved only when the screen number in previousScreen is 0x15
                        // (21), story play.
                        if ((previousScreen == 0x15) && (currentScore > bestScore)) {
                            updateBestScore();
                        }
                        setScreen(3);
                        frameCounter = 0;
                    }
                }
                break;
            }
            case 23: {
                if (frameCounter == 1) {
                    drawSpriteScaled(graphics, labelImages, 13,
                            (scaledWidth - getFrameWidth(labelImages, 13)) / 2,
                            100 + originY);
                }
                animFrame++;
                if (((soundMode != 0) && (animFrame > 100)) || ((soundMode == 0) && (animFrame > 64))) {
                    stage++;
                    bonusTaken = 0;
                    // Time bonus: integer division first, so 700 frames left gives 700 / 14 * 10 =
                    // 500, and 13 or fewer gives 0.
                    currentScore += timeLeft / 14 * 10;

                    // Level 30 goes to the ending without saving. The old image is dropped and
                    // collected before the winner picture takes its slot.
                    if (stage == 30) {
                        setScreen(24);
                        playTrack(2, 1);
                        backgroundImages[0] = null;
                        System.gc();
                        backgroundImages[0] = tiles[146 + roundWinner];
                        break;
                    }
                    // Copies all 143 cells (13 x 11) of board over tileMap.
                    System.arraycopy(board, 0, tileMap, 0, 13 * 11);
                    // Progress is saved after stage is raised, so slot 6 holds the next level
                    // to play. Screen 32 reads these slots back.
                    openStore();
                    saveInt(4, fireRange[0]);
                    saveInt(5, capacity[0]);
                    saveInt(6, stage);
                    saveInt(7, actorFlags[0]);
                    saveInt(8, lives);
                    closeStore();
                    setScreen(20);

                }
                break;
            }
            case 24: {
                if (frameCounter == 1) {
                    // Full paint on the first frame. Later frames repaint only the top 122 px,
                    // where the bobbing picture moves.
                    fillColorRect(graphics, 0, 0, screenWidth, height);

                    graphics.setColor(255, 255, 255);

                    int baseY = 0x96 + marginY;
                    // 81 px is reserved right of each label for its 7-digit number.
                    int blockW = getFrameWidth(labelImages, 5) + 81;
                    drawSpriteScaled(graphics, labelImages, 5,
                            (scaledWidth - blockW) / 2, baseY);
                    drawNumber(graphics,
                            (scaledWidth - blockW) / 2 + blockW, baseY, bestScore, 7);

                    drawSpriteScaled(graphics, labelImages, 7,
                            (scaledWidth - blockW) / 2, baseY + 30);
                    drawNumber(graphics,
                            (scaledWidth - blockW) / 2 + blockW, baseY + 30, currentScore, 7);

                } else {
                    fillColorRect(graphics, 0, 0, screenWidth, 0x7A);
                }
                if (frameCounter != 1) {
                }
                drawSpriteScaled(graphics, backgroundImages, 0,
                        (scaledWidth - getFrameWidth(backgroundImages, 0)) / 2,
                        10 + marginY / 2);
                // A triangle wave with a 16-frame period and 4 px amplitude, indexed by animFrame
                // & 0xF.
                int[] offsets = {0, -1, -2, -3, -4, -3, -2, -1,
                    0, 1, 2, 3, 4, 3, 2, 1};
                drawSpriteScaled(graphics, labelImages, 3,
                        (scaledWidth - getFrameWidth(labelImages, 3)) / 2,
                        0x54 + offsets[animFrame & 0xF] + marginY / 2);
                animFrame++;
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    if (currentScore > bestScore) {
                        updateBestScore();
                    }
                    setScreen(3);

                }
                break;
            }
            case 28: {
                updateActor(0, heldKeys);
                moveEntities();
                drawBoard();
                paintStorySprites();
                animFrame++;
                // checkMode(400) runs once, when the sequence starts.
                if (animFrame == 1) {
                    checkMode(0x190);
                }
                // After 32 frames one life is spent. Starting from 2 lives, the third death takes
                // lives below 0 and ends the game.
                if (animFrame == 0x20) {
                    lives--;

                    actorFlags[0] = 0;
                    // On game over, slot 6 is cleared so the main menu no longer offers a
                    // continue.
                    if (lives < 0) {
                        openStore();
                        saveInt(6, 0);
                        closeStore();
                        setScreen(29);
                    } else {
                        setScreen(20);
                    }
                }
                Thread.sleep(0x32);
                if (pauseRequested) {
                    setScreen(22);
                }
                break;
            }
            case 29: {
                if (currentScore > bestScore) {
                    updateBestScore();
                }
                setScreen(30);
                break;
            }
            case 30: {
                String[] labels = new String[]{
                    gameTexts[9], gameTexts[21]};
                if (frameCounter == 1) {
                    fillColorRect(graphics, 0, 0, screenWidth, height);
                    drawSpriteScaled(graphics, labelImages, 4,
                            (scaledWidth - getFrameWidth(labelImages, 4)) / 2,
                            30 + marginY);
                    drawSpriteScaled(graphics, labelImages, 5,
                            (scaledWidth - getFrameWidth(labelImages, 5)) / 2,
                            90 + marginY);
                    drawNumber(graphics, (scaledWidth + 63) / 2, 120 + marginY, currentScore, 7);
                    for (int i = 0; i < labels.length; i++) {
                        drawText(graphics, labels[i],
                                (scaledWidth - getTextWidth(labels[i])) / 2,
                                174 + marginY + 30 * i);
                    }
                }
                drawCursor(graphics,
                        (scaledWidth - getTextWidth(labels[animFrame])) / 2 - 30,
                        174 + marginY + 30 * animFrame);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)
                        || ((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    // With two entries, XOR with 1 toggles the cursor whichever direction is
                    // pressed.
                    animFrame ^= 1;
                    playTrack(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {

                    confirmAndWait(1000);
                    // Retry restores lives, score and speed but keeps stage, so the same level
                    // is replayed.
                    if (animFrame == 0) {
                        lives = 2;
                        currentScore = 0;
                        actorFlags[0] = 0;
                        speed[0] = 6;
                        setScreen(0x14);

                    } else {
                        if (currentScore > bestScore) {
                            updateBestScore();
                        }
                        setScreen(3);
                    }
                }
                Thread.sleep(100);
                break;
            }
        }
        // Cases that return early (the battle win, the cursor moves on screen 11, interruptState 100)
        // skip this call.
        renderFrame();

    }

  public void resumeFromPause() {
    resetInput();
    setScreen(previousScreen);
  }

  public void startExit() {
    confirmAndWait(400);
    loadImages(backgroundImages, "/e.bin", false);
    setScreen(99);
  }

  public void drawNumber(Graphics graphics, int x, int y, int value, int digits) {
    drawDigits(graphics, x, y, value, digits);
  }

  // Draws the digits right to left, starting left of x.
  public void drawDigits(Graphics graphics, int x, int y, int value, int digits) {
    // Extra high digits are dropped and missing ones come out as zeros. For example, 305 with 4
    // digits at x = 100 draws 5, 0, 3, 0 at x 91, 82, 73, 64. Tiles 76 to 85 are the digits 0 to
    // 9, and value is expected to be non-negative.
    for (; digits > 0; digits--) {
      drawSpriteScaled(graphics, tiles, 76 + value % 10, x -= 9, y);
      value /= 10;
    }
  }

  public void drawFrame(Graphics graphics) {
    // With a positive marginY the side pieces are drawn at the top gap and 240 px above the bottom
    // gap; otherwise they are drawn once at originY.
    if (marginY > 0) {
      drawSpriteScaled(graphics, tiles, 93, originX, marginY);
      drawSpriteScaled(graphics, tiles, 93, originX, (scaledHeight - softKeyBarHeight - marginY - 240));
      drawSpriteScaled(graphics, tiles, 93, 237 + originX, marginY);
      drawSpriteScaled(graphics, tiles, 93, 237 + originX, (scaledHeight - softKeyBarHeight - marginY - 240));
      drawSpriteScaled(graphics, tiles, 150, originX, marginY);
      drawSpriteScaled(graphics, tiles, 150, originX, (scaledHeight - softKeyBarHeight - marginY - 4) + 0);
    } else {
      drawSpriteScaled(graphics, tiles, 93, originX, 0 + originY);
      drawSpriteScaled(graphics, tiles, 93, 237 + originX, 0 + originY);
    }
  }

  public void drawBoard() {
    if (shouldRenderHud()) {
      graphics.setColor(0, 106, 96);
      graphics.fillRect(0, 0, screenWidth, height);
    }
    drawSpriteScaled(graphics, backgroundImages, 0, 3 + originX, 42 + originY);
    // Only rows 1 to 9 and columns 1 to 11 are drawn, and cell (j, i) lands at (j - 1) * 18 +
    // boardLeft, (i - 1) * 18 + boardTop.
    for (int i = 1; i < 10; i++) {
      int j = 1;
      for (int l = 13 * i; j < 12; j++) {
        int value = tileMap[l + j];
        // The order of these tests matters. 256 is caught before the range test, and values from
        // 257 to 511 carrying 0x80, 0x40 or 0x20 are drawn by those branches instead.
        if (value == 256) {
          drawSpriteScaled(graphics, backgroundImages, 1, (j - 1) * 18 + boardLeft, (i - 1) * 18 + boardTop);
        } else if ((value & 0x80) != 0) {
          for (int k = 0; k < bombs.size(); k++) {
            Tile bomb = (Tile) bombs.elementAt(k);
            if (bomb.power && bomb.x / 18 == j && bomb.y / 18 == i) {
              drawSpriteScaled(graphics, tiles, 66 + (value - 128), (j - 1) * 18 + boardLeft, (i - 1) * 18 + boardTop);
            } else if (bomb.x / 18 == j && bomb.y / 18 == i) {
              drawSpriteScaled(graphics, tiles, 63 + (value - 128), (j - 1) * 18 + boardLeft, (i - 1) * 18 + boardTop);
            }
          }
        } else if (value == 2) {
          drawSpriteScaled(graphics, tiles, 112, (j - 1) * 18 + boardLeft, (i - 1) * 18 + boardTop);
        } else if ((value & 0x40) != 0) {
          if ((value & 0x20) == 0) {
            if ((value & 0xf) != 0) {
              drawSpriteScaled(graphics, tiles, 100 + (value & 0xf) - 1, (j - 1) * 18 + boardLeft, (i - 1) * 18 + boardTop);
            }
          } else {
            drawSpriteScaled(graphics, tiles, 113 + ((value & 0xf) >> 2), (j - 1) * 18 + boardLeft, (i - 1) * 18 + boardTop);
          }
        } else if ((value & 0x20) != 0) {
          drawSpriteScaled(graphics, tiles, 69 + (value & 7), (j - 1) * 18 + boardLeft, (i - 1) * 18 + boardTop);
        } else if (value > 256 && value < 512) {
          drawSpriteScaled(graphics, backgroundImages, 1 + animFrames[value & 7], (j - 1) * 18 + boardLeft, (i - 1) * 18 + boardTop);
        }
      }
    }
  }

  public void drawPanel(int x, int y, int width, int height) {
    // Multiplying and then dividing by 240 leaves the values unchanged.
    x = (x * 240) / 240;
    y = (y * 240) / 240;
    width = (width * 240) / 240;
    height = (height * 240) / 240;
    // This uses one band per pixel row, so height must be positive. The fill fades from
    // (140, 140, 200) to (0, 0, 255) under two nested white outlines.
    fillGradient(graphics, x, y, width, height, 140, 140, 200, 0, 0, 255, height);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(x, y, width, height);
    graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
  }

  // Fills the rectangle with horizontal bands blending from (fromRed, fromGreen, fromBlue) to
  // (toRed, toGreen, toBlue).
  public void fillGradient(Graphics g, int x, int y, int width, int height, int fromRed, int fromGreen, int fromBlue, int toRed, int toGreen, int toBlue, int bands) {
    // bands must be positive. Leftover rows go to the first band, so height = 10 and bands = 3 give
    // bands of 4, 3 and 3 rows at offsets 0, 4 and 7. The last band stops one step short of the end
    // colour.
    int bandHeight = height / bands;
    int extraRows = height - bandHeight * bands;
    for (int band = 0; band < bands; band++) {
      int red = fromRed + (toRed - fromRed) * band / bands;
      if (red < 0) {
        red = 0;
      }

      int green = fromGreen + (toGreen - fromGreen) * band / bands;
      if (green < 0) {
        green = 0;
      }

      int blue = fromBlue + (toBlue - fromBlue) * band / bands;
      if (blue < 0) {
        blue = 0;
      }

      g.setColor(red, green, blue);
      if (band == 0) {
        g.fillRect(x, y + band * bandHeight, width, bandHeight + extraRows);
      } else {
        g.fillRect(x, y + band * bandHeight + extraRows, width, bandHeight);
      }
    }
  }

  public void setClip(int x, int y, int width, int height) {
    if (clip == null) {
      // clip is static, so all instances share the one array created here.
      clip = new int[4];
    }

    clip[0] = x;
    clip[1] = y;
    clip[2] = width;
    clip[3] = height;
  }

  public void updateActor(int player, int keys) throws Exception {
    // Count down the timed tiles and clear them when they expire.
    for (int cell = 0; cell < 143; cell++) {
      if ((board[cell] & 0x100) != 0) {
        int timer = board[cell] & 0xf;
        if (timer != 0) {
          timer--;
          if (timer == 0) {
            board[cell] = 0;
          } else {
            board[cell] = 0x100 | timer;
          }
        }
      }
    }

    if (alive[player] && (currentScreen == 21 || currentScreen == 14)
        && ((pressedKeys & 0x400) != 0 || (pressedKeys & 0x800) != 0 || (pressedKeys & 0x200000) != 0)) {
      detonateRemote();
    }
    updateBombs();
    // Everything after this reads tileMap, a copy of board taken after the bomb update and before
    // explosions spread.
    System.arraycopy(board, 0, tileMap, 0, 143);
    spreadExplosions();
    // lastBombX and lastBombY hold the centre of this actor's last bomb. They are forgotten as soon as
    // the actor's centre leaves that cell.
    if ((posX[player] + 9) / 18 != lastBombX[player] / 18
        || (posY[player] + 9) / 18 != lastBombY[player] / 18) {
      // In Java -1 / 18 is 0, so a cleared target reads as column 0 and row 0 in the cell
      // comparisons below.
      lastBombY[player] = lastBombX[player] = -1;
    }
    if (alive[player] && (currentScreen == 21 || currentScreen == 14)) {
      // Move left.
      if ((keys & 0x10) != 0 || (keys & 0x10000) != 0) {
        boolean firstFree = false;
        boolean secondFree = false;
        direction[player] = 1;
        playerAnim[player]++;
        playerAnim[player] &= 3;

        // The two probes sit 10 px ahead of the centre and 4 px to either side, in a map 13 cells
        // wide. Values below 128 pass. Flag 2 adds anything below 256, and flag 4 adds anything
        // below 512 without the bomb bit.
        int firstProbe = tileMap[(posY[player] + 9 - 4) / 18 * 13 + (posX[player] + 9 - 10) / 18];
        int secondProbe = tileMap[(posY[player] + 9 + 4) / 18 * 13 + (posX[player] + 9 - 10) / 18];
        // With flag 8, bomb cells ahead count as free and kickBomb gets the centre of the cell
        // ahead. This does not apply while the actor is still in its own bomb's cell.
        if ((actorFlags[player] & 8) != 0 && (lastBombX[player] / 18 != posX[player] / 18
            || lastBombY[player] / 18 != posY[player] / 18)) {
          if (firstProbe < 256) {
            firstFree = true;
          }
          if (secondProbe < 256) {
            secondFree = true;
          }
          kickBomb((posX[player] + 9 - 10) / 18 * 18 + 9,
              (posY[player] + 9) / 18 * 18 + 9, direction[player]);
        }
        if ((actorFlags[player] & 2) != 0) {
          if (firstProbe < 256) {
            firstFree = true;
          }
          if (secondProbe < 256) {
            secondFree = true;
          }
        }
        if ((actorFlags[player] & 4) != 0) {
          if (firstProbe < 512 && (firstProbe & 0x80) == 0) {
            firstFree = true;
          }
          if (secondProbe < 512 && (secondProbe & 0x80) == 0) {
            secondFree = true;
          }
        }
        if (firstProbe < 128) {
          firstFree = true;
        }
        if (secondProbe < 128) {
          secondFree = true;
        }
        // If the actor is between cells and the step keeps its centre in its own bomb's cell, both
        // probes count as free. This lets it walk off a bomb it has just dropped.
        if (posX[player] % 18 != 0 && (posX[player] - speed[player] + 9) / 18 == lastBombX[player] / 18
            && (posY[player] + 9) / 18 == lastBombY[player] / 18) {
          firstFree = true;
          secondFree = true;
        }
        // With one probe blocked, the row snap is biased by the step toward the free side. With
        // posY 44 and step 2, both free gives 36, but only the lower one free gives (44+9+2)/18*18
        // = 54.
        if (firstFree && secondFree) {
          posX[player] -= speed[player];
          posY[player] = (posY[player] + 9) / 18 * 18;
        } else if (firstFree && !secondFree) {
          posX[player] -= speed[player];
          posY[player] = ((posY[player] + 9) - speed[player]) / 18 * 18;
        } else if (!firstFree && secondFree) {
          posX[player] -= speed[player];
          posY[player] = ((posY[player] + 9) + speed[player]) / 18 * 18;
        }

        // After the step, the cell under the leading edge is checked again. A 512 cell always
        // pushes the actor back to the nearest cell boundary, a 256 cell does so unless flag 4 is
        // set, and a bomb unless flag 2 is set.
        int ahead = tileMap[(posY[player] + 9) / 18 * 13 + posX[player] / 18];
        if (ahead == 512) {
          posX[player] = (posX[player] + 9) / 18 * 18;
        } else if (ahead == 256) {
          if ((actorFlags[player] & 4) == 0) {
            posX[player] = (posX[player] + 9) / 18 * 18;
          }
        } else if ((ahead & 0x80) != 0) {
          if ((actorFlags[player] & 2) == 0) {
            posX[player] = (posX[player] + 9) / 18 * 18;
          }
        }
      }
      // Move right.
      if ((keys & 0x40) != 0 || (keys & 0x40000) != 0) {
        boolean firstFree = false;
        boolean secondFree = false;
        direction[player] = 3;
        playerAnim[player]++;
        playerAnim[player] &= 3;

        int firstProbe = tileMap[(posY[player] + 9 - 4) / 18 * 13 + (posX[player] + 9 + 10) / 18];
        int secondProbe = tileMap[(posY[player] + 9 + 4) / 18 * 13 + (posX[player] + 9 + 10) / 18];
        if ((actorFlags[player] & 8) != 0 && (lastBombX[player] / 18 != posX[player] / 18
            || lastBombY[player] / 18 != posY[player] / 18)) {
          if (firstProbe < 256) {
            firstFree = true;
          }
          if (secondProbe < 256) {
            secondFree = true;
          }
          kickBomb((posX[player] + 9 + 10) / 18 * 18 + 9,
              (posY[player] + 9) / 18 * 18 + 9, direction[player]);
        }
        if ((actorFlags[player] & 2) != 0) {
          if (firstProbe < 256) {
            firstFree = true;
          }
          if (secondProbe < 256) {
            secondFree = true;
          }
        }
        if ((actorFlags[player] & 4) != 0) {
          if (firstProbe < 512 && (firstProbe & 0x80) == 0) {
            firstFree = true;
          }
          if (secondProbe < 512 && (secondProbe & 0x80) == 0) {
            secondFree = true;
          }
        }
        if (firstProbe < 128) {
          firstFree = true;
        }
        if (secondProbe < 128) {
          secondFree = true;
        }
        if (posX[player] % 18 != 0 && (posX[player] + speed[player] + 9) / 18 == lastBombX[player] / 18
            && (posY[player] + 9) / 18 == lastBombY[player] / 18) {
          firstFree = true;
          secondFree = true;
        }
        if (firstFree && secondFree) {
          posX[player] += speed[player];
          posY[player] = (posY[player] + 9) / 18 * 18;
        } else if (firstFree && !secondFree) {
          posX[player] += speed[player];
          posY[player] = ((posY[player] + 9) - speed[player]) / 18 * 18;
        } else if (!firstFree && secondFree) {
          posX[player] += speed[player];
          posY[player] = ((posY[player] + 9) + speed[player]) / 18 * 18;
        }

        int ahead = tileMap[(posY[player] + 9) / 18 * 13 + (posX[player] + 18) / 18];
        if (ahead == 512) {
          posX[player] = posX[player] / 18 * 18;
        } else if (ahead == 256) {
          if ((actorFlags[player] & 4) == 0) {
            posX[player] = posX[player] / 18 * 18;
          }
        } else if ((ahead & 0x80) != 0) {
          if ((actorFlags[player] & 2) == 0) {
            posX[player] = posX[player] / 18 * 18;
          }
        }
      }
      // Move up.
      if ((keys & 4) != 0 || (keys & 0x20000) != 0) {
        boolean firstFree = false;
        boolean secondFree = false;
        direction[player] = 0;
        playerAnim[player]++;
        playerAnim[player] &= 3;

        int firstProbe = tileMap[(posY[player] + 9 - 10) / 18 * 13 + (posX[player] + 9 - 4) / 18];
        int secondProbe = tileMap[(posY[player] + 9 - 10) / 18 * 13 + (posX[player] + 9 + 4) / 18];
        if ((actorFlags[player] & 8) != 0 && (lastBombX[player] / 18 != posX[player] / 18
            || lastBombY[player] / 18 != posY[player] / 18)) {
          if (firstProbe < 256) {
            firstFree = true;
          }
          if (secondProbe < 256) {
            secondFree = true;
          }
          kickBomb((posX[player] + 9) / 18 * 18 + 9,
              (posY[player] + 9 - 10) / 18 * 18 + 9, direction[player]);
        }
        if ((actorFlags[player] & 2) != 0) {
          if (firstProbe < 256) {
            firstFree = true;
          }
          if (secondProbe < 256) {
            secondFree = true;
          }
        }
        if ((actorFlags[player] & 4) != 0) {
          if (firstProbe < 512 && (firstProbe & 0x80) == 0) {
            firstFree = true;
          }
          if (secondProbe < 512 && (secondProbe & 0x80) == 0) {
            secondFree = true;
          }
        }
        if (firstProbe < 128) {
          firstFree = true;
        }
        if (secondProbe < 128) {
          secondFree = true;
        }
        if (posY[player] % 18 != 0 && (posX[player] + 9) / 18 == lastBombX[player] / 18
            && (posY[player] - speed[player] + 9) / 18 == lastBombY[player] / 18) {
          firstFree = true;
          secondFree = true;
        }
        if (firstFree && secondFree) {
          posX[player] = (posX[player] + 9) / 18 * 18;
          posY[player] -= speed[player];
        } else if (firstFree && !secondFree) {
          posX[player] = ((posX[player] + 9) - speed[player]) / 18 * 18;
          posY[player] -= speed[player];
        } else if (!firstFree && secondFree) {
          posX[player] = ((posX[player] + 9) + speed[player]) / 18 * 18;
          posY[player] -= speed[player];
        }

        int ahead = tileMap[posY[player] / 18 * 13 + (posX[player] + 9) / 18];
        if (ahead == 512) {
          posY[player] = (posY[player] + 9) / 18 * 18;
        } else if (ahead == 256) {
          if ((actorFlags[player] & 4) == 0) {
            posY[player] = (posY[player] + 9) / 18 * 18;
          }
        } else if ((ahead & 0x80) != 0) {
          if ((actorFlags[player] & 2) == 0) {
            posY[player] = (posY[player] + 9) / 18 * 18;
          }
        }
      }
      // Move down.
      if ((keys & 0x100) != 0 || (keys & 0x80000) != 0) {
        boolean firstFree = false;
        boolean secondFree = false;
        direction[player] = 2;
        playerAnim[player]++;
        playerAnim[player] &= 3;

        int firstProbe = tileMap[(posY[player] + 9 + 10) / 18 * 13 + (posX[player] + 9 - 4) / 18];
        int secondProbe = tileMap[(posY[player] + 9 + 10) / 18 * 13 + (posX[player] + 9 + 4) / 18];
        if ((actorFlags[player] & 8) != 0 && (lastBombX[player] / 18 != posX[player] / 18
            || lastBombY[player] / 18 != posY[player] / 18)) {
          if (firstProbe < 256) {
            firstFree = true;
          }
          if (secondProbe < 256) {
            secondFree = true;
          }
          kickBomb((posX[player] + 9) / 18 * 18 + 9,
              (posY[player] + 9 + 10) / 18 * 18 + 9, direction[player]);
        }
        if ((actorFlags[player] & 2) != 0) {
          if (firstProbe < 256) {
            firstFree = true;
          }
          if (secondProbe < 256) {
            secondFree = true;
          }
        }
        if ((actorFlags[player] & 4) != 0) {
          if (firstProbe < 512 && (firstProbe & 0x80) == 0) {
            firstFree = true;
          }
          if (secondProbe < 512 && (secondProbe & 0x80) == 0) {
            secondFree = true;
          }
        }
        if (firstProbe < 128) {
          firstFree = true;
        }
        if (secondProbe < 128) {
          secondFree = true;
        }
        if (posY[player] % 18 != 0 && (posX[player] + 9) / 18 == lastBombX[player] / 18
            && (posY[player] + speed[player] + 9) / 18 == lastBombY[player] / 18) {
          firstFree = true;
          secondFree = true;
        }
        if (firstFree && secondFree) {
          posX[player] = (posX[player] + 9) / 18 * 18;
          posY[player] += speed[player];
        } else if (firstFree && !secondFree) {
          posX[player] = ((posX[player] + 9) - speed[player]) / 18 * 18;
          posY[player] += speed[player];
        } else if (!firstFree && secondFree) {
          posX[player] = ((posX[player] + 9) + speed[player]) / 18 * 18;
          posY[player] += speed[player];
        }

        int ahead = tileMap[(posY[player] + 18) / 18 *
            13 + (posX[player] + 9) / 18];
        if (ahead == 512) {
          posY[player] = posY[player] / 18 * 18;
        } else if (ahead == 256) {
          if ((actorFlags[player] & 4) == 0) {
            posY[player] = posY[player] / 18 * 18;
          }
        } else if ((ahead & 0x80) != 0) {
          if ((actorFlags[player] & 2) == 0) {
            posY[player] = posY[player] / 18 * 18;
          }
        }
      }
      // Place a bomb on the current cell.
      if (curseType[player] != 2 && (curseType[player] == 3 || (pressedKeys & 0x20) != 0 || (pressedKeys & 0x100000) != 0)) {
        if (activeBombs[player] < capacity[player]) {
          lastBombX[player] = posX[player] + 9;
          lastBombY[player] = posY[player] + 9;
          // Bombs go only on cells below 128. The target is snapped to the cell centre, so posX 40
          // gives 49 and then 45.
          if (tileMap[lastBombY[player] / 18 * 13 + lastBombX[player] / 18] < 128) {
            lastBombX[player] = lastBombX[player] / 18 * 18 + 9;
            lastBombY[player] = lastBombY[player] / 18 * 18 + 9;
            Tile bomb = new Tile(lastBombX[player], lastBombY[player], curseType[player] == 1 ? 1 : fireRange[player], (actorFlags[player] & 1) == 1, player);
            // With flag 0x10 the new bomb is made ready with range 8 only if its owner has no other
            // ready bomb in the list.
            if ((actorFlags[player] & 0x10) != 0) {
              if (bombs.isEmpty()) {
                bomb.power = true;
                bomb.range = 8;
              } else {
                boolean hasPowerBomb = false;
                for (int k = 0; k < bombs.size(); k++) {
                  Tile other = (Tile) bombs.elementAt(k);
                  if (other.power && other.owner == player) {
                    hasPowerBomb = true;
                  }
                }
                if (!hasPowerBomb) {
                  bomb.power = true;
                  bomb.range = 8;
                }
              }
            }
            bombs.addElement(bomb);
            activeBombs[player]++;
            // A bomb dropped onto a flame cell is chained at once.
            if ((tileMap[lastBombY[player] / 18 * 13 + lastBombX[player] / 18] & 0x20) != 0) {
              chainBomb(lastBombX[player] / 18, lastBombY[player] / 18);
            }
          }
        }
      }
    }
    // Pick up items and check for flames under each living actor.
    for (int actor = 0; actor < 4; actor++) {
      if (!alive[actor]) {
        continue;
      }
      int col = (posX[actor] + 9) / 18;
      int row = (posY[actor] + 9) / 18;
      int cell = tileMap[row * 13 + col];
      // Burning items, which also carry 0x20, are not collected and fall through to the flame
      // check.
      if ((cell & 0x40) != 0 && (cell & 0x20) == 0) {
        // Caps are fireRange 8, capacity 9, and speed 10, where speed is the step in
        // pixels. Cases 4 and 10 change shared fields, not the actor's.
        switch (cell & 0xf) {
          case 1:
            if (fireRange[actor] < 8) {
              fireRange[actor]++;
            }
            break;

          case 2:
            if (capacity[actor] < 9) {
              capacity[actor]++;
            }
            break;

          case 3:
            actorFlags[actor] |= 1;
            break;

          case 4:
            lives++;
            break;

          case 5:
            actorFlags[actor] |= 4;
            break;

          case 6:
            actorFlags[actor] |= 2;
            break;

          case 7:
            fireRange[actor] = 8;
            break;

          case 8:
            actorFlags[actor] |= 0x10;
            break;

          case 9:
            actorFlags[actor] |= 8;
            break;

          case 10:
            invincibleTimer = 150;
            break;

          case 11:
            if (speed[actor] < 10) {
              speed[actor]++;
            }
            break;

          case 12:
            curseTimer[actor] = 300;
            curseType[actor] = randomBelow(5) + 1;
            // normalSpeed keeps the step from before curseType 4 or 5 overrides it with 18 or 3.
            normalSpeed[actor] = speed[actor];
            if (curseType[actor] == 4) {
              speed[actor] = 18;
            }
            if (curseType[actor] == 5) {
              speed[actor] = 3;
            }
            break;
        }
        for (int k = 0; k < hiddenItemCount; k++) {
          if (hiddenItemCol[k] == col && hiddenItemRow[k] == row) {
            hiddenItemKind[k] = 0;
          }
        }

        // The cell is cleared in both arrays so the item is neither taken twice this tick nor
        // restored by the next copy. The continue skips the flame check for this actor.
        board[row * 13 + col] = 0;
        tileMap[row * 13 + col] = 0;
        bonusTaken = 1;
        playTrack(2, 5);
        continue;
      }
      if ((cell & 0x20) != 0) {
        // In state 14 a flame kills the actor, and only actor 0 also triggers checkMode(400).
        if (currentScreen == 14) {
          alive[actor] = false;
          if (actor == 0) {
            checkMode(400);
          }
        } else if (currentScreen == 21 && invincibleTimer == 0) {
          setScreen(28);
        }
      }
    }
  }

    // The board is a 13 x 11 grid of 18-pixel cells.
    public void updateBombs(){
        for(int i = 0; i < this.hiddenItemCount; ++i) {
            // Cells with both 64 and 32 set count down in their low four bits. The 111 written by
            // propagateBlast gives 15 ticks, then the cell and its value are cleared. Only the
            // first hiddenItemCount entries are checked.
            if ((this.board[this.hiddenItemRow[i] * 13 + this.hiddenItemCol[i]] & 64) != 0 && (this.board[this.hiddenItemRow[i] * 13 + this.hiddenItemCol[i]] & 32) != 0) {
                --this.board[this.hiddenItemRow[i] * 13 + this.hiddenItemCol[i]];
                if ((this.board[this.hiddenItemRow[i] * 13 + this.hiddenItemCol[i]] & 15) == 0) {
                    this.board[this.hiddenItemRow[i] * 13 + this.hiddenItemCol[i]] = 0;
                    this.hiddenItemKind[i] = 0;
                }
            }
        }

        if (this.bombs.isEmpty()) {
            return;
        }

        // Walks backwards because exploded bombs are removed with removeElementAt inside the loop.
        // A forward walk would skip the element after each removal.
        for(int bombIndex = this.bombs.size() - 1; bombIndex >= 0; --bombIndex) {
            Tile bomb = (Tile)this.bombs.elementAt(bombIndex);
            if (!bomb.exploding) {
                if (bomb.sliding) {
                    System.arraycopy(this.board, 0, this.tileMap, 0, 143);

                    // Other bombs block the sliding one.
                    for(int other = 0; other < this.bombs.size(); ++other) {
                        Tile otherBomb = (Tile)this.bombs.elementAt(other);
                        int otherX = otherBomb.x / 18;
                        int otherY = otherBomb.y / 18;
                        if (bombIndex != other) {
                            this.tileMap[otherY * 13 + otherX] = 128;
                        }
                    }

                    int tile;
                    if (bomb.direction == 0) {
                        bomb.y -= 9;
                        tile = this.tileMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (tile == 128 || tile == 2 || tile >= 64 && tile <= 512) {
                            // Snaps the bomb back to the centre of the cell before the blocking
                            // one. Example: sliding up from centre 45, the step to 27 lands in row
                            // 1; if row 1 is blocked, 27 / 18 * 18 + 18 + 9 = 45 again.
                            bomb.y = bomb.y / 18 * 18 + 18 + 9;
                            bomb.sliding = false;
                            if (tile == 128) {
                                // Running into another bomb sets timer to 1, so the decrement
                                // below fires this bomb on the same tick unless it is remote.
                                bomb.timer = 1;
                            }
                        }
                    } else if (bomb.direction == 1) {
                        bomb.x -= 9;
                        tile = this.tileMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (tile == 128 || tile == 2 || tile >= 64 && tile <= 512) {
                            bomb.x = bomb.x / 18 * 18 + 18 + 9;
                            bomb.sliding = false;
                            if (tile == 128) {
                                bomb.timer = 1;
                            }
                        }
                    } else if (bomb.direction == 2) {
                        // A slide moves half a cell per tick. Down and right test the next cell
                        // already at the half step (45 + 9 = 54 is row 3), while up and left reach
                        // it only on the full step.
                        bomb.y += 9;
                        tile = this.tileMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (tile == 128 || tile == 2 || tile >= 64 && tile <= 512) {
                            bomb.y = bomb.y / 18 * 18 - 18 + 9;
                            bomb.sliding = false;
                            if (tile == 128) {
                                bomb.timer = 1;
                            }
                        }
                    } else if (bomb.direction == 3) {
                        bomb.x += 9;
                        tile = this.tileMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (tile == 128 || tile == 2 || tile >= 64 && tile <= 512) {
                            bomb.x = bomb.x / 18 * 18 - 18 + 9;
                            bomb.sliding = false;
                            if (tile == 128) {
                                bomb.timer = 1;
                            }
                        }
                    }

                    if (bomb.sliding) {
                        for(int enemy = 0; enemy < 5; ++enemy) {
                            // Slot timer 0 is empty and 9 is drawn with frames 142 and up; both
                            // are passed over. Enemy positions are cell top-left corners, so +9
                            // compares centre to centre.
                            if (this.enemyType[enemy] != 0 && this.enemyType[enemy] != 9 && Math.abs(bomb.x - (this.enemyX[enemy] + 9)) <= 18 && Math.abs(bomb.y - (this.enemyY[enemy] + 9)) <= 18) {
                                if (bomb.direction == 0 || bomb.direction == 2) {
                                    bomb.y = bomb.y / 18 * 18 + 9;
                                }

                                if (bomb.direction == 1 || bomb.direction == 3) {
                                    bomb.x = bomb.x / 18 * 18 + 9;
                                }

                                bomb.sliding = false;
                                this.enemyDirection[enemy] ^= 2;
                            }
                        }
                    }
                }

                // Remote bombs keep counting down here but never explode from the timer. Only
                // detonateRemote or chainBomb clears their remote flag.
                --bomb.timer;
                if (!bomb.remote && bomb.timer == 0) {
                    bomb.exploding = true;
                    --this.activeBombs[bomb.owner];
                    // From here timer counts the flame's lifetime: six more ticks, then the bomb
                    // is removed in the else branch.
                    bomb.timer = 6;
                    playTrack(2, 7);
                }
            } else {
                --bomb.timer;
                if (bomb.timer == 0) {
                    this.bombs.removeElementAt(bombIndex);
                }
            }
        }
    }

    public void detonateRemote() {
        if (this.bombs.isEmpty()) {
            return;
        }

        // Fires only the first remote bomb in list order; each further remote bomb needs another
        // call.
        for(int i = 0; i < this.bombs.size(); ++i) {
            Tile bomb = (Tile)this.bombs.elementAt(i);
            if (!bomb.exploding && bomb.remote) {
                bomb.remote = false;
                bomb.exploding = true;
                --this.activeBombs[bomb.owner];
                bomb.timer = 6;
                playTrack(2, 7);
                return;
            }
        }

    }

    private void spreadExplosions() {
        if (bombs.isEmpty()) {
            return;
        }

        int bombIndex;
        // All bombs are stamped before any flame spreads, so a flame also finds bombs later in the
        // list. An exploded bomb's cell gets 32, which flames pass through.
        for(bombIndex = 0; bombIndex < bombs.size(); ++bombIndex) {
            Tile bomb = (Tile)bombs.elementAt(bombIndex);
            int cellX = bomb.x / 18;
            int cellY = bomb.y / 18;
            if (bomb.exploding) {
                tileMap[cellY * 13 + cellX] = 32;
            } else {
                int[] pulse = new int[]{0, 1, 2, 1};
                // Example: timer 9 gives (9 & 15) >> 2 = 2, pulse 2, tile 130. Bit 128 is what
                // propagateBlast tests for a bomb.
                tileMap[cellY * 13 + cellX] = 128 + pulse[(bomb.timer & 15) >> 2];
            }
        }

        for(bombIndex = bombs.size() - 1; bombIndex >= 0; --bombIndex) {
            Tile bomb = (Tile)bombs.elementAt(bombIndex);
            if (bomb.exploding) {
                int range = bomb.range;
                int cellX = bomb.x / 18;
                int cellY = bomb.y / 18;

                // Flame types: 1 and 3 are the top and bottom ends, 2 the vertical middle, 4 and 6
                // the left and right ends, 5 the horizontal middle.
                for(int dist = 1; dist <= range && !propagateBlast(cellX, cellY - dist, dist == range ? 1 : 2); ++dist) {
                }

                for(int dist = 1; dist <= range && !propagateBlast(cellX, cellY + dist, dist == range ? 3 : 2); ++dist) {
                }

                for(int dist = 1; dist <= range && !propagateBlast(cellX - dist, cellY, dist == range ? 4 : 5); ++dist) {
                }

                for(int dist = 1; dist <= range && !propagateBlast(cellX + dist, cellY, dist == range ? 6 : 5); ++dist) {
                }
            }
        }

    }

    // Returns true when the flame stops at this cell.
    private boolean propagateBlast(int cellX, int cellY, int flameType) {
        // No bounds check: something on each flame's path must stop it before it leaves the
        // 143-cell grid.
        int cellIndex = cellY * 13 + cellX;
        if ((tileMap[cellIndex] & 128) != 0) {
            chainBomb(cellX, cellY);
            return true;
        } else if ((tileMap[cellIndex] & 64) != 0) {
            if ((tileMap[cellIndex] & 32) == 0) {
                board[cellIndex] = tileMap[cellIndex] = 111;
            }

            return true;
        } else if (tileMap[cellIndex] < 128) {
            tileMap[cellIndex] = 32 + flameType;
            return false;
        } else if (tileMap[cellIndex] == 512) {
            return true;
        } else if ((tileMap[cellIndex] & 256) != 0) {
            if (tileMap[cellIndex] == 256) {
                board[cellIndex] = tileMap[cellIndex] = 263;
            }

            return true;
        } else {
            return false;
        }
    }

    private void chainBomb(int cellX, int cellY) {
        int pixelX = cellX * 18 + 9;
        int pixelY = cellY * 18 + 9;

        // Matches exact cell centres only, so a bomb halfway through a slide is not found.
        // Clearing remote and setting timer 1 makes the next updateBombs tick explode it.
        for(int i = 0; i < this.bombs.size(); ++i) {
            Tile bomb = (Tile)this.bombs.elementAt(i);
            if (bomb.x == pixelX && bomb.y == pixelY) {
                bomb.remote = false;
                bomb.timer = 1;
                return;
            }
        }

    }

    /**
     * Marks with 1024 every cell a flame of any bomb would reach, exploded or not. Bomb cells get
     * 128 unless bit 32 is already set there.
     */
    private void markBurning() {
        int bombIndex;
        for(bombIndex = 0; bombIndex < this.bombs.size(); ++bombIndex) {
            Tile bomb = (Tile)this.bombs.elementAt(bombIndex);
            int cellX = bomb.x / 18;
            int cellY = bomb.y / 18;
            if ((this.blastMap[cellY * 13 + cellX] & 32) == 0) {
                this.blastMap[cellY * 13 + cellX] = 128;
            }
        }

        for(bombIndex = this.bombs.size() - 1; bombIndex >= 0; --bombIndex) {
            Tile bomb = (Tile)this.bombs.elementAt(bombIndex);
            int range = bomb.range;
            int cellX = bomb.x / 18;
            int cellY = bomb.y / 18;

            int dist;
            for(dist = 1; dist <= range && !burnCell(cellX, cellY - dist); ++dist) {
            }

            for(dist = 1; dist <= range && !burnCell(cellX, cellY + dist); ++dist) {
            }

            for(dist = 1; dist <= range && !burnCell(cellX - dist, cellY); ++dist) {
            }

            for(dist = 1; dist <= range && !burnCell(cellX + dist, cellY); ++dist) {
            }
        }

    }

    /**
     * Unlike propagateBlast, bombs and values 64 to 127 do not stop this walk; only 512 and values
     * with bit 256 do. An existing 32 is kept.
     */
    private boolean burnCell(int cellX, int cellY) {
        int cellIndex = cellY * 13 + cellX;
        if (this.blastMap[cellIndex] < 128) {
            if (this.blastMap[cellIndex] != 32) {
                this.blastMap[cellIndex] = 1024;
            }

            return false;
        } else if (this.blastMap[cellIndex] == 512) {
            return true;
        } else {
            return (this.blastMap[cellIndex] & 256) != 0;
        }
    }

    private void kickBomb(int pixelX, int pixelY, int moveDir) {
        for(int i = 0; i < this.bombs.size(); ++i) {
            Tile bomb = (Tile)this.bombs.elementAt(i);
            // No break: every bomb on this exact centre starts sliding.
            if (bomb.x == pixelX && bomb.y == pixelY) {
                bomb.sliding = true;
                bomb.direction = moveDir;
            }
        }

    }

    public void loadLevel() throws Exception {
        this.arena = this.stage % 6;
        System.arraycopy(this.initialMap, 0, this.board, 0, 143);

        // Scatter 45 bricks on free inner cells.
        int placed;
        // Rejection sampling: if initialMap has fewer than 45 zero cells in columns 1-11, rows
        // 1-9, this never ends. The same holds for enemy placement when no free cell lies outside
        // the top-left area.
        for(placed = 0; placed < 45; ++placed) {
            int col;
            int row;
            do {
                col = this.randomBelow(11) + 1;
                row = this.randomBelow(9) + 1;
            } while(this.board[row * 13 + col] != 0);

            this.board[row * 13 + col] = 256;
        }

        int brickCount = 0;

        int cell;
        for(cell = 0; cell < 143; ++cell) {
            if (this.board[cell] == 256) {
                // tileMap is reused as a scratch list of cell indices. The copy at the end of the
                // method restores it from board.
                this.tileMap[brickCount++] = cell;
            }
        }

        // The exit is one of the brick cells. While bonusTaken is 0, a second, different brick cell goes
        // into slot 0 with stageBonusItems[stage] as its value.
        cell = this.tileMap[this.randomBelow(brickCount)];
        this.exitCol = cell % 13;
        this.exitRow = cell / 13;
        int chosen;
        if (this.bonusTaken == 0) {
            do {
                chosen = this.tileMap[this.randomBelow(brickCount)];
            } while(chosen == this.exitRow * 13 + this.exitCol);

            this.hiddenItemCol[0] = chosen % 13;
            this.hiddenItemRow[0] = chosen / 13;
            this.hiddenItemKind[0] = this.stageBonusItems[this.stage];
        }

        for(int enemy = 0; enemy < 5; ++enemy) {
            this.enemyType[enemy] = 0;
        }

        int freeCount = 0;

        for(cell = 0; cell < 143; ++cell) {
            if (this.board[cell] == 0) {
                this.tileMap[freeCount++] = cell;
            }
        }

        // Every other enemy loop uses a fixed bound of 5, so an enemyCounts entry above 5 would
        // place enemies those loops never see.
        for(int enemy = 0; enemy < this.enemyCounts[this.stage]; ++enemy) {
            // Keep enemies away from the top-left start area.
            do {
                chosen = this.tileMap[this.randomBelow(freeCount)];
            } while(chosen % 13 < 5 && chosen / 13 < 5);

            // Positions are stored in pixels at the cell's top-left corner. Example: cell 70 is
            // column 5, row 5, so x = y = 90. Cell 30 (column 4, row 2) was rejected above.
            this.enemyX[enemy] = this.enemyStartX[enemy] = chosen % 13 * 18;
            this.enemyY[enemy] = this.enemyStartY[enemy] = chosen / 13 * 18;
            this.enemyType[enemy] = this.enemyKindBase[this.stage] + 1;
            this.enemyCountdown[enemy] = 0;
            this.enemyDirection[enemy] = 0;
            this.enemyBlockedTries[enemy] = 0;
        }

        // The player starts at the top-left corner of cell (1,1), inside the area kept free of
        // enemies.
        this.posX[0] = this.posY[0] = 18;
        this.direction[0] = 2;
        this.alive[0] = true;
        this.alive[1] = this.alive[2] = this.alive[3] = false;
        this.playerAnim[0] = 0;
        this.activeBombs[0] = 0;
        this.curseType[0] = 0;
        // 4200 shows as 300 on the HUD, which divides by 14.
        this.timeLeft = 4200;
        this.invincibleTimer = 0;
        this.enemyTicks = 0;
        System.arraycopy(this.board, 0, this.tileMap, 0, 143);
        this.loadBackground(this.arena);
    }

    public void paintStorySprites() {
        for(int enemy = 0; enemy < 5; ++enemy) {
            if (this.enemyType[enemy] != 0) {
                if (this.enemyType[enemy] == 9) {
                    drawSpriteScaled(this.graphics, this.tiles, 142 + this.enemyCountdown[enemy] / 2, this.enemyX[enemy] - 18 + boardLeft, this.enemyY[enemy] - 18 + boardTop);
                } else {
                    // Two frames per enemyType value, from 124, and value 8 cycles four frames.
                    // enemyTicks >> 2 changes the frame every four ticks. Example: type 3 and
                    // ticks 4 give 124 + 4 + 1 = 129.
                    drawSpriteScaled(this.graphics, this.tiles, 124 + (this.enemyType[enemy] - 1) * 2 + (this.enemyType[enemy] == 8 ? this.enemyTicks >> 2 & 3 : this.enemyTicks >> 2 & 1), this.enemyX[enemy] - 18 + boardLeft, this.enemyY[enemy] - 18 + boardTop);
                }
            }
        }

        if (this.currentScreen == 28) {
            drawSpriteScaled(this.graphics, this.tiles, 10 + (this.animFrame >> 2 & 1), this.posX[0] - 18 + boardLeft, this.posY[0] - 18 + boardTop - 9);
        } else if ((this.invincibleTimer & 1) == 0) {
            int[] walkFrames;
            if (this.direction[0] == 3) {
                walkFrames = new int[]{0, 1, 0, 2};
                // Direction 3 reuses direction 1's frames 4 to 6 with useMirroredTiles 1. It is reset
                // straight after, so later draws use the normal set.
                useMirroredTiles = 1;
                drawSpriteScaled(this.graphics, this.tiles, 4 + walkFrames[this.playerAnim[0]], this.posX[0] - 18 + boardLeft, this.posY[0] - 18 + boardTop - 9);
                useMirroredTiles = 0;
            } else {
                walkFrames = new int[]{0, 1, 0, 2};
                drawSpriteScaled(this.graphics, this.tiles, 1 + this.direction[0] * 3 + walkFrames[this.playerAnim[0]], this.posX[0] - 18 + boardLeft, this.posY[0] - 18 + boardTop - 9);
            }
        }

        if (this.shouldRenderHud()) {
            int drawTop = 0;
            drawTop += originY;
            drawSpriteScaled(this.graphics, this.labelImages, 8, 6 + drawOriginX, drawTop);
            drawNumber(this.graphics, 6 + getFrameWidth(this.labelImages, 8) + 4 + 27 + drawOriginX, drawTop, this.timeLeft / 14, 3);
            if (languageCodes[languageIndex].equals("cz")) {
                drawSpriteScaled(this.graphics, this.labelImages, 7, 78 + drawOriginX - 1, drawTop);
                drawNumber(this.graphics, 195 + drawOriginX + 7, drawTop, this.currentScore, 7);
            } else {
                drawSpriteScaled(this.graphics, this.labelImages, 7, 78 + drawOriginX, drawTop);
                drawNumber(this.graphics, 195 + drawOriginX, drawTop, this.currentScore, 7);
            }

            drawSprite(this.graphics, this.tiles, 86, 204 + drawOriginX, drawTop);
            drawNumber(this.graphics, 234 + drawOriginX, drawTop, this.lives, 1);
            drawTop += 21;
            drawSpriteScaled(this.graphics, this.labelImages, 6, 6 + drawOriginX, drawTop);
            drawNumber(this.graphics, 76 + drawOriginX, drawTop, this.stage + 1, 2);
            if ((this.actorFlags[0] & 1) != 0) {
                drawSprite(this.graphics, this.tiles, 102, 96 + drawOriginX, drawTop);
            }

            if ((this.actorFlags[0] & 4) != 0) {
                drawSprite(this.graphics, this.tiles, 104, 114 + drawOriginX, drawTop);
            }

            if ((this.actorFlags[0] & 8) != 0) {
                drawSprite(this.graphics, this.tiles, 108, 132 + drawOriginX, drawTop);
            }

            drawSprite(this.graphics, this.tiles, 100, 171 + drawOriginX, drawTop);
            drawNumber(this.graphics, 201 + drawOriginX, drawTop, this.fireRange[0], 1);
            drawSprite(this.graphics, this.tiles, 101, 204 + drawOriginX, drawTop);
            drawNumber(this.graphics, 234 + drawOriginX, drawTop, this.capacity[0], 1);
            drawFrame(this.graphics);
        }

    }

   public boolean shouldRenderHud(){
       // On screens 21 and 14 the HUD is redrawn only every 6th frame; on all other screens every
       // frame.
       return frameCounter % 6 == 0 || (currentScreen != 21 && currentScreen != 14);
   }

   public void paintBattleSprites() {
      for(int i = 0; i < 4; ++i) {
         int walkBase[] = {1, 16, 31, 46};
         int mirroredWalkBase[] = {4, 19, 34, 49};
         if (this.alive[i]) {
            if (this.currentScreen == 17) {
               // Sprites are 18 px wide and drawn one cell up-left of the position, lifted another
               // 9 px. On screen 17 the frame switches every 8 ticks via bit 3 of playerAnim.
               drawSpriteScaled(this.graphics, this.tiles, 12 + i * 15 + ((this.playerAnim[i] & 8) >> 3), this.posX[i] - 18 + boardLeft, this.posY[i] - 18 + boardTop - 9);
               this.playerAnim[i]++;
            } else if ((this.curseTimer[i] & 1) == 0) {
               int[] tile;
               if (this.direction[i] == 3) {
                  tile = new int[]{0, 1, 0, 2};
                  useMirroredTiles = 1;
                  // Direction 3 uses the other image set. useMirroredTiles must go back to 0 right
                  // after the draw or the next sprites would use the wrong set.
                  drawSpriteScaled(this.graphics, this.tiles, mirroredWalkBase[i] + tile[this.playerAnim[i]], this.posX[i] - 18 + boardLeft, this.posY[i] - 18 + boardTop - 9);
                  useMirroredTiles = 0;
               } else {
                  tile = new int[]{0, 1, 0, 2};
                  // Each player owns 15 tiles from base 1, 16, 31 or 46, with 3 frames per
                  // direction. playerAnim must be 0..3 to index the walk cycle.
                  drawSpriteScaled(this.graphics, this.tiles, walkBase[i] + this.direction[i] * 3 + tile[this.playerAnim[i]], this.posX[i] - 18 + boardLeft, this.posY[i] - 18 + boardTop - 9);
               }
            }
         } else if (this.playerAnim[i] < 32) {
            // The death animation flickers between two tiles every tick for 32 ticks, then the
            // player is no longer drawn.
            drawSpriteScaled(this.graphics, this.tiles, 10 + i * 15 + (this.playerAnim[i] & 1), this.posX[i] - 18 + boardLeft, this.posY[i] - 18 + boardTop - 9);
            this.playerAnim[i]++;
         }
      }

      if (this.shouldRenderHud()) {
         drawSprite(this.graphics, this.labelImages, 8, 6 + drawOriginX, 0+originY);
         drawNumber(this.graphics, 6 + getFrameWidth(this.labelImages, 8) + 4 + 27 + drawOriginX, 0+originY, this.timeLeft / 14, 3);
         drawSpriteScaled(this.graphics, this.tiles, 121, 3 + drawOriginX + 0, 20+originY);

         for(int i = 0; i < 4; ++i) {
            // Round wins sit 54 px apart starting at x = 72, one digit each.
            drawDigits(this.graphics, 63 + i * 54 + 9 + drawOriginX, 21+originY, this.roundWins[i], 1);
         }

         drawFrame(this.graphics);
      }
   }

   public void setupBattleRound() throws Exception {
      int[] initial = this.initialMap;

      for(int i = 0; i < 143; ++i) {
         this.board[i] = this.tileMap[i] = 0;
      }

      System.arraycopy(initial, 0, this.board, 0, 143);
      int placed = 0;

      // scatter 38 soft blocks over the free cells of the 13 x 11 board
      while(placed < 38) {
         // Columns 1..11 and rows 1..9 keep the outer wall ring untouched. The loop only ends once
         // 38 free cells are found, so initialMap needs at least 38 free interior cells.
         int col = 0 + BombermanCanvas.this.randomBelow(11) + 1;
         int row = 0 + BombermanCanvas.this.randomBelow(9) + 1;
         if (this.board[col + row * 13] == 0) {
            this.board[col + row * 13] = 256;
            ++placed;
         }
      }

      System.arraycopy(this.board, 0, this.tileMap, 0, 143);
      int[][] layouts = new int[][]{{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 7, 8, 12, 12}, {1, 1, 1, 1, 2, 2, 2, 2, 11, 11, 11, 11, 12, 12, 12, 12}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 11, 11, 7, 8}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 7, 8, 12, 12}, {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 12, 12, 12, 12}, {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 11, 7, 8, 12}};
      int softCount = 0;

      // collect the indices of all soft blocks
      for(int cell = 0; cell < 143; ++cell) {
         if (this.board[cell] == 256) {
            // tileMap is borrowed here as a list of soft-block indices. Its first softCount
            // entries are valid until it is copied back from board at the end.
            this.tileMap[softCount++] = cell;
         }
      }

      for(int i = 0; i < 16; ++i) {
         this.hiddenItemCol[i] = this.hiddenItemRow[i] = 0;
      }

      int filled = 0;

      // hide the items under distinct soft blocks
      while(filled < 16) {
         int cell = this.tileMap[BombermanCanvas.this.randomBelow(softCount)];

         boolean duplicate;
         search:
         while(true) {
            for(int j = 0; j < filled; ++j) {
               // Compares column and row. That is the same as comparing the cell index, because
               // index = col + row * 13.
               if (this.hiddenItemCol[j] == cell % 13 && this.hiddenItemRow[j] == cell / 13) {
                  duplicate = true;
                  break search;
               }
            }

            duplicate = false;
            break;
         }

         if (!duplicate) {
            this.hiddenItemCol[filled] = cell % 13;
            this.hiddenItemRow[filled] = cell / 13;
            // arena picks one of the 6 layouts, so it must be 0..5. No layout holds a 0, so
            // every slot starts with a value.
            this.hiddenItemKind[filled] = layouts[this.arena][filled];
            ++filled;
         }
      }

      filled = 0;

      // This body runs once and always ends in the return below.
      while(true) {
         while(filled < 16) {
            int cell = this.tileMap[BombermanCanvas.this.randomBelow(softCount)];

            for(int j = 0; j <= filled; ++j) {
               if (j < filled && this.hiddenItemCol[j] == cell % 13 && this.hiddenItemRow[j] == cell / 13) {
                  break;
               } else if (j == filled) {
                  this.hiddenItemCol[filled] = cell % 13;
                  this.hiddenItemRow[filled] = cell / 13;
                  this.hiddenItemKind[filled] = layouts[this.arena][filled];
                  ++filled;
                  break;
               }

            }
         }

         // keep only 10 to 12 of the 16 items
         this.hiddenItemCount = 0 + BombermanCanvas.this.randomBelow(3) + 10;
         int remaining = 16;

         while(remaining > this.hiddenItemCount) {
            int slot = BombermanCanvas.this.randomBelow(16);
            if (this.hiddenItemKind[slot] != 0) {
               this.hiddenItemKind[slot] = 0;
               --remaining;
            }
         }

         // Players start in the four inner corners in pixels, at cells (1,1), (11,1), (1,9) and
         // (11,9). For example 18 * 11 = 198.
         this.posX[0] = this.posY[0] = 18;
         this.posX[1] = 18 * 11;
         this.posY[1] = 18;
         this.posX[2] = 18;
         this.posY[2] = 18 * 9;
         this.posX[3] = 18 * 11;
         this.posY[3] = 18 * 9;
         this.direction[0] = 2;
         this.curseType[0] = 0;
         this.curseTimer[0] = 0;
         this.playerAnim[0] = 0;
         this.activeBombs[0] = 0;
         this.fireRange[0] = 1;
         this.capacity[0] = 1;
         this.speed[0] = 6;
         this.alive[0] = true;

         for(int player = 1; player < 4; ++player) {
            this.direction[player] = 2;
            this.curseType[player] = 0;
            this.curseTimer[player] = 0;
            this.playerAnim[player] = 0;
            this.activeBombs[player] = 0;
            this.fireRange[player] = 1;
            this.capacity[player] = 1;
            this.speed[player] = 6;
            // cpuLevels is read only for players 1..3, at index player - 1. Kinds outside 0..6 keep
            // the defaults set just above.
            switch(this.cpuLevels[player - 1]) {
            case 0:
               this.fireRange[player] = 1;
               this.capacity[player] = 1;
               this.speed[player] = 6;
               break;
            case 1:
               this.fireRange[player] = 2;
               this.capacity[player] = 1;
               this.speed[player] = 6;
               break;
            case 2:
               this.fireRange[player] = 2;
               this.capacity[player] = 1;
               this.speed[player] = 6;
               break;
            case 3:
               this.fireRange[player] = 2;
               this.capacity[player] = 2;
               this.speed[player] = 7;
               break;
            case 4:
               this.fireRange[player] = 2;
               this.capacity[player] = 2;
               this.speed[player] = 8;
               break;
            case 5:
               this.fireRange[player] = 3;
               this.capacity[player] = 2;
               this.speed[player] = 8;
               break;
            case 6:
               this.fireRange[player] = 3;
               this.capacity[player] = 2;
               this.speed[player] = 9;
            }

            this.alive[player] = true;
         }

         // Shown on the HUD as timeLeft / 14, so 4200 starts at 300.
         this.timeLeft = 4200;
         this.invincibleTimer = 0;
         this.bombs.removeAllElements();
         // Restores tileMap from board after it was used as the index list above.
         System.arraycopy(this.board, 0, this.tileMap, 0, 143);
        this.loadBackground(this.arena);
         return;
      }
   }

   public void moveEntities() throws Exception {
      int[] choices = new int[7];
      int[] stepX = new int[]{0, 1, 0, -1};
      int[] stepY = new int[]{1, 0, -1, 0};
      // Ticks between steps for each type, indexed by enemyType - 1. enemyType must therefore be
      // 1..8 here. 0 is an empty slot and 9 a dying enemy.
      int[] delays = new int[]{9, 8, 7, 6, 8, 4, 3, 5};

      for(int e = 0; e < 5; ++e) {
         if (this.enemyType[e] != 0) {
            if (this.enemyType[e] == 9) {
               // dying enemy: removed when its counter runs out
               this.enemyCountdown[e]--;
               if (this.enemyCountdown[e] == 0) {
                  this.enemyType[e] = 0;
               }
            } else {
               this.enemyCountdown[e]--;
               if (this.enemyCountdown[e] < 0) {
                  // a new direction is only chosen when the enemy stands exactly on a cell
                  if (this.enemyX[e] / 18 * 18 == this.enemyX[e] && this.enemyY[e] / 18 * 18 == this.enemyY[e]) {
                     int col;
                     int row;
                     int nextCol;
                     int nextRow;
                     int options;
                     int turn;
                     int chase;
                     switch(this.enemyType[e]) {
                     case 1:
                     case 3:
                        // stepY is negated for rows, so direction 0 goes to the row above and 2 to
                        // the row below, matching chaseDirection.
                        nextCol = stepX[this.enemyDirection[e]] + this.enemyX[e] / 18;
                        nextRow = -1 * stepY[this.enemyDirection[e]] + this.enemyY[e] / 18;
                        // Cell values below 128 can be walked on and 256 is a soft block. In this
                        // case the type is 1 or 3, so only cells below 128 let the enemy go ahead.
                        if (this.tileMap[nextCol + nextRow * 13] >= 128 && (this.tileMap[nextCol + nextRow * 13] != 256 || this.enemyType[e] != 4 && this.enemyType[e] != 6 && this.enemyType[e] != 7)) {
                           // enemyBlockedTries counts blocked tries here. The enemy turns sideways only
                           // after more than 4 of them and reverses until then.
                           this.enemyBlockedTries[e]++;
                           if (this.enemyBlockedTries[e] > 4) {
                              // Flipping direction bit 0 (^1) or both bits (^3) gives the two side
                              // turns, and ^2 reverses. With 0 up, 1 right, 2 down and 3 left,
                              // heading 0 gives 1 and 3, and heading 1 gives 0 and 2.
                              col = stepX[this.enemyDirection[e] ^ 1] + this.enemyX[e] / 18;
                              row = -1 * stepY[this.enemyDirection[e] ^ 1] + this.enemyY[e] / 18;
                              options = 0;
                              if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && (this.enemyType[e] == 4 || this.enemyType[e] == 6 || this.enemyType[e] == 7)) {
                                 choices[options++] = this.enemyDirection[e] ^ 1;
                              }

                              col = stepX[this.enemyDirection[e] ^ 3] + this.enemyX[e] / 18;
                              row = -1 * stepY[this.enemyDirection[e] ^ 3] + this.enemyY[e] / 18;
                              if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && (this.enemyType[e] == 4 || this.enemyType[e] == 6 || this.enemyType[e] == 7)) {
                                 choices[options++] = this.enemyDirection[e] ^ 3;
                              }

                              if (options > 0) {
                                 this.enemyDirection[e] = choices[this.randomBelow(options)];
                                 this.enemyBlockedTries[e] = 0;
                              } else {
                                 this.enemyDirection[e] = this.enemyDirection[e] ^ 2;
                              }
                           } else {
                              this.enemyDirection[e] = this.enemyDirection[e] ^ 2;
                           }

                           if (this.enemyType[e] == 3) {
                              // Type 3 pauses for 15 ticks about 5% of the time.
                              if (this.randomBelow(100) < 5) {
                                 this.enemyCountdown[e] = 15;
                              } else {
                                 this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                              }
                           }
                        } else {
                           this.enemyX[e] = stepX[this.enemyDirection[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyDirection[e]] * -6 + this.enemyY[e];
                           this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                        }
                        break;
                     case 8:
                        // Chasing enemies (types 8, 7, 6) take the chase direction when there is
                        // one. Otherwise they fall through to the wandering case below.
                        chase = this.chaseDirection(e);
                        if (chase >= 0) {
                           this.enemyDirection[e] = chase;
                           this.enemyX[e] = stepX[this.enemyDirection[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyDirection[e]] * -6 + this.enemyY[e];
                           this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                           break;
                        }
                        // not chasing: wander like type 2
                     case 2:
                        nextCol = stepX[this.enemyDirection[e]] + this.enemyX[e] / 18;
                        nextRow = -1 * stepY[this.enemyDirection[e]] + this.enemyY[e] / 18;
                        if (this.tileMap[nextCol + nextRow * 13] >= 128 && (this.tileMap[nextCol + nextRow * 13] != 256 || this.enemyType[e] != 8)) {
                           turn = this.enemyDirection[e] ^ 2;
                           col = stepX[turn] + this.enemyX[e] / 18;
                           row = -1 * stepY[turn] + this.enemyY[e] / 18;
                           if (this.tileMap[col + row * 13] >= 128 && (this.tileMap[col + row * 13] != 256 || this.enemyType[e] != 8)) {
                              turn = this.enemyDirection[e] ^ 1;
                              col = stepX[turn] + this.enemyX[e] / 18;
                              row = -1 * stepY[turn] + this.enemyY[e] / 18;
                              options = 0;
                              if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && this.enemyType[e] == 8) {
                                 choices[options++] = turn;
                              }

                              turn = this.enemyDirection[e] ^ 3;
                              col = stepX[turn] + this.enemyX[e] / 18;
                              row = -1 * stepY[turn] + this.enemyY[e] / 18;
                              if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && this.enemyType[e] == 8) {
                                 choices[options++] = turn;
                              }

                              if (options > 0) {
                                 this.enemyDirection[e] = choices[this.randomBelow(options)];
                                 this.enemyBlockedTries[e] = 0;
                              }
                           } else {
                              this.enemyDirection[e] = turn;
                              this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                              this.enemyBlockedTries[e] = 0;
                           }
                        } else if (this.enemyBlockedTries[e] > 3) {
                           options = 0;
                           turn = this.enemyDirection[e] ^ 1;
                           col = stepX[turn] + this.enemyX[e] / 18;
                           row = -1 * stepY[turn] + this.enemyY[e] / 18;
                           if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && this.enemyType[e] == 8) {
                              choices[options++] = turn;
                           }

                           turn = this.enemyDirection[e] ^ 3;
                           col = stepX[turn] + this.enemyX[e] / 18;
                           row = -1 * stepY[turn] + this.enemyY[e] / 18;
                           if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && this.enemyType[e] == 8) {
                              choices[options++] = turn;
                           }

                           if (options > 0) {
                              this.enemyDirection[e] = choices[this.randomBelow(options)];
                              this.enemyBlockedTries[e] = 0;
                           } else {
                              nextCol = stepX[this.enemyDirection[e]] + this.enemyX[e] / 18;
                              nextRow = -1 * stepY[this.enemyDirection[e]] + this.enemyY[e] / 18;
                              this.enemyX[e] = stepX[this.enemyDirection[e]] * 6 + this.enemyX[e];
                              this.enemyY[e] = stepY[this.enemyDirection[e]] * -6 + this.enemyY[e];
                              this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                              ++this.enemyBlockedTries[e];
                           }
                        } else {
                           nextCol = stepX[this.enemyDirection[e]] + this.enemyX[e] / 18;
                           nextRow = -1 * stepY[this.enemyDirection[e]] + this.enemyY[e] / 18;
                           this.enemyX[e] = stepX[this.enemyDirection[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyDirection[e]] * -6 + this.enemyY[e];
                           this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                           ++this.enemyBlockedTries[e];
                        }
                        break;
                     case 7:
                        chase = this.chaseDirection(e);
                        if (chase >= 0) {
                           this.enemyDirection[e] = chase;
                           this.enemyX[e] = stepX[this.enemyDirection[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyDirection[e]] * -6 + this.enemyY[e];
                           this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                           break;
                        }
                        // not chasing: wander like type 4
                     case 4:
                        col = this.enemyX[e] / 18;
                        row = this.enemyY[e] / 18;
                        nextCol = stepX[this.enemyDirection[e]] + col;
                        nextRow = -1 * stepY[this.enemyDirection[e]] + row;
                        if (this.tileMap[nextCol + nextRow * 13] >= 128 && (this.tileMap[nextCol + nextRow * 13] != 256 || this.enemyType[e] != 6)) {
                           options = 0;
                           // A free direction other than the current heading goes in twice, so
                           // turning is twice as likely as going on. At most 1 + 2 + 2 + 2 = 7
                           // entries fit, which is the size of choices.
                           if (this.tileMap[col + (row - 1) * 13] < 128) {
                              choices[options++] = 0;
                              if (this.enemyDirection[e] != 0) {
                                 choices[options++] = 0;
                              }
                           }

                           if (this.tileMap[col + 1 + row * 13] < 128) {
                              choices[options++] = 1;
                              if (this.enemyDirection[e] != 1) {
                                 choices[options++] = 1;
                              }
                           }

                           if (this.tileMap[col + (row + 1) * 13] < 128) {
                              choices[options++] = 2;
                              if (this.enemyDirection[e] != 2) {
                                 choices[options++] = 2;
                              }
                           }

                           if (this.tileMap[col - 1 + row * 13] < 128) {
                              choices[options++] = 3;
                              if (this.enemyDirection[e] != 3) {
                                 choices[options++] = 3;
                              }
                           }

                           this.enemyDirection[e] = choices[this.randomBelow(options)];
                           if (this.randomBelow(100) < 5) {
                              this.enemyCountdown[e] = 15;
                           } else {
                              this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                           }
                        } else {
                           this.enemyX[e] = stepX[this.enemyDirection[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyDirection[e]] * -6 + this.enemyY[e];
                           this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                        }
                        break;
                     case 6:
                        chase = this.chaseDirection(e);
                        if (chase >= 0) {
                           this.enemyDirection[e] = chase;
                           this.enemyX[e] = stepX[this.enemyDirection[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyDirection[e]] * -6 + this.enemyY[e];
                           this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                           break;
                        }
                        // not chasing: wander like type 5
                     case 5:
                        col = this.enemyX[e] / 18;
                        row = this.enemyY[e] / 18;
                        options = 0;
                        // This type never reverses and may pass into soft blocks (256). When every
                        // other side is shut it stays put and retries next tick, because enemyCountdown
                        // stays negative.
                        if (this.enemyDirection[e] != 2 && (this.tileMap[col + (row - 1) * 13] < 128 || this.tileMap[col + (row - 1) * 13] == 256)) {
                           choices[options++] = 0;
                        }

                        if (this.enemyDirection[e] != 3 && (this.tileMap[col + 1 + row * 13] < 128 || this.tileMap[col + 1 + row * 13] == 256)) {
                           choices[options++] = 1;
                        }

                        if (this.enemyDirection[e] != 0 && (this.tileMap[col + (row + 1) * 13] < 128 || this.tileMap[col + (row + 1) * 13] == 256)) {
                           choices[options++] = 2;
                        }

                        if (this.enemyDirection[e] != 1 && (this.tileMap[col - 1 + row * 13] < 128 || this.tileMap[col - 1 + row * 13] == 256)) {
                           choices[options++] = 3;
                        }

                        if (options > 0) {
                           this.enemyDirection[e] = choices[this.randomBelow(options)];
                           this.enemyX[e] = stepX[this.enemyDirection[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyDirection[e]] * -6 + this.enemyY[e];
                           this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                        }
                     }
                  } else {
                     this.enemyX[e] = stepX[this.enemyDirection[e]] * 6 + this.enemyX[e];
                     this.enemyY[e] = stepY[this.enemyDirection[e]] * -6 + this.enemyY[e];
                     this.enemyCountdown[e] = delays[this.enemyType[e] - 1];
                  }
               }
            }
         }
      }

      // Counts calls and so counts movement ticks.
      ++this.enemyTicks;
   }

   public void collectItems() throws Exception {
      int[] scores = new int[]{100, 100, 100, 200, 200, 200, 300, 300, 400, 400, 500, 500, 700, 700, 900, 200, 300, 400, 500, 500, 600, 600, 800, 800, 1000, 1000, 1000, 1500, 1500, 2000};
      int kills = 0;
      int inactive = 0;

      for(int e = 0; e < 5; ++e) {
         if (this.enemyType[e] != 0 && this.enemyType[e] != 9) {
            if (this.invincibleTimer == 0) {
               // Centres (pos + 9) closer than 18 px on both axes count as a touch. The method
               // returns here, so the remaining enemies are not checked in this pass.
               if (Math.abs(this.posX[0] + 9 - (this.enemyX[e] + 9)) < 18 && Math.abs(this.posY[0] + 9 - (this.enemyY[e] + 9)) < 18) {
                  if (immuneToEnemies) {
                     return;
                  }

                  setScreen(28);
                  return;
               }
            }

            // enemy standing in an explosion: score doubles with each kill in the same pass
            if ((this.tileMap[(this.enemyY[e] + 9) / 18 * 13 + (this.enemyX[e] + 9) / 18] & 32) != 0 || this.tileMap[(this.enemyY[e] + 9) / 18 * 13 + (this.enemyX[e] + 9) / 18] > 256 && this.tileMap[(this.enemyY[e] + 9) / 18 * 13 + (this.enemyX[e] + 9) / 18] < 512) {
               // Each kill in the same pass doubles the award: with 100 points, three kills give
               // 100, 200 and 400. stage must stay within 0..29.
               this.currentScore += scores[this.stage] << kills;
               ++kills;
               this.enemyType[e] = 9;
               // Dying enemies count down 7 ticks in moveEntities, then their slot is freed.
               this.enemyCountdown[e] = 7;
            }
         } else {
            ++inactive;
         }
      }

      // The level ends only when all 5 slots are empty or dying and the player's centre cell holds
      // 2.
      if (inactive == 5 && this.tileMap[(this.posY[0] + 9) / 18 * 13 + (this.posX[0] + 9) / 18] == 2) {
         setScreen(23);
      }

   }

   // Direction (0 up, 1 right, 2 down, 3 left) towards the player when in line within two cells, else -1.
   private int chaseDirection(int index) {
      // Using +9 rounds to the cell the sprite's centre is in.
      int c = (this.posX[0] + 9) / 18;
      int r = (this.posY[0] + 9) / 18;
      int ec = (this.enemyX[index] + 9) / 18;
      int er = (this.enemyY[index] + 9) / 18;
      // Within two cells (difference below 3) on the same column, the vertical check runs first,
      // so it wins over a horizontal match. Only the next cell must be free; cells further along
      // are not checked.
      if (c == ec && Math.abs(r - er) < 3) {
         if (this.posY[0] < this.enemyY[index]) {
            if (this.tileMap[(er - 1) * 13 + ec] < 128) {
               return 0;
            }
         } else if (this.tileMap[(er + 1) * 13 + ec] < 128) {
            return 2;
         }
      }

      if (r == er && Math.abs(c - ec) < 3) {
         if (this.posX[0] < this.enemyX[index]) {
            if (this.tileMap[ec - 1 + er * 13] < 128) {
               return 3;
            }
         } else if (this.tileMap[ec + 1 + er * 13] < 128) {
            return 1;
         }
      }

      return -1;
   }

    /**
     * One AI step for owner: rebuild blastMap, maybe move, then place a bomb if the drop rules
     * allow it and the search finds somewhere to stand.
     */
    public void updateComputerPlayer(int owner) {
        reachesActor = false;
        blastMap = null;
        blastMap = new int[MAP_WIDTH * MAP_HEIGHT];
        // blastMap is rebuilt from tileMap on every call, so marks made during one call do not
        // carry into the next.
        System.arraycopy(tileMap, 0, blastMap, 0, MAP_WIDTH * MAP_HEIGHT);
        // mark the cells of the other players
        for (int i = 0; i < 4; i++) {
            if (i != owner) {
                int cellX = (posX[i] + TILE_SIZE / 2) / TILE_SIZE;
                int cellY = (posY[i] + TILE_SIZE / 2) / TILE_SIZE;
                // Other actors' cells get 2048 (bit 0x800), which overwrites the base value. The
                // cell is the rounded one: posX 26 gives (26 + 9) / 18 = column 1, posX 27 gives
                // column 2. chooseDirection and scanBlast both read these marks, so they must be
                // set first.
                blastMap[cellY * MAP_WIDTH + cellX] = 2048;
            }
        }

        markBurning();
        visitedCells = null;
        // chooseDirection relies on visitedCells starting all zero.
        visitedCells = new int[MAP_WIDTH * MAP_HEIGHT];
        int dir = chooseDirection(owner);

        if (dir >= 0) {
            direction[owner] = dir;
            // The move comes before the drop decision, so everything below uses the cell reached
            // after this step.
            moveAndSnap(owner);
        }
        scanBlast(owner);
        int tileX = (posX[owner] + TILE_SIZE / 2) / TILE_SIZE;
        int tileY = (posY[owner] + TILE_SIZE / 2) / TILE_SIZE;

        // A drop needs neither 0x80 nor 0x40 on the base tile and curseType other than 2. It also
        // needs curseType 3, or a neighbour in blastMap equal to exactly 256, or scanBlast having
        // met another actor in line within the blast radius.
        if ((tileMap[(tileY * MAP_WIDTH + tileX)] & 0xc0) == 0 && curseType[owner] != 2 && (curseType[owner] == 3 || blastMap[(tileY * MAP_WIDTH + tileX - 1)] == 256 || blastMap[(tileY * MAP_WIDTH + tileX + 1)] == 256 || blastMap[(tileY * MAP_WIDTH + tileX - MAP_WIDTH)] == 256 || blastMap[(tileY * MAP_WIDTH + tileX + MAP_WIDTH)] == 256 || reachesActor)) {
            int limit = capacity[owner];
            // With alive[0] set and destructibleCount at 6 or more, only one bomb at a time is
            // allowed, whatever capacity says.
            if ((alive[0]) && (destructibleCount >= 6)) {
                limit = 1;
            }
            // This also refuses when another actor shares the cell, because that actor's 2048 mark
            // is not below 128.
            if ((activeBombs[owner] < limit) && (blastMap[(tileY * MAP_WIDTH + tileX)] < 128)) {
                int bombX = (posX[owner] + TILE_SIZE / 2) / TILE_SIZE;
                int bombY = (posY[owner] + TILE_SIZE / 2) / TILE_SIZE;
                int oldValue = blastMap[(bombY * MAP_WIDTH + bombX)];
                // place the bomb tentatively and check whether the owner can still get away
                blastMap[(bombY * MAP_WIDTH + bombX)] = 128;
                int blastRadius = fireRange[owner];
                for (int step = 1; step <= blastRadius; step++) {
                    if (burnCell(bombX, bombY - step)) {
                        break;
                    }
                }
                for (int step = 1; step <= blastRadius; step++) {
                    if (burnCell(bombX, bombY + step)) {
                        break;
                    }
                }
                for (int step = 1; step <= blastRadius; step++) {
                    if (burnCell(bombX - step, bombY)) {
                        break;
                    }
                }
                for (int step = 1; step <= blastRadius; step++) {
                    if (burnCell(bombX + step, bombY)) {
                        break;
                    }
                }
                int canEscape = 0;

                // Each neighbour search starts from a clear visited map with the bomb cell
                // pre-marked, so it cannot route back through the bomb.
                for (int k = 0; k < MAP_WIDTH * MAP_HEIGHT; k++) {
                    visitedCells[k] = 0;
                }
                visitedCells[(tileY * MAP_WIDTH + tileX)] = 1;
                // cpuTypes is read at owner - 1, so owner must be at least 1, and its values must
                // index the eight entries of searchDepths. With depth 3, each search reaches cells
                // up to four steps from the bomb.
                int dropScore = countTargets(tileX, tileY - 1, searchDepths[cpuTypes[(owner - 1)]], 0);
                for (int k = 0; k < MAP_WIDTH * MAP_HEIGHT; k++) {
                    visitedCells[k] = 0;
                }
                visitedCells[(tileY * MAP_WIDTH + tileX)] = 1;
                dropScore += countTargets(tileX - 1, tileY, searchDepths[cpuTypes[(owner - 1)]], 0);
                for (int k = 0; k < MAP_WIDTH * MAP_HEIGHT; k++) {
                    visitedCells[k] = 0;
                }
                visitedCells[(tileY * MAP_WIDTH + tileX)] = 1;
                dropScore += countTargets(tileX, tileY + 1, searchDepths[cpuTypes[(owner - 1)]], 0);
                for (int k = 0; k < MAP_WIDTH * MAP_HEIGHT; k++) {
                    visitedCells[k] = 0;
                }
                visitedCells[(tileY * MAP_WIDTH + tileX)] = 1;
                dropScore += countTargets(tileX + 1, tileY, searchDepths[cpuTypes[(owner - 1)]], 0);

                // curseType 3 drops even when no cell is found.
                if ((dropScore <= 0) && (curseType[owner] != 3)) {
                    canEscape = 0;
                } else {
                    canEscape = 1;
                }
                blastMap[(bombY * MAP_WIDTH + bombX)] = oldValue;

                if (canEscape == 1) {
                    // The target is the pixel centre of the current cell: posX 40 gives (40 + 9) /
                    // 18 = 2, and 2 * 18 + 9 = 45. moveAndSnap compares targets after dividing by
                    // TILE_SIZE.
                    lastBombX[owner] = ((posX[owner] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE + TILE_SIZE / 2);
                    lastBombY[owner] = ((posY[owner] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE + TILE_SIZE / 2);

                    // curseType 1 always gets a radius-1 bomb.
                    Tile bomb = new Tile(tileX * TILE_SIZE + TILE_SIZE / 2, tileY * TILE_SIZE + TILE_SIZE / 2, curseType[owner] == 1 ? 1 : fireRange[owner], (actorFlags[owner] & 1) == 1, owner);

                    // With flag 0x10 an owner keeps at most one ready bomb; only that bomb gets
                    // range 8 here.
                    if ((actorFlags[owner] & 0x10) != 0) {
                        if (bombs.isEmpty()) {
                            bomb.power = true;
                            bomb.range = 8;
                        } else {
                            boolean hasReadyBomb = false;

                            for (int k = 0; k < bombs.size(); k++) {
                                Tile otherBomb = (Tile) bombs.elementAt(k);
                                if ((otherBomb.power) && (otherBomb.owner == owner)) {
                                    hasReadyBomb = true;
                                }
                            }
                            if (!hasReadyBomb) {
                                bomb.power = true;
                                bomb.range = 8;
                            }
                        }
                    }
                    bombs.addElement(bomb);
                    activeBombs[owner]++;

                    // (tileY * 18 + 9) / 18 is just tileY, e.g. 63 / 18 = 3 for tileY 3. So this
                    // reads the bomb's own tile and chains it when the base value there has bit
                    // 0x20.
                    if ((tileMap[((tileY * TILE_SIZE + TILE_SIZE / 2) / TILE_SIZE * MAP_WIDTH + (tileX * TILE_SIZE + TILE_SIZE / 2) / TILE_SIZE)] & 0x20) != 0) {
                        chainBomb((tileX * TILE_SIZE + TILE_SIZE / 2) / TILE_SIZE, (tileY * TILE_SIZE + TILE_SIZE / 2) / TILE_SIZE);
                    }
                }
            }
        }
    }

    /**
     * Moves the actor by speed pixels in direction[actor], sliding round corners and
     * pushing back out of blocking cells.
     */
    private void moveAndSnap(int actor) {
        // The target is dropped once the rounded cell leaves it; both coordinates become -1.
        if (((posX[actor] + TILE_SIZE / 2) / TILE_SIZE != lastBombX[actor] / TILE_SIZE) || ((posY[actor] + TILE_SIZE / 2) / TILE_SIZE != lastBombY[actor] / TILE_SIZE)) {
            lastBombY[actor] = (lastBombX[actor] = -1);
        }

        if (direction[actor] == DIR_LEFT) {
            int secondFree = 0;
            int firstFree = 0;
            // playerAnim cycles 0..3 on every call, even when the actor cannot move.
            playerAnim[actor]++;
            playerAnim[actor] &= 3;
            // Probes two points 10 px left of the centre, 4 px above and below it; a value of 128
            // or more blocks that half.
            int firstProbe = tileMap[((posY[actor] + TILE_SIZE / 2 - 4) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2 - 10) / TILE_SIZE)];
            int secondProbe = tileMap[((posY[actor] + TILE_SIZE / 2 + 4) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2 - 10) / TILE_SIZE)];

            if (firstProbe < 128) {
                firstFree = 1;
            }
            if (secondProbe < 128) {
                secondFree = 1;
            }
            // When the actor is off the grid line and this step lands in its target cell, it keeps
            // going even if a probe is blocked.
            if ((posX[actor] % TILE_SIZE != 0) && ((posX[actor] - speed[actor] + TILE_SIZE / 2) / TILE_SIZE == lastBombX[actor] / TILE_SIZE) && ((posY[actor] + TILE_SIZE / 2) / TILE_SIZE == lastBombY[actor] / TILE_SIZE)) {
                secondFree = 1;
                firstFree = 1;
            }

            if (firstFree + secondFree == 2) {
                posX[actor] -= speed[actor];
                posY[actor] = ((posY[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            } else if ((firstFree == 1) && (secondFree == 0)) {
                posX[actor] -= speed[actor];
                posY[actor] = ((posY[actor] + TILE_SIZE / 2 - speed[actor]) / TILE_SIZE * TILE_SIZE);
            } else if ((firstFree == 0) && (secondFree == 1)) {
                posX[actor] -= speed[actor];
                posY[actor] = ((posY[actor] + TILE_SIZE / 2 + speed[actor]) / TILE_SIZE * TILE_SIZE);
            }

            // posX / TILE_SIZE is the column under the left edge. posX 34 lies in column 1, and
            // rounding pulls it back to 36. Exactly 512 always pushes back; exactly 256 is
            // passable with flag bit 4, and bit 0x80 is passable with flag bit 2.
            int ahead = tileMap[((posY[actor] + TILE_SIZE / 2) / TILE_SIZE * MAP_WIDTH + posX[actor] / TILE_SIZE)];
            if (ahead == 512) {
                posX[actor] = ((posX[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            } else if (ahead == 256) {
                if ((actorFlags[actor] & 4) == 0) {
                    posX[actor] = ((posX[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
                }
            } else if (((ahead & 0x80) != 0) && ((actorFlags[actor] & 2) == 0)) {
                posX[actor] = ((posX[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            }
        }

        if (direction[actor] == DIR_RIGHT) {
            int secondFree = 0;
            int firstFree = 0;

            playerAnim[actor]++;
            playerAnim[actor] &= 3;

            int firstProbe = tileMap[((posY[actor] + TILE_SIZE / 2 - 4) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2 + 10) / TILE_SIZE)];
            int secondProbe = tileMap[((posY[actor] + TILE_SIZE / 2 + 4) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2 + 10) / TILE_SIZE)];

            if (firstProbe < 128) {
                firstFree = 1;
            }
            if (secondProbe < 128) {
                secondFree = 1;
            }
            if ((posX[actor] % TILE_SIZE != 0) && ((posX[actor] + speed[actor] + TILE_SIZE / 2) / TILE_SIZE == lastBombX[actor] / TILE_SIZE) && ((posY[actor] + TILE_SIZE / 2) / TILE_SIZE == lastBombY[actor] / TILE_SIZE)) {
                secondFree = 1;
                firstFree = 1;
            }

            if (firstFree + secondFree == 2) {
                posX[actor] += speed[actor];
                posY[actor] = ((posY[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            } else if ((firstFree == 1) && (secondFree == 0)) {
                posX[actor] += speed[actor];
                posY[actor] = ((posY[actor] + TILE_SIZE / 2 - speed[actor]) / TILE_SIZE * TILE_SIZE);
            } else if ((firstFree == 0) && (secondFree == 1)) {
                posX[actor] += speed[actor];
                posY[actor] = ((posY[actor] + TILE_SIZE / 2 + speed[actor]) / TILE_SIZE * TILE_SIZE);
            }

            // (posX + 18) / 18 is the column under the right edge. posX 38 touches column 3, and
            // posX / 18 * 18 pulls it back to 36.
            int ahead = tileMap[((posY[actor] + TILE_SIZE / 2) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE) / TILE_SIZE)];
            if (ahead == 512) {
                posX[actor] = (posX[actor] / TILE_SIZE * TILE_SIZE);
            } else if (ahead == 256) {
                if ((actorFlags[actor] & 4) == 0) {
                    posX[actor] = (posX[actor] / TILE_SIZE * TILE_SIZE);
                }
            } else if (((ahead & 0x80) != 0) && ((actorFlags[actor] & 2) == 0)) {
                posX[actor] = (posX[actor] / TILE_SIZE * TILE_SIZE);
            }
        }

        if (direction[actor] == DIR_UP) {
            int secondFree = 0;
            int firstFree = 0;

            playerAnim[actor]++;
            playerAnim[actor] &= 3;
            int firstProbe = tileMap[((posY[actor] + TILE_SIZE / 2 - 10) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2 - 4) / TILE_SIZE)];
            int secondProbe = tileMap[((posY[actor] + TILE_SIZE / 2 - 10) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2 + 4) / TILE_SIZE)];
            if (firstProbe < 128) {
                firstFree = 1;
            }
            if (secondProbe < 128) {
                secondFree = 1;
            }
            if ((posY[actor] % TILE_SIZE != 0) && ((posX[actor] + TILE_SIZE / 2) / TILE_SIZE == lastBombX[actor] / TILE_SIZE) && ((posY[actor] - speed[actor] + TILE_SIZE / 2) / TILE_SIZE == lastBombY[actor] / TILE_SIZE)) {
                secondFree = 1;
                firstFree = 1;
            }

            if (firstFree + secondFree == 2) {
                posX[actor] = ((posX[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
                posY[actor] -= speed[actor];
            } else if ((firstFree == 1) && (secondFree == 0)) {
                posX[actor] = ((posX[actor] + TILE_SIZE / 2 - speed[actor]) / TILE_SIZE * TILE_SIZE);
                posY[actor] -= speed[actor];
            } else if ((firstFree == 0) && (secondFree == 1)) {
                posX[actor] = ((posX[actor] + TILE_SIZE / 2 + speed[actor]) / TILE_SIZE * TILE_SIZE);
                posY[actor] -= speed[actor];
            }

            // The up case mirrors the left case, using rows.
            int ahead = tileMap[(posY[actor] / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2) / TILE_SIZE)];
            if (ahead == 512) {
                posY[actor] = ((posY[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            } else if (ahead == 256) {
                if ((actorFlags[actor] & 4) == 0) {
                    posY[actor] = ((posY[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
                }
            } else if (((ahead & 0x80) != 0) && ((actorFlags[actor] & 2) == 0)) {
                posY[actor] = ((posY[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            }
        }

        if (direction[actor] == DIR_DOWN) {
            int secondFree = 0;
            int firstFree = 0;
            playerAnim[actor]++;
            playerAnim[actor] &= 3;

            int firstProbe = tileMap[((posY[actor] + TILE_SIZE / 2 + 10) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2 - 4) / TILE_SIZE)];
            int secondProbe = tileMap[((posY[actor] + TILE_SIZE / 2 + 10) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2 + 4) / TILE_SIZE)];

            if (firstProbe < 128) {
                firstFree = 1;
            }
            if (secondProbe < 128) {
                secondFree = 1;
            }
            if ((posY[actor] % TILE_SIZE != 0) && ((posX[actor] + TILE_SIZE / 2) / TILE_SIZE == lastBombX[actor] / TILE_SIZE) && ((posY[actor] + speed[actor] + TILE_SIZE / 2) / TILE_SIZE == lastBombY[actor] / TILE_SIZE)) {
                secondFree = 1;
                firstFree = 1;
            }

            if (firstFree + secondFree == 2) {
                posX[actor] = ((posX[actor] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
                posY[actor] += speed[actor];
            } else if ((firstFree == 1) && (secondFree == 0)) {
                posX[actor] = ((posX[actor] + TILE_SIZE / 2 - speed[actor]) / TILE_SIZE * TILE_SIZE);
                posY[actor] += speed[actor];
            } else if ((firstFree == 0) && (secondFree == 1)) {
                posX[actor] = ((posX[actor] + TILE_SIZE / 2 + speed[actor]) / TILE_SIZE * TILE_SIZE);
                posY[actor] += speed[actor];
            }

            // The down case mirrors the right case, using rows.
            int ahead = tileMap[((posY[actor] + TILE_SIZE) / TILE_SIZE * MAP_WIDTH + (posX[actor] + TILE_SIZE / 2) / TILE_SIZE)];
            if (ahead == 512) {
                posY[actor] = (posY[actor] / TILE_SIZE * TILE_SIZE);
            } else if (ahead == 256) {
                if ((actorFlags[actor] & 4) == 0) {
                    posY[actor] = (posY[actor] / TILE_SIZE * TILE_SIZE);
                }
            } else if (((ahead & 0x80) != 0) && ((actorFlags[actor] & 2) == 0)) {
                posY[actor] = (posY[actor] / TILE_SIZE * TILE_SIZE);
            }
        }
    }

    /**
     * Returns a direction 0..3 (up, left, down, right) for owner, or -1 to stay put. Neighbours
     * are read without bounds checks, so the owner's cell must be off the map edge.
     */
    private int chooseDirection(int owner) {
        int[] directions = {0, 1, 2, 3};

        int[] reachableCounts = {0, 0, 0, 0};
        int cellX = (posX[owner] + TILE_SIZE / 2) / TILE_SIZE;
        int cellY = (posY[owner] + TILE_SIZE / 2) / TILE_SIZE;

        // On a threatened cell chooseMove decides. The result and the pixel position are stored in
        // escapeDir, escapeFromX and escapeFromY, and lastDirection changes only when a direction was
        // found.
        if (isThreatened(cellX, cellY)) {
            int bestDir = chooseMove(owner, cellX, cellY);
            escapeDir[owner] = bestDir;
            escapeFromX[owner] = posX[owner];
            escapeFromY[owner] = posY[owner];
            if (bestDir >= 0) {
                lastDirection[owner] = bestDir;
            }
            return bestDir;
        }

        // pickDirection takes over when destructibleCount is below 6 and bombCellCount is 0.
        if ((destructibleCount < 6) && (bombCellCount == 0)) {
            int bestDir = pickDirection(owner, cellX, cellY);
            if (bestDir >= 0) {
                lastDirection[owner] = bestDir;
            }
            return bestDir;
        }

        // Scores standing still: depth 0 scores only the current cell and marks it visited.
        // visitedCells is not cleared before the four neighbour calls below, so none of them
        // re-enters this cell, and a cell already scored for an earlier direction (up, then left,
        // down, right) adds nothing to a later one.
        int reachableCountNoMove = scoreEscape(cellX, cellY, cpuTypes[(owner - 1)], 0, 0);

        // A neighbour holding bit 0x80, 0x100 or 0x200 gets -65535, so it sorts below any searched
        // direction.
        if (((blastMap[((cellY - 1) * MAP_WIDTH + cellX)] & 0x80) == 0) && ((blastMap[((cellY - 1) * MAP_WIDTH + cellX)] & 0x200) == 0) && ((blastMap[((cellY - 1) * MAP_WIDTH + cellX)] & 0x100) == 0)) {
            reachableCounts[0] = scoreEscape(cellX, cellY - 1, cpuTypes[(owner - 1)], searchDepths[cpuTypes[(owner - 1)]], 0);
        } else {
            reachableCounts[0] = -65535;
        }

        if (((blastMap[(cellY * MAP_WIDTH + cellX - 1)] & 0x80) == 0) && ((blastMap[(cellY * MAP_WIDTH + cellX - 1)] & 0x200) == 0) && ((blastMap[(cellY * MAP_WIDTH + cellX - 1)] & 0x100) == 0)) {
            reachableCounts[1] = scoreEscape(cellX - 1, cellY, cpuTypes[(owner - 1)], searchDepths[cpuTypes[(owner - 1)]], 1);
        } else {
            reachableCounts[1] = -65535;
        }

        if (((blastMap[((cellY + 1) * MAP_WIDTH + cellX)] & 0x80) == 0) && ((blastMap[((cellY + 1) * MAP_WIDTH + cellX)] & 0x200) == 0) && ((blastMap[((cellY + 1) * MAP_WIDTH + cellX)] & 0x100) == 0)) {
            reachableCounts[2] = scoreEscape(cellX, cellY + 1, cpuTypes[(owner - 1)], searchDepths[cpuTypes[(owner - 1)]], 2);
        } else {
            reachableCounts[2] = -65535;
        }

        if (((blastMap[(cellY * MAP_WIDTH + cellX + 1)] & 0x80) == 0) && ((blastMap[(cellY * MAP_WIDTH + cellX + 1)] & 0x200) == 0) && ((blastMap[(cellY * MAP_WIDTH + cellX + 1)] & 0x100) == 0)) {
            reachableCounts[3] = scoreEscape(cellX + 1, cellY, cpuTypes[(owner - 1)], searchDepths[cpuTypes[(owner - 1)]], 3);
        } else {
            reachableCounts[3] = -65535;
        }

        // Sorts scores from high to low and carries each direction with its score; a swap needs a
        // strictly higher score.
        for (int i = 0; i < 3; i++) {
            for (int k = i + 1; k < 4; k++) {
                if (reachableCounts[k] > reachableCounts[i]) {
                    int tempDir = directions[i];

                    directions[i] = directions[k];
                    directions[k] = tempDir;

                    int tempCount = reachableCounts[i];
                    reachableCounts[i] = reachableCounts[k];
                    reachableCounts[k] = tempCount;
                }
            }
        }

        // Staying wins when no direction beats the current cell's own score; -1 tells
        // updateComputerPlayer not to move.
        if (reachableCounts[0] < reachableCountNoMove) {
            return -1;
        }
        // A negative best score, with every neighbour blocked or the walk crossing 0x20 cells,
        // falls back to plain reachable-cell counts. Each count gets a fresh visited map, and this
        // path skips the no-reversal rule.
        if (reachableCounts[0] < 0) {
            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i++) {
                visitedCells[i] = 0;
            }
            visitedCells[(cellY * MAP_WIDTH + cellX)] = 1;
            reachableCounts[0] = countReachable(cellX, cellY - 1, searchDepths[cpuTypes[(owner - 1)]], 0);

            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i++) {
                visitedCells[i] = 0;
            }
            visitedCells[(cellY * MAP_WIDTH + cellX)] = 1;
            reachableCounts[1] = countReachable(cellX - 1, cellY, searchDepths[cpuTypes[(owner - 1)]], 0);

            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i++) {
                visitedCells[i] = 0;
            }
            visitedCells[(cellY * MAP_WIDTH + cellX)] = 1;
            reachableCounts[2] = countReachable(cellX, cellY + 1, searchDepths[cpuTypes[(owner - 1)]], 0);

            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i++) {
                visitedCells[i] = 0;
            }
            visitedCells[(cellY * MAP_WIDTH + cellX)] = 1;
            reachableCounts[3] = countReachable(cellX + 1, cellY, searchDepths[cpuTypes[(owner - 1)]], 0);

            for (int i = 0; i < 4; i++) {
                directions[i] = i;
            }
            for (int i = 0; i < 3; i++) {
                for (int k = i + 1; k < 4; k++) {
                    if (reachableCounts[k] > reachableCounts[i]) {
                        int tempDir = directions[i];
                        directions[i] = directions[k];
                        directions[k] = tempDir;

                        int tempCount = reachableCounts[i];
                        reachableCounts[i] = reachableCounts[k];
                        reachableCounts[k] = tempCount;
                    }
                }
            }

            lastDirection[owner] = directions[0];
            return directions[0];
        }

        // avoid turning straight back
        int bestDirCandidate = directions[0];
        // lastDirection holds the last direction chosen, so it must stay in 0..3 to index
        // oppositeDirs.
        if (directions[0] == oppositeDirs[lastDirection[owner]]) {
            bestDirCandidate = directions[1];
        }
        lastDirection[owner] = bestDirCandidate;

        return bestDirCandidate;
    }

    // scores the cells reachable from (x, y) within depth steps, not walking back towards fromDir
    private int scoreEscape(int x, int y, int aiType, int depth,
            int fromDir) {
        int score = 0;

        // Visited marks are shared by the whole walk, so a cell is scored once, and the first path
        // to reach it decides how much depth is left from there.
        if (visitedCells[(y * MAP_WIDTH + x)] == 1) {
            return score;
        }
        visitedCells[(y * MAP_WIDTH + x)] = 1;

        // The first matching test wins, so the order of these tests sets the precedence. Bit 0x20
        // costs 8000 but the walk still goes through; 0x80, 0x100 and 0x200 end the branch. A
        // 0x100 cell's score is scaled by the depth still left.
        if ((blastMap[(y * MAP_WIDTH + x)] & 0x20) != 0) {
            score -= 8000;
        } else if (blastMap[(y * MAP_WIDTH + x)] < 2) {
            score += 20;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x400) != 0) {
            score += flameReachScores[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x80) != 0) {
            return score + bombCellScores[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x800) != 0) {
            score += actorCellScores[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x100) != 0) {
            return score + depth * brickScores[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x40) != 0) {
            score += itemScores[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x200) != 0) {
            return score;
        }

        if (depth > 0) {
            // fromDir is passed down unchanged, so the walk never steps opposite the first move
            // anywhere, not just on the first step; after a move up (0) it never goes down. These
            // bounds keep the recursion out of row 10 and column 12.
            if ((y > 0) && (fromDir != 2)) {
                score += scoreEscape(x, y - 1, aiType, depth - 1, fromDir);
            }
            if ((x > 0) && (fromDir != 3)) {
                score += scoreEscape(x - 1, y, aiType, depth - 1, fromDir);
            }
            if ((y < 9) && (fromDir != 0)) {
                score += scoreEscape(x, y + 1, aiType, depth - 1, fromDir);
            }
            if ((x < 11) && (fromDir != 1)) {
                score += scoreEscape(x + 1, y, aiType, depth - 1, fromDir);
            }
        }

        return score;
    }

    /**
     * Counts cells with a value below 2, or with bit 0x400 or 0x40, within depth steps. Cells with
     * 0x20, 0x80, 0x100 or 0x200 end the branch uncounted; other values are crossed uncounted. The
     * caller must clear visitedCells first.
     */
    private int countReachable(int x, int y, int depth, int mode) {
        int count = 0;

        if (visitedCells[(y * MAP_WIDTH + x)] == 1) {
            return count;
        }
        visitedCells[(y * MAP_WIDTH + x)] = 1;

        if ((blastMap[(y * MAP_WIDTH + x)] & 0x20) != 0) {
            return count;
        }
        if (blastMap[(y * MAP_WIDTH + x)] < 2) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x400) != 0) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x80) != 0) {
            return count;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x100) != 0) {
            return count;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x40) != 0) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x200) != 0) {
            return count;
        }

        if (depth > 0) {
            if (y > 0) {
                count += countReachable(x, y - 1, depth - 1, mode);
            }
            if (x > 0) {
                count += countReachable(x - 1, y, depth - 1, mode);
            }
            if (y < 9) {
                count += countReachable(x, y + 1, depth - 1, mode);
            }
            if (x < 11) {
                count += countReachable(x + 1, y, depth - 1, mode);
            }
        }
        return count;
    }

    /**
     * The same walk as countReachable, except that 0x400 cells are crossed without being counted.
     * updateComputerPlayer sums it over the four neighbours as its escape test.
     */
    private int countTargets(int x, int y, int depth, int mode) {
        int count = 0;

        if (visitedCells[(y * MAP_WIDTH + x)] == 1) {
            return count;
        }
        visitedCells[(y * MAP_WIDTH + x)] = 1;

        if ((blastMap[(y * MAP_WIDTH + x)] & 0x20) != 0) {
            return count;
        }
        if (blastMap[(y * MAP_WIDTH + x)] < 2) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x80) != 0) {
            return count;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x100) != 0) {
            return count;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x40) != 0) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x200) != 0) {
            return count;
        }

        if (depth > 0) {
            if (y > 0) {
                count += countTargets(x, y - 1, depth - 1, mode);
            }
            if (x > 0) {
                count += countTargets(x - 1, y, depth - 1, mode);
            }
            if (y < 9) {
                count += countTargets(x, y + 1, depth - 1, mode);
            }
            if (x < 11) {
                count += countTargets(x + 1, y, depth - 1, mode);
            }
        }
        return count;
    }

    /**
     * Walks the four blast arms from the owner's new cell, up to fireRange cells each, only to set
     * reachesActor. Each arm stops at its first blocking cell.
     */
    private void scanBlast(int owner) {
        int radius = fireRange[owner];
        int cellX = (posX[owner] + TILE_SIZE / 2) / TILE_SIZE;
        int cellY = (posY[owner] + TILE_SIZE / 2) / TILE_SIZE;

        for (int step = 1; step <= radius; step++) {
            if (isBlockingCell(cellX, cellY - step)) {
                break;
            }
        }

        for (int step = 1; step <= radius; step++) {
            if (isBlockingCell(cellX, cellY + step)) {
                break;
            }
        }

        for (int step = 1; step <= radius; step++) {
            if (isBlockingCell(cellX - step, cellY)) {
                break;
            }
        }

        for (int step = 1; step <= radius; step++) {
            if (isBlockingCell(cellX + step, cellY)) {
                break;
            }
        }

    }

    /**
     * 2048 marks another actor: it stops the arm and sets reachesActor. 512 and any cell with bit
     * 0x100 only stop it.
     */
    private boolean isBlockingCell(int x, int y) {
        int index = y * MAP_WIDTH + x;

        if (blastMap[index] == 2048) {
            reachesActor = true;
            return true;
        }
        if (blastMap[index] == 512) {
            return true;
        }
        if ((blastMap[index] & 0x100) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Counts base tiles with bit 0x80 into bombCellCount and with bit 0x100 into destructibleCount; a
     * tile with both bits counts in both.
     */
    private void countTiles() {
        bombCellCount = 0;
        destructibleCount = 0;

        for (int i = 0; i < MAP_WIDTH; i++) {
            for (int j = 0; j < MAP_HEIGHT; j++) {
                int tile = tileMap[(j * MAP_WIDTH + i)];

                if ((tile & 0x80) != 0) {
                    bombCellCount++;
                }
                if ((tile & 0x100) != 0) {
                    destructibleCount++;
                }
            }
        }
    }

    // Picks a random direction, other than the blocked one, that leads somewhere reachable.
    private int pickDirection(int actor, int x, int y) {
        int[] offsetX = {0, -1, 0, 1};
        int[] offsetY = {-1, 0, 1, 0};
        int start = this.randomBelow(4);
        for (int step = 0; step < 4; step++) {
            int dir = step + start & 3;
            // colorOrder maps each direction to its opposite, so the direction opposite
            // lastDirection[actor] is never returned.
            if (dir != this.oppositeDirs[this.lastDirection[actor]]
                    && this.countReachable(x + offsetX[dir], y + offsetY[dir], 0, 0) != 0) {
                return dir;
            }
        }
        return -1;
    }

    // Rebuilds the danger map from the tile map and all bombs on the board.
    private void buildDangerMap() {
        for (int slot = 0; slot < 4; ++slot) {
            this.escapeFromX[slot] = -1;
            this.escapeFromY[slot] = -1;
            this.escapeDir[slot] = 255;
        }

        // dangerMap is rebuilt from tileMap over all 143 cells (13 columns by 11 rows, index row
        // * 13 + col). Its low six bits hold danger, bit 128 marks a bomb cell, and bits 256 and
        // 512 stop a blast.
        System.arraycopy(this.tileMap, 0, this.dangerMap, 0, 143);

        for (int col = 0; col < 13; ++col) {
            for (int row = 0; row < 11; ++row) {
                // A cell with none of bits 32, 128, 256 or 512 (928) is cleared to 0. A cell with
                // any of them keeps all of its bits.
                if ((this.dangerMap[row * 13 + col] & 928) == 0) {
                    this.dangerMap[row * 13 + col] &= 928;
                }

                // A cell holding only 128 gets danger 1, so its low six bits are nonzero like
                // those of other bomb cells.
                if (this.dangerMap[row * 13 + col] == 128) {
                    this.dangerMap[row * 13 + col] = 129;
                }
            }
        }

        int count = this.bombs.size();
        boolean[] visited = new boolean[count];

        // Bombs are handled one at a time in the order nextUnvisited gives, so a bomb already
        // inside a blast takes on that blast's danger before spreading its own.
        for (int n = 0; n < count; ++n) {
            int index = this.nextUnvisited(visited);
            this.markBlastArea(index);
            visited[index] = true;
        }
    }

    // Prefers a bomb lying in another blast, else the one with the lowest timer.
    private int nextUnvisited(boolean[] visited) {
        // Only called while an unvisited bomb remains. With none left it would return 0.
        int chosen = 0;
        int lowest = Integer.MAX_VALUE;

        for (int index = 0; index < this.bombs.size(); ++index) {
            if (!visited[index]) {
                Tile bomb = (Tile) this.bombs.elementAt(index);
                // Pixel positions map to cells 18 pixels wide.
                int col = bomb.x / 18;
                int row = bomb.y / 18;
                if ((this.dangerMap[row * 13 + col] & 63) != 0) {
                    return index;
                }

                // Lower distance means the bomb goes off sooner.
                if (lowest > bomb.timer) {
                    lowest = bomb.timer;
                    chosen = index;
                }
            }
        }

        return chosen;
    }

    private void markBlastArea(int index) {
        Tile bomb = (Tile) this.bombs.elementAt(index);
        int col = bomb.x / 18;
        int row = bomb.y / 18;
        int cell = row * 13 + col;
        int range = bomb.range;
        // Example: distance 10 gives danger 30, which pathCost turns into a step cost of 7. A
        // distance below 7 gives danger above 33, which pathCost treats as blocked.
        int danger = 40 - bomb.timer;
        int existing = this.dangerMap[cell] & 63;
        // A bomb lying in a stronger blast keeps that blast's danger, so chained bombs share the
        // earliest level.
        if (existing > danger) {
            danger = existing;
        }

        this.dangerMap[cell] = 128 | danger;

        // Each arm runs up to range cells and stops at the first cell with bit 256 or 512. A cell
        // inside has its whole value replaced by danger when its own danger is lower, so the bomb
        // cell keeps bit 128.
        for (int pos = row; pos >= row - range && pos >= 0 && (this.dangerMap[pos * 13 + col] & 768) == 0; --pos) {
            if ((this.dangerMap[pos * 13 + col] & 63) < danger) {
                this.dangerMap[pos * 13 + col] = danger;
            }
        }

        for (int pos = row; pos <= row + range && pos <= 10 && (this.dangerMap[pos * 13 + col] & 768) == 0; ++pos) {
            if ((this.dangerMap[pos * 13 + col] & 63) < danger) {
                this.dangerMap[pos * 13 + col] = danger;
            }
        }

        for (int pos = col; pos <= col + range && pos <= 12 && (this.dangerMap[row * 13 + pos] & 768) == 0; ++pos) {
            if ((this.dangerMap[row * 13 + pos] & 63) < danger) {
                this.dangerMap[row * 13 + pos] = danger;
            }
        }

        for (int pos = col; pos >= col - range && pos >= 0 && (this.dangerMap[row * 13 + pos] & 768) == 0; --pos) {
            if ((this.dangerMap[row * 13 + pos] & 63) < danger) {
                this.dangerMap[row * 13 + pos] = danger;
            }
        }
    }

    /**
     * Always true while player 0 is dead and destructibleCount is below 8, or when itemValue has both bits 16
     * and 32. Otherwise it checks the 5 by 5 cells around (x, y), clipped to the board, for a
     * bomb, danger or tileMap bit 32.
     */
    private boolean isThreatened(int x, int y) {
        if (!this.alive[0] && this.destructibleCount < 8) {
            return true;
        } else if ((this.itemValue & 48) == 48) {
            return true;
        } else {
            for (int col = x - 2; col <= x + 2; ++col) {
                for (int row = y - 2; row <= y + 2; ++row) {
                    if (col >= 0 && col < 13 && row >= 0 && row < 11 && (
                            (this.dangerMap[row * 13 + col] & 191) != 0 ||
                                    (this.tileMap[row * 13 + col] & 32) != 0)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Returns 0 up, 1 left, 2 down, 3 right, or -1 to stay. costs[4] holds the value of staying
     * put.
     */
    private int chooseMove(int actor, int x, int y) {
        boolean[] visited = new boolean[143];
        int[] costs = new int[5];
        // Depth is 2 for every cpuTypes entry while player 0 lives, else 1. cpuTypes[actor - 1]
        // needs actor to be at least 1.
        int depth = this.alive[0] ? this.chaseDepths[this.cpuTypes[actor - 1]] : 1;
        costs[4] = this.pathCost(x, y, depth, visited, 0);

        for (int cell = 0; cell < 143; ++cell) {
            visited[cell] = false;
        }

        // Each direction starts from a fresh visited array with only the start cell marked, so no
        // path doubles back through it.
        visited[y * 13 + x] = true;
        if (y - 1 >= 0) {
            costs[0] = this.pathCost(x, y - 1, depth, visited, 0);
        } else {
            // An off-board side gets colorMasks[depth], the starting best, so it can win only a
            // tie that the final check then discards.
            costs[0] = this.colorMasks[depth];
        }

        for (int cell = 0; cell < 143; ++cell) {
            visited[cell] = false;
        }

        visited[y * 13 + x] = true;
        if (y + 1 < 11) {
            costs[2] = this.pathCost(x, y + 1, depth, visited, 0);
        } else {
            costs[2] = this.colorMasks[depth];
        }

        for (int cell = 0; cell < 143; ++cell) {
            visited[cell] = false;
        }

        visited[y * 13 + x] = true;
        if (x - 1 >= 0) {
            costs[1] = this.pathCost(x - 1, y, depth, visited, 0);
        } else {
            costs[1] = this.colorMasks[depth];
        }

        for (int cell = 0; cell < 143; ++cell) {
            visited[cell] = false;
        }

        visited[y * 13 + x] = true;
        if (x + 1 < 13) {
            costs[3] = this.pathCost(x + 1, y, depth, visited, 0);
        } else {
            costs[3] = this.colorMasks[depth];
        }

        int best = this.colorMasks[depth];
        int chosen = -1;
        // Chasing replaces the cost search only when chooseChaseDir returns a direction.
        if (this.opponentsLeft == 1 || !this.alive[0] && this.destructibleCount < 8) {
            chosen = this.chooseChaseDir(actor, costs);
            if (chosen != -1) {
                return chosen;
            }
        }

        for (int dir = 0; dir < 4; ++dir) {
            if (costs[dir] < best) {
                best = costs[dir];
                chosen = dir;
            } else if (costs[dir] == best && this.randomBelow(2) == 0) {
                chosen = dir;
            }
        }

        // No move is made when nothing went below colorMasks[depth] or when staying is cheaper.
        if (best == this.colorMasks[depth] || costs[4] < best) {
            chosen = -1;
        }

        return chosen;
    }

    // Heads towards the nearest other living player, or the first one when only one is active.
    private int chooseChaseDir(int actor, int[] costs) {
        // With one active player, bit 32 of itemValue turns chasing off. Otherwise bits 5 and 6 of
        // itemValue must name this actor.
        if (this.opponentsLeft == 1) {
            if ((this.itemValue >> 5 & 1) != 0) {
                return -1;
            }
        } else if ((3 & this.itemValue >> 5) != actor) {
            return -1;
        }

        int ownX = this.posX[actor];
        int ownY = this.posY[actor];
        int target = -1;
        int nearest = Integer.MAX_VALUE;

        // Only actors 1 to 3 are candidates, compared by squared distance.
        for (int other = 1; other < 4; ++other) {
            if (other != actor && this.alive[other]) {
                int deltaX = this.posX[other] - ownX;
                int deltaY = this.posY[other] - ownY;
                int distance = deltaX * deltaX + deltaY * deltaY;
                if (distance < nearest) {
                    nearest = distance;
                    target = other;
                }
            }
        }

        // With one active player the target is always actor 0, while nearest keeps its value from
        // the loop.
        if (this.opponentsLeft == 1) {
            target = 0;
        }

        if (target < 0) {
            return -1;
        }

        int deltaX = this.posX[target] - ownX;
        int deltaY = this.posY[target] - ownY;
        int dir = 0;
        if (nearest == 0) {
            // >>> 1 clears the sign bit, so the remainder is 0 to 3.
            dir = (this.random.nextInt() >>> 1) % 4;
        } else {
            // A remainder by 1 is always 0, so the vertical direction is taken unless both stand
            // in the same row, where the horizontal one is used.
            int pick = (this.random.nextInt() >>> 1) % 1;
            if (deltaX == 0 || pick == 0) {
                if (deltaY > 0) {
                    dir = 2;
                } else {
                    dir = 0;
                }
            }

            if (deltaY == 0 || pick != 0) {
                if (deltaX > 0) {
                    dir = 3;
                } else {
                    dir = 1;
                }
            }
        }

        // At depth 2 any danger on the first step, or a blocked second step, makes the packed cost
        // at least 255, so that chase is refused. At depth 1 only a blocked step is refused.
        if (costs[dir] >= 255) {
            return -1;
        }
        return dir;
    }

    // Packs the cost of each step of the cheapest path into 8 bits per step.
    private int pathCost(int x, int y, int depth, boolean[] visited, int prefix) {
        int[] costs = new int[4];

        for (int dir = 0; dir < 4; ++dir) {
            costs[dir] = 16777215;
        }

        // visited is not cleared on return, so a cell reached in an earlier branch (order up,
        // down, right, left) is skipped by later ones.
        visited[y * 13 + x] = true;
        int cost = 0;
        int tile = this.dangerMap[y * 13 + x];
        // A cell with bit 128, 256 or 512 in dangerMap, or bit 32 in tileMap, costs 255. Danger 1
        // to 33 costs danger / 4 (0 to 8), and above 33 it costs 255 like a wall.
        if ((tile & 896) == 0 && (this.tileMap[y * 13 + x] & 32) == 0) {
            int danger = tile & 63;
            if (danger != 0) {
                cost = danger > 33 ? 255 : danger / 4;
            }
        } else {
            cost = 255;
        }

        int packed = prefix << 8 | cost;
        // A blocked cell ends the path. The remaining steps are filled with 255 so the value still
        // has depth bytes and ranks worst at every later step.
        if (cost == 255) {
            for (int step = depth - 1; step > 0; --step) {
                packed = packed << 8 | 255;
            }

            return packed;
        }
        if (depth <= 1) {
            return packed;
        }

        if (y - 1 >= 0 && !visited[(y - 1) * 13 + x]) {
            costs[0] = this.pathCost(x, y - 1, depth - 1, visited, packed);
        }

        if (y + 1 < 11 && !visited[(y + 1) * 13 + x]) {
            costs[2] = this.pathCost(x, y + 1, depth - 1, visited, packed);
        }

        if (x + 1 < 13 && !visited[y * 13 + x + 1]) {
            costs[3] = this.pathCost(x + 1, y, depth - 1, visited, packed);
        }

        if (x - 1 >= 0 && !visited[y * 13 + x - 1]) {
            costs[1] = this.pathCost(x - 1, y, depth - 1, visited, packed);
        }

        int best = 16777215;

        for (int dir = 0; dir < 4; ++dir) {
            if (costs[dir] < best) {
                best = costs[dir];
            }
        }

        // When a neighbour was searched, best already carries packed in its upper bytes, so this
        // returns best. With no open neighbour the low three bytes become 0xFFFFFF.
        return packed << 8 | best;
    }

    /**
     * Does nothing with sound off. An interrupted sleep is ignored, and a pause of 500 ms or more
     * also stops channel 3 afterwards.
     */
    public void confirmAndWait(int millis) {
        if (this.soundMode == 0) {
            return;
        }
        this.stopMusic(2);
        this.playTrack(2, 6);
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
        if (millis >= 500) {
            this.stopMusic(3);
        }
    }

    /**
     * kind 1 loops a track after stopping channels 2 and 3, and kind 2 plays it once. Every
     * failure is swallowed, so a sound problem never stops play.
     */
    public void playTrack(int kind, int track) {
        if (soundMode == 0) {
            return;
        }
        // In modes 20 and 21, track 5 is never played.
        if (deviceModel != 20 && deviceModel != 21 || track != 5) {
            // Modes 60 to 69 never play tracks 4, 6 and 9.
            if (deviceModel / 10 == 6) {
                if (track == 4)
                    return;
                if (track == 6)
                    return;
                if (track == 9)
                    return;
            }
            if (deviceModel == 12) {
                if (track == 4)
                    return;

                if (gameOver) {
                    if (track == 5)
                        return;

                    if (this.soundMode == 2) {
                        if (track == 10 || track == 17 || track == 9) {
                            return;
                        }
                        if (currentScreen == 22 && track == 6) {
                            return;
                        }
                    }
                }
            }

            // Track 4 is skipped on screen 3 while player 8 is still
            // playing.
            if (track == 4 && currentScreen == 3 && trackPlayers[8] != null && trackPlayers[8].getState() == Player.STARTED) {
                return;
            }

            // Only tracks outside this list obey the sound setting: 2 drops one-shots and 3 drops
            // looping music. Listed tracks play unless sound is off, and with the starting value 1
            // nothing is dropped.
            if (track != 6 && track != 4 && track != 8 && track != 15 && track != 16
                    && track != 18
                    && track != 13 && track != 10 && track != 17 && track != 14
                    && track != 1
                    && track != 2
                    && track != 9
                    && track != 12) {
                if (soundMode == 2 && kind == 2) {
                    return;
                }
                if (soundMode == 3 && kind == 1) {
                    return;
                }
            }
            try {
                if (kind == 1) {
                    this.stopMusic(2);
                    this.stopMusic(3);
                    this.playMusic(track, true);
                    activeTrack = track;
                } else if (kind == 2) {
                    // In modes 20 to 29, 60 to 69 and 130 to 139, a one-shot leaves channel 3
                    // running unless its own Player has not been created.
                    if (deviceModel / 10 != 2 && deviceModel / 10 != 6 && deviceModel / 10 != 13) {
                        this.stopMusic(3);
                    } else if (trackPlayers[track] == null) {
                        this.stopMusic(3);
                    }
                    this.playMusic(track, false);
                    effectTrack = track;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The starting value 1 matches no branch, so a call then leaves the setting unchanged.
     */
    public void cycleSoundMode() {
        // Cycles the sound setting: off -> music -> sound effects -> off
        if (this.soundMode == 0) {
            this.soundMode = 2;
            this.playTrack(2, 8);
        } else if (this.soundMode == 2) {
            this.soundMode = 3;
            this.stopMusic(3);
            this.playTrack(2, 7);
        } else if (this.soundMode == 3) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            this.stopMusic(3);
            this.stopMusic(2);

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }

            this.soundMode = 0;
        }
    }

    /**
     * Overwrites bestScore with currentScore unconditionally and stores it under id 1.
     */
    public void updateBestScore() {
        this.bestScore = this.currentScore;
        this.openStore();
        this.saveInt(1, this.bestScore);
        this.closeStore();
    }

    /**
     * Always ends by resetting the per-screen counters. The draw methods repaint static parts only
     * when frameCounter is 1, and softKeyRedrawFrame always ends up 1.
     */
    public void setScreen(int screen) {
        if (deviceModel != 6) {
            System.gc();
        }

        switch (screen) {
            case 2:
                this.setSoftLabels("OK", null);
                this.setColor(0, 36, 170);
                break;
            case 3:
                this.setSoftLabels(gameTexts[20], gameTexts[10]);
                this.bombs.removeAllElements();
                this.bonusTaken = 0;
                this.setColor(0, 36, 170);
                this.currentScreen = screen;
                this.releasePlayer(3);
                this.playTrack(2, 8);
                break;
            case 4:
                this.setSoftLabels(gameTexts[20], gameTexts[23]);
                break;
            case 5:
            case 6:
                topLine = 0;
                lineCount = instructionLines.length;
                this.setSoftLabels(null, gameTexts[23]);
                break;
            case 7:
                for (int slot = 0; slot < 4; ++slot) {
                    this.capacity[slot] = 1;
                    this.fireRange[slot] = 2;
                    this.actorFlags[slot] = 0;
                    this.roundWins[slot] = 0;
                }

                this.setSoftLabels(gameTexts[20], gameTexts[21]);
                break;
            case 8:
                this.setSoftLabels(gameTexts[20], gameTexts[23]);
                break;
            case 9:
                this.setSoftLabels(gameTexts[20], gameTexts[23]);
                break;
            case 12:
                this.setSoftLabels(null, " ");
                this.bombs.removeAllElements();
                break;
            case 14:
                this.setSoftLabels(null, gameTexts[11]);
                this.playTrack(1, 3);
                break;
            case 15:
                for (int slot = 0; slot < 4; ++slot) {
                    this.playerAnim[slot] = 0;
                    this.alive[slot] = false;
                }

                this.setSoftLabels(gameTexts[20], null);
                // falls through
            case 17:
                this.currentScreen = screen;
                this.stopMusic(2);
                this.playTrack(2, 18);

                if (!networkGame) {
                    if (this.roundWinner > 0) {
                        // roundWinner - 1 indexes cpuWins, so this needs a count of at
                        // least 1. The updated array is stored under id 11.
                        this.cpuWins[this.roundWinner - 1]++;
                        this.openStore();
                        this.saveIntArray(11, this.cpuWins);
                        this.closeStore();
                    } else {
                        this.humanWins++;
                    }
                }

                this.setSoftLabels(null, null);
                break;
            case 16:
                this.playTrack(2, 13);
                this.setSoftLabels(gameTexts[20], null);
                break;
            case 18:
                if (this.roundWinner == 0) {
                    this.playTrack(2, 15);
                } else {
                    this.playTrack(2, 2);
                }

                this.setSoftLabels(gameTexts[20], null);
                break;
            case 19:
                if (this.backgroundImages[0] != null) {
                    this.backgroundImages[0] = null;
                }
                System.gc();
                // tiles holds 151 entries, so roundWinner must be 0 to 4 here.
                this.backgroundImages[0] = this.tiles[146 + this.roundWinner];
                this.playTrack(2, 16);
                break;
            case 20:
                this.setSoftLabels(null, null);
                this.bombs.removeAllElements();
                this.hasItemDrop = false;
                break;
            case 21:
                this.playTrack(1, 0);
                this.setSoftLabels(null, gameTexts[11]);
                break;
            case 22:
                pauseRequested = false;
                this.setSoftLabels(gameTexts[20], null);
                this.setColor(0, 36, 170);
                // currentScreen must be read here, before the end of this method replaces it with 22.
                this.previousScreen = this.currentScreen;
                this.stopMusic(2);
                this.playTrack(2, 9);
                break;
            case 23:
                this.currentScreen = screen;
                this.stopMusic(2);
                this.playTrack(2, 12);
                this.setSoftLabels(null, null);
                this.bombs.removeAllElements();
                break;
            case 24:
                this.openStore();
                // Stores 0 under id 6 each time this screen opens.
                this.saveInt(6, 0);
                this.closeStore();
                this.setSoftLabels(gameTexts[20], null);
                this.setColor(0, 0, 0);
                this.bombs.removeAllElements();
                break;
            case 28:
                this.currentScreen = screen;
                this.stopMusic(2);
                this.playTrack(2, 13);
                this.setSoftLabels(null, null);
                this.alive[0] = false;
                break;
            case 29:
                this.playTrack(2, 14);
                this.bombs.removeAllElements();
                break;
            case 30:
                this.setSoftLabels(gameTexts[20], null);
                this.setColor(0, 0, 0);
                break;
            case 32:
                this.stopMusic(2);
                this.setSoftLabels(gameTexts[20], gameTexts[23]);
                break;
            case 98:
                this.setSoftLabels(gameTexts[13], gameTexts[14]);
                break;
            case 99:
                this.stopMusic(2);
                this.stopMusic(3);
                this.setSoftLabels(null, null);
                break;
            default:
                break;
        }
        System.gc();
        this.currentScreen = screen;
        this.animFrame = 0;
        this.stateCounter = 0;
        frameCounter = 0;
        cursorDrawnX = -1;
        cursorDrawnY = -1;
        softKeyRedrawFrame = frameCounter + 1;
    }

    /**
     * interruptState -10 turns this handler off. Sound stops, screens 14 and 21 switch to screen 22, and
     * exceptions are swallowed so hiding never fails.
     */
    public void hideNotify() {
        if (interruptState == -10) {
            return;
        }
        try {
            interruptState = 100;
            this.resetInput();
            this.stopMusic(2);
            this.stopMusic(3);
            if (currentScreen == 28) {
                if (animFrame < 30) {
                    pauseRequested = true;
                } else if (lives >= 0) {
                    pauseRequested = true;
                }
            }
            if (currentScreen == 12 || currentScreen == 13 || currentScreen == 20) {
                pauseRequested = true;
            }

            if (currentScreen == 14 || currentScreen == 21) {
                this.setScreen(22);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Resetting frameCounter makes the draw methods repaint their static parts. interruptState becomes 1
     * only with a saved game on screen 0, 1, 8, 20, 28 or 29.
     */
    public void showNotify() {
        if (interruptState == -10) {
            return;
        }
        frameCounter = 0;

        if (skipMusic && (currentScreen == 0 || currentScreen == 1 ||
                currentScreen == 8 || currentScreen == 20 || currentScreen == 28 || currentScreen == 29)) {
            interruptState = 1;
            return;
        }
        interruptState = 0;
    }

    public void drawLanguageMenu() {
        int left = 30;
        int top = 115 + marginY;
        // Rows share the space from top to the screen bottom, so languageCount must not be 0.
        // Example: height 320, marginY 0 and 3 labels give (320 - 115) / 3 = 68.
        int step = (height * 240 / 240 - top) / languageCount;

        if (frameCounter == 1) {
            drawHeader(graphics);
            for (int row = 0; row < languageCount; ++row) {
                drawText(graphics, languageNames[row], left + 34, top + row * step);
            }
        }

        // The cursor is drawn every frame, the labels only when frameCounter is 1.
        drawCursor(graphics, left + 4, top + this.animFrame * step);
    }

    public void drawHeader(Graphics g) {
        fillColorRect(g, 0, 0, screenWidth, height);
        drawSpriteScaled(g, this.tiles, 0, (scaledWidth -
                getFrameWidth(this.tiles, 0)) / 2, 6 + marginY / 2);
    }

    public void drawMainMenu(Graphics g) {
        int rowStep = 1;
        int menuTop = 105;
        int commandTop = 105;
        int left = 8 + originX + 0;
        int spacing = compactLayout ? 28 : 30 + 0 + 0;

        if (frameCounter == 1) {
            this.drawHeader(g);

            // Sprite 123 sits at the bottom, 6 pixels up (2 in compact layout). It is raised 2
            // more above board height 300 and 6 more above 320.
            drawSpriteScaled(g, this.tiles, 123,
                    (scaledWidth - getFrameWidth(tiles, 123)) / 2,
                    height * 240 / 240 - getFrameHeight(tiles, 123) -
                            (compactLayout ? 2 : 6) - (scaledHeight > 300 ? 2 : 0) - (scaledHeight > 320 ? 6 : 0));

            int offset = 0;

            drawSpriteScaled(g, this.tiles, 122, left + 136, 96 + marginY + offset / 2);

            // Example: spacing 30 and marginY 0 give 105 + 90 + 15 - 1 = 209, half a row below the
            // third menu row.
            int scoreY = 105 + 3 * spacing + spacing / 2 - 1 + marginY + 0 + 0 + offset;

            drawSpriteScaled(g, this.labelImages, 5, left + 32, scoreY + 0);
            drawDigits(g, left + 32 + getFrameWidth(labelImages, 5) + 8 + 63, scoreY - 0, bestScore, 7);

            if (currentScreen == 3) {
                drawSpriteScaled(g, this.labelImages, 2, left + 32, 105 + marginY);
                drawSpriteScaled(g, this.labelImages, 1, left + 32, 105 + spacing + marginY);
                drawSpriteScaled(g, this.labelImages, 14, left + 32, 105 + 2 * spacing + marginY);
            } else if (currentScreen == 32) {
                this.drawText(g, gameTexts[22], left + 32, 105 + marginY);
                this.drawText(g, gameTexts[9], left + 32, 105 + spacing + marginY);
            }
        }

        this.drawCursor(g, left + 5, (currentScreen == 3 ? commandTop : menuTop) + this.animFrame * spacing + marginY);
    }

    public void drawOptionsMenu() {
        int top = 140;
        int left = 10;
        int spacing = 34 + 0;
        if (frameCounter == 1) {
            drawHeader(graphics);
            drawSpriteScaled(graphics, labelImages, 14, (
                            scaledWidth * 5 / 4 - getFrameWidth(labelImages, 14)) / 2,
                    6 + getFrameHeight(tiles, 0) - 4 + marginY / 2);
            String separator = ":";
            String prefix = new StringBuffer().append(gameTexts[0]).append(separator).toString();
            String soundLine;
            // Sound values 0 and 1 both show gameTexts[2].
            if (soundMode == 2) {
                soundLine = new StringBuffer().append(prefix).append(gameTexts[3]).toString();
            } else if (soundMode == 3) {
                soundLine = new StringBuffer().append(prefix).append(gameTexts[4]).toString();
            } else {
                soundLine = new StringBuffer().append(prefix).append(gameTexts[2]).toString();
            }

            drawText(graphics, soundLine, left + 34, 140 + marginY);
            drawText(graphics, new StringBuffer().append(gameTexts[25]).append(separator).append(languageNames[languageIndex]).toString(), left + 34, 140 + spacing + marginY);
            drawText(graphics, gameTexts[24], left + 34, 140 + 2 * spacing + marginY);
        }
        drawCursor(graphics, left + 6, 140 + animFrame * spacing + marginY);
    }

    public void drawExitPrompt() {
        int top = 150;
        int left = 10;
        int spacing = 34 + 0;

        if (frameCounter == 1) {
            drawHeader(graphics);

            drawText(graphics, gameTexts[10],
                    (scaledWidth * 5 / 4 - getTextWidth(gameTexts[10])) / 2,
                    6 + getFrameHeight(tiles, 0) - 4 + marginY / 2);

            drawText(graphics, gameTexts[12], left + 26, 150 + spacing + marginY);
        }
    }

    public void drawInstructions(boolean onceOnly) {
        int top = 146;
        if (frameCounter == 1) {
            // Only middle pages repaint just the text area. The first page, the last page and
            // onceOnly calls repaint the whole header.
            if (!onceOnly &&
                    topLine != 0
                    && topLine != lineCount - visibleRows) {
                if (topLine == 0) {
                    fillClippedRect(graphics, 0, top - 22, scaledWidth * 240 / 240,
                            (visibleRows * rowHeight + 22 +
                                    3) * 240 / 240
                                    + 1);

                    this.drawText(graphics, gameTexts[24],
                            (scaledWidth * 5 / 4 - getTextWidth(gameTexts[24])) /
                                    2, 6 + getFrameHeight(tiles, 0) - 4 + marginY / 2);
                } else {
                    // only the scrolling text area is redrawn
                    fillClippedRect(graphics, 0, top, scaledWidth * 240 / 240, (visibleRows * rowHeight + 22 + 3) * 240 / 240);
                }
            } else {
                this.drawHeader(graphics);
                this.drawText(graphics, gameTexts[24],
                        (scaledWidth * 5 / 4 - getTextWidth(gameTexts[24])) /
                                2, 6 + getFrameHeight(tiles, 0) - 4 + marginY / 2);
            }

            if (topLine != 0) {
                this.drawSpriteScaled(graphics, tiles, 90, (scaledWidth -
                        getFrameWidth(tiles, 90)) / 2, top - 22);
            }

            graphics.setColor(0xffffff);

            // Stops at lineCount, so a short last page draws fewer than visibleRows lines.
            for (int line = 0; line < visibleRows && topLine + line != lineCount; ++line) {
                this.drawOutlinedText(graphics, instructionLines[topLine + line], (screenWidth -
                        font.stringWidth(instructionLines[topLine + line])) / 2, top * 240 /
                        240 + line * rowHeight);
            }

            graphics.setColor(0, 255, 173);

            int arrowY = top + visibleRows * rowHeight + 2 + 0 + 0 + 0;
            // The down arrow shows while lines remain below. Example: lineCount 20 and visibleRows 6
            // show it until topLine reaches 14.
            if (topLine < lineCount - visibleRows) {
                this.drawSpriteScaled(graphics, tiles, 91, (scaledWidth -
                        getFrameWidth(tiles, 90)) / 2, arrowY);
            }
        }
    }

  public void exitApp()
  {
    currentScreen = -1;

    stopMusic(3);
    stopMusic(2);
    Thread.yield();
    BombermanMidlet.getInstance().notifyDestroyed();
    Thread.yield();
  }

  public void playerUpdate(Player player, String event, Object eventData)   {
  }

  public void updateMusic()
  {
    if (activeTrack == -1)
      return;
    if (trackPlayers[activeTrack] == null)
      return;
    try {
      // restart the current track once it is no longer playing
      if ((soundMode == 2) && (frameCounter - musicStartFrame > 10) && (trackPlayers[activeTrack].getState() != Player.STARTED)) {
        playTrack(1, activeTrack);
      }
    } catch (Exception e) {
    }
  }

  public void loadMusic(int index) {
    try
    {
      // Tracks are resources named by index, so index 4 reads /4.mid.
      InputStream in = getClass().getResourceAsStream("/" + index + ".mid");

      try {
        trackPlayers[index] = Manager.createPlayer(in, "audio/midi");
        trackPlayers[index].addPlayerListener(this);
        trackPlayers[index].realize();

        trackPlayers[index].prefetch();
        // Reapplies the stored volume to every loaded player, including this new one.
        setMusicVolume(musicVolume);
      } catch (Exception e) {
      }
      in.close();
    } catch (Exception e) {
    }
  }

  public void stopMusic(int index) {
    // 2 releases the active track and 3 the effect track. Other values do nothing.
    if (index == 2)
      releasePlayer(activeTrack);
    else if (index == 3)
      releasePlayer(effectTrack);
  }

  public void releasePlayer(int index)
  {
    if (index < 0)
      return;
    if (trackPlayers[index] == null)
      return;
    try {
      trackPlayers[index].stop();
      // Closed players are set to null, so the next playMusic reloads the track from its resource.
      if (canReleasePlayers()) {
        trackPlayers[index].deallocate();
        trackPlayers[index].close();
        trackPlayers[index] = null;

        // Modes 60 to 69 skip the explicit garbage collection.
        if (deviceModel / 10 != 6) {
          System.gc();
        }
      }
    } catch (Exception exc) {
    }
  }

  public boolean canReleasePlayers() {
    if ((deviceModel / 10 != 2) && (deviceModel != 50) && (deviceModel / 10 != 6)) {
    }
    return true;
  }

  public void playMusic(int index, boolean loop) {
    // With skipMusic set, an interruptState of 1 swallows exactly one playback request and is then
    // cleared.
    if ((skipMusic) && (interruptState == 1)) {
      interruptState = 0;
      return;
    }
    // In mode 51, playback only proceeds while musicStartFrame is still 0.
    if ((deviceModel == 51) && (musicStartFrame != 0)) {
      return;
    }
    if ((deviceModel == 12) && (interruptState > 0)) {
      return;
    }
    musicStartFrame = frameCounter;

    if (trackPlayers[index] == null) {
      loadMusic(index);
    }
    try
    {
      // -1 loops without end; 1 plays once.
      trackPlayers[index].setLoopCount(loop ? -1 : 1);
    } catch (Exception e) {
    }
    try {
      if (deviceModel == 12)
      {
        Thread.sleep(80L);
      }if (((deviceModel == 12) || (deviceModel == 11) || (deviceModel == 14)) && (currentScreen != 22))
      {
        try {
          trackPlayers[index].setMediaTime(0L);
        }
        catch (Exception e) {
        }
      }if (deviceModel == 12)
      {
        Thread.sleep(80L);
      }
      trackPlayers[index].start();
      if ((deviceModel / 10 == 6) && (loop))
      {
        Thread.sleep(600L);
      }
    } catch (Exception e) {
    }
  }

  public void setMusicVolume(int volume)   {
    if (!animate) {
      return;
    }
    try
    {
      for (int i = 0; i < trackPlayers.length; i++) {
        if (trackPlayers[i] != null) {
          VolumeControl vc = (VolumeControl) trackPlayers[i].getControl("VolumeControl");
          if (vc != null) {
            // VolumeControl levels run from 0 to 100.
            vc.setLevel(volume);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void checkMode(int value)
  {
    if (level != 1)
      return;
  }

  public int power(int base, int exp)
  {
    // Callers need exp of 3 or below, because 256 to the 4th power overflows int to 0.
    if (exp == 0)
      return 1;
    int result = 1;
    for (int i = 0; i < exp; i++) {
      result *= base;
    }
    return result;
  }

  public int toUnsigned(byte b) {
    if (b >= 0)
      return b;
    // Maps -128..-1 onto 128..255, so -1 becomes 255.
    int i = b + 128;
    return i + 128;
  }

  // stores an int as four little-endian bytes in the given record
  public void saveInt(int record, int value)   {
    try {
      byte[] data = new byte[4];
      for (int i = 0; i < 4; i++) {
        // Little-endian by division: 258 gives bytes 2, 1, 0, 0.
        data[i] = (byte)(value / power(256, i) % 256);
      }
      // setRecord fails on an id that was never added, so placeholder records are created up to it
      // first.
      if (record >= recordStore.getNextRecordID()) {
        ensureRecords(record, recordStore);
      }
      recordStore.setRecord(record, data, 0, 4);
    } catch (Exception e) {
    }
  }

  public int loadInt(int record) {
    int result = 0;
    try {
      byte[] data = recordStore.getRecord(record);
      // A one-byte placeholder left by ensureRecords makes data[1] throw, so such a record takes
      // the default path below.
      for (int i = 0; i < 4; i++)
        result += toUnsigned(data[i]) * power(256, i);
    } catch (Exception exc) {
      // Any read failure yields 0, or for record 2 a default of 3 in mode 100 and 2 otherwise. The
      // default is written back so the next read finds it.
      result = 0;
      if (record == 2) {
        if (deviceModel == 100) {
          result = 3;
        }
        else
          result = 2;
      }
      saveInt(record, result);
    }
    return result;
  }

  public int[] readSettings(int record, int length) {
    int[] values = new int[Math.max(length, 4)];
    int value = loadInt(record);
    for (int j = 0; j < 4; j++) {
      // The byte cast sign-extends each entry, so a stored byte of 200 comes back as -56.
      values[j] = ((byte)(value / power(256, j) % 256));
    }
    if (record == 3) {
      for (int j = 0; j < values.length; j++)
        System.out.println("data[" + j + "]=" + values[j]);
    }
    return values;
  }

  public void saveIntArray(int record, int[] values) {
    int result = 0;
    for (int i = 0; i < 4; i++)
      result += toUnsigned((byte)values[i]) * power(256, i);
    saveInt(record, result);
  }

  public void openStore() {
    try {
      // On failure, recordStore keeps its previous value.
      recordStore = RecordStore.openRecordStore("sbman", true);
    } catch (Exception exc) {
    }
  }

  public void closeStore() {
    try {
      recordStore.closeRecordStore();
    } catch (Exception exc) {
    }
  }

  public boolean isFirstRun() {
    RecordStore rs = null;
    try {
      // Opening with create set makes an empty store on the first call, and that counts as a first
      // run.
      rs = RecordStore.openRecordStore("sbman", true);
      if (rs.getNumRecords() == 0) {
        rs.closeRecordStore();
        return true;
      }
      rs.getRecord(1);
      rs.closeRecordStore();
      return false;
    }
    catch (Exception e)
    {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception ignored) {
      }
    }
    return true;
  }

  // adds empty records until the given record id exists
  public void ensureRecords(int targetID, RecordStore rs) {
    try {
      byte[] data = new byte[1];
      int nextID = rs.getNextRecordID();
      // Adds one record per id from the next free id up to targetID inclusive. With next id 3 and
      // target 5 it adds ids 3, 4 and 5.
      while (targetID >= nextID++) {
        rs.addRecord(data, 0, data.length);
      }
    } catch (Exception exc) {
    }
  }

  public void setSoftLabels(String leftLabel, String rightLabel)
  {
    setSoftKey(0, leftLabel);
    setSoftKey(1, rightLabel);
  }

  public void setColor(int r, int g, int b) {
    this.colorR = r;
    this.colorG = g;
    this.colorB = b;
  }

  public void fillColorRect(Graphics g, int x, int y, int width, int height)   {
    int oldColor = g.getColor();
    g.setColor(colorR, colorG, colorB);
    g.fillRect(x, y, width, height);
    g.setColor(oldColor);
  }

  public void fillClippedRect(Graphics g, int x, int y, int width, int height)   {
    if (y + height > BombermanCanvas.height)
    {
      height = BombermanCanvas.height - y;
    }
    fillColorRect(g, x, y, width, height);
  }

  public void drawCursor(Graphics g, int x, int y)   {
    if (currentScreen != 22)
    {
      // When the cursor has moved, its old rectangle is filled with the current colour before the
      // new one is drawn. currentScreen 22 skips both fills.
      if ((cursorDrawnX != x) || (cursorDrawnY != y))
      {
        cursorDrawnX = (cursorDrawnX * 240 / 240);
        cursorDrawnY = (cursorDrawnY * 240 / 240);
        if (cursorDrawnX != -1)
        {
          fillColorRect(g, cursorDrawnX, cursorDrawnY, tiles[63].getWidth(), tiles[63].getHeight());
        }
        cursorDrawnX = x;
        cursorDrawnY = y;
      }
      fillColorRect(g, x * 240 / 240, y * 240 / 240, tiles[63].getWidth(), tiles[63]
        .getHeight());
    }

    // Alternates between tiles 63 and 64 every four frames. Math.abs keeps the index valid once
    // frameCounter wraps negative.
    drawSpriteScaled(g, tiles, 63 + Math.abs(frameCounter % 8) / 4, x, y);
  }

  public void drawSprite(Graphics g, Image[] tiles, int idx, int x, int y)   {
    drawSpriteScaled(g, tiles, idx, x, y);
  }

  public void drawSpriteScaled(Graphics g, Image[] tiles, int idx, int x, int y)   {
    // The 240/240 factor leaves coordinates unchanged.
    x = x * 240 / 240;
    y = y * 240 / 240;
    // With useMirroredTiles on, only this.tiles is drawn, using mirroredTiles. Other arrays draw nothing.
    if (useMirroredTiles != 0) {
      if (tiles == this.tiles) {
        try {
          g.drawImage(mirroredTiles[idx], x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception exc) {
        }
      }
      return;
    }

    if ((idx >= tiles.length) || (tiles[idx] == null)) {
      return;
    }
    g.drawImage(tiles[idx], x, y, Graphics.TOP | Graphics.LEFT);
  }

  // draws text with the bitmap font, falling back to the alternate font for other characters
  public void drawText(Graphics g, String text, int x, int y)   {
    x = x * 240 / 240;
    y = y * 240 / 240;

    if (fontImage == null) {
      return;
    }
    y -= 5;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // Lowercasing lets one glyph set serve both cases.
    char[] chars = text.toLowerCase().toCharArray();
    String normal = "abcdefghijklmnopqrstuvwxyz0123456789äöüñçáéíóúàèìòùâêîôû?¿!¡.:,/*#";

    for (int i = 0; i < chars.length; i++) {
      int normIdx = 0;
      // Reaching FONT_CHAR_COUNT means the character was not found. That count must not exceed the
      // length of normal.
      while (normal.charAt(normIdx) != chars[i]) {
        normIdx++;
        if (normIdx == FONT_CHAR_COUNT) {
          break;
        }
      }
      int cw = 6;
      // Glyph cells are 13 by 25 pixels, laid out FONT_COLUMNS per row. The whole sheet is drawn
      // shifted, and the clip shows only the one cell.
      int offsetX = normIdx % FONT_COLUMNS * 13;
      if (normIdx < FONT_CHAR_COUNT) {
        // Unknown characters advance 6 pixels as a blank gap.
        cw = 13;
      }
      int yOffset = 0;
      if ((deviceModel == 13) && (clipH == 144)) {
        clipH = 208;
      }
      if (normIdx < FONT_CHAR_COUNT)
      {
        g.clipRect(x, y, cw, 25);
        g.drawImage(fontImage, x - offsetX, y - 25 * (normIdx / FONT_COLUMNS) - yOffset, Graphics.TOP | Graphics.LEFT);
      }
      else if (altFontImage != null) {
        int altIdx = 0;
        // altCharset holds the alternate glyphs in sheet order, and only its first altCharsetLength
        // characters are searched.
        while (altCharset.charAt(altIdx) != chars[i]) {
          altIdx++;
          if (altIdx == altCharsetLength) {
            break;
          }
        }
        cw = 6;
        if (altIdx < altCharsetLength) {
          cw = 13;
          offsetX = altIdx % FONT_COLUMNS * 13;

          g.clipRect(x, y, cw, 25);
          g.drawImage(altFontImage, x - offsetX, y - 25 * (altIdx / FONT_COLUMNS) - yOffset, Graphics.TOP | Graphics.LEFT);
        }
      }

      // Cells overlap by one pixel, the same -1 spacing that getTextWidth uses.
      x += cw - 1;
      // clipRect only narrows the clip, so the saved clip is restored after each glyph.
      g.setClip(clipX, clipY, clipW, clipH);
    }
  }

  public int getFrameHeight(Image[] tiles, int idx) {
    if ((tiles == null) || (idx >= tiles.length)) {
      return 10;
    }
    return tiles[idx].getHeight() * 240 / 240;
  }

  public int getFrameWidth(Image[] tiles, int idx) {
    if ((tiles == null) || (idx >= tiles.length)) {
      return 10;
    }
    return tiles[idx].getWidth() * 240 / 240;
  }

  public int getTextWidth(String text) {
    int charWidth = 13;

    int letterSpacing = -1;
    // Assumes every glyph is a full 13 pixels wide: "abc" gives 3*13 - 2 = 37.
    return (text.length() * charWidth + letterSpacing * (text.length() - 1)) * 240 / 240;
  }

  public final void setSoftKey(int softKey, String label)
  {
    // Mode 120 raises both priorities by one, keeping their order.
    int okType = Command.OK;
    int backType = Command.BACK;

    int okPriority = 0;
    int backPriority = 1;
    okPriority += (deviceModel == 120 ? 1 : 0);
    backPriority += (deviceModel == 120 ? 1 : 0);
    if (softKey == 0) {
      if ((label == null) && (okCommand != null)) {
        if (useCommands)
          removeCommand(okCommand);
        okCommand = null;
      } else {
        if (label == null) {
          // A null label with no command present returns here, so no redraw is scheduled.
          return;
        }
        if (okCommand == null) {
          okCommand = new Command(label, okType, okPriority);
          if (useCommands)
            addCommand(okCommand);
        }
        else if (!okCommand.getLabel().equals(label)) {
          if (useCommands)
            removeCommand(okCommand);
          okCommand = new Command(label, okType, okPriority);
          if (useCommands)
            addCommand(okCommand);
        }
      }
    }
    else if (softKey == 1) {
      if ((label == null) && (backCommand != null)) {
        if (useCommands)
          removeCommand(backCommand);
        backCommand = null;
      } else {
        if (label == null) {
          return;
        }
        if (backCommand == null) {
          backCommand = new Command(label, backType, backPriority);
          if (useCommands)
            addCommand(backCommand);
        }
        else if (!backCommand.getLabel().equals(label)) {
          if (useCommands)
            removeCommand(backCommand);
          backCommand = new Command(label, backType, backPriority);
          if (useCommands)
            addCommand(backCommand);
        }
      }

    }

    // Schedules the soft key bar to be redrawn on the next frame. renderFrame draws it when
    // frameCounter reaches this value.
    softKeyRedrawFrame = (frameCounter + 1);
  }

  public void paint(Graphics g)
  {
    if (g == null)
      return;
    if (backBuffer == null)
      return;
    // While paintBlocked is set, paint draws nothing. renderFrame clears it just before repaint and,
    // outside modes 70 and 71, sets it again afterwards, so paints the system requests between
    // frames leave the screen untouched.
    if (paintBlocked) {
      return;
    }
    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public void renderFrame()
  {
    paintBlocked = false;

    if ((!useCommands) && (frameCounter == softKeyRedrawFrame))
      try {
        drawSoftKeys(graphics);
        softKeyRedrawFrame = (-1);
      } catch (Exception exc) {
      }
    repaint();
    serviceRepaints();

    if ((deviceModel == 70) || (deviceModel == 71))
      try {
        Thread.sleep(20L);
      } catch (Exception exc) {
      }
    if ((deviceModel != 70) && (deviceModel != 71)) {
      paintBlocked = true;
    }
    if (deviceModel / 10 == 5) {
      try {
        Thread.sleep(25L);
      }
      catch (Exception exc) {
      }
    }
    if (deviceModel == 90) {
    }
    if ((deviceModel != 42) && (deviceModel != 43)) {
      Thread.yield();
    }
    frameCounter += 1;
  }

  public void drawSoftKeys(Graphics g)   {
    if ((okCommand == null) && (backCommand == null)) {
      return;
    }
    if ((tiles != null) && (tiles[120] != null)) {
      int y = height;
      g.drawImage(tiles[120], (screenWidth - tiles[120].getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);

      // Integer division truncates toward zero: with softKeyBarHeight 24, (24 - 25) / 2 is 0 and yy becomes
      // y + 4.
      int yy = y + (4 + (softKeyBarHeight - 25) / 2);
      int offset = 6;
      yy += 0;
      if (okCommand != null) {
        drawText(g, okCommand.getLabel(), offset, yy * 240 / 240);
      }
      if (backCommand != null)
        drawText(g, backCommand.getLabel(), scaledWidth - getTextWidth(backCommand.getLabel()) - offset, yy * 240 / 240);
    }
    else
    {
      return;
    }
  }

  public static final int rgb(int r, int g, int b) {
    // Each component is masked to 0-255, so rgb(255, 128, 0) is 0xFF8000.
    return ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
  }

  public void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception exc) {
    }
  }

  // returns the key state and clears the soft key bits
  public final int consumeKeyFlags()  {
    int k = keyState;
    // -2097153 and -4194305 are the complements of bits 21 and 22. The returned value still has
    // those bits, so each soft key press is reported once.
    keyState &= -2097153;
    keyState &= -4194305;
    return k;
  }

  public final void resetInput() {
    keyState = 0;
    pressedKeys = 0;
    heldKeys = 0;
  }

  /**
   * The back buffer is created once at the canvas size current at that time. Later size changes do
   * not resize it.
   */
  public final Graphics getGraphics() {
    if (backBuffer == null) {
      backBuffer = Image.createImage(screenWidth, screenHeight);
    }
    return backBuffer.getGraphics();
  }

  public void resetCodeA()
  {
    codeAMatched = false;
    codeAIndex = 0;
  }

  public void resetCodeB() {
    codeBMatched = false;
    codeBIndex = 0;
  }

  public void resetCodeC() {
    codeCMatched = false;
    codeCIndex = 0;
  }

  public void resetCodeD() {
    codeDMatched = false;
    codeDIndex = 0;
  }

  // tracks progress through each key code sequence, then records the key
  public void keyPressed(int keyCode) {
    // A wrong key restarts the sequence at 0 without being tested as its first element. Once a
    // code matches, its index returns to 0 on the next key while the matched flag stays set until
    // reset.
    if ((!codeAMatched) && (keyCode == codeA[codeAIndex])) {
      if (++codeAIndex == codeA.length)
        codeAMatched = true;
    }
    else {
      codeAIndex = 0;
    }
    if ((!codeBMatched) && (keyCode == codeB[codeBIndex])) {
      if (++codeBIndex == codeB.length)
        codeBMatched = true;
    }
    else {
      codeBIndex = 0;
    }
    if ((!codeCMatched) && (keyCode == codeC[codeCIndex])) {
      if (++codeCIndex == codeC.length)
        codeCMatched = true;
    }
    else {
      codeCIndex = 0;
    }
    if ((!codeDMatched) && (keyCode == codeD[codeDIndex])) {
      if (++codeDIndex == codeD.length)
        codeDMatched = true;
    }
    else {
      codeDIndex = 0;
    }
    if ((!codeEMatched) && (keyCode == codeE[codeEIndex])) {
      if (++codeEIndex == codeE.length)
        codeEMatched = true;
    }
    else {
      codeEIndex = 0;
    }
    handleKey(keyCode, true);
  }

  public void keyReleased(int keyCode) {
    handleKey(keyCode, false);
  }

  private int handleKey(int keyCode, boolean pressed)   {
    // Codes 48 to 57 are the digit keys 0 to 9 and set bits 0 to 9. Code 42 (star) sets bit 10 and
    // code 35 (pound) sets bit 11.
    switch (keyCode)
    {
    case KEY_NUM0:
      if (pressed) {
        keyState |= 1;
      } else {
        keyState &= -2;
      }
      return 0;
    case KEY_STAR:
      if (pressed) {
        keyState |= 1024;
      } else {
        keyState &= -1025;
      }
      return 10;
    case KEY_POUND:
      if (pressed) {
        keyState |= 2048;
      } else {
        keyState &= -2049;
      }
      return 11;
    case KEY_NUM1:
      if (pressed) {
        keyState |= 2;
      } else {
        keyState &= -3;
      }
      return 10;
    case KEY_NUM2:
      if (pressed) {
        keyState |= 4;
      } else {
        keyState &= -5;
      }
      return 2;
    case KEY_NUM3:
      if (pressed) {
        keyState |= 8;
      } else {
        keyState &= -9;
      }
      return 10;
    case KEY_NUM4:
      if (pressed) {
        keyState |= 16;
      } else
        keyState &= -17;
      return 4;
    case KEY_NUM5:
      if (pressed) {
        keyState |= 32;
      } else {
        keyState &= -33;
      }
      return 5;
    case KEY_NUM6:
      if (pressed) {
        keyState |= 64;
      } else {
        keyState &= -65;
      }
      return 6;
    case KEY_NUM7:
      if (pressed) {
        keyState |= 128;
      } else {
        keyState &= -129;
      }
      return 7;
    case KEY_NUM8:
      if (pressed) {
        keyState |= 256;
      } else {
        keyState &= -257;
      }
      return 8;
    case KEY_NUM9:
      if (pressed) {
        keyState |= 512;
      } else {
        keyState &= -513;
      }
      return 9;

    }

    // Soft key codes set bit 21 or 22. Mode 20 also accepts their negated codes.
    if ((!useCommands) && ((keyCode == leftSoftKey) || ((deviceModel == 20) && (keyCode == -leftSoftKey))))
    {
      if (pressed) {
        keyState |= 2097152;
      } else {
        keyState &= -2097153;
      }
      return 21;
    }if ((!useCommands) && ((keyCode == rightSoftKey) || ((deviceModel == 20) && (keyCode == -rightSoftKey))))
    {
      if (pressed) {
        keyState |= 4194304;
      } else {
        keyState &= -4194305;
      }
      return 22;
    }

    // getGameAction throws on some key codes. The action then stays 0 and no bit changes.
    int action = 0;
    try {
      action = getGameAction(keyCode);
    }
    catch (Exception exc) {
    }
    // UP sets bit 17, RIGHT bit 18, DOWN bit 19, LEFT bit 16 and FIRE bit 20.
    switch (action) {
    case UP:
      if (pressed) {
        keyState |= 131072;
      } else {
        keyState &= -131073;
      }
      return 17;
    case RIGHT:
      if (pressed) {
        keyState |= 262144;
      } else {
        keyState &= -262145;
      }
      return 18;
    case DOWN:
      if (pressed) {
        keyState |= 524288;
      } else {
        keyState &= -524289;
      }
      return 19;
    case LEFT:
      if (pressed) {
        keyState |= 65536;
      } else {
        keyState &= -65537;
      }
      return 16;
    case FIRE:
      if (pressed) {
        keyState |= 1048576;
      } else {
        keyState &= -1048577;
      }
      return 20;
    }
    return 0;
  }

  public void commandAction(Command c, Displayable d)   {
    // Command presses set the same bits as the drawn soft keys. Nothing here clears them;
    // consumeKeyFlags does.
    if ((useCommands) && (d == this)) {
      if (c == okCommand) {
        keyState |= 2097152;
      }
      if (c == backCommand)
        keyState |= 4194304;
    }
  }

  // splits text into lines that fit maxWidth; a literal "\n" forces a break
  public String[] wrapText(String text, int maxWidth)
  {
    // Short text without a "\n" skips measuring. With maxWidth 200, text of fewer than 11
    // characters comes back as one line.
    if (text.length() < maxWidth / 20 + 1 && text.indexOf("\\n") < 0) {
      return new String[] { text };
    }
    int pos = 0;
    int textLength = text.length() - 1;
    Vector lines = new Vector(10);

    while (pos <= textLength) {
      StringBuffer line = new StringBuffer();
      int width = 0;
      int cut = 0;
      char c;
      do {
        c = text.charAt(pos);
        // Widths come from the font of graphics, not from the bitmap font that drawText uses.
        width += graphics.getFont().charWidth(c);

        if ((c == '\\') && 
          (text.charAt(pos + 1) == 'n')) {
          c = ' ';
          pos += 2;
          break;
        }

        // The character that overflows is not appended and pos stays on it, so it starts the next
        // line.
        if (width >= maxWidth) {
          break;
        }

        if (c == ' ') {
          cut = line.length();
        }

        line.append(c);
      }
      while (++pos <= textLength);

      String lineText = line.toString();
      if (pos <= textLength) {
        // A line that broke inside a word is cut after its last space, and pos is rewound to the
        // cut word. For example, "ab cd" with cut 2 keeps "ab " and steps pos back 2 to 'c'.
        if ((c != ' ') && (text.charAt(pos - 1) != ' ') && 
          (cut > 0)) {
          lineText = lineText.substring(0, cut + 1);
          pos -= line.length() - cut - 1;
        }
      }

      // A leading space left by the previous break is dropped.
      if ((lineText.length() > 0) && (lineText.charAt(0) == ' ')) {
        lines.addElement(lineText.substring(1, lineText.length()));
      }
      else
        lines.addElement(lineText);
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
