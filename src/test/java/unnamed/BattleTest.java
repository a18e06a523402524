/*
 * Plays a battle match on one phone against three computer players, the tests running in name
 * order because each continues from the previous screen. Game.choose moves the menu cursor to a
 * row and confirms it. Game.go presses a key and waits for a state. Game.keys types codes such as
 * #**#2 that end a round. Settings are checked both on the canvas and in the record store "sbman".
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import phone.Phone;

/** One phone, battle against three computer players: set-up, rounds, arena, round win, draw, CPU win, match winner. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() {
        c = Game.start();
        // Main menu row 0 leads to state 32, and row 2 there to the battle set-up (7).
        Game.choose(0, 32);
        Game.choose(2, 7);
    }

    @Test
    public void a_opponentPersonalityAndStrengthAreSaved() throws Exception {
        // Row 1 opens the opponent screen (9) on the first opponent. FIRE cycles its personality,
        // and DOWN then FIRE its strength. The stronger setting gives player 1 blastRange 2.
        Game.choose(1, 9);
        assertEquals(0, c.cursorRow);
        Phone.press(Phone.FIRE);
        assertEquals(1, c.personalities[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, c.opponentTypes[0]);
        Phone.sleep(200);
        assertEquals(2, c.blastRange[1]);
        Game.go(Phone.SOFT_RIGHT, 7);
        // Leaving saves both choices; opponent 1's value is the low byte of records 10 and 12.
        assertEquals(1, Game.record(10) & 255);
        assertEquals(1, Game.record(12) & 255);
    }

    @Test
    public void b_roundsAndArenaStartTheRound() {
        Game.choose(0, 8);
        Game.choose(1, 11);
        Game.go(Phone.SOFT_RIGHT, 8);
        Game.choose(1, 11);
        // The rounds row is set to 3; DOWN picks arena 1, and FIRE goes through state 13 into the
        // round (14) with all four players alive.
        assertEquals(3, c.roundsToWin);
        Phone.press(Phone.DOWN);
        Game.go(Phone.FIRE, 13);
        Game.waitState(14, 6000);
        assertEquals(1, c.arena);
        // Slot 0 is the human; each computer player's slot holds 2.
        assertArrayEquals(new int[] {0, 2, 2, 2}, c.playerSlots);
        for (int i = 0; i < 4; i++) {
            assertTrue(c.playerAlive2[i]);
        }
    }

    @Test
    public void c_winningARoundShowsScoreboard() {
        // #**#2 makes the human win the round (17), followed by the scoreboard (18).
        Game.keys("#**#2");
        Game.waitState(17, 3000);
        assertEquals(1, c.playerScore[0]);
        Game.waitState(18, 15000);
        Game.go(Phone.FIRE, 13);
        Game.waitState(14, 6000);
    }

    @Test
    public void d_everyoneDeadIsADraw() {
        // #**#4 kills everyone: the draw screen 15, then 16.
        Game.keys("#**#4");
        Game.waitState(15, 3000);
        Game.waitState(16, 15000);
        Game.go(Phone.FIRE, 13);
        Game.waitState(14, 6000);
    }

    @Test
    public void e_deadHumanPicksAComputerWinnerWhoseCareerWinsAreSaved() throws Exception {
        // With the human dead, SOFT_LEFT makes a computer player the winner. Its career wins are
        // kept in byte winner - 1 of record 11, so winner 2 is held in bits 8 to 15.
        c.playerAlive2[0] = false;
        Phone.sleep(300);
        Game.go(Phone.SOFT_LEFT, 17);
        int winner = c.activePlayer;
        assertTrue(winner >= 1 && winner <= 3);
        assertEquals(1, c.opponentWins[winner - 1]);
        assertEquals(1, Game.record(11) >> (8 * (winner - 1)) & 255);
        Game.waitState(18, 15000);
        Game.go(Phone.FIRE, 13);
        Game.waitState(14, 6000);
    }

    @Test
    public void f_matchWinnerAfterRoundsToWin() {
        // With 2 points already, one more win reaches roundsToWin 3, and FIRE on the scoreboard
        // leads to the match winner (19) rather than a new round.
        c.playerScore[0] = 2;
        Game.keys("#**#2");
        Game.waitState(18, 15000);
        Game.go(Phone.FIRE, 19);
        assertEquals(0, c.activePlayer);
        Game.go(Phone.FIRE, 7);
    }
}
