import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit in the main menu stops the game loop (Main.stop). */
public class ExitTest
{
    @Test
    public void exitEntryStopsTheGame()
    {
        GameHarness.startToTitle();
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameCanvas.instance.currentScreen.menuVisible);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the game loop to stop", () -> !Main.running, 3000);
    }
}
