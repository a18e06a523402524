package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

/**
 * This canvas holds one game's board, actors, players and items; the static fields are shared by
 * every instance.
 */
public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {

    static int screenIndex = 0;
    static int previousScreen;
    static int menuIndex;
    static int[] playerSlots;      // -1 marks a player slot that is not in the game
    static boolean initialized = false;
    static final boolean fullVersion;
    static int viewWidth;
    static int viewHeight;
    static int frameTime;
    static boolean gameOver;

    public Vector messages = new Vector<>();
    public int activeBombCount;
    public int energy;
    public int score;
    public int shieldTimer;        // the player is only hit by an actor while this is 0

    public int[]  bombCol        = new int[16]; // item positions (column)
    public int[]  bombRow        = new int[16]; // item positions (row)
    public int[]  bombTimer      = new int[16]; // item type per slot (0 = none)

    public int stageIndex;
    public int difficulty;

    public int[]  actorX         = new int[5];  // actor positions (pixels)
    public int[]  actorY         = new int[5];  // actor positions (pixels)
    public int[]  actorPowerUp   = new int[5];  // actor kind (0 = none, 9 = caught in an explosion)
    public int[]  actorDirection = new int[5];  // actor movement direction (0=up, 1=right, 2=down, 3=left)
    public int[]  actorMoveCounter = new int[5];
    public int[]  actorTurnCounter = new int[5];

    public int animationCounter;

    public int[]  boardPowerups  = new int[13 * 11]; // board at the start of the level, 256 = breakable tile
    /**
     * During startLevel this array also holds a list of breakable-tile indices for a while.
     */
    public int[]  tileMap        = new int[13 * 11]; // live board

    public int[]  ghostTypes     = new int[3];  // character type of the opponents
    public int[]  maxSpreadRange = new int[4];
    public int[]  maxBombs       = new int[4];
    public int[]  activePowerUps = new int[4];
    public int[]  playerX        = new int[4];  // player positions (pixels within board)
    public int[]  playerY        = new int[4];  // player positions (pixels within board)
    public int[]  direction      = new int[4];  // player facing direction
    public int[]  animFrame      = new int[4];
    public boolean[] playerAlive = new boolean[4];
    public int[]  playerMoveSpeed = new int[4]; // player movement speed
    public int[]  aiType         = new int[4];
    public int[]  moveStep       = new int[4];

    public final void moveActors() throws Exception { // moves the actors under computer control

            // Seven slots cover the worst case in kind 4, where each free direction other than the
            // current one is entered twice: 1 + 2 + 2 + 2 = 7.
            int[] availableDirections = new int[7];
            // With the y step negated, direction 0 moves up a row, 1 right, 2 down and 3 left. XOR
            // 2 reverses a direction, and XOR 1 and XOR 3 give the two directions at right angles;
            // for example up (0) gives right (1) and left (3).
            int[] dx = {0, 1, 0, -1};
            int[] dy = {1, 0, -1, 0};
            // These are the frames between steps, indexed by kind minus 1: kind 1 waits 9 and kind
            // 7 only 3. Kind 9 is handled separately and never reaches a lookup.
            int[] _move = {9, 8, 7, 6, 8, 4, 3, 5};

            for (int i = 0; i < 5; i++) {                           //for each actor

                if (actorPowerUp[i] != 0) {
                    if (actorPowerUp[i]==9) { // caught in an explosion, removed when the counter runs out

                        actorMoveCounter[i]--;            // decrease move timer

                        if (actorMoveCounter[i]==0) {
                            actorPowerUp[i]=0;
                        }
                    }
                    else {
                        actorMoveCounter[i]--;              // decrease move timer

                        if (actorMoveCounter[i]<0) {
                            // Steps are 6 pixels and tiles are 18, so an actor lands on a tile
                            // every third step. Positions must stay multiples of 6, or this test
                            // never holds and the actor never checks walls.
                            if ((actorX[i]/18)*18 == actorX[i] && (actorY[i]/18)*18 == actorY[i]) {  // if the actor stands exactly on a tile
                                switch (actorPowerUp[i]) {
                                    case 1:
                                    case 3: {
                                        // keep going straight, turn around at walls
                                        int xTile = dx[actorDirection[i]] + actorX[i]/18;
                                        int yTile = -1 * dy[actorDirection[i]] + actorY[i]/18;

                                        // && binds tighter than ||, so a breakable tile (256) only
                                        // counts as free for kinds 4, 6 and 7. Kinds 1 and 3 treat
                                        // it as a wall.
                                        if (tileMap[yTile*13+xTile]>=128 && (tileMap[yTile*13+xTile] != 256
                                                || actorPowerUp[i] != 4 && actorPowerUp[i] != 6 && actorPowerUp[i] != 7)) {
                                            actorTurnCounter[i]++;
                                            // Only once more than four blocked hits have been
                                            // counted does the actor try a side direction; until
                                            // then it reverses.
                                            if (actorTurnCounter[i] > 4) {
                                                // after several turn-arounds try a direction at 90 degrees
                                                int freeDirCount=0;
                                                int sideX = dx[actorDirection[i]^1] + actorX[i]/18;
                                                int sideY = -1 * dy[actorDirection[i]^1] + actorY[i]/18;
                                                if (tileMap[sideY*13+sideX]<128 || tileMap[sideY*13+sideX] == 256
                                                        && (actorPowerUp[i] == 4 || actorPowerUp[i] == 6 || actorPowerUp[i] == 7)) {
                                                    availableDirections[freeDirCount++] = actorDirection[i]^1;
                                                }
                                                int otherSideX = dx[actorDirection[i]^3] + actorX[i]/18;
                                                int otherSideY = -1 * dy[actorDirection[i]^3] + actorY[i]/18;
                                                if (tileMap[otherSideY*13+otherSideX]<128 || tileMap[otherSideY*13+otherSideX] == 256
                                                        && (actorPowerUp[i] == 4 || actorPowerUp[i] == 6 || actorPowerUp[i] == 7)) {
                                                    availableDirections[freeDirCount++] = actorDirection[i]^3;
                                                }
                                                if (freeDirCount>0) {
                                                    actorDirection[i] = availableDirections[getRandom(freeDirCount)]; // randomly pick a free direction
                                                    actorTurnCounter[i] = 0;
                                                }
                                                else {
                                                    actorDirection[i]=actorDirection[i]^2; // turn around
                                                }
                                            }
                                            else {
                                                actorDirection[i]=actorDirection[i]^2; // turn around
                                            }
                                            // Only kind 3 resets its counter here. Kind 1 leaves
                                            // it below zero, so it tries again on the very next
                                            // call.
                                            if (actorPowerUp[i] == 3) {
                                                // About one blocked hit in twenty makes kind 3 pause
                                                // for 15 frames instead of its usual 7.
                                                if (getRandom(100)<5) {
                                                    actorMoveCounter[i] = 15;
                                                    continue;
                                                }
                                                actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                            }
                                            continue;
                                        }
                                        actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                        actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                        actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                        continue;
                                    }

                                    case 2:
                                        break;

                                    case 7: {
                                        // follow the player
                                        int newDirection;
                                        // Kind 7 only turns towards the player here. When the
                                        // player is out of reach or the square is blocked, it
                                        // falls through to the kind 4 wandering.
                                        if ((newDirection=getPlayerTileDirection(i))>=0) {
                                            actorDirection[i]=newDirection;
                                            actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                            continue;
                                        }
                                    }
                                        // if the player cannot be followed, fall through

                                    case 4: {
                                        // Neighbours are read without bounds checks, so an actor
                                        // must never stand on the outer ring of the 13 by 11
                                        // board.
                                        int xTile = actorX[i]/18;
                                        int yTile = actorY[i]/18;
                                        int nextX = dx[actorDirection[i]] + xTile;
                                        int nextY = -1 * dy[actorDirection[i]] + yTile;

                                        if (tileMap[nextY*13+nextX]>=128 && (tileMap[nextY*13+nextX] != 256 || actorPowerUp[i] != 6)) {

                                            // blocked: choose a new direction randomly
                                            int freeDirCount=0;
                                            if (tileMap[(yTile-1)*13+xTile]<128) {
                                                availableDirections[freeDirCount++] = 0; // free direction up
                                                // Listing a direction twice doubles its chance, so
                                                // turning is favoured over keeping the current
                                                // direction.
                                                if (actorDirection[i] != 0) availableDirections[freeDirCount++] = 0; // a new direction counts twice
                                            }

                                            if (tileMap[yTile*13+xTile+1]<128) {
                                                availableDirections[freeDirCount++] = 1;   // free direction right
                                                if (actorDirection[i] != 1) availableDirections[freeDirCount++] = 1;
                                            }

                                            if (tileMap[(yTile+1)*13+xTile]<128) {
                                                availableDirections[freeDirCount++] = 2; // free direction down
                                                if (actorDirection[i] != 2) availableDirections[freeDirCount++] = 2;
                                            }

                                            if (tileMap[yTile*13+xTile-1]<128) {
                                                availableDirections[freeDirCount++] = 3; // free direction left
                                                if (actorDirection[i] != 3) availableDirections[freeDirCount++] = 3;
                                            }

                                            actorDirection[i] = availableDirections[getRandom(freeDirCount)]; // randomly pick a free direction
                                            // This is the same 5 percent chance of a 15 frame
                                            // pause as for kind 3.
                                            if (getRandom(100)<5) {
                                                actorMoveCounter[i] = 15;
                                                continue;
                                            }
                                            actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                            continue;
                                        }
                                        actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                        actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                        actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                        continue;
                                    }

                                    case 6: {
                                        // follow the player
                                        int newDirection;
                                        if ((newDirection=getPlayerTileDirection(i))>=0) {
                                            actorDirection[i]=newDirection;
                                            actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                            continue;
                                        }
                                    }
                                        // if the player cannot be followed, fall through

                                    case 5: {
                                        // pick a random free direction, never straight back
                                        int xTile = actorX[i]/18;
                                        int yTile = actorY[i]/18;
                                        int freeDirCount=0;

                                        // A breakable tile counts as free here, and the direction
                                        // opposite the current one is left out. An actor boxed in
                                        // on three sides stays where it is and retries on the next
                                        // call.
                                        if (actorDirection[i]!=2 && (tileMap[(yTile-1)*13+xTile]<128 || tileMap[(yTile-1)*13+xTile] == 256)) availableDirections[freeDirCount++] = 0; // up
                                        if (actorDirection[i]!=3 && (tileMap[yTile*13+xTile+1]<128 || tileMap[yTile*13+xTile+1] == 256)) availableDirections[freeDirCount++] = 1; // right
                                        if (actorDirection[i]!=0 && (tileMap[(yTile+1)*13+xTile]<128 || tileMap[(yTile+1)*13+xTile] == 256)) availableDirections[freeDirCount++] = 2; // down
                                        if (actorDirection[i]!=1 && (tileMap[yTile*13+xTile-1]<128 || tileMap[yTile*13+xTile-1] == 256)) availableDirections[freeDirCount++] = 3; // left

                                        if (freeDirCount>0) {
                                            actorDirection[i] = availableDirections[getRandom(freeDirCount)]; // randomly pick a free direction
                                            actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                            actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                            actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                        }
                                        continue;
                                    }

                                    case 8: {
                                        // try to follow the player
                                        int newDirection;
                                        // Unlike kind 7, kind 8 steps towards the player at once.
                                        // Otherwise it breaks out to the shared straight-line code
                                        // below.
                                        if ((newDirection=getPlayerTileDirection(i))>=0) {
                                            actorDirection[i]=newDirection;
                                            actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                            actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                            actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                            continue;
                                        }
                                        break;
                                    }

                                    default:
                                        continue;
                                }

                                // kinds 2 and 8: go straight, turn around or aside at walls
                                int aheadX = dx[actorDirection[i]] + actorX[i]/18;
                                int aheadY = -1 * dy[actorDirection[i]] + actorY[i]/18;

                                // Only kind 8 can pass breakable tiles; kind 2 is stopped by them.
                                if (tileMap[aheadY*13+aheadX]>=128 && (tileMap[aheadY*13+aheadX] != 256 || actorPowerUp[i] != 8)) { // if reached the wall
                                    int backDirection = actorDirection[i]^2;
                                    int backXTile = dx[backDirection] + actorX[i]/18; // check the tile at the back
                                    int backYTile = -1 * dy[backDirection] + actorY[i]/18;

                                    // Both ahead and behind are blocked, so the sides are tried.
                                    // If neither side is free, the direction stays, the counter
                                    // stays below zero and the check repeats next call.
                                    if (tileMap[backYTile*13+backXTile]>=128 && (tileMap[backYTile*13+backXTile] != 256 || actorPowerUp[i] != 8)) {

                                        // choose a new direction at 90 degrees
                                        int sideDirection = actorDirection[i]^1;
                                        int sideX = dx[sideDirection] + actorX[i]/18;
                                        int sideY = -1 * dy[sideDirection] + actorY[i]/18;
                                        int freeDirCount=0;
                                        if (tileMap[sideY*13+sideX]<128 || tileMap[sideY*13+sideX] == 256 && actorPowerUp[i] == 8) {
                                            availableDirections[freeDirCount++] = sideDirection;
                                        }

                                        int otherSideDirection = actorDirection[i]^3;
                                        int otherSideX = dx[otherSideDirection] + actorX[i]/18;
                                        int otherSideY = -1 * dy[otherSideDirection] + actorY[i]/18;
                                        if (tileMap[otherSideY*13+otherSideX]<128 || tileMap[otherSideY*13+otherSideX] == 256 && actorPowerUp[i] == 8) {
                                            availableDirections[freeDirCount++] = otherSideDirection;
                                        }

                                        if (freeDirCount>0) {
                                            actorDirection[i] = availableDirections[getRandom(freeDirCount)]; // randomly pick a free direction
                                            actorTurnCounter[i] = 0;
                                        }
                                    }
                                    else {
                                        actorDirection[i]=backDirection; // the tile at the back is free, actor makes U-turn
                                        actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                        actorTurnCounter[i] = 0;
                                    }
                                }
                                else if (actorTurnCounter[i] > 3) {
                                    // after several steps straight on try to turn aside
                                    int freeDirCount=0;
                                    int sideDirection = actorDirection[i]^1;
                                    int sideX = dx[sideDirection] + actorX[i]/18;
                                    int sideY = -1 * dy[sideDirection] + actorY[i]/18;
                                    if (tileMap[sideY*13+sideX]<128 || tileMap[sideY*13+sideX] == 256 && actorPowerUp[i] == 8) {
                                        availableDirections[freeDirCount++] = sideDirection;
                                    }

                                    int otherSideDirection = actorDirection[i]^3;
                                    int otherSideX = dx[otherSideDirection] + actorX[i]/18;
                                    int otherSideY = -1 * dy[otherSideDirection] + actorY[i]/18;
                                    if (tileMap[otherSideY*13+otherSideX]<128 || tileMap[otherSideY*13+otherSideX] == 256 && actorPowerUp[i] == 8) {
                                        availableDirections[freeDirCount++] = otherSideDirection;
                                    }

                                    if (freeDirCount>0) {
                                        actorDirection[i] = availableDirections[getRandom(freeDirCount)]; // randomly pick a free direction
                                        actorTurnCounter[i] = 0;
                                    }
                                    else {
                                        actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                        actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                        actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                        actorTurnCounter[i]++;
                                    }
                                }
                                else {
                                    actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                    actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                    actorMoveCounter[i] = _move[actorPowerUp[i]-1]; // calculate new time to move
                                    actorTurnCounter[i]++;
                                }
                            } else { // between two tiles
                                // Between tiles the actor keeps its direction without looking at
                                // walls; it only reacts once aligned.
                                actorX[i]=dx[actorDirection[i]]*6+actorX[i]; // move on
                                actorY[i]=dy[actorDirection[i]]*-6+actorY[i];
                                actorMoveCounter[i] = _move[actorPowerUp[i]-1];
                            }
                        }
                    }
                }
            }

        // This is incremented once per call, whether or not any actor moved.
        animationCounter++;

    }

    /**
     * The result is 0 to 3 in the same direction codes as moveActors, or -1.
     */
    private final int getPlayerTileDirection(int actor) { // returns the direction of the player from the position of the actor

        // Adding half a tile (9) rounds the pixel position to the nearest tile; for example x = 27
        // becomes column 2. Only player 0 is followed.
        int playerCol = (playerX[0]+9)/18;
        int playerRow = (playerY[0]+9)/18;
        int actorCol = (actorX[actor]+9)/18;
        int actorRow = (actorY[actor]+9)/18;

        // is the player in the same column as the actor (and not more than 2 squares apart)?
        if (playerCol == actorCol && Math.abs(playerRow - actorRow)<3) {
            if (playerY[0] < actorY[actor]) { // player is higher
                if (tileMap[(actorRow-1)*13 + actorCol]<128) return 0; // free square up
            }
            else if (tileMap[(actorRow+1)*13 + actorCol]<128) return 2; // player is lower, free square down
        }

        // is the player in the same row as the actor (and not more than 2 squares apart)?
        if (playerRow == actorRow && Math.abs(playerCol - actorCol)<3) {
            if (playerX[0] < actorX[actor]) { // player is more to the left
                if (tileMap[actorRow*13 + actorCol-1]<128) return 3; // free square left
            }
            else if (tileMap[actorRow*13 + actorCol+1]<128) return 1; // player is more to the right, free square right
        }

        return -1; // no way to follow the player
    }

    public final void eatPellets() throws Exception { // checks actors against the player and against explosions

        int numberToEat=0; // counts how many actors are caught in this call
        // This counts actors that were already inactive (kind 0 or 9) when checked. An actor
        // caught in this same call is not counted, so the exit can only trigger on a later call.
        int _ghosts=0; // counts how many actors are gone or being removed

        for (int i = 0; i < 5; i ++) {  // for each actor

            if (actorPowerUp[i] != 0 && actorPowerUp[i] != 9) { // if the actor is active

                // Centres closer than one tile (18 pixels) on both axes count as touching. The
                // method returns at once, so later actors are not checked in this call.
                if (shieldTimer == 0 && Math.abs(playerX[0]+9-(actorX[i]+9))<18 && Math.abs(playerY[0]+9-(actorY[i]+9))<18) { // the player touches the actor
                    if (gameOver) return;
                    switchScreen(28);
                    return;
                }

                int cell = (actorY[i]+9)/18*13 + (actorX[i]+9)/18;
                // Either bit 0x20 or a value strictly between 256 and 512 marks the actor's square
                // as hit by an explosion.
                if ((tileMap[cell] & 0x20) != 0 || tileMap[cell] > 256 && tileMap[cell] < 512) {

                    int[] actorScores = {100, 100, 100, 200, 200, 200, 300, 300, 400, 400, 500, 500, 700, 700, 900, 200, 300,
                            400, 500, 500, 600, 600, 800, 800, 1000, 1000, 1000, 1500, 1500, 2000};
                    // The shift doubles the score for each actor caught in this call: on stage 0,
                    // three actors give 100, 200 and 400. stageIndex must stay within the 30 table
                    // entries, 0 to 29.
                    score += actorScores[stageIndex] << numberToEat; // each further actor in the same call doubles the score
                    numberToEat++;

                    actorPowerUp[i] = 9; // caught in an explosion
                    // moveActors decrements this once per call and clears the kind when it reaches
                    // 0, so the caught actor lingers for 7 calls.
                    actorMoveCounter[i]=7; // number of turns until it is taken off the screen
                }
            }
            else _ghosts++;
        }

        // all actors are gone and the player stands on the exit tile
        if (_ghosts == 5 && tileMap[(playerY[0]+9)/18*13 + (playerX[0]+9)/18] == 2) {
            switchScreen(23);
        }
    }

    public final void startLevel() throws Exception { // resets all variables before a new level

        for (int i = 0; i < 13*11; i++) {
            boardPowerups[i] = 0; // first clear all map
            tileMap[i] = 0;
        }

        System.arraycopy(tileFlags, 0, boardPowerups, 0, 13*11); // start from the fixed layout

        int tilesPlaced = 0;
        // Tiles go only in columns 1 to 11 and rows 1 to 9, and only where the layout holds 0. The
        // layout must leave at least 38 such squares, or this loop never ends.
        while (tilesPlaced < 38) { // fill the map with randomly placed breakable tiles
            int tileX = getRandom(11) + 1;
            int tileY = getRandom(9) + 1;

            if (boardPowerups[tileY*13 + tileX] == 0) { // only on free squares
                boardPowerups[tileY*13 + tileX] = 256;
                tilesPlaced++;
            }
        }

        System.arraycopy(boardPowerups, 0, tileMap, 0, 13*11);

        int[][] bombTimerInitialValues = {
            {1,1,1,1,1,2,2,2,2,2,11,11,7,8,12,12},
            {1,1,1,1,2,2,2,2,11,11,11,11,12,12,12,12},
            {1,1,1,1,1,1,2,2,2,2,2,2,11,11,7,8},
            {1,1,1,1,1,1,2,2,2,2,2,2,7,8,12,12},
            {1,1,1,1,1,2,2,2,2,2,11,11,12,12,12,12},
            {1,1,1,1,1,1,1,1,2,2,2,2,11,7,8,12}
        };

        // From here until the copy before loadBackground, tileMap is scratch space. Its first
        // options entries hold board indices of breakable tiles, not tile values, so nothing may
        // read it as a board in between.
        int options = 0; // tileMap temporarily holds the indices of the breakable tiles

        for (int i = 0; i < 13*11; i++) {
            if (boardPowerups[i] == 256) {
                tileMap[ options++ ] = i;
            }
        }

        for (int i = 0; i < 16; i++) {
            bombCol[i] = 0;
            bombRow[i] = 0;
        }

        int bombsPlaced = 0;

        // A tile that already holds an item is rejected and redrawn, so the list needs enough
        // distinct breakable tiles; 38 are placed above.
        loop: while (bombsPlaced < 16) {

            // place an item under a random breakable tile, not twice on the same tile
            int number = tileMap[getRandom(options-1)];

            for (int m = 0; m < bombsPlaced; m++) {
                if (bombCol[m] == number%13 && bombRow[m] == number/13) continue loop;
            }

            // This converts a board index back to a position: index 40 gives column 1, row 3.
            bombCol[bombsPlaced] = number%13;
            bombRow[bombsPlaced] = number/13;
            // The table row is chosen by difficulty, which must be 0 to 5; slot n takes the nth
            // entry of that row.
            bombTimer[bombsPlaced] = bombTimerInitialValues[difficulty][bombsPlaced];
            bombsPlaced++;
        }

        bombsPlaced = 0;

        while (bombsPlaced < 16) {

            int m = tileMap[getRandom(options-1)];

            for (int f = 0; f <= bombsPlaced; f++) {
                if (bombCol[f] != m%13 && bombRow[f] != m/13) {
                    bombCol[bombsPlaced] = m%13;
                    bombRow[bombsPlaced] = m/13;
                    bombTimer[bombsPlaced] = bombTimerInitialValues[difficulty][bombsPlaced];
                    bombsPlaced++;
                    f = bombsPlaced;
                }
            }
        }

        // This leaves 10 to 12 items on the board.
        activeBombCount = getRandom(3) + 10;

        int itemsLeft = 16;
        // Every table entry is nonzero, so all 16 slots start filled. Picking an already cleared
        // slot just retries, and the loop always ends.
        while (itemsLeft > activeBombCount) { // clear random slots until only activeBombCount items are left
            int bombToRemove = getRandom(16);

            if (bombTimer[bombToRemove] != 0) {
                bombTimer[bombToRemove] = 0;
                itemsLeft--;
            }
        }

        // 18, 198 and 162 are tiles 1, 11 and 9 times 18 pixels, the inner corners of the board.
        playerX[0] = 18;  playerY[0] = 18; // player start positions in the four corners
        playerX[1] = 198; playerY[1] = 18;
        playerX[2] = 18;  playerY[2] = 162;
        playerX[3] = 198; playerY[3] = 162;

        direction[0] = 2;
        aiType[0] = 0;
        moveStep[0] = 0;
        animFrame[0] = 0;
        activePowerUps[0] = 0;
        maxSpreadRange[0] = 1;
        maxBombs[0] = 1;
        playerMoveSpeed[0] = 6;
        playerAlive[0] = true;

        for (int i = 1; i < 4; i++) {

            direction[i] = 2;
            aiType[i] = 0;
            moveStep[i] = 0;
            animFrame[i] = 0;
            activePowerUps[i] = 0;
            maxSpreadRange[i] = 1;
            maxBombs[i] = 1;
            playerMoveSpeed[i] = 6;

            // The stats were already set to the type 0 values above, so an unknown type keeps
            // them. Types 1 and 2 get the same stats.
            switch (ghostTypes[i-1]) { // opponent strength by character type
                case 0:
                    maxSpreadRange[i] = 1;
                    maxBombs[i] = 1;
                    playerMoveSpeed[i] = 6;
                    break;

                case 1:
                    maxSpreadRange[i] = 2;
                    maxBombs[i] = 1;
                    playerMoveSpeed[i] = 6;
                    break;

                case 2:
                    maxSpreadRange[i] = 2;
                    maxBombs[i] = 1;
                    playerMoveSpeed[i] = 6;
                    break;

                case 3:
                    maxSpreadRange[i] = 2;
                    maxBombs[i] = 2;
                    playerMoveSpeed[i] = 7;
                    break;

                case 4:
                    maxSpreadRange[i] = 2;
                    maxBombs[i] = 2;
                    playerMoveSpeed[i] = 8;
                    break;

                case 5:
                    maxSpreadRange[i] = 3;
                    maxBombs[i] = 2;
                    playerMoveSpeed[i] = 8;
                    break;

                case 6:
                    maxSpreadRange[i] = 3;
                    maxBombs[i] = 2;
                    playerMoveSpeed[i] = 9;
                    break;

                default:
                    break;
            }

            playerAlive[i] = true;

            // Slot 0 is always in play; the other slots are dropped when playerSlots marks them
            // -1.
            if (playerSlots[i] == -1) { // this slot is not taking part
                playerAlive[i] = false;
            }
        }

        energy = 4200;

        // Zero means actors can hit the player straight away.
        shieldTimer = 0;

        messages.removeAllElements();

        // This is required because the index list above overwrote the live board. It also replaces
        // the copy made right after the breakable tiles were placed.
        System.arraycopy(boardPowerups, 0, tileMap, 0, 13*11); // restore the live board
        loadBackground(difficulty);
    }

}
