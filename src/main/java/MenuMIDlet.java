/*
 * MIDlet entry point that sets fixed screen and key constants for Game. On first start it creates
 * the MenuScreen canvas by reflection, makes it current and starts it; later lifecycle calls are
 * forwarded to that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {

    private Game screen;

    public void startApp() {
        Game.rootPath        = "/";
        Game.debug           = false;

        Game.lcdWidth        = 160;
        Game.lcdHeight       = 128;

        Game.keySoftLeft     = -6;
        Game.keySoftRight    = -7;
        Game.keyExtra        = -8;

        if (screen == null) {
            Game.setMidlet(this);
            try {
                screen = (Game) Class.forName("MenuScreen").newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } else {
            long now = System.currentTimeMillis();
            // On a later startApp, a screen that is not suspended and was last paused more than
            // 5000 ms ago is paused and the time is recorded; otherwise its state is saved and it
            // resumes.
            if ((!screen.suspended) && (now - Game.lastPauseTime > 5000L)) {
                Game.lastPauseTime = now;
                screen.pause();
            } else {
                screen.saveState();
                screen.suspended = false;
                screen.resume();
            }
        }
    }

    public void pauseApp() {
        // Setting suspended makes the next startApp take the resume path.
        if ((screen != null) && (!screen.suspended)) {
            screen.saveState();
            screen.suspended = true;
            screen.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        screen.shutdown();
    }
}
