import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** The local high score table: one table of one column, five ranked rows, saved in "scores". */
public final class HighScoreScreen
{
  // Tables, columns, unused, unused, rank of the last score or -1.
  public static int[] scoreInfo = { 1, 1, 0, 0, -1 };
  // Row 5 takes the row pushed out of the five ranked ones.
  public static int[][][] scoreTables = new int[1][6][1];

  public MenuScreen menu;

  public HighScoreScreen()
  {
    // With no saved record, every score stays 0.
    byte[] data = DeviceUtil.loadRecord("scores");

    if (data == null)
      return;

    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      // The record is five 4-byte ints, 20 bytes in all. A short record stops at the first missing
      // int, and the rows after it keep their values.
      for (int i = 0; i < 5; i++)
        scoreTables[0][i] = new int[] { in.readInt() };
    }
    catch (IOException e)
    {
    }
  }

  public static void saveScores()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try
    {
      // Only the five ranked rows are saved, not row 5.
      for (int i = 0; i < 5; i++)
        out.writeInt(scoreTables[0][i][0]);

      out.close();
    }
    catch (IOException e)
    {
    }

    DeviceUtil.saveRecord("scores", bytes.toByteArray());
  }

  /** 0: a score is stored; 1: names are entered (never, one column); 2: the table can be shown. */
  public boolean checkOption(int option)
  {
    if (option == 0)
      return scoreTables[0][0][0] > 0;

    return option == 2;
  }

  /** Builds the menu: the column title, then the five ranked rows, the last score focused. */
  public void activate()
  {
    if (menu == null)
      menu = new MenuScreen();

    // Six items: the column title, then the five rows.
    menu.setup(1, 6, 3);
    menu.setStyle(2, 20);
    menu.setSpacing(4);
    menu.setItem(0, 1, GameMidlet.instance.getStringTable()[0][0], (Image[]) null, -1);

    for (int i = 0; i < 5; i++)
      menu.setItem(i + 1, 0, (i + 1) + ".  " + GameMidlet.instance.toDisplayString(scoreTables[0][i][0]), (Image[]) null, -1);

    // A rank of 0 or -1 focuses nothing. The rank is used as the item index, and item n shows row
    // n - 1.
    if (scoreInfo[4] > 0)
      menu.setFocus(scoreInfo[4]);

    menu.setBounds(0, 0, DeviceUtil.getWidth(), DeviceUtil.getHeight() - DeviceUtil.getSoftKeyHeight());
  }

  /** Non-zero once the table is left. */
  public int update(int ms)
  {
    if (menu == null)
      return 0;

    menu.update(ms);
    // -2 means the menu was left. Reading the result clears it.
    return menu.getResult() == -2 ? 1 : 0;
  }
}
