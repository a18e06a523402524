/*
 * Checks game rules on canvases built by board(), without pressing keys. The tests call
 * movePlayer, moveEnemies and checkEnemies directly, and reach private methods through reflection.
 * startGame runs the real game once and leaves it waiting in state 2 while these spare canvases
 * are driven from the test thread. Each test builds its own board and needs no other test to run
 * first. Positions are pixels, 18 per cell, on a 13 by 11 grid stored row by row in 143 ints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Tile;

/** Rules the jobs rest on, on a second canvas driven from the test thread while the game waits in its language picker. */
public class NokiaRulesTest {

    @BeforeClass
    public static void startGame() {
        NokiaGame.start();
        NokiaGame.waitState(2);
    }

    /** A story board: walls round the edge, player 0 alive in the bottom right corner. */
    static GameCanvas board() {
        // A new canvas, separate from the running game's; state 21 is the in-play state the story
        // tests wait for, and 512 marks the edge walls.
        GameCanvas c = new GameCanvas();
        c.random = new Random();
        c.gameState = 21;
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 13; x++) {
                c.boardTiles[y * 13 + x] = x == 0 || y == 0 || x == 12 || y == 10 ? 512 : 0;
            }
        }
        c.alive[0] = true;
        // Cell (11, 9) in pixels is 11 * 18 = 198 and 9 * 18 = 162, the inner corner beside the
        // right and bottom walls.
        c.posX[0] = 11 * 18;
        c.posY[0] = 9 * 18;
        // -1 so no cell counts as this player's last bomb.
        c.lastBombX[0] = c.lastBombY[0] = -1;
        c.speed[0] = 6;
        c.bombCountMax[0] = 1;
        c.blastRange[0] = 1;
        return c;
    }

    /**
     * Puts a bomb at the centre of cell (x, y), +9 being half of 18, with the given fuse, and
     * counts it as placed by its owner.
     */
    static Tile bomb(GameCanvas c, int x, int y, int range, int fuse, int owner) {
        Tile bomb = new Tile(x * 18 + 9, y * 18 + 9, range, false, owner);
        bomb.timer = fuse;
        c.bombList.addElement(bomb);
        c.bombsPlaced[owner]++;
        return bomb;
    }

    @Test
    public void blastBreaksBrickAndSetsOffBombInItsReach() throws Exception {
        GameCanvas c = board();
        // A brick (256) at cell (1, 3), two cells below the first bomb and inside its range of 2.
        c.boardTiles[3 * 13 + 1] = 256;
        Tile first = bomb(c, 1, 1, 2, 1, 1);
        Tile second = bomb(c, 3, 1, 1, 40, 2);
        Tile far = bomb(c, 6, 5, 1, 40, 3);
        // movePlayer with no keys advances the board one frame; with fuse 1 the first bomb goes
        // off in it.
        c.movePlayer(0, 0);
        assertTrue(first.exploding);
        // Exploding gives the owner its bomb slot back.
        assertEquals(0, c.bombsPlaced[1]);
        // The brick turns into 263 = 256 + 7 and, as the later check shows, burns away to 0.
        assertEquals(263, c.boardTiles[3 * 13 + 1]);
        assertEquals(32 + 5, c.baseTiles[1 * 13 + 2]);
        // The second bomb at (3, 1) lies within range 2 of (1, 1), so the next frame sets it off;
        // the one at (6, 5) is out of reach.
        c.movePlayer(0, 0);
        assertTrue("chained", second.exploding);
        assertFalse(far.exploding);
        // Eight more frames let the flames die out; only the far bomb, fuse 40, is left in the
        // list.
        for (int i = 0; i < 8; i++) {
            c.movePlayer(0, 0);
        }
        assertEquals("brick burnt away", 0, c.boardTiles[3 * 13 + 1]);
        assertEquals(1, c.bombList.size());
    }

    @Test
    public void remoteBombWaitsForTheTrigger() throws Exception {
        GameCanvas c = board();
        // Fuse 1 would fire at once, but a remote bomb still stands after three frames and goes
        // off only when key bit 0x400 is passed in.
        Tile remote = bomb(c, 1, 1, 1, 1, 0);
        remote.remote = true;
        for (int i = 0; i < 3; i++) {
            c.movePlayer(0, 0);
        }
        assertFalse(remote.exploding);
        // The trigger bit is set both in heldKeys and in the key argument.
        c.heldKeys = 0x400;
        c.movePlayer(0, 0x400);
        assertTrue(remote.exploding);
    }

    @Test
    public void powerBombHasFullRange() throws Exception {
        GameCanvas c = board();
        // Ability 0x10 with key bit 0x100000 drops a power bomb with range 8, although blastRange
        // is 1, and a fuse of 40.
        c.abilityFlags[0] = 0x10;
        c.heldKeys = 0x100000;
        c.movePlayer(0, c.heldKeys);
        Tile power = (Tile) c.bombList.elementAt(0);
        assertTrue(power.power);
        assertEquals(8, power.range);
        assertEquals(40, power.timer);
    }

    @Test
    public void kickedBombSlidesUntilBlocked() throws Exception {
        GameCanvas c = board();
        // Ability 8 allows kicking; the bomb at (10, 9) is just left of the player, and key 0x10
        // pushes it leftward (direction 1).
        c.abilityFlags[0] = 8;
        Tile kicked = bomb(c, 10, 9, 1, 40, 0);
        c.movePlayer(0, 0x10);
        assertTrue(kicked.sliding);
        assertEquals(1, kicked.direction);
        // 25 frames are enough to cross from column 10 to column 1. There it stops against the
        // wall, centred at 1 * 18 + 9 = 27, before its 40-frame fuse runs out.
        for (int i = 0; i < 25; i++) {
            c.movePlayer(0, 0);
        }
        assertFalse(kicked.sliding);
        assertFalse(kicked.exploding);
        assertEquals(1 * 18 + 9, kicked.x);
        assertEquals(9 * 18 + 9, kicked.y);
    }

    @Test
    public void itemsArePickedUp() throws Exception {
        // The player's own cell (11, 9); each item is laid under it as 64 + kind.
        int cell = 9 * 13 + 11;
        // Pairs of item kind and expected value, where got[i] picks the field that item changes.
        // Kind 1 raises blastRange from 1 to 2, kind 2 raises bombCountMax to 2, kind 4 raises
        // lives from 2 to 3, and kind 7 lifts blastRange to 8.
        int[][] expected = {{1, 2}, {2, 2}, {4, 3}, {7, 8}};
        for (int i = 0; i < expected.length; i++) {
            GameCanvas c = board();
            c.lives = 2;
            c.hiddenItemCount = 1;
            c.itemX[0] = 11;
            c.itemY[0] = 9;
            c.itemKind[0] = expected[i][0];
            c.boardTiles[cell] = 64 + expected[i][0];
            c.movePlayer(0, 0);
            int[] got = {c.blastRange[0], c.bombCountMax[0], c.lives, c.blastRange[0]};
            assertEquals("item " + expected[i][0], expected[i][1], got[i]);
            assertEquals(0, c.itemKind[0]);
            assertEquals(0, c.boardTiles[cell]);
            // itemTaken counts pickups on this fresh board, so it is 1 on every pass.
            assertEquals(1, c.itemTaken);
        }
        GameCanvas c = board();
        // Kind 12 with no hidden item listed gives one of diseases 1 to 5 for 300 ticks.
        c.boardTiles[cell] = 64 + 12;
        c.movePlayer(0, 0);
        assertTrue(c.disease[0] >= 1 && c.disease[0] <= 5);
        assertEquals(300, c.diseaseTicks[0]);
    }

    @Test
    public void dangerMapMarksEveryBomb() throws Exception {
        GameCanvas c = board();
        bomb(c, 2, 2, 1, 30, 1);
        bomb(c, 8, 6, 2, 10, 2);
        // bombs not yet on the board: each is taken in fuse order, none is left out
        System.arraycopy(c.boardTiles, 0, c.baseTiles, 0, 143);
        // buildDangerMap is private and is called through reflection.
        Method build = GameCanvas.class.getDeclaredMethod("buildDangerMap");
        build.setAccessible(true);
        build.invoke(c);
        // 0x80 marks a cell holding a bomb. (10, 6), two cells right of the range-2 bomb, and (2,
        // 3), one below the range-1 bomb, carry a value without it. (4, 4), out of both reaches,
        // stays 0.
        assertEquals(0x80 | 10, c.dangerMap[2 * 13 + 2]);
        assertEquals(0x80 | 30, c.dangerMap[6 * 13 + 8]);
        assertEquals(30, c.dangerMap[6 * 13 + 10]);
        assertEquals(10, c.dangerMap[3 * 13 + 2]);
        assertEquals(0, c.dangerMap[4 * 13 + 4]);
    }

    @Test
    public void everyItemGetsABrickOfItsOwn() throws Exception {
        // Ten fixed seeds make the layouts repeatable; each of the 16 items must lie under a brick
        // (256), and no two may share a cell.
        for (int seed = 0; seed < 10; seed++) {
            GameCanvas c = board();
            c.random = new Random(seed);
            c.initBattleRound();
            for (int i = 0; i < 16; i++) {
                assertEquals(256, c.boardTiles[c.itemY[i] * 13 + c.itemX[i]]);
                for (int j = 0; j < i; j++) {
                    assertFalse("seed " + seed, c.itemX[i] == c.itemX[j] && c.itemY[i] == c.itemY[j]);
                }
            }
        }
    }

    @Test
    public void savedBytesFillALongerArray() {
        GameCanvas c = board();
        // Saves four ints as record 10 and reads six back; the store is opened before and closed
        // after, and the two missing ints come back as 0.
        c.openStore();
        c.saveIntArray(10, new int[] {1, 2, 3, 4});
        int[] got = c.loadIntArray(10, 6);
        c.closeStore();
        assertArrayEquals(new int[] {1, 2, 3, 4, 0, 0}, got);
    }

    @Test
    public void chasingEnemiesStepTowardsThePlayer() throws Exception {
        // Types 6 and 7 chase. From (9, 9) with the player at (11, 9), one move takes each 6
        // pixels to the right, towards the player.
        for (int type = 6; type <= 7; type++) {
            GameCanvas c = board();
            System.arraycopy(c.boardTiles, 0, c.baseTiles, 0, 143);
            c.enemyType[0] = type;
            c.enemyPixelX[0] = 9 * 18;
            c.enemyPixelY[0] = 9 * 18;
            c.moveEnemies();
            assertEquals("type " + type, 9 * 18 + 6, c.enemyPixelX[0]);
        }
    }

    @Test
    public void computerPlayerInADeadEndWaits() throws Exception {
        GameCanvas c = board();
        // The AI reads its own tile copy. Player 1 sits at cell (1, 1) with walls left, above and,
        // after this line, below. It must answer -1 (wait) on both calls rather than turn back.
        c.aiTiles = c.boardTiles.clone();
        c.aiTiles[2 * 13 + 1] = 512;
        c.visited = new int[143];
        c.posX[1] = c.posY[1] = 18;
        // it came in moving left, and only the way back is open
        c.lastDir[1] = 1;
        Method choose = GameCanvas.class.getDeclaredMethod("chooseCpuDirection", int.class);
        choose.setAccessible(true);
        assertEquals(-1, choose.invoke(c, 1));
        assertEquals(-1, choose.invoke(c, 1));
    }

    @Test
    public void enemiesDieInFlamesKillOnTouchAndTheExitNeedsThemGone() throws Exception {
        GameCanvas c = board();
        c.storyLevel = 3;
        c.enemyType[0] = c.enemyType[1] = 1;
        c.enemyPixelX[0] = 5 * 18;
        c.enemyPixelY[0] = 18;
        c.enemyPixelX[1] = 7 * 18;
        c.enemyPixelY[1] = 18;
        // Both enemies stand on flame cells (32 + 5) in row 1, and the exit tile 2 lies under the
        // player at (11, 9); storyLevel 3 is the fourth level.
        c.baseTiles[13 + 5] = c.baseTiles[13 + 7] = 32 + 5;
        c.baseTiles[9 * 13 + 11] = 2;
        c.checkEnemies();
        // 200 at level 4, doubled for the second kill of the same blast
        assertEquals(200 + 400, c.score);
        assertEquals(9, c.enemyType[0]);
        assertEquals(9, c.enemyType[1]);
        // The kills alone do not end the level; the player is still in play.
        assertEquals(21, c.gameState);
        // every enemy gone or dying and the player on the exit: level cleared
        c.checkEnemies();
        assertEquals(23, c.gameState);

        c = board();
        // A type-3 enemy overlaps the player by 10 pixels. With blinkPhase 5 the touch does
        // nothing, but at 0 it kills and the state turns to 28.
        c.enemyType[2] = 3;
        c.enemyPixelX[2] = 11 * 18 + 10;
        c.enemyPixelY[2] = 9 * 18;
        c.blinkPhase = 5;
        c.checkEnemies();
        assertEquals(21, c.gameState);
        c.blinkPhase = 0;
        c.checkEnemies();
        assertEquals(28, c.gameState);
    }
}
