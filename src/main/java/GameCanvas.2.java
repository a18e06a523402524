import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Grid cells are 18 pixels wide, and the map is stored as rows of 13, so index = row * 13 +
 * column. The 143-cell arrays hold 11 rows.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, CommandListener {

    static int gameMode = 0;
    static boolean enabled;
    static int[] clipRect;
    static int[] lookup;
	static boolean drawingBusy = false;
    /**
     * Evaluated once, when the class initialises and gameMode is still 0. Later changes to
     * gameMode do not affect this or compactMode.
     */
    static final boolean debugMode = gameMode == 15;
    static boolean soundEnabled = true;
    static int selectedIndex = -1;
    static final boolean compactMode = gameMode == 16;
    static boolean vibraEnabled = true;
    static Image drawingBusy_0;
	/**
	 * Depends on compactMode, so this field must stay declared after it.
	 */
	static int lineOffset = !compactMode ? 12 : 0;
    static int actionCount;
    static int elapsed;
    static int frame = 0;
    static int screenWidth;
    static int screenHeight;
    static int canvasHeight;
    static int boardLeft;
    static int clipLimit;
    static int mapOffsetX;
    static int mapOffsetY;
    public Graphics canvasGraphics;
    public Image[] spriteSheet;
    public Image[] backgroundImages;
    public int heldKeys;
    public Vector actors;
    public int totalItems;
    public int gameState;
    public int returnState;
    public int blinkPhase;
    public int itemPicked;
    public int[] itemX;
    public int[] itemY;
    public int[] itemStates;
    public int[] lastBombX;
    public int[] lastBombY;
    public int bonusCount;
    final int[] tileFrameMap;
    public int[] map;
    public int[] mapOld;
    public int[] bombFrame;
    public int[] bombdist;
    public int[] maxclock;
    public int[] bombclock;
    public int[] playerX;
    public int[] playerY;
    public int[] orientation;
    public int[] orientFrame;
    public boolean[] playerFlags;
    public int[] speed;
    public int[] disease;
    public int[] diseaseTimer;
    public int[] maxspeed;

    public final void restart() {
        resetKeys();
        setScreen(returnState);
    }

    /**
     * Called at the start of running the application.
     */
    public final void startGame() {
        pauseFor(400);
        loadImages(backgroundImages, "/e.bin", false);
        setScreen(99);
    }

    public final void drawNumber(Graphics g, int x, int y, int n, int p) {
        drawCounter(g, x, y, n, p);
    }

    // Draws the p lowest digits of n right-aligned, ending at x.
    public final void drawCounter(Graphics g, int x, int y, int n, int p) {
        for(int i = 0; i < p; ++i) {
            x -= 10;
            drawSpriteScaled(g, spriteSheet, 76 + n % 10, x, y );
            n /= 10;
        }
    }

    /**
     * Draws only rows 1 to 9 and columns 1 to 11, skipping the border ring. Cell (i, j) is drawn
     * at ((j - 1) * 18, (i - 1) * 18) from the map offset.
     */
    public final void paintBoard() {

		if ( hasExtendedHud() ) {
			canvasGraphics.setColor(0,106,96);
			canvasGraphics.fillRect(0,0, screenWidth, canvasHeight);
		}

        drawSpriteScaled(canvasGraphics, backgroundImages, 0, 3 + boardLeft, 42 + clipLimit);

        for (int i = 1; i < 10; ++i) {
            int i2 = i * 13;

            for (int j = 1; j < 12; ++j) {
                int c;

                // Uses the mapOld snapshot, so the board shows the state copied at the start of
                // movePlayer.
                if ((c = mapOld[i2 + j]) == 256)
                {
                	drawSpriteScaled(canvasGraphics, backgroundImages, 1, (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                } else if ((c & 0x80) != 0)
                {
                	// live bombs
                	for ( int b = 0; b < actors.size(); b++) {
                		// One sprite is drawn per actor in the list. The later frame is used when
                		// an active actor sits on this cell, so an empty list draws nothing here.
                		Actor bomb = ((Actor) actors.elementAt(b));
                		if ( bomb.active && (bomb.x/18) == j && (bomb.y/18) == i ) {
		                	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 65 + (c - 128), (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                		} else {
		                	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 62 + (c - 128), (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                		}
                	}
                } else if (c == 2) {
		                	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 111, (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                } else if ((c & 0x40) != 0)
                {
                    if ((c & 0x20) == 0)
                    {
                    	// An item cell whose low nibble is 0 draws no sprite.
                    	if ( (c&0xf) != 0 ) {
                        	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 99 + (c&0xf)-1, (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                    	}
                    } else {
		            	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 112 + ((c&0xf) >> 2), (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                    }
                } else if ((c & 0x20) != 0)
                {
                	drawSpriteScaled(canvasGraphics, spriteSheet, 1 + 68 + (c & 7), (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                } else if (c > 256 && c < 512) {
                    drawSpriteScaled(canvasGraphics, backgroundImages, 1 + tileFrameMap[c & 7], (j - 1) * 18 + mapOffsetX, (i - 1) * 18 + mapOffsetY);
                }
            }
        }
    }

	public final void drawScaledRect(int i, int j, int k, int l) {
		// Halves every value with integer division, for example 101 becomes 50.
		int abs0 = (i * 120) / 240;
		int abs1 = (j * 120) / 240;
		int width = (k * 120) / 240;
		int height = (l * 120) / 240;
    	fillGradientRect(canvasGraphics, abs0, abs1, width, height, 140, 140, 200, 0, 0, 255, height);
    	canvasGraphics.setColor(255,255,255);
    	canvasGraphics.drawRect(abs0, abs1, width, height);
    	canvasGraphics.drawRect(abs0+1, abs1+1, width-2, height-2);
	}

    /**
     * Fills a rectangle with a vertical gradient made of i2 bands,
     * from colour (r1, g1, b1) to colour (r2, g2, b2).
     */
	public final void fillGradientRect(Graphics g, int i, int j, int k, int l, int r1, int g1, int b1, int r2, int g2, int b2, int i2) {
        int y_step = l / i2;
        int y_extra = l - (y_step * i2);

        for (int i3 = 0; i3 < i2; i3++) {
            int r = r1 + (((r2 - r1) * i3) / i2);
            int green = g1 + (((g2 - g1) * i3) / i2);
            int b = b1 + (((b2 - b1) * i3) / i2);

            if (r < 0) {
                r = 0;
            }
            if (green < 0) {
                green = 0;
            }
            if (b < 0) {
                b = 0;
            }
			g.setColor(r, green, b);
            if ( i3 == 0 ) {
                g.fillRect(i, j + (i3 * y_step), k, y_step + y_extra);
            } else {
                g.fillRect(i, j + (i3 * y_step) + y_extra, k, y_step);
            }
        }
	}

    public final void setClipRect(int x, int y, int width, int height) {
        // The array is created on first use, and later calls overwrite it in place.
        if (clipRect == null) {
            clipRect = new int[4];
        }
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = width;
        clipRect[3] = height;
    }

    /**
     * Runs one tick. It counts down timed cells, moves the given player, and then checks pickups
     * and blasts for all four players. The player arrays must hold at least 4 entries.
     */
    public final void movePlayer( int player, int keys ) throws Exception {

	    /////////////////////////////////////////////////
	    // Count down the timed cells

	    for ( int i = 0; i < 143; i++ ) {
	    	// A cell with bit 0x100 counts its low nibble down once per call and becomes 0 at
	    	// zero. For example, 259 goes to 258, then 257, then 0. A plain 256 never changes.
	    	if ( (map[i]&0x100) != 0 ) {
	    		int c = map[i]&0xf;
	    		if ( c != 0 ) {
			    	c--;
			    	if ( c == 0 ) {
			    		map[i] = 0;
			    	} else {
			    		map[i] = 256 + c;
			    	}
	    		}
	    	}
	    }

        // Reads heldKeys, not the keys argument.
        if ( playerFlags[player] && ( gameState == 21 || gameState == 14 ) && 
            ( (heldKeys & 0x400) != 0 || (heldKeys & 0x800) != 0 || (heldKeys & 0x200000) != 0 )) {
	    	triggerFlagged();
	    }

	    updateMovers();

	    /////////////////////////////////////////////////
	    // Work on a copy of the current map

	    System.arraycopy( map, 0, mapOld, 0, 143 );

	    spreadBlasts();

	    /////////////////////////////////////////////////
	    // Forget the last placed bomb once the player has left its tile

	    if ( (( playerX[player] + 9 ) / 18) != ( lastBombX[player] / 18) ||
	    	 (( playerY[player] + 9 ) / 18) != ( lastBombY[player] / 18) ) {
	    	lastBombX[player] = lastBombY[player] = -1;
	    }

	    /////////////////////////////////////////////////

	    if ( playerFlags[player] && ( gameState == 21 || gameState == 14 ) ) {
		    // left
		    if ( (keys & 0x10 ) != 0 || (keys & 0x10000 ) != 0 ) {
				orientation[player] = 1;

				// increment frame number
				orientFrame[player]++;
				// Keeps the walk frame in the range 0 to 3.
				orientFrame[player] &= 3;

				// Adding 9 gives the centre. The -10 step looks just past the left edge, and the
				// -4 and +4 offsets sample the two corners that will enter the next cell.
				int upleftc    = mapOld[(( playerY[player] + 9 - 4) / 18) * 13 +
									  (( playerX[player] + 9 - 10 ) / 18)];
				int downleftc  = mapOld[(( playerY[player] + 9 + 4) / 18) * 13 +
									  (( playerX[player] + 9 - 10 ) / 18)];
				boolean upleft   = false;
				boolean downleft = false;

				// Bit 8 applies only when the player is not standing on their own last bomb cell.
				boolean skull = ( (bombFrame[player]&8) != 0 ) && 
								( (lastBombX[player]/18) != (playerX[player]/18) || (lastBombY[player]/18) != (playerY[player]/18) );

				if ( skull ) {
					// Start a mover at the cell ahead of the player
					if ( upleftc < 256 ) upleft = true; if ( downleftc < 256 ) downleft = true;
					setMoverDirection(( ( playerX[player] + 9 - 10 ) / 18) * 18 + 9, 
									  ( (playerY[player] + 9 ) / 18 ) * 18 + 9, orientation[player]);
				}

				if ( (bombFrame[player]&2) != 0 ) {
					if ( upleftc < 256 ) upleft = true; if ( downleftc < 256 ) downleft = true;
				}

				if ( (bombFrame[player]&4) != 0 ) {
					if ( upleftc < 512 && (upleftc&0x80) == 0 ) upleft = true; 
					if ( downleftc < 512 && (downleftc&0x80) == 0 ) downleft =true; 
				}

				// Cells below 128 are always passable. Bit 2 also lets cells below 256 pass, and
				// bit 4 lets non-bomb cells below 512 pass.
				if ( upleftc < 128 ) upleft = true; if ( downleftc < 128 ) downleft = true;

                // While the player is between cells and the next step still lands in their own
                // last bomb cell, both corners count as clear, so a player can walk off a bomb
                // they just placed.
                if ((playerX[player] % 18) != 0 &&
                        ((playerX[player]-speed[player]+9) / 18) == (lastBombX[player] / 18) &&
                        (playerY[player]+9) / 18 == lastBombY[player] / 18) {
                    upleft = downleft = true;
                }

				// With both corners clear the player moves and snaps to the nearest row. With one
				// clear the player slides toward it. For example, Y = 25 and speed 3 snap to 18 if
				// only the upper corner is clear, or to 36 if only the lower one is.
				if ( (upleft?1:0) + (downleft?1:0) == 2 ) {
			    	playerX[player] -= speed[player];
					playerY[player] = ((playerY[player]+9)/18)*18;
				} else if ( upleft && downleft == false ) {
			    	playerX[player] -= speed[player];
					playerY[player] = ((playerY[player]+9-speed[player])/18)*18;
				} else if ( upleft == false && downleft ) {
			    	playerX[player] -= speed[player];
					playerY[player] = ((playerY[player]+9+speed[player])/18)*18;
				}

				// After moving, the cell now entered is checked. A value of 512 always pushes the
				// player back to a whole cell. A value of 256 does so unless bit 4 is set, and a
				// bomb cell does so unless bit 2 is set.
				int c = mapOld[(( playerY[player] + 9 ) / 18) * 13 + ( playerX[player] / 18 )];
				if ( c == 512 ) {
					playerX[player] = ((playerX[player]+9)/18)*18;
				} else if ( c == 256 ) {
					if ( (bombFrame[player]&4) == 0 ) playerX[player] = ((playerX[player]+9)/18)*18;
				} else if ( (c&0x80) != 0 ) {
					if ( (bombFrame[player]&2) == 0 ) playerX[player] = ((playerX[player]+9)/18)*18;
				}
		    }

		    // right
		    if ( (keys & 0x40) != 0 || (keys & 0x40000) != 0 ) {
				orientation[player] = 3;

				// increment frame number
				orientFrame[player]++;
				orientFrame[player] &= 3;

				int uprightc   = mapOld[(( playerY[player] + 9 - 4) / 18) * 13 +
									  (( playerX[player] + 9 + 10 ) / 18)];
				int downrightc = mapOld[(( playerY[player] + 9 + 4) / 18) * 13 +
									  (( playerX[player] + 9 + 10 ) / 18)];
				boolean upright   = false;
				boolean downright = false;

				boolean skull = ( (bombFrame[player]&8) != 0 ) && 
								  ( (lastBombX[player]/18) != (playerX[player]/18) || (lastBombY[player]/18) != (playerY[player]/18) );

				if ( skull ) {
					// Start a mover at the cell ahead of the player
					if ( uprightc < 256 ) upright = true; if ( downrightc < 256 ) downright = true;
					setMoverDirection(( ( playerX[player] + 9 + 10 ) / 18) * 18 + 9, 
									  ( (playerY[player] + 9 ) / 18 ) * 18 + 9, orientation[player]);
				}

				if ( (bombFrame[player]&2) != 0 ) {
					if ( uprightc < 256 ) upright = true; if ( downrightc < 256 ) downright = true;
				}

				if ( (bombFrame[player]&4) != 0 ) {
					if ( uprightc < 512 && (uprightc&0x80) == 0 ) upright = true; 
					if ( downrightc < 512 && (downrightc&0x80) == 0 ) downright =true; 
				}

				if ( uprightc < 128 ) upright = true; if ( downrightc < 128 ) downright = true;

                if ((playerX[player] % 18) != 0 &&
                        ((playerX[player]+speed[player]+9) / 18) == (lastBombX[player] / 18) &&
                        (playerY[player]+9) / 18 == lastBombY[player] / 18) {
                    upright = downright = true;
                }

				if ( (upright?1:0) + (downright?1:0) == 2 ) {
			    	playerX[player] += speed[player];
					playerY[player] = ((playerY[player]+9)/18)*18;
				} else if ( upright && downright == false ) {
			    	playerX[player] += speed[player];
					playerY[player] = ((playerY[player]+9-speed[player])/18)*18;
				} else if ( upright == false && downright ) {
			    	playerX[player] += speed[player];
					playerY[player] = ((playerY[player]+9+speed[player])/18)*18;
				}

				// Adding 18 looks at the cell the right edge overlaps. Snapping uses floor here,
				// because moving right must round back left.
				int c = mapOld[(( playerY[player] + 9 ) / 18) * 13 + (( playerX[player] + 18 ) / 18)];
				if ( c == 512 ) {
					playerX[player] = (playerX[player] / 18)*18;
				} else if ( c == 256 ) {
					if ( (bombFrame[player]&4) == 0 ) playerX[player] = (playerX[player] / 18)*18;
				} else if ( (c&0x80) != 0 ) {
					if ( (bombFrame[player]&2) == 0 ) playerX[player] = (playerX[player] / 18)*18;
				}
		    }

		    // up
		    if ( (keys & 4) != 0 || (keys & 0x20000) != 0 ) {
				orientation[player] = 0;

				// increment frame number
				orientFrame[player]++;
				orientFrame[player] &= 3;

				int upleftc    = mapOld[(( playerY[player] + 9 - 10) / 18) * 13 +
									  (( playerX[player] + 9 - 4) / 18)];
				int uprightc   = mapOld[(( playerY[player] + 9 - 10) / 18) * 13 +
									  (( playerX[player] + 9 + 4) / 18)];
				boolean upleft   = false;
				boolean upright  = false;

				boolean skull = ( (bombFrame[player]&8) != 0 ) && ( (lastBombX[player]/18) != (playerX[player]/18) || (lastBombY[player]/18) != (playerY[player]/18) );

				if ( skull ) {
					// Start a mover at the cell ahead of the player
					if ( upleftc < 256 ) upleft = true; if ( uprightc < 256 ) upright = true;
					setMoverDirection(((playerX[player] + 9) / 18) * 18 + 9, 
									  ((playerY[player] + 9 - 10) / 18 ) * 18 + 9, orientation[player]);
				}

				if ( (bombFrame[player]&2) != 0 ) {
					if ( upleftc < 256 ) upleft = true; if ( uprightc < 256 ) upright = true;
				}

				if ( (bombFrame[player]&4) != 0 ) {
					if ( upleftc < 512 && (upleftc&0x80) == 0 ) upleft = true; 
					if ( uprightc < 512 && (uprightc&0x80) == 0 ) upright = true; 
				}

				if ( upleftc < 128 ) upleft = true; if ( uprightc < 128 ) upright = true;

                if ((playerY[player] % 18) != 0 &&
                        ((playerX[player]+9) / 18) == (lastBombX[player] / 18) &&
                        (playerY[player]-speed[player]+9) / 18 == lastBombY[player] / 18) {
                    upleft = upright = true;
                }

				if ( (upleft?1:0) + (upright?1:0) == 2 ) {
			    	playerX[player] = ((playerX[player]+9)/18)*18;
					playerY[player] -= speed[player];
				} else if ( upleft && upright == false ) {
			    	playerX[player] = ((playerX[player]+9-speed[player])/18)*18;
					playerY[player] -= speed[player];
				} else if ( upleft == false && upright ) {
			    	playerX[player] = ((playerX[player]+9+speed[player])/18)*18;
					playerY[player] -= speed[player];
				}

				int c = mapOld[( playerY[player] / 18) * 13 + (( playerX[player] + 9 ) / 18)];
				if ( c == 512 ) {
					playerY[player] = ((playerY[player]+9)/18)*18;
				} else if ( c == 256 ) {
					if ( (bombFrame[player]&4) == 0 ) playerY[player] = ((playerY[player]+9)/18)*18;
				} else if ( (c&0x80) != 0 ) {
					if ( (bombFrame[player]&2) == 0 ) playerY[player] = ((playerY[player]+9)/18)*18;
				}
		    }

		    // down
		    if ( (keys & 0x100) != 0 || (keys & 0x80000) != 0 ) {
				orientation[player] = 2;

				// increment frame number
				orientFrame[player]++;
				orientFrame[player] &= 3;

				int downleftc  = mapOld[(( playerY[player] + 9 + 10) / 18) * 13 +
									  (( playerX[player] + 9 - 4) / 18)];
				int downrightc = mapOld[(( playerY[player] + 9 + 10) / 18) * 13 +
									  (( playerX[player] + 9 + 4) / 18)];
				boolean downleft   = false;
				boolean downright  = false;

				boolean skull = ( (bombFrame[player]&8) != 0 ) && ( (lastBombX[player]/18) != (playerX[player]/18) || (lastBombY[player]/18) != (playerY[player]/18) );

				if ( skull ) {
					// Start a mover at the cell ahead of the player
					if ( downleftc < 256 ) downleft = true; if ( downrightc < 256 ) downright =true;
					setMoverDirection(( ( playerX[player] + 9 ) / 18 ) * 18 + 9, 
									  ( (playerY[player] + 9 + 10) / 18 ) * 18 + 9, orientation[player]);
				}

				if ( (bombFrame[player]&2) != 0 ) {
					if ( downleftc < 256 ) downleft = true; if ( downrightc < 256 ) downright =true;
				}

				if ( (bombFrame[player]&4) != 0 ) {
					if ( downleftc < 512 && (downleftc&0x80) == 0 ) downleft = true; 
					if ( downrightc < 512 && (downrightc&0x80) == 0 ) downright =true; 
				}

				if ( downleftc < 128 ) downleft = true; if ( downrightc < 128 ) downright =true;

                if ((playerY[player] % 18) != 0 &&
                        ((playerX[player]+9) / 18) == (lastBombX[player] / 18) &&
                        (playerY[player]+speed[player]+9) / 18 == lastBombY[player] / 18) {
                    downleft = downright = true;
                }

				if ( (downleft?1:0) + (downright?1:0) == 2 ) {
			    	playerX[player] = ((playerX[player]+9)/18)*18;
					playerY[player] += speed[player];
				} else if ( downleft && downright == false ) {
			    	playerX[player] = ((playerX[player]+9-speed[player])/18)*18;
					playerY[player] += speed[player];
				} else if ( downleft == false && downright ) {
			    	playerX[player] = ((playerX[player]+9+speed[player])/18)*18;
					playerY[player] += speed[player];
				}

				// Adding 18 looks at the cell the bottom edge overlaps, so the snap rounds down.
				int c = mapOld[((playerY[player]+18) / 18) * 13 + ((playerX[player]+9) / 18)];
				if ( c == 512 ) {
					playerY[player] = (playerY[player] / 18)*18;
				} else if ( c == 256 ) {
					if ( (bombFrame[player]&4) == 0 ) playerY[player] = (playerY[player] / 18)*18;
				} else if ( (c&0x80) != 0 ) {
					if ( (bombFrame[player]&2) == 0 ) playerY[player] = (playerY[player] / 18)*18;
				}
		    }

		    // place a bomb
		    if ( ( disease[player] != 2 ) && ( ( disease[player] == 3 ) || (heldKeys & 0x20) != 0 || (heldKeys & 0x100000) != 0 ) && bombclock[player] < maxclock[player] ) {
				lastBombX[player] = playerX[player] + 9;
				lastBombY[player] = playerY[player] + 9;
				// A bomb is placed only on a cell below 128. Its stored position is then moved to
				// the cell centre, column * 18 + 9.
				if ( mapOld[(lastBombY[player] / 18)*13 + (lastBombX[player] / 18)] < 128 ) {
					lastBombX[player] = (lastBombX[player] / 18)*18 + 9;
					lastBombY[player] = (lastBombY[player] / 18)*18 + 9;

	                Actor ab1 = new Actor(lastBombX[player], lastBombY[player], (disease[player]==1)?1:bombdist[player], (bombFrame[player]&1) == 1, player);
					// With bit 0x10, the new bomb starts active with timer 8 only when this player
					// owns no other active actor.
					if ( (bombFrame[player]&0x10) != 0 ) {
						if ( actors.isEmpty() ) {
							ab1.active = true;
							ab1.timer = 8;
						} else {
							boolean sk = false;
							for ( int i = 0; i < actors.size(); ++i ) {
								Actor a = (Actor) actors.elementAt(i);
								if ( a.active ) {
									if ( a.owner == player ) {
										sk = true;
									}
								}
							}

							if ( !sk ) {
								ab1.active = true;
								ab1.timer = 8;
							}
						}
					}

					actors.addElement(ab1);
					++bombclock[player];

					// Placing onto a cell with bit 0x20 detonates it at once.
					if ( (mapOld[ (lastBombY[player] / 18)*13 + (lastBombX[player] / 18) ] & 0x20) != 0 ) {
						detonateAt( lastBombX[player] / 18, lastBombY[player] / 18 );
					}
	            }
		    }
		}

		// Pickups and blast hits are checked for every live player on each call, not only the one
		// that moved.
		for (int i = 0; i < 4; i++) {
		    if (!playerFlags[i]) {
		        continue;
		    }

		    int px = (playerX[i] + 9)/18;
		    int py = (playerY[i] + 9)/18;
		    int c = mapOld[px + py*13];

	        // An item is a cell with 0x40 set and 0x20 clear. Its low nibble picks the effect.
	        if ( (c & 0x40) != 0 && (c & 0x20) == 0 ) {
		        switch ( c & 0xf )
		        {
		            case 1:
		                // Upgrades are capped: bombdist at 8, maxclock at 9 and speed at 10.
		                if ( bombdist[i] < 8 ) {
		                	bombdist[i]++;
			            }
		                break;

		            case 2:
		            	if ( maxclock[i] < 9 ) {
		            	maxclock[i]++;
			            }
		                break;

		            case 3:
		                bombFrame[i] |= 0x01;
		                break;

		            case 4:
		                bonusCount++;
		                break;

		            case 5:
		                bombFrame[i] |= 0x04;
		                break;

		            case 6:
		                bombFrame[i] |= 0x02;
		                break;

		            case 7:
		                bombdist[i] = 8;
		                break;

		            case 8:
		                bombFrame[i] |= 0x10;
		                break;

		            case 9:
		                bombFrame[i] |= 0x08;
		                break;

		            case 10:
		                blinkPhase = 150;
		                break;

		            case 11:
		                if ( speed[i] < 10 ) {
		                	speed[i]++;
			            }
		                break;

		            case 12:
		                diseaseTimer[i] = 300;
		                disease[i] = random(5) + 1;
		                // The current speed is kept in maxspeed before diseases 4 and 5 override
		                // it.
		                maxspeed[i] = speed[i];
		                if ( disease[i] == 4 ) {
		                	speed[i] = 18;
		                }
		                if ( disease[i] == 5 ) {
		                	speed[i] = 3;
		                }
		                break;

		            default:
		                break;
		        }

		        for ( int j = 0; j < totalItems; j++ ) {
		        	if ( itemX[j] == px && itemY[j] == py ) {
		        		itemStates[j] = 0;
		        	}
			    }

			    // remove the picked up item from the map
	    		map[py * 13 + px] = 0;
	    		mapOld[py * 13 + px] = 0;
	            itemPicked = 1;
	            sendCommand(2,5);
		    } else if ( (c & 0x20) != 0 ) {
				// A blast cell removes the player in state 14. In state 21 it changes the screen
				// only while blinkPhase is 0.
				if ( gameState == 14 ) {
	                playerFlags[i] = false;
				} else if ( gameState == 21 && blinkPhase == 0 ) {
					setScreen(28);
				}
			}
		}
	}

}
