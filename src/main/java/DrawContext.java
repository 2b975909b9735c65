import javax.microedition.lcdui.Graphics;

/** The Graphics of the frame being painted, with a colour that may be translucent. */
public final class DrawContext
{
  private Graphics graphics;
  /**
   * Opaque black until a colour is set.
   */
  private int argb = 0xFF000000;
  private int[] row = new int[0];

  public void setGraphics(Graphics g)
  {
    graphics = g;
  }

  public Graphics getGraphics()
  {
    return graphics;
  }

  public void setColor(int rgb)
  {
    setArgbColor(0xFF000000 | rgb);
  }

  public void setArgbColor(int color)
  {
    argb = color;
    // Graphics keeps only RGB. The alpha stays in argb for fillRect.
    graphics.setColor(color & 0x00FFFFFF);
  }

  public void fillRect(int x, int y, int w, int h)
  {
    // A fully opaque colour fills directly.
    if ((argb >>> 24) == 0xFF)
    {
      graphics.fillRect(x, y, w, h);
      return;
    }

    // A translucent fill is drawn row by row from one line of ARGB pixels.
    if (row.length < w)
      row = new int[w];

    for (int i = 0; i < w; i++)
      row[i] = argb;

    for (int j = 0; j < h; j++)
      graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
  }

  public void drawRect(int x, int y, int w, int h)
  {
    graphics.drawRect(x, y, w, h);
  }

  public void fillCircle(int x, int y, int w, int h)
  {
    graphics.fillArc(x, y, w, h, 0, 360);
  }

  public void setClip(int x, int y, int w, int h)
  {
    graphics.setClip(x, y, w, h);
  }
}
