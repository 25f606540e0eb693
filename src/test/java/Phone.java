import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.Sequence;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone, in this JVM, and plays it as a player does:
 * keys go to the MIDlet's event thread, and waits poll the game's state with a time limit.
 */
final class Phone {
    /**
     * Keypad keys use their digit characters: 2 up, 4 left, 5 fire, 6 right, 8 down; soft keys use
     * negative codes.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;

    /**
     * Set once per JVM: every later test drives the same canvas, statics and record stores.
     */
    static ShooterCanvas canvas;

    static ShooterCanvas start() throws Exception {
        if (canvas == null) {
            // The system class loader lets this code and the game share one set of static fields.
            Headless.main(new String[] { "--appclassloader", "system", "MidletHost" });
            long end = System.currentTimeMillis() + 20000;
            // Both the MIDlet and its first screen must exist before the canvas can be read; 20
            // seconds at most.
            while (MidletHost.midlet == null || Display.getDisplay(MidletHost.midlet).getCurrent() == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game did not start");
                }
                Thread.sleep(10);
            }
            // The cast holds because startApp makes a ShooterCanvas current.
            canvas = (ShooterCanvas) Display.getDisplay(MidletHost.midlet).getCurrent();
        }
        return canvas;
    }

    /** Answers the sound prompt and goes through splash and title to the main menu. */
    static ShooterCanvas toMenu(boolean sound) throws Exception {
        start();
        // The right soft key answers the prompt with sound on, the left with sound off.
        click(sound ? SOFT_RIGHT : SOFT_LEFT);
        waitForScreen(1);
        click(FIRE);
        waitForScreen(16);
        // The title loads nine images; fire goes in only after the last, index 8.
        waitFor(() -> canvas.images[8] != null);
        click(FIRE);
        waitForScreen(3);
        return canvas;
    }

    /** From the main menu: New game, then fire at the ready banner. */
    static void newGame() throws Exception {
        choose(1);
        waitForScreen(13);
        fire();
    }

    /** Moves the menu's cursor to the item and selects it. */
    static void choose(int item) throws Exception {
        // At most six steps, one round of items 0 to 5, so an unreachable item cannot spin
        // forever.
        for (int step = 0; step < 6 && ShooterCanvas.menuSelection != item; step++) {
            click(DOWN);
        }
        click(FIRE);
    }

    static <T> T call(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        // callSerially runs the task on the event thread between frames, so reads and writes do
        // not race the game loop.
        Display.getDisplay(MidletHost.midlet).callSerially(future);
        // Exceptions from the task come back wrapped in an ExecutionException.
        return future.get();
    }

    static void run(Runnable task) throws Exception {
        call(() -> {
            task.run();
            return null;
        });
    }

    static void press(int keyCode) throws Exception {
        run(() -> canvas.keyPressed(keyCode));
    }

    static void release(int keyCode) throws Exception {
        run(() -> canvas.keyReleased(keyCode));
    }

    static void click(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
    }

    /**
     * Starts or replays play with fire; before the first frame the enemies go and the player is
     * parked, so that nothing is taken or lost until a test says so.
     */
    static void fire() throws Exception {
        // One task, so no frame can run between the press and the clearing.
        run(() -> {
            canvas.keyPressed(FIRE);
            clearField();
            park();
            canvas.keyReleased(FIRE);
        });
        waitForScreen(5);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls the condition on the event thread, between frames. */
    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition itself runs on the event thread; the sleep happens outside it.
        while (!call(condition::holds)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + canvas.screen);
            }
            Thread.sleep(10);
        }
    }

    static void waitForScreen(int screen) throws Exception {
        waitFor(() -> canvas.screen == screen);
    }

    /** Puts the player onto the target, with no enemy or power-up about, and waits for the take. */
    static void takeTarget() throws Exception {
        int left = ShooterCanvas.targetsLeft;
        run(() -> {
            clearField();
            ShooterCanvas.playerX = ShooterCanvas.targetX;
            // The player's box starts 8 pixels below its y, so this lays it on the target's box.
            ShooterCanvas.playerY = ShooterCanvas.targetY - 8;
        });
        // the enemy and power-up that the take adds go before the next frame
        waitFor(() -> ShooterCanvas.targetsLeft != left && clearField());
    }

    static boolean clearField() {
        // -1979 in enemyX marks a free slot.
        Arrays.fill(ShooterCanvas.enemyX, -1979);
        ShooterCanvas.powerUpX = -1979;
        return true;
    }

    /** Clears the enemies and parks the player over the HUD, out of reach of all but the keys. */
    static boolean park() {
        Arrays.fill(ShooterCanvas.enemyX, -1979);
        // The box then starts 8 pixels above the HUD's lower edge.
        ShooterCanvas.playerY = ShooterCanvas.hudHeight - 16;
        return true;
    }

    /** Takes every target of the level and starts the next one. */
    static void clearLevel() throws Exception {
        while (canvas.screen == 5) {
            takeTarget();
        }
        nextLevel();
    }

    /** From the cleared level's screen, through the ready banner, into play. */
    static void nextLevel() throws Exception {
        waitForScreen(6);
        click(FIRE);
        waitForScreen(13);
        fire();
    }

    /** Takes targets, level after level, until the score reaches the points. */
    static void scoreTo(int points) throws Exception {
        while (ShooterCanvas.score < points) {
            takeTarget();
            // Screen 6 means this take cleared the level.
            if (canvas.screen == 6) {
                nextLevel();
            }
        }
    }

    /** Puts an enemy onto the player and waits for the life to go. */
    static void hitPlayer() throws Exception {
        run(() -> {
            ShooterCanvas.enemyX[0] = ShooterCanvas.playerX;
            // 12 below the player's y lays the enemy's box on the player's; speed 0 keeps it
            // there.
            ShooterCanvas.enemyY[0] = ShooterCanvas.playerY + 12;
            ShooterCanvas.enemySpeed[0] = 0;
        });
        // Any other screen ends the wait: 12 when a life remains, 15 after the last.
        waitFor(() -> canvas.screen != 5);
    }

    /** Loses every life left, replaying the level after each but the last. */
    static void gameOver() throws Exception {
        hitPlayer();
        // Screen 12 means lives are left; each fire replays the level.
        while (canvas.screen == 12) {
            fire();
            hitPlayer();
        }
        waitForScreen(15);
    }

    static void pause() throws Exception {
        click(SOFT_LEFT);
        waitForScreen(17);
    }

    /** Saves and quits from play, then continues the saved game from the main menu. */
    static void saveAndContinue() throws Exception {
        pause();
        choose(3);
        waitForScreen(3);
        // Store "C" holds the saved game.
        if (!storeExists("C")) {
            throw new AssertionError("nothing was saved");
        }
        choose(0);
        waitForScreen(13);
        fire();
    }

    /** The length in microseconds of the track that plays, or 0 when none plays. */
    static long playing() throws Exception {
        Field field = ShooterCanvas.class.getDeclaredField("player");
        field.setAccessible(true);
        Player player = (Player) field.get(canvas);
        // A player that exists but is not STARTED counts as silent.
        if (player == null || player.getState() != Player.STARTED) {
            return 0;
        }
        // "sequence" is a private field of the emulator's Player, read for the track's length.
        field = player.getClass().getDeclaredField("sequence");
        field.setAccessible(true);
        return ((Sequence) field.get(player)).getMicrosecondLength();
    }

    static byte[] record(String store) throws Exception {
        // false means the store is never created; a missing store makes this throw.
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            // Reads the first record the enumeration returns.
            return records.getRecord(records.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            records.closeRecordStore();
        }
    }

    static boolean storeExists(String store) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores.
        return names != null && Arrays.asList(names).contains(store);
    }
}
