import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class BombermanCanvas extends GameCanvas implements PlayerListener, CommandListener {

    static private final int DIR_UP = 0;
    static private final int DIR_LEFT = 1;
    static private final int DIR_DOWN = 2;
    static private final int DIR_RIGHT = 3;
    static private final int MAP_WIDTH = 13;
    static private final int MAP_HEIGHT = 11;
    static private final int TILE_SIZE = 18;

    public static int menuMode = 0;
    public static String message;
    public static boolean hasSavedGame = false;
    public static boolean ready;
    public static int[] scores;
    public static int[] positions;
    public static boolean inGameplay = false;
    public static boolean isWinnerTeam = false;
    public static final boolean isLevelSelect = menuMode == 15;
    public static int altImageSet = 0;
    public static String title;
    public static int visibleLines;
    public static int listEnd;
    /**
     * Search depth for each pathDirs value; all eight are 3.
     */
    public final int[] dirMoveCosts = {3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * The opposite of each direction, where 0 is up, 1 left, 2 down and 3 right.
     */
    public final int[] oppositeDirs = {2, 3, 0, 1};
    public Vector items;
    public int[] targetX;
    public int[] targetY;
    public boolean blockedAhead;
    public int[] baseMap;
    public int[] blastMap;
    public int[] tileOwners;
    public final int[] bossOffsetX;
    public final int[] bossOffsetY;
    public final int[] bossSpeedX;
    public final int[] bossSpeedY;
    public final int[] bossTimerMax;
    public int[] pathDirs;
    public int[] actorFlags;
    public int[] bombCount;
    public int[] capacity;
    public int[] activeBombs;
    public int[] posX;
    public int[] posY;
    public int[] direction;
    public int[] animFrame2;
    public boolean[] alive;
    public int[] currentHp;
    public int[] agentType;
    public int[] itemTypes;
    public int blockCount;
    public int destructibleCount;
    public int[] dropTable;
    public int[] dropChance;
    public int[] dropWeight;

    /**
     * One AI step for owner: rebuild blastMap, maybe move, then place a bomb if the drop rules
     * allow it and the search finds somewhere to stand.
     */
    public void dropBomb(int owner) {
        blockedAhead = false;
        blastMap = null;
        blastMap = new int[MAP_WIDTH * MAP_HEIGHT];
        // blastMap is rebuilt from baseMap on every call, so marks made during one call do not
        // carry into the next.
        System.arraycopy(baseMap, 0, blastMap, 0, MAP_WIDTH * MAP_HEIGHT);
        // mark the cells of the other players
        for (int i = 0; i < 4; i++) {
            if (i != owner) {
                int cellX = (posX[i] + TILE_SIZE / 2) / TILE_SIZE;
                int cellY = (posY[i] + TILE_SIZE / 2) / TILE_SIZE;
                // Other actors' cells get 2048 (bit 0x800), which overwrites the base value. The
                // cell is the rounded one: posX 26 gives (26 + 9) / 18 = column 1, posX 27 gives
                // column 2. chooseDirection and scanBlast both read these marks, so they must be
                // set first.
                blastMap[cellY * MAP_WIDTH + cellX] = 2048;
            }
        }

        markBurning();
        tileOwners = null;
        // chooseDirection relies on tileOwners starting all zero.
        tileOwners = new int[MAP_WIDTH * MAP_HEIGHT];
        int dir = chooseDirection(owner);

        if (dir >= 0) {
            direction[owner] = dir;
            // The move comes before the drop decision, so everything below uses the cell reached
            // after this step.
            moveAndSnap(owner);
        }
        scanBlast(owner);
        int tileX = (posX[owner] + TILE_SIZE / 2) / TILE_SIZE;
        int tileY = (posY[owner] + TILE_SIZE / 2) / TILE_SIZE;

        // A drop needs neither 0x80 nor 0x40 on the base tile and agentType other than 2. It also
        // needs agentType 3, or a neighbour in blastMap equal to exactly 256, or scanBlast having
        // met another actor in line within the blast radius.
        if ((baseMap[(tileY * MAP_WIDTH + tileX)] & 0xc0) == 0 && agentType[owner] != 2 && (agentType[owner] == 3 || blastMap[(tileY * MAP_WIDTH + tileX - 1)] == 256 || blastMap[(tileY * MAP_WIDTH + tileX + 1)] == 256 || blastMap[(tileY * MAP_WIDTH + tileX - MAP_WIDTH)] == 256 || blastMap[(tileY * MAP_WIDTH + tileX + MAP_WIDTH)] == 256 || blockedAhead)) {
            int limit = capacity[owner];
            // With alive[0] set and destructibleCount at 6 or more, only one bomb at a time is
            // allowed, whatever capacity says.
            if ((alive[0]) && (destructibleCount >= 6)) {
                limit = 1;
            }
            // This also refuses when another actor shares the cell, because that actor's 2048 mark
            // is not below 128.
            if ((activeBombs[owner] < limit) && (blastMap[(tileY * MAP_WIDTH + tileX)] < 128)) {
                int bombX = (posX[owner] + TILE_SIZE / 2) / TILE_SIZE;
                int bombY = (posY[owner] + TILE_SIZE / 2) / TILE_SIZE;
                int oldValue = blastMap[(bombY * MAP_WIDTH + bombX)];
                // place the bomb tentatively and check whether the owner can still get away
                blastMap[(bombY * MAP_WIDTH + bombX)] = 128;
                int blastRadius = bombCount[owner];
                for (int step = 1; step <= blastRadius; step++) {
                    if (burnCell(bombX, bombY - step)) {
                        break;
                    }
                }
                for (int step = 1; step <= blastRadius; step++) {
                    if (burnCell(bombX, bombY + step)) {
                        break;
                    }
                }
                for (int step = 1; step <= blastRadius; step++) {
                    if (burnCell(bombX - step, bombY)) {
                        break;
                    }
                }
                for (int step = 1; step <= blastRadius; step++) {
                    if (burnCell(bombX + step, bombY)) {
                        break;
                    }
                }
                int canEscape = 0;

                // Each neighbour search starts from a clear visited map with the bomb cell
                // pre-marked, so it cannot route back through the bomb.
                for (int k = 0; k < MAP_WIDTH * MAP_HEIGHT; k++) {
                    tileOwners[k] = 0;
                }
                tileOwners[(tileY * MAP_WIDTH + tileX)] = 1;
                // pathDirs is read at owner - 1, so owner must be at least 1, and its values must
                // index the eight entries of dirMoveCosts. With depth 3, each search reaches cells
                // up to four steps from the bomb.
                int dropScore = countTargets(tileX, tileY - 1, dirMoveCosts[pathDirs[(owner - 1)]], 0);
                for (int k = 0; k < MAP_WIDTH * MAP_HEIGHT; k++) {
                    tileOwners[k] = 0;
                }
                tileOwners[(tileY * MAP_WIDTH + tileX)] = 1;
                dropScore += countTargets(tileX - 1, tileY, dirMoveCosts[pathDirs[(owner - 1)]], 0);
                for (int k = 0; k < MAP_WIDTH * MAP_HEIGHT; k++) {
                    tileOwners[k] = 0;
                }
                tileOwners[(tileY * MAP_WIDTH + tileX)] = 1;
                dropScore += countTargets(tileX, tileY + 1, dirMoveCosts[pathDirs[(owner - 1)]], 0);
                for (int k = 0; k < MAP_WIDTH * MAP_HEIGHT; k++) {
                    tileOwners[k] = 0;
                }
                tileOwners[(tileY * MAP_WIDTH + tileX)] = 1;
                dropScore += countTargets(tileX + 1, tileY, dirMoveCosts[pathDirs[(owner - 1)]], 0);

                // agentType 3 drops even when no cell is found.
                if ((dropScore <= 0) && (agentType[owner] != 3)) {
                    canEscape = 0;
                } else {
                    canEscape = 1;
                }
                blastMap[(bombY * MAP_WIDTH + bombX)] = oldValue;

                if (canEscape == 1) {
                    // The target is the pixel centre of the current cell: posX 40 gives (40 + 9) /
                    // 18 = 2, and 2 * 18 + 9 = 45. moveAndSnap compares targets after dividing by
                    // TILE_SIZE.
                    targetX[owner] = ((posX[owner] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE + TILE_SIZE / 2);
                    targetY[owner] = ((posY[owner] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE + TILE_SIZE / 2);

                    // agentType 1 always gets a radius-1 bomb.
                    Bomb bomb = new Bomb(tileX * TILE_SIZE + TILE_SIZE / 2, tileY * TILE_SIZE + TILE_SIZE / 2, agentType[owner] == 1 ? 1 : bombCount[owner], (actorFlags[owner] & 1) == 1, owner);

                    // With flag 0x10 an owner keeps at most one ready bomb; only that bomb gets
                    // timer 8 here.
                    if ((actorFlags[owner] & 0x10) != 0) {
                        if (items.isEmpty()) {
                            bomb.ready = true;
                            bomb.timer = 8;
                        } else {
                            boolean hasReadyBomb = false;

                            for (int k = 0; k < items.size(); k++) {
                                Bomb otherBomb = (Bomb) items.elementAt(k);
                                if ((otherBomb.ready) && (otherBomb.owner == owner)) {
                                    hasReadyBomb = true;
                                }
                            }
                            if (!hasReadyBomb) {
                                bomb.ready = true;
                                bomb.timer = 8;
                            }
                        }
                    }
                    items.addElement(bomb);
                    activeBombs[owner]++;

                    // (tileY * 18 + 9) / 18 is just tileY, e.g. 63 / 18 = 3 for tileY 3. So this
                    // reads the bomb's own tile and chains it when the base value there has bit
                    // 0x20.
                    if ((baseMap[((tileY * TILE_SIZE + TILE_SIZE / 2) / TILE_SIZE * MAP_WIDTH + (tileX * TILE_SIZE + TILE_SIZE / 2) / TILE_SIZE)] & 0x20) != 0) {
                        chainBomb((tileX * TILE_SIZE + TILE_SIZE / 2) / TILE_SIZE, (tileY * TILE_SIZE + TILE_SIZE / 2) / TILE_SIZE);
                    }
                }
            }
        }
    }

    /**
     * Moves actor number by currentHp pixels in direction[number], sliding round corners and
     * pushing back out of blocking cells.
     */
    private void moveAndSnap(int number) {
        // The target is dropped once the rounded cell leaves it; both coordinates become -1.
        if (((posX[number] + TILE_SIZE / 2) / TILE_SIZE != targetX[number] / TILE_SIZE) || ((posY[number] + TILE_SIZE / 2) / TILE_SIZE != targetY[number] / TILE_SIZE)) {
            targetY[number] = (targetX[number] = -1);
        }

        if (direction[number] == DIR_LEFT) {
            int free1 = 0;
            int free0 = 0;
            // animFrame2 cycles 0..3 on every call, even when the actor cannot move.
            animFrame2[number]++;
            animFrame2[number] &= 3;
            // Probes two points 10 px left of the centre, 4 px above and below it; a value of 128
            // or more blocks that half.
            int tile0 = baseMap[((posY[number] + TILE_SIZE / 2 - 4) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2 - 10) / TILE_SIZE)];
            int tile1 = baseMap[((posY[number] + TILE_SIZE / 2 + 4) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2 - 10) / TILE_SIZE)];

            if (tile0 < 128) {
                free0 = 1;
            }
            if (tile1 < 128) {
                free1 = 1;
            }
            // When the actor is off the grid line and this step lands in its target cell, it keeps
            // going even if a probe is blocked.
            if ((posX[number] % TILE_SIZE != 0) && ((posX[number] - currentHp[number] + TILE_SIZE / 2) / TILE_SIZE == targetX[number] / TILE_SIZE) && ((posY[number] + TILE_SIZE / 2) / TILE_SIZE == targetY[number] / TILE_SIZE)) {
                free1 = 1;
                free0 = 1;
            }

            if (free0 + free1 == 2) {
                posX[number] -= currentHp[number];
                posY[number] = ((posY[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            } else if ((free0 == 1) && (free1 == 0)) {
                posX[number] -= currentHp[number];
                posY[number] = ((posY[number] + TILE_SIZE / 2 - currentHp[number]) / TILE_SIZE * TILE_SIZE);
            } else if ((free0 == 0) && (free1 == 1)) {
                posX[number] -= currentHp[number];
                posY[number] = ((posY[number] + TILE_SIZE / 2 + currentHp[number]) / TILE_SIZE * TILE_SIZE);
            }

            // posX / TILE_SIZE is the column under the left edge. posX 34 lies in column 1, and
            // rounding pulls it back to 36. Exactly 512 always pushes back; exactly 256 is
            // passable with flag bit 4, and bit 0x80 is passable with flag bit 2.
            int ahead = baseMap[((posY[number] + TILE_SIZE / 2) / TILE_SIZE * MAP_WIDTH + posX[number] / TILE_SIZE)];
            if (ahead == 512) {
                posX[number] = ((posX[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            } else if (ahead == 256) {
                if ((actorFlags[number] & 4) == 0) {
                    posX[number] = ((posX[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
                }
            } else if (((ahead & 0x80) != 0) && ((actorFlags[number] & 2) == 0)) {
                posX[number] = ((posX[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            }
        }

        if (direction[number] == DIR_RIGHT) {
            int free1 = 0;
            int free0 = 0;

            animFrame2[number]++;
            animFrame2[number] &= 3;

            int tile0 = baseMap[((posY[number] + TILE_SIZE / 2 - 4) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2 + 10) / TILE_SIZE)];
            int tile1 = baseMap[((posY[number] + TILE_SIZE / 2 + 4) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2 + 10) / TILE_SIZE)];

            if (tile0 < 128) {
                free0 = 1;
            }
            if (tile1 < 128) {
                free1 = 1;
            }
            if ((posX[number] % TILE_SIZE != 0) && ((posX[number] + currentHp[number] + TILE_SIZE / 2) / TILE_SIZE == targetX[number] / TILE_SIZE) && ((posY[number] + TILE_SIZE / 2) / TILE_SIZE == targetY[number] / TILE_SIZE)) {
                free1 = 1;
                free0 = 1;
            }


            if (free0 + free1 == 2) {
                posX[number] += currentHp[number];
                posY[number] = ((posY[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            } else if ((free0 == 1) && (free1 == 0)) {
                posX[number] += currentHp[number];
                posY[number] = ((posY[number] + TILE_SIZE / 2 - currentHp[number]) / TILE_SIZE * TILE_SIZE);
            } else if ((free0 == 0) && (free1 == 1)) {
                posX[number] += currentHp[number];
                posY[number] = ((posY[number] + TILE_SIZE / 2 + currentHp[number]) / TILE_SIZE * TILE_SIZE);
            }

            // (posX + 18) / 18 is the column under the right edge. posX 38 touches column 3, and
            // posX / 18 * 18 pulls it back to 36.
            int ahead = baseMap[((posY[number] + TILE_SIZE / 2) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE) / TILE_SIZE)];
            if (ahead == 512) {
                posX[number] = (posX[number] / TILE_SIZE * TILE_SIZE);
            } else if (ahead == 256) {
                if ((actorFlags[number] & 4) == 0) {
                    posX[number] = (posX[number] / TILE_SIZE * TILE_SIZE);
                }
            } else if (((ahead & 0x80) != 0) && ((actorFlags[number] & 2) == 0)) {
                posX[number] = (posX[number] / TILE_SIZE * TILE_SIZE);
            }
        }

        if (direction[number] == DIR_UP) {
            int free1 = 0;
            int free0 = 0;

            animFrame2[number]++;
            animFrame2[number] &= 3;
            int tile0 = baseMap[((posY[number] + TILE_SIZE / 2 - 10) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2 - 4) / TILE_SIZE)];
            int tile1 = baseMap[((posY[number] + TILE_SIZE / 2 - 10) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2 + 4) / TILE_SIZE)];
            if (tile0 < 128) {
                free0 = 1;
            }
            if (tile1 < 128) {
                free1 = 1;
            }
            if ((posY[number] % TILE_SIZE != 0) && ((posX[number] + TILE_SIZE / 2) / TILE_SIZE == targetX[number] / TILE_SIZE) && ((posY[number] - currentHp[number] + TILE_SIZE / 2) / TILE_SIZE == targetY[number] / TILE_SIZE)) {
                free1 = 1;
                free0 = 1;
            }

            if (free0 + free1 == 2) {
                posX[number] = ((posX[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
                posY[number] -= currentHp[number];
            } else if ((free0 == 1) && (free1 == 0)) {
                posX[number] = ((posX[number] + TILE_SIZE / 2 - currentHp[number]) / TILE_SIZE * TILE_SIZE);
                posY[number] -= currentHp[number];
            } else if ((free0 == 0) && (free1 == 1)) {
                posX[number] = ((posX[number] + TILE_SIZE / 2 + currentHp[number]) / TILE_SIZE * TILE_SIZE);
                posY[number] -= currentHp[number];
            }

            // The up case mirrors the left case, using rows.
            int ahead = baseMap[(posY[number] / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2) / TILE_SIZE)];
            if (ahead == 512) {
                posY[number] = ((posY[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            } else if (ahead == 256) {
                if ((actorFlags[number] & 4) == 0) {
                    posY[number] = ((posY[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
                }
            } else if (((ahead & 0x80) != 0) && ((actorFlags[number] & 2) == 0)) {
                posY[number] = ((posY[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
            }
        }

        if (direction[number] == DIR_DOWN) {
            int free1 = 0;
            int free0 = 0;
            animFrame2[number]++;
            animFrame2[number] &= 3;

            int tile0 = baseMap[((posY[number] + TILE_SIZE / 2 + 10) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2 - 4) / TILE_SIZE)];
            int tile1 = baseMap[((posY[number] + TILE_SIZE / 2 + 10) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2 + 4) / TILE_SIZE)];

            if (tile0 < 128) {
                free0 = 1;
            }
            if (tile1 < 128) {
                free1 = 1;
            }
            if ((posY[number] % TILE_SIZE != 0) && ((posX[number] + TILE_SIZE / 2) / TILE_SIZE == targetX[number] / TILE_SIZE) && ((posY[number] + currentHp[number] + TILE_SIZE / 2) / TILE_SIZE == targetY[number] / TILE_SIZE)) {
                free1 = 1;
                free0 = 1;
            }


            if (free0 + free1 == 2) {
                posX[number] = ((posX[number] + TILE_SIZE / 2) / TILE_SIZE * TILE_SIZE);
                posY[number] += currentHp[number];
            } else if ((free0 == 1) && (free1 == 0)) {
                posX[number] = ((posX[number] + TILE_SIZE / 2 - currentHp[number]) / TILE_SIZE * TILE_SIZE);
                posY[number] += currentHp[number];
            } else if ((free0 == 0) && (free1 == 1)) {
                posX[number] = ((posX[number] + TILE_SIZE / 2 + currentHp[number]) / TILE_SIZE * TILE_SIZE);
                posY[number] += currentHp[number];
            }

            // The down case mirrors the right case, using rows.
            int ahead = baseMap[((posY[number] + TILE_SIZE) / TILE_SIZE * MAP_WIDTH + (posX[number] + TILE_SIZE / 2) / TILE_SIZE)];
            if (ahead == 512) {
                posY[number] = (posY[number] / TILE_SIZE * TILE_SIZE);
            } else if (ahead == 256) {
                if ((actorFlags[number] & 4) == 0) {
                    posY[number] = (posY[number] / TILE_SIZE * TILE_SIZE);
                }
            } else if (((ahead & 0x80) != 0) && ((actorFlags[number] & 2) == 0)) {
                posY[number] = (posY[number] / TILE_SIZE * TILE_SIZE);
            }
        }
    }

    /**
     * Returns a direction 0..3 (up, left, down, right) for owner, or -1 to stay put. Neighbours
     * are read without bounds checks, so the owner's cell must be off the map edge.
     */
    private int chooseDirection(int owner) {
        int[] directions = {0, 1, 2, 3};

        int[] reachableCounts = {0, 0, 0, 0};
        int wherex = (posX[owner] + TILE_SIZE / 2) / TILE_SIZE;
        int wherey = (posY[owner] + TILE_SIZE / 2) / TILE_SIZE;

        // On a target cell routeToTarget decides. The result and the pixel position are stored in
        // dropTable, dropChance and dropWeight, and itemTypes changes only when a direction was
        // found.
        if (isTargetCell(wherex, wherey)) {
            int bestDir = routeToTarget(owner, wherex, wherey);
            dropTable[owner] = bestDir;
            dropChance[owner] = posX[owner];
            dropWeight[owner] = posY[owner];
            if (bestDir >= 0) {
                itemTypes[owner] = bestDir;
            }
            return bestDir;
        }

        // fallbackDir takes over when destructibleCount is below 6 and blockCount is 0.
        if ((destructibleCount < 6) && (blockCount == 0)) {
            int bestDir = fallbackDir(owner, wherex, wherey);
            itemTypes[owner] = bestDir;
            return bestDir;
        }

        // Scores standing still: depth 0 scores only the current cell and marks it visited.
        // tileOwners is not cleared before the four neighbour calls below, so none of them
        // re-enters this cell, and a cell already scored for an earlier direction (up, then left,
        // down, right) adds nothing to a later one.
        int reachableCountNoMove = scoreEscape(wherex, wherey, pathDirs[(owner - 1)], 0, 0);

        // A neighbour holding bit 0x80, 0x100 or 0x200 gets -65535, so it sorts below any searched
        // direction.
        if (((blastMap[((wherey - 1) * MAP_WIDTH + wherex)] & 0x80) == 0) && ((blastMap[((wherey - 1) * MAP_WIDTH + wherex)] & 0x200) == 0) && ((blastMap[((wherey - 1) * MAP_WIDTH + wherex)] & 0x100) == 0)) {
            reachableCounts[0] = scoreEscape(wherex, wherey - 1, pathDirs[(owner - 1)], dirMoveCosts[pathDirs[(owner - 1)]], 0);
        } else {
            reachableCounts[0] = -65535;
        }

        if (((blastMap[(wherey * MAP_WIDTH + wherex - 1)] & 0x80) == 0) && ((blastMap[(wherey * MAP_WIDTH + wherex - 1)] & 0x200) == 0) && ((blastMap[(wherey * MAP_WIDTH + wherex - 1)] & 0x100) == 0)) {
            reachableCounts[1] = scoreEscape(wherex - 1, wherey, pathDirs[(owner - 1)], dirMoveCosts[pathDirs[(owner - 1)]], 1);
        } else {
            reachableCounts[1] = -65535;
        }

        if (((blastMap[((wherey + 1) * MAP_WIDTH + wherex)] & 0x80) == 0) && ((blastMap[((wherey + 1) * MAP_WIDTH + wherex)] & 0x200) == 0) && ((blastMap[((wherey + 1) * MAP_WIDTH + wherex)] & 0x100) == 0)) {
            reachableCounts[2] = scoreEscape(wherex, wherey + 1, pathDirs[(owner - 1)], dirMoveCosts[pathDirs[(owner - 1)]], 2);
        } else {
            reachableCounts[2] = -65535;
        }

        if (((blastMap[(wherey * MAP_WIDTH + wherex + 1)] & 0x80) == 0) && ((blastMap[(wherey * MAP_WIDTH + wherex + 1)] & 0x200) == 0) && ((blastMap[(wherey * MAP_WIDTH + wherex + 1)] & 0x100) == 0)) {
            reachableCounts[3] = scoreEscape(wherex + 1, wherey, pathDirs[(owner - 1)], dirMoveCosts[pathDirs[(owner - 1)]], 3);
        } else {
            reachableCounts[3] = -65535;
        }


        // Sorts scores from high to low and carries each direction with its score; a swap needs a
        // strictly higher score.
        for (int i = 0; i < 3; i++) {
            for (int k = i + 1; k < 4; k++) {
                if (reachableCounts[k] > reachableCounts[i]) {
                    int tempDir = directions[i];

                    directions[i] = directions[k];
                    directions[k] = tempDir;

                    int tempCount = reachableCounts[i];
                    reachableCounts[i] = reachableCounts[k];
                    reachableCounts[k] = tempCount;
                }
            }
        }

        // Staying wins when no direction beats the current cell's own score; -1 tells dropBomb not
        // to move.
        if (reachableCounts[0] < reachableCountNoMove) {
            return -1;
        }
        // A negative best score, with every neighbour blocked or the walk crossing 0x20 cells,
        // falls back to plain reachable-cell counts. Each count gets a fresh visited map, and this
        // path skips the no-reversal rule.
        if (reachableCounts[0] < 0) {
            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i++) {
                tileOwners[i] = 0;
            }
            tileOwners[(wherey * MAP_WIDTH + wherex)] = 1;
            reachableCounts[0] = countReachable(wherex, wherey - 1, dirMoveCosts[pathDirs[(owner - 1)]], 0);

            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i++) {
                tileOwners[i] = 0;
            }
            tileOwners[(wherey * MAP_WIDTH + wherex)] = 1;
            reachableCounts[1] = countReachable(wherex - 1, wherey, dirMoveCosts[pathDirs[(owner - 1)]], 0);

            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i++) {
                tileOwners[i] = 0;
            }
            tileOwners[(wherey * MAP_WIDTH + wherex)] = 1;
            reachableCounts[2] = countReachable(wherex, wherey + 1, dirMoveCosts[pathDirs[(owner - 1)]], 0);

            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i++) {
                tileOwners[i] = 0;
            }
            tileOwners[(wherey * MAP_WIDTH + wherex)] = 1;
            reachableCounts[3] = countReachable(wherex + 1, wherey, dirMoveCosts[pathDirs[(owner - 1)]], 0);

            for (int i = 0; i < 4; i++) {
                directions[i] = i;
            }
            for (int i = 0; i < 3; i++) {
                for (int k = i + 1; k < 4; k++) {
                    if (reachableCounts[k] > reachableCounts[i]) {
                        int tempDir = directions[i];
                        directions[i] = directions[k];
                        directions[k] = tempDir;

                        int tempCount = reachableCounts[i];
                        reachableCounts[i] = reachableCounts[k];
                        reachableCounts[k] = tempCount;
                    }
                }
            }

            itemTypes[owner] = directions[0];
            return directions[0];
        }

        // avoid turning straight back
        int bestDirCandidate = directions[0];
        // itemTypes holds the last direction chosen, so it must stay in 0..3 to index
        // oppositeDirs.
        if (directions[0] == oppositeDirs[itemTypes[owner]]) {
            bestDirCandidate = directions[1];
        }
        itemTypes[owner] = bestDirCandidate;

        return bestDirCandidate;
    }

    // scores the cells reachable from (x, y) within depth steps, not walking back towards fromDir
    private int scoreEscape(int x, int y, int aiType, int depth,
            int fromDir) {
        int score = 0;

        // Visited marks are shared by the whole walk, so a cell is scored once, and the first path
        // to reach it decides how much depth is left from there.
        if (tileOwners[(y * MAP_WIDTH + x)] == 1) {
            return score;
        }
        tileOwners[(y * MAP_WIDTH + x)] = 1;

        // The first matching test wins, so the order of these tests sets the precedence. Bit 0x20
        // costs 8000 but the walk still goes through; 0x80, 0x100 and 0x200 end the branch. A
        // 0x100 cell's score is scaled by the depth still left.
        if ((blastMap[(y * MAP_WIDTH + x)] & 0x20) != 0) {
            score -= 8000;
        } else if (blastMap[(y * MAP_WIDTH + x)] < 2) {
            score += 20;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x400) != 0) {
            score += bossOffsetX[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x80) != 0) {
            return score + bossOffsetY[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x800) != 0) {
            score += bossSpeedX[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x100) != 0) {
            return score + depth * bossSpeedY[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x40) != 0) {
            score += bossTimerMax[aiType];
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x200) != 0) {
            return score;
        }

        if (depth > 0) {
            // fromDir is passed down unchanged, so the walk never steps opposite the first move
            // anywhere, not just on the first step; after a move up (0) it never goes down. These
            // bounds keep the recursion out of row 10 and column 12.
            if ((y > 0) && (fromDir != 2)) {
                score += scoreEscape(x, y - 1, aiType, depth - 1, fromDir);
            }
            if ((x > 0) && (fromDir != 3)) {
                score += scoreEscape(x - 1, y, aiType, depth - 1, fromDir);
            }
            if ((y < 9) && (fromDir != 0)) {
                score += scoreEscape(x, y + 1, aiType, depth - 1, fromDir);
            }
            if ((x < 11) && (fromDir != 1)) {
                score += scoreEscape(x + 1, y, aiType, depth - 1, fromDir);
            }
        }

        return score;
    }

    /**
     * Counts cells with a value below 2, or with bit 0x400 or 0x40, within depth steps. Cells with
     * 0x20, 0x80, 0x100 or 0x200 end the branch uncounted; other values are crossed uncounted. The
     * caller must clear tileOwners first.
     */
    private int countReachable(int x, int y, int depth, int mode) {
        int count = 0;

        if (tileOwners[(y * MAP_WIDTH + x)] == 1) {
            return count;
        }
        tileOwners[(y * MAP_WIDTH + x)] = 1;

        if ((blastMap[(y * MAP_WIDTH + x)] & 0x20) != 0) {
            return count;
        }
        if (blastMap[(y * MAP_WIDTH + x)] < 2) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x400) != 0) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x80) != 0) {
            return count;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x100) != 0) {
            return count;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x40) != 0) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x200) != 0) {
            return count;
        }

        if (depth > 0) {
            if (y > 0) {
                count += countReachable(x, y - 1, depth - 1, mode);
            }
            if (x > 0) {
                count += countReachable(x - 1, y, depth - 1, mode);
            }
            if (y < 9) {
                count += countReachable(x, y + 1, depth - 1, mode);
            }
            if (x < 11) {
                count += countReachable(x + 1, y, depth - 1, mode);
            }
        }
        return count;
    }

    /**
     * The same walk as countReachable, except that 0x400 cells are crossed without being counted.
     * dropBomb sums it over the four neighbours as its escape test.
     */
    private int countTargets(int x, int y, int depth, int mode) {
        int count = 0;

        if (tileOwners[(y * MAP_WIDTH + x)] == 1) {
            return count;
        }
        tileOwners[(y * MAP_WIDTH + x)] = 1;

        if ((blastMap[(y * MAP_WIDTH + x)] & 0x20) != 0) {
            return count;
        }
        if (blastMap[(y * MAP_WIDTH + x)] < 2) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x80) != 0) {
            return count;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x100) != 0) {
            return count;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x40) != 0) {
            count++;
        } else if ((blastMap[(y * MAP_WIDTH + x)] & 0x200) != 0) {
            return count;
        }

        if (depth > 0) {
            if (y > 0) {
                count += countTargets(x, y - 1, depth - 1, mode);
            }
            if (x > 0) {
                count += countTargets(x - 1, y, depth - 1, mode);
            }
            if (y < 9) {
                count += countTargets(x, y + 1, depth - 1, mode);
            }
            if (x < 11) {
                count += countTargets(x + 1, y, depth - 1, mode);
            }
        }
        return count;
    }

    /**
     * Walks the four blast arms from the owner's new cell, up to bombCount cells each, only to set
     * blockedAhead. Each arm stops at its first blocking cell.
     */
    private void scanBlast(int owner) {
        int radius = bombCount[owner];
        int cellX = (posX[owner] + TILE_SIZE / 2) / TILE_SIZE;
        int cellY = (posY[owner] + TILE_SIZE / 2) / TILE_SIZE;

        for (int step = 1; step <= radius; step++) {
            if (isBlockingCell(cellX, cellY - step)) {
                break;
            }
        }

        for (int step = 1; step <= radius; step++) {
            if (isBlockingCell(cellX, cellY + step)) {
                break;
            }
        }

        for (int step = 1; step <= radius; step++) {
            if (isBlockingCell(cellX - step, cellY)) {
                break;
            }
        }

        for (int step = 1; step <= radius; step++) {
            if (isBlockingCell(cellX + step, cellY)) {
                break;
            }
        }

    }

    /**
     * 2048 marks another actor: it stops the arm and sets blockedAhead. 512 and any cell with bit
     * 0x100 only stop it.
     */
    private boolean isBlockingCell(int x, int y) {
        int index = y * MAP_WIDTH + x;

        if (blastMap[index] == 2048) {
            blockedAhead = true;
            return true;
        }
        if (blastMap[index] == 512) {
            return true;
        }
        if ((blastMap[index] & 0x100) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Counts base tiles with bit 0x80 into blockCount and with bit 0x100 into destructibleCount; a
     * tile with both bits counts in both.
     */
    private void countTiles() {
        blockCount = 0;
        destructibleCount = 0;

        for (int i = 0; i < MAP_WIDTH; i++) {
            for (int j = 0; j < MAP_HEIGHT; j++) {
                int tile = baseMap[(j * MAP_WIDTH + i)];

                if ((tile & 0x80) != 0) {
                    blockCount++;
                }
                if ((tile & 0x100) != 0) {
                    destructibleCount++;
                }
            }
        }
    }

}
