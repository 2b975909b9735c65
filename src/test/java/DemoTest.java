import static org.junit.Assert.*;

import org.junit.Test;

/** The upsell and its Buy; the demo's play time ends in the upsell, and Play and Levels go. */
public class DemoTest
{
  @Test
  public void sellsTheFullGameAndEndsThePlayTime() throws Exception
  {
    Phone.toMainMenu(true);
    MainMenuScreen demo = DeviceUtil.getMainMenuScreen();
    // State 4 is the demo; LevelsTest sets 1 for the full game.
    assertEquals(4, demo.getState());
    Phone.choose(0);
    Phone.waitState(25);
    assertEquals(DeviceUtil.getText(34), Phone.item(demo.menu, 0));
    // Soft key 1 shows 10 here, and two left soft presses make the one store request.
    assertEquals(10, Phone.softKey(1));
    Phone.key(Phone.LEFT_SOFT);
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitFor(new Phone.Check() { public boolean holds() { return Phone.requests.size() == 1; } }, 5000);
    assertEquals("http://localhost/store", Phone.requests.elementAt(0));
    // The request leaves the demo state as it was.
    assertEquals(4, demo.getState());
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(0);

    // The timer counts during the game only: menus leave it be.
    demo.timerLimit = 1500;
    Thread.sleep(500);
    assertEquals(0, demo.timerElapsed);
    Phone.choose(3);
    Phone.waitState(15);
    Phone.key(Phone.FIRE);
    Phone.waitState(25);
    assertEquals(DeviceUtil.getText(35), Phone.item(demo.menu, 0));
    // The ended demo writes record "demo", and a fresh screen turns option 5 down.
    assertNotNull(DeviceUtil.loadRecord("demo"));
    assertFalse(new MainMenuScreen().checkOption(5));

    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(0);
    // Slots 2 and 3, Levels and Play, are gone.
    assertNull(Phone.item(Phone.menu(), 2));
    assertNull(Phone.item(Phone.menu(), 3));
  }
}
