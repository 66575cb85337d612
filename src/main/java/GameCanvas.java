/*
 * Drives the game as a full-screen MIDP canvas. The constructor loads texts, runs Game.init, sets
 * fixed point to 10 fraction bits and starts a thread whose run loop ticks the current screen and
 * repaints it about every 40 ms. Key codes become bit flags through mapKey; keyPressed ORs them
 * into the shared static keyState and keyReleased clears them, while guided tutorial steps limit
 * which keys get through. keyPressed also flags a repeated quick press in doublePressKeys, which
 * resetKeys in the loop ages out. hideNotify sets paused from pauseOnHide, and a paused game
 * resumes only on the right soft-key bit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int hudSlide = 0;
    public static GameCanvas instance;
    /**
     * Key codes of the 7, 9, 0, star and pound keys, equal to the MIDP Canvas constants KEY_NUM7,
     * KEY_NUM9, KEY_NUM0, KEY_STAR and KEY_POUND.
     */
    public static int keyCode7 = 55;
    public static int keyCode9 = 57;
    public static int keyCode0 = 48;
    public static int keyStar = 42;
    private static int keyHash = 35;
    /**
     * Set to the clock at construction, then advanced by a fixed 40 ms per frame in run rather
     * than by measured time.
     */
    private static long startTime;
    /**
     * Fixed screen size, used by paint for fills and centring and by pointerPressed for its corner
     * zones; sizeChanged does not update it.
     */
    public static int width = 320;
    public static int height = 240;
    /**
     * Bit set of held actions: 2 up, 4 down, 8 left, 16 right, 32 fire, 64 and 128 the left and
     * right soft keys. The letter keys r, y, v, n, u, m and j take 256 up to 16384, and 32768
     * marks a key with no other meaning.
     */
    public static int keyState = 0;
    /**
     * Key state seen at the first press of a possible double press; 0 means none is pending.
     */
    private static int lastKeys = 0;
    /**
     * Frames counted since the last resetKeys; run resets once it passes holdLimit.
     */
    private static byte holdCounter = 0;
    /**
     * Key state that was pressed twice in quick succession; resetKeys clears it.
     */
    public static int doublePressKeys;
    /**
     * With the post-increment check in run, this gives a reset every nine frames, about 360 ms at
     * 40 ms per frame.
     */
    private static byte holdLimit = 8;
    /**
     * keyState as it stood after the latest press, zeroed on each release. The double-press check
     * runs only while it is 0, so only the first press after a release is counted.
     */
    public static int prevKeys;
    private Display display;
    /**
     * Screen that run ticks and paint draws; run sets it to a Game built with -2.
     */
    public Game currentScreen;
    static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Milliseconds the last frame's work took, before its sleep.
     */
    private long frameTime;
    public static String label;
    public static String[] labels;
    private static String loadingText;
    
    public GameCanvas(MIDlet midlet)
    {
        setFullScreenMode(true);
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        Game.mainCanvas = this;
        Game.itemHeight = 19;
        // Reads Game.monoFont, so that font must already exist when the canvas is built.
        Game.lineHeight = (byte)(Game.monoFont.getHeight() + 1);
        instance = this;
        Sprite.probeMidi();
        // Texts from /lang.dat are loaded before the labels are initialised and before Game.init;
        // paint later shows entry 168 from them.
        SceneObject.loadTexts("/lang.dat");
        Sprite.initLabels();
        startTime = System.currentTimeMillis();
        Game.init();
        FixedPoint.setup(10);
        // The thread starts last, so run sees a fully built canvas. When Main.running goes false,
        // run ends the MIDlet itself.
        new Thread(this).start();
    }
    
    public final void paint(Graphics g)
    {
        try
        {
            // Nothing is drawn until Main has been constructed.
            if (Main.instance == null) return;
            // Paused view: the screen is cleared to black, and the caption is drawn only in
            // blink-on phases, so it flashes with the roughly 200 ms toggle in run.
            if (paused)
            {
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setFont(Game.monoFont);
                // Before sprites exist, text 168 is shown in place of the pause caption, and no
                // back label is drawn.
                if (Sprite.sprites == null)
                {
                    g.setColor(0xFFFFFF);
                    final String text2 = SceneObject.getText(168);
                    if (blinkOn)
                    {
                        // Anchor 17 is HCENTER|TOP, so the text's top edge sits at mid-height.
                        g.drawString(text2, width >> 1, height >> 1, 17);
                    }
                }
                else
                {
                    g.setColor(0xFFFFFF);
                    if (blinkOn)
                    {
                        g.drawString("游戏暂停", width >> 1, height >> 1, 17);
                    }
                    
                    // Anchor 40 is RIGHT|BOTTOM, which puts the label in the bottom-right corner.
                    // run resumes on the right soft-key bit 0x80.
                    g.drawString("返回", width - 1, height - 1, 40);
                }
            }
            else if (currentScreen != null)
            {
                currentScreen.paint(g);
            }
            else if (width != 0)
            {
                // With no screen yet, the loading text is shown centred on black.
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setColor(0xFFFFFF);
                g.setFont(Game.monoFont);
                g.drawString(loadingText, width >> 1, height >> 1, 17);
            }
            
            return;
        }
        catch (Exception ex)
        {
            // Exceptions are printed and swallowed so that a failed frame does not escape into the
            // platform's paint call.
            ex.printStackTrace();
        }
    }
    
    // Maps a key code to a key bit; during the guided mode only the keys expected at the current step are let through.
    private int mapKey(final int code)
    {
        // Breaking out of generalMapping skips all guided handling and goes to the normal mapping
        // at the end. Breaking out of stageSwitch goes to the shared step switch that follows it.
        generalMapping:
        {
            if (GameScreen.tutorialActive && !GameCanvas.paused)
            {
                // While directions are locked, t, f, h, b and the UP, DOWN, LEFT and RIGHT game
                // actions (1, 6, 2, 5) all become the neutral bit 32768 at every step.
                if (Game.directionLocked && (code == 116 || code == 102 || code == 104 || code == 98 || getGameAction(code) == 1 || getGameAction(code) == 6 || getGameAction(code) == 2 || getGameAction(code) == 5))
                {
                    return 32768;
                }
                stageSwitch:
                switch (GameScreen.tutorialType)
                {
                    // tutorialType 0: each step handled here either returns a bit or breaks on to
                    // the keyWeaponSkill check or to the shared step switch.
                    case 0:
                    {
                        switch (GameScreen.tutorialStep)
                        {
                            // These steps accept only g or FIRE (action 8), as the fire bit 32.
                            // Every other key gives 0, so an OR into keyState sets nothing.
                            case 0:
                            case 5:
                            case 8:
                            {
                                if (code != 103 && this.getGameAction(code) != 8)
                                {
                                    return 0;
                                }
                                return 32;
                            }
                            // g, FIRE and the left soft-key codes 21, -6 and -21 all count as fire
                            // here; any other key becomes 32768.
                            case 1:
                            {
                                if (code != 103 && this.getGameAction(code) != 8)
                                {
                                    switch (code)
                                    {
                                        case 21:
                                        case -6:
                                        case -21:
                                        {
                                            return 32;
                                        }
                                    }
                                    return 32768;
                                }
                                return 32;
                            }
                            // Both sets of soft-key codes count as fire in these steps; other keys
                            // become 32768.
                            case 3:
                            case 9:
                            {
                                if (code != 103 && this.getGameAction(code) != 8)
                                {
                                    switch (code)
                                    {
                                        case 22:
                                        case -7:
                                        case -22:
                                        {
                                            return 32;
                                        }
                                        case 21:
                                        case -6:
                                        case -21:
                                        {
                                            return 32;
                                        }
                                    }
                                    return 32768;
                                }
                                return 32;
                            }
                            // Full movement step: the letter cross t, f, h, b around g and the
                            // game-action keys map as in normal play, the soft keys give 64 and
                            // 128, and anything else gives 32768.
                            case 4:
                            {
                                if (code == 103)
                                {
                                    return 32;
                                }
                                if (code == 116)
                                {
                                    return 2;
                                }
                                if (code == 102)
                                {
                                    return 8;
                                }
                                if (code == 104)
                                {
                                    return 16;
                                }
                                if (code == 98)
                                {
                                    return 4;
                                }
                                if (this.getGameAction(code) == 1)
                                {
                                    return 2;
                                }
                                if (this.getGameAction(code) == 2)
                                {
                                    return 8;
                                }
                                if (this.getGameAction(code) == 5)
                                {
                                    return 16;
                                }
                                if (this.getGameAction(code) == 6)
                                {
                                    return 4;
                                }
                                if (this.getGameAction(code) == 8)
                                {
                                    return 32;
                                }
                                switch (code)
                                {
                                    case 22:
                                    case -7:
                                    case -22:
                                    {
                                        return 128;
                                    }
                                    case 21:
                                    case -6:
                                    case -21:
                                    {
                                        return 64;
                                    }
                                }
                                return 32768;
                            }
                            case 6:
                            {
                                // Only the single key named by keySwitchWeapon passes; any other key
                                // yields 0.
                                switch (GameScreen.keySwitchWeapon)
                                {
                                    case 0:
                                    {
                                        if (code == 117)
                                        {
                                            return 4096;
                                        }
                                        return 0;
                                    }
                                    case 1:
                                    {
                                        if (code == 106)
                                        {
                                            return 16384;
                                        }
                                        return 0;
                                    }
                                    case 2:
                                    {
                                        if (code == 109)
                                        {
                                            return 8192;
                                        }
                                        return 0;
                                    }
                                    case 3:
                                    {
                                        if (code == 118)
                                        {
                                            return 1024;
                                        }
                                        return 0;
                                    }
                                    case 4:
                                    {
                                        if (code == 110)
                                        {
                                            return 2048;
                                        }
                                        return 0;
                                    }
                                }
                                // An out-of-range keySwitchWeapon, and step 7, fall through to the
                                // check driven by keyWeaponSkill.
                                break;
                            }
                            // Step 7 goes straight to the keyWeaponSkill check.
                            case 7:
                            {
                                break;
                            }
                            // Steps with no case here, such as 2, leave stageSwitch and use the
                            // shared step switch below.
                            default:
                            {
                                break stageSwitch;
                            }
                        }
                        // Only the key named by keyWeaponSkill passes, with its usual bit: 0 is u
                        // 4096, 1 is j 16384, 2 is m 8192, 3 is v 1024 and 4 is n 2048. An
                        // out-of-range value breaks to the shared step switch.
                        switch (GameScreen.keyWeaponSkill)
                        {
                            case 0:
                            {
                                if (code == 117)
                                {
                                    return 4096;
                                }
                                return 0;
                            }
                            case 1:
                            {
                                if (code == 106)
                                {
                                    return 16384;
                                }
                                return 0;
                            }
                            case 2:
                            {
                                if (code == 109)
                                {
                                    return 8192;
                                }
                                return 0;
                            }
                            case 3:
                            {
                                if (code == 118)
                                {
                                    return 1024;
                                }
                                return 0;
                            }
                            case 4:
                            {
                                if (code == 110)
                                {
                                    return 2048;
                                }
                                return 0;
                            }
                        }
                        break;
                    }
                    // tutorialType 1 has no cases of its own and uses only the shared step switch.
                    case 1:
                    {
                        break;
                    }
                    // tutorialType 2 repeats type 0's patterns at steps 0, 2 and 3; each of its
                    // other steps uses the normal mapping.
                    case 2:
                    {
                        switch (GameScreen.tutorialStep)
                        {
                            case 0:
                            {
                                if (code != 103 && this.getGameAction(code) != 8)
                                {
                                    switch (code)
                                    {
                                        case 21:
                                        case -6:
                                        case -21:
                                        {
                                            return 32;
                                        }
                                    }
                                    return 32768;
                                }
                                return 32;
                            }
                            case 2:
                            {
                                if (code != 103 && this.getGameAction(code) != 8)
                                {
                                    switch (code)
                                    {
                                        case 22:
                                        case -7:
                                        case -22:
                                        {
                                            return 32;
                                        }
                                        case 21:
                                        case -6:
                                        case -21:
                                        {
                                            return 32;
                                        }
                                    }
                                    return 32768;
                                }
                                return 32;
                            }
                            case 3:
                            {
                                if (code == 103)
                                {
                                    return 32;
                                }
                                if (code == 116)
                                {
                                    return 2;
                                }
                                if (code == 102)
                                {
                                    return 8;
                                }
                                if (code == 104)
                                {
                                    return 16;
                                }
                                if (code == 98)
                                {
                                    return 4;
                                }
                                if (this.getGameAction(code) == 1)
                                {
                                    return 2;
                                }
                                if (this.getGameAction(code) == 2)
                                {
                                    return 8;
                                }
                                if (this.getGameAction(code) == 5)
                                {
                                    return 16;
                                }
                                if (this.getGameAction(code) == 6)
                                {
                                    return 4;
                                }
                                if (this.getGameAction(code) == 8)
                                {
                                    return 32;
                                }
                                switch (code)
                                {
                                    case 22:
                                    case -7:
                                    case -22:
                                    {
                                        return 128;
                                    }
                                    case 21:
                                    case -6:
                                    case -21:
                                    {
                                        return 64;
                                    }
                                }
                                return 32768;
                            }
                            default:
                            {
                                break generalMapping;
                            }
                        }
                    }
                    // Any other tutorialType uses the normal mapping.
                    default:
                    {
                        break generalMapping;
                    }
                }
                // Shared step switch, reached by type 1, by type 0 steps that have no case of
                // their own, and by type 0 with an out-of-range keyWeaponSkill. Steps not listed
                // here fall out to the normal mapping.
                switch (GameScreen.tutorialStep)
                {
                    // Same rule as type 0 steps 0, 5 and 8: only g or FIRE pass, as 32, and other
                    // keys give 0.
                    case 0:
                    case 3:
                    case 5:
                    {
                        if (code != 103 && this.getGameAction(code) != 8)
                        {
                            return 0;
                        }
                        return 32;
                    }
                    case 1:
                    {
                        if (code != 103 && this.getGameAction(code) != 8)
                        {
                            switch (code)
                            {
                                case 22:
                                case -7:
                                case -22:
                                {
                                    return 32;
                                }
                                case 21:
                                case -6:
                                case -21:
                                {
                                    return 32;
                                }
                            }
                            return 32768;
                        }
                        return 32;
                    }
                    case 2:
                    {
                        if (code == 103)
                        {
                            return 32;
                        }
                        if (code == 116)
                        {
                            return 2;
                        }
                        if (code == 102)
                        {
                            return 8;
                        }
                        if (code == 104)
                        {
                            return 16;
                        }
                        if (code == 98)
                        {
                            return 4;
                        }
                        if (this.getGameAction(code) == 1)
                        {
                            return 2;
                        }
                        if (this.getGameAction(code) == 2)
                        {
                            return 8;
                        }
                        if (this.getGameAction(code) == 5)
                        {
                            return 16;
                        }
                        if (this.getGameAction(code) == 6)
                        {
                            return 4;
                        }
                        if (this.getGameAction(code) == 8)
                        {
                            return 32;
                        }
                        switch (code)
                        {
                            case 22:
                            case -7:
                            case -22:
                            {
                                return 128;
                            }
                            case 21:
                            case -6:
                            case -21:
                            {
                                return 64;
                            }
                        }
                        return 32768;
                    }
                    // Only the key picked by keyTreasureSkill passes, using the same bit table as
                    // keyWeaponSkill; an out-of-range value falls to the normal mapping.
                    case 4:
                    {
                        switch (GameScreen.keyTreasureSkill)
                        {
                            case 0:
                            {
                                if (code == 117)
                                {
                                    return 4096;
                                }
                                return 0;
                            }
                            case 1:
                            {
                                if (code == 106)
                                {
                                    return 16384;
                                }
                                return 0;
                            }
                            case 2:
                            {
                                if (code == 109)
                                {
                                    return 8192;
                                }
                                return 0;
                            }
                            case 3:
                            {
                                if (code == 118)
                                {
                                    return 1024;
                                }
                                return 0;
                            }
                            case 4:
                            {
                                if (code == 110)
                                {
                                    return 2048;
                                }
                                return 0;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Normal mapping: letter codes are checked first, so t, f, h, b and g are matched before
        // any game action is consulted; r and y give 256 and 512.
        switch (code)
        {
            case 103:
            {
                return 32;
            }
            case 121:
            {
                return 512;
            }
            case 110:
            {
                return 2048;
            }
            case 117:
            {
                return 4096;
            }
            case 106:
            {
                return 16384;
            }
            case 116:
            {
                return 2;
            }
            case 114:
            {
                return 256;
            }
            case 104:
            {
                return 16;
            }
            case 109:
            {
                return 8192;
            }
            case 118:
            {
                return 1024;
            }
            case 102:
            {
                return 8;
            }
            case 98:
            {
                return 4;
            }
        }
        // Game actions UP 1, DOWN 6, RIGHT 5, LEFT 2 and FIRE 8 map onto the same bits as t, b, h,
        // f and g.
        switch (this.getGameAction(code))
        {
            case 1:
            {
                return 2;
            }
            case 6:
            {
                return 4;
            }
            case 5:
            {
                return 16;
            }
            case 2:
            {
                return 8;
            }
            case 8:
            {
                return 32;
            }
        }
        // Remaining codes: the right soft-key codes give 128, the left ones 64 and every other key
        // 32768, so the normal mapping never yields 0.
        switch (code)
        {
            case 22:
            case -7:
            case -22:
            {
                return 128;
            }
            case 21:
            case -6:
            case -21:
            {
                return 64;
            }
            default:
            {
                return 32768;
            }
        }
    }
    
    public final void keyPressed(final int keyCode)
    {
        // Demo mode drops presses before keyState or the double-press tracking is touched.
        if (GameScreen.demoMode)
        {
            return;
        }
        // During an unpaused tutorial, only the listed steps let mapped keys into keyState.
        // tutorialType 0 step 2 and any unlisted tutorialType add nothing, though the double-press
        // check below still runs.
        if (GameScreen.tutorialActive && !GameCanvas.paused)
        {
            switch (GameScreen.tutorialType)
            {
                case 0:
                {
                    switch (GameScreen.tutorialStep)
                    {
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        {
                            GameCanvas.keyState |= this.mapKey(keyCode);
                            break;
                        }
                    }
                    break;
                }
                case 1:
                {
                    switch (GameScreen.tutorialStep)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        {
                            GameCanvas.keyState |= this.mapKey(keyCode);
                        }
                    }
                    break;
                }
                case 2:
                {
                    switch (GameScreen.tutorialStep)
                    {
                        case 0:
                        case 2:
                        case 3:
                        {
                            GameCanvas.keyState |= this.mapKey(keyCode);
                        }
                    }
                    break;
                }
            }
        }
        else
        {
            GameCanvas.keyState |= this.mapKey(keyCode);
        }
        // detects the same keys being pressed twice within holdLimit frames
        if (GameCanvas.prevKeys == 0)
        {
            int keyState = GameCanvas.keyState;
            if (GameCanvas.lastKeys == 0)
            {
                GameCanvas.lastKeys = keyState;
                GameCanvas.holdCounter = 0;
            }
            else if ((GameCanvas.doublePressKeys == 0) & (GameCanvas.lastKeys == keyState))
            {
                GameCanvas.lastKeys = 0;
                GameCanvas.doublePressKeys = keyState;
            }
            else if ((GameCanvas.doublePressKeys != 0) & (GameCanvas.lastKeys != 0) & (GameCanvas.lastKeys != GameCanvas.doublePressKeys))
            {
                resetKeys();
            }
        }
        // Recording the state here makes any further press before a release skip the detection.
        GameCanvas.prevKeys = GameCanvas.keyState;
    }
    
    public final void keyReleased(final int keyCode)
    {
        // Game's add and remove hold flags clear on every release, even in demo mode.
        Game.addHeld = false;
        Game.removeHeld = false;
        if (GameScreen.demoMode)
        {
            return;
        }
        // The code is mapped again and its bit cleared. Releasing one of two keys that share a
        // bit, such as t and an UP key, clears that bit while the other key is still held.
        GameCanvas.keyState &= ~this.mapKey(keyCode);
        // Zeroing prevKeys arms the double-press check for the next press.
        GameCanvas.prevKeys = 0;
    }
    
    protected final void pointerPressed(int x, int y)
    {
        // A touch in the 40-pixel bottom-left square acts as the left soft key, and one in the
        // bottom-right square as the right; at 320 by 240 that is x < 40 or x > 280 with y > 200.
        // The bit is assigned, not ORed, so all other held bits are dropped.
        if (x < 40 && y > height - 40)
        {
            GameCanvas.keyState = 64;
        }
        if (x > width - 40 && y > height - 40)
        {
            GameCanvas.keyState = 128;
        }
    }
    
    /**
     * Clears pending and detected double presses and restarts the frame count; run calls it every
     * ninth frame, and keyPressed calls it on a conflicting press.
     */
    private static void resetKeys()
    {
        GameCanvas.lastKeys = 0;
        GameCanvas.holdCounter = 0;
        GameCanvas.doublePressKeys = 0;
    }
    
    public final void showNotify()
    {
        // Music restarts on reappearing only when not paused; a paused game restarts it when run
        // resumes it.
        if (!paused)
        {
            Sprite.restartMusic();
        }
        visible = true;
    }
    
    public final void hideNotify()
    {
        Sprite.stopMusic();
        if (currentScreen != null)
        {
            currentScreen.onHide();
        }
        visible = false;
        // Whether hiding pauses the game depends on pauseOnHide; run also stops ticking while
        // visible is false.
        paused = pauseOnHide;
    }
    
    public static void refresh()
    {
        instance.repaint();
        // serviceRepaints waits for the pending paint to finish, so each loop frame's timing
        // includes its drawing.
        instance.serviceRepaints();
    }
    
    public final void sizeChanged(final int n, final int n2)
    {
        // Only records that a size notification arrived; width and height keep their fixed values.
        if (!GameCanvas.sizeSet)
        {
            GameCanvas.sizeSet = true;
        }
    }
    
    public final void run()
    {
        // If Main.stop already ran, the MIDlet ends at once without building a screen.
        if (!Main.running)
        {
            Sprite.stopMusic();
            Main.instance.notifyDestroyed();
        }
        else
        {
            currentScreen = new Game((byte)-2);
            while (Main.running)
            {
                try
                {
                    final long currentTimeMillis = System.currentTimeMillis();
                    // The post-increment tests the old count, so resetKeys runs when it reaches 8,
                    // once every nine frames unless keyPressed resets it sooner.
                    if (holdCounter++ >= holdLimit)
                    {
                        resetKeys();
                    }
                    long n;
                    // blinkOn flips once more than 200 ms have passed since the last flip, which
                    // drives the flashing text in paint.
                    if ((n = System.currentTimeMillis()) - blinkTime > 200L)
                    {
                        blinkTime = n;
                        blinkOn = (!blinkOn);
                    }
                    if (paused)
                    {
                        // the right soft key resumes the game
                        if (visible && (keyState & 0x80) != 0)
                        {
                            // keyState is cleared so the resume press is not also seen by the
                            // screen's next tick.
                            GameCanvas.keyState = 0;
                            paused = false;
                            Sprite.restartMusic();
                        }
                    }
                    else if (currentScreen != null && visible)
                    {
                        // The screen ticks only while visible and unpaused; refresh below still
                        // repaints every frame.
                        this.currentScreen.tick();
                    }
                    refresh();
                    GameCanvas.startTime += 40L;
                    this.frameTime = System.currentTimeMillis() - currentTimeMillis;
                    // Sleeps for the rest of the 40 ms frame, for example 25 ms after a 15 ms
                    // frame. A frame of 40 ms or more starts the next one at once, so the rate
                    // drops below 25 per second.
                    if (this.frameTime < 40L)
                    {
                        try
                        {
                            Thread.sleep(40L - this.frameTime);
                        }
                        catch (Exception ex2) {}
                    }
                }
                catch (Exception ex)
                {
                    // Per-frame exceptions are printed and the loop carries on.
                    ex.printStackTrace();
                }
            }
            
            // Reached after Main.stop clears running; music stops before the MIDlet reports itself
            // destroyed.
            Sprite.stopMusic();
            Main.instance.notifyDestroyed();
        }
    }
    
    /**
     * False between hideNotify and showNotify; it gates both ticking and resuming in run.
     */
    private static boolean visible = true;
    public static boolean paused = false;
    /**
     * hideNotify copies this into paused.
     */
    public static boolean pauseOnHide = true;
    private static long blinkTime;
    private static boolean blinkOn;
    private static boolean sizeSet;
    static
    {
        int[] keyCodes = { keyCode0, keyCode7, keyCode9, keyStar, keyHash };
        // paint shows this text centred on black while no screen exists.
        GameCanvas.loadingText = "\u8bfb\u53d6\u4e2d";
    }
}
