import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class MusicTest {
    @Test
    public void menuAndLevelTracksPlayAtTheSetVolumeWhileSoundIsOn() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(true);
        // playing() gives the track length in microseconds; 3000000 is the menu's track.
        assertEquals(3000000, Phone.playing());

        // MicroEmulator's VolumeControl keeps no level, so a recording one stands in for it
        int[] level = { -1 };
        Field control = ShooterCanvas.class.getDeclaredField("volumeControl");
        control.setAccessible(true);
        // Swapped through reflection because the field is private.
        control.set(canvas, new VolumeControl() {
            public int setLevel(int value) {
                return level[0] = value;
            }

            public int getLevel() {
                return level[0];
            }

            public void setMute(boolean mute) {
            }

            public boolean isMuted() {
                return false;
            }
        });
        Phone.choose(3);
        Phone.click(Phone.DOWN);
        Phone.click(Phone.RIGHT);
        // One step right from the stored 50 sets 55 and passes it to the control.
        assertEquals(55, level[0]);

        Phone.click(Phone.UP);
        // UP returns to the sound row; FIRE turns sound off and stops the track at once.
        Phone.click(Phone.FIRE);
        assertEquals(0, Phone.playing());
        Phone.click(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.playing());
        Phone.newGame();
        // With sound off, neither leaving settings nor a new game starts a track.
        assertEquals(0, Phone.playing());

        // sound on again in the pause menu's settings: the first band's track
        Phone.pause();
        Phone.choose(2);
        Phone.click(Phone.FIRE);
        assertEquals(3500000, Phone.playing());
        Phone.click(Phone.SOFT_RIGHT);
        Phone.choose(0);
        // One clear, then the targets of level 1, bring the game to level 2.
        Phone.clearLevel();
        while (canvas.screen == 5) {
            Phone.takeTarget();
        }
        Phone.click(Phone.FIRE);
        Phone.waitForScreen(13);
        // the level's track starts once the level-clear tune is over
        Phone.waitFor(() -> Phone.playing() == 0);
        // read before a frame can take a target, which stops the music
        long track = Phone.call(() -> {
            canvas.keyPressed(Phone.FIRE);
            canvas.keyReleased(Phone.FIRE);
            return Phone.playing();
        });
        assertEquals(2, ShooterCanvas.level);
        // Level 2's track differs from the first band's 3500000.
        assertEquals(4000000, track);
    }
}
