/*
 * The platform layer under a MIDP game. Screen pushes each key press into a queue guarded by the
 * class lock, and beginFrame empties it and hands each code and type pair to GameMidlet.handleKey,
 * so keys reach the game on the frame loop's thread rather than the UI thread. setMidlet must come
 * before init, which creates and shows the Screen and splits the text table that getText reads.
 * One Player is kept together with its sound id, and it is reused or rebuilt by preparePlayer.
 * Soft key commands index the label, icon and action arrays that addResource fills.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The platform layer: the full-screen Canvas with its key queue and soft keys, resources and texts
 * from /res, record stores, MIDI sound and the game's single modules.
 */
public final class DeviceUtil
{
  // /res/65537 is the text table, one text a line.
  private static final int TEXTS = 65537;

  /**
   * Set by setMidlet; init, paint, beginFrame and getFlag all use it, so it must be set first.
   */
  private static GameMidlet midlet;
  private static Screen screen;
  private static DrawContext drawContext = new DrawContext();
  /**
   * Empty until init, so before then getText returns null for every id.
   */
  private static String[] texts = new String[0];

  /**
   * keyPressed drops every key while this is false.
   */
  private static boolean active;
  private static boolean paused;
  /**
   * Holds code and type pairs, so 64 ints hold 32 key events; further keys are dropped until
   * beginFrame empties the queue.
   */
  private static int[] keyQueue = new int[64];
  private static int keyCount;

  // Soft key resources by command: label text id, icon and action byte.
  private static int[] labels = new int[32];
  private static Image[] icons = new Image[32];
  private static int[] actions = new int[32];
  // The commands on the soft keys; position 1 is the left key, 3 the right.
  private static int[] softKeys = new int[4];

  /**
   * The only Player; playerSound is its resource id, and playerStarted says whether playSound has
   * started it since it was prepared.
   */
  private static Player player;
  private static int playerSound;
  private static boolean playerStarted;
  /**
   * The volume is soundLevel * 20, so 3 gives 60; 0 mutes.
   */
  private static int soundLevel = 3;

  /**
   * Both modules are created on first request and reused after that.
   */
  private static MainMenuScreen mainMenu;
  private static HighScoreScreen highScores;

  /** Turns the phone's keys into the MIDlet's handleKey calls and draws the soft key labels. */
  static final class Screen extends Canvas
  {
    Screen()
    {
      // Full-screen mode hands the soft key area to the canvas, so paint draws the labels itself.
      setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode)
    {
      if (!active)
        return;

      // -6 and -7 are the left and right soft keys of MIDP phones.
      if (keyCode == -6 || keyCode == -7)
      {
        // Position 1 is the left soft key and 3 the right; the command goes out with type 3, and a
        // position holding 0 sends nothing.
        int command = softKeys[keyCode == -6 ? 1 : 3];

        if (command != 0)
          queueKey(command, 3);
      }
      else
        queueKey(keyCode, 0);
    }

    protected void paint(Graphics g)
    {
      if (paused)
        return;

      // The game draws first and the layer over it, so the labels below end up on top of both.
      midlet.paint(g);
      midlet.paintLayer(g);

      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      // Resets the clip so that one left narrower by the painting above cannot cut off the labels
      // in the bottom corners.
      g.setClip(0, 0, getWidth(), getHeight());
      g.setFont(font);

      for (int position = 1; position <= 3; position += 2)
      {
        // For an empty position this looks up labels[0], but the check below skips it anyway.
        String label = getText(labels[softKeys[position]]);

        if (softKeys[position] == 0 || label == null)
          continue;

        int x = position == 1 ? 2 : getWidth() - 2;
        int anchor = Graphics.BOTTOM | (position == 1 ? Graphics.LEFT : Graphics.RIGHT);
        // A black copy one pixel right and down under the white one gives the label a shadow.
        g.setColor(0);
        g.drawString(label, x + 1, getHeight() - 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(label, x, getHeight() - 2, anchor);
      }
    }
  }

  public static void setMidlet(GameMidlet m)
  {
    midlet = m;
  }

  public static void init()
  {
    screen = new Screen();
    Display.getDisplay(midlet).setCurrent(screen);

    byte[] data = loadBytes(TEXTS);
    String all;

    // If decoding fails, or loadBytes gave an empty array, the table ends up with no texts.
    try
    {
      all = new String(data, "UTF-8");
    }
    catch (Exception e)
    {
      all = "";
    }

    // Only lines ending in '\n' become texts: for example, "A\nB\nC" gives 2 texts, A and B.
    int count = 0;

    for (int i = 0; i < all.length(); i++)
      if (all.charAt(i) == '\n')
        count++;

    texts = new String[count];

    // The counting above guarantees that each of the count lines finds its '\n'.
    for (int i = 0, start = 0; i < count; i++)
    {
      int end = all.indexOf('\n', start);
      texts[i] = all.substring(start, end);
      start = end + 1;
    }
  }

  private static synchronized void queueKey(int code, int type)
  {
    // An event is stored only when both of its slots fit, so a code is never split from its type.
    if (keyCount + 2 <= keyQueue.length)
    {
      keyQueue[keyCount++] = code;
      keyQueue[keyCount++] = type;
    }
  }

  public static void beginFrame()
  {
    int[] keys;
    int count;

    // The queue is copied and cleared under the lock, and the keys are then dispatched outside it,
    // so keyPressed is not blocked while the game handles them; keys pressed during dispatch wait
    // for the next frame.
    synchronized (DeviceUtil.class)
    {
      keys = new int[keyCount];
      System.arraycopy(keyQueue, 0, keys, 0, keyCount);
      count = keyCount;
      keyCount = 0;
    }

    for (int i = 0; i < count; i += 2)
      midlet.handleKey(keys[i], keys[i + 1]);
  }

  public static void flush()
  {
    // serviceRepaints blocks until the pending paint has run, so the frame is on screen when flush
    // returns.
    screen.repaint();
    screen.serviceRepaints();
  }

  public static synchronized void resetInput()
  {
    keyCount = 0;
  }

  public static void freeMemory()
  {
    System.gc();
  }

  public static int getWidth()
  {
    return screen.getWidth();
  }

  public static int getScreenWidth()
  {
    return getWidth();
  }

  public static int getHeight()
  {
    return screen.getHeight();
  }

  public static int getScreenHeight()
  {
    return getHeight();
  }

  public static int getSoftKeyHeight()
  {
    // The small bold system font that paint uses for the labels, plus a 2-pixel margin.
    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 2;
  }

  public static DrawContext getDrawContext()
  {
    return drawContext;
  }

  /** Arrows and fire become '2' '4' '6' '8' '5'; digits and other keys stay as they are. */
  public static int getGameAction(int keyCode)
  {
    // Digit keys are returned before any mapping, so that '2' stays '2' and is not read as a game
    // action.
    if (keyCode >= '0' && keyCode <= '9')
      return keyCode;

    int action;

    try
    {
      action = screen.getGameAction(keyCode);
    }
    catch (IllegalArgumentException e)
    {
      // getGameAction rejects an invalid key code with this exception; the code is then returned
      // unchanged.
      return keyCode;
    }

    switch (action)
    {
      case Canvas.UP:
        return '2';
      case Canvas.LEFT:
        return '4';
      case Canvas.RIGHT:
        return '6';
      case Canvas.DOWN:
        return '8';
      case Canvas.FIRE:
        return '5';
    }

    return keyCode;
  }

  public static int toNumericKey(int keyCode)
  {
    return getGameAction(keyCode);
  }

  /** The action byte of a soft key command: 0 select, 1 back, 2 other. */
  public static int getTouchAction(int command)
  {
    // Command 0 and any command out of range count as 2, other.
    return command > 0 && command < actions.length ? actions[command] : 2;
  }

  public static void setActive(boolean on)
  {
    active = on;
  }

  /** 0 paused, 1 resumed, 2 a frame is done. */
  public static void notifyState(int state)
  {
    // State 2, a finished frame, changes nothing here.
    if (state == 0)
      paused = true;
    else if (state == 1)
      paused = false;
  }

  public static void suspend()
  {
    stopSound();

    // Closing the player forces the next preparePlayer to build a new one.
    if (player != null)
    {
      player.close();
      player = null;
    }
  }

  /** Readies the player of a sound so that the next playSound of it starts at once. */
  public static void configure(int sound, int loops)
  {
    // Sounds 0 and -1 are not prepared, and at level 0 nothing is.
    if (sound == 0 || sound == -1 || soundLevel == 0)
      return;

    preparePlayer(sound, loops);
  }

  public static void addResource(int command, int labelTextId, Image icon, int action)
  {
    labels[command] = labelTextId;
    icons[command] = icon;
    actions[command] = action;
  }

  public static void setSoftKey(int command, int position)
  {
    softKeys[position] = command;
  }

  public static void loadResources(int command, int position)
  {
    setSoftKey(command, position);
  }

  public static void resetResources()
  {
    // Only positions 1 and 3 are read by keyPressed and paint.
    softKeys[1] = 0;
    softKeys[3] = 0;
  }

  public static Image loadImage(int id)
  {
    try
    {
      return Image.createImage("/res/" + id);
    }
    catch (Exception e)
    {
      // Any failure gives null, so callers must check the image before drawing it.
      return null;
    }
  }

  public static byte[] loadBytes(int id)
  {
    try
    {
      InputStream in = DeviceUtil.class.getResourceAsStream("/res/" + id);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      // Reads until read returns 0 or -1.
      for (int n = in.read(buffer); n > 0; n = in.read(buffer))
        out.write(buffer, 0, n);

      in.close();
      return out.toByteArray();
    }
    catch (Exception e)
    {
      // A missing resource ends up here through the null stream, and gives an empty array.
      return new byte[0];
    }
  }

  public static byte[] loadRecord(String name)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, false);
      // Only record 1 is read; a missing store gives null through the catch.
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** Writes the record's only entry; null deletes the record. */
  public static void saveRecord(String name, byte[] data)
  {
    try
    {
      if (data == null)
      {
        RecordStore.deleteRecordStore(name);
        return;
      }

      RecordStore store = RecordStore.openRecordStore(name, true);

      // The first save adds record 1, and later saves overwrite it.
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);

      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /** Text n of the table; an empty line or an id past the end is null. */
  public static String getText(int id)
  {
    // An empty line of the table counts as no text.
    if (id < 0 || id >= texts.length || texts[id].length() == 0)
      return null;

    return texts[id];
  }

  public static String getString(int id)
  {
    return getText(id);
  }

  private static void preparePlayer(int sound, int loops)
  {
    // A prepared player of the same sound that has not yet started is reused; any other player is
    // closed and a new one is built.
    if (player != null && playerSound == sound && !playerStarted)
      return;

    suspend();

    try
    {
      player = Manager.createPlayer(DeviceUtil.class.getResourceAsStream("/res/" + sound), "audio/midi");
      // Realizing and prefetching here lets the later start begin at once.
      player.realize();
      player.prefetch();
      player.setLoopCount(loops);
      playerSound = sound;
      playerStarted = false;
      // Applies the current level to the new player.
      setVolume();
    }
    catch (Exception e)
    {
      // With no player, the calls in playSound fail inside its try, so nothing plays.
      player = null;
    }
  }

  /** Plays a sound, looping forever for -1; nothing plays at sound level 0. */
  public static void playSound(int id, int loops)
  {
    if (soundLevel == 0)
      return;

    preparePlayer(id, loops);

    try
    {
      // Set again because a reused player may have been prepared with another loop count.
      player.setLoopCount(loops);
      player.start();
      playerStarted = true;
    }
    catch (Exception e)
    {
    }
  }

  public static void stopSound()
  {
    try
    {
      if (player != null)
        player.stop();
    }
    catch (Exception e)
    {
    }
  }

  /** The sound id that is playing now, 0 for none. */
  public static int getPlayingSound()
  {
    // Only a STARTED player counts, so a stopped or merely prefetched one gives 0.
    return player != null && player.getState() == Player.STARTED ? playerSound : 0;
  }

  public static void setSoundLevel(int level)
  {
    soundLevel = level;

    // Level 0 stops the current sound; any other level changes the volume of the current player.
    if (level == 0)
      stopSound();
    else
      setVolume();
  }

  private static void setVolume()
  {
    if (player == null)
      return;

    VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");

    if (volume != null)
      volume.setLevel(soundLevel * 20);
  }

  public static int getSoundLevel()
  {
    return soundLevel;
  }

  /** The MIDlet property Flag-n, null when absent. */
  public static String getFlag(int n)
  {
    // Reads the application property named Flag-n from the descriptor or manifest.
    return midlet.getAppProperty("Flag-" + n);
  }

  public static MainMenuScreen getMainMenu()
  {
    // Created on first use; later calls return the same instance.
    if (mainMenu == null)
      mainMenu = new MainMenuScreen();

    return mainMenu;
  }

  public static MainMenuScreen getMainMenuScreen()
  {
    return getMainMenu();
  }

  public static HighScoreScreen getHighScoreScreen()
  {
    if (highScores == null)
      highScores = new HighScoreScreen();

    return highScores;
  }
}
