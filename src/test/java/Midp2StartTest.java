/*
 * Drives one launch of BombermanMidlet through the keys, with the tests running in name order so
 * that each starts on the screen the last one left. The path runs from screen 2, where the
 * language is chosen, through main menu 3, options 4 and instructions 5, to the exit prompt 98 and
 * exit screen 99. Settings are checked both in canvas fields and in the "sbman" records read by
 * Midp2.record: record 9 for the language and record 2 for sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import phone.Phone;

/** Start, intro, language picker, main menu, options, instructions, volume and exit: one run of the MIDlet,
 *  one test a job, in the order of their names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Midp2StartTest {
    /**
     * The canvas of the single launch, shared by every test.
     */
    private static BombermanCanvas canvas;

    @BeforeClass
    public static void phone() {
        // Only start() is called here, not startInMenu, because a1 makes the choice on screen 2
        // itself.
        canvas = Midp2.start();
    }

    @Test
    public void a1IntroThenLanguagePickerOnFirstRun() throws Exception {
        // intro (screen 1) loads the packs, then the first run with two languages shows the picker
        Midp2.waitScreen(2, 30000);
        // The first launch is expected to see a fresh install and two languages, the second with
        // code "de".
        assertTrue(canvas.freshInstall);
        assertEquals(2, BombermanCanvas.languageCount);
        assertEquals("de", BombermanCanvas.languageCodes[1]);
        // Cursor row 1 and FIRE pick the second language: record 9 then holds 1, and gameTexts[0]
        // switches to the "de" text.
        Midp2.cursorTo(Phone.DOWN, 1);
        Midp2.keyTo(Phone.FIRE, 3);
        assertEquals(1, BombermanCanvas.languageIndex);
        assertEquals(1, Midp2.record(9));
        assertEquals("de Sound", BombermanCanvas.gameTexts[0]);
    }

    @Test
    public void a3SoundOptionCyclesAndIsSaved() throws Exception {
        Midp2.cursorTo(Phone.UP, 2);
        // From the main menu, row 2 and FIRE open screen 4; record 2 is expected to hold 2 on
        // arrival.
        Midp2.keyTo(Phone.FIRE, 4);
        int sound = canvas.soundMode;
        assertEquals(2, Midp2.record(2));
        // The key is held until record 2 changes, so the test waits for the save and not just the
        // field.
        Midp2.key(Phone.FIRE, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Midp2.record(2) != 2;
            }
        });
        assertEquals(canvas.soundMode, Midp2.record(2));
        assertTrue(canvas.soundMode != sound);
    }

    @Test
    public void a4LanguageCyclesAndIsSaved() throws Exception {
        // from German back to English
        Midp2.cursorTo(Phone.DOWN, 1);
        // On screen 4, row 1 cycles the language; with two languages, one press goes from index 1
        // back to 0, and record 9 follows.
        Midp2.key(Phone.FIRE, new Phone.Condition() {
            public boolean holds() {
                return BombermanCanvas.languageIndex == 0;
            }
        });
        assertEquals(0, Midp2.record(9));
        assertEquals("Sound", BombermanCanvas.gameTexts[0]);
    }

    @Test
    public void a5InstructionsCarryTheVersion() throws Exception {
        Midp2.cursorTo(Phone.DOWN, 2);
        Midp2.keyTo(Phone.FIRE, 5);
        StringBuffer text = new StringBuffer();
        // The lines are joined with '|' so a failure message shows the whole text.
        for (int i = 0; i < BombermanCanvas.instructionLines.length; i++) {
            text.append(BombermanCanvas.instructionLines[i]).append('|');
        }
        assertTrue(text.toString(), text.toString().indexOf("Version: 1.0.0") >= 0);
        Midp2.keyTo(Phone.SOFT_RIGHT, 4);
    }

    @Test
    public void a6VolumeKeys() throws Exception {
        // sound on first: music only, then effects only, then back to off ... until it is on
        while (canvas.soundMode == 0) {
            // FIRE on row 0 cycles soundMode; the loop repeats until it is nonzero, whatever value
            // it started from.
            Midp2.cursorTo(Phone.UP, 0);
            final int before = canvas.soundMode;
            Midp2.key(Phone.FIRE, new Phone.Condition() {
                public boolean holds() {
                    return canvas.soundMode != before;
                }
            });
        }
        Midp2.keyTo(Phone.SOFT_RIGHT, 3);
        // 7 lowers, 9 raises, in steps of 5 between 10 and 100
        final int volume = canvas.musicVolume;
        // Key '7' is held until the volume has dropped by at least 15, which is three steps of 5;
        // for example, 100 must reach 85 or lower. The modulo check shows the volume moved in
        // multiples of 5.
        Midp2.key('7', new Phone.Condition() {
            public boolean holds() {
                return canvas.musicVolume <= volume - 15;
            }
        });
        assertTrue(canvas.musicVolume >= 10 && canvas.musicVolume % 5 == volume % 5);
        final int lowered = canvas.musicVolume;
        // Key '9' is held until the volume climbs above the lowered value.
        Midp2.key('9', new Phone.Condition() {
            public boolean holds() {
                return canvas.musicVolume > lowered;
            }
        });
    }

    @Test
    public void a7ExitConfirmedAnimatesAndDestroys() throws Exception {
        // prompt on the right soft key, back, then confirm, animation and notifyDestroyed
        Midp2.keyTo(Phone.SOFT_RIGHT, 98);
        Midp2.keyTo(Phone.SOFT_RIGHT, 3);
        Midp2.keyTo(Phone.SOFT_RIGHT, 98);
        // The current MIDlet is captured before confirming, so the wait below can tell when the
        // bridge stops reporting it.
        final MIDlet game = MIDletBridge.getCurrentMIDlet();
        Midp2.keyTo(Phone.FIRE, 99);
        // The first background image is expected to be loaded once screen 99 is reached.
        assertTrue(canvas.backgroundImages[0] != null);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != game;
            }
        }, 10000));
    }
}
