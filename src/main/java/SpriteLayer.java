/*
 * Draws one sprite, animated or still, cut from a horizontal strip of equal frames, taken from one
 * image per frame, or read from an ImageRef. Each sprite copies its frame width, pivot code and
 * frame time from a table parsed once and cached for all sprites; an id without an entry keeps
 * zeros, meaning one whole-image frame, centre pivot and no animation. update picks the frame from
 * elapsed time, playing once and holding the last frame, and draw offsets by the pivot before
 * cutting the frame out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: an image strip of frames, or one image a frame. /res/65538 gives, for the sprites that
 * need it, the frame width, the pivot (tl top left, tr top right, bc bottom centre, else the
 * centre) and the ms per frame.
 */
public final class SpriteLayer
{
  private static final int TABLE = 65538;
  /**
   * Shared by all sprites; null until the first readTable.
   */
  private static int[][] table;

  private Image[] images;
  private ImageRef ref;
  private int frameWidth;
  private int pivot;
  private int frameTime;
  private int frame;
  private int elapsed;
  /**
   * Once set, image returns null, so the sprite draws nothing and reports zero size.
   */
  private boolean released;

  public SpriteLayer(int id)
  {
    this(new int[] { id });
  }

  public SpriteLayer(int[] ids)
  {
    images = new Image[ids.length];

    for (int i = 0; i < ids.length; i++)
      images[i] = DeviceUtil.loadImage(ids[i]);

    // The table entry is looked up by the first id only.
    readTable(ids[0]);
  }

  /** A sprite drawn once the ref is loaded. */
  public SpriteLayer(ImageRef ref, boolean load)
  {
    this.ref = ref;

    if (load)
      ref.image = DeviceUtil.loadImage(ref.id);

    readTable(ref.id);
  }

  private SpriteLayer(SpriteLayer source)
  {
    // A copy shares images and ref but starts at frame 0 with no elapsed time, so copies animate
    // apart.
    images = source.images;
    ref = source.ref;
    frameWidth = source.frameWidth;
    pivot = source.pivot;
    frameTime = source.frameTime;
  }

  private void readTable(int id)
  {
    if (table == null)
    {
      String[] lines = Scene.split(new String(DeviceUtil.loadBytes(TABLE)), '\n');
      int count = 0;
      // Room for 64 entries; blank lines and lines starting with '#' are skipped.
      table = new int[64][];

      for (int i = 0; i < lines.length; i++)
      {
        String[] v = Scene.split(lines[i].trim(), ' ');

        if (v.length == 0 || v[0].charAt(0) == '#')
          continue;

        table[count++] = new int[] {
            Integer.parseInt(v[0]),
            Integer.parseInt(v[1]),
            v[2].equals("tl") ? 1 : v[2].equals("tr") ? 2 : v[2].equals("bc") ? 3 : 0,
            Integer.parseInt(v[3]) };
      }
    }

    // The scan does not stop at a match, so a later entry for the same id wins.
    for (int i = 0; i < table.length && table[i] != null; i++)
    {
      if (table[i][0] == id)
      {
        frameWidth = table[i][1];
        pivot = table[i][2];
        frameTime = table[i][3];
      }
    }
  }

  private Image image(int f)
  {
    if (released)
      return null;

    if (ref != null)
      return ref.image;

    return images.length > 1 ? images[f] : images[0];
  }

  private boolean isStrip()
  {
    return images == null || images.length == 1;
  }

  public int getFrameCount()
  {
    Image img = image(0);

    if (!isStrip())
      return images.length;

    if (img == null || frameWidth == 0)
      return 1;

    // A 120-pixel strip with frameWidth 30 gives 4 frames.
    return img.getWidth() / frameWidth;
  }

  public void setFrame(int f)
  {
    frame = f;
  }

  public void update(int ms)
  {
    elapsed += ms;

    if (frameTime > 0)
      frame = Math.min(elapsed / frameTime, getFrameCount() - 1);
  }

  /** True once the frames have played through once. */
  public boolean isFinished()
  {
    return frameTime == 0 || elapsed >= frameTime * getFrameCount();
  }

  public int getWidth()
  {
    Image img = image(frame);

    if (img == null)
      return 0;

    return isStrip() && frameWidth > 0 ? frameWidth : img.getWidth();
  }

  public int getHeight()
  {
    Image img = image(frame);
    return img == null ? 0 : img.getHeight();
  }

  public int getTileHeight()
  {
    return getHeight();
  }

  public SpriteLayer getSprite()
  {
    return new SpriteLayer(this);
  }

  public void release()
  {
    released = true;
    images = null;
    ref = null;
  }

  public void draw(int x, int y)
  {
    draw(DeviceUtil.getDrawContext().getGraphics(), x, y);
  }

  /** Draws the frame with its pivot on x, y. */
  public void draw(Graphics g, int x, int y)
  {
    Image img = image(frame);

    if (img == null)
      return;

    int w = getWidth();
    int h = img.getHeight();

    if (pivot == 0)
    {
      // Centre pivot: a 30 by 20 frame at 100, 50 is drawn from 85, 40.
      x -= w >> 1;
      y -= h >> 1;
    }
    else if (pivot == 2)
      x -= w;
    else if (pivot == 3)
    {
      x -= w >> 1;
      y -= h;
    }

    if (!isStrip() || frameWidth == 0)
    {
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }

    // setFrame takes any value, so the frame is clamped here to the last one.
    int f = Math.min(frame, getFrameCount() - 1);
    g.drawRegion(img, f * frameWidth, 0, frameWidth, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
