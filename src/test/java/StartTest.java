import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: splash, "press a key", intro, loading bar, logo animation (fire skips), main menu. */
public class StartTest
{
  @Test
  public void startsToTheMainMenuWithMusic() throws Exception
  {
    long t0 = System.currentTimeMillis();
    Phone.toMainMenu(true);
    assertTrue(DCBubble.musicPlaying);
    assertEquals(0, Phone.state());
    System.out.println("to menu ms " + (System.currentTimeMillis() - t0));
  }
}
