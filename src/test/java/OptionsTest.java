import static org.junit.Assert.*;

import org.junit.Test;

/** The sound slider, its click and record "settings"; No silences; Reset game clears all. */
public class OptionsTest
{
  @Test
  public void setsSavesAndReadsBackTheSoundAndResetsTheGame() throws Exception
  {
    // With music off, the level starts at 0 and nothing plays.
    DCBubble game = Phone.toMainMenu(false);
    assertEquals(0, DeviceUtil.getSoundLevel());
    assertEquals(0, DeviceUtil.getPlayingSound());

    Phone.choose(6);
    Phone.waitState(4);
    // Focus 1 is the slider; 6 raises it by one, plays the click and saves byte 1 of "settings".
    assertEquals(1, Phone.focus());
    Phone.key('6');
    assertEquals(1, DeviceUtil.getSoundLevel());
    Phone.waitSound(65594);
    // Only the first save is waited for; after that, key()'s frames are enough.
    Phone.waitFor(new Phone.Check() { public boolean holds() { return DeviceUtil.loadRecord("settings") != null; } }, 5000);
    assertEquals(1, DeviceUtil.loadRecord("settings")[1]);
    Phone.key('6');
    assertEquals(2, DeviceUtil.loadRecord("settings")[1]);

    // Leaving options saves the level too.
    DeviceUtil.setSoundLevel(4);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(0);
    assertEquals(4, DeviceUtil.loadRecord("settings")[1]);

    // Reset game, after a yes, clears levels, progress and high scores.
    HighScoreScreen.scoreTables[0][0][0] = 50;
    MenuScreen.levelStatus[0] = 2;
    GameBoard.setProgress(3);
    Phone.choose(6);
    Phone.waitState(4);
    // 8 focuses Reset game; fire asks with text 23 and changes nothing until Yes.
    Phone.key('8');
    Phone.key(Phone.FIRE);
    assertEquals(DeviceUtil.getText(23), Phone.item((MenuScreen) Phone.get(Phone.scene(), "dialog"), 0));
    assertEquals(3, GameBoard.getProgress());
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(0, HighScoreScreen.scoreTables[0][0][0]);
    assertEquals(0, MenuScreen.levelStatus[0]);
    assertEquals(0, GameBoard.getProgress());
    assertTrue(GameBoard.isUnlocked(0));
    assertFalse(GameBoard.isUnlocked(1));
    assertNull(DeviceUtil.loadRecord("gamedata"));

    // The next start reads the level back: "Yes" keeps it, or raises a saved 0 to 3; "No" silences.
    DCBubble.musicPlaying = true;
    new GameScreen(game, null, null);
    assertEquals(4, DeviceUtil.getSoundLevel());
    DeviceUtil.saveRecord("settings", new byte[] { 0, 0, 0, 0 });
    new GameScreen(game, null, null);
    assertEquals(3, DeviceUtil.getSoundLevel());
    DCBubble.musicPlaying = false;
    new GameScreen(game, null, null);
    assertEquals(0, DeviceUtil.getSoundLevel());
  }
}
