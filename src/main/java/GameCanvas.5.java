import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, CommandListener {

    static int gameMode = 0;
    static String levelName;
    static int[] clipRect;
    static int[] bestScores;
    static boolean paused2 = false;
    static final boolean debugMode = gameMode == 15;
    static int lastX = -1;
    static int drawMode = 0;
    static String charset;
    static int frame = 0;
    static int count;
    final int[] dirCosts;
    final int[] homeDirs;
    static int boardTop;
    public Vector eventQueue;
    public int[] bombCellX;
    public int[] bombCellY;
    public boolean goalReached;
    public int[] baseTiles;
    public int[] mapSprites;
    public int[] visited;
    final int[] enemyMinX;
    final int[] enemyMinY;
    final int[] enemyOffsetX;
    final int[] enemyWidths;
    final int[] chaseScores;
    public int[] dirIndex;
    public int[] abilityFlags;
    public int[] blastRange;
    public int[] bombCountMax;
    public int[] bombsPlaced;
    public int[] posX;
    public int[] posY;
    public int[] facing;
    public int[] animFrame2;
    public boolean[] alive;
    public int[] speed;
    public int[] cooldowns;
    public int[] lastDir;
    public int bossHealth;
    public int bossPhase;
    public int[] bestCosts;
    public int[] choiceX;
    public int[] choiceY;

    /**
     * Runs one step of the AI for the given entity: rebuild its view of the map, maybe move, then
     * maybe drop a bomb. The entity must be at least 1, because dirIndex is read at entity - 1;
     * only indices 0 to 3 are treated as entities.
     */
    public final void updateEntity(int entity) {
        goalReached = false;
        mapSprites = null;
        // A fresh copy each call, so the marks added below never reach baseTiles and none from the
        // previous call remain.
        mapSprites = new int[143];
        System.arraycopy(baseTiles, 0, mapSprites, 0, 143);
        // The loop variable walks entity slots 0 to 3. Every other entity's cell gets the value
        // 2048, replacing whatever tile was there in this copy.
        for (int dir = 0; dir < 4; dir++) {
            if (dir != entity) {
                // Adding 9 (half of an 18-pixel cell) before dividing rounds to the nearest cell:
                // pixel 26 gives cell 1, pixel 27 gives cell 2. The grid is 13 cells wide, so a
                // cell's index is y * 13 + x.
                int cx = (posX[dir] + 9) / 18;
                int cy = (posY[dir] + 9) / 18;
                mapSprites[cy * 13 + cx] = 2048;
            }
        }
        markRays();
        visited = null;
        visited = new int[143];
        int newDir;
        // A negative result means stay put; facing and position are then left as they were.
        if ((newDir = chooseDirection2(entity)) >= 0) {
            facing[entity] = newDir;
            stepEntity(entity);
        }
        scanLinesFrom(entity);
        int cellX = (posX[entity] + 9) / 18;
        int cellY = (posY[entity] + 9) / 18;
        // A bomb is only considered on a cell with neither bit 64 nor bit 128 set in baseTiles,
        // and never while the cooldown value is 2. A cooldown of 3 skips the neighbour and goal
        // tests.
        if ((baseTiles[cellY * 13 + cellX] & 0xc0) == 0 && cooldowns[entity] != 2) {
            // These are exact comparisons with 256, unlike the bit tests used elsewhere.
            if (cooldowns[entity] == 3 || mapSprites[cellY * 13 + cellX - 1] == 256
                    || mapSprites[cellY * 13 + cellX + 1] == 256
                    || mapSprites[cellY * 13 + cellX - 13] == 256
                    || mapSprites[cellY * 13 + cellX + 13] == 256 || goalReached) {
                int maxBombs = bombCountMax[entity];
                // Once bossPhase reaches 6 while slot 0 is alive, the limit drops to one bomb,
                // whatever bombCountMax holds.
                if (alive[0] && bossPhase >= 6) {
                    maxBombs = 1;
                }
                if (bombsPlaced[entity] < maxBombs) {
                    if (mapSprites[cellY * 13 + cellX] < 128) {
                        int bombX = (posX[entity] + 9) / 18;
                        int bombY = (posY[entity] + 9) / 18;
                        int savedTile = mapSprites[bombY * 13 + bombX];
                        mapSprites[bombY * 13 + bombX] = 128;
                        int range = blastRange[entity];
                        // step is not read after any of these four loops. Only the blockRay calls
                        // matter, and each walk stops at the first cell it reports true for, or
                        // after range cells.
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
                        // Before each of the four searches, visited is cleared and the bomb cell
                        // is pre-marked, so no search can pass back through it. Each search
                        // therefore counts only what lies beyond one neighbour.
                        visited[cellY * 13 + cellX] = 1;
                        int costUp = countReachable(cellX, cellY - 1, dirCosts[dirIndex[entity - 1]], 0);
                        for (int idx = 0; idx < 143; idx++) {
                            visited[idx] = 0;
                        }
                        visited[cellY * 13 + cellX] = 1;
                        int costUpLeft = costUp + countReachable(cellX - 1, cellY, dirCosts[dirIndex[entity - 1]], 0);
                        for (int idx = 0; idx < 143; idx++) {
                            visited[idx] = 0;
                        }
                        visited[cellY * 13 + cellX] = 1;
                        int costUpLeftDown = costUpLeft + countReachable(cellX, cellY + 1, dirCosts[dirIndex[entity - 1]], 0);
                        for (int idx = 0; idx < 143; idx++) {
                            visited[idx] = 0;
                        }
                        visited[cellY * 13 + cellX] = 1;
                        int costAll;
                        // The bomb goes down only if the four counts sum to more than zero; a
                        // cooldown of 3 forces it anyway.
                        if ((costAll = costUpLeftDown + countReachable(cellX + 1, cellY, dirCosts[dirIndex[entity - 1]], 0)) > 0
                                || cooldowns[entity] == 3) {
                            canPlace = 1;
                        }
                        mapSprites[bombY * 13 + bombX] = savedTile;
                        if (canPlace == 1) {
                            // The bomb cell is stored as its centre pixel. For cell 3 that is 3 *
                            // 18 + 9 = 63, and stepEntity recovers the cell as 63 / 18 = 3.
                            bombCellX[entity] = (posX[entity] + 9) / 18 * 18 + 9;
                            bombCellY[entity] = (posY[entity] + 9) / 18 * 18 + 9;
                            // A cooldown value of 1 overrides the blast range with 1.
                            Actor actor = new Actor(cellX * 18 + 9, cellY * 18 + 9,
                                    cooldowns[entity] == 1 ? 1 : blastRange[entity],
                                    (abilityFlags[entity] & 1) == 1, entity);
                            // With ability bit 16, a new bomb is armed with timer 8 only if the
                            // queue holds no active bomb from the same owner, so at most one armed
                            // bomb per owner comes from here.
                            if ((abilityFlags[entity] & 16) != 0) {
                                if (eventQueue.isEmpty()) {
                                    actor.active = true;
                                    actor.timer = 8;
                                } else {
                                    int found = 0;
                                    for (int idx2 = 0; idx2 < eventQueue.size(); idx2++) {
                                        Actor other;
                                        if ((other = (Actor) eventQueue.elementAt(idx2)).active && other.owner == entity) {
                                            found = 1;
                                        }
                                    }
                                    if (found == 0) {
                                        actor.active = true;
                                        actor.timer = 8;
                                    }
                                }
                            }
                            eventQueue.addElement(actor);
                            bombsPlaced[entity]++;
                            // (cellY * 18 + 9) / 18 is cellY again, so this tests the bomb's own
                            // cell; bit 32 there makes it detonate at once.
                            if ((baseTiles[(cellY * 18 + 9) / 18 * 13 + (cellX * 18 + 9) / 18] & 32) != 0) {
                                detonateAt((cellX * 18 + 9) / 18, (cellY * 18 + 9) / 18);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the entity one speed step in its facing direction. A facing outside 0 to 3 leaves it
     * still.
     */
    private final void stepEntity(int entity) {
        // Once the entity's nearest cell differs from the bomb it last placed, the marker is
        // cleared to -1. After that, the pass-through rule below no longer applies to that bomb.
        if ((posX[entity] + 9) / 18 != bombCellX[entity] / 18
                || (posY[entity] + 9) / 18 != bombCellY[entity] / 18) {
            int[] bombX = bombCellX;
            bombCellY[entity] = -1;
            bombX[entity] = -1;
        }
        // Facing 1 is left. Two probes sit 4 pixels above and below the centre line, 10 pixels
        // past the centre toward the move. Tile values under 128 count as open.
        if (facing[entity] == 1) {
            int openFirst = 0;
            int openSecond = 0;
            animFrame2[entity]++;
            animFrame2[entity] &= 3;
            int tileFirst = baseTiles[(posY[entity] + 9 - 4) / 18 * 13 + (posX[entity] + 9 - 10) / 18];
            int tileSecond = baseTiles[(posY[entity] + 9 + 4) / 18 * 13 + (posX[entity] + 9 - 10) / 18];
            if (tileFirst < 128) {
                openFirst = 1;
            }
            if (tileSecond < 128) {
                openSecond = 1;
            }
            // While the entity is between cells and the next cell is its own bomb, both probes
            // count as open, so it can walk off a bomb it is standing on.
            if (posX[entity] % 18 != 0
                    && (posX[entity] - speed[entity] + 9) / 18 == bombCellX[entity] / 18
                    && (posY[entity] + 9) / 18 == bombCellY[entity] / 18) {
                openSecond = 1;
                openFirst = 1;
            }
            // If only one probe is open, y is snapped to the row rounded toward that side: with
            // posY 20 and speed 2, the upper case gives (20 + 9 - 2) / 18 * 18 = 18. If neither is
            // open, nothing moves, but the animation frame has already advanced through 0 to 3.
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
            // The tile under the leading edge stops the move. 512 always stops it, 256 unless
            // ability bit 4 is set, and bit 128 unless ability bit 2 is set. Moving left, x rounds
            // to the nearest cell.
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
            animFrame2[entity]++;
            animFrame2[entity] &= 3;
            int tileFirst = baseTiles[(posY[entity] + 9 - 4) / 18 * 13 + (posX[entity] + 9 + 10) / 18];
            int tileSecond = baseTiles[(posY[entity] + 9 + 4) / 18 * 13 + (posX[entity] + 9 + 10) / 18];
            if (tileFirst < 128) {
                openFirst = 1;
            }
            if (tileSecond < 128) {
                openSecond = 1;
            }
            if (posX[entity] % 18 != 0
                    && (posX[entity] + speed[entity] + 9) / 18 == bombCellX[entity] / 18
                    && (posY[entity] + 9) / 18 == bombCellY[entity] / 18) {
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
            // Moving right, the leading cell is (posX + 18) / 18 and the stop truncates: posX 37
            // snaps back to 36.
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
        // Facing 0 is up and facing 2 is down. They mirror the horizontal cases with x and y
        // swapped.
        if (facing[entity] == 0) {
            int openFirst = 0;
            int openSecond = 0;
            animFrame2[entity]++;
            animFrame2[entity] &= 3;
            int tileFirst = baseTiles[(posY[entity] + 9 - 10) / 18 * 13 + (posX[entity] + 9 - 4) / 18];
            int tileSecond = baseTiles[(posY[entity] + 9 - 10) / 18 * 13 + (posX[entity] + 9 + 4) / 18];
            if (tileFirst < 128) {
                openFirst = 1;
            }
            if (tileSecond < 128) {
                openSecond = 1;
            }
            if (posY[entity] % 18 != 0
                    && (posX[entity] + 9) / 18 == bombCellX[entity] / 18
                    && (posY[entity] - speed[entity] + 9) / 18 == bombCellY[entity] / 18) {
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
            animFrame2[entity]++;
            animFrame2[entity] &= 3;
            int tileFirst = baseTiles[(posY[entity] + 9 + 10) / 18 * 13 + (posX[entity] + 9 - 4) / 18];
            int tileSecond = baseTiles[(posY[entity] + 9 + 10) / 18 * 13 + (posX[entity] + 9 + 4) / 18];
            if (tileFirst < 128) {
                openFirst = 1;
            }
            if (tileSecond < 128) {
                openSecond = 1;
            }
            if (posY[entity] % 18 != 0
                    && (posX[entity] + 9) / 18 == bombCellX[entity] / 18
                    && (posY[entity] + speed[entity] + 9) / 18 == bombCellY[entity] / 18) {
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

    /**
     * Returns a direction (0 up, 1 left, 2 down, 3 right), or -1 to stay.
     */
    private final int chooseDirection2(int entity) {
        int[] dirOrder = {0, 1, 2, 3};
        int[] dirCost = {0, 0, 0, 0};
        int cellX = (posX[entity] + 9) / 18;
        int cellY = (posY[entity] + 9) / 18;
        // Near another unit, chooseMoveDirection decides. Its result is also stored in bestCosts,
        // along with the position where it was made; lastDir only changes when the result is
        // non-negative.
        if (hasNearbyUnit(cellX, cellY)) {
            int moveDir = chooseMoveDirection(entity, cellX, cellY);
            bestCosts[entity] = moveDir;
            choiceX[entity] = posX[entity];
            choiceY[entity] = posY[entity];
            if (moveDir >= 0) {
                lastDir[entity] = moveDir;
            }
            return moveDir;
        }
        if (bossPhase < 6 && bossHealth == 0) {
            int dir = pickDirection(entity, cellX, cellY);
            lastDir[entity] = dir;
            return dir;
        }
        // The score for standing still covers only the current cell, since steps is 0. This marks
        // that cell visited.
        int baseScore = scoreCell(cellX, cellY, dirIndex[entity - 1], 0, 0);
        // visited is not cleared between these four scorings, so a cell already scored for an
        // earlier direction adds nothing to a later one. Up claims cells first.
        if ((mapSprites[(cellY - 1) * 13 + cellX] & 128) == 0
                && (mapSprites[(cellY - 1) * 13 + cellX] & 512) == 0
                && (mapSprites[(cellY - 1) * 13 + cellX] & 256) == 0) {
            dirCost[0] = scoreCell(cellX, cellY - 1, dirIndex[entity - 1], dirCosts[dirIndex[entity - 1]], 0);
        } else {
            // -65535 ranks a blocked neighbour (bit 128, 256 or 512) below any scored one.
            dirCost[0] = -65535;
        }
        if ((mapSprites[cellY * 13 + cellX - 1] & 128) == 0
                && (mapSprites[cellY * 13 + cellX - 1] & 512) == 0
                && (mapSprites[cellY * 13 + cellX - 1] & 256) == 0) {
            dirCost[1] = scoreCell(cellX - 1, cellY, dirIndex[entity - 1], dirCosts[dirIndex[entity - 1]], 1);
        } else {
            dirCost[1] = -65535;
        }
        if ((mapSprites[(cellY + 1) * 13 + cellX] & 128) == 0
                && (mapSprites[(cellY + 1) * 13 + cellX] & 512) == 0
                && (mapSprites[(cellY + 1) * 13 + cellX] & 256) == 0) {
            dirCost[2] = scoreCell(cellX, cellY + 1, dirIndex[entity - 1], dirCosts[dirIndex[entity - 1]], 2);
        } else {
            dirCost[2] = -65535;
        }
        if ((mapSprites[cellY * 13 + cellX + 1] & 128) == 0
                && (mapSprites[cellY * 13 + cellX + 1] & 512) == 0
                && (mapSprites[cellY * 13 + cellX + 1] & 256) == 0) {
            dirCost[3] = scoreCell(cellX + 1, cellY, dirIndex[entity - 1], dirCosts[dirIndex[entity - 1]], 3);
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
        if (dirCost[0] < baseScore) {
            return -1;
        }
        // Reached only when the best score is negative but not below the standing score.
        if (dirCost[0] < 0) {
            // every direction scores badly: head for the most open area instead
            for (int idx = 0; idx < 143; idx++) {
                visited[idx] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            dirCost[0] = countOpenCells(cellX, cellY - 1, dirCosts[dirIndex[entity - 1]], 0);
            for (int idx = 0; idx < 143; idx++) {
                visited[idx] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            dirCost[1] = countOpenCells(cellX - 1, cellY, dirCosts[dirIndex[entity - 1]], 0);
            for (int idx = 0; idx < 143; idx++) {
                visited[idx] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            dirCost[2] = countOpenCells(cellX, cellY + 1, dirCosts[dirIndex[entity - 1]], 0);
            for (int idx = 0; idx < 143; idx++) {
                visited[idx] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            dirCost[3] = countOpenCells(cellX + 1, cellY, dirCosts[dirIndex[entity - 1]], 0);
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
        // If the best direction equals the homeDirs entry for the previous direction, the
        // second-ranked one is used instead.
        int pick = dirOrder[0];
        if (dirOrder[0] == homeDirs[lastDir[entity]]) {
            pick = dirOrder[1];
        }
        lastDir[entity] = pick;
        return pick;
    }

    // Scores the cells reachable within the given steps, never stepping back toward fromDir.
    private final int scoreCell(int x, int y, int entity, int steps, int fromDir) {
        int score = 0;
        // Depth-first search with a shared visited array, so each cell counts once, for whichever
        // path reaches it first in the order up, left, down, right.
        if (visited[y * 13 + x] != 1) {
            visited[y * 13 + x] = 1;
            // Bit 32 is tested first, so such a cell scores only -8000 whatever else it holds, and
            // the search still continues past it.
            if ((mapSprites[y * 13 + x] & 32) != 0) {
                score -= 8000;
            } else if (mapSprites[y * 13 + x] < 2) {
                score += 20;
            } else if ((mapSprites[y * 13 + x] & 1024) != 0) {
                score += enemyMinX[entity];
            } else if ((mapSprites[y * 13 + x] & 128) != 0) {
                return score + enemyMinY[entity];
            } else if ((mapSprites[y * 13 + x] & 2048) != 0) {
                score += enemyOffsetX[entity];
            } else if ((mapSprites[y * 13 + x] & 256) != 0) {
                // The weight grows with the steps left, so nearer cells count more: 3 steps left
                // with weight 10 gives 30. The search does not continue past this cell.
                return score + steps * enemyWidths[entity];
            } else if ((mapSprites[y * 13 + x] & 64) != 0) {
                score += chaseScores[entity];
            } else if ((mapSprites[y * 13 + x] & 512) != 0) {
                return 0;
            }
            if (steps > 0) {
                if (y > 0 && fromDir != 2) {
                    score += scoreCell(x, y - 1, entity, steps - 1, fromDir);
                }
                if (x > 0 && fromDir != 3) {
                    score += scoreCell(x - 1, y, entity, steps - 1, fromDir);
                }
                // The search never moves below row 9 or right of column 11.
                if (y < 9 && fromDir != 0) {
                    score += scoreCell(x, y + 1, entity, steps - 1, fromDir);
                }
                if (x < 11 && fromDir != 1) {
                    score += scoreCell(x + 1, y, entity, steps - 1, fromDir);
                }
            }
        }
        return score;
    }

    /**
     * Counts open cells reachable within the given steps; each reachable cell counts once through
     * visited. Cells with bit 32, 128, 256 or 512 count nothing and end that branch.
     */
    private final int countOpenCells(int x, int y, int steps, int blockedDir) {
        int open = 0;
        if (visited[y * 13 + x] != 1) {
            visited[y * 13 + x] = 1;
            if ((mapSprites[y * 13 + x] & 32) != 0) {
                return 0;
            }
            // A value of 0 or 1, bit 1024 or bit 64 counts as one open cell. Any other value, such
            // as a bare 2048, counts nothing but the search still passes through it.
            if (mapSprites[y * 13 + x] < 2) {
                open++;
            } else if ((mapSprites[y * 13 + x] & 1024) != 0) {
                open++;
            } else if ((mapSprites[y * 13 + x] & 128) != 0) {
                return 0;
            } else if ((mapSprites[y * 13 + x] & 256) != 0) {
                return 0;
            } else if ((mapSprites[y * 13 + x] & 64) != 0) {
                open++;
            } else if ((mapSprites[y * 13 + x] & 512) != 0) {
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

}
