import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: boots the MIDlet Main under MicroEmulator's headless launcher in this JVM (with
 * the system class loader, so tests read the game's statics) on a 320x240 screen, and presses
 * keys through the emulator's display as a player would. Each test class runs in its own JVM.
 */
public final class GameHarness
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameHarness()
    {
    }

    /**
     * Starts the MIDlet and waits until its first screen is current. The emulator hides that
     * screen once right after the start (Main and IntroCanvas both make it current), which pauses
     * it; the right soft key resumes it, as a player would press it.
     */
    public static void start()
    {
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "Main" });
        waitFor("the MIDlet's first screen", () -> Main.instance != null && Main.instance.display.getCurrent() instanceof IntroCanvas, 20000);
        waitUntil(() -> introPaused(), 3000);
        while (introPaused())
        {
            key(SOFT_RIGHT);
        }
    }

    /** Starts the MIDlet, goes on from the volume screen, skips the opening and waits for the title. */
    public static void startToTitle()
    {
        start();
        key(SOFT_LEFT);
        sleep(300);
        key(SOFT_RIGHT);
        waitFor("the title screen", () -> GameCanvas.instance != null && GameCanvas.instance.currentScreen != null, 5000);
    }

    private static boolean introPaused()
    {
        try
        {
            java.lang.reflect.Field paused = IntroCanvas.class.getDeclaredField("paused");
            paused.setAccessible(true);
            return Main.instance.display.getCurrent() instanceof IntroCanvas && paused.getBoolean(Main.instance.display.getCurrent());
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    public static void press(int keyCode)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Holds a key for the given time, then lets it go and waits two frames. */
    public static void hold(int keyCode, long ms)
    {
        press(keyCode);
        sleep(ms);
        release(keyCode);
        sleep(80);
    }

    /** One key stroke: held for three 40 ms frames. */
    public static void key(int keyCode)
    {
        hold(keyCode, 120);
    }

    public static boolean waitUntil(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** Waits for the condition and fails the test with the given description if it never holds. */
    public static void waitFor(String what, BooleanSupplier condition, long ms)
    {
        if (!waitUntil(condition, ms))
        {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
