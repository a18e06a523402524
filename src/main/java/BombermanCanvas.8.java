import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BombermanCanvas  extends GameCanvas implements PlayerListener,CommandListener
{
  public static int mode = 0;
  public static String language;
  public static boolean paused = false;
  public static boolean needsRedraw;
  public static int[] settings;
  public static boolean loaded = false;
  public static boolean skipMusic = false;
  /**
   * Evaluated once during class initialization, after mode has taken its initial value. Later
   * changes to mode do not alter this constant.
   */
  public static final boolean firePressed = mode == 15;
  public static boolean firstDraw = true;
  public static int selectedRow = -1;
  public static int lastSlide = -1;
  // when set, soft keys are real Commands instead of drawn labels
  public static final boolean useTwoFrameSlides = mode == 16;
  public static boolean animate = true;
  public static int altImageSet = 0;
  public static String title;
  public static int altCharsetLength;
  public static Image fontImage;
  public static Image altFontImage;
  /**
   * Evaluated once at class load, so it follows the initial value of useTwoFrameSlides.
   */
  public static int offsetY = !useTwoFrameSlides ? 24 : 0;
  public static int slideDirection;
  public static int cacheSlides;
  public static int centerSoftKey;
  public GameWorld world;
  public static int selectedItem = 0;
  public static int itemCount;
  public static String[] strings;
  public static String[] menuItems;
  public static final String[] RTL_LANGUAGES = {"ar", "he", "fa", "ur"};
  public static final String[] NATIVE_FONT_LANGUAGES = {"ar", "he", "fa", "ur", "bg", "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};
  public static final String[] UNICODE_LANGUAGES = {"ar", "he", "fa", "ur", "bg", "vi", "th", "hi", "ru", "uk", "zh", "zh-tw"};
  public static String[] languageCodes;
  public static RecordStore recordStore;
  public static int frameCounter;
  public static int quitCode;
  public static int canvasWidth;
  public static int canvasHeight;
  public static int height;
  public static int scaledWidth;
  public Graphics graphics;
  public Image tiles[] = new Image[151];
  public Image[] altImages = new Image[151];
  public Player[] players = new Player[19];
  public int musicState = 1;
  public int activeTrack = -1;
  public int hoverIndex = -1;
  public int scrollSpeed = 50;
  public static int gameState;
  public int level;
  public int heldKeys;
  public int flags;
  public int gameState2;
  public int menuState;
  public static boolean firstFrame;
  public static Command okCommand;
  public static Command backCommand;
  public static int keyState;
  public static int pendingLevel;
  private static Image backBuffer;
  public int colorR;
  public int colorG;
  public int colorB;
  public static final int[] codeA;
  public static final int[] codeB;
  public static final int[] codeC;
  public static final int[] codeD;
  public static final int[] codeE;
  public static int bestScore2;
  public static int bestTime;
  public static int codeCIndex;
  public static int codeDIndex;
  public static int codeEIndex;
  public static boolean codeAMatched;
  public static boolean codeBMatched;
  public static boolean codeCMatched;
  public static boolean codeDMatched;
  public static boolean codeEMatched;

  public void exitApp()
  {
    gameState2 = -1;

    stopMusic(3);
    stopMusic(2);
    Thread.yield();
    ((MIDlet)SB.getInstance()).notifyDestroyed();
    Thread.yield();
  }

  public void playerUpdate(Player player, String event, Object eventData)   {
  }

  public void updateMusic()
  {
    if (activeTrack == -1)
      return;
    if (players[activeTrack] == null)
      return;
    try {
      // restart the current track once it is no longer playing
      if ((musicState == 2) && (frameCounter - gameState > 10) && (players[activeTrack].getState() != Player.STARTED)) {
        startMusic(1, activeTrack);
      }
    } catch (Exception e) {
    }
  }

  public void loadMusic(int index) {
    try
    {
      // Tracks are resources named by index, so index 4 reads /4.mid.
      InputStream in = getClass().getResourceAsStream("/" + index + ".mid");

      players[index] = Manager.createPlayer(in, "audio/midi");
      try {
        players[index].addPlayerListener(this);
        players[index].realize();


        players[index].prefetch();
        // Reapplies the stored volume to every loaded player, including this new one.
        setMusicVolume(scrollSpeed);
      } catch (Exception e) {
      }
      in.close();
    } catch (Exception e) {
    }
  }

  public void stopMusic(int index) {
    // 2 releases the active track and 3 the hover track. Other values do nothing.
    if (index == 2)
      releasePlayer(activeTrack);
    else if (index == 3)
      releasePlayer(hoverIndex);
  }

  public void releasePlayer(int index)
  {
    if (index < 0)
      return;
    if (players[index] == null)
      return;
    try {
      players[index].stop();
      // Closed players are set to null, so the next playMusic reloads the track from its resource.
      if (canReleasePlayers()) {
        players[index].deallocate();
        players[index].close();
        players[index] = null;

        // Modes 60 to 69 skip the explicit garbage collection.
        if (mode / 10 != 6) {
          System.gc();
        }
      }
    } catch (Exception exc) {
    }
  }

  public boolean canReleasePlayers() {
    if ((mode / 10 != 2) && (mode != 50) && (mode / 10 != 6)) {
    }
    return true;
  }

  public void playMusic(int index, boolean loop) {
    // With skipMusic set, a quitCode of 1 swallows exactly one playback request and is then
    // cleared.
    if ((skipMusic) && (quitCode == 1)) {
      quitCode = 0;
      return;
    }
    // In mode 51, playback only proceeds while gameState is still 0.
    if ((mode == 51) && (gameState != 0)) {
      return;
    }
    if ((mode == 12) && (quitCode > 0)) {
      return;
    }
    gameState = frameCounter;

    if (players[index] == null) {
      loadMusic(index);
    }
    try
    {
      // -1 loops without end; 1 plays once.
      players[index].setLoopCount(loop ? -1 : 1);
    } catch (Exception e) {
    }
    try {
      if (mode == 12)
      {
        Thread.sleep(80L);
      }if (((mode == 12) || (mode == 11) || (mode == 14)) && (gameState2 != 22))
      {
        try {
          players[index].setMediaTime(0L);
        }
        catch (Exception e) {
        }
      }if (mode == 12)
      {
        Thread.sleep(80L);
      }
      players[index].start();
      if ((mode / 10 == 6) && (loop))
      {
        Thread.sleep(600L);
      }
    } catch (Exception e) {
    }
  }

  public void setMusicVolume(int volume)   {
    if (!animate) {
      return;
    }
    try
    {
      for (int i = 0; i < players.length; i++) {
        if (players[i] != null) {
          VolumeControl vc = (VolumeControl)((Controllable)players[i]).getControl("VolumeControl");
          if (vc != null) {
            // VolumeControl levels run from 0 to 100.
            vc.setLevel(volume);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void checkMode(int value)
  {
    if (level != 1)
      return;
  }

  public int power(int base, int exp)
  {
    // Callers need exp of 3 or below, because 256 to the 4th power overflows int to 0.
    if (exp == 0)
      return 1;
    int outI = 1;
    for (int outIdx = 0; outIdx < exp; outIdx++) {
      outI *= base;
    }
    return outI;
  }

  public int toUnsigned(byte b) {
    if (b >= 0)
      return b;
    // Maps -128..-1 onto 128..255, so -1 becomes 255.
    int i = b + 128;
    return i + 128;
  }

  // stores an int as four little-endian bytes in the given record
  public void saveInt(int out, int src)   {
    try {
      byte[] data = new byte[4];
      for (int i = 0; i < 4; i++) {
        // Little-endian by division: 258 gives bytes 2, 1, 0, 0.
        data[i] = (byte)(src / power(256, i) % 256);
      }
      // setRecord fails on an id that was never added, so placeholder records are created up to it
      // first.
      if (out >= recordStore.getNextRecordID()) {
        ensureRecords(out, recordStore);
      }
      recordStore.setRecord(out, data, 0, 4);
    } catch (Exception e) {
    }
  }

  public int loadInt(int record) {
    int result = 0;
    try {
      byte[] data = recordStore.getRecord(record);
      // A one-byte placeholder left by ensureRecords makes data[1] throw, so such a record takes
      // the default path below.
      for (int i = 0; i < 4; i++)
        result += toUnsigned(data[i]) * power(256, i);
    } catch (Exception exc) {
      // Any read failure yields 0, or for record 2 a default of 3 in mode 100 and 2 otherwise. The
      // default is written back so the next read finds it.
      result = 0;
      if (record == 2) {
        if (mode == 100) {
          result = 3;
        }
        else
          result = 2;
      }
      saveInt(record, result);
    }
    return result;
  }

  public int[] readIntBytes(int record, int length) {
    int[] values = new int[Math.max(length, 4)];
    int value = loadInt(record);
    for (int j = 0; j < values.length; j++) {
      // The byte cast sign-extends each entry, so a stored byte of 200 comes back as -56.
      values[j] = ((byte)(value / power(256, j) % 256));
    }
    if (record == 3) {
      for (int j = 0; j < values.length; j++)
        System.out.println("data[" + j + "]=" + values[j]);
    }
    return values;
  }

  public void saveIntArray(int record, int[] src) {
    int result = 0;
    for (int i = 0; i < 4; i++)
      result += toUnsigned((byte)src[i]) * power(256, i);
    saveInt(record, result);
  }

  public void openStore() {
    try {
      // On failure, recordStore keeps its previous value.
      recordStore = RecordStore.openRecordStore("sbman", true);
    } catch (Exception exc) {
    }
  }

  public void closeStore() {
    try {
      recordStore.closeRecordStore();
    } catch (Exception exc) {
    }
  }

  public boolean isFirstRun() {
    RecordStore rs = null;
    try {
      // Opening with create set makes an empty store on the first call, and that counts as a first
      // run.
      rs = RecordStore.openRecordStore("sbman", true);
      int numRecords = rs.getNumRecords();
      
      if (numRecords == 0) {
        return true;
      }
      rs.getRecord(1);
      rs.closeRecordStore();
      return false;
    }
    catch (Exception e)
    {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e2) {
      }
    }
    return true;
  }

  // adds empty records until the given record id exists
  public void ensureRecords(int targetID, RecordStore rs) {
    try {
      byte[] data = new byte[1];
      int nextID = rs.getNextRecordID();
      // Adds one record per id from the next free id up to targetID inclusive. With next id 3 and
      // target 5 it adds ids 3, 4 and 5.
      while (targetID >= nextID++) {
        rs.addRecord(data, 0, data.length);
      }
    } catch (Exception exc) {
    }
  }

  public void setSoftLabels(String leftLabel, String rightLabel)
  {
    setSoftKey(0, leftLabel);
    setSoftKey(1, rightLabel);
  }

  public void setColor(int r, int g, int b) {
    this.colorR = r;
    this.colorG = g;
    this.colorB = b;
  }

  public void fillColorRect(Graphics g, int x, int y, int width, int height)   {
    int oldColor = g.getColor();
    g.setColor(colorR, colorG, colorB);
    g.fillRect(x, y, width, height);
    g.setColor(oldColor);
  }

  public void fillClippedRect(Graphics g, int x, int y, int width, int height)   {
    if (y + height > BombermanCanvas.height)
    {
      height = BombermanCanvas.height - y;
    }
    fillColorRect(g, x, y, width, height);
  }

  public void drawCursor(Graphics g, int row, int col)   {
    if (gameState2 != 22)
    {
      // When the cursor has moved, its old rectangle is filled with the current colour before the
      // new one is drawn. gameState2 22 skips both fills.
      if ((selectedRow != row) || (lastSlide != col))
      {
        selectedRow = (selectedRow * 240 / 240);
        lastSlide = (lastSlide * 240 / 240);
        if (selectedRow != -1)
        {
          fillColorRect(g, selectedRow, lastSlide, tiles[63].getWidth(), tiles[63].getHeight());
        }
        selectedRow = row;
        lastSlide = col;
      }
      fillColorRect(g, row * 240 / 240, col * 240 / 240, tiles[63].getWidth(), tiles[63]
        .getHeight());
    }

    // Alternates between tiles 63 and 64 every four frames. Math.abs keeps the index valid once
    // frameCounter wraps negative.
    drawSpriteScaled(g, tiles, 63 + Math.abs(frameCounter % 8) / 4, row, col);
  }

  public void drawSprite(Graphics g, Image[] tiles, int idx, int x, int y)   {
    drawSpriteScaled(g, tiles, idx, x, y);
  }

  public void drawSpriteScaled(Graphics g, Image[] tiles, int idx, int x, int y)   {
    // The 240/240 factor leaves coordinates unchanged.
    x = x * 240 / 240;
    y = y * 240 / 240;
    // With altImageSet on, only this.tiles is drawn, using altImages. Other arrays draw nothing.
    if (altImageSet != 0) {
      if (tiles == this.tiles) {
        try {
          // Anchor 20 is TOP | LEFT.
          g.drawImage(altImages[idx], x, y, 20);
        } catch (Exception exc) {
        }
      }
      return;
    }

    if ((idx >= tiles.length) || (tiles[idx] == null)) {
      return;
    }
    g.drawImage(tiles[idx], x, y, 20);
  }

  // draws text with the bitmap font, falling back to the alternate font for other characters
  public void drawText(Graphics g, String text, int x, int y)   {
    x = x * 240 / 240;
    y = y * 240 / 240;

    if (fontImage == null) {
      return;
    }
    y -= 5;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // Lowercasing lets one glyph set serve both cases.
    char[] chars = text.toLowerCase().toCharArray();
    String normal = "abcdefghijklmnopqrstuvwxyz0123456789äöüñçáéíóúàèìòùâêîôû?¿!¡.:,/*#";

    for (int i = 0; i < chars.length; i++) {
      int normIdx = 0;
      // Reaching FONT_CHAR_COUNT means the character was not found. That count must not exceed the
      // length of normal.
      while (normal.charAt(normIdx) != chars[i]) {
        normIdx++;
        if (normIdx == FONT_CHAR_COUNT) {
          break;
        }
      }
      int cw = 6;
      // Glyph cells are 13 by 25 pixels, laid out FONT_COLUMNS per row. The whole sheet is drawn
      // shifted, and the clip shows only the one cell.
      int offsetX = normIdx % FONT_COLUMNS * 13;
      if (normIdx < FONT_CHAR_COUNT) {
        // Unknown characters advance 6 pixels as a blank gap.
        cw = 13;
      }
      int yOffset = 0;
      if ((mode == 13) && (clipH == 144)) {
        clipH = 208;
      }
      if (normIdx < FONT_CHAR_COUNT)
      {
        g.clipRect(x, y, cw, 25);
        g.drawImage(fontImage, x - offsetX, y - 25 * (normIdx / FONT_COLUMNS) - yOffset, 20);
      }
      else if (altFontImage != null) {
        int altIdx = 0;
        // title holds the alternate glyphs in sheet order, and only its first altCharsetLength
        // characters are searched.
        while (title.charAt(altIdx) != chars[i]) {
          altIdx++;
          if (altIdx == altCharsetLength) {
            break;
          }
        }
        cw = 6;
        if (altIdx < altCharsetLength) {
          cw = 13;
          offsetX = altIdx % FONT_COLUMNS * 13;

          g.clipRect(x, y, cw, 25);
          g.drawImage(altFontImage, x - offsetX, y - 25 * (altIdx / FONT_COLUMNS) - yOffset, 20);
        }
      }

      // Cells overlap by one pixel, the same -1 spacing that getTextWidth uses.
      x += cw - 1;
      // clipRect only narrows the clip, so the saved clip is restored after each glyph.
      g.setClip(clipX, clipY, clipW, clipH);
    }
  }

  public int getFrameHeight(Image[] tiles, int idx) {
    if ((tiles == null) || (idx >= tiles.length)) {
      return 10;
    }
    return tiles[idx].getHeight() * 240 / 240;
  }

  public int getFrameWidth(Image[] tiles, int idx) {
    if ((tiles == null) || (idx >= tiles.length)) {
      return 10;
    }
    return tiles[idx].getWidth() * 240 / 240;
  }

  public int getTextWidth(String text) {
    int charWidth = 13;

    int letterSpacing = -1;
    // Assumes every glyph is a full 13 pixels wide: "abc" gives 3*13 - 2 = 37.
    return (text.length() * charWidth + letterSpacing * (text.length() - 1)) * 240 / 240;
  }

  public final void setSoftKey(int softKey, String label)
  {
    // MIDP command types: 4 is OK and 2 is BACK. Mode 120 raises both priorities by one, keeping
    // their order.
    int commandType = 4;
    int commandType2 = 2;

    int priority1 = 0;
    int priority2 = 1;
    priority1 += (mode == 120 ? 1 : 0);
    priority2 += (mode == 120 ? 1 : 0);
    if (softKey == 0) {
      if ((label == null) && (okCommand != null)) {
        if (useTwoFrameSlides)
          removeCommand(okCommand);
        okCommand = null;
      } else {
        if (label == null) {
          // A null label with no command present returns here, so no redraw is scheduled.
          return;
        }
        if (okCommand == null) {
          okCommand = new Command(label, commandType, priority1);
          if (useTwoFrameSlides)
            addCommand(okCommand);
        }
        else if (!okCommand.getLabel().equals(label)) {
          if (useTwoFrameSlides)
            removeCommand(okCommand);
          okCommand = new Command(label, commandType, priority1);
          if (useTwoFrameSlides)
            addCommand(okCommand);
        }
      }
    }
    else if (softKey == 1) {
      if ((label == null) && (backCommand != null)) {
        if (useTwoFrameSlides)
          removeCommand(backCommand);
        backCommand = null;
      } else {
        if (label == null) {
          return;
        }
        if (backCommand == null) {
          backCommand = new Command(label, commandType2, priority2);
          if (useTwoFrameSlides)
            addCommand(backCommand);
        }
        else if (!backCommand.getLabel().equals(label)) {
          if (useTwoFrameSlides)
            removeCommand(backCommand);
          backCommand = new Command(label, commandType2, priority2);
          if (useTwoFrameSlides)
            addCommand(backCommand);
        }
      }

    }

    // Schedules the soft key bar to be redrawn on the next frame. renderFrame draws it when
    // frameCounter reaches this value.
    pendingLevel = (frameCounter + 1);
  }

  public void paint(Graphics g)
  {
    if (g == null)
      return;
    if (backBuffer == null)
      return;
    // While firstFrame is set, paint draws nothing. renderFrame clears it just before repaint and,
    // outside modes 70 and 71, sets it again afterwards, so paints the system requests between
    // frames leave the screen untouched.
    if (firstFrame) {
      return;
    }
    g.drawImage(backBuffer, 0, 0, 20);
  }

  public void renderFrame()
  {
    firstFrame = false;

    if ((!useTwoFrameSlides) && (frameCounter == pendingLevel))
      try {
        drawSoftKeys(graphics);
        pendingLevel = (-1);
      } catch (Exception exc) {
      }
    repaint();
    serviceRepaints();

    if ((mode == 70) || (mode == 71))
      try {
        Thread.sleep(20L);
      } catch (Exception exc) {
      }
    if ((mode != 70) && (mode != 71)) {
      firstFrame = true;
    }
    if (mode / 10 == 5) {
      try {
        Thread.sleep(25L);
      }
      catch (Exception exc) {
      }
    }
    if (mode == 90) {
    }
    if ((mode != 42) && (mode != 43)) {
      Thread.yield();
    }
    frameCounter += 1;
  }

  public void drawSoftKeys(Graphics g)   {
    if ((okCommand == null) && (backCommand == null)) {
      return;
    }
    if ((tiles != null) && (tiles[120] != null)) {
      int y = height;
      g.drawImage(tiles[120], (canvasWidth - tiles[120].getWidth()) / 2, y, 20);

      // Integer division truncates toward zero: with offsetY 24, (24 - 25) / 2 is 0 and yy becomes
      // y + 4.
      int yy = y + (4 + (offsetY - 25) / 2);
      int offset = 6;
      yy += 0;
      if (okCommand != null) {
        drawText(g, okCommand.getLabel(), offset, yy * 240 / 240);
      }
      if (backCommand != null)
        drawText(g, backCommand.getLabel(), scaledWidth - getTextWidth(backCommand.getLabel()) - offset, yy * 240 / 240);
    }
    else
    {
      return;
    }
  }

  public static final int packRgb(int r, int g, int b) {
    // Each component is masked to 0-255, so packRgb(255, 128, 0) is 0xFF8000.
    return ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
  }

  public void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception exc) {
    }
  }

  // returns the key state and clears the soft key bits
  public final int consumeKeyFlags()  {
    int k = keyState;
    // -2097153 and -4194305 are the complements of bits 21 and 22. The returned value still has
    // those bits, so each soft key press is reported once.
    keyState &= -2097153;
    keyState &= -4194305;
    return k;
  }

  public final void resetInput() {
    keyState = 0;
    flags = 0;
    heldKeys = 0;
  }

  /**
   * The back buffer is created once at the canvas size current at that time. Later size changes do
   * not resize it.
   */
  public final Graphics getGraphics() {
    if (backBuffer == null) {
      backBuffer = Image.createImage(canvasWidth, canvasHeight);
    }
    return backBuffer.getGraphics();
  }

  public void resetCodeA()
  {
    codeAMatched = false;
    bestScore2 = 0;
  }

  public void resetCodeB() {
    codeBMatched = false;
    bestTime = 0;
  }

  public void resetCodeC() {
    codeCMatched = false;
    codeCIndex = 0;
  }

  public void resetCodeD() {
    codeDMatched = false;
    codeDIndex = 0;
  }

  // tracks progress through each key code sequence, then records the key
  public void keyPressed(int keyCode) {
    // A wrong key restarts the sequence at 0 without being tested as its first element. Once a
    // code matches, its index returns to 0 on the next key while the matched flag stays set until
    // reset.
    if ((!codeAMatched) && (keyCode == codeA[bestScore2])) {
      if (++bestScore2 == codeA.length)
        codeAMatched = true;
    }
    else {
      bestScore2 = 0;
    }
    if ((!codeBMatched) && (keyCode == codeB[bestTime])) {
      if (++bestTime == codeB.length)
        codeBMatched = true;
    }
    else {
      bestTime = 0;
    }
    if ((!codeCMatched) && (keyCode == codeC[codeCIndex])) {
      if (++codeCIndex == codeC.length)
        codeCMatched = true;
    }
    else {
      codeCIndex = 0;
    }
    if ((!codeDMatched) && (keyCode == codeD[codeDIndex])) {
      if (++codeDIndex == codeD.length)
        codeDMatched = true;
    }
    else {
      codeDIndex = 0;
    }
    if ((!codeEMatched) && (keyCode == codeE[codeEIndex])) {
      if (++codeEIndex == codeE.length)
        codeEMatched = true;
    }
    else {
      codeEIndex = 0;
    }
    handleKey(keyCode, true);
  }

  public void keyReleased(int keyCode) {
    handleKey(keyCode, false);
  }

  private int handleKey(int keyCode, boolean pressed)   {
    // Codes 48 to 57 are the digit keys 0 to 9 and set bits 0 to 9. Code 42 (star) sets bit 10 and
    // code 35 (pound) sets bit 11.
    switch (keyCode)
    {
    case 48:
      if (pressed) {
        keyState |= 1;
      } else {
        keyState &= -2;
      }
      return 0;
    case 42:
      if (pressed) {
        keyState |= 1024;
      } else {
        keyState &= -1025;
      }
      return 10;
    case 35:
      if (pressed) {
        keyState |= 2048;
      } else {
        keyState &= -2049;
      }
      return 11;
    case 49:
      if (pressed) {
        keyState |= 2;
      } else {
        keyState &= -3;
      }
      return 10;
    case 50:
      if (pressed) {
        keyState |= 4;
      } else {
        keyState &= -5;
      }
      return 2;
    case 51:
      if (pressed) {
        keyState |= 8;
      } else {
        keyState &= -9;
      }
      return 10;
    case 52:
      if (pressed) {
        keyState |= 16;
      } else
        keyState &= -17;
      return 4;
    case 53:
      if (pressed) {
        keyState |= 32;
      } else {
        keyState &= -33;
      }
      return 5;
    case 54:
      if (pressed) {
        keyState |= 64;
      } else {
        keyState &= -65;
      }
      return 6;
    case 55:
      if (pressed) {
        keyState |= 128;
      } else {
        keyState &= -129;
      }
      return 7;
    case 56:
      if (pressed) {
        keyState |= 256;
      } else {
        keyState &= -257;
      }
      return 8;
    case 57:
      if (pressed) {
        keyState |= 512;
      } else {
        keyState &= -513;
      }
      return 9;

    }

    // Soft key codes set bit 21 or 22. Mode 20 also accepts their negated codes.
    if ((!useTwoFrameSlides) && ((keyCode == slideDirection) || ((mode == 20) && (keyCode == -slideDirection))))
    {
      if (pressed) {
        keyState |= 2097152;
      } else {
        keyState &= -2097153;
      }
      return 21;
    }if ((!useTwoFrameSlides) && ((keyCode == cacheSlides) || ((mode == 20) && (keyCode == -cacheSlides))))
    {
      if (pressed) {
        keyState |= 4194304;
      } else {
        keyState &= -4194305;
      }
      return 22;
    }

    // getGameAction throws on some key codes. The action then stays 0 and no bit changes.
    int action = 0;
    try {
      action = getGameAction(keyCode);
    }
    catch (Exception exc) {
    }
    // UP sets bit 17, RIGHT bit 18, DOWN bit 19, LEFT bit 16 and FIRE bit 20.
    switch (action) {
    case 1:
      if (pressed) {
        keyState |= 131072;
      } else {
        keyState &= -131073;
      }
      return 17;
    case 5:
      if (pressed) {
        keyState |= 262144;
      } else {
        keyState &= -262145;
      }
      return 18;
    case 6:
      if (pressed) {
        keyState |= 524288;
      } else {
        keyState &= -524289;
      }
      return 19;
    case 2:
      if (pressed) {
        keyState |= 65536;
      } else {
        keyState &= -65537;
      }
      return 16;
    case 8:
      if (pressed) {
        keyState |= 1048576;
      } else {
        keyState &= -1048577;
      }
      return 20;
    }
    return 0;
  }

  public void commandAction(Command c, Displayable d)   {
    // Command presses set the same bits as the drawn soft keys. Nothing here clears them;
    // consumeKeyFlags does.
    if ((useTwoFrameSlides) && (d == this)) {
      if (c == okCommand) {
        keyState |= 2097152;
      }
      if (c == backCommand)
        keyState |= 4194304;
    }
  }

  // splits text into lines that fit maxWidth; a literal "\n" forces a break
  public String[] wrapText(String text, int maxWidth)
  {
    // Short text skips measuring. With maxWidth 200, text of fewer than 11 characters comes back
    // as one line.
    if (text.length() < maxWidth / 20 + 1) {
      return new String[] { text };
    }
    int pos = 0;
    int textLength = text.length() - 1;
    Vector lines = new Vector(10);

    while (pos <= textLength) {
      StringBuffer line = new StringBuffer();
      int w = 0;
      int cut = 0;
      char c;
      do {
        c = text.charAt(pos);
        // Widths come from the font of graphics, not from the bitmap font that drawText uses.
        w += graphics.getFont().charWidth(c);

        if ((c == '\\') && 
          (text.charAt(pos + 1) == 'n')) {
          c = ' ';
          pos += 2;
          break;
        }

        // The character that overflows is not appended and pos stays on it, so it starts the next
        // line.
        if (w >= maxWidth) {
          break;
        }

        if (c == ' ') {
          cut = line.length();
        }

        line.append(c);
      }
      while (++pos <= textLength);

      String str = line.toString();
      if (pos <= textLength) {
        // A line that broke inside a word is cut after its last space, and pos is rewound to the
        // cut word. For example, "ab cd" with cut 2 keeps "ab " and steps pos back 2 to 'c'.
        if ((c != ' ') && (text.charAt(pos - 1) != ' ') && 
          (cut > 0)) {
          str = str.substring(0, cut + 1);
          pos -= line.length() - cut - 1;
        }
      }

      // A leading space left by the previous break is dropped.
      if ((str.length() > 0) && (str.charAt(0) == ' ')) {
        lines.addElement(str.substring(1, str.length()));
      }
      else
        lines.addElement(str);
    }
    String[] s = new String[lines.size()];
    lines.copyInto(s);
    return s;
  }

}
