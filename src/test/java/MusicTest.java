import static org.junit.Assert.*;

import org.junit.Test;

/** The menu tune in menus, the game's theme in the game, silence where updateMusic says. */
public class MusicTest
{
  @Test
  public void playsTheTuneOfEachState() throws Exception
  {
    Phone.toMainMenu(true);
    // This is the menu tune; options (state 4) are silent.
    Phone.waitSound(65593);
    Phone.choose(6);
    Phone.waitState(4);
    assertEquals(0, DeviceUtil.getPlayingSound());
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(0);
    Phone.waitSound(65593);

    Phone.choose(3);
    Phone.waitState(15);
    Phone.key(Phone.FIRE);
    Phone.waitState(26);
    // This is the game's theme; the game menu (state 10) is silent.
    Phone.waitSound(65595);
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(10);
    assertEquals(0, DeviceUtil.getPlayingSound());

    // The slider down to 0: nothing plays, in the game or back in the menus.
    Phone.keys("8444");
    assertEquals(0, DeviceUtil.getSoundLevel());
    // Slot 0, Continue, goes back into the game.
    Phone.choose(0);
    Phone.waitState(26);
    assertEquals(0, DeviceUtil.getPlayingSound());
  }
}
