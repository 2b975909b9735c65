import javax.microedition.lcdui.Image;

/**
 * The demo ("try and buy") module. The demo is in force: getState() is 4. It allows three minutes
 * of play, counted by GameMidlet during the game; their end is kept in record "demo", and then Play
 * and Levels are gone. Buy opens the store address, text 41.
 */
public final class MainMenuScreen
{
  private static final int DEMO = 4;
  private static final int FULL = 1;

  public boolean timerActive;
  /**
   * 180000 ms is three minutes.
   */
  public int timerLimit = 180000;
  public int timerElapsed;
  public int timerState;
  public boolean active;
  public boolean locked;
  public MenuScreen menu;
  private int state = DEMO;

  public MainMenuScreen()
  {
    // Any saved "demo" record means the time ran out in an earlier session.
    if (DeviceUtil.loadRecord("demo") != null)
      timerState = 1;
  }

  public int getState()
  {
    return state;
  }

  /** The full state is set by a test's own call alone. */
  void setState(int state)
  {
    this.state = state;
  }

  /** The main menu's slot 0: "Buy full game" in the demo. */
  public String getMenuLabel()
  {
    return state == DEMO ? DeviceUtil.getText(11) : null;
  }

  /**
   * 2: the upsell can be shown; 4: Buy, opens the store; 5: the game can be played, which in the
   * demo starts its timer (GameMidlet counts it during the game only).
   */
  public boolean checkOption(int option)
  {
    switch (option)
    {
      case 2:
        return state == DEMO;
      case 4:
        return GameMidlet.openUrl(DeviceUtil.getText(41));
      case 5:
        // The timer runs only in the demo, and only while time is left.
        timerActive = state == DEMO && timerState == 0;
        // The full state can always play. The demo can play only until its time is over.
        return state != DEMO || timerState == 0;
    }

    return false;
  }

  /** Builds the upsell, or the time-over text once the play time has run out. */
  public void activate()
  {
    // The record is written on each activate after time-over, so a restart still finds the time
    // over.
    if (timerState == 1)
      DeviceUtil.saveRecord("demo", new byte[] { 1 });

    if (menu == null)
      menu = new MenuScreen();

    menu.setup(1, 1, 3);
    menu.setStyle(2, 25);
    menu.setSpacing(4);
    // Text 35 says the time is over, text 34 is the upsell.
    menu.setItem(0, 1, DeviceUtil.getText(timerState == 1 ? 35 : 34), (Image[]) null, -1);
    menu.setBounds(0, 0, DeviceUtil.getWidth(), DeviceUtil.getHeight() - DeviceUtil.getSoftKeyHeight());
    active = true;
  }

  /** getState() once the upsell is left, else 0. */
  public int update(int ms)
  {
    // getResult clears the result, so a chosen item is read here and dropped. Only -2 leaves.
    if (menu == null || menu.getResult() != -2)
      return 0;

    active = false;
    return getState();
  }
}
