/** Opens the "more games" address, text 40, in the phone's browser. */
public class ActionThread extends Thread
{
  /**
   * Runs on its own thread, so the caller goes on while the address opens.
   */
  public void run()
  {
    GameMidlet.openUrl(DeviceUtil.getText(40));
  }
}
