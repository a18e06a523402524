import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class BombermanCanvas extends GameCanvas implements PlayerListener, CommandListener {
   public static boolean animate;
   public int[] cellCols;
   public int[] cellRows;
   public static int altCharsetLength;
   public static boolean blinkPhase;
   public int[] posX;
   public int[] posY;
   public int[] direction;
   public int[] agentType;
   public int[] animFrame2;
   public int fruitIndex;
   public static int altImageSet;
   public int[] capacity;
   public int[] currentHp;
   public int[] bombCount;
   public int[] activeBombs;
   public int timeLeft;
   public int currentScore;
   public boolean[] alive;
   public Image[] tiles = new Image[151];
   public int count;
   public int[] enemyX;
   public int[] enemyY;
   public int[] enemyTimer;
   public int[] enemyFlags;
   public int[] enemyAnim;
   public int[] enemySpeed;
   public int enemyCount;
   public int[] board;
   public int lastCursor;
   public Vector items;
   public int[] itemKind;
   public int cooldown;
   public int[] tileMap;
   public int[] lifeCounts;
   public Graphics graphics;
   public static int drawOriginX;
   public static int originY;
   public int currentScreen;
   public static final boolean DEBUG_LAYOUT;
   public int[] blinkFlag;
   public static int mode;
   public Image[] hudImages = new Image[16];
   public static String title;
   public static String message;
   public static int[] highScores;
   public static int frameCounter;
   public static int cellOffsetX;
   public static int cellOffsetY;
   public int[] cellValue;
   public final int[] initialMap;

   public boolean shouldRenderHud(){
       // On screens 21 and 14 the HUD is redrawn only every 6th frame; on all other screens every
       // frame.
       return frameCounter % 6 == 0 || (currentScreen != 21 && currentScreen != 14);
   }

   public void render() {
      for(int i = 0; i < 4; ++i) {
         int varBombdermanMove[] = {1, 16, 31, 46};
         int varBombdermanMoveAlt[] = {4, 19, 34, 49};
         if (this.alive[i]) {
            if (this.currentScreen == 17) {
               // Sprites are 18 px wide and drawn one cell up-left of the position, lifted another
               // 9 px. On screen 17 the frame switches every 8 ticks via bit 3 of animFrame2.
               drawSpriteScaled(this.graphics, this.tiles, 12 + i * 15 + ((this.animFrame2[i] & 8) >> 3), this.posX[i] - 18 + cellOffsetX, this.posY[i] - 18 + cellOffsetY - 9);
               this.animFrame2[i]++;
            } else if ((this.blinkFlag[i] & 1) == 0) {
               int[] tile;
               if (this.direction[i] == 3) {
                  tile = new int[]{0, 1, 0, 2};
                  altImageSet = 1;
                  // Direction 3 uses the other image set. altImageSet must go back to 0 right
                  // after the draw or the next sprites would use the wrong set.
                  drawSpriteScaled(this.graphics, this.tiles, varBombdermanMoveAlt[i] + tile[this.animFrame2[i]], this.posX[i] - 18 + cellOffsetX, this.posY[i] - 18 + cellOffsetY - 9);
                  altImageSet = 0;
               } else {
                  tile = new int[]{0, 1, 0, 2};
                  // Each player owns 15 tiles from base 1, 16, 31 or 46, with 3 frames per
                  // direction. animFrame2 must be 0..3 to index the walk cycle.
                  drawSpriteScaled(this.graphics, this.tiles, varBombdermanMove[i] + this.direction[i] * 3 + tile[this.animFrame2[i]], this.posX[i] - 18 + cellOffsetX, this.posY[i] - 18 + cellOffsetY - 9);
               }
            }
         } else if (this.animFrame2[i] < 32) {
            // The death animation flickers between two tiles every tick for 32 ticks, then the
            // player is no longer drawn.
            drawSpriteScaled(this.graphics, this.tiles, 10 + i * 15 + (this.animFrame2[i] & 1), this.posX[i] - 18 + cellOffsetX, this.posY[i] - 18 + cellOffsetY - 9);
            this.animFrame2[i]++;
         }
      }

      if (this.shouldRenderHud()) {
         drawSprite(this.graphics, this.hudImages, 8, 6 + drawOriginX, 0+originY);
         drawNumber(this.graphics, 6 + getFrameWidth(this.hudImages, 8) + 4 + 27 + drawOriginX, 0+originY, this.timeLeft / 14, 3);
         drawSpriteScaled(this.graphics, this.tiles, 121, 3 + drawOriginX + 0, 20+originY);

         for(int i = 0; i < 4; ++i) {
            // Life counts sit 54 px apart starting at x = 72, one digit each.
            drawDigits(this.graphics, 63 + i * 54 + 9 + drawOriginX, 21+originY, this.lifeCounts[i], 1);
         }

         drawFrame(this.graphics);
      }
   }

   public void resetLevel2() throws Exception {
      int[] initial = this.initialMap;

      for(int i = 0; i < 143; ++i) {
         this.board[i] = this.tileMap[i] = 0;
      }

      System.arraycopy(initial, 0, this.board, 0, 143);
      int placed = 0;

      // scatter 38 soft blocks over the free cells of the 13 x 11 board
      while(placed < 38) {
         // Columns 1..11 and rows 1..9 keep the outer wall ring untouched. The loop only ends once
         // 38 free cells are found, so initialMap needs at least 38 free interior cells.
         int col = 0 + BombermanCanvas.this.randomBelow(11) + 1;
         int row = 0 + BombermanCanvas.this.randomBelow(9) + 1;
         if (this.board[col + row * 13] == 0) {
            this.board[col + row * 13] = 256;
            ++placed;
         }
      }

      System.arraycopy(this.board, 0, this.tileMap, 0, 143);
      int[][] layouts = new int[][]{{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 7, 8, 12, 12}, {1, 1, 1, 1, 2, 2, 2, 2, 11, 11, 11, 11, 12, 12, 12, 12}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 11, 11, 7, 8}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 7, 8, 12, 12}, {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 12, 12, 12, 12}, {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 11, 7, 8, 12}};
      int softCount = 0;

      // collect the indices of all soft blocks
      for(int cell = 0; cell < 143; ++cell) {
         if (this.board[cell] == 256) {
            // tileMap is borrowed here as a list of soft-block indices. Its first softCount
            // entries are valid until it is copied back from board at the end.
            this.tileMap[softCount++] = cell;
         }
      }

      for(int i = 0; i < 16; ++i) {
         this.cellCols[i] = this.cellRows[i] = 0;
      }

      int filled = 0;

      // hide the items under distinct soft blocks
      while(filled < 16) {
         int cell = this.tileMap[BombermanCanvas.this.randomBelow(softCount - 1)];

         boolean duplicate;
         search:
         while(true) {
            for(int j = 0; j < filled; ++j) {
               // Compares column and row. That is the same as comparing the cell index, because
               // index = col + row * 13.
               if (this.cellCols[j] == cell % 13 && this.cellRows[j] == cell / 13) {
                  duplicate = true;
                  break search;
               }
            }

            duplicate = false;
            break;
         }

         if (!duplicate) {
            this.cellCols[filled] = cell % 13;
            this.cellRows[filled] = cell / 13;
            // lastCursor picks one of the 6 layouts, so it must be 0..5. No layout holds a 0, so
            // every slot starts with a value.
            this.cellValue[filled] = layouts[this.lastCursor][filled];
            ++filled;
         }
      }

      filled = 0;

      // This body runs once and always ends in the return below.
      while(true) {
         while(filled < 16) {
            int cell = this.tileMap[BombermanCanvas.this.randomBelow(softCount - 1)];

            for(int j = 0; j <= filled; ++j) {
               if (this.cellCols[j] != cell % 13 && this.cellRows[j] != cell / 13) {
                  this.cellCols[filled] = cell % 13;
                  this.cellRows[filled] = cell / 13;
                  this.cellValue[filled] = layouts[this.lastCursor][filled];
                  ++filled;
                  break;
               }

            }
         }

         // keep only 10 to 12 of the 16 items
         this.count = 0 + BombermanCanvas.this.randomBelow(3) + 10;
         int remaining = 16;

         while(remaining > this.count) {
            int slot = BombermanCanvas.this.randomBelow(16);
            if (this.cellValue[slot] != 0) {
               this.cellValue[slot] = 0;
               --remaining;
            }
         }

         // Players start in the four inner corners in pixels, at cells (1,1), (11,1), (1,9) and
         // (11,9). For example 18 * 11 = 198.
         this.posX[0] = this.posY[0] = 18;
         this.posX[1] = 18 * 11;
         this.posY[1] = 18;
         this.posX[2] = 18;
         this.posY[2] = 18 * 9;
         this.posX[3] = 18 * 11;
         this.posY[3] = 18 * 9;
         this.direction[0] = 2;
         this.agentType[0] = 0;
         this.blinkFlag[0] = 0;
         this.animFrame2[0] = 0;
         this.activeBombs[0] = 0;
         this.bombCount[0] = 1;
         this.capacity[0] = 1;
         this.currentHp[0] = 6;
         this.alive[0] = true;

         for(int player = 1; player < 4; ++player) {
            this.direction[player] = 2;
            this.agentType[player] = 0;
            this.blinkFlag[player] = 0;
            this.animFrame2[player] = 0;
            this.activeBombs[player] = 0;
            this.bombCount[player] = 1;
            this.capacity[player] = 1;
            this.currentHp[player] = 6;
            // itemKind is read only for players 1..3, at index player - 1. Kinds outside 0..6 keep
            // the defaults set just above.
            switch(this.itemKind[player - 1]) {
            case 0:
               this.bombCount[player] = 1;
               this.capacity[player] = 1;
               this.currentHp[player] = 6;
               break;
            case 1:
               this.bombCount[player] = 2;
               this.capacity[player] = 1;
               this.currentHp[player] = 6;
               break;
            case 2:
               this.bombCount[player] = 2;
               this.capacity[player] = 1;
               this.currentHp[player] = 6;
               break;
            case 3:
               this.bombCount[player] = 2;
               this.capacity[player] = 2;
               this.currentHp[player] = 7;
               break;
            case 4:
               this.bombCount[player] = 2;
               this.capacity[player] = 2;
               this.currentHp[player] = 8;
               break;
            case 5:
               this.bombCount[player] = 3;
               this.capacity[player] = 2;
               this.currentHp[player] = 8;
               break;
            case 6:
               this.bombCount[player] = 3;
               this.capacity[player] = 2;
               this.currentHp[player] = 9;
            }

            this.alive[player] = true;
         }

         // Shown on the HUD as timeLeft / 14, so 4200 starts at 300.
         this.timeLeft = 4200;
         this.cooldown = 0;
         this.items.removeAllElements();
         // Restores tileMap from board after it was used as the index list above.
         System.arraycopy(this.board, 0, this.tileMap, 0, 143);
        this.loadBackground(this.lastCursor);
         return;
      }
   }

   public void moveEntities() throws Exception {
      int[] choices = new int[7];
      int[] stepX = new int[]{0, 1, 0, -1};
      int[] stepY = new int[]{1, 0, -1, 0};
      // Ticks between steps for each type, indexed by enemyTimer - 1. enemyTimer must therefore be
      // 1..8 here. 0 is an empty slot and 9 a dying enemy.
      int[] delays = new int[]{9, 8, 7, 6, 8, 4, 3, 5};

      for(int e = 0; e < 5; ++e) {
         if (this.enemyTimer[e] != 0) {
            if (this.enemyTimer[e] == 9) {
               // dying enemy: removed when its counter runs out
               this.enemyAnim[e]--;
               if (this.enemyAnim[e] == 0) {
                  this.enemyTimer[e] = 0;
               }
            } else {
               this.enemyAnim[e]--;
               if (this.enemyAnim[e] < 0) {
                  // a new direction is only chosen when the enemy stands exactly on a cell
                  if (this.enemyX[e] / 18 * 18 == this.enemyX[e] && this.enemyY[e] / 18 * 18 == this.enemyY[e]) {
                     int col;
                     int row;
                     int nextCol;
                     int nextRow;
                     int options;
                     int turn;
                     int chase;
                     switch(this.enemyTimer[e]) {
                     case 1:
                     case 3:
                        // stepY is negated for rows, so direction 0 goes to the row above and 2 to
                        // the row below, matching chaseDirection.
                        nextCol = stepX[this.enemyFlags[e]] + this.enemyX[e] / 18;
                        nextRow = -1 * stepY[this.enemyFlags[e]] + this.enemyY[e] / 18;
                        // Cell values below 128 can be walked on and 256 is a soft block. In this
                        // case the type is 1 or 3, so only cells below 128 let the enemy go ahead.
                        if (this.tileMap[nextCol + nextRow * 13] >= 128 && (this.tileMap[nextCol + nextRow * 13] != 256 || this.enemyTimer[e] != 4 && this.enemyTimer[e] != 6 && this.enemyTimer[e] != 7)) {
                           // enemySpeed counts blocked tries here. The enemy turns sideways only
                           // after more than 4 of them and reverses until then.
                           this.enemySpeed[e]++;
                           if (this.enemySpeed[e] > 4) {
                              // Flipping direction bit 0 (^1) or both bits (^3) gives the two side
                              // turns, and ^2 reverses. With 0 up, 1 right, 2 down and 3 left,
                              // heading 0 gives 1 and 3, and heading 1 gives 0 and 2.
                              col = stepX[this.enemyFlags[e] ^ 1] + this.enemyX[e] / 18;
                              row = -1 * stepY[this.enemyFlags[e] ^ 1] + this.enemyY[e] / 18;
                              options = 0;
                              if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && (this.enemyTimer[e] == 4 || this.enemyTimer[e] == 6 || this.enemyTimer[e] == 7)) {
                                 choices[options++] = this.enemyFlags[e] ^ 1;
                              }

                              col = stepX[this.enemyFlags[e] ^ 3] + this.enemyX[e] / 18;
                              row = -1 * stepY[this.enemyFlags[e] ^ 3] + this.enemyY[e] / 18;
                              if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && (this.enemyTimer[e] == 4 || this.enemyTimer[e] == 6 || this.enemyTimer[e] == 7)) {
                                 choices[options++] = this.enemyFlags[e] ^ 3;
                              }

                              if (options > 0) {
                                 this.enemyFlags[e] = choices[this.randomBelow(options)];
                                 this.enemySpeed[e] = 0;
                              } else {
                                 this.enemyFlags[e] = this.enemyFlags[e] ^ 2;
                              }
                           } else {
                              this.enemyFlags[e] = this.enemyFlags[e] ^ 2;
                           }

                           if (this.enemyTimer[e] == 3) {
                              // Type 3 pauses for 15 ticks about 5% of the time.
                              if (this.randomBelow(100) < 5) {
                                 this.enemyAnim[e] = 15;
                              } else {
                                 this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                              }
                           }
                        } else {
                           this.enemyX[e] = stepX[this.enemyFlags[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyFlags[e]] * -6 + this.enemyY[e];
                           this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                        }
                        break;
                     case 8:
                        // Chasing enemies (types 8, 7, 6) take the chase direction when there is
                        // one. Otherwise they fall through to the wandering case below.
                        chase = this.chaseDirection(e);
                        if (chase >= 0) {
                           this.enemyFlags[e] = chase;
                           this.enemyX[e] = stepX[this.enemyFlags[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyFlags[e]] * -6 + this.enemyY[e];
                           this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                           break;
                        }
                        // not chasing: wander like type 2
                     case 2:
                        nextCol = stepX[this.enemyFlags[e]] + this.enemyX[e] / 18;
                        nextRow = -1 * stepY[this.enemyFlags[e]] + this.enemyY[e] / 18;
                        if (this.tileMap[nextCol + nextRow * 13] >= 128 && (this.tileMap[nextCol + nextRow * 13] != 256 || this.enemyTimer[e] != 8)) {
                           turn = this.enemyFlags[e] ^ 2;
                           col = stepX[turn] + this.enemyX[e] / 18;
                           row = -1 * stepY[turn] + this.enemyY[e] / 18;
                           if (this.tileMap[col + row * 13] >= 128 && (this.tileMap[col + row * 13] != 256 || this.enemyTimer[e] != 8)) {
                              turn = this.enemyFlags[e] ^ 1;
                              col = stepX[turn] + this.enemyX[e] / 18;
                              row = -1 * stepY[turn] + this.enemyY[e] / 18;
                              options = 0;
                              if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && this.enemyTimer[e] == 8) {
                                 choices[options++] = turn;
                              }

                              turn = this.enemyFlags[e] ^ 3;
                              col = stepX[turn] + this.enemyX[e] / 18;
                              row = -1 * stepY[turn] + this.enemyY[e] / 18;
                              if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && this.enemyTimer[e] == 8) {
                                 choices[options++] = turn;
                              }

                              if (options > 0) {
                                 this.enemyFlags[e] = choices[this.randomBelow(options)];
                                 this.enemySpeed[e] = 0;
                              }
                           } else {
                              this.enemyFlags[e] = turn;
                              this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                              this.enemySpeed[e] = 0;
                           }
                        } else if (this.enemySpeed[e] > 3) {
                           options = 0;
                           turn = this.enemyFlags[e] ^ 1;
                           col = stepX[turn] + this.enemyX[e] / 18;
                           row = -1 * stepY[turn] + this.enemyY[e] / 18;
                           if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && this.enemyTimer[e] == 8) {
                              choices[options++] = turn;
                           }

                           turn = this.enemyFlags[e] ^ 3;
                           col = stepX[turn] + this.enemyX[e] / 18;
                           row = -1 * stepY[turn] + this.enemyY[e] / 18;
                           if (this.tileMap[col + row * 13] < 128 || this.tileMap[col + row * 13] == 256 && this.enemyTimer[e] == 8) {
                              choices[options++] = turn;
                           }

                           if (options > 0) {
                              this.enemyFlags[e] = choices[this.randomBelow(options)];
                              this.enemySpeed[e] = 0;
                           } else {
                              nextCol = stepX[this.enemyFlags[e]] + this.enemyX[e] / 18;
                              nextRow = -1 * stepY[this.enemyFlags[e]] + this.enemyY[e] / 18;
                              this.enemyX[e] = stepX[this.enemyFlags[e]] * 6 + this.enemyX[e];
                              this.enemyY[e] = stepY[this.enemyFlags[e]] * -6 + this.enemyY[e];
                              this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                              ++this.enemySpeed[e];
                           }
                        } else {
                           nextCol = stepX[this.enemyFlags[e]] + this.enemyX[e] / 18;
                           nextRow = -1 * stepY[this.enemyFlags[e]] + this.enemyY[e] / 18;
                           this.enemyX[e] = stepX[this.enemyFlags[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyFlags[e]] * -6 + this.enemyY[e];
                           this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                           ++this.enemySpeed[e];
                        }
                        break;
                     case 7:
                        chase = this.chaseDirection(e);
                        if (chase >= 0) {
                           this.enemyFlags[e] = chase;
                           this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                           break;
                        }
                        // not chasing: wander like type 4
                     case 4:
                        col = this.enemyX[e] / 18;
                        row = this.enemyY[e] / 18;
                        nextCol = stepX[this.enemyFlags[e]] + col;
                        nextRow = -1 * stepY[this.enemyFlags[e]] + row;
                        if (this.tileMap[nextCol + nextRow * 13] >= 128 && (this.tileMap[nextCol + nextRow * 13] != 256 || this.enemyTimer[e] != 6)) {
                           options = 0;
                           // A free direction other than the current heading goes in twice, so
                           // turning is twice as likely as going on. At most 1 + 2 + 2 + 2 = 7
                           // entries fit, which is the size of choices.
                           if (this.tileMap[col + (row - 1) * 13] < 128) {
                              choices[options++] = 0;
                              if (this.enemyFlags[e] != 0) {
                                 choices[options++] = 0;
                              }
                           }

                           if (this.tileMap[col + 1 + row * 13] < 128) {
                              choices[options++] = 1;
                              if (this.enemyFlags[e] != 1) {
                                 choices[options++] = 1;
                              }
                           }

                           if (this.tileMap[col + (row + 1) * 13] < 128) {
                              choices[options++] = 2;
                              if (this.enemyFlags[e] != 2) {
                                 choices[options++] = 2;
                              }
                           }

                           if (this.tileMap[col - 1 + row * 13] < 128) {
                              choices[options++] = 3;
                              if (this.enemyFlags[e] != 3) {
                                 choices[options++] = 3;
                              }
                           }

                           this.enemyFlags[e] = choices[this.randomBelow(options)];
                           if (this.randomBelow(100) < 5) {
                              this.enemyAnim[e] = 15;
                           } else {
                              this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                           }
                        } else {
                           this.enemyX[e] = stepX[this.enemyFlags[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyFlags[e]] * -6 + this.enemyY[e];
                           this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                        }
                        break;
                     case 6:
                        chase = this.chaseDirection(e);
                        if (chase >= 0) {
                           this.enemyFlags[e] = chase;
                           this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                           break;
                        }
                        // not chasing: wander like type 5
                     case 5:
                        col = this.enemyX[e] / 18;
                        row = this.enemyY[e] / 18;
                        options = 0;
                        // This type never reverses and may pass into soft blocks (256). When every
                        // other side is shut it stays put and retries next tick, because enemyAnim
                        // stays negative.
                        if (this.enemyFlags[e] != 2 && (this.tileMap[col + (row - 1) * 13] < 128 || this.tileMap[col + (row - 1) * 13] == 256)) {
                           choices[options++] = 0;
                        }

                        if (this.enemyFlags[e] != 3 && (this.tileMap[col + 1 + row * 13] < 128 || this.tileMap[col + 1 + row * 13] == 256)) {
                           choices[options++] = 1;
                        }

                        if (this.enemyFlags[e] != 0 && (this.tileMap[col + (row + 1) * 13] < 128 || this.tileMap[col + (row + 1) * 13] == 256)) {
                           choices[options++] = 2;
                        }

                        if (this.enemyFlags[e] != 1 && (this.tileMap[col - 1 + row * 13] < 128 || this.tileMap[col - 1 + row * 13] == 256)) {
                           choices[options++] = 3;
                        }

                        if (options > 0) {
                           this.enemyFlags[e] = choices[this.randomBelow(options)];
                           this.enemyX[e] = stepX[this.enemyFlags[e]] * 6 + this.enemyX[e];
                           this.enemyY[e] = stepY[this.enemyFlags[e]] * -6 + this.enemyY[e];
                           this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                        }
                     }
                  } else {
                     this.enemyX[e] = stepX[this.enemyFlags[e]] * 6 + this.enemyX[e];
                     this.enemyY[e] = stepY[this.enemyFlags[e]] * -6 + this.enemyY[e];
                     this.enemyAnim[e] = delays[this.enemyTimer[e] - 1];
                  }
               }
            }
         }
      }

      // Counts calls and so counts movement ticks.
      ++this.enemyCount;
   }

   public void collectItems() throws Exception {
      int[] scores = new int[]{100, 100, 100, 200, 200, 200, 300, 300, 400, 400, 500, 500, 700, 700, 900, 200, 300, 400, 500, 500, 600, 600, 800, 800, 1000, 1000, 1000, 1500, 1500, 2000};
      int kills = 0;
      int inactive = 0;

      for(int e = 0; e < 5; ++e) {
         if (this.enemyTimer[e] != 0 && this.enemyTimer[e] != 9) {
            if (this.cooldown == 0) {
               // Centres (pos + 9) closer than 18 px on both axes count as a touch. The method
               // returns here, so the remaining enemies are not checked in this pass.
               if (Math.abs(this.posX[0] + 9 - (this.enemyX[e] + 9)) < 18 && Math.abs(this.posY[0] + 9 - (this.enemyY[e] + 9)) < 18) {
                  if (blinkPhase) {
                     return;
                  }

                  showEvent(28);
                  return;
               }
            }

            // enemy standing in an explosion: score doubles with each kill in the same pass
            if ((this.tileMap[(this.enemyY[e] + 9) / 18 * 13 + (this.enemyX[e] + 9) / 18] & 32) != 0 || this.tileMap[(this.enemyY[e] + 9) / 18 * 13 + (this.enemyX[e] + 9) / 18] > 256 && this.tileMap[(this.enemyY[e] + 9) / 18 * 13 + (this.enemyX[e] + 9) / 18] < 512) {
               // Each kill in the same pass doubles the award: with 100 points, three kills give
               // 100, 200 and 400. fruitIndex must stay within 0..29.
               this.currentScore += scores[this.fruitIndex] << kills;
               ++kills;
               this.enemyTimer[e] = 9;
               // Dying enemies count down 7 ticks in moveEntities, then their slot is freed.
               this.enemyAnim[e] = 7;
            }
         } else {
            ++inactive;
         }
      }

      // The level ends only when all 5 slots are empty or dying and the player's centre cell holds
      // 2.
      if (inactive == 5 && this.tileMap[(this.posY[0] + 9) / 18 * 13 + (this.posX[0] + 9) / 18] == 2) {
         showEvent(23);
      }

   }

   // Direction (0 up, 1 right, 2 down, 3 left) towards the player when in line within two cells, else -1.
   private int chaseDirection(int index) {
      // Using +9 rounds to the cell the sprite's centre is in.
      int c = (this.posX[0] + 9) / 18;
      int r = (this.posY[0] + 9) / 18;
      int ec = (this.enemyX[index] + 9) / 18;
      int er = (this.enemyY[index] + 9) / 18;
      // Within two cells (difference below 3) on the same column, the vertical check runs first,
      // so it wins over a horizontal match. Only the next cell must be free; cells further along
      // are not checked.
      if (c == ec && Math.abs(r - er) < 3) {
         if (this.posY[0] < this.enemyY[index]) {
            if (this.tileMap[(er - 1) * 13 + ec] < 128) {
               return 0;
            }
         } else if (this.tileMap[(er + 1) * 13 + ec] < 128) {
            return 2;
         }
      }

      if (r == er && Math.abs(c - ec) < 3) {
         if (this.posX[0] < this.enemyX[index]) {
            if (this.tileMap[ec - 1 + er * 13] < 128) {
               return 3;
            }
         } else if (this.tileMap[ec + 1 + er * 13] < 128) {
            return 1;
         }
      }

      return -1;
   }

   static {
      mode = 0;
      // DEBUG_LAYOUT is fixed at class load from mode, which is 0 here. Later changes to mode do
      // not change it.
      DEBUG_LAYOUT = mode == 16;
      animate = true;
      altImageSet = 0;
   }
}
