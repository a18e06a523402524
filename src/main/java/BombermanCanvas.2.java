import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Game canvas. step() advances one frame of the screen state machine (loading, language choice,
// menus, options, match setup, battle and story play, pause, results) and draws the current screen.
public class BombermanCanvas extends GameCanvas implements PlayerListener, CommandListener {

    public static int keyReleaseCode = 0;
    public static String labelText;
    public static boolean paused = false;
    public static boolean ready;
    public static int[] scores;
    public static int[] highScores;
    public static boolean gameOver = false;
    public static boolean dirty = false;

    /**
     * Evaluated once, at class initialisation, while keyReleaseCode still holds its initialiser 0,
     * so this is false. Later writes to keyReleaseCode do not change it.
     */
    public static final boolean firePressed = keyReleaseCode == 15;

    public static boolean firstFrame = true;
    public static int selectedIndex = -1;
    public static int lastGameAction = -1;
    /**
     * Fixed at class initialisation like firePressed: false, because keyReleaseCode is 0 at that
     * point.
     */
    public static final boolean hasDebugLayout = keyReleaseCode == 16;

    public static boolean animate = true;
    public static int altImageSet = 0;
    public static String title;
    public static Image fontImage, altFontImage;
    public static int frameCounter2 = 0;
    /**
     * hasDebugLayout is false when this runs, so offsetY starts at 24.
     */
    public static int offsetY = !hasDebugLayout ? 24 : 0;
    public static int bonus;
    public static int lastCount;
    public MenuText menu;
    public static int localeIndex = 0;
    public static int delayCounter;
    public static final String[] rtlLanguageCodes = {"ar", "he", "fa", "ur"};
    public static final String[] fontLanguages = {"ar", "he", "fa", "ur", "bg",
        "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};
    public static final String[] fontLanguagesBackup = {"ar", "he", "fa", "ur", "bg",
        "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};
    public static String[] instructionLines;
    public static int frame;
    public static int menuRows;
    public static int itemCount;
    public static int lineHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[][] mapData;
    public static byte[][] tileData;
    public static int logoWidth;
    public static int logoHeight;
    public static byte[][] tileMapHighlight;
    public static Image headerImage, headerImageAlt;
    public static boolean multiplayer;
    public static int menuState;
    public static long frameTime, lastFrameTime;
    /**
     * 80 ms per frame caps the loop at 12.5 frames per second.
     */
    private static final int TICK_MS = 80;

    public static int quitCode;
    public static boolean pauseRequested;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int height;
    public static int scaledWidth;
    public static int boardHeight;
    public static int rowGap;
    public static int originX;
    public static int originY;
    public static boolean compactLayout;
    public static boolean blinkPhase;
    public static String[] gameTexts;
    public Graphics graphics;
    /**
     * Indices up to 149 are used (146 + activeBulletCount with a maximum of 3 in the ending
     * screen), so the array must keep at least 150 slots.
     */
    public Image[] tiles = new Image[151];
    public Image[] backgroundImages = new Image[4];
    public Image[] hudImages = new Image[16];
    public int autoRepeat = 1;
    public int activeTrack = -1;
    public int scrollSpeed = 50;
    public long seed;
    public int heldKeys;
    public int pressedKeys;
    public Random random;
    public int count;
    public int animFrame;
    public int gameState2;
    public int menuId;
    public int timeLeft;
    public int currentScore;
    public int bestScore;
    public int cooldown;
    public int cursorY;
    public int[] cellCols;
    public int[] cellRows;
    public int[] cellValue;
    public int cursorX;
    public int cursorY2;
    public int coins;
    public int fruitIndex;
    public int lastCursor;
    /**
     * board and tileMap are 13 x 11 grids indexed row * 13 + col. For example, row 2, column 5 is
     * cell 31.
     */
    public int[] board;
    public int[] tileMap;
    public int[] frameData;
    public int[] itemLevel;
    public int[] itemKind;
    public int[] actorFlags;
    public int[] bombCount;
    public int[] capacity;
    public boolean[] done;
    public int[] animFrame2;
    public boolean[] alive;
    public int[] lifeCounts;
    public int[] currentHp;
    public int[] agentType;
    public int[] blinkFlag;
    public int[] maxHp;
    public int activeEnemyCount;
    public int activeBulletCount;
    public int activeItemCount;
    public int itemTimer;
    public int activeCount;
    public static Command okCommand;
    public static int pendingLevel;
    public static boolean codeAMatched;
    public static boolean codeBMatched;
    public static boolean codeCMatched;
    public static boolean codeDMatched;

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

        // lastFrameTime is the time read before any sleep, so the next period is measured from
        // that reading, not from when this frame finished.
        lastFrameTime = frameTime;
        // Battle play (14) and story play (21) add a fixed 40 ms and 20 ms on top of the tick, so
        // a battle frame lasts at least 120 ms.
        if (gameState2 == 14) {
            sleep((long) 0x28);
        }
        if (gameState2 == 21) {
            sleep((long) 0x14);
        }
        // While key bit 0x200 or 0x80 is held, the volume moves 5 per frame, up for 0x200 and down
        // otherwise, and is clamped to 10..100. Errors from the player are swallowed so a sound
        // failure cannot stop the frame.
        if ((autoRepeat != 0) && (((heldKeys & 0x80) != 0) || ((heldKeys & 0x200) != 0))) {
            try {
                int delta = ((heldKeys & 0x200) != 0) ? 5 : -5;
                scrollSpeed += delta;
                if (scrollSpeed < 10) {
                    scrollSpeed = 10;
                }
                if (scrollSpeed > 100) {
                    scrollSpeed = 100;
                }
                setMusicVolume(scrollSpeed);
            } catch (Exception e) {
            }
        }

        switch (gameState2) {
            case 32: {
                clearCanvas(graphics);
                // Continue prompt. Its cursor wraps over 0..1, but index 1 is skipped when the
                // saved level (itemTimer) is 0 or 30.
                if (((pressedKeys & 4) != 0) || ((pressedKeys & 0x20000) != 0) || ((pressedKeys & 256) != 0) || ((pressedKeys & 0x80000) != 0)) {
                    if (((pressedKeys & 4) != 0) || ((pressedKeys & 0x20000) != 0)) {
                        animFrame -= 1;
                        if (animFrame < 0) {
                            animFrame = 1;
                        }
                        if ((animFrame == 1)
                                && ((itemTimer == 0) || (itemTimer == 0x1E))) {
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
                                && ((itemTimer == 0) || (itemTimer == 0x1E))) {
                            animFrame += 1;
                        }
                    }
                    sendCommand(2, 4);
                }
                if (((pressedKeys & 0x20) != 0) || ((pressedKeys & 0x100000) != 0) || ((pressedKeys & 0x200000) != 0)) {
                    if ((animFrame == 0) || (animFrame == 1)) {
                        ready = false;
                        // New game: the saved level in store slot 6 is cleared and coins start at
                        // 2.
                        if (animFrame == 0) {
                            coins = 2;
                            openStore();
                            saveInt(6, 0);
                            closeStore();
                        }
                        // Continue: slots 4..8 are read in the same layout screen 23 writes them
                        // in. The two places must keep the same slot numbers.
                        if (animFrame == 1) {
                            openStore();
                            bombCount[0] = loadInt(4);
                            capacity[0] = loadInt(5);
                            fruitIndex = loadInt(6);
                            actorFlags[0] = loadInt(7);
                            coins = loadInt(8);
                            closeStore();
                        }
                        setScreen(0x14);
                    }
                    // Index 2 is reachable only through the skip above, and it goes to the battle
                    // setup screen.
                    if (animFrame == 2) {
                        ready = false;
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
                updateSplash();
                if (((pressedKeys & 0x20) != 0) || ((pressedKeys & 0x100000) != 0) || ((pressedKeys & 0x200000) != 0)) {
                    restartMusicIfIdle();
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
                // Track 16 is started once, on the first frame, and only when autoRepeat is
                // nonzero.
                if (animFrame == 1) {
                    if (autoRepeat != 0) {
                        playMusic(16, false);
                    }
                }
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                // The gradient covers the bottom third, white fading to (0x96, 0x96, 0xB4). The +1
                // height covers the pixel lost when canvasHeight / 3 rounds down.
                fillGradient(graphics, 0, canvasHeight * 2 / 3, canvasWidth, canvasHeight / 3 + 1, 0xFF, 0xFF, 0xFF, 0x96, 0x96, 0xB4, canvasHeight / 3);
                // Centres a 52 x 118 box. On a 240 x 320 canvas the box starts at (94, 101).
                int startX = (canvasWidth - 52) / 2;
                int startY = (canvasHeight - 118) / 2;
                // Cycles images 1, 2, 3, 2 behind the logo. logoAnimTable holds one x, y offset
                // pair per step. Example: animFrame 5 gives step 1, image 2, offset (-19, 19).
                int[] colorOrder = {0, 1, 2, 1};
                int[] logoAnimTable = {-14, 11, -19, 19, -25, 34, -19, 19};
                graphics.drawImage(
                        backgroundImages[1 + colorOrder[animFrame % colorOrder.length]],
                        startX + logoAnimTable[2 * (animFrame % colorOrder.length)],
                        startY + logoAnimTable[2 * (animFrame % colorOrder.length) + 1],
                        Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(backgroundImages[0], startX, startY,
                        Graphics.LEFT | Graphics.TOP);
                // With the 140 ms sleep plus the tick, the 17 drawn frames last roughly 2.4 s or
                // more.
                Thread.sleep((long) 0x8C);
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
                    mapData = new byte[mapHeight][mapWidth];
                    for (int i = 0; i < mapHeight; i++) {
                        dis.readFully(mapData[i]);
                    }
                    dis.close();
                    // tileData is allocated empty here and is only ever dropped again below.
                    tileData = new byte[5][88];
                    dis = new DataInputStream(this.getClass()
                            .getResourceAsStream("/url.bin"));
                    logoWidth = dis.read();
                    logoHeight = dis.read();
                    tileMapHighlight = new byte[logoHeight][logoWidth];
                    for (int i = 0; i < logoHeight; i++) {
                        dis.readFully(tileMapHighlight[i]);
                    }
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    headerImage = Image.createImage("/h.png");
                    headerImageAlt = Image.createImage("/h2.png");
                } catch (Exception e) {
                }
                // The tables and header images loaded above stay set only across this call. They
                // are released right after it so the collector can reclaim them.
                loadImages(tiles, "/all.bin", true);
                mapData = null;
                tileData = null;
                tileMapHighlight = null;
                headerImage = null;
                headerImageAlt = null;
                System.gc();
                // The language screen appears only when multiplayer is set and delayCounter, the
                // language count that screen wraps over, is above 1.
                if ((!multiplayer) || (delayCounter <= 1)) {
                    setScreen(0x3);
                } else {
                    setScreen(2);
                }
                break;
            }

            case 2: {
                pollInput();
                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)
                        || ((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    if (((pressedKeys & 4) != 0)
                            || ((pressedKeys & 0x20000) != 0)) {
                        animFrame -= 1;
                        if (animFrame < 0) {
                            animFrame = delayCounter - 1;
                        }
                    }
                    if (((pressedKeys & 256) != 0)
                            || ((pressedKeys & 0x80000) != 0)) {
                        animFrame += 1;
                        // The cursor wraps over 0..delayCounter-1.
                        if (animFrame >= delayCounter) {
                            animFrame = 0;
                        }
                    }
                    sendCommand(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {

                    // The chosen index is kept in localeIndex so the options screen can cycle on
                    // from it.
                    localeIndex = animFrame;
                    loadLanguage(localeIndex);
                    setScreen(0x3);

                }
                break;
            }

            case 3: {
                clearCanvas(graphics);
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
                    sendCommand(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    // The story defaults below are set before the save is read. A resumed game
                    // then overrides them on screen 32.
                    setWait(1000);
                    switch (animFrame) {
                        case 0: {
                            fruitIndex = 0;
                            count = 1;
                            currentScore = 0;
                            capacity[0] = 1;
                            bombCount[0] = 1;
                            actorFlags[0] = 0;
                            currentHp[0] = 6;
                            openStore();
                            itemTimer = loadInt(6);
                            closeStore();
                            // Only a saved level other than 0 and 30 offers the continue prompt.
                            // Otherwise the save is cleared and play starts on the level intro.
                            if ((itemTimer > 0) && (itemTimer != 30)) {
                                setScreen(32);
                            } else {

                                coins = 2;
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
                pollMenu();
                if ((pressedKeys & 0x400000) != 0) {
                    setWait(1000);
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
                        if ((delayCounter < 2) && (animFrame == 1)) {
                            animFrame = 0;
                        }
                    }
                    if (((pressedKeys & 256) != 0)
                            || ((pressedKeys & 0x80000) != 0)) {
                        animFrame += 1;
                        if (animFrame > 2) {
                            animFrame = 0;
                        }
                        if ((delayCounter < 2) && (animFrame == 1)) {
                            animFrame = 2;
                        }
                    }
                    sendCommand(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    switch (animFrame) {
                        case 0: {
                            // Entry 0 resets progress and stores autoRepeat in slot 2 so the
                            // setting outlives the session.
                            resetProgress();
                            openStore();
                            saveInt(2, autoRepeat);
                            closeStore();
                            break;
                        }
                        case 1: {
                            setWait(0);
                            // Cycles languages. After loadLanguage the soft-key labels are set
                            // again, because gameTexts now holds the new language.
                            if (++localeIndex >= delayCounter) {
                                localeIndex = 0;
                            }
                            loadLanguage(localeIndex);
                            setSoftLabels(gameTexts[20], gameTexts[23]);
                            pendingLevel = menuState + 1;
                            break;
                        }
                        case 2: {
                            setWait(0);
                            setScreen(5);
                            refreshScreen(true);

                            break;
                        }
                    }
                    // Several screens draw their static parts only when menuState is 1 and use it
                    // elsewhere as an elapsed-frame count. It is zeroed here after a change so the
                    // screen is repainted.
                    menuState = 0;
                }
                break;
            }
            case 5:
            case 6: {
                refreshScreen(false);
                if ((pressedKeys & 0x400000) != 0) {
                    setWait(0);
                    setScreen(4);
                }
                // Scrolling reads heldKeys rather than pressedKeys, so holding a key keeps
                // scrolling one row per frame.
                if (((heldKeys & 4) != 0)
                        || ((heldKeys & 0x20000) != 0) || ((heldKeys & 256) != 0)
                        || ((heldKeys & 0x80000) != 0)) {
                    if (((heldKeys & 4) != 0)
                            || ((heldKeys & 0x20000) != 0)) {
                        if (frame > 0) {
                            frame--;
                        }
                    }
                    if (((heldKeys & 256) != 0)
                            || ((heldKeys & 0x80000) != 0)) {
                        // frame stays within 0..itemCount-menuRows. When itemCount is below
                        // menuRows the bound is negative and frame stays 0.
                        if (frame < (itemCount - menuRows)) {
                            frame++;
                        }
                    }
                    menuState = 0;
                }
                break;
            }

            case 7: {
                // Four rows, 28 px apart in the compact layout and 30 px otherwise. The cursor y
                // must use the same rowHeight as the rows.
                int rowHeight = compactLayout ? 0x1C : 30;
                int baseY = 0x82 + rowGap;
                int baseX = -4 + originX;
                if (menuState == 1) {
                    drawBackdrop(graphics);
                    drawSpriteScaled(graphics, hudImages, 0,
                            (scaledWidth * 5 / 4 - getFrameWidth(hudImages, 0)) / 2,
                            6 + getFrameHeight(tiles, 0) - 4 + rowGap / 2);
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
                    sendCommand(2, 4);
                } else if (((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    animFrame += 1;
                    if (animFrame > 3) {
                        animFrame = 0;
                    }
                    sendCommand(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    setWait(0);
                    if (animFrame == 0) {
                        setScreen(8);
                    } else {
                        // Rows 1..3 edit opponents 0..2. Their per-opponent settings use that
                        // index, while the round stats use index + 1 because slot 0 is the human
                        // player.
                        activeEnemyCount = animFrame - 1;
                        setScreen(9);
                    }
                }
                if ((pressedKeys & 0x400000) != 0) {
                    setWait(1000);
                    setScreen(3);
                }
                break;
            }
            case 8: {
                int baseX = 24 + originX;
                int baseY = 0x84 + rowGap;
                int rowStep = compactLayout ? 0x1A : 30;
                if (menuState == 1) {
                    drawBackdrop(graphics);
                    drawSpriteScaled(graphics, hudImages, 15,
                            (scaledWidth * 5 / 4 - getFrameWidth(hudImages, 15)) / 2,
                            6 + getFrameHeight(tiles, 0) - 4 + rowGap / 2);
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

                    sendCommand(2, 4);
                    menuState = 0;
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    setWait(0);
                    // Round count 1, 3 or 5. A match ends when a player's round wins reach it
                    // (screen 18).
                    activeItemCount = animFrame * 2 + 1;
                    setScreen(11);
                }
                if ((pressedKeys & 0x400000) != 0) {
                    setWait(0);
                    setScreen(7);
                }
                break;
            }
            case 9: {
                int rowStep = compactLayout ? 0x1A : 30;
                int baseY = 0x70 + rowGap;
                int offset = 0;
                int baseX = 0x1E + originX - offset;
                if (menuState == 1) {
                    String sep = ":";

                    drawBackdrop(graphics);
                    drawText(graphics, gameTexts[15], baseX + 26, baseY - 4);
                    drawNumber(graphics, baseX + 26
                            + getTextWidth(gameTexts[15]) + 9 + 4, baseY - 4, activeEnemyCount + 1, 1);
                    drawSprite(graphics, tiles, 87 + activeEnemyCount, baseX + 3, baseY - 4);
                    drawText(graphics, gameTexts[16] + sep, baseX, baseY + rowStep);
                    drawText(graphics, gameTexts[17] + sep, baseX, baseY + 2 * rowStep);
                    drawText(graphics, gameTexts[18] + sep, baseX, baseY + 4 * rowStep);
                    drawNumber(graphics, baseX + getTextWidth(gameTexts[18] + sep) + 4 + 3, baseY + 4 * rowStep, itemLevel[activeEnemyCount], 1);
                    // frameData cycles 0..7 and selects gameTexts[29..36], so those eight entries
                    // must exist.
                    drawText(graphics, gameTexts[29 + frameData[activeEnemyCount]], baseX + getTextWidth(gameTexts[16] + sep), baseY + rowStep);

                }
                // Two selectable rows: 0 changes frameData, 1 changes the level in itemKind.
                drawCursor(graphics, baseX - 28 + offset / 3, baseY - 3 + rowStep + animFrame * 30);

                // Starting bombs, range and speed for the chosen level
                switch (itemKind[activeEnemyCount]) {
                    // Re-applied every frame, so a level change shows up on the next frame. Levels
                    // 0..6 raise bombs, then capacity, then HP, one step at a time.
                    case 0: {
                        bombCount[activeEnemyCount + 1] = 1;
                        capacity[activeEnemyCount + 1] = 1;
                        currentHp[activeEnemyCount + 1] = 6;
                        break;
                    }
                    case 1: {

                        bombCount[activeEnemyCount + 1] = 2;
                        capacity[activeEnemyCount + 1] = 1;
                        currentHp[activeEnemyCount + 1] = 6;
                        break;
                    }
                    case 2: {
                        bombCount[activeEnemyCount + 1] = 2;
                        capacity[activeEnemyCount + 1] = 2;
                        currentHp[activeEnemyCount + 1] = 6;
                        break;
                    }
                    case 3: {
                        bombCount[activeEnemyCount + 1] = 2;
                        capacity[activeEnemyCount + 1] = 2;
                        currentHp[activeEnemyCount + 1] = 7;
                        break;

                    }
                    case 4: {
                        bombCount[activeEnemyCount + 1] = 3;
                        capacity[activeEnemyCount + 1] = 2;
                        currentHp[activeEnemyCount + 1] = 7;
                        break;
                    }
                    case 5: {
                        bombCount[activeEnemyCount + 1] = 3;
                        capacity[activeEnemyCount + 1] = 3;
                        currentHp[activeEnemyCount + 1] = 7;
                        break;
                    }
                    case 6: {
                        bombCount[activeEnemyCount + 1] = 3;
                        capacity[activeEnemyCount + 1] = 3;
                        currentHp[activeEnemyCount + 1] = 8;
                        break;
                    }
                }
                // Icons show only the increments over the base 1 / 1 / 6. Spacing drops from 22 px
                // to 19 px when the three values sum above 8. Example: level 3 gives 2 + 2 + 7 =
                // 11, so its three icons are 19 px apart.
                int spacingX = 10;
                int spacingStep = 0x16;
                if ((bombCount[activeEnemyCount + 1] + capacity[activeEnemyCount + 1] + currentHp[activeEnemyCount + 1]) > 8) {
                    spacingStep = 0x13;
                }
                for (int i = 1; i < bombCount[activeEnemyCount + 1]; i++) {
                    drawSprite(graphics, tiles, 100, baseX + spacingX, baseY + 3 * rowStep - 2);
                    spacingX += spacingStep;
                }
                for (int i = 1; i < capacity[activeEnemyCount + 1]; i++) {
                    drawSprite(graphics, tiles, 101, baseX + spacingX, baseY + 3 * rowStep - 2);
                    spacingX += spacingStep;
                }
                for (int i = 6; i < currentHp[activeEnemyCount + 1]; i++) {
                    drawSprite(graphics, tiles, 110, baseX + spacingX, baseY + 3 * rowStep - 2);
                    spacingX += spacingStep;
                }

                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)) {
                    animFrame -= 1;
                    if (animFrame < 0) {
                        animFrame = 1;
                    }
                    sendCommand(2, 4);
                } else if (((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    animFrame += 1;
                    if (animFrame > 1) {
                        animFrame = 0;
                    }
                    sendCommand(2, 4);
                }
                // Leaving saves all three opponent arrays: frameData in slot 10, itemLevel in 11,
                // itemKind in 12.
                if ((pressedKeys & 0x400000) != 0) {
                    openStore();
                    saveIntArray(10, frameData);
                    saveIntArray(12, itemKind);
                    saveIntArray(11, itemLevel);
                    closeStore();
                    setWait(0);
                    setScreen(7);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    setWait(0);
                    switch (animFrame) {
                        case 0: {
                            // Wraps 0..7, the same range the text lookup above relies on.
                            frameData[activeEnemyCount] += 1;
                            if (frameData[activeEnemyCount] > 7) {
                                frameData[activeEnemyCount] = 0;
                            }
                            break;
                        }
                        case 1: {
                            // Wraps 0..6, matching the cases of the level table.
                            itemKind[activeEnemyCount] += 1;
                            if (itemKind[activeEnemyCount] > 6) {
                                itemKind[activeEnemyCount] = 0;
                            }
                            break;
                        }
                    }
                    menuState = 0;
                }
                break;
            }
            case 11: {
                int baseX = 30 + originX;
                int baseY = 0x6E + rowGap;
                // Six entries, 0..5, read gameTexts[38..43]. The label is centred on baseX + 90
                // and the cursor sits 30 px left of it.
                int labelWidth = getTextWidth(gameTexts[38 + animFrame]);
                if ((menuState == 0) || (menuState == 1)) {
                    drawBackdrop(graphics);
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
                    sendCommand(2, 4);
                    menuState = 0;
                    // Returning here skips the final renderFrame for this frame. The zeroed
                    // menuState gets the new label drawn on the next frame.
                    return;
                } else if (((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    animFrame += 1;
                    if (animFrame > 5) {
                        animFrame = 0;
                    }
                    sendCommand(2, 4);
                    menuState = 0;
                    return;
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    setWait(1000);
                    // The confirmed entry is kept in lastCursor for round setup.
                    lastCursor = animFrame;
                    setScreen(12);
                }
                if ((pressedKeys & 0x400000) != 0) {
                    setWait(0);
                    setScreen(8);
                }
                break;
            }
            case 12: {
                // A round is set up and drawn once, then the intro text runs. seed here holds the
                // start time of that intro.
                setupRound();
                render();
                paintSprites();
                renderFrame();
                setScreen(13);
                sendCommand(2, 0x11);
                sendCommand(2, 0x11);
                seed = System.currentTimeMillis();
                break;
            }
            case 13: {
                render();
                paintSprites();
                // The text rises 1 px per frame from y 140.
                drawText(graphics, gameTexts[8], (scaledWidth - getTextWidth(gameTexts[8])) / 2, 0x8C - animFrame);
                renderFrame();
                animFrame += 1;
                // The intro lasts 3700 ms. The extra 50 ms sleep adds to the tick on each frame.
                if (System.currentTimeMillis() > seed + (long) 3700) {
                    setScreen(14);

                } else {
                    Thread.sleep((long) 0x32);
                }
                break;
            }
            case 14: {
                // quitCode 100 ends the frame without drawing or the final renderFrame.
                if (quitCode == 100) {
                    return;
                }
                updateTick();
                // When ready is false, the human and the opponents are updated from live input.
                // Pending placements (cellValue) go onto a cell only while its tileMap entry is 0,
                // and are written to both board and tileMap as 0x40 + value.
                if (!ready) {
                    updateActor(0, heldKeys);

                    for (int i = 0; i < count; i++) {
                        if (cellValue[i] != 0) {
                            if (tileMap[cellRows[i] * 13 + cellCols[i]] == 0) {
                                board[cellRows[i] * 13 + cellCols[i]] = 0x40 + cellValue[i];
                                tileMap[cellRows[i] * 13 + cellCols[i]] = 0x40 + cellValue[i];
                            }
                        }
                    }
                    moveBattleEntities();
                    collectBattleItems();
                    // activeCount counts surviving opponents only (indices 1..3). The soft-key
                    // choice below is offered only while it is above 0.
                    activeCount = 0;
                    for (int i = 1; i < 4; i++) {
                        if (alive[i]) {
                            activeCount++;
                        }
                    }
                    for (int i = 1; i < 4; i++) {
                        if (alive[i]) {
                            done[i] = false;
                            dropBomb(i);
                        }
                    }
                }
                render();
                paintSprites();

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
                    blinkPhase = !blinkPhase;
                }
                // codeBMatched forces player 0 as the only survivor. lifeCounts holds round wins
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
                    activeBulletCount = aliveIndex;
                    lifeCounts[activeBulletCount] += 1;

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
                    if ((okCommand == null) && (activeCount > 0)) {
                        setSoftLabels(gameTexts[9], gameTexts[11]);
                    }
                    if ((pressedKeys & 0x200000) != 0) {
                        // Pick a surviving opponent as the winner
                        do {
                            // nextInt() % 2 is -1, 0 or 1, so the pick is opponent 1, 2 or 3. The
                            // loop ends because at least two of them are alive.
                            activeBulletCount = 2 + (random.nextInt() % 2);
                        } while (!alive[activeBulletCount]);
                        for (int i = 0; i < 4; i++) {
                            alive[i] = false;
                        }
                        alive[activeBulletCount] = true;
                        lifeCounts[activeBulletCount] += 1;
                        setScreen(17);

                    }
                }
                // While agentType is nonzero, blinkFlag counts down and clears it at 0. Meanwhile
                // currentHp is restored to maxHp every frame.
                for (int i = 0; i < 4; i++) {
                    if (agentType[i] != 0) {
                        blinkFlag[i] -= 1;
                        if (blinkFlag[i] == 0) {
                            agentType[i] = 0;
                        }
                        currentHp[i] = maxHp[i];
                    }
                }
                timeLeft--;
                // Fires once, with 420 frames left. At the minimum 120 ms battle frame that is
                // about 50 s before time runs out.
                if (timeLeft == 0x1A4) {
                    sendCommand(2, 11);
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
                if (ready) {
                    for (int i = 0; i < 4; i++) {
                        if (scores[i] == 0) {
                            updateActor(i, highScores[i]);
                        }
                    }
                } else {
                    updateActor(0, heldKeys);
                }
                render();
                paintSprites();
                // The screen waits until the four animFrame2 values sum to 128 or more, or until
                // menuState reaches 128.
                if ((animFrame2[0] + animFrame2[1] + animFrame2[2] + animFrame2[3] < 0x80) && (menuState < 0x80)) {
                    break;
                }
                setScreen(16);
                break;
            }
            case 16: {
                int baseX = (scaledWidth - 208) / 2;
                // A 208 x 220 panel centred horizontally, raised 12 px in the compact layout.
                int baseY = 0x20 + rowGap - (compactLayout ? 12 : 0);
                drawPanel(baseX, baseY, 208, 220);
                baseY -= 10;
                drawSpriteScaled(graphics, hudImages, 10,
                        (scaledWidth - getFrameWidth(hudImages, 10)) / 2,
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
                    for (int j = 0; j < lifeCounts[i]; j++) {
                        drawSpriteScaled(graphics, tiles, 0x5C,
                                baseX + 104 + j * 18, baseY + 87 + 30 * i);
                    }
                }
                int labelWidth = getTextWidth(gameTexts[28] + ":");
                int pad = 7;
                drawText(graphics, gameTexts[28] + ":",
                        baseX + 8, baseY + 204);
                drawNumber(graphics, baseX + 8 + labelWidth + 8 + 9 + 4,
                        baseY + 204, (activeItemCount), 1);
                String label = ((activeItemCount) == 1)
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
                    // Confirm starts the next round. lifeCounts are not reset here.
                    setScreen(0xC);
                }
                break;
            }
            case 17: {
                if (ready) {
                    for (int i = 0; i < 4; i++) {
                        if (scores[i] == 0) {
                            updateActor(i, highScores[i]);
                        }
                    }
                } else {
                    updateActor(0, heldKeys);
                }
                render();
                paintSprites();

                if ((animFrame2[0] + animFrame2[1] + animFrame2[2] + animFrame2[3] < 0x80) && (menuState < 0x80)) {
                    break;
                }
                setScreen(18);
                break;
            }
            case 18: {
                int baseX = (scaledWidth - 208) / 2;
                int baseY = 0x20 + rowGap - (compactLayout ? 12 : 0);
                if (menuState == 1) {
                    drawPanel(baseX, baseY, 208, 220);
                    baseY -= 10;
                    drawSpriteScaled(graphics, hudImages, 11,
                            (scaledWidth - getFrameWidth(hudImages, 11)) / 2 + 8,
                            baseY + 21);
                    drawText(graphics, gameTexts[19],
                            baseX + 8, baseY + 0x54);
                    for (int i = 0; i < 3; i++) {
                        drawText(graphics, gameTexts[15] + (i + 1),
                                baseX + 8, baseY + 0x72 + i * 30);
                    }
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < lifeCounts[i]; j++) {
                            drawSpriteScaled(graphics, tiles, 0x5C,
                                    baseX + 104 + j * 18, baseY + 87 + 30 * i);
                        }
                    }
                    int labelWidth = getTextWidth(gameTexts[28] + ":");
                    int pad = 7;
                    drawText(graphics, gameTexts[28] + ":",
                            baseX + 8, baseY + 204);
                    drawNumber(graphics, baseX + 8 + labelWidth + 8 + 9,
                            baseY + 204, (activeItemCount), 1);
                    String label = ((activeItemCount) == 1)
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
                    graphics.setClip(0, 0, canvasWidth,
                            canvasHeight);
                }
                for (int i = 0; i < 4; i++) {
                    // The round winner uses the frames two tiles earlier in its block (12 instead
                    // of 14).
                    if (activeBulletCount == i) {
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
                    if (lifeCounts[activeBulletCount] == activeItemCount) {
                        setScreen(19);
                    } else {
                        setScreen(12);
                    }
                }
                break;
            }
            case 19: {
                int baseX = (scaledWidth - 208) / 2;
                int baseY = 0x20 + rowGap - (compactLayout ? 12 : 0);
                // The panel is fully redrawn on 30-frame boundaries and at 16, the frames where
                // the line under the picture switches. It shows text for 0..15 and hudImages[9]
                // for 16..29.
                if ((menuState % 30 == 1)
                        || (menuState % 30 == 0)
                        || (menuState % 30 == 16)) {
                    drawPanel(baseX, baseY, 208, 220);
                    baseY += 4;
                    if (activeBulletCount == 0) {
                        drawSpriteScaled(graphics, hudImages, 12,
                                (scaledWidth - getFrameWidth(hudImages, 12)) / 2,
                                baseY + 14);

                        // activeBulletCount 0 means the human won. Any other value is shown as an
                        // opponent number.
                        if (menuState % 30 <= 15) {
                            drawText(graphics, gameTexts[19],
                                    (scaledWidth - getTextWidth(gameTexts[19])) / 2, baseY + 182);
                        }
                    } else {

                        drawSpriteScaled(graphics, hudImages, 4,
                                (scaledWidth - getFrameWidth(hudImages, 4)) / 2,
                                baseY + 12);
                        if (menuState % 30 <= 15) {
                            int textWidth = getTextWidth(gameTexts[15]) + 9;
                            drawText(graphics, gameTexts[15],
                                    (scaledWidth - textWidth) / 2 - 2, baseY + 182);
                            drawNumber(graphics, (scaledWidth + textWidth) / 2, baseY + 182, activeBulletCount, 1);
                        }
                    }
                    if (menuState % 30 > 15) {
                        drawSpriteScaled(graphics, hudImages, 9,
                                (scaledWidth - getFrameWidth(hudImages, 9)) / 2,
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
                    graphics.setClip(0, 0, canvasWidth,
                            canvasHeight);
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
                // lineB is the width of text, an 18 px gap plus 8 px, and the second text. The
                // first text is drawn at the left edge of that centred block and the level number
                // after it.
                int lineA = getTextWidth(gameTexts[44]) + 8;
                int lineB = lineA
                        + 18 + 8
                        + getTextWidth(gameTexts[8]);
                int startY = (boardHeight - offsetY - 30) / 2;
                int rowY = startY;
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                int lineOffset = 0;
                drawText(graphics, gameTexts[44], (scaledWidth - lineB) / 2,
                        startY + lineOffset);
                // The level is shown one-based with two digits. Example: fruitIndex 0 shows as
                // level 1.
                drawNumber(graphics, (scaledWidth - lineB) / 2 + 18 + lineA, rowY,
                        fruitIndex + 1, 2);
                drawText(graphics, gameTexts[8],
                        (scaledWidth - lineB) / 2 + 18 + 8 + lineA,
                        startY + lineOffset);

                renderFrame();
                System.gc();

                stopMusic(2);

                sendCommand(2, 10);

                seed = System.currentTimeMillis();

                // The level loads while the intro is on screen. The wait below measures from seed,
                // so load time counts toward the 2400 ms.
                loadLevel();
                int waitMs = 2400;
                if ((keyReleaseCode / 10) == 6) {
                    waitMs += 0;
                }
                while (System.currentTimeMillis() < seed + (long) waitMs) {
                    Thread.sleep((long) 100);
                }
                setScreen(0x15);
            }
            // falls through into the first play frame
            case 21: {
                // The same early exit as battle play, and it also covers the fall-through from
                // screen 20.
                if (quitCode == 100) {
                    return;
                }
                updateTick();
                updateActor(0, heldKeys);
                moveEntities();
                collectItems();

                // A pending placement is written only while cursorY is 0 and the cell is empty.
                if ((cellValue[0] != 0) && (cursorY == 0)
                        && (tileMap[cellRows[0] * 13 + cellCols[0]] == 0)) {
                    board[cellRows[0] * 13 + cellCols[0]] = 0x40 + cellValue[0];
                    tileMap[cellRows[0] * 13 + cellCols[0]] = 0x40 + cellValue[0];
                }
                // The cell at cursorX, cursorY2 is set to 2 only while it is empty.
                if ((tileMap[cursorY2 * 13 + cursorX] == 0)) {
                    board[cursorY2 * 13 + cursorX] = 2;
                    tileMap[cursorY2 * 13 + cursorX] = 2;
                }

                render();
                paintStorySprites();
                if (cooldown > 0) {
                    cooldown--;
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
                    blinkPhase = !blinkPhase;
                }
                if (codeBMatched) {
                    resetCodeB();
                    setScreen(0x17);
                }
                // Sets the level to 29. Screen 23 then raises it to 30, which leads to the ending.
                if (codeCMatched) {
                    resetCodeC();
                    fruitIndex = 0x1D;

                    setScreen(0x17);
                }
                break;
            }
            case 22: {
                int pad1 = 40;
                int pad2 = 16;
                int pad3 = 128;
                int panelW = 200;
                int panelY = 0x4A + originY;
                String[] labels = new String[]{gameTexts[9], gameTexts[21]};
                drawPanel((scaledWidth - panelW) / 2, panelY, panelW, 128);
                for (int i = 0; i < labels.length; i++) {
                    drawText(graphics, labels[i],
                            (scaledWidth - getTextWidth(labels[i])) / 2,
                            panelY + pad1 + pad1 * i);
                }
                // Two entries. Entry 0 restarts through resetLevel, entry 1 returns to the main
                // menu.
                drawCursor(graphics,
                        (scaledWidth - getTextWidth(labels[animFrame])) / 2 - 30,
                        panelY + pad1 + pad1 * animFrame);
                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)
                        || ((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    int pad4 = 1;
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
                    sendCommand(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {
                    setWait(1000);
                    if (animFrame == 0) {
                        resetLevel();
                    } else {
                        // The best score is saved only when the screen number in menuId is 0x15
                        // (21), story play.
                        if ((menuId == 0x15) && (currentScore > bestScore)) {
                            updateBestScore();
                        }
                        setScreen(3);
                        menuState = 0;
                    }
                }
                break;
            }
            case 23: {
                if (menuState == 1) {
                    drawSpriteScaled(graphics, hudImages, 13,
                            (scaledWidth - getFrameWidth(hudImages, 13)) / 2,
                            100 + originY);
                }
                animFrame++;
                if (((autoRepeat != 0) && (animFrame > 100)) || (animFrame > 64)) {
                    fruitIndex++;
                    cursorY = 0;
                    // Time bonus: integer division first, so 700 frames left gives 700 / 14 * 10 =
                    // 500, and 13 or fewer gives 0.
                    currentScore += timeLeft / 14 * 10;

                    // Level 30 goes to the ending without saving. The old image is dropped and
                    // collected before the winner picture takes its slot.
                    if (fruitIndex == 30) {
                        setScreen(24);
                        sendCommand(2, 1);
                        backgroundImages[0] = null;
                        System.gc();
                        backgroundImages[0] = tiles[146 + activeBulletCount];
                        break;
                    }
                    // Copies all 143 cells (13 x 11) of board over tileMap.
                    System.arraycopy(board, 0, tileMap, 0, 13 * 11);
                    // Progress is saved after fruitIndex is raised, so slot 6 holds the next level
                    // to play. Screen 32 reads these slots back.
                    openStore();
                    saveInt(4, bombCount[0]);
                    saveInt(5, capacity[0]);
                    saveInt(6, fruitIndex);
                    saveInt(7, actorFlags[0]);
                    saveInt(8, coins);
                    closeStore();
                    setScreen(20);

                }
                break;
            }
            case 24: {
                if (menuState == 1) {
                    // Full paint on the first frame. Later frames repaint only the top 122 px,
                    // where the bobbing picture moves.
                    fillColorRect(graphics, 0, 0, canvasWidth, height);

                    graphics.setColor(255, 255, 255);

                    int baseY = 0x96 + rowGap;
                    // 81 px is reserved right of each label for its 7-digit number.
                    int blockW = getFrameWidth(hudImages, 5) + 81;
                    drawSpriteScaled(graphics, hudImages, 5,
                            (scaledWidth - blockW) / 2, baseY);
                    drawNumber(graphics,
                            (scaledWidth - blockW) / 2 + blockW, baseY, bestScore, 7);

                    drawSpriteScaled(graphics, hudImages, 7,
                            (scaledWidth - blockW) / 2, baseY + 30);
                    drawNumber(graphics,
                            (scaledWidth - blockW) / 2 + blockW, baseY + 30, currentScore, 7);

                } else {
                    fillColorRect(graphics, 0, 0, canvasWidth, 0x7A);
                }
                if (menuState != 1) {
                }
                drawSpriteScaled(graphics, backgroundImages, 0,
                        (scaledWidth - getFrameWidth(backgroundImages, 0)) / 2,
                        10 + rowGap / 2);
                // A triangle wave with a 16-frame period and 4 px amplitude, indexed by animFrame
                // & 0xF.
                int[] offsets = {0, -1, -2, -3, -4, -3, -2, -1,
                    0, 1, 2, 3, 4, 3, 2, 1};
                drawSpriteScaled(graphics, hudImages, 3,
                        (scaledWidth - getFrameWidth(hudImages, 3)) / 2,
                        0x54 + offsets[animFrame & 0xF] + rowGap / 2);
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
                render();
                paintStorySprites();
                animFrame++;
                // checkMode(400) runs once, when the sequence starts.
                if (animFrame == 1) {
                    checkMode(0x190);
                }
                // After 32 frames one coin is spent. Starting from 2 coins, the third death takes
                // coins below 0 and ends the game.
                if (animFrame == 0x20) {
                    coins--;

                    actorFlags[0] = 0;
                    // On game over, slot 6 is cleared so the main menu no longer offers a
                    // continue.
                    if (coins < 0) {
                        openStore();
                        saveInt(6, 0);
                        closeStore();
                        setScreen(29);
                    } else {
                        setScreen(20);
                    }
                }
                Thread.sleep((long) 0x32);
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
                int pad1 = 174;
                int pad2 = 30;
                if (menuState == 1) {
                    fillColorRect(graphics, 0, 0, canvasWidth, height);
                    drawSpriteScaled(graphics, hudImages, 4,
                            (scaledWidth - getFrameWidth(hudImages, 4)) / 2,
                            30 + rowGap);
                    drawSpriteScaled(graphics, hudImages, 5,
                            (scaledWidth - getFrameWidth(hudImages, 5)) / 2,
                            90 + rowGap);
                    drawNumber(graphics, (scaledWidth + 63) / 2, 120 + rowGap, currentScore, 7);
                    for (int i = 0; i < labels.length; i++) {
                        drawText(graphics, labels[i],
                                (scaledWidth - getTextWidth(labels[i])) / 2,
                                174 + rowGap + 30 * i);
                    }
                }
                drawCursor(graphics,
                        (scaledWidth - getTextWidth(labels[animFrame])) / 2 - 30,
                        174 + rowGap + 30 * animFrame);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                if (((pressedKeys & 4) != 0)
                        || ((pressedKeys & 0x20000) != 0)
                        || ((pressedKeys & 256) != 0)
                        || ((pressedKeys & 0x80000) != 0)) {
                    // With two entries, XOR with 1 toggles the cursor whichever direction is
                    // pressed.
                    animFrame ^= 1;
                    sendCommand(2, 4);
                }
                if (((pressedKeys & 0x20) != 0)
                        || ((pressedKeys & 0x100000) != 0)
                        || ((pressedKeys & 0x200000) != 0)) {

                    setWait(1000);
                    // Retry restores coins, score and HP but keeps fruitIndex, so the same level
                    // is replayed.
                    if (animFrame == 0) {
                        coins = 2;
                        currentScore = 0;
                        actorFlags[0] = 0;
                        currentHp[0] = 6;
                        setScreen(0x14);

                    } else {
                        if (currentScore > bestScore) {
                            updateBestScore();
                        }
                        setScreen(3);
                    }
                }
                Thread.sleep((long) 100);
                break;
            }
        }
        // Cases that return early (the battle win, the cursor moves on screen 11, quitCode 100)
        // skip this call.
        renderFrame();

    }

}
