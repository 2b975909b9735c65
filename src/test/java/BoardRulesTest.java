import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The board's rules: what pops and scores, falling and closing columns, the end of a game or level. */
public class BoardRulesTest
{
  static GameBoard board;

  static void set(String name, Object value) throws Exception
  {
    // Writes a private GameBoard field; an int field takes a boxed Integer.
    Field f = GameBoard.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(board, value);
  }

  /** A board of the given columns (bottom row last), the cursor on column x, row y. */
  static void lay(int[][] grid, int x, int y) throws Exception
  {
    set("grid", grid);
    set("columns", new Integer(grid.length));
    set("rows", new Integer(grid[0].length));
    set("cursorX", new Integer(x));
    set("cursorY", new Integer(y));
  }

  @Test
  public void popsFallsClosesAndEnds() throws Exception
  {
    Phone.toMainMenu(true);
    board = Phone.board();
    board.startLevel(0, 1);

    // A lone bubble does not pop.
    lay(new int[][] { { 1, 2, 1 }, { 2, 1, 2 } }, 0, 0);
    board.handleKey(Phone.FIRE, 0);
    assertEquals(0, GameBoard.getScore());
    // The grid is left as it was.
    assertArrayEquals(new int[] { 1, 2, 1 }, ((int[][]) Phone.get(board, "grid"))[0]);

    // Three reds score 3 * 2; the blue above falls, the emptied column closes up.
    lay(new int[][] { { 0, 2, 1 }, { 0, 0, 1 }, { 0, 3, 1 } }, 1, 2);
    board.handleKey(Phone.FIRE, 0);
    assertEquals(6, GameBoard.getScore());
    int[][] grid = (int[][]) Phone.get(board, "grid");
    assertArrayEquals(new int[] { 0, 0, 2 }, grid[0]);
    assertArrayEquals(new int[] { 0, 0, 3 }, grid[1]);
    assertArrayEquals(new int[] { 0, 0, 0 }, grid[2]);

    // No move left ends a score game once: 4, then the message waits for a key, then 3.
    assertEquals(4, board.update(10));
    assertEquals(0, board.update(10));
    board.handleKey('1', 0);
    assertEquals(3, board.update(10));

    // A level with more than five bubbles left fails; with none it is cleared with three stars.
    board.selectLevel(0);
    lay(new int[][] { { 1, 2, 1 }, { 2, 1, 2 } }, 0, 0);
    // Six bubbles are left, one more than five.
    board.update(10);
    assertEquals(13, ((Integer) Phone.get(GameBoard.class, "state")).intValue());
    board.selectLevel(0);
    // Two touching bubbles of one colour pop, leaving the board empty.
    lay(new int[][] { { 0, 1 }, { 0, 1 } }, 0, 1);
    board.handleKey(Phone.FIRE, 0);
    board.update(10);
    assertTrue(board.isCompleted());
    assertEquals(3, GameBoard.getLevelScores()[0]);
    assertEquals(1, GameBoard.getLevelFlags()[0]);
    assertEquals(2, MenuScreen.levelStatus[0]);
    assertTrue(GameBoard.isUnlocked(1));
    assertTrue(GameBoard.dirty);

    // A locked level is not played: the highest open one is.
    board.selectLevel(7);
    assertEquals(1, board.selection);
  }
}
