package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws into an offscreen buffer, stores 4-byte integer settings in the "sbman" record
 * store and manages the two soft-key commands. Most state is static, so it is shared by every
 * instance.
 */
public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {

    static int counter = 0;
    static int mode;
    
    static int actionKind;
    static int actionArg;
    
    static int focusIndex2;
    static int focusSub;

    static final boolean isColorScreen;
    
    static int frameCounter3;
    static int colorSet;

    static int flashState;
    TextResource config;
    static String[] labels;
    static String[] itemLabels;
    static final String[] buttonLabels;
    static boolean mirrored;
    static boolean altLayoutLocale;
    static boolean compactLayout;
    static Image bgImage;
    static Graphics offscreenGraphics;
    static byte[][] levelMap;
    static byte[][] borderPixels;
    static byte[][] animFrames;
    static int fadeCounter;
    static RecordStore recordStore;
    static int frameCounter;
    static long startTime;
    static int bannerY;
    static int canvasWidth;
    static int canvasHeight;
    static int viewHeight;
    static int screenWidth;
    static int screenHeight;
    static int offsetTop;
    static String[] gameStrings;
    public Graphics graphics;
    public Image[] images = new Image[151];
    public Image[] imageCacheAlpha = new Image[151];
    public Image[] iconImages = new Image[16];
    public Player[] players = new Player[19];
    public int keyMask = 0;
    public int heldKeys = 0;
    public Font font;
    static boolean firstRun;

    static Command backCommand;
    static Command backCommand2;
    static int currentMenu;
    static int nextFrame;
    private static Image buffer;

    /**
     * Writes value as four little-endian bytes; byte i is value / power(256, i) % 256. Any
     * failure, including a null recordStore, is silently ignored.
     */
    public final void saveIntRecord(int recordId, int value) {
        try {
            byte[] data = new byte[4];

            for (int index = 0; index < 4; index++) {
                data[index] = (byte) (value / power(256, index) % 256);
            }

            // RMS setRecord throws for an ID that was never added, so the IDs up to recordId are
            // created first.
            if (recordId >= recordStore.getNextRecordID()) {
                padRecords(recordId, recordStore);
            }

            recordStore.setRecord(recordId, data, 0, 4);
        } catch (Exception e) {
        }
    }

    /**
     * Reads record index as four little-endian bytes. A missing record or a one-byte placeholder
     * from padRecords throws here. Then the default below is returned and written back, so the
     * next read succeeds.
     */
    public final int loadInt(int index) {
        int value = 0;

        try {
            byte[] data = recordStore.getRecord(index);

            for (int i = 0; i < 4; i++) {
                value += toUnsigned(data[i]) * power(256, i);
            }
        } catch (Exception e) {
            value = 0;
            // Record 2 defaults to 3 when counter is 100, otherwise 2. Record 13 defaults to 1.
            // Every other record defaults to 0.
            if (index == 2) {
                if (counter == 100) {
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

    /**
     * The result has at least 4 entries. Entries are cast to byte, so stored bytes 128..255 come
     * back as negative numbers.
     */
    public final int[] loadIntArray(int index, int size) {
        int[] data = new int[Math.max(size, 4)];
        int value = loadInt(index);

        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (value / power(256, i) % 256);
        }

        if (index == 3) {
            for (int i = 0; i < data.length; i++) {
                System.out.println(new StringBuffer().append("data[").append(i).append("]=").append(data[i]).toString());
            }
        }

        return data;
    }

    /**
     * Only data[0..3] are stored, and data must hold at least 4 entries or this throws. The (byte)
     * cast followed by toUnsigned accepts the signed values loadIntArray returns.
     */
    public final void saveIntArray(int index, int[] data) {
        int value = 0;

        for (int i = 0; i < 4; i++) {
            value += toUnsigned((byte) data[i]) * power(256, i);
        }

        saveIntRecord(index, value);
    }

    /**
     * The store is created if absent. On failure recordStore stays as it was, and later loads fall
     * back to their defaults.
     */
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

    /**
     * Opens its own handle to the store, separate from recordStore. Returns true when the store
     * has no records or record 1 cannot be read.
     */
    public final boolean isFirstRun() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("sbman", true);

            if (recordStore.getNumRecords() == 0) {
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

    /**
     * Adds one-byte placeholder records until record ID count exists. RMS hands out IDs in
     * sequence. Example: next ID 3 and count 5 add records 3, 4 and 5.
     */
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


    static int animCounter0;
    static int animCounter1;
    static int animCounter2;
    static int animCounter3;
    static int animCounter4;

    static boolean animFlag0;
    static boolean animFlag1;
    static boolean animFlag2;
    static boolean animFlag3;
    static boolean animFlag4;

    int fillRed;
    int fillGreen;
    int fillBlue;

    public final void setFillColor(int red, int green, int blue) {
        this.fillRed = red;
        this.fillGreen = green;
        this.fillBlue = blue;
    }

    /**
     * Restores the previous color, so callers keep their own drawing color.
     */
    public final void fillColorRect(Graphics g, int x, int y, int width, int height) {
        int oldColor = g.getColor();
        g.setColor(fillRed, fillGreen, fillBlue);
        g.fillRect(x, y, width, height);
        g.setColor(oldColor);
    }

    /**
     * Trims the rectangle so it ends at viewHeight. If y is already at or below viewHeight, the
     * height is zero or negative and fillRect draws nothing.
     */
    public final void fillRectClipped(Graphics graphics, int x, int y, int width, int height) {
        if (y + height > viewHeight) {
            height = viewHeight - y;
        }

        fillColorRect(graphics, x, y, width, height);
    }

    /**
     * First erases the selector at its last drawn spot with the fill color. A stored x of -1 means
     * there is nothing to erase. The image alternates between 63 and 64 every 4 frames: frames 0-3
     * give 63, frames 4-7 give 64.
     */
    public final void drawSelector(Graphics graphics, int x, int y) {
        if (mirrored) {
            // The stored position is the mirrored one, so the erase on the next call hits the
            // right spot.
            x = screenWidth - x - images[63].getWidth();
        }

        if (focusIndex2 != x || focusSub != y) {
            focusIndex2 = focusIndex2 * 240 / 240;
            focusSub = focusSub * 240 / 240;

            if (focusIndex2 != -1) {
                fillColorRect(graphics, focusIndex2, focusSub, images[63].getWidth(), images[63].getHeight());
            }

            focusIndex2 = x;
            focusSub = y;
        }

        fillColorRect(graphics, x * 240 / 240, y * 240 / 240, images[63].getWidth(), images[63].getHeight());
        drawIndexedImage(graphics, images, 63 + Math.abs(frameCounter % 8) / 4, x, y);
    }

    public final void drawCheckboxAt(Graphics graphics, int x, int y, boolean checked) {
        int dx = 0;

        if (mirrored) {
            // 18 is the box size used by drawCheckbox.
            x = screenWidth - x - 18;
        }

        y += 2;
        drawCheckbox(graphics, x * 240 / 240, y * 240 / 240, checked);
    }

    /**
     * Draws an 18x18 box; the MIDP drawRect outline covers one extra pixel on the right and
     * bottom. The tick's long stroke is drawn twice, one pixel apart, to make it two pixels thick.
     */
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
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, as used throughout this class.
        graphics.drawString(str, x * 240 / 240, y * 240 / 240, 20);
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

            // While frameCounter3 is non-zero, only this.images is drawn, taken from
            // imageCacheAlpha. Other image sets draw nothing, and a failed draw is ignored.
            if (frameCounter3 != 0) {
                if (images == this.images) {
                    try {
                        graphics.drawImage(imageCacheAlpha[index], x, y, 20);
                    } catch (Exception e) {
                    }
                }
            } else if (index < images.length) {
                if (images[index] != null) {
                    graphics.drawImage(images[index], x, y, 20);
                }
            }
        }
    }

    public final void drawWrappedText(Graphics graphics, String str, int x, int y, int style, int maxLines, int lineHeight) {
        // Wraps to the space between x and 20 px short of the right edge. maxLines is then clamped
        // to the number of lines produced.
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

        // The style selects the colorPalette row through colorSet. It is reset to 0 afterwards, so
        // later text drawn directly uses style 0.
        colorSet = style;
        drawTextChars(graphics, str, x, y);
        colorSet = 0;
    }

    public final void drawTextChars(Graphics graphics, String str, int x, int y) {
        // Text at or below viewHeight - 1, such as the soft-key bar, is not mirrored.
        if (mirrored && y < (viewHeight - 1) * 240 / 240) {
            x = screenWidth - x - getTextWidth(str);
        }

        // on small screens, squeeze characters of text that would overflow
        boolean tight = canvasHeight < 172 && x + getTextWidth(str) > screenWidth + 4;
        x = x * 240 / 240;
        y = y * 240 / 240;
        // drawOutlinedText changes the clip, so it is saved here and restored at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        char ch;
        if (altLayoutLocale) {
            drawOutlinedText(graphics, str, x, y - 1);
        } else {
            // Characters are drawn one at a time with 2 px extra spacing, which tight reduces by 1
            // px each. getTextWidth uses the same spacing rules.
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
        // The outline copies need the full canvas clip. The clip is left changed when this
        // returns, so callers must restore it.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);

        if (compactLayout) {
            graphics.drawString(str, x + 1, y, 20);
            graphics.drawString(str, x - 1, y, 20);
            graphics.drawString(str, x, y + 1, 20);
        } else {
            graphics.drawString(str, x + 2, y, 20);
            graphics.drawString(str, x - 1, y, 20);
            graphics.drawString(str, x, y - 1, 20);
            graphics.drawString(str, x, y + 1, 20);
        }

        // fill the glyphs in horizontal bands, one palette color per band
        int lineHeight = font.getHeight() / (colorPalette[colorSet].length / 3);
        lineHeight++;

        for (int row = 0; row < colorPalette[colorSet].length / 3; row++) {
            graphics.setClip(x, y + row * lineHeight, canvasWidth - x, lineHeight);
            graphics.setColor(colorPalette[colorSet][row * 3 + 0], colorPalette[colorSet][row * 3 + 1], colorPalette[colorSet][row * 3 + 2]);
            graphics.drawString(str, x, y, 20);

            // The extra copy at x + 1 thickens the fill. This matches the wider x + 2 outline used
            // in the same mode.
            if (!compactLayout) {
                graphics.drawString(str, x + 1, y, 20);
            }
        }
    }

    public final int getImageHeight(Image[] images, int index) {
        // Returns 10 when the set is null or index is past its end. A null slot still throws.
        return images != null && index < images.length ? images[index].getHeight() * 240 / 240 : 10;
    }

    public final int getImageWidth(Image[] images, int index) {
        // Icon slots are drawn as text by drawIndexedImage, so their width is the text width.
        // Indexes above 15 use the generic path.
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

    /**
     * Without altLayoutLocale, each character counts charWidth + 2 and a space counts charWidth +
     * 1. Example: "ab" with widths 6 and 7 gives 17.
     */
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
        // When counter is 120, both priorities are one higher.
        leftPriority += counter == 120 ? 1 : 0;
        rightPriority += counter == 120 ? 1 : 0;
        // Slot 0 uses Command type 4 (OK) and slot 1 uses type 2 (BACK). A null label removes the
        // command. Commands are attached to the screen only when isColorScreen is set; otherwise
        // drawCommandBar paints them.
        if (slot == 0) {
            if (label == null && backCommand != null) {
                if (isColorScreen) {
                    removeCommand(backCommand);
                }

                backCommand = null;
            } else {
                if (label == null) {
                    return;
                }

                if (backCommand == null) {
                    backCommand = new Command(label, 4, leftPriority++);
                    if (isColorScreen) {
                        addCommand(backCommand);
                    }
                } else if (!backCommand.getLabel().equals(label)) {
                    if (isColorScreen) {
                        removeCommand(backCommand);
                    }

                    backCommand = new Command(label, 4, leftPriority++);
                    if (isColorScreen) {
                        addCommand(backCommand);
                    }
                }
            }
        } else if (slot == 1) {
            if (label == null && backCommand2 != null) {
                if (isColorScreen) {
                    removeCommand(backCommand2);
                }

                backCommand2 = null;
            } else {
                if (label == null) {
                    return;
                }

                if (backCommand2 == null) {
                    backCommand2 = new Command(label, 2, rightPriority++);
                    if (isColorScreen) {
                        addCommand(backCommand2);
                    }
                } else if (!backCommand2.getLabel().equals(label)) {
                    if (isColorScreen) {
                        removeCommand(backCommand2);
                    }

                    backCommand2 = new Command(label, 2, rightPriority++);
                    if (isColorScreen) {
                        addCommand(backCommand2);
                    }
                }
            }
        }

        // Schedules one hand-drawn bar redraw: waitFrame draws it when frameCounter reaches this
        // value, then sets nextFrame to -1.
        nextFrame = frameCounter + 1;
    }

    @Override
    public final void paint(Graphics g) {
        if (g == null) {

            return;
        }

        // Only the offscreen buffer is shown. Repaints arriving while firstRun is true draw
        // nothing.
        if (buffer == null) {

            return;
        }

        if (firstRun) {
            return;
        }

        g.drawImage(buffer, 0, 0, 20);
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
        // serviceRepaints blocks until paint has run, so the buffer is shown before the frame
        // continues.
        this.serviceRepaints();

        if (counter == 70 || counter == 71) {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
        }

        // For counter 70 and 71, firstRun stays false, so outside repaints still show the buffer.
        if (counter != 70 && counter != 71) {
            firstRun = true;
        }

        // Counter values 50..59 add 25 ms per frame, and 70 and 71 add 20 ms, on top of the base
        // 10 ms.
        if (counter / 10 == 5) {
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
        }

        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }

        if (counter != 42 && counter != 43) {
            Thread.yield();
        }

        frameCounter++;
    }

    public final void drawCommandBar(Graphics g) {
        if (backCommand != null || backCommand2 != null) {

            if (images != null && images[120] != null) {

                int barY = viewHeight;
                g.drawImage(this.images[120], (canvasWidth - this.images[120].getWidth()) / 2, barY, 20);

                // Example: flashState 29 gives (29 - 25) / 2 + 4 = 6, so text sits at viewHeight +
                // 5, or viewHeight + 4 in compactLayout.
                int textOffset = (flashState - 25) / 2 + 4;
                barY += textOffset + 0;

                if (compactLayout) {
                    --barY;
                }

                --barY;

                if (backCommand != null) {
                    drawTextChars(g, backCommand.getLabel(), 6, barY * 240 / 240);
                }

                if (backCommand2 != null) {
                    // The right label is right-aligned 6 px from the screen edge, mirroring the
                    // left label's 6 px inset.
                    drawTextChars(g, backCommand2.getLabel(), screenWidth - getTextWidth(backCommand2.getLabel()) - 6, barY * 240 / 240);
                }

            }
        }
    }

    /**
     * Packs the channels as 0xRRGGBB, each masked to 8 bits. Example: (255, 128, 0) gives
     * 0xFF8000.
     */
    static final int packRgb(int r, int g, int b) {
        return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
    }

    public final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    /**
     * Returns all current flags, then clears only bit 21 (-2097153) and bit 22 (-4194305). Those
     * two bits are reported once; the other bits stay set.
     */
    public final int takeKeyFlags() {
        int flags = currentMenu;
        currentMenu &= -2097153;
        currentMenu &= -4194305;
        return flags;
    }

    /**
     * Returns the lowest held bit among bits 0..9, or -1 when none of them is set.
     */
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

    /**
     * Codes 48..57 are Canvas.KEY_NUM0 to KEY_NUM9, the characters '0' to '9'. Any other code
     * gives -1.
     */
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
        currentMenu = 0;
        heldKeys = 0;
        keyMask = 0;
    }

    /**
     * The buffer is created once at the canvas size in effect on the first call; later size
     * changes are not applied. Each call returns a new Graphics with default clip and color.
     */
    public final Graphics getBufferGraphics() {
        if (buffer == null) {
            buffer = Image.createImage(canvasWidth, canvasHeight);
        }

        return buffer.getGraphics();
    }

    public final void resetAnimSlot0() {
        GameCanvas.animFlag0 = false;
        GameCanvas.animCounter0 = 0;
    }

    public final void resetAnimSlot1() {
        GameCanvas.animFlag1 = false;
        GameCanvas.animCounter1 = 0;
    }

    public final void resetAnimSlot2() {
        GameCanvas.animFlag2 = false;
        GameCanvas.animCounter2 = 0;
    }

    public final void resetAnimSlot3() {
        GameCanvas.animFlag3 = false;
        GameCanvas.animCounter3 = 0;
    }

    public final void resetAnimSlot4() {
        GameCanvas.animFlag4 = false;
        GameCanvas.animCounter4 = 0;
    }
}
