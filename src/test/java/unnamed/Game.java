package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import phone.Phone;

/** Test helper for the Bluetooth build: starts unnamed.GameMidlet and waits on the canvas's state. */
final class Game {
    static final int KEY_STAR = 42, KEY_POUND = 35;

    private Game() {
    }

    /** Starts the MIDlet with a fresh record store and waits for the main menu. */
    static GameCanvas start() {
        GameMidlet.instance = null;
        GameMidlet.canvas = null;
        Phone.start("unnamed.GameMidlet");
        waitState(3, 20000);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.frameCounter > 3 && GameCanvas.frameCounter < 100;
            }
        }, 5000);
        return GameMidlet.canvas;
    }

    static GameCanvas canvas() {
        return GameMidlet.canvas;
    }

    static void waitState(final int state, long millis) {
        assertTrue("state " + state + " expected, is " + (canvas() == null ? "none" : "" + canvas().gameState),
                Phone.waitFor(new Phone.Condition() {
                    public boolean holds() {
                        return canvas() != null && canvas().gameState == state;
                    }
                }, millis));
    }

    /** Presses the key and waits for the state it leads to. */
    static void go(int key, int state) {
        Phone.press(key);
        waitState(state, 5000);
    }

    /** Moves the menu cursor down to the row and confirms it. */
    static void choose(int row, int state) {
        for (int i = 0; i < 8 && canvas().animFrame != row; i++) {
            Phone.press(Phone.DOWN);
        }
        go(Phone.FIRE, state);
    }

    static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            Phone.display().keyPressed(digits.charAt(i));
            Phone.display().keyReleased(digits.charAt(i));
        }
        Phone.flush();
    }

    /** A value the game saved in the record store "sbman": four bytes, little-endian. */
    static int record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("sbman", false);
        try {
            byte[] b = store.getRecord(id);
            return (b[0] & 255) | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
        } finally {
            store.closeRecordStore();
        }
    }
}
