import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import phone.Phone;

/** Test helper for the Nokia build: starts SB, waits for states, presses keys, reads the store "sbman". */
final class NokiaGame {

    static final int KEY_7 = 55, KEY_9 = 57, STAR = 42, POUND = 35;

    private NokiaGame() {
    }

    static GameCanvas start() {
        SB.instance = null;
        Phone.start("SB");
        return SB.canvas;
    }

    static void waitState(final int state) {
        assertTrue("state " + state + " expected, was " + SB.canvas.gameState, Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return SB.canvas.gameState == state;
            }
        }, 20000));
        Phone.sleep(300);
    }

    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
    }

    /** Types a cheat code such as "#00#2" on the keypad. */
    static void type(String code) {
        for (int i = 0; i < code.length(); i++) {
            Phone.display().keyPressed(code.charAt(i));
            Phone.display().keyReleased(code.charAt(i));
        }
        Phone.flush();
    }

    /** The four-byte little-endian value of a record of "sbman", or -1 when it cannot be read. */
    static int record(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("sbman", false);
            try {
                byte[] data = store.getRecord(id);
                return (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
