/*
 * Exercises the game rules directly on fresh BombermanCanvas objects, not through the keys.
 * arena() builds an empty board in state 14 from initialMap, with all four players parked at pixel
 * 180 and dead. at() revives one player on a chosen cell. Each test then calls updateActor,
 * collectItems, moveEntities or updateComputerPlayer and checks the canvas arrays. Cells are 18
 * pixels wide, and board cells are indexed row * 13 + col.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.Tile;

/** The rules under the screens, on a board of a second canvas: blasts and chains, the 12 items, the
 *  record store, and the computer players' bomb choice. */
public class Midp2RulesTest {
    @BeforeClass
    public static void phone() {
        Midp2.start();
        // The MIDlet is launched and brought to screen 2 once; the canvases built below are
        // separate instances from its own.
        Midp2.waitScreen(2, 30000);
    }

    /** An empty arena in battle play (screen 14), every player away and dead. */
    private static BombermanCanvas arena() {
        BombermanCanvas c = new BombermanCanvas(false);
        // A fixed seed makes every random choice in the rules repeat from run to run;
        // battleItemsLieUnderDistinctBricks swaps in other seeds.
        c.random = new Random(7);
        c.currentScreen = 14;
        // The board has 143 cells, 13 columns by 11 rows; tileMap starts as a copy of board.
        System.arraycopy(c.initialMap, 0, c.board, 0, 143);
        System.arraycopy(c.board, 0, c.tileMap, 0, 143);
        for (int i = 0; i < 4; i++) {
            // Pixel 180 is cell 10 at 18 pixels a cell, which keeps unused players off the cells
            // the tests use.
            c.posX[i] = c.posY[i] = 180;
            c.fireRange[i] = c.capacity[i] = 1;
            c.speed[i] = 6;
            c.lastBombX[i] = c.lastBombY[i] = -1;
        }
        // A fresh array gives every computer player type 0.
        c.cpuTypes = new int[4];
        return c;
    }

    /**
     * Sets the pixel position to the top-left corner of cell (col, row); for example, col 2 and
     * row 1 give (36, 18).
     */
    private static void at(BombermanCanvas c, int player, int col, int row) {
        c.alive[player] = true;
        c.posX[player] = col * 18;
        c.posY[player] = row * 18;
    }

    @Test
    public void blastBurnsBricksKillsAndChains() throws Exception {
        BombermanCanvas c = arena();
        // The bomb is centred on cell (3, 1): x = 3 * 18 + 9 = 63, y = 18 + 9 = 27. Its timer of 1
        // makes it go off on the next updateActor.
        Tile first = new Tile(3 * 18 + 9, 18 + 9, 2, false, 0);
        first.timer = 1;
        // The second bomb is at column 5, two cells to the right of the first in the same row.
        Tile second = new Tile(5 * 18 + 9, 18 + 9, 1, false, 1);
        c.bombs.addElement(first);
        c.bombs.addElement(second);
        // Each owner counts one active bomb, so the drop to 0 shows which bomb has gone off.
        c.activeBombs[0] = c.activeBombs[1] = 1;
        // Cell (3, 3), at index 3 * 13 + 3 = 42, lies two rows below the first bomb; the blast
        // turns its 256 into 263.
        c.board[3 * 13 + 3] = 256;
        // Player 1 stands at (2, 1), next to the first bomb in its row.
        at(c, 1, 2, 1);
        c.updateActor(0, 0);
        assertTrue(first.exploding);
        assertEquals(0, c.activeBombs[0]);
        assertEquals(263, c.board[3 * 13 + 3]);
        // The blast writes into tileMap: cell (1, 1) at index 14 gets 36, and cell (4, 1) at index
        // 17 gets 37.
        assertEquals(32 + 4, c.tileMap[13 + 1]);
        assertEquals(32 + 5, c.tileMap[13 + 4]);
        assertFalse(c.alive[1]);
        // The second bomb is not set off in the same update, but its timer reads 1 afterwards, so
        // it explodes on the next call; this is how the chain is checked.
        assertFalse(second.exploding);
        assertEquals(1, second.timer);
        c.updateActor(0, 0);
        assertTrue(second.exploding);
        assertEquals(0, c.activeBombs[1]);
    }

    @Test
    public void remoteBombWaitsForTheKeyAndPowerBombHasRange8() throws Exception {
        BombermanCanvas c = arena();
        at(c, 0, 1, 1);
        // Flag bits 1 and 0x10 are the ones that items 3 and 8 set in the item test below; here
        // the asserts show they make the dropped bomb remote and power.
        c.actorFlags[0] = 1 | 0x10;
        c.fireRange[0] = 3;
        // With bit 0x20 pressed, updateActor drops a bomb; bit 0x400, later on, sets the remote
        // bomb off.
        c.pressedKeys = 0x20;
        c.updateActor(0, 0);
        assertEquals(1, c.bombs.size());
        Tile bomb = (Tile) c.bombs.elementAt(0);
        assertTrue(bomb.remote);
        assertTrue(bomb.power);
        // The range is 8 even though fireRange[0] is only 3.
        assertEquals(8, bomb.range);
        assertEquals(0, bomb.owner);
        c.pressedKeys = 0;
        // Fifty updates without bit 0x400 must leave the remote bomb unexploded.
        for (int i = 0; i < 50; i++) {
            c.updateActor(0, 0);
        }
        assertFalse(bomb.exploding);
        c.pressedKeys = 0x400;
        c.updateActor(0, 0);
        assertTrue(bomb.exploding);
    }

    @Test
    public void eachItemHasItsEffect() throws Exception {
        for (int kind = 1; kind <= 12; kind++) {
            BombermanCanvas c = arena();
            c.currentScreen = 21;
            at(c, 0, 1, 1);
            // Each kind is stored on cell (1, 1) as 0x40 + kind, under player 0; one updateActor
            // must take it and clear the cell.
            c.board[13 + 1] = 0x40 + kind;
            c.updateActor(0, 0);
            assertEquals("item " + kind, 0, c.board[13 + 1]);
            assertEquals(1, c.bonusTaken);
            // Seven values are compared in this order: fireRange, capacity, actorFlags, lives,
            // invincibleTimer, speed, curseTimer. The arena starts at 1, 1, 0, 0, 0, 6, 0, so each
            // expected row shows the one value that moved; for example, kind 7 raises fireRange to
            // 8.
            int[] effect = {c.fireRange[0], c.capacity[0], c.actorFlags[0], c.lives, c.invincibleTimer, c.speed[0], c.curseTimer[0]};
            int[][] expected = {null, {2, 1, 0, 0, 0, 6, 0}, {1, 2, 0, 0, 0, 6, 0}, {1, 1, 1, 0, 0, 6, 0}, {1, 1, 0, 1, 0, 6, 0},
                    {1, 1, 4, 0, 0, 6, 0}, {1, 1, 2, 0, 0, 6, 0}, {8, 1, 0, 0, 0, 6, 0}, {1, 1, 0x10, 0, 0, 6, 0},
                    {1, 1, 8, 0, 0, 6, 0}, {1, 1, 0, 0, 150, 6, 0}, {1, 1, 0, 0, 0, 7, 0}};
            // Kind 12 draws a random curse, so only its timer of 300 and a curseType from 1 to 5
            // are checked.
            if (kind < 12) {
                assertEquals("item " + kind, java.util.Arrays.toString(expected[kind]), java.util.Arrays.toString(effect));
            } else {
                assertEquals(300, c.curseTimer[0]);
                assertTrue(c.curseType[0] >= 1 && c.curseType[0] <= 5);
            }
        }
    }

    @Test
    public void recordsRoundTrip() throws Exception {
        BombermanCanvas c = arena();
        c.openStore();
        c.saveIntArray(10, new int[] {7, 1, 3, 0});
        c.closeStore();
        c.openStore();
        // After reopening the store, the first three values come back in the order they were
        // saved.
        int[] types = c.readSettings(10, 3);
        c.closeStore();
        assertEquals(7, types[0]);
        assertEquals(1, types[1]);
        assertEquals(3, types[2]);
    }

    @Test
    public void computerPlayerBombsABrickOnlyWithAWayOut() throws Exception {
        BombermanCanvas c = arena();
        // With 256 only on cell (2, 1), at index 15, the computer player at (1, 1) drops one bomb
        // of its own. The second case also sets cell (1, 2), at index 27, and expects no bomb.
        at(c, 1, 1, 1);
        c.board[13 + 2] = 256;
        // tileMap is copied again after board is edited, so the two arrays match.
        System.arraycopy(c.board, 0, c.tileMap, 0, 143);
        // The private helpers buildDangerMap and countTiles run through reflection before
        // updateComputerPlayer, in this order.
        Midp2.call(c, "buildDangerMap");
        Midp2.call(c, "countTiles");
        c.updateComputerPlayer(1);
        assertEquals(1, c.bombs.size());
        assertEquals(1, ((Tile) c.bombs.elementAt(0)).owner);

        c = arena();
        at(c, 1, 1, 1);
        c.board[13 + 2] = 256;
        c.board[2 * 13 + 1] = 256;
        System.arraycopy(c.board, 0, c.tileMap, 0, 143);
        Midp2.call(c, "buildDangerMap");
        Midp2.call(c, "countTiles");
        c.updateComputerPlayer(1);
        assertEquals(0, c.bombs.size());
    }
    @Test
    public void enemiesDieInFlamesKillOnTouchAndTheExitNeedsThemGone() throws Exception {
        BombermanCanvas c = arena();
        c.currentScreen = 21;
        at(c, 0, 1, 1);
        c.enemyType[0] = 1;
        c.enemyX[0] = 5 * 18;
        c.enemyY[0] = 18;
        c.enemyType[1] = 1;
        c.enemyX[1] = 7 * 18;
        c.enemyY[1] = 18;
        // Two enemies of type 1 stand on (5, 1) and (7, 1), both cells holding 37, as a blast left
        // beside a bomb above. Player 0 stands on (1, 1), whose tileMap value is 2.
        c.tileMap[13 + 5] = c.tileMap[13 + 7] = 32 + 5;
        c.tileMap[13 + 1] = 2;
        c.collectItems();
        // The first pass scores 100 + 200 = 300 for the two enemies and turns both to type 9,
        // while the screen stays 21.
        assertEquals(100 + 200, c.currentScore);
        assertEquals(9, c.enemyType[0]);
        assertEquals(9, c.enemyType[1]);
        assertEquals(21, c.currentScreen);
        // every enemy gone or dying and the player on the exit: stage clear
        c.collectItems();
        // The second pass finds no enemy left and player 0 on the value-2 cell, and moves to
        // screen 23.
        assertEquals(23, c.currentScreen);

        c = arena();
        c.currentScreen = 21;
        at(c, 0, 1, 1);
        c.enemyType[2] = 3;
        // A type 3 enemy at x = 28 is ten pixels into the player's cell (1, 1). immuneToEnemies is
        // static, so it ends the test set back to false.
        c.enemyX[2] = 18 + 10;
        c.enemyY[2] = 18;
        BombermanCanvas.immuneToEnemies = true;
        c.collectItems();
        assertEquals(21, c.currentScreen);
        BombermanCanvas.immuneToEnemies = false;
        c.collectItems();
        // Without immunity, the touch moves the screen to 28.
        assertEquals(28, c.currentScreen);
    }

    @Test
    public void battleItemsLieUnderDistinctBricks() throws Exception {
        for (int seed = 0; seed < 5; seed++) {
            BombermanCanvas c = arena();
            c.random = new Random(seed);
            // For seeds 0 to 4, setupBattleRound places 16 hidden items. Each must sit on a cell
            // holding 256, and no two may share a cell, which is checked pairwise against the
            // earlier indices.
            c.setupBattleRound();
            for (int i = 0; i < 16; i++) {
                assertEquals(256, c.board[c.hiddenItemRow[i] * 13 + c.hiddenItemCol[i]]);
                for (int j = 0; j < i; j++) {
                    assertFalse("seed " + seed, c.hiddenItemCol[i] == c.hiddenItemCol[j] && c.hiddenItemRow[i] == c.hiddenItemRow[j]);
                }
            }
        }
    }

    @Test
    public void chasingEnemiesStepTowardsThePlayer() throws Exception {
        // types 6, 7 and 8 two cells right of the player in row 1 take a step left
        for (int type = 6; type <= 8; type++) {
            BombermanCanvas c = arena();
            c.currentScreen = 21;
            at(c, 0, 3, 1);
            c.enemyType[0] = type;
            c.enemyX[0] = 5 * 18;
            c.enemyY[0] = 18;
            // A single moveEntities call must leave direction 3 and x = 90 - 6 = 84.
            c.moveEntities();
            assertEquals("type " + type, 3, c.enemyDirection[0]);
            assertEquals("type " + type, 5 * 18 - 6, c.enemyX[0]);
        }
    }

    @Test
    public void computerPlayerWithNoWayOnKeepsItsLastDirection() throws Exception {
        // few bricks and no bombs: the random pick; heading right into a brick at (2, 1) finds nothing
        BombermanCanvas c = arena();
        // Player 0 is at (11, 9); player 1 is at (2, 1) facing direction 3, with 256 on (3, 1) at
        // index 16.
        at(c, 0, 11, 9);
        at(c, 1, 2, 1);
        c.lastDirection[1] = 3;
        c.board[13 + 3] = 256;
        System.arraycopy(c.board, 0, c.tileMap, 0, 143);
        Midp2.call(c, "countTiles");
        c.updateComputerPlayer(1);
        assertEquals(3, c.lastDirection[1]);
        // The second call has no assert; it only has to return without throwing.
        c.updateComputerPlayer(1);
    }
}
