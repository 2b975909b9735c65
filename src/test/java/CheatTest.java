import static org.junit.Assert.*;

import org.junit.Test;

/** 1 1 2 unlocks every level with text 19 for about 2 s; then 9 9 7 opens the text pager. */
public class CheatTest
{
  @Test
  public void unlocksLevelsThenPagesTheTexts() throws Exception
  {
    // Music on, so the test starts from the main menu.
    Phone.toMainMenu(true);
    final GameScreen screen = Phone.listener();
    // Level 12 starts locked; 112 unlocks it with status 1.
    assertFalse(GameBoard.isUnlocked(12));
    Phone.keys("112");
    assertTrue(GameBoard.isUnlocked(12));
    assertEquals(1, MenuScreen.levelStatus[12]);
    MenuScreen message = (MenuScreen) Phone.get(screen, "mainDialog");
    assertEquals(DeviceUtil.getText(19), Phone.item(message, 0));
    long shown = System.currentTimeMillis();
    Phone.waitFor(new Phone.Check() { public boolean holds() throws Exception
    {
      return Phone.get(screen, "mainDialog") == null;
    } }, 5000);
    // The message closes by itself after more than 1.5 s, within the 5 s wait.
    assertTrue(System.currentTimeMillis() - shown > 1500);

    Phone.keys("997");
    MenuScreen pager = (MenuScreen) Phone.get(screen, "mainDialog");
    // The pager opens on the page its key count left, then 6 and 4 step and wrap below 0.
    assertTrue(Phone.item(pager, 0).startsWith("2 / 152"));
    Phone.keys("64");
    // The page text is "index / count", two literal backslash-n pairs, then text 3.
    assertEquals("3 / 152\\n\\n" + DeviceUtil.getText(3), Phone.item(pager, 0));
    // From page 3, four steps back go 2, 1, 0, then wrap to 151, the last of 152.
    Phone.keys("4444");
    assertTrue(Phone.item(pager, 0).startsWith("151 / 152"));
    // 5 closes the pager and nothing else: the main menu stays.
    Phone.key(Phone.FIRE);
    assertNull(Phone.get(screen, "mainDialog"));
    Thread.sleep(200);
    assertEquals(0, Phone.state());
  }
}
