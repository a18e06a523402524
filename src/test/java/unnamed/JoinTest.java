/*
 * Drives the game against a second emulated phone that hosts, while the game searches for it and
 * joins. Setup starts the game, brings up the in-process Bluetooth emulator and launches a hosting
 * Peer; teardown stops the peer's server before the emulator. Tests run in name order and each
 * resumes on the screen the previous one left, so b_ needs a_'s link and c_ and d_ work on the
 * link made by b_'s rematch. The test thread steers the other phone by flipping Peer's answering,
 * seeding and rehost flags between steps.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.EmulatorTestsHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import phone.Phone;

/** Two phones: the other phone hosts, the game searches and joins; shared pause, round end, rematch, link errors. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JoinTest {
    static GameCanvas c;
    static Peer peer;

    @BeforeClass
    public static void start() throws Exception {
        c = Game.start();
        // Peer.air must come before Peer.host: it makes the emulator's first stack the default for
        // every thread, so the game's Bluetooth calls use it, while the host runs on a new stack
        // of its own.
        Peer.air();
        peer = Peer.host();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The peer's server is stopped before the emulator it runs on is shut down.
        peer.server.stop();
        EmulatorTestsHelper.stopInProcessServer();
    }

    /**
     * Shared end of every join: waits up to 30 s for state 62, then up to 15 s for state 14. Arena
     * 2 is the second kind-3 packet the host Peer sends after the seed 1234.
     */
    static void linkedPlay() {
        Game.waitState(62, 30000);
        Game.waitState(14, 15000);
        assertEquals(2, c.arena);
        assertArrayEquals(new int[] {1, -1, -1, 0}, c.playerSlots);
    }

    @Test
    public void a_searchMarksTheFoundHostAndJoinsIt() {
        Game.choose(0, 32);
        // hosts first and backs out, so the game's own server is stopped before it joins
        Game.choose(3, 60);
        Game.go(Phone.FIRE, 11);
        Game.go(Phone.FIRE, 61);
        Game.go(Phone.SOFT_RIGHT, 32);
        Game.choose(3, 60);
        Game.choose(1, 61);
        assertEquals(1, GameCanvas.mode);
        // Polls for up to 20 s until the first entry in the device list ends in "#OK", the mark
        // for the found host.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return ((String) GameCanvas.deviceLabels.elementAt(0)).endsWith("#OK");
            }
        }, 20000));
        linkedPlay();
    }

    @Test
    public void b_pauseThenRoundWinThenRematchPairsAgain() throws Exception {
        // Queued packets go out in place of the peer's next normal replies, one per game packet.
        // {1, 2} is expected to bring state 22, and {1, 3} to bring the game back to 14.
        peer.outbox.addElement(new int[] {1, 2});
        Game.waitState(22, 3000);
        peer.outbox.addElement(new int[] {1, 3});
        Game.waitState(14, 3000);
        // Same key sequence StoryTest uses to clear a stage; here the round must end in state 17
        // with one point for the active player.
        Game.keys("#**#2");
        Game.waitState(17, 3000);
        assertEquals(1, c.playerScore[c.activePlayer]);
        Game.waitState(18, 15000);
        Game.go(Phone.FIRE, 65);
        // Set before the rematch key so the peer leaves its answer loop and opens a fresh server
        // for the game to join again.
        peer.rehost = true;
        Game.go(Phone.SOFT_LEFT, 61);
        linkedPlay();
    }

    @Test
    public void c_silentPhoneLeadsToTheLinkErrorScreensAndTheLinkIsClosed() {
        // The peer still logs packets but sends nothing back. The 3.5 s pause comes before state
        // 63 is expected after the soft key.
        peer.answering = false;
        Phone.sleep(3500);
        Game.go(Phone.SOFT_RIGHT, 63);
        // The link counts as closed once the host's client list is empty within 3 s.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return peer.server.getClients().size() == 0;
            }
        }, 3000));
        Game.go(Phone.SOFT_LEFT, 64);
        Game.go(Phone.SOFT_LEFT, 32);
    }

    @Test
    public void d_cancelWhileWaitingForTheSeedLeadsToTheLinkErrorScreen() {
        // No seed or arena follows the connection this time. rehost ends the peer's loop on the
        // old link and restarts its server so the game can connect again.
        peer.seeding = false;
        peer.rehost = true;
        Game.choose(3, 60);
        Game.choose(1, 61);
        // Waits up to 30 s for the game's connection, then 3.5 s with no seed before cancelling to
        // the error screens.
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return peer.server.getClients().size() > 0;
            }
        }, 30000));
        Phone.sleep(3500);
        Game.go(Phone.SOFT_RIGHT, 63);
        Game.go(Phone.SOFT_LEFT, 64);
    }
}
