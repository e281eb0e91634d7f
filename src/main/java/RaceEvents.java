import java.util.Arrays;
import java.util.Comparator;

/**
 * What the race does when the player's car has finished: it prints the standings and fades the
 * music out, after which the race ends.
 */
public final class RaceEvents
{

    public static void playerFinished()
    {
        AppTHQjuiced2 world = AppTHQjuiced2.ticker;
        // Sorting a copy keeps world.cars in grid order, which onTick passes to update by index.
        Car[] order = world.cars.clone();
        // Finished cars by their time, the others (finishTime still the largest int) by distance.
        Arrays.sort(order, Comparator.comparingInt((Car car) -> car.finishTime).thenComparingInt(car -> -car.totalSegments));
        System.out.println("Standings:");
        for(int i = 0; i < order.length; i++)
        {
            Car car = order[i];
            // Integer.MAX_VALUE means no lap has been completed yet.
            int best = car.bestLapTime();
            System.out.printf("%d. %-12s %-10s best lap %s%n", i + 1, AppTHQjuiced2.nameOf(car), car.finished ? AppTHQjuiced2.seconds(car.finishTime) : "lap " + car.lap, best == Integer.MAX_VALUE ? "-" : AppTHQjuiced2.seconds(best));
        }
        // onTick ends the race once this fade leaves the player inactive.
        world.player.fadeOut(1000);
    }
}
