import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {
    @Test
    public void soundPromptSplashAndTitleLeadToTheMainMenu() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "MidletHost" });
        ShooterCanvas canvas = waitForCanvas();
        assertEquals(19, canvas.screen);
        click(canvas, -7);
        waitForScreen(canvas, 1);
        click(canvas, 53);
        waitForScreen(canvas, 16);
        click(canvas, 53);
        waitForScreen(canvas, 3);
    }

    static ShooterCanvas waitForCanvas() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (MidletHost.midlet == null || !(Display.getDisplay(MidletHost.midlet).getCurrent() instanceof ShooterCanvas)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the canvas was not shown");
            }
            Thread.sleep(20);
        }
        return (ShooterCanvas) Display.getDisplay(MidletHost.midlet).getCurrent();
    }

    static void click(final ShooterCanvas canvas, final int keyCode) throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display.getDisplay(MidletHost.midlet).callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
                canvas.keyReleased(keyCode);
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    static void waitForScreen(ShooterCanvas canvas, int screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (canvas.screen != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + canvas.screen + " instead of " + screen);
            }
            Thread.sleep(20);
        }
    }
}
