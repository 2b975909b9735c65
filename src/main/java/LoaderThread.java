/** Loads, away from the frame loop, the images that AssetManager still holds unloaded. */
public class LoaderThread extends Thread
{
  public void run()
  {
    // Yields between images, so the frame loop gets time to run.
    while (AssetManager.loadNext())
      Thread.yield();
  }
}
