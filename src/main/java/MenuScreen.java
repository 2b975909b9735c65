/*
 * Each instance is built in order: setup makes the slots, the setItem, setChoiceItem,
 * setSliderItem and addItem calls fill them, and setBounds places the menu. handleKey then moves
 * the focus, changes values and records a result, which the owner reads once through getResult.
 * Static state is shared by every menu: the default styles and sprites, the open box in top, which
 * alone takes keys, and the level data (levelStatus, levelBest, the counts and currentLevel) that
 * the id 101 list shows and updates. Nothing is laid out ahead: paint wraps every text, measures
 * every item, scrolls the focus into view and then draws, on each call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu widget that every menu, dialog and popup is: a column of items (selectable text or icon,
 * a block of wrapped text, a choice or a slider) with a focus, scrolled when the items do not fit.
 * Style types 1, 4 and 5 are boxes over the screen that take the keys while they are open; style id
 * 101 is the level list.
 */
public final class MenuScreen
{
  private static final int SELECTABLE = 0;
  /**
   * TEXT items never take the focus; the other kinds can.
   */
  private static final int TEXT = 1;
  private static final int CHOICE = 2;
  private static final int SLIDER = 3;

  private static GameScreen listener;
  private static TextStyle defaultTitle;
  private static TextStyle defaultNormal;
  private static TextStyle defaultSelected;
  private static SpriteLayer leftArrow;
  private static SpriteLayer rightArrow;
  private static SpriteLayer backgroundSprite;
  private static SpriteLayer[] menuSprites;
  private static SpriteLayer menuFrame;
  private static SpriteLayer selectorSprite;
  public static SpriteLayer[] itemSprites;
  public static boolean silentMode;
  /**
   * The focus of the menu that last handled a key, or 0 when it had none.
   */
  private static int currentIndex;
  /**
   * The focused row of the level list; the id 101 menu writes it whenever its focus changes.
   */
  private static int currentLevel;
  /**
   * Per level: 0 locked, 1 open, 2 cleared; levelBest holds the stars drawn beside a cleared
   * level.
   */
  public static byte[] levelStatus = new byte[13];
  public static byte[] levelBest = new byte[13];
  private static int levelCount;
  private static int starCount;
  // The open box that takes the keys; other menus ignore them meanwhile.
  private static MenuScreen top;

  private int columns;
  private int margin;
  private int spacing;
  private int type;
  private int id;
  private int count;
  /**
   * Slots that were filled; empty slots are skipped when measuring, painting and moving.
   */
  private boolean[] present;
  private int[] kinds;
  private String[] texts;
  private SpriteLayer[] icons;
  private String[][] choices;
  /**
   * The shown index of a choice or the value of a slider, kept by change between minimums and
   * maximums in steps of steps.
   */
  private int[] values;
  private int[] minimums;
  private int[] maximums;
  private int[] steps;
  /**
   * -1 while no selectable item is present.
   */
  private int focus;
  /**
   * -1 for nothing, an item index when chosen or changed, -2 once the menu was left.
   */
  private int result = -1;
  /**
   * How many pixels the content is moved up.
   */
  private int scroll;
  /**
   * While false, choose does nothing and no item is drawn focused.
   */
  private boolean active = true;
  private int x;
  private int y;
  private int width;
  private int height;
  private TextStyle titleStyle;
  private TextStyle normalStyle;
  private TextStyle selectedStyle;

  public static void setListener(GameScreen screen)
  {
    listener = screen;
  }

  public static void setTextStyles(TextStyle title, TextStyle normal, TextStyle selected)
  {
    defaultTitle = title;
    defaultNormal = normal;
    defaultSelected = selected;
  }

  public static void setArrowSprites(SpriteLayer left, SpriteLayer right)
  {
    leftArrow = left;
    rightArrow = right;
  }

  public static void setBackgroundSprite(SpriteLayer sprite)
  {
    backgroundSprite = sprite;
  }

  public static void setMenuSprites(SpriteLayer[] sprites, SpriteLayer frame)
  {
    menuSprites = sprites;
    menuFrame = frame;
  }

  public static void setSelectorSprite(SpriteLayer sprite)
  {
    selectorSprite = sprite;
  }

  public static void setIconSprites(SpriteLayer[] sprites)
  {
    itemSprites = sprites;
  }

  public static int getCurrentIndex()
  {
    return currentIndex;
  }

  public static int getCurrentLevel()
  {
    return currentLevel;
  }

  public static void setCurrentLevel(int level)
  {
    currentLevel = level;
  }

  public static void setLevelCount(int n)
  {
    levelCount = n;
  }

  public static void setStarCount(int n)
  {
    starCount = n;
  }

  public static void unlockAll()
  {
    for (int i = 0; i < levelStatus.length; i++)
      if (levelStatus[i] == 0)
        levelStatus[i] = 1;
  }

  /** Makes room for itemCount items; a menu set up in silentMode keeps its focused item. */
  public void setup(int columns, int itemCount, int margin)
  {
    this.columns = columns;
    this.margin = margin;
    count = itemCount;
    // New arrays on each call drop every item from before.
    present = new boolean[itemCount];
    kinds = new int[itemCount];
    texts = new String[itemCount];
    icons = new SpriteLayer[itemCount];
    choices = new String[itemCount][];
    values = new int[itemCount];
    minimums = new int[itemCount];
    maximums = new int[itemCount];
    steps = new int[itemCount];
    result = -1;

    // In silentMode focus and scroll survive, so a menu rebuilt with the same items stays where it
    // was.
    if (!silentMode)
    {
      focus = -1;
      scroll = 0;
    }
  }

  public void setStyle(int type, int id)
  {
    this.type = type;
    this.id = id;

    // setSelection accepts only a present, non-text item, so this takes effect only if that row is
    // already filled.
    if (id == 101)
      setFocus(currentLevel);
  }

  public int getType()
  {
    return type;
  }

  public int getId()
  {
    return id;
  }

  public void setSpacing(int spacing)
  {
    this.spacing = spacing;
  }

  public void setStyles(TextStyle title, TextStyle normal, TextStyle selected)
  {
    titleStyle = title;
    normalStyle = normal;
    selectedStyle = selected;
  }

  private void putItem(int index, int kind, String text, SpriteLayer icon)
  {
    present[index] = true;
    kinds[index] = kind;
    texts[index] = text;
    icons[index] = icon;

    // The first non-text item becomes the focus: in the high score table, item 0 is the text
    // title, so item 1 gets it.
    if (focus == -1 && kind != TEXT)
      focus = index;
  }

  public void setItem(int index, int kind, String text, SpriteLayer icon, int bgStyle)
  {
    putItem(index, kind, text, icon);
  }

  public void setItem(int index, int kind, String text, Image[] icons, int bgStyle)
  {
    // The Image[] overloads drop the images and keep the text alone.
    putItem(index, kind, text, null);
  }

  public void setChoiceItem(int index, String title, SpriteLayer icon, String[] text, SpriteLayer textIcon, int bgStyle)
  {
    putItem(index, CHOICE, title, icon);
    choices[index] = text;
    // A choice cycles through indices 0 to length - 1, one at a time.
    maximums[index] = text.length - 1;
    steps[index] = 1;
  }

  public void setChoiceItem(int index, String title, Image[] icons, String[] text, Image[] textIcons, int bgStyle)
  {
    setChoiceItem(index, title, (SpriteLayer) null, text, null, bgStyle);
  }

  public void setSliderItem(int index, String text, SpriteLayer icon, int min, int max, int step)
  {
    putItem(index, SLIDER, text, icon);
    minimums[index] = min;
    maximums[index] = max;
    steps[index] = step;
    // A slider starts at its minimum.
    values[index] = min;
  }

  public void setSliderItem(int index, String text, Image[] icons, int min, int max, int step)
  {
    setSliderItem(index, text, (SpriteLayer) null, min, max, step);
  }

  /** Puts a selectable item in the first free slot. */
  public void addItem(String text, SpriteLayer icon, int itemId)
  {
    // When every slot is filled, the item is not added.
    for (int i = 0; i < count; i++)
    {
      if (!present[i])
      {
        putItem(i, SELECTABLE, text, icon);
        return;
      }
    }
  }

  public void addItem(String text, Image icon, int itemId)
  {
    addItem(text, (SpriteLayer) null, itemId);
  }

  public void setIcon(int index, SpriteLayer icon)
  {
    icons[index] = icon;
  }

  public void setValue(int index, int value)
  {
    values[index] = value;
  }

  public int getValue(int index)
  {
    return values[index];
  }

  public void setSelection(int index)
  {
    // An invalid, empty or text index leaves the focus as it was.
    if (index >= 0 && index < count && present[index] && kinds[index] != TEXT)
      focus = index;

    // The level list keeps currentLevel on its focus.
    if (id == 101 && focus >= 0)
      currentLevel = focus;
  }

  public void setFocus(int index)
  {
    setSelection(index);
  }

  public void setActive(boolean on)
  {
    active = on;
  }

  public void setBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;

    // A box becomes top and takes all keys until its close; a later box replaces it.
    if (isBox())
      top = this;
  }

  /** Text is wrapped again at every paint, so layout only starts the menu at its top. */
  public void layout()
  {
    scroll = 0;
  }

  public int getPreferredWidth(int maxWidth)
  {
    // Seven eighths of the space: for example, 240 gives 210.
    return maxWidth - (maxWidth >> 3);
  }

  public int getPreferredHeight(int width, int maxHeight)
  {
    // The content plus both margins and 4 pixels, capped at maxHeight.
    return Math.min(maxHeight, measure(width) + 2 * margin + 4);
  }

  /** The item chosen (its index), -2 once the menu was left, else -1; reading clears it. */
  public int getResult()
  {
    // Reading clears the result, so each one is seen only once.
    int r = result;
    result = -1;
    return r;
  }

  public void close()
  {
    active = false;

    if (top == this)
      top = null;
  }

  public void update(int ms)
  {
    if (selectorSprite != null)
      selectorSprite.update(ms);
  }

  public void handleKey(int key, int keyType)
  {
    // While another box is open, this menu ignores keys.
    if (top != null && top != this)
      return;

    if (keyType == 3)
    {
      // Soft key commands act through their action byte: 0 chooses, 1 leaves with -2, 2 does
      // nothing.
      int action = DeviceUtil.getTouchAction(key);

      if (action == 0)
        choose();
      else if (action == 1)
        result = -2;
    }
    else
    {
      int k = DeviceUtil.getGameAction(key);

      // Up and down move the focus, left and right change a choice or slider, and 5 chooses.
      if (k == '2' || k == '8')
        move(k == '2' ? -1 : 1);
      else if (k == '4' || k == '6')
        change(k == '4' ? -1 : 1);
      else if (k == '5')
        choose();
    }

    // Recorded after every key, even when nothing changed.
    currentIndex = focus < 0 ? 0 : focus;

    if (id == 101)
      currentLevel = currentIndex;
  }

  private void choose()
  {
    // Nothing is chosen without a focus or while the menu is inactive.
    if (focus >= 0 && active)
      result = focus;
  }

  private void change(int direction)
  {
    if (focus < 0 || (kinds[focus] != CHOICE && kinds[focus] != SLIDER))
      return;

    // A choice wraps around: with 3 options, value 2 plus 1 gives 3, which is above the maximum 2,
    // so it becomes 0; a slider step out of range is ignored.
    int v = values[focus] + direction * steps[focus];

    if (kinds[focus] == CHOICE)
      v = v > maximums[focus] ? 0 : v < 0 ? maximums[focus] : v;
    else if (v < minimums[focus] || v > maximums[focus])
      return;

    values[focus] = v;
    // Reporting the focus as the result tells the owner that a value changed.
    result = focus;
  }

  private void move(int direction)
  {
    // Skips empty and text slots; past either end the focus stays where it was.
    for (int i = focus + direction; i >= 0 && i < count; i += direction)
    {
      if (present[i] && kinds[i] != TEXT)
      {
        focus = i;
        return;
      }
    }

    // A menu of text alone scrolls by a line.
    if (focus < 0)
    {
      // The scroll stays between 0 and the overflow: content 300 with margin 3 in height 200 gives
      // at most 106.
      int lineHeight = normal().getHeight();
      int most = Math.max(0, measure(width) + 2 * margin - height);
      scroll = Math.max(0, Math.min(most, scroll + direction * lineHeight));
    }
  }

  private boolean isBox()
  {
    return type == 1 || type == 4 || type == 5;
  }

  private TextStyle normal()
  {
    return normalStyle != null ? normalStyle : defaultNormal;
  }

  private TextStyle selected()
  {
    return selectedStyle != null ? selectedStyle : defaultSelected;
  }

  private String title()
  {
    if (id != 101)
      return null;

    // Text 12, then cleared levels over all 13, then the star total.
    return DeviceUtil.getText(12) + " " + levelCount + "/" + levelStatus.length + "  * " + starCount;
  }

  private TextStyle titleStyle()
  {
    return titleStyle != null ? titleStyle : defaultTitle;
  }

  private int titleHeight()
  {
    // The title takes its line plus the item spacing, or nothing when there is no title.
    return title() == null ? 0 : titleStyle().getHeight() + spacing;
  }

  /** The lines of an item's text: broken at the two characters \n and wrapped to the width. */
  private String[] wrap(String text, int w, TextStyle style)
  {
    // Null text gives no lines, so the item takes only its spacing and icon height.
    if (text == null)
      return new String[0];

    // Room for one line per character, plus one.
    String[] lines = new String[text.length() + 1];
    int n = 0;

    for (int start = 0; start <= text.length();)
    {
      // The break is the two characters backslash and n, not a newline.
      int end = text.indexOf("\\n", start);
      end = end < 0 ? text.length() : end;
      String part = text.substring(start, end);
      // Skips the marker; without one, start goes past the end and the loop stops, while a marker
      // at the very end adds one empty line.
      start = end + 2;

      do
      {
        int cut = part.length();

        // Shortens the piece to the last space before the cut, or else by one character, until it
        // fits w.
        while (cut > 0 && style.stringWidth(part.substring(0, cut)) > w)
        {
          int space = part.lastIndexOf(' ', cut - 1);
          cut = space > 0 ? space : cut - 1;
        }

        // At least one character per line, so the loop moves on even when w is narrower than a
        // single character.
        cut = Math.max(cut, 1);
        lines[n++] = part.substring(0, Math.min(cut, part.length()));
        // trim drops the space at the break.
        part = part.substring(Math.min(cut, part.length())).trim();
      }
      while (part.length() > 0);
    }

    String[] result = new String[n];
    System.arraycopy(lines, 0, result, 0, n);
    return result;
  }

  private int itemHeight(int i, int w)
  {
    int lineHeight = normal().getHeight();
    int lines = wrap(texts[i], w, normal()).length;

    // Sliders and choices take one more line for their boxes or their choice text.
    if (kinds[i] == SLIDER || kinds[i] == CHOICE)
      lines++;

    // An icon taller than the text sets the item's height.
    int h = Math.max(lines * lineHeight, icons[i] == null ? 0 : icons[i].getHeight());
    return h + spacing;
  }

  private int textWidth(int w)
  {
    // For example, width 210, margin 3 and 8-pixel arrows give 210 - 6 - 4 - 16 = 184.
    return w - 2 * margin - 4 - (leftArrow == null ? 0 : 2 * leftArrow.getWidth());
  }

  private int measure(int w)
  {
    int total = titleHeight();

    for (int i = 0; i < count; i++)
      if (present[i])
        total += itemHeight(i, textWidth(w));

    return total;
  }

  public void paint(Graphics g)
  {
    paint(g, 0, 0);
  }

  public void paint(Graphics g, int dx, int dy)
  {
    int left = x + dx;
    int topY = y + dy;
    int w = textWidth(width);
    int centre = left + (width >> 1);
    DrawContext dc = DeviceUtil.getDrawContext();
    // The one shared DrawContext is pointed at this frame's Graphics.
    dc.setGraphics(g);

    // A box gets a filled panel with a white border; other menus get the background sprite, when
    // one is set.
    if (isBox())
    {
      dc.setColor(0x202040);
      dc.fillRect(left, topY, width, height);
      dc.setColor(0xFFFFFF);
      dc.drawRect(left, topY, width - 1, height - 1);
    }
    else if (backgroundSprite != null)
      backgroundSprite.draw(g, centre, topY + (height >> 1));

    // Items are clipped to the menu's area; the full screen clip is restored at the end.
    dc.setClip(left, topY, width, height);

    // Scroll so that the focused item is in view.
    int cy = topY + margin + titleHeight();

    if (focus >= 0)
    {
      // itemTop and itemBottom are measured from the menu's top.
      int itemTop = margin + titleHeight();

      for (int i = 0; i < focus; i++)
        if (present[i])
          itemTop += itemHeight(i, w);

      int itemBottom = itemTop + itemHeight(focus, w);
      // Scroll is clamped so that the focused item fits: itemBottom 280, margin 3 and height 200
      // give a scroll of at least 83.
      scroll = Math.min(scroll, itemTop - margin - titleHeight());
      scroll = Math.max(scroll, itemBottom + margin - height);
    }

    cy -= scroll;

    if (title() != null)
      titleStyle().drawString(g, title(), centre, topY + margin - scroll, Graphics.TOP | Graphics.HCENTER);

    int lineHeight = normal().getHeight();

    for (int i = 0; i < count; i++)
    {
      if (!present[i])
        continue;

      int h = itemHeight(i, w);
      // Only an active menu shows its focus.
      boolean focused = i == focus && active;
      TextStyle style = focused ? selected() : normal();
      String[] lines = wrap(texts[i], w, style);
      int textX = centre;

      if (focused && selectorSprite != null)
        selectorSprite.draw(g, centre, cy + (h >> 1));

      if (icons[i] != null)
      {
        // The icon is centred on the item without its spacing, and the text moves right by half
        // the icon's width.
        icons[i].draw(g, left + margin + 2 + (icons[i].getWidth() >> 1), cy + (h - spacing >> 1));
        textX += icons[i].getWidth() >> 1;
      }

      for (int j = 0; j < lines.length; j++)
        style.drawString(g, lines[j], textX, cy + j * lineHeight, Graphics.TOP | Graphics.HCENTER);

      int rowY = cy + lines.length * lineHeight;

      if (kinds[i] == SLIDER)
      {
        // One box per step, filled up to the value: the range 0 to 5 with step 1 and value 3 gives
        // 5 boxes, 3 of them filled.
        int boxes = (maximums[i] - minimums[i]) / steps[i];
        int size = lineHeight - 4;
        int boxX = centre - boxes * (size + 2) / 2;

        for (int b = 0; b < boxes; b++)
        {
          dc.setColor(0xFFFFFF);

          if (b < (values[i] - minimums[i]) / steps[i])
            dc.fillRect(boxX + b * (size + 2), rowY + 2, size, size);
          else
            dc.drawRect(boxX + b * (size + 2), rowY + 2, size - 1, size - 1);
        }
      }
      else if (kinds[i] == CHOICE)
        style.drawString(g, choices[i][values[i]], centre, rowY, Graphics.TOP | Graphics.HCENTER);

      // A cleared level shows up to three asterisks, one per star in levelBest, at the right edge.
      if (id == 101 && levelStatus[i] == 2)
        style.drawString(g, "***".substring(0, Math.min(3, levelBest[i])), left + width - margin - 2, cy, Graphics.TOP | Graphics.RIGHT);

      // Arrows beside choice and slider items, and beside the focused level.
      if (leftArrow != null && (kinds[i] == CHOICE || kinds[i] == SLIDER || (id == 101 && focused)))
      {
        // A selectable level row gets its arrows at its middle; choices and sliders get them at
        // their value row.
        int arrowY = kinds[i] == SELECTABLE ? cy + (h - spacing >> 1) : rowY + (lineHeight >> 1);
        leftArrow.draw(g, left + margin + (leftArrow.getWidth() >> 1), arrowY);
        rightArrow.draw(g, left + width - margin - (rightArrow.getWidth() >> 1), arrowY);
      }

      cy += h;
    }

    // Gives the later painting of the frame the whole screen again.
    dc.setClip(0, 0, DeviceUtil.getWidth(), DeviceUtil.getHeight());
  }
}
