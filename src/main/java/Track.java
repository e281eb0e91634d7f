/**
 * A sound to play: the resource that holds it, the channel it plays on (0 effects, 1 music), the
 * volume a VolumeFader moves it to (0-100), and whether a paused track resumes.
 */
public final class Track
{

    public Track(String resource, int channel, int volume, boolean resumable)
    {
        this.resource = resource;
        this.channel = channel;
        // The volume runs 0-100 and is scaled by the channel setting: 100 at music setting 2 of 4
        // plays at -6.02 dB.
        this.volume = volume;
        this.resumable = resumable;
    }

    public String resource;
    public int channel;
    public int volume;
    public boolean resumable;
}
