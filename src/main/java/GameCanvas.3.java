import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, CommandListener {
    static int deviceModel = 0;
    static String levelName;
    static boolean soundOn;
    static int[] bestScores;
    static boolean vibrationOn = false;
    /**
     * Static fields initialise in textual order, so this reads deviceModel while it is still 0.
     * The value is fixed at class load, and assigning deviceModel later never changes it; the same
     * holds for compactMode.
     */
    static final boolean debugMode = deviceModel == 15;
    static int lastKey = -1;
    static final boolean compactMode = deviceModel == 16;
    static int drawMode = 0;
    static Image splashImage;
    static int menuIndex;
    static int menuOffset = 0;
    static int menuCount;
    public static int mapDepth;
    static int animTick2;

    // Размеры экрана
    static int screenWidth;
    static int screenHeight;

    // Размеры canvas
    static int canvasWidth;
    static int displayHeight;

    static int screenOffsetX;
    static int screenOffsetY;
    static int clipLimit;
    static int mapGlobalX;
    static int mapGlobalY;

    public Graphics g;
    public Image[] img;
    public Image[] digitImages;
    public Vector eventQueue;
    public int itemCount;
    public int animFrame;
    public int gameState;
    public int hitCount;
    public int score;
    public int blinkPhase;
    public int bonus;
    public int[] cellX;
    public int[] cellY;
    public int[] itemTimers;
    public int cameraX;
    public int cameraY;
    public int bonusCount;
    public int difficulty;
    public int heroState;
    public int[] enemyPixelX;
    public int[] enemyPixelY;
    public int[] enemyTargetX;
    public int[] enemyTargetY;
    public int[] enemyType;
    public int[] directions;
    public int[] enemyDir;
    public int[] enemyTurns;
    public int frameTimer;
    final int[] initialMap;
    public int[] boardTiles;
    public int[] baseTiles;
    public int[] mapSprites;
    final int[] moverDelays;
    final int[] enemyCounts;
    final int[] enemySpeeds;
    public int[] abilityFlags;
    public int[] blastRange;
    public int[] bombCountMax;
    public int[] bombsPlaced;
    public int[] posX;
    public int[] posY;
    public int[] facing;
    public int[] animFrame2;
    public boolean[] alive;
    public int[] cooldowns;

    public final void updateMovers() {
        // Обновляем состояния горящих клеток (поле 13 клеток в ширину)
        for (int i = 0; i < itemCount; i++) {
            // Tiles with both 0x40 and 0x20 set count down in their low 4 bits, one per tick. At 0
            // the tile is cleared and that item's timer stops. Only item cells listed in
            // cellX/cellY are checked.
            if ((boardTiles[cellY[i] * 13 + cellX[i]] & 0x40) != 0 && (boardTiles[cellY[i] * 13 + cellX[i]] & 0x20) != 0) {
                boardTiles[cellY[i] * 13 + cellX[i]]--;
                if ((boardTiles[cellY[i] * 13 + cellX[i]] & 0xf) == 0) {
                    boardTiles[cellY[i] * 13 + cellX[i]] = 0;
                    itemTimers[i] = 0;
                }
            }
        }

        if (eventQueue.isEmpty())
            return;

        // Обновляем состояние всех бомб
        for (int i = eventQueue.size() - 1; i >= 0; i--) {
            Actor bomb = (Actor) eventQueue.elementAt(i);

            if (!bomb.dead) {
                // baseTiles is rebuilt from boardTiles for each moving bomb. Every other bomb is
                // then stamped as 128, so a bomb sees all the others as obstacles but never
                // itself.
                if (bomb.moving) {
                    // Копируем массив
                    System.arraycopy(boardTiles, 0, baseTiles, 0, 143);

                    // Устанавливаем на пути других бомб метку препятствия
                    for (int j = 0; j < eventQueue.size(); j++) {
                        Actor other = (Actor) eventQueue.elementAt(j);

                        int x = other.pixelX / 18;
                        int y = other.pixelY / 18;

                        if (i != j)
                            baseTiles[y * 13 + x] = 128;
                    }

                    // Двигаем бомбу вверх
                    if (bomb.dir == 0) {
                        // Двигаем бомбу еще на пол клетки
                        bomb.pixelY -= 9;

                        int c = baseTiles[bomb.pixelY / 18 * 13 + bomb.pixelX / 18];

                        // Если случилось столкновение
                        if (c == 128 || c == 2 || c >= 64 && c <= 512) {
                            // Collision is found half a cell early, and the bomb snaps back to the
                            // centre of the cell it left. Example: centre 45 in cell 2, then 36
                            // and 27, which lands in cell 1; if cell 1 blocks, 1*18+18+9 gives 45
                            // again.
                            bomb.pixelY = bomb.pixelY / 18 * 18 + 18 + 9;
                            // A timer of 1 drops to 0 at the countdown below in this same tick, so
                            // hitting another bomb explodes this one at once unless it is flagged.
                            bomb.moving = false;
                            // Мгновенный взрыв
                            if (c == 128)
                                bomb.timer = 1;
                        }
                        // Двигаем бомбу влево
                    } else if (bomb.dir == 1) {
                        // Двигаем бомбу еще на пол клетки
                        bomb.pixelX -= 9;

                        int c = baseTiles[bomb.pixelY / 18 * 13 + bomb.pixelX / 18];

                        // Если случилось столкновение
                        if (c == 128 || c == 2 || c >= 64 && c <= 512) {
                            bomb.pixelX = bomb.pixelX / 18 * 18 + 18 + 9;
                            bomb.moving = false;
                            // Мгновенный взрыв
                            if (c == 128)
                                bomb.timer = 1;
                        }
                        // Двигаем бомбу вниз
                    } else if (bomb.dir == 2) {
                        // Двигаем бомбу еще на пол клетки
                        bomb.pixelY += 9;

                        int c = baseTiles[bomb.pixelY / 18 * 13 + bomb.pixelX / 18];

                        // Если случилось столкновение
                        if (c == 128 || c == 2 || c >= 64 && c <= 512) {
                            // Mirror of the upward case. From centre 45, going to 54 enters cell
                            // 3; if that blocks, 3*18-18+9 gives 45.
                            bomb.pixelY = bomb.pixelY / 18 * 18 - 18 + 9;
                            bomb.moving = false;
                            // Мгновенный взрыв
                            if (c == 128)
                                bomb.timer = 1;
                        }
                        // Двигаем бомбу вправо
                    } else if (bomb.dir == 3) {
                        // Двигаем бомбу еще на пол клетки
                        bomb.pixelX += 9;

                        int c = baseTiles[bomb.pixelY / 18 * 13 + bomb.pixelX / 18];

                        // Если случилось столкновение
                        if (c == 128 || c == 2 || c >= 64 && c <= 512) {
                            bomb.pixelX = bomb.pixelX / 18 * 18 - 18 + 9;
                            bomb.moving = false;
                            // Мгновенный взрыв
                            if (c == 128)
                                bomb.timer = 1;
                        }
                    }

                    // Если непосредственное столкновение с врагом
                    if (bomb.moving) {
                        // Only the 5 enemy slots are scanned. An enemy centre is its cell corner
                        // plus 9, and contact means within one cell on both axes. XOR 2 swaps 0
                        // with 2 and 1 with 3, the same up/left/down/right encoding as bomb.dir.
                        for (int j = 0; j < 5; j++) {
                            // Пустые слоты и гадов типа 9 пропускаем
                            if (enemyType[j] != 0 && enemyType[j] != 9
                                    && Math.abs(bomb.pixelX - (enemyPixelX[j] + 9)) <= 18
                                    && Math.abs(bomb.pixelY - (enemyPixelY[j] + 9)) <= 18) {
                                // Ставим бомбу посередине
                                if (bomb.dir == 0 || bomb.dir == 2)
                                    bomb.pixelY = bomb.pixelY / 18 * 18 + 9;
                                if (bomb.dir == 1 || bomb.dir == 3)
                                    bomb.pixelX = bomb.pixelX / 18 * 18 + 9;

                                // Стоп
                                bomb.moving = false;

                                // Разворачиваем врагам в обратную сторону
                                directions[j] ^= 2;
                            }
                        }
                    }
                }

                // Отсчитываем время бомбы
                bomb.timer--;

                // Flagged bombs never go off from the countdown; their timer keeps falling. They
                // explode only through triggerFlagged or detonateAt.
                if (!bomb.flagged && bomb.timer == 0) {
                    // Помечаем бомбу как "взорвавшуюся"
                    bomb.dead = true;
                    bombsPlaced[bomb.owner]--;
                    // The blast stays 6 ticks before removal, and the owner's placed count is
                    // freed immediately.
                    bomb.timer = 6;

                    sendCommand(2, 7);
                }
            } else {
                // Удаляем эту бомбу после окончания взрыва
                bomb.timer--;

                // The loop runs backwards so removing element i does not shift the bombs still to
                // be visited.
                if (bomb.timer == 0)
                    eventQueue.removeElementAt(i);
            }
        }
    }

    /**
     * Explodes at most one bomb per call: the first live flagged bomb in queue order.
     */
    public final void triggerFlagged() {
        if (eventQueue.isEmpty())
            return;

        // Взрываем первую помеченную бомбу
        for (int i = 0; i < eventQueue.size(); i++) {
            Actor bomb = (Actor) eventQueue.elementAt(i);

            if (!bomb.dead && bomb.flagged) {
                bomb.flagged = false;

                bomb.dead = true;
                bombsPlaced[bomb.owner]--;

                bomb.timer = 6;

                sendCommand(2, 7);

                return;
            }
        }
    }

    /**
     * All bombs are marked before any ray is traced, so a ray reaching a live bomb finds its 0x80
     * bit and chains the detonation.
     */
    private final void spreadBlasts() {
        if (eventQueue.isEmpty())
            return;

        // Проставляем на карте взрываемые точки
        for (int i = 0; i < eventQueue.size(); i++) {
            Actor bomb = (Actor) eventQueue.elementAt(i);

            int x = bomb.pixelX / 18;
            int y = bomb.pixelY / 18;

            if (bomb.dead)
                baseTiles[y * 13 + x] = 32;
            else {
                // Live bomb value pulses with the timer: (timer & 15) >> 2 picks 0,1,2,1, giving
                // 128..130. For example, timer 6 gives index 1 and value 129.
                int[] dm = {0, 1, 2, 1};

                // Отмечаем на карте еще не взорванную бомбу
                baseTiles[y * 13 + x] = 128 + dm[(bomb.timer & 0xf) >> 2];
            }
        }

        for (int i = eventQueue.size() - 1; i >= 0; i--) {
            Actor bomb = (Actor) eventQueue.elementAt(i);

            if (!bomb.dead) continue;

            int r = bomb.range;

            // Вычисляем координаты бомбы на карте
            int x = bomb.pixelX / 18;
            // End-of-ray codes: 1 up, 3 down, 4 left, 6 right. Middle cells use 2 (vertical) or 5
            // (horizontal), and each code is stored as 32 + code.
            int y = bomb.pixelY / 18;

            // Движемся вверх
            for (int k = 1; k <= r && !blastCell(x, y - k, k == r ? 1 : 2); k++) {}

            // Движемся вниз
            for (int k = 1; k <= r && !blastCell(x, y + k, k == r ? 3 : 2); k++) {}

            // Движемся влево
            for (int k = 1; k <= r && !blastCell(x - k, y, k == r ? 4 : 5); k++) {}

            // Движемся вправо
            for (int k = 1; k <= r && !blastCell(x + k, y, k == r ? 6 : 5); k++) {}
        }
    }

    // Возвращает true, если луч взрыва дальше не идет
    private final boolean blastCell(int x, int y, int expl) {
        // No bounds check. Every ray must hit a stopping tile before it leaves the 13x11 grid.
        int offset = y * 13 + x;

        // A live bomb stops the ray and is set to explode next tick.
        if ((baseTiles[offset] & 0x80) != 0) {
            detonateAt(x, y);
            return true;
        }

        if ((baseTiles[offset] & 0x40) != 0) {
            // 111 is 64+32+15. It sets both bits that updateMovers counts down, starting from 15.
            // A tile already carrying 0x20 is left alone.
            if ((baseTiles[offset] & 0x20) == 0)
                boardTiles[offset] = baseTiles[offset] = 111;
            return true;
        }

        // Empty cells and earlier blast marks are overwritten. Of the tiles at 256 and above, 512
        // and anything with 0x100 stop the ray, and only a plain 256 turns into 263 in both
        // arrays.
        if (baseTiles[offset] < 128)
            baseTiles[offset] = 32 + expl;
        else {
            if (baseTiles[offset] == 512)
                return true;
            if ((baseTiles[offset] & 0x100) != 0) {
                if (baseTiles[offset] == 256)
                    boardTiles[offset] = baseTiles[offset] = 263;
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only a bomb sitting exactly on a cell centre, so a bomb caught mid-slide is missed.
     * Clearing flagged lets the timer path explode it.
     */
    private final void detonateAt(int x, int y) {
        x = x * 18 + 9;
        y = y * 18 + 9;

        for (int i = 0; i < eventQueue.size(); i++) {
            Actor bomb = (Actor) eventQueue.elementAt(i);

            if (bomb.pixelX == x && bomb.pixelY == y) {
                bomb.flagged = false;
                bomb.timer = 1;
                return;
            }
        }
    }

    /**
     * Builds a danger map in mapSprites. Rays come from every bomb, exploded or not. They pass
     * over other bombs and over cells already marked 1024, and stop only at 512 or 0x100 tiles.
     */
    private final void markRays() {
        // Проставляем на карте бомбы
        for (int i = 0; i < eventQueue.size(); i++) {
            Actor bomb = (Actor) eventQueue.elementAt(i);

            int x = bomb.pixelX / 18;
            int y = bomb.pixelY / 18;

            if ((mapSprites[y * 13 + x] & 0x20) == 0)
                mapSprites[y * 13 + x] = 128;
        }

        for (int i = eventQueue.size() - 1; i >= 0; i--) {
            Actor bomb = (Actor) eventQueue.elementAt(i);

            int r = bomb.range;

            // Вычисляем координаты бомбы на карте
            int x = bomb.pixelX / 18;
            int y = bomb.pixelY / 18;

            // Движемся вверх
            for (int k = 1; k <= r && !blockRay(x, y - k); k++) {}

            // Движемся вниз
            for (int k = 1; k <= r && !blockRay(x, y + k); k++) {}

            // Движемся влево
            for (int k = 1; k <= r && !blockRay(x - k, y); k++) {}

            // Движемся вправо
            for (int k = 1; k <= r && !blockRay(x + k, y); k++) {}
        }
    }

    // Помечает клетку как опасную; true, если луч дальше не идет
    private final boolean blockRay(int x, int y) {
        int offset = y * 13 + x;

        // Cells already at 32 keep their value, and every other value below 128 becomes 1024.
        if (mapSprites[offset] < 128) {
            if (mapSprites[offset] != 32)
                mapSprites[offset] = 1024;
        } else {
            if (mapSprites[offset] == 512)
                return true;
            if ((mapSprites[offset] & 0x100) != 0)
                return true;
        }

        return false;
    }

    /**
     * x and y are pixel centres, not cells. Every bomb at that exact point starts moving.
     */
    private final void setMoverDirection(int x, int y, int dir) {
        for (int j = 0; j < eventQueue.size(); j++) {
            Actor bomb = (Actor) eventQueue.elementAt(j);

            if (bomb.pixelX == x && bomb.pixelY == y) {
                // Начинаем двигать бомбу
                bomb.moving = true;
                // Направление движения бомбы
                bomb.dir = dir;
            }
        }
    }

    public final void resetLevel() throws Exception {
        int x, y, i;
        heroState = difficulty % 6;

        System.arraycopy(initialMap, 0, boardTiles, 0, 143);

        // Расставляем 45 блоков на свободных клетках
        i = 0;
        // Blocks go only off row and column 0. The loop never ends if fewer than 45 free cells are
        // reachable.
        while (i < 45) {
            x = randomBelow(11) + 1;
            y = randomBelow(9) + 1;

            if (boardTiles[y * 13 + x] == 0) {
                boardTiles[y * 13 + x] = 256;
                i++;
            }
        }

        int q = 0;
        for (i = 0; i < 143; i++) {
            if (boardTiles[i] == 256) {
                baseTiles[q++] = i;
            }
        }

        // baseTiles is used here as a list of the q block cell indices. The camera cell is taken
        // from one of the blocks.
        i = baseTiles[randomBelow(q - 1)];
        cameraX = i % 13;
        cameraY = i / 13;
        // Item 0 is hidden under a different block than the camera cell. This needs at least two
        // blocks, and 45 are always placed.
        if (bonus == 0) {
            do {
                i = baseTiles[randomBelow(q - 1)];
            } while (i == cameraY * 13 + cameraX);
            cellX[0] = i % 13;
            cellY[0] = i / 13;
            itemTimers[0] = moverDelays[difficulty];
        }

        // Сбрасываем флаги всех гадов
        for (i = 0; i < 5; i++)
            enemyType[i] = 0;

        q = 0;
        // Собираем свободные клетки
        for (i = 0; i < 143; i++)
            if (boardTiles[i] == 0) {
                baseTiles[q++] = i;
            }

        // Генерим стартовые позиции гадов
        for (i = 0; i < enemyCounts[difficulty]; i++) {
            do {
                int v = baseTiles[randomBelow(q - 1)];

                x = v % 13;
                y = v / 13;

                // Не ставим гадов в левый верхний угол, где стартует игрок
            } while (x < 5 && y < 5);

            enemyPixelX[i] = enemyTargetX[i] = x * 18;
            enemyPixelY[i] = enemyTargetY[i] = y * 18;

            // Type is speed plus 1, so 0 stays free to mean an empty slot.
            enemyType[i] = enemySpeeds[difficulty] + 1;
            enemyDir[i] = 0;
            directions[i] = 0;
            enemyTurns[i] = 0;
        }

        // Pixel 18 is the corner of cell (1,1).
        posX[0] = posY[0] = 18;

        facing[0] = 2;
        alive[0] = true;
        alive[1] = alive[2] = alive[3] = false;
        animFrame2[0] = 0;
        bombsPlaced[0] = 0;

        cooldowns[0] = 0;

        // Сбрасываем таймер
        hitCount = 4200;
        blinkPhase = 0;
        frameTimer = 0;

        // baseTiles held index lists above, so it is restored to the board here.
        System.arraycopy(boardTiles, 0, baseTiles, 0, 143);
        loadBackground(heroState);
    }

    public final void drawScene() {
        // Рисуем врагов
        for (int i = 0; i < 5; i++) {
            if (enemyType[i] == 0)
                continue;

            // Type 8 uses four frames and the others use two, each switching every 4 ticks. The
            // range 124 + 7*2 + 3 = 141 therefore ends just below 142, where type 9 starts.
            if (enemyType[i] == 9) {
                drawSpriteScaled(g, img, 142 + enemyDir[i] / 2, enemyPixelX[i] - 18 + mapGlobalX, enemyPixelY[i] - 18 + mapGlobalY);
            } else
                drawSpriteScaled(g, img,
                        124 + (enemyType[i] - 1) * 2 + (enemyType[i] == 8 ?
                                frameTimer >> 2 & 3 : frameTimer >> 2 & 1),
                        enemyPixelX[i] - 18 + mapGlobalX, enemyPixelY[i] - 18 + mapGlobalY);
        }

        // While dying, sprites 10 and 11 alternate every 4 animation ticks.
        if (gameState == 28)
            // Рисуем игрока умирающим
            drawSpriteScaled(g, img,
                    10 + (animFrame >> 2 & 1),
                    posX[0] - 18 + mapGlobalX,
                    posY[0] - 18 + mapGlobalY - 9);
            // При мигании рисуем игрока через кадр
        else if ((blinkPhase & 1) == 0) {
            // Facing 3 reuses facing 1's sprites (1+1*3 = 4) drawn with drawMode 1. drawMode goes
            // back to 0 so later draws are unaffected.
            if (facing[0] == 3) {
                // A 4-step walk cycle over 3 sprites, so animFrame2 must stay in 0..3.
                int[] dm = {0, 1, 0, 2};

                drawMode = 1;
                drawSpriteScaled(g, img,
                        4 + dm[animFrame2[0]],
                        posX[0] - 18 + mapGlobalX,
                        posY[0] - 18 + mapGlobalY - 9);
                drawMode = 0;
            } else {
                int[] dm = {0, 1, 0, 2};

                drawSpriteScaled(g, img,
                        1 + facing[0] * 3 + dm[animFrame2[0]],
                        posX[0] - 18 + mapGlobalX,
                        posY[0] - 18 + mapGlobalY - 9);
            }
        }

        // Панель состояния, раскладка зависит от высоты экрана
        if (hasExtendedHud()) {
            // Gap between HUD icons. A 176-pixel-wide screen gives (176-116)/2 = 30, and it never
            // goes below 2.
            int step = (screenWidth - 116) / 2;
            if (step < 2)
                step = 2;

            if (screenHeight > 168) {
                // Integer division comes first. Width 176 gives (44/2)*240/120 = 44, and 41 after
                // the -3.
                int x = -3 + (screenWidth - 132) / 2 * 240 / 120;
                int y = clipLimit - 34;
                int d = spriteWidth(digitImages, 8) + 30;
                int h = Math.max(spriteWidth(digitImages, 6), spriteWidth(digitImages, 7)) + 6 + 10 + x;

                drawSpriteScaled(g, digitImages, 6, 6 + x, 0 + y);
                drawCounter(g, 20 + h, 0 + y, difficulty + 1, 2);
                drawSpriteScaled(g, digitImages, 8, canvasWidth - 2 - d - 6, 0 + y);
                // Time is shown as hitCount/14, so the 4200 set by resetLevel reads 300.
                drawCounter(g, canvasWidth - 2, 0 + y, hitCount / 14, 3);

                y += 6;

                drawSpriteScaled(g, digitImages, 7, 6 + x, 21 + y);
                drawCounter(g, 70 + h, 21 + y, score, 7);
                drawSprite(g, img, 86, canvasWidth - 2 - 10 - spriteWidth(img, 86) - 6, 21 + y);
                drawCounter(g, canvasWidth - 2, 21 + y, bonusCount, 1);

                y += 7;

                h = canvasWidth - 2;

                drawCounter(g, h, 42 + y, bombCountMax[0], 1);
                h -= 34;
                drawSprite(g, img, 101, h, 42 + y);
                h -= step;
                drawCounter(g, h, 42 + y, blastRange[0], 1);
                h -= 34;
                drawSprite(g, img, 100, h, 42 + y);
                h -= step;

                // Each ability slot moves h even when the ability is missing, so icon positions
                // stay fixed.
                if ((abilityFlags[0] & 0x10) != 0)
                    drawSprite(g, img, 107, h, 42 + y);
                h -= step;

                if ((abilityFlags[0] & 8) != 0)
                    drawSprite(g, img, 108, h, 42 + y);
                h -= step;

                if ((abilityFlags[0] & 4) != 0)
                    drawSprite(g, img, 104, h, 42 + y);
                h -= step;

                if ((abilityFlags[0] & 2) != 0)
                    drawSprite(g, img, 105, h, 42 + y);
                h -= step;

                if ((abilityFlags[0] & 1) != 0)
                    drawSprite(g, img, 102, h, 42 + y);
                return;
            }

            if (screenHeight > 140) {
                int x = -2 + (screenWidth - 132) / 2 * 240 / 120;
                int y = clipLimit - 8;

                drawSpriteScaled(g, digitImages, 8, 6 + x, 0 + y);
                drawCounter(g, 6 + spriteWidth(digitImages, 8) + 4 + 30 + x + 2, 0 + y, hitCount / 14, 3);
                drawSpriteScaled(g, digitImages, 7, 76 + x + 2 * step, 0 + y);
                drawCounter(g, 206 + x + 2 + 2 * step, 0 + y, score, 7);
                drawSprite(g, img, 86, 204 + x + 4 * step, 0 + y);
                drawCounter(g, 235 + x + 2 + 4 * step, 0 + y, bonusCount, 1);

                y += 7;

                drawSpriteScaled(g, digitImages, 6, 6 + x, 21 + y);
                drawCounter(g, 80 + x, 21 + y, difficulty + 1, 2);

                if ((abilityFlags[0] & 1) != 0)
                    drawSprite(g, img, 102, 96 + x, 21 + y);

                if ((abilityFlags[0] & 4) != 0)
                    drawSprite(g, img, 104, 114 + x + 1 * step, 21 + y);

                if ((abilityFlags[0] & 8) != 0)
                    drawSprite(g, img, 108, 132 + x + 2 * step, 21 + y);

                drawSprite(g, img, 100, 171 + x + 3 * step, 21 + y);
                drawCounter(g, 202 + x + 2 + 3 * step, 21 + y, blastRange[0], 1);
                drawSprite(g, img, 101, 204 + x + 4 * step, 21 + y);
                drawCounter(g, 235 + x + 2 + 4 * step, 21 + y, bombCountMax[0], 1);
                return;
            }

            int x = -2 + (screenWidth - 132) / 2 * 240 / 120;
            int y = (displayHeight - 242) / 2;

            // На маленьком экране строки панели чередуются
            if (animTick2 % 80 < 40) {
                drawSpriteScaled(g, digitImages, 8, 8 + x, 0 + y);
                drawCounter(g, 6 + spriteWidth(digitImages, 8) + 4 + 30 + x + 2, 0 + y, hitCount / 14, 3);
                drawSpriteScaled(g, digitImages, 7, 76 + x + 2 * step, 0 + y);
                drawCounter(g, 206 + x + 2 + 2 * step, 0 + y, score, 7);
                drawSprite(g, img, 86, 204 + x + 4 * step, 0 + y);
                drawCounter(g, 235 + x + 2 + 4 * step, 0 + y, bonusCount, 1);
                return;
            }

            drawSpriteScaled(g, digitImages, 6, 7 + x, 0 + y);
            drawCounter(g, 80 + x, 0 + y, difficulty + 1, 2);

            if ((abilityFlags[0] & 1) != 0)
                drawSprite(g, img, 102, 96 + x, 0 + y);

            if ((abilityFlags[0] & 4) != 0)
                drawSprite(g, img, 104, 114 + x + 1 * step, 0 + y);

            if ((abilityFlags[0] & 8) != 0)
                drawSprite(g, img, 108, 132 + x + 2 * step, 0 + y);

            drawSprite(g, img, 100, 171 + x + 3 * step, 0 + y);
            drawCounter(g, 202 + x + 2 + 3 * step, 0 + y, blastRange[0], 1);
            drawSprite(g, img, 101, 204 + x + 4 * step, 0 + y);
            drawCounter(g, 235 + x + 2 + 4 * step, 0 + y, bombCountMax[0], 1);
        }
    }
}
