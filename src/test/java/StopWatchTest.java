/*
 * Checks that a StopWatch driven by a parent counts only its running time: 500 ms from 1000 to
 * 1500, then 200 ms from 4000 to 4200, so 700, and 100 after a reset.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StopWatchTest
{

    @Test
    public void pausesAreLeftOutAndResetStartsOver()
    {
        StopWatch parent = new StopWatch(null);
        StopWatch watch = new StopWatch(parent);
        parent.elapsed = 1000;
        watch.begin();
        parent.elapsed = 1500;
        watch.pause();
        parent.elapsed = 4000;
        watch.begin();
        parent.elapsed = 4200;
        watch.update();
        assertEquals(700, watch.elapsed);
        watch.reset();
        watch.begin();
        parent.elapsed = 4300;
        watch.update();
        assertEquals(100, watch.elapsed);
    }
}
