import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, CommandListener
{

    static int gameMode = 0;
    static int[] stateTable;
    /**
     * This is evaluated once, when the class is initialized, from gameMode's value at that moment.
     * Assigning gameMode later does not change it.
     */
    static final boolean compactMode = gameMode == 16;
    // key codes of the left and right soft keys
    static int sceneTimer;
    static int counter;
    static int screenWidth;
    static int screenHeight;
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    public Graphics canvasGraphics;
    public Player[] players;
    public int eventFlags;
    public int actionCount;
    public Font font;
    public Vector objects;
    static Command okCommand;
    static Command backCommand;
    static int hitFlash;

    private static Image cachedImage;

    static final int[] cheatCodeOne;
    static final int[] cheatCodeTwo;
    static final int[] cheatCodeThree;
    static final int[] cheatCodeFour;
    static final int[] cheatCodeFive;
    static int cheatIndexOne;
    static int cheatIndexTwo;
    static int cheatIndexThree;

    static int cheatIndexFour;
    static int cheatIndexFive;
    static boolean cheatOneDone;
    static boolean cheatTwoDone;
    static boolean cheatThreeDone;
    static boolean cancelRequested;
    static boolean cheatFiveDone;

    public final void pause (long time)
    {
        try
        {
            // If the sleep is interrupted, it ends early without any signal to the caller.
            Thread.sleep(time);
        }
        catch (Exception ignored)
        {
        }
    }

    public final int consumeSoftKeyFlags ()
    {
        int flags = hitFlash;
        // Soft-key bits are reported once and then cleared here, even if the key is still held.
        // This matters for commandAction, which sets these bits but has no matching release.
        hitFlash &= ~0x200000;
        hitFlash &= ~0x400000;
        return flags;
    }

    public final void resetKeys ()
    {
        // All held-key bits are cleared, so a key still down stays unreported until it is released
        // and pressed again.
        hitFlash = 0;
        actionCount = 0;
        eventFlags = 0;
    }

    public final Graphics getOffscreenGraphics ()
    {
        // The image is created once at the screen size at that time. A later change to screenWidth
        // or screenHeight does not resize it.
        if (cachedImage == null)
        {
            cachedImage = Image.createImage(screenWidth, screenHeight);
        }

        // Each call returns a fresh Graphics, so clip, colour and translation set by an earlier
        // caller do not carry over.
        return cachedImage.getGraphics();
    }


    public final void resetCheatOne ()
    {
        cheatOneDone = false;
        cheatIndexOne = 0;
    }

    public final void resetCheatTwo ()
    {
        cheatTwoDone = false;
        cheatIndexTwo = 0;
    }

    public final void resetCheatThree ()
    {
        cheatThreeDone = false;
        cheatIndexThree = 0;
    }

    public final void resetCheatFour ()
    {
        cancelRequested = false;
        cheatIndexFour = 0;
    }

    public final void keyPressed (int keyCode)
    {
        // Once a sequence completes, its done flag short-circuits the array lookup, so an index
        // equal to the array length is never used to read the array. A wrong key restarts that
        // sequence from its first key.
        if (!cheatOneDone && keyCode == cheatCodeOne[cheatIndexOne])
        {
            cheatIndexOne++;
            if (cheatIndexOne == cheatCodeOne.length)
            {
                cheatOneDone = true;
            }
        }
        else
        {
            cheatIndexOne = 0;
        }

        if (!cheatTwoDone && keyCode == cheatCodeTwo[cheatIndexTwo])
        {
            cheatIndexTwo++;
            if (cheatIndexTwo == cheatCodeTwo.length)
            {
                cheatTwoDone = true;
            }
        }
        else
        {
            cheatIndexTwo = 0;
        }

        if (!cheatThreeDone && keyCode == cheatCodeThree[cheatIndexThree])
        {
            cheatIndexThree++;
            if (cheatIndexThree == cheatCodeThree.length)
            {
                cheatThreeDone = true;
            }
        }
        else
        {
            cheatIndexThree = 0;
        }

        if (!cancelRequested && keyCode == cheatCodeFour[cheatIndexFour])
        {
            cheatIndexFour++;
            if (cheatIndexFour == cheatCodeFour.length)
            {
                cancelRequested = true;
            }
        }
        else
        {
            cheatIndexFour = 0;
        }

        if (!cheatFiveDone && keyCode == cheatCodeFive[cheatIndexFive])
        {
            cheatIndexFive++;
            if (cheatIndexFive == cheatCodeFive.length)
            {
                cheatFiveDone = true;
            }
        }
        else
        {
            cheatIndexFive = 0;
        }

        updateKeyState(keyCode, true);
    }

    public final void keyReleased (int keyCode)
    {
        updateKeyState(keyCode, false);
    }

    private int updateKeyState (int keyCode, boolean pressed)
    {
        // hitFlash holds one bit per held key: keypad 0-9 use bits 0-9, star and pound use 0x400
        // and 0x800, directions use 0x10000-0x80000, fire uses 0x100000, and the soft keys use
        // 0x200000 and 0x400000. Keypad codes are matched first, so a digit key never sets a
        // direction bit.
        switch (keyCode)
        {
            case KEY_NUM0:
                if (pressed)
                {
                    hitFlash |= 1;
                }
                else
                {
                    hitFlash &= (~1);
                }
                return 0;
            case KEY_NUM1:
                if (pressed)
                {
                    hitFlash |= 2;
                }
                else
                {
                    hitFlash &= (~2);
                }
                return 10;
            case KEY_NUM2:
                if (pressed)
                {
                    hitFlash |= 4;
                }
                else
                {
                    hitFlash &= (~4);
                }
                return 2;
            case KEY_NUM3:
                if (pressed)
                {
                    hitFlash |= 8;
                }
                else
                {
                    hitFlash &= (~8);
                }
                return 10;
            case KEY_NUM4:
                if (pressed)
                {
                    hitFlash |= 0x10;
                }
                else
                {
                    hitFlash &= (~0x10);
                }
                return 4;
            case KEY_NUM5:
                if (pressed)
                {
                    hitFlash |= 0x20;
                }
                else
                {
                    hitFlash &= (~0x20);
                }
                return 5;
            case KEY_NUM6:
                if (pressed)
                {
                    hitFlash |= 0x40;
                }
                else
                {
                    hitFlash &= (~0x40);
                }
                return 6;
            case KEY_NUM7:
                if (pressed)
                {
                    hitFlash |= 0x80;
                }
                else
                {
                    hitFlash &= (~0x80);
                }
                return 7;
            case KEY_NUM8:
                if (pressed)
                {
                    hitFlash |= 0x100;
                }
                else
                {
                    hitFlash &= (~0x100);
                }
                return 8;
            case KEY_NUM9:
                if (pressed)
                {
                    hitFlash |= 0x200;
                }
                else
                {
                    hitFlash &= (~0x200);
                }
                return 9;
            case KEY_STAR:
                if (pressed)
                {
                    hitFlash |= 0x400;
                }
                else
                {
                    hitFlash &= (~0x400);
                }
                return 10;
            case KEY_POUND:
                if (pressed)
                {
                    hitFlash |= 0x800;
                }
                else
                {
                    hitFlash &= (~0x800);
                }
                return 11;
            default:
                if (!compactMode)
                {
                    // Soft keys are checked before getGameAction, so a soft key never also sets a
                    // direction or fire bit. In gameMode 20, the negated key code is accepted as
                    // well.
                    if (keyCode == sceneTimer || gameMode == 20 &&
                                                 keyCode == -sceneTimer)
                    {
                        if (pressed)
                        {
                            hitFlash |= 0x200000;
                        }
                        else
                        {
                            hitFlash &= (~0x200000);
                        }
                        return 21;
                    }
                    else if (keyCode == counter || gameMode == 20 &&
                                                   keyCode == -counter)
                    {
                        if (pressed)
                        {
                            hitFlash |= 0x400000;
                        }
                        else
                        {
                            hitFlash &= (~0x400000);
                        }
                        return 22;
                    }
                }
                // getGameAction may throw for a key code it does not know. In that case gameAction
                // stays 0 and no direction bit changes.
                int gameAction = 0;
                try
                {
                    gameAction = getGameAction(keyCode);
                }
                catch (Exception ignored)
                {
                }
                switch (gameAction)
                {
                    case Canvas.UP:
                        if (pressed)
                        {
                            hitFlash |= 0x20000;
                        }
                        else
                        {
                            hitFlash &= (~0x20000);
                        }
                        return 17;
                    case Canvas.LEFT:
                        if (pressed)
                        {
                            hitFlash |= 0x10000;
                        }
                        else
                        {
                            hitFlash &= (~0x10000);
                        }
                        return 16;
                    case Canvas.RIGHT:
                        if (pressed)
                        {
                            hitFlash |= 0x40000;
                        }
                        else
                        {
                            hitFlash &= (~0x40000);
                        }
                        return 18;
                    case Canvas.DOWN:
                        if (pressed)
                        {
                            hitFlash |= 0x80000;
                        }
                        else
                        {
                            hitFlash &= (~0x80000);
                        }
                        return 19;
                    case Canvas.FIRE:
                        if (pressed)
                        {
                            hitFlash |= 0x100000;
                        }
                        else
                        {
                            hitFlash &= (~0x100000);
                        }
                        return 20;
                }
        }
        return 0;
    }

    public final void commandAction (Command c, Displayable d)
    {
        // In compact mode, soft keys arrive as commands and are only recorded when this canvas is
        // the source.
        if (compactMode && d == this)
        {
            if (c == okCommand)
            {
                hitFlash |= 0x200000;
            }

            if (c == backCommand)
            {
                hitFlash |= 0x400000;
            }
        }
    }

    /**
     * This splits text into lines that fit in length pixels, measured with the current font of
     * canvasGraphics, so canvasGraphics must already be set.
     */
    final String[] wrapText (String text, int length)
    {
        // This shortcut skips measuring, assuming about 20 pixels per character at most. For
        // example, with width 176, any text under 9 characters is returned as a single line.
        if (text.length() < length / 20 + 1)
        {
            return new String[]{text};
        }

        char curChar;
        int charWidth;

        int accWidth = length;
        int index = 0;
        int prevChar;
        int maxSize = text.length() - 1;

        Vector textLines = new Vector(10);

        while (index <= maxSize)
        {
            StringBuffer line = new StringBuffer();
            curChar = 0;
            charWidth = 0;
            prevChar = 0;

            do
            {
                curChar = text.charAt(index);
                charWidth += canvasGraphics.getFont().charWidth(curChar);
                // The two-character sequence backslash-n forces a line break. Both characters are
                // skipped, and curChar is set to a space so the word rewind below does not run.
                if (curChar == '\\' && text.charAt(index + 1) == 'n')
                {
                    curChar = ' ';
                    index += 2;
                    break;
                }

                // The character that overflows is not appended, and index stays on it, so the next
                // line begins with it.
                if (charWidth >= accWidth)
                {
                    break;
                }
                if (curChar == ' ')
                {
                    // The last space position is recorded so the line can be cut back to a word
                    // boundary.
                    prevChar = line.length();
                }
                line.append(curChar);
            }
            while (++index <= maxSize);

            String lineString = line.toString();

            // If the loop stopped in the middle of a word and the line holds a space after its
            // first character, cut the line just after that space and rewind index so the cut word
            // starts the next line. For example, with line "go home" and prevChar 2, "go " is kept
            // and index moves back 7-2-1 = 4 characters.
            if (index <= maxSize && curChar != ' ' && text.charAt(index - 1) != ' ' && (prevChar > 0))
            {
                lineString = lineString.substring(0, prevChar + 1);
                index -= line.length() - prevChar - 1;
            }
            // A line that starts with the space left after a break has that space dropped.
            if ((lineString.length() > 0) && (lineString.charAt(0) == ' '))
            {
                textLines.addElement(lineString.substring(1, lineString.length()));
            }
            else
            {
                textLines.addElement(lineString);
            }
        }
        String[] returnLines = new String[textLines.size()];
        textLines.copyInto(returnLines);
        return returnLines;
    }
}
