import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * One canvas runs every screen as a state number in gameState, and each tick handles one frame of
 * it. Menus read keyState; movement, scrolling and volume read heldKeys. Store slots used here: 2
 * currentMenu, 4 blastRange[0], 5 bombCountMax[0], 6 difficulty, 7 abilityFlags[0], 8 bonusCount,
 * 10 dirIndex, 11 cursorSprites, 12 speedLevels.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, CommandListener {

    static  int          gameMode                = 0;
    static  boolean      paused;
    static  int[]        clipRect;
    static  int[]        bestScores;
    static  boolean      paused2                 = false;
    /**
     * isMode15 and alignMode are final and read gameMode during class initialization, while it is
     * still 0. Both are therefore false whatever gameMode becomes later, and topOffset starts at
     * 12.
     */
    static final boolean isMode15                = gameMode == 15;
    static  boolean      soundOn                 = true;
    static final boolean alignMode               = gameMode == 16;
    static  boolean      mirror2                 = true;
    static  int[]        charWidths;
    static  Image        banner;
    static  int          topOffset               = !alignMode ? 12 : 0;
    static  int          maxLen;
    static  int          minLen;
    GameMidlet           midlet;
    static  int          frame                   = 0;
    static  int          languageCount;
    public static int    mapDepth;
    public static int    ghostCount;
    public static int    itemCount;
    public static int    listHeight;
    static  int          mapCols;
    static  int          mapRows;
    static  byte[][]     mapData;
    static  byte[][]     mapBuffer;
    static  int          urlCols;
    static  int          urlRows;
    static  byte[][]     urlData;
    static final int     boardWidth;
    static  int          map2Cols;
    static  int          map2Rows;
    static  byte[][]     mapData2;
    static  Image        bubbleImg;
    static  Image        bubbleImg2;
    static  int          charCountDown;
    static  boolean      hasSaveData;
    static  int          sceneTimer;
    static  long         lastFrameTime;
    static  long         lastTick;
    static  int          isPaused;
    static  boolean      musicPlaying;
    static  int          screenWidth;
    static  int          screenHeight;
    static  int          canvasHeight;
    static  int          canvasWidth;
    static  int          displayHeight;
    static  int          gapY;
    static  int          boardLeft;
    static  int          clipLimit;
    static  int          mapOffsetX;
    static  boolean      isLowRes;
    static  boolean      blinkToggle;
    static  String[]     creditLines;
    public Graphics      canvasGraphics;
    public Image[]       spriteSheet;
    public Image[]       backgroundImages;
    public Image[]       digitImages;
    public int           currentMenu;
    public int           fadeSpeed;
    public long          lastTickTime;
    public int           heldKeys;
    public int           keyState;
    public Random        random;
    public int           cameraX;
    public int           animFrame;
    public int           gameState;
    public int           gameState2;
    public int           hitCount;
    public int           score;
    public int           hudX;
    public int           blinkPhase;
    public int           bonus;
    public int[]         cellX;
    public int[]         cellY;
    public int[]         itemState;
    public int           cursorCol;
    public int           cursorRow;
    public int           bonusCount;
    public int           difficulty;
    public int           heroState;
    public int[]         boardTiles;
    public int[]         baseTiles;
    public int[]         dirIndex;
    public int[]         cursorSprites;
    public int[]         speedLevels;
    public int[]         abilityFlags;
    public int[]         blastRange;
    public int[]         bombCountMax;
    public boolean[]     dirty;
    public int[]         animFrame2;
    public boolean[]     alive;
    public int[]         counters;
    public int[]         speed;
    public int[]         cooldowns;
    public int[]         cooldownFrames;
    public int[]         cooldownMax;
    public int           menuChoice;
    public int           activeSlot;
    public int           quantity;
    public int           bossTimer;
    public int           activeCount;
    static  Command      cmd;
    static  boolean      done;
    static  boolean      done2;
    static  boolean      done3;
    static  boolean      cancel;

    // Runs one frame of the current screen and flushes it.
    // Key bits: 4/0x20000 up-left, 0x100/0x80000 down-right,
    // 0x20/0x100000/0x200000 select, 0x400000 back.
    public final void tick() throws Exception {
        lastFrameTime = System.currentTimeMillis();
        // Ticks are spaced at least 80 ms apart. lastTick takes the time read before the sleep, so
        // the gap is measured from entry to entry. Example: the last tick began at 1000 and now is
        // 1030, so the tick sleeps 50 ms and lastTick becomes 1030.
        if (lastFrameTime < 80L + lastTick) {
            try {
                pause(lastTick + 80L - lastFrameTime);
            } catch (Exception e) {
            }
        }
        lastTick = lastFrameTime;

        if (currentMenu != 0) {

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

                    fadeSpeed += direction;
                    if (fadeSpeed < 10) {
                        fadeSpeed = 10;
                    }
                    if (fadeSpeed > 100) {
                        fadeSpeed = 100;
                    }
                    setVolume(fadeSpeed);
                } catch (Exception e2) {
                }
            }
        }

        switch (gameState) {

            case 1: { 
                // load the map tables and hint images, then the sprite sheet
                try {
                    // Each table is a column byte, a row byte, then rows of column bytes. read()
                    // gives -1 at end of stream, so a short file makes a negative array size. The
                    // exception skips the remaining tables and is only printed.
                    DataInputStream inStrm = new DataInputStream(getClass().getResourceAsStream("/lm.bin"));
                    mapCols = inStrm.read();
                    mapRows = inStrm.read();
                    mapData = new byte[mapRows][mapCols];
                    for (int i = 0; i < mapRows; ++i) {
                        inStrm.readFully(mapData[i]);
                    }
                    inStrm.close();

                    inStrm = new DataInputStream(getClass().getResourceAsStream("/lm2.bin"));
                    map2Cols = inStrm.read();
                    map2Rows = inStrm.read();
                    mapData2 = new byte[map2Rows][map2Cols];
                    for (int i = 0; i < map2Rows; ++i) {
                        inStrm.readFully(mapData2[i]);
                    }
                    inStrm.close();

                    mapBuffer = new byte[5][88];

                    inStrm = new DataInputStream(getClass().getResourceAsStream("/url.bin"));
                    urlCols = inStrm.read();
                    urlRows = inStrm.read();
                    urlData = new byte[urlRows][urlCols];
                    for (int i = 0; i < urlRows; ++i) {
                        inStrm.readFully(urlData[i]);
                    }
                    inStrm.close();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    bubbleImg = Image.createImage("/h.png");
                    bubbleImg2 = Image.createImage("/h2.png");
                } catch (Exception ex) {
                }
 
                loadImages(spriteSheet, "/all.bin", true);
                // Only mapData2 is kept once the sprite sheet is in. The other tables and the hint
                // images are dropped before System.gc().
                mapData = null;
                mapBuffer = null;
                urlData = null;
                bubbleImg = null;
                bubbleImg2 = null;
                System.gc();
                if (gameMode == 12) { 
                    loadMidi(8);
                    loadMidi(6);
                    loadMidi(7);
                }

                // The language picker appears only with save data and more than one language.
                // Otherwise the game goes straight to the title menu.
                if (hasSaveData && languageCount > 1) {
                    setScreen(2); 
                } else {
                    setScreen(3); 
                }
               
                break;
            } 
            case 2: { 
                paintMenu();
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --animFrame;
                        if (animFrame < 0) {
                            animFrame = languageCount - 1;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++animFrame;
                        if (animFrame >= languageCount) {
                            animFrame = 0;
                        }
                    }
                    sendCommand(2, 4);
                }
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
      
                    frame = animFrame;
                    loadLanguage(frame);
                    setScreen(3); 
                    break;
                }
                break;
            } 
            case 3: { 
                paintSplash(canvasGraphics); 
              
                if ((keyState & 0x400000) != 0) {
                    setScreen(98); 
                }
                
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --animFrame;
                        if (animFrame < 0) {
                            animFrame = 2;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++animFrame;
                        if (animFrame > 2) {
                            animFrame = 0;
                        }
                    }
                    sendCommand(2, 4);
                }
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    pauseFor(1000);
                    switch (animFrame) {

                        case 0: { 
                            difficulty = 0; 
                            cameraX = 1;
                            score = 0;

                            bombCountMax[0] = 1;
                            blastRange[0] = 1;

                            abilityFlags[0] = 0;
                            speed[0] = 6;

                            openStore();
                            // Slot 6 holds the saved level number written in state 23.
                            bossTimer = loadInt(6);
                            closeStore();
                            // a saved level other than the last one can be resumed
                            if (bossTimer > 0 && bossTimer != 30) {
                                setScreen(32); 
                            } else {
                                // A new game starts bonusCount at 2 and writes 0 to slot 6,
                                // discarding any saved level.
                                bonusCount = 2;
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
            case 4: { 
                
                drawLevelInfo();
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
                        --animFrame;
                        if (animFrame < 0) {
                            animFrame = 2;
                        }
                        // the language entry is skipped when there is only one language
                        if (languageCount < 2 && animFrame == 1) {
                            animFrame = 0;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++animFrame;
                        if (animFrame > 2) {
                            animFrame = 0;
                        }
                        if (languageCount < 2 && animFrame == 1) {
                            animFrame = 2;
                        }
                    }
                    sendCommand(2, 4);
                }
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    switch (animFrame) {
                        case 0: { 
                            toggleSound(); 
                            openStore();
                            // Slot 2 stores currentMenu after the toggle. The volume keys and the
                            // exit music also test currentMenu.
                            saveInt(2, currentMenu);
                            closeStore();
                            break;
                        }
                        case 1: { 
                            pauseFor(0);

                            if (++frame >= languageCount) {
                                frame = 0;
                            }
                            loadLanguage(frame);

                            // The soft keys are relabelled from the newly loaded strings.
                            setSoftKeys(creditLines[20], creditLines[23]);
                            break;
                        }
                        case 2: { 
                            pauseFor(0);
                            setScreen(5); 
                            drawList(true);
                            break;
                        }
                    }
                    sceneTimer = 0;
                    break;
                }

                break;
            } 
            case 5: 
            case 6: {
                drawList(false); 
                if ((keyState & 0x400000) != 0) { 
                    pauseFor(0);
                    setScreen(4); 
                } 
                // These read held keys rather than keyState, so holding a direction scrolls every
                // tick. mapDepth stays within 0 to itemCount-ghostCount.
                if ((heldKeys & 4) != 0
                        || (heldKeys & 0x20000) != 0
                        || (heldKeys & 0x100) != 0
                        || (heldKeys & 0x80000) != 0) {
                    if ((heldKeys & 4) != 0
                            || (heldKeys & 0x20000) != 0) {
                        if (mapDepth > 0) {
                            --mapDepth;
                        }
                    }
                    if ((heldKeys & 0x100) != 0
                            || (heldKeys & 0x80000) != 0) {
                        if (mapDepth < itemCount - ghostCount) {
                            ++mapDepth;
                        }
                    }
                    sceneTimer = 0;
                }
                break;
            }  
            case 7: { 
                final int rowH = isLowRes ? 28 : 30;
                final int baseY = gapY + 200 - 70;
                final int baseX = boardLeft - 4;
                if (sceneTimer == 1) {
                    paintBackground(canvasGraphics);
                    drawSpriteScaled(canvasGraphics, digitImages, 0, (canvasWidth * 5 / 4 - getImageWidth(digitImages, 0)) / 2, 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);

                    canvasGraphics.setColor(255, 255, 255);
                    drawText(canvasGraphics, creditLines[6], baseX + 40, baseY);
                    drawSprite(canvasGraphics, spriteSheet, 87, baseX + 40, baseY + rowH);
                    drawSprite(canvasGraphics, spriteSheet, 88, baseX + 40, baseY + 2 * rowH);
                    drawSprite(canvasGraphics, spriteSheet, 89, baseX + 40, baseY + 3 * rowH);
                    int w0 = getTextWidth(creditLines[7] + " " + creditLines[15]);
                    for (int i = 0; i < 3; ++i) {
                        drawText(canvasGraphics, creditLines[7] + " " + creditLines[15], baseX + 64, baseY + (i + 1) * rowH + 4);
                        drawCounter(canvasGraphics, baseX + 64 + w0 + 10 + 3 * 2, baseY + (i + 1) * rowH + 2, i + 1, 1);
                    }
                }

                drawCursor(canvasGraphics, baseX + 10, baseY - 3 + animFrame * rowH);
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0) { 
                    --animFrame;
                    if (animFrame < 0) {
                        animFrame = 3;
                    }
                    sendCommand(2, 4);
                } else if ((keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) { 
                    ++animFrame;
                    if (animFrame > 3) {
                        animFrame = 0;
                    }
                    sendCommand(2, 4);
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    pauseFor(0);
                    if (animFrame == 0) { 
                        setScreen(8);
                    } else { 
                        // Rows 1 to 3 select menuChoice 0 to 2 for the settings screen.
                        menuChoice = animFrame - 1;
                        setScreen(9);
                    }
                }
                if ((keyState & 0x400000) != 0) {
                    pauseFor(1000);
                    setScreen(3);
                }

                break;
            }
            case 8: { 
                final int baseX = boardLeft + 24;
                final int baseY = gapY + 200 - 68;
                final int rowH = isLowRes ? 26 : 30;
                if (sceneTimer == 1) {
                    paintBackground(canvasGraphics);
                    drawSpriteScaled(canvasGraphics, digitImages, 15, (canvasWidth * 5 / 4 - getImageWidth(digitImages, 15)) / 2, 6 + getImageHeight(spriteSheet, 0) - 4 + gapY / 2);
                    drawText(canvasGraphics, creditLines[28] + ":", baseX + 6, baseY - 2);
                    for (int i = 0; i < 3; ++i) {
                        drawText(canvasGraphics, (i * 2 + 1) + " " + (i == 0 ? creditLines[26] : creditLines[27]), baseX + 40, baseY + rowH * (i + 1));
                    }
                }
                drawCursor(canvasGraphics, baseX + 6, baseY + rowH * (animFrame + 1));
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --animFrame;
                        if (animFrame < 0) {
                            animFrame = 2;
                        }
                    } else if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++animFrame;
                        if (animFrame > 2) {
                            animFrame = 0;
                        }
                    }
                    sendCommand(2, 4);
                    sceneTimer = 0;
                }
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {

                    pauseFor(0);
                    // Rows 0, 1 and 2 give 1, 3 and 5. This is the value counters[activeSlot] must
                    // reach in state 18.
                    quantity = animFrame * 2 + 1;
                    setScreen(11); 
                }
                if ((keyState & 0x400000) != 0) {
                    pauseFor(0);
                    setScreen(7); 
                }
                break;
            } 
            case 9: { 
                final int rowH = isLowRes ? 26 : 30;
                final int baseY = gapY + 200 - 88; 
                final int baseX = 30 + boardLeft; 
                if (sceneTimer == 1) { 
                    final String sep = ": ";
                    paintBackground(canvasGraphics);
                    drawText(canvasGraphics, creditLines[15], baseX + 26, baseY - 4 + 4);
                    drawCounter(canvasGraphics, baseX + 26 + getTextWidth(creditLines[15]) + 10 + 3 * 2, baseY - 4 + 2, menuChoice + 1, 1);
                    drawSprite(canvasGraphics, spriteSheet, 87 + menuChoice, baseX + 3, baseY - 4);
                    drawText(canvasGraphics, creditLines[16] + sep, baseX, baseY + rowH);
                    drawText(canvasGraphics, creditLines[17] + sep, baseX, baseY + 2 * rowH);
                    drawText(canvasGraphics, creditLines[18] + sep, baseX, baseY + 4 * rowH + 4);
                    drawCounter(canvasGraphics, baseX + getTextWidth(creditLines[18] + sep) + 6 + 3, baseY + 4 * rowH + 2, cursorSprites[menuChoice], 1);
                    drawText(canvasGraphics, creditLines[29 + dirIndex[menuChoice]], baseX + getTextWidth(creditLines[16] + sep), baseY + rowH);
                }
                drawCursor(canvasGraphics, baseX - 28, baseY - 3 + rowH + animFrame * 30);

                // the chosen level sets blast range, bomb count and speed
                switch (speedLevels[menuChoice]) {
                    case 0:
                        blastRange[menuChoice + 1] = 1;
                        bombCountMax[menuChoice + 1] = 1;
                        speed[menuChoice + 1] = 6;

                        break;
                    case 1:
                        blastRange[menuChoice + 1] = 2;
                        bombCountMax[menuChoice + 1] = 1;
                        speed[menuChoice + 1] = 6;

                        break;
                    case 2:
                        blastRange[menuChoice + 1] = 2;
                        bombCountMax[menuChoice + 1] = 2;
                        speed[menuChoice + 1] = 6;

                        break;
                    case 3:
                        blastRange[menuChoice + 1] = 2;
                        bombCountMax[menuChoice + 1] = 2;
                        speed[menuChoice + 1] = 7;

                        break;
                    case 4:
                        blastRange[menuChoice + 1] = 3;
                        bombCountMax[menuChoice + 1] = 2;
                        speed[menuChoice + 1] = 7;

                        break;
                    case 5:
                        blastRange[menuChoice + 1] = 3;
                        bombCountMax[menuChoice + 1] = 3;
                        speed[menuChoice + 1] = 7;

                        break;
                    case 6:
                        blastRange[menuChoice + 1] = 3;
                        bombCountMax[menuChoice + 1] = 3;
                        speed[menuChoice + 1] = 8;

                        break;
                    default:
                        break;
                }

                // One icon is drawn per step above the base values (blast 1, bombs 1, speed 6), 25
                // px apart from x 22. Level 6 gives 2+2+2 = 6 icons, the last at 22+5*25 = 147.
                int indicatorX = 22;
                for (int i = 1; i < blastRange[menuChoice + 1]; ++i) {
                    drawSprite(canvasGraphics, spriteSheet, 100, baseX + indicatorX, baseY + 3 * rowH - 2);
                    indicatorX += 25;
                }

                for (int i = 1; i < bombCountMax[menuChoice + 1]; ++i) {
                    drawSprite(canvasGraphics, spriteSheet, 100 + 1, baseX + indicatorX, baseY + 3 * rowH - 2);
                    indicatorX += 25;
                }
                for (int i = 6; i < speed[menuChoice + 1]; ++i) {
                    drawSprite(canvasGraphics, spriteSheet, 100 + 10, baseX + indicatorX, baseY + 3 * rowH - 2);
                    indicatorX += 25;
                }

                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0) { 
                    --animFrame;
                    if (animFrame < 0) {
                        animFrame = 1;
                    }
                    sendCommand(2, 4);
                } else if ((keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) { 
                    ++animFrame;
                    if (animFrame > 1) {
                        animFrame = 0;
                    }
                    sendCommand(2, 4);
                }


                if ((keyState & 0x400000) != 0) {
                    openStore();
                    // The settings are written only on leaving with the back key, to slots 10, 12
                    // and 11.
                    saveIntArray(10, dirIndex);
                    saveIntArray(12, speedLevels);
                    saveIntArray(11, cursorSprites);
                    closeStore();

                    pauseFor(0);
                    setScreen(7); 
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    pauseFor(0);
                    switch (animFrame) {
                        case 0: { 
                            ++dirIndex[menuChoice];
                            if (dirIndex[menuChoice] > 7) {
                                dirIndex[menuChoice] = 0;
                            }
                            break;
                        }
                        case 1: {
                            ++speedLevels[menuChoice];
                            if (speedLevels[menuChoice] > 6) {
                                speedLevels[menuChoice] = 0;
                            }
                            break;
                        }
                    }
                   
                    sceneTimer = 0;
                }

                break;
            }
            case 11: { 
                final int baseX = boardLeft + 30;
                final int baseY = gapY + 110;
                // The label width is measured before the key is handled, so the cursor and label
                // are centred on baseX+90 for the choice shown so far.
                final int labelW = getTextWidth(creditLines[38 + animFrame]);
                if (sceneTimer == 0 || sceneTimer == 1) {
                    paintBackground(canvasGraphics);
                    drawCursor(canvasGraphics, baseX + 90 - labelW / 2 - 30, baseY + 68);

                    drawText(canvasGraphics, creditLines[37] + ":", baseX - 16, baseY);
                    drawSpriteScaled(canvasGraphics, spriteSheet, 90, baseX + 86, baseY + 38);
                    drawSpriteScaled(canvasGraphics, spriteSheet, 91, baseX + 86, baseY + 94);
                    drawText(canvasGraphics, creditLines[38 + animFrame], baseX + 90 - labelW / 2, baseY + 68);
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
                        // heroState takes the chosen entry, 0 to 5.
                        heroState = animFrame;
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
                    --animFrame;
                    if (animFrame < 0) {
                        animFrame = 5;
                    }
                } else if ((keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) { 
                    ++animFrame;
                    if (animFrame > 5) {
                        animFrame = 0;
                    }
                }
                sendCommand(2, 4);
                sceneTimer = 0;
                // a menu move returns without flushing the frame
                return;
            }
            case 12: { 
                initLevel();
                paintBoard();
                paintSprites();
                updateFrame();
                setScreen(13); 
                sendCommand(2, 17);
                sendCommand(2, 17);
                // The 3.7 s intro in state 13 is timed from here.
                lastTickTime = System.currentTimeMillis();
                break;
            }  
            case 13: { 
                paintBoard();
                paintSprites();
                drawText(canvasGraphics, creditLines[8], (canvasWidth - getTextWidth(creditLines[8])) / 2, 140 - animFrame);
                updateFrame();
                ++animFrame;
                if (System.currentTimeMillis() > lastTickTime + 3700) {
                    setScreen(14); 
                } else {
                    // This 50 ms sleep adds to the 80 ms pacing, so the text rises 1 px per tick
                    // from y 140 at a slower rate.
                    Thread.sleep(50);
                }
                break;
            } 
            case 14: { 
                // While isPaused is 100 the tick returns before any update, drawing or flush.
                if (isPaused == 100) {
                    return;
                }
                checkSongEnded();
                if (paused == false) {
	                movePlayer(0, heldKeys);
	                for (int i = 0; i < cameraX; ++i) { 
	                    // Board cells are row-major and 13 wide, so cell (col 4, row 2) is index
	                    // 2*13+4 = 30. The 143 cells copied in state 23 are 11 rows of 13. An item
	                    // tile is 64 plus the item's state, and it replaces only an empty base
	                    // cell.
	                    if (itemState[i] != 0 && baseTiles[cellY[i] * 13 + cellX[i]] == 0) {
	                        boardTiles[cellY[i] * 13 + cellX[i]] = 64 + itemState[i];
	                        baseTiles[cellY[i] * 13 + cellX[i]] = 64 + itemState[i];
	                    }
	                }
	                computeDangerMap(); 
	                countFlags(); 
	                
	                // Slots 1 to 3 are counted before any of them moves this tick. The count
	                // decides below whether the soft keys are offered.
	                activeCount = 0;
	                for (int i = 1; i < 4; ++i) {
	                    if (alive[i] == true) {
	                        ++activeCount;
	                    }
	                }
	                for (int i = 1; i < 4; ++i) {
	                    if (alive[i] == true) {
	                        // dirty is cleared before each update of that slot.
	                        dirty[i] = false; 
	                        updateEntity(i);
	                    }
	                }
         
                }
                
                paintBoard();
                paintSprites();

                int lastAlive = 0;
                int aliveCount = 0;
                for (int i = 0; i < 4; ++i) { 
                    if (alive[i] == true) {
                        lastAlive = i;
                        ++aliveCount;
                    }
                }
           
                if (done) {
                    resetCheatOne();
                    blinkToggle = !blinkToggle;
                }
                if (aliveCount != 1 && done2 == false) {

                    if (cancel) { 

                        for (int i = 0; i < 4; ++i) {
                            alive[i] = false;
                        }
                        resetCheatFour();
                        setScreen(15); 
                    } else {
                        if (aliveCount == 0) { 
                            setScreen(15); 
                        } else if (alive[0] == false) {
                            // The cmd test offers the soft keys only once, and only while some
                            // other slot is alive.
                            if (cmd == null && activeCount > 0) {
                                setSoftKeys(creditLines[9], creditLines[11]);

                            }
                            if ((keyState & 0x200000) != 0) {

                                do {

                                    // nextInt() can be negative, so nextInt() % 2 is -1, 0 or 1
                                    // and the pick lands on slot 1, 2 or 3. The loop always ends:
                                    // player 0 is dead here and aliveCount is at least 2, so at
                                    // least two of slots 1 to 3 are alive.
                                    activeSlot = 2 + random.nextInt() % 2;
                                } while (alive[activeSlot] == false);

                                for (int i = 0; i < 4; ++i) {
                                    alive[i] = false;
                                }

                                alive[activeSlot] = true;

                                counters[activeSlot]++;
                                setScreen(17);
                            }
                        }
                    }
                    // While a cooldown flag is set, speed is pinned to cooldownMax each tick,
                    // including the tick on which cooldownFrames reaches 0 and clears the flag.
                    for (int i = 0; i < 4; ++i) {
                        if (cooldowns[i] != 0) {
                            --cooldownFrames[i];
                            if (cooldownFrames[i] == 0) {
                                cooldowns[i] = 0;
                            }
                            speed[i] = cooldownMax[i];
                        }
                    }

                    // hitCount falls by one per play tick. Exactly at 420 the command (2, 11) is
                    // sent once. With 80 ms pacing, 420 ticks are at least 33.6 s before the timer
                    // runs out.
                    if (--hitCount == 420) {
                        sendCommand(2, 11);
                    }
     
                    if (hitCount < 0) {
                        setScreen(15); 
                    }
                    // The back key or musicPlaying opens the pause menu. The round itself
                    // continues through the break.
                    if ((keyState & 0x400000) != 0 || musicPlaying) {

                            setScreen(22); 
          
                    }
                
                    break;
                }

                // done2 ends the round with slot 0 as the only survivor.
                if (done2) {
                    lastAlive = 0;
                    for (int i = 0; i < 4; ++i) {
                        alive[i] = false;
                    }   
                    alive[0] = true;
                    resetCheatTwo();
                }

                // This is reached when exactly one slot is alive, or when done2 forced slot 0. The
                // winner's counter is raised, and the frame is flushed here because the return
                // skips the closing updateFrame.
                activeSlot = lastAlive;
                ++counters[activeSlot]; 
                setScreen(17); 
                updateFrame();
                return;
            }     
            case 15: { 
                if (paused == true) {
                    for (int i = 0; i < 4; ++i) {
                        if (clipRect[i] == 0) {
                            movePlayer(i, bestScores[i]);
                        }
                    }
                } else {
                    movePlayer(0, heldKeys);
                }
                 
                paintBoard();
                paintSprites();
                // The sequence ends when the four animFrame2 values reach a sum of 128 (4*32) or
                // sceneTimer reaches 128, whichever comes first.
                if (!(animFrame2[0] + animFrame2[1] + animFrame2[2] + animFrame2[3] < 4 * 32 && sceneTimer < 128)) {
                    setScreen(16); 
                }
                break;
            }
            case 16: { 
                final int x0 = (canvasWidth - 208) / 2, y0 = ((gapY + 32) - (isLowRes ? 12 : 0));
                drawScaledRect(x0, y0, 208, 220);

                drawSpriteScaled(canvasGraphics, digitImages, 10, (canvasWidth - getImageWidth(digitImages, 10)) / 2, (y0 - 10 + 21));
                for (int i = 0; i < 4; ++i) {
                    // (animFrame & 4) >> 2 flips between 0 and 1 every 4 ticks. Frames 0 to 3 use
                    // sprite 14+15*i, and frames 4 to 7 use 15+15*i.
                    drawSprite(canvasGraphics, spriteSheet, 14 + 15 * i + ((animFrame & 4) >> 2), x0 + 50 + i * 30, y0 - 10 + 52);
                }
                canvasGraphics.setColor(255, 255, 255);

                drawText(canvasGraphics, creditLines[19], x0 + 8, y0 - 10 + 84 + 2);
                for (int i = 0; i < 3; ++i) {
                    drawText(canvasGraphics, creditLines[15] + (i + 1), x0 + 8, y0 - 10 + 114 + 30 * i + 2);
                }
            
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < counters[i]; ++j) {
                        drawSpriteScaled(canvasGraphics, spriteSheet, 92, x0 + 104 + j * 18, y0 - 10 + 87 + 30 * i);
                    }
                }
                final int x1 = getTextWidth(creditLines[28] + ":");

                drawText(canvasGraphics, creditLines[28] + ":", x0 + 8, y0 - 10 + 204 + 2);
                drawCounter(canvasGraphics, x0 + 8 + x1 + 8 + 10 + 3 * 2, y0 - 10 + 204, quantity, 1);
                String temp1 = quantity == 1 ? creditLines[26] : creditLines[27];
                // Labels longer than five characters are cut to four characters plus a dot, so a
                // six-letter word shows as five characters.
                if (temp1.length() > 5) {
                    temp1 = temp1.substring(0, 4) + ".";
                }
                drawText(canvasGraphics, temp1, x0 + 8 + x1 + 8 + 10 + 4 + 12, y0 - 10 + 204 + 2);

                ++animFrame;

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    setScreen(12); 
                }
                break;
            } 
            case 17: { 
                if (paused == true) {
                    for (int i = 0; i < 4; ++i) {
                        if (clipRect[i] == 0) {
                            movePlayer(i, bestScores[i]);
                        }
                    }
                } else {
                    movePlayer(0, heldKeys);
                }
                
                paintBoard();
                paintSprites();
                if (!(animFrame2[0] + animFrame2[1] + animFrame2[2] + animFrame2[3] < 4 * 32 && sceneTimer < 128)) {
                    setScreen(18); 
                }
                break;
            } 
            case 18: { 
                final int x0 = (canvasWidth - 208) / 2, y0 = ((gapY + 32) - (isLowRes ? 12 : 0));
                if (sceneTimer == 1) { 
                    drawScaledRect(x0, y0, 208, 220);
                    drawSpriteScaled(canvasGraphics, digitImages, 11, (canvasWidth - getImageWidth(digitImages, 11)) / 2 + 8, y0 - 10 + 21);
                    drawText(canvasGraphics, creditLines[19], x0 + 8, y0 - 10 + 84 + 2);

                    for (int i = 0; i < 3; ++i) {
                        drawText(canvasGraphics, creditLines[15] + (i + 1), x0 + 8, y0 - 10 + 114 + 30 * i + 2);
                    }

                    for (int i = 0; i < 4; ++i) {
                        for (int j = 0; j < counters[i]; ++j) {
                            drawSpriteScaled(canvasGraphics, spriteSheet, 92, x0 + 104 + j * 18, y0 - 10 + 87 + 30 * i);
                        }
                    }
                    int x1 = getTextWidth(creditLines[28] + ":");

                    drawText(canvasGraphics, creditLines[28] + ":", x0 + 8, y0 - 10 + 204 + 2); 
                    drawCounter(canvasGraphics, x0 + 8 + x1 + 8 + 10, y0 - 10 + 204, quantity, 1);

                    String temp2 = quantity == 1 ? creditLines[26] : creditLines[27];
                    if (temp2.length() > 5) {
                        temp2 = temp2.substring(0, 4) + ".";
                    }
                    drawText(canvasGraphics, temp2, x0 + 8 + x1 + 8 + 10 + 4 + 12, y0 - 10 + 204 + 2);

                } else { 
                    // only the row of heads is redrawn
                    canvasGraphics.setClip(0, (y0 + 50 - 10) * 120 / 240, getWidth(), (y0 - 10 + 80 + 2 - y0 - 50 + 10) * 120 / 240);
                    drawScaledRect(x0, y0, 208, 220);
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
                for (int i = 0; i < 4; ++i) {
                    if (activeSlot == i) {
                        drawSprite(canvasGraphics, spriteSheet, 12 + 15 * i + ((animFrame & 4) >> 2), x0 + 50 + i * 30, y0 - 10 + 50);
                    } else {
                        drawSprite(canvasGraphics, spriteSheet, 14 + 15 * i + ((animFrame & 4) >> 2), x0 + 50 + i * 30, y0 - 10 + 50);
                    }
                }
                ++animFrame;

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    // The match ends when the winner's counter equals quantity (1, 3 or 5).
                    // Otherwise the next round starts at state 12 with the counters kept.
                    if (counters[activeSlot] == quantity) { 
                      
                              setScreen(19); 
                
                        break;
                    }
                    setScreen(12); 
                }
                break;
            } 
            case 19: { 
                int x0 = (canvasWidth - 208) / 2,
                        y0 = ((gapY + 32) - (isLowRes ? 12 : 0));
                // The panel runs a 30-tick cycle. Phases 0, 1 and 16 repaint the whole panel. The
                // text shows in phases 0 to 15 and sprite 9 in phases 16 to 29. All other ticks
                // redraw only the strip behind the winner image.
                if (sceneTimer % 30 == 1 || sceneTimer % 30 == 0 || sceneTimer % 30 == 16) { 

                    drawScaledRect(x0, y0, 208, 220);
                    y0 += 4;

                    if (activeSlot == 0) { 
                        drawSpriteScaled(canvasGraphics, digitImages, 12, (canvasWidth - getImageWidth(digitImages, 12)) / 2, y0 - 10 + 24);

                        if (sceneTimer % 30 <= 15) {
                            drawText(canvasGraphics, creditLines[19], (canvasWidth - getTextWidth(creditLines[19])) / 2, y0 - 10 + 192);
                        }
                    } else {
                        drawSpriteScaled(canvasGraphics, digitImages, 4, (canvasWidth - getImageWidth(digitImages, 4)) / 2, y0 - 10 + 22);

                        if (sceneTimer % 30 <= 15) {
                            int x0_temp = getTextWidth(creditLines[15]) + 10; 
                            drawText(canvasGraphics, creditLines[15], (canvasWidth - x0_temp) / 2 - 2, y0 - 10 + 192 + 4);
                            drawCounter(canvasGraphics, (canvasWidth + x0_temp) / 2, y0 - 10 + 192 + 2, activeSlot, 1);
                        }
                    }
      
                    if (sceneTimer % 30 > 15) {
                        drawSpriteScaled(canvasGraphics, digitImages, 9, (canvasWidth - getImageWidth(digitImages, 9)) / 2, y0 - 10 + 192);
                    }
      
                } else {
                    // The strip starts at layout y0+48 and is 132 high, which becomes 66 rows
                    // after halving.
                    canvasGraphics.setClip(0, (y0 + 48) * 120 / 240, getWidth(), (y0 + 180 - y0 - 48) * 120 / 240);
                    drawScaledRect(x0, y0, 208, 220);
                    // The same 4 px shift as in the full-redraw branch keeps the winner image at
                    // one height on every tick.
                    y0 += 4;
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
                 
                // the winner shakes by a pixel each frame
                drawSpriteScaled(canvasGraphics, backgroundImages, 0, (canvasWidth - getImageWidth(backgroundImages, 0)) / 2 + random.nextInt() % 2, y0 - 10 + 60 + random.nextInt() % 2);

                ++animFrame;
       
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    setScreen(7); 
                    
                }
                break;
            } 
            case 20: { 
	                final int lastLevelW = getTextWidth(creditLines[44]) + 8;
	                final int prepareW = getTextWidth(creditLines[8]);
	                int totalW = lastLevelW + 20 + 8 + prepareW; 
	                // totalW is the label, 8, 20 and 8 px of spacing, and the second text, so all
	                // three are centred together. The counter shows difficulty+1, so levels count
	                // from 1.
	                final int textY = (displayHeight - topOffset - 30) / 2;
	
	                canvasGraphics.setColor(0);
	                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight );
	
	                drawText(canvasGraphics, creditLines[44], (canvasWidth - totalW) / 2, textY + 2);
	                drawCounter(canvasGraphics, (canvasWidth - totalW) / 2 + 20 + lastLevelW, textY, difficulty
	                        + 1, 2);
	                drawText(canvasGraphics, creditLines[8], (canvasWidth - totalW) / 2 + 20 + 8 + lastLevelW, textY + 2);
	                updateFrame();

	                System.gc();
	                stopPlayers(2);
	                sendCommand(2, 10);
	                // The 2.4 s wait is timed from before resetLevel, so the reset runs inside it.
	                // A reset that takes longer adds no further wait.
	                lastTickTime = System.currentTimeMillis();
	
	                resetLevel(); 
	
	                while (System.currentTimeMillis() < lastTickTime + 2400) {
	                    Thread.sleep(100);
	                }
               
                    setScreen(21);
                // no break: the first tick of play runs at once
            }
            case 21: { 
                if (isPaused == 100) {
                    return;
                }
                checkSongEnded();
                movePlayer(0, heldKeys);
                
                moveSprites();
                eatPellets();
               
                // An item drops under player 0 only while bonus is 0 and the base cell is empty.
                if (itemState[0] != 0 && bonus == 0 && baseTiles[cellY[0] * 13 + cellX[0]] == 0) {
                   
                        boardTiles[cellY[0] * 13 + cellX[0]] = 64 + itemState[0];
                        baseTiles[cellY[0] * 13 + cellX[0]] = 64 + itemState[0];
               
                }
                
                // The cursor cell gets tile 2 only when its base cell is empty.
                if (baseTiles[cursorRow * 13 + cursorCol] == 0) {
                    boardTiles[cursorRow * 13 + cursorCol] = 2;
                    baseTiles[cursorRow * 13 + cursorCol] = 2;
                }
                paintBoard(); 
                drawScene();
                
                if (blinkPhase > 0) {
                    --blinkPhase;
                }
                // Once the timer goes below zero, the death sequence in state 28 runs.
                if (--hitCount < 0) { 
                    setScreen(28); 
                }
                if ((keyState & 0x400000) != 0 || musicPlaying) { 
                    
                        setScreen(22); 
  
                }
                if (done) { 
                    resetCheatOne();
                    blinkToggle = !blinkToggle;
                }

                if (done2) { 
                    resetCheatTwo();
                    setScreen(23); 
                }

                if (done3) { 
                    resetCheatThree();
                    // Setting 29 makes the increment in state 23 reach 30, which opens the ending
                    // screen instead of another level.
                    difficulty = 30 - 1;
                    setScreen(23); 
                }

                break;
            }
            case 22: { 
                // Example: clipLimit 16 gives (74+16)*10/9 = 100.
                final int aboutY = (74 + clipLimit) * 10 / 9;
                
                String[] items = {creditLines[9], creditLines[21]};
     
                drawScaledRect((canvasWidth - 222) / 2, aboutY, 222, 128);
         
                for (int i = 0; i < items.length; ++i) {
                	drawText(canvasGraphics, items[i], (canvasWidth - getTextWidth(items[i])) / 2, aboutY + 40 + 40 * i);
                }
                
                drawCursor(canvasGraphics, (canvasWidth - getTextWidth(items[animFrame])) / 2 - 30, aboutY + 40 + 40 * animFrame);

                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --animFrame;
                        if (animFrame < 0) {
                            animFrame = 1;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++animFrame;
                        if (animFrame > 1) {
                            animFrame = 0;
                        }
                    }
                    sendCommand(2, 4);
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) { 
                    pauseFor(1000);
                    if (animFrame == 0) {
                        restart(); 
                    } else {
                        
                        // refreshCursor runs only when gameState2 is 21 and score is above hudX.
                        if (gameState2 == 21 && score > hudX) {
                            refreshCursor();
                           
                        }
                       
                        setScreen(3); 
                        sceneTimer = 0;
                    }

                }

                break;
            } 
            case 23: { 
                    if (sceneTimer == 1) {
                        drawSpriteScaled(canvasGraphics, digitImages, 13, (canvasWidth - getImageWidth(digitImages, 13)) / 2, 80 + 20 + clipLimit);
                    }
                    ++animFrame;
                    if (currentMenu != 0 && animFrame > 5 * 20 || animFrame > 64) {
                        ++difficulty;
                        bonus = 0;
                        // This is the time bonus. Example: hitCount 713 gives 713/14 = 50, so 500
                        // points; the remainder is dropped.
                        score += hitCount / 14 * 10;
                        if (difficulty == 30) {
                            setScreen(24);
                            sendCommand(2, 1);

                            // The old reference is dropped and gc runs before the winner's image
                            // takes its place, so both are not held at once.
                            backgroundImages[0] = null;
                            System.gc();
                            backgroundImages[0] = spriteSheet[146 + activeSlot];


                        } else {

                            // The finished board becomes the base of the next level. Progress goes
                            // to slots 4 to 8 so state 32 can resume it. Slot 6 holds difficulty,
                            // and state 3 treats 30 there as a finished game.
                            System.arraycopy(boardTiles, 0, baseTiles, 0, 143);


                            openStore();
                            saveInt(4, blastRange[0]);
                            saveInt(5, bombCountMax[0]);
                            saveInt(6, difficulty);
                            saveInt(7, abilityFlags[0]);
                            saveInt(8, bonusCount);
                            closeStore();

                            setScreen(20); 
                        }
                    }

                break;
            } 
            case 24: { 
                if (sceneTimer == 1) {
                    // The whole screen is painted on the first tick. After that only the top 61
                    // rows are refilled under the moving sprites.
                    fillRectColor(canvasGraphics, 0, 0, screenWidth, canvasHeight);
                    canvasGraphics.setColor(255, 255, 255);
                    final int y0 = 150 + gapY;
                    final int w0 = getImageWidth(digitImages, 5) + 90;
                    drawSpriteScaled(canvasGraphics, digitImages, 5, (canvasWidth - w0) / 2, y0);
                    drawCounter(canvasGraphics, (canvasWidth - w0) / 2 + w0, y0, hudX, 7);
                    drawSpriteScaled(canvasGraphics, digitImages, 7, (canvasWidth - w0) / 2, y0 + 30);
                    drawCounter(canvasGraphics, (canvasWidth - w0) / 2 + w0, y0 + 30, score, 7);
                } else {
                    fillRectColor(canvasGraphics, 0, 0, screenWidth, 61);
                }
   
                drawSpriteScaled(canvasGraphics, backgroundImages, 0, (canvasWidth - getImageWidth(backgroundImages, 0)) / 2, 10 + gapY / 2);
 
                // This is a 16-step triangle wave from -4 to 4 px. animFrame 20 gives index 20 &
                // 15 = 4, so -4.
                final int[] level = {0, -1, -2, -3, -4, -3, -2, -1,
                    0, 1, 2, 3, 4, 3, 2, 1};
                drawSpriteScaled(canvasGraphics, digitImages, 3, (canvasWidth - getImageWidth(digitImages, 3)) / 2, 84 + level[animFrame & 15] + gapY / 2);
 
                ++animFrame;
 
                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    if (score > hudX) {
                        refreshCursor();
                    }
    
                    setScreen(3); 
                
                }
                break;
            } 
            case 28: { 
                movePlayer(0, heldKeys);
                moveSprites();
                paintBoard();
                drawScene();
                ++animFrame;
                // The death animation plays for 32 ticks, then one bonusCount is spent. Below 0
                // the game is over, and slot 6 is cleared so nothing can be resumed.
                if (animFrame == 4 * 8) { 
                    --bonusCount;
                    // abilityFlags[0] is cleared on every death.
                    abilityFlags[0] = 0;
                    if (bonusCount < 0) {
                        openStore();
                        saveInt(6, 0);
                        closeStore();
                        setScreen(29); 

                    } else {
                        setScreen(20);  
                    }
                }
                Thread.sleep(50);
                if (musicPlaying) {

                        setScreen(22); 

                }
                break;
            }
            case 29: { 
                if (score > hudX) {
                    refreshCursor();
                }
    
                setScreen(30); 
                
                break;
            }
            case 30: { 
                String [] items = {creditLines[9], creditLines[21]};

                if (sceneTimer == 1) {
                    fillRectColor(canvasGraphics, 0, 0, screenWidth, canvasHeight);
                    drawSpriteScaled(canvasGraphics, digitImages, 4, (canvasWidth - getImageWidth(digitImages, 4)) / 2, 30 + gapY);
                    drawSpriteScaled(canvasGraphics, digitImages, 5, (canvasWidth - getImageWidth(digitImages, 5)) / 2, 90 + gapY);

                    drawCounter(canvasGraphics, (canvasWidth + 70) / 2, 120 + gapY, score, 7);

                    for (int i = 0; i < items.length; ++i) {
                        drawText(canvasGraphics, items[i], (canvasWidth - getTextWidth(items[i])) / 2, 174 + gapY + 30 * i);
                    }
                }
                drawCursor(canvasGraphics, (canvasWidth - getTextWidth(items[animFrame])) / 2 - 30, 174 + gapY + 30 * animFrame);
                canvasGraphics.setColor(255, 255, 255);
                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
    
                    // There are only two entries, so any direction key toggles.
                    animFrame = animFrame == 0 ? 1 : 0;
                    sendCommand(2, 4);
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    pauseFor(1000);
                    if (animFrame == 0) {
                        // Retry keeps difficulty, blastRange[0] and bombCountMax[0], so play
                        // restarts at the current level.
                        bonusCount = 2;
                        score = 0;
  
                        abilityFlags[0] = 0;
                        speed[0] = 6;
    
                        setScreen(20); 
   
                    } else {
                        if (score > hudX) {
                            refreshCursor();
    
                        }
                    
                        setScreen(3); 
                    }

                }

                Thread.sleep(100);
                break;
            } 
            case 32: { 
                paintSplash(canvasGraphics);

                if ((keyState & 4) != 0
                        || (keyState & 0x20000) != 0
                        || (keyState & 0x100) != 0
                        || (keyState & 0x80000) != 0) {
                    if ((keyState & 4) != 0
                            || (keyState & 0x20000) != 0) {
                        --animFrame;
                        if (animFrame < 0) {
                            animFrame = 1;
                        }
                        // "continue" is skipped when there is no level to resume
                        if (animFrame == 1 && (bossTimer == 0 || bossTimer == 30)) {
                            --animFrame;
                        }
                    }
                    if ((keyState & 0x100) != 0
                            || (keyState & 0x80000) != 0) {
                        ++animFrame;
                        if (animFrame > 1) {
                            animFrame = 0;
                        }
                        if (animFrame == 1 && (bossTimer == 0 || bossTimer == 30)) {
                            ++animFrame;
                        }
                    }
                    sendCommand(2, 4);
                }

                if ((keyState & 0x20) != 0
                        || (keyState & 0x100000) != 0
                        || (keyState & 0x200000) != 0) {
                    // Entry 0 discards the saved level. Entry 1 reloads slots 4 to 8 as state 23
                    // wrote them.
                    if (animFrame == 0 || animFrame == 1) { 
                        paused = false;
                        if (animFrame == 0) { 
                            bonusCount = 2;
                            openStore();
                            saveInt(6, 0);
                            closeStore();
                        }

                        if (animFrame == 1) {
                            openStore();
                            blastRange[0] = loadInt(4);
                            bombCountMax[0] = loadInt(5);
                            difficulty = loadInt(6);
                            abilityFlags[0] = loadInt(7);
                            bonusCount = loadInt(8);
                            closeStore();
                        }
                        setScreen(20); 

                    }
                    if (animFrame == 2) {
                        paused = false;
                        setClipRect(0, 2, 2, 2);
                        setScreen(7); 
                    }

                }

                if ((keyState & 0x400000) != 0) { 
                    setScreen(3); 
                }
                break;
            }
            case 98: {   
                drawTitle();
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
                // tick 1 only when currentMenu is non-zero.
                if (++animFrame >= 18) {
                    exitApp();
                    break;
                }
                
                if (animFrame == 1 && currentMenu != 0) {
                	playMusic(16, false);
                }
                
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                
                // The bottom third fades from white to (150, 150, 180). The +1 covers the row lost
                // to integer division: for height 208, 138+69 = 207.
                fillGradientRect(canvasGraphics, 0, screenHeight * 2 / 3, screenWidth, screenHeight / 3 + 1,
                        255, 255, 255, 
                        150, 150, 180, screenHeight / 3);
                
                final int X = (screenWidth - 52) / 2;
                final int Y = (screenHeight - 118) / 2;

                final int[] sequence = new int[]{0, 1, 2, 1}; 
                // These are (dx, dy) pairs, one per step, with step = animFrame % 4. Example:
                // animFrame 6 gives step 2, image backgroundImages[3], drawn at (X-25, Y+34).
                final int[] translations = new int[]{
                    -14, 11, -19, 19, -25, 34, -19, 19
                };
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so X and Y are the top-left corner of
                // the 52 by 118 area centred above.
                canvasGraphics.drawImage(backgroundImages[1 + sequence[animFrame % sequence.length]], 
                        X + translations[2 * (animFrame % sequence.length)], 
                        Y + translations[2 * (animFrame % sequence.length) + 1], 20);
                
                canvasGraphics.drawImage(backgroundImages[0], X, Y, 20);
                
                Thread.sleep(140);
                break;
            }
            default:
                break;
        } 
        // This is the single flush per tick. State 11 returns early on a menu move without
        // flushing. State 14 returns while paused, and when a round ends after flushing itself.
        // State 21 returns only while paused.
        updateFrame();
    }  
}
