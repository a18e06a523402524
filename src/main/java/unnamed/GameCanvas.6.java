package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    static int counter = 0;
    static int mode;
    static int actionKind;
    static int lastChoice;
    static boolean paused;
    static int[] bounds;
    static int[] pendingCells;
    static boolean paused2;
    static int mirrorSprite;
    static int colorSet;
    static int flashState;
    static int hintCount;
    static boolean introShown;
    static Image bgImage;
    static Graphics offscreenGraphics;
    public Graphics graphics;
    static int frameCounter;
    static int canvasWidth;
    static int canvasHeight;
    static int screenWidth;
    static int centerX;
    static int baseY;
    static int screenHeight;
    static int drawOffsetX;
    static int drawOffsetY;
    public Image[] images = new Image[151];
    public Image[] iconImages = new Image[16];
    public Font font;
    public Vector messages = new Vector();
    public int animFrame;
    public int gameState = 0;
    public int energy;
    public int bonusScore;
    public int blinkCounter;
    public int aiMode;
    public int[] bombCol = new int[16];
    public int[] bombRow = new int[16];
    public int[] bombTimer = new int[16];
    public int cursorX;
    public int cursorY;
    public int bombsOwned;
    public int bonusIndex;
    public int difficulty;
    public int[] actorX = new int[5];
    public int[] actorY = new int[5];
    public int[] spriteTargetX = new int[5];
    public int[] animStart = new int[5];
    public int[] actorStates = new int[5];
    public int[] actorDirs = new int[5];
    public int[] actorTimers = new int[5];
    public int[] actorPhases = new int[5];
    public int frameCounter2;
    public int[] boardCells = new int[143];
    public int[] tileMap = new int[143];
    public int[] cellFlags;
    final int[] hitTypes = new int[]{1, 2, 11, 3, 2, 1, 4, 9, 5, 1, 11, 3, 2, 5, 1, 2, 11, 9, 1, 10, 2, 3, 5, 1, 2, 9, 4, 2, 10, 1};
    final int[] enemyCounts = new int[]{3, 4, 5, 3, 4, 5, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 4, 5, 3, 4, 5, 3, 4, 5};
    final int[] enemySpeeds = new int[]{0, 0, 1, 1, 1, 4, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7};
    public int[] powerFlags = new int[4];
    public int[] blastRange = new int[4];
    public int[] maxBombs = new int[4];
    public int[] activeBombs = new int[4];
    public int[] playerX = new int[4];
    public int[] playerY = new int[4];
    public int[] direction = new int[4];
    public int[] animFrame2 = new int[4];
    public boolean[] playerAlive2 = new boolean[4];
    public int[] aiMode2 = new int[4];

    public final void triggerNextPiece() {

        if (messages.isEmpty()) {
            return;
        }
        for (int i1 = 0; i1 < messages.size(); i1++) {
            Tile a1;
            if (!(a1 = (Tile) messages.elementAt(i1)).moving && a1.enabled) {
                a1.enabled = false;
                a1.moving = true;
                activeBombs[a1.level]--;
                a1.size = 6;
                this.playSound(2, '\u0007');
                return;
            }
        }
    }

    private final void markBombRays() {


        if (messages.isEmpty()) {
            return;
        }

        for (int i1 = 0; i1 < messages.size(); i1++) {
            Tile a1;
            int i2 = (a1 = (Tile) messages.elementAt(i1)).column / 18;
            int i3 = a1.row / 18;
            if (a1.moving) {
                this.tileMap[i3 * 13 + i2] = 32;
            } else {
                int[] is = new int[]{0, 1, 2, 1};
                this.tileMap[i3 * 13 + i2] = 128 + is[(a1.size & 15) >> 2];
            }
        }

        // Spread each exploding piece's blast in the four directions until something stops it
        for (int i1 = messages.size() - 1; i1 >= 0; i1--) {
            Tile a1;
            if ((a1 = (Tile) messages.elementAt(i1)).moving) {
                int b1 = a1.index;
                int i2 = a1.column / 18;
                int i3 = a1.row / 18;
                int i4 = 1;
                while (i4 <= b1 && !markCell(i2, i3 - i4, i4 == b1 ? 1 : 2)) {
                    i4++;
                }

                i4 = 1;
                while (i4 <= b1 && !markCell(i2, i3 + i4, i4 == b1 ? 3 : 2)) {
                    i4++;
                }

                i4 = 1;
                while (i4 <= b1 && !markCell(i2 - i4, i3, i4 == b1 ? 4 : 5)) {
                    i4++;
                }

                for (i4 = 1; i4 <= b1 && !markCell(i2 + i4, i3, i4 == b1 ? 6 : 5); i4++) {
                }
            }
        }


    }

    // Returns true when the blast stops at this cell
    private final boolean markCell(int i1, int i2, int i3) {
        int i4 = i2 * 13 + i1;
        if ((this.tileMap[i4] & 128) != 0) {
            this.releasePieceAt(i1, i2);
            return true;
        } else if ((this.tileMap[i4] & 64) != 0) {
            if ((this.tileMap[i4] & 32) == 0) {
                int[] is = this.boardCells;
                int[] is1 = this.tileMap;
                is1[i4] = 111;
                is[i4] = 111;
            }
            return true;
        } else if (this.tileMap[i4] < 128) {
            this.tileMap[i4] = 32 + i3;
        } else if (this.tileMap[i4] == 512) {
            return true;
        } else if ((this.tileMap[i4] & 256) != 0) {
            if (this.tileMap[i4] == 256) {
                int[] is = this.boardCells;
                int[] is1 = this.tileMap;
                is1[i4] = 263;
                is[i4] = 263;
            }
            return true;
        } else {
            return false;
        }
        return false;
    }

    private final void releasePieceAt(int i1, int i2) {
        int i3 = i1 * 18 + 9;
        int i4 = i2 * 18 + 9;
        for (int i5 = 0; i5 < messages.size(); i5++) {
            Tile a1;
            if ((a1 = (Tile) messages.elementAt(i5)).column == i3 && a1.row == i4) {
                a1.enabled = false;
                a1.size = 1;
                return;
            }
        }
    }

    private final void updateShadowMap() {
        for (int i1 = 0; i1 < messages.size(); i1++) {
            Tile a1;
            int i2 = (a1 = (Tile) messages.elementAt(i1)).column / 18;
            int i3 = a1.row / 18;
            if ((this.cellFlags[i3 * 13 + i2] & 32) == 0) {
                this.cellFlags[i3 * 13 + i2] = 128;
            }
        }

        // Mark every cell that a piece's blast would reach
        for (int i1 = messages.size() - 1; i1 >= 0; i1--) {
            Tile a1;
            int b1 = (a1 = (Tile) messages.elementAt(i1)).index;
            int i2 = a1.column / 18;
            int i3 = a1.row / 18;
            int i4 = 1;
            while (i4 <= b1 && !markCellSimple(i2, i3 - i4)) {
                i4++;
            }

            i4 = 1;
            while (i4 <= b1 && !markCellSimple(i2, i3 + i4)) {
                i4++;
            }

            i4 = 1;
            while (i4 <= b1 && !markCellSimple(i2 - i4, i3)) {
                i4++;
            }

            for (i4 = 1; i4 <= b1 && !markCellSimple(i2 + i4, i3); i4++) {
            }
        }

    }

    private final boolean markCellSimple(int i1, int i2) {
        int i3 = i2 * 13 + i1;
        if (this.cellFlags[i3] < 128) {
            if (this.cellFlags[i3] != 32) {
                this.cellFlags[i3] = 1024;
            }
        } else if (this.cellFlags[i3] == 512) {
            return true;
        } else if ((this.cellFlags[i3] & 256) != 0) {
            return true;
        } else {
            return false;
        }

        return false;
    }

    private final void flagPieceAt(int i1, int i2, int f1) {
        for (int i3 = 0; i3 < messages.size(); i3++) {
            Tile a1;
            if ((a1 = (Tile) messages.elementAt(i3)).column == i1 && a1.row == i2) {
                a1.dead = true;
                a1.target = f1;
            }
        }

    }

    public final void resetLevel() throws Exception {
        this.difficulty = this.bonusIndex % 6;
        System.arraycopy(this.tileFlags, 0, this.boardCells, 0, 143);
        int i1 = 0;
        int i2 = 0;
        // Scatter 45 breakable blocks over empty inner cells
        while (i1 < 45) {
            int i3 = this.randomBelow(11) + 1;
            int i4 = this.randomBelow(9) + 1;
            if (this.boardCells[i4 * 13 + i3] == 0) {
                this.boardCells[i4 * 13 + i3] = 256;
                ++i1;
            }
        }

        for (int i3 = 0; i3 < 143; ++i3) {
            if (this.boardCells[i3] == 256) {
                this.tileMap[i2++] = i3;
            }
        }

        int i3 = this.tileMap[this.randomBelow(i2 - 1)];
        this.cursorX = i3 % 13;
        this.cursorY = i3 / 13;
        int i4;
        if (this.aiMode == 0) {
            while ((i4 = this.tileMap[this.randomBelow(i2 - 1)]) == this.cursorY * 13 + this.cursorX) {
            }
            this.bombCol[0] = i4 % 13;
            this.bombRow[0] = i4 / 13;
            this.bombTimer[0] = this.hitTypes[this.bonusIndex];
        }

        for (i4 = 0; i4 < 5; i4++) {
            this.actorStates[i4] = 0;
        }

        i2 = 0;
        for (int i5 = 0; i5 < 143; ++i5) {
            if (this.boardCells[i5] == 0) {
                this.tileMap[i2++] = i5;
            }
        }

        // Place enemies on free cells outside the top-left corner
        for (int i5 = 0; i5 < this.enemyCounts[this.bonusIndex]; ++i5) {
            int i6;
            do {
                i6 = this.tileMap[this.randomBelow(i2 - 1)];
            } while (i6 % 13 < 5 && i6 / 13 < 5);

            this.actorX[i5] = this.spriteTargetX[i5] = i6 % 13 * 18;
            this.actorY[i5] = this.animStart[i5] = i6 / 13 * 18;
            this.actorStates[i5] = this.enemySpeeds[this.bonusIndex] + 1;
            this.actorDirs[i5] = 0;
            this.actorTimers[i5] = 0;
            this.actorPhases[i5] = 0;
        }

        this.playerX[0] = this.playerY[0] = 18;
        this.direction[0] = 2;
        this.playerAlive2[0] = true;
        this.playerAlive2[3] = this.playerAlive2[2] = this.playerAlive2[1] = false;
        this.animFrame2[0] = 0;
        this.activeBombs[0] = 0;
        this.aiMode2[0] = 0;
        this.energy = 4200;
        this.blinkCounter = 0;
        this.frameCounter2 = 0;
        System.arraycopy(this.boardCells, 0, this.tileMap, 0, 143);
        this.loadBackground(this.difficulty);
    }

    public final void drawBoard2() {
        for (int i1 = 0; i1 < 5; i1++) {
            if (this.actorStates[i1] != 0) {
                if (this.actorStates[i1] == 9) {
                    this.drawIndexedImage(this.graphics, this.images, 142 + this.actorTimers[i1] / 2, this.actorX[i1] - 18 + drawOffsetX,
                            this.actorY[i1] - 18 + drawOffsetY);
                } else {
                    this.drawIndexedImage(this.graphics, this.images,
                            124 + (this.actorStates[i1] - 1) * 2
                                    + (this.actorStates[i1] == 8 ? this.frameCounter2 >> 2 & 3 : this.frameCounter2 >> 2 & 1),
                            this.actorX[i1] - 18 + drawOffsetX, this.actorY[i1] - 18 + drawOffsetY);
                }
            }
        }

        if (this.gameState == 28) {
            this.drawIndexedImage(this.graphics, this.images, 10 + (this.animFrame >> 2 & 1), this.playerX[0] - 18 + drawOffsetX,
                    this.playerY[0] - 18 + drawOffsetY - 9);
        } else if ((this.blinkCounter & 1) == 0) {
            if (this.direction[0] == 3) {
                int[] is = new int[]{0, 1, 0, 2};
                // Direction 3 reuses the direction 1 frames, drawn mirrored
                mirrorSprite = 1;
                this.drawIndexedImage(this.graphics, this.images, 4 + is[this.animFrame2[0]], this.playerX[0] - 18 + drawOffsetX,
                        this.playerY[0] - 18 + drawOffsetY - 9);
                mirrorSprite = 0;
            } else {
                int[] is = new int[]{0, 1, 0, 2};
                this.drawIndexedImage(this.graphics, this.images, 1 + this.direction[0] * 3 + is[this.animFrame2[0]], this.playerX[0] - 18 + drawOffsetX,
                        this.playerY[0] - 18 + drawOffsetY - 9);
            }
        }

        if (this.shouldDrawHud()) {
            if (canvasHeight > 200) {
                int i1;
                if ((i1 = (canvasWidth - 116) / 2) < 2) {
                    i1 = 2;
                }


                if (canvasHeight > 168) {
                    int i2 = 0;
                    int i3 = this.baseY - 36;
                    int i4 = 0;
                    int i5 = this.getImageWidth(this.iconImages, 8) + 27;
                    int i6 = Math.max(this.getImageWidth(this.iconImages, 6), this.getImageWidth(this.iconImages, 7)) + 4 + 10 + 2;
                    int i7 = 0;
                    if (introShown) {
                        if (bgImage == null || bgImage.getHeight() != 80) {
                            bgImage = null;
                            System.gc();
                            bgImage = Image.createImage(canvasWidth, 80);
                        }

                        offscreenGraphics = bgImage.getGraphics();
                        offscreenGraphics.setFont(this.font);
                        offscreenGraphics.setColor(0, 106, 96);
                        offscreenGraphics.fillRect(0, 0, canvasWidth, 46 + this.baseY - i3);
                        int i8 = 0;
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 6, 8, 4);
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 8, screenWidth - 2 - i5 - 4, 4);
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 7, 8, 31);
                        this.drawImageAligned(offscreenGraphics, this.images, 86,
                                screenWidth - 2
                                        - 9
                                        - this.getImageWidth(this.images, 86)
                                        - 4,
                                31);
                        int i9 = screenWidth - 2;
                        i9 -= 31;

                        this.drawImageAligned(offscreenGraphics, this.images, 101, i9, 59);
                        int i10 = i9 - i1;
                        i10 -= 31;

                        this.drawImageAligned(offscreenGraphics, this.images, 100, i10, 59);
                        int i11 = i10 - i1;
                        if ((this.powerFlags[0] & 16) != 0) {
                            this.drawIndexedImage(offscreenGraphics, this.images, 107, i11, 59);
                        }

                        introShown = false;
                    }

                    this.graphics.drawImage(bgImage, 0, (i3 - 4) * 240 / 240, 20);
                    this.drawNumber(this.graphics, 18 + i6, 0 + i3, this.bonusIndex + 1, 2);
                    this.drawNumber(this.graphics, screenWidth - 2, 0 + i3, this.energy / 14, 3);
                    i3 += 6;
                    this.drawNumber(this.graphics, 63 + i6, 21 + i3, this.bonusScore, 7);
                    this.drawNumber(this.graphics, screenWidth - 2, 21 + i3, this.bombsOwned, 1);
                    i3 += 7;
                    int i8 = screenWidth - 2;


                    this.drawNumber(this.graphics, i8, 42 + i3, this.maxBombs[0], 1);
                    int i9 = i8 - (31 + i1);


                    this.drawNumber(this.graphics, i9, 42 + i3, this.blastRange[0], 1);
                    int i10 = i9 - (31 - 3 * i1);
                    if ((this.powerFlags[0] & 4) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 104, i10, 42 + i3);
                    }

                    int i11 = i10 - i1;
                    if ((this.powerFlags[0] & 2) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 105, i11, 42 + i3);
                    }

                    int i12 = i11 - i1;
                    if ((this.powerFlags[0] & 1) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 102, i12, 42 + i3);
                    }
                } else if (canvasHeight > 140) {
                    int i2 = -3 + (canvasWidth - 132) / 2 * 240 / 240;
                    int i3 = this.baseY - 8;
                    int i4 = 0;
                    int i5 = this.getImageWidth(this.iconImages, 8) + 27;
                    int i6 = Math.max(this.getImageWidth(this.iconImages, 6), this.getImageWidth(this.iconImages, 7)) + 4 + 10 + i2;
                    int i7 = 0;
                    // The HUD alternates between two pages every 40 frames
                    if (introShown || frameCounter % 80 == 40 || frameCounter % 80 == 0) {
                        if (bgImage == null || bgImage.getHeight() != 30) {
                            bgImage = null;
                            System.gc();
                            bgImage = Image.createImage(canvasWidth, 30);
                        }

                        offscreenGraphics = bgImage.getGraphics();
                        offscreenGraphics.setFont(this.font);
                        offscreenGraphics.setColor(0, 106, 96);
                        offscreenGraphics.fillRect(0, 0, canvasWidth, 46 + this.baseY - i3);
                        int i8 = 0;
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 6, 6 + i2, 4);
                        this.drawIndexedImage(offscreenGraphics, this.iconImages, 8, screenWidth - 2 - i5 - 4, 4);
                        if (frameCounter % 80 < 40) {
                            this.drawIndexedImage(offscreenGraphics, this.iconImages, 7, 6 + i2, 31);
                            this.drawImageAligned(offscreenGraphics, this.images, 86,
                                    screenWidth - 2
                                            - 9
                                            - this.getImageWidth(this.images, 86)
                                            - 4,
                                    31);
                        } else {
                            int i9 = screenWidth - 2;
                            i9 -= 31;

                            this.drawImageAligned(offscreenGraphics, this.images, 101, i9, 31);
                            int i10 = i9 - i1;
                            i10 -= 31;

                            this.drawImageAligned(offscreenGraphics, this.images, 100, i10, 31);
                            int i11 = i10 - i1;
                            if ((this.powerFlags[0] & 16) != 0) {
                                this.drawImageAligned(offscreenGraphics, this.images, 107, i11, 31);
                            }
                        }

                        introShown = false;
                    }

                    this.graphics.drawImage(bgImage, 0, (i3 - 4) * 240 / 240, 20);
                    this.drawNumber(this.graphics, 18 + i6, 0 + i3, this.bonusIndex + 1, 2);
                    this.drawNumber(this.graphics, screenWidth - 2, 0 + i3, this.energy / 14, 3);
                    i3 += 6;
                    if (frameCounter % 80 < 40) {
                        this.drawNumber(this.graphics, 63 + i6, 21 + i3, this.bonusScore, 7);
                        this.drawNumber(this.graphics, screenWidth - 2, 21 + i3, this.bombsOwned, 1);
                    } else {
                        int i8 = screenWidth - 2;


                        this.drawNumber(this.graphics, i8, 21 + i3, this.maxBombs[0], 1);
                        int i9 = i8 - (31 + i1);


                        this.drawNumber(this.graphics, i9, 21 + i3, this.blastRange[0], 1);
                        int i10 = i9 - (31 - 3 * i1);
                        if ((this.powerFlags[0] & 4) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 104, i10, 21 + i3);
                        }

                        int i11 = i10 - i1;
                        if ((this.powerFlags[0] & 2) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 105, i11, 21 + i3);
                        }

                        int i12 = i11 - i1;
                        if ((this.powerFlags[0] & 1) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 102, i12, 21 + i3);
                        }
                    }
                } else if (canvasHeight > 140) {
                    int i2 = -2 + (canvasWidth - 132) / 2 * 240 / 240;
                    int i3 = this.baseY - 8;
                    this.drawIndexedImage(this.graphics, this.iconImages, 8, 6 + i2, 0 + i3);
                    this.drawNumber(this.graphics, 6 + this.getImageWidth(this.iconImages, 8) + 4 + 27 + i2 + 2, 0 + i3, this.energy / 14, 3);
                    this.drawIndexedImage(this.graphics, this.iconImages, 7, 76 + i2 + 2 * i1, 0 + i3);
                    this.drawNumber(this.graphics, 199 + i2 + 2 + 2 * i1, 0 + i3, this.bonusScore, 7);
                    this.drawImageAligned(this.graphics, this.images, 86, 204 + i2 + 4 * i1, 0 + i3);
                    this.drawNumber(this.graphics, 234 + i2 + 2 + 4 * i1, 0 + i3, this.bombsOwned, 1);
                    i3 += 7;
                    this.drawIndexedImage(this.graphics, this.iconImages, 6, 6 + i2, 21 + i3);
                    this.drawNumber(this.graphics, 78 + i2, 21 + i3, this.bonusIndex + 1, 2);
                    if ((this.powerFlags[0] & 1) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 102, 96 + i2, 21 + i3);
                    }

                    if ((this.powerFlags[0] & 4) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 104, 114 + i2 + 1 * i1, 21 + i3);
                    }

                    if ((this.powerFlags[0] & 8) != 0) {
                        this.drawImageAligned(this.graphics, this.images, 108, 132 + i2 + 2 * i1, 21 + i3);
                    }

                    this.drawImageAligned(this.graphics, this.images, 100, 171 + i2 + 3 * i1, 21 + i3);
                    this.drawNumber(this.graphics, 201 + i2 + 2 + 3 * i1, 21 + i3, this.blastRange[0], 1);
                    this.drawImageAligned(this.graphics, this.images, 101, 204 + i2 + 4 * i1, 21 + i3);
                    this.drawNumber(this.graphics, 234 + i2 + 2 + 4 * i1, 21 + i3, this.maxBombs[0], 1);
                } else {
                    int i2 = -2 + (canvasWidth - 132) / 2 * 240 / 240;
                    int i3 = (screenHeight - 242) / 2;
                    if (frameCounter % 80 < 40) {
                        this.drawIndexedImage(this.graphics, this.iconImages, 8, 8 + i2, 0 + i3);
                        this.drawNumber(this.graphics, 6 + this.getImageWidth(this.iconImages, 8) + 4 + 27 + i2 + 2, 0 + i3, this.energy / 14, 3);
                        this.drawIndexedImage(this.graphics, this.iconImages, 7, 76 + i2 + 2 * i1, 0 + i3);
                        this.drawNumber(this.graphics, 199 + i2 + 2 + 2 * i1, 0 + i3, this.bonusScore, 7);
                        this.drawImageAligned(this.graphics, this.images, 86, 204 + i2 + 4 * i1, 0 + i3);
                        this.drawNumber(this.graphics, 234 + i2 + 2 + 4 * i1, 0 + i3, this.bombsOwned, 1);
                    } else {
                        this.drawIndexedImage(this.graphics, this.iconImages, 6, 7 + i2, 0 + i3);
                        this.drawNumber(this.graphics, 78 + i2, 0 + i3, this.bonusIndex + 1, 2);
                        if ((this.powerFlags[0] & 1) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 102, 96 + i2, 0 + i3);
                        }

                        if ((this.powerFlags[0] & 4) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 104, 114 + i2 + 1 * i1, 0 + i3);
                        }

                        if ((this.powerFlags[0] & 8) != 0) {
                            this.drawImageAligned(this.graphics, this.images, 108, 132 + i2 + 2 * i1, 0 + i3);
                        }

                        this.drawImageAligned(this.graphics, this.images, 100, 171 + i2 + 3 * i1, 0 + i3);
                        this.drawNumber(this.graphics, 201 + i2 + 2 + 3 * i1, 0 + i3, this.blastRange[0], 1);
                        this.drawImageAligned(this.graphics, this.images, 101, 204 + i2 + 4 * i1, 0 + i3);
                        this.drawNumber(this.graphics, 234 + i2 + 2 + 4 * i1, 0 + i3, this.maxBombs[0], 1);
                    }
                }

                return;
            }
            int i1 = 0 + this.baseY;
            this.drawIndexedImage(this.graphics, this.iconImages, 8, 6 + centerX, i1);
            this.drawNumber(this.graphics, 6 + this.getImageWidth(this.iconImages, 8) + 4 + 27 + centerX, i1, this.energy / 14, 3);
            this.drawIndexedImage(this.graphics, this.iconImages, 7, 78 + centerX, i1);
            this.drawNumber(this.graphics, 195 + centerX, i1, this.bonusScore, 7);
            this.drawImageAligned(this.graphics, this.images, 86, 204 + centerX, i1);
            this.drawNumber(this.graphics, 234 + centerX, i1, this.bombsOwned, 1);
            i1 += 21;
            this.drawIndexedImage(this.graphics, this.iconImages, 6, 6 + centerX, i1);
            this.drawNumber(this.graphics, 76 + centerX, i1, this.bonusIndex + 1, 2);
            if ((this.powerFlags[0] & 1) != 0) {
                this.drawImageAligned(this.graphics, this.images, 102, 96 + centerX, i1);
            }

            if ((this.powerFlags[0] & 4) != 0) {
                this.drawImageAligned(this.graphics, this.images, 104, 114 + centerX, i1);
            }

            if ((this.powerFlags[0] & 8) != 0) {
                this.drawImageAligned(this.graphics, this.images, 108, 132 + centerX, i1);
            }

            this.drawImageAligned(this.graphics, this.images, 100, 171 + centerX, i1);
            this.drawNumber(this.graphics, 201 + centerX, i1, this.blastRange[0], 1);
            this.drawImageAligned(this.graphics, this.images, 101, 204 + centerX, i1);
            this.drawNumber(this.graphics, 234 + centerX, i1, this.maxBombs[0], 1);
            this.drawBorders(this.graphics);
        }
    }
}
