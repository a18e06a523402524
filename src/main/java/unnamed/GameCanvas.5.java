package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

/**
 * Canvas holding the board state. The board is 13 columns by 11 rows of 18-pixel cells, stored
 * row-major in the 143-entry arrays, so cell (col, row) is index row * 13 + col. Player
 * coordinates are pixels that sit on multiples of 18 when aligned to a cell. Adding 9 gives the
 * centre used for cell lookups.
 */
public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {

    static int sharedMode = 0;
    static int sharedValue;
    static int sharedCount;
    static int sharedTimer;
    static boolean aAI;
    static int[] sharedTable;
    static boolean paused2 = false;
    static final boolean debugMode;
    static int sharedIndex;
    static int sharedOffset;
    static int sharedLimit;

    public int heldKeys = 0;
    public Vector messages = new Vector();
    public int activeCount;
    public int aGameState = 0;
    public int blinkCounter;
    public int aPlayerLife;
    /**
     * Entries 0 to activeCount - 1 are used, so activeCount must stay at or below 16.
     */
    public int bombCol[] = new int[16];
    public int bombRow[] = new int[16];
    public int bombTimer[] = new int[16];
    /**
     * Centre pixel, col * 18 + 9, of the last bomb each player placed, or -1 once the player has
     * left that cell.
     */
    public int lastBombX[] = new int[4];
    public int lastBombY[] = new int[4];
    public int bombsAvailable;
    public int aGameActorX[] = new int[5];
    public int aGameActorY[] = new int[5];
    public int aGameActorState[] = new int[5];
    public int aGameActorDirection[] = new int[5];
    public int itemMap[] = new int[143];
    public int tileMap[] = new int[143];
    public int powerFlags[] = new int[4];
    public int aGamePlayerPower[] = new int[4];
    public int maxBombs[] = new int[4];
    public int activeBombs[] = new int[4];
    public int aGamePlayerX[] = new int[4];
    public int aGamePlayerY[] = new int[4];
    public int aGamePlayerDirection[] = new int[4];
    public int aGameAnimFrame[] = new int[4];
    public boolean aGamePlayerAlive[] = new boolean[4];
    public int aGamePlayerMoveStep[] = new int[4];
    public int aGamePlayerAI[] = new int[4];
    public int stunTimer[] = new int[4];
    public int savedMoveStep[] = new int[4];

    /**
     * Advances the board and moves player index. The cell countdown, the bomb update and the
     * pick-up and fire pass over all four players run on every call, so calling this once per
     * player advances them once per call, not once per frame. Movement and direction read input
     * directly. keys is input when aAI is set and heldKeys otherwise, and it drives the trigger
     * and bomb placement. Each direction is either of two bits. Several directions in one call are
     * applied in turn, left, right, up, down, each from the position the previous one left.
     */
    public final void movePlayer(int index, int input) throws Exception {
        int count;
        int keys = heldKeys;
        if (aAI) {
            keys = input;
        }
        // count down timed cells on the board (flag 256, low 4 bits are the counter)
        for (int i2 = 0; i2 < 143; i2++) {
            // Cells with the flag but a zero counter are left as they are.
            if ((this.itemMap[i2] & 256) == 0 || (count = this.itemMap[i2] & 15) == 0) continue;
            if (--count == 0) {
                this.itemMap[i2] = 0;
                continue;
            }
            // Rewriting as 256 + count keeps only the flag and counter, so 256 + 3 becomes 256 +
            // 2, then 256 + 1, then 0. Any other bits are dropped on the first tick.
            this.itemMap[i2] = 256 + count;
        }
        if (this.aGamePlayerAlive[index] && (this.aGameState == 21 || this.aGameState == 14) && ((keys & 1024) != 0 || (keys & 2048) != 0 || (keys & 2097152) != 0)) {
            this.triggerNextPiece();
        }
        // Bombs are updated before tileMap is rebuilt from itemMap, so movement sees this call's
        // bomb state. The 128 marks that updateBombs writes into tileMap for sliding tiles are
        // overwritten by the copy.
        this.updateBombs();
        // tileMap is a per-call copy of itemMap, so anything written only into tileMap is gone by
        // the next call.
        System.arraycopy(this.itemMap, 0, this.tileMap, 0, 143);
        this.updateBoardMap();
        // forget the last bomb once the player has left its cell
        if ((this.aGamePlayerX[index] + 9) / 18 != this.lastBombX[index] / 18 || (this.aGamePlayerY[index] + 9) / 18 != this.lastBombY[index] / 18) {
            // A cleared record of -1 divides to 0 under Java's truncating division, so it still
            // compares equal to column and row 0.
            this.lastBombY[index] = -1;
            this.lastBombX[index] = -1;
        }
        if (this.aGamePlayerAlive[index] && (this.aGameState == 21 || this.aGameState == 14)) {
            int secondFree;
            int firstFree;
            int firstCell;
            int secondCell;
            int cell;
            if ((input & 16) != 0 || (input & 65536) != 0) {
                secondFree = 0;
                firstFree = 0;
                this.aGamePlayerDirection[index] = 1;
                this.aGameAnimFrame[index] = this.aGameAnimFrame[index] + 1;
                this.aGameAnimFrame[index] = this.aGameAnimFrame[index] & 3;
                // Probes the column holding pixel x - 1, at 4 pixels above and below the centre.
                // For x = 36 that is column 1.
                firstCell = this.tileMap[(this.aGamePlayerY[index] + 9 - 4) / 18 * 13 + (this.aGamePlayerX[index] + 9 - 10) / 18];
                secondCell = this.tileMap[(this.aGamePlayerY[index] + 9 + 4) / 18 * 13 + (this.aGamePlayerX[index] + 9 - 10) / 18];
                // Rules shared by all four directions. A cell below 128 is always open. With flag
                // 2, anything below 256 is open. With flag 4, anything below 512 without bit 128
                // is open. With flag 8, while the player is off their last bomb's cell, anything
                // below 256 is open and flagPieceAt gets the cell ahead. The flags only widen what
                // is open, so their order doesn't matter.
                if ((this.powerFlags[index] & 8) != 0 && (this.lastBombX[index] / 18 != this.aGamePlayerX[index] / 18 || this.lastBombY[index] / 18 != this.aGamePlayerY[index] / 18)) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                    this.flagPieceAt((this.aGamePlayerX[index] + 9 - 10) / 18 * 18 + 9, (this.aGamePlayerY[index] + 9) / 18 * 18 + 9, this.aGamePlayerDirection[index]);
                }
                if ((this.powerFlags[index] & 2) != 0) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                }
                if ((this.powerFlags[index] & 4) != 0) {
                    if (firstCell < 512 && (firstCell & 128) == 0) {
                        firstFree = 1;
                    }
                    if (secondCell < 512 && (secondCell & 128) == 0) {
                        secondFree = 1;
                    }
                }
                if (firstCell < 128) {
                    firstFree = 1;
                }
                if (secondCell < 128) {
                    secondFree = 1;
                }
                // Between cells, a step into the cell of this player's last recorded bomb is
                // always allowed, whatever the probes found.
                if (this.aGamePlayerX[index] % 18 != 0 && (this.aGamePlayerX[index] - this.aGamePlayerMoveStep[index] + 9) / 18 == this.lastBombX[index] / 18 && (this.aGamePlayerY[index] + 9) / 18 == this.lastBombY[index] / 18) {
                    secondFree = 1;
                    firstFree = 1;
                }
                // If both probes are open, step and snap y to the nearest row. If only one is
                // open, still step, but snap y toward the open side so the player rounds corners.
                // With y = 45 and step 2, the upper case gives (45 + 9 - 2) / 18 * 18 = 36, where
                // plain rounding gives 54. If neither is open, there is no move.
                if (firstFree + secondFree == 2) {
                    this.aGamePlayerX[index] = this.aGamePlayerX[index] - this.aGamePlayerMoveStep[index];
                    this.aGamePlayerY[index] = (this.aGamePlayerY[index] + 9) / 18 * 18;
                } else if (firstFree == 1 && secondFree == 0) {
                    this.aGamePlayerX[index] = this.aGamePlayerX[index] - this.aGamePlayerMoveStep[index];
                    this.aGamePlayerY[index] = (this.aGamePlayerY[index] + 9 - this.aGamePlayerMoveStep[index]) / 18 * 18;
                } else if (firstFree == 0 && secondFree == 1) {
                    this.aGamePlayerX[index] = this.aGamePlayerX[index] - this.aGamePlayerMoveStep[index];
                    this.aGamePlayerY[index] = (this.aGamePlayerY[index] + 9 + this.aGamePlayerMoveStep[index]) / 18 * 18;
                }
                // After the step, the cell under the left edge on the centre row pushes x back to
                // the nearest column if it is blocked for this player. That is 512 always, 256
                // unless flag 4, and bit 128 unless flag 2. For x = 37 this gives 36.
                if ((cell = this.tileMap[(this.aGamePlayerY[index] + 9) / 18 * 13 + this.aGamePlayerX[index] / 18]) == 512) {
                    this.aGamePlayerX[index] = (this.aGamePlayerX[index] + 9) / 18 * 18;
                } else if (cell == 256) {
                    if ((this.powerFlags[index] & 4) == 0) {
                        this.aGamePlayerX[index] = (this.aGamePlayerX[index] + 9) / 18 * 18;
                    }
                } else if ((cell & 128) != 0 && (this.powerFlags[index] & 2) == 0) {
                    this.aGamePlayerX[index] = (this.aGamePlayerX[index] + 9) / 18 * 18;
                }
            }
            if ((input & 64) != 0 || (input & 262144) != 0) {
                secondFree = 0;
                firstFree = 0;
                this.aGamePlayerDirection[index] = 3;
                this.aGameAnimFrame[index] = this.aGameAnimFrame[index] + 1;
                this.aGameAnimFrame[index] = this.aGameAnimFrame[index] & 3;
                // Mirrors moving left. This probes the column holding pixel x + 19, which is
                // column 3 for x = 36.
                firstCell = this.tileMap[(this.aGamePlayerY[index] + 9 - 4) / 18 * 13 + (this.aGamePlayerX[index] + 9 + 10) / 18];
                secondCell = this.tileMap[(this.aGamePlayerY[index] + 9 + 4) / 18 * 13 + (this.aGamePlayerX[index] + 9 + 10) / 18];
                if ((this.powerFlags[index] & 8) != 0 && (this.lastBombX[index] / 18 != this.aGamePlayerX[index] / 18 || this.lastBombY[index] / 18 != this.aGamePlayerY[index] / 18)) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                    this.flagPieceAt((this.aGamePlayerX[index] + 9 + 10) / 18 * 18 + 9, (this.aGamePlayerY[index] + 9) / 18 * 18 + 9, this.aGamePlayerDirection[index]);
                }
                if ((this.powerFlags[index] & 2) != 0) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                }
                if ((this.powerFlags[index] & 4) != 0) {
                    if (firstCell < 512 && (firstCell & 128) == 0) {
                        firstFree = 1;
                    }
                    if (secondCell < 512 && (secondCell & 128) == 0) {
                        secondFree = 1;
                    }
                }
                if (firstCell < 128) {
                    firstFree = 1;
                }
                if (secondCell < 128) {
                    secondFree = 1;
                }
                if (this.aGamePlayerX[index] % 18 != 0 && (this.aGamePlayerX[index] + this.aGamePlayerMoveStep[index] + 9) / 18 == this.lastBombX[index] / 18 && (this.aGamePlayerY[index] + 9) / 18 == this.lastBombY[index] / 18) {
                    secondFree = 1;
                    firstFree = 1;
                }
                if (firstFree + secondFree == 2) {
                    this.aGamePlayerX[index] = this.aGamePlayerX[index] + this.aGamePlayerMoveStep[index];
                    this.aGamePlayerY[index] = (this.aGamePlayerY[index] + 9) / 18 * 18;
                } else if (firstFree == 1 && secondFree == 0) {
                    this.aGamePlayerX[index] = this.aGamePlayerX[index] + this.aGamePlayerMoveStep[index];
                    this.aGamePlayerY[index] = (this.aGamePlayerY[index] + 9 - this.aGamePlayerMoveStep[index]) / 18 * 18;
                } else if (firstFree == 0 && secondFree == 1) {
                    this.aGamePlayerX[index] = this.aGamePlayerX[index] + this.aGamePlayerMoveStep[index];
                    this.aGamePlayerY[index] = (this.aGamePlayerY[index] + 9 + this.aGamePlayerMoveStep[index]) / 18 * 18;
                }
                // The right edge is x + 18, and the push-back floors instead of rounding, so x =
                // 40 returns to 36.
                if ((cell = this.tileMap[(this.aGamePlayerY[index] + 9) / 18 * 13 + (this.aGamePlayerX[index] + 18) / 18]) == 512) {
                    this.aGamePlayerX[index] = this.aGamePlayerX[index] / 18 * 18;
                } else if (cell == 256) {
                    if ((this.powerFlags[index] & 4) == 0) {
                        this.aGamePlayerX[index] = this.aGamePlayerX[index] / 18 * 18;
                    }
                } else if ((cell & 128) != 0 && (this.powerFlags[index] & 2) == 0) {
                    this.aGamePlayerX[index] = this.aGamePlayerX[index] / 18 * 18;
                }
            }
            if ((input & 4) != 0 || (input & 131072) != 0) {
                secondFree = 0;
                firstFree = 0;
                this.aGamePlayerDirection[index] = 0;
                this.aGameAnimFrame[index] = this.aGameAnimFrame[index] + 1;
                this.aGameAnimFrame[index] = this.aGameAnimFrame[index] & 3;
                // Up and down probe the row just past the edge, 4 pixels either side of the centre
                // column, and snap x instead of y.
                firstCell = this.tileMap[(this.aGamePlayerY[index] + 9 - 10) / 18 * 13 + (this.aGamePlayerX[index] + 9 - 4) / 18];
                secondCell = this.tileMap[(this.aGamePlayerY[index] + 9 - 10) / 18 * 13 + (this.aGamePlayerX[index] + 9 + 4) / 18];
                if ((this.powerFlags[index] & 8) != 0 && (this.lastBombX[index] / 18 != this.aGamePlayerX[index] / 18 || this.lastBombY[index] / 18 != this.aGamePlayerY[index] / 18)) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                    this.flagPieceAt((this.aGamePlayerX[index] + 9) / 18 * 18 + 9, (this.aGamePlayerY[index] + 9 - 10) / 18 * 18 + 9, this.aGamePlayerDirection[index]);
                }
                if ((this.powerFlags[index] & 2) != 0) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                }
                if ((this.powerFlags[index] & 4) != 0) {
                    if (firstCell < 512 && (firstCell & 128) == 0) {
                        firstFree = 1;
                    }
                    if (secondCell < 512 && (secondCell & 128) == 0) {
                        secondFree = 1;
                    }
                }
                if (firstCell < 128) {
                    firstFree = 1;
                }
                if (secondCell < 128) {
                    secondFree = 1;
                }
                if (this.aGamePlayerY[index] % 18 != 0 && (this.aGamePlayerX[index] + 9) / 18 == this.lastBombX[index] / 18 && (this.aGamePlayerY[index] - this.aGamePlayerMoveStep[index] + 9) / 18 == this.lastBombY[index] / 18) {
                    secondFree = 1;
                    firstFree = 1;
                }
                if (firstFree + secondFree == 2) {
                    this.aGamePlayerX[index] = (this.aGamePlayerX[index] + 9) / 18 * 18;
                    this.aGamePlayerY[index] = this.aGamePlayerY[index] - this.aGamePlayerMoveStep[index];
                } else if (firstFree == 1 && secondFree == 0) {
                    this.aGamePlayerX[index] = (this.aGamePlayerX[index] + 9 - this.aGamePlayerMoveStep[index]) / 18 * 18;
                    this.aGamePlayerY[index] = this.aGamePlayerY[index] - this.aGamePlayerMoveStep[index];
                } else if (firstFree == 0 && secondFree == 1) {
                    this.aGamePlayerX[index] = (this.aGamePlayerX[index] + 9 + this.aGamePlayerMoveStep[index]) / 18 * 18;
                    this.aGamePlayerY[index] = this.aGamePlayerY[index] - this.aGamePlayerMoveStep[index];
                }
                // Checks the cell under the top edge and rounds y back to the nearest row when it
                // is blocked.
                if ((cell = this.tileMap[this.aGamePlayerY[index] / 18 * 13 + (this.aGamePlayerX[index] + 9) / 18]) == 512) {
                    this.aGamePlayerY[index] = (this.aGamePlayerY[index] + 9) / 18 * 18;
                } else if (cell == 256) {
                    if ((this.powerFlags[index] & 4) == 0) {
                        this.aGamePlayerY[index] = (this.aGamePlayerY[index] + 9) / 18 * 18;
                    }
                } else if ((cell & 128) != 0 && (this.powerFlags[index] & 2) == 0) {
                    this.aGamePlayerY[index] = (this.aGamePlayerY[index] + 9) / 18 * 18;
                }
            }
            if ((input & 256) != 0 || (input & 524288) != 0) {
                secondFree = 0;
                firstFree = 0;
                this.aGamePlayerDirection[index] = 2;
                this.aGameAnimFrame[index] = this.aGameAnimFrame[index] + 1;
                this.aGameAnimFrame[index] = this.aGameAnimFrame[index] & 3;
                firstCell = this.tileMap[(this.aGamePlayerY[index] + 9 + 10) / 18 * 13 + (this.aGamePlayerX[index] + 9 - 4) / 18];
                secondCell = this.tileMap[(this.aGamePlayerY[index] + 9 + 10) / 18 * 13 + (this.aGamePlayerX[index] + 9 + 4) / 18];
                if ((this.powerFlags[index] & 8) != 0 && (this.lastBombX[index] / 18 != this.aGamePlayerX[index] / 18 || this.lastBombY[index] / 18 != this.aGamePlayerY[index] / 18)) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                    this.flagPieceAt((this.aGamePlayerX[index] + 9) / 18 * 18 + 9, (this.aGamePlayerY[index] + 9 + 10) / 18 * 18 + 9, this.aGamePlayerDirection[index]);
                }
                if ((this.powerFlags[index] & 2) != 0) {
                    if (firstCell < 256) {
                        firstFree = 1;
                    }
                    if (secondCell < 256) {
                        secondFree = 1;
                    }
                }
                if ((this.powerFlags[index] & 4) != 0) {
                    if (firstCell < 512 && (firstCell & 128) == 0) {
                        firstFree = 1;
                    }
                    if (secondCell < 512 && (secondCell & 128) == 0) {
                        secondFree = 1;
                    }
                }
                if (firstCell < 128) {
                    firstFree = 1;
                }
                if (secondCell < 128) {
                    secondFree = 1;
                }
                if (this.aGamePlayerY[index] % 18 != 0 && (this.aGamePlayerX[index] + 9) / 18 == this.lastBombX[index] / 18 && (this.aGamePlayerY[index] + this.aGamePlayerMoveStep[index] + 9) / 18 == this.lastBombY[index] / 18) {
                    secondFree = 1;
                    firstFree = 1;
                }
                if (firstFree + secondFree == 2) {
                    this.aGamePlayerX[index] = (this.aGamePlayerX[index] + 9) / 18 * 18;
                    this.aGamePlayerY[index] = this.aGamePlayerY[index] + this.aGamePlayerMoveStep[index];
                } else if (firstFree == 1 && secondFree == 0) {
                    this.aGamePlayerX[index] = (this.aGamePlayerX[index] + 9 - this.aGamePlayerMoveStep[index]) / 18 * 18;
                    this.aGamePlayerY[index] = this.aGamePlayerY[index] + this.aGamePlayerMoveStep[index];
                } else if (firstFree == 0 && secondFree == 1) {
                    this.aGamePlayerX[index] = (this.aGamePlayerX[index] + 9 + this.aGamePlayerMoveStep[index]) / 18 * 18;
                    this.aGamePlayerY[index] = this.aGamePlayerY[index] + this.aGamePlayerMoveStep[index];
                }
                // The bottom edge is y + 18, and the push-back floors y.
                if ((cell = this.tileMap[(this.aGamePlayerY[index] + 18) / 18 * 13 + (this.aGamePlayerX[index] + 9) / 18]) == 512) {
                    this.aGamePlayerY[index] = this.aGamePlayerY[index] / 18 * 18;
                } else if (cell == 256) {
                    if ((this.powerFlags[index] & 4) == 0) {
                        this.aGamePlayerY[index] = this.aGamePlayerY[index] / 18 * 18;
                    }
                } else if ((cell & 128) != 0 && (this.powerFlags[index] & 2) == 0) {
                    this.aGamePlayerY[index] = this.aGamePlayerY[index] / 18 * 18;
                }
            }
            // AI value 2 never places bombs. Value 3 places one whenever the count allows, with no
            // key needed. A bomb is placed only on a centre cell below 128, and it is snapped to
            // that cell's centre.
            if (this.aGamePlayerAI[index] != 2 && (this.aGamePlayerAI[index] == 3 || (keys & 32) != 0 || (keys & 1048576) != 0) && this.activeBombs[index] < this.maxBombs[index]) {
                this.lastBombX[index] = this.aGamePlayerX[index] + 9;
                this.lastBombY[index] = this.aGamePlayerY[index] + 9;
                if (this.tileMap[this.lastBombY[index] / 18 * 13 + this.lastBombX[index] / 18] < 128) {
                    this.lastBombX[index] = this.lastBombX[index] / 18 * 18 + 9;
                    this.lastBombY[index] = this.lastBombY[index] / 18 * 18 + 9;
                    // Players with AI value 1 place bombs of power 1 whatever their own power is.
                    Tile tile = new Tile(this.lastBombX[index], this.lastBombY[index], this.aGamePlayerAI[index] == 1 ? 1 : this.aGamePlayerPower[index], (this.powerFlags[index] & 1) == 1, index);
                    // only one remote-controlled bomb per player at a time
                    if ((this.powerFlags[index] & 16) != 0) {
                        if (messages.isEmpty()) {
                            tile.remoteControlled = true;
                            tile.remoteCounter = 8;
                        } else {
                            int found = 0;
                            for (int i2 = 0; i2 < messages.size(); ++i2) {
                                Tile other;
                                if ((other = (Tile)messages.elementAt(i2)).remoteControlled && other.index == index) {
                                    found = 1;
                                }
                            }
                            if (found == 0) {
                                tile.remoteControlled = true;
                                tile.remoteCounter = 8;
                            }
                        }
                    }
                    messages.addElement(tile);
                    this.activeBombs[index] = this.activeBombs[index] + 1;
                    // Placing on a cell with bit 32 calls releasePieceAt with that cell's column
                    // and row.
                    if ((this.tileMap[this.lastBombY[index] / 18 * 13 + this.lastBombX[index] / 18] & 32) != 0) {
                        this.releasePieceAt(this.lastBombX[index] / 18, this.lastBombY[index] / 18);
                    }
                }
            }
        }
        for (int player = 0; player < 4; ++player) {
            if (!this.aGamePlayerAlive[player]) continue;
            int col = (this.aGamePlayerX[player] + 9) / 18;
            int row = (this.aGamePlayerY[player] + 9) / 18;
            int cell;
            // 64 marks a pick-up item, 32 marks fire
            if (((cell = this.tileMap[row * 13 + col]) & 64) != 0 && (cell & 32) == 0) {
                // The low four bits choose the effect. Power is capped at 8, bomb count at 9 and
                // move step at 10, and case 7 sets power straight to 8. bombsAvailable and
                // blinkCounter are shared, not per player.
                switch (cell & 15) {
                    case 1: {
                        if (this.aGamePlayerPower[player] < 8) {
                            this.aGamePlayerPower[player] = this.aGamePlayerPower[player] + 1;
                        }
                        break;
                    }
                    case 2: {
                        if (this.maxBombs[player] < 9) {
                            this.maxBombs[player] = this.maxBombs[player] + 1;
                        }
                        break;
                    }
                    case 3: {
                        this.powerFlags[player] = this.powerFlags[player] | 1;
                        break;
                    }
                    case 4: {
                        ++this.bombsAvailable;
                        break;
                    }
                    case 5: {
                        this.powerFlags[player] = this.powerFlags[player] | 4;
                        break;
                    }
                    case 6: {
                        this.powerFlags[player] = this.powerFlags[player] | 2;
                        break;
                    }
                    case 7: {
                        this.aGamePlayerPower[player] = 8;
                        break;
                    }
                    case 8: {
                        this.powerFlags[player] = this.powerFlags[player] | 16;
                        break;
                    }
                    case 9: {
                        this.powerFlags[player] = this.powerFlags[player] | 8;
                        break;
                    }
                    case 10: {
                        this.blinkCounter = 150;
                        break;
                    }
                    case 11: {
                        if (this.aGamePlayerMoveStep[player] >= 10) break;
                        this.aGamePlayerMoveStep[player] = this.aGamePlayerMoveStep[player] + 1;
                        break;
                    }
                    case 12: {
                        this.stunTimer[player] = 300;
                        // Gives a timed AI value, 1 to 5 if randomBelow(5) returns 0 to 4. The
                        // move step is saved before value 4 replaces it with 18, a whole cell per
                        // move, or value 5 with 3.
                        this.aGamePlayerAI[player] = this.randomBelow(5) + 1;
                        this.savedMoveStep[player] = this.aGamePlayerMoveStep[player];
                        if (this.aGamePlayerAI[player] == 4) {
                            this.aGamePlayerMoveStep[player] = 18;
                        }
                        if (this.aGamePlayerAI[player] == 5) {
                            this.aGamePlayerMoveStep[player] = 3;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Zero the timer of any tracked entry on this cell, then clear the item from both
                // maps so later players in this pass and later calls can't collect it again.
                for (int i4 = 0; i4 < this.activeCount; ++i4) {
                    if (this.bombCol[i4] != col || this.bombRow[i4] != row) continue;
                    this.bombTimer[i4] = 0;
                }
                this.itemMap[row * 13 + col] = 0;
                this.tileMap[row * 13 + col] = 0;
                this.aPlayerLife = 1;
                this.playSound(2, 5);
                // A player who picks something up skips the fire check on this call.
                continue;
            }
            if ((cell & 32) == 0) continue;
            // In state 14 fire kills the player, and only player 0 vibrates. In state 21 it
            // switches screen only while blinkCounter is 0, and the player stays alive.
            if (this.aGameState == 14) {
                this.aGamePlayerAlive[player] = false;
                if (player == 0) {
                    this.vibrate(400);
                }
                continue;
            }
            if (this.aGameState != 21 || this.blinkCounter != 0) continue;
            this.switchScreen(28);
        }
    }

    public final void updateBombs() {
        for (int i2 = 0; i2 < this.activeCount; ++i2) {
            // Only cells with both 64 and 32 count down, by one per call. 64 + 32 + 2 becomes 64 +
            // 32 + 1, then the cell and the entry's timer are cleared.
            if ((this.itemMap[this.bombRow[i2] * 13 + this.bombCol[i2]] & 64) == 0 || (this.itemMap[this.bombRow[i2] * 13 + this.bombCol[i2]] & 32) == 0) continue;
            this.itemMap[this.bombRow[i2] * 13 + this.bombCol[i2]] = this.itemMap[this.bombRow[i2] * 13 + this.bombCol[i2]] - 1;
            if ((this.itemMap[this.bombRow[i2] * 13 + this.bombCol[i2]] & 15) != 0) continue;
            this.itemMap[this.bombRow[i2] * 13 + this.bombCol[i2]] = 0;
            this.bombTimer[i2] = 0;
        }
        if (messages.isEmpty()) {
            return;
        }
        // Iterates from the end so removeElementAt doesn't shift tiles still to be visited.
        for (int i3 = messages.size() - 1; i3 >= 0; --i3) {
            Tile tile;
            if (!(tile = (Tile)messages.elementAt(i3)).moving) {
                int otherCol;
                int otherRow;
                int cell;
                // While dead is set, the tile slides 9 pixels per call in direction target: 0 up,
                // 1 left, 2 down, 3 right. It stops on a cell of 128, on 2, or on anything from 64
                // to 512, and goes back to the centre of the cell it came from. Sliding up to row
                // 27 into a blocked cell gives 27 / 18 * 18 + 18 + 9 = 45. Cells above 512 do not
                // stop it.
                if (tile.dead) {
                    // other bombs block a sliding bomb
                    System.arraycopy(this.itemMap, 0, this.tileMap, 0, 143);
                    for (int i4 = 0; i4 < messages.size(); ++i4) {
                        Tile other;
                        otherCol = (other = (Tile)messages.elementAt(i4)).column / 18;
                        otherRow = other.row / 18;
                        if (i3 == i4) continue;
                        this.tileMap[otherRow * 13 + otherCol] = 128;
                    }
                    if (tile.target == 0) {
                        tile.row = tile.row - 9;
                        if ((cell = this.tileMap[tile.row / 18 * 13 + tile.column / 18]) == 128 || cell == 2 || cell >= 64 && cell <= 512) {
                            tile.row = tile.row / 18 * 18 + 18 + 9;
                            tile.dead = false;
                            // Hitting another tile sets size to 1, so the decrement below reaches
                            // 0 on this same call and the tile goes off now unless enabled.
                            if (cell == 128) {
                                tile.size = 1;
                            }
                        }
                    } else if (tile.target == 1) {
                        tile.column = tile.column - 9;
                        if ((cell = this.tileMap[tile.row / 18 * 13 + tile.column / 18]) == 128 || cell == 2 || cell >= 64 && cell <= 512) {
                            tile.column = tile.column / 18 * 18 + 18 + 9;
                            tile.dead = false;
                            if (cell == 128) {
                                tile.size = 1;
                            }
                        }
                    } else if (tile.target == 2) {
                        tile.row = tile.row + 9;
                        if ((cell = this.tileMap[tile.row / 18 * 13 + tile.column / 18]) == 128 || cell == 2 || cell >= 64 && cell <= 512) {
                            tile.row = tile.row / 18 * 18 - 18 + 9;
                            tile.dead = false;
                            if (cell == 128) {
                                tile.size = 1;
                            }
                        }
                    } else if (tile.target == 3) {
                        tile.column = tile.column + 9;
                        if ((cell = this.tileMap[tile.row / 18 * 13 + tile.column / 18]) == 128 || cell == 2 || cell >= 64 && cell <= 512) {
                            tile.column = tile.column / 18 * 18 - 18 + 9;
                            tile.dead = false;
                            if (cell == 128) {
                                tile.size = 1;
                            }
                        }
                    }
                    // A tile still sliding that comes within 18 pixels of a live actor on both
                    // axes stops at its current cell centre and sends that actor the other way.
                    // Direction ^ 2 swaps 0 with 2 and 1 with 3. Actor states 0 and 9 are ignored.
                    if (tile.dead) {
                        for (int i5 = 0; i5 < 5; ++i5) {
                            if (this.aGameActorState[i5] == 0 || this.aGameActorState[i5] == 9 || Math.abs(tile.column - (this.aGameActorX[i5] + 9)) > 18 || Math.abs(tile.row - (this.aGameActorY[i5] + 9)) > 18) continue;
                            if (tile.target == 0 || tile.target == 2) {
                                tile.row = tile.row / 18 * 18 + 9;
                            }
                            if (tile.target == 1 || tile.target == 3) {
                                tile.column = tile.column / 18 * 18 + 9;
                            }
                            tile.dead = false;
                            this.aGameActorDirection[i5] = this.aGameActorDirection[i5] ^ 2;
                        }
                    }
                }
                // For a resting tile, size is the fuse. When it reaches 0 on a tile that isn't
                // enabled, moving is set, the owner gets a bomb slot back, and size restarts at 6.
                tile.size = tile.size - 1;
                if (tile.enabled || tile.size != 0) continue;
                tile.moving = true;
                this.activeBombs[tile.index] = this.activeBombs[tile.index] - 1;
                tile.size = 6;
                this.playSound(2, 7);
                continue;
            }
            // A moving tile is removed when size reaches 0, six calls after it went off.
            tile.size = tile.size - 1;
            if (tile.size != 0) continue;
            messages.removeElementAt(i3);
        }
    }

}
