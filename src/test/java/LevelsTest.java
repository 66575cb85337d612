/*
 * Loads each level in turn by setting its index and installing a new Game, waiting up to ten
 * seconds for a GameScreen. Standard error is captured meanwhile, and any output fails the test at
 * the level that printed it. Afterwards the level count is checked.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Every level file of the pack loads through Game's level loader into a GameScreen. */
public class LevelsTest
{
    @Test
    public void eachLevelLoadsWithoutAnException()
    {
        GameHarness.startToTitle();
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Autoflush makes each write visible to errors.toString() at once.
        System.setErr(new PrintStream(errors, true));
        try
        {
            for (int level = 0; level < Game.levelFiles.length; level++)
            {
                Game.cursorState = level;
                GameCanvas.instance.currentScreen = new Game((byte) 1);
                GameHarness.waitFor("level " + level, () -> GameCanvas.instance.currentScreen instanceof GameScreen, 10000);
                assertEquals("level " + level, "", errors.toString());
            }
        }
        finally
        {
            // Restored in finally, so later tests report errors normally even after a failure.
            System.setErr(err);
        }
        assertEquals(41, Game.levelFiles.length);
    }
}
