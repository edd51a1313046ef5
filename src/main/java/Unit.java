/**
 * Drives one footballer of an 11-unit team. Attribute bytes become speeds and reach, order methods
 * store an orderType, a goal and a moveMode, and tickLogic runs a state machine on state,
 * orderType and animId that carries each order out and picks frames through setAnim. Possession
 * lives in static fields: holder has the ball, lastFocus had it last, and in this class holder
 * changes only in beginEngagement and disengage. Directions run 0 to 7, where 0 is negative y and
 * 2 is positive x. For the selected unit handleInput runs first each tick, issuing orders or a
 * pendingOrder that applyPendingOrder fires when the unit takes the ball.
 */
public final class Unit extends Actor {
    /**
     * The unit's own team. Its playerIndex picks the attribute block, stat counters and restart
     * side, and its units array holds the teammates that seekTarget searches. opponent supplies
     * the other eleven units and their keeper for the tackle and lead-pass checks.
     */
    public Battle side;
    public Battle opponent;
    /**
     * Index 0 to 10 within the team. Slot 0 takes the goalkeeping paths: other attribute formulas,
     * canPickUp, the dive and hold states, and its own sprite sets in setAnim.
     */
    public int slot;
    public int number;
    /**
     * The five speeds below come from baseSpeed through applyFitness. moveStep picks one of them
     * by moveMode and by whether the unit has the ball.
     */
    public int runSpeed;
    public int dribbleSpeed;
    public int walkSpeed;
    public int sprintSpeed;
    public int sprintDribbleSpeed;
    /**
     * Ticks a unit stays paused after being beaten or after a kick. Tackle backoffs scale it by
     * 3/4 or by 3/2.
     */
    public int recoveryTime;
    /**
     * For slot 0 this caps the ball speed it can still hold in a dive. For shots it widens the
     * random aim of a controlMode 1 team and adds random power.
     */
    public int variance;
    /**
     * Tackle range when it is larger than 3584. For slot 0 it widens the dive catch box, and for
     * slot 0 it can be negative.
     */
    public int reach;
    public int stamina = 5;
    /**
     * Read throughout as this unit's heading and distance to the ball. resolveAction is the only
     * method here that updates them.
     */
    public int targetDir;
    public int targetDist;
    /**
     * Set by autoSelect after it shoves the unit. While it is true, moveStep leaves the current
     * velocity alone even when needsPath asks for a new one. Nothing in this class clears it.
     */
    public boolean forceTurn;
    public int baseSpeed;
    public int baseRecovery;
    public int baseVariance;
    public int baseReach;
    public int fitness = 2;
    /**
     * arrived marks that a move order reached its goal. needsPath asks moveStep to compute a
     * velocity once on the next step, and every move order raises it.
     */
    public boolean arrived;
    public boolean needsPath;
    /**
     * Distance at which moveStep treats the goal as reached. It is 512 when a move starts, then
     * about half the last step speed plus 256, scaled like the velocity.
     */
    private int arriveRadius;
    /**
     * Frame before which isIdleReady stays false. delay sets it and every new order clears it.
     */
    private long waitUntil;
    /**
     * Tick state: 0 idle, 1 moving, 2 to 4 a pass, long kick or shot in progress, 5 tackle, 6
     * slide, 7 dive, 8 holding the ball in hand, 9 paused, and 12 waiting after animation 17.
     */
    public int state;
    /**
     * Order read by tickLogic while state is 0 or 1: 0 none, 1 move, 2 pass, 3 long kick, 4 shot,
     * 5 tackle, 6 slide, 7 dive, 8 hold.
     */
    private int orderType;
    public int facing;
    /**
     * Heading the unit is turning toward. tickLogic calls turnAndMove until facing matches it, and
     * only then runs the order.
     */
    protected int desiredDir;
    private int goalX;
    private int goalY;
    /**
     * Its meaning depends on orderType. For moves it picks the gait: 0 run, 1 and 2 walk, 3
     * run-turn, 4 and 5 step, 7 sprint-turn, 8 sprint. For passes it holds the receiver index. For
     * long kicks and shots it holds the strength passed to the launch.
     */
    private int moveMode;
    /**
     * -1 means none, 0 marking an opponent, 1 waiting to meet the ball with a pendingOrder, and 3
     * pressing toward a support point before tackling.
     */
    public int actionState = -1;
    private int targetIndex;
    /**
     * Kick queued for the next time the unit takes the ball: 2 pass, 3 long kick, 4 shot, -1 none.
     * beginEngagement clears it for every unit of both teams.
     */
    public int pendingOrder;
    /**
     * Direction for the queued kick, where -1 makes applyPendingOrder use the current facing.
     * rallyX and rallyY are the target used when the team's controlMode is not 0.
     */
    public int rallyDir;
    private int rallyX;
    private int rallyY;
    /**
     * Frame at which a pause in state 9 or state 12 may end.
     */
    private long pauseUntil;
    /**
     * Copy of goalX, goalY and moveMode taken when a kick starts. resolveAction launches toward
     * this copy even if new orders overwrite the goal during the animation.
     */
    private int holdX;
    private int holdY;
    private int holdMode;
    /**
     * Ball height when a volley (animation 13) starts. resolveAction lowers the ball from this
     * height toward 8192 over the release frames.
     */
    private int startEnergy;
    /**
     * Last unit to win the ball with a tackle or a slide. The next engageTarget counts a tackle
     * stat if that unit's team takes the ball, then clears this field.
     */
    private static Unit lastTackler = null;
    /**
     * Outputs of seekTarget: the target point and the teammate index. The index is -1 when the
     * point is only a distance ahead of the ball.
     */
    public static int targetX;
    public static int targetY;
    public static int targetUnit;
    /**
     * Aim span across the goal mouth. inShootingRange writes it and orderShot reads it.
     */
    public static int minY;
    public static int maxY;
    /**
     * Fallback dive target and height that startDive uses when nobody holds the ball.
     */
    public static int baseX;
    public static int baseY;
    public static int baseHeight;
    /**
     * diveMode is -2 for a tackle dive and -1 for a plain dive, then 2 close catch, 3 side dive or
     * 4 high dive once startDive picks the animation. diveTicks counts the ticks of the dive.
     */
    private static int diveTicks;
    private static int diveMode;
    /**
     * At most one unit is selected, because selectUnit clears the previous selectedUnit before
     * taking over.
     */
    public boolean selected = false;
    public static Unit selectedUnit;
    /**
     * pressMode is 0 idle, 2 charging a long pass, 3 charging a shot, or 4 turning for a few ticks
     * after a direction key is released. pressStep counts the charge up to 12, or the turn ticks
     * up to 6.
     */
    public static int pressMode;
    public static int pressStep = 0;
    public static int pressCount = 0;
    /**
     * Set 15 frames ahead when a charged kick is released.
     */
    public static long inputLockUntil;
    /**
     * Last direction key turned to, or -1 when none. pressMode 4 uses it to keep turning after the
     * key is let go.
     */
    private static int queuedDir;
    /**
     * sprinting selects the sprint speeds and gates guard runs. stopping tells toggleGuard to end
     * a guard run instead of starting one.
     */
    public boolean sprinting;
    private boolean stopping;
    /**
     * True while this unit has the ball. beginEngagement sets it and disengage clears it.
     */
    public boolean engaged;
    /**
     * holder has the ball and lastFocus released it last. guardUnit is the carrier whose sprint
     * released the ball through toggleGuard. reserveUnit is the holder at the moment a field
     * player last called disengage. holdTicks and lastFocusTicks count the ticks since the ball
     * was taken and since it was lost.
     */
    public static Unit holder;
    public static Unit lastFocus;
    public static Unit guardUnit;
    public static Unit reserveUnit;
    public static int holdTicks;
    public static int lastFocusTicks;
    /**
     * placed marks a unit committed to a run toward the ball's predicted position, one per team,
     * recorded in deployed. deployPhase steps 1 to 5 through updateDeploy and checkDeployedRun.
     */
    public boolean placed;
    public static Unit[] deployed = new Unit[2];
    private int deployPhase;
    private int deployEnergy;
    private int deployTicks;
    private boolean justPlaced;
    /**
     * Unit that was offside when deployed. If it is the next unit to take the ball,
     * beginEngagement awards an offside restart.
     */
    public static Unit pendingFocus;
    /**
     * Passed as the second argument of setAnimation in setAnim, then cleared. It is set on turns,
     * on sprite-set switches and on soft clears.
     */
    private boolean needsRefresh = false;
    private int animId;
    /**
     * seekTarget and the kick code read these right after the helper call. moveStep copies them
     * into velX and velY.
     */
    public static int velX2;
    public static int velY2;
    public int info0;
    public int info1;
    public int info2;
    public int info3;
    public int info4;
    public int info5;
    public int info6;
    public int info7;
    /**
     * role 103 gives slot 0 a faster walk. Roles 2 and 3 offer their predicted position in
     * seekTarget mode 0. Role 7 marks the presser for autoSelect.
     */
    public int role;
    public int info9;
    public int info10;
    public int info11;
    public int info12;
    public int info13;
    public int info14;
    public int info15;

    /**
     * Reads this unit's seven attribute bytes and sets the base stats that applyFitness derives
     * from. Field players and slot 0 use different formulas.
     */
    protected final void loadFrameTables() {
        // each team has 11 units with 7 stat bytes each
        int base = side.playerIndex * 77 + slot * 7;
        // Subtraction binds before the shift, so a byte a gives (1 - a) << 7. A byte of 0 yields
        // 1664 and a byte of 3 yields 1280.
        baseSpeed = 1536 + (1 - Game.playerAttributes[base + 0] << 7);
        byte recovery = Game.playerAttributes[base + 1];
        // Recovery ticks are 4 plus twice the byte, so a byte of 3 gives 10.
        baseRecovery = 4 + (recovery + recovery);
        if (slot == 0) {
            // For slot 0, each point of byte 2 removes 384 from variance and each point of byte 3
            // removes 256 from reach. A byte 3 of 3 gives a reach of -256.
            baseVariance = 4352 - Game.playerAttributes[base + 2] * 384;
            baseReach = 512 - (Game.playerAttributes[base + 3] << 8);
        } else {
            // For field players, byte 2 raises variance by 768 a point. A byte 3 of 1 gives a
            // reach of 2304 + (2 << 9) = 3328.
            baseVariance = 0 + Game.playerAttributes[base + 2] * 768;
            baseReach = 2304 + (3 - Game.playerAttributes[base + 3] << 9);
        }
        fitness = Game.playerAttributes[base + 4];
        // Game.homeLineup[slot] must be set here before any selectUnit call, because selectUnit
        // passes that entry to Game.setStaminaLabel.
        Game.homeLineup[slot] = Game.playerNames[0][slot];
        // Must follow the base values, since applyFitness derives everything from them.
        applyFitness(fitness);
    }

    /**
     * Derives the live stats from the base values. Each point of fitness below 4 costs 25 speed,
     * and fitness above 4 gives a bonus. Example: baseSpeed 1664 and fitness 2 give run 1614,
     * dribble 1358, walk 538, sprint 2017 and sprint dribble 1761.
     */
    public final void applyFitness(int fitness) {
        int penalty = 4 - fitness;
        runSpeed = baseSpeed - penalty * 25;
        arriveRadius = runSpeed;
        dribbleSpeed = runSpeed - 256;
        walkSpeed = runSpeed / 3;
        sprintSpeed = runSpeed * 5 >> 2;
        sprintDribbleSpeed = sprintSpeed - 256;
        recoveryTime = baseRecovery + penalty;
        // Lower fitness makes slot 0 steadier, since its variance falls 76 a point. It makes field
        // players less accurate, since their variance rises 153 a point. Reach shrinks for both.
        if (slot == 0) {
            variance = baseVariance - penalty * 76;
            reach = baseReach - penalty * 51;
            return;
        }
        variance = baseVariance + penalty * 153;
        reach = baseReach - penalty * 102;
    }

    /**
     * Tells callers the unit has finished its order. That needs facing reached, either no order or
     * a reached move goal, an expired wait, and an animation that is done or looping.
     */
    public final boolean isIdleReady() {
        // A move within 512 of its goal counts as arrived here, even before moveStep snaps the
        // unit onto the goal.
        if (orderType == 1 && Game.approxDist(goalX - posX, goalY - posY) <= 512) {
            arrived = true;
        }
        if (facing == desiredDir && (orderType == 0 || arrived) && Game.frameCounter >= waitUntil
                && (finished || looping)) {
            return true;
        }
        return false;
    }

    /**
     * With true the unit stops fully and goes back to state 0 and the stand animation. With false
     * only the order is dropped, and the current motion and animation carry on.
     */
    public final void clearOrder(boolean soft) {
        if (soft) {
            state = 0;
            orderType = 0;
            desiredDir = facing;
            needsRefresh = true;
            setAnim(0);
            arrived = false;
        } else {
            orderType = 0;
        }
        waitUntil = 0L;
    }

    /**
     * clearOrder is called first because it zeroes waitUntil.
     */
    public final void delay(int frames) {
        clearOrder(false);
        waitUntil = Game.frameCounter + frames;
    }

    /**
     * Plain run order. Facing is only retargeted for goals farther than 1024, so a short nudge
     * keeps the unit's facing.
     */
    public final void moveTo(int x, int y) {
        int heading = directionTo(x - posX, y - posY);
        int dist = Game.approxDist(posX - x, posY - y);
        orderType = 1;
        if (dist > 1024) {
            desiredDir = heading;
        }
        this.goalX = x;
        this.goalY = y;
        moveMode = 0;
        arrived = false;
        needsPath = true;
        waitUntil = 0L;
    }

    /**
     * Same as moveTo, but facing is retargeted beyond 512. It is used for marking and for stepping
     * onto the ball.
     */
    public final void moveToNear(int x, int y) {
        int heading = directionTo(x - posX, y - posY);
        orderType = 1;
        if (Game.approxDist(posX - x, posY - y) > 512) {
            desiredDir = heading;
        }
        goalX = x;
        goalY = y;
        moveMode = 0;
        arrived = false;
        needsPath = true;
        waitUntil = 0L;
    }

    /**
     * Move order that chooses between running and walking. The walking gaits, moveMode 1 and 2,
     * keep the current facing so the unit can shuffle while watching the ball.
     */
    public final void orderMove(int x, int y, boolean sprint) {
        int heading = directionTo(x - posX, y - posY);
        int turn;
        // The unit runs when the turn is at most one step, when it is not facing the ball, when it
        // has the ball or is deployed, or when the goal is beyond 12288. Otherwise it is facing
        // the ball with a close goal that would need a wider turn.
        if ((turn = turnDelta(facing, heading)) >= -1 && turn <= 1 || targetDir != facing || engaged || placed
                || Game.approxDist(posX - x, posY - y) > 12288) {
            orderType = 1;
            if (Game.approxDist(posX - x, posY - y) > 512) {
                desiredDir = heading;
            }
            goalX = x;
            goalY = y;
            // A non-sprint order during a restart, or any target within 51200, uses the normal
            // run. Everything else becomes a sprint (moveMode 8) with the sprinting flag set.
            if (!sprint && (Battle.state != 0 || Game.approxDist(posX - x, posY - y) <= 51200)) {
                sprinting = false;
                stopping = true;
                moveMode = 0;
            } else {
                sprinting = true;
                stopping = false;
                moveMode = 8;
            }
        } else {
            // Walk branch, where desiredDir is left alone. Example: facing 2 toward the ball with
            // a goal behind at direction 6 gives turnDelta 4, so moveMode 2 walks backward. A turn
            // of 2 or 3 gives moveMode 1.
            orderType = 1;
            goalX = x;
            goalY = y;
            if (turn == 4) {
                moveMode = 2;
            } else {
                moveMode = 1;
            }
        }
        arrived = false;
        needsPath = true;
        waitUntil = 0L;
    }

    /**
     * Turning while sprinting selects the sprint-turn mode 7, otherwise the run-turn mode 3.
     */
    public final void turnTo(int dir) {
        desiredDir = dir;
        moveMode = sprinting ? 7 : 3;
        // orderType 1 sends the next tick to moveStep. There, modes 3 and 7 steer by facing, the
        // ball or the mark point, and never read goalX or goalY.
        orderType = 1;
        arrived = false;
        waitUntil = 0L;
    }

    public final void faceDirection(int dir) {
        // -1 means face the ball. Only a controlMode 1 unit drops its order to turn. For other
        // teams the order is kept and resumes once tickLogic has turned the unit.
        if (dir == -1) {
            desiredDir = targetDir;
        } else {
            desiredDir = dir;
        }
        if (side.controlMode == 1) {
            clearOrder(false);
        }
    }

    /**
     * Pass order. goalX and goalY are the receiver's point, led forward in open play when
     * side.attackX of the target is not negative.
     */
    public final void approach(int x, int y) {
        orderType = 2;
        goalX = x;
        goalY = y;
        if (Battle.state == 0 && side.attackX(goalX) >= 0) {
            int dist;
            int offset;
            // The lead is a quarter of the pass distance, capped so that distance plus lead stays
            // at 65536. A 40000 pass leads by 10000, but a 60000 pass leads only by 5536.
            if ((offset = (dist = Game.approxDist(goalX - posX, goalY - posY)) >> 2) > 65536 - dist) {
                offset = 65536 - dist;
            }
            if (!side.attacksRight) {
                offset = -offset;
            }
            int aheadX;
            // The led point is clamped to ±132608 in x.
            if ((aheadX = goalX + offset) >= 132608) {
                aheadX = 132608;
            } else if (aheadX <= -132608) {
                aheadX = -132608;
            }
            boolean blocked = false;
            // If any unit of the team referenced by `opponent` stands within a 7680 box around the
            // lead point, the unmodified target is kept instead.
            for (int k = 0; k < 11; k++) {
                if (opponent.units[k].posX >= aheadX - 7680 && opponent.units[k].posX <= aheadX + 7680
                        && opponent.units[k].posY >= goalY - 7680 && opponent.units[k].posY <= goalY + 7680) {
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                goalX = aheadX;
            }
        }
        // For a short pass, moveMode holds the teammate that the last seekTarget found, -1 for
        // none. performKick later reads moveMode as holdMode.
        moveMode = targetUnit;
    }

    /**
     * Long kick order. mode becomes moveMode and is later passed to the launch as its strength.
     */
    public final void orderAttackAt(int x, int y, int mode) {
        orderType = 3;
        goalX = x;
        goalY = y;
        moveMode = mode;
    }

    public final void orderShot(int power) {
        // Match phase 99 is the penalty shootout. Shooting in it sets the kick's judging 25 frames
        // ahead.
        if (Game.matchPhase == 99) {
            Battle.kickoffTime = Game.frameCounter + 25L;
            Battle.kickoffReady = false;
        }
        // When in range, goalX is the goal line in the attacking direction, and the aim and power
        // are set below.
        if (inShootingRange()) {
            orderType = 4;
            goalX = side.attacksRight ? 135168 : -135168;
            if (side.controlMode == 0) {
                // The team with controlMode 0 aims by sweeping across the mouth with the power
                // marker, so the aim point moves from minY to maxY over 45 ticks starting at 114.
                // The other team aims at random, widened by its variance.
                goalY = minY + (maxY - minY) * (Game.powerMarker - 114) / 45;
            } else {
                goalY = Game.randomRange(minY - variance, maxY + variance);
            }
            // Power gains a random extra from 0 to variance.
            moveMode = power + Game.randomRange(0, variance);
            return;
        }
        // Out of range the shot becomes a long kick in the facing direction. applyPendingOrder
        // checks orderType afterward to tell which case ran.
        orderType = 3;
        seekTarget(facing, 2);
        goalX = targetX;
        goalY = targetY;
        moveMode = 0;
    }

    public final void orderTackle() {
        // Tackles are not ordered while the keeper of `opponent` is in state 8.
        if (opponent.keeper.state != 8) {
            orderType = 5;
        }
    }

    public final void orderSlideTackle() {
        // Same guard as orderTackle. orderType 6 leads tickLogic to startSlide.
        if (opponent.keeper.state != 8) {
            orderType = 6;
        }
    }

    public final void orderDive() {
        // tickLogic checks orderType 7 before any turning, so the dive starts as soon as the
        // current animation has finished, whatever the facing.
        orderType = 7;
    }

    /**
     * Starts marking unit targetIndex of `opponent`. tickLogic uses it each tick while actionState
     * is 0.
     */
    public final void assignTarget(int targetIndex) {
        actionState = 0;
        this.targetIndex = targetIndex;
    }

    public final void clearAction() {
        actionState = -1;
    }

    @Override
    public final void tickLogic() {
        // Counts the ticks since deploy. checkDeployedRun uses it to lower a hanging ball over
        // four ticks.
        if (placed) {
            deployTicks++;
        }
        // Input is read first so that orders issued this tick are acted on in the same tick.
        if (selected) {
            handleInput();
        }
        // lastFocusTicks is shared, and only the lastFocus unit advances it. canEngage and
        // canPickUp refuse the ball for 3 ticks after a release.
        if (engaged) {
            holdTicks++;
        } else if (lastFocus == this) {
            lastFocusTicks++;
        }
        // Marking: computeMarkPoint leaves its point in Battle.cursorX and cursorY. The move is
        // re-issued while the unit is already running (animation 1) or when the point is more than
        // 2560 away, so a unit standing near its mark stays put.
        if (actionState == 0) {
            Unit target = opponent.units[targetIndex];
            side.computeMarkPoint(target.slot, Battle.teams[side.playerIndex].markMode);
            if (animId == 1 || Game.approxDist(Battle.cursorX - posX, Battle.cursorY - posY) > 2560) {
                moveToNear(Battle.cursorX, Battle.cursorY);
            }
        }
        switch (state) {
            case 0:
            case 1:
                // While a one-shot animation plays, only animations 2 to 7 may still pick up or
                // win the ball. Animations 8 or 10 with the ball keep it following the unit. All
                // other animations wait.
                if (!finished && !looping) {
                    if (animId != 2 && animId != 3 && animId != 4 && animId != 5 && animId != 6 && animId != 7) {
                        if (animId != 8 && animId != 10 || !engaged) {
                            break;
                        }
                        Actor.beginFollow(this);
                        return;
                    }
                    if (canPickUp()) {
                        pickUpBall();
                        return;
                    }
                    if (canEngage()) {
                        engageTarget();
                        return;
                    }
                    break;
                }
                // A finished animation 8 that ended without the ball pauses the unit for its
                // recovery time.
                if (animId == 8 && !engaged) {
                    pauseFor(recoveryTime);
                    return;
                }
                // A dive order is served before any turning, so the keeper does not first rotate
                // toward desiredDir.
                if (orderType == 7) {
                    startDive(false);
                    return;
                }
                // Turning comes before the order. A pickup or a ball win can still interrupt the
                // turn, and a sprinting guardUnit already facing the ball skips the turn for this
                // tick.
                if (desiredDir != facing) {
                    if (canPickUp()) {
                        pickUpBall();
                        return;
                    }
                    if (canEngage()) {
                        engageTarget();
                        return;
                    }
                    if (sprinting && guardUnit == this && facing == targetDir) {
                        break;
                    }
                    turnAndMove();
                    return;
                }
                // facing now equals desiredDir, so the order runs. Order 7 never reaches this
                // switch because it returned above.
                switch (orderType) {
                    case 0:
                        returnToIdle();
                        break;
                    case 1:
                        moveStep();
                        break;
                    case 2:
                        performKick(2, false);
                        break;
                    case 3:
                        performKick(3, false);
                        break;
                    case 4:
                        performKick(4, false);
                        break;
                    case 5:
                        startTackle();
                        break;
                    case 6:
                        startSlide();
                        break;
                    case 8:
                        holdBall();
                        break;
                    default:
                        break;
                }
                // After the order step, a pickup or a ball win overrides whatever the step set up.
                if (canPickUp()) {
                    pickUpBall();
                    return;
                }
                if (canEngage()) {
                    engageTarget();
                    return;
                }
                break;
            case 2:
            case 3:
            case 4:
                // When the kick is finished, a unit outside ±86016 in y walks back inside. For
                // example, posY 90000 gives orderMove(posX, 86016). Otherwise the unit pauses for
                // half its recovery time.
                if (finished) {
                    if (posY > 86016) {
                        returnToIdle();
                        orderMove(posX, 86016, false);
                        return;
                    }
                    if (posY < -86016) {
                        returnToIdle();
                        orderMove(posX, -86016, false);
                        return;
                    }
                    pauseFor(recoveryTime >> 1);
                    return;
                }
                // During the kick, resolveAction carries the ball and releases it, running once
                // each tick.
                if (engaged) {
                    resolveAction();
                    return;
                }
                break;
            case 5:
                // When the tackle is over, checkTackleEvents runs first. The unit then pauses if
                // anyone holds the ball, or goes idle if the ball is loose.
                if (finished) {
                    checkTackleEvents();
                    if (holder != null) {
                        pauseFor(recoveryTime);
                        return;
                    }
                    returnToIdle();
                    return;
                }
                // Only the first two frames of the tackle animation can win the ball, and the
                // later frames just play out.
                if (frameIndex < 2) {
                    tackleStep();
                    return;
                }
                break;
            case 6:
                if (finished) {
                    checkTackleEvents();
                    if (holder != null) {
                        pauseFor(recoveryTime);
                        return;
                    }
                    returnToIdle();
                    return;
                }
                // A slide can win the ball on frames 0 to 2.
                if (frameIndex < 3) {
                    slideStep();
                    return;
                }
                break;
            case 7:
                diveStep();
                return;
            case 8:
                // Without the ball the hold order is dropped while the animation finishes.
                if (!engaged) {
                    clearOrder(false);
                }
                // A selected keeper that has held the ball for more than 50 ticks kicks out
                // automatically, toward a point 122880 ahead of the ball along its facing.
                if (selected && holdTicks > 50) {
                    seekTarget(facing, 3);
                    orderAttackAt(targetX, targetY, 7680);
                }
                // The holding animations chain 101 to 106 to holdBall's 107. A 107 that ends
                // outside the unit's own penalty area in open play is a foul.
                if (finished) {
                    if (animId == 101) {
                        Actor.keeperHolding = true;
                        setAnim(106);
                        return;
                    }
                    if (animId == 106) {
                        holdBall();
                        return;
                    }
                    if (animId == 107 && Battle.state == 0 && !side.inPenaltyArea(posX, posY)) {
                        commitFoul();
                        return;
                    }
                    // A long kick ordered while holding starts the distribution. The target is
                    // saved first, because startDistribution changes orderType.
                    if (orderType == 3) {
                        holdX = goalX;
                        holdY = goalY;
                        holdMode = moveMode;
                        startDistribution();
                        return;
                    }
                }
                break;
            case 9:
                // In state 9, the unit stops once the animation ends. Animation 17 moves it to
                // state 12 with animation 31, and others stand until pauseUntil. While the
                // animation plays, the unit slows through dampVelocity.
                if (finished) {
                    velY = 0;
                    velX = 0;
                    if (animId == 17) {
                        enterHold();
                        return;
                    }
                    if (pauseUntil <= Game.frameCounter) {
                        returnToIdle();
                        return;
                    }
                    setAnim(0);
                    return;
                }
                dampVelocity();
                return;
            case 12:
                // State 12 is left only when the animation is done and the pause has expired.
                if (finished && pauseUntil <= Game.frameCounter) {
                    returnToIdle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies frictionX and frictionY, setting an axis to 0 rather than letting it change sign.
     * Example: velX 100 with frictionX -30 goes 70, 40, 10, then 0 instead of -20.
     */
    private void dampVelocity() {
        if (velX != 0) {
            if (velX > 0 && velX + frictionX < 0 || velX < 0 && velX + frictionX > 0) {
                velX = 0;
            } else {
                velX += frictionX;
            }
        }
        if (velY != 0) {
            if (velY > 0 && velY + frictionY < 0 || velY < 0 && velY + frictionY > 0) {
                velY = 0;
                return;
            }
            velY += frictionY;
        }
    }

    /**
     * Stops the unit in place. An engaged unit is then passed to Actor.beginFollow.
     */
    public final void returnToIdle() {
        velX = 0;
        velY = 0;
        state = 0;
        orderType = 0;
        desiredDir = facing;
        setAnim(0);
        if (engaged) {
            Actor.beginFollow(this);
        }
    }

    /**
     * Advances a move order by one tick. It checks arrival for goal moves, sets the velocity by
     * gait, scales it by Game.speedScale, and keeps state and orderType at 1.
     */
    private void moveStep() {
        if (moveMode == 0 || moveMode == 1 || moveMode == 2 || moveMode == 8) {
            // A fresh move uses 512. A running unit keeps the radius derived from last tick's
            // speed, which grows with the step length.
            if (state != 1) {
                arriveRadius = 512;
            }
            if (Game.approxDist(goalX - posX, goalY - posY) <= arriveRadius) {
                arrived = true;
                posX = goalX;
                posY = goalY;
            }
            // An unselected ball carrier also counts as arrived once its next step would take it
            // farther from the goal.
            if (!arrived && !selected && engaged) {
                arrived = Game.approxDist(goalX - (posX + velX), goalY - (posY + velY)) > Game.approxDist(goalX - posX,
                        goalY - posY);
            }
            // A sprint that arrives drops to stopping. The guardUnit ignores arrival and keeps
            // running.
            if (arrived) {
                if (moveMode == 8) {
                    sprinting = false;
                    stopping = true;
                }
                if (this != guardUnit) {
                    returnToIdle();
                    return;
                }
            }
        }
        // speed stays -1 when no new velocity is due, which leaves last tick's velX and velY
        // untouched below.
        int speed = -1;
        switch (moveMode) {
            case 0:
                if (needsPath && !forceTurn) {
                    // Battle.state 101 forces a fixed speed of 768, whatever the attributes.
                    if (Battle.state == 101) {
                        speed = 768;
                    } else {
                        speed = engaged ? dribbleSpeed : runSpeed;
                    }
                    setVelocity(speed, goalX - posX, goalY - posY);
                    needsPath = false;
                }
                setAnim(1);
                break;
            case 1:
            case 2:
                if (engaged) {
                    returnToIdle();
                    desiredDir = facing;
                    return;
                }
                if (needsPath && !forceTurn) {
                    // Slot 0 with role 103 walks four times faster.
                    if (slot == 0 && role == 103) {
                        speed = walkSpeed << 2;
                    } else {
                        speed = walkSpeed;
                    }
                    setVelocity(speed, goalX - posX, goalY - posY);
                    needsPath = false;
                }
                if (moveMode == 2) {
                    setAnim(24);
                    break;
                }
                setAnim(23);
                break;
            case 3: {
                // Run-turn. With the ball loose and faced, the unit runs at the ball. It runs
                // straight along facing when the ball is loose but not faced, when its own team
                // holds the ball, during a selected restart, or when the mark point is more than
                // one step off facing. Otherwise it runs to computeMarkPoint's point and faces it.
                int markDir = 0;
                if (holder != null) {
                    side.computeMarkPoint(holder.slot, 1);
                    markDir = directionTo(Battle.cursorX - posX, Battle.cursorY - posY);
                }
                speed = engaged ? dribbleSpeed : runSpeed;
                if (holder == null && facing == targetDir) {
                    setVelocity(speed, Actor.ball.posX - posX, Actor.ball.posY - posY);
                } else if (selected && Battle.restartActive || holder == null
                        || holder.side.playerIndex == side.playerIndex || Math.abs(turnDelta(facing, markDir)) > 1) {
                    setStepFromDir(speed, facing);
                } else {
                    setVelocity(speed, Battle.cursorX - posX, Battle.cursorY - posY);
                    facing = markDir;
                }
                setAnim(1);
                break;
            }
            case 4:
            case 5:
                if (engaged) {
                    returnToIdle();
                    desiredDir = facing;
                    return;
                }
                speed = walkSpeed;
                // goalX serves here as the direction index 0 to 7 for setStepFromDir.
                setStepFromDir(speed, goalX);
                if (moveMode == 5) {
                    setAnim(24);
                    break;
                }
                setAnim(23);
                break;
            case 7:
                // Sprint-turn. A unit that is neither the guard nor facing the ball keeps
                // sprinting straight. Otherwise it turns toward the ball and drops out of the
                // sprint, or sprints at the ball once it is faced.
                if (guardUnit != this && !engaged) {
                    speed = sprintSpeed;
                } else {
                    speed = sprintDribbleSpeed;
                }
                if (guardUnit != this && facing != targetDir) {
                    setStepFromDir(speed, facing);
                } else {
                    if (targetDir != facing) {
                        desiredDir = targetDir;
                        turnAndMove();
                        sprinting = false;
                        stopping = true;
                        return;
                    }
                    setVelocity(speed, Actor.ball.posX - posX, Actor.ball.posY - posY);
                }
                setAnim(30);
                break;
            case 8:
                if (needsPath && !forceTurn) {
                    // Sprint speed drops to the dribble value with the ball or as guardUnit.
                    // Battle.state 101 forces 1536.
                    if (guardUnit != this && !engaged) {
                        speed = sprintSpeed;
                    } else {
                        speed = sprintDribbleSpeed;
                    }
                    if (Battle.state == 101) {
                        speed = 1536;
                    }
                    setVelocity(speed, goalX - posX, goalY - posY);
                    needsPath = false;
                }
                setAnim(30);
                break;
            default:
                break;
        }
        // Any new velocity is rescaled so that its Game.isoDistance equals speed * speedScale /
        // 256, and arriveRadius is scaled alike. Example: speed 1600 gives a raw radius of 800 +
        // 256 = 1056 before scaling.
        if (speed != -1) {
            arriveRadius = (speed >> 1) + 256;
            velX = velX2;
            velY = velY2;
            int scaled = speed * Game.speedScale >> 8;
            int len;
            if ((len = Game.isoDistance(velX, velY)) != 0) {
                velX = velX * scaled / len;
                velY = velY * scaled / len;
                arriveRadius = arriveRadius * scaled / len;
            }
        }
        // Outside open play, facing snaps to the velocity direction for the run and sprint gaits,
        // and the animation is set again for the new facing. In open play facing changes only by
        // turning.
        if (Battle.state != 0 && facing != directionTo(velX, velY) && (velX != 0 || velY != 0)
                && (moveMode == 0 || moveMode == 8 || moveMode == 3 || moveMode == 7)) {
            facing = directionTo(velX, velY);
            setAnim(animId);
        }
        state = 1;
        orderType = 1;
        // With the ball, a sprint hands off to toggleGuard. Otherwise the ball follows the unit.
        if (engaged) {
            if (state == 1 && sprinting) {
                toggleGuard();
                return;
            }
            Actor.beginFollow(this);
        }
    }

    /**
     * Used during restarts when the ball is more than 1024 away. The unit runs straight at it at
     * runSpeed, and performKick retries the kick next tick because orderType is unchanged.
     */
    private void runToBall() {
        setVelocity(runSpeed, Actor.ball.posX - posX, Actor.ball.posY - posY);
        velX = velX2;
        velY = velY2;
        needsPath = false;
        setAnim(1);
    }

    /**
     * The unit walks at walkSpeed along the ball's own direction while the ball is too high to
     * kick.
     */
    private void matchBallVelocity() {
        setVelocity(walkSpeed, Actor.ball.velX, Actor.ball.velY);
        velX = velX2;
        velY = velY2;
        setAnim(1);
    }

    /**
     * disengage clears guardUnit, so guardUnit is set only after it. With stopping set, the guard
     * run ends and the ball follows the unit again.
     */
    private void toggleGuard() {
        if (stopping) {
            guardUnit = null;
            Actor.beginFollow(this);
            return;
        }
        disengage();
        guardUnit = this;
        Actor.beginLanding(this);
    }

    /**
     * Turns up to two steps toward desiredDir per call, or a whole reversal at once. The unit
     * stops unless the turn is a single step. With the ball, glideTo moves the ball 1024 ahead
     * along the new facing over pushSteps ticks.
     */
    private void turnAndMove() {
        // A ball carrier with the ball above 1024 cannot turn, and goes idle instead.
        if (engaged && Actor.ball.posZ > 1024) {
            returnToIdle();
            return;
        }
        int pushSteps = 4;
        int turn;
        if ((turn = turnDelta(facing, desiredDir)) != 1 && turn != -1 || placed) {
            velX = 0;
            velY = 0;
        }
        // Example: facing 0 with desiredDir 5 gives turnDelta -3, clamped to -2, so facing becomes
        // 6. The next call's turnDelta is -1, and facing reaches 5.
        if (turn == 3) {
            turn = 2;
        } else if (turn == -3) {
            turn = -2;
        }
        // pushSteps is 1 for a single-step turn, 5 with the sprint-turn animation 29, and 4
        // otherwise.
        switch (turn) {
            case -3:
            case 3:
            case 4:
                if (state == 1 && (sprinting || !engaged)) {
                    needsRefresh = true;
                    setAnim(29);
                    pushSteps = 5;
                } else {
                    needsRefresh = true;
                    setAnim(7);
                    pushSteps = 4;
                }
                facing = facing + turn & 7;
                break;
            case -2:
                if (engaged) {
                    needsRefresh = true;
                    setAnim(4);
                } else if (state == 1 && sprinting) {
                    needsRefresh = true;
                    setAnim(29);
                    pushSteps = 5;
                }
                facing = facing - 2 & 7;
                break;
            case -1:
            case 1:
                facing = facing + turn & 7;
                pushSteps = 1;
                break;
            case 2:
                if (engaged) {
                    needsRefresh = true;
                    setAnim(5);
                }
                facing = facing + 2 & 7;
                break;
            default:
                break;
        }
        if (engaged) {
            setStepFromDir(1024, facing);
            Actor.glideTo(posX + velX2, posY + velY2, pushSteps);
        }
    }

    /**
     * Starts state 9. For animations 16 and 17, which tackles set on a beaten holder, the unit
     * keeps moving at runSpeed along facing while friction stops it in 5 or 9 ticks. Example: velX
     * 1600 with 5 steps gives frictionX -320. Any other animation stops the unit dead.
     */
    private void pauseFor(int duration) {
        pauseUntil = Game.frameCounter + duration;
        if (animId != 16 && animId != 17) {
            velX = 0;
            velY = 0;
            frictionY = 0;
            frictionX = 0;
        } else {
            int steps = 5;
            if (animId == 17) {
                steps = 9;
            }
            setSpeedAlong(runSpeed, facing);
            velX = velX2;
            velY = velY2;
            frictionX = -velX / steps;
            frictionY = -velY / steps;
        }
        state = 9;
        orderType = 0;
        // A finished animation is replaced by the stand animation, while a running one plays out
        // first.
        if (finished) {
            setAnim(0);
        }
    }

    private void commitFoul() {
        // matchMode 2 suppresses fouls. A foul inside the penalty area gives the other team
        // restart type 8 at ±103936 on the spot side. A foul anywhere else gives restart type 7 at
        // the foul position.
        if (Game.matchMode != 2) {
            if (side.inPenaltyArea(posX, posY)) {
                Battle.setState(8, 1 - side.playerIndex, Battle.activeTeam == side.playerIndex ? -103936 : 103936, 0);
            } else {
                Battle.setState(7, 1 - side.playerIndex, posX, posY);
            }
            Game.countStat(side.playerIndex, Game.statFouls);
        }
    }

    /**
     * Enters state 12, where animation 17 becomes 31 while the unit waits.
     */
    private void enterHold() {
        state = 12;
        if (animId == 17) {
            setAnim(31);
        }
    }

    public final boolean isBallNear(int mode) {
        return Actor.isNearTrailPoint(posX, posY, mode);
    }

    public final boolean isBallCatchable(int mode) {
        return Actor.isInsideTrailSegment(posX, posY, mode);
    }

    /**
     * Run-onto-ball logic for a deployed unit, called from canEngage. Phase 5 lowers a ball
     * hanging in the air. Otherwise, after arrival, a catchable ball fires the queued order, or
     * enters phase 5 when none is queued.
     */
    private void checkDeployedRun() {
        if (Actor.ball.posZ < 23040) {
            if (deployPhase == 5) {
                if (Actor.ballState == 1 && isBallNear(4)) {
                    if (deployTicks <= 4) {
                        // The height falls linearly from deployEnergy to 5121 over four ticks.
                        // Example: deployEnergy 9216 at tick 2 gives 5121 + (4096 * 2 >> 2) =
                        // 7169.
                        Actor.ball.posZ = 5121 + ((deployEnergy - 5120) * (4 - deployTicks) >> 2);
                        return;
                    }
                    Actor.ball.posZ = 5121;
                    return;
                }
            } else if (arrived) {
                boolean canIssue = false;
                // justPlaced allows one check with the wider trail test 4 on the first arrival.
                // That check counts only when the ball's trail point 2 is above 5120.
                if (justPlaced && Actor.ballState == 1 && isBallCatchable(4)) {
                    justPlaced = false;
                    if (Actor.trailZ[2] > 5120) {
                        canIssue = true;
                    }
                }
                // Pass orders need trail test 1, and other orders need test 3.
                if (canIssue || pendingOrder == 2 && isBallCatchable(1) || pendingOrder != 2 && isBallCatchable(3)) {
                    if (pendingOrder == -1) {
                        deployPhase = 5;
                        deployEnergy = Actor.ball.posZ;
                        deployTicks = 0;
                        return;
                    }
                    applyPendingOrder();
                }
            }
        }
    }

    /**
     * Whether the unit may take a loose ball this tick. This holds only in open play, and the unit
     * that just lost the ball must wait 3 ticks. When the ball is out of reach it also drives
     * checkDeployedRun as a side effect.
     */
    public final boolean canEngage() {
        if (Battle.state != 0) {
            return false;
        }
        if (holder != null) {
            return false;
        }
        if (lastFocus == this && lastFocusTicks < 3) {
            return false;
        }
        // Within 20480, a ball within 1024 and no higher than 6656 is taken at once. A farther
        // ball is taken only if it or its trail point 0 is that low and the trail test passes.
        if (targetDist < 20480) {
            if (targetDist <= 1024 && Actor.ball.posZ <= 6656) {
                return true;
            }
            if ((Actor.ball.posZ <= 6656 || Actor.trailZ[0] <= 6656) && isBallCatchable(0)) {
                return true;
            }
        }
        if (placed && this != guardUnit) {
            checkDeployedRun();
        }
        return false;
    }

    private void engageTarget() {
        // A teammate of the last tackler taking the ball credits the tackle to that team.
        if (lastTackler != null && lastTackler.side.playerIndex == side.playerIndex) {
            Game.countStat(side.playerIndex, Game.statTackles);
        }
        lastTackler = null;
        // A ball from a teammate in ball state 0 or 1 counts as a received pass and earns
        // momentum.
        if (lastFocus != this && lastFocus.side.playerIndex == side.playerIndex
                && (Actor.ballState == 0 || Actor.ballState == 1)) {
            Game.countStat(side.playerIndex, Game.statPassesReceived);
            // A forward pass received in the opponent's half with no unit of `opponent` within 8192
            // of the ball earns double momentum, plus a popup when the passer is on the
            // controlMode 0 team.
            if ((side.attacksRight && lastFocus.posX < posX && posX > 0
                    || !side.attacksRight && lastFocus.posX > posX && posX < 0) && Battle.state == 0) {
                boolean foundHealthy = true;
                for (int k = 0; k < 11; k++) {
                    // Checks each opposing unit's targetDist, which is its distance to the ball.
                    if (opponent.units[k].targetDist < 8192) {
                        foundHealthy = false;
                        break;
                    }
                }
                if (foundHealthy) {
                    if (lastFocus.side.controlMode == 0) {
                        Game.popupState = 1;
                        Actor.popup.setAnimation(0, true);
                    }
                    side.addMomentum(20);
                } else {
                    side.addMomentum(10);
                }
            } else {
                side.addMomentum(10);
            }
        }
        int heading = directionTo(Actor.ball.velX, Actor.ball.velY);
        Math.abs(turnDelta(velX == 0 && velY == 0 ? heading : directionTo(velX, velY), heading));
        if (!applyPendingOrder()) {
            // adjacent means a rallyDir was chosen and it differs from facing.
            boolean adjacent = rallyDir != -1 && rallyDir != facing;
            // Sprinting onto the ball with no change of direction keeps the run. The unit that
            // released the ball last and now retakes it calls toggleGuard, and anyone else stops
            // sprinting with the ball.
            if (!adjacent && state == 1 && sprinting) {
                beginEngagement();
                if (this == lastFocus) {
                    toggleGuard();
                    return;
                }
                sprinting = false;
                stopping = true;
                return;
            }
            // A chosen direction turns the unit toward it at once, moving the ball with the turn,
            // and the order is cleared.
            if (adjacent) {
                desiredDir = rallyDir;
                beginEngagement();
                turnAndMove();
                orderType = 0;
                return;
            }
            // A ball above 4096 that someone else touched is knocked on by fallBack, unless the
            // ball state is 4 or 5.
            if (lastFocus != this && Actor.ball.posZ > 4096 && Actor.ballState != 4 && Actor.ballState != 5) {
                fallBack();
                return;
            }
            chaseOrAttack();
        }
    }

    /**
     * Claims and at once releases the ball, so the holder and lastFocus bookkeeping updates. It
     * then launches the ball with kind 5 toward a point 512 past it along facing.
     */
    private void fallBack() {
        returnToIdle();
        setAnim(10);
        beginEngagement();
        disengage();
        setStepFromDir(512, facing);
        Actor.launchTowards(5, Actor.ball.posX + velX2, Actor.ball.posY + velY2, 0);
    }

    /**
     * First touch on a low ball. The ball is pushed to a point 1024 ahead along facing plus the
     * unit's velocity times wantTurn, reached over wantTurn ticks. A still ball, or one running
     * the same way, uses 2. A ball against the facing (animation 8) or behind the unit (animation
     * 10) uses 4.
     */
    private void chaseOrAttack() {
        int wantTurn;
        if (Actor.ball.velX == 0 && Actor.ball.velY == 0) {
            wantTurn = 2;
        } else if (Math.abs(turnDelta(facing, directionTo(Actor.ball.velX, Actor.ball.velY))) >= 2) {
            // A ball in state 0 within 1024 that comes against the facing is first snapped in
            // front of the unit.
            if (targetDist < 1024 && Actor.ballState == 0) {
                setStepFromDir(1024, facing);
                Actor.ball.posX = posX + velX2;
                Actor.ball.posY = posY + velY2;
            }
            setAnim(8);
            wantTurn = 4;
        } else if (isBehind(Actor.ball.posX, Actor.ball.posY)) {
            setAnim(10);
            wantTurn = 4;
        } else {
            wantTurn = 2;
        }
        if (velX == 0 && velY == 0) {
            setStepFromDir(1024, facing);
        } else {
            setStepFromDir(1024, facing);
        }
        beginEngagement();
        // Example: velX 300, facing 2 and wantTurn 2 give a target 1024 + 600 ahead in x, reached
        // in 2 ticks.
        Actor.glideTo(posX + velX2 + velX * wantTurn, posY + velY2 + velY * wantTurn, wantTurn);
    }

    /**
     * Fires a queued kick when the ball is taken. Each branch saves orderType because approach,
     * orderAttackAt and orderShot overwrite it, restores it afterward, then calls performKick with
     * immediate set, which reads the stored goal and moveMode.
     */
    private boolean applyPendingOrder() {
        int savedOrder = orderType;
        if (pendingOrder == 2) {
            // A controlMode 0 team aims through seekTarget along rallyDir. Other teams use rallyX
            // and rallyY.
            if (side.controlMode == 0) {
                if (rallyDir == -1) {
                    rallyDir = facing;
                }
                seekTarget(rallyDir, 0);
                approach(targetX, targetY);
            } else {
                approach(rallyX, rallyY);
            }
            orderType = savedOrder;
            performKick(2, true);
            return true;
        }
        if (pendingOrder == 3) {
            if (side.controlMode == 0) {
                if (rallyDir == -1) {
                    rallyDir = facing;
                }
                if (!seekTarget(rallyDir, 2) && atSideEdge()) {
                    retreatToEdge();
                }
                orderAttackAt(targetX, targetY, 7680);
            } else {
                orderAttackAt(rallyX, rallyY, 7680);
            }
            orderType = savedOrder;
            performKick(3, true);
            return true;
        }
        if (pendingOrder == 4) {
            // A queued shot gets random power up to 11776. orderShot leaves orderType 3 when the
            // unit is out of range, so this branch then takes a long kick instead.
            orderShot(Game.randomRange(0, 11776));
            if (orderType == 4) {
                orderType = savedOrder;
                performKick(4, true);
            } else {
                orderType = savedOrder;
                performKick(3, true);
            }
            return true;
        }
        // With no queued kick, a ball in state 1 has its height recorded and the tick count
        // restarted, for phase 5 of checkDeployedRun.
        if (Actor.ballState == 1) {
            deployEnergy = Actor.ball.posZ;
            deployTicks = 0;
        }
        return false;
    }

    /**
     * Starts a pass (2), a long kick (3) or a shot (4). immediate is set when the call comes from
     * applyPendingOrder on first touch. Otherwise the unit must hold the ball and, during
     * restarts, be within 1024 of it.
     */
    private void performKick(int kind, boolean immediate) {
        if (!immediate) {
            if (!engaged) {
                orderType = 0;
                return;
            }
            if (Battle.state != 0) {
                if (targetDist > 1024) {
                    runToBall();
                    return;
                }
                velX = 0;
                velY = 0;
                needsPath = false;
            }
        }
        // Ball height minus its vertical speed. Above 5120, a kick that is not immediate waits by
        // walking with the ball.
        int cost = Actor.ball.posZ - Actor.ball.velZ;
        // The set-piece taker with the ball held uses the throw animation 46 and faces the target.
        if (Actor.throwInHeld && Battle.setPieceTaker == this) {
            this.state = kind;
            holdX = goalX;
            holdY = goalY;
            holdMode = moveMode;
            facing = directionTo(holdX - posX, holdY - posY);
            setAnim(46);
        } else if (!immediate && cost > 5120) {
            matchBallVelocity();
        } else {
            // Kicks from a standstill stop the unit. Only an ordinary shot roughly along the
            // facing keeps its run-up velocity.
            if (kind != 4 || immediate || !isAdjacentDir(facing, directionTo(goalX - posX, goalY - posY))) {
                velY = 0;
                velX = 0;
            }
            this.state = kind;
            holdX = goalX;
            holdY = goalY;
            holdMode = moveMode;
            startEnergy = Actor.ball.posZ;
            // A first-touch kick on a ball arriving through the air is a volley (animation 13).
            // Targets beyond 40960 are cut to 16 steps of 2560 along the same line, so the volley
            // lands at most 40960 away.
            if (immediate && Actor.ballState == 1 && isBallCatchable(4) && Actor.trailZ[2] > 5120) {
                beginEngagement();
                int dx = holdX - posX;
                int dy = holdY - posY;
                if (Game.approxDist(dx, dy) > 40960) {
                    setVelocity(2560, dx, dy);
                    holdX = posX + (velX2 << 4);
                    holdY = posY + (velY2 << 4);
                }
                setAnim(13);
            } else {
                if (immediate) {
                    // An opposing deployed unit within 1536 of the line from this unit to the ball
                    // blocks the first-touch kick, and the method returns before claiming the
                    // ball.
                    Actor enemy;
                    if ((enemy = deployed[1 - side.playerIndex]) != null && Game.isNearSegment(enemy.posX, enemy.posY,
                            posX, posY, Actor.ball.posX, Actor.ball.posY, 1536)) {
                        return;
                    }
                    beginEngagement();
                }
                // The animation follows the turn to the target. A turn of ±2 or ±3 turns the body
                // two steps, 0 or ±1 kicks straight, and 4 turns to desiredDir. Passes, long kicks
                // off the line and shots below power 1963 use pass animations 19, 11, 20 and 22.
                // Stronger shots use 25, 18, 26 and 28, and a straight long kick uses 12.
                switch (turnDelta(facing, directionTo(holdX - posX, holdY - posY))) {
                    case -3:
                    case -2:
                        if (kind != 2 && kind != 3 && (kind != 4 || moveMode >= 1963)) {
                            if (kind == 4) {
                                setAnim(25);
                            }
                        } else {
                            setAnim(19);
                        }
                        facing = facing - 2 & 7;
                        break;
                    case -1:
                    case 0:
                    case 1:
                        if (kind != 2 && (kind != 4 || moveMode >= 1963)) {
                            if (kind == 3) {
                                setAnim(12);
                                break;
                            }
                            if (kind == 4) {
                                setAnim(18);
                            }
                            break;
                        }
                        setAnim(11);
                        break;
                    case 2:
                    case 3:
                        if (kind != 2 && kind != 3 && (kind != 4 || moveMode >= 1963)) {
                            if (kind == 4) {
                                setAnim(26);
                            }
                        } else {
                            setAnim(20);
                        }
                        facing = facing + 2 & 7;
                        break;
                    case 4:
                        if (kind != 2 && kind != 3 && (kind != 4 || moveMode >= 1963)) {
                            if (kind == 4) {
                                setAnim(28);
                            }
                        } else {
                            setAnim(22);
                        }
                        facing = desiredDir;
                        break;
                    default:
                        break;
                }
            }
        }
        desiredDir = facing;
        // A pass aimed within 1024 of a receiver that is running stops that receiver, so it waits
        // for the ball.
        if (kind == 2 && holdMode >= 0 && holdMode < 11 && side.units[holdMode].state == 1
                && Game.approxDist(side.units[holdMode].posX - holdX, side.units[holdMode].posY - holdY) <= 1024) {
            side.units[holdMode].returnToIdle();
        }
        // With the ball, the first carry step runs now rather than next tick.
        if (engaged) {
            resolveAction();
        }
    }

    /**
     * Runs each tick of a kick while the unit has the ball. It keeps the ball at the foot, and on
     * release frame max it launches the ball and counts the stat.
     */
    private void resolveAction() {
        // max is the release frame for each animation: 4 for a volley (13) and a kick-out (108), 3
        // for animations 12, 18 and 46, 2 for 22, 25, 26 and 28, and 1 otherwise.
        int max = 1;
        switch (animId) {
            case 12:
            case 18:
                max = 3;
                break;
            case 13:
                max = 4;
                break;
            case 22:
            case 28:
                max = 2;
                break;
            case 25:
            case 26:
                max = 2;
                break;
            case 46:
                max = 3;
                break;
            case 108:
                max = 4;
                break;
            default:
                break;
        }
        int pd = Game.approxDist(Actor.ball.prevX - posX, Actor.ball.prevY - posY);
        int pdir = directionTo(Actor.ball.prevX - posX, Actor.ball.prevY - posY);
        // If the ball's previous position was closer than the current one, the ball is pulled back
        // to it, and the distance and heading follow.
        if (targetDist > pd) {
            Actor.ball.posX = Actor.ball.prevX;
            Actor.ball.posY = Actor.ball.prevY;
            targetDist = pd;
            targetDir = pdir;
        }
        if (animId == 13) {
            if (frameIndex < max) {
                // In a volley the height eases from startEnergy to 8192. Example: max 4,
                // startEnergy 12288, frame 1 and frameTime 0 give 8192 + 4096 * 3 / 5 = 10649.
                Actor.ball.posZ = 8192 + (startEnergy - 8192) * (max + 1 - frameIndex - frameTime - 1) / (max + 1);
                if (targetDist < 1024) {
                    setStepFromDir(1024, facing);
                    Actor.ball.posX = posX + velX2;
                    Actor.ball.posY = posY + velY2;
                }
            } else {
                setStepFromDir(1024, facing);
                Actor.ball.posZ = 8192;
                Actor.ball.posX = posX + velX2;
                Actor.ball.posY = posY + velY2;
            }
        } else if (targetDist < 1024 && Math.abs(turnDelta(facing, targetDir)) <= 1) {
            setStepFromDir(1024, facing);
            Actor.ball.posX = posX + velX2;
            Actor.ball.posY = posY + velY2;
        }
        // On release, a restart ends and the unit lets go. The ball launches with kind 0 for
        // passes, 1 for long kicks and 2 for shots, using the stored holdX, holdY and holdMode.
        if (frameIndex == max) {
            if (Battle.state != 0) {
                Battle.state = 0;
                Battle.restartActive = false;
            }
            if (Actor.throwInHeld && Battle.setPieceTaker == this) {
                disengage();
                Actor.throwInHeld = false;
                Actor.ball.posZ = 7680;
                if (state == 3) {
                    Actor.launchTowards(0, holdX, holdY, 0);
                    Game.countStat(side.playerIndex, Game.statPasses);
                    return;
                }
            } else if (animId == 13) {
                disengage();
                if (state == 2 || state == 3) {
                    Actor.launchTowards(0, holdX, holdY, 0);
                    Game.countStat(side.playerIndex, Game.statPasses);
                    Game.playSound(1);
                    return;
                }
                if (state == 4) {
                    Actor.launchTowards(2, holdX, holdY, holdMode);
                    Game.countStat(side.playerIndex, Game.statShots);
                    // A shot counts as on target when it is aimed within ±9728 in y, its power is
                    // below 10240, and it goes toward the attacking goal.
                    if (holdY > -9728 && holdY < 9728 && holdMode < 10240
                            && (side.attacksRight ? holdX > posX : holdX < posX)) {
                        Game.countStat(side.playerIndex, Game.statShotsOnTarget);
                    }
                    Game.playSound(2);
                    return;
                }
            } else {
                disengage();
                if (state == 2) {
                    Actor.launchTowards(0, holdX, holdY, 0);
                    Game.countStat(side.playerIndex, Game.statPasses);
                    Game.playSound(1);
                    return;
                }
                if (state == 3) {
                    Actor.launchTowards(1, holdX, holdY, holdMode);
                    Game.countStat(side.playerIndex, Game.statPasses);
                    Game.playSound(1);
                    return;
                }
                if (state == 4) {
                    Actor.launchTowards(2, holdX, holdY, holdMode);
                    Game.countStat(side.playerIndex, Game.statShots);
                    if (holdY > -9728 && holdY < 9728 && holdMode < 10240
                            && (side.attacksRight ? holdX > posX : holdX < posX)) {
                        Game.countStat(side.playerIndex, Game.statShotsOnTarget);
                    }
                    Game.playSound(2);
                }
            }
        }
    }

    /**
     * Begins a standing tackle, but only against an opposing holder. Otherwise the order is
     * dropped.
     */
    private void startTackle() {
        if (holder != null && holder.side.playerIndex != side.playerIndex) {
            // Slot 0 in its own penalty area dives at the holder instead.
            if (slot == 0 && side.inPenaltyArea(posX, posY)) {
                facing = targetDir;
                desiredDir = facing;
                startDive(true);
                diveMode = -2;
                return;
            }
            // An unselected, moving tackler whose byte 3 beats the holder's byte 2 by at least 2
            // gets animation 16 when a randomRange(0, 9) draw falls below Game.byDifficulty(7, 5,
            // 3). Otherwise it stops and, when the Game.byDifficultyFlag test holds, squares up to
            // the ball.
            if (!selected && state == 1
                    && Game.playerAttributes[side.playerIndex * 77 + slot * 7 + 3]
                            - Game.playerAttributes[holder.side.playerIndex * 77 + holder.slot * 7 + 2] >= 2
                    && Game.randomRange(0, 9) < Game.byDifficulty(7, 5, 3)) {
                setAnim(16);
            } else {
                velX = 0;
                velY = 0;
                if (holder.velX == 0 && holder.velY == 0 || (selected
                        ? Game.byDifficultyFlag(true, isNearlySameDir(facing, targetDir), isAdjacentDir(facing, targetDir))
                        : Game.byDifficultyFlag(facing == targetDir, isAdjacentDir(facing, targetDir), true))) {
                    facing = targetDir;
                    desiredDir = facing;
                }
                setAnim(14);
            }
            // The first tackle frame is judged at once.
            state = 5;
            tackleStep();
            return;
        }
        orderType = 0;
    }

    /**
     * Judges the tackle. A win pauses the holder, releases its ball, and either deflects the ball
     * or knocks it 5120 along the tackler's facing.
     */
    private void tackleStep() {
        if (holder != null && holder.side.playerIndex != side.playerIndex) {
            boolean won;
            if (slot == 0 && side.inPenaltyArea(posX, posY)) {
                // A keeper in its own area wins simply by being within 3072.
                won = targetDist <= 3072;
            } else {
                if (holder.slot == 0 || Game.difficulty == 2 && side.controlMode == 1) {
                    facing = targetDir;
                }
                // The range is reach or 3584, whichever is larger, with the ball in an adjacent
                // direction. A randomRange(0, 1) draw of 0 then cancels the win.
                if ((won = (3584 > reach ? targetDist <= 3584 : targetDist <= reach) && isAdjacentDir(facing, targetDir))
                        && Game.randomRange(0, 1) == 0) {
                    won = false;
                }
                // From behind, facing the same way as the holder and under 3584 away, a
                // randomRange(0, 4) draw of 0 turns the win into a foul.
                if (won && Game.approxDist(posX - holder.posX, posY - holder.posY) < 3584 && holder.isBehind(posX, posY)
                        && isAdjacentDir(facing, holder.facing) && Game.randomRange(0, 4) == 0) {
                    won = false;
                    holder.setAnim(17);
                    holder.velX = 0;
                    holder.velY = 0;
                    commitFoul();
                }
            }
            if (won) {
                // The backoff is 20 ticks with animation 17, else 5, raised to 3/4 of recoveryTime
                // for a selected holder or to 3/2 for others. Example: recoveryTime 10 gives 7 or
                // 15, so an unselected holder with animation 16 pauses 15 ticks.
                int backoff;
                if (Game.randomRange(0, 3) == 0) {
                    holder.setAnim(17);
                    backoff = 20;
                } else {
                    holder.setAnim(16);
                    backoff = 5;
                }
                if (holder.selected) {
                    if (holder.recoveryTime * 3 >> 2 > backoff) {
                        backoff = holder.recoveryTime * 3 >> 2;
                    }
                } else if (holder.recoveryTime * 3 >> 1 > backoff) {
                    backoff = holder.recoveryTime * 3 >> 1;
                }
                if (selected && Game.difficulty == 0) {
                    backoff += 6;
                }
                holder.pauseFor(backoff);
                // disengage makes the beaten holder lastFocus, so lastFocus below refers to that
                // holder.
                holder.disengage();
                // A diving keeper (state 7) keeps the ball. It commits a foul when facing within
                // one step of the beaten holder and a randomRange(0, 9) draw falls below 2.
                if (state == 7) {
                    beginEngagement();
                    if (Math.abs(turnDelta(facing, lastFocus.facing)) <= 1 && Game.randomRange(0, 9) < 2) {
                        commitFoul();
                    }
                } else {
                    Unit deflector = null;
                    // A deflection happens above easy difficulty when the tackler is not behind
                    // the beaten holder and a randomRange(0, 2) draw is 0. It always happens when
                    // both face the same way. A coin draw then picks which of the two the ball
                    // comes off.
                    if (Game.difficulty != 0 && !lastFocus.isBehind(posX, posY) && Game.randomRange(0, 2) == 0
                            || facing == lastFocus.facing) {
                        if (Game.randomRange(0, 1) == 0) {
                            deflector = lastFocus;
                        } else {
                            deflector = this;
                        }
                    }
                    beginEngagement();
                    disengage();
                    if (deflector != null) {
                        Actor.ball.velX = 4608;
                        Actor.ball.velY = 4608;
                        Actor.deflectFrom(deflector);
                    } else {
                        setStepFromDir(5120, facing);
                        Actor.launchTowards(5, Actor.ball.posX + velX2, Actor.ball.posY + velY2, 0);
                    }
                    lastTackler = this;
                    // On easy difficulty a selected tackler goes into press state 3, which
                    // handleInput turns into another tackle or a chase.
                    if (selected && Game.difficulty == 0) {
                        actionState = 3;
                    }
                }
                Game.playSound(3);
            }
            return;
        }
        orderType = 0;
    }

    /**
     * At the end of a tackle in open play, the tackler's team earns momentum and a popup if the
     * tackler touched the ball last. If a field player dodges the tackle and gets past it, a
     * different popup shows.
     */
    private void checkTackleEvents() {
        if (Battle.state == 0) {
            if (holder == null && lastFocus == this) {
                if (side.controlMode == 0) {
                    Game.popupState = 3;
                    Actor.popup.setAnimation(1, true);
                }
                side.addMomentum(10);
                return;
            }
            if (holder != null && holder.slot != 0 && slot != 0 && holder.animId != 0 && targetDist < 8192
                    && (side.attacksRight ? holder.posX < posX : holder.posX > posX) && holder.side.controlMode == 0) {
                Game.popupState = 2;
                Actor.popup.setAnimation(2, true);
            }
        }
    }

    /**
     * The slide starts at 1024 along facing, half that from a standstill. Friction of a twentieth
     * lets dampVelocity slow it each tick, so a velX of 1024 gives frictionX -51.
     */
    private void startSlide() {
        if (holder != null && holder.side.playerIndex != side.playerIndex) {
            setSpeedAlong(1024, facing);
            velX = velX2;
            velY = velY2;
            if (state == 0) {
                velX >>= 1;
                velY >>= 1;
            }
            frictionX = -velX / 20;
            frictionY = -velY / 20;
            state = 6;
            setAnim(15);
            Game.countStat(side.playerIndex, Game.statSlides);
            slideStep();
            Game.playSound(3);
            return;
        }
        orderType = 0;
    }

    /**
     * Judges every slide tick while frames 0 to 2 play. From behind with the same facing it is
     * always a foul. A win halves the holder's speed and picks the fall animation 17 on a two-way
     * draw.
     */
    private void slideStep() {
        dampVelocity();
        if (holder != null && holder.side.playerIndex != side.playerIndex) {
            boolean won;
            if ((won = isAdjacentDir(targetDir, facing) && targetDist <= 4352) && holder.isBehind(posX, posY)
                    && isAdjacentDir(facing, holder.facing)) {
                holder.setAnim(17);
                holder.velX = 0;
                holder.velY = 0;
                commitFoul();
                won = false;
            }
            if (won) {
                int backoff;
                if (Game.randomRange(0, 1) == 0) {
                    holder.setAnim(17);
                    backoff = 20;
                } else {
                    holder.setAnim(16);
                    backoff = 5;
                }
                holder.velX >>= 1;
                holder.velY >>= 1;
                Unit deflector = null;
                // The ball is deflected only when the tackler is not behind the holder and a
                // three-way draw comes up 0.
                if (!holder.isBehind(posX, posY) && Game.randomRange(0, 2) == 0) {
                    if (Game.randomRange(0, 1) == 0) {
                        deflector = holder;
                    } else {
                        deflector = this;
                    }
                }
                if (holder.selected) {
                    if (holder.recoveryTime * 3 >> 2 > backoff) {
                        backoff = holder.recoveryTime * 3 >> 2;
                    }
                } else if (holder.recoveryTime * 3 >> 1 > backoff) {
                    backoff = holder.recoveryTime * 3 >> 1;
                }
                holder.pauseFor(backoff);
                holder.disengage();
                beginEngagement();
                disengage();
                if (deflector != null) {
                    Actor.ball.velX = 4608;
                    Actor.ball.velY = 4608;
                    Actor.deflectFrom(deflector);
                } else {
                    setStepFromDir(5120, facing);
                    Actor.launchTowards(5, Actor.ball.posX + velX2, Actor.ball.posY + velY2, 0);
                }
                lastTackler = this;
            }
            return;
        }
        orderType = 0;
    }

    /**
     * Finds the nearest teammate in direction dir whose distance lies in the mode's window, and
     * writes targetX, targetY and targetUnit. Returns true when a teammate was found, or in mode 5
     * a line toward one. Otherwise it writes a point fallback ahead of the ball along dir and
     * returns false.
     */
    public final boolean seekTarget(int dir, int mode) {
        int minDist;
        int maxDist;
        int fallback;
        boolean checkLanding;
        if (mode == 0) {
            minDist = 12288;
            maxDist = 65536;
            fallback = 25600;
            checkLanding = true;
        } else if (mode == 1) {
            minDist = 30720;
            maxDist = 122880;
            fallback = 76800;
            checkLanding = false;
        } else if (mode != 2 && mode != 5) {
            // Mode 3 never searches. Its point is 122880 ahead of the ball along dir.
            if (mode == 3) {
                setStepFromDir(122880, dir);
                targetX = Actor.ball.posX + velX2;
                targetY = Actor.ball.posY + velY2;
                targetUnit = -1;
                return false;
            }
            if (mode == 4) {
                minDist = 6144;
                maxDist = 131072;
                fallback = 25600;
                checkLanding = false;
            } else {
                if (mode != 6) {
                    return false;
                }
                minDist = 61440;
                maxDist = 122880;
                fallback = 76800;
                checkLanding = false;
            }
        } else {
            // range grows with the charged kick strength
            maxDist = (minDist = 10240 * (pressStep - 2)) + 30720;
            // fallback is the midpoint taken before clamping. Example: pressStep 4 gives 20480 to
            // 51200 with fallback 35840, and minDist then rises to 30720. pressStep 12 gives
            // 102400 to 133120, with the maximum clamped to 122880.
            fallback = minDist + maxDist >> 1;
            if (minDist < 30720) {
                minDist = 30720;
            }
            if (maxDist > 122880) {
                maxDist = 122880;
            }
            checkLanding = false;
        }
        int bestDist = 0;
        int lineUnit = -1;
        int lineX = 0;
        int lineY = 0;
        for (int j = 0; j < 11; j++) {
            // Modes 4 and 6 skip the holder and slot 0, so they need a holder that is not null.
            // Every mode skips this unit.
            if (j != slot && (mode != 4 && mode != 6 || holder.slot != j && j != 0)) {
                Unit mate = side.units[j];
                for (int k = 0; k < 2; k++) {
                    int x;
                    int y;
                    int dirTo;
                    int dist;
                    if (k == 0) {
                        x = mate.posX;
                        y = mate.posY;
                        // Modes other than 4 and 6 use the mate's heading and distance from the
                        // ball, its targetDir reversed, and require an exact direction match.
                        // Modes 4 and 6 measure from this unit and accept adjacent directions.
                        if (mode != 4 && mode != 6) {
                            dirTo = mate.targetDir + 4 & 7;
                            dist = mate.targetDist;
                        } else {
                            dirTo = directionTo(x - this.posX, y - this.posY);
                            dist = Game.approxDist(x - this.posX, y - this.posY);
                        }
                    } else {
                        // Mode 0 also offers the predicted position of role 2 and role 3 mates,
                        // measured from the ball.
                        if (!checkLanding || mate.role != 3 && mate.role != 2 || mate.predictedX == 0 && mate.predictedY == 0) {
                            continue;
                        }
                        x = mate.predictedX;
                        y = mate.predictedY;
                        dirTo = directionTo(x - Actor.ball.posX, y - Actor.ball.posY);
                        dist = Game.approxDist(x - Actor.ball.posX, y - Actor.ball.posY);
                    }
                    if (mode != 4 && mode != 6 ? dirTo == dir : isAdjacentDir(dirTo, dir)) {
                        // Mode 5 remembers the last mate lying in the direction, even outside the
                        // window.
                        if (mode == 5) {
                            lineX = x;
                            lineY = y;
                            lineUnit = j;
                        }
                        if (dist >= minDist && dist <= maxDist && (bestDist == 0 || dist < bestDist)) {
                            targetX = x;
                            targetY = y;
                            targetUnit = j;
                            bestDist = dist;
                        }
                    }
                }
            }
        }
        if (bestDist == 0) {
            if (mode == 5 && lineUnit != -1) {
                // The mode 5 fallback aims toward that mate but only fallback far. setVelocity
                // normalises the shifted offset, so only its direction counts.
                setVelocity(fallback, lineX - Actor.ball.posX >> 4, lineY - Actor.ball.posY >> 4);
                targetX = Actor.ball.posX + velX2;
                targetY = Actor.ball.posY + velY2;
                targetUnit = -1;
                return true;
            }
            setStepFromDir(fallback, dir);
            targetX = Actor.ball.posX + velX2;
            targetY = Actor.ball.posY + velY2;
            targetUnit = -1;
            return false;
        }
        return true;
    }

    /**
     * Decides whether a shot is possible. When it is, it sets minY and maxY, the aim span.
     */
    public final boolean inShootingRange() {
        int attackX;
        // Needs side.attackX of the position to be 53248 or more.
        if ((attackX = side.attackX(posX)) >= 53248) {
            int dir = this.facing;
            if (!side.attacksRight) {
                // A team attacking left mirrors its facing with (8 - dir) & 7, so 2 always means
                // facing the goal it attacks.
                dir = 8 - dir & 7;
            }
            // The span narrows from 54 at attackX 53248 to 24 at 135168. Example: attackX 94208
            // gives 24 + 15 = 39, so halfWidth is 9984 for facing 2.
            int span = 24 + 30 * (135168 - attackX) / 81920;
            // Facing straight along y adds 16, and facing away (5 to 7) adds 32.
            if (dir != 0 && dir != 4) {
                if (dir == 5 || dir == 6 || dir == 7) {
                    span += 32;
                }
            } else {
                span += 16;
            }
            int halfWidth = span << 8;
            // The span is centred on a quarter of posY, shifted along the y part of the facing:
            // 8192 for a straight facing, 4096 for a diagonal one.
            int centerY = posY >> 2;
            if (dir == 0) {
                centerY -= 8192;
            } else if (dir == 4) {
                centerY += 8192;
            } else if (dir != 1 && dir != 7) {
                if (dir == 3 || dir == 5) {
                    centerY += 4096;
                }
            } else {
                centerY -= 4096;
            }
            minY = centerY - halfWidth;
            maxY = centerY + halfWidth;
            return true;
        }
        return false;
    }

    /**
     * Nearest unit to the ball by targetDist in one team, starting from slot 10. On ties the
     * earlier candidate stays. Slot 0 is skipped unless includeKeeper is set.
     */
    public static final Unit findNearestUnit(int playerIndex, boolean includeKeeper) {
        Unit best;
        int bestDist = (best = Battle.teams[playerIndex].units[10]).targetDist;
        for (int i = includeKeeper ? 0 : 1; i < 10; i++) {
            Unit unit;
            if ((unit = Battle.teams[playerIndex].units[i]).targetDist < bestDist) {
                bestDist = unit.targetDist;
                best = unit;
            }
        }
        return best;
    }

    /**
     * Keeps the ball contest from overlapping. It picks a pair, first and other, and when they are
     * within 2048 it moves other, sometimes first too, so they end at least 1536 apart and off
     * first's path. Runs only in open play, with matchMode not 2.
     */
    public static final void autoSelect() {
        if (Game.matchMode != 2 && Battle.state == 0) {
            Unit other = null;
            Unit first;
            // With a loose ball, each team offers its deployed unit or else its nearest unit.
            // first comes from the team that did not touch last, and the faster of the two then
            // becomes first.
            if (holder == null) {
                Unit nearestA;
                if (deployed[0] == null) {
                    nearestA = findNearestUnit(0, true);
                } else {
                    nearestA = deployed[0];
                }
                Unit nearestB;
                if (deployed[1] == null) {
                    nearestB = findNearestUnit(1, true);
                } else {
                    nearestB = deployed[1];
                }
                if (lastFocus == null) {
                    first = nearestA;
                    other = nearestB;
                } else {
                    first = lastFocus.side.playerIndex == 0 ? nearestB : nearestA;
                    other = lastFocus.side.playerIndex == 0 ? nearestA : nearestB;
                }
                if (first != null && other != null && first.runSpeed < other.runSpeed) {
                    Unit swap = other;
                    other = first;
                    first = swap;
                }
            } else {
                first = holder;
                // When the controlMode 1 team of the holder's `opponent` is in control, its role-7
                // unit is the presser. Otherwise the selected unit is.
                if (holder.opponent.controlMode == 1) {
                    for (int k = 0; k < 11; k++) {
                        if (holder.opponent.units[k].role == 7) {
                            other = holder.opponent.units[k];
                            break;
                        }
                    }
                } else {
                    other = selectedUnit;
                }
                if (other == null) {
                    other = findNearestUnit(1 - first.side.playerIndex, true);
                }
            }
            // other is left alone during animations 15, 17 and 31.
            if (first != null && other != null) {
                if (other.animId == 15 || other.animId == 17 || other.animId == 31) {
                    return;
                }
                if (Game.isoDistance(first.posX - other.posX, first.posY - other.posY) <= 2048) {
                    boolean dirty = false;
                    int heading = directionTo(other.posX - first.posX, other.posY - first.posY);
                    int length = Game.approxDist(other.velX, other.velY);
                    // When other is behind first, faces it and closes faster, other is placed 1536
                    // from first, one step off the direction toward it, on the side isToRight
                    // reports.
                    if (first.isBehind(other.posX, other.posY)) {
                        int back = directionTo(first.posX - other.posX, first.posY - other.posY);
                        if (isAdjacentDir(other.facing, back) && length > Game.approxDist(first.velX, first.velY)) {
                            int prefer;
                            if (other.isToRight(first.posX, first.posY, other.facing)) {
                                prefer = heading + 1 & 7;
                            } else {
                                prefer = heading - 1 & 7;
                            }
                            setStepFromDir(1536, prefer);
                            other.posX = first.posX + velX2;
                            other.posY = first.posY + velY2;
                            other.needsPath = true;
                            other.forceTurn = true;
                        }
                    } else {
                        // Otherwise other steps 512 sideways. Example: first facing 2 with other
                        // at dx 1000, dy 100 gives heading 2 with other on the right, so other
                        // steps along 3 and first along 1. other then keeps stepping along 3 until
                        // it is 1536 away.
                        int firstDir = first.facing;
                        int sidestep;
                        if (first.isToRight(other.posX, other.posY, first.facing)) {
                            sidestep = first.facing + 1 & 7;
                            if (heading == first.facing) {
                                firstDir = first.facing - 1 & 7;
                            }
                        } else {
                            sidestep = first.facing - 1 & 7;
                            if (heading == first.facing) {
                                firstDir = first.facing + 1 & 7;
                            }
                        }
                        setStepFromDir(512, sidestep);
                        other.posX += velX2;
                        other.posY += velY2;
                        dirty = true;
                        if (heading == first.facing) {
                            setStepFromDir(512, firstDir);
                            first.posX += velX2;
                            first.posY += velY2;
                            first.needsPath = true;
                            first.forceTurn = true;
                        }
                        while (Game.approxDist(first.posX - other.posX, first.posY - other.posY) < 1536) {
                            setStepFromDir(512, sidestep);
                            other.posX += velX2;
                            other.posY += velY2;
                        }
                    }
                    // If other sits within 1536 of first's last movement, from prevX and prevY, it
                    // is moved 1536 to the side.
                    if (Game.isNearSegment(other.posX, other.posY, first.prevX, first.prevY, first.posX, first.posY, 1536)) {
                        int sidestep;
                        if (first.isToRight(other.posX, other.posY, first.facing)) {
                            sidestep = first.facing + 1 & 7;
                        } else {
                            sidestep = first.facing - 1 & 7;
                        }
                        setStepFromDir(1536, sidestep);
                        other.posX = first.posX + velX2;
                        other.posY = first.posY + velY2;
                        dirty = true;
                    }
                    // A shove larger than twice other's speed is halved back toward where other
                    // was.
                    if (Game.approxDist(other.posX - other.prevX, other.posY - other.prevY) > length << 1) {
                        other.posX = other.posX + other.prevX >> 1;
                        other.posY = other.posY + other.prevY >> 1;
                    }
                    // Final guarantee of 1536 separation along the line between the two units.
                    if (Game.approxDist(other.posX - first.posX, other.posY - first.posY) < 1536) {
                        setVelocity(1536, other.posX - first.posX, other.posY - first.posY);
                        other.posX = first.posX + velX2;
                        other.posY = first.posY + velY2;
                        dirty = true;
                    }
                    // A shoved unit re-paths while forceTurn freezes its velocity. It then turns
                    // to the ball, or drops its order if already facing it.
                    if (dirty) {
                        other.needsPath = true;
                        other.forceTurn = true;
                        if (other.facing != other.targetDir) {
                            other.faceDirection(-1);
                            return;
                        }
                        other.clearOrder(false);
                    }
                }
            }
        }
    }

    /**
     * Runs the dive each tick. During animations 100 to 105 it tries the catch, and a tackle dive
     * (diveMode -2) judges a tackle on frames 0 and 1. When the animation ends it moves on to
     * holding or to a pause.
     */
    private void diveStep() {
        if (animId >= 100 && animId <= 105) {
            // A catch needs a loose ball, a plain dive and the ball inside the catch box.
            if (holder == null && diveMode >= -1 && ballInCatchBox()) {
                int ballSpeed = Game.approxDist(Actor.ball.velX, Actor.ball.velY);
                boolean landed = false;
                boolean moving = animId >= 100 && animId <= 105;
                // No catch while reserveUnit is a teammate.
                if ((reserveUnit == null || reserveUnit.side.playerIndex != side.playerIndex) && (moving || canEngage())) {
                    // The ball is held when the dive is the low catch (101), when it is no faster
                    // than variance, or when it moves more along y than along x. Otherwise it is
                    // deflected.
                    if (animId == 101) {
                        landed = true;
                    } else if (ballSpeed <= variance) {
                        landed = true;
                    } else if (Math.abs(Actor.ball.velY) > Math.abs(Actor.ball.velX)) {
                        landed = true;
                    } else {
                        landed = false;
                    }
                }
                if (landed) {
                    // Animation 100 sets the ball to 5120, 104 and 105 keep its height, and others
                    // match the keeper's height.
                    Actor.ball.posX = posX;
                    Actor.ball.posY = posY;
                    if (animId == 100) {
                        Actor.ball.posZ = 5120;
                    } else if (animId != 104 && animId != 105) {
                        Actor.ball.posZ = posZ;
                    }
                    Actor.ball.velX = velX;
                    Actor.ball.velY = velY;
                    Actor.ball.velZ = 0;
                    beginEngagement();
                } else {
                    Actor.deflectFrom(this);
                    beginEngagement();
                    disengage();
                }
            } else if (diveMode < -1 && (animId == 102 || animId == 103) && frameIndex < 2) {
                tackleStep();
            }
            diveTicks++;
        }
        // A keeper with the ball pins it to the ball's spot each tick.
        if (engaged) {
            Actor.placeBall(Actor.ball.posX, Actor.ball.posY);
            Actor.keeperHolding = true;
        }
        if (finished) {
            // Side dives finish rotated two steps, backward when flipped, and every landing goes
            // to animation 106.
            if (animId >= 101 && animId <= 103) {
                velX = 0;
                velY = 0;
                if (animId == 102 || animId == 103) {
                    int dir;
                    if (flipX) {
                        dir = facing - 2;
                    } else {
                        dir = facing + 2;
                    }
                    facing = dir & 7;
                    desiredDir = facing;
                }
                setAnim(106);
                return;
            }
            // After 106, 104, 105 or 100, a keeper with the ball calls holdBall. Otherwise it
            // takes a half-recovery pause.
            if (animId == 106 || animId == 104 || animId == 105) {
                if (engaged) {
                    holdBall();
                    return;
                }
                pauseFor(recoveryTime >> 1);
                return;
            }
            if (animId == 100) {
                if (engaged) {
                    holdBall();
                    return;
                }
                pauseFor(recoveryTime >> 1);
                return;
            }
            pauseFor(recoveryTime >> 1);
        }
    }

    /**
     * Box in front of the keeper for each animation, spanning lo to hi sideways and bottom to top
     * in height, widened by reach. Example: animation 102 with reach 256 spans -4352 to 4352 and a
     * height of 0 to 6400.
     */
    private boolean ballInCatchBox() {
        int lo;
        int hi;
        int top;
        int bottom;
        if (animId == 101) {
            lo = -1280;
            hi = 1280;
            top = 6144;
            bottom = 0;
        } else if (animId == 100) {
            lo = -1280;
            hi = 1280;
            top = 12800;
            bottom = 0;
        } else if (animId != 102 && animId != 103) {
            if (animId != 104 && animId != 105) {
                lo = -1280;
                hi = 1280;
                top = 6144;
                bottom = 0;
            } else {
                lo = -3072;
                hi = 3072;
                top = 12800;
                bottom = 6144;
            }
        } else {
            lo = -4096;
            hi = 4096;
            top = 6144;
            bottom = 0;
        }
        int from = lo - reach;
        int to = hi + reach;
        if (reach > 0) {
            top += reach;
            bottom -= reach;
        }
        if (bottom < 0) {
            bottom = 0;
        }
        // For a controlMode 1 keeper, Game.byDifficulty picks 256, 0 or -256, and positive values
        // narrow the box.
        if (side.controlMode == 1) {
            from += Game.byDifficulty(256, 0, -256);
            to -= Game.byDifficulty(256, 0, -256);
        }
        // Facing along y tests a wall spanning x at posY. Any other facing tests a wall spanning y
        // at posX.
        if (facing != 0 && facing != 4) {
            return Actor.ball.collideWithWall(3, posX, posY + from, posY + to, posZ + top, posZ + bottom);
        }
        return Actor.ball.collideWithWall(2, posY, posX + from, posX + to, posZ + top, posZ + bottom);
    }

    public final void startDive(boolean rising) {
        // In the penalty shootout the dive is allowed only for the penalty.
        if (Game.matchPhase != 99 || Battle.penaltyMode) {
            diveTicks = 0;
            diveMode = rising ? -2 : -1;
            velX = 0;
            velY = 0;
            state = 7;
            int tx;
            int ty;
            int energy;
            // The dive aims at the ball when it is held, and otherwise at baseX, baseY and
            // baseHeight.
            if (holder != null) {
                tx = Actor.ball.posX;
                ty = Actor.ball.posY;
                energy = Actor.ball.posZ;
            } else {
                tx = baseX;
                ty = baseY;
                energy = baseHeight;
            }
            int dist = Game.approxDist(tx - posX, ty - posY);
            int heading = directionTo(tx - posX, ty - posY);
            int curdir = targetDir;
            int turn = turnDelta(facing, heading);
            // Under 3072 it is a standing catch: high (100) when the height is above 6144,
            // otherwise low (101).
            if (!rising && dist < 3072) {
                setAnim(energy > 6144 ? 100 : 101);
                diveMode = 2;
            } else if (!rising && dist >= 5120) {
                if (dist < 10240) {
                    if (Battle.penaltyMode) {
                        if (Battle.penaltyAim == 1) {
                            velY = 768;
                        } else if (Battle.penaltyAim == -1) {
                            velY = -768;
                        }
                    } else {
                        setStepFromDir(256, curdir);
                        velX = velX2;
                        velY = velY2;
                    }
                    if (turn < 0) {
                        setAnim(103);
                    } else {
                        setAnim(102);
                    }
                    diveMode = 3;
                } else if (turn < 0) {
                    setAnim(103);
                } else {
                    setAnim(102);
                }
            } else {
                // Between 3072 and 5120, or for any tackle dive, the keeper drifts 256. It takes a
                // high dive (104 or 105) above 6144, and a side dive otherwise.
                if (rising) {
                    setStepFromDir(256, facing);
                } else {
                    setStepFromDir(256, curdir);
                }
                velX = velX2;
                velY = velY2;
                if (turn < 0) {
                    if (energy > 6144) {
                        setAnim(105);
                        diveMode = 4;
                    } else {
                        setAnim(103);
                        diveMode = 3;
                    }
                } else if (energy > 6144) {
                    setAnim(104);
                    diveMode = 4;
                } else {
                    setAnim(102);
                    diveMode = 3;
                }
            }
            // penaltyMode is used up by a single dive.
            Battle.penaltyMode = false;
        }
    }

    /**
     * Whether slot 0 may take the ball in hand. It needs open play, at least 3 ticks since the
     * last release, nobody holding, a reserveUnit that is not a teammate, and the unit in its own
     * penalty area. The ball must be within 2048, below 3072, and less than three steps off
     * facing.
     */
    public final boolean canPickUp() {
        if (Battle.state != 0) {
            return false;
        }
        if (slot != 0) {
            return false;
        }
        if (lastFocusTicks < 3) {
            return false;
        }
        boolean foremost = holder == null && (reserveUnit == null || reserveUnit.side.playerIndex != side.playerIndex);
        boolean engage = targetDist < 2048 && Math.abs(turnDelta(targetDir, facing)) < 3 && Actor.ball.posZ < 3072;
        if (foremost && side.inPenaltyArea(posX, posY) && engage) {
            return true;
        }
        return false;
    }

    /**
     * Catches the ball in hand. The ball moves onto the keeper, state and orderType become 8, and
     * tickLogic then chains 101 to 106 to holdBall.
     */
    private void pickUpBall() {
        velX = 0;
        velY = 0;
        state = 8;
        orderType = state;
        setAnim(101);
        Actor.ball.posX = posX;
        Actor.ball.posY = posY;
        Actor.ball.posZ = posZ;
        Actor.ball.velX = velX;
        Actor.ball.velY = velY;
        Actor.ball.velZ = velZ;
        beginEngagement();
    }

    /**
     * Holding pose: the ball sits at height 8192 on the keeper, who faces the attacking direction
     * (2 or 6) with animation 107.
     */
    private void holdBall() {
        velX = 0;
        velY = 0;
        Actor.placeBall(posX, posY);
        Actor.ball.posZ = 8192;
        state = 8;
        orderType = state;
        facing = side.attacksRight ? 2 : 6;
        desiredDir = facing;
        Actor.keeperHolding = true;
        setAnim(107);
    }

    /**
     * Kick-out. State 3 makes resolveAction launch a long kick toward holdX and holdY with
     * holdMode at frame 4 of animation 108.
     */
    private void startDistribution() {
        facing = side.attacksRight ? 2 : 6;
        desiredDir = facing;
        state = 3;
        orderType = 3;
        setAnim(108);
    }

    /**
     * True on the tick a keeper releases with animation 108, because disengage resets
     * lastFocusTicks to 0 and sets holder to null.
     */
    public static final boolean isStartingDistribution() {
        if (holder == null && lastFocus != null && lastFocus.slot == 0 && lastFocus.animId == 108
                && lastFocusTicks == 0) {
            return true;
        }
        return false;
    }

    /**
     * Makes this the one selected unit. The previous unit loses its queued kick, its sprint and
     * its order. Slot 0 keeps its current order.
     */
    public final void selectUnit() {
        if (selectedUnit != this) {
            if (selectedUnit != null) {
                selectedUnit.rallyDir = -1;
                selectedUnit.pendingOrder = -1;
                selectedUnit.selected = false;
                selectedUnit.sprinting = false;
                selectedUnit.clearOrder(false);
            }
            selected = true;
            selectedUnit = this;
            if (slot != 0) {
                clearOrder(false);
            }
            queuedDir = -1;
            sprinting = false;
            stopping = true;
            pressMode = 0;
            actionState = -1;
            Game.setStaminaLabel(Game.homeLineup[slot]);
        }
    }

    /**
     * Clears the selection without choosing another unit.
     */
    public static final void deselectAll() {
        if (selectedUnit != null) {
            selectedUnit.rallyDir = -1;
            selectedUnit.pendingOrder = -1;
            selectedUnit.selected = false;
            selectedUnit.clearOrder(false);
            selectedUnit = null;
        }
        pressMode = 0;
    }

    /**
     * Reads the controls for the selected unit. Keys 1 to 128 are the eight directions, and 256,
     * 512 and 1024 are the three action keys. Input is ignored during the shootout and restarts
     * unless a restart is active.
     */
    private void handleInput() {
        if (Battle.state == 0 && Game.matchPhase != 99 || Battle.restartActive) {
            // While a keeper of a controlMode 1 team holds the ball, the selected unit just runs
            // to the point (0, 0).
            if (Actor.keeperHolding && holder.side.controlMode == 1) {
                orderMove(0, 0, false);
                return;
            }
            // Any key ends a press that began with an easy-mode tackle.
            if (actionState == 3 && Game.anyKeyHeld()) {
                actionState = -1;
            }
            if (pressMode == 2) {
                // charging a long pass while the key is held
                if (Game.isKeyDown(512) && pressStep != 12) {
                    // pressStep runs from 4 up to at most 12, one step per tick. seekTarget mode 2
                    // turns it into a range.
                    pressStep++;
                } else {
                    // On release the long kick aims through seekTarget mode 2. With no teammate
                    // found and the unit at a side edge, retreatToEdge picks the target.
                    if (!seekTarget(desiredDir, 2) && atSideEdge()) {
                        retreatToEdge();
                    }
                    if (engaged) {
                        orderAttackAt(targetX, targetY, 7680);
                    } else {
                        // Without the ball, the kick is queued for the first touch.
                        pendingOrder = 3;
                    }
                    pressMode = 0;
                    inputLockUntil = Game.frameCounter + 15L;
                }
            } else if (pressMode == 3) {
                // charging a shot while the key is held
                if (Game.isKeyDown(1024) && pressStep != 12) {
                    pressStep++;
                } else {
                    if (engaged) {
                        // A tap below step 3 shoots with power 0. Otherwise power is 11776 *
                        // (pressStep - r) / 12, with r from randomRange(0, 3). Example: step 12
                        // with r 0 gives 11776, and step 6 with r 2 gives 3925.
                        if (pressStep < 3) {
                            orderShot(0);
                        } else {
                            orderShot(11776 * (pressStep - Game.randomRange(0, 3)) / 12);
                        }
                    } else {
                        pendingOrder = 4;
                    }
                    pressMode = 0;
                    inputLockUntil = Game.frameCounter + 15L;
                }
            } else if (!Battle.restartActive && Game.isKeyHeld(1792)) {
                // A holding keeper kicks out toward a point 122880 ahead of the ball.
                if (slot == 0 && state == 8 && (animId == 106 || animId == 107)) {
                    seekTarget(facing, 3);
                    orderAttackAt(targetX, targetY, 7680);
                } else if (actionState != 1 && !placed && this != guardUnit) {
                    if (engaged) {
                        if (Game.isKeyHeld(256)) {
                            // Key 256 passes, either to the seekTarget pick in desiredDir or to
                            // Battle.passTarget's point. That receiver is stopped when it is
                            // within 1024 of the point.
                            if (Battle.passTarget == null) {
                                seekTarget(desiredDir, 0);
                                approach(targetX, targetY);
                            } else {
                                approach(Battle.passX, Battle.passY);
                                if (Game.approxDist(Battle.passTarget.posX - Battle.passX,
                                        Battle.passTarget.posY - Battle.passY) <= 1024) {
                                    Battle.passTarget.returnToIdle();
                                }
                            }
                        } else if (Game.isKeyHeld(512)) {
                            // Key 512 starts charging a long kick at step 4, and key 1024 starts
                            // charging a shot at step 1.
                            pressMode = 2;
                            pressStep = 4;
                        } else if (Game.isKeyHeld(1024)) {
                            pressMode = 3;
                            pressStep = 1;
                        }
                    } else if (holder != null && side != holder.side) {
                        // When the opponent holds the ball, key 256 tackles within 3584 and
                        // otherwise presses to the support point. Keys 512 and 1024 both slide.
                        if (opponent.keeper.state != 8) {
                            if (Game.isKeyHeld(256)) {
                                if (targetDist <= 3584) {
                                    orderTackle();
                                } else {
                                    actionState = 3;
                                    side.computeSupportPoint(slot);
                                    orderMove(Battle.supportX, Battle.supportY, false);
                                }
                            } else if (Game.isKeyHeld(512)) {
                                orderSlideTackle();
                            } else if (Game.isKeyHeld(1024)) {
                                orderSlideTackle();
                            }
                        }
                    } else if (targetDist < 10240) {
                        actionState = 1;
                        if (Game.isKeyHeld(256)) {
                            pendingOrder = 2;
                        } else if (Game.isKeyHeld(512)) {
                            pendingOrder = 3;
                        } else if (Game.isKeyHeld(1024)) {
                            pendingOrder = 4;
                        }
                    }
                } else if (Game.isKeyHeld(256)) {
                    pendingOrder = 2;
                } else if (Game.isKeyHeld(512)) {
                    pressMode = 2;
                    pressStep = 4;
                } else if (Game.isKeyHeld(1024)) {
                    pressMode = 3;
                    pressStep = 1;
                }
            }
            // Direction keys act only when there is no kick or tackle order. Key bit k is
            // direction (k + 1) & 7, so bit 7 means 0, and the highest bit that is down wins. A
            // tap starts sprinting and a release stops it.
            if (orderType == 1 || orderType == 0) {
                int pending = -1;
                for (int k = 0; k <= 7; k++) {
                    if (Game.isKeyDown(1 << k)) {
                        pending = k + 1 & 7;
                    }
                    if (Game.isKeyTapped(1 << k)) {
                        sprinting = true;
                        stopping = false;
                    }
                    if (Game.isKeyReleased(1 << k)) {
                        sprinting = false;
                        stopping = true;
                    }
                }
                if (placed) {
                    updateDeploy(pending);
                    return;
                }
                // Key 256 just pressed without the ball, or a press on easy difficulty, chases the
                // ball, sprinting except on difficulty 2. Within reach of a holder it tackles
                // instead, and on easy the unit keeps its facing.
                if (Game.isKeyDown(256) && !Game.isKeyHeld(256) && !engaged || actionState == 3 && Game.difficulty == 0) {
                    if (targetDist >= reach || holder == null) {
                        orderMove(Actor.ball.posX, Actor.ball.posY, Game.difficulty != 2);
                        return;
                    }
                    orderTackle();
                    if (Game.difficulty == 0) {
                        desiredDir = facing;
                        return;
                    }
                } else if (actionState == 1) {
                    orderMove(Actor.ball.posX, Actor.ball.posY, false);
                    if (pending != -1) {
                        rallyDir = pending;
                        return;
                    }
                } else if (actionState == 3) {
                    // While pressing, the unit tackles on arrival or within 3584.
                    if (arrived || targetDist < 3584) {
                        orderTackle();
                        actionState = -1;
                        return;
                    }
                } else {
                    if (pending != -1) {
                        // A guard run keeps going straight. A different direction sets stopping
                        // and queues that direction as rallyDir for the next touch.
                        if (this == guardUnit) {
                            turnTo(facing);
                            if (pending != facing) {
                                stopping = true;
                                rallyDir = pending;
                                actionState = 1;
                                return;
                            }
                            stopping = false;
                            return;
                        }
                        // Near a loose ball the direction only aims the first touch.
                        if (holder == null && targetDist < 10240) {
                            actionState = 1;
                            rallyDir = pending;
                            return;
                        }
                        // Otherwise the queued kick is dropped and the unit turns, and queuedDir
                        // remembers the key.
                        rallyDir = -1;
                        pendingOrder = -1;
                        if (pressMode == 4) {
                            pressMode = 0;
                            pressStep = 0;
                        }
                        turnTo(pending);
                        queuedDir = pending;
                        return;
                    }
                    // With no direction key while moving, the guard turns back to the ball and
                    // stops. A carrier with a remembered key keeps turning for up to 6 more ticks
                    // (pressMode 4). Any other unit stops.
                    if (state == 1) {
                        if (this == guardUnit) {
                            turnTo(targetDir);
                            stopping = true;
                            pressStep = 6;
                            return;
                        }
                        if (pressMode == 0) {
                            if (queuedDir != -1 && engaged) {
                                pressMode = 4;
                                pressStep = 0;
                                turnTo(queuedDir);
                                stopping = true;
                                return;
                            }
                            clearOrder(false);
                            sprinting = false;
                            return;
                        }
                        if (pressMode == 4) {
                            if (pressStep < 6) {
                                pressStep++;
                                turnTo(queuedDir);
                                return;
                            }
                            pressMode = 0;
                            queuedDir = -1;
                            clearOrder(false);
                            sprinting = false;
                            return;
                        }
                    } else if (state == 0 && !engaged && !placed && facing != targetDir) {
                        faceDirection(-1);
                    }
                }
            }
        }
    }

    /**
     * Long-kick target near a side edge. It first tries a mode 5 search toward the centre of the
     * attacked goal, and otherwise mode 2 along direction 0 or 4, whichever points toward y = 0.
     */
    private void retreatToEdge() {
        int toGoal = directionTo(side.attackX(135168) - posX, 0 - posY);
        int backseek = posY > 0 ? 0 : 4;
        if (!seekTarget(toGoal, 5)) {
            seekTarget(backseek, 2);
        }
    }

    /**
     * Gives this unit the ball. The previous holder becomes lastFocus, and a guard run ends with
     * holdTicks set to 3. All queued kicks, rallyDirs and actionStates of both teams are cleared,
     * and the runs end.
     */
    public final void beginEngagement() {
        if (holder != null) {
            holder.engaged = false;
            lastFocus = holder;
        }
        engaged = true;
        holder = this;
        holdTicks = 0;
        if (guardUnit != null) {
            guardUnit = null;
            holdTicks = 3;
        }
        // A controlMode 0 team selects its new holder. When the opponent is controlMode 0, the
        // nearest field unit of team 0 is selected.
        if (side.controlMode == 0) {
            selectUnit();
        }
        clearDeployed();
        for (int k = 0; k < 11; k++) {
            Battle.home.units[k].rallyDir = -1;
            Battle.home.units[k].pendingOrder = -1;
            Battle.home.units[k].actionState = -1;
            Battle.away.units[k].rallyDir = -1;
            Battle.away.units[k].pendingOrder = -1;
            Battle.away.units[k].actionState = -1;
        }
        if (opponent.controlMode == 0) {
            findNearestUnit(0, false).selectUnit();
        }
        // If this unit was offside when deployed, the other team gets restart 6 at this spot and
        // an offside is counted.
        if (pendingFocus == this) {
            Battle.setState(6, 1 - side.playerIndex, posX, posY);
            Game.countStat(side.playerIndex, Game.statOffsides);
            return;
        }
        pendingFocus = null;
    }

    /**
     * Releases the ball. holder is read before it is cleared: it becomes lastFocus, and for field
     * players also reserveUnit, which canPickUp and diveStep check.
     */
    public final void disengage() {
        if (slot == 0 && holder == this) {
            Actor.keeperHolding = false;
        }
        engaged = false;
        if (slot != 0) {
            reserveUnit = holder;
        }
        lastFocus = holder;
        holder = null;
        guardUnit = null;
        lastFocusTicks = 0;
    }

    /**
     * Commits this unit to a run, replacing the team's previous deployed unit. Offside is judged
     * now, only for a newly deployed unit, and punished later in beginEngagement.
     */
    public final void deploy() {
        if (!placed) {
            if (deployed[side.playerIndex] != null) {
                deployed[side.playerIndex].placed = false;
            }
            placed = true;
            deployTicks = 0;
            deployPhase = 1;
            if (deployed[side.playerIndex] != this && Battle.isOffside(this)) {
                pendingFocus = this;
            }
            deployed[side.playerIndex] = this;
            sprinting = false;
            stopping = true;
            justPlaced = true;
        }
    }

    /**
     * Ends both teams' runs and resets their phases.
     */
    public static final void clearDeployed() {
        if (deployed[0] != null) {
            deployed[0].placed = false;
            deployed[0].deployPhase = 0;
            deployed[0] = null;
        }
        if (deployed[1] != null) {
            deployed[1].placed = false;
            deployed[1].deployPhase = 0;
            deployed[1] = null;
        }
    }

    /**
     * Steps a deployed unit's run. form is the direction key that is down, or -1, and is kept in
     * rallyDir.
     */
    public final void updateDeploy(int form) {
        if (form != -1) {
            this.rallyDir = form;
        }
        switch (deployPhase) {
            case 1:
                // When the other team touched the ball last, the run waits 0, 10 or 20 ticks by
                // difficulty.
                if (lastFocus.side.playerIndex != side.playerIndex && lastFocusTicks < Game.byDifficulty(0, 10, 20)) {
                    break;
                }
                // A skidding ball is chased directly. A selected unit whose predicted ball lands
                // deep (attackX above 76544) and central (|y| below 45312) aims side.attackX(5120)
                // short of it in x on a two-way draw.
                if (Actor.skidding) {
                    orderMove(Actor.ball.posX, Actor.ball.posY, true);
                } else if (selected && side.attackX(Actor.ball.predictedX) > 76544 && Math.abs(Actor.ball.predictedY) < 45312
                        && Game.randomRange(0, 1) == 0) {
                    orderMove(Actor.ball.predictedX - side.attackX(5120), Actor.ball.predictedY, true);
                } else {
                    orderMove(Actor.ball.predictedX, Actor.ball.predictedY, true);
                }
                deployPhase = 2;
                return;
            case 2:
                // On arrival the unit turns to the ball, unless the ball is near, can be taken
                // now, or the turn is already under way, and then waits for the animation.
                if (arrived) {
                    if (facing != targetDir && desiredDir != targetDir && !isBallNear(4) && !canEngage()) {
                        faceDirection(-1);
                    }
                    deployPhase = 3;
                    return;
                }
                if (Actor.skidding) {
                    this.rallyDir = -1;
                    pendingOrder = -1;
                    orderMove(Actor.ball.posX, Actor.ball.posY, true);
                    return;
                }
                break;
            case 3:
                if (!finished && !looping) {
                    break;
                }
                deployPhase = 4;
                return;
            case 4:
                if (Actor.skidding) {
                    orderMove(Actor.ball.posX, Actor.ball.posY, true);
                    return;
                }
                // In phase 4, a selected unit whose key is adjacent to the ball's direction steps
                // onto a grounded ball.
                if (selected && Actor.ballState == 0 && form != -1 && isAdjacentDir(form, targetDir)) {
                    moveToNear(Actor.ball.posX, Actor.ball.posY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets animId and looping, then picks the frame. num is the base frame of the animation, and
     * offset adds the facing. Example: the run (1) facing 6 gives offset 2 with flipX, which is
     * frame 44.
     */
    private void setAnim(int anim) {
        animId = anim;
        looping = animId == 0 || animId == 1 || animId == 30 || animId == 24;
        int num = 0;
        switch (anim) {
            case 0:
                // Stand frames are 10 for slot 0 and 0 in open play. The restart taker gets 127 in
                // Battle.state 3 once phase 3 is reached.
                if (slot == 0) {
                    num = 10;
                    break;
                }
                if (Battle.state == 0) {
                    num = 0;
                    break;
                }
                if (side.playerIndex == Battle.restartTeam && slot == Battle.restartSlot && Battle.phase >= 3) {
                    num = Battle.state == 3 ? 127 : 0;
                }
                break;
            case 1:
                num = 42;
                break;
            case 4:
            case 5:
                if (engaged) {
                    num = 35;
                }
                break;
            case 6:
            case 7:
                if (engaged) {
                    num = 39;
                }
                break;
            case 8:
                num = 20;
                break;
            case 10:
                num = 20;
                break;
            case 11:
                num = 15;
                break;
            case 12:
                num = 67;
                break;
            case 13:
                num = 52;
                break;
            case 14:
                num = 30;
                break;
            case 15:
                num = 62;
                break;
            case 16:
                num = 57;
                break;
            case 17:
                num = 101;
                break;
            case 18:
                num = 67;
                break;
            case 19:
            case 20:
                num = 75;
                break;
            case 21:
            case 22:
                num = 87;
                break;
            case 23:
                num = 10;
                break;
            case 24:
                num = 47;
                break;
            case 25:
            case 26:
                num = 75;
                break;
            case 27:
            case 28:
                num = 87;
                break;
            case 29:
                num = 106;
                break;
            case 30:
                num = 109;
                break;
            case 31:
                num = 96;
                break;
            case 46:
                num = 127;
                break;
            case 49:
            case 50:
                num = 83;
                break;
            case 51:
            case 52:
                num = 93;
                break;
            case 100:
                num = 15;
                break;
            case 101:
                num = 0;
                break;
            case 102:
            case 103:
                num = 28;
                break;
            case 104:
            case 105:
                num = 0;
                break;
            case 106:
                if (engaged) {
                    num = 5;
                }
                break;
            case 107:
                num = 20;
                break;
            case 108:
                num = 26;
                break;
            default:
                break;
        }
        // Slot 0 uses Sprite.all[0] for animations 1 to 99 and for 106 without the ball, and
        // Sprite.all[1] otherwise. A switch of set forces a refresh. A keeper with the ball that
        // stands or runs clears keeperHolding.
        if (slot == 0) {
            if (engaged && (anim == 0 || anim == 1)) {
                Actor.keeperHolding = false;
            }
            Sprite next;
            if (anim > 0 && anim < 100) {
                next = Sprite.all[0];
            } else if (anim == 106 && !engaged) {
                next = Sprite.all[0];
            } else {
                next = Sprite.all[1];
            }
            if (animation != next) {
                needsRefresh = true;
                animation = next;
            }
        }
        int offset;
        // The offset is the facing, 0 (up) to 4 (down). Offsets above 4 are mirrored back to
        // 8 - offset.
        boolean mirror = (offset = facing & 7) > 4;
        boolean animated = true;
        switch (anim) {
            case 0:
                // The restart taker shows frame 127 mirrored when posY > 0, and frame 128
                // otherwise.
                if (num == 127) {
                    if (posY > 0) {
                        mirror = true;
                    } else {
                        mirror = false;
                        num = 128;
                    }
                    offset = 0;
                    break;
                }
                if (mirror) {
                    offset = 8 - offset;
                }
                break;
            case 1:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 30:
            case 31:
            case 100:
            case 101:
            case 106:
                if (mirror) {
                    offset = 8 - offset;
                }
                break;
            // Paired turn and kick animations share frames through mirroring. Example: 19 facing 6
            // gives offset 3, frame 78, while 20 facing 2 gives (4 - 1) & 3 = 3, also frame 78 but
            // mirrored.
            case 4:
            case 19:
            case 25:
                offset >>= 1;
                mirror = false;
                break;
            case 5:
            case 20:
            case 26:
                offset = 4 - (offset >> 1) & 3;
                mirror = true;
                break;
            case 6:
            case 7:
            case 21:
            case 22:
            case 27:
            case 28:
            case 29:
            case 51:
            case 52:
                if (mirror) {
                    offset = 8 - offset >> 1;
                    break;
                }
                offset >>= 1;
                break;
            // The volley and the throw have two frames each, front or back, mirrored by side.
            case 13:
                mirror = facing > 4 || facing == 0;
                if (facing > 2 && facing <= 7) {
                    offset = 1;
                    break;
                }
                offset = 0;
                break;
            case 46:
                mirror = facing == 1 || facing == 0 || facing == 7;
                if (facing > 2 && facing < 6) {
                    offset = 1;
                    break;
                }
                offset = 0;
                break;
            case 102:
            case 104:
                offset >>= 1;
                mirror = false;
                break;
            case 103:
            case 105:
                offset = 4 - (offset >> 1) & 3;
                mirror = true;
                break;
            // The hold and kick-out use one frame, or the next one when mirrored.
            case 107:
            case 108:
                offset = 0;
                if (mirror) {
                    num++;
                }
                break;
            default:
                // Other animations leave the displayed frame as it is.
                animated = false;
                break;
        }
        if (animated) {
            flipX = mirror;
            setAnimation(num + offset, needsRefresh);
            needsRefresh = false;
        }
    }

    /**
     * Whether the point lies behind the line through the unit across its facing. Example: facing 1
     * (positive x, negative y) puts the offset (-1, 1) behind, since dy 1 > dx -1.
     */
    public final boolean isBehind(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        switch (facing) {
            case 0:
                return dy > 0;
            case 1:
                return dy > dx;
            case 2:
                return dx < 0;
            case 3:
                return dy < -dx;
            case 4:
                return dy < 0;
            case 5:
                return dy < dx;
            case 6:
                return dx > 0;
            case 7:
                return dy > -dx;
            default:
                return false;
        }
    }

    /**
     * Whether the point lies to the right of the line through the unit along dir, right being the
     * next direction up. dir 0 checks dx > 0, and dir 2 checks dy > 0.
     */
    public final boolean isToRight(int x, int y, int dir) {
        int dx = x - posX;
        int dy = y - posY;
        switch (dir) {
            case 0:
                return dx > 0;
            case 1:
                return dy > -dx;
            case 2:
                return dy > 0;
            case 3:
                return dy > dx;
            case 4:
                return dx < 0;
            case 5:
                return dy < -dx;
            case 6:
                return dy < 0;
            case 7:
                return dy < dx;
            default:
                return false;
        }
    }

    /**
     * Reduces a vector to one of 8 directions. Example: (100, 300) gives ratio 768 and direction
     * 4, and (100, 50) gives ratio 128 and direction 3. A zero vector gives 0.
     */
    public static final int directionTo(int dx, int dy) {
        if (dx == 0) {
            return dy > 0 ? 4 : 0;
        }
        if (dy == 0) {
            return dx > 0 ? 2 : 6;
        }
        int ratio = (dy << 8) / dx;
        if (ratio < 0) {
            ratio = -ratio;
        }
        // 618 and 106 are the slopes of 67.5 and 22.5 degrees in 8.8 fixed point
        if (ratio >= 618) {
            return dy > 0 ? 4 : 0;
        }
        if (ratio <= 106) {
            return dx > 0 ? 2 : 6;
        }
        if (dx > 0) {
            return dy > 0 ? 3 : 1;
        }
        return dy > 0 ? 5 : 7;
    }

    /**
     * Signed shortest turn, between -3 and 4, with a reversal always +4. Example: 7 to 1 gives 2,
     * and 4 to 0 gives 4.
     */
    public static final int turnDelta(int from, int to) {
        int delta = to - from;
        if (delta > 4) {
            return delta - 7 - 1;
        }
        if (delta < -3) {
            return delta + 7 + 1;
        }
        return delta;
    }

    /**
     * True for the same or a neighbouring direction, including the wrap between 0 and 7.
     */
    public static final boolean isAdjacentDir(int a, int b) {
        int i = b - a;
        if (i != 0 && i != 1 && i != -1 && i != 7 && i != -7) {
            return false;
        }
        return true;
    }

    /**
     * True when the directions differ by at most two steps around the circle, as 0 and 6 do.
     */
    public static final boolean isNearlySameDir(int a, int b) {
        int i = b - a;
        if (i < 3 && i > -3 || i > 5 || i < -5) {
            return true;
        }
        return false;
    }

    /**
     * Step of length mag along dir, written to velX2 and velY2. A mag of 1024 gives 724 per axis
     * on a diagonal. A dir outside 0 to 7 leaves both unchanged.
     */
    public static final void setStepFromDir(int mag, int dir) {
        // 362 / 512 approximates cos 45 degrees
        switch (dir) {
            case 0:
                velX2 = 0;
                velY2 = -mag;
                return;
            case 1: {
                int diag;
                velX2 = diag = mag * 362 >> 9;
                velY2 = -diag;
                return;
            }
            case 2:
                velX2 = mag;
                velY2 = 0;
                return;
            case 3: {
                int diag;
                velX2 = diag = mag * 362 >> 9;
                velY2 = diag;
                return;
            }
            case 4:
                velX2 = 0;
                velY2 = mag;
                return;
            case 5: {
                int diag;
                velX2 = -(diag = mag * 362 >> 9);
                velY2 = diag;
                return;
            }
            case 6:
                velX2 = -mag;
                velY2 = 0;
                return;
            case 7: {
                int diag;
                velX2 = -(diag = mag * 362 >> 9);
                velY2 = -diag;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Scales (dx, dy) to length mag by Game.approxDist. A zero vector gives zero.
     */
    public static final void setVelocity(int mag, int dx, int dy) {
        int v;
        if ((v = Game.approxDist(dx, dy)) == 0) {
            velX2 = 0;
            velY2 = 0;
            return;
        }
        velX2 = mag * dx / v;
        velY2 = mag * dy / v;
    }

    /**
     * Step along dir, rescaled so that its Game.isoDistance is mag * speedScale / 256.
     */
    public static final void setSpeedAlong(int mag, int dir) {
        setStepFromDir(mag, dir);
        int scale = mag * Game.speedScale >> 8;
        int len;
        if ((len = Game.isoDistance(velX2, velY2)) != 0) {
            velX2 = velX2 * scale / len;
            velY2 = velY2 * scale / len;
        }
    }

    /**
     * Like setSpeedAlong but along (dx, dy). It also returns rotate scaled by the same factor, or
     * 0.
     */
    public static final int setVelocityScaled(int speed, int dx, int dy, int rotate) {
        setVelocity(speed, dx, dy);
        int scale = speed * Game.speedScale >> 8;
        int mag;
        if ((mag = Game.isoDistance(velX2, velY2)) != 0) {
            velX2 = velX2 * scale / mag;
            velY2 = velY2 * scale / mag;
        }
        if (rotate != 0 && mag != 0) {
            return rotate * scale / mag;
        }
        return 0;
    }

    /**
     * True past 49152 toward the attacked end and more than 22528 from y = 0.
     */
    private boolean atSideEdge() {
        if ((side.attacksRight ? posX >= 49152 : posX <= -49152) && (posY >= 22528 || posY <= -22528)) {
            return true;
        }
        return false;
    }
}
