/*
 * Drives a game's start-up sequence and then hands control to a scene. update moves through one
 * stage per call: a two-second splash logo, a screen that waits for a key (which may start MIDI
 * music), a scripted three-slot intro animation, six loading steps, and finally the main Scene.
 * paint and handleKey read the same stage flags to decide what to draw and where keys go, so those
 * flags change only in update and handleKey. The loading bar is drawn by drawProgressBar. The six
 * steps fill the first half of the bar and the scene's own load progress fills the second.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class DCBubble extends GameMidlet {
    /**
     * Set by handleKey when the key screen is left: true for the keys that try to start music,
     * false for key code 7. It records the choice even if the player could not be created.
     */
    public static boolean musicPlaying = false;
    
    // Splash screen logo
    private int elapsedMillis = 0;               // timer
    private static int splashDuration = 2000;    // 2s
    private boolean splashActive = false;        // currently showing splash
    private boolean splashDone = false;          // splash completed

    /**
     * Default per-row delay in animationScript. update sleeps this long before advancing a row, so
     * the intro is paced by sleeping, not by the frame timer.
     */
    private static int frameDelay = 40;          // 40ms per frame
    /**
     * Row of animationScript that paint draws and update times. It ends at animationScript.length
     * once the intro is over.
     */
    private static int animationStep = 0;
    
    /**
     * Drawn in a frame-5 slot whose value equals bubbleKinds[0].
     */
    private Image iconImage;
    /**
     * Drawn in a frame-5 slot whose value equals bubbleKinds[2].
     */
    private Image iconImageAlt;
    private Image backgroundImage;
    private Image splashImage;
    /**
     * Six images indexed directly by a slot's frame number 0 to 4. Index 5 is drawn only for a
     * frame-5 slot whose value equals bubbleKinds[1].
     */
    private Image[] frameImages;
    private boolean waitingForKey = false;       // waiting on the "press a key" screen
    private boolean keyScreenDone = false;
    private Image keyScreenImage;
    private boolean introRunning = false;      // intro animation running
    private boolean animationDone = false; 
    /**
     * Vertical pixel offsets from screen centre for ordinary frames. The run from index 0 to 5
     * (16, 14, 5, 1, -3, -2) moves an image upward row by row. Index 6 (2) is used in the still
     * opening and closing rows.
     */
    private int[] bubbleOffsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Selectors for frame-5 slots: 18 draws iconImage, 15 draws frameImages[5] and -2 draws
     * iconImageAlt. 0 matches no branch in paint, so that slot draws nothing. Cycling these values
     * across rows animates the bubbles.
     */
    private int[] bubbleKinds = {18, 15, -2, 0};
    // Each row: a (frame, offset) pair for the left, middle and right slot, followed by the delay in ms.
    // Frame -1 hides the slot; frame 5 uses the second value to pick a bubble image.
	private int[][] animationScript = new int[][] {
		{2, bubbleOffsets[6], 0, bubbleOffsets[6], 1, bubbleOffsets[6], 500},
		{2, bubbleOffsets[2], 0, bubbleOffsets[2], 1, bubbleOffsets[2], frameDelay},
		{2, bubbleOffsets[1], 0, bubbleOffsets[1], 1, bubbleOffsets[1], frameDelay},
		{2, bubbleOffsets[0], 0, bubbleOffsets[0], 1, bubbleOffsets[0], frameDelay, 2},

		{-1, bubbleKinds[0], -1, bubbleKinds[0], -1, bubbleKinds[0], frameDelay},

		{-1, bubbleKinds[0], 5, bubbleKinds[0], -1, bubbleKinds[0], frameDelay},
		{-1, bubbleKinds[0], 5, bubbleKinds[1], -1, bubbleKinds[0], frameDelay},
		{-1, bubbleKinds[0], 5, bubbleKinds[2], -1, bubbleKinds[0], frameDelay},
		{-1, bubbleKinds[0], 5, bubbleKinds[3], -1, bubbleKinds[0], frameDelay},

		{-1, bubbleKinds[0], 5, bubbleKinds[0], -1, bubbleKinds[0], frameDelay},
		{-1, bubbleKinds[0], 5, bubbleKinds[1], 5, bubbleKinds[0], frameDelay, 1},
		{-1, bubbleKinds[0], 5, bubbleKinds[2], 5, bubbleKinds[1], frameDelay},

		{5, bubbleKinds[0], 5, bubbleKinds[3], 5, bubbleKinds[2], frameDelay},
        {5, bubbleKinds[2], 5, bubbleKinds[1], 5, bubbleKinds[0], frameDelay},
        {5, bubbleKinds[3], 5, bubbleKinds[2], 5, bubbleKinds[1], frameDelay},

        {5, bubbleKinds[0], 5, bubbleKinds[3], 5, bubbleKinds[2], frameDelay},
        {5, bubbleKinds[1], 5, bubbleKinds[0], 5, bubbleKinds[3], frameDelay},
        {5, bubbleKinds[2], 2, bubbleOffsets[0], 5, bubbleKinds[0], frameDelay},
        {5, bubbleKinds[3], 2, bubbleOffsets[1], 5, bubbleKinds[1], frameDelay},
        {5, bubbleKinds[0], 2, bubbleOffsets[2], 5, bubbleKinds[2], frameDelay},
        {5, bubbleKinds[1], 2, bubbleOffsets[3], 5, bubbleKinds[3], frameDelay},
        {5, bubbleKinds[2], 2, bubbleOffsets[4], 5, bubbleKinds[0], frameDelay},
        {5, bubbleKinds[3], 2, bubbleOffsets[5], 5, bubbleKinds[1], frameDelay},

        {3, bubbleOffsets[0], 2, bubbleOffsets[6], 5, bubbleKinds[2], frameDelay},
        {3, bubbleOffsets[1], 2, bubbleOffsets[6], 5, bubbleKinds[3], frameDelay},
        {3, bubbleOffsets[2], 2, bubbleOffsets[6], 5, bubbleKinds[0], frameDelay},
        {3, bubbleOffsets[3], 2, bubbleOffsets[6], 5, bubbleKinds[1], frameDelay},
        {3, bubbleOffsets[4], 2, bubbleOffsets[6], 5, bubbleKinds[2], frameDelay},
        {3, bubbleOffsets[5], 2, bubbleOffsets[6], 5, bubbleKinds[3], frameDelay},

        {4, bubbleOffsets[0], 2, bubbleOffsets[6], 3, bubbleOffsets[6], frameDelay},
        {4, bubbleOffsets[1], 2, bubbleOffsets[6], 3, bubbleOffsets[6], frameDelay},
        {4, bubbleOffsets[2], 2, bubbleOffsets[6], 3, bubbleOffsets[6], frameDelay},
        {4, bubbleOffsets[6], 2, bubbleOffsets[6], 3, bubbleOffsets[6], 1000},
    };
    /**
     * Created on the first music key press. Once the final branch of update runs, update stops it,
     * closes it and clears it, so the music plays through the intro and the loading steps.
     */
    private Player midiPlayer;
    public DCBubble() {
    }
    
    
    /**
     * Each call advances the start-up sequence by one step and returns; only the final branch runs
     * every call. tickCount is the averaged frame time from GameMidlet.run, so the splash follows
     * that average rather than the wall clock.
     */
    public final void update(int tickCount)
    {
        // First call, when both splash flags are false. The logo and the menu resources are loaded
        // here, before the splash is first drawn; steps 0 and 4 load the menu resources again
        // later.
        if(!splashDone && !splashActive)
        {
            // load the splash screen image
            splashImage = DeviceUtil.loadImage(65584);
            splashActive = true;
            
            // loadMenuSprites resets AssetManager, so it must run before loadSoftKeys, whose flagged
            // records look images up there; steps 0 and 4 below keep the same order.
            loadMenuSprites();
            loadSoftKeys();
            return;
        }
        else if(splashActive)
        {
            // keep the splash logo up for splashDuration
            this.elapsedMillis += tickCount;
            // The comparison is strictly greater. With ticks of 40 the splash ends on its 51st
            // call, at 2040 ms.
            if(this.elapsedMillis > splashDuration)
            {
                splashActive = false;
                this.splashDone = true;
            }
            return;
        }
        else if(!waitingForKey && !keyScreenDone)
        {
            // Setting waitingForKey in the same call makes this setup run only once. The screen
            // then holds until handleKey accepts a key.
            keyScreenImage = DeviceUtil.loadImage(65583);
            waitingForKey = true;
            DeviceUtil.setSoftKey(2, 1);
            DeviceUtil.setSoftKey(7, 3);
            return;
        }
        else if(waitingForKey)
        {
            // Stays here until handleKey clears waitingForKey and sets keyScreenDone.
            return;
        }
        else if(!introRunning && !this.animationDone)
        {
        	// Memory is freed before the nine intro images load. The splash and key-screen images
        	// are still referenced at this point; they are only released in the final branch.
        	DeviceUtil.freeMemory();
            // load the intro animation images
            try
            {
            	backgroundImage = DeviceUtil.loadImage(65582);
                
            	frameImages = new Image[6]; 
            	frameImages[0] = DeviceUtil.loadImage(65585);
            	frameImages[1] = DeviceUtil.loadImage(65586);
            	frameImages[2] = DeviceUtil.loadImage(65587);
            	frameImages[3] = DeviceUtil.loadImage(65588);
            	frameImages[4] = DeviceUtil.loadImage(65589);
            	frameImages[5] = DeviceUtil.loadImage(65590);

            	iconImage = DeviceUtil.loadImage(65591);
            	iconImageAlt = DeviceUtil.loadImage(65592);

            }catch(Exception e)
            {
            	// A failed load is only logged. The intro still starts below with whatever images
            	// did load.
            	System.out.println("there is a error when init gplus resource");
            }
            
            
            introRunning = true;
            this.animationDone = false;

            return;
        }
        else if(introRunning)
        {
            try {
                // The row's delay (index 6) is spent sleeping on the calling thread before moving
                // on. Row 0 therefore stays for 500 ms and the last row for 1000 ms, each plus the
                // surrounding frame.
                Thread.sleep(animationScript[animationStep][6]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            animationStep++;
            // introRunning is cleared in the same call that steps past the last row, so paint,
            // which reads animationScript[animationStep] only while introRunning is set, never
            // indexes past the end.
            if(animationStep >= animationScript.length)
            {
            	introRunning = false;
            	this.animationDone = true;
            }
            return;
        }
        else if (!this.stepsDone)
        {
            if (!this.stepsRunning)
            {
                // The first pass only arms the counter. Each later call runs one step, so paint
                // can show the bar between steps. After step k, startStep is k+1 and the bar reads
                // 50*(k+1)/6; for example, it reads 25 after step 2.
                this.stepCount = 6;
                this.startStep = 0;
                this.stepsRunning = true;
                return;
            }
                if (this.startStep < this.stepCount)
                {
                    switch (this.startStep)
                    {
                        case 0:
                        {
                            loadMenuSprites();
                            break;
                        }
                        case 1:
                        {
                            try
                            {
                                // The two small fonts use the same parameters but back separate
                                // styles. If a TextStyle constructor throws IOException, the rest
                                // of this step is skipped, and the styles stay null when step 3
                                // uses them.
                                Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                Font smallFontAlt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                this.smallStyle = new TextStyle(smallFont, 16777215, -1);
                                this.smallStyleAlt = new TextStyle(smallFontAlt, 16777215, -1);
                                this.boldStyle = new TextStyle(boldFont, 16756513, 7033382);
                                this.titleStyle = new TextStyle(titleFont, 16777215, 5340296);
                                MenuScreen.setTextStyles(this.titleStyle, this.smallStyle, this.boldStyle);
                            }
                            catch (IOException e)
                            {
                            }
                            break;
                        }
                        case 2:
                        {
                            MenuScreen.setArrowSprites(new SpriteLayer((new int[] { 131080, 131082, 131081 })),new SpriteLayer((new int[] { 131083, 131085, 131084 })));
                            break;
                        }
                        case 3:
                        {
                            // This step needs titleStyle and boldStyle from step 1, so it must
                            // stay after it. The scene is only stored here; it becomes
                            // pendingScene once all the steps finish.
                            this.mainScene = new Scene(65536, new GameScreen(this, this.titleStyle, this.boldStyle));
                            break;
                        }
                        case 4:
                        {
                            this.loadSoftKeys();
                            break;
                        }
                        case 5:
                        {
                            // pendingCount is re-read on every pass, so the number of loadNext
                            // calls depends on how the count changes as assets load.
                            for (int i = 0; i < AssetManager.pendingCount(); i++)
                            {
                                AssetManager.loadNext();
                            }
                            break;
                        }
                        default:
                        {                             
                        }
                    }
                    this.startStep++;
                }
                else
                {
                    // All six steps are done: mainScene becomes the scene to switch to. resetTimer
                    // clears the frame averages so the time spent loading does not reach the scene
                    // as one large tick.
                    this.stepsDone = true;
                    this.stepsRunning = false;
                    this.pendingScene = this.mainScene;
                    this.resetTimer();
                }
                return;
        }
        if (this.pendingScene != this.currentScene)
        {
            // A scene placed in pendingScene takes over here and is updated in the same call.
            this.currentScene = this.pendingScene;
        }
        if (this.currentScene != null)
        {
            this.currentScene.update(tickCount);
            // sceneProgress starts at 0 and follows getLoadProgress until that returns -1. After
            // that it is never polled again, and paint draws the scene instead of the bar.
            if (this.sceneProgress != -1)
            {
                this.sceneProgress = this.currentScene.getLoadProgress();
            }
        }
        
        // Everything below runs on every call of this branch. After the first call it only
        // reassigns null. The music is stopped only when midiPlayer is non-null.
        if(this.splashImage != null)
        {
        	this.splashImage = null;
        }
        
        if(this.keyScreenImage != null)
        {
        	this.keyScreenImage = null;
        }

        // release the intro animation images
    	try
        {
        	backgroundImage = null; 
        	// If the background load failed before the array was allocated, frameImages is null.
        	// This line then throws, and the catch below logs it.
        	frameImages[0] = null; 
        	frameImages[1] = null; 
        	frameImages[2] = null; 
        	frameImages[3] = null; 
        	frameImages[4] = null;  
        	frameImages[5] = null;
        	iconImage = null;
        	iconImageAlt = null;

        }catch(Exception e)
        {
        	System.out.println("there is a error when uninit Gplus Resource");
        }
        
    	// stop the background music
    	if (midiPlayer != null) {
            try {
            	midiPlayer.stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
            // close is reached even when stop throws. Clearing the field makes this block run only
            // once.
            midiPlayer.close();
            midiPlayer = null;
        }
    }

    /**
     * AssetManager is reset first, then asset 131182 is fetched through it for the background,
     * while the other sprites are built from bare ids. 131160 is passed apart from the seven menu
     * sprites, and the fourteen icon sprites reach MenuScreen in id order.
     */
    private static void loadMenuSprites()
    {
        AssetManager.reset();
        MenuScreen.setBackgroundSprite(new SpriteLayer(AssetManager.getAsset(131182, false), false));
        int ids[] = {
            131156, 131157, 131158, 131159, 131161, 131163, 131164
        };
        SpriteLayer s2[] = new SpriteLayer[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            s2[i] = new SpriteLayer(ids[i]);
        }

        MenuScreen.setMenuSprites(s2, new SpriteLayer(131160));
        MenuScreen.setSelectorSprite((new SpriteLayer(131165)));
        SpriteLayer s3 = new SpriteLayer(131166);
        GameScreen.setDotSprite(s3);
        int ids2[] = { 131167, 131168, 131169, 131170, 131171, 131172, 131173, 131174, 131175, 131176, 131177, 131178, 131179, 131180 };
        SpriteLayer s4[] = new SpriteLayer[ids2.length];
        for (int i = 0; i < s4.length; i++)
        {
            s4[i] = new SpriteLayer(ids2[i]);
        }

        MenuScreen.setIconSprites(s4);
    }
    
    /**
     * Registers one resource per record with DeviceUtil.addResource. Records whose flag byte is 1
     * take their icon from AssetManager, so the asset state left by loadMenuSprites decides which
     * images are found.
     */
    private void loadSoftKeys()
    {
        // Records of 11 bytes: byte, int, flag byte, int image id (-1 for none), byte
        byte[] data = DeviceUtil.loadBytes(2686997);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        
        int i = 0;
        int total = data.length;
        try {
            while(i < total)
            {
                int command = in.read();
                int labelTextId = in.readInt();
                int flag = in.read();
                boolean fromAssets = flag == 1;
                int iconId = in.readInt();
                int action = in.read();
                // The counter moves by the fixed record size rather than tracking the stream. A
                // 33-byte table therefore yields three records.
                i += 11;
                
                ImageRef iconRef = null;
                // An iconId of -1 gives a null image, which is still passed to addResource.
                if(iconId != -1)
                {
                    if(fromAssets)
                    {
                        iconRef= AssetManager.getImageRef(iconId);
                    }else
                    {
                        iconRef = new ImageRef(iconId);
                    }
                }
                Image img = null;
                if(iconRef != null)
                {
                    img = iconRef.image;
                }
                
                
                DeviceUtil.addResource(command, labelTextId, img, action);
            }
            
        } catch (IOException ex) {
            // stop at the first unreadable record
        }
        
    }

    /**
     * Only the current scene paints this layer; the start-up stages draw nothing here.
     */
    public final void paintLayer(Graphics graphics)
    {
        if (this.currentScene != null)
        {
            this.currentScene.paintLayer(graphics);
        }
    }
    /**
     * Chooses what to draw from the flags that update sets, checked in this order: splash, key
     * screen, intro, loading steps, then the scene or its load bar. The first match draws and
     * returns.
     */
    public final void paint(Graphics graphics)
    {
    	int[] slotPositions = null;
        
        // This is set first because drawProgressBar draws through DeviceUtil's draw context rather
        // than the Graphics argument.
        DeviceUtil.getDrawContext().setGraphics(graphics);
        
        // is showing splash
        if(this.splashActive)
        {
            int scr_w = DeviceUtil.getScreenWidth();
            int scr_h = DeviceUtil.getScreenHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, scr_w, scr_h);
            if(this.splashImage != null)
            {
            	// should show logo in middle
            	final int midx = scr_w/2;
            	final int midy = scr_h/2;
                graphics.drawImage(this.splashImage, midx, midy - 30, Graphics.VCENTER | Graphics.HCENTER);
                
            }
            return;// splash component
        }else if (this.waitingForKey && !this.keyScreenDone)
        {   
            int scr_w = DeviceUtil.getScreenWidth();
            int scr_h = DeviceUtil.getScreenHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, scr_w, scr_h);
        	// The splash logo is still loaded at this stage, so it stays up above the key prompt.
        	// The prompt sits 30 px above the bottom edge.
        	if(this.splashImage != null)
            {
            	// should show logo in middle
            	final int midx = scr_w/2;
            	final int midy = scr_h/2;
                graphics.drawImage(this.splashImage, midx, midy - 30, Graphics.VCENTER | Graphics.HCENTER);
                
            }
            if(this.keyScreenImage != null)
            {
                graphics.drawImage(this.keyScreenImage, scr_w/2, scr_h - 30, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }else if(this.introRunning && !this.animationDone)
        {
        	graphics.setColor(0);
        	// These defaults are overwritten below. They equal the computed values on a
        	// 176-pixel-wide screen.
        	slotPositions = new int[]{35, 88 , 140};
        	graphics.fillRect(0, 0, DeviceUtil.getScreenWidth(), DeviceUtil.getScreenHeight());
	        
	        graphics.drawImage(backgroundImage, DeviceUtil.getScreenWidth()/2, DeviceUtil.getScreenHeight()/2, Graphics.VCENTER | Graphics.HCENTER);    
	        
	        // With a width of 176 the left slot is (176-105)/2 = 35, the middle is 88 and the
	        // right slot is 176-35-1 = 140, mirroring the left slot about the centre.
	        slotPositions[0] = (DeviceUtil.getScreenWidth()  - 105)/2; 
	        slotPositions[1] = DeviceUtil.getScreenWidth()/2; 
	        slotPositions[2] = DeviceUtil.getScreenWidth() - slotPositions[0] - 1;
	        
    		for (int i = 0; i < 3; i++) {
                // skip hidden slots
    			if(animationScript[animationStep][i << 1] != -1)
    			{
        			int slotX = slotPositions[i];
        			
        			// Frames 3 and 4 pin the image to the left or right slot x, whichever slot
        			// holds them. The rows with 4 in slot 0 and 3 in slot 2 therefore swap the
        			// side each image appears on.
        			if(animationScript[animationStep][i << 1] == 3) {
        				slotX = slotPositions[0];
        			} else if(animationScript[animationStep][i << 1] == 4) {
        				slotX = slotPositions[2];
        			}
        			
                	if (animationScript[animationStep][i << 1] == 5) {
                		// Top-anchored bubbles in the middle and right slots are moved 2 px left.
                		int bubbleShifts[] = {0, -2, -2};
    					if(animationScript[animationStep][(i << 1) + 1] == bubbleKinds[0])
    					{
    						// Bubbles hang from 30 px above centre.
    						graphics.drawImage(iconImage, slotX + bubbleShifts[i], DeviceUtil.getScreenHeight()/2 - 30, Graphics.TOP | Graphics.HCENTER);
    					}
    					else if(animationScript[animationStep][(i << 1) + 1] == bubbleKinds[1])
    					{
    						// The frame here is always 5, so this draws frameImages[5], centred
    						// with no shift.
    						graphics.drawImage(frameImages[animationScript[animationStep][i << 1]], slotX, DeviceUtil.getScreenHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
    					}
    					else if(animationScript[animationStep][(i << 1) + 1] == bubbleKinds[2])
    					{
    						graphics.drawImage(iconImageAlt, slotX + bubbleShifts[i], DeviceUtil.getScreenHeight()/2 - 30, Graphics.TOP | Graphics.HCENTER);
    					}
                	} else {
            			// Ordinary frames are centred on their slot x, and the value is a vertical
            			// offset from screen centre.
            			graphics.drawImage(frameImages[animationScript[animationStep][i << 1]], slotX, DeviceUtil.getScreenHeight()/2 + animationScript[animationStep][(i << 1) + 1],  Graphics.VCENTER | Graphics.HCENTER);
                    }
    	        } 
    		}      
        	return;
        }else if(this.stepsRunning)
        {
            DCBubble.drawProgressBar(50 * this.startStep / this.stepCount);
            return;
        }else if(this.currentScene != null)
        {
        	if(this.sceneProgress != -1)
        	{
        		// Scene progress fills the second half of the bar: a sceneProgress of 40 gives 50
        		// + 20 = 70.
        		DCBubble.drawProgressBar(50 + (this.sceneProgress >> 1));
        		return;
        	}
            this.currentScene.paint(graphics);
        }
    }

    /**
     * While the key screen waits, only the accepted keys are consumed. Any other key falls through
     * to the checks below, which do nothing until a scene exists.
     */
    public final void handleKey(int keyCode, int type)
    {
        if(this.waitingForKey)
        {
            int gameaction = DeviceUtil.getGameAction(keyCode);
            // these keys start the game with music, key 7 starts it without
            boolean anyKey = (type == 0 && gameaction == Canvas.KEY_NUM5) || (type == 3 && keyCode == 2);
            if(anyKey)
            {
                try
                {
                    if (this.midiPlayer != null)                        
                    {                        
                        midiPlayer.start();
                    }
                    else
                    {
                        try {
                            // If creation fails, midiPlayer stays null. The start below then
                            // throws, and the outer catch swallows it, so the screen still closes.
                            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound.mid"), "audio/midi");
                            midiPlayer.realize();

                            VolumeControl vc = (VolumeControl) midiPlayer.getControl("VolumeControl");
                            if (vc != null) {
                                // VolumeControl levels run from 0 to 100.
                                vc.setLevel(60);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        midiPlayer.start();
                    }
                }
                catch (Exception _ex) { }
                // Clearing waitingForKey lets update go on to the intro.
                this.keyScreenDone = true;
                this.waitingForKey = false;
                musicPlaying = true;
                return;
            } else
            {
                if(type == 3 && keyCode == 7)
                {
                    this.keyScreenDone = true;
                    this.waitingForKey = false;
                    musicPlaying = false;
                    return;
                }
            }
        }
        // Keys pressed during the loading steps are dropped.
        if (this.stepsRunning)
        {
            return;
        }
        if (this.currentScene != null)
        {
            this.currentScene.handleKey(keyCode, type);
        }

    }

    /**
     * Only codes 1 and 5 reach the scene: GameMidlet.run sends 1 on resume and 5 when the
     * main-menu timer runs out. Other codes are ignored, and so is every code during the loading
     * steps or before a scene exists.
     */
    public final void onStateChange(int code)
    {
        if (this.stepsRunning)
        {
            return;
        }
        if (this.currentScene != null)
        {
            if (code == 1)
            {
                this.currentScene.resume();
                return;
            }
            if (code == 5)
            {
                this.currentScene.onTimeout();
                return;
            }
        }
    }

    public final String[][] getStringTable()
    {
        // A single row holding one string, looked up by index 44.
        return (new String[][] { {
                    DeviceUtil.getString(44)
                }
            });
    }

    public final String toDisplayString(int value)
    {
        // Plain decimal text: 1234 becomes "1234".
        return "" + value;
    }
    /**
     * Scene to switch to. update copies it into currentScene at the start of the final branch.
     */
    private Scene pendingScene;
    private Scene currentScene;
    /**
     * True from the first loading-step call until all six steps finish. Meanwhile paint shows the
     * bar, and handleKey and onStateChange ignore input.
     */
    private boolean stepsRunning;
    private boolean stepsDone;
    private int startStep;
    private int stepCount;
    /**
     * 0 until the scene first reports, then the scene's load progress. It becomes -1 once
     * getLoadProgress returns -1 and stays there.
     */
    private int sceneProgress;
    private TextStyle smallStyle;
    private TextStyle smallStyleAlt;
    private TextStyle boldStyle;
    private TextStyle titleStyle;
    /**
     * barTop and barHeight are set once by drawProgressBar, on the first call that finds barHeight
     * still 0.
     */
    private static int barTop;
    private static int barHeight;
    private Scene mainScene;


    

    /**
     * i is a percentage of the inner width. The bar height is screen height × 8 / 208, at least 5:
     * 208 px gives 8, 320 gives 12, and 100 gives 3, raised to 5. The bar is half the screen wide
     * and centred: on a 176 px screen it is 88 wide at x 44, and i = 50 fills (88-4)*50/100 = 42
     * px.
     */
    private static void drawProgressBar(int i)
    {
        DrawContext ctx = DeviceUtil.getDrawContext();
        ctx.setClip(0, 0, DeviceUtil.getScreenWidth(), DeviceUtil.getScreenHeight());
        ctx.setColor(0x0daee3);
        ctx.fillRect(0, 0, DeviceUtil.getScreenWidth(), DeviceUtil.getScreenHeight());
        if (DCBubble.barHeight == 0)
        {
            DCBubble.barHeight = DeviceUtil.getScreenHeight() << 3;
            DCBubble.barHeight = DCBubble.barHeight / 208;
            if (DCBubble.barHeight < 5)
            {
                DCBubble.barHeight = 5;
            }
            // Subtraction binds before the shift, so this centres the bar: (208-8)>>1 = 100.
            DCBubble.barTop = DeviceUtil.getScreenHeight() - DCBubble.barHeight >> 1;
        }
        int barWidth = 88 * DeviceUtil.getScreenWidth() / 176;
        // Same precedence as barTop: (width - barWidth) >> 1 centres the bar horizontally.
        int barLeft = DeviceUtil.getScreenWidth() - barWidth >> 1;
        int barH = DCBubble.barHeight;
        int barY = DCBubble.barTop;
        int filled = (barWidth - 4) * i / 100;
        ctx.setColor(0);
        ctx.drawRect(barLeft, barY, barWidth - 1, barH - 1);
        // The fill is inset 2 px inside the outline on each side, hence barWidth - 4 as the full
        // fill width.
        ctx.fillRect(barLeft + 2, barY + 2, filled, barH - 4);
    }
}
