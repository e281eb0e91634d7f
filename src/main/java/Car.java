/**
 * Simulates one racing car in fixed-point integers. initialize places it on the starting grid and
 * sets its stats. update derives throttle, brake, boost and steering from the track's racing line.
 * step advances the physics, tracks segments, resolves wall contact and records laps. The heading
 * lives in three coupled accumulators (filterA, filterB, angle) scaled by 256, and integrate turns
 * speed and filterB into a velocity added to position. Five probes, four corners plus the centre,
 * each track their own segment index, and the centre probe drives segment and totalSegments.
 * collideWith exchanges speed, yaw and position between two overlapping cars, reading and writing
 * both cars' fields.
 */
public final class Car
{

    public Car(AppTHQjuiced2 v)
    {
        // Both arrays hold one slot per probe: indices 0 to 3 are the corners and 4 is the centre.
        waypointIdx = new int[5];
        probePos = new long[5];
        position = new Vector2();
        velocity = new Vector2();
        world = v;
    }

    /**
     * l is the car descriptor, i the length of the lap table, j the grid slot and k a stat
     * multiplier for cars other than the player. It must run before update or step, since it
     * allocates lapTimes.
     */
    public final void initialize(long l, int i, int j, int k)
    {
        raceTime = 0;
        finished = false;
        finishTime = Integer.MAX_VALUE;
        gridPosition = j;
        // The low two bits of l select one of four models, 0 to 3.
        model = (int)l & 3;
        smoothedSurface = 0;
        steering = 0;
        radiusA = AppTHQjuiced2.cornerDistance(model);
        radiusB = AppTHQjuiced2.cornerAngle(model);
        cooldown = 0;
        targetSteer = 0;
        yawVel = 0;
        speed = 0;
        // All three heading accumulators start equal, so integrate begins with zero slip between
        // filterA and filterB.
        angle = toAngleFixed(world.startAngle(0));
        filterA = toAngleFixed(world.startAngle(0));
        filterB = toAngleFixed(world.startAngle(0));
        if(this == AppTHQjuiced2.playerCar)
        {
            acceleration = world.accelerationStat(l);
            // A stat of 128 gives 0x2d000 + (0x14000 * 128 >> 8) = 0x37000.
            topSpeed = lerp(0x2d000, 0x41000, world.topSpeedStat(l));
            lateralGrip = world.lateralGripStat(l);
            dragCoef = world.dragStat(l);
        } else
        {
            // Other cars' stats are scaled by (256 + 15k) / 256; k = 4 gives 316/256, about 23%
            // higher.
            acceleration = world.accelerationStat(l) * (256 + k * 15) >> 8;
            topSpeed = lerp(0x2d000, 0x41000, world.topSpeedStat(l) * (256 + k * 15) >> 8);
            lateralGrip = world.lateralGripStat(l) * (256 + k * 15) >> 8;
            dragCoef = world.dragStat(l) * (256 + k * 15) >> 8;
        }
        long l1 = 0L;
        // Odd slots are shifted sideways by 11000 units. Every slot above 1 gets one further 20000
        // offset along the heading, not scaled by the slot number.
        if((j & 1) != 0)
            l1 = AppTHQjuiced2.subtractPacked(0L, AppTHQjuiced2.pack(AppTHQjuiced2.cosScaled(currentAngle() + 90, 11000L), AppTHQjuiced2.cosScaled(currentAngle() + 90 + 90, 11000L)));
        if(j > 1)
            l1 = AppTHQjuiced2.addPacked(l1, AppTHQjuiced2.pack(AppTHQjuiced2.cosScaled(currentAngle(), 20000L), AppTHQjuiced2.sinScaled(currentAngle(), 20000)));
        // The car starts at the midpoint between the two edges of segment 0.
        position.x = world.leftEdge[0][0] + world.rightEdge[0][0] >> 1;
        position.y = world.leftEdge[0][1] + world.rightEdge[0][1] >> 1;
        position.x += AppTHQjuiced2.unpackX(l1);
        position.y += AppTHQjuiced2.unpackY(l1);
        // Setting prevHeading equal to heading means the first jump check in step compares against
        // the start heading.
        prevHeading = heading = world.leftEdge[0][2] + world.rightEdge[0][2] >> 1;
        segment = 0;
        for(int i1 = 0; i1 < waypointIdx.length; i1++)
            waypointIdx[i1] = 0;

        // The race finishes when lap reaches i, which is after i − 1 completed laps.
        lapTimes = new int[i];
        lap = 1;
        totalSegments = 0;
        framesOnSegment = 0;
        wallDamage = 0;
        // The boost budget is 16 times car stat 7. step() spends one unit per frame while
        // boostFrames is positive.
        boostBudget = initialBoostBudget = AppTHQjuiced2.carStat(l, 7) << 4;
        boostFrames = 0;
        braking = false;
        active = true;
        disabled = false;
        // Syncs each probe's segment index with the starting position.
        updateProbes();
    }

    /**
     * i offsets the phase of a sideways weave, so cars given different i do not weave in step.
     */
    public final void update(int i)
    {
        // Weave amplitude: difficulty 4 gives 10, and each level above it removes 3, so difficulty
        // 6 gives 4.
        int j = 10 + -(world.difficulty - 4) * 3;
        int k = AppTHQjuiced2.cosScaled((i << 7) + (raceTime >> 5), j);
        // cooldown is set to 32 by a wall hit in step; while it is positive the weave is
        // suppressed.
        if(finished || cooldown > 0)
        {
            k = 0;
            cooldown--;
        } else
        if(totalSegments < AppTHQjuiced2.playerCar.totalSegments - 4)
            k >>= 1;
        // Curvature is sampled at the centre probe, with coordinates shifted down by 12 and the
        // result by 16.
        int curve = AppTHQjuiced2.abs(world.curvature(AppTHQjuiced2.unpackX(probePos[4]) >> 12, AppTHQjuiced2.unpackY(probePos[4]) >> 12, segment, k) >> 16);
        // A finished or disabled car coasts toward half of topSpeed, losing 600 per frame above it
        // and accelerating below it.
        if(finished || disabled)
        {
            active = true;
            if(speed > topSpeed >> 1)
                speed -= 600;
            else
                applyEngineForce();
        } else
        if(curve > 25)
        {
            // On a sharp curve the car brakes only above 230/256 (about 90%) of topSpeed.
            if(speed > (topSpeed * 230) >> 8 && !braking)
                applyBrake();
            else
                applyEngineForce();
        } else
        {
            // On gentle curvature any brake is released before accelerating.
            if(braking)
                releaseBrake();
            applyEngineForce();
        }
        // racingLine plus the weave picks a point across the track, where 0 is the left edge and
        // 128 the right. For example, l = 64 gives the midpoint. The final >> 8 matches the
        // position >> 8 scale used below.
        int l = world.racingLine[segment] + k;
        int i1 = world.leftEdge[segment][0] + ((world.rightEdge[segment][0] - world.leftEdge[segment][0]) * l >> 7) >> 8;
        int j1 = world.leftEdge[segment][1] + ((world.rightEdge[segment][1] - world.leftEdge[segment][1]) * l >> 7) >> 8;
        // A second target three segments ahead, wrapped past the last segment.
        int k1 = (segment + 3) % world.segmentCount;
        l = world.racingLine[k1] + k;
        int l1 = world.leftEdge[k1][0] + ((world.rightEdge[k1][0] - world.leftEdge[k1][0]) * l >> 7) >> 8;
        int i2 = world.leftEdge[k1][1] + ((world.rightEdge[k1][1] - world.leftEdge[k1][1]) * l >> 7) >> 8;
        int j2 = position.x >> 8;
        int k2 = position.y >> 8;
        // A point 300 units behind the car, because of the +180.
        int l2 = j2 + AppTHQjuiced2.cosScaled(currentAngle() + 180, 300L);
        int i3 = k2 + AppTHQjuiced2.cosScaled(currentAngle() + 180 + 90, 300L);
        // flag tells which side of the line through the two targets the car is on, and j3 is full
        // lock toward that line. If the point behind lies on the other side, the car is already
        // crossing the line and the sign flips.
        boolean flag = ccw(i1, j1, l1, i2, j2, k2);
        int j3 = flag ? -255 : 255;
        j3 = flag != ccw(i1, j1, l1, i2, l2, i3) ? -j3 : j3;
        if(finished || disabled)
        {
            steering += (j3 - steering) * 70 >> 8;
        } else
        {
            // Boost is tried only where the racingLine entry is a multiple of lapCount + 1. It
            // then fires near the end of the race, or at random: 1 in 16 while boosting or in the
            // first two segments, otherwise 1 in 64.
            if(world.racingLine[segment] % (world.lapCount + 1) == 0 && (totalSegments > world.lapCount * world.segmentCount - 10 || (StopWatch.random() & (boostFrames > 0 || totalSegments < 2 ? 15 : 63)) == 0))
                startBoost();
            // In the first segment, j3 >> 9 turns ±255 into 0 or −1, so the car barely steers off
            // the grid.
            if(totalSegments < 1)
                steering = j3 >> 9;
            else
            if(totalSegments < 5)
                steering += (j3 - steering) * 20 >> 8;
            else
            if(totalSegments - 10 > AppTHQjuiced2.playerCar.totalSegments)
            {
                // More than 10 segments ahead of the player, a sign change resets steering to ±1
                // before easing at 70/256, which damps corrections.
                if(AppTHQjuiced2.sign(steering) != AppTHQjuiced2.sign(j3))
                    steering = AppTHQjuiced2.sign(j3);
                else
                    steering += (j3 - steering) * 70 >> 8;
            } else
            {
                // The normal case applies full lock immediately.
                steering = j3;
            }
        }
        updateSteering(steering);
    }

    public final void applyEngineForce()
    {
        int i = topSpeed;
        // The base gain runs from 4000 to 7000 with acceleration. A boost doubles the speed cap
        // and adds half to the gain.
        int j = lerp(4000, 7000, acceleration);
        if(boostFrames > 0)
        {
            i <<= 1;
            j += j >> 1;
        }
        // The gain shrinks as |speed| nears i and turns negative above it. With acceleration 256, i =
        // 0x2d000 and speed 0 the gain is 7000 * 45 / 45 = 7000.
        speed += (j * ((i - AppTHQjuiced2.abs(speed)) >> 12)) / (i >> 12) * acceleration >> 8;
    }

    public final void releaseBrake()
    {
        braking = false;
    }

    public final void applyBrake()
    {
        // Small yaw below 1000 is cancelled when braking starts.
        if(AppTHQjuiced2.abs(yawVel) < 1000)
            yawVel = 0;
        active = true;
        // Forward braking uses the drag stat. When stopped or reversing, the car accelerates
        // backward at half the engine gain, limited to −61440.
        if(speed > 0)
            speed -= lerp(5000, 7500, dragCoef);
        else
            speed -= lerp(4000, 7000, acceleration) >> 1;
        if(speed < -61440)
            speed = -61440;
        braking = true;
    }

    public final void updateSteering(int i)
    {
        // A brake is dropped when the yaw turns against the steering input.
        if(braking && yawVel != 0 && AppTHQjuiced2.sign(yawVel) != AppTHQjuiced2.sign(i))
            releaseBrake();
        // Authority falls with speed: 6048 at rest, about 4000 once |speed| reaches topSpeed. With
        // input 255 at rest, targetSteer is about 3390.
        int j = 2048 - (AppTHQjuiced2.abs(speed) / (topSpeed >> 12) >> 1);
        j += 4000;
        if(i != 0)
            j = (j * i) >> 8;
        // 2304 / 4096 scales the authority by 9/16.
        targetSteer = (2304 * j) >> 12;
        // The steering sense flips when the car moves backward.
        if(0 > speed)
            targetSteer = -targetSteer;
    }

    public final void clearSteer()
    {
        targetSteer = 0;
    }

    public final void startBoost()
    {
        // A boost needs remaining budget. It lasts 8 integrate calls, and step charges the budget
        // once per frame.
        if(boostBudget > 0)
        {
            releaseBrake();
            boostFrames = 8;
        }
    }

    // Places the four corner probes and the centre probe, then lets each catch up with its track segment.
    private void updateProbes()
    {
        // The corners sit at distance radiusA, at ±radiusB degrees around the rear direction.
        // Probes 2 and 3 mirror probes 1 and 0 through the centre, so the four probes trace the
        // car's outline in order.
        int i = currentAngle();
        int j = AppTHQjuiced2.cosScaled(i + 180 - radiusB, radiusA);
        int k = AppTHQjuiced2.cosScaled((i + 180 - radiusB) + 90, radiusA);
        int l = AppTHQjuiced2.cosScaled((i + 180 + radiusB), radiusA);
        int i1 = AppTHQjuiced2.cosScaled((i + 180 + radiusB) + 90, radiusA);
        probePos[0] = AppTHQjuiced2.pack(position.x + j, position.y + k);
        probePos[1] = AppTHQjuiced2.pack(position.x + l, position.y + i1);
        probePos[2] = AppTHQjuiced2.pack(position.x + -l, position.y + -i1);
        probePos[3] = AppTHQjuiced2.pack(position.x + -j, position.y + -k);
        probePos[4] = AppTHQjuiced2.pack(position.x, position.y);
        // stepProbe runs at most seven times per probe per frame, which bounds the work when a
        // probe has moved across many segments.
        int j1 = 0;
        while(stepProbe(0) > 0 && j1++ < 6) ;
        int k1 = 0;
        while(stepProbe(1) > 0 && k1++ < 6) ;
        int l1 = 0;
        while(stepProbe(2) > 0 && l1++ < 6) ;
        int i2 = 0;
        while(stepProbe(3) > 0 && i2++ < 6) ;
        int j2 = 0;
        while(stepProbe(4) > 0 && j2++ < 6) ;
    }

    /**
     * i scales the distance moved per frame, because integrate moves the car by speed * i >> 12.
     */
    public final void step(int i)
    {
        // raceTime counts milliseconds, 62 per racing frame. Lap and finish times are read from it.
        if(!finished && !disabled)
            raceTime += 62;
        integrate(i);
        if(boostFrames > 0)
            boostBudget--;
        // Probes must be re-placed after moving, and before the segment and wall checks, which
        // read them.
        updateProbes();
        framesOnSegment++;
        if(segment != waypointIdx[4])
        {
            framesOnSegment = 0;
            segment = waypointIdx[4];
        }
        if(world.surfaces != null)
            smoothedSurface += (((world.surfaces[segment] << 8) - smoothedSurface) * 65) >> 8;
        // The check stops at the first corner probe that hits a wall, and that probe's index is
        // left in probeIndex for the push loop.
        if(advanceProbe(0) || advanceProbe(1) || advanceProbe(2) || advanceProbe(3))
        {
            cooldown = 32;
            int j1 = AppTHQjuiced2.cosScaled(AppTHQjuiced2.wallAngle, 4096L);
            int k1 = AppTHQjuiced2.cosScaled(AppTHQjuiced2.wallAngle + 90, 4096L);
            // l1 is the dot product of the wall direction and the car's heading, scaled by 4096.
            int l1 = ((j1 * AppTHQjuiced2.cosScaled(currentAngle(), 4096L) + k1 * AppTHQjuiced2.cosScaled(currentAngle() + 90, 4096L)) >> 12);
            // The last movement is undone before the car is pushed.
            position.sub(velocity);
            // push the car off the wall until no probe touches it
            do
            {
                // Each pass moves the car and the touching probe 1000 units along wallAngle,
                // repeating until that probe no longer hits.
                int i2 = AppTHQjuiced2.cosScaled(AppTHQjuiced2.wallAngle, 1000L);
                int j2 = AppTHQjuiced2.sinScaled(AppTHQjuiced2.wallAngle, 1000);
                position.x += i2;
                position.y += j2;
                probePos[probeIndex] = AppTHQjuiced2.addPacked(probePos[probeIndex], AppTHQjuiced2.pack(i2, j2));
            } while(advanceProbe(probeIndex));
            if(l1 > 0)
            {
                // k2 = l1(4096 − l1) / 4096 peaks at 1024 when l1 = 2048. There, yaw changes by
                // 1024 * 16 + 500 and speed keeps 2772/4096, about 68%.
                int k2 = (l1 * (4096 - l1)) >> 12;
                yawVel -= ((AppTHQjuiced2.wallSide ? AppTHQjuiced2.abs(k2) : -AppTHQjuiced2.abs(k2)) << 4) + 500;
                speed = (speed * AppTHQjuiced2.max(0, 4096 - AppTHQjuiced2.abs(k2) - 300)) >> 12;
            } else
            {
                // When the heading points against the wall direction, the yaw kick is halved with
                // no fixed 500, and the speed loss uses half of k2.
                int l2 = (l1 * (4096 - l1)) >> 12;
                yawVel -= (AppTHQjuiced2.wallSide ? -AppTHQjuiced2.abs(l2) : AppTHQjuiced2.abs(l2)) >> 1;
                speed = (speed * AppTHQjuiced2.max(0, 4096 - AppTHQjuiced2.abs(AppTHQjuiced2.abs(l2) >> 1) - 300)) >> 12;
            }
            if(!finished && !disabled){
                // Damage grows with the speed as a fraction of topSpeed, times the squared
                // alignment with the wall.
                wallDamage += AppTHQjuiced2.abs(speed) / (topSpeed >> 8) * AppTHQjuiced2.abs(l1 * l1 >> 12) >> 7;
            }
            if(yawVel > 10000)
                yawVel = 10000;
            else
            if(yawVel < -10000)
                yawVel = -10000;
            // A second integrate moves the car with its post-impact speed and yaw in the same
            // frame.
            integrate(i);
        }
        int i3;
        // One lap per segmentCount counted segments. lapTimes[n] holds raceTime when lap n ends,
        // and lapTimes[0] stays 0.
        if((i3 = (totalSegments / world.segmentCount + 1)) > lap)
        {
            // The guard keeps laps past the table size from writing out of bounds.
            if(lap < lapTimes.length)
                lapTimes[lap] = raceTime;
            lap = i3;
            if(!disabled && !finished)
                world.onLapCompleted(this);
        }
        // Finishing is latched once, recording raceTime as finishTime.
        if(!disabled && !finished && lap == lapTimes.length)
        {
            finishTime = raceTime;
            finished = true;
            if(this == AppTHQjuiced2.playerCar)
                RaceEvents.playerFinished();
        }
        int k3;
        // Heading jumps of 3000 or more are ignored for one frame. prevHeading still updates, so a
        // lasting change is accepted on the next frame.
        if(AppTHQjuiced2.abs((k3 = world.headingAt(this, segment)) - prevHeading) < 3000)
            heading = k3;
        prevHeading = k3;
    }

    private void integrate(int i)
    {
        // The brake latch drops once speed falls below 190/256 to 140/256 of topSpeed, depending
        // on drag.
        if(speed < (topSpeed * lerp(190, 140, dragCoef)) >> 8)
            braking = false;
        if(boostBudget <= 0 || finished)
            boostFrames = 0;
        if(boostFrames > 0)
            boostFrames--;
        int j;
        // Slip is the gap between filterA and filterB, capped at 17920. After >> 8 it indexes
        // slipCurve, and the squared result drags speed down.
        if((j = AppTHQjuiced2.abs(filterA - filterB)) > 17920)
            j = 17920;
        int k = AppTHQjuiced2.slipCurve(j >> 8) >> 8;
        k = (k * k) >> 8;
        // Yaw rate approaches targetSteer with a gain of 100/256 to 138/256, set by lateral grip.
        yawVel += (targetSteer - yawVel) * lerp(100, 138, lateralGrip) >> 8;
        // filterA turns with the yaw, and filterB chases it as the direction of travel. filterA is
        // then pulled partly back, and braking changes both rates. angle eases toward a blend of
        // the two for display and probes.
        filterA += yawVel;
        filterB += (filterA - filterB) * (braking ? lerp(20, 25, lateralGrip) : lerp(22, 30, lateralGrip)) >> 8;
        filterA += (filterB - filterA) * (braking ? lerp(35, 22, lateralGrip) : lerp(50, 43, lateralGrip)) >> 8;
        angle += (((filterA + (((filterB - filterA) * 30) >> 8)) - angle) * 150) >> 8;
        speed -= (k * lerp(5000, 7500, dragCoef)) >> 9;
        if(braking)
            speed -= 800;
        int l = (speed * i) >> 12;
        // Velocity follows filterB, not angle, so the gap between them shows as the car sliding.
        velocity.set(AppTHQjuiced2.rotateX(-filterB >> 8, l), AppTHQjuiced2.rotateY(-filterB >> 8, l));
        position.add(velocity);
    }

    public final void collideWith(Car v)
    {
        int i = position.x - v.position.x;
        int j = position.y - v.position.y;

        // The cars are skipped when the distance between their centres exceeds twice radiusA,
        // which compares squared values.
        if(AppTHQjuiced2.fixedMul(i, i) + AppTHQjuiced2.fixedMul(j, j) > AppTHQjuiced2.fixedMul(radiusA, radiusA) << 2)
            return;
        // Corners are scaled down by 32 before the cross-product tests. contactX and contactY come
        // back in this scale, hence the << 5 below.
        int l = AppTHQjuiced2.unpackX(probePos[0]) >> 5;
        int i1 = AppTHQjuiced2.unpackY(probePos[0]) >> 5;
        int j1 = AppTHQjuiced2.unpackX(probePos[1]) >> 5;
        int k1 = AppTHQjuiced2.unpackY(probePos[1]) >> 5;
        int l1 = AppTHQjuiced2.unpackX(probePos[2]) >> 5;
        int i2 = AppTHQjuiced2.unpackY(probePos[2]) >> 5;
        int j2 = AppTHQjuiced2.unpackX(probePos[3]) >> 5;
        int k2 = AppTHQjuiced2.unpackY(probePos[3]) >> 5;
        int l2 = currentAngle();
        if(!quadsOverlap(l, i1, j1, k1, l1, i2, j2, k2, AppTHQjuiced2.unpackX(v.probePos[0]) >> 5, AppTHQjuiced2.unpackY(v.probePos[0]) >> 5, AppTHQjuiced2.unpackX(v.probePos[1]) >> 5, AppTHQjuiced2.unpackY(v.probePos[1]) >> 5, AppTHQjuiced2.unpackX(v.probePos[2]) >> 5, AppTHQjuiced2.unpackY(v.probePos[2]) >> 5, AppTHQjuiced2.unpackX(v.probePos[3]) >> 5, AppTHQjuiced2.unpackY(v.probePos[3]) >> 5))
            return;
        // i3 is the absolute cosine between the two travel directions, scaled by 4096.
        int i3 = dot(AppTHQjuiced2.cosine(filterB >> 8) >> 4, AppTHQjuiced2.cosine((filterB >> 8) + 90) >> 4, AppTHQjuiced2.cosine(v.filterB >> 8) >> 4, AppTHQjuiced2.cosine((v.filterB >> 8) + 90) >> 4);
        i3 = AppTHQjuiced2.abs(i3);
        // j3 keeps this car's speed before the exchange. With i3 = 4096 the speeds swap fully, and
        // at right angles nothing is exchanged.
        int j3 = speed;
        speed += ((v.speed - speed) * i3) >> 12;
        v.speed += ((j3 - v.speed) * i3) >> 12;
        // Both cars then lose 16/256, or 6.25%, of their speed.
        speed = (speed * 240) >> 8;
        v.speed = (v.speed * 240) >> 8;
        // k3 records which side of this car's heading line the other car is on, and picks the
        // direction of the opposite yaw kicks.
        int k3 = !ccw(position.x >> 3, position.y >> 3, ((position.x + (AppTHQjuiced2.cosine(l2) >> 6)) >> 3), ((position.y + (AppTHQjuiced2.sine(l2) >> 6)) >> 3), v.position.x >> 3, v.position.y >> 3) ? 1 : 0;
        // l3 is the angle from the midpoint of the two cars to the contact point.
        int l3 = AppTHQjuiced2.angleOf(AppTHQjuiced2.pack((contactX << 5) - ((position.x + v.position.x) >> 1), (contactY << 5) - ((position.y + v.position.y) >> 1)));
        int i4 = AppTHQjuiced2.cosine(l3 + (k3 != 0 ? 90 : -90)) >> 4;
        int j4 = AppTHQjuiced2.cosine((l3 + (k3 != 0 ? 90 : -90)) + 90) >> 4;
        int k4 = i4 * (AppTHQjuiced2.cosine(currentAngle()) >> 4) + j4 * (AppTHQjuiced2.sine(currentAngle()) >> 4) >> 12;
        int l4 = AppTHQjuiced2.abs(k4);
        yawVel -= k3 != 0 ? l4 : -l4;
        v.yawVel -= k3 != 0 ? -l4 : l4;
        // Each car is moved half the normalized separation vector, in opposite directions.
        long l5 = normalize(v.position.x - position.x, v.position.y - position.y);
        int i5 = AppTHQjuiced2.unpackX(l5) >> 1;
        int j5 = AppTHQjuiced2.unpackY(l5) >> 1;
        position.x -= i5;
        position.y -= j5;
        v.position.x += i5;
        v.position.y += j5;
    }

    // Tests each edge of the first quad against the second; the midpoint of the first crossing edge becomes the contact point.
    private boolean quadsOverlap(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, 
            int j2, int k2, int l2, int i3, int j3, int k3, int l3)
    {
        // The first quad's edges run 0→1, 1→2, 2→3, 3→0, and likewise for the second quad. Overlap
        // is detected only through crossing edges.
        if(segmentsCross(i, j, k, l, i2, j2, k2, l2) || segmentsCross(i, j, k, l, k2, l2, i3, j3) || segmentsCross(i, j, k, l, i3, j3, k3, l3) || segmentsCross(i, j, k, l, k3, l3, i2, j2))
        {
            contactX = i + k >> 1;
            contactY = j + l >> 1;
            return true;
        }
        if(segmentsCross(k, l, i1, j1, i2, j2, k2, l2) || segmentsCross(k, l, i1, j1, k2, l2, i3, j3) || segmentsCross(k, l, i1, j1, i3, j3, k3, l3) || segmentsCross(k, l, i1, j1, k3, l3, i2, j2))
        {
            contactX = k + i1 >> 1;
            contactY = l + j1 >> 1;
            return true;
        }
        if(segmentsCross(i1, j1, k1, l1, i2, j2, k2, l2) || segmentsCross(i1, j1, k1, l1, k2, l2, i3, j3) || segmentsCross(i1, j1, k1, l1, i3, j3, k3, l3) || segmentsCross(i1, j1, k1, l1, k3, l3, i2, j2))
        {
            contactX = i1 + k1 >> 1;
            contactY = j1 + l1 >> 1;
            return true;
        }
        if(segmentsCross(k1, l1, i, j, i2, j2, k2, l2) || segmentsCross(k1, l1, i, j, k2, l2, i3, j3) || segmentsCross(k1, l1, i, j, i3, j3, k3, l3) || segmentsCross(k1, l1, i, j, k3, l3, i2, j2))
        {
            contactX = k1 + i >> 1;
            contactY = l1 + j >> 1;
            return true;
        } else
        {
            return false;
        }
    }

    private boolean advanceProbe(int i)
    {
        boolean flag;
        // The wall test uses the probe's own segment index.
        if(flag = world.hitsWall(AppTHQjuiced2.unpackX(probePos[i]), AppTHQjuiced2.unpackY(probePos[i]), waypointIdx[i]))
            probeIndex = i;
        return flag;
    }


    private int stepProbe(int i)
    {
        int j = AppTHQjuiced2.unpackX(probePos[i]);
        int k = AppTHQjuiced2.unpackY(probePos[i]);
        int i1;
        // findSegment searches from the probe's last index. The centre probe adds the signed
        // change to totalSegments before wrapping, so reversing counts down. Crossing from
        // segmentCount − 1 to segmentCount adds 1 and then wraps to 0.
        if((i1 = world.findSegment(j, k, waypointIdx[i])) != waypointIdx[i])
        {
            if(i == 4)
                totalSegments += i1 - waypointIdx[i];
            if(i1 < 0)
                i1 += world.segmentCount;
            i1 = i1 % world.segmentCount;
            waypointIdx[i] = i1;
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Lap n takes lapTimes[n] − lapTimes[n − 1], where lapTimes[0] is 0. The result is
     * Integer.MAX_VALUE while lap is still 1.
     */
    public final int bestLapTime()
    {
        int i = Integer.MAX_VALUE;
        for(int j = 1; j < AppTHQjuiced2.clamp(lap, 0, lapTimes.length); j++)
        {
            int k;
            if((k = lapTimes[j] - lapTimes[j - 1]) < i)
                i = k;
        }

        return i;
    }

    /**
     * Converts the internal angle (degrees × 256) to degrees shifted by 270. toAngleFixed is its
     * inverse: 0 maps to 90 << 8 = 23040, and toDegrees(23040) gives 0.
     */
    private static int toDegrees(int i){
        i = (((i >> 8) + 270) % 360);
        if(i < 0){
            i = i + 360;
        }
        return i;
    }

    private static int toAngleFixed(int i){
        i = (i - 270) % 360;
        if(i < 0){
            i = i + 360;
        }
        return i << 8;
    }

    public final int currentAngle()
    {
        return toDegrees(angle);
    }

    /**
     * k runs from 0 to 256 between i and j. For example, lerp(4000, 7000, 128) = 5500.
     */
    private static int lerp(int i, int j, int k)
    {
        return i + ((j - i) * k >> 8);
    }

    private static int dot(int ax, int ay, int bx, int by)
    {
        // Products are taken in long before the >> 12 fixed-point scaling.
        return (int)(((long) ax * bx + (long) ay * by) >> 12);
    }

    private static long normalize(int x, int y)
    {
        int i;
        // A zero vector is returned unchanged instead of being divided.
        if((i = AppTHQjuiced2.sqrt(dot(x, y, x, y))) != 0)
        {
            x = AppTHQjuiced2.fixedDiv(x, i);
            y = AppTHQjuiced2.fixedDiv(y, i);
        }
        return AppTHQjuiced2.pack(x, y);
    }

    private static boolean segmentsCross(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        // True only when each segment's endpoints lie on opposite sides of the other segment.
        return ccw(i, j, k, l, i1, j1) != ccw(i, j, k, l, k1, l1) && ccw(i1, j1, k1, l1, i, j) != ccw(i1, j1, k1, l1, k, l);
    }

    private static boolean ccw(int i, int j, int k, int l, int i1, int j1)
    {
        // The sign of the cross product. A collinear point counts as true.
        return (k - i) * (j1 - j) - (i1 - i) * (l - j) <= 0;
    }

    public AppTHQjuiced2 world;
    public int      sampleCount;
    public int      model;
    public int      gridPosition;
    public int      acceleration;
    public int      topSpeed;
    public int      dragCoef;
    public int      lateralGrip;
    public int      raceTime;
    public int      steerBias;
    public int      jitter;
    public int[]    lapTimes;
    public boolean  finished;
    public int      finishTime;
    public int[]    waypointIdx;
    public long[]   probePos;
    public int      segment;
    public int      lap;
    public int      totalSegments;
    public int      framesOnSegment;
    public int      radiusA;
    public int      radiusB;
    public int      probeIndex;
    public int      wallDamage;
    public int      contactX;
    public int      contactY;
    public int      cooldown;
    public Vector2  position;
    public int      heading;
    public int      prevHeading;
    public Vector2  velocity;
    public int      speed;
    /**
     * angle, filterA and filterB are degrees × 256 in the internal frame that toDegrees converts.
     */
    public int      angle;
    public int      filterA;
    public int      filterB;
    public int      targetSteer;
    public int      yawVel;
    public int      smoothedSurface;
    public int      steering;
    public boolean  braking;
    public int      boostBudget;
    public int      initialBoostBudget;
    public int      boostFrames;
    public boolean  active;
    public boolean  disabled;
}
