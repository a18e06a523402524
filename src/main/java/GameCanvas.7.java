import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements PlayerListener, CommandListener {
    static int gameMode = 0;
    static int[] intTable;
    static boolean paused2 = false;
    /**
     * Fixed once at class initialisation while gameMode is still 0, so this is false, and later
     * changes to gameMode do not affect it. compactMode below follows the same rule.
     */
    static final boolean debugMode = (gameMode == 15);
    static int lastX = -1;  // Last drawn cursor position
    static int lastKey = -1;
    static final boolean compactMode = (gameMode == 16);
    static boolean audioEnabled = true;
    static int drawMode = 0;

    static String charset;  // Characters of the extra font image
    static int czCharCount;
    static int[] charWidths, charOffsets, czCharWidths, czCharOffsets;
    static Image fontImage, banner;
    /**
     * Relies on compactMode being initialised above it. With compactMode false this is 12.
     */
    static int lineOffset = ((!compactMode) ? 12 : 0);

    static int sceneTimer, sceneTimer2;
    GameLogic gameLogic;
    static int frame = 0;  // Selected language

    static String[] langCodes;
    static String[] langNames;

    public static String[] instructionText;
    public static int mapDepth, ghostCount, itemCount;
    public static int fontSize;
    static byte[][] frameDataA;
    static final int displayVariant;
    static int animTimer, animTimer2, ghostTimeout;
    static RecordStore saveStore;
    static int animTick2;  // Frame counter
    static long lastTickTime;
    static int bonusTimer;
    static int screenWidth, screenHeight, canvasHeight, canvasWidth, displayHeight;
    static int gapY;
    static int boardLeft;
    static int clipLimit;
    static boolean isLowRes;
    static String[] creditLines;

    public Graphics canvasGraphics;
    public Image[] spriteSheet, pngTiles, backgroundImages, digitImages;

    public Player[] midiPlayers;

    public int currentMenu;  // Currently selected menu item
    public int currentPlayer, pendingPlayer;  // Currently playing player and next player to play
    public int fadeSpeed;  // Player volume
    static int frameIndex;  // Frame at which the music was last started
    public Font menuFont;
    public int animFrame;  // Cursor row
    public int gameState;
    public int hudX;

    static boolean isFirstFrame;
    static Command okCommand, backCommand;
    static int commandRefreshFrame;
    private static Image cachedImage;

    int fillRed = 0, fillGreen = 0, fillBlue = 0;

    public final void drawMainMenu(Graphics g) {
        int menuVerticalSpacing;
        int x = 8 + boardLeft;

        menuVerticalSpacing = 30 - (isLowRes ? 2 : 0);
        // Draw background image
        if (animTick2 == 1) {
            // Reached only on the first tick after entering the screen. Later frames redraw just
            // the cursor.
            paintSplash(g);

            drawSpriteScaled(g, spriteSheet, 123, (canvasWidth - getImageWidth(spriteSheet, 123)) / 2, (240 * canvasHeight) / 120 - getImageHeight(spriteSheet, 123) - (isLowRes ? 2 : 6) - (displayHeight > 300 ? 2 : 0) - (displayHeight > 320 ? 6 : 0));

            drawSpriteScaled(g, spriteSheet, 122, x + 136, 96 + gapY);

            int musicY = 105 + 3 * menuVerticalSpacing + menuVerticalSpacing / 2 - 1 + gapY;
            int musicX = x + 32 + getImageWidth(digitImages, 5) + 8 + 70;
            drawSpriteScaled(g, digitImages, 5, x + 32, musicY + 4);
            drawNumber(g, musicX, musicY, hudX, 7);  // Draw music track

            // Draw menu text
            if (gameState == 3) {
                drawSpriteScaled(g, digitImages, 2, x + 32, 105 + gapY);
                drawSpriteScaled(g, digitImages, 1, x + 32, 105 + menuVerticalSpacing + gapY);
                drawSpriteScaled(g, digitImages, 14, x + 32, 105 + menuVerticalSpacing * 2 + gapY);

            } else if (gameState == 32) {
                drawText(g, creditLines[22], x + 32, 105 + gapY);
                drawText(g, creditLines[9], x + 32, 105 + menuVerticalSpacing + gapY);
            }
        }

        int menuSelectY = 0;
        if (gameState == 3) {
            menuSelectY = 105;
        } else {
            menuSelectY = 105;
        }
        drawCursor(g, x + 5, menuSelectY + (animFrame * menuVerticalSpacing) + gapY);  // Draw menu selection cursor
    }

    public final void drawLevelInfo() {
        int menuVerticalSpacing;

        int x = 4 + boardLeft;

        // Calculate y-spacing between menu items
        menuVerticalSpacing = 34 + ((screenHeight > 140) ? 6 : 0);

        // Draw background image
        if (animTick2 == 1) {
            paintSplash(canvasGraphics);
            // Draw menu title
            drawSpriteScaled(canvasGraphics, digitImages, 14, (canvasWidth * 5 / 4 - getImageWidth(digitImages, 14)) / 2, 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);

            String menuS = ": ";
            String playOptionString = creditLines[0] + menuS;

            // currentMenu 2 and 3 pick their own labels; any other value shows creditLines[2].
            if (currentMenu == 2) {
                playOptionString += creditLines[3];

            } else if (currentMenu == 3) {
                playOptionString += creditLines[4];

            } else {
                playOptionString += creditLines[2];
            }

            drawText(canvasGraphics, playOptionString, x + 34, 140 + gapY);

            drawText(canvasGraphics, creditLines[25] + menuS + langNames[frame], x + 34, 140 + menuVerticalSpacing + gapY);
            drawText(canvasGraphics, creditLines[24], x + 34, 140 + menuVerticalSpacing * 2 + gapY);
        }

        int menuSelectY = 0;

        menuSelectY = 140;  // Calculate the y-position for the menu selection cursor

        drawCursor(canvasGraphics, x + 6, menuSelectY + (animFrame * menuVerticalSpacing) + gapY);  // Draw menu selection cursor
    }

    public final void drawTitle() {
        int menuVerticalSpacing;

        int x = 4 + boardLeft;

        // Calculate y-spacing between menu items
        menuVerticalSpacing = 34 + ((screenHeight > 140) ? 6 : 0);

        // Draw background image
        if (animTick2 == 1) {
            paintSplash(canvasGraphics);
            // Draw menu text
            String menuMyTitle = creditLines[10];
            drawText(canvasGraphics, menuMyTitle, (canvasWidth * 5 / 4 - getTextWidth(menuMyTitle)) / 2, 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);
            String menuMySubTitle = creditLines[12];
            drawText(canvasGraphics, menuMySubTitle, x + 26, 150 + menuVerticalSpacing + gapY);
        }
    }

    public final void drawList(boolean showScores) {
        int menuHighScoreY = 146;

        int lineSpacing = fontSize;

        if (animTick2 == 1) {
            // A full redraw happens at the top or bottom of the list or when showScores is set.
            // Otherwise only the list area is cleared before the lines are drawn again.
            if (showScores || mapDepth == 0 || mapDepth == (itemCount - ghostCount)) {
                paintSplash(canvasGraphics);

                drawText(canvasGraphics, creditLines[24], ((canvasWidth * 5 / 4 - getTextWidth(creditLines[24])) / 2), 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);
            } else {

                if (mapDepth == 0) {
                    fillRectClipped(canvasGraphics, 0, 62, (canvasWidth * 120) / 240,
                            (((((ghostCount * lineSpacing) + 22) + 3) * 120) / 240) + 1);
                    drawText(canvasGraphics, creditLines[24], ((canvasWidth * 5 / 4 - getTextWidth(creditLines[24])) / 2), 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);

                } else {
                    fillRectClipped(canvasGraphics, 0, 73, canvasWidth * 120 / 240,
                            ((((ghostCount * lineSpacing) + 22) + 3) * 120) / 240);

                }
            }

            // Draw the scroll-up marker when not at the top of the list
            if (mapDepth != 0) {
                drawSpriteScaled(canvasGraphics, spriteSheet, 90, (canvasWidth - getImageWidth(spriteSheet, 90)) / 2, 124);
            }

            canvasGraphics.setColor(0xFF, 0xFF, 0xFF);

            // Draw the visible lines
            for (int i = 0; i < ghostCount && mapDepth + i != itemCount; i++) {
                // mapDepth is the first visible line, and drawing stops after ghostCount lines or
                // at itemCount. The row is halved to pixels, so fontSize 16 and i = 2 give (146 +
                // 32) / 2 = 89.
                drawOutlinedText(canvasGraphics, instructionText[mapDepth + i], ((screenWidth - menuFont.stringWidth(instructionText[mapDepth + i])) / 2), (menuHighScoreY + (i * lineSpacing)) * 120 / 240);
            }

            canvasGraphics.setColor(0x00, 0xFF, 0xAD);

            final int bottomY = menuHighScoreY + (ghostCount * lineSpacing) + 2;
            // The down marker shows only while lines remain below the visible window.
            if (mapDepth < (itemCount - ghostCount)) {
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

        MIDlet pMIDlet = (MIDlet) SB.getInstance();
        pMIDlet.notifyDestroyed();
        Thread.yield();
    }

    /**
     * Events are ignored; a finished song is detected by polling in checkSongEnded.
     */
    public final void playerUpdate(Player anyPlayer, String event, Object o2) {
    }

    public final void checkSongEnded() {
        if (currentPlayer == -1) {
            return;
        }
        if (midiPlayers[currentPlayer] == null) {
            return;
        }
        try {
            // Restart the music when it has stopped
            if ((currentMenu == 2) && ((animTick2 - frameIndex) > 10) && (midiPlayers[currentPlayer].getState() != Player.STARTED)) {
                // Reached only more than ten frames after the last start, which gives a new player
                // time to reach STARTED.
                sendCommand(1, currentPlayer);
            }
        } catch (Exception e) { }
    }

    public final void loadMidi(int number) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + number + (".mid"));
            // Reads the resource "/<number>.mid". On failure the slot stays null.
            midiPlayers[number] = Manager.createPlayer(in, "audio/midi");  // Construct player
            try {
                midiPlayers[number].addPlayerListener(this);  // Add player listener
                midiPlayers[number].realize();  // Realise
                midiPlayers[number].prefetch();
                // Applies the current fadeSpeed to every loaded player, including this one.
                setVolume(fadeSpeed);

            } catch (Exception e) {
            }

            in.close();  // Free up MIDI stream

        } catch (Exception e) { }
    }

    /**
     * 2 stops the current player and 3 the pending one. Other values do nothing.
     */
    final void stopPlayers(int keyPressed) {
        if (keyPressed == 2) {
            stopPlayer(currentPlayer);
        } else if (keyPressed == 3) {
            stopPlayer(pendingPlayer);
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
            // A released player leaves a null slot, so the next playMusic for that number loads
            // the file again.
            if (shouldReleasePlayer()) {
                midiPlayers[number].deallocate();
                midiPlayers[number].close();
                midiPlayers[number] = null;  // Destroy player
                if ((gameMode / 10) != 6) {
                    System.gc();  // Request garbage collection
                }
            }
        } catch (Exception e) { }
    }

    public final boolean shouldReleasePlayer() {
        return (((gameMode / 10) == 2) || (gameMode == 50) || ((gameMode / 10) == 6) || (gameMode == 11) || (gameMode == 14) || ((gameMode == 12) && (bonusTimer > 0)) || ((gameMode / 10) == 9) || ((gameMode / 10) == 3) || (gameMode == 46));
    }

    public final void playMusic(int number, boolean loop) {
        // Consumes a bonusTimer of 1 while paused2 is set, and skips this start.
        if (paused2 && (bonusTimer == 1)) {
            bonusTimer = 0;
            return;
        }
        if (gameMode == 51) {
            if (frameIndex != 0) {
                return;
            }
        }
        if (gameMode == 12) {
            if (bonusTimer > 0) {
                return;
            }
        }

        // Read by checkSongEnded for its ten-frame grace period.
        frameIndex = animTick2;

        if (midiPlayers[number] == null) {  // Player has not yet been instantiated
            loadMidi(number);
        }

        try {
            // -1 loops without end. setLoopCount fails on a started player, and that failure is
            // ignored here.
            midiPlayers[number].setLoopCount(loop ? -1 : 1);
        } catch (Exception e) { }
        try {
            if (gameMode == 12) {
                Thread.sleep(80);
            }
            // Rewinds to the start, except in gameState 22.
            if ((gameMode == 12 || gameMode == 11 || gameMode == 14) && (gameState != 22)) {
                try {
                    midiPlayers[number].setMediaTime(0);  // Set theme back to position 0
                } catch (Exception e) { }
            }
            if (gameMode == 12) {
                Thread.sleep(80);
            }
            // If loading failed, the slot is still null and the exception is swallowed, so nothing
            // plays.
            midiPlayers[number].start();  // Start playing from here

            if ((gameMode / 10) == 6) {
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
                        VolumeControl vcMidi = (VolumeControl)((Controllable)midiPlayers[i]).getControl("VolumeControl");
                        if (vcMidi != null) {
                            // VolumeControl levels run from 0 to 100.
                            vcMidi.setLevel(volume);
                        }
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Returns 1 for a zero or negative exponent. Results wrap on overflow, so pow(256, 4) is 0.
     */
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
            // Adds 256 to a negative byte, so -1 becomes 255.
            return (0x80 + (singlebyte + 0x80)); // Return unsigned byte value
        }
    }

    public final void saveInt(int offset, int data) {
        try {
            byte[] intbyte = new byte[4];  //  Create new byte array

            for (int i = 0; i < 4; i++) {
                // Little-endian by division, so 258 is stored as 2, 1, 0, 0.
                intbyte[i] = (byte) ((data / pow(256, i)) % 256);
            }
            // setRecord only accepts an existing record ID, so missing records up to offset are
            // created first.
            if (offset >= saveStore.getNextRecordID()) {
                ensureRecords(offset, saveStore);
            }

            saveStore.setRecord(offset, intbyte, 0, 4);
        } catch (Exception e) { }
    }

    public final int loadInt(int offset) {
        int data = 0;

        try {
            // A missing record, or a one-byte placeholder from ensureRecords, throws here and
            // falls to the default below.
            byte[] intbyte = saveStore.getRecord(offset);
            for (int i = 0; i < 4; i++) {
                data += (toUnsigned(intbyte[i]) * pow(256, i));
            }
        } catch (Exception e) {
            // Any failure yields a default that is written back, so the next read finds a
            // four-byte record.
            data = 0;

            // Record 2 defaults to 3 when gameMode is 100 and to 2 otherwise. Every other record
            // defaults to 0.
            if (offset == 2) {
                if (gameMode == 100) {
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

        for (int i = 0; i < data.length; i++) {
            // The byte cast turns stored values 128 to 255 back into -128 to -1.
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
        // Only the first four entries are packed, each cut to its low byte, so data needs at least
        // four entries. {1, 2, 0, 0} gives 513.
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
            // Opening with create set to true means the store exists after this call. An empty
            // store or an unreadable record 1 counts as a first run.
            irs = RecordStore.openRecordStore("sbman", true);
            if (irs.getNumRecords() == 0) {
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
            // Record IDs are handed out in sequence, so this adds one-byte placeholders until
            // offset exists. With next ID 3 and offset 5, records 3, 4 and 5 are added.
            while (offset >= (recordID++)) {
                rs.addRecord(zeroByte, 0, zeroByte.length);
            }
        } catch (Exception bugEx) {}
    }

    public final void setSoftKeys(String left, String right) {
        setSoftKey(0, left);
        setSoftKey(1, right);
    }

    public final void setFillColor(int red, int green, int blue) {
        fillRed = red;
        fillGreen = green;
        fillBlue = blue;
    }

    public final void fillRectColor(Graphics g, int x, int y, int width, int depth) {
        final int originalColor = g.getColor();
        g.setColor(fillRed, fillGreen, fillBlue);
        g.fillRect(x, y, width, depth);
        // Restores the caller's colour so the fill colour does not carry into later drawing.
        g.setColor(originalColor);
    }

    public final void fillRectClipped(Graphics g, int x, int y, int width, int depth) {
        // Keep the rectangle above the canvas height
        int heightMax = canvasHeight - y;
        // A rectangle reaching past canvasHeight is cut to end there. y 100 and depth 80 with
        // canvasHeight 160 give depth 60.
        if ((y + depth) > canvasHeight) {
            depth = heightMax;
        }
        fillRectColor(g, x, y, width, depth);
    }

    public final void drawCursor(Graphics g, int x, int y) {
        int cursorX = x;
        int cursorY = y;

        if (gameState != 22) {
            // The old cell is erased only when the position changed. gameState 22 skips both
            // erasing and clearing.
            if ((lastX != cursorX) || (lastKey != cursorY)) {
                // Remove old cursor

                lastX = lastX * 120 / 240;
                lastKey = lastKey * 120 / 240;

                if (lastX != -1) {
                    fillRectColor(g, lastX, lastKey, spriteSheet[63].getWidth(), spriteSheet[63].getHeight());  // Erase old cursor

                }

                // Set new cursor
                lastX = cursorX;
                lastKey = cursorY;
            }
            // Clear the area under the new cursor
            fillRectColor(g, cursorX * 120 / 240, cursorY * 120 / 240, spriteSheet[63].getWidth(), spriteSheet[63].getHeight());
        }

        // Switches between frames 63 and 64 every four ticks. abs keeps the index valid after
        // animTick2 wraps negative.
        drawSpriteScaled(g, spriteSheet, 63 + (Math.abs((animTick2 % 8)) / 4), cursorX, cursorY);  // Alternating frames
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

        // Sprites from spriteSheet above 42 + clipLimit, and any image rejected by isImageAllowed,
        // are only halved. The rest are also stretched by 10/9.
        if (((sheet == spriteSheet) && (y < 42 + clipLimit)) || !isImageAllowed(sheet, frame)) {
            // Use raw coordinates
            xloc = x * 120 / 240;
            yloc = y * 120 / 240;
        } else {
            // Draw scaled coordinates
            xloc = (x - boardLeft) * 120 * 10 / 9 / 240 + ((screenWidth - 132) / 2);
            yloc = y * 120 * 10 / 9 / 240;
        }

        // In this mode only spriteSheet frames are drawn, taken from pngTiles at the same index.
        // Every other sheet draws nothing.
        if (drawMode != 0) {
            if (sheet == spriteSheet) {
                try {
                    g.drawImage(pngTiles[frame], xloc, yloc, 20);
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

        g.drawImage(sheet[frame], xloc, yloc, 20);
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        // Text coordinates are given in design units, twice the pixel size, so 101 maps to pixel
        // 50.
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
                // Leaves charCurrent equal to charCount when the character is not in the main
                // font.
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

            if ((gameMode == 13) && (oldClipHeight == 144)) {
                oldClipHeight = 208;
            }

            if (charCurrent < charCount) {
                // Limits drawing to one glyph cell 12 pixels high. The font image is shifted left
                // by the glyph's offset and up by 12 for each row of defaultCharCount glyphs.
                g.clipRect(textX, textY, charWidthCurrent, 12);

                g.drawImage(fontImage, textX - charXOffset,
                        textY - (12 * (charCurrent / defaultCharCount)), 20);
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
                            20);
                }
            }
            // Characters not found advance by the default width of 3, and every glyph is followed
            // by a 1-pixel gap.
            textX += (charWidthCurrent + 1);

            // clipRect intersects with the current clip, so the clip must be restored after every
            // glyph. Otherwise each following glyph would be cut to the previous cell.
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        }
    }

    public final int getImageHeight(Image[] sheet, int frame) {
        // Returns design units, twice the image's pixel size. Returns 10 when the sheet is null or
        // the index is past its end.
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
        // Each character counts its width plus one gap. The last gap is dropped and the sum is
        // doubled into design units. Widths 5 and 4 give (5+1+4+1-1)*2 = 20, and an empty string
        // gives -2. Characters outside the main font count as 3 here even when drawText takes them
        // from the extra font.
        return ((length - 1) * 240 / 120);  // Reduce extra padding of last char so alignment can be done correctly

    }

    public final void setSoftKey(int key, String text) {
        // Both priorities shift up by one when gameMode is 120.
        int popSoft = 0 + ((gameMode == 120) ? 1 : 0);
        int popSoft2 = 1 + ((gameMode == 120) ? 1 : 0);

        if (key == 0) {
            if ((text == null) && (okCommand != null)) {
                if (compactMode) {
                    removeCommand(okCommand);
                }
                okCommand = null;
            } else if (text == null) {
                return;
            } else {
                // A Command is only replaced when its label changes. In compactMode it is
                // registered with the platform; otherwise drawSoftKeys paints it.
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
        // updateFrame draws the soft keys on the next frame, once animTick2 reaches this value.
        commandRefreshFrame = animTick2 + 1; // Update commands during next frame
    }

    public final void paint(Graphics g) {
        if (g == null) {
            return;
        }

        if (cachedImage == null) {
            // Nothing to paint before the cache has been created
            return;
        }

        // Set by updateFrame after its own serviceRepaints, so repaints requested between frames
        // are skipped. Only the frame pushed by updateFrame reaches the screen. Modes 70 and 71
        // leave it clear.
        if (isFirstFrame) {
            return;
        }

        g.drawImage(cachedImage, 0, 0, 20);
    }

    public final void updateFrame() {
        isFirstFrame = false;

        if ((!compactMode) && (animTick2 == commandRefreshFrame)) {
            // Soft keys are drawn by the canvas itself
            try {
                drawSoftKeys(canvasGraphics);
                commandRefreshFrame = -1;
            } catch (Exception e) {
            }
        }

        // serviceRepaints blocks until paint has run, so the cached image is shown before the flag
        // below is set.
        repaint();

        serviceRepaints();

        if (((gameMode == 70) || (gameMode == 71))) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }

        }
        if ((gameMode != 70) && (gameMode != 71)) {
            isFirstFrame = true;
        }

        if ((gameMode / 10) == 5) {
            try {
                Thread.sleep(25);
            } catch (Exception e) {
            }
        }

        // Do not hog the CPU
        if ((gameMode != 42) && (gameMode != 43)) {
            Thread.yield();
        }

        // Incremented last, so a commandRefreshFrame of animTick2 + 1 set during this frame
        // matches on the next call.
        animTick2++;
    }

    public final void drawSoftKeys(Graphics g) {
        if (okCommand == null && backCommand == null) {
            // Do not paint
            return;
        }

        if (spriteSheet == null || spriteSheet[120] == null) {
            return;
        }

        // Soft keys are painted in the strip below the game area, starting at canvasHeight.
        final int y = canvasHeight;

        // Draw softkeys separator bar
        g.drawImage(spriteSheet[120], (screenWidth - spriteSheet[120].getWidth()) / 2, y, 20);

        // With lineOffset 12 this is 2.
        final int textOffset = (lineOffset - 12) / 2 + 2;

        final int textY = y + textOffset + ((screenHeight > 140) ? 1 : 0);

        // Draw softKeys
        if (okCommand != null) {
            // textY is a pixel row, doubled here because drawText halves it again.
            drawText(g, okCommand.getLabel(), 12, (textY * 240 / 120));
        }
        if (backCommand != null) {
            drawText(g, backCommand.getLabel(), canvasWidth - getTextWidth(backCommand.getLabel()) - 12, (textY * 240 / 120));

        }
    }

    /**
     * Packs the channels as 0xRRGGBB, each cut to 8 bits. rgb(0, 255, 173) is 0x00FFAD.
     */
    static final int rgb(int r, int g, int b) {
        return ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
    }
}
