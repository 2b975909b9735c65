/*
 * Draws text in one font and colour, optionally ringed by a one-pixel outline, and measures it
 * with the same font.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font in a colour, with an outline colour or -1 for none. */
public final class TextStyle
{
  private Font font;
  private int color;
  private int outline;

  public TextStyle(Font font, int color, int outline) throws IOException
  {
    this.font = font;
    this.color = color;
    this.outline = outline;
  }

  public void drawString(Graphics g, String s, int x, int y, int anchor)
  {
    if (s == null)
      return;

    g.setFont(font);

    // The outline is four copies shifted one pixel left, right, up and down, drawn first so the
    // main text sits on top; the graphics keep the last font and colour set.
    if (outline != -1)
    {
      g.setColor(outline);
      g.drawString(s, x - 1, y, anchor);
      g.drawString(s, x + 1, y, anchor);
      g.drawString(s, x, y - 1, anchor);
      g.drawString(s, x, y + 1, anchor);
    }

    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  public int getHeight()
  {
    return font.getHeight();
  }

  public int stringWidth(String s)
  {
    return font.stringWidth(s);
  }
}
