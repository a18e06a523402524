/*
 * Plays story mode on one phone in name order, each test resuming where the one before left off,
 * mostly in play (state 21). Tests set lives, timeLeft, score or stage directly to force a
 * time-out, a game over or the ending, then check the screens reached. Records are checked as
 * well: 6 against the saved stage, 8 against lives and 1 against the high score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import phone.Phone;

/** One phone, story mode: new game, play, stage clear with save, death, pause, continue, game over, ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() {
        c = Game.start();
    }

    @Test
    public void a_newGameShowsStageThenPlays() throws Exception {
        Game.choose(0, 32);
        Game.go(Phone.FIRE, 20);
        Game.waitState(21, 6000);
        assertEquals(2, c.lives);
        assertEquals(0, Game.record(6));
        // Counts non-empty actor slots among the first five; they must match the stage's enemy
        // count.
        int enemies = 0;
        for (int i = 0; i < 5; i++) {
            if (c.actorType[i] != 0) {
                enemies++;
            }
        }
        assertEquals(c.levelEnemyCount[0], enemies);
    }

    @Test
    public void b_moveDropBombAndClearStageSaves() throws Exception {
        int x = c.playerX[0];
        Phone.hold(Phone.RIGHT, 300);
        assertTrue(c.playerX[0] > x);
        Phone.press(Phone.FIRE);
        assertEquals(1, c.bombs.size());
        // The key sequence must clear the stage (23), reach the next stage screen (20) and save
        // stage 1 and the lives.
        Game.keys("#**#2");
        Game.waitState(23, 3000);
        Game.waitState(20, 15000);
        assertEquals(1, c.stage);
        assertEquals(1, Game.record(6));
        assertEquals(c.lives, Game.record(8));
        Game.waitState(21, 6000);
    }

    @Test
    public void c_timeOutCostsALife() {
        int lives = c.lives;
        // Zero time must cost one life via state 28 and the stage screen.
        c.timeLeft = 0;
        Game.waitState(28, 3000);
        Game.waitState(20, 10000);
        assertEquals(lives - 1, c.lives);
        Game.waitState(21, 6000);
    }

    @Test
    public void d_pauseOnSoftKeyAndOnHideNotify() {
        Game.go(Phone.SOFT_RIGHT, 22);
        Game.go(Phone.FIRE, 21);
        // Hiding and showing the screen must pause just as the soft key does.
        Phone.hideAndShow();
        Game.waitState(22, 3000);
        Game.go(Phone.FIRE, 21);
    }

    @Test
    public void e_quitThenContinueSavedGame() throws Exception {
        Game.go(Phone.SOFT_RIGHT, 22);
        Game.choose(3, 3);
        // Changed only in memory: Continue must restore the saved stage 1 and lives from record 8.
        // Frame 1 is the row MenuTest sees skipped when there is no save.
        c.stage = 7;
        Game.choose(0, 32);
        Phone.press(Phone.DOWN);
        assertEquals(1, c.animFrame);
        Game.go(Phone.FIRE, 20);
        assertEquals(1, c.stage);
        assertEquals(Game.record(8), c.lives);
        Game.waitState(21, 6000);
    }

    @Test
    public void f_cheatOneTogglesInvincibility() {
        boolean before = c.invincible;
        Game.keys("#**#1");
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return c.invincible != before;
            }
        }, 2000));
        // The sequence must toggle invincible and leave cheatEntered1 false afterwards.
        assertFalse(GameCanvas.cheatEntered1);
    }

    @Test
    public void g_gameOverThenContinue() throws Exception {
        // With no lives left, a time-out must lead through 28 to 30 and reset record 6. FIRE then
        // starts over with 2 lives and a score of 0.
        c.lives = 0;
        c.timeLeft = 0;
        Game.waitState(28, 3000);
        Game.waitState(30, 10000);
        assertEquals(0, Game.record(6));
        Game.go(Phone.FIRE, 20);
        assertEquals(2, c.lives);
        assertEquals(0, c.score);
        Game.waitState(21, 6000);
    }

    @Test
    public void h_lastStageLeadsToEndingAndHighScore() throws Exception {
        c.timeLeft = 700;
        // Score set above the high score so the ending must store it. The score read at 755 is the
        // one record 1 and highScore must hold after FIRE.
        c.score = c.highScore + 10;
        Game.keys("#**#3");
        Game.waitState(24, 15000);
        assertEquals(30, c.stage);
        int score = c.score;
        assertTrue(score > c.highScore);
        Game.go(Phone.FIRE, 3);
        assertEquals(score, Game.record(1));
        assertEquals(score, c.highScore);
    }
}
