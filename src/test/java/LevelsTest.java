import static org.junit.Assert.*;

import org.junit.Test;

/** The level list, the hint, playing and clearing a level; progress saved in the full state. */
public class LevelsTest
{
  static void playOut() throws Exception
  {
    // Pops pairs until none is left.
    while (Phone.popAny())
      ;
  }

  @Test
  public void clearsALevelAndUnlocksTheNext() throws Exception
  {
    DCBubble game = Phone.toMainMenu(true);
    final GameScreen screen = Phone.listener();
    Phone.choose(2);
    Phone.waitState(17);
    MenuScreen list = Phone.menu();
    // The level list is menu 101; at the start only level 0 is unlocked.
    assertEquals(101, list.getId());
    assertEquals(DeviceUtil.getText(95), Phone.item(list, 0));
    assertTrue(GameBoard.isUnlocked(0));
    assertFalse(GameBoard.isUnlocked(1));

    // Fire shows the focused level's hint; Back closes it and stays in the list.
    Phone.key(Phone.FIRE);
    assertEquals(DeviceUtil.getText(108), Phone.item(screen.popupMenu, 0));
    Phone.key(Phone.RIGHT_SOFT);
    assertNull(screen.popupMenu);
    assertEquals(17, Phone.state());

    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(26);
    assertEquals(0, GameBoard.getGameType());
    Phone.waitSound(131072);
    playOut();
    // Status 2 marks a cleared level and the next one gets status 1; the best score is kept.
    Phone.waitFor(new Phone.Check() { public boolean holds() { return MenuScreen.levelStatus[0] == 2; } }, 5000);
    assertTrue(GameBoard.isUnlocked(1));
    assertEquals(1, MenuScreen.levelStatus[1]);
    assertTrue(MenuScreen.levelBest[0] > 0);
    // The demo saves no progress.
    assertNull(DeviceUtil.loadRecord("gamedata"));

    // The message, then the game menu, whose Continue starts the next level; in the full state
    // (set by this test) clearing it saves the progress in record "gamedata".
    Phone.key('1');
    Phone.waitState(10);
    // Switches to the full game, so that clearing a level saves.
    DeviceUtil.getMainMenuScreen().setState(1);
    Phone.key(Phone.FIRE);
    Phone.waitState(26);
    // Continue moves on to level 1.
    assertEquals(1, Phone.board().selection);
    playOut();
    Phone.waitFor(new Phone.Check() { public boolean holds() { return DeviceUtil.loadRecord("gamedata") != null; } }, 5000);

    // Read back at the next start.
    MenuScreen.levelStatus[1] = 0;
    GameBoard.getLevelStates()[2] = 0;
    new GameScreen(game, null, null);
    assertEquals(2, MenuScreen.levelStatus[1]);
    assertTrue(GameBoard.isUnlocked(2));
    // Progress is 2 after levels 0 and 1.
    assertEquals(2, GameBoard.getProgress());

    // After a cheat nothing is saved.
    byte[] saved = DeviceUtil.loadRecord("gamedata");
    Phone.key('1');
    Phone.waitState(10);
    // 88 and fire in the game menu go to the main menu, where 112 unlocks every level.
    Phone.keys("88");
    Phone.key(Phone.FIRE);
    Phone.waitState(0);
    Phone.keys("112");
    Phone.waitFor(new Phone.Check() { public boolean holds() throws Exception
    {
      return Phone.get(screen, "mainDialog") == null;
    } }, 5000);
    Phone.choose(2);
    Phone.waitState(17);
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(26);
    // The list opens on level 0 again.
    assertEquals(0, Phone.board().selection);
    playOut();
    Phone.waitFor(new Phone.Check() { public boolean holds() throws Exception
    {
      // Waits for board state 11; the record must then match the saved one byte for byte.
      return ((Integer) Phone.get(GameBoard.class, "state")).intValue() == 11;
    } }, 5000);
    assertTrue(java.util.Arrays.equals(saved, DeviceUtil.loadRecord("gamedata")));
  }
}
