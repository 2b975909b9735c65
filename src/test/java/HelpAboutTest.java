import static org.junit.Assert.*;

import org.junit.Test;

/** Help shows its text and Back leaves; About has no soft keys and any key leaves it. */
public class HelpAboutTest
{
  @Test
  public void showsHelpAndAbout() throws Exception
  {
    Phone.toMainMenu(true);
    // Slot 10 opens Help (state 16), whose soft key 3 is Back.
    Phone.choose(10);
    Phone.waitState(16);
    assertEquals(DeviceUtil.getText(24), Phone.item(Phone.menu(), 0));
    assertEquals(5, Phone.softKey(3));
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(0);

    Phone.choose(11);
    Phone.waitState(7);
    assertEquals(DeviceUtil.getText(25), Phone.item(Phone.menu(), 0));
    assertEquals(0, Phone.softKey(1));
    assertEquals(0, Phone.softKey(3));
    // Any key leaves About, a digit too.
    Phone.key('9');
    Phone.waitState(0);
  }
}
