import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the high score table, read back from record "scores", Back; Reset after a yes empties it. */
public class HighScoresTest
{
  @Test
  public void showsAndResetsTheTable() throws Exception
  {
    Phone.toMainMenu(true);
    for (int i = 0; i < 5; i++)
      HighScoreScreen.scoreTables[0][i][0] = 50 - 10 * i;

    HighScoreScreen.saveScores();
    HighScoreScreen.scoreTables[0][0][0] = 0;
    new HighScoreScreen();
    assertEquals(50, HighScoreScreen.scoreTables[0][0][0]);

    Phone.choose(7);
    Phone.waitState(20);
    MenuScreen table = DeviceUtil.getHighScoreScreen().menu;
    assertEquals(DeviceUtil.getText(44), Phone.item(table, 0));
    assertEquals("1.  50", Phone.item(table, 1));
    assertEquals("5.  10", Phone.item(table, 5));
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(0);

    Phone.choose(7);
    Phone.waitState(20);
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(DeviceUtil.getText(33), Phone.item((MenuScreen) Phone.get(Phone.scene(), "dialog"), 0));
    Phone.key(Phone.LEFT_SOFT);
    assertEquals("1.  0", Phone.item(DeviceUtil.getHighScoreScreen().menu, 1));
    assertEquals(0, new java.io.DataInputStream(new java.io.ByteArrayInputStream(DeviceUtil.loadRecord("scores"))).readInt());
    assertEquals(20, Phone.state());
  }
}
