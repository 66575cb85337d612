import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test per job of Game, played as one session from the MIDlet's start: the
 * volume screen, skipping the opening, the title and main menu, continuing from a save, pausing,
 * the in-level menu, the shop, the next level's loading and title card, the boxes, and the way
 * back to the title. The tests run in name order and each goes on from where the last one ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        GameHarness.start();
        // An earlier session passed level 6 (the record's content is written in t04).
        RecordStore store = RecordStore.openRecordStore("progress", true);
        store.addRecord(new byte[] { 1 }, 0, 1);
        store.closeRecordStore();
    }

    private static Game screen()
    {
        return GameCanvas.instance == null ? null : GameCanvas.instance.currentScreen;
    }

    /** Waits for the level to run and pages through its opening dialog with fire. */
    private static void play(GameScreen level)
    {
        GameHarness.waitFor("play", () -> level.stateCode == 1 && level.player != null, 15000);
        for (int i = 0; i < 20 && level.inputLocked; i++)
        {
            GameHarness.key(GameHarness.FIRE);
            GameHarness.sleep(200);
        }
        assertFalse("the opening dialog ended", level.inputLocked);
    }

    /** Walks right, paging dialogs with fire, until the condition holds. */
    private static void walkUntil(String what, java.util.function.BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out walking to " + what, System.currentTimeMillis() < end);
            GameScreen level = GameScreen.instance;
            if (level != null && level.inputLocked)
            {
                GameHarness.key(GameHarness.FIRE);
            }
            else
            {
                GameHarness.hold(GameHarness.RIGHT, 300);
            }
        }
    }

    @Test
    public void t01_volumeScreenComesFirst()
    {
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        // Opening the MIDI player the first time takes a while.
        GameHarness.waitFor("volume 20", () -> Sprite.getVolumeLevel() == 20, 10000);
        assertTrue("a volume above 0 turns the music on", Sprite.midiEnabled);
        GameHarness.key(GameHarness.LEFT);
        GameHarness.waitFor("volume 10", () -> Sprite.getVolumeLevel() == 10, 5000);
        GameHarness.key(GameHarness.SOFT_LEFT);
        assertNull("the opening prompt follows, still on the intro canvas", GameCanvas.instance);
    }

    @Test
    public void t02_skipOpeningStartsTheTitle()
    {
        GameHarness.sleep(300);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the title screen", () -> screen() != null, 5000);
        assertEquals(-2, screen().introState);
        assertFalse(screen().menuVisible);
    }

    @Test
    public void t03_resourcePackEntriesAreOwnStreams() throws Exception
    {
        assertTrue(Game.resourcesOpened);
        assertEquals(240, Game.titleImage.getWidth());
        assertEquals(25, Game.progressBarImage.getHeight());
        assertTrue("start-up reread the sprite header and loaded the core sprites", Sprite.sprites[116] != null);
        InputStream level = Game.openResource("level7.dat");
        InputStream enemies = Game.openResource("Enemies.dat");
        Game.closeResourceStream();
        assertNotSame(level, enemies);
        assertEquals(60, new DataInputStream(level).readShort());
        assertEquals(0, new DataInputStream(enemies).readByte());
    }

    @Test
    public void t04_titleMenuHelpAndContinue()
    {
        assertTrue("init read the save", GameScreen.level6Passed);
        Game.saveProgress(); // what that session carried: a fresh run's progress
        GameHarness.key(GameHarness.FIRE);
        assertTrue(screen().menuVisible);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("help shown and left", 2, Game.menuCursor);
        assertEquals(-2, screen().introState);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("level 7 after continue", () -> screen() instanceof GameScreen, 5000);
        assertEquals(7, Game.cursorState);
    }

    @Test
    public void t05_pauseOnHideBlinksAndResumes()
    {
        GameScreen level = GameScreen.instance;
        play(level);
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        assertTrue(level.paused);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        boolean blink = level.blinkOn;
        GameHarness.waitFor("the pause text to blink", () -> level.blinkOn != blink, 1000);
        assertTrue(level.paused);
        GameHarness.key(GameHarness.FIRE);
        assertFalse(level.paused);
    }

    @Test
    public void t06_inLevelMenuEquipsAddsSoulAndResumes()
    {
        GameScreen level = GameScreen.instance;
        GameHarness.key(GameHarness.SOFT_LEFT);
        // The first opening loads the menu's sprites from the pack.
        GameHarness.waitFor("the in-level menu", () -> level.menuVisible, 3000);
        assertEquals(0, level.stateCode);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("the sword unequipped", 0, level.weaponCount());
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, level.weaponCount());
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.DOWN);
        MapObject.killScore = 30; // souls from kills
        GameHarness.hold(GameHarness.RIGHT, 400);
        Building sword = (Building) BattleUnit.weaponList.elementAt(level.selectedIndex);
        assertTrue("soul moved into the sword", sword.soul > 0 && MapObject.killScore == 30 - sword.soul);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertFalse(level.menuVisible);
        assertEquals(1, level.stateCode);
    }

    @Test
    public void t07_shopSellsForCoinsAndLetsTheScriptGoOn()
    {
        GameScreen level = GameScreen.instance;
        Game.invincible = true; // the game's own switch: the walk is not a fight
        MapObject.coins = 51000; // coins picked up in the level
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("the shop in the middle of level 7", () -> level.shopOpen, 15000);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(50850, MapObject.coins);
        Collector bought = (Collector) BattleUnit.ownedItems.elementAt(0);
        assertEquals(0, bought.type);
        assertEquals(1, bought.charges);
        // The last row is the last type the items tab shows.
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(850, MapObject.coins);
        assertEquals(10, ((Collector) BattleUnit.ownedItems.elementAt(1)).type);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertFalse(level.shopOpen);
        assertEquals(1, level.stateCode);
        // The bought item is used from the in-level menu's first tab; its last charge takes it off
        // the list and off its quick slot.
        assertTrue(BattleUnit.itemSlots[0] == bought);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(0, bought.charges);
        assertFalse(BattleUnit.ownedItems.contains(bought));
        assertNull(BattleUnit.itemSlots[0]);
        assertEquals(-1, GameScreen.skillIconA);
        GameHarness.key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void t08_nextLevelLoadsAndItsTitleCardEnds()
    {
        walkUntil("level 8", () -> GameScreen.instance != null && Game.cursorState == 8, 30000);
        GameScreen level = GameScreen.instance;
        assertEquals(0, GameScreen.bgMode);
        assertTrue(level.ready);
        GameHarness.waitFor("the title card to clear ready", () -> !level.ready && level.stateCode == 1, 15000);
    }

    @Test
    public void t09_choiceBoxOpensAndClosesAndResetsItsState()
    {
        walkUntil("level 10", () -> GameScreen.instance != null && Game.cursorState == 10, 90000);
        GameScreen level = GameScreen.instance;
        walkUntil("the choice object", () -> level.player != null && level.player.posX >> 10 > 550, 30000);
        // Down at the object (x 576) opens the box; short steps so the player does not pass it.
        for (int i = 0; i < 12 && !GameScreen.choiceActive; i++)
        {
            GameHarness.key(GameHarness.DOWN);
            if (!GameScreen.choiceActive)
            {
                GameHarness.hold(GameHarness.RIGHT, 60);
            }
        }
        GameHarness.waitFor("the choice box fully open", () -> GameScreen.choiceActive && level.boxFrame == 6, 3000);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the box to close", () -> !level.messageReady, 3000);
        assertEquals(0, level.boxFrame);
        assertEquals(1, level.boxDirection);
        assertFalse(level.dialogBusy);
    }

    @Test
    public void t10_lostLevelGoesBackToTheTitle()
    {
        Game.invincible = false;
        GameScreen level = GameScreen.instance;
        GameHarness.waitFor("the enemies to win", () -> level.stateCode == 3, 90000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the title", () -> screen() != null && screen().introState == 2, 5000);
        assertTrue(screen().menuVisible);
        assertEquals(0, Game.menuCursor);
        assertNull(GameScreen.instance);
        assertEquals("progress cleared", 0, BattleUnit.weaponList.size());
        GameHarness.sleep(1500); // the title frees the level sprites first
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("a new game at level 0", () -> screen() instanceof GameScreen, 5000);
        assertEquals(0, Game.cursorState);
    }
}
