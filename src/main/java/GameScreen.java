/*
 * Acts as the per-state controller of a MIDP puzzle game: update, paint and handleKey each switch
 * on an integer state passed in by the caller and forward work to GameBoard, the main menu screen,
 * the high score screen or the sprite layers held here. enterState must run on every state change,
 * since it resets the key effects, restores a saved menu choice, loads resources, picks the music
 * and records currentMenu, which onCommand and the popup close path read later. Progress is
 * written as the "gamedata" record while the board runs and read back once by the constructor, and
 * the sound level lives in byte 1 of the "settings" record. The remaining public methods are menu
 * callbacks for labels, visibility, layout and sprite groups, plus loading, fade and overlay
 * painting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
  /**
   * Image drawn centred on black in states 21, 22 and 31 to 34; it is loaded only when state 34 is
   * entered.
   */
  private Image screenImage;

  private GameBoard   board;
  
  private SpriteLayer backgroundLayer;
  private SpriteLayer tileLayer;
  private SpriteLayer cursorLayer;
  private SpriteLayer overlayLayer;
  private SpriteLayer pointerLayer;
  /**
   * Two layers created and released together by sprite groups 5 and 6; drawBackdrop centres index
   * 0 and repeats index 1 down the right edge when painting type 16.
   */
  private SpriteLayer[] borderLayers;

  /**
   * Set by resetGame, so the next entry to state 17 gives all 13 menu items the locked icon.
   */
  private boolean      needsRedraw;
  private boolean      inputLocked;
  private MenuScreen   currentMenu;

  private String       title;

  /**
   * Set by prepare and consumed by the first update, which picks the music for that state.
   */
  private boolean      firstKeyPending;
  /**
   * -1 means no track is known to be playing, so the next code other than -1 always starts.
   */
  private int          lastMusicId = -1;

  // cheat mode sequence
  private static final int[] keyCodeSequence
      = { Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM2 };
  /**
   * Matched instead of the first sequence once cheatEnabled is set; a match then opens the paging
   * text dialog.
   */
  private static final int[] altKeyCodeSequence
      = { Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM7 };

  private boolean      cheatEnabled;
  /**
   * Ring of the last three key codes, written at keyHistoryIndex modulo 3 and created on first
   * use.
   */
  private int[]        keyHistory;
  /**
   * Counts keys fed into the ring; while the paging dialog is open it doubles as the text id
   * shown, and closeDialog resets it to 0.
   */
  private int          keyHistoryIndex;
  public MenuScreen    popupMenu;
  private MenuScreen   mainDialog;
  /**
   * Milliseconds left before update closes mainDialog: 2000 for the plain dialog and
   * Integer.MAX_VALUE for the paging one, which in practice only KEY_NUM5 closes.
   */
  private int          dialogTimer;

  private boolean      demoMode = false;

  private HighScoreScreen highScores;
  private MainMenuScreen  mainMenu;
  private boolean      inFocus;
  private boolean      canContinue;
  private boolean      canRestart;
  private boolean      skipNextKey;

  private TextStyle    defaultStyle;
  private TextStyle    textStyle;
  private TextStyle    titleStyle;

  /**
   * True between sprite group 0 creating effectLayer and that group being released;
   * getMenuOption(0) reports it.
   */
  private boolean      menuGroupLoaded;
  /**
   * Selection stored by command 7 and restored, then reset to -1, when state 0 or 36 is next
   * entered.
   */
  private int          savedChoice = -1;

  private static SpriteLayer dotSprite;
  
  /**
   * 0 to 2, set by commands 4 to 6, shown as the selection in state 15 and passed to
   * board.startLevel.
   */
  private int difficulty;

  /**
   * One hint text id per item of menu 17, indexed by MenuScreen.getCurrentIndex, so it must stay
   * as long as the 13 item list built in setupMenu.
   */
  private static final int[] hintTextIds = {
    108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120 };

  /**
   * Sound code picked by the latest updateMusic call, -1 while music is stopped.
   */
  public static int musicId;
  
  /**
   * Nonzero enables the key effect frames in handleKey and the effectTimer countdown in update;
   * enterState sets it to 5 for menu 101 and to 0 otherwise.
   */
  private int keyRepeatMode;
  /**
   * effectType holds one bit (1, 2, 4, 8 or 16) for the last effect key and effectTimer its
   * remaining 100 ms; paintOverlay turns them into a frame of effectLayer.
   */
  private SpriteLayer effectLayer;
  private int effectTimer;
  private int effectType;
  
  /**
   * Sprite for the loading dots; while it is null paintLoading draws filled circles instead.
   */
  public static void setDotSprite(SpriteLayer spr)
  {
    dotSprite = spr;
  }

  /**
   * Builds the board, looks up the shared high score and main menu screens, reads their options,
   * registers this object with MenuScreen and loads saved progress before the sound level is
   * settled.
   */
  public GameScreen(DCBubble midlet, TextStyle textStyle, TextStyle titleStyle)
  {
    board = new GameBoard(textStyle, titleStyle);

    this.titleStyle = titleStyle;
    this.textStyle  = textStyle;

    highScores = DeviceUtil.getHighScoreScreen();
    canRestart = highScores.checkOption(2);

    mainMenu = DeviceUtil.getMainMenuScreen();
    demoMode = mainMenu.getState() == 4;
    canContinue = mainMenu.checkOption(2);

    try
    {
      // Small monospace style that configureMenu applies to menus 7 and 8.
      defaultStyle = new TextStyle(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
    }
    catch(IOException e) { }
    MenuScreen.setListener(this);

    // Progress is read only here; afterwards it is only written, by update in state 26.
    loadGame();
    lastMusicId = -1;

    // Only byte 1 of the settings record is used, matching the layout saveSettings writes.
    byte[] settings = DeviceUtil.loadRecord("settings");
    if (settings != null)
      DeviceUtil.setSoundLevel(settings[1]);

    title = DeviceUtil.getText(42);

    boolean soundEnabled = DCBubble.musicPlaying;
    int musicState = DeviceUtil.getSoundLevel();

    // With music playing a stored level of 0 is raised to 3, and without it the level is forced to
    // 0; e.g. stored 0 with music on becomes 3, stored 2 with music off becomes 0.
    if (soundEnabled)
    {
      if (musicState == 0)
        musicState = 3;
    }
    else
      musicState = 0;

    DeviceUtil.setSoundLevel(musicState);
  }

  /**
   * Resetting keyHistoryIndex to 0 makes the next key land in ring slot 0 and a reopened paging
   * dialog start at page 0.
   */
  private void closeDialog()
  {
    if (mainDialog != null)
    {
      keyHistoryIndex = 0;
      mainDialog.close();
      mainDialog = null;
    }
  }

  // in cheat mode the dialog pages through all texts
  private void showDialog()
  {
    // The box is three quarters of the width and of the height less the soft key bar, centred: on
    // 240 by 320 with a 20 pixel bar it is 180 by 220 at (30, 50).
    int dialogWidth = DeviceUtil.getWidth()
        - (DeviceUtil.getWidth() >> 2);
    int dialogHeight = DeviceUtil.getHeight()
        - (DeviceUtil.getHeight() >> 2) - (DeviceUtil.getSoftKeyHeight());

    int dialogX = (DeviceUtil.getWidth() - dialogWidth) >> 1;
    int dialogY = (DeviceUtil.getHeight() - dialogHeight) >> 1;

    // With a dialog already open in cheat mode only its text is swapped and it is stretched to
    // full screen; the first call in cheat mode builds the dialog below and recurses into this
    // branch.
    if(cheatEnabled && mainDialog != null)
    {
      // Stepping below page 0 wraps to 151, which also keeps keyHistoryIndex non-negative for the
      // key ring, and stepping past 151 wraps to 0.
      keyHistoryIndex = keyHistoryIndex < 0 ? 151 : keyHistoryIndex % 152;

      // keyHistoryIndex is the text id shown, so page 7 reads "7 / 152" above text 7.
      mainDialog.setItem(0, 1, keyHistoryIndex + " / " + 152 + "\\n\\n" + DeviceUtil.getText(keyHistoryIndex), (Image[]) null, -1);

      // Integer.MAX_VALUE keeps the countdown in update from closing the paging dialog.
      dialogTimer = Integer.MAX_VALUE;

      mainDialog.setBounds(0, 0, DeviceUtil.getWidth(), DeviceUtil.getHeight());

      return;
    }

    // The plain dialog shows text 19 for 2000 ms of updates.
    dialogTimer = 2000;

    mainDialog = new MenuScreen();
    mainDialog.setup(1, 1, 3);

    mainDialog.setStyle(1, 0);
    mainDialog.setSpacing(4);

    // The recursive call takes the branch above because mainDialog is now set.
    if (cheatEnabled)
    {
      showDialog();
      return;
    }

    mainDialog.setItem(0, 1, DeviceUtil.getText(19),
        (Image[]) null, -1);
    mainDialog.setBounds(dialogX, dialogY, dialogWidth, dialogHeight);
  }

  /**
   * Arms the next update to pick music afresh; clearing lastMusicId makes updateMusic restart even
   * an unchanged track.
   */
  public final void prepare()
  {
    firstKeyPending = true;
    lastMusicId  = -1;
  }
 
  /**
   * Advances the given state by ms milliseconds and returns -1 to stay in it; the cases below
   * return their own codes when a sub-screen or the board finishes.
   */
  public final int update(int state, int ms)
  {
    // inFocus is set only by entering state 26 and cleared by 0, 36, 4 and 10, so outside the
    // board every update raises the menu timer skip flag.
    if (!inFocus)
      GameMidlet.skipMenuTimer = true;

    // skipKey makes exactly one update return 0 without advancing anything.
    if (skipNextKey)
    {
      skipNextKey = false;
      return 0;
    }

    // Only the first update after prepare starts music; for state 26 it returns 8 before any music
    // starts.
    if (firstKeyPending)
    {
      firstKeyPending = false;

      if (state == 26)
        return 8;

      updateMusic(state);
    }
    
    // effectTimer counts down only while keyRepeatMode is set; paintOverlay clears the effect once
    // it drops below 0, so a press shows its frame for about 100 ms of updates.
    if (keyRepeatMode != 0)
      effectTimer -= ms;
    
    int result;

    switch (state)
    {
      // While the hint popup is open it takes the whole update, and the dialog countdown below
      // does not run.
      case 17:

        if (popupMenu != null)
        {
          popupMenu.update(ms);
          return -1;
        }

        break;
      case 18:
      case 35:
      case 36:
        inputLocked = false;

        return -2;

      // State 19 plays pointerLayer, then overlayLayer, and returns -2 once overlayLayer finishes
      // or a click has set inputLocked.
      case 19:
        if (inputLocked)
          return -2;

        pointerLayer.update(ms);

        if (overlayLayer.isFinished())
          return -2;

        overlayLayer.update(ms);
        break;
      // Any nonzero result from the high score screen ends state 20 with -3.
      case 20:
        result = highScores.update(ms);

        if (result != 0)
          return -3;

        break;
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:

        // Result 4 from the main menu turns demoMode on and any other nonzero result turns it off;
        // state 25 then leaves with -3 and the others with -2.
        result = mainMenu.update(ms);

        if(result != 0)
        {
          demoMode = result == 4;

          if (state == 25)
            return -3;

          return -2;
        }
        break;
      case 26:

        // GameBoard.dirty marks progress that must be written before the board result is acted on.
        result = board.update(ms);

        if (GameBoard.dirty)
        {
          // save progress
          if (DeviceUtil.getMainMenuScreen().getState() != 4 && !cheatEnabled)
          {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);

            try
            {
              // Record layout, read back in the same order by loadGame: per level a status byte
              // and a best byte, then progress as a 4 byte int, the level state, score and flag
              // arrays, and the selection as one byte; write(int) keeps only the low 8 bits of
              // each value.
              for (int i = 0; i < MenuScreen.levelStatus.length; i++)
              {
                dataOut.write(MenuScreen.levelStatus[i]);
                dataOut.write(MenuScreen.levelBest[i]);
              }

              dataOut.writeInt(GameBoard.getProgress());

              dataOut.write(GameBoard.getLevelStates());
              dataOut.write(GameBoard.getLevelScores());
              dataOut.write(GameBoard.getLevelFlags());
              dataOut.write(board.selection);

              dataOut.close();

              DeviceUtil.saveRecord("gamedata", bytesOut.toByteArray());
            }
            catch (IOException e)
            {

            }
          }

          // Cleared even when the write failed or was skipped, so a save is only attempted again
          // after the board marks new changes.
          GameBoard.dirty = false;
        }
        
        // Results 1 and 2 map to 8 and 10, result 3 also to 10, and result 4 ends a round whose
        // score is ranked only for game type 1.
        if (result == 1)
          return 8;
        else if(result == 2)
          return 10;
        else if(result == 4)
        {
          if (GameBoard.getGameType() == 1)
          {
            int score = GameBoard.getScore();
            int[] scores = {score};

            HighScoreScreen.scoreInfo[2] = 0;

            // position starts one past the fifth place and drops by one for each entry the score
            // beats, ending as the 1-based rank.
            int position = 6;
            int[] entry = new int[1];

            for (int i = 0; i < scores.length; i++)
              entry[i] = scores[i];

            // insert the score into the first table, keeping it sorted
            if (entry[0] > HighScoreScreen.scoreTables[0][4][0])
            {
              // Walking up from the fifth place, each lower entry moves down one row until an
              // entry at least as high is met and the score goes just below it; e.g. table 50, 40,
              // 30, 20, 10 with score 35 moves 10, 20 and 30 down, stops at 40 and stores 35 at
              // index 2 with position 3, while index 5 receives the old fifth place.
              for (int i = 4; i >= 0; i--)
              {
                if (entry[0] > HighScoreScreen.scoreTables[0][i][0])
                {
                  HighScoreScreen.scoreTables[0][i + 1] =
                      HighScoreScreen.scoreTables[0][i];

                  position--;

                  // Beating the top entry leaves nothing above to stop at, so the score is stored
                  // at index 0 with position 1.
                  if (i == 0)
                  {
                    HighScoreScreen.scoreTables[0][i] = entry;
                    break;
                  }
                }

                // The test uses <=, so an equal score ranks below the existing entry.
                if (entry[0] <= HighScoreScreen.scoreTables[0][i][0])
                {
                  HighScoreScreen.scoreTables[0][i + 1] = entry;
                  break;
                }
              }

              // Scores are saved only when the new score entered the table.
              HighScoreScreen.saveScores();
            }
            else
              position = -1;
            
            // scoreInfo[4] hands the rank to the high score screen.
            HighScoreScreen.scoreInfo[4] = position;

            // With high score option 1 set the round ends with 9; otherwise the board moves to
            // state 7 for a ranked score, 9 for a completed board, or 5.
            if (highScores.checkOption(1))
              return 9;

            if (position != -1)
              GameBoard.setState(7);
            else
            {                
              if(board.isCompleted())
              {
                GameBoard.setState(9);
              }
              else
              {
                GameBoard.setState(5);
              }
            }
          }
        }
        else if(result == 3)
          return 10;

        break;
      case 27:
        result = highScores.update(ms);

        if(result != 0)
          return -2;

        break;
      case 34:
        return -2;
    }

    // dialogTimer is reduced by ms each update, so the plain dialog closes once the ms
    // values passed in add up to 2000.
    if (dialogTimer > 0)
    {
      dialogTimer -= ms;
      
      // mainDialog may already be null here when KEY_NUM5 closed it while the timer was still
      // counting down.
      if(mainDialog != null)
        mainDialog.update(ms);
      
      if(dialogTimer <= 0)
        closeDialog();
    }

    return -1;
  }

  /**
   * Draws the given state through the graphics set on the shared draw context; state 18 and states
   * not listed draw nothing here.
   */
  public final void paint(int state, Graphics g)
  {
    DeviceUtil.getDrawContext().setGraphics(g);

    switch (state)
    {
      case 18:
        return;

      case 19:

        drawBackground(DeviceUtil.getWidth(), DeviceUtil.getHeight());

        // Until pointerLayer finishes only it is drawn over the tiles; afterwards cursorLayer and
        // overlayLayer are drawn centred.
        if(!pointerLayer.isFinished())
        {
          pointerLayer.draw(DeviceUtil.getWidth() >> 1, DeviceUtil.getHeight() >> 1);
          return;
        }
        
        cursorLayer.draw(DeviceUtil.getWidth() >> 1, DeviceUtil.getHeight() >> 1);
      
        overlayLayer.draw(DeviceUtil.getWidth() >> 1, DeviceUtil.getHeight() >> 1);
        break;

      case 20:
      case 27:
      case 30:
        drawBackdrop(state);

        if (highScores.menu != null)
          highScores.menu.paint(g, 0, 0);

        return;

      case 21:
      case 22:
      case 31:
      case 32:
      case 33:
      case 34:

        // The black fill covers whatever lies outside the centred screenImage.
        g.setColor(0);
        g.fillRect(0, 0, DeviceUtil.getWidth(), DeviceUtil.getHeight());

        if (screenImage != null)
          g.drawImage(screenImage,
              DeviceUtil.getWidth() / 2,
              DeviceUtil.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

        break;
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:
      case 35:
      case 36:

        drawBackdrop(state);

        // The main menu is drawn only while it is active and has a menu.
        if (mainMenu.active && mainMenu.menu != null)
          mainMenu.menu.paint(g, 0, 0);

        return;

      case 26:

        board.paint(g);
        break;
    }
  }
  
  /**
   * Receives the old state, the new state and the menu that belongs to the new one, which may be
   * null.
   */
  public final void enterState(int previousState, int state, MenuScreen menu)
  {
    effectType = 0;
    keyRepeatMode = 0;
    
    // Only menu 101 enables the key effect frames, with mode 5.
    if(menu != null && menu.getId() == 101)
      keyRepeatMode = 5;

    switch (state)
    {
      case 0:
      case 36:

        difficulty = 0;
        inFocus = false;
        
        // Puts back the selection saved by command 7 before the board was suspended.
        if(savedChoice != -1)
        {
          menu.setSelection(savedChoice);
          
          savedChoice = -1;
        }
        break;

      case 4:
      case 10:
        inFocus = false;

        break;

      case 6:

        // Entering state 6 or 34 drops all resources and loads two fresh sets; state 34 also loads
        // screenImage.
        DeviceUtil.resetResources();

        DeviceUtil.loadResources(7, 3);
        DeviceUtil.loadResources(2, 1);

        break;

      case 15:
        
        menu.setSelection(difficulty);
        
        break;
        
      case 17:

        if (needsRedraw)
        {
          needsRedraw = false;

          // Entry 13 of itemSprites is the same sprite setupMenu gives locked items, so after a
          // reset every item shows as locked.
          SpriteLayer img = MenuScreen.itemSprites[13].getSprite();

          for (int i = 0; i < 13; i++)
            menu.setIcon(i, img);
        }
        break;

      case 26:

        inFocus = true;

        break;

      case 34:
        DeviceUtil.resetResources();

        DeviceUtil.loadResources(6, 3);
        DeviceUtil.loadResources(1, 1);
        
        screenImage = DeviceUtil.loadImage(65581);
        break;

      case 37:

        // State 37 starts a LoaderThread and returns without waiting for it.
        new LoaderThread().start();

        break;
    }

    // Leaving state 4 stores the sound level.
    if (previousState == 4)
      saveSettings();

    // Music follows every state entered; an unchanged code keeps the current track running.
    updateMusic(state);
    
    // currentMenu is read later by onCommand and the popup close path.
    currentMenu = menu;
  }
 
  /**
   * value is read as a key code when command is 0 and as a soft key or touch value when command is
   * 3; type is the current state.
   */
  public final void handleKey(int type, int value, int command)
  {
    // Key codes are normalised to numeric keys first, so the tests below compare with
    // Canvas.KEY_NUM constants.
    int keyCode = DeviceUtil.toNumericKey(value);

    // KEY_NUM5 and touch action 0 count as the same click.
    boolean sideClick = (command == 0 && keyCode == Canvas.KEY_NUM5)
                        || (command == 3 && DeviceUtil.getTouchAction(value) == 0);

    // With keyRepeatMode set, keys 4 and 6 flash an effect in any mode, 2 and 8 only in modes 3
    // and 4, and a click flashes 16; this runs before and apart from the state switch.
    if(keyRepeatMode != 0 && currentMenu != null)
    {
      if(command == 0 && keyCode == Canvas.KEY_NUM2)
      {
        if(keyRepeatMode == 3 || keyRepeatMode == 4)
        {
          effectType = 4;
          effectTimer = 100;
        }
      }
      else if(command == 0 && keyCode == Canvas.KEY_NUM8)
      {
        if(keyRepeatMode == 3 || keyRepeatMode == 4)
        {
          effectType = 8;
          effectTimer = 100;
        }
      }
      else if(command == 0 && keyCode == Canvas.KEY_NUM4)
      {
        effectType = 1;
        effectTimer = 100;
      }
      else if(command == 0 && keyCode == Canvas.KEY_NUM6)
      {
        effectType = 2;
        effectTimer = 100;
      }
      else if(sideClick)
      {
        effectType = 16;
        effectTimer = 100;
      }
    }

    switch(type)
    {
      case 0:

        // The dialog receives every key of state 0 before the cheat logic looks at it.
        if (mainDialog != null)
          mainDialog.handleKey(value, command);

        // The cheat input runs only when device flag 16 is present.
        if(command == 0 && DeviceUtil.getFlag(16) != null)
        {
          // While this branch applies, 4 and 6 step back and forward through texts and 5 closes
          // the dialog, and these keys never reach the ring. It also catches the plain dialog
          // opened by the first unlock, since cheatEnabled is set right after it, so 4 or 6 during
          // its 2000 ms turns it into the paging dialog.
          if(cheatEnabled && mainDialog != null)
          {
            if(keyCode == Canvas.KEY_NUM4)
            {
              keyHistoryIndex--;
              showDialog();
            }
            else if(keyCode == Canvas.KEY_NUM6)
            {
              keyHistoryIndex++;
              showDialog();
            }
            else if(keyCode == Canvas.KEY_NUM5)
            {
              closeDialog();
            }

            return;
          }
            
          if(keyHistory == null)
            keyHistory = new int[keyCodeSequence.length];

          // Writing at index modulo 3 and reading from index + 1 onward visits the ring from
          // oldest to newest, so the test matches when the last three keys equal the sequence;
          // e.g. 1, 1, 2 unlocks everything, and later 9, 9, 7 opens the paging dialog.
          keyHistory[keyHistoryIndex % keyCodeSequence.length] = keyCode;

          boolean mismatch = false;
          
          for(int i = 0; i < keyCodeSequence.length && !mismatch; i++)
          {
            int nextKeyCode = keyHistory[(keyHistoryIndex + i + 1) % keyCodeSequence.length];
            
            if((!cheatEnabled && nextKeyCode != keyCodeSequence[i])
              || (cheatEnabled && nextKeyCode != altKeyCodeSequence[i]))
              mismatch = true;
          }

          // showDialog runs before cheatEnabled is set, so the first match opens the plain dialog
          // and later matches the paging one; both unlock calls repeat on each match.
          if(!mismatch)
          {
            board.unlockAll();
            MenuScreen.unlockAll();

            showDialog();

            cheatEnabled = true;
          }
          
          keyHistoryIndex++;
        }

        break;

      case 8:
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:

        // Keys reach the main menu only while it is active and not locked.
        if (mainMenu.active && !mainMenu.locked)
        {
          if (mainMenu.menu != null)
            mainMenu.menu.handleKey(value, command);
        }

        return;

      case 17:

        if(popupMenu != null)
        {
          popupMenu.handleKey(value, command);

          // Soft key 5 (Back) closes the popup and hands input back to currentMenu.
          if (command == 3 && value == 5)
          {
            if(popupMenu != null)
            {
              popupMenu.close();
              popupMenu = null;

              currentMenu.setActive(true);
            }

            return;
          }

          break;
        }

        if (sideClick)
        {
          // show the hint for the selected item
          int hintIndex = MenuScreen.getCurrentIndex();
          // The popup takes three quarters of the screen width and is sized to its text within
          // three quarters of the height less the soft key bar, then centred.
          int popupWidth = DeviceUtil.getWidth() - (DeviceUtil.getWidth() >> 2);
          int maxHeight = DeviceUtil.getHeight() - (DeviceUtil.getHeight() >> 2) - DeviceUtil.getSoftKeyHeight();

          popupMenu = new MenuScreen();
          popupMenu.setup(1, 1, 3);
          popupMenu.setStyle(5, 1);
          popupMenu.setSpacing(4);
          popupMenu.setItem(0, 1, DeviceUtil.getText(hintTextIds[hintIndex]), (Image[]) null, -1);
          popupMenu.layout();

          int popupHeight = popupMenu.getPreferredHeight(popupWidth, maxHeight);
          int popupX = (DeviceUtil.getWidth() - popupWidth) >> 1;
          int popupY = (DeviceUtil.getHeight() - popupHeight) >> 1;

          popupMenu.setBounds(popupX, popupY, popupWidth, popupHeight);
          return;
        }

        break;

      case 18:
      case 19:

        if (sideClick)
        {
          // inputLocked makes update return -2 in state 19 until state 18, 35 or 36 clears it.
          inputLocked = true;
          return;
        }

        break;

      case 20:
      case 27:
      case 30:

        if (highScores.menu != null)
          highScores.menu.handleKey(value, command);

        return;

      case 21:
      case 22:
      case 26:
      case 31:
      case 32:
      case 33:

        board.handleKey(value, command);

        return;

      case 34:

        // KEY_NUM5 or soft key 1 starts an ActionThread; soft key 6 makes the midlet quit.
        if ((command == 0 && keyCode == Canvas.KEY_NUM5) || (command == 3 && value == 1))
        {
          new ActionThread().start();
          return;
        }

        if (command == 3 && value == 6)
        {
          GameMidlet.instance.quitting = true;
          return;
        }

        break;
    }
  }

  /**
   * Answers fixed feature keys: 39 and 41 follow the continue and restart options read in the
   * constructor, 43 asks main menu option 5, 46 is always on and every other key is off.
   */
  public final boolean isFeatureEnabled(int key)
  {
    boolean result = false;

    switch (key)
    {
      case 38:
      case 40:
      case 44:
      case 45:
      case 47:
      case 48:
      case 49:

        return false;

      case 39:
        return canContinue;
      case 41:
        return canRestart;
      case 43:
        return mainMenu.checkOption(5);
      case 46:
        return true;
     }

    return result;
  }
  
  /**
   * Dialog menus get a white screen behind them and others the state backdrop; the hint popup of
   * type 17 and the dialog of type 0 are painted over the menu.
   */
  public final void paintMenu(int type, Graphics g, MenuScreen menu)
  {
    if(isDialog(menu))
    {
      DrawContext dc = DeviceUtil.getDrawContext();
      dc.setColor(0x00FFFFFF);

      dc.fillRect(0, 0, DeviceUtil.getWidth(), DeviceUtil.getHeight());
    }
    else
      drawBackdrop(type);

    menu.paint(g);

    if (type == 17 && popupMenu != null)
      popupMenu.paint(g);

    if (type == 0 && mainDialog != null)
      mainDialog.paint(g);
  }

  /**
   * Tiles tileLayer in one row across the width, centred vertically; e.g. a 40 pixel tile on a 320
   * pixel screen is drawn at y 140, and with no tileLayer nothing is drawn.
   */
  private void drawBackground(int w, int h)
  {
    if (tileLayer != null)
    {
      int ys = h - tileLayer.getHeight();
      ys = ys >> 1;

      for (int x = 0; x < w; x += tileLayer.getWidth())
        tileLayer.draw(x, ys);
    }
  }

  /**
   * Type 16 centres the first border layer and repeats the second every tile height down x = w;
   * other types draw cursorLayer centred, so the matching sprite group must be loaded first.
   */
  private void drawBackdrop(int type)
  {
    int w = DeviceUtil.getWidth();
    int h = DeviceUtil.getHeight();

    drawBackground(w, h);

    if (cursorLayer != null || borderLayers != null)
    {
      if (type == 16)
      {
        borderLayers[0].draw(w >> 1, h >> 1);
        int dy = borderLayers[1].getTileHeight();
        
        for(int y = 0; y < h; y += dy)
          borderLayers[1].draw(w, y);
      }
      else      
        cursorLayer.draw(w >> 1, h >> 1);
    }
  }

  /**
   * Commands not listed below do nothing.
   */
  public final void onCommand(int index)
  {
    switch (index)
    {
      case 4:

        difficulty = 0;

        break;
      case 5:

        difficulty = 1;

        break;
      case 6:

        difficulty = 2;

        break;
      case 7:

        // Command 7 remembers the selection and suspends the board; enterState restores the
        // selection on state 0 or 36, and command 11 resumes the board.
        savedChoice = MenuScreen.getCurrentIndex();
        board.suspend();

        break;
      case 11:

        board.resume();

        break;
      case 12:
      case 13:
      case 17:
      case 18:

        // Command 18 reads the slider at item 1 and the others at item 2, matching where
        // configureMenu puts the sound level for menus 4 and 10.
        int levelIndex = index == 18 ? 1 : 2;

        DeviceUtil.setSoundLevel(currentMenu.getValue(levelIndex));

        // A sample sound confirms the new level before it is saved.
        DeviceUtil.playSound(65594, 1);

        saveSettings();
        return;

      case 14:
      case 15:
      case 19:
      case 20:
      case 22:
       
        // These five commands wipe all progress and high scores.
        resetGame();

        return;

      case 21:
      case 23:
      case 25:

        return;

      case 24:

        return;
    }
  }

  /**
   * Returns the label for an item, or null when the text is empty so the item gets no label.
   */
  public final String getMenuText(int type, int menuId, int index)
  {
    String text;

    if(type == 3)
    {
      // In demo mode the first item of a type 3 menu shows text 18 instead.
      if(index == 0 && demoMode)
        menuId = 18;
    }
    else if(type == 0)
    {
      if(index == 0)
        return mainMenu.getMenuLabel();
      else if(index == 4)
        return DeviceUtil.getText(39);
    }

    text = DeviceUtil.getText(menuId);

    if (text != null && text.length() == 0)
      return null;

    // Items 3 to 15 of type 1 menus get a leading newline.
    if (type == 1)
    {
      switch (index)
      {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:

          return "\\n" + text;
      }
    }

    return text;
  }
  
  /**
   * Index 0 does nothing; index 1 gives menus 7 and 8 the monospace style; index 2 loads the
   * current sound level into the slider of menu 4 (item 1) or menu 10 (item 2).
   */
  public final void configureMenu(int menuId, MenuScreen menu, int index)
  {   
    if (index == 0)
      return;
    else if(index == 1)
    {
      switch(menuId)
      {
        case 7:
        case 8:
 
          menu.setStyles(null, defaultStyle, defaultStyle);

          break;
      }
    }
    else if(index == 2)
    {
      int level = DeviceUtil.getSoundLevel();

      if(menuId == 4)
        menu.setValue(1, level);
      else if(menuId == 10)
        menu.setValue(2, level);
    }
  }

  /**
   * Only menu 9 cannot be cancelled.
   */
  public static boolean isMenuCancelable(int menuId)
  {
    boolean result = true;

    switch(menuId)
    {
      case 9:

        result = false;

        break;
    }

    return result;
  }

  /**
   * True when either set or event is 1.
   */
  public static boolean isConfirm(int set, int event)
  {
    if (event != 1 && set != 1)
      return false;

    return true;
  }

  /**
   * Fixed answers; index 0 gives 1 until sprite group 0 has created effectLayer and 0 after, and
   * unknown indexes give 0.
   */
  public final int getMenuOption(int index)
  {
    switch(index)
    {
      case 0:

        if (menuGroupLoaded)
          return 0;

        return 1;

      case 2:

        return 10;

      case 3:

        return 3;
      case 4:
        return 20;
      case 5:
        return 0;
      case 6:
        return 1;
    }

    return 0;
  }
  
  /**
   * Loads the layers of a sprite group, undone by releaseSprites; group 2 belongs to the board and
   * group 3 activates the main menu or high scores instead of loading sprites.
   */
  public final void createSprites(int group, int index)
  {
    switch (group)
    {
      case 0:

        // A release with an index other than 6 keeps cursorLayer, so it is made only when gone.
        if (cursorLayer == null)
          cursorLayer = new SpriteLayer(0x00020004);

        // menuGroupLoaded keeps effectLayer from being created again until releaseSprites clears it.
        if (index == 0 && !menuGroupLoaded)
        {
          effectLayer = new SpriteLayer(0x00020073);

          menuGroupLoaded = true;
        }

        break;
      case 2:

        board.load(index);
        break;
      case 3:

        // Index 0 activates the main menu when continuing is allowed and then passes the index
        // checks to break.
        if (index == 0 && canContinue)
          mainMenu.activate();

        if(index == 1)
        {
          if (canRestart)
            highScores.activate();

          return;
        }

        if (index == 2)
          return;

        break;
      case 4:

        if (index == 0)
        {
          backgroundLayer = new SpriteLayer(0x00020003);
          return;
        }

        // Index 1 creates four layers at once; releaseSprites for group 4 releases backgroundLayer
        // without a null check, so index 0 must have run before that release.
        if (index == 1)
        {
          tileLayer = new SpriteLayer(0x00020025);
          pointerLayer = new SpriteLayer(0x00020006);
          cursorLayer = new SpriteLayer(0x00020004);
          overlayLayer = new SpriteLayer(0x00020005);

          return;
        }

        if (index == 2)
          return;

        break;
      case 5:
      case 6:
        
        // Both border layers and effectLayer are made fresh each time group 5 or 6 is created.
        borderLayers = new SpriteLayer[2];
        borderLayers[0] = new SpriteLayer(0x0002006d);
        borderLayers[1] = new SpriteLayer(0x0002005a);
        
        effectLayer = new SpriteLayer(0x00020073);

        return;
    }
  }

  /**
   * Groups 0, 5 and 6 call effectLayer.release directly, so effectLayer must exist then; group 0
   * also clears menuGroupLoaded so the next create makes a new effectLayer.
   */
  public final void releaseSprites(int group, int index)
  {
    switch (group)
    {
      case 0:

        if (cursorLayer != null)
        {
          // In group 0 cursorLayer is kept unless index is 6.
          if (index == 6)
          {
            cursorLayer.release();
            cursorLayer = null;
          }
        }

        effectLayer.release();
        
        menuGroupLoaded = false;

        return;
      case 2:
        board.unload();
        break;
      case 4:

        backgroundLayer.release();
        backgroundLayer = null;

        if (cursorLayer != null)
        {
          cursorLayer.release();
          cursorLayer = null;
        }

        if(overlayLayer != null)
        {
          overlayLayer.release();
          overlayLayer = null;
        }

        if(pointerLayer != null)
        {
          pointerLayer.release();
          pointerLayer = null;
        }

        break;
      case 5:
      case 6:
        
        if(borderLayers != null)
        {
          borderLayers[0].release();
          borderLayers[1].release();
          
          borderLayers = null;
        }

        effectLayer.release();
        
        break;
    }
  }
  
  /**
   * Menus 20, 21, 22, 25 and 33 use a 100 ms transition and all others none.
   */
  public static int getTransitionTime(int menuId)
  {
    switch(menuId)
    {
      case 20:
      case 21:
      case 22:
      case 25:
      case 33:
        return 100;
    }

    return 0;
  }
  
  public final void onFocusChange(boolean focus)
  {
    if (focus)
    {
      DeviceUtil.stopSound();
      // Clearing lastMusicId after stopping makes the next updateMusic replay even the same
      // track.
      lastMusicId = -1;
    }
    else
      GameMidlet.instance.resetTimer();
  }

  /**
   * Confirming index 1 of menus 20 to 22 or 25 sets an option on the high score or main menu
   * screen and activates it with MenuScreen.silentMode raised only for the activate call.
   */
  public final void onConfirm(int menuId, int index)
  {
    switch (menuId)
    {
      case 20:
      case 21:
      case 22:  
      
        if(index == 1)
        {
          highScores.checkOption(0);

          MenuScreen.silentMode = true;
          highScores.activate();
          MenuScreen.silentMode = false;
        }

        break;
     
      case 25:
        if (index == 1)
        {
          mainMenu.checkOption(4);

          MenuScreen.silentMode = true;
          mainMenu.activate();
          MenuScreen.silentMode = false;
        }
        
        break;
    }
  }

  /**
   * Type 15 starts a board level: when the last level's status is 0 the current level is forced to
   * 44, otherwise it is kept, then the board is reset and started with the difficulty; type 16
   * only selects the current level.
   */
  public final void startGame(int type)
  {
    switch (type)
    {
      case 15: 
      {
        MenuScreen.setCurrentLevel(MenuScreen.levelStatus[MenuScreen.levelStatus.length - 1] == 0 ? 44 : MenuScreen.getCurrentLevel());
        board.reset();
        board.startLevel(difficulty, MenuScreen.getCurrentLevel());

        break;
      }
      case 16: 
        board.selectLevel(MenuScreen.getCurrentLevel());
        break;
    }
  }
  
  /**
   * Stops music for the listed states, plays one of two themes chosen by GameBoard.theme in state
   * 26 and one shared track in every other state.
   */
  private void updateMusic(int state)
  {
    musicId = -1;
    
    if(state == 7
        || state == 18
        || state == 10
        || state == 11
        || state == 6
        || state == 4
        || state == 9
        || state == 22
        || state == 12
        || state == 23
        || state == 28
        || state == 29
        || state == 24
        || state == 25)
      musicId = -1;
    else if(state == 26)
      musicId = GameBoard.theme == 0 ? 0x0001003B : 0x00020000;
    else
      musicId = 0x00010039;
    
    // lastMusicId holds the last sound code; an unchanged code leaves the track running instead
    // of restarting it. Setting lastMusicId to -1 forces the next code to play from the start.
    if(musicId == -1)
      DeviceUtil.stopSound();
    else if(musicId != lastMusicId)
      DeviceUtil.playSound(musicId, -1);
    
    lastMusicId = musicId;
  }
 
  /**
   * Writes a 4 byte record of which only byte 1, the sound level, is set; the constructor reads
   * that same byte.
   */
  private static void saveSettings()
  {
    byte[] newSettings = new byte[4];
    newSettings[1] = (byte) DeviceUtil.getSoundLevel();
    DeviceUtil.saveRecord("settings", newSettings);
  }

  /**
   * Zeros level progress and every score table (scoreInfo[0] tables of 5 rows by scoreInfo[1]
   * columns), saves the empty scores, resets counters and the board, flags the menu 17 icons for
   * redraw and writes null as the gamedata record.
   */
  private void resetGame()
  {
    for(int i = 0; i < MenuScreen.levelStatus.length; i++)
    {
      MenuScreen.levelStatus[i] = 0;
      MenuScreen.levelBest[i] = 0;
    }

    for(int i = 0; i < HighScoreScreen.scoreInfo[0]; i++)
    {
      for(int j = 0; j < 5; j++)
      {
        for(int k = 0; k < HighScoreScreen.scoreInfo[1]; k++)
          HighScoreScreen.scoreTables[i][j][k] = 0;
      }
    }
    
    HighScoreScreen.saveScores();
    
    MenuScreen.setStarCount(0);
    MenuScreen.setLevelCount(0);
    GameBoard.setProgress(0);
    
    board.clear();
    board.selectLevel(0);

    MenuScreen.setCurrentLevel(0);
    needsRedraw = true;

    board.selection = 0;

    DeviceUtil.saveRecord("gamedata", null);
  }

  /**
   * Reads the gamedata record in the order update writes it; any exception, such as readInt
   * running past a short record, triggers resetGame and wipes all progress.
   */
  private void loadGame()
  {
    byte[] data = DeviceUtil.loadRecord("gamedata");

    if (data != null)
    {
      try
      {
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(bytesIn);

        for (int i = 0; i < MenuScreen.levelStatus.length; i++)
        {
          MenuScreen.levelStatus[i] = (byte) dataIn.read();
          MenuScreen.levelBest[i] = (byte) dataIn.read();
        }

        GameBoard.setProgress(dataIn.readInt());

        dataIn.read(GameBoard.getLevelStates());
        dataIn.read(GameBoard.getLevelScores());
        dataIn.read(GameBoard.getLevelFlags());

        board.selection = dataIn.read();
      }
      catch (Exception e)
      {
        resetGame();
      }
    }
    else
    {
      // Without a record only the level statuses and the level count are cleared.
      for(int i = 0; i < MenuScreen.levelStatus.length;  i++)
        MenuScreen.levelStatus[i] = 0;

      MenuScreen.setLevelCount(0);
    }
  }

  /**
   * Makes the next update return 0 without doing anything else.
   */
  public final void skipKey()
  {
    skipNextKey = true;
  }

  /**
   * Menu types 4 and 5 count as dialogs for painting and layout.
   */
  private static boolean isDialog(MenuScreen screen)
  {
    if (screen.getType() == 4
        || screen.getType() == 5)
      return true;

    return false;
  }

  /**
   * Menu 0 hides items 1, 5, 8, 9 and 12 and shows 0 and 4 only when their labels exist; of items
   * 0 to 4 menu 4 shows only item 1; menu 10 hides 1, 3 and 4; other menus show everything.
   */
  private boolean isItemVisible(int menuId, int index)
  {
    boolean result = true;
    
    switch(menuId)
    {
      case 0:

        if(index == 9)
          result = false;
        else if(index == 1)
          result = false;
        else if(index == 8)
          result = false;
        else if(index == 4)
        {
          if(DeviceUtil.getText(39) != null)
            result = true;
          else
            result = false;
        }
        else if(index == 0)
        {
          if (mainMenu.getMenuLabel() != null)
            result = true;
          else
            result = false;
        }
        else if(index == 12)
          result = false;
        else if(index == 5)
          result = false;
        else if(index == 3)
          result = true;

        break;
      case 4:

        if(index == 0)
          result = false;
        else if(index == 1)
          result = true;
        else if(index == 2)
          result = false;
        else if(index == 4)
          result = false;
        else if(index == 3)
          result = false;

        break;
      case 10:

        if(index == 1)
          result = false;
        else if(index == 2)
          result = true;
        else if(index == 3)
          result = false;
        else if(index == 4)
          result = false;

        break;
    }

    return result;
  }
  
  /**
   * Menu 17 always gets 13 items whatever counts are passed, labelled from text ids 95 to 107;
   * unlocked items show their own sprite and locked ones the shared sprite at itemSprites[13].
   */
  public final void setupMenu(int menuId, MenuScreen screen, int columns, int itemCount, int margin)
  {
    if (menuId == 17)
    {
      screen.setup(columns, 13, 0);
      
      int[] itemTextIds = {95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107};
      
      SpriteLayer img = MenuScreen.itemSprites[13].getSprite();

      for (int i = 0; i < 13; i++)
      {
        if(GameBoard.isUnlocked(i))
          screen.setItem(i, 0, DeviceUtil.getText(itemTextIds[i]), MenuScreen.itemSprites[i].getSprite(), -1);
        else
          screen.setItem(i, 0, DeviceUtil.getText(itemTextIds[i]), img, -1);
      }

      return;
    }
    else
      screen.setup(columns, itemCount, margin);
  }

  /**
   * The label is passed only when there is no icon, so an icon replaces the text.
   */
  public static void addItem(MenuScreen screen, String itemText, SpriteLayer icon, int itemId)
  {
      screen.addItem(icon == null ? itemText : null, icon, itemId);
  }

  public static void addItem(MenuScreen screen, String itemText, Image icon, int itemId)
  {
      screen.addItem(icon == null ? itemText : null, icon, itemId);
  }

  public static void setMenuStyle(MenuScreen screen, int itemType, int itemId)
  {
      screen.setStyle(itemType, itemId);
  }

  /**
   * Hidden items are skipped entirely; a single sprite icon takes priority over the image array,
   * and item 3 of menu 0 receives focus.
   */
  public final void setItem(int menuId, MenuScreen screen, int index, int type,
        String text, SpriteLayer icon, Image[] icons, int bgStyle)
  {
      if (isItemVisible(menuId, index))
      {
          if (icon != null)
              screen.setItem(index, type, text, icon, bgStyle);
          else
              screen.setItem(index, type, text, icons, bgStyle);

          if (index == 3 && menuId == 0)
              screen.setFocus(index);
      }
  }

  /**
   * Sprite icons are used when either the title or text sprite is given, otherwise the image
   * arrays.
   */
  public final void setChoiceItem(int menuId, MenuScreen screen, int index, String title,
        SpriteLayer icon, Image[] icons, String[] text, SpriteLayer textIcon,
        Image[] textIcons, int bgStyle)
  {
      if (isItemVisible(menuId, index))
      {
          if (icon != null || textIcon != null)
              screen.setChoiceItem(index, title, icon, text, textIcon, bgStyle);
          else
              screen.setChoiceItem(index, title, icons, text, textIcons, bgStyle);
      }
  }

  public final void setSliderItem(int menuId, MenuScreen screen, int index, String text,
        SpriteLayer icon, Image[] icons, int min, int max, int step)
  {
      if (isItemVisible(menuId, index))
      {
          if (icon != null)
              screen.setSliderItem(index, text, icon, min, max, step);
          else
              screen.setSliderItem(index, text, icons, min, max, step);
      }
  }

  public static void setSpacing(MenuScreen screen, int spacing)
  {
        screen.setSpacing(spacing);
  }

  /**
   * Dialogs get their preferred size within the area above the soft keys and are centred there;
   * e.g. a 200 by 100 dialog on 240 by 320 with a 20 pixel bar sits at (20, 100). Other menus fill
   * the screen.
   */
  public final void layoutMenu(MenuScreen screen)
  {

    int width = DeviceUtil.getWidth();
    int height = DeviceUtil.getHeight();
    int x = 0;
    int y = 0;

    if (isDialog(screen))
    {
      int screenWidth = DeviceUtil.getWidth();
      int screenHeight = DeviceUtil.getHeight() - (DeviceUtil.getSoftKeyHeight());

      width = screen.getPreferredWidth(screenWidth);
      height = screen.getPreferredHeight(width, screenHeight);

      x = (screenWidth - width) >> 1;
      y = (screenHeight - height) >> 1;
    }

    screen.setBounds(x, y, width, height);
  }

  /**
   * Menus 7, 8, 18 and 19 hide the soft keys.
   */
  public static boolean showsSoftKeys(int menuId)
  {
    boolean result = true;

    switch(menuId)
    {
      case 7:
      case 8:
      case 18:
      case 19:

        result = false;

        break;
    }

    return result;
  }
  
  /**
   * Draws ten dots 36 degrees apart on a circle whose radius is a fifth of the shorter side,
   * lighting those whose angle is below progress scaled to 360, then the title under the lowest
   * dot; e.g. progress 50 gives sweep 180 and lights the dots at 0, 36, 72, 108 and 144 degrees.
   */
  public final void paintLoading(int progress)
  {
        int width = DeviceUtil.getWidth();
        int height = DeviceUtil.getHeight();

        DrawContext dc = DeviceUtil.getDrawContext();
        dc.setColor(896739);

        dc.fillRect(0, 0, width, height);
        dc.setColor(0x00FFFFFF);
        
        int spriteW;
        int spriteH;
        int centerX = width >> 1;
        int centerY = height >> 1;
        int radius = Math.min(width, height) / 5;
        int sweep = progress * 360 / 100;
        int lastY = Integer.MIN_VALUE;
        boolean first = true;

        for (int i = 0, angle = 0; i < 10; i++, angle += 36)
        {
            // Angles are rescaled to 65536 per turn for TrigTable, and the shifts by 15 treat its
            // results as fractions of 32768.
            int fixedAngle = angle * 0x10000 / 360;
            int x = TrigTable.cos(fixedAngle);
            int y = TrigTable.sin(fixedAngle);
            int xPos = x * radius >> 15;
            int yPos = y * radius >> 15;

            if(dotSprite == null)
            {
                // Lit circles are radius / 4 across and unlit ones half that, each centred on its
                // point; with radius 48 that is 12 and 6 pixels.
                spriteW = (radius >> 2);
                spriteH = (radius >> 2);

                int left = spriteW >> 1;
                int top = spriteH >> 1;

                if (sweep > angle)
                    dc.fillCircle(centerX + xPos - left, centerY + yPos - top, spriteW, spriteH);
                else
                    dc.fillCircle(centerX + xPos - (left >> 1), centerY + yPos - (top >> 1), left, top);
            }
            else
            {
                if (sweep > angle)
                {
                    dotSprite.setFrame(1);
                    dotSprite.draw(centerX + xPos, centerY + yPos);
                }
                else
                {
                    // With a sprite, lit dots use frame 1, the first unlit dot frame 2 and the
                    // rest frame 0.
                    dotSprite.setFrame(first ? 2 : 0);
                    dotSprite.draw(centerX + xPos, centerY + yPos);

                    first = false;
                }
            }

            // lastY tracks the lowest dot so the title starts half a text line below it.
            lastY = lastY < centerY + yPos ? centerY + yPos : lastY;
        }

        textStyle.drawString(dc.getGraphics(), title, width >> 1, lastY + (textStyle.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }
  
    /**
     * Scales alpha from 0 to masterAlpha into 0 to 255 and joins it to the colour's RGB, e.g. 125
     * of 250 gives 127, then fills the screen in a grid of rectangles and leaves the colour opaque
     * afterwards.
     */
    private static void fillFade(int color, int alpha, int masterAlpha)
    {
        int screenW = DeviceUtil.getWidth();
        int screenH = DeviceUtil.getHeight();

        DrawContext dc = DeviceUtil.getDrawContext();
        dc.setClip(0, 0, screenW, screenH);

        alpha = alpha * 255 / masterAlpha;
        dc.setArgbColor((color & 0x00FFFFFF) | (alpha << 24));

        // Each cell is a quarter of the side plus the remainder of that division, so the grid
        // reaches the edge: a 250 pixel width gives 62 + 2 = 64 pixel cells, four columns covering
        // 256 pixels.
        int offsetX = (screenW >> 2) + screenW % (screenW >> 2);
        int offsetY = (screenH >> 2) + screenH % (screenH >> 2);

        for (int y = 0; y < screenH; y += offsetY)
            for (int x = 0; x < screenW; x += offsetX)
                dc.fillRect(x, y, offsetX, offsetY);

        dc.setArgbColor(0xFF000000 | (color & 0x00FFFFFF));
    }

    /**
     * Bit 0 of type selects a fade in, where alpha falls from 250 as value grows; otherwise alpha
     * equals value.
     */
    public final void paintTransition(int type, int index, int duration, int value)
    {
        boolean fadeIn = (type & 1) != 0;
        boolean alternate = (type & 2) != 0;

        int color = 896739;

        if (alternate)
            color = 896739;

        if (fadeIn)
            fillFade(color, 250 - value, 250);
        else
            fillFade(color, value, 250);
    }

    /**
     * Bit 0 of type selects a fade in, where alpha falls from 250 as duration grows; otherwise
     * alpha equals duration.
     */
    public final void paintFade(int type, int index, int duration)
    {
        boolean fadeIn = (type & 1) != 0;

        if (fadeIn)
            fillFade(896739, 250 - duration, 250);
        else if (index == -1)
            fillFade(896739, duration, 250);
        else
            fillFade(896739, duration, 250);
    }
    
    /**
     * Draws effectLayer at the bottom centre: frame 0 at rest, or the frame for the current effect
     * bit (1 to 2, 2 to 3, 4 to 4, 8 to 5, 16 to 1) until effectTimer drops below 0; effectLayer
     * must have been made by sprite group 0, 5 or 6.
     */
    public final void paintOverlay(Graphics g, int x, int y)
    {
      int screenWidth = DeviceUtil.getWidth();
      int screenHeight = DeviceUtil.getHeight();

      SpriteLayer layer = effectLayer;

      if(effectType != 0)
      {
          switch(effectType)
          {
            case 1:
              layer.setFrame(2);
              break;
            case 2:
              layer.setFrame(3);
              break;
            case 4:
              layer.setFrame(4);
              break;
            case 8:
              layer.setFrame(5);
              break;
            case 16:
              layer.setFrame(1);
              break;
          }
          
          if(effectTimer < 0)
            effectType = 0;
      }
      else
        layer.setFrame(0);
      
      layer.draw(g, 0 + (screenWidth >> 1), screenHeight);
    }
}
