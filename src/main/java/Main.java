/*
 * Starts the application. The constructor stores the MIDlet in instance, reads three high-score
 * application properties into the static strings (null where the descriptor lacks them) and shows
 * an IntroCanvas. The lifecycle methods do nothing; stop only clears running, which GameCanvas.run
 * checks each frame to leave its loop and end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    public static Main instance;
    public Display display;
    public static String highscoreUrl;
    public static String gameCode;
    public static String portalCode;
    IntroCanvas client;
    public static boolean running = true;
    public Main()
    {
        instance = this;
        Main.highscoreUrl = getAppProperty("ProvisionX-Highscore-Url");
        Main.gameCode = getAppProperty("ProvisionX-Highscore-gameCode");
        Main.portalCode = getAppProperty("ProvisionX-Highscore-portalCode");
        display = Display.getDisplay(this);
        display.setCurrent(new IntroCanvas());
    }
    
    protected void startApp()
    {
    }
    
    protected void pauseApp()
    {
    }
    
    protected void destroyApp(boolean unconditional)
    {
    }
    
    public static void stop()
    {
        running = false;
    }
}
