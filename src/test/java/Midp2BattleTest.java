import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import phone.Phone;

/** Battle against three computer players through the keys: setup, opponent editor (saved), rounds to win,
 *  arena, rounds won, drawn and handed on, and the match result; one run of the MIDlet, one test a job, in the
 *  order of their names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Midp2BattleTest {
    private static final Phone.Condition PLAYING = new Phone.Condition() {
        public boolean holds() {
            return Midp2.screen() == 14;
        }
    };
    private static BombermanCanvas canvas;

    @BeforeClass
    public static void phone() {
        canvas = Midp2.startInMenu();
    }

    @Test
    public void b1OpponentEditorSavesPersonalityAndLevel() throws Exception {
        Midp2.cursorTo(Phone.DOWN, 1);
        Midp2.keyTo(Phone.FIRE, 7);
        // opponent 2: personality and level change, saved on back to records 10 and 12
        Midp2.cursorTo(Phone.DOWN, 1);
        Midp2.cursorTo(Phone.DOWN, 2);
        Midp2.keyTo(Phone.FIRE, 9);
        assertEquals(1, canvas.selectedCpu);
        final int personality = canvas.cpuTypes[1];
        Midp2.key(Phone.FIRE, new Phone.Condition() {
            public boolean holds() {
                return canvas.cpuTypes[1] != personality;
            }
        });
        Midp2.cursorTo(Phone.DOWN, 1);
        Midp2.key(Phone.FIRE, new Phone.Condition() {
            public boolean holds() {
                return canvas.cpuLevels[1] == 1;
            }
        });
        Midp2.keyTo(Phone.SOFT_RIGHT, 7);
        assertEquals((personality + 1) % 8, Midp2.record(10) >> 8 & 255);
        assertEquals(1, Midp2.record(12) >> 8 & 255);
    }

    @Test
    public void b2RoundsToWinArenaAndRoundStart() throws Exception {
        // three rounds to win, arena 2
        Midp2.cursorTo(Phone.UP, 0);
        Midp2.keyTo(Phone.FIRE, 8);
        Midp2.cursorTo(Phone.DOWN, 1);
        Midp2.keyTo(Phone.FIRE, 11);
        assertEquals(3, canvas.roundsToWin);
        Midp2.cursorTo(Phone.DOWN, 1);
        Midp2.keyTo(Phone.FIRE, 12);
        assertEquals(1, canvas.arena);
        Midp2.waitScreen(14, 15000);
        for (int i = 0; i < 4; i++) {
            assertTrue(canvas.alive[i]);
        }
        // the level applied to opponent 2 is level 1 of the battle table: fire 2, one bomb
        assertEquals(2, canvas.fireRange[2]);
        assertEquals(1, canvas.capacity[2]);
    }

    @Test
    public void b3DrawThenNextRound() throws Exception {
        // cheat #00#4: a draw (15, 16)
        Midp2.type("#00#4");
        Midp2.waitScreen(16, 15000);
        Midp2.key(Phone.FIRE, PLAYING);
    }

    @Test
    public void b4LeftSoftKeyHandsTheRoundOnWhenThePlayerIsDead() throws Exception {
        // a computer player wins; its wins are saved
        canvas.alive[0] = false;
        Midp2.keyTo(Phone.SOFT_LEFT, 17);
        int winner = canvas.roundWinner;
        assertTrue(winner >= 1 && winner <= 3);
        assertEquals(1, canvas.roundWins[winner]);
        assertEquals(1, Midp2.record(11) >> 8 * (winner - 1) & 255);
        Midp2.waitScreen(18, 15000);
        Midp2.key(Phone.FIRE, PLAYING);
    }

    @Test
    public void b5ThirdWinEndsTheMatch() throws Exception {
        // cheat #00#2: the player wins; the third win ends the match (19), then back to the setup
        for (int round = 1; round <= 3; round++) {
            Midp2.type("#00#2");
            Midp2.waitScreen(18, 15000);
            assertEquals(0, canvas.roundWinner);
            assertEquals(round, canvas.roundWins[0]);
            Midp2.key(Phone.FIRE, round < 3 ? PLAYING : new Phone.Condition() {
                public boolean holds() {
                    return Midp2.screen() == 19;
                }
            });
        }
        Midp2.keyTo(Phone.FIRE, 7);
    }
}
