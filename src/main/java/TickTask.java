/*
 * Each timer firing advances the global tick, then notifies the ticker.
 */
import java.util.TimerTask;

public final class TickTask extends TimerTask {
  public final void run() {
    AppTHQjuiced2.tick();
    AppTHQjuiced2.ticker.onTick();
  }
}
