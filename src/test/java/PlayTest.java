import static org.junit.Assert.*;

import org.junit.Test;

/** A score game to its end, its score ranked and saved, the message, the game menu; pause. */
public class PlayTest
{
  @Test
  public void playsAScoreGameToItsEnd() throws Exception
  {
    Phone.toMainMenu(true);
    Phone.choose(3);
    Phone.waitState(15);
    // 8 then fire starts the second mode, game type 1.
    Phone.key('8');
    Phone.key(Phone.FIRE);
    Phone.waitState(26);
    assertEquals(1, GameBoard.getGameType());
    // Normal: 3 + 1 colours.
    int most = 0;
    int[][] grid = Phone.grid();

    for (int x = 0; x < grid.length; x++)
      for (int y = 0; y < grid[x].length; y++)
        most = Math.max(most, grid[x][y]);

    assertEquals(4, most);

    // Pause shows "Paused" and any key continues.
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(8);
    assertEquals(DeviceUtil.getText(29), Phone.item(Phone.menu(), 0));
    // Any key continues, a digit too.
    Phone.key('3');
    Phone.waitState(26);

    int pops = 0;

    while (Phone.popAny())
      pops++;

    // Expects more than 5 pops before no pair is left.
    assertTrue(pops > 5);
    final int score = GameBoard.getScore();
    // The score takes place 1 and is saved as the first int of "scores"; the board goes to state
    // 7.
    Phone.waitFor(new Phone.Check() { public boolean holds() { return HighScoreScreen.scoreInfo[4] == 1; } }, 5000);
    assertEquals(score, HighScoreScreen.scoreTables[0][0][0]);
    assertEquals(score, new java.io.DataInputStream(new java.io.ByteArrayInputStream(DeviceUtil.loadRecord("scores"))).readInt());
    assertEquals(7, ((Integer) Phone.get(GameBoard.class, "state")).intValue());

    // The message stays until a key, then the game menu: Continue starts a new game.
    Phone.key('1');
    Phone.waitState(10);
    assertEquals(DeviceUtil.getText(30), Phone.item(Phone.menu(), 0));
    assertEquals(DeviceUtil.getText(21), Phone.item(Phone.menu(), 2));
    assertEquals(DeviceUtil.getText(31), Phone.item(Phone.menu(), 5));
    Phone.key(Phone.FIRE);
    Phone.waitState(26);
    // A new game starts at score 0 with pairs to pop.
    assertEquals(0, GameBoard.getScore());
    assertTrue(Phone.popAny());

    // The game menu's Main menu leaves the game.
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(10);
    // 88 and fire choose Main menu.
    Phone.keys("88");
    Phone.key(Phone.FIRE);
    Phone.waitState(0);
  }
}
