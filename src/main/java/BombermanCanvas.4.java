import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class BombermanCanvas extends GameCanvas implements PlayerListener, CommandListener {
    public static int mode = 0;
    public static String message;
    public static boolean paused = false;
    public static boolean ready;
    public static int[] highScores;
    public static int[] clip;
    public static boolean gameOver = false;
    public static boolean dirty = false;
    /**
     * mode is static, so reading it through a null reference does not throw. It is read once
     * during class initialisation, after mode = 0, so this constant is false; the same holds for
     * firePressed.
     */
    public static final boolean hasDebugLayout = ((BombermanCanvas) null).mode == 15;
    public static boolean firstFrame = true;
    public static int lastGameAction = -1;
    public static int selectedIndex = -1;
    public static final boolean firePressed = ((BombermanCanvas) null).mode == 16;
    public static int altImageSet = 0;
    public static int frame;
    public static int localeIndex = 0;
    public static String[] helpLines;
    public static int menuRows;
    public static int altCharsetLength;
    public static int drawOriginX;
    public static int originY;
    public static int cellOffsetX;
    public static int cellOffsetY;

    public Graphics graphics;
    public Image[] tiles = new Image[151];
    public Image[] hudImages = new Image[16];
    public int activeTrack = -1;
    public Vector bombs;
    public int count, animFrame, gameState2, timeLeft, currentScore, cooldown;
    public int playMode;
    public int[] cellCols, cellRows, cellValue;
    public int exitCol, exitRow;
    public int coins;
    public int fruitIndex, lastCursor;
    public int[] enemyX, enemyY;
    public int[] enemyStartX, enemyStartY;
    public int[] enemyTimer, enemyFlags, enemyAnim, enemySpeed;
    public int enemyCount;
    public final int[] initialMap;
    public int[] board, tileMap, blastMap;
    public final int[] levelTimes;
    public final int[] enemyCounts, enemyKindBase;
    public int[] actorFlags, bombCount, capacity, activeBombs, posX, posY, direction, animFrame2;
    public boolean[] alive;
    public int[] agentType;

    // The board is a 13 x 11 grid of 18-pixel cells.
    public void updateBombs(){
        for(int i = 0; i < this.count; ++i) {
            // Cells with both 64 and 32 set count down in their low four bits. The 111 written by
            // propagateBlast gives 15 ticks, then the cell and its value are cleared. Only the
            // first count entries are checked.
            if ((this.board[this.cellRows[i] * 13 + this.cellCols[i]] & 64) != 0 && (this.board[this.cellRows[i] * 13 + this.cellCols[i]] & 32) != 0) {
                --this.board[this.cellRows[i] * 13 + this.cellCols[i]];
                if ((this.board[this.cellRows[i] * 13 + this.cellCols[i]] & 15) == 0) {
                    this.board[this.cellRows[i] * 13 + this.cellCols[i]] = 0;
                    this.cellValue[i] = 0;
                }
            }
        }

        if (this.bombs.isEmpty()) {
            return;
        }

        // Walks backwards because exploded bombs are removed with removeElementAt inside the loop.
        // A forward walk would skip the element after each removal.
        for(int bombIndex = this.bombs.size() - 1; bombIndex >= 0; --bombIndex) {
            Bomb bomb = (Bomb)this.bombs.elementAt(bombIndex);
            if (!bomb.exploded) {
                if (bomb.moving) {
                    System.arraycopy(this.board, 0, this.tileMap, 0, 143);

                    // Other bombs block the sliding one.
                    for(int other = 0; other < this.bombs.size(); ++other) {
                        Bomb otherBomb = (Bomb)this.bombs.elementAt(other);
                        int otherX = otherBomb.pixelX / 18;
                        int otherY = otherBomb.pixelY / 18;
                        if (bombIndex != other) {
                            this.tileMap[otherY * 13 + otherX] = 128;
                        }
                    }

                    int tile;
                    if (bomb.moveDir == 0) {
                        bomb.pixelY -= 9;
                        tile = this.tileMap[bomb.pixelY / 18 * 13 + bomb.pixelX / 18];
                        if (tile == 128 || tile == 2 || tile >= 64 && tile <= 512) {
                            // Snaps the bomb back to the centre of the cell before the blocking
                            // one. Example: sliding up from centre 45, the step to 27 lands in row
                            // 1; if row 1 is blocked, 27 / 18 * 18 + 18 + 9 = 45 again.
                            bomb.pixelY = bomb.pixelY / 18 * 18 + 18 + 9;
                            bomb.moving = false;
                            if (tile == 128) {
                                // Running into another bomb sets timer to 1, so the decrement
                                // below fires this bomb on the same tick unless it is remote.
                                bomb.timer = 1;
                            }
                        }
                    } else if (bomb.moveDir == 1) {
                        bomb.pixelX -= 9;
                        tile = this.tileMap[bomb.pixelY / 18 * 13 + bomb.pixelX / 18];
                        if (tile == 128 || tile == 2 || tile >= 64 && tile <= 512) {
                            bomb.pixelX = bomb.pixelX / 18 * 18 + 18 + 9;
                            bomb.moving = false;
                            if (tile == 128) {
                                bomb.timer = 1;
                            }
                        }
                    } else if (bomb.moveDir == 2) {
                        // A slide moves half a cell per tick. Down and right test the next cell
                        // already at the half step (45 + 9 = 54 is row 3), while up and left reach
                        // it only on the full step.
                        bomb.pixelY += 9;
                        tile = this.tileMap[bomb.pixelY / 18 * 13 + bomb.pixelX / 18];
                        if (tile == 128 || tile == 2 || tile >= 64 && tile <= 512) {
                            bomb.pixelY = bomb.pixelY / 18 * 18 - 18 + 9;
                            bomb.moving = false;
                            if (tile == 128) {
                                bomb.timer = 1;
                            }
                        }
                    } else if (bomb.moveDir == 3) {
                        bomb.pixelX += 9;
                        tile = this.tileMap[bomb.pixelY / 18 * 13 + bomb.pixelX / 18];
                        if (tile == 128 || tile == 2 || tile >= 64 && tile <= 512) {
                            bomb.pixelX = bomb.pixelX / 18 * 18 - 18 + 9;
                            bomb.moving = false;
                            if (tile == 128) {
                                bomb.timer = 1;
                            }
                        }
                    }

                    if (bomb.moving) {
                        for(int enemy = 0; enemy < 5; ++enemy) {
                            // Slot timer 0 is empty and 9 is drawn with frames 142 and up; both
                            // are passed over. Enemy positions are cell top-left corners, so +9
                            // compares centre to centre.
                            if (this.enemyTimer[enemy] != 0 && this.enemyTimer[enemy] != 9 && Math.abs(bomb.pixelX - (this.enemyX[enemy] + 9)) <= 18 && Math.abs(bomb.pixelY - (this.enemyY[enemy] + 9)) <= 18) {
                                if (bomb.moveDir == 0 || bomb.moveDir == 2) {
                                    bomb.pixelY = bomb.pixelY / 18 * 18 + 9;
                                }

                                if (bomb.moveDir == 1 || bomb.moveDir == 3) {
                                    bomb.pixelX = bomb.pixelX / 18 * 18 + 9;
                                }

                                bomb.moving = false;
                                this.enemyFlags[enemy] ^= 2;
                            }
                        }
                    }
                }

                // Remote bombs keep counting down here but never explode from the timer. Only
                // detonateRemote or chainBomb clears their remote flag.
                --bomb.timer;
                if (!bomb.remote && bomb.timer == 0) {
                    bomb.exploded = true;
                    --this.activeBombs[bomb.ownerIndex];
                    // From here timer counts the flame's lifetime: six more ticks, then the bomb
                    // is removed in the else branch.
                    bomb.timer = 6;
                    playEffect(2, 7);
                }
            } else {
                --bomb.timer;
                if (bomb.timer == 0) {
                    this.bombs.removeElementAt(bombIndex);
                }
            }
        }
    }

    public void detonateRemote() {
        if (this.bombs.isEmpty()) {
            return;
        }

        // Fires only the first remote bomb in list order; each further remote bomb needs another
        // call.
        for(int i = 0; i < this.bombs.size(); ++i) {
            Bomb bomb = (Bomb)this.bombs.elementAt(i);
            if (!bomb.exploded && bomb.remote) {
                bomb.remote = false;
                bomb.exploded = true;
                --this.activeBombs[bomb.ownerIndex];
                bomb.timer = 6;
                playEffect(2, 7);
                return;
            }
        }

    }

    private void spreadExplosions() {
        if (bombs.isEmpty()) {
            return;
        }

        int bombIndex;
        // All bombs are stamped before any flame spreads, so a flame also finds bombs later in the
        // list. An exploded bomb's cell gets 32, which flames pass through.
        for(bombIndex = 0; bombIndex < bombs.size(); ++bombIndex) {
            Bomb bomb = (Bomb)bombs.elementAt(bombIndex);
            int cellX = bomb.pixelX / 18;
            int cellY = bomb.pixelY / 18;
            if (bomb.exploded) {
                tileMap[cellY * 13 + cellX] = 32;
            } else {
                int[] pulse = new int[]{0, 1, 2, 1};
                // Example: timer 9 gives (9 & 15) >> 2 = 2, pulse 2, tile 130. Bit 128 is what
                // propagateBlast tests for a bomb.
                tileMap[cellY * 13 + cellX] = 128 + pulse[(bomb.timer & 15) >> 2];
            }
        }

        for(bombIndex = bombs.size() - 1; bombIndex >= 0; --bombIndex) {
            Bomb bomb = (Bomb)bombs.elementAt(bombIndex);
            if (bomb.exploded) {
                int range = bomb.range;
                int cellX = bomb.pixelX / 18;
                int cellY = bomb.pixelY / 18;

                // Flame types: 1 and 3 are the top and bottom ends, 2 the vertical middle, 4 and 6
                // the left and right ends, 5 the horizontal middle.
                for(int dist = 1; dist <= range && !propagateBlast(cellX, cellY - dist, dist == range ? 1 : 2); ++dist) {
                }

                for(int dist = 1; dist <= range && !propagateBlast(cellX, cellY + dist, dist == range ? 3 : 2); ++dist) {
                }

                for(int dist = 1; dist <= range && !propagateBlast(cellX - dist, cellY, dist == range ? 4 : 5); ++dist) {
                }

                for(int dist = 1; dist <= range && !propagateBlast(cellX + dist, cellY, dist == range ? 6 : 5); ++dist) {
                }
            }
        }

    }

    // Returns true when the flame stops at this cell.
    private boolean propagateBlast(int cellX, int cellY, int flameType) {
        // No bounds check: something on each flame's path must stop it before it leaves the
        // 143-cell grid.
        int cellIndex = cellY * 13 + cellX;
        if ((tileMap[cellIndex] & 128) != 0) {
            chainBomb(cellX, cellY);
            return true;
        } else if ((tileMap[cellIndex] & 64) != 0) {
            if ((tileMap[cellIndex] & 32) == 0) {
                board[cellIndex] = tileMap[cellIndex] = 111;
            }

            return true;
        } else if (tileMap[cellIndex] < 128) {
            tileMap[cellIndex] = 32 + flameType;
            return false;
        } else if (tileMap[cellIndex] == 512) {
            return true;
        } else if ((tileMap[cellIndex] & 256) != 0) {
            if (tileMap[cellIndex] == 256) {
                board[cellIndex] = tileMap[cellIndex] = 263;
            }

            return true;
        } else {
            return false;
        }
    }

    private void chainBomb(int cellX, int cellY) {
        int pixelX = cellX * 18 + 9;
        int pixelY = cellY * 18 + 9;

        // Matches exact cell centres only, so a bomb halfway through a slide is not found.
        // Clearing remote and setting timer 1 makes the next updateBombs tick explode it.
        for(int i = 0; i < this.bombs.size(); ++i) {
            Bomb bomb = (Bomb)this.bombs.elementAt(i);
            if (bomb.pixelX == pixelX && bomb.pixelY == pixelY) {
                bomb.remote = false;
                bomb.timer = 1;
                return;
            }
        }

    }

    /**
     * Marks with 1024 every cell a flame of any bomb would reach, exploded or not. Bomb cells get
     * 128 unless bit 32 is already set there.
     */
    private void markBurning() {
        int bombIndex;
        for(bombIndex = 0; bombIndex < this.bombs.size(); ++bombIndex) {
            Bomb bomb = (Bomb)this.bombs.elementAt(bombIndex);
            int cellX = bomb.pixelX / 18;
            int cellY = bomb.pixelY / 18;
            if ((this.blastMap[cellY * 13 + cellX] & 32) == 0) {
                this.blastMap[cellY * 13 + cellX] = 128;
            }
        }

        for(bombIndex = this.bombs.size() - 1; bombIndex >= 0; --bombIndex) {
            Bomb bomb = (Bomb)this.bombs.elementAt(bombIndex);
            int range = bomb.range;
            int cellX = bomb.pixelX / 18;
            int cellY = bomb.pixelY / 18;

            int dist;
            for(dist = 1; dist <= range && !burnCell(cellX, cellY - dist); ++dist) {
            }

            for(dist = 1; dist <= range && !burnCell(cellX, cellY + dist); ++dist) {
            }

            for(dist = 1; dist <= range && !burnCell(cellX - dist, cellY); ++dist) {
            }

            for(dist = 1; dist <= range && !burnCell(cellX + dist, cellY); ++dist) {
            }
        }

    }

    /**
     * Unlike propagateBlast, bombs and values 64 to 127 do not stop this walk; only 512 and values
     * with bit 256 do. An existing 32 is kept.
     */
    private boolean burnCell(int cellX, int cellY) {
        int cellIndex = cellY * 13 + cellX;
        if (this.blastMap[cellIndex] < 128) {
            if (this.blastMap[cellIndex] != 32) {
                this.blastMap[cellIndex] = 1024;
            }

            return false;
        } else if (this.blastMap[cellIndex] == 512) {
            return true;
        } else {
            return (this.blastMap[cellIndex] & 256) != 0;
        }
    }

    private void kickBomb(int pixelX, int pixelY, int moveDir) {
        for(int i = 0; i < this.bombs.size(); ++i) {
            Bomb bomb = (Bomb)this.bombs.elementAt(i);
            // No break: every bomb on this exact centre starts sliding.
            if (bomb.pixelX == pixelX && bomb.pixelY == pixelY) {
                bomb.moving = true;
                bomb.moveDir = moveDir;
            }
        }

    }

    public void loadLevel() throws Exception {
        this.lastCursor = this.fruitIndex % 6;
        System.arraycopy(this.initialMap, 0, this.board, 0, 143);

        // Scatter 45 bricks on free inner cells.
        int placed;
        // Rejection sampling: if initialMap has fewer than 45 zero cells in columns 1-11, rows
        // 1-9, this never ends. The same holds for enemy placement when no free cell lies outside
        // the top-left area.
        for(placed = 0; placed < 45; ++placed) {
            int col;
            int row;
            do {
                col = this.randomBelow(11) + 1;
                row = this.randomBelow(9) + 1;
            } while(this.board[row * 13 + col] != 0);

            this.board[row * 13 + col] = 256;
        }

        int brickCount = 0;

        int cell;
        for(cell = 0; cell < 143; ++cell) {
            if (this.board[cell] == 256) {
                // tileMap is reused as a scratch list of cell indices. The copy at the end of the
                // method restores it from board.
                this.tileMap[brickCount++] = cell;
            }
        }

        // The exit is one of the brick cells. In playMode 0, a second, different brick cell goes
        // into slot 0 with levelTimes[fruitIndex] as its value.
        cell = this.tileMap[this.randomBelow(brickCount - 1)];
        this.exitCol = cell % 13;
        this.exitRow = cell / 13;
        int chosen;
        if (this.playMode == 0) {
            do {
                chosen = this.tileMap[this.randomBelow(brickCount - 1)];
            } while(chosen == this.exitRow * 13 + this.exitCol);

            this.cellCols[0] = chosen % 13;
            this.cellRows[0] = chosen / 13;
            this.cellValue[0] = this.levelTimes[this.fruitIndex];
        }

        for(int enemy = 0; enemy < 5; ++enemy) {
            this.enemyTimer[enemy] = 0;
        }

        int freeCount = 0;

        for(cell = 0; cell < 143; ++cell) {
            if (this.board[cell] == 0) {
                this.tileMap[freeCount++] = cell;
            }
        }

        // Every other enemy loop uses a fixed bound of 5, so an enemyCounts entry above 5 would
        // place enemies those loops never see.
        for(int enemy = 0; enemy < this.enemyCounts[this.fruitIndex]; ++enemy) {
            // Keep enemies away from the top-left start area.
            do {
                chosen = this.tileMap[this.randomBelow(freeCount - 1)];
            } while(chosen % 13 < 5 && chosen / 13 < 5);

            // Positions are stored in pixels at the cell's top-left corner. Example: cell 70 is
            // column 5, row 5, so x = y = 90. Cell 30 (column 4, row 2) was rejected above.
            this.enemyX[enemy] = this.enemyStartX[enemy] = chosen % 13 * 18;
            this.enemyY[enemy] = this.enemyStartY[enemy] = chosen / 13 * 18;
            this.enemyTimer[enemy] = this.enemyKindBase[this.fruitIndex] + 1;
            this.enemyAnim[enemy] = 0;
            this.enemyFlags[enemy] = 0;
            this.enemySpeed[enemy] = 0;
        }

        // The player starts at the top-left corner of cell (1,1), inside the area kept free of
        // enemies.
        this.posX[0] = this.posY[0] = 18;
        this.direction[0] = 2;
        this.alive[0] = true;
        this.alive[1] = this.alive[2] = this.alive[3] = false;
        this.animFrame2[0] = 0;
        this.activeBombs[0] = 0;
        this.agentType[0] = 0;
        // 4200 shows as 300 on the HUD, which divides by 14.
        this.timeLeft = 4200;
        this.cooldown = 0;
        this.enemyCount = 0;
        System.arraycopy(this.board, 0, this.tileMap, 0, 143);
        this.loadBackground(this.lastCursor);
    }

    public void paintSprites() {
        for(int enemy = 0; enemy < 5; ++enemy) {
            if (this.enemyTimer[enemy] != 0) {
                if (this.enemyTimer[enemy] == 9) {
                    drawSpriteScaled(this.graphics, this.tiles, 142 + this.enemyAnim[enemy] / 2, this.enemyX[enemy] - 18 + cellOffsetX, this.enemyY[enemy] - 18 + cellOffsetY);
                } else {
                    // Two frames per enemyTimer value, from 124, and value 8 cycles four frames.
                    // enemyCount >> 2 changes the frame every four ticks. Example: timer 3 and
                    // count 4 give 124 + 4 + 1 = 129.
                    drawSpriteScaled(this.graphics, this.tiles, 124 + (this.enemyTimer[enemy] - 1) * 2 + (this.enemyTimer[enemy] == 8 ? this.enemyCount >> 2 & 3 : this.enemyCount >> 2 & 1), this.enemyX[enemy] - 18 + cellOffsetX, this.enemyY[enemy] - 18 + cellOffsetY);
                }
            }
        }

        if (this.gameState2 == 28) {
            drawSpriteScaled(this.graphics, this.tiles, 10 + (this.animFrame >> 2 & 1), this.posX[0] - 18 + cellOffsetX, this.posY[0] - 18 + cellOffsetY - 9);
        } else if ((this.cooldown & 1) == 0) {
            int[] walkFrames;
            if (this.direction[0] == 3) {
                walkFrames = new int[]{0, 1, 0, 2};
                // Direction 3 reuses direction 1's frames 4 to 6 with altImageSet 1. It is reset
                // straight after, so later draws use the normal set.
                altImageSet = 1;
                drawSpriteScaled(this.graphics, this.tiles, 4 + walkFrames[this.animFrame2[0]], this.posX[0] - 18 + cellOffsetX, this.posY[0] - 18 + cellOffsetY - 9);
                altImageSet = 0;
            } else {
                walkFrames = new int[]{0, 1, 0, 2};
                drawSpriteScaled(this.graphics, this.tiles, 1 + this.direction[0] * 3 + walkFrames[this.animFrame2[0]], this.posX[0] - 18 + cellOffsetX, this.posY[0] - 18 + cellOffsetY - 9);
            }
        }

        if (this.shouldRenderHud()) {
            int drawTop = 0;
            drawTop += originY;
            drawSpriteScaled(this.graphics, this.hudImages, 8, 6 + drawOriginX, drawTop);
            drawNumber(this.graphics, 6 + getFrameWidth(this.hudImages, 8) + 4 + 27 + drawOriginX, drawTop, this.timeLeft / 14, 3);
            if (helpLines[localeIndex].equals("cz")) {
                drawSpriteScaled(this.graphics, this.hudImages, 7, 78 + drawOriginX - 1, drawTop);
                drawNumber(this.graphics, 195 + drawOriginX + 7, drawTop, this.currentScore, 7);
            } else {
                drawSpriteScaled(this.graphics, this.hudImages, 7, 78 + drawOriginX, drawTop);
                drawNumber(this.graphics, 195 + drawOriginX, drawTop, this.currentScore, 7);
            }

            drawSprite(this.graphics, this.tiles, 86, 204 + drawOriginX, drawTop);
            drawNumber(this.graphics, 234 + drawOriginX, drawTop, this.coins, 1);
            drawTop += 21;
            drawSpriteScaled(this.graphics, this.hudImages, 6, 6 + drawOriginX, drawTop);
            drawNumber(this.graphics, 76 + drawOriginX, drawTop, this.fruitIndex + 1, 2);
            if ((this.actorFlags[0] & 1) != 0) {
                drawSprite(this.graphics, this.tiles, 102, 96 + drawOriginX, drawTop);
            }

            if ((this.actorFlags[0] & 4) != 0) {
                drawSprite(this.graphics, this.tiles, 104, 114 + drawOriginX, drawTop);
            }

            if ((this.actorFlags[0] & 8) != 0) {
                drawSprite(this.graphics, this.tiles, 108, 132 + drawOriginX, drawTop);
            }

            drawSprite(this.graphics, this.tiles, 100, 171 + drawOriginX, drawTop);
            drawNumber(this.graphics, 201 + drawOriginX, drawTop, this.bombCount[0], 1);
            drawSprite(this.graphics, this.tiles, 101, 204 + drawOriginX, drawTop);
            drawNumber(this.graphics, 234 + drawOriginX, drawTop, this.capacity[0], 1);
            drawFrame(this.graphics);
        }

    }

}
