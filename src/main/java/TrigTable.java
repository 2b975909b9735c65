/** Sine and cosine of a 65536-step circle, as fixed point with 15 fractional bits. */
public final class TrigTable
{
  // One entry a 64 steps: 1024 entries round the circle.
  private static final int[] SINES = new int[1024];

  static
  {
    for (int i = 0; i < SINES.length; i++)
      SINES[i] = (int) (Math.sin(i * Math.PI / 512) * 32768);
  }

  public static int sin(int angle)
  {
    // The mask wraps any angle: -1 reads entry 1023.
    return SINES[(angle & 0xFFFF) >> 6];
  }

  public static int cos(int angle)
  {
    // 16384 is a quarter turn.
    return sin(angle + 16384);
  }
}
