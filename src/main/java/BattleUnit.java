import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A fighting unit: the player (mo_type 1, driven by the keys), allied and enemy units (mo_type 1
 * and 5, driven by a simple approach-and-attack AI), bosses (types 12 and 13, and 14, the chained
 * boss) and the heads of the chained boss (type 19, mo_type 12). MapObject does the physics,
 * collisions, damage, death sequence and spawner reports; this class drives them every tick.
 *
 * Unit stats come from the tables MapObject.readMapData fills from Enemies.dat, by unit type and
 * index: typeCodes[type] is the assignSlots set, layoutShorts[type][index] is {life, power,
 * experienceValue, walk speed px/tick, hitRecovery ms} and layoutBytes[type][index] is {critRange,
 * width px, height px, sprite group (unitGroups), shot kind (0 = melee only)}.
 */
public class BattleUnit extends MapObject
{
    public static Vector weaponList = new Vector();
    public static Vector ownedItems = new Vector();
    public static Vector otherItems = new Vector();
    public static Collector[] itemSlots = new Collector[4];
    public static Building primaryItem;
    public static int savedHealth = -1;
    public static int savedEnergy = -1;
    public static int bestCombo;
    public static boolean bossActive;
    public byte type;
    public byte role;
    public byte phase;
    public byte attackStage;
    public byte state;
    public byte moveMode = 1;
    public byte eventSlot = -1;
    public byte heroType;
    public byte targetAnim = -1;
    public byte hasStatus;
    public int orbitAngle;
    public int orbitRadius = 24;
    public int orbFrame;
    public int damageDealt;
    public int damageTaken;
    public int deaths;
    public int killCount;
    public int weaponIndex;
    public int weaponLevel = 1;
    public int ammo;
    public int fallSpeedX = 3072;
    public int fallSpeedY = 8192;
    public int maxEnergy = 300;
    public int goalX;
    public int goalY;
    public int returnLabel;
    public long lastBlowTime;
    public boolean partnerLost;
    public boolean hasCompanion;
    public boolean carryingFlag;
    public boolean finished;
    public boolean running;
    public boolean lastFired;
    public boolean frozen;
    public boolean chaseMode;
    public boolean reversed;
    public BattleUnit partner;
    public MapObject companion;
    public MapObject target;
    public SceneObject groupSpawner;
    public SceneObject homeSpawner;
    public Sprite pathA;
    public Sprite pathB;
    // Sprite file groups a unit can wear; 0..2 are the player's sword, whip and crossbow, 3 the mount.
    private static final byte[][] unitGroups = {Sprite.headSprites, Sprite.torsoSprites, Sprite.jumpSprites, Sprite.legSprites,
            Sprite.quadIndexes, Sprite.altIndexes, Sprite.rollSprites, Sprite.castSprites, Sprite.attackSprites, Sprite.comboSprites,
            Sprite.hitSprites, Sprite.deathSprites, Sprite.armSprites, Sprite.weaponSprites, Sprite.effectSprites, Sprite.shieldSprites,
            Sprite.dashSprites, Sprite.ultimateSprites, Sprite.throwSprites};
    // Key bits of the five bindable slots (GameScreen.keySkillA ... keyTreasureSkill index this).
    private static final int[] slotKeys = {0x1000, 0x4000, 0x2000, 0x400, 0x800};
    // Storage items used in this run, each worth 100 energy more.
    private static int storage;
    private int walkSpeed;
    private byte shotKind;
    private long nextAction;
    private long phaseEnd;
    private int doneAnim = -1;
    private boolean comboQueued;
    private boolean dropped;
    private int homeX;
    private int homeY;

    /**
     * The player, created at a start point (pixels). role is 0: removing the player ends the level
     * as failed. Health and energy carried over from the last level are restored.
     */
    public BattleUnit(byte kind, int x, int y, SceneObject list, byte role)
    {
        type = kind;
        this.role = role;
        readStats((byte) 0);
        bossActive = false;
        if (weaponList.size() == 0)
        {
            // The sword is the weapon every run starts with, already equipped.
            Building sword = new Building((byte) 0, 1);
            sword.equipped = true;
            weaponList.addElement(sword);
        }
        // weaponCode holds 8 + weapon type. switchWeapon keeps it that way, so the next level
        // starts with the same weapon. A code naming a weapon not in the list falls back to the
        // sword.
        weaponIndex = weaponCode - 8;
        Building weapon = findWeapon(weaponIndex);
        if (weapon == null)
        {
            weaponIndex = 0;
            weaponCode = 8;
            weapon = findWeapon(0);
        }
        weaponLevel = weapon.level;
        wear(unitGroups[weaponIndex], 0);
        // The shots of the crossbow and of the weapon and treasure ultimates
        loadShot((byte) 0);
        loadShot((byte) 2);
        loadShot((byte) 3);
        init((byte) 1, x, y, width >> 10, height >> 10, false);
        applyLevel();
        // savedEnergy of -1 marks a new run, so only then is the storage count cleared.
        if (savedEnergy == -1)
        {
            // A new run
            storage = 0;
        }
        // For difficulty 3 and one storage item: 300 + 2 * 50 + 100 = 500. upgrade and
        // applyStorage add the same amounts, so the formula and the running value agree.
        maxEnergy = 300 + (difficulty - 1) * 50 + storage * 100;
        life = maxLife;
        energy = maxEnergy;
        if (savedHealth != -1)
        {
            life = savedHealth;
        }
        if (savedEnergy != -1)
        {
            energy = savedEnergy;
        }
        node = list;
        node.addChild(this, null);
    }

    /**
     * A unit spawned by an event (source) from a template, or by a broken object, at a fixed point
     * position. Units with a source report to it (and to the template) when removed, so waves and
     * scripts go on. Type 19 is a head of the chained boss, created by GameScreen.initBossChains.
     */
    public BattleUnit(SceneObject source, SceneObject template, byte unitType, byte index, int x, int y, SceneObject list)
    {
        homeSpawner = source;
        groupSpawner = template;
        type = unitType;
        role = source != null ? (byte) 2 : (byte) 1;
        readStats(index);
        dress(index);
        byte kind = list == world.enemyUnits ? (byte) 5 : (byte) 1;
        if (type == 19)
        {
            kind = 12;
            gravityOn = false;
            collidable = false;
        }
        // This constructor takes positions in 1/1024 px, while init takes pixels.
        init(kind, x >> 10, y >> 10, width >> 10, height >> 10, type == 19);
        // Only units on the ally list join team 0; all others are team 1.
        team = list == world.allyUnits ? (byte) 0 : (byte) 1;
        // The spawn point is the rest point a chain head returns to (tickHead).
        homeX = posX;
        homeY = posY;
        node = list;
        node.addChild(this, null);
        if (type >= 12 && type <= 14)
        {
            startBoss(index);
        }
    }

    /**
     * A unit of template types 0-4, placed in pixels; friendly units join the player's side.
     */
    public BattleUnit(int x, int y, byte unitType, boolean friendly)
    {
        type = unitType;
        role = 1;
        readStats((byte) 0);
        dress((byte) 0);
        init(friendly ? (byte) 1 : (byte) 5, x, y, width >> 10, height >> 10, false);
        team = friendly ? (byte) 0 : (byte) 1;
        if (type == 4)
        {
            // Type 4 starts the staged-attacker cycle in stage 2; think() and busy() move it
            // through 3 and 5.
            attackStage = 2;
        }
        node = friendly ? world.allyUnits : world.enemyUnits;
        node.addChild(this, null);
    }

    /** Reads the unit's stats from the Enemies.dat tables. */
    private void readStats(byte index)
    {
        short[] stats = layoutShorts[type][index];
        byte[] looks = layoutBytes[type][index];
        maxLife = life = stats[0];
        power = stats[1];
        experienceValue = stats[2];
        // The table speed is in px per tick; a 2 becomes 2048 in 1/1024 px.
        walkSpeed = stats[3] << 10;
        hitRecovery = stats[4];
        critRange = looks[0];
        width = looks[1] << 10;
        height = looks[2] << 10;
        shotKind = looks[4];
        if (shotKind != 0)
        {
            loadShot(shotKind);
        }
    }

    /** The unit's sprite group and animation slot set from the tables. */
    private void dress(byte index)
    {
        if (type == 19)
        {
            // A chain head is drawn with the chain's sprite set.
            Sprite.loadSpriteIndex(8);
            drawSprite = true;
            frames = Sprite.sprites[8];
            animIndex = 0;
            return;
        }
        wear(unitGroups[layoutBytes[type][index][3]], typeCodes[type]);
    }

    /** Loads the animation a shot of this kind plays (MapObject.spawnProjectile builds it). */
    private static void loadShot(byte kind)
    {
        switch (kind)
        {
            case 0:
                Sprite.loadSpriteGroup(Sprite.hurtSprites);
                break;
            case 2:
                Sprite.loadSpriteGroup(Sprite.fallSprites);
                break;
            case 3:
                Sprite.loadSpriteGroup(Sprite.idleSprites);
                break;
            case 19:
            case 20:
                Sprite.loadSpriteGroup(Sprite.castEffectSprites);
                break;
            case 21:
            case 22:
                Sprite.loadSpriteGroup(Sprite.spinSprites);
                break;
            case 24:
                Sprite.loadSpriteGroup(Sprite.reviveSprites);
                break;
            case 25:
                Sprite.loadSpriteGroup(Sprite.handSprites);
                break;
            default:
                break;
        }
    }

    /** Starts an animation that plays once (a blow, a skill, a scripted move). */
    private void strike(int anim)
    {
        animation.setAnimation(anim, facing, true, false);
        // doneAnim is reset because busy() treats doneAnim == current animation as finished.
        // Without the reset, replaying the same animation (a second slash, say) would look
        // finished at once.
        doneAnim = -1;
    }

    /** Dresses the unit in a sprite group with the given animation slot set, standing idle. */
    private void wear(byte[] group, int slots)
    {
        Sprite.loadSpriteGroup(group);
        animated = true;
        animation = new Sprite(group);
        animation.assignSlots(slots);
        animation.setAnimation(animation.idleAnim, facing, true, true);
        doneAnim = -1;
    }

    /** Boss bar, and for type 14 the two chains with their heads. */
    private void startBoss(byte index)
    {
        bossActive = true;
        world.bossMaxHp = maxLife;
        world.bossHp = life;
        world.bossIcon = index;
        if (type == 14)
        {
            Sprite.loadSpriteIndex(8);
            world.chainAnchor = this;
            world.chainBreaking = false;
            world.initBossChains();
        }
    }

    /**
     * Player level: life and power grow with MapObject.difficulty, and experienceValue is the
     * experience needed for the next level. The weapon adds a seventh of its attack to the power.
     */
    private void applyLevel()
    {
        short[] stats = layoutShorts[type][0];
        // Life grows a quarter of the base per level above 1. A base of 400 at difficulty 3 gives
        // 400 + 2 * 100 = 600. For a power base of 10 at difficulty 3 with weapon attack 70, power
        // is 30 + 10 = 40.
        maxLife = stats[0] + (difficulty - 1) * (stats[0] >> 2);
        experienceValue = stats[2] * difficulty;
        Building weapon = findWeapon(weaponIndex);
        power = stats[1] * difficulty + (weapon != null ? weapon.attack / 7 : 0);
    }

    /**
     * The first weapon of the type, or null if none is owned.
     */
    private static Building findWeapon(int weaponType)
    {
        for (int i = 0; i < weaponList.size(); i++)
        {
            Building weapon = (Building) weaponList.elementAt(i);
            if (weapon.type == weaponType)
            {
                return weapon;
            }
        }
        return null;
    }

    /** A pickup below 12: a consumable, stacked, and put on a free skill key slot. */
    public static void addItem(byte type, byte count)
    {
        Collector item = stack(ownedItems, type, count);
        // An item already on a quick slot stays where it is. Otherwise it takes the first empty
        // slot, or stays off the slots if both are full.
        for (int i = 0; i < 2; i++)
        {
            if (itemSlots[i] == item)
            {
                return;
            }
        }
        for (int i = 0; i < 2; i++)
        {
            if (itemSlots[i] == null)
            {
                setSlot(i, item);
                return;
            }
        }
    }

    /** Puts an item, or none, on a quick slot, with its icon on the HUD. */
    public static void setSlot(int slot, Collector item)
    {
        itemSlots[slot] = item;
        // -1 is the empty-slot icon.
        byte icon = item == null ? -1 : item.type;
        if (slot == 0)
        {
            GameScreen.skillIconA = icon;
        } else
        {
            GameScreen.skillIconB = icon;
        }
    }

    /** A pickup from 12 up: kept apart from the consumables. */
    public static void addSecondaryItem(byte type, byte count)
    {
        stack(otherItems, type, count);
    }

    /**
     * Merges the charges into the entry of the same type, or appends a new entry, so each type
     * appears once per list.
     */
    private static Collector stack(Vector list, byte type, byte count)
    {
        for (int i = 0; i < list.size(); i++)
        {
            Collector item = (Collector) list.elementAt(i);
            if (item.type == type)
            {
                item.addCharges(count);
                return item;
            }
        }
        Collector item = new Collector(type, count);
        list.addElement(item);
        return item;
    }

    /** Level-up: the stats grow and life and energy are refilled. */
    public void upgrade(int levels)
    {
        difficulty += levels;
        applyLevel();
        maxEnergy += levels * 50;
        life = maxLife;
        energy = maxEnergy;
    }

    /** The storage item: the energy store grows by 100 per point for the rest of the run. */
    public void applyStorage(int amount)
    {
        storage += amount;
        maxEnergy += amount * 100;
        energy = maxEnergy;
    }

    /** Clears the current action before the death fall, so nothing overrides it. */
    public void clearAction()
    {
        attackStage = 0;
        comboQueued = false;
        lastBlowTime = 0L;
        frozen = false;
        finished = false;
        selected = false;
        chaseMode = false;
        running = false;
        phase = 0;
    }

    /** Gets on a mount: stops and rides with the mount's animation set. */
    public void mount()
    {
        clearAction();
        dx = 0;
        hasCompanion = true;
        wear(Sprite.legSprites, 4);
    }

    /** A chain head let go when its chain has burst: no longer drawn, hit or moved. */
    public void release()
    {
        // life -2 marks a released head; tickHead stops on it.
        life = -2;
        collidable = false;
    }

    /** Script order: sets the unit's AI mode (0 stands still, other values fight). */
    public void setMoveMode(byte mode)
    {
        moveMode = mode;
    }

    public void paintExtra(Graphics g, int x, int y)
    {
        if (this == world.chainAnchor)
        {
            world.drawChain(g, 0, x, y);
            world.drawChain(g, 1, x, y);
        }
    }

    public void tick()
    {
        // Every timer here (nextAction, phaseEnd, lastBlowTime) is compared with now, so each unit
        // keeps to one clock: the frame time for team 0, the effect time otherwise.
        if (team == 0)
            now = world.frameTime;
        else
            now = world.effectTime;
        // Heads are dispatched before the life check, so a released head (life -2) never reaches
        // die() or the death sequence.
        if (type == 19)
        {
            tickHead();
            return;
        }
        if (state == 1)
        {
            // Fallen: flying with the fling speed until landing, then removed. Removing the
            // player (role 0) ends the run in the lose screen.
            moveBy(dx, dy);
            if (onGround)
            {
                remove();
            }
            return;
        }
        if (life <= 0)
        {
            // MapObject plays knockdown, death, drops the coin and removes the unit.
            if (!dropped)
            {
                dropped = true;
                die();
            }
            moveBy(0, dy);
            return;
        }
        if (phase != 0)
        {
            // 10 degrees per tick: the orbs go round once every 36 ticks.
            orbitAngle = (orbitAngle + 10) % 360;
            orbFrame++;
            if (now > phaseEnd)
                phase = 0;
        }
        if (this == world.player && energy < maxEnergy)
        {
            // Energy comes back one point a tick.
            energy++;
        }
        if (this == world.chainAnchor)
        {
            // The chains start breaking at half life; with maxLife 1000, that is at 500 or below.
            if (!world.chainBreaking && life <= maxLife >> 1)
                world.chainBreaking = true;
            world.updateBossChain(0);
            world.updateBossChain(1);
        }
        if (hasCompanion)
        {
            companion.posX = posX;
            companion.posY = posY;
        }
        if (busy())
        {
            // The press is ignored while input is locked or stateCode is not 1, the same gate
            // control() applies.
            if (this == world.player && !world.inputLocked && world.stateCode == 1 && (GameCanvas.keyState & 0x20) != 0)
            {
                // Fire during a blow queues the next blow of the combo.
                GameCanvas.keyState &= ~0x20;
                // Only a press during an attack animation queues a blow. The key bit is cleared
                // either way, so control() does not also see it next tick.
                comboQueued = isAttack(animation.getAnimIndex());
            }
            moveBy(0, dy);
            if (isAttack(animation.getAnimIndex()) && landed())
            {
                // A blow hits once: MapObject.onCollide would hurt again on every tick its attack
                // box still overlaps, so the blow ends where it lands.
                doneAnim = animation.getAnimIndex();
            }
            return;
        }
        // finished mirrors the scripted move before walkTo may end it.
        finished = frozen;
        if (frozen)
        {
            walkTo(goalX);
        } else if (this == world.player)
        {
            control();
        } else
        {
            think();
        }
    }

    /**
     * True while an animation that must not be cut runs: hurt, knockdown and getting up, an
     * attack or skill, a scripted animation, or the mount's last animation before getting off.
     */
    private boolean busy()
    {
        Sprite a = animation;
        int anim = a.getAnimIndex();
        // A held last frame reports animFinished only on the frame it would wrap, so the end of an
        // animation is remembered until another one plays.
        if (a.animFinished)
            doneAnim = anim;
        boolean done = doneAnim == anim;
        // Mounted, the mount's last animation (slotV) must play out before the unit gets off.
        if (hasCompanion && anim == a.slotV)
        {
            if (!done)
                return true;
            // The mount is gone: back on foot with the current weapon.
            hasCompanion = false;
            companion = null;
            wear(unitGroups[weaponIndex], 0);
            return false;
        }
        if (selected)
        {
            if (!done)
                return true;
            selected = false;
        }
        if (chaseMode)
        {
            // A chase order plays targetAnim once, kept uncut through selected until it ends.
            chaseMode = false;
            strike(targetAnim);
            selected = true;
            return true;
        }
        // && binds tighter than ||, so knockdown is always busy, and getting up is busy only until
        // it ends.
        if (anim == a.knockdownAnim || anim == a.getUpAnim && !done)
        {
            // MapObject.moveBy plays getting up once knocked down long enough.
            return true;
        }
        if (done || anim == a.idleAnim || anim == a.walkAnim || anim == a.runAnim || anim == a.jumpAnim)
        {
            if (type == 4 && attackStage == 3 && anim == a.slashAnim)
            {
                // The staged attacker stays open to full damage for a while after its blow.
                attackStage = 5;
                nextAction = now + 800;
            }
            // A blow queued during the previous one starts as soon as that one ends.
            if (this == world.player && comboQueued && isAttack(anim))
            {
                comboQueued = false;
                attack();
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean isAttack(int anim)
    {
        Sprite a = animation;
        return anim == a.slashAnim || anim == a.thrustAnim || anim == a.smashAnim || anim == a.spinAnim;
    }

    /** The player's input, read from GameCanvas.keyState with the bits GameCanvas.mapKey sets. */
    private void control()
    {
        int keys = GameCanvas.keyState;
        // With input locked, every key counts as released, which also ends running.
        if (world.inputLocked || world.stateCode != 1)
        {
            keys = 0;
        }
        // A double press of left or right (GameCanvas.doublePressKeys) runs until the key is let go.
        if ((GameCanvas.doublePressKeys & keys & 0x18) != 0)
            running = true;
        if ((keys & 0x18) == 0)
            running = false;
        int speedX = 0;
        if ((keys & 8) != 0)
            speedX = -walkSpeed;
        else if ((keys & 16) != 0)
            speedX = walkSpeed;
        if (running)
            speedX <<= 1;
        // Vertical speed carries over unless a jump starts.
        int speedY = dy;
        if ((keys & 2) != 0)
        {
            // The jump bit is consumed, so one press jumps once, and a press in the air is
            // dropped.
            GameCanvas.keyState &= ~2;
            if (onGround)
                speedY = 14336;
        }
        if ((keys & 0x20) != 0)
        {
            GameCanvas.keyState &= ~0x20;
            attack();
        }
        if ((keys & slotKeys[GameScreen.keySwitchWeapon]) != 0)
        {
            GameCanvas.keyState &= ~slotKeys[GameScreen.keySwitchWeapon];
            switchWeapon();
        }
        if ((keys & slotKeys[GameScreen.keyWeaponSkill]) != 0)
        {
            GameCanvas.keyState &= ~slotKeys[GameScreen.keyWeaponSkill];
            weaponSkill();
        }
        if ((keys & slotKeys[GameScreen.keyTreasureSkill]) != 0)
        {
            GameCanvas.keyState &= ~slotKeys[GameScreen.keyTreasureSkill];
            treasureSkill();
        }
        if ((keys & slotKeys[GameScreen.keySkillA]) != 0)
        {
            GameCanvas.keyState &= ~slotKeys[GameScreen.keySkillA];
            useItem(itemSlots[0]);
        }
        if ((keys & slotKeys[GameScreen.keySkillB]) != 0)
        {
            GameCanvas.keyState &= ~slotKeys[GameScreen.keySkillB];
            useItem(itemSlots[1]);
        }
        int anim = animation.getAnimIndex();
        if ((isAttack(anim) || anim == animation.weaponSkillAnim || anim == animation.treasureSkillAnim) && doneAnim != anim)
        {
            // Standing still while striking
            speedX = 0;
        } else if (!onGround)
        {
            animation.setAnimation(animation.jumpAnim, facing, false, true);
        } else if (speedX != 0)
        {
            animation.setAnimation(running && animation.runAnim != -1 ? animation.runAnim : animation.walkAnim, facing, false, true);
        } else
        {
            animation.setAnimation(animation.idleAnim, facing, false, true);
        }
        moveBy(speedX, speedY);
    }

    /**
     * Fire: the sword and the whip strike in a combo of up to four blows (slash, thrust, smash,
     * spin), each press within a second of the last going one blow further; the crossbow shoots.
     * A press during a blow queues the next one.
     */
    private void attack()
    {
        int anim = animation.getAnimIndex();
        if (isAttack(anim) && doneAnim != anim)
        {
            comboQueued = true;
            return;
        }
        // Mounted, fire is always a single slash, with no combo.
        if (hasCompanion)
        {
            strike(animation.slashAnim);
            return;
        }
        // lastBlowTime holds the time of the last blow while a combo can go on.
        if (lastBlowTime > 0L && now - lastBlowTime < 1000 && attackStage < 3)
            attackStage++;
        else
            attackStage = 0;
        lastBlowTime = now;
        // The weapon may have risen a level in the menu since the last blow.
        applyLevel();
        // The order must match attackStage: 0 slash, 1 thrust, 2 smash, 3 spin.
        byte[] blows = {animation.slashAnim, animation.thrustAnim, animation.smashAnim, animation.spinAnim};
        strike(blows[attackStage]);
        // The crossbow also fires a bolt with every blow.
        if (weaponIndex == 2)
        {
            // (posX + halfWidth) >> 10 is the centre in pixels, since + binds tighter than >>. The
            // shot starts 12 px ahead on the facing side. The direction argument is 1 when facing
            // is 0, and 0 otherwise.
            MapObject.spawnProjectile(this, world, (byte) 2, (posX + halfWidth >> 10) + (facing == 0 ? -12 : 12), (posY + (height >> 1)) >> 10,
                    facing == 0 ? 1 : 0);
        }
    }

    /** Next equipped weapon in type order; the HUD plays its slot animation. */
    private void switchWeapon()
    {
        if (hasCompanion)
            return;
        // Tries the other two types in order after the current one, wrapping 0..2; from 2, it
        // tries 0, then 1. Nothing changes if neither is equipped.
        for (int i = 1; i < 3; i++)
        {
            int next = (weaponIndex + i) % 3;
            Building weapon = findWeapon(next);
            if (weapon != null && weapon.equipped)
            {
                weaponIndex = next;
                weaponLevel = weapon.level;
                weaponCode = (byte) (8 + next);
                GameScreen.slotAnimating = true;
                attackStage = 0;
                wear(unitGroups[next], 0);
                applyLevel();
                return;
            }
        }
    }

    /**
     * Weapon ultimate (100 energy): a power-up (shots count four times) for five seconds and the
     * weapon's wave: the sword a slash wave, the whip a thunder beam, the crossbow three bolts.
     */
    private void weaponSkill()
    {
        // Needs 100 energy and no mount.
        if (energy < 100 || hasCompanion)
            return;
        energy -= 100;
        strike(animation.weaponSkillAnim);
        phase = 1;
        phaseEnd = now + 5000;
        int dir = facing == 0 ? 1 : 0;
        int x = (posX + halfWidth >> 10) + (facing == 0 ? -12 : 12);
        int y = (posY + (height >> 1)) >> 10;
        switch (weaponIndex)
        {
            case 0:
                MapObject.spawnProjectile(this, world, (byte) 0, x, y, dir);
                break;
            case 1:
                MapObject.spawnProjectile(this, world, (byte) 1, x, y, dir);
                break;
            default:
                MapObject.spawnProjectile(this, world, (byte) 2, x, y - 12, dir);
                MapObject.spawnProjectile(this, world, (byte) 2, x, y, dir);
                MapObject.spawnProjectile(this, world, (byte) 2, x, y + 12, dir);
                break;
        }
    }

    /**
     * Treasure ultimate (the equipped treasure, 200 energy): the pagoda bursts in front of the
     * player, who is shielded by the orbs for five seconds.
     */
    private void treasureSkill()
    {
        // Needs an equipped treasure, 200 energy and no mount.
        if (primaryItem == null || !primaryItem.equipped || energy < 200 || hasCompanion)
            return;
        energy -= 200;
        strike(animation.treasureSkillAnim);
        phase = 2;
        phaseEnd = now + 5000;
        // The pagoda starts 40 px behind the centre when facing 0, and 24 px ahead otherwise.
        MapObject.spawnProjectile(this, world, (byte) 3, (posX + halfWidth >> 10) + (facing == 0 ? -40 : 24), (posY + (height >> 1)) >> 10,
                facing == 0 ? 1 : 0);
    }

    /**
     * Uses an item, from a skill key's quick slot or from the menu's items tab. Its last charge
     * takes it off the list and off its quick slot.
     */
    public static void useItem(Collector item)
    {
        // Only an item whose collect() returns true and that is left without charges is removed.
        if (item != null && item.collect() && item.charges <= 0)
        {
            ownedItems.removeElement(item);
            for (int slot = 0; slot < 2; slot++)
            {
                if (itemSlots[slot] == item)
                {
                    setSlot(slot, null);
                }
            }
        }
    }

    /** Scripted move: walks to goalX, then releases the event the script waits on. */
    private void walkTo(int x)
    {
        int distance = x - (posX + halfWidth);
        // Within one step of the goal, the unit moves by the exact remainder and stops. The
        // script's event is released once, then cleared to -1.
        if (absValue(distance) <= walkSpeed)
        {
            frozen = false;
            finished = false;
            animation.setAnimation(animation.idleAnim, facing, false, true);
            moveBy(distance, dy);
            if (arrivalEvent >= 0)
            {
                world.releaseEvent(arrivalEvent);
                arrivalEvent = -1;
            }
            return;
        }
        animation.setAnimation(animation.walkAnim, facing, false, true);
        moveBy(distance < 0 ? -walkSpeed : walkSpeed, dy);
    }

    /**
     * Approach and attack: the unit walks to the nearest opponent and strikes (or shoots, if its
     * record has a shot kind) once its attack delay has passed.
     */
    private void think()
    {
        // Script orders: status 1 (opcode 18) or AI mode 0 (opcode 14) hold the unit still.
        MapObject foe = hasStatus == 1 || moveMode == 0 ? null : nearestFoe();
        int speedX = 0;
        // The staged attacker's cycle: 2 waiting, 3 when it strikes, 5 once the slash has ended
        // (busy), back to 2 after 800 ms.
        if (type == 4 && attackStage == 5 && now > nextAction)
            attackStage = 2;
        if (foe != null)
        {
            // Measured between the centres, in 1/1024 px.
            int distance = foe.posX + foe.halfWidth - (posX + halfWidth);
            byte toward = distance < 0 ? (byte) 0 : (byte) 1;
            // reversed turns only the facing at striking reach. The walk still goes toward the
            // foe, by the sign of distance.
            if (reversed)
                toward = (byte) (1 - toward);
            // Reach in 1/1024 px: 120 px for units with a shot kind, 32 px for melee only.
            int reach = shotKind != 0 ? 120 << 10 : 32 << 10;
            if (absValue(distance) > reach)
            {
                speedX = distance < 0 ? -walkSpeed : walkSpeed;
                animation.setAnimation(animation.walkAnim, facing, false, true);
            } else
            {
                facing = toward;
                if (now >= nextAction)
                {
                    // Bosses (type 12 and up) strike every 800 ms, other units every 1500 ms,
                    // counted from the strike.
                    nextAction = now + (type >= 12 ? 800 : 1500);
                    if (type == 4)
                        attackStage = 3;
                    strike(animation.slashAnim);
                    if (shotKind != 0)
                    {
                        MapObject.spawnProjectile(this, world, shotKind, (posX + halfWidth >> 10) + (facing == 0 ? -12 : 12),
                                (posY + (height >> 1)) >> 10, facing == 0 ? 1 : 0);
                    }
                } else
                {
                    animation.setAnimation(animation.idleAnim, facing, false, true);
                }
            }
        } else
        {
            animation.setAnimation(animation.idleAnim, facing, false, true);
        }
        moveBy(speedX, dy);
    }

    /** Whether a unit of the other side was just hurt (it flashes from the moment of the hit). */
    private boolean landed()
    {
        // The list of the other side; only a hurt that started within the last 40 ms counts.
        SceneObject list = team == 1 ? world.allyUnits : world.enemyUnits;
        for (SceneObject entry = list.nextSibling; entry != null; entry = entry.nextSibling)
        {
            MapObject other = (MapObject) entry.payload;
            if (other.flashing && now - other.flashStart <= 40)
            {
                return true;
            }
        }
        return false;
    }

    /** Nearest living unit of the other side. */
    private MapObject nearestFoe()
    {
        SceneObject list = team == 1 ? world.allyUnits : world.enemyUnits;
        MapObject best = null;
        int bestDistance = Integer.MAX_VALUE;
        // The list head is not a unit; entries start at its next sibling. Only horizontal distance
        // counts.
        for (SceneObject entry = list.nextSibling; entry != null; entry = entry.nextSibling)
        {
            MapObject other = (MapObject) entry.payload;
            int distance = absValue(other.posX - posX);
            if (other.collidable && other.life > 0 && other.team != team && distance < bestDistance)
            {
                best = other;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * On the killing blow: one enemy in four leaves an item (pickup subtype 1), a boss three, and
     * the boss bar goes. MapObject adds the coin and the souls.
     */
    private void die()
    {
        // Only enemies (mo_type 5) may drop, one time in four; bosses always drop three.
        int drops = mo_type == 5 && randomNonNegativeBelow(4) == 0 ? 1 : 0;
        if (type >= 12 && type <= 14)
        {
            bossActive = false;
            drops = 3;
        }
        // Only the chained boss with heads created releases them.
        if (this == world.chainAnchor && world.chainHeadA != null)
        {
            // The chains break and the heads go with the chained boss.
            world.chainBreaking = true;
            world.chainHeadA.release();
            world.chainHeadB.release();
        }
        for (int i = 0; i < drops; i++)
        {
            // Each drop appears at the unit's centre, 20 px below its top.
            new MapObject(posX + halfWidth >> 10, (posY >> 10) + 20, randomBelow(3), 5, (byte) 1, (byte) 1);
        }
    }

    /**
     * Chain head: rests at the end of its chain; while the chains track (a script order), it lunges
     * at the player when its chain timer runs out and then swings back.
     */
    private void tickHead()
    {
        if (life == -2)
            return;
        long wait = this == world.chainHeadA ? world.chainTimerA : world.chainTimerB;
        int aimX = homeX;
        int aimY = homeY;
        collidable = false;
        // Each cycle lasts wait + 1000 ms, and the head lunges in its last second. With wait 2000,
        // the head lunges while now % 3000 is 2001..2999 and rests the rest of the time. It can
        // only be hit while lunging.
        if (world.chainTracking && world.player != null && now % (wait + 1000) > wait)
        {
            aimX = world.player.posX;
            aimY = world.player.posY + (world.player.height >> 1);
            collidable = true;
        } else if (!world.chainTracking)
        {
            homeX = posX;
            homeY = posY;
        }
        int stepX = aimX - posX;
        int stepY = aimY - posY;
        // Each axis moves at most 4096 per tick, i.e. 4 px, so a lunge covers distance gradually.
        if (stepX > 4096)
            stepX = 4096;
        if (stepX < -4096)
            stepX = -4096;
        if (stepY > 4096)
            stepY = 4096;
        if (stepY < -4096)
            stepY = -4096;
        moveBy(stepX, stepY);
    }
}
