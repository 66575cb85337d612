/*
 * Boots to the title, writes an older save, then starts level 6 directly and fills the run's
 * statics with weapons, a treasure, items and counters. It holds right, or fire while a dialog
 * locks the input, until level 7 begins, then checks the record store and notes the saved health.
 * It leaves through the in-level menu, confirms the weapon list was emptied, and picks continue.
 * Every value set before the win is then compared with what level 7 restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Continue: winning level 6 saves what the player carries, replacing an older save, and the main
 * menu's continue starts level 7 with it after the run's statics were cleared.
 */
public class ContinueTest
{
    @Test
    public void continueRestoresWhatWinningLevel6Saved() throws Exception
    {
        GameHarness.startToTitle();
        // This gives the store a record before the win, so the count of 1 checked later shows the
        // win's save replaced it instead of adding a second.
        Game.saveProgress(); // an older save
        // Level 6 started the way the route table starts it, with what the run picked up before.
        Game.cursorState = 6;
        Game.mainCanvas.currentScreen = new Game((byte) 1);
        GameHarness.waitFor("level 6", () -> GameScreen.instance != null && GameScreen.instance.player != null, 20000);
        // The sword already fills index 0, so this whip lands at index 1 and the list holds 3,
        // which is what the restored checks expect.
        Building whip = new Building((byte) 1, 2);
        whip.soul = 40;
        whip.equipped = true;
        BattleUnit.weaponList.addElement(whip);
        BattleUnit.weaponList.addElement(new Building((byte) 2, 1));
        BattleUnit.primaryItem = new Building((byte) 3, 1);
        BattleUnit.primaryItem.equipped = true;
        // Types 2, 5 and 7 with charges 3, 1 and 2; after continue the second item must be on
        // quick slot 1 with skill icon 5.
        BattleUnit.addItem((byte) 2, (byte) 3);
        BattleUnit.addItem((byte) 5, (byte) 1);
        BattleUnit.addItem((byte) 7, (byte) 2);
        MapObject.weaponCode = 9;
        MapObject.coins = 1234;
        MapObject.killScore = 56;
        MapObject.experience = 789;
        MapObject.difficulty = 3;
        GameScreen.level13Cleared = true;
        GameScreen.reverseRoute = false;
        Game.invincible = true; // the game's own switch: the walk past the boss is not a fight
        GameHarness.waitFor("level 7", () -> {
            GameScreen level = GameScreen.instance;
            // Needs both a live level and cursor 7, since the level-7 screen may not exist yet
            // while the cursor already changed.
            if (level != null && Game.cursorState == 7)
            {
                return true;
            }
            GameHarness.hold(level != null && level.inputLocked ? GameHarness.FIRE : GameHarness.RIGHT, 300);
            return false;
        }, 90000);
        // Captured now because the continued run must carry exactly this value.
        int health = BattleUnit.savedHealth;
        RecordStore store = RecordStore.openRecordStore("progress", true);
        assertEquals("the older save replaced", 1, store.getNumRecords());
        store.closeRecordStore();

        // Back to the title through the in-level menu's system tab, which clears the run's statics.
        GameHarness.waitFor("level 7 running", () -> GameScreen.instance != null && GameScreen.instance.stateCode == 1, 20000);
        // Soft-left only opens the menu once no dialog holds the input.
        GameHarness.waitFor("control", () -> {
            GameScreen level = GameScreen.instance;
            if (level.inputLocked)
            {
                GameHarness.key(GameHarness.FIRE);
            }
            return !level.inputLocked;
        }, 20000);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the in-level menu", () -> GameScreen.instance.menuVisible, 3000);
        // Four rights move across to the system tab; the downs and fire then pick its way back to
        // the title.
        for (int i = 0; i < 4; i++)
        {
            GameHarness.key(GameHarness.RIGHT);
        }
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        // With the weapon list empty here, every value checked below can only come from the save.
        GameHarness.waitFor("the title", () -> GameScreen.instance == null && GameCanvas.instance.currentScreen.introState == 2, 5000);
        assertEquals("the statics cleared", 0, BattleUnit.weaponList.size());
        GameHarness.sleep(1500); // the title frees the level sprites first
        // Down then fire picks continue on the main menu.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("level 7 after continue", () -> GameScreen.instance != null && GameScreen.instance.player != null, 20000);

        assertEquals(7, Game.cursorState);
        assertEquals(3, BattleUnit.weaponList.size());
        Building restored = (Building) BattleUnit.weaponList.elementAt(1);
        assertEquals(1, restored.type);
        assertEquals(2, restored.level);
        assertEquals(40, restored.soul);
        assertTrue(restored.equipped);
        assertEquals(3, BattleUnit.primaryItem.type);
        assertTrue(BattleUnit.primaryItem.equipped);
        assertEquals(3, BattleUnit.ownedItems.size());
        assertEquals(3, ((Collector) BattleUnit.ownedItems.elementAt(0)).charges);
        assertEquals(7, ((Collector) BattleUnit.ownedItems.elementAt(2)).type);
        assertTrue("the quick slots", BattleUnit.itemSlots[1] == BattleUnit.ownedItems.elementAt(1));
        assertEquals(5, GameScreen.skillIconB);
        assertEquals(9, MapObject.weaponCode);
        assertEquals(1234, MapObject.coins);
        assertEquals(56, MapObject.killScore);
        assertEquals(789, MapObject.experience);
        assertEquals(3, MapObject.difficulty);
        assertEquals(health, BattleUnit.savedHealth);
        assertTrue(GameScreen.level13Cleared);
    }
}
