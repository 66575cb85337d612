/*
 * Loads scene events and dialog entries from level data, runs them through the shared static
 * GameScreen, and also acts as a doubly linked list, the game's text table and its text wrapper.
 * The tag-driven constructor decides what each field holds: category 0 events carry a position,
 * region bounds and a kind; category 1 entries carry a dialog header and two scripts; category 2
 * entries carry scripts plus packed action rows. execute dispatches on the category kept in the
 * high nibble of flags, and activate fires an event once its timer is no longer positive, possibly
 * releasing eventId and calling spawnDrops. A list head keeps its first node in nextSibling, its
 * last in prevSibling and the count in childCount, while loadTexts must run before getText or any
 * dialog action that calls it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * SceneObject doubles as a doubly-linked list node and as a scene event /
 * dialog entry. Most fields are polymorphic — their meaning depends on the
 * event type.
 */
public final class SceneObject {

    // Shared 1-byte buffer.
    public static byte[] scratchBuffer = new byte[1];

    /**
     * Dereferenced by the constructor for category 0 kind 4 entries and by execute and activate,
     * so it must be assigned before any of these run.
     */
    public static GameScreen game;

    /**
     * For category 0 events these are stream values shifted left by 10, so a stream value of 5 is
     * stored as 5120; execute compares player positions shifted right by 10 against half the world
     * size on the same whole-unit scale.
     */
    public int x;
    public int y;

    /**
     * Stays -1 unless data sets it; activate does nothing while this is positive and treats zero
     * or negative as expired, and kind 4 events set it back to -1 when they re-arm. Category 1
     * entries copy kind into it, category 2 entries read it as a byte.
     */
    public short timer = -1;

    /**
     * Filled only for region shape 1 (a box) and shape 2 (a single x line); other shapes leave all
     * four at 0.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;

    /**
     * Passed with delay to spawnDrops from activate; kind 0 events copy the fixed-point position
     * into them, and kind 4 sub-kind 3 events use time for a countdown and delay for the re-arm
     * period.
     */
    public int time;
    public int delay;
    /**
     * Passed unchanged to spawnDrops; only kind 0 events with a zero timer clear it.
     */
    private boolean ready = true;
    public boolean conditional;         // if set, param holds packed tile coordinates instead of action rows

    /**
     * Category 0 and 1 entries pass this to spawnDrops from activate; category 2 entries queue
     * each byte as a trigger in execute and then null it, so the triggers are queued only once.
     */
    public byte[] onEnterScript;
    /**
     * A list of event ids that are released, in reverse order by execute for category 2 and in
     * stored order by activate for category 1.
     */
    private byte[] onExitScript;

    /**
     * Category 0 kind 1 events hold rows of unit ids, one row consumed per activate; category 2
     * entries hold rows whose first byte is an opcode followed by its arguments.
     */
    private byte[][] actions;

    /**
     * The object attached to this event; kind 0 activation removes it when present, and several
     * action opcodes reach a unit through another event's target.
     */
    public MapObject target;

    /**
     * Category 0 event kind (0 to 4) or, for category 1, the low six bits of the header's extra
     * byte.
     */
    public byte kind;
    /**
     * High nibble is the category tag read back by execute and activate; the low bits hold the
     * region shape for category 0 or two header bits for category 1.
     */
    public byte flags;

    public byte param;       // high nibble | low nibble for conditional events
    /**
     * Number of nodes when this object heads a list; category 0 kinds 3 and 4 and category 1
     * headers reuse it for a value read from data, so such objects should not also be used as list
     * heads.
     */
    public int childCount;

    /**
     * When zero or positive, the event with this id is released each time a category 0 event
     * executes.
     */
    private byte resourceId;

    /**
     * Released by execute when a kind 1 event has no rows and is not conditional, and by activate
     * once an event finishes; negative means none.
     */
    public byte eventId;

    /**
     * Next node in a list; on a list head this is the first node.
     */
    public SceneObject nextSibling;
    /**
     * Previous node in a list; on a list head this is the last node, which lets addChild append
     * without walking the chain.
     */
    private SceneObject prevSibling;

    /**
     * The element a list node carries; getChildren casts it to SceneObject.
     */
    public Object payload;
    /**
     * Set by every no-argument construction, including each new list node; loadTexts uses it only
     * to reach getResourceAsStream.
     */
    public static SceneObject instance;
    /**
     * Filled by loadTexts and indexed by getText with an unsigned byte slot.
     */
    private static String[] texts;

    /** Construct an event at the given position with the given timer. */
    public SceneObject(int x, int y, int timeout) {
        this.x = x;
        this.y = y;
        // The timeout is narrowed to short, so a value over 32767 wraps, e.g. 40000 becomes
        // -25536, which activate treats as already expired.
        this.timer = (short) timeout;
    }

    /** Construct an event definition from the level data stream plus its
     *  category tag. The layout read depends on the tag (0, 1 or 2). */
    public SceneObject(DataInputStream in, byte tag) throws IOException {
        // The tag goes into the high nibble, so tag 2 gives 0x20 and execute reads 2 back from
        // flags >> 4.
        flags = (byte) (tag << 4);

        if (tag == 0) {
            // Stream coordinates are whole units shifted into 10-bit fixed point, so 3 becomes
            // 3072.
            x = in.readInt() << 10;
            y = in.readInt() << 10;

            byte packed = in.readByte();
            // The high nibble of the packed byte becomes the region shape and the low nibble the
            // kind; masking with 0x0F undoes sign extension, so 0x21 gives shape 2 and kind 1.
            flags |= (packed >> 4) & 0x0F;
            kind = (byte) (packed & 0x0F);

            resourceId = in.readByte();
            eventId = in.readByte();

            // Per-event geometry, by region shape
            switch (flags & 0x0F) {
                // The half-width is shifted by only 9, halving it: a read extent of 4 gives 2048,
                // so the box spans x - 2048 to x + 2048, four whole units wide, and runs from y to
                // y + height.
                case 1: {
                    int extent = in.readInt() << 9;
                    int height = in.readInt() << 10;
                    minX = x - extent;
                    maxX = x + extent;
                    minY = y;
                    maxY = y + height;
                    break;
                }
                // Only one value is read; maxX equals minX and minY and maxY stay 0.
                case 2:
                    minX = in.readInt() << 10;
                    maxX = minX;
                    break;
                default:
                    // no geometry data
                    break;
            }

            switch (kind) {
                case 0:
                    param = in.readByte();
                    // Values of -2 and below read nothing more, leaving timer at -1, ready true
                    // and no script.
                    if (param > -2) {
                        timer = in.readShort();
                        onEnterScript = readBytes(in);
                        // time and delay carry the event's fixed-point position into the
                        // spawnDrops call in activate.
                        time = x;
                        delay = y;
                        // A zero timer clears ready, and that flag is then passed to spawnDrops
                        // when the event fires.
                        ready = (timer != 0);
                    }
                    break;
                case 1:
                    // Only a byte of exactly 1 marks the event conditional.
                    conditional = in.readByte() == 1;
                    if (conditional) {
                        param = in.readByte();
                    } else {
                        // The row count is a signed byte, so zero or negative leaves actions null,
                        // which execute handles by releasing eventId.
                        byte nRows = in.readByte();
                        if (nRows > 0) {
                            actions = new byte[nRows][];
                            for (int ri = 0; ri < nRows; ri++) {
                                actions[ri] = readBytes(in);
                            }
                        }
                    }
                    break;
                case 2: {
                    // Value is read and skipped
                    in.readShort();
                    break;
                }
                case 3:
                    // Unit count that execute passes to spawnUnits.
                    childCount = in.readByte();
                    break;
                case 4:
                    // Selects which game registration applies; only sub-kinds 1 and 3 read further
                    // bytes, and sub-kind 1 always consumes both position bytes even when spawnX
                    // is nonzero and no start point is added.
                    childCount = in.readByte();
                    switch (childCount) {
                        case 0: {
                            game.pendingList.addChild(this, null);
                            break;
                        }
                        case 1: {
                            byte spawnX = in.readByte();
                            byte spawnY = in.readByte();
                            if (spawnX == 0) {
                                game.addStartPoint(spawnY, (byte) 0, this, false);
                            }
                            break;
                        }
                        case 2: {
                            game.auxList.addChild(this, null);
                            break;
                        }
                        case 3: {
                            game.timedDrops.addChild(this, null);
                            // Seconds times 1000 before conversion, e.g. 3 becomes 3000; param
                            // then holds the seconds that activate uses to re-arm when delay is
                            // still 0.
                            time = in.readByte() * 1000;
                            time = MapObject.convertTime(time);
                            param = in.readByte();
                            onEnterScript = readBytes(in);
                            break;
                        }
                    }
                    break;
            }
        } else if (tag == 1) {
            // Dialog / response header
            short ce = in.readShort();
            // The header packs param in the low byte, childCount in bits 8 to 11 and conditional
            // in bit 12; 0x1A05 gives param 5, childCount 10 and conditional true.
            param = (byte) ce;
            childCount = (ce >> 8) & 0x0F;
            conditional = ((ce >> 12) & 0x01) != 0;

            byte extra = in.readByte();
            // The low six bits give kind and the top two go into flags; 0xC3 gives kind 3 and low
            // flag bits 3, since the mask removes the sign extension from the shift.
            kind = (byte) (extra & 0x3F);
            flags |= (extra >> 6) & 0x03;
            // Dialog entries store their kind as the timer, so activate fires them only when kind
            // is 0.
            timer = kind;

            onEnterScript = readBytes(in);
            onExitScript = readBytes(in);
        } else if (tag == 2) {
            // Each action row is packed as opcode (high 5 bits) and argument count (low 3 bits).
            timer = in.readByte();
            onEnterScript = readBytes(in);
            onExitScript = readBytes(in);

            byte nRows = in.readByte();
            if (nRows > 0) {
                actions = new byte[nRows][];
                for (int ri = 0; ri < nRows; ri++) {
                    // 0x5A, for example, gives opcode 11 with two arguments, so the row becomes
                    // {11, a, b}.
                    byte packed = in.readByte();
                    int actType = (packed >> 3) & 0x1F;
                    int argCount = packed & 0x07;
                    actions[ri] = new byte[argCount + 1];
                    actions[ri][0] = (byte) actType;
                    if (argCount > 0) {
                        for (int ai = 0; ai < argCount; ai++) {
                            actions[ri][1 + ai] = in.readByte();
                        }
                    }
                }
            }
        }
    }

    /** Read a byte buffer prefixed by an unsigned length byte; null if empty. */
    public static byte[] readBytes(DataInputStream in) throws IOException {
        // The length byte is read signed and corrected to 0..255, so -1 means 255; a length of 0
        // returns null, which every caller tests for.
        int len = in.readByte();
        if (len < 0) len += 256;
        byte[] buf = null;
        if (len > 0) {
            buf = new byte[len];
            for (int i = 0; i < len; i++) {
                buf[i] = in.readByte();
            }
        }
        return buf;
    }

    // ===================================================================
    // execute()
    // ===================================================================
    /** Run this event. Dispatches on the high nibble of {@link #flags}. */
    public final void execute() {
        // Phase 0 is a map event and phase 2 a scripted entry; phase 1 dialog entries do nothing
        // here and act only through activate.
        int phase = flags >> 4;
        switch (phase) {
            case 0:
                // A negative resourceId means no event to release.
                if (resourceId >= 0) {
                    game.releaseEvent(resourceId);
                }

                switch (kind) {
                    case 0:
                        // A timer read as 0 fires the event at once after the object is attached.
                        GameScreen.attachObject(this, param, timer);
                        if (timer == 0) activate();
                        break;
                    case 1:
                        if (conditional) {
                            // In gameMode 1 conditional events are ignored; otherwise the nibbles
                            // of param give the start point, so 0x35 gives coordinates 3 and 5.
                            if (GameScreen.gameMode == 1) break;
                            byte ex = (byte) ((param >> 4) & 0x0F);
                            byte ey = (byte) (param & 0x0F);
                            game.addStartPoint(ex, ey, this, true);
                        } else if (actions != null) {
                            activate();
                        } else if (eventId >= 0) {
                            game.releaseEvent(eventId);
                        }
                        break;
                    case 2:
                        break;
                    case 3:
                        // Spawns childCount units with the flag true, unlike the row spawns in
                        // activate, which pass false.
                        game.spawnUnits(this, (byte) childCount, true);
                        break;
                    case 4:
                        break;
                }
                break;

            case 2:
                // Release the enter list.
                if (onEnterScript != null) {
                    // Queued from last to first, so triggers enter the queue in reverse stored
                    // order.
                    for (int i = onEnterScript.length - 1; i >= 0; i--) {
                        game.queueTrigger(onEnterScript[i]);
                    }
                    onEnterScript = null;
                }
                // Drain exit list.
                if (onExitScript != null) {
                    for (int i = onExitScript.length - 1; i >= 0; i--) {
                        game.releaseEvent(onExitScript[i]);
                    }
                }
                // Action rows, dispatched on their opcode.
                if (actions != null) {
                    // Rows run from last to first, and rows that are null are skipped.
                    for (int ri = actions.length - 1; ri >= 0; ri--) {
                        byte[] row = actions[ri];
                        if (row == null) continue;

                        switch (row[0]) {
                            case 0:   // Meta
                                // The meta subcode in row[1]: 0 locks input and hides the HUD, 1
                                // unlocks input and restores the HUD when a player exists, 3 shows
                                // failure, 4 ends the level, 5 handles music or scrolling, 6
                                // closes the dialog.
                                switch (row[1]) {
                                    case 0:
                                        game.inputLocked = true;
                                        if (GameScreen.hudVisible) GameScreen.hudVisible = false;
                                        break;
                                    case 1:
                                        game.inputLocked = false;
                                        game.dialogActive = false;
                                        if (game.player != null && !GameScreen.hudVisible) {
                                            GameScreen.hudVisible = true;
                                        }
                                        break;
                                    case 3:
                                        game.showFailure();
                                        break;
                                    case 4:
                                        // Choose scrolling or camera follow from the player's position.
                                        if (Game.cursorState >= 8 && game.player != null
                                                && Game.cursorState != 13
                                                && Game.cursorState != 19
                                                && Game.cursorState != 20
                                                && Game.cursorState != 25
                                                && Game.cursorState != 34
                                                && Game.cursorState != 35) {
                                            // Stage 12 with the player in the left half and past
                                            // half the world height also sets altRoute; the left
                                            // half alone selects the reverse route, the right half
                                            // the forward route.
                                            if (Game.cursorState == 12
                                                    && game.player.posX >> 10 < (game.worldWidth >> 1)
                                                    && (game.player.posY >> 10) > (game.worldHeight >> 1)) {
                                                GameScreen.reverseRoute = true;
                                                GameScreen.altRoute = true;
                                                game.forwardRoute = false;
                                            } else if (game.player.posX >> 10 < (game.worldWidth >> 1)) {
                                                GameScreen.reverseRoute = true;
                                                game.forwardRoute = false;
                                            } else {
                                                GameScreen.reverseRoute = false;
                                                game.forwardRoute = true;
                                            }
                                        } else {
                                            GameScreen.reverseRoute = false;
                                            game.forwardRoute = true;
                                        }

                                        // Stage-specific short-circuits
                                        if (Game.cursorState == 18 && GameScreen.level19Cleared && !GameScreen.reverseRoute
                                                || Game.cursorState == 11 && GameScreen.level35Cleared && GameScreen.reverseRoute
                                                || Game.cursorState == 14 && !GameScreen.level19Cleared && GameScreen.reverseRoute
                                                || Game.cursorState == 8 && !GameScreen.level25Cleared && GameScreen.reverseRoute
                                                || Game.cursorState == 21 && GameScreen.reverseRoute
                                                || Game.cursorState == 40 && GameScreen.level34Cleared && GameScreen.reverseRoute
                                                || Game.cursorState == 28 && GameScreen.level25Cleared && !GameScreen.reverseRoute
                                                || Game.cursorState == 37 && GameScreen.level35Cleared && !GameScreen.reverseRoute
                                                || Game.cursorState == 12 && GameScreen.level19Cleared && !GameScreen.altRoute) {
                                            // These stage and route combinations end the action
                                            // here, so neither the animation restart nor winLevel
                                            // runs, though the route flags stay set.
                                            break;
                                        }

                                        // Restart the player's animation, or reset the view.
                                        if (game.player != null && game.player.hasCompanion) {
                                            // With a companion the player replays its slotV
                                            // animation and finishOnAnimEnd is set instead of
                                            // calling winLevel now.
                                            game.player.animation.setAnimation(
                                                    game.player.animation.slotV,
                                                    game.player.facing,
                                                    true,
                                                    false);
                                            game.finishOnAnimEnd = true;
                                        } else if (game.player == null) {
                                            game.winLevel();
                                        } else if (game.player.life > 0) {
                                            game.winLevel();
                                        }
                                        break;
                                    case 5:
                                        // The first run plays music 9 and sets the flag; every
                                        // later run enables scrolling instead.
                                        if (!game.music9Played) {
                                            game.music9Played = true;
                                            Sprite.playMusic(9);
                                        } else {
                                            game.enableScroll();
                                        }
                                        break;
                                    case 6:
                                        game.dialogClosing = true;
                                        game.inputLocked = false;
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 1:
                                // Remove each listed slot
                                for (int j = 1; j < row.length; ++j) {
                                    game.releaseEvent(row[j]);
                                }
                                break;

                            case 3: {
                                // row[1] picks the event whose target is followed, row[2] equal to
                                // 1 sets centering, and row[3] and row[4] pass through unchanged.
                                game.resetCamera();
                                // row[1] indexes game.triggers directly. A byte of 128 or more is
                                // negative here and cannot index the array.
                                byte followSpeed = row[4];
                                game.startCameraFollow(
                                        null,
                                        game.triggers[row[1]].target,
                                        row[3],
                                        row[2] == 1,
                                        followSpeed);
                                break;
                            }

                            case 4:
                                // Left and right bounds come from the x positions of the two
                                // events named by row[1] and row[2].
                                game.setWorldBounds(
                                        game.triggers[row[1]].x,
                                        game.triggers[row[2]].x);
                                break;

                            case 5:
                                // The bottom bound is the y of the event named by row[1].
                                game.setBottomBound(game.triggers[row[1]].y);
                                break;

                            case 6: {
                                // Unlike opcode 3, this follows the event itself rather than its
                                // target, and the centering flag comes first in row[1] with the
                                // event index in row[2].
                                boolean centered = row[1] == 1;
                                game.startCameraFollow(
                                        game.triggers[row[2]],
                                        null,
                                        row[3],
                                        centered,
                                        row[4]);
                                break;
                            }

                            case 7: {
                                // Send the player to another event's position
                                SceneObject target = game.triggers[row[1]];
                                // The player is frozen and given the event's fixed-point position
                                // as its goal; row[2] is stored as the arrival event.
                                game.player.frozen = true;
                                game.player.goalX = target.x;
                                game.player.goalY = target.y;
                                game.player.arrivalEvent = row[2];
                                break;
                            }

                            case 9: {
                                // Clear target
                                if (Game.cursorState == 12 && !GameScreen.reverseRoute) break;
                                SceneObject target = game.triggers[row[1]];
                                if (target.target != null) {
                                    target.target.remove();
                                } else {
                                    // No target: fire the event now.
                                    target.timer = 0;
                                    target.activate();
                                }
                                break;
                            }

                            case 10: {
                                // Relocate + freeze
                                BattleUnit brawler = (BattleUnit) game.triggers[row[1]].target;
                                brawler.frozen = true;
                                brawler.goalX = game.triggers[row[2]].x;
                                brawler.goalY = game.triggers[row[2]].y;
                                brawler.arrivalEvent = row[3];
                                break;
                            }

                            case 11: {
                                // Show text
                                if (Game.cursorState == 12 && !GameScreen.level19Cleared) {
                                    game.inputLocked = false;
                                    game.dialogActive = false;
                                    if (game.player != null && !GameScreen.hudVisible) {
                                        GameScreen.hudVisible = true;
                                    }
                                    break;
                                }
                                game.dialogClosing = false;
                                game.dialogActive = true;
                                game.inputLocked = true;
                                // row[2] is the text slot, read unsigned by getText; row[1]
                                // becomes the dialog event id.
                                game.pendingDialog = getText(row[2]);
                                game.advanceDialog();
                                game.dialogEventId = row[1];
                                // Clearing keyState means no key is registered as held when the
                                // dialog opens.
                                GameCanvas.keyState = 0;
                                if (GameScreen.hudVisible) {
                                    GameScreen.hudVisible = false;
                                }
                                break;
                            }

                            case 12: {
                                // Sprite animation swap
                                boolean reverseFacing = row[2] == 0;
                                SceneObject spawn = game.triggers[row[1]];
                                MapObject sk = spawn.target;
                                sk.animation.setAnimation(row[2], sk.facing = row[3], true, reverseFacing);
                                sk.layer = row[4];
                                sk.selected = true;
                                // When the animated unit is the player with weapon code 10 and the
                                // slot equals slotW, returnLabel becomes 1500 and both paths are
                                // cleared.
                                if (spawn.target == game.player
                                        && MapObject.weaponCode == 10
                                        && row[2] == game.player.animation.slotW) {
                                    game.player.returnLabel = 1500;
                                    game.player.pathA = null;
                                    game.player.pathB = null;
                                }
                                break;
                            }

                            case 13:
                                // Overlay text
                                game.messageActive = true;
                                game.messageWaiting = true;
                                game.messageReady = false;
                                game.messageClosed = false;
                                game.messageEventId = row[1];
                                game.messageText = getText(row[2]);
                                break;

                            case 14: {
                                BattleUnit victim = (BattleUnit) game.triggers[row[1]].target;
                                // row[2] is the move mode and row[3] the slot handled by the
                                // existing check below.
                                victim.setMoveMode(row[2]);
                                victim.eventSlot = row[3];
                                // eventSlot is always the row value at this point, so any value
                                // other than -1 removes that slot at once and resets eventSlot to
                                // -1.
                                if (victim.eventSlot != -1) {
                                    game.releaseEvent(victim.eventSlot);
                                    victim.eventSlot = -1;
                                }
                                break;
                            }

                            case 15:
                                // Starts the tutorial of type row[2] at step 0 with its intro
                                // pending, and input is unlocked.
                                GameScreen.tutorialActive = true;
                                game.tutorialEventId = row[1];
                                GameScreen.tutorialType = row[2];
                                game.inputLocked = false;
                                GameScreen.tutorialStep = 0;
                                GameScreen.tutorialIntroPending = true;
                                break;

                            case 16: {
                                // Chase — partner approaches leader
                                BattleUnit chaser = (BattleUnit) game.triggers[row[1]].target;
                                BattleUnit leader  = (BattleUnit) game.triggers[row[2]].target;
                                // side is 1 when the chaser is left of the leader; the projectile
                                // of type row[3] starts at the leader's position in whole units.
                                int side = (chaser.posX < leader.posX) ? 1 : 0;
                                MapObject.spawnProjectile(
                                        leader,
                                        game,
                                        row[3],
                                        leader.posX >> 10,
                                        leader.posY >> 10,
                                        side);
                                leader.targetAnim = row[4];
                                leader.chaseMode  = true;
                                game.homingTarget  = chaser;
                                break;
                            }

                            case 17:
                                // The id is stored before toggleShop is called.
                                game.shopEventId = row[1];
                                game.toggleShop();
                                break;

                            case 18: {
                                // Status toggle
                                SceneObject victim = game.triggers[row[1]];
                                BattleUnit u = (BattleUnit) victim.target;
                                // Toggles between 0 and 1; any other status value is left
                                // unchanged.
                                if (u.hasStatus == 0) {
                                    u.hasStatus = 1;
                                } else if (u.hasStatus == 1) {
                                    u.hasStatus = 0;
                                }
                                break;
                            }

                            case 19: {
                                // Flip flags; the player keeps its facing
                                SceneObject victim = game.triggers[row[1]];
                                BattleUnit bu = (BattleUnit) victim.target;
                                if (bu != game.player) {
                                    bu.reversed = !bu.reversed;
                                }
                                bu.hidden = !bu.hidden;
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }
                break;
        }
    }

    /** Fire this event once its timer has run out. */
    public final void activate() {
        // Any positive timer blocks firing; zero or negative is normalised to 0 so later calls
        // also proceed.
        if (timer > 0) return;

        timer = 0;
        int phase = flags >> 4;
        switch (phase) {
            case 0: {
                boolean finished = false;

                if (kind == 3) {
                    // Kind 3 events always finish on activation.
                    finished = true;
                } else if (kind == 1) {
                    // Run the next pending action row
                    int i = 0;
                    // Finds the first row not yet consumed, spawns each unit id in it and nulls
                    // it, then returns unfinished; with three rows, calls one to three each spawn
                    // a row and the fourth finds none and finishes.
                    while (true) {
                        if (i >= actions.length) {
                            finished = (i == actions.length);
                            // The hintBlinkTime of 95 is set only when an event with more than one
                            // action row runs out of rows; a single-row event leaves it untouched.
                            if (actions.length > 1 && finished) {
                                game.hintBlinkTime = 95;
                            }
                            break;
                        }
                        if (actions[i] == null) { ++i; continue; }
                        for (int j = 0; j < actions[i].length; ++j) {
                            game.spawnUnits(this, actions[i][j], false);
                        }
                        actions[i] = null;
                        break;
                    }
                } else if (kind == 0) {
                    // With a target attached it is removed and the event stays unfinished; only an
                    // event without a target finishes.
                    if (target != null) {
                        target.remove();
                    } else {
                        finished = true;
                    }
                } else if (kind == 4) {
                    // Re-arm with the stored delay
                    timer = -1;
                    // The first re-arm derives the period from param, so param 5 gives 5000, and
                    // later re-arms reuse the stored delay; kind 4 never reaches spawnDrops here.
                    if (delay == 0) {
                        delay = param * 1000;
                        time = delay;
                        return;
                    }
                    time = delay;
                    return;
                }

                // eventId is released only when the event finishes.
                if (finished && eventId >= 0) {
                    game.releaseEvent(eventId);
                }
                // Unfinished kind 1 and kind 0 events return here without spawning; only finished
                // events fall through to spawnDrops.
                if (finished) break;
                return;
            }
            case 1:
                // Dialog entries release their exit ids in stored order and then fall through to
                // spawnDrops with their enter script.
                if (onExitScript != null) {
                    for (int i = 0; i < onExitScript.length; ++i) {
                        game.releaseEvent(onExitScript[i]);
                    }
                }
                break;
            case 2:
                // Category 2 entries do all their work in execute, so activate ignores them.
                return;
            default:
                return;
        }

        // Reached only by finished category 0 events and by category 1 entries.
        game.spawnDrops(onEnterScript, time, delay, ready, null);
    }

    // ===================================================================
    // ===================================================================

    public SceneObject() {
        // Used for list nodes and by loadTexts; each construction overwrites instance.
        instance = this;
    }

    /** Snapshot of children as an array. */
    public final SceneObject[] getChildren() {
        // An empty list returns null, not an empty array; the array is sized by childCount, so the
        // count must match the chain length.
        if (childCount == 0) return null;
        SceneObject[] out = new SceneObject[childCount];
        int i = 0;
        SceneObject cur = nextSibling;
        while (cur != null) {
            out[i++] = (SceneObject) cur.payload;
            cur = cur.nextSibling;
        }
        return out;
    }

    /** Insert a child event, optionally before a known sibling. */
    public final void addChild(Object payload, SceneObject before) {
        // Three cases: insert before a given node, append after the tail kept in prevSibling, or
        // make the node both first and last of an empty list. Adding A then B to an empty head
        // leaves head.next A, A.next B and head.prev B.
        SceneObject node = new SceneObject();
        node.payload = payload;

        if (before != null) {
            // When before was the first node, the head's first pointer moves to the new node.
            node.prevSibling = before.prevSibling;
            if (node.prevSibling != null) {
                node.prevSibling.nextSibling = node;
            } else {
                this.nextSibling = node;
            }
            node.nextSibling = before;
            before.prevSibling = node;
        } else if (this.prevSibling != null) {
            node.prevSibling = this.prevSibling;
            this.prevSibling.nextSibling = node;
            this.prevSibling = node;
        } else {
            this.prevSibling = node;
            this.nextSibling = node;
        }

        childCount++;
    }

    /** Linear search through the children chain. */
    public final SceneObject findChild(Object ref) {
        // Payloads are compared by reference; the matching node, or null, is returned so it can be
        // passed to removeChild.
        SceneObject cur = this.nextSibling;
        while (cur != null && cur.payload != ref) {
            cur = cur.nextSibling;
        }
        return cur;
    }

    /** Unlink a child from the children chain. */
    public final void removeChild(SceneObject node) {
        // When the node is first or last, the head's end pointers are updated; the node keeps its
        // own links after unlinking.
        if (node == null) return;

        if (node.prevSibling != null) {
            node.prevSibling.nextSibling = node.nextSibling;
        } else {
            this.nextSibling = node.nextSibling;
        }
        if (node.nextSibling != null) {
            node.nextSibling.prevSibling = node.prevSibling;
        } else {
            this.prevSibling = node.prevSibling;
        }
        childCount--;
    }

    public final void clearChildren() {
        // Only the head is reset; the detached nodes still point at each other.
        prevSibling = null;
        nextSibling = null;
        childCount = 0;
    }

    // ===================================================================

    /** Load the text table from a resource. Returns the count. */
    public static int loadTexts(String path) {
        try {
            instance = new SceneObject();
            // If reading fails after the count, texts holds an array whose unread slots stay null.
            texts = null;

            // The resource holds an int count followed by that many strings in readUTF format.
            InputStream stream = instance.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(stream);

            int count = in.readInt();
            texts = new String[count];

            for (int i = 0; i < texts.length; ++i) {
                texts[i] = in.readUTF();
            }
            in.close();
            return texts.length;
        } catch (Throwable thrown) {
            // The caught throwable propagates unchanged, including a checked IOException, without
            // loadTexts declaring it.
            throw rethrow(thrown);
        }
    }

    public static String getText(int slot) {
        // Slots arrive as signed bytes, so -1 maps to 255; an index past the table returns a "No
        // text" message instead of throwing.
        int idx = slot < 0 ? slot + 256 : slot;
        if (idx >= texts.length) {
            return new StringBuffer().append("No text: ").append(idx).toString();
        }
        return texts[idx];
    }

    /** Replace the first occurrence of needle (returns the original if no match). */
    public static String replace(String base, String needle, String repl) {
        // Only the first match is replaced, so replacing "%" with "1" in "a%b%" gives "a1b%".
        int at = base.indexOf(needle);
        return at != -1
                ? new StringBuffer().append(base.substring(0, at)).append(repl)
                .append(base.substring(at + needle.length())).toString()
                : base;
    }

    // ===================================================================

    public static String[] wrapText(String text, int maxWidth, Font font) {
        // Wraps greedily: the line grows by findBreak segments until it is too wide, then the last
        // fitting text in best is emitted. For "ab cd" where "ab cd" is too wide, "ab" fits and is
        // kept, the next segment overflows, and the result is "ab" and "cd". An empty string
        // returns a one-element array holding it.
        Vector lines = new Vector();

        int cursor = 0;
        int len = text.length();
        String best = null;
        if (len == 0) {
            return new String[] { text };
        }

        while (true) {
            int newline = text.indexOf('\n', cursor);
            int next = cursor;

            while (true) {
                int prev = next;
                next = findBreak(text, next);

                // Newline char is the strict delimiter
                if (newline >= 0 && newline < next) {
                    next = newline;
                }

                // Each candidate runs from the line start to the segment end, trimmed before it is
                // measured.
                String candidate = text.substring(cursor, next).trim();

                if (font.stringWidth(candidate) > maxWidth) {
                    // Single overflow segment — hard split inside.
                    if (prev == cursor) {
                        // Shortens the candidate one character at a time; if not even one
                        // character fits, i reaches 0 and the whole oversized segment is emitted.
                        int i = candidate.length() - 1;
                        while (i > 0) {
                            String sub = candidate.substring(0, i);
                            if (font.stringWidth(sub) <= maxWidth) {
                                next = prev + i;
                                candidate = sub;
                                break;
                            }
                            --i;
                        }
                    } else {
                        // Roll back to last sane boundary.
                        next = prev;
                        // best holds the widest candidate that fit on this line.
                        candidate = best;
                    }
                } else if (next == newline) {
                    // Steps past the newline so the next line begins after it.
                    ++next;
                } else if (next < len) {
                    // Keep extending this line — fit more.
                    best = candidate;
                    continue;
                }

                // A line is also emitted when the candidate fits and reaches the end of the text.
                lines.addElement(candidate);
                cursor = next;
                break;
            }

            // The outer loop runs until every character has been placed on a line.
            if (cursor >= len) {
                break;
            }
        }

        String[] wrapped = new String[lines.size()];
        lines.copyInto(wrapped);
        return wrapped;
    }

    /**
     * Return the end of the next wrap segment starting at start.
     * Wide (CJK) characters form segments of their own.
     */
    private static int findBreak(String text, int start) {
        char firstCh = text.charAt(start);
        if (isWideChar(firstCh)) {
            return start + 1;
        }

        // Locate the next ASCII space; a space at index 0 is skipped
        int sp;
        while ((sp = text.indexOf(' ', start)) == 0) {
            ++start;
        }

        // The limit is one past the space, so a segment keeps its trailing space and trim drops it
        // later.
        int limit = sp;
        if (limit == -1) {
            limit = text.length();
        } else {
            ++limit;
        }

        // Stop early at the first wide character inside this chunk.
        int split = start + 1;
        while (split < limit) {
            if (isWideChar(text.charAt(split))) {
                break;
            }
            ++split;
        }
        return split;
    }

    /** Check if a code point is a CJK / fullwidth char. */
    private static boolean isWideChar(int c) {
        // Covers CJK radicals through ideographs up to the start of Hangul syllables, CJK
        // compatibility ideographs, and fullwidth and halfwidth forms; Hangul syllables at 0xAC00
        // and above are not treated as wide.
        if (c >= 0x2E80 && c < 0xAC00) return true;
        if (c >= 0xF900 && c < 0xFB00) return true;
        if (c >= 0xFF00 && c < 0xFFE0) return true;
        return false;
    }

    /** Rethrow any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable itself is thrown and the
        // declared return value is never produced.
        throw (T) thrown;
    }
}
