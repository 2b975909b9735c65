/*
 * Drives the game's screens as a state machine read from a text script: the constructor files each
 * unindented line and its indented follow-ons under a state number, and the rest of the class
 * reads named tokens out of the current state's record. Every state change goes through go, which
 * works out the sprite groups to release and to load; update then creates one group per frame
 * before enter builds the soft keys and menu and tells the listener. After that, listener results,
 * keys and menu choices become actions that run a command, start a game, ask for confirmation or
 * move to another state, and paint draws the loading ring, the state, any dialog and the fade.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene engine: reads its script, one record per state, and runs one state at a time through
 * the GameScreen listener: groups to load, soft keys, the menu, item and soft key actions, next and
 * back, confirm dialogs and fades.
 */
public final class Scene
{
  // An action: target state, command for onCommand, startGame type, confirm text, condition.
  private static final int TARGET = 0;
  /**
   * Action arrays come from ints over a token's values, so any trailing value the script leaves
   * out reads as -1, meaning none.
   */
  private static final int COMMAND = 1;
  private static final int START = 2;
  private static final int CONFIRM = 3;
  private static final int CONDITION = 4;

  private GameScreen listener;

  // The script, by state number.
  private String[][] records = new String[64][];

  /**
   * State -1 means not started; the first update goes to first, the state number on the script's
   * first record line.
   */
  private int state = -1;
  private int previous = -1;
  private int first = -1;
  private MenuScreen menu;
  private MenuScreen dialog;
  /**
   * The action held back by the open confirm dialog until answer runs or drops it.
   */
  private int[] confirmAction;
  /**
   * Actions by menu slot; a slot with no item or a disabled one stays null.
   */
  private int[][] itemActions;

  // Loaded groups (group << 8 | index) and the groups still to load on entering.
  private int[] loaded = new int[16];
  private int loadedCount;
  private int[] toLoad = new int[16];
  private int toLoadCount;
  /**
   * How many entries of toLoad this loading has created so far; it also gives the loading percent.
   */
  private int loadIndex;
  private boolean loading;
  /**
   * Set by the first enter with any group loaded and never cleared; until then paint draws nothing
   * while loading and getLoadProgress reports the percent.
   */
  private boolean firstLoadDone;
  private int fadeTime;
  private int fadeElapsed;
  /**
   * Set by onTimeout and acted on at the start of the next update.
   */
  private boolean timedOut;

  public Scene(int scriptId, GameScreen listener)
  {
    this.listener = listener;
    String[] lines = split(new String(DeviceUtil.loadBytes(scriptId)), '\n');
    int current = -1;

    for (int l = 0; l < lines.length; l++)
    {
      String line = lines[l];
      int hash = line.indexOf('#');

      if (hash >= 0)
        line = line.substring(0, hash);

      String[] tokens = split(line.trim(), ' ');

      if (tokens.length == 0)
        continue;

      // An indented line goes on with the record above it.
      int from = 0;

      // The test uses the untrimmed line, so a continuation must start with a space, and the
      // script must open with an unindented line since current is -1 before it; state numbers must
      // be below 64. Example: '3 menu=1' then '  left=2' gives records[3] = {menu=1, left=2}.
      if (line.charAt(0) != ' ')
      {
        current = Integer.parseInt(tokens[0]);
        first = first == -1 ? current : first;
        // A repeated state number starts its record afresh.
        records[current] = new String[0];
        from = 1;
      }

      String[] record = records[current];
      String[] joined = new String[record.length + tokens.length - from];
      System.arraycopy(record, 0, joined, 0, record.length);
      System.arraycopy(tokens, from, joined, record.length, tokens.length - from);
      records[current] = joined;
    }
  }

  /** The parts of s between separators; empty parts are left out. */
  static String[] split(String s, char separator)
  {
    // parts is sized for the most parts s could hold; runs of separators give no empty part, so
    // split("a,,b", ',') is {a, b} and an empty string gives an empty array.
    int n = 0;
    String[] parts = new String[s.length() + 1];

    for (int start = 0; start < s.length();)
    {
      int end = s.indexOf(separator, start);
      end = end < 0 ? s.length() : end;

      if (end > start)
        parts[n++] = s.substring(start, end);

      start = end + 1;
    }

    String[] result = new String[n];
    System.arraycopy(parts, 0, result, 0, n);
    return result;
  }

  /** The values of the nth token named name in a record, or null. */
  private static String[] value(String[] record, String name, int nth)
  {
    // nth is only counted down on a matching token, because of the short-circuit; for {item=0,4
    // item=1,5} and nth 1 the result is {1, 5}. A bare 'name=' gives an empty array, not null.
    for (int i = 0; i < record.length; i++)
      if (record[i].startsWith(name + "=") && nth-- == 0)
        return split(record[i].substring(name.length() + 1), ',');

    return null;
  }

  private static String[] value(String[] record, String name)
  {
    return value(record, name, 0);
  }

  private static boolean contains(String[] record, String word)
  {
    for (int i = 0; i < record.length; i++)
      if (record[i].equals(word))
        return true;

    return false;
  }

  private int number(String name)
  {
    // Reads the current state's record, so state must already be set.
    String[] v = value(records[state], name);
    return v == null ? -1 : Integer.parseInt(v[0]);
  }

  private static int[] ints(String[] v, int from, int length)
  {
    // Missing values pad with -1: ints({2, 7}, 1, 5) is {7, -1, -1, -1, -1}.
    int[] result = new int[length];

    for (int i = 0; i < length; i++)
      result[i] = v != null && from + i < v.length ? Integer.parseInt(v[from + i]) : -1;

    return result;
  }

  private boolean enabled(int[] action)
  {
    return action[CONDITION] == -1 || listener.isFeatureEnabled(action[CONDITION]);
  }

  /** Leaves the state for another: groups the new state does not keep are released first. */
  private void go(int next)
  {
    // Negative targets, such as number's -1 for a missing token, and states with no record change
    // nothing, so an action can run a command without moving.
    if (next < 0 || records[next] == null)
      return;

    String[] groups = value(records[next], "groups");
    toLoadCount = 0;

    for (int i = 0; groups != null && i < groups.length; i++)
    {
      int slash = groups[i].indexOf('/');
      // '2/5' packs to 2 << 8 | 5 = 517; the index lives in the low eight bits.
      int g = Integer.parseInt(groups[i].substring(0, slash)) << 8 | Integer.parseInt(groups[i].substring(slash + 1));
      boolean have = false;

      // Only groups not already loaded are queued; the others stay loaded across the change.
      for (int j = 0; j < loadedCount; j++)
        have |= loaded[j] == g;

      if (!have)
        toLoad[toLoadCount++] = g;
    }

    // A group is released once, with its last index loaded, when no index of it stays.
    for (int j = loadedCount - 1; j >= 0; j--)
    {
      boolean kept = false;

      // A loaded group is kept if the new state names any index of it, even one not loaded yet.
      for (int i = 0; groups != null && i < groups.length; i++)
        kept |= groups[i].startsWith((loaded[j] >> 8) + "/");

      if (!kept)
      {
        int g = loaded[j] >> 8;
        int last = loaded[j] & 0xFF;

        for (int k = loadedCount - 1; k >= 0; k--)
        {
          if (loaded[k] >> 8 == g)
          {
            // Removing shifts later entries down, which is why k counts down from the end.
            System.arraycopy(loaded, k + 1, loaded, k, loadedCount - k - 1);
            loadedCount--;
          }
        }

        listener.releaseSprites(g, last);
        // The array has changed under j, so the outer scan restarts from the new end once j is
        // decremented.
        j = loadedCount;
      }
    }

    if (menu != null)
      menu.close();

    menu = null;
    // previous is what enterState later receives as the state being left.
    previous = state;
    state = next;
    loadIndex = 0;
    loading = true;

    // With nothing to load the state is entered at once; otherwise update enters it after creating
    // the last group.
    if (toLoadCount == 0)
      enter();
  }

  private void enter()
  {
    loading = false;
    firstLoadDone |= loadedCount > 0;
    setSoftKeys();
    String[] record = records[state];
    String[] style = value(record, "menu");

    if (style != null)
    {
      int items = 0;

      // The slot count is the highest item slot plus one, disabled items included, so itemActions
      // can hold null holes. Item values are slot, text, kind, five action values, then three
      // slider values.
      for (int i = 0; value(record, "item", i) != null; i++)
        items = Math.max(items, Integer.parseInt(value(record, "item", i)[0]) + 1);

      menu = new MenuScreen();
      itemActions = new int[items][];
      listener.setupMenu(state, menu, listener.getMenuOption(6), items, listener.getMenuOption(3));
      // menu=a,b passes b if given, otherwise the listener's option 5, along with a.
      GameScreen.setMenuStyle(menu, style.length > 1 ? Integer.parseInt(style[1]) : listener.getMenuOption(5), Integer.parseInt(style[0]));
      GameScreen.setSpacing(menu, listener.getMenuOption(2));

      for (int i = 0; value(record, "item", i) != null; i++)
      {
        String[] item = value(record, "item", i);
        int slot = Integer.parseInt(item[0]);
        int[] action = ints(item, 3, 5);

        // A disabled item is left out of the menu and its slot keeps a null action.
        if (!enabled(action))
          continue;

        itemActions[slot] = action;
        String text = listener.getMenuText(state, Integer.parseInt(item[1]), slot);
        int kind = Integer.parseInt(item[2]);
        // Values 8 to 10 are read for every item but only passed on for kind 3, the slider;
        // missing ones are -1.
        int[] range = ints(item, 8, 3);

        if (kind == 3)
          listener.setSliderItem(state, menu, slot, text, null, null, range[0], range[1], range[2]);
        else
          listener.setItem(state, menu, slot, kind, text, null, (Image[]) null, -1);
      }

      for (int i = 0; i < 3; i++)
        listener.configureMenu(state, menu, i);

      listener.layoutMenu(menu);
    }

    // menu is null for states without a menu token.
    listener.enterState(previous, state, menu);
    // The fade restarts on each entry; paint draws it until fadeElapsed reaches fadeTime.
    fadeTime = GameScreen.getTransitionTime(state);
    fadeElapsed = 0;
  }

  private void setSoftKeys()
  {
    // The reset comes before the showsSoftKeys check, so states without soft keys are reset too.
    DeviceUtil.resetResources();

    if (!GameScreen.showsSoftKeys(state))
      return;

    // Position 1 is the left key and 3 the right; key[0] goes to setSoftKey and the rest is an
    // action whose condition must hold for the key to show.
    for (int position = 1; position <= 3; position += 2)
    {
      String[] key = value(records[state], position == 1 ? "left" : "right");

      if (key != null && enabled(ints(key, 1, 5)))
        DeviceUtil.setSoftKey(Integer.parseInt(key[0]), position);
    }
  }

  /** Runs an action, or asks first where it has a confirm text. */
  private void run(int[] action)
  {
    if (action == null || !enabled(action))
      return;

    // With a confirm text nothing runs yet: the action is parked in confirmAction and a one-item
    // dialog shows soft keys 2 and 7, which handleKey maps to yes and no.
    if (action[CONFIRM] != -1)
    {
      confirmAction = action;
      dialog = new MenuScreen();
      dialog.setup(1, 1, listener.getMenuOption(3));
      dialog.setStyle(4, 0);
      dialog.setSpacing(4);
      dialog.setItem(0, 1, DeviceUtil.getText(action[CONFIRM]), (Image[]) null, -1);
      listener.layoutMenu(dialog);
      DeviceUtil.resetResources();
      DeviceUtil.setSoftKey(2, 1);
      DeviceUtil.setSoftKey(7, 3);
      return;
    }

    // The command and startGame happen before go, while getState still returns the old state.
    if (action[COMMAND] != -1)
      listener.onCommand(action[COMMAND]);

    if (action[START] != -1)
      listener.startGame(action[START]);

    go(action[TARGET]);
  }

  private void answer(boolean yes)
  {
    // The action is taken before the fields are cleared; both answers close the dialog and restore
    // the state's own soft keys.
    int[] action = confirmAction;
    dialog.close();
    dialog = null;
    confirmAction = null;
    setSoftKeys();

    if (yes && action[COMMAND] != -1)
      listener.onCommand(action[COMMAND]);

    // onConfirm hears both answers, after the command on a yes; skipKey follows, and only a yes
    // goes on to startGame and the target state.
    listener.onConfirm(state, yes ? 1 : 0);
    listener.skipKey();

    if (yes)
    {
      if (action[START] != -1)
        listener.startGame(action[START]);

      go(action[TARGET]);
    }
  }

  public void update(int ms)
  {
    if (state == -1)
      go(first);

    if (timedOut)
    {
      timedOut = false;
      // A pending timeout sends the scene to state 25 on this update.
      go(25);
    }

    if (loading)
    {
      // One group a frame, so the loading ring can repaint between them; no play time passes.
      GameMidlet.skipMenuTimer = true;
      // With three groups queued, three updates create them and the third calls enter.
      int g = toLoad[loadIndex++];
      listener.createSprites(g >> 8, g & 0xFF);
      loaded[loadedCount++] = g;

      if (loadIndex == toLoadCount)
        enter();

      return;
    }

    fadeElapsed += ms;
    // Under a confirm dialog the state runs on, but its result waits for the answer.
    int result = listener.update(state, ms);

    if (dialog != null)
      return;

    if (menu != null)
      menu.update(ms);

    // A state with a wait token moves on by itself, as if the listener returned -2, once
    // AssetManager reports 100.
    if (contains(records[state], "wait") && AssetManager.getProgress() == 100)
      result = -2;

    // -2 follows the next token, -3 the back token and a positive number is a state; 0 and -1
    // change nothing, so state 0 cannot be reached this way.
    if (result == -2)
      go(number("next"));
    else if (result == -3)
      go(number("back"));
    else if (result > 0)
      go(result);
  }

  public void handleKey(int key, int type)
  {
    // Keys are dropped before the first state and while loading.
    if (loading || state == -1)
      return;

    if (dialog != null)
    {
      // While a dialog is open every other key is swallowed: soft key 2, or game action '5' on a
      // type 0 event, means yes; soft key 7 means no.
      if ((type == 3 && key == 2) || (type == 0 && DeviceUtil.getGameAction(key) == '5'))
        answer(true);
      else if (type == 3 && key == 7)
        answer(false);

      return;
    }

    String[] record = records[state];

    // An open popup menu on the listener takes the key alone.
    if (listener.popupMenu != null)
    {
      listener.handleKey(state, key, type);
      return;
    }

    String[] any = value(record, "any");

    // An any token makes every key, of every type, run its action before the menu or listener sees
    // it.
    if (any != null)
    {
      run(ints(any, 0, 5));
      return;
    }

    if (menu != null)
      menu.handleKey(key, type);

    listener.handleKey(state, key, type);

    // A soft key with an action in the script runs it.
    for (int position = 0; type == 3 && position < 2; position++)
    {
      String[] soft = value(record, position == 0 ? "left" : "right");

      // Only tokens with values after the key run here; left is checked before right and the first
      // match ends the handling.
      if (soft != null && soft.length > 1 && Integer.parseInt(soft[0]) == key)
      {
        run(ints(soft, 1, 5));
        return;
      }
    }

    if (menu != null)
    {
      // The result is read after the menu and listener had the key; a null hole in itemActions
      // runs nothing, and -2 goes back only where GameScreen allows cancelling.
      int chosen = menu.getResult();

      // Items that setupMenu made itself (the level list) have no action here.
      if (chosen >= 0 && chosen < itemActions.length)
        run(itemActions[chosen]);
      else if (chosen == -2 && GameScreen.isMenuCancelable(state))
        go(number("back"));
    }
  }

  public void paint(Graphics g)
  {
    // Nothing is drawn during the first loading; getLoadProgress carries its percent instead.
    if (state == -1 || (loading && !firstLoadDone))
      return;

    if (loading || contains(records[state], "wait"))
    {
      // Later loads show loadIndex out of toLoadCount, so 1 of 4 is 25; a wait state shows the
      // asset progress.
      listener.paintLoading(loading ? loadIndex * 100 / toLoadCount : AssetManager.getProgress());
      return;
    }

    if (menu != null)
      listener.paintMenu(state, g, menu);
    else
      listener.paint(state, g);

    if (dialog != null)
    {
      // The dialog goes over paintFade's layer, with the state drawn beneath.
      listener.paintFade(0, -1, 125);
      dialog.paint(g);
    }

    if (fadeElapsed < fadeTime)
      listener.paintTransition(listener.getMenuOption(0), state, fadeTime, fadeElapsed * 250 / fadeTime);
  }

  public void paintLayer(Graphics g)
  {
    // The overlay shows only where soft keys show and the state is neither loading nor waiting.
    if (state != -1 && !loading && GameScreen.showsSoftKeys(state) && !contains(records[state], "wait"))
      listener.paintOverlay(g, 0, 0);
  }

  /** The first loading's percent for DCBubble's bar, then -1 for good. */
  public int getLoadProgress()
  {
    if (firstLoadDone)
      return -1;

    // 0 before the first go has queued anything.
    return loading ? loadIndex * 100 / toLoadCount : 0;
  }

  public void resume()
  {
    listener.onFocusChange(false);
    listener.prepare();
  }

  public void onTimeout()
  {
    timedOut = true;
  }

  public int getState()
  {
    return state;
  }
}
