/*
 * Plays the second phone for join tests: each Peer runs on its own emulated Bluetooth stack
 * thread. As host it loops forever: wait for a client, take the first one as the link, optionally
 * send seed and arena, answer, and restart the server on request. As joiner it inquires, searches
 * found devices for the service and connects, then answers. The volatile flags and the outbox are
 * written by the test thread and read by this one; log goes the other way, for await. Packets are
 * 8 bytes: the argument, then the kind, each a little-endian int.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import phone.Phone;
import tellevan.DeviceSearcher;
import tellevan.PeerConnection;
import tellevan.ServerListener;
import tellevan.ServiceClient;

/**
 * The other phone, played on a second emulated Bluetooth stack by the project's tellevan classes. It answers every
 * packet of the game with one of its own, as the game does in lockstep: its held keys in play, "no choice" in the
 * pause, or a packet queued by the test.
 */
final class Peer implements Runnable {
    /**
     * Both the host's server and the joiner's service search use this one service UUID.
     */
    static final String UUID = "112131415161718191A1B1C1D1E100";

    /** Starts the in-process emulator and makes its first stack the game's, for every thread. */
    static void air() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        // Order matters: start the emulator, switch to per-thread stacks, then make this thread's
        // stack the default for threads that have none, such as the game's.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    final boolean host;
    /**
     * Every packet received, as {kind, arg}, in arrival order; await scans it.
     */
    final Vector log = new Vector();
    /**
     * Test-queued {kind, arg} pairs, each sent instead of one normal reply.
     */
    final Vector outbox = new Vector();
    volatile int keys;
    /**
     * When false, packets are still logged but none is answered, so the lockstep stalls.
     */
    volatile boolean answering = true;
    /**
     * Ends the answer loop; the host thread then clears it and restarts its server.
     */
    volatile boolean rehost;
    /**
     * Whether the host sends the two kind-3 packets on each new link.
     */
    volatile boolean seeding = true;
    volatile PeerConnection link;
    /**
     * Holds whatever ended run(); after that this phone does nothing more.
     */
    volatile Throwable error;
    ServerListener server;
    ServiceClient client;

    private Peer(boolean host) {
        this.host = host;
    }

    /** A phone that joins the game's host screen. */
    static Peer join() throws Exception {
        Peer p = new Peer(false);
        // Runs run() on a new thread with its own stack and returns at once, so server and link
        // are filled in later by that thread.
        EmulatorTestsHelper.runNewEmulatorStack(p);
        return p;
    }

    /** A phone that hosts; it sends the seed and the arena once the game has joined. */
    static Peer host() throws Exception {
        Peer p = new Peer(true);
        EmulatorTestsHelper.runNewEmulatorStack(p);
        return p;
    }

    public void run() {
        try {
            DeviceSearcher searcher = new DeviceSearcher(UUID, false);
            if (host) {
                server = searcher.createServer();
                server.start();
                while (true) {
                    // Polls every 20 ms; after a rehost, the new server's client list is polled
                    // again.
                    while (server.getClients().size() == 0) {
                        Phone.sleep(20);
                    }
                    link = (PeerConnection) server.getClients().elementAt(0);
                    if (seeding) {
                        // Seed 1234 and then arena 2, both as kind 3.
                        send(3, 1234);
                        send(3, 2);
                    }
                    answer();
                    if (rehost) {
                        // Cleared before the next answer() call, which would otherwise exit at
                        // once.
                        rehost = false;
                        server.stop();
                        server = searcher.createServer();
                        server.start();
                    }
                }
            } else {
                // Join path: records receives the first service record of each device searched.
                final Vector records = new Vector();
                final DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                DiscoveryListener finder = new DiscoveryListener() {
                    Vector devices = new Vector();

                    public void deviceDiscovered(RemoteDevice device, DeviceClass kind) {
                        devices.addElement(device);
                    }

                    // Only after inquiry ends is each found device searched for the service. A
                    // failing search is printed and the rest still run.
                    public void inquiryCompleted(int how) {
                        for (int i = 0; i < devices.size(); i++) {
                            try {
                                agent.searchServices(null, new UUID[] {new UUID(UUID, false)}, (RemoteDevice) devices.elementAt(i), this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    public void servicesDiscovered(int id, ServiceRecord[] found) {
                        records.addElement(found[0]);
                    }

                    public void serviceSearchCompleted(int id, int how) {
                    }
                };
                agent.startInquiry(DiscoveryAgent.GIAC, finder);
                // Waits with no time limit; if no record ever arrives, this thread polls forever.
                while (records.size() == 0) {
                    Phone.sleep(20);
                }
                client = searcher.createClient((ServiceRecord) records.elementAt(0));
                client.connect();
                link = client.connection;
            }
            // Only the join path gets here; the host loop never breaks.
            answer();
        } catch (Throwable e) {
            error = e;
            e.printStackTrace();
        }
    }

    /** Answers the game's packets until the link is dropped. */
    private void answer() throws Exception {
        // PeerConnection keeps incoming packets in a private Vector, read here by reflection. It
        // is locked while the head is checked and removed, so both happen as one step.
        Field field = PeerConnection.class.getDeclaredField("received");
        field.setAccessible(true);
        Vector received = (Vector) field.get(link);
        // rehost is checked between packets, within about 5 ms when idle; link is never cleared
        // here.
        while (link != null && !rehost) {
            byte[] m = null;
            synchronized (received) {
                if (received.size() > 0) {
                    m = (byte[]) received.elementAt(0);
                    received.removeElementAt(0);
                }
            }
            if (m == null) {
                Phone.sleep(5);
                continue;
            }
            // Bytes 4-7 hold the kind and 0-3 the argument. The seed packet {0xD2, 0x04, 0, 0, 3,
            // 0, 0, 0} gives kind 3 and arg 1234.
            int kind = le(m, 4), arg = le(m, 0);
            log.addElement(new int[] {kind, arg});
            // Kind-3 packets are logged but never answered and never use up the outbox.
            if (kind == 3 || !answering) {
                continue;
            }
            // Exactly one reply per answered packet keeps the lockstep. Queued packets win;
            // otherwise kind 1 gets {1, 0} and any other kind gets {0, keys}.
            if (outbox.size() > 0) {
                int[] next = (int[]) outbox.elementAt(0);
                outbox.removeElementAt(0);
                send(next[0], next[1]);
            } else if (kind == 1) {
                send(1, 0);
            } else {
                send(0, keys);
            }
        }
    }

    void send(int kind, int arg) throws Exception {
        // Lowest byte first; because >> keeps the sign, -1 goes out as four 0xFF bytes.
        link.send(new byte[] {(byte) arg, (byte) (arg >> 8), (byte) (arg >> 16), (byte) (arg >> 24),
                (byte) kind, (byte) (kind >> 8), (byte) (kind >> 16), (byte) (kind >> 24)});
    }

    static int le(byte[] m, int at) {
        // Each byte is masked with 255 so sign extension cannot spill into higher bits; four 0xFF
        // bytes give -1.
        return (m[at] & 255) | (m[at + 1] & 255) << 8 | (m[at + 2] & 255) << 16 | (m[at + 3] & 255) << 24;
    }

    /** Waits for a packet of that kind whose argument has all the given bits; its index in the log, or -1. */
    int await(final int kind, final int bits, int from, long millis) {
        // Rescans the log from index from every 20 ms. bits 0 matches any packet of the kind; -1
        // after millis pass with no match.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < log.size(); i++) {
                int[] p = (int[]) log.elementAt(i);
                if (p[0] == kind && (p[1] & bits) == bits) {
                    return i;
                }
            }
            Phone.sleep(20);
        }
        return -1;
    }
}
