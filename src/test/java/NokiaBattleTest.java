/*
 * Plays one launch of the SB MIDlet through the NokiaGame helpers, with the tests running in name
 * order on a shared GameCanvas. Setup walks from state 2 through 3 to 7. The tests then edit
 * computer player 1 and check records 10 and 12, set the rounds and arena and watch a computer
 * player move, and pause. Cheat codes then give a draw, wins and a three-win match, which ends
 * back in state 7. Each computer player's round wins sit in one byte of record 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

/** Battle against three computer players: one start, jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NokiaBattleTest {

    /**
     * Set once in startGame; each test continues from the state the previous one left.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = NokiaGame.start();
        // Each waitState allows up to 20 seconds, then pauses 300 ms more before the next key.
        NokiaGame.waitState(2);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(3);
        NokiaGame.press(Phone.DOWN, Phone.FIRE);
        NokiaGame.waitState(7);
    }

    @Test
    public void a_computerPlayerSettingsAreSaved() {
        // Two DOWNs and FIRE open state 9 for the computer player at index 1.
        NokiaGame.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        NokiaGame.waitState(9);
        assertEquals(1, canvas.editedCpu);
        int personality = canvas.cpuPersonalities[1];
        int strength = canvas.cpuStrengths[1];
        // FIRE, then DOWN, FIRE, FIRE raises personality by 1 modulo 8 and strength by 2 modulo 7;
        // for example, strength 6 becomes 1.
        NokiaGame.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals((personality + 1) % 8, canvas.cpuPersonalities[1]);
        assertEquals((strength + 2) % 7, canvas.cpuStrengths[1]);
        NokiaGame.press(Phone.SOFT_RIGHT);
        NokiaGame.waitState(7);
        // Bits 8 to 15 of records 10 and 12 hold player 1's values, read as little-endian by
        // NokiaGame.record.
        assertEquals(canvas.cpuPersonalities[1], NokiaGame.record(10) >> 8 & 0xff);
        assertEquals(canvas.cpuStrengths[1], NokiaGame.record(12) >> 8 & 0xff);
    }

    @Test
    public void b_roundsArenaReadyAndPlay() {
        // stateCounter is expected to be 0 after the return to state 7.
        assertEquals(0, canvas.stateCounter);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(8);
        NokiaGame.press(Phone.DOWN, Phone.FIRE);
        NokiaGame.waitState(11);
        assertEquals(3, canvas.winsNeeded);
        NokiaGame.press(Phone.DOWN, Phone.FIRE);
        NokiaGame.waitState(13);
        assertEquals(1, canvas.arena);
        NokiaGame.waitState(14);
        // Positions are copied, and two seconds later at least one of players 1 to 3 must be
        // somewhere else.
        int[] x = canvas.posX.clone();
        int[] y = canvas.posY.clone();
        Phone.sleep(2000);
        boolean moved = false;
        for (int i = 1; i < 4; i++) {
            moved |= canvas.posX[i] != x[i] || canvas.posY[i] != y[i];
        }
        assertTrue("a computer player moves", moved);
    }

    @Test
    public void c_pauseInBattle() {
        NokiaGame.press(Phone.SOFT_RIGHT);
        NokiaGame.waitState(22);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(14);
    }

    @Test
    public void d_drawnRoundThenNextRound() {
        // Cheat #00#4 passes through state 15 to 16 without counting a round win for anyone.
        NokiaGame.type("#00#4");
        NokiaGame.waitState(15);
        NokiaGame.waitState(16);
        assertEquals(0, canvas.roundWins[0] + canvas.roundWins[1] + canvas.roundWins[2] + canvas.roundWins[3]);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(14);
    }

    @Test
    public void e_wonRoundCountsAndTheNextRoundStarts() {
        NokiaGame.type("#00#2");
        NokiaGame.waitState(17);
        NokiaGame.waitState(18);
        assertEquals(0, canvas.roundWinner);
        assertEquals(1, canvas.roundWins[0]);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(14);
    }

    @Test
    public void f_afterYourDeathTheLeftSoftKeyGivesTheRoundToAComputerPlayer() {
        // Player 0 is marked dead directly. After 300 ms, the left soft key gives state 18 with a
        // winner from 1 to 3, counted in roundWins, in cpuWins at winner - 1 and in byte winner -
        // 1 of record 11; winner 2, for example, is read from bits 8 to 15.
        canvas.alive[0] = false;
        Phone.sleep(300);
        NokiaGame.press(Phone.SOFT_LEFT);
        NokiaGame.waitState(18);
        int winner = canvas.roundWinner;
        assertTrue(winner >= 1 && winner <= 3);
        assertEquals(1, canvas.roundWins[winner]);
        assertEquals(1, canvas.cpuWins[winner - 1]);
        assertEquals(1, NokiaGame.record(11) >> 8 * (winner - 1) & 0xff);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(14);
    }

    @Test
    public void g_thirdWonRoundEndsTheMatch() {
        // With one cheat win already counted, two more bring roundWins[0] to 3, and FIRE then
        // leads to state 19 and back to 7.
        NokiaGame.type("#00#2");
        NokiaGame.waitState(18);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(14);
        NokiaGame.type("#00#2");
        NokiaGame.waitState(18);
        assertEquals(3, canvas.roundWins[0]);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(19);
        NokiaGame.press(Phone.FIRE);
        NokiaGame.waitState(7);
    }
}
