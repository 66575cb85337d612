/*
 * Models every object that moves or is drawn on a battle map: projectiles, effects, particles,
 * pickups, flags, mounts, props, popups and the shared behaviour of the units the code casts to
 * BattleUnit. Positions and speeds are fixed point at 1024 per pixel, which is 16384 per 16-pixel
 * tile, and world y grows upward. Each frame tick() dispatches on mo_type and usually calls
 * moveBy, which applies gravity, sweeps through the tile grid and passes contacts through
 * onCollide to damage and onHit. remove() queues an object for removal, and destroy() detaches it
 * and spawns follow-ups. All static map state comes from setWorld, which must run first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class MapObject
{
    public byte arrivalEvent = -1;
    public boolean grounded;
    /**
     * Set on a shooter when one of its item projectiles (kinds 16 to 18) reaches a unit; onCollide
     * and onHit set it through parent.
     */
    boolean hit = false;
    public boolean marked;
    public int energy = 300;
    public int maxHeight = 300;
    /**
     * Per-character horizontal offsets of a floating label (mo_type 14). Entry i belongs to
     * character i, and tick shifts the values along the array each frame.
     */
    private int[] charOffsets;
    /**
     * Direction of the label's lead offset: while true, tick decrements charOffsets[0] until it
     * passes -10; while false, it increments it until it passes 10.
     */
    private boolean waveDown;
    /**
     * Shared experience pool. onHit adds each scored kill's experienceValue and spends the pool in
     * steps of the player's experienceValue, upgrading the player once per step.
     */
    public static long experience = 0L;
    /**
     * Scales most projectile damage in spawnProjectile and the kill score in onHit.
     */
    public static byte difficulty = 1;
    /**
     * Experience granted when this object is defeated; on the player object, the amount needed for
     * one upgrade.
     */
    public int experienceValue = 20;
    /**
     * Raised by the value of a kind 10 projectile when an opposing unit touches it.
     */
    public static int coins = 0;
    public static int killScore = 0;
    public static int spareCounter = 0;
    public boolean animated;
    public boolean drawSprite = false;
    public boolean selected;
    public boolean highlighted;
    public boolean locked;
    public boolean hidden;
    /**
     * Added to the negative damage amount of touch attacks by mo_types 5 and 12, so a positive
     * bonus softens each hit: power 30 with a bonus of 10 deals 20 before the random spread.
     */
    public static int touchBonus = 0;
    /**
     * A unit's hit on an enemy is critical when randomNonNegativeBelow(critRange) returns 4, so
     * the default 20 gives about one critical in 20 hits; a range of 4 or less never gives one.
     */
    public int critRange = 20;
    private int thinkDelay = 3000;
    /**
     * Passed through FixedPoint.shiftBits to set homing speed; kinds 9 and 10 raise it by 10 every
     * tick, while kinds 16 to 18 keep it unchanged.
     */
    private int angle = 30;
    public byte layer;
    public boolean pinned;
    /**
     * A projectile with this set is removed as soon as it touches ground. Kinds 3, 5, 6, 22 and 25
     * clear it.
     */
    private boolean repeatable = true;
    /**
     * A critical projectile is not spent when it hits, and it scores 1 point instead of 2 for its
     * shooter's team.
     */
    private boolean critical;
    /**
     * Makes a player shot add to hitCounts at most once, however many targets it passes through.
     */
    private boolean counted;
    /**
     * Projectile kind as given to spawnProjectile (21 for spawnImpact); tick, onCollide, moveBy
     * and destroy branch on it. Objects that are not projectiles keep 0.
     */
    private byte kind = 0;
    /**
     * Weapon slot of a player shot, the index into spawnCounts and hitCounts; shots from anyone
     * else keep -1.
     */
    private byte statIndex = -1;
    /**
     * Damage carried by a projectile, or the coin amount for kind 10. remove() sets it to 0, and
     * onCollide ignores a projectile whose value is 0.
     */
    private int value;
    /**
     * Damage dealt by a unit's attack; 0 disables its attacks in onCollide.
     */
    public int power;
    /**
     * Projectile velocity, kept apart from dx and dy because moveBy overwrites those with the
     * movement actually applied.
     */
    private int moveX;
    private int moveY;
    /**
     * world.spawnTime at which a kind 7 projectile last left a trail puff; the next puff needs
     * spawnTime to have moved past it.
     */
    private long lastSpawnTime;
    /**
     * Object that fired this projectile. onCollide never lets a projectile hit its own parent and
     * credits score and defeats to it.
     */
    private MapObject parent;
    public static byte weaponCode = 8;
    /**
     * Sprite set for each prop subType 0 to 7 built by the spawner constructor; subType 6 adds an
     * offset chosen by the background mode.
     */
    private static short[] subTypeSprites = {0, 0, 0, 1, 0, 131, 132, 34};
    public static byte[] spriteMap;
    /**
     * Per-weapon shot and hit counters for the current level, indexed by statIndex;
     * accumulateStats folds them into totalSpawns and totalHits and clears them.
     */
    private static int[] spawnCounts = new int[7];
    private static int[] hitCounts = new int[7];
    private static int[] totalSpawns = new int[7];
    private static int[] totalHits = new int[7];
    /**
     * moveBy holds team-0 objects of mo_type 1 between playerMinX and playerMaxX, in fixed units.
     */
    public static int playerMinX;
    public static int playerMinY;
    public static int playerMaxX;
    public static int playerMaxY;
    /**
     * Map size in fixed units, the pixel size shifted left by 10, set by setWorld.
     */
    public static int worldWidth;
    private static int worldHeight;
    /**
     * Marks that slopeTable has been built; setWorld rebuilds it only while this differs from
     * 10240.
     */
    private static int slopeTableKey;
    /**
     * Live particle and live effect counts. Each spawn method refuses new objects at 10, and
     * destroy decrements particleCount for mo_type 2 and effectCount for mo_types 4 and 6.
     */
    private static int particleCount;
    private static int effectCount;
    // A drop of kind k shows animation k of its sprite set and gives item k.
    public static byte[] animIndexTable = new byte[128];
    /**
     * Filled as the identity, so every subType from 0 to 127 maps to itself; a negative subType
     * would index below the table.
     */
    static
    {
        for (int i = 0; i < animIndexTable.length; i++)
            animIndexTable[i] = (byte) i;
    }
    /**
     * Drop subType for each weapon slot, used by onHit when a unit holding a weapon falls in game
     * mode 1.
     */
    public static byte[] weaponDropKinds = new byte[7];
    /**
     * Shape of each tile id, which is the row of slopeTable used for its surface.
     */
    private static byte[] tileShapes;
    /**
     * Tile id per [column][row]; -1 marks an empty cell.
     */
    private static short[][] tileMap;
    public static byte[][][] animSets;
    /**
     * Platform tiles can be landed on from above and are passed from below; solid tiles block from
     * every direction.
     */
    private static boolean[] platformTiles;
    private static boolean[] solidTiles;
    /**
     * Row holding the ground surface of each column; moveBy lands objects there and snaps onto it
     * from non-solid tiles above.
     */
    public static byte[] groundRows;
    /**
     * Surface height in fixed units above each tile's bottom edge, indexed [shape][pixel column
     * 0..15].
     */
    private static int[][] slopeTable;
    // cos(0..90 degrees) scaled by 1024, the 10-bit fixed point of FixedPoint after setup(10)
    public static int[] cosineTable = {
            1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994, 989,
            984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878,
            868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698,
            685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465,
            449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195,
            178, 160, 143, 125, 107, 89, 71, 54, 36, 18, 0};
    /**
     * The single marker shown below a landed mount; a new landing replaces it and mounting removes
     * it.
     */
    public static MapObject mountMarker;
    /**
     * Current level. Nearly every method reads it, including init, so setWorld must run before any
     * object is built.
     */
    public static GameScreen world;
    private static Random random = new Random();
    public boolean gravityOn = true;
    /**
     * Whether updateAnimation wraps a finished sequence back to its start; it is cleared in the
     * air, where the last frame is held instead.
     */
    private boolean loopAnimation = true;
    public boolean collidable = true;
    /**
     * When true, moveBy skips tile contact and the collision passes that follow it.
     */
    public boolean ignoreMap;
    public boolean onGround;
    public boolean moving;
    public boolean animating;
    /**
     * Set while airborne; on landing it triggers dust and the landing sequence, then clears.
     */
    public boolean airFlag;
    public boolean flashing;
    /**
     * hitWall is set when moveBy clamps the object at a map edge and blocked when a solid tile
     * stops it; tick removes a projectile on either.
     */
    private boolean hitWall;
    private boolean blocked;
    /**
     * Visibility toggle for blinking objects. The carrier prop flips it every 50 ms, and landing
     * dust only appears while it is set.
     */
    public boolean blinkOn;
    /**
     * With trackSector set, moveBy looks the sector up again whenever sectorDirty is set or no
     * sector is known yet.
     */
    public boolean trackSector;
    private boolean sectorDirty = true;
    /**
     * For subType 1 props, the timed wander after coming into view; for a dead mount, the current
     * blink phase.
     */
    public boolean wandering;
    private boolean dead;
    /**
     * Object type: the code casts 1, 5 and 12 to BattleUnit; 2 is a particle, 3 a projectile, 4 an
     * effect, 6 debris, 7 a prop, 8 an item drop, 9 a weather drop, 10 a flag, 11 a mount, and 13
     * to 18 are popups.
     */
    public byte mo_type = 0;
    /**
     * Effect kind for mo_type 4 and drop kind for mo_type 9.
     */
    private byte spawnKind;
    /**
     * 0 faces left and 1 faces right; moveBy sets it from the horizontal movement.
     */
    public byte facing = 1;
    /**
     * Facing last handed to setFrameSet, so the frame set only changes on a turn.
     */
    private byte lastFacing = facing;
    public byte frameIndex;
    public byte animIndex;
    public byte team = 0;
    /**
     * Side a projectile hit from: 0 when it was moving left, 1 otherwise; startDeath throws the
     * fallen unit by it.
     */
    public byte hitSide;
    public byte subType;
    /**
     * Vertical bob of subType 3 props, swinging between 0 and 5 pixels; the item drop constructor
     * stores its itemLevel here.
     */
    private byte bobOffset;
    private byte bobStep = 1;
    /**
     * Bottom-left corner in fixed units. Because y grows upward, draw flips it against the screen
     * height.
     */
    public int posX;
    public int posY;
    /**
     * Position before the last moveBy, read by swept bounds and by trySweepMove.
     */
    private int prevX;
    private int prevY;
    /**
     * Velocity going into a move; after moveBy, the movement actually applied this frame.
     */
    public int dx;
    public int dy;
    public int width;
    public int height;
    public int halfWidth;
    /**
     * Collision box built by updateBounds and compared by overlaps. For objects that are not
     * animated, boundsTop is posY and boundsBottom posY + height.
     */
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    /**
     * Particle color channels with 8 fractional bits, stepped every tick by dR, dG and dB.
     */
    private int colorR;
    private int colorG;
    private int colorB;
    private int dR;
    private int dG;
    private int dB;
    public int maxLife = 255;
    /**
     * A life of -1 makes damage ignore the object; popups and several effects count life down by
     * lifeDelta each tick.
     */
    public int life = 255;
    private int lifeDelta = -5;
    public int drawOffsetY;
    /**
     * Subtracted from the vertical speed on every moveBy while gravityOn; the carrier prop reuses
     * it as a tick counter.
     */
    public int gravity = 1000;
    /**
     * Closest approach found so far in one collision pass; trySweepMove lowers them to keep the
     * nearest hit first.
     */
    private int absDx;
    private int absDy;
    public long now;
    public long flashStart;
    /**
     * Milliseconds the hurt flash lasts after startFlash.
     */
    public long flashDuration = 600L;
    public long lastFrameTime;
    /**
     * Milliseconds per frame in updateAnimation; number popups (mo_type 13) hold their number here
     * instead.
     */
    public long frameDelay = 70L;
    private long lastHitTime;
    /**
     * Milliseconds a knocked-down unit waits after its knockdown animation ends before it gets up.
     */
    public short hitRecovery;
    /**
     * A unit's hit counts toward its combo when it lands within comboWindow ms of the previous
     * one.
     */
    private int comboCount = 0;
    private int comboWindow = 1000;
    private long lastComboTime;
    /**
     * Number drawn by damage, coin and upgrade popups.
     */
    private int pointsValue = 0;
    private String label;
    private long wanderStart;
    public long lastBlink;
    public byte[] frameSeq;
    public byte[][] animations;
    public Sprite[] frames;
    public Sprite animation;
    public Sprite auxSpriteA;
    public Sprite auxSpriteB;
    public SceneObject node;
    public SceneObject sector;
    public SceneObject spawner;
    public static short[] shortTable;
    /**
     * Nine bytes read by readMapData right after the set count.
     */
    private static byte[] slotBytes = new byte[9];
    public static long totalScore;
    private static long totalPlayTime;
    public static long levelScore;
    public static short[] frameShorts;
    public static int[] frameInts;
    public static int[] colorTable = new int[8];
    public static short[] offsetTable = new short[8];
    public static byte[] flagBytes;
    public static int tableSize;
    public static byte[][] byteRows;
    public static byte[] levelBytes;
    public static long[] longTable;
    public static boolean[] flagTable;
    public static int defaultSpeed = 2048;
    public static byte[] spawnBytes;
    public static int[][] pathGrid;
    public static int[][] costGrid;
    public static int[][] heightGrid;
    public static int[][] zoneGrid;
    public static int[] zoneIndex;
    public static byte[] hurtSeq;
    /**
     * One-frame sequences that startDeath chooses between by hitSide.
     */
    public static byte[] deathSeqLeft = {0};
    public static byte[] deathSeqRight = {0};
    public static int[] levelInts;
    public static byte[] itemCosts;
    public static byte[] itemLevels;
    public static byte[] itemKinds;
    public static byte[] itemStocks;
    public static byte[] itemIcons;
    /**
     * Index 2 is the damage of item projectiles 16 to 18.
     */
    public static byte[] itemDamage = {30, 30, 30};
    private static long lastSaveTime = 0L;
    public int timeLimit = 60000;
    /**
     * Whether the last updateBounds built the attack box; onCollide only lets unit attacks land
     * when it did.
     */
    private boolean attackBoxBuilt;
    /**
     * Frame sequences per posture, filled by readMapData and chosen by pickPosture; shortSets
     * holds five unsigned values per sequence.
     */
    public static byte[][][] spriteSets;
    public static short[][][] shortSets;
    public static byte[] typeCodes;
    public static byte[][][] layoutBytes;
    public static short[][][] layoutShorts;

    /**
     * Selects the sequence group for posture from spriteSets and starts its first sequence at
     * frame 0. Callers often replace frameSeq right after, as spawnProjectile does by direction.
     */
    public final void pickPosture(byte posture)
    {
        animations = spriteSets[posture];
        frameIndex = 0;
        frameSeq = animations[0];
    }

    /**
     * Builds a collectable drop (mo_type 8) at pixel (x, y) moving dx, dy pixels per tick. Its
     * size always comes from the first frame of sprite set 25, whichever set it draws from.
     */
    public MapObject(int x, int y, int dx, int dy, byte subType, byte itemLevel)
    {
        init((byte) 8, x, y, Sprite.sprites[25][0].frameWidth, Sprite.sprites[25][0].frameHeight, false);
        drawSprite = true;
        animating = false;
        // The speeds arrive in pixels and are stored in fixed point.
        this.dx = dx << 10;
        this.dy = dy << 10;
        this.subType = subType;
        // SubTypes 6 to 8 draw from set 63; all others from set 25.
        if (this.subType < 9 && this.subType > 5)
            frames = Sprite.sprites[63];
        else
            frames = Sprite.sprites[25];
        if (this.subType == 41)
            drawSprite = false;
        // animIndex also picks what onCollide grants: below 12 goes to addItem, anything else to
        // addSecondaryItem.
        animIndex = animIndexTable[subType];
        frameIndex = 0;
        blinkOn = true;
        // Life -1 makes damage ignore the drop.
        life = -1;
        node = world.midLayer;
        team = 1;
        node.addChild(this, null);
        // The item level is kept in bobOffset.
        this.bobOffset = itemLevel;
        trackSector = true;
    }

    public MapObject()
    {
    }

    /**
     * Returns a value from -(max-1) to max-1, since Java's % keeps the sign of nextInt(); for max
     * 5 the result lies in -4..4. A max of 0 throws ArithmeticException.
     */
    public static final int randomBelow(int max)
    {
        return random.nextInt() % max;
    }

    /**
     * Normally 0..max-1. absValue(Integer.MIN_VALUE) stays negative, so on that one draw the
     * result is 0 or negative.
     */
    public static final int randomNonNegativeBelow(int max)
    {
        return absValue(random.nextInt()) % max;
    }

    public static final int nextRandom()
    {
        return random.nextInt();
    }

    // Floating number popup; the number is kept in frameDelay.
    private static void spawnNumberPopup(int x, int y, int number, int drift)
    {
        MapObject mapObject = new MapObject();
        // init takes whole pixels, so the fixed-point coordinates are shifted down.
        mapObject.init((byte) 13, x >> 10, y >> 10, 0, 0, true);
        // From the default life of 255, losing 10 per tick removes the popup after 26 ticks while
        // it rises one pixel per tick.
        mapObject.lifeDelta = -10;
        mapObject.gravityOn = false;
        mapObject.collidable = false;
        mapObject.animating = false;
        mapObject.frameDelay = number;
        mapObject.node = world.effects;
        mapObject.node.addChild(mapObject, null);
        mapObject.dy = 1024;
    }

    /**
     * Creates a floating text (mo_type 14) drawn one character per line, its characters swaying
     * one after another. A leading '$' drops the first three characters from the shown label,
     * while the offsets and lifetime still use the full text length.
     */
    public static final void spawnLabel(int x, int y, String text, int padding)
    {
        MapObject mapObject = new MapObject();
        mapObject.init((byte) 14, x >> 10, y >> 10, 0, 0, true);
        mapObject.lifeDelta = -1;
        mapObject.gravityOn = false;
        mapObject.collidable = false;
        mapObject.animating = false;
        if (text.charAt(0) != '$')
            mapObject.label = text;
        else
            mapObject.label = text.substring(3);
        mapObject.node = world.effects;
        mapObject.charOffsets = new int[text.length()];
        mapObject.waveDown = true;
        // Offsets start as 0, 1, 2 and so on, so the column begins slanted before tick shapes the
        // wave.
        for (int i = 0; i < text.length(); i++)
            mapObject.charOffsets[i] = i;
        // The label lives 5 ticks per character at -1 per tick, so a five-character text lasts 25
        // ticks; cursor state 36 holds it for 350.
        mapObject.life = mapObject.maxLife = 5 * text.length();
        if (Game.cursorState == 36)
        {
            mapObject.maxLife = 350;
            mapObject.life = 350;
        }
        mapObject.node.addChild(mapObject, null);
        // It rises 4 pixels per tick; tick for mo_type 14 moves only vertically, so dx has no
        // effect there.
        mapObject.dy = 4096;
        mapObject.dx = -2048;
    }

    /**
     * Builds a map prop (mo_type 7) at a spawner's position with behaviour chosen by subType; -1
     * makes an invisible marker that does not animate. hitPoints becomes the starting life unless
     * the subType overrides it, and for subType 7 it picks the frame instead.
     */
    public MapObject(SceneObject spawner, byte subType, short hitPoints)
    {
        this.subType = subType;
        this.spawner = spawner;
        animating = true;
        frameDelay = 150L;
        flashDuration = 200L;
        // Props with a non-negative subType take their set from subTypeSprites; set 5 is loaded
        // before it is read.
        if (this.subType >= 0)
        {
            if (this.subType == 5)
            {
                Sprite.loadSpriteIndex(subTypeSprites[subType]);
            }
            frames = Sprite.sprites[subTypeSprites[subType]];
        }
        if (this.subType == 6)
        {
            // Background modes 0 to 2 use the next sets in order and mode 6 the fourth; any other
            // mode keeps the base set loaded above.
            switch (GameScreen.bgMode)
            {
                case 0:
                case 1:
                case 2:
                    Sprite.loadSpriteIndex(subTypeSprites[subType] + GameScreen.bgMode);
                    frames = Sprite.sprites[subTypeSprites[subType] + GameScreen.bgMode];
                    break;
                case 6:
                    Sprite.loadSpriteIndex(subTypeSprites[subType] + 3);
                    frames = Sprite.sprites[subTypeSprites[subType] + 3];
                    break;
                default:
                    break;
            }
        }
        // Props sit on backLayer unless subType 4 moves them to effects below.
        node = world.backLayer;
        boolean ignoreTerrain = false;
        switch (subType)
        {
            case -1:
                drawSprite = false;
                animating = false;
                break;
            case 0:
                pickPosture((byte) 0);
                blinkOn = true;
                hitPoints = 38;
                break;
            case 1:
                pickPosture((byte) 1);
                hitPoints = 114;
                break;
            case 2:
                pickPosture((byte) 3);
                hitPoints = 95;
                break;
            case 3:
                drawSprite = true;
                collidable = false;
                ignoreTerrain = true;
                animating = false;
                gravityOn = false;
                animIndex = 0;
                break;
            // The carrier prop, driven by its own tick branch; gravity starts at 0 because tick
            // counts delivery progress in it.
            case 4:
                node = world.effects;
                collidable = false;
                ignoreTerrain = true;
                animating = false;
                gravityOn = false;
                animIndex = 0;
                gravity = 0;
                animated = true;
                animation = new Sprite(Sprite.rollSprites);
                animation.assignSlots(5);
                animation.setAnimation(animation.idleAnim, facing, true, true);
                break;
            case 5:
                drawSprite = true;
                collidable = false;
                ignoreTerrain = true;
                animating = false;
                gravityOn = false;
                animIndex = 0;
                break;
            case 6:
                drawSprite = true;
                animating = false;
                gravityOn = false;
                animIndex = 0;
                break;
            case 7:
                drawSprite = true;
                collidable = false;
                ignoreTerrain = true;
                animating = false;
                gravityOn = false;
                // hitPoints of -1 means frame 0.
                if (hitPoints != -1)
                    animIndex = (byte) hitPoints;
                else
                    animIndex = 0;
                break;
            default:
                break;
        }
        // Life is set after the switch so the per-subType overrides above take effect.
        maxLife = hitPoints;
        life = hitPoints;
        team = 1;
        node.addChild(this, null);
        // Spawner coordinates are fixed point and are shifted to pixels for init; a -1 prop has no
        // frames and gets a zero size.
        if (this.subType >= 0)
            init((byte) 7, spawner.x >> 10, spawner.y >> 10, frames[0].frameWidth, frames[0].frameHeight, ignoreTerrain);
        else
            init((byte) 7, spawner.x >> 10, spawner.y >> 10, 0, 0, ignoreTerrain);
        // The carrier starts one width left of the view at the top of the map, held at x 0 or
        // more.
        if (subType == 4)
        {
            posX = world.viewLeft - width;
            posY = world.worldHeight << 10;
            if (posX < 0)
                posX = 0;
        }
    }

    /**
     * Binds the static map state to a new level. The player's x limits start as the whole map
     * width, and effectCount and particleCount are reset for the new level.
     */
    public static final void setWorld(GameScreen gs)
    {
        world = gs;
        // Both sizes are stored in fixed units, the map's pixel size shifted left by 10.
        worldWidth = playerMaxX = gs.worldWidth << 10;
        worldHeight = playerMaxY = gs.worldHeight << 10;
        playerMinY = 0;
        playerMinX = 0;
        tileMap = gs.tileGrid;
        platformTiles = gs.extraTiles;
        tileShapes = gs.tileBytes;
        solidTiles = gs.solidTiles;
        effectCount = 0;
        particleCount = 0;
        // Surface heights for each tile shape, built once
        if (slopeTableKey != 10240)
        {
            slopeTableKey = 10240;
            slopeTable = new int[7][16];
            // Each column is one pixel. Shape 0 is flat at 10 px; shape 1 rises half a pixel per
            // column from 10 to 17.5 px; shape 2 runs from -5 to 2.5 px; shape 3, filled by i from
            // 16 to 31, runs from 2 to 9.5 px.
            for (int i = 0; i < 32; i++)
            {
                int surface = i * 512 + 10240;
                if (i < 16)
                {
                    slopeTable[0][i] = 10240;
                    slopeTable[1][i] = surface;
                    slopeTable[2][i] = surface + 1024 - 16384;
                } else
                {
                    slopeTable[3][i - 16] = surface - 16384;
                }
            }
            // Shapes 4 to 6 are shapes 1 to 3 mirrored left to right.
            for (int i = 0; i < 16; i++)
            {
                slopeTable[4][i] = slopeTable[1][15 - i];
                slopeTable[5][i] = slopeTable[2][15 - i];
                slopeTable[6][i] = slopeTable[3][15 - i];
            }
        }
    }

    /**
     * Places the object at pixel (x, y) with the given pixel size, converting all of it to fixed
     * point. prevX and prevY match the position, so the first swept box covers only the object.
     * When a player exists, facing is turned toward it, 0 if the object stands to the player's
     * right, replacing the type-based facing chosen just before.
     */
    public final void init(byte objectType, int x, int y, int objectWidth, int objectHeight, boolean ignoreMap)
    {
        mo_type = objectType;
        posX = prevX = x << 10;
        posY = prevY = y << 10;
        width = objectWidth << 10;
        height = objectHeight << 10;
        halfWidth = width >> 1;
        this.ignoreMap = ignoreMap;
        switch (objectType)
        {
            case 5:
                if (GameScreen.reverseRoute)
                {
                    facing = 1;
                }
                break;
            case 12:
                facing = 0;
                break;
            default:
                break;
        }
        if (world.player != null)
        {
            if (posX > world.player.posX)
            {
                facing = 0;
                return;
            }
            facing = 1;
        }
    }

    /**
     * Tests this object's swept body box against every collidable object in list, then calls
     * onCollide for the contacts kept. list is a head node whose entries start at nextSibling; a
     * null list does nothing.
     */
    private void handleCollisions(SceneObject list)
    {
        SceneObject hits = new SceneObject();
        if (list == null)
            return;
        SceneObject entry = list.nextSibling;
        updateBounds(true, false);
        // Seeds the nearest-hit distances with the whole move, which trySweepMove then lowers.
        absDx = absValue(dx);
        absDy = absValue(dy);
        while (entry != null)
        {
            MapObject other = (MapObject) entry.payload;
            entry = entry.nextSibling;
            if (other.collidable && other != this && other.overlaps(this))
            {
                // When other is nearer than every earlier contact, the earlier ones are dropped so
                // the nearest stays first in hits.
                if (other.trySweepMove(this))
                    hits.clearChildren();
                hits.addChild(other, null);
                // trySweepMove moved this object's box while probing, so the swept box is rebuilt
                // before the next test.
                updateBounds(true, false);
            }
        }
        SceneObject hitNode;
        if ((hitNode = hits.nextSibling) != null)
        {
            for (; hitNode != null; hitNode = hitNode.nextSibling)
            {
                MapObject other;
                // Contacts whose animation is in slotV are skipped; running out of contacts ends
                // the method.
                for (other = (MapObject) hitNode.payload; other.animated && other.animation.getAnimIndex() == other.animation.slotV; other = (MapObject) hitNode.payload)
                {
                    if ((hitNode = hitNode.nextSibling) == null)
                        return;
                }
                // Only contacts that still overlap at this point reach onCollide.
                if (other.overlaps(this))
                    onCollide(other);
            }
        }
    }

    /**
     * Runs the handleCollisions pass with the attack box, for animated objects only. It applies
     * during slash, thrust, smash and spin; outside those only mo_type 5 with cursor state above 9
     * goes on, and a type 12 unit in slotO or slotP rebuilds its attack box first.
     */
    private void resolveCollisions(SceneObject list)
    {
        SceneObject hits = new SceneObject();
        if (list == null)
            return;
        SceneObject entry = list.nextSibling;
        if (animated)
        {
            if (animation.getAnimIndex() != animation.slashAnim && animation.getAnimIndex() != animation.thrustAnim
                    && animation.getAnimIndex() != animation.smashAnim && animation.getAnimIndex() != animation.spinAnim)
            {
                if (mo_type != 5 || Game.cursorState <= 9)
                    return;
                BattleUnit unit;
                if ((unit = (BattleUnit) this).type == 12 && (animation.getAnimIndex() == animation.slotO || animation.getAnimIndex() == animation.slotP))
                    updateBounds(true, true);
            } else
            {
                updateBounds(true, true);
            }
            absDx = absValue(dx);
            absDy = absValue(dy);
            while (entry != null)
            {
                MapObject other = (MapObject) entry.payload;
                entry = entry.nextSibling;
                if (other.collidable && other != this)
                {
                    // Each target gets a fresh unswept body box before the test.
                    other.updateBounds(true, false);
                    if (other.overlaps(this))
                    {
                        if (other.trySweepMove(this))
                            hits.clearChildren();
                        hits.addChild(other, null);
                        // trySweepMove replaced the box with a plain body box and cleared
                        // attackBoxBuilt, so the attack box is rebuilt.
                        updateBounds(true, true);
                    }
                }
            }
            SceneObject hitNode;
            if ((hitNode = hits.nextSibling) != null)
            {
                for (; hitNode != null; hitNode = hitNode.nextSibling)
                {
                    MapObject other;
                    (other = (MapObject) hitNode.payload).updateBounds(true, false);
                    for (; other.animated && other.animation.getAnimIndex() == other.animation.slotV; other = (MapObject) hitNode.payload)
                    {
                        if ((hitNode = hitNode.nextSibling) == null)
                            return;
                    }
                    if (other.overlaps(this))
                        onCollide(other);
                }
            }
        }
    }

    /**
     * Applies the effect of touching other, chosen by this object's mo_type: projectiles deal
     * value, units of mo_types 1, 5 and 12 deal power during attacks, and props, pickups, flags
     * and mounts react to units. Damage is always passed as a negative amount.
     */
    private void onCollide(MapObject other)
    {
        if (mo_type == 3)
        {
            // A value of 0 marks a projectile already removed.
            if (value == 0)
                return;
            // Only units and props other than the shooter are hit.
            if ((other.mo_type == 1 || other.mo_type == 5 || other.mo_type == 7 || other.mo_type == 12) && other != parent)
            {
                if (team != other.team)
                {
                    // A player shot counts one hit for its weapon and 5 level points once only.
                    if (!counted && statIndex != -1)
                    {
                        counted = true;
                        hitCounts[statIndex]++;
                        levelScore += 5L;
                    }
                    if (other.mo_type != 5 && other.mo_type != 12)
                    {
                        if (other.mo_type == 1)
                        {
                            BattleUnit unit;
                            // Role-3 units are hit only in game mode 1 or when not on the player's
                            // team, and units in phase 2 are never hit.
                            if (((unit = (BattleUnit) other).role != 3 || GameScreen.gameMode == 1 || other.team != world.player.team) && unit.phase != 2)
                            {
                                // A kind 10 coin adds its value to coins and shows a coin popup
                                // (mo_type 17) for 30 ticks.
                                if (kind == 10)
                                {
                                    coins += value;
                                    int x = other.posX;
                                    int y = other.posY;
                                    MapObject popup = new MapObject();
                                    popup.init((byte) 17, x >> 10, y >> 10, 30, 10, true);
                                    popup.lifeDelta = -1;
                                    popup.life = 30;
                                    popup.collidable = false;
                                    popup.animating = false;
                                    popup.gravityOn = false;
                                    popup.pointsValue = value;
                                    popup.node = world.effects;
                                    popup.node.addChild(popup, null);
                                    popup.dy = 2024;
                                } else if (kind == 17)
                                {
                                    BattleUnit.weaponList.addElement(new Building((byte) 1, 1));
                                    parent.hit = true;
                                } else if (kind == 18)
                                {
                                    BattleUnit.weaponList.addElement(new Building((byte) 2, 1));
                                    parent.hit = true;
                                } else if (kind == 16)
                                {
                                    BattleUnit.primaryItem = new Building((byte) 3, 1);
                                    parent.hit = true;
                                } else
                                {
                                    // A mounted unit's companion takes the damage, and the rider
                                    // only plays its hurt animation.
                                    if (unit.hasCompanion)
                                    {
                                        unit.companion.damage(-value, true, this);
                                        if (life != 0)
                                        {
                                            unit.animation.setAnimation(unit.animation.hurtAnim, facing, true, false);
                                        }
                                    } else
                                    {
                                        other.damage(-value, true, this);
                                    }
                                    // A unit killed by another unit's shot counts as a defeat for
                                    // the shooter.
                                    if (unit.life == 0 && parent != null && parent.mo_type == 1)
                                    {
                                        world.countDefeat(parent);
                                    }
                                }
                            }
                        } else
                        {
                            other.damage(-value, true, this);
                        }
                    } else if (kind != 18 && kind != 17 && kind != 16)
                    {
                        BattleUnit unit;
                        // A type 4 unit takes half damage without knockback, except in attack
                        // stages 3 and 5.
                        if ((unit = (BattleUnit) other).type == 4)
                        {
                            if (unit.attackStage != 3 && unit.attackStage != 5)
                            {
                                ((MapObject) unit).damage(-value / 2, false, this);
                            } else
                            {
                                ((MapObject) unit).damage(-value, true, this);
                            }
                        } else
                        {
                            ((MapObject) unit).damage(-value, true, this);
                        }
                    } else
                    {
                        // An item kind touching an enemy unit is spent: the shooter is marked and,
                        // if it is the player, loses its second weapon entry or primary item.
                        parent.hit = true;
                        if (parent == world.player)
                        {
                            if (kind == 17)
                            {
                                BattleUnit.weaponList.removeElementAt(1);
                            } else if (kind == 18)
                            {
                                BattleUnit.weaponList.removeElementAt(1);
                            } else if (kind == 16)
                            {
                                BattleUnit.primaryItem = null;
                            }
                        }
                    }
                    // Recorded for startDeath: 0 when the shot was moving left, 1 otherwise.
                    other.hitSide = dx < 0 ? (byte) 0 : (byte) 1;
                    // Kinds 5 and 6 score nothing for the shooter's team.
                    if (parent != null && kind != 5 && kind != 6)
                    {
                        int points = 2;
                        if (critical)
                        {
                            points = 1;
                        }
                        if (parent.team == 0)
                        {
                            world.scoreA += points;
                        } else if (parent.team == 1)
                        {
                            world.scoreB += points;
                        }
                    }
                }
                // This runs for same-team targets too, so a shot that is not critical, other than
                // kinds 0 and 2, is spent on any unit or prop it touches.
                if (!critical && kind != 0 && kind != 2)
                {
                    remove();
                    return;
                }
            }
        } else if (mo_type == 1)
        {
            // Units deal damage only during an attack animation whose attack box was built in this
            // pass.
            if (power == 0)
                return;
            if (animated && (animation.getAnimIndex() != animation.slashAnim && animation.getAnimIndex() != animation.thrustAnim
                    && animation.getAnimIndex() != animation.spinAnim && animation.getAnimIndex() != animation.smashAnim
                    && animation.getAnimIndex() != animation.slotN || !attackBoxBuilt))
                return;
            if ((other.mo_type == 5 || other.mo_type == 7 || other.mo_type == 12) && team != other.team)
            {
                levelScore += 5L;
                if (other.mo_type != 5 && other.mo_type != 12)
                {
                    if (other.mo_type != 7)
                    {
                        other.damage(-power, true, this);
                    }
                } else
                {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) other).type == 4)
                    {
                        if (unit.attackStage != 3 && unit.attackStage != 5)
                        {
                            ((MapObject) unit).damage(-power / 2, false, this);
                        } else
                        {
                            ((MapObject) unit).damage(-power, true, this);
                        }
                    } else
                    {
                        int damage;
                        // Critical hit triples the damage
                        if (randomNonNegativeBelow(critRange) == 4)
                        {
                            world.shaking = true;
                            GameScreen.shakeStartTime = world.gameTime;
                            damage = power * 3;
                        } else
                        {
                            damage = power;
                        }
                        ((MapObject) unit).damage(-damage, true, this);
                    }
                }
                // Hits within comboWindow ms extend the combo and a slower hit restarts it at 1;
                // three hits 400 ms apart with the default 1000 ms window give a combo of 3.
                if (now - lastComboTime < comboWindow)
                    comboCount++;
                else
                    comboCount = 1;
                if (comboCount > BattleUnit.bestCombo)
                    BattleUnit.bestCombo = comboCount;
                lastComboTime = now;
                // Only one combo popup exists at a time: older mo_type 15 popups in effects are
                // removed first.
                if (comboCount > 1)
                {
                    int x = other.posX + other.halfWidth;
                    int y = other.posY + other.height;
                    int combo = comboCount;
                    for (SceneObject entry = world.effects.nextSibling; entry != null; entry = entry.nextSibling)
                    {
                        if (((MapObject) entry.payload).mo_type == 15)
                            ((MapObject) entry.payload).remove();
                    }
                    MapObject popup = new MapObject();
                    popup.init((byte) 15, x >> 10, y >> 10, 0, 0, true);
                    popup.lifeDelta = -10;
                    popup.gravityOn = false;
                    popup.collidable = false;
                    popup.animating = false;
                    popup.comboCount = combo;
                    popup.node = world.effects;
                    popup.node.addChild(popup, null);
                    popup.dy = 1024;
                }
                if (other.mo_type == 5)
                    return;
            }
        } else if (mo_type == 5)
        {
            // Enemy units hit only in qualifying frames: types below 12 need slash, type 12 slash,
            // slotO or slotP, type 13 slash or smash, always with the attack box built.
            if (power == 0)
                return;
            if (animated)
            {
                BattleUnit self = (BattleUnit) this;
                if (animation.getAnimIndex() != animation.slashAnim && self.type < 12 || !attackBoxBuilt)
                    return;
                if (self.type == 12)
                {
                    if (animation.getAnimIndex() != animation.slashAnim && animation.getAnimIndex() != animation.slotP
                            && animation.getAnimIndex() != animation.slotO || !attackBoxBuilt)
                        return;
                } else if (self.type == 13 && animation.getAnimIndex() != animation.slashAnim && animation.getAnimIndex() != animation.smashAnim)
                {
                    return;
                }
            }
            if (other.mo_type == 1 && team != other.team)
            {
                levelScore += 5L;
                BattleUnit unit;
                if (((unit = (BattleUnit) other).role != 3 || GameScreen.gameMode == 1 || other.team != world.player.team) && unit.phase != 2)
                {
                    if (unit.hasCompanion)
                    {
                        unit.companion.damage(-power, true, this);
                        if (life != 0)
                        {
                            unit.animation.setAnimation(unit.animation.hurtAnim, facing, true, false);
                        }
                    } else
                    {
                        other.damage(-power + touchBonus, true, this);
                    }
                    if (unit.life == 0 && parent != null && parent.mo_type == 1)
                    {
                        world.countDefeat(parent);
                    }
                }
                return;
            }
        } else if (mo_type == 10)
        {
            // Touching the dropped-flag marker (subType 3) removes it; when it is
            // world.droppedFlag, that reference is cleared before removal.
            if (subType == 3 && other.mo_type == 1)
            {
                BattleUnit unit = (BattleUnit) other;
                if (this == world.droppedFlag)
                {
                    world.droppedFlag = null;
                    remove();
                    if (unit.team == 0)
                    {
                        unit.carryingFlag = true;
                        spawnEffect(world, (byte) 2, posX, posY + height, 0, 1024, 0, 0, 255);
                    } else
                    {
                        ((MapObject) null).life = -1;
                    }
                } else
                {
                    remove();
                    if (unit.team != 1)
                    {
                        ((MapObject) null).life = -1;
                        return;
                    }
                    unit.carryingFlag = true;
                }
            } else if (subType == 2)
            {
                if (life == -1 && other.mo_type == 1)
                {
                    BattleUnit unit = (BattleUnit) other;
                    if (other.team == 0)
                    {
                        if (this == null)
                        {
                            life = -2;
                            unit.carryingFlag = true;
                            for (int i = 0; i < 5; i++)
                            {
                                spawnEffect(world, (byte) 2, posX, posY + height, 0, 1024, 5, 5, 255);
                            }
                            return;
                        }
                        if (unit.carryingFlag)
                        {
                            unit.carryingFlag = false;
                            world.capturesTeam0++;
                            world.bonusKind = unit.team;
                            world.bonusStartTime = GameScreen.playTime;
                            ((MapObject) null).life = -1;
                            if (unit == world.player)
                            {
                                levelScore += 700L;
                                return;
                            }
                        }
                    } else
                    {
                        if (this == null)
                        {
                            life = -2;
                            unit.carryingFlag = true;
                            for (int i = 0; i < 5; i++)
                            {
                                spawnEffect(world, (byte) 2, posX, posY + height, 0, 1024, 5, 5, 255);
                            }
                            return;
                        }
                        if (unit.carryingFlag)
                        {
                            unit.carryingFlag = false;
                            world.capturesTeam1++;
                            world.bonusKind = unit.team;
                            world.bonusStartTime = GameScreen.playTime;
                            ((MapObject) null).life = -1;
                        }
                    }
                    return;
                }
            } else if (subType == 1 && other.mo_type == 1)
            {
                lastFrameTime = now;
                byte owner;
                if ((owner = ((byte[]) null)[bobStep]) == other.team && owner != -1)
                {
                    if (owner == 0)
                    {
                        ((short[]) null)[0] = 0;
                        ((short[]) null)[1] = 1000;
                        return;
                    }
                    ((short[]) null)[0] = 1000;
                    ((short[]) null)[1] = 0;
                } else
                {
                    if (other.team != 0)
                    {
                        ((short[]) null)[1] -= 50;
                        return;
                    }
                    ((short[]) null)[0] -= 50;
                    if (((short[]) null)[0] <= 0 && other == world.player)
                    {
                        levelScore += 200L;
                        return;
                    }
                }
                return;
            }
        } else if (mo_type == 7)
        {
            // The player touching a subType 6 prop while key bit 4 is held opens a choice whose
            // text is chosen by the prop's life: life 1 shows text 292. keyState is cleared so the
            // same press is not read again.
            if (other == world.player && subType == 6 && Game.cursorState > 9 && (GameCanvas.keyState & 4) != 0 && !GameScreen.choiceActive)
            {
                world.choiceText = new StringBuffer().append(SceneObject.getText(292 + life - 1)).append(SceneObject.getText(298)).toString();
                world.messageWaiting = true;
                GameScreen.choiceActive = true;
                world.messageReady = true;
                world.inputLocked = true;
                GameCanvas.keyState = 0;
                return;
            }
        } else if (mo_type == 8)
        {
            // A drop can be collected only once it has landed, and only by the player.
            if (onGround)
            {
                BattleUnit unit = (BattleUnit) other;
                if (other == world.player)
                {
                    unit.target = null;
                    if (unit == world.player)
                    {
                        levelScore += 50L;
                    }
                    remove();
                    life = -2;
                    if (animIndex < 12)
                    {
                        BattleUnit.addItem(animIndex, (byte) 1);
                        return;
                    }
                    BattleUnit.addSecondaryItem(animIndex, (byte) 1);
                }
                return;
            }
        } else if (mo_type == 11)
        {
            // In game mode 1 other units mount on touch, while the player needs key bit 4; a unit
            // that already has a companion cannot mount.
            if ((other != world.player && GameScreen.gameMode == 1 || other == world.player && (GameCanvas.keyState & 4) != 0)
                    && other.mo_type == 1 && !dead)
            {
                GameCanvas.keyState = 0;
                BattleUnit unit;
                if ((unit = (BattleUnit) other).hasCompanion)
                    return;
                animated = false;
                unit.mount();
                unit.companion = this;
                drawSprite = false;
                if (mountMarker != null)
                {
                    mountMarker.remove();
                    mountMarker = null;
                }
                subType = 2;
                return;
            }
        } else if (mo_type == 12)
        {
            if (power == 0)
                return;
            if (animated && animation.getAnimIndex() != animation.slashAnim && animation.getAnimIndex() != animation.smashAnim)
                return;
            BattleUnit unit;
            if (other.mo_type == 1 && team != other.team
                    && ((unit = (BattleUnit) other).role != 3 || GameScreen.gameMode == 1 || other.team != world.player.team)
                    && unit.phase != 2)
            {
                if (unit.hasCompanion)
                {
                    // A companion hit by a mo_type 12 attacker takes damage without knockback, so
                    // it neither flashes nor shows a damage popup.
                    unit.companion.damage(-power, false, this);
                    if (life != 0)
                    {
                        unit.animation.setAnimation(unit.animation.hurtAnim, facing, true, false);
                        return;
                    }
                } else
                {
                    other.damage(-power + touchBonus, true, this);
                }
            }
        }
    }

    // Steps the mover back along its path to find how close it got to this object.
    private boolean trySweepMove(MapObject other)
    {
        // The mover's position is saved so the probe can be undone at the end.
        int savedX = other.posX;
        int savedY = other.posY;
        int startX = other.prevX;
        int startY = other.prevY;
        int endX = other.posX;
        int endY = other.posY;
        int offsetX = endX - startX;
        int offsetY = endY - startY;
        // For a rightward move both ends follow the right edge, so the columns counted are those
        // of the leading edge.
        if (offsetX > 0)
        {
            startX += other.width;
            endX += other.width;
        }
        // Tiles are 16384 units wide. steps is the larger of the column and row counts spanned; a
        // move from x 0 to 40000 spans columns 0 to 2, giving 3 steps of 13333.
        int startCol = startX / 16384;
        int endCol = endX / 16384;
        int startRow = startY / 16384;
        int endRow = endY / 16384;
        int colSpan = absValue(startCol - endCol) + 1;
        int rowSpan;
        int steps = rowSpan = absValue(startRow - endRow) + 1;
        if (colSpan > rowSpan)
        {
            steps = colSpan;
        }
        int stepX = (endX - startX) / steps;
        int stepY = offsetY / steps;
        int x = startX;
        int y = startY;
        boolean touching = false;
        // Probes up to steps + 1 positions and stops at the first one that overlaps this object.
        for (int i = 0; i <= steps && !touching; i++)
        {
            x += stepX;
            y += stepY;
            other.posX = x;
            other.posY = y;
            other.updateBounds(false, false);
            if (overlaps(other))
            {
                touching = true;
            }
        }
        other.posX = savedX;
        other.posY = savedY;
        // Distance covered up to the step before contact.
        int distX = absValue(x - startX - stepX);
        int distY = absValue(y - startY - stepY);
        // Returns false unless the contact is nearer on at least one axis than the best so far; a
        // nearer one becomes the new best.
        if (distX >= other.absDx && distY >= other.absDy)
        {
            return false;
        }
        other.absDx = distX;
        other.absDy = distY;
        return true;
    }

    /**
     * Sets the box used for overlap tests. Swept boxes cover both prevX/prevY and posX/posY. For
     * animated objects the box comes from the current frame, with attackBox picking rect A (hit
     * area) instead of rect B (body). attackBoxBuilt records which one was last built, and onCollide
     * requires it for attacks.
     */
    private void updateBounds(boolean swept, boolean attackBox)
    {
        attackBoxBuilt = attackBox;
        int top = 0;
        int half;
        // Animated boxes are measured from the horizontal centre, half the width in, with the rect
        // edges given in pixels.
        int left = half = width >> 1;
        if (swept)
        {
            int right;
            int bottom;
            if (animated)
            {
                if (attackBox)
                {
                    left += animation.getRectA(0) << 10;
                    right = half + (animation.getRectA(2) << 10);
                    top = 0 - (animation.getRectA(3) << 10);
                    bottom = 0 - (animation.getRectA(1) << 10);
                } else
                {
                    left += animation.getRectB(0) << 10;
                    right = half + (animation.getRectB(2) << 10);
                    top = 0 - (animation.getRectB(3) << 10);
                    bottom = 0 - (animation.getRectB(1) << 10);
                }
            } else
            {
                right = width;
                bottom = height;
            }
            // The swept box spans both positions on each axis, whichever is larger.
            if (prevX > posX)
            {
                boundsLeft = posX + left;
                boundsRight = prevX + right;
            } else
            {
                boundsLeft = prevX + left;
                boundsRight = posX + right;
            }
            if (prevY > posY)
            {
                boundsTop = posY + top;
                boundsBottom = prevY + bottom;
                return;
            }
            boundsTop = prevY + top;
            boundsBottom = posY + bottom;
            return;
        }
        int right;
        int bottom;
        if (animated)
        {
            left += animation.getRectB(0) << 10;
            right = half + (animation.getRectB(2) << 10);
            top = 0 - (animation.getRectB(3) << 10);
            bottom = 0 - (animation.getRectB(1) << 10);
        } else
        {
            right = width;
            bottom = height;
        }
        boundsLeft = posX + left;
        boundsRight = posX + right;
        boundsTop = posY + top;
        boundsBottom = posY + bottom;
    }

    /**
     * Strict overlap test, so boxes that only touch edges do not count, and a zero-width box in
     * other never overlaps.
     */
    public boolean overlaps(MapObject other)
    {
        if (other.boundsLeft < boundsRight && other.boundsRight > boundsLeft && other.boundsTop < boundsBottom
                && other.boundsBottom > boundsTop && other.boundsLeft != other.boundsRight)
        {
            return true;
        }
        return false;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static final int absValue(int value)
    {
        if (value < 0)
            return -value;
        return value;
    }

    // Timed-drop intervals stay in milliseconds, the unit the drop countdown uses.
    public static final int convertTime(int ms)
    {
        return ms;
    }

    /**
     * Advances this object one frame according to mo_type. Any exception is logged with the type
     * and the object is removed, so a failing object is dropped rather than failing again every
     * frame.
     */
    public void tick()
    {
        try
        {
            // Team 0 reads world.frameTime and every other team world.effectTime; all timers in
            // this class compare against now.
            if (team == 0)
                now = world.frameTime;
            else
                now = world.effectTime;
            if (mo_type == 3)
            {
                if (team == 0)
                    now = world.frameTime;
                else
                    now = world.effectTime;
                // Each projectile kind chooses a flight pattern from the moveX and moveY set at
                // spawn.
                switch (kind)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                    case 15:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 25:
                        moveBy(moveX, moveY);
                        break;
                    case 3:
                        // Whenever the shown frame is number 0, kind 3 loses 1700 of horizontal
                        // speed toward zero and gains 1700 upward, then jitters by up to a pixel
                        // either way.
                        if (frameSeq[frameIndex] == 0)
                        {
                            frameDelay = 70L;
                            if (moveX > 0)
                            {
                                moveX -= 1700;
                            } else if (moveX < 0)
                            {
                                moveX += 1700;
                            }
                            moveY += 1700;
                        }
                        moveBy(moveX, moveY);
                        posY += randomBelow(1024);
                        break;
                    case 4:
                    case 14:
                        // moveBy leaves dy as the last applied vertical step, so feeding it back
                        // with gravity subtracted each call makes a falling arc.
                        moveBy(moveX, dy);
                        break;
                    case 6:
                        moveBy(moveX + (randomBelow(2) << 10), moveY + (randomBelow(2) + 1 << 10));
                        break;
                    case 7:
                        moveBy(moveX, moveY);
                        // A trail puff is left once per advance of world.spawnTime, behind the
                        // direction of travel.
                        if (world.spawnTime - lastSpawnTime > 0L)
                        {
                            lastSpawnTime = world.spawnTime;
                            if (dx > 0)
                            {
                                spawnEffect(world, (byte) 0, posX - width - 4096, posY + 5120, 0, 0, 2, 2, 200, true);
                                break;
                            }
                            spawnEffect(world, (byte) 0, posX + width, posY + 5120, 0, 0, 2, 2, 200, true);
                        }
                        break;
                    case 8:
                    {
                        moveBy(moveX, dy);
                        // Kind 8 leaves a puff behind it every tick.
                        if (dx > 0)
                        {
                            spawnEffect(world, (byte) 0, posX - 6000, posY + 6000, 0, 0, 2, 2, 140);
                            break;
                        }
                        spawnEffect(world, (byte) 0, posX + width - 11000, posY + 6000, 0, 0, 2, 2, 140);
                        break;
                    }
                    case 9:
                    case 10:
                    {
                        // Homing toward the player, speeding up over time
                        int distance = fixedDistance(posX, posY + height, world.player.posX, world.player.posY + world.player.height);
                        // dirX and dirY form the unit vector from this object's top edge to the
                        // player's top edge.
                        int dirX = FixedPoint.divide(FixedPoint.subtract(world.player.posX, posX), distance);
                        int dirY = FixedPoint.divide(FixedPoint.subtract(world.player.posY + world.player.height, posY + height), distance);
                        int speed = FixedPoint.multiply(90, FixedPoint.shiftBits(angle += 10));
                        moveX = FixedPoint.multiply(speed, dirX);
                        moveY = FixedPoint.multiply(speed, dirY);
                        moveBy(moveX, moveY);
                        break;
                    }
                    case 16:
                    case 17:
                    case 18:
                    {
                        // Homing toward the unit the script named (opcode 16 sets homingTarget)
                        int distance = fixedDistance(posX, posY + height, world.homingTarget.posX, world.homingTarget.posY + world.homingTarget.height);
                        int dirX = FixedPoint.divide(FixedPoint.subtract(world.homingTarget.posX, posX), distance);
                        int dirY = FixedPoint.divide(FixedPoint.subtract(world.homingTarget.posY + world.homingTarget.height, posY + height), distance);
                        // Same steering as kinds 9 and 10, but angle is not raised, so the speed
                        // stays fixed.
                        int speed = FixedPoint.multiply(90, FixedPoint.shiftBits(angle));
                        moveX = FixedPoint.multiply(speed, dirX);
                        moveY = FixedPoint.multiply(speed, dirY);
                        moveBy(moveX, moveY);
                        break;
                    }
                    default:
                        break;
                }
                // The shot dies on reaching the left, bottom or right map edge, or after a wall
                // clamp.
                life += lifeDelta;
                if (posX <= 0 || posY <= 0 || posX + width >= worldWidth || hitWall)
                {
                    life = 0;
                }
                // A live, unblocked shot survives unless it lands while repeatable or its one-shot
                // animation has finished; every other case removes it.
                if (life > 0 && !blocked)
                {
                    if (onGround && repeatable)
                    {
                        remove();
                        return;
                    }
                    if (animated && !animation.loops && animation.animFinished)
                    {
                        remove();
                        return;
                    }
                    return;
                }
                remove();
                return;
            }
            if (mo_type == 8)
            {
                // In game mode 1 a drop first makes a zero move as team 0, testing it against
                // enemyUnits, then its real move as team 1 against allyUnits, so both sides can
                // collect it. dx and dy are saved because the zero move overwrites them, and
                // gravity is off for it so the drop does not fall twice.
                if (GameScreen.gameMode == 1)
                {
                    gravityOn = false;
                    int savedDx = dx;
                    int savedDy = dy;
                    team = 0;
                    moveBy(0, 0);
                    gravityOn = true;
                    team = 1;
                    moveBy(savedDx, savedDy);
                } else
                {
                    moveBy(dx, dy);
                }
                // Landing stops horizontal sliding.
                if (onGround)
                {
                    dx = 0;
                    return;
                }
                return;
            }
            if (mo_type == 10)
            {
                // Flags look their sector up again every tick; in game mode 1 they do not move.
                sectorDirty = true;
                if (GameScreen.gameMode == 1)
                {
                    return;
                }
                moveBy(dx, dy);
                if (onGround)
                {
                    dx = 0;
                    return;
                }
                return;
            }
            if (mo_type == 7)
            {
                if (subType == 4)
                {
                    // Follows the player, hovering above, until it has delivered its load
                    int accelX = 0;
                    int accelY = 0;
                    int heightAbove = 0;
                    int offsetX = Integer.MAX_VALUE;
                    MapObject player;
                    // The carrier steers toward 96 pixels (98304) above the player's feet. gravity
                    // counts ticks spent within one pixel of that height while within about 25
                    // pixels horizontally. The load is released when gravity reaches 2; after that
                    // gravity counts the ticks of the flight off to the right, and the carrier is
                    // removed past viewRight once the count exceeds 6.
                    if ((player = world.player) != null && gravity < 2)
                    {
                        int playerFeet = player.posY + player.height;
                        heightAbove = posY - playerFeet;
                        offsetX = posX + halfWidth - (player.posX + player.halfWidth);
                        if (distanceBetween(this, player) > 10000 || heightAbove != 98304)
                        {
                            if (heightAbove < 98304)
                            {
                                accelY = 100;
                            } else if (heightAbove > 98304)
                            {
                                accelY = -100;
                            }
                            if (posX < player.posX)
                            {
                                accelX = 150;
                            } else
                            {
                                accelX = -150;
                            }
                        }
                    }
                    if (gravity >= 2)
                    {
                        accelX = 150;
                        accelY = 100;
                        gravity++;
                    }
                    int newDx;
                    if ((newDx = dx + accelX) < -2048)
                        newDx = -2048;
                    if (newDx > 2048)
                        newDx = 2048;
                    int newDy;
                    if ((newDy = dy + accelY) < -1024)
                        newDy = -1024;
                    if (newDy > 1024)
                        newDy = 1024;
                    // Marked grounded before the move, so moveBy sees no landing and leaves
                    // sectorDirty clear.
                    onGround = true;
                    moveBy(newDx, newDy);
                    dx = newDx;
                    dy = newDy;
                    if (posX >= world.viewRight && gravity > 6)
                    {
                        remove();
                    }
                    if (heightAbove < 99304 && heightAbove > 98304 && absValue(offsetX) < 26000)
                    {
                        gravity++;
                        // The load is released once, at the carrier's centre: its spawner is reset
                        // and fired, then dropped so it cannot fire again.
                        if (gravity == 2 && spawner != null)
                        {
                            spawner.timer = 0;
                            spawner.time = posX + halfWidth;
                            spawner.delay = posY + height / 2;
                            spawner.target = null;
                            spawner.activate();
                            spawner = null;
                        }
                    }
                    if (dx > 0)
                    {
                        randomBelow(3);
                    }
                    if (now - lastFrameTime > 50L)
                    {
                        lastFrameTime = now;
                        blinkOn = !blinkOn;
                    }
                    return;
                }
                moveBy(dx, dy);
                if (subType == 3)
                {
                    // Bobs between 0 and 5, reversing at each end.
                    bobOffset += bobStep;
                    if (bobOffset == 0)
                    {
                        bobStep = 1;
                        return;
                    }
                    if (bobOffset == 5)
                    {
                        bobStep = -1;
                        return;
                    }
                    return;
                }
                // A subType 1 prop starts a 7-second wander once it is on screen: from 5 s it
                // flashes every 2 * frameDelay ms, which is 300 ms with the prop default of 150,
                // and at 7 s it is removed.
                if (subType == 1 && !dead)
                {
                    if (wandering)
                    {
                        if (now - wanderStart > 5000L)
                        {
                            if (now - lastBlink > frameDelay << 1)
                            {
                                lastBlink = now;
                                startFlash();
                            }
                            if (now - wanderStart > 7000L)
                            {
                                wandering = false;
                                remove();
                                return;
                            }
                        }
                        return;
                    }
                    if (posX > world.viewLeft && posX < world.viewRight)
                    {
                        wanderStart = now;
                        wandering = true;
                        return;
                    }
                }
                return;
            }
            if (mo_type == 6)
            {
                moveBy(dx, dy);
                // Debris is removed once it lands or comes to rest.
                if (!onGround && (dx != 0 || dy != 0))
                {
                    return;
                }
                remove();
                return;
            }
            if (mo_type == 2)
            {
                // Colors step toward their end values while life fades by lifeDelta.
                colorR += dR;
                colorG += dG;
                colorB += dB;
                life += lifeDelta;
                if (life <= 0)
                {
                    life = 0;
                    remove();
                }
                // moveBy stores the halved step in dx and dy, so horizontal speed halves every
                // tick, and the vertical speed halves with gravity subtracted.
                moveBy(dx / 2, dy / 2);
                return;
            }
            if (mo_type == 4)
            {
                // Effects move without moveBy, so gravity, tiles and collisions never touch them.
                posX += dx;
                posY += dy;
                if (spawnKind == 2)
                {
                    // Kind 2 dust loses three quarters of its horizontal speed every tick: 2048
                    // becomes 512, then 128.
                    dx /= 4;
                }
                if (animations != null)
                {
                    updateAnimation();
                    return;
                }
                return;
            }
            // Popups rise by dy and vanish once life reaches 0.
            if (mo_type == 13)
            {
                moveBy(0, dy);
                life += lifeDelta;
                if (life <= 0)
                {
                    remove();
                    return;
                }
                return;
            }
            if (mo_type == 15)
            {
                moveBy(0, dy);
                life += lifeDelta;
                if (life <= 0)
                {
                    remove();
                    return;
                }
                return;
            }
            if (mo_type == 16)
            {
                // Damage popups also drift sideways; with gravity on, they rise briefly and then
                // fall.
                moveBy(dx, dy);
                life += lifeDelta;
                if (life <= 0)
                {
                    remove();
                    return;
                }
                return;
            }
            if (mo_type == 17)
            {
                moveBy(0, dy);
                life += lifeDelta;
                if (life <= 0)
                {
                    remove();
                    return;
                }
                return;
            }
            if (mo_type == 18)
            {
                moveBy(0, dy);
                life += lifeDelta;
                if (life <= 0)
                {
                    remove();
                    return;
                }
                return;
            }
            if (mo_type == 14)
            {
                // Wave effect: each character follows the one before it
                for (int i = charOffsets.length - 1; i > 0; i--)
                {
                    charOffsets[i] = charOffsets[i - 1];
                }
                // The lead offset swings between -11 and 11, one pixel per tick.
                if (waveDown)
                {
                    charOffsets[0]--;
                    if (charOffsets[0] < -10)
                    {
                        waveDown = false;
                    }
                } else
                {
                    charOffsets[0]++;
                    if (charOffsets[0] > 10)
                    {
                        waveDown = true;
                    }
                }
                moveBy(0, dy);
                life += lifeDelta;
                if (life <= 0)
                {
                    remove();
                    return;
                }
                return;
            }
            if (mo_type == 11)
            {
                // A mount falls until it lands; it then stops and, unless dead or a boss is
                // active, puts a new mountMarker near its top and sets subType 1.
                if (gravityOn)
                {
                    moveBy(dx, dy);
                    if (onGround)
                    {
                        gravityOn = false;
                        dy = 0;
                        dx = 0;
                        if (!dead)
                        {
                            if (mountMarker != null)
                            {
                                mountMarker.remove();
                            }
                            if (!BattleUnit.bossActive)
                            {
                                SceneObject spot;
                                (spot = new SceneObject()).x = posX + 6000;
                                spot.y = posY + height + 4000;
                                (mountMarker = new MapObject(spot, (byte) 3, (short) -1)).spawner = null;
                                subType = 1;
                            }
                        }
                    }
                } else
                {
                    // A landed mount still makes a zero move for collisions and animation.
                    moveBy(0, 0);
                }
                // A dead mount switches between frames 0 and 3 every 30 ms, puffing smoke each
                // time, and is removed 2000 ms after lastFrameTime.
                if (dead)
                {
                    if (now - lastBlink > 30L)
                    {
                        wandering = !wandering;
                        lastBlink = now;
                        spawnEffect(world, (byte) 2, posX + 4096, posY + 10000, dx >> 1, 2048, 15, 15, 255);
                    }
                    if (wandering)
                    {
                        animIndex = 3;
                    } else
                    {
                        animIndex = 0;
                    }
                    if (now - lastFrameTime > 2000L)
                    {
                        dead = false;
                        remove();
                        return;
                    }
                }
                return;
            }
            // Types without a branch of their own make a zero move: only gravity, tile contact and
            // collisions apply.
            if (mo_type != 9)
            {
                moveBy(0, 0);
                return;
            }
            // Weather drops of other kinds move through moveBy and end once landed or no longer
            // falling.
            if (spawnKind != 0 && spawnKind != 1)
            {
                moveBy(dx, dy);
                if (!onGround && dy != 0)
                {
                    return;
                }
                remove();
                return;
            }
            // Kinds 0 and 1 move directly and are removed outside the map columns, at row 0 or
            // below, once stopped, or left of the view.
            posX += dx;
            posY += dy;
            int col = posX / 16384;
            int row = posY / 16384;
            if (col < 0 || posX <= 0 || col >= world.cols - 1 || row <= 0 || dy == 0 || posX < world.viewLeft)
            {
                remove();
                return;
            }
            short tile;
            // Only platform tiles stop them. A drop still above a platform surface keeps falling;
            // below it, the drop snaps to the surface and is removed when that row is the column's
            // ground row or the drop is kind 0.
            if (row >= world.rows || (tile = tileMap[col][row]) <= 0 || !platformTiles[tile])
            {
                return;
            }
            byte shape = tileShapes[tile];
            int localX = posX - (col << 14) >> 10;
            if (posY - (row << 14) >= slopeTable[shape][localX])
            {
                return;
            }
            if (groundRows[col] == row || spawnKind == 0)
            {
                posY = slopeTable[shape][localX] + (row << 14);
                remove();
            }
            return;
        } catch (Exception e)
        {
            System.out.println("Error in MO/tick : ");
            e.printStackTrace();
            System.out.println(new StringBuffer().append("mo_type=").append(mo_type).toString());
            remove();
            return;
        }
    }

    /**
     * Moves by (speedX, speedY) in fixed units: applies gravity, steps through the tile grid in
     * sub-steps unless ignoreMap, runs the collision passes, then updates facing, animation and
     * sector. On return dx and dy hold the movement actually made. Units whose life is 0 also
     * advance their death sequence here.
     */
    public final void moveBy(int speedX, int speedY)
    {
        // Falling below the map bottom removes everything except projectiles, whose tick removes
        // them instead.
        if (posY < 0 && mo_type != 3)
        {
            remove();
            return;
        }
        if (animated)
        {
            if (life == 0)
            {
                if (mo_type == 5 || mo_type == 12)
                {
                    BattleUnit self = (BattleUnit) this;
                    // An ordinary enemy waits for its death animation to end, then leaves a coin
                    // (kind 10) moving toward the player and is removed.
                    if (animation.getAnimIndex() != animation.knockdownAnim && mo_type != 12)
                    {
                        if (animation.animFinished)
                        {
                            int side;
                            if (world.player.posX < posX)
                            {
                                side = 1;
                            } else
                            {
                                side = 0;
                            }
                            if (self.type < 12 && this != world.player && mo_type == 5)
                            {
                                // Defeated enemies leave a coin behind
                                spawnProjectile(this, world, (byte) 10, posX >> 10, (posY >> 10) + 20, side);
                                remove();
                                return;
                            }
                        }
                    } else
                    {
                        // Bosses, type 12 and up or mo_type 12, are destroyed at once, and life -1
                        // keeps this branch from running again; type 12 shows its knockdown and
                        // type 13 slotV.
                        if (self.type >= 12 || mo_type == 12)
                        {
                            destroy();
                            life = -1;
                            if (self.type == 12)
                            {
                                animation.setAnimation(animation.knockdownAnim, facing, true, true);
                                return;
                            }
                            if (self.type == 13)
                            {
                                animation.setAnimation(animation.slotV, facing, true, false);
                            }
                            return;
                        }
                        // Other fallen units switch to slotV once the current animation ends.
                        if (animation.animFinished)
                        {
                            animation.setAnimation(animation.slotV, facing, true, false);
                        }
                    }
                }
            } else if (animation.getAnimIndex() == animation.knockdownAnim)
            {
                // A knocked-down unit gets up after the animation ends and hitRecovery ms have
                // passed since lastHitTime.
                if (animation.animFinished && now - lastHitTime > hitRecovery)
                {
                    animation.setAnimation(animation.getUpAnim, facing, true, false);
                }
            } else if (animation.getAnimIndex() == animation.slotV && this != world.player && animation.animFinished)
            {
                BattleUnit self = (BattleUnit) this;
                if (self.type != 13)
                {
                    remove();
                }
                if (self.subType == 4)
                {
                    GameScreen.choiceActive = false;
                }
            }
        }
        // Gravity only applies while gravityOn, and falling is capped at 15 pixels per tick
        // (-15360).
        if (gravityOn && (speedY -= gravity) < -15360)
        {
            speedY = -15360;
        }
        SceneObject list;
        // Team 1 tests against allyUnits and other teams against enemyUnits; team-1 props other
        // than subType 6 use overlayB, and team-1 mo_type 12 units of type 16 stay on allyUnits.
        if (team == 1)
        {
            list = world.allyUnits;
        } else
        {
            list = world.enemyUnits;
        }
        if (team == 1 && mo_type == 7 && subType != 6)
        {
            list = world.overlayB;
        }
        if (team == 1 && mo_type == 12 && ((BattleUnit) this).type == 16)
        {
            list = world.allyUnits;
        }
        // Moving up clears the landing baseline, so only a real landing marks the sector below.
        boolean wasOnGround = speedY > 0 ? false : onGround;
        int stepY = speedY;
        int stepX = speedX;
        // Objects outside the slowed team's side move at a third of the speed
        if (world.bonusKind != -1 && team != world.bonusKind)
        {
            // For example, a step of 3072 becomes 1024.
            stepX /= 3;
            stepY /= 3;
        }
        // prevX and prevY must be saved before the move, since swept boxes and trySweepMove read
        // them.
        prevX = posX;
        prevY = posY;
        dx = stepX;
        dy = stepY;
        posX += dx;
        posY += dy;
        if (!ignoreMap)
        {
            // The tile probe follows the bottom-centre point.
            int startX = prevX + halfWidth;
            int startY = prevY;
            int centerX = posX + halfWidth;
            int travelX = dx;
            int travelY = dy;
            int minX = 0;
            int maxX = worldWidth;
            // Team-0 units of mo_type 1 are held between playerMinX and playerMaxX; all others
            // within the map.
            if (team == 0 && mo_type == 1)
            {
                minX = playerMinX;
                maxX = playerMaxX;
            }
            int overLeft;
            // Overshooting either edge pulls the move back so the box stays inside, and sets
            // hitWall.
            if ((overLeft = centerX - halfWidth - minX) < 0)
            {
                centerX -= overLeft;
                travelX -= overLeft;
                hitWall = true;
            }
            int overRight;
            if ((overRight = maxX - (centerX + halfWidth)) < 0)
            {
                travelX += overRight;
                hitWall = true;
            }
            // Rising leaves the ground; an object already grounded probes twice as far down.
            if (travelY > 0)
            {
                onGround = false;
            } else if (onGround)
            {
                travelY <<= 1;
            }
            int x = startX;
            int y = startY;
            int bottom = worldHeight;
            // The number of sub-steps comes from the travel in either direction, with one step
            // per half tile (8192) plus 2. For example, 20000 units to the right gives 2 + 2 = 4
            // steps of 5000.
            int stepsX = absValue(travelX) / 8192 + 2;
            int stepsY = absValue(travelY) / 8192 + 2;
            int steps = stepsX;
            if (stepsY > steps)
            {
                steps = stepsY;
            }
            int stepDx = travelX / steps;
            int stepDy = travelY / steps;
            // Before stepping, the tile one horizontal step ahead at the start height is checked.
            // A solid tile, a platform while airborne and not rising, or a platform while rising
            // more than 10 pixels above its bottom cancels horizontal movement and sets blocked.
            if (stepDx != 0)
            {
                int col = (x + stepDx) / 16384;
                int row = y / 16384;
                short tile;
                if (y < bottom && (tile = tileMap[col][row]) != -1
                        && (solidTiles[tile] || platformTiles[tile] && !onGround && travelY <= 0 || platformTiles[tile] && travelY > 0 && y > (row << 14) + 10240))
                {
                    stepDx = 0;
                    blocked = true;
                }
            }
            int lastY = startY;
            boolean stopped = false;
            boolean stepThrough = true;
            // Kind 3 projectiles stop at the first contact; every other object keeps stepping.
            if (mo_type == 3 && kind == 3)
            {
                stepThrough = false;
            }
            // Falling or level movement lands on ground and platform surfaces and stops against
            // solid tiles.
            if (travelY <= 0)
            {
                for (int i = 0; i < steps && !stopped; i++)
                {
                    x += stepDx;
                    y += stepDy;
                    int col = x / 16384;
                    int row = y / 16384;
                    int tileLeft = col << 14;
                    int tileBottom = row << 14;
                    // localX is the pixel column 0..15 inside the tile, the slopeTable index;
                    // localY is the height above the tile's bottom edge.
                    int localX = x - tileLeft >> 10;
                    int localY = y - tileBottom;
                    // Cells above the map top or at a negative column or row are skipped.
                    if (y < bottom && col >= 0 && row >= 0)
                    {
                        short tile = tileMap[col][row];
                        byte groundRow = groundRows[col];
                        // In the column's ground row any tile catches the object at its surface.
                        if (row == groundRow && tile != -1)
                        {
                            byte shape = tileShapes[tile];
                            int surface = slopeTable[shape][localX];
                            if (localY <= surface && travelY <= 0)
                            {
                                y = surface + tileBottom;
                                onGround = true;
                                if (!stepThrough)
                                {
                                    stopped = true;
                                }
                            }
                        } else if (tile != -1)
                        {
                            if (platformTiles[tile] && travelY <= 0)
                            {
                                byte shape = tileShapes[tile];
                                int surface = slopeTable[shape][localX];
                                // A platform only catches an object whose starting height was at
                                // or above its surface.
                                if (localY <= surface && travelY <= 0 && lastY >= tileBottom + surface)
                                {
                                    y = surface + tileBottom;
                                    onGround = true;
                                    if (!stepThrough)
                                    {
                                        stopped = true;
                                    }
                                }
                            } else
                            {
                                onGround = false;
                            }
                            // A solid tile undoes this step and cancels horizontal motion; steps--
                            // also shortens the remaining loop by one.
                            if (solidTiles[tile])
                            {
                                x -= stepDx;
                                y -= stepDy;
                                stepDx = 0;
                                blocked = true;
                                if (!stepThrough)
                                {
                                    stopped = true;
                                } else
                                {
                                    stepDx = 0;
                                    steps--;
                                }
                            } else if (row < groundRow)
                            {
                                short groundTile = tileMap[col][groundRow];
                                y = slopeTable[tileShapes[groundTile]][localX] + (groundRow << 14);
                                onGround = true;
                                if (!stepThrough)
                                {
                                    stopped = true;
                                }
                            }
                        } else
                        {
                            onGround = false;
                        }
                    }
                }
            } else
            {
                // Rising movement only stops against solid tiles, so platforms are passed from
                // below.
                for (int i = 0; i < steps && !stopped; i++)
                {
                    x += stepDx;
                    y += stepDy;
                    int col = x / 16384;
                    int row = y / 16384;
                    short tile;
                    if (y < bottom && (tile = tileMap[col][row]) != -1 && solidTiles[tile])
                    {
                        x -= stepDx;
                        y -= stepDy;
                        stepDx = 0;
                        blocked = true;
                        if (!stepThrough)
                        {
                            stopped = true;
                        } else
                        {
                            stepDx = 0;
                            steps--;
                        }
                    }
                }
            }
            // startX carries the halfWidth offset, so subtracting it leaves the pure movement to
            // add to prevX.
            int movedX = x - startX;
            int movedY = y - startY;
            dx = movedX;
            dy = movedY;
            posX = prevX + movedX;
            posY = prevY + movedY;
            if (collidable)
            {
                resolveCollisions(list);
                handleCollisions(list);
            }
        }
        // Shots of kinds 3, 10, 16, 17 and 18, enemy units and mo_type 12 also collide here,
        // outside the map check; when they use the map too, the pair runs twice in one move.
        if ((mo_type == 12 || kind == 3 || kind == 10 || mo_type == 5 || kind == 17 || kind == 18 || kind == 16) && collidable)
        {
            resolveCollisions(list);
            handleCollisions(list);
        }
        // Only a landing during this move marks the sector for a new lookup.
        sectorDirty = !wasOnGround && onGround;
        // Facing follows horizontal movement and stays unchanged while standing still.
        if (posX - prevX > 0)
        {
            facing = 1;
            moving = true;
        } else if (prevX - posX > 0)
        {
            facing = 0;
            moving = true;
        } else
        {
            moving = false;
        }
        if (lastFacing != facing)
        {
            lastFacing = facing;
            if (animated)
            {
                animation.setFrameSet(facing);
            }
        }
        if (animating)
        {
            updateAnimation();
        }
        if (trackSector)
        {
            if (sector == null)
            {
                sectorDirty = true;
            }
            if (sectorDirty)
            {
                sectorDirty = false;
                sector = world.getSectorAt(posX + halfWidth, posY);
            }
        }
    }

    /**
     * Draws the object with the screen offsets (offsetX, offsetY) in pixels. World y is flipped:
     * the on-screen top is the screen height minus the pixel y and height. Objects more than 100
     * pixels outside the view are skipped, except mo_types 1 and 12.
     */
    public final void draw(Graphics g, int offsetX, int offsetY)
    {
        int h = height >> 10;
        int w = width >> 10;
        int x = posX >> 10;
        int y = posY >> 10;
        int screenX;
        if ((screenX = offsetX + x) <= world.viewWidth + 100 && screenX + w >= -100 || mo_type == 1 || mo_type == 12)
        {
            if (mo_type == 2)
            {
                // Each channel keeps 8 fractional bits and & 0xff00 takes the whole part: colorR
                // of 200 << 8 lands as 0xC80000 in the red byte.
                g.setColor(0xff000000 | (colorR & 0xff00) << 8 | colorG & 0xff00 | colorB >> 8 & 0xff);
                g.fillRect(screenX, offsetY + GameCanvas.height - y - h, w, h);
                return;
            }
            if (mo_type == 13)
            {
                // The number popup stores its value in frameDelay, as set by spawnNumberPopup.
                Sprite.drawDigits(g, new StringBuffer().append("").append(frameDelay).toString(), screenX - 7, offsetY + GameCanvas.height - y, 3);
                return;
            }
            if (mo_type == 15)
            {
                // The combo popup is drawn at a fixed screen spot, not at the object.
                Sprite.sprites[113][0].drawAt(g, 0, 85);
                Sprite.drawSpriteString(g, Sprite.sprites[114], new StringBuffer().append("").append(comboCount).toString(), 60, 85, 19);
                return;
            }
            if (mo_type == 16)
            {
                Sprite.sprites[129][1].drawAt(g, screenX - 7 - 15, offsetY + GameCanvas.height - y - h + 10);
                Sprite.drawSpriteString(g, Sprite.sprites[114], new StringBuffer().append("").append(pointsValue).toString(), screenX - 7,
                        offsetY + GameCanvas.height - y - h, 19);
                return;
            }
            if (mo_type == 18)
            {
                Sprite.sprites[148][0].drawAt(g, screenX - 30 - 7, offsetY + GameCanvas.height - y - h - 85);
                return;
            }
            if (mo_type == 17)
            {
                Sprite.sprites[130][0].drawAt(g, screenX - 30 - 7, offsetY + GameCanvas.height - y - h - 85);
                Sprite.sprites[129][0].drawAt(g, screenX - 7 - 8, offsetY + GameCanvas.height - y - h - 80);
                Sprite.drawSpriteString(g, Sprite.sprites[114], new StringBuffer().append("").append(pointsValue).toString(), screenX - 7,
                        offsetY + GameCanvas.height - y - h - 87, 19);
                return;
            }
            if (mo_type == 14)
            {
                // Each character sits on its own line one font height apart, shifted sideways by
                // its wave offset.
                for (int i = 0; i < label.length(); i++)
                {
                    g.drawChar(label.charAt(i), charOffsets[i] + offsetX + x - 7,
                            offsetY + GameCanvas.height - y + i * Game.monoFont.getHeight() + 2, 0);
                }
                return;
            }
            // Sprites use viewHeight rather than the canvas height, add the shake offset while
            // shaking and subtract hudSlide.
            int baseY = offsetY + world.viewHeight - y - h;
            if (world.shaking)
            {
                baseY += world.shakeY;
            }
            int drawY = baseY - GameCanvas.hudSlide;
            if (mo_type == 7)
            {
                // subType 3 props draw two copies of frame 0 stacked 10 pixels apart, moved by the
                // bob.
                if (subType == 3)
                {
                    frames[0].drawAt(g, screenX + 40, drawY + drawOffsetY + bobOffset - 5);
                    frames[0].drawAt(g, screenX + 40, drawY + drawOffsetY + bobOffset - 15);
                    return;
                }
                // subType 7 props draw only while world.arrowVisible is set.
                if (subType == 7)
                {
                    if (world.arrowVisible)
                    {
                        frames[animIndex].drawAt(g, screenX, drawY + drawOffsetY);
                    }
                    return;
                }
            }
            byte frame;
            // Objects on the map take their frame from the current sequence; map-ignoring ones use
            // animIndex.
            if (!ignoreMap && frameSeq != null)
            {
                frame = frameSeq[frameIndex];
            } else
            {
                frame = animIndex;
            }
            if (mo_type == 1 && ((BattleUnit) this).phase != 0)
            {
                // Orbs circling the unit
                BattleUnit unit = (BattleUnit) this;
                int groundY = offsetY + GameCanvas.height - y;
                int centerX = offsetX + (posX + halfWidth >> 10);
                int orbitY = groundY - (height >> 11) - 6;
                int orbitAngle = unit.orbitAngle;
                Sprite[] orbs;
                if (unit.phase == 2)
                {
                    orbs = Sprite.sprites[31];
                } else
                {
                    orbs = Sprite.sprites[26];
                }
                int orbitX = centerX - (orbs[0].frameWidth >> 1);
                orbitY -= 35;
                int length = orbs.length;
                unit.orbFrame %= length;
                int orbFrame = unit.orbFrame;
                // Seven orbs 51 degrees apart, 357 in all, use successive frames; the 1024-scaled
                // cosine and sine shifted by 10 give offsets of orbitRadius pixels.
                for (int i = 0; i < 7; i++)
                {
                    int orbX = cosineFixed(orbitAngle) * unit.orbitRadius >> 10;
                    int orbY = sineFixed(orbitAngle) * unit.orbitRadius >> 10;
                    orbs[orbFrame].drawAt(g, orbitX + orbX, orbitY + orbY);
                    orbFrame = (orbFrame + 1) % length;
                    orbitAngle = (orbitAngle + 51) % 360;
                }
            }
            if (mo_type == 5 && flashing && ((BattleUnit) this).type < 12)
            {
                // Health bar shown while the enemy is flashing
                Sprite.sprites[19][0].drawAt(g, screenX, drawY - 20);
                // ratio scales life to 0..255 and the bar moves from red at 0 to blue at 255: life
                // 50 of 100 gives ratio 127, color (128, 0, 126), and 20 filled pixels on a
                // 40-pixel bar.
                int ratio = life * 255 / maxLife;
                int barWidth = Sprite.sprites[19][0].frameWidth - 4;
                if (ratio < 0)
                {
                    ratio = 0;
                }
                if (ratio > 255)
                {
                    ratio = 255;
                }
                int red = 255 + (ratio * -255 >> 8);
                int green = 0 + (ratio * 0 >> 8);
                int blue = 0 + (ratio * 255 >> 8);
                int filled = barWidth * ratio + 127 >> 8;
                g.setColor(red, green, blue);
                g.fillRect(screenX + 2, drawY - 20 + 2, filled, 3);
            }
            if (animated)
            {
                // Trail sprites trail the unit by four and two times its per-tick pixel step (dx
                // >> 8 and dx >> 9); they are hidden while input is locked and for weapon code 9
                // in slotJ.
                if (weaponCode != 9 || animation.getAnimIndex() != animation.slotJ)
                {
                    if (auxSpriteB != null && !world.inputLocked)
                    {
                        auxSpriteB.drawAnimated(g, screenX + (w >> 1) - (dx >> 8), drawY + h + (dy >> 8), world.stateCode == 0, facing == 0, false);
                    }
                    if (auxSpriteA != null && !world.inputLocked)
                    {
                        auxSpriteA.drawAnimated(g, screenX + (w >> 1) - (dx >> 9), drawY + h + (dy >> 9), world.stateCode == 0, facing == 0, false);
                    }
                }
                animation.drawAnimated(g, screenX + (w >> 1), drawY + h + drawOffsetY, world.stateCode == 0, facing == 0, false);
            }
            if (drawSprite)
            {
                frames[frame].drawAt(g, screenX, drawY + drawOffsetY);
            }
            paintExtra(g, screenX, offsetY + GameCanvas.height - y);
            return;
        }
        // Off-screen animated objects still advance their frame, so animFinished keeps updating.
        if (animated)
        {
            animation.animFinished = animation.advanceFrame();
        }
    }

    /**
     * Hook run after the standard drawing with the object's screen x and ground y; the base
     * version draws nothing.
     */
    public void paintExtra(Graphics g, int x, int y)
    {
    }

    /**
     * Chooses the sequence from ground contact, facing and movement, then advances it every
     * frameDelay ms. On the ground, slots 0 and 1 are walking left and right, 2 and 3 idle, 4 and
     * 5 landing; in the air 6 and 8 rise, 7 and 9 fall; 10 and 11 are the hurt flash. Errors are
     * printed and the frame is skipped.
     */
    private void updateAnimation()
    {
        try
        {
            byte[] oldSeq = frameSeq;
            if (onGround)
            {
                loopAnimation = true;
                if (airFlag && blinkOn)
                {
                    // Landing dust
                    spawnEffect(world, (byte) 2, posX - dx + (facing == 0 ? halfWidth : halfWidth - 6144), posY, -dx / 2, 2048, 1, 1, 255);
                }
                // The landing sequence plays only if one exists and the object has stopped moving
                // horizontally.
                if (airFlag && animations[4] != null && dx == 0)
                {
                    airFlag = false;
                    if (facing == 0)
                    {
                        frameSeq = animations[4];
                    } else
                    {
                        frameSeq = animations[5];
                    }
                } else
                {
                    airFlag = false;
                    if (facing == 0)
                    {
                        if (moving)
                        {
                            frameSeq = animations[0];
                        } else
                        {
                            frameSeq = animations[2];
                        }
                    } else if (moving)
                    {
                        frameSeq = animations[1];
                    } else
                    {
                        frameSeq = animations[3];
                    }
                }
            } else
            {
                loopAnimation = false;
                airFlag = true;
                if (dy > 0)
                {
                    if (facing == 0)
                    {
                        frameSeq = animations[6];
                    } else
                    {
                        frameSeq = animations[8];
                    }
                } else if (facing == 0)
                {
                    frameSeq = animations[7];
                } else
                {
                    frameSeq = animations[9];
                }
            }
            // The hurt sequence overrides the rest for flashDuration ms after startFlash, after
            // which flashing ends.
            if (flashing && now - flashStart < flashDuration && animations[10] != null)
            {
                if (facing == 0)
                {
                    frameSeq = animations[10];
                } else
                {
                    frameSeq = animations[11];
                }
            } else if (flashing && now - flashStart > flashDuration)
            {
                flashing = false;
            }
            // A new sequence restarts at frame 0 and waits a full frameDelay before advancing.
            if (frameSeq != oldSeq)
            {
                frameIndex = 0;
                lastFrameTime = now;
                return;
            }
            if (now - lastFrameTime > frameDelay)
            {
                lastFrameTime = now;
                frameIndex++;
                // At the end a looping sequence wraps, and one that does not loop holds its last
                // frame; projectiles always loop.
                if (frameIndex == frameSeq.length)
                {
                    if (mo_type == 3)
                    {
                        loopAnimation = true;
                    }
                    if (loopAnimation)
                    {
                        frameIndex = 0;
                        if (airFlag)
                        {
                            airFlag = false;
                        }
                    } else
                    {
                        frameIndex--;
                    }
                    // Effects end with their sequence.
                    if (mo_type == 4)
                    {
                        remove();
                    }
                    BattleUnit unit;
                    // Type 4 units chain attack stages: stage 3 ends into 5 and stage 4 into 2,
                    // with postures 17/18 and 19/20 by facing.
                    if (mo_type == 5 && (unit = (BattleUnit) this).type == 4)
                    {
                        boolean facingLeft = facing == 0;
                        switch (unit.attackStage)
                        {
                            case 3:
                                unit.attackStage = 5;
                                pickPosture(facingLeft ? (byte) 17 : (byte) 18);
                                break;
                            case 4:
                                unit.attackStage = 2;
                                pickPosture(facingLeft ? (byte) 19 : (byte) 20);
                                break;
                            default:
                                break;
                        }
                    }
                    // Kind 5 and 6 sparks end with their sequence.
                    if (mo_type == 3 && (kind == 5 || kind == 6))
                    {
                        remove();
                        return;
                    }
                } else
                {
                    MapObject dust;
                    // subType 2 props leave a slow dust puff on reaching their last frame.
                    if (frameIndex == frameSeq.length - 1 && mo_type == 7 && subType == 2
                            && (dust = spawnEffect(world, (byte) 2, posX + halfWidth - 2048, posY + height + 2048, 0, 2048, 5, 5, 255)) != null)
                    {
                        dust.frameDelay = 250L;
                    }
                }
            }
            return;
        } catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    private void startFlash()
    {
        flashing = true;
        flashStart = now;
    }

    /**
     * Spawns one 2x2 pixel particle (mo_type 2) fading from the start color to the end color.
     * Colors are 0..255, and fade must be from 1 to 255, since 255 / fade is used as a divisor.
     */
    public static final void spawnParticles(GameScreen gs, int x, int y, int spreadX, int spreadY, int startR, int startG, int startB,
            int endR, int endG, int endB, int fade)
    {
        int pixelX = x >> 10;
        int pixelY = y >> 10;
        // Up to 10 particles live at once, as with effects. Particles near the map border are
        // skipped.
        if (particleCount != 10)
        {
            if (pixelX <= 0 || pixelY <= 0 || pixelX + 2 >= gs.worldWidth || pixelY + 2 >= gs.worldHeight)
            {
                return;
            }
            particleCount++;
            MapObject particle = new MapObject();
            particle.init((byte) 2, pixelX, pixelY, 2, 2, false);
            particle.colorR = startR << 8;
            particle.colorG = startG << 8;
            particle.colorB = startB << 8;
            // With fade 40, 255 / 40 is 6, so red going from 255 to 0 steps by -65280 / 6 = -10880
            // per tick and reaches 0 after 6 ticks while life drops 40 per tick.
            particle.dR = (endR - startR << 8) / (255 / fade);
            particle.dG = (endG - startG << 8) / (255 / fade);
            particle.dB = (endB - startB << 8) / (255 / fade);
            particle.lifeDelta = -fade;
            // dx spreads either way; dy is made non-negative so particles start upward.
            particle.dx = randomBelow(spreadX) << 10;
            particle.dy = randomBelow(spreadY) << 10;
            particle.dy = absValue(particle.dy);
            particle.node = gs.effects;
            particle.node.addChild(particle, null);
            particle.mo_type = 2;
            particle.collidable = false;
            particle.ignoreMap = true;
        }
    }

    /**
     * Removal is deferred through removalList, so lists being walked this frame stay intact.
     * Zeroing value disables the projectile at once.
     */
    public final void remove()
    {
        world.removalList.addChild(this, null);
        value = 0;
    }

    /**
     * Detaches the object from its scene node, then runs its aftermath: spawner reports for units,
     * counter decrements for particles and effects, projectile explosions, prop debris and spawner
     * events, weather respawns.
     */
    public final void destroy()
    {
        if (animated && mo_type == 5)
        {
            BattleUnit unit;
            if ((unit = (BattleUnit) this).type == 12)
            {
                // Type 12 detaches before cursor state 12 or once life is -1, and with life -1
                // nothing else runs.
                if (Game.cursorState < 12 || life == -1)
                {
                    if (node != null)
                    {
                        node.removeChild(node.findChild(this));
                    }
                    node = null;
                    if (life == -1)
                    {
                        return;
                    }
                }
            } else if (unit.type == 13)
            {
                // Type 13 with life -1 does nothing; otherwise it detaches only before cursor
                // state 5.
                if (life == -1)
                {
                    return;
                }
                if (Game.cursorState < 5)
                {
                    if (node != null)
                    {
                        node.removeChild(node.findChild(this));
                    }
                    node = null;
                }
            } else
            {
                if (node != null)
                {
                    node.removeChild(node.findChild(this));
                }
                node = null;
            }
        } else if (mo_type == 12)
        {
            // mo_type 12 with life -1 only detaches; otherwise it stays attached and goes on to
            // the unit aftermath.
            if (life == -1)
            {
                if (node != null)
                {
                    node.removeChild(node.findChild(this));
                }
                node = null;
                return;
            }
        } else
        {
            if (node != null)
            {
                node.removeChild(node.findChild(this));
            }
            node = null;
        }
        switch (mo_type)
        {
            case 1:
            case 5:
            case 12:
            {
                BattleUnit unit;
                // The partner is told it lost its partner, and both links are cleared.
                if ((unit = (BattleUnit) this).partner != null)
                {
                    unit.partner.partnerLost = true;
                    unit.partner.partner = null;
                    unit.partner = null;
                }
                // Role 0 calls world.showFailure. Roles 2 and 4 report their position to their
                // group spawner, counting it down, or else to their home spawner; the home spawner
                // is always counted down and activated.
                if (unit.role != 2 && unit.role != 4)
                {
                    if (unit.role == 0)
                    {
                        world.showFailure();
                    }
                    break;
                }
                if (unit.groupSpawner != null)
                {
                    unit.groupSpawner.time = posX + halfWidth;
                    unit.groupSpawner.delay = posY + height / 2;
                    unit.groupSpawner.timer--;
                    unit.groupSpawner.activate();
                } else
                {
                    unit.homeSpawner.time = posX + halfWidth;
                    unit.homeSpawner.delay = posY + height / 2;
                }
                unit.homeSpawner.timer--;
                unit.homeSpawner.activate();
                return;
            }
            case 2:
                // Balances the increment made in spawnParticles.
                particleCount--;
                return;
            case 3:
                // Projectiles burst only while life is non-negative.
                if (life >= 0)
                {
                    switch (kind)
                    {
                        case 0:
                        case 2:
                        case 9:
                        case 10:
                        case 15:
                            spawnEffect(world, (byte) 0, posX - dx / 2, posY, 0, 1024, 3, 3, life);
                            spawnParticles(world, posX + halfWidth, posY + height / 2, 20, 60, 255, 0, 60, 0, 0, 0, 40);
                            spawnParticles(world, posX + halfWidth, posY + height / 2, 20, 60, 255, 0, 60, 0, 0, 0, 40);
                            spawnParticles(world, posX + halfWidth, posY + height / 2, 20, 60, 255, 100, 100, 0, 0, 0, 60);
                            break;
                        case 1:
                            spawnEffect(world, (byte) 1, posX, posY, moveX / 2, 3072, 3, 3, life - 30);
                            break;
                        case 4:
                        case 14:
                            if (parent == null)
                            {
                                spawnDebris(world, 1, posX, posY + 17000);
                                spawnDebris(world, 1, posX, posY + 17000);
                                spawnDebris(world, 1, posX, posY + 17000);
                            }
                            break;
                        // Kind 7 bursts into four sparks: kind 6 when fired by an enemy of mo_type
                        // 5, otherwise kind 5, each of which adds its own kind 6. Without an owner
                        // it also flashes the screen and counts down pendingPhase, locking input
                        // and setting state 4 when it reaches 0.
                        case 7:
                            if (parent != null && parent.mo_type == 5)
                            {
                                spawnProjectile(parent, world, (byte) 6, posX >> 10, posY >> 10, 0);
                                spawnProjectile(parent, world, (byte) 6, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                                spawnProjectile(parent, world, (byte) 6, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                                spawnProjectile(parent, world, (byte) 6, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                                break;
                            }
                            spawnProjectile(parent, world, (byte) 5, posX >> 10, posY >> 10, 0);
                            spawnProjectile(parent, world, (byte) 5, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                            spawnProjectile(parent, world, (byte) 5, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                            spawnProjectile(parent, world, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                            if (parent == null)
                            {
                                world.flashScreen = true;
                                if (--world.pendingPhase <= 0)
                                {
                                    world.inputLocked = true;
                                    world.stateCode = 4;
                                }
                            }
                            break;
                        case 8:
                            spawnProjectile(parent, world, (byte) 5, posX >> 10, posY >> 10, 0);
                            spawnProjectile(parent, world, (byte) 5, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                            spawnProjectile(parent, world, (byte) 5, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                            spawnProjectile(parent, world, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 4:
                // Balances the increments made in spawnEffect and spawnDebris.
                effectCount--;
                return;
            case 6:
                effectCount--;
                return;
            case 7:
                // The carrier prop leaves nothing behind.
                if (subType == 4)
                {
                    return;
                }
                if (subType != 3)
                {
                    int centerX = posX + halfWidth;
                    int centerY = posY + (height >> 1);
                    spawnEffect(world, (byte) 0, centerX, centerY, 512, 1024, 1, 8, 255);
                    spawnEffect(world, (byte) 0, centerX, centerY, -512, 1024, 2, 8, 255);
                    spawnEffect(world, (byte) 0, centerX, centerY, 512, 1024, 3, 8, 200);
                    if (subType != 1)
                    {
                        spawnDebris(world, 1, centerX, centerY);
                        spawnDebris(world, 1, centerX, centerY);
                    }
                    if (subType == 1)
                    {
                        // A subType 1 prop becomes a dead wreck added back to backLayer. Unless
                        // wandering, it turns its spawner into a team-1 BattleUnit and sets the
                        // spawner's timer to 1; a wandering one falls through to the spawner
                        // report below.
                        spawnDebris(world, 2, centerX, centerY);
                        spawnDebris(world, 2, centerX, centerY);
                        dead = true;
                        pickPosture((byte) 2);
                        collidable = false;
                        node = world.backLayer;
                        node.addChild(this, null);
                        if (!wandering)
                        {
                            if (spawner != null)
                            {
                                BattleUnit unit = new BattleUnit(spawner, null, (byte) 3, (byte) 2, posX, posY, world.enemyUnits);
                                unit.team = 1;
                                spawner.timer = 1;
                                spawner.target = null;
                                spawner = null;
                            }
                            return;
                        }
                    }
                }
                // Other props report their centre to their spawner and activate it.
                if (spawner != null)
                {
                    spawner.timer = 0;
                    spawner.time = posX + halfWidth;
                    spawner.delay = posY + height / 2;
                    spawner.target = null;
                    spawner.activate();
                    spawner = null;
                    return;
                }
                break;
            case 8:
                // A drop counts its spawner down and activates it.
                if (spawner != null)
                {
                    spawner.timer--;
                    spawner.activate();
                    spawner = null;
                    return;
                }
                break;
            case 9:
                // Each weather drop spawns its replacement, so the number falling stays constant;
                // a kind 0 drop ending inside the view also splashes.
                if (spawnKind == 0)
                {
                    spawnWeatherDrop(world, 0);
                    if (posX >= world.viewLeft && posX <= world.viewRight)
                    {
                        spawnParticles(world, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                        spawnParticles(world, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                        spawnParticles(world, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                        return;
                    }
                    break;
                }
                spawnWeatherDrop(world, 1);
                return;
            case 11:
                // A destroyed mount sends its rider into slotV.
                if (world.player.hasCompanion)
                {
                    world.player.animation.setAnimation(world.player.animation.slotV, facing, true, false);
                    return;
                }
                break;
            case 14:
                // A label expiring at cursor state 0 ends the level as won.
                if (Game.cursorState == 0)
                {
                    world.winLevel();
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static final MapObject spawnEffect(GameScreen gs, byte effectKind, int x, int y, int speedX, int speedY, int jitterX, int jitterY, int strength)
    {
        return spawnEffect(gs, effectKind, x, y, speedX, speedY, jitterX, jitterY, strength, false);
    }

    /**
     * Spawns an animated effect (mo_type 4) near (x, y) in fixed units, jittered by up to jitter -
     * 1 pixels either way. At most 10 effects and debris are spawned unless force is set; a
     * refused call returns null.
     */
    public static final MapObject spawnEffect(GameScreen gs, byte effectKind, int x, int y, int speedX, int speedY, int jitterX, int jitterY, int strength,
            boolean force)
    {
        if (effectCount == 10 && !force)
        {
            return null;
        }
        effectCount++;
        MapObject effect = new MapObject();
        int effectWidth = 0;
        int effectHeight = 0;
        int pixelX = x >> 10;
        int pixelY = y >> 10;
        // A jitter of 0 becomes 2, since randomBelow needs a non-zero bound.
        if (jitterX == 0)
        {
            jitterX = 2;
        }
        if (jitterY == 0)
        {
            jitterY = 2;
        }
        int startX = pixelX + randomBelow(jitterX);
        int startY = pixelY + randomBelow(jitterY);
        effect.gravityOn = false;
        effect.collidable = false;
        effect.spawnKind = effectKind;
        effect.animating = true;
        effect.dx = speedX;
        effect.dy = speedY;
        // Only kinds 0, 1, 2 and 5 set a posture, which the frameIndex line below needs.
        switch (effectKind)
        {
            case 0:
                effect.frameDelay = 70L;
                effect.frames = Sprite.sprites[16];
                effect.pickPosture((byte) 4);
                effectWidth = 16;
                effectHeight = 16;
                break;
            case 1:
                effect.frameDelay = 70L;
                effect.frames = Sprite.sprites[16];
                effect.pickPosture(speedX > 0 ? (byte) 6 : (byte) 33);
                effectWidth = 16;
                effectHeight = 16;
                break;
            case 2:
                effect.frameDelay = 70L;
                effect.frames = Sprite.sprites[32];
                effect.pickPosture((byte) 7);
                effectHeight = 6;
                effectWidth = 8;
                effect.drawSprite = true;
                break;
            case 5:
                effect.frameDelay = 70L;
                effect.frames = Sprite.sprites[16];
                effect.pickPosture(speedX > 0 ? (byte) 4 : (byte) 33);
                effectHeight = 38;
                effectWidth = 61;
                effect.drawSprite = true;
                break;
            default:
                break;
        }
        // strength is clamped to 0..255; 128 with an 8-frame sequence starts at frame (127 * 8) >>
        // 8 = 3.
        if (strength > 255)
        {
            strength = 255;
        }
        if (strength < 0)
        {
            strength = 0;
        }
        // Weaker effects start further into their animation
        effect.frameIndex = (byte) ((255 - strength) * effect.frameSeq.length >> 8);
        // The effect is placed with its middle on y.
        effect.init((byte) 4, startX, startY - effectHeight / 2, effectWidth, effectHeight, false);
        effect.node = gs.effects;
        effect.node.addChild(effect, null);
        return effect;
    }

    /**
     * Spawns one weather drop (mo_type 9) on farLayer at a random x inside the view, falling 6000
     * to 8999 units per tick. Kind 0 starts at 1.5 times the map height; kind 1 starts at the
     * bottom of the camera view, half a view width to the right, drifting left up to 9 pixels per
     * tick.
     */
    public static final void spawnWeatherDrop(GameScreen gs, int dropKind)
    {
        MapObject drop;
        int x;
        int y;
        int pixelX;
        // Re-rolls x until its pixel value lies from 0 up to worldWidth.
        do
        {
            drop = new MapObject();
            x = (gs.viewRight + gs.viewLeft >> 1) + randomBelow(gs.viewRight - gs.viewLeft >> 1);
            y = worldHeight + (worldHeight >> 1);
        } while ((pixelX = x >> 10) < 0 || pixelX >= worldWidth);
        int pixelY = y >> 10;
        int startX = pixelX + randomBelow(5);
        if (dropKind == 0)
        {
            drop.gravityOn = false;
            drop.collidable = false;
            drop.animating = false;
            drop.dx = 0;
            drop.dy = randomBelow(3000);
            if (drop.dy > 0)
            {
                drop.dy = -drop.dy;
            }
            drop.dy -= 6000;
            drop.gravity = 0;
            drop.lifeDelta = 0;
            drop.ignoreMap = true;
            drop.frames = Sprite.sprites[40];
            drop.animIndex = 0;
            drop.init((byte) 9, startX, pixelY, 1, 7, false);
        } else
        {
            int splashY = (gs.camClampedY >> 10) + gs.viewHeight;
            drop.gravityOn = false;
            drop.collidable = false;
            drop.animating = false;
            drop.ignoreMap = true;
            drop.dx = randomBelow(10) << 10;
            drop.dy = randomBelow(3000);
            if (drop.dy > 0)
            {
                drop.dy = -drop.dy;
            }
            if (drop.dx > 0)
            {
                drop.dx = -drop.dx;
            }
            drop.dy -= 6000;
            int splashX = startX + 1 * gs.viewWidth / 2;
            drop.gravity = 0;
            drop.lifeDelta = 0;
            drop.frames = Sprite.sprites[33];
            // Drops drifting faster than about 5 pixels per tick use frame 1.
            if (drop.dx < -5000)
            {
                drop.animIndex = 1;
            }
            drop.init((byte) 9, splashX, splashY, 3, 3, false);
        }
        drop.node = gs.farLayer;
        drop.node.addChild(drop, null);
        drop.spawnKind = (byte) dropKind;
        drop.drawSprite = true;
    }

    /**
     * Creates a static marker on backLayer: types 0 to 2 show frame 0 for type 0 and frame 1
     * otherwise, raised 4 pixels; higher types show frame 0. Life -1 keeps damage off it, and its
     * sector is looked up at once.
     */
    public static final MapObject spawnMarker(GameScreen gs, int markerType)
    {
        MapObject marker;
        (marker = new MapObject()).animating = false;
        if (markerType < 3)
        {
            marker.animIndex = (byte) (markerType == 0 ? 0 : 1);
            marker.drawOffsetY = 4;
        } else
        {
            marker.animIndex = 0;
        }
        marker.node = gs.backLayer;
        marker.node.addChild(marker, null);
        marker.trackSector = true;
        marker.subType = (byte) markerType;
        marker.attachToMap();
        marker.life = -1;
        return marker;
    }

    /**
     * Spawns a debris chunk (mo_type 6, 8x8 pixels) near (x, y), sharing the limit of 10 with
     * effects, and returns null when full. It flies up 2 to 8 pixels per tick, drifts up to 5
     * either way and then falls under gravity.
     */
    private static MapObject spawnDebris(GameScreen gs, int debrisKind, int x, int y)
    {
        if (effectCount == 10)
        {
            return null;
        }
        effectCount++;
        MapObject debris = new MapObject();
        int pixelX = x >> 10;
        int pixelY = y >> 10;
        int startX = pixelX + randomBelow(5);
        int startY = pixelY + randomBelow(5);
        debris.collidable = false;
        debris.animating = false;
        debris.dx = randomBelow(6) << 10;
        debris.dy = randomBelow(4) << 10;
        debris.lifeDelta = 0;
        // randomBelow(4) gives at most 3 pixels, so this always applies: dy ends between 2048 and
        // 8192.
        if (debris.dy < 5120)
        {
            debris.dy = -debris.dy + 5120;
        }
        // Kinds 1 and 2 pick frame 0 or 1 at random, kind 2 shifted to 2 or 3; kind 3 uses frame 1
        // and any other kind frame 0.
        if (debrisKind != 1 && debrisKind != 2)
        {
            debris.animIndex = (byte) (debrisKind == 3 ? 1 : 0);
        } else
        {
            debris.animIndex = (byte) randomNonNegativeBelow(2);
            if (debrisKind != 1)
            {
                debris.animIndex = (byte) (debris.animIndex + 2);
            }
        }
        debris.init((byte) 6, startX, startY - 4, 8, 8, false);
        debris.node = gs.effects;
        debris.node.addChild(debris, null);
        return debris;
    }

    /**
     * Applies amount, negative to hurt, to life with a random spread of -4..4. A life of -1, or a
     * total of 0 or more, leaves the object untouched, so this never heals. With knockback the
     * target flashes and shows a damage popup that reads source's position, so source must not be
     * null then.
     */
    private void damage(int amount, boolean knockback, MapObject source)
    {
        if (mo_type == 1)
        {
            if (Game.invincible && this == world.player)
            {
                return;
            }
            BattleUnit self = (BattleUnit) this;
            if (amount < 0)
            {
                // Units keep running totals: damage taken here and, below, damage dealt by the
                // unit whose shot caused it.
                self.damageTaken -= amount;
            }
            if (source != null && source.mo_type == 3 && source.parent != null && source.parent.mo_type == 1)
            {
                ((BattleUnit) source.parent).damageDealt -= amount;
            }
        }
        // amount -30 with a spread of +2 gives -28: life 100 becomes 72 and the popup shows 28.
        int total = amount + randomBelow(5);
        if (life == -1)
        {
            return;
        }
        if (total >= 0)
        {
            return;
        }
        int newLife;
        // The new life is held between 0 and maxLife.
        if ((newLife = life + total) < 0)
        {
            newLife = 0;
        } else if (newLife > maxLife)
        {
            newLife = maxLife;
        }
        if (total < 0 && knockback)
        {
            startFlash();
            if (Game.cursorState != 34)
            {
                // Damage number popup
                int popupX = posX + halfWidth + randomBelow(40960);
                int popupY = posY + height + randomNonNegativeBelow(51200);
                int fromRight = posX < source.posX ? 1 : 0;
                MapObject popup = new MapObject();
                popup.init((byte) 16, popupX >> 10, popupY >> 10, 50, 30, true);
                popup.lifeDelta = -10;
                popup.life = 100;
                popup.collidable = false;
                popup.animating = false;
                popup.gravityOn = true;
                popup.pointsValue = -total;
                popup.node = world.effects;
                popup.node.addChild(popup, null);
                popup.dy = 1024;
                popup.trackSector = true;
                // It drifts away from the source.
                if (fromRight != 0)
                {
                    popup.dx = -1024;
                } else
                {
                    popup.dx = 1024;
                }
            }
        }
        if (newLife != life)
        {
            life = newLife;
            // Bosses of type 12 and up copy their life into world.bossHp.
            if (mo_type == 5 && ((BattleUnit) this).type >= 12)
            {
                world.bossHp = life;
            }
            // onHit runs only when life actually changed.
            onHit(source);
        }
    }

    /**
     * Reacts to a change of life caused by source. At 0 life it scores kills made by the player or
     * the player's projectiles, then starts the death of units or removes props and mounts; above
     * 0 it plays the hurt or knockdown animation of animated objects.
     */
    public final void onHit(MapObject source)
    {
        if (life == 0)
        {
            if (source != null && source == world.player || source != null && source.parent == world.player && source.mo_type == 3)
            {
                if (mo_type != 5 && mo_type != 12)
                {
                    if (mo_type == 7)
                    {
                        // subType 0 props are worth 100 points and subType 2 props 250, each with
                        // a number popup.
                        if (subType == 0)
                        {
                            levelScore += 100L;
                            spawnNumberPopup(posX + halfWidth, posY + (height >> 1), 100, -10);
                        } else if (subType == 2)
                        {
                            levelScore += 250L;
                            spawnNumberPopup(posX + halfWidth, posY + (height >> 1), 250, -10);
                        }
                    }
                } else
                {
                    levelScore += 50L;
                    if (Game.cursorState != 34)
                    {
                        // Experience carries over: each time it passes the player's experienceValue,
                        // that much is subtracted and the player upgrades once. For example, 50
                        // experience against a threshold of 20 gives two upgrades and leaves 10.
                        if ((experience += experienceValue) > world.player.experienceValue)
                        {
                            do
                            {
                                experience -= world.player.experienceValue;
                                world.player.upgrade(1);
                            } while (experience > world.player.experienceValue);
                            int x = world.player.posX;
                            int y = world.player.posY;
                            MapObject popup = new MapObject();
                            popup.init((byte) 18, x >> 10, y >> 10, 30, 10, true);
                            popup.lifeDelta = -1;
                            popup.life = 20;
                            popup.collidable = false;
                            popup.animating = false;
                            popup.gravityOn = false;
                            popup.pointsValue = value;
                            popup.node = world.effects;
                            popup.node.addChild(popup, null);
                            popup.dy = 2024;
                        }
                        // killScore grows by 10 per difficulty level, so each kill at difficulty 2
                        // adds 20.
                        killScore += difficulty * 10;
                        world.player.killCount++;
                    }
                }
            }
            if (mo_type == 11)
            {
                remove();
                return;
            }
            if (mo_type == 5)
            {
                BattleUnit self;
                // Role-3 enemies fall like units, enemies that are not animated vanish, and the
                // rest play their knockdown.
                if ((self = (BattleUnit) this).role == 3)
                {
                    startDeath(self);
                    return;
                }
                if (!animated)
                {
                    remove();
                    return;
                }
                animation.setAnimation(animation.knockdownAnim, facing, true, false);
            } else
            {
                if (mo_type == 1)
                {
                    BattleUnit self = (BattleUnit) this;
                    startDeath(self);
                    // A fallen unit counts a death, and the unit whose shot killed it gains a
                    // kill.
                    self.deaths++;
                    if (source != null && source.mo_type == 3 && source.parent != null && source.parent.mo_type == 1)
                    {
                        ((BattleUnit) source.parent).killCount++;
                    }
                    // In game mode 1 a unit holding a weapon other than slot 0 drops it, thrown
                    // against its movement with half its vertical speed.
                    if (GameScreen.gameMode == 1 && self.weaponIndex != 0)
                    {
                        new MapObject(self.posX >> 10, self.posY >> 10, -self.dx >> 10, self.dy >> 11, weaponDropKinds[self.weaponIndex],
                                (byte) self.weaponLevel);
                    }
                    return;
                }
                if (mo_type == 7)
                {
                    remove();
                    return;
                }
                if (mo_type == 12)
                {
                    return;
                }
            }
        } else if (animated)
        {
            if (source != null)
            {
                int effectX = posX + halfWidth;
                int effectY = posY + (height >> 1);
                int effectSpeed = 512;
                if (source.posX > posX)
                {
                    effectX = posX - width;
                    effectSpeed = -512;
                }
                // Coins and item kinds cause no reaction. Other hits spark and play hurt, or
                // knockdown with a screen shake when an animated source in slotJ, distinct from
                // slotI, dealt it.
                if (source.kind != 10 && 18 != source.kind && 17 != source.kind && 16 != source.kind)
                {
                    if (source.animated)
                    {
                        if (source.animation.getAnimIndex() == source.animation.slotJ && source.animation.slotJ != source.animation.slotI)
                        {
                            animation.setAnimation(animation.knockdownAnim, facing, true, false);
                            lastHitTime = now;
                            GameScreen.shakeStartTime = world.gameTime;
                            world.shaking = true;
                        } else
                        {
                            animation.setAnimation(animation.hurtAnim, facing, true, false);
                        }
                    } else
                    {
                        animation.setAnimation(animation.hurtAnim, facing, true, false);
                    }
                    spawnEffect(world, (byte) 5, effectX, effectY, effectSpeed, 1024, 1, 8, 255);
                }
                // Item kinds mark their shooter as having hit.
                if (16 == source.kind || source.kind == 17 || source.kind == 18)
                {
                    source.parent.hit = true;
                }
                return;
            }
            // Without a source only the hurt animation plays.
            animation.setAnimation(animation.hurtAnim, facing, true, false);
        }
    }

    /**
     * Switches a unit to its fallen state only once (state 1). It then throws the unit away from
     * hitSide, which records the side it was last hit from, and drops any carried flag where it
     * fell.
     */
    private void startDeath(BattleUnit unit)
    {
        if (unit.state != 1)
        {
            unit.clearAction();
            unit.state = 1;
            if (auxSpriteA != null)
            {
                auxSpriteA = null;
            }
            if (auxSpriteB != null)
            {
                auxSpriteB = null;
            }
            if (unit.animated)
            {
                unit.animation.setAnimation(animation.knockdownAnim, facing, true, false);
            }
            // hitSide 0 picks deathSeqLeft, facing 1 and a leftward throw; hitSide 1 the mirror of
            // each.
            unit.frameSeq = hitSide == 0 ? deathSeqLeft : deathSeqRight;
            facing = hitSide == 0 ? (byte) 1 : (byte) 0;
            unit.animIndex = 0;
            unit.animating = false;
            unit.frameIndex = 0;
            unit.collidable = false;
            unit.dy = unit.fallSpeedY;
            unit.dx = (hitSide == 0 ? -1 : 1) * unit.fallSpeedX;
            world.resetSelection();
            if (unit.carryingFlag)
            {
                // Drop the carried flag where the unit fell
                unit.carryingFlag = false;
                MapObject flag;
                (flag = spawnMarker(world, 3)).dy = unit.fallSpeedY;
                flag.dx = (unit.hitSide == 0 ? -1 : 1) * unit.fallSpeedX / 2;
                if (unit.team == 0)
                {
                    world.droppedFlag = flag;
                } else
                {
                    flag.animIndex = 1;
                }
            }
            unit.moveMode = 0;
            MapObject debris;
            // Debris kind 3 or 4 follows hitSide and flies 2000 units further along the unit's
            // throw, when the effect limit allows it.
            if ((debris = spawnDebris(world, hitSide == 0 ? 3 : 4, posX, posY + 3000)) != null)
            {
                debris.dx = unit.dx + (hitSide == 0 ? -1 : 1) * 2000;
                debris.dy = unit.dy + 2000;
            }
            if (this == null)
            {
                world.bossHp = 0;
            }
        }
    }

    public static int distanceBetween(MapObject first, MapObject second)
    {
        return distanceApprox(first.posX - second.posX, first.posY - second.posY);
    }

    // Approximate length of a vector without a square root
    public static int distanceApprox(int distX, int distY)
    {
        if (distX < 0)
        {
            distX = -distX;
        }
        if (distY < 0)
        {
            distY = -distY;
        }
        int minor;
        int major;
        if (distX < distY)
        {
            minor = distX;
            major = distY;
        } else
        {
            minor = distY;
            major = distX;
        }
        // For (3072, 4096): 4096 * 1007 + 3072 * 441 = 5479424, minus 4096 * 40 = 5315584, giving
        // 5191 against a true length of 5120.
        int approx = major * 1007 + minor * 441;
        if (major < minor << 4)
        {
            approx -= major * 40;
        }
        // The result is in the input units: the 1024 scale in the coefficients is removed by >> 10
        // with rounding.
        return approx + 512 >> 10;
    }

    /**
     * Sine scaled by 1024 from the 91-entry cosine table, using sin(a) = cos(90 - a);
     * sineFixed(30) reads cosineTable[60] = 512. angleDeg must not be negative, since % keeps a
     * negative sign and the index would leave the table.
     */
    public static int sineFixed(int angleDeg)
    {
        int angle;
        if ((angle = angleDeg % 360) < 180)
        {
            if (angle > 90)
            {
                return cosineTable[angle - 90];
            }
            return cosineTable[90 - angle];
        }
        // Angles 180 to 359 repeat the first half with the sign flipped.
        angle -= 180;
        if (angle > 90)
        {
            return -cosineTable[angle - 90];
        }
        return -cosineTable[90 - angle];
    }

    /**
     * Cosine scaled by 1024 with the same non-negative rule; cosineFixed(120) returns
     * -cosineTable[60] = -512.
     */
    public static int cosineFixed(int angleDeg)
    {
        int angle;
        if ((angle = angleDeg % 360) < 180)
        {
            if (angle > 90)
            {
                return -cosineTable[180 - angle];
            }
            return cosineTable[angle];
        }
        angle -= 180;
        if (angle > 90)
        {
            return cosineTable[180 - angle];
        }
        return -cosineTable[angle];
    }

    /**
     * The sector is looked up only once; later calls keep the one found.
     */
    public final void attachToMap()
    {
        if (sector == null)
        {
            sector = world.getSectorAt(posX, posY);
        }
    }

    /**
     * Reads the shared layout tables in order: a count with 4 shorts per entry; a type count with
     * a code byte and five records per type; a set count; 9 slot bytes; then for each set an entry
     * count and, per entry, a byte array and 5 unsigned bytes. Counts are single signed bytes, so
     * each must lie in 0..127.
     */
    public static final void readMapData(DataInputStream stream) throws IOException
    {
        byte count = stream.readByte();
        shortTable = new short[count * 4];
        for (int i = 0; i < count << 2; i++)
        {
            shortTable[i] = stream.readShort();
        }
        byte typeCount;
        typeCodes = new byte[typeCount = stream.readByte()];
        layoutBytes = new byte[typeCount][5][5];
        layoutShorts = new short[typeCount][5][5];
        for (int i = 0; i < typeCount; i++)
        {
            typeCodes[i] = stream.readByte();
            for (int j = 0; j < 5; j++)
            {
                // Each record holds three bytes, five shorts, then two more bytes.
                layoutBytes[i][j][0] = stream.readByte();
                layoutBytes[i][j][1] = stream.readByte();
                layoutBytes[i][j][2] = stream.readByte();
                layoutShorts[i][j][0] = stream.readShort();
                layoutShorts[i][j][1] = stream.readShort();
                layoutShorts[i][j][2] = stream.readShort();
                layoutShorts[i][j][3] = stream.readShort();
                layoutShorts[i][j][4] = stream.readShort();
                layoutBytes[i][j][3] = stream.readByte();
                layoutBytes[i][j][4] = stream.readByte();
            }
        }
        // The set count comes before the 9 slot bytes.
        byte setCount = stream.readByte();
        for (int i = 0; i < 9; i++)
        {
            slotBytes[i] = stream.readByte();
        }
        spriteSets = new byte[setCount][][];
        shortSets = new short[setCount][][];
        for (int i = 0; i < setCount; i++)
        {
            byte entryCount = stream.readByte();
            spriteSets[i] = new byte[entryCount][];
            shortSets[i] = new short[entryCount][5];
            for (int j = 0; j < entryCount; j++)
            {
                // These arrays are the frame sequences that pickPosture selects.
                spriteSets[i][j] = SceneObject.readBytes(stream);
                for (int k = 0; k < 5; k++)
                {
                    // Stored as unsigned bytes
                    shortSets[i][j][k] = stream.readByte();
                    if (shortSets[i][j][k] < 0)
                    {
                        shortSets[i][j][k] += 256;
                    }
                }
            }
        }
    }

    /**
     * Adds this level's hit, spawn, score and play time counters to the totals and clears the
     * per-level values.
     */
    public static final void accumulateStats(GameScreen gs)
    {
        for (int i = 0; i < 7; i++)
        {
            totalSpawns[i] += spawnCounts[i];
            totalHits[i] += hitCounts[i];
            hitCounts[i] = 0;
            spawnCounts[i] = 0;
        }
        totalScore += levelScore;
        levelScore = 0L;
        totalPlayTime += GameScreen.playTime;
        GameScreen.playTime = 0L;
    }

    /**
     * Clears only the totals; per-level counters and levelScore are left as they are.
     */
    public static final void resetStats()
    {
        for (int i = 0; i < 7; i++)
        {
            totalHits[i] = 0;
            totalSpawns[i] = 0;
        }
        totalScore = 0L;
        totalPlayTime = 0L;
    }

    /**
     * Fires a kind 21 spinning bolt (mo_type 3) at pixel (x, y) with the given pixel speeds,
     * flipped left for dir 1. Its speeds come from the caller, it always deals 30 and spends no
     * ammo; owners in phase 1 quadruple it.
     */
    public static final void spawnImpact(MapObject owner, GameScreen gs, byte impactKind, int x, int y, int speedX, int speedY, int dir)
    {
        MapObject bolt;
        (bolt = new MapObject()).drawSprite = true;
        bolt.parent = owner;
        bolt.kind = 21;
        bolt.animating = true;
        if (owner != null)
        {
            bolt.team = owner.team;
        } else
        {
            bolt.team = 0;
        }
        if (owner != null && owner == gs.player)
        {
            bolt.statIndex = (byte) ((BattleUnit) owner).weaponIndex;
            spawnCounts[bolt.statIndex]++;
        }
        bolt.gravityOn = false;
        bolt.value = 30;
        bolt.moveX = speedX << 10;
        bolt.moveY = speedY << 10;
        bolt.animated = true;
        bolt.animation = new Sprite(Sprite.spinSprites);
        bolt.animation.setAnimation(0, dir, true, true);
        bolt.drawSprite = false;
        bolt.animating = false;
        bolt.pickPosture((byte) 23);
        bolt.lifeDelta = 0;
        bolt.frameIndex = 0;
        // Right-facing bolts use sequence 3 and left-facing ones sequence 2; a left bolt starts 13
        // pixels, its width, further left.
        if (bolt.animations != null)
        {
            bolt.frameSeq = bolt.animations[3];
            if (dir == 1)
            {
                x -= 13;
                bolt.moveX = -bolt.moveX;
                bolt.frameSeq = bolt.animations[2];
            }
        }
        bolt.init((byte) 3, x, y - 2, 13, 4, false);
        if (owner != null)
        {
            bolt.node = owner.node == gs.allyUnits ? gs.overlayB : gs.overlayA;
        } else
        {
            bolt.node = gs.overlayB;
        }
        bolt.node.addChild(bolt, null);
        if (owner != null && owner.mo_type == 1 && ((BattleUnit) owner).phase == 1)
        {
            bolt.value <<= 2;
        }
    }

    /**
     * Creates a projectile of the given kind at (x, y) in pixels. dir 1 flips it to the left and
     * shifts it back by its width. Shots from owners in allyUnits, or with no owner, go to
     * overlayB; others go to overlayA. Player shots are counted per weapon.
     */
    public static final void spawnProjectile(MapObject owner, GameScreen gs, byte projectileKind, int x, int y, int dir)
    {
        MapObject shot;
        (shot = new MapObject()).drawSprite = true;
        shot.parent = owner;
        shot.kind = projectileKind;
        shot.animating = true;
        if (owner != null)
        {
            shot.team = owner.team;
        } else
        {
            shot.team = 0;
        }
        int shotWidth = 0;
        int shotHeight = 0;
        if (owner != null && owner == gs.player)
        {
            shot.statIndex = (byte) ((BattleUnit) owner).weaponIndex;
            spawnCounts[shot.statIndex]++;
        }
        // Each case sets damage, speed in fixed units per tick for dir 0 and sprites; the speed is
        // negated for dir 1 below.
        switch (projectileKind)
        {
            case 0:
                shot.gravityOn = false;
                // Damage grows with difficulty: difficulty 2 makes this 60.
                shot.value = difficulty * 30;
                shot.moveX = 10240;
                shot.moveY = 0;
                shot.animated = true;
                shot.animation = new Sprite(Sprite.hurtSprites);
                shot.animation.assignSlots(22);
                shot.animation.setAnimation(0, dir, true, true);
                shot.drawSprite = false;
                shot.animating = false;
                shot.pickPosture((byte) 23);
                shotWidth = 13;
                shotHeight = 4;
                shot.lifeDelta = 0;
                break;
            case 1:
                // Kind 1 is a wide 61x10 beam placed one pixel lower.
                shot.gravityOn = false;
                shot.value = difficulty * 6;
                shot.moveX = 10240;
                shot.moveY = 0;
                shot.frames = Sprite.sprites[11];
                shot.pickPosture((byte) 25);
                shotWidth = 61;
                shotHeight = 10;
                y--;
                shot.lifeDelta = 0;
                shot.animating = false;
                break;
            case 2:
                shot.animated = true;
                shot.animation = new Sprite(Sprite.fallSprites);
                shot.animation.assignSlots(23);
                shot.animation.setAnimation(0, dir, true, true);
                shot.drawSprite = false;
                shot.gravityOn = false;
                // powerMode makes kind 2 deal 900.
                if (Game.powerMode)
                {
                    shot.value = 900;
                } else
                {
                    shot.value = difficulty * 15;
                }
                shot.moveX = 10240;
                shot.moveY = 0;
                shot.animating = false;
                shot.pickPosture((byte) 24);
                shotWidth = 13;
                shotHeight = 4;
                shot.lifeDelta = 0;
                break;
            case 3:
                // Kind 3 stays in place and is critical, so it survives hits, and it vanishes on
                // touching ground.
                shot.drawSprite = false;
                shot.animated = true;
                shot.animation = new Sprite(Sprite.idleSprites);
                shot.animation.assignSlots(21);
                shot.animation.setAnimation(0, dir, true, false);
                shot.critical = true;
                shot.gravityOn = false;
                shot.value = difficulty << 3;
                shot.moveX = 0;
                shot.moveY = 0;
                shot.pickPosture((byte) 26);
                shotWidth = 16;
                shotHeight = 16;
                shot.lifeDelta = 0;
                shot.frameDelay = 150L;
                shot.repeatable = false;
                break;
            case 4:
                // Kind 4 is thrown in an arc, starting 7 pixels per tick upward with gravity on;
                // without an owner it moves 2 pixels sideways instead of 6.
                shot.value = difficulty * 15;
                shot.moveX = 6144;
                if (owner == null)
                {
                    shot.moveX = 2048;
                }
                shot.moveY = 7168;
                shot.dy = 7168;
                shot.frames = Sprite.sprites[18];
                shot.pickPosture((byte) 27);
                if (dir == 1)
                {
                    shot.frameSeq = shot.animations[0];
                } else
                {
                    shot.frameSeq = shot.animations[1];
                }
                shotWidth = 8;
                shotHeight = 8;
                shot.lifeDelta = 0;
                break;
            case 5:
            case 6:
            {
                // Kind 5 also launches a kind 6 spark with dir 0, while kind 6 throws two particle
                // bursts and spreads wider. Both are critical sparks dealing 1 that vanish on
                // landing.
                shot.critical = true;
                int spreadX = 2;
                int spreadY = 2;
                shot.frameDelay = 150L;
                if (projectileKind == 6)
                {
                    if (owner != null)
                    {
                        shot.frameDelay = 50L;
                    } else
                    {
                        shot.frameDelay = 200L;
                    }
                    spreadX = 5;
                    spreadY = 3;
                    spawnParticles(gs, x << 10, y << 10, 60, 60, 255, 255, 0, 129, 129, 129, 30);
                    spawnParticles(gs, x << 10, y << 10, 60, 60, 255, 0, 0, 129, 129, 129, 30);
                } else
                {
                    spawnProjectile(owner, gs, (byte) 6, x, y, 0);
                }
                shot.gravityOn = false;
                shot.value = 1;
                shot.moveX = randomBelow(spreadX) << 10;
                shot.moveY = randomBelow(spreadY) + 1 << 10;
                shot.frames = Sprite.sprites[16];
                shot.pickPosture((byte) 28);
                shotWidth = 16;
                shotHeight = 16;
                shot.lifeDelta = 0;
                shot.repeatable = false;
                break;
            }
            case 7:
                shot.gravityOn = false;
                // Kind 7 deals 20 when fired by an enemy of mo_type 5 and 50 otherwise.
                if (owner != null && owner.mo_type == 5)
                {
                    shot.value = 20;
                } else
                {
                    shot.value = 50;
                }
                shot.moveX = 7168;
                shot.moveY = 0;
                shot.pickPosture((byte) 29);
                shotWidth = 8;
                shotHeight = 8;
                shot.lifeDelta = 0;
                break;
            case 8:
                shot.value = 60;
                // Shots from mo_type 12 owners vary their speed from 4 to 9 pixels per tick.
                if (owner != null && owner.mo_type == 12)
                {
                    shot.moveX = randomNonNegativeBelow(6) + 4 << 10;
                } else
                {
                    shot.moveX = 6144;
                }
                shot.moveY = 3048;
                shot.dy = 3048;
                shot.frames = Sprite.sprites[13];
                shot.pickPosture((byte) 30);
                shotWidth = 8;
                shotHeight = 8;
                shot.lifeDelta = 0;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // Kinds 9 to 13 are coin-like drops worth 1 to 3; kind 10 stays 10 and the rest
                // become 9, and kinds below 11 use set 10 while the others use set 9.
                shot.gravityOn = false;
                shot.value = 1 + randomNonNegativeBelow(3);
                shot.moveX = 2048;
                shot.moveY = 2048;
                shot.frames = Sprite.sprites[projectileKind < 11 ? 10 : 9];
                shot.pickPosture((byte) 21);
                shotWidth = 6;
                shotHeight = 6;
                shot.drawSprite = true;
                shot.lifeDelta = 0;
                shot.kind = projectileKind == 10 ? (byte) 10 : (byte) 9;
                shot.frameDelay = 100L;
                shot.animating = false;
                break;
            case 14:
                shot.animating = false;
                shot.value = difficulty * 10;
                shot.moveX = 6144;
                shot.moveY = 10240;
                shot.dy = 10240;
                // mo_type 12 owners throw this kind slower and spend one ammo.
                if (owner != null && owner.mo_type == 12)
                {
                    shot.moveX = 6144;
                    shot.moveY = 6144;
                    shot.dy = 6144;
                    ((BattleUnit) owner).ammo--;
                }
                shot.frames = Sprite.sprites[15];
                shot.pickPosture((byte) 22);
                shotWidth = 8;
                shotHeight = 8;
                shot.lifeDelta = 0;
                shot.frameDelay = 150L;
                break;
            case 15:
                // Kind 15 starts moving down 3 pixels per tick with gravity on.
                shot.value = difficulty * 20;
                shot.frames = Sprite.sprites[28];
                shot.animIndex = 0;
                shotWidth = 18;
                shotHeight = 18;
                shot.drawOffsetY = 18;
                shot.lifeDelta = 0;
                shot.moveY = -3000;
                shot.animating = false;
                break;
            case 16:
                shot.gravityOn = false;
                // Item kinds 16 to 18 carry itemDamage[2] and drift half a pixel per tick.
                shot.value = itemDamage[2];
                shot.moveX = 512;
                shot.moveY = 512;
                shot.frames = Sprite.sprites[112];
                shot.pickPosture((byte) 21);
                shotWidth = 6;
                shotHeight = 10;
                shot.drawSprite = true;
                shot.lifeDelta = 0;
                shot.kind = 16;
                shot.frameDelay = 100L;
                shot.animating = false;
                break;
            case 17:
            case 18:
                shot.gravityOn = false;
                shot.value = itemDamage[2];
                shot.moveX = 512;
                shot.moveY = 512;
                shot.frames = Sprite.sprites[63];
                shot.animIndex = (byte) (projectileKind == 17 ? 1 : 2);
                shotWidth = 16;
                shotHeight = 16;
                shot.drawSprite = true;
                shot.lifeDelta = 0;
                shot.kind = projectileKind == 18 ? (byte) 18 : (byte) 17;
                shot.frameDelay = 100L;
                shot.animating = false;
                break;
            case 19:
                shot.gravityOn = false;
                shot.critical = true;
                shot.animated = true;
                shot.animation = new Sprite(Sprite.castEffectSprites);
                shot.animation.setAnimation(0, dir, true, false);
                shot.drawSprite = false;
                shot.value = difficulty * 50;
                // Kind 19 appears at the player's x, 70 pixels above the player's bottom, whatever
                // x and y were passed.
                x = gs.player.posX >> 10;
                y = (gs.player.posY >> 10) + 70;
                shot.animIndex = 0;
                shotWidth = 18;
                shotHeight = 18;
                shot.drawOffsetY = 18;
                shot.lifeDelta = 0;
                shot.life = 18;
                shot.animating = false;
                break;
            case 20:
                shot.gravityOn = false;
                shot.value = difficulty * 40;
                shot.moveX = 10240;
                shot.moveY = 0;
                shot.animated = true;
                shot.animation = new Sprite(Sprite.castEffectSprites);
                shot.animation.setAnimation(1, dir, true, true);
                shot.drawSprite = false;
                shot.animating = false;
                shot.pickPosture((byte) 23);
                shotWidth = 13;
                shotHeight = 4;
                shot.lifeDelta = 0;
                break;
            case 21:
                shot.gravityOn = false;
                shot.value = difficulty * 40;
                shot.moveX = 10240;
                shot.moveY = 0;
                if (owner != null && owner.mo_type == 12)
                {
                    ((BattleUnit) owner).ammo--;
                }
                shot.animated = true;
                shot.animation = new Sprite(Sprite.spinSprites);
                shot.animation.setAnimation(0, dir, true, true);
                shot.drawSprite = false;
                shot.animating = false;
                shot.pickPosture((byte) 23);
                shotWidth = 13;
                shotHeight = 4;
                shot.lifeDelta = 0;
                break;
            case 22:
                shot.gravityOn = false;
                shot.critical = true;
                shot.animated = true;
                if (owner != null && owner.mo_type == 12)
                {
                    ((BattleUnit) owner).ammo--;
                }
                shot.animation = new Sprite(Sprite.spinSprites);
                shot.animation.setAnimation(1, dir, true, false);
                shot.drawSprite = false;
                shot.value = difficulty * 50;
                shot.repeatable = false;
                // Kind 22 appears at the player's x at height 150; kinds 24 and 25 below use
                // heights 300 and 50 in the same way.
                x = gs.player.posX >> 10;
                y = 150;
                shot.animIndex = 0;
                shotWidth = 18;
                shotHeight = 18;
                shot.drawOffsetY = 18;
                shot.lifeDelta = 0;
                shot.life = 38;
                shot.animating = false;
                break;
            case 24:
                shot.gravityOn = true;
                shot.critical = true;
                shot.animated = true;
                shot.animation = new Sprite(Sprite.reviveSprites);
                shot.animation.setAnimation(0, dir, true, true);
                shot.drawSprite = false;
                shot.value = difficulty * 70;
                shot.repeatable = true;
                // Kind 24 falls under a gravity of 10000 and, being repeatable, vanishes on
                // landing.
                shot.gravity = 10000;
                x = gs.player.posX >> 10;
                y = 300;
                shot.animIndex = 0;
                shotWidth = 18;
                shotHeight = 18;
                shot.drawOffsetY = 18;
                shot.lifeDelta = 0;
                shot.life = 38;
                shot.animating = false;
                break;
            case 25:
                shot.gravityOn = false;
                shot.critical = true;
                shot.animated = true;
                if (owner != null && owner.mo_type == 12)
                {
                    ((BattleUnit) owner).ammo--;
                }
                shot.animation = new Sprite(Sprite.handSprites);
                shot.animation.setAnimation(0, dir, true, false);
                shot.drawSprite = false;
                shot.value = difficulty * 70;
                shot.repeatable = false;
                x = gs.player.posX >> 10;
                y = 50;
                shot.animIndex = 0;
                shotWidth = 8;
                shotHeight = 8;
                shot.drawOffsetY = 18;
                shot.lifeDelta = 0;
                shot.life = 38;
                shot.animating = false;
                break;
            default:
                break;
        }
        // Sequence 3 faces right and 2 left; a left shot starts its width further left, so its
        // right end stays at x.
        shot.frameIndex = 0;
        if (shot.animations != null)
        {
            shot.frameSeq = shot.animations[3];
            if (dir == 1)
            {
                x -= shotWidth;
                shot.moveX = -shot.moveX;
                shot.frameSeq = shot.animations[2];
            }
        }
        shot.init((byte) 3, x, y - shotHeight / 2, shotWidth, shotHeight, false);
        // Coins, kind 3 and the item kinds pass through the tile map.
        if (projectileKind == 10 || projectileKind == 3 || projectileKind == 18 || projectileKind == 17 || projectileKind == 16)
        {
            shot.ignoreMap = true;
        }
        if (owner != null)
        {
            shot.node = owner.node == gs.allyUnits ? gs.overlayB : gs.overlayA;
        } else
        {
            shot.node = gs.overlayB;
        }
        shot.node.addChild(shot, null);
        // Shooters of mo_type 1 in phase 1 quadruple the damage, applied after every kind's value
        // is set.
        if (owner != null && owner.mo_type == 1 && ((BattleUnit) owner).phase == 1)
        {
            shot.value <<= 2;
        }
    }

    /**
     * Euclidean distance between two points, computed with FixedPoint arithmetic.
     */
    private static int fixedDistance(int x1, int y1, int x2, int y2)
    {
        return FixedPoint.sqrt(FixedPoint.add(FixedPoint.multiply(FixedPoint.subtract(x2, x1), FixedPoint.subtract(x2, x1)),
                FixedPoint.multiply(FixedPoint.subtract(y2, y1), FixedPoint.subtract(y2, y1))));
    }
}
