import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MidletHost extends MIDlet {
    public static MidletHost midlet;
    private ShooterCanvas canvas;

    public MidletHost() {
        // exitMidlet and the tests reach the instance through this field, so exitMidlet needs a
        // constructed MidletHost.
        midlet = this;
    }

    protected void startApp() {
        // Kept across startApp calls, so resuming after pauseApp shows the same game rather than a
        // new one.
        if (canvas == null) {
            canvas = new ShooterCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.stopMusic();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopMusic();
        }
    }

    public static void exitMidlet() {
        // Stops the music before the MIDlet tells the platform it is gone.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
