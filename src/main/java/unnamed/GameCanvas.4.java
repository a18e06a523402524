package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    public Graphics graphics;
    public Image[] images = new Image[151];
    public Image[] bgImages = new Image[4];
    public Vector messages = new Vector();
    public Random random;
    public int gameState = 0;
    public int level;
    public int difficulty;
    final int[] tileFrames =
            new int[]{2, 2, 2, 1, 1, 0, 0, 0};
    public int[] tileMap = new int[143];
    public int cursorPage;
    static int counter = 0;
    static int mode;
    static int actionArg;
    static int focusIndex;
    static int lastTick;
    static boolean aiEnabled;
    static int[] bounds;
    static boolean paused2 = false;
    static final boolean debugMode;
    static int focusIndex2;
    static int focusSub;
    static int flashState;
    static int hintCount;
    static boolean mirrored;
    public static int menuCols;
    static int canvasWidth;
    static int viewHeight;
    static int screenWidth;
    static int screenHeight;
    static int offsetTop;
    static int menuCursor;
    static int centerX;
    static int baseY;
    static int drawOffsetX;
    static int drawOffsetY;

    // Mode 0 picks the seed and sends it with the difficulty; other modes receive both.
    public final void initRandom() {
        cursorPage = 1;
        int seed;
        if (mode == 0) {
            seed = random.nextInt() % 10000 + 10000;
            // The seed is sent before the difficulty, and the receiving branch reads them in that
            // same order. nextInt() may be negative, so the seed falls in 1..19999.
            sendToAll(3, seed);
            sendToAll(3, difficulty);
        } else {
            receiveNext();
            seed = actionArg;
            receiveNext();
            difficulty = actionArg;
        }
        random = new Random(seed);
    }

    public final void advance() {
        resetInput();
        switchScreen(level);
        drawBoard();
        // In state 21 the second board replaces the menu refresh.
        if (gameState == 21) {
            drawBoard2();
            return;
        }
        refreshMenu();
    }

    public final void loadAssets() {
        loadImages(bgImages, "/e.bin", false);
        switchScreen(99);
    }

    public final void drawNumber(
            Graphics graphics, int x, int y, int value, int digits) {
        if (mirrored)
            x = (screenWidth - x) + (digits * 9);
        drawDigits(graphics, x, y, value, digits);
    }

    // Draws digits right to left, 9 pixels apart, ending left of x.
    public final void drawDigits(Graphics graphics, int x, int y, int value, int count) {
        while (count > 0) {
            drawIndexedImage(
                    graphics, images, 76 + (value % 10), (x -= 0x9), y);
            value /= 10;
            count--;
        }
    }

    public final void drawLongNumber(
            Graphics graphics, int x, int y, long value, int count, int spacing) {
        // The ones digit sits rightmost at x + spacing*count, and the last digit drawn sits at x +
        // spacing.
        while (count > 0) {
            drawImageAligned(graphics, images,
                             (int) (76L + (value % 10L)), x + (spacing * count), y);
            value /= 10L;
            count--;
        }
    }

    public final void drawBorders(Graphics graphics) {
        if (offsetTop > 0) {
            drawIndexedImage(graphics, images, 93, menuCursor, offsetTop);
            drawIndexedImage(graphics, images, 93, menuCursor,
                             screenHeight - flashState - offsetTop - 240);
            drawIndexedImage(graphics, images, 93, 237 + menuCursor, offsetTop);
            drawIndexedImage(graphics, images, 93, 237 + menuCursor,
                             screenHeight - flashState - offsetTop - 240);
            drawIndexedImage(graphics, images, 150, menuCursor, offsetTop);
            int pad = 0;
            drawIndexedImage(
                    graphics, images, 150, menuCursor,
                    (screenHeight - flashState - offsetTop) - 4 + 0);
        } else {
            drawIndexedImage(graphics, images, 93, menuCursor,
                             0 + baseY);
            drawIndexedImage(graphics, images, 93, 237 + menuCursor,
                             0 + baseY);
        }
    }

    // The map is 13 cells wide; the inner 11x9 cells are drawn as 18-pixel tiles,
    // with the cell's flag bits choosing the image.
    public final void drawBoard() {
        if (shouldDrawHud()) {
            graphics.setColor(0, 106, 96);
            graphics.fillRect(0, 0, canvasWidth, viewHeight);
        }
        drawIndexedImage(
                graphics, bgImages, 0, 3 + menuCursor,
                42 + baseY);
        for (int row = 1; row < 10; row++) {
            // The map is 13 cells wide and 11 rows tall (143 entries). Row 0, row 10, column 0 and
            // column 12 are never drawn.
            int rowBase = row * 13;
            for (int col = 1; col < 12; col++) {
                int cell;
                // The 0x80 test comes before the 256..511 range test, so a value in that range
                // with bit 0x80 set is drawn as a flagged cell.
                if ((cell = tileMap[rowBase + col]) == 256)
                    drawIndexedImage(graphics, bgImages, 1,
                                     (col - 1) * 18 + drawOffsetX,
                                     (row - 1) * 18 + drawOffsetY);
                else if ((cell & 0x80) != 0) {
                    // One image is drawn per entry in messages. With no messages, nothing is drawn
                    // for this cell. Tile positions are compared in 18-pixel cells.
                    for (int k = 0; k < messages.size(); k++) {
                        Tile tile;
                        if ((tile = (Tile) messages.elementAt(k)).selected &&
                                tile.column / 18 == col && tile.row / 18 == row)
                            drawIndexedImage(graphics, images,
                                             66 + (cell - 0x80),
                                             (col - 1) * 18 + drawOffsetX,
                                             (row - 1) * 18 + drawOffsetY);
                        else {
                            drawIndexedImage(graphics, images,
                                             63 + (cell - 0x80),
                                             (col - 1) * 18 + drawOffsetX,
                                             (row - 1) * 18 + drawOffsetY);
                        }
                    }
                } else if (cell == 2)
                    drawIndexedImage(graphics, images, 112,
                                     (col - 1) * 18 + drawOffsetX,
                                     (row - 1) * 18 + drawOffsetY);
                else if ((cell & 0x40) != 0) {
                    if ((cell & 0x20) == 0) {
                        // With bit 0x20 clear and a low nibble of 0, nothing is drawn. A nibble of
                        // n selects image 99 + n.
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
                                     1 + tileFrames[cell & 7],
                                     (col - 1) * 18 + drawOffsetX,
                                     (row - 1) * 18 + drawOffsetY);
            }
        }
    }

    public final void drawPanel(int x, int y, int w, int h) {
        int sx = (x * 240) / 240;
        int sy = (y * 240) / 240;
        int sw = (w * 240) / 240;
        int sh = (h * 240) / 240;
        // Passing sh as the step count gives one band per pixel row, so a zero height divides by
        // zero.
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
        // steps must be nonzero, or this divides by zero. For example, h 10 with 3 steps gives
        // bands of 4, 3 and 3 rows starting at y, y+4 and y+7.
        int stepHeight = h / steps;
        int remainder = h - (stepHeight * steps);
        for (int step = 0; step < steps; step++) {
            int r;
            // Colours are only clamped below zero. The last band stops one step short of the end
            // colour.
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

    public final void setBounds(int x, int y, int w, int h) {
        // The array is shared by all instances and allocated once, on first use.
        if (bounds == null) bounds = new int[4];
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }
}
