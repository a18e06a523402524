/*
 * Walks the game's menus on one emulated phone: defaults, settings with their saved records,
 * volume keys, help and about pages, the play menu and exit. Tests run in name order and each
 * starts from the main menu (state 3), where the one before leaves it. z_ ends the MIDlet, so it
 * must sort last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import phone.Phone;

/** One phone, the menus: start, settings, volume, help and about, play menu, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() {
        c = Game.start();
    }

    @Test
    public void a_startReachesMainMenuWithSavedDefaults() throws Exception {
        // A fresh store is assumed: high score 0, record 2 holding 2 and record 13 holding 1. b_
        // shows these records follow soundMode and vibration.
        assertEquals(3, c.gameState);
        assertEquals(0, c.highScore);
        assertEquals(2, Game.record(2));
        assertEquals(1, Game.record(13));
    }

    @Test
    public void b_settingsSaveSoundModeAndVibration() throws Exception {
        Game.choose(1, 4);
        int mode = c.soundMode;
        // FIRE on the first settings row changes soundMode. The 300 ms pause comes before the
        // stored copy in record 2 is compared.
        Game.go(Phone.FIRE, 4);
        Phone.sleep(300);
        assertTrue(c.soundMode != mode);
        assertEquals(c.soundMode, Game.record(2));
        // DOWN then FIRE switches vibration from 1 to 0, and record 13 follows.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, c.vibration);
        assertEquals(0, Game.record(13));
        // Steps soundMode until it is back at 2, so later tests see the default again; the loop
        // only ends if cycling reaches 2.
        while (c.soundMode != 2) {
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
        }
        Game.go(Phone.SOFT_RIGHT, 3);
    }

    @Test
    public void c_volumeKeysStepWhileHeld() {
        // Holding 9 for 400 ms must raise the volume and holding 7 must lower it; only the
        // direction is checked, not the step size.
        int before = c.volume;
        Phone.hold('9', 400);
        assertTrue(c.volume > before);
        before = c.volume;
        Phone.hold('7', 400);
        assertTrue(c.volume < before);
    }

    @Test
    public void d_helpAndAboutPages() {
        Game.choose(2, 5);
        assertTrue(c.helpLines.length > 0);
        Game.go(Phone.SOFT_LEFT, 3);
        Game.choose(3, 6);
        // The about lines are joined so the version string can sit on any line; the joined text is
        // the failure message.
        String about = "";
        for (int i = 0; i < c.aboutLines.length; i++) {
            about += c.aboutLines[i];
        }
        assertTrue(about, about.indexOf("v1.0.0") >= 0);
        Game.go(Phone.SOFT_LEFT, 3);
    }

    @Test
    public void e_playMenuSkipsContinueWithoutSave() {
        Game.choose(0, 32);
        // With no saved game, one DOWN from the play menu lands on frame 2, passing over frame 1,
        // which StoryTest reaches after a save.
        Phone.press(Phone.DOWN);
        assertEquals(2, c.animFrame);
        Game.go(Phone.SOFT_RIGHT, 3);
    }

    @Test
    public void z_exitThroughConfirmAndGoodbye() {
        // The instance is captured before exit, so the wait can check it is no longer the bridge's
        // current MIDlet and the state is -1.
        final MIDlet game = GameMidlet.instance;
        Game.go(Phone.SOFT_RIGHT, 98);
        Game.go(Phone.FIRE, 99);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return c.gameState == -1 && MIDletBridge.getCurrentMIDlet() != game;
            }
        }, 8000));
    }
}
