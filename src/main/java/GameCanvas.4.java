import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Game screen holding the board, up to five enemies, four heroes and the HUD. The board is 13
 * columns by 11 rows (143 cells) of 18-pixel tiles. Tile values below 128 can be walked on, and
 * 256 marks a brick.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, CommandListener {
    static int stage = 0;
    static boolean paused;
    static int[] bestScores;
    static boolean drawingBusy = false;
    static int lastKey = -1;
    /**
     * This is evaluated once, when the class loads and stage is still 0, so later changes to stage
     * do not change it.
     */
    static final boolean compactMode = stage == 16;
    static int drawMode = 0;
    public static int ghostCount;
    public static int itemCount;
    public static int fontSize;
    static int timerCount;
    static int animTick2;
    static int screenWidth;
    static int screenHeight;
    static int boardTop;
    static int clipLimit;
    static int mapOffsetX;
    static int mapOffsetY;
    static boolean blinkToggle;
    public Graphics canvasGraphics;
    public Image[] spriteSheet;
    public Image[] digitImages;
    public Vector eventQueue;
    public int cameraX;
    public int gameState;
    public int hitCount;
    public int score;
    public int blinkPhase;
    public int[] cellX;
    public int[] cellY;
    public int[] itemState;
    public int difficulty;
    public int heroState;
    public int[] enemyPixelX;
    public int[] enemyPixelY;
    public int[] enemyType;
    public int[] directions;
    public int[] enemyDir;
    public int[] enemyStepCounts;
    public int frameTick;
    final int[] initialMap;
    public int[] boardTiles;
    public int[] baseTiles;
    public int[] speedLevels;
    public int[] blastRange;
    public int[] bombCountMax;
    public int[] bombsPlaced;
    public int[] posX;
    public int[] posY;
    public int[] facing;
    public int[] animFrame2;
    public boolean[] alive;
    public int[] counters;
    public int[] speed;
    public int[] cooldowns;
    public int[] cooldownFrames;

    /**
     * Advances the five enemy slots by one frame. Type 0 is an empty slot and type 9 a dying
     * enemy. The other types move 6 pixels per step, so three steps cross a tile. enemyDir counts
     * down the frames before the next step and is reloaded from iWait by type, e.g. type 1 waits 9
     * frames and type 6 waits 4.
     */
    public final void moveSprites() throws Exception {
        int iCtr;
        // Holds candidate directions; seven entries fit the weighted list that types 4 and 7
        // build.
        int[] iAux = new int[7];
        // Directions are 0 up, 1 right, 2 down, 3 left. iY is negated when applied, so 0 moves
        // towards row 0. XOR 2 gives the opposite direction, and XOR 1 and XOR 3 give the two
        // sideways ones (from 0: 1 and 3; from 1: 0 and 2).
        int[] iX = {0, 1, 0, -1};
        int[] iY = {1, 0, -1, 0};
        int[] iWait = {9, 8, 7, 6, 8, 4, 3, 5};

        for (iCtr = 0; iCtr < 5; iCtr++) {
            if (enemyType[iCtr] == 0) {
                continue;
            }
            if (enemyType[iCtr] == 9) {
                // Dying enemies only count down. eatPellets sets 7, so the slot frees on the
                // seventh frame.
                enemyDir[iCtr]--;
                if (enemyDir[iCtr] == 0) {
                    enemyType[iCtr] = 0;
                }
                continue;
            }
            enemyDir[iCtr]--;
            if (enemyDir[iCtr] >= 0) {
                continue;
            }

            // Between two tiles: keep walking in the current direction
            if (enemyPixelX[iCtr] / 18 * 18 != enemyPixelX[iCtr] || enemyPixelY[iCtr] / 18 * 18 != enemyPixelY[iCtr]) {
                enemyPixelX[iCtr] = iX[directions[iCtr]] * 6 + enemyPixelX[iCtr];
                enemyPixelY[iCtr] = iY[directions[iCtr]] * -6 + enemyPixelY[iCtr];
                enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                continue;
            }

            switch (enemyType[iCtr]) {
                case 1:
                case 3:
                    // Types 1 and 3 turn only at tile centres. When the next tile is blocked, the
                    // first four blocked encounters reverse. From the fifth on, a random free
                    // sideways direction is tried, and the counter resets only when one is taken.
                    if (baseTiles[(-1 * iY[directions[iCtr]] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr]] + enemyPixelX[iCtr] / 18)] >= 128 && (baseTiles[(-1 * iY[directions[iCtr]] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr]] + enemyPixelX[iCtr] / 18)] != 256 || (enemyType[iCtr] != 4 && enemyType[iCtr] != 6 && enemyType[iCtr] != 7))) {
                        enemyStepCounts[iCtr]++;
                        if (enemyStepCounts[iCtr] > 4) {
                            int iA = 0;
                            if (baseTiles[(-1 * iY[directions[iCtr] ^ 1] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 1] + enemyPixelX[iCtr] / 18)] < 128 || (baseTiles[(-1 * iY[directions[iCtr] ^ 1] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 1] + enemyPixelX[iCtr] / 18)] == 256 && (enemyType[iCtr] == 4 || enemyType[iCtr] == 6 || enemyType[iCtr] == 7))) {
                                iA++;
                                iAux[0] = directions[iCtr] ^ 1;
                            }
                            if (baseTiles[(-1 * iY[directions[iCtr] ^ 3] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 3] + enemyPixelX[iCtr] / 18)] < 128 || (baseTiles[(-1 * iY[directions[iCtr] ^ 3] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 3] + enemyPixelX[iCtr] / 18)] == 256 && (enemyType[iCtr] == 4 || enemyType[iCtr] == 6 || enemyType[iCtr] == 7))) {
                                iA++;
                                iAux[iA - 1] = directions[iCtr] ^ 3;
                            }
                            if (iA > 0) {
                                directions[iCtr] = iAux[randomBelow(iA)];
                                enemyStepCounts[iCtr] = 0;
                            } else {
                                directions[iCtr] = directions[iCtr] ^ 2;
                            }
                        } else {
                            directions[iCtr] = directions[iCtr] ^ 2;
                        }

                        // Type 3 may pause 15 frames after a wall. Type 1 keeps its negative wait
                        // and acts again next frame.
                        if (enemyType[iCtr] == 3) {
                            if (randomBelow(100) < 5) {
                                enemyDir[iCtr] = 15;
                                continue;
                            }
                            enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                        }
                        continue;
                    }
                    enemyPixelX[iCtr] = iX[directions[iCtr]] * 6 + enemyPixelX[iCtr];
                    enemyPixelY[iCtr] = iY[directions[iCtr]] * -6 + enemyPixelY[iCtr];
                    enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                    continue;
                case 2:
                    break;
                case 7: {
                    int iTo;
                    if ((iTo = chooseDirection(iCtr)) >= 0) {
                        directions[iCtr] = iTo;
                        enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                        continue;
                    }
                }
                // falls through when the player is not in sight
                case 4: {
                    int iX2 = enemyPixelX[iCtr] / 18;
                    int iY2 = enemyPixelY[iCtr] / 18;
                    // Types 4 and 7 keep going until the next tile is blocked; a brick blocks them
                    // as well.
                    if (baseTiles[(-1 * iY[directions[iCtr]] + iY2) * 13 + (iX[directions[iCtr]] + iX2)] >= 128 && (baseTiles[(-1 * iY[directions[iCtr]] + iY2) * 13 + (iX[directions[iCtr]] + iX2)] != 256 || enemyType[iCtr] != 6)) {
                        // Free directions other than the current one are entered twice to weight them
                        int iA = 0;
                        if (baseTiles[(iY2 - 1) * 13 + iX2] < 128) {
                            iA++;
                            iAux[0] = 0;
                            if (directions[iCtr] != 0) {
                                iA++;
                                iAux[iA - 1] = 0;
                            }
                        }
                        if (baseTiles[iY2 * 13 + iX2 + 1] < 128) {
                            iA++;
                            iAux[iA - 1] = 1;
                            if (directions[iCtr] != 1) {
                                iA++;
                                iAux[iA - 1] = 1;
                            }
                        }
                        if (baseTiles[(iY2 + 1) * 13 + iX2] < 128) {
                            iA++;
                            iAux[iA - 1] = 2;
                            if (directions[iCtr] != 2) {
                                iA++;
                                iAux[iA - 1] = 2;
                            }
                        }
                        if (baseTiles[iY2 * 13 + iX2 - 1] < 128) {
                            iA++;
                            iAux[iA - 1] = 3;
                            if (directions[iCtr] != 3) {
                                iA++;
                                iAux[iA - 1] = 3;
                            }
                        }
                        directions[iCtr] = iAux[randomBelow(iA)];
                        // After turning, a 15-frame pause happens about 5 times in 100.
                        if (randomBelow(100) < 5) {
                            enemyDir[iCtr] = 15;
                            continue;
                        }
                        enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                        continue;
                    }
                    enemyPixelX[iCtr] = iX[directions[iCtr]] * 6 + enemyPixelX[iCtr];
                    enemyPixelY[iCtr] = iY[directions[iCtr]] * -6 + enemyPixelY[iCtr];
                    enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                    continue;
                }
                case 6: {
                    int iTo;
                    if ((iTo = chooseDirection(iCtr)) >= 0) {
                        directions[iCtr] = iTo;
                        enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                        continue;
                    }
                }
                // falls through when the player is not in sight
                case 5: {
                    int iX3 = enemyPixelX[iCtr] / 18;
                    int iY3 = enemyPixelY[iCtr] / 18;
                    int iA = 0;
                    // Types 5 and 6 count bricks as free and never reverse. They pick at random
                    // among the other free directions at every tile centre and step at once. With
                    // none free they stay put and retry next frame, since enemyDir is left
                    // negative.
                    if (directions[iCtr] != 2 && (baseTiles[(iY3 - 1) * 13 + iX3] < 128 || baseTiles[(iY3 - 1) * 13 + iX3] == 256)) {
                        iA++;
                        iAux[0] = 0;
                    }
                    if (directions[iCtr] != 3 && (baseTiles[iY3 * 13 + iX3 + 1] < 128 || baseTiles[iY3 * 13 + iX3 + 1] == 256)) {
                        iA++;
                        iAux[iA - 1] = 1;
                    }
                    if (directions[iCtr] != 0 && (baseTiles[(iY3 + 1) * 13 + iX3] < 128 || baseTiles[(iY3 + 1) * 13 + iX3] == 256)) {
                        iA++;
                        iAux[iA - 1] = 2;
                    }
                    if (directions[iCtr] != 1 && (baseTiles[iY3 * 13 + iX3 - 1] < 128 || baseTiles[iY3 * 13 + iX3 - 1] == 256)) {
                        iA++;
                        iAux[iA - 1] = 3;
                    }
                    if (iA > 0) {
                        directions[iCtr] = iAux[randomBelow(iA)];
                        enemyPixelX[iCtr] = iX[directions[iCtr]] * 6 + enemyPixelX[iCtr];
                        enemyPixelY[iCtr] = iY[directions[iCtr]] * -6 + enemyPixelY[iCtr];
                        enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                    }
                    continue;
                }
                case 8: {
                    int iTo;
                    // Type 8 turns towards player 0 and takes the step at once. Otherwise it falls
                    // to the straight walk below, where bricks do not block it.
                    if ((iTo = chooseDirection(iCtr)) >= 0) {
                        directions[iCtr] = iTo;
                        enemyPixelX[iCtr] = iX[directions[iCtr]] * 6 + enemyPixelX[iCtr];
                        enemyPixelY[iCtr] = iY[directions[iCtr]] * -6 + enemyPixelY[iCtr];
                        enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                        continue;
                    }
                    break;
                }
                default:
                    continue;
            }

            // Types 2 and 8: go straight, turn back or sideways when blocked
            if (baseTiles[(-1 * iY[directions[iCtr]] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr]] + enemyPixelX[iCtr] / 18)] >= 128 && (baseTiles[(-1 * iY[directions[iCtr]] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr]] + enemyPixelX[iCtr] / 18)] != 256 || enemyType[iCtr] != 8)) {
                // Forward is blocked. If the tile behind is free, the enemy reverses. If behind is
                // blocked too, it takes a random free sideways direction. With none free, the
                // direction is kept and enemyDir stays negative, so the check repeats next frame.
                if (baseTiles[(-1 * iY[directions[iCtr] ^ 2] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 2] + enemyPixelX[iCtr] / 18)] >= 128 && (baseTiles[(-1 * iY[directions[iCtr] ^ 2] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 2] + enemyPixelX[iCtr] / 18)] != 256 || enemyType[iCtr] != 8)) {
                    int iA = 0;
                    if (baseTiles[(-1 * iY[directions[iCtr] ^ 1] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 1] + enemyPixelX[iCtr] / 18)] < 128 || (baseTiles[(-1 * iY[directions[iCtr] ^ 1] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 1] + enemyPixelX[iCtr] / 18)] == 256 && enemyType[iCtr] == 8)) {
                        iA++;
                        iAux[0] = directions[iCtr] ^ 1;
                    }
                    if (baseTiles[(-1 * iY[directions[iCtr] ^ 3] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 3] + enemyPixelX[iCtr] / 18)] < 128 || (baseTiles[(-1 * iY[directions[iCtr] ^ 3] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 3] + enemyPixelX[iCtr] / 18)] == 256 && enemyType[iCtr] == 8)) {
                        iAux[iA++] = directions[iCtr] ^ 3;
                    }
                    if (iA > 0) {
                        directions[iCtr] = iAux[randomBelow(iA)];
                        enemyStepCounts[iCtr] = 0;
                    }
                } else {
                    directions[iCtr] = directions[iCtr] ^ 2;
                    enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                    enemyStepCounts[iCtr] = 0;
                }
            } else if (enemyStepCounts[iCtr] > 3) {
                int iA = 0;
                if (baseTiles[(-1 * iY[directions[iCtr] ^ 1] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 1] + enemyPixelX[iCtr] / 18)] < 128 || (baseTiles[(-1 * iY[directions[iCtr] ^ 1] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 1] + enemyPixelX[iCtr] / 18)] == 256 && enemyType[iCtr] == 8)) {
                    iA++;
                    iAux[0] = directions[iCtr] ^ 1;
                }
                if (baseTiles[(-1 * iY[directions[iCtr] ^ 3] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 3] + enemyPixelX[iCtr] / 18)] < 128 || (baseTiles[(-1 * iY[directions[iCtr] ^ 3] + enemyPixelY[iCtr] / 18) * 13 + (iX[directions[iCtr] ^ 3] + enemyPixelX[iCtr] / 18)] == 256 && enemyType[iCtr] == 8)) {
                    iA++;
                    iAux[iA - 1] = directions[iCtr] ^ 3;
                }
                if (iA > 0) {
                    directions[iCtr] = iAux[randomBelow(iA)];
                    enemyStepCounts[iCtr] = 0;
                } else {
                    enemyPixelX[iCtr] = iX[directions[iCtr]] * 6 + enemyPixelX[iCtr];
                    enemyPixelY[iCtr] = iY[directions[iCtr]] * -6 + enemyPixelY[iCtr];
                    enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                    enemyStepCounts[iCtr]++;
                }
            } else {
                enemyPixelX[iCtr] = iX[directions[iCtr]] * 6 + enemyPixelX[iCtr];
                enemyPixelY[iCtr] = iY[directions[iCtr]] * -6 + enemyPixelY[iCtr];
                enemyDir[iCtr] = iWait[enemyType[iCtr] - 1];
                enemyStepCounts[iCtr]++;
            }
        }
        frameTick++;
    }

    // Direction towards player 0 when it is in line and less than three tiles away and the next tile is free, else -1
    private final int chooseDirection(int iCtr) {
        int iX = (posX[0] + 9) / 18;
        int iY = (posY[0] + 9) / 18;
        int iX2 = (enemyPixelX[iCtr] + 9) / 18;
        int iY2 = (enemyPixelY[iCtr] + 9) / 18;
        if (iX == iX2 && Math.abs(iY - iY2) < 3) {
            // When both stand on the same cell, the down direction is tried.
            if (posY[0] < enemyPixelY[iCtr]) {
                if (baseTiles[(iY2 - 1) * 13 + iX2] < 128) {
                    return 0;
                }
            } else if (baseTiles[(iY2 + 1) * 13 + iX2] < 128) {
                return 2;
            }
        }

        if (iY == iY2 && Math.abs(iX - iX2) < 3) {
            if (posX[0] < enemyPixelX[iCtr]) {
                if (baseTiles[iY2 * 13 + iX2 - 1] < 128) {
                    return 3;
                }
            } else if (baseTiles[iY2 * 13 + iX2 + 1] < 128) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Checks each live enemy against player 0 and against explosions. A touch while blinkPhase is
     * 0 returns at once, leaving later enemies unchecked this frame. With blinkToggle set the
     * touch changes no screen, but the check still stops.
     */
    public final void eatPellets() throws Exception {
        int iC = 0;
        int iB = 0;
        for (int iA = 0; iA < 5; ++iA) {
            if (enemyType[iA] == 0 || enemyType[iA] == 9) {
                // iC counts empty and dying slots. When all five are, standing on tile value 2
                // switches to screen 23.
                ++iC;
                continue;
            }
            int iA1 = posX[0];
            int iB1 = posY[0];
            int iC1 = enemyPixelX[iA];
            int iD1 = enemyPixelY[iA];
            // A touch means the centres are less than one tile (18 pixels) apart on both axes.
            if (blinkPhase == 0 && Math.abs(iA1 + 9 - (iC1 + 9)) < 18 && Math.abs(iB1 + 9 - (iD1 + 9)) < 18) {
                if (blinkToggle) {
                    return;
                } else {
                    setScreen(28);
                    return;
                }
            }
            // Enemy stands in an explosion: it dies and scores, doubled for each further kill
            if ((baseTiles[((iD1 + 9) / 18) * 13 + (iC1 + 9) / 18] & 32) != 0 || (baseTiles[(iD1 + 9) / 18 * 13 + (iC1 + 9) / 18] > 256 && baseTiles[(iD1 + 9) / 18 * 13 + (iC1 + 9) / 18] < 512)) {
                int[] iArr = new int[]{100, 100, 100, 200, 200, 200, 300, 300, 400, 400, 500, 500, 700, 700, 900, 200, 300, 400, 500, 500, 600, 600, 800, 800, 1000, 1000, 1000, 1500, 1500, 2000};
                // iB doubles the award for each kill in this call; at difficulty 3 kills score
                // 200, 400, 800. difficulty must stay within 0..29, the table length.
                score += iArr[difficulty] << iB;
                ++iB;
                int iA2 = iA;
                enemyType[iA2] = 9;
                enemyDir[iA2] = 7;
            }
        }

        if (iC == 5) {
            boolean z = baseTiles[(posY[0] + 9) / 18 * 13 + (posX[0] + 9) / 18] == 2;
            if (z) {
                setScreen(23);
            }
        }
    }

    /**
     * Builds a new board: copies initialMap, adds 38 random bricks, hides items under bricks,
     * places the four heroes and resets their stats.
     */
    public final void initLevel() throws Exception {
        int iA;
        int iX;
        int iY;
        for (iA = 0; iA < 143; ++iA) {
            boardTiles[iA] = 0;
            baseTiles[iA] = 0;
        }
        System.arraycopy(initialMap, 0, boardTiles, 0, 143);
        // Scatter 38 bricks over empty inner cells
        for (iA = 0; iA < 38; ++iA) {
            // Retries until an empty cell is hit, so the map must leave at least 38 empty inner
            // cells or this never ends.
            do {
                iX = randomBelow(11) + 1;
                iY = randomBelow(9) + 1;
            } while (boardTiles[iY * 13 + iX] != 0);
            boardTiles[iY * 13 + iX] = 256;
        }
        // This copy is replaced by the brick index list below and restored at the end.
        System.arraycopy(boardTiles, 0, baseTiles, 0, 143);
        // There is one row per heroState, so heroState must be 0..5. Every entry is non-zero,
        // which the item count further down relies on.
        int[][] iItemStates = new int[][]{{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 7, 8, 12, 12}, {1, 1, 1, 1, 2, 2, 2, 2, 11, 11, 11, 11, 12, 12, 12, 12}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 11, 11, 7, 8}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 7, 8, 12, 12}, {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 12, 12, 12, 12}, {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 11, 7, 8, 12}};
        // baseTiles temporarily holds the cell indices of all bricks
        int iBricks = 0;
        for (int iB = 0; iB < 143; iB++) {
            if (boardTiles[iB] == 256) {
                baseTiles[iBricks++] = iB;
            }
        }
        for (int iC = 0; iC < 16; ++iC) {
            cellX[iC] = 0;
            cellY[iC] = 0;
        }

        iA = 0;
        nextItem:
        while (iA < 16) {
            int iD = baseTiles[randomBelow(iBricks - 1)];
            // Each item needs a distinct brick cell; a repeat draws again.
            for (int iB = 0; iB < iA; iB++) {
                if (cellX[iB] == iD % 13 && cellY[iB] == iD / 13) {
                    continue nextItem;
                }
            }

            cellX[iA] = iD % 13;
            cellY[iA] = iD / 13;
            itemState[iA] = iItemStates[heroState][iA];
            iA++;
        }

        iA = 0;
        while (iA < 16) {
            int iD = baseTiles[randomBelow(iBricks - 1)];
            for (int iB = 0; iB <= iA; iB++) {
                if (cellX[iB] != iD % 13 && cellY[iB] != iD / 13) {
                    cellX[iA] = iD % 13;
                    cellY[iA] = iD / 13;
                    itemState[iA] = iItemStates[heroState][iA];
                    iA++;
                    iB = iA;
                }
            }
        }

        // The loop below zeroes randomly chosen items until exactly cameraX keep a state. That
        // count holds because all 16 start non-zero.
        cameraX = randomBelow(4 - 1) + 10;
        for (iA = 16; iA > cameraX; ) {
            int iD = randomBelow(16);
            if (itemState[iD] != 0) {
                itemState[iD] = 0;
                iA--;
            }
        }

        // 第一个玩家位置：左上角
        posX[0] = 0 + 18;
        posY[0] = 0 + 18;

        // 第二个玩家位置：右上角
        posX[1] = 198;
        // 198 is 11 × 18 and 162 is 9 × 18, so each hero starts on the inner cell of a corner.
        posY[1] = 0 + 18;

        // 第三个玩家位置：左下角
        posX[2] = 0 + 18;
        posY[2] = 162;

        // 第四个玩家位置：右下角
        posX[3] = 198;
        posY[3] = 162;
        facing[0] = 2;
        cooldowns[0] = 0;
        cooldownFrames[0] = 0;
        animFrame2[0] = 0;
        bombsPlaced[0] = 0;
        blastRange[0] = 1;
        bombCountMax[0] = 1;
        speed[0] = 6;
        alive[0] = true;

        // Players 1 to 3 take range, bomb count and speed from speedLevels 0..6. Other values keep
        // the defaults set just above.
        for (iA = 1; iA < 4; ++iA) {
            facing[iA] = 2;
            cooldowns[iA] = 0;
            cooldownFrames[iA] = 0;
            animFrame2[iA] = 0;
            bombsPlaced[iA] = 0;
            blastRange[iA] = 1;
            bombCountMax[iA] = 1;
            speed[iA] = 6;
            switch (speedLevels[iA - 1]) {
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

        // Shown on the HUD divided by 14, so 4200 starts at 300.
        hitCount = 4200;
        blinkPhase = 0;
        eventQueue.removeAllElements();
        // Restores baseTiles after its use as the brick index list.
        System.arraycopy(boardTiles, 0, baseTiles, 0, 143);
        loadBackground(heroState);
    }

    /**
     * Draws the four heroes, then the HUD. Each hero owns 15 sprites. Sprites are drawn 9 pixels
     * above their cell, overlapping the row above.
     */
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
            if (alive[iA]) {
                // In gameState 17 the hero alternates two frames every 8 ticks, from bit 3 of
                // animFrame2.
                if (gameState == 17) {
                    iB = 12;
                    iB += 15 * iA + ((animFrame2[iA] & 8) >> 3);
                    drawSpriteScaled(canvasGraphics, spriteSheet, iB, posX[iA] - 18 + mapOffsetX, posY[iA] - 18 + mapOffsetY - 9);
                    animFrame2[iA]++;
                } else if ((cooldownFrames[iA] & 1) == 0) {
                    if (facing[iA] == 3) {
                        // animFrame2 must be 0..3 here because it indexes this table.
                        offset = new int[]{0, 1, 0, 2};
                        drawMode = 1;
                        drawSpriteScaled(canvasGraphics, spriteSheet, iArr2[iA] + offset[animFrame2[iA]], posX[iA] - 18 + mapOffsetX, posY[iA] - 18 + mapOffsetY - 9);
                        // Reset so later draws use mode 0 again.
                        drawMode = 0;
                    } else {
                        offset = new int[]{0, 1, 0, 2};
                        // Facings 0 to 2 each own three frames; facing 3 uses the separate set
                        // above.
                        drawSpriteScaled(canvasGraphics, spriteSheet, iArr[iA] + facing[iA] * 3 + offset[animFrame2[iA]], posX[iA] - 18 + mapOffsetX, posY[iA] - 18 + mapOffsetY - 9);
                    }
                }
            } else if (animFrame2[iA] < 32) {
                // Dead heroes alternate two frames every tick for 32 ticks and are no longer drawn
                // after that.
                iB = 10;
                iB += 15 * iA + (animFrame2[iA] & 1);
                drawSpriteScaled(canvasGraphics, spriteSheet, iB, posX[iA] - 18 + mapOffsetX, posY[iA] - 18 + mapOffsetY - 9);
                animFrame2[iA]++;
            }
        }

        if (hasExtendedHud()) {
            // The width surplus is halved, then scaled by 240/120. For screenWidth 176: 44 / 2 =
            // 22, 22 * 240 / 120 = 44, minus 8 gives 36. An odd surplus is rounded down before
            // doubling.
            int iLeft = -8 + (screenWidth - 132) / 2 * 240 / 120;
            if (screenHeight > 140) {
                // Tall screens show timer and counters together
                iB = clipLimit + (-10 - (screenHeight > 164 ? 4 : 0));
                drawSprite(canvasGraphics, digitImages, 8, 6 + iLeft + boardTop, 0 + iB);
                drawCounter(canvasGraphics, 6 + getImageWidth(digitImages, 8) + 6 + iLeft + 30 + boardTop, 0 + iB, hitCount / 14, 3);
                iB += 9;
                drawSpriteScaled(canvasGraphics, spriteSheet, 121, 3 + iLeft + boardTop, 20 + iB);
                for (int iC = 0; iC < 4; iC++) {
                    drawNumber(canvasGraphics, 63 + iC * 54 + 9 + boardTop + 2 + iLeft + (1 + iC) * 5, 21 + iB, counters[iC], 1);
                }
                return;
            }
            // Short screens alternate between timer and counters
            iB = clipLimit + 18;
            // Switches every 40 ticks of animTick2.
            if (animTick2 % 80 < 40) {
                drawSprite(canvasGraphics, digitImages, 8, 6 + iLeft + boardTop, 0 + iB);
                drawCounter(canvasGraphics, 6 + getImageWidth(digitImages, 8) + 6 + iLeft + 30 + boardTop, 0 + iB, hitCount / 14, 3);
                return;
            }
            drawSpriteScaled(canvasGraphics, spriteSheet, 121, 3 + iLeft + boardTop, 0 + iB);
            for (int iC = 0; iC < 4; iC++) {
                drawNumber(canvasGraphics, 63 + iC * 54 + 9 + iLeft + boardTop + 2 + (1 + iC) * 5, 0 + iB, counters[iC], 1);
            }
        }
    }

    public final boolean hasExtendedHud() {
        // && binds before ||. Outside gameStates 21 and 14 the HUD always shows. In those two it
        // shows only on every sixth animTick2, so it blinks.
        return animTick2 % 6 == 0 || gameState != 21 && gameState != 14;
    }
}
