import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Test helper: the game in MicroEmulator without a window, and the phone's keys. */
final class Phone
{
  static final int FIRE = '5';
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  interface Check
  {
    boolean holds() throws Exception;
  }

  /** Starts the MIDlet as the jar would (its manifest as the jad) and waits for the scene. */
  static DCBubble start() throws Exception
  {
    Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "DCBubble",
        "--propertiesjad", "src/main/jad/MANIFEST.MF" });
    waitFor(new Check() { public boolean holds() { return GameMidlet.instance != null; } }, 5000);
    return (DCBubble) GameMidlet.instance;
  }

  static DeviceUtil.Screen screen()
  {
    return (DeviceUtil.Screen) Display.getDisplay(GameMidlet.instance).getCurrent();
  }

  static void key(int code) throws Exception
  {
    screen().keyPressed(code);
    Thread.sleep(150);
  }

  static void keys(String digits) throws Exception
  {
    for (int i = 0; i < digits.length(); i++)
      key(digits.charAt(i));
  }

  static Scene scene() throws Exception
  {
    java.lang.reflect.Field f = DCBubble.class.getDeclaredField("currentScene");
    f.setAccessible(true);
    return (Scene) f.get(GameMidlet.instance);
  }

  static int state() throws Exception
  {
    Scene s = scene();
    return s == null ? -1 : s.getState();
  }

  static void waitFor(Check check, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;

    while (!check.holds())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");

      Thread.sleep(20);
    }
  }

  static void waitState(final int state) throws Exception
  {
    waitFor(new Check() { public boolean holds() throws Exception { return state() == state; } }, 10000);
  }

  /** From the start to the main menu: music on or off on the "press a key" screen, fire skips the logo. */
  static DCBubble toMainMenu(boolean music) throws Exception
  {
    DCBubble game = start();
    waitFor(new Check() { public boolean holds() { return DeviceUtil.getFlag(16) != null && softKey(1) == 2; } }, 10000);
    key(music ? LEFT_SOFT : RIGHT_SOFT);
    waitState(19);
    key(FIRE);
    waitState(0);
    return game;
  }

  static int softKey(int position)
  {
    try
    {
      java.lang.reflect.Field f = DeviceUtil.class.getDeclaredField("softKeys");
      f.setAccessible(true);
      return ((int[]) f.get(null))[position];
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}
