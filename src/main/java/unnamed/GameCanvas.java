/*
 * Runs a grid bomb game on a MIDP canvas. runGameLoop measures the screen, picks settings for each
 * handset and then calls tick forever; tick dispatches on gameState to update and draw one screen
 * per frame, and switchScreen does the entry work for each state. All drawing goes to an offscreen
 * buffer through graphics, and waitFrame shows it with repaint and paint. The board is a 13 by 11
 * grid of flag bits: boardCells persists, movePlayer copies it into tileMap on every call before
 * bombs, fire and movement are applied, and the computer players plan on further copies
 * (cellFlags, threatMap). Settings and progress are stored as four-byte integer records in one
 * record store, sound uses cached MIDI players, and a linked two-device mode exchanges eight-byte
 * packets through the Bluetooth helper classes.
 */
package unnamed;

import tellevan.DeviceSearcher;
import tellevan.PeerConnection;
import tellevan.ServerListener;
import tellevan.ServiceClient;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {

	//----------------------------------------------------------------------------
	// Device
	//----------------------------------------------------------------------------

	static int deviceModel = 0; // Device model code
	/**
	 * Upper-cased value of the microedition.platform property, or an empty string when the
	 * property is missing. runGameLoop matches substrings of it to choose deviceModel.
	 */
	static String platformName; // Specific MIDlet platform
	/**
	 * Link role. 0 when this device hosts (startServer) and 1 when it searches and joins
	 * (startSearch); exchangeSeed, isConnected and sendPlayerData branch on it.
	 */
	static int mode;
	/**
	 * Kind of the last packet decoded by receivePacket. The senders use 0 for keys, 1 for a
	 * pause-menu signal, 2 for a chat index and 3 for the seed or arena.
	 */
	static int actionKind;
	/**
	 * Argument of the last decoded packet. For kind 0 it is the sender's keyMask, for kind 1 a
	 * pause action (2 open, 3 resume, 4 quit), for kind 2 the chat index and for kind 3 the seed
	 * or arena.
	 */
	static int actionArg;
	/**
	 * Chat caption currently shown, drawn by drawCaption as gameStrings[120 + chatShown] while
	 * chatTimer is not negative.
	 */
	static int chatShown;
	/**
	 * Frames left for the chat caption. It starts at 15 when a chat packet arrives, state 14
	 * lowers it by one each frame, and -1 hides the caption.
	 */
	static int chatTimer;
	static int chatToSend;
	/**
	 * Set by key code 10 or -10 in keyPressed, so that the next digit key becomes a chat message
	 * instead of a key press. Any other key clears it.
	 */
	static boolean chatArmed;
	/**
	 * True for a two-device match. It makes movePlayer take its keys from the input argument,
	 * makes state 14 exchange packets every frame, and switches the result screens to their linked
	 * layouts.
	 */
	static boolean linkedGame;
	/**
	 * Role of each of the four player slots, written only by setPlayerSlots. startLevel,
	 * drawSprites, sendToAll and several result states index it, so setPlayerSlots has to run
	 * before a battle or link screen is reached.
	 */
	static int[] playerSlots;
	/**
	 * Keys applied to each slot this frame in a linked match: keyMask for the slot played here and
	 * the decoded packet argument for the remote slot. Allocated on the first linked frame of
	 * state 14.
	 */
	static int[] slotKeys;
	/**
	 * Read only by playSound, where on deviceModel 12 it mutes several further tracks.
	 */
	static boolean
		paused2 = false;
	/**
	 * When true, showNotify in a few loading and dying states sets suspendState to 1, which makes
	 * the next playPlayer call return without playing.
	 */
	static boolean skipSoundOnResume = false;
	/**
	 * Fixed to true in the static block. It makes introSteps 42 rather than 52 and makes
	 * replacePixels use the shared noiseTable instead of a random value per pixel.
	 */
	static final boolean debugMode;
	/**
	 * Cleared when the right soft key bit is read during drawTransition; after that every
	 * remaining intro step skips straight to the loading bar.
	 */
	static boolean introRunning;
	/**
	 * Screen position where drawSelector last drew the cursor, or -1 when nothing is drawn yet.
	 * drawSelector uses it to erase the old cursor before drawing the new one; switchScreen resets
	 * it.
	 */
	static int selectorX;
	static int selectorY;
	/**
	 * When true, soft keys are real LCDUI Commands and commandAction sets the soft key bits. When
	 * false, drawCommandBar paints the labels and mapKeyState maps the raw soft key codes to the
	 * same bits.
	 */
	static final boolean isColorScreen;
	/**
	 * Gates setVolume and the extra volume line added to the help text in loadTexts.
	 */
	static boolean volumeKeysEnabled;
	/**
	 * While non-zero, drawIndexedImage takes sprites of this.images from mirroredImages. Callers
	 * set it to 1 around a single draw and back to 0 right after.
	 */
	static int drawMirrored;

	//----------------------------------------------------------------------------
	// Font
	//----------------------------------------------------------------------------

	static String extraChars;
	/**
	 * Pixel widths of the glyphs of a strip font. charOffsets holds their running sums, so glyph i
	 * starts at charOffsets[i]; for widths 5, 5, 4 the offsets are 0, 5 and 10.
	 */
	static int[] charWidths;
	static int[] charOffsets;
	/**
	 * Widths and running offsets of the extra glyph strip, built the same way as charWidths and
	 * charOffsets.
	 */
	static int[] extraCharWidths;
	static int[] extraCharOffsets;

	/**
	 * One row per text style. Each row holds four RGB triples that drawOutlinedText paints as
	 * horizontal bands from top to bottom; colorSet picks the row, and drawTextWithStyle sets it
	 * for one call.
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
	/**
	 * Height kept free at the bottom for the soft key bar. viewHeight is the canvas height minus
	 * this, and drawCommandBar places its labels below viewHeight.
	 */
	static int commandBarHeight;
	/**
	 * Raw key codes of the two soft keys, chosen per handset group in runGameLoop. keyPressed
	 * compares with them to remap labels, and mapKeyState turns them into key bits when native
	 * commands are off.
	 */
	static int leftSoftKey;
	static int rightSoftKey;
	/**
	 * Text resource being parsed. Each loader clears its section keys and drops the reference once
	 * it has taken what it needs, so the parsed file does not stay in memory.
	 */
	IniResource config;

	//----------------------------------------------------------------------------
	// Languages
	//----------------------------------------------------------------------------

	/** Language index
	 */
	static int
		localeIndex;
	/**
	 * Number of entries in labels; loadLocale sets it to 1, so the language menu and the "cz" scan
	 * see a single entry.
	 */
	static int itemCount;
	/**
	 * Locale codes, one per language entry. labels[0] is the device locale or "en", and loadTexts
	 * builds the file name from it.
	 */
	static String[] labels;
	/**
	 * The same array object as labels, used by the language menu.
	 */
	static String[] itemLabels;
	/** Locales whose text is drawn mirrored
	 */
	static final String[] mirroredLocales;
	/**
	 * Locales that set altLayoutLocale. With it, drawTextChars draws whole strings in one call,
	 * getTextWidth uses the font's string width, and drawTextWithStyle turns style 4 into style 8.
	 */
	static final String[] supportedLocales;
	/**
	 * Locales that set compactLayout. loadLocale then switches to the medium system font and loads
	 * the texts again, so wrapping uses the new character widths.
	 */
	static final String[] bigFontLocales;
	/**
	 * Set by loadLocale. While true, the text, number, image and selector helpers reflect x about
	 * the screen width before drawing.
	 */
	static boolean mirrored;
	static boolean altLayoutLocale;
	/**
	 * Set for big-font locales. It draws a thinner outline in drawOutlinedText, moves a few rows
	 * and lifts the soft key labels by a pixel.
	 */
	static boolean compactLayout;
	/**
	 * Text pages wrapped to the canvas width by loadTexts. helpLines and aboutLines feed the
	 * scrolling pages of states 5 and 6; the others are single pages.
	 */
	public static String[]
		helpLines,
		aboutLines,
		creditLines,
		controlLines,
		creditLines2;
	/**
	 * Index of the first visible line of the scrolling page. States 5 and 6 keep it in 0..cellSize
	 * - visibleRows.
	 */
	public static int menuCols;
	/**
	 * Number of text lines shown at once on a scrolling page, chosen from the screen height in
	 * runGameLoop (3 to 6).
	 */
	public static int visibleRows;
	/**
	 * Total number of lines of the page being shown, set by switchScreen from helpLines or
	 * aboutLines.
	 */
	public static int cellSize;
	/**
	 * Pixel spacing between lines on a scrolling page, chosen per handset in runGameLoop; drawPage
	 * places line n at 146 + n * buttonState.
	 */
	public static int buttonState;

	//----------------------------------------------------------------------------
	// Image/Sprite
	//----------------------------------------------------------------------------

	static boolean introShown;
	/**
	 * Offscreen strip that caches the static HUD labels and icons. It is reallocated whenever its
	 * height does not match the layout being drawn, so only the changing numbers are drawn each
	 * frame.
	 */
	static Image bgImage;
	/**
	 * Graphics of bgImage, taken again each time the cache is rebuilt.
	 */
	static Graphics offscreenGraphics;
	/**
	 * Palette for the intro logo grid. drawPixelGrid draws indexes 0..2 only on the first step
	 * (allColors) and indexes 3..5 on every step, after which the cell is erased.
	 */
	static int[] lightPalette;
	/**
	 * Width and height of logoMap, read as the first two bytes of /lm.bin.
	 */
	static int logoCols;
	static int logoRows;
	/**
	 * Palette indexes for the intro logo, one byte per dot. replacePixels turns 0, 1 and 2 into 3,
	 * 4 and 5 over the intro, and drawPixelGrid draws those and sets them to -1.
	 */
	static byte[][] logoMap;
	static int[]
		borderPalette;
	/**
	 * Border dot map of 5 rows by 88 columns, created all zero in state 1, so replacePixels
	 * gradually turns it into colour 1.
	 */
	static byte[][] borderPixels;
	/**
	 * Colours for urlMap. With four entries, indexes 2 and 3 are drawn on every step and then
	 * erased from the map.
	 */
	static int[] barColors;
	/**
	 * Width and height of urlMap, read from the first two bytes of /url.bin.
	 */
	static int urlCols;
	static int urlRows;
	/**
	 * Palette indexes for the second intro text map; replacePixels turns 0 into 2 and 1 into 3.
	 */
	static byte[][] urlMap;
	/** Length of each intro phase in steps
	 */
	final static int
		introSteps;
	/** Noise values used by replacePixels in debug mode
	 */
	static	int[]		noiseTable;
	/**
	 * Icon revealed by the sweeping cursor in the second intro phase, loaded from /h.png in state
	 * 1 and released once loading ends.
	 */
	static Image
		iconImage;
	/**
	 * Cursor image that sweeps across the icon during the second intro phase.
	 */
	static Image cursorImage;
	/**
	 * Splash image shown for one second when the game starts; if loading fails the stack trace is
	 * printed and the splash is skipped.
	 */
	static Image logoImage;
	/** Image of loading screen
	 */
	static Image
		loadingImage;
	/**
	 * Fill width of the loading bar at its last draw. -1 forces the first draw, and later steps
	 * redraw only when the computed width changes.
	 */
	static int loadBarWidth;
	/**
	 * Store opened by openRecords and closed by closeRecords around each group of reads or writes;
	 * the record helpers use it between those calls.
	 */
	static RecordStore recordStore;

	/**
	 * Indexed by personalities[unit - 1]: the search depth for scoreCell and countReachable.
	 */
	final int[] searchDepth = {3, 3, 3, 3, 3, 3, 3, 3};
	/**
	 * Indexed by personality: the number of steps encodePathScore looks ahead in
	 * chooseBestDirection. It indexes worstPathScores, so it must stay in 0..3.
	 */
	final int[] pathDepth = {2, 2, 2, 2, 2, 2, 2, 2};
	/**
	 * Packed score of a path that is deadly at every step, for each look-ahead depth: one 255 byte
	 * per step, so 255 for depth 1, 65535 for 2 and 16777215 for 3; index 3 is -1, all bits set.
	 */
	final int[] worstPathScores = {255, 65535, 16777215, -1};
	// Opposite direction for each direction index (up, left, down, right)
	final int[] oppositeDirection = {2, 3, 0, 1};

	//----------------------------------------------------------------------------
	// Screen
	//----------------------------------------------------------------------------

	static int frameCounter;
	/**
	 * Start time of the current tick and of the previous frame. tick sleeps so that two frames
	 * start at least 80 ms apart.
	 */
	static long startTime;
	static long lastMillis;
	/**
	 * 0 while the canvas is visible. hideNotify sets 100, showNotify returns it to 0 or 1, and -10
	 * switches both handlers off.
	 */
	static int suspendState;
	/**
	 * Set when the app is hidden in a state that cannot open the pause menu at once. States 14, 21
	 * and 28 open it on their next frame, and switchScreen(22) clears it.
	 */
	static boolean pauseRequested;
	/**
	 * Canvas size, read once in runGameLoop and not refreshed afterwards.
	 */
	static int canvasWidth;
	static int canvasHeight;
	/**
	 * Canvas height minus commandBarHeight. The hand-drawn soft key bar starts at this y, and
	 * fillRectClipped never fills below it.
	 */
	static int viewHeight;
	/**
	 * Equal to the canvas size, because the 240 / 240 scale factor is 1; the layout code keeps
	 * that factor throughout.
	 */
	static int screenWidth;
	static int screenHeight;
	/**
	 * Extra top padding on tall screens, a third of the height left after 240 pixels, the bar and
	 * 12 pixels.
	 */
	static int offsetTop;
	/**
	 * Left padding that centres the 240-pixel-wide layout on wider screens.
	 */
	static int marginX;
	/**
	 * Copy of marginX used as the left edge of the HUD.
	 */
	static int centerX;
	/**
	 * Vertical origin of the board layout; runGameLoop sets it to 48, or 56 for canvas heights 140
	 * to 145.
	 */
	static int baseY;
	/**
	 * Screen position of board cell (1,1). Sprites subtract 18 from their pixel position and add
	 * this offset, because pixel coordinates count cell 0 from the grid's edge.
	 */
	static int drawOffsetX;
	static int drawOffsetY;
	/**
	 * True below 270 pixels of height; several menus then use tighter row spacing.
	 */
	static boolean smallScreen;
	/**
	 * Toggled by the first key sequence. While true, eatPellets ignores contact with an enemy
	 * instead of starting the death state.
	 */
	static boolean invincible;
	/**
	 * Strings of the game section of the text file; almost every screen indexes it directly, so
	 * the section must hold every index used here.
	 */
	static String[] gameStrings;

	/** Graphics for double buffering */
	/** Graphics object
	 */
	public Graphics
		graphics;
	/**
	 * The 151 sprites read from /all.bin by loadImages. Draw code uses fixed indexes, for example
	 * 76..85 for digits, 63 and 64 for the selector and 100 onward for item icons.
	 */
	public Image[] images = new Image[151];
	/**
	 * Horizontally mirrored copies of the sideways walking frames, used when a player faces right.
	 */
	public Image[] mirroredImages = new Image[151];
	/**
	 * Up to four arena images from /bg<arena>.bin, replaced on each level or round. The result and
	 * exit screens reuse the same slots for their pictures.
	 */
	public Image[] bgImages = new Image[4];
	/**
	 * Its slots are never drawn as images: drawIndexedImage and getImageWidth map index n of this
	 * array to the styled text gameStrings[45 + n].
	 */
	public Image[] iconImages = new Image[16];
	/**
	 * One cached Player per track id, created from "/<id>.mid" on first use by loadPlayer and
	 * released by releasePlayer on some handsets.
	 */
	public Player[] players = new Player[19];
	/**
	 * Sound setting. 0 is off; for tracks outside playSound's always-play list, 2 drops slot 2
	 * sounds and 3 drops slot 1 music. Missing record 2 loads as 2, or 3 on deviceModel 100.
	 */
	public int soundMode = 1;
	/**
	 * Track last started as looping music in slot 1; stopSlot(2) releases it.
	 */
	public int soundSlotCurrent = -1;
	/**
	 * Track last started as a one-shot in slot 2; stopSlot(3) releases it.
	 */
	public int soundSlotOther = -1;
	/**
	 * Volume level from 10 to 100, changed in steps of 15 by keys 7 and 9 in tick.
	 */
	public int volume = 50;
	/**
	 * frameCounter at the last playPlayer call. checkMusicEnd waits more than 10 frames after it
	 * before restarting music that has stopped.
	 */
	static int lastPlayFrame;
	/**
	 * 1 when vibration is on and 0 when off; stored as record 13.
	 */
	public int vibration = 1;
	/**
	 * Start time of timed screens: state 13 waits 3.7 s from it and state 20 waits 2.4 s.
	 */
	public long lastFrameTime;
	/**
	 * All key bits down at the start of this tick, taken from keyBits by runGameLoop.
	 */
	public int keyMask = 0;
	/**
	 * Key bits that went down since the previous tick. Menus read these for one-step moves; held
	 * movement reads keyMask instead.
	 */
	public int heldKeys = 0;
	/** Font used to draw
	 */
	public Font
		font;
	/**
	 * Live bombs as Tile objects, in placement order. Movement, explosions and the planners all
	 * search this list by cell centre.
	 */
	public Vector bombs = new Vector();
	/**
	 * Shared random source. exchangeSeed replaces it with a seeded instance so both linked devices
	 * draw the same sequence.
	 */
	public Random
		random;
	/**
	 * Number of item slots in use: 10 to 12 in a battle and 1 in story mode, where only slot 0
	 * holds the stage item.
	 */
	public int itemsInPlay;
	/**
	 * General counter of the current screen: menu cursor row, animation frame or timer.
	 * switchScreen resets it to 0.
	 */
	public int animFrame;
	/**
	 * Current screen number dispatched by tick. It is changed through switchScreen, which also
	 * resets animFrame and frameCounter, apart from exitApp's final -1.
	 */
	public int gameState = 0;
	/**
	 * Screen to return to after the pause menu or a sub-screen. switchScreen stores it for states
	 * 22, 52 and 54, and resumeGame switches back to it.
	 */
	public int previousState;
	/**
	 * Frames left in the current level or round. It starts at 4200 and the HUD shows timeLeft /
	 * 14, so 4200 shows as 300.
	 */
	public int timeLeft;
	/**
	 * Story score; it is compared with highScore (record 1) when leaving play.
	 */
	public int score;
	public int highScore;
	/**
	 * Frames of immunity to fire and enemies, shared by all players. Item 10 sets it to 150, and
	 * the player sprite blinks while it is odd.
	 */
	public int invulnerableTimer;
	/**
	 * 1 after any item is picked up. It keeps the story item off the board and stops resetLevel
	 * placing it again until state 23 clears it for the next stage.
	 */
	public int itemCollected;

	//----------------------------------------------------------------------------
	// Game state
	//----------------------------------------------------------------------------

	public int[] itemCol = new int[16];
	/**
	 * Column, row and type of up to 16 item slots. Type 0 means the slot is empty or its item was
	 * taken or burnt.
	 */
	public int[] itemRow = new int[16];
	public int[] itemType = new int[16];
	/**
	 * Cell of the story exit, hidden under a brick by resetLevel and drawn as cell value 2 once
	 * that brick is gone.
	 */
	public int exitCol;
	public int exitRow;
	/**
	 * Pixel centre of the bomb each player placed last, or -1 once the player has left its cell;
	 * movement lets a player pass through that one bomb.
	 */
	public int lastBombX[] = new int[4];
	public int lastBombY[] = new int[4];
	/**
	 * Remaining story tries. New story games start with 2, item 4 adds one, and dropping below 0
	 * ends the game.
	 */
	public int lives;
	/**
	 * Story stage index, 0 to 29. The per-level tables are indexed by it and reaching 30 shows the
	 * ending.
	 */
	public int stage;
	/**
	 * Arena theme, 0 to 5. It chooses the background file and the arenaItemTypes row, so it must
	 * stay in that range.
	 */
	public int arena;
	/**
	 * Pixel positions of up to five story enemies; a position is on a cell when it is a multiple
	 * of 18.
	 */
	public int[] actorX = new int[5];
	public int[] actorY = new int[5];
	/**
	 * Start positions recorded for each enemy by resetLevel.
	 */
	public int[] actorStartX = new int[5];
	public int[] actorStartY = new int[5];
	/**
	 * Enemy kind: 0 for none, 1 to 8 for living kinds (levelEnemyType + 1) and 9 while dying.
	 */
	public int[] actorType = new int[5];
	/**
	 * Enemy heading in moveActors' own numbering: 0 up, 1 right, 2 down, 3 left. The player
	 * numbering differs, with 1 left and 3 right.
	 */
	public int[] actorDirection = new int[5];
	/**
	 * Frames until the enemy acts again; for a dying enemy (kind 9) it counts down to removal.
	 */
	public int[]  actorMoveCounter = new int[5];
	/**
	 * Counts turn-arounds or straight steps, depending on the kind; after a few, moveActors tries
	 * a sideways direction.
	 */
	public int[]  actorTurnCounter = new int[5];
	/**
	 * Frame counter for enemy walk animation, raised once per moveActors call.
	 */
	public int actorAnimCounter;
	/**
	 * Set by isBlocked when a blast line from the planning player reaches another player, which
	 * lets planBombPlacement consider a bomb even with no brick next to it.
	 */
	public boolean forceMove;

	/**
	 * Fixed 13 by 11 layout copied into boardCells at every level or round start: 512 marks solid
	 * walls, 1 marks start-corner cells that random bricks must not fill, and 0 is open floor.
	 */
	final int[] initialCellFlags = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 512, 512, 1, 512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512,
			512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512, 512, 0, 512,
			0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512, 512, 1, 512, 0, 512, 0,
			512, 0, 512, 0, 512, 1, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 512, 512, 512, 512, 512, 512, 512, 512,
			512, 512, 512, 512, 512, 512};
	/**
	 * Indexed by the low three bits of a crumbling brick (257..263). drawBoard draws bgImages[1 +
	 * themeGroups[n]], so the crumble frames change as the countdown runs.
	 */
	final int[] themeGroups = {2, 2, 2, 1, 1, 0, 0, 0};
	/**
	 * Persistent grid. 512 is a wall, 256 a brick whose low four bits count down while crumbling,
	 * 64 an item whose low bits hold its type, 32 marks burning, and 2 is the exit.
	 */
	public int[] boardCells = new int[143];
	// 13 x 11 grid of 18-pixel cells
	public int[] tileMap = new int[143];
	/**
	 * Planning copy of tileMap for the computer player being moved. Other players are marked 2048,
	 * bombs 128 and cells in blast reach 1024.
	 */
	public int[] cellFlags;
	/**
	 * Visited marks for the recursive searches; each search entry point clears or reallocates it
	 * first.
	 */
	public int[] visited;
	/**
	 * Danger map rebuilt each battle frame by buildThreatMap; chooseBestDirection reads it through
	 * encodePathScore.
	 */
	public int[] threatMap = new int[143];
	/**
	 * Per personality, scoreCell adds dangerWeight for bit 1024, bombWeight for 128, playerWeight
	 * for 2048, brickWeight per remaining step for 256, and itemWeight for 64.
	 */
	final int[] dangerWeight = {-700, -700, -700, -1000, -700, -700, -1000, -1000};
	final int[] bombWeight = {-5000, -5000, -5000, -5000, -5000, -3000, -7000, -5000};
	final int[] playerWeight = {-300, -100, 0, -500, 0, 500, -300, 200};
	final int[] brickWeight = {50, 50, 250, 50, 50, 50, 50, 50};
	final int[] itemWeight = {1200, 1200, 1200, 1200, 3000, 2000, 1200, 1200};
	/**
	 * The per-level tables (item, enemy count, enemy type) each have 30 entries and must stay the same
	 * length.
	 */
	final int[] levelItemType = {1, 2, 11, 3, 2, 1, 4, 9, 5, 1, 11, 3, 2, 5, 1, 2, 11, 9, 1, 10, 2, 3, 5, 1, 2, 9, 4, 2, 10, 1};
	final int[] levelEnemyCount = {3, 4, 5, 3, 4, 5, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 4, 5, 3, 4, 5, 3, 4, 5};
	final int[] levelEnemyType = {0, 0, 1, 1, 1, 4, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7};
	/**
	 * Personality (0 to 7) of each computer opponent, indexing the weight and depth tables; stored
	 * packed in record 10.
	 */
	public int[] personalities;
	/**
	 * Rounds won by the human in single-device battles; it is counted but not written to a record
	 * here.
	 */
	public int humanWins;
	/**
	 * Rounds won by each computer opponent, stored packed in record 11 after every counted round.
	 */
	public int[] opponentWins;
	/**
	 * Strength type (0 to 6) of each computer opponent; startLevel turns it into blast range, bomb
	 * count and speed.
	 */
	public int[] opponentTypes = new int[3];

	//----------------------------------------------------------------------------
	// Players
	//----------------------------------------------------------------------------

	public int[] powerFlags = new int[4];
	/**
	 * Blast length in cells of each player's bombs; items raise it up to 8.
	 */
	public int[] blastRange = new int[4];
	/**
	 * Maximum number of bombs each player may have resting at once; items raise it up to 9.
	 */
	public int[] maxBombs = new int[4];
	/**
	 * Bombs of each player still resting. Placing one adds 1 and its explosion takes 1 off.
	 */
	public int[] activeBombs = new int[4];
	public boolean[] playerAlive = new boolean[4];
	public int[] playerX = new int[4];
	public int[] playerY = new int[4];
	public int[] direction = new int[4];
	public int[] walkFrame = new int[4];
	/**
	 * Alive flag of each player that movement, drawing and the round logic use.
	 */
	public boolean[] playerAlive2 = new boolean[4];
	/**
	 * Rounds won by each player in the current match; state 18 ends the match when the winner's
	 * count reaches roundsToWin.
	 */
	public int[] playerScore = new int[4];
	/**
	 * Pixels moved per step: 6 by default, up to 10 with speed items, and 18 or 3 while diseases 4
	 * and 5 last.
	 */
	public int[] playerSpeed = new int[4];
	public int disease[] = new int[4];
	/**
	 * Frames left of each player's disease; the sprite blinks on odd values.
	 */
	public int[] diseaseTimer = new int[4];
	/**
	 * Speed each player had when a disease started, copied back in state 14.
	 */
	public int[] speedBeforeDisease = new int[4];
	/**
	 * Opponent being edited in state 9; opponent n controls player slot n + 1.
	 */
	public int cursorRow;
	/**
	 * Slot that won the current round or match; its result art and counters are chosen from it.
	 */
	public int activePlayer;
	/**
	 * Rounds needed to win a match: 1, 3 or 5 from state 8, and 1 in a linked match.
	 */
	public int roundsToWin;
	/**
	 * Direction each computer player moved last, so the next choice can avoid turning straight
	 * back.
	 */
	public int[] lastMoveDir = new int[4];
	/**
	 * Stage saved in record 6, read when the story menu opens; 0 or 30 makes the continue entry
	 * unselectable.
	 */
	public int savedStage;
	/**
	 * Number of tileMap cells holding a bomb (bit 128) this frame.
	 */
	public int bombCellCount;
	/**
	 * Number of tileMap cells holding a brick (bit 256) this frame; at 6 or more the computer
	 * players use the scored search.
	 */
	public int brickCount;
	/**
	 * Read in isAreaClear (bits 4 and 5) and findNearestUnitDirection (bits 5 and 6) to steer the
	 * computer players.
	 */
	public int controlBits;
	/**
	 * Last escape decision of each player: the direction and the pixel position it was made from.
	 * buildThreatMap resets them to 255 and -1 every frame.
	 */
	public int[] escapeMove = new int[4];
	public int[] escapeFromX = new int[4];
	public int[] escapeFromY = new int[4];
	/**
	 * Living opponents in slots 1..3, counted each battle frame before the computer players plan.
	 */
	public int opponentsAlive;

	//----------------------------------------------------------------------------
	// Commands and cheats
	//----------------------------------------------------------------------------

	static boolean firstRun;
	/**
	 * Current soft key commands. setCommand rebuilds them when a label changes, and keyPressed
	 * reads their labels to decide which key bit a press sets.
	 */
	static Command leftCommand;
	static Command rightCommand;
	// Bit flags of the keys currently held down
	static int keyBits;
	/**
	 * Frame number on which waitFrame repaints the hand-drawn soft key bar, or -1 when it is
	 * already up to date.
	 */
	static int nextFrame;
	/**
	 * Offscreen image the size of the canvas; all drawing goes here and paint copies it to the
	 * screen.
	 */
	private static Image buffer;
	/**
	 * Colour used by fillColorRect to clear menus and erase the selector, set per screen by
	 * setFillColor.
	 */
	int fillRed;
	int fillGreen;
	int fillBlue;
	// Key sequences "#**#1" to "#**#5"
	// Key code sequences that unlock hidden features
	static final int[] cheatCode1;
	static final int[] cheatCode2;
	static final int[] cheatCode3;
	static final int[] cheatCode4;
	static final int[] cheatCode5;
	/**
	 * Number of keys of each sequence matched so far; keyPressed restarts it when a key does not
	 * match.
	 */
	static int cheatProgress1;
	static int cheatProgress2;
	static int cheatProgress3;
	static int cheatProgress4;
	static int cheatProgress5;
	/**
	 * Set when a sequence is complete; play states read it, act on it and clear it through
	 * resetCheat1 to resetCheat5.
	 */
	static boolean cheatEntered1;
	static boolean cheatEntered2;
	static boolean cheatEntered3;
	static boolean cheatEntered4;
	static boolean cheatEntered5;
	/**
	 * Cleared and then tested in state 54, which moves on to state 51 or 56 depending on it.
	 */
	static boolean requestDone;
	/**
	 * When true, state 53 offers only the digit row, with no second row for browsing fxNames.
	 */
	static boolean historyLoaded;
	/**
	 * Number of digits typed in state 53, at most 15, matching the length of enteredName.
	 */
	static int nameLength;
	/**
	 * Position in fxNames and fxDescs browsed on the second row of state 53; it wraps at both
	 * ends.
	 */
	static int nameIndex;
	/**
	 * Parallel lists browsed in state 53; choosing an entry copies its fxDescs text into
	 * enteredName.
	 */
	static String[] fxNames;
	static String[] fxDescs;
	/**
	 * Digits typed in state 53 as a string, drawn through Long.parseLong, so it must hold only
	 * digits.
	 */
	static String enteredName;
	static final String[] imageMimeTypes;
	static Image backdropImage;

	//----------------------------------------------------------------------------
	// Bluetooth
	//----------------------------------------------------------------------------

	static boolean confirming;
	/**
	 * Bluetooth search and service helper created by startServer or startSearch.
	 */
	static DeviceSearcher btManager;
	/**
	 * Listening side when this device hosts; null until startServer succeeds.
	 */
	static ServerListener btServer;
	/**
	 * Connecting side when this device joins; null until connectToDevice runs.
	 */
	static ServiceClient btClient;
	/**
	 * Start of the current link wait. addService and addFoundDevice reset it, so every discovery
	 * extends the timeout of state 61.
	 */
	static long waitStart;
	/**
	 * Raw packets appended by onPacket and taken in arrival order by receivePacket.
	 */
	static Vector receivedPackets;
	/**
	 * Service records found by the search; connectToDevice always uses the first one.
	 */
	static Vector foundServices;
	static Vector foundNames;
	/**
	 * One label per found device. addService adds "#OK" and finishServiceSearch adds "#KO", and
	 * state 61 strips the suffix and colours the name by it.
	 */
	static Vector deviceLabels;
	/**
	 * Index of the device whose service search finished last; -1 before the first, so addService
	 * writes to slot searchedDevice + 1.
	 */
	static int searchedDevice;
	/**
	 * Picture shown for about 30 frames in state 62 when a link starts.
	 */
	static Image linkImage;
	/**
	 * Number of startServer calls.
	 */
	static int hostAttempts;

	static {
		// debugMode is fixed here, so introSteps below evaluates to 20 + 22 = 42.
		debugMode = true;
		introRunning = true;
		selectorX = -1;
		selectorY = -1;
		// Evaluated when the class loads, before runGameLoop assigns deviceModel, so it compares the
		// initial deviceModel value of 0.
		isColorScreen = deviceModel == 16;
		volumeKeysEnabled = true;
		drawMirrored = 0;
		"abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
				.length();
		"abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
				.length();
		colorSet = 0;
		// With isColorScreen false at this point, the bar is 24 pixels high and drawn by
		// drawCommandBar.
		commandBarHeight = !isColorScreen ? 24 : 0;
		localeIndex = 0;
		mirroredLocales = new String[] { "ar-AR", "he-HE", "fa-FA", "ur-UR" };
		supportedLocales = new String[] { "ar-AR", "he-HE", "fa-FA", "ur-UR", "bg-BG", "vi-VI", "th-TH", "hi-HI", "ru-RU", "uk-UK",
				"zh-CN", "zh-TW" };
		bigFontLocales = new String[] { "ar-AR", "he-HE", "fa-FA", "ur-UR", "bg-BG", "vi-VI", "th-TH", "hi-HI", "ru-RU", "uk-UK",
				"zh-CN", "zh-TW" };
		introShown = false;
		// The palettes hold packed 0xRRGGBB values for Graphics.setColor(int).
		lightPalette = new int[] { packRgb(84, 84, 84), packRgb(84, 84, 84), packRgb(84, 84, 84), packRgb(255, 255, 255),
				packRgb(40, 40, 150), packRgb(255, 153, 0) };
		borderPalette = new int[] { packRgb(255, 255, 255), packRgb(255, 153, 0) };
		barColors = new int[] { packRgb(255, 255, 255), packRgb(255, 255, 255), packRgb(255, 255, 255), packRgb(255, 153, 0) };
		// drawTransition doubles its counter and compares it with 42 and 84, so counters 0..20 run
		// the first intro phase and 21..41 the second.
		introSteps = (debugMode ? 20 : 30) + 22;
		noiseTable = new int[20];
		loadBarWidth = -1;
		startTime = 0L;
		lastMillis = 0L;
		suspendState = 0;
		pauseRequested = false;
		invincible = false;
		lastPlayFrame = 0;
		firstRun = true;
		leftCommand = null;
		rightCommand = null;
		nextFrame = -1;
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
		cheatEntered1 = false;
		cheatEntered2 = false;
		cheatEntered3 = false;
		cheatEntered4 = false;
		cheatEntered5 = false;
		imageMimeTypes = new String[] { "image/gif", "image/png", "image/jpeg", "image/bmp" };
		backdropImage = null;
		// The initial capacities are only hints; the vectors grow as devices and packets arrive.
		receivedPackets = new Vector(10);
		foundServices = new Vector(10);
		foundNames = new Vector(10);
		deviceLabels = new Vector(10);
		linkImage = null;
		hostAttempts = 0;
	}

	//------------------- MIDP methods ---------------------------
	public final void runGameLoop() {
		// Runs on the game thread and never returns: it reads the platform and canvas size,
		// chooses the handset code, font, layout offsets and soft key codes, shows the splash,
		// then calls tick forever. A missing platform property becomes an empty string, so the
		// substring tests all fail and the height test decides.
		platformName = System.getProperty("microedition.platform");
		if (platformName == null) platformName = ""; else platformName = platformName.toUpperCase();
		// The canvas size is read once here; every later layout value is derived from these two
		// fields.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// Example: a 320-high canvas with commandBarHeight 24 leaves 296.
		viewHeight = canvasHeight - (commandBarHeight + 0);

		// Identify the handset model
		if (platformName.indexOf("S700") != -1) {
			deviceModel = 72;
		} else if (platformName.indexOf("K700") != -1) {
			deviceModel = 71;
		} else if (platformName.indexOf("V800") != -1) {
			deviceModel = 73;
		} else if (platformName.indexOf("X70") != -1) {
			deviceModel = 100;
		} else if (canvasHeight == 297) {
			deviceModel = 32;
		} else {
			deviceModel = 62;
		}

		// A short pause before the first font and buffer calls.
		try {
			Thread.sleep(100);
		} catch (Exception e) {}

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Model codes are grouped by tens, and deviceModel / 10 picks the group (71 gives 7). Group 4
		// keeps the small font.
		if (font.getHeight() < 14 && deviceModel / 10 != 4) {
			// The font is stepped up until it is at least 14 pixels high, for example small at 12
			// gives medium, and if medium is still under 14 it uses large.
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			if (font.getHeight() < 14) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		}

		// All drawing goes to the offscreen buffer from here on; paint only copies that buffer to
		// the screen.
		graphics = getBufferGraphics();
		graphics.setFont(font);

		// The 240 / 240 factor is 1, so screenWidth and screenHeight equal the canvas size.
		screenWidth = (canvasWidth * 240) / 240;
		screenHeight = (canvasHeight * 240) / 240;

		// Example: width 320 gives (320 - 240) / 2 = 40, which centres the 240-pixel layout.
		marginX = screenWidth > 240 ? (screenWidth - 240) / 2 : 0;
		// Example: height 320 with commandBarHeight 0 gives (320 - 252) / 3 = 22.
		offsetTop = (screenHeight > 240 + commandBarHeight + 12) ? (screenHeight - 240 - commandBarHeight - 12) / 3 : 0;
		centerX = marginX;
		// This centred value is replaced on the next line by a fixed 48.
		baseY = (screenHeight > 240 + commandBarHeight) ? (screenHeight - 240 - commandBarHeight) / 2 : 0;
		baseY = 48;
		// Canvas heights 140 to 145 move the layout 8 pixels down, so baseY becomes 56.
		if (canvasHeight >= 140 && canvasHeight < 146) baseY = baseY + 8;

		// Board cell (1,1) is drawn at this point; with marginX 0 and baseY 48 it is (20, 108).
		drawOffsetX = 20 + marginX + 0;
		drawOffsetY = 60 + baseY;

		smallScreen = screenHeight < 270;

		// Soft key codes
		if (deviceModel / 10 == 2 || deviceModel / 10 == 13) { leftSoftKey = -21; rightSoftKey = -22; } else
			if (deviceModel / 10 == 5) { leftSoftKey = -7; rightSoftKey = -6; } else
				if (deviceModel / 10 == 6) { leftSoftKey = -6; rightSoftKey = -7; } else
					if (deviceModel / 10 == 9) { leftSoftKey = -21; rightSoftKey = -22; } else { leftSoftKey = -6; rightSoftKey = -7; }

		// Splash: white screen with the logo centred, presented and held for one second before
		// loading starts.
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

		// Native commands need a listener. Without them, keyPressed turns the soft key codes into
		// key bits itself.
		if (isColorScreen) {
			setCommandListener(this);
		}

		// Lines on a scrolling page by height: below 275 gives 3, below 298 gives 4, below 316
		// gives 5, otherwise 6. For example a 300-pixel screen shows 5.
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

		// Handset overrides of the line count and line spacing for the scrolling pages.
		if (deviceModel == 20) {
			visibleRows = 4;
			buttonState = 28;
		} else if (deviceModel == 33) {
			if (visibleRows == 6) visibleRows = 5;
			buttonState = 26;
		} else if (deviceModel == 70) {
			visibleRows = 4;
			buttonState = 30;
		} else if (deviceModel == 21) {
			visibleRows = 4;
			buttonState = 26;
		} else if (deviceModel == 16) {
			visibleRows = 4;
			buttonState = 26;
		} else if (deviceModel == 44 || deviceModel == 120) {
			visibleRows = 4;
			buttonState = 24;
		} else if (deviceModel / 10 == 4) {
			visibleRows = 5;
			buttonState = 18;
		} else if (deviceModel == 110) {
			visibleRows = 4;
			buttonState = 24;
		} else if (canvasHeight < 172) {
			visibleRows = 4;
			buttonState = 28;
		} else {
			buttonState = 20;
		}

		// Unseeded until a linked match, where exchangeSeed replaces it.
		random = new Random();
		// Opening the store with create set makes sure it exists; the returned flag is not stored.
		isFirstRun();
		try {
			Thread.sleep(100);
		} catch (Exception e) {}

		// State 1 loads the intro maps and all sprites on the first tick, and the settings, texts
		// and fonts are loaded from inside that loading run.
		switchScreen(1);
		// The loop never exits; exitApp ends the MIDlet from inside tick.
		while (true) {
			int heldKeysTmp = takeKeyFlags();
			// Keys that are down now but were not down on the previous tick
			heldKeys = (keyMask ^ 0x7fffffff) & heldKeysTmp;
			keyMask = heldKeysTmp;
			// Any exception from a tick is swallowed and the loop goes on with the next frame;
			// heldKeys is cleared only after a tick that completes.
			try {
				tick();
				heldKeys = 0;
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns null when the resource is missing or cannot be decoded, so callers must handle null.
	 */
	public final Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {}
		return image;
	}

	/**
	 * Drops the four previous backgrounds and collects garbage before reading /bg<index>.bin, so
	 * old and new images never need memory at the same time. Arena 2 reads "/bg2.bin".
	 */
	public final void loadBackground(int index) {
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
		// Format of the binary: an int count, then for each image an int length followed by that
		// many encoded bytes.
		int nImages;
		if (targetArray != null) {
			for (int i = 0; i < targetArray.length; ++i) targetArray[i] = null;
			System.gc();
		}

		// Both intro phases run in full before any bytes are read: counters 0..41 doubled reach
		// 82, which is below 84.
		if (showProgressBar) for (int i = 0; i < introSteps; ++i) drawTransition(i);

		DataInputStream in = null;

		try {
			in = new DataInputStream(getClass().getResourceAsStream(path));

			// Read number of images
			nImages = in.readInt();

			// Each image has its own try block, so a bad image leaves its slot null and reading
			// goes on with the next length field.
			for (int i = 0; i < nImages; ++i) {

				try {
					// Read length of next image, then its data
					byte[] iData = new byte[in.readInt()];
					in.readFully(iData);

					// Decoded with Image.createImage(byte[], int, int), so the bytes must be a
					// format the platform decodes, such as PNG.
					targetArray[i] = Image.createImage(iData, 0, iData.length);
					// Mirrored copies of some sprites
					if (targetArray == images) {
						switch (i) {
						case 4: case 5: case 6: case 19: case 20: case 21: case 34: case 35: case 36: case 49: case 50: case 51: {
							// Mirrored copies exist only for slots 4–6, 19–21, 34–36 and 49–51
							// (groups 15 apart), and only when loading into images. Other slots of
							// mirroredImages stay as they were.
							mirroredImages[i] = Image.createImage(targetArray[i], 0, 0, targetArray[i].getWidth(), targetArray[i].getHeight(), Sprite.TRANS_MIRROR);
							break;
						}
						}
					}
				} catch (Exception e) {}
				// Steps up to introSteps were already drawn before the loop, so only indexes above
				// 42 draw the loading bar. With a count of n images these are indexes 43 to n - 1.
				try {
					// Draw the loading bar
					if (showProgressBar) if (i > introSteps) drawTransition(i);
				} catch (Exception e) {}
			}

		} catch (Exception e) {
		}

		// Close the input stream
		try {
			// A missing resource leaves in null; the exception from close is swallowed like the
			// others.
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the glyph width and offset tables and, only when a language label is "cz", the tables
	 * for the extra glyph strip.
	 */
	public final void loadFontsAndText() {
		boolean hasCzech = false;

		for (int i = 0; i < itemCount; ++i) {
			// Scans the language list for "cz"; only then are the extra glyph strip and its
			// character list read.
			if (labels[i].equals("cz")) hasCzech = true;
		}
		// The returned images are not stored; these calls only read the resources.
		loadImage("/font.png");
		if (hasCzech) loadImage("/f__cz.png");

		// Width of each character in font
		charWidths = new int[] { 5, 5, 5, 5, 4, 4, 5, 5, 2, 5, 5, 4, 7, 6, 5, 5, 5, 5, 5, 4, 5, 5, 8, 5, 6, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5,
				5, 4, 5, 5, 5, 5, 4, 5, 5, 5, 5, 4, 5, 5, 6, 6, 2, 2, 2, 2, 2, 5, 9, 8 };
		// Running sums of the widths give each glyph's x in the strip: glyph i starts at the sum
		// of widths 0..i-1.
		charOffsets = new int[charWidths.length];
		int offsetCounter = 0;
		for (int i = 0; i < charWidths.length; ++i) {
			charOffsets[i] = offsetCounter;
			offsetCounter += charWidths[i];
		}

		if (hasCzech) {
			try {
				config = new IniResource("/text__cz.txt");
			} catch (Exception e) {}
			// The character list is the first line of the chars section; a missing file leaves
			// config null and this line throws.
			extraChars = config.getLines("chars")[0];
			extraChars.length();
			// Clearing the parsed sections and dropping config frees the file before the offset
			// tables are built.
			config.m_section_keys.clear();
			config = null;
			System.gc();

			int extraOffset = 0;
			extraCharWidths = new int[] { 5, 5, 5, 5, 5, 2, 6, 5, 5, 5, 6, 5, 5, 6, 5 };
			extraCharOffsets = new int[extraCharWidths.length];
			for (int i = 0; i < extraCharWidths.length; ++i) {
				extraCharOffsets[i] = extraOffset;
				extraOffset += extraCharWidths[i];
			}
		}
	}

	/**
	 * Loads all persistent settings at the loading milestone of drawTransition. Missing records
	 * fall back to loadInt's defaults, which are written back at once.
	 */
	public final void loadSettings() {
		// Load game records
		openRecords();

		// Record layout: 1 high score, 2 sound mode, 13 vibration, 10 personalities, 12 opponent
		// types, 11 opponent wins, 17 human wins.
		highScore = loadInt(1);
		soundMode = loadInt(2);
		vibration = loadInt(13);

		// Each three-entry array is packed as four bytes into one record; loadIntArray returns at
		// least four entries, so these arrays have four.
		personalities = loadIntArray(10, 3);
		opponentTypes = loadIntArray(12, 3);
		opponentWins = loadIntArray(11, 3);
		humanWins = loadInt(17);

		closeRecords();
	}


	/**
	 * Draws one step of the startup sequence and presents it: the dot-map logo phase, the icon
	 * sweep phase, then the loading bar. Loading work is triggered at fixed counters inside the
	 * last branch.
	 */
	public final void drawTransition(int counter)
	{

		// cycleVal is twice the step count. With introSteps 100, steps 0 to 49 run the first
		// phase and steps 50 to 99 run the second.
		final int cycleVal = counter * 2;
		// Reading the key flags with bit 0x400000 set clears introRunning, so every later step
		// skips both intro phases and goes straight to the loading branch.
		if ((takeKeyFlags() & 0x400000) != 0)
		{
			introRunning = false;
		}

		// First phase: dots of the logo, the two borders and the second map appear at random, more
		// of them on each step, until the phase ends.
		if (cycleVal < introSteps  && introRunning)
		{
			// Gap that moves the two maps apart vertically; a 320-pixel canvas gives 320 / 6 / 10
			// = 5.
			final int bannerHeight = canvasHeight / 6 / 10;
			// The screen is cleared only on the first step; later steps draw new dots over the
			// earlier ones.
			if (cycleVal == 0)
			{
				// setColor(int) uses only the low 24 bits, so this is white.
				graphics.setColor(0xFFFFFFFF);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			}

			// Percentage chance for a matching dot to change on this step. Step 10 gives 20 * 100
			// / 42 = 47, and because changed dots stay changed, the whole map fills in as the
			// chance grows.
			final int progress = cycleVal * 100 / introSteps;
			replacePixels(logoMap, (byte) 0, (byte) 3, progress);
			replacePixels(logoMap, (byte) 1, (byte) 4, progress);
			replacePixels(logoMap, (byte) 2, (byte) 5, progress);
			replacePixels(borderPixels, (byte) 0, (byte) 1, progress);
			replacePixels(urlMap, (byte) 0, (byte) 2, progress);
			replacePixels(urlMap, (byte) 1, (byte) 3, progress);

			// The logo grid is centred on a 240-pixel width; with a 2-pixel dot and 1-pixel gap
			// each map cell takes 3 pixels.
			drawPixelGrid(											// Draw logo
					graphics,
					logoMap,
					(canvasWidth - (15 << 4)) / 2,
					((canvasHeight - 30 - 10) / 2) - bannerHeight,
					2,
					1,
					lightPalette,
					(cycleVal == 0),
					true);

			drawPixelGrid(											// Draw top border
					graphics,
					borderPixels, 0,
					0, 2, 1,
					borderPalette, false, false);

			// Bottom border, 15 pixels above the canvas bottom and erased after drawing like the
			// logo.
			drawPixelGrid(
					graphics,
					borderPixels,
					0,
					canvasHeight - 15, 2, 1,
					borderPalette,
					false,
					true);

			// Second map drawn 1 pixel per dot with no gap, centred horizontally below the logo.
			drawPixelGrid(
					graphics,
					urlMap,
					(canvasWidth - urlCols) / 2,
					((canvasHeight + 30 - 10) / 2 + bannerHeight),
					1,
					0,
					barColors,
					false, true);
		
			// Extra 80 ms per step on handset codes 32 and 23.
			if (GameCanvas.deviceModel == 32 || GameCanvas.deviceModel == 23)
			{
				try
				{
					Thread.sleep(80L);
				}
				catch (Exception _ex)
				{
				}
			}
			// The second half of the phase slows down to 180 ms per step.
			if (cycleVal > (introSteps >> 1))
			{
				try
				{
					Thread.sleep(180L);
				}
				catch (Exception _ex)
				{
				}
			}
		}
		else if (cycleVal < introSteps * 2	&& introRunning)
		{
			// Second phase: the icon is centred, and the cursor starts at its left edge and moves
			// 5 pixels per step.
			final int
				iconX = (canvasWidth - iconImage.getWidth()) / 2,
				iconY = (canvasHeight - iconImage.getHeight()) / 2;

			int extra = 0;
			// Drawing stops once the cursor's x has passed canvasWidth plus the cursor width; only
			// the 60 ms pauses then run.
			if ((iconX + ((cycleVal - introSteps))
					* 5)	< (canvasWidth + cursorImage.getWidth()))
			{
				graphics.setColor(0xFFFFFFFF);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				graphics.drawImage(iconImage, iconX, (canvasHeight - iconImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(cursorImage, (iconX - cursorImage.getWidth()) +
						((cycleVal - introSteps)
						*	5), iconY, 20);
				// White covers the icon to the right of the cursor and around it, so the icon
				// appears to be revealed as the cursor passes.
				graphics.fillRect(iconX + ((cycleVal - introSteps)
							* 5), iconY, canvasWidth, iconImage.getHeight());
				graphics.fillRect(0, iconY, iconX, iconImage.getHeight());
				graphics.fillRect(canvasWidth - iconX, iconY, iconX, iconImage.getHeight());
				graphics.fillRect(0, iconY + iconImage.getHeight(), canvasWidth, canvasHeight - iconY);
			}

			try
			{
				Thread.sleep(60L);
			}
			catch (Exception _ex)
			{
			}

			if (cycleVal > ((introSteps
					<< 1) - 2))
			{
				try
				{
					Thread.sleep(500L);
				}
				catch (Exception _ex)
				{
				}
			}
		}
		else
		{
			// Loading milestones: counter 143 loads the settings, 145 the locale and texts, 147
			// the font tables. loadImages reaches them only if the image count is above those
			// indexes.
			if (cycleVal / 2 == 143)
				loadSettings();
			if (cycleVal / 2 == 145)
				loadLocale();
			if ((cycleVal / 2 == 147))
				loadFontsAndText();
			// The loading picture is created on the first loading step and kept.
			if (loadingImage == null)
				try
				{
					loadingImage = Image.createImage("/lade.png");
				}
				catch (Exception _ex)
				{
				}
			
			final int
				gwidth = canvasWidth / 4,
				initial = 0,
				spare = 0;
			// The bar is redrawn only when its width changes. Width is canvasWidth / 4 * 2 *
			// counter / 302, so on a 240-wide screen counter 151 gives the full 60 pixels.
			if (loadBarWidth != ((gwidth
					* cycleVal) / 302))
			{
				loadBarWidth = (gwidth
						* cycleVal)
						/ 302;

				graphics.drawImage(
						loadingImage,
						(canvasWidth - loadingImage.getWidth()) / 2,
						(canvasHeight - loadingImage.getHeight()) / 2,
						20);
				graphics.setColor(0xFFFFFFFF);
				// White frame, black inside and a blue fill, in the bottom right corner with about
				// 10 pixels of margin.
				graphics.fillRect((canvasWidth - 10 - gwidth)	- 4, (canvasHeight - 10 - 6)	- 4, gwidth + 4, 10);
				graphics.setColor(0xFF000000);
				graphics.fillRect((canvasWidth - 10 - gwidth)	- 3, (canvasHeight - 10 - 6)	- 3, gwidth + 2, 8);
				graphics.setColor(0xFF0000FF);
				graphics.fillRect((canvasWidth - 10 - gwidth)	- 2,
						(canvasHeight - 10 - 6)	- 2, loadBarWidth, 6);
			}

		}

        // Every step, whichever branch ran, is shown on screen before returning.
        waitFrame();
	}

	/**
	 * Changes cells equal to find into replacement, each with a chance of allowedPercentage out of
	 * 100. Math.abs(nextInt() % 100) is 0..99, so 100 changes every match and 0 changes none. Any
	 * exception, such as an empty map, is swallowed.
	 */
	public final void replacePixels(byte pixels[][], byte find, byte replacement, int allowedPercentage)
	{
 
		try
		{
			final int width, height;
			// The noise table is refilled on every call. Cell (row, col) reads entry col * row %
			// 20, so cells with the same product share one value and row 0 and column 0 always
			// read entry 0.
			if (debugMode)
			{
				for (int i = 0; i < noiseTable.length; i++)
					noiseTable[i] = Math.abs(random.nextInt() % 100);

				width = pixels[0].length;
				height = pixels.length;
				for (int row = 0; row < height; row++)
					for (int col = 0; col < width; col++)
						if ((pixels[row][col] == find)
								&& (noiseTable[col
								* row
								% noiseTable.length] < allowedPercentage))
							pixels[row][col] = replacement;

			}
			else
			{
				// Without the table, each matching cell draws its own random number.
				for (int row = 0; row < pixels.length; row++)
					for (int col = 0; col < pixels[0].length; col++)
						if ((pixels[row][col] == find)
								&& ((Math.abs(random.nextInt() % 100))
								< allowedPercentage))
							pixels[row][col] = replacement;

			}
		}
		catch (Exception _ex)
		{
		}
	}

	/** Draws the pixel grid to specified Graphics object, by referring to map (matrix with index to the color specified in the color map)
	 */
	public final void drawPixelGrid(Graphics g, byte map[][], int startX, int startY,
 			int dotSize, int spacing, int colorMap[],
			boolean allColors, boolean eraseDrawn)
	{
		// Every row must be as long as map[0]. Negative entries are skipped, and that is how cells
		// erased after drawing stop being drawn.
		for (int j = 0; j < map.length; j++)
		{
			// A cell is drawn when it is not negative and either allColors is set or its index is
			// in the upper half of the palette.
			for (int k = 0; k < map[0].length; k++)
				if ((map[j][k] >= 0)
						&& (allColors
						|| (map[j][k] >= (colorMap.length / 2))))
				{
					// Each cell is a dotSize square, placed every dotSize + spacing pixels from
					// the start point.
					g.setColor(colorMap[map[j][k]]);
					g.fillRect(
							startX + (k * (dotSize + spacing)),
							startY + (j * (dotSize + spacing)),
							dotSize,
							dotSize);
					if ((eraseDrawn) &&
							(map[j][k] >= (colorMap.length / 2)))
						map[j][k] = -1;
				}
		}
	}

	/** Detects the device locale and loads the matching texts
	 */
	public final void loadLocale()

	{
		// The language list always has one entry: the device locale, or "en" when the property is
		// missing.
		itemCount = 1;
		localeIndex = 0;
		labels = new String[itemCount];
		itemLabels = labels;
		labels[0] = System.getProperty("microedition.locale");

		if (labels[0] == null)
			labels[0] = "en";

		// loadTexts nulls gameStrings first and swallows its own failures. If the texts are still
		// missing, the locale becomes "en" and one more load is tried, and if that fails too the
		// flags below are not touched.
		loadTexts(localeIndex);
		if (gameStrings == null)
		{
			labels[0] = "en";
			loadTexts(localeIndex);
		}
		if (gameStrings == null)			return;

		// The flags are set by exact string match on the locale code, so a code in another form
		// matches none of the lists.
		mirrored = false;

		for (int i = 0; i < mirroredLocales.length; i++)
		{
			if (labels[0].equals(mirroredLocales[i]))
			{
				mirrored = true;
			}
		}
	
		altLayoutLocale = false;
		
		for (int i = 0; i < supportedLocales.length; i++)
		{
			if (labels[0].equals(supportedLocales[i]))
			{
				altLayoutLocale = true;
			}
		}

		compactLayout = false;
		
		// A big-font locale switches to the medium font and loads the texts again, so the wrapped
		// pages are measured with the new character widths.
		for (int i = 0; i < bigFontLocales.length; i++)
		{
			if (labels[0].equals(bigFontLocales[i]))
			{
				compactLayout = true;

				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				graphics.setFont(font);

				loadTexts(localeIndex);

			}
		}
	}

	/** Loads texts from text table
	 */
	public final void loadTexts(int textIndex)
	{

		// Builds the file name from the language code, for example "de" gives "/text__de.txt".
		final String lang = "__" + labels[textIndex];
		// Wrapped pages are 20 pixels narrower than the canvas.
		final int textWidth = canvasWidth - 20;

		try
		{
			// The old strings are dropped and collected before parsing, so two text tables never
			// need memory together.
			gameStrings = null;
			helpLines = null;

			System.gc();

			// Load text file, falling back to English
			try
			{
				config = new IniResource("/text"
				               + lang + ".txt");
			}
			catch (Exception _ex)
			{
				try
				{
					config = new IniResource("/text__en.txt");
				}
				catch (Exception _ex2)
				{
					try
					{
						config = new IniResource("/text__en-us.txt");
					}
					catch (Exception _ex3)
					{
				   		// The last fallback is not caught here; if it fails too the outer catch
				   		// leaves gameStrings null for loadLocale to see.
				   		config = new IniResource("/text__en-US.txt");					
					}
				}
			}

			// Load in-game strings
			gameStrings = config.getLines("game");

			// Entries 2 to 6 of the instr section are used below, so the section must hold at
			// least seven lines.
			final String[] instrStrings = config.getLines("instr");

			aboutLines = null;
			System.gc();

			// Help page: instr[6], the power-up entries from buildHelpText, then instr[2],
			// instr[3] only with volumeKeysEnabled, and instr[4]. The literal backslash-n pairs
			// mark forced line breaks for wrapText.
			helpLines = wrapText(instrStrings[6]
				+ "\\n"
				+ buildHelpText() + ""
				+ (" " + instrStrings[2])
				+ (volumeKeysEnabled ? (" " + instrStrings[3]) : "") + " "
				+ instrStrings[4],
				textWidth);

			// When instr[5] holds no full stop, one is appended after it on the about page.
			final boolean isFirstScreen = instrStrings[5].indexOf(".") == -1;

			// About page: a title line, the MIDlet-Version property, a notice, instr[5] and a link
			// line, wrapped like the help page.
			aboutLines = wrapText(
					"Super Bomberman"
					+ ("\\nv" + ((MIDlet) GameMidlet.getInstance()).getAppProperty("MIDlet-Version"))
					+ "\\n"
					+ "\u00A9 EXAMPLE GAMES."
					+ "\\n" + instrStrings[5]
					+ (isFirstScreen ? "." : "") + "\\n"
					+ "http://publisher.example", textWidth);

			// Single pages wrapped from fixed gameStrings indexes 107, 104 and 105.
			creditLines = wrapText(gameStrings[107], textWidth);
			controlLines = wrapText(gameStrings[104], textWidth);
			creditLines2 = wrapText(gameStrings[105], textWidth);

			// The chosen language index is written to record 9 each time texts load.
			openRecords();

			saveIntRecord(9, textIndex);
			closeRecords();

			// Clearing the parsed sections and dropping config frees the file once every page is
			// built.
			config.m_section_keys.clear();
			config = null;

			System.gc();
		}
		catch (Exception _ex)
		{
		}
	}

	/**
	 * Builds one help block per power-up: a "$n$" marker naming icon 100 + n for drawPage, the
	 * first wrapped line of its text, then each further line prefixed with § so drawPage indents
	 * it. The two index tables must stay the same length.
	 */
	public final String buildHelpText() {
    int[] indices = {100, 101, 102, 110, 108, 104, 109, 103, 112};
		int[] gameStrIndices = {89, 91, 92, 95, 96, 97, 98, 99, 101};
		int textWidth = canvasWidth - 20;
		// Text next to an icon is wrapped narrower by the icon width plus 12 pixels.
		int iconWidth = (getImageWidth(images, 100) * 240 / 240) + 6 + 6;
		String result = "\\n";
		for (int i = 0; i < gameStrIndices.length; i++) {
			// indices minus 100 gives the icon number: the first entry writes "$0$" and the fourth
			// "$10$".
			result += "$" + (indices[i] - 100) + "$";
			String[] lines = wrapText(gameStrings[gameStrIndices[i]], textWidth - iconWidth);
			String combined = lines[0] + "\\n";
			for (int j = 1; j < lines.length; j++)
				combined += "\u00A7" + lines[j] + "\\n";
			result += combined + "\\n";
		}
		return result;
	}

	/**
	 * Draws white text with a black copy 1 pixel down and right. In mirrored locales x is
	 * reflected so the text ends where it would otherwise start.
	 */
	private final void drawShadowedText(Graphics g, String text, int x, int y)
	{
		if (mirrored)	x = canvasWidth
				- x
				- font.stringWidth(text);
			
		g.setColor(0xFF000000);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFFFF);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns 0..t-1 for positive t and 0 for t equal to 0; for negative t the result is 0..-t-1,
	 * because only the size of the remainder is kept.
	 */
	private final int randomBelow(int t)
	{
		if (t == 0)
			return 0;
		return Math.abs(random.nextInt() % t);
	}

	/**
	 * One frame: paces to at least 80 ms, applies the volume keys, runs the current state's logic
	 * and drawing, then presents with waitFrame. Some states return early and skip the final
	 * waitFrame.
	 */
	public final void tick() throws Exception {
		// keep at least 80 ms between two frames
		startTime = System.currentTimeMillis();
		if (startTime < 80L + lastMillis) {
			try {
				sleep(lastMillis + 80L - startTime);
			} catch (Exception e) { }
		}
		// lastMillis is read after the sleep, so the next 80 ms window is measured from when this
		// frame really starts.
		lastMillis = System.currentTimeMillis();
		// Battle frames get 40 ms more on top of the pacing.
		if (gameState == 14)
			sleep(40L);
		// Volume is read from keyMask, so it steps on every frame the bit stays set, and only
		// while soundMode is not 0. Each step is 15, clamped to 10..100. Going up, 50 becomes 65,
		// 80, 95, then 100; going down, 50 becomes 35, 20, then 10.
		if (soundMode != 0 && ((keyMask & 0x80) != 0 || (keyMask & 0x200) != 0)) {
			// Key 9 (bit 0x200) turns the volume up and key 7 (bit 0x80) down; when both are held,
			// 9 wins.
			try {
				int delta;
				if ((keyMask & 0x200) != 0) delta = 15;
				else delta = -15;
				volume += delta;
				if (volume < 10)
					volume = 10;
				if (volume > 100)
					volume = 100;
				setVolume(volume);
			} catch (Exception e1) { }
		}
		switch (gameState) {

			// Loads the intro dot maps. Each .bin starts with a width byte and a height byte,
			// followed by the rows.
			case 1:
				try
				{
					DataInputStream stream;
					logoCols = (stream = new DataInputStream(getClass().getResourceAsStream("/lm.bin"))).read();
					logoRows = stream.read();
					logoMap = new byte[logoRows][logoCols];
					for (int row = 0; row < logoRows; row++)
						stream.readFully(logoMap[row]);
					stream.close();
					// The border map is created all zero, so replacePixels slowly turns it into
					// colour 1.
					borderPixels = new byte[5][88];
					DataInputStream urlStream;
					urlCols = (urlStream = new DataInputStream(getClass().getResourceAsStream("/url.bin"))).read();
					urlRows = urlStream.read();
					urlMap = new byte[urlRows][urlCols];
					for (int row = 0; row < urlRows; row++)
						urlStream.readFully(urlMap[row]);
					urlStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					iconImage = Image.createImage("/h.png");
					cursorImage = Image.createImage("/h2.png");
				}
				catch (Exception e) { }
				// Loading all sprites also runs both intro phases and the loading bar, and the bar
				// steps load settings, locale and fonts.
				loadImages(images, "/all.bin", true);
				// The intro maps and images are dropped once loading ends, so their memory can be
				// collected.
				logoMap = null;
				borderPixels = null;
				urlMap = null;
				iconImage = null;
				cursorImage = null;
				System.gc();
				// Texts are loaded once more with the current language index before the main menu.
				loadTexts(localeIndex);
				switchScreen(3);
			break;

			// Language menu: up keys (2 or up) and down keys (8 or down) wrap the cursor over
			// itemCount entries, and select (5, fire or left soft key) loads that language.
			case 2:
				drawLanguageMenu();
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) {
					if (((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0) && --animFrame < 0)
						animFrame = itemCount - 1;
					if (((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) && ++animFrame >= itemCount)
						animFrame = 0;
					playSound(2, 4);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					localeIndex = animFrame;
					loadTexts(localeIndex);
					switchScreen(3);
				}
			break;

			// Main menu with five rows: 0 opens the game mode menu, 1 settings, 2 help, 3 about
			// and 4 the exit question. The right soft key also opens the exit question.
			case 3:
				drawOptions(graphics);
				if ((heldKeys & 0x400000) != 0)
					switchScreen(98);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) {
					int step = 0;
					if (((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0) && --animFrame < 0)
						animFrame = 4;
					if (((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) && ++animFrame > 4)
						animFrame = 0;
					playSound(2, 4);
				}
				// Select is key 5 (0x20), fire (0x100000) or the left soft key (0x200000), the
				// same combination used by every menu here.
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
					switch (animFrame)
					{

						case 0:
							// A new session starts player 0 at one bomb, blast range 1 and speed 6
							// with no power flags.
							stage = 0;
							itemsInPlay = 1;
							score = 0;
							maxBombs[0] = 1;
							blastRange[0] = 1;
							powerFlags[0] = 0;
							playerSpeed[0] = 6;
							openRecords();
							// savedStage is taken from record 6, the stage index saved on each level
							// clear. It decides whether the continue entry of state 32 can be
							// chosen.
							savedStage = loadInt(6);
							// Each record access here opens and closes the store around it.
							closeRecords();
							switchScreen(32);
						break;

						case 1:
							switchScreen(4);
						break;

						case 2:
							switchScreen(5);
						break;

						case 3:
							switchScreen(6);
						break;

						case 4:
							switchScreen(98);
						break;
					}
			break;

			// Settings: row 0 cycles the sound mode and saves it in record 2, row 1 toggles
			// vibration, which toggleVibrate saves in record 13.
			case 4:
			{
				drawSettings();
				if ((heldKeys & 0x400000) != 0)
					switchScreen(3);
				int step = 0;
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) {
					if (((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0) && --animFrame < 0)
						animFrame = 1;
					if (((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) && ++animFrame > 1)
						animFrame = 0;
					playSound(2, 4);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					switch (animFrame)
					{

						case 0:
							cycleSoundMode();
							openRecords();
							saveIntRecord(2, soundMode);
							closeRecords();
						break;

						case 1:
							toggleVibrate();
						break;
					}
					// Setting frameCounter to 0 makes waitFrame raise it to 1, so the next tick
					// redraws the whole settings screen.
					frameCounter = 0;
				}
			}
			break;

			// Help (5) and about (6) pages. Scrolling reads keyMask, so holding a key scrolls one
			// line per frame, and menuCols stays in 0..cellSize - visibleRows.
			case 5:
			case 6:
				drawPage(false);
				if ((heldKeys & 0x400000) != 0)
					switchScreen(3);
				if ((keyMask & 4) != 0 || (keyMask & 0x20000) != 0 || (keyMask & 0x100) != 0 || (keyMask & 0x80000) != 0)
				{
					if (((keyMask & 4) != 0 || (keyMask & 0x20000) != 0) && menuCols > 0)
						menuCols--;
					if (((keyMask & 0x100) != 0 || (keyMask & 0x80000) != 0) && menuCols < cellSize - visibleRows)
						menuCols++;
					// A zero frameCounter becomes 1 after waitFrame, which makes drawPage redraw
					// on the next tick.
					frameCounter = 0;
				}
			break;

			// Battle menu with four rows: row 0 goes to round count selection, and rows 1..3 open
			// the editor for opponent row - 1. The right soft key returns to the mode menu.
			case 7:
			{
				// Static rows are drawn only on the first frame; later frames move only the
				// selector.
				int rowHeight = smallScreen ? 28 : 30;
				int top = 130 + offsetTop;
				int left = -4 + marginX;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawIndexedImage(graphics, iconImages, 0, (screenWidth * 5 / 4 - getImageWidth(iconImages, 0)) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					graphics.setColor(255, 255, 255);
					drawTextChars(graphics, gameStrings[6], left + 40, top);
					drawImageAligned(graphics, images, 87, left + 40, top + rowHeight);
					drawImageAligned(graphics, images, 88, left + 40, top + 2 * rowHeight);
					drawImageAligned(graphics, images, 89, left + 40, top + 3 * rowHeight);
					int labelWidth = getTextWidth(new StringBuffer().append(gameStrings[7]).append(" ").append(gameStrings[15]).toString()) + 0;
					int row = 0;
					for (; row < 3; row++)
					{
						drawTextChars(graphics, new StringBuffer().append(gameStrings[7]).append(" ").append(gameStrings[15]).toString(), left + 64, top + (row + 1) * rowHeight + 0);
						drawNumber(graphics, left + 64 + labelWidth + 9 + 4, top + (row + 1) * rowHeight + 0, row + 1, 1);
					}

				}
				drawSelector(graphics, left + 10, top - 3 + animFrame * rowHeight);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0)
				{
					if (--animFrame < 0)
						animFrame = 3;
					playSound(2, 4);
				} else
				if ((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
				{
					if (++animFrame > 3)
						animFrame = 0;
					playSound(2, 4);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					if (animFrame == 0)
					{
						switchScreen(8);
					} else
					{
						cursorRow = animFrame - 1;
						switchScreen(9);
					}
				}
				if ((heldKeys & 0x400000) != 0)
					switchScreen(32);
				break;
			}

			// Round count menu: rows 0, 1 and 2 give roundsToWin = row * 2 + 1, so 1, 3 or 5.
			case 8:
			{
				int left = 24 + marginX;
				int top = 132 + offsetTop;
				int rowHeight = smallScreen ? 26 : 30;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawIndexedImage(graphics, iconImages, 15, (screenWidth * 5 / 4 - getImageWidth(iconImages, 15)) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawTextChars(graphics, new StringBuffer().append(gameStrings[28]).append(":").toString(), left + 6, top - 2);
					for (int row = 0; row < 3; row++)
						drawTextChars(graphics, new StringBuffer().append(row * 2 + 1).append(" ").append(row == 0 ? gameStrings[26] : gameStrings[27]).toString(), left + 40, top + rowHeight * (1 + row));

				}
				drawSelector(graphics, left + 6, top + (1 + animFrame) * rowHeight);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
				{
					if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0)
					{
						if (--animFrame < 0)
							animFrame = 2;
					} else
					if ((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
					{
						animFrame++;
						if (animFrame > 2)
							animFrame = 0;
					}
					playSound(2, 4);
					frameCounter = 0;
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					// Example: the third row, animFrame 2, needs 5 round wins.
					roundsToWin = animFrame * 2 + 1;
					switchScreen(11);
				}
				if ((heldKeys & 0x400000) != 0)
					switchScreen(7);
				break;
			}

			// Opponent editor for opponent cursorRow, which plays slot cursorRow + 1. Row 0 cycles
			// its personality 0..7, row 1 its type 0..6, and leaving with the right soft key saves
			// records 10, 12 and 11.
			case 9:
			{
				int rowHeight = smallScreen ? 26 : 30;
				int top = 112 + offsetTop;
				int lastLeft = marginX;
				int left = 30 + marginX - lastLeft;
				if (frameCounter == 1)
				{
					String sep = ": ";
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[15], left + 26, top - 4 + 0);
					drawNumber(graphics, left + 26 + getTextWidth(gameStrings[15]) + 9 + 4, top - 4 + 0, cursorRow + 1, 1);
					drawImageAligned(graphics, images, 87 + cursorRow, left + 3, top - 4);
					drawTextChars(graphics, new StringBuffer().append(gameStrings[16]).append(sep).toString(), left, top + rowHeight);
					drawTextChars(graphics, new StringBuffer().append(gameStrings[17]).append(sep).toString(), left, top + 2 * rowHeight);
					drawTextChars(graphics, new StringBuffer().append(gameStrings[18]).append(sep).toString(), left, top + 4 * rowHeight + 0);
					drawNumber(graphics, left + getTextWidth(new StringBuffer().append(gameStrings[18]).append(sep).toString()) + 4 + 3, top + 4 * rowHeight + 0, opponentWins[cursorRow], 1);
					int unusedIdx = 0;
					drawTextChars(graphics, gameStrings[29 + personalities[cursorRow]], left + getTextWidth(new StringBuffer().append(gameStrings[16]).append(sep).toString()) - 0, top + rowHeight);
				}
				drawSelector(graphics, left - 28 + lastLeft / 3, top - 3 + rowHeight + animFrame * rowHeight);
				// The slot's stats are recalculated from its type every frame, so the icon row
				// always shows the current choice.
				switch (opponentTypes[cursorRow])
				{

					case 0:
						blastRange[cursorRow + 1] = 1;
						maxBombs[cursorRow + 1] = 1;
						playerSpeed[cursorRow + 1] = 6;
					break;

					case 1:
						blastRange[cursorRow + 1] = 2;
						maxBombs[cursorRow + 1] = 1;
						playerSpeed[cursorRow + 1] = 6;
					break;

					case 2:
						blastRange[cursorRow + 1] = 2;
						maxBombs[cursorRow + 1] = 2;
						playerSpeed[cursorRow + 1] = 6;
					break;

					case 3:
						blastRange[cursorRow + 1] = 2;
						maxBombs[cursorRow + 1] = 2;
						playerSpeed[cursorRow + 1] = 7;
					break;

					case 4:
						blastRange[cursorRow + 1] = 3;
						maxBombs[cursorRow + 1] = 2;
						playerSpeed[cursorRow + 1] = 7;
					break;

					case 5:
						blastRange[cursorRow + 1] = 3;
						maxBombs[cursorRow + 1] = 3;
						playerSpeed[cursorRow + 1] = 7;
					break;

					case 6:
						blastRange[cursorRow + 1] = 3;
						maxBombs[cursorRow + 1] = 3;
						playerSpeed[cursorRow + 1] = 8;
					break;
				}
				// One icon per blast range above 1, per bomb above 1 and per speed step above 6.
				// Type 5 gives 2 + 2 + 1 = 5 icons, and its total 3 + 3 + 7 = 13 is over 8, so
				// they are spaced 19 pixels apart instead of 22.
				int offset = 10;
				int step = 22;
				if (blastRange[cursorRow + 1] + maxBombs[cursorRow + 1] + playerSpeed[cursorRow + 1] > 8)
					step = 19;
				for (int i = 1; i < blastRange[cursorRow + 1]; i++)
				{
					drawIndexedImage(graphics, images, 100, left + offset, top + 3 * rowHeight - 2);
					offset += step;
				}

				for (int i = 1; i < maxBombs[cursorRow + 1]; i++)
				{
					drawIndexedImage(graphics, images, 101, left + offset, top + 3 * rowHeight - 2);
					offset += step;
				}

				for (int i = 6; i < playerSpeed[cursorRow + 1]; i++)
				{
					drawIndexedImage(graphics, images, 110, left + offset, top + 3 * rowHeight - 2);
					offset += step;
				}

				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0)
				{
					if (--animFrame < 0)
						animFrame = 1;
					playSound(2, 4);
				} else
				if ((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
				{
					if (++animFrame > 1)
						animFrame = 0;
					playSound(2, 4);
				}
				if ((heldKeys & 0x400000) != 0)
				{
					openRecords();
					// The opponent settings are saved only when leaving by the back bit: records
					// 10 personalities, 12 opponentTypes and 11 opponentWins.
					saveIntArray(10, personalities);
					saveIntArray(12, opponentTypes);
					saveIntArray(11, opponentWins);
					closeRecords();
					switchScreen(7);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					switch (animFrame)
					{

						case 0:
							if (++personalities[cursorRow] > 7)
								personalities[cursorRow] = 0;
						break;

						case 1:
							if (++opponentTypes[cursorRow] > 6)
								opponentTypes[cursorRow] = 0;
						break;
					}
					frameCounter = 0;
				}
				break;
			}

			// Arena menu with six entries. Select stores the arena and either starts a local round
			// (12) or, in a linked game, makes this device the host in state 61.
			case 11:
			{
				int left = 30 + marginX;
				int top = 110 + offsetTop;
				// The arena name is centred on left + 90. Arena 0..5 uses
				// gameStrings[38..43].
				int nameWidth = getTextWidth(gameStrings[38 + animFrame]);
				// The whole screen is redrawn on frames 0 and 1, which is how a new arena name
				// replaces the old one.
				if (frameCounter == 0 || frameCounter == 1)
				{
					drawBackground(graphics);
					drawSelector(graphics, left + 90 - nameWidth / 2 - 30, top + 68);
					drawTextChars(graphics, new StringBuffer().append(gameStrings[37]).append("").toString(), left - 16, top);
					drawIndexedImage(graphics, images, 90, left + 86, top + 38);
					drawIndexedImage(graphics, images, 91, left + 86, top + 94);
					drawTextChars(graphics, gameStrings[38 + animFrame], left + 90 - nameWidth / 2, top + 68);
				}
				drawSelector(graphics, left + 90 - nameWidth / 2 - 30, top + 68);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
				{
					if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0)
					{
						if (--animFrame < 0)
							animFrame = 5;
					} else
					if ((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
					{
						animFrame++;
						if (animFrame > 5)
							animFrame = 0;
					}
					playSound(2, 4);
					frameCounter = 0;
					// Returning skips this tick's waitFrame, so frameCounter stays 0 and the next
					// tick redraws everything with the new name.
					return;
				} else
				{
					if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
					{
						arena = animFrame;
						if (linkedGame)
						{
							mode = 0;
							switchScreen(61);
						} else
						{
							switchScreen(12);
						}
					}
					if ((heldKeys & 0x400000) != 0)
						switchScreen(linkedGame ? 60 : 8);
				}
				break;
			}

			// Sets up a battle round, draws it once and moves to the start caption; the start
			// sound is requested twice.
			case 12:
				startLevel();
				introShown = true;
				drawBoard();
				drawSprites();
				waitFrame();
				switchScreen(13);
				playSound(2, 17);
				playSound(2, 17);
				// State 13 runs for 3.7 s from this time.
				lastFrameTime = System.currentTimeMillis();
			break;

			// Start caption: the text rises one pixel per frame from y 140, with a 50 ms sleep per
			// frame, until 3.7 s have passed.
			case 13:
				drawBoard();
				drawSprites();
				drawTextChars(graphics, gameStrings[8], (screenWidth - getTextWidth(gameStrings[8])) / 2, 140 - animFrame);
				waitFrame();
				animFrame++;
				if (System.currentTimeMillis() > lastFrameTime + 3700L) {
					switchScreen(14);
				} else {
					Thread.sleep(50L);
				}
			break;

			// One battle frame: exchange keys in a linked game, update the danger map, move every
			// player, draw, then check the round end, timer and pause.
			case 14:
			{
				// With suspendState at 100, the whole frame is skipped, including waitFrame.
				if (suspendState == 100)
					return;
				// Music that has stopped is started again here.
				checkMusicEnd();
				if (linkedGame) {
					if (slotKeys == null)
						slotKeys = new int[4];
					// A queued message (chatToSend) is sent once, in place of that frame's keys, and
					// then cleared.
					if (chatToSend != -1) {
						// Chat replaces this frame's key packet, so the peer keeps its last keys
						// for this slot during that frame.
						sendToAll(2, chatToSend);
						chatToSend = -1;
					} else
					{
						// Every frame sends this device's keys, and the loop below waits for the
						// peer's packet, so both devices advance one frame at a time.
						sendToAll(0, keyMask);
					}
					// playerSlots gives each slot's role. 0 means played on this device and it takes
					// keyMask; 1 means a remote player read from the link; 2 means
					// computer-driven; -1 means empty and it is skipped.
					for (int slot = 0; slot < 4; slot++)
					{
						// A slot played on this device uses keyMask directly.
						if (playerSlots[slot] == 0)
						{
							slotKeys[slot] = keyMask;
						}
						if (playerSlots[slot] == 1)
						{
							// receivePacket blocks until a packet arrives; after 60 s without one
							// it switches to state 63.
							receivePacket(slot);
							if (gameState == 63)
								break;
							// Kind 1 with argument 2 is the pause signal that switchScreen(22)
							// sends on the other device, so both devices pause together.
							if (actionKind == 1 && actionArg == 2)
							{
								switchScreen(22);
								break;
							}
							// A chat packet shows gameStrings[120 + arg] for 15 frames.
							if (actionKind == 2)
							{
								chatShown = actionArg;
								chatTimer = 15;
							} else
							if (actionKind == 0)
							{
								// Keys packet: the remote player's keys are applied to its slot.
								slotKeys[slot] = actionArg;
							}
						}
					}

					if (gameState == 63)
						break;
					if (chatTimer >= 0)
						chatTimer--;
					// The danger map is built before any computer player plans, from the tileMap
					// left by the previous call.
					buildThreatMap();
					countFlags();
					opponentsAlive = 0;
					// opponentsAlive counts living opponents only, meaning slots 1..3.
					for (int i = 1; i < 4; i++)
						if (playerAlive2[i])
							opponentsAlive++;

					// Computer slots plan and move through planBombPlacement; every other living
					// slot moves through movePlayer with its slot keys.
					for (int slot = 0; slot < 4; slot++)
					{
						if (playerAlive2[slot])
						{
							if (playerSlots[slot] == 2)
							{
								playerAlive[slot] = false;
								planBombPlacement(slot);
							}
							else
							{
								try
								{
									movePlayer(slot, slotKeys[slot]);
								}
								catch (Exception e) { }
							}
						}
					}

					for (int slot = 0; slot < itemsInPlay; slot++)
					{
						// An item is drawn back into the grid only where the cell is 0, with the
						// value 64 + its type. The grid is 13 wide and 11 high (143 cells); row
						// 2, column 3 is index 2 * 13 + 3 = 29.
						if (itemType[slot] != 0 && tileMap[itemRow[slot] * 13 + itemCol[slot]] == 0)
						{
							boardCells[itemRow[slot] * 13 + itemCol[slot]] = 64 + itemType[slot];
							tileMap[itemRow[slot] * 13 + itemCol[slot]] = 64 + itemType[slot];
						}
					}

				} else
				{
					// Single-player order: the human moves and items are stamped before the threat
					// map is built, and the computer players plan after it.
					movePlayer(0, keyMask);
					for (int slot = 0; slot < itemsInPlay; slot++)
					{
						if (itemType[slot] != 0 && tileMap[itemRow[slot] * 13 + itemCol[slot]] == 0)
						{
							boardCells[itemRow[slot] * 13 + itemCol[slot]] = 64 + itemType[slot];
							tileMap[itemRow[slot] * 13 + itemCol[slot]] = 64 + itemType[slot];
						}
					}

					buildThreatMap();
					countFlags();
					opponentsAlive = 0;
					for (int i = 1; i < 4; i++)
						if (playerAlive2[i])
							opponentsAlive++;

					for (int slot = 1; slot < 4; slot++)
					{
						if (playerAlive2[slot])
						{
							playerAlive[slot] = false;
							planBombPlacement(slot);
						}
					}

				}
				// Board and sprites are drawn after all moves, so the frame shows this frame's
				// results.
				drawBoard();
				drawSprites();
				if (linkedGame && chatTimer >= 0)
					drawCaption(graphics, chatShown, chatTimer);
				// lastAlive ends up as the highest-numbered living slot, which only matters when
				// exactly one is alive.
				int lastAlive = 0;
				int aliveCount = 0;
				for (int slot = 0; slot < 4; slot++)
				{
					if (playerAlive2[slot])
					{
						lastAlive = slot;
						aliveCount++;
					}
				}

				// The first sequence toggles invincibility in battle as well.
				if (cheatEntered1)
				{
					resetCheat1();
					invincible = !invincible;
				}
				// One survivor wins the round. With cheatEntered2 every slot played on this device is
				// revived, and slot 0 is credited.
				if (aliveCount == 1 || cheatEntered2)
				{
					if (cheatEntered2)
					{
						lastAlive = 0;
						for (int slot = 0; slot < 4; slot++)
						{
							playerAlive2[slot] = false;
							if (playerSlots[slot] == 0)
								playerAlive2[slot] = true;
						}
						resetCheat2();
					}
					// The winner's round count goes up before the victory animation starts.
					activePlayer = lastAlive;
					playerScore[activePlayer]++;
					switchScreen(17);
					// The frame is presented here because the return below skips the final
					// waitFrame. The return also skips the disease, timer and pause handling for
					// this frame.
					waitFrame();
					return;
				}
				// The fourth sequence kills everyone and ends the round as a draw.
				if (cheatEntered4)
				{
					for (int slot = 0; slot < 4; slot++)
						playerAlive2[slot] = false;
					resetCheat4();
					switchScreen(15);
				} else
				if (cheatEntered5)
				{
					resetCheat5();
				} else
				if (aliveCount == 0)
					switchScreen(15);
				else
				if (!playerAlive2[0])
				{
					// Once the human is dead but opponents remain, the command labels are set
					// once, while leftCommand is still null.
					if (leftCommand == null && opponentsAlive > 0)
						setCommandLabels(gameStrings[9], gameStrings[11]);
					// With the left soft key, random.nextInt() % 2 is -1, 0 or 1, so the pick is
					// slot 1, 2 or 3, retried until that slot is alive; that slot then wins the
					// round.
					if ((heldKeys & 0x200000) != 0)
					{
						do
							activePlayer = 2 + random.nextInt() % 2;
						while (!playerAlive2[activePlayer]);
						for (int slot = 0; slot < 4; slot++)
							playerAlive2[slot] = false;

						playerAlive2[activePlayer] = true;
						playerScore[activePlayer]++;
						switchScreen(17);
					}
				}
				for (int slot = 0; slot < 4; slot++)
				{
					// While a disease runs, diseaseTimer counts down to 0, and speed is restored
					// from speedBeforeDisease on each of those frames.
					if (disease[slot] != 0)
					{
						diseaseTimer[slot]--;
						if (diseaseTimer[slot] == 0)
							disease[slot] = 0;
						playerSpeed[slot] = speedBeforeDisease[slot];
					}
				}

				// At 420 frames left, shown as 30, a warning sound plays; below 0 the round ends
				// as a draw.
				timeLeft--;
				if (timeLeft == 420)
					playSound(2, 11);
				if (timeLeft < 0)
					switchScreen(15);
				// The right soft key or a pending pause request opens the pause menu.
				if ((heldKeys & 0x400000) != 0 || pauseRequested)
					switchScreen(22);
			}
			break;

			// Draw ending: movement and drawing go on until the death animations finish.
			case 15:
				if (linkedGame)
				{
					for (int slot = 0; slot < 4; slot++)
					{
						if (playerSlots[slot] == 0)
						{
							movePlayer(slot, slotKeys[slot]);
						}
					}

				} else
				{
					movePlayer(0, keyMask);
				}
				drawBoard();
				drawSprites();
				// drawSprites raises walkFrame of each drawn dead player up to 32, so four players
				// reach a total of 128 together; otherwise frameCounter ends the state after 128
				// frames.
				if (walkFrame[0] + walkFrame[1] + walkFrame[2] + walkFrame[3] >= 128 || frameCounter >= 128)
					switchScreen(16);
			break;

			// Draw result panel. Linked: the lose picture with a small shake, and select
			// disconnects and returns to the mode menu. Local: the score table, and select starts
			// the next round.
			case 16:
				if (linkedGame)
				{
					int left = (screenWidth - 208) / 2;
					int top = 32 + offsetTop - (smallScreen ? 12 : 0);
					if (frameCounter == 1)
					{
						drawPanel(left, top, 208, 220);
						top += 4;
						drawTextWithStyle(graphics, gameStrings[55], (screenWidth - getTextWidth(gameStrings[55])) / 2, top + 12, 0);
					} else
					{
						// After the first frame only the band around the picture is repainted,
						// which keeps the redraw small.
						graphics.setClip(0, (top + 48) * 240 / 240, getWidth(), (top + 180 - top - 48) * 240 / 240);
						drawPanel(left, top, 208, 220);
						top += 4;
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
					}
					// random.nextInt() % 2 is -1, 0 or 1, so the picture shakes by up to a pixel
					// on each axis.
					drawIndexedImage(graphics, bgImages, 0, (screenWidth - getImageWidth(bgImages, 0)) / 2 + random.nextInt() % 2, top + 50 + random.nextInt() % 2);
					animFrame++;
					if ((heldKeys & 0x200000) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x20) != 0)
					{
						disconnect();
						switchScreen(32);
					}
				} else
				{
					int left = (screenWidth - 208) / 2;
					int top = 32 + offsetTop - (smallScreen ? 12 : 0);
					drawPanel(left, top, 208, 220);
					top -= 10;
					drawIndexedImage(graphics, iconImages, 10, (screenWidth - getImageWidth(iconImages, 10)) / 2, top + 21);
					for (int slot = 0; slot < 4; slot++)
					{
						if ((!linkedGame || playerSlots[slot] != -1))
							drawImageAligned(graphics, images, 14 + 15 * slot + ((animFrame & 4) >> 2), left + 50 + slot * 30, top + 52);
					}
					graphics.setColor(255, 255, 255);
					drawTextChars(graphics, gameStrings[19], left + 8, top + 84 + 0);
					for (int i = 0; i < 3; i++)
						drawTextChars(graphics, new StringBuffer().append(gameStrings[15]).append(i + 1).toString(), left + 8, top + 114 + i * 30 + 0);

					// One icon per round won, 18 pixels apart, on each player's row.
					for (int slot = 0; slot < 4; slot++)
						for (int i = 0; i < playerScore[slot]; i++)
							drawIndexedImage(graphics, images, 92, left + 104 + i * 18, top + 87 + 30 * slot);
					int textWidth = getTextWidth(new StringBuffer().append(gameStrings[28]).append(":").toString());
					int slot = 0;
					drawTextChars(graphics, new StringBuffer().append(gameStrings[28]).append(":").toString(), left + 8, top + 204 + 0);
					drawNumber(graphics, left + 8 + textWidth + 8 + 9 + 4, top + 204, roundsToWin, 1);
					String label = roundsToWin == 1 ? gameStrings[26] : gameStrings[27];
					// A label longer than 7 characters is cut to its first 4 and a full stop, for
					// example "Rounds!!" becomes "Roun.".
					if (label.length() > 7)
						label = new StringBuffer().append(label.substring(0, 4)).append(".").toString();
					drawTextChars(graphics, label, left + 8 + textWidth + 8 + 9 + 4 + 8, top + 204 + 0);
					animFrame++;
					if ((heldKeys & 0x200000) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x20) != 0)
						switchScreen(12);
				}
			break;

			// Victory animation: the winner's sprite celebrates while the others play their death
			// frames, until the same 128-frame limit as state 15.
			case 17:
				if (linkedGame)
				{
					for (int slot = 0; slot < 4; slot++)
					{
						if (playerSlots[slot] == 0)
						{
							movePlayer(slot, slotKeys[slot]);
						}
					}

				} else
				{
					movePlayer(0, keyMask);
				}
				drawBoard();
				drawSprites();
				if (walkFrame[0] + walkFrame[1] + walkFrame[2] + walkFrame[3] >= 128 || frameCounter >= 128)
					switchScreen(18);
			break;

			// Round result. Linked: a local or remote win message, then select goes to state 65.
			// Local: the score table with the winner highlighted, then select ends the match at
			// roundsToWin or starts the next round.
			case 18:
				if (linkedGame)
				{
					int left = (screenWidth - 208) / 2;
					int top = 32 + offsetTop - (smallScreen ? 12 : 0);
					if (frameCounter == 1)
					{
						drawPanel(left, top, 208, 220);
						top += 4;
						// The winning text depends on whether the winner was played on this device
						// (playerSlots 0) or remotely.
						if (playerSlots[activePlayer] == 0)
							drawTextWithStyle(graphics, gameStrings[54], (screenWidth - getTextWidth(gameStrings[54])) / 2, top + 12, 2);
						else
							drawTextWithStyle(graphics, gameStrings[82], (screenWidth - getTextWidth(gameStrings[82])) / 2, top + 12, 6);
					} else
					{
						// Only the picture band is repainted after the first frame.
						graphics.setClip(0, (top + 48) * 240 / 240, getWidth(), (top + 180 - top - 48) * 240 / 240);
						drawPanel(left, top, 208, 220);
						top += 4;
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
					}
					drawIndexedImage(graphics, bgImages, 0, (screenWidth - getImageWidth(bgImages, 0)) / 2 + random.nextInt() % 2, top + 50 + random.nextInt() % 2);
					animFrame++;
					if (((heldKeys & 0x200000) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x20) != 0) && linkedGame)
						switchScreen(65);
				} else
				{
					int left = (screenWidth - 208) / 2;
					int top = 32 + offsetTop - (smallScreen ? 12 : 0);
					if (frameCounter == 1)
					{
						drawPanel(left, top, 208, 220);
						top -= 10;
						drawIndexedImage(graphics, iconImages, 11, (screenWidth - getImageWidth(iconImages, 11)) / 2 + 8, top + 21);
						drawTextChars(graphics, gameStrings[19], left + 8, top + 84 + 0);
						for (int i = 0; i < 3; i++)
							drawTextChars(graphics, new StringBuffer().append(gameStrings[15]).append(i + 1).toString(), left + 8, top + 114 + i * 30 + 0);

						for (int slot = 0; slot < 4; slot++)
							for (int i = 0; i < playerScore[slot]; i++)
								drawIndexedImage(graphics, images, 92, left + 104 + i * 18, top + 87 + 30 * slot);
						int textWidth = getTextWidth(new StringBuffer().append(gameStrings[28]).append(":").toString());
						int slot = 0;
						drawTextChars(graphics, new StringBuffer().append(gameStrings[28]).append(":").toString(), left + 8, top + 204 + 0);
						drawNumber(graphics, left + 8 + textWidth + 8 + 9, top + 204, roundsToWin, 1);
						String label = roundsToWin == 1 ? gameStrings[26] : gameStrings[27];
						if (label.length() > 7)
							label = new StringBuffer().append(label.substring(0, 4)).append(".").toString();
						drawTextChars(graphics, label, left + 8 + textWidth + 8 + 9 + 4 + 8, top + 204 + 0);
					} else
					{
						// Only a 30-pixel band starting at top + 40 is repainted, which is where
						// the animated player sprites sit.
						graphics.setClip(0, (top + 50 - 10) * 240 / 240, getWidth(), (top - 10 + 80 + 0 - top - 50 + 10) * 240 / 240);
						drawPanel(left, top, 208, 220);
						top -= 10;
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
					}
					for (int slot = 0; slot < 4; slot++)
					{
						// In a single-player match linkedGame is false, so the check returns early
						// and slotKeys is never read. That matters because slotKeys is
						// only allocated in the linked branch of state 14 and may still be null
						// here.
						if (!linkedGame || slotKeys[slot] != -1)
						{
							// The winner uses its cheering frames 12 and 13 (plus 15 per slot);
							// the others use frames 14 and 15.
							if (activePlayer == slot)
								drawImageAligned(graphics, images, 12 + 15 * slot + ((animFrame & 4) >> 2), left + 50 + slot * 30, top + 50);
							else
								drawImageAligned(graphics, images, 14 + 15 * slot + ((animFrame & 4) >> 2), left + 50 + slot * 30, top + 50);
						}
					}

					animFrame++;
					if ((heldKeys & 0x200000) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x20) != 0)
						if (playerScore[activePlayer] == roundsToWin)
							switchScreen(19);
						else
							switchScreen(12);
				}
			break;

			// Match winner screen. The panel is fully redrawn on frames 0, 1 and 16 of every 30,
			// showing the winner's text in the first half of the cycle and icon 9's text in the
			// second.
			case 19:
			{
				int left = (screenWidth - 208) / 2;
				int top = 32 + offsetTop - (smallScreen ? 12 : 0);
				if (frameCounter % 30 == 1 || frameCounter % 30 == 0 || frameCounter % 30 == 16)
				{
					drawPanel(left, top, 208, 220);
					top += 4;
					if (activePlayer == 0)
					{
						drawIndexedImage(graphics, iconImages, 12, (screenWidth - getImageWidth(iconImages, 12)) / 2, top + 14);
						if (frameCounter % 30 <= 15)
							drawTextChars(graphics, gameStrings[19], (screenWidth - getTextWidth(gameStrings[19])) / 2, top + 182);
					} else
					{
						drawIndexedImage(graphics, iconImages, 4, (screenWidth - getImageWidth(iconImages, 4)) / 2, top + 12);
						if (frameCounter % 30 <= 15)
						{
							int labelWidth = getTextWidth(gameStrings[15]) + 9;
							drawTextChars(graphics, gameStrings[15], (screenWidth - labelWidth) / 2 - 2, top + 182 + 0);
							// For a computer winner the slot number follows its label.
							drawNumber(graphics, (screenWidth + labelWidth) / 2 + 4, top + 182 + 0, activePlayer, 1);
						}
					}
					if (frameCounter % 30 > 15)
						drawIndexedImage(graphics, iconImages, 9, (screenWidth - getImageWidth(iconImages, 9)) / 2, top + 182);
				} else
				{
					graphics.setClip(0, (top + 48) * 240 / 240, getWidth(), (top + 180 - top - 48) * 240 / 240);
					drawPanel(left, top, 208, 220);
					top += 4;
					graphics.setClip(0, 0, canvasWidth, canvasHeight);
				}
				drawIndexedImage(graphics, bgImages, 0, (screenWidth - getImageWidth(bgImages, 0)) / 2 + random.nextInt() % 2, top + 50 + random.nextInt() % 2);
				animFrame++;
				// Select returns to the battle menu, which resets all players' stats and round
				// wins.
				if ((heldKeys & 0x200000) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x20) != 0)
					switchScreen(7);
				break;
			}

			// Stage intro: shows the stage caption, sets up the level, then blocks for about 2.4 s
			// before falling into the first play frame.
			case 20:
			{
				String scoreText = gameStrings[44];
				int scoreWidth = getTextWidth(scoreText) + 8;
				int totalWidth = scoreWidth + 18 + 8 + getTextWidth(gameStrings[8]);
				// The caption is centred vertically in the area above the soft key bar.
				int topY = (screenHeight - commandBarHeight - 30) / 2;
				int lineY = topY - 0 + 2 + (compactLayout ? 4 : 0);
				graphics.setColor(0);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				int unusedY = 0;
				drawTextChars(graphics, scoreText, (screenWidth - totalWidth) / 2, topY + 0 + 0);
				// The stage number shown is stage + 1, so stage index 0 shows as 1.
				drawNumber(graphics, (screenWidth - totalWidth) / 2 + 18 + scoreWidth, lineY, stage + 1, 2);
				drawTextChars(graphics, gameStrings[8], (screenWidth - totalWidth) / 2 + 18 + 8 + scoreWidth, topY + 0 + 0);
				waitFrame();
				System.gc();
				// Music still playing from the previous screen is stopped before the intro sound.
				stopSlot(2);
				playSound(2, 10);
				lastFrameTime = System.currentTimeMillis();
				resetLevel();
				introShown = true;
				// This blocks the whole loop, polling every 100 ms until 2.4 s have passed since
				// the caption was shown.
				for (; System.currentTimeMillis() < lastFrameTime + 2400; Thread.sleep(100L));
				switchScreen(21);
			}
			// falls through into the first frame of the level

			case 21:
				// One story frame: move the player and the enemies, check contacts and explosions,
				// restore the item and exit cells, draw, then handle the timer, pause and key
				// sequences.
				if (suspendState == 100)
					return;
				checkMusicEnd();
				movePlayer(0, keyMask);
				moveActors();
				// eatPellets may switch to the death state or the stage clear state; the rest of
				// this frame still runs.
				eatPellets();
				// Only slot 0's item is stamped, and only while itemCollected is 0.
				if (itemType[0] != 0 && itemCollected == 0 && tileMap[itemRow[0] * 13 + itemCol[0]] == 0)
				{
					boardCells[itemRow[0] * 13 + itemCol[0]] = 64 + itemType[0];
					tileMap[itemRow[0] * 13 + itemCol[0]] = 64 + itemType[0];
				}
				// The exit cell becomes 2 as soon as its brick is gone, so the exit appears under
				// a destroyed brick.
				if (tileMap[exitRow * 13 + exitCol] == 0)
				{
					boardCells[exitRow * 13 + exitCol] = 2;
					tileMap[exitRow * 13 + exitCol] = 2;
				}
				drawBoard();
				drawStorySprites();
				if (invulnerableTimer > 0)
					invulnerableTimer--;
				// Running out of time kills the player.
				timeLeft--;
				if (timeLeft < 0)
					switchScreen(28);
				if ((heldKeys & 0x400000) != 0 || pauseRequested)
					switchScreen(22);
				if (cheatEntered1)
				{
					resetCheat1();
					invincible = !invincible;
				}
				if (cheatEntered2)
				{
					resetCheat2();
					// The second sequence clears the stage at once.
					switchScreen(23);
				}
				if (cheatEntered3)
				{
					resetCheat3();
					// Setting 29 here makes the stage++ in state 23 reach exactly 30, which
					// sends play to the final screen 24 instead of the next stage.
					stage = 29;
					switchScreen(23);
				}
				if (cheatEntered4)
					resetCheat4();
				if (cheatEntered5)
					resetCheat5();
			break;

			// Pause menu with rows 0 resume, 1 sound, 2 vibration and 3 quit. Small canvases move
			// the rows up 6 pixels and close them up by 2.
			case 22:
			{
				int rowY = 130 + (canvasHeight < 172 ? -6 : 0);
				int left = 10 + marginX;
				int step = 30 + (canvasHeight < 172 ? -2 : 0);
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextWithStyle(graphics, gameStrings[11], (screenWidth * 5 / 4 - getTextWidth(gameStrings[11])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2, 2);
					String sep = ": ";
					drawTextWithStyle(graphics, gameStrings[9], left + 34, rowY + offsetTop, 1);
					String text = new StringBuffer().append(gameStrings[0]).append(sep).toString();
					String soundText;
					// The sound row shows gameStrings[3] for soundMode 2, [4] for 3 and [2]
					// otherwise.
					if (soundMode == 2)
						soundText = new StringBuffer().append(text).append(gameStrings[3]).toString();
					else if (soundMode == 3)
						soundText = new StringBuffer().append(text).append(gameStrings[4]).toString();
					else
						soundText = new StringBuffer().append(text).append(gameStrings[2]).toString();
					drawTextChars(graphics, soundText, left + 34, rowY + step + offsetTop);
					drawCheckboxAt(graphics, left + 34, rowY + step * 2 + offsetTop, vibration == 1);
					drawTextChars(graphics, gameStrings[62], left + 34 + 30, rowY + step * 2 + offsetTop);
					drawTextWithStyle(graphics, gameStrings[10], left + 34, rowY + step * 3 + 0 + offsetTop, 3);
				}
				drawSelector(graphics, left + 6, rowY + animFrame * step + offsetTop);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
				{
					if (((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0) && --animFrame < 0)
						animFrame = 3;
					if (((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) && ++animFrame > 3)
						animFrame = 0;
					playSound(2, 4);
				}
				// In a linked game both devices send their pause choice every frame (3 resume, 4
				// quit, 0 none) and read the peer's, so either player's choice applies to both.
				if (linkedGame)
				{
					if ((heldKeys & 0x20) == 0 && (heldKeys & 0x100000) == 0 && (heldKeys & 0x200000) == 0)
					{
						sendToAll(1, 0);
					} else
					{
						if (animFrame == 0)
							sendToAll(1, 3);
						else if (animFrame == 3)
							sendToAll(1, 4);
						else
							sendToAll(1, 0);
					}

					for (int i = 0; i < 4; i++)
					{
						if (playerSlots[i] == 1)
						{
							receivePacket(i);
							// A lost link switches to state 63 inside receivePacket, and this
							// state stops handling at once.
							if (gameState == 63)
								break;
							else if (actionArg == 3)
							{
								resumeGame();
								break;
							} else if (actionArg == 4)
							{
								switchScreen(3);
								break;
							}
						}
					}

					if (gameState == 63)
						break;
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					if (animFrame == 0)
					{
						resumeGame();
						break;
					}
					if (animFrame == 3)
					{
						// Quitting from a story game saves the score first when it beats the high
						// score.
						if (previousState == 21 && score > highScore)
							saveHighScore();
						switchScreen(3);
					} else
					if (animFrame == 1)
					{
						cycleSoundMode();
						openRecords();
						saveIntRecord(2, soundMode);
						closeRecords();
					} else if (animFrame == 2)
						toggleVibrate();
					frameCounter = 0;
				}
				// The right soft key quits just like row 3.
				if ((heldKeys & 0x400000) != 0)
				{
					if (previousState == 21 && score > highScore)
						saveHighScore();
					switchScreen(3);
				}
			}
			break;

			// Stage clear: shows the caption for 64 frames, or 100 with sound on, then adds the
			// time bonus and moves to the next stage or the ending.
			case 23:
				if (frameCounter == 1)
					drawIndexedImage(graphics, iconImages, 13, (screenWidth - getImageWidth(iconImages, 13)) / 2, 100 + baseY);
				animFrame++;
				// The clear screen holds for 64 frames, or 100 when soundMode is not 0.
				if (soundMode != 0 ? animFrame > 100 : animFrame > 64)
				{
					stage++;
					itemCollected = 0;
					// Integer division runs before the multiply, so the bonus grows in steps of
					// 10. For example, timeLeft 700 gives 700 / 14 * 10 = 500, and any timeLeft below
					// 14 gives 0.
					score += timeLeft / 14 * 10;
					// Clearing stage 29 makes stage 30, which shows the ending instead of a next
					// stage.
					if (stage == 30)
					{
						switchScreen(24);
						playSound(2, 1);
						bgImages[0] = null;
						System.gc();
						// The ending picture is the sprite at 146 + activePlayer.
						bgImages[0] = images[146 + activePlayer];
					} else
					{
						// tileMap is refreshed from boardCells before the progress is saved.
						System.arraycopy(boardCells, 0, tileMap, 0, 143);
						openRecords();
						saveIntRecord(4, blastRange[0]);
						saveIntRecord(5, maxBombs[0]);
						saveIntRecord(6, stage);
						// Record slots written here must match the loads in state 32: 4
						// blastRange[0], 5 maxBombs[0], 6 stage, 7 powerFlags[0], 8
						// lives. Record 6 is also read back into savedStage from the main menu.
						saveIntRecord(7, powerFlags[0]);
						saveIntRecord(8, lives);
						closeRecords();
						switchScreen(20);
					}
				}
			break;

			// Ending: the high score and score lines are drawn once, and a picture bobs up and
			// down in a 16-frame cycle of -4 to +4 pixels.
			case 24:
			{
				if (frameCounter == 1)
				{
					fillColorRect(graphics, 0, 0, canvasWidth, viewHeight);
					graphics.setColor(255, 255, 255);
					int y0 = 150 + offsetTop;
					int w0 = getImageWidth(iconImages, 5) + 81;
					drawIndexedImage(graphics, iconImages, 5, (screenWidth - w0) / 2, y0);
					drawNumber(graphics, (screenWidth - w0) / 2 + w0, y0, highScore, 7);
					drawIndexedImage(graphics, iconImages, 7, (screenWidth - w0) / 2, y0 + 30);
					drawNumber(graphics, (screenWidth - w0) / 2 + w0, y0 + 30, score, 7);
				}
				if (frameCounter >= 1)
				{
					drawIndexedImage(graphics, bgImages, 0, (screenWidth - getImageWidth(bgImages, 0)) / 2, 10 + offsetTop / 2);
					int[] seq = { 0, -1, -2, -3, -4, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1 };
					int dy = seq[animFrame & 0xf];
					drawIndexedImage(graphics, iconImages, 3, (screenWidth - getImageWidth(iconImages, 3)) / 2, 84 + dy + offsetTop / 2);
					animFrame++;
				}
				// Select saves a new high score if the score beats it, then returns to the main
				// menu.
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					if (score > highScore)
						saveHighScore();
					switchScreen(3);
				}
				break;
			}

			// Death animation: the board keeps running, the player vibrates on frame 1, and frame
			// 32 takes a life and either restarts the stage or ends the game.
			case 28:
				movePlayer(0, keyMask);
				moveActors();
				drawBoard();
				drawStorySprites();
				animFrame++;
				if (animFrame == 1)
					vibrate(400);
				if (animFrame == 32)
				{
					// lives counts the remaining tries. Starting from 2, deaths take it to 1,
					// 0 and then -1, so the third death ends the game and clears the saved stage
					// in record 6.
					lives--;
					powerFlags[0] = 0;
					// The stage restart goes through state 20, which runs resetLevel again.
					if (lives < 0)
					{
						openRecords();
						saveIntRecord(6, 0);
						closeRecords();
						switchScreen(29);
					} else
					{
						switchScreen(20);
					}
				}
				// Each dying frame sleeps 50 ms more.
				Thread.sleep(50L);
				if (pauseRequested)
					switchScreen(22);
			break;

			// Game over entry runs for a single frame before the continue screen.
			case 29:
				if (score > highScore)
					saveHighScore();
				switchScreen(30);
			// Records the score through saveHighScore only when it beats highScore, then shows the
			// continue screen.
			break;

			// Continue screen with two rows; any up or down key toggles between them with
			// animFrame ^= 1.
			case 30:
			{
				String[] ss = { gameStrings[9], gameStrings[21] };
				int gap = 0;
				int sel = 0;
				if (frameCounter == 1)
				{
					fillColorRect(graphics, 0, 0, canvasWidth, viewHeight);
					drawIndexedImage(graphics, iconImages, 4, (screenWidth - getImageWidth(iconImages, 4)) / 2, 30 + offsetTop);
					drawIndexedImage(graphics, iconImages, 5, (screenWidth - getImageWidth(iconImages, 5)) / 2, 90 + offsetTop);
					drawNumber(graphics, (screenWidth + 63) / 2, 120 + offsetTop, score, 7);
					for (int i = 0; i < ss.length; i++)
						drawTextChars(graphics, ss[i], (screenWidth - getTextWidth(ss[i])) / 2, 174 + offsetTop + 30 * i);

				}
				// The selector is drawn every frame, 30 pixels left of the chosen row's text.
				drawSelector(graphics, (screenWidth - getTextWidth(ss[animFrame])) / 2 - 30, 174 + offsetTop + 30 * animFrame);
				graphics.setColor(255, 255, 255);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
				{
					animFrame ^= 1;
					playSound(2, 4);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					if (animFrame == 0)
					{
						// Continuing keeps stage, so the same stage restarts with two tries
						// and the score back at 0.
						lives = 2;
						score = 0;
						powerFlags[0] = 0;
						playerSpeed[0] = 6;
						switchScreen(20);
					} else
					{
						if (score > highScore)
							saveHighScore();
						switchScreen(3);
					}
				}
				// Each frame of this screen sleeps 100 ms more.
				Thread.sleep(100L);
				break;
			}

			// Game mode menu with four rows: 0 new story, 1 continue story, 2 battle against the
			// computer, 3 link menu. The right soft key returns to the main menu.
			case 32:
				drawOptions(graphics);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) {
					if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0)
					{
						if (--animFrame < 0)
							animFrame = 3;
						// savedStage is record 6, the saved stage. When it is 0 nothing has been
						// saved, and when it is 30 every stage was cleared. In both cases entry 1
						// is stepped over in both directions, so it can never be selected.
						if (animFrame == 1 && (savedStage == 0 || savedStage == 30))
							animFrame--;
					}
					if ((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) {
						if (++animFrame > 3)
							animFrame = 0;
						if (animFrame == 1 && (savedStage == 0 || savedStage == 30))
							animFrame++;
					}
					playSound(2, 4);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					// New story sets two tries and clears record 6; continue reads blast range,
					// bombs, stage, power flags and lives back from records 4 to 8.
					if (animFrame == 0 || animFrame == 1)
					{
						linkedGame = false;
						if (animFrame == 0)
						{
							lives = 2;
							openRecords();
							saveIntRecord(6, 0);
							closeRecords();
						}
						if (animFrame == 1)
						{
							openRecords();
							blastRange[0] = loadInt(4);
							maxBombs[0] = loadInt(5);
							stage = loadInt(6);
							powerFlags[0] = loadInt(7);
							lives = loadInt(8);
							closeRecords();
						}
						switchScreen(20);
					}
					if (animFrame == 2)
					{
						linkedGame = false;
						// Battle: slot 0 is played on this device and slots 1 to 3 by the
						// computer.
						setPlayerSlots(0, 2, 2, 2);
						switchScreen(7);
					}
					if (animFrame == 3)
						switchScreen(60);
				}
				if ((heldKeys & 0x400000) != 0)
					switchScreen(3);
			break;

			// Page with the high score and credit lines. The left soft key goes to state 52 and
			// the right to state 51.
			case 50:
			{
				int lineGap = 34 + (canvasHeight < 172 ? -6 : 0);
				int rowGap = 30 + (canvasHeight < 172 ? -6 : 0) + (compactLayout ? -2 : 0);
				// Small canvases and compact layouts move the block up and close the rows up.
				int top = 134 + offsetTop + (canvasHeight < 172 ? -10 : 0) + (compactLayout ? -18 : 0);
				int left = marginX;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[106], (screenWidth * 5 / 4 - getTextWidth(gameStrings[106])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawTextWithStyle(graphics, gameStrings[103], left, top, 1);
					drawTextWithStyle(graphics, gameStrings[50], left, top + lineGap, 5);
					drawNumber(graphics, left + getTextWidth(gameStrings[50]) + 63 + 12, top + lineGap, highScore, 7);
					for (int i = 0; i < creditLines.length; i++)
					{
						int creditY = top + 2 * lineGap + i * rowGap;
						drawShadowedText(graphics, creditLines[i], left * 240 / 240, creditY * 240 / 240);
					}

				}
				if ((heldKeys & 0x200000) != 0)
					switchScreen(52);
				if ((heldKeys & 0x400000) != 0)
					switchScreen(51);
				break;
			}

			// Three cursor positions where position 1 is stepped over in both directions, so the
			// cursor moves between 0 and 2 and is drawn at top - 3 and top + 87.
			case 51:
			{
				int zero = 0;
				int top = 130 + offsetTop;
				int left = marginX - 10;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[106], (screenWidth * 5 / 4 - getTextWidth(gameStrings[106])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawWrappedText(graphics, gameStrings[112], left + 32, top, 1, 2, 30);
					drawTextWithStyle(graphics, gameStrings[21], left + 32, top + 90 + 0, 3);
				}
				drawSelector(graphics, left + 6, top - 3 + animFrame * 2 * 30 + (animFrame == 2 ? -30 : 0));
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0)
				{
					if (--animFrame < 0)
						animFrame = 2;
					if (animFrame == 1)
						animFrame = 0;
					playSound(2, 4);
				} else if ((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
				{
					if (++animFrame > 2)
						animFrame = 0;
					if (animFrame == 1)
						animFrame = 2;
					playSound(2, 4);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					if (animFrame == 0)
					{
						// Row 0 leads to state 53 when confirming is set, otherwise to state 52.
						if (confirming)
							switchScreen(53);
						else
							switchScreen(52);
					} else if (animFrame == 1)
						switchScreen(54);
					else if (animFrame == 2)
						switchScreen(3);
				}
				if ((heldKeys & 0x400000) != 0)
				{
					switchScreen(3);
				}
				break;
			}

			// Waits for the right soft key, then returns to state 51 or 53 depending on where it
			// was opened from; confirming is set when backdropImage exists.
			case 52:
				if ((heldKeys & 0x400000) != 0)
				{
					if (backdropImage != null)
						confirming = true;
					if (previousState == 50)
						switchScreen(51);
					else
						switchScreen(53);
				}
			break;

			// Digit entry. Number keys type up to 15 digits and the right soft key deletes the
			// last one; when historyLoaded is false a second row browses fxNames with the left and
			// right keys.
			case 53:
			{
				int top = 130 + offsetTop;
				int left = marginX;
				int rightPad = 10 + (mirrored ? 6 : 0);
				int barX = (left + 30) * 240 / 240 + 1;
				if (frameCounter == 1) {
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[106], (screenWidth * 5 / 4 - getTextWidth(gameStrings[106])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawTextWithStyle(graphics, gameStrings[115], left + 30, top, 1);
					graphics.setColor(255, 255, 255);
					if (mirrored)
						barX -= 30;
					graphics.drawRect(barX, (top + 30) * 240 / 240 + 1, (screenWidth - left * 2 - 30) * 240 / 240 - 1, 29);
					if (nameLength > 0)
						drawLongNumber(graphics, left + 6 + 30, top + 30 + 8, Long.parseLong(enteredName), nameLength, 11);
					if (!historyLoaded)
					{
						String name = fxNames[nameIndex];
						String desc = fxDescs[nameIndex];
						name = name.substring(0, Math.min(name.length(), 10));
						desc = desc.substring(0, Math.min(desc.length(), 10));
						drawTextWithStyle(graphics, name, left + 30 + 24, top + 80, 0);
						drawTextWithStyle(graphics, desc, left + 30 + 24, top + 80 + 30, 4);
						drawIndexedImage(graphics, images, 94, left + 30, top + 80 + 2);
						drawIndexedImage(graphics, images, 95, screenWidth - left - rightPad - getImageWidth(images, 95), top + 80 + 2);
					}
				}
				// frameCounter -101 marks a changed field. waitFrame raises it to -100, this test
				// then repaints the field and sets 2, so the next waitFrame gives 3.
				if (frameCounter <= -100) {
					graphics.setColor(0, 36, 170);
					graphics.fillRect(barX + 1, (top + 30) * 240 / 240 + 1 + 1, (screenWidth - left * 2 - 30) * 240 / 240 - 1 - 2, 27);
					if (nameLength > 0)
						drawLongNumber(graphics, left + 6 + 30, top + 30 + 8, Long.parseLong(enteredName), nameLength, 11);
					frameCounter = 2;
				}
				// The typing cursor blinks: it is drawn every 5 frames and changes colour every
				// 10.
				if (animFrame == 0 && frameCounter % 5 == 0) {
					if (frameCounter % 10 == 0)
						graphics.setColor(0, 36, 170);
					else
						graphics.setColor(255, 180, 180);
					// The cursor sits after the typed digits, 11 pixels each; in mirrored locales
					// it is reflected.
					int tickX = (left + nameLength * 11 + 30 + 20) * 240 / 240;
					if (mirrored)
						tickX = canvasWidth - tickX;
					graphics.drawLine(tickX, (top + 30 + 8) * 240 / 240, tickX, (top + 30 + 6 + 18) * 240 / 240);
				}
				drawSelector(graphics, left + 5, top + animFrame * 80);
				int maxCursor = historyLoaded ? 0 : 1;
				// Only the game action bits move between rows here, so number keys 2 and 8 type
				// digits instead of moving.
				if ((heldKeys & 0x20000) != 0 || (heldKeys & 0x80000) != 0)
				{
					if ((heldKeys & 0x20000) != 0)
					{
						animFrame--;
						if (animFrame < 0)
							animFrame = maxCursor;
					}
					if ((heldKeys & 0x80000) != 0) {
						animFrame++;
						if (animFrame > maxCursor)
							animFrame = 0;
					}
					if (nameLength > 0) {
						// The right label shows gameStrings[117] on the digit row and
						// gameStrings[83] on the list row.
						setCommandLabels(gameStrings[20], gameStrings[animFrame == 0 ? 117 : 83]);
						drawCommandBar(graphics);
					}
				} else if ((heldKeys & 0x400000) != 0) {
					if (nameLength > 0) {
						nameLength--;
						enteredName = enteredName.substring(0, nameLength);
						if (nameLength == 0) {
							setCommandLabels(gameStrings[20], gameStrings[83]);
							drawCommandBar(graphics);
						}
						frameCounter = -101;
					} else {
						switchScreen(51);
					}
				}
				if (animFrame == 0) {
					int keyIndex;
					// getHeldKeyIndex returns the digit of a newly pressed number key, or -1.
					if ((keyIndex = getHeldKeyIndex()) >= 0) {
						if (nameLength == 0) {
							setCommandLabels(gameStrings[20], gameStrings[117]);
							drawCommandBar(graphics);
						}
						if (nameLength < 15) {
							nameLength++;
							// Example: "12" with key 3 becomes "123" and nameLength 3.
							enteredName = new StringBuffer().append(enteredName).append(keyIndex).toString();
						}
						frameCounter = -101;
					} else if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
						switchScreen(54);
				} else if (animFrame == 1)
				{
					int lastName = fxNames.length - 1;
					if ((heldKeys & 0x10) != 0 || (heldKeys & 0x10000) != 0 || (heldKeys & 0x40) != 0 || (heldKeys & 0x40000) != 0)
					{
						if ((heldKeys & 0x10) != 0 || (heldKeys & 0x10000) != 0)
						{
							nameIndex--;
							if (nameIndex < 0)
								nameIndex = lastName;
						}
						if ((heldKeys & 0x40) != 0 || (heldKeys & 0x40000) != 0)
						{
							nameIndex++;
							if (nameIndex > lastName)
								nameIndex = 0;
						}
						// nameLength follows enteredName's length after browsing, so the field and
						// its count stay in step.
						nameLength = enteredName.length();
					} else if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
					{
						enteredName = fxDescs[nameIndex];
						switchScreen(54);
					}
				}
				// Any key restarts the frame count, unless a field repaint is already pending.
				if (heldKeys != 0 && frameCounter != -101)
					frameCounter = 0;
				break;
			}

			// Message screen; on its second frame it clears requestDone and branches on it to
			// state 51 or 56.
			case 54:
			{
				int zero = 0;
				int top = 130 + offsetTop;
				int left = marginX;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[106], (screenWidth * 5 / 4 - getTextWidth(gameStrings[106])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawWrappedText(graphics, gameStrings[116], left, top, 0, 2, 30);
				}
				if (frameCounter == 2)
					try
					{
						requestDone = false;
						if (requestDone)
						{
							confirming = false;
							switchScreen(51);
						} else
						{
							switchScreen(56);
						}
					}
					catch (Exception e) { }
			}
			break;

			// Message screen; select returns to state 51.
			case 55:
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = marginX;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[106], (screenWidth * 5 / 4 - getTextWidth(gameStrings[106])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawWrappedText(graphics, gameStrings[118], left, top, 1, 4, 30);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
					switchScreen(51);
				break;
			}

			// Message screen; the left soft key returns to state 51.
			case 56:
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = marginX;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[106], (screenWidth * 5 / 4 - getTextWidth(gameStrings[106])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawWrappedText(graphics, gameStrings[119], left, top, 3, 4, 30);
				}
				if ((heldKeys & 0x200000) != 0)
					switchScreen(51);
				break;
			}

			// Two text pages: 57 shows controlLines and 58 shows creditLines2, drawn once on the
			// first frame.
			case 57:
			case 58:
			{
				int zero = 0;
				int left = marginX;
				int top = 118 + offsetTop + (canvasHeight > 170 ? 6 : 0);
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[102], (screenWidth * 5 / 4 - getTextWidth(gameStrings[102])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawTextWithStyle(graphics, gameStrings[103], left, top, 1);
					String[] ss = gameState == 57 ? controlLines : creditLines2;
					graphics.setColor(255, 255, 255);
					// Lines are 26 px apart. Drawing stops after the first line that passes
					// screenHeight - commandBarHeight.
					int y = top + 5 + (canvasHeight > 170 ? 7 : 0);
					for (int i = 0; i < ss.length; i++) // `ss` is one of the `controlLines` or `creditLines2`
					{
						y += 26;
						drawLabel(graphics, ss[i], left, y);
						if (y > screenHeight - commandBarHeight)
							break;
					}

				}
				// Page 58 starts track 0 once, on its sixth frame.
				if (gameState == 58 && frameCounter == 6)
					playPlayer(0, false);
				if ((heldKeys & 0x200000) != 0)
				{
					// Page 57 shows a full-screen picture for 4 s and then starts a story stage;
					// page 58 stops track 0 and returns to the battle menu.
					if (gameState == 57) {
						Image image = Image.createImage("/SuperBomber.png");
						graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
						waitFrame();
						sleep(4000L);
						new StringBuffer().append(describe("com.siemens.mp.systemfolder.pictures")).append("/SuperBomber.png").toString();
						switchScreen(20);
					} else {
						new StringBuffer().append(describe("com.siemens.mp.systemfolder.ringingtone")).append("/SuperBomber.mid").toString();
						releasePlayer(0);
						switchScreen(7);
					}
				}
			}
			break;

			// Link menu. Row 0 hosts: this device keeps slot 0 and the peer plays slot 3, then
			// arena selection. Row 1 joins: the peer is slot 0 and this device slot 3, then the
			// wait screen.
			case 60:
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = marginX;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[69], (screenWidth * 5 / 4 - getTextWidth(gameStrings[69])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawTextWithStyle(graphics, gameStrings[70], left + 32, top, 1);
					drawTextWithStyle(graphics, gameStrings[71], left + 32, top + 50, 1);
				}
				drawSelector(graphics, left + 6, top - 3 + animFrame * 50);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0)
				{
					if (--animFrame < 0)
						animFrame = 1;
					playSound(2, 4);
				} else if ((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
				{
					if (++animFrame > 1)
						animFrame = 0;
					playSound(2, 4);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					linkedGame = true;
					// chatTimer -1 means no message is showing, and chatToSend -1 means nothing is
					// queued to send.
					chatTimer = -1; chatShown = 0; chatToSend = -1;
					if (animFrame == 0)
					{
						// Both devices put the host in slot 0 and the joiner in slot 3, so their
						// shared simulation agrees on who is who.
						setPlayerSlots(0, -1, -1, 1);
						switchScreen(11);
					} else if (animFrame == 1)
					{
						setPlayerSlots(1, -1, -1, 0);
						mode = 1;
						switchScreen(61);
					}
				}
				if ((heldKeys & 0x400000) != 0)
					switchScreen(32);
				break;
			}

			// Link wait screen. The host waits up to 70 s for a client; the joiner searches for up
			// to 30 s, listing the devices it finds.
			case 61:
			{
				boolean isHost = mode == 0;
				int duration = isHost ? 70000 : 30000;
				int top = 130 + offsetTop;
				int left = marginX + 10;
				if (frameCounter == 1)
					waitStart = System.currentTimeMillis();
				// The screen is fully redrawn on frames 1, 110 and 111. The discovery callbacks
				// set frameCounter to 110 to force that redraw.
				if (frameCounter == 1 || frameCounter == 110 || frameCounter == 111)
				{
					drawBackground(graphics);
					String title = gameStrings[isHost ? 70 : 71];
					drawTextChars(graphics, title, (screenWidth * 5 / 4 - getTextWidth(title)) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					int x = left;
					int y = top;
					if (isHost || deviceLabels.size() <= 0)
					{
						int unusedCount = 0;
						String text = isHost ? gameStrings[72] : gameStrings[73];
						drawWrappedText(graphics, text, left, top + 10, 4, 4, 30);
					} else
					{
						int unusedCount = 0;
						for (int j = 0; j < deviceLabels.size(); j++)
						{
							// When the next name would go below viewHeight, the list moves to a
							// second column at half the screen width.
							if (x == left && (top + j * 25) * 240 / 240 + font.getHeight() > viewHeight)
							{
								x = screenWidth / 2;
								y = top;
							}
							String text = (String) deviceLabels.elementAt(j);
							int kind = 6;
							// The 3-character "#OK" or "#KO" suffix is removed and the name drawn
							// in style 1 or 3; names longer than 8 characters are cut.
							if (text.indexOf("#OK") != -1)
							{
								kind = 1;
								text = text.substring(0, text.length() - 3);
							} else if (text.indexOf("#KO") != -1)
							{
								kind = 3;
								text = text.substring(0, text.length() - 3);
							}
							if (text.length() > 8)
								text = text.substring(0, 8);
							drawTextWithStyle(graphics, text, x, y, kind);
							y += 25;
						}
					}
				}
				// A progress bar fills with the elapsed share of the wait, unless a joining device
				// is already listing devices.
				if (!isHost && deviceLabels.size() > 0)
					;
				else
				{
					int y = top + 90;
					int half = canvasWidth / 2;
					// Example: half width 120 after 35 s of a 70 s wait gives 60 pixels.
					int fillWidth = (int) (half * (System.currentTimeMillis() - waitStart) / duration);
					graphics.setColor(120, 120, 120);
					graphics.drawRect((canvasWidth - half) / 2, y * 240 / 240, half, 6);
					graphics.setColor(60, 200, 60);
					graphics.fillRect((canvasWidth - half) / 2 + 1, y * 240 / 240 + 1, fillWidth - 1, 5);
				}
				if ((heldKeys & 0x400000) != 0)
					switchScreen(63);
				// The server or the search is started on the first frame, and a start failure goes
				// straight to the failure screen.
				if (frameCounter == 1)
				{
					System.currentTimeMillis();
					if (isHost)
					{
						if (!startServer())
							switchScreen(63);
					} else if (!startSearch())
						switchScreen(63);
				}
				// Every 10 frames after frame 2 the joiner connects to the first service found,
				// and once connected both sides exchange the seed and arena.
				if (frameCounter > 2 && frameCounter % 10 == 0)
				{
					if (!isHost && foundServices.size() > 0)
						connectToDevice();
					if (isConnected())
					{
						exchangeSeed();
						// exchangeSeed may have switched to state 63 while waiting for a packet,
						// so state 62 follows only if this state is still current.
						if (gameState == 61)
							switchScreen(62);
						break;
					}
				}
				if (System.currentTimeMillis() > waitStart + duration)
					switchScreen(63);
				// This runs after the same key already chose state 63 above, so the last call
				// wins: the link is closed and the mode menu opens.
				if ((heldKeys & 0x400000) != 0)
				{
					disconnect();
					switchScreen(32);
				}
				break;
			}

			// Link start: loads the picture on frame 1, shows it with track 11 on frame 2, then
			// about 30 frames of 100 ms later starts the round; without the picture it starts at
			// once.
			case 62:
				if (frameCounter == 1)
				{
					try
					{
						linkImage = Image.createImage("/btstart.png");
					}
					catch (Exception e) { }
				} else if (frameCounter <= 30 && linkImage != null)
				{
					if (frameCounter == 2)
					{
						playPlayer(11, false);
						graphics.drawImage(linkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					} else
						sleep(100L);
				} else
					switchScreen(12);
			break;

			// Link failure message for the host or the joiner; the left soft key goes on to state
			// 64.
			case 63:
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = marginX;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					boolean isHost = mode == 0;
					String message = gameStrings[isHost ? 74 : 75];
					String title = gameStrings[isHost ? 70 : 71];
					drawTextChars(graphics, title, (screenWidth * 5 / 4 - getTextWidth(title)) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawWrappedText(graphics, message, left, top, 3, 4, 30);
				}
				if ((heldKeys & 0x200000) != 0)
					switchScreen(64);
				break;
			}

			// Second failure message; the left soft key returns to the mode menu.
			case 64:
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = marginX;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					boolean isHost = mode == 0;
					String message = gameStrings[130];
					String title = gameStrings[isHost ? 70 : 71];
					drawTextChars(graphics, title, (screenWidth * 5 / 4 - getTextWidth(title)) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawWrappedText(graphics, message, left, top, 3, 4, 30);
				}
				if ((heldKeys & 0x200000) != 0)
					switchScreen(32);
				break;
			}

			// After a linked round: the left soft key starts a new link wait for the next round,
			// and the right soft key disconnects and returns to the main menu.
			case 65:
			{
				int left = (screenWidth - 208) / 2;
				int top = 32 + offsetTop - (smallScreen ? 12 : 0);
				if (frameCounter % 30 == 1 || frameCounter % 30 == 0 || frameCounter % 30 == 16)
				{
					drawPanel(left, top, 208, 220);
					top += 4;
					drawCenteredText(graphics, gameStrings[131], top + 180, 2, 4, 30);
				} else
				{
					// Only the picture band is repainted on frames that do not redraw the whole
					// panel.
					graphics.setClip(0, (top + 48) * 240 / 240, getWidth(), (top + 180 - top - 48) * 240 / 240);
					drawPanel(left, top, 208, 220);
					top += 4;
					graphics.setClip(0, 0, canvasWidth, canvasHeight);
				}
				drawIndexedImage(graphics, bgImages, 0, (screenWidth - getImageWidth(bgImages, 0)) / 2 + random.nextInt() % 2, top + 50 + random.nextInt() % 2);
				animFrame++;
				if ((heldKeys & 0x200000) != 0)
					switchScreen(61);
				if ((heldKeys & 0x400000) != 0)
				{
					disconnect();
					switchScreen(3);
				}
				break;
			}

			// Exit question: select starts the exit animation, the right soft key returns to the
			// main menu.
			case 98:
				drawConfirm();
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
					startExitAnimation();
				if ((heldKeys & 0x400000) != 0)
					switchScreen(3);
			break;

			// Exit animation with the frames from /e.bin: bgImages[0] stays centred while one of
			// bgImages 1..3 moves around it in a 4-frame cycle.
			case 99:
				animFrame++;
				// The exit animation runs 17 frames of 140 ms, about 2.4 s, before exitApp. The
				// sound plays only on frame 1 and only when soundMode is not 0.
				if (animFrame >= 18)
					exitApp();
				else
				{
					if (animFrame == 1 && soundMode != 0)
						playPlayer(16, false);
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					// The lower third of the screen gets a gradient from white to grey-blue in
					// one-pixel bands.
					fillGradient(graphics, 0, canvasHeight * 2 / 3, canvasWidth, canvasHeight / 3 + 1, 255, 255, 255, 150, 150, 180, canvasHeight / 3);
					int x0 = (canvasWidth - 52) / 2;
					int y0 = (canvasHeight - 118) / 2;
					int[] seq = { 0, 1, 2, 1 };
					int[] offs = { -14, 11, -19, 19, -25, 34, -19, 19 };
					// Example: animFrame 2 gives seq 2, so bgImages[3] is drawn at offset (-25,
					// 34).
					graphics.drawImage(bgImages[1 + seq[animFrame % seq.length]], x0 + offs[2 * (animFrame % seq.length)], y0 + offs[2 * (animFrame % seq.length) + 1], Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(bgImages[0], x0, y0, Graphics.TOP | Graphics.LEFT);
					Thread.sleep(140L);
				}
			break;
		}
		waitFrame();
	}

    // Mode 0 picks the seed and sends it with the arena; other modes receive both.
    public final void exchangeSeed() {
        // Linked matches always play a single round.
        roundsToWin = 1;
        int seed;
        if (mode == 0) {
            seed = random.nextInt() % 10000 + 10000;
            // The seed is sent before the arena, and the receiving branch reads them in that
            // same order. nextInt() may be negative, so the seed falls in 1..19999.
            sendToAll(3, seed);
            // Both values use kind 3, so the joiner tells them apart only by their order.
            sendToAll(3, arena);
        } else {
            receiveNext();
            seed = actionArg;
            receiveNext();
            arena = actionArg;
        }
        // Both devices now share one seed, so the random draws that follow match as long as both
        // run the same calls in the same order.
        random = new Random(seed);
    }

    /**
     * Returns from the pause menu. Input is cleared so the key that chose resume does not act
     * again, and switchScreen runs the entry work of the state being resumed, such as starting its
     * music.
     */
    public final void resumeGame() {
        resetInput();
        switchScreen(previousState);
        drawBoard();
        if (gameState == 21) {
            drawStorySprites();
            return;
        }
        drawSprites();
    }

    /**
     * Loads the exit animation frames into the background slots before switching, so state 99 can
     * draw them from its first frame.
     */
    public final void startExitAnimation() {
        loadImages(bgImages, "/e.bin", false);
        switchScreen(99);
    }

    /**
     * In mirrored locales the right end of the digits is moved to the reflected place. With screen
     * width 240, x 100 and 3 digits the digits cover 73..100 normally and 140..167 mirrored.
     */
    public final void drawNumber(
            Graphics graphics, int x, int y, int value, int digits) {
        if (mirrored)
            x = (screenWidth - x) + (digits * 9);
        drawDigits(graphics, x, y, value, digits);
    }

    // Draws digits right to left, 9 pixels apart, ending left of x.
    public final void drawDigits(Graphics graphics, int x, int y, int value, int count) {
        // Leading zeros are drawn because count is fixed: value 42 with count 3 shows 042. Digit d
        // is sprite 76 + d.
        while (count > 0) {
            drawIndexedImage(
                    graphics, images, 76 + (value % 10), (x -= 0x9), y);
            value /= 10;
            count--;
        }
    }

    /**
     * Draws count digits left to right ending at x + spacing * count, with the ones digit at the
     * far right. With count 3 and spacing 11 the ones digit sits at x + 33 and the hundreds at x +
     * 11, and leading zeros show.
     */
    public final void drawLongNumber(
            Graphics graphics, int x, int y, long value, int count, int spacing) {
        while (count > 0) {
            drawImageAligned(graphics, images,
                             (int) (76L + (value % 10L)), x + (spacing * count), y);
            value /= 10L;
            count--;
        }
    }

    /**
     * Side frames (sprite 93) on both edges of the 240-pixel layout. With top padding they are
     * drawn at the top and the bottom with strip 150, otherwise once at baseY.
     */
    public final void drawBorders(Graphics graphics) {
        if (offsetTop > 0) {
            drawIndexedImage(graphics, images, 93, marginX, offsetTop);
            drawIndexedImage(graphics, images, 93, marginX,
                             screenHeight - commandBarHeight - offsetTop - 240);
            drawIndexedImage(graphics, images, 93, 237 + marginX, offsetTop);
            drawIndexedImage(graphics, images, 93, 237 + marginX,
                             screenHeight - commandBarHeight - offsetTop - 240);
            drawIndexedImage(graphics, images, 150, marginX, offsetTop);
            int pad = 0;
            drawIndexedImage(
                    graphics, images, 150, marginX,
                    (screenHeight - commandBarHeight - offsetTop) - 4 + 0);
        } else {
            drawIndexedImage(graphics, images, 93, marginX,
                             0 + baseY);
            drawIndexedImage(graphics, images, 93, 237 + marginX,
                             0 + baseY);
        }
    }

    // The map is 13 cells wide; the inner 11x9 cells are drawn as 18-pixel tiles,
    // with the cell's flag bits choosing the image.
    public final void drawBoard() {
        // On frames where the HUD is drawn, the whole view is cleared first with the play area
        // colour.
        if (shouldDrawHud()) {
            graphics.setColor(0, 106, 96);
            graphics.fillRect(0, 0, canvasWidth, viewHeight);
        }
        // The arena background is drawn under the cells every frame.
        drawIndexedImage(
                graphics, bgImages, 0, 3 + marginX,
                42 + baseY);
        // Only the inner 11 by 9 cells are drawn; the outer ring is walls, already part of the
        // background.
        for (int row = 1; row < 10; row++) {
            int rowBase = row * 13;
            for (int col = 1; col < 12; col++) {
                int cell;
                // A plain brick (exactly 256) uses the arena's brick tile.
                if ((cell = tileMap[rowBase + col]) == 256)
                    drawIndexedImage(graphics, bgImages, 1,
                                     (col - 1) * 18 + drawOffsetX,
                                     (row - 1) * 18 + drawOffsetY);
                else if ((cell & 0x80) != 0) {
                    // One image is drawn for this cell: the ready one (66) when a power bomb
                    // stands on it, else 63. Bomb positions are compared in 18-pixel cells.
                    int image = 63;
                    // Each bomb's centre is divided by 18 to get its cell.
                    for (int k = 0; k < bombs.size(); k++) {
                        Tile tile;
                        if ((tile = (Tile) bombs.elementAt(k)).power &&
                                tile.x / 18 == col && tile.y / 18 == row)
                            image = 66;
                    }
                    // The low bits are the pulse frame (0, 1 or 2) that markBombRays stored, so a
                    // normal bomb uses sprites 63..65 and a power bomb 66..68.
                    drawIndexedImage(graphics, images,
                                     image + (cell - 0x80),
                                     (col - 1) * 18 + drawOffsetX,
                                     (row - 1) * 18 + drawOffsetY);
                } else if (cell == 2)
                    drawIndexedImage(graphics, images, 112,
                                     (col - 1) * 18 + drawOffsetX,
                                     (row - 1) * 18 + drawOffsetY);
                else if ((cell & 0x40) != 0) {
                    // An item without the burn bit shows sprite 100 + type - 1, so type 1 is
                    // sprite 100. A burning item, 111 when set alight, counts its low bits down
                    // from 15, giving sprites 113 + 3 down to 113.
                    if ((cell & 0x20) == 0) {
                        if ((cell & 0xF) != 0)
                            drawIndexedImage(
                                    graphics, images, 100 + (cell & 0xF) - 1,
                                    (col - 1) * 18 + drawOffsetX,
                                    (row - 1) * 18 + drawOffsetY);
                    } else
                        drawIndexedImage(graphics, images,
                                         113 + ((cell & 0xF) >> 2),
                                         (col - 1) * 18 + drawOffsetX,
                                         (row - 1) * 18 + drawOffsetY);
                } else if ((cell & 0x20) != 0)
                    drawIndexedImage(graphics, images, 69 + (cell & 7),
                                     (col - 1) * 18 + drawOffsetX,
                                     (row - 1) * 18 + drawOffsetY);
                else if (cell > 256 && cell < 512)
                    drawIndexedImage(graphics, bgImages,
                                     1 + themeGroups[cell & 7],
                                     (col - 1) * 18 + drawOffsetX,
                                     (row - 1) * 18 + drawOffsetY);
            }
        }
    }

    /**
     * Draws a box with a vertical gradient from (140, 140, 200) to (0, 0, 255), one band per pixel
     * row, inside a double white border.
     */
    public final void drawPanel(int x, int y, int w, int h) {
        int sx = (x * 240) / 240;
        int sy = (y * 240) / 240;
        int sw = (w * 240) / 240;
        int sh = (h * 240) / 240;
        fillGradient(graphics, sx, sy, sw, sh, 140, 140, 200,
                     0, 0, 255, sh);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(sx, sy, sw, sh);
        graphics.drawRect(sx + 1, sy + 1, sw - 2, sh - 2);
    }

    // Vertical gradient in the given number of bands; the first band takes the leftover height.
    public final void fillGradient(
            Graphics graphics, int x, int y, int w, int h, int startR, int startG,
            int startB, int endR, int endG, int endB, int steps) {
        // steps must be above zero. Example: h 10 with 3 steps gives bands of 3 and a remainder of
        // 1, so band 0 is 4 high at y, band 1 starts at y + 4 and band 2 at y + 7.
        int stepHeight = h / steps;
        int remainder = h - (stepHeight * steps);
        for (int step = 0; step < steps; step++) {
            int r;
            // Each channel moves linearly from start to end; only negative results are clamped, to
            // 0.
            if ((r = startR + ((((endR - startR) * step) / steps))) < 0)
                r = 0;
            int g;
            if ((g = startG + ((((endG - startG) * step) / steps))) < 0)
                g = 0;
            int b;
            if ((b = startB + ((((endB - startB) * step) / steps))) < 0)
                b = 0;
            graphics.setColor(r, g, b);
            if (step == 0) {
                graphics.fillRect(x, y + (step * stepHeight), w,
                                  stepHeight + remainder);
            } else {
                graphics.fillRect(x,
                                  y + (step * stepHeight) + remainder, w, stepHeight);
            }
        }
    }

    /**
     * Allocates playerSlots on first use and sets the role of each slot: 0 this device, 1 remote,
     * 2 computer, -1 unused.
     */
    public final void setPlayerSlots(int slot0, int slot1, int slot2, int slot3) {
        if (playerSlots == null) playerSlots = new int[4];
        playerSlots[0] = slot0;
        playerSlots[1] = slot1;
        playerSlots[2] = slot2;
        playerSlots[3] = slot3;
    }

    /**
     * Advances the board and moves player index. The cell countdown, the bomb update and the
     * pick-up and fire pass over all four players run on every call, so calling this once per
     * player advances them once per call, not once per frame. Movement and direction read input
     * directly. keys is input when linkedGame is set and heldKeys otherwise, and it drives the trigger
     * and bomb placement. Each direction is either of two bits. Several directions in one call are
     * applied in turn, left, right, up, down, each from the position the previous one left.
     */
    public final void movePlayer(int index, int input) throws Exception {
        // Called once per human or remote player per frame, and also from the end states, so the
        // board updates below run once per call.
        int count;
        int keys = heldKeys;
        if (linkedGame) {
            keys = input;
        }
        // count down timed cells on the board (flag 256, low 4 bits are the counter)
        for (int i2 = 0; i2 < 143; i2++) {
            // A crumbling brick counts its low bits down one per call. 263 goes through 262 and on
            // to 257, then becomes 0, so a brick takes 7 calls to disappear.
            if ((this.boardCells[i2] & 256) == 0 || (count = this.boardCells[i2] & 15) == 0) continue;
            if (--count == 0) {
                this.boardCells[i2] = 0;
                continue;
            }
            this.boardCells[i2] = 256 + count;
        }
        // Key '*' (1024), key '#' (2048) or the left soft key set off the oldest remote bomb, only
        // during play states.
        if (this.playerAlive2[index] && (this.gameState == 21 || this.gameState == 14) && ((keys & 1024) != 0 || (keys & 2048) != 0 || (keys & 2097152) != 0)) {
            this.detonateRemoteBomb();
        }
        // Bombs are updated before tileMap is rebuilt from boardCells, so movement sees this call's
        // bomb state. The 128 marks that updateBombs writes into tileMap for sliding bombs are
        // overwritten by the copy.
        this.updateBombs();
        // tileMap is a per-call copy of boardCells, so anything written only into tileMap is gone by
        // the next call.
        System.arraycopy(this.boardCells, 0, this.tileMap, 0, 143);
        // markBombRays puts bomb marks and fire into tileMap and also starts brick crumbling and
        // item burning in boardCells.
        this.markBombRays();
        // forget the last bomb once the player has left its cell
        if ((this.playerX[index] + 9) / 18 != this.lastBombX[index] / 18 || (this.playerY[index] + 9) / 18 != this.lastBombY[index] / 18) {
            // Example: a bomb at centre x 45 is in cell 2; a player at x 40 has centre cell (40 +
            // 9) / 18 = 2 and still keeps it.
            this.lastBombY[index] = -1;
            this.lastBombX[index] = -1;
        }
        if (this.playerAlive2[index] && (this.gameState == 21 || this.gameState == 14)) {
            int secondFree;
            int firstFree;
            int firstCell;
            int secondCell;
            int cell;
            // Left, from key 4 (16) or the left game action (65536). Two probe points 10 pixels
            // left of the centre, 4 pixels above and below it, decide whether the way is open.
            if ((input & 16) != 0 || (input & 65536) != 0) {
                secondFree = 0;
                firstFree = 0;
                this.direction[index] = 1;
                this.walkFrame[index] = this.walkFrame[index] + 1;
                this.walkFrame[index] = this.walkFrame[index] & 3;
                firstCell = this.tileMap[(this.playerY[index] + 9 - 4) / 18 * 13 + (this.playerX[index] + 9 - 10) / 18];
                secondCell = this.tileMap[(this.playerY[index] + 9 + 4) / 18 * 13 + (this.playerX[index] + 9 - 10) / 18];
                // Rules shared by all four directions. A cell below 128 is always open. With flag
                // 2, anything below 256 is open. With flag 4, anything below 512 without bit 128
                // is open. With flag 8, while the player is off their last bomb's cell, anything
                // below 256 is open and kickBombAt gets the cell ahead. The flags only widen what
                // is open, so their order doesn't matter.
                if ((this.powerFlags[index] & 8) != 0 && (this.lastBombX[index] / 18 != this.playerX[index] / 18 || this.lastBombY[index] / 18 != this.playerY[index] / 18)) {
                    // Kicking: the bomb centred on the cell ahead, if any, starts sliding left.
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                    this.kickBombAt((this.playerX[index] + 9 - 10) / 18 * 18 + 9, (this.playerY[index] + 9) / 18 * 18 + 9, this.direction[index]);
                }
                if ((this.powerFlags[index] & 2) != 0) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                }
                if ((this.powerFlags[index] & 4) != 0) {
                    if (firstCell < 512 && (firstCell & 128) == 0) {
                        firstFree = 1;
                    }
                    if (secondCell < 512 && (secondCell & 128) == 0) {
                        secondFree = 1;
                    }
                }
                if (firstCell < 128) {
                    firstFree = 1;
                }
                if (secondCell < 128) {
                    secondFree = 1;
                }
                // While the player is off the cell grid and the step would land in the cell of the
                // bomb just placed, both probes count as open, so a player can walk off their own
                // bomb.
                if (this.playerX[index] % 18 != 0 && (this.playerX[index] - this.playerSpeed[index] + 9) / 18 == this.lastBombX[index] / 18 && (this.playerY[index] + 9) / 18 == this.lastBombY[index] / 18) {
                    secondFree = 1;
                    firstFree = 1;
                }
                // Both probes open: move and snap y to the row. Only one open: move and snap y
                // using y - speed or y + speed, which pulls the player toward the open row round a
                // corner. Example: y 46 with speed 6 snaps to 36 when only the upper probe is
                // open, not 54.
                if (firstFree + secondFree == 2) {
                    this.playerX[index] = this.playerX[index] - this.playerSpeed[index];
                    this.playerY[index] = (this.playerY[index] + 9) / 18 * 18;
                } else if (firstFree == 1 && secondFree == 0) {
                    this.playerX[index] = this.playerX[index] - this.playerSpeed[index];
                    this.playerY[index] = (this.playerY[index] + 9 - this.playerSpeed[index]) / 18 * 18;
                } else if (firstFree == 0 && secondFree == 1) {
                    this.playerX[index] = this.playerX[index] - this.playerSpeed[index];
                    this.playerY[index] = (this.playerY[index] + 9 + this.playerSpeed[index]) / 18 * 18;
                }
                // After moving, the cell under the player's left edge is checked: a wall, a brick
                // without flag 4 or a bomb without flag 2 snaps x back to the nearest cell.
                if ((cell = this.tileMap[(this.playerY[index] + 9) / 18 * 13 + this.playerX[index] / 18]) == 512) {
                    this.playerX[index] = (this.playerX[index] + 9) / 18 * 18;
                } else if (cell == 256) {
                    if ((this.powerFlags[index] & 4) == 0) {
                        this.playerX[index] = (this.playerX[index] + 9) / 18 * 18;
                    }
                } else if ((cell & 128) != 0 && (this.powerFlags[index] & 2) == 0) {
                    this.playerX[index] = (this.playerX[index] + 9) / 18 * 18;
                }
            }
            // Right, from key 6 (64) or the right game action (262144), with probes 10 pixels
            // right of the centre.
            if ((input & 64) != 0 || (input & 262144) != 0) {
                secondFree = 0;
                firstFree = 0;
                this.direction[index] = 3;
                this.walkFrame[index] = this.walkFrame[index] + 1;
                this.walkFrame[index] = this.walkFrame[index] & 3;
                firstCell = this.tileMap[(this.playerY[index] + 9 - 4) / 18 * 13 + (this.playerX[index] + 9 + 10) / 18];
                secondCell = this.tileMap[(this.playerY[index] + 9 + 4) / 18 * 13 + (this.playerX[index] + 9 + 10) / 18];
                if ((this.powerFlags[index] & 8) != 0 && (this.lastBombX[index] / 18 != this.playerX[index] / 18 || this.lastBombY[index] / 18 != this.playerY[index] / 18)) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                    this.kickBombAt((this.playerX[index] + 9 + 10) / 18 * 18 + 9, (this.playerY[index] + 9) / 18 * 18 + 9, this.direction[index]);
                }
                if ((this.powerFlags[index] & 2) != 0) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                }
                if ((this.powerFlags[index] & 4) != 0) {
                    if (firstCell < 512 && (firstCell & 128) == 0) {
                        firstFree = 1;
                    }
                    if (secondCell < 512 && (secondCell & 128) == 0) {
                        secondFree = 1;
                    }
                }
                if (firstCell < 128) {
                    firstFree = 1;
                }
                if (secondCell < 128) {
                    secondFree = 1;
                }
                if (this.playerX[index] % 18 != 0 && (this.playerX[index] + this.playerSpeed[index] + 9) / 18 == this.lastBombX[index] / 18 && (this.playerY[index] + 9) / 18 == this.lastBombY[index] / 18) {
                    secondFree = 1;
                    firstFree = 1;
                }
                if (firstFree + secondFree == 2) {
                    this.playerX[index] = this.playerX[index] + this.playerSpeed[index];
                    this.playerY[index] = (this.playerY[index] + 9) / 18 * 18;
                } else if (firstFree == 1 && secondFree == 0) {
                    this.playerX[index] = this.playerX[index] + this.playerSpeed[index];
                    this.playerY[index] = (this.playerY[index] + 9 - this.playerSpeed[index]) / 18 * 18;
                } else if (firstFree == 0 && secondFree == 1) {
                    this.playerX[index] = this.playerX[index] + this.playerSpeed[index];
                    this.playerY[index] = (this.playerY[index] + 9 + this.playerSpeed[index]) / 18 * 18;
                }
                // For right the leading edge is x + 18, and snapping rounds x down to the cell.
                if ((cell = this.tileMap[(this.playerY[index] + 9) / 18 * 13 + (this.playerX[index] + 18) / 18]) == 512) {
                    this.playerX[index] = this.playerX[index] / 18 * 18;
                } else if (cell == 256) {
                    if ((this.powerFlags[index] & 4) == 0) {
                        this.playerX[index] = this.playerX[index] / 18 * 18;
                    }
                } else if ((cell & 128) != 0 && (this.powerFlags[index] & 2) == 0) {
                    this.playerX[index] = this.playerX[index] / 18 * 18;
                }
            }
            // Up, from key 2 (4) or the up game action (131072), with probes 10 pixels above the
            // centre and 4 pixels either side.
            if ((input & 4) != 0 || (input & 131072) != 0) {
                secondFree = 0;
                firstFree = 0;
                this.direction[index] = 0;
                this.walkFrame[index] = this.walkFrame[index] + 1;
                this.walkFrame[index] = this.walkFrame[index] & 3;
                firstCell = this.tileMap[(this.playerY[index] + 9 - 10) / 18 * 13 + (this.playerX[index] + 9 - 4) / 18];
                secondCell = this.tileMap[(this.playerY[index] + 9 - 10) / 18 * 13 + (this.playerX[index] + 9 + 4) / 18];
                if ((this.powerFlags[index] & 8) != 0 && (this.lastBombX[index] / 18 != this.playerX[index] / 18 || this.lastBombY[index] / 18 != this.playerY[index] / 18)) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                    this.kickBombAt((this.playerX[index] + 9) / 18 * 18 + 9, (this.playerY[index] + 9 - 10) / 18 * 18 + 9, this.direction[index]);
                }
                if ((this.powerFlags[index] & 2) != 0) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                }
                if ((this.powerFlags[index] & 4) != 0) {
                    if (firstCell < 512 && (firstCell & 128) == 0) {
                        firstFree = 1;
                    }
                    if (secondCell < 512 && (secondCell & 128) == 0) {
                        secondFree = 1;
                    }
                }
                if (firstCell < 128) {
                    firstFree = 1;
                }
                if (secondCell < 128) {
                    secondFree = 1;
                }
                if (this.playerY[index] % 18 != 0 && (this.playerX[index] + 9) / 18 == this.lastBombX[index] / 18 && (this.playerY[index] - this.playerSpeed[index] + 9) / 18 == this.lastBombY[index] / 18) {
                    secondFree = 1;
                    firstFree = 1;
                }
                if (firstFree + secondFree == 2) {
                    this.playerX[index] = (this.playerX[index] + 9) / 18 * 18;
                    this.playerY[index] = this.playerY[index] - this.playerSpeed[index];
                } else if (firstFree == 1 && secondFree == 0) {
                    this.playerX[index] = (this.playerX[index] + 9 - this.playerSpeed[index]) / 18 * 18;
                    this.playerY[index] = this.playerY[index] - this.playerSpeed[index];
                } else if (firstFree == 0 && secondFree == 1) {
                    this.playerX[index] = (this.playerX[index] + 9 + this.playerSpeed[index]) / 18 * 18;
                    this.playerY[index] = this.playerY[index] - this.playerSpeed[index];
                }
                if ((cell = this.tileMap[this.playerY[index] / 18 * 13 + (this.playerX[index] + 9) / 18]) == 512) {
                    this.playerY[index] = (this.playerY[index] + 9) / 18 * 18;
                } else if (cell == 256) {
                    if ((this.powerFlags[index] & 4) == 0) {
                        this.playerY[index] = (this.playerY[index] + 9) / 18 * 18;
                    }
                } else if ((cell & 128) != 0 && (this.powerFlags[index] & 2) == 0) {
                    this.playerY[index] = (this.playerY[index] + 9) / 18 * 18;
                }
            }
            // Down, from key 8 (256) or the down game action (524288), with probes 10 pixels below
            // the centre.
            if ((input & 256) != 0 || (input & 524288) != 0) {
                secondFree = 0;
                firstFree = 0;
                this.direction[index] = 2;
                this.walkFrame[index] = this.walkFrame[index] + 1;
                this.walkFrame[index] = this.walkFrame[index] & 3;
                firstCell = this.tileMap[(this.playerY[index] + 9 + 10) / 18 * 13 + (this.playerX[index] + 9 - 4) / 18];
                secondCell = this.tileMap[(this.playerY[index] + 9 + 10) / 18 * 13 + (this.playerX[index] + 9 + 4) / 18];
                if ((this.powerFlags[index] & 8) != 0 && (this.lastBombX[index] / 18 != this.playerX[index] / 18 || this.lastBombY[index] / 18 != this.playerY[index] / 18)) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                    this.kickBombAt((this.playerX[index] + 9) / 18 * 18 + 9, (this.playerY[index] + 9 + 10) / 18 * 18 + 9, this.direction[index]);
                }
                if ((this.powerFlags[index] & 2) != 0) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                }
                if ((this.powerFlags[index] & 4) != 0) {
                    if (firstCell < 512 && (firstCell & 128) == 0) {
                        firstFree = 1;
                    }
                    if (secondCell < 512 && (secondCell & 128) == 0) {
                        secondFree = 1;
                    }
                }
                if (firstCell < 128) {
                    firstFree = 1;
                }
                if (secondCell < 128) {
                    secondFree = 1;
                }
                if (this.playerY[index] % 18 != 0 && (this.playerX[index] + 9) / 18 == this.lastBombX[index] / 18 && (this.playerY[index] + this.playerSpeed[index] + 9) / 18 == this.lastBombY[index] / 18) {
                    secondFree = 1;
                    firstFree = 1;
                }
                if (firstFree + secondFree == 2) {
                    this.playerX[index] = (this.playerX[index] + 9) / 18 * 18;
                    this.playerY[index] = this.playerY[index] + this.playerSpeed[index];
                } else if (firstFree == 1 && secondFree == 0) {
                    this.playerX[index] = (this.playerX[index] + 9 - this.playerSpeed[index]) / 18 * 18;
                    this.playerY[index] = this.playerY[index] + this.playerSpeed[index];
                } else if (firstFree == 0 && secondFree == 1) {
                    this.playerX[index] = (this.playerX[index] + 9 + this.playerSpeed[index]) / 18 * 18;
                    this.playerY[index] = this.playerY[index] + this.playerSpeed[index];
                }
                if ((cell = this.tileMap[(this.playerY[index] + 18) / 18 * 13 + (this.playerX[index] + 9) / 18]) == 512) {
                    this.playerY[index] = this.playerY[index] / 18 * 18;
                } else if (cell == 256) {
                    if ((this.powerFlags[index] & 4) == 0) {
                        this.playerY[index] = this.playerY[index] / 18 * 18;
                    }
                } else if ((cell & 128) != 0 && (this.powerFlags[index] & 2) == 0) {
                    this.playerY[index] = this.playerY[index] / 18 * 18;
                }
            }
            // Disease 2 never places bombs. Value 3 places one whenever the count allows, with no
            // key needed. A bomb is placed only on a centre cell below 128, and it is snapped to
            // that cell's centre.
            if (this.disease[index] != 2 && (this.disease[index] == 3 || (keys & 32) != 0 || (keys & 1048576) != 0) && this.activeBombs[index] < this.maxBombs[index]) {
                // The new bomb goes at the player's centre and is then snapped to the centre of
                // that cell.
                this.lastBombX[index] = this.playerX[index] + 9;
                this.lastBombY[index] = this.playerY[index] + 9;
                if (this.tileMap[this.lastBombY[index] / 18 * 13 + this.lastBombX[index] / 18] < 128) {
                    this.lastBombX[index] = this.lastBombX[index] / 18 * 18 + 9;
                    this.lastBombY[index] = this.lastBombY[index] / 18 * 18 + 9;
                    // Players with disease 1 place bombs of power 1 whatever their own power is.
                    Tile tile = new Tile(this.lastBombX[index], this.lastBombY[index], this.disease[index] == 1 ? 1 : this.blastRange[index], (this.powerFlags[index] & 1) == 1, index);
                    // only one power bomb per player at a time
                    if ((this.powerFlags[index] & 16) != 0) {
                        // With no bombs at all the new one is a power bomb straight away;
                        // otherwise the list is checked for a power bomb of this player.
                        if (bombs.isEmpty()) {
                            tile.power = true;
                            tile.range = 8;
                        } else {
                            int found = 0;
                            for (int i2 = 0; i2 < bombs.size(); ++i2) {
                                Tile other;
                                if ((other = (Tile)bombs.elementAt(i2)).power && other.owner == index) {
                                    found = 1;
                                }
                            }
                            if (found == 0) {
                                tile.power = true;
                                tile.range = 8;
                            }
                        }
                    }
                    // The new bomb joins the end of the list, so detonateRemoteBomb, which takes
                    // the first match, always sets off the oldest one.
                    bombs.addElement(tile);
                    this.activeBombs[index] = this.activeBombs[index] + 1;
                    // Placing on a cell with bit 32 calls detonateBombAt with that cell's column
                    // and row.
                    if ((this.tileMap[this.lastBombY[index] / 18 * 13 + this.lastBombX[index] / 18] & 32) != 0) {
                        // Placing on a burning cell arms the bomb at once: detonateBombAt sets its
                        // timer to 1.
                        this.detonateBombAt(this.lastBombX[index] / 18, this.lastBombY[index] / 18);
                    }
                }
            }
        }
        // Pick-ups and fire are checked for all four players on every call, using the centre cell
        // of each living one.
        for (int player = 0; player < 4; ++player) {
            if (!this.playerAlive2[player]) continue;
            int col = (this.playerX[player] + 9) / 18;
            int row = (this.playerY[player] + 9) / 18;
            int cell;
            // 64 marks a pick-up item, 32 marks fire
            if (((cell = this.tileMap[row * 13 + col]) & 64) != 0 && (cell & 32) == 0) {
                // The low four bits choose the effect. Power is capped at 8, bomb count at 9 and
                // move step at 10, and case 7 sets power straight to 8. bombsAvailable and
                // invulnerableTimer are shared, not per player.
                switch (cell & 15) {
                    // Effects: 1 range, 2 bomb count, 3 power flag 1, 4 a life, 5 flag 4 (through
                    // bricks), 6 flag 2 (over bombs), 7 full range, 8 flag 16 (power bomb), 9 flag
                    // 8 (kick), 10 shared immunity, 11 speed, 12 a disease.
                    case 1: {
                        if (this.blastRange[player] < 8) {
                            this.blastRange[player] = this.blastRange[player] + 1;
                        }
                        break;
                    }
                    case 2: {
                        if (this.maxBombs[player] < 9) {
                            this.maxBombs[player] = this.maxBombs[player] + 1;
                        }
                        break;
                    }
                    case 3: {
                        this.powerFlags[player] = this.powerFlags[player] | 1;
                        break;
                    }
                    case 4: {
                        ++this.lives;
                        break;
                    }
                    case 5: {
                        this.powerFlags[player] = this.powerFlags[player] | 4;
                        break;
                    }
                    case 6: {
                        this.powerFlags[player] = this.powerFlags[player] | 2;
                        break;
                    }
                    case 7: {
                        this.blastRange[player] = 8;
                        break;
                    }
                    case 8: {
                        this.powerFlags[player] = this.powerFlags[player] | 16;
                        break;
                    }
                    case 9: {
                        this.powerFlags[player] = this.powerFlags[player] | 8;
                        break;
                    }
                    case 10: {
                        this.invulnerableTimer = 150;
                        break;
                    }
                    case 11: {
                        if (this.playerSpeed[player] >= 10) break;
                        this.playerSpeed[player] = this.playerSpeed[player] + 1;
                        break;
                    }
                    case 12: {
                        this.diseaseTimer[player] = 300;
                        // Gives a timed disease, 1 to 5 if randomBelow(5) returns 0 to 4. The
                        // move step is saved before value 4 replaces it with 18, a whole cell per
                        // move, or value 5 with 3.
                        this.disease[player] = this.randomBelow(5) + 1;
                        // The speed is saved before diseases 4 and 5 change it, so state 14 can
                        // restore it.
                        this.speedBeforeDisease[player] = this.playerSpeed[player];
                        if (this.disease[player] == 4) {
                            this.playerSpeed[player] = 18;
                        }
                        if (this.disease[player] == 5) {
                            this.playerSpeed[player] = 3;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every item slot on this cell is emptied, so the item is not drawn back later.
                for (int i4 = 0; i4 < this.itemsInPlay; ++i4) {
                    if (this.itemCol[i4] != col || this.itemRow[i4] != row) continue;
                    this.itemType[i4] = 0;
                }
                this.boardCells[row * 13 + col] = 0;
                this.tileMap[row * 13 + col] = 0;
                this.itemCollected = 1;
                this.playSound(2, 5);
                continue;
            }
            if ((cell & 32) == 0) continue;
            // In state 14 fire kills the player, and only player 0 vibrates. In state 21 it
            // switches screen only while invulnerableTimer is 0, and the player stays alive.
            if (this.gameState == 14) {
                // The death vibration is only for slot 0, the player on this device in a local
                // battle.
                this.playerAlive2[player] = false;
                if (player == 0) {
                    this.vibrate(400);
                }
                continue;
            }
            if (this.gameState != 21 || this.invulnerableTimer != 0) continue;
            this.switchScreen(28);
        }
    }

    /**
     * Runs once per movePlayer call. It first counts burning items down, then moves sliding bombs,
     * counts fuses down and removes finished explosions.
     */
    public final void updateBombs() {
        // Only item cells with both 64 and 32 set, that is burning ones, count down. 111 goes down
        // to 96, whose low bits are 0, after 15 calls; the cell is then cleared and the slot
        // emptied.
        for (int i2 = 0; i2 < this.itemsInPlay; ++i2) {
            if ((this.boardCells[this.itemRow[i2] * 13 + this.itemCol[i2]] & 64) == 0 || (this.boardCells[this.itemRow[i2] * 13 + this.itemCol[i2]] & 32) == 0) continue;
            this.boardCells[this.itemRow[i2] * 13 + this.itemCol[i2]] = this.boardCells[this.itemRow[i2] * 13 + this.itemCol[i2]] - 1;
            if ((this.boardCells[this.itemRow[i2] * 13 + this.itemCol[i2]] & 15) != 0) continue;
            this.boardCells[this.itemRow[i2] * 13 + this.itemCol[i2]] = 0;
            this.itemType[i2] = 0;
        }
        if (bombs.isEmpty()) {
            return;
        }
        // Iterates from the end so removeElementAt doesn't shift bombs still to be visited.
        for (int i3 = bombs.size() - 1; i3 >= 0; --i3) {
            Tile tile;
            if (!(tile = (Tile)bombs.elementAt(i3)).exploding) {
                int otherCol;
                int otherRow;
                int cell;
                // While sliding is set, the bomb slides 9 pixels per call in its direction: 0 up,
                // 1 left, 2 down, 3 right. It stops on a cell of 128, on 2, or on anything from 64
                // to 512, and goes back to the centre of the cell it came from. Sliding up to row
                // 27 into a blocked cell gives 27 / 18 * 18 + 18 + 9 = 45. Cells above 512 do not
                // stop it.
                if (tile.sliding) {
                    // other bombs block a sliding bomb
                    System.arraycopy(this.boardCells, 0, this.tileMap, 0, 143);
                    for (int i4 = 0; i4 < bombs.size(); ++i4) {
                        Tile other;
                        otherCol = (other = (Tile)bombs.elementAt(i4)).x / 18;
                        otherRow = other.y / 18;
                        if (i3 == i4) continue;
                        this.tileMap[otherRow * 13 + otherCol] = 128;
                    }
                    if (tile.direction == 0) {
                        tile.y = tile.y - 9;
                        if ((cell = this.tileMap[tile.y / 18 * 13 + tile.x / 18]) == 128 || cell == 2 || cell >= 64 && cell <= 512) {
                            tile.y = tile.y / 18 * 18 + 18 + 9;
                            tile.sliding = false;
                            // Hitting another bomb sets timer to 1, so the decrement below reaches
                            // 0 on this same call and the bomb goes off now unless remote.
                            if (cell == 128) {
                                // A hit bomb's timer is set to 1 here, and the decrement further
                                // down reaches 0 in this same call.
                                tile.timer = 1;
                            }
                        }
                    } else if (tile.direction == 1) {
                        tile.x = tile.x - 9;
                        if ((cell = this.tileMap[tile.y / 18 * 13 + tile.x / 18]) == 128 || cell == 2 || cell >= 64 && cell <= 512) {
                            tile.x = tile.x / 18 * 18 + 18 + 9;
                            tile.sliding = false;
                            if (cell == 128) {
                                tile.timer = 1;
                            }
                        }
                    } else if (tile.direction == 2) {
                        tile.y = tile.y + 9;
                        if ((cell = this.tileMap[tile.y / 18 * 13 + tile.x / 18]) == 128 || cell == 2 || cell >= 64 && cell <= 512) {
                            tile.y = tile.y / 18 * 18 - 18 + 9;
                            tile.sliding = false;
                            if (cell == 128) {
                                tile.timer = 1;
                            }
                        }
                    } else if (tile.direction == 3) {
                        tile.x = tile.x + 9;
                        if ((cell = this.tileMap[tile.y / 18 * 13 + tile.x / 18]) == 128 || cell == 2 || cell >= 64 && cell <= 512) {
                            tile.x = tile.x / 18 * 18 - 18 + 9;
                            tile.sliding = false;
                            if (cell == 128) {
                                tile.timer = 1;
                            }
                        }
                    }
                    // A bomb still sliding that comes within 18 pixels of a live actor on both
                    // axes stops at its current cell centre and sends that actor the other way.
                    // Direction ^ 2 swaps 0 with 2 and 1 with 3. Actor states 0 and 9 are ignored.
                    if (tile.sliding) {
                        // Kinds 0 and 9 are skipped, so only living story enemies stop a sliding
                        // bomb.
                        for (int i5 = 0; i5 < 5; ++i5) {
                            if (this.actorType[i5] == 0 || this.actorType[i5] == 9 || Math.abs(tile.x - (this.actorX[i5] + 9)) > 18 || Math.abs(tile.y - (this.actorY[i5] + 9)) > 18) continue;
                            if (tile.direction == 0 || tile.direction == 2) {
                                tile.y = tile.y / 18 * 18 + 9;
                            }
                            if (tile.direction == 1 || tile.direction == 3) {
                                tile.x = tile.x / 18 * 18 + 9;
                            }
                            tile.sliding = false;
                            this.actorDirection[i5] = this.actorDirection[i5] ^ 2;
                        }
                    }
                }
                // For a resting bomb, timer is the fuse. When it reaches 0 on a bomb that isn't
                // remote, exploding is set, the owner gets a bomb slot back, and timer restarts at 6.
                tile.timer = tile.timer - 1;
                // A remote bomb never goes off by itself; its timer keeps counting down past 0
                // until it is triggered.
                if (tile.remote || tile.timer != 0) continue;
                tile.exploding = true;
                this.activeBombs[tile.owner] = this.activeBombs[tile.owner] - 1;
                tile.timer = 6;
                this.playSound(2, 7);
                continue;
            }
            // An exploding bomb is removed when timer reaches 0, six calls after it went off.
            tile.timer = tile.timer - 1;
            // The explosion lasts 6 calls; markBombRays spreads its fire on each of them.
            if (tile.timer != 0) continue;
            bombs.removeElementAt(i3);
        }
    }

    /**
     * Sets off the first resting remote bomb in list order, which is the oldest. The remote flag
     * is cleared, so updateBombs treats it as an explosion and removes it 6 calls later.
     */
    public final void detonateRemoteBomb() {

        if (bombs.isEmpty()) {
            return;
        }
        for (int i = 0; i < bombs.size(); i++) {
            Tile bomb;
            if (!(bomb = (Tile) bombs.elementAt(i)).exploding && bomb.remote) {
                bomb.remote = false;
                bomb.exploding = true;
                activeBombs[bomb.owner]--;
                bomb.timer = 6;
                this.playSound(2, 7);
                return;
            }
        }
    }

    /**
     * Writes every bomb into tileMap, then spreads the fire of each exploding bomb up, down, left
     * and right for its range.
     */
    private final void markBombRays() {


        if (bombs.isEmpty()) {
            return;
        }

        for (int i = 0; i < bombs.size(); i++) {
            Tile bomb;
            int col = (bomb = (Tile) bombs.elementAt(i)).x / 18;
            int row = bomb.y / 18;
            if (bomb.exploding) {
                this.tileMap[row * 13 + col] = 32;
            } else {
                int[] is = new int[]{0, 1, 2, 1};
                // A resting bomb is 128 plus a pulse frame from timer bits 2 and 3: timer 9 gives
                // (9 & 15) >> 2 = 2, so the frame is 2 and the cell 130.
                this.tileMap[row * 13 + col] = 128 + is[(bomb.timer & 15) >> 2];
            }
        }

        // Spread each exploding bomb's blast in the four directions until something stops it
        for (int i = bombs.size() - 1; i >= 0; i--) {
            // Rays are spread from the newest bomb back to the oldest.
            Tile bomb;
            if ((bomb = (Tile) bombs.elementAt(i)).exploding) {
                int range = bomb.range;
                int col = bomb.x / 18;
                int row = bomb.y / 18;
                int step = 1;
                // Middle pieces use flame 2 vertically and 5 horizontally; the last cell in range
                // gets an end piece: 1 up, 3 down, 4 left, 6 right. A ray stops early wherever
                // markCell returns true.
                while (step <= range && !markCell(col, row - step, step == range ? 1 : 2)) {
                    step++;
                }

                step = 1;
                while (step <= range && !markCell(col, row + step, step == range ? 3 : 2)) {
                    step++;
                }

                step = 1;
                while (step <= range && !markCell(col - step, row, step == range ? 4 : 5)) {
                    step++;
                }

                for (step = 1; step <= range && !markCell(col + step, row, step == range ? 6 : 5); step++) {
                }
            }
        }


    }

    // Returns true when the blast stops at this cell
    private final boolean markCell(int col, int row, int flame) {
        // A bomb in the way is armed to explode at its next update and stops the ray. An unburnt
        // item becomes 111 in both maps, which starts its burning countdown.
        int cell = row * 13 + col;
        if ((this.tileMap[cell] & 128) != 0) {
            this.detonateBombAt(col, row);
            return true;
        } else if ((this.tileMap[cell] & 64) != 0) {
            if ((this.tileMap[cell] & 32) == 0) {
                this.tileMap[cell] = 111;
                this.boardCells[cell] = 111;
            }
            return true;
        } else if (this.tileMap[cell] < 128) {
            this.tileMap[cell] = 32 + flame;
        } else if (this.tileMap[cell] == 512) {
            return true;
        } else if ((this.tileMap[cell] & 256) != 0) {
            // A plain brick becomes 263 in both maps, which starts its 7-call crumble; a brick
            // already crumbling just stops the ray.
            if (this.tileMap[cell] == 256) {
                this.tileMap[cell] = 263;
                this.boardCells[cell] = 263;
            }
            return true;
        } else {
            return false;
        }
        return false;
    }

    /**
     * Arms the first bomb centred on this cell: the remote flag is cleared and its timer set to 1,
     * so the next updateBombs call makes it explode.
     */
    private final void detonateBombAt(int col, int row) {
        int x = col * 18 + 9;
        int y = row * 18 + 9;
        for (int i = 0; i < bombs.size(); i++) {
            Tile bomb;
            if ((bomb = (Tile) bombs.elementAt(i)).x == x && bomb.y == y) {
                bomb.remote = false;
                bomb.timer = 1;
                return;
            }
        }
    }

    /**
     * Marks bomb danger in cellFlags for the planners: each bomb cell becomes 128 unless it is on
     * fire, and every open cell in a bomb's reach becomes 1024.
     */
    private final void updateShadowMap() {
        for (int i = 0; i < bombs.size(); i++) {
            Tile bomb;
            int col = (bomb = (Tile) bombs.elementAt(i)).x / 18;
            int row = bomb.y / 18;
            if ((this.cellFlags[row * 13 + col] & 32) == 0) {
                this.cellFlags[row * 13 + col] = 128;
            }
        }

        // Mark every cell that a bomb's blast would reach
        for (int i = bombs.size() - 1; i >= 0; i--) {
            Tile bomb;
            int range = (bomb = (Tile) bombs.elementAt(i)).range;
            int col = bomb.x / 18;
            int row = bomb.y / 18;
            int step = 1;
            while (step <= range && !markCellSimple(col, row - step)) {
                step++;
            }

            step = 1;
            while (step <= range && !markCellSimple(col, row + step)) {
                step++;
            }

            step = 1;
            while (step <= range && !markCellSimple(col - step, row)) {
                step++;
            }

            for (step = 1; step <= range && !markCellSimple(col + step, row); step++) {
            }
        }

    }

    /**
     * Open cells below 128 become 1024 unless they are plain fire (32), which also overwrites item
     * cells. Walls and bricks stop the ray; bombs, players and cells already marked let it pass.
     */
    private final boolean markCellSimple(int col, int row) {
        int cell = row * 13 + col;
        if (this.cellFlags[cell] < 128) {
            if (this.cellFlags[cell] != 32) {
                this.cellFlags[cell] = 1024;
            }
        } else if (this.cellFlags[cell] == 512) {
            return true;
        } else if ((this.cellFlags[cell] & 256) != 0) {
            return true;
        } else {
            return false;
        }

        return false;
    }

    /**
     * Every bomb centred exactly on (x, y) starts sliding in dir; updateBombs then moves it 9
     * pixels per call.
     */
    private final void kickBombAt(int x, int y, int dir) {
        for (int i = 0; i < bombs.size(); i++) {
            Tile bomb;
            if ((bomb = (Tile) bombs.elementAt(i)).x == x && bomb.y == y) {
                bomb.sliding = true;
                bomb.direction = dir;
            }
        }

    }

    /**
     * Sets up a story stage: the fixed layout with 45 random bricks, the exit and the stage item
     * under bricks, enemies away from the start corner, and player 0 at cell (1,1).
     */
    public final void resetLevel() throws Exception {
        // Example: stage 8 uses arena 8 % 6 = 2.
        this.arena = this.stage % 6;
        System.arraycopy(this.initialCellFlags, 0, this.boardCells, 0, 143);
        int i1 = 0;
        int i2 = 0;
        // Scatter 45 breakable blocks over empty inner cells
        while (i1 < 45) {
            // Columns 1..11 and rows 1..9 are the inner cells; only empty ones (0) take a brick,
            // so wall and corner cells stay as they are.
            int i3 = this.randomBelow(11) + 1;
            int i4 = this.randomBelow(9) + 1;
            if (this.boardCells[i4 * 13 + i3] == 0) {
                this.boardCells[i4 * 13 + i3] = 256;
                ++i1;
            }
        }

        // tileMap is used as a scratch list of brick indexes here; i2 ends at 45.
        for (int i3 = 0; i3 < 143; ++i3) {
            if (this.boardCells[i3] == 256) {
                this.tileMap[i2++] = i3;
            }
        }

        // randomBelow(i2 - 1) picks among the first i2 - 1 bricks in the list, 0 to 43 of 45.
        int i3 = this.tileMap[this.randomBelow(i2 - 1)];
        this.exitCol = i3 % 13;
        this.exitRow = i3 / 13;
        int i4;
        // The item is placed under a different brick than the exit only while itemCollected is 0,
        // so a retry after dying does not put a collected item back.
        if (this.itemCollected == 0) {
            while ((i4 = this.tileMap[this.randomBelow(i2 - 1)]) == this.exitRow * 13 + this.exitCol) {
            }
            this.itemCol[0] = i4 % 13;
            this.itemRow[0] = i4 / 13;
            // The stage's item type comes from the 30-entry table, so stage must be 0 to 29.
            this.itemType[0] = this.levelItemType[this.stage];
        }

        for (i4 = 0; i4 < 5; i4++) {
            this.actorType[i4] = 0;
        }

        i2 = 0;
        // Now the scratch list holds floor cells (value 0); the corner cells marked 1 are not in
        // it.
        for (int i5 = 0; i5 < 143; ++i5) {
            if (this.boardCells[i5] == 0) {
                this.tileMap[i2++] = i5;
            }
        }

        // Place enemies on free cells outside the top-left corner
        for (int i5 = 0; i5 < this.levelEnemyCount[this.stage]; ++i5) {
            int i6;
            do {
                i6 = this.tileMap[this.randomBelow(i2 - 1)];
            } while (i6 % 13 < 5 && i6 / 13 < 5);

            // Example: cell index 30 is column 4, row 2, and is rejected; index 31 is column 5 and
            // is accepted.
            this.actorX[i5] = this.actorStartX[i5] = i6 % 13 * 18;
            this.actorY[i5] = this.actorStartY[i5] = i6 / 13 * 18;
            // Kinds 1 to 8 come from the per-stage table plus one.
            this.actorType[i5] = this.levelEnemyType[this.stage] + 1;
            this.actorDirection[i5] = 0;
            this.actorMoveCounter[i5] = 0;
            this.actorTurnCounter[i5] = 0;
        }

        // Player 0 starts at pixel (18, 18), cell (1,1), facing down; the other slots are not
        // alive in story mode.
        this.playerX[0] = this.playerY[0] = 18;
        this.direction[0] = 2;
        this.playerAlive2[0] = true;
        this.playerAlive2[3] = this.playerAlive2[2] = this.playerAlive2[1] = false;
        this.walkFrame[0] = 0;
        this.activeBombs[0] = 0;
        this.disease[0] = 0;
        this.timeLeft = 4200;
        this.invulnerableTimer = 0;
        this.actorAnimCounter = 0;
        // tileMap becomes the live grid again, which must come after its use as a scratch list.
        System.arraycopy(this.boardCells, 0, this.tileMap, 0, 143);
        this.loadBackground(this.arena);
    }

    /**
     * Draws the story enemies and the player, then the HUD on frames where shouldDrawHud is true.
     * The HUD layout depends on the canvas height.
     */
    public final void drawStorySprites() {
        for (int i1 = 0; i1 < 5; i1++) {
            if (this.actorType[i1] != 0) {
                if (this.actorType[i1] == 9) {
                    // Dying enemies use sprites 142 + counter / 2, so a counter going from 7 to 1
                    // shows 145 down to 142.
                    this.drawIndexedImage(this.graphics, this.images, 142 + this.actorMoveCounter[i1] / 2, this.actorX[i1] - 18 + drawOffsetX,
                            this.actorY[i1] - 18 + drawOffsetY);
                } else {
                    // Living enemy kind k uses sprites 124 + (k - 1) * 2 with a two-frame walk
                    // that changes every 4 calls; kind 8 has four frames.
                    this.drawIndexedImage(this.graphics, this.images,
                            124 + (this.actorType[i1] - 1) * 2
                                    + (this.actorType[i1] == 8 ? this.actorAnimCounter >> 2 & 3 : this.actorAnimCounter >> 2 & 1),
                            this.actorX[i1] - 18 + drawOffsetX, this.actorY[i1] - 18 + drawOffsetY);
                }
            }
        }

        if (this.gameState == 28) {
            // The dying player alternates sprites 10 and 11 every 4 frames.
            this.drawIndexedImage(this.graphics, this.images, 10 + (this.animFrame >> 2 & 1), this.playerX[0] - 18 + drawOffsetX,
                    this.playerY[0] - 18 + drawOffsetY - 9);
        } else if ((this.invulnerableTimer & 1) == 0) {
            // On odd invulnerableTimer values the player is not drawn, which makes the sprite
            // blink.
            if (this.direction[0] == 3) {
                int[] is = new int[]{0, 1, 0, 2};
                // Direction 3 reuses the direction 1 frames, drawn mirrored
                drawMirrored = 1;
                this.drawIndexedImage(this.graphics, this.images, 4 + is[this.walkFrame[0]], this.playerX[0] - 18 + drawOffsetX,
                        this.playerY[0] - 18 + drawOffsetY - 9);
                drawMirrored = 0;
            } else {
                int[] is = new int[]{0, 1, 0, 2};
                // Direction d uses frames 1 + 3d onward with the walk cycle 0, 1, 0, 2, so up is
                // 1..3, left 4..6 and down 7..9.
                this.drawIndexedImage(this.graphics, this.images, 1 + this.direction[0] * 3 + is[this.walkFrame[0]], this.playerX[0] - 18 + drawOffsetX,
                        this.playerY[0] - 18 + drawOffsetY - 9);
            }
        }

        if (this.shouldDrawHud()) {
            // Above 200 pixels the first inner branch always applies, since its test is weaker.
            // Its labels are cached in bgImage and only the numbers are drawn each frame.
            if (canvasHeight > 200) {
                int i1;
                // Gap between HUD icons: (canvasWidth - 116) / 2 with a minimum of 2, so a
                // 240-wide screen gives 62.
                if ((i1 = (canvasWidth - 116) / 2) < 2) {
                    i1 = 2;
                }


                if (canvasHeight > 168) {
                    int i2 = 0;
                    int i3 = this.baseY - 36;
                    int i4 = 0;
                    int i5 = this.getImageWidth(this.iconImages, 8) + 27;
                    int i6 = Math.max(this.getImageWidth(this.iconImages, 6), this.getImageWidth(this.iconImages, 7)) + 4 + 10 + 2;
                    int i7 = 0;
                    // The cache is rebuilt once after a level start, when introShown is set, and
                    // then reused.
                    if (introShown) {
                        if (bgImage == null || bgImage.getHeight() != 80) {
                            bgImage = null;
                            System.gc();
                            bgImage = Image.createImage(canvasWidth, 80);
                        }

                        offscreenGraphics = bgImage.getGraphics();
                        offscreenGraphics.setFont(this.font);
                        offscreenGraphics.setColor(0, 106, 96);
                        offscreenGraphics.fillRect(0, 0, canvasWidth, 46 + this.baseY - i3);
                        int i8 = 0;
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 6, 8, 4);
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 8, screenWidth - 2 - i5 - 4, 4);
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 7, 8, 31);
                        this.drawImageAligned(offscreenGraphics, this.images, 86,
                                screenWidth - 2
                                        - 9
                                        - this.getImageWidth(this.images, 86)
                                        - 4,
                                31);
                        int i9 = screenWidth - 2;
                        i9 -= 31;

                        this.drawImageAligned(offscreenGraphics, this.images, 101, i9, 59);
                        int i10 = i9 - i1;
                        i10 -= 31;

                        this.drawImageAligned(offscreenGraphics, this.images, 100, i10, 59);
                        int i11 = i10 - i1;
                        if ((this.powerFlags[0] & 16) != 0) {
                            this.drawIndexedImage(offscreenGraphics, this.images, 107, i11, 59);
                        }

                        introShown = false;
                    }

                    // Numbers over the cached strip: stage + 1, seconds left (timeLeft / 14),
                    // score, lives, then bombs and blast range.
                    this.graphics.drawImage(bgImage, 0, (i3 - 4) * 240 / 240, Graphics.TOP | Graphics.LEFT);
                    this.drawNumber(this.graphics, 18 + i6, 0 + i3, this.stage + 1, 2);
                    this.drawNumber(this.graphics, screenWidth - 2, 0 + i3, this.timeLeft / 14, 3);
                    i3 += 6;
                    this.drawNumber(this.graphics, 63 + i6, 21 + i3, this.score, 7);
                    this.drawNumber(this.graphics, screenWidth - 2, 21 + i3, this.lives, 1);
                    i3 += 7;
                    int i8 = screenWidth - 2;


                    this.drawNumber(this.graphics, i8, 42 + i3, this.maxBombs[0], 1);
                    int i9 = i8 - (31 + i1);


                    this.drawNumber(this.graphics, i9, 42 + i3, this.blastRange[0], 1);
                    int i10 = i9 - (31 - 3 * i1);
                    if ((this.powerFlags[0] & 4) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 104, i10, 42 + i3);
                    }

                    int i11 = i10 - i1;
                    if ((this.powerFlags[0] & 2) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 105, i11, 42 + i3);
                    }

                    int i12 = i11 - i1;
                    if ((this.powerFlags[0] & 1) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 102, i12, 42 + i3);
                    }
                } else if (canvasHeight > 140) {
                    int i2 = -3 + (canvasWidth - 132) / 2 * 240 / 240;
                    int i3 = this.baseY - 8;
                    int i4 = 0;
                    int i5 = this.getImageWidth(this.iconImages, 8) + 27;
                    int i6 = Math.max(this.getImageWidth(this.iconImages, 6), this.getImageWidth(this.iconImages, 7)) + 4 + 10 + i2;
                    int i7 = 0;
                    // The HUD alternates between two pages every 40 frames
                    if (introShown || frameCounter % 80 == 40 || frameCounter % 80 == 0) {
                        if (bgImage == null || bgImage.getHeight() != 30) {
                            bgImage = null;
                            System.gc();
                            bgImage = Image.createImage(canvasWidth, 30);
                        }

                        offscreenGraphics = bgImage.getGraphics();
                        offscreenGraphics.setFont(this.font);
                        offscreenGraphics.setColor(0, 106, 96);
                        offscreenGraphics.fillRect(0, 0, canvasWidth, 46 + this.baseY - i3);
                        int i8 = 0;
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 6, 6 + i2, 4);
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 8, screenWidth - 2 - i5 - 4, 4);
                        if (frameCounter % 80 < 40) {
                            this.drawIndexedImage(offscreenGraphics, this.iconImages, 7, 6 + i2, 31);
                            this.drawImageAligned(offscreenGraphics, this.images, 86,
                                    screenWidth - 2
                                            - 9
                                            - this.getImageWidth(this.images, 86)
                                            - 4,
                                    31);
                        } else {
                            int i9 = screenWidth - 2;
                            i9 -= 31;

                            this.drawImageAligned(offscreenGraphics, this.images, 101, i9, 31);
                            int i10 = i9 - i1;
                            i10 -= 31;

                            this.drawImageAligned(offscreenGraphics, this.images, 100, i10, 31);
                            int i11 = i10 - i1;
                            if ((this.powerFlags[0] & 16) != 0) {
                                this.drawImageAligned(offscreenGraphics, this.images, 107, i11, 31);
                            }
                        }

                        introShown = false;
                    }

                    this.graphics.drawImage(bgImage, 0, (i3 - 4) * 240 / 240, Graphics.TOP | Graphics.LEFT);
                    this.drawNumber(this.graphics, 18 + i6, 0 + i3, this.stage + 1, 2);
                    this.drawNumber(this.graphics, screenWidth - 2, 0 + i3, this.timeLeft / 14, 3);
                    i3 += 6;
                    if (frameCounter % 80 < 40) {
                        this.drawNumber(this.graphics, 63 + i6, 21 + i3, this.score, 7);
                        this.drawNumber(this.graphics, screenWidth - 2, 21 + i3, this.lives, 1);
                    } else {
                        int i8 = screenWidth - 2;


                        this.drawNumber(this.graphics, i8, 21 + i3, this.maxBombs[0], 1);
                        int i9 = i8 - (31 + i1);


                        this.drawNumber(this.graphics, i9, 21 + i3, this.blastRange[0], 1);
                        int i10 = i9 - (31 - 3 * i1);
                        if ((this.powerFlags[0] & 4) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 104, i10, 21 + i3);
                        }

                        int i11 = i10 - i1;
                        if ((this.powerFlags[0] & 2) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 105, i11, 21 + i3);
                        }

                        int i12 = i11 - i1;
                        if ((this.powerFlags[0] & 1) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 102, i12, 21 + i3);
                        }
                    }
                } else if (canvasHeight > 140) {
                    int i2 = -2 + (canvasWidth - 132) / 2 * 240 / 240;
                    int i3 = this.baseY - 8;
                    this.drawIndexedImage(this.graphics, this.iconImages, 8, 6 + i2, 0 + i3);
                    this.drawNumber(this.graphics, 6 + this.getImageWidth(this.iconImages, 8) + 4 + 27 + i2 + 2, 0 + i3, this.timeLeft / 14, 3);
                    this.drawIndexedImage(this.graphics, this.iconImages, 7, 76 + i2 + 2 * i1, 0 + i3);
                    this.drawNumber(this.graphics, 199 + i2 + 2 + 2 * i1, 0 + i3, this.score, 7);
                    this.drawImageAligned(this.graphics, this.images, 86, 204 + i2 + 4 * i1, 0 + i3);
                    this.drawNumber(this.graphics, 234 + i2 + 2 + 4 * i1, 0 + i3, this.lives, 1);
                    i3 += 7;
                    this.drawIndexedImage(this.graphics, this.iconImages, 6, 6 + i2, 21 + i3);
                    this.drawNumber(this.graphics, 78 + i2, 21 + i3, this.stage + 1, 2);
                    if ((this.powerFlags[0] & 1) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 102, 96 + i2, 21 + i3);
                    }

                    if ((this.powerFlags[0] & 4) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 104, 114 + i2 + 1 * i1, 21 + i3);
                    }

                    if ((this.powerFlags[0] & 8) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 108, 132 + i2 + 2 * i1, 21 + i3);
                    }

                    this.drawImageAligned(this.graphics, this.images, 100, 171 + i2 + 3 * i1, 21 + i3);
                    this.drawNumber(this.graphics, 201 + i2 + 2 + 3 * i1, 21 + i3, this.blastRange[0], 1);
                    this.drawImageAligned(this.graphics, this.images, 101, 204 + i2 + 4 * i1, 21 + i3);
                    this.drawNumber(this.graphics, 234 + i2 + 2 + 4 * i1, 21 + i3, this.maxBombs[0], 1);
                } else {
                    int i2 = -2 + (canvasWidth - 132) / 2 * 240 / 240;
                    int i3 = (screenHeight - 242) / 2;
                    if (frameCounter % 80 < 40) {
                        this.drawIndexedImage(this.graphics, this.iconImages, 8, 8 + i2, 0 + i3);
                        this.drawNumber(this.graphics, 6 + this.getImageWidth(this.iconImages, 8) + 4 + 27 + i2 + 2, 0 + i3, this.timeLeft / 14, 3);
                        this.drawIndexedImage(this.graphics, this.iconImages, 7, 76 + i2 + 2 * i1, 0 + i3);
                        this.drawNumber(this.graphics, 199 + i2 + 2 + 2 * i1, 0 + i3, this.score, 7);
                        this.drawImageAligned(this.graphics, this.images, 86, 204 + i2 + 4 * i1, 0 + i3);
                        this.drawNumber(this.graphics, 234 + i2 + 2 + 4 * i1, 0 + i3, this.lives, 1);
                    } else {
                        this.drawIndexedImage(this.graphics, this.iconImages, 6, 7 + i2, 0 + i3);
                        this.drawNumber(this.graphics, 78 + i2, 0 + i3, this.stage + 1, 2);
                        if ((this.powerFlags[0] & 1) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 102, 96 + i2, 0 + i3);
                        }

                        if ((this.powerFlags[0] & 4) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 104, 114 + i2 + 1 * i1, 0 + i3);
                        }

                        if ((this.powerFlags[0] & 8) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 108, 132 + i2 + 2 * i1, 0 + i3);
                        }

                        this.drawImageAligned(this.graphics, this.images, 100, 171 + i2 + 3 * i1, 0 + i3);
                        this.drawNumber(this.graphics, 201 + i2 + 2 + 3 * i1, 0 + i3, this.blastRange[0], 1);
                        this.drawImageAligned(this.graphics, this.images, 101, 204 + i2 + 4 * i1, 0 + i3);
                        this.drawNumber(this.graphics, 234 + i2 + 2 + 4 * i1, 0 + i3, this.maxBombs[0], 1);
                    }
                }

                return;
            }
            // Screens up to 200 pixels draw the HUD directly in two rows at baseY, then the side
            // frames.
            int i1 = 0 + this.baseY;
            this.drawIndexedImage(this.graphics, this.iconImages, 8, 6 + centerX, i1);
            this.drawNumber(this.graphics, 6 + this.getImageWidth(this.iconImages, 8) + 4 + 27 + centerX, i1, this.timeLeft / 14, 3);
            this.drawIndexedImage(this.graphics, this.iconImages, 7, 78 + centerX, i1);
            this.drawNumber(this.graphics, 195 + centerX, i1, this.score, 7);
            this.drawImageAligned(this.graphics, this.images, 86, 204 + centerX, i1);
            this.drawNumber(this.graphics, 234 + centerX, i1, this.lives, 1);
            i1 += 21;
            this.drawIndexedImage(this.graphics, this.iconImages, 6, 6 + centerX, i1);
            this.drawNumber(this.graphics, 76 + centerX, i1, this.stage + 1, 2);
            if ((this.powerFlags[0] & 1) != 0) {
                this.drawImageAligned(this.graphics, this.images, 102, 96 + centerX, i1);
            }

            if ((this.powerFlags[0] & 4) != 0) {
                this.drawImageAligned(this.graphics, this.images, 104, 114 + centerX, i1);
            }

            if ((this.powerFlags[0] & 8) != 0) {
                this.drawImageAligned(this.graphics, this.images, 108, 132 + centerX, i1);
            }

            this.drawImageAligned(this.graphics, this.images, 100, 171 + centerX, i1);
            this.drawNumber(this.graphics, 201 + centerX, i1, this.blastRange[0], 1);
            this.drawImageAligned(this.graphics, this.images, 101, 204 + centerX, i1);
            this.drawNumber(this.graphics, 234 + centerX, i1, this.maxBombs[0], 1);
            this.drawBorders(this.graphics);
        }
    }

    /**
     * Moves up to five story enemies. Each waits out its counter, and only when it stands exactly
     * on a cell does it choose a direction by its kind; it then moves 6 pixels, so a cell takes
     * three moves.
     */
    public final void moveActors() throws Exception { // moves the actors under computer control

            int[] availableDirections = new int[7];
            int[] dx = {0, 1, 0, -1};
            int[] dy = {1, 0, -1, 0};
            // Frames between moves by kind, _move[kind - 1]: kind 1 waits 9 frames, kind 6 waits 4
            // and kind 7 waits 3.
            int[] _move = {9, 8, 7, 6, 8, 4, 3, 5};

            for (int i = 0; i < 5; i++) {                           //for each actor

                if (actorType[i] != 0) {
                    if (actorType[i]==9) { // caught in an explosion, removed when the counter runs out

                        actorMoveCounter[i]--;            // decrease move timer

                        if (actorMoveCounter[i]==0) {
                            actorType[i]=0;
                        }
                    }
                    else {
                        actorMoveCounter[i]--;              // decrease move timer

                        if (actorMoveCounter[i]<0) {
                            // Decisions are made only when both coordinates are multiples of 18;
                            // between cells the enemy keeps going.
                            if ((actorX[i]/18)*18 == actorX[i] && (actorY[i]/18)*18 == actorY[i]) {  // if the actor stands exactly on a tile
                                switch (actorType[i]) {
                                    case 1:
                                    case 3: {
                                        // keep going straight, turn around at walls
                                        int xTile = dx[actorDirection[i]] + actorX[i]/18;
                                        // dy is negated, so direction 0 moves up a row and 2 down;
                                        // dx makes 1 move right and 3 left.
                                        int yTile = -1 * dy[actorDirection[i]] + actorY[i]/18;

                                        // Cells at 128 or above block, but a plain brick (256) is
                                        // open for kinds 4, 6 and 7.
                                        if (tileMap[yTile*13+xTile]>=128 && (tileMap[yTile*13+xTile] != 256
                                                || actorType[i] != 4 && actorType[i] != 6 && actorType[i] != 7)) {
                                            actorTurnCounter[i]++;
                                            if (actorTurnCounter[i] > 4) {
                                                // after several turn-arounds try a direction at 90 degrees
                                                int freeDirCount=0;
                                                // XOR with 1 and with 3 gives the two perpendicular
                                                // directions: from 0 these are 1 and 3, from 1 they
                                                // are 0 and 2.
                                                int sideX = dx[actorDirection[i]^1] + actorX[i]/18;
                                                int sideY = -1 * dy[actorDirection[i]^1] + actorY[i]/18;
                                                if (tileMap[sideY*13+sideX]<128 || tileMap[sideY*13+sideX] == 256
                                                        && (actorType[i] == 4 || actorType[i] == 6 || actorType[i] == 7)) {
                                                    availableDirections[freeDirCount++] = actorDirection[i]^1;
                                                }
                                                int otherSideX = dx[actorDirection[i]^3] + actorX[i]/18;
                                                int otherSideY = -1 * dy[actorDirection[i]^3] + actorY[i]/18;
                                                if (tileMap[otherSideY*13+otherSideX]<128 || tileMap[otherSideY*13+otherSideX] == 256
                                                        && (actorType[i] == 4 || actorType[i] == 6 || actorType[i] == 7)) {
                                                    availableDirections[freeDirCount++] = actorDirection[i]^3;
                                                }
                                                if (freeDirCount>0) {
                                                    actorDirection[i] = availableDirections[randomBelow(freeDirCount)]; // randomly pick a free direction
                                                    actorTurnCounter[i] = 0;
                                                }
                                                else {
                                                    actorDirection[i]=actorDirection[i]^2; // turn around
                                                }
                                            }
                                            else {
                                                actorDirection[i]=actorDirection[i]^2; // turn around
                                            }
                                            // Kind 3 pauses for 15 frames 5% of the time after
                                            // turning; kind 1 sets no new delay, so it tries again
                                            // on the next frame.
                                            if (actorType[i] == 3) {
                                                if (randomBelow(100)<5) {
                                                    actorMoveCounter[i] = 15;
                                                    continue;
                                                }
                                                actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                            }
                                            continue;
                                        }
                                        actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                        actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                        actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                        continue;
                                    }

                                    case 2:
                                        break;

                                    case 7: {
                                        // follow the player
                                        int newDirection;
                                        // Kind 7 steps towards the player here. When the
                                        // player is out of reach or the square is blocked, it
                                        // falls through to the kind 4 wandering.
                                        if ((newDirection=getPlayerTileDirection(i))>=0) {
                                            actorDirection[i]=newDirection;
                                            actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                            actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                            actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                            continue;
                                        }
                                    }
                                        // if the player cannot be followed, fall through

                                    case 4: {
                                        int xTile = actorX[i]/18;
                                        int yTile = actorY[i]/18;
                                        int nextX = dx[actorDirection[i]] + xTile;
                                        int nextY = -1 * dy[actorDirection[i]] + yTile;

                                        // Kind 4, and kind 7 when it cannot chase: blocked ahead
                                        // means picking at random among the open neighbours, with
                                        // the current direction counted once and new ones twice.
                                        if (tileMap[nextY*13+nextX]>=128 && (tileMap[nextY*13+nextX] != 256 || actorType[i] != 6)) {

                                            // blocked: choose a new direction randomly
                                            int freeDirCount=0;
                                            if (tileMap[(yTile-1)*13+xTile]<128) {
                                                availableDirections[freeDirCount++] = 0; // free direction up
                                                if (actorDirection[i] != 0) availableDirections[freeDirCount++] = 0; // a new direction counts twice
                                            }

                                            if (tileMap[yTile*13+xTile+1]<128) {
                                                availableDirections[freeDirCount++] = 1;   // free direction right
                                                if (actorDirection[i] != 1) availableDirections[freeDirCount++] = 1;
                                            }

                                            if (tileMap[(yTile+1)*13+xTile]<128) {
                                                availableDirections[freeDirCount++] = 2; // free direction down
                                                if (actorDirection[i] != 2) availableDirections[freeDirCount++] = 2;
                                            }

                                            if (tileMap[yTile*13+xTile-1]<128) {
                                                availableDirections[freeDirCount++] = 3; // free direction left
                                                if (actorDirection[i] != 3) availableDirections[freeDirCount++] = 3;
                                            }

                                            actorDirection[i] = availableDirections[randomBelow(freeDirCount)]; // randomly pick a free direction
                                            if (randomBelow(100)<5) {
                                                actorMoveCounter[i] = 15;
                                                continue;
                                            }
                                            actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                            continue;
                                        }
                                        actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                        actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                        actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                        continue;
                                    }

                                    case 6: {
                                        // follow the player
                                        int newDirection;
                                        if ((newDirection=getPlayerTileDirection(i))>=0) {
                                            actorDirection[i]=newDirection;
                                            actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                            actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                            actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                            continue;
                                        }
                                    }
                                        // if the player cannot be followed, fall through

                                    case 5: {
                                        // pick a random free direction, never straight back
                                        int xTile = actorX[i]/18;
                                        // Bricks count as open here, so kinds 5 and 6 can pick a
                                        // direction into a brick.
                                        int yTile = actorY[i]/18;
                                        int freeDirCount=0;

                                        if (actorDirection[i]!=2 && (tileMap[(yTile-1)*13+xTile]<128 || tileMap[(yTile-1)*13+xTile] == 256)) availableDirections[freeDirCount++] = 0; // up
                                        if (actorDirection[i]!=3 && (tileMap[yTile*13+xTile+1]<128 || tileMap[yTile*13+xTile+1] == 256)) availableDirections[freeDirCount++] = 1; // right
                                        if (actorDirection[i]!=0 && (tileMap[(yTile+1)*13+xTile]<128 || tileMap[(yTile+1)*13+xTile] == 256)) availableDirections[freeDirCount++] = 2; // down
                                        if (actorDirection[i]!=1 && (tileMap[yTile*13+xTile-1]<128 || tileMap[yTile*13+xTile-1] == 256)) availableDirections[freeDirCount++] = 3; // left

                                        // With no open direction the enemy neither turns nor
                                        // moves, and its negative counter makes it try again on
                                        // the next frame.
                                        if (freeDirCount>0) {
                                            actorDirection[i] = availableDirections[randomBelow(freeDirCount)]; // randomly pick a free direction
                                            actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                            actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                            actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                        }
                                        continue;
                                    }

                                    case 8: {
                                        // try to follow the player
                                        int newDirection;
                                        // Like kinds 6 and 7, kind 8 steps towards the player at
                                        // once. Otherwise it breaks out to the shared straight-line
                                        // code below.
                                        if ((newDirection=getPlayerTileDirection(i))>=0) {
                                            actorDirection[i]=newDirection;
                                            actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                            actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                            actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                            continue;
                                        }
                                        break;
                                    }

                                    default:
                                        continue;
                                }

                                // kinds 2 and 8: go straight, turn around or aside at walls
                                int aheadX = dx[actorDirection[i]] + actorX[i]/18;
                                // Kinds 2 and 8 go straight, turning back at walls, and try a side
                                // turn after more than 3 straight steps.
                                int aheadY = -1 * dy[actorDirection[i]] + actorY[i]/18;

                                if (tileMap[aheadY*13+aheadX]>=128 && (tileMap[aheadY*13+aheadX] != 256 || actorType[i] != 8)) { // if reached the wall
                                    int backDirection = actorDirection[i]^2;
                                    int backXTile = dx[backDirection] + actorX[i]/18; // check the tile at the back
                                    int backYTile = -1 * dy[backDirection] + actorY[i]/18;

                                    // With both ahead and behind blocked, a free side is chosen;
                                    // with none free the direction stays and the enemy waits.
                                    if (tileMap[backYTile*13+backXTile]>=128 && (tileMap[backYTile*13+backXTile] != 256 || actorType[i] != 8)) {

                                        // choose a new direction at 90 degrees
                                        int sideDirection = actorDirection[i]^1;
                                        int sideX = dx[sideDirection] + actorX[i]/18;
                                        int sideY = -1 * dy[sideDirection] + actorY[i]/18;
                                        int freeDirCount=0;
                                        if (tileMap[sideY*13+sideX]<128 || tileMap[sideY*13+sideX] == 256 && actorType[i] == 8) {
                                            availableDirections[freeDirCount++] = sideDirection;
                                        }

                                        int otherSideDirection = actorDirection[i]^3;
                                        int otherSideX = dx[otherSideDirection] + actorX[i]/18;
                                        int otherSideY = -1 * dy[otherSideDirection] + actorY[i]/18;
                                        if (tileMap[otherSideY*13+otherSideX]<128 || tileMap[otherSideY*13+otherSideX] == 256 && actorType[i] == 8) {
                                            availableDirections[freeDirCount++] = otherSideDirection;
                                        }

                                        if (freeDirCount>0) {
                                            actorDirection[i] = availableDirections[randomBelow(freeDirCount)]; // randomly pick a free direction
                                            actorTurnCounter[i] = 0;
                                        }
                                    }
                                    else {
                                        actorDirection[i]=backDirection; // the tile at the back is free, actor makes U-turn
                                        actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                        actorTurnCounter[i] = 0;
                                    }
                                }
                                else if (actorTurnCounter[i] > 3) {
                                    // after several steps straight on try to turn aside
                                    int freeDirCount=0;
                                    // After several straight steps a free side is taken if there
                                    // is one; otherwise the enemy moves straight on.
                                    int sideDirection = actorDirection[i]^1;
                                    int sideX = dx[sideDirection] + actorX[i]/18;
                                    int sideY = -1 * dy[sideDirection] + actorY[i]/18;
                                    if (tileMap[sideY*13+sideX]<128 || tileMap[sideY*13+sideX] == 256 && actorType[i] == 8) {
                                        availableDirections[freeDirCount++] = sideDirection;
                                    }

                                    int otherSideDirection = actorDirection[i]^3;
                                    int otherSideX = dx[otherSideDirection] + actorX[i]/18;
                                    int otherSideY = -1 * dy[otherSideDirection] + actorY[i]/18;
                                    if (tileMap[otherSideY*13+otherSideX]<128 || tileMap[otherSideY*13+otherSideX] == 256 && actorType[i] == 8) {
                                        availableDirections[freeDirCount++] = otherSideDirection;
                                    }

                                    if (freeDirCount>0) {
                                        actorDirection[i] = availableDirections[randomBelow(freeDirCount)]; // randomly pick a free direction
                                        actorTurnCounter[i] = 0;
                                    }
                                    else {
                                        actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                        actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                        actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                        actorTurnCounter[i]++;
                                    }
                                }
                                else {
                                    actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                    actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                    actorMoveCounter[i] = _move[actorType[i]-1]; // calculate new time to move
                                    actorTurnCounter[i]++;
                                }
                            } else { // between two tiles
                                actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                actorMoveCounter[i] = _move[actorType[i]-1];
                            }
                        }
                    }
                }
            }

        // Advances the shared walk animation once per call.
        actorAnimCounter++;

    }

    private final int getPlayerTileDirection(int actor) { // returns the direction of the player from the position of the actor

        // Positions are rounded to the nearest cell by adding 9. The result uses the enemy
        // numbering: 0 up, 1 right, 2 down, 3 left, or -1.
        int playerCol = (playerX[0]+9)/18;
        int playerRow = (playerY[0]+9)/18;
        int actorCol = (actorX[actor]+9)/18;
        int actorRow = (actorY[actor]+9)/18;

        // is the player in the same column as the actor (and not more than 2 squares apart)?
        if (playerCol == actorCol && Math.abs(playerRow - actorRow)<3) {
            // Same column and at most 2 rows apart, with the next cell toward the player open:
            // step that way.
            if (playerY[0] < actorY[actor]) { // player is higher
                if (tileMap[(actorRow-1)*13 + actorCol]<128) return 0; // free square up
            }
            else if (tileMap[(actorRow+1)*13 + actorCol]<128) return 2; // player is lower, free square down
        }

        // is the player in the same row as the actor (and not more than 2 squares apart)?
        if (playerRow == actorRow && Math.abs(playerCol - actorCol)<3) {
            if (playerX[0] < actorX[actor]) { // player is more to the left
                if (tileMap[actorRow*13 + actorCol-1]<128) return 3; // free square left
            }
            else if (tileMap[actorRow*13 + actorCol+1]<128) return 1; // player is more to the right, free square right
        }

        return -1; // no way to follow the player
    }

    /**
     * Checks each living enemy against the player and against explosions, then clears the stage
     * when every enemy is gone and the player stands on the exit.
     */
    public final void eatPellets() throws Exception { // checks actors against the player and against explosions

        int numberToEat=0; // counts how many actors are caught in this call
        int _ghosts=0; // counts how many actors are gone or being removed

        for (int i = 0; i < 5; i ++) {  // for each actor

            if (actorType[i] != 0 && actorType[i] != 9) { // if the actor is active

                // Contact is when the centres are less than 18 pixels apart on both axes, and only
                // while the player is not immune.
                if (invulnerableTimer == 0 && Math.abs(playerX[0]+9-(actorX[i]+9))<18 && Math.abs(playerY[0]+9-(actorY[i]+9))<18) { // the player touches the actor
                    // With invincibility on, this call ends here, skipping the remaining enemies
                    // and the exit check.
                    if (invincible) return;
                    switchScreen(28);
                    return;
                }

                // An enemy dies when its centre cell is burning (bit 32) or a crumbling brick (257
                // to 511).
                int cell = (actorY[i]+9)/18*13 + (actorX[i]+9)/18;
                if ((tileMap[cell] & 0x20) != 0 || tileMap[cell] > 256 && tileMap[cell] < 512) {

                    int[] actorScores = {100, 100, 100, 200, 200, 200, 300, 300, 400, 400, 500, 500, 700, 700, 900, 200, 300,
                            400, 500, 500, 600, 600, 800, 800, 1000, 1000, 1000, 1500, 1500, 2000};
                    // The shift doubles the score for each actor caught in this call: on stage 0,
                    // three actors give 100, 200 and 400. stage must stay within the 30 table
                    // entries, 0 to 29.
                    score += actorScores[stage] << numberToEat; // each further actor in the same call doubles the score
                    numberToEat++;

                    actorType[i] = 9; // caught in an explosion
                    // The dying enemy is removed 7 moveActors calls later.
                    actorMoveCounter[i]=7; // number of turns until it is taken off the screen
                }
            }
            else _ghosts++;
        }

        // all actors are gone and the player stands on the exit tile
        if (_ghosts == 5 && tileMap[(playerY[0]+9)/18*13 + (playerX[0]+9)/18] == 2) {
            // Only the exit value 2 counts, which drawBoard and state 21 show once its brick is
            // gone.
            switchScreen(23);
        }
    }

    /**
     * Sets up a battle round: the fixed layout with 38 random bricks, 10 to 12 items hidden under
     * distinct bricks, players in the four corners with stats from their opponent types, a full
     * timer and no bombs.
     */
    public final void startLevel() throws Exception { // resets all variables before a new level

        for (int i = 0; i < 13*11; i++) {
            boardCells[i] = 0; // first clear all map
            tileMap[i] = 0;
        }

        System.arraycopy(initialCellFlags, 0, boardCells, 0, 13*11); // start from the fixed layout

        int tilesPlaced = 0;
        // Bricks are placed only on empty cells, so the corner cells marked 1 stay free.
        while (tilesPlaced < 38) { // fill the map with randomly placed breakable tiles
            int tileX = randomBelow(11) + 1;
            int tileY = randomBelow(9) + 1;

            if (boardCells[tileY*13 + tileX] == 0) { // only on free squares
                boardCells[tileY*13 + tileX] = 256;
                tilesPlaced++;
            }
        }

        System.arraycopy(boardCells, 0, tileMap, 0, 13*11);

        int[][] arenaItemTypes = {
            {1,1,1,1,1,2,2,2,2,2,11,11,7,8,12,12},
            {1,1,1,1,2,2,2,2,11,11,11,11,12,12,12,12},
            {1,1,1,1,1,1,2,2,2,2,2,2,11,11,7,8},
            {1,1,1,1,1,1,2,2,2,2,2,2,7,8,12,12},
            {1,1,1,1,1,2,2,2,2,2,11,11,12,12,12,12},
            {1,1,1,1,1,1,1,1,2,2,2,2,11,7,8,12}
        };

        int options = 0; // tileMap temporarily holds the indices of the breakable tiles

        for (int i = 0; i < 13*11; i++) {
            if (boardCells[i] == 256) {
                tileMap[ options++ ] = i;
            }
        }

        for (int i = 0; i < 16; i++) {
            itemCol[i] = 0;
            itemRow[i] = 0;
        }

        int itemsPlaced = 0;

        // The first loop picks 16 distinct bricks; a repeated pick restarts the check from the
        // top.
        loop: while (itemsPlaced < 16) {

            // place an item under a random breakable tile, not twice on the same tile
            int number = tileMap[randomBelow(options)];

            for (int m = 0; m < itemsPlaced; m++) {
                if (itemCol[m] == number%13 && itemRow[m] == number/13) continue loop;
            }

            itemCol[itemsPlaced] = number%13;
            itemRow[itemsPlaced] = number/13;
            // The table row is chosen by arena, which must be 0 to 5; slot n takes the nth
            // entry of that row.
            itemType[itemsPlaced] = arenaItemTypes[arena][itemsPlaced];
            itemsPlaced++;
        }

        // The second loop places all 16 slots again from slot 0, replacing the first loop's picks.
        // Both loops need at least 16 bricks to finish.
        itemsPlaced = 0;

        while (itemsPlaced < 16) {

            int m = tileMap[randomBelow(options)];

            // A tile is taken only once no slot placed in this loop holds it already.
            for (int f = 0; f <= itemsPlaced; f++) {
                if (f == itemsPlaced) {
                    itemCol[itemsPlaced] = m%13;
                    itemRow[itemsPlaced] = m/13;
                    itemType[itemsPlaced] = arenaItemTypes[arena][itemsPlaced];
                    itemsPlaced++;
                    f = itemsPlaced;
                } else if (itemCol[f] == m%13 && itemRow[f] == m/13) break;
            }
        }

        // 10 to 12 items are kept.
        itemsInPlay = randomBelow(3) + 10;

        int itemsLeft = 16;
        // Random slots are emptied until that many remain; with 11 to keep, 5 are emptied.
        while (itemsLeft > itemsInPlay) { // clear random slots until only itemsInPlay items are left
            int itemToRemove = randomBelow(16);

            if (itemType[itemToRemove] != 0) {
                itemType[itemToRemove] = 0;
                itemsLeft--;
            }
        }

        playerX[0] = 18;  playerY[0] = 18; // player start positions in the four corners
        playerX[1] = 198; playerY[1] = 18;
        playerX[2] = 18;  playerY[2] = 162;
        playerX[3] = 198; playerY[3] = 162;

        // Player 0 gets the default stats; opponents start from the same values and then take
        // those of their type.
        direction[0] = 2;
        disease[0] = 0;
        diseaseTimer[0] = 0;
        walkFrame[0] = 0;
        activeBombs[0] = 0;
        blastRange[0] = 1;
        maxBombs[0] = 1;
        playerSpeed[0] = 6;
        playerAlive2[0] = true;

        for (int i = 1; i < 4; i++) {

            direction[i] = 2;
            disease[i] = 0;
            diseaseTimer[i] = 0;
            walkFrame[i] = 0;
            activeBombs[i] = 0;
            blastRange[i] = 1;
            maxBombs[i] = 1;
            playerSpeed[i] = 6;

            // Types 1 and 2 give the same stats here.
            switch (opponentTypes[i-1]) { // opponent strength by character type
                case 0:
                    blastRange[i] = 1;
                    maxBombs[i] = 1;
                    playerSpeed[i] = 6;
                    break;

                case 1:
                    blastRange[i] = 2;
                    maxBombs[i] = 1;
                    playerSpeed[i] = 6;
                    break;

                case 2:
                    blastRange[i] = 2;
                    maxBombs[i] = 1;
                    playerSpeed[i] = 6;
                    break;

                case 3:
                    blastRange[i] = 2;
                    maxBombs[i] = 2;
                    playerSpeed[i] = 7;
                    break;

                case 4:
                    blastRange[i] = 2;
                    maxBombs[i] = 2;
                    playerSpeed[i] = 8;
                    break;

                case 5:
                    blastRange[i] = 3;
                    maxBombs[i] = 2;
                    playerSpeed[i] = 8;
                    break;

                case 6:
                    blastRange[i] = 3;
                    maxBombs[i] = 2;
                    playerSpeed[i] = 9;
                    break;

                default:
                    break;
            }

            playerAlive2[i] = true;

            // A slot marked -1 does not take part, so it starts dead and is not drawn in a linked
            // game.
            if (playerSlots[i] == -1) { // this slot is not taking part
                playerAlive2[i] = false;
            }
        }

        timeLeft = 4200;

        invulnerableTimer = 0;

        // Bombs left from the previous round are removed before the round starts.
        bombs.removeAllElements();

        System.arraycopy(boardCells, 0, tileMap, 0, 13*11); // restore the live board
        loadBackground(arena);
    }

  /**
   * Draws the four battle players and then the battle HUD on frames where shouldDrawHud is true.
   */
  public final void drawSprites() {
    for (int player = 0; player < 4; player = player + 1) {
      // When linkedGame is set, slots whose playerSlots entry is -1 are skipped.
      if (!linkedGame || playerSlots[player] != -1) {
        // Each player owns a block of 15 sprites starting at 1 + 15 * slot; frames 12..15 of a
        // block are the cheering ones.
        int[] walkBase = { 1, 16, 31, 46 };
        int[] deadBase = { 4, 19, 34, 49 };
        if (playerAlive2[player]) {
          // In the victory state living players alternate cheering sprites every 8 frames, and
          // walkFrame keeps rising, which feeds state 17's end test.
          if (gameState == 17) {
            drawIndexedImage(graphics, images,
                12 + 15 * player + ((walkFrame[player] & 8) >> 3),
                playerX[player] - 18 + drawOffsetX,
                playerY[player] - 18 + drawOffsetY - 9);
            walkFrame[player]++;
          } else if ((diseaseTimer[player] & 1) == 0) {
            // Direction 3 draws from deadBase, which is walkBase + 3, the same frames as direction
            // 1. drawMirrored is 1 only around this one call and is reset after it.
            if (direction[player] == 3) {
              int[] walkOffsets = { 0, 1, 0, 2 };
              drawMirrored = 1;
              drawIndexedImage(graphics, images, deadBase[player] + walkOffsets[walkFrame[player]],
                  playerX[player] - 18 + drawOffsetX,
                  playerY[player] - 18 + drawOffsetY - 9);
              drawMirrored = 0;
            } else {
              int[] walkOffsets = { 0, 1, 0, 2 };
              drawIndexedImage(graphics, images,
                  walkBase[player]
                      + direction[player] * 3
                      + walkOffsets[walkFrame[player]],
                  playerX[player] - 18 + drawOffsetX,
                  playerY[player] - 18 + drawOffsetY - 9);
            }
          }
        } else if (walkFrame[player] < 32) {
          // Dead players flicker between frames 10 and 11 of their block for 32 frames, then are
          // no longer drawn.
          drawIndexedImage(graphics, images,
              10 + 15 * player + (walkFrame[player] & 1),
              playerX[player] - 18 + drawOffsetX,
              playerY[player] - 18 + drawOffsetY - 9);
          walkFrame[player]++;
        }
      }
    }
    if (shouldDrawHud()) {
      // Above 200 pixels the inner test also always holds: the time icon and the score row label
      // are cached in bgImage, then the time and each player's round wins are drawn, 54 pixels
      // apart.
      if (canvasHeight > 200) {
        int row = 0;
        int col = 0;
        if (canvasHeight > 140) {
          int hudY = baseY - 22;
          int slot = 0;
          if (introShown) {
            if (bgImage == null || bgImage.getHeight() != 52) {
              bgImage = null;
              System.gc();
              bgImage = Image.createImage(canvasWidth, 52);
            }
            offscreenGraphics = bgImage.getGraphics();
            offscreenGraphics.setFont(font);
            offscreenGraphics.setColor(0, 106, 96);
            offscreenGraphics.fillRect(
                0, 0, canvasWidth, 32 + baseY - hudY);
            drawIndexedImage(offscreenGraphics, iconImages, 8,
                8 + centerX, 4);
            drawIndexedImage(offscreenGraphics, images, 121,
                5 + centerX, 33);
            introShown = false;
          }
          graphics.drawImage(
              bgImage, 0, (hudY - 4) * 240 / 240, 20);
          drawNumber(graphics,
              6 + getImageWidth(iconImages, 8) + 6 + 2 + 27 + centerX,
              0 + hudY, timeLeft / 14, 3);
          hudY += 9;
          for (int k = 0; k < 4; k = k + 1) {
            drawDigits(graphics,
                63 + k * 54 + 9 + centerX - 1 + 5,
                21 + hudY, playerScore[k], 1);
          }
        } else {
          int hudY = baseY + 18;
          if (frameCounter % 80 < 40) {
            drawImageAligned(graphics, iconImages, 8, 8 + centerX, 0 + hudY);
            drawNumber(graphics,
                6 + getImageWidth(iconImages, 8) + 6 + 2 + 27 + centerX,
                0 + hudY, timeLeft / 14, 3);
          } else {
            drawIndexedImage(graphics, images, 121, 5 + centerX, 0 + hudY);
            for (int k = 0; k < 4; k = k + 1) {
              drawDigits(graphics,
                  63 + k * 54 + 9 + 2 + centerX + 2 + (1 + k) * 5,
                  0 + hudY, playerScore[k], 1);
            }
          }
        }
        return;
      }
      // Smaller screens draw the time and the four win counts directly, then the side frames.
      drawImageAligned(graphics, iconImages, 8, 6 + centerX, 0 + baseY);
      drawNumber(graphics,
          6 + getImageWidth(iconImages, 8) + 4 + 27 + centerX,
          0 + baseY, timeLeft / 14, 3);
      int spare = 0;
      drawIndexedImage(graphics, images, 121, 3 + centerX + 0, 20 + baseY);
      for (int k = 0; k < 4; k = k + 1) {
        drawDigits(graphics,
            63 + k * 54 + 9 + centerX, 21 + baseY, playerScore[k], 1);
      }
      drawBorders(graphics);
    }
  }

  /**
   * Draws chat caption index wrapped to at most 4 lines, 30 pixels apart, with a style chosen by
   * arena.
   */
  public final void drawCaption(Graphics g, int index, int y) {
    int style = 1;
    // Arena 0 uses style 5, arena 1 uses style 2, and any other value uses style 1.
    if (arena == 0) {
      style = 5;
    }
    if (arena == 1) {
      style = 2;
    }
    // The caption y is 140 - y, so with chatTimer going from 15 to 0 it moves from 125 down to
    // 140.
    drawCenteredText(g, gameStrings[120 + index], 140 - y, style, 4, 30);
  }

  /**
   * Returns false only in states 14 and 21 on frames that are neither a multiple of 10 nor of 6.
   * Frames 0 to 30 draw the HUD at 0, 6, 10, 12, 18, 20, 24 and 30.
   */
  public final boolean shouldDrawHud() {
    if (gameState == 22) {
      return true;
    }
    if (frameCounter % 10 != 0
        && (gameState == 21 || gameState == 14)) {
      if (frameCounter % 6 != 0
          && (gameState == 21 || gameState == 14)) {
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Plans one frame for computer slot playerIndex: marks rivals and bomb reach in a fresh
   * cellFlags, moves one step by chooseMove, then decides whether to place a bomb.
   */
  public final void planBombPlacement(int playerIndex) {
    forceMove = false;
    cellFlags = null;
    cellFlags = new int[143];
    System.arraycopy(tileMap, 0, cellFlags, 0, 143);
    for (int p = 0; p < 4; p = p + 1) {
      if (p != playerIndex) {
        int cx = (playerX[p] + 9) / 18;
        int cy = (playerY[p] + 9) / 18;
        // Every other player's cell, dead ones included, is marked 2048.
        cellFlags[cy * 13 + cx] = 2048;
      }
    }
    updateShadowMap();
    visited = null;
    visited = new int[143];
    int choice;
    // A negative choice means stay this frame.
    if ((choice = chooseMove(playerIndex)) >= 0) {
      direction[playerIndex] = choice;
      movePlayer(playerIndex);
    }
    // scanLinesOfSight sets forceMove when a blast from here would reach another player.
    scanLinesOfSight(playerIndex);
    int cellX = (playerX[playerIndex] + 9) / 18;
    int cellY = (playerY[playerIndex] + 9) / 18;
    // A bomb goes only on a cell without a bomb (128) or an item (64).
    if ((tileMap[cellY * 13 + cellX] & 0xC0) == 0) {
      if (disease[playerIndex] != 2) {
        // Reasons to bomb: disease 3, a plain brick next to the player, or a rival in line.
        if (disease[playerIndex] == 3
            || cellFlags[cellY * 13 + cellX - 1] == 256
            || cellFlags[cellY * 13 + cellX + 1] == 256
            || cellFlags[cellY * 13 + cellX - 13] == 256
            || cellFlags[cellY * 13 + cellX + 13] == 256
            || forceMove) {
          int limit = maxBombs[playerIndex];
          // While player 0 is alive, with brickCount 6 or more, this player may hold at most one bomb at a
          // time.
          if (playerAlive2[0] && brickCount >= 6) {
            limit = 1;
          }
          // The count limit and an open cell in cellFlags are both needed.
          if (activeBombs[playerIndex] < limit
              && cellFlags[cellY * 13 + cellX] < 128) {
            int rx = (playerX[playerIndex] + 9) / 18;
            int ry = (playerY[playerIndex] + 9) / 18;
            // The bomb is tried in cellFlags: its cell is marked 128 and its reach 1024, and then
            // the four neighbours are searched for escape cells.
            int saved = cellFlags[ry * 13 + rx];
            cellFlags[ry * 13 + rx] = 128;
            int range = blastRange[playerIndex];
            for (int step = 1; step <= range && !markCellSimple(rx, ry - step); step = step + 1) {
            }
            for (int step = 1; step <= range && !markCellSimple(rx, ry + step); step = step + 1) {
            }
            for (int step = 1; step <= range && !markCellSimple(rx - step, ry); step = step + 1) {
            }
            for (int step = 1; step <= range && !markCellSimple(rx + step, ry); step = step + 1) {
            }
            int placed = 0;
            for (int cell = 0; cell < 143; cell = cell + 1) {
              visited[cell] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            // countReachableSimple counts only cells below 2 and item cells, so cells marked as
            // danger don't count; a positive total means an escape cell lies within the search
            // depth.
            int reachUp = countReachableSimple(cellX, cellY - 1,
                searchDepth[personalities[playerIndex - 1]], 0);
            for (int cell = 0; cell < 143; cell = cell + 1) {
              visited[cell] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            int reachSum2 = reachUp + countReachableSimple(cellX - 1, cellY,
                searchDepth[personalities[playerIndex - 1]], 0);
            for (int cell = 0; cell < 143; cell = cell + 1) {
              visited[cell] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            int reachSum3 = reachSum2 + countReachableSimple(cellX, cellY + 1,
                searchDepth[personalities[playerIndex - 1]], 0);
            for (int cell = 0; cell < 143; cell = cell + 1) {
              visited[cell] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            int reachTotal;
            if ((reachTotal = reachSum3
                + countReachableSimple(cellX + 1, cellY,
                    searchDepth[personalities[playerIndex - 1]], 0)) > 0
                || disease[playerIndex] == 3) {
              placed = 1;
            }
            // The bomb cell is restored, but the reach marks stay in cellFlags until the next
            // plan.
            cellFlags[ry * 13 + rx] = saved;
            if (placed == 1) {
              lastBombX[playerIndex] = (playerX[playerIndex] + 9) / 18 * 18 + 9;
              lastBombY[playerIndex] = (playerY[playerIndex] + 9) / 18 * 18 + 9;
              // The bomb is placed at the centre of the player's cell, as for a human bomb.
              Tile tile = new Tile(cellX * 18 + 9, cellY * 18 + 9,
                  disease[playerIndex] == 1 ? 1 : blastRange[playerIndex],
                  (powerFlags[playerIndex] & 1) == 1,
                  playerIndex);
              // With power bit 0x10, the new bomb is a power bomb only if this player has no power
              // bomb yet, so each player has at most one power bomb.
              if ((powerFlags[playerIndex] & 0x10) != 0) {
                // As in movePlayer, a player may have only one power bomb at a time.
                if (bombs.isEmpty()) {
                  tile.power = true;
                  tile.range = 8;
                } else {
                  int found = 0;
                  for (int t = 0; t < bombs.size(); t = t + 1) {
                    Tile other;
                    if ((other = (Tile) bombs.elementAt(t)).power
                        && other.owner == playerIndex) {
                      found = 1;
                    }
                  }
                  if (found == 0) {
                    tile.power = true;
                    tile.range = 8;
                  }
                }
              }
              bombs.addElement(tile);
              activeBombs[playerIndex]++;
              if ((tileMap[(cellY * 18 + 9) / 18 * 13
                      + (cellX * 18 + 9) / 18]
                  & 0x20) != 0) {
                detonateBombAt((cellX * 18 + 9) / 18, (cellY * 18 + 9) / 18);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Moves computer slot player one step in direction[player], using the same probe geometry as the
   * human movement. Only cells below 128 count as open, and there is no kicking or picking up
   * here.
   */
  private final void movePlayer(int player) {
    if ((playerX[player] + 9) / 18 != lastBombX[player] / 18
        || (playerY[player] + 9) / 18 != lastBombY[player] / 18) {
      int[] bx = lastBombX;
      lastBombY[player] = -1;
      bx[player] = -1;
    }
    if (this.direction[player] == 1) {
      int sideB = 0;
      int sideA = 0;
      this.walkFrame[player]++;
      this.walkFrame[player] &= 3;
      int cornerA = this.tileMap[(this.playerY[player] + 9 - 4) / 18 * 13
          + (this.playerX[player] + 9 - 10) / 18];
      int cornerB = this.tileMap[(this.playerY[player] + 9 + 4) / 18 * 13
          + (this.playerX[player] + 9 - 10) / 18];
      if (cornerA < 128) {
        sideA = 1;
      }
      if (cornerB < 128) {
        sideB = 1;
      }
      // Passing through the bomb just placed works as for the human: that cell counts as open
      // while leaving it.
      if (this.playerX[player] % 18 != 0
          && (this.playerX[player] - this.playerSpeed[player] + 9) / 18 == this.lastBombX[player] / 18
          && (this.playerY[player] + 9) / 18 == this.lastBombY[player] / 18) {
        sideB = 1;
        sideA = 1;
      }
      if (sideA + sideB == 2) {
        this.playerX[player] -= this.playerSpeed[player];
        this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
      } else if (sideA == 1 && sideB == 0) {
        this.playerX[player] -= this.playerSpeed[player];
        this.playerY[player] = (this.playerY[player] + 9 - this.playerSpeed[player])
            / 18 * 18;
      } else if (sideA == 0 && sideB == 1) {
        this.playerX[player] -= this.playerSpeed[player];
        this.playerY[player] = (this.playerY[player] + 9 + this.playerSpeed[player])
            / 18 * 18;
      }
      int flags;
      // The power flags only decide the snap back after the move; they do not open extra cells
      // before it.
      if ((flags = this.tileMap[(this.playerY[player] + 9) / 18 * 13
          + this.playerX[player] / 18]) == 512) {
        this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
      } else if (flags == 256) {
        if (((powerFlags[player] & 4)) == 0) {
          this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
        }
      } else if (((flags & 0x80)) != 0 && ((powerFlags[player] & 2)) == 0) {
        this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
      }
    }
    if (this.direction[player] == 3) {
      int sideB = 0;
      int sideA = 0;
      this.walkFrame[player]++;
      this.walkFrame[player] &= 3;
      int cornerA = this.tileMap[(this.playerY[player] + 9 - 4) / 18 * 13
          + (this.playerX[player] + 9 + 10) / 18];
      int cornerB = this.tileMap[(this.playerY[player] + 9 + 4) / 18 * 13
          + (this.playerX[player] + 9 + 10) / 18];
      if (cornerA < 128) {
        sideA = 1;
      }
      if (cornerB < 128) {
        sideB = 1;
      }
      if (this.playerX[player] % 18 != 0
          && (this.playerX[player] + this.playerSpeed[player] + 9) / 18 == this.lastBombX[player] / 18
          && (this.playerY[player] + 9) / 18 == this.lastBombY[player] / 18) {
        sideB = 1;
        sideA = 1;
      }
      if (sideA + sideB == 2) {
        this.playerX[player] += this.playerSpeed[player];
        this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
      } else if (sideA == 1 && sideB == 0) {
        this.playerX[player] += this.playerSpeed[player];
        this.playerY[player] = (this.playerY[player] + 9 - this.playerSpeed[player])
            / 18 * 18;
      } else if (sideA == 0 && sideB == 1) {
        this.playerX[player] += this.playerSpeed[player];
        this.playerY[player] = (this.playerY[player] + 9 + this.playerSpeed[player])
            / 18 * 18;
      }
      int flags;
      if ((flags = this.tileMap[(this.playerY[player] + 9) / 18 * 13
          + (this.playerX[player] + 18) / 18]) == 512) {
        this.playerX[player] = this.playerX[player] / 18 * 18;
      } else if (flags == 256) {
        if (((powerFlags[player] & 4)) == 0) {
          this.playerX[player] = this.playerX[player] / 18 * 18;
        }
      } else if (((flags & 0x80)) != 0 && ((powerFlags[player] & 2)) == 0) {
        this.playerX[player] = this.playerX[player] / 18 * 18;
      }
    }
    if (this.direction[player] == 0) {
      int sideB = 0;
      int sideA = 0;
      this.walkFrame[player]++;
      this.walkFrame[player] &= 3;
      int cornerA = this.tileMap[(this.playerY[player] + 9 - 10) / 18 * 13
          + (this.playerX[player] + 9 - 4) / 18];
      int cornerB = this.tileMap[(this.playerY[player] + 9 - 10) / 18 * 13
          + (this.playerX[player] + 9 + 4) / 18];
      if (cornerA < 128) {
        sideA = 1;
      }
      if (cornerB < 128) {
        sideB = 1;
      }
      if (this.playerY[player] % 18 != 0
          && (this.playerX[player] + 9) / 18 == this.lastBombX[player] / 18
          && (this.playerY[player] - this.playerSpeed[player] + 9) / 18 == this.lastBombY[player] / 18) {
        sideB = 1;
        sideA = 1;
      }
      if (sideA + sideB == 2) {
        this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
        this.playerY[player] -= this.playerSpeed[player];
      } else if (sideA == 1 && sideB == 0) {
        this.playerX[player] = (this.playerX[player] + 9 - this.playerSpeed[player])
            / 18 * 18;
        this.playerY[player] -= this.playerSpeed[player];
      } else if (sideA == 0 && sideB == 1) {
        this.playerX[player] = (this.playerX[player] + 9 + this.playerSpeed[player])
            / 18 * 18;
        this.playerY[player] -= this.playerSpeed[player];
      }
      int flags;
      if ((flags = this.tileMap[this.playerY[player] / 18 * 13
          + (this.playerX[player] + 9) / 18]) == 512) {
        this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
      } else if (flags == 256) {
        if (((powerFlags[player] & 4)) == 0) {
          this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
        }
      } else if (((flags & 0x80)) != 0 && ((powerFlags[player] & 2)) == 0) {
        this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
      }
    }
    if (this.direction[player] == 2) {
      int sideB = 0;
      int sideA = 0;
      this.walkFrame[player]++;
      this.walkFrame[player] &= 3;
      int cornerA = this.tileMap[(this.playerY[player] + 9 + 10) / 18 * 13
          + (this.playerX[player] + 9 - 4) / 18];
      int cornerB = this.tileMap[(this.playerY[player] + 9 + 10) / 18 * 13
          + (this.playerX[player] + 9 + 4) / 18];
      if (cornerA < 128) {
        sideA = 1;
      }
      if (cornerB < 128) {
        sideB = 1;
      }
      if (this.playerY[player] % 18 != 0
          && (this.playerX[player] + 9) / 18 == this.lastBombX[player] / 18
          && (this.playerY[player] + this.playerSpeed[player] + 9) / 18 == this.lastBombY[player] / 18) {
        sideB = 1;
        sideA = 1;
      }
      if (sideA + sideB == 2) {
        this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
        this.playerY[player] += this.playerSpeed[player];
      } else if (sideA == 1 && sideB == 0) {
        this.playerX[player] = (this.playerX[player] + 9 - this.playerSpeed[player])
            / 18 * 18;
        this.playerY[player] += this.playerSpeed[player];
      } else if (sideA == 0 && sideB == 1) {
        this.playerX[player] = (this.playerX[player] + 9 + this.playerSpeed[player])
            / 18 * 18;
        this.playerY[player] += this.playerSpeed[player];
      }
      int flags;
      if ((flags = this.tileMap[(this.playerY[player] + 18) / 18 * 13
          + (this.playerX[player] + 9) / 18]) == 512) {
        this.playerY[player] = this.playerY[player] / 18 * 18;
      } else if (flags == 256) {
        if (((powerFlags[player] & 4)) == 0) {
          this.playerY[player] = this.playerY[player] / 18 * 18;
        }
      } else if (((flags & 0x80)) != 0 && ((powerFlags[player] & 2)) == 0) {
        this.playerY[player] = this.playerY[player] / 18 * 18;
      }
    }
  }

    /**
     * Returns a direction for unit, or -1 to stay, and records it in lastMoveDir so the next call
     * can avoid reversing. Positions are pixels at 18 per cell and adding 9 rounds to the nearest
     * cell, so x 26 gives column 1 and x 27 gives column 2.
     */
    private int chooseMove(int unit) {
        // Copying unit into playerIndex lets the loops below reuse it as a counter.
        int playerIndex = unit;
        int[] moveTypes = new int[]{0, 1, 2, 3};
        int[] moveStrategy = new int[]{0, 0, 0, 0};
        int col = (this.playerX[playerIndex] + 9) / 18;
        int row = (this.playerY[playerIndex] + 9) / 18;
        // Nearby threat switches to the escape search on threatMap. escapeMove and escapeFrom record
        // that decision.
        if (this.isAreaClear(col, row)) {
            // A negative result from the escape search is returned as it is, meaning stay.
            int bestMove = this.chooseBestDirection(unit, col, row);
            this.escapeMove[playerIndex] = bestMove;
            this.escapeFromX[playerIndex] = this.playerX[playerIndex];
            this.escapeFromY[playerIndex] = this.playerY[playerIndex];
            if (bestMove >= 0) {
                this.lastMoveDir[playerIndex] = bestMove;
                return bestMove;
            }

            return bestMove;
        }


        // The scored search runs while 6 or more bricks remain or any bomb is down; otherwise the
        // simple random walk below is used.
        if (this.brickCount >= 6 || this.bombCellCount != 0) {
            // Staying is scored with depth 0: the own cell alone, for example 20 for plain floor.
            // It also marks the own cell visited, so the direction searches never come back to it.
            int simpleMove = this.scoreCell(col, row, personalities[unit - 1], 0, 0);
            // A neighbour with a bomb, a wall or a brick is not entered and scores -65535.
            if ((this.cellFlags[(row - 1) * 13 + col] & 128) == 0 && (this.cellFlags[(row - 1) * 13 + col] & 512) == 0 && (this.cellFlags[(row - 1) * 13 + col] & 256) == 0) {
                moveStrategy[0] = this.scoreCell(col, row - 1, personalities[unit - 1], searchDepth[personalities[unit - 1]], 0);
            } else {
                moveStrategy[0] = -65535;
            }

            if ((this.cellFlags[row * 13 + col - 1] & 128) == 0 && (this.cellFlags[row * 13 + col - 1] & 512) == 0 && (this.cellFlags[row * 13 + col - 1] & 256) == 0) {
                moveStrategy[1] = this.scoreCell(col - 1, row, personalities[unit - 1], searchDepth[personalities[unit - 1]], 1);
            } else {
                moveStrategy[1] = -65535;
            }

            if ((this.cellFlags[(row + 1) * 13 + col] & 128) == 0 && (this.cellFlags[(row + 1) * 13 + col] & 512) == 0 && (this.cellFlags[(row + 1) * 13 + col] & 256) == 0) {
                moveStrategy[2] = this.scoreCell(col, row + 1, personalities[unit - 1], searchDepth[personalities[unit - 1]], 2);
            } else {
                moveStrategy[2] = -65535;
            }

            if ((this.cellFlags[row * 13 + col + 1] & 128) == 0 && (this.cellFlags[row * 13 + col + 1] & 512) == 0 && (this.cellFlags[row * 13 + col + 1] & 256) == 0) {
                moveStrategy[3] = this.scoreCell(col + 1, row, personalities[unit - 1], searchDepth[personalities[unit - 1]], 3);
            } else {
                moveStrategy[3] = -65535;
            }

            // Sort directions by score, best first
            for (int i = 0; i < 3; ++i) {
                for (int j = i + 1; j < 4; ++j) {
                    if (moveStrategy[j] > moveStrategy[i]) {
                        int tmp = moveTypes[i];
                        moveTypes[i] = moveTypes[j];
                        moveTypes[j] = tmp;
                        tmp = moveStrategy[i];
                        moveStrategy[i] = moveStrategy[j];
                        moveStrategy[j] = tmp;
                    }
                }
            }

            // When staying beats the best move, the result is -1.
            if (moveStrategy[0] < simpleMove) {
                return -1;
            } else {
                if (moveStrategy[0] < 0) {
                    // No good move: pick the direction with the most reachable free cells
                    for (playerIndex = 0; playerIndex < 143; ++playerIndex) {
                        // When every move scores below 0, the direction with the most reachable
                        // cells wins instead, danger cells included.
                        this.visited[playerIndex] = 0;
                    }

                    this.visited[row * 13 + col] = 1;
                    moveStrategy[0] = this.countReachable(col, row - 1, searchDepth[personalities[unit - 1]], 0);

                    for (playerIndex = 0; playerIndex < 143; ++playerIndex) {
                        this.visited[playerIndex] = 0;
                    }

                    this.visited[row * 13 + col] = 1;
                    moveStrategy[1] = this.countReachable(col - 1, row, searchDepth[personalities[unit - 1]], 0);

                    for (playerIndex = 0; playerIndex < 143; ++playerIndex) {
                        this.visited[playerIndex] = 0;
                    }

                    this.visited[row * 13 + col] = 1;
                    moveStrategy[2] = this.countReachable(col, row + 1, searchDepth[personalities[unit - 1]], 0);

                    for (playerIndex = 0; playerIndex < 143; ++playerIndex) {
                        this.visited[playerIndex] = 0;
                    }

                    this.visited[row * 13 + col] = 1;
                    moveStrategy[3] = this.countReachable(col + 1, row, searchDepth[personalities[unit - 1]], 0);

                    for (playerIndex = 0; playerIndex < 4; ++playerIndex) {
                        moveTypes[playerIndex] = playerIndex;
                    }

                    for (int i = 0; i < 3; ++i) {
                        for (int j = i + 1; j < 4; ++j) {
                            if (moveStrategy[j] > moveStrategy[i]) {
                                int tmp = moveTypes[i];
                                moveTypes[i] = moveTypes[j];
                                moveTypes[j] = tmp;
                                tmp = moveStrategy[i];
                                moveStrategy[i] = moveStrategy[j];
                                moveStrategy[j] = tmp;
                            }
                        }
                    }

                    this.lastMoveDir[unit] = moveTypes[0];
                    return moveTypes[0];
                } else {
                    // Avoid turning straight back
                    playerIndex = moveTypes[0];
                    // lastMoveDir holds the last direction and oppositeDirection gives its reverse.
                    if (moveTypes[0] == this.oppositeDirection[this.lastMoveDir[unit]]) {
                        // If the best move reverses the last one, the second best is taken.
                        playerIndex = moveTypes[1];
                    }

                    this.lastMoveDir[unit] = playerIndex;
                    return playerIndex;
                }
            }
        } else {
            // The random walk avoids reversing and only picks a neighbour countReachable can
            // count.
            int direction = this.chooseDirection(unit, col, row);
            if (direction >= 0)
                this.lastMoveDir[unit] = direction;
            return direction;
        }
    }

    /**
     * Scores cell (x, y) plus its unvisited neighbours up to n steps, using the weights of
     * personality myIndex. Visited cells score 0 and are not expanded, and the search never steps
     * in the direction opposite its first step (exclude).
     */
    private int scoreCell(int x, int y, int myIndex, int n, int exclude) {
        int total = 0;
        // visited is shared by all four direction searches of one chooseMove call, so a cell
        // counts only for the first direction that reaches it.
        if (this.visited[y * 13 + x] == 1) {
            return 0;
        } else {
            this.visited[y * 13 + x] = 1;
            // Tests run in a fixed order: fire -8000, plain floor +20, blast reach, bomb, rival,
            // brick, item, wall. Only the first matching test applies.
            if ((this.cellFlags[y * 13 + x] & 32) != 0) {
                total -= 8000;
            } else if (this.cellFlags[y * 13 + x] < 2) {
                total += 20;
            } else if ((this.cellFlags[y * 13 + x] & 1024) != 0) {
                total += this.dangerWeight[myIndex];
            } else if ((this.cellFlags[y * 13 + x] & 128) != 0) {
                // A bomb cell ends this branch with its weight; the search does not go beyond it.
                total += this.bombWeight[myIndex];
                return total;
            } else if ((this.cellFlags[y * 13 + x] & 2048) != 0) {
                total += this.playerWeight[myIndex];
            } else if ((this.cellFlags[y * 13 + x] & 256) != 0) {
                // Nearer 256 cells weigh more because n is larger there. With depth 3 and brickWeight
                // 50, a neighbour gives 150 and one step further gives 100.
                total += n * this.brickWeight[myIndex];
                return total;
            } else if ((this.cellFlags[y * 13 + x] & 64) != 0) {
                total += this.itemWeight[myIndex];
            } else if ((this.cellFlags[y * 13 + x] & 512) != 0) {
                // A wall scores 0 and stops the branch.
                return 0;
            }

            if (n > 0) {
                // Children are searched only inside rows 1..9 and columns 1..11 at most, and
                // exclude skips the way back: a search that started up (0) never goes down.
                if (y > 0 && exclude != 2) {
                    total += this.scoreCell(x, y - 1, myIndex, n - 1, exclude);
                }

                if (x > 0 && exclude != 3) {
                    total += this.scoreCell(x - 1, y, myIndex, n - 1, exclude);
                }

                if (y < 9 && exclude != 0) {
                    total += this.scoreCell(x, y + 1, myIndex, n - 1, exclude);
                }

                if (x < 11 && exclude != 1) {
                    total += this.scoreCell(x + 1, y, myIndex, n - 1, exclude);
                }
            }

            return total;
        }
    }

    /**
     * Counts plain floor, blast reach and item cells within n steps, stopping at fire, bombs,
     * bricks and walls; each cell counts once per search through visited.
     */
    private int countReachable(int x, int y, int n, int exclude) {
        int total = 0;
        if (this.visited[y * 13 + x] == 1) {
            return 0;
        } else {
            this.visited[y * 13 + x] = 1;
            if ((this.cellFlags[y * 13 + x] & 32) != 0) {
                return 0;
            } else {
                if (this.cellFlags[y * 13 + x] < 2) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 1024) != 0) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 128) != 0) {
                    return 0;
                } else if ((this.cellFlags[y * 13 + x] & 256) != 0) {
                    return 0;
                } else if ((this.cellFlags[y * 13 + x] & 64) != 0) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 512) != 0) {
                    return 0;
                }

                if (n > 0) {
                    if (y > 0) {
                        total += this.countReachable(x, y - 1, n - 1, exclude);
                    }

                    if (x > 0) {
                        total += this.countReachable(x - 1, y, n - 1, exclude);
                    }

                    if (y < 9) {
                        total += this.countReachable(x, y + 1, n - 1, exclude);
                    }

                    if (x < 11) {
                        total += this.countReachable(x + 1, y, n - 1, exclude);
                    }
                }

                return total;
            }
        }
    }

    /**
     * Like countReachable, but cells in blast reach are not counted, though the search passes
     * through them; planBombPlacement uses it to find cells outside the planned blast.
     */
    private int countReachableSimple(int x, int y, int n, int exclude) {
        int total = 0;
        if (this.visited[y * 13 + x] == 1) {
            return 0;
        } else {
            this.visited[y * 13 + x] = 1;
            if ((this.cellFlags[y * 13 + x] & 32) != 0) {
                return 0;
            } else {
                if (this.cellFlags[y * 13 + x] < 2) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 128) != 0) {
                    return 0;
                } else if ((this.cellFlags[y * 13 + x] & 256) != 0) {
                    return 0;
                } else if ((this.cellFlags[y * 13 + x] & 64) != 0) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 512) != 0) {
                    return 0;
                }

                if (n > 0) {
                    if (y > 0) {
                        total += this.countReachableSimple(x, y - 1, n - 1, exclude);
                    }

                    if (x > 0) {
                        total += this.countReachableSimple(x - 1, y, n - 1, exclude);
                    }

                    if (y < 9) {
                        total += this.countReachableSimple(x, y + 1, n - 1, exclude);
                    }

                    if (x < 11) {
                        total += this.countReachableSimple(x + 1, y, n - 1, exclude);
                    }
                }

                return total;
            }
        }
    }

    /**
     * Walks each of the four rays from the player's cell up to its blast range; isBlocked stops a
     * ray at walls, bricks and rivals and sets forceMove when a rival is hit.
     */
    private void scanLinesOfSight(int playerIdx) {
        int bombRange = this.blastRange[playerIdx];
        int col = (this.playerX[playerIdx] + 9) / 18;
        int row = (this.playerY[playerIdx] + 9) / 18;

        int range;
        for (range = 1; range <= bombRange && !this.isBlocked(col, row - range); ++range) {
            ;
        }

        for (range = 1; range <= bombRange && !this.isBlocked(col, row + range); ++range) {
            ;
        }

        for (range = 1; range <= bombRange && !this.isBlocked(col - range, row); ++range) {
            ;
        }

        for (range = 1; range <= bombRange && !this.isBlocked(col + range, row); ++range) {
            ;
        }

    }

    /**
     * Only an exact 2048, a rival cell, sets forceMove; walls and any cell with bit 256 block
     * quietly.
     */
    private boolean isBlocked(int x, int y) {
        int idx = y * 13 + x;
        int flags = this.cellFlags[idx];
        if (flags == 2048) {
            this.forceMove = true;
            return true;
        } else if (flags == 512) {
            return true;
        } else if ((flags & 256) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * bombCellCount counts tileMap cells with bit 128 and brickCount those with bit 256. Both feed the
     * strategy choice in chooseMove.
     */
    private void countFlags() {
        // Counts over the whole 13 by 11 grid, walls and border included.
        this.bombCellCount = 0;
        this.brickCount = 0;

        for (int x = 0; x < 13; ++x) {
            for (int y = 0; y < 11; ++y) {
                int flags;
                if (((flags = this.tileMap[y * 13 + x]) & 128) != 0) {
                    ++this.bombCellCount;
                }

                if ((flags & 256) != 0) {
                    ++this.brickCount;
                }
            }
        }

    }

    /**
     * Picks a random start and tries the four directions in turn, for example start 2 tries 2, 3,
     * 0, 1. The first that doesn't reverse lastMoveDir and leads to a countable cell wins,
     * otherwise -1.
     */
    private int chooseDirection(int id, int col, int row) {
        int[] offsetX = new int[]{0, -1, 0, 1};
        int[] offsetY = new int[]{-1, 0, 1, 0};
        int startDir = this.randomBelow(4);

        for (int i = 0; i < 4; ++i) {
            int dir;
            if ((dir = i + startDir & 3) != this.oppositeDirection[this.lastMoveDir[id]] && this.countReachable(col + offsetX[dir], row + offsetY[dir], 0, 0) != 0) {
                return dir;
            }
        }

        return -1;
    }

    /**
     * Rebuilds threatMap from tileMap: the low six bits hold a threat level and bits 128, 256 and
     * 512 are kept. Each bomb is spread exactly once.
     */
    private void buildThreatMap() {
        // The escape records are reset every frame before the map is rebuilt.
        int p;
        for (p = 0; p < 4; ++p) {
            this.escapeFromX[p] = -1;
            this.escapeFromY[p] = -1;
            this.escapeMove[p] = 255;
        }

        System.arraycopy(this.tileMap, 0, this.threatMap, 0, 143);

        for (p = 0; p < 13; ++p) {
            for (int r = 0; r < 11; ++r) {
                // Mask 928 is bits 32, 128, 256 and 512. Cells with none of them become 0, and the
                // rest keep their whole value, so a fire cell such as 34 keeps 34 in its low bits.
                if ((this.threatMap[r * 13 + p] & 928) == 0) {
                    this.threatMap[r * 13 + p] &= 928;
                }

                if (this.threatMap[r * 13 + p] == 128) {
                    // A plain bomb mark gets threat 1, so pickNextBomb sees it inside a threat
                    // area.
                    this.threatMap[r * 13 + p] = 129;
                }
            }
        }

        // Every bomb is spread exactly once; done marks those already handled.
        int n = this.bombs.size();
        boolean[] done = new boolean[n];

        for (int i = 0; i < n; ++i) {
            int selected = this.pickNextBomb(done);
            this.markThreatArea(selected);
            done[selected] = true;
        }

    }

    /**
     * Picks the next bomb to spread: the first unhandled one already inside a threat area,
     * otherwise the one with the smallest timer.
     */
    private int pickNextBomb(boolean[] done) {
        int selected = 0;
        int fallback = Integer.MAX_VALUE;

        for (int i = 0; i < this.bombs.size(); ++i) {
            if (!done[i]) {
                Tile p = (Tile) this.bombs.elementAt(i);
                int col = p.x / 18;
                int row = p.y / 18;
                // A bomb already inside a threat area is taken first. markThreatArea can then
                // raise its value to the threat reaching it before spreading it further.
                if ((this.threatMap[row * 13 + col] & 63) != 0) {
                    return i;
                }

                if (fallback > p.timer) {
                    fallback = p.timer;
                    selected = i;
                }
            }
        }

        return selected;
    }

    /**
     * Spreads bomb id's threat level over its cell and along each axis up to its range, stopping
     * at bricks and walls (mask 768). Cells keep the higher of their level and this one.
     */
    private void markThreatArea(int id) {
        Tile p = (Tile) this.bombs.elementAt(id);
        int col = p.x / 18;
        int row = p.y / 18;
        int idx = row * 13 + col;
        int range = p.range;
        // Threat is 40 minus timer, and a bomb in a more threatened cell inherits that level.
        // Example: timer 30 gives 10, but a cell already at 25 makes it 25.
        int val = 40 - p.timer;
        if ((this.threatMap[idx] & 63) > val) {
            val = this.threatMap[idx] & 63;
        }

        // Bit 128 makes encodePathScore treat the bomb's own cell as deadly. 128 lies outside 768,
        // so the rays below still start on this cell.
        this.threatMap[idx] = val | 128;

        // Spread the threat along each axis until a wall or trap stops it
        int current;
        // Each ray starts on the bomb's own cell; its level already equals val there, so it is not
        // changed.
        int r;
        for (r = row; r >= row - range && r >= 0; --r) {
            if ((this.threatMap[r * 13 + col] & 768) != 0) {
                break;
            }

            current = this.threatMap[r * 13 + col] & 63;
            if (current < val) {
                // The plain level replaces the whole cell, so another bomb's cell loses its 128
                // here. pickNextBomb then picks that bomb next, and markThreatArea sets its 128
                // again.
                this.threatMap[r * 13 + col] = val;
            }
        }

        for (r = row; r <= row + range && r <= 10; ++r) {
            if ((this.threatMap[r * 13 + col] & 768) != 0) {
                break;
            }

            current = this.threatMap[r * 13 + col] & 63;
            if (current < val) {
                this.threatMap[r * 13 + col] = val;
            }
        }

        for (r = col; r <= col + range && r <= 12; ++r) {
            if ((this.threatMap[row * 13 + r] & 768) != 0) {
                break;
            }

            current = this.threatMap[row * 13 + r] & 63;
            if (current < val) {
                this.threatMap[row * 13 + r] = val;
            }
        }

        for (r = col; r >= col - range && r >= 0; --r) {
            if ((this.threatMap[row * 13 + r] & 768) != 0) {
                break;
            }

            current = this.threatMap[row * 13 + r] & 63;
            if (current < val) {
                this.threatMap[row * 13 + r] = val;
            }
        }

    }

    /**
     * Returns true, sending chooseMove to the escape search, when the human is dead and fewer than
     * 8 bricks remain, when controlBits has bits 4 and 5 set, or when the 5 by 5 square around
     * (col, row) holds threat (mask 191) or fire.
     */
    private boolean isAreaClear(int col, int row) {
        if (!this.playerAlive2[0] && this.brickCount < 8) {
            return true;
        } else if ((this.controlBits & 48) == 48) {
            return true;
        } else {
            for (int dx = col - 2; dx <= col + 2; ++dx) {
                for (int dy = row - 2; dy <= row + 2; ++dy) {
                    if (dx >= 0 && dx < 13 && dy >= 0 && dy < 11 && (this.threatMap[dy * 13 + dx] & 191) != 0) {
                        return true;
                    }

                    if (dx >= 0 && dx < 13 && dy >= 0 && dy < 11 && (this.tileMap[dy * 13 + dx] & 32) != 0) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Rates staying and each of the four moves with encodePathScore, whose packed bytes make a
     * smaller score a less dangerous path. Returns the best direction, or -1 to stay.
     */
    private int chooseBestDirection(int unit, int startX, int startY) {
        boolean[] visitedC = new boolean[143];
        int[] distances = new int[5];
        int choosedirection = -1;
        int minDistance;
        // The look-ahead depth comes from the personality while the human lives, and is 1 after
        // that.
        if (this.playerAlive2[0]) {
            minDistance = this.pathDepth[this.personalities[unit - 1]];
        } else {
            minDistance = 1;
        }

        // distances[4] is staying in place; it is searched first, with a fresh visited array.
        distances[4] = this.encodePathScore(startX, startY, minDistance, visitedC, 0);

        int d;
        for (d = 0; d < 143; ++d) {
            visitedC[d] = false;
        }

        visitedC[startY * 13 + startX] = true;
        if (startY - 1 >= 0) {
            distances[0] = this.encodePathScore(startX, startY - 1, minDistance, visitedC, 0);
        } else {
            // A move off the grid gets the worst score for this depth.
            distances[0] = this.worstPathScores[minDistance];
        }

        for (d = 0; d < 143; ++d) {
            visitedC[d] = false;
        }

        visitedC[startY * 13 + startX] = true;
        if (startY + 1 < 11) {
            distances[2] = this.encodePathScore(startX, startY + 1, minDistance, visitedC, 0);
        } else {
            distances[2] = this.worstPathScores[minDistance];
        }

        for (d = 0; d < 143; ++d) {
            visitedC[d] = false;
        }

        visitedC[startY * 13 + startX] = true;
        if (startX - 1 >= 0) {
            distances[1] = this.encodePathScore(startX - 1, startY, minDistance, visitedC, 0);
        } else {
            distances[1] = this.worstPathScores[minDistance];
        }

        for (d = 0; d < 143; ++d) {
            visitedC[d] = false;
        }

        visitedC[startY * 13 + startX] = true;
        if (startX + 1 < 13) {
            distances[3] = this.encodePathScore(startX + 1, startY, minDistance, visitedC, 0);
        } else {
            distances[3] = this.worstPathScores[minDistance];
        }

        // d starts at the worst possible score, so a direction is chosen only if it is strictly
        // better, or ties at random.
        d = this.worstPathScores[minDistance];
        int best;
        // With one opponent left, or the human dead and few bricks left, the unit tries to head
        // for a target first.
        if ((this.opponentsAlive == 1 || !this.playerAlive2[0] && this.brickCount < 8) && (choosedirection = this.findNearestUnitDirection(unit, distances)) != -1) {
            return choosedirection;
        } else {
            // Take the least dangerous direction, breaking ties at random
            for (best = 0; best < 4; ++best) {
                // Ties go to the later direction half the time; a tie with the worst score can
                // still select a direction, which the next test then cancels.
                if (distances[best] < d) {
                    d = distances[best];
                    choosedirection = best;
                } else if (distances[best] == d && this.randomBelow(2) == 0) {
                    choosedirection = best;
                }
            }

            // Staying is chosen when every move is worst or staying scores lower than the best
            // move.
            if (d == this.worstPathScores[minDistance] || distances[4] < d) {
                choosedirection = -1;
            }

            return choosedirection;
        }
    }

    /**
     * Returns a direction toward a target, or -1. With one opponent left the target is player 0,
     * unless controlBits bit 5 is set; otherwise only the unit named by controlBits bits 5 and 6
     * chases its nearest living computer rival.
     */
    private int findNearestUnitDirection(int currentUnit, int[] distances) {
        if (this.opponentsAlive == 1) {
            if ((this.controlBits >> 5 & 1) != 0) {
                return -1;
            }
        } else if ((this.controlBits >> 5 & 3) != currentUnit) {
            return -1;
        }

        int currX = this.playerX[currentUnit];
        int currY = this.playerY[currentUnit];
        int minDistance = Integer.MAX_VALUE;
        int bestPeer = -1;

        int d;
        int dist;
        for (d = 1; d < 4; ++d) {
            if (d != currentUnit && this.playerAlive2[d]) {
                int dx = this.playerX[d] - currX;
                int dy = this.playerY[d] - currY;
                // Distance is squared in pixels; no square root is needed for comparing.
                dist = dx * dx + dy * dy;
                if (dist < minDistance) {
                    minDistance = dist;
                    bestPeer = d;
                }
            }
        }

        if (this.opponentsAlive == 1) {
            bestPeer = 0;
        }

        if (bestPeer < 0) {
            return -1;
        } else {
            d = this.playerX[bestPeer] - currX;
            dist = this.playerY[bestPeer] - currY;
            int direction = 0;
            int rand;
            if (minDistance == 0) {
                // When the two stand on the same spot the direction is random, 0 to 3.
                rand = (this.random.nextInt() >>> 1) % 4;
                direction = rand;
            } else {
                // A value mod 1 is always 0, so the unit moves vertically toward the target unless
                // they share a row, and then horizontally.
                rand = (this.random.nextInt() >>> 1) % 1;
                if (d == 0 || rand == 0) {
                    direction = dist > 0 ? 2 : 0;
                }

                if (dist == 0 || rand != 0) {
                    direction = d > 0 ? 3 : 1;
                }
            }

            // Directions whose path score is 255 or more are refused.
            return distances[direction] >= 255 ? -1 : direction;
        }
    }

    // Packs one danger byte per step of the safest path, so smaller values mean safer paths
    private int encodePathScore(int x, int y, int steps, boolean[] visited, int bestScore) {
        int[] childScores = new int[]{0, 0, 0, 0};

        for (int i = 0; i < 4; ++i) {
            childScores[i] = 16777215;
        }

        visited[y * 13 + x] = true;
        int currScore = 0;
        int val;
        int encoded;
        // Bits 128, 256 or 512 (896) in threatMap, or bit 32 in tileMap, make the cell deadly.
        if (((val = this.threatMap[y * 13 + x]) & 896) != 0 || (this.tileMap[y * 13 + x] & 32) != 0) {
            currScore = 255;
        } else if ((encoded = val & 63) != 0) {
            currScore = encoded <= 33 ? encoded / 4 : 255;
        }

        encoded = bestScore << 8 | currScore;
        if (currScore == 255) {
            for (int i = steps - 1; i > 0; --i) {
                encoded = encoded << 8 | 255;
            }

            return encoded;
        } else if (steps <= 1) {
            return encoded;
        } else {
            if (y - 1 >= 0 && !visited[(y - 1) * 13 + x]) {
                childScores[0] = this.encodePathScore(x, y - 1, steps - 1, visited, encoded);
            }

            if (y + 1 < 11 && !visited[(y + 1) * 13 + x]) {
                childScores[2] = this.encodePathScore(x, y + 1, steps - 1, visited, encoded);
            }

            if (x + 1 < 13 && !visited[y * 13 + x + 1]) {
                childScores[3] = this.encodePathScore(x + 1, y, steps - 1, visited, encoded);
            }

            if (x - 1 >= 0 && !visited[y * 13 + x - 1]) {
                childScores[1] = this.encodePathScore(x - 1, y, steps - 1, visited, encoded);
            }

            val = 16777215;

            for (int i = 0; i < 4; ++i) {
                if (childScores[i] < val) {
                    val = childScores[i];
                }
            }

            return encoded << 8 | val;
        }
    }

	/**
	 * Slot 1 plays track as looping music and slot 2 as a one-shot. Nothing plays while soundMode
	 * is 0, or when deviceModel is 20 or 21 and track is 5.
	 */
	public final void playSound(int slot, int track) {
		if (soundMode == 0) {
			return;
		}
		if (deviceModel != 20 && deviceModel != 21 || track != 5) {
			if (deviceModel / 10 == 6) {
				if (track == 4) {
					return;
				}
				if (track == 6) {
					return;
				}
				if (track == 9) {
					return;
				}
			}
			if (deviceModel == 12) {
				if (track == 4) {
					return;
				}
				if (paused2) {
					if (track == 5) {
						return;
					}
					if (soundMode == 2) {
						if (track == 10) {
							return;
						}
						if (track == 17) {
							return;
						}
						if (track == 9) {
							return;
						}
						if (gameState == 22 && track == 6) {
							return;
						}
					}
				}
			}
			// 400 is Player.STARTED
			if (track == 4 && gameState == 3 && players[8] != null && players[8].getState() == 400) {
				return;
			}
			if (track != 6 && track != 4 && track != 8 && track != 15 && track != 16 && track != 18 && track != 13
					&& track != 10 && track != 17 && track != 14 && track != 1 && track != 2 && track != 9
					&& track != 12) {
				if (soundMode == 2 && slot == 2) {
					return;
				}
				if (soundMode == 3 && slot == 1) {
					return;
				}
			}
			try {
				if (slot == 1) {
					stopSlot(2);
					stopSlot(3);
					playPlayer(track, true);
					soundSlotCurrent = track;
				} else if (slot == 2) {
					// On deviceModel groups 2, 6 and 13 the previous one-shot keeps playing unless
					// this track must be loaded first.
					if (deviceModel / 10 != 2 && deviceModel / 10 != 6 && deviceModel / 10 != 13) {
						stopSlot(3);
					} else if (players[track] == null) {
						stopSlot(3);
					}
					playPlayer(track, false);
					soundSlotOther = track;
				}
				return;
			} catch (Exception ignored) {
				return;
			}
		}
	}

	/**
	 * Cycles soundMode 0 -> 2 -> 3 -> 0. Any other value, including the initial 1, is left
	 * unchanged.
	 */
	public final void cycleSoundMode() {
		if (soundMode == 0) {
			soundMode = 2;
			playSound(2, 8);
			return;
		}
		if (soundMode == 2) {
			soundMode = 3;
			stopSlot(3);
			playSound(2, 7);
			return;
		}
		if (soundMode == 3) {
			try {
				Thread.sleep(100L);
			} catch (Exception ignored) {
			}
			stopSlot(3);
			stopSlot(2);
			try {
				Thread.sleep(100L);
			} catch (Exception ignored) {
			}
			soundMode = 0;
		}
	}

	public final void toggleVibrate() {
		if (vibration == 0) {
			vibration = 1;
			vibrate(400);
		} else {
			vibration = 0;
		}
		openRecords();
		saveIntRecord(13, vibration);
		closeRecords();
	}

	public final void saveHighScore() {
		highScore = score;
		openRecords();
		saveIntRecord(1, highScore);
		closeRecords();
	}

	public final void switchScreen(int screen) {
		if (deviceModel != 6) {
			System.gc();
		}
		switch (screen) {
		case 2:
			setCommandLabels("OK", (String) null);
			setFillColor(0, 36, 170);
			break;
		case 3:
			setCommandLabels(gameStrings[64], gameStrings[10]);
			bombs.removeAllElements();
			itemCollected = 0;
			setFillColor(0, 36, 170);
			gameState = screen;
			releasePlayer(3);
			playSound(2, 8);
			if (linkedGame) {
				disconnect();
			}
			break;
		case 4:
			setCommandLabels(gameStrings[63], gameStrings[23]);
			break;
		case 5:
		case 6:
			menuCols = 0;
			cellSize = helpLines.length;
			if (screen == 6) {
				cellSize = aboutLines.length;
			}
			setCommandLabels(null, gameStrings[20]);
			break;
		case 7:
			for (int i = 0; i < 4; i++) {
				maxBombs[i] = 1;
				blastRange[i] = 2;
				powerFlags[i] = 0;
				playerScore[i] = 0;
			}
			setCommandLabels(gameStrings[64], gameStrings[23]);
			break;
		case 8:
			setCommandLabels(gameStrings[64], gameStrings[23]);
			break;
		case 9:
			setCommandLabels(gameStrings[63], gameStrings[23]);
			break;
		case 12:
			setCommandLabels(null, " ");
			bombs.removeAllElements();
			break;
		case 14:
			setCommandLabels(null, gameStrings[11]);
			playSound(1, 3);
			break;
		case 15:
			for (int i = 0; i < 4; i++) {
				walkFrame[i] = 0;
				playerAlive2[i] = false;
			}
			setCommandLabels(gameStrings[20], (String) null);
			// falls through
		case 17:
			gameState = screen;
			stopSlot(2);
			playSound(2, 18);
			if (!linkedGame) {
				// Only games that are not linked count. activePlayer 1..4 bumps opponentWins[activePlayer - 1] and
				// persists it in record 11. activePlayer 0 bumps humanWins, which is not saved.
				if (activePlayer > 0) {
					opponentWins[activePlayer - 1]++;
					openRecords();
					saveIntArray(11, opponentWins);
					closeRecords();
				} else {
					humanWins++;
				}
			}
			setCommandLabels((String) null, (String) null);
			break;
		case 16:
			// The old background is dropped and collected before loading, so two large images
			// never coexist. The first player with playerSlots 0 picks "/lose_<i>.png". If loading
			// fails, bgImages[0] stays null.
			if (linkedGame) {
				if (bgImages[0] != null) {
					bgImages[0] = null;
				}
				System.gc();
				for (int i = 0; i < 4; i++) {
					if (playerSlots[i] == 0) {
						String path = "/lose_" + i + ".png";
						try {
							bgImages[0] = Image.createImage(path);
						} catch (Exception ignored) {
						}
						break;
					}
				}
			}
			playSound(2, 13);
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 18:
			if (linkedGame) {
				if (bgImages[0] != null) {
					bgImages[0] = null;
				}
				System.gc();
				if (playerSlots[activePlayer] != 0) {
					for (int j = 0; j < 4; j++) {
						if (playerSlots[j] == 0) {
							String path = "/lose_" + j + ".png";
							try {
								bgImages[0] = Image.createImage(path);
							} catch (Exception ignored) {
							}
							break;
						}
					}
				} else {
					bgImages[0] = images[146 + activePlayer];
				}
			}
			if (playerSlots[activePlayer] == 0) {
				playSound(2, 15);
			} else {
				playSound(2, 2);
			}
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 19:
			if (bgImages[0] != null) {
				bgImages[0] = null;
			}
			System.gc();
			bgImages[0] = images[146 + activePlayer];
			playSound(2, 16);
			break;
		case 20:
			setCommandLabels((String) null, (String) null);
			bombs.removeAllElements();
			break;
		case 21:
			playSound(1, 0);
			setCommandLabels(null, gameStrings[11]);
			break;
		case 22:
			pauseRequested = false;
			if (linkedGame) {
				sendToAll(1, 2);
			}
			setCommandLabels(gameStrings[64], (String) null);
			setFillColor(0, 36, 170);
			previousState = gameState;
			stopSlot(2);
			playSound(2, 9);
			break;
		case 23:
			gameState = screen;
			stopSlot(2);
			playSound(2, 12);
			setCommandLabels((String) null, (String) null);
			bombs.removeAllElements();
			break;
		case 24:
			openRecords();
			saveIntRecord(6, 0);
			closeRecords();
			setCommandLabels(gameStrings[20], (String) null);
			setFillColor(0, 0, 0);
			bombs.removeAllElements();
			break;
		case 28:
			gameState = screen;
			stopSlot(2);
			playSound(2, 13);
			setCommandLabels((String) null, (String) null);
			playerAlive2[0] = false;
			break;
		case 29:
			playSound(2, 14);
			bombs.removeAllElements();
			break;
		case 30:
			setCommandLabels(gameStrings[64], (String) null);
			setFillColor(0, 0, 0);
			break;
		case 32:
			stopSlot(2);
			setCommandLabels(gameStrings[64], gameStrings[23]);
			break;
		case 50:
			confirming = false;
			setFillColor(0, 36, 170);
			setCommandLabels(gameStrings[108], gameStrings[109]);
			break;
		case 51:
			setFillColor(0, 36, 170);
			setCommandLabels(gameStrings[64], (String) null);
			break;
		case 52:
			setFillColor(0, 0, 0);
			fillColorRect(graphics, 0, 0, canvasWidth, screenHeight);
			previousState = gameState;
			setCommandLabels(gameStrings[110], gameStrings[111]);
			break;
		case 53:
			setFillColor(0, 36, 170);
			enteredName = "";
			nameLength = 0;
			nameIndex = 0;
			if (!historyLoaded && fxNames == null) {
				historyLoaded = fxNames == null;
			}
			if (nameLength > 0) {
				setCommandLabels(gameStrings[20], gameStrings[117]);
				break;
			}
			setCommandLabels(gameStrings[20], gameStrings[83]);
			break;
		case 54:
			previousState = gameState;
			setCommandLabels(null, gameStrings[83]);
			break;
		case 55:
		case 56:
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 57:
		case 58:
			setFillColor(0, 36, 170);
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 60:
			setCommandLabels(gameStrings[64], gameStrings[23]);
			break;
		case 61:
			disconnect();
			receivedPackets.removeAllElements();
			foundNames.removeAllElements();
			deviceLabels.removeAllElements();
			setCommandLabels(null, gameStrings[83]);
			break;
		case 62:
			setCommandLabels((String) null, (String) null);
			break;
		case 63:
			stopSlot(2);
			if (linkedGame) {
				disconnect();
			}
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 65:
			setCommandLabels(gameStrings[108], gameStrings[109]);
			break;
		case 98:
			setCommandLabels(gameStrings[108], gameStrings[109]);
			break;
		case 99:
			stopSlot(2);
			stopSlot(3);
			setCommandLabels((String) null, (String) null);
			break;
		default:
			break;
		}
		System.gc();
		gameState = screen;
		animFrame = 0;
		frameCounter = 0;
		selectorX = -1;
		selectorY = -1;
		nextFrame = frameCounter + 1;
	}

	public final void hideNotify() {
		// suspendState -10 disables all pause and resume handling.
		if (suspendState == -10) {
			return;
		}
		try {
			// A positive suspendState makes playPlayer skip music and keepPlayers() release players
			// while deviceModel is 12.
			suspendState = 100;
			resetInput();
			stopSlot(2);
			stopSlot(3);
			if (gameState == 28) {
				if (animFrame < 30) {
					pauseRequested = true;
				} else if (lives >= 0) {
					pauseRequested = true;
				}
			}
			if (gameState == 12 || gameState == 13 || gameState == 20) {
				pauseRequested = true;
			}
			if (gameState == 14 || gameState == 21) {
				switchScreen(22);
			}
		} catch (Exception ignored) {
		}
	}

	public final void showNotify() {
		if (suspendState == -10) {
			return;
		}
		frameCounter = 0;
		if (skipSoundOnResume && (gameState == 0 || gameState == 1 || gameState == 8 || gameState == 20 || gameState == 28
				|| gameState == 29)) {
			// suspendState 1 makes the next playPlayer call return once without playing, then clears
			// it.
			suspendState = 1;
			return;
		}
		suspendState = 0;
	}

	public final void drawLanguageMenu() {
		int top = 115 + offsetTop;
		int rowHeight = (screenHeight * 240 / 240 - top) / itemCount;
		if (frameCounter == 1) {
			drawBackground(graphics);
			for (int i = 0; i < itemCount; i++) {
				drawTextChars(graphics, itemLabels[i], 64, top + i * rowHeight);
			}
		}
		drawSelector(graphics, 34, top + animFrame * rowHeight);
	}

	public final void drawBackground(Graphics graphics) {
		fillColorRect(graphics, 0, 0, canvasWidth, screenHeight);
		int i = 6;
		// shorter screens move the title image up
		if (canvasHeight < 172) {
			i -= (172 - canvasHeight) / 2;
		}
		i += offsetTop / 2;
		if (i < 0) {
			i = 0;
		}
		drawIndexedImage(graphics, images, 0, (screenWidth - getImageWidth(images, 0)) / 2, i);
	}

	public final void drawOptions(Graphics graphics) {
		// Precedence makes this smallScreen ? 28 : (30 + adj + 4), so rows are 28 apart on small
		// screens, otherwise 38 on screen 32 and 32 elsewhere. c works out to marginX - 2.
		int c = 8 + marginX - 10;
		int d = smallScreen ? 28 : 30 + (gameState == 32 ? 4 : -2) + 4;
		if (frameCounter == 1 || frameCounter == 4) {
			drawBackground(graphics);
			if (gameState == 3) {
				int shift = canvasHeight < 172 ? (172 - canvasHeight) / 2 : 0;
				drawImageAligned(graphics, images, 122, 8 + marginX + 146 - 10, 98 + offsetTop - shift);
				drawIndexedImage(graphics, iconImages, 5, c + 192 - 10 - getImageWidth(iconImages, 5) / 2,
						212 + offsetTop - shift * 2 + 8);
				drawNumber(graphics, c + 192 - 10 + 31, 234 + offsetTop - shift * 2 + 15, highScore, 7);
				drawTextWithStyle(graphics, gameStrings[65], c + 32, 113 + offsetTop - shift, 1);
				drawTextWithStyle(graphics, gameStrings[59], c + 32, 113 + 1 * d + offsetTop - shift, 4);
				drawTextWithStyle(graphics, gameStrings[24], c + 32, 113 + 2 * d + offsetTop - shift, 2);
				drawTextWithStyle(graphics, gameStrings[61], c + 32, 113 + 3 * d + offsetTop - shift, 2);
				drawTextWithStyle(graphics, gameStrings[10], c + 32, 113 + 4 * d + offsetTop - shift, 3);
				drawSelector(graphics, c + 5, 113 + animFrame * d + offsetTop - shift);
			} else if (gameState == 32) {
				drawTextWithStyle(graphics, gameStrings[66], c + 32, 117 + offsetTop, 1);
				int style = savedStage != 0 && savedStage != 30 ? 1 : 6;
				drawTextWithStyle(graphics, gameStrings[67], c + 32, 117 + d + offsetTop, style);
				drawTextWithStyle(graphics, gameStrings[68], c + 32, 117 + 2 * d + offsetTop, 1);
				drawTextWithStyle(graphics, gameStrings[69], c + 32, 117 + 3 * d + offsetTop, 1);
				drawSelector(graphics, c + 5, 117 + animFrame * d + offsetTop);
			}
		}
		int selectorShift = canvasHeight < 172 ? (172 - canvasHeight) / 2 : 0;
		drawSelector(graphics, c + 5, (gameState == 3 ? 113 - selectorShift : 117) + animFrame * d + offsetTop);
	}

	public final void drawSettings() {
		if (frameCounter == 1) {
			drawBackground(graphics);
			drawIndexedImage(graphics, iconImages, 14, (screenWidth * 5 / 4 - getImageWidth(iconImages, 14)) / 2,
					6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
			String prefix = new StringBuffer().append(gameStrings[0]).append(": ").toString();
			String string;
			if (soundMode == 2) {
				string = new StringBuffer().append(prefix).append(gameStrings[3]).toString();
			} else if (soundMode == 3) {
				string = new StringBuffer().append(prefix).append(gameStrings[4]).toString();
			} else {
				string = new StringBuffer().append(prefix).append(gameStrings[2]).toString();
			}
			drawTextChars(graphics, string, 44, 140 + offsetTop);
			drawCheckboxAt(graphics, 44, 174 + offsetTop, vibration == 1);
			drawTextChars(graphics, gameStrings[62], 74, 174 + offsetTop);
		}
		drawSelector(graphics, 16, 140 + animFrame * 34 + offsetTop);
	}

	public final void drawConfirm() {
		if (frameCounter == 1) {
			drawBackground(graphics);
			drawTextChars(graphics, gameStrings[10], (screenWidth * 5 / 4 - getTextWidth(gameStrings[10])) / 2,
					6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
			String c = new StringBuffer().append(gameStrings[10]).append("?").toString();
			drawTextChars(graphics, c, 36, 184 + offsetTop);
		}
	}

	public final void drawPage(boolean next) {
		if (frameCounter == 1) {
			if (!next && menuCols != 0 && menuCols != cellSize - visibleRows) {
				if (menuCols == 0) {
					fillRectClipped(graphics, 0, 124, screenWidth * 240 / 240,
							(visibleRows * buttonState + 22 + 3) * 240 / 240 + 1);
					drawTextChars(graphics, gameStrings[24], (screenWidth * 5 / 4 - getTextWidth(gameStrings[24])) / 2,
							6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
				} else {
					fillRectClipped(graphics, 0, 146, screenWidth * 240 / 240,
							(visibleRows * buttonState + 22 + 3) * 240 / 240);
				}
			} else {
				drawBackground(graphics);
				drawTextChars(graphics, gameState == 5 ? gameStrings[24] : gameStrings[61],
						(screenWidth * 5 / 4 - getTextWidth(gameStrings[24])) / 2,
						6 + getImageHeight(images, 0) - 4 + offsetTop / 2 + (compactLayout ? -8 : 0));
			}
			// arrow up when the page is scrolled
			if (menuCols != 0) {
				drawIndexedImage(graphics, images, 90, (screenWidth - getImageWidth(images, 90)) / 2, 124);
			}
			graphics.setColor(255, 255, 255);
			for (int nu = 0; nu < visibleRows && menuCols + nu != cellSize; nu++) {
				int y = (146 + nu * buttonState) * 240 / 240;
				if (gameState == 6) {
					drawShadowedText(graphics, aboutLines[menuCols + nu],
							(canvasWidth - font.stringWidth(aboutLines[menuCols + nu])) / 2, y);
				} else {
					int textX = getImageWidth(images, 100) * 240 / 240 + 12;
					// "$n$text" draws icon n before the text
					if (helpLines[menuCols + nu].indexOf("$") == 0) {
						try {
							int end = helpLines[menuCols + nu].indexOf("$", 1);
							int icon = 100 + Integer.parseInt(helpLines[menuCols + nu].substring(1, end));
							drawImageAligned(graphics, images, icon, 14, y * 240 / 240 + 2);
							drawShadowedText(graphics,
									helpLines[menuCols + nu].substring(end + 1, helpLines[menuCols + nu].length()),
									10 + textX, y);
						} catch (Exception ignored) {
						}
					} else if (helpLines[menuCols + nu].indexOf("\u00a7") == 0) {
						drawShadowedText(graphics, helpLines[menuCols + nu].substring(1, helpLines[menuCols + nu].length()),
								10 + textX, y);
					} else {
						drawShadowedText(graphics, helpLines[menuCols + nu],
								(canvasWidth - font.stringWidth(helpLines[menuCols + nu])) / 2, y);
					}
				}
			}
			graphics.setColor(0, 255, 173);
			int c = 146 + visibleRows * buttonState + 2;
			// arrow down when more lines follow
			if (menuCols < cellSize - visibleRows) {
				drawIndexedImage(graphics, images, 91, (screenWidth - getImageWidth(images, 90)) / 2, c);
			}
		}
	}

	public final void exitApp() {
		gameState = -1;
		stopSlot(3);
		stopSlot(2);
		Thread.yield();
		((MIDlet) GameMidlet.getInstance()).notifyDestroyed();
		Thread.yield();
	}

	public final void playerUpdate(Player player, String string, Object object) {
	}

	public final void checkMusicEnd() {
		if (soundSlotCurrent == -1) {
			return;
		}
		if (players[soundSlotCurrent] == null) {
			return;
		}
		try {
			// restart the music once it has stopped
			if (soundMode == 2 && frameCounter - lastPlayFrame > 10 && players[soundSlotCurrent].getState() != 400) {
				playSound(1, soundSlotCurrent);
			}
		} catch (Exception ignored) {
		}
	}

	public final void loadPlayer(int id) {
		try {
			InputStream inputStream = getClass().getResourceAsStream("/".concat(String.valueOf(id)).concat(".mid"));
			try {
				players[id] = Manager.createPlayer(inputStream, "audio/midi");
				players[id].addPlayerListener(this);
				players[id].realize();
				players[id].prefetch();
				setVolume(volume);
			} catch (Exception ignored) {
			}
			inputStream.close();
		} catch (Exception ignored) {
		}
	}

	final void stopSlot(int slot) {
		if (slot == 2) {
			releasePlayer(soundSlotCurrent);
		} else if (slot == 3) {
			releasePlayer(soundSlotOther);
		}
	}

	final void releasePlayer(int i) {
		if (i < 0) {
			return;
		}
		if (players[i] == null) {
			return;
		}
		try {
			players[i].stop();
			if (keepPlayers()) {
				players[i].deallocate();
				players[i].close();
				players[i] = null;
				if (deviceModel / 10 != 6) {
					System.gc();
				}
			}
		} catch (Exception ignored) {
		}
	}

	public final boolean keepPlayers() {
		if (deviceModel / 10 != 2 && deviceModel != 50 && deviceModel / 10 != 6 && deviceModel != 11 && deviceModel != 14
				&& (deviceModel != 12 || suspendState <= 0) && deviceModel / 10 != 9 && deviceModel / 10 != 3 && deviceModel != 46) {
			return false;
		}
		return true;
	}

	public final void playPlayer(int id, boolean loop) {
		if (skipSoundOnResume && suspendState == 1) {
			suspendState = 0;
			return;
		}
		// On deviceModel 51 only the first request plays, until lastPlayFrame is cleared elsewhere.
		if (deviceModel == 51 && lastPlayFrame != 0) {
			return;
		}
		if (deviceModel == 12 && suspendState > 0) {
			return;
		}
		lastPlayFrame = frameCounter;
		if (players[id] == null) {
			loadPlayer(id);
		}
		try {
			players[id].setLoopCount(loop ? -1 : 1);
		} catch (Exception ignored) {
		}
		try {
			if (deviceModel == 12) {
				Thread.sleep(80L);
			}
			if ((deviceModel == 12 || deviceModel == 11 || deviceModel == 14) && gameState != 22) {
				try {
					players[id].setMediaTime(0L);
				} catch (Exception ignored) {
				}
			}
			if (deviceModel == 12) {
				Thread.sleep(80L);
			}
			players[id].start();
			if (loop) {
				Thread.sleep(10L);
			} else if (deviceModel / 10 == 6 && loop) {
				Thread.sleep(600L);
			}
		} catch (Exception ignored) {
		}
	}

	public final void setVolume(int level) {
		// Without volumeKeysEnabled no volume control is touched. The level is in VolumeControl's
		// 0..100 range.
		if (!volumeKeysEnabled) {
			return;
		}
		try {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					VolumeControl volumeControl = (VolumeControl) (((Controllable) players[i]).getControl("VolumeControl"));
					if (volumeControl != null) {
						volumeControl.setLevel(level);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void vibrate(int millis) {
		if (vibration != 1) {
			return;
		}
		try {
			GameMidlet.getInstance().display.vibrate(millis);
		} catch (Exception ignored) {
		}
	}

	public final int power(int a, int b) {
		if (b == 0) {
			return 1;
		}
		int result = 1;
		for (int i = 0; i < b; i++) {
			result *= a;
		}
		return result;
	}

	public final int toUnsigned(byte a) {
		if (a >= 0) {
			return a;
		}
		return 128 + (a + 128);
	}

    public final void saveIntRecord(int recordId, int value) {
        try {
            byte[] data = new byte[4];

            for (int index = 0; index < 4; index++) {
                data[index] = (byte) (value / power(256, index) % 256);
            }

            if (recordId >= recordStore.getNextRecordID()) {
                padRecords(recordId, recordStore);
            }

            recordStore.setRecord(recordId, data, 0, 4);
        } catch (Exception e) {
        }
    }

    public final int loadInt(int index) {
        int value = 0;

        try {
            byte[] data = recordStore.getRecord(index);

            for (int i = 0; i < 4; i++) {
                value += toUnsigned(data[i]) * power(256, i);
            }
        } catch (Exception e) {
            value = 0;
            // Record 2 defaults to 3 when deviceModel is 100, otherwise 2. Record 13 defaults to 1.
            // Every other record defaults to 0.
            if (index == 2) {
                if (deviceModel == 100) {
                    value = 3;
                } else {
                    value = 2;
                }
            }

            if (index == 13) {
                value = 1;
            }

            saveIntRecord(index, value);
        }

        return value;
    }

    public final int[] loadIntArray(int index, int size) {
        int[] data = new int[Math.max(size, 4)];
        int value = loadInt(index);

        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (value / power(256, i) % 256);
        }

        if (index == 3) {
            for (int i = 0; i < data.length; i++) {
                System.out.println(new StringBuffer().append("data[").append(i).append("]=").append(data[i]).toString());
            }
        }

        return data;
    }

    public final void saveIntArray(int index, int[] data) {
        int value = 0;

        for (int i = 0; i < 4; i++) {
            value += toUnsigned((byte) data[i]) * power(256, i);
        }

        saveIntRecord(index, value);
    }

    public final void openRecords() {
        try {
            recordStore = RecordStore.openRecordStore("sbman", true);
        } catch (Exception e) {
        }
    }

    public final void closeRecords() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final boolean isFirstRun() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("sbman", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return true;
            }

            recordStore.getRecord(1);
            recordStore.closeRecordStore();
            return false;
        } catch (Exception error) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }

            return true;
        }
    }

    public final void padRecords(int count, RecordStore recordStore) {
        try {
            byte[] data = new byte[1];

            int nextId = recordStore.getNextRecordID();

            while (count >= nextId++) {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    public final void setCommandLabels(String leftLabel, String rightLabel) {
        // certain labels always go to the left soft key
        if (rightLabel != null && (rightLabel.equals(gameStrings[64]) || rightLabel.equals(gameStrings[63]) || rightLabel.equals(gameStrings[20]))) {
            String swap = rightLabel;
            rightLabel = leftLabel;
            leftLabel = swap;
        }

        setCommand(0, leftLabel);
        setCommand(1, rightLabel);
    }

    public final void setFillColor(int red, int green, int blue) {
        this.fillRed = red;
        this.fillGreen = green;
        this.fillBlue = blue;
    }

    public final void fillColorRect(Graphics g, int x, int y, int width, int height) {
        int oldColor = g.getColor();
        g.setColor(fillRed, fillGreen, fillBlue);
        g.fillRect(x, y, width, height);
        g.setColor(oldColor);
    }

    public final void fillRectClipped(Graphics graphics, int x, int y, int width, int height) {
        if (y + height > viewHeight) {
            height = viewHeight - y;
        }

        fillColorRect(graphics, x, y, width, height);
    }

    public final void drawSelector(Graphics graphics, int x, int y) {
        if (mirrored) {
            x = screenWidth - x - images[63].getWidth();
        }

        if (selectorX != x || selectorY != y) {
            selectorX = selectorX * 240 / 240;
            selectorY = selectorY * 240 / 240;

            if (selectorX != -1) {
                fillColorRect(graphics, selectorX, selectorY, images[63].getWidth(), images[63].getHeight());
            }

            selectorX = x;
            selectorY = y;
        }

        fillColorRect(graphics, x * 240 / 240, y * 240 / 240, images[63].getWidth(), images[63].getHeight());
        drawIndexedImage(graphics, images, 63 + Math.abs(frameCounter % 8) / 4, x, y);
    }

    public final void drawCheckboxAt(Graphics graphics, int x, int y, boolean checked) {
        int dx = 0;

        if (mirrored) {
            x = screenWidth - x - 18;
        }

        y += 2;
        drawCheckbox(graphics, x * 240 / 240, y * 240 / 240, checked);
    }

    public final void drawCheckbox(Graphics graphics, int x, int y, boolean checked) {
        int dx = 0;
        int white = 0;
        int dark = 0;
        graphics.setColor(200, 200, 255);
        graphics.fillRect(x, y, 18, 18);
        graphics.setColor(40, 70, 100);
        graphics.drawRect(x, y, 18, 18);
        x += 2;
        y += 3;

        if (checked) {
            graphics.setColor(40, 70, 100);
            graphics.drawLine(x + 2, y + 5, x + 2, y + 10);
            graphics.drawLine(x + 3, y + 10, x + 12, y + 2);
            graphics.drawLine(x + 3, y + 10 + 1, x + 12, y + 2 + 1);
        }
    }

    public final void drawLabel(Graphics graphics, String str, int x, int y) {
        graphics.drawString(str, x * 240 / 240, y * 240 / 240, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImageAligned(Graphics graphics, Image[] imageSet, int index, int x, int y) {
        if (mirrored) {
            x = screenWidth - x - getImageWidth(imageSet, index);
        }

        drawIndexedImage(graphics, imageSet, index, x, y);
    }

    public final void drawIndexedImage(Graphics graphics, Image[] images, int index, int x, int y) {
        // icon slots are drawn as styled text labels
        if (images == iconImages) {
            switch (index) {
                case 0:
                    drawTextWithStyle(graphics, gameStrings[45], x, y, 0);
                    break;

                case 1:
                    drawTextWithStyle(graphics, gameStrings[46], x, y, 0);
                    break;

                case 2:
                    drawTextWithStyle(graphics, gameStrings[47], x, y, 1);
                    break;

                case 3:
                    drawTextWithStyle(graphics, gameStrings[48], x, y, 7);
                    break;

                case 4:
                    drawTextWithStyle(graphics, gameStrings[49], x, y, 6);
                    break;

                case 5:
                    drawTextWithStyle(graphics, gameStrings[50], x, y, 5);
                    break;

                case 6:
                    drawTextWithStyle(graphics, gameStrings[51], x, y, 0);
                    break;

                case 7:
                    drawTextWithStyle(graphics, gameStrings[52], x, y, 3);
                    break;

                case 8:
                    drawTextWithStyle(graphics, gameStrings[53], x, y, 4);
                    break;

                case 9:
                    drawTextWithStyle(graphics, gameStrings[54], x, y, 4);
                    break;

                case 10:
                    drawTextWithStyle(graphics, gameStrings[55], x, y, 0);
                    break;

                case 11:
                    drawTextWithStyle(graphics, gameStrings[56], x, y, 4);
                    break;

                case 12:
                    drawTextWithStyle(graphics, gameStrings[57], x, y, 7);
                    break;

                case 13:
                    drawTextWithStyle(graphics, gameStrings[58], x, y, 7);
                    break;

                case 14:
                    drawTextWithStyle(graphics, gameStrings[59], x, y, 2);
                    break;

                case 15:
                    drawTextWithStyle(graphics, gameStrings[60], x, y, 0);
                    break;
            }
        } else {
            x = x * 240 / 240;
            y = y * 240 / 240;

            // While drawMirrored is non-zero, only this.images is drawn, taken from
            // mirroredImages. Other image sets draw nothing, and a failed draw is ignored.
            if (drawMirrored != 0) {
                if (images == this.images) {
                    try {
                        graphics.drawImage(mirroredImages[index], x, y, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                    }
                }
            } else if (index < images.length) {
                if (images[index] != null) {
                    graphics.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public final void drawWrappedText(Graphics graphics, String str, int x, int y, int style, int maxLines, int lineHeight) {
        String[] lines = wrapTextByWidth(str, (screenWidth - x - 20) * 240 / 240);

        if (maxLines > lines.length) {
            maxLines = lines.length;
        }

        for (int line = 0; line < maxLines; line++) {
            drawTextWithStyle(graphics, lines[line], x, y + line * lineHeight, style);
        }
    }

    public final void drawCenteredText(Graphics graphics, String str, int y, int style, int maxLines, int lineHeight) {
        System.out.println(new StringBuffer().append("str: ").append(str).toString());
        int index = 0;
        int lineIndex = 0;

        String[] lines = wrapTextByWidth(str, (screenWidth - 100) * 240 / 240);

        if (maxLines > lines.length) {
            maxLines = lines.length;
        }

        for (lineIndex = 0; lineIndex < maxLines; lineIndex++) {
            drawTextWithStyle(graphics, lines[lineIndex], (screenWidth - getTextWidth(lines[lineIndex])) / 2 + 4, y + lineIndex * lineHeight, style);
        }
    }

    public final void drawTextWithStyle(Graphics graphics, String str, int x, int y, int style) {
        if (altLayoutLocale && style == 4) {
            style = 8;
        }

        colorSet = style;
        drawTextChars(graphics, str, x, y);
        colorSet = 0;
    }

    public final void drawTextChars(Graphics graphics, String str, int x, int y) {
        if (mirrored && y < (viewHeight - 1) * 240 / 240) {
            x = screenWidth - x - getTextWidth(str);
        }

        // on small screens, squeeze characters of text that would overflow
        boolean tight = canvasHeight < 172 && x + getTextWidth(str) > screenWidth + 4;
        x = x * 240 / 240;
        y = y * 240 / 240;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        char ch;
        if (altLayoutLocale) {
            drawOutlinedText(graphics, str, x, y - 1);
        } else {
            for (int index = 0; index < str.length(); index++) {
                ch = str.charAt(index);
                drawOutlinedText(graphics, new StringBuffer().append("").append(ch).toString(), x, y - 1);
                if (ch == ' ') {
                    x += font.charWidth(' ') - 2 + 2 - (tight ? 1 : 0);
                } else {
                    x += font.charWidth(ch) + 2 - (tight ? 1 : 0);
                }
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawOutlinedText(Graphics graphics, String str, int x, int y) {
        int pad = 0;
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);

        if (compactLayout) {
            graphics.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(str, x + 2, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }

        // fill the glyphs in horizontal bands, one palette color per band
        int lineHeight = font.getHeight() / (colorPalette[colorSet].length / 3);
        lineHeight++;

        for (int row = 0; row < colorPalette[colorSet].length / 3; row++) {
            graphics.setClip(x, y + row * lineHeight, canvasWidth - x, lineHeight);
            graphics.setColor(colorPalette[colorSet][row * 3 + 0], colorPalette[colorSet][row * 3 + 1], colorPalette[colorSet][row * 3 + 2]);
            graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);

            if (!compactLayout) {
                graphics.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final int getImageHeight(Image[] images, int index) {
        return images != null && index < images.length ? images[index].getHeight() * 240 / 240 : 10;
    }

    public final int getImageWidth(Image[] images, int index) {
        if (images == iconImages) {
            switch (index) {
                case 0:
                    return getTextWidth(gameStrings[45]);

                case 1:
                    return getTextWidth(gameStrings[46]);

                case 2:
                    return getTextWidth(gameStrings[47]);

                case 3:
                    return getTextWidth(gameStrings[48]);

                case 4:
                    return getTextWidth(gameStrings[49]);

                case 5:
                    return getTextWidth(gameStrings[50]);

                case 6:
                    return getTextWidth(gameStrings[51]);

                case 7:
                    return getTextWidth(gameStrings[52]);

                case 8:
                    return getTextWidth(gameStrings[53]);

                case 9:
                    return getTextWidth(gameStrings[54]);

                case 10:
                    return getTextWidth(gameStrings[55]);

                case 11:
                    return getTextWidth(gameStrings[56]);

                case 12:
                    return getTextWidth(gameStrings[57]);

                case 13:
                    return getTextWidth(gameStrings[58]);

                case 14:
                    return getTextWidth(gameStrings[59]);

                case 15:
                    return getTextWidth(gameStrings[60]);
            }
        }

        return images != null && index < images.length ? images[index].getWidth() * 240 / 240 : 10;
    }

    public final int getTextWidth(String str) {
        if (altLayoutLocale) {
            return font.stringWidth(str) * 240 / 240;
        } else {
            int width = 0;

            for (int index = 0; index < str.length(); index++) {
                char ch;
                if ((ch = str.charAt(index)) == ' ') {
                    width += font.charWidth(' ') - 1 + 2;
                } else {
                    width += font.charWidth(ch) + 2;
                }
            }

            return width * 240 / 240;
        }
    }

    public final void setCommand(int slot, String label) {
        int leftPriority = 0;
        int spare = 0;
        int rightPriority = 1;
        // When deviceModel is 120, both priorities are one higher.
        leftPriority += deviceModel == 120 ? 1 : 0;
        rightPriority += deviceModel == 120 ? 1 : 0;
        if (slot == 0) {
            if (label == null && leftCommand != null) {
                if (isColorScreen) {
                    removeCommand(leftCommand);
                }

                leftCommand = null;
            } else {
                if (label == null) {
                    return;
                }

                if (leftCommand == null) {
                    leftCommand = new Command(label, Command.OK, leftPriority++);
                    if (isColorScreen) {
                        addCommand(leftCommand);
                    }
                } else if (!leftCommand.getLabel().equals(label)) {
                    if (isColorScreen) {
                        removeCommand(leftCommand);
                    }

                    leftCommand = new Command(label, Command.OK, leftPriority++);
                    if (isColorScreen) {
                        addCommand(leftCommand);
                    }
                }
            }
        } else if (slot == 1) {
            if (label == null && rightCommand != null) {
                if (isColorScreen) {
                    removeCommand(rightCommand);
                }

                rightCommand = null;
            } else {
                if (label == null) {
                    return;
                }

                if (rightCommand == null) {
                    rightCommand = new Command(label, Command.BACK, rightPriority++);
                    if (isColorScreen) {
                        addCommand(rightCommand);
                    }
                } else if (!rightCommand.getLabel().equals(label)) {
                    if (isColorScreen) {
                        removeCommand(rightCommand);
                    }

                    rightCommand = new Command(label, Command.BACK, rightPriority++);
                    if (isColorScreen) {
                        addCommand(rightCommand);
                    }
                }
            }
        }

        nextFrame = frameCounter + 1;
    }

    @Override
    public final void paint(Graphics g) {
        if (g == null) {

            return;
        }

        if (buffer == null) {

            return;
        }

        if (firstRun) {
            return;
        }

        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void waitFrame() {
        firstRun = false;

        // without native commands, the soft key bar is drawn by hand
        if (!isColorScreen && frameCounter == nextFrame) {
            try {
                drawCommandBar(graphics);
                nextFrame = -1;
            } catch (Exception e) {
            }
        }

        this.repaint();
        this.serviceRepaints();

        if (deviceModel == 70 || deviceModel == 71) {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
        }

        // For deviceModel 70 and 71, firstRun stays false, so outside repaints still show the buffer.
        if (deviceModel != 70 && deviceModel != 71) {
            firstRun = true;
        }

        if (deviceModel / 10 == 5) {
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
        }

        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }

        if (deviceModel != 42 && deviceModel != 43) {
            Thread.yield();
        }

        frameCounter++;
    }

    public final void drawCommandBar(Graphics g) {
        if (leftCommand != null || rightCommand != null) {

            if (images != null && images[120] != null) {

                int barY = viewHeight;
                g.drawImage(this.images[120], (canvasWidth - this.images[120].getWidth()) / 2, barY, Graphics.TOP | Graphics.LEFT);

                // Example: commandBarHeight 29 gives (29 - 25) / 2 + 4 = 6, so text sits at viewHeight +
                // 5, or viewHeight + 4 in compactLayout.
                int textOffset = (commandBarHeight - 25) / 2 + 4;
                barY += textOffset + 0;

                if (compactLayout) {
                    --barY;
                }

                --barY;

                if (leftCommand != null) {
                    drawTextChars(g, leftCommand.getLabel(), 6, barY * 240 / 240);
                }

                if (rightCommand != null) {
                    drawTextChars(g, rightCommand.getLabel(), screenWidth - getTextWidth(rightCommand.getLabel()) - 6, barY * 240 / 240);
                }

            }
        }
    }

    static final int packRgb(int r, int g, int b) {
        return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
    }

    public final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    public final int takeKeyFlags() {
        int flags = keyBits;
        keyBits &= -2097153;
        keyBits &= -4194305;
        return flags;
    }

    public final int getHeldKeyIndex() {
        if ((heldKeys & 1) != 0) {
            return 0;
        } else if ((heldKeys & 2) != 0) {
            return 1;
        } else if ((heldKeys & 4) != 0) {
            return 2;
        } else if ((heldKeys & 8) != 0) {
            return 3;
        } else if ((heldKeys & 16) != 0) {
            return 4;
        } else if ((heldKeys & 32) != 0) {
            return 5;
        } else if ((heldKeys & 64) != 0) {
            return 6;
        } else if ((heldKeys & 128) != 0) {
            return 7;
        } else if ((heldKeys & 256) != 0) {
            return 8;
        } else {
            return (heldKeys & 512) != 0 ? 9 : -1;
        }
    }

    public final int keyCodeToDigit(int keyCode) {
        if (keyCode == 48) {
            return 0;
        } else if (keyCode == 49) {
            return 1;
        } else if (keyCode == 50) {
            return 2;
        } else if (keyCode == 51) {
            return 3;
        } else if (keyCode == 52) {
            return 4;
        } else if (keyCode == 53) {
            return 5;
        } else if (keyCode == 54) {
            return 6;
        } else if (keyCode == 55) {
            return 7;
        } else if (keyCode == 56) {
            return 8;
        } else {
            return keyCode == 57 ? 9 : -1;
        }
    }

    public final void resetInput() {
        keyBits = 0;
        heldKeys = 0;
        keyMask = 0;
    }

    public final Graphics getBufferGraphics() {
        if (buffer == null) {
            buffer = Image.createImage(canvasWidth, canvasHeight);
        }

        return buffer.getGraphics();
    }

    public final void resetCheat1() {
        GameCanvas.cheatEntered1 = false;
        GameCanvas.cheatProgress1 = 0;
    }

    public final void resetCheat2() {
        GameCanvas.cheatEntered2 = false;
        GameCanvas.cheatProgress2 = 0;
    }

    public final void resetCheat3() {
        GameCanvas.cheatEntered3 = false;
        GameCanvas.cheatProgress3 = 0;
    }

    public final void resetCheat4() {
        GameCanvas.cheatEntered4 = false;
        GameCanvas.cheatProgress4 = 0;
    }

    public final void resetCheat5() {
        GameCanvas.cheatEntered5 = false;
        GameCanvas.cheatProgress5 = 0;
    }

	public final void keyPressed(int keyCode) {
		int digit = keyCodeToDigit(keyCode);
		// Key 10 or -10 arms a chat message. The next digit key is stored in chatToSend and consumed, so
		// it skips the sequences and sets no key bit.
		if (keyCode == 10 || keyCode == -10) {
			chatArmed = true;
		} else if (digit != -1 && chatArmed) {
			chatToSend = digit;
			chatArmed = false;
			return;
		} else {
			chatArmed = false;
		}

		// Advance each cheat sequence on a matching key, restart it otherwise
		if (!cheatEntered1 && keyCode == cheatCode1[cheatProgress1]) {
			cheatProgress1++;
			if (cheatProgress1 == cheatCode1.length) {
				cheatEntered1 = true;
			}
		} else {
			cheatProgress1 = 0;
		}

		if (!cheatEntered2 && keyCode == cheatCode2[cheatProgress2]) {
			cheatProgress2++;
			if (cheatProgress2 == cheatCode2.length) {
				cheatEntered2 = true;
			}
		} else {
			cheatProgress2 = 0;
		}

		if (!cheatEntered3 && keyCode == cheatCode3[cheatProgress3]) {
			cheatProgress3++;
			if (cheatProgress3 == cheatCode3.length) {
				cheatEntered3 = true;
			}
		} else {
			cheatProgress3 = 0;
		}

		if (!cheatEntered4 && keyCode == cheatCode4[cheatProgress4]) {
			cheatProgress4++;
			if (cheatProgress4 == cheatCode4.length) {
				cheatEntered4 = true;
			}
		} else {
			cheatProgress4 = 0;
		}

		if (!cheatEntered5 && keyCode == cheatCode5[cheatProgress5]) {
			cheatProgress5++;
			if (cheatProgress5 == cheatCode5.length) {
				cheatEntered5 = true;
			}
		} else {
			cheatProgress5 = 0;
		}

		if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
			String label = null;
			if (keyCode == leftSoftKey && leftCommand != null) {
				label = leftCommand.getLabel();
			}

			if (keyCode == rightSoftKey && rightCommand != null) {
				label = rightCommand.getLabel();
			}

			if (label == null) {
				return;
			}

			if (label.equals(gameStrings[20])) {
				if (gameState == 5 || gameState == 6) {
					keyCode = rightSoftKey;
				} else {
					keyCode = leftSoftKey;
				}
			}

			if (label.equals(gameStrings[9])) {
				keyCode = leftSoftKey;
			}

			if (label.equals(gameStrings[64])) {
				keyCode = leftSoftKey;
			}

			if (label.equals(gameStrings[63])) {
				keyCode = leftSoftKey;
			}

			if (label.equals(gameStrings[108])) {
				keyCode = leftSoftKey;
			}

			if (label.equals(gameStrings[110])) {
				keyCode = leftSoftKey;
			}

			if (label.equals(gameStrings[23])) {
				keyCode = rightSoftKey;
			}

			if (label.equals(gameStrings[21])) {
				keyCode = rightSoftKey;
			}

			if (label.equals(gameStrings[83])) {
				keyCode = rightSoftKey;
			}

			if (label.equals(gameStrings[117])) {
				keyCode = rightSoftKey;
			}

			if (label.equals(gameStrings[11])) {
				keyCode = rightSoftKey;
			}

			if (label.equals(gameStrings[10])) {
				keyCode = rightSoftKey;
			}

			if (label.equals(gameStrings[109])) {
				keyCode = rightSoftKey;
			}

			if (label.equals(gameStrings[111])) {
				keyCode = rightSoftKey;
			}
		}
		
		mapKeyState(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		mapKeyState(keyCode, false);
	}

	private final int mapKeyState(int keyCode, boolean pressed) {
		switch (keyCode) {
			case 48:
				if (pressed) {
					keyBits |= 1;
				} else {
					keyBits &= -2;
				}
				return 0;
			case 49:
				if (pressed) {
					keyBits |= 2;
				} else {
					keyBits &= -3;
				}
				return 10;
			case 50:
				if (pressed) {
					keyBits |= 4;
				} else {
					keyBits &= -5;
				}
				return 2;
			case 51:
				if (pressed) {
					keyBits |= 8;
				} else {
					keyBits &= -9;
				}
				return 10;
			case 52:
				if (pressed) {
					keyBits |= 16;
				} else {
					keyBits &= -17;
				}
				return 4;
			case 53:
				if (pressed) {
					keyBits |= 32;
				} else {
					keyBits &= -33;
				}
				return 5;
			case 54:
				if (pressed) {
					keyBits |= 64;
				} else {
					keyBits &= -65;
				}
				return 6;
			case 55:
				if (pressed) {
					keyBits |= 128;
				} else {
					keyBits &= -129;
				}
				return 7;
			case 56:
				if (pressed) {
					keyBits |= 256;
				} else {
					keyBits &= -257;
				}
				return 8;
			case 57:
				if (pressed) {
					keyBits |= 512;
				} else {
					keyBits &= -513;
				}
				return 9;
			case 42:
				if (pressed) {
					keyBits |= 1024;
				} else {
					keyBits &= -1025;
				}
				return 10;
			case 35:
				if (pressed) {
					keyBits |= 2048;
				} else {
					keyBits &= -2049;
				}
				return 11;
			default:
				// On colour screens the soft key bits are set by commandAction instead. When
				// deviceModel is 20, the negated soft key codes are accepted too.
				if (!isColorScreen) {
					if (keyCode == leftSoftKey || deviceModel == 20 && keyCode == -leftSoftKey) {
						if (pressed) {
							keyBits |= 2097152;
						} else {
							keyBits &= -2097153;
						}
						return 21;
					}

					if (keyCode == rightSoftKey || deviceModel == 20 && keyCode == -rightSoftKey) {
						if (pressed) {
							keyBits |= 4194304;
						} else {
							keyBits &= -4194305;
						}
						return 22;
					}
				}

				int action = 0;
				try {
					action = getGameAction(keyCode);
				} catch (Exception ex) {
				}

				switch (action) {
					case 1:
						if (pressed) {
							keyBits |= 131072;
						} else {
							keyBits &= -131073;
						}
						return 17;
					case 2:
						if (pressed) {
							keyBits |= 65536;
						} else {
							keyBits &= -65537;
						}
						return 16;
					case 5:
						if (pressed) {
							keyBits |= 262144;
						} else {
							keyBits &= -262145;
						}
						return 18;
					case 6:
						if (pressed) {
							keyBits |= 524288;
						} else {
							keyBits &= -524289;
						}
						return 19;
					case 8:
						if (pressed) {
							keyBits |= 1048576;
						} else {
							keyBits &= -1048577;
						}
						return 20;
					default:
						return 0;
				}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (isColorScreen && displayable == this) {
			if (command == leftCommand) {
				keyBits |= 2097152;
			}

			if (command == rightCommand) {
				keyBits |= 4194304;
			}
		}
	}

	final String[] wrapText(String text, int maxWidth) {
		// Short text with no line-break marker is returned whole without measuring. For maxWidth
		// 200, anything under 11 characters stays on one line.
		if (text.length() < maxWidth / 20 + 1 && text.indexOf("\\n") == -1) {
			return new String[]{text};
		} else {
			int pos = 0;
			int last = text.length() - 1;
			Vector lines = new Vector(10);
			while (pos <= last) {
				StringBuffer buffer = new StringBuffer();
				int width = 0;
				int lastSpace = 0;
				char ch;
				do {
					ch = text.charAt(pos);
					width += graphics.getFont().charWidth(ch);
					if (ch == '$') {
						width -= graphics.getFont().charWidth(ch);
					}
					if (ch == '\u00a7') {
						width -= graphics.getFont().charWidth(ch);
					}
					if (ch == '\\' && text.charAt(pos + 1) == 'n') {
						ch = ' ';
						pos += 2;
						break;
					}

					if (width >= maxWidth) {
						break;
					}

					if (ch == ' ') {
						lastSpace = buffer.length();
					}

					buffer.append(ch);
					++pos;
				} while (pos <= last);

				String line = buffer.toString();
				if (pos <= last && ch != ' ' && text.charAt(pos - 1) != ' ' && lastSpace > 0) {
					line = line.substring(0, lastSpace + 1);
					pos -= buffer.length() - lastSpace - 1;
				}

				if (line.length() > 0 && line.charAt(0) == ' ') {
					lines.addElement(line.substring(1, line.length()));
				} else {
					lines.addElement(line);
				}
			}

			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		}
	}

	final String[] wrapTextByWidth(String text, int maxWidth) {
		if (text.length() < maxWidth / 20 + 1) {
			return new String[]{text};
		} else {
			int pos = 0;
			int last = text.length() - 1;
			Vector lines = new Vector(10);
			while (pos <= last) {
				StringBuffer buffer = new StringBuffer();
				int width = 0;
				int lastSpace = 0;
				char ch;
				do {
					ch = text.charAt(pos);
					width += getTextWidth("" + ch);
					if (width >= maxWidth) {
						break;
					}

					if (ch == ' ') {
						lastSpace = buffer.length();
					}

					buffer.append(ch);
					++pos;
				} while (pos <= last);

				String line = buffer.toString();
				if (pos <= last && ch != ' ' && text.charAt(pos - 1) != ' ' && lastSpace > 0) {
					line = line.substring(0, lastSpace + 1);
					pos -= buffer.length() - lastSpace - 1;
				}

				if (line.length() > 0 && line.charAt(0) == ' ') {
					lines.addElement(line.substring(1, line.length()));
				} else {
					lines.addElement(line);
				}
			}

			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		}
	}

	public final String describe(String address) {
		return "";
	}

	//Bluetooth
	
	public final boolean startServer() {
		try {
			++hostAttempts;
			btManager = new DeviceSearcher("112131415161718191A1B1C1D1E100", false);
			btServer = btManager.createServer();
			btServer.listener = this;
			btServer.setServiceAttributes("Super Bomberman", "Super Bomberman multiplayer service", "Example Studio");
			btServer.maxClients = 1;
			btServer.start();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	//Bluetooth

	public final boolean startSearch() {
		try {
			foundServices = new Vector(10);
			btManager = new DeviceSearcher("112131415161718191A1B1C1D1E100", false);
			searchedDevice = -1;
			btManager.start(this);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	//Bluetooth
	
	public final boolean connectToDevice() {
		try {
			ServiceRecord record = (ServiceRecord) foundServices.elementAt(0);
			btClient = btManager.createClient(record);
			btClient.listener = this;
			btClient.connect();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final void addService(String name, ServiceRecord record) {
		foundServices.addElement(record);
		foundNames.addElement(name);
		// The slot searchedDevice+1 must already exist in deviceLabels.
		deviceLabels.setElementAt(name + "#OK", searchedDevice + 1);
		waitStart = System.currentTimeMillis();
	}

	public final void finishServiceSearch(String deviceName) {
		++searchedDevice;
		// A slot already marked "#OK" by addService keeps its text. Only slots without that mark
		// get the result with "#KO".
		if (((String) deviceLabels.elementAt(searchedDevice)).indexOf("#OK") == -1) {
			deviceLabels.setElementAt(deviceName + "#KO", searchedDevice);
		}

		frameCounter = 110;
	}

	public final void addFoundDevice(String deviceName) {
		deviceLabels.addElement(deviceName);
		waitStart = System.currentTimeMillis();
		frameCounter = 110;
	}

	//Bluetooth
	
	public final boolean isConnected() {
		if (mode == 0) {
			if (btServer == null) {
				return false;
			}

			int size;
	        if ((size = btServer.getClients().size()) == 1) {
	            return true;
	        }

	        if (size == 0) {
	            return false;
	        }
		} else {
			if (mode != 1) {
				return false;
			}

			if (btClient == null) {
				return false;
			}

			return btClient.isConnected();
		}

		return false;
	}

	//Bluetooth
	public final void disconnect() {
		try {
			if (btServer != null) {
				btServer.stop();
			}

			if (btClient != null) {
				btClient.disconnect();
			}
		} catch (Exception ex) {
		}
	}

	//Bluetooth
	public final void onPacket(PeerConnection client, byte[] data) {
        receivedPackets.addElement(data);
	}

	public final void drawWaitButton(Graphics graphics) {
		int y = 122 + baseY;
		drawPanel((screenWidth - 200) / 2, y, 200, 32);
		drawTextWithStyle(graphics, gameStrings[78], (screenWidth - getTextWidth(gameStrings[78])) / 2, y + 6, 3);
	}

	//Bluetooth
	public final void receivePacket(int dirId) {
		if (gameState != 61 && gameState != 14 && gameState != 22) {
			return;
		}

		long start = System.currentTimeMillis();
		// Wait for a packet; after 3 s show a waiting screen, after 60 s give up
		while (receivedPackets.size() < 1) {
			if (System.currentTimeMillis() > start + 60000L) {
				switchScreen(63);
				return;
			}
			
			if (System.currentTimeMillis() > start + 3000L) {
				String okLabel = leftCommand == null ? null : leftCommand.getLabel();
				String cancelLabel = rightCommand == null ? null : rightCommand.getLabel();
				if (gameState == 14) {
					drawBoard();
					drawSprites();
				}
				
				drawWaitButton(graphics);
				setCommandLabels(null, gameStrings[83]);
				drawCommandBar(graphics);
				waitFrame();
				sleep(100L);
				int keyFlags = takeKeyFlags();
				heldKeys = (keyMask ^ 2147483647) & keyFlags;
				if ((heldKeys & 4194304) != 0) {
					switchScreen(63);
					return;
				}

				setCommandLabels(okLabel, cancelLabel);
			}
		}

		byte[] packet = (byte[]) receivedPackets.elementAt(0);
		receivedPackets.removeElementAt(0);
		actionKind = 0;
		actionArg = 0;

		// Two little-endian ints: bytes 4..7 and bytes 0..3
		int i;
		for (i = 0; i < 4; ++i) {
			actionKind += toUnsigned(packet[4 + i]) * power(256, i);
		}

		for (i = 0; i < 4; ++i) {
			actionArg += toUnsigned(packet[0 + i]) * power(256, i);
		}
	}

	public final void receiveNext() {
		receivePacket(0);
	}
	
	//Bluetooth

	public final void sendPlayerData(int playerIndex, int kind, int arg) {
        byte[] buffer = new byte[8];

        int i;
        for (i = 0; i < 4; ++i) {
            // This is the same layout receivePacket reads: kind = 513 gives buffer[4..7] = 1,2,0,0,
            // and arg fills bytes 0..3 the same way.
            buffer[4 + i] = (byte) (kind / power(256, i) % 256);
        }

        for (i = 0; i < 4; ++i) {
            buffer[0 + i] = (byte) (arg / power(256, i) % 256);
        }

        try {
            if (mode == 0) {
                btServer.broadcast(buffer);
            } else {
                btClient.connection.send(buffer);
            }
        } catch (Exception ex) {
        }
    }
	
	public final void sendToAll(int kind, int arg) {
        // One send is made for each of the first four slots whose playerSlots entry is 1, so playerSlots
        // needs at least four entries.
        for (int i = 0; i < 4; ++i) {
            if (playerSlots[i] == 1) {
                sendPlayerData(i, kind, arg);
            }
        }
    }
}
