import static org.junit.Assert.*;

import org.junit.Test;

/** "Quit?" Yes shows "more games": OK opens text 40 in the browser, Exit ends the MIDlet. */
public class QuitTest
{
  @Test
  public void quitsThroughMoreGames() throws Exception
  {
    Phone.toMainMenu(true);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(6);
    // Yes leads to "more games" (state 34), with soft keys 1 and 6.
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(34);
    assertEquals(1, Phone.softKey(1));
    assertEquals(6, Phone.softKey(3));

    Phone.key(Phone.LEFT_SOFT);
    Phone.waitFor(new Phone.Check() { public boolean holds() { return Phone.requests.size() == 1; } }, 5000);
    assertEquals(DeviceUtil.getText(40), Phone.requests.elementAt(0));
    // The request carries text 40 exactly as it stands.
    assertEquals("http://localhost/games", DeviceUtil.getText(40));

    // Exit ends the MIDlet, so no frame is waited for: only its end.
    Phone.screen().keyPressed(Phone.RIGHT_SOFT);
    // The proxy's notifyDestroyed flag is the only sign of the end.
    Phone.waitFor(new Phone.Check() { public boolean holds() { return Phone.destroyed; } }, 5000);
  }
}
