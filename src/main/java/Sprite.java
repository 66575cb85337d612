/*
 * Loads, caches and draws the game's images and frame-based animations, and also runs MIDI music.
 * It keeps two caches. imageCache holds decoded images and parsed .bin animation data by file
 * index, filled by loadSpriteGroup. sprites holds, per index, arrays of sliced, transformed or
 * overlaid image Sprites that loadSpriteIndex builds from the table loadSpriteHeader reads, so
 * loadSpriteHeader must run first. An animated Sprite holds a group of file indices; setAnimation
 * and advanceFrame step its state through a sequence, and drawFrame builds each frame from atlas
 * parts. loadLevelSprites and releaseAll free and reload whole index sets and repoint the static
 * shortcut fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Each instance is one of two kinds. An image sprite draws all or a rectangle of an Image, with an
 * optional transform; it is built by the constructors that take a file name or another Sprite. An
 * animated sprite is built from a group of file indices, and its state array tracks playback of
 * sequences read from that group's .bin data.
 */
public final class Sprite {
    public static boolean soundEnabled = true;
    /**
     * When false, playMusic only records the requested track and stopMusic only clears the playing
     * flag; setMusicVolume with a positive volume switches it on and starts the recorded track.
     */
    public static boolean midiEnabled = false;

    /**
     * Indexed by the same numbers as imageCache; names ending in png load as images and names
     * ending in bin parse as animation data. Some names repeat, so two indices can cache the same
     * file separately.
     */
    private static String[] fileNames = new String[]{"fox.png", "commonEffects.png", "foxEffects.png", "foxMonster.bin", "frog.png", "frogEffects.png", "frogMonster.bin", "player0.png", "fireLight.png", "fireVentose.png", "playerSword.bin", "thunderLight.png", "thunderVentose.png", "playerWhip.bin", "mount.png", "mountEffects.png", "mount.bin", "NW.png", "NW_EFF.png", "NW.bin", "TXS.png", "TXS.bin", "YXR.png", "YXR.bin", "SGB.png", "SGB_EFF.png", "SGB.bin", "JZY.png", "JZY_EFF.png", "JZY.bin", "JZY_att_eff.png", "JZY_EFF.bin", "Skeleton_throw.png", "Skeleton_weapon.png", "Skeleton_weff.png", "Skeleton_throw.bin", "Skeleton.png", "Skeleton.bin", "crab.png", "crab_eff.png", "crab.bin", "crossbowLight.png", "playerCrossbow.bin", "king.png", "king_magic1.png", "king_magic2.png", "King_Zhou.bin", "JZY_WALK.png", "JZY_walk.bin", "bee.png", "bee.bin", "playerCG.png", "playerCG.bin", "thin.png", "fatThinEFF.png", "thin.bin", "fat.png", "fat.bin", "taVentose.png", "taVentose.bin", "swip.bin", "Crossbow.bin", "player1.png", "player1.png", "playerShadow.bin", "playerCBowShadow.bin", "mainMap.png", "mapaction.bin", "daji.png", "daji_EFF_2.png", "daji.bin", "daji_EFF.png", "daji_EFF.bin", "dragonKing.png", "dragonKing.bin", "dragon_EFF2.png", "dragon_EFF1.png", "dragon_EFF.bin", "King_Zhou_EFF.bin"};
    /**
     * Each group lists fileNames indices for one animated sprite. The leading entries are image
     * sheets, which the atlas refers to by their position in the group, and the last entry in
     * every group here is the .bin file that getSpriteData reads. For example, {0, 1, 2, 3} draws
     * fox.png and commonEffects.png using foxMonster.bin. Index 1 appears in many groups, so
     * unloading any one of them drops it for the others as well.
     */
    public static final byte[] quadIndexes = new byte[]{0, 1, 2, 3};
    public static final byte[] altIndexes = new byte[]{4, 5, 1, 6};
    public static final byte[] headSprites = new byte[]{7, 8, 9, 1, 10};
    public static final byte[] torsoSprites = new byte[]{7, 11, 12, 1, 13};
    public static final byte[] legSprites = new byte[]{14, 15, 1, 16};
    public static final byte[] armSprites = new byte[]{17, 18, 19};
    public static final byte[] weaponSprites = new byte[]{20, 1, 21};
    public static final byte[] effectSprites = new byte[]{24, 25, 1, 26};
    public static final byte[] shieldSprites = new byte[]{27, 28, 1, 29};
    public static final byte[] handSprites = new byte[]{30, 31};
    public static final byte[] hitSprites = new byte[]{32, 33, 34, 1, 35};
    public static final byte[] deathSprites = new byte[]{36, 33, 34, 1, 37};
    public static final byte[] castSprites = new byte[]{38, 39, 1, 40};
    public static final byte[] jumpSprites = new byte[]{7, 41, 1, 42};
    public static final byte[] dashSprites = new byte[]{43, 44, 45, 1, 46};
    public static final byte[] guardSprites = new byte[]{47, 1, 48};
    public static final byte[] rollSprites = new byte[]{49, 1, 50};
    public static final byte[] attackSprites = new byte[]{53, 54, 1, 55};
    public static final byte[] comboSprites = new byte[]{56, 54, 1, 57};
    public static final byte[] idleSprites = new byte[]{58, 59};
    public static final byte[] hurtSprites = new byte[]{12, 60};
    public static final byte[] fallSprites = new byte[]{41, 61};
    public static final byte[] skillASprites = new byte[]{62, 8, 9, 1, 64};
    public static final byte[] skillBSprites = new byte[]{63, 8, 9, 1, 64};
    public static final byte[] skillCSprites = new byte[]{62, 11, 12, 1, 64};
    public static final byte[] skillDSprites = new byte[]{63, 11, 12, 1, 64};
    public static final byte[] skillESprites = new byte[]{62, 41, 1, 65};
    public static final byte[] skillFSprites = new byte[]{63, 41, 1, 65};
    public static final byte[] summonSprites = new byte[]{66, 67};
    public static final byte[] ultimateSprites = new byte[]{68, 69, 1, 70};
    public static final byte[] reviveSprites = new byte[]{71, 72};
    public static final byte[] throwSprites = new byte[]{73, 1, 74};
    public static final byte[] spinSprites = new byte[]{75, 76, 77};
    public static final byte[] castEffectSprites = new byte[]{44, 78};
    /**
     * One slot per fileNames index, plus one spare. A slot holds an Image for png entries or a
     * TextWrapper for bin entries, and is null until loaded. drawFrame and getSpriteData cast
     * entries without checking, so a group must go through loadSpriteGroup before its sprite is
     * drawn or animated.
     */
    private static Object[] imageCache = new Object[fileNames.length + 1];
    /**
     * Maps a Sprite's transform value to the transform argument that drawAt passes to
     * Graphics.drawRegion; transform 0 never reaches it, and values must stay below the table
     * length of 17.
     */
    private static int[] transforms = new int[]{0, 2, 1, 3, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 5};
    /**
     * Per-index arrays of image Sprites, sized to 149 by loadSpriteHeader and filled lazily by
     * loadSpriteIndex; a null entry means the index is not built or has been freed.
     */
    public static Sprite[][] sprites = null;
    private static String[] spriteFiles = null;
    /**
     * For each index, the extra definitions read by loadSpriteHeader: each is a {type, value}
     * pair, or a {4, base, source} triple when the type is 4.
     */
    private static byte[][][] frameDefs = null;
    /**
     * Three shorts per index: frame width, frame height, and the number of entries in frameDefs
     * for that index.
     */
    private static short[] frameInfo = null;
    /**
     * Counts and random offsets filled by setupHeads during loadLevelSprites; each count is kept
     * equal to the length of its matching array.
     */
    public static byte xOffsetCount;
    public static byte yOffsetCount;
    public static byte zOffsetCount;
    public static int[] xOffsets;
    public static int[] yOffsets;
    public static int[] zOffsets;
    /**
     * Chosen per background mode by loadLevelSprites, from MapObject.colorTable unless that mode's
     * case replaces it.
     */
    public static int colorKey;
    /**
     * Indices into sprites, loaded by loadCoreSprites. The set includes index 0, whose first
     * eleven entries drawDigits uses as glyphs.
     */
    private static byte[] coreSpriteIds = new byte[]{1, 20, 22, 39, 0, 47, 116, 53};
    /**
     * Loaded by releaseAll and freed again by loadLevelSprites the next time it reloads its shared
     * sets.
     */
    private static byte[] idsL = new byte[]{23, 24, 29, 57, 60, 63};
    private static byte[] idsM = new byte[]{42, 43, 44, 45, 64, 63};
    public static final byte[] idsJ = new byte[]{48, 49, 50, 51, 52, 54, 55, 56, 59, 60, 62, 65, 66, 67, 68, 69};
    private static byte[] idsN = new byte[]{10, 11, 12, 13, 15, 16, 19, 25, 26, 58, 31, 33, 28, 40, 17, 18};
    private static byte[] idsO = new byte[]{61, 34, 32, 96};
    private static byte[] idsP = new byte[]{14};
    private static byte[] idsQ = new byte[]{2, 3, 4, 5, 6, 7, 36, 37, 38, 100, 98, 92, 93, 127, 95, 97, 99};
    private static short[] shortIdsF = new short[]{72, 73, 74, 75, 76, 77, 147};
    private static short[] shortIdsG = new short[]{104, 103, 101, 102};
    private static short[] shortIdsH = new short[]{137, 138, 139};
    private static short[] shortIdsI = new short[]{110, 105, 106, 107, 108, 109, 7};
    private static short[] shortIdsJ = new short[]{87, 91, 140, 141};
    public static final short[] rootSpriteIds = new short[]{78, 79, 80, 81, 82, 83, 84, 85};
    private static short[] shortIdsK = new short[]{112, 113, 114, 115, 128, 130, 129, 148};
    public static final short[] shortIdsB = new short[]{111, 90};
    public static final short[] shortIdsC = new short[]{86, 46};
    public static final short[] shortIdsD = new short[]{117, 125, 120, 122, 118, 119, 121, 123, 124};
    private static short[] shortIdsL = new short[]{142, 143, 144, 145, 146};
    /**
     * Set once loadLevelSprites has loaded the idsN, shortIdsK, idsM and shortIdsJ sets, which
     * happens only when Game.cursorState exceeds 1. releaseAll clears it, so those sets load once
     * between releases.
     */
    private static boolean groupsLoaded;
    /**
     * Shortcuts to the first Sprite of various sprites entries. Each loadLevelSprites call
     * reassigns them, and fields the current background mode does not set are left null.
     */
    public static Sprite menuCursor;
    public static Sprite statusIcon;
    public static Sprite weaponIconSprite;
    public static Sprite cornerSprite;
    public static Sprite thumbSprite;
    public static Sprite bodySprite;
    public static Sprite shadowSprite;
    public static Sprite headSprite2;
    public static Sprite footSprite;
    public static Sprite handSprite2;
    public static Sprite wingSprite;
    public static Sprite tailSprite;
    public static Sprite[] animFrames;
    public static Sprite[] extraFrames;
    /**
     * The current MIDI player and its volume control, replaced on each track change. volumeLevel
     * is applied to every new player, and midiTrack remembers the last requested track (-1 for
     * none) even while MIDI is off.
     */
    private static Player midiPlayer;
    private static VolumeControl volumeControl;
    private static int volumeLevel = 0;
    private static int midiTrack = -1;
    private static boolean midiPlaying;
    public static String labelText;
    /**
     * Sequence numbers for each action, set by assignSlots. The value -1 means the sprite has no
     * such animation, and setAnimation ignores negative numbers, so passing one does nothing.
     */
    public byte idleAnim = -1;
    public byte runAnim = -1;
    public byte walkAnim = -1;
    public byte jumpAnim = -1;
    public byte slashAnim = -1;
    public byte slotI = -1;
    public byte slotJ = -1;
    public byte thrustAnim = -1;
    public byte smashAnim = -1;
    public byte spinAnim = -1;
    public byte slotN = -1;
    public byte slotO = -1;
    public byte slotP = -1;
    public byte hurtAnim = -1;
    public byte knockdownAnim = -1;
    public byte getUpAnim = -1;
    public byte weaponSkillAnim = -1;
    public byte treasureSkillAnim = -1;
    public byte slotV = -1;
    public byte slotW = -1;
    public byte slotX = -1;
    public byte slotY = -1;
    public byte slotZ = -1;

    static {
        // sprite groups that are built but never referenced
        byte[] unusedGroupA = {79, 5, 1, 6};
        byte[] unusedGroupB = {22, 1, 23};
        byte[] unusedGroupC = {51, 1, 52};
    }


    /**
     * Draws the text at the four diagonal one-pixel offsets in the first colour, then once at the
     * centre in white, which gives a one-pixel outline. Anchor 17 is Graphics.HCENTER |
     * Graphics.TOP, so x is the horizontal centre and y the top of the text.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0x1079408D);
        graphics.drawString(text, x - 1, y + 1, 17);
        graphics.drawString(text, x - 1, y - 1, 17);
        graphics.drawString(text, x + 1, y - 1, 17);
        graphics.drawString(text, x + 1, y + 1, 17);
        graphics.setColor(0xFFFFFFFF);
        graphics.drawString(text, x, y, 17);
    }

    /**
     * Loads each listed file into imageCache only if its slot is empty, choosing by the name's
     * ending. A png goes through the String constructor, which keeps only its Image; a bin goes
     * through readSpriteData. Loaded and repeated indices are skipped, so the call is cheap to
     * repeat. A failed load stores null, and that slot is tried again on the next call.
     */
    public static void loadSpriteGroup(byte[] indices) {
        for (int i = 0; i < indices.length; i++) {
            byte idx = indices[i];
            String filename = fileNames[idx];
            if (imageCache[idx] == null) {
                if (filename.toLowerCase().endsWith("png")) {
                    imageCache[idx] = new Sprite(filename).image;
                } else if (filename.toLowerCase().endsWith("bin")) {
                    imageCache[idx] = readSpriteData(filename);
                }
            }
            Object loaded = imageCache[idx];
        }
    }

    /**
     * Clears every listed slot, including the shared index 1, then asks for garbage collection. A
     * later loadSpriteGroup for any group that contains those indices reads the files again.
     */
    private static void unloadSpriteGroup(byte[] indices) {
        int i = 0;
        while (i < indices.length) {
            byte idx = indices[i];
            imageCache[idx] = null;
            i++;
        }
        System.gc();
    }

    /**
     * Parses a bin file in four sections. First comes a type byte and one ignored byte. Then an
     * atlas of parts, five values each: the sheet's position within the group, source x, source y,
     * width and height. Then one entry per frame, holding its box or boxes and its part list. Last
     * come the animation sequences. Any exception makes the method return null.
     */
    private static TextWrapper readSpriteData(String filename) {
        try {
            TextWrapper data = new TextWrapper();
            DataInputStream stream = new DataInputStream(Game.openResource(filename));
            byte type = stream.readByte();
            stream.readByte();
            int framesCount = stream.readUnsignedShort();
            // Width and height are single unsigned bytes, so a part is at most 255 pixels on each
            // side. x and y are unsigned 16-bit values stored in shorts, so values above 32767
            // read back negative.
            data.shortValues = new short[framesCount * 5];
            int i = 0;
            while (i < framesCount) {
                data.shortValues[i * 5] = (short) stream.readUnsignedShort();
                data.shortValues[i * 5 + 1] = (short) stream.readUnsignedShort();
                data.shortValues[i * 5 + 2] = (short) stream.readUnsignedShort();
                data.shortValues[i * 5 + 3] = (short) (stream.readUnsignedByte() & 255);
                data.shortValues[i * 5 + 4] = (short) (stream.readUnsignedByte() & 255);
                i++;
            }
            int layerCount = stream.readUnsignedShort();
            data.shortGrid = new short[layerCount][];
            // The type decides which per-frame boxes follow: 1 gives one four-byte box (byteGrid),
            // 2 gives another (byteMatrix), and 3 gives both in that order. Any other type reads
            // no boxes and leaves these arrays null, and setFrameSet then exposes null tables.
            switch (type) {
                case 1:
                    data.byteGrid = new byte[layerCount][];
                    data.byteRows = new byte[layerCount][];
                    break;
                case 2:
                    data.byteMatrix = new byte[layerCount][];
                    data.byteTable = new byte[layerCount][];
                    break;
                case 3:
                    data.byteGrid = new byte[layerCount][];
                    data.byteMatrix = new byte[layerCount][];
                    data.byteRows = new byte[layerCount][];
                    data.byteTable = new byte[layerCount][];
                    break;
            }
            i = 0;
            while (i < layerCount) {
                int j;
                switch (type) {
                    case 1:
                        data.byteGrid[i] = new byte[4];
                        data.byteRows[i] = new byte[4];
                        stream.read(data.byteGrid[i], 0, 4);
                        // Once the last frame's box is read, a mirrored copy of every box is built
                        // by swapping and negating entries 0 and 2 and keeping entries 1 and 3.
                        // For example, {-5, -20, 8, 0} becomes {-8, -20, 5, 0}. setFrameSet(0)
                        // selects these copies.
                        if (i == layerCount - 1) {
                            int k = 0;
                            while (k < data.byteGrid.length) {
                                data.byteRows[k][0] = (byte) (-data.byteGrid[k][2]);
                                data.byteRows[k][2] = (byte) (-data.byteGrid[k][0]);
                                data.byteRows[k][1] = data.byteGrid[k][1];
                                data.byteRows[k][3] = data.byteGrid[k][3];
                                k++;
                            }
                        }
                        break;
                    case 2:
                        data.byteMatrix[i] = new byte[4];
                        data.byteTable[i] = new byte[4];
                        stream.read(data.byteMatrix[i], 0, 4);
                        if (i == layerCount - 1) {
                            int k = 0;
                            while (k < data.byteMatrix.length) {
                                data.byteTable[k][0] = (byte) (-data.byteMatrix[k][2]);
                                data.byteTable[k][2] = (byte) (-data.byteMatrix[k][0]);
                                data.byteTable[k][1] = data.byteMatrix[k][1];
                                data.byteTable[k][3] = data.byteMatrix[k][3];
                                k++;
                            }
                        }
                        break;
                    case 3:
                        data.byteGrid[i] = new byte[4];
                        data.byteRows[i] = new byte[4];
                        stream.read(data.byteGrid[i], 0, 4);
                        data.byteMatrix[i] = new byte[4];
                        data.byteTable[i] = new byte[4];
                        stream.read(data.byteMatrix[i], 0, 4);
                        if (i == layerCount - 1) {
                            int k = 0;
                            while (k < data.byteGrid.length) {
                                data.byteRows[k][0] = (byte) (-data.byteGrid[k][2]);
                                data.byteRows[k][2] = (byte) (-data.byteGrid[k][0]);
                                data.byteRows[k][1] = data.byteGrid[k][1];
                                data.byteRows[k][3] = data.byteGrid[k][3];
                                data.byteTable[k][0] = (byte) (-data.byteMatrix[k][2]);
                                data.byteTable[k][2] = (byte) (-data.byteMatrix[k][0]);
                                data.byteTable[k][1] = data.byteMatrix[k][1];
                                data.byteTable[k][3] = data.byteMatrix[k][3];
                                k++;
                            }
                        }
                        break;
                }
                // Each frame's part list holds entryCount quads: a 16-bit atlas part index
                // (drawFrame reads it as unsigned) followed by three signed bytes for flags, x
                // offset and y offset. drawFrame walks the list four entries at a time.
                int entryCount = stream.readUnsignedByte();
                data.shortGrid[i] = new short[entryCount << 2];
                j = 0;
                while (j < entryCount << 2) {
                    if (j % 4 == 0) {
                        data.shortGrid[i][j] = stream.readShort();
                    } else {
                        data.shortGrid[i][j] = (short) stream.readByte();
                    }
                    j++;
                }
                i++;
            }
            // Each sequence has a step count, then for each step a 16-bit frame number and a
            // signed-byte duration in ticks. They are stored interleaved, so step s sits at
            // positions 2s and 2s+1; advanceFrame and getFrameIndex rely on this layout.
            int seqCount = stream.readUnsignedShort();
            data.byteValues = new byte[seqCount];
            data.shortTable = new short[seqCount][];
            i = 0;
            while (i < seqCount) {
                int count = stream.readUnsignedByte();
                // The step count is kept as a signed byte, which advanceFrame compares against to
                // find the last step.
                data.byteValues[i] = (byte) count;
                data.shortTable[i] = new short[count << 1];
                int j = 0;
                while (j < count << 1) {
                    if (j % 2 == 0) {
                        data.shortTable[i][j] = stream.readShort();
                    } else {
                        data.shortTable[i][j] = (short) stream.readByte();
                    }
                    j++;
                }
                i++;
            }
            // Errors on close are ignored, so the already parsed result is still returned.
            try {
                stream.close();
                System.gc();
            } catch (Exception closeError) {
            }
            return data;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Uses the last entry of the group as the imageCache slot that holds parsed data; for example,
     * {4, 5, 1, 6} gives slot 6. The result is null when that slot was never loaded, and the cast
     * throws if the slot holds an Image.
     */
    public static TextWrapper getSpriteData(byte[] spriteRef) {
        short idx = (short) (spriteRef[spriteRef.length - 1]);
        return (TextWrapper) imageCache[idx];
    }

    /**
     * Switches to sequence animNum only when it differs from the current one or forceReset is set,
     * so calling this every tick with the same number keeps playback running. A reset starts at
     * step 0 with tick 0 and takes the frame number from the sequence. It also clears
     * animFinished, stores loop, and picks the box set through setFrameSet. Negative numbers,
     * which assignSlots uses for missing actions, do nothing.
     */
    public final void setAnimation(int animNum, int setting, boolean forceReset, boolean loop) {
        if (animNum >= 0) {
            boolean lp = loop;
            boolean force = forceReset;
            int set = setting;
            int frameOverride = -1;
            int animIndex = animNum;
            Sprite spr = this;
            TextWrapper data = getSpriteData(spr.data);
            if (force | (animIndex != spr.state[1])) {
                spr.state[1] = animIndex;
                spr.state[2] = 0;
                spr.state[3] = 0;
                spr.state[0] = getFrameIndex(data, spr.state[1], spr.state[2]);
                spr.animFinished = false;
                spr.loops = lp;
                spr.forcedFrame = frameOverride;
                // After these three lines loopStartFrame is -1, so a looping sequence started here
                // restarts from step 0.
                spr.loopStartFrame = spr.state[1];
                spr.setFrameSet(set);
                spr.loopStartFrame = -1;
            }
            boolean animFinished = spr.animFinished;
        }
    }

    /**
     * Setting 0 selects the mirrored boxes built by readSpriteData, and any other value selects
     * the boxes as read; getRectA and getRectB read from whichever pair is chosen. If the data is
     * not loaded, the previous choice stays.
     */
    public final void setFrameSet(int setting) {
        TextWrapper data = getSpriteData(this.data);
        if (data != null) {
            if (setting == 0) {
                frameRectsA = data.byteRows;
                frameRectsB = data.byteTable;
                return;
            }
            frameRectsA = data.byteGrid;
            frameRectsB = data.byteMatrix;
        }
    }

    /**
     * Called once per tick. The current step stays until state[3] reaches its duration; then the
     * next step's frame is loaded and the tick count restarts. For example, with durations of 2
     * the first call leaves state[3] at 1 and returns false, and the second call moves to step 1.
     * Past the last step, a looping sequence returns to loopStartFrame (or to 0 when that is -1)
     * and a non-looping one stays on its last step. Both return true, and a held sequence returns
     * true again at every later duration boundary.
     */
    public final boolean advanceFrame() {
        boolean looped = false;
        TextWrapper data = getSpriteData(this.data);
        state[3]++;
        if (state[3] < data.shortTable[state[1]][(state[2] << 1) + 1]) {
            return false;
        }
        state[2]++;
        if (state[2] > data.byteValues[state[1]] - 1) {
            if (loops) {
                state[2] = loopStartFrame != -1 ? loopStartFrame : 0;
            } else {
                state[2]--;
            }
            looped = true;
        }
        state[0] = getFrameIndex(data, state[1], state[2]);
        state[3] = 0;
        return looped;
    }

    /**
     * Reads the frame number at the even slot of the given step; masking with 255 limits frame
     * numbers to 0 through 255.
     */
    private static int getFrameIndex(TextWrapper data, int anim, int frame) {
        return data.shortTable[anim][frame << 1] & 255;
    }

    /**
     * Draws the current frame, or forcedFrame when it is not -1. Then, unless static_ is set,
     * advances one tick and stores in animFinished whether the sequence reached its end. Drawing
     * before advancing means a freshly reset frame is shown for at least one draw.
     */
    public final void drawAnimated(Graphics graphics, int x, int y, boolean static_, boolean flipX, boolean flipY) {
        drawFrame(data, graphics, x, y, forcedFrame != -1 ? forcedFrame : state[0], flipX, flipY);
        if (!static_) {
            animFinished = advanceFrame();
        }
    }


    /**
     * Builds frame frameIndex of a group's data from its parts. For each part, the atlas gives a
     * position within spriteRef, whose byte is the imageCache slot of the image, plus the source
     * rectangle. The part's flag bits 1 and 2 toggle horizontal and vertical flipping on top of
     * flipX and flipY. Every image slot the atlas refers to must be loaded.
     */
    public static void drawFrame(byte[] spriteRef, Graphics graphics, int x, int y, int frameIndex, boolean flipX, boolean flipY) {
        TextWrapper data = getSpriteData(spriteRef);
        short[] partDefs = data.shortGrid[frameIndex];
        short[] atlas = data.shortValues;
        int partCount = partDefs.length;
        int i = 0;
        while (i < partCount) {
            // Multiplying the part index by 5 gives the offset of its five-value atlas entry.
            int partIndex = (partDefs[i] & 65535) * 5;
            int partFlags = partDefs[i + 1] & 255;
            byte sheetId = spriteRef[atlas[partIndex]];
            short srcX = atlas[partIndex + 1];
            short srcY = atlas[partIndex + 2];
            short srcW = atlas[partIndex + 3];
            short srcH = atlas[partIndex + 4];
            boolean flipXPart = flipX ^ (partFlags & 0x01) != 0;
            boolean flipYPart = flipY ^ (partFlags & 0x02) != 0;
            // Flipping the whole sprite mirrors the part's offset around x, and a part drawn
            // flipped then extends back by its width. Example: x 100, offset 10, width 20, flipX
            // set and no part flag gives 100 - 10 - 20 = 70, so the part spans 70 to 90, the
            // mirror of 110 to 130. The y axis works the same way.
            int deltaX = flipX ? (x - partDefs[i + 2]) : (x + partDefs[i + 2]);
            int deltaY = flipY ? (y - partDefs[i + 3]) : (y + partDefs[i + 3]);
            deltaX -= flipXPart ? srcW : 0;
            deltaY -= flipYPart ? srcH : 0;
            int outTransform;
            if (!flipXPart && !flipYPart) {
                outTransform = 0;
            } else if (flipXPart && !flipYPart) {
                outTransform = 1;
            } else if (!flipXPart && flipYPart) {
                outTransform = 2;
            } else {
                outTransform = 3;
            }
            // The cast fails if this slot holds parsed data rather than an Image.
            Image sheet = (Image) imageCache[sheetId];
            if (outTransform == 0) {
                // anchor is always 0 here, so no anchor offset is applied
                int anchor = 0;
                int anchorX = 0;
                int anchorY = 0;
                switch (anchor) {
                    case 3:
                        anchorX = srcW >> 1;
                        anchorY = srcH >> 1;
                        break;
                    case 6:
                        anchorY = srcH >> 1;
                        break;
                    case 10:
                        anchorX = srcW;
                        anchorY = srcH >> 1;
                        break;
                    case 17:
                        anchorX = srcW >> 1;
                        break;
                    case 24:
                        anchorX = srcW;
                        break;
                    case 33:
                        anchorX = srcW >> 1;
                        anchorY = srcH;
                        break;
                    case 36:
                        anchorY = srcH;
                        break;
                    case 40:
                        anchorX = srcW;
                        anchorY = srcH;
                        break;
                }
                int[] offsets = {-anchorX, -anchorY};
                // Unflipped parts skip drawRegion: the clip is narrowed to the part's rectangle,
                // and the whole sheet is drawn shifted so that (srcX, srcY) lands on (deltaX,
                // deltaY). The clip is then reset to the screen plus a 20-pixel margin, not to the
                // clip that was set before the call.
                graphics.setClip(deltaX + offsets[0], deltaY + offsets[1], srcW, srcH);
                graphics.drawImage(sheet, deltaX - srcX + offsets[0], deltaY - srcY + offsets[1], 0);
                graphics.setClip(0, 0, GameCanvas.width + 20, GameCanvas.height + 20);
            } else {
                // Codes 1 and 2 are swapped because Graphics.drawRegion's TRANS_MIRROR is 2
                // (horizontal flip) and TRANS_MIRROR_ROT180 is 1 (vertical flip); 3 is
                // TRANS_ROT180, which flips both ways.
                int regionTransform = outTransform;
                if (regionTransform == 2) {
                    regionTransform = 1;
                } else if (regionTransform == 1) {
                    regionTransform = 2;
                }
                // An exception from drawRegion, such as a source rectangle outside the image,
                // skips only this part.
                try {
                    graphics.drawRegion(sheet, srcX, srcY, srcW, srcH, regionTransform, deltaX, deltaY, 0);
                } catch (Exception ex) {
                }
            }
            // Each part takes four entries of the part list.
            i += 4;
        }
    }

    /**
     * Loads a whole image. Any failure is swallowed and leaves image null with a frame size of
     * zero.
     */
    public Sprite(String filename) {
        try {
            this.image = Game.loadImage(filename);
            this.frameWidth = (short) this.image.getWidth();
            this.frameHeight = (short) this.image.getHeight();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Shares the source's image and shows only the given rectangle of it; drawAt clips to that
     * rectangle.
     */
    private Sprite(Sprite source, int srcXOffset, int srcYOffset, int srcWidth, int srcHeight) {
        this.image = source.image;
        this.frameWidth = (short) srcWidth;
        this.frameHeight = (short) srcHeight;
        this.srcX = (short) srcXOffset;
        this.srcY = (short) srcYOffset;
        this.isSubRegion = true;
    }

    /**
     * Subtraction binds before the shift, so x is half of (screen width minus frame width),
     * rounded down; for example, 240 and 100 give 70.
     */
    public final void drawCentered(Graphics graphics, int y) {
        drawAt(graphics, GameCanvas.width - this.frameWidth >> 1, y);
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner of the drawn
     * image.
     */
    public final void drawAt(Graphics graphics, int x, int y) {
        if (this.isSubRegion) {
            // For a region, the current clip is saved, intersected with the frame's rectangle, and
            // restored afterwards, so the caller's clipping is unchanged after the call.
            int prevX = graphics.getClipX();
            int prevY = graphics.getClipY();
            int prevWidth = graphics.getClipWidth();
            int prevHeight = graphics.getClipHeight();
            graphics.clipRect(x, y, Math.min(x + this.frameWidth, prevX + prevWidth) - x, Math.min(y + this.frameHeight, prevY + prevHeight) - y);
            if (this.transform == 0) {
                // Drawing the whole image shifted by the region's origin lets the clip cut out the
                // region without using drawRegion.
                graphics.drawImage(this.image, x - this.srcX, y - this.srcY, 20);
            } else {
                // Non-zero transforms go through drawRegion with the transforms table value; the
                // destination is still anchored at its top-left.
                graphics.drawRegion(this.image, this.srcX, this.srcY, this.frameWidth, this.frameHeight, transforms[this.transform], x, y, 20);
            }
            graphics.setClip(prevX, prevY, prevWidth, prevHeight);
            return;
        }
        if (this.transform == 0) {
            graphics.drawImage(this.image, x, y, 20);
        } else {
            graphics.drawRegion(this.image, 0, 0, this.frameWidth, this.frameHeight, transforms[this.transform], x, y, 20);
        }
    }

    /**
     * Copies every drawing field of source and ORs transformFlag into its transform, so flags from
     * frameDefs combine with any flags the source already had. The result must still index within
     * transforms.
     */
    private Sprite(Sprite source, int transformFlag) {
        this.image = source.image;
        this.frameWidth = source.frameWidth;
        this.frameHeight = source.frameHeight;
        this.srcX = source.srcX;
        this.srcY = source.srcY;
        this.isSubRegion = source.isSubRegion;
        this.overlayImage = source.overlayImage;
        this.overlayX = source.overlayX;
        this.overlayY = source.overlayY;
        this.overlayIsSub = source.overlayIsSub;
        this.transform = (byte) (source.transform | transformFlag);
    }

    /**
     * Builds a sprite drawn like sprites[transformIndex] (same image, region and transform) and
     * records the image and origin of sprites[baseIndex] as its overlay. Both slots must already
     * be filled in the array being built.
     */
    private Sprite(Sprite[] sprites, byte baseIndex, byte transformIndex) {
        this.transform = sprites[transformIndex].transform;
        this.frameWidth = sprites[transformIndex].frameWidth;
        this.frameHeight = sprites[transformIndex].frameHeight;
        this.image = sprites[transformIndex].image;
        this.srcX = sprites[transformIndex].srcX;
        this.srcY = sprites[transformIndex].srcY;
        this.isSubRegion = sprites[transformIndex].isSubRegion;
        this.overlayImage = sprites[baseIndex].image;
        this.overlayX = sprites[baseIndex].srcX;
        this.overlayY = sprites[baseIndex].srcY;
        this.overlayIsSub = sprites[baseIndex].isSubRegion;
    }

    /**
     * Keeps the caller's group array itself as data, so later changes to that array affect this
     * sprite.
     */
    public Sprite(byte[] spriteRef) {
        this.data = new byte[spriteRef.length];
        this.data = spriteRef;
    }

    /**
     * Builds sprites[spriteIdx] once; later calls return at once until the entry is freed.
     * loadSpriteHeader must have run, since frameInfo, frameDefs and spriteFiles are read here.
     */
    public static final void loadSpriteIndex(int spriteIdx) {
        if (sprites[spriteIdx] == null) {
            Sprite[] loadedSprites;
            int sheetCount;
            // A first definition of type 32 or 64 means the frames come from separate numbered
            // files rather than one sliced sheet. The > 0 test keeps frameDefs[spriteIdx], which
            // is null when there are no definitions, from being read.
            if (frameInfo[spriteIdx * 3 + 2] > 0
                    && (frameDefs[spriteIdx][0][0] == 32 || frameDefs[spriteIdx][0][0] == 64)) {
                // The file count is the first definition's value, halved for type 64 and read as
                // unsigned. For example, type 32 with value 3 loads base_0.png, base_1.png and
                // base_2.png, where base is the file name up to its last dot.
                sheetCount = frameDefs[spriteIdx][0][1];
                if (frameDefs[spriteIdx][0][0] == 64) {
                    sheetCount /= 2;
                }
                sheetCount = sheetCount < 0 ? sheetCount + 256 : sheetCount;
                // The first definition only describes the files, so one fewer slot is reserved for
                // definitions.
                loadedSprites = new Sprite[sheetCount + (frameInfo[spriteIdx * 3 + 2] - 1)];
                int i = 0;
                while (i < sheetCount) {
                    loadedSprites[i] = new Sprite(spriteFiles[spriteIdx].substring(0, spriteFiles[spriteIdx].lastIndexOf(46)) + "_" + i + ".png");
                    i++;
                }
            } else {
                Sprite sheet = new Sprite(spriteFiles[spriteIdx]);
                // Frame size is read as unsigned. A size of 0, or one not smaller than the sheet,
                // means a single cell along that axis. For example, a 64x32 sheet with 16x16
                // frames gives 4 cells per row and 2 per column, 8 cells numbered row by row.
                int frameWidth = frameInfo[spriteIdx * 3];
                int frameHeight = frameInfo[spriteIdx * 3 + 1];
                frameWidth = frameWidth < 0 ? frameWidth + 256 : frameWidth;
                frameHeight = frameHeight < 0 ? frameHeight + 256 : frameHeight;
                int framesPerRow = 1;
                if (frameWidth < sheet.frameWidth && frameWidth != 0) {
                    framesPerRow = sheet.frameWidth / frameWidth;
                }
                int framesPerCol = 1;
                if (frameHeight < sheet.frameHeight && frameHeight != 0) {
                    framesPerCol = sheet.frameHeight / frameHeight;
                }
                sheetCount = framesPerRow * framesPerCol;
                loadedSprites = new Sprite[sheetCount + frameInfo[spriteIdx * 3 + 2]];
                // A single cell reuses the sheet sprite itself instead of a region of it.
                if (sheetCount == 1) {
                    loadedSprites[0] = sheet;
                } else {
                    int i = 0;
                    while (i < framesPerCol) {
                        int j = 0;
                        while (j < framesPerRow) {
                            loadedSprites[i * framesPerRow + j] = new Sprite(sheet, frameWidth * j, frameHeight * i, frameWidth, frameHeight);
                            j++;
                        }
                        i++;
                    }
                }
            }
            // Definitions are appended after the cells. For type 64 the target index is shifted
            // back by one, because definition 0 is the header and is skipped; for type 32 every
            // two-entry definition is skipped.
            int sprOffset = 0;
            int i = 0;
            while (i < frameInfo[spriteIdx * 3 + 2]) {
                if (frameDefs[spriteIdx][0][0] == 64) {
                    sprOffset = -1;
                }
                // A two-entry definition makes a transformed copy of the sprite at index value,
                // using the type as the transform flag. A three-entry (type 4) definition makes an
                // overlay sprite from its base and source indices.
                if (frameDefs[spriteIdx][i].length == 2) {
                    if (frameDefs[spriteIdx][0][0] != 32 && (frameDefs[spriteIdx][0][0] != 64 || i != 0)) {
                        try {
                            loadedSprites[sheetCount + i + sprOffset] = new Sprite(loadedSprites[frameDefs[spriteIdx][i][1]], frameDefs[spriteIdx][i][0]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    loadedSprites[sheetCount + i + sprOffset] = new Sprite(loadedSprites, frameDefs[spriteIdx][i][1], frameDefs[spriteIdx][i][2]);
                }
                i++;
            }
            // Stored only after every entry is built, so an exception above leaves this slot null
            // and a later call tries again.
            sprites[spriteIdx] = loadedSprites;
        }
    }

    /**
     * Reads spr_s60.dat only while sprites is still null. The file holds one skipped byte, then
     * for each of the 149 indices a UTF file name, frame width, frame height, a signed definition
     * count, and that many definitions.
     */
    public static final void loadSpriteHeader(int header) throws IOException {
        if (sprites == null) {
            sprites = new Sprite[149][];
            spriteFiles = new String[149];
            frameDefs = new byte[149][][];
            frameInfo = new short[447];
            DataInputStream stream = new DataInputStream(Game.openResource("spr_s60.dat"));
            Game.closeResourceStream();
            stream.readByte();
            int i = 0;
            while (i < 149) {
                spriteFiles[i] = stream.readUTF();
                frameInfo[i * 3] = stream.readShort();
                frameInfo[i * 3 + 1] = stream.readShort();
                frameInfo[i * 3 + 2] = (short) stream.readByte();
                // A count of zero or less leaves frameDefs[i] null and reads no definitions.
                int slots = frameInfo[i * 3 + 2];
                if (slots > 0) {
                    frameDefs[i] = new byte[slots][];
                    int j = 0;
                    while (j < slots) {
                        short type = (short) stream.readByte();
                        short value = (short) stream.readByte();
                        // Type 4 carries a third byte, which gives the three-entry form that
                        // loadSpriteIndex turns into an overlay sprite.
                        if (type == 4) {
                            frameDefs[i][j] = new byte[3];
                            frameDefs[i][j][2] = stream.readByte();
                        } else {
                            frameDefs[i][j] = new byte[2];
                        }
                        frameDefs[i][j][0] = (byte) type;
                        frameDefs[i][j][1] = (byte) value;
                        j++;
                    }
                }
                i++;
            }
            stream.close();
        }
    }

    /**
     * Maps a creature type to the sequence numbers of its actions in its .bin data. Every action
     * is first reset to -1, then the type's case fills in the actions it has. Types 7, 10 and 21,
     * and any unlisted type, keep every action at -1, so setAnimation calls for them do nothing.
     * Several actions can share a sequence; for example, type 1 uses sequence 2 for slashAnim,
     * slotI and slotJ.
     */
    public final void assignSlots(int slot) {
        this.idleAnim = -1;
        this.runAnim = -1;
        this.walkAnim = -1;
        this.jumpAnim = -1;
        this.slashAnim = -1;
        this.slotI = -1;
        this.slotJ = -1;
        this.thrustAnim = -1;
        this.smashAnim = -1;
        this.spinAnim = -1;
        this.slotN = -1;
        this.slotO = -1;
        this.slotP = -1;
        this.hurtAnim = -1;
        this.knockdownAnim = -1;
        this.getUpAnim = -1;
        this.weaponSkillAnim = -1;
        this.treasureSkillAnim = -1;
        this.slotV = -1;
        this.slotW = -1;
        this.slotX = -1;
        this.slotY = -1;
        this.slotZ = -1;
        switch (slot) {
            case 0:
            case 3:
                this.idleAnim = 0;
                this.runAnim = 1;
                this.walkAnim = 2;
                this.jumpAnim = 3;
                this.slashAnim = 4;
                this.slotI = 4;
                this.slotJ = 9;
                this.thrustAnim = 10;
                this.smashAnim = 11;
                this.spinAnim = 12;
                this.slotN = 13;
                this.slotO = 14;
                this.slotP = 15;
                this.hurtAnim = 16;
                this.knockdownAnim = 17;
                this.getUpAnim = 18;
                this.weaponSkillAnim = 22;
                this.treasureSkillAnim = 23;
                this.slotV = 24;
                return;
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 19:
            case 20:
                this.idleAnim = 0;
                this.walkAnim = 1;
                this.slashAnim = 2;
                this.slotI = 2;
                this.slotJ = 2;
                this.hurtAnim = 3;
                this.knockdownAnim = 4;
                this.getUpAnim = 5;
                this.slotV = 6;
                return;
            case 4:
                this.idleAnim = 0;
                this.walkAnim = 1;
                this.slashAnim = 2;
                this.slotI = 2;
                this.slotJ = 2;
                this.hurtAnim = 3;
                this.spinAnim = 4;
                this.slotP = 2;
                this.slotN = 5;
                this.slotO = 6;
                this.slotV = 7;
                return;
            case 5:
                this.idleAnim = 0;
                this.walkAnim = 0;
                this.slashAnim = 1;
                return;
            case 6:
                this.idleAnim = 0;
                this.slotX = 1;
                this.slashAnim = 2;
                this.slotV = 3;
                return;
            case 7:
            case 10:
            case 21:
                return;
            case 8:
                this.idleAnim = 0;
                this.runAnim = 1;
                this.walkAnim = 3;
                this.jumpAnim = 4;
                this.slashAnim = 2;
                this.slotI = 2;
                this.slotJ = 2;
                this.knockdownAnim = 5;
                this.hurtAnim = 6;
                this.slotV = 7;
                this.slotX = 8;
                return;
            case 9:
                this.idleAnim = 0;
                this.walkAnim = 1;
                this.slashAnim = 2;
                this.slotI = 2;
                this.slotJ = 2;
                this.hurtAnim = 3;
                this.slotV = 4;
                return;
            case 11:
                this.idleAnim = 0;
                this.runAnim = 1;
                this.walkAnim = 2;
                this.jumpAnim = 3;
                this.slashAnim = 4;
                this.slotI = 4;
                this.slotJ = 4;
                this.thrustAnim = 5;
                this.smashAnim = 6;
                this.spinAnim = 7;
                this.slotN = 8;
                this.slotO = 9;
                this.slotP = 10;
                this.hurtAnim = 11;
                this.knockdownAnim = 12;
                this.getUpAnim = 13;
                this.weaponSkillAnim = 17;
                this.treasureSkillAnim = 18;
                this.slotV = 19;
                this.slotW = 20;
                this.slotX = 21;
                this.slotY = 23;
                return;
            case 15:
                this.idleAnim = 0;
                this.walkAnim = 1;
                return;
            case 16:
                this.idleAnim = 0;
                this.walkAnim = 1;
                this.slotZ = 2;
                this.slashAnim = 3;
                this.slotI = 3;
                this.slotJ = 3;
                this.treasureSkillAnim = 4;
                this.weaponSkillAnim = 5;
                this.knockdownAnim = 6;
                this.hurtAnim = 7;
                this.slotV = 8;
                return;
            case 17:
                this.idleAnim = 0;
                this.walkAnim = 0;
                this.slashAnim = 3;
                this.slotI = 3;
                this.slotJ = 3;
                this.hurtAnim = 4;
                this.slotV = 5;
                return;
            case 24:
            case 25:
                this.idleAnim = 0;
                this.walkAnim = 1;
                this.slashAnim = 2;
                this.slotI = 2;
                this.slotJ = 2;
                this.weaponSkillAnim = 3;
                this.treasureSkillAnim = 4;
                this.hurtAnim = 5;
                this.slotV = 6;
                this.slotX = 7;
                break;
            case 26:
                this.idleAnim = 7;
                this.walkAnim = 8;
                this.slashAnim = 9;
                this.slotI = 9;
                this.slotJ = 9;
                this.hurtAnim = 10;
                this.knockdownAnim = 11;
                this.getUpAnim = 12;
                this.slotV = 13;
                return;
            default:
                break;
        }
    }

    /**
     * Pads text on the left with '0' up to digitCount characters, then draws each character with a
     * sprites[0] glyph. A digit d uses entry d, and ':' uses entry 10 with a 4-pixel step instead
     * of 5. Example: "7" with digitCount 3 draws 0, 0 and 7 at startX, startX + 5 and startX + 10.
     * Other characters index outside the glyph range, and sprites[0] must already be built, which
     * loadCoreSprites does.
     */
    public static void drawDigits(Graphics graphics, String text, int startX, int y, int digitCount) {
        int len = text.length();
        int i = len;
        while (i < digitCount) {
            text = "0" + text;
            i++;
        }
        int len2 = text.length();
        int offset = 0;
        int xPos = startX;
        i = 0;
        while (i < len2) {
            char digit = text.charAt(offset);
            if (digit == ':') {
                sprites[0][10].drawAt(graphics, xPos, y);
                xPos--;
            } else {
                sprites[0][digit - 48].drawAt(graphics, xPos, y);
            }
            xPos += 5;
            offset++;
            i++;
        }
    }

    /**
     * Draws each character c with fontSprites[c - '0'] at a fixed spacing; only characters from
     * '0' upward that fall within the font's length are valid.
     */
    public static void drawSpriteString(Graphics graphics, Sprite[] fontSprites, String text, int x, int y, int spacing) {
        int len = text.length();
        int offset = 0;
        int xPos = x;
        int i = 0;
        while (i < len) {
            char ch = text.charAt(offset);
            fontSprites[ch - 48].drawAt(graphics, xPos, y);
            xPos += spacing;
            offset++;
            i++;
        }
    }

    /**
     * Drops the sprites entries only; images and data in imageCache stay cached.
     */
    private static void freeSprites(byte[] indices) {
        for (int i = 0; i < indices.length; i++) {
            sprites[indices[i]] = null;
        }
        System.gc();
    }

    public static void freeSpriteShorts(short[] indices) {
        for (int i = 0; i < indices.length; i++) {
            sprites[indices[i]] = null;
        }
        System.gc();
    }

    /**
     * Entries that are already built are skipped inside loadSpriteIndex.
     */
    public static void loadSpriteBytes(byte[] indices) {
        for (int i = 0; i < indices.length; i++) {
            loadSpriteIndex(indices[i]);
        }
    }

    public static void loadSpriteShorts(short[] indices) {
        for (int i = 0; i < indices.length; i++) {
            loadSpriteIndex(indices[i]);
        }
    }

    /**
     * Clears the shortcut fields, frees most sprite index sets and every imageCache slot, and
     * drops Game.backgroundSprite. It then reloads the idsL set and clears groupsLoaded, so the
     * next loadLevelSprites frees idsL and reloads its shared sets.
     */
    public static void releaseAll() {
        statusIcon = null;
        bodySprite = null;
        shadowSprite = null;
        headSprite2 = null;
        footSprite = null;
        handSprite2 = null;
        wingSprite = null;
        tailSprite = null;
        weaponIconSprite = null;
        cornerSprite = null;
        thumbSprite = null;
        animFrames = null;
        extraFrames = null;
        freeSpriteShorts(shortIdsK);
        freeSpriteShorts(shortIdsI);
        freeSpriteShorts(shortIdsF);
        freeSprites(idsQ);
        sprites[94] = null;
        freeSpriteShorts(shortIdsH);
        freeSprites(idsN);
        freeSprites(idsM);
        freeSpriteShorts(shortIdsJ);
        freeSprites(idsP);
        freeSprites(idsO);
        freeSpriteShorts(shortIdsL);
        freeSprites(idsJ);
        freeSpriteShorts(shortIdsB);
        // Every cached image and parsed bin is dropped, so each animated group must go through
        // loadSpriteGroup again before it is drawn.
        for (int i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
        }
        System.gc();
        if (Game.backgroundSprite != null) {
            Game.backgroundSprite = null;
        }
        loadSpriteBytes(idsL);
        groupsLoaded = false;
    }

    public static void loadCoreSprites() {
        loadSpriteBytes(coreSpriteIds);
    }

    /**
     * Prepares sprites for the current level. It frees the previous level's sets and image groups,
     * loads the shared sets once per release, then loads the sets for GameScreen.bgMode and points
     * the shortcut fields at them. Which sets are freed or loaded depends on Game.cursorState and
     * GameScreen.gameMode, as tested below.
     */
    public static void loadLevelSprites() {
        freeSprites(idsQ);
        freeSpriteShorts(shortIdsH);
        freeSpriteShorts(shortIdsF);
        freeSpriteShorts(shortIdsD);
        freeSpriteShorts(shortIdsL);
        freeSpriteShorts(rootSpriteIds);
        if (Game.cursorState > 7) {
            sprites[94] = null;
        }
        if (Game.cursorState == 14 && GameScreen.reverseRoute) {
            sprites[35] = null;
            sprites[136] = null;
        }
        unloadSpriteGroup(quadIndexes);
        unloadSpriteGroup(altIndexes);
        unloadSpriteGroup(deathSprites);
        unloadSpriteGroup(hitSprites);
        unloadSpriteGroup(castSprites);
        unloadSpriteGroup(rollSprites);
        // Above cursorState 5, further animated groups are unloaded as well; the groups not listed
        // here stay cached.
        if (Game.cursorState > 5) {
            unloadSpriteGroup(effectSprites);
            unloadSpriteGroup(guardSprites);
            unloadSpriteGroup(dashSprites);
            unloadSpriteGroup(castEffectSprites);
            unloadSpriteGroup(armSprites);
            unloadSpriteGroup(attackSprites);
            unloadSpriteGroup(comboSprites);
            unloadSpriteGroup(jumpSprites);
            unloadSpriteGroup(skillESprites);
            unloadSpriteGroup(skillFSprites);
            unloadSpriteGroup(skillCSprites);
            unloadSpriteGroup(skillDSprites);
            unloadSpriteGroup(skillASprites);
            unloadSpriteGroup(skillBSprites);
            unloadSpriteGroup(torsoSprites);
            unloadSpriteGroup(headSprites);
            unloadSpriteGroup(legSprites);
            unloadSpriteGroup(hurtSprites);
            unloadSpriteGroup(fallSprites);
        }
        // While groupsLoaded is false, idsL and shortIdsC are freed, and if Game.cursorState
        // exceeds 1 the shared sets are loaded and the flag is set. The gameMode branch below runs
        // on every call until that happens.
        if (!groupsLoaded) {
            freeSprites(idsL);
            freeSpriteShorts(shortIdsC);
            if (Game.cursorState > 1) {
                loadSpriteBytes(idsN);
                loadSpriteShorts(shortIdsK);
                loadSpriteBytes(idsM);
                loadSpriteShorts(shortIdsJ);
                groupsLoaded = true;
            }
            if (GameScreen.gameMode == 0) {
                loadSpriteBytes(idsO);
            } else {
                loadSpriteBytes(idsP);
                loadSpriteBytes(idsM);
                loadSpriteBytes(idsJ);
            }
        }
        // sprites[34] must already be built; of the sets loaded above, only idsO, which loads when
        // gameMode is 0, contains it.
        menuCursor = sprites[34][0];
        statusIcon = null;
        bodySprite = null;
        shadowSprite = null;
        headSprite2 = null;
        footSprite = null;
        handSprite2 = null;
        wingSprite = null;
        tailSprite = null;
        weaponIconSprite = null;
        cornerSprite = null;
        thumbSprite = null;
        animFrames = null;
        extraFrames = null;
        // Default colour key for the mode; cases 1, 2, 3 and 7 replace it below.
        colorKey = MapObject.colorTable[GameScreen.bgMode];
        switch (GameScreen.bgMode) {
            case 0:
                loadSpriteShorts(shortIdsF);
                if (Game.cursorState != 19) {
                    loadSpriteGroup(altIndexes);
                    loadSpriteGroup(rollSprites);
                    loadSpriteGroup(quadIndexes);
                }
                // setupHeads(0) reads the widths of thumbSprite and cornerSprite, so both are
                // assigned before the call. With cursorState 17 neither is set and setupHeads is
                // skipped, so earlier offsets stay in place.
                loadSpriteIndex(2);
                loadSpriteIndex(3);
                loadSpriteIndex(35);
                loadSpriteIndex(136);
                shadowSprite = sprites[3][0];
                if (Game.cursorState == 17) {
                    weaponIconSprite = sprites[147][0];
                }
                if (Game.cursorState != 17) {
                    bodySprite = sprites[2][0];
                    cornerSprite = sprites[73][0];
                    thumbSprite = sprites[72][0];
                    setupHeads(0);
                }
                statusIcon = sprites[74][0];
                animFrames = sprites[35];
                extraFrames = sprites[136];
                return;
            case 1:
                loadSpriteShorts(shortIdsG);
                loadSpriteIndex(4);
                loadSpriteIndex(5);
                loadSpriteIndex(36);
                loadSpriteIndex(137);
                if (Game.cursorState != 25) {
                    loadSpriteGroup(castSprites);
                    loadSpriteGroup(altIndexes);
                }
                bodySprite = sprites[4][0];
                shadowSprite = sprites[5][0];
                headSprite2 = sprites[101][0];
                footSprite = sprites[102][0];
                animFrames = sprites[36];
                extraFrames = sprites[137];
                weaponIconSprite = sprites[103][0];
                thumbSprite = sprites[104][0];
                // setupHeads(1) reads thumbSprite and weaponIconSprite, both assigned just above.
                setupHeads(1);
                colorKey = 6175496;
                return;
            case 2:
                loadSpriteShorts(shortIdsI);
                loadSpriteIndex(6);
                loadSpriteIndex(37);
                loadSpriteIndex(138);
                loadSpriteGroup(rollSprites);
                loadSpriteGroup(quadIndexes);
                extraFrames = sprites[138];
                bodySprite = sprites[105][0];
                shadowSprite = sprites[6][0];
                headSprite2 = sprites[106][0];
                footSprite = sprites[107][0];
                handSprite2 = sprites[108][0];
                wingSprite = sprites[109][0];
                tailSprite = sprites[7][0];
                weaponIconSprite = sprites[110][0];
                animFrames = sprites[37];
                // setupHeads(2) reads the width of weaponIconSprite, which is set above.
                setupHeads(2);
                colorKey = 15983782;
                return;
            // This case does not call setupHeads, so the offset arrays keep whatever an earlier
            // call produced.
            case 3:
                loadSpriteShorts(shortIdsI);
                loadSpriteIndex(6);
                loadSpriteIndex(38);
                loadSpriteIndex(138);
                if (Game.cursorState != 13) {
                    loadSpriteGroup(rollSprites);
                    loadSpriteGroup(quadIndexes);
                }
                extraFrames = sprites[138];
                bodySprite = sprites[105][0];
                shadowSprite = sprites[6][0];
                headSprite2 = sprites[106][0];
                footSprite = sprites[107][0];
                handSprite2 = sprites[108][0];
                wingSprite = sprites[109][0];
                tailSprite = sprites[7][0];
                animFrames = sprites[38];
                colorKey = 15983782;
                return;
            case 4:
                if (Game.cursorState == 5) {
                    loadSpriteShorts(shortIdsD);
                }
                loadSpriteIndex(93);
                loadSpriteIndex(94);
                shadowSprite = sprites[93][0];
                animFrames = sprites[94];
                return;
            case 5:
                if (Game.cursorState != 4) {
                    loadSpriteGroup(attackSprites);
                    loadSpriteGroup(comboSprites);
                }
                loadSpriteIndex(95);
                loadSpriteIndex(139);
                extraFrames = sprites[139];
                animFrames = sprites[95];
                return;
            case 6:
                if (Game.cursorState != 35) {
                    loadSpriteGroup(deathSprites);
                    loadSpriteGroup(hitSprites);
                }
                loadSpriteIndex(97);
                loadSpriteIndex(98);
                shadowSprite = sprites[98][0];
                animFrames = sprites[97];
                return;
            case 7:
                if (Game.cursorState == 3) {
                    loadSpriteShorts(shortIdsD);
                }
                colorKey = 0;
                loadSpriteIndex(99);
                loadSpriteIndex(100);
                shadowSprite = sprites[100][0];
                animFrames = sprites[99];
                break;
            default:
                break;
        }
    }

    /**
     * Fills the offset arrays with negated random values. Each candidate comes from
     * MapObject.randomNonNegativeBelow(1900) and is redrawn while it lies strictly between an
     * earlier value and that value plus the sprite's width. Type 0 fills zOffsets (5, thumbSprite
     * width), yOffsets (4, cornerSprite width) and an empty xOffsets. Type 1 fills zOffsets (5)
     * and xOffsets (5, weaponIconSprite width). Types 2 and 3 fill only xOffsets (3). Arrays a
     * type does not fill keep their earlier values.
     */
    private static void setupHeads(int type) {
        int i;
        int randomOffset;
        int randomOffset2;
        int randomOffset3;
        switch (type) {
            case 0:
                zOffsetCount = 5;
                zOffsets = new int[5];
                randomOffset = MapObject.randomNonNegativeBelow(1900);
                i = 0;
                while (i < zOffsetCount) {
                    if (i == 0) {
                        zOffsets[0] = -randomOffset;
                    } else {
                        int j = 0;
                        while (j < i) {
                            // A hit sets j to -1, so after j++ the new candidate is checked
                            // against every earlier value again. Example: with width 30 and an
                            // earlier value of 500 (stored as -500), 520 is rejected but 530 and
                            // 480 are accepted, so a candidate just below an earlier one can still
                            // overlap its span.
                            if (randomOffset < -zOffsets[j] + thumbSprite.frameWidth && randomOffset > -zOffsets[j]) {
                                j = -1;
                                randomOffset = MapObject.randomNonNegativeBelow(1900);
                            }
                            j++;
                        }
                        zOffsets[i] = -randomOffset;
                    }
                    // A fresh candidate is drawn for the next slot.
                    randomOffset = MapObject.randomNonNegativeBelow(1900);
                    i++;
                }
                yOffsetCount = 4;
                yOffsets = new int[4];
                randomOffset2 = MapObject.randomNonNegativeBelow(1900);
                i = 0;
                while (i < yOffsetCount) {
                    if (i == 0) {
                        yOffsets[0] = -randomOffset2;
                    } else {
                        int j = 0;
                        while (j < i) {
                            if (randomOffset2 < -yOffsets[j] + cornerSprite.frameWidth && randomOffset2 > -yOffsets[j]) {
                                j = -1;
                                randomOffset2 = MapObject.randomNonNegativeBelow(1900);
                            }
                            j++;
                        }
                        yOffsets[i] = -randomOffset2;
                    }
                    randomOffset2 = MapObject.randomNonNegativeBelow(1900);
                    i++;
                }
                // A count of zero leaves the loop below idle and xOffsets empty.
                xOffsetCount = 0;
                xOffsets = new int[0];
                randomOffset3 = MapObject.randomNonNegativeBelow(1900);
                i = 0;
                while (i < xOffsetCount) {
                    if (i == 0) {
                        xOffsets[0] = -randomOffset3;
                    } else {
                        int j = 0;
                        while (j < i) {
                            if (randomOffset3 < -xOffsets[j] + weaponIconSprite.frameWidth && randomOffset3 > -xOffsets[j]) {
                                j = -1;
                                randomOffset3 = MapObject.randomNonNegativeBelow(1900);
                            }
                            j++;
                        }
                        xOffsets[i] = -randomOffset3;
                    }
                    randomOffset3 = MapObject.randomNonNegativeBelow(1900);
                    i++;
                }
                break;
            case 1:
                zOffsetCount = 5;
                zOffsets = new int[5];
                randomOffset = MapObject.randomNonNegativeBelow(1900);
                i = 0;
                while (i < zOffsetCount) {
                    if (i == 0) {
                        zOffsets[0] = -randomOffset;
                    } else {
                        int j = 0;
                        while (j < i) {
                            if (randomOffset < -zOffsets[j] + thumbSprite.frameWidth && randomOffset > -zOffsets[j]) {
                                j = -1;
                                randomOffset = MapObject.randomNonNegativeBelow(1900);
                            }
                            j++;
                        }
                        zOffsets[i] = -randomOffset;
                    }
                    randomOffset = MapObject.randomNonNegativeBelow(1900);
                    i++;
                }
                xOffsetCount = 5;
                xOffsets = new int[5];
                randomOffset2 = MapObject.randomNonNegativeBelow(1900);
                i = 0;
                while (i < xOffsetCount) {
                    if (i == 0) {
                        xOffsets[0] = -randomOffset2;
                    } else {
                        int j = 0;
                        while (j < i) {
                            if (randomOffset2 < -xOffsets[j] + weaponIconSprite.frameWidth && randomOffset2 > -xOffsets[j]) {
                                j = -1;
                                randomOffset2 = MapObject.randomNonNegativeBelow(1900);
                            }
                            j++;
                        }
                        xOffsets[i] = -randomOffset2;
                    }
                    randomOffset2 = MapObject.randomNonNegativeBelow(1900);
                    i++;
                }
                break;
            case 2:
            case 3:
                xOffsetCount = 3;
                xOffsets = new int[3];
                randomOffset = MapObject.randomNonNegativeBelow(1900);
                i = 0;
                while (i < xOffsetCount) {
                    if (i == 0) {
                        xOffsets[0] = -randomOffset;
                    } else {
                        int j = 0;
                        while (j < i) {
                            if (randomOffset < -xOffsets[j] + weaponIconSprite.frameWidth && randomOffset > -xOffsets[j]) {
                                j = -1;
                                randomOffset = MapObject.randomNonNegativeBelow(1900);
                            }
                            j++;
                        }
                        xOffsets[i] = -randomOffset;
                    }
                    randomOffset = MapObject.randomNonNegativeBelow(1900);
                    i++;
                }
                break;
            default:
                break;
        }
    }

    public static void setVolumeLevel(int volume) {
        volumeLevel = volume;
    }

    public static int getVolumeLevel() {
        return volumeLevel;
    }

    /**
     * Creates a MIDI player with no stream and discards it; any exception is ignored.
     */
    public static void probeMidi() {
        try {
            Manager.createPlayer(null, "audio/midi");
        } catch (Exception e) {
        }
    }

    /**
     * Sets the stored level to 0 only while MIDI is off; with MIDI on it returns without any
     * change.
     */
    public static void resetVolume() {
        try {
            byte vol = 0;
            if (midiEnabled) {
                return;
            }
            volumeLevel = vol;
        } catch (Exception e) {
        }
    }

    /**
     * Replays the remembered track when nothing is playing; playMusic then only records the track
     * if MIDI is off.
     */
    public static void restartMusic() {
        if (midiPlaying) {
            return;
        }
        playMusic(midiTrack);
    }

    /**
     * Records trackId, and with MIDI off does nothing more. Asking again for the track already
     * playing does nothing, and -1 records silence without stopping a running player. Otherwise
     * the current player is stopped and released, and /t_<trackId>.mid plays in an endless loop
     * (loop count -1) at volumeLevel. Any failure is swallowed; if it comes before start,
     * midiPlaying stays false.
     */
    public static void playMusic(int trackId) {
        if (!midiEnabled) {
            midiTrack = trackId;
            return;
        }
        if (midiTrack == trackId && midiPlaying) {
            return;
        }
        midiTrack = trackId;
        if (trackId == -1) {
            return;
        }

        try {
            stopMusic();
            midiPlayer = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream("/t_" + trackId + ".mid"), "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            midiPlayer.setLoopCount(-1);
            midiPlayer.start();
            midiPlaying = true;
            volumeControl = (VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel);
        } catch (Throwable e) {
        }
    }

    /**
     * Clears midiPlaying even when MIDI is off, so a later restartMusic calls playMusic again. The
     * player is stopped, released and dropped only while MIDI is on.
     */
    public static void stopMusic() {
        midiPlaying = false;
        if (!midiEnabled) {
            return;
        }

        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * With MIDI off, a volume of 0 or less returns without storing it, while a positive volume
     * turns MIDI on and first starts the remembered track. The level then goes to the current
     * volume control, if there is one, and is stored for later players.
     */
    public static void setMusicVolume(int volume) {
        if (!midiEnabled) {
            if (volume <= 0) {
                return;
            }

            midiEnabled = true;
            playMusic(midiTrack);
        }

        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
        int level = volume;
        volumeLevel = volume;
    }

    /**
     * Builds labelText from text 163 by replacing placeholders in the order %F, %M, %J, %B, %L,
     * %D, %Q, %W, innermost call first. A replacement text that itself contains a later
     * placeholder is substituted too.
     */
    public static final void initLabels() {
        labelText = SceneObject.replace(
                SceneObject.replace(
                        SceneObject.replace(
                                SceneObject.replace(
                                        SceneObject.replace(
                                                SceneObject.replace(
                                                        SceneObject.replace(
                                                                SceneObject.replace(SceneObject.getText(163), "%F", SceneObject.getText(171)),
                                                                "%M", SceneObject.getText(172)),
                                                        "%J", SceneObject.getText(173)),
                                                "%B", SceneObject.getText(176)),
                                        "%L", SceneObject.getText(177)),
                                "%D", SceneObject.getText(178)),
                        "%Q", SceneObject.getText(174)),
                "%W", SceneObject.getText(175));
    }

    /**
     * Playback state: [0] the frame number drawn, [1] the sequence number, [2] the step within the
     * sequence, [3] the ticks spent on that step.
     */
    public int[] state = new int[4];
    /**
     * The group of fileNames indices for an animated sprite; its last entry picks the parsed data
     * and the earlier entries the image sheets.
     */
    public byte[] data;
    /**
     * Set by drawAnimated from advanceFrame: true on a tick where the sequence wraps or, when not
     * looping, reaches its end again.
     */
    public boolean animFinished;
    public boolean loops = true;
    /**
     * When not -1, drawAnimated draws this frame instead of state[0].
     */
    private int forcedFrame = -1;
    /**
     * Field initialisers run in order, so state already exists and this starts at 0. setAnimation
     * later leaves it at -1, and advanceFrame treats both values as restarting from step 0.
     */
    private int loopStartFrame = state[0];
    /**
     * Box tables chosen by setFrameSet; they are null until it has run, and frameRectsB stays null
     * for type 1 data.
     */
    private byte[][] frameRectsA;
    private byte[][] frameRectsB;
    private Image image;
    /**
     * Overlay image and its origin, set by the overlay constructor and carried along by the
     * transform constructor.
     */
    private Image overlayImage;
    private int srcX;
    private int srcY;
    private int overlayX;
    private int overlayY;

    /**
     * The current sequence number, which setAnimation compares against to avoid restarting the
     * same sequence.
     */
    public final int getAnimIndex() {
        return state[1];
    }

    /**
     * Size of the image or region that drawAt shows; setupHeads also uses these widths as spacing
     * between offsets.
     */
    public int frameWidth;
    public int frameHeight;
    private boolean isSubRegion = false;
    private boolean overlayIsSub = false;

    /**
     * Returns entry index (0 to 3) of the current frame's box from the selected set; setFrameSet
     * must have run first.
     */
    public final int getRectA(int index) {
        return frameRectsA[state[0]][index];
    }

    /**
     * Same as getRectA, but reads the second box set, which exists only for data of type 2 or 3.
     */
    public final int getRectB(int index) {
        return frameRectsB[state[0]][index];
    }

    /**
     * Index into transforms; 0 draws without drawRegion.
     */
    private byte transform = 0;
}
