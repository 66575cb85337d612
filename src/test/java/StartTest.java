import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts under the emulator and shows GameCanvas2's first screen. */
public class StartTest
{
    @Test
    public void startShowsTheFirstScreen()
    {
        GameHarness.start();
        assertTrue(Main.instance.display.getCurrent() instanceof GameCanvas2);
        assertTrue(GameCanvas3.resourcesOpened);
    }
}
