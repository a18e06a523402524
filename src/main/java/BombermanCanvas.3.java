import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class BombermanCanvas extends GameCanvas
  implements PlayerListener, CommandListener {

  public static int mode = 0;

  public static String message;

  public static boolean ready;

  public static int[] clip;

  public static int[] highScores;

  public static boolean gameOver = false;

  public static boolean toggleState = false;

  /**
   * Evaluated once when the class loads, while mode still holds its initial 0, so this is false
   * and later writes to mode do not change it.
   */
  public static final boolean firePressed = (mode == 15);

  public static boolean firstFrame = true;

  public static int selectedIndex = -1;

  /**
   * Also fixed at class load from mode's initial 0, so it is false and offsetY starts at 24.
   */
  public static final boolean hasDebugLayout = (mode == 16);

  public static int frame;

  public static int offsetY = !hasDebugLayout ? 24 : 0;

  public static String[] labels;

  public static int altCharsetLength;

  public static int canvasWidth;

  public static int height;

  public static int boardHeight;

  public static int rowGap;

  public static int originX;

  public static int originY;

  public static int cellOffsetX;

  public static int cellOffsetY;

  public Graphics graphics;

  /**
   * Indices up to 150 are used, and the digits occupy 76 to 85.
   */
  public Image[] tiles = new Image[151];

  public Image[] backgroundImages = new Image[4];

  public int flags;

  public Vector bombs;

  public int count;

  public int gameState2;

  public int menuId;

  public int cooldown;

  public int cursorY;

  public int[] cellCols;

  public int[] cellRows;

  public int[] cellValue;

  public int[] targetX;

  public int[] targetY;

  public int coins;

  public final int[] animFrames;

  public int[] board;

  public int[] tileMap;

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

  public int[] blinkFlag;

  public int[] maxHp;

  public void resetLevel() {
    resetInput();
    changeScreen(menuId);
  }

  public void loadResources() {
    setDelay(400);
    loadImages(backgroundImages, "/e.bin", false);
    changeScreen(99);
  }

  public void drawNumber(Graphics graphics, int x, int y, int value, int digits) {
    drawDigits(graphics, x, y, value, digits);
  }

  // Draws the digits right to left, starting left of x.
  public void drawDigits(Graphics graphics, int x, int y, int value, int digits) {
    // Extra high digits are dropped and missing ones come out as zeros. For example, 305 with 4
    // digits at x = 100 draws 5, 0, 3, 0 at x 91, 82, 73, 64. Tiles 76 to 85 are the digits 0 to
    // 9, and value is expected to be non-negative.
    for (; digits > 0; digits--) {
      drawSpriteScaled(graphics, tiles, 76 + value % 10, x -= 9, y);
      value /= 10;
    }
  }

  public void drawFrame(Graphics graphics) {
    // With a positive rowGap the side pieces are drawn at the top gap and 240 px above the bottom
    // gap; otherwise they are drawn once at originY.
    if (rowGap > 0) {
      drawSpriteScaled(graphics, tiles, 93, originX, rowGap);
      drawSpriteScaled(graphics, tiles, 93, originX, (boardHeight - offsetY - rowGap - 240));
      drawSpriteScaled(graphics, tiles, 93, 237 + originX, rowGap);
      drawSpriteScaled(graphics, tiles, 93, 237 + originX, (boardHeight - offsetY - rowGap - 240));
      drawSpriteScaled(graphics, tiles, 150, originX, rowGap);
      drawSpriteScaled(graphics, tiles, 150, originX, (boardHeight - offsetY - rowGap - 4) + 0);
    } else {
      drawSpriteScaled(graphics, tiles, 93, originX, 0 + originY);
      drawSpriteScaled(graphics, tiles, 93, 237 + originX, 0 + originY);
    }
  }

  public void drawBoard() {
    if (shouldRenderHud()) {
      graphics.setColor(0, 106, 96);
      graphics.fillRect(0, 0, canvasWidth, height);
    }
    drawSpriteScaled(graphics, backgroundImages, 0, 3 + originX, 42 + originY);
    // Only rows 1 to 9 and columns 1 to 11 are drawn, and cell (j, i) lands at (j - 1) * 18 +
    // cellOffsetX, (i - 1) * 18 + cellOffsetY.
    for (int i = 1; i < 10; i++) {
      int j = 1;
      for (int l = 13 * i; j < 12; j++) {
        int i1 = tileMap[l + j];
        // The order of these tests matters. 256 is caught before the range test, and values from
        // 257 to 511 carrying 0x80, 0x40 or 0x20 are drawn by those branches instead.
        if (i1 == 256) {
          drawSpriteScaled(graphics, backgroundImages, 1, (j - 1) * 18 + cellOffsetX, (i - 1) * 18 + cellOffsetY);
        } else if ((i1 & 0x80) != 0) {
          for (int k1 = 0; k1 < bombs.size(); k1++) {
            Bomb bomb = (Bomb) bombs.elementAt(k1);
            if (bomb.ready && bomb.x / 18 == j && bomb.y / 18 == i) {
              drawSpriteScaled(graphics, tiles, 66 + (i1 - 128), (j - 1) * 18 + cellOffsetX, (i - 1) * 18 + cellOffsetY);
            } else {
              drawSpriteScaled(graphics, tiles, 63 + (i1 - 128), (j - 1) * 18 + cellOffsetX, (i - 1) * 18 + cellOffsetY);
            }
          }
        } else if (i1 == 2) {
          drawSpriteScaled(graphics, tiles, 112, (j - 1) * 18 + cellOffsetX, (i - 1) * 18 + cellOffsetY);
        } else if ((i1 & 0x40) != 0) {
          if ((i1 & 0x20) == 0) {
            if ((i1 & 0xf) != 0) {
              drawSpriteScaled(graphics, tiles, 100 + (i1 & 0xf) - 1, (j - 1) * 18 + cellOffsetX, (i - 1) * 18 + cellOffsetY);
            }
          } else {
            drawSpriteScaled(graphics, tiles, 113 + ((i1 & 0xf) >> 2), (j - 1) * 18 + cellOffsetX, (i - 1) * 18 + cellOffsetY);
          }
        } else if ((i1 & 0x20) != 0) {
          drawSpriteScaled(graphics, tiles, 69 + (i1 & 7), (j - 1) * 18 + cellOffsetX, (i - 1) * 18 + cellOffsetY);
        } else if (i1 > 256 && i1 < 512) {
          drawSpriteScaled(graphics, backgroundImages, 1 + animFrames[i1 & 7], (j - 1) * 18 + cellOffsetX, (i - 1) * 18 + cellOffsetY);
        }
      }
    }
  }

  public void drawPanel(int i, int j, int k, int l) {
    // Multiplying and then dividing by 240 leaves the values unchanged.
    i = (i * 240) / 240;
    j = (j * 240) / 240;
    k = (k * 240) / 240;
    l = (l * 240) / 240;
    // This uses one band per pixel row, so l must be positive. The fill fades from (140, 140, 200)
    // to (0, 0, 255) under two nested white outlines.
    fillGradient(graphics, i, j, k, l, 140, 140, 200, 0, 0, 255, l);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(i, j, k, l);
    graphics.drawRect(i + 1, j + 1, k - 2, l - 2);
  }

  // Fills the rectangle with k2 horizontal bands blending from (i1, j1, k1) to (l1, i2, j2).
  public void fillGradient(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, int j2, int k2) {
    // k2 must be positive. Leftover rows go to the first band, so l = 10 and k2 = 3 give bands of
    // 4, 3 and 3 rows at offsets 0, 4 and 7. The last band stops one step short of the end colour.
    int l2 = l / k2;
    int i3 = l - l2 * k2;
    for (int j3 = 0; j3 < k2; j3++) {
      int k3 = i1 + (l1 - i1) * j3 / k2;
      if (k3 < 0) {
        k3 = 0;
      }

      int l3 = j1 + (i2 - j1) * j3 / k2;
      if (l3 < 0) {
        l3 = 0;
      }

      int i4 = k1 + (j2 - k1) * j3 / k2;
      if (i4 < 0) {
        i4 = 0;
      }

      g.setColor(k3, l3, i4);
      if (j3 == 0) {
        g.fillRect(i, j + j3 * l2, k, l2 + i3);
      } else {
        g.fillRect(i, j + j3 * l2 + i3, k, l2);
      }
    }
  }

  public void setClip(int i, int j, int k, int l) {
    if (clip == null) {
      // clip is static, so all instances share the one array created here.
      clip = new int[4];
    }

    clip[0] = i;
    clip[1] = j;
    clip[2] = k;
    clip[3] = l;
  }

  public void updateActor(int i, int j) throws Exception {
    // Count down the timed tiles and clear them when they expire.
    for (int i1 = 0; i1 < 143; i1++) {
      if ((board[i1] & 0x100) != 0) {
        int l = board[i1] & 0xf;
        if (l != 0) {
          l--;
          if (l == 0) {
            board[i1] = 0;
          } else {
            board[i1] = 0x100 | l;
          }
        }
      }
    }

    if (alive[i] && (gameState2 == 21 || gameState2 == 14)
        && ((flags & 0x400) != 0 || (flags & 0x800) != 0 || (flags & 0x200000) != 0)) {
      detonateRemote();
    }
    updateBombs();
    // Everything after this reads tileMap, a copy of board taken after the bomb update and before
    // explosions spread.
    System.arraycopy(board, 0, tileMap, 0, 143);
    spreadExplosions();
    // targetX and targetY hold the centre of this actor's last bomb. They are forgotten as soon as
    // the actor's centre leaves that cell.
    if ((posX[i] + 9) / 18 != targetX[i] / 18
        || (posY[i] + 9) / 18 != targetY[i] / 18) {
      // In Java -1 / 18 is 0, so a cleared target reads as column 0 and row 0 in the cell
      // comparisons below.
      targetY[i] = targetX[i] = -1;
    }
    if (alive[i] && (gameState2 == 21 || gameState2 == 14)) {
      // Move left.
      if ((j & 0x10) != 0 || (j & 0x10000) != 0) {
        boolean flag4 = false;
        boolean flag5 = false;
        direction[i] = 1;
        animFrame2[i]++;
        animFrame2[i] &= 3;

        // The two probes sit 10 px ahead of the centre and 4 px to either side, in a map 13 cells
        // wide. Values below 128 pass. Flag 2 adds anything below 256, and flag 4 adds anything
        // below 512 without the bomb bit.
        int i1 = tileMap[(posY[i] + 9 - 4) / 18 * 13 + (posX[i] + 9 - 10) / 18];
        int i2 = tileMap[(posY[i] + 9 + 4) / 18 * 13 + (posX[i] + 9 - 10) / 18];
        // With flag 8, bomb cells ahead count as free and kickBomb gets the centre of the cell
        // ahead. This does not apply while the actor is still in its own bomb's cell.
        if ((actorFlags[i] & 8) != 0 && (targetX[i] / 18 != posX[i] / 18
            || targetY[i] / 18 != posY[i] / 18)) {
          if (i1 < 256) {
            flag4 = true;
          }
          if (i2 < 256) {
            flag5 = true;
          }
          kickBomb((posX[i] + 9 - 10) / 18 * 18 + 9,
              (posY[i] + 9) / 18 * 18 + 9, direction[i]);
        }
        if ((actorFlags[i] & 2) != 0) {
          if (i1 < 256) {
            flag4 = true;
          }
          if (i2 < 256) {
            flag5 = true;
          }
        }
        if ((actorFlags[i] & 4) != 0) {
          if (i1 < 512 && (i1 & 0x80) == 0) {
            flag4 = true;
          }
          if (i2 < 512 && (i2 & 0x80) == 0) {
            flag5 = true;
          }
        }
        if (i1 < 128) {
          flag4 = true;
        }
        if (i2 < 128) {
          flag5 = true;
        }
        // If the actor is between cells and the step keeps its centre in its own bomb's cell, both
        // probes count as free. This lets it walk off a bomb it has just dropped.
        if (posX[i] % 18 != 0 && (posX[i] - currentHp[i] + 9) / 18 == targetX[i] / 18
            && (posY[i] + 9) / 18 == targetY[i] / 18) {
          flag4 = true;
          flag5 = true;
        }
        // With one probe blocked, the row snap is biased by the step toward the free side. With
        // posY 44 and step 2, both free gives 36, but only the lower one free gives (44+9+2)/18*18
        // = 54.
        if (flag4 && flag5) {
          posX[i] -= currentHp[i];
          posY[i] = (posY[i] + 9) / 18 * 18;
        } else if (flag4 && !flag5) {
          posX[i] -= currentHp[i];
          posY[i] = ((posY[i] + 9) - currentHp[i]) / 18 * 18;
        } else if (!flag4 && flag5) {
          posX[i] -= currentHp[i];
          posY[i] = ((posY[i] + 9) + currentHp[i]) / 18 * 18;
        }

        // After the step, the cell under the leading edge is checked again. A 512 cell always
        // pushes the actor back to the nearest cell boundary, a 256 cell does so unless flag 4 is
        // set, and a bomb unless flag 2 is set.
        int j2 = tileMap[(posY[i] + 9) / 18 * 13 + posX[i] / 18];
        if (j2 == 512) {
          posX[i] = (posX[i] + 9) / 18 * 18;
        } else if (j2 == 256) {
          if ((actorFlags[i] & 4) == 0) {
            posX[i] = (posX[i] + 9) / 18 * 18;
          }
        } else if ((j2 & 0x80) != 0) {
          if ((actorFlags[i] & 2) == 0) {
            posX[i] = (posX[i] + 9) / 18 * 18;
          }
        }
      }
      // Move right.
      if ((j & 0x40) != 0 || (j & 0x40000) != 0) {
        boolean flag6 = false;
        boolean flag7 = false;
        direction[i] = 3;
        animFrame2[i]++;
        animFrame2[i] &= 3;

        int k1 = tileMap[(posY[i] + 9 - 4) / 18 * 13 + (posX[i] + 9 + 10) / 18];
        int k2 = tileMap[(posY[i] + 9 + 4) / 18 * 13 + (posX[i] + 9 + 10) / 18];
        if ((actorFlags[i] & 8) != 0 && (targetX[i] / 18 != posX[i] / 18
            || targetY[i] / 18 != posY[i] / 18)) {
          if (k1 < 256) {
            flag6 = true;
          }
          if (k2 < 256) {
            flag7 = true;
          }
          kickBomb((posX[i] + 9 + 10) / 18 * 18 + 9,
              (posY[i] + 9) / 18 * 18 + 9, direction[i]);
        }
        if ((actorFlags[i] & 2) != 0) {
          if (k1 < 256) {
            flag6 = true;
          }
          if (k2 < 256) {
            flag7 = true;
          }
        }
        if ((actorFlags[i] & 4) != 0) {
          if (k1 < 512 && (k1 & 0x80) == 0) {
            flag6 = true;
          }
          if (k2 < 512 && (k2 & 0x80) == 0) {
            flag7 = true;
          }
        }
        if (k1 < 128) {
          flag6 = true;
        }
        if (k2 < 128) {
          flag7 = true;
        }
        if (posX[i] % 18 != 0 && (posX[i] + currentHp[i] + 9) / 18 == targetX[i] / 18
            && (posY[i] + 9) / 18 == targetY[i] / 18) {
          flag6 = true;
          flag7 = true;
        }
        if (flag6 && flag7) {
          posX[i] += currentHp[i];
          posY[i] = (posY[i] + 9) / 18 * 18;
        } else if (flag6 && !flag7) {
          posX[i] += currentHp[i];
          posY[i] = ((posY[i] + 9) - currentHp[i]) / 18 * 18;
        } else if (!flag6 && flag7) {
          posX[i] += currentHp[i];
          posY[i] = ((posY[i] + 9) + currentHp[i]) / 18 * 18;
        }

        int l2 = tileMap[(posY[i] + 9) / 18 * 13 + (posX[i] + 18) / 18];
        if (l2 == 512) {
          posX[i] = posX[i] / 18 * 18;
        } else if (l2 == 256) {
          if ((actorFlags[i] & 4) == 0) {
            posX[i] = posX[i] / 18 * 18;
          }
        } else if ((l2 & 0x80) != 0) {
          if ((actorFlags[i] & 2) == 0) {
            posX[i] = posX[i] / 18 * 18;
          }
        }
      }
      // Move up.
      if ((j & 4) != 0 || (j & 0x20000) != 0) {
        boolean flag8 = false;
        boolean flag9 = false;
        direction[i] = 0;
        animFrame2[i]++;
        animFrame2[i] &= 3;

        int i3 = tileMap[(posY[i] + 9 - 10) / 18 * 13 + (posX[i] + 9 - 4) / 18];
        int l3 = tileMap[(posY[i] + 9 - 10) / 18 * 13 + (posX[i] + 9 + 4) / 18];
        if ((actorFlags[i] & 8) != 0 && (targetX[i] / 18 != posX[i] / 18
            || targetY[i] / 18 != posY[i] / 18)) {
          if (i3 < 256) {
            flag8 = true;
          }
          if (l3 < 256) {
            flag9 = true;
          }
          kickBomb((posX[i] + 9) / 18 * 18 + 9,
              (posY[i] + 9 - 10) / 18 * 18 + 9, direction[i]);
        }
        if ((actorFlags[i] & 2) != 0) {
          if (i3 < 256) {
            flag8 = true;
          }
          if (l3 < 256) {
            flag9 = true;
          }
        }
        if ((actorFlags[i] & 4) != 0) {
          if (i3 < 512 && (i3 & 0x80) == 0) {
            flag8 = true;
          }
          if (l3 < 512 && (l3 & 0x80) == 0) {
            flag9 = true;
          }
        }
        if (i3 < 128) {
          flag8 = true;
        }
        if (l3 < 128) {
          flag9 = true;
        }
        if (posY[i] % 18 != 0 && (posX[i] + 9) / 18 == targetX[i] / 18
            && (posY[i] - currentHp[i] + 9) / 18 == targetY[i] / 18) {
          flag8 = true;
          flag9 = true;
        }
        if (flag8 && flag9) {
          posX[i] = (posX[i] + 9) / 18 * 18;
          posY[i] -= currentHp[i];
        } else if (flag8 && !flag9) {
          posX[i] = ((posX[i] + 9) - currentHp[i]) / 18 * 18;
          posY[i] -= currentHp[i];
        } else if (!flag8 && flag9) {
          posX[i] = ((posX[i] + 9) + currentHp[i]) / 18 * 18;
          posY[i] -= currentHp[i];
        }

        int i4 = tileMap[posY[i] / 18 * 13 + (posX[i] + 9) / 18];
        if (i4 == 512) {
          posY[i] = (posY[i] + 9) / 18 * 18;
        } else if (i4 == 256) {
          if ((actorFlags[i] & 4) == 0) {
            posY[i] = (posY[i] + 9) / 18 * 18;
          }
        } else if ((i4 & 0x80) != 0) {
          if ((actorFlags[i] & 2) == 0) {
            posY[i] = (posY[i] + 9) / 18 * 18;
          }
        }
      }
      // Move down.
      if ((j & 0x100) != 0 || (j & 0x80000) != 0) {
        boolean flag10 = false;
        boolean flag11 = false;
        direction[i] = 2;
        animFrame2[i]++;
        animFrame2[i] &= 3;

        int j3 = tileMap[(posY[i] + 9 + 10) / 18 * 13 + (posX[i] + 9 - 4) / 18];
        int i4 = tileMap[(posY[i] + 9 + 10) / 18 * 13 + (posX[i] + 9 + 4) / 18];
        if ((actorFlags[i] & 8) != 0 && (targetX[i] / 18 != posX[i] / 18
            || targetY[i] / 18 != posY[i] / 18)) {
          if (j3 < 256) {
            flag10 = true;
          }
          if (i4 < 256) {
            flag11 = true;
          }
          kickBomb((posX[i] + 9) / 18 * 18 + 9,
              (posY[i] + 9 + 10) / 18 * 18 + 9, direction[i]);
        }
        if ((actorFlags[i] & 2) != 0) {
          if (j3 < 256) {
            flag10 = true;
          }
          if (i4 < 256) {
            flag11 = true;
          }
        }
        if ((actorFlags[i] & 4) != 0) {
          if (j3 < 512 && (j3 & 0x80) == 0) {
            flag10 = true;
          }
          if (i4 < 512 && (i4 & 0x80) == 0) {
            flag11 = true;
          }
        }
        if (j3 < 128) {
          flag10 = true;
        }
        if (i4 < 128) {
          flag11 = true;
        }
        if (posY[i] % 18 != 0 && (posX[i] + 9) / 18 == targetX[i] / 18
            && (posY[i] + currentHp[i] + 9) / 18 == targetY[i] / 18) {
          flag10 = true;
          flag11 = true;
        }
        if (flag10 && flag11) {
          posX[i] = (posX[i] + 9) / 18 * 18;
          posY[i] += currentHp[i];
        } else if (flag10 && !flag11) {
          posX[i] = ((posX[i] + 9) - currentHp[i]) / 18 * 18;
          posY[i] += currentHp[i];
        } else if (!flag10 && flag11) {
          posX[i] = ((posX[i] + 9) + currentHp[i]) / 18 * 18;
          posY[i] += currentHp[i];
        }

        int j4 = tileMap[(posY[i] + 18) / 18 *
            13 + (posX[i] + 9) / 18];
        if (j4 == 512) {
          posY[i] = posY[i] / 18 * 18;
        } else if (j4 == 256) {
          if ((actorFlags[i] & 4) == 0) {
            posY[i] = posY[i] / 18 * 18;
          }
        } else if ((j4 & 0x80) != 0) {
          if ((actorFlags[i] & 2) == 0) {
            posY[i] = posY[i] / 18 * 18;
          }
        }
      }
      // Place a bomb on the current cell.
      if (agentType[i] != 2 && (agentType[i] == 3 || (flags & 0x20) != 0 || (flags & 0x100000) != 0)) {
        if (activeBombs[i] < capacity[i]) {
          targetX[i] = posX[i] + 9;
          targetY[i] = posY[i] + 9;
          // Bombs go only on cells below 128. The target is snapped to the cell centre, so posX 40
          // gives 49 and then 45.
          if (tileMap[targetY[i] / 18 * 13 + targetX[i] / 18] < 128) {
            targetX[i] = targetX[i] / 18 * 18 + 9;
            targetY[i] = targetY[i] / 18 * 18 + 9;
            Bomb bomb = new Bomb(targetX[i], targetY[i], agentType[i] == 1 ? 1 : bombCount[i], (actorFlags[i] & 1) == 1, i);
            // With flag 0x10 the new bomb is made ready with fuse 8 only if its owner has no other
            // ready bomb in the list.
            if ((actorFlags[i] & 0x10) != 0) {
              if (bombs.isEmpty()) {
                bomb.ready = true;
                bomb.fuse = 8;
              } else {
                boolean flag14 = false;
                for (int l8 = 0; l8 < bombs.size(); l8++) {
                  Bomb bomb3 = (Bomb) bombs.elementAt(l8);
                  if (bomb3.ready && bomb3.owner == i) {
                    flag14 = true;
                  }
                }
                if (!flag14) {
                  bomb.ready = true;
                  bomb.fuse = 8;
                }
              }
            }
            bombs.addElement(bomb);
            activeBombs[i]++;
            // A bomb dropped onto a flame cell is chained at once.
            if ((tileMap[targetY[i] / 18 * 13 + targetX[i] / 18] & 0x20) != 0) {
              chainBomb(targetX[i] / 18, targetY[i] / 18);
            }
          }
        }
      }
    }
    // Pick up items and check for flames under each living actor.
    for (int j1 = 0; j1 < 4; j1++) {
      if (!alive[j1]) {
        continue;
      }
      int k3 = (posX[j1] + 9) / 18;
      int j4 = (posY[j1] + 9) / 18;
      int l4 = tileMap[j4 * 13 + k3];
      // Burning items, which also carry 0x20, are not collected and fall through to the flame
      // check.
      if ((l4 & 0x40) != 0 && (l4 & 0x20) == 0) {
        // Caps are bombCount 8, capacity 9, and currentHp 10, where currentHp is the step in
        // pixels. Cases 4 and 10 change shared fields, not the actor's.
        switch (l4 & 0xf) {
          case 1:
            if (bombCount[j1] < 8) {
              bombCount[j1]++;
            }
            break;

          case 2:
            if (capacity[j1] < 9) {
              capacity[j1]++;
            }
            break;

          case 3:
            actorFlags[j1] |= 1;
            break;

          case 4:
            coins++;
            break;

          case 5:
            actorFlags[j1] |= 4;
            break;

          case 6:
            actorFlags[j1] |= 2;
            break;

          case 7:
            bombCount[j1] = 8;
            break;

          case 8:
            actorFlags[j1] |= 0x10;
            break;

          case 9:
            actorFlags[j1] |= 8;
            break;

          case 10:
            cooldown = 150;
            break;

          case 11:
            if (currentHp[j1] < 10) {
              currentHp[j1]++;
            }
            break;

          case 12:
            blinkFlag[j1] = 300;
            agentType[j1] = randomBelow(5) + 1;
            // maxHp keeps the step from before agentType 4 or 5 overrides it with 18 or 3.
            maxHp[j1] = currentHp[j1];
            if (agentType[j1] == 4) {
              currentHp[j1] = 18;
            }
            if (agentType[j1] == 5) {
              currentHp[j1] = 3;
            }
            break;
        }
        for (int k4 = 0; k4 < count; k4++) {
          if (cellCols[k4] == k3 && cellRows[k4] == j4) {
            cellValue[k4] = 0;
          }
        }

        // The cell is cleared in both arrays so the item is neither taken twice this tick nor
        // restored by the next copy. The continue skips the flame check for this actor.
        board[j4 * 13 + k3] = 0;
        tileMap[j4 * 13 + k3] = 0;
        cursorY = 1;
        playEffect(2, 5);
        continue;
      }
      if ((l4 & 0x20) != 0) {
        // In state 14 a flame kills the actor, and only actor 0 also triggers checkMode(400).
        if (gameState2 == 14) {
          alive[j1] = false;
          if (j1 == 0) {
            checkMode(400);
          }
        } else if (gameState2 == 21 && cooldown == 0) {
          changeScreen(28);
        }
      }
    }
  }
}
