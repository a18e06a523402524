/*
 * Plays a linked battle between two phones. This emulated game hosts over the in-process Bluetooth
 * stack that Peer.air sets up, and a Peer joins as the second phone and logs the packets it
 * receives as int arrays. Tests run in name order from hosting through lockstep play, chat and
 * pause to a rematch and a draw that closes the link. peer.await is used to find a matching
 * packet's index in that log from a given start index, with a negative result when none arrives in
 * time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.EmulatorTestsHelper;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import phone.Phone;
import tellevan.ServerListener;

/** Two phones: the game hosts, the other phone joins and plays in lockstep. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {
    static GameCanvas c;
    static Peer peer;

    @BeforeClass
    public static void start() throws Exception {
        c = Game.start();
        Peer.air();
    }

    @AfterClass
    public static void stop() {
        // Stops the in-process Bluetooth server once every test has run.
        EmulatorTestsHelper.stopInProcessServer();
    }

    @Test
    public void a_hostPicksArenaAndWaits() throws Exception {
        // Menu row 0, then row 3, opens hosting (60). Two DOWN presses before FIRE pick the arena,
        // and in state 61 the host waits with mode 0 and a server that has no clients yet.
        Game.choose(0, 32);
        Game.choose(3, 60);
        Game.go(Phone.FIRE, 11);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Game.go(Phone.FIRE, 61);
        assertEquals(0, GameCanvas.mode);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.btServer != null;
            }
        }, 3000));
        assertEquals(0, GameCanvas.btServer.getClients().size());
    }

    @Test
    public void b_linkEstablishedSendsSeedAndArenaThenStartPicture() throws Exception {
        // The joining phone's first two packets both start with 3, and the second carries 2,
        // matching the two DOWN presses. The game then passes state 62 into play, with slots 0 and
        // 3 alive and 1 and 2 empty.
        peer = Peer.join();
        Game.waitState(62, 20000);
        assertEquals(peer.log.size() + " packets", 0, peer.await(3, 0, 0, 2000));
        assertEquals(1, peer.await(3, 0, 1, 2000));
        assertEquals(2, ((int[]) peer.log.elementAt(1))[1]);
        Game.waitState(14, 15000);
        assertTrue(c.linkedGame);
        assertTrue(c.playerAlive2[0] && c.playerAlive2[3] && !c.playerAlive2[1] && !c.playerAlive2[2]);
    }

    @Test
    public void c_lockstepCarriesKeysBothWays() {
        int x = c.playerX[3];
        // The peer holds key bits 0x10000 while the host presses DOWN. The host's key must reach
        // the peer as bits 0x80000, and the peer's keys move player slot 3 towards smaller x.
        peer.keys = 0x10000;
        int from = peer.log.size();
        Phone.display().keyPressed(Phone.DOWN);
        assertTrue(peer.await(0, 0x80000, from, 3000) >= 0);
        Phone.display().keyReleased(Phone.DOWN);
        Phone.sleep(300);
        peer.keys = 0;
        assertTrue(c.playerX[3] < x);
    }

    @Test
    public void d_chatPhraseShowsOnTheOtherPhone() {
        int from = peer.log.size();
        // Key -10 opens the chat list and 4 sends phrase 4 in a packet starting with 2; a packet
        // 2, 6 from the peer must show phrase 6 here.
        Phone.display().keyPressed(-10);
        Phone.display().keyReleased(-10);
        Game.keys("4");
        int chat = peer.await(2, 0, from, 3000);
        assertTrue(chat >= 0);
        assertEquals(4, ((int[]) peer.log.elementAt(chat))[1]);
        peer.outbox.addElement(new int[] {2, 6});
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.chatShown == 6 && GameCanvas.chatTimer > 0;
            }
        }, 3000));
    }

    @Test
    public void f_pauseHereThenContinueSendsOnePacketAFrame() {
        int from = peer.log.size();
        // Pausing sends packet 1, 2 and continuing sends 1, 3. The very next packet logged after
        // the resume must be a frame packet 0, 0, so frames restart at once.
        Game.go(Phone.SOFT_RIGHT, 22);
        assertTrue(peer.await(1, 2, from, 3000) >= 0);
        Game.go(Phone.FIRE, 14);
        int resume = peer.await(1, 3, from, 3000);
        assertTrue(resume >= 0);
        assertTrue(peer.await(0, 0, resume + 1, 3000) == resume + 1);
    }

    @Test
    public void g_roundWinThenRematchClosesTheOldLinkAndHostsAgain() throws Exception {
        // After a round win and the scoreboard, FIRE shows the rematch prompt (65). SOFT_LEFT
        // accepts, and the old connection must close and a new server open before a fresh peer
        // joins.
        Game.keys("#**#2");
        Game.waitState(17, 3000);
        assertEquals(0, c.activePlayer);
        Game.waitState(18, 15000);
        Game.go(Phone.FIRE, 65);
        Object old = GameCanvas.btServer;
        Game.go(Phone.SOFT_LEFT, 61);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return peer.client.connection == null;
            }
        }, 3000));
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.btServer != old;
            }
        }, 3000));
        peer = Peer.join();
        Game.waitState(14, 30000);
    }

    @Test
    public void h_drawEndsTheLinkedGame() {
        // A draw ends the linked game: FIRE returns to menu 32 and the peer's connection is
        // closed.
        Game.keys("#**#4");
        Game.waitState(16, 20000);
        Game.go(Phone.FIRE, 32);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return peer.client.connection == null;
            }
        }, 3000));
    }

    @Test
    public void i_partnerLeavesAtRematchPromptThenNoStopsHostingAndMenuWorks() throws Exception {
        // Hosts again, then the peer disconnects at the rematch prompt. SOFT_RIGHT declines and
        // returns to the main menu with the server's notifier field, read through reflection,
        // cleared. The cursor is back on row 0, and the menu still leads on.
        Game.choose(3, 60);
        Game.go(Phone.FIRE, 11);
        Game.go(Phone.FIRE, 61);
        peer = Peer.join();
        Game.waitState(14, 30000);
        Game.keys("#**#2");
        Game.waitState(18, 15000);
        Game.go(Phone.FIRE, 65);
        peer.client.disconnect();
        Phone.sleep(500);
        Game.go(Phone.SOFT_RIGHT, 3);
        Field notifier = ServerListener.class.getDeclaredField("notifier");
        notifier.setAccessible(true);
        assertNull(notifier.get(GameCanvas.btServer));
        assertEquals(0, c.animFrame);
        Game.choose(0, 32);
    }
}
