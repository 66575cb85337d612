import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Every level file of the pack loads through GameCanvas3's level loader into a GameScreen. */
public class LevelsTest
{
    @Test
    public void eachLevelLoadsWithoutAnException()
    {
        GameHarness.startToTitle();
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try
        {
            for (int level = 0; level < GameCanvas3.levelFiles.length; level++)
            {
                GameCanvas3.cursorState = level;
                GameCanvas.instance.currentScreen = new GameCanvas3((byte) 1);
                GameHarness.waitFor("level " + level, () -> GameCanvas.instance.currentScreen instanceof GameScreen, 10000);
                assertEquals("level " + level, "", errors.toString());
            }
        }
        finally
        {
            System.setErr(err);
        }
        assertEquals(41, GameCanvas3.levelFiles.length);
    }
}
