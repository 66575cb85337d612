import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts under the emulator and shows IntroCanvas's first screen. */
public class StartTest
{
    @Test
    public void startShowsTheFirstScreen()
    {
        // The start has to show IntroCanvas and open the resources.
        GameHarness.start();
        assertTrue(Main.instance.display.getCurrent() instanceof IntroCanvas);
        assertTrue(Game.resourcesOpened);
    }
}
