import java.util.Vector;

/** The images registered since reset, loaded at once or one at a time by loadNext. */
public final class AssetManager
{
  private static Vector refs = new Vector();
  private static int loaded;

  public static synchronized void reset()
  {
    refs.removeAllElements();
    loaded = 0;
  }

  /** Registers an image; it loads now if load is set, else at a later loadNext. */
  public static synchronized ImageRef getAsset(int id, boolean load)
  {
    ImageRef ref = new ImageRef(id);
    refs.addElement(ref);

    if (load)
      loadNow(ref);

    return ref;
  }

  public static ImageRef getImageRef(int id)
  {
    return getAsset(id, true);
  }

  private static void loadNow(ImageRef ref)
  {
    ref.image = DeviceUtil.loadImage(ref.id);
    refs.removeElement(ref);
    // Loaded refs sit at the front in load order: indices below loaded are loaded, and the rest
    // wait for loadNext.
    refs.insertElementAt(ref, loaded++);
  }

  public static synchronized int pendingCount()
  {
    // Counts every registered image, loaded ones too.
    return refs.size();
  }

  /** Loads the next unloaded image; false when none is left. */
  public static synchronized boolean loadNext()
  {
    if (loaded >= refs.size())
      return false;

    loadNow((ImageRef) refs.elementAt(loaded));
    return true;
  }

  /** Percent of the registered images that are loaded. */
  public static synchronized int getProgress()
  {
    // With nothing registered this counts as done. For example, 3 of 4 loaded gives 300 / 4 = 75.
    return refs.size() == 0 ? 100 : loaded * 100 / refs.size();
  }
}
