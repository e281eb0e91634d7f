/**
 * A sound to play: the resource that holds it, the channel it plays on (0 effects, 1 music), the
 * volume a VolumeFader moves it to (0-100), and whether a paused track resumes.
 */
public final class Track
{

    public Track(String s, int i, int j, boolean flag)
    {
        resource = s;
        channel = i;
        volume = j;
        resumable = flag;
    }

    public String resource;
    public int channel;
    public int volume;
    public boolean resumable;
}
