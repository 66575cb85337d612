import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story jobs, played as one session from the MIDlet's start: a new game plays the opening story
 * of level 0 into level 1, level 1's message box opens and closes on a key and the game goes on into
 * level 2, and winning level 36 ends the game and goes back to the title. The tests run in name
 * order and each goes on from where the last one ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
    @BeforeClass
    public static void boot()
    {
        GameHarness.startToTitle();
    }

    private static Game screen()
    {
        // Null until the canvas exists, so waits can poll this before the game has built it.
        return GameCanvas.instance == null ? null : GameCanvas.instance.currentScreen;
    }

    /** Waits for the level of the given index to be the running screen. */
    private static GameScreen level(int index, long ms)
    {
        GameHarness.waitFor("level " + index, () -> screen() instanceof GameScreen && Game.cursorState == index, ms);
        return (GameScreen) screen();
    }

    /** Waits for the level's opening dialog to be fully open and closes it with fire. */
    private static void closeDialog(GameScreen level)
    {
        // Fire is pressed only once the dialog is fully open with input locked. A press made
        // earlier might not page it.
        GameHarness.waitFor("the opening dialog", () -> level.stateCode == 1 && level.dialogActive && level.inputLocked, 20000);
        // One fire pages one part of the dialog. Twenty presses 200 ms apart give it about four
        // seconds to close.
        for (int i = 0; i < 20 && level.dialogActive; i++)
        {
            GameHarness.key(GameHarness.FIRE);
            GameHarness.sleep(200);
        }
        assertFalse("the dialog closed", level.dialogActive);
    }

    @Test
    public void t1_newGamePlaysTheOpeningStoryIntoTheNextLevel()
    {
        // The first fire leaves the intro for the menu. The second picks the entry under the
        // cursor.
        GameHarness.key(GameHarness.FIRE);
        assertTrue(screen().menuVisible);
        assertEquals("new game is the first entry", 0, Game.menuCursor);
        GameHarness.key(GameHarness.FIRE);
        GameScreen level = level(0, 5000);
        closeDialog(level);
        assertNull("a story scene without a player", level.player);
        level(1, 20000);
        // The old level object stays readable after the switch, and state 5 shows it ended in a
        // win.
        assertTrue("level 0 was won", level.stateCode == 5);
    }

    @Test
    public void t2_messageBoxOfLevel1ClosesOnAKey()
    {
        GameScreen level = level(1, 5000);
        closeDialog(level);
        GameHarness.waitFor("the message box fully open", () -> level.messageActive && level.messageReady, 5000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the message box to close", () -> !level.messageActive, 5000);
        GameScreen next = level(2, 20000);
        GameHarness.waitFor("the player in level 2", () -> next.stateCode == 1 && next.player != null, 15000);
    }

    @Test
    public void t3_winningLevel36EndsTheGameAndGoesBackToTheTitle()
    {
        // Goes on from t2, where level 2 runs with its player.
        GameScreen level2 = GameScreen.instance;
        closeDialog(level2);
        Game.invincible = true; // the game's own switch: the walk is not a fight
        // The win of a level loads the level after cursorState, so this level's win loads 36.
        Game.cursorState = 35; // level 2 stands in for level 35, whose win leads to 36
        GameScreen level = walkTo(36);
        // From the start on the right, left past the chained boss to the left end.
        boolean[] bossSeen = new boolean[1];
        GameHarness.waitFor("the end of the game", () -> {
            // Gathered on every poll, because the boss may be on screen for only part of the walk.
            bossSeen[0] |= level.bossHp > 0 && Sprite.sprites[142] != null;
            if (level.stateCode == 6)
            {
                return true;
            }
            // Locked input means a dialog is up, so fire pages it. Otherwise the walk goes on to
            // the left.
            GameHarness.hold(level.inputLocked ? GameHarness.FIRE : GameHarness.LEFT, 300);
            return false;
        }, 90000);
        assertTrue("the boss and its icon were shown", bossSeen[0]);
        GameHarness.sleep(500);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the title", () -> screen() != null && screen().introState == 2, 5000);
        assertNull(GameScreen.instance);
        // An empty weapon list shows the won game's progress was reset.
        assertEquals("progress cleared", 0, BattleUnit.weaponList.size());
    }

    /** Walks right, paging dialogs with fire, until the level of the given index runs. */
    private static GameScreen walkTo(int index)
    {
        GameHarness.waitFor("level " + index, () -> {
            if (screen() instanceof GameScreen && Game.cursorState == index)
            {
                return true;
            }
            GameScreen level = GameScreen.instance;
            // The same rule as the walk in t3, but to the right.
            GameHarness.hold(level != null && level.inputLocked ? GameHarness.FIRE : GameHarness.RIGHT, 300);
            return false;
        }, 60000);
        return (GameScreen) screen();
    }
}
