import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import phone.Phone;

/** Story mode through the keys: new game, stage intro, play, pause, death, stage clear and save, game over,
 *  continue, and the ending; one run of the MIDlet, one test a job, in the order of their names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Midp2StoryTest {
    private static BombermanCanvas canvas;

    @BeforeClass
    public static void phone() {
        canvas = Midp2.startInMenu();
    }

    @Test
    public void s01NewGameIntroThenStageOne() throws Exception {
        // stage intro (20), then play (21) on stage 1 with 3 enemies, 45 bricks and 300 s
        Midp2.key(Phone.FIRE, new Phone.Condition() {
            public boolean holds() {
                return Midp2.screen() == 20 || Midp2.screen() == 21;
            }
        });
        Midp2.waitScreen(21, 10000);
        assertEquals(0, canvas.stage);
        assertEquals(2, canvas.lives);
        assertEquals(0, Midp2.record(6));
        assertTrue(canvas.timeLeft > 4000 && canvas.timeLeft <= 4200);
        int enemies = 0;
        for (int i = 0; i < 5; i++) {
            enemies += canvas.enemyType[i] != 0 ? 1 : 0;
        }
        assertEquals(3, enemies);
        int bricks = 0;
        for (int i = 0; i < 143; i++) {
            bricks += canvas.board[i] == 256 ? 1 : 0;
        }
        assertEquals(45, bricks);
    }

    @Test
    public void s01bFramesKeepTheTick() throws Exception {
        // the play timer counts one a frame, and a frame takes at least 80 ms
        int before = canvas.timeLeft;
        Thread.sleep(1600);
        assertTrue(before - canvas.timeLeft + " frames", before - canvas.timeLeft <= 1600 / 80 + 1);
    }

    @Test
    public void s02Move() throws Exception {
        // right from the start cell
        Midp2.key(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                return canvas.posX[0] > 18;
            }
        });
    }

    @Test
    public void s03PauseOnTheRightSoftKey() throws Exception {
        Midp2.keyTo(Phone.SOFT_RIGHT, 22);
        Midp2.keyTo(Phone.FIRE, 21);
    }

    @Test
    public void s04PauseOnHideNotify() throws Exception {
        Phone.hideAndShow();
        Midp2.waitScreen(22, 5000);
        Midp2.keyTo(Phone.FIRE, 21);
    }

    @Test
    public void s05DeathCostsALife() throws Exception {
        // a bomb at the player's feet kills him: death (28), one life less, the stage again
        Midp2.key('5', new Phone.Condition() {
            public boolean holds() {
                return canvas.bombs.size() == 1;
            }
        });
        Midp2.waitScreen(28, 15000);
        Midp2.waitScreen(20, 15000);
        assertEquals(1, canvas.lives);
        Midp2.waitScreen(21, 10000);
    }

    @Test
    public void s06CheatTogglesImmunity() throws Exception {
        // #00#1
        final boolean immune = canvas.immuneToEnemies;
        Midp2.type("#00#1");
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return canvas.immuneToEnemies != immune;
            }
        }, 3000));
    }

    @Test
    public void s07StageClearBonusAndSave() throws Exception {
        // cheat #00#2: time bonus, autosave of records 4-8, next stage intro
        int score = canvas.currentScore;
        Midp2.type("#00#2");
        Midp2.waitScreen(23, 5000);
        Midp2.waitScreen(20, 15000);
        assertEquals(1, canvas.stage);
        assertEquals(1, Midp2.record(6));
        assertEquals(1, Midp2.record(8));
        assertEquals(canvas.capacity[0], Midp2.record(5));
        assertTrue(canvas.currentScore > score);
        Midp2.waitScreen(21, 10000);
    }

    @Test
    public void s08GameOverThenContinue() throws Exception {
        // time runs out on the last life: game over (29, 30), the save is cleared, best score kept
        canvas.lives = 0;
        canvas.timeLeft = 0;
        Midp2.waitScreen(28, 5000);
        Midp2.waitScreen(30, 15000);
        assertEquals(0, Midp2.record(6));
        assertEquals(canvas.currentScore, Midp2.record(1));
        assertEquals(canvas.currentScore, canvas.bestScore);
        // continue: the same stage with two lives and score 0
        Midp2.keyTo(Phone.FIRE, 20);
        assertEquals(2, canvas.lives);
        assertEquals(0, canvas.currentScore);
        assertEquals(1, canvas.stage);
        Midp2.waitScreen(21, 10000);
    }

    @Test
    public void s09SavedGameContinuesFromTheMenu() throws Exception {
        // clear stage 2, then leave through the pause menu
        Midp2.type("#00#2");
        Midp2.waitScreen(20, 15000);
        assertEquals(2, Midp2.record(6));
        Midp2.waitScreen(21, 10000);
        Midp2.keyTo(Phone.SOFT_RIGHT, 22);
        Midp2.cursorTo(Phone.DOWN, 1);
        Midp2.keyTo(Phone.FIRE, 3);
        Midp2.keyTo(Phone.FIRE, 32);
        Midp2.cursorTo(Phone.DOWN, 1);
        Midp2.key(Phone.FIRE, new Phone.Condition() {
            public boolean holds() {
                return Midp2.screen() == 20 || Midp2.screen() == 21;
            }
        });
        assertEquals(2, canvas.stage);
        assertEquals(Midp2.record(8), canvas.lives);
        Midp2.waitScreen(21, 10000);
    }

    @Test
    public void s10EndingAfterStage30() throws Exception {
        // cheat #00#3 jumps to stage 30: its clear leads to the ending, and the best score is saved
        Midp2.type("#00#3");
        Midp2.waitScreen(24, 15000);
        assertEquals(30, canvas.stage);
        Midp2.keyTo(Phone.FIRE, 3);
        assertEquals(canvas.currentScore, Midp2.record(1));
    }
}
