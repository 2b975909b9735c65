import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing the MIDlet stops the music; resuming in a game shows "Paused", the time away uncounted. */
public class PauseResumeTest
{
  @Test
  public void pausesAndResumesDuringAGame() throws Exception
  {
    Phone.toMainMenu(true);
    Phone.choose(3);
    Phone.waitState(15);
    Phone.key(Phone.FIRE);
    Phone.waitState(26);
    Phone.waitSound(65595);

    // Pausing stops the music at once.
    MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
    assertEquals(0, DeviceUtil.getPlayingSound());
    // After 1.5 s away, every frame delta stays under 1000 ms, so the time away is not counted.
    Thread.sleep(1500);
    MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
    // Resuming in a game shows Paused (state 8), and 7 continues.
    Phone.waitState(8);
    int[] deltas = (int[]) Phone.get(GameMidlet.instance, "frameDeltas");

    for (int i = 0; i < deltas.length; i++)
      assertTrue(deltas[i] < 1000);

    Phone.key('7');
    Phone.waitState(26);
    Phone.waitSound(65595);

    // A pause and a resume that come while a frame runs (held here before its end) keep the game going.
    synchronized (GameMidlet.instance)
    {
      MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
      Thread.sleep(200);
      MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
    }
    // The game still ends up in Paused, as after a plain pause and resume.
    Phone.waitState(8);
  }
}
