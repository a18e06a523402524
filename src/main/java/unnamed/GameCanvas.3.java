package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {

	static int counter = 0;
	static int mode;
	static int actionKind;
	static int actionArg;
	static int lastChoice;
	static int focusIndex;
	static int lastTick;
	static boolean aiEnabled;
	static int[] bounds;
	static int[] pendingCells;
	static boolean gameOver = false;
	static final boolean debugMode;
	static boolean exitRequested;
	static int focusIndex2;
	static int focusSub;
	static final boolean isColorScreen;
	static int frameCounter3;
	static int[] charOffsets;
	static int[] playerYs;
	static int colorSet;
	static int flashState;
	static int hintCount;
	static int focusIndex3;
	static int localeIndex;
	static int itemCount;
	static String[] labels;
	static String[] itemLabels;
	static final String[] buttonLabels;
	static boolean mirrored;
	static boolean compactLayout;
	public static String[] creditLines;
	public static String[] controlLines;
	public static String[] creditLines2;
	public static int menuCols;
	public static int visibleRows;
	public static int cellSize;
	public static int buttonState;
	static boolean introShown;
	static Graphics bufferGraphics;
	static int levelCols;
	static int levelRows;
	static byte[][] levelData;
	static byte[][] tileBuffer;
	static int urlCols;
	static int urlRows;
	static byte[][] urlData;
	static final int layoutValue;
	static Image loadingImage;
	static Image loadingImage2;
	static int recordValue;
	static RecordStore recordStore;
	static int frameCounter;
	static long startTime;
	static long lastMillis;
	static int gameState2;
	static boolean isLoading;
	static int canvasWidth;
	static int canvasHeight;
	static int viewHeight;
	static int screenWidth;
	static int screenHeight;
	static int offsetTop;
	static int menuCursor;
	static int baseY;
	static int drawOffsetY;
	static boolean smallScreen;
	static boolean isGameOver;
	static String[] gameStrings;

	public Graphics graphics;

	public Image[] images = new Image[151];
	public Image[] bgImages = new Image[4];
	public Image[] iconImages = new Image[16];

	public int gamePhase = 1;
	public int volume = 50;
	public int toggleFlag = 1;
	public long lastFrameTime;

	public int keyMask = 0;
	public int heldKeys = 0;

	public Font font;
	public Vector messages = new Vector();
	public Random random;
	public int activeCount;
	public int animFrame;
	public int gameState = 0;
	public int level;
	public int energy;
	public int bonusScore;
	public int goalScore;
	public int blinkCounter;
	public int aiMode;
	public int[] bombCol = new int[16], bombRow = new int[16], bombTimer = new int[16];
	public int cursorX, cursorY, bombsOwned, bonusIndex, difficulty;

	public int[] boardCells = new int[143], tileMap = new int[143], itemTypes, counters, ghostTypes = new int[3];

	public int[] powerFlags = new int[4], blastRange = new int[4], maxBombs = new int[4];
	public boolean[] playerAlive = new boolean[4];
	public int[] animFrame2 = new int[4];
	public boolean[] playerAlive2 = new boolean[4];
	public int[] playerScore = new int[4];
	public int[] ghostSpeeds = new int[4];
	public int[] stunTimer = new int[4];
	public int[] savedMoveStep = new int[4];
	public int[] aiMode2 = new int[4];
	public int cursorRow, activePlayer, roundsToWin, mapType;
	public int activeCount2;

	static Command backCommand;
	static boolean animFlag0, animFlag1, animFlag2, animFlag3, animFlag4;
	static boolean requestDone;
	static boolean historyLoaded;
	static int nameLength, nameIndex;
	static String[] fxNames, fxDescs;
	static String enteredName;
	static Image backdropImage;
	static boolean confirming;
	static long elapsedTime;
	static Vector foundServices, bufferedMessages;
	static Image overlayImage;

	/**
	 * Runs one frame of the screen state machine selected by gameState, then presents it with
	 * waitFrame. A few branches return early and skip that final waitFrame.
	 */
	public final void tick() throws Exception {
		// keep at least 80 ms between two frames
		startTime = System.currentTimeMillis();
		if (startTime < 80L + lastMillis) {
			try {
				sleep(lastMillis + 80L - startTime);
			} catch (Exception e) { }
		}
		// lastMillis keeps the time read before the sleep, so the next 80 ms window is measured
		// from that reading, not from when the sleep ended.
		lastMillis = startTime;
		if (gameState == 14)
			sleep(40L);
		// Volume is read from keyMask, so it steps on every frame the bit stays set, and only
		// while gamePhase is not 0. Each step is 15, clamped to 10..100. Going up, 50 becomes 65,
		// 80, 95, then 100; going down, 50 becomes 35, 20, then 10.
		if (gamePhase != 0 && ((keyMask & 0x80) != 0 || (keyMask & 0x200) != 0)) {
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

			case 1:
				try
				{
					DataInputStream stream;
					// Both level files start with a column-count byte and a row-count byte,
					// followed by rows * cols bytes stored row after row. A short or missing file
					// throws and is only logged, which leaves the arrays partly filled or null.
					levelCols = (stream = new DataInputStream(getClass().getResourceAsStream("/lm.bin"))).read();
					levelRows = stream.read();
					levelData = new byte[levelRows][levelCols];
					for (int row = 0; row < levelRows; row++)
						stream.readFully(levelData[row]);
					stream.close();
					tileBuffer = new byte[5][88];
					DataInputStream urlStream;
					urlCols = (urlStream = new DataInputStream(getClass().getResourceAsStream("/url.bin"))).read();
					urlRows = urlStream.read();
					urlData = new byte[urlRows][urlCols];
					for (int row = 0; row < urlRows; row++)
						urlStream.readFully(urlData[row]);
					urlStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					loadingImage = Image.createImage("/h.png");
					loadingImage2 = Image.createImage("/h2.png");
				}
				catch (Exception e) { }
				loadImagePack(images, "/all.bin", true);
				// These buffers are dropped right after the image pack is loaded, and nothing
				// later in tick reads them. gc follows so the space is free before the texts load.
				levelData = null;
				tileBuffer = null;
				urlData = null;
				loadingImage = null;
				loadingImage2 = null;
				System.gc();
				loadTexts(localeIndex);
				switchScreen(3);
			break;

			case 2: // '\002'
				drawMenu();
				// Across the menus, bits 4 and 0x20000 move the cursor back and 0x100 and 0x80000
				// move it forward. 0x20, 0x100000 and 0x200000 confirm, and 0x400000 leads back to
				// an earlier screen.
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

			case 3: // '\003'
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
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
					switch (animFrame)
					{

						case 0:
							bonusIndex = 0;
							activeCount = 1;
							bonusScore = 0;
							maxBombs[0] = 1;
							blastRange[0] = 1;
							powerFlags[0] = 0;
							ghostSpeeds[0] = 6;
							openRecords();
							// mapType is taken from record 6, the stage index saved on each level
							// clear. It decides whether the continue entry of state 32 can be
							// chosen.
							mapType = loadInt(6);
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

			case 4: // '\004'
			{
				drawStatus();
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

						case 0: // '\0'
							advanceState();
							openRecords();
							saveIntRecord(2, gamePhase);
							closeRecords();
						break;

						case 1:
							toggleVibrate();
						break;
					}
					// Zeroing frameCounter lets it count up to 1 again, so the parts drawn only on
					// frame 1 are repainted with the new setting.
					frameCounter = 0;
				}
			}
			break;

			case 5: // '\005'
			case 6: // '\006'
				drawPage(false);
				if ((heldKeys & 0x400000) != 0)
					switchScreen(3);
				if ((keyMask & 4) != 0 || (keyMask & 0x20000) != 0 || (keyMask & 0x100) != 0 || (keyMask & 0x80000) != 0)
				{
					if (((keyMask & 4) != 0 || (keyMask & 0x20000) != 0) && menuCols > 0)
						menuCols--;
					// menuCols is the scroll offset, kept within 0..cellSize - visibleRows. For
					// example, with 20 lines and 8 visible it ranges from 0 to 12; if cellSize is
					// not larger than visibleRows it never scrolls down. This screen reads
					// keyMask, so it scrolls continuously while held.
					if (((keyMask & 0x100) != 0 || (keyMask & 0x80000) != 0) && menuCols < cellSize - visibleRows)
						menuCols++;
					frameCounter = 0;
				}
			break;

			case 7: // '\007'
			{
				int rowHeight = smallScreen ? 28 : 30;
				int top = 130 + offsetTop;
				int left = -4 + menuCursor;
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
					// Row 0 opens the rounds choice. Rows 1..3 edit opponent 0..2, which drives
					// player slots 1..3 in screen 9.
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

			case 8: // '\b'
			{
				int left = 24 + menuCursor;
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
					// Rows 0, 1 and 2 give 1, 3 or 5 rounds, matching the row * 2 + 1 labels drawn
					// above.
					roundsToWin = animFrame * 2 + 1;
					switchScreen(11);
				}
				if ((heldKeys & 0x400000) != 0)
					switchScreen(7);
				break;
			}

			case 9: // '\t'
			{
				int rowHeight = smallScreen ? 26 : 30;
				int top = 112 + offsetTop;
				int lastLeft = menuCursor;
				int left = 30 + menuCursor - lastLeft;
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
					drawNumber(graphics, left + getTextWidth(new StringBuffer().append(gameStrings[18]).append(sep).toString()) + 4 + 3, top + 4 * rowHeight + 0, counters[cursorRow], 1);
					int unusedIdx = 0;
					drawTextChars(graphics, gameStrings[29 + itemTypes[cursorRow]], left + getTextWidth(new StringBuffer().append(gameStrings[16]).append(sep).toString()) - 0, top + rowHeight);
				}
				drawSelector(graphics, left - 28 + lastLeft / 3, top - 3 + rowHeight + animFrame * 30);
				// Opponent type 0..6 fixes the stats of player cursorRow + 1; slot 0 is always the
				// human player. Range and bomb count grow from 1 to 3 and speed from 6 to 8.
				switch (ghostTypes[cursorRow])
				{

					case 0:
						blastRange[cursorRow + 1] = 1;
						maxBombs[cursorRow + 1] = 1;
						ghostSpeeds[cursorRow + 1] = 6;
					break;

					case 1:
						blastRange[cursorRow + 1] = 2;
						maxBombs[cursorRow + 1] = 1;
						ghostSpeeds[cursorRow + 1] = 6;
					break;

					case 2:
						blastRange[cursorRow + 1] = 2;
						maxBombs[cursorRow + 1] = 2;
						ghostSpeeds[cursorRow + 1] = 6;
					break;

					case 3:
						blastRange[cursorRow + 1] = 2;
						maxBombs[cursorRow + 1] = 2;
						ghostSpeeds[cursorRow + 1] = 7;
					break;

					case 4:
						blastRange[cursorRow + 1] = 3;
						maxBombs[cursorRow + 1] = 2;
						ghostSpeeds[cursorRow + 1] = 7;
					break;

					case 5:
						blastRange[cursorRow + 1] = 3;
						maxBombs[cursorRow + 1] = 3;
						ghostSpeeds[cursorRow + 1] = 7;
					break;

					case 6:
						blastRange[cursorRow + 1] = 3;
						maxBombs[cursorRow + 1] = 3;
						ghostSpeeds[cursorRow + 1] = 8;
					break;
				}
				int offset = 10;
				int step = 22;
				// Icons are spaced 19 px instead of 22 once the three stats add up to more than 8.
				// Type 1, for instance, gives 2 + 1 + 6 = 9, so its single range icon uses 19 px;
				// type 0 adds up to 8 and draws no icons.
				if (blastRange[cursorRow + 1] + maxBombs[cursorRow + 1] + ghostSpeeds[cursorRow + 1] > 8)
					step = 19;
				// Each stat shows one icon per level above its base: range above 1, bombs above 1,
				// speed above 6.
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

				for (int i = 6; i < ghostSpeeds[cursorRow + 1]; i++)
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
					// 10 itemTypes, 12 ghostTypes and 11 counters.
					saveIntArray(10, itemTypes);
					saveIntArray(12, ghostTypes);
					saveIntArray(11, counters);
					closeRecords();
					switchScreen(7);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					switch (animFrame)
					{

						case 0: // '\0'
							// The item type cycles through 0..7, so its label comes from
							// gameStrings[29..36]. The opponent type cycles through 0..6, matching
							// the cases above.
							if (++itemTypes[cursorRow] > 7)
								itemTypes[cursorRow] = 0;
						break;

						case 1:
							if (++ghostTypes[cursorRow] > 6)
								ghostTypes[cursorRow] = 0;
						break;
					}
					frameCounter = 0;
				}
				break;
			}

			case 11: // '\013'
			{
				int left = 30 + menuCursor;
				int top = 110 + offsetTop;
				// The difficulty name is centred on left + 90. Difficulty 0..5 uses
				// gameStrings[38..43].
				int nameWidth = getTextWidth(gameStrings[38 + animFrame]);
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
					// Returning here skips the waitFrame at the end of tick, so this frame is not
					// shown. With frameCounter at 0 the next tick repaints everything, because the
					// draw block also accepts frameCounter == 0.
					return;
				} else
				{
					if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
					{
						difficulty = animFrame;
						// In a linked game the host goes on to the connection screen with mode 0;
						// otherwise the round starts at once.
						if (aiEnabled)
						{
							mode = 0;
							switchScreen(61);
						} else
						{
							switchScreen(12);
						}
					}
					if ((heldKeys & 0x400000) != 0)
						switchScreen(60);
				}
				break;
			}

			case 12: // '\f'
				setupRound();
				introShown = true;
				drawBoard();
				drawBoard2();
				waitFrame();
				switchScreen(13);
				playSound(2, 17);
				playSound(2, 17);
				// lastFrameTime starts the 3.7 s intro that state 13 waits for.
				lastFrameTime = System.currentTimeMillis();
			break;

			case 13: // '\r'
				drawBoard();
				drawBoard2();
				// The intro text rises 1 px per frame, because animFrame counts frames in this
				// state.
				drawTextChars(graphics, gameStrings[8], (screenWidth - getTextWidth(gameStrings[8])) / 2, 140 - animFrame);
				waitFrame();
				animFrame++;
				if (System.currentTimeMillis() > lastFrameTime + 3700L) {
					switchScreen(14);
				} else {
					Thread.sleep(50L);
				}
			break;

			case 14: // '\016'
			{
				// With gameState2 at 100, the whole frame is skipped, including waitFrame.
				if (gameState2 == 100)
					return;
				checkMusicEnd();
				if (aiEnabled) {
					if (pendingCells == null)
						pendingCells = new int[4];
					// A queued message (lastTick) is sent once, in place of that frame's keys, and
					// then cleared.
					if (lastTick != -1) {
						sendToAll(2, lastTick);
						lastTick = -1;
					} else
					{
						sendToAll(0, keyMask);
					}
					// bounds gives each slot's role. 0 means played on this device and it takes
					// keyMask; 1 means a remote player read from the link; 2 means
					// computer-driven; -1 means empty and it is skipped.
					for (int slot = 0; slot < 4; slot++)
					{
						if (bounds[slot] == 0)
						{
							pendingCells[slot] = keyMask;
						}
						if (bounds[slot] == 1)
						{
							receivePacket(slot);
							if (gameState == 63)
								break;
							// Remote kind 1 with argument 2 opens the pause menu. Kind 2 shows a
							// message for 15 frames. Kind 0 carries that player's key bits.
							if (actionKind == 1 && actionArg == 2)
							{
								switchScreen(22);
								// This break only leaves the slot loop, so the rest of the frame
								// still runs before screen 22 takes over.
								break;
							}
							if (actionKind == 2)
							{
								lastChoice = actionArg;
								focusIndex = 15;
							} else
							if (actionKind == 0)
							{
								pendingCells[slot] = actionArg;
							}
						}
					}

					// The break inside the slot loop only leaves that loop. This second test is
					// what leaves the switch once receivePacket has moved to the link-error screen
					// 63.
					if (gameState == 63)
						break;
					if (focusIndex >= 0)
						focusIndex--;
					buildThreatMap();
					countFlags();
					activeCount2 = 0;
					// activeCount2 counts living opponents only, meaning slots 1..3.
					for (int i = 1; i < 4; i++)
						if (playerAlive2[i])
							activeCount2++;

					for (int slot = 0; slot < 4; slot++)
					{
						if (playerAlive2[slot])
						{
							if (bounds[slot] == 2)
							{
								playerAlive[slot] = false;
								planBombPlacement(slot);
							}
							else
							{
								// A failing move for one slot is dropped so the other slots still
								// update this frame.
								try
								{
									movePlayer(slot, pendingCells[slot]);
								}
								catch (Exception e) { }
							}
						}
					}

					for (int slot = 0; slot < activeCount; slot++)
					{
						// A bomb is drawn back into the grid only where the cell is 0, with the
						// value 64 + its timer. The grid is 13 wide and 11 high (143 cells); row
						// 2, column 3 is index 2 * 13 + 3 = 29.
						if (bombTimer[slot] != 0 && tileMap[bombRow[slot] * 13 + bombCol[slot]] == 0)
						{
							boardCells[bombRow[slot] * 13 + bombCol[slot]] = 64 + bombTimer[slot];
							tileMap[bombRow[slot] * 13 + bombCol[slot]] = 64 + bombTimer[slot];
						}
					}

				} else
				{
					// Single-player order: the human moves and bombs are stamped before the threat
					// map is built, and the computer players plan after it.
					movePlayer(0, keyMask);
					for (int slot = 0; slot < activeCount; slot++)
					{
						if (bombTimer[slot] != 0 && tileMap[bombRow[slot] * 13 + bombCol[slot]] == 0)
						{
							boardCells[bombRow[slot] * 13 + bombCol[slot]] = 64 + bombTimer[slot];
							tileMap[bombRow[slot] * 13 + bombCol[slot]] = 64 + bombTimer[slot];
						}
					}

					buildThreatMap();
					countFlags();
					activeCount2 = 0;
					for (int i = 1; i < 4; i++)
						if (playerAlive2[i])
							activeCount2++;

					for (int slot = 1; slot < 4; slot++)
					{
						if (playerAlive2[slot])
						{
							playerAlive[slot] = false;
							planBombPlacement(slot);
						}
					}

				}
				drawBoard();
				drawBoard2();
				if (aiEnabled && focusIndex >= 0)
					drawRemoteMessage(graphics, lastChoice, focusIndex);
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

				if (animFlag0)
				{
					disconnect();
					isGameOver = !isGameOver;
				}
				// One survivor wins the round. With animFlag1 every slot played on this device is
				// revived, and slot 0 is credited.
				if (aliveCount == 1 || animFlag1)
				{
					if (animFlag1)
					{
						lastAlive = 0;
						for (int slot = 0; slot < 4; slot++)
						{
							playerAlive2[slot] = false;
							if (bounds[slot] == 0)
								playerAlive2[slot] = true;
						}
						resetAnimSlot1();
					}
					activePlayer = lastAlive;
					playerScore[activePlayer]++;
					switchScreen(17);
					// The frame is presented here because the return below skips the final
					// waitFrame. The return also skips the stun, energy and pause handling for
					// this frame.
					waitFrame();
					return;
				}
				if (animFlag3)
				{
					for (int slot = 0; slot < 4; slot++)
						playerAlive2[slot] = false;
					resetAnimSlot3();
					switchScreen(15);
				} else
				if (animFlag4)
				{
					resetAnimSlot4();
				} else
				if (aliveCount == 0)
					switchScreen(15);
				else
				if (!playerAlive2[0])
				{
					// Once the human is dead but opponents remain, the command labels are set
					// once, while backCommand is still null.
					if (backCommand == null && activeCount2 > 0)
						setCommandLabels(gameStrings[9], gameStrings[11]);
					if ((heldKeys & 0x200000) != 0)
					{
						// random.nextInt() % 2 is -1, 0 or 1, so the pick is always slot 1, 2 or
						// 3, never the player in slot 0. The loop repeats until it lands on a
						// living slot.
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
					// While a stun runs, savedMoveStep counts down to 0, and speed is restored
					// from aiMode2 on each of those frames.
					if (stunTimer[slot] != 0)
					{
						savedMoveStep[slot]--;
						if (savedMoveStep[slot] == 0)
							stunTimer[slot] = 0;
						ghostSpeeds[slot] = aiMode2[slot];
					}
				}

				energy--;
				// The warning sound plays once, at exactly 420 frames left. Below 0 the round ends
				// as a draw in state 15.
				if (energy == 420)
					playSound(2, 11);
				if (energy < 0)
					switchScreen(15);
				if ((heldKeys & 0x400000) != 0 || isLoading)
					switchScreen(22);
			}
			break;

			case 15: // '\017'
				if (aiEnabled)
				{
					for (int slot = 0; slot < 4; slot++)
					{
						if (bounds[slot] == 0)
						{
							movePlayer(slot, pendingCells[slot]);
						}
					}

				} else
				{
					movePlayer(0, keyMask);
				}
				drawBoard();
				drawBoard2();
				// The end animation stops when the four counters add up to 128, or after 128
				// frames, whichever comes first.
				if (animFrame2[0] + animFrame2[1] + animFrame2[2] + animFrame2[3] >= 128 || frameCounter >= 128)
					switchScreen(16);
			break;

			case 16: // '\020'
				if (aiEnabled)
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
						// The clip covers 132 px starting 48 px below top. With top 32 that is y
						// 80..211. Later frames repaint only that band, and the scale by 240/240
						// leaves values unchanged.
						graphics.setClip(0, (top + 48) * 240 / 240, getWidth(), (top + 180 - top - 48) * 240 / 240);
						drawPanel(left, top, 208, 220);
						top += 4;
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
					}
					// random.nextInt() % 2 is -1, 0 or 1, so the picture shakes by at most 1 px
					// each way.
					drawIndexedImage(graphics, bgImages, 0, (screenWidth - getImageWidth(bgImages, 0)) / 2 + random.nextInt() % 2, top + 50 + random.nextInt() % 2);
					animFrame++;
					if ((heldKeys & 0x200000) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x20) != 0)
					{
						if (isConnected())
							disconnectAll();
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
						if ((!aiEnabled || bounds[slot] != -1))
							drawImageAligned(graphics, images, 14 + 15 * slot + ((animFrame & 4) >> 2), left + 50 + slot * 30, top + 52);
					}
					graphics.setColor(255, 255, 255);
					drawTextChars(graphics, gameStrings[19], left + 8, top + 84 + 0);
					for (int i = 0; i < 3; i++)
						drawTextChars(graphics, new StringBuffer().append(gameStrings[15]).append(i + 1).toString(), left + 8, top + 114 + i * 30 + 0);

					for (int slot = 0; slot < 4; slot++)
						for (int i = 0; i < playerScore[slot]; i++)
							drawIndexedImage(graphics, images, 92, left + 104 + i * 18, top + 87 + 30 * slot);
					int textWidth = getTextWidth(new StringBuffer().append(gameStrings[28]).append(":").toString());
					int slot = 0;
					drawTextChars(graphics, new StringBuffer().append(gameStrings[28]).append(":").toString(), left + 8, top + 204 + 0);
					drawNumber(graphics, left + 8 + textWidth + 8 + 9 + 4, top + 204, roundsToWin, 1);
					String label = roundsToWin == 1 ? gameStrings[26] : gameStrings[27];
					// Labels longer than 7 characters are cut to 4 plus a dot, so "abcdefgh" shows
					// as "abcd.". The length test guarantees that substring(0, 4) is in range.
					if (label.length() > 7)
						label = new StringBuffer().append(label.substring(0, 4)).append(".").toString();
					drawTextChars(graphics, label, left + 8 + textWidth + 8 + 9 + 4 + 8, top + 204 + 0);
					animFrame++;
					if ((heldKeys & 0x200000) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x20) != 0)
						switchScreen(12);
				}
			break;

			case 17: // '\021'
				if (aiEnabled)
				{
					for (int slot = 0; slot < 4; slot++)
					{
						if (bounds[slot] == 0)
						{
							movePlayer(slot, pendingCells[slot]);
						}
					}

				} else
				{
					movePlayer(0, keyMask);
				}
				drawBoard();
				drawBoard2();
				if (animFrame2[0] + animFrame2[1] + animFrame2[2] + animFrame2[3] >= 128 || frameCounter >= 128)
					switchScreen(18);
			break;

			case 18: // '\022'
				if (aiEnabled)
				{
					int left = (screenWidth - 208) / 2;
					int top = 32 + offsetTop - (smallScreen ? 12 : 0);
					if (frameCounter == 1)
					{
						drawPanel(left, top, 208, 220);
						top += 4;
						// The winning text depends on whether the winner was played on this device
						// (bounds 0) or remotely.
						if (bounds[activePlayer] == 0)
							drawTextWithStyle(graphics, gameStrings[54], (screenWidth - getTextWidth(gameStrings[54])) / 2, top + 12, 2);
						else
							drawTextWithStyle(graphics, gameStrings[82], (screenWidth - getTextWidth(gameStrings[82])) / 2, top + 12, 6);
					} else
					{
						graphics.setClip(0, (top + 48) * 240 / 240, getWidth(), (top + 180 - top - 48) * 240 / 240);
						drawPanel(left, top, 208, 220);
						top += 4;
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
					}
					drawIndexedImage(graphics, bgImages, 0, (screenWidth - getImageWidth(bgImages, 0)) / 2 + random.nextInt() % 2, top + 50 + random.nextInt() % 2);
					animFrame++;
					if (((heldKeys & 0x200000) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x20) != 0) && aiEnabled)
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
						graphics.setClip(0, (top + 50 - 10) * 240 / 240, getWidth(), (top - 10 + 80 + 0 - top - 50 + 10) * 240 / 240);
						drawPanel(left, top, 208, 220);
						top -= 10;
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
					}
					for (int slot = 0; slot < 4; slot++)
					{
						// In a single-player match aiEnabled is false, so the check returns early
						// and pendingCells is never read. That matters because pendingCells is
						// only allocated in the linked branch of state 14 and may still be null
						// here.
						if (!aiEnabled || pendingCells[slot] != -1)
						{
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

			case 19: // '\023'
			{
				int left = (screenWidth - 208) / 2;
				int top = 32 + offsetTop - (smallScreen ? 12 : 0);
				// The panel is fully repainted at frames 0, 1 and 16 of each 30-frame cycle. The
				// label shows in the first half of the cycle and icon 9 in the second, giving a
				// blink.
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
				if ((heldKeys & 0x200000) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x20) != 0)
					switchScreen(7);
				break;
			}

			case 20: // '\024'
			{
				String scoreText = gameStrings[44];
				int scoreWidth = getTextWidth(scoreText) + 8;
				int totalWidth = scoreWidth + 18 + 8 + getTextWidth(gameStrings[8]);
				int topY = (screenHeight - flashState - 30) / 2;
				int lineY = topY - 0 + 2 + (compactLayout ? 4 : 0);
				graphics.setColor(0);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				int unusedY = 0;
				drawTextChars(graphics, scoreText, (screenWidth - totalWidth) / 2, topY + 0 + 0);
				// The stage number shown is bonusIndex + 1, so stage index 0 shows as 1.
				drawNumber(graphics, (screenWidth - totalWidth) / 2 + 18 + scoreWidth, lineY, bonusIndex + 1, 2);
				drawTextChars(graphics, gameStrings[8], (screenWidth - totalWidth) / 2 + 18 + 8 + scoreWidth, topY + 0 + 0);
				waitFrame();
				System.gc();
				stopSlot(2);
				playSound(2, 10);
				lastFrameTime = System.currentTimeMillis();
				resetLevel();
				introShown = true;
				// resetLevel runs inside a fixed 2.4 s hold, polled every 100 ms, so the intro
				// lasts the same time whatever the load costs.
				for (; System.currentTimeMillis() < lastFrameTime + 2400; Thread.sleep(100L));
				switchScreen(21);
			}
			// falls through into the first frame of the level

			case 21: // '\025'
				if (gameState2 == 100)
					return;
				checkMusicEnd();
				movePlayer(0, keyMask);
				moveActors();
				eatPellets();
				// Only slot 0's bomb is stamped, and only while aiMode is 0.
				if (bombTimer[0] != 0 && aiMode == 0 && tileMap[bombRow[0] * 13 + bombCol[0]] == 0)
				{
					boardCells[bombRow[0] * 13 + bombCol[0]] = 64 + bombTimer[0];
					tileMap[bombRow[0] * 13 + bombCol[0]] = 64 + bombTimer[0];
				}
				if (tileMap[cursorY * 13 + cursorX] == 0)
				{
					boardCells[cursorY * 13 + cursorX] = 2;
					tileMap[cursorY * 13 + cursorX] = 2;
				}
				drawBoard();
				drawBoard2Ext();
				if (blinkCounter > 0)
					blinkCounter--;
				energy--;
				// Running out of time costs a life through state 28, not a draw as in a match.
				if (energy < 0)
					switchScreen(28);
				if ((heldKeys & 0x400000) != 0 || isLoading)
					switchScreen(22);
				if (animFlag0)
				{
					disconnect();
					isGameOver = !isGameOver;
				}
				if (animFlag1)
				{
					resetAnimSlot1();
					switchScreen(23);
				}
				if (animFlag2)
				{
					resetAnimSlot2();
					// Setting 29 here makes the bonusIndex++ in state 23 reach exactly 30, which
					// sends play to the final screen 24 instead of the next stage.
					bonusIndex = 29;
					switchScreen(23);
				}
				if (animFlag3)
					resetAnimSlot3();
				if (animFlag4)
					resetAnimSlot4();
			break;

			case 22: // '\026'
			{
				// Rows move up 6 px and close up by 2 px on canvases shorter than 172 px.
				int rowY = 130 + (canvasHeight < 172 ? -6 : 0);
				int left = 10 + menuCursor;
				int step = 30 + (canvasHeight < 172 ? -2 : 0);
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextWithStyle(graphics, gameStrings[11], (screenWidth * 5 / 4 - getTextWidth(gameStrings[11])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2, 2);
					String sep = ": ";
					drawTextWithStyle(graphics, gameStrings[9], left + 34, rowY + offsetTop, 1);
					String text = new StringBuffer().append(gameStrings[0]).append(sep).toString();
					String text3;
					// The sound row shows gameStrings[3] for gamePhase 2, [4] for 3 and [2]
					// otherwise.
					if (gamePhase == 2)
						text3 = new StringBuffer().append(text).append(gameStrings[3]).toString();
					else if (gamePhase == 3)
						text3 = new StringBuffer().append(text).append(gameStrings[4]).toString();
					else
						text3 = new StringBuffer().append(text).append(gameStrings[2]).toString();
					drawTextChars(graphics, text3, left + 34, rowY + step + offsetTop);
					drawCheckboxAt(graphics, left + 34, rowY + step * 2 + offsetTop, toggleFlag == 1);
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
				if (aiEnabled)
				{
					if ((heldKeys & 0x20) == 0 && (heldKeys & 0x100000) == 0 && (heldKeys & 0x200000) == 0)
					{
						// In a linked game the pause choice is broadcast every frame: argument 3
						// resumes, 4 quits and 0 means no choice. Receiving 3 or 4 from the other
						// side acts the same way here.
						sendToAll(1, 0);
					} else
					{
						if (animFrame == 0)
							sendToAll(1, 3);
						if (animFrame == 3)
							sendToAll(1, 4);
						else
							sendToAll(1, 0);
					}

					for (int i = 0; i < 4; i++)
					{
						if (bounds[i] == 1)
						{
							receivePacket(i);
							if (gameState == 63)
								break;
							else if (actionArg == 3)
							{
								advance();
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
						advance();
						break;
					}
					if (animFrame == 3)
					{
						if (level == 21 && bonusScore > goalScore)
							selectItem();
						switchScreen(3);
					} else
					if (animFrame == 1)
					{
						advanceState();
						openRecords();
						saveIntRecord(2, gamePhase);
						closeRecords();
					} else if (animFrame == 2)
						toggleVibrate();
					frameCounter = 0;
				}
				if ((heldKeys & 0x400000) != 0)
				{
					if (level == 21 && bonusScore > goalScore)
						selectItem();
					switchScreen(3);
				}
			}
			break;

			case 23: // '\027'
				if (frameCounter == 1)
					drawIndexedImage(graphics, iconImages, 13, (screenWidth - getImageWidth(iconImages, 13)) / 2, 100 + baseY);
				animFrame++;
				// The clear screen holds for 64 frames, or 100 when gamePhase is not 0.
				if ((gamePhase != 0 && animFrame > 100) || animFrame > 64)
				{
					bonusIndex++;
					aiMode = 0;
					// Integer division runs before the multiply, so the bonus grows in steps of
					// 10. For example, energy 700 gives 700 / 14 * 10 = 500, and any energy below
					// 14 gives 0.
					bonusScore += energy / 14 * 10;
					if (bonusIndex == 30)
					{
						switchScreen(24);
						playSound(2, 1);
						// The old picture is released and gc runs before the final picture for
						// activePlayer is put in its place.
						bgImages[0] = null;
						System.gc();
						bgImages[0] = images[146 + activePlayer];
					} else
					{
						// Copying boardCells into tileMap (all 143 cells) resets the working grid
						// before the next stage.
						System.arraycopy(boardCells, 0, tileMap, 0, 143);
						openRecords();
						saveIntRecord(4, blastRange[0]);
						saveIntRecord(5, maxBombs[0]);
						saveIntRecord(6, bonusIndex);
						// Record slots written here must match the loads in state 32: 4
						// blastRange[0], 5 maxBombs[0], 6 bonusIndex, 7 powerFlags[0], 8
						// bombsOwned. Record 6 is also read back into mapType from the main menu.
						saveIntRecord(7, powerFlags[0]);
						saveIntRecord(8, bombsOwned);
						closeRecords();
						switchScreen(20);
					}
				}
			break;

			case 24: // '\030'
			{
				if (frameCounter == 1)
				{
					fillColorRect(graphics, 0, 0, canvasWidth, viewHeight);
					graphics.setColor(255, 255, 255);
					int y0 = 150 + offsetTop;
					int w0 = getImageWidth(iconImages, 5) + 81;
					drawIndexedImage(graphics, iconImages, 5, (screenWidth - w0) / 2, y0);
					drawNumber(graphics, (screenWidth - w0) / 2 + w0, y0, goalScore, 7);
					drawIndexedImage(graphics, iconImages, 7, (screenWidth - w0) / 2, y0 + 30);
					drawNumber(graphics, (screenWidth - w0) / 2 + w0, y0 + 30, bonusScore, 7);
				}
				if (frameCounter == 1)
				{
					drawIndexedImage(graphics, bgImages, 0, (screenWidth - getImageWidth(bgImages, 0)) / 2, 10 + offsetTop / 2);
					// A 16-step triangle wave: the icon bobs between -4 and +4 px, indexed by the
					// low 4 bits of animFrame.
					int[] seq = { 0, -1, -2, -3, -4, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1 };
					int dy = seq[animFrame & 0xf];
					drawIndexedImage(graphics, iconImages, 3, (screenWidth - getImageWidth(iconImages, 3)) / 2, 84 + dy + offsetTop / 2);
					animFrame++;
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					if (bonusScore > goalScore)
						selectItem();
					switchScreen(3);
				}
				break;
			}

			case 28: // '\034'
				movePlayer(0, keyMask);
				moveActors();
				drawBoard();
				drawBoard2Ext();
				animFrame++;
				if (animFrame == 1)
					vibrate(400);
				if (animFrame == 32)
				{
					// bombsOwned counts the remaining tries. Starting from 2, deaths take it to 1,
					// 0 and then -1, so the third death ends the game and clears the saved stage
					// in record 6.
					bombsOwned--;
					powerFlags[0] = 0;
					if (bombsOwned < 0)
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
				Thread.sleep(50L);
				if (isLoading)
					switchScreen(22);
			break;

			case 29: // '\035'
				if (bonusScore > goalScore)
					selectItem();
				switchScreen(30);
			// Records the score through selectItem only when it beats goalScore, then shows the
			// continue screen.
			break;

			case 30: // '\036'
			{
				String[] ss = { gameStrings[9], gameStrings[21] };
				int gap = 0;
				int sel = 0;
				if (frameCounter == 1)
				{
					fillColorRect(graphics, 0, 0, canvasWidth, viewHeight);
					drawIndexedImage(graphics, iconImages, 4, (screenWidth - getImageWidth(iconImages, 4)) / 2, 30 + offsetTop);
					drawIndexedImage(graphics, iconImages, 5, (screenWidth - getImageWidth(iconImages, 5)) / 2, 90 + offsetTop);
					drawNumber(graphics, (screenWidth + 63) / 2, 120 + offsetTop, bonusScore, 7);
					for (int i = 0; i < ss.length; i++)
						drawTextChars(graphics, ss[i], (screenWidth - getTextWidth(ss[i])) / 2, 174 + offsetTop + 30 * i);

				}
				drawSelector(graphics, (screenWidth - getTextWidth(ss[animFrame])) / 2 - 30, 174 + offsetTop + 30 * animFrame);
				graphics.setColor(255, 255, 255);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0)
				{
					// There are only two entries, so the cursor is toggled instead of wrapped.
					animFrame ^= 1;
					playSound(2, 4);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					if (animFrame == 0)
					{
						// Continuing keeps bonusIndex, so the same stage restarts with two tries
						// and the score back at 0.
						bombsOwned = 2;
						bonusScore = 0;
						powerFlags[0] = 0;
						ghostSpeeds[0] = 6;
						switchScreen(20);
					} else
					{
						if (bonusScore > goalScore)
							selectItem();
						switchScreen(3);
					}
				}
				Thread.sleep(100L);
				break;
			}

			case 32: // ' '
				drawOptions(graphics);
				if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0 || (heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) {
					if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0)
					{
						if (--animFrame < 0)
							animFrame = 3;
						// mapType is record 6, the saved bonusIndex. When it is 0 nothing has been
						// saved, and when it is 30 every stage was cleared. In both cases entry 1
						// is stepped over in both directions, so it can never be selected.
						if (animFrame == 1 && (mapType == 0 || mapType == 30))
							animFrame--;
					}
					if ((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) {
						if (++animFrame > 3)
							animFrame = 0;
						if (animFrame == 1 && (mapType == 0 || mapType == 30))
							animFrame++;
					}
					playSound(2, 4);
				}
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
				{
					if (animFrame == 0 || animFrame == 1)
					{
						// Entry 0 starts over with two tries and clears the saved stage. Entry 1
						// restores the stats saved after the last cleared stage. Entry 2 sets slot
						// 0 as local and slots 1..3 as computer-driven.
						aiEnabled = false;
						if (animFrame == 0)
						{
							bombsOwned = 2;
							openRecords();
							saveIntRecord(6, 0);
							closeRecords();
						}
						if (animFrame == 1)
						{
							openRecords();
							blastRange[0] = loadInt(4);
							maxBombs[0] = loadInt(5);
							bonusIndex = loadInt(6);
							powerFlags[0] = loadInt(7);
							bombsOwned = loadInt(8);
							closeRecords();
						}
						switchScreen(20);
					}
					if (animFrame == 2)
					{
						aiEnabled = false;
						setBounds(0, 2, 2, 2);
						switchScreen(7);
					}
					if (animFrame == 3)
						switchScreen(60);
				}
				if ((heldKeys & 0x400000) != 0)
					switchScreen(3);
			break;

			case 50: // '2'
			{
				int lineGap = 34 + (canvasHeight < 172 ? -6 : 0);
				// Small canvases shorten the gaps by 6 px and compactLayout by 2 more. The block's
				// top moves up by 10 and 18 px respectively.
				int rowGap = 30 + (canvasHeight < 172 ? -6 : 0) + (compactLayout ? -2 : 0);
				int top = 134 + offsetTop + (canvasHeight < 172 ? -10 : 0) + (compactLayout ? -18 : 0);
				int left = menuCursor;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[106], (screenWidth * 5 / 4 - getTextWidth(gameStrings[106])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawTextWithStyle(graphics, gameStrings[103], left, top, 1);
					drawTextWithStyle(graphics, gameStrings[50], left, top + lineGap, 5);
					drawNumber(graphics, left + getTextWidth(gameStrings[50]) + 63 + 12, top + lineGap, goalScore, 7);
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

			case 51: // '3'
			{
				int zero = 0;
				int top = 130 + offsetTop;
				int left = menuCursor - 10;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[106], (screenWidth * 5 / 4 - getTextWidth(gameStrings[106])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawWrappedText(graphics, gameStrings[112], left + 32, top, 1, 2, 30);
					drawTextWithStyle(graphics, gameStrings[21], left + 32, top + 90 + 0, 3);
				}
				// The cursor only ever rests on 0 or 2, because 1 is skipped both ways. Position 2
				// is lifted by 30, so it lands at top + 117 instead of top + 147, next to the
				// label drawn at top + 90.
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

			case 52: // '4'
				if ((heldKeys & 0x400000) != 0)
				{
					if (backdropImage != null)
						confirming = true;
					if (level == 50)
						switchScreen(51);
					else
						switchScreen(53);
				}
			break;

			case 53: // '5'
			{
				int top = 130 + offsetTop;
				int left = menuCursor;
				int spare1 = 0;
				int spare2 = 0;
				int spare3 = 0;
				int spare4 = 0;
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
						String s1 = fxNames[nameIndex];
						String s2 = fxDescs[nameIndex];
						// Both texts are cut to at most 10 characters; shorter ones are left
						// whole.
						s1 = s1.substring(0, Math.min(s1.length(), 10));
						s2 = s2.substring(0, Math.min(s2.length(), 10));
						drawTextWithStyle(graphics, s1, left + 30 + 24, top + 80, 0);
						drawTextWithStyle(graphics, s2, left + 30 + 24, top + 80 + 30, 4);
						drawIndexedImage(graphics, images, 94, left + 30, top + 80 + 2);
						drawIndexedImage(graphics, images, 95, screenWidth - left - rightPad - getImageWidth(images, 95), top + 80 + 2);
					}
				}
				if (frameCounter <= -100) {
					graphics.setColor(0, 36, 170);
					graphics.fillRect(barX + 1, (top + 30) * 240 / 240 + 1 + 1, (screenWidth - left * 2 - 30) * 240 / 240 - 1 - 2, 27);
					if (nameLength > 0)
						drawLongNumber(graphics, left + 6 + 30, top + 30 + 8, Long.parseLong(enteredName), nameLength, 11);
					frameCounter = 2;
				}
				if (animFrame == 0 && frameCounter % 5 == 0) {
					if (frameCounter % 10 == 0)
						graphics.setColor(0, 36, 170);
					else
						graphics.setColor(255, 180, 180);
					// The caret sits after the last digit: 11 px per digit, the same width passed
					// to drawLongNumber. For example, left 0 with three digits gives x = 0 + 33 +
					// 50 = 83, which is mirrored to canvasWidth - 83 when mirrored is set.
					int tickX = (left + nameLength * 11 + 30 + 20) * 240 / 240;
					if (mirrored)
						tickX = canvasWidth - tickX;
					graphics.drawLine(tickX, (top + 30 + 8) * 240 / 240, tickX, (top + 30 + 6 + 18) * 240 / 240);
				}
				drawSelector(graphics, left + 5, top + animFrame * 80);
				// With historyLoaded set, only the digit row exists; otherwise row 1 picks from
				// fxNames.
				int maxCursor = historyLoaded ? 0 : 1;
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
						setCommandLabels(gameStrings[20], gameStrings[animFrame == 0 ? 117 : 83]);
						disconnect2(graphics);
					}
				} else if ((heldKeys & 0x400000) != 0) {
					if (nameLength > 0) {
						nameLength--;
						enteredName = enteredName.substring(0, nameLength);
						if (nameLength == 0) {
							setCommandLabels(gameStrings[20], gameStrings[83]);
							disconnect2(graphics);
						}
						// -101 marks "box needs repainting". The test at frameCounter <= -100
						// still catches it after one increment, and the reset at the end of this
						// case skips it so the marker is not wiped by the same key press.
						frameCounter = -101;
					} else {
						switchScreen(51);
					}
				}
				if (animFrame == 0) {
					int keyIndex;
					if ((keyIndex = getHeldKeyIndex()) >= 0) {
						if (nameLength == 0) {
							setCommandLabels(gameStrings[20], gameStrings[117]);
							disconnect2(graphics);
						}
						// At most 15 digits are kept, so enteredName stays well inside the
						// 19-digit range of Long.parseLong. The largest value is 999999999999999.
						if (nameLength < 15) {
							nameLength++;
							enteredName = new StringBuffer().append(enteredName).append(keyIndex).toString();
						}
						frameCounter = -101;
					} else if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
						switchScreen(54);
				} else if (animFrame == 1)
				{
					int lastName = fxNames.length - 1;
					// Bits 0x10/0x10000 step back and 0x40/0x40000 step forward through fxNames,
					// wrapping at both ends. Confirming copies the matching fxDescs entry into
					// enteredName.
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
						nameLength = enteredName.length();
					} else if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
					{
						enteredName = fxDescs[nameIndex];
						switchScreen(54);
					}
				}
				// Any other key restarts the frame count, but the -101 repaint marker set above is
				// kept.
				if (heldKeys != 0 && frameCounter != -101)
					frameCounter = 0;
				break;
			}

			case 54: // '6'
			{
				int zero = 0;
				int top = 130 + offsetTop;
				int left = menuCursor;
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

			case 55: // '7'
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = menuCursor;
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

			case 56: // '8'
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = menuCursor;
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

			case 57: // '9'
			case 58: // ':'
			{
				int zero = 0;
				int left = menuCursor;
				int top = 118 + offsetTop + (canvasHeight > 170 ? 6 : 0);
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					drawTextChars(graphics, gameStrings[102], (screenWidth * 5 / 4 - getTextWidth(gameStrings[102])) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawTextWithStyle(graphics, gameStrings[103], left, top, 1);
					String[] ss = gameState == 57 ? controlLines : creditLines2;
					graphics.setColor(255, 255, 255);
					// Lines are 26 px apart. Drawing stops after the first line that passes
					// screenHeight - flashState.
					int y = top + 5 + (canvasHeight > 170 ? 7 : 0);
					for (int i = 0; i < ss.length; i++) // `ss` is one of the `controlLines` or `creditLines2`
					{
						y += 26;
						drawLabel(graphics, ss[i], left, y);
						if (y > screenHeight - flashState)
							break;
					}

				}
				if (gameState == 58 && frameCounter == 6)
					playPlayer(0, false);
				if ((heldKeys & 0x200000) != 0)
				{
					if (gameState == 57) {
						Image image = Image.createImage("/SuperBomber.png");
						graphics.drawImage(image, 0, 0, 20);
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

			case 60: // '<'
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = menuCursor;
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
					aiEnabled = true;
					// focusIndex -1 means no message is showing, and lastTick -1 means nothing is
					// queued to send.
					focusIndex = -1; lastChoice = 0; lastTick = -1;
					if (animFrame == 0)
					{
						// Hosting puts this device in slot 0 and the remote player in slot 3.
						// Joining reverses that: remote in slot 0, local in slot 3. Slots 1 and 2
						// stay empty.
						setBounds(0, -1, -1, 1);
						switchScreen(11);
					} else if (animFrame == 1)
					{
						setBounds(1, -1, -1, 0);
						mode = 1;
						switchScreen(61);
					}
				}
				if ((heldKeys & 0x400000) != 0)
					switchScreen(32);
				break;
			}

			case 61: // '='
			{
				boolean isHost = mode == 0;
				// The host waits up to 70 s and a joining device 30 s before the link-error
				// screen.
				int duration = isHost ? 70000 : 30000;
				int top = 130 + offsetTop;
				int left = menuCursor + 10;
				if (frameCounter == 1)
					elapsedTime = System.currentTimeMillis();
				if (frameCounter == 1 || frameCounter == 110 || frameCounter == 111)
				{
					drawBackground(graphics);
					String title = gameStrings[isHost ? 70 : 71];
					drawTextChars(graphics, title, (screenWidth * 5 / 4 - getTextWidth(title)) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					int x = left;
					int y = top;
					if (isHost || bufferedMessages.size() <= 0)
					{
						int unusedCount = 0;
						String text = isHost ? gameStrings[72] : gameStrings[73];
						drawWrappedText(graphics, text, left, top + 10, 4, 4, 30);
					} else
					{
						int unusedCount = 0;
						for (int j = 0; j < bufferedMessages.size(); j++)
						{
							// When the next name would pass viewHeight, the list moves to a second
							// column at half the screen width.
							if (x == left && (top + j * 25) * 240 / 240 + font.getHeight() > viewHeight)
							{
								x = screenWidth / 2;
								y = top;
							}
							String text = (String) bufferedMessages.elementAt(j);
							int kind = 6;
							// A trailing "#OK" or "#KO" sets the text style and is cut off (3
							// characters). Names are then cut to 8 characters.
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
				if (!isHost && bufferedMessages.size() > 0)
					;
				else
				{
					int y = top + 90;
					int half = canvasWidth / 2;
					// The bar fills in proportion to the elapsed time. On a 240 px canvas the bar
					// is 120 px, and 35 s into a 70 s wait it is 60 px full. At the start the
					// width is below 1, so nothing is filled.
					int fillWidth = (int) (half * (System.currentTimeMillis() - elapsedTime) / duration);
					graphics.setColor(120, 120, 120);
					graphics.drawRect((canvasWidth - half) / 2, y * 240 / 240, half, 6);
					graphics.setColor(60, 200, 60);
					graphics.fillRect((canvasWidth - half) / 2 + 1, y * 240 / 240 + 1, fillWidth - 1, 5);
				}
				if ((heldKeys & 0x400000) != 0)
					switchScreen(63);
				if (frameCounter == 1)
				{
					System.currentTimeMillis();
					if (isHost)
					{
						if (!charOffsetsReady())
							switchScreen(63);
					} else if (!playerYsReady())
						switchScreen(63);
				}
				// The link is polled every 10 frames from frame 10 on. A joining device connects
				// once a service has been found.
				if (frameCounter > 2 && frameCounter % 10 == 0)
				{
					if (!isHost && foundServices.size() > 0)
						connectToDevice();
					if (isConnected())
					{
						stopAdvertising();
						switchScreen(62);
						break;
					}
				}
				if (System.currentTimeMillis() > elapsedTime + duration)
					switchScreen(63);
				if ((heldKeys & 0x400000) != 0)
				{
					disconnectAll();
					switchScreen(32);
				}
				break;
			}

			case 62: // '>'
				if (frameCounter == 1)
				{
					try
					{
						overlayImage = Image.createImage("/btstart.png");
					}
					catch (Exception e) { }
				} else if (frameCounter <= 30 && overlayImage != null)
				{
					if (frameCounter == 2)
					{
						playPlayer(11, false);
						graphics.drawImage(overlayImage, 0, 0, 20);
					} else
						sleep(100L);
				} else
					switchScreen(12);
			break;

			case 63: // '?'
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = menuCursor;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					boolean isHost = mode == 0;
					String s1 = gameStrings[isHost ? 74 : 75];
					String s2 = gameStrings[isHost ? 70 : 71];
					drawTextChars(graphics, s2, (screenWidth * 5 / 4 - getTextWidth(s2)) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawWrappedText(graphics, s1, left, top, 3, 4, 30);
				}
				if ((heldKeys & 0x200000) != 0)
					switchScreen(64);
				break;
			}

			case 64: // '@'
			{
				int zero = 0;
				int top = 140 + offsetTop;
				int left = menuCursor;
				if (frameCounter == 1)
				{
					drawBackground(graphics);
					boolean isHost = mode == 0;
					String s1 = gameStrings[130];
					String s2 = gameStrings[isHost ? 70 : 71];
					drawTextChars(graphics, s2, (screenWidth * 5 / 4 - getTextWidth(s2)) / 2, 6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
					drawWrappedText(graphics, s1, left, top, 3, 4, 30);
				}
				if ((heldKeys & 0x200000) != 0)
					switchScreen(32);
				break;
			}

			case 65: // 'A'
			{
				int left = (screenWidth - 208) / 2;
				int top = 32 + offsetTop - (smallScreen ? 12 : 0);
				if (frameCounter % 30 == 1 || frameCounter % 30 == 0 || frameCounter % 30 == 16)
				{
					drawPanel(left, top, 208, 220);
					top += 4;
					drawCenteredWrappedText(graphics, gameStrings[131], top + 180, 2, 4, 30);
				} else
				{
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
					if (isConnected())
						disconnectAll();
					switchScreen(3);
				}
				break;
			}

			case 98: // 'b'
				updateBoard();
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 || (heldKeys & 0x200000) != 0)
					loadAssets();
				if ((heldKeys & 0x400000) != 0)
					switchScreen(3);
			break;

			case 99: // 'c'
				animFrame++;
				// The exit animation runs 17 frames of 140 ms, about 2.4 s, before exitApp. The
				// sound plays only on frame 1 and only when gamePhase is not 0.
				if (animFrame >= 18)
					exitApp();
				else
				{
					if (animFrame == 1 && gamePhase != 0)
						playPlayer(16, false);
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					fillGradient(graphics, 0, canvasHeight * 2 / 3, canvasWidth, canvasHeight / 3 + 1, 255, 255, 255, 150, 150, 180, canvasHeight / 3);
					int x0 = (canvasWidth - 52) / 2;
					int y0 = (canvasHeight - 118) / 2;
					int[] seq = { 0, 1, 2, 1 };
					int[] offs = { -14, 11, -19, 19, -25, 34, -19, 19 };
					// A 4-step cycle picks bgImages[1..3] and an (x, y) offset pair. For animFrame
					// 5, 5 % 4 = 1 gives bgImages[2] at (-19, 19).
					graphics.drawImage(bgImages[1 + seq[animFrame % seq.length]], x0 + offs[2 * (animFrame % seq.length)], y0 + offs[2 * (animFrame % seq.length) + 1], 20);
					graphics.drawImage(bgImages[0], x0, y0, 20);
					Thread.sleep(140L);
				}
			break;
		}
		waitFrame();
	}

}
