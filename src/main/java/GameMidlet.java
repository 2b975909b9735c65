/*
 * Runs a MIDlet's main loop as a chain of Display.callSerially calls, one frame per run. Each run
 * does first-time setup and resume handling, then timing, a main-menu countdown and update, and
 * finally schedules itself again. startApp starts or restarts the chain, pauseApp stops it by
 * setting paused, and destroyApp either finishes at once or leaves shutdown to the next run.
 * repaintPending, read under the instance lock, keeps startApp from queuing another run while one
 * is pending. Subclasses supply drawing, updating, input and state handling through the abstract
 * methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{

    /**
     * Registers the instance used by the static openUrl and by the menu-timer code in run.
     */
    protected GameMidlet()
    {
        instance = this;
        DeviceUtil.setMidlet(this);
    }

    public void run()
    {
        try
        {
            // Setup waits for the first run, so DeviceUtil.init and onStateChange(2) execute on
            // the thread that serves callSerially.
            if(!initialized)
            {
                frameDeltas = new int[8];
                resetTimer();
                DeviceUtil.init();
                onStateChange(2);
                initialized = true;
            }
            if(resumeRequested)
            {
                onStateChange(1);
                DeviceUtil.notifyState(1);
                paused = false;
                resumeRequested = false;
                
                DeviceUtil.flush();
            }
            if(!paused && !quitting)
            {
                // Advance game by the average of the last eight frame times.
                long now = System.currentTimeMillis();
                int elapsed = (int)(now - lastTickMillis);
                lastTickMillis = now;
                // accumulatedDelta is the sum of the last eight frame times, each capped at 500
                // ms. The overwritten slot is removed with the same cap it was added with. A 2000
                // ms stall counts as 500, so it raises the tick by about 62.
                accumulatedDelta -= Math.min(frameDeltas[frameIndex], 500);
                accumulatedDelta += Math.min(elapsed, 500);
                frameDeltas[frameIndex] = elapsed;
                frameIndex = frameIndex + 1 & 7;
                int effective = accumulatedDelta >> 3;
                if(!skipMenuTimer)
                {
                    MainMenuScreen mm = DeviceUtil.getMainMenu();
                    // frameIndex has already moved on, so this reads the slot just written,
                    // wrapping to 7. The menu timer uses that raw, uncapped time.
                    int lastDelta = frameDeltas[(frameIndex - 1 >= 0) ? (frameIndex - 1) : 7];
                    if(mm.timerActive && mm.timerLimit != 0)
                    {
                        mm.timerElapsed += lastDelta;
                        
                        if(mm.timerElapsed > mm.timerLimit)
                        {
                            mm.timerState = 1;
                            mm.timerActive = false;
                            // Code 5 tells the subclass that the menu timer ran out.
                            instance.onStateChange(5);
                        }
                    }
                }
                
                // skipMenuTimer spares the menu timer for one frame only.
                skipMenuTimer = false;
                
                DeviceUtil.beginFrame();
                
                update(effective);
                DeviceUtil.notifyState(2);
                DeviceUtil.flush();
            }
            Thread.sleep(1L);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // A resume that came while this frame ran found the chain pending and queued nothing,
            // so the chain goes on for it.
            synchronized(this)
            {
                if(!quitting && (!paused || resumeRequested))
                    Display.getDisplay(this).callSerially(this);
                else repaintPending = false;
            }
        }
        // destroyApp(false) only sets quitting. The shutdown happens here, after the frame, with
        // onStateChange(3) before notifyDestroyed.
        if(quitting && !unconditional)
        {
            DeviceUtil.stopSound();
            DeviceUtil.resetInput();
            onStateChange(3);            
            this.notifyDestroyed();
        }
    }

    protected void destroyApp(boolean flag)
    {
        DeviceUtil.stopSound();
        DeviceUtil.resetInput();
        unconditional = flag;
        quitting = true;
        if(flag)
        {
            onStateChange(3);
            return;
        }
    }

    protected void pauseApp()
    {
        DeviceUtil.resetInput();
        if(paused)
        {
            return;
        } else
        {
            DeviceUtil.suspend();
            DeviceUtil.stopSound();
            // Code 0 on pause. The queued run then sees paused and ends the chain.
            onStateChange(0);
            DeviceUtil.notifyState(0);
            paused = true;
            return;
        }
    }

    protected void startApp()
    {   
        DeviceUtil.configure(GameScreen.musicId, -1);
        
        if(started && paused)
        {
            // Restarting the clock keeps the paused time out of the next frame's elapsed value.
            lastTickMillis = System.currentTimeMillis();
            resumeRequested = true;
            synchronized(this)
            {
                if(paused && !repaintPending)
                {
                    repaintPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        if(!started)
        {
            DeviceUtil.setActive(true);
            synchronized(this)
            {
                if(!repaintPending)
                {
                    repaintPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void paint(Graphics g);
    public abstract void update(int tickCount);
    public abstract void handleKey(int keyCode, int type);
    public abstract void onStateChange(int code);
    public abstract String[][] getStringTable();
    public abstract String toDisplayString(int value);
    public void paintLayer(Graphics g)
    {
    }

    public final void resetTimer()
    {
        // Requires frameDeltas, which run allocates before its first call here.
        lastTickMillis = System.currentTimeMillis();
        frameIndex = 0;
        for(int i = 0; i < 8; i++)
            frameDeltas[i] = 0;

        accumulatedDelta = 0;
    }

    public static boolean openUrl(String s)
    {        
        boolean flag = true;
        try
        {
            // A true result from platformRequest means the request waits for the MIDlet to exit,
            // so a non-forced destroy is started. openUrl returns true unless an exception was
            // thrown.
            if(instance.platformRequest(s))
            {
                instance.destroyApp(false);
            }
        }
        catch(Exception e)
        {
            flag = false;
        }
         
        return flag;
    }

    private long lastTickMillis;
    private int frameIndex;
    private int frameDeltas[];
    private int accumulatedDelta;
    private boolean started;
    private boolean initialized;
    protected boolean quitting;
    private boolean unconditional;
    private boolean paused;
    private boolean resumeRequested;
    private boolean repaintPending;
    static boolean skipMenuTimer;
    static GameMidlet instance;


}
