import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The game: the track and the cars on it, the race clock, the fixed-point maths that Car uses, the
 * sound settings and the music. Positions are ints in 1/256 of a pixel, angles whole degrees, and
 * an angle a points along (cosine(a), sine(a)).
 */
public final class AppTHQjuiced2
{

    // Loads the track, then sets up the field on its grid, begins the game clock and starts the music.
    public AppTHQjuiced2(Reader track, int laps, int level) throws IOException
    {
        // Blank lines are skipped. Each other row holds left x, left y, right x, right y and the
        // racing line, with an optional sixth field for the surface.
        List<String[]> rows = new ArrayList<>();
        BufferedReader reader = new BufferedReader(track);
        for(String line; (line = reader.readLine()) != null;)
        {
            if(!line.isBlank())
                rows.add(line.trim().split("\\s+"));
        }
        segmentCount = rows.size();
        leftEdge = new int[segmentCount][3];
        rightEdge = new int[segmentCount][3];
        racingLine = new int[segmentCount];
        for(int i = 0; i < segmentCount; i++)
        {
            String[] v = rows.get(i);
            // Whole pixels become position units, so 10 becomes 2560.
            leftEdge[i][0] = Integer.parseInt(v[0]) << 8;
            leftEdge[i][1] = Integer.parseInt(v[1]) << 8;
            rightEdge[i][0] = Integer.parseInt(v[2]) << 8;
            rightEdge[i][1] = Integer.parseInt(v[3]) << 8;
            racingLine[i] = Integer.parseInt(v[4]);
            if(v.length > 5)
            {
                // The array exists only if some row has a sixth field. Rows without one then keep
                // 0.
                if(surfaces == null)
                    surfaces = new int[segmentCount];
                surfaces[i] = Integer.parseInt(v[5]);
            }
        }
        // A boundary's heading is the direction from its midpoint to the next one's, degrees << 8.
        for(int i = 0; i < segmentCount; i++)
        {
            // The modulo wraps the last boundary round to boundary 0, so the track is a closed
            // loop.
            int[] l = leftEdge[(i + 1) % segmentCount];
            int[] r = rightEdge[(i + 1) % segmentCount];
            // The sum of both ends' differences is twice the step between midpoints and has the
            // same angle, so no halving is needed. Both edges get the same heading.
            leftEdge[i][2] = rightEdge[i][2] = angleOf(pack(l[0] + r[0] - leftEdge[i][0] - rightEdge[i][0], l[1] + r[1] - leftEdge[i][1] - rightEdge[i][1])) << 8;
        }
        lapCount = laps;
        difficulty = 4 + level;
        // This is the static handle that main, the tick and RaceEvents use; each new game replaces
        // it.
        ticker = this;
        cars = new Car[CARS.length];
        for(int i = 0; i < cars.length; i++)
            cars[i] = new Car(this);
        playerCar = cars[0];
        for(int i = 0; i < cars.length; i++)
            cars[i].initialize(CARS[i], laps + 1, i, level);
        clock.reset();
        clock.begin();
        // The music fades in over two seconds of the game clock, to its channel's volume setting.
        player.setSource(music);
        player.moveTo(2000, music.volume);
    }

    // java -jar racer.jar [track file] [laps] [level 0-2] [music volume 0-4]
    public static void main(String[] args) throws IOException
    {
        Reader track = args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(AppTHQjuiced2.class.getResourceAsStream("/track.txt"));
        // It is set before the game is built, so the music starts under this setting.
        if(args.length > 3)
            channelVolume[1] = Integer.parseInt(args[3]);
        new AppTHQjuiced2(track, args.length > 1 ? Integer.parseInt(args[1]) : 3, args.length > 2 ? Integer.parseInt(args[2]) : 1);
        // The 62 ms period matches the time each car is moved per frame in onTick.
        ticker.timer.schedule(new TickTask(), 62, 62);
    }

    // One frame: every car steers, then moves 62 ms, then each pair of cars is checked for contact.
    public final void onTick()
    {
        // Every car steers before any car moves, so all of them decide from the same frame's
        // positions.
        for(int i = 0; i < cars.length; i++)
            cars[i].update(i);
        for(int i = 0; i < cars.length; i++)
            cars[i].step(62);
        for(int i = 0; i < cars.length; i++)
        {
            // Starting j at i + 1 checks each pair once, so four cars make six checks.
            for(int j = i + 1; j < cars.length; j++)
                cars[i].collideWith(cars[j]);
        }
        // The music's frame; once the player has finished and the music has faded out, the race ends.
        player.update();
        if(playerCar.finished && !player.isActive())
        {
            player.notifyChanged();
            // Cancelling the timer ends its thread, which would otherwise keep the program
            // running.
            timer.cancel();
        }
    }

    public static void tick()
    {
        clock.update();
    }

    public static int getTime()
    {
        return clock.elapsed;
    }

    public final void onLapCompleted(Car car)
    {
        // This expects car.lap to be at least 2, so that lapTimes[i - 1] exists.
        int i = car.lap - 1;
        System.out.println(nameOf(car) + " completed lap " + i + " of " + lapCount + " in " + seconds(car.lapTimes[i] - car.lapTimes[i - 1]));
    }

    public static String nameOf(Car car)
    {
        return "car " + (car.gridPosition + 1) + (car == playerCar ? " (you)" : "");
    }

    public static String seconds(int ms)
    {
        return String.format("%.3f s", ms / 1000.0);
    }

    // The road's direction at boundary i, turned round: a car travels along currentAngle() + 180.
    public final int startAngle(int i)
    {
        // The result is not wrapped and can reach 539, which cosine and sine accept.
        return (leftEdge[i][2] >> 8) + 180;
    }

    public final int headingAt(Car car, int i)
    {
        // Here + binds tighter than >>. Since the constructor sets both edges alike, this is their
        // shared heading in degrees << 8.
        return leftEdge[i][2] + rightEdge[i][2] >> 1;
    }

    // Moves on past boundary i + 1 or back behind boundary i; the caller wraps the result.
    public final int findSegment(int x, int y, int i)
    {
        // A call moves by at most one boundary.
        int j = (i + 1) % segmentCount;
        if(cross(leftEdge[j], rightEdge[j], x, y) < 0)
            return i + 1;
        if(cross(leftEdge[i], rightEdge[i], x, y) > 0)
            return i - 1;
        return i;
    }

    // Outside the left or the right wall of segment i: wallAngle then points from that wall into the road.
    public final boolean hitsWall(int x, int y, int i)
    {
        int j = (i + 1) % segmentCount;
        // wallAngle is left unwrapped, ranging from -90 to 449. Both statics change only on a hit.
        if(cross(leftEdge[i], leftEdge[j], x, y) < 0)
        {
            wallAngle = angleOf(pack(leftEdge[j][0] - leftEdge[i][0], leftEdge[j][1] - leftEdge[i][1])) - 90;
            wallSide = true;
            return true;
        }
        if(cross(rightEdge[i], rightEdge[j], x, y) > 0)
        {
            wallAngle = angleOf(pack(rightEdge[j][0] - rightEdge[i][0], rightEdge[j][1] - rightEdge[i][1])) + 90;
            wallSide = false;
            return true;
        }
        return false;
    }

    // Negative when (x, y) lies left of the line from a to b, seen along it; positive when right.
    private static long cross(int[] a, int[] b, int x, int y)
    {
        // The long casts matter: 4000 px is 1,024,000 units, and a product of two such differences
        // overflows an int.
        return (long)(b[0] - a[0]) * (y - a[1]) - (long)(b[1] - a[1]) * (x - a[0]);
    }

    /**
     * How sharply the racing line turns ahead of (x, y), in degrees << 16: the turn from the way to
     * its point at boundary i + 2 to the way from there to its point at i + 6. All in position >> 12.
     */
    public final int curvature(int x, int y, int i, int offset)
    {
        long a = linePoint((i + 2) % segmentCount, offset);
        long b = linePoint((i + 6) % segmentCount, offset);
        int turn = angleOf(subtractPacked(b, a)) - angleOf(subtractPacked(a, pack(x, y)));
        // The turn is wrapped to -180..179 before the shift, so 350 becomes -10 and is returned as
        // -655360.
        return Math.floorMod(turn + 180, 360) - 180 << 16;
    }

    private long linePoint(int i, int offset)
    {
        // l is in 1/128 of the width: 0 at the left edge, 64 midway and 128 at the right. An
        // offset can take it past either edge.
        int l = racingLine[i] + offset;
        return pack(leftEdge[i][0] + ((rightEdge[i][0] - leftEdge[i][0]) * l >> 7) >> 12, leftEdge[i][1] + ((rightEdge[i][1] - leftEdge[i][1]) * l >> 7) >> 12);
    }

    public static long pack(int x, int y)
    {
        // The mask keeps a negative y from filling the upper half with ones.
        return (long)x << 32 | y & 0xffffffffL;
    }

    public static int unpackX(long l)
    {
        return (int)(l >> 32);
    }

    public static int unpackY(long l)
    {
        return (int)l;
    }

    public static long addPacked(long a, long b)
    {
        return pack(unpackX(a) + unpackX(b), unpackY(a) + unpackY(b));
    }

    public static long subtractPacked(long a, long b)
    {
        return pack(unpackX(a) - unpackX(b), unpackY(a) - unpackY(b));
    }

    public static int fixedMul(int a, int b)
    {
        // 4096 stands for 1.0, so fixedMul(8192, 6144) = 12288, that is 2 × 1.5 = 3.
        return (int)((long)a * b >> 12);
    }

    public static int fixedDiv(int a, int b)
    {
        // fixedDiv(4096, 8192) = 2048, one half. A b of 0 throws ArithmeticException.
        return (int)(((long)a << 12) / b);
    }

    // The integer square root of a << 12, so that sqrt(4096) = 4096.
    public static int sqrt(int a)
    {
        // sqrt(16384) = 8192, that is √4 = 2. A negative a gives 0, since NaN casts to 0.
        return (int)Math.sqrt((double)((long)a << 12));
    }

    public static int abs(int i)
    {
        return i < 0 ? -i : i;
    }

    public static int max(int a, int b)
    {
        return a > b ? a : b;
    }

    public static int sign(int i)
    {
        return Integer.signum(i);
    }

    public static int clamp(int i, int lo, int hi)
    {
        return i < lo ? lo : i > hi ? hi : i;
    }

    public static int limit(int i, int most)
    {
        return i > most ? most : i;
    }

    // 65536 cos a, rounded.
    public static int cosine(int a)
    {
        // floorMod lets negative angles in, so cosine(-90) equals cosine(270), which is 0.
        return (int)Math.round(Math.cos(Math.toRadians(Math.floorMod(a, 360))) * 65536);
    }

    public static int sine(int a)
    {
        // cos(a + 90) is -sin a, so sine(90) = -65536. Angles therefore turn from +x towards -y,
        // which angleOf matches by negating y.
        return cosine(a + 90);
    }

    public static int cosScaled(int a, long r)
    {
        // For example, cosScaled(60, 256) = 256 × 32768 >> 16 = 128.
        return (int)(r * cosine(a) >> 16);
    }

    public static int sinScaled(int a, long r)
    {
        return cosScaled(a + 90, r);
    }

    // The angle 0..359 that points along the packed (x, y).
    public static int angleOf(long l)
    {
        return Math.floorMod((int)Math.round(Math.toDegrees(Math.atan2(-unpackY(l), unpackX(l)))), 360);
    }

    public static int rotateX(int a, int v)
    {
        // rotateX(0, 256) = 0 and rotateY(0, 256) = -256, while rotateX(90, 256) = 256.
        return cosScaled(90 - a, v);
    }

    public static int rotateY(int a, int v)
    {
        return sinScaled(90 - a, v);
    }

    // 65536 sin d, for the slip angle d in degrees.
    public static int slipCurve(int d)
    {
        // This is the plain sine, unlike sine(): slipCurve(70) = 61584, and a negative d gives a
        // negative value.
        return (int)Math.round(Math.sin(Math.toRadians(d)) * 65536);
    }

    // Byte n of a car's descriptor: byte 0 holds the model in its low two bits.
    public static int carStat(long car, int n)
    {
        // n << 3 is the bit offset, so carStat(0x1234, 1) = 0x12. The & 255 keeps the byte
        // unsigned.
        return (int)(car >> (n << 3)) & 255;
    }

    public static int accelerationStat(long car)
    {
        return carStat(car, 1);
    }

    public static int topSpeedStat(long car)
    {
        return carStat(car, 2);
    }

    public static int lateralGripStat(long car)
    {
        return carStat(car, 3);
    }

    public static int dragStat(long car)
    {
        return carStat(car, 4);
    }

    // Half a model's diagonal, in position units.
    public static int cornerDistance(int model)
    {
        // model must be 0-3, the length of both tables. 3072 is 12 px.
        return CORNER_DISTANCE[model];
    }

    // The angle of a model's corner off its axis, in degrees.
    public static int cornerAngle(int model)
    {
        return CORNER_ANGLE[model];
    }

    // Music is on while its volume is above 0.
    public static boolean isChannelEnabled()
    {
        return channelVolume[1] > 0;
    }

    public static int getChannelVolume(int channel)
    {
        return channelVolume[channel];
    }

    // Reporting records the setting, so each change is reported once.
    public static boolean isChannelVolumeChanged(int channel)
    {
        // A check straight after a change returns true and the next one returns false. A setting
        // changed before the first check is reported at that check.
        boolean changed = reportedVolume[channel] != channelVolume[channel];
        reportedVolume[channel] = channelVolume[channel];
        return changed;
    }

    // Byte 7 the boost budget, 4 drag, 3 lateral grip, 2 top speed, 1 acceleration, 0 the model.
    // The player's car first.
    public static final long[] CARS = {
        0x1000008080808000L, 0x0c00007090787001L, 0x1400009070906802L, 0x1000008878889003L
    };
    private static final int[] CORNER_DISTANCE = {3072, 3200, 2944, 3072};
    private static final int[] CORNER_ANGLE = {27, 25, 29, 27};
    public static AppTHQjuiced2 ticker;
    public static Car playerCar;
    /**
     * These are set by hitsWall on a hit and shared by all cars, so read them right after the
     * call.
     */
    public static int wallAngle;
    public static boolean wallSide;
    public static final StopWatch clock = new StopWatch(null);
    // Volume settings 0-4 of channel 0 (sound effects) and channel 1 (music).
    public static final int[] channelVolume = {4, 4};
    private static final int[] reportedVolume = {4, 4};
    public static final Track music = new Track("/music.wav", 1, 100, true);
    public final TrackPlayer player = new TrackPlayer();
    public final Timer timer = new Timer();
    public Car[] cars;
    public int[][] leftEdge;
    public int[][] rightEdge;
    public int[] racingLine;
    public int[] surfaces;
    public int segmentCount;
    public int lapCount;
    public int difficulty;
}
