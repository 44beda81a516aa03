/*
 * Simulates and draws one car on a tile map in 16.16 fixed point. Each frame, updatePhysics reads
 * the input bits, clamps the car to the map and updates steering. It then sums per-wheel drive,
 * braking and sideways-grip forces plus drag into forceVector and torque, and calls updateSkids,
 * applyCollisionForces and integrateMotion in that order; integrateMotion applies and then zeroes
 * those accumulators. Wall contacts from checkCollisions become impulses on momentum, and a
 * head-on hit starts a ten-step recovery that can end in respawn, which snaps the car to the
 * nearest road tile. paint draws the shadow, the skid marks and the car at screenX/screenY, which
 * setPosition keeps in step with position.
 */
import javax.microedition.lcdui.Graphics;

public final class Car
{
    protected Sprite   carSprite;
    protected Sprite shadowSprite;
    protected Sprite skidSprite;

    /**
     * Top-left pixel of the car sprite in map pixels, before scrolling. setPosition computes it by
     * centring the frame on position.
     */
    int     screenX;
    int     screenY;
    protected TileMap map;
    /**
     * Heading in fixed-point radians. setAngle wraps it into 0..411775, the constant its own
     * comment calls 2*pi.
     */
    public int       angle;
    int     spriteFrame;
    int     jumpHeight;
    /**
     * World-space centre. setPosition keeps the caller's array rather than a copy, so the in-place
     * writes in updatePhysics, checkCollisions and respawn move the car directly.
     */
    int[]   position;
    /**
     * Linear momentum, i.e. mass times velocity. nextVelocity and updatePhysics multiply it by
     * inverseMass to get velocity.
     */
    int[]   momentum;
    /**
     * Force summed over one frame. integrateMotion applies it and then replaces it with a zero
     * vector.
     */
    int[]   forceVector;
    /**
     * Forward unit vector: the rotation matrix applied to (0, 1), so local +y is the front.
     * updatePhysics sets it before its early return, and respawn reads it.
     */
    int[]   driveDirection;
    int     angularMomentum;
    int     torque;
    /**
     * The reciprocal of the moment of inertia, so torque-driven spin costs a multiply rather than
     * a divide.
     */
    int     inverseInertia;
    int     mass;
    /**
     * Set by setEngineBoost to 1/x. The constructor's 16384 (0.25) gives 262144 (4.0), which
     * scales the drive limit in selectGear and updatePhysics.
     */
    int     gripFactor;
    /**
     * Set to 268697 by reset. It is multiplied into both the gear threshold and the drive force
     * limit.
     */
    int     maxSpeed;
    /**
     * Width (x) and length (y) in world units, cloned from sizeRef so sizeRef itself is never
     * changed.
     */
    int[]   size;
    /**
     * reset points this at gearSpeedsA. Both gear arrays hold five entries, so the fallback
     * gearIndex of 4 is always in range.
     */
    public int[]   gearTable;

    /**
     * Frames left in the post-respawn freeze. respawn sets it to 10, updatePhysics counts it down
     * and returns early, and paint blinks the car meanwhile.
     */
    int     recoverTimer             = 0;
    /**
     * When set, the next updatePhysics calls respawn once and clears the flag.
     */
    boolean needsReset               = false;

    /**
     * Indexed [tyreSetting][surface], so tyreSetting must stay 0..2 and surface 0..3. 65536 is full
     * grip in 16.16 fixed point.
     */
    protected int[][]   tyreGripTable           = { { 65536, 45875, 45875, 45875 },
                                        { 55705, 65536, 55705, 55705 },
                                        { 45875, 55705, 65536, 65536 } };

    /**
     * Indexed [engineSetting][surface], with the same ranges as tyreGripTable.
     */
    public int[][]   engineGripTable        = { { 65536, 55705, 45875, 45875 },
                                          { 55705, 55705, 55705, 55705 },
                                          { 65536, 55705, 45875, 45875 } };

    /**
     * maxSteer is the symmetric clamp on steerAngle, starting at 1310720 (20.0). The steering code
     * converts steerAngle to radians with 1144, the same factor it uses for degrees.
     */
    public int[]     steerLimits       = { 1310720, 2621440 };
    public int       maxSteer          = steerLimits[0];          
    protected int    steerAngle;

    /**
     * steerSpeed is how fast steerAngle moves per unit of deltaT * 4, both while steering and
     * while returning to centre.
     */
    public int[]     turnRates         = { 4587520, 9175040 };
    public int       steerSpeed        = turnRates[0];

    /**
     * dampFactor scales only the braking friction. At 65536 (1.0) braking uses the full friction.
     */
    public int[]     dampTable         = { 13107, 65536 };
    public int       dampFactor        = dampTable[1];

    /**
     * Per-gear multipliers that selectGear tests in order and that the drive force is scaled by.
     * Values fall with the gear index.
     */
    public int[]     gearSpeedsA = { 248315, 134807, 93126, 65536,
                                 47906 };
    public int[]     gearSpeedsB = { 186253, 97976, 65536,
                                 47906, 47906 };

    public int[]   sizeRef           = { 58163, 150732 };
    /**
     * Indexed by tile kind minus 1, so surface tiles must have kind 1..3. The values are read as
     * degrees (655360 = 10.0) and applyCollisionForces converts them to radians.
     */
    public int[]   rampAngles             = { 655360,
                                  1310720, 1966080 };

    /**
     * Row indices into tyreGripTable and engineGripTable. reset sets both to 0.
     */
    protected int    tyreSetting;
    protected int    engineSetting;

    /**
     * Contact stack reused every frame. applyCollisionForces clears it before checkCollisions
     * fills it.
     */
    FrameBuffer collider = new FrameBuffer();

    /**
     * Set by checkCollisions from the tile under the centre; 0 means no ramp. It stays in degrees
     * until applyCollisionForces converts it.
     */
    int     rampAngle;
    /**
     * When true, updatePhysics gives no drive force and every wheel takes the braking branch, as
     * input bit 4 does.
     */
    public boolean finished = false;

    /**
     * Recovery state: recoveryStep is -1 when idle and otherwise counts 0..9. Each updatePhysics
     * moves recoveryX/recoveryY by recoveryDx/recoveryDy.
     */
    int     recoveryX;
    int     recoveryY;
    int     recoveryStep;
    int     recoveryDx;
    int     recoveryDy;

    /**
     * Written by setMass. It turns momentum into velocity and enters the collision impulse
     * denominator.
     */
    int     inverseMass;

    /**
     * Signed forward speed from the last updatePhysics. updateSkids, applyCollisionForces and
     * integrateMotion run before it is refreshed, so they see the previous frame's value.
     */
    public int     speed;
    int     gearIndex;

    // Skid marks. Table lengths must be the same.
    int[]   markX                    = new int[50];
    int[]   markY                    = new int[50];
    int[]   markVx                   = new int[50];
    int[]   markVy                   = new int[50];
    int[]   markLife                 = new int[50];
    int[]   markFrame                = new int[50];
    boolean[] markCrashed            = new boolean[50];
    /**
     * Marks 0..markCount-1 are live. Removal moves the last live mark into the freed slot, so
     * marks do not stay in order.
     */
    int     markCount                = 0;

    /**
     * Recomputed on every updatePhysics, either from sideways wheel speed or from drive force
     * against drag. updateSkids reads it to decide whether to lay marks.
     */
    boolean slipping ;
    int     updateCount = 0;
    /**
     * Frame row for ordinary skid marks, taken from map.levelIndex in reset. Marks from stairs use
     * row 4 instead.
     */
    int     markColor = 2;

    public Car(TileMap map)
    {
        markCount = 0;
        // map must be assigned before reset, which reads map.levelIndex.
        this.map = map;

        // setMass must run before setMomentOfInertia below, which reads mass.
        setMass(607846);

        // Example inertia: halfWidth = 29081 and halfHeight = 75366 feed the sum of squares below,
        // and the result times mass and 1/3 becomes the moment of inertia.
        size = FixedMath.cloneVector(sizeRef);
        int halfWidth = size[0] >> 1;
        int halfHeight = size[1] >> 1;
        // The sum of squared half-extents; times mass and 1/3 it gives the box's moment of
        // inertia. inverseInertia stores its inverse.
        int radiusSquared = FixedMath.square(halfWidth) + FixedMath.square(halfHeight);
        //21845 = 1/3
        setMomentOfInertia(FixedMath.mulThree(FixedMath.pack(0, 21845), mass, radiusSquared));

        setEngineBoost(16384);
        // reset does not set position, so setPosition must be called before the first
        // updatePhysics, which reads position.
        reset();
        carSprite = new Sprite(0,20,20);
        shadowSprite = new Sprite(18,20,20);
        skidSprite = new Sprite(1,8,9);
    }

    /**
     * Restores driving state and clears skid marks. Position, angle and sprites are left alone, so
     * a caller that needs a new location must also call setPosition or respawn.
     */
    public final void reset()
    {
        jumpHeight = 0;
        verticalMomentum = 0;
        recoveryStep = -1;
        recoverTimer = 0;

        maxSpeed = 268697;

        steerAngle    = 0;
        tyreSetting = 0;
        angularMomentum    = 0;
        engineSetting    = 0;

        momentum    = FixedMath.makeVector(0, 0);
        // pack(0, 0) is zero, so this is the same zero vector integrateMotion leaves behind.
        forceVector = FixedMath.makeVector(0, FixedMath.pack(0, 0));

        gearTable = gearSpeedsA;

        markCount = 0;
        markColor = map.levelIndex;
    }

    public final int worldToPixels(int x)
    {
        // Scales by 509724/65536, about 7.78 pixels per world unit, and adds 0.5 (1 << 15) to
        // round before converting to int. Example: 65536 (1.0) gives 509724 + 32768 = 542492,
        // which is 8 pixels.
        return FixedMath.toInt(FixedMath.mul(x, 509724) + (1 << 15));
    }

    /**
     * Takes pixels, so callers pass tile * 16. It scales by 8426/65536, about 1/7.78, the inverse
     * of worldToPixels.
     */
    public final int pixelsToWorld(int x)
    {
        // Example: 16 pixels becomes pack(16, 0) times 8426, i.e. 16 * 8426 = 134816, about 2.06
        // world units.
        return FixedMath.mul(FixedMath.pack(x, 0), 8426);
    }

    /**
     * Velocity of a point at offset direction from the centre. Scaling momentum by inverseMass
     * (1/mass) gives speed. angularMomentum times inverseInertia gives the spin, applied along the
     * perpendicular.
     */
    public final int [] nextVelocity(int[] direction)
    {
        int [] accVel = FixedMath.scaleVector(momentum, inverseMass);
        int turnForce = FixedMath.mul(angularMomentum, inverseInertia);
        int[] perp = FixedMath.perpendicular(direction);
        int[] turnForceVel = FixedMath.scaleVector(perp, turnForce);
        return FixedMath.addVector(accVel, turnForceVel);
    }

    public final void applyImpulse(int[] direction, int [] vel)
    {
        // Only linear momentum changes here; angularMomentum is left as is.
        FixedMath.addAssign(momentum, vel);
    }

    public final void setMass(int mass)
    {
        this.mass = mass;
        // mass must be non-zero. Example: the constructor's 607846 (about 9.27) gives an inverse
        // of about 0.108.
        inverseMass = FixedMath.div(1 << 16, mass);
    }

    public final void setEngineBoost(int x)
    {
        gripFactor = FixedMath.div(1 << 16, x);
    }

    public final void setMomentOfInertia(int x)
    {
        // x must be non-zero. The constructor passes mass * (halfWidth² + halfHeight²) / 3, which
        // is positive for the default size.
        inverseInertia = FixedMath.div(1 << 16, x);
    }

    public final void setPosition(int [] pos)
    {
        position = pos;
        // carSprite must be non-null here, so setPosition cannot be used after releaseSprites.
        screenX =  worldToPixels(pos[0]) - (carSprite.frameWidth >> 1);
        screenY =  worldToPixels(pos[1])- (carSprite.frameHeight>> 1);
    }

    public final void setAngle(int angleVal)
    {
        // The wrap loops step one full turn at a time, so an angle several turns away costs
        // several iterations.
        angle = angleVal;

        // Keep the angle within 0..2*pi.
        while (angle > 411775)
        {
            angle -= 411775;
        }

        while (angle < 0)
        {
            angle += 411775;
        }

        // Map the angle to one of 36 sprite frames.
        int frame;
        // 5720 is about half of one 36th of a turn (411775 / 72), so adding it rounds to the
        // nearest frame instead of truncating. A negative sum gets one turn added.
        if((frame = (angleVal + 5720))<0)
            frame += 411775;
        frame = FixedMath.div(frame, 411775);
        frame = FixedMath.mul(frame, FixedMath.pack(36,0));
        // The + 18 shifts by half a turn. Example: angle 0 gives 5720 / 411775 * 36, about 0.5,
        // which truncates to 0, so the frame is 18. Angle 205887 (pi) gives 18.5, which truncates
        // to 18, and (18 + 18) % 36 is 0.
        spriteFrame = (FixedMath.toInt(frame)+18) % 36;
    }


    /**
     * Semi-implicit Euler step. Momentum is updated first, and the position step then uses the new
     * momentum.
     */
    public final void integrateMotion(int deltaT)
    {
        FixedMath.addAssign(momentum, FixedMath.scaleVector(forceVector, deltaT));
        angularMomentum += FixedMath.mul(torque, deltaT);
        int[] accVel = FixedMath.scaleVector(momentum,inverseMass);
        accVel = FixedMath.scaleVector(accVel,deltaT);
        setPosition(FixedMath.addVector(position, accVel));
        int turnForce = FixedMath.mul(angularMomentum,inverseInertia);
        // The heading changes only while the stored speed exceeds 1.0, so the car cannot spin in
        // place. angularMomentum keeps accumulating regardless.
        if (Math.abs(speed) > 65536){
            turnForce = FixedMath.mul(turnForce,deltaT);
            angle += turnForce;
            setAngle(angle);
        }
        // Zeroing here means each force and torque acts for exactly one step, so updatePhysics
        // must rebuild them every frame.
        torque = 0;
        forceVector = FixedMath.makeVector(0, 0);
    }
    /**
     * Chooses gearIndex for the current forward speed. The choice is the first gear whose product
     * of speed, gear multiplier, limit and scale is at most target.
     */
    public final void selectGear(int speed)
    {
        int gear             = 0;
        final int target     = 393216000;
        final int speedScale = 625823;

        // Reversing counts as zero speed, so it always selects gear 0.
        speed = Math.max(speed, 0);

        // Pick the first gear that stays within the target.

        int limit = FixedMath.mul(maxSpeed, gripFactor); 

        for (; gear < gearTable.length; gear++)
            if (FixedMath.mulFour(speed, gearTable[gear], limit, speedScale) <= target)
                break;

        // If every gear exceeds the target, index 4 is used; that is the last gear in both
        // five-entry tables.
        gearIndex = (gear == gearTable.length) ? 4 : gear;
    }

    public final int driveLimit(int inProgress)
    {
        final int force = 458752;
        final int target = 393216000;
        // Gives 458752 (7.0) below target and 58982/65536 (0.9) of it otherwise. updatePhysics
        // passes 0, so it always gets the full 7.0.
        return (inProgress < target) ? force : FixedMath.mul(force, 58982);
    }
    
    int verticalMomentum;

    /**
     * Input bit 1 steers negative, bit 2 steers positive, and bit 4 suppresses drive. The order
     * matters: respawn and clamping come before the forces are computed, collisions add impulses
     * before integrateMotion, and the vertical bounce and recovery countdown run after it.
     */
    public final void updatePhysics(int deltaT, int playerInput)
    {

        // Sampled before the car moves this frame. The drag multipliers below use this value.
        boolean onStair   = map.isStairAt(position);
        // Ignore input during recovery.
        if (recoveryStep != -1)
            playerInput = 0;

        if (needsReset)
        {
            respawn();
            needsReset = false;
        }

        slipping = false;
        int  driftForce = 0, turnForce = 0;

        // The clamps write into position in place and use unrotated half extents. screenX/screenY
        // catch up when integrateMotion calls setPosition.
        if (position[0] < size[0] >> 1)
            position[0] = size[0] >> 1;

        if (position[1] < size[1] >> 1)
            position[1] = size[1] >> 1;

        // The map's right edge in pixels is widthInTiles * 16, converted back to world units.
        if (position[0] > pixelsToWorld(map.widthInTiles * 16) - (size[0] >> 1))
            position[0] = pixelsToWorld(map.widthInTiles * 16) - (size[0] >> 1);

        if (position[1] > pixelsToWorld(map.heightInTiles * 16) - (size[1] >> 1))
            position[1] = pixelsToWorld(map.heightInTiles * 16) - (size[1] >> 1);

        // Example: deltaT * 4 times steerSpeed 70.0 is the change per frame. If both bits are set,
        // the two changes cancel.
        if ((playerInput & 2) != 0)
            steerAngle += FixedMath.mul(deltaT << 2, steerSpeed);

        if ((playerInput & 1) != 0)
            steerAngle -= FixedMath.mul(deltaT << 2, steerSpeed);

        // Clamp to ±maxSteer, 20.0 with the default table.
        steerAngle = Math.max(steerAngle, -maxSteer);
        steerAngle = Math.min(steerAngle, maxSteer);

        // Self-centring moves toward zero by at most |steerAngle|, so it stops at 0 rather than
        // overshooting.
        if (((playerInput & 2) | (playerInput & 1)) == 0)
        {
            // Return the steering towards center.
            if (steerAngle != 0)
                steerAngle -= (Math.min(FixedMath.mul(deltaT << 2, steerSpeed), Math.abs(steerAngle))) *((steerAngle >= 0) ? 1 : -1);
        }

        int[] m = FixedMath.rotationMatrix(angle);//m ->matrix
        int[] unit = FixedMath.makeVector(0, 65536);//unit vector
        //rotate matrix
        driveDirection = FixedMath.multiplyMatrixVector(unit, m);

        // The early return also skips skids, collisions, the vertical bounce, the speed update and
        // the recovery countdown.
        if (recoverTimer > 0)
        {
            // Hold the car still for a few frames after a respawn.
            recoverTimer--;
            return;
        }

        int[] drive   = FixedMath.scaleVector(momentum, inverseMass);
        // Signed forward component of the velocity. It is negative when reversing.
        int   speed   = FixedMath.dot(drive, driveDirection);

        // Position of effective wheel, front & back.

        int[][] wheelDirection = { 
        		FixedMath.makeVector(0, size[1]>> 1),
        		FixedMath.makeVector(0, -size[1]>> 1) };
        
        // Receives each wheel's world-space offset from the centre during the loop.
        int [][] rotatedWheelDirection = new int[2][2];
        
        // Maximum force that can be applied along the wheel.
        int forceLimit = 0;
        // With steerAngle 0, alpha is 0 and the front axle is (cos, sin) of 102944, a quarter of
        // the full turn, giving (0, 1), the same as backAxle. Steering tilts only the front axle.
        int alpha = FixedMath.mul(steerAngle, 1144);//degrees of steer
        //axles
        int[] frontAxle = FixedMath.makeVector(FixedMath.cos(alpha + 102944),FixedMath.sin(alpha + 102944));
        int[] backAxle = FixedMath.makeVector(0, 65536);
        int[][] axles = {frontAxle,backAxle};

        // Bit 4 or a finished race skips the drive force and takes the braking branch in the wheel
        // loop.
        if (!finished && (playerInput & 4) == 0)
        {
            // forceLimit stays 0 when bit 4 is set or the race is finished. The wheel loop then
            // takes the braking branch.
            selectGear(speed);

            // Drive cap: driveLimit(0), i.e. 7.0, times the gear multiplier, maxSpeed and
            // gripFactor.
            forceLimit = FixedMath.mul(driveLimit(0), FixedMath.mulThree(gearTable[gearIndex], maxSpeed, gripFactor));
        }
        // mass times 642908 (about 9.81), the same factor that pulls verticalMomentum down. It is
        // the base for drive, braking and sideways forces.
        int inertiaTimesMaxFriction = FixedMath.mul(mass, 642908);
        // While jumpHeight is non-zero, no wheel forces act. Index 0 is the front wheel and index
        // 1 the rear.
        for(int i=0; i<2 && jumpHeight == 0; i++){
        	// direction is this wheel's axle in world space. Drive, braking and grip all act along
        	// it or across it.
        	int[] direction = FixedMath.multiplyMatrixVector(axles[i],m);//rotate by car matrix
        	FixedMath.multiplyMatrixInto(rotatedWheelDirection[i],wheelDirection[i],m);
        	
        	int[] rotatedWheelDirectionNow = rotatedWheelDirection[i];
        	// nextVelocity reads momentum, so a braking step that changes momentum directly for
        	// the front wheel changes what the rear wheel sees.
        	int[] wheelVelocity = nextVelocity(rotatedWheelDirectionNow);
        	int[] wheelPosition = FixedMath.addVector(rotatedWheelDirectionNow, position);
        	
			// surface indexes the grip tables, so getSurfaceAt must return 0..3.
			int surface = map.getSurfaceAt(wheelPosition);
			
	        int tyreGrip = tyreGripTable[tyreSetting][surface];//grip strength
	        int engineGrip = engineGripTable[engineSetting][surface];//engine setting's grip
	        // Example: tyreSetting 0 and engineSetting 0 on surface 1 give 0.7 (45875) times 0.85
	        // (55705), about 0.595.
	        int maxDrive     = FixedMath.mul(engineGrip, tyreGrip);
	        
	        // Grip is halved (32768 = 0.5) where isOnRoadAt is false.
	        if (!map.isOnRoadAt(wheelPosition))
	            maxDrive = FixedMath.mul(maxDrive, 32768);
	
	        if (!finished && (playerInput & 4) == 0)
	        {
	            // Each wheel pushes along its axle with half of the smaller of the gear limit and
	            // the grip limit. The front push therefore follows the steering.
	            int[] push = FixedMath.scaleVector(direction,
	                                               FixedMath.mul(FixedMath.pack(0, 32768), Math.min(forceLimit, FixedMath.mul(inertiaTimesMaxFriction, maxDrive))));
	            // Overwritten per wheel, so after the loop it holds the rear wheel's squared push
	            // for the check after drag.
	            driftForce = FixedMath.lengthSquared(push);
	            //add force vector
	            FixedMath.addAssign(forceVector, push);
	            torque += FixedMath.cross(rotatedWheelDirectionNow, push);
	        }
	        else
	        {
	        	int dot;
	            // Braking applies only while the velocity has a component along this axle.
	            if ((dot = FixedMath.dot(direction, drive)) != 0)
	            {
	                int[] flipped = direction;
	
	                // flipped points along the motion, so the negative friction scale below
	                // opposes it.
	                if (dot < 0)
	                    flipped = FixedMath.negate(flipped);
	
	                // Braking friction: grip force times 0.5 per wheel times dampFactor.
	                int friction = FixedMath.mulFour(inertiaTimesMaxFriction, maxDrive, FixedMath.pack(0, 32768),dampFactor);
	            
	                int momentumAlong;
	                // If friction over deltaT cannot remove the momentum along the axle, friction
	                // is added as a force. Otherwise that component is removed from momentum
	                // outright, so the wheel stops without reversing.
	                if (Math.abs (momentumAlong = FixedMath.dot(momentum, direction)) > FixedMath.mul(friction, deltaT))
	                {
	                	int [] braking = FixedMath.scaleVector(flipped, -friction);
	                    FixedMath.addAssign(forceVector, braking);
	                    torque += FixedMath.cross(rotatedWheelDirectionNow, braking);
	                }
	                else
	                    FixedMath.addAssign(momentum, FixedMath.negate(FixedMath.scaleVector(direction, momentumAlong)));
	            }
	        }

	        // Skips nearly stationary wheels (squared speed at most 4/65536), which keeps
	        // normalize away from tiny vectors.
	        if (FixedMath.lengthSquared(wheelVelocity) > FixedMath.pack(0, 4))
	        {
	            // Push against the wheel's sideways velocity.

	            int[] normal = FixedMath.normalize(wheelVelocity);

	            int alignment;
	            // 65531/65536 is about 0.99992. A wheel moving almost exactly along its axle gets
	            // no sideways force.
	            if ((alignment = FixedMath.dot(direction, normal)) < FixedMath.pack(0, 65531))
	            {
	                // Get a vector perpendicular to wheel.
	                int[] corrective = FixedMath.perpendicular(direction);

	                // Flips the perpendicular so it opposes the sideways part of the wheel's
	                // velocity.
	                if (FixedMath.dot(corrective, wheelVelocity) > 0)
	                    corrective = FixedMath.negate(corrective);

	                int[] cloned = FixedMath.cloneVector(corrective);
	                // Sideways force is the full grip force times |cos| between the perpendicular
	                // and the motion, so a fully sideways slide gets all of it.
	                int[] tangent   = FixedMath.scaleVector(corrective, FixedMath.mulThree(Math.abs(FixedMath.dot(cloned, normal)), inertiaTimesMaxFriction, maxDrive));
	                int sidewaysSquared;
	                // Squared sideways speed above 10.0 (655360) counts as a skid.
	                if ((sidewaysSquared = FixedMath.lengthSquared(FixedMath.scaleVector(cloned, FixedMath.dot(cloned, wheelVelocity)))) > 655360)
	                    slipping = true;

	                // Below 1.0 the force is scaled by the squared sideways speed, so it fades to
	                // zero with the slide instead of stepping.
	                if (sidewaysSquared < (1 << 16))
	                	tangent = FixedMath.scaleVector(tangent, sidewaysSquared);

	                torque += FixedMath.cross(rotatedWheelDirectionNow, tangent);
	                FixedMath.addAssign(forceVector, tangent);
	            }
	        }

        }

        // Quadratic and linear drag.
        int linearDrag = 353880;
        
        // Quadratic term: velocity times its length times 11796 (0.18), so it opposes motion and
        // grows with speed squared.
        int[] drag = FixedMath.cloneVector(FixedMath.scaleVector(FixedMath.scaleVector(drive, FixedMath.sqrt(FixedMath.lengthSquared(drive))), 11796));

        // The linear drag multipliers stack: class 2 (off stairs) gives ×4, a stair gives ×2, and
        // class 3 gives ×8. Class 3 on a stair therefore gives ×16.
        if (map.getTileClassAt(position) == 2 && !onStair)
        {
            linearDrag <<= 2;
        }

        if (onStair)
        {
            linearDrag <<= 1;
        }

        if (map.getTileClassAt(position) == 3)
        {
            linearDrag <<= 3;
        }

        FixedMath.addAssign(drag, FixedMath.scaleVector(drive, linearDrag));
        FixedMath.addAssign(forceVector, FixedMath.negate(drag));

       
        
        // Also counts as slipping when the rear wheel's squared push exceeds half the squared
        // drag, which happens at low speed under full throttle.
        if (driftForce > FixedMath.lengthSquared(drag) >> 1)
            slipping = true;

        // updateSkids and applyCollisionForces read this.speed, which still holds last frame's
        // value until the assignment further down.
        updateSkids(deltaT, m);
        applyCollisionForces(deltaT, m);
        integrateMotion(deltaT);

        // verticalMomentum is pulled down by 642908 * mass each second and moves jumpHeight. On
        // landing the height resets and the momentum flips with 0.4 (26214) of its size, giving a
        // bounce.
        if (jumpHeight != 0 || verticalMomentum != 0)
        {
            verticalMomentum -= FixedMath.mulThree(642908, mass, deltaT);
            jumpHeight += FixedMath.mulThree(verticalMomentum, inverseMass, deltaT);

            if (jumpHeight <= 0 && verticalMomentum < 0)
            {
                jumpHeight = 0;
                verticalMomentum = -FixedMath.mul(verticalMomentum, 26214);
            }
        }

        // Published after integration, so next frame's integrateMotion uses this value for its
        // turn-in-place check.
        this.speed = speed;

        // Recovery lasts ten updates from step 0. At the end the car respawns if it is off road or
        // if RaceCanvas.lapResult is -1.
        if (recoveryStep >= 0)
        {
            recoveryStep++;
            recoveryX += recoveryDx;
            recoveryY += recoveryDy;

            if (recoveryStep >= 10)
            {
                recoveryStep = -1;

                if (!map.isOnRoadAt(position) || RaceCanvas.lapResult == -1)
                    respawn();
            }
        }
    }

    /**
     * Creates up to two marks per call when airborne is false and the car slips or sits on a
     * stair, then ages every live mark. m is this frame's rotation matrix from updatePhysics.
     */
    public final void updateSkids(int deltaT, int[] m)
    {
        updateCount++;
        // Offsets to the two rear corners: ±half width, a quarter of the length behind the centre,
        // since local +y is forward.
        int[][] skidWheelOff = { FixedMath.makeVector(-size[0] >> 1, -size[1] >> 2),
                                 FixedMath.makeVector(size[0] >> 1, -size[1] >> 2) };
        boolean onStair = map.isStairAt(position);
        int dir = map.getStairDirectionAt(position);

        // On a stair with a direction, marks are added only when RaceCanvas.randomBelow(100)
        // exceeds 50. Otherwise every qualifying update adds them.
        if (this.jumpHeight == 0 && (slipping || onStair) && ((dir != -1 && RaceCanvas.randomBelow(100) > 50) || dir == -1))
        {
            for (int tires = 0; tires < 2; tires++)
            {
                // A new mark needs a free slot out of 50 and a forward speed of at least
                // 655/65536.
                if (markCount < 50 && Math.abs(speed) >= FixedMath.pack(0, 655))
                {
                    int[] rotatedSkidWheelOff = FixedMath.multiplyMatrixVector(skidWheelOff[tires], m);

                    // Off stairs, a mark is laid only where the rotated wheel point is passable.
                    if (onStair || map.isPassableAt(FixedMath.addVector(rotatedSkidWheelOff, position)))
                    {
                        // Skid drifting to the side.
                        int[] velUnit = FixedMath.rotationMatrix(angle + 205887);
                        // velUnit is half a turn from the heading, so marks drift backward.
                        // sideUnit is a quarter or three quarters of a turn, so the two tyres
                        // drift to opposite sides. Elements [1] and [3] form each vector.
                        int[] sideUnit = FixedMath.rotationMatrix(angle + ((tires == 0) ? 102944 : 308831));

                        if (onStair)
                        {
                            if (dir != -1)
                            {
                                // Direction 1 keeps only tyre 0 and direction 2 only tyre 1.
                                // continue skips the tyre without using a slot.
                                if (dir == 1 && tires == 1 || dir == 2 && tires == 0)
                                    continue;

                                // Stair marks start at the car centre, use row 4 when drawn, and
                                // drift back at 2048 with a direction or 8192 without, plus 8192
                                // sideways.
                                markX[markCount] = position[0];
                                markY[markCount] = position[1];
                                markVx[markCount] = FixedMath.mul(-2048, velUnit[1]);
                                markVy[markCount] = FixedMath.mul(-2048, velUnit[3]);
                                markVx[markCount] += FixedMath.mul(8192, sideUnit[1]);
                                markVy[markCount] += FixedMath.mul(8192, sideUnit[3]);
                                markCrashed[markCount] = true;
                            }
                            else
                            {
                                markX[markCount] = position[0];
                                markY[markCount] = position[1];
                                markVx[markCount] = FixedMath.mul(-8192, velUnit[1]);
                                markVy[markCount] = FixedMath.mul(-8192, velUnit[3]);
                                markVx[markCount] += FixedMath.mul(8192, sideUnit[1]);
                                markVy[markCount] += FixedMath.mul(8192, sideUnit[3]);
                                markCrashed[markCount] = true;
                            }
                        }
                        else
                        {
                            // Ordinary marks start at the wheel point and drift back at 8192 per
                            // update, with no sideways part.
                            markX[markCount] = rotatedSkidWheelOff[0] + position[0];
                            markY[markCount] = rotatedSkidWheelOff[1] + position[1];
                            markVx[markCount] = FixedMath.mul(-8192, velUnit[1]);
                            markVy[markCount] = FixedMath.mul(-8192, velUnit[3]);
                            markCrashed[markCount] = false;
                        }

                        // A life of 5 or 10 means a mark survives 6 or 11 updates, because removal
                        // happens only once the counter drops below zero.
                        if (dir != -1)
                            markLife[markCount] = 5;
                        else
                            markLife[markCount] = 10;

                        markFrame[markCount] = 0;
                        markCount++;
                    }
                }
            }
        }

        // Update existing skids.
        for (int i = 0; i < markCount; i++)
        {
            markLife[i]--;

            // Swap-remove: the last live mark fills slot i and markCount shrinks. The mark moved
            // into slot i is not processed again this pass.
            if (markLife[i] < 0)
            {
                markCount--;
                markX[i] = markX[markCount];
                markY[i] = markY[markCount];
                markVx[i] = markVx[markCount];
                markVy[i] = markVy[markCount];
                markLife[i] = markLife[markCount];
                markFrame[i] = markFrame[markCount];
                markCrashed[i] = markCrashed[markCount];
            }
            else
            {
                markFrame[i]++;

                // Don't let frame cycle.
                if (markFrame[i] >= 8) //8 frames
                    markFrame[i] = 7;

                markX[i] += markVx[i];
                markY[i] += markVy[i];
            }
        }
    }

    public final void drawSkids(Graphics g)
    {
        // Half sprite size, so each mark is drawn centred on its point.
        int w = skidSprite.frameWidth>>1;
        int h = skidSprite.frameHeight>>1;

        for (int i = 0; i < markCount; i++)
        {
            int x = worldToPixels(markX[i]);
            int y = worldToPixels(markY[i]);

            // The last drawFrameAt argument is 4 for stair marks and markColor for ordinary ones.
            if (markCrashed[i])
                skidSprite.drawFrameAt(g, x - map.scrollX - w, y - map.scrollY - h, markFrame[i] * 7 / 8, 4);
            else
                skidSprite.drawFrameAt(g, x - map.scrollX - w, y - map.scrollY - h, markFrame[i] * 7 / 8, markColor);
        }
    }

    /**
     * Fills stack with wall contacts (normal, point) and sets rampAngle when the centre lies on
     * a surface tile. Returns true if either was found. Tiles are 16 pixels, so the box of the
     * rotated corners selects the tile range.
     */
    public final boolean checkCollisions(FrameBuffer stack)
    {

        // Outer index is corner of car, inner are components of that corner.
        int corner;
        // Cleared first so a ramp from an earlier frame does not persist.
        rampAngle = 0;
        int halfWidth = size[0] >> 1;
        int halfHeight = size[1] >> 1;
        
        // Corners in local space, in order around the box, so consecutive corners form the four
        // edges.
        int[][] corners = new int[4][];
        corners[0] = FixedMath.makeVector(-halfWidth, -halfHeight);
        corners[1] = FixedMath.makeVector(halfWidth, -halfHeight);
        corners[2] = FixedMath.makeVector(halfWidth, halfHeight);
        corners[3] = FixedMath.makeVector(-halfWidth, halfHeight);

        // World space coordinates of car's corners (outer index) where the
        // inner index is the corner's x and y components.

        int[][] worldCorners = new int[4][2];
        int[] rotation = FixedMath.rotationMatrix(angle);

        for (corner = 0; corner < 4; corner++)
        {
            // Rotate each corner by the heading, then translate by the centre.
            FixedMath.multiplyMatrixInto(worldCorners[corner], corners[corner], rotation);
            FixedMath.addAssign(worldCorners[corner], position);
        }

        // Figure out the range of which tiles can collide with car.
        int maxx = worldCorners[0][0];
        // Axis-aligned bounds of the rotated box, used to limit which tiles are scanned.
        int minx = worldCorners[0][0];
        int maxy = worldCorners[0][1];
        int miny = worldCorners[0][1];

        for (corner = 1; corner < 4; corner++)
        {
            maxx = Math.max(maxx, worldCorners[corner][0]);
            minx = Math.min(minx, worldCorners[corner][0]);
            maxy = Math.max(maxy, worldCorners[corner][1]);
            miny = Math.min(miny, worldCorners[corner][1]);
        }

        // Narrow down which tiles can possibly collide with car.
        
        int minTx = worldToPixels(minx) / 16;
        // Pixel bounds divided by 16 give tile indices, inclusive on both ends.
        int minTy = worldToPixels(miny) / 16;
        int maxTx = worldToPixels(maxx) / 16;
        int maxTy = worldToPixels(maxy) / 16;

        // Car edges, to be tested against each nearby map tile.
        int[][][] edges = new int[4][2][];

        // Edge e runs from corner e to corner e + 1, with corner 3 wrapping back to 0.
        for (int e = 0; e < 4; e++)
        {
            edges[e][0] = FixedMath.cloneVector(worldCorners[e]);
            edges[e][1] = FixedMath.cloneVector(worldCorners[(e + 1 > 3) ? 0 : (e + 1)]);
        }

        for (int y = minTy; y <= maxTy; y++)
        {
            for(int x=minTx; x<=maxTx; x++)
            {
                int tile = map.getTileClass(x, y);
                int surface = map.getTileKind(x, y);

                // Skip empty tiles.
                if (tile != 0 || surface != 0)
                {
                    // Kind 0 with class 1 is a wall, tested edge by edge. Any non-zero kind is a
                    // surface, and its ramp is taken only if the centre lies inside the tile. A
                    // later tile overwrites an earlier ramp.
                    if (surface == 0)
                    {
                        if (tile == 1)
                            collectWallEdges(y, x, edges, position, stack);
                    }
                    else
                    {
                        // Tile box in world units from pixel corners x*16 .. x*16 + 16.
                        int[][] surfaceBox = new int[2][2];
                        surfaceBox[0][0] = pixelsToWorld(x * 16);
                        surfaceBox[0][1] = pixelsToWorld(y * 16);
                        surfaceBox[1][0] = pixelsToWorld(x * 16 + 16);
                        surfaceBox[1][1] = pixelsToWorld(y * 16 + 16);

                        if (FixedMath.containsPoint(surfaceBox, position))
                        	rampAngle = rampAngles[surface - 1];
                    }
                }
            }
        }

        if (stack.size() != 0 || rampAngle != 0)
            return true;

        return false;
    }

    /**
     * Pushes a contact (normal, point) for each car edge that hits the tile; note the argument
     * order is tileY, tileX. Returns true if any contact was added.
     */
    public final boolean collectWallEdges(int tileY, int tileX, int[][][] edges, int[] pos, FrameBuffer stack)
    {
        int[][] tileCoords;
        tileCoords = new int[2][2];
        map.getTileCorners(tileCoords, tileY, tileX);
        // facePoint and faceNormal are scratch arrays that the collide calls fill, so each contact
        // stores clones; otherwise every entry would share them.
        int[] facePoint = { 0, 0 };
        int[] faceNormal = { 0, 0  };
        int v = 0;
        int contactsBefore = stack.size();

        for (v = 0; v < 4; v++)
        {
            // Tries a plain edge-against-tile test first. If that misses, it casts the edge from
            // each end as start plus direction.
            if (FixedMath.collideEdges(tileCoords, facePoint, faceNormal, edges[v]))
            {
                int[][] contact = new int[2][];
                contact[0] = FixedMath.cloneVector(faceNormal);
                contact[1] = FixedMath.cloneVector(facePoint);
                stack.push(contact);
            }
            else
            {
                int[][] boxEdge = new int[2][];
                boxEdge[0] = edges[v][0];
                boxEdge[1] = FixedMath.subtractVector(edges[v][1], edges[v][0]);

                // A cast hit is kept only when the normal points back toward the car centre, i.e.
                // dot(normal, point - pos) < 0.
                if (FixedMath.collideBox(tileCoords, facePoint, faceNormal, boxEdge) 
                		&& (FixedMath.dot(faceNormal, FixedMath.subtractVector(facePoint, pos)) < 0))
                {

                    int[][] contact = new int[2][];
                    contact[0] = FixedMath.cloneVector(faceNormal);
                    contact[1] = FixedMath.cloneVector(facePoint);
                    stack.push(contact);
                }

                boxEdge[0] = edges[v][1];
                boxEdge[1] = FixedMath.subtractVector(edges[v][0], edges[v][1]);

                if (FixedMath.collideBox(tileCoords, facePoint, faceNormal, boxEdge)
                		&& (FixedMath.dot(faceNormal, FixedMath.subtractVector(facePoint, pos)) < 0))
                {
                    int[][] contact = new int[2][];
                    contact[0] = FixedMath.cloneVector(faceNormal);
                    contact[1] = FixedMath.cloneVector(facePoint);
                    stack.push(contact);
                }
            }
        }

        // Compared with the size at entry, because the stack can already hold contacts from other
        // tiles.
        if (stack.size() != contactsBefore)
            return true;

        return false;
    }

    /**
     * Searches square rings of growing size for a tile where isOnRoad is true: first the top and
     * bottom rows, then the side columns. The search ends only when such a tile is found. Returns
     * the centre of that tile (+8 pixels).
     */
    public final int[] snapToRoad(int[] pos)
    {
        int[] result = new int[2];
        // Start tile from the world position: pixels divided by 16.
        int x = worldToPixels(pos[0]) / 16;
        int y = worldToPixels(pos[1]) / 16;
        boolean found = false;
        // The first ring is the 3×3 square around the start tile, searched only when the start
        // tile is off road.
        int minX = x -1;
        int minY = y -1;
        int maxX = x + 1;
        int maxY = y + 1;

        if (map.isOnRoad(x, y))
            found = true;

        // Search growing rings of tiles around the start.
        while (!found)
        {
            // On a hit, x stays at the matching column and y is set to that row.
            for (x =minX; x <= maxX; x++)
            {
                if (map.isOnRoad(x, minY))
                {
                    y = minY;
                    found = true;
                    break;
                }
                else if (map.isOnRoad(x, maxY))
                {
                    y = maxY;
                    found = true;
                    break;
                }
            }

            // Stop before the bounds grow, so x and y still name the found tile.
            if (found)
                break;

            for (y =minY; y <= maxY; y++)
            {
                if (map.isOnRoad(minX, y))
                {
                    x =minX;
                    found = true;
                    break;
                }
                else if (map.isOnRoad(maxX, y))
                {
                    x =maxX;
                    found = true;
                    break;
                }
            }

            minX--;
            minY--;
            maxX++;
            maxY++;
        }

        // Centre of the tile in world units. Example: tile (5, 3) gives pixels (88, 56).
        result[0] = pixelsToWorld(x * 16 + 8);
        result[1] = pixelsToWorld(y * 16 + 8);

        return result;
    }

    /**
     * Puts the car back on the road, facing the map heading there, stopped and with skid marks
     * cleared. It also starts the 10-frame freeze and recentres the map view ahead of the car.
     */
    public final void respawn()
    {
        recoveryStep = -1;

        // When lapResult is -1, the car is first moved to a point on the current lap's path, two
        // tiles below pathStartY, before the road snap.
        if (RaceCanvas.lapResult == -1)
        {
            // + binds tighter than >>, so this is (pathX + pathEndX) >> 1; for example, 10 and 14
            // give tile 12.
            int centerTile = RaceCanvas.game.pathX[RaceCanvas.currentLap] + RaceCanvas.game.pathEndX[RaceCanvas.currentLap] >> 1;
            position[0] = pixelsToWorld(centerTile * 16);
            position[1] = pixelsToWorld((RaceCanvas.game.pathStartY[RaceCanvas.currentLap] + 2) * 16);
        }

        // position becomes the new array from snapToRoad, not the one the caller passed to
        // setPosition.
        position = snapToRoad(this.position);

        // The angle comes from getHeadingAt at the snapped position.
        setAngle(this.map.getHeadingAt(this.position));

        momentum = FixedMath.makeVector(0, 0);
        angularMomentum = 0;
        jumpHeight = 0;
        verticalMomentum = 0;

        forceVector = FixedMath.makeVector(0, FixedMath.pack(0, 0));
        markCount = 0;
        // A point 64 pixels ahead along driveDirection. driveDirection was computed in the last
        // updatePhysics, not from the angle just set.
        int[] projPos   = FixedMath.addVector(position, FixedMath.scaleVector(driveDirection, pixelsToWorld(64)));
        recoverTimer = 10;
        

        // Offsetting by 64 pixels in x and y, then dividing by 16, gives the tile passed to
        // map.centerOn.
        int mapX = worldToPixels(projPos[0])- 64;
        int mapY = worldToPixels(projPos[1])-64;

        // Clears speed so the next collision and skid steps do not see the pre-respawn value.
        speed = 0;
        setPosition(this.position);
        map.centerOn(mapX / 16, mapY / 16);
    }

    /**
     * Handles ramps and walls after checkCollisions fills collider. Both change momentum directly
     * rather than forceVector, so their effect is seen by integrateMotion in the same frame.
     */
    public final void applyCollisionForces(int deltaT, int[] m)
    {
        collider.clear();

        if (!checkCollisions(collider))
            return;

        // A ramp launches the car only when it is on the ground, so ramps cannot re-launch it
        // mid-air.
        if (jumpHeight == 0 && rampAngle != 0)
        {
            rampAngle = FixedMath.mul(rampAngle, 1144);
            // Launch: vertical momentum is mass * 2 * speed * sin(ramp), while horizontal momentum
            // shrinks by cos(ramp) and spin is halved. speed here is last frame's value.
            verticalMomentum = FixedMath.mulThree(mass, speed << 1, FixedMath.sin(rampAngle));
            momentum = FixedMath.scaleVector(momentum, FixedMath.cos(rampAngle));
            angularMomentum >>= 1;
        }

        int[] rotation = FixedMath.rotationMatrix(angle);
        // Forward unit vector of the car, matching driveDirection.
        int[] normal = FixedMath.makeVector(rotation[1], rotation[3]);

        for (short i = 0; i < collider.size(); i++)
        {
            int[][] curCollision = collider.getFrame(i);
            // Contact point is converted in place to an offset from the centre, which nextVelocity
            // and the cross product need.
            FixedMath.copyInto(curCollision[1], FixedMath.subtractVector(curCollision[1], position));
            int[] cVel   = nextVelocity(curCollision[1]);
            int   cDot   = FixedMath.dot(cVel, curCollision[0]);

            // Only contacts whose point is moving into the wall (negative along the normal) get an
            // impulse.
            if (cDot < 0)
            {
                // A dot below -0.5 means the wall normal is more than 120 degrees from the
                // heading, i.e. a roughly head-on hit. That starts recovery if none is running.
                if (FixedMath.dot(normal, curCollision[0]) < -32768 && recoveryStep == -1)
                {
                    recoveryStep = 0;

                    int[][] skidWheelOff = { FixedMath.makeVector(-size[0] >> 1, size[1] >> 2),
                                             FixedMath.makeVector(size[0] >> 1, size[1] >> 2) };
                    // i % 2 alternates between the left and right front corners, a quarter length
                    // ahead of the centre. The recovery point then drifts along the heading at
                    // speed/32 per update.
                    int[] rotatedSkidWheelOff = FixedMath.multiplyMatrixVector(skidWheelOff[i % 2], m);
                    recoveryX = position[0] + rotatedSkidWheelOff[0];
                    recoveryY = position[1] + rotatedSkidWheelOff[1];
                    recoveryDx = FixedMath.mul(speed >> 5, rotation[1]);
                    recoveryDy = FixedMath.mul(speed >> 5, rotation[3]);
                }

                int impulse;
                // Impulse is 1.4 (91750) times the inward speed, divided by the effective inverse
                // mass at the contact, 1/m + (r×n)²/I. It is floored at 524288 (8.0), so every
                // contact pushes out at least that much.
                if ((impulse = FixedMath.div(-FixedMath.mul(91750, cDot), inverseMass + FixedMath.mul(FixedMath.square(FixedMath.cross(curCollision[1], curCollision[0])),inverseInertia))) < 524288)
                    impulse = 524288;

                int [] jVel   = FixedMath.scaleVector(curCollision[0], impulse);

                // applyImpulse changes only linear momentum, so the lever arm used in the
                // denominator does not add spin.
                applyImpulse(curCollision[1], jVel);
            }
        }
    }

    public final void paint(Graphics g)
    {
        // Blinks during the freeze. For timer values 10 down to 1, the car is drawn at 10, 7, 6, 3
        // and 2 and hidden at the rest.
        if (recoverTimer > 0 && (recoverTimer >> 1 & 1) == 0)
            return;

        // Drawing is clipped to a 128×128 area.
        g.setClip(0, 0, 128, 128);
        // The shadow offset is (0.5 + jumpHeight) times cot 60° (cos/sin), split along 45°. It is
        // drawn only when it rounds to at least one pixel.
        int sixtyDegrees = FixedMath.mul(3932160, 1144);// 60 degrees
        int cot60 = FixedMath.div(FixedMath.cos(sixtyDegrees), FixedMath.sin(sixtyDegrees));
        int shadowOffset = 32768 + this.jumpHeight;
        int fortyFiveDegrees = FixedMath.mul(2949120, 1144);// 45 degrees
        int cosAngle = FixedMath.cos(fortyFiveDegrees);
        int sinAngle = FixedMath.sin(fortyFiveDegrees);
        shadowOffset = FixedMath.mul(shadowOffset, cot60);
        int shadowOffsetX = FixedMath.mul(shadowOffset, cosAngle);
        int shadowOffsetY = FixedMath.mul(shadowOffset, sinAngle);
        int shadowX = worldToPixels(shadowOffsetX);
        int shadowY = worldToPixels(shadowOffsetY);

        // The shadow is drawn to the left and below the car (x minus, y plus).
        if (shadowX != 0 || shadowY != 0)
            shadowSprite.drawFrame(g, screenX - map.scrollX -shadowX, (screenY - map.scrollY) +shadowY, spriteFrame);

        // Order is shadow, skid marks, then the car, so the car is drawn on top.
        drawSkids(g);
        carSprite.drawFrame(g, screenX - map.scrollX, screenY - map.scrollY, spriteFrame);
    }

    /**
     * Releases each sprite once and nulls it, so a repeated call does nothing. After this, paint
     * and setPosition must not run.
     */
    public final void releaseSprites()
    {
        if (carSprite != null)
        {
            carSprite.release();
            carSprite = null;
        }

        if (skidSprite != null)
        {
            skidSprite.release();
            skidSprite = null;
        }

        if (shadowSprite != null)
        {
            shadowSprite.release();
            shadowSprite = null;
        }
    }
}
