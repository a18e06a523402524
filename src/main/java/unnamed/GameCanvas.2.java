package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
		implements  PlayerListener, CommandListener {

	static int counter = 0;

	static String platformName;

	static int mode;

	static int actionKind;
	static int actionArg;

	static boolean
		paused2 = false;

	static final boolean
		debugMode;

	/** Whether the intro animation is shown
	 */
	static boolean
		exitRequested;
		

	static boolean
		hasExtraInfo;

	/** Text resource being read
	 */
	TextResource
		config;

	/** Language index
	 */
	static int
		localeIndex;
		
	static int
		itemCount;
	static String[]
		labels;
	static String[] itemLabels;

	/** Locales whose text is drawn mirrored
	 */
	static final String[] buttonLabels;

	static final String[] supportedLocales;

	static final String[] bigFontLocales;

	static boolean mirrored;

	static boolean altLayoutLocale;

	static boolean compactLayout;

	public static String[]
		helpLines,
		aboutLines,
		creditLines,
		controlLines,
		creditLines2;

	static int[] lightPalette;

	static byte[][] levelMap;

	static int[]
			borderPalette;

	static byte[][] borderPixels;

	static int barColors[];

	static int logoWidth;

	static byte animFrames[][];

	/** Length of each intro phase in steps
	 */
	final static int
	transCounter;

	/** Noise values used by replacePixels in debug mode
	 */
	static	int[]		noiseTable;

	static Image
		iconImage;	

	static Image
		cursorImage;
		
	/** Image of loading screen
	 */
	static Image
		frameImage;
		
	/** Current fill width of the loading bar
	 */
	static int
		fadeCounter;

	static int
		frameCounter;

	static int
		bannerY,

	/** Canvas size
	 */
		canvasWidth,
		canvasHeight;

	static String[]
		gameStrings;

	/** Graphics object
	 */
	public Graphics 
		graphics;

	/** List of images used in game
	 */
	public Image[]
		images = new Image[142 + 9];

	/** Font used to draw
	 */
	public Font
		font;

	public Random
		random;

	public final void drawTransition(int counter)
	{

		// cycleVal is twice the step count. With transCounter 100, steps 0 to 49 run the first
		// phase and steps 50 to 99 run the second.
		final int cycleVal = counter * 2;
		// Reading the key flags with bit 0x400000 set clears exitRequested, so every later step
		// skips both intro phases and goes straight to the loading branch.
		if ((takeKeyFlags() & 0x400000) != 0)
		{
			exitRequested = false;
		}

		if (cycleVal < transCounter  && exitRequested)
		{
			final int bannerHeight = canvasHeight / 6 / 10;
			// The first step clears to white, and the logo call passes allColors so every index is
			// painted once.
			if (cycleVal == 0)
			{
				graphics.setColor(0xFFFFFFFF);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			}

			// Progress is a percentage of the first phase. At cycleVal 50 of 100 it is 50, so each
			// matching pixel has about a 50% chance of changing on this step.
			final int progress = cycleVal * 100 / transCounter;
			replacePixels(levelMap, (byte) 0, (byte) 3, progress);
			replacePixels(levelMap, (byte) 1, (byte) 4, progress);
			replacePixels(levelMap, (byte) 2, (byte) 5, progress);
			replacePixels(borderPixels, (byte) 0, (byte) 1, progress);
			replacePixels(animFrames, (byte) 0, (byte) 2, progress);
			replacePixels(animFrames, (byte) 1, (byte) 3, progress);

			drawPixelGrid(											// Draw logo
					graphics,
					levelMap,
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

			drawPixelGrid(
					graphics,
					borderPixels,
					0,
					canvasHeight - 15, 2, 1,
					borderPalette,
					false,
					true);

			drawPixelGrid(
					graphics,
					animFrames,
					(canvasWidth - logoWidth) / 2,
					((canvasHeight + 30 - 10) / 2 + bannerHeight),
					1,
					0,
					barColors,
					false, true);
		
			if (GameCanvas.counter == 32 || GameCanvas.counter == 23)
			{
				try
				{
					Thread.sleep(80L);
				}
				catch (Exception _ex)
				{
				}
			}
			// The second half of the first phase runs slower.
			if (cycleVal > (transCounter >> 1))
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
		else if (cycleVal < transCounter * 2	&& exitRequested)
		{
			final int
				iconX = (canvasWidth - iconImage.getWidth()) / 2,
				iconY = (canvasHeight - iconImage.getHeight()) / 2;

			int extra = 0;
			// The cursor advances 5 px per step. With iconX 40 and step 10 of this phase it is at
			// 90. Drawing stops once it passes the right edge plus the cursor width.
			if ((iconX + ((cycleVal - transCounter))
					* 5)	< (canvasWidth + cursorImage.getWidth()))
			{
				graphics.setColor(0xFFFFFFFF);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				graphics.drawImage(iconImage, iconX, (canvasHeight - iconImage.getHeight()) / 2, 20);
				graphics.drawImage(cursorImage, (iconX - cursorImage.getWidth()) +
						((cycleVal - transCounter)
						*	5), iconY, 20);
				graphics.fillRect(iconX + ((cycleVal - transCounter)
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

			// The last step of the second phase holds the final frame for an extra 500 ms.
			if (cycleVal > ((transCounter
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
			// cycleVal / 2 is the step count, so the three loaders run once each, on separate
			// steps, in this order.
			if (cycleVal / 2 == 143)
				loadSettings();
			if (cycleVal / 2 == 145)
				loadLocale();
			if ((cycleVal / 2 == 147))
				loadFontsAndText();
			// If loading fails, the image stays null and the load is tried again on the next step.
			if (frameImage == null)
				try
				{
					frameImage = Image.createImage("/lade.png");
				}
				catch (Exception _ex)
				{
				}
			
			final int
				gwidth = canvasWidth / 4,
				initial = 0,
				spare = 0;
			// The bar fills over 302 values of cycleVal. With canvasWidth 240, gwidth is 60 and
			// cycleVal 151 gives 30. It is redrawn only when the width changes.
			if (fadeCounter != ((gwidth
					* cycleVal) / 302))
			{
				fadeCounter = (gwidth
						* cycleVal)
						/ 302;

				graphics.drawImage(
						frameImage,
						(canvasWidth - frameImage.getWidth()) / 2,
						(canvasHeight - frameImage.getHeight()) / 2,
						20);
				graphics.setColor(0xFFFFFFFF);
				// The frame is white, then black inset by 1 px, then blue inset by 2 px, anchored
				// 10 px from the right and bottom edges.
				graphics.fillRect((canvasWidth - 10 - gwidth)	- 4, (canvasHeight - 10 - 6)	- 4, gwidth + 4, 10);
				graphics.setColor(0xFF000000);
				graphics.fillRect((canvasWidth - 10 - gwidth)	- 3, (canvasHeight - 10 - 6)	- 3, gwidth + 2, 8);
				graphics.setColor(0xFF0000FF);
				graphics.fillRect((canvasWidth - 10 - gwidth)	- 2,
						(canvasHeight - 10 - 6)	- 2, fadeCounter, 6);
			}

		}

        waitFrame();
	}

	public final void replacePixels(byte pixels[][], byte find, byte replacement, int allowedPercentage)
	{
 
		// Any exception, such as from an empty map, is swallowed, so the intro step still draws.
		try
		{
			final int width, height;
			if (debugMode)
			{
				// The noise is indexed by col * row, so every pixel in row 0 or column 0 uses the
				// same entry.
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
				// Values lie in 0..99, so progress 0 replaces nothing.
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
		// Rows are assumed to be as long as map[0]. Negative entries have already been drawn and
		// erased.
		for (int j = 0; j < map.length; j++)
		{
			for (int k = 0; k < map[0].length; k++)
				if ((map[j][k] >= 0)
						&& (allColors
						|| (map[j][k] >= (colorMap.length / 2))))
				{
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
		itemCount = 1;
		localeIndex = 0;
		labels = new String[itemCount];
		itemLabels = labels;
		labels[0] = System.getProperty("microedition.locale");

		// A missing locale property falls back to "en".
		if (labels[0] == null)
			labels[0] = "en";

		loadTexts(localeIndex);
		// A failed load leaves gameStrings null, so it is tried again with "en". If that also
		// fails, the layout flags are left unchanged.
		if (gameStrings == null)
		{
			labels[0] = "en";
			loadTexts(localeIndex);
		}
		if (gameStrings == null)			return;

		mirrored = false;

		for (int i = 0; i < buttonLabels.length; i++)
		{
			if (labels[0].equals(buttonLabels[i]))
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
		
		for (int i = 0; i < bigFontLocales.length; i++)
		{
			if (labels[0].equals(bigFontLocales[i]))
			{
				compactLayout = true;

				// 64 is FACE_PROPORTIONAL, with plain style and medium size.
				font = Font.getFont(64, 0, 0);
				graphics.setFont(font);

				loadTexts(localeIndex);

			}
		}
	}

	/** Loads texts from text table
	 */
	public final void loadTexts(int textIndex)
	{

		// For "en" this gives "/text__en.txt". If the last fallback fails, the outer catch leaves
		// gameStrings null.
		final String lang = "__" + labels[textIndex];
		final int textWidth = canvasWidth - 20;

		try
		{
			// Old texts are dropped before loading so both sets are not held at once.
			gameStrings = null;
			helpLines = null;

			System.gc();

			// Load text file, falling back to English
			try
			{
				config = new TextResource("/text"
				               + lang + ".txt");
			}
			catch (Exception _ex)
			{
				try
				{
					config = new TextResource("/text__en.txt");
				}
				catch (Exception _ex2)
				{
					try
					{
						config = new TextResource("/text__en-us.txt");
					}
					catch (Exception _ex3)
					{
				   		config = new TextResource("/text__en-US.txt");					
					}
				}
			}

			// Load in-game strings
			gameStrings = config.getLines("game");

			final String[] instrStrings = config.getLines("instr");

			aboutLines = null;
			System.gc();

			// The instr section needs at least 7 entries, and game at least 108.
			helpLines = wrapText(instrStrings[6]
				+ "\\n"
				+ buildHelpText() + ""
				+ (" " + instrStrings[2])
				+ (hasExtraInfo ? (" " + instrStrings[3]) : "") + " "
				+ instrStrings[4],
				textWidth);

			// A period is added only when instrStrings[5] has none.
			final boolean isFirstScreen = instrStrings[5].indexOf(".") == -1;

			aboutLines = wrapText(
					"Super Bomberman"
					+ ("\\nv" + ((MIDlet) SB.getInstance()).getAppProperty("MIDlet-Version"))
					+ "\\n"
					+ "\u00A9 EXAMPLE GAMES."
					+ "\\n" + instrStrings[5]
					+ (isFirstScreen ? "." : "") + "\\n"
					+ "http://publisher.example", textWidth);

			creditLines = wrapText(gameStrings[107], textWidth);
			controlLines = wrapText(gameStrings[104], textWidth);
			creditLines2 = wrapText(gameStrings[105], textWidth);

			openRecords();

			// The index is saved only after all texts loaded.
			saveIntRecord(9, textIndex);
			closeRecords();

			config.sections.clear();
			config = null;

			System.gc();
		}
		catch (Exception _ex)
		{
		}
	}

	public final String buildHelpText() {
    int[] indices = {100, 101, 102, 110, 108, 104, 109, 103, 112};
		int[] gameStrIndices = {89, 91, 92, 95, 96, 97, 98, 99, 101};
		int textWidth = canvasWidth - 20;
		// The multiplication by 240 / 240 leaves the value unchanged. 6 px of margin are added on
		// each side.
		int iconWidth = (getImageWidth(images, 100) * 240 / 240) + 6 + 6;
		String result = "\\n";
		for (int i = 0; i < gameStrIndices.length; i++) {
			result += "$" + (indices[i] - 100) + "$";
			String[] lines = wrapText(gameStrings[gameStrIndices[i]], textWidth - iconWidth);
			String combined = lines[0] + "\\n";
			for (int j = 1; j < lines.length; j++)
				combined += "\u00A7" + lines[j] + "\\n";
			result += combined + "\\n";
		}
		return result;
	}

	private final void drawShadowedText(Graphics g, String text, int x, int y)
	{
		// x is mirrored to the text's right edge. With width 240, x 10 and text width 50, it draws
		// at 180.
		if (mirrored)	x = canvasWidth
				- x
				- font.stringWidth(text);
			
		g.setColor(0xFF000000);
		// The black copy 1 px down-right is drawn first so the white text sits on top.
		g.drawString(text, x + 1, y + 1, 20);
		g.setColor(0xFFFFFFFF);
		g.drawString(text, x, y, 20);
	}

	private final int randomBelow(int t)
	{
		// This avoids division by zero. Otherwise the result is in 0..|t|-1.
		if (t == 0)
			return 0;
		return Math.abs(random.nextInt() % t);
	}

}
