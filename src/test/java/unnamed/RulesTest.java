/*
 * Tests the game rules directly on a second GameCanvas while the real game idles in its main menu.
 * @Before gives each test a fresh board: initial cell flags copied into boardCells, Random seeded
 * with 1, all four players dead with 3 bombs each, state 21. Tests then place players, bombs and
 * actors by hand and call one frame's methods such as movePlayer, eatPellets or moveActors. Cells
 * are indexed row * 13 + col over 143 cells, and a cell is 18 pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on a second canvas while the game idles in its main menu. */
public class RulesTest {
    /**
     * Examples: (3, 1) is 16, (4, 1) 17, (5, 1) 18 and (3, 3) 42.
     */
    static final int CELL_3_1 = 1 * 13 + 3, CELL_4_1 = 1 * 13 + 4, CELL_5_1 = 1 * 13 + 5, CELL_3_3 = 3 * 13 + 3;
    GameCanvas g;

    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Before
    public void board() {
        g = new GameCanvas();
        // A fixed seed makes item and disease picks repeat from run to run.
        g.random = new java.util.Random(1);
        // Only boardCells is filled; tests that need tileMap copy into it themselves.
        System.arraycopy(g.initialCellFlags, 0, g.boardCells, 0, 143);
        for (int i = 0; i < 4; i++) {
            // With no live players, nothing moves a player unless the test revives one.
            g.playerAlive2[i] = false;
            g.maxBombs[i] = 3;
        }
        g.gameState = 21;
    }

    static Tile bomb(int col, int row, int power, int fuse, int owner) {
        // The tile sits at the cell centre, so cell (3, 1) gives (63, 27). The fuse is the tile's
        // timer.
        Tile t = new Tile(col * 18 + 9, row * 18 + 9, power, false, owner);
        t.timer = fuse;
        return t;
    }

    @Test
    public void blastBurnsBrickStopsThereAndSetsOffTheNextBomb() throws Exception {
        // First bomb at (3, 1): range 2, fuse 1. Second at (3, 3): range 1, fuse 40, two rows
        // below and inside the first's reach. The brick sits at (5, 1), two cells right.
        Tile first = bomb(3, 1, 2, 1, 0), second = bomb(3, 3, 1, 40, 1);
        g.bombs.addElement(first);
        g.bombs.addElement(second);
        g.activeBombs[0] = 1;
        g.activeBombs[1] = 1;
        g.boardCells[CELL_5_1] = 256;
        // One frame: the first bomb fires, its owner's count drops to 0, (4, 1) is in flame, the
        // brick turns 263 and the second bomb's fuse is cut to 1.
        g.movePlayer(0, 0);
        assertTrue(first.exploding);
        assertEquals(0, g.activeBombs[0]);
        assertEquals(32 + 5, g.tileMap[CELL_4_1]);
        assertEquals(263, g.boardCells[CELL_5_1]);
        assertEquals(1, second.timer);
        g.movePlayer(0, 0);
        assertTrue(second.exploding);
        assertEquals(0, g.activeBombs[1]);
        // After seven more frames the brick is gone and the first bomb has left the list.
        for (int i = 0; i < 7; i++) {
            g.movePlayer(0, 0);
        }
        assertEquals(0, g.boardCells[CELL_5_1]);
        assertFalse(g.bombs.contains(first));
    }

    @Test
    public void eachItemTakesEffectAndLeavesTheBoard() throws Exception {
        for (int item = 1; item <= 12; item++) {
            // board() is called by hand because @Before runs only once per test method.
            board();
            g.playerAlive2[0] = true;
            g.playerX[0] = 3 * 18;
            g.playerY[0] = 3 * 18;
            g.blastRange[0] = 2;
            g.playerSpeed[0] = 6;
            g.lives = 2;
            // Item values are 64 + item. Starting from range 2, speed 6, two lives and 3 bombs,
            // each index of expect below checks one effect; index 0 is unused. For example, item 2
            // needs maxBombs to go from 3 to 4.
            g.boardCells[CELL_3_3] = 64 + item;
            g.movePlayer(0, 0);
            assertEquals("item " + item, 0, g.boardCells[CELL_3_3]);
            int[] expect = {0, g.blastRange[0] == 3 ? 1 : 0, g.maxBombs[0] == 4 ? 1 : 0, g.powerFlags[0] == 1 ? 1 : 0,
                    g.lives == 3 ? 1 : 0, g.powerFlags[0] == 4 ? 1 : 0, g.powerFlags[0] == 2 ? 1 : 0, g.blastRange[0] == 8 ? 1 : 0,
                    g.powerFlags[0] == 16 ? 1 : 0, g.powerFlags[0] == 8 ? 1 : 0, g.invulnerableTimer == 150 ? 1 : 0, g.playerSpeed[0] == 7 ? 1 : 0,
                    g.diseaseTimer[0] == 300 && g.disease[0] >= 1 && g.disease[0] <= 5 ? 1 : 0};
            assertEquals("item " + item, 1, expect[item]);
        }
    }

    @Test
    public void remoteBombsWaitForTheKeyAndOnlyOnePowerBombAtATime() throws Exception {
        g.playerAlive2[0] = true;
        g.playerX[0] = 3 * 18;
        g.playerY[0] = 3 * 18;
        // Flags 1 and 16 together. Key 32 is still held when the player moves to column 5, so a
        // second bomb drops there.
        g.powerFlags[0] = 1 | 16;
        g.heldKeys = 32;
        g.movePlayer(0, 0);
        Tile remote = (Tile) g.bombs.elementAt(0);
        assertTrue(remote.remote);
        assertTrue(remote.power);
        assertEquals(8, remote.range);
        g.playerX[0] = 5 * 18;
        g.movePlayer(0, 0);
        Tile plain = (Tile) g.bombs.elementAt(1);
        assertFalse(plain.power);
        g.heldKeys = 0;
        // 45 frames without key 1024 must not set off the remote bomb. One frame with it does,
        // leaving the plain bomb as the one counted.
        for (int i = 0; i < 45; i++) {
            g.movePlayer(0, 0);
        }
        assertFalse(remote.exploding);
        g.heldKeys = 1024;
        g.movePlayer(0, 0);
        assertTrue(remote.exploding);
        assertEquals(1, g.activeBombs[0]);
    }

    @Test
    public void enemiesInFlamesScoreDoubledTouchKillsUnlessInvincibleAndTheExitClearsTheStage() throws Exception {
        g.playerX[0] = 1 * 18;
        g.playerY[0] = 1 * 18;
        for (int i = 0; i < 2; i++) {
            g.actorType[i] = 1 + i;
            // Two actors of types 1 and 2 stand on flame cells (value 37) at (3, 3) and (5, 3).
            // They must score 100 + 200, and the second becomes type 9.
            g.actorX[i] = (3 + 2 * i) * 18;
            g.actorY[i] = 3 * 18;
            g.tileMap[3 * 13 + 3 + 2 * i] = 32 + 5;
        }
        g.eatPellets();
        assertEquals(100 + 200, g.score);
        assertEquals(9, g.actorType[1]);
        g.actorType[0] = 0;
        g.actorType[1] = 0;
        g.actorType[2] = 3;
        g.actorX[2] = g.playerX[0] + 10;
        g.actorY[2] = g.playerY[0];
        // invincible is static and shared with the running game, so it is reset right after the
        // one call. Touching the type-3 actor then moves the state to 28.
        GameCanvas.invincible = true;
        g.eatPellets();
        GameCanvas.invincible = false;
        assertEquals(21, g.gameState);
        g.eatPellets();
        assertEquals(28, g.gameState);
        g.actorType[2] = 0;
        // With no actors left, value 2 under the player at (1, 1) must bring state 23.
        g.tileMap[1 * 13 + 1] = 2;
        g.eatPellets();
        assertEquals(23, g.gameState);
    }

    @Test
    public void dangerMapMarksEveryBombsBlastUpToTheWalls() throws Exception {
        // buildThreatMap reads tileMap, which @Before leaves unfilled, and is private, so it is
        // called by reflection.
        System.arraycopy(g.initialCellFlags, 0, g.tileMap, 0, 143);
        g.bombs.addElement(bomb(3, 3, 2, 30, 1));
        g.bombs.addElement(bomb(9, 7, 1, 20, 2));
        Method build = GameCanvas.class.getDeclaredMethod("buildThreatMap");
        build.setAccessible(true);
        build.invoke(g);
        // Bomb (3, 3), range 2, fuse 30, marks 128 | 10 at its cell and 10 two cells out. Cell (2,
        // 2) keeps 512. Bomb (9, 7), range 1, fuse 20, marks 20 one cell right and nothing at (11,
        // 7).
        assertEquals(128 | 10, g.threatMap[CELL_3_3]);
        assertEquals(10, g.threatMap[3 * 13 + 5]);
        assertEquals(10, g.threatMap[5 * 13 + 3]);
        assertEquals(512, g.threatMap[2 * 13 + 2]);
        assertEquals(128 | 20, g.threatMap[7 * 13 + 9]);
        assertEquals(20, g.threatMap[7 * 13 + 10]);
        assertEquals(0, g.threatMap[7 * 13 + 11]);
    }

    @Test
    public void framesStartAtLeast80MsApart() throws Exception {
        int first = GameCanvas.frameCounter;
        Thread.sleep(2000);
        // frameCounter is the running game's. 2 s at 80 ms or more per frame allows at most 2000 /
        // 80 + 2 = 27 frames.
        assertTrue(GameCanvas.frameCounter - first <= 2000 / 80 + 2);
    }

    @Test
    public void itemsGoUnderDistinctBricks() throws Exception {
        // A static write, set before startLevel, that stays for later tests in the same JVM. For
        // seeds 0-4, all 16 items must lie under different cells.
        GameCanvas.playerSlots = new int[4];
        for (int seed = 0; seed < 5; seed++) {
            g.random = new java.util.Random(seed);
            g.startLevel();
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < i; j++) {
                    assertFalse(g.itemCol[i] == g.itemCol[j] && g.itemRow[i] == g.itemRow[j]);
                }
            }
        }
    }

    @Test
    public void remoteBombKeepsItsImageWhenAnotherBombFollowsInTheList() throws Exception {
        // plain is filled in the default black and ready in red. The remote bomb is followed in
        // the list by a plain one, and its cell must still show the red image.
        Image screen = Image.createImage(240, 320), plain = Image.createImage(18, 18), ready = Image.createImage(18, 18);
        plain.getGraphics().fillRect(0, 0, 18, 18);
        javax.microedition.lcdui.Graphics red = ready.getGraphics();
        red.setColor(0xff0000);
        red.fillRect(0, 0, 18, 18);
        g.graphics = screen.getGraphics();
        g.images[63] = plain;
        g.images[66] = ready;
        Tile remote = bomb(3, 3, 2, 30, 0);
        remote.power = true;
        g.bombs.addElement(remote);
        g.bombs.addElement(bomb(5, 3, 2, 30, 0));
        g.tileMap[CELL_3_3] = 128;
        g.drawBoard();
        int[] pixel = new int[1];
        // Column 3 is drawn from (3 - 1) * 18 plus the offset; adding 9 samples the cell's centre.
        screen.getRGB(pixel, 0, 1, 2 * 18 + GameCanvas.drawOffsetX + 9, 2 * 18 + GameCanvas.drawOffsetY + 9, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void boxedInComputerPlayerStaysPutFrameAfterFrame() throws Exception {
        g.playerAlive2[0] = true;
        g.playerX[1] = 3 * 18;
        g.playerY[1] = 3 * 18;
        // Player 1 is walled in on all four sides by 512 cells; after three planning passes its Y
        // must still be 54.
        g.tileMap[CELL_3_3 - 13] = g.tileMap[CELL_3_3 + 13] = g.tileMap[CELL_3_3 - 1] = g.tileMap[CELL_3_3 + 1] = 512;
        for (int i = 0; i < 3; i++) {
            g.planBombPlacement(1);
        }
        assertEquals(3 * 18, g.playerY[1]);
    }

    @Test
    public void chasingEnemiesStepTowardsThePlayer() throws Exception {
        g.playerX[0] = 3 * 18;
        g.playerY[0] = 5 * 18;
        // Types 6 and 7 start two rows above the player; one moveActors call must move each 6 px
        // down, to 60. Its counter is reset for each type.
        for (int kind = 6; kind <= 7; kind++) {
            g.actorType[0] = kind;
            g.actorMoveCounter[0] = 0;
            g.actorX[0] = 3 * 18;
            g.actorY[0] = 3 * 18;
            g.moveActors();
            assertEquals("kind " + kind, 3 * 18 + 6, g.actorY[0]);
        }
    }

    @Test
    public void recordsAreLittleEndianPaddedAndDefaulted() throws Exception {
        g.openRecords();
        // The low byte 0x84 has its top bit set, so reading it back checks that bytes are masked.
        g.saveIntRecord(20, 0x01020384);
        g.saveIntArray(21, new int[] {1, -2, 3, 4});
        g.closeRecords();
        assertEquals(0x01020384, Game.record(20));
        g.openRecords();
        int[] back = g.loadIntArray(21, 3);
        assertEquals(-2, back[1]);
        // Reading 6 ints from a record holding 4 pads the rest with 0. Record 19 was never saved
        // and reads 0 through loadInt and through Game.record.
        assertEquals(0, g.loadIntArray(21, 6)[5]);
        assertEquals(0, g.loadInt(19));
        assertEquals(1, g.loadInt(13));
        g.closeRecords();
        assertEquals(0, Game.record(19));
    }
}
