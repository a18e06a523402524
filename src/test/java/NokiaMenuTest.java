/*
 * Drives one running game through its menus with simulated key presses. Each test starts on the
 * screen the previous one left, so JUnit must run them in ascending name order (a_, aa_, b_ … g_).
 * startGame captures the canvas and the MIDlet once. The tests then read the canvas's fields and
 * the saved records to see what the keys did. The last test ends the MIDlet, so nothing can follow
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import phone.Phone;
import unnamed.IniResource;

/** Start, language picker, title, options, help, volume and exit: one start, jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NokiaMenuTest {

    /**
     * Shared by every test; instance fields such as soundMode and musicVolume are read straight
     * from it.
     */
    static GameCanvas canvas;
    /**
     * Kept so the exit test can tell when the emulator's current MIDlet is no longer this one.
     */
    static MIDlet midlet;

    @BeforeClass
    public static void startGame() {
        canvas = NokiaGame.start();
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void a_firstRunShowsLanguagePicker() {
        // State 2 is the picker shown on a first run; it must offer a real choice and one name per
        // language.
        NokiaGame.waitState(2);
        assertTrue(GameCanvas.languageCount > 1);
        assertEquals(GameCanvas.languageCount, GameCanvas.langNames.length);
    }

    @Test
    public void aa_framesAreAtLeast80msApart() {
        // Counts frames over 2 s of wall time. At one frame per 80 ms at most 2000 / 80 + 1 = 26
        // may pass, the +1 allowing for a frame at each edge of the window.
        int frames = GameCanvas.stateFrame;
        Phone.sleep(2000);
        frames = GameCanvas.stateFrame - frames;
        assertTrue(frames + " frames in 2 s", frames <= 2000 / 80 + 1);
    }

    @Test
    public void b_pickedLanguageIsLoadedAndSaved() throws Exception {
        // DOWN moves the picker from entry 0 to entry 1 and FIRE confirms, so language 1 must be
        // active and stored in record 9.
        NokiaGame.press(Phone.DOWN, Phone.FIRE);
        NokiaGame.waitState(3);
        assertEquals(1, GameCanvas.currentLanguage);
        assertEquals(1, NokiaGame.record(9));
        // Reloads the chosen language's text file from the classpath and compares its "game"
        // section with what the canvas loaded.
        IniResource text = new IniResource("/text__" + GameCanvas.langCodes[1] + ".txt");
        assertArrayEquals(text.getLines("game"), GameCanvas.gameTexts);
        assertTrue(GameCanvas.instructionText.length > 0);
    }

    @Test
    public void c_soundModeIsToggledAndSaved() {
        // UP and FIRE on the title lead to the options screen (state 4), where FIRE flips
        // soundMode; record 2 must already hold the new value.
        NokiaGame.press(Phone.UP, Phone.FIRE);
        NokiaGame.waitState(4);
        int before = canvas.soundMode;
        NokiaGame.press(Phone.FIRE);
        assertNotEquals(before, canvas.soundMode);
        assertEquals(canvas.soundMode, NokiaGame.record(2));
    }

    @Test
    public void d_languageIsChangedInOptions() throws Exception {
        // The next options row switches language; from 1 it returns to 0, and after 500 ms both
        // the current language and record 9 show 0 with the texts reloaded.
        NokiaGame.press(Phone.DOWN, Phone.FIRE);
        Phone.sleep(500);
        assertEquals(0, GameCanvas.currentLanguage);
        assertEquals(0, NokiaGame.record(9));
        IniResource text = new IniResource("/text__" + GameCanvas.langCodes[0] + ".txt");
        assertArrayEquals(text.getLines("game"), GameCanvas.gameTexts);
    }

    @Test
    public void e_helpTextOpensAndCloses() {
        NokiaGame.press(Phone.DOWN, Phone.FIRE);
        NokiaGame.waitState(5);
        // Holding DOWN for 600 ms gives the game loop several frames in which to scroll.
        Phone.hold(Phone.DOWN, 600);
        // the text scrolls only when it has more lines than fit
        assertEquals(GameCanvas.helpLineCount > GameCanvas.helpVisibleLines, GameCanvas.helpScroll > 0);
        // SOFT_RIGHT leaves help and returns to the options screen.
        NokiaGame.press(Phone.SOFT_RIGHT);
        NokiaGame.waitState(4);
    }

    @Test
    public void f_volumeKeys() {
        // If the toggle in c_ left sound off, UP, UP and FIRE reach it again so the volume keys
        // are tried with sound on.
        if (canvas.soundMode == 0) {
            NokiaGame.press(Phone.UP, Phone.UP, Phone.FIRE);
        }
        // Holding 9 for 1.5 s must reach the ceiling of 100, and holding 7 for 2.5 s the floor of
        // 10, whatever volume it started from.
        Phone.hold(NokiaGame.KEY_9, 1500);
        assertEquals(100, canvas.musicVolume);
        Phone.hold(NokiaGame.KEY_7, 2500);
        assertEquals(10, canvas.musicVolume);
    }

    @Test
    public void g_exitAsksThenSaysGoodbye() {
        // SOFT_RIGHT goes from options to the title (3), then to the exit prompt (98). A further
        // SOFT_RIGHT backs out to the title, so the prompt is reached twice and only the second
        // time confirmed with FIRE.
        NokiaGame.press(Phone.SOFT_RIGHT);
        NokiaGame.waitState(3);
        NokiaGame.press(Phone.SOFT_RIGHT);
        NokiaGame.waitState(98);
        NokiaGame.press(Phone.SOFT_RIGHT);
        NokiaGame.waitState(3);
        NokiaGame.press(Phone.SOFT_RIGHT);
        NokiaGame.waitState(98);
        NokiaGame.press(Phone.FIRE);
        // State 99 is the goodbye; the emulator then has 10 s to drop or replace this MIDlet.
        NokiaGame.waitState(99);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 10000));
    }
}
