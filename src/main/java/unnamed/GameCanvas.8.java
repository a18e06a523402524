package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Draws players and the HUD, and plans and moves players on the tile grid. A cell index is cy * 13
 * + cx, and a pixel position p belongs to cell (p + 9) / 18, the nearest cell.
 */
public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {
  static int counter = 0;
  static int gfxId;
  static int wobbleIndex;
  static boolean gameOver;
  static boolean aiEnabled;
  static int[] bounds;
  static boolean paused = false;
  static int frameCounter3;
  static int flashState;
  static int hintCount;
  public static int menuCols;
  static boolean introShown;
  static Image bgImage;
  static Graphics offscreenGraphics;
  final int[] maxLevels = { 3, 3, 3, 3, 3, 3, 3, 3 };
  static int frameCounter;
  static int canvasWidth;
  static int canvasHeight;
  static int centerX;
  static int baseY;
  static int drawOffsetX;
  static int drawOffsetY;
  static String[] gameStrings;
  public Graphics graphics;
  public Image[] images = new Image[151];
  public Image[] iconImages = new Image[16];
  public Font font;
  public Vector messages = new Vector();
  public int gameState = 0;
  public int energy;
  public int[] bombX = new int[4];
  public int[] bombY = new int[4];
  public int difficulty;
  public boolean forceMove;
  // 13 x 11 grid of 18-pixel cells
  public int[] tileMap = new int[143];
  /**
   * This is a working copy of tileMap, rebuilt on every planBombPlacement call.
   */
  public int[] cellFlags;
  public int[] visited;
  public int[] itemTypes;
  public int[] powerFlags = new int[4];
  public int[] blastRange = new int[4];
  public int[] maxBombs = new int[4];
  public int[] activeBombs = new int[4];
  public int[] playerX = new int[4];
  public int[] playerY = new int[4];
  public int[] direction = new int[4];
  public int[] animFrame2 = new int[4];
  public boolean[] playerAlive2 = new boolean[4];
  public int[] playerScore = new int[4];
  public int[] ghostSpeeds = new int[4];
  public int[] aiMode2 = new int[4];
  public int[] stunTimer = new int[4];
  public int level2;

  public final void drawSprites() {
    for (int player = 0; player < 4; player = player + 1) {
      // When aiEnabled is set, slots whose bounds entry is -1 are skipped.
      if (!aiEnabled || bounds[player] != -1) {
        int[] walkBase = { 1, 16, 31, 46 };
        int[] deadBase = { 4, 19, 34, 49 };
        if (playerAlive2[player]) {
          if (gameState == 17) {
            // The frame swaps every 8 ticks, because bit 3 of the counter picks 0 or 1.
            drawSprite(graphics, images,
                12 + 15 * player + ((animFrame2[player] & 8) >> 3),
                playerX[player] - 18 + drawOffsetX,
                playerY[player] - 18 + drawOffsetY - 9);
            animFrame2[player]++;
          } else if ((stunTimer[player] & 1) == 0) {
            // Direction 3 draws from deadBase, which is walkBase + 3, the same frames as direction
            // 1. frameCounter3 is 1 only around this one call and is reset after it.
            if (direction[player] == 3) {
              int[] walkOffsets = { 0, 1, 0, 2 };
              frameCounter3 = 1;
              drawSprite(graphics, images, deadBase[player] + walkOffsets[animFrame2[player]],
                  playerX[player] - 18 + drawOffsetX,
                  playerY[player] - 18 + drawOffsetY - 9);
              frameCounter3 = 0;
            } else {
              int[] walkOffsets = { 0, 1, 0, 2 };
              drawSprite(graphics, images,
                  walkBase[player]
                      + direction[player] * 3
                      + walkOffsets[animFrame2[player]],
                  playerX[player] - 18 + drawOffsetX,
                  playerY[player] - 18 + drawOffsetY - 9);
            }
          }
        } else if (animFrame2[player] < 32) {
          // A dead player alternates between two frames every tick and stops being drawn once its
          // counter reaches 32.
          drawSprite(graphics, images,
              10 + 15 * player + (animFrame2[player] & 1),
              playerX[player] - 18 + drawOffsetX,
              playerY[player] - 18 + drawOffsetY - 9);
          animFrame2[player]++;
        }
      }
    }
    if (shouldDrawHud()) {
      if (canvasHeight > 200) {
        int row = 0;
        int col = 0;
        if (canvasHeight > 140) {
          int hudY = baseY - 22;
          int slot = 0;
          if (introShown) {
            // The 52 px strip is reallocated only when it is missing or the wrong height, and
            // redrawn only while introShown is set. Later frames blit the cached image. Calling gc
            // before allocating lets the old image be freed first.
            if (bgImage == null || bgImage.getHeight() != 52) {
              bgImage = null;
              System.gc();
              bgImage = Image.createImage(canvasWidth, 52);
            }
            offscreenGraphics = bgImage.getGraphics();
            offscreenGraphics.setFont(font);
            offscreenGraphics.setColor(0, 106, 96);
            offscreenGraphics.fillRect(
                0, 0, canvasWidth, 32 + baseY - hudY);
            int spare2 = 0;
            drawSprite(offscreenGraphics, iconImages, 8,
                8 + centerX, 4);
            drawSprite(offscreenGraphics, images, 121,
                5 + centerX, 33);
            introShown = false;
          }
          graphics.drawImage(
              bgImage, 0, (hudY - 4) * 240 / 240, 20);
          drawNumber(graphics,
              6 + imageWidth(iconImages, 8) + 6 + 2 + 27 + centerX,
              0 + hudY, energy / 14, 3);
          hudY += 9;
          for (int k = 0; k < 4; k = k + 1) {
            drawScore(graphics,
                63 + k * 54 + 9 + centerX - 1 + 5,
                21 + hudY, playerScore[k], 1);
          }
        } else {
          int hudY = baseY + 18;
          if (frameCounter % 80 < 40) {
            drawIcon(graphics, iconImages, 8, 8 + centerX, 0 + hudY);
            drawNumber(graphics,
                6 + imageWidth(iconImages, 8) + 6 + 2 + 27 + centerX,
                0 + hudY, energy / 14, 3);
          } else {
            drawSprite(graphics, images, 121, 5 + centerX, 0 + hudY);
            for (int k = 0; k < 4; k = k + 1) {
              drawScore(graphics,
                  63 + k * 54 + 9 + 2 + centerX + 2 + (1 + k) * 5,
                  0 + hudY, playerScore[k], 1);
            }
          }
        }
        return;
      }
      drawIcon(graphics, iconImages, 8, 6 + centerX, 0 + baseY);
      drawNumber(graphics,
          6 + imageWidth(iconImages, 8) + 4 + 27 + centerX,
          0 + baseY, energy / 14, 3);
      int spare = 0;
      drawSprite(graphics, images, 121, 3 + centerX + 0, 20 + baseY);
      for (int k = 0; k < 4; k = k + 1) {
        drawScore(graphics,
            63 + k * 54 + 9 + centerX, 21 + baseY, playerScore[k], 1);
      }
      drawHudExtras(graphics);
    }
  }

  public final void drawCaption(Graphics g, int index, int y) {
    int style = 1;
    // Difficulty 0 uses style 5, difficulty 1 uses style 2, and any other value uses style 1.
    if (difficulty == 0) {
      style = 5;
    }
    if (difficulty == 1) {
      style = 2;
    }
    drawText(g, gameStrings[120 + index], 140 - y, style, 4, 30);
  }

  public final boolean shouldDrawHud() {
    if (gameState == 22) {
      return true;
    }
    // In states 21 and 14 the HUD is drawn only on frames divisible by 10 or 6, such as 0, 6, 10,
    // 12 and 18. In every other state it is drawn on every frame.
    if (frameCounter % 10 != 0
        && (gameState == 21 || gameState == 14)) {
      if (frameCounter % 6 != 0
          && (gameState == 21 || gameState == 14)) {
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Decides one move and, if it is possible, one bomb drop for a player, using a scratch copy of
   * the map.
   */
  public final void planBombPlacement(int playerIndex) {
    // Cleared here so that only checks made during this call can ask for a bomb.
    forceMove = false;
    cellFlags = null;
    cellFlags = new int[143];
    System.arraycopy(tileMap, 0, cellFlags, 0, 143);
    for (int p = 0; p < 4; p = p + 1) {
      if (p != playerIndex) {
        int cx = (playerX[p] + 9) / 18;
        int cy = (playerY[p] + 9) / 18;
        // Other players' cells are marked 2048 in the working copy, so planning treats them as
        // occupied while tileMap itself stays unchanged.
        cellFlags[cy * 13 + cx] = 2048;
      }
    }
    updateShadowMap();
    visited = null;
    visited = new int[143];
    int choice;
    if ((choice = chooseMove(playerIndex)) >= 0) {
      direction[playerIndex] = choice;
      movePlayer(playerIndex);
    }
    scanLinesOfSight(playerIndex);
    int cellX = (playerX[playerIndex] + 9) / 18;
    int cellY = (playerY[playerIndex] + 9) / 18;
    if ((tileMap[cellY * 13 + cellX] & 0xC0) == 0) {
      if (aiMode2[playerIndex] != 2) {
        // Mode 2 never places a bomb, and mode 3 always tries to. In other modes a bomb needs a
        // neighbouring cell flagged 256, or forceMove. The ±1 and ±13 lookups assume the player is
        // not on the grid border.
        if (aiMode2[playerIndex] == 3
            || cellFlags[cellY * 13 + cellX - 1] == 256
            || cellFlags[cellY * 13 + cellX + 1] == 256
            || cellFlags[cellY * 13 + cellX - 13] == 256
            || cellFlags[cellY * 13 + cellX + 13] == 256
            || forceMove) {
          int limit = maxBombs[playerIndex];
          // While player 0 is alive, from level 6 on, this player may hold at most one bomb at a
          // time.
          if (playerAlive2[0] && level2 >= 6) {
            limit = 1;
          }
          if (activeBombs[playerIndex] < limit
              && cellFlags[cellY * 13 + cellX] < 128) {
            int rx = (playerX[playerIndex] + 9) / 18;
            int ry = (playerY[playerIndex] + 9) / 18;
            int saved = cellFlags[ry * 13 + rx];
            // The own cell is marked 128, and the blast cross is marked out to the range. Each arm
            // stops where markCellSimple returns true. Afterwards only the centre is restored, so
            // the arm marks stay in cellFlags until the next call rebuilds it.
            cellFlags[ry * 13 + rx] = 128;
            int range = blastRange[playerIndex];
            for (int step = 1; step <= range && !markCellSimple(rx, ry - step); step = step + 1) {
            }
            for (int step = 1; step <= range && !markCellSimple(rx, ry + step); step = step + 1) {
            }
            for (int step = 1; step <= range && !markCellSimple(rx - step, ry); step = step + 1) {
            }
            for (int step = 1; step <= range && !markCellSimple(rx + step, ry); step = step + 1) {
            }
            // Each of the four searches starts from one neighbour, with visited cleared and the
            // own cell pre-marked. This counts every direction separately, and no search passes
            // back through the bomb cell. The bomb is kept only if an escape cell is found, or in
            // mode 3 regardless.
            int placed = 0;
            for (int cell = 0; cell < 143; cell = cell + 1) {
              visited[cell] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            int reachUp = countReachableSimple(cellX, cellY - 1,
                maxLevels[itemTypes[playerIndex - 1]], 0);
            for (int cell = 0; cell < 143; cell = cell + 1) {
              visited[cell] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            int reachSum2 = reachUp + countReachableSimple(cellX - 1, cellY,
                maxLevels[itemTypes[playerIndex - 1]], 0);
            for (int cell = 0; cell < 143; cell = cell + 1) {
              visited[cell] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            int reachSum3 = reachSum2 + countReachableSimple(cellX, cellY + 1,
                maxLevels[itemTypes[playerIndex - 1]], 0);
            for (int cell = 0; cell < 143; cell = cell + 1) {
              visited[cell] = 0;
            }
            visited[cellY * 13 + cellX] = 1;
            int reachTotal;
            if ((reachTotal = reachSum3
                + countReachableSimple(cellX + 1, cellY,
                    maxLevels[itemTypes[playerIndex - 1]], 0)) > 0
                || aiMode2[playerIndex] == 3) {
              placed = 1;
            }
            cellFlags[ry * 13 + rx] = saved;
            if (placed == 1) {
              // Bomb coordinates are the cell centre: playerX 40 gives (40 + 9) / 18 = 2, and 2 *
              // 18 + 9 = 45. Dividing by 18 gives the cell back.
              bombX[playerIndex] = (playerX[playerIndex] + 9) / 18 * 18 + 9;
              bombY[playerIndex] = (playerY[playerIndex] + 9) / 18 * 18 + 9;
              Tile tile = new Tile(cellX * 18 + 9, cellY * 18 + 9,
                  aiMode2[playerIndex] == 1 ? 1 : blastRange[playerIndex],
                  (powerFlags[playerIndex] & 1) == 1,
                  playerIndex);
              // With power bit 0x10, the new bomb is selected only if this player has no selected
              // bomb yet, so each player has at most one selected bomb.
              if ((powerFlags[playerIndex] & 0x10) != 0) {
                if (messages.isEmpty()) {
                  tile.selected = true;
                  tile.index = 8;
                } else {
                  int found = 0;
                  for (int t = 0; t < messages.size(); t = t + 1) {
                    Tile other;
                    if ((other = (Tile) messages.elementAt(t)).selected
                        && other.level == playerIndex) {
                      found = 1;
                    }
                  }
                  if (found == 0) {
                    tile.selected = true;
                    tile.index = 8;
                  }
                }
              }
              messages.addElement(tile);
              activeBombs[playerIndex]++;
              // (cellX * 18 + 9) / 18 equals cellX, so this tests bit 0x20 of the bomb's own cell.
              if ((tileMap[(cellY * 18 + 9) / 18 * 13
                      + (cellX * 18 + 9) / 18]
                  & 0x20) != 0) {
                releasePieceAt((cellX * 18 + 9) / 18, (cellY * 18 + 9) / 18);
              }
            }
          }
        }
      }
    }
  }

  private final void movePlayer(int player) {
    // Once the player's nearest cell differs from its bomb cell, the bomb position is set to -1.
    // This ends the walk-off allowance below, and nothing here restores it.
    if ((playerX[player] + 9) / 18 != bombX[player] / 18
        || (playerY[player] + 9) / 18 != bombY[player] / 18) {
      int[] bx = bombX;
      bombY[player] = -1;
      bx[player] = -1;
    }
    // Direction 1 moves left. Two probes 10 px ahead of the centre, 4 px above and below it,
    // decide the step, and a value under 128 counts as passable. If both are free, the player
    // moves and Y snaps to the row. If only one is free, Y rounds toward the free side by the
    // speed: y 20, speed 2, upper free gives (20 + 9 - 2) / 18 * 18 = 18. If neither is free, the
    // player does not move, but the walk frame still advances.
    if (this.direction[player] == 1) {
      int sideB = 0;
      int sideA = 0;
      this.animFrame2[player]++;
      // Masking keeps the frame in 0..3, which drawSprites needs in order to index walkOffsets.
      this.animFrame2[player] &= 3;
      int cornerA = this.tileMap[(this.playerY[player] + 9 - 4) / 18 * 13
          + (this.playerX[player] + 9 - 10) / 18];
      int cornerB = this.tileMap[(this.playerY[player] + 9 + 4) / 18 * 13
          + (this.playerX[player] + 9 - 10) / 18];
      if (cornerA < 128) {
        sideA = 1;
      }
      if (cornerB < 128) {
        sideB = 1;
      }
      // While the player is partway out of its own bomb's cell and the next step stays in that
      // cell, both probes are forced free. This lets a player walk off a bomb it just dropped even
      // though that cell reads as blocking.
      if (this.playerX[player] % 18 != 0
          && (this.playerX[player] - this.ghostSpeeds[player] + 9) / 18 == this.bombX[player] / 18
          && (this.playerY[player] + 9) / 18 == this.bombY[player] / 18) {
        sideB = 1;
        sideA = 1;
      }
      if (sideA + sideB == 2) {
        this.playerX[player] -= this.ghostSpeeds[player];
        this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
      } else if (sideA == 1 && sideB == 0) {
        this.playerX[player] -= this.ghostSpeeds[player];
        this.playerY[player] = (this.playerY[player] + 9 - this.ghostSpeeds[player])
            / 18 * 18;
      } else if (sideA == 0 && sideB == 1) {
        this.playerX[player] -= this.ghostSpeeds[player];
        this.playerY[player] = (this.playerY[player] + 9 + this.ghostSpeeds[player])
            / 18 * 18;
      }
      int flags;
      // After the step, the cell under the leading edge is checked. A value of 512 always pushes
      // the player back to the nearest column. A value of 256 blocks unless power bit 4 is set.
      // Any 0x80 bit blocks unless power bit 2 is set.
      if ((flags = this.tileMap[(this.playerY[player] + 9) / 18 * 13
          + this.playerX[player] / 18]) == 512) {
        this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
      } else if (flags == 256) {
        if (((powerFlags[player] & 4)) == 0) {
          this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
        }
      } else if (((flags & 0x80)) != 0 && ((powerFlags[player] & 2)) == 0) {
        this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
      }
    }
    // Direction 3 mirrors the left case. The leading edge is (x + 18) / 18, and the push back
    // rounds down with x / 18 * 18.
    if (this.direction[player] == 3) {
      int sideB = 0;
      int sideA = 0;
      this.animFrame2[player]++;
      this.animFrame2[player] &= 3;
      int cornerA = this.tileMap[(this.playerY[player] + 9 - 4) / 18 * 13
          + (this.playerX[player] + 9 + 10) / 18];
      int cornerB = this.tileMap[(this.playerY[player] + 9 + 4) / 18 * 13
          + (this.playerX[player] + 9 + 10) / 18];
      if (cornerA < 128) {
        sideA = 1;
      }
      if (cornerB < 128) {
        sideB = 1;
      }
      if (this.playerX[player] % 18 != 0
          && (this.playerX[player] + this.ghostSpeeds[player] + 9) / 18 == this.bombX[player] / 18
          && (this.playerY[player] + 9) / 18 == this.bombY[player] / 18) {
        sideB = 1;
        sideA = 1;
      }
      if (sideA + sideB == 2) {
        this.playerX[player] += this.ghostSpeeds[player];
        this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
      } else if (sideA == 1 && sideB == 0) {
        this.playerX[player] += this.ghostSpeeds[player];
        this.playerY[player] = (this.playerY[player] + 9 - this.ghostSpeeds[player])
            / 18 * 18;
      } else if (sideA == 0 && sideB == 1) {
        this.playerX[player] += this.ghostSpeeds[player];
        this.playerY[player] = (this.playerY[player] + 9 + this.ghostSpeeds[player])
            / 18 * 18;
      }
      int flags;
      if ((flags = this.tileMap[(this.playerY[player] + 9) / 18 * 13
          + (this.playerX[player] + 18) / 18]) == 512) {
        this.playerX[player] = this.playerX[player] / 18 * 18;
      } else if (flags == 256) {
        if (((powerFlags[player] & 4)) == 0) {
          this.playerX[player] = this.playerX[player] / 18 * 18;
        }
      } else if (((flags & 0x80)) != 0 && ((powerFlags[player] & 2)) == 0) {
        this.playerX[player] = this.playerX[player] / 18 * 18;
      }
    }
    // Direction 0 moves up and direction 2 moves down, with the same probe and snap rules on the Y
    // axis.
    if (this.direction[player] == 0) {
      int sideB = 0;
      int sideA = 0;
      this.animFrame2[player]++;
      this.animFrame2[player] &= 3;
      int cornerA = this.tileMap[(this.playerY[player] + 9 - 10) / 18 * 13
          + (this.playerX[player] + 9 - 4) / 18];
      int cornerB = this.tileMap[(this.playerY[player] + 9 - 10) / 18 * 13
          + (this.playerX[player] + 9 + 4) / 18];
      if (cornerA < 128) {
        sideA = 1;
      }
      if (cornerB < 128) {
        sideB = 1;
      }
      if (this.playerY[player] % 18 != 0
          && (this.playerX[player] + 9) / 18 == this.bombX[player] / 18
          && (this.playerY[player] - this.ghostSpeeds[player] + 9) / 18 == this.bombY[player] / 18) {
        sideB = 1;
        sideA = 1;
      }
      if (sideA + sideB == 2) {
        this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
        this.playerY[player] -= this.ghostSpeeds[player];
      } else if (sideA == 1 && sideB == 0) {
        this.playerX[player] = (this.playerX[player] + 9 - this.ghostSpeeds[player])
            / 18 * 18;
        this.playerY[player] -= this.ghostSpeeds[player];
      } else if (sideA == 0 && sideB == 1) {
        this.playerX[player] = (this.playerX[player] + 9 + this.ghostSpeeds[player])
            / 18 * 18;
        this.playerY[player] -= this.ghostSpeeds[player];
      }
      int flags;
      if ((flags = this.tileMap[this.playerY[player] / 18 * 13
          + (this.playerX[player] + 9) / 18]) == 512) {
        this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
      } else if (flags == 256) {
        if (((powerFlags[player] & 4)) == 0) {
          this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
        }
      } else if (((flags & 0x80)) != 0 && ((powerFlags[player] & 2)) == 0) {
        this.playerY[player] = (this.playerY[player] + 9) / 18 * 18;
      }
    }
    if (this.direction[player] == 2) {
      int sideB = 0;
      int sideA = 0;
      this.animFrame2[player]++;
      this.animFrame2[player] &= 3;
      int cornerA = this.tileMap[(this.playerY[player] + 9 + 10) / 18 * 13
          + (this.playerX[player] + 9 - 4) / 18];
      int cornerB = this.tileMap[(this.playerY[player] + 9 + 10) / 18 * 13
          + (this.playerX[player] + 9 + 4) / 18];
      if (cornerA < 128) {
        sideA = 1;
      }
      if (cornerB < 128) {
        sideB = 1;
      }
      if (this.playerY[player] % 18 != 0
          && (this.playerX[player] + 9) / 18 == this.bombX[player] / 18
          && (this.playerY[player] + this.ghostSpeeds[player] + 9) / 18 == this.bombY[player] / 18) {
        sideB = 1;
        sideA = 1;
      }
      if (sideA + sideB == 2) {
        this.playerX[player] = (this.playerX[player] + 9) / 18 * 18;
        this.playerY[player] += this.ghostSpeeds[player];
      } else if (sideA == 1 && sideB == 0) {
        this.playerX[player] = (this.playerX[player] + 9 - this.ghostSpeeds[player])
            / 18 * 18;
        this.playerY[player] += this.ghostSpeeds[player];
      } else if (sideA == 0 && sideB == 1) {
        this.playerX[player] = (this.playerX[player] + 9 + this.ghostSpeeds[player])
            / 18 * 18;
        this.playerY[player] += this.ghostSpeeds[player];
      }
      int flags;
      if ((flags = this.tileMap[(this.playerY[player] + 18) / 18 * 13
          + (this.playerX[player] + 9) / 18]) == 512) {
        this.playerY[player] = this.playerY[player] / 18 * 18;
      } else if (flags == 256) {
        if (((powerFlags[player] & 4)) == 0) {
          this.playerY[player] = this.playerY[player] / 18 * 18;
        }
      } else if (((flags & 0x80)) != 0 && ((powerFlags[player] & 2)) == 0) {
        this.playerY[player] = this.playerY[player] / 18 * 18;
      }
    }
  }
}
