/*
 * Measures elapsed milliseconds with pause and resume, and also holds a shared random generator.
 * It reads either the system clock or another StopWatch's elapsed value. begin starts or resumes,
 * pause freezes, update refreshes elapsed while running, and reset clears all state. previous
 * accumulates paused time so that it is excluded. A child sees only the parent's elapsed as of the
 * parent's last update.
 */
import java.util.Random;

public final class StopWatch
{

    public StopWatch(StopWatch v)
    {
        parent = v;
    }

    public static final long millis(){
        return System.currentTimeMillis();
    }

    public static final int random(){
        return rng.nextInt();
    }

    public final void begin()
    {
        long l = now();
        // _flags is 0 when stopped, 1 when running and 2 when paused. Calling begin while running
        // leaves start and previous untouched.
        switch(_flags)
        {
        case 0:
            start = l;
            break;

        case 2:
            previous += l - paused;
            break;
        }
        _flags = 1;
        update();
    }

    public final void pause()
    {
        update();
        paused = now();
        _flags = 2;
    }

    public final void reset()
    {
        elapsed = 0;
        paused = 0;
        start = 0;
        previous = 0;
        _flags = 0;
    }

    public final void update()
    {
        if(_flags == 1)
            elapsed = (int)((now() - start) - previous);
    }

    // Time source: the parent watch's elapsed time if there is one, otherwise the system clock.
    private long now()
    {
        return parent != null ? parent.elapsed : millis();
    }

    public static Random rng = new Random();
    public int elapsed;
    private long previous;
    private StopWatch parent;
    private long start;
    private long paused;
    private int _flags = 0;

}
