import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import org.junit.Test;

public class RaceTest
{

    /**
     * Each call builds a fresh game, which replaces the static ticker and playerCar and resets the
     * clock.
     */
    private static AppTHQjuiced2 shippedTrack(int level) throws Exception
    {
        return new AppTHQjuiced2(new InputStreamReader(AppTHQjuiced2.class.getResourceAsStream("/track.txt")), 3, level);
    }

    @Test(timeout = 20000)
    public void playerFinishesEveryLap() throws Exception
    {
        shippedTrack(1);
        Car car = AppTHQjuiced2.playerCar;
        TickTask task = new TickTask();
        // A lap takes about 240 frames, the first about 270; a car that loses its way round the tight corner takes longer.
        for(int frame = 0; frame < 800 && !car.finished; frame++)
            task.run();
        assertTrue(car.finished);
        int best = Integer.MAX_VALUE;
        for(int lap = 1; lap <= 3; lap++)
        {
            // lapTimes[0] marks the start and lapTimes[lap] marks the end of each lap.
            int time = car.lapTimes[lap] - car.lapTimes[lap - 1];
            assertTrue(time > 0);
            best = Math.min(best, time);
        }
        assertEquals(best, car.bestLapTime());
    }

    @Test(timeout = 5000)
    public void wallPushesCarBackAndTurnsItAway() throws Exception
    {
        // side 1 is the left wall, along the road's direction + 90; side -1 the right wall.
        for(int side = -1; side <= 1; side += 2)
        {
            AppTHQjuiced2 world = shippedTrack(1);
            Car car = AppTHQjuiced2.playerCar;
            int start = car.currentAngle();
            // On the first straight, 50 px towards the wall and aimed 20 degrees into it.
            car.position.x += AppTHQjuiced2.cosScaled(start + 180 + side * 90, 50 << 8);
            car.position.y += AppTHQjuiced2.sinScaled(start + 180 + side * 90, 50 << 8);
            // Here * binds before <<, so 20 degrees become 5120 units.
            car.angle += side * 20 << 8;
            car.filterA = car.filterB = car.angle;
            car.speed = car.topSpeed;
            long before = 0;
            // The loop stops on the frame that set cooldown, so before is where that frame began.
            for(int frame = 0; frame < 30 && car.cooldown == 0; frame++)
            {
                before = AppTHQjuiced2.pack(car.position.x, car.position.y);
                car.step(62);
            }
            assertEquals(32, car.cooldown);
            assertTrue(side * car.yawVel < 0);
            // Pushed back from where it hit: no further than a frame's move and a few pushes.
            assertTrue(distance(before, car.position) < 24 << 8);
            for(int frame = 0; frame < 5; frame++)
                car.step(62);
            assertFalse(world.hitsWall(car.position.x, car.position.y, car.segment));
            assertTrue(side * (Math.floorMod(car.currentAngle() - start + 180, 360) - 180) < 20);
        }
    }

    @Test
    public void overlappingCarsArePushedApartAndExchangeSpeed() throws Exception
    {
        // b overlaps a from its left, turned one degree: first 6 px ahead and 2 px across, touching
        // a's nose, then 1 px behind and 8 px across, along its side.
        int[][] offsets = {{6, 2}, {-1, 8}};
        int[] kick = new int[2];
        for(int hit = 0; hit < 2; hit++)
        {
            AppTHQjuiced2 world = shippedTrack(1);
            Car a = world.cars[0];
            Car b = world.cars[1];
            int ahead = a.currentAngle() + 180;
            b.position.set(a.position.x + AppTHQjuiced2.cosScaled(ahead, offsets[hit][0] << 8) + AppTHQjuiced2.cosScaled(ahead + 90, offsets[hit][1] << 8), a.position.y + AppTHQjuiced2.sinScaled(ahead, offsets[hit][0] << 8) + AppTHQjuiced2.sinScaled(ahead + 90, offsets[hit][1] << 8));
            // 256 is one degree.
            b.angle = a.angle + 256;
            b.filterA = b.filterB = b.angle;
            a.step(0);
            b.step(0);
            a.speed = 100000;
            b.speed = 0;
            double apart = distance(AppTHQjuiced2.pack(a.position.x, a.position.y), b.position);
            a.collideWith(b);
            assertTrue(distance(AppTHQjuiced2.pack(a.position.x, a.position.y), b.position) > apart + (8 << 8));
            // They turn away from each other, and both keep 240/256 of the exchanged speeds.
            assertTrue(a.yawVel < 0 && b.yawVel > 0);
            assertTrue(a.speed < 1000);
            // b gets 240/256 of a's 100000, which is 93750, and a keeps 240/256 of b's 0.
            assertTrue(b.speed > 93000);
            kick[hit] = -a.yawVel;
        }
        // A hit on the side turns the car far more than one on the nose.
        assertTrue(kick[1] > kick[0] * 4);
    }

    @Test
    public void opponentsPullHarderAtAHigherLevelAfterTheirFirstFrame() throws Exception
    {
        int[] pull = new int[3];
        // Only levels 0 and 2 are run, and pull is indexed by level.
        for(int level = 0; level <= 2; level += 2)
        {
            Car car = shippedTrack(level).cars[1];
            car.step(62);
            car.speed = 0;
            car.applyEngineForce();
            pull[level] = car.speed;
        }
        assertTrue(pull[2] > pull[0]);
    }

    @Test
    public void packingAndAnglesKeepTheirConventions()
    {
        // This is (5 - 7, 3 - 10), and the negative low half survives packing.
        long p = AppTHQjuiced2.subtractPacked(AppTHQjuiced2.pack(5, 3), AppTHQjuiced2.pack(7, 10));
        assertEquals(-2, AppTHQjuiced2.unpackX(p));
        assertEquals(-7, AppTHQjuiced2.unpackY(p));
        // angleOf undoes (cosine, sine) all round the circle.
        for(int a = 0; a < 360; a += 30)
            assertEquals(a, AppTHQjuiced2.angleOf(AppTHQjuiced2.pack(AppTHQjuiced2.cosine(a), AppTHQjuiced2.sine(a))));
        assertEquals(4096, AppTHQjuiced2.sqrt(4096));
        // 61584 is round(sin 70° × 65536).
        assertEquals(61584, AppTHQjuiced2.slipCurve(70));
    }

    private static double distance(long from, Vector2 to)
    {
        // Doubles keep the squared distances from overflowing.
        return Math.hypot(to.x - AppTHQjuiced2.unpackX(from), to.y - AppTHQjuiced2.unpackY(from));
    }
}
