package unnamed;

import com.ixtatec.ff42d.FF42D;

import javax.microedition.lcdui.Graphics;

/**
 * Unit that follows a path or chases the player, with an optional hit bar.
 */
public final class UnitAgent extends AnimatedSprite {

    /** Path end behaviour: 0 stops, 1 loops, 3 drops the path, any other value reverses. */
    public int moveMode = 0;

    /**
     * arrived becomes 1 when the path end stops the unit or it is destroyed; updateAi then runs
     * updateIdle and stop each frame.
     */
    public int arrived, pathStep, pathIndex, targetX, targetY;
    public int waypointIndex;
    public int targetId;
    private int targetType;
    public int boostEnd, waitUntil;
    public int moveStage;
    public boolean releasePending;
    public boolean damageable;
    public int hitsTaken, maxHits;
    public boolean holdPosition;
    public int waypointCount;
    public boolean orbiting;
    /** Set to 1 by UnitAgent(int); no other member holds this value or reads it yet. */
    public int weight;
    /** Column 0 of unitKind 4's row for the level, set in resetStats and added there to bonusPoints2. */
    public static int policeSpeedBonus;
    /**
     * Both ramps are indexed by crowdIdx, the low flag nibble minus 1, so they hold only for
     * nibble values 1 to 4.
     */
    public static final int[] rampAhead, rampBehind;
    public static int boostSpeed, lightPhase, nextPhaseTime;
    public static int boostInterval, boostDuration, catchUpRadius;

    public final void reset() {
        // Returns without effect unless guardA matches GuardTable.values[18]; the other guarded
        // methods follow the same pattern.
        if (guardA != GuardTable.values[18])
            return;
        super.reset();
    }

    /** Every 6000 ms advances the shared 1..4 phase matched against waypoint flags. */
    public static void advanceLightPhase() {
        if (guardA != GuardTable.values[18])
            return;
        if (MainGameCanvas.getElapsedTime() > nextPhaseTime) {
            nextPhaseTime = MainGameCanvas.getElapsedTime() + 6000;
            // The phase cycles 1, 2, 3, 4, 1 and selects waypoint flag bits 1, 2, 4 and 8 in
            // updateAi.
            lightPhase++;
            if (lightPhase > 4)
                lightPhase = 1;
        }
    }

    /** Builds a unit with the given animation flags. */
    public UnitAgent(int unitKind, boolean dust, boolean smoke,
                     boolean hoodSmoke, boolean sparks, boolean skidMarks) {
        super(unitKind, dust, smoke, hoodSmoke, sparks, skidMarks);
        // Sprite 3 units carrying flag 0x80 loop their path instead of stopping at its end.
        if (unitKind == 3 && (flagBits & 0x80) != 0) {
            moveMode = 1;
        }
        pathStep = 1;
    }

    /** Builds a unit with all flags set and no target or timers. */
    public UnitAgent(int unitKind) {
        this(unitKind, true, true, true, true, true);
        // A value of -1 in waitUntil, targetId, targetType and boostEnd means "none".
        waitUntil = -1;
        weight = 1;
        targetId = targetType = -1;
        boostEnd = -1;
        if (unitKind == 3) {
            compact = smokeEnabled = hoodSmokeEnabled = sparksEnabled = skidMarksEnabled = false;
        }
    }

    /**
     * Issues the unit's standing command: a target type, a path to follow and
     * whether to hold position while doing it.
     */
    public final boolean setTarget(int aiType, int pathId, int startPoint, boolean hold) {
        if (guardB != GuardTable.values[19])
            return false;
        boolean started = true;
        if (pathId != -1)
            started = setPath(pathId, startPoint);
        // The target type and path id are stored even when setPath returns false.
        targetType = aiType;
        targetId = pathId;
        holdPosition = hold;
        return started;
    }

    /** Draws the unit and, while it can take hits, its remaining-hits bar. */
    public final void draw(Graphics graphics) {
        if (guardB != GuardTable.values[19])
            return;
        super.draw(graphics);
        final int sx = AnimatedSprite.pixelToColumn(centerX());
        final int sy = AnimatedSprite.pixelToRow(centerY());
        if (damageable && !animated) {
            final int barWidth = MainGameCanvas.slotSprites[actionCount].getCellWidth() / 2;
            // Example: frame width 32 gives barWidth 16; with maxHits 4 and hitsTaken 1, fill is 12
            // and 100 * 12 / 16 = 75, so the bar is green. maxHits must be nonzero while
            // damageable.
            final int fill = barWidth * (maxHits - hitsTaken) / maxHits;
            final int left = sx - barWidth / 2;
            final int top = sy - MainGameCanvas.slotSprites[actionCount].getCellHeight() / 2;
            graphics.setColor(0);
            graphics.fillRect(left, top, barWidth, 2);
            int color;
            // Green while more than a third remains, red below.
            if (100 * fill / barWidth > 33) {
                color = 65280;
            } else {
                color = 16711680;
            }
            graphics.setColor(color);
            graphics.fillRect(left, top, fill, 2);
        }
    }

    /** Counts a hit from a kind-1 sprite and removes the unit once all hits are used up. */
    public final void attachChild(AnimatedSprite other) {
        if (guardB != GuardTable.values[19])
            return;
        // Hits are ignored while flashing; every counted hit, the final one included, then calls
        // startFlash(1000).
        if (other.unitKind == 1 && damageable && !canExit) {
            hitsTaken++;
            if (hitsTaken >= maxHits) {
                animated = true;
                arrived = 1;
                // Clears the path and target type, so hasTarget returns false from then on.
                setTarget(-1, -1, 0, false);
                AnimatedSprite.removeFromList(this);
            }
            setDelay(1000);
        }
    }

    /** Steers towards (targetX, targetY); true once within the given squared reach. */
    public final boolean moveTowardTarget(int dt, int reachSq) {
        if (guardA != GuardTable.values[18])
            return false;
        final int bearing = angleBetween(centerX(), centerY(), targetX, targetY, velocity[0], velocity[1]);
        // Turns only when the bearing is more than 7 either way, so small errors do not flip
        // between left and right turns every frame.
        if (Math.abs(bearing) > 7) {
            if (bearing < 0)
                steerNegative(dt);
            else
                steerPositive(dt);
        }
        advance(dt, true);
        // reachSq is compared with a squared distance; callers passing -1 only steer and never get
        // true.
        if (reachSq > 0) {
            final int dx = targetX - centerX();
            final int dy = targetY - centerY();
            if (FF42D.sqr(dx) + FF42D.sqr(dy) < reachSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places the unit on a point of a path and aims it at the neighbouring point.
     */
    public final boolean setPath(final int pathId, int startPoint) {
        if (guardB != GuardTable.values[19])
            return false;
        final int routeIdx = findMapPath(pathId);
        if (routeIdx == -1)
            return false;
        if (startPoint < 0)
            startPoint = 0;
        final int lastIdx = mapPathLength(routeIdx) - 1;
        if (startPoint > lastIdx)
            startPoint = lastIdx;
        arrived = 0;
        active = true;
        pathIndex = startPoint;
        // The next waypoint follows the start point, or precedes it when the start is the last
        // point.
        waypointIndex = startPoint + 1;
        if (waypointIndex > lastIdx)
            waypointIndex = startPoint - 1;
        pathStep = 1;
        final int x0 = AnimatedSprite.columnPixelX(routeIdx, startPoint);
        final int y0 = AnimatedSprite.rowPixelY(routeIdx, startPoint);
        if (waypointIndex >= 0) {
            targetX = AnimatedSprite.columnPixelX(routeIdx, waypointIndex);
            targetY = AnimatedSprite.rowPixelY(routeIdx, waypointIndex);
        }
        initTransform(x0, y0, targetX - x0, targetY - y0);
        return true;
    }

    /** Makes the given point of a path the next target, if the path and point exist. */
    public final void setWaypoint(final int pathId, final int index) {
        if (guardB != GuardTable.values[19])
            return;
        final int routeIdx = findMapPath(pathId);
        // An unknown path or an out-of-range index leaves the waypoint and target unchanged.
        if (routeIdx != -1 && index >= 0 && index < mapPathLength(routeIdx)) {
            waypointIndex = index;
            targetX = AnimatedSprite.columnPixelX(routeIdx, waypointIndex);
            targetY = AnimatedSprite.rowPixelY(routeIdx, waypointIndex);
        }
    }

    public final void setMoveMode(final int mode) {
        if (guardA != GuardTable.values[18])
            return;
        moveMode = mode;
    }

    public static final int[] crowdRadius;

    static {
        lightPhase = 1;
        // One entry per crowd index 0 to 3; 524288 is 8 * 65536 and 655360 is 10 * 65536.
        crowdRadius = new int[]{
            524288, 655360, 655360, 655360
        };
        rampBehind = new int[]{
            80, 75, 85, 85
        };
        rampAhead = new int[]{
            55, 65, 60, 60
        };
    }

    /**
     * Returns the signed bearing of the shortest rotation needed to face the
     * direction (velocityX, velocityY) relative to the desired heading from
     * (fromX, fromY) towards (toX, toY).
     */
    public static int angleBetween(final int fromX, final int fromY,
                                   final int toX, final int toY,
                                   final int velocityX, final int velocityY) {
        if (guardB != GuardTable.values[19])
            return 0;
        final int[] direction = {
            fromX - toX,
            fromY - toY
        };
        FF42D.normalize(direction);
        final int desiredHeading = FF42D.atan2(direction[0], direction[1]);
        // The velocity is negated just as the from-minus-to difference is, so both headings are
        // measured in the same reversed sense.
        final int currentHeading = FF42D.atan2(-velocityX, -velocityY);
        return FF42D.angleDiff(desiredHeading, currentHeading);
    }

    /** Returns true when the unit has a path or a target type to follow. */
    public final boolean hasTarget() {
        if (guardA != GuardTable.values[18])
            return false;
        if (targetId == -1 && targetType == -1)
            return false;
        return true;
    }

    /**
     * Per-frame update: adjusts speed relative to the player, follows the path
     * or chases the player depending on the target type.
     */
    public final void updateAi(final int dt) {
        if (guardA != GuardTable.values[18])
            return;
        final AnimatedSprite player = MainGameCanvas.gameScreen.player;
        // Speed adjustment applies only to units carrying flag 0x80 whose kind is 2 or 5.
        final boolean paced = (flagBits & 0x80) != 0;
        if (paced && (unitKind == 2 || unitKind == 5)) {
            final int[] separation = distanceTo(player);
            final int sepSq = FF42D.sqr(separation[0]) +
                              FF42D.sqr(separation[1]);
            // Both positions are projected ahead by the same random amount before comparing x.
            final int lookAhead = toFraction(FF42D.randomInt(100));
            // Spacing: positive when this unit is further along x than the player.
            final int dx = centerX() + velocity[0] * lookAhead
                           - (player.centerX() + player.velocity[0] * lookAhead);
            final int crowdIdx = (flagBits & 0xf) - 1;
            final int radiusSq = FF42D.sqr(crowdRadius[crowdIdx]);
            final boolean ahead = dx > 0;
            // p is sepSq in percent of radiusSq (as a long, so far units do not overflow), capped
            // at 100. With ramp 80, baseSpeed 100 and p 100, speed is 180; when ahead, with ramp
            // 55, it is -55 + 100 = 45.
            int p = (int) ((long) 100 * sepSq / radiusSq);
            if (p > 100)
                p = 100;
            final int[] ramp;
            if (ahead) {
                ramp = rampAhead;
                p = -p;
            } else {
                ramp = rampBehind;
            }
            speed = p * ramp[crowdIdx] / 100 * bonusPoints2 / 100 + bonusPoints2;
        }
        super.updateMovement(dt);
        if (arrived == 1)
            updateIdle(dt);
        if (arrived == 1)
            stop(dt);
        int reachSq = maxSpeed;
        // While the waypoint is open and the player is outside 262144, the unit switches to
        // registry path -2 with a wider arrival radius. It returns to -1 once that stops holding.
        if (holdPosition) {
            final boolean open = AnimatedSprite.current.isValidIndex(waypointIndex);
            if (open && !isWithin(player, 262144)) {
                // A registry slot is looked up only on the frame the unit switches to -2.
                if (targetId != -2) {
                    targetId = -2;
                    final int point = AnimatedSprite.current.findNearestPointIndex(this);
                    if (point != -1)
                        setWaypoint(-2, point);
                }
                reachSq = 393216;
                AnimatedSprite.current.constrainBounds(this);
            } else if (targetId == -2) {
                targetId = -1;
            }
        }
        // The chase types steer towards the player only when the unit has no path.
        final boolean chasing = targetType == -11 ||
                                targetType == -12 || targetType == -13;
        if (targetId == -1 && chasing) {
            if (unitKind == 4 && (AnimatedSprite.gameState == 13 || AnimatedSprite.gameState == 14 || finishedRace)) {
                stop(dt);
            } else {
                final int px = player.centerX();
                final int py = player.centerY();
                final int[] playerDir = player.velocity;
                // While the player is almost stopped, every chase type heads straight at it and
                // follows nothing.
                final boolean playerSlow = player.speed < 500;
                final boolean isPolice = unitKind == 4;
                boolean clear = true;
                if (!playerSlow) {
                    if (!isPolice || targetType != -14) {
                        if (targetType == -11) {
                            // After a blocked frame, type -11 idles for 1000 ms before aiming at
                            // the player's aim point again.
                            if (waitUntil == -1 || MainGameCanvas.getElapsedTime() >= waitUntil) {
                                if (!collided) {
                                    targetX = player.bodyPos[0];
                                    targetY = player.bodyPos[1];
                                    moveTowardTarget(dt, -1);
                                } else {
                                    waitUntil = MainGameCanvas.getElapsedTime() + 1000;
                                }
                            } else {
                                updateIdle(dt);
                            }
                        }
                        if (targetType == -12) {
                            AnimatedSprite followed;
                            // Within reach of a UnitAgent player, the unit aims along playerDir;
                            // otherwise it aims at playerDir turned sideways. Example: playerDir
                            // (256, 0) gives an x offset of 65536 ahead, or a y offset of -65536
                            // sideways.
                            if (moveTowardTarget(dt, 98304) &&
                                isUnitAgent(player)) {
                                followed = player;
                                targetX = px + playerDir[0] * 65536 / 256;
                                targetY = py + playerDir[1] * 65536 / 256;
                            } else {
                                followed = null;
                                targetX = px + playerDir[1] * 65536 / 256;
                                targetY = py - playerDir[0] * 65536 / 256;
                            }
                            setFollow(followed, 100);
                        }
                        if (targetType == -13) {
                            // Example: playerDir[1] = 256 puts focusY 196608 and behindY 131072
                            // from the player on y.
                            final int focusY = py + playerDir[1] * 65536 * 3 / 256;
                            final int behindY = py + playerDir[1] * 65536 * 2 / 256;
                            final boolean notUnitAgent = !isUnitAgent(player);
                            final boolean inSight = !notUnitAgent &&
                                                    isFacingVector(px, behindY, player.velocity);
                            // orbiting latches: once in sight, the unit keeps orbiting for as long
                            // as the player is a UnitAgent.
                            if (inSight || (!notUnitAgent && orbiting)) {
                                orbiting = true;
                                setFollow(player, 100);
                                targetX = (px + centerX()) / 2;
                            } else {
                                orbiting = false;
                                setFollow(null, 100);
                                // The sign keeps the unit on its current side of the player,
                                // 131072 away on x.
                                final int side = centerX() - px >= 0 ? 1 : -1;
                                targetX = px + 131072 * side;
                            }
                            targetY = focusY;
                            moveTowardTarget(dt, -1);
                        }
                        if (isPolice) {
                            clear = isWithin(MainGameCanvas.gameScreen.player, catchUpRadius);
                            if (!clear) {
                                boolean due;
                                if (MainGameCanvas.getElapsedTime() - boostEnd > boostInterval) {
                                    due = true;
                                    // boostEnd holds the boost end time, so the next boost
                                    // needs boostInterval to pass after that end.
                                    boostEnd = MainGameCanvas.getElapsedTime() + boostDuration;
                                } else {
                                    due = false;
                                }
                                if (due) {
                                    final boolean facing = Math.abs(angleBetween(centerX(), centerY(),
                                                                                 player.centerX(),
                                                                                 player.centerY(),
                                                                                 velocity[0],
                                                                                 velocity[1])) <
                                                           32;
                                    // The boost is applied only while the unit faces the player
                                    // within 32.
                                    if (facing && !isUnitAgent(player))
                                        speed = bonusPoints2 + boostSpeed;
                                }
                            }
                        }
                    } else {
                        targetX = px;
                        targetY = py;
                        moveTowardTarget(dt, -1);
                        setFollow(player, 50);
                        if (!isVisible()) {
                            final int[] toPlayer = distanceTo(player);
                            final int dist2 = FF42D.sqr(toPlayer[0]) + FF42D.sqr(toPlayer[1]);
                            if (dist2 > FF42D.sqr(327680)) {
                                setTarget(-1, -1, 0, false);
                                AnimatedSprite.removeFromList(this);
                                MainGameCanvas.gameScreen.attackedThisTurn--;
                                setFollow(null, 100);
                            }
                        }
                    }
                } else {
                    targetX = px;
                    targetY = py;
                    moveTowardTarget(dt, -1);
                    setFollow(null, 100);
                }
                // The normal speed returns once the player is within catchUpRadius or the boost
                // time has passed.
                if (isPolice && boostEnd != -1 && (clear || MainGameCanvas
                        .getElapsedTime() > boostEnd))
                    speed = bonusPoints2;
                if (unitKind == 4)
                    updateAnimFrame(true);
            }
        }
        if (targetId != -1) {
            boolean followPath = true;
            // Kind 3 units halt and fire at waypoints whose flag bit matches the current phase.
            if (unitKind == 3) {
                final int path = AnimatedSprite.findMapPath(targetId);
                boolean halt = false;
                if (path != -1) {
                    final int waypointBits = AnimatedSprite.current.packedValueAt(path, pathIndex);
                    if (waypointBits != 0)
                        halt = (waypointBits & 1) != 0 && lightPhase == 1 ||
                               (waypointBits & 2) != 0 && lightPhase == 2 ||
                               (waypointBits & 4) != 0 && lightPhase == 3 ||
                               (waypointBits & 8) != 0 && lightPhase == 4;
                }
                if (halt) {
                    followPath = false;
                    stop(dt);
                }
            }
            if (followPath) {
                final int pathId = targetId;
                final int path = findMapPath(pathId);
                if (path != -1 && moveTowardTarget(dt, reachSq)) {
                    pathIndex = waypointIndex;
                    // pathStep is +1 forwards and -1 backwards along the path.
                    int nextPoint = pathIndex + pathStep;
                    if (nextPoint >= 0) {
                        if (nextPoint >= mapPathLength(path)) {
                            // Example for 5 points: stepping past index 4 in the default mode
                            // turns back to index 3 with pathStep -1.
                            switch (moveMode) {
                                default:
                                    pathStep = -1;
                                    nextPoint = mapPathLength(path) - 2;
                                    break;
                                case 0:
                                    arrived = 1;
                                    break;
                                case 1:
                                    // maxLoops -1 means unlimited loops; otherwise waypointCount
                                    // counts completed passes.
                                    if (fuel != -1) {
                                        waypointCount++;
                                        if (waypointCount == fuel) {
                                            arrived = 1;
                                            break;
                                        }
                                    }
                                    nextPoint = 0;
                                    break;
                                case 3:
                                    targetId = -1;
                                    break;
                            }
                        }
                    } else {
                        // Stepping before index 0 reverses to index 1 by default, or wraps to the
                        // last point in mode 1.
                        switch (moveMode) {
                            default:
                                pathStep = 1;
                                nextPoint = 1;
                                break;
                            case 0:
                                arrived = 1;
                                break;
                            case 1:
                                nextPoint = mapPathLength(path) - 1;
                                if (fuel != -1)
                                    waypointCount--;
                                break;
                            case 3:
                                targetId = -1;
                                break;
                        }
                    }
                    // In modes 0 and 3 nextPoint is out of range, so setWaypoint keeps the current
                    // target.
                    setWaypoint(pathId, nextPoint);
                }
            }
        } else {
            int target;
            switch (targetType) {
                // Without a path, only types -3 and -2 move; the target stays 196608 (3 * 65536)
                // from the current y, so it is never reached.
                default:
                    return;
                case -3:
                    moveTowardTarget(dt, -1);
                    target = centerY() - 196608;
                    break;
                case -2:
                    moveTowardTarget(dt, -1);
                    target = centerY() + 196608;
                    break;
            }
            targetY = target;
        }
    }

    /** True for a car of the player's class: the player's car is a UnitAgent of kind 1 too. */
    private static boolean isUnitAgent(AnimatedSprite s) {
        return s instanceof UnitAgent;
    }

    /** Turns a percentage 0..100 into an 8-bit fraction 0..256, the scale of the velocity vector. */
    private static int toFraction(int percent) {
        return percent * 256 / 100;
    }

    /** The cruise speed a chase order gives the unit. */
    public final void setRate(int rate) {
        if (guardB != GuardTable.values[19])
            return;
        bonusPoints2 = rate;
    }

    /** A unit is drawn until it is destroyed. */
    public final boolean isEnabled() {
        if (guardA != GuardTable.values[18])
            return false;
        return !animated;
    }

    // Integrity values checked against GuardTable before most methods run.
    public static int guardA = 59159;

    public static int guardB = 5417;
}
