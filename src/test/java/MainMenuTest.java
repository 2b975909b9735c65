import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's visible slots, Play focused, each item's state, Exit asks "Quit?". */
public class MainMenuTest
{
  @Test
  public void showsItsSlotsAndOpensEachState() throws Exception
  {
    Phone.toMainMenu(true);
    MenuScreen menu = Phone.menu();
    // Slot 3, Play, is focused at the start; slots 1, 5, 8 and 9 stay empty.
    assertEquals(3, Phone.focus());
    assertEquals(DeviceUtil.getText(11), Phone.item(menu, 0));
    assertEquals(DeviceUtil.getText(39), Phone.item(menu, 4));
    int[] hidden = { 1, 5, 8, 9 };

    for (int i = 0; i < hidden.length; i++)
      assertNull(Phone.item(menu, hidden[i]));

    // Exit asks "Quit?"; its No goes back.
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(6);
    assertEquals(DeviceUtil.getText(20), Phone.item(Phone.menu(), 0));
    // No returns to the main menu, which the loop's first wait checks.
    Phone.key(Phone.RIGHT_SOFT);

    // Slot i opens state states[i]; About (7) leaves on fire, the others on Back.
    int[] slots = { 0, 2, 3, 6, 7, 10, 11, 4 };
    int[] states = { 25, 17, 15, 4, 20, 16, 7, 34 };

    for (int i = 0; i < slots.length; i++)
    {
      Phone.waitState(0);
      Phone.choose(slots[i]);
      Phone.waitState(states[i]);

      // "More games" has OK and Exit, and Exit ends the MIDlet: the Quit test takes them.
      if (states[i] != 34)
        Phone.key(states[i] == 7 ? Phone.FIRE : Phone.RIGHT_SOFT);
    }
  }
}
