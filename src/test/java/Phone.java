import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/** Test helper: the game in MicroEmulator without a window, the phone's keys, and a look inside. */
final class Phone
{
  /**
   * Fire is the 5 key; -6 and -7 are the soft key codes the screen receives.
   */
  static final int FIRE = '5';
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  /** The addresses the MIDlet asked the phone to open, and whether it said it was destroyed. */
  static final Vector requests = new Vector();
  static boolean destroyed;

  interface Check
  {
    boolean holds() throws Exception;
  }

  /** Starts the MIDlet as the jar would (its manifest as the jad). */
  static DCBubble start() throws Exception
  {
    // With "--rms memory" each start begins with no records; with "system" the MIDlet and the
    // tests share class loader and static fields.
    Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "DCBubble",
        "--propertiesjad", "src/main/jad/MANIFEST.MF" });
    final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
    // Records platformRequest addresses and notifyDestroyed, then passes every call on to the real
    // emulator.
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
        new Class[] { MicroEmulator.class }, new InvocationHandler()
        {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
          {
            if (method.getName().equals("platformRequest"))
              requests.addElement(args[0]);
            else if (method.getName().equals("notifyDestroyed"))
              destroyed = true;

            return method.invoke(emulator, args);
          }
        }));
    waitFor(new Check() { public boolean holds() { return GameMidlet.instance != null; } }, 5000);
    return (DCBubble) GameMidlet.instance;
  }

  static DeviceUtil.Screen screen()
  {
    return (DeviceUtil.Screen) Display.getDisplay(GameMidlet.instance).getCurrent();
  }

  /** Presses a key and waits for the frames that handle it. */
  static void key(int code) throws Exception
  {
    // Two syncs, since the first may only finish a frame that was already under way when the key
    // came.
    screen().keyPressed(code);
    sync();
    sync();
  }

  /** Waits until the frame running or queued now has run. */
  static void sync() throws Exception
  {
    // A one-element array, because the anonymous Runnable can only use final locals.
    final boolean[] done = new boolean[1];
    Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() { public void run() { done[0] = true; } });
    waitFor(new Check() { public boolean holds() { return done[0]; } }, 5000);
  }

  static void keys(String digits) throws Exception
  {
    for (int i = 0; i < digits.length(); i++)
      key(digits.charAt(i));
  }

  static Object get(Object target, String name) throws Exception
  {
    // A Class target reads a static field. The search walks up to the first class declaring the
    // name; a name no class declares ends in a NullPointerException past Object.
    Class c = target instanceof Class ? (Class) target : target.getClass();

    while (!hasField(c, name))
      c = c.getSuperclass();

    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target instanceof Class ? null : target);
  }

  private static boolean hasField(Class c, String name)
  {
    Field[] fields = c.getDeclaredFields();

    for (int i = 0; i < fields.length; i++)
      if (fields[i].getName().equals(name))
        return true;

    return false;
  }

  static Scene scene() throws Exception
  {
    return (Scene) get(GameMidlet.instance, "currentScene");
  }

  static GameScreen listener() throws Exception
  {
    return (GameScreen) get(scene(), "listener");
  }

  static MenuScreen menu() throws Exception
  {
    return (MenuScreen) get(scene(), "menu");
  }

  /** The text of a menu's item, null where the slot is empty. */
  static String item(MenuScreen menu, int slot) throws Exception
  {
    // A slot out of range throws rather than returning null.
    return ((boolean[]) get(menu, "present"))[slot] ? ((String[]) get(menu, "texts"))[slot] : null;
  }

  static int state() throws Exception
  {
    Scene s = scene();
    // Returns -1 while no scene is current.
    return s == null ? -1 : s.getState();
  }

  static void waitFor(Check check, long ms) throws Exception
  {
    // Polls every 20 ms; a check that already holds returns at once, and past the time limit the
    // test fails.
    long end = System.currentTimeMillis() + ms;

    while (!check.holds())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");

      Thread.sleep(20);
    }
  }

  static void waitSound(final int id) throws Exception
  {
    waitFor(new Check() { public boolean holds() { return DeviceUtil.getPlayingSound() == id; } }, 5000);
  }

  /** Waits until the scene has entered the state. */
  static void waitState(final int state) throws Exception
  {
    waitFor(new Check() { public boolean holds() throws Exception
    {
      // Also waits for the scene's loading to end, then 50 ms more.
      return state() == state && !((Boolean) get(scene(), "loading")).booleanValue();
    } }, 10000);
    Thread.sleep(50);
  }

  /** From the start to the main menu: music on or off on the "press a key" screen, fire skips the logo. */
  static DCBubble toMainMenu(boolean music) throws Exception
  {
    DCBubble game = start();
    // Soft key 1 showing 2 marks the "press a key" screen; state 19 is the logo animation.
    waitFor(new Check() { public boolean holds() { return softKey(1) == 2; } }, 10000);
    key(music ? LEFT_SOFT : RIGHT_SOFT);
    waitState(19);
    key(FIRE);
    waitState(0);
    return game;
  }

  /** Focuses a main menu slot and chooses it. */
  static void choose(int slot) throws Exception
  {
    // 8 moves down and 2 up, at most 15 times; fire then chooses whatever is focused.
    for (int i = 0; i < 15 && focus() != slot; i++)
      key(focus() < slot ? '8' : '2');

    key(FIRE);
  }

  static int focus() throws Exception
  {
    return ((Integer) get(menu(), "focus")).intValue();
  }

  static int softKey(int position)
  {
    try
    {
      // Wraps the checked exception, so checks declared without throws can call this.
      return ((int[]) get(DeviceUtil.class, "softKeys"))[position];
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  static GameBoard board() throws Exception
  {
    return (GameBoard) get(listener(), "board");
  }

  static int[][] grid() throws Exception
  {
    return (int[][]) get(board(), "grid");
  }

  /** Moves the cursor to a bubble that has a neighbour of its colour and pops them; false if none. */
  static boolean popAny() throws Exception
  {
    // The grid is [x][y] and 0 is empty; looking right and down is enough to find every adjacent
    // pair.
    int[][] grid = grid();

    for (int x = 0; x < grid.length; x++)
    {
      for (int y = 0; y < grid[x].length; y++)
      {
        int c = grid[x][y];

        if (c > 0 && ((x + 1 < grid.length && grid[x + 1][y] == c) || (y + 1 < grid[x].length && grid[x][y + 1] == c)))
        {
          GameBoard board = board();
          int dx = x - ((Integer) get(board, "cursorX")).intValue();
          int dy = y - ((Integer) get(board, "cursorY")).intValue();

          // Cursor keys are not waited for: 6 and 4 move x, 8 and 2 move y. Fire then waits up to
          // 5 s for the score to change.
          for (; dx != 0; dx -= dx > 0 ? 1 : -1)
            screen().keyPressed(dx > 0 ? '6' : '4');

          for (; dy != 0; dy -= dy > 0 ? 1 : -1)
            screen().keyPressed(dy > 0 ? '8' : '2');

          final int score = GameBoard.getScore();
          screen().keyPressed(FIRE);
          waitFor(new Check() { public boolean holds() { return GameBoard.getScore() != score; } }, 5000);
          return true;
        }
      }
    }

    return false;
  }
}
