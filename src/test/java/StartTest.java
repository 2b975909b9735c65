import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Splash, "press a key", intro, loading bar, logo animation (fire skips), main menu. */
public class StartTest
{
  @Test
  public void startsThroughEveryStageToTheMainMenu() throws Exception
  {
    long t0 = System.currentTimeMillis();
    final DCBubble game = Phone.start();
    // Soft key 1 showing 2 marks the "press a key" screen.
    Phone.waitFor(new Phone.Check() { public boolean holds() { return Phone.softKey(1) == 2; } }, 10000);
    // The splash logo stays about 2 s before the "press a key" screen with Yes and No.
    assertTrue(System.currentTimeMillis() - t0 >= 2000);
    // Soft key 3 is 7, the No.
    assertEquals(7, Phone.softKey(3));

    long t1 = System.currentTimeMillis();
    // Fire answers Yes, and the intro's MIDI player starts.
    Phone.key(Phone.FIRE);
    Phone.waitFor(new Phone.Check() { public boolean holds() { return DCBubble.musicPlaying; } }, 5000);
    assertEquals(Player.STARTED, ((Player) Phone.get(game, "midiPlayer")).getState());

    // The intro's 33 rows take about 2.7 s, then the bar: DCBubble's steps, the scene's loading.
    Phone.waitFor(new Phone.Check() { public boolean holds() throws Exception
    {
      return ((Boolean) Phone.get(game, "stepsRunning")).booleanValue();
    } }, 10000);
    assertTrue(System.currentTimeMillis() - t1 >= 2700);
    // The intro stops at step 33, its last row.
    assertEquals(33, ((Integer) Phone.get(game, "animationStep")).intValue());
    Phone.waitState(19);
    // -1 means the scene's loading is done.
    assertEquals(-1, Phone.scene().getLoadProgress());

    // The logo animation plays on until fire skips it; the intro's music ends with the scene.
    Thread.sleep(300);
    // 300 ms on, the animation still runs and the music player is already gone.
    assertEquals(19, Phone.state());
    assertNull(Phone.get(game, "midiPlayer"));
    Phone.key(Phone.FIRE);
    Phone.waitState(0);
  }
}
