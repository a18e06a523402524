import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class BombermanCanvas extends GameCanvas implements PlayerListener, CommandListener {
    public static int mode = 0;
    public static String message;
    public static boolean busy = false;
    public static boolean ready;
    public static int[] data;
    public static final boolean isMode16 = mode == 16;
    // When set, the optional second instruction line is included in the help text
    public static boolean showOptionalInstruction = true;
    public static int counter;
    public TextResource menu;
    public static int delayCounter;
    // Language codes (e.g. "en") and display names, read from lang.txt
    public static String[] helpLines;
    public static String[] labels;
    public static String[] instructionLines;
    public static int screenWidth;
    public static String[] gameTexts;
    public Image[] hudImages = new Image[16];
    public Random random;

    public void loadLanguages() {
        try {
            menu = new TextResource("lang.txt");
        } catch (Exception e) {}

        // Each line of the "lang" section has the form "code,name"
        String[] list = menu.getLines("lang");

        menu.entries.clear();
        menu = null;

        helpLines = new String[list.length];
        labels = new String[list.length];

        int languageCount = 0;
        for (int i = 0; i < list.length; i++) {
            // Find comma separator
            int j = list[i].indexOf(",");

            helpLines[languageCount] = list[i].substring(0, j);
            labels[languageCount] = list[i].substring(j + 1, list[i].length());

            // Only count a language whose text resource is present
            try {
                // A missing resource gives a null stream, so close() throws and the count stays
                // put; the next language then overwrites this slot.
                new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__")
                        .append(helpLines[languageCount]).append(".txt").toString())).close();
                languageCount++;
            } catch (Exception exception) {}
        }

        // Only the first delayCounter entries of helpLines and labels are usable languages.
        delayCounter = languageCount;
        System.gc();
    }

    public void translate(int languageIndex) {
        String suffix = new StringBuffer().append("__").append(helpLines[languageIndex]).toString();
        // Wrap width leaves 20 pixels of margin, e.g. 240 wide gives 220.
        int j = screenWidth - 20;

        try {
            // The old texts are released before loading so both sets are not held at once.
            gameTexts = null;
            instructionLines = null;

            System.gc();

            try {
                menu = new TextResource(new StringBuffer().append("/text").append(suffix).append(".txt").toString());
            } catch (Exception ex) {
                // Falls back to English when the localized text cannot be loaded.
                menu = new TextResource("/text__en.txt");
            }

            gameTexts = menu.getLines("game");

            String[] temp1 = menu.getLines("instr");

            // The "instr" section needs at least four lines. The "\\n" pieces are a backslash and
            // an n, not newline characters.
            instructionLines = wrapText(
                    (new StringBuffer().append(temp1[0])
                            .append(showOptionalInstruction ? new StringBuffer().append(" ").append(temp1[1]).toString() : "")
                            .append(" ").append(temp1[2])
                            .append("\\n\\nSuper Bomberman")
                            .append(new StringBuffer().append("\\nVersion: ")
                                    .append(((MIDlet) SB.getInstance()).getAppProperty("MIDlet-Version")).toString())
                            .append("\\n").append(temp1[3])
                            .toString()
                    ), j);

            // Store the chosen language in the settings
            openSettings();
            // Slot 9 holds the language index. It is stored only if every step above succeeded.
            setSetting(9, languageIndex);
            saveSettings();

            menu.entries.clear();
            menu = null;

            System.gc();
        } catch (Exception exception) {}

        try {
            // Images are loaded even when the text loading failed.
            loadImages(hudImages, new StringBuffer().append("/txt").append(suffix).append(".bin").toString(), false);
        } catch (Exception e) {}
    }

    private void drawOutlinedText(Graphics e, String t, int x, int y) {
        e.setColor(0);
        // A black copy one pixel down and right shows as a shadow under the white text.
        e.drawString(t, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        e.setColor(255, 255, 255);
        e.drawString(t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int randomInt(int bound) {
        if (bound == 0) return 0;
        // The remainder can be negative, e.g. -7 % 5 = -2 becomes 2, giving 0 to |bound|-1.
        return Math.abs(random.nextInt() % bound);
    }

}
