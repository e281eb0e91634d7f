import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

public final class TrackPlayer extends VolumeFader {
  
  // The open clip of the source track, or null when none is open or no audio line can be had.
  private Clip clip;
  
  public void onSourceAttached() {
    // An open clip is kept, so attaching twice opens only one.
    if (this.source == null || this.clip != null)
      return; 
    try {
      Clip opened = AudioSystem.getClip();
      // A missing resource or an unreadable format also lands in the catch and leaves clip null.
      opened.open(AudioSystem.getAudioInputStream(TrackPlayer.class.getResource(this.source.resource)));
      this.clip = opened;
    } catch (Exception exception) {
      // No audio line: the race goes on without music.
    } 
  }
  
  public Object getSource() {
    return this.clip;
  }
  
  /**
   * This closes and drops the clip; the next attach opens a fresh one.
   */
  public void notifyChanged() {
    if (this.clip != null)
      this.clip.close(); 
    this.clip = null;
  }
  
  public void seekToStart() {
    // This needs an open clip, as do prepare and getTimestamp.
    this.clip.stop();
    this.clip.setFramePosition(0);
  }
  
  public boolean prepare() {
    this.clip.loop(Clip.LOOP_CONTINUOUSLY);
    return true;
  }
  
  public void applyVolume(int volume) {
    if (this.clip == null)
      return; 
    // Volume 0 gives -Infinity dB, which the control's minimum replaces.
    FloatControl gain = (FloatControl)this.clip.getControl(FloatControl.Type.MASTER_GAIN);
    // Volume 50 gives 20 log10 0.5 = -6.02 dB, and volume 100 gives 0 dB.
    gain.setValue(Math.max(gain.getMinimum(), (float)(20 * Math.log10(volume / 100.0))));
  }
  
  public boolean isLoaded() {
    return this.clip != null && this.clip.isRunning();
  }
  
  public long getTimestamp() {
    return this.clip.getMicrosecondPosition();
  }
}
