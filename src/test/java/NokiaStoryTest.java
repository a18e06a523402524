/*
 * Plays story mode from a new game to the ending on one running game. Each test starts where the
 * previous one stopped, hence the name order. startGame confirms the first language in the picker
 * and waits for the title (state 3). Typed cheat codes make enemies harmless and skip ahead, so
 * the run does not depend on enemy moves. After each step the canvas fields and saved records are
 * checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

/** Story mode: one start, jobs in order, from a new game to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NokiaStoryTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = NokiaGame.start();
        NokiaGame.waitState(2);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(3);
    }

    @Test
    public void a_newGameShowsLevelOneThenPlays() {
        NokiaGame.press(Phone.FIRE);
        // State 20 is the level intro. A new game starts at level 0 with two lives and record 6 at
        // 0, then goes into play (21) with more than 4000 time left.
        NokiaGame.waitState(20);
        assertEquals(0, canvas.storyLevel);
        assertEquals(2, canvas.lives);
        assertEquals(0, NokiaGame.record(6));
        NokiaGame.waitState(21);
        assertTrue(canvas.timeLeft > 4000);
        // #00#1: enemies no longer kill, so the rest of the run is not left to chance
        NokiaGame.type("#00#1");
        // The pause lets the game loop read the typed code.
        Phone.sleep(300);
        assertTrue(GameCanvas.enemiesHarmless);
    }

    @Test
    public void b_playerMoves() {
        int x = canvas.posX[0], y = canvas.posY[0];
        // Two directions are tried in case one is blocked by a wall.
        Phone.hold(Phone.RIGHT, 400);
        Phone.hold(Phone.DOWN, 400);
        assertTrue(canvas.posX[0] != x || canvas.posY[0] != y);
    }

    @Test
    public void c_ownBombKillsAndCostsALife() {
        // A bomb at the player's feet; going through state 28 and back to 21 shows that it killed
        // its owner, cost a life and was removed.
        NokiaGame.press(Phone.FIRE);
        assertEquals(1, canvas.bombList.size());
        assertEquals(1, canvas.bombsPlaced[0]);
        NokiaGame.waitState(28);
        NokiaGame.waitState(21);
        assertEquals(1, canvas.lives);
        assertEquals(0, canvas.bombList.size());
    }

    @Test
    public void cc_exitShowsWhenItsBrickIsGoneAndTimeOutCostsALife() {
        // The exit's cell starts hidden under a brick (256); clearing the brick by hand must make
        // the game show the exit tile 2 within 5 s.
        int exit = canvas.exitRow * 13 + canvas.exitCol;
        assertEquals(256, canvas.boardTiles[exit]);
        canvas.boardTiles[exit] = 0;
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return canvas.boardTiles[exit] == 2;
            }
        }, 5000));
        int lives = canvas.lives;
        // A timer of 1 runs out at once; the loss passes through the same death state, costs a
        // life and refills the timer.
        canvas.timeLeft = 1;
        NokiaGame.waitState(28);
        NokiaGame.waitState(21);
        assertEquals(lives - 1, canvas.lives);
        assertTrue(canvas.timeLeft > 4000);
    }

    @Test
    public void d_pauseOnSoftKeyAndOnInterruption() {
        NokiaGame.press(Phone.SOFT_RIGHT);
        NokiaGame.waitState(22);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(21);
        // Hiding the screen must pause the game just as SOFT_RIGHT does, and FIRE resumes it.
        Phone.hideAndShow();
        NokiaGame.waitState(22);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(21);
    }

    @Test
    public void e_levelClearedIsSaved() {
        // #00#2 clears the level. The game shows state 23, then level 1's intro, with the level,
        // lives and blastRange saved in records 6, 8 and 4.
        NokiaGame.type("#00#2");
        NokiaGame.waitState(23);
        NokiaGame.waitState(20);
        assertEquals(1, canvas.storyLevel);
        assertTrue(canvas.score > 0);
        assertEquals(1, NokiaGame.record(6));
        assertEquals(canvas.lives, NokiaGame.record(8));
        assertEquals(canvas.blastRange[0], NokiaGame.record(4));
        NokiaGame.waitState(21);
    }

    @Test
    public void f_quitSavesHighScoreAndTheSavedGameContinues() {
        int score = canvas.score;
        NokiaGame.press(Phone.SOFT_RIGHT);
        NokiaGame.waitState(22);
        // DOWN and FIRE in the pause menu quit to the title and store the score as the high score
        // in record 1. On the title, FIRE opens state 32, and there DOWN and FIRE continue the
        // saved game at level 1 with the saved lives.
        NokiaGame.press(Phone.DOWN, Phone.FIRE);
        NokiaGame.waitState(3);
        assertEquals(score, canvas.highScore);
        assertEquals(score, NokiaGame.record(1));
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(32);
        NokiaGame.press(Phone.DOWN, Phone.FIRE);
        NokiaGame.waitState(20);
        assertEquals(1, canvas.storyLevel);
        assertEquals(NokiaGame.record(8), canvas.lives);
        NokiaGame.waitState(21);
    }

    @Test
    public void g_gameOverThenContinue() {
        // With lives at 0 the bomb FIRE drops kills the player for good. That gives game over (30)
        // and resets record 6, and FIRE continues at the same level with two lives and no score.
        canvas.lives = 0;
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(30);
        assertEquals(0, NokiaGame.record(6));
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(20);
        assertEquals(2, canvas.lives);
        assertEquals(0, canvas.score);
        assertEquals(1, canvas.storyLevel);
        NokiaGame.waitState(21);
    }

    @Test
    public void h_endingAfterLevelThirty() {
        // #00#3 jumps to the ending (24) after level 30; a score above the high score must reach
        // record 1 on returning to the title.
        NokiaGame.type("#00#3");
        NokiaGame.waitState(24);
        assertEquals(30, canvas.storyLevel);
        canvas.score = canvas.highScore + 100;
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(3);
        assertEquals(canvas.score, NokiaGame.record(1));
    }
}
