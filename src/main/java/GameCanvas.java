/*
 * Runs a tile-based bomb game on one full-screen canvas. initAndRun sizes the layout, loads
 * settings, texts and images, then loops forever: it turns raw key bits into held and newly
 * pressed masks and calls tick once per frame. tick switches on gameState, so every menu, the
 * level mode, the four-slot battle mode and the exit sequence are separate cases. setScreen
 * changes state and resets the per-screen counters. Play uses a 13 by 11 grid of int cell codes in
 * boardTiles, copied into baseTiles each tick before bombs, blasts, pickups, enemies and computer
 * players read or mark it. updateFrame shows the off-screen image synchronously.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unnamed.IniResource;
import unnamed.Tile;

/**
 * One canvas runs every screen as a state number in gameState, and each tick handles one frame of
 * it. Menus read keyState; movement, scrolling and volume read heldKeys. Store slots used here: 2
 * soundMode, 4 blastRange[0], 5 bombCountMax[0], 6 storyLevel, 7 abilityFlags[0], 8 lives,
 * 10 cpuPersonalities, 11 cpuWins, 12 cpuStrengths.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, CommandListener {

    /**
     * Set once by initAndRun from the platform property and the screen height. Many methods
     * compare it, or its tens digit (deviceProfile / 10), to choose sound filtering, player
     * release, sleeps and help-text layout.
     */
    static int deviceProfile = 0;
    /**
     * Holds the upper-cased microedition.platform property, or an empty string when the property
     * is missing. initAndRun searches it for model substrings to choose deviceProfile.
     */
    static String levelName;
    /**
     * When true, states 15 and 17 move each slot whose controlTypes entry is 0 using demoKeys,
     * state 14 skips all movement and computer updates, and setScreen records no round result.
     */
    static boolean demoMode;
    /**
     * One control type per slot, created by the first setControlTypes call. State 32 sets 0, 2, 2,
     * 2 before opening the battle setup.
     */
    static int[] controlTypes;
    /**
     * Per-slot key masks, in the same bit layout as heldKeys, that states 15 and 17 pass to
     * movePlayer in demo mode.
     */
    static int[] demoKeys;
    /**
     * Extra filter on device profile 12 in playSound. In playMusic, together with pauseState 1, it
     * cancels exactly one start.
     */
    static boolean muteEffects = false;
    /**
     * When set, showNotify leaves pauseState at 1 rather than 0 if the current state is 0, 1, 8,
     * 20, 28 or 29. playMusic then refuses starts on profile 12, or consumes one start when
     * muteEffects is set.
     */
    static boolean pauseOnResume = false;
    /**
     * Evaluated once, when the class initialises and deviceProfile is still 0. Later changes to
     * deviceProfile do not affect this or compactMode.
     */
    static final boolean debugMode = deviceProfile == 15;
    /**
     * Picks drawLoadingScreen's branch and whether loadLanguage includes the second instruction
     * line. While true, loading shows the tile logo and the sliding images rather than the
     * progress bar.
     */
    static boolean soundOn = true;
    /**
     * Previous cursor position in virtual units, so drawCursor can erase it when the cursor moves.
     * setScreen resets both to -1.
     */
    static int lastCursorX = -1;
    static int lastCursorY = -1;
    static final boolean compactMode = deviceProfile == 16;
    static boolean audioEnabled = true;
    /**
     * When non-zero, drawSpriteScaled draws pngTiles[frame] instead of the requested frame, and
     * only for spriteSheet requests. Callers set it to 1 around one call and back to 0 right
     * after.
     */
    static int drawMode = 0;
    /**
     * Characters of the extra font, read from the chars section of the cz text file. drawText
     * searches it for any character the main font string lacks.
     */
    static String charset;
    /**
     * Length of the main font string. drawText and getTextWidth stop searching at this index, so
     * an index equal to charCount means the character was not found.
     */
    static final int charCount = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
            .length();
    /**
     * Length of charset. An index equal to it means the character is in neither font.
     */
    static int czCharCount;
    /**
     * Same length as charCount. drawText divides a glyph index by it to choose a 12-pixel glyph
     * row, so every main-font glyph comes from row 0.
     */
    static final int defaultCharCount = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
            .length();
    /**
     * Pixel width of each glyph and the running sum of the widths before it. Glyph i therefore
     * starts at column charOffsets[i] of its font strip. The cz pair does the same for the extra
     * strip.
     */
    static int[] charWidths, charOffsets, czCharWidths, czCharOffsets;
    /**
     * fontImage is the main glyph strip. banner is the extra strip and stays null unless some
     * listed language code is cz.
     */
    static Image fontImage, banner;
    /**
     * Pixel height kept free at the bottom for the soft-key bar. It is 12 when compactMode is
     * false, and canvasHeight, gapY, clipLimit and drawSoftKeys are all placed against it.
     */
    static int lineOffset = !compactMode ? 12 : 0;
    /**
     * Key codes treated as the left and right soft keys, set to -6 and -7 by initAndRun.
     * updateKeyState turns them into bits 0x200000 and 0x400000.
     */
    static  int          leftSoftKey;
    static int rightSoftKey;
    /**
     * Parsed text file, held only while a language list, character list or language is being read.
     * Each reader clears its section map and sets the field back to null.
     */
    IniResource textResource;
    /**
     * Index into langCodes and langNames. loadLanguage stores it in record 9, and initLanguage
     * reads it back on later runs.
     */
    static int currentLanguage = 0;
    /**
     * Number of listed languages whose text resource exists. Only the first languageCount entries
     * of langCodes and langNames are valid.
     */
    static  int          languageCount;
    static String[] langCodes;
    static String[] langNames;
    /**
     * Help text already wrapped into lines by loadLanguage. drawHelp shows helpVisibleLines of
     * them, starting at helpScroll.
     */
    public static String[] instructionText;
    /**
     * Index of the first help line shown. setScreen resets it to 0 on entering states 5 and 6.
     */
    public static int helpScroll;
    /**
     * Number of help lines that fit on screen, chosen by initAndRun from displayHeight and
     * deviceProfile.
     */
    public static int helpVisibleLines;
    public static int helpLineCount;
    /**
     * Row pitch of help lines in virtual units. drawHelp halves (146 + i * spacing) to get pixels.
     */
    public static int helpLineSpacing;
    /**
     * Six-colour palette for the loading logo grids. Indexes 0 to 2 are start colours and 3 to 5
     * final colours, because drawTiles treats indexes at or above half the palette length as
     * final.
     */
    static int[] gradientTop;
    /**
     * Width and height of the lower logo grid read from lm.bin. Each cell holds a palette index,
     * and drawLoadingScreen shifts the cells to final colours over the intro frames.
     */
    static  int          logoCols;
    static  int          logoRows;
    static byte[][] logoCells;
    /**
     * Two-colour palette for the border strips: index 0 is the start colour and index 1 the final
     * one.
     */
    static int[] borderColors;
    /**
     * Border grid of 5 rows by 88 columns, allocated in state 1. Every cell starts at 0, the start
     * colour.
     */
    static byte[][] borderData;
    /**
     * Four-colour palette for urlCells: 0 and 1 are start colours, 2 and 3 final colours.
     */
    static int[] shadowColors;
    /**
     * Size and cells of the grid read from url.bin, drawn with no gap between cells.
     */
    static  int          urlCols;
    static  int          urlRows;
    static byte[][] urlCells;
    /**
     * Number of image entries during which drawLoadingScreen shows the tile logo. Later entries
     * show the sliding images.
     */
    static final int introFrames;
    /**
     * Twenty random percentages, refilled on each call of replaceRandomTiles while debugMode is
     * set.
     */
    static int[] keyHistory;
    /**
     * Size and cells of the upper logo grid from lm2.bin. It is the only grid state 1 keeps after
     * loading.
     */
    static  int          upperLogoCols;
    static  int          upperLogoRows;
    static byte[][] upperLogoCells;
    /**
     * Two images for the slide-in phase of loading, dropped once state 1 has finished loading the
     * sprite sheet. loadingImage is created on the first progress-bar frame.
     */
    static Image hintImage;
    static Image hintImage2;
    static Image loadingImage;
    /**
     * Width of the blue progress bar last drawn. Starting at -1 makes the first progress frame
     * draw.
     */
    static int progressWidth;
    /**
     * Record store opened by openStore and closed by closeStore. Every load and save method uses
     * it, so callers bracket their calls with that pair.
     */
    static RecordStore saveStore;
    /**
     * True when the store was empty, or record 1 unreadable, at start. It selects the language
     * picker and makes initLanguage skip record 9.
     */
    static boolean firstRun;
    /**
     * Recursion depth, per personality, for scoreCell, countOpenCells and countReachable. All
     * eight entries are 3.
     */
    final int[] searchDepths;
    /**
     * pathCost depth, per personality, used while slot 0 is alive. All eight entries are 2.
     */
    final int[] pathDepths;
    /**
     * Upper bound used by chooseSafeDirection, indexed by search depth. A direction must cost less
     * than maxCosts[depth] to be chosen.
     */
    final int[] maxCosts;
    /**
     * Reverse of each computer direction, with 0 up, 1 left, 2 down and 3 right.
     */
    final int[] oppositeDir;
    /**
     * Frames since the current screen was entered. setScreen sets it to 0 and updateFrame adds 1
     * after drawing, so static parts guarded by stateFrame == 1 draw on the first full tick after
     * a change.
     */
    static int stateFrame;
    /**
     * Time read at the start of each tick, before the pacing sleep.
     */
    static long lastFrameTime;
    /**
     * Time read after the pacing sleep of the previous tick.
     */
    static long lastTick;
    /**
     * 100 while the canvas is hidden, which makes states 14 and 21 return at once. showNotify sets
     * it to 0 or 1, and -10 makes both notify handlers do nothing.
     */
    static int pauseState;
    /**
     * Set by hideNotify in play and transition states. States 14, 21 and 28 open the pause menu
     * when they see it, and entering state 22 clears it.
     */
    static boolean wasInterrupted;
    /**
     * Canvas size in pixels. canvasHeight excludes the soft-key bar.
     */
    static int screenWidth;
    static int screenHeight;
    static int canvasHeight;
    // Canvas sizes
    static int canvasWidth;
    /**
     * canvasWidth and displayHeight are the pixel sizes doubled. Every draw helper takes
     * coordinates in this double-size space and halves them.
     */
    static int displayHeight;
    /**
     * Extra vertical space on tall screens: a third of displayHeight beyond 264 virtual units.
     * Menus add it, or half of it, to their y values.
     */
    static int gapY;
    /**
     * Left margin that centres a 240-unit-wide layout on wide screens. It is 0 when canvasWidth is
     * 240 or less.
     */
    static int boardLeft;
    /**
     * Copy of boardLeft, added to the x positions of the battle status bar.
     */
    static int boardTop;
    /**
     * Vertical offset of the board and status bar. drawSpriteScaled draws spriteSheet frames above
     * 42 + clipLimit without the board scaling.
     */
    static int clipLimit;
    /**
     * Virtual position of the top-left inner cell. Cell (j, i) is drawn at ((j - 1) * 18 +
     * mapOffsetX, (i - 1) * 18 + mapOffsetY).
     */
    static int mapOffsetX;
    static int mapOffsetY;
    /**
     * True when displayHeight is below 270. Menus then use tighter row spacing.
     */
    static boolean isLowRes;
    /**
     * Toggled when the first key sequence completes during play. While set, checkEnemies ignores
     * touches.
     */
    static boolean enemiesHarmless;
    /**
     * Lines of the game section of the current language file. tick and setScreen index them by
     * fixed numbers.
     */
    static String[] gameTexts;
    /**
     * Graphics of the off-screen image. All drawing in this class goes here, and paint copies the
     * image to the display.
     */
    public Graphics canvasGraphics;
    /**
     * Frames from all.bin, at fixed index ranges: digits 76 to 85 for drawCounter, item and
     * ability icons from 100, enemies from 124, and the winner images from 146.
     */
    public Image[] spriteSheet;
    /**
     * PNG frames loaded separately for twelve spriteSheet indexes. They are drawn instead of the
     * sheet frame while drawMode is 1.
     */
    public Image[] pngTiles;
    /**
     * Four images that loadBackground swaps per arena. paintBoard draws 0 as the board and 1 to 3
     * as brick and burning frames; the exit and end screens replace them.
     */
    public Image[] backgroundImages;
    /**
     * Text drawn as images, loaded from the current language's txt bin file.
     */
    public Image[] wordImages;
    /**
     * One player per sound id 0 to 18. loadMidi creates a player on first use, and stopPlayer may
     * release it again.
     */
    public Player[] midiPlayers;
    /**
     * 0 is silent; 2 and 3 are the two audible settings cycled by toggleSound. It is loaded from
     * record 2.
     */
    public int soundMode;
    /**
     * Ids last started as music (type 1) and as a sound (type 2). stopPlayers(2) and
     * stopPlayers(3) stop these players, and -1 means none.
     */
    public int currentMusic;
    public int currentSound;
    public int musicVolume;  // Player volume
    static int musicStartFrame;  // Frame at which the music was last started
    public int speedFactor;
    /**
     * Start time of the timed screens 12 to 13 and 20.
     */
    public long          stateStartTime;
    /**
     * Key bits held during this frame, set by the main loop. Movement, scrolling, volume and bomb
     * placing read it.
     */
    public int heldKeys;
    /**
     * Bits that became set since the previous frame, cleared after each tick. Menus read it, so a
     * held key acts only once.
     */
    public int           keyState;
    /**
     * Small proportional font, used for help lines and as the measuring font in wrapText.
     */
    public Font menuFont;
    /**
     * Live bombs as Tile objects in placement order. updateMovers ages and removes them, and
     * several screen changes clear the list.
     */
    public Vector bombList;
    public Random random;
    /**
     * Number of item entries checked during play: entries 0 to hiddenItemCount - 1 of itemX, itemY
     * and itemKind.
     */
    public int hiddenItemCount;
    /**
     * Per-screen counter reset by setScreen. It is the cursor row in menus and a tick count in
     * animated screens.
     */
    public int stateCounter;
    /**
     * Current screen number. returnState keeps the state the pause menu was opened from.
     */
    public int gameState;
    public int returnState;
    /**
     * Ticks left in a level or round. It is set to 4200 and decreased once per play tick.
     */
    public int timeLeft;
    public int score;
    /**
     * Loaded from record 1. saveHighScore overwrites it with score.
     */
    public int highScore;
    /**
     * Ticks of protection left. While it is non-zero, enemies and blasts do not kill slot 0 in
     * level mode, and the hero is drawn only on even values.
     */
    public int blinkPhase;
    /**
     * Set to 1 by any pickup. While it is 1, state 21 no longer drops item 0 and resetLevel does
     * not hide a new one. State 23 and setScreen(3) clear it.
     */
    public int itemTaken;
    /**
     * Grid column, grid row and kind of each hidden item, up to 16. Kind 0 means none or already
     * taken.
     */
    public int[] itemX;
    public int[] itemY;
    public int[] itemKind;
    /**
     * Grid column and row of the exit, hidden under a brick by resetLevel.
     */
    public int           exitCol;
    public int           exitRow;
    /**
     * Pixel centre of each slot's most recent bomb, or -1. Movement lets a slot walk off this
     * cell, and the value is cleared once the slot's centre has left it.
     */
    public int[] lastBombX;
    public int[] lastBombY;
    /**
     * Shared life counter. Kind 4 pickups raise it whichever slot takes them.
     */
    public int lives;
    /**
     * Current level, 0 to 29. It indexes the thirty-entry level tables and killScores, and
     * reaching 30 ends the game.
     */
    public int storyLevel;
    /**
     * Background set 0 to 5: storyLevel % 6 in level mode, or the menu choice in battle mode.
     */
    public int arena;
    /**
     * Per-slot data for five enemies: pixel position of the cell corner, start position, type (0
     * empty, 1 to 8 kinds, 9 dying), direction, frames to wait before the next step, and a counter
     * of blocks or steps.
     */
    public int[] enemyPixelX;
    public int[] enemyPixelY;
    public int[] enemyStartX;
    public int[] enemyStartY;
    public int[] enemyType;
    public int[] enemyDirection;
    public int[] enemyWait;
    public int[] enemyBlockedCount;
    /**
     * Raised once per moveEnemies call. drawScene uses bits 2 and up to choose enemy frames.
     */
    public int enemyAnimFrame;
    /**
     * Set by blocksBlast when a simulated blast from the current computer slot reaches another
     * unit. updateCpu then wants to drop a bomb.
     */
    public boolean rivalInBlast;
    final int[] initialMap;
    /**
     * Maps the low three bits of a burning brick (257 to 263) to a backgroundImages frame offset.
     */
    final int[] burnFrames;
    /**
     * Persistent cell codes: 0 free, 1 free cell that never gets a brick, 2 exit, 64 + k item, 96
     * + n burning item, 256 brick, 257 to 263 burning brick, 512 wall. Bombs and blasts live in
     * baseTiles only.
     */
    public int[] boardTiles;
    /**
     * Per-tick copy of boardTiles to which spreadBlasts adds bombs (128 + frame) and blast pieces
     * (32 + piece). Drawing, collision, enemies and pickups read this copy, and resetLevel and
     * initBattleRound also use it as a scratch list of cell indexes.
     */
    public int[] baseTiles;
    /**
     * Private copy of baseTiles for one computer slot, rebuilt in each updateCpu call. Other units
     * become 2048, bombs 128, and cells on a bomb's rays 1024.
     */
    public int[] aiTiles;
    /**
     * Search marks for the recursive scorers; 1 means already visited.
     */
    public int[] visited;
    /**
     * Danger per cell, built by buildDangerMap. Bits 0x300 keep walls and bricks, 0x80 marks
     * bombs, and the low six bits hold 40 minus the shortest fuse whose blast reaches the cell.
     */
    public int[] dangerMap;
    /**
     * Per-personality scores added by scoreCell for a danger-ray cell, a bomb (which ends the
     * branch), a rival, a brick (multiplied by the remaining depth) and an item.
     */
    final int[] dangerWeights;
    final int[] bombWeights;
    final int[] rivalWeights;
    final int[] brickWeights;
    final int[] itemWeights;
    final int[] levelItemKinds;
    final int[] levelEnemyCounts;
    final int[] levelEnemyKinds;
    /**
     * Personality 0 to 7 for each of the three computer slots. It indexes the weight and depth
     * tables and is stored in record 10.
     */
    public int[] cpuPersonalities;
    public int drawCount;
    /**
     * Rounds won per computer slot. setScreen raises it on a win and saves it in record 11.
     */
    public int[] cpuWins;
    /**
     * Strength 0 to 6 per computer slot, stored in record 12. It decides blast range, bomb count
     * and speed.
     */
    public int[] cpuStrengths;
    /**
     * Ability bits per slot: 1 is passed to each new bomb, 2 lets the slot walk over bombs, 4
     * through bricks, 8 starts bombs sliding when walked into, and 16 arms a long-range bomb.
     */
    public int[] abilityFlags;
    /**
     * Cells a blast reaches in each direction, from 1 up to 8.
     */
    public int[] blastRange;
    /**
     * Bombs a slot may have unexploded at once.
     */
    public int[] bombCountMax;
    /**
     * Unexploded bombs per slot. It rises on placement and falls as soon as a bomb starts
     * exploding.
     */
    public int[] bombsPlaced;
    public boolean[] slotActive;
    /**
     * Pixel position of each slot's top-left corner. The slot's cell is (pos + 9) / 18, the cell
     * holding its centre.
     */
    public int[] posX;
    public int[] posY;
    /**
     * Direction used by movement and drawing: 0 up, 1 left, 2 down, 3 right.
     */
    public int[] facing;
    /**
     * Walk cycle 0 to 3 while moving. After death it counts up to 32 for the dying animation, and
     * in state 17 it counts without limit.
     */
    public int[] heroFrame;
    public boolean[] alive;
    public int[] roundWins;
    /**
     * Pixels moved per tick: 6 by default, up to 10 through pickups, or 18 and 3 under diseases 4
     * and 5.
     */
    public int[] speed;
    /**
     * Active disease 1 to 5, or 0. The next two arrays hold its remaining ticks and the speed to
     * restore.
     */
    public int[] disease;
    public int[] diseaseTicks;
    public int[] healthySpeed;
    /**
     * Computer slot 0 to 2 that state 9 edits. Per-slot arrays are indexed with editedCpu + 1,
     * because slot 0 is the player.
     */
    public int           editedCpu;
    /**
     * Slot 0 to 3 that won the last round.
     */
    public int           roundWinner;
    /**
     * Wins that end a match: 1, 3 or 5, set in state 8.
     */
    public int           winsNeeded;
    /**
     * Last direction chosen for each computer slot, used to avoid turning straight back.
     */
    public int[] lastDir;
    /**
     * Counts of bomb cells and brick cells in baseTiles, refreshed by countCells on each battle
     * tick.
     */
    public int bombCellCount;
    public int brickCount;
    /**
     * Bit field read by isNearDanger and chaseDirection. Bits 4 and 5 both set force danger mode,
     * and bits 5 and 6 name the slot that chases.
     */
    public int aiFlags;
    /**
     * Level read from record 6 when a level game is chosen. 0 or 30 means there is nothing to
     * resume.
     */
    public int           savedLevel;
    /**
     * Last safe-direction decision per computer slot and the pixel position it was made at.
     * buildDangerMap resets them to 255 and -1 on each battle tick.
     */
    public int[] aiChoiceDir;
    public int[] choiceX;
    public int[] choiceY;
    /**
     * Number of live computer slots, counted before any of them acts this tick.
     */
    public int           cpusAlive;
    /**
     * False only while updateFrame is painting, so paint calls the system makes between frames
     * draw nothing.
     */
    static boolean isFirstFrame;
    /**
     * Soft-key labels held as Command objects; null means that soft key is hidden.
     */
    static Command okCommand;
    static Command backCommand;
    /**
     * Bits of the keys currently held, maintained by keyPressed, keyReleased and commandAction.
     */
    static int rawKeys;
    /**
     * stateFrame value at which updateFrame next draws the soft keys; -1 means no redraw is
     * pending.
     */
    static int commandRefreshFrame;
    /**
     * Off-screen image the size of the screen, created once by getOffscreenGraphics.
     */
    private static Image cachedImage;
    /**
     * Colour fillRectColor uses to clear areas, set per screen through setBackgroundColor.
     */
    int fillRed = 0, fillGreen = 0, fillBlue = 0;
    /**
     * Key-code sequences that keyPressed matches, one press at a time.
     */
    static final int[] cheatCodeOne;
    static final int[] cheatCodeTwo;
    static final int[] cheatCodeThree;
    static final int[] cheatCodeFour;
    static final int[] cheatCodeFive;
    /**
     * Position reached in each sequence.
     */
    static int cheatIndexOne;
    static int cheatIndexTwo;
    static int cheatIndexThree;
    static int cheatIndexFour;
    static int cheatIndexFive;
    /**
     * Set when a sequence is completed. Play states act on the flag and call the matching reset.
     */
    static boolean cheatOneDone;
    static  boolean      cheatTwoDone;
    static boolean cheatThreeDone;
    static boolean cancelRequested;
    static boolean cheatFiveDone;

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

        progressWidth = -1;

        lastFrameTime = 0L;

        lastTick = 0L;

        pauseState = 0;

        wasInterrupted = false;

        enemiesHarmless = false;

        musicStartFrame = 0;

        isFirstFrame = true;

        okCommand = null;

        backCommand = null;

        commandRefreshFrame = -1;

        cheatCodeOne = new int[]{35, 48, 48, 35, 49};

        cheatCodeTwo = new int[]{35, 48, 48, 35, 50};

        cheatCodeThree = new int[]{35, 48, 48, 35, 51};

        cheatCodeFour = new int[]{35, 48, 48, 35, 52};

        cheatCodeFive = new int[]{35, 48, 48, 35, 53};

        cheatIndexOne = 0;

        cheatIndexTwo = 0;

        cheatIndexThree = 0;

        cheatIndexFour = 0;

        cheatIndexFive = 0;

        cheatOneDone = false;

        cheatTwoDone = false;

        cheatThreeDone = false;

        cancelRequested = false;

        cheatFiveDone = false;

    }

    /**
     * Allocates the fixed-size tables: 4 player slots, 5 enemy slots, 16 hidden items and 143-cell
     * grids. initGameData later replaces cpuStrengths and fills the other settings arrays from the
     * store.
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

        searchDepths = new int[]{3, 3, 3, 3, 3, 3, 3, 3};

        pathDepths = new int[]{2, 2, 2, 2, 2, 2, 2, 2};

        // 255, 65535 and 16777215 have all bits set in one, two and three bytes, and -1 has all
        // bits set.
        maxCosts = new int[]{255, 65535, 16777215, -1};

        oppositeDir = new int[]{2, 3, 0, 1};

        spriteSheet = new Image[151];

        pngTiles = new Image[151];

        backgroundImages = new Image[4];

        wordImages = new Image[16];

        // Indexes 0 to 18 are the sound ids used with playSound and loadMidi.
        midiPlayers = new Player[19];

        soundMode = 1;

        currentMusic = -1;

        currentSound = -1;

        musicVolume = 50;

        speedFactor = 1;

        heldKeys = 0;

        keyState = 0;

        bombList = new Vector();

        gameState = 0;

        itemX = new int[16];

        itemY = new int[16];

        itemKind = new int[16];

        lastBombX = new int[4];

        lastBombY = new int[4];

        enemyPixelX = new int[5];

        enemyPixelY = new int[5];

        enemyStartX = new int[5];

        enemyStartY = new int[5];

        enemyType = new int[5];

        enemyDirection = new int[5];

        enemyWait = new int[5];

        enemyBlockedCount = new int[5];

        // 143 values, 13 per row over 11 rows, the same length as boardTiles, baseTiles and
        // dangerMap. The border is 512.
        initialMap = new int[]{512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0,
                1, 1, 512, 512, 1, 512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                512, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512,
                512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512, 512, 1,
                512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 512, 512, 512, 512,
                512, 512, 512, 512, 512, 512, 512, 512, 512, 512};

        burnFrames = new int[]{2, 2, 2, 1, 1, 0, 0, 0};

        boardTiles = new int[143];

        baseTiles = new int[143];

        dangerMap = new int[143];

        // Each table is indexed by personality 0 to 7. For example, personality 5 is drawn towards
        // rivals (+500) and fears bombs less (-3000) than most.
        dangerWeights = new int[]{-700, -700, -700, -1000, -700, -700, -1000, -1000};

        bombWeights = new int[]{-5000, -5000, -5000, -5000, -5000, -3000, -7000, -5000};

        rivalWeights = new int[]{-300, -100, 0, -500, 0, 500, -300, 200};

        brickWeights = new int[]{50, 50, 250, 50, 50, 50, 50, 50};

        itemWeights = new int[]{1200, 1200, 1200, 1200, 3000, 2000, 1200, 1200};

        // levelItemKinds, levelEnemyCounts and levelEnemyKinds run in parallel with 30 entries each. Each
        // levelEnemyKinds value (0..7) indexes the 8-entry per-level arrays.
        levelItemKinds = new int[]{1, 2, 11, 3, 2, 1, 4, 9, 5, 1, 11, 3, 2, 5, 1, 2, 11, 9, 1, 10, 2, 3, 5, 1, 2, 9, 4, 2, 10, 1};

        levelEnemyCounts = new int[]{3, 4, 5, 3, 4, 5, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 4, 5, 3, 4, 5, 3, 4, 5};

        levelEnemyKinds = new int[]{0, 0, 1, 1, 1, 4, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7};

        cpuStrengths = new int[3];

        abilityFlags = new int[4];

        blastRange = new int[4];

        bombCountMax = new int[4];

        bombsPlaced = new int[4];

        slotActive = new boolean[4];

        posX = new int[4];

        posY = new int[4];

        facing = new int[4];

        heroFrame = new int[4];

        alive = new boolean[4];

        roundWins = new int[4];

        speed = new int[4];

        disease = new int[4];

        diseaseTicks = new int[4];

        healthySpeed = new int[4];

        lastDir = new int[4];

        aiChoiceDir = new int[4];

        choiceX = new int[4];

        choiceY = new int[4];

    }

    // Runs one frame of the current screen and flushes it.
    // Key bits: 4/0x20000 up-left, 0x100/0x80000 down-right,
    // 0x20/0x100000/0x200000 select, 0x400000 back.
    public final void tick() throws Exception {
        lastFrameTime = System.currentTimeMillis();
        // Ticks are spaced at least 80 ms apart. lastTick takes the time read after the sleep, so
        // the gap is measured from frame start to frame start. Example: the last tick began at 1000
        // and now is 1030, so the tick sleeps 50 ms and lastTick becomes 1080.
        if (lastFrameTime < 80L + lastTick) {
            try {
                pause(lastTick + 80L - lastFrameTime);
            } catch (Exception e) {
            }
        }
        lastTick = System.currentTimeMillis();

        // The volume keys work only while soundMode is non-zero. Keypad 7 lowers and keypad 9
        // raises by 5 per tick held, clamped to 10..100, and holding both raises. Example: from
        // 50, holding 9 for 10 ticks reaches 100.
        if (soundMode != 0) {

            // volume keys
            if ((heldKeys & 0x80) != 0
                    || (heldKeys & 0x200) != 0) {
                try {
                    int direction;
                    if ((heldKeys & 0x200) != 0) {
                        direction = 5;
                    } else {
                        direction = -5;
                    }

                    musicVolume += direction;
                    if (musicVolume < 10) {
                        musicVolume = 10;
                    }
                    if (musicVolume > 100) {
                        musicVolume = 100;
                    }
                    // setVolume applies the level to every loaded player, not only the current
                    // one.
                    setVolume(musicVolume);
                } catch (Exception e2) {
                }
            }
        }

        // Each case is one screen. Most end with break, so the closing updateFrame shows the
        // frame; a few return early to skip it, and case 20 falls into 21.
        switch (gameState) {

            // Runs once. It reads three grid files, each a column-count byte, a row-count byte and
            // then the rows of cells, and then loads the sprite sheet. The grids must be read
            // first, because each progress frame of loadImages draws them.
            case 1: { 
                // load the map tables and hint images, then the sprite sheet
                try {
                    DataInputStream inStrm = new DataInputStream(getClass().getResourceAsStream("/lm.bin"));
                    logoCols = inStrm.read();
                    logoRows = inStrm.read();
                    logoCells = new byte[logoRows][logoCols];
                    for (int i = 0; i < logoRows; ++i) {
                        inStrm.readFully(logoCells[i]);
                    }
                    inStrm.close();

                    inStrm = new DataInputStream(getClass().getResourceAsStream("/lm2.bin"));
                    upperLogoCols = inStrm.read();
                    upperLogoRows = inStrm.read();
                    upperLogoCells = new byte[upperLogoRows][upperLogoCols];
                    for (int i = 0; i < upperLogoRows; ++i) {
                        inStrm.readFully(upperLogoCells[i]);
                    }
                    inStrm.close();

                    // Zero-filled, so every border cell starts at palette index 0.
                    borderData = new byte[5][88];

                    inStrm = new DataInputStream(getClass().getResourceAsStream("/url.bin"));
                    urlCols = inStrm.read();
                    urlRows = inStrm.read();
                    urlCells = new byte[urlRows][urlCols];
                    for (int i = 0; i < urlRows; ++i) {
                        inStrm.readFully(urlCells[i]);
                    }
                    inStrm.close();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // Failures to create the hint images are ignored here.
                    hintImage = Image.createImage("/h.png");
                    hintImage2 = Image.createImage("/h2.png");
                } catch (Exception ex) {
                }
 
                loadImages(spriteSheet, "/all.bin", true);
                // Only upperLogoCells is kept once the sprite sheet is in. The other tables and the hint
                // images are dropped before System.gc().
                logoCells = null;
                borderData = null;
                urlCells = null;
                hintImage = null;
                hintImage2 = null;
                System.gc();
                // Profile 12 creates three players now; other profiles create each player on first
                // play.
                if (deviceProfile == 12) { 
                    loadMidi(8);
                    loadMidi(6);
                    loadMidi(7);
                }

                // The language picker appears only on a first run with more than one language.
                // Otherwise the game goes straight to the title menu.
                if (firstRun && languageCount > 1) {
                    setScreen(2); 
                } else {
                    setScreen(3); 
                }
               
                break;
            } 
            // Language picker. Up (keypad 2 or up) and down (keypad 8 or down) wrap the cursor
            // over languageCount rows. Select is keypad 5, fire or the left soft key, the same
            // bits every menu below uses.
            case 2: { 
                drawLanguageMenu();
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --stateCounter;
                        if (stateCounter < 0) {
                            stateCounter = languageCount - 1;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++stateCounter;
                        if (stateCounter >= languageCount) {
                            stateCounter = 0;
                        }
                    }
                    playSound(2, 4);
                }
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
      
                    // loadLanguage also stores the index in record 9.
                    currentLanguage = stateCounter;
                    loadLanguage(currentLanguage);
                    setScreen(3); 
                    break;
                }
                break;
            } 
            // Title menu with three rows: 0 starts a level game, 1 opens state 7, and 2 opens the
            // options in state 4. The right soft key opens the exit confirmation.
            case 3: { 
                drawMainMenu(canvasGraphics); 
              
                if ((keyState & 0x400000) != 0) {
                    setScreen(98); 
                }
                
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --stateCounter;
                        if (stateCounter < 0) {
                            stateCounter = 2;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++stateCounter;
                        if (stateCounter > 2) {
                            stateCounter = 0;
                        }
                    }
                    playSound(2, 4);
                }
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    // With sound on, this plays the confirm sound and waits 1 s; with sound off it
                    // returns at once.
                    pauseFor(1000);
                    switch (stateCounter) {

                        // A new level game resets score, the hero's range, bomb count, abilities
                        // and speed, and hides one item per level.
                        case 0: { 
                            storyLevel = 0; 
                            hiddenItemCount = 1;
                            score = 0;

                            bombCountMax[0] = 1;
                            blastRange[0] = 1;

                            abilityFlags[0] = 0;
                            speed[0] = 6;

                            openStore();
                            // savedLevel decides whether state 32 offers to resume.
                            savedLevel = loadInt(6);
                            closeStore();
                            // a saved level other than the last one can be resumed
                            if (savedLevel > 0 && savedLevel != 30) {
                                setScreen(32); 
                            } else {
                                // A new game starts lives at 2 and writes 0 to slot 6,
                                // discarding any saved level.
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
                    break;
                }
                break;
            }
            // Options with three rows: 0 sound, 1 language, 2 help.
            case 4: { 
                
                drawOptions();
                if ((keyState & 0x400000) != 0) {
                    pauseFor(1000);
                    setScreen(3);
                }                
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --stateCounter;
                        if (stateCounter < 0) {
                            stateCounter = 2;
                        }
                        // the language entry is skipped when there is only one language
                        if (languageCount < 2 && stateCounter == 1) {
                            stateCounter = 0;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++stateCounter;
                        if (stateCounter > 2) {
                            stateCounter = 0;
                        }
                        if (languageCount < 2 && stateCounter == 1) {
                            stateCounter = 2;
                        }
                    }
                    playSound(2, 4);
                }
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    switch (stateCounter) {
                        case 0: { 
                            toggleSound(); 
                            openStore();
                            // Slot 2 stores soundMode after the toggle. The volume keys and the
                            // exit music also test soundMode.
                            saveInt(2, soundMode);
                            closeStore();
                            break;
                        }
                        // Cycles to the next language, wrapping to 0, reloads its texts and resets
                        // the soft keys to the new labels.
                        case 1: { 
                            pauseFor(0);

                            if (++currentLanguage >= languageCount) {
                                currentLanguage = 0;
                            }
                            loadLanguage(currentLanguage);

                            setSoftkeys(gameTexts[20], gameTexts[23]);
                            break;
                        }
                        case 2: { 
                            pauseFor(0);
                            setScreen(5); 
                            drawHelp(true);
                            break;
                        }
                    }
                    // Forces the static parts to redraw on the next tick, since they draw only
                    // when stateFrame is 1.
                    stateFrame = 0;
                    break;
                }

                break;
            } 
            case 5: 
            case 6: {
                // drawHelp repaints only when stateFrame is 1.
                drawHelp(false); 
                if ((keyState & 0x400000) != 0) { 
                    pauseFor(0);
                    setScreen(4); 
                } 
                // These read held keys rather than keyState, so holding a direction scrolls every
                // tick. helpScroll stays within 0 to helpLineCount-helpVisibleLines.
                if ((heldKeys & 4) != 0
                        || (heldKeys & 0x20000) != 0
                        || (heldKeys & 0x100) != 0
                        || (heldKeys & 0x80000) != 0) {
                    if ((heldKeys & 4) != 0
                            || (heldKeys & 0x20000) != 0) {
                        if (helpScroll > 0) {
                            --helpScroll;
                        }
                    }
                    if ((heldKeys & 0x100) != 0
                            || (heldKeys & 0x80000) != 0) {
                        if (helpScroll < helpLineCount - helpVisibleLines) {
                            ++helpScroll;
                        }
                    }
                    // Setting 0 here makes updateFrame raise it to 1, so the next tick's drawHelp
                    // repaints the scrolled text.
                    stateFrame = 0;
                }
                break;
            }  
            // Battle setup with four rows. Row 0 goes on to the wins choice in state 8, and rows 1
            // to 3 open state 9 for a computer slot. Static text draws on stateFrame 1; the cursor
            // is redrawn every tick.
            case 7: { 
                final int rowH = isLowRes ? 28 : 30;
                final int baseY = gapY + 200 - 70;
                final int baseX = boardLeft - 4;
                if (stateFrame == 1) {
                    drawTitleBackground(canvasGraphics);
                    drawSpriteScaled(canvasGraphics, wordImages, 0, (canvasWidth * 5 / 4 - getImageWidth(wordImages, 0)) / 2, 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);

                    canvasGraphics.setColor(255, 255, 255);
                    drawText(canvasGraphics, gameTexts[6], baseX + 40, baseY);
                    drawSprite(canvasGraphics, spriteSheet, 87, baseX + 40, baseY + rowH);
                    drawSprite(canvasGraphics, spriteSheet, 88, baseX + 40, baseY + 2 * rowH);
                    drawSprite(canvasGraphics, spriteSheet, 89, baseX + 40, baseY + 3 * rowH);
                    int w0 = getTextWidth(gameTexts[7] + " " + gameTexts[15]);
                    for (int i = 0; i < 3; ++i) {
                        drawText(canvasGraphics, gameTexts[7] + " " + gameTexts[15], baseX + 64, baseY + (i + 1) * rowH + 4);
                        // drawCounter right-aligns its digits to the given x, so the slot number
                        // ends just past the label.
                        drawCounter(canvasGraphics, baseX + 64 + w0 + 10 + 3 * 2, baseY + (i + 1) * rowH + 2, i + 1, 1);
                    }
                }

                drawCursor(canvasGraphics, baseX + 10, baseY - 3 + stateCounter * rowH);
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0) { 
                    --stateCounter;
                    if (stateCounter < 0) {
                        stateCounter = 3;
                    }
                    playSound(2, 4);
                } else if ((keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) { 
                    ++stateCounter;
                    if (stateCounter > 3) {
                        stateCounter = 0;
                    }
                    playSound(2, 4);
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    pauseFor(0);
                    if (stateCounter == 0) { 
                        setScreen(8);
                    } else { 
                        // Rows 1 to 3 select editedCpu 0 to 2 for the settings screen.
                        editedCpu = stateCounter - 1;
                        setScreen(9);
                    }
                }
                if ((keyState & 0x400000) != 0) {
                    pauseFor(1000);
                    setScreen(3);
                }

                break;
            }
            // Choice of wins needed. The rows show 1, 3 and 5, with the singular label for the
            // first row.
            case 8: { 
                final int baseX = boardLeft + 24;
                final int baseY = gapY + 200 - 68;
                final int rowH = isLowRes ? 26 : 30;
                if (stateFrame == 1) {
                    drawTitleBackground(canvasGraphics);
                    drawSpriteScaled(canvasGraphics, wordImages, 15, (canvasWidth * 5 / 4 - getImageWidth(wordImages, 15)) / 2, 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);
                    drawText(canvasGraphics, gameTexts[28] + ":", baseX + 6, baseY - 2);
                    for (int i = 0; i < 3; ++i) {
                        // i * 2 + 1 gives 1, 3 and 5.
                        drawText(canvasGraphics, (i * 2 + 1) + " " + (i == 0 ? gameTexts[26] : gameTexts[27]), baseX + 40, baseY + rowH * (i + 1));
                    }
                }
                drawCursor(canvasGraphics, baseX + 6, baseY + rowH * (stateCounter + 1));
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --stateCounter;
                        if (stateCounter < 0) {
                            stateCounter = 2;
                        }
                    } else if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++stateCounter;
                        if (stateCounter > 2) {
                            stateCounter = 0;
                        }
                    }
                    playSound(2, 4);
                    stateFrame = 0;
                }
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {

                    pauseFor(0);
                    // Rows 0, 1 and 2 give 1, 3 and 5. This is the value roundWins[roundWinner] must
                    // reach in state 18.
                    winsNeeded = stateCounter * 2 + 1;
                    setScreen(11); 
                }
                if ((keyState & 0x400000) != 0) {
                    pauseFor(0);
                    setScreen(7); 
                }
                break;
            } 
            // Settings for computer slot editedCpu. Row 0 cycles personality 0 to 7 and row 1
            // strength 0 to 6; leaving with the right soft key saves all three settings arrays.
            case 9: { 
                final int rowH = isLowRes ? 26 : 30;
                final int baseY = gapY + 200 - 88; 
                final int baseX = 30 + boardLeft; 
                if (stateFrame == 1) { 
                    final String sep = ": ";
                    drawTitleBackground(canvasGraphics);
                    drawText(canvasGraphics, gameTexts[15], baseX + 26, baseY - 4 + 4);
                    drawCounter(canvasGraphics, baseX + 26 + getTextWidth(gameTexts[15]) + 10 + 3 * 2, baseY - 4 + 2, editedCpu + 1, 1);
                    drawSprite(canvasGraphics, spriteSheet, 87 + editedCpu, baseX + 3, baseY - 4);
                    drawText(canvasGraphics, gameTexts[16] + sep, baseX, baseY + rowH);
                    drawText(canvasGraphics, gameTexts[17] + sep, baseX, baseY + 2 * rowH);
                    drawText(canvasGraphics, gameTexts[18] + sep, baseX, baseY + 4 * rowH + 4);
                    drawCounter(canvasGraphics, baseX + getTextWidth(gameTexts[18] + sep) + 6 + 3, baseY + 4 * rowH + 2, cpuWins[editedCpu], 1);
                    drawText(canvasGraphics, gameTexts[29 + cpuPersonalities[editedCpu]], baseX + getTextWidth(gameTexts[16] + sep), baseY + rowH);
                }
                drawCursor(canvasGraphics, baseX - 28, baseY - 3 + rowH + stateCounter * rowH);

                // the chosen level sets blast range, bomb count and speed
                switch (cpuStrengths[editedCpu]) {
                    case 0:
                        // These values feed the preview icons below and the later screens.
                        // initBattleRound sets the round stats again from cpuStrengths.
                        blastRange[editedCpu + 1] = 1;
                        bombCountMax[editedCpu + 1] = 1;
                        speed[editedCpu + 1] = 6;

                        break;
                    case 1:
                        blastRange[editedCpu + 1] = 2;
                        bombCountMax[editedCpu + 1] = 1;
                        speed[editedCpu + 1] = 6;

                        break;
                    case 2:
                        blastRange[editedCpu + 1] = 2;
                        bombCountMax[editedCpu + 1] = 2;
                        speed[editedCpu + 1] = 6;

                        break;
                    case 3:
                        blastRange[editedCpu + 1] = 2;
                        bombCountMax[editedCpu + 1] = 2;
                        speed[editedCpu + 1] = 7;

                        break;
                    case 4:
                        blastRange[editedCpu + 1] = 3;
                        bombCountMax[editedCpu + 1] = 2;
                        speed[editedCpu + 1] = 7;

                        break;
                    case 5:
                        blastRange[editedCpu + 1] = 3;
                        bombCountMax[editedCpu + 1] = 3;
                        speed[editedCpu + 1] = 7;

                        break;
                    case 6:
                        blastRange[editedCpu + 1] = 3;
                        bombCountMax[editedCpu + 1] = 3;
                        speed[editedCpu + 1] = 8;

                        break;
                    default:
                        break;
                }

                // Icons after the first: one range icon per range above 1, one bomb icon per bomb
                // above 1 and one speed icon per speed above 6, each 25 units apart. Example:
                // strength 4 gives range 3, 2 bombs and speed 7, so 2 + 1 + 1 = 4 icons.
                int indicatorX = 22;
                for (int i = 1; i < blastRange[editedCpu + 1]; ++i) {
                    drawSprite(canvasGraphics, spriteSheet, 100, baseX + indicatorX, baseY + 3 * rowH - 2);
                    indicatorX += 25;
                }

                for (int i = 1; i < bombCountMax[editedCpu + 1]; ++i) {
                    drawSprite(canvasGraphics, spriteSheet, 100 + 1, baseX + indicatorX, baseY + 3 * rowH - 2);
                    indicatorX += 25;
                }
                for (int i = 6; i < speed[editedCpu + 1]; ++i) {
                    drawSprite(canvasGraphics, spriteSheet, 100 + 10, baseX + indicatorX, baseY + 3 * rowH - 2);
                    indicatorX += 25;
                }

                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0) { 
                    --stateCounter;
                    if (stateCounter < 0) {
                        stateCounter = 1;
                    }
                    playSound(2, 4);
                } else if ((keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) { 
                    ++stateCounter;
                    if (stateCounter > 1) {
                        stateCounter = 0;
                    }
                    playSound(2, 4);
                }


                // The three settings arrays are packed into records 10 to 12 only when this screen
                // is left with the right soft key.
                if ((keyState & 0x400000) != 0) {
                    openStore();
                    saveIntArray(10, cpuPersonalities);
                    saveIntArray(12, cpuStrengths);
                    saveIntArray(11, cpuWins);
                    closeStore();

                    pauseFor(0);
                    setScreen(7); 
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    pauseFor(0);
                    switch (stateCounter) {
                        case 0: { 
                            ++cpuPersonalities[editedCpu];
                            if (cpuPersonalities[editedCpu] > 7) {
                                cpuPersonalities[editedCpu] = 0;
                            }
                            break;
                        }
                        case 1: {
                            ++cpuStrengths[editedCpu];
                            if (cpuStrengths[editedCpu] > 6) {
                                cpuStrengths[editedCpu] = 0;
                            }
                            break;
                        }
                    }
                   
                    stateFrame = 0;
                }

                break;
            }
            // Arena choice 0 to 5, with arrow sprites above and below the name. A move redraws and
            // returns early; select and back count only on a tick without a newly pressed
            // direction.
            case 11: { 
                final int baseX = boardLeft + 30;
                final int baseY = gapY + 110;
                // The label width for the current row centres both the name and the cursor beside
                // it.
                final int labelW = getTextWidth(gameTexts[38 + stateCounter]);
                if (stateFrame == 0 || stateFrame == 1) {
                    drawTitleBackground(canvasGraphics);
                    drawCursor(canvasGraphics, baseX + 90 - labelW / 2 - 30, baseY + 68);

                    drawText(canvasGraphics, gameTexts[37] + ":", baseX - 16, baseY);
                    drawSpriteScaled(canvasGraphics, spriteSheet, 90, baseX + 86, baseY + 38);
                    drawSpriteScaled(canvasGraphics, spriteSheet, 91, baseX + 86, baseY + 94);
                    drawText(canvasGraphics, gameTexts[38 + stateCounter], baseX + 90 - labelW / 2, baseY + 68);
                }
                drawCursor(canvasGraphics, baseX + 90 - labelW / 2 - 30, baseY + 68);
                if ((keyState & 4) == 0
                        && (keyState & 0x20000) == 0
                        && (keyState & 0x100) == 0
                        && (keyState & 0x80000) == 0) {
                    if ((keyState & 0x20) != 0
                            || (keyState & 0x100000) != 0
                            || (keyState & 0x200000) != 0) {
                        pauseFor(1000);
                        // arena takes the chosen entry, 0 to 5.
                        arena = stateCounter;
                        setScreen(12); 
                    }
                    if ((keyState & 0x400000) != 0) { 
                        pauseFor(0);
                        setScreen(8); 
                    }
                    break;
                }
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0) {
                    --stateCounter;
                    if (stateCounter < 0) {
                        stateCounter = 5;
                    }
                } else if ((keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) { 
                    ++stateCounter;
                    if (stateCounter > 5) {
                        stateCounter = 0;
                    }
                }
                playSound(2, 4);
                stateFrame = 0;
                // a menu move returns without flushing the frame
                return;
            }
            // Builds a new board and slot stats, draws one frame, and starts the 3.7 s countdown
            // of state 13 from stateStartTime.
            case 12: { 
                initBattleRound();
                paintBoard();
                paintSprites();
                updateFrame();
                setScreen(13); 
                playSound(2, 17);
                playSound(2, 17);
                stateStartTime = System.currentTimeMillis();
                break;
            }  
            // The caption rises one unit per tick over the board. The 50 ms sleep adds to tick's
            // own pacing.
            case 13: { 
                paintBoard();
                paintSprites();
                drawText(canvasGraphics, gameTexts[8], (canvasWidth - getTextWidth(gameTexts[8])) / 2, 140 - stateCounter);
                updateFrame();
                ++stateCounter;
                if (System.currentTimeMillis() > stateStartTime + 3700) {
                    setScreen(14); 
                } else {
                    Thread.sleep(50);
                }
                break;
            } 
            case 14: { 
                // While pauseState is 100 the tick returns before any update, drawing or flush.
                if (pauseState == 100) {
                    return;
                }
                checkSongEnded();
                // In demo mode the whole update is skipped and only drawing runs.
                if (demoMode == false) {
	                movePlayer(0, heldKeys);
	                for (int i = 0; i < hiddenItemCount; ++i) { 
	                    // An item appears once the brick above it is gone (base cell 0) and it has
	                    // not been taken. 64 + kind is written to both arrays.
	                    if (itemKind[i] != 0 && baseTiles[itemY[i] * 13 + itemX[i]] == 0) {
	                        boardTiles[itemY[i] * 13 + itemX[i]] = 64 + itemKind[i];
	                        baseTiles[itemY[i] * 13 + itemX[i]] = 64 + itemKind[i];
	                    }
	                }
	                // These must run before updateCpu, because chooseCpuDirection and isNearDanger
	                // read dangerMap, brickCount and bombCellCount.
	                buildDangerMap(); 
	                countCells(); 
	                
	                // All computer slots see the same cpusAlive, since it is counted before any of
	                // them acts.
	                cpusAlive = 0;
	                for (int i = 1; i < 4; ++i) {
	                    if (alive[i] == true) {
	                        ++cpusAlive;
	                    }
	                }
	                for (int i = 1; i < 4; ++i) {
	                    if (alive[i] == true) {
	                        slotActive[i] = false; 
	                        updateCpu(i);
	                    }
	                }
         
                }
                
                paintBoard();
                paintSprites();

                // lastAlive ends as the highest live slot, which is the winner when exactly one is
                // alive.
                int lastAlive = 0;
                int aliveCount = 0;
                for (int i = 0; i < 4; ++i) { 
                    if (alive[i] == true) {
                        lastAlive = i;
                        ++aliveCount;
                    }
                }
           
                if (cheatOneDone) {
                    resetCheatOne();
                    enemiesHarmless = !enemiesHarmless;
                }
                // The round goes on while the number alive is not exactly one. Exactly one alive,
                // or the second key sequence, ends the round below.
                if (aliveCount != 1 && cheatTwoDone == false) {

                    if (cancelRequested) { 

                        for (int i = 0; i < 4; ++i) {
                            alive[i] = false;
                        }
                        resetCheatFour();
                        setScreen(15); 
                    } else {
                        if (aliveCount == 0) { 
                            setScreen(15); 
                        } else if (alive[0] == false) {
                            // Slot 0 is out but computers still fight. The soft keys are set the
                            // first time (okCommand is null until then), and the left soft key
                            // ends the round with a random surviving computer.
                            if (okCommand == null && cpusAlive > 0) {
                                setSoftkeys(gameTexts[9], gameTexts[11]);

                            }
                            if ((keyState & 0x200000) != 0) {

                                do {

                                    // random.nextInt() % 2 is -1, 0 or 1, so roundWinner is 1, 2
                                    // or 3. The loop repeats until it lands on a live slot.
                                    roundWinner = 2 + random.nextInt() % 2;
                                } while (alive[roundWinner] == false);

                                for (int i = 0; i < 4; ++i) {
                                    alive[i] = false;
                                }

                                alive[roundWinner] = true;

                                roundWins[roundWinner]++;
                                setScreen(17);
                            }
                        }
                    }
                    // While a disease is set, speed is pinned to healthySpeed each tick,
                    // including the tick on which diseaseTicks reaches 0 and clears the flag.
                    for (int i = 0; i < 4; ++i) {
                        if (disease[i] != 0) {
                            --diseaseTicks[i];
                            if (diseaseTicks[i] == 0) {
                                disease[i] = 0;
                            }
                            speed[i] = healthySpeed[i];
                        }
                    }

                    // timeLeft falls by one per play tick. Exactly at 420 the command (2, 11) is
                    // sent once. With 80 ms pacing, 420 ticks are at least 33.6 s before the timer
                    // runs out.
                    if (--timeLeft == 420) {
                        playSound(2, 11);
                    }
     
                    if (timeLeft < 0) {
                        setScreen(15); 
                    }
                    // The back key or wasInterrupted opens the pause menu. The round itself
                    // continues through the break.
                    if ((keyState & 0x400000) != 0 || wasInterrupted) {

                            setScreen(22); 
          
                    }
                
                    break;
                }

                // cheatTwoDone ends the round with slot 0 as the only survivor.
                if (cheatTwoDone) {
                    lastAlive = 0;
                    for (int i = 0; i < 4; ++i) {
                        alive[i] = false;
                    }   
                    alive[0] = true;
                    resetCheatTwo();
                }

                // This is reached when exactly one slot is alive, or when cheatTwoDone forced slot 0. The
                // winner's counter is raised, and the frame is flushed here because the return
                // skips the closing updateFrame.
                roundWinner = lastAlive;
                ++roundWins[roundWinner]; 
                setScreen(17); 
                updateFrame();
                return;
            }     
            case 15: { 
                if (demoMode == true) {
                    for (int i = 0; i < 4; ++i) {
                        if (controlTypes[i] == 0) {
                            movePlayer(i, demoKeys[i]);
                        }
                    }
                } else {
                    movePlayer(0, heldKeys);
                }
                 
                // Round ended with no single winner. setScreen(15) marked every slot dead, so the
                // dying animations play out before state 16 shows the standings.
                paintBoard();
                paintSprites();
                // The sequence ends when the four heroFrame values reach a sum of 128 (4*32) or
                // stateFrame reaches 128, whichever comes first.
                if (!(heroFrame[0] + heroFrame[1] + heroFrame[2] + heroFrame[3] < 4 * 32 && stateFrame < 128)) {
                    setScreen(16); 
                }
                break;
            }
            // Standings panel after a round with no winner: animated heads, a win marker per round
            // won per slot, and the wins needed. Select starts the next round.
            case 16: { 
                final int x0 = (canvasWidth - 208) / 2, y0 = ((gapY + 32) - (isLowRes ? 12 : 0));
                drawScaledRect(x0, y0, 208, 220);

                drawSpriteScaled(canvasGraphics, wordImages, 10, (canvasWidth - getImageWidth(wordImages, 10)) / 2, (y0 - 10 + 21));
                for (int i = 0; i < 4; ++i) {
                    // (stateCounter & 4) >> 2 flips between 0 and 1 every 4 ticks. Frames 0 to 3 use
                    // sprite 14+15*i, and frames 4 to 7 use 15+15*i.
                    drawSprite(canvasGraphics, spriteSheet, 14 + 15 * i + ((stateCounter & 4) >> 2), x0 + 50 + i * 30, y0 - 10 + 52);
                }
                canvasGraphics.setColor(255, 255, 255);

                drawText(canvasGraphics, gameTexts[19], x0 + 8, y0 - 10 + 84 + 2);
                for (int i = 0; i < 3; ++i) {
                    drawText(canvasGraphics, gameTexts[15] + (i + 1), x0 + 8, y0 - 10 + 114 + 30 * i + 2);
                }
            
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < roundWins[i]; ++j) {
                        drawSpriteScaled(canvasGraphics, spriteSheet, 92, x0 + 104 + j * 18, y0 - 10 + 87 + 30 * i);
                    }
                }
                final int x1 = getTextWidth(gameTexts[28] + ":");

                drawText(canvasGraphics, gameTexts[28] + ":", x0 + 8, y0 - 10 + 204 + 2);
                drawCounter(canvasGraphics, x0 + 8 + x1 + 8 + 10 + 3 * 2, y0 - 10 + 204, winsNeeded, 1);
                // Labels longer than five characters are cut to four plus a dot. Example:
                // "abcdefg" shows as "abcd.".
                String winsLabel = winsNeeded == 1 ? gameTexts[26] : gameTexts[27];
                if (winsLabel.length() > 5) {
                    winsLabel = winsLabel.substring(0, 4) + ".";
                }
                drawText(canvasGraphics, winsLabel, x0 + 8 + x1 + 8 + 10 + 4 + 12, y0 - 10 + 204 + 2);

                ++stateCounter;

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    setScreen(12); 
                }
                break;
            } 
            // Same exit rule as state 15, then state 18. In state 17 paintSprites alternates the
            // live winner's frames.
            case 17: { 
                if (demoMode == true) {
                    for (int i = 0; i < 4; ++i) {
                        if (controlTypes[i] == 0) {
                            movePlayer(i, demoKeys[i]);
                        }
                    }
                } else {
                    movePlayer(0, heldKeys);
                }
                
                paintBoard();
                paintSprites();
                if (!(heroFrame[0] + heroFrame[1] + heroFrame[2] + heroFrame[3] < 4 * 32 && stateFrame < 128)) {
                    setScreen(18); 
                }
                break;
            } 
            // Round result. The winner's head uses sprite 12 + 15 * slot and the others 14 + 15 *
            // slot; the full panel draws only on stateFrame 1.
            case 18: { 
                final int x0 = (canvasWidth - 208) / 2, y0 = ((gapY + 32) - (isLowRes ? 12 : 0));
                if (stateFrame == 1) { 
                    drawScaledRect(x0, y0, 208, 220);
                    drawSpriteScaled(canvasGraphics, wordImages, 11, (canvasWidth - getImageWidth(wordImages, 11)) / 2 + 8, y0 - 10 + 21);
                    drawText(canvasGraphics, gameTexts[19], x0 + 8, y0 - 10 + 84 + 2);

                    for (int i = 0; i < 3; ++i) {
                        drawText(canvasGraphics, gameTexts[15] + (i + 1), x0 + 8, y0 - 10 + 114 + 30 * i + 2);
                    }

                    for (int i = 0; i < 4; ++i) {
                        for (int j = 0; j < roundWins[i]; ++j) {
                            drawSpriteScaled(canvasGraphics, spriteSheet, 92, x0 + 104 + j * 18, y0 - 10 + 87 + 30 * i);
                        }
                    }
                    int x1 = getTextWidth(gameTexts[28] + ":");

                    drawText(canvasGraphics, gameTexts[28] + ":", x0 + 8, y0 - 10 + 204 + 2); 
                    drawCounter(canvasGraphics, x0 + 8 + x1 + 8 + 10, y0 - 10 + 204, winsNeeded, 1);

                    String winsLabel = winsNeeded == 1 ? gameTexts[26] : gameTexts[27];
                    if (winsLabel.length() > 5) {
                        winsLabel = winsLabel.substring(0, 4) + ".";
                    }
                    drawText(canvasGraphics, winsLabel, x0 + 8 + x1 + 8 + 10 + 4 + 12, y0 - 10 + 204 + 2);

                } else { 
                    // only the row of heads is redrawn
                    canvasGraphics.setClip(0, (y0 + 50 - 10) * 120 / 240, getWidth(), (y0 - 10 + 80 + 2 - y0 - 50 + 10) * 120 / 240);
                    drawScaledRect(x0, y0, 208, 220);
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
                for (int i = 0; i < 4; ++i) {
                    if (roundWinner == i) {
                        drawSprite(canvasGraphics, spriteSheet, 12 + 15 * i + ((stateCounter & 4) >> 2), x0 + 50 + i * 30, y0 - 10 + 50);
                    } else {
                        drawSprite(canvasGraphics, spriteSheet, 14 + 15 * i + ((stateCounter & 4) >> 2), x0 + 50 + i * 30, y0 - 10 + 50);
                    }
                }
                ++stateCounter;

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    // The match ends when the winner's counter equals winsNeeded (1, 3 or 5).
                    // Otherwise the next round starts at state 12 with the counters kept.
                    if (roundWins[roundWinner] == winsNeeded) { 
                      
                              setScreen(19); 
                
                        break;
                    }
                    setScreen(12); 
                }
                break;
            } 
            // Match winner screen. The panel is fully redrawn on frames 0, 1 and 16 of each
            // 30-frame cycle, with the caption text in the first half and wordImages[9] in the
            // second; between them only the middle band is refreshed.
            case 19: { 
                int x0 = (canvasWidth - 208) / 2,
                        y0 = ((gapY + 32) - (isLowRes ? 12 : 0));
                if (stateFrame % 30 == 1 || stateFrame % 30 == 0 || stateFrame % 30 == 16) { 

                    drawScaledRect(x0, y0, 208, 220);
                    y0 += 4;

                    if (roundWinner == 0) { 
                        drawSpriteScaled(canvasGraphics, wordImages, 12, (canvasWidth - getImageWidth(wordImages, 12)) / 2, y0 - 10 + 24);

                        if (stateFrame % 30 <= 15) {
                            drawText(canvasGraphics, gameTexts[19], (canvasWidth - getTextWidth(gameTexts[19])) / 2, y0 - 10 + 192);
                        }
                    } else {
                        drawSpriteScaled(canvasGraphics, wordImages, 4, (canvasWidth - getImageWidth(wordImages, 4)) / 2, y0 - 10 + 22);

                        if (stateFrame % 30 <= 15) {
                            int x0_temp = getTextWidth(gameTexts[15]) + 10; 
                            drawText(canvasGraphics, gameTexts[15], (canvasWidth - x0_temp) / 2 - 2, y0 - 10 + 192 + 4);
                            // The counter shows the winning slot number, 1 to 3.
                            drawCounter(canvasGraphics, (canvasWidth + x0_temp) / 2, y0 - 10 + 192 + 2, roundWinner, 1);
                        }
                    }
      
                    if (stateFrame % 30 > 15) {
                        drawSpriteScaled(canvasGraphics, wordImages, 9, (canvasWidth - getImageWidth(wordImages, 9)) / 2, y0 - 10 + 192);
                    }
      
                } else {
                    canvasGraphics.setClip(0, (y0 + 48) * 120 / 240, getWidth(), (y0 + 180 - y0 - 48) * 120 / 240);
                    drawScaledRect(x0, y0, 208, 220);
                    y0 += 4;
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
                 
                // the winner shakes by a pixel each frame
                drawSpriteScaled(canvasGraphics, backgroundImages, 0, (canvasWidth - getImageWidth(backgroundImages, 0)) / 2 + random.nextInt() % 2, y0 - 10 + 60 + random.nextInt() % 2);

                ++stateCounter;
       
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    setScreen(7); 
                    
                }
                break;
            } 
            case 20: { 
	                // Level intro: shows the level number, builds the level, and holds for at
	                // least 2.4 s before falling into state 21.
	                final int lastLevelW = getTextWidth(gameTexts[44]) + 8;
	                final int prepareW = getTextWidth(gameTexts[8]);
	                int totalW = lastLevelW + 20 + 8 + prepareW; 
	                // totalW is the label, 8, 20 and 8 px of spacing, and the second text, so all
	                // three are centred together. The counter shows storyLevel+1, so levels count
	                // from 1.
	                final int textY = (displayHeight - lineOffset - 30) / 2;
	
	                canvasGraphics.setColor(0);
	                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight );
	
	                drawText(canvasGraphics, gameTexts[44], (canvasWidth - totalW) / 2, textY + 2);
	                drawCounter(canvasGraphics, (canvasWidth - totalW) / 2 + 20 + lastLevelW, textY, storyLevel
	                        + 1, 2);
	                drawText(canvasGraphics, gameTexts[8], (canvasWidth - totalW) / 2 + 20 + 8 + lastLevelW, textY + 2);
	                updateFrame();

	                // Frees memory and stops the music before resetLevel loads the arena
	                // background.
	                System.gc();
	                stopPlayers(2);
	                playSound(2, 10);
	                stateStartTime = System.currentTimeMillis();
	
	                // The level is built while the intro is on screen, so its loading time counts
	                // toward the 2.4 s.
	                resetLevel(); 
	
	                // The wait sleeps in 100 ms steps and nothing interrupts it.
	                while (System.currentTimeMillis() < stateStartTime + 2400) {
	                    Thread.sleep(100);
	                }
               
                    setScreen(21);
                // no break: the first tick of play runs at once
            }
            // One level tick. The hero moves, with bombs, blasts and pickups updated inside
            // movePlayer; then enemies move and collisions are checked, and the item and exit
            // appear once their bricks are gone.
            case 21: { 
                if (pauseState == 100) {
                    return;
                }
                checkSongEnded();
                movePlayer(0, heldKeys);
                
                moveEnemies();
                checkEnemies();
               
                // An item drops under player 0 only while itemTaken is 0 and the base cell is empty.
                if (itemKind[0] != 0 && itemTaken == 0 && baseTiles[itemY[0] * 13 + itemX[0]] == 0) {
                   
                        boardTiles[itemY[0] * 13 + itemX[0]] = 64 + itemKind[0];
                        baseTiles[itemY[0] * 13 + itemX[0]] = 64 + itemKind[0];
               
                }
                
                // The exit is revealed when its brick has burned away: base cell 0 becomes 2 in
                // both arrays.
                if (baseTiles[exitRow * 13 + exitCol] == 0) {
                    boardTiles[exitRow * 13 + exitCol] = 2;
                    baseTiles[exitRow * 13 + exitCol] = 2;
                }
                paintBoard(); 
                drawScene();
                
                if (blinkPhase > 0) {
                    --blinkPhase;
                }
                // Running out of time starts the death state.
                if (--timeLeft < 0) { 
                    setScreen(28); 
                }
                if ((keyState & 0x400000) != 0 || wasInterrupted) { 
                    
                        setScreen(22); 
  
                }
                if (cheatOneDone) { 
                    resetCheatOne();
                    enemiesHarmless = !enemiesHarmless;
                }

                if (cheatTwoDone) { 
                    resetCheatTwo();
                    setScreen(23); 
                }

                // Setting 29 makes state 23 raise storyLevel to 30, which leads to the final
                // screen.
                if (cheatThreeDone) { 
                    resetCheatThree();
                    storyLevel = 30 - 1;
                    setScreen(23); 
                }

                break;
            }
            // Pause menu over the current screen. Row 0 resumes returnState and row 1 quits to the
            // title; the panel's y is 74 + clipLimit scaled by 10/9.
            case 22: { 
                final int aboutY = (74 + clipLimit) * 10 / 9;
                
                String[] items = {gameTexts[9], gameTexts[21]};
     
                drawScaledRect((canvasWidth - 222) / 2, aboutY, 222, 128);
         
                for (int i = 0; i < items.length; ++i) {
                	drawText(canvasGraphics, items[i], (canvasWidth - getTextWidth(items[i])) / 2, aboutY + 40 + 40 * i);
                }
                
                drawCursor(canvasGraphics, (canvasWidth - getTextWidth(items[stateCounter])) / 2 - 30, aboutY + 40 + 40 * stateCounter);

                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --stateCounter;
                        if (stateCounter < 0) {
                            stateCounter = 1;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++stateCounter;
                        if (stateCounter > 1) {
                            stateCounter = 0;
                        }
                    }
                    playSound(2, 4);
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    pauseFor(1000);
                    if (stateCounter == 0) {
                        restart(); 
                    } else {
                        
                        // saveHighScore runs only when returnState is 21 and score is above highScore.
                        if (returnState == 21 && score > highScore) {
                            saveHighScore();
                           
                        }
                       
                        setScreen(3); 
                        stateFrame = 0;
                    }

                }

                break;
            } 
            // Level cleared. wordImages[13] draws once, then the screen waits before going on.
            case 23: { 
                    if (stateFrame == 1) {
                        drawSpriteScaled(canvasGraphics, wordImages, 13, (canvasWidth - getImageWidth(wordImages, 13)) / 2, 80 + 20 + clipLimit);
                    }
                    ++stateCounter;
                    // Waits 101 ticks with sound on, or 65 without, before going on.
                    if (soundMode != 0 ? stateCounter > 5 * 20 : stateCounter > 64) {
                        ++storyLevel;
                        itemTaken = 0;
                        // This is the time bonus. Example: timeLeft 713 gives 713/14 = 50, so 500
                        // points; the remainder is dropped.
                        score += timeLeft / 14 * 10;
                        if (storyLevel == 30) {
                            setScreen(24);
                            playSound(2, 1);

                            backgroundImages[0] = null;
                            System.gc();
                            // The end screen draws spriteSheet frame 146 + roundWinner as its
                            // large image.
                            backgroundImages[0] = spriteSheet[146 + roundWinner];


                        } else {

                            // The finished board becomes the base of the next level. Progress goes
                            // to slots 4 to 8 so state 32 can resume it. Slot 6 holds storyLevel,
                            // and state 3 treats 30 there as a finished game.
                            System.arraycopy(boardTiles, 0, baseTiles, 0, 143);


                            openStore();
                            saveInt(4, blastRange[0]);
                            saveInt(5, bombCountMax[0]);
                            saveInt(6, storyLevel);
                            saveInt(7, abilityFlags[0]);
                            saveInt(8, lives);
                            closeStore();

                            setScreen(20); 
                        }
                    }

                break;
            } 
            // Final screen after level 30, with high score and score in 7 digits and a bobbing
            // caption. Select saves a better score and returns to the title.
            case 24: { 
                if (stateFrame == 1) {
                    fillRectColor(canvasGraphics, 0, 0, screenWidth, canvasHeight);
                    canvasGraphics.setColor(255, 255, 255);
                    final int y0 = 150 + gapY;
                    final int w0 = getImageWidth(wordImages, 5) + 90;
                    drawSpriteScaled(canvasGraphics, wordImages, 5, (canvasWidth - w0) / 2, y0);
                    drawCounter(canvasGraphics, (canvasWidth - w0) / 2 + w0, y0, highScore, 7);
                    drawSpriteScaled(canvasGraphics, wordImages, 7, (canvasWidth - w0) / 2, y0 + 30);
                    drawCounter(canvasGraphics, (canvasWidth - w0) / 2 + w0, y0 + 30, score, 7);
                } else {
                    // After the first frame only the top 61 pixel rows are cleared, under the
                    // large image.
                    fillRectColor(canvasGraphics, 0, 0, screenWidth, 61);
                }
   
                drawSpriteScaled(canvasGraphics, backgroundImages, 0, (canvasWidth - getImageWidth(backgroundImages, 0)) / 2, 10 + gapY / 2);
 
                // This is a 16-step triangle wave from -4 to 4 px. stateCounter 20 gives index 20 &
                // 15 = 4, so -4.
                final int[] level = {0, -1, -2, -3, -4, -3, -2, -1,
                    0, 1, 2, 3, 4, 3, 2, 1};
                drawSpriteScaled(canvasGraphics, wordImages, 3, (canvasWidth - getImageWidth(wordImages, 3)) / 2, 84 + level[stateCounter & 15] + gapY / 2);
 
                ++stateCounter;
 
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    if (score > highScore) {
                        saveHighScore();
                    }
    
                    setScreen(3); 
                
                }
                break;
            } 
            // Death state. The board keeps running for slot 0 and the enemies while the dying
            // sprite plays.
            case 28: { 
                movePlayer(0, heldKeys);
                moveEnemies();
                paintBoard();
                drawScene();
                ++stateCounter;
                // The death animation plays for 32 ticks, then one of the lives is spent. Below 0
                // the game is over, and slot 6 is cleared so nothing can be resumed.
                if (stateCounter == 4 * 8) { 
                    --lives;
                    abilityFlags[0] = 0;
                    if (lives < 0) {
                        openStore();
                        saveInt(6, 0);
                        closeStore();
                        setScreen(29); 

                    } else {
                        setScreen(20);  
                    }
                }
                // The extra 50 ms per tick slows the death animation.
                Thread.sleep(50);
                if (wasInterrupted) {

                        setScreen(22); 

                }
                break;
            }
            // Saves a better score and moves at once to the game-over menu.
            case 29: { 
                if (score > highScore) {
                    saveHighScore();
                }
    
                setScreen(30); 
                
                break;
            }
            // Game-over menu with two rows: 0 retries, 1 returns to the title. Any direction key
            // toggles the row.
            case 30: { 
                String [] items = {gameTexts[9], gameTexts[21]};

                if (stateFrame == 1) {
                    fillRectColor(canvasGraphics, 0, 0, screenWidth, canvasHeight);
                    drawSpriteScaled(canvasGraphics, wordImages, 4, (canvasWidth - getImageWidth(wordImages, 4)) / 2, 30 + gapY);
                    drawSpriteScaled(canvasGraphics, wordImages, 5, (canvasWidth - getImageWidth(wordImages, 5)) / 2, 90 + gapY);

                    drawCounter(canvasGraphics, (canvasWidth + 70) / 2, 120 + gapY, score, 7);

                    for (int i = 0; i < items.length; ++i) {
                        drawText(canvasGraphics, items[i], (canvasWidth - getTextWidth(items[i])) / 2, 174 + gapY + 30 * i);
                    }
                }
                drawCursor(canvasGraphics, (canvasWidth - getTextWidth(items[stateCounter])) / 2 - 30, 174 + gapY + 30 * stateCounter);
                canvasGraphics.setColor(255, 255, 255);
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
    
                    stateCounter = stateCounter == 0 ? 1 : 0;
                    playSound(2, 4);
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    pauseFor(1000);
                    if (stateCounter == 0) {
                        // Retry keeps storyLevel, blastRange[0] and bombCountMax[0], so play
                        // restarts at the current level.
                        lives = 2;
                        score = 0;
  
                        abilityFlags[0] = 0;
                        speed[0] = 6;
    
                        setScreen(20); 
   
                    } else {
                        if (score > highScore) {
                            saveHighScore();
    
                        }
                    
                        setScreen(3); 
                    }

                }

                // The extra 100 ms per tick slows this menu.
                Thread.sleep(100);
                break;
            } 
            // Shown when a resumable level exists. Row 0 starts over, row 1 continues, and row 2
            // opens the battle setup.
            case 32: { 
                drawMainMenu(canvasGraphics);

                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --stateCounter;
                        if (stateCounter < 0) {
                            stateCounter = 1;
                        }
                        // "continue" is skipped when there is no level to resume
                        if (stateCounter == 1 && (savedLevel == 0 || savedLevel == 30)) {
                            --stateCounter;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++stateCounter;
                        if (stateCounter > 1) {
                            stateCounter = 0;
                        }
                        if (stateCounter == 1 && (savedLevel == 0 || savedLevel == 30)) {
                            ++stateCounter;
                        }
                    }
                    playSound(2, 4);
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    if (stateCounter == 0 || stateCounter == 1) { 
                        demoMode = false;
                        if (stateCounter == 0) { 
                            lives = 2;
                            openStore();
                            saveInt(6, 0);
                            closeStore();
                        }

                        if (stateCounter == 1) {
                            openStore();
                            // Restores range, bomb count, level, abilities and lives from records
                            // 4 to 8.
                            blastRange[0] = loadInt(4);
                            bombCountMax[0] = loadInt(5);
                            storyLevel = loadInt(6);
                            abilityFlags[0] = loadInt(7);
                            lives = loadInt(8);
                            closeStore();
                        }
                        setScreen(20); 

                    }
                    if (stateCounter == 2) {
                        demoMode = false;
                        setControlTypes(0, 2, 2, 2);
                        setScreen(7); 
                    }

                }

                if ((keyState & 0x400000) != 0) { 
                    setScreen(3); 
                }
                break;
            }
            // Exit confirmation. Select runs startGame, which plays the exit sequence; back
            // returns to the title.
            case 98: {   
                drawExitConfirm();
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                	
                	startGame();
                }
                
                if ((keyState & 0x400000) != 0) { 
                    setScreen(3);
                }
                break;
            }
            case 99: {   
                // The exit runs 18 ticks with a 140 ms sleep each, at least 2.5 s. Music starts on
                // tick 1 only when soundMode is non-zero.
                if (++stateCounter >= 18) {
                    exitApp();
                    break;
                }
                
                if (stateCounter == 1 && soundMode != 0) {
                	playMusic(16, false);
                }
                
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                
                // A white-to-grey gradient over the bottom third of the screen, one band per pixel
                // row.
                fillGradientRect(canvasGraphics, 0, screenHeight * 2 / 3, screenWidth, screenHeight / 3 + 1,
                        255, 255, 255, 
                        150, 150, 180, screenHeight / 3);
                
                final int X = (screenWidth - 52) / 2;
                final int Y = (screenHeight - 118) / 2;

                final int[] sequence = new int[]{0, 1, 2, 1}; 
                // These are (dx, dy) pairs, one per step, with step = stateCounter % 4. Example:
                // stateCounter 6 gives step 2, image backgroundImages[3], drawn at (X-25, Y+34).
                final int[] translations = new int[]{
                    -14, 11, -19, 19, -25, 34, -19, 19
                };
                // X and Y are the top-left corner of
                // the 52 by 118 area centred above.
                canvasGraphics.drawImage(backgroundImages[1 + sequence[stateCounter % sequence.length]], 
                        X + translations[2 * (stateCounter % sequence.length)], 
                        Y + translations[2 * (stateCounter % sequence.length) + 1], Graphics.TOP | Graphics.LEFT);
                
                canvasGraphics.drawImage(backgroundImages[0], X, Y, Graphics.TOP | Graphics.LEFT);
                
                Thread.sleep(140);
                break;
            }
            default:
                break;
        } 
        // Every case that breaks, rather than returns, is shown here.
        updateFrame();
    }

    public final void restart() {
        // Clears all key bits so the key that resumed does not act on the restored screen.
        // setScreen then resets the screen's counters.
        resetKeys();
        setScreen(returnState);
    }

    /**
     * Called at the start of running the application.
     */
    public final void startGame() {
        // Loads the four images of the state 99 sequence from e.bin into backgroundImages and
        // enters state 99, which ends the application after 18 ticks.
        pauseFor(400);
        loadImages(backgroundImages, "/e.bin", false);
        setScreen(99);
    }

    public final void drawNumber(Graphics g, int x, int y, int n, int p) {
        drawCounter(g, x, y, n, p);
    }

    // Draws the p lowest digits of n right-aligned, ending at x.
    public final void drawCounter(Graphics g, int x, int y, int n, int p) {
        for(int i = 0; i < p; ++i) {
            // Example: n 305 and p 3 draw 5 at x-10, 0 at x-20 and 3 at x-30. Digits beyond p are
            // dropped.
            x -= 10;
            drawSpriteScaled(g, spriteSheet, 76 + n % 10, x, y );
            n /= 10;
        }
    }

    public final void paintBoard() {

		// The canvas is cleared to a fixed colour only on frames where the HUD is drawn. On other
		// frames the board and its cells are painted over the last frame.
		if ( hasExtendedHud() ) {
			canvasGraphics.setColor(0,106,96);
			canvasGraphics.fillRect(0,0, screenWidth, canvasHeight);
		}

        drawSpriteScaled(canvasGraphics, backgroundImages, 0, 3 + boardLeft, 42 + clipLimit);

        // Only the inner 11 by 9 cells are drawn. Walls (512) and free cells match no branch, so
        // the board image shows through there.
        for (int i = 1; i < 10; ++i) {
            int i2 = i * 13;

            for (int j = 1; j < 12; ++j) {
                int c;

                // Uses the baseTiles snapshot, so the board shows the state copied at the start of
                // movePlayer.
                if ((c = baseTiles[i2 + j]) == 256)
                {
                	drawSpriteScaled(canvasGraphics, backgroundImages, 1, (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                } else if ((c & 0x80) != 0)
                {
                	// live bombs
                	for ( int b = 0; b < bombList.size(); b++) {
                		// The actor on this cell picks the sprite: the later frame when it is
                		// active. Actors on other cells draw nothing here.
                		Tile bomb = ((Tile) bombList.elementAt(b));
                		if ( bomb.power && (bomb.x/18) == j && (bomb.y/18) == i ) {
		                	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 65 + (c - 128), (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                		} else if ( (bomb.x/18) == j && (bomb.y/18) == i ) {
		                	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 62 + (c - 128), (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                		}
                	}
                } else if (c == 2) {
		                	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 111, (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                } else if ((c & 0x40) != 0)
                {
                    // Items (64 + k) draw sprite 99 + k, the same icons the HUD uses for the
                    // matching ability; kind 0 draws nothing. Burning items (96 + n) draw 113 + n
                    // / 4, stepping through four frames as n falls from 15.
                    if ((c & 0x20) == 0)
                    {
                    	if ( (c&0xf) != 0 ) {
                        	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 99 + (c&0xf)-1, (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                    	}
                    } else {
		            	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 112 + ((c&0xf) >> 2), (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                    }
                } else if ((c & 0x20) != 0)
                {
                	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 68 + (c & 7), (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                } else if (c > 256 && c < 512) {
                    drawSpriteScaled(canvasGraphics, backgroundImages, 1 + burnFrames[c & 7], (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                }
            }
        }
    }

	public final void drawScaledRect(int x, int y, int w, int h) {
		// Takes virtual coordinates, halves them, fills a blue gradient with one band per pixel
		// row and draws a white border two pixels thick.
		int left = (x * 120) / 240;
		int top = (y * 120) / 240;
		int width = (w * 120) / 240;
		int height = (h * 120) / 240;
    	fillGradientRect(canvasGraphics, left, top, width, height, 140, 140, 200, 0, 0, 255, height);
    	canvasGraphics.setColor(255,255,255);
    	canvasGraphics.drawRect(left, top, width, height);
    	canvasGraphics.drawRect(left+1, top+1, width-2, height-2);
	}

    /**
     * Fills a rectangle with a vertical gradient made of the given number of bands,
     * from colour (r1, g1, b1) to colour (r2, g2, b2).
     */
	public final void fillGradientRect(Graphics g, int x, int y, int width, int height, int r1, int g1, int b1, int r2, int g2, int b2, int bands) {
        // Rows left over from the integer division go to the first band. Example: height 10 with 3
        // bands gives bands of 4, 3 and 3 rows at y, y + 4 and y + 7.
        int bandHeight = height / bands;
        int extra = height - (bandHeight * bands);

        for (int band = 0; band < bands; band++) {
            // Band colours are linear in the band index, so the last band stops (bands - 1) /
            // bands of the way to the end colour.
            int r = r1 + (((r2 - r1) * band) / bands);
            int green = g1 + (((g2 - g1) * band) / bands);
            int b = b1 + (((b2 - b1) * band) / bands);

            if (r < 0) {
                r = 0;
            }
            if (green < 0) {
                green = 0;
            }
            if (b < 0) {
                b = 0;
            }
			g.setColor(r, green, b);
            if ( band == 0 ) {
                g.fillRect(x, y + (band * bandHeight), width, bandHeight + extra);
            } else {
                g.fillRect(x, y + (band * bandHeight) + extra, width, bandHeight);
            }
        }
	}

    public final void setControlTypes(int x, int y, int width, int height) {
        if (controlTypes == null) {
            controlTypes = new int[4];
        }
        // The four arguments go to slots 0 to 3 in order.
        controlTypes[0] = x;
        controlTypes[1] = y;
        controlTypes[2] = width;
        controlTypes[3] = height;
    }

    public final void movePlayer( int player, int keys ) throws Exception {

	    /////////////////////////////////////////////////
	    // Count down the timed cells

	    for ( int i = 0; i < 143; i++ ) {
	    	// Burning bricks (256 + n, n 1 to 7) lose 1 from n per call and become free cells when
	    	// n reaches 0; a plain brick (n 0) is skipped. Example: 263 becomes 262 on the next
	    	// call and 0 on the seventh. This board-wide work runs once per movePlayer call.
	    	if ( (boardTiles[i]&0x100) != 0 ) {
	    		int c = boardTiles[i]&0xf;
	    		if ( c != 0 ) {
			    	c--;
			    	if ( c == 0 ) {
			    		boardTiles[i] = 0;
			    	} else {
			    		boardTiles[i] = 256 + c;
			    	}
	    		}
	    	}
	    }

        // Remote detonation uses star, pound or the left soft key from heldKeys, whatever slot is
        // passed, and only while that slot is alive in a play state.
        if ( alive[player] && ( gameState == 21 || gameState == 14 ) && 
            ( (heldKeys & 0x400) != 0 || (heldKeys & 0x800) != 0 || (heldKeys & 0x200000) != 0 )) {
	    	detonateRemoteBomb();
	    }

	    updateMovers();

	    /////////////////////////////////////////////////
	    // Work on a copy of the current map

	    System.arraycopy( boardTiles, 0, baseTiles, 0, 143 );

	    // This must follow the copy. spreadBlasts writes bombs and blast pieces into baseTiles
	    // only, so they are rebuilt from bombList every tick, while bricks and items hit by a
	    // blast change in boardTiles.
	    spreadBlasts();

	    /////////////////////////////////////////////////
	    // Forget the last placed bomb once the player has left its tile

	    if ( (( posX[player] + 9 ) / 18) != ( lastBombX[player] / 18) ||
	    	 (( posY[player] + 9 ) / 18) != ( lastBombY[player] / 18) ) {
	    	lastBombX[player] = lastBombY[player] = -1;
	    }

	    /////////////////////////////////////////////////

	    if ( alive[player] && ( gameState == 21 || gameState == 14 ) ) {
		    // left
		    if ( (keys & 0x10 ) != 0 || (keys & 0x10000 ) != 0 ) {
				// Probes the two cells 10 units left of the centre, 4 units above and below it, so
				// a slot slightly off a row can still slide round a corner.
				facing[player] = 1;

				// increment frame number
				heroFrame[player]++;
				heroFrame[player] &= 3;

				int upleftc    = baseTiles[(( posY[player] + 9 - 4) / 18) * 13 +
									  (( posX[player] + 9 - 10 ) / 18)];
				int downleftc  = baseTiles[(( posY[player] + 9 + 4) / 18) * 13 +
									  (( posX[player] + 9 - 10 ) / 18)];
				boolean upleft   = false;
				boolean downleft = false;

				// With ability 8, stepping off its own last bomb cell toward a bomb starts that
				// bomb sliding in the facing direction. kickBomb only moves a bomb at exactly that
				// cell centre.
				boolean skull = ( (abilityFlags[player]&8) != 0 ) && 
								( (lastBombX[player]/18) != (posX[player]/18) || (lastBombY[player]/18) != (posY[player]/18) );

				if ( skull ) {
					// Start a mover at the cell ahead of the player
					if ( upleftc < 256 ) upleft = true; if ( downleftc < 256 ) downleft = true;
					kickBomb(( ( posX[player] + 9 - 10 ) / 18) * 18 + 9, 
									  ( (posY[player] + 9 ) / 18 ) * 18 + 9, facing[player]);
				}

				// Ability 2 treats cells below 256, which includes bombs, as open.
				if ( (abilityFlags[player]&2) != 0 ) {
					if ( upleftc < 256 ) upleft = true; if ( downleftc < 256 ) downleft = true;
				}

				// Ability 4 treats everything below 512 except bombs as open, which includes plain
				// and burning bricks.
				if ( (abilityFlags[player]&4) != 0 ) {
					if ( upleftc < 512 && (upleftc&0x80) == 0 ) upleft = true; 
					if ( downleftc < 512 && (downleftc&0x80) == 0 ) downleft =true; 
				}

				// Cells below 128 are always open: free cells, the exit, blast pieces and items.
				if ( upleftc < 128 ) upleft = true; if ( downleftc < 128 ) downleft = true;

                // If the slot is between cells and the cell its centre would enter is the one
                // holding its own last bomb, both probes count as open, so it can walk off the
                // bomb.
                if ((posX[player] % 18) != 0 &&
                        ((posX[player]-speed[player]+9) / 18) == (lastBombX[player] / 18) &&
                        (posY[player]+9) / 18 == lastBombY[player] / 18) {
                    upleft = downleft = true;
                }

				// Both probes open: move and snap to the row. Only one open: move and snap toward
				// that row, which eases the slot round the corner. Example: posY 26 with only the
				// upper probe open and speed 6 snaps posY to (26 + 9 - 6) / 18 * 18 = 18.
				if ( (upleft?1:0) + (downleft?1:0) == 2 ) {
			    	posX[player] -= speed[player];
					posY[player] = ((posY[player]+9)/18)*18;
				} else if ( upleft && downleft == false ) {
			    	posX[player] -= speed[player];
					posY[player] = ((posY[player]+9-speed[player])/18)*18;
				} else if ( upleft == false && downleft ) {
			    	posX[player] -= speed[player];
					posY[player] = ((posY[player]+9+speed[player])/18)*18;
				}

				// After moving, the cell under the left edge on the centre row is checked. A wall
				// always pushes the slot back to the nearest column, a brick unless ability 4, and
				// a bomb unless ability 2.
				int c = baseTiles[(( posY[player] + 9 ) / 18) * 13 + ( posX[player] / 18 )];
				if ( c == 512 ) {
					posX[player] = ((posX[player]+9)/18)*18;
				} else if ( c == 256 ) {
					if ( (abilityFlags[player]&4) == 0 ) posX[player] = ((posX[player]+9)/18)*18;
				} else if ( (c&0x80) != 0 ) {
					if ( (abilityFlags[player]&2) == 0 ) posX[player] = ((posX[player]+9)/18)*18;
				}
		    }

		    // right
		    if ( (keys & 0x40) != 0 || (keys & 0x40000) != 0 ) {
				// Mirror of the left case, with probes 10 units right of the centre.
				facing[player] = 3;

				// increment frame number
				heroFrame[player]++;
				heroFrame[player] &= 3;

				int uprightc   = baseTiles[(( posY[player] + 9 - 4) / 18) * 13 +
									  (( posX[player] + 9 + 10 ) / 18)];
				int downrightc = baseTiles[(( posY[player] + 9 + 4) / 18) * 13 +
									  (( posX[player] + 9 + 10 ) / 18)];
				boolean upright   = false;
				boolean downright = false;

				boolean skull = ( (abilityFlags[player]&8) != 0 ) && 
								  ( (lastBombX[player]/18) != (posX[player]/18) || (lastBombY[player]/18) != (posY[player]/18) );

				if ( skull ) {
					// Start a mover at the cell ahead of the player
					if ( uprightc < 256 ) upright = true; if ( downrightc < 256 ) downright = true;
					kickBomb(( ( posX[player] + 9 + 10 ) / 18) * 18 + 9, 
									  ( (posY[player] + 9 ) / 18 ) * 18 + 9, facing[player]);
				}

				if ( (abilityFlags[player]&2) != 0 ) {
					if ( uprightc < 256 ) upright = true; if ( downrightc < 256 ) downright = true;
				}

				if ( (abilityFlags[player]&4) != 0 ) {
					if ( uprightc < 512 && (uprightc&0x80) == 0 ) upright = true; 
					if ( downrightc < 512 && (downrightc&0x80) == 0 ) downright =true; 
				}

				if ( uprightc < 128 ) upright = true; if ( downrightc < 128 ) downright = true;

                if ((posX[player] % 18) != 0 &&
                        ((posX[player]+speed[player]+9) / 18) == (lastBombX[player] / 18) &&
                        (posY[player]+9) / 18 == lastBombY[player] / 18) {
                    upright = downright = true;
                }

				if ( (upright?1:0) + (downright?1:0) == 2 ) {
			    	posX[player] += speed[player];
					posY[player] = ((posY[player]+9)/18)*18;
				} else if ( upright && downright == false ) {
			    	posX[player] += speed[player];
					posY[player] = ((posY[player]+9-speed[player])/18)*18;
				} else if ( upright == false && downright ) {
			    	posX[player] += speed[player];
					posY[player] = ((posY[player]+9+speed[player])/18)*18;
				}

				// The right edge uses (posX + 18) / 18, the cell just past the slot. Blocked
				// positions are floored to the column instead of rounded.
				int c = baseTiles[(( posY[player] + 9 ) / 18) * 13 + (( posX[player] + 18 ) / 18)];
				if ( c == 512 ) {
					posX[player] = (posX[player] / 18)*18;
				} else if ( c == 256 ) {
					if ( (abilityFlags[player]&4) == 0 ) posX[player] = (posX[player] / 18)*18;
				} else if ( (c&0x80) != 0 ) {
					if ( (abilityFlags[player]&2) == 0 ) posX[player] = (posX[player] / 18)*18;
				}
		    }

		    // up
		    if ( (keys & 4) != 0 || (keys & 0x20000) != 0 ) {
				// Same rules on the vertical axis, with probes 10 units above the centre and 4
				// units either side of it.
				facing[player] = 0;

				// increment frame number
				heroFrame[player]++;
				heroFrame[player] &= 3;

				int upleftc    = baseTiles[(( posY[player] + 9 - 10) / 18) * 13 +
									  (( posX[player] + 9 - 4) / 18)];
				int uprightc   = baseTiles[(( posY[player] + 9 - 10) / 18) * 13 +
									  (( posX[player] + 9 + 4) / 18)];
				boolean upleft   = false;
				boolean upright  = false;

				boolean skull = ( (abilityFlags[player]&8) != 0 ) && ( (lastBombX[player]/18) != (posX[player]/18) || (lastBombY[player]/18) != (posY[player]/18) );

				if ( skull ) {
					// Start a mover at the cell ahead of the player
					if ( upleftc < 256 ) upleft = true; if ( uprightc < 256 ) upright = true;
					kickBomb(((posX[player] + 9) / 18) * 18 + 9, 
									  ((posY[player] + 9 - 10) / 18 ) * 18 + 9, facing[player]);
				}

				if ( (abilityFlags[player]&2) != 0 ) {
					if ( upleftc < 256 ) upleft = true; if ( uprightc < 256 ) upright = true;
				}

				if ( (abilityFlags[player]&4) != 0 ) {
					if ( upleftc < 512 && (upleftc&0x80) == 0 ) upleft = true; 
					if ( uprightc < 512 && (uprightc&0x80) == 0 ) upright = true; 
				}

				if ( upleftc < 128 ) upleft = true; if ( uprightc < 128 ) upright = true;

                if ((posY[player] % 18) != 0 &&
                        ((posX[player]+9) / 18) == (lastBombX[player] / 18) &&
                        (posY[player]-speed[player]+9) / 18 == lastBombY[player] / 18) {
                    upleft = upright = true;
                }

				if ( (upleft?1:0) + (upright?1:0) == 2 ) {
			    	posX[player] = ((posX[player]+9)/18)*18;
					posY[player] -= speed[player];
				} else if ( upleft && upright == false ) {
			    	posX[player] = ((posX[player]+9-speed[player])/18)*18;
					posY[player] -= speed[player];
				} else if ( upleft == false && upright ) {
			    	posX[player] = ((posX[player]+9+speed[player])/18)*18;
					posY[player] -= speed[player];
				}

				int c = baseTiles[( posY[player] / 18) * 13 + (( posX[player] + 9 ) / 18)];
				if ( c == 512 ) {
					posY[player] = ((posY[player]+9)/18)*18;
				} else if ( c == 256 ) {
					if ( (abilityFlags[player]&4) == 0 ) posY[player] = ((posY[player]+9)/18)*18;
				} else if ( (c&0x80) != 0 ) {
					if ( (abilityFlags[player]&2) == 0 ) posY[player] = ((posY[player]+9)/18)*18;
				}
		    }

		    // down
		    if ( (keys & 0x100) != 0 || (keys & 0x80000) != 0 ) {
				// Mirror of the up case. The final check uses (posY + 18) / 18, the cell just
				// below the slot.
				facing[player] = 2;

				// increment frame number
				heroFrame[player]++;
				heroFrame[player] &= 3;

				int downleftc  = baseTiles[(( posY[player] + 9 + 10) / 18) * 13 +
									  (( posX[player] + 9 - 4) / 18)];
				int downrightc = baseTiles[(( posY[player] + 9 + 10) / 18) * 13 +
									  (( posX[player] + 9 + 4) / 18)];
				boolean downleft   = false;
				boolean downright  = false;

				boolean skull = ( (abilityFlags[player]&8) != 0 ) && ( (lastBombX[player]/18) != (posX[player]/18) || (lastBombY[player]/18) != (posY[player]/18) );

				if ( skull ) {
					// Start a mover at the cell ahead of the player
					if ( downleftc < 256 ) downleft = true; if ( downrightc < 256 ) downright =true;
					kickBomb(( ( posX[player] + 9 ) / 18 ) * 18 + 9, 
									  ( (posY[player] + 9 + 10) / 18 ) * 18 + 9, facing[player]);
				}

				if ( (abilityFlags[player]&2) != 0 ) {
					if ( downleftc < 256 ) downleft = true; if ( downrightc < 256 ) downright =true;
				}

				if ( (abilityFlags[player]&4) != 0 ) {
					if ( downleftc < 512 && (downleftc&0x80) == 0 ) downleft = true; 
					if ( downrightc < 512 && (downrightc&0x80) == 0 ) downright =true; 
				}

				if ( downleftc < 128 ) downleft = true; if ( downrightc < 128 ) downright =true;

                if ((posY[player] % 18) != 0 &&
                        ((posX[player]+9) / 18) == (lastBombX[player] / 18) &&
                        (posY[player]+speed[player]+9) / 18 == lastBombY[player] / 18) {
                    downleft = downright = true;
                }

				if ( (downleft?1:0) + (downright?1:0) == 2 ) {
			    	posX[player] = ((posX[player]+9)/18)*18;
					posY[player] += speed[player];
				} else if ( downleft && downright == false ) {
			    	posX[player] = ((posX[player]+9-speed[player])/18)*18;
					posY[player] += speed[player];
				} else if ( downleft == false && downright ) {
			    	posX[player] = ((posX[player]+9+speed[player])/18)*18;
					posY[player] += speed[player];
				}

				int c = baseTiles[((posY[player]+18) / 18) * 13 + ((posX[player]+9) / 18)];
				if ( c == 512 ) {
					posY[player] = (posY[player] / 18)*18;
				} else if ( c == 256 ) {
					if ( (abilityFlags[player]&4) == 0 ) posY[player] = (posY[player] / 18)*18;
				} else if ( (c&0x80) != 0 ) {
					if ( (abilityFlags[player]&2) == 0 ) posY[player] = (posY[player] / 18)*18;
				}
		    }

		    // place a bomb
		    if ( ( disease[player] != 2 ) && ( ( disease[player] == 3 ) || (heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 ) && bombsPlaced[player] < bombCountMax[player] ) {
				// The bomb goes on the cell under the slot's centre, snapped to that cell's centre
				// pixel, and only if the cell holds no value of 128 or more.
				lastBombX[player] = posX[player] + 9;
				lastBombY[player] = posY[player] + 9;
				if ( baseTiles[(lastBombY[player] / 18)*13 + (lastBombX[player] / 18)] < 128 ) {
					lastBombX[player] = (lastBombX[player] / 18)*18 + 9;
					lastBombY[player] = (lastBombY[player] / 18)*18 + 9;

	                // Disease 1 limits the range to 1. The fourth argument passes ability bit 1,
	                // and the owner is the slot.
	                Tile ab1 = new Tile(lastBombX[player], lastBombY[player], (disease[player]==1)?1:blastRange[player], (abilityFlags[player]&1) == 1, player);
					// With bit 0x10, the new bomb starts active with range 8 only when this player
					// owns no other active actor.
					if ( (abilityFlags[player]&0x10) != 0 ) {
						if ( bombList.isEmpty() ) {
							ab1.power = true;
							ab1.range = 8;
						} else {
							boolean sk = false;
							for ( int i = 0; i < bombList.size(); ++i ) {
								Tile a = (Tile) bombList.elementAt(i);
								if ( a.power ) {
									if ( a.owner == player ) {
										sk = true;
									}
								}
							}

							if ( !sk ) {
								ab1.power = true;
								ab1.range = 8;
							}
						}
					}

					bombList.addElement(ab1);
					++bombsPlaced[player];

					// A bomb dropped on a blast cell is set to go off on the next updateMovers.
					if ( (baseTiles[ (lastBombY[player] / 18)*13 + (lastBombX[player] / 18) ] & 0x20) != 0 ) {
						detonateAt( lastBombX[player] / 18, lastBombY[player] / 18 );
					}
	            }
		    }
		}

		// Pickups and deaths are checked for every live slot, not only the one passed in.
		for (int i = 0; i < 4; i++) {
		    if (!alive[i]) {
		        continue;
		    }

		    int px = (posX[i] + 9)/18;
		    int py = (posY[i] + 9)/18;
		    int c = baseTiles[px + py*13];

	        // An item cell (0x40 without 0x20, so burning items are skipped) applies its kind to
	        // the slot standing on it.
	        if ( (c & 0x40) != 0 && (c & 0x20) == 0 ) {
		        switch ( c & 0xf )
		        {
		            case 1:
		                if ( blastRange[i] < 8 ) {
		                	blastRange[i]++;
			            }
		                break;

		            case 2:
		            	if ( bombCountMax[i] < 9 ) {
		            	bombCountMax[i]++;
			            }
		                break;

		            case 3:
		                abilityFlags[i] |= 0x01;
		                break;

		            case 4:
		                // Lives are shared: kind 4 raises the one counter whichever slot takes it.
		                lives++;
		                break;

		            case 5:
		                abilityFlags[i] |= 0x04;
		                break;

		            case 6:
		                abilityFlags[i] |= 0x02;
		                break;

		            case 7:
		                blastRange[i] = 8;
		                break;

		            case 8:
		                abilityFlags[i] |= 0x10;
		                break;

		            case 9:
		                abilityFlags[i] |= 0x08;
		                break;

		            case 10:
		                // Kind 10 sets the shared blinkPhase, which protects and blinks only slot
		                // 0.
		                blinkPhase = 150;
		                break;

		            case 11:
		                if ( speed[i] < 10 ) {
		                	speed[i]++;
			            }
		                break;

		            case 12:
		                diseaseTicks[i] = 300;
		                // randomBelow(5) + 1 gives disease 1 to 5, lasting 300 ticks.
		                disease[i] = randomBelow(5) + 1;
		                // The current speed is kept in healthySpeed before diseases 4 and 5 override
		                // it.
		                healthySpeed[i] = speed[i];
		                if ( disease[i] == 4 ) {
		                	speed[i] = 18;
		                }
		                if ( disease[i] == 5 ) {
		                	speed[i] = 3;
		                }
		                break;

		            default:
		                break;
		        }

		        // Matching hidden-item entries are zeroed, so the reveal loops never place this
		        // item again.
		        for ( int j = 0; j < hiddenItemCount; j++ ) {
		        	if ( itemX[j] == px && itemY[j] == py ) {
		        		itemKind[j] = 0;
		        	}
			    }

			    // remove the picked up item from the map
	    		boardTiles[py * 13 + px] = 0;
	    		baseTiles[py * 13 + px] = 0;
	            itemTaken = 1;
	            playSound(2,5);
		    } else if ( (c & 0x20) != 0 ) {
				if ( gameState == 14 ) {
	                alive[i] = false;
				} else if ( gameState == 21 && blinkPhase == 0 ) {
					setScreen(28);
				}
			}
		}
	}

    public final void updateMovers() {
        // Update the burning item cells (the board is 13 cells wide)
        for (int i = 0; i < hiddenItemCount; i++) {
            // Tiles with both 0x40 and 0x20 set count down in their low 4 bits, one per tick. At 0
            // the tile is cleared and that item's timer stops. Only item cells listed in
            // itemX/itemY are checked.
            if ((boardTiles[itemY[i] * 13 + itemX[i]] & 0x40) != 0 && (boardTiles[itemY[i] * 13 + itemX[i]] & 0x20) != 0) {
                boardTiles[itemY[i] * 13 + itemX[i]]--;
                if ((boardTiles[itemY[i] * 13 + itemX[i]] & 0xf) == 0) {
                    boardTiles[itemY[i] * 13 + itemX[i]] = 0;
                    itemKind[i] = 0;
                }
            }
        }

        if (bombList.isEmpty())
            return;

        // Update every bomb
        for (int i = bombList.size() - 1; i >= 0; i--) {
            Tile bomb = (Tile) bombList.elementAt(i);

            if (!bomb.exploding) {
                if (bomb.sliding) {
                    // A sliding bomb rebuilds baseTiles from boardTiles and marks every other bomb
                    // as a plain 128. It then collides with bombs but slides through blast pieces,
                    // which are below 64.
                    System.arraycopy(boardTiles, 0, baseTiles, 0, 143);

                    // Mark the other bombs as obstacles
                    for (int j = 0; j < bombList.size(); j++) {
                        Tile other = (Tile) bombList.elementAt(j);

                        int x = other.x / 18;
                        int y = other.y / 18;

                        if (i != j)
                            baseTiles[y * 13 + x] = 128;
                    }

                    // Move the bomb up
                    if (bomb.direction == 0) {
                        // Move the bomb another half cell
                        bomb.y -= 9;

                        int c = baseTiles[bomb.y / 18 * 13 + bomb.x / 18];

                        // On a collision
                        if (c == 128 || c == 2 || c >= 64 && c <= 512) {
                            bomb.y = bomb.y / 18 * 18 + 18 + 9;
                            bomb.sliding = false;
                            // Instant explosion
                            if (c == 128)
                                bomb.timer = 1;
                        }
                        // Move the bomb left
                    } else if (bomb.direction == 1) {
                        // Move the bomb another half cell
                        bomb.x -= 9;

                        int c = baseTiles[bomb.y / 18 * 13 + bomb.x / 18];

                        // On a collision
                        if (c == 128 || c == 2 || c >= 64 && c <= 512) {
                            bomb.x = bomb.x / 18 * 18 + 18 + 9;
                            bomb.sliding = false;
                            // Instant explosion
                            if (c == 128)
                                bomb.timer = 1;
                        }
                        // Move the bomb down
                    } else if (bomb.direction == 2) {
                        // Move the bomb another half cell
                        bomb.y += 9;

                        int c = baseTiles[bomb.y / 18 * 13 + bomb.x / 18];

                        // On a collision
                        if (c == 128 || c == 2 || c >= 64 && c <= 512) {
                            bomb.y = bomb.y / 18 * 18 - 18 + 9;
                            bomb.sliding = false;
                            // Instant explosion
                            if (c == 128)
                                bomb.timer = 1;
                        }
                        // Move the bomb right
                    } else if (bomb.direction == 3) {
                        // Move the bomb another half cell
                        bomb.x += 9;

                        int c = baseTiles[bomb.y / 18 * 13 + bomb.x / 18];

                        // On a collision
                        if (c == 128 || c == 2 || c >= 64 && c <= 512) {
                            bomb.x = bomb.x / 18 * 18 - 18 + 9;
                            bomb.sliding = false;
                            // Instant explosion
                            if (c == 128)
                                bomb.timer = 1;
                        }
                    }

                    // On direct contact with an enemy
                    if (bomb.sliding) {
                        // Only the 5 enemy slots are scanned. An enemy centre is its cell corner
                        // plus 9, and contact means within one cell on both axes. XOR 2 swaps 0
                        // with 2 and 1 with 3, the same up/left/down/right encoding as bomb.direction.
                        for (int j = 0; j < 5; j++) {
                            // Skip empty slots and dying (type 9) enemies
                            if (enemyType[j] != 0 && enemyType[j] != 9
                                    && Math.abs(bomb.x - (enemyPixelX[j] + 9)) <= 18
                                    && Math.abs(bomb.y - (enemyPixelY[j] + 9)) <= 18) {
                                // Centre the bomb on its cell
                                if (bomb.direction == 0 || bomb.direction == 2)
                                    bomb.y = bomb.y / 18 * 18 + 9;
                                if (bomb.direction == 1 || bomb.direction == 3)
                                    bomb.x = bomb.x / 18 * 18 + 9;

                                // Stop
                                bomb.sliding = false;

                                // Turn the enemy around
                                enemyDirection[j] ^= 2;
                            }
                        }
                    }
                }

                // Count down the bomb's fuse
                bomb.timer--;

                // Flagged bombs never go off from the countdown; their timer keeps falling. They
                // explode only through detonateRemoteBomb or detonateAt.
                if (!bomb.remote && bomb.timer == 0) {
                    // Mark the bomb as exploding
                    bomb.exploding = true;
                    // The owner's count drops as the blast starts, so the slot can place again
                    // during the 6-tick blast.
                    bombsPlaced[bomb.owner]--;
                    // timer is reused as the blast duration. After 6 more calls the else branch
                    // removes the bomb.
                    bomb.timer = 6;

                    playSound(2, 7);
                }
            } else {
                // Remove this bomb once its blast is over
                bomb.timer--;

                if (bomb.timer == 0)
                    bombList.removeElementAt(i);
            }
        }
    }

    public final void detonateRemoteBomb() {
        // Starts the earliest-placed unexploded remote-flagged bomb, whoever owns it, one per
        // call. Because the keys are read as held, another bomb goes off each tick while the key
        // stays down.
        if (bombList.isEmpty())
            return;

        // Explode the first remote bomb
        for (int i = 0; i < bombList.size(); i++) {
            Tile bomb = (Tile) bombList.elementAt(i);

            if (!bomb.exploding && bomb.remote) {
                bomb.remote = false;

                bomb.exploding = true;
                bombsPlaced[bomb.owner]--;

                bomb.timer = 6;

                playSound(2, 7);

                return;
            }
        }
    }

    private final void spreadBlasts() {
        if (bombList.isEmpty())
            return;

        // Mark the blast cells on the map
        for (int i = 0; i < bombList.size(); i++) {
            Tile bomb = (Tile) bombList.elementAt(i);

            int x = bomb.x / 18;
            int y = bomb.y / 18;

            if (bomb.exploding)
                baseTiles[y * 13 + x] = 32;
            else {
                // Unexploded bombs show frames 0, 1, 2, 1 over a 16-tick cycle of the timer's low
                // four bits: 0 to 3 give 0, 4 to 7 give 1, 8 to 11 give 2, 12 to 15 give 1.
                int[] dm = {0, 1, 2, 1};

                // Mark a bomb that has not exploded yet
                baseTiles[y * 13 + x] = 128 + dm[(bomb.timer & 0xf) >> 2];
            }
        }

        // Rays run for each exploding bomb. The last cell of a full-length ray gets an end piece
        // (1 up, 3 down, 4 left, 6 right) and the others a middle piece (2 vertical, 5
        // horizontal).
        for (int i = bombList.size() - 1; i >= 0; i--) {
            Tile bomb = (Tile) bombList.elementAt(i);

            if (!bomb.exploding) continue;

            int r = bomb.range;

            // The bomb's cell on the map
            int x = bomb.x / 18;
            int y = bomb.y / 18;

            // Up
            for (int k = 1; k <= r && !blastCell(x, y - k, k == r ? 1 : 2); k++) {}

            // Down
            for (int k = 1; k <= r && !blastCell(x, y + k, k == r ? 3 : 2); k++) {}

            // Left
            for (int k = 1; k <= r && !blastCell(x - k, y, k == r ? 4 : 5); k++) {}

            // Right
            for (int k = 1; k <= r && !blastCell(x + k, y, k == r ? 6 : 5); k++) {}
        }
    }

    // Returns true when the blast ray goes no further
    private final boolean blastCell(int x, int y, int expl) {
        int offset = y * 13 + x;

        // Another bomb stops the ray and is set to explode on its next step, which chains
        // explosions.
        if ((baseTiles[offset] & 0x80) != 0) {
            detonateAt(x, y);
            return true;
        }

        // An unburned item becomes 111, a burning item with count 15, in both arrays. A burning
        // item only stops the ray.
        if ((baseTiles[offset] & 0x40) != 0) {
            if ((baseTiles[offset] & 0x20) == 0)
                boardTiles[offset] = baseTiles[offset] = 111;
            return true;
        }

        // Free cells and existing pieces below 128 get this ray's piece, in baseTiles only.
        if (baseTiles[offset] < 128)
            baseTiles[offset] = 32 + expl;
        else {
            if (baseTiles[offset] == 512)
                return true;
            // A plain brick starts burning at 263 in both arrays. Any brick, burning or not, stops
            // the ray.
            if ((baseTiles[offset] & 0x100) != 0) {
                if (baseTiles[offset] == 256)
                    boardTiles[offset] = baseTiles[offset] = 263;
                return true;
            }
        }
        return false;
    }

    private final void detonateAt(int x, int y) {
        // Converts the cell to its centre pixel. Only the first bomb exactly there is primed, and
        // clearing remote lets the fuse path explode it; bombs sliding between centres are not
        // matched.
        x = x * 18 + 9;
        y = y * 18 + 9;

        for (int i = 0; i < bombList.size(); i++) {
            Tile bomb = (Tile) bombList.elementAt(i);

            if (bomb.x == x && bomb.y == y) {
                bomb.remote = false;
                bomb.timer = 1;
                return;
            }
        }
    }

    /**
     * Builds a danger map in aiTiles. Rays come from every bomb, exploded or not. They pass
     * over other bombs and over cells already marked 1024, and stop only at 512 or 0x100 tiles.
     */
    private final void markRays() {
        // Mark the bombs on the map
        for (int i = 0; i < bombList.size(); i++) {
            Tile bomb = (Tile) bombList.elementAt(i);

            int x = bomb.x / 18;
            int y = bomb.y / 18;

            // A bomb standing on a blast cell keeps the blast value.
            if ((aiTiles[y * 13 + x] & 0x20) == 0)
                aiTiles[y * 13 + x] = 128;
        }

        for (int i = bombList.size() - 1; i >= 0; i--) {
            Tile bomb = (Tile) bombList.elementAt(i);

            int r = bomb.range;

            // The bomb's cell on the map
            int x = bomb.x / 18;
            int y = bomb.y / 18;

            // Up
            for (int k = 1; k <= r && !blockRay(x, y - k); k++) {}

            // Down
            for (int k = 1; k <= r && !blockRay(x, y + k); k++) {}

            // Left
            for (int k = 1; k <= r && !blockRay(x - k, y); k++) {}

            // Right
            for (int k = 1; k <= r && !blockRay(x + k, y); k++) {}
        }
    }

    // Marks the cell as dangerous; true when the ray goes no further
    private final boolean blockRay(int x, int y) {
        int offset = y * 13 + x;

        // Cells below 128 become 1024 unless they are exactly 32 (a blast centre), so items and
        // the exit on a ray are overwritten too.
        if (aiTiles[offset] < 128) {
            if (aiTiles[offset] != 32)
                aiTiles[offset] = 1024;
        } else {
            if (aiTiles[offset] == 512)
                return true;
            if ((aiTiles[offset] & 0x100) != 0)
                return true;
        }

        return false;
    }

    /**
     * x and y are pixel centres, not cells. Every bomb at that exact point starts sliding.
     */
    private final void kickBomb(int x, int y, int dir) {
        for (int j = 0; j < bombList.size(); j++) {
            Tile bomb = (Tile) bombList.elementAt(j);

            if (bomb.x == x && bomb.y == y) {
                // Start the bomb sliding
                bomb.sliding = true;
                // Direction the bomb slides in
                bomb.direction = dir;
            }
        }
    }

    public final void resetLevel() throws Exception {
        int x, y, i;
        // Arenas repeat every six levels.
        arena = storyLevel % 6;

        System.arraycopy(initialMap, 0, boardTiles, 0, 143);

        // Place 45 bricks on free cells
        i = 0;
        // Tries random inner cells until 45 free (value 0) cells hold bricks. Cells of value 1
        // never get one.
        while (i < 45) {
            x = randomBelow(11) + 1;
            y = randomBelow(9) + 1;

            if (boardTiles[y * 13 + x] == 0) {
                boardTiles[y * 13 + x] = 256;
                i++;
            }
        }

        int q = 0;
        for (i = 0; i < 143; i++) {
            if (boardTiles[i] == 256) {
                baseTiles[q++] = i;
            }
        }

        // baseTiles is used here as a list of the q block cell indices. The exit cell is taken
        // from one of the blocks.
        i = baseTiles[randomBelow(q)];
        exitCol = i % 13;
        exitRow = i / 13;
        // Item 0 is hidden under a different block than the exit cell. This needs at least two
        // blocks, and 45 are always placed.
        if (itemTaken == 0) {
            do {
                i = baseTiles[randomBelow(q)];
            } while (i == exitRow * 13 + exitCol);
            itemX[0] = i % 13;
            itemY[0] = i / 13;
            // The level table decides the item kind.
            itemKind[0] = levelItemKinds[storyLevel];
        }

        // Clear all enemy slots
        for (i = 0; i < 5; i++)
            enemyType[i] = 0;

        // baseTiles is reused as a list of the free cells for enemy placement.
        q = 0;
        // Collect the free cells
        for (i = 0; i < 143; i++)
            if (boardTiles[i] == 0) {
                baseTiles[q++] = i;
            }

        // Pick the enemies' start positions
        for (i = 0; i < levelEnemyCounts[storyLevel]; i++) {
            do {
                int v = baseTiles[randomBelow(q)];

                x = v % 13;
                y = v / 13;

                // No enemy in the top left corner, where the player starts
            } while (x < 5 && y < 5);

            // Positions are cell corners in pixels; the same values are kept as start positions.
            enemyPixelX[i] = enemyStartX[i] = x * 18;
            enemyPixelY[i] = enemyStartY[i] = y * 18;

            // levelEnemyKinds holds 0 to 7, so types are 1 to 8, and every enemy of a level shares
            // one type.
            enemyType[i] = levelEnemyKinds[storyLevel] + 1;
            enemyWait[i] = 0;
            enemyDirection[i] = 0;
            enemyBlockedCount[i] = 0;
        }

        // The hero starts at cell (1, 1) facing down, and the other slots are marked dead.
        // bombList was already cleared on entering state 20.
        posX[0] = posY[0] = 18;

        facing[0] = 2;
        alive[0] = true;
        alive[1] = alive[2] = alive[3] = false;
        heroFrame[0] = 0;
        bombsPlaced[0] = 0;

        disease[0] = 0;

        // Reset the timer
        timeLeft = 4200;
        blinkPhase = 0;
        enemyAnimFrame = 0;

        // Restores baseTiles to match the new board after its use as scratch.
        System.arraycopy(boardTiles, 0, baseTiles, 0, 143);
        loadBackground(arena);
    }

    public final void drawScene() {
        // Draw the enemies
        for (int i = 0; i < 5; i++) {
            if (enemyType[i] == 0)
                continue;

            // Dying enemies show frames 145 down to 142 as enemyWait falls from 7 to 1.
            if (enemyType[i] == 9) {
                drawSpriteScaled(canvasGraphics, spriteSheet, 142 + enemyWait[i] / 2, enemyPixelX[i] - 18 + mapOffsetX, enemyPixelY[i] - 18 + mapOffsetY);
            } else
                drawSpriteScaled(canvasGraphics, spriteSheet,
                        124 + (enemyType[i] - 1) * 2 + (enemyType[i] == 8 ?
                                enemyAnimFrame >> 2 & 3 : enemyAnimFrame >> 2 & 1),
                        enemyPixelX[i] - 18 + mapOffsetX, enemyPixelY[i] - 18 + mapOffsetY);
        }

        if (gameState == 28)
            // Draw the player dying
            drawSpriteScaled(canvasGraphics, spriteSheet,
                    10 + (stateCounter >> 2 & 1),
                    posX[0] - 18 + mapOffsetX,
                    posY[0] - 18 + mapOffsetY - 9);
            // While blinking, draw the player every other frame
        else if ((blinkPhase & 1) == 0) {
            // Facing 3 draws the same sprite indexes as facing 1, taken from pngTiles because
            // drawMode is 1.
            if (facing[0] == 3) {
                // A 4-step walk cycle over 3 sprites, so heroFrame must stay in 0..3.
                int[] dm = {0, 1, 0, 2};

                drawMode = 1;
                drawSpriteScaled(canvasGraphics, spriteSheet,
                        4 + dm[heroFrame[0]],
                        posX[0] - 18 + mapOffsetX,
                        posY[0] - 18 + mapOffsetY - 9);
                drawMode = 0;
            } else {
                int[] dm = {0, 1, 0, 2};

                drawSpriteScaled(canvasGraphics, spriteSheet,
                        1 + facing[0] * 3 + dm[heroFrame[0]],
                        posX[0] - 18 + mapOffsetX,
                        posY[0] - 18 + mapOffsetY - 9);
            }
        }

        // Status bar; its layout depends on the screen height
        if (hasExtendedHud()) {
            // step spreads the icons on screens wider than 116 pixels, and is never less than 2.
            int step = (screenWidth - 116) / 2;
            if (step < 2)
                step = 2;

            if (screenHeight > 168) {
                // Converts the pixel margin of a screen wider than 132 into virtual units.
                int x = -3 + (screenWidth - 132) / 2 * 240 / 120;
                int y = clipLimit - 34;
                int d = getImageWidth(wordImages, 8) + 30;
                int h = Math.max(getImageWidth(wordImages, 6), getImageWidth(wordImages, 7)) + 6 + 10 + x;

                drawSpriteScaled(canvasGraphics, wordImages, 6, 6 + x, 0 + y);
                drawCounter(canvasGraphics, 20 + h, 0 + y, storyLevel + 1, 2);
                drawSpriteScaled(canvasGraphics, wordImages, 8, canvasWidth - 2 - d - 6, 0 + y);
                // Time is shown as timeLeft/14, so the 4200 set by resetLevel reads 300.
                drawCounter(canvasGraphics, canvasWidth - 2, 0 + y, timeLeft / 14, 3);

                y += 6;

                drawSpriteScaled(canvasGraphics, wordImages, 7, 6 + x, 21 + y);
                drawCounter(canvasGraphics, 70 + h, 21 + y, score, 7);
                drawSprite(canvasGraphics, spriteSheet, 86, canvasWidth - 2 - 10 - getImageWidth(spriteSheet, 86) - 6, 21 + y);
                drawCounter(canvasGraphics, canvasWidth - 2, 21 + y, lives, 1);

                y += 7;

                h = canvasWidth - 2;

                // Right-aligned row from the right edge: bomb count, range, then icons for ability
                // bits 16, 8, 4, 2 and 1. Each icon position takes step units even when its icon
                // is absent.
                drawCounter(canvasGraphics, h, 42 + y, bombCountMax[0], 1);
                h -= 34;
                drawSprite(canvasGraphics, spriteSheet, 101, h, 42 + y);
                h -= step;
                drawCounter(canvasGraphics, h, 42 + y, blastRange[0], 1);
                h -= 34;
                drawSprite(canvasGraphics, spriteSheet, 100, h, 42 + y);
                h -= step;

                if ((abilityFlags[0] & 0x10) != 0)
                    drawSprite(canvasGraphics, spriteSheet, 107, h, 42 + y);
                h -= step;

                if ((abilityFlags[0] & 8) != 0)
                    drawSprite(canvasGraphics, spriteSheet, 108, h, 42 + y);
                h -= step;

                if ((abilityFlags[0] & 4) != 0)
                    drawSprite(canvasGraphics, spriteSheet, 104, h, 42 + y);
                h -= step;

                if ((abilityFlags[0] & 2) != 0)
                    drawSprite(canvasGraphics, spriteSheet, 105, h, 42 + y);
                h -= step;

                if ((abilityFlags[0] & 1) != 0)
                    drawSprite(canvasGraphics, spriteSheet, 102, h, 42 + y);
                return;
            }

            // Medium screens: timer, score and lives on the first row, level, abilities, range and
            // bombs on the second.
            if (screenHeight > 140) {
                int x = -2 + (screenWidth - 132) / 2 * 240 / 120;
                int y = clipLimit - 8;

                drawSpriteScaled(canvasGraphics, wordImages, 8, 6 + x, 0 + y);
                drawCounter(canvasGraphics, 6 + getImageWidth(wordImages, 8) + 4 + 30 + x + 2, 0 + y, timeLeft / 14, 3);
                drawSpriteScaled(canvasGraphics, wordImages, 7, 76 + x + 2 * step, 0 + y);
                drawCounter(canvasGraphics, 206 + x + 2 + 2 * step, 0 + y, score, 7);
                drawSprite(canvasGraphics, spriteSheet, 86, 204 + x + 4 * step, 0 + y);
                drawCounter(canvasGraphics, 235 + x + 2 + 4 * step, 0 + y, lives, 1);

                y += 7;

                drawSpriteScaled(canvasGraphics, wordImages, 6, 6 + x, 21 + y);
                drawCounter(canvasGraphics, 80 + x, 21 + y, storyLevel + 1, 2);

                if ((abilityFlags[0] & 1) != 0)
                    drawSprite(canvasGraphics, spriteSheet, 102, 96 + x, 21 + y);

                if ((abilityFlags[0] & 4) != 0)
                    drawSprite(canvasGraphics, spriteSheet, 104, 114 + x + 1 * step, 21 + y);

                if ((abilityFlags[0] & 8) != 0)
                    drawSprite(canvasGraphics, spriteSheet, 108, 132 + x + 2 * step, 21 + y);

                drawSprite(canvasGraphics, spriteSheet, 100, 171 + x + 3 * step, 21 + y);
                drawCounter(canvasGraphics, 202 + x + 2 + 3 * step, 21 + y, blastRange[0], 1);
                drawSprite(canvasGraphics, spriteSheet, 101, 204 + x + 4 * step, 21 + y);
                drawCounter(canvasGraphics, 235 + x + 2 + 4 * step, 21 + y, bombCountMax[0], 1);
                return;
            }

            // Small screens show one row, switching between the two halves every 40 frames.
            int x = -2 + (screenWidth - 132) / 2 * 240 / 120;
            int y = (displayHeight - 242) / 2;

            // On a small screen the status bar lines alternate
            if (stateFrame % 80 < 40) {
                drawSpriteScaled(canvasGraphics, wordImages, 8, 8 + x, 0 + y);
                drawCounter(canvasGraphics, 6 + getImageWidth(wordImages, 8) + 4 + 30 + x + 2, 0 + y, timeLeft / 14, 3);
                drawSpriteScaled(canvasGraphics, wordImages, 7, 76 + x + 2 * step, 0 + y);
                drawCounter(canvasGraphics, 206 + x + 2 + 2 * step, 0 + y, score, 7);
                drawSprite(canvasGraphics, spriteSheet, 86, 204 + x + 4 * step, 0 + y);
                drawCounter(canvasGraphics, 235 + x + 2 + 4 * step, 0 + y, lives, 1);
                return;
            }

            drawSpriteScaled(canvasGraphics, wordImages, 6, 7 + x, 0 + y);
            drawCounter(canvasGraphics, 80 + x, 0 + y, storyLevel + 1, 2);

            if ((abilityFlags[0] & 1) != 0)
                drawSprite(canvasGraphics, spriteSheet, 102, 96 + x, 0 + y);

            if ((abilityFlags[0] & 4) != 0)
                drawSprite(canvasGraphics, spriteSheet, 104, 114 + x + 1 * step, 0 + y);

            if ((abilityFlags[0] & 8) != 0)
                drawSprite(canvasGraphics, spriteSheet, 108, 132 + x + 2 * step, 0 + y);

            drawSprite(canvasGraphics, spriteSheet, 100, 171 + x + 3 * step, 0 + y);
            drawCounter(canvasGraphics, 202 + x + 2 + 3 * step, 0 + y, blastRange[0], 1);
            drawSprite(canvasGraphics, spriteSheet, 101, 204 + x + 4 * step, 0 + y);
            drawCounter(canvasGraphics, 235 + x + 2 + 4 * step, 0 + y, bombCountMax[0], 1);
        }
    }

    /**
     * Advances the five enemy slots by one frame. Type 0 is an empty slot and type 9 a dying
     * enemy. The other types move 6 pixels per step, so three steps cross a tile. enemyWait counts
     * down the frames before the next step and is reloaded from stepWaits by type, e.g. type 1 waits 9
     * frames and type 6 waits 4.
     */
    public final void moveEnemies() throws Exception {
        int enemy;
        int[] choices = new int[7];
        // Directions are 0 up, 1 right, 2 down, 3 left. stepY is negated when applied, so 0 moves
        // towards row 0. XOR 2 gives the opposite direction, and XOR 1 and XOR 3 give the two
        // sideways ones (from 0: 1 and 3; from 1: 0 and 2).
        int[] stepX = {0, 1, 0, -1};
        int[] stepY = {1, 0, -1, 0};
        int[] stepWaits = {9, 8, 7, 6, 8, 4, 3, 5};

        for (enemy = 0; enemy < 5; enemy++) {
            if (enemyType[enemy] == 0) {
                continue;
            }
            if (enemyType[enemy] == 9) {
                // Dying enemies only count down. checkEnemies sets 7, so the slot frees on the
                // seventh frame.
                enemyWait[enemy]--;
                if (enemyWait[enemy] == 0) {
                    enemyType[enemy] = 0;
                }
                continue;
            }
            // Each step moves 6 pixels and reloads enemyWait. The enemy acts only on a frame where
            // the decremented wait is negative.
            enemyWait[enemy]--;
            if (enemyWait[enemy] >= 0) {
                continue;
            }

            // Between two tiles: keep walking in the current direction
            if (enemyPixelX[enemy] / 18 * 18 != enemyPixelX[enemy] || enemyPixelY[enemy] / 18 * 18 != enemyPixelY[enemy]) {
                enemyPixelX[enemy] = stepX[enemyDirection[enemy]] * 6 + enemyPixelX[enemy];
                enemyPixelY[enemy] = stepY[enemyDirection[enemy]] * -6 + enemyPixelY[enemy];
                enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                continue;
            }

            // At a tile centre each type chooses its own way: 1 and 3 bounce, 4 wanders when
            // blocked, 5 and 6 pick at every centre, 2 and 8 go straight with occasional turns,
            // and 6, 7 and 8 first chase a hero in line.
            switch (enemyType[enemy]) {
                case 1:
                case 3:
                    // A forward cell of 128 or more, bricks included, blocks types 1 and 3. Each
                    // block reverses the enemy; after more than four blocks since its last
                    // sideways turn it tries the two sideways directions first.
                    if (baseTiles[(-1 * stepY[enemyDirection[enemy]] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy]] + enemyPixelX[enemy] / 18)] >= 128 && (baseTiles[(-1 * stepY[enemyDirection[enemy]] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy]] + enemyPixelX[enemy] / 18)] != 256 || (enemyType[enemy] != 4 && enemyType[enemy] != 6 && enemyType[enemy] != 7))) {
                        enemyBlockedCount[enemy]++;
                        if (enemyBlockedCount[enemy] > 4) {
                            int count = 0;
                            if (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 1] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 1] + enemyPixelX[enemy] / 18)] < 128 || (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 1] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 1] + enemyPixelX[enemy] / 18)] == 256 && (enemyType[enemy] == 4 || enemyType[enemy] == 6 || enemyType[enemy] == 7))) {
                                count++;
                                choices[0] = enemyDirection[enemy] ^ 1;
                            }
                            if (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 3] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 3] + enemyPixelX[enemy] / 18)] < 128 || (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 3] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 3] + enemyPixelX[enemy] / 18)] == 256 && (enemyType[enemy] == 4 || enemyType[enemy] == 6 || enemyType[enemy] == 7))) {
                                count++;
                                choices[count - 1] = enemyDirection[enemy] ^ 3;
                            }
                            if (count > 0) {
                                enemyDirection[enemy] = choices[randomBelow(count)];
                                enemyBlockedCount[enemy] = 0;
                            } else {
                                enemyDirection[enemy] = enemyDirection[enemy] ^ 2;
                            }
                        } else {
                            enemyDirection[enemy] = enemyDirection[enemy] ^ 2;
                        }

                        // Type 3 sometimes pauses 15 frames after turning. Type 1 keeps its
                        // negative wait and tries to step again next frame.
                        if (enemyType[enemy] == 3) {
                            if (randomBelow(100) < 5) {
                                enemyWait[enemy] = 15;
                                continue;
                            }
                            enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                        }
                        continue;
                    }
                    enemyPixelX[enemy] = stepX[enemyDirection[enemy]] * 6 + enemyPixelX[enemy];
                    enemyPixelY[enemy] = stepY[enemyDirection[enemy]] * -6 + enemyPixelY[enemy];
                    enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                    continue;
                case 2:
                    break;
                case 7: {
                    int chaseDir;
                    if ((chaseDir = enemyChaseDirection(enemy)) >= 0) {
                        enemyDirection[enemy] = chaseDir;
                        enemyPixelX[enemy] = stepX[enemyDirection[enemy]] * 6 + enemyPixelX[enemy];
                        enemyPixelY[enemy] = stepY[enemyDirection[enemy]] * -6 + enemyPixelY[enemy];
                        enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                        continue;
                    }
                }
                // falls through when the player is not in sight
                case 4: {
                    int col = enemyPixelX[enemy] / 18;
                    int row = enemyPixelY[enemy] / 18;
                    // Type 4, and type 7 when not chasing, keep walking until the forward cell is
                    // 128 or more, then choose among free neighbours.
                    if (baseTiles[(-1 * stepY[enemyDirection[enemy]] + row) * 13 + (stepX[enemyDirection[enemy]] + col)] >= 128 && (baseTiles[(-1 * stepY[enemyDirection[enemy]] + row) * 13 + (stepX[enemyDirection[enemy]] + col)] != 256 || enemyType[enemy] != 6)) {
                        // Free directions other than the current one are entered twice to weight them
                        int count = 0;
                        if (baseTiles[(row - 1) * 13 + col] < 128) {
                            count++;
                            choices[0] = 0;
                            if (enemyDirection[enemy] != 0) {
                                count++;
                                choices[count - 1] = 0;
                            }
                        }
                        if (baseTiles[row * 13 + col + 1] < 128) {
                            count++;
                            choices[count - 1] = 1;
                            if (enemyDirection[enemy] != 1) {
                                count++;
                                choices[count - 1] = 1;
                            }
                        }
                        if (baseTiles[(row + 1) * 13 + col] < 128) {
                            count++;
                            choices[count - 1] = 2;
                            if (enemyDirection[enemy] != 2) {
                                count++;
                                choices[count - 1] = 2;
                            }
                        }
                        if (baseTiles[row * 13 + col - 1] < 128) {
                            count++;
                            choices[count - 1] = 3;
                            if (enemyDirection[enemy] != 3) {
                                count++;
                                choices[count - 1] = 3;
                            }
                        }
                        // count is at most 6 here, within the seven slots of choices.
                        enemyDirection[enemy] = choices[randomBelow(count)];
                        // Five times in a hundred the enemy pauses 15 frames before moving on.
                        if (randomBelow(100) < 5) {
                            enemyWait[enemy] = 15;
                            continue;
                        }
                        enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                        continue;
                    }
                    enemyPixelX[enemy] = stepX[enemyDirection[enemy]] * 6 + enemyPixelX[enemy];
                    enemyPixelY[enemy] = stepY[enemyDirection[enemy]] * -6 + enemyPixelY[enemy];
                    enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                    continue;
                }
                case 6: {
                    int chaseDir;
                    if ((chaseDir = enemyChaseDirection(enemy)) >= 0) {
                        enemyDirection[enemy] = chaseDir;
                        enemyPixelX[enemy] = stepX[enemyDirection[enemy]] * 6 + enemyPixelX[enemy];
                        enemyPixelY[enemy] = stepY[enemyDirection[enemy]] * -6 + enemyPixelY[enemy];
                        enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                        continue;
                    }
                }
                // falls through when the player is not in sight
                case 5: {
                    int col = enemyPixelX[enemy] / 18;
                    int row = enemyPixelY[enemy] / 18;
                    int count = 0;
                    // Types 5 and 6 count bricks as free and never reverse. They pick at random
                    // among the other free directions at every tile centre and step at once. With
                    // none free they stay put and retry next frame, since enemyWait is left
                    // negative.
                    if (enemyDirection[enemy] != 2 && (baseTiles[(row - 1) * 13 + col] < 128 || baseTiles[(row - 1) * 13 + col] == 256)) {
                        count++;
                        choices[0] = 0;
                    }
                    if (enemyDirection[enemy] != 3 && (baseTiles[row * 13 + col + 1] < 128 || baseTiles[row * 13 + col + 1] == 256)) {
                        count++;
                        choices[count - 1] = 1;
                    }
                    if (enemyDirection[enemy] != 0 && (baseTiles[(row + 1) * 13 + col] < 128 || baseTiles[(row + 1) * 13 + col] == 256)) {
                        count++;
                        choices[count - 1] = 2;
                    }
                    if (enemyDirection[enemy] != 1 && (baseTiles[row * 13 + col - 1] < 128 || baseTiles[row * 13 + col - 1] == 256)) {
                        count++;
                        choices[count - 1] = 3;
                    }
                    if (count > 0) {
                        enemyDirection[enemy] = choices[randomBelow(count)];
                        enemyPixelX[enemy] = stepX[enemyDirection[enemy]] * 6 + enemyPixelX[enemy];
                        enemyPixelY[enemy] = stepY[enemyDirection[enemy]] * -6 + enemyPixelY[enemy];
                        enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                    }
                    continue;
                }
                case 8: {
                    int chaseDir;
                    if ((chaseDir = enemyChaseDirection(enemy)) >= 0) {
                        enemyDirection[enemy] = chaseDir;
                        enemyPixelX[enemy] = stepX[enemyDirection[enemy]] * 6 + enemyPixelX[enemy];
                        enemyPixelY[enemy] = stepY[enemyDirection[enemy]] * -6 + enemyPixelY[enemy];
                        enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                        continue;
                    }
                    break;
                }
                default:
                    continue;
            }

            // Types 2 and 8: go straight, turn back or sideways when blocked
            if (baseTiles[(-1 * stepY[enemyDirection[enemy]] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy]] + enemyPixelX[enemy] / 18)] >= 128 && (baseTiles[(-1 * stepY[enemyDirection[enemy]] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy]] + enemyPixelX[enemy] / 18)] != 256 || enemyType[enemy] != 8)) {
                // Forward is blocked. If the tile behind is free, the enemy reverses. If behind is
                // blocked too, it takes a random free sideways direction. With none free, the
                // direction is kept and enemyWait stays negative, so the check repeats next frame.
                if (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 2] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 2] + enemyPixelX[enemy] / 18)] >= 128 && (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 2] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 2] + enemyPixelX[enemy] / 18)] != 256 || enemyType[enemy] != 8)) {
                    int count = 0;
                    if (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 1] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 1] + enemyPixelX[enemy] / 18)] < 128 || (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 1] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 1] + enemyPixelX[enemy] / 18)] == 256 && enemyType[enemy] == 8)) {
                        count++;
                        choices[0] = enemyDirection[enemy] ^ 1;
                    }
                    if (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 3] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 3] + enemyPixelX[enemy] / 18)] < 128 || (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 3] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 3] + enemyPixelX[enemy] / 18)] == 256 && enemyType[enemy] == 8)) {
                        choices[count++] = enemyDirection[enemy] ^ 3;
                    }
                    if (count > 0) {
                        enemyDirection[enemy] = choices[randomBelow(count)];
                        enemyBlockedCount[enemy] = 0;
                    }
                } else {
                    enemyDirection[enemy] = enemyDirection[enemy] ^ 2;
                    enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                    enemyBlockedCount[enemy] = 0;
                }
            } else if (enemyBlockedCount[enemy] > 3) {
                int count = 0;
                if (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 1] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 1] + enemyPixelX[enemy] / 18)] < 128 || (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 1] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 1] + enemyPixelX[enemy] / 18)] == 256 && enemyType[enemy] == 8)) {
                    count++;
                    choices[0] = enemyDirection[enemy] ^ 1;
                }
                if (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 3] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 3] + enemyPixelX[enemy] / 18)] < 128 || (baseTiles[(-1 * stepY[enemyDirection[enemy] ^ 3] + enemyPixelY[enemy] / 18) * 13 + (stepX[enemyDirection[enemy] ^ 3] + enemyPixelX[enemy] / 18)] == 256 && enemyType[enemy] == 8)) {
                    count++;
                    choices[count - 1] = enemyDirection[enemy] ^ 3;
                }
                if (count > 0) {
                    enemyDirection[enemy] = choices[randomBelow(count)];
                    enemyBlockedCount[enemy] = 0;
                } else {
                    enemyPixelX[enemy] = stepX[enemyDirection[enemy]] * 6 + enemyPixelX[enemy];
                    enemyPixelY[enemy] = stepY[enemyDirection[enemy]] * -6 + enemyPixelY[enemy];
                    enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                    enemyBlockedCount[enemy]++;
                }
            } else {
                // For types 2 and 8, enemyBlockedCount counts the steps since the last turn.
                enemyPixelX[enemy] = stepX[enemyDirection[enemy]] * 6 + enemyPixelX[enemy];
                enemyPixelY[enemy] = stepY[enemyDirection[enemy]] * -6 + enemyPixelY[enemy];
                enemyWait[enemy] = stepWaits[enemyType[enemy] - 1];
                enemyBlockedCount[enemy]++;
            }
        }
        enemyAnimFrame++;
    }

    // Direction towards player 0 when it is in line and less than three tiles away and the next tile is free, else -1
    private final int enemyChaseDirection(int enemy) {
        int playerCol = (posX[0] + 9) / 18;
        int playerRow = (posY[0] + 9) / 18;
        int enemyCol = (enemyPixelX[enemy] + 9) / 18;
        int enemyRow = (enemyPixelY[enemy] + 9) / 18;
        // The vertical line is checked first, within fewer than 3 cells. Example: the hero two
        // rows above in the same column, with the cell above the enemy free, gives 0 (up).
        if (playerCol == enemyCol && Math.abs(playerRow - enemyRow) < 3) {
            if (posY[0] < enemyPixelY[enemy]) {
                if (baseTiles[(enemyRow - 1) * 13 + enemyCol] < 128) {
                    return 0;
                }
            } else if (baseTiles[(enemyRow + 1) * 13 + enemyCol] < 128) {
                return 2;
            }
        }

        if (playerRow == enemyRow && Math.abs(playerCol - enemyCol) < 3) {
            if (posX[0] < enemyPixelX[enemy]) {
                if (baseTiles[enemyRow * 13 + enemyCol - 1] < 128) {
                    return 3;
                }
            } else if (baseTiles[enemyRow * 13 + enemyCol + 1] < 128) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Checks each live enemy against player 0 and against explosions. A touch while blinkPhase is
     * 0 returns at once, leaving later enemies unchecked this frame. With enemiesHarmless set the
     * touch changes no screen, but the check still stops.
     */
    public final void checkEnemies() throws Exception {
        int idleSlots = 0;
        int kills = 0;
        for (int enemy = 0; enemy < 5; ++enemy) {
            if (enemyType[enemy] == 0 || enemyType[enemy] == 9) {
                // idleSlots counts empty and dying slots. When all five are, standing on tile value 2
                // switches to screen 23.
                ++idleSlots;
                continue;
            }
            int playerX = posX[0];
            int playerY = posY[0];
            int enemyX = enemyPixelX[enemy];
            int enemyY = enemyPixelY[enemy];
            // A touch means the centres are less than one cell apart on both axes.
            if (blinkPhase == 0 && Math.abs(playerX + 9 - (enemyX + 9)) < 18 && Math.abs(playerY + 9 - (enemyY + 9)) < 18) {
                if (enemiesHarmless) {
                    return;
                } else {
                    setScreen(28);
                    return;
                }
            }
            // Enemy stands in an explosion: it dies and scores, doubled for each further kill
            if ((baseTiles[((enemyY + 9) / 18) * 13 + (enemyX + 9) / 18] & 32) != 0 || (baseTiles[(enemyY + 9) / 18 * 13 + (enemyX + 9) / 18] > 256 && baseTiles[(enemyY + 9) / 18 * 13 + (enemyX + 9) / 18] < 512)) {
                int[] killScores = new int[]{100, 100, 100, 200, 200, 200, 300, 300, 400, 400, 500, 500, 700, 700, 900, 200, 300, 400, 500, 500, 600, 600, 800, 800, 1000, 1000, 1000, 1500, 1500, 2000};
                // kills doubles the award for each kill in this call; at storyLevel 3 kills score
                // 200, 400, 800. storyLevel must stay within 0..29, the table length.
                score += killScores[storyLevel] << kills;
                ++kills;
                enemyType[enemy] = 9;
                enemyWait[enemy] = 7;
            }
        }

        if (idleSlots == 5) {
            if (baseTiles[(posY[0] + 9) / 18 * 13 + (posX[0] + 9) / 18] == 2) {
                setScreen(23);
            }
        }
    }

    public final void initBattleRound() throws Exception {
        int iA;
        int iX;
        int iY;
        // Both arrays are cleared, then the fixed layout is copied in.
        for (iA = 0; iA < 143; ++iA) {
            boardTiles[iA] = 0;
            baseTiles[iA] = 0;
        }
        System.arraycopy(initialMap, 0, boardTiles, 0, 143);
        // Scatter 38 bricks over empty inner cells
        for (iA = 0; iA < 38; ++iA) {
            do {
                iX = randomBelow(11) + 1;
                iY = randomBelow(9) + 1;
            } while (boardTiles[iY * 13 + iX] != 0);
            boardTiles[iY * 13 + iX] = 256;
        }
        System.arraycopy(boardTiles, 0, baseTiles, 0, 143);
        // There is one row per arena, so arena must be 0..5. Every entry is non-zero,
        // which the item count further down relies on.
        int[][] arenaItems = new int[][]{{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 7, 8, 12, 12}, {1, 1, 1, 1, 2, 2, 2, 2, 11, 11, 11, 11, 12, 12, 12, 12}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 11, 11, 7, 8}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 7, 8, 12, 12}, {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 12, 12, 12, 12}, {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 11, 7, 8, 12}};
        // baseTiles temporarily holds the cell indices of all bricks
        int bricks = 0;
        for (int iB = 0; iB < 143; iB++) {
            if (boardTiles[iB] == 256) {
                baseTiles[bricks++] = iB;
            }
        }
        // Two passes pick 16 distinct bricks for items. The second pass writes every entry again,
        // so its picks are the ones used.
        for (int iC = 0; iC < 16; ++iC) {
            itemX[iC] = 0;
            itemY[iC] = 0;
        }

        iA = 0;
        nextItem:
        while (iA < 16) {
            // Retries when the brick already hosts an earlier item.
            int cell = baseTiles[randomBelow(bricks)];
            for (int iB = 0; iB < iA; iB++) {
                if (itemX[iB] == cell % 13 && itemY[iB] == cell / 13) {
                    continue nextItem;
                }
            }

            itemX[iA] = cell % 13;
            itemY[iA] = cell / 13;
            itemKind[iA] = arenaItems[arena][iA];
            iA++;
        }

        iA = 0;
        while (iA < 16) {
            int cell = baseTiles[randomBelow(bricks)];
            // The inner loop reaches iB == iA only if no earlier item uses the cell. Setting iB to
            // iA after storing ends it.
            for (int iB = 0; iB <= iA; iB++) {
                if (iB == iA) {
                    itemX[iA] = cell % 13;
                    itemY[iA] = cell / 13;
                    itemKind[iA] = arenaItems[arena][iA];
                    iA++;
                    iB = iA;
                } else if (itemX[iB] == cell % 13 && itemY[iB] == cell / 13) {
                    break;
                }
            }
        }

        // The loop below zeroes randomly chosen items until exactly hiddenItemCount keep a state. That
        // count holds because all 16 start non-zero.
        hiddenItemCount = randomBelow(4 - 1) + 10;
        for (iA = 16; iA > hiddenItemCount; ) {
            int cell = randomBelow(16);
            if (itemKind[cell] != 0) {
                itemKind[cell] = 0;
                iA--;
            }
        }

        // First player: top left corner
        posX[0] = 0 + 18;
        posY[0] = 0 + 18;

        // Second player: top right corner
        posX[1] = 198;
        posY[1] = 0 + 18;

        // Third player: bottom left corner
        posX[2] = 0 + 18;
        posY[2] = 162;

        // Fourth player: bottom right corner
        posX[3] = 198;
        posY[3] = 162;
        facing[0] = 2;
        disease[0] = 0;
        diseaseTicks[0] = 0;
        heroFrame[0] = 0;
        bombsPlaced[0] = 0;
        blastRange[0] = 1;
        bombCountMax[0] = 1;
        speed[0] = 6;
        alive[0] = true;

        // Players 1 to 3 take range, bomb count and speed from cpuStrengths 0..6. Other values keep
        // the defaults set just above.
        for (iA = 1; iA < 4; ++iA) {
            facing[iA] = 2;
            disease[iA] = 0;
            diseaseTicks[iA] = 0;
            heroFrame[iA] = 0;
            bombsPlaced[iA] = 0;
            blastRange[iA] = 1;
            bombCountMax[iA] = 1;
            speed[iA] = 6;
            switch (cpuStrengths[iA - 1]) {
                case 0:
                    blastRange[iA] = 1;
                    bombCountMax[iA] = 1;
                    speed[iA] = 6;
                break;
                
                case 1:
                    blastRange[iA] = 2;
                    bombCountMax[iA] = 1;
                    speed[iA] = 6;
                break;
                
                case 2:
                    blastRange[iA] = 2;
                    bombCountMax[iA] = 1;
                    speed[iA] = 6;
                break;
                
                case 3:
                    blastRange[iA] = 2;
                    bombCountMax[iA] = 2;
                    speed[iA] = 7;
                break;
                case 4:
                    blastRange[iA] = 2;
                    bombCountMax[iA] = 2;
                    speed[iA] = 8;
                break;
                
                case 5:
                    blastRange[iA] = 3;
                    bombCountMax[iA] = 2;
                    speed[iA] = 8;
                break;
                
                case 6:
                    blastRange[iA] = 3;
                    bombCountMax[iA] = 2;
                    speed[iA] = 9;
                break;

                default:
                break;
            }
            alive[iA] = true;
        }

        // Each round starts with a full timer, no bombs, and baseTiles resynced to the new board.
        timeLeft = 4200;
        blinkPhase = 0;
        bombList.removeAllElements();
        System.arraycopy(boardTiles, 0, baseTiles, 0, 143);
        loadBackground(arena);
    }

    public final void paintSprites() {
        int iB;
        int iA;
        int[] offset;

        for (iA = 0; iA < 4; iA++) {
            int[] iArr;
            int[] iArr2;
            // First sprite of each hero, and of its left-facing frames drawn with drawMode 1
            iArr = new int[]{1, 15 + 1, 31, 31 + 15};
            iArr2 = new int[]{4, 15 + 4, 34, 34 + 15};
            // Live slots draw walking frames. While diseaseTicks is odd they are skipped, so a
            // diseased slot flickers.
            if (alive[iA]) {
                // In gameState 17 the hero alternates two frames every 8 ticks, from bit 3 of
                // heroFrame.
                if (gameState == 17) {
                    iB = 12;
                    iB += 15 * iA + ((heroFrame[iA] & 8) >> 3);
                    drawSpriteScaled(canvasGraphics, spriteSheet, iB, posX[iA] - 18 + mapOffsetX, posY[iA] - 18 + mapOffsetY - 9);
                    heroFrame[iA]++;
                } else if ((diseaseTicks[iA] & 1) == 0) {
                    if (facing[iA] == 3) {
                        // heroFrame must be 0..3 here because it indexes this table.
                        offset = new int[]{0, 1, 0, 2};
                        drawMode = 1;
                        drawSpriteScaled(canvasGraphics, spriteSheet, iArr2[iA] + offset[heroFrame[iA]], posX[iA] - 18 + mapOffsetX, posY[iA] - 18 + mapOffsetY - 9);
                        drawMode = 0;
                    } else {
                        offset = new int[]{0, 1, 0, 2};
                        drawSpriteScaled(canvasGraphics, spriteSheet, iArr[iA] + facing[iA] * 3 + offset[heroFrame[iA]], posX[iA] - 18 + mapOffsetX, posY[iA] - 18 + mapOffsetY - 9);
                    }
                }
            } else if (heroFrame[iA] < 32) {
                iB = 10;
                iB += 15 * iA + (heroFrame[iA] & 1);
                drawSpriteScaled(canvasGraphics, spriteSheet, iB, posX[iA] - 18 + mapOffsetX, posY[iA] - 18 + mapOffsetY - 9);
                heroFrame[iA]++;
            }
        }

        // Battle HUD: the timer and each slot's win count.
        if (hasExtendedHud()) {
            int iLeft = -8 + (screenWidth - 132) / 2 * 240 / 120;
            if (screenHeight > 140) {
                // Tall screens show timer and counters together
                iB = clipLimit + (-10 - (screenHeight > 164 ? 4 : 0));
                drawSprite(canvasGraphics, wordImages, 8, 6 + iLeft + boardTop, 0 + iB);
                drawCounter(canvasGraphics, 6 + getImageWidth(wordImages, 8) + 6 + iLeft + 30 + boardTop, 0 + iB, timeLeft / 14, 3);
                iB += 9;
                drawSpriteScaled(canvasGraphics, spriteSheet, 121, 3 + iLeft + boardTop, 20 + iB);
                for (int iC = 0; iC < 4; iC++) {
                    // Win counts sit 54 units apart, plus 5 more per slot.
                    drawNumber(canvasGraphics, 63 + iC * 54 + 9 + boardTop + 2 + iLeft + (1 + iC) * 5, 21 + iB, roundWins[iC], 1);
                }
                return;
            }
            // Short screens alternate between timer and counters
            iB = clipLimit + 18;
            // Switches every 40 ticks of stateFrame.
            if (stateFrame % 80 < 40) {
                drawSprite(canvasGraphics, wordImages, 8, 6 + iLeft + boardTop, 0 + iB);
                drawCounter(canvasGraphics, 6 + getImageWidth(wordImages, 8) + 6 + iLeft + 30 + boardTop, 0 + iB, timeLeft / 14, 3);
                return;
            }
            drawSpriteScaled(canvasGraphics, spriteSheet, 121, 3 + iLeft + boardTop, 0 + iB);
            for (int iC = 0; iC < 4; iC++) {
                drawNumber(canvasGraphics, 63 + iC * 54 + 9 + iLeft + boardTop + 2 + (1 + iC) * 5, 0 + iB, roundWins[iC], 1);
            }
        }
    }

    public final boolean hasExtendedHud() {
        // && binds before ||. Outside gameStates 21 and 14 the HUD always shows. In those two it
        // shows only on every sixth stateFrame, so it blinks.
        return stateFrame % 6 == 0 || gameState != 21 && gameState != 14;
    }

    /**
     * Runs one step of the AI for the given entity: rebuild its view of the map, maybe move, then
     * maybe drop a bomb. The entity must be at least 1, because cpuPersonalities is read at entity - 1;
     * only indices 0 to 3 are treated as entities.
     */
    public final void updateCpu(int entity) {
        // rivalInBlast is per call; simulateBlast sets it for this slot.
        rivalInBlast = false;
        aiTiles = null;
        // aiTiles is rebuilt from this tick's baseTiles. Every other slot's cell becomes 2048,
        // whether that slot is alive or not.
        aiTiles = new int[143];
        System.arraycopy(baseTiles, 0, aiTiles, 0, 143);
        for (int other = 0; other < 4; other++) {
            if (other != entity) {
                int cx = (posX[other] + 9) / 18;
                int cy = (posY[other] + 9) / 18;
                aiTiles[cy * 13 + cx] = 2048;
            }
        }
        markRays();
        visited = null;
        visited = new int[143];
        int newDir;
        // A direction of -1 means stay.
        if ((newDir = chooseCpuDirection(entity)) >= 0) {
            facing[entity] = newDir;
            stepEntity(entity);
        }
        simulateBlast(entity);
        int cellX = (posX[entity] + 9) / 18;
        int cellY = (posY[entity] + 9) / 18;
        // A bomb is considered only on a cell with no bomb or item (bits 0x80 and 0x40) and
        // without disease 2.
        if ((baseTiles[cellY * 13 + cellX] & 0xc0) == 0 && disease[entity] != 2) {
            // Triggers: disease 3, a brick next to the slot, or a rival on the simulated blast.
            if (disease[entity] == 3 || aiTiles[cellY * 13 + cellX - 1] == 256
                    || aiTiles[cellY * 13 + cellX + 1] == 256
                    || aiTiles[cellY * 13 + cellX - 13] == 256
                    || aiTiles[cellY * 13 + cellX + 13] == 256 || rivalInBlast) {
                int maxBombs = bombCountMax[entity];
                // Once brickCount reaches 6 while slot 0 is alive, the limit drops to one bomb,
                // whatever bombCountMax holds.
                if (alive[0] && brickCount >= 6) {
                    maxBombs = 1;
                }
                if (bombsPlaced[entity] < maxBombs) {
                    // Escape test: the slot's cell is marked as a bomb and its rays as 1024, then
                    // each neighbour is searched with countReachable. Ray cells count nothing but
                    // do not stop the search, so the bomb is placed only if some free cell or item
                    // off the rays is reachable within searchDepths steps.
                    if (aiTiles[cellY * 13 + cellX] < 128) {
                        int bombX = (posX[entity] + 9) / 18;
                        int bombY = (posY[entity] + 9) / 18;
                        int savedTile = aiTiles[bombY * 13 + bombX];
                        aiTiles[bombY * 13 + bombX] = 128;
                        int range = blastRange[entity];
                        int step = 1;
                        while (step <= range && !blockRay(bombX, bombY - step)) {
                            ++step;
                        }
                        step = 1;
                        while (step <= range && !blockRay(bombX, bombY + step)) {
                            ++step;
                        }
                        step = 1;
                        while (step <= range && !blockRay(bombX - step, bombY)) {
                            ++step;
                        }
                        step = 1;
                        while (step <= range && !blockRay(bombX + step, bombY)) {
                            ++step;
                        }
                        int canPlace = 0;
                        for (int idx = 0; idx < 143; idx++) {
                            visited[idx] = 0;
                        }
                        visited[cellY * 13 + cellX] = 1;
                        int costUp = countReachable(cellX, cellY - 1, searchDepths[cpuPersonalities[entity - 1]], 0);
                        for (int idx = 0; idx < 143; idx++) {
                            visited[idx] = 0;
                        }
                        visited[cellY * 13 + cellX] = 1;
                        int costUpLeft = costUp + countReachable(cellX - 1, cellY, searchDepths[cpuPersonalities[entity - 1]], 0);
                        for (int idx = 0; idx < 143; idx++) {
                            visited[idx] = 0;
                        }
                        visited[cellY * 13 + cellX] = 1;
                        int costUpLeftDown = costUpLeft + countReachable(cellX, cellY + 1, searchDepths[cpuPersonalities[entity - 1]], 0);
                        for (int idx = 0; idx < 143; idx++) {
                            visited[idx] = 0;
                        }
                        visited[cellY * 13 + cellX] = 1;
                        int costAll;
                        if ((costAll = costUpLeftDown + countReachable(cellX + 1, cellY, searchDepths[cpuPersonalities[entity - 1]], 0)) > 0
                                || disease[entity] == 3) {
                            canPlace = 1;
                        }
                        // Only the centre cell is restored; the ray marks stay in aiTiles until
                        // the next call rebuilds it.
                        aiTiles[bombY * 13 + bombX] = savedTile;
                        if (canPlace == 1) {
                            // lastBomb is set so the slot may walk off its own bomb.
                            lastBombX[entity] = (posX[entity] + 9) / 18 * 18 + 9;
                            lastBombY[entity] = (posY[entity] + 9) / 18 * 18 + 9;
                            Tile actor = new Tile(cellX * 18 + 9, cellY * 18 + 9,
                                    disease[entity] == 1 ? 1 : blastRange[entity],
                                    (abilityFlags[entity] & 1) == 1, entity);
                            // With ability bit 16, a new bomb is armed with range 8 only if the
                            // queue holds no active bomb from the same owner, so at most one armed
                            // bomb per owner comes from here.
                            if ((abilityFlags[entity] & 16) != 0) {
                                if (bombList.isEmpty()) {
                                    actor.power = true;
                                    actor.range = 8;
                                } else {
                                    int found = 0;
                                    for (int idx2 = 0; idx2 < bombList.size(); idx2++) {
                                        Tile other;
                                        if ((other = (Tile) bombList.elementAt(idx2)).power && other.owner == entity) {
                                            found = 1;
                                        }
                                    }
                                    if (found == 0) {
                                        actor.power = true;
                                        actor.range = 8;
                                    }
                                }
                            }
                            // A bomb placed in a blast goes off on its next step, as in
                            // movePlayer.
                            bombList.addElement(actor);
                            bombsPlaced[entity]++;
                            if ((baseTiles[(cellY * 18 + 9) / 18 * 13 + (cellX * 18 + 9) / 18] & 32) != 0) {
                                detonateAt((cellX * 18 + 9) / 18, (cellY * 18 + 9) / 18);
                            }
                        }
                    }
                }
            }
        }
    }

    private final void stepEntity(int entity) {
        // Forgets the last bomb once the slot's centre has left its cell, as movePlayer does.
        if ((posX[entity] + 9) / 18 != lastBombX[entity] / 18
                || (posY[entity] + 9) / 18 != lastBombY[entity] / 18) {
            int[] bombX = lastBombX;
            lastBombY[entity] = -1;
            bombX[entity] = -1;
        }
        // Same movement as movePlayer, except that the probes accept only cells below 128.
        // Abilities 2 and 4 matter only in the final clamp after moving.
        if (facing[entity] == 1) {
            int openFirst = 0;
            int openSecond = 0;
            heroFrame[entity]++;
            heroFrame[entity] &= 3;
            int tileFirst = baseTiles[(posY[entity] + 9 - 4) / 18 * 13 + (posX[entity] + 9 - 10) / 18];
            int tileSecond = baseTiles[(posY[entity] + 9 + 4) / 18 * 13 + (posX[entity] + 9 - 10) / 18];
            if (tileFirst < 128) {
                openFirst = 1;
            }
            if (tileSecond < 128) {
                openSecond = 1;
            }
            if (posX[entity] % 18 != 0
                    && (posX[entity] - speed[entity] + 9) / 18 == lastBombX[entity] / 18
                    && (posY[entity] + 9) / 18 == lastBombY[entity] / 18) {
                openSecond = 1;
                openFirst = 1;
            }
            if (openFirst + openSecond == 2) {
                posX[entity] -= speed[entity];
                posY[entity] = (posY[entity] + 9) / 18 * 18;
            } else if (openFirst == 1 && openSecond == 0) {
                posX[entity] -= speed[entity];
                posY[entity] = (posY[entity] + 9 - speed[entity]) / 18 * 18;
            } else if (openFirst == 0 && openSecond == 1) {
                posX[entity] -= speed[entity];
                posY[entity] = (posY[entity] + 9 + speed[entity]) / 18 * 18;
            }
            int tile;
            if ((tile = baseTiles[(posY[entity] + 9) / 18 * 13 + posX[entity] / 18]) == 512) {
                posX[entity] = (posX[entity] + 9) / 18 * 18;
            } else if (tile == 256) {
                if ((abilityFlags[entity] & 4) == 0) {
                    posX[entity] = (posX[entity] + 9) / 18 * 18;
                }
            } else if ((tile & 128) != 0) {
                if ((abilityFlags[entity] & 2) == 0) {
                    posX[entity] = (posX[entity] + 9) / 18 * 18;
                }
            }
        }
        if (facing[entity] == 3) {
            int openFirst = 0;
            int openSecond = 0;
            heroFrame[entity]++;
            heroFrame[entity] &= 3;
            int tileFirst = baseTiles[(posY[entity] + 9 - 4) / 18 * 13 + (posX[entity] + 9 + 10) / 18];
            int tileSecond = baseTiles[(posY[entity] + 9 + 4) / 18 * 13 + (posX[entity] + 9 + 10) / 18];
            if (tileFirst < 128) {
                openFirst = 1;
            }
            if (tileSecond < 128) {
                openSecond = 1;
            }
            if (posX[entity] % 18 != 0
                    && (posX[entity] + speed[entity] + 9) / 18 == lastBombX[entity] / 18
                    && (posY[entity] + 9) / 18 == lastBombY[entity] / 18) {
                openSecond = 1;
                openFirst = 1;
            }
            if (openFirst + openSecond == 2) {
                posX[entity] += speed[entity];
                posY[entity] = (posY[entity] + 9) / 18 * 18;
            } else if (openFirst == 1 && openSecond == 0) {
                posX[entity] += speed[entity];
                posY[entity] = (posY[entity] + 9 - speed[entity]) / 18 * 18;
            } else if (openFirst == 0 && openSecond == 1) {
                posX[entity] += speed[entity];
                posY[entity] = (posY[entity] + 9 + speed[entity]) / 18 * 18;
            }
            int tile;
            if ((tile = baseTiles[(posY[entity] + 9) / 18 * 13 + (posX[entity] + 18) / 18]) == 512) {
                posX[entity] = posX[entity] / 18 * 18;
            } else if (tile == 256) {
                if ((abilityFlags[entity] & 4) == 0) {
                    posX[entity] = posX[entity] / 18 * 18;
                }
            } else if ((tile & 128) != 0) {
                if ((abilityFlags[entity] & 2) == 0) {
                    posX[entity] = posX[entity] / 18 * 18;
                }
            }
        }
        if (facing[entity] == 0) {
            int openFirst = 0;
            int openSecond = 0;
            heroFrame[entity]++;
            heroFrame[entity] &= 3;
            int tileFirst = baseTiles[(posY[entity] + 9 - 10) / 18 * 13 + (posX[entity] + 9 - 4) / 18];
            int tileSecond = baseTiles[(posY[entity] + 9 - 10) / 18 * 13 + (posX[entity] + 9 + 4) / 18];
            if (tileFirst < 128) {
                openFirst = 1;
            }
            if (tileSecond < 128) {
                openSecond = 1;
            }
            if (posY[entity] % 18 != 0
                    && (posX[entity] + 9) / 18 == lastBombX[entity] / 18
                    && (posY[entity] - speed[entity] + 9) / 18 == lastBombY[entity] / 18) {
                openSecond = 1;
                openFirst = 1;
            }
            if (openFirst + openSecond == 2) {
                posX[entity] = (posX[entity] + 9) / 18 * 18;
                posY[entity] -= speed[entity];
            } else if (openFirst == 1 && openSecond == 0) {
                posX[entity] = (posX[entity] + 9 - speed[entity]) / 18 * 18;
                posY[entity] -= speed[entity];
            } else if (openFirst == 0 && openSecond == 1) {
                posX[entity] = (posX[entity] + 9 + speed[entity]) / 18 * 18;
                posY[entity] -= speed[entity];
            }
            int tile;
            if ((tile = baseTiles[posY[entity] / 18 * 13 + (posX[entity] + 9) / 18]) == 512) {
                posY[entity] = (posY[entity] + 9) / 18 * 18;
            } else if (tile == 256) {
                if ((abilityFlags[entity] & 4) == 0) {
                    posY[entity] = (posY[entity] + 9) / 18 * 18;
                }
            } else if ((tile & 128) != 0) {
                if ((abilityFlags[entity] & 2) == 0) {
                    posY[entity] = (posY[entity] + 9) / 18 * 18;
                }
            }
        }
        if (facing[entity] == 2) {
            int openFirst = 0;
            int openSecond = 0;
            heroFrame[entity]++;
            heroFrame[entity] &= 3;
            int tileFirst = baseTiles[(posY[entity] + 9 + 10) / 18 * 13 + (posX[entity] + 9 - 4) / 18];
            int tileSecond = baseTiles[(posY[entity] + 9 + 10) / 18 * 13 + (posX[entity] + 9 + 4) / 18];
            if (tileFirst < 128) {
                openFirst = 1;
            }
            if (tileSecond < 128) {
                openSecond = 1;
            }
            if (posY[entity] % 18 != 0
                    && (posX[entity] + 9) / 18 == lastBombX[entity] / 18
                    && (posY[entity] + speed[entity] + 9) / 18 == lastBombY[entity] / 18) {
                openSecond = 1;
                openFirst = 1;
            }
            if (openFirst + openSecond == 2) {
                posX[entity] = (posX[entity] + 9) / 18 * 18;
                posY[entity] += speed[entity];
            } else if (openFirst == 1 && openSecond == 0) {
                posX[entity] = (posX[entity] + 9 - speed[entity]) / 18 * 18;
                posY[entity] += speed[entity];
            } else if (openFirst == 0 && openSecond == 1) {
                posX[entity] = (posX[entity] + 9 + speed[entity]) / 18 * 18;
                posY[entity] += speed[entity];
            }
            int tile;
            if ((tile = baseTiles[(posY[entity] + 18) / 18 * 13 + (posX[entity] + 9) / 18]) == 512) {
                posY[entity] = posY[entity] / 18 * 18;
            } else if (tile == 256) {
                if ((abilityFlags[entity] & 4) == 0) {
                    posY[entity] = posY[entity] / 18 * 18;
                }
            } else if ((tile & 128) != 0) {
                if ((abilityFlags[entity] & 2) == 0) {
                    posY[entity] = posY[entity] / 18 * 18;
                }
            }
        }
    }

    private final int chooseCpuDirection(int entity) {
        int[] dirOrder = {0, 1, 2, 3};
        int[] dirCost = {0, 0, 0, 0};
        int cellX = (posX[entity] + 9) / 18;
        int cellY = (posY[entity] + 9) / 18;
        // Near another unit, chooseSafeDirection decides. Its result is also stored in aiChoiceDir,
        // along with the position where it was made; lastDir only changes when the result is
        // non-negative.
        if (isNearDanger(cellX, cellY)) {
            int moveDir = chooseSafeDirection(entity, cellX, cellY);
            aiChoiceDir[entity] = moveDir;
            choiceX[entity] = posX[entity];
            choiceY[entity] = posY[entity];
            if (moveDir >= 0) {
                lastDir[entity] = moveDir;
            }
            return moveDir;
        }
        // With fewer than 6 bricks and no bombs left, the slot wanders at random.
        if (brickCount < 6 && bombCellCount == 0) {
            int dir = pickRandomDirection(entity, cellX, cellY);
            if (dir >= 0) {
                lastDir[entity] = dir;
            }
            return dir;
        }
        // The current cell's own score, without look-ahead, is the bar a move must beat.
        int baseScore = scoreCell(cellX, cellY, cpuPersonalities[entity - 1], 0, 0);
        // A neighbour holding a bomb, wall or brick scores -65535. visited is not cleared between
        // the four searches, so a cell already scored for an earlier direction (order up, left,
        // down, right) adds nothing later.
        if ((aiTiles[(cellY - 1) * 13 + cellX] & 128) == 0
                && (aiTiles[(cellY - 1) * 13 + cellX] & 512) == 0
                && (aiTiles[(cellY - 1) * 13 + cellX] & 256) == 0) {
            dirCost[0] = scoreCell(cellX, cellY - 1, cpuPersonalities[entity - 1], searchDepths[cpuPersonalities[entity - 1]], 0);
        } else {
            dirCost[0] = -65535;
        }
        if ((aiTiles[cellY * 13 + cellX - 1] & 128) == 0
                && (aiTiles[cellY * 13 + cellX - 1] & 512) == 0
                && (aiTiles[cellY * 13 + cellX - 1] & 256) == 0) {
            dirCost[1] = scoreCell(cellX - 1, cellY, cpuPersonalities[entity - 1], searchDepths[cpuPersonalities[entity - 1]], 1);
        } else {
            dirCost[1] = -65535;
        }
        if ((aiTiles[(cellY + 1) * 13 + cellX] & 128) == 0
                && (aiTiles[(cellY + 1) * 13 + cellX] & 512) == 0
                && (aiTiles[(cellY + 1) * 13 + cellX] & 256) == 0) {
            dirCost[2] = scoreCell(cellX, cellY + 1, cpuPersonalities[entity - 1], searchDepths[cpuPersonalities[entity - 1]], 2);
        } else {
            dirCost[2] = -65535;
        }
        if ((aiTiles[cellY * 13 + cellX + 1] & 128) == 0
                && (aiTiles[cellY * 13 + cellX + 1] & 512) == 0
                && (aiTiles[cellY * 13 + cellX + 1] & 256) == 0) {
            dirCost[3] = scoreCell(cellX + 1, cellY, cpuPersonalities[entity - 1], searchDepths[cpuPersonalities[entity - 1]], 3);
        } else {
            dirCost[3] = -65535;
        }
        // sort directions by score, highest first
        for (int p = 0; p < 3; p++) {
            for (int q = p + 1; q < 4; q++) {
                if (dirCost[q] > dirCost[p]) {
                    int tmpDir = dirOrder[p];
                    dirOrder[p] = dirOrder[q];
                    dirOrder[q] = tmpDir;
                    int tmpCost = dirCost[p];
                    dirCost[p] = dirCost[q];
                    dirCost[q] = tmpCost;
                }
            }
        }
        // Staying wins when even the best neighbour scores below the current cell.
        if (dirCost[0] < baseScore) {
            return -1;
        }
        if (dirCost[0] < 0) {
            // every direction scores badly: head for the most open area instead
            for (int idx = 0; idx < 143; idx++) {
                visited[idx] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            dirCost[0] = countOpenCells(cellX, cellY - 1, searchDepths[cpuPersonalities[entity - 1]], 0);
            for (int idx = 0; idx < 143; idx++) {
                visited[idx] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            dirCost[1] = countOpenCells(cellX - 1, cellY, searchDepths[cpuPersonalities[entity - 1]], 0);
            for (int idx = 0; idx < 143; idx++) {
                visited[idx] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            dirCost[2] = countOpenCells(cellX, cellY + 1, searchDepths[cpuPersonalities[entity - 1]], 0);
            for (int idx = 0; idx < 143; idx++) {
                visited[idx] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            dirCost[3] = countOpenCells(cellX + 1, cellY, searchDepths[cpuPersonalities[entity - 1]], 0);
            for (int p = 0; p < 4; p++) {
                dirOrder[p] = p;
            }
            for (int p = 0; p < 3; p++) {
                for (int q = p + 1; q < 4; q++) {
                    if (dirCost[q] > dirCost[p]) {
                        int tmpDir = dirOrder[p];
                        dirOrder[p] = dirOrder[q];
                        dirOrder[q] = tmpDir;
                        int tmpCost = dirCost[p];
                        dirCost[p] = dirCost[q];
                        dirCost[q] = tmpCost;
                    }
                }
            }
            lastDir[entity] = dirOrder[0];
            return dirOrder[0];
        }
        // If the best direction equals the oppositeDir entry for the previous direction, the
        // second-ranked one is used instead.
        int pick = dirOrder[0];
        if (dirOrder[0] == oppositeDir[lastDir[entity]]) {
            pick = dirOrder[1];
        }
        lastDir[entity] = pick;
        return pick;
    }

    // Scores the cells reachable within the given steps, never stepping back toward fromDir.
    private final int scoreCell(int x, int y, int personality, int steps, int fromDir) {
        int score = 0;
        if (visited[y * 13 + x] != 1) {
            visited[y * 13 + x] = 1;
            // Blast cells cost 8000 but the search goes on through them. Bombs, bricks and walls
            // end the branch, and a brick met with 2 steps left adds 2 * 50 = 100 for personality
            // 0.
            if ((aiTiles[y * 13 + x] & 32) != 0) {
                score -= 8000;
            } else if (aiTiles[y * 13 + x] < 2) {
                score += 20;
            } else if ((aiTiles[y * 13 + x] & 1024) != 0) {
                score += dangerWeights[personality];
            } else if ((aiTiles[y * 13 + x] & 128) != 0) {
                return score + bombWeights[personality];
            } else if ((aiTiles[y * 13 + x] & 2048) != 0) {
                score += rivalWeights[personality];
            } else if ((aiTiles[y * 13 + x] & 256) != 0) {
                return score + steps * brickWeights[personality];
            } else if ((aiTiles[y * 13 + x] & 64) != 0) {
                score += itemWeights[personality];
            } else if ((aiTiles[y * 13 + x] & 512) != 0) {
                return 0;
            }
            if (steps > 0) {
                // fromDir is passed down unchanged, so no step in the whole search is opposite to
                // the first move. The bounds keep it within rows 0 to 9 and columns 0 to 11.
                if (y > 0 && fromDir != 2) {
                    score += scoreCell(x, y - 1, personality, steps - 1, fromDir);
                }
                if (x > 0 && fromDir != 3) {
                    score += scoreCell(x - 1, y, personality, steps - 1, fromDir);
                }
                if (y < 9 && fromDir != 0) {
                    score += scoreCell(x, y + 1, personality, steps - 1, fromDir);
                }
                if (x < 11 && fromDir != 1) {
                    score += scoreCell(x + 1, y, personality, steps - 1, fromDir);
                }
            }
        }
        return score;
    }

    private final int countOpenCells(int x, int y, int steps, int blockedDir) {
        int open = 0;
        if (visited[y * 13 + x] != 1) {
            visited[y * 13 + x] = 1;
            // Counts free cells, danger-ray cells and items reachable within steps. Blasts, bombs,
            // bricks and walls end a branch with 0, and other values such as 2048 count nothing
            // but let the search pass.
            if ((aiTiles[y * 13 + x] & 32) != 0) {
                return 0;
            }
            if (aiTiles[y * 13 + x] < 2) {
                open++;
            } else if ((aiTiles[y * 13 + x] & 1024) != 0) {
                open++;
            } else if ((aiTiles[y * 13 + x] & 128) != 0) {
                return 0;
            } else if ((aiTiles[y * 13 + x] & 256) != 0) {
                return 0;
            } else if ((aiTiles[y * 13 + x] & 64) != 0) {
                open++;
            } else if ((aiTiles[y * 13 + x] & 512) != 0) {
                return 0;
            }
            if (steps > 0) {
                if (y > 0) {
                    open += countOpenCells(x, y - 1, steps - 1, blockedDir);
                }
                if (x > 0) {
                    open += countOpenCells(x - 1, y, steps - 1, blockedDir);
                }
                if (y < 9) {
                    open += countOpenCells(x, y + 1, steps - 1, blockedDir);
                }
                if (x < 11) {
                    open += countOpenCells(x + 1, y, steps - 1, blockedDir);
                }
            }
        }
        return open;
    }

    // Counts the free cells reachable from a cell
    private final int countReachable(int x, int y, int depth, int unused) {
        int count = 0;
        if (visited[y * 13 + x] != 1) {
            visited[y * 13 + x] = 1;
            if ((aiTiles[y * 13 + x] & 0x20) != 0) {
                return 0;
            }
            // Values such as 1024 and 2048 match none of the checks below, so they count nothing
            // and do not stop the search.
            if (aiTiles[y * 13 + x] < 2) {
                count++;
            } else {
                if ((aiTiles[y * 13 + x] & 0x80) != 0) {
                    return 0;
                }
                if ((aiTiles[y * 13 + x] & 0x100) != 0) {
                    return 0;
                }
                if ((aiTiles[y * 13 + x] & 0x40) != 0) {
                    count++;
                } else if ((aiTiles[y * 13 + x] & 0x200) != 0) {
                    return 0;
                }
            }
            if (depth > 0) {
                if (y > 0) {
                    count += countReachable(x, y - 1, depth - 1, unused);
                }
                if (x > 0) {
                    count += countReachable(x - 1, y, depth - 1, unused);
                }
                if (y < 9) {
                    count += countReachable(x, y + 1, depth - 1, unused);
                }
                if (x < 11) {
                    count += countReachable(x + 1, y, depth - 1, unused);
                }
            }
        }
        return count;
    }

    // Simulates the player's bomb blast in the four directions
    private final void simulateBlast(int player) {
        int range = blastRange[player];
        int cellX = (posX[player] + 9) / 18;
        int cellY = (posY[player] + 9) / 18;
        // These loops run only so that blocksBlast can set rivalInBlast. Each direction stops at its
        // first blocking cell within range.
        for (int step = 1; step <= range && !blocksBlast(cellX, cellY - step); step++) {}
        for (int step = 1; step <= range && !blocksBlast(cellX, cellY + step); step++) {}
        for (int step = 1; step <= range && !blocksBlast(cellX - step, cellY); step++) {}
        for (int step = 1; step <= range; step++) {
            if (blocksBlast(cellX + step, cellY)) {
                return;
            }
        }
    }

    private final boolean blocksBlast(int x, int y) {
        int index = y * 13 + x;
        // Only the exact value 2048 sets rivalInBlast. The exact value 512, or any cell with bit 0x100,
        // also stops a blast.
        if (aiTiles[index] == 2048) {
            rivalInBlast = true;
            return true;
        }
        if (aiTiles[index] == 512) {
            return true;
        }
        if ((aiTiles[index] & 0x100) != 0) {
            return true;
        }
        return false;
    }

    private final void countCells() {
        // Scans all 143 cells of baseTiles. Burning bricks count as bricks because they keep bit
        // 0x100.
        bombCellCount = 0;
        brickCount = 0;
        for (int x = 0; x < 13; x++) {
            for (int y = 0; y < 11; y++) {
                int tile;
                if (((tile = baseTiles[y * 13 + x]) & 0x80) != 0) {
                    bombCellCount++;
                }
                if ((tile & 0x100) != 0) {
                    brickCount++;
                }
            }
        }
    }

    private final int pickRandomDirection(int player, int x, int y) {
        // Tries the four directions from a random start, skipping the reverse of lastDir, and
        // returns the first whose neighbour countOpenCells accepts at depth 0. Example: start 3
        // tries 3, 0, 1, 2, since i + start & 3 parses as (i + start) & 3.
        int[] dx = {0, -1, 0, 1};
        int[] dy = {-1, 0, 1, 0};
        int start = randomBelow(4);
        for (int i = 0; i < 4; i++) {
            int dir;
            if ((dir = i + start & 3) != oppositeDir[lastDir[player]] && countOpenCells(x + dx[dir], y + dy[dir], 0, 0) != 0) {
                return dir;
            }
        }
        return -1;
    }

    private final void buildDangerMap() {
        for (int i = 0; i < 4; i++) {
            // Clears every slot's last safe-direction record before this tick's decisions.
            choiceX[i] = -1;
            choiceY[i] = -1;
            aiChoiceDir[i] = 255;
        }
        System.arraycopy(baseTiles, 0, dangerMap, 0, 143);
        for (int x = 0; x < 13; x++) {
            for (int y = 0; y < 11; y++) {
                // Keeps only walls (0x200), bricks (0x100), bombs (0x80) and blast cells (0x20),
                // so every other cell becomes 0. A plain bomb gets level 1.
                if ((dangerMap[y * 13 + x] & 0x3a0) == 0) {
                    dangerMap[y * 13 + x] &= 0x3a0;
                }
                if (dangerMap[y * 13 + x] == 128) {
                    dangerMap[y * 13 + x] = 129;
                }
            }
        }
        int size;
        // Each bomb is processed once, in the order nextBombIndex gives.
        boolean[] done = new boolean[size = bombList.size()];
        for (int i = 0; i < size; i++) {
            int index = nextBombIndex(done);
            markBombDanger(index);
            done[index] = true;
        }
    }

    private final int nextBombIndex(boolean[] done) {
        // Returns the first unprocessed bomb whose cell already carries a danger level, so a bomb
        // caught by an earlier ray is handled next and can inherit that level. Otherwise it
        // returns the unprocessed bomb with the smallest timer.
        int result = 0;
        int minTimer = Integer.MAX_VALUE;
        for (int i = 0; i < bombList.size(); i++) {
            if (!done[i]) {
                Tile bomb;
                int cellX = (bomb = (Tile) bombList.elementAt(i)).x / 18;
                int cellY = bomb.y / 18;
                if ((dangerMap[cellY * 13 + cellX] & 0x3f) != 0) {
                    return i;
                }
                if (minTimer > bomb.timer) {
                    minTimer = bomb.timer;
                    result = i;
                }
            }
        }
        return result;
    }

    private final void markBombDanger(int index) {
        Tile bomb;
        int cellX = (bomb = (Tile) bombList.elementAt(index)).x / 18;
        int cellY;
        int cell = (cellY = bomb.y / 18) * 13 + cellX;
        int range = bomb.range;
        // level is 40 minus the fuse, raised to the level already on the bomb's cell. Example:
        // timer 30 gives 10, but if an earlier ray left 25 there, the rays use 25.
        int level = 40 - bomb.timer;
        int current;
        if ((current = dangerMap[cell] & 0x3f) > level) {
            level = current;
        }
        dangerMap[cell] = 0x80 | level;
        // Each ray covers up to range cells, stops at the board edge or at a wall or brick, and
        // only raises levels.
        for (int y = cellY; y >= cellY - range && y >= 0 && (dangerMap[y * 13 + cellX] & 0x300) == 0; y--) {
            if ((dangerMap[y * 13 + cellX] & 0x3f) < level) {
                dangerMap[y * 13 + cellX] = level;
            }
        }
        for (int y = cellY; y <= cellY + range && y <= 10 && (dangerMap[y * 13 + cellX] & 0x300) == 0; y++) {
            if ((dangerMap[y * 13 + cellX] & 0x3f) < level) {
                dangerMap[y * 13 + cellX] = level;
            }
        }
        for (int x = cellX; x <= cellX + range && x <= 12 && (dangerMap[cellY * 13 + x] & 0x300) == 0; x++) {
            if ((dangerMap[cellY * 13 + x] & 0x3f) < level) {
                dangerMap[cellY * 13 + x] = level;
            }
        }
        for (int x = cellX; x >= cellX - range; x--) {
            if (x < 0) {
                return;
            }
            if ((dangerMap[cellY * 13 + x] & 0x300) != 0) {
                return;
            }
            if ((dangerMap[cellY * 13 + x] & 0x3f) < level) {
                dangerMap[cellY * 13 + x] = level;
            }
        }
    }

    private final boolean isNearDanger(int x, int y) {
        // True when slot 0 is dead with fewer than 8 bricks left, when aiFlags has bits 4 and 5
        // set, or when any cell within two cells holds a danger level, a bomb or a blast.
        if (!alive[0] && brickCount < 8) {
            return true;
        }
        if ((aiFlags & 0x30) == 48) {
            return true;
        }
        for (int cx = x - 2; cx <= x + 2; cx++) {
            for (int cy = y - 2; cy <= y + 2; cy++) {
                if (cx >= 0 && cx < 13 && cy >= 0 && cy < 11
                        && ((dangerMap[cy * 13 + cx] & 0xbf) != 0 || (baseTiles[cy * 13 + cx] & 0x20) != 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Chooses a move direction for a computer player
    private final int chooseSafeDirection(int player, int x, int y) {
        boolean[] seen = new boolean[143];
        int[] costs = new int[5];
        // pathDepths is 2 for every personality. Once slot 0 is dead, each neighbour is judged by
        // its own cell only.
        int depth = alive[0] ? pathDepths[cpuPersonalities[player - 1]] : 1;
        // costs[4] is the cost of staying, computed first with a fresh seen array.
        costs[4] = pathCost(x, y, depth, seen, 0);
        for (int i = 0; i < 143; i++) {
            seen[i] = false;
        }
        seen[y * 13 + x] = true;
        // Each neighbour search starts with only the slot's own cell marked seen, so paths cannot
        // return through it. Off-board directions get maxCosts[depth].
        if (y - 1 >= 0) {
            costs[0] = pathCost(x, y - 1, depth, seen, 0);
        } else {
            costs[0] = maxCosts[depth];
        }
        for (int i = 0; i < 143; i++) {
            seen[i] = false;
        }
        seen[y * 13 + x] = true;
        if (y + 1 < 11) {
            costs[2] = pathCost(x, y + 1, depth, seen, 0);
        } else {
            costs[2] = maxCosts[depth];
        }
        for (int i = 0; i < 143; i++) {
            seen[i] = false;
        }
        seen[y * 13 + x] = true;
        if (x - 1 >= 0) {
            costs[1] = pathCost(x - 1, y, depth, seen, 0);
        } else {
            costs[1] = maxCosts[depth];
        }
        for (int i = 0; i < 143; i++) {
            seen[i] = false;
        }
        seen[y * 13 + x] = true;
        if (x + 1 < 13) {
            costs[3] = pathCost(x + 1, y, depth, seen, 0);
        } else {
            costs[3] = maxCosts[depth];
        }
        int best = maxCosts[depth];
        int dir = -1;
        // Chasing is tried only when cpusAlive is 1, or once player 0 is dead and fewer than 8 bricks
        // remain. If it gives -1, the safest-direction search below runs instead.
        if (cpusAlive != 1 && (alive[0] || brickCount >= 8) || (dir = chaseDirection(player, costs)) == -1) {
            for (int i = 0; i < 4; i++) {
                if (costs[i] < best) {
                    best = costs[i];
                    dir = i;
                } else if (costs[i] == best && randomBelow(2) == 0) {
                    dir = i;
                }
            }
            // If no direction beats the limit, or staying is cheaper than the best, the slot stays
            // (-1).
            if (best == maxCosts[depth] || costs[4] < best) {
                dir = -1;
            }
            return dir;
        }
        return dir;
    }

    // Chases the nearest player
    private final int chaseDirection(int player, int[] costs) {
        if (cpusAlive == 1) {
            if ((aiFlags >> 5 & 1) != 0) {
                return -1;
            }
        } else {
            // Unless cpusAlive is 1, only the player whose index is held in bits 5 and 6 of aiFlags
            // chases.
            if ((3 & aiFlags >> 5) != player) {
                return -1;
            }
        }
        int x = posX[player];
        int y = posY[player];
        int target = -1;
        int minDistance = Integer.MAX_VALUE;
        for (int i = 1; i < 4; i++) {
            if (i != player && alive[i]) {
                int dx = posX[i] - x;
                int dy = posY[i] - y;
                int distance;
                // Squared pixel distance is enough to rank rivals. Player 0 is not searched here
                // and becomes the target only when cpusAlive is 1.
                if ((distance = dx * dx + dy * dy) < minDistance) {
                    minDistance = distance;
                    target = i;
                }
            }
        }
        if (cpusAlive == 1) {
            target = 0;
        }
        if (target < 0) {
            return -1;
        }
        int dx = posX[target] - x;
        int dy = posY[target] - y;
        // dir uses the neighbour-cost encoding: 0 up, 1 left, 2 down, 3 right. When the nearest
        // rival shares the exact position, a random direction 0 to 3 is taken.
        int dir = 0;
        if (minDistance == 0) {
            dir = (random.nextInt() >>> 1) % 4;
        } else {
            int pick = (random.nextInt() >>> 1) % 1;
            if (dx == 0 || pick == 0) {
                if (dy > 0) {
                    dir = 2;
                } else {
                    dir = 0;
                }
            }
            if (dy == 0 || pick != 0) {
                if (dx > 0) {
                    dir = 3;
                } else {
                    dir = 1;
                }
            }
        }
        // A chase move whose first-step cost is 255 or more is refused.
        if (costs[dir] >= 255) {
            return -1;
        }
        return dir;
    }

    // Each step's danger value takes one byte; returns the cost of the safest path
    private final int pathCost(int x, int y, int depth, boolean[] seen, int prefix) {
        int[] costs = new int[4];
        for (int i = 0; i < 4; i++) {
            costs[i] = 16777215;
        }
        seen[y * 13 + x] = true;
        int danger = 0;
        int tile;
        // A cell is fatal (255) when dangerMap shows a wall, brick or bomb (0x380) or baseTiles
        // shows a blast. Otherwise its danger is level / 4, or 255 above level 33, which is a fuse
        // of 6 or less.
        if (((tile = dangerMap[y * 13 + x]) & 0x380) == 0 && (baseTiles[y * 13 + x] & 0x20) == 0) {
            int level;
            if ((level = tile & 0x3f) != 0) {
                danger = level > 33 ? 255 : level / 4;
            }
        } else {
            danger = 255;
        }
        // Example at depth 2: a neighbour of danger 0 whose best next cell has danger 2 costs
        // 0x0002 = 2, while a neighbour of danger 1 with a safe next cell costs 0x0100 = 256.
        // Nearer danger therefore weighs more.
        int cost = prefix << 8 | danger;
        if (danger == 255) {
            // A fatal cell fills the remaining bytes with 255, so any path through it compares as
            // worst at its depth.
            for (int i = depth - 1; i > 0; i--) {
                cost = cost << 8 | 0xff;
            }
            return cost;
        }
        if (depth <= 1) {
            return cost;
        }
        // seen is shared by the whole search from one start, so each cell is explored only by the
        // first branch to reach it.
        if (y - 1 >= 0 && !seen[(y - 1) * 13 + x]) {
            costs[0] = pathCost(x, y - 1, depth - 1, seen, cost);
        }
        if (y + 1 < 11 && !seen[(y + 1) * 13 + x]) {
            costs[2] = pathCost(x, y + 1, depth - 1, seen, cost);
        }
        if (x + 1 < 13 && !seen[y * 13 + x + 1]) {
            costs[3] = pathCost(x + 1, y, depth - 1, seen, cost);
        }
        if (x - 1 >= 0 && !seen[y * 13 + x - 1]) {
            costs[1] = pathCost(x - 1, y, depth - 1, seen, cost);
        }
        int min = 16777215;
        for (int i = 0; i < 4; i++) {
            if (costs[i] < min) {
                min = costs[i];
            }
        }
        return cost << 8 | min;
    }

    public final void pauseFor(int delay) {
        // Only with sound on: stops the music, plays sound 6, sleeps for delay ms and, for 500 ms
        // or more, stops that sound again. With sound off it returns at once without waiting.
        if (soundMode == 0) {
            return;
        }
        stopPlayers(2);
        playSound(2, 6);
        try {
            Thread.sleep(delay);
        } catch (Exception ex) {}
        if (delay >= 500) {
            stopPlayers(3);
        }
    }

    // Plays music (type 1) or a sound (type 2)
    public final void playSound(int type, int id) {
        if (soundMode == 0) {
            return;
        }
        // id 5 is dropped entirely on device profiles 20 and 21.
        if (deviceProfile != 20 && deviceProfile != 21 || id != 5) {
            // Profiles in the 60s drop ids 4, 6 and 9. Profile 12 drops id 4, and more when
            // muteEffects is set.
            if (deviceProfile / 10 == 6) {
                if (id == 4) {
                    return;
                }
                if (id == 6) {
                    return;
                }
                if (id == 9) {
                    return;
                }
            }
            if (deviceProfile == 12) {
                if (id == 4) {
                    return;
                }
                if (muteEffects) {
                    if (id == 5) {
                        return;
                    }
                    if (soundMode == 2) {
                        if (id == 10) {
                            return;
                        }
                        if (id == 17) {
                            return;
                        }
                        if (id == 9) {
                            return;
                        }
                        if (gameState == 22 && id == 6) {
                            return;
                        }
                    }
                }
            }
            // Id 4 is not restarted in state 3 while player 8 is
            // playing.
            if (id == 4 && gameState == 3 && midiPlayers[8] != null && midiPlayers[8].getState() == Player.STARTED) {
                return;
            }
            if (id != 6 && id != 4 && id != 8 && id != 15 && id != 16 && id != 18 && id != 13 && id != 10 && id != 17
                    && id != 14 && id != 1 && id != 2 && id != 9 && id != 12) {
                if (soundMode == 2 && type == 2) {
                    return;
                }
                if (soundMode == 3 && type == 1) {
                    return;
                }
            }
            try {
                if (type == 1) {
                    stopPlayers(2);
                    stopPlayers(3);
                    playMusic(id, true);
                    currentMusic = id;
                } else if (type == 2) {
                    // Outside device profiles 20-29 and 60-69, a new sound always stops the group-3
                    // players. On those profiles they are stopped only when no player exists yet
                    // for id.
                    if (deviceProfile / 10 != 2 && deviceProfile / 10 != 6) {
                        stopPlayers(3);
                    } else if (midiPlayers[id] == null) {
                        stopPlayers(3);
                    }
                    playMusic(id, false);
                    currentSound = id;
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public final void toggleSound() {
        if (soundMode == 0) {
            soundMode = 2;
            playSound(2, 8);
            return;
        }
        if (soundMode == 2) {
            soundMode = 3;
            stopPlayers(3);
            playSound(2, 7);
            return;
        }
        if (soundMode == 3) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {}
            stopPlayers(3);
            stopPlayers(2);
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {}
            soundMode = 0;
        }
    }

    public final void saveHighScore() {
        highScore = score;
        openStore();
        saveInt(1, highScore);
        closeStore();
    }

    public final void setScreen(int newState) {
        if (deviceProfile != 6) {
            System.gc();
        }
        switch (newState) {
            case 2:
                setSoftkeys("OK", null);
                setBackgroundColor(0, 36, 170);
                break;
            case 3:
                setSoftkeys(gameTexts[20], gameTexts[10]);
                bombList.removeAllElements();
                itemTaken = 0;
                setBackgroundColor(0, 36, 170);
                gameState = newState;
                stopPlayer(3);
                playSound(2, 8);
                break;
            case 4:
                setSoftkeys(gameTexts[20], gameTexts[23]);
                break;
            case 5:
            case 6:
                helpScroll = 0;
                helpLineCount = instructionText.length;
                setSoftkeys(null, gameTexts[23]);
                break;
            case 7:
                for (int i = 0; i < 4; i++) {
                    bombCountMax[i] = 1;
                    blastRange[i] = 2;
                    abilityFlags[i] = 0;
                    roundWins[i] = 0;
                }
                setSoftkeys(gameTexts[20], gameTexts[21]);
                break;
            case 8:
                setSoftkeys(gameTexts[20], gameTexts[23]);
                break;
            case 9:
                setSoftkeys(gameTexts[20], gameTexts[23]);
                break;
            case 12:
                setSoftkeys(null, " ");
                bombList.removeAllElements();
                break;
            case 14:
                setSoftkeys(null, gameTexts[11]);
                playSound(1, 3);
                break;
            case 15:
                for (int i = 0; i < 4; i++) {
                    heroFrame[i] = 0;
                    alive[i] = false;
                }
                setSoftkeys(gameTexts[20], null);
            case 17:
                gameState = newState;
                stopPlayers(2);
                playSound(2, 18);
                if (!demoMode) {
                    if (roundWinner > 0) {
                        cpuWins[roundWinner - 1]++;
                        openStore();
                        saveIntArray(11, cpuWins);
                        closeStore();
                    } else {
                        drawCount++;
                    }
                }
                setSoftkeys(null, null);
                break;
            case 16:
                playSound(2, 13);
                setSoftkeys(gameTexts[20], null);
                break;
            case 18:
                if (roundWinner == 0) {
                    playSound(2, 15);
                } else {
                    playSound(2, 2);
                }
                setSoftkeys(gameTexts[20], null);
                break;
            case 19:
                if (backgroundImages[0] != null) {
                    backgroundImages[0] = null;
                }
                System.gc();
                backgroundImages[0] = spriteSheet[146 + roundWinner];
                playSound(2, 16);
                break;
            case 20:
                setSoftkeys(null, null);
                bombList.removeAllElements();
                break;
            case 21:
                playSound(1, 0);
                setSoftkeys(null, gameTexts[11]);
                break;
            case 22:
                wasInterrupted = false;
                setSoftkeys(gameTexts[20], null);
                setBackgroundColor(0, 36, 170);
                // returnState must be read before state is overwritten at the end of this
                // method.
                returnState = gameState;
                stopPlayers(2);
                playSound(2, 9);
                break;
            case 23:
                gameState = newState;
                stopPlayers(2);
                playSound(2, 12);
                setSoftkeys(null, null);
                bombList.removeAllElements();
                break;
            case 24:
                openStore();
                saveInt(6, 0);
                closeStore();
                setSoftkeys(gameTexts[20], null);
                setBackgroundColor(0, 0, 0);
                bombList.removeAllElements();
                break;
            case 28:
                gameState = newState;
                stopPlayers(2);
                playSound(2, 13);
                setSoftkeys(null, null);
                alive[0] = false;
                break;
            case 29:
                playSound(2, 14);
                bombList.removeAllElements();
                break;
            case 30:
                setSoftkeys(gameTexts[20], null);
                setBackgroundColor(0, 0, 0);
                break;
            case 32:
                stopPlayers(2);
                setSoftkeys(gameTexts[20], gameTexts[23]);
                break;
            case 98:
                setSoftkeys(gameTexts[13], gameTexts[14]);
                break;
            case 99:
                stopPlayers(2);
                stopPlayers(3);
                setSoftkeys(null, null);
                break;
            default:
                break;
        }
        System.gc();
        gameState = newState;
        stateCounter = 0;
        stateFrame = 0;
        lastCursorX = -1;
        lastCursorY = -1;
        commandRefreshFrame = stateFrame + 1;
    }

    public final void hideNotify() {
        if (pauseState == -10) {
            return;
        }
        try {
            pauseState = 100;
            resetKeys();
            stopPlayers(2);
            stopPlayers(3);
            if (gameState == 28) {
                if (stateCounter < 30) {
                    wasInterrupted = true;
                } else if (lives >= 0) {
                    wasInterrupted = true;
                }
            }
            if (gameState == 12 || gameState == 13 || gameState == 20) {
                wasInterrupted = true;
            }
            if (gameState == 14 || gameState == 21) {
                setScreen(22);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void showNotify() {
        if (pauseState == -10) {
            return;
        }
        stateFrame = 0;
        if (pauseOnResume && (gameState == 0 || gameState == 1 || gameState == 8 || gameState == 20 || gameState == 28 || gameState == 29)) {
            pauseState = 1;
            return;
        }
        pauseState = 0;
    }

    public final void drawLanguageMenu() {
        int top = 115 + gapY;
        // Rows share the space from top down to twice screenHeight. For example, screenHeight 128,
        // gapY 0 and three items give a spacing of (256 - 115) / 3 = 47. languageCount must not be
        // 0.
        int spacing = (canvasHeight * 240 / 120 - top) / languageCount;
        if (stateFrame == 1) {
            drawTitleBackground(canvasGraphics);
            for (int i = 0; i < languageCount; i++) {
                drawText(canvasGraphics, langNames[i], 64, top + i * spacing);
            }
        }
        drawCursor(canvasGraphics, 34, top + stateCounter * spacing);
    }

    public final void drawTitleBackground(Graphics graphics) {
        fillRectColor(graphics, 0, 0, screenWidth, canvasHeight);
        drawSprite(graphics, spriteSheet, 0, (canvasWidth - getImageWidth(spriteSheet, 0)) / 2, 6 + gapY / 2);
    }

    public final void drawMainMenu(Graphics g) {
        int menuVerticalSpacing;
        int x = 8 + boardLeft;

        menuVerticalSpacing = 30 - (isLowRes ? 2 : 0);
        // Draw background image
        if (stateFrame == 1) {
            drawTitleBackground(g);

            drawSpriteScaled(g, spriteSheet, 123, (canvasWidth - getImageWidth(spriteSheet, 123)) / 2, (240 * canvasHeight) / 120 - getImageHeight(spriteSheet, 123) - (isLowRes ? 2 : 6) - (displayHeight > 300 ? 2 : 0) - (displayHeight > 320 ? 6 : 0));

            drawSpriteScaled(g, spriteSheet, 122, x + 136, 96 + gapY);

            int highScoreY = 105 + 3 * menuVerticalSpacing + menuVerticalSpacing / 2 - 1 + gapY;
            int highScoreX = x + 32 + getImageWidth(wordImages, 5) + 8 + 70;
            drawSpriteScaled(g, wordImages, 5, x + 32, highScoreY + 4);
            drawNumber(g, highScoreX, highScoreY, highScore, 7);  // Draw the high score

            // Draw menu text
            if (gameState == 3) {
                drawSpriteScaled(g, wordImages, 2, x + 32, 105 + gapY);
                drawSpriteScaled(g, wordImages, 1, x + 32, 105 + menuVerticalSpacing + gapY);
                drawSpriteScaled(g, wordImages, 14, x + 32, 105 + menuVerticalSpacing * 2 + gapY);

            } else if (gameState == 32) {
                drawText(g, gameTexts[22], x + 32, 105 + gapY);
                drawText(g, gameTexts[9], x + 32, 105 + menuVerticalSpacing + gapY);
            }
        }

        int menuSelectY = 0;
        if (gameState == 3) {
            menuSelectY = 105;
        } else {
            menuSelectY = 105;
        }
        drawCursor(g, x + 5, menuSelectY + (stateCounter * menuVerticalSpacing) + gapY);  // Draw menu selection cursor
    }

    public final void drawOptions() {
        int menuVerticalSpacing;

        int x = 4 + boardLeft;

        // Calculate y-spacing between menu items
        menuVerticalSpacing = 34 + ((screenHeight > 140) ? 6 : 0);

        // Draw background image
        if (stateFrame == 1) {
            drawTitleBackground(canvasGraphics);
            // Draw menu title
            drawSpriteScaled(canvasGraphics, wordImages, 14, (canvasWidth * 5 / 4 - getImageWidth(wordImages, 14)) / 2, 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);

            String menuS = ": ";
            String playOptionString = gameTexts[0] + menuS;

            // soundMode 2 and 3 pick their own labels; any other value shows gameTexts[2].
            if (soundMode == 2) {
                playOptionString += gameTexts[3];

            } else if (soundMode == 3) {
                playOptionString += gameTexts[4];

            } else {
                playOptionString += gameTexts[2];
            }

            drawText(canvasGraphics, playOptionString, x + 34, 140 + gapY);

            drawText(canvasGraphics, gameTexts[25] + menuS + langNames[currentLanguage], x + 34, 140 + menuVerticalSpacing + gapY);
            drawText(canvasGraphics, gameTexts[24], x + 34, 140 + menuVerticalSpacing * 2 + gapY);
        }

        int menuSelectY = 0;

        menuSelectY = 140;  // Calculate the y-position for the menu selection cursor

        drawCursor(canvasGraphics, x + 6, menuSelectY + (stateCounter * menuVerticalSpacing) + gapY);  // Draw menu selection cursor
    }

    public final void drawExitConfirm() {
        int menuVerticalSpacing;

        int x = 4 + boardLeft;

        // Calculate y-spacing between menu items
        menuVerticalSpacing = 34 + ((screenHeight > 140) ? 6 : 0);

        // Draw background image
        if (stateFrame == 1) {
            drawTitleBackground(canvasGraphics);
            // Draw menu text
            String menuMyTitle = gameTexts[10];
            drawText(canvasGraphics, menuMyTitle, (canvasWidth * 5 / 4 - getTextWidth(menuMyTitle)) / 2, 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);
            String menuMySubTitle = gameTexts[12];
            drawText(canvasGraphics, menuMySubTitle, x + 26, 150 + menuVerticalSpacing + gapY);
        }
    }

    public final void drawHelp(boolean showScores) {
        int menuHighScoreY = 146;

        int lineSpacing = helpLineSpacing;

        if (stateFrame == 1) {
            if (showScores || helpScroll == 0 || helpScroll == (helpLineCount - helpVisibleLines)) {
                drawTitleBackground(canvasGraphics);

                drawText(canvasGraphics, gameTexts[24], ((canvasWidth * 5 / 4 - getTextWidth(gameTexts[24])) / 2), 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);
            } else {

                if (helpScroll == 0) {
                    fillRectClipped(canvasGraphics, 0, 62, (canvasWidth * 120) / 240,
                            (((((helpVisibleLines * lineSpacing) + 22) + 3) * 120) / 240) + 1);
                    drawText(canvasGraphics, gameTexts[24], ((canvasWidth * 5 / 4 - getTextWidth(gameTexts[24])) / 2), 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);

                } else {
                    fillRectClipped(canvasGraphics, 0, 73, canvasWidth * 120 / 240,
                            ((((helpVisibleLines * lineSpacing) + 22) + 3) * 120) / 240);

                }
            }

            // Draw the scroll-up marker when not at the top of the list
            if (helpScroll != 0) {
                drawSpriteScaled(canvasGraphics, spriteSheet, 90, (canvasWidth - getImageWidth(spriteSheet, 90)) / 2, 124);
            }

            canvasGraphics.setColor(0xFF, 0xFF, 0xFF);

            // Draw the visible lines
            for (int i = 0; i < helpVisibleLines && helpScroll + i != helpLineCount; i++) {
                // helpScroll is the first visible line, and drawing stops after helpVisibleLines lines or
                // at helpLineCount. The row is halved to pixels, so helpLineSpacing 16 and i = 2 give (146 +
                // 32) / 2 = 89.
                drawOutlinedText(canvasGraphics, instructionText[helpScroll + i], ((screenWidth - menuFont.stringWidth(instructionText[helpScroll + i])) / 2), (menuHighScoreY + (i * lineSpacing)) * 120 / 240);
            }

            canvasGraphics.setColor(0x00, 0xFF, 0xAD);

            final int bottomY = menuHighScoreY + (helpVisibleLines * lineSpacing) + 2;
            if (helpScroll < (helpLineCount - helpVisibleLines)) {
                drawSpriteScaled(canvasGraphics, spriteSheet, 91, (canvasWidth - getImageWidth(spriteSheet, 90)) / 2, bottomY);
            }
        }
    }

    public final void exitApp() {
        /* Gracefully release all resources */
        gameState = -1;

        stopPlayers(3);

        stopPlayers(2);

        Thread.yield();

        SB.getInstance().notifyDestroyed();
        Thread.yield();
    }

    public final void playerUpdate(Player anyPlayer, String event, Object eventData) {
    }

    public final void checkSongEnded() {
        if (currentMusic == -1) {
            return;
        }
        if (midiPlayers[currentMusic] == null) {
            return;
        }
        try {
            // Restart the music when it has stopped
            if ((soundMode == 2) && ((stateFrame - musicStartFrame) > 10) && (midiPlayers[currentMusic].getState() != Player.STARTED)) {
                playSound(1, currentMusic);
            }
        } catch (Exception e) { }
    }

    public final void loadMidi(int number) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/" + number + (".mid"));
            midiPlayers[number] = Manager.createPlayer(in, "audio/midi");  // Construct player
            try {
                midiPlayers[number].addPlayerListener(this);  // Add player listener
                midiPlayers[number].realize();  // Realise
                midiPlayers[number].prefetch();
                // Applies the current musicVolume to every loaded player, including this one.
                setVolume(musicVolume);

            } catch (Exception e) {
            }

            in.close();  // Free up MIDI stream

        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception ex) { }
        }
    }

    final void stopPlayers(int which) {
        if (which == 2) {
            stopPlayer(currentMusic);
        } else if (which == 3) {
            stopPlayer(currentSound);
        }
    }

    final void stopPlayer(int number) {
        if (number < 0) {
            return;
        }
        if (midiPlayers[number] == null) {  // Player already released or never created
            return;
        }
        try {
            midiPlayers[number].stop();
            if (shouldReleasePlayer()) {
                midiPlayers[number].deallocate();
                midiPlayers[number].close();
                midiPlayers[number] = null;  // Destroy player
                if ((deviceProfile / 10) != 6) {
                    System.gc();  // Request garbage collection
                }
            }
        } catch (Exception e) { }
    }

    public final boolean shouldReleasePlayer() {
        return (((deviceProfile / 10) == 2) || (deviceProfile == 50) || ((deviceProfile / 10) == 6) || (deviceProfile == 11) || (deviceProfile == 14) || ((deviceProfile == 12) && (pauseState > 0)) || ((deviceProfile / 10) == 9) || ((deviceProfile / 10) == 3) || (deviceProfile == 46));
    }

    public final void playMusic(int number, boolean loop) {
        // Consumes a pauseState of 1 while muteEffects is set, and skips this start.
        if (muteEffects && (pauseState == 1)) {
            pauseState = 0;
            return;
        }
        if (deviceProfile == 51) {
            if (musicStartFrame != 0) {
                return;
            }
        }
        if (deviceProfile == 12) {
            if (pauseState > 0) {
                return;
            }
        }

        musicStartFrame = stateFrame;

        if (midiPlayers[number] == null) {  // Player has not yet been instantiated
            loadMidi(number);
        }

        try {
            midiPlayers[number].setLoopCount(loop ? -1 : 1);
        } catch (Exception e) { }
        try {
            if (deviceProfile == 12) {
                Thread.sleep(80);
            }
            if ((deviceProfile == 12 || deviceProfile == 11 || deviceProfile == 14) && (gameState != 22)) {
                try {
                    midiPlayers[number].setMediaTime(0);  // Set theme back to position 0
                } catch (Exception e) { }
            }
            if (deviceProfile == 12) {
                Thread.sleep(80);
            }
            midiPlayers[number].start();  // Start playing from here

            if ((deviceProfile / 10) == 6) {
                if (loop) {
                    Thread.sleep(600);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void setVolume(int volume) {

        if (audioEnabled) {
            try {
                for (int i = 0; i < midiPlayers.length; i++) {  // Search through list of loaded players
                    if (midiPlayers[i] != null) {
                        VolumeControl vcMidi = (VolumeControl)midiPlayers[i].getControl("VolumeControl");
                        if (vcMidi != null) {
                            vcMidi.setLevel(volume);
                        }
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    public final int pow(int base, int exp) {
        // Return 1 when exponent is 0 (no multiplications)
        if (exp == 0) {
            return 1;
        } else {
            int baseMultiplied = 1;
            for (int i = 0; i < exp; i++) {

                baseMultiplied *= base;

            }
            return baseMultiplied;
        }
    }

    public final int toUnsigned(byte singlebyte) {
        if (singlebyte >= 0x00) {
            return singlebyte;
        } else {
            return (0x80 + (singlebyte + 0x80)); // Return unsigned byte value
        }
    }

    public final void saveInt(int offset, int data) {
        try {
            byte[] intbyte = new byte[4];  //  Create new byte array

            for (int i = 0; i < 4; i++) {
                intbyte[i] = (byte) ((data / pow(256, i)) % 256);
            }
            if (offset >= saveStore.getNextRecordID()) {
                ensureRecords(offset, saveStore);
            }

            saveStore.setRecord(offset, intbyte, 0, 4);
        } catch (Exception e) { }
    }

    public final int loadInt(int offset) {
        int data = 0;

        try {
            byte[] intbyte = saveStore.getRecord(offset);
            for (int i = 0; i < 4; i++) {
                data += (toUnsigned(intbyte[i]) * pow(256, i));
            }
        } catch (Exception e) {
            data = 0;

            // Record 2 defaults to 3 when deviceProfile is 100 and to 2 otherwise. Every other record
            // defaults to 0.
            if (offset == 2) {
                if (deviceProfile == 100) {
                    data = 3;
                } else {
                    data = 2;
                }
            }

            // Store the default value
            saveInt(offset, data);

        }

        return data;
    }

    public final int[] loadIntArray(int offset, int minSize) {
        int[] data = new int[Math.max(minSize, 4)];

        int value = loadInt(offset);

        for (int i = 0; i < 4; i++) {
            data[i] = (byte)((value / pow(256, i)) % 256);
        }

        if (offset == 3) {

            for (int i = 0; i < data.length; i++) {

                System.out.println("data[" + i + "]=" + data[i]);
            }
        }
        return data;
    }

    public final void saveIntArray(int offset, int[] data) {
        // Packs the first four values as bytes into one int record
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value += (toUnsigned((byte)data[i]) * pow(256, i));
        }

        saveInt(offset, value);

    }

    public final void openStore() {
        try {
            saveStore = RecordStore.openRecordStore("sbman", true);
        } catch (Exception e) { }
    }

    public final void closeStore() {
        try {
            saveStore.closeRecordStore();
        } catch (Exception e) {}
    }

    public final boolean isFirstRun() {
        RecordStore irs = null;

        try {
            irs = RecordStore.openRecordStore("sbman", true);
            if (irs.getNumRecords() == 0) {
                irs.closeRecordStore();
                return true;
            } else {
                irs.getRecord(1);
                irs.closeRecordStore();
            }
        } catch (Exception stex) {
            try {
                if (irs != null) {
                    irs.closeRecordStore();
                }
            } catch (Exception ex) {}
            return true;
        }
        return false;
    }

    public final void ensureRecords(int offset, RecordStore rs) {
        try {
            byte[] zeroByte = {0};
            int recordID = rs.getNextRecordID();
            while (offset >= (recordID++)) {
                rs.addRecord(zeroByte, 0, zeroByte.length);
            }
        } catch (Exception bugEx) {}
    }

    public final void setSoftkeys(String left, String right) {
        setSoftKey(0, left);
        setSoftKey(1, right);
    }

    public final void setBackgroundColor(int red, int green, int blue) {
        fillRed = red;
        fillGreen = green;
        fillBlue = blue;
    }

    public final void fillRectColor(Graphics g, int x, int y, int width, int depth) {
        final int originalColor = g.getColor();
        g.setColor(fillRed, fillGreen, fillBlue);
        g.fillRect(x, y, width, depth);
        g.setColor(originalColor);
    }

    public final void fillRectClipped(Graphics g, int x, int y, int width, int depth) {
        // Keep the rectangle above the canvas height
        int heightMax = canvasHeight - y;
        if ((y + depth) > canvasHeight) {
            depth = heightMax;
        }
        fillRectColor(g, x, y, width, depth);
    }

    public final void drawCursor(Graphics g, int x, int y) {
        int cursorX = x;
        int cursorY = y;

        if (gameState != 22) {
            if ((lastCursorX != cursorX) || (lastCursorY != cursorY)) {
                // Remove old cursor

                lastCursorX = lastCursorX * 120 / 240;
                lastCursorY = lastCursorY * 120 / 240;

                if (lastCursorX != -1) {
                    fillRectColor(g, lastCursorX, lastCursorY, spriteSheet[63].getWidth(), spriteSheet[63].getHeight());  // Erase old cursor

                }

                // Set new cursor
                lastCursorX = cursorX;
                lastCursorY = cursorY;
            }
            // Clear the area under the new cursor
            fillRectColor(g, cursorX * 120 / 240, cursorY * 120 / 240, spriteSheet[63].getWidth(), spriteSheet[63].getHeight());
        }

        // Switches between frames 63 and 64 every four ticks. abs keeps the index valid after
        // stateFrame wraps negative.
        drawSpriteScaled(g, spriteSheet, 63 + (Math.abs((stateFrame % 8)) / 4), cursorX, cursorY);  // Alternating frames
    }

    public final boolean isMenuScreen() {
        return (gameState == 12 || gameState == 13 || gameState == 14 || gameState == 17 || gameState == 15 || gameState == 20 || gameState == 21 || gameState == 28 || gameState == 23);
    }

    public final boolean isImageAllowed(Image[] sheet, int index) {
        if (!isMenuScreen()) {
            // Allow only menu screen images
            return false;
        }
        if (sheet == spriteSheet) {
            // Restrict some indexes in the sprite sheet
            if (((index >= 1) && (index <= 75)) || ((index >= 100) && (index <= 117)) || ((index >= 124) && (index <= 145))) {
                return true;
            }
        } else if (sheet == backgroundImages) {
            return true;
        }
        return false;
    }

    public final void drawSprite(Graphics g, Image[] sheet, int frame, int x, int y) {

        drawSpriteScaled(g, sheet, frame, x, y);
    }

    public final void drawSpriteScaled(Graphics g, Image[] sheet, int frame, int x, int y) {
        int xloc, yloc;

        if (((sheet == spriteSheet) && (y < 42 + clipLimit)) || !isImageAllowed(sheet, frame)) {
            // Use raw coordinates
            xloc = x * 120 / 240;
            yloc = y * 120 / 240;
        } else {
            // Draw scaled coordinates
            xloc = (x - boardLeft) * 120 * 10 / 9 / 240 + ((screenWidth - 132) / 2);
            yloc = y * 120 * 10 / 9 / 240;
        }

        if (drawMode != 0) {
            if (sheet == spriteSheet) {
                try {
                    g.drawImage(pngTiles[frame], xloc, yloc, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
            }
            return;
        }

        if (frame >= sheet.length) {
            // Don't draw when the sprite index is outside range
            return;
        }

        if (sheet[frame] == null) {
            return;
        }

        g.drawImage(sheet[frame], xloc, yloc, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        int textX = x * 120 / 240;
        int textY = y * 120 / 240;

        textY += 4;
        if (fontImage == null) {
            return;
        }
        textY -= 5;

        int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
        char c, compareChars[];
        text = text.toLowerCase();

        int charWidthCurrent = 0;
        int charCurrent = 0;
        int charXOffset = 0;

        compareChars = text.toCharArray();

        for (int i = 0; i < compareChars.length; i++) {
            c = compareChars[i];
            charCurrent = 0;
            // Look the character up in the main font
            while ("abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
                    .charAt(charCurrent) != c) {
                charCurrent++;
                if (charCurrent == charCount) {
                    break;
                }
            }

            // Setup width
            charWidthCurrent = 3;
            charXOffset = charCurrent % defaultCharCount * 7;

            if (charCurrent < charCount) {
                charWidthCurrent = charWidths[charCurrent];
                charXOffset = charOffsets[charCurrent];
            }

            if ((deviceProfile == 13) && (oldClipHeight == 144)) {
                oldClipHeight = 208;
            }

            if (charCurrent < charCount) {
                g.clipRect(textX, textY, charWidthCurrent, 12);

                g.drawImage(fontImage, textX - charXOffset,
                        textY - (12 * (charCurrent / defaultCharCount)), Graphics.TOP | Graphics.LEFT);
            } else if (banner != null) {
                int czIndex = 0;
                while (charset.charAt(czIndex) != c) {
                    czIndex++;
                    if (czIndex == czCharCount) {
                        // Not found - ignore character
                        break;
                    }
                }
                charWidthCurrent = 3;

                if (czIndex < czCharCount) {
                    // Extra character found
                    charWidthCurrent = czCharWidths[czIndex];
                    charXOffset = czCharOffsets[czIndex];

                    g.clipRect(textX, textY, charWidthCurrent, 12);

                    g.drawImage(banner, textX - charXOffset,
                            textY - (12 * (czIndex / defaultCharCount)),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            textX += (charWidthCurrent + 1);

            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        }
    }

    public final int getImageHeight(Image[] sheet, int frame) {
        return (sheet == null || frame >= sheet.length) ? 10 : (sheet[frame].getHeight() * 240 / 120);
    }

    public final int getImageWidth(Image[] sheet, int frame) {
        return (sheet == null || frame >= sheet.length) ? 10 : (sheet[frame].getWidth() * 240 / 120);
    }

    public final int getTextWidth(String text) {
        char c;
        int length = 0;
        char compareChars[] = text.toLowerCase().toCharArray();

        int charCurrent = 0;
        for (int i = 0; i < compareChars.length; i++) {
            c = compareChars[i];
            charCurrent = 0;
            while ("abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
                    .charAt(charCurrent) != c) {
                charCurrent++;
                if (charCurrent == charCount) {
                    break;
                }
            }
            if (charCurrent < charCount) {
                length += charWidths[charCurrent];
            } else { // Characters outside the main font
                length += 3;
            }
            length++;
        }
        return ((length - 1) * 240 / 120);  // Reduce extra padding of last char so alignment can be done correctly

    }

    public final void setSoftKey(int key, String text) {
        // Both priorities shift up by one when deviceProfile is 120.
        int popSoft = 0 + ((deviceProfile == 120) ? 1 : 0);
        int popSoft2 = 1 + ((deviceProfile == 120) ? 1 : 0);

        if (key == 0) {
            if ((text == null) && (okCommand != null)) {
                if (compactMode) {
                    removeCommand(okCommand);
                }
                okCommand = null;
            } else if (text == null) {
                return;
            } else {
                if (okCommand == null) {
                    okCommand = new Command(text, Command.OK, popSoft);
                    if (compactMode) {
                        addCommand(okCommand);
                    }
                } else if (!okCommand.getLabel().equals(text)) {
                    if (compactMode) {
                        removeCommand(okCommand);
                    }
                    okCommand = new Command(text, Command.OK, popSoft);
                    if (compactMode) {
                        addCommand(okCommand);
                    }
                }
            }
        } else if (key == 1) {
            if ((text == null) && (backCommand != null)) {
                if (compactMode) {
                    removeCommand(backCommand);
                }
                backCommand = null;
            } else if (text == null) {
                return;
            } else {
                if (backCommand == null) {
                    backCommand = new Command(text, Command.BACK, popSoft2);
                    if (compactMode) {
                        addCommand(backCommand);
                    }
                } else if (!backCommand.getLabel().equals(text)) {
                    if (compactMode) {
                        removeCommand(backCommand);
                    }
                    backCommand = new Command(text, Command.BACK, popSoft2);
                    if (compactMode) {
                        addCommand(backCommand);
                    }
                }
            }
        }
        // updateFrame draws the soft keys on the next frame, once stateFrame reaches this value.
        commandRefreshFrame = stateFrame + 1; // Update commands during next frame
    }

    public final void paint(Graphics g) {
        if (g == null) {
            return;
        }

        if (cachedImage == null) {
            // Nothing to paint before the cache has been created
            return;
        }

        if (isFirstFrame) {
            return;
        }

        g.drawImage(cachedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void updateFrame() {
        isFirstFrame = false;

        if ((!compactMode) && (stateFrame == commandRefreshFrame)) {
            // Soft keys are drawn by the canvas itself
            try {
                drawSoftKeys(canvasGraphics);
                commandRefreshFrame = -1;
            } catch (Exception e) {
            }
        }

        repaint();

        serviceRepaints();

        if (((deviceProfile == 70) || (deviceProfile == 71))) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }

        }
        if ((deviceProfile != 70) && (deviceProfile != 71)) {
            isFirstFrame = true;
        }

        if ((deviceProfile / 10) == 5) {
            try {
                Thread.sleep(25);
            } catch (Exception e) {
            }
        }

        // Do not hog the CPU
        if ((deviceProfile != 42) && (deviceProfile != 43)) {
            Thread.yield();
        }

        // Incremented last, so a commandRefreshFrame of stateFrame + 1 set during this frame
        // matches on the next call.
        stateFrame++;
    }

    public final void drawSoftKeys(Graphics g) {
        if (okCommand == null && backCommand == null) {
            // Do not paint
            return;
        }

        if (spriteSheet == null || spriteSheet[120] == null) {
            return;
        }

        final int y = canvasHeight;

        // Draw softkeys separator bar
        g.drawImage(spriteSheet[120], (screenWidth - spriteSheet[120].getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);

        final int textOffset = (lineOffset - 12) / 2 + 2;

        final int textY = y + textOffset + ((screenHeight > 140) ? 1 : 0);

        // Draw softKeys
        if (okCommand != null) {
            drawText(g, okCommand.getLabel(), 12, (textY * 240 / 120));
        }
        if (backCommand != null) {
            drawText(g, backCommand.getLabel(), canvasWidth - getTextWidth(backCommand.getLabel()) - 12, (textY * 240 / 120));

        }
    }

    static final int rgb(int r, int g, int b) {
        return ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
    }

    public final void pause (long time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (Exception ignored)
        {
        }
    }

    public final int consumeSoftKeyFlags ()
    {
        int flags = rawKeys;
        rawKeys &= ~0x200000;
        rawKeys &= ~0x400000;
        return flags;
    }

    public final void resetKeys ()
    {
        rawKeys = 0;
        keyState = 0;
        heldKeys = 0;
    }

    public final Graphics getOffscreenGraphics ()
    {
        if (cachedImage == null)
        {
            cachedImage = Image.createImage(screenWidth, screenHeight);
        }

        return cachedImage.getGraphics();
    }

    public final void resetCheatOne ()
    {
        cheatOneDone = false;
        cheatIndexOne = 0;
    }

    public final void resetCheatTwo ()
    {
        cheatTwoDone = false;
        cheatIndexTwo = 0;
    }

    public final void resetCheatThree ()
    {
        cheatThreeDone = false;
        cheatIndexThree = 0;
    }

    public final void resetCheatFour ()
    {
        cancelRequested = false;
        cheatIndexFour = 0;
    }

    public final void keyPressed (int keyCode)
    {
        if (!cheatOneDone && keyCode == cheatCodeOne[cheatIndexOne])
        {
            cheatIndexOne++;
            if (cheatIndexOne == cheatCodeOne.length)
            {
                cheatOneDone = true;
            }
        }
        else
        {
            cheatIndexOne = 0;
        }

        if (!cheatTwoDone && keyCode == cheatCodeTwo[cheatIndexTwo])
        {
            cheatIndexTwo++;
            if (cheatIndexTwo == cheatCodeTwo.length)
            {
                cheatTwoDone = true;
            }
        }
        else
        {
            cheatIndexTwo = 0;
        }

        if (!cheatThreeDone && keyCode == cheatCodeThree[cheatIndexThree])
        {
            cheatIndexThree++;
            if (cheatIndexThree == cheatCodeThree.length)
            {
                cheatThreeDone = true;
            }
        }
        else
        {
            cheatIndexThree = 0;
        }

        if (!cancelRequested && keyCode == cheatCodeFour[cheatIndexFour])
        {
            cheatIndexFour++;
            if (cheatIndexFour == cheatCodeFour.length)
            {
                cancelRequested = true;
            }
        }
        else
        {
            cheatIndexFour = 0;
        }

        if (!cheatFiveDone && keyCode == cheatCodeFive[cheatIndexFive])
        {
            cheatIndexFive++;
            if (cheatIndexFive == cheatCodeFive.length)
            {
                cheatFiveDone = true;
            }
        }
        else
        {
            cheatIndexFive = 0;
        }

        updateKeyState(keyCode, true);
    }

    public final void keyReleased (int keyCode)
    {
        updateKeyState(keyCode, false);
    }

    private int updateKeyState (int keyCode, boolean pressed)
    {
        // rawKeys holds one bit per held key: keypad 0-9 use bits 0-9, star and pound use 0x400
        // and 0x800, directions use 0x10000-0x80000, fire uses 0x100000, and the soft keys use
        // 0x200000 and 0x400000. Keypad codes are matched first, so a digit key never sets a
        // direction bit.
        switch (keyCode)
        {
            case KEY_NUM0:
                if (pressed)
                {
                    rawKeys |= 1;
                }
                else
                {
                    rawKeys &= (~1);
                }
                return 0;
            case KEY_NUM1:
                if (pressed)
                {
                    rawKeys |= 2;
                }
                else
                {
                    rawKeys &= (~2);
                }
                return 10;
            case KEY_NUM2:
                if (pressed)
                {
                    rawKeys |= 4;
                }
                else
                {
                    rawKeys &= (~4);
                }
                return 2;
            case KEY_NUM3:
                if (pressed)
                {
                    rawKeys |= 8;
                }
                else
                {
                    rawKeys &= (~8);
                }
                return 10;
            case KEY_NUM4:
                if (pressed)
                {
                    rawKeys |= 0x10;
                }
                else
                {
                    rawKeys &= (~0x10);
                }
                return 4;
            case KEY_NUM5:
                if (pressed)
                {
                    rawKeys |= 0x20;
                }
                else
                {
                    rawKeys &= (~0x20);
                }
                return 5;
            case KEY_NUM6:
                if (pressed)
                {
                    rawKeys |= 0x40;
                }
                else
                {
                    rawKeys &= (~0x40);
                }
                return 6;
            case KEY_NUM7:
                if (pressed)
                {
                    rawKeys |= 0x80;
                }
                else
                {
                    rawKeys &= (~0x80);
                }
                return 7;
            case KEY_NUM8:
                if (pressed)
                {
                    rawKeys |= 0x100;
                }
                else
                {
                    rawKeys &= (~0x100);
                }
                return 8;
            case KEY_NUM9:
                if (pressed)
                {
                    rawKeys |= 0x200;
                }
                else
                {
                    rawKeys &= (~0x200);
                }
                return 9;
            case KEY_STAR:
                if (pressed)
                {
                    rawKeys |= 0x400;
                }
                else
                {
                    rawKeys &= (~0x400);
                }
                return 10;
            case KEY_POUND:
                if (pressed)
                {
                    rawKeys |= 0x800;
                }
                else
                {
                    rawKeys &= (~0x800);
                }
                return 11;
            default:
                if (!compactMode)
                {
                    // Soft keys are checked before getGameAction, so a soft key never also sets a
                    // direction or fire bit. In deviceProfile 20, the negated key code is accepted as
                    // well.
                    if (keyCode == leftSoftKey || deviceProfile == 20 &&
                                                 keyCode == -leftSoftKey)
                    {
                        if (pressed)
                        {
                            rawKeys |= 0x200000;
                        }
                        else
                        {
                            rawKeys &= (~0x200000);
                        }
                        return 21;
                    }
                    else if (keyCode == rightSoftKey || deviceProfile == 20 &&
                                                   keyCode == -rightSoftKey)
                    {
                        if (pressed)
                        {
                            rawKeys |= 0x400000;
                        }
                        else
                        {
                            rawKeys &= (~0x400000);
                        }
                        return 22;
                    }
                }
                int gameAction = 0;
                try
                {
                    gameAction = getGameAction(keyCode);
                }
                catch (Exception ignored)
                {
                }
                switch (gameAction)
                {
                    case Canvas.UP:
                        if (pressed)
                        {
                            rawKeys |= 0x20000;
                        }
                        else
                        {
                            rawKeys &= (~0x20000);
                        }
                        return 17;
                    case Canvas.LEFT:
                        if (pressed)
                        {
                            rawKeys |= 0x10000;
                        }
                        else
                        {
                            rawKeys &= (~0x10000);
                        }
                        return 16;
                    case Canvas.RIGHT:
                        if (pressed)
                        {
                            rawKeys |= 0x40000;
                        }
                        else
                        {
                            rawKeys &= (~0x40000);
                        }
                        return 18;
                    case Canvas.DOWN:
                        if (pressed)
                        {
                            rawKeys |= 0x80000;
                        }
                        else
                        {
                            rawKeys &= (~0x80000);
                        }
                        return 19;
                    case Canvas.FIRE:
                        if (pressed)
                        {
                            rawKeys |= 0x100000;
                        }
                        else
                        {
                            rawKeys &= (~0x100000);
                        }
                        return 20;
                }
        }
        return 0;
    }

    public final void commandAction (Command c, Displayable d)
    {
        if (compactMode && d == this)
        {
            if (c == okCommand)
            {
                rawKeys |= 0x200000;
            }

            if (c == backCommand)
            {
                rawKeys |= 0x400000;
            }
        }
    }

    final String[] wrapText (String text, int length)
    {
        // This shortcut skips measuring, assuming about 20 pixels per character at most. For
        // example, with width 176, any text under 9 characters without a line break is returned
        // as a single line.
        if (text.length() < length / 20 + 1 && text.indexOf("\\n") < 0)
        {
            return new String[]{text};
        }

        char curChar;
        int charWidth;

        int accWidth = length;
        int index = 0;
        int prevChar;
        int maxSize = text.length() - 1;

        Vector textLines = new Vector(10);

        while (index <= maxSize)
        {
            StringBuffer line = new StringBuffer();
            curChar = 0;
            charWidth = 0;
            prevChar = 0;

            do
            {
                curChar = text.charAt(index);
                charWidth += canvasGraphics.getFont().charWidth(curChar);
                if (curChar == '\\' && text.charAt(index + 1) == 'n')
                {
                    curChar = ' ';
                    index += 2;
                    break;
                }

                if (charWidth >= accWidth)
                {
                    break;
                }
                if (curChar == ' ')
                {
                    prevChar = line.length();
                }
                line.append(curChar);
            }
            while (++index <= maxSize);

            String lineString = line.toString();

            if (index <= maxSize && curChar != ' ' && text.charAt(index - 1) != ' ' && (prevChar > 0))
            {
                lineString = lineString.substring(0, prevChar + 1);
                index -= line.length() - prevChar - 1;
            }
            if ((lineString.length() > 0) && (lineString.charAt(0) == ' '))
            {
                textLines.addElement(lineString.substring(1, lineString.length()));
            }
            else
            {
                textLines.addElement(lineString);
            }
        }
        String[] returnLines = new String[textLines.size()];
        textLines.copyInto(returnLines);
        return returnLines;
    }

    public final void initAndRun()

    {

        levelName = System.getProperty("microedition.platform");



        if (levelName == null) {

            levelName = "";

        } else {

            levelName = levelName.toUpperCase();

        }



        screenWidth = getWidth();

        screenHeight = getHeight();



        canvasHeight = screenHeight - (lineOffset + 1);



        // pick the device profile from the platform name or screen height
        if (levelName.indexOf("S700") != -1) {

            deviceProfile = 72;

        } else if (levelName.indexOf("K700") != -1) {

            deviceProfile = 71;

        } else if (levelName.indexOf("V800") != -1) {

            deviceProfile = 73;

        } else if (levelName.indexOf("X70") != -1) {

            deviceProfile = 100;

        } else {

            deviceProfile = 32;

            if (screenHeight != 297) {

                deviceProfile = 14;

            }

        }



        try {

            Thread.sleep(100L);

        } catch (Exception exception) {

        }



        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);



        canvasGraphics = getOffscreenGraphics();



        canvasGraphics.setFont(menuFont);



        canvasWidth = (screenWidth * 240) / 120;



        displayHeight = (screenHeight * 240) / 120;



        boardLeft = canvasWidth <= 240 ? 0 : (canvasWidth - 240) / 2;



        gapY = displayHeight <= 240 + lineOffset + 12 ? 0 : (displayHeight - 240 - lineOffset - 12) / 3;



        boardTop = boardLeft;



        clipLimit = displayHeight <= 240 + lineOffset ? 0 : (displayHeight - 240 - lineOffset) / 2;



        if (screenHeight < 140) {

            clipLimit = displayHeight - 266;

        } else {

            clipLimit = (clipLimit * 9) / 10 + (screenHeight <= 166 ? -12 : 2);

        }



        if (screenHeight >= 140 && screenHeight < 146) {

            clipLimit += 8;

        }



        mapOffsetX = 20 + boardLeft + 0;

        mapOffsetY = 60 + clipLimit;



        isLowRes = displayHeight < 270;



        leftSoftKey = -6;

        rightSoftKey = -7;



        if (compactMode) {

            setCommandListener(this);

        }



        if (displayHeight < 275) {

            helpVisibleLines = 3;

        } else if (displayHeight < 298) {

            helpVisibleLines = 4;

        } else if (displayHeight < 316) {

            helpVisibleLines = 5;

        } else if (screenHeight > 158 && screenHeight < 170) {

            helpVisibleLines = 5;

        } else {

            helpVisibleLines = 6;

        }



        if (deviceProfile == 20) {

            helpVisibleLines = 4;

            helpLineSpacing = 28;

        } else if (deviceProfile != 33) {

            if (deviceProfile == 70) {

                helpVisibleLines = 4;

                helpLineSpacing = 30;

            } else if (deviceProfile == 21) {

                helpVisibleLines = 4;

                helpLineSpacing = 26;

            } else if (deviceProfile == 16) {

                helpVisibleLines = 4;

                helpLineSpacing = 26;

            } else if (deviceProfile == 44 || deviceProfile == 120) {

                helpVisibleLines = 4;

                helpLineSpacing = 24;

            } else if ((deviceProfile / 10) == 4) {

                helpVisibleLines = 5;

                helpLineSpacing = 18;

            } else if (deviceProfile == 110) {

                helpVisibleLines = 4;

                helpLineSpacing = 24;

            } else {

                helpLineSpacing = 26;

            }

        } else {

            if (helpVisibleLines == 6) {

                --helpVisibleLines;

            }

            helpLineSpacing = 26;

        }



        this.random = new Random();



        firstRun = isFirstRun();



        initGameData();



        initLanguage();



        loadFontsAndText();



        setScreen(1);



        while (true) {

            int k = consumeSoftKeyFlags();

            // keys newly pressed since the last frame
            this.keyState = (heldKeys ^ 0x7fffffff) & k;

            heldKeys = k;

            try {

                tick();

                keyState = 0;

            } catch (Exception exception) {

            }

        }

    }

    public final Image loadImage(String path) {

        Image image = null;

        try {

            image = Image.createImage(path);

        } catch (Exception exception) {

        }

        return image;

    }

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

            stream = new DataInputStream(this.getClass().getResourceAsStream(path));



            int k = stream.readInt();



            int i = 0;

            while (i < k) {

                try {

                    byte[] data = new byte[stream.readInt()];



                    stream.readFully(data);



                    images[i] = Image.createImage(data, 0, data.length);



                    if (images == spriteSheet && (i == 4 || i == 5 || i == 6 || i == 19 || i == 20 || i == 21 || i == 34 || i == 35 || i == 36 || i == 49 || i == 50 || i == 51)) {

                        pngTiles[i] = Image.createImage(

                            new StringBuffer().append(

                            new StringBuffer().append("/").append(i).toString()).append(".png").toString());

                    }

                } catch (Exception exception) {

                }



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

        while (i < languageCount) {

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

                textResource = new IniResource("text__cz.txt");

            } catch (Exception exception) {

            }



            charset = textResource.getLines("chars")[0];



            czCharCount = charset.length();



            textResource.m_section_keys.clear();

            textResource = null;



            System.gc();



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

    public final void initGameData() {

        openStore();



        highScore = loadInt(1);



        soundMode = loadInt(2);



        cpuPersonalities = loadIntArray(10, 3);



        cpuStrengths = loadIntArray(12, 3);



        cpuWins = loadIntArray(11, 3);



        drawCount = 0;



        closeStore();

    }

    public final void drawLoadingScreen(int loadingIndex)

    {

        if (loadingIndex < GameCanvas.introFrames && soundOn)

        {

            if (!debugMode || loadingIndex < ((GameCanvas.introFrames * 2) / 3) ||

                    (loadingIndex % 2 == 0))

            {

                int shift = screenHeight / 60;



                if (loadingIndex == 0)

                {

                    canvasGraphics.setColor(255, 255, 255);

                    canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);

                }



                int percent = loadingIndex * 100 / GameCanvas.introFrames;



                replaceRandomTiles(logoCells, ((byte) (0)), ((byte) (3)), percent);

                replaceRandomTiles(logoCells, ((byte) (1)), ((byte) (4)), percent);

                replaceRandomTiles(upperLogoCells, ((byte) (0)), ((byte) (3)), percent);

                replaceRandomTiles(upperLogoCells, ((byte) (2)), ((byte) (5)), percent);

                replaceRandomTiles(borderData, ((byte) (0)), ((byte) (1)), percent);

                replaceRandomTiles(urlCells, ((byte) (0)), ((byte) (2)), percent);

                replaceRandomTiles(urlCells, ((byte) (1)), ((byte) (3)), percent);



                int lw = (screenWidth - (18 * 7)) / 2;

                int lh = ((screenHeight - 20) - 10) / 2;



                drawTiles(canvasGraphics, logoCells,

                        lw, lh - shift, 1, 1,

                        gradientTop, loadingIndex == 0, true);



                drawTiles(canvasGraphics, upperLogoCells,

                        lw, lh - 30 - shift, 1, 1,

                        gradientTop, loadingIndex == 0, true);



                drawTiles(canvasGraphics, borderData,

                        0, 0, 1, 1,

                        borderColors, false, false);



                drawTiles(canvasGraphics, borderData,

                        0, screenHeight - 10, 1, 1,

                        borderColors, false, true);



                drawTiles(canvasGraphics, urlCells,

                        (screenWidth - urlCols) / 2, ((screenHeight + 30) - 10) / 2 + shift,

                        1, 0,

                        shadowColors, false, true);

            }



            if (deviceProfile == 32 || deviceProfile == 23) {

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

                canvasGraphics.drawImage(hintImage, j, ((screenHeight - hintImage.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);

                canvasGraphics.drawImage(hintImage2, -hintImage2.getWidth() + j + ((loadingIndex - introFrames) * 4), k, Graphics.TOP | Graphics.LEFT);



                canvasGraphics.fillRect(j + ((loadingIndex - introFrames) * 4), k, screenWidth, hintImage.getHeight());



                canvasGraphics.fillRect(0, k, j, hintImage.getHeight());

                canvasGraphics.fillRect(screenWidth - j, k, j, hintImage.getHeight());

                canvasGraphics.fillRect(0, k + hintImage.getHeight(), screenWidth,  - k + screenHeight);

            }

        } else {

            if (loadingIndex / 2 == 143) {

                initGameData();

            }

            if (loadingIndex / 2 == 145) {

                initLanguage();

            }

            if (loadingIndex / 2 == 147) {

                loadFontsAndText();

            }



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
            if (progressWidth != (j * loadingIndex) / 302) {

                progressWidth = (j * loadingIndex) / 302;



                canvasGraphics.drawImage(loadingImage,

                        (screenWidth - loadingImage.getWidth()) / 2,

                        (screenHeight - loadingImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);



                canvasGraphics.setColor(255, 255, 255);

                // A white frame 4 pixels larger, then a black inset, then the blue fill of width
                // progressWidth, all 10 pixels from the right and bottom edges.
                canvasGraphics.fillRect(screenWidth - 10 - j - 2 - 2, (screenHeight - 10) - 6 - 2 - 2, j + 2 + 2,

                        10);

                canvasGraphics.setColor(0);

                canvasGraphics.fillRect(screenWidth - 10 - j - 2 - 1, (screenHeight - 10) - 6 - 2 - 1, j + 2,

                        8);

                canvasGraphics.setColor(0, 0, 255);

                canvasGraphics.fillRect(screenWidth - 10 - j - 2, (screenHeight - 10) - 6 - 2, progressWidth, 6);

            }

        }



        updateFrame();

    }

    public final void initLanguage() {
        try {
            textResource = new IniResource("/lang.txt");
        } catch (Exception e) {}

        // Each line of the "lang" section has the form "code,name"
        String[] list = textResource.getLines("lang");

        textResource.m_section_keys.clear();
        textResource = null;

        langCodes = new String[list.length];
        langNames = new String[list.length];

        languageCount = 0;
        for (int i = 0; i < list.length; i++) {
            // Find comma separator
            int j = list[i].indexOf(",");

            langCodes[languageCount] = list[i].substring(0, j);
            langNames[languageCount] = list[i].substring(j + 1, list[i].length());

            // Only count a language whose text resource is present
            try {
                new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__")
                        .append(langCodes[languageCount]).append(".txt").toString())).close();
                languageCount++;
            } catch (Exception exception) {}
        }
        System.gc();

        if (languageCount == 1) {
            currentLanguage = 0;
            loadLanguage(currentLanguage);
        } else if (!firstRun) {
            openStore();
            currentLanguage = loadInt(9);
            closeStore();
            loadLanguage(currentLanguage);
        }
    }

    public final void loadLanguage(int languageIndex) {
        String suffix = new StringBuffer().append("__").append(langCodes[languageIndex]).toString();
        int j = screenWidth - 20;

        try {
            gameTexts = null;
            instructionText = null;

            System.gc();

            try {
                textResource = new IniResource(new StringBuffer().append("/text").append(suffix).append(".txt").toString());
            } catch (Exception ex) {
                textResource = new IniResource("/text__en.txt");
            }

            gameTexts = textResource.getLines("game");

            String[] instrLines = textResource.getLines("instr");

            instructionText = wrapText(
                    (new StringBuffer().append(instrLines[0])
                            .append(soundOn ? new StringBuffer().append(" ").append(instrLines[1]).toString() : "")
                            .append(" ").append(instrLines[2])
                            .append("\\n\\n").append(SB.getInstance().getAppProperty("MIDlet-Name"))
                            .append(new StringBuffer().append("\\nVersion: ")
                                    .append(SB.getInstance().getAppProperty("MIDlet-Version")).toString())
                            .append("\\n").append(instrLines[3])
                            .toString()
                    ), j);

            openStore();
            saveInt(9, languageIndex);
            closeStore();

            textResource.m_section_keys.clear();
            textResource = null;

            System.gc();
        } catch (Exception exception) {}

        try {
            loadImages(wordImages, new StringBuffer().append("/txt").append(suffix).append(".bin").toString(), false);
        } catch (Exception e) {}
    }

    /**
     * Each cell equal to from becomes to with about percent in 100 odds. Exceptions are dropped,
     * so a null map just changes nothing.
     */
    public final void replaceRandomTiles(byte[][] tiles, byte from, byte to, int percent) {
        try {
            if (debugMode) {
                // Twenty random values are refreshed per call and shared by index col * row % 20.
                for (int i = 0; i < keyHistory.length; i++) {
                    keyHistory[i] = Math.abs(random.nextInt() % 100);
                }
                int width = tiles[0].length;
                int height = tiles.length;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        if (tiles[row][col] == from && keyHistory[col * row % keyHistory.length] < percent) {
                            tiles[row][col] = to;
                        }
                    }
                }
            } else {
                for (int row = 0; row < tiles.length; row++) {
                    for (int col = 0; col < tiles[0].length; col++) {
                        if (tiles[row][col] == from && Math.abs(random.nextInt() % 100) < percent) {
                            tiles[row][col] = to;
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    public final void drawTiles(Graphics g, byte[][] tiles, int x, int y, int size, int gap, int[] palette, boolean drawAll, boolean clearDrawn) {
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[0].length; col++) {
                if (tiles[row][col] >= 0 && (drawAll || tiles[row][col] >= palette.length / 2)) {
                    g.setColor(palette[tiles[row][col]]);
                    g.fillRect(x + col * (size + gap), y + row * (size + gap), size, size);
                    // Marking a final-colour cell -1 makes it draw once.
                    if (clearDrawn && tiles[row][col] >= palette.length / 2) {
                        tiles[row][col] = -1;
                    }
                }
            }
        }
    }

    private final void drawOutlinedText(Graphics e, String t, int x, int y) {
        e.setColor(0);
        e.drawString(t, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        e.setColor(255, 255, 255);
        e.drawString(t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private final int randomBelow(int bound) {
        if (bound == 0) return 0;
        return Math.abs(random.nextInt() % bound);
    }
}
