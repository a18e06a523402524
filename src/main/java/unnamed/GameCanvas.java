package unnamed;

import tellevan.DeviceSearcher;
import tellevan.ServerListener;
import tellevan.ServiceClient;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * A single canvas that detects the handset, lays out the screen, loads resources and runs the
 * endless game loop. It also receives media player and command events.
 */
public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {

	//----------------------------------------------------------------------------
	// Device
	//----------------------------------------------------------------------------

	static int counter = 0; // Device model code
	static String platformName; // Specific MIDlet platform
	static int mode;
	static int actionKind;
	static int actionArg;
	static int lastChoice;
	static int focusIndex;
	static int lastTick;
	static boolean paused;
	static boolean aiEnabled;
	static int[] bounds;
	static int[] pendingCells;
	static boolean paused2 = false;
	static boolean gameOver = false;
	static final boolean debugMode;
	static boolean exitRequested;
	static int focusIndex2;
	static int focusSub;
	static final boolean isColorScreen;
	static boolean hasExtraInfo;
	static int frameCounter3;

	//----------------------------------------------------------------------------
	// Font
	//----------------------------------------------------------------------------

	static String extraChars;
	static int[] charWidths;
	static int[] charOffsets;
	static int[] extraCharWidths;
	static int[] extraCharOffsets;

	/**
	 * Each row holds four RGB triples, 12 values in all.
	 */
	final int[][] colorPalette = { {255, 255, 250, 255, 250, 190, 255, 180, 140, 255, 100, 80},
			{180, 255, 180, 140, 230, 140, 90, 180, 90, 40, 120, 40},
			{255, 240, 255, 255, 180, 250, 250, 130, 180, 240, 70, 100},
			{255, 190, 190, 240, 130, 130, 200, 80, 80, 160, 60, 60},
			{180, 180, 255, 140, 140, 220, 90, 90, 170, 40, 40, 100},
			{255, 200, 200, 220, 150, 150, 170, 100, 100, 100, 60, 60},
			{180, 180, 180, 150, 150, 150, 130, 130, 130, 100, 100, 100},
			{246, 62, 17, 16, 248, 44, 19, 208, 238, 222, 8, 235},
			{220, 220, 255, 180, 180, 230, 140, 140, 190, 100, 100, 150} };

	static int colorSet; // Which color set is being used
	static int flashState;
	static int leftSoftKey;
	static int rightSoftKey;
	TextResource config;

	//----------------------------------------------------------------------------
	// Languages
	//----------------------------------------------------------------------------

	static int localeIndex;
	static int itemCount;
	static String[] labels;
	static String[] itemLabels;
	static final String[] buttonLabels;
	static final String[] supportedLocales;
	static final String[] bigFontLocales;
	static boolean mirrored;
	static boolean altLayoutLocale;
	static boolean compactLayout;
	public static String[] menuTexts;
	public static String[] helpTexts;
	public static String[] storyTexts;
	public static String[] aboutTexts;
	public static String[] creditTexts;
	public static int menuTop;
	public static int visibleRows;
	public static int menuSpacing;
	public static int buttonState;

	//----------------------------------------------------------------------------
	// Image/Sprite
	//----------------------------------------------------------------------------

	static boolean offscreenReady;
	static Image bgImage;
	static Graphics offscreenGraphics;
	static int[] lightPalette;
	static int lastFrame;
	static int lastState;
	static byte[][] leftLevels;
	static int[] borderPalette;
	static byte[][] borderPixels;
	static int[] barColors;
	static int phase;
	static int highlight;
	static byte[][] shadeDataRandom;
	static final int barHeight;
	static int[] valueSlots;
	static Image iconImage;
	static Image cursorImage;
	static Image logoImage;
	static Image cursorGradientImage;
	static int fadeCounter;
	static RecordStore recordStore;

	final int[] maxOptions = {3, 3, 3, 3, 3, 3, 3, 3};
	final int[] modOptions = {2, 2, 2, 2, 2, 2, 2, 2};
	/**
	 * All-ones masks of 8, 16, 24 and 32 bits.
	 */
	final int[] keyValues = {255, 65535, 16777215, -1};
	final int[] keyShifts = {2, 3, 0, 1};

	//----------------------------------------------------------------------------
	// Screen
	//----------------------------------------------------------------------------

	static int frameCount;
	static long startTime;
	static long lastMillis;
	static int bannerY;
	static boolean isLoading;
	static int canvasWidth;
	static int canvasHeight;
	static int viewHeight;
	static int screenWidth;
	static int screenHeight;
	static int offsetTop;
	static int menuCursor;
	static int centerX;
	static int baseY;
	static int drawOffsetX;
	static int drawOffsetY;
	static boolean smallScreen;
	static boolean isGameOver;
	static String[] strings;

	/** Graphics for double buffering */
	public Graphics graphics;
	public Image[] images = new Image[151];
	public Image[] imageCacheAlpha = new Image[151];
	public Image[] bgImages = new Image[4];
	public Image[] iconImages = new Image[16];
	public Player[] players = new Player[19];
	public int gamePhase = 1;
	public int musicId = -1;
	public int ambientId = -1;
	public int volume = 50;
	static int soundState;
	public int sfxStatus = 1;
	public long areaMoveTime;
	public int heldKeys = 0;
	public int pressedKeys = 0;
	public Font font;
	public Vector bidi = new Vector();
	public Random random;
	public int menuSelection;
	public int menuItemCount;
	public int screenId = 0;
	public int level;
	public int mapType;
	public int score;
	public int goalScore;
	public int difficultyLevel;
	public int runState;

	//----------------------------------------------------------------------------
	// Game state
	//----------------------------------------------------------------------------

	public int[] bombCol = new int[16];
	public int[] bombRow = new int[16];
	public int[] bombTimer = new int[16];
	public int cursorX;
	public int cursorY;
	public int[] bombX = new int[4];
	public int[] bombY = new int[4];
	public int bombsOwned;
	public int heroX;
	public int heroY;
	public int[] nextX = new int[5];
	public int[] nextY = new int[5];
	public int[] actorState = new int[5];
	public int[] actorDir = new int[5];
	public int[] actorTimer = new int[5];
	public int[] actorCounter = new int[5];
	public int[] dropItemX = new int[5];
	public int[] dropItemY = new int[5];
	public int frameCounter2;
	public boolean levelCleared;

	/**
	 * 143 cells, 13 per row by 11 rows, matching boardData and the other per-cell arrays. The
	 * outer ring is all 512; row 1 reads 512, 1, 1, 0 … 0, 1, 1, 512.
	 */
	final int[] initialCellFlags = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 512, 512, 1, 512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512,
			512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512, 512, 0, 512,
			0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512, 512, 1, 512, 0, 512, 0,
			512, 0, 512, 0, 512, 1, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 512, 512, 512, 512, 512, 512, 512, 512,
			512, 512, 512, 512, 512, 512};
	final int[] themeGroups = {2, 2, 2, 1, 1, 0, 0, 0};
	public int[] boardData = new int[143];
	public int[] tileDust = new int[143];
	public int[] cellItems;
	public int[] cellTimers;
	public int[] gridWidth = new int[143];
	final int[] windX = {-700, -700, -700, -1000, -700, -700, -1000, -1000};
	final int[] windY = {-5000, -5000, -5000, -5000, -5000, -3000, -7000, -5000};
	final int[] windAmount = {-300, -100, 0, -500, 0, 500, -300, 200};
	final int[] windThruX = {50, 50, 250, 50, 50, 50, 50, 50};
	final int[] windDuration = {1200, 1200, 1200, 1200, 3000, 2000, 1200, 1200};
	/**
	 * The per-level tables (type, count, theme) each have 30 entries and must stay the same
	 * length.
	 */
	final int[] levelEnemyType = {1, 2, 11, 3, 2, 1, 4, 9, 5, 1, 11, 3, 2, 5, 1, 2, 11, 9, 1, 10, 2, 3, 5, 1, 2, 9, 4, 2, 10, 1};
	final int[] levelEnemyCount = {3, 4, 5, 3, 4, 5, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 4, 5, 3, 4, 5, 3, 4, 5};
	/**
	 * Values run 0–7, matching the eight entries of themeGroups and the wind tables.
	 */
	final int[] levelTheme = {0, 0, 1, 1, 1, 4, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7};
	public int[] itemTypes;
	public int failCount;
	public int[] counters;
	public int[] ghostTypes = new int[3];

	//----------------------------------------------------------------------------
	// Players
	//----------------------------------------------------------------------------

	public int[] itemCell = new int[4];
	public int[] menuSemaphore = new int[4];
	public int[] loseCount = new int[4];
	public int[] dirtyLevel = new int[4];
	public boolean[] dropItemAlive = new boolean[4];
	public int[] upsetTime = new int[4];
	public int[] sugarTime = new int[4];
	public int[] idNo = new int[4];
	public int[] gemMergeLevel = new int[4];
	public boolean[] sugary = new boolean[4];
	public int[] defaultItemX = new int[4];
	public int[] defaultItemY = new int[4];
	public int[] lastKey1 = new int[4];
	public int[] lastKey2 = new int[4];
	public int[] currentState = new int[4];
	public int activePlayers;
	public int winner;
	public int roundTime;
	public int[] reloadCount = new int[4];
	public int bossState;
	public int bossTimer;
	public int bossX;
	public int bossY;
	public int[] hp = new int[4];
	public int[] enemyCount = new int[4];
	public int[] itemCheckId = new int[4];
	public int playerTiles;

	//----------------------------------------------------------------------------
	// Commands and cheats
	//----------------------------------------------------------------------------

	static boolean soundKey;
	static Command okCommand;
	static Command backCommand;
	static int commandIndex;
	static int lastCommand;
	private static Image buttonImage;
	int scrollX;
	int scrollY;
	int scrollStep;
	// Key sequences "#**#1" to "#**#5"
	static final int[] cheatCode1;
	static final int[] cheatCode2;
	static final int[] cheatCode3;
	static final int[] cheatCode4;
	static final int[] cheatCode5;
	static int cheatProgress1;
	static int cheatProgress2;
	static int cheatProgress3;
	static int cheatProgress4;
	static int cheatProgress5;
	static boolean cheat1Active;
	static boolean cheat2Active;
	static boolean cheat3Active;
	static boolean cheat4Active;
	static boolean cheat5Active;
	static boolean nameEntryActive;
	static boolean codeEntryActive;
	static int nameLength;
	static int nameIndex;
	static String[] fxNames;
	static String[] fxDescs;
	static String enteredName;
	static final String[] imageMimeTypes;
	static Image backdropImage;

	//----------------------------------------------------------------------------
	// Bluetooth
	//----------------------------------------------------------------------------

	static boolean bluetoothActive;
	static DeviceSearcher btManager;
	static ServerListener sceneLoader;
	static ServiceClient audioPlayer;
	static long elapsedTime;
	static Vector pendingEvents;
	static Vector foundServices;
	static Vector foundNames;
	static Vector bufferedMessages;
	static int selectedDeviceIndex;
	static Image overlayImage;
	static int hostAttempts;

	static {
		debugMode = true;
		exitRequested = true;
		focusIndex2 = -1;
		focusSub = -1;
		// Evaluated when the class loads, before runGameLoop assigns counter, so it compares the
		// initial counter value of 0.
		isColorScreen = counter == 16;
		hasExtraInfo = true;
		frameCounter3 = 0;
		"abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
				.length();
		"abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
				.length();
		colorSet = 0;
		// Height reserved at the bottom when isColorScreen is false: 24, so viewHeight is 24
		// pixels short of the canvas.
		flashState = !isColorScreen ? 24 : 0;
		localeIndex = 0;
		// These four locales are written right to left. They are also the first four entries of
		// supportedLocales.
		buttonLabels = new String[] { "ar-AR", "he-HE", "fa-FA", "ur-UR" };
		supportedLocales = new String[] { "ar-AR", "he-HE", "fa-FA", "ur-UR", "bg-BG", "vi-VI", "th-TH", "hi-HI", "ru-RU", "uk-UK",
				"zh-CN", "zh-TW" };
		bigFontLocales = new String[] { "ar-AR", "he-HE", "fa-FA", "ur-UR", "bg-BG", "vi-VI", "th-TH", "hi-HI", "ru-RU", "uk-UK",
				"zh-CN", "zh-TW" };
		offscreenReady = false;
		lightPalette = new int[] { packRgb(84, 84, 84), packRgb(84, 84, 84), packRgb(84, 84, 84), packRgb(255, 255, 255),
				packRgb(40, 40, 150), packRgb(255, 153, 0) };
		borderPalette = new int[] { packRgb(255, 255, 255), packRgb(255, 153, 0) };
		barColors = new int[] { packRgb(255, 255, 255), packRgb(255, 255, 255), packRgb(255, 255, 255), packRgb(255, 153, 0) };
		// With debugMode true this is 20 + 22 = 42 progress steps.
		barHeight = (debugMode ? 20 : 30) + 22;
		valueSlots = new int[20];
		fadeCounter = -1;
		startTime = 0L;
		lastMillis = 0L;
		bannerY = 0;
		isLoading = false;
		isGameOver = false;
		soundState = 0;
		soundKey = true;
		okCommand = null;
		backCommand = null;
		lastCommand = -1;
		// Codes are the Canvas key constants KEY_POUND (35), KEY_STAR (42) and KEY_NUM1 to
		// KEY_NUM5 (49 to 53).
		cheatCode1 = new int[] { 35, 42, 42, 35, 49 };
		cheatCode2 = new int[] { 35, 42, 42, 35, 50 };
		cheatCode3 = new int[] { 35, 42, 42, 35, 51 };
		cheatCode4 = new int[] { 35, 42, 42, 35, 52 };
		cheatCode5 = new int[] { 35, 42, 42, 35, 53 };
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
		imageMimeTypes = new String[] { "image/gif", "image/png", "image/jpeg", "image/bmp" };
		backdropImage = null;
		pendingEvents = new Vector(10);
		foundServices = new Vector(10);
		foundNames = new Vector(10);
		bufferedMessages = new Vector(10);
		overlayImage = null;
		hostAttempts = 0;
	}

	//------------------- MIDP methods ---------------------------
	public final void runGameLoop() {
		platformName = System.getProperty("microedition.platform");
		// A missing property becomes the empty string so the indexOf tests below cannot fail on
		// null. Upper-casing makes the name match case-insensitive.
		if (platformName == null) platformName = ""; else platformName = platformName.toUpperCase();
		canvasWidth = ((Displayable) this).getWidth();
		canvasHeight = ((Canvas) this).getHeight();
		// Example: a 320-high canvas with flashState 24 leaves 296.
		viewHeight = canvasHeight - (flashState + 0);

		// Identify the handset model
		if (platformName.indexOf("S700") != -1) {
			counter = 72;
		} else if (platformName.indexOf("K700") != -1) {
			counter = 71;
		} else if (platformName.indexOf("V800") != -1) {
			counter = 73;
		} else if (platformName.indexOf("X70") != -1) {
			counter = 100;
		} else if (canvasHeight == 297) {
			counter = 32;
		} else {
			counter = 62;
		}

		try {
			Thread.sleep(100);
		} catch (Exception e) {}

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Model codes are grouped by tens, and counter / 10 picks the group (71 gives 7). Group 4
		// keeps the small font.
		if (font.getHeight() < 14 && counter / 10 != 4) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			if (font.getHeight() < 14) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		}
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		graphics = getBufferGraphics();
		graphics.setFont(font);

		// The 240/240 scale leaves the size equal to the canvas size.
		screenWidth = (canvasWidth * 240) / 240;
		screenHeight = (canvasHeight * 240) / 240;

		// Centres a 240-pixel-wide area; a 320-wide screen gives (320 - 240) / 2 = 40.
		menuCursor = screenWidth > 240 ? (screenWidth - 240) / 2 : 0;
		// Example: height 320 with flashState 0 gives (320 - 252) / 3 = 22.
		offsetTop = (screenHeight > 240 + flashState + 12) ? (screenHeight - 240 - flashState - 12) / 3 : 0;
		centerX = menuCursor;
		baseY = (screenHeight > 240 + flashState) ? (screenHeight - 240 - flashState) / 2 : 0;
		baseY = 48;
		// Only canvases 140 to 145 pixels high get the extra 8 pixels (baseY 56).
		if (canvasHeight >= 140 && canvasHeight < 146) baseY = baseY + 8;

		drawOffsetX = 20 + menuCursor + 0;
		// With baseY 48 this is 108.
		drawOffsetY = 60 + baseY;

		smallScreen = screenHeight < 270;

		// Soft key codes
		if (counter / 10 == 2 || counter / 10 == 13) { leftSoftKey = -21; rightSoftKey = -22; } else
			if (counter / 10 == 5) { leftSoftKey = -7; rightSoftKey = -6; } else
				if (counter / 10 == 6) { leftSoftKey = -6; rightSoftKey = -7; } else
					if (counter / 10 == 9) { leftSoftKey = -21; rightSoftKey = -22; } else { leftSoftKey = -6; rightSoftKey = -7; }

		try {
			logoImage = Image.createImage("/siemens.png");
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			graphics.drawImage(logoImage, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			waitFrame();
			try { Thread.sleep(1000); } catch (Exception e) {}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The command listener is registered only on color screens.
		if (isColorScreen) {
			((Displayable) this).setCommandListener(this);
		}

		if (screenHeight < 275) {
			visibleRows = 3;
		} else if (screenHeight < 298) {
			visibleRows = 4;
		} else if (screenHeight < 316) {
			visibleRows = 5;
		} else if (canvasHeight > 158 && canvasHeight < 170) {
			visibleRows = 5;
		} else {
			visibleRows = 6;
		}

		// Per-model overrides replace the height-based row count chosen above.
		if (counter == 20) {
			visibleRows = 4;
			buttonState = 28;
		} else if (counter == 33) {
			if (visibleRows == 6) visibleRows = 5;
			buttonState = 26;
		} else if (counter == 70) {
			visibleRows = 4;
			buttonState = 30;
		} else if (counter == 21) {
			visibleRows = 4;
			buttonState = 26;
		} else if (counter == 16) {
			visibleRows = 4;
			buttonState = 26;
		} else if (counter == 44 || counter == 120) {
			visibleRows = 4;
			buttonState = 24;
		} else if (counter / 10 == 4) {
			visibleRows = 5;
			buttonState = 18;
		} else if (counter == 110) {
			visibleRows = 4;
			buttonState = 24;
		} else if (canvasHeight < 172) {
			visibleRows = 4;
			buttonState = 28;
		} else {
			buttonState = 20;
		}

		random = new Random();
		isFirstRun();
		try {
			Thread.sleep(100);
		} catch (Exception e) {}

		switchScreen(1);
		while (true) {
			int heldKeysTmp = takeKeyFlags();
			// Keys that are down now but were not down on the previous tick
			pressedKeys = (heldKeys ^ 0x7fffffff) & heldKeysTmp;
			// Must be stored after pressedKeys is computed, because the edge test compares against
			// the previous tick. Example: held 0b0101, now 0b0110, pressed 0b0010.
			heldKeys = heldKeysTmp;
			try {
				tick();
				// Cleared only when tick returns normally. An exception from one tick is swallowed
				// and the endless loop goes on to the next.
				pressedKeys = 0;
			} catch (Exception e) {}
		}
	}

	public final Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {}
		return image;
	}

	public final void loadBackground(int index) {
		// The old backgrounds are dropped and collected before the new set is decoded, so both
		// sets never sit in memory at once.
		for (int i = 0; i < 4; ++i) bgImages[i] = null;
		System.gc();
		loadImages(bgImages, new StringBuffer().append("/bg").append(index).append(".bin").toString(), false);
	}

	/**
	 * Initializes a set of images from a binary resource. Individual image
	 * entries which fail to load are left null.
	 *
	 * @param targetArray image array to be initialized
	 * @param path path of the image binary
	 * @param showProgressBar animate a progress bar
	 */
	public final void loadImages(Image[] targetArray, String path, boolean showProgressBar) {
		int nImages;
		if (targetArray != null) {
			// Clearing before the read means any entry that fails to load ends up null rather than
			// stale.
			for (int i = 0; i < targetArray.length; ++i) targetArray[i] = null;
			System.gc();
		}

		if (showProgressBar) for (int i = 0; i < barHeight; ++i) drawTransition(i);

		DataInputStream in = null;

		try {
			in = new DataInputStream(getClass().getResourceAsStream(path));

			// Read number of images
			nImages = in.readInt();

			// Each entry is an int byte length followed by that many bytes. The bytes are read
			// before the image is built, so a bad image or an index past the array end still
			// consumes its data and later entries stay aligned; that entry is just left null.
			for (int i = 0; i < nImages; ++i) {

				try {
					// Read length of next image, then its data
					byte[] iData = new byte[in.readInt()];
					in.readFully(iData);

					targetArray[i] = Image.createImage(iData, 0, iData.length);
					// Mirrored copies of some sprites
					if (targetArray == images) {
						switch (i) {
						case 4: case 5: case 6: case 19: case 20: case 21: case 34: case 35: case 36: case 49: case 50: case 51: {
							// Mirrored copies exist only for slots 4–6, 19–21, 34–36 and 49–51
							// (groups 15 apart), and only when loading into images. Other slots of
							// imageCacheAlpha stay as they were.
							imageCacheAlpha[i] = Image.createImage(targetArray[i], 0, 0, targetArray[i].getWidth(), targetArray[i].getHeight(), Sprite.TRANS_MIRROR);
							break;
						}
						}
					}
				} catch (Exception e) {}
				try {
					// Draw the loading bar
					if (showProgressBar) if (i > barHeight) drawTransition(i);
				} catch (Exception e) {}
			}

		} catch (Exception e) {
		}

		// Close the input stream
		try {
			// Close errors are swallowed. A missing resource therefore just leaves the array all
			// null.
			in.close();
		} catch (Exception e) {
		}
	}

	public final void loadFontsAndText() {
		boolean hasCzech = false;

		for (int i = 0; i < itemCount; ++i) {
			// Czech glyphs and text are loaded only when a "cz" label is present.
			if (labels[i].equals("cz")) hasCzech = true;
		}
		loadImage("/font.png");
		if (hasCzech) loadImage("/f__cz.png");

		// Width of each character in font
		charWidths = new int[] { 5, 5, 5, 5, 4, 4, 5, 5, 2, 5, 5, 4, 7, 6, 5, 5, 5, 5, 5, 4, 5, 5, 8, 5, 6, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5,
				5, 4, 5, 5, 5, 5, 4, 5, 5, 5, 5, 4, 5, 5, 6, 6, 2, 2, 2, 2, 2, 5, 9, 8 };
		charOffsets = new int[charWidths.length];
		int offsetCounter = 0;
		// Offsets are running sums of the widths: widths 5, 5, 5 give offsets 0, 5, 10.
		for (int i = 0; i < charWidths.length; ++i) {
			charOffsets[i] = offsetCounter;
			offsetCounter += charWidths[i];
		}

		if (hasCzech) {
			try {
				config = new TextResource("text__cz.txt");
			} catch (Exception e) {}
			extraChars = config.getLines("chars")[0];
			extraChars.length();
			// Only the extra character string is kept; the parsed text is released before the
			// width tables are built.
			config.sections.clear();
			config = null;
			System.gc();

			int extraOffset = 0;
			// One width per extra character. The offsets are built by the same running sum as the
			// main font.
			extraCharWidths = new int[] { 5, 5, 5, 5, 5, 2, 6, 5, 5, 5, 6, 5, 5, 6, 5 };
			extraCharOffsets = new int[extraCharWidths.length];
			for (int i = 0; i < extraCharWidths.length; ++i) {
				extraCharOffsets[i] = extraOffset;
				extraOffset += extraCharWidths[i];
			}
		}
	}

	public final void loadSettings() {
		// Load game records
		openRecords();

		goalScore = loadInt(1);
		gamePhase = loadInt(2);
		sfxStatus = loadInt(13);

		itemTypes = loadIntArray(10, 3);
		ghostTypes = loadIntArray(12, 3);
		counters = loadIntArray(11, 3);
		failCount = loadInt(17);

		// Records are opened once for the whole batch of reads and closed after the last one.
		closeRecords();
	}
}
