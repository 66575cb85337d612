/*
 * Runs one playable level from loading to leaving it. The constructor reads the level stream into
 * a tile grid, triggers, drop tables, spawn templates, event nodes and region links. readLevel
 * then derives platform runs, per-column ground rows and slope stretches. After that the canvas
 * calls update and paint once per frame. update advances timers, drains the trigger and event
 * queues, fires position triggers against the player, steps the tutorial, dialog and choice state
 * machines, ticks every sprite list and moves the camera, while paint draws parallax strips, tile
 * layers, sprite lists, the HUD and overlays for the current stateCode. Many fields are static and
 * shared with MapObject, BattleUnit and SceneObject, so the level-clear flags and route flags
 * outlive this instance and choose the next level once flushAndCollect has set transitionPending.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Game {
    /**
     * Set in update when stateCode reaches 5; the next update pass reads it to pick the following
     * level instead of showing the loss screen, then clears it.
     */
    private static boolean levelCleared;
    /**
     * Set by flushAndCollect. While true, update only performs the screen switch and paint hands
     * drawing to the superclass, so no level logic runs on a torn-down world.
     */
    private static boolean transitionPending;
    /**
     * Remembered by flushAndCollect so the non-clear branch of the transition pass can open menu 0
     * on the new screen.
     */
    private static boolean menuAfterTransition;
    /**
     * Defaults to true, so the forward routing table is used; the reverse table in update is
     * consulted only when this is false and reverseRoute is set.
     */
    public boolean forwardRoute = true;
    /**
     * The level-clear flags are static so they survive from one GameScreen to the next. winLevel
     * sets them, resetStatics clears them, and the routing tables in update read them to branch.
     */
    public static boolean level10Cleared;
    /**
     * Makes the reverse-route intro of level 28 show once; the constructor sets it the first time
     * that intro is built.
     */
    public static boolean intro28Shown;
    public static boolean level13Cleared;
    public static boolean level19Cleared;
    public static boolean level25Cleared;
    public static boolean level33Cleared;
    public static boolean level35Cleared;
    public static boolean level34Cleared;
    /**
     * Intro text wrapped in the constructor and revealed by paint one line at a time. lineIndex is
     * the line being revealed, clipWidth and clipHeight the growing clip rectangle, clipX its left
     * edge and textBaseY the y of the first line.
     */
    private String[] introLines;
    private int lineIndex;
    private int clipWidth;
    private int clipHeight;
    private int clipX;
    private int textBaseY;
    /**
     * Set when level 6 is cleared, just before saveProgress is called in the transition pass.
     */
    public static boolean level6Passed;
    /**
     * Stays false until updateCamera or startCameraFollow has a focus; until then paint draws
     * nothing of the world.
     */
    private boolean cameraReady = false;
    /**
     * Static route direction. The transition tables flip it on some levels, the constructor forces
     * it on level 36, and addStartPoint uses it to choose which half of the world the player
     * starts in.
     */
    public static boolean reverseRoute;
    /**
     * Reset on every construction; when set, leaving level 12 on the reverse route goes to 29
     * instead of 11.
     */
    public static boolean altRoute;
    /**
     * While set, update calls winLevel on any update where the player's current animation has
     * finished.
     */
    public boolean finishOnAnimEnd;
    public BattleUnit spareLinkedUnit;
    /**
     * While shaking, update negates shakeX and shakeY each update, so background, tiles and strips
     * jitter back and forth by the same amount until 500 time units after shakeStartTime.
     */
    public boolean shaking;
    public int shakeY = 3;
    private int shakeX = 0;
    /**
     * A three-way choice box is open while this is set; choiceIndex is clamped to 0..2 by update
     * and only index 2 runs a level-specific trigger.
     */
    public static boolean choiceActive;
    public String choiceText;
    public static int choiceIndex = 0;
    public static long shakeStartTime;
    /**
     * Mode 1 routes start points into startPointsA/B instead of spawning the player, and skips the
     * level routing when a level is cleared.
     */
    public static byte gameMode;
    /**
     * Background mode. It indexes the per-mode tile tables in readLevel, decides which background
     * strips and offsets paint uses, whether a layer grid is loaded, and which music track starts.
     */
    public static byte bgMode;
    public static long playTime;
    public static byte[] tileBytesSet0;
    public static byte[] tileBytesSet1;
    public static byte[] tileBytesSet2;
    public static byte[] tileBytesSet3;
    public static byte[] tileBytesSet4;
    public static byte[] tileBytesSet5;
    public static byte[] tileBytesSet6;
    public static byte[] tileBytesSet7;
    public static boolean[] tileFlagsSet0;
    public static boolean[] tileFlagsSet1;
    public static boolean[] tileFlagsSet2;
    public static boolean[] tileFlagsSet3;
    public static boolean[] tileFlagsSet4;
    public static boolean[] tileFlagsSet5;
    public static boolean[] tileFlagsSet6;
    public static boolean[] tileFlagsSet7;
    public static boolean[] tileFlagsSet8;
    public static boolean[] tileFlagsSet9;
    public static boolean[] tileFlagsSet10;
    public static boolean[] tileFlagsSet11;
    public static boolean[] tileFlagsSet12;
    public static boolean[] tileFlagsSet13;
    public static boolean[] tileFlagsSet14;
    public static boolean[] tileFlagsSet15;
    public static boolean[] tileFlagsSet16;
    public static boolean[] tileFlagsSet17;
    public static boolean[] tileFlagsSet18;
    public static boolean[] tileFlagsSet19;
    public static boolean[] tileFlagsSet20;
    public static boolean[] tileFlagsSet21;
    public static boolean[] tileFlagsSet22;
    public static boolean[] tileFlagsSet23;
    /**
     * Per-background-mode tables with eight slots, so bgMode must lie in 0..7 when readLevel picks
     * its tile properties from them.
     */
    public static byte[][] tileBytesBySet = new byte[8][];
    public static boolean[][] tileFlagsBySet = new boolean[8][];
    public static boolean[][] solidTilesBySet = new boolean[8][];
    public static boolean[][] extraTilesBySet = new boolean[8][];
    /**
     * The live level screen; static code such as togglePause reads the player through it, and
     * flushAndCollect sets it back to null.
     */
    public static GameScreen instance;
    public boolean music9Played;
    /**
     * Blocks player control and pause; dialogs, intro panning and wins set it, and the dialog box
     * may only open while it is set.
     */
    public boolean inputLocked;
    /**
     * True until the first update in stateCode 1, which decides whether the level opens with input
     * locked.
     */
    public boolean awaitingStart = true;
    public boolean arrowVisible;
    private boolean stateFlagA;
    private boolean stateFlagB;
    public boolean flashScreen;
    /**
     * Shared by togglePause and toggleShop. Each call flips it, so a close must go through the
     * same method that opened the screen to restore savedState correctly.
     */
    private boolean menuOpen;
    public boolean dialogClosing;
    public boolean dialogActive;
    public static boolean tutorialActive;
    public static byte tutorialType;
    public static byte tutorialStep;
    /**
     * Event slots hold -1 when nothing is waiting; releaseEvent ignores negative indices, so a
     * release of an empty slot is harmless.
     */
    public int tutorialEventId = -1;
    public boolean messageActive;
    public boolean messageWaiting;
    public boolean messageReady;
    public boolean messageClosed;
    public String messageText;
    public int messageEventId = -1;
    public int shopEventId = -1;
    /**
     * The HUD slides by one step per update towards 25 when visible or towards 0 when hidden;
     * hudSlide lives on GameCanvas so other screens see it too.
     */
    public static boolean hudVisible = false;
    public static byte skillIconA = -1;
    public static byte skillIconB = -1;
    /**
     * Key bindings in the range 0..4. The same value indexes sprite row 91 for the key glyph,
     * picks the key bit tested in tutorial step 6 and the label shown in the tutorial hints.
     */
    public static byte keySkillA = 0;
    public static byte keySkillB = 1;
    public static byte keySwitchWeapon = 2;
    public static byte keyWeaponSkill = 3;
    public static byte keyTreasureSkill = 4;
    private boolean dialogTextHidden = true;
    private boolean cameraPanning;
    private boolean cameraHeld;
    private boolean cameraSmooth;
    public boolean chainBreaking;
    public boolean chainTracking;
    private boolean musicPending = true;
    private boolean clampBottom;
    /**
     * Level phase: 1 is play, 0 is set while a menu or shop is open, 2 is the opening fade, 3
     * waits for a key after a loss, 4 and 5 handle a win, and 6 shows the closing text.
     */
    public byte stateCode = 2;
    /**
     * -1 means no bonus; update resets it 3000 playTime units after bonusStartTime.
     */
    public byte bonusKind = -1;
    private byte speakerId;
    /**
     * Icon frame in sprite row 61 drawn after the last dialog line, or -1; advanceDialog reads it
     * from a '#' marker.
     */
    private byte dialogIcon = -1;
    public byte dialogEventId;
    public byte selection = -1;
    public byte pendingPhase;
    /**
     * stateCode saved when a menu or the shop opens, restored on close.
     */
    private byte savedState;
    public byte spareByte;
    /**
     * Event index released when a camera pan arrives; negative values are skipped by the release.
     */
    private byte cameraEventId = -1;
    private byte regionCount;
    public short scoreA;
    public short scoreB;
    public short colorLevelC;
    public int viewWidth;
    public int viewHeight;
    private int halfWidth;
    private int halfHeight;
    private int skyScrollX;
    public int cols;
    public int rows;
    public int worldWidth;
    public int worldHeight;
    public int spareX;
    public int spareY;
    public int spareWidth;
    public int spareHeight;
    /**
     * View edges in world fixed point (pixels << 10), each widened by 20000 beyond the half
     * screen; spawnUnits places units just outside them.
     */
    public int viewLeft;
    public int viewRight;
    /**
     * Pixel offsets from world to screen, recomputed by updateCamera; scrollX is held in
     * [viewWidth - worldWidth, 0].
     */
    private int scrollX;
    private int scrollY;
    private int camX;
    private int camY;
    /**
     * Camera centre after clamping; resetCamera copies these back into camX/camY so removing
     * bounds does not make the view jump.
     */
    private int camClampedX;
    public int camClampedY;
    /**
     * Per-update pan step in fixed point; 1024 is one pixel, and startCameraFollow replaces it
     * with speed << 10.
     */
    private int camSpeed = 1024;
    public int allyLosses;
    public int enemyKills;
    public int spareCount;
    public int capturesTeam0;
    public int capturesTeam1;
    public int hintBlinkTime;
    public int spareIndex;
    public int spareValue;
    private int frameDelta;
    private boolean speakerOnLeft = false;
    /**
     * Height in pixels of the dialog box as it slides in and out; 38 means fully open, and paint
     * shifts the world up by this amount.
     */
    private int dialogHeight;
    private int portraitX;
    /**
     * Paging for dialogLines: linesPerPage lines per page, pageCount pages, pageIndex the page
     * shown.
     */
    private int pageCount;
    private int linesPerPage;
    private int pageIndex;
    public int bossMaxHp;
    public int bossHp;
    public int bossIcon;
    /**
     * -1 until the chain starts breaking; each break step raises it, and drawChain skips links up
     * to it.
     */
    private int chainStep = -1;
    public int spareLeft;
    public int spareTop;
    public int spareRight;
    public int spareBottom;
    public long frameTime;
    public long chainTimerA;
    public long chainTimerB;
    public long effectTime;
    public long spawnTime;
    private long lastBlinkTime;
    /**
     * -1 means no countdown is running; otherwise update lowers it by 40 per active update and
     * stops at 0.
     */
    private long countdown = -1L;
    public long bonusStartTime;
    private long lastChainTime;
    public long gameTime;
    private long lastSkyTime;
    private long lastTickTime;
    private long winTime;
    public String pendingDialog;
    private String speakerName;
    /**
     * Each SceneObject here is a list header: nodes hang off nextSibling and carry the real object
     * in payload, and paint draws the lists in a fixed back-to-front order.
     */
    public SceneObject effects = new SceneObject();
    public SceneObject removalList = new SceneObject();
    public SceneObject overlayA = new SceneObject();
    public SceneObject overlayB = new SceneObject();
    public SceneObject backLayer = new SceneObject();
    private SceneObject chainList = new SceneObject();
    public SceneObject midLayer = new SceneObject();
    public SceneObject farLayer = new SceneObject();
    public SceneObject allyUnits = new SceneObject();
    public SceneObject enemyUnits = new SceneObject();
    /**
     * Triggers of kinds 1 and 2 waiting for the player, kept sorted by minX so update can stop
     * scanning early.
     */
    private SceneObject pendingTriggers = new SceneObject();
    /**
     * Zones the player is inside; leaving one releases its event.
     */
    private SceneObject activeZones = new SceneObject();
    /**
     * Triggers to run on the next update; eventQueue holds event nodes whose timer reached zero.
     */
    private SceneObject triggerQueue = new SceneObject();
    private SceneObject eventQueue = new SceneObject();
    public SceneObject pendingList = new SceneObject();
    /**
     * Start points by side, used only in gameMode 1 and read back by randomStartPoint.
     */
    private SceneObject startPointsA = new SceneObject();
    private SceneObject startPointsB = new SceneObject();
    public SceneObject timedDrops = new SceneObject();
    public SceneObject auxList = new SceneObject();
    /**
     * Pseudo-platform covering the whole width at index 0, returned by getSectorAt when no run is
     * found.
     */
    private SceneObject noPlatform;
    private SceneObject cameraTarget;
    private MapObject cameraFocus;
    public MapObject droppedFlag;
    public BattleUnit player;
    public BattleUnit chainHeadA;
    public BattleUnit chainHeadB;
    public BattleUnit homingTarget;
    public BattleUnit chainAnchor;
    /**
     * Parallel drop tables indexed by a drop code: kind decides what spawnDrops creates and param
     * is its argument.
     */
    private byte[] dropKinds;
    private byte[] dropParams;
    /**
     * Tile indices by [column][row] with row 0 at the bottom; -1 is empty.
     */
    public short[][] tileGrid;
    /**
     * Background layer tile indices by [column][row], read from the .lay resource; drawn behind
     * the tile grid.
     */
    private int[][] layerGrid;
    public byte[] tileBytes;
    /**
     * For each column, the first column and one past the last of the stretch where neighbouring
     * ground rows differ by at most one.
     */
    public short[] slopeStart;
    public short[] slopeEnd;
    /**
     * Two chains of ten points each, stored as x,y pairs in world fixed point, so each row holds
     * 20 ints; chainVelocity holds a matching velocity per coordinate.
     */
    private int[][] chainPoints;
    private int[][] chainVelocity;
    public boolean[] solidTiles;
    public boolean[] extraTiles;
    private String[] dialogLines;
    private SceneObject[] eventNodes;
    private SceneObject[] spawnTemplates;
    public SceneObject[] triggers;
    public SceneObject[] platforms;
    public BattleUnit[] spareUnits;
    private Sprite[] tileSprites;
    private Sprite[] layerSprites;
    private Sprite portrait;
    /**
     * Platform runs grouped by tile row, each row's array in left-to-right order, as searched by
     * getSectorAt.
     */
    private SceneObject[][] platformRows;
    /**
     * Per pair of regions i != j: a flag byte and, when the flag is non-zero, a second byte.
     */
    public byte[][][] regionLinks;
    private boolean dialogDismissing = false;
    private boolean tutorialActionDone = false;
    private int tutorialTimer = 0;
    /**
     * Static, so the tutorial's opening dialog is loaded only while it is still set; paint clears
     * it the first time.
     */
    public static boolean tutorialIntroPending = true;
    /**
     * Shared progress of drawFade across calls; it returns to 0 when a fade completes.
     */
    private static int fadeTime = 0;
    private int tutorialFrame;
    /**
     * While set, paint steps the weapon-slot animation once per frame; the slot offsets below hold
     * the current pose.
     */
    public static boolean slotAnimating = false;
    private int slotAnimStep = 0;
    private int slotOffsetY = 10;
    private int slot1X;
    private int slot1Y;
    private int slot2X;
    private int slot2Y;
    private int slot3X;
    private int slot3Y;
    /**
     * Set by the scripted tutorial demonstrations; closing the pause menu clears it.
     */
    public static boolean demoMode = false;
    private static int fadeAlpha = 0;

    public final void prepare() {
    }

    /**
     * Builds the level chosen by the static cursorState, not by the arguments: it loads sprites,
     * reads the level stream, registers triggers and prepares the optional intro text.
     */
    public GameScreen(DataInputStream stream, byte mode, byte background, boolean flag, byte option) {
        super((byte) -3);
        hudVisible = false;
        GameCanvas.hudSlide = 0;
        choiceActive = false;
        tutorialActive = false;
        altRoute = false;
        shown = true;
        finishOnAnimEnd = false;
        sprites = Sprite.sprites[22];
        logoY = canvasHeight - titleImage.getHeight() >> 1;
        super.frameDelay = 20;
        // levelIndex set here feeds the default date-stamp text id 313 + levelIndex; the listed
        // levels use fixed ids instead.
        setLevelIndex(cursorState);
        switch (cursorState) {
            case 13:
                dateStamp = SceneObject.getText(336);
                break;
            case 19:
                dateStamp = SceneObject.getText(337);
                break;
            case 25:
                dateStamp = SceneObject.getText(338);
                break;
            case 32:
                dateStamp = SceneObject.getText(343);
                break;
            case 33:
                dateStamp = SceneObject.getText(339);
                break;
            case 34:
                dateStamp = SceneObject.getText(340);
                break;
            case 35:
                dateStamp = SceneObject.getText(341);
                break;
            case 39:
                dateStamp = SceneObject.getText(342);
                break;
            case 40:
                dateStamp = SceneObject.getText(344);
                break;
            default:
                dateStamp = SceneObject.getText(313 + levelIndex);
                break;
        }
        // Lets paint show the date stamp in stateCode 2 for levels 8 and above.
        ready = true;
        MapObject.mountMarker = null;
        gameMode = mode;
        bgMode = background;
        viewWidth = GameCanvas.width;
        viewHeight = GameCanvas.height;
        // The half sizes are the margins updateCamera keeps between the camera centre and the
        // bounds.
        halfWidth = GameCanvas.width / 2;
        halfHeight = viewHeight / 2;
        // Level 36 is always entered on the reverse route.
        if (cursorState == 36) {
            reverseRoute = true;
        }
        try {
            // The enemy table is loaded only once per run, when MapObject.typeCodes is still null.
            if (MapObject.typeCodes == null) {
                DataInputStream enemyStream;
                MapObject.readMapData(enemyStream = new DataInputStream(openResource("Enemies.dat")));
                enemyStream.close();
            }
            // Published before sprites and level data are loaded; flushAndCollect clears it again
            // when the level ends.
            SceneObject.game = this;
            Sprite.loadLevelSprites();
            tileSprites = Sprite.animFrames;
            layerSprites = Sprite.extraFrames;
            // readLevel consumes the stream and closes it.
            readLevel(stream);
            // The layer resource name is the level file name with its last three characters
            // replaced, e.g. "l1.dat" becomes "l1.lay".
            String layName = levelFiles[cursorState].substring(0, levelFiles[cursorState].length() - 3) + "lay";
            // Background modes 4, 6 and 7 load no layer grid.
            if (bgMode != 6 && bgMode != 7 && bgMode != 4) {
                loadLayerGrid(layName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MapObject.setWorld(this);
        // Trigger kind is the low four bits of flags. Kind 0 runs on the first update through the
        // queue, kinds 1 and 2 wait in pendingTriggers for the player, and other kinds are neither
        // queued nor waited on here.
        for (int idx = 0; idx < triggers.length; idx++) {
            byte kind;
            if ((kind = (byte) (triggers[idx].flags & 0xf)) == 0) {
                queueTrigger(idx);
            } else if (kind == 2 || kind == 1) {
                int minX = triggers[idx].minX;
                SceneObject node;
                // Finds the first waiting trigger whose minX is not smaller, so insertion keeps
                // the list ascending and equal keys stay in arrival order; e.g. with 5 and 9
                // queued, a new 7 goes before 9.
                for (node = pendingTriggers.nextSibling; node != null && ((SceneObject) node.payload).minX < minX; node = node.nextSibling) {
                }
                pendingTriggers.addChild(triggers[idx], node);
            }
        }
        setTickInterval(30);
        instance = this;
        closeResourceStream();
        // The intro reveal plays on levels 0, 1 and 3, on level 21 on the forward route until
        // level 25 is cleared, and on level 28 on the reverse route once.
        if (cursorState < 2 || cursorState == 3 || cursorState == 21 && !reverseRoute && !level25Cleared
                || cursorState == 28 && reverseRoute && !intro28Shown) {
            String introText = "";
            switch (cursorState) {
                case 0:
                    introText = SceneObject.getText(265);
                    break;
                case 1:
                    introText = SceneObject.getText(266);
                    break;
                case 3:
                    introText = SceneObject.getText(308);
                    break;
                case 21:
                    introText = SceneObject.getText(311);
                    break;
                case 28:
                    introText = SceneObject.getText(312);
                    intro28Shown = true;
                    break;
                default:
                    break;
            }
            // Wrapped 20 pixels narrower than the view, matching the 10-pixel clipX margin on the
            // left.
            introLines = TextWrapper.wrapText(introText, viewWidth - 20, font, 'n');
            clipX = 10;
            // The first line sits one font height above the vertical middle of the screen.
            textBaseY = (viewHeight >> 1) - font.getHeight();
            lineIndex = 0;
            clipHeight = font.getHeight();
            // introState 0 makes update return early and paint run the reveal until it sets
            // introState to -1.
            super.introState = 0;
        }
        System.gc();
        // Drops any key still held from the loading screen so it does not act on the first frame.
        GameCanvas.keyState = 0;
    }

    /**
     * Queued triggers run on the next update; update snapshots and empties the queue first, so
     * triggers queued while running wait one more frame.
     */
    public final void queueTrigger(int idx) {
        triggerQueue.addChild(triggers[idx], null);
    }

    /**
     * Lowers the event node's timer by one and queues the node once the timer is at or below zero.
     * An event with timer 2 needs two releases; every later release queues it again.
     */
    public final void releaseEvent(int idx) {
        if (idx < 0) {
            return;
        }
        if (--eventNodes[idx].timer <= 0) {
            eventQueue.addChild(eventNodes[idx], null);
        }
    }

    /**
     * Ends the level as won: input locks, bossHp 0 hides the boss bar, and the level's clear flag
     * is recorded for routing. Level 10 counts only on the forward route, and level 36 goes to the
     * closing state 6 instead of 4.
     */
    public final void winLevel() {
        inputLocked = true;
        stateCode = 4;
        bossHp = 0;
        switch (cursorState) {
            case 10:
                if (!reverseRoute) {
                    level10Cleared = true;
                }
                break;
            case 13:
                level13Cleared = true;
                break;
            case 19:
                level19Cleared = true;
                break;
            case 25:
                level25Cleared = true;
                break;
            case 33:
                level33Cleared = true;
                break;
            case 34:
                level34Cleared = true;
                break;
            case 35:
                level35Cleared = true;
                break;
            default:
                break;
        }
        choiceActive = false;
        if (cursorState == 36) {
            stateCode = 6;
        }
    }

    /**
     * Picks a random start point from side A or B by walking a random number of steps from the
     * first node. The list must hold at least one point, because the first payload is read before
     * any step.
     */
    public final SceneObject randomStartPoint(boolean first) {
        SceneObject list = this.startPointsA;
        if (!first) {
            list = startPointsB;
        }
        SceneObject cursor;
        SceneObject result = (SceneObject) (cursor = list.nextSibling).payload;
        int steps = MapObject.randomNonNegativeBelow(list.childCount);
        for (int i = 0; i < steps; i++) {
            result = (SceneObject) (cursor = cursor.nextSibling).payload;
        }
        return result;
    }

    /**
     * In gameMode 1 the point is only stored by side. Otherwise only a side-0, kind-0 point can
     * create the player: the reverse route takes a point right of the world middle, the forward
     * route one left of it, and levels below 8 or level 20 take any such point.
     */
    public final void addStartPoint(byte side, byte kind, SceneObject point, boolean notify) {
        if (gameMode == 1) {
            if (side == 0) {
                startPointsA.addChild(point, null);
            } else {
                startPointsB.addChild(point, null);
            }
            if (notify) {
                MapObject.spawnMarker(this, 0);
            }
            return;
        }
        if (side == 0 && kind == 0) {
            // point.x is fixed point, so >> 10 gives pixels to compare with worldWidth; with
            // worldWidth 1600 the middle is 800, and a forward-route point at 300 spawns the
            // player.
            if (reverseRoute && point.x >> 10 > worldWidth >> 1) {
                // Each qualifying call builds a new player, so the last qualifying point wins;
                // updateCamera then centres on it at once.
                player = new BattleUnit((byte) 0, point.x >> 10, point.y >> 10, allyUnits, (byte) 0);
                player.heroType = heroType;
                point.target = player;
                updateCamera();
                return;
            }
            if (!reverseRoute && point.x >> 10 < worldWidth >> 1) {
                player = new BattleUnit((byte) 0, point.x >> 10, point.y >> 10, allyUnits, (byte) 0);
                player.heroType = heroType;
                point.target = player;
                updateCamera();
                return;
            }
            if (cursorState < 8 || cursorState == 20) {
                player = new BattleUnit((byte) 0, point.x >> 10, point.y >> 10, allyUnits, (byte) 0);
                player.heroType = heroType;
                point.target = player;
                updateCamera();
            }
        }
    }

    /**
     * Spawns what each drop code in codes describes, walking the array from the end. Kinds -1 and
     * 0 create nothing, 12 fires a volley from the left, 40 builds a large animated object, 41
     * shows a text label, and any other kind drops a MapObject owned by owner.
     */
    public final void spawnDrops(byte[] codes, int x, int y, boolean randomSpeed, SceneObject owner) {
        if (codes != null) {
            for (int i = codes.length - 1; i >= 0; i--) {
                byte code = codes[i];
                byte kind = dropKinds[code];
                byte param = dropParams[code];
                switch (kind) {
                    case -1:
                    case 0:
                        break;
                    case 12: {
                        // A quarter of the view height in fixed point; each of the four shots
                        // starts that much higher than the last.
                        int stepY = (viewHeight << 10) / 4;
                        // Starts 96 pixels (98304) left of the widened left view edge.
                        int px = viewLeft - 98304;
                        // py starts one tile above the ground row of the column at px. px must
                        // stay at or above 0 here, or the groundRows lookup goes out of range.
                        int py = MapObject.groundRows[px / 16384] + 1 << 14;
                        for (int k = 0; k < 4; k++) {
                            // The horizontal steps shrink as 90000, 45000, 30000 and 22500, so
                            // shots bunch closer together the further left they are.
                            px -= 90000 / (k + 1);
                            py += stepY;
                            MapObject.spawnProjectile(null, this, (byte) 7, px >> 10, py >> 10, 0);
                        }
                        // The volley is followed by pendingPhase 4 for whatever reads it.
                        pendingPhase = 4;
                        break;
                    }
                    case 40: {
                        Sprite.loadSpriteGroup(Sprite.legSprites);
                        MapObject mo;
                        (mo = new MapObject()).init((byte) 11, x >> 10, y >> 10, 80, 50, false);
                        // Life scales with difficulty: at difficulty 1 it is 1300, at 3 it is
                        // 1900.
                        mo.life = mo.maxLife = MapObject.difficulty * 300 + 1000;
                        mo.animated = true;
                        mo.animation = new Sprite(Sprite.legSprites);
                        mo.animation.assignSlots(4);
                        mo.animation.setAnimation(8, mo.facing, true, false);
                        mo.lastFrameTime = 0;
                        // Lives in the effects list, is drawn and ticked with effects, and fights
                        // on team 1.
                        mo.node = effects;
                        mo.node.addChild(mo, null);
                        mo.moving = false;
                        mo.wandering = false;
                        mo.team = 1;
                        break;
                    }
                    case 41:
                        MapObject.spawnLabel(x, y, SceneObject.getText(param), -1);
                        break;
                    default:
                        // With randomSpeed the drop gets an upward start of 5 plus a small random
                        // amount; otherwise it starts at rest.
                        if (randomSpeed) {
                            new MapObject(x >> 10, y >> 10, 0, 5 + MapObject.randomBelow(3), kind, param).spawner = owner;
                            break;
                        }
                        new MapObject(x >> 10, y >> 10, 0, 0, kind, param).spawner = owner;
                        break;
                }
            }
        }
    }

    public static void attachObject(SceneObject obj, byte kind, short param) {
        obj.target = new MapObject(obj, kind, param);
    }

    /**
     * Creates template.kind units for source, counting each in source.timer and leaving the last
     * in source.target. Unless atSource, each unit is placed just outside the left or right view
     * edge, one tile above that column's ground.
     */
    public final void spawnUnits(SceneObject source, byte templateIndex, boolean atSource) {
        SceneObject template = spawnTemplates[templateIndex];
        int sourceX = source.x;
        int sourceY = source.y;
        MapObject last = null;
        for (int i = 0; i < template.kind; i++) {
            source.timer++;
            int px = sourceX;
            int py = sourceY;
            if (!atSource) {
                // viewLeft equals viewRight only before the first camera update (afterwards they
                // differ by the view width plus 40000), so the edges are computed first.
                if (this.viewLeft == viewRight) {
                    updateCamera();
                }
                int side;
                // The low four bits of template.flags pick the side: 0 left, 2 random, other
                // values right.
                if ((side = template.flags & 0xf) == 2) {
                    side = MapObject.randomBelow(2);
                }
                if (side < 0) {
                    side = -side;
                }
                int edge;
                int dir;
                if (side == 0) {
                    edge = this.viewLeft;
                    dir = -1;
                } else {
                    edge = viewRight;
                    dir = 1;
                }
                int col;
                // The spawn column is kept between 1 and cols-3, so both the groundRows lookup
                // and later neighbouring columns stay in range.
                if ((col = edge / 16384 + dir) <= 0) {
                    col = 1;
                }
                if (col >= cols - 2) {
                    col = cols - 3;
                }
                int ground = MapObject.groundRows[col] + 1;
                // The column's left edge plus a random fraction of up to 2048, i.e. up to two
                // pixels.
                px = (col << 14) + MapObject.randomBelow(2048);
                // One row above the ground row plus 10240 (ten pixels), so the unit starts in the
                // air.
                py = (ground << 14) + 10240;
            }
            // Keeps the unit at least 24576 (24 pixels) from both world ends, whether it came from
            // the edge or from source.
            if (px < 24576) {
                px = 24576;
            }
            if (px + 24576 >= MapObject.worldWidth) {
                px = MapObject.worldWidth - 24577;
            }
            // Params of 5 and above build a full unit from the template; conditional templates go
            // to the enemy list.
            if (template.param >= 5) {
                last = new BattleUnit(source, template, template.param, (byte) template.childCount, px, py,
                        template.conditional ? enemyUnits : allyUnits);
            } else {
                // Param 4 places the unit 40 pixels beside the player, left when the player faces
                // 0 and right otherwise, so a player must exist.
                if (template.param == 4) {
                    int offX = player.facing == 0 ? -40 : 40;
                    px = player.posX + (offX << 10);
                    py = player.posY;
                }
                last = new BattleUnit(px >> 10, py >> 10, template.param, !template.conditional);
            }
            // Conditional templates fight on team 1, the rest on team 0.
            last.team = template.conditional ? (byte) 1 : (byte) 0;
        }
        source.target = last;
    }

    public final void resetSelection() {
        stateFlagB = false;
        stateFlagA = false;
        selection = -1;
    }

    /**
     * Tears the level down before a screen change: it marks the transition for update, then drops
     * the static references to this world one by one, painting and servicing a repaint after each,
     * sleeps 800 ms and runs the collector twice.
     */
    public static void flushAndCollect(boolean showMenu) {
        animTick = 0;
        menuAfterTransition = showMenu;
        instance = null;
        // introState 1 on the current screen lets paint and update proceed with the transition
        // instead of an intro reveal.
        mainCanvas.currentScreen.introState = 1;
        transitionPending = true;
        mainCanvas.repaint();
        mainCanvas.serviceRepaints();
        MapObject.world = null;
        mainCanvas.repaint();
        mainCanvas.serviceRepaints();
        MapObject.world = null;
        mainCanvas.repaint();
        mainCanvas.serviceRepaints();
        SceneObject.game = null;
        mainCanvas.repaint();
        mainCanvas.serviceRepaints();
        SceneObject.instance = null;
        mainCanvas.repaint();
        mainCanvas.serviceRepaints();
        System.gc();
        Runtime.getRuntime().gc();
        try {
            Thread.sleep(800L);
        } catch (Exception ex) {
        }
        System.gc();
        Runtime.getRuntime().gc();
        mainCanvas.repaint();
        mainCanvas.serviceRepaints();
    }

    /**
     * Returns to the opening phase and records gameTime as the resume point.
     */
    public final void restartIntro() {
        stateCode = 2;
        GameCanvas.keyState = 0;
        resumeTime = gameTime;
    }

    /**
     * Enters the loss phase; update then waits for any key before ending the level.
     */
    public final void showFailure() {
        stateCode = 3;
        GameCanvas.keyState = 0;
    }

    /**
     * Opens or closes the pause menu. Opening preloads menu sprites, saves stateCode and sets it
     * to 0, then shows menu 3 when a player exists or menu 6 with cursor 4 otherwise; closing
     * restores the saved state and ends the demo mode.
     */
    public final void togglePause() {
        menuVisible = false;
        menuSelection = -1;
        GameCanvas.keyState = 0;
        if (menuOpen) {
            stateCode = savedState;
            if (demoMode) {
                demoMode = false;
            }
        } else {
            Sprite.loadSpriteShorts(Sprite.shortIdsC);
            Sprite.loadSpriteShorts(Sprite.shortIdsB);
            Sprite.loadSpriteGroup(Sprite.summonSprites);
            savedState = stateCode;
            stateCode = 0;
            if (instance.player != null) {
                openMenu((byte) 3, false);
                menuCursor = 0;
            } else {
                menuCursor = 4;
                openMenu((byte) 6, false);
            }
        }
        menuOpen = !menuOpen;
    }

    /**
     * Opens or closes the shop like togglePause, but closing also sets messageReady and releases
     * the event that opened the shop, so the script waiting on it continues.
     */
    public final void toggleShop() {
        menuSelection = -1;
        GameCanvas.keyState = 0;
        if (menuOpen) {
            menuSelection = -1;
            shopOpen = false;
            stateCode = savedState;
            messageReady = true;
            releaseEvent(shopEventId);
            shopEventId = -1;
        } else {
            Sprite.loadSpriteIndex(83);
            Sprite.loadSpriteShorts(Sprite.shortIdsC);
            Sprite.loadSpriteShorts(Sprite.shortIdsB);
            menuSelection = 0;
            shopOpen = true;
            savedState = stateCode;
            stateCode = 0;
            openMenu((byte) 8, false);
        }
        menuOpen = !menuOpen;
    }

    public final void update() {
        // Transition pass after flushAndCollect: builds the next screen and returns without
        // running any level logic.
        if (transitionPending) {
            mainCanvas.repaint();
            mainCanvas.serviceRepaints();
            GameCanvas.keyState = 0;
            if (levelCleared) {
                // In gameMode 1 no route is chosen and no screen is built; only the flags are
                // cleared.
                if (gameMode != 1) {
                    if (cursorState == 6) {
                        level6Passed = true;
                        saveProgress();
                    }
                    // Forward routing: most levels go to the next index, and the listed ones
                    // branch on clear flags or jump. E.g. leaving 8 goes to 9 until level 25 is
                    // cleared, then to 26; leaving 19 goes to 18 and turns the route around.
                    if (forwardRoute) {
                        switch (cursorState) {
                            case 8:
                                if (!level25Cleared) {
                                    cursorState = 9;
                                } else {
                                    cursorState = 26;
                                }
                                break;
                            case 9:
                                if (level10Cleared) {
                                    cursorState = 31;
                                } else {
                                    cursorState = 10;
                                }
                                break;
                            case 12:
                                if (level13Cleared) {
                                    cursorState = 14;
                                } else {
                                    cursorState = 13;
                                }
                                break;
                            case 19:
                                cursorState = 18;
                                reverseRoute = true;
                                break;
                            case 24:
                                if (!level25Cleared) {
                                    cursorState = 25;
                                } else {
                                    cursorState = 37;
                                }
                                break;
                            case 25:
                                cursorState = 28;
                                reverseRoute = true;
                                break;
                            case 26:
                                if (!level33Cleared) {
                                    cursorState++;
                                } else {
                                    cursorState = 35;
                                }
                                break;
                            case 28:
                                cursorState = 37;
                                reverseRoute = true;
                                break;
                            case 29:
                                if (!level35Cleared) {
                                    cursorState = 14;
                                } else {
                                    cursorState = 11;
                                    reverseRoute = true;
                                }
                                break;
                            case 30:
                                cursorState = 8;
                                break;
                            case 31:
                                cursorState = 11;
                                break;
                            case 32:
                                cursorState = 39;
                                break;
                            case 34:
                                cursorState = 40;
                                break;
                            case 35:
                                reverseRoute = true;
                                cursorState = 36;
                                break;
                            case 37:
                                cursorState = 28;
                                reverseRoute = true;
                                break;
                            case 38:
                                cursorState = 23;
                                break;
                            case 39:
                                cursorState = 30;
                                break;
                            case 40:
                                cursorState = 32;
                                break;
                            default:
                                cursorState++;
                                break;
                        }
                    } else if (reverseRoute) {
                        switch (cursorState) {
                            case 8:
                                cursorState = 30;
                                break;
                            case 11:
                                cursorState = 31;
                                break;
                            case 12:
                                if (altRoute) {
                                    cursorState = 29;
                                } else {
                                    cursorState = 11;
                                }
                                break;
                            case 14:
                                cursorState = 12;
                                break;
                            case 23:
                                if (level35Cleared) {
                                    cursorState = 38;
                                } else {
                                    cursorState--;
                                }
                                break;
                            case 26:
                                cursorState = 8;
                                break;
                            case 29:
                                if (!level35Cleared) {
                                    cursorState = 20;
                                } else {
                                    cursorState = 36;
                                    reverseRoute = false;
                                }
                                break;
                            case 30:
                                cursorState = 39;
                                break;
                            case 31:
                                cursorState = 9;
                                break;
                            case 32:
                                if (!level33Cleared) {
                                    cursorState = 33;
                                } else {
                                    cursorState = 40;
                                }
                                break;
                            case 33:
                                cursorState = 34;
                                break;
                            case 37:
                                cursorState = 24;
                                break;
                            case 38:
                                cursorState = 11;
                                break;
                            case 39:
                                cursorState = 32;
                                break;
                            default:
                                cursorState--;
                                break;
                        }
                    }
                    mainCanvas.repaint();
                    mainCanvas.serviceRepaints();
                    if (hintLines != null) {
                        hintLines = null;
                    }
                    // Game mode 1 is built after a clear and mode 2 after a loss; hintLines is
                    // cleared first so the loading screen picks a fresh hint.
                    mainCanvas.currentScreen = new Game((byte) 1);
                }
                levelCleared = false;
            } else {
                mainCanvas.repaint();
                mainCanvas.serviceRepaints();
                if (hintLines != null) {
                    hintLines = null;
                }
                mainCanvas.currentScreen = new Game((byte) 2);
                if (menuAfterTransition) {
                    menuCursor = 0;
                    mainCanvas.currentScreen.openMenu((byte) 0, false);
                }
            }
            transitionPending = false;
            return;
        }
        // Blink timing advances even while paused or during the intro.
        updateBlink();
        // While paused, any key resumes; the key is consumed so it does not act in the game.
        if (paused) {
            if (GameCanvas.keyState != 0) {
                GameCanvas.keyState = 0;
                paused = false;
            }
            return;
        }
        if (super.introState == 0) {
            return;
        }
        // Each update advances game time by 40; shakes, wins and bonus expiry are measured against
        // these clocks.
        gameTime += 40L;
        if (shaking) {
            if (gameTime - shakeStartTime > 500L) {
                shaking = false;
            }
            shakeX = -shakeX;
            shakeY = -shakeY;
        }
        // 1 only in active play with input unlocked; it gates frameDelta and the not-running
        // branch below.
        int running = !inputLocked && stateCode == 1 ? 1 : 0;
        // While a menu or the shop is open, keys go to updateMenu and the level stands still.
        if (menuOpen) {
            updateMenu();
            return;
        }
        // Level 8 and above finish through MapObject.accumulateStats. Player health and energy are
        // saved either way, for the next level.
        if (stateCode == 4) {
            if (cursorState >= 8) {
                stateCode = 5;
                MapObject.accumulateStats(this);
                winTime = gameTime;
            }
            if (this.player != null) {
                BattleUnit.savedHealth = this.player.life;
                BattleUnit.savedEnergy = this.player.energy;
            }
        }
        // Levels below 45 finish on the spot: levelCleared is set and the level is torn down, so
        // the next update runs the transition pass.
        if (stateCode == 5) {
            if (cursorState < 45) {
                levelCleared = true;
                flushAndCollect(true);
            }
            if (gameTime - winTime > 2000L) {
                updateMenu();
                return;
            }
            GameCanvas.keyState = 0;
            return;
        }
        // Bit 0x40 opens the pause menu, except in the opening and loss phases, while a message is
        // shown or while input is locked.
        if (stateCode != 3 && stateCode != 2 && !messageActive && !inputLocked && (GameCanvas.keyState & 0x40) != 0) {
            togglePause();
            return;
        }
        // Bit 0x80 pauses the canvas once the loading fade is over, or at once when sound is
        // disabled.
        if ((animTick >= fadeFrameCount || !Sprite.soundEnabled) && (GameCanvas.keyState & 0x80) != 0) {
            GameCanvas.keyState = 0;
            GameCanvas.paused = true;
        }
        // Outside active play, the opening phase on the listed levels starts the arrow blink by
        // setting hintBlinkTime. The loss and closing phases wait for any key, bank the level
        // score, tear the level down and reset the run's statics.
        if (running == 0) {
            int keys = GameCanvas.keyState;
            switch (stateCode) {
                case 2:
                    if (cursorState != 7 && cursorState != 11 && cursorState != 12 && cursorState != 14
                            && cursorState != 15 && cursorState != 16 && cursorState != 18 && cursorState != 26
                            && cursorState != 27 && cursorState != 28 && cursorState != 29 && cursorState != 33) {
                        break;
                    }
                    hintBlinkTime = 95;
                    break;
                case 3:
                case 6:
                    if (keys != 0) {
                        GameCanvas.keyState = 0;
                        MapObject.totalScore += MapObject.levelScore;
                        animTick = 0;
                        flushAndCollect(true);
                        resetStatics();
                    }
                    return;
                default:
                    break;
            }
        }
        // While sound is enabled and the loading bar is still filling, nothing else advances;
        // paint fills the bar.
        if (Sprite.soundEnabled && animTick < fadeFrameCount) {
            return;
        }
        if (frameTime - lastTickTime > 50L) {
            lastTickTime = frameTime;
        }
        // Both scores are capped at 255.
        if (scoreA > 255) {
            scoreA = 255;
        }
        if (scoreB > 255) {
            scoreB = 255;
        }
        frameTime += 40L;
        effectTime += 40L;
        spawnTime += 40L;
        if (bonusKind != -1 && playTime - bonusStartTime > 3000L) {
            bonusKind = -1;
        }
        // frameDelta is 40 in active play or after a loss and 0 otherwise, so timed drops stop
        // during dialogs and locked phases.
        frameDelta = 0;
        if (running != 0 || stateCode == 3) {
            frameDelta = 40;
        }
        // Both queues are snapshotted and emptied before running, so anything queued while
        // executing waits for the next update. Each snapshot runs from the end of the array back
        // to the start.
        SceneObject[] queued = triggerQueue.getChildren();
        triggerQueue.clearChildren();
        SceneObject[] events = eventQueue.getChildren();
        eventQueue.clearChildren();
        if (queued != null) {
            for (int i = queued.length - 1; i >= 0; i--) {
                queued[i].execute();
            }
        }
        if (events != null) {
            for (int i = events.length - 1; i >= 0; i--) {
                events[i].execute();
            }
        }
        // A timed drop counts its time down by frameDelta and fires once when it reaches zero:
        // with time 100 it goes 60, 20, -20 and fires on the third running update. Afterwards time
        // is no longer positive, so it never fires again.
        for (SceneObject node = timedDrops.nextSibling; node != null; node = node.nextSibling) {
            SceneObject obj;
            if ((obj = (SceneObject) node.payload).time > 0) {
                obj.time -= frameDelta;
                if (obj.time <= 0) {
                    // One code chosen at random from the object's onEnterScript is placed in slot
                    // 0 of the shared scratch buffer handed to spawnDrops.
                    SceneObject.scratchBuffer[0] = obj.onEnterScript[MapObject.randomNonNegativeBelow(obj.onEnterScript.length)];
                    spawnDrops(SceneObject.scratchBuffer, obj.x, obj.y, true, obj);
                    obj.timer = 1;
                }
            }
        }
        if (this.player != null) {
            // The trigger test point is the player's horizontal middle.
            int px = this.player.posX + this.player.halfWidth;
            int py = this.player.posY;
            SceneObject next;
            // Walks the minX-sorted waiting triggers. Kind 1 is a zone that fires only when the
            // point lies inside its box; other kinds fire as soon as minX is passed. The first
            // non-zone trigger whose minX is not yet passed ends the scan, because all later ones
            // start further right.
            for (SceneObject node = pendingTriggers.nextSibling; node != null; node = next) {
                SceneObject obj = (SceneObject) node.payload;
                next = node.nextSibling;
                // E.g. with px 500 and minX values 100, 400 and 600: 100 fires, 400 fires only if
                // it is a zone containing the point, and 600 stops the scan unless it is a zone.
                if (obj.minX < px) {
                    if ((obj.flags & 0xf) == 1) {
                        if (px <= obj.maxX && py >= obj.minY && py <= obj.maxY) {
                            pendingTriggers.removeChild(node);
                            obj.execute();
                            // Zones of kind 0 with param -2, and zones of kind 2, move to
                            // activeZones so their event is released when the player leaves.
                            if (obj.kind == 0 && obj.param == -2 || obj.kind == 2) {
                                activeZones.addChild(obj, null);
                            }
                        }
                    } else {
                        pendingTriggers.removeChild(node);
                        obj.execute();
                    }
                } else if ((obj.flags & 0xf) != 1) {
                    break;
                }
            }
            SceneObject following;
            // A zone the point has left is dropped and its event released once; eventId -1
            // afterwards stops a second release.
            for (SceneObject node = activeZones.nextSibling; node != null; node = following) {
                SceneObject obj = (SceneObject) node.payload;
                following = node.nextSibling;
                if (px < obj.minX || px > obj.maxX || py < obj.minY || py > obj.maxY) {
                    activeZones.removeChild(node);
                    if (obj.eventId >= 0) {
                        releaseEvent(obj.eventId);
                    }
                    obj.eventId = -1;
                }
            }
        }
        // Tutorials advance only in active play. Dialog steps grow the box by one pixel per update
        // to 38, turn pages on bit 0x20, and after the last page load the next entry. When
        // advanceDialog reports nothing left they shrink the box back and move on.
        if (tutorialActive && stateCode == 1) {
            switch (tutorialType) {
                case 0:
                    switch (tutorialStep) {
                        case 0:
                            if (dialogHeight == 38 && !dialogDismissing && (GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                pageIndex++;
                                // advanceDialog resets pageIndex to 0 when it loads another entry,
                                // so only an empty pendingDialog starts the dismissal.
                                if (pageIndex == pageCount && advanceDialog()) {
                                    dialogDismissing = true;
                                }
                            }
                            if (dialogDismissing) {
                                if (dialogHeight > 0) {
                                    dialogHeight--;
                                } else {
                                    dialogDismissing = false;
                                    tutorialStep++;
                                    dialogHeight = 0;
                                    tutorialFrame = 0;
                                }
                            } else if (dialogHeight < 38) {
                                dialogHeight++;
                            }
                            // Clearing keyState on every dialog update keeps the player from
                            // acting while the tutorial text is up.
                            GameCanvas.keyState = 0;
                            break;
                        case 1:
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                // boxReady comes from paint and is true once the message box is
                                // fully drawn; paint then plays the close and advances the step.
                                if (boxReady) {
                                    boxClosing = true;
                                }
                            }
                            GameCanvas.keyState = 0;
                            break;
                        case 3:
                        case 9:
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                if (boxReady) {
                                    boxClosing = true;
                                }
                            }
                            GameCanvas.keyState = 0;
                            break;
                        case 4:
                            // Waits until three weapons are equipped and the menu has closed, then
                            // loads the next tutorial dialog.
                            if (weaponCount() >= 3 && !menuVisible) {
                                pendingDialog = SceneObject.getText(269);
                                advanceDialog();
                                dialogHeight = 0;
                                tutorialFrame = 0;
                                tutorialStep++;
                            }
                            break;
                        case 5:
                            if (dialogHeight == 38 && !dialogDismissing && (GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                pageIndex++;
                                if (pageIndex == pageCount && advanceDialog()) {
                                    dialogDismissing = true;
                                }
                            }
                            if (dialogDismissing) {
                                if (dialogHeight > 0) {
                                    dialogHeight--;
                                } else {
                                    dialogDismissing = false;
                                    tutorialStep++;
                                    dialogHeight = 0;
                                    tutorialFrame = 0;
                                }
                            } else if (dialogHeight < 38) {
                                dialogHeight++;
                            }
                            GameCanvas.keyState = 0;
                            break;
                        case 6:
                            // The key bit that counts depends on the switch-weapon binding; paint
                            // shows the hint and moves on about 40 paints after the action.
                            switch (keySwitchWeapon) {
                                case 0:
                                    if ((GameCanvas.keyState & 0x1000) != 0) {
                                        tutorialActionDone = true;
                                    }
                                    break;
                                case 1:
                                    if ((GameCanvas.keyState & 0x4000) != 0) {
                                        tutorialActionDone = true;
                                    }
                                    break;
                                case 2:
                                    if ((GameCanvas.keyState & 0x2000) != 0) {
                                        tutorialActionDone = true;
                                    }
                                    break;
                                case 3:
                                    if ((GameCanvas.keyState & 0x400) != 0) {
                                        tutorialActionDone = true;
                                    }
                                    break;
                                case 4:
                                    if ((GameCanvas.keyState & 0x800) != 0) {
                                        tutorialActionDone = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            // The step completes when the weapon-skill animation finishes, then
                            // waits until tutorialTimer passes 25 (26 updates) before loading the
                            // next dialog.
                            if (this.player.animation.getAnimIndex() == this.player.animation.weaponSkillAnim && this.player.animation.animFinished) {
                                tutorialActionDone = true;
                            }
                            if (tutorialActionDone) {
                                tutorialTimer++;
                                if (tutorialTimer > 25) {
                                    tutorialTimer = 0;
                                    tutorialActionDone = false;
                                    tutorialFrame = 0;
                                    tutorialStep++;
                                    dialogHeight = 0;
                                    // The text follows the advanceDialog header: '$', speaker
                                    // digit 3 and side 'N', so no portrait is shown.
                                    pendingDialog = "$3N\u8fd9\u4e24\u628a\u6b66\u5668\u4f60\u90fd\u5df2\u7ecf\u88c5\u5907\u4e86\uff0c\u90a3\u73b0\u5728\u8bd5\u8bd5\u5b83\u7684\u5a01\u529b\u5427\uff01";
                                    advanceDialog();
                                }
                            }
                            break;
                        case 8:
                            // On the last page of this entry the whole tutorial ends at once and
                            // its waiting event is released.
                            if (dialogHeight == 38 && !dialogDismissing && (GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                pageIndex++;
                                if (pageIndex == pageCount && advanceDialog()) {
                                    dialogHeight = 0;
                                    tutorialActive = false;
                                    tutorialStep = 0;
                                    tutorialFrame = 0;
                                    releaseEvent(tutorialEventId);
                                    tutorialEventId = -1;
                                }
                            }
                            if (dialogDismissing) {
                                if (dialogHeight > 0) {
                                    dialogHeight--;
                                } else {
                                    dialogDismissing = false;
                                    tutorialStep++;
                                    dialogHeight = 0;
                                    tutorialFrame = 0;
                                }
                            } else if (dialogHeight < 38) {
                                dialogHeight++;
                            }
                            GameCanvas.keyState = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (tutorialStep) {
                        // Unlike type 0, this step advances as soon as advanceDialog finds nothing
                        // left, without the shrinking dismissal.
                        case 0:
                            if (dialogHeight == 38 && !dialogDismissing && (GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                pageIndex++;
                                if (pageIndex == pageCount && advanceDialog()) {
                                    tutorialStep++;
                                    tutorialFrame = 0;
                                    dialogHeight = 0;
                                }
                            }
                            if (dialogDismissing) {
                                if (dialogHeight > 0) {
                                    dialogHeight--;
                                } else {
                                    dialogDismissing = false;
                                    tutorialStep++;
                                    dialogHeight = 0;
                                    tutorialFrame = 0;
                                }
                            } else if (dialogHeight < 38) {
                                dialogHeight++;
                            }
                            GameCanvas.keyState = 0;
                            break;
                        case 1:
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                if (boxReady) {
                                    boxClosing = true;
                                }
                            }
                            break;
                        case 3:
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                pageIndex++;
                                if (pageIndex == pageCount && advanceDialog()) {
                                    tutorialStep++;
                                    tutorialFrame = 0;
                                    dialogHeight = 0;
                                }
                            }
                            if (dialogDismissing) {
                                if (dialogHeight > 0) {
                                    dialogHeight--;
                                } else {
                                    dialogDismissing = false;
                                    tutorialStep++;
                                    dialogHeight = 0;
                                    tutorialFrame = 0;
                                }
                            } else if (dialogHeight < 38) {
                                dialogHeight++;
                            }
                            GameCanvas.keyState = 0;
                            break;
                        case 4:
                            // Completes when the treasure-skill animation finishes, then queues
                            // the closing dialog with the same 'N' header.
                            if (this.player.animation.getAnimIndex() == this.player.animation.treasureSkillAnim && this.player.animation.animFinished) {
                                tutorialFrame = 0;
                                tutorialStep++;
                                pendingDialog = "$3N\u597d\u4e86\uff0c\u770b\u6765\u73b2\u73d1\u5854\u7684\u4f7f\u7528\u65b9\u6cd5\u4f60\u4e5f\u5b66\u4f1a\u4e86\uff0c\u6211\u518d\u53ec\u5524\u70b9\u5c0f\u5175\uff0c\u4f60\u5728\u5b9e\u6218\u4e2d\u4e86\u89e3\u4e00\u4e0b\u73b2\u73d1\u5854\u7684\u5a01\u529b\u5427\u3002";
                                advanceDialog();
                                dialogHeight = 0;
                            }
                            break;
                        case 5:
                            if (dialogHeight == 38 && !dialogDismissing && (GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                pageIndex++;
                                // The step is raised and then set back to 0 along with
                                // tutorialActive, so the next tutorial starts from step 0.
                                if (pageIndex == pageCount && advanceDialog()) {
                                    tutorialStep++;
                                    tutorialFrame = 0;
                                    dialogHeight = 0;
                                    tutorialActive = false;
                                    tutorialStep = 0;
                                    releaseEvent(tutorialEventId);
                                    tutorialEventId = -1;
                                    dialogHeight = 0;
                                }
                            }
                            if (dialogDismissing) {
                                if (dialogHeight > 0) {
                                    dialogHeight--;
                                } else {
                                    dialogDismissing = false;
                                    tutorialStep++;
                                    dialogHeight = 0;
                                    tutorialFrame = 0;
                                }
                            } else if (dialogHeight < 38) {
                                dialogHeight++;
                            }
                            GameCanvas.keyState = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (tutorialStep) {
                        case 0:
                        case 2:
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                // Confirming the box moves the soul of the first three weapons
                                // into killScore and zeroes it, so weaponList must hold at least
                                // three entries here.
                                if (boxReady) {
                                    for (int k = 0; k < 3; k++) {
                                        Building weapon = (Building) BattleUnit.weaponList.elementAt(k);
                                        MapObject.killScore += weapon.soul;
                                        weapon.soul = 0;
                                    }
                                    boxClosing = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Once the message box is fully open (messageReady from paint), any key starts its close;
        // when paint reports it closed, the message ends and its event is released.
        if (messageActive && stateCode == 1) {
            if (GameCanvas.keyState != 0 && this.messageReady) {
                GameCanvas.keyState = 0;
                messageWaiting = false;
            }
            if (messageClosed) {
                messageActive = false;
                releaseEvent(messageEventId);
                messageEventId = -1;
            }
        }
        if (finishOnAnimEnd && this.player.animation.animFinished) {
            winLevel();
        }
        // While a choice is shown, bit 4 moves down to at most 2, bit 2 up to at least 0, bit 0x20
        // confirms and bit 0x80 cancels. Each returns at once, so the rest of update skips that
        // frame.
        if (choiceActive && messageWaiting) {
            if ((GameCanvas.keyState & 4) != 0) {
                if (++choiceIndex > 2) {
                    choiceIndex = 2;
                }
                GameCanvas.keyState = 0;
                return;
            }
            if ((GameCanvas.keyState & 2) != 0) {
                if (--choiceIndex < 0) {
                    choiceIndex = 0;
                }
                GameCanvas.keyState = 0;
                return;
            }
            if ((GameCanvas.keyState & 0x20) != 0) {
                switch (choiceIndex) {
                    // Only index 2 acts: it runs a fixed trigger chosen by the level, so those
                    // trigger indices must exist in the level data.
                    case 2:
                        switch (cursorState) {
                            case 10:
                                triggers[23].execute();
                                messageWaiting = false;
                                break;
                            case 11:
                                triggers[23].execute();
                                messageWaiting = false;
                                break;
                            case 18:
                                triggers[24].execute();
                                messageWaiting = false;
                                break;
                            case 24:
                                triggers[20].execute();
                                messageWaiting = false;
                                break;
                            case 27:
                                triggers[20].execute();
                                messageWaiting = false;
                                break;
                            case 31:
                                triggers[9].execute();
                                messageWaiting = false;
                                break;
                            default:
                                break;
                        }
                        choiceIndex = 0;
                        break;
                    default:
                        break;
                }
                GameCanvas.keyState = 0;
                return;
            }
            if ((GameCanvas.keyState & 0x80) != 0) {
                choiceActive = false;
                inputLocked = false;
                messageWaiting = false;
                GameCanvas.keyState = 0;
                return;
            }
        }
        // The HUD slides one step per update between 0 and 25.
        if (hudVisible && GameCanvas.hudSlide < 25) {
            GameCanvas.hudSlide++;
        }
        if (!hudVisible && GameCanvas.hudSlide > 0) {
            GameCanvas.hudSlide--;
        }
        if (stateCode == 1) {
            // On the first update of play, a player already flagged finished is stopped and input
            // locked; with no player, or below level 9, input is just locked.
            if (awaitingStart) {
                if (this.player != null && this.player.finished) {
                    inputLocked = true;
                    awaitingStart = false;
                    this.player.running = false;
                    MapObject unit = this.player;
                    this.player.dy = 0;
                    unit.dx = 0;
                    this.player.lastBlowTime = 0L;
                } else if (this.player == null || cursorState < 9) {
                    inputLocked = true;
                    awaitingStart = false;
                }
            } else {
                // Opening a dialog: the box grows 2 pixels and the portrait slides 4 pixels per
                // update, and bit 0x2000 snaps it open. At full height the text shows, bit 0x20
                // turns pages and bit 0x2000 skips the rest of the conversation.
                if (inputLocked && GameCanvas.hudSlide == 0 && dialogActive) {
                    if (dialogHeight >= 38) {
                        dialogTextHidden = false;
                        if (speakerOnLeft) {
                            portraitX = 0;
                        } else if (portrait != null) {
                            portraitX = GameCanvas.width - portrait.frameWidth;
                        }
                        boolean done = false;
                        if ((GameCanvas.keyState & 0x2000) != 0) {
                            done = true;
                            GameCanvas.keyState = 0;
                            pageCount = 0;
                        }
                        if ((GameCanvas.keyState & 0x20) != 0) {
                            GameCanvas.keyState = 0;
                            pageIndex++;
                            if (pageIndex == pageCount) {
                                done = advanceDialog();
                            }
                        }
                        if (done) {
                            pageCount = 0;
                            // The opening branch takes the first 2 pixels off and sets
                            // dialogClosing, and the closing branch below runs in the same update,
                            // so the box drops 4 pixels on that frame.
                            dialogHeight -= 2;
                            dialogClosing = true;
                        }
                    } else if (!dialogClosing) {
                        if ((GameCanvas.keyState & 0x2000) != 0) {
                            GameCanvas.keyState = 0;
                            dialogHeight = 38;
                            if (speakerOnLeft) {
                                portraitX = 0;
                            } else if (portrait != null) {
                                portraitX = -portrait.frameWidth;
                            }
                        } else {
                            dialogHeight += 2;
                            if (speakerOnLeft) {
                                portraitX += 4;
                            } else {
                                portraitX -= 4;
                            }
                        }
                    }
                }
                // Closing runs once input is unlocked or dialogClosing is set: the box shrinks 2
                // pixels per update, bit 0x2000 collapses it, and at height 0 the dialog ends and
                // its event is released.
                if ((!inputLocked || dialogClosing) && dialogActive) {
                    if (dialogHeight <= 0) {
                        dialogClosing = false;
                        dialogActive = false;
                        releaseEvent(dialogEventId);
                        dialogEventId = -1;
                    } else if ((GameCanvas.keyState & 0x2000) != 0) {
                        GameCanvas.keyState = 0;
                        dialogHeight = 0;
                        if (speakerOnLeft) {
                            if (portrait != null) {
                                portraitX = -portrait.frameWidth;
                            }
                        } else {
                            portraitX = GameCanvas.width;
                        }
                    } else {
                        dialogHeight -= 2;
                        if (speakerOnLeft) {
                            portraitX -= 4;
                        } else {
                            portraitX += 4;
                        }
                    }
                    dialogTextHidden = true;
                }
            }
        }
        // playTime and the countdown advance only in active, unlocked play; the countdown stops at
        // 0.
        if (!inputLocked && !awaitingStart && stateCode == 1) {
            playTime += 40L;
            if (countdown != -1L) {
                countdown -= 40L;
                if (countdown <= 0L) {
                    countdown = 0L;
                }
            }
        }
        // The hint arrow toggles at most once every 150 frameTime units.
        if (hintBlinkTime > 0 && frameTime - lastBlinkTime > 150L) {
            lastBlinkTime = frameTime;
            arrowVisible = !arrowVisible;
        }
        // The sky strip moves 2 pixels per update, since frameTime grows by 40 and the threshold
        // is 25. It wraps by one frame width, so skyScrollX stays in (-frameWidth, 0].
        switch (bgMode) {
            case 0:
            case 1:
                if (Sprite.statusIcon != null && frameTime - lastSkyTime > 25L) {
                    lastSkyTime = frameTime;
                    skyScrollX -= 2;
                    if (skyScrollX < -Sprite.statusIcon.frameWidth) {
                        skyScrollX += Sprite.statusIcon.frameWidth;
                    }
                }
                break;
            case 4:
                if (Sprite.headSprite2 != null && frameTime - lastSkyTime > 25L) {
                    lastSkyTime = frameTime;
                    skyScrollX -= 2;
                    if (skyScrollX < -Sprite.headSprite2.frameWidth) {
                        skyScrollX += Sprite.headSprite2.frameWidth;
                    }
                }
                break;
            default:
                break;
        }
        // Every list is ticked before removals are applied, so an object destroyed during a tick
        // is still walked safely this frame.
        tickSprites(allyUnits);
        tickSprites(enemyUnits);
        tickSprites(effects);
        tickSprites(backLayer);
        tickSprites(chainList);
        tickSprites(midLayer);
        tickSprites(overlayA);
        tickSprites(overlayB);
        tickSprites(farLayer);
        // Both unit lists are read as BattleUnit, so only BattleUnits may be added to them.
        flagSprites(allyUnits);
        flagSprites(enemyUnits);
        for (SceneObject node = removalList.nextSibling; node != null; node = node.nextSibling) {
            ((MapObject) node.payload).destroy();
        }
        removalList.clearChildren();
        // The camera moves after all ticks, so it follows positions from this frame.
        updateCamera();
        if (musicPending) {
            // Track is 1 + bgMode except that modes 3 and 5 keep their own number: mode 0 plays 1,
            // mode 2 plays 3, mode 4 plays 5.
            int track = 1 + bgMode;
            if (bgMode == 3) {
                track = 3;
            } else if (bgMode == 5) {
                track = 5;
            }
            Sprite.playMusic(track);
            switch (bgMode) {
                case 6:
                    for (int k = 0; k < 40; k++) {
                        MapObject.spawnWeatherDrop(this, 1);
                    }
                    break;
                default:
                    break;
            }
            musicPending = false;
        }
    }

    /**
     * Formats milliseconds as h:mm:ss when there are hours and m:ss otherwise; e.g. 3725000 gives
     * "1:02:05" and 65000 gives "1:05".
     */
    public static String formatTime(long ms) {
        long secs;
        long mins;
        // seconds, minutes and hours are chained from one division each; the remainders are taken
        // by subtraction below.
        long hours = (mins = (secs = ms / 1000L) / 60L) / 60L;
        long remMins = mins - hours * 60L;
        long remSecs = secs - mins * 60L;
        String result = "";
        if (hours > 0L) {
            result = result + "" + hours + ":";
            if (remMins < 10L) {
                result = result + "0";
            }
        }
        String formatted = result + "" + remMins + ":";
        if (remSecs < 10L) {
            formatted = formatted + "0";
        }
        return formatted + remSecs;
    }

    private static void tickSprites(SceneObject list) {
        for (SceneObject node = list.nextSibling; node != null; node = node.nextSibling) {
            ((MapObject) node.payload).tick();
        }
    }

    /**
     * The node is advanced before the unit is touched, the same order used for removal-safe walks
     * elsewhere.
     */
    private static void flagSprites(SceneObject list) {
        SceneObject node = list.nextSibling;
        while (node != null) {
            BattleUnit unit = (BattleUnit) node.payload;
            node = node.nextSibling;
            unit.lastFired = true;
        }
    }

    /**
     * Takes the next "$" separated entry from the pending dialog and lays it out.
     * Returns true once nothing is left to show.
     */
    public final boolean advanceDialog() {
        // Each entry is '$', a speaker digit, a side char ('L', 'N' or other for right), then text
        // up to the next '$'. E.g. "$1Lhi#2$2Rbye" yields speaker 1 on the left, text "hi", icon
        // 2, and leaves "$2Rbye" for the next call.
        if (this.pendingDialog != null && this.pendingDialog.length() != 0) {
            String text;
            int end = (text = this.pendingDialog).length();
            int next;
            if ((next = text.indexOf("$", 1)) != -1) {
                end = next;
            }
            char speakerChar = text.charAt(1);
            // The speaker must be a single digit; any other char makes parseInt throw.
            speakerId = (byte) Integer.parseInt(new Character(speakerChar).toString());
            speakerName = SceneObject.getText(300 + speakerId);
            char sideChar = text.charAt(2);
            speakerOnLeft = sideChar == 'L';
            if (sideChar == 'N') {
                portrait = null;
            } else if (speakerOnLeft) {
                // Speaker 3's sprite set stores its two facings in the other order, so frames 0
                // and 1 are swapped for it.
                Sprite.loadSpriteIndex(78 + speakerId);
                if (speakerId != 3) {
                    portrait = Sprite.sprites[78 + speakerId][0];
                } else {
                    portrait = Sprite.sprites[78 + speakerId][1];
                }
                // A left portrait starts just off the left edge and a right one at the screen
                // width, so update can slide it in.
                portraitX = -portrait.frameWidth;
            } else {
                Sprite.loadSpriteIndex(78 + speakerId);
                if (speakerId != 3) {
                    portrait = Sprite.sprites[78 + speakerId][1];
                } else {
                    portrait = Sprite.sprites[78 + speakerId][0];
                }
                portraitX = GameCanvas.width;
            }
            String line;
            int mark;
            // 35 is '#'; the digit after it picks the dialog icon, and the marker is cut from the
            // text.
            if ((mark = (line = text.substring(3, end)).indexOf(35)) != -1) {
                char iconChar = line.charAt(mark + 1);
                dialogIcon = (byte) Integer.parseInt(new Character(iconChar).toString());
                line = line.substring(0, mark);
            } else {
                dialogIcon = -1;
            }
            if (portrait != null) {
                line = speakerName + "\uff1a" + line;
            }
            this.pendingDialog = this.pendingDialog.substring(end, this.pendingDialog.length());
            // %U is replaced by the player name and %B by text 176 before wrapping to 36 pixels
            // less than the view.
            dialogLines = SceneObject.wrapText(SceneObject.replace(SceneObject.replace(line, "%U", playerName(false)), "%B",
                    SceneObject.getText(176)), viewWidth - 36, font);
            // A 30-pixel text area; a 14-pixel font fits 2 lines per page, so 5 lines make 3
            // pages. The font must be no taller than 30 pixels.
            linesPerPage = 30 / font.getHeight();
            pageCount = dialogLines.length / linesPerPage;
            if (dialogLines.length % linesPerPage != 0) {
                pageCount++;
            }
            pageIndex = 0;
            return false;
        }
        // An empty or null pendingDialog clears the page state and reports the conversation
        // finished.
        pageCount = 0;
        pageIndex = 0;
        dialogLines = null;
        return true;
    }

    /**
     * Draws up to six optional parallax strips, each tiled across the view. Their x is scrollX
     * divided by a per-strip factor and wrapped by the frame width, so a larger divisor scrolls
     * slower. Their y depends on bgMode, dialogHeight, hudSlide and scrollY.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(-256);
        if (Sprite.shadowSprite != null) {
            int y = -GameCanvas.hudSlide;
            switch (bgMode) {
                case 0:
                    if (cursorState != 17) {
                        y += viewHeight - Sprite.shadowSprite.frameHeight - dialogHeight + MapObject.offsetTable[bgMode] - 10 - scrollY;
                        break;
                    }
                    y += viewHeight - Sprite.shadowSprite.frameHeight - dialogHeight - scrollY;
                    break;
                case 1:
                    y += -dialogHeight + scrollY / 2 % Sprite.shadowSprite.frameHeight;
                    break;
                case 2:
                    y += -dialogHeight + Sprite.shadowSprite.frameHeight + (scrollY >> 3) % Sprite.shadowSprite.frameHeight;
                    break;
                case 3:
                    y += -dialogHeight + Sprite.shadowSprite.frameHeight + 10 + (scrollY >> 5) % Sprite.shadowSprite.frameHeight;
                    break;
                case 4:
                    y -= dialogHeight;
                    break;
                case 7:
                    y += -scrollY + GameCanvas.height - Sprite.shadowSprite.frameHeight - dialogHeight - 80;
                    break;
                default:
                    break;
            }
            int x;
            if (bgMode != 7) {
                // scrollX is never positive, so the remainder lies in (-frameWidth, 0]; with frame
                // width 100, scrollX -350 gives -50 and the first tile starts half off screen.
                x = scrollX / 7 % Sprite.shadowSprite.frameWidth;
            } else {
                x = scrollX % Sprite.shadowSprite.frameWidth;
            }
            if (shaking) {
                y += shakeY;
                x += shakeX;
            }
            // Mode 4 draws this strip once, without tiling.
            if (bgMode == 4) {
                Sprite.shadowSprite.drawAt(graphics, 0, y);
            } else {
                for (; x < viewWidth; x += Sprite.shadowSprite.frameWidth) {
                    Sprite.shadowSprite.drawAt(graphics, x, y);
                }
            }
        }
        if (Sprite.footSprite != null) {
            int y = -GameCanvas.hudSlide;
            switch (bgMode) {
                case 0:
                    y += viewHeight - 3 * Sprite.footSprite.frameHeight + 10 - dialogHeight - scrollY;
                    break;
                case 1:
                    y += viewHeight - Sprite.footSprite.frameHeight - dialogHeight - 60 + scrollY / 4 % Sprite.footSprite.frameHeight;
                    break;
                case 2:
                    y += Sprite.shadowSprite.frameHeight + 40 - dialogHeight + (scrollY >> 4) % Sprite.footSprite.frameHeight;
                    break;
                case 3:
                    y += Sprite.shadowSprite.frameHeight + 50 - dialogHeight + (scrollY >> 6) % Sprite.footSprite.frameHeight;
                    break;
                case 4:
                    y -= dialogHeight;
                    break;
                case 5:
                    y += -dialogHeight - scrollY / 2 % Sprite.footSprite.frameHeight;
                    break;
                default:
                    break;
            }
            int x;
            if (bgMode == 4) {
                // In mode 4 the strip alternates with sprite 92 frame 1, so its repeat period is
                // two frame widths.
                x = scrollX / 2 % (2 * Sprite.footSprite.frameWidth);
            } else if (bgMode == 0) {
                x = scrollX / 2 % Sprite.footSprite.frameWidth;
            } else {
                x = scrollX / 6 % Sprite.footSprite.frameWidth;
            }
            if (shaking) {
                y += shakeY;
                x += shakeX;
            }
            while (x < viewWidth) {
                Sprite.footSprite.drawAt(graphics, x, y);
                x += Sprite.footSprite.frameWidth;
                if (bgMode == 4) {
                    Sprite.sprites[92][1].drawAt(graphics, x, y);
                    x += Sprite.footSprite.frameWidth;
                }
            }
        }
        if (Sprite.headSprite2 != null) {
            int y = -GameCanvas.hudSlide;
            switch (bgMode) {
                case 0:
                    y = viewHeight - Sprite.headSprite2.frameHeight - dialogHeight + MapObject.offsetTable[bgMode] - 10 - scrollY;
                    break;
                case 1:
                    y += viewHeight - Sprite.headSprite2.frameHeight - dialogHeight - 40 - scrollY / 2 % Sprite.headSprite2.frameHeight;
                    break;
                case 2:
                    y += viewHeight - Sprite.headSprite2.frameHeight - dialogHeight - (scrollY >> 4) % Sprite.headSprite2.frameHeight;
                    break;
                case 3:
                    y += viewHeight - Sprite.headSprite2.frameHeight - dialogHeight - 5;
                    break;
                case 4:
                    y += (viewHeight >> 1) - 40 - dialogHeight + scrollY / 3 % Sprite.headSprite2.frameHeight;
                    break;
                default:
                    break;
            }
            int x = scrollX / 5 % Sprite.headSprite2.frameWidth;
            if (shaking) {
                y += shakeY;
                x += shakeX;
            }
            if (bgMode != 4) {
                for (; x < viewWidth; x += Sprite.headSprite2.frameWidth) {
                    Sprite.headSprite2.drawAt(graphics, x, y);
                }
            } else if (Sprite.headSprite2 != null) {
                int stepW = Sprite.headSprite2.frameWidth;
                int limit = GameCanvas.width;
                for (int cx = this.skyScrollX; cx <= limit; cx += stepW) {
                    Sprite.headSprite2.drawAt(graphics, cx, -dialogHeight);
                }
            }
        }
        if (Sprite.bodySprite != null) {
            int y = -GameCanvas.hudSlide;
            switch (bgMode) {
                case 0:
                    y = viewHeight - Sprite.bodySprite.frameHeight - dialogHeight + MapObject.offsetTable[bgMode] + 10 - scrollY;
                    break;
                case 1:
                    y += viewHeight - Sprite.bodySprite.frameHeight - dialogHeight - 20 - (scrollY >> 1) % Sprite.bodySprite.frameHeight;
                    break;
                case 2:
                    y += viewHeight - Sprite.bodySprite.frameHeight - dialogHeight - 5 - (scrollY >> 5) % Sprite.bodySprite.frameHeight;
                    break;
                case 3:
                    y += viewHeight - Sprite.bodySprite.frameHeight - dialogHeight - 5 - (scrollY >> 6) % (Sprite.bodySprite.frameHeight + 20);
                    break;
                case 4:
                    y = -dialogHeight + scrollY / 3 % Sprite.bodySprite.frameHeight;
                    break;
                default:
                    break;
            }
            int x = scrollX / 4 % Sprite.bodySprite.frameWidth;
            // The strip drops 5 pixels once the dialog box is taller than 4 pixels.
            if (dialogHeight > 4) {
                y += 5;
            }
            if (shaking) {
                y += shakeY;
                x += shakeX;
            }
            for (; x < viewWidth; x += Sprite.bodySprite.frameWidth) {
                Sprite.bodySprite.drawAt(graphics, x, y);
            }
        }
        if (Sprite.handSprite2 != null) {
            int y = -GameCanvas.hudSlide;
            switch (bgMode) {
                case 2:
                    y += viewHeight - Sprite.handSprite2.frameHeight - dialogHeight - (scrollY >> 3) % Sprite.handSprite2.frameHeight;
                    break;
                case 3:
                    y += viewHeight - Sprite.handSprite2.frameHeight - dialogHeight - (scrollY >> 5) % (Sprite.handSprite2.frameHeight + 20);
                    break;
                default:
                    break;
            }
            int x = scrollX / 3 % Sprite.handSprite2.frameWidth;
            if (shaking) {
                y += shakeY;
                x += shakeX;
            }
            for (; x < viewWidth; x += Sprite.handSprite2.frameWidth) {
                Sprite.handSprite2.drawAt(graphics, x, y);
            }
        }
        if (Sprite.wingSprite != null) {
            int y = -GameCanvas.hudSlide;
            switch (bgMode) {
                case 2:
                    y += viewHeight - Sprite.wingSprite.frameHeight - dialogHeight - scrollY - 70;
                    break;
                case 3:
                    y += viewHeight - Sprite.wingSprite.frameHeight - dialogHeight - scrollY;
                    break;
                default:
                    break;
            }
            int x = scrollX / 2 % Sprite.wingSprite.frameWidth;
            if (shaking) {
                y += shakeY;
                x += shakeX;
            }
            for (; x < viewWidth; x += Sprite.wingSprite.frameWidth) {
                Sprite.wingSprite.drawAt(graphics, x, y);
            }
        }
    }

    /**
     * Draws the dialog box at its current height with four-line borders at top and bottom, corner
     * sprites from row 96 and the current page of text. The bottom lines stay 38 pixels below the
     * top edge, so while the box slides they fall below the screen.
     */
    private void drawDialogBox(Graphics graphics) {
        graphics.setColor(4725528);
        graphics.fillRect(0, viewHeight - dialogHeight + 4, viewWidth, dialogHeight);
        Sprite corner = Sprite.sprites[96][0];
        graphics.setColor(0);
        graphics.drawLine(12, viewHeight - dialogHeight, GameCanvas.width - 12, viewHeight - dialogHeight);
        graphics.setColor(16751879);
        graphics.drawLine(12, viewHeight - dialogHeight + 1, GameCanvas.width - 12, viewHeight - dialogHeight + 1);
        graphics.setColor(16478464);
        graphics.drawLine(12, viewHeight - dialogHeight + 2, GameCanvas.width - 12, viewHeight - dialogHeight + 2);
        graphics.setColor(16753930);
        graphics.drawLine(12, viewHeight - dialogHeight + 3, GameCanvas.width - 12, viewHeight - dialogHeight + 3);
        graphics.setColor(0);
        graphics.drawLine(12, viewHeight - dialogHeight + 38 - 1, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 1);
        graphics.setColor(16751879);
        graphics.drawLine(12, viewHeight - dialogHeight + 38 - 2, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 2);
        graphics.setColor(16478464);
        graphics.drawLine(12, viewHeight - dialogHeight + 38 - 3, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 3);
        graphics.setColor(16753930);
        graphics.drawLine(12, viewHeight - dialogHeight + 38 - 4, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 4);
        Sprite.sprites[96][0].drawAt(graphics, 0, viewHeight - dialogHeight);
        Sprite.sprites[96][2].drawAt(graphics, 0, viewHeight - dialogHeight + 38 - corner.frameHeight);
        Sprite.sprites[96][1].drawAt(graphics, viewWidth - corner.frameWidth, viewHeight - dialogHeight);
        Sprite.sprites[96][3].drawAt(graphics, viewWidth - corner.frameWidth, viewHeight - dialogHeight + 38 - corner.frameHeight);
        if (pageCount > 0) {
            graphics.setColor(-1);
            graphics.setFont(font);
            int lineH = font.getHeight();
            int first;
            int last;
            if ((last = (first = linesPerPage * pageIndex) + linesPerPage) > dialogLines.length) {
                last = dialogLines.length;
            }
            int ty = viewHeight - dialogHeight + lineH / 2 + 1;
            for (; first < last; first++) {
                graphics.drawString(dialogLines[first], 18, ty - 1, 20);
                ty += lineH;
            }
        }
    }

    /**
     * Advances the weapon-slot animation one pose per call: steps 0-1, 2-3 and 4-5 each hold a
     * pose, and the seventh call resets all offsets and returns true.
     */
    private boolean stepSlotAnimation() {
        if (slotAnimStep < 2) {
            slot3Y = 15;
            slot3X = 10;
            slot2X = -40;
            slot2Y = 5;
            slot1X = -24;
            slot1Y = -17;
        } else if (slotAnimStep < 4) {
            slot1X = 0;
            slot1Y = -30;
            slot2X = -46;
            slot2Y = 16;
            slot3X = 20;
            slot3Y = 35;
        } else {
            if (slotAnimStep >= 6) {
                slotAnimStep = 0;
                slot1X = 0;
                slot1Y = 0;
                slot2X = 0;
                slot2Y = 0;
                slot3X = 0;
                slot3Y = 0;
                return true;
            }
            slot1X = 0;
            slot1Y = -34;
            slot2X = -67;
            slot2Y = 6;
            slot3X = 5;
            slot3Y = 41;
        }
        slotAnimStep++;
        return false;
    }

    /**
     * Draws the current weapon large and the other equipped weapons in small slots. weaponCode 8..10
     * selects weapon type 0..2.
     */
    private void drawWeaponSlots(Graphics graphics, int x, int y) {
        Sprite icon = null;
        Sprite bigFrame = Sprite.sprites[140][0];
        Sprite smallFrame = Sprite.sprites[141][0];
        // weaponCode 8..10 maps to types 0..2. With three weapons the first small slot shows the
        // next type cyclically (0 to 1, 1 to 2, 2 to 0); with two it shows the first equipped
        // weapon of another type. current must end in 0..2, or no icon is chosen.
        int current = MapObject.weaponCode - 8;
        if (weaponCount() == 3) {
            switch (current) {
                case 0:
                    current = 1;
                    break;
                case 1:
                    current = 2;
                    break;
                case 2:
                    current = 0;
                    break;
                default:
                    break;
            }
        } else if (weaponCount() == 2) {
            for (int k = 0; k < BattleUnit.weaponList.size(); k++) {
                Building weapon = (Building) BattleUnit.weaponList.elementAt(k);
                Collector item = weapon;
                if (weapon.equipped && current != item.type) {
                    current = item.type;
                    break;
                }
            }
        }
        int firstType = current;
        switch (current) {
            case 0:
                icon = Sprite.sprites[64][0];
                break;
            case 1:
                icon = Sprite.sprites[64][1];
                break;
            case 2:
                icon = Sprite.sprites[64][2];
                break;
            default:
                break;
        }
        // Small slots start two frame widths left of the right edge; the large frame is centred
        // over the space right of slotX.
        int slotX = screenWidth2 - (smallFrame.frameWidth << 1);
        int slotY = 0 + bigFrame.frameHeight;
        smallFrame.drawAt(graphics, slotX + slot1X, slotY + y + slot1Y - slotOffsetY);
        int iconX = slotX + (smallFrame.frameWidth - icon.frameWidth) / 2;
        int iconY = slotY + (smallFrame.frameHeight - icon.frameHeight) / 2;
        // Icons are hidden while the animation runs and when only one weapon is held.
        if (weaponCount() != 1 && !slotAnimating) {
            icon.drawAt(graphics, iconX + slot1X, iconY + y + slot1Y - slotOffsetY + 1);
        }
        // The second slot shows the equipped type that is neither current nor in the first slot,
        // and type 0 when none is found; it is drawn only with three weapons.
        byte secondType = 0;
        if (weaponCount() == 3) {
            for (int k = 0; k < BattleUnit.weaponList.size(); k++) {
                Building weapon = (Building) BattleUnit.weaponList.elementAt(k);
                Collector item = weapon;
                if (weapon.equipped && firstType != item.type && MapObject.weaponCode - 8 != item.type) {
                    secondType = item.type;
                    break;
                }
            }
        }
        switch (secondType) {
            case 0:
                icon = Sprite.sprites[64][0];
                break;
            case 1:
                icon = Sprite.sprites[64][1];
                break;
            case 2:
                icon = Sprite.sprites[64][2];
                break;
            default:
                break;
        }
        int slotX2 = slotX + smallFrame.frameWidth;
        int slotY2 = slotY;
        smallFrame.drawAt(graphics, slotX2 + slot2X, slotY2 + y + slot2Y - slotOffsetY);
        int iconX2 = slotX2 + (smallFrame.frameWidth - icon.frameWidth) / 2;
        int iconY2 = slotY2 + (smallFrame.frameHeight - icon.frameHeight) / 2;
        if (weaponCount() != 1 && weaponCount() != 2 && !slotAnimating) {
            icon.drawAt(graphics, iconX2 + slot2X, iconY2 + y + slot2Y - slotOffsetY + 1);
        }
        // Sprite row 63 is indexed by weaponCode - 8, so weaponCode must be 8..10.
        Sprite weaponIcon = Sprite.sprites[63][MapObject.weaponCode - 8];
        int bigY = slotY - bigFrame.frameHeight;
        int bigX = slotX + (screenWidth2 - slotX - bigFrame.frameWidth) / 2;
        bigFrame.drawAt(graphics, bigX + slot3X, bigY + y + slot3Y);
        if (!slotAnimating) {
            weaponIcon.drawAt(graphics, bigX + (bigFrame.frameWidth - weaponIcon.frameWidth) / 2 + slot3X,
                    bigY + (bigFrame.frameHeight - weaponIcon.frameHeight) / 2 + y + slot3Y);
        }
    }

    /**
     * Draws one frame: the transition, pause and loading screens return early. Otherwise it draws
     * background strips, layer and tile grids, sprite lists back to front, decorations, boss bar,
     * HUD, dialog, tutorial steps, message boxes and the overlay for the current stateCode.
     */
    public final void paint(Graphics graphics) {
        if (transitionPending) {
            super.paint(graphics);
            return;
        }
        graphics.setFont(font);
        if (paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (blinkOn) {
                graphics.setColor(-1);
                graphics.drawString("\u6e38\u620f\u6682\u505c", GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
            }
            return;
        }
        // The progress bar is revealed by clipping its height: a 60-pixel bar over 20 frames shows
        // 15 pixels at tick 5.
        if (animTick < fadeFrameCount && Sprite.soundEnabled) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.drawImage(logoImage, screenWidth2 / 2, (GameCanvas.height - logoImage.getHeight()) / 2, 17);
            graphics.setClip(0, (GameCanvas.height - progressBarImage.getHeight()) / 2, GameCanvas.width,
                    progressBarImage.getHeight() / fadeFrameCount * animTick);
            graphics.drawImage(progressBarImage, screenWidth2 / 2, (GameCanvas.height - progressBarImage.getHeight()) / 2, 17);
            // The hint is chosen once and kept in hintLines until the transition clears it.
            if (hintLines == null) {
                String hint = SceneObject.getText(299);
                switch (MapObject.randomNonNegativeBelow(9)) {
                    case 0:
                        hint = hint + SceneObject.getText(277);
                        break;
                    case 1:
                        hint = hint + SceneObject.getText(278);
                        break;
                    case 2:
                        hint = hint + SceneObject.getText(279);
                        break;
                    case 3:
                        hint = hint + SceneObject.getText(280);
                        break;
                    case 4:
                        hint = hint + SceneObject.getText(281);
                        break;
                    case 5:
                        hint = hint + SceneObject.getText(282);
                        break;
                    case 6:
                        hint = hint + SceneObject.getText(283);
                        break;
                    case 7:
                        hint = hint + SceneObject.getText(284);
                        break;
                    case 8:
                        hint = hint + SceneObject.getText(285);
                        break;
                    default:
                        break;
                }
                hintLines = TextWrapper.wrapText(hint, screenWidth2 - 20, hintFont, '\n');
            }
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(-1);
            graphics.setFont(hintFont);
            if (hintLines != null) {
                for (int i = 0; i < hintLines.length; i++) {
                    // Hint lines are bottom-aligned 30 pixels above the screen bottom.
                    graphics.drawString(hintLines[i], screenWidth2 / 2,
                            screenHeight2 - 30 - (hintLines.length - 1) * hintFont.getHeight() + i * hintFont.getHeight(), 17);
                }
            }
            // animTick advances only here, so the loading bar fills at the paint rate while update
            // waits on it.
            if (animTick < fadeFrameCount) {
                animTick++;
            }
            return;
        }
        // The intro reveal widens the clip 3 pixels per paint. At 10 pixels short of the view
        // width the next line starts, and when the last line is fully shown introState becomes -1
        // and update starts running the level.
        if (super.introState == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            if (lineIndex < introLines.length - 1) {
                if (clipWidth < viewWidth - 10) {
                    clipWidth += 3;
                } else {
                    lineIndex++;
                    clipHeight += font.getHeight() + 2;
                    if (lineIndex < introLines.length) {
                        clipWidth = 10;
                    }
                }
            } else if (clipWidth < viewWidth - 10) {
                clipWidth += 3;
            } else {
                super.introState = -1;
            }
            graphics.setColor(-1);
            // Lines before lineIndex are drawn unclipped; only the line being revealed uses the
            // clip.
            for (int i = 0; i < lineIndex; i++) {
                graphics.drawString(introLines[i], viewWidth >> 1, textBaseY + i * (font.getHeight() + 2), 17);
            }
            graphics.setClip(clipX, textBaseY, clipWidth, clipHeight);
            graphics.drawString(introLines[lineIndex], viewWidth >> 1, textBaseY + lineIndex * (font.getHeight() + 2), 17);
            return;
        }
        // Nothing of the world is drawn until the camera has had a focus.
        if (!cameraReady) {
            return;
        }
        graphics.setColor(Sprite.colorKey);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        // Leftmost visible tile column and lowest visible row; with scrollX -100 this is column 6
        // and offsetX -4.
        short startCol = (short) (-scrollX / 16);
        short startRow = (short) (-scrollY / 16);
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        short endRow;
        if ((endRow = (short) (startRow + viewHeight / 16)) >= rows) {
            endRow = (short) (rows - 1);
        }
        int offsetX;
        // After clamping, scrollX is never positive, so it is 0 whenever the first branch is not
        // taken.
        if (scrollX < 0) {
            offsetX = scrollX % 16;
        } else {
            offsetX = scrollX;
        }
        int offsetY;
        if (scrollY < 0) {
            offsetY = scrollY % 16;
        } else {
            offsetY = scrollY;
        }
        // Rows are drawn from the bottom of the view upward, raised by the dialog height and HUD
        // slide, since row 0 is the bottom row.
        int rowY = viewHeight - offsetY - dialogHeight - 16 - GameCanvas.hudSlide;
        if (shaking) {
            rowY += shakeY;
            offsetX += shakeX;
        }
        graphics.setColor(-256);
        drawBackground(graphics);
        if (layerSprites != null) {
            for (short row = startRow; row <= endRow; row++) {
                int px = offsetX;
                short col = startCol;
                while (px < viewWidth) {
                    int tile;
                    // Layer values outside the layer sprite table are skipped.
                    if ((tile = layerGrid[col][row]) >= 0 && tile < layerSprites.length) {
                        layerSprites[tile].drawAt(graphics, px, rowY);
                    }
                    px += 16;
                    col++;
                }
                rowY -= 16;
            }
        }
        int offsetY2;
        if (scrollY < 0) {
            offsetY2 = scrollY % 16;
        } else {
            offsetY2 = scrollY;
        }
        int tileRowY = viewHeight - offsetY2 - dialogHeight - 16 - GameCanvas.hudSlide;
        if (shaking) {
            tileRowY += shakeY;
            offsetX += shakeX;
        }
        for (short row = startRow; row <= endRow; row++) {
            int px = offsetX;
            short col = startCol;
            while (px < viewWidth) {
                short tile;
                if ((tile = tileGrid[col][row]) >= 0) {
                    tileSprites[tile].drawAt(graphics, px, tileRowY);
                }
                px += 16;
                col++;
            }
            tileRowY -= 16;
        }
        // Later lists cover earlier ones: far and back layers, chain B, mid layer, enemies, chain
        // A, allies, effects and overlays.
        drawList(graphics, farLayer);
        drawList(graphics, backLayer);
        // A chain head whose life is -2 is not drawn.
        if (chainHeadB != null && chainHeadB.life != -2) {
            chainHeadB.draw(graphics, scrollX, -scrollY - dialogHeight);
        }
        drawList(graphics, midLayer);
        drawList(graphics, enemyUnits);
        if (chainHeadA != null && chainHeadA.life != -2) {
            chainHeadA.draw(graphics, scrollX, -scrollY - dialogHeight);
        }
        drawList(graphics, allyUnits);
        drawList(graphics, effects);
        drawList(graphics, overlayA);
        drawList(graphics, overlayB);
        int cornerBase = -GameCanvas.hudSlide;
        if (Sprite.weaponIconSprite != null) {
            int cy = cornerBase + (viewHeight - Sprite.weaponIconSprite.frameHeight - dialogHeight - scrollY);
            if (bgMode != 2 && bgMode != 0) {
                for (int i = 0; i < Sprite.xOffsetCount; i++) {
                    // Each decoration at a recorded x is drawn only when the visibility test puts
                    // it on screen; modes 0 and 2 tile this sprite instead.
                    if (scrollX > Sprite.xOffsets[i] - Sprite.weaponIconSprite.frameWidth && Sprite.xOffsets[i] > scrollX - viewWidth) {
                        int cx = scrollX - Sprite.xOffsets[i];
                        Sprite.weaponIconSprite.drawAt(graphics, cx, cy);
                    }
                }
            } else {
                for (int cx = scrollX % Sprite.weaponIconSprite.frameWidth; cx < viewWidth; cx += Sprite.weaponIconSprite.frameWidth) {
                    Sprite.weaponIconSprite.drawAt(graphics, cx, cy);
                }
            }
        }
        int thumbBase = -GameCanvas.hudSlide;
        if (Sprite.cornerSprite != null) {
            int cy = thumbBase + (viewHeight - scrollY - Sprite.cornerSprite.frameHeight);
            for (int i = 0; i < Sprite.yOffsetCount; i++) {
                if (scrollX > Sprite.yOffsets[i] - Sprite.cornerSprite.frameWidth && Sprite.yOffsets[i] > scrollX - viewWidth) {
                    int cx = scrollX - Sprite.yOffsets[i];
                    // The corner sprite is stacked upward from its base to the top of the screen,
                    // and the base y is reset for each recorded x.
                    for (; cy > -Sprite.cornerSprite.frameHeight; cy -= Sprite.cornerSprite.frameHeight) {
                        Sprite.cornerSprite.drawAt(graphics, cx, cy);
                    }
                }
                cy = viewHeight - scrollY - Sprite.cornerSprite.frameHeight;
            }
        }
        int groundBase = -GameCanvas.hudSlide;
        if (Sprite.thumbSprite != null) {
            int cy = groundBase + (viewHeight - Sprite.thumbSprite.frameHeight - dialogHeight - scrollY);
            for (int i = 0; i < Sprite.zOffsetCount; i++) {
                if (scrollX > Sprite.zOffsets[i] - Sprite.thumbSprite.frameWidth && Sprite.zOffsets[i] > scrollX - viewWidth) {
                    int cx = scrollX - Sprite.zOffsets[i];
                    Sprite.thumbSprite.drawAt(graphics, cx, cy);
                }
            }
        }
        if (Sprite.statusIcon != null) {
            for (int cx = scrollX / 3 % Sprite.statusIcon.frameWidth; cx < viewWidth; cx += Sprite.statusIcon.frameWidth) {
                Sprite.statusIcon.drawAt(graphics, cx, -30);
            }
        }
        // The bar fill is barW * bossHp / bossMaxHp with 8 extra bits; barW 100 and 300 of 1200 hp
        // give 25 pixels.
        if (bossHp > 0) {
            int barX = Sprite.sprites[12][0].frameWidth + 17 + 30;
            int barW = viewWidth - 2 - Sprite.sprites[39][0].frameWidth - barX - 40;
            graphics.setColor(0, 0, 0);
            graphics.drawRect(barX, 79, barW, 6);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(barX + 1, 80, barW - 1, 5);
            barW--;
            int fillW = (barW * bossHp << 8) / bossMaxHp >> 8;
            graphics.setColor(16766477);
            graphics.fillRect(barX + 1, 80, fillW, 5);
            Sprite.loadSpriteIndex(142 + bossIcon);
            Sprite.sprites[142 + bossIcon][0].drawAt(graphics, 25, 35);
        }
        // The HUD is drawn only while sliding or shown and a player exists; its icons appear only
        // when fully in at 25.
        if (GameCanvas.hudSlide > 0 && player != null) {
            drawWeaponSlots(graphics, 0, 0);
            if (slotAnimating && stepSlotAnimation()) {
                slotAnimating = false;
                slot1X = 0;
                slot1Y = 0;
                slot2X = 0;
                slot2Y = 0;
                slot3X = 0;
                slot3Y = 0;
            }
            Sprite panelLeft = Sprite.sprites[44][0];
            panelLeft.drawAt(graphics, 0, GameCanvas.height - panelLeft.frameHeight - GameCanvas.hudSlide + 25);
            Sprite panelRight = Sprite.sprites[44][1];
            panelRight.drawAt(graphics, GameCanvas.width >> 1, GameCanvas.height - panelRight.frameHeight - GameCanvas.hudSlide + 25);
            Sprite barFrame = Sprite.sprites[45][0];
            int barLeft = GameCanvas.width - barFrame.frameWidth >> 1;
            barFrame.drawAt(graphics, barLeft, GameCanvas.height - 20 - GameCanvas.hudSlide);
            Sprite.sprites[43][0].drawAt(graphics, barLeft + 3, GameCanvas.height - 17 - GameCanvas.hudSlide);
            Sprite.sprites[43][1].drawAt(graphics, (GameCanvas.width >> 1) - 4, GameCanvas.height - 17 - GameCanvas.hudSlide);
            if (GameCanvas.hudSlide == 25) {
                int iconH = Sprite.sprites[25][6].frameHeight;
                if (skillIconA != -1) {
                    Sprite.sprites[25][skillIconA].drawAt(graphics, 91, GameCanvas.height - iconH - 2);
                }
                Sprite.sprites[91][keySkillA].drawAt(graphics, 91, GameCanvas.height - iconH - 2);
                int slotXB = iconH + 51 + 7 + 40;
                if (skillIconB != -1) {
                    Sprite.sprites[25][skillIconB].drawAt(graphics, slotXB, GameCanvas.height - iconH - 2);
                }
                Sprite.sprites[91][keySkillB].drawAt(graphics, slotXB, GameCanvas.height - iconH - 2);
                int slotXC = iconH + 51 + 7 + iconH + 12 + 40;
                switch (MapObject.weaponCode) {
                    case 8:
                        Sprite.sprites[64][0].drawAt(graphics, slotXC, GameCanvas.height - iconH - 2);
                        slotXC = iconH + 51 + 7 + iconH + 12 + 12 + iconH + 40;
                        Sprite.sprites[87][0].drawAt(graphics, slotXC, GameCanvas.height - iconH - 2);
                        break;
                    case 9:
                        Sprite.sprites[64][1].drawAt(graphics, slotXC, GameCanvas.height - iconH - 2);
                        slotXC = iconH + 51 + 7 + iconH + 12 + 12 + iconH + 40;
                        Sprite.sprites[87][1].drawAt(graphics, slotXC, GameCanvas.height - iconH - 2);
                        break;
                    case 10:
                        Sprite.sprites[64][2].drawAt(graphics, slotXC, GameCanvas.height - iconH - 2);
                        slotXC = iconH + 51 + 7 + iconH + 12 + 12 + iconH + 40;
                        Sprite.sprites[87][2].drawAt(graphics, slotXC, GameCanvas.height - iconH - 2);
                        break;
                    default:
                        break;
                }
                Sprite.sprites[91][keySwitchWeapon].drawAt(graphics, slotXC - 12 - iconH, GameCanvas.height - iconH - 2);
                Sprite.sprites[91][keyWeaponSkill].drawAt(graphics, slotXC, GameCanvas.height - iconH - 2);
                int slotXD = iconH + 51 + 7 + iconH + 12 + 12 + iconH + iconH + 7 + 40;
                Sprite treasureIcon = Sprite.sprites[64][3];
                if (instance.player != null && BattleUnit.primaryItem != null) {
                    treasureIcon.drawAt(graphics, slotXD, GameCanvas.height - iconH - 2);
                }
                Sprite.sprites[91][keyTreasureSkill].drawAt(graphics, slotXD, GameCanvas.height - iconH - 2);
                // Health is scaled to 0..255 and then to 0..50 pixels with rounding: 60 of 120
                // gives 127, then (6350 + 127) >> 8 = 25.
                int hpBar = player.life * 255 / player.maxLife;
                byte stage = MapObject.difficulty;
                if (hpBar < 0) {
                    hpBar = 0;
                }
                if (hpBar > 255) {
                    hpBar = 255;
                }
                int hpW = hpBar * 50 + 127 >> 8;
                graphics.setColor(16724787);
                graphics.fillRect(106, GameCanvas.height - 39, hpW, 3);
                int enBar;
                if ((enBar = player.energy * 255 / player.maxEnergy) < 0) {
                    enBar = 0;
                }
                if (enBar > 255) {
                    enBar = 255;
                }
                int enW = enBar * 50 + 127 >> 8;
                graphics.setColor(3355647);
                graphics.fillRect((GameCanvas.width >> 1) + 8, GameCanvas.height - 39, enW, 3);
                // Shows the difficulty and the value one above it at either end of the experience
                // bar.
                Sprite.drawDigits(graphics, "" + stage, 99, GameCanvas.height - 32, 1);
                Sprite.drawDigits(graphics, "" + (stage + 1), GameCanvas.width - 65 - 40, GameCanvas.height - 32, 1);
                long total = player.experienceValue;
                long scoreRatio;
                // Experience over the player's experienceValue is scaled to 0..255, then to at
                // most 106 pixels: (106 * 255 + 127) >> 8 = 106.
                if ((scoreRatio = MapObject.experience * 255L / total) < 0L) {
                    scoreRatio = 0L;
                }
                if (scoreRatio > 255L) {
                    scoreRatio = 255L;
                }
                int scoreW = (int) (106L * scoreRatio + 127L >> 8);
                graphics.setColor(13684944);
                graphics.fillRect(107, GameCanvas.height - 30, scoreW, 2);
            }
        }
        if (dialogActive) {
            // While the box slides, only the portrait and frame are drawn; text appears once
            // update marks it shown at full height.
            if (dialogTextHidden) {
                if (dialogHeight > 0) {
                    if (portrait != null) {
                        portrait.drawAt(graphics, portraitX, screenHeight - dialogHeight - portrait.frameHeight);
                    }
                    graphics.setColor(4725528);
                    graphics.fillRect(0, viewHeight - dialogHeight + 4, viewWidth, dialogHeight);
                    Sprite corner = Sprite.sprites[96][0];
                    graphics.setColor(0);
                    graphics.drawLine(12, viewHeight - dialogHeight, GameCanvas.width - 12, viewHeight - dialogHeight);
                    graphics.setColor(16751879);
                    graphics.drawLine(12, viewHeight - dialogHeight + 1, GameCanvas.width - 12, viewHeight - dialogHeight + 1);
                    graphics.setColor(16478464);
                    graphics.drawLine(12, viewHeight - dialogHeight + 2, GameCanvas.width - 12, viewHeight - dialogHeight + 2);
                    graphics.setColor(16753930);
                    graphics.drawLine(12, viewHeight - dialogHeight + 3, GameCanvas.width - 12, viewHeight - dialogHeight + 3);
                    graphics.setColor(0);
                    graphics.drawLine(12, viewHeight - dialogHeight + 38 - 1, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 1);
                    graphics.setColor(16751879);
                    graphics.drawLine(12, viewHeight - dialogHeight + 38 - 2, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 2);
                    graphics.setColor(16478464);
                    graphics.drawLine(12, viewHeight - dialogHeight + 38 - 3, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 3);
                    graphics.setColor(16753930);
                    graphics.drawLine(12, viewHeight - dialogHeight + 38 - 4, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 4);
                    Sprite.sprites[96][0].drawAt(graphics, 0, viewHeight - dialogHeight);
                    Sprite.sprites[96][2].drawAt(graphics, 0, viewHeight - dialogHeight + 38 - corner.frameHeight);
                    Sprite.sprites[96][1].drawAt(graphics, viewWidth - corner.frameWidth, viewHeight - dialogHeight);
                    Sprite.sprites[96][3].drawAt(graphics, viewWidth - corner.frameWidth, viewHeight - dialogHeight + 38 - corner.frameHeight);
                }
            } else {
                Sprite corner = Sprite.sprites[96][0];
                if (portrait != null) {
                    portrait.drawAt(graphics, portraitX, screenHeight - dialogHeight - portrait.frameHeight);
                }
                graphics.setColor(4725528);
                graphics.fillRect(0, viewHeight - dialogHeight + 4, viewWidth, dialogHeight);
                graphics.setColor(0);
                graphics.drawLine(12, viewHeight - dialogHeight, GameCanvas.width - 12, viewHeight - dialogHeight);
                graphics.setColor(16751879);
                graphics.drawLine(12, viewHeight - dialogHeight + 1, GameCanvas.width - 12, viewHeight - dialogHeight + 1);
                graphics.setColor(16478464);
                graphics.drawLine(12, viewHeight - dialogHeight + 2, GameCanvas.width - 12, viewHeight - dialogHeight + 2);
                graphics.setColor(16753930);
                graphics.drawLine(12, viewHeight - dialogHeight + 3, GameCanvas.width - 12, viewHeight - dialogHeight + 3);
                graphics.setColor(0);
                graphics.drawLine(12, viewHeight - dialogHeight + 38 - 1, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 1);
                graphics.setColor(16751879);
                graphics.drawLine(12, viewHeight - dialogHeight + 38 - 2, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 2);
                graphics.setColor(16478464);
                graphics.drawLine(12, viewHeight - dialogHeight + 38 - 3, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 3);
                graphics.setColor(16753930);
                graphics.drawLine(12, viewHeight - dialogHeight + 38 - 4, GameCanvas.width - 12, viewHeight - dialogHeight + 38 - 4);
                Sprite.sprites[96][0].drawAt(graphics, 0, viewHeight - dialogHeight);
                Sprite.sprites[96][2].drawAt(graphics, 0, viewHeight - dialogHeight + 38 - corner.frameHeight);
                Sprite.sprites[96][1].drawAt(graphics, viewWidth - corner.frameWidth, viewHeight - dialogHeight);
                Sprite.sprites[96][3].drawAt(graphics, viewWidth - corner.frameWidth, viewHeight - dialogHeight + 38 - corner.frameHeight);
                if (pageCount > 0) {
                    graphics.setColor(-1);
                    graphics.setFont(font);
                    int lineH = font.getHeight();
                    int charW = font.charWidth('\u6211');
                    int first;
                    int last;
                    if ((last = (first = linesPerPage * pageIndex) + linesPerPage) > dialogLines.length) {
                        last = dialogLines.length;
                    }
                    int ty = viewHeight - dialogHeight + lineH / 2 + 1;
                    for (; first < last; first++) {
                        graphics.drawString(dialogLines[first], 18, ty - 1, 20);
                        ty += lineH;
                    }
                    if (pageIndex == pageCount - 1 && dialogIcon != -1) {
                        // The icon follows the last line on the last page; its x assumes every
                        // character is as wide as the sample char.
                        Sprite.sprites[61][dialogIcon].drawAt(graphics, 18 + charW * dialogLines[first - 1].length(), ty - lineH);
                    }
                    String skipHint = SceneObject.getText(176) + SceneObject.getText(167);
                    graphics.setColor(0);
                    // The skip hint is drawn twice, offset by a pixel, so the black copy shows as
                    // a shadow.
                    graphics.drawString(skipHint, screenWidth - softKeySprite.frameWidth - 2, 2, 24);
                    graphics.setColor(16776960);
                    graphics.drawString(skipHint, screenWidth - softKeySprite.frameWidth - 2 - 1, 1, 24);
                }
            }
        }
        if (tutorialActive) {
            int bannerW = Sprite.sprites[117][0].frameWidth;
            Sprite.sprites[117][0].drawAt(graphics, (screenWidth2 - bannerW) / 2, 13);
            // The tutorial's opening dialog is loaded only while tutorialIntroPending is still
            // set, and the flag is cleared here.
            if (tutorialStep == 0 && tutorialIntroPending) {
                tutorialIntroPending = false;
                if (tutorialType == 0) {
                    pendingDialog = SceneObject.getText(268);
                } else if (tutorialType == 1) {
                    pendingDialog = SceneObject.getText(271);
                }
                advanceDialog();
                dialogHeight = 0;
            }
            switch (tutorialType) {
                case 0:
                    switch (tutorialStep) {
                        case 0:
                            graphics.setColor(1);
                            drawDialogBox(graphics);
                            break;
                        case 1:
                            if (boxClosing) {
                                // closeMessageBox returns true when the close animation is done;
                                // the box state then resets and the tutorial moves on.
                                boxReady = closeMessageBox(graphics, screenWidth2 / 2, 0, 8, "\u81ea\u52a8\u6f14\u793a", hintFont, 4);
                                if (boxReady) {
                                    boxFrame = 0;
                                    boxDirection = 1;
                                    boxOffset = 0;
                                    boxTimer = 0;
                                    dialogBusy = false;
                                    boxClosing = false;
                                    tutorialFrame = 0;
                                    tutorialStep++;
                                }
                                break;
                            }
                            boxReady = drawMessageBox(graphics, screenWidth2 / 2, 0, 8, "\u81ea\u52a8\u6f14\u793a", true, false, hintFont, 4);
                            break;
                        case 2:
                            // scripted key presses for the automatic demonstration
                            demoMode = true;
                            if (tutorialFrame == 1) {
                                GameCanvas.keyState = 64;
                                break;
                            }
                            if (tutorialFrame == 30) {
                                GameCanvas.keyState = 16;
                                break;
                            }
                            if (tutorialFrame <= 120) {
                                switch (tutorialFrame) {
                                    case 60:
                                    case 75:
                                    case 90:
                                    case 105:
                                    case 120:
                                        GameCanvas.keyState = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (tutorialFrame == 135) {
                                GameCanvas.keyState = 32;
                                break;
                            }
                            if (tutorialFrame == 150) {
                                GameCanvas.keyState = 64;
                                break;
                            }
                            if (tutorialFrame == 195) {
                                GameCanvas.keyState = 128;
                                tutorialFrame = 0;
                                tutorialStep++;
                            }
                            break;
                        case 3:
                            if (boxClosing) {
                                boxReady = closeMessageBox(graphics, screenWidth2 / 2, 0, 8,
                                        "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u65b0\u7684\u6b66\u5668\u3011",
                                        hintFont, 4);
                                if (boxReady) {
                                    ((Building) BattleUnit.weaponList.elementAt(1)).equipped = false;
                                    boxFrame = 0;
                                    boxDirection = 1;
                                    boxOffset = 0;
                                    boxTimer = 0;
                                    dialogBusy = false;
                                    boxClosing = false;
                                    tutorialFrame = 0;
                                    tutorialStep++;
                                }
                                break;
                            }
                            boxReady = drawMessageBox(graphics, screenWidth2 / 2, 0, 8,
                                    "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u65b0\u7684\u6b66\u5668\u3011",
                                    true, true, hintFont, 4);
                            break;
                        case 5:
                        case 8:
                            drawDialogBox(graphics);
                            break;
                        case 6:
                        case 7: {
                            Sprite[] panels = Sprite.sprites[118];
                            Sprite[] captions = Sprite.sprites[121];
                            Sprite[] arrows = Sprite.sprites[123];
                            FrameBuffer.drawFrame(graphics, panelColor, 0, 30, GameCanvas.width, 180);
                            int panelX = (screenWidth2 - panels[0].frameWidth) / 2;
                            int panelY = 30 + (150 - panels[0].frameHeight) / 2;
                            panels[0].drawAt(graphics, panelX, panelY);
                            // After the switch-weapon action, the confirmation text shows while
                            // tutorialTimer counts past 40 paints; then the step advances.
                            if (tutorialStep == 6) {
                                captions[2].drawAt(graphics, (screenWidth2 - captions[2].frameWidth) / 2, panelY + 2);
                                graphics.setColor(255, 212, 23);
                                String keyName = null;
                                // Bindings 0..4 are labelled "*", "#", "0", "7" and "9", in the
                                // same order update tests bits 0x1000, 0x4000, 0x2000, 0x400 and
                                // 0x800.
                                switch (keySwitchWeapon) {
                                    case 0:
                                        keyName = "*";
                                        break;
                                    case 1:
                                        keyName = "#";
                                        break;
                                    case 2:
                                        keyName = "0";
                                        break;
                                    case 3:
                                        keyName = "7";
                                        break;
                                    case 4:
                                        keyName = "9";
                                        break;
                                    default:
                                        break;
                                }
                                String weaponName = null;
                                switch (MapObject.weaponCode - 8) {
                                    case 0:
                                        weaponName = SceneObject.getText(229);
                                        break;
                                    case 1:
                                        weaponName = SceneObject.getText(230);
                                        break;
                                    case 2:
                                        weaponName = SceneObject.getText(231);
                                        break;
                                    default:
                                        break;
                                }
                                String usingText = "\u4f7f\u7528" + weaponName;
                                if (tutorialActionDone) {
                                    graphics.drawString(usingText, screenWidth2 / 2, 177, 17);
                                    tutorialTimer++;
                                    if (tutorialTimer > 40) {
                                        tutorialTimer = 0;
                                        tutorialActionDone = false;
                                        tutorialFrame = 0;
                                        tutorialStep++;
                                    }
                                } else {
                                    graphics.drawString("\u6309" + keyName + "\u952e\u5207\u6362\u6b66\u5668", screenWidth2 / 2, 177, 17);
                                }
                                Sprite bigFrame = Sprite.sprites[140][0];
                                Sprite smallFrame = Sprite.sprites[141][0];
                                drawWeaponSlots(graphics, 0, screenHeight2 - bigFrame.frameHeight - smallFrame.frameHeight);
                                if (slotAnimating && stepSlotAnimation()) {
                                    slotAnimating = false;
                                    slot1X = 0;
                                    slot1Y = 0;
                                    slot2X = 0;
                                    slot2Y = 0;
                                    slot3X = 0;
                                    slot3Y = 0;
                                }
                            } else {
                                captions[3].drawAt(graphics, (screenWidth2 - captions[3].frameWidth) / 2, panelY + 2);
                                graphics.setColor(255, 212, 23);
                                String keyName = null;
                                switch (keyWeaponSkill) {
                                    case 0:
                                        keyName = "*";
                                        break;
                                    case 1:
                                        keyName = "#";
                                        break;
                                    case 2:
                                        keyName = "0";
                                        break;
                                    case 3:
                                        keyName = "7";
                                        break;
                                    case 4:
                                        keyName = "9";
                                        break;
                                    default:
                                        break;
                                }
                                graphics.drawString("\u6309" + keyName + "\u952e\u91ca\u653e\u6b66\u5668\u5927\u62db", screenWidth2 / 2, 177, 17);
                            }
                            int arrowX = panelX + (panels[0].frameWidth - arrows[0].frameWidth) / 2;
                            int arrowY = panelY - arrows[0].frameHeight + 5;
                            // The arrow animates in a nine-paint cycle: frame 0 for paints 0-4,
                            // frame 1 for 5-8, and nothing on the paint that resets the counter.
                            if (tutorialFrame < 5) {
                                arrows[0].drawAt(graphics, arrowX, arrowY);
                                break;
                            }
                            if (tutorialFrame < 9) {
                                arrows[1].drawAt(graphics, arrowX, arrowY);
                                break;
                            }
                            tutorialFrame = 0;
                            break;
                        }
                        case 9:
                            if (boxClosing) {
                                boxReady = closeMessageBox(graphics, screenWidth2 / 2, 0, 8,
                                        "\u6b66\u5668\u672a\u5168\u90e8\u88c5\u5907\uff0c\u8bf7\u88c5\u5907\u6240\u6709\u6b66\u5668\uff01",
                                        hintFont, 4);
                                if (boxReady) {
                                    boxFrame = 0;
                                    boxDirection = 1;
                                    boxOffset = 0;
                                    boxTimer = 0;
                                    dialogBusy = false;
                                    boxClosing = false;
                                    tutorialFrame = 0;
                                    // This warning box returns the tutorial to step 3.
                                    tutorialStep = 3;
                                }
                                break;
                            }
                            boxReady = drawMessageBox(graphics, screenWidth2 / 2, 0, 8,
                                    "\u6b66\u5668\u672a\u5168\u90e8\u88c5\u5907\uff0c\u8bf7\u88c5\u5907\u6240\u6709\u6b66\u5668\uff01",
                                    true, true, hintFont, 4);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (tutorialStep) {
                        case 0:
                            drawDialogBox(graphics);
                            break;
                        case 1:
                            if (boxClosing) {
                                boxReady = closeMessageBox(graphics, screenWidth2 / 2, 0, 8,
                                        "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u6cd5\u5b9d\u5927\u62db\u3011",
                                        hintFont, 4);
                                if (boxReady) {
                                    boxFrame = 0;
                                    boxDirection = 1;
                                    boxOffset = 0;
                                    boxTimer = 0;
                                    dialogBusy = false;
                                    boxClosing = false;
                                    tutorialFrame = 0;
                                    tutorialStep++;
                                }
                                break;
                            }
                            boxReady = drawMessageBox(graphics, screenWidth2 / 2, 0, 8,
                                    "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u6cd5\u5b9d\u5927\u62db\u3011",
                                    true, true, hintFont, 4);
                            break;
                        case 2:
                            // Waits until the primary item is equipped and the menu has closed.
                            if (BattleUnit.primaryItem.equipped && !menuVisible) {
                                tutorialFrame = 0;
                                tutorialStep++;
                                pendingDialog = SceneObject.getText(272);
                                advanceDialog();
                                dialogHeight = 0;
                            }
                            break;
                        case 3:
                        case 5:
                            drawDialogBox(graphics);
                            break;
                        case 4: {
                            Sprite[] panels = Sprite.sprites[118];
                            Sprite[] captions = Sprite.sprites[121];
                            Sprite[] arrows = Sprite.sprites[123];
                            FrameBuffer.drawFrame(graphics, panelColor, 0, 30, GameCanvas.width, 180);
                            int panelX = (screenWidth2 - panels[0].frameWidth) / 2;
                            int panelY = 30 + (150 - panels[0].frameHeight) / 2;
                            panels[0].drawAt(graphics, panelX, panelY);
                            captions[4].drawAt(graphics, (screenWidth2 - captions[4].frameWidth) / 2, panelY + 2);
                            graphics.setColor(255, 212, 23);
                            String keyName = null;
                            switch (keyTreasureSkill) {
                                case 0:
                                    keyName = "*";
                                    break;
                                case 1:
                                    keyName = "#";
                                    break;
                                case 2:
                                    keyName = "0";
                                    break;
                                case 3:
                                    keyName = "7";
                                    break;
                                case 4:
                                    keyName = "9";
                                    break;
                                default:
                                    break;
                            }
                            graphics.drawString("\u6309" + keyName + "\u952e\u91ca\u653e\u6cd5\u5b9d\u5927\u62db", screenWidth2 / 2, 177, 17);
                            int arrowX = panelX + (panels[0].frameWidth - arrows[0].frameWidth) / 2;
                            int arrowY = panelY - arrows[0].frameHeight + 5;
                            if (tutorialFrame < 5) {
                                arrows[0].drawAt(graphics, arrowX, arrowY);
                                break;
                            }
                            if (tutorialFrame < 9) {
                                arrows[1].drawAt(graphics, arrowX, arrowY);
                                break;
                            }
                            tutorialFrame = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (tutorialStep) {
                        case 0:
                            if (boxClosing) {
                                boxReady = closeMessageBox(graphics, screenWidth2 / 2, 0, 8, "\u81ea\u52a8\u6f14\u793a", hintFont, 4);
                                if (boxReady) {
                                    boxFrame = 0;
                                    boxDirection = 1;
                                    boxOffset = 0;
                                    boxTimer = 0;
                                    dialogBusy = false;
                                    boxClosing = false;
                                    tutorialFrame = 0;
                                    tutorialStep++;
                                }
                                break;
                            }
                            boxReady = drawMessageBox(graphics, screenWidth2 / 2, 0, 8, "\u81ea\u52a8\u6f14\u793a", true, false, hintFont, 4);
                            break;
                        // Second demonstration: 64 at paint 1, 16 at 15, 30 and 45, 4 at 60 and
                        // 75, 16 on every paint from 76 to 90, and 128 at 120, which also ends the
                        // step.
                        case 1:
                            demoMode = true;
                            if (tutorialFrame == 1) {
                                GameCanvas.keyState = 64;
                                break;
                            }
                            if (tutorialFrame <= 45) {
                                switch (tutorialFrame) {
                                    case 15:
                                    case 30:
                                    case 45:
                                        GameCanvas.keyState = 16;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (tutorialFrame <= 75) {
                                switch (tutorialFrame) {
                                    case 60:
                                    case 75:
                                        GameCanvas.keyState = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (tutorialFrame <= 90) {
                                GameCanvas.keyState = 16;
                                break;
                            }
                            if (tutorialFrame == 120) {
                                demoInput = false;
                                GameCanvas.keyState = 128;
                                tutorialFrame = 0;
                                tutorialStep++;
                                break;
                            }
                            demoInput = false;
                            break;
                        case 2:
                            if (boxClosing) {
                                boxReady = closeMessageBox(graphics, screenWidth2 / 2, 0, 8,
                                        "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u628a\u6b66\u5668\u52a0\u9b42\u3011",
                                        hintFont, 4);
                                if (boxReady) {
                                    boxFrame = 0;
                                    boxDirection = 1;
                                    boxOffset = 0;
                                    boxTimer = 0;
                                    dialogBusy = false;
                                    boxClosing = false;
                                    tutorialFrame = 0;
                                    tutorialStep++;
                                }
                                break;
                            }
                            boxReady = drawMessageBox(graphics, screenWidth2 / 2, 0, 8,
                                    "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u628a\u6b66\u5668\u52a0\u9b42\u3011",
                                    true, false, hintFont, 4);
                            break;
                        case 3: {
                            Building weapon;
                            // The tutorial ends once the selected weapon holds any soul.
                            if ((weapon = (Building) BattleUnit.weaponList.elementAt(selectedIndex)).soul != 0) {
                                dialogHeight = 0;
                                tutorialActive = false;
                                tutorialStep = 0;
                                tutorialFrame = 0;
                                releaseEvent(tutorialEventId);
                                tutorialEventId = -1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // tutorialFrame counts paints, so every scripted timing above runs at the paint rate.
            tutorialFrame++;
        }
        // The choice box stays open while a choice is awaited; after a confirm or cancel clears
        // messageWaiting, it animates closed and messageReady is cleared.
        if (choiceActive && messageReady) {
            if (messageWaiting) {
                drawMessageBox(graphics, screenWidth2 >> 1, GameCanvas.height >> 1, 8, choiceText, false, false, hintFont, 4);
            } else if (closeMessageBox(graphics, screenWidth2 >> 1, GameCanvas.height >> 1, 8, choiceText, hintFont, 4)) {
                messageReady = false;
            }
        }
        if (messageActive) {
            if (messageWaiting) {
                // messageReady becomes true once the box is fully shown, which lets update dismiss
                // it on a key.
                messageReady = drawMessageBox(graphics, screenWidth2 / 2, GameCanvas.height >> 1, 8, messageText, false, false, hintFont, 4);
            } else {
                messageClosed = closeMessageBox(graphics, screenWidth2 / 2, GameCanvas.height >> 1, 8, messageText, hintFont, 4);
            }
        }
        if (arrowVisible && cursorState == 7 && !inputLocked && stateCode == 1) {
            Sprite arrow = Sprite.menuCursor;
            arrow.drawAt(graphics, viewWidth - arrow.frameWidth - 5, viewHeight - arrow.frameHeight >> 1);
        }
        // The flash covers exactly one painted frame.
        if (flashScreen) {
            flashScreen = false;
            graphics.setColor(-1);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
        }
        Sprite banner = null;
        switch (stateCode) {
            case 0:
            case 5:
                // State 0 shows the overlay at once, and state 5 only 2000 units after the win.
                if (stateCode != 0 && gameTime - winTime <= 2000L) {
                    break;
                }
                paintOverlay(graphics);
                break;
            case 2:
                // Below level 8 the opening fades from black and play starts when the fade
                // completes. From level 8 the date stamp is drawn while ready is set, and play
                // starts once it is not.
                if (cursorState >= 8 || !drawFade(graphics, 1, 0, 0, GameCanvas.width, GameCanvas.height, 5, 5000, 100)) {
                    if (cursorState < 8) {
                        break;
                    }
                    if (ready) {
                        labelWidth = dateStamp.length() * font.charWidth('\u6211') + 20;
                        drawFrameText(graphics, screenWidth2 / 2, screenHeight2 / 2 - 18, dateStamp);
                        break;
                    }
                }
                stateCode = 1;
                break;
            case 3:
                banner = Sprite.sprites[17][0];
                break;
            case 4:
                // Below level 8 a won level fades out before state 5; from level 8, update moves
                // state 4 to 5 itself.
                if (cursorState < 8 && drawFade(graphics, 2, 0, 0, GameCanvas.width, GameCanvas.height, 5, 5000, 100)) {
                    stateCode = 5;
                }
                break;
            case 6: {
                String endingText = "\u5168\u5267\u7ec8";
                String[] endingLines = SceneObject.wrapText(endingText, screenWidth - 10, largeFont);
                int lineH = largeFont.getHeight();
                graphics.setFont(largeFont);
                int ty = screenHeight - (lineH + 2) * endingLines.length >> 1;
                for (int i = 0; i < endingLines.length; i++) {
                    Sprite.drawOutlinedText(graphics, endingLines[i], screenWidth >> 1, ty);
                    ty += lineH + 2;
                }
                break;
            }
            default:
                break;
        }
        if (banner != null) {
            banner.drawAt(graphics, viewWidth - banner.frameWidth >> 1, viewHeight - banner.frameHeight >> 1);
        }
        // The soft-key label appears only in phases where the pause menu can be opened.
        if (stateCode != 3 && stateCode != 2 && !messageActive && !inputLocked) {
            Sprite softKey = softKeySprite;
            softKey.drawAt(graphics, 0, screenHeight - softKey.frameHeight - dialogHeight - 1);
        }
    }

    private void drawList(Graphics graphics, SceneObject list) {
        for (SceneObject node = list.nextSibling; node != null; node = node.nextSibling) {
            ((MapObject) node.payload).draw(graphics, scrollX, -scrollY - dialogHeight);
        }
    }

    /**
     * Reads width and height as shorts, then one unsigned byte per cell in column-major order. On
     * an IOException the error is printed and the grid is left unset or partly filled.
     */
    private void loadLayerGrid(String resourceName) {
        try {
            DataInputStream stream;
            short width = (stream = new DataInputStream(openResource(resourceName))).readShort();
            short height = stream.readShort();
            layerGrid = new int[width][height];
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    layerGrid[i][j] = stream.readUnsignedByte();
                }
            }
            stream.close();
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads the level body, then derives platforms, ground rows and slopes. The tile tables come
     * from the bgMode slots, so those slots must be filled before a level loads.
     */
    private void readLevel(DataInputStream stream) throws IOException {
        solidTiles = solidTilesBySet[bgMode];
        tileBytes = tileBytesBySet[bgMode];
        extraTiles = extraTilesBySet[bgMode];
        // The top bit of the column count is masked off.
        cols = stream.readShort() & 0x7fff;
        rows = stream.readShort();
        worldWidth = cols << 4;
        worldHeight = rows << 4;
        tileGrid = null;
        tileGrid = new short[cols][rows];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                // Rows are stored flipped so row 0 is the bottom. Bytes below -1 gain 256, so -1
                // stays the empty marker and -2 becomes tile 254.
                tileGrid[i][rows - 1 - j] = stream.readByte();
                if (tileGrid[i][rows - 1 - j] < -1) {
                    tileGrid[i][rows - 1 - j] += 256;
                }
            }
        }
        // Counts are signed bytes, so each list holds at most 127 entries.
        byte triggerCount = stream.readByte();
        triggers = new SceneObject[triggerCount];
        for (int i = 0; i < triggerCount; i++) {
            triggers[i] = new SceneObject(stream, (byte) 0);
        }
        byte dropCount;
        // Drop and template tables are created only for a positive count; with 0 they stay unset.
        if ((dropCount = stream.readByte()) > 0) {
            dropParams = new byte[dropCount];
            dropKinds = new byte[dropCount];
            for (int i = 0; i < dropCount; i++) {
                dropKinds[i] = stream.readByte();
                dropParams[i] = stream.readByte();
            }
        }
        byte templateCount;
        if ((templateCount = stream.readByte()) > 0) {
            spawnTemplates = new SceneObject[templateCount];
            for (int i = 0; i < templateCount; i++) {
                spawnTemplates[i] = new SceneObject(stream, (byte) 1);
            }
        }
        byte eventCount = stream.readByte();
        eventNodes = new SceneObject[eventCount];
        for (int i = 0; i < eventCount; i++) {
            eventNodes[i] = new SceneObject(stream, (byte) 2);
        }
        // Region links are present only when this flag byte is non-zero; the diagonal of the
        // matrix is not stored.
        if (stream.readByte() != 0) {
            regionCount = stream.readByte();
            regionLinks = new byte[regionCount][regionCount][2];
            for (int i = 0; i < regionCount; i++) {
                for (int j = 0; j < regionCount; j++) {
                    if (i != j) {
                        byte[] link = regionLinks[i][j];
                        byte flag = stream.readByte();
                        link[0] = flag;
                        if (flag != 0) {
                            regionLinks[i][j][1] = stream.readByte();
                        }
                    }
                }
            }
        }
        // Closes the stream handed to the constructor.
        stream.close();
        SceneObject[] rowLists = new SceneObject[rows];
        for (int i = 0; i < rows; i++) {
            rowLists[i] = new SceneObject();
        }
        boolean[] open = new boolean[cols];
        for (int i = 0; i < cols; i++) {
            open[i] = true;
        }
        SceneObject allPlatforms = new SceneObject();
        // The pseudo-platform spanning all columns takes index 0 in platforms.
        noPlatform = new SceneObject(0, 0, cols);
        allPlatforms.addChild(noPlatform, null);
        MapObject.groundRows = new byte[cols];
        // collect horizontal runs of solid tiles as platforms; the topmost surface per column is the ground row
        for (int i = 0; i < rows - 1; i++) {
            for (int j = 0; j < cols; j++) {
                short tile;
                if ((tile = tileGrid[j][i]) != -1 && solidTiles[tile]) {
                    // open[j] starts true. The first solid tile met from the bottom of a column
                    // with solid above it closes the column and records that row as its ground in
                    // groundRows. Later solid tiles in a closed column become part of platform
                    // runs.
                    if (!open[j]) {
                        int startJ = j;
                        j++;
                        short nextTile;
                        // The run extends while tiles stay solid; j is stepped back afterwards so
                        // the outer loop resumes on the first tile after the run.
                        for (; j < cols && (nextTile = tileGrid[j][i]) != -1 && solidTiles[nextTile]; j++) {
                        }
                        SceneObject run = new SceneObject(startJ, i, j - startJ);
                        allPlatforms.addChild(run, null);
                        rowLists[i].addChild(run, null);
                        j--;
                    } else {
                        // E.g. a column solid in rows 0..3 and empty above stays open through rows
                        // 0-2 and closes at row 3, which becomes its ground row.
                        short tileAbove = tileGrid[j][i + 1];
                        open[j] = tileAbove != -1 && solidTiles[tileAbove];
                        if (!open[j]) {
                            MapObject.groundRows[j] = (byte) i;
                        }
                    }
                }
            }
        }
        platformRows = new SceneObject[rows][];
        for (int i = 0; i < rows; i++) {
            platformRows[i] = rowLists[i].getChildren();
            rowLists[i].clearChildren();
            rowLists[i] = null;
        }
        platforms = allPlatforms.getChildren();
        int platformCount = platforms.length;
        allPlatforms.clearChildren();
        // childCount is reused to store each platform's index in platforms.
        for (int i = 0; i < platformCount; i++) {
            platforms[i].childCount = i;
        }
        // Stretches break where neighbouring ground rows differ by more than one. For ground rows
        // 2, 3, 3, 7, 7 slopeStart is 0, 0, 0, 3, 3, and slopeEnd for the first four columns is 3,
        // 3, 3, 5.
        slopeStart = new short[cols];
        slopeEnd = new short[cols];
        int runStart = 0;
        byte prevRow = MapObject.groundRows[0];
        for (int i = 1; i < cols; i++) {
            byte curRow;
            if ((curRow = MapObject.groundRows[i]) < prevRow - 1 || curRow > prevRow + 1) {
                runStart = i;
            }
            prevRow = curRow;
            slopeStart[i] = (short) runStart;
        }
        int runEnd = cols - 1;
        byte lastRow = MapObject.groundRows[runEnd];
        slopeEnd[runEnd] = (short) runEnd;
        for (int i = cols - 2; i >= 0; i--) {
            byte curRow;
            if ((curRow = MapObject.groundRows[i]) < lastRow - 1 || curRow > lastRow + 1) {
                runEnd = i;
            }
            lastRow = curRow;
            slopeEnd[i] = (short) (runEnd + 1);
        }
    }

    /**
     * Converts a fixed-point position to a tile and returns the platform run covering it in that
     * row. Positions outside the grid, or in a gap, give noPlatform; the scan stops at the first
     * run starting right of the column.
     */
    public final SceneObject getSectorAt(int x, int y) {
        int col = x / 16384;
        int row;
        if ((row = y / 16384) >= 0 && row < rows && col >= 0 && col < cols) {
            SceneObject[] list;
            if ((list = platformRows[row]) != null) {
                for (SceneObject entry : list) {
                    SceneObject hit;
                    if ((hit = entry).x > col) {
                        return noPlatform;
                    }
                    // timer holds the run length in tiles here.
                    if (col < hit.x + hit.timer) {
                        return hit;
                    }
                }
            }
            return noPlatform;
        }
        return noPlatform;
    }

    /**
     * Counts losses on team 0 and kills on other teams; losing the player adds 500 to the level
     * score.
     */
    public final void countDefeat(MapObject unit) {
        if (unit.team == 0) {
            allyLosses++;
            if (unit == player) {
                MapObject.levelScore += 500L;
                return;
            }
        } else {
            enemyKills++;
        }
    }

    /** Moves the camera towards its target and derives the scroll offsets from it. */
    private void updateCamera() {
        // Three modes: with no pan and no hold, the camera centres on cameraFocus or else the
        // player. While panning it steps towards the target by camSpeed per axis. While only held
        // it stays where it is.
        if (!cameraPanning && !cameraHeld) {
            if (cameraFocus != null) {
                this.camX = cameraFocus.posX + cameraFocus.width / 2;
                this.camY = cameraFocus.posY + cameraFocus.height / 2;
                cameraReady = true;
            } else if (player != null) {
                this.camX = player.posX + player.width / 2;
                this.camY = player.posY + player.height / 2;
                cameraReady = true;
            }
        } else if (cameraPanning) {
            if (player != null && player.finished) {
                inputLocked = true;
            }
            int targetX;
            int targetY;
            if (cameraTarget != null) {
                targetX = cameraTarget.x;
                targetY = cameraTarget.y;
            } else {
                targetX = cameraFocus.posX + cameraFocus.width / 2;
                targetY = cameraFocus.posY + cameraFocus.height / 2;
            }
            if (targetX < this.camX) {
                this.camX -= camSpeed;
                if (this.camX < targetX) {
                    this.camX = targetX;
                }
            } else {
                this.camX += camSpeed;
                if (this.camX > targetX) {
                    this.camX = targetX;
                }
            }
            if (targetY < this.camY) {
                this.camY -= camSpeed;
                if (this.camY < targetY) {
                    this.camY = targetY;
                }
            } else {
                this.camY += camSpeed;
                if (this.camY > targetY) {
                    this.camY = targetY;
                }
            }
            // A pan that is not smooth jumps straight to the target.
            if (!cameraSmooth) {
                this.camX = targetX;
                this.camY = targetY;
            }
            // On arrival the pan ends and its event is released. The hold is lifted only when a
            // focus object exists, so a pan to a bare point keeps the camera parked there.
            if (this.camX == targetX && this.camY == targetY) {
                cameraPanning = false;
                if (cameraEventId >= 0) {
                    releaseEvent(cameraEventId);
                }
                cameraEventId = 0;
                if (cameraFocus != null) {
                    cameraHeld = false;
                }
            }
        }
        int x = this.camX;
        int y = this.camY;
        int halfW = halfWidth << 10;
        int halfH = halfHeight << 10;
        // The centre is kept half a view inside the horizontal bounds and at least half a view
        // above the bottom. The far vertical bound applies only once clampBottom is set.
        if (x < MapObject.playerMinX + halfW) {
            x = MapObject.playerMinX + halfW;
        }
        if (x > MapObject.playerMaxX - halfW) {
            x = MapObject.playerMaxX - halfW;
        }
        if (y < halfH + 0) {
            y = halfH + 0;
        }
        if (y > MapObject.playerMaxY - halfH && clampBottom) {
            y = MapObject.playerMaxY - halfH;
        }
        camClampedX = x;
        camClampedY = y;
        viewLeft = x - halfW - 20000;
        viewRight = x + halfW + 20000;
        // Adding 512 rounds to the nearest pixel; with halfWidth 120 and a centre at pixel 500,
        // scrollX is -380.
        int pixelX = x + 512 >> 10;
        int pixelY = y + 512 >> 10;
        scrollX = (short) (halfWidth - pixelX);
        if (scrollX > 0) {
            scrollX = 0;
        } else if (scrollX < viewWidth - worldWidth) {
            scrollX = (short) (viewWidth - worldWidth);
        }
        // scrollY is not clamped and can become positive.
        scrollY = (short) (halfHeight - pixelY);
    }

    /**
     * Starts a pan towards target, or towards focus when target is null, releasing eventId on
     * arrival; speed is in pixels per update.
     */
    public final void startCameraFollow(SceneObject target, MapObject focus, byte eventId, boolean smooth, byte speed) {
        cameraHeld = true;
        cameraPanning = true;
        this.cameraFocus = focus;
        this.cameraTarget = target;
        cameraEventId = eventId;
        this.cameraSmooth = smooth;
        camSpeed = speed << 10;
        cameraReady = true;
    }

    public final void setWorldBounds(int minX, int maxX) {
        MapObject.playerMinX = minX;
        MapObject.playerMaxX = maxX;
    }

    public final void setBottomBound(int maxY) {
        MapObject.playerMaxY = maxY;
        clampBottom = true;
    }

    /**
     * Opens the bounds to the whole world in fixed point and restarts the camera from its last
     * clamped centre, so the view does not jump.
     */
    public final void resetCamera() {
        MapObject.playerMinX = 0;
        MapObject.playerMaxX = worldWidth << 10;
        MapObject.playerMinY = 0;
        MapObject.playerMaxY = worldHeight << 10;
        camX = camClampedX;
        camY = camClampedY;
    }

    /**
     * Moves one of two boss chains. Point 0 of each chain is pinned to the anchor, point 9 either
     * follows or drives its head, and points 1..8 are pulled towards their neighbours. Once
     * breaking, calls for chain 0 spawn an effect at the next link of both chains every 70
     * anchor-time units, and the ninth step releases both heads.
     */
    public final void updateBossChain(int chain) {
        if (chainBreaking) {
            if (chain == 0 && chainAnchor.now - lastChainTime > 70L) {
                lastChainTime = chainAnchor.now;
                chainStep++;
                if (chainStep < 9) {
                    MapObject.spawnEffect(this, (byte) 0, chainPoints[0][chainStep << 1], chainPoints[0][(chainStep << 1) + 1], 0, 0, 0, 0, 255, true);
                    MapObject.spawnEffect(this, (byte) 0, chainPoints[1][chainStep << 1], chainPoints[1][(chainStep << 1) + 1], 0, 0, 0, 0, 255, true);
                    return;
                }
                if (chainStep == 9) {
                    chainHeadB.release();
                    chainHeadA.release();
                }
            }
            return;
        }
        // Pins sit 34 and 11 pixels right of the anchor, 6 and 1 pixels below its top.
        chainPoints[0][0] = chainAnchor.posX + 34816;
        chainPoints[0][1] = chainAnchor.posY + chainAnchor.height - 6144;
        chainPoints[1][0] = chainAnchor.posX + 11264;
        chainPoints[1][1] = chainAnchor.posY + chainAnchor.height - 1024;
        // When tracking, the chain ends follow the heads; otherwise the heads are moved onto the
        // chain ends.
        if (chainTracking) {
            chainPoints[1][18] = chainHeadB.posX + chainHeadB.halfWidth;
            chainPoints[1][19] = chainHeadB.posY + (chainHeadB.height >> 1);
            chainPoints[0][18] = chainHeadA.posX + chainHeadA.halfWidth;
            chainPoints[0][19] = chainHeadA.posY + (chainHeadA.height >> 1);
        } else {
            chainHeadB.posX = chainPoints[1][18] - chainHeadB.halfWidth;
            chainHeadB.posY = chainPoints[1][19] - (chainHeadB.height >> 1);
            chainHeadA.posX = chainPoints[0][18] - chainHeadA.halfWidth;
            chainHeadA.posY = chainPoints[0][19] - (chainHeadA.height >> 1);
        }
        int[] pts = chainPoints[chain];
        int[] vel = chainVelocity[chain];
        int k = 2;
        // spring step: each inner link is pulled towards both of its neighbours
        for (int step = 1; step < 9; step++) {
            int dx0 = pts[step - 1 << 1] - pts[k];
            int dy0 = pts[(step - 1 << 1) + 1] - pts[k + 1];
            int dx1 = pts[step + 1 << 1] - pts[step << 1];
            int dy1 = pts[(step + 1 << 1) + 1] - pts[k + 1];
            int len0 = MapObject.distanceApprox(dx0, dy0);
            int len1 = MapObject.distanceApprox(dx1, dy1);
            // The pull grows with distance times length: a 10-pixel gap (10240) gives about 400,
            // scaled by 51 into the velocity.
            int nx0 = dx0 * len0 >> 18;
            int ny0 = dy0 * len0 >> 18;
            int nx1 = dx1 * len1 >> 18;
            int ny1 = dy1 * len1 >> 18;
            vel[k] += 51 * (nx0 + nx1);
            vel[k + 1] += 51 * (ny0 + ny1);
            // Each step keeps 962/1024 of the velocity and caps it at 1200, a little over one
            // pixel per update.
            vel[k] = vel[k] * 962 >> 10;
            vel[k + 1] = vel[k + 1] * 962 >> 10;
            if (vel[k] > 1200) {
                vel[k] = 1200;
            }
            if (vel[k] < -1200) {
                vel[k] = -1200;
            }
            if (vel[k + 1] > 1200) {
                vel[k + 1] = 1200;
            }
            if (vel[k + 1] < -1200) {
                vel[k + 1] = -1200;
            }
            pts[k] += vel[k];
            pts[k + 1] += vel[k + 1];
            k += 2;
        }
    }

    /**
     * Gives both chain timers a random start from 2000 up to below 17000, then lays ten points
     * leftward from each pin. The link spacing is viewWidth * 256 / 10, 6144 (six pixels) when
     * viewWidth is 240. The two heads are created at the last points in chainList on team 1.
     */
    public final void initBossChains() {
        chainTimerA = MapObject.randomNonNegativeBelow(15000) + 2000;
        chainTimerB = MapObject.randomNonNegativeBelow(15000) + 2000;
        chainPoints = new int[2][20];
        chainVelocity = new int[2][20];
        int bx0 = chainAnchor.posX + 34816;
        int by0 = chainAnchor.posY + chainAnchor.height - 6144;
        int stepDist = (viewWidth << 8) / 10;
        for (int i = 0; i < 10; i++) {
            chainPoints[0][i << 1] = bx0;
            chainPoints[0][(i << 1) + 1] = by0;
            bx0 -= stepDist;
        }
        int bx1 = chainAnchor.posX + 11264;
        int by1 = chainAnchor.posY + chainAnchor.height - 1024;
        for (int i = 0; i < 10; i++) {
            chainPoints[1][i << 1] = bx1;
            chainPoints[1][(i << 1) + 1] = by1;
            bx1 -= stepDist;
        }
        chainHeadA = new BattleUnit(null, null, (byte) 19, (byte) 0, chainPoints[0][18], chainPoints[0][19], chainList);
        chainHeadB = new BattleUnit(null, null, (byte) 19, (byte) 0, chainPoints[1][18], chainPoints[1][19], chainList);
        chainHeadA.team = 1;
        chainHeadB.team = 1;
    }

    /**
     * Draws links relative to the anchor's screen position; world y grows upward, so it is
     * subtracted. Links already broken off are skipped.
     */
    public final void drawChain(Graphics graphics, int chain, int x, int y) {
        int first = 0;
        if (chainBreaking) {
            first = chainStep + 1;
        }
        Sprite link = Sprite.sprites[8][0];
        int baseX = x - (chainAnchor.posX >> 10);
        int baseY = y + (chainAnchor.posY >> 10);
        for (int i = first; i < 10; i++) {
            link.drawAt(graphics, baseX + (chainPoints[chain][i << 1] >> 10) - 4, baseY - (chainPoints[chain][(i << 1) + 1] >> 10) - 4);
        }
    }

    /**
     * Turns on the bottom camera bound and makes the chain ends follow the heads.
     */
    public final void enableScroll() {
        clampBottom = true;
        chainTracking = true;
    }

    /**
     * Covers the area with a 1-row ARGB image blitted per row. Mode 1 starts at alpha 255 and
     * lowers it by 5 per call, mode 2 starts at 0 and raises it. The fade reports done on the 50th
     * call, when fadeTime reaches 5000, having stepped alpha 49 times (255 down to 10).
     */
    private static boolean drawFade(Graphics graphics, int mode, int x, int y, int width, int height, int steps, int limit, int speed) {
        int[] line = new int[width];
        if (fadeTime == 0) {
            if (mode == 1) {
                fadeAlpha = 255;
            } else if (mode == 2) {
                fadeAlpha = 0;
            }
        }
        int argb = fadeAlpha << 24;
        for (int i = 0; i < line.length; i++) {
            line[i] = argb;
        }
        Image image = Image.createRGBImage(line, width, 1, true);
        for (int i = 0; i < height; i++) {
            graphics.drawImage(image, 0, i + 0, 20);
        }
        if ((fadeTime += 100) >= 5000) {
            fadeTime = 0;
            return true;
        }
        if (mode == 1) {
            fadeAlpha -= 5;
        } else if (mode == 2) {
            fadeAlpha += 5;
        }
        return false;
    }

    /**
     * Returns the run's statics to new-game values: progress, items, weapons, score counters,
     * clear flags and the route direction.
     */
    public static void resetStatics() {
        MapObject.experience = 0L;
        MapObject.difficulty = 1;
        MapObject.touchBonus = 0;
        BattleUnit.savedHealth = -1;
        BattleUnit.savedEnergy = -1;
        BattleUnit.ownedItems.removeAllElements();
        BattleUnit.otherItems.removeAllElements();
        BattleUnit.weaponList.removeAllElements();
        BattleUnit.itemSlots = new Collector[4];
        BattleUnit.primaryItem = null;
        MapObject.weaponCode = 8;
        MapObject.coins = 0;
        MapObject.killScore = 0;
        MapObject.spareCounter = 0;
        level13Cleared = false;
        level19Cleared = false;
        level25Cleared = false;
        level10Cleared = false;
        intro28Shown = false;
        level33Cleared = false;
        level35Cleared = false;
        level34Cleared = false;
        reverseRoute = false;
    }
}
