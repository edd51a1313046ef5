/**
 * A team, and in statics the referee. The two instances are the home and the away team, each
 * with its 11 units (slot 0 the keeper); the static part takes every match state to its end:
 * goal, kickoff, throw-in, goal kick, corner, offside, free kick, penalty, end of period and the
 * penalty shootout.
 */
public final class Battle {
    // ---- the two teams
    public static Battle[] teams;          // [0] home, [1] away; built by Actor.load
    public static Battle home;
    public static Battle away;

    // ---- the referee
    // 0 play, 1 goal, 2 kickoff, 3 throw-in, 4 goal kick, 5 corner, 6 offside, 7 free kick,
    // 8 penalty, 9 end of period
    public static int state;
    // Sub-step of a state: 1 the event, 2 set-up, 3 the taker waits with the ball, 8 a human
    // charges a shot, 9 the kick is under way. It stays at 9 in play, where a thrower needs it.
    public static int phase;
    public static int timer;               // frames since setState; 10000 while a human taker waits
    public static int restartTeam;         // team given the state (the conceding team after a goal)
    private static int restartX;
    private static int restartY;
    public static int restartSlot;         // slot of setPieceTaker
    public static Unit setPieceTaker;      // taker of the restart; the shootout's scorer
    public static boolean restartActive;   // a human may act during the restart
    public static boolean ghostMode;       // keeps the selected unit 30720 away from a free kick
    public static int activeTeam;          // index of the team that attacks +x
    public static Unit passTarget;         // team-mate the human holder would pass to
    public static int passX;
    public static int passY;
    public static int cursorX;             // result of computeMarkPoint
    public static int cursorY;
    public static int supportX;            // result of computeSupportPoint
    public static int supportY;
    public static boolean penaltyMode;     // the keeper dives for a penalty; the dive clears it
    public static int penaltyAim;          // the keeper's dive side in a penalty: -1, 0 or 1
    public static long kickoffTime;        // shootout: frame at which the kick is judged
    public static boolean kickoffReady;    // shootout: false while a kick waits to be judged
    public static boolean matchOver;       // shootout: the kick went into the +x net
    public static int penaltyCount;        // shootout kicks taken
    public static boolean[] penaltyScored = new boolean[10]; // shootout: kick i % 10 went in
    public static boolean replaying;       // set by Game when the goal replay ends
    private static long offsideFrom;       // no offside straight from a throw-in, goal kick or corner
    private static long frozenUntil;

    // ---- one team
    public Unit[] units = new Unit[11];    // slot 0 the keeper; filled by Actor before initTeam
    public Unit keeper;
    public int playerIndex;                // 0 home, 1 away; also the kit palette
    public int controlMode;                // 0 human, 1 computer
    public boolean attacksRight;           // this team attacks the +x goal
    public int score;                      // goals, the shootout's included
    public int energy;                     // 0..110, the meter drawn for the human team
    public int markMode;                   // marking distance, from the formation's header byte
    public int startX;                     // practice start spot, set by Game in match mode 2
    public int startY;
    private int formation;                 // index into Game.formations, from the team's record

    // =======================================================================
    public void initTeam(int index) {
        // teams[1 - index] must already hold the other team.
        playerIndex = index;
        keeper = units[0];
        // Slot, own team and opponent are set here only, once all 22 units are read.
        for (int k = 0; k < 11; k++) {
            units[k].slot = k;
            units[k].side = this;
            units[k].opponent = teams[1 - index];
        }
    }

    /**
     * Receives the team's formation byte from its database record; a formation is 67 bytes: the
     * marking mode, then for each slot a kickoff, an attacking and a defending place.
     */
    public void setKit(int b) {
        formation = b;
        markMode = Game.formations[b * 67];
    }

    /**
     * Starts a referee state with the team it is given to and its spot. Called before a goal is
     * counted, so it reads no score.
     */
    public static void setState(int type, int team, int x, int y) {
        state = type;
        restartTeam = team;
        restartX = x;
        restartY = y;
        phase = 1;
        timer = 0;
        restartActive = false;
        ghostMode = false;
        passTarget = null;
        Actor.throwInHeld = false;
        // A run for a high ball, and the offside it may carry, ends with the stoppage.
        Unit.clearDeployed();
        Unit.pendingFocus = null;
        if (type == 1) {
            // Everyone stops while the ball rolls into the net.
            frozenUntil = Game.frameCounter + 10L;
        } else if (type == 5) {
            Game.countStat(team, Game.statCorners);
        } else if (type == 3 || type == 6 || type == 7) {
            Game.countStat(team, Game.statThrowsAndFreeKicks);
        }
        // startMatch sets the first kickoff while the screen is still 3.
        if (Game.screenState == 3) {
            home.energy = 55;
            away.energy = 55;
        }
    }

    public static boolean isFrozen() {
        return Game.frameCounter < frozenUntil;
    }

    /**
     * Per frame, before the teams: takes the current state through its phases.
     */
    public static void updateMatch() {
        // The timer counts up before any state runs, so a state set last frame is first seen with
        // timer 1. A kickoff therefore moves past its event phase on that very first frame.
        timer++;
        switch (state) {
            case 0:
                // Actor parks the camera on each out-of-play event; in play it follows again.
                Game.setCameraFree(false);
                ghostMode = false;
                if (penaltyMode) {
                    watchPenalty();
                }
                if (Game.matchPhase == 99) {
                    judgeShootoutKick();
                } else {
                    updatePassTarget();
                }
                break;
            case 1:
                updateGoal();
                break;
            case 9:
                // The scoreboard shows first; endPeriod ends the match or starts the next period.
                if (timer == 50) {
                    Game.endPeriod();
                }
                break;
            default:
                updateRestart();
                break;
        }
    }

    /**
     * Goal: the banner until timer 35, the scorer until the replay, then the period and the
     * kickoff by the team that conceded.
     */
    private static void updateGoal() {
        // The banner phase lasts until timer 15.
        if (phase == 1 && timer > 14) {
            phase = 2;
        } else if (phase == 2 && timer >= 70) {
            // The referee waits while the replay plays, however it ends.
            phase = 3;
            Game.setScreen(2);
            Game.setMenuState(51);
        } else if (phase == 3 && timer >= 100) {
            // The kickoff goes to restartTeam, which the goal state set to the conceding team.
            setState(2, restartTeam, 0, 0);
        }
    }

    private static void updateRestart() {
        if (phase >= 3 && state >= 3 && state <= 5) {
            // Play resumes in the next frame at the earliest, and its runner is sent in the two
            // frames after the kick.
            offsideFrom = Game.frameCounter + 3L;
        }
        if (phase == 1) {
            // The ball may still roll while the banner shows; a kickoff needs no wait.
            if (timer >= (state == 2 ? 1 : state == 8 ? 50 : 40)) {
                // The event phase lasts until timer 1 for a kickoff, 50 for a penalty and 40 for
                // any other restart.
                phase = 2;
                placeRestart();
            }
        } else if (phase == 2) {
            // Set-up then lasts one frame for a kickoff (timer 2) and for a penalty (timer 51),
            // and 20 frames for the others (timer 60).
            if (timer >= (state == 2 ? 2 : state == 8 ? 51 : 60)) {
                phase = 3;
                Unit taker = setPieceTaker;
                taker.beginEngagement();
                // Refreshes the taker's pose now that phase 3 holds it.
                taker.returnToIdle();
                Battle defending = taker.opponent;
                // A human defender may move at a free kick, but not within 30720 of the ball.
                ghostMode = (state == 6 || state == 7) && defending.controlMode == 0;
                restartActive = taker.side.controlMode == 0 || ghostMode;
                if (taker.side.controlMode == 0) {
                    // The markers and the panel show 10 frames later, after the banner.
                    timer = 10000;
                }
                if (state == 8) {
                    penaltyMode = true;
                    // A human keeper starts centred and steers his aim with the keys below. A
                    // computer keeper draws his side once, here.
                    penaltyAim = defending.controlMode == 0 ? 0 : Game.randomRange(-1, 1);
                }
            }
        } else if (phase == 3) {
            if (setPieceTaker.side.controlMode == 0) {
                takeHumanKick();
            } else if (timer >= (state == 2 ? 40 : state == 8 ? 90 : 80)) {
                // The computer taker waits until timer 40 at a kickoff, 90 at a penalty and 80
                // otherwise.
                takeComputerKick();
            }
            // A human keeper picks the side to dive to, shown by the arrow over him.
            if (state == 8 && setPieceTaker.opponent.controlMode == 0) {
                // This runs on every frame of phase 3, so the last key held wins. With no key
                // held, the aim stays where it was.
                if (Game.isKeyHeld(1)) {
                    penaltyAim = -1;
                } else if (Game.isKeyHeld(16)) {
                    penaltyAim = 1;
                }
            }
        }
    }

    /**
     * Set-up of a restart: the ball on its spot, the taker behind it, the others placed (kickoff
     * and penalty) or sent to their places, and the camera on the taker.
     */
    private static void placeRestart() {
        if (Unit.holder != null) {
            Unit.holder.disengage();
        }
        Unit.guardUnit = null;
        // A throw-in's y snaps to the touchline at ±86016 on the side it went out; a y of 0 goes
        // to +86016.
        if (state == 3) {
            // The ball goes on the touchline, the thrower just outside it, so the throw is in.
            restartY = restartY < 0 ? -86016 : 86016;
        }
        Actor.placeBall(restartX, restartY);
        Actor.keeperHolding = false;
        // The thrower holds the ball overhead, hidden, until the throw.
        Actor.throwInHeld = state == 3;
        Battle kicking = teams[restartTeam];
        Battle defending = teams[1 - restartTeam];
        if (state == 8 && Game.matchPhase == 99) {
            // Every shootout kick goes to the +x goal.
            kicking.attacksRight = true;
            defending.attacksRight = false;
            activeTeam = restartTeam;
        }
        // The kickoff taker is slot 10 and a goal kick's is the keeper. In the shootout each pair
        // of kicks moves one slot back: kicks 0 and 1 use slot 10, kicks 4 and 5 slot 8, and kick
        // 20 comes back to slot 10. Because of the % 10, the shootout never picks slot 0. For any
        // other restart the taker is the outfield unit nearest the spot, and a tie keeps the lower
        // slot.
        Unit taker;
        if (state == 2) {
            taker = kicking.units[10];
        } else if (state == 4) {
            taker = kicking.keeper;
        } else if (state == 8) {
            // Shootout kickers take turns from the front.
            taker = kicking.units[Game.matchPhase == 99 ? 10 - penaltyCount / 2 % 10 : 10];
        } else {
            taker = kicking.units[1];
            for (int k = 2; k < 11; k++) {
                Unit u = kicking.units[k];
                if (Game.approxDist(u.posX - restartX, u.posY - restartY) < Game.approxDist(taker.posX - restartX, taker.posY - restartY)) {
                    taker = u;
                }
            }
        }
        setPieceTaker = taker;
        restartSlot = taker.slot;
        // Every unit is reset, the taker included; the taker is placed after the loop.
        for (int i = 0; i < 2; i++) {
            Battle team = teams[i];
            for (int k = 0; k < 11; k++) {
                Unit u = team.units[k];
                u.clearAction();
                u.role = 0;
                u.returnToIdle();
                if (u == taker) {
                    continue;
                }
                if (state == 2) {
                    // Set 0 of the formation is the kickoff place.
                    place(u, team.spotX(k, 0), team.spotY(k, 0), team.attacksRight ? 2 : 6);
                } else if (state == 8) {
                    // The defending keeper stands 512 inside the goal line at 135168, and the
                    // kicking keeper stands in his own goal. The rest stand 26624 behind the spot,
                    // one per y step of 3072. For k from 1 to 10 and i of 0 or 1 the steps run
                    // from -30720 to 27648, all distinct. At the shootout spot 103936 that line
                    // falls at x 77312, outside the box edge at 88320.
                    if (u == defending.keeper) {
                        place(u, kicking.attackX(134656), 0, kicking.attacksRight ? 6 : 2);
                    } else if (u == kicking.keeper) {
                        place(u, kicking.attackX(-130048), 0, kicking.attacksRight ? 2 : 6);
                    } else {
                        // Everyone else waits outside the box, in a line behind the spot.
                        place(u, restartX - kicking.attackX(26624), ((k - 1) * 2 + i - 10) * 3072, kicking.attacksRight ? 2 : 6);
                    }
                } else if (k == 0) {
                    // The keeper goes back to his goal and is not pushed away from a free kick.
                    u.moveTo(team.attackX(-130048), 0);
                } else {
                    int x = team.placeX(k, team == kicking, restartX);
                    int y = team.placeY(k, team == kicking, restartY);
                    int dx = x - restartX;
                    int dy = y - restartY;
                    int d = Game.approxDist(dx, dy);
                    // At a free kick the defenders stand 30720 off the ball; one inside that is
                    // placed at once, since a selected human defender may not move inside it.
                    if ((state == 6 || state == 7) && team == defending) {
                        // A place inside 30720 is moved out along the line from the ball, for
                        // example dx 10240, dy 0 becomes restartX + 30720. A place right on the
                        // ball is pushed toward this team's own goal.
                        if (d < 30720) {
                            if (d == 0) {
                                dx = team.attackX(-1);
                                d = 1;
                            }
                            x = restartX + dx * 30720 / d;
                            y = restartY + dy * 30720 / d;
                        }
                        // Only a unit already standing inside the distance is set down at once;
                        // the rest walk.
                        if (Game.approxDist(u.posX - restartX, u.posY - restartY) < 30720) {
                            place(u, x, y, u.facing);
                            continue;
                        }
                    }
                    u.moveTo(x, y);
                }
            }
        }
        if (state == 3) {
            // The thrower stands 512 beyond the touchline, facing the field.
            place(taker, restartX, restartY + (restartY < 0 ? -512 : 512), restartY < 0 ? 4 : 0);
        } else {
            // Other takers stand 768 behind the ball, facing the goal they attack.
            place(taker, restartX - kicking.attackX(768), restartY, kicking.attacksRight ? 2 : 6);
        }
        Game.setFollow(state == 2 || state == 8, taker, true);
    }

    private static void place(Unit u, int x, int y, int dir) {
        u.posX = x;
        u.posY = y;
        u.facing = dir;
        u.returnToIdle();
    }

    /**
     * A human taker: fire passes to the team-mate in line, '#' charges a long ball and '0' a
     * shot, as in play. A throw is always a long ball and a penalty always a shot.
     */
    private static void takeHumanKick() {
        Unit taker = setPieceTaker;
        if (state == 8 ? Game.isKeyHeld(1792) : state != 3 && Game.isKeyHeld(1024)) {
            Unit.pressMode = 3;
            Unit.pressStep = 1;
            // Phase 8 charges the shot, and phase 9 means the ball is struck. The charged shot is
            // tested first, so it wins when several keys are held.
            phase = 8;
        } else if (Game.isKeyHeld(state == 3 ? 1536 : 512)) {
            Unit.pressMode = 2;
            Unit.pressStep = 4;
            phase = 9;
        } else if (Game.isKeyHeld(256)) {
            taker.seekTarget(taker.desiredDir, 0);
            if (state == 3) {
                taker.orderAttackAt(Unit.targetX, Unit.targetY, 7680);
            } else {
                taker.approach(Unit.targetX, Unit.targetY);
            }
            phase = 9;
        }
    }

    private static void takeComputerKick() {
        Unit taker = setPieceTaker;
        Battle team = taker.side;
        Unit mate = null;
        // The keeper is never the mate, and the taker is skipped. Of the ten outfield slots at
        // least nine remain, so mate is never null.
        for (int k = 1; k < 11; k++) {
            Unit u = team.units[k];
            if (u != taker && (mate == null || Game.approxDist(u.posX - taker.posX, u.posY - taker.posY) < Game.approxDist(mate.posX - taker.posX, mate.posY - taker.posY))) {
                mate = u;
            }
        }
        // A goal kick never shoots, since && binds before ||. A penalty always shoots, and other
        // free kicks shoot only in range.
        if (state == 2) {
            taker.approach(mate.posX, mate.posY);
        } else if (state == 3) {
            taker.orderAttackAt(mate.posX, mate.posY, 7680);
        } else if (state == 5) {
            // A cross into the box.
            taker.orderAttackAt(team.attackX(118784), Game.randomRange(-12288, 12288), 7680);
        } else if (state == 8 || state != 4 && taker.inShootingRange()) {
            // The shot's power is the height it has at the goal line.
            taker.orderShot(Game.randomRange(0, 8192));
        } else if (taker.seekTarget(taker.facing, 1)) {
            // The search looks for a long ball in the facing direction, and the taker falls back
            // to the nearest mate.
            taker.orderAttackAt(Unit.targetX, Unit.targetY, 7680);
        } else {
            taker.approach(mate.posX, mate.posY);
        }
        phase = 9;
    }

    /**
     * The keeper dives to his chosen side as the penalty reaches him; a kick that is no shot, or
     * is over, calls the dive off.
     */
    private static void watchPenalty() {
        Unit k = teams[1 - restartTeam].keeper;
        Actor ball = Actor.ball;
        if (Actor.ballState != 2) {
            // The dive stays armed only while ballState stays 2.
            penaltyMode = false;
        } else if (k.state <= 1 && Game.approxDist(ball.posX + ball.velX - k.posX, ball.posY + ball.velY - k.posY) < 10240) {
            // The dive comes when the ball's next-frame spot is within 10240 of the keeper.
            k.orderDive();
        }
    }

    /**
     * Shootout: 25 frames after the shot it is judged; best of five kicks each, then sudden
     * death, and endPeriod ends the match once it is decided.
     */
    private static void judgeShootoutKick() {
        if (kickoffReady || Game.frameCounter < kickoffTime) {
            return;
        }
        int kicker = restartTeam;
        // The results form a ring of ten, overwritten from kick 10 on.
        penaltyScored[penaltyCount % 10] = matchOver;
        if (matchOver) {
            teams[kicker].score++;
            Game.updateScoreImage();
            Game.recordResult(kicker);
        }
        penaltyCount++;
        kickoffReady = true;
        matchOver = false;
        // Home kicks first, so after n kicks home has taken (n + 1) / 2 and away n / 2. It is
        // decided when a side cannot catch up with the kicks left: of five each, then of the
        // current round of sudden death.
        int homeKicks = penaltyCount + 1 >> 1;
        // For example, after 6 kicks with home 3 and away 0, away can reach at most 0 + 5 - 3 = 2,
        // so it ends. After 12 kicks at 6-5, rounds is 6, and 5 + 6 - 6 < 6 ends it.
        int awayKicks = penaltyCount >> 1;
        int rounds = homeKicks > 5 ? homeKicks : 5;
        if (home.score + rounds - homeKicks < away.score || away.score + rounds - awayKicks < home.score) {
            Game.endPeriod();
        } else {
            // A keeper who still holds the kick lets go now: his kick-out would end the next
            // kick's set-up, and no shot would then come to be judged.
            Unit h = Unit.holder;
            if (h != null) {
                h.disengage();
                h.returnToIdle();
            }
            // The other team kicks next. Its spot is fixed at 103936, because placeRestart turns
            // every shootout kick toward the +x goal.
            setState(8, 1 - kicker, 103936, 0);
        }
    }

    /**
     * The team-mate a human holder would pass to in the direction he is heading.
     */
    private static void updatePassTarget() {
        Unit h = Unit.holder;
        passTarget = null;
        if (h != null && h.side.controlMode == 0 && h.seekTarget(h.desiredDir, 0)) {
            // targetUnit is a slot in the holder's own team.
            passTarget = h.side.units[Unit.targetUnit];
            passX = Unit.targetX;
            passY = Unit.targetY;
        }
    }

    /**
     * Called as u starts a run for a team-mate's high ball: u is offside when he is in the
     * opponents' half, ahead of the ball and of the second-last opponent.
     */
    public static boolean isOffside(Unit u) {
        Unit passer = Unit.lastFocus;
        Battle team = u.side;
        int x = team.attackX(u.posX);
        // A unit in his own half or on the halfway line is never offside. Neither is one level
        // with the ball, or one starting a run straight from a restart.
        if (state != 0 || Game.frameCounter < offsideFrom || passer == null || passer == u || passer.side != team
                || x <= 0 || x <= team.attackX(Actor.ball.posX)) {
            return false;
        }
        // The count includes the keeper, and an opponent level with u counts, so being level with
        // the second-last opponent is onside.
        int level = 0;
        for (int k = 0; k < 11; k++) {
            if (team.attackX(u.opponent.units[k].posX) >= x) {
                level++;
            }
        }
        return level < 2;
    }

    // =======================================================================
    /**
     * Per frame, after the referee: the distance and direction of each unit to the ball, which
     * Unit reads everywhere, then in open play the team's shape and the computer's play.
     */
    public void update() {
        Actor ball = Actor.ball;
        for (int k = 0; k < 11; k++) {
            Unit u = units[k];
            u.targetDist = Game.approxDist(ball.posX - u.posX, ball.posY - u.posY);
            u.targetDir = Unit.directionTo(ball.posX - u.posX, ball.posY - u.posY);
            // A unit pushed aside by Unit.autoSelect keeps its step until it faces the ball.
            if (u.facing == u.targetDir) {
                u.forceTurn = false;
            }
        }
        // During restarts and the shootout only the distances above are kept.
        if (state != 0 || Game.matchPhase == 99) {
            return;
        }
        Unit holder = Unit.holder;
        Unit last = Unit.lastFocus;
        boolean inPossession = holder != null ? holder.side == this : last != null && last.side == this;
        for (int k = 0; k < 11; k++) {
            if (!units[k].placed) {
                units[k].role = 0;
            }
        }
        // A team-mate runs for a high ball as it is played; the run is judged for offside.
        Unit runner = Unit.deployed[playerIndex];
        // A runner is chosen only when none is deployed and this team touched the ball within 2
        // ticks. He is the outfield unit nearest the landing point other than the passer. With
        // nine or more candidates he is never null.
        if (runner == null && Actor.ballState == 1 && last != null && last.side == this && Unit.lastFocusTicks < 2) {
            for (int k = 1; k < 11; k++) {
                Unit u = units[k];
                if (u != last && (runner == null || Game.approxDist(u.posX - ball.predictedX, u.posY - ball.predictedY)
                        < Game.approxDist(runner.posX - ball.predictedX, runner.posY - ball.predictedY))) {
                    runner = u;
                }
            }
            runner.deploy();
            runner.role = 2;
            runner.predictedX = ball.predictedX;
            runner.predictedY = ball.predictedY;
            if (controlMode == 0) {
                runner.selectUnit();
            } else {
                runner.orderMove(ball.predictedX, ball.predictedY, true);
            }
        }
        Unit presser = null;
        if (controlMode == 1) {
            if (holder == null) {
                presser = Unit.findNearestUnit(playerIndex, false);
                // The order is renewed on every 4th frame only.
                if (presser != runner && presser.state <= 1 && (Game.frameCounter & 3) == 0) {
                    presser.orderMove(ball.predictedX, ball.predictedY, true);
                }
            } else if (holder.side == this) {
                playWithBall(holder);
            } else {
                presser = Unit.findNearestUnit(playerIndex, false);
                press(presser, holder);
            }
        }
        for (int k = 0; k < 11; k++) {
            Unit u = units[k];
            // These units are moved elsewhere: the holder by playWithBall, the presser by press,
            // the runner by his run, a selected unit by its human. A unit whose state is above 1
            // is left to finish what it is doing.
            if (u == holder || u == presser || u == runner || u.selected || u.state > 1) {
                continue;
            }
            if (k == 0) {
                keepGoal(u, ball);
                continue;
            }
            // Only a computer team marks, and only while the opponent holds the ball.
            if (controlMode == 1 && !inPossession && holder != null) {
                // Defenders mark the opponent nearest their place, if he is near it.
                int x = placeX(k, false, ball.posX);
                int y = placeY(k, false, ball.posY);
                Unit mark = null;
                for (int j = 1; j < 11; j++) {
                    Unit o = opponent().units[j];
                    // The opponent's holder (left to the presser) and his keeper are never marked,
                    // and only opponents within 20480 of this unit's place count.
                    if (o != holder && Game.approxDist(o.posX - x, o.posY - y) < 20480
                            && (mark == null || Game.approxDist(o.posX - x, o.posY - y) < Game.approxDist(mark.posX - x, mark.posY - y))) {
                        mark = o;
                    }
                }
                if (mark != null) {
                    u.assignTarget(mark.slot);
                    continue;
                }
            }
            u.clearAction();
            // Orders are renewed every 8 frames, a unit at a time, so runs are not restarted.
            if ((Game.frameCounter + k & 7) == 0) {
                // Slot k is due when frameCounter + k is a multiple of 8, so slots 1 and 9, and 2
                // and 10, share a frame.
                int x = placeX(k, inPossession, ball.posX);
                int y = placeY(k, inPossession, ball.posY);
                // A unit within 3072 of its place only turns to the ball.
                if (Game.approxDist(x - u.posX, y - u.posY) > 3072) {
                    u.moveTo(x, y);
                } else if (u.state == 0 && u.facing != u.targetDir) {
                    u.faceDirection(-1);
                }
            }
        }
    }

    private Battle opponent() {
        return teams[1 - playerIndex];
    }

    /**
     * The computer's holder: the keeper kicks out after 25 frames; others shoot in range, pass
     * when pressed or now and then, and otherwise dribble toward goal, deciding every 8 frames.
     */
    private void playWithBall(Unit h) {
        // A keeper holding the ball kicks out exactly at holdTicks 25; if no long ball is found,
        // the next search is made.
        if (h.slot == 0 && h.state == 8) {
            if (Unit.holdTicks == 25) {
                if (!h.seekTarget(h.facing, 1)) {
                    h.seekTarget(h.facing, 3);
                }
                h.orderAttackAt(Unit.targetX, Unit.targetY, 7680);
            }
            return;
        }
        // Decisions are taken at holdTicks 4, 12, 20 and so on.
        if (h.state > 1 || (Unit.holdTicks & 7) != 4) {
            return;
        }
        if (h.inShootingRange() && Game.randomRange(0, 2) == 0) {
            h.orderShot(Game.randomRange(0, 8192));
            return;
        }
        int goalDir = attacksRight ? 2 : 6;
        if (Unit.findNearestUnit(1 - playerIndex, true).targetDist < 6144 || Game.randomRange(0, 3) == 0) {
            for (int turn = 0; turn < 4; turn++) {
                // The directions tried are toward goal, then one step each way, then the holder's
                // facing. The & 7 keeps them within 0..7.
                int dir = turn == 3 ? h.facing : goalDir + (turn == 2 ? -1 : turn) & 7;
                if (h.seekTarget(dir, 0)) {
                    h.approach(Unit.targetX, Unit.targetY);
                    return;
                }
            }
            if (h.seekTarget(goalDir, 1)) {
                h.orderAttackAt(Unit.targetX, Unit.targetY, 7680);
                return;
            }
        }
        // He dribbles 20480 forward, kept inside ±118784, and moves a quarter of the way toward
        // the centre line: y 40960 becomes 30720.
        h.orderMove(Game.clamp(h.posX + attackX(20480), -118784, 118784), h.posY - (h.posY >> 2), false);
    }

    /**
     * The computer's nearest unit runs at the opponent holder and tackles within reach, more
     * often the harder the game.
     */
    private void press(Unit p, Unit h) {
        p.role = 7;
        if (p.state > 1) {
            return;
        }
        // He tackles within 3584 and may slide between 3584 and 4352; beyond that he heads for the
        // support point on every 4th frame.
        if (p.targetDist <= 3584) {
            if (Game.randomRange(0, 9) < Game.byDifficulty(1, 2, 3)) {
                p.orderTackle();
            }
        } else if (p.targetDist <= 4352 && Game.randomRange(0, 19) == 0) {
            p.orderSlideTackle();
        } else if ((Game.frameCounter & 3) == 0) {
            computeSupportPoint(p.slot);
            p.orderMove(supportX, supportY, true);
        }
    }

    /**
     * The keeper stands off his line between the ball and the goal centre, and dives at a shot
     * that reaches his line within 3 frames.
     */
    private void keepGoal(Unit k, Actor ball) {
        Unit last = Unit.lastFocus;
        if (Actor.ballState == 2 && !penaltyMode && last != null && last.side != this && ball.velX != 0) {
            // t is the number of whole frames until the ball reaches the keeper's x. A ball moving
            // away gives t below 1, and velX 0 is excluded so the division cannot fail.
            int t = (k.posX - ball.posX) / ball.velX;
            if (t >= 1 && t <= 3) {
                // The dive aims at where the ball will cross his x, its height included.
                Unit.baseX = k.posX;
                Unit.baseY = ball.posY + ball.velY * t;
                Unit.baseHeight = ball.posZ + ball.velZ * t;
                k.orderDive();
                return;
            }
        }
        if ((Game.frameCounter & 7) == 0) {
            int goalX = attackX(-135168);
            // With the ball 65536 from the goal, 65536 >> 4 is 4096, so the keeper stands 6144 off
            // the line. He is never more than 8192 off, and his y is the ball's divided by 8, at
            // most ±6144.
            int x = goalX + attackX(2048 + Game.clamp(Game.approxDist(ball.posX - goalX, ball.posY) >> 4, 0, 6144));
            int y = Game.clamp(ball.posY >> 3, -6144, 6144);
            // Within 1024 of his spot he only turns.
            if (Game.approxDist(x - k.posX, y - k.posY) > 1024) {
                k.moveTo(x, y);
            } else if (k.state == 0 && k.facing != k.targetDir) {
                k.faceDirection(-1);
            }
        }
    }

    // Formation places, 1024 world units per byte, turned for the direction of attack.
    private int spotX(int slot, int set) {
        // Formation record: byte 0 is the marking mode, then 6 bytes per slot, with an x and a y
        // for sets 0 (kickoff), 1 (attack) and 2 (defence). Slot 3, set 2 reads x at 23 and y at
        // 24. The y is negated with x, so the other direction of play turns the shape half round.
        return attackX(Game.formations[formation * 67 + 1 + slot * 6 + set * 2] << 10);
    }

    private int spotY(int slot, int set) {
        return attackX(Game.formations[formation * 67 + 2 + slot * 6 + set * 2] << 10);
    }

    // The attacking or defending place, shifted with the ball and kept on the field.
    private int placeX(int slot, boolean attacking, int ballX) {
        // The ball pulls the place a third of its x, so ball x 60000 shifts it 20000. The y shift
        // below is a quarter of the ball's y.
        return Game.clamp(spotX(slot, attacking ? 1 : 2) + ballX / 3, -126976, 126976);
    }

    private int placeY(int slot, boolean attacking, int ballY) {
        return Game.clamp(spotY(slot, attacking ? 1 : 2) + ballY / 4, -81920, 81920);
    }

    /**
     * Inside this team's own penalty area: 46848 deep from its goal line, 57344 to each side.
     */
    public boolean inPenaltyArea(int x, int y) {
        return attackX(x) <= -88320 && y >= -57344 && y <= 57344;
    }

    public int attackX(int x) {
        return attacksRight ? x : -x;
    }

    /**
     * Where this team marks the opponent in that slot: on his goal side, 1536 away in mode 1
     * (pressing the holder) and 4096 otherwise.
     */
    public void computeMarkPoint(int opponentSlot, int mode) {
        Unit o = opponent().units[opponentSlot];
        Unit.setVelocity(mode == 1 ? 1536 : 4096, attackX(-135168) - o.posX, -o.posY);
        cursorX = o.posX + Unit.velX2;
        cursorY = o.posY + Unit.velY2;
    }

    /**
     * Where units[slot] runs to challenge the holder: 2560 short of where the holder will be in
     * 4 frames, on this unit's side, so it tackles on arrival.
     */
    public void computeSupportPoint(int slot) {
        Unit h = Unit.holder;
        Unit u = units[slot];
        // The holder's spot in 4 frames, with the point taken on the side toward u.
        int x = h.posX + h.velX * 4;
        int y = h.posY + h.velY * 4;
        Unit.setVelocity(2560, u.posX - x, u.posY - y);
        supportX = x + Unit.velX2;
        supportY = y + Unit.velY2;
    }

    // The energy meter rises with passes received, shots on target and goals, and falls when a
    // goal is conceded.
    public void addMomentum(int n) {
        // The meter is capped at 110 here, and startCooldown floors it at 0.
        energy = energy + n > 110 ? 110 : energy + n;
    }

    public void startCooldown(int n) {
        energy = energy > n ? energy - n : 0;
    }
}
