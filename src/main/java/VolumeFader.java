/**
 * Drives a track's volume through the idle, fading-in, playing, fading-out and paused states, with
 * subclasses supplying the playback backend. moveTo, setTarget and fadeOut only record a start
 * value, target, start time and duration. update, called repeatedly, moves currentValue toward
 * target and advances the state when the target is reached. Every applied volume goes through
 * scaleVolume, which folds in the source channel's volume before applyVolume.
 */
public abstract class VolumeFader {
  
  public Track source;
  
  public int target;
  
  // 0 idle, 1 fading in, 2 playing, 3 fading out, 4 paused
  private int state;
  
  private int currentValue;
  
  private int startValue;
  
  private int startTime;
  
  private int duration;
  
  public final void setSource(Track track) {
    if (track != null)
      notifyChanged(); 
    this.source = track;
    onSourceAttached();
  }
  
  public final void reset(boolean notify) {
    if (this.source == null)
      return; 
    // The fader pauses instead of going idle only when the source has a nonzero channel, is
    // resumable, and is fading in, playing or already paused.
    int newState = 0;
    if (this.source.channel != 0 && this.source.resumable && this.state != 3 && this.state != 0)
      newState = 4; 
    fadeOut(0);
    this.state = newState;
    if (notify)
      notifyChanged(); 
  }
  
  public final void resume() {
    if (this.state != 4 || this.source == null)
      return; 
    // On channel 1, resuming waits until that channel is enabled.
    if (this.source.channel == 1 && !AppTHQjuiced2.isChannelEnabled())
      return; 
    moveTo(0, this.target);
  }
  
  public final void setTarget(int duration, int target) {
    // When the target already equals currentValue, the state settles without applying any volume.
    if (this.currentValue == target) {
      this.target = target;
      this.state = (target == 0) ? 0 : 2;
      return;
    } 
    // While paused, only the target changes, for resume to move to; no volume is applied and the
    // state stays paused.
    if (this.state == 4) {
      this.target = target;
      return;
    } 
    if (duration != 0) {
      this.state = 1;
      this.startValue = this.currentValue;
      this.target = target;
      this.startTime = AppTHQjuiced2.getTime();
      this.duration = duration;
    } else {
      this.state = 2;
      setVolume(target);
      this.target = target;
    } 
  }
  
  public final boolean moveTo(int duration, int target) {
    this.target = target;
    if (getSource() == null)
      setSource(this.source); 
    if (duration != 0) {
      this.state = 1;
      // A fade started here always begins from silence, not from currentValue.
      this.startValue = 0;
    } else {
      this.state = 2;
    } 
    boolean prepared = tryPrepare();
    // The start time is taken after prepare, so preparation time does not eat into the fade.
    this.startTime = AppTHQjuiced2.getTime();
    this.duration = duration;
    if (duration != 0) {
      setVolume(0);
    } else {
      setVolume(target);
    } 
    return prepared;
  }
  
  public final boolean tryPrepare() { try {
      return prepare();
    } catch (Exception exception) {
      return false;
    }  }
  
  public final void rewind() { try {
      this.currentValue = 0;
      seekToStart();
    } catch (Exception exception) {
    }  }
  
  public final boolean isActive() {
    // Active means a source is attached and the fader is paused, resumable and not idle, or
    // loaded.
    return !(getSource() == null || (this.state != 4 && (this.state == 0 || !this.source.resumable) && 
      !isLoaded()));
  }
  
  public final void fadeOut(int duration) {
    // Leaving pause goes straight to idle without rewinding.
    if (this.state == 4) {
      this.state = 0;
    } else if (duration != 0) {
      this.state = 3;
      this.startValue = this.currentValue;
      this.startTime = AppTHQjuiced2.getTime();
      this.duration = duration;
      this.target = 0;
    } else {
      this.state = 0;
      rewind();
    } 
  }
  
  public final int getVolume() {
    if (this.state == 0)
      return 0; 
    return (this.state == 3 && 
      AppTHQjuiced2.getTime() > this.startTime + (this.duration >> 1)) ? 0 : this.source.volume;
  }
  
  public final void setVolume(int value) {
    this.currentValue = value;
    applyVolume(scaleVolume(this.currentValue));
  }
  
  public final int scaleVolume(int value) {
    // Multiplication binds before the shift, so a value of 100 with channel volume 2 gives 200 >>
    // 2 = 50.
    return value * AppTHQjuiced2.getChannelVolume(this.source.channel) >> 2;
  }
  
  public final void update() {
    if (AppTHQjuiced2.isChannelVolumeChanged(this.source.channel))
      setVolume(this.currentValue); 
    if (this.state != 4 && this.currentValue != this.target) {
      if (this.duration == 0) {
        setVolume(this.target);
      } else {
        // Linear interpolation: from 0 toward 100 over a duration of 1000, an elapsed 250 returned
        // unchanged by limit gives 25.
        setVolume(this.startValue + (this.target - this.startValue) * AppTHQjuiced2.limit(AppTHQjuiced2.getTime() - this.startTime, this.duration) / this.duration);
      } 
      if (this.state == 1 && this.currentValue == this.target)
        this.state = 2; 
      // A finished fade-out goes idle and rewinds.
      if (this.state == 3 && this.target == 0 && this.currentValue == 0) {
        this.state = 0;
        rewind();
      } 
    } 
  }
  
  public final boolean isBusy() {
    return !(this.state == 0 || this.state == 4 || isLoaded());
  }
  
  public abstract Object getSource();
  
  public abstract void seekToStart();
  
  public abstract void notifyChanged();
  
  public abstract void onSourceAttached();
  
  public abstract void applyVolume(int volume);
  
  public abstract boolean isLoaded();
  
  public abstract long getTimestamp();
  
  public abstract boolean prepare();
}
