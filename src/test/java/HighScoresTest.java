import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Scores ranked into the table, read back from record "scores", shown; Reset empties it. */
public class HighScoresTest
{
  /** Ends a score game with this score through GameScreen, as the board's result 4 does. */
  static void end(int score) throws Exception
  {
    // "score" is static, so it is set with no instance; "pending" belongs to the board.
    Field f = GameBoard.class.getDeclaredField("score");
    f.setAccessible(true);
    f.set(null, new Integer(score));
    f = GameBoard.class.getDeclaredField("pending");
    f.setAccessible(true);
    f.set(Phone.board(), new Integer(4));
    // This is the call the game's scene makes in state 26, where the result is read.
    Phone.listener().update(26, 0);
  }

  static int boardState() throws Exception
  {
    return ((Integer) Phone.get(GameBoard.class, "state")).intValue();
  }

  @Test
  public void ranksShowsAndResetsTheTable() throws Exception
  {
    Phone.toMainMenu(true);
    Phone.board().startLevel(0, 1);

    // Table 0 becomes 50, 40, 30, 20, 10.
    for (int i = 0; i < 5; i++)
      HighScoreScreen.scoreTables[0][i][0] = 50 - 10 * i;

    // A tie ranks below its equal; a score that beats no row is not ranked: game over.
    end(10);
    // 10 ties the last row and ranks below it: -1 means unranked, and board state 5 means game
    // over.
    assertEquals(-1, HighScoreScreen.scoreInfo[4]);
    assertEquals(5, boardState());
    end(30);
    // 30 ties row 3 and goes in below it at place 4, with board state 7. The table is then 50, 40,
    // 30, 30, 20.
    assertEquals(4, HighScoreScreen.scoreInfo[4]);
    assertEquals(7, boardState());

    // Saved, and read back at the next start.
    HighScoreScreen.scoreTables[0][0][0] = 0;
    // The constructor reads record "scores" back.
    new HighScoreScreen();
    assertEquals(50, HighScoreScreen.scoreTables[0][0][0]);

    Phone.choose(7);
    Phone.waitState(20);
    MenuScreen table = DeviceUtil.getHighScoreScreen().menu;
    assertEquals(DeviceUtil.getText(44), Phone.item(table, 0));
    assertEquals("1.  50", Phone.item(table, 1));
    assertEquals("4.  30", Phone.item(table, 4));
    assertEquals("5.  20", Phone.item(table, 5));
    // Focus is on the new row, slot 4, after the title in slot 0.
    assertEquals(4, ((Integer) Phone.get(table, "focus")).intValue());
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(0);

    Phone.choose(7);
    Phone.waitState(20);
    // Reset asks with text 33 first; the second left soft is Yes.
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(DeviceUtil.getText(33), Phone.item((MenuScreen) Phone.get(Phone.scene(), "dialog"), 0));
    Phone.key(Phone.LEFT_SOFT);
    assertEquals("1.  0", Phone.item(DeviceUtil.getHighScoreScreen().menu, 1));
    // The record's first int, the top score, is 0 too, and the table stays open.
    assertEquals(0, new java.io.DataInputStream(new java.io.ByteArrayInputStream(DeviceUtil.loadRecord("scores"))).readInt());
    assertEquals(20, Phone.state());
  }
}
