/*
 * Builds a race, which starts the music fading in over the game clock's first two seconds, then
 * sets that shared clock directly and runs the player's frame to check gain, looping, fade-out,
 * release and resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The music as the program plays it at the start of a race, on the stand-in sound card.
public class TrackPlayerTest
{

    private TrackPlayer player;

    @Before
    public void startRace() throws Exception
    {
        // The volume setting is static and some tests lower it, so each test restores full volume
        // before the constructor starts the fade.
        AppTHQjuiced2.channelVolume[1] = 4;
        player = new AppTHQjuiced2(new InputStreamReader(AppTHQjuiced2.class.getResourceAsStream("/track.txt")), 3, 1).player;
    }

    @After
    public void closeClip()
    {
        // Releases the clip's audio line after each test; afterwards getSource returns null.
        player.notifyChanged();
    }

    @Test
    public void fadeInRisesFromSilenceToFullAndPlays() throws Exception
    {
        // The fade starts at volume 0, which applyVolume clamps to the control's minimum.
        assertEquals(gain().getMinimum(), gain().getValue(), 0);
        at(1000);
        // Halfway through, the volume is 50 of 100: 20 log10(0.5) is about -6.02 dB.
        assertEquals(-6.02, gain().getValue(), 0.01);
        at(2000);
        assertEquals(0, gain().getValue(), 0.01);
        assertTrue(playing());
    }

    @Test
    public void fadeOutReachesSilenceGoesIdleAndRewinds()
    {
        at(2000);
        player.fadeOut(1000);
        at(2500);
        assertTrue(player.isActive());
        at(3000);
        assertFalse(player.isActive());
        assertEquals(gain().getMinimum(), gain().getValue(), 0);
        // The finished fade-out leaves the clip rewound to its first frame.
        assertEquals(0, ((Clip)player.getSource()).getFramePosition());
    }

    @Test
    public void resetLetsTheClipGoAndResumePlaysItUnlessMusicIsOff() throws Exception
    {
        at(2000);
        player.reset(true);
        assertNull(player.getSource());
        player.resume();
        assertTrue(playing());
        player.reset(true);
        AppTHQjuiced2.channelVolume[1] = 0;
        player.resume();
        // With the music volume at 0, resume opens no clip.
        assertNull(player.getSource());
    }

    @Test
    public void levelSetWhilePausedIsTheOneResumePlaysAt()
    {
        at(2000);
        player.reset(true);
        player.setTarget(0, 50);
        player.resume();
        assertEquals(-6.02, gain().getValue(), 0.01);
    }

    @Test
    public void channelVolumeChangeIsAppliedOnTheNextUpdate()
    {
        at(2000);
        // Two of four steps halves the gain to about -6.02 dB, with the clock unchanged.
        AppTHQjuiced2.channelVolume[1] = 2;
        at(2000);
        assertEquals(-6.02, gain().getValue(), 0.01);
    }

    // Sets the game clock and runs the fader's frame.
    private void at(int ms)
    {
        AppTHQjuiced2.clock.elapsed = ms;
        player.update();
    }

    private FloatControl gain()
    {
        return (FloatControl)((Clip)player.getSource()).getControl(FloatControl.Type.MASTER_GAIN);
    }

    // A clip starts running shortly after it is started.
    private boolean playing() throws InterruptedException
    {
        // Polls for about one second.
        for(int i = 0; i < 100 && !player.isLoaded(); i++)
            Thread.sleep(10);
        return player.isLoaded();
    }
}
