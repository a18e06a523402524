import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class BombermanCanvas extends GameCanvas implements PlayerListener, CommandListener {

    public static int mode = 0;

    public static String    message;
    public static boolean   paused = false;

    public static boolean   ready;
    public static int[]     scores;
    public static int[]     positions;

    public static boolean   inGameplay = false;
    public static boolean   hasSavedGame = false;
    /**
     * Fixed at class load while mode is still 0, so later changes to mode do not update it.
     */
    public static final boolean isLevelSelect = mode == 15;
    public static int selectedIndex = -1;
    public static int lastGameAction = -1;
    /**
     * Like isLevelSelect, fixed at class load while mode is 0.
     */
    public static final boolean hasDebugLayout = mode == 16;

    public static int ALT_CHARSET_LENGTH    ;
    public static Image fontImage;
    public static Image altFontImage;

    public static int frameCounter2 = 0;

    public static int lastCount ;

    public TextResource menu;

    public static int localeIndex = 0;

    public static int   labelCount;

    public  static String[] labels;
    public static String[]  instructionLines;
    public static int       frame;
    public static int       menuRows;
    public static int       itemCount;
    public static int       lineHeight;
    public Vector           bombs;
    public final int moveCosts[] = { 3,3,3,3,3,3,3,3 };
    /**
     * Search depth in chooseMove, picked by frameData.
     */
    public final int[] tileStepsB = { 2,2,2,2,2,2,2,2 };

    /**
     * Indexed by search depth, each value is one byte wider than a packed path of that depth and
     * serves as the no-move value.
     */
    public final int[] colorMasks = {0xff,0xffff,0xffffff,~0};
    /**
     * The opposite of each direction (0 up, 1 left, 2 down, 3 right).
     */
    public final int[] colorOrder = {2,3,0,1};
    public Random           random;

    public static int       frameCounter;
    public static int       quitCode;

    public static boolean isFinished;

    public static int       canvasWidth;
    public static int       height;
    public static int       scaledWidth;
    public static int       boardHeight;
    public static int       rowGap;
    public static int       originX;
    public static boolean compactLayout;
    public static String[]gameTexts;

    public Graphics graphics;

    public Image[] tiles = new Image[151];
    public Image[] backgroundImages = new Image[4];
    public Image[] hudImages = new Image[16];

    /**
     * Indexed by track number, so tracks run 0 to 18.
     */
    public Player[] players = new Player[19];

    // 0 = sound off, 2 = music only, 3 = sound effects only
    public int autoRepeat = 1;
    public int activeTrack = -1;
    public int hoverIndex = -1;
    public Font font;
    public int animFrame;
    public int stateCounter;
    public int gameState2;
    public int previousScreen;
    public int currentScore;
    public int bestScore;
    public int cursorY;
    public int coins;
    public int[] tileMap;
    public int[] tileScores;
    public int[] frameData;
    public int frameCount;
    public int[] itemLevel;
    public int[] actorFlags;
    public int[] bombCount;
    public int[] capacity;
    public int[] posX;
    public int[] posY;
    public int[] animFrame2;
    public boolean[] alive;
    public int[] lifeCounts;
    public int activeBulletCount;
    public int[] itemTypes;
    public int combo;
    public int itemValue;
    public boolean hasItemDrop;
    public int[] dropTable;
    public int[] dropChance;
    public int[] dropWeight;
    public int activeCount;
    public static int pendingLevel;

    // Picks a random direction, other than the blocked one, that leads somewhere reachable.
    private int pickDirection(int actor, int x, int y) {
        int[] offsetX = {0, -1, 0, 1};
        int[] offsetY = {-1, 0, 1, 0};
        int start = this.randomBelow(4);
        for (int step = 0; step < 4; step++) {
            int dir = step + start & 3;
            // colorOrder maps each direction to its opposite, so the direction opposite
            // itemTypes[actor] is never returned.
            if (dir != this.colorOrder[this.itemTypes[actor]]
                    && this.countReachable(x + offsetX[dir], y + offsetY[dir], 0, 0) != 0) {
                return dir;
            }
        }
        return -1;
    }

    // Rebuilds the danger map from the tile map and all bombs on the board.
    private void computeTargets() {
        for (int slot = 0; slot < 4; ++slot) {
            this.dropChance[slot] = -1;
            this.dropWeight[slot] = -1;
            this.dropTable[slot] = 255;
        }

        // tileScores is rebuilt from tileMap over all 143 cells (13 columns by 11 rows, index row
        // * 13 + col). Its low six bits hold danger, bit 128 marks a bomb cell, and bits 256 and
        // 512 stop a blast.
        System.arraycopy(this.tileMap, 0, this.tileScores, 0, 143);

        for (int col = 0; col < 13; ++col) {
            for (int row = 0; row < 11; ++row) {
                // A cell with none of bits 32, 128, 256 or 512 (928) is cleared to 0. A cell with
                // any of them keeps all of its bits.
                if ((this.tileScores[row * 13 + col] & 928) == 0) {
                    this.tileScores[row * 13 + col] &= 928;
                }

                // A cell holding only 128 gets danger 1, so its low six bits are nonzero like
                // those of other bomb cells.
                if (this.tileScores[row * 13 + col] == 128) {
                    this.tileScores[row * 13 + col] = 129;
                }
            }
        }

        int count = this.bombs.size();
        boolean[] visited = new boolean[count];

        // Bombs are handled one at a time in the order nextUnvisited gives, so a bomb already
        // inside a blast takes on that blast's danger before spreading its own.
        for (int n = 0; n < count; ++n) {
            int index = this.nextUnvisited(visited);
            this.markBlastArea(index);
            visited[index] = true;
        }
    }

    // Prefers a bomb lying in another blast, else the one with the lowest timer.
    private int nextUnvisited(boolean[] visited) {
        // Only called while an unvisited bomb remains. With none left it would return 0.
        int chosen = 0;
        int lowest = Integer.MAX_VALUE;

        for (int index = 0; index < this.bombs.size(); ++index) {
            if (!visited[index]) {
                Bomb bomb = (Bomb) this.bombs.elementAt(index);
                // Pixel positions map to cells 18 pixels wide.
                int col = bomb.x / 18;
                int row = bomb.y / 18;
                if ((this.tileScores[row * 13 + col] & 63) != 0) {
                    return index;
                }

                // Lower distance means the bomb goes off sooner.
                if (lowest > bomb.distance) {
                    lowest = bomb.distance;
                    chosen = index;
                }
            }
        }

        return chosen;
    }

    private void markBlastArea(int index) {
        Bomb bomb = (Bomb) this.bombs.elementAt(index);
        int col = bomb.x / 18;
        int row = bomb.y / 18;
        int cell = row * 13 + col;
        int range = bomb.range;
        // Example: distance 10 gives danger 30, which pathCost turns into a step cost of 7. A
        // distance below 7 gives danger above 33, which pathCost treats as blocked.
        int danger = 40 - bomb.distance;
        int existing = this.tileScores[cell] & 63;
        // A bomb lying in a stronger blast keeps that blast's danger, so chained bombs share the
        // earliest level.
        if (existing > danger) {
            danger = existing;
        }

        this.tileScores[cell] = 128 | danger;

        // Each arm runs up to range cells and stops at the first cell with bit 256 or 512. A cell
        // inside has its whole value replaced by danger when its own danger is lower, so the bomb
        // cell keeps bit 128.
        for (int pos = row; pos >= row - range && pos >= 0 && (this.tileScores[pos * 13 + col] & 768) == 0; --pos) {
            if ((this.tileScores[pos * 13 + col] & 63) < danger) {
                this.tileScores[pos * 13 + col] = danger;
            }
        }

        for (int pos = row; pos <= row + range && pos <= 11 && (this.tileScores[pos * 13 + col] & 768) == 0; ++pos) {
            if ((this.tileScores[pos * 13 + col] & 63) < danger) {
                this.tileScores[pos * 13 + col] = danger;
            }
        }

        for (int pos = col; pos <= col + range && pos <= 13 && (this.tileScores[row * 13 + pos] & 768) == 0; ++pos) {
            if ((this.tileScores[row * 13 + pos] & 63) < danger) {
                this.tileScores[row * 13 + pos] = danger;
            }
        }

        for (int pos = col; pos >= col - range && pos >= 0 && (this.tileScores[row * 13 + pos] & 768) == 0; --pos) {
            if ((this.tileScores[row * 13 + pos] & 63) < danger) {
                this.tileScores[row * 13 + pos] = danger;
            }
        }
    }

    /**
     * Always true while player 0 is dead and combo is below 8, or when itemValue has both bits 16
     * and 32. Otherwise it checks the 5 by 5 cells around (x, y), clipped to the board, for a
     * bomb, danger or tileMap bit 32.
     */
    private boolean isThreatened(int x, int y) {
        if (!this.alive[0] && this.combo < 8) {
            return true;
        } else if ((this.itemValue & 48) == 48) {
            return true;
        } else {
            for (int col = x - 2; col <= x + 2; ++col) {
                for (int row = y - 2; row <= y + 2; ++row) {
                    if (col >= 0 && col < 13 && row >= 0 && row < 11 && (
                            (this.tileScores[row * 13 + col] & 191) != 0 ||
                                    (this.tileMap[row * 13 + col] & 32) != 0)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Returns 0 up, 1 left, 2 down, 3 right, or -1 to stay. costs[4] holds the value of staying
     * put.
     */
    private int chooseMove(int actor, int x, int y) {
        boolean[] visited = new boolean[143];
        int[] costs = new int[5];
        // Depth is 2 for every frameData entry while player 0 lives, else 1. frameData[actor - 1]
        // needs actor to be at least 1.
        int depth = this.alive[0] ? this.tileStepsB[this.frameData[actor - 1]] : 1;
        costs[4] = this.pathCost(x, y, depth, visited, 0);

        for (int cell = 0; cell < 143; ++cell) {
            visited[cell] = false;
        }

        // Each direction starts from a fresh visited array with only the start cell marked, so no
        // path doubles back through it.
        visited[y * 13 + x] = true;
        if (y - 1 >= 0) {
            costs[0] = this.pathCost(x, y - 1, depth, visited, 0);
        } else {
            // An off-board side gets colorMasks[depth], the starting best, so it can win only a
            // tie that the final check then discards.
            costs[0] = this.colorMasks[depth];
        }

        for (int cell = 0; cell < 143; ++cell) {
            visited[cell] = false;
        }

        visited[y * 13 + x] = true;
        if (y + 1 < 11) {
            costs[2] = this.pathCost(x, y + 1, depth, visited, 0);
        } else {
            costs[2] = this.colorMasks[depth];
        }

        for (int cell = 0; cell < 143; ++cell) {
            visited[cell] = false;
        }

        visited[y * 13 + x] = true;
        if (x - 1 >= 0) {
            costs[1] = this.pathCost(x - 1, y, depth, visited, 0);
        } else {
            costs[1] = this.colorMasks[depth];
        }

        for (int cell = 0; cell < 143; ++cell) {
            visited[cell] = false;
        }

        visited[y * 13 + x] = true;
        if (x + 1 < 13) {
            costs[3] = this.pathCost(x + 1, y, depth, visited, 0);
        } else {
            costs[3] = this.colorMasks[depth];
        }

        int best = this.colorMasks[depth];
        int chosen = -1;
        // Chasing replaces the cost search only when chooseChaseDir returns a direction.
        if (this.activeCount == 1 || !this.alive[0] && this.combo < 8) {
            chosen = this.chooseChaseDir(actor, costs);
            if (chosen != -1) {
                return chosen;
            }
        }

        for (int dir = 0; dir < 4; ++dir) {
            if (costs[dir] < best) {
                best = costs[dir];
                chosen = dir;
            } else if (costs[dir] == best && this.randomBelow(2) == 0) {
                chosen = dir;
            }
        }

        // No move is made when nothing went below colorMasks[depth] or when staying is cheaper.
        if (best == this.colorMasks[depth] || costs[4] < best) {
            chosen = -1;
        }

        return chosen;
    }

    // Heads towards the nearest other living player, or the first one when only one is active.
    private int chooseChaseDir(int actor, int[] costs) {
        // With one active player, bit 32 of itemValue turns chasing off. Otherwise bits 5 and 6 of
        // itemValue must name this actor.
        if (this.activeCount == 1) {
            if ((this.itemValue >> 5 & 1) != 0) {
                return -1;
            }
        } else if ((3 & this.itemValue >> 5) != actor) {
            return -1;
        }

        int ownX = this.posX[actor];
        int ownY = this.posY[actor];
        int target = -1;
        int nearest = Integer.MAX_VALUE;

        // Only actors 1 to 3 are candidates, compared by squared distance.
        for (int other = 1; other < 4; ++other) {
            if (other != actor && this.alive[other]) {
                int deltaX = this.posX[other] - ownX;
                int deltaY = this.posY[other] - ownY;
                int distance = deltaX * deltaX + deltaY * deltaY;
                if (distance < nearest) {
                    nearest = distance;
                    target = other;
                }
            }
        }

        // With one active player the target is always actor 0, while nearest keeps its value from
        // the loop.
        if (this.activeCount == 1) {
            target = 0;
        }

        if (target < 0) {
            return -1;
        }

        int deltaX = this.posX[target] - ownX;
        int deltaY = this.posY[target] - ownY;
        int dir = 0;
        if (nearest == 0) {
            // >>> 1 clears the sign bit, so the remainder is 0 to 3.
            dir = (this.random.nextInt() >>> 1) % 4;
        } else {
            // A remainder by 1 is always 0, so the vertical direction is taken unless both stand
            // in the same row, where the horizontal one is used.
            int pick = (this.random.nextInt() >>> 1) % 1;
            if (deltaX == 0 || pick == 0) {
                if (deltaY > 0) {
                    dir = 2;
                } else {
                    dir = 0;
                }
            }

            if (deltaY == 0 || pick != 0) {
                if (deltaX > 0) {
                    dir = 3;
                } else {
                    dir = 1;
                }
            }
        }

        // At depth 2 any danger on the first step, or a blocked second step, makes the packed cost
        // at least 255, so that chase is refused. At depth 1 only a blocked step is refused.
        if (costs[dir] >= 255) {
            return -1;
        }
        return dir;
    }

    // Packs the cost of each step of the cheapest path into 8 bits per step.
    private int pathCost(int x, int y, int depth, boolean[] visited, int prefix) {
        int[] costs = new int[4];

        for (int dir = 0; dir < 4; ++dir) {
            costs[dir] = 16777215;
        }

        // visited is not cleared on return, so a cell reached in an earlier branch (order up,
        // down, right, left) is skipped by later ones.
        visited[y * 13 + x] = true;
        int cost = 0;
        int tile = this.tileScores[y * 13 + x];
        // A cell with bit 128, 256 or 512 in tileScores, or bit 32 in tileMap, costs 255. Danger 1
        // to 33 costs danger / 4 (0 to 8), and above 33 it costs 255 like a wall.
        if ((tile & 896) == 0 && (this.tileMap[y * 13 + x] & 32) == 0) {
            int danger = tile & 63;
            if (danger != 0) {
                cost = danger > 33 ? 255 : danger / 4;
            }
        } else {
            cost = 255;
        }

        int packed = prefix << 8 | cost;
        // A blocked cell ends the path. The remaining steps are filled with 255 so the value still
        // has depth bytes and ranks worst at every later step.
        if (cost == 255) {
            for (int step = depth - 1; step > 0; --step) {
                packed = packed << 8 | 255;
            }

            return packed;
        }
        if (depth <= 1) {
            return packed;
        }

        if (y - 1 >= 0 && !visited[(y - 1) * 13 + x]) {
            costs[0] = this.pathCost(x, y - 1, depth - 1, visited, packed);
        }

        if (y + 1 < 11 && !visited[(y + 1) * 13 + x]) {
            costs[2] = this.pathCost(x, y + 1, depth - 1, visited, packed);
        }

        if (x + 1 < 13 && !visited[y * 13 + x + 1]) {
            costs[3] = this.pathCost(x + 1, y, depth - 1, visited, packed);
        }

        if (x - 1 >= 0 && !visited[y * 13 + x - 1]) {
            costs[1] = this.pathCost(x - 1, y, depth - 1, visited, packed);
        }

        int best = 16777215;

        for (int dir = 0; dir < 4; ++dir) {
            if (costs[dir] < best) {
                best = costs[dir];
            }
        }

        // When a neighbour was searched, best already carries packed in its upper bytes, so this
        // returns best. With no open neighbour the low three bytes become 0xFFFFFF.
        return packed << 8 | best;
    }

    /**
     * Does nothing with sound off. An interrupted sleep is ignored, and a pause of 500 ms or more
     * also stops channel 3 afterwards.
     */
    public void pauseFor(int millis) {
        if (this.autoRepeat == 0) {
            return;
        }
        this.stopMusic(2);
        this.queueMusic(2, 6);
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
        if (millis >= 500) {
            this.stopMusic(3);
        }
    }

    /**
     * kind 1 loops a track after stopping channels 2 and 3, and kind 2 plays it once. Every
     * failure is swallowed, so a sound problem never stops play.
     */
    public void queueMusic(int kind, int track) {
        if (autoRepeat == 0) {
            return;
        }
        // In modes 20 and 21, track 5 is never played.
        if (mode != 20 && mode != 21 || track != 5) {
            // Modes 60 to 69 never play tracks 4, 6 and 9.
            if (mode / 10 == 6) {
                if (track == 4)
                    return;
                if (track == 6)
                    return;
                if (track == 9)
                    return;
            }
            if (mode == 12) {
                if (track == 4)
                    return;

                if (inGameplay) {
                    if (track == 5)
                        return;

                    if (this.autoRepeat == 2) {
                        if (track == 10 || track == 17 || track == 9) {
                            return;
                        }
                        if (gameState2 == 22 && track == 6) {
                            return;
                        }
                    }
                }
            }

            // 400 is Player.STARTED, so track 4 is skipped on screen 3 while player 8 is still
            // playing.
            if (track == 4 && gameState2 == 3 && players[8] != null && players[8].getState() == 400) {
                return;
            }

            // Only tracks outside this list obey the sound setting: 2 drops one-shots and 3 drops
            // looping music. Listed tracks play unless sound is off, and with the starting value 1
            // nothing is dropped.
            if (track != 6 && track != 4 && track != 8 && track != 15 && track != 16
                    && track != 18
                    && track != 13 && track != 10 && track != 17 && track != 14
                    && track != 1
                    && track != 2
                    && track != 9
                    && track != 12) {
                if (autoRepeat == 2 && kind == 2) {
                    return;
                }
                if (autoRepeat == 3 && kind == 1) {
                    return;
                }
            }
            try {
                if (kind == 1) {
                    this.stopMusic(2);
                    this.stopMusic(3);
                    this.playMusic(track, true);
                    activeTrack = track;
                } else if (kind == 2) {
                    // In modes 20 to 29, 60 to 69 and 130 to 139, a one-shot leaves channel 3
                    // running unless its own Player has not been created.
                    if (mode / 10 != 2 && mode / 10 != 6 && mode / 10 != 13) {
                        this.stopMusic(3);
                    } else if (players[track] == null) {
                        this.stopMusic(3);
                    }
                    this.playMusic(track, false);
                    hoverIndex = track;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The starting value 1 matches no branch, so a call then leaves the setting unchanged.
     */
    public void cycleState() {
        // Cycles the sound setting: off -> music -> sound effects -> off
        if (this.autoRepeat == 0) {
            this.autoRepeat = 2;
            this.queueMusic(2, 8);
        } else if (this.autoRepeat == 2) {
            this.autoRepeat = 3;
            this.stopMusic(3);
            this.queueMusic(2, 7);
        } else if (this.autoRepeat == 3) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            this.stopMusic(3);
            this.stopMusic(2);

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }

            this.autoRepeat = 0;
        }
    }

    /**
     * Overwrites bestScore with currentScore unconditionally and stores it under id 1.
     */
    public void commitLevel() {
        this.bestScore = this.currentScore;
        this.openStore();
        this.saveInt(1, this.bestScore);
        this.closeStore();
    }

    /**
     * Always ends by resetting the per-screen counters. The draw methods repaint static parts only
     * when frameCounter is 1, and pendingLevel always ends up 1.
     */
    public void showScreen(int screen) {
        if (mode != 6) {
            System.gc();
        }

        switch (screen) {
            case 2:
                this.setSoftLabels("OK", null);
                this.setColor(0, 36, 170);
                break;
            case 3:
                this.setSoftLabels(gameTexts[20], gameTexts[10]);
                this.bombs.removeAllElements();
                this.cursorY = 0;
                this.setColor(0, 36, 170);
                this.gameState2 = screen;
                this.releasePlayer(3);
                this.queueMusic(2, 8);
                break;
            case 4:
                this.setSoftLabels(gameTexts[20], gameTexts[23]);
                break;
            case 5:
            case 6:
                frame = 0;
                itemCount = instructionLines.length;
                this.setSoftLabels(null, gameTexts[23]);
                break;
            case 7:
                for (int slot = 0; slot < 4; ++slot) {
                    this.capacity[slot] = 1;
                    this.bombCount[slot] = 2;
                    this.actorFlags[slot] = 0;
                    this.lifeCounts[slot] = 0;
                }

                this.setSoftLabels(gameTexts[20], gameTexts[21]);
                break;
            case 8:
                this.setSoftLabels(gameTexts[20], gameTexts[23]);
                break;
            case 9:
                this.setSoftLabels(gameTexts[20], gameTexts[23]);
                break;
            case 12:
                this.setSoftLabels(null, " ");
                this.bombs.removeAllElements();
                break;
            case 14:
                this.setSoftLabels(null, gameTexts[11]);
                this.queueMusic(1, 3);
                break;
            case 15:
                for (int slot = 0; slot < 4; ++slot) {
                    this.animFrame2[slot] = 0;
                    this.alive[slot] = false;
                }

                this.setSoftLabels(gameTexts[20], null);
                // falls through
            case 17:
                this.gameState2 = screen;
                this.stopMusic(2);
                this.queueMusic(2, 18);

                if (!ready) {
                    if (this.activeBulletCount > 0) {
                        // activeBulletCount - 1 indexes itemLevel, so this needs a count of at
                        // least 1. The updated array is stored under id 11.
                        this.itemLevel[this.activeBulletCount - 1]++;
                        this.openStore();
                        this.saveIntArray(11, this.itemLevel);
                        this.closeStore();
                    } else {
                        this.frameCount++;
                    }
                }

                this.setSoftLabels(null, null);
                break;
            case 16:
                this.queueMusic(2, 13);
                this.setSoftLabels(gameTexts[20], null);
                break;
            case 18:
                if (this.activeBulletCount == 0) {
                    this.queueMusic(2, 15);
                } else {
                    this.queueMusic(2, 2);
                }

                this.setSoftLabels(gameTexts[20], null);
                break;
            case 19:
                if (this.backgroundImages[0] != null) {
                    this.backgroundImages[0] = null;
                }
                System.gc();
                // tiles holds 151 entries, so activeBulletCount must be 0 to 4 here.
                this.backgroundImages[0] = this.tiles[146 + this.activeBulletCount];
                this.queueMusic(2, 16);
                break;
            case 20:
                this.setSoftLabels(null, null);
                this.bombs.removeAllElements();
                this.hasItemDrop = false;
                break;
            case 21:
                this.queueMusic(1, 0);
                this.setSoftLabels(null, gameTexts[11]);
                break;
            case 22:
                isFinished = false;
                this.setSoftLabels(gameTexts[20], null);
                this.setColor(0, 36, 170);
                // gameState2 must be read here, before the end of this method replaces it with 22.
                this.previousScreen = this.gameState2;
                this.stopMusic(2);
                this.queueMusic(2, 9);
                break;
            case 23:
                this.gameState2 = screen;
                this.stopMusic(2);
                this.queueMusic(2, 12);
                this.setSoftLabels(null, null);
                this.bombs.removeAllElements();
                break;
            case 24:
                this.openStore();
                // Stores 0 under id 6 each time this screen opens.
                this.saveInt(6, 0);
                this.closeStore();
                this.setSoftLabels(gameTexts[20], null);
                this.setColor(0, 0, 0);
                this.bombs.removeAllElements();
                break;
            case 28:
                this.gameState2 = screen;
                this.stopMusic(2);
                this.queueMusic(2, 13);
                this.setSoftLabels(null, null);
                this.alive[0] = false;
                break;
            case 29:
                this.queueMusic(2, 14);
                this.bombs.removeAllElements();
                break;
            case 30:
                this.setSoftLabels(gameTexts[20], null);
                this.setColor(0, 0, 0);
                break;
            case 32:
                this.stopMusic(2);
                this.setSoftLabels(gameTexts[20], gameTexts[23]);
                break;
            case 98:
                this.setSoftLabels(gameTexts[13], gameTexts[14]);
                break;
            case 99:
                this.stopMusic(2);
                this.stopMusic(3);
                this.setSoftLabels(null, null);
                break;
            default:
                break;
        }
        System.gc();
        this.gameState2 = screen;
        this.animFrame = 0;
        this.stateCounter = 0;
        frameCounter = 0;
        selectedIndex = -1;
        lastGameAction = -1;
        pendingLevel = frameCounter + 1;
    }

    /**
     * quitCode -10 turns this handler off. Sound stops, screens 14 and 21 switch to screen 22, and
     * exceptions are swallowed so hiding never fails.
     */
    public void hideNotify() {
        if (quitCode == -10) {
            return;
        }
        try {
            quitCode = 100;
            this.resetInput();
            this.stopMusic(2);
            this.stopMusic(3);
            if (gameState2 == 28) {
                if (animFrame < 30) {
                    isFinished = true;
                } else if (coins >= 0) {
                    isFinished = true;
                }
            }
            if (gameState2 == 12 || gameState2 == 13 || gameState2 == 20) {
                isFinished = true;
            }

            if (gameState2 == 14 || gameState2 == 21) {
                this.showScreen(22);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Resetting frameCounter makes the draw methods repaint their static parts. quitCode becomes 1
     * only with a saved game on screen 0, 1, 8, 20, 28 or 29.
     */
    public void showNotify() {
        if (quitCode == -10) {
            return;
        }
        frameCounter = 0;

        if (hasSavedGame && (gameState2 == 0 || gameState2 == 1 ||
                gameState2 == 8 || gameState2 == 20 || gameState2 == 28 || gameState2 == 29)) {
            quitCode = 1;
            return;
        }
        quitCode = 0;
    }

    public void drawMenuLabels() {
        int left = 30;
        int top = 115 + rowGap;
        // Rows share the space from top to the screen bottom, so labelCount must not be 0.
        // Example: height 320, rowGap 0 and 3 labels give (320 - 115) / 3 = 68.
        int step = (height * 240 / 240 - top) / labelCount;

        if (frameCounter == 1) {
            drawHeader(graphics);
            for (int row = 0; row < labelCount; ++row) {
                drawText(graphics, labels[row], left + 34, top + row * step);
            }
        }

        // The cursor is drawn every frame, the labels only when frameCounter is 1.
        drawCursor(graphics, left + 4, top + this.animFrame * step);
    }

    public void drawHeader(Graphics g) {
        fillColorRect(g, 0, 0, canvasWidth, height);
        drawSpriteScaled(g, this.tiles, 0, (scaledWidth -
                getFrameWidth(this.tiles, 0)) / 2, 6 + rowGap / 2);
    }

    public void drawOptionsMenu(Graphics g) {
        int rowStep = 1;
        int menuTop = 105;
        int commandTop = 105;
        int left = 8 + originX + 0;
        int spacing = compactLayout ? 28 : 30 + 0 + 0;

        if (frameCounter == 1) {
            this.drawHeader(g);

            // Sprite 123 sits at the bottom, 6 pixels up (2 in compact layout). It is raised 2
            // more above board height 300 and 6 more above 320.
            drawSpriteScaled(g, this.tiles, 123,
                    (scaledWidth - getFrameWidth(tiles, 123)) / 2,
                    height * 240 / 240 - getFrameHeight(tiles, 123) -
                            (compactLayout ? 2 : 6) - (boardHeight > 300 ? 2 : 0) - (boardHeight > 320 ? 6 : 0));

            int offset = 0;

            drawSpriteScaled(g, this.tiles, 122, left + 136, 96 + rowGap + offset / 2);

            // Example: spacing 30 and rowGap 0 give 105 + 90 + 15 - 1 = 209, half a row below the
            // third menu row.
            int scoreY = 105 + 3 * spacing + spacing / 2 - 1 + rowGap + 0 + 0 + offset;

            drawSpriteScaled(g, this.hudImages, 5, left + 32, scoreY + 0);
            drawDigits(g, left + 32 + getFrameWidth(hudImages, 5) + 8 + 63, scoreY - 0, bestScore, 7);

            if (gameState2 == 3) {
                drawSpriteScaled(g, this.hudImages, 2, left + 32, 105 + rowGap);
                drawSpriteScaled(g, this.hudImages, 1, left + 32, 105 + spacing + rowGap);
                drawSpriteScaled(g, this.hudImages, 14, left + 32, 105 + 2 * spacing + rowGap);
            } else if (gameState2 == 32) {
                this.drawText(g, gameTexts[22], left + 32, 105 + rowGap);
                this.drawText(g, gameTexts[9], left + 32, 105 + spacing + rowGap);
            }
        }

        this.drawCursor(g, left + 5, (gameState2 == 3 ? commandTop : menuTop) + this.animFrame * spacing + rowGap);
    }

    public void drawInfoMenu() {
        int top = 140;
        int left = 10;
        int spacing = 34 + 0;
        if (frameCounter == 1) {
            drawHeader(graphics);
            drawSpriteScaled(graphics, hudImages, 14, (
                            scaledWidth * 5 / 4 - getFrameWidth(hudImages, 14)) / 2,
                    6 + getFrameHeight(tiles, 0) - 4 + rowGap / 2);
            String separator = ":";
            String prefix = new StringBuffer().append(gameTexts[0]).append(separator).toString();
            String soundLine;
            // Sound values 0 and 1 both show gameTexts[2].
            if (autoRepeat == 2) {
                soundLine = new StringBuffer().append(prefix).append(gameTexts[3]).toString();
            } else if (autoRepeat == 3) {
                soundLine = new StringBuffer().append(prefix).append(gameTexts[4]).toString();
            } else {
                soundLine = new StringBuffer().append(prefix).append(gameTexts[2]).toString();
            }

            drawText(graphics, soundLine, left + 34, 140 + rowGap);
            drawText(graphics, new StringBuffer().append(gameTexts[25]).append(separator).append(labels[localeIndex]).toString(), left + 34, 140 + spacing + rowGap);
            drawText(graphics, gameTexts[24], left + 34, 140 + 2 * spacing + rowGap);
        }
        drawCursor(graphics, left + 6, 140 + animFrame * spacing + rowGap);
    }

    public void drawAboutMenu() {
        int top = 150;
        int left = 10;
        int spacing = 34 + 0;

        if (frameCounter == 1) {
            drawHeader(graphics);

            drawText(graphics, gameTexts[10],
                    (scaledWidth * 5 / 4 - getTextWidth(gameTexts[10])) / 2,
                    6 + getFrameHeight(tiles, 0) - 4 + rowGap / 2);

            String visit = gameTexts[12];

            drawText(graphics, visit, left + 26, 150 + spacing + rowGap);
        }
    }

    public void drawInstructions(boolean onceOnly) {
        int top = 146;
        if (frameCounter == 1) {
            // Only middle pages repaint just the text area. The first page, the last page and
            // onceOnly calls repaint the whole header.
            if (!onceOnly &&
                    frame != 0
                    && frame != itemCount - menuRows) {
                if (frame == 0) {
                    fillClippedRect(graphics, 0, top - 22, scaledWidth * 240 / 240,
                            (menuRows * lineHeight + 22 +
                                    3) * 240 / 240
                                    + 1);

                    this.drawText(graphics, gameTexts[24],
                            (scaledWidth * 5 / 4 - getTextWidth(gameTexts[24])) /
                                    2, 6 + getFrameHeight(tiles, 0) - 4 + rowGap / 2);
                } else {
                    // only the scrolling text area is redrawn
                    fillClippedRect(graphics, 0, top, scaledWidth * 240 / 240, (menuRows * lineHeight + 22 + 3) * 240 / 240);
                }
            } else {
                this.drawHeader(graphics);
                this.drawText(graphics, gameTexts[24],
                        (scaledWidth * 5 / 4 - getTextWidth(gameTexts[24])) /
                                2, 6 + getFrameHeight(tiles, 0) - 4 + rowGap / 2);
            }

            if (frame != 0) {
                this.drawSpriteScaled(graphics, tiles, 90, (scaledWidth -
                        getFrameWidth(tiles, 90)) / 2, top - 22);
            }

            graphics.setColor(0xffffff);

            // Stops at itemCount, so a short last page draws fewer than menuRows lines.
            for (int line = 0; line < menuRows && frame + line != itemCount; ++line) {
                this.drawOutlinedText(graphics, instructionLines[frame + line], (canvasWidth -
                        font.stringWidth(instructionLines[frame + line])) / 2, top * 240 /
                        240 + line * lineHeight);
            }

            graphics.setColor(0, 255, 173);

            int arrowY = top + menuRows * lineHeight + 2 + 0 + 0 + 0;
            // The down arrow shows while lines remain below. Example: itemCount 20 and menuRows 6
            // show it until frame reaches 14.
            if (frame < itemCount - menuRows) {
                this.drawSpriteScaled(graphics, tiles, 91, (scaledWidth -
                        getFrameWidth(tiles, 90)) / 2, arrowY);
            }
        }
    }
}
