import javax.microedition.lcdui.Image;

/** An image by resource id, loaded now or later by AssetManager. */
public final class ImageRef
{
  public final int id;
  /**
   * Null until loaded, and null for good if the resource failed to load.
   */
  public Image image;

  public ImageRef(int id)
  {
    this.id = id;
  }
}
