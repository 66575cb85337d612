import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit in the main menu stops the game loop (Main.stop). */
public class ExitTest
{
    @Test
    public void exitEntryStopsTheGame()
    {
        GameHarness.start();
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.sleep(300);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the title screen", () -> GameCanvas.instance != null && GameCanvas.instance.currentScreen != null, 5000);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameCanvas.instance.currentScreen.menuVisible);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the game loop to stop", () -> !Main.running, 3000);
    }
}
