import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The three tutorial lessons, played as one new game from the MIDlet's start: level 3 hands over
 * the two weapons and the treasure (script opcode 16) and runs lessons 0 and 1, level 5 runs
 * lesson 2. The tests run in name order and each goes on from where the last one ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest
{
    /**
     * These characters' values serve as key codes.
     */
    private static final int SWITCH_WEAPON = 'm', WEAPON_SKILL = 'v', TREASURE_SKILL = 'n';

    @BeforeClass
    public static void newGame()
    {
        GameHarness.startToTitle();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE); // new game
        // Any running level will do here. playTo waits for the exact level.
        GameHarness.waitFor("level 0", () -> GameScreen.instance != null, 5000);
        Game.invincible = true; // the game's own switch: the walks between the lessons are no test of the fights
    }

    /** Plays on to the level: fire pages dialogs and fights, right walks. */
    private static GameScreen playTo(int n, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        // Level n counts as reached only when it has a player and its state is 1, not while its
        // story or dialog runs.
        while (GameScreen.instance == null || Game.cursorState != n || GameScreen.instance.player == null
                || GameScreen.instance.stateCode != 1)
        {
            GameScreen level = GameScreen.instance;
            assertTrue("timed out playing to level " + n + " in level " + Game.cursorState + (level == null ? "" : " state "
                    + level.stateCode + (level.player == null ? "" : " at x " + (level.player.posX >> 10))), System.currentTimeMillis() < end);
            // Walks only when the player can move. The fire after it pages a dialog or strikes.
            if (level != null && !level.inputLocked && level.player != null)
            {
                GameHarness.hold(GameHarness.RIGHT, 300);
            }
            GameHarness.key(GameHarness.FIRE);
        }
        return GameScreen.instance;
    }

    /** Presses the key until the lesson leaves the step. */
    private static void pressUntil(String what, int keyCode, BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 20000;
        // Checked before the first key, so a step already left gets no extra press.
        while (!done.getAsBoolean())
        {
            assertTrue("timed out at " + what, System.currentTimeMillis() < end);
            GameHarness.key(keyCode);
            GameHarness.sleep(150);
        }
    }

    private static void passStep(int type, int step, int keyCode)
    {
        GameHarness.waitFor("lesson " + type + " step " + step, () -> GameScreen.tutorialActive && GameScreen.tutorialType == type
                && GameScreen.tutorialStep == step, 20000);
        // An ended lesson also counts as leaving the step, because the last step closes the
        // lesson.
        pressUntil("lesson " + type + " step " + step, keyCode, () -> GameScreen.tutorialStep != step || !GameScreen.tutorialActive);
    }

    @Test
    public void t1_lesson0EquipsSwitchesAndReleasesTheWeapons()
    {
        GameScreen level = playTo(3, 180000);
        // The opening dialog; the still giver beside the start shoots the items in meanwhile.
        pressUntil("the opening dialog", GameHarness.FIRE, () -> GameScreen.tutorialActive);
        assertEquals(0, GameScreen.tutorialType);
        // The list of 3 and the treasure both have to be in before step 0 goes on.
        GameHarness.waitFor("the weapons and the treasure", () -> BattleUnit.weaponList.size() == 3 && BattleUnit.primaryItem != null, 5000);
        passStep(0, 0, GameHarness.FIRE); // dialog
        passStep(0, 1, GameHarness.FIRE); // "automatic demonstration" box
        // The demonstration moves on without keys until step 3.
        GameHarness.waitFor("the demonstration", () -> GameScreen.tutorialStep == 3, 20000);
        passStep(0, 3, GameHarness.FIRE); // "open the menu and equip the new weapon"
        // Of the three weapons only one is equipped so far.
        assertEquals(1, level.weaponCount());
        // Leaving the menu with the weapons unequipped shows "equip all weapons", then step 3 again.
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the in-level menu", () -> level.menuVisible, 3000);
        // Leaving the menu with weapons unequipped brings step 9, then step 3 again.
        GameHarness.key(GameHarness.SOFT_RIGHT);
        passStep(0, 9, GameHarness.FIRE);
        passStep(0, 3, GameHarness.FIRE);
        GameHarness.key(GameHarness.SOFT_LEFT);
        // State 0 shows the in-level menu is open.
        assertEquals("the in-level menu", 0, level.stateCode);
        GameHarness.key(GameHarness.RIGHT); // the weapons tab
        // Down twice moves to the first unequipped weapon. Each fire equips the weapon under the
        // cursor.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        // All three weapons are now equipped.
        assertEquals(3, level.weaponCount());
        passStep(0, 5, GameHarness.FIRE); // dialog
        passStep(0, 6, SWITCH_WEAPON);
        passStep(0, 7, WEAPON_SKILL);
        passStep(0, 8, GameHarness.FIRE); // last dialog
        // The lesson's end releases the event that starts lesson 1.
        GameHarness.waitFor("lesson 1", () -> GameScreen.tutorialActive && GameScreen.tutorialType == 1, 3000);
    }

    @Test
    public void t2_lesson1EquipsAndReleasesTheTreasure()
    {
        GameScreen level = GameScreen.instance;
        passStep(1, 0, GameHarness.FIRE); // dialog
        passStep(1, 1, GameHarness.FIRE); // "open the menu and equip the treasure" box
        // The treasure is handed over unequipped, so the check after the menu shows the menu
        // equipped it.
        assertFalse(BattleUnit.primaryItem.equipped);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT); // the treasure tab
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertTrue(BattleUnit.primaryItem.equipped);
        passStep(1, 3, GameHarness.FIRE); // dialog
        passStep(1, 4, TREASURE_SKILL);
        passStep(1, 5, GameHarness.FIRE); // last dialog
        // Step 5 is the last. Afterwards the lesson has ended and input is free again.
        assertFalse(GameScreen.tutorialActive);
        assertFalse(level.inputLocked);
    }

    @Test
    public void t3_lesson2AddsSoulToAWeapon()
    {
        GameScreen level = playTo(5, 180000);
        pressUntil("the opening dialog", GameHarness.FIRE, () -> GameScreen.tutorialActive);
        assertEquals(2, GameScreen.tutorialType);
        passStep(2, 0, GameHarness.FIRE); // "automatic demonstration" box: the weapons' soul goes to the pool
        // The demonstration opens the soul tab, picks the second weapon and holds right, which
        // moves soul from the pool into it (a full weapon rises a level and is empty again).
        GameHarness.waitFor("the demonstration", () -> GameScreen.tutorialStep == 2, 20000);
        // The demonstration picked the second weapon, which the final check reads.
        assertEquals(1, level.selectedIndex);
        passStep(2, 2, GameHarness.FIRE); // "open the menu and add soul to a weapon"
        // Free play until the weapon picked in the soul tab holds soul: fight for souls while the
        // pool is empty, then add them from the menu.
        long end = System.currentTimeMillis() + 90000;
        while (GameScreen.tutorialActive)
        {
            assertTrue("timed out adding soul", System.currentTimeMillis() < end);
            // While killScore is 0, only fighting can gain soul.
            if (MapObject.killScore == 0)
            {
                // On to the middle, where the wave comes, then strike both ways.
                boolean middle = level.player.posX >> 10 > 520;
                // Bit 1024 of the clock flips about every second, so the player turns between left
                // and right. The 60 ms holds turn him in place rather than walk.
                GameHarness.hold(middle && (System.currentTimeMillis() & 1024) != 0 ? GameHarness.LEFT : GameHarness.RIGHT, middle ? 60 : 300);
                GameHarness.key(GameHarness.FIRE);
                continue;
            }
            GameHarness.key(GameHarness.SOFT_LEFT);
            // Three rights lead from the first tab to the soul tab.
            for (int i = 0; i < 3; i++)
                GameHarness.key(GameHarness.RIGHT); // the soul tab
            GameHarness.key(GameHarness.DOWN);
            // Holding right moves soul from the pool into the selected weapon.
            GameHarness.hold(GameHarness.RIGHT, 400);
            GameHarness.key(GameHarness.SOFT_RIGHT);
        }
        assertTrue(((Building) BattleUnit.weaponList.elementAt(level.selectedIndex)).soul > 0);
    }
}
