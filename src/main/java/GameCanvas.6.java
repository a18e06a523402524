import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements PlayerListener, CommandListener {
    static int screen = 0;
    static boolean statsDisabled;
    static int[] tableValues;
    static int[] levelTable;
    static boolean muteEffects = false;
    static boolean pauseOnResume = false;
    static boolean firstRun = true;
    static int heldKey = -1;
    static int releasedKey = -1;
    /**
     * A static member read through a null reference resolves statically without a
     * NullPointerException. screen is already 0 here, so this is false and topMargin becomes 12.
     */
    static final boolean startedOnScreen16 = ((GameCanvas) null).screen == 16;
    static String textBuffer;
    static int[] savedValues;
    static Image splashImage;
    static int topMargin = !((GameCanvas) null).startedOnScreen16 ? 12 : 0;
    static int tick;
    static int menuCount;
    static String[] menuItems;
    public static String[] textLines;
    public static int scrollTop;
    public static int lineCount;
    static int resultValue;
    static byte[][] mapData;
    static int stageNumber;
    static int worldNumber;
    static RecordStore saveStore;
    final int[] searchDepths;
    final int[] maxCosts;
    final int[] reverseDirs;
    static int stateFrame;
    static int pauseState;
    static boolean wasInterrupted;
    static int screenWidth;
    static int viewHeight;
    static int screenHeight;
    static int drawWidth;
    static int yOffset;
    static int markerX;
    static int markerY;
    static String[] texts;
    public Graphics canvasGraphics;
    public Image[] spriteSheet;
    public Image[] backgroundImages;
    public Player[] midiPlayers;
    public int soundMode;
    public int currentMusic;
    public int currentSound;
    public Vector eventQueue;
    public Random random;
    public int stateCounter;
    public int state;
    public int previousState;
    public int pendingScore;
    public int savedScore;
    public int roundTime;
    public int countdown;
    public boolean exitHit;
    public int[] tiles;
    public int[] scanTiles;
    public int[] visited;
    public int[] dangerMap;
    public int[] aiLevels;
    public int draws;
    public int[] wins;
    public int[] speedLevels;
    public int[] bombRanges;
    public int[] bombCounts;
    public int[] posX;
    public int[] posY;
    public int[] playerScores;
    public boolean[] alive;
    public int[] itemFlags;
    public int winner;
    public int[] directions;
    public int bombCellCount;
    public int brickCount;
    public int aiFlags;
    public int[] bestCosts;
    public int[] choiceX;
    public int[] choiceY;
    public int aiMode;
    static int nextFrame;

    //统计从某格出发可到达的空格数
    private final int countReachable(int x, int y, int depth, int unused) {
        // Counts walkable cells within depth steps. Each cell is marked in visited before it is
        // tested, so it is counted at most once, and the caller must clear visited between
        // searches. Tiles below 2 or with bit 0x40 count. Bits 0x20, 0x80, 0x100, and 0x200
        // without 0x40, end the search at that cell. Other tiles are passed through without
        // counting.
        int count = 0;
        if (visited[y * 13 + x] != 1) {
            visited[y * 13 + x] = 1;
            if ((scanTiles[y * 13 + x] & 0x20) != 0) {
                return 0;
            }
            if (scanTiles[y * 13 + x] < 2) {
                count++;
            } else {
                if ((scanTiles[y * 13 + x] & 0x80) != 0) {
                    return 0;
                }
                if ((scanTiles[y * 13 + x] & 0x100) != 0) {
                    return 0;
                }
                if ((scanTiles[y * 13 + x] & 0x40) != 0) {
                    count++;
                } else if ((scanTiles[y * 13 + x] & 0x200) != 0) {
                    return 0;
                }
            }
            if (depth > 0) {
                if (y > 0) {
                    count += countReachable(x, y - 1, depth - 1, unused);
                }
                if (x > 0) {
                    count += countReachable(x - 1, y, depth - 1, unused);
                }
                if (y < 9) {
                    count += countReachable(x, y + 1, depth - 1, unused);
                }
                if (x < 11) {
                    count += countReachable(x + 1, y, depth - 1, unused);
                }
            }
        }
        return count;
    }

    //模拟玩家炸弹在四个方向上的爆炸
    private final void simulateBlast(int player) {
        int range = bombRanges[player];
        // Cells are 18 pixels wide, and adding 9 rounds to the nearest cell, e.g. posX 27 gives
        // cell 2.
        int cellX = (posX[player] + 9) / 18;
        int cellY = (posY[player] + 9) / 18;
        // These loops run only so that blocksBlast can set exitHit. Each direction stops at its
        // first blocking cell within range.
        for (int step = 1; step <= range && !blocksBlast(cellX, cellY - step); step++) {}
        for (int step = 1; step <= range && !blocksBlast(cellX, cellY + step); step++) {}
        for (int step = 1; step <= range && !blocksBlast(cellX - step, cellY); step++) {}
        for (int step = 1; step <= range; step++) {
            if (blocksBlast(cellX + step, cellY)) {
                return;
            }
        }
    }

    private final boolean blocksBlast(int x, int y) {
        int index = y * 13 + x;
        // Only the exact value 2048 sets exitHit. The exact value 512, or any cell with bit 0x100,
        // also stops a blast.
        if (scanTiles[index] == 2048) {
            exitHit = true;
            return true;
        }
        if (scanTiles[index] == 512) {
            return true;
        }
        if ((scanTiles[index] & 0x100) != 0) {
            return true;
        }
        return false;
    }

    private final void countCells() {
        // Bits 0x80 and 0x100 are counted separately, so one tile can add to both counts.
        bombCellCount = 0;
        brickCount = 0;
        for (int x = 0; x < 13; x++) {
            for (int y = 0; y < 11; y++) {
                int tile;
                if (((tile = tiles[y * 13 + x]) & 0x80) != 0) {
                    bombCellCount++;
                }
                if ((tile & 0x100) != 0) {
                    brickCount++;
                }
            }
        }
    }

    private final int pickRandomDirection(int player, int x, int y) {
        int[] dx = {0, -1, 0, 1};
        int[] dy = {-1, 0, 1, 0};
        // Directions are 0 up, 1 left, 2 down and 3 right. The random start rotates the test
        // order, since i + start & 3 parses as (i + start) & 3. The reverse of the current heading
        // is never chosen, and -1 means no other move is open.
        int start = randomInt(4);
        for (int i = 0; i < 4; i++) {
            int dir;
            if ((dir = i + start & 3) != reverseDirs[directions[player]] && testMove(x + dx[dir], y + dy[dir], 0, 0) != 0) {
                return dir;
            }
        }
        return -1;
    }

    //生成危险地图
    private final void buildDangerMap() {
        for (int i = 0; i < 4; i++) {
            choiceX[i] = -1;
            choiceY[i] = -1;
            bestCosts[i] = 255;
        }
        System.arraycopy(tiles, 0, dangerMap, 0, 143);
        for (int x = 0; x < 13; x++) {
            for (int y = 0; y < 11; y++) {
                // Cells with none of bits 0x20, 0x80, 0x100 or 0x200 are cleared to 0. A bare bomb
                // cell (128) becomes 129 so it carries danger level 1.
                if ((dangerMap[y * 13 + x] & 0x3a0) == 0) {
                    dangerMap[y * 13 + x] &= 0x3a0;
                }
                if (dangerMap[y * 13 + x] == 128) {
                    dangerMap[y * 13 + x] = 129;
                }
            }
        }
        int size;
        // done is sized once, so each bomb queued at this point is marked exactly once.
        boolean[] done = new boolean[size = eventQueue.size()];
        for (int i = 0; i < size; i++) {
            int index = nextBombIndex(done);
            markBombDanger(index);
            done[index] = true;
        }
    }

    private final int nextBombIndex(boolean[] done) {
        int result = 0;
        int minTimer = 0;
        for (int i = 0; i < eventQueue.size(); i++) {
            if (!done[i]) {
                Bomb bomb;
                int cellX = (bomb = (Bomb) eventQueue.elementAt(i)).x / 18;
                int cellY = bomb.y / 18;
                // A bomb already inside an earlier blast is taken next, so it inherits the higher
                // level of the bomb that sets it off.
                if ((dangerMap[cellY * 13 + cellX] & 0x3f) != 0) {
                    return i;
                }
                if (minTimer > bomb.timer) {
                    minTimer = bomb.timer;
                    result = i;
                }
            }
        }
        return result;
    }

    private final void markBombDanger(int index) {
        Bomb bomb;
        int cellX = (bomb = (Bomb) eventQueue.elementAt(index)).x / 18;
        int cellY;
        int cell = (cellY = bomb.y / 18) * 13 + cellX;
        int range = bomb.range;
        // The level rises as the timer falls, e.g. timer 40 gives 0 and timer 10 gives 30. The
        // bomb cell keeps whichever level is higher.
        int level = 40 - bomb.timer;
        int current;
        if ((current = dangerMap[cell] & 0x3f) > level) {
            level = current;
        }
        // The bomb cell keeps flag 0x80, while blast cells get the bare level. Each arm stops at
        // the first cell with bit 0x100 or 0x200 and never lowers an existing level.
        dangerMap[cell] = 0x80 | level;
        for (int y = cellY; y >= cellY - range && y >= 0 && (dangerMap[y * 13 + cellX] & 0x300) == 0; y--) {
            if ((dangerMap[y * 13 + cellX] & 0x3f) < level) {
                dangerMap[y * 13 + cellX] = level;
            }
        }
        for (int y = cellY; y <= cellY + range && y <= 11 && (dangerMap[y * 13 + cellX] & 0x300) == 0; y++) {
            if ((dangerMap[y * 13 + cellX] & 0x3f) < level) {
                dangerMap[y * 13 + cellX] = level;
            }
        }
        for (int x = cellX; x <= cellX + range && x <= 13 && (dangerMap[cellY * 13 + x] & 0x300) == 0; x++) {
            if ((dangerMap[cellY * 13 + x] & 0x3f) < level) {
                dangerMap[cellY * 13 + x] = level;
            }
        }
        for (int x = cellX; x >= cellX - range; x--) {
            if (x < 0) {
                return;
            }
            if ((dangerMap[cellY * 13 + x] & 0x300) != 0) {
                return;
            }
            if ((dangerMap[cellY * 13 + x] & 0x3f) < level) {
                dangerMap[cellY * 13 + x] = level;
            }
        }
    }

    private final boolean isNearDanger(int x, int y) {
        // Every cell counts as near danger once player 0 is dead and fewer than 8 bricks remain,
        // or when both bits 0x30 of aiFlags are set.
        if (!alive[0] && brickCount < 8) {
            return true;
        }
        if ((aiFlags & 0x30) == 48) {
            return true;
        }
        for (int cx = x - 2; cx <= x + 2; cx++) {
            for (int cy = y - 2; cy <= y + 2; cy++) {
                // Scans a 5 by 5 window clipped to the grid. Mask 0xbf takes the level bits and
                // the bomb flag but ignores bit 0x40.
                if (cx >= 0 && cx < 13 && cy >= 0 && cy < 11
                        && ((dangerMap[cy * 13 + cx] & 0xbf) != 0 || (tiles[cy * 13 + cx] & 0x20) != 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    //为电脑玩家选择移动方向
    private final int chooseDirection(int player, int x, int y) {
        boolean[] seen = new boolean[143];
        int[] costs = new int[5];
        // Search depth comes from the AI level while player 0 lives and drops to one step
        // otherwise. maxCosts[depth] stands for the worst cost at that depth.
        int depth = alive[0] ? searchDepths[aiLevels[player - 1]] : 1;
        costs[4] = pathCost(x, y, depth, seen, 0);
        for (int i = 0; i < 143; i++) {
            seen[i] = false;
        }
        // The start cell is marked seen before each neighbour so no path doubles back through it.
        seen[y * 13 + x] = true;
        if (y - 1 >= 0) {
            costs[0] = pathCost(x, y - 1, depth, seen, 0);
        } else {
            costs[0] = maxCosts[depth];
        }
        for (int i = 0; i < 143; i++) {
            seen[i] = false;
        }
        seen[y * 13 + x] = true;
        if (y + 1 < 11) {
            costs[2] = pathCost(x, y + 1, depth, seen, 0);
        } else {
            costs[2] = maxCosts[depth];
        }
        for (int i = 0; i < 143; i++) {
            seen[i] = false;
        }
        seen[y * 13 + x] = true;
        if (x - 1 >= 0) {
            costs[1] = pathCost(x - 1, y, depth, seen, 0);
        } else {
            costs[1] = maxCosts[depth];
        }
        for (int i = 0; i < 143; i++) {
            seen[i] = false;
        }
        seen[y * 13 + x] = true;
        if (x + 1 < 13) {
            costs[3] = pathCost(x + 1, y, depth, seen, 0);
        } else {
            costs[3] = maxCosts[depth];
        }
        int best = maxCosts[depth];
        int dir = -1;
        // Chasing is tried only in aiMode 1, or once player 0 is dead and fewer than 8 bricks
        // remain. If it gives -1, the safest-direction search below runs instead.
        if (aiMode != 1 && (alive[0] || brickCount >= 8) || (dir = chaseDirection(player, costs)) == -1) {
            for (int i = 0; i < 4; i++) {
                if (costs[i] < best) {
                    best = costs[i];
                    dir = i;
                } else if (costs[i] == best && randomInt(2) == 0) {
                    dir = i;
                }
            }
            // -1 means stay put. This happens when no move beats the worst value, or when staying
            // (costs[4]) is safer than the best move.
            if (best == maxCosts[depth] || costs[4] < best) {
                dir = -1;
            }
            return dir;
        }
        return dir;
    }

    //追向最近的玩家
    private final int chaseDirection(int player, int[] costs) {
        if (aiMode == 1) {
            if ((aiFlags >> 5 & 1) != 0) {
                return -1;
            }
        } else {
            // Outside aiMode 1, only the player whose index is held in bits 5 and 6 of aiFlags
            // chases.
            if ((3 & aiFlags >> 5) != player) {
                return -1;
            }
        }
        int x = posX[player];
        int y = posY[player];
        int target = -1;
        int minDistance = Integer.MAX_VALUE;
        for (int i = 1; i < 4; i++) {
            if (i != player && alive[i]) {
                int dx = posX[i] - x;
                int dy = posY[i] - y;
                int distance;
                // Squared pixel distance is enough to rank rivals. Player 0 is not searched here
                // and becomes the target only in aiMode 1.
                if ((distance = dx * dx + dy * dy) < minDistance) {
                    minDistance = distance;
                    target = i;
                }
            }
        }
        if (aiMode == 1) {
            target = 0;
        }
        if (target < 0) {
            return -1;
        }
        int dx = posX[target] - x;
        int dy = posY[target] - y;
        int dir = 0;
        if (minDistance == 0) {
            dir = (random.nextInt() >>> 1) % 4;
        } else {
            // Modulo 1 makes pick always 0. The vertical move is taken unless dy is 0, and then
            // the horizontal block overrides it.
            int pick = (random.nextInt() >>> 1) % 1;
            if (dx == 0 || pick == 0) {
                if (dy > 0) {
                    dir = 2;
                } else {
                    dir = 0;
                }
            }
            if (dy == 0 || pick != 0) {
                if (dx > 0) {
                    dir = 3;
                } else {
                    dir = 1;
                }
            }
        }
        // A direction costing 255 or more is refused, and the caller falls back to its own search.
        if (costs[dir] >= 255) {
            return -1;
        }
        return dir;
    }

    //每步危险值占一个字节，返回最安全路径的代价
    private final int pathCost(int x, int y, int depth, boolean[] seen, int prefix) {
        int[] costs = new int[4];
        for (int i = 0; i < 4; i++) {
            costs[i] = 16777215;
        }
        // seen is shared by the whole recursion and is only ever set. A cell reached by an earlier
        // branch (order up, down, right, left) is not entered again by a later one.
        seen[y * 13 + x] = true;
        int danger = 0;
        int tile;
        if (((tile = dangerMap[y * 13 + x]) & 0x380) == 0 && (tiles[y * 13 + x] & 0x20) == 0) {
            int level;
            if ((level = tile & 0x3f) != 0) {
                // Levels 1 to 33 are divided by four, e.g. 20 gives 5. Level 34 and above counts
                // as deadly, the same as a bomb, brick or wall cell.
                danger = level > 33 ? 255 : level / 4;
            }
        } else {
            danger = 255;
        }
        int cost = prefix << 8 | danger;
        if (danger == 255) {
            // A deadly cell fills the remaining depth-1 steps with 0xFF, so a path ending here
            // ranks below any open path of the same depth.
            for (int i = depth - 1; i > 0; i--) {
                cost = cost << 8 | 0xff;
            }
            return cost;
        }
        if (depth <= 1) {
            return cost;
        }
        if (y - 1 >= 0 && !seen[(y - 1) * 13 + x]) {
            costs[0] = pathCost(x, y - 1, depth - 1, seen, cost);
        }
        if (y + 1 < 11 && !seen[(y + 1) * 13 + x]) {
            costs[2] = pathCost(x, y + 1, depth - 1, seen, cost);
        }
        if (x + 1 < 13 && !seen[y * 13 + x + 1]) {
            costs[3] = pathCost(x + 1, y, depth - 1, seen, cost);
        }
        if (x - 1 >= 0 && !seen[y * 13 + x - 1]) {
            costs[1] = pathCost(x - 1, y, depth - 1, seen, cost);
        }
        int min = 16777215;
        for (int i = 0; i < 4; i++) {
            if (costs[i] < min) {
                min = costs[i];
            }
        }
        return cost << 8 | min;
    }

    public final void playAlertAndWait(int delay) {
        if (soundMode == 0) {
            return;
        }
        stopPlayers(2);
        sendCommand(2, 6);
        try {
            // Blocks the calling thread for delay milliseconds. An interrupted sleep just ends the
            // wait early.
            Thread.sleep(delay);
        } catch (Exception ex) {}
        if (delay >= 500) {
            stopPlayers(3);
        }
    }

    //播放音乐或音效
    public final void sendCommand(int type, int id) {
        if (soundMode == 0) {
            return;
        }
        // id 5 is dropped entirely on screens 20 and 21.
        if (screen != 20 && screen != 21 || id != 5) {
            if (screen / 10 == 6) {
                if (id == 4) {
                    return;
                }
                if (id == 6) {
                    return;
                }
                if (id == 9) {
                    return;
                }
            }
            if (screen == 12) {
                if (id == 4) {
                    return;
                }
                if (muteEffects) {
                    if (id == 5) {
                        return;
                    }
                    if (soundMode == 2) {
                        if (id == 10) {
                            return;
                        }
                        if (id == 17) {
                            return;
                        }
                        if (id == 9) {
                            return;
                        }
                        if (state == 22 && id == 6) {
                            return;
                        }
                    }
                }
            }
            // 400 is Player.STARTED, so id 4 is not restarted in state 3 while player 8 is
            // playing.
            if (id == 4 && state == 3 && midiPlayers[8] != null && midiPlayers[8].getState() == 400) {
                return;
            }
            // The listed ids are exempt from mode filtering. Any other id is dropped as a sound
            // (type 2) in mode 2 and as music (type 1) in mode 3.
            if (id != 6 && id != 4 && id != 8 && id != 15 && id != 16 && id != 18 && id != 13 && id != 10 && id != 17
                    && id != 14 && id != 1 && id != 2 && id != 9 && id != 12) {
                if (soundMode == 2 && type == 2) {
                    return;
                }
                if (soundMode == 3 && type == 1) {
                    return;
                }
            }
            try {
                if (type == 1) {
                    stopPlayers(2);
                    stopPlayers(3);
                    playMusic(id, true);
                    currentMusic = id;
                } else if (type == 2) {
                    // Outside screens 20-29 and 60-69, a new sound always stops the group-3
                    // players. On those screens they are stopped only when no player exists yet
                    // for id.
                    if (screen / 10 != 2 && screen / 10 != 6) {
                        stopPlayers(3);
                    } else if (midiPlayers[id] == null) {
                        stopPlayers(3);
                    }
                    playMusic(id, false);
                    currentSound = id;
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    //切换声音模式
    public final void toggleSound() {
        // Cycles soundMode from 0 to 2 to 3 and back to 0.
        if (soundMode == 0) {
            soundMode = 2;
            sendCommand(2, 8);
            return;
        }
        if (soundMode == 2) {
            soundMode = 3;
            stopPlayers(3);
            sendCommand(2, 7);
            return;
        }
        if (soundMode == 3) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {}
            stopPlayers(3);
            stopPlayers(2);
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {}
            soundMode = 0;
        }
    }

    public final void saveProgress() {
        savedScore = pendingScore;
        openStore();
        // Record 1 holds the saved score, and the store is opened and closed around the write.
        saveInt(1, savedScore);
        closeStore();
    }

    //切换界面状态
    public final void setState(int newState) {
        if (screen != 6) {
            System.gc();
        }
        switch (newState) {
            case 2:
                setSoftkeys("OK", null);
                setBackgroundColor(0, 36, 170);
                break;
            case 3:
                setSoftkeys(texts[20], texts[10]);
                eventQueue.removeAllElements();
                roundTime = 0;
                setBackgroundColor(0, 36, 170);
                // state is set early so the calls below see the new state. It is set again at the
                // end.
                state = newState;
                prepareResources(3);
                sendCommand(2, 8);
                break;
            case 4:
                setSoftkeys(texts[20], texts[23]);
                break;
            case 5:
            case 6:
                scrollTop = 0;
                lineCount = textLines.length;
                setSoftkeys(null, texts[23]);
                break;
            case 7:
                for (int i = 0; i < 4; i++) {
                    bombCounts[i] = 1;
                    bombRanges[i] = 2;
                    speedLevels[i] = 0;
                    itemFlags[i] = 0;
                }
                setSoftkeys(texts[20], texts[21]);
                break;
            case 8:
                setSoftkeys(texts[20], texts[23]);
                break;
            case 9:
                setSoftkeys(texts[20], texts[23]);
                break;
            case 12:
                setSoftkeys(null, " ");
                eventQueue.removeAllElements();
                break;
            case 14:
                setSoftkeys(null, texts[11]);
                sendCommand(1, 3);
                break;
            case 15:
                // Falls through to case 17 after clearing scores and alive flags.
                for (int i = 0; i < 4; i++) {
                    playerScores[i] = 0;
                    alive[i] = false;
                }
                setSoftkeys(texts[20], null);
                //继续执行 case 17
            case 17:
                state = newState;
                stopPlayers(2);
                sendCommand(2, 18);
                if (!statsDisabled) {
                    // A winner above 0 adds to wins[winner - 1], which is saved to record 11.
                    // Draws are kept only in memory.
                    if (winner > 0) {
                        wins[winner - 1]++;
                        openStore();
                        saveArray(11, wins);
                        closeStore();
                    } else {
                        draws++;
                    }
                }
                setSoftkeys(null, null);
                break;
            case 16:
                sendCommand(2, 13);
                setSoftkeys(texts[20], null);
                break;
            case 18:
                if (winner == 0) {
                    sendCommand(2, 15);
                } else {
                    sendCommand(2, 2);
                }
                setSoftkeys(texts[20], null);
                break;
            case 19:
                if (backgroundImages[0] != null) {
                    backgroundImages[0] = null;
                }
                System.gc();
                backgroundImages[0] = spriteSheet[146 + winner];
                sendCommand(2, 16);
                break;
            case 20:
                setSoftkeys(null, null);
                eventQueue.removeAllElements();
                break;
            case 21:
                sendCommand(1, 0);
                setSoftkeys(null, texts[11]);
                break;
            case 22:
                wasInterrupted = false;
                setSoftkeys(texts[20], null);
                setBackgroundColor(0, 36, 170);
                // previousState must be read before state is overwritten at the end of this
                // method.
                previousState = state;
                stopPlayers(2);
                sendCommand(2, 9);
                break;
            case 23:
                state = newState;
                stopPlayers(2);
                sendCommand(2, 12);
                setSoftkeys(null, null);
                eventQueue.removeAllElements();
                break;
            case 24:
                openStore();
                saveInt(6, 0);
                closeStore();
                setSoftkeys(texts[20], null);
                setBackgroundColor(0, 0, 0);
                eventQueue.removeAllElements();
                break;
            case 28:
                state = newState;
                stopPlayers(2);
                sendCommand(2, 13);
                setSoftkeys(null, null);
                alive[0] = false;
                break;
            case 29:
                sendCommand(2, 14);
                eventQueue.removeAllElements();
                break;
            case 30:
                setSoftkeys(texts[20], null);
                setBackgroundColor(0, 0, 0);
                break;
            case 32:
                stopPlayers(2);
                setSoftkeys(texts[20], texts[23]);
                break;
            case 98:
                setSoftkeys(texts[13], texts[14]);
                break;
            case 99:
                stopPlayers(2);
                stopPlayers(3);
                setSoftkeys(null, null);
                break;
            default:
                break;
        }
        System.gc();
        state = newState;
        stateCounter = 0;
        stateFrame = 0;
        // Key latches are cleared so a press from the old state is not acted on in the new one.
        heldKey = -1;
        releasedKey = -1;
        nextFrame = stateFrame + 1;
    }

    public final void hideNotify() {
        // pauseState -10 disables both notifications.
        if (pauseState == -10) {
            return;
        }
        try {
            pauseState = 100;
            suspendGame();
            stopPlayers(2);
            stopPlayers(3);
            // State 28 counts as interrupted during its first 30 frames or while countdown is not
            // negative.
            if (state == 28) {
                if (stateCounter < 30) {
                    wasInterrupted = true;
                } else if (countdown >= 0) {
                    wasInterrupted = true;
                }
            }
            if (state == 12 || state == 13 || state == 20) {
                wasInterrupted = true;
            }
            if (state == 14 || state == 21) {
                setState(22);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void showNotify() {
        if (pauseState == -10) {
            return;
        }
        stateFrame = 0;
        // In the listed states, a resume with pauseOnResume set leaves the game paused (pauseState
        // 1).
        if (pauseOnResume && (state == 0 || state == 1 || state == 8 || state == 20 || state == 28 || state == 29)) {
            pauseState = 1;
            return;
        }
        pauseState = 0;
    }

    //绘制菜单
    public final void drawMenu() {
        int top = 115 + yOffset;
        // Rows share the space from top down to twice screenHeight. For example, screenHeight 128,
        // yOffset 0 and three items give a spacing of (256 - 115) / 3 = 47. menuCount must not be
        // 0.
        int spacing = (screenHeight * 240 / 120 - top) / menuCount;
        // The background and labels are drawn only when stateFrame is 1. The cursor is drawn on
        // every call at row stateCounter.
        if (stateFrame == 1) {
            drawTitleBackground(canvasGraphics);
            for (int i = 0; i < menuCount; i++) {
                drawText(canvasGraphics, menuItems[i], 64, top + i * spacing);
            }
        }
        drawCursor(canvasGraphics, 34, top + stateCounter * spacing);
    }

    public final void drawTitleBackground(Graphics graphics) {
        fillBackground(graphics, 0, 0, screenWidth, screenHeight);
        drawSprite(graphics, spriteSheet, 0, (drawWidth - imageWidth(spriteSheet, 0)) / 2, 6 + yOffset / 2);
    }
}
