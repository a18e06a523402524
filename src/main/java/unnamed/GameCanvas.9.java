package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

/**
 * Board is 13 columns by 11 rows, cell index row * 13 + column (143 cells). Directions are 0 up, 1
 * left, 2 down, 3 right.
 */
public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    static int screenState = 0;
    static int mode;
    static int actionKind;
    static int lastChoice;
    static boolean aiEnabled;
    static boolean busy = false;
    static int[] charWidths;
    static int viewX;
    static int viewY;
    /**
     * Indexed by itemTypes[unit - 1]: the search depth for scoreCell and countReachable.
     */
    final int[] maxLevels = {3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Path depth for encodePathScore, per item type.
     */
    final int[] levelSteps = {2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Worst encodePathScore value for depths 0 to 3: one to four bytes of 255.
     */
    final int[] colorMasks = {255, 65535, 16777215, -1};
    // Opposite direction for each direction index (up, left, down, right)
    final int[] colorOrder = {2, 3, 0, 1};
    static int totalLevels;
    public int speedFactor = 1;
    public Vector messages = new Vector<>();
    public Random random;
    public boolean forceMove;
    public int[] tileMap = new int[143];
    public int[] cellFlags;
    public int[] visited;
    /**
     * Threat map rebuilt from tileMap by buildThreatMap.
     */
    public int[] itemStock = new int[143];
    /**
     * Per item type, scoreCell adds offsetsX for bit 1024, offsetsY for 128, shiftX for 2048,
     * shiftY per remaining step for 256, and durations for 64.
     */
    final int[] offsetsX = {-700, -700, -700, -1000, -700, -700, -1000, -1000};
    final int[] offsetsY = {-5000, -5000, -5000, -5000, -5000, -3000, -7000, -5000};
    final int[] shiftX = {-300, -100, 0, -500, 0, 500, -300, 200};
    final int[] shiftY = {50, 50, 250, 50, 50, 50, 50, 50};
    final int[] durations = {1200, 1200, 1200, 1200, 3000, 2000, 1200, 1200};
    public int[] itemTypes;
    public int[] blastRange = new int[4];
    public int[] playerX = new int[4];
    public int[] playerY = new int[4];
    public boolean[] playerAlive2 = new boolean[4];
    /**
     * Last direction chosen by each unit.
     */
    public int[] slotDamage = new int[4];
    public int blockedCount;
    public int level2;
    public int controlBits;
    public int[] hpBars = new int[4];
    public int[] lastTargetX = new int[4];
    public int[] lastTargetY = new int[4];
    public int activeCount2;

    /**
     * Returns a direction for unit, or -1 to stay, and records it in slotDamage so the next call
     * can avoid reversing. Positions are pixels at 18 per cell and adding 9 rounds to the nearest
     * cell, so x 26 gives column 1 and x 27 gives column 2.
     */
    private int chooseMove(int unit) {
        int playerIndex = unit;
        int[] moveTypes = new int[]{0, 1, 2, 3};
        int[] moveStrategy = new int[]{0, 0, 0, 0};
        int col = (this.playerX[playerIndex] + 9) / 18;
        int row = (this.playerY[playerIndex] + 9) / 18;
        // Nearby threat switches to the escape search on itemStock. hpBars and lastTarget record
        // that decision.
        if (this.isAreaClear(col, row)) {
            int bestMove = this.chooseBestDirection(unit, col, row);
            this.hpBars[playerIndex] = bestMove;
            this.lastTargetX[playerIndex] = this.playerX[playerIndex];
            this.lastTargetY[playerIndex] = this.playerY[playerIndex];
            if (bestMove >= 0) {
                this.slotDamage[playerIndex] = bestMove;
                return bestMove;
            }

            return bestMove;
        }


        // Neighbour scoring runs only while some 128 cells remain or there are at least six 256
        // cells, as counted by countFlags. Otherwise a random non-reversing step is taken.
        if (this.level2 >= 6 || this.blockedCount != 0) {
            // Staying put is scored at depth 0 and sets the bar the best neighbour must reach.
            // visited is not reset between these calls, so cells scored for an earlier direction
            // add 0 to later ones, and the order up, left, down, right affects the totals.
            int simpleMove = this.scoreCell(col, row, itemTypes[unit - 1], 0, 0);
            if ((this.cellFlags[(row - 1) * 13 + col] & 128) == 0 && (this.cellFlags[(row - 1) * 13 + col] & 512) == 0 && (this.cellFlags[(row - 1) * 13 + col] & 256) == 0) {
                moveStrategy[0] = this.scoreCell(col, row - 1, itemTypes[unit - 1], maxLevels[itemTypes[unit - 1]], 0);
            } else {
                // -65535 marks a neighbour holding 128, 256 or 512 as not enterable.
                moveStrategy[0] = -65535;
            }

            if ((this.cellFlags[row * 13 + col - 1] & 128) == 0 && (this.cellFlags[row * 13 + col - 1] & 512) == 0 && (this.cellFlags[row * 13 + col - 1] & 256) == 0) {
                moveStrategy[1] = this.scoreCell(col - 1, row, itemTypes[unit - 1], maxLevels[itemTypes[unit - 1]], 1);
            } else {
                moveStrategy[1] = -65535;
            }

            if ((this.cellFlags[(row + 1) * 13 + col] & 128) == 0 && (this.cellFlags[(row + 1) * 13 + col] & 512) == 0 && (this.cellFlags[(row + 1) * 13 + col] & 256) == 0) {
                moveStrategy[2] = this.scoreCell(col, row + 1, itemTypes[unit - 1], maxLevels[itemTypes[unit - 1]], 2);
            } else {
                moveStrategy[2] = -65535;
            }

            if ((this.cellFlags[row * 13 + col + 1] & 128) == 0 && (this.cellFlags[row * 13 + col + 1] & 512) == 0 && (this.cellFlags[row * 13 + col + 1] & 256) == 0) {
                moveStrategy[3] = this.scoreCell(col + 1, row, itemTypes[unit - 1], maxLevels[itemTypes[unit - 1]], 3);
            } else {
                moveStrategy[3] = -65535;
            }

            // Sort directions by score, best first
            for (int i = 0; i < 3; ++i) {
                for (int j = i + 1; j < 4; ++j) {
                    if (moveStrategy[j] > moveStrategy[i]) {
                        int tmp = moveTypes[i];
                        moveTypes[i] = moveTypes[j];
                        moveTypes[j] = tmp;
                        tmp = moveStrategy[i];
                        moveStrategy[i] = moveStrategy[j];
                        moveStrategy[j] = tmp;
                    }
                }
            }

            if (moveStrategy[0] < simpleMove) {
                return -1;
            } else {
                // Every neighbour scores negative, so fall back to the direction with the most
                // reachable cells. visited is cleared before each probe and the unit's own cell
                // marked, so no count passes back through it.
                if (moveStrategy[0] < 0) {
                    // No good move: pick the direction with the most reachable free cells
                    for (playerIndex = 0; playerIndex < 143; ++playerIndex) {
                        this.visited[playerIndex] = 0;
                    }

                    this.visited[row * 13 + col] = 1;
                    moveStrategy[0] = this.countReachable(col, row - 1, maxLevels[itemTypes[unit - 1]], 0);

                    for (playerIndex = 0; playerIndex < 143; ++playerIndex) {
                        this.visited[playerIndex] = 0;
                    }

                    this.visited[row * 13 + col] = 1;
                    moveStrategy[1] = this.countReachable(col - 1, row, maxLevels[itemTypes[unit - 1]], 0);

                    for (playerIndex = 0; playerIndex < 143; ++playerIndex) {
                        this.visited[playerIndex] = 0;
                    }

                    this.visited[row * 13 + col] = 1;
                    moveStrategy[2] = this.countReachable(col, row + 1, maxLevels[itemTypes[unit - 1]], 0);

                    for (playerIndex = 0; playerIndex < 143; ++playerIndex) {
                        this.visited[playerIndex] = 0;
                    }

                    this.visited[row * 13 + col] = 1;
                    moveStrategy[3] = this.countReachable(col + 1, row, maxLevels[itemTypes[unit - 1]], 0);

                    for (playerIndex = 0; playerIndex < 4; ++playerIndex) {
                        moveTypes[playerIndex] = playerIndex;
                    }

                    for (int i = 0; i < 3; ++i) {
                        for (int j = i + 1; j < 4; ++j) {
                            if (moveStrategy[j] > moveStrategy[i]) {
                                int tmp = moveTypes[i];
                                moveTypes[i] = moveTypes[j];
                                moveTypes[j] = tmp;
                                tmp = moveStrategy[i];
                                moveStrategy[i] = moveStrategy[j];
                                moveStrategy[j] = tmp;
                            }
                        }
                    }

                    this.slotDamage[unit] = moveTypes[0];
                    return moveTypes[0];
                } else {
                    // Avoid turning straight back
                    playerIndex = moveTypes[0];
                    // slotDamage holds the last direction and colorOrder gives its reverse.
                    if (moveTypes[0] == this.colorOrder[this.slotDamage[unit]]) {
                        playerIndex = moveTypes[1];
                    }

                    this.slotDamage[unit] = playerIndex;
                    return playerIndex;
                }
            }
        } else {
            int direction = this.chooseDirection(unit, col, row);
            this.slotDamage[unit] = direction;
            return direction;
        }
    }

    /**
     * Scores a cell plus its neighbours up to n steps further. Only the first matching flag
     * counts, in this order. 128 and 256 cells end the walk there, and 512 scores 0. exclude is
     * the probe direction, and the walk never steps in its reverse, so it spreads away from the
     * unit.
     */
    private int scoreCell(int x, int y, int myIndex, int n, int exclude) {
        int total = 0;
        if (this.visited[y * 13 + x] == 1) {
            return 0;
        } else {
            this.visited[y * 13 + x] = 1;
            if ((this.cellFlags[y * 13 + x] & 32) != 0) {
                total -= 8000;
            } else if (this.cellFlags[y * 13 + x] < 2) {
                total += 20;
            } else if ((this.cellFlags[y * 13 + x] & 1024) != 0) {
                total += this.offsetsX[myIndex];
            } else if ((this.cellFlags[y * 13 + x] & 128) != 0) {
                total += this.offsetsY[myIndex];
                return total;
            } else if ((this.cellFlags[y * 13 + x] & 2048) != 0) {
                total += this.shiftX[myIndex];
            } else if ((this.cellFlags[y * 13 + x] & 256) != 0) {
                // Nearer 256 cells weigh more because n is larger there. With depth 3 and shiftY
                // 50, a neighbour gives 150 and one step further gives 100.
                total += n * this.shiftY[myIndex];
                return total;
            } else if ((this.cellFlags[y * 13 + x] & 64) != 0) {
                total += this.durations[myIndex];
            } else if ((this.cellFlags[y * 13 + x] & 512) != 0) {
                return 0;
            }

            if (n > 0) {
                // Neighbours are followed only within columns 0 to 11 and rows 0 to 9.
                if (y > 0 && exclude != 2) {
                    total += this.scoreCell(x, y - 1, myIndex, n - 1, exclude);
                }

                if (x > 0 && exclude != 3) {
                    total += this.scoreCell(x - 1, y, myIndex, n - 1, exclude);
                }

                if (y < 9 && exclude != 0) {
                    total += this.scoreCell(x, y + 1, myIndex, n - 1, exclude);
                }

                if (x < 11 && exclude != 1) {
                    total += this.scoreCell(x + 1, y, myIndex, n - 1, exclude);
                }
            }

            return total;
        }
    }

    /**
     * Counts open cells (0 or 1, 1024, 64) reachable within n steps. Cells with 32, 128, 256 or
     * 512 stop the walk, and other flags add nothing but pass it on.
     */
    private int countReachable(int x, int y, int n, int exclude) {
        int total = 0;
        if (this.visited[y * 13 + x] == 1) {
            return 0;
        } else {
            this.visited[y * 13 + x] = 1;
            if ((this.cellFlags[y * 13 + x] & 32) != 0) {
                return 0;
            } else {
                if (this.cellFlags[y * 13 + x] < 2) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 1024) != 0) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 128) != 0) {
                    return 0;
                } else if ((this.cellFlags[y * 13 + x] & 256) != 0) {
                    return 0;
                } else if ((this.cellFlags[y * 13 + x] & 64) != 0) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 512) != 0) {
                    return 0;
                }

                if (n > 0) {
                    if (y > 0) {
                        total += this.countReachable(x, y - 1, n - 1, exclude);
                    }

                    if (x > 0) {
                        total += this.countReachable(x - 1, y, n - 1, exclude);
                    }

                    if (y < 9) {
                        total += this.countReachable(x, y + 1, n - 1, exclude);
                    }

                    if (x < 11) {
                        total += this.countReachable(x + 1, y, n - 1, exclude);
                    }
                }

                return total;
            }
        }
    }

    /**
     * Same walk as countReachable, except 1024 cells are passed through without being counted.
     */
    private int countReachableSimple(int x, int y, int n, int exclude) {
        int total = 0;
        if (this.visited[y * 13 + x] == 1) {
            return 0;
        } else {
            this.visited[y * 13 + x] = 1;
            if ((this.cellFlags[y * 13 + x] & 32) != 0) {
                return 0;
            } else {
                if (this.cellFlags[y * 13 + x] < 2) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 128) != 0) {
                    return 0;
                } else if ((this.cellFlags[y * 13 + x] & 256) != 0) {
                    return 0;
                } else if ((this.cellFlags[y * 13 + x] & 64) != 0) {
                    ++total;
                } else if ((this.cellFlags[y * 13 + x] & 512) != 0) {
                    return 0;
                }

                if (n > 0) {
                    if (y > 0) {
                        total += this.countReachableSimple(x, y - 1, n - 1, exclude);
                    }

                    if (x > 0) {
                        total += this.countReachableSimple(x - 1, y, n - 1, exclude);
                    }

                    if (y < 9) {
                        total += this.countReachableSimple(x, y + 1, n - 1, exclude);
                    }

                    if (x < 11) {
                        total += this.countReachableSimple(x + 1, y, n - 1, exclude);
                    }
                }

                return total;
            }
        }
    }

    /**
     * The ray lengths are not kept. Walking each ray matters only because isBlocked sets forceMove
     * when it meets a cell holding exactly 2048 before any blocking cell.
     */
    private void scanLinesOfSight(int playerIdx) {
        int bombRange = this.blastRange[playerIdx];
        int col = (this.playerX[playerIdx] + 9) / 18;
        int row = (this.playerY[playerIdx] + 9) / 18;

        int range;
        for (range = 1; range <= bombRange && !this.isBlocked(col, row - range); ++range) {
            ;
        }

        for (range = 1; range <= bombRange && !this.isBlocked(col, row + range); ++range) {
            ;
        }

        for (range = 1; range <= bombRange && !this.isBlocked(col - range, row); ++range) {
            ;
        }

        for (range = 1; range <= bombRange && !this.isBlocked(col + range, row); ++range) {
            ;
        }

    }

    private boolean isBlocked(int x, int y) {
        int idx = y * 13 + x;
        int flags = this.cellFlags[idx];
        // 2048 and 512 count only when no other bit is set, while bit 256 blocks whatever else is
        // set.
        if (flags == 2048) {
            this.forceMove = true;
            return true;
        } else if (flags == 512) {
            return true;
        } else if ((flags & 256) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * blockedCount counts tileMap cells with bit 128 and level2 those with bit 256. Both feed the
     * strategy choice in chooseMove.
     */
    private void countFlags() {
        this.blockedCount = 0;
        this.level2 = 0;

        for (int x = 0; x < 13; ++x) {
            for (int y = 0; y < 11; ++y) {
                int flags;
                if (((flags = this.tileMap[y * 13 + x]) & 128) != 0) {
                    ++this.blockedCount;
                }

                if ((flags & 256) != 0) {
                    ++this.level2;
                }
            }
        }

    }

    /**
     * Tries directions cyclically from a random start, so start 3 tries 3, 0, 1, 2. It skips the
     * reverse of the last move and any cell that countReachable at depth 0 scores as 0, and
     * returns -1 when none qualifies.
     */
    private int chooseDirection(int id, int col, int row) {
        int[] offsetX = new int[]{0, -1, 0, 1};
        int[] offsetY = new int[]{-1, 0, 1, 0};
        int startDir = this.randomBelow(4);

        for (int i = 0; i < 4; ++i) {
            int dir;
            if ((dir = i + startDir & 3) != this.colorOrder[this.slotDamage[id]] && this.countReachable(col + offsetX[dir], row + offsetY[dir], 0, 0) != 0) {
                return dir;
            }
        }

        return -1;
    }

    /**
     * Rebuilds itemStock from tileMap: the low six bits hold a threat level and bits 128, 256 and
     * 512 are kept. Each tile in messages is spread exactly once.
     */
    private void buildThreatMap() {
        int p;
        for (p = 0; p < 4; ++p) {
            this.lastTargetX[p] = -1;
            this.lastTargetY[p] = -1;
            this.hpBars[p] = 255;
        }

        System.arraycopy(this.tileMap, 0, this.itemStock, 0, 143);

        for (p = 0; p < 13; ++p) {
            for (int r = 0; r < 11; ++r) {
                // 928 is 512|256|128|32. Cells with none of these bits start at 0, leaving the low
                // six bits free for threat levels.
                if ((this.itemStock[r * 13 + p] & 928) == 0) {
                    this.itemStock[r * 13 + p] &= 928;
                }

                // A lone 128 cell becomes 129, which gives it threat level 1 in the low six bits.
                if (this.itemStock[r * 13 + p] == 128) {
                    this.itemStock[r * 13 + p] = 129;
                }
            }
        }

        int n = this.messages.size();
        boolean[] done = new boolean[n];

        for (int i = 0; i < n; ++i) {
            int selected = this.pickNextUnit(done);
            this.markThreatArea(selected);
            done[selected] = true;
        }

    }

    private int pickNextUnit(boolean[] done) {
        int selected = 0;
        int fallback = 0;

        for (int i = 0; i < this.messages.size(); ++i) {
            if (!done[i]) {
                Tile p = (Tile) this.messages.elementAt(i);
                int col = p.column / 18;
                int row = p.row / 18;
                // A tile already inside a threat area is taken first. markThreatArea can then
                // raise its value to the threat reaching it before spreading it further.
                if ((this.itemStock[row * 13 + col] & 63) != 0) {
                    return i;
                }

                if (fallback > p.size) {
                    fallback = p.size;
                    selected = i;
                }
            }
        }

        return selected;
    }

    private void markThreatArea(int id) {
        Tile p = (Tile) this.messages.elementAt(id);
        int col = p.column / 18;
        int row = p.row / 18;
        int idx = row * 13 + col;
        int range = p.index;
        // Threat is 40 minus size, and a tile in a more threatened cell inherits that level.
        // Example: size 30 gives 10, but a cell already at 25 makes it 25.
        int val = 40 - p.size;
        if ((this.itemStock[idx] & 63) > val) {
            val = this.itemStock[idx] & 63;
        }

        // Bit 128 makes encodePathScore treat the tile's own cell as deadly. 128 lies outside 768,
        // so the rays below still start on this cell.
        this.itemStock[idx] = val | 128;

        // Spread the threat along each axis until a wall or trap stops it
        int current;
        int r;
        // Each ray stops at the first 256 or 512 cell and only raises cells. A raised cell keeps
        // just the threat value and drops its other bits.
        for (r = row; r >= row - range && r >= 0; --r) {
            if ((this.itemStock[r * 13 + col] & 768) != 0) {
                break;
            }

            current = this.itemStock[r * 13 + col] & 63;
            if (current < val) {
                this.itemStock[r * 13 + col] = val;
            }
        }

        for (r = row; r <= row + range && r <= 11; ++r) {
            if ((this.itemStock[r * 13 + col] & 768) != 0) {
                break;
            }

            current = this.itemStock[r * 13 + col] & 63;
            if (current < val) {
                this.itemStock[r * 13 + col] = val;
            }
        }

        for (r = col; r <= col + range && r <= 13; ++r) {
            if ((this.itemStock[row * 13 + r] & 768) != 0) {
                break;
            }

            current = this.itemStock[row * 13 + r] & 63;
            if (current < val) {
                this.itemStock[row * 13 + r] = val;
            }
        }

        for (r = col; r >= col - range && r >= 0; --r) {
            if ((this.itemStock[row * 13 + r] & 768) != 0) {
                break;
            }

            current = this.itemStock[row * 13 + r] & 63;
            if (current < val) {
                this.itemStock[row * 13 + r] = val;
            }
        }

    }

    /**
     * True sends chooseMove into the escape search. That happens when player 0 is gone with fewer
     * than eight 256 cells, when controlBits has both 16 and 32 set, or when the 5x5 square holds
     * a threatened, tile-marked (191 is 128 plus the threat bits) or bit-32 cell.
     */
    private boolean isAreaClear(int col, int row) {
        if (!this.playerAlive2[0] && this.level2 < 8) {
            return true;
        } else if ((this.controlBits & 48) == 48) {
            return true;
        } else {
            for (int dx = col - 2; dx <= col + 2; ++dx) {
                for (int dy = row - 2; dy <= row + 2; ++dy) {
                    if (dx >= 0 && dx < 13 && dy >= 0 && dy < 11 && (this.itemStock[dy * 13 + dx] & 191) != 0) {
                        return true;
                    }

                    if (dx >= 0 && dx < 13 && dy >= 0 && dy < 11 && (this.tileMap[dy * 13 + dx] & 32) != 0) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * distances[4] scores staying put. Each probe clears visitedC and marks the start so no path
     * runs back through it. Depth is levelSteps, or 1 once player 0 is gone.
     */
    private int chooseBestDirection(int unit, int startX, int startY) {
        boolean[] visitedC = new boolean[143];
        int[] distances = new int[5];
        int choosedirection = -1;
        int minDistance;
        if (this.playerAlive2[0]) {
            minDistance = this.levelSteps[this.itemTypes[unit - 1]];
        } else {
            minDistance = 1;
        }

        distances[4] = this.encodePathScore(startX, startY, minDistance, visitedC, 0);

        int d;
        for (d = 0; d < 143; ++d) {
            visitedC[d] = false;
        }

        visitedC[startY * 13 + startX] = true;
        if (startY - 1 >= 0) {
            distances[0] = this.encodePathScore(startX, startY - 1, minDistance, visitedC, 0);
        } else {
            // An off-board side gets the worst value, the same as the starting bar, so it can
            // never win outright.
            distances[0] = this.colorMasks[minDistance];
        }

        for (d = 0; d < 143; ++d) {
            visitedC[d] = false;
        }

        visitedC[startY * 13 + startX] = true;
        if (startY + 1 < 11) {
            distances[2] = this.encodePathScore(startX, startY + 1, minDistance, visitedC, 0);
        } else {
            distances[2] = this.colorMasks[minDistance];
        }

        for (d = 0; d < 143; ++d) {
            visitedC[d] = false;
        }

        visitedC[startY * 13 + startX] = true;
        if (startX - 1 >= 0) {
            distances[1] = this.encodePathScore(startX - 1, startY, minDistance, visitedC, 0);
        } else {
            distances[1] = this.colorMasks[minDistance];
        }

        for (d = 0; d < 143; ++d) {
            visitedC[d] = false;
        }

        visitedC[startY * 13 + startX] = true;
        if (startX + 1 < 13) {
            distances[3] = this.encodePathScore(startX + 1, startY, minDistance, visitedC, 0);
        } else {
            distances[3] = this.colorMasks[minDistance];
        }

        d = this.colorMasks[minDistance];
        int best;
        if ((this.activeCount2 == 1 || !this.playerAlive2[0] && this.level2 < 8) && (choosedirection = this.findNearestUnitDirection(unit, distances)) != -1) {
            return choosedirection;
        } else {
            // Take the least dangerous direction, breaking ties at random
            for (best = 0; best < 4; ++best) {
                if (distances[best] < d) {
                    d = distances[best];
                    choosedirection = best;
                } else if (distances[best] == d && this.randomBelow(2) == 0) {
                    choosedirection = best;
                }
            }

            // -1 means stay: either nothing beat the bar, or staying scores lower than the best
            // direction.
            if (d == this.colorMasks[minDistance] || distances[4] < d) {
                choosedirection = -1;
            }

            return choosedirection;
        }
    }

    /**
     * Bits 5 and 6 of controlBits name the unit allowed to chase. With one active unit, bit 5 must
     * be clear and the target is unit 0. Squared distances avoid a square root.
     */
    private int findNearestUnitDirection(int currentUnit, int[] distances) {
        if (this.activeCount2 == 1) {
            if ((this.controlBits >> 5 & 1) != 0) {
                return -1;
            }
        } else if ((this.controlBits >> 5 & 3) != currentUnit) {
            return -1;
        }

        int currX = this.playerX[currentUnit];
        int currY = this.playerY[currentUnit];
        int minDistance = Integer.MAX_VALUE;
        int bestPeer = -1;

        int d;
        int dist;
        for (d = 1; d < 4; ++d) {
            if (d != currentUnit && this.playerAlive2[d]) {
                int dx = this.playerX[d] - currX;
                int dy = this.playerY[d] - currY;
                dist = dx * dx + dy * dy;
                if (dist < minDistance) {
                    minDistance = dist;
                    bestPeer = d;
                }
            }
        }

        if (this.activeCount2 == 1) {
            bestPeer = 0;
        }

        if (bestPeer < 0) {
            return -1;
        } else {
            d = this.playerX[bestPeer] - currX;
            dist = this.playerY[bestPeer] - currY;
            int direction = 0;
            int rand;
            if (minDistance == 0) {
                // Units on the same spot pick any direction. >>> 1 keeps the value non-negative
                // before %.
                rand = (this.random.nextInt() >>> 1) % 4;
                direction = rand;
            } else {
                // rand is 0 here, so the step is vertical unless the rows already match, in which
                // case it is horizontal.
                rand = (this.random.nextInt() >>> 1) % 1;
                if (d == 0 || rand == 0) {
                    direction = dist > 0 ? 2 : 0;
                }

                if (dist == 0 || rand != 0) {
                    direction = d > 0 ? 3 : 1;
                }
            }

            // A direction scoring 255 or more is refused.
            return distances[direction] >= 255 ? -1 : direction;
        }
    }

    // Packs one danger byte per step of the safest path, so smaller values mean safer paths
    private int encodePathScore(int x, int y, int steps, boolean[] visited, int bestScore) {
        int[] childScores = new int[]{0, 0, 0, 0};

        // Unexplored directions keep this maximum, so they never win the minimum below.
        for (int i = 0; i < 4; ++i) {
            childScores[i] = 16777215;
        }

        visited[y * 13 + x] = true;
        int currScore = 0;
        int val;
        int encoded;
        // Bits 128, 256 or 512 (896) in itemStock, or bit 32 in tileMap, make the cell deadly.
        if (((val = this.itemStock[y * 13 + x]) & 896) != 0 || (this.tileMap[y * 13 + x] & 32) != 0) {
            currScore = 255;
        } else if ((encoded = val & 63) != 0) {
            // Threat levels up to 33 shrink to 0..8, so 20 gives 5. Anything above 33 counts as
            // deadly, like a blocked cell.
            currScore = encoded <= 33 ? encoded / 4 : 255;
        }

        // Earlier steps are shifted up and this cell's danger goes in the low byte, so danger on
        // the first step outweighs danger further along when scores are compared.
        encoded = bestScore << 8 | currScore;
        if (currScore == 255) {
            // A deadly cell pads the remaining steps with 255 bytes, so stopping early still
            // compares as worse than a full-length path. Example: steps 3 from bestScore 0 gives
            // 0xFF, then 0xFFFF, then 0xFFFFFF.
            for (int i = steps - 1; i > 0; --i) {
                encoded = encoded << 8 | 255;
            }

            return encoded;
        } else if (steps <= 1) {
            return encoded;
        } else {
            // visited is shared and never cleared on return. A cell reached by an earlier branch
            // (up, down, right, left) is skipped by later ones.
            if (y - 1 >= 0 && !visited[(y - 1) * 13 + x]) {
                childScores[0] = this.encodePathScore(x, y - 1, steps - 1, visited, encoded);
            }

            if (y + 1 < 11 && !visited[(y + 1) * 13 + x]) {
                childScores[2] = this.encodePathScore(x, y + 1, steps - 1, visited, encoded);
            }

            if (x + 1 < 13 && !visited[y * 13 + x + 1]) {
                childScores[3] = this.encodePathScore(x + 1, y, steps - 1, visited, encoded);
            }

            if (x - 1 >= 0 && !visited[y * 13 + x - 1]) {
                childScores[1] = this.encodePathScore(x - 1, y, steps - 1, visited, encoded);
            }

            val = 16777215;

            for (int i = 0; i < 4; ++i) {
                if (childScores[i] < val) {
                    val = childScores[i];
                }
            }

            return encoded << 8 | val;
        }
    }
}
