import javax.microedition.lcdui.Graphics;

/**
 * The game: a bubble breaker on a grid sized to the screen. The cursor moves with 2 4 6 8, 5 pops
 * the group of two or more same-coloured bubbles under it (score n * (n - 1)), bubbles fall and
 * empty columns close up. A score game (type 1) runs until no move is left; a level (type 0) is
 * cleared when no move is left and at most five bubbles remain.
 */
public final class GameBoard
{
  // Board states: playing, a message shown until a key, and finished once that key came.
  private static final int PLAYING = 0;
  private static final int FINISHED = 1;
  /**
   * Message states are odd and two apart, so (state - 5) / 2 gives 0 to 4.
   */
  private static final int GAME_OVER = 5;
  private static final int HIGH_SCORE = 7;
  private static final int LEVEL_CLEARED = 11;
  private static final int LEVEL_FAILED = 13;
  // Soft key commands of the board: Menu (left) and Pause (right).
  private static final int MENU_KEY = 3;
  private static final int PAUSE_KEY = 4;
  private static final int BACKDROP = 0x20030;
  private static final int[] COLOURS = { 0xE02020, 0x20C020, 0x3060FF, 0xF0D000, 0xC040E0 };
  private static final int LEVELS = 13;

  public static boolean dirty;
  public static int theme;
  private static int progress;
  private static byte[] levelStates = new byte[LEVELS];
  private static byte[] levelScores = new byte[LEVELS];
  private static byte[] levelFlags = new byte[LEVELS];
  private static int gameType;
  private static int score;
  private static int state = FINISHED;

  public int selection;
  private TextStyle textStyle;
  private TextStyle titleStyle;
  private ImageRef backdrop;
  private int[][] grid;
  private int columns;
  private int rows;
  private int cell;
  private int top;
  private int cursorX;
  private int cursorY;
  private int difficulty;
  private int level;
  // A result waiting for the next update: 1 pause, 2 game menu, 3 finished, 4 score game ended.
  private int pending;

  public GameBoard(TextStyle textStyle, TextStyle titleStyle)
  {
    this.textStyle = textStyle;
    this.titleStyle = titleStyle;
    // Level 0 is open whenever a board exists.
    levelStates[0] = 1;
  }

  public static int getProgress()
  {
    return progress;
  }

  /** Sets the highest level open; the level list's counts follow the levels' marks. */
  public static void setProgress(int p)
  {
    progress = p;

    // Opens every level up to p and never closes one. A cleared level (2) stays cleared.
    for (int i = 0; i <= p && i < LEVELS; i++)
      if (levelStates[i] == 0)
        levelStates[i] = 1;

    int cleared = 0;
    int stars = 0;

    for (int i = 0; i < LEVELS; i++)
    {
      // The counts come from MenuScreen's level arrays, not from levelStates.
      cleared += MenuScreen.levelStatus[i] == 2 ? 1 : 0;
      stars += MenuScreen.levelBest[i];
    }

    MenuScreen.setLevelCount(cleared);
    MenuScreen.setStarCount(stars);
  }

  public static byte[] getLevelStates()
  {
    return levelStates;
  }

  public static byte[] getLevelScores()
  {
    return levelScores;
  }

  public static byte[] getLevelFlags()
  {
    return levelFlags;
  }

  public static int getGameType()
  {
    return gameType;
  }

  public static int getScore()
  {
    return score;
  }

  public static boolean isUnlocked(int level)
  {
    return levelStates[level] != 0;
  }

  /** Shows a message over the board until a key: 5 game over, 7 new high score, 9 board cleared. */
  public static void setState(int n)
  {
    state = n;
  }

  public void reset()
  {
    score = 0;
    pending = 0;
  }

  /** Progress back to level 0 open. */
  public void clear()
  {
    for (int i = 0; i < LEVELS; i++)
    {
      levelStates[i] = 0;
      levelScores[i] = 0;
      levelFlags[i] = 0;
    }

    setProgress(0);
  }

  public void unlockAll()
  {
    setProgress(LEVELS - 1);
  }

  /** A score game: 3 + difficulty colours, the layout seeded by seed. */
  public void startLevel(int difficulty, int seed)
  {
    this.difficulty = difficulty;
    gameType = 1;
    theme = 0;
    level = seed;
    // COLOURS has five entries, so 3 + difficulty must stay at most 5.
    fill(3 + difficulty, seed);
  }

  /** Level n of the 13; a locked one gives the highest level open. */
  public void selectLevel(int n)
  {
    if (!isUnlocked(n))
      n = Math.min(progress, LEVELS - 1);

    selection = n;
    level = n;
    gameType = 0;
    theme = 1;
    // Levels 0 to 4 have three colours, 5 to 9 four, and 10 to 12 five.
    fill(3 + n / 5, n);
  }

  private void fill(int colours, int seed)
  {
    // A cell is at least 8 pixels, about eleven to a row. A 176-pixel screen gives 16-pixel cells
    // and 11 columns.
    cell = Math.max(8, DeviceUtil.getWidth() / 11);
    top = textStyle.getHeight() + 2;
    columns = DeviceUtil.getWidth() / cell;
    // Rows fill the space between the status line and the soft key labels. For example, (208 - 14
    // - 14) / 16 = 11 rows.
    rows = (DeviceUtil.getHeight() - top - DeviceUtil.getSoftKeyHeight()) / cell;
    grid = new int[columns][rows];
    // The same seed always gives the same layout.
    int random = seed * 7919 + 17;

    for (int x = 0; x < columns; x++)
    {
      for (int y = 0; y < rows; y++)
      {
        random = random * 1103515245 + 12345;
        // The int product wraps around. Bits 16 to 30 pick a colour from 1 to colours, and 0 stays
        // free for empty.
        grid[x][y] = 1 + ((random >>> 16) & 0x7FFF) % colours;
      }
    }

    score = 0;
    cursorX = 0;
    // The cursor starts at bottom left, where bubbles settle.
    cursorY = rows - 1;
    pending = 0;
    state = PLAYING;
  }

  /** Registers the board's backdrop with AssetManager, loaded by LoaderThread. */
  public void load(int index)
  {
    backdrop = AssetManager.getAsset(BACKDROP, false);
  }

  public void unload()
  {
    backdrop = null;
  }

  /** The game left for the main menu: it is over, unscored. */
  public void suspend()
  {
    state = FINISHED;
    pending = 0;
  }

  /** Continues; after a finished level the next one starts, after a score game a new one. */
  public void resume()
  {
    if (state != FINISHED)
      return;

    if (gameType == 1)
      startLevel(difficulty, level + 1);
    else
      selectLevel(levelStates[level] == 2 ? Math.min(level + 1, LEVELS - 1) : level);
  }

  public boolean isCompleted()
  {
    return remaining() == 0;
  }

  private int remaining()
  {
    int n = 0;

    for (int x = 0; x < columns; x++)
      for (int y = 0; y < rows; y++)
        n += grid[x][y] != 0 ? 1 : 0;

    return n;
  }

  private boolean hasMove()
  {
    for (int x = 0; x < columns; x++)
    {
      for (int y = 0; y < rows; y++)
      {
        int c = grid[x][y];

        // Checking only the right and lower neighbours covers every adjacent pair once.
        if (c != 0 && ((x + 1 < columns && grid[x + 1][y] == c) || (y + 1 < rows && grid[x][y + 1] == c)))
          return true;
      }
    }

    return false;
  }

  /** 0 playing, 1 pause, 2 game menu, 3 a finished game or level acknowledged, 4 a score game has just ended. */
  public int update(int ms)
  {
    // end runs once, since it always moves the state away from PLAYING.
    if (state == PLAYING && grid != null && !hasMove())
      end();

    int result = pending;
    pending = 0;
    return result;
  }

  private void end()
  {
    if (gameType == 1)
    {
      // GameScreen ranks the score and sets the message.
      state = GAME_OVER;
      pending = 4;
      return;
    }

    int left = remaining();

    if (left > 5)
    {
      state = LEVEL_FAILED;
      return;
    }

    // 0 bubbles left gives 3 stars, 1 or 2 left gives 2, and 3 to 5 left gives 1.
    int stars = left == 0 ? 3 : left <= 2 ? 2 : 1;
    levelStates[level] = 2;
    // The best stars are kept, so a weaker clear does not lower them.
    levelScores[level] = (byte) Math.max(levelScores[level], stars);
    // Flag 1 stays set once the level has been emptied.
    levelFlags[level] |= left == 0 ? 1 : 0;
    MenuScreen.levelStatus[level] = 2;
    MenuScreen.levelBest[level] = levelScores[level];

    if (level + 1 < LEVELS && MenuScreen.levelStatus[level + 1] == 0)
      MenuScreen.levelStatus[level + 1] = 1;

    // Progress never drops, and it stops at the last level.
    setProgress(Math.max(progress, Math.min(level + 1, LEVELS - 1)));
    dirty = true;
    state = LEVEL_CLEARED;
  }

  public void handleKey(int key, int type)
  {
    if (type == 3)
    {
      // Soft key commands other than Menu and Pause leave pending as it was.
      pending = key == MENU_KEY ? 2 : key == PAUSE_KEY ? 1 : pending;
      return;
    }

    if (state != PLAYING && state != FINISHED)
    {
      // Any key acknowledges the message.
      state = FINISHED;
      pending = 3;
      return;
    }

    if (state != PLAYING)
      return;

    switch (DeviceUtil.getGameAction(key))
    {
      case '2':
        cursorY = Math.max(0, cursorY - 1);
        break;
      case '8':
        cursorY = Math.min(rows - 1, cursorY + 1);
        break;
      case '4':
        cursorX = Math.max(0, cursorX - 1);
        break;
      case '6':
        cursorX = Math.min(columns - 1, cursorX + 1);
        break;
      case '5':
        pop();
        break;
    }
  }

  private int mark(int x, int y, int colour)
  {
    // Marked cells hold the negative colour, so the recursion visits each cell once. Its depth can
    // reach the group's size.
    if (x < 0 || y < 0 || x >= columns || y >= rows || grid[x][y] != colour)
      return 0;

    grid[x][y] = -colour;
    return 1 + mark(x + 1, y, colour) + mark(x - 1, y, colour) + mark(x, y + 1, colour) + mark(x, y - 1, colour);
  }

  /** Pops the group under the cursor if it has two or more bubbles. */
  private void pop()
  {
    // The cursor is always inside the grid, because the moves are clamped.
    int colour = grid[cursorX][cursorY];

    if (colour == 0)
      return;

    // n is at least 1 here, since the cursor's own bubble matches.
    int n = mark(cursorX, cursorY, colour);

    for (int x = 0; x < columns; x++)
    {
      for (int y = 0; y < rows; y++)
      {
        if (grid[x][y] < 0)
          grid[x][y] = n >= 2 ? 0 : colour;
      }
    }

    if (n < 2)
      return;

    // For example, a group of 5 scores 5 * 4 = 20.
    score += n * (n - 1);

    // Bubbles fall, then empty columns close up to the left.
    int[][] packed = new int[columns][rows];
    int column = 0;

    for (int x = 0; x < columns; x++)
    {
      int y2 = rows - 1;

      for (int y = rows - 1; y >= 0; y--)
        if (grid[x][y] != 0)
          packed[column][y2--] = grid[x][y];

      // Only a column that kept a bubble takes a packed column. Empty ones drop out, and the right
      // side fills with empty columns.
      if (y2 < rows - 1)
        column++;
    }

    grid = packed;
  }

  public void paint(Graphics g)
  {
    DrawContext dc = DeviceUtil.getDrawContext();
    int w = DeviceUtil.getWidth();
    int h = DeviceUtil.getHeight();
    dc.setColor(0x102040);
    dc.fillRect(0, 0, w, h);

    if (backdrop != null && backdrop.image != null)
      g.drawImage(backdrop.image, w >> 1, h >> 1, Graphics.VCENTER | Graphics.HCENTER);

    if (grid == null)
      return;

    // The grid is centred across the screen width.
    int left = (w - columns * cell) >> 1;

    for (int x = 0; x < columns; x++)
    {
      for (int y = 0; y < rows; y++)
      {
        if (grid[x][y] > 0)
        {
          dc.setColor(COLOURS[grid[x][y] - 1]);
          dc.fillCircle(left + x * cell + 1, top + y * cell + 1, cell - 2, cell - 2);
        }
      }
    }

    dc.setColor(0xFFFFFF);
    dc.drawRect(left + cursorX * cell, top + cursorY * cell, cell - 1, cell - 1);

    String status = gameType == 1 ? DeviceUtil.getText(45) + " " + score : DeviceUtil.getText(46) + " " + (level + 1) + "  " + DeviceUtil.getText(45) + " " + score;
    textStyle.drawString(g, status, 2, 1, Graphics.TOP | Graphics.LEFT);

    if (state != PLAYING && state != FINISHED)
    {
      // Message texts 47 + (state - 5) / 2: game over, new high score, cleared, level cleared, failed.
      String message = DeviceUtil.getText(47 + (state - GAME_OVER) / 2);

      if (state == HIGH_SCORE)
        message += " " + HighScoreScreen.scoreInfo[4];

      dc.setColor(0x000000);
      dc.fillRect(0, (h >> 1) - titleStyle.getHeight(), w, titleStyle.getHeight() * 2);
      titleStyle.drawString(g, message, w >> 1, h >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }
  }
}
