import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What BattleUnit does, played in the running MIDlet: a level is started the way the
 * menu's new game and the route table start one (Game.cursorState, then the loading screen
 * Game(1) builds the GameScreen from the level file), keys go through the emulator's
 * display to GameCanvas, and the results are read from the game's own state.
 */
public class BattleUnitTest
{
    /**
     * Character codes sent as key presses for weapon switch, weapon ultimate, treasure ultimate
     * and the first skill key.
     */
    private static final int KEY_SWITCH = 'm', KEY_WEAPON_SKILL = 'v', KEY_TREASURE_SKILL = 'n', KEY_SKILL_A = 'u';

    /**
     * Runs once for the class, so every test shares one running MIDlet and must start from
     * whatever the previous test left.
     */
    @BeforeClass
    public static void boot()
    {
        GameHarness.startToTitle();
    }

    private static GameScreen screen()
    {
        return GameScreen.instance;
    }

    private static BattleUnit player()
    {
        GameScreen gs = GameScreen.instance;
        return gs == null ? null : gs.player;
    }

    /** What the main menu's new game does, for any level; then waits until the player has control. */
    private static void startLevel(int level)
    {
        // A level left by the previous test finishes its way out first.
        GameHarness.waitFor("the last level's exit",
                () -> GameScreen.instance != null || !(GameCanvas.instance.currentScreen instanceof GameScreen), 10000);
        Game.invincible = false;
        GameScreen old = GameScreen.instance;
        // Statics from the previous level are cleared before the new level is built, so they do
        // not carry over.
        GameScreen.resetStatics();
        MapObject.resetStats();
        // The level number has to be in cursorState before the loading screen reads it.
        Game.cursorState = level;
        Game.mainCanvas.currentScreen = new Game((byte) 1);
        // Comparing against old keeps the wait from ending on the previous level's screen.
        GameHarness.waitFor("level " + level, () -> screen() != null && screen() != old && player() != null, 20000);
        // Levels below 9 open with a dialog: fire pages it until the script gives the input back.
        GameHarness.waitFor("control in level " + level, () -> {
            if (screen().stateCode == 1 && screen().inputLocked)
            {
                GameHarness.key(GameHarness.FIRE);
            }
            // Control means state 1 and unlocked input. Below level 9 the start prompt must also
            // be gone, and the player must be on the ground so moves start from standing.
            return screen().stateCode == 1 && !screen().inputLocked && (level >= 9 || !screen().awaitingStart) && screen().player.onGround;
        }, 30000);
    }

    private static int px()
    {
        // Positions are fixed point with 10 fraction bits. For example, 450560 >> 10 is pixel 440.
        return player().posX >> 10;
    }

    /** Holds a direction until the player's x passes the given pixel. */
    private static void walkTo(int x)
    {
        // The direction is chosen once, from where the player stands now.
        int key = x > px() ? GameHarness.RIGHT : GameHarness.LEFT;
        boolean right = key == GameHarness.RIGHT;
        GameHarness.press(key);
        boolean arrived = GameHarness.waitUntil(() -> right ? px() >= x : px() <= x, 15000);
        GameHarness.release(key);
        GameHarness.sleep(80);
        assertTrue("the player walked to x " + x + ": " + state(), arrived);
    }

    private static String state()
    {
        GameScreen gs = screen();
        BattleUnit p = player();
        if (p == null)
        {
            return "no level";
        }
        return "x " + (p.posX >> 10) + " y " + (p.posY >> 10) + " life " + p.life + " anim " + p.animation.getAnimIndex() + " state "
                + gs.stateCode + " locked " + gs.inputLocked + " dialog " + gs.dialogActive + " keys " + GameCanvas.keyState + " enemies "
                + count(gs.enemyUnits);
    }

    private static int count(SceneObject list)
    {
        int n = 0;
        // The list head is a sentinel; the units start at its nextSibling, so an empty list counts
        // 0.
        for (SceneObject node = list.nextSibling; node != null; node = node.nextSibling)
        {
            n++;
        }
        return n;
    }

    private static BattleUnit firstEnemy()
    {
        SceneObject node = screen().enemyUnits.nextSibling;
        return node == null ? null : (BattleUnit) node.payload;
    }

    private static BattleUnit nearestEnemy()
    {
        BattleUnit best = null;
        for (SceneObject node = screen().enemyUnits.nextSibling; node != null; node = node.nextSibling)
        {
            BattleUnit foe = (BattleUnit) node.payload;
            // Dead units (life 0 or below) are skipped. On equal distance the one found first is
            // kept.
            if (foe.life > 0 && (best == null || Math.abs(foe.posX - player().posX) < Math.abs(best.posX - player().posX)))
            {
                best = foe;
            }
        }
        return best;
    }

    /** Turns to the nearest enemy and strikes until the condition holds. */
    private static boolean fightUntil(BooleanSupplier done, long ms)
    {
        return GameHarness.waitUntil(() -> {
            BattleUnit foe = nearestEnemy();
            if (foe != null)
            {
                // Compares centres (posX + halfWidth). facing 0 is left and 1 is right.
                boolean onLeft = foe.posX + foe.halfWidth < player().posX + player().halfWidth;
                if (onLeft != (player().facing == 0))
                {
                    // Turning waits for the blow in progress to end.
                    int key = onLeft ? GameHarness.LEFT : GameHarness.RIGHT;
                    GameHarness.press(key);
                    GameHarness.waitUntil(() -> onLeft == (player().facing == 0), 2000);
                    GameHarness.release(key);
                }
                // One blow per poll of the wait, repeated until done holds or time runs out.
                GameHarness.key(GameHarness.FIRE);
            }
            return done.getAsBoolean();
        }, ms);
    }

    // Walk, jump, the combo through MapObject.onCollide, and the camera following.
    @Test
    public void playerWalksJumpsAndStrikesACombo()
    {
        startLevel(9);
        BattleUnit player = player();
        int startX = px();
        int viewLeft = screen().viewLeft;
        GameHarness.hold(GameHarness.RIGHT, 1000);
        assertTrue("walked right", px() > startX + 40);
        assertEquals("facing right", 1, player.facing);
        assertTrue("the camera followed", screen().viewLeft > viewLeft);
        int groundY = player.posY;
        GameHarness.key(GameHarness.UP);
        // posY grows upward: a jump must raise it by more than 20 px, which is 20 << 10 in fixed
        // point.
        assertTrue("jumped", player.posY > groundY + (20 << 10));
        GameHarness.waitFor("landing", () -> player.onGround, 3000);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("first blow: slash", player.animation.slashAnim, player.animation.getAnimIndex());
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("second blow of the combo", () -> player.animation.getAnimIndex() == player.animation.thrustAnim, 2000);
    }

    // Weapon switch with the HUD slot animation, the weapon and treasure ultimates, a skill key.
    @Test
    public void switchWeaponUltimatesAndSkillKeys()
    {
        startLevel(9);
        BattleUnit player = player();
        // The whip as a kind-17 gift adds it, equipped as the menu does.
        Building whip = new Building((byte) 1, 1);
        BattleUnit.weaponList.addElement(whip);
        whip.equipped = true;
        GameHarness.press(KEY_SWITCH);
        // Weapon code 9 is the whip here and 8 the sword, as the asserts below expect.
        GameHarness.waitFor("whip in hand", () -> MapObject.weaponCode == 9, 1000);
        assertTrue("the HUD's slot animation runs", GameScreen.slotAnimating);
        GameHarness.release(KEY_SWITCH);
        assertEquals(1, player.weaponIndex);
        GameHarness.waitFor("the slot animation ends", () -> !GameScreen.slotAnimating, 1000);
        GameHarness.key(KEY_SWITCH);
        assertEquals("back to the sword", 8, MapObject.weaponCode);

        int energy = player.energy;
        GameHarness.key(KEY_WEAPON_SKILL);
        assertEquals("weapon ultimate animation", player.animation.weaponSkillAnim, player.animation.getAnimIndex());
        assertTrue("it cost energy", player.energy < energy - 90);
        assertEquals("power-up", 1, player.phase);
        assertTrue("its wave was shot", count(screen().overlayA) + count(screen().overlayB) > 0);

        // The treasure ultimate is tried only once the energy is back to 200 and the last
        // animation has finished.
        GameHarness.waitFor("energy back", () -> player.energy >= 200 && player.animation.animFinished, 10000);
        GameHarness.key(KEY_TREASURE_SKILL);
        // phase still 1 shows that the treasure ultimate was refused without an equipped treasure.
        assertEquals("no treasure, no treasure ultimate", 1, player.phase);
        BattleUnit.primaryItem = new Building((byte) 3, 1);
        BattleUnit.primaryItem.equipped = true;
        GameHarness.key(KEY_TREASURE_SKILL);
        assertEquals("treasure ultimate animation", player.animation.treasureSkillAnim, player.animation.getAnimIndex());
        assertEquals("shielded", 2, player.phase);

        GameHarness.waitFor("the skill is over", () -> player.animation.getAnimIndex() == player.animation.idleAnim, 5000);
        player.life = 10;
        BattleUnit.addItem((byte) 0, (byte) 1);
        assertEquals("a new item goes on the first skill key", 0, GameScreen.skillIconA);
        GameHarness.key(KEY_SKILL_A);
        assertEquals("the potion healed", player.maxLife, player.life);
        assertNull("and was used up", BattleUnit.itemSlots[0]);
        assertEquals(-1, GameScreen.skillIconA);
    }

    // The double press GameCanvas records in doublePressKeys makes the player run.
    @Test
    public void doublePressRuns()
    {
        startLevel(9);
        BattleUnit player = player();
        int x0 = px();
        GameHarness.hold(GameHarness.RIGHT, 400);
        int walked = px() - x0;
        // A 40 ms tap followed by a press after 40 ms forms the double press.
        GameHarness.hold(GameHarness.RIGHT, 40);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.sleep(40);
        int x1 = px();
        GameHarness.sleep(400);
        boolean running = player.running;
        int ran = px() - x1;
        GameHarness.release(GameHarness.RIGHT);
        assertTrue("double press runs", running);
        // Both distances are measured over about 400 ms, so running must cover at least 1.5 times
        // the walking distance.
        assertTrue("running is faster: walked " + walked + ", ran " + ran, ran > walked * 3 / 2);
    }

    // Keys do nothing while a cutscene holds the input; a scripted move walks the player and
    // then releases the event the script waits on (here the level's unlock event, which gives the
    // input back).
    @Test
    public void cutsceneLocksInputAndScriptedMoveWalks()
    {
        startLevel(9);
        BattleUnit player = player();
        // Script meta-op 0 starts a cutscene.
        screen().inputLocked = true;
        int x0 = px();
        GameHarness.hold(GameHarness.RIGHT, 400);
        assertEquals("no walking in a cutscene", x0, px());
        // What script opcode 7 (SceneObject.execute) does: send the player to an event's x, and
        // name the event to release on arrival.
        player.goalX = (x0 + 100) << 10;
        player.arrivalEvent = 1;
        player.frozen = true;
        GameHarness.waitFor("the scripted walk", () -> !player.frozen, 5000);
        // Arrival is checked at the player's centre, within 3 px of the goal.
        assertTrue("arrived", Math.abs(px() + (player.halfWidth >> 10) - (x0 + 100)) <= 3);
        GameHarness.waitFor("the released event ends the cutscene", () -> !screen().inputLocked, 2000);
    }

    // A wave approaches and attacks, takes damage, dies, drops, is removed and reports to its
    // spawner, whose drop script then runs (level 2's template drops an item).
    @Test
    public void enemyWaveFightsDiesAndReportsToItsSpawner()
    {
        startLevel(2);
        BattleUnit player = player();
        walkTo(440);
        GameHarness.waitFor("the wave", () -> count(screen().enemyUnits) == 2, 5000);
        BattleUnit enemy = firstEnemy();
        assertEquals("stats from Enemies.dat", MapObject.layoutShorts[5][0][0], enemy.maxLife);
        int distance = Math.abs(enemy.posX - player.posX);
        GameHarness.waitFor("the enemy approaches", () -> Math.abs(enemy.posX - player.posX) < distance - (20 << 10), 10000);
        int life = player.life;
        GameHarness.waitFor("the enemy hits", () -> player.life < life, 10000);
        int souls = MapObject.killScore;
        assertTrue("both killed and removed", fightUntil(() -> count(screen().enemyUnits) == 0, 30000));
        assertNull("unlinked", enemy.node);
        // Each fall threw debris, which shares the cap of 10 with the effects: once all have landed
        // and gone, the count is back to 0 (debris that kept its count would stop all effects).
        GameHarness.waitFor("the effect count back to 0", () -> effectCount() == 0, 10000);
        assertTrue("souls for the kills", MapObject.killScore > souls);
        // Trigger 4 of level 2 spawned the wave: it counted both units back (its home spawner).
        assertEquals(0, screen().triggers[4].timer);
        // The template reported both deaths and ran its drop script: an item lies where the last fell.
        GameHarness.waitFor("the wave's drop", () -> count(screen().midLayer) > 0, 5000);
    }

    private static int effectCount()
    {
        try
        {
            // effectCount is private and static, so it is read by reflection from the class with a
            // null instance.
            java.lang.reflect.Field count = MapObject.class.getDeclaredField("effectCount");
            count.setAccessible(true);
            return count.getInt(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    // A dropped item is picked up into the Collector lists as the item of its kind.
    @Test
    public void droppedItemIsPickedUp()
    {
        startLevel(2);
        Game.invincible = true; // the wave comes too; this is no test of the fight
        walkTo(440);
        // The middle of level 2 drops an item of kind 2.
        GameHarness.waitFor("the drop of kind 2", () -> drop(2) != null, 5000);
        MapObject item = drop(2);
        GameHarness.waitFor("it lands", () -> item.onGround, 5000);
        // The target lies 4 px beyond the item in the direction of travel, so the player passes
        // over it.
        walkTo((item.posX >> 10) + (item.posX < player().posX ? -4 : 4));
        GameHarness.waitFor("picked up as item 2", () -> BattleUnit.ownedItems.stream().anyMatch(owned -> ((Collector) owned).type == 2), 5000);
    }

    private static MapObject drop(int kind)
    {
        for (SceneObject node = screen().midLayer.nextSibling; node != null; node = node.nextSibling)
        {
            if (((MapObject) node.payload).subType == kind)
            {
                return (MapObject) node.payload;
            }
        }
        return null;
    }

    // Mount with down; when the mount dies the player gets off.
    @Test
    public void mountWithDownAndDismountWhenTheMountDies()
    {
        startLevel(4);
        BattleUnit player = player();
        walkTo(440);
        // It falls from the drop point and lands (MapObject's mount tick then stops its gravity).
        GameHarness.waitFor("the mount", () -> mount() != null && !mount().gravityOn, 5000);
        MapObject mount = mount();
        // Lines the player's centre up with the mount's centre, overshooting by 2 px in the
        // walking direction.
        walkTo((mount.posX + mount.halfWidth - player.halfWidth >> 10) + (mount.posX + mount.halfWidth < player.posX + player.halfWidth ? -2 : 2));
        GameHarness.hold(GameHarness.DOWN, 200);
        assertTrue("mounted", player.hasCompanion);
        assertTrue(player.companion == mount);
        mount.life = 1;
        GameHarness.waitFor("the mount is killed and the player is on foot again", () -> !player.hasCompanion, 30000);
        assertNull(player.companion);
        assertEquals("with the weapon's animations again", 8, MapObject.weaponCode);
    }

    private static MapObject mount()
    {
        for (SceneObject node = screen().effects.nextSibling; node != null; node = node.nextSibling)
        {
            // The mount is found in the effects layer as the object with mo_type 11.
            if (((MapObject) node.payload).mo_type == 11)
            {
                return (MapObject) node.payload;
            }
        }
        return null;
    }

    // A boss fills the boss bar and empties it when beaten.
    @Test
    public void bossFillsTheBossBarAndEmptiesItWhenBeaten()
    {
        startLevel(6);
        walkTo(440);
        GameHarness.waitFor("the boss", () -> BattleUnit.bossActive, 5000);
        // The game's invincibility switch keeps this fight about the boss.
        Game.invincible = true;
        assertEquals(MapObject.layoutShorts[13][0][0], screen().bossMaxHp);
        assertEquals(screen().bossMaxHp, screen().bossHp);
        assertTrue("boss beaten", fightUntil(() -> !BattleUnit.bossActive, 60000));
        assertEquals("the bar is gone", 0, screen().bossHp);
    }

    // The chained boss makes its heads, keeps the chains and lets them go at half life.
    @Test
    public void chainedBossBreaksItsChains()
    {
        startLevel(36);
        walkTo(460);
        GameHarness.waitFor("the chained boss", () -> screen().chainAnchor != null, 8000);
        Game.invincible = true;
        BattleUnit anchor = screen().chainAnchor;
        assertEquals(14, anchor.type);
        assertNotNull(screen().chainHeadA);
        assertEquals(19, screen().chainHeadA.type);
        assertEquals(12, screen().chainHeadA.mo_type);
        assertTrue("the heads hang on the chains", screen().chainHeadA.life > 0 && screen().chainHeadB.life > 0);
        assertTrue("struck down to half life", fightUntil(() -> screen().chainBreaking, 60000));
        // Released heads have their life set to -2.
        GameHarness.waitFor("the heads are released", () -> screen().chainHeadA.life == -2 && screen().chainHeadB.life == -2, 5000);
    }

    // Experience past the threshold raises the level; health and energy carry to the next level.
    @Test
    public void levelUpAndCarriedHealth()
    {
        startLevel(9);
        BattleUnit player = player();
        // The storage item on a skill key raises the energy store.
        int store = player.maxEnergy;
        BattleUnit.addItem((byte) 10, (byte) 1);
        GameHarness.key(KEY_SKILL_A);
        assertEquals(store + 100, player.maxEnergy);
        int maxLife = player.maxLife;
        // One point short of the threshold, so a single kill levels up; difficulty reaching 2
        // marks the level-up.
        MapObject.experience = player.experienceValue - 1;
        walkTo(440);
        GameHarness.waitFor("the wave", () -> count(screen().enemyUnits) == 2, 5000);
        Game.invincible = true; // the other enemy's blows would race the check of the heal
        assertTrue("a kill", fightUntil(() -> MapObject.difficulty == 2, 30000));
        assertTrue("stronger", player.maxLife > maxLife);
        assertEquals("healed on level-up", player.maxLife, player.life);
        Game.invincible = false;
        player.life = 50;
        player.energy = 0;
        // The win zone at the right end of the level.
        GameScreen level = screen();
        // Right is held until a new GameScreen with a player appears, which is the win zone at the
        // level's end.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("the next level", () -> screen() != null && screen() != level && player() != null, 20000);
        GameHarness.release(GameHarness.RIGHT);
        // The wave's other enemy may hit on the way to the win zone.
        assertTrue("health saved as it was", BattleUnit.savedHealth > 0 && BattleUnit.savedHealth <= 50);
        assertEquals("and carried", BattleUnit.savedHealth, player().life);
        assertTrue("energy saved as it was", BattleUnit.savedEnergy < player().maxEnergy - 100);
        assertTrue("and carried, not refilled", player().energy < player().maxEnergy);
        assertEquals("the storage item lasts the run", store + 150, player().maxEnergy);
    }

    // The player's death ends in the lose screen; a key leaves it and clears the run.
    @Test
    public void deathEndsInTheLoseScreen()
    {
        startLevel(9);
        BattleUnit player = player();
        walkTo(440);
        GameHarness.waitFor("the wave", () -> count(screen().enemyUnits) == 2, 5000);
        player.life = 1;
        // Player state 1 is death; screen stateCode 3 is the lose screen.
        GameHarness.waitFor("killed", () -> player.state == 1, 20000);
        assertFalse(player.collidable);
        GameHarness.waitFor("the lose screen", () -> screen().stateCode == 3, 5000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("back to the menu", () -> GameScreen.instance == null, 5000);
        // savedHealth -1 marks a cleared run.
        assertEquals("the run is cleared", -1, BattleUnit.savedHealth);
    }
}
