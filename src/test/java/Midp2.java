import javax.microedition.rms.RecordStore;
import phone.Phone;

/** Helpers for the MIDP 2 build's tests: start BombermanMidlet, read the canvas state and the "sbman" store. */
final class Midp2 {
    private Midp2() {
    }

    static BombermanCanvas start() {
        BombermanMidlet.instance = null;
        Phone.start("BombermanMidlet");
        return BombermanMidlet.canvas;
    }

    /** The screen state. */
    static int screen() {
        return BombermanMidlet.canvas.currentScreen;
    }

    static void waitScreen(final int screen, long millis) {
        if (!Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return screen() == screen;
            }
        }, millis)) {
            throw new AssertionError("screen " + screen + " not reached; at " + screen());
        }
    }

    /** Holds a key down until the game has seen it (the condition holds), then lets it go. */
    static void key(int key, Phone.Condition seen) {
        Phone.display().keyPressed(key);
        boolean ok = Phone.waitFor(seen, 10000);
        Phone.display().keyReleased(key);
        Phone.flush();
        // the next press is an edge only once a frame has seen the key up
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return BombermanMidlet.canvas.heldKeys == 0;
            }
        }, 5000);
        if (!ok) {
            throw new AssertionError("key " + key + " had no effect; screen " + screen() + " cursor " + BombermanMidlet.canvas.animFrame + " held " + BombermanMidlet.canvas.heldKeys);
        }
    }

    /** Holds a key down until the screen is the given one. */
    static void keyTo(int key, final int screen) {
        key(key, new Phone.Condition() {
            public boolean holds() {
                return screen() == screen;
            }
        });
    }

    /** Moves a menu cursor with a key: holds it until the cursor stands on the given row. */
    static void cursorTo(int key, final int row) {
        key(key, new Phone.Condition() {
            public boolean holds() {
                return BombermanMidlet.canvas.animFrame == row;
            }
        });
    }

    /** Types keys one by one, e.g. a cheat code "#00#2". */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            Phone.display().keyPressed(keys.charAt(i));
            Phone.display().keyReleased(keys.charAt(i));
        }
        Phone.flush();
    }

    /** Calls a method of the canvas by name, private ones too (the rules under the screens). */
    static Object call(Object target, String name, Object... args) throws Exception {
        java.lang.reflect.Method[] methods = target.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Starts the game with English chosen on the language screen: ends on the main menu. */
    static BombermanCanvas startInMenu() {
        BombermanCanvas canvas = start();
        waitScreen(2, 30000);
        keyTo(Phone.FIRE, 3);
        return canvas;
    }

    /** A record of "sbman" as the game stores it (4 bytes, little-endian); -1 when absent or a placeholder. */
    static int record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("sbman", true);
        try {
            byte[] data = store.getRecord(id);
            if (data == null || data.length < 4) {
                return -1;
            }
            return (data[0] & 255) | (data[1] & 255) << 8 | (data[2] & 255) << 16 | (data[3] & 255) << 24;
        } catch (Exception e) {
            return -1;
        } finally {
            store.closeRecordStore();
        }
    }
}
