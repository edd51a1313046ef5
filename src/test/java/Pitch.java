import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;

/**
 * Match helpers over Phone: reaching a match, the live objects' instance fields, and changes made
 * between two frames. The game runs its whole frame in paint, on the emulator's event thread, so
 * a change queued with callSerially lands between frames and never in the middle of one.
 */
final class Pitch {
    /** Referee states of Battle.state. */
    static final int PLAY = 0, GOAL = 1, KICKOFF = 2, THROW_IN = 3, GOAL_KICK = 4, CORNER = 5, OFFSIDE = 6,
            FREE_KICK = 7, PENALTY = 8, PERIOD_END = 9;

    private Pitch() {
    }

    /**
     * Starts a quick match from a fresh start, the cheats typed on the main menu if asked, and
     * waits for the match screen.
     */
    static void toMatch(boolean cheats) {
        Phone.startToMainMenu(false);
        if (cheats) {
            // Typed as key chars, one press each; the wait below is the proof the game took them.
            for (int key : new int[] {'0', '4', '1', '7'}) {
                Phone.press(key);
            }
            Phone.waitFor("the cheats", 5000, () -> Boolean.TRUE.equals(Phone.get("Game.cheatsEnabled")));
        }
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(208);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", 60000, () -> Phone.getInt("Game.screenState") == 4);
    }

    /** Waits for the first kickoff's taker and kicks off with fire, as the human does. */
    static void kickOff() {
        // Phase 3 is the one where a human taker waits for fire, as the corner in RestartTest
        // shows.
        waitState(KICKOFF, 3, 20000);
        Phone.press(Phone.FIRE);
        waitState(PLAY, -1, 20000);
    }

    /** Waits until Battle.state is {@code state} and, unless {@code phase} is -1, Battle.phase is {@code phase}. */
    static void waitState(int state, int phase, long millis) {
        // screenState 4 is the match screen; Battle is only read while it shows.
        Phone.waitFor("state " + state + " phase " + phase, millis, () -> Phone.getInt("Game.screenState") == 4
                && Phone.getInt("Battle.state") == state && (phase == -1 || Phone.getInt("Battle.phase") == phase));
    }

    /** Runs {@code change} on the event thread, between two frames, and waits until it has run. */
    static void between(Runnable change) {
        CountDownLatch done = new CountDownLatch(1);
        // Carries a failure from the event thread back to the test thread.
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                change.run();
            } catch (Throwable t) {
                // Catches everything, so the latch is always released and a failing change fails
                // the test, not the event thread.
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // Twenty seconds bounds a hung event thread; the change may still run later.
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not run the change");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new IllegalStateException(failure[0]);
        }
    }

    /**
     * Sends the free ball into the net that {@code team} attacks, just short of the line and past
     * the keeper, with {@code team}'s striker as the last to touch it; Actor.move counts the goal.
     */
    static void shootIntoNet(int team) {
        // dir is +1 when the team attacks right. Then the ball goes to x 134000 with vx 2500,
        // otherwise to -134000 with -2500. Slot 9 is taken as the striker.
        int dir = Boolean.TRUE.equals(Phone.get(team(team), "attacksRight")) ? 1 : -1;
        loose(unit(team, 9), dir * 134000, 5000, 2000, dir * 2500, 0);
    }

    /**
     * Between frames: takes the ball from anyone holding it and sets it loose at (x, y, z) with
     * the velocity (vx, vy, 0), {@code lastTouch} the last player to touch it.
     */
    static void loose(Object lastTouch, int x, int y, int z, int vx, int vy) {
        between(() -> {
            Object holder = Phone.get("Unit.holder");
            // Unit.holder is null while nobody has the ball.
            if (holder != null) {
                // Loses the ball and stops dribbling, which would glide the ball back to him.
                invoke(holder, "disengage");
                invoke(holder, "returnToIdle");
            }
            // The last touch decides which side gets the restart, as RestartTest checks.
            Phone.set("Unit.lastFocus", lastTouch);
            put(ball(), x, y, z, vx, vy, 0);
            freeBall(3);
        });
    }

    /**
     * After the ball was put somewhere, between frames: a free ball's physics (mode 3 bounces
     * and rolls, 1 flies a high ball; mode 7 would follow a dribbler), and what the players read
     * of it until the next frame computes it: its path ahead and their distance to it.
     */
    static void freeBall(int ballState) {
        Phone.set("Actor.ballState", ballState);
        // Recomputes the ball's path from the new position and velocity.
        Phone.call("Actor.predictTrajectory");
        Object ball = ball();
        for (int t = 0; t < 2; t++) {
            for (int k = 0; k < 11; k++) {
                Object u = unit(t, k);
                // Ground distance only, posZ ignored and truncated: dx 3000 and dy 4000 give 5000.
                Phone.set(u, "targetDist", (int) Math.hypot(getInt(ball, "posX") - getInt(u, "posX"),
                        getInt(ball, "posY") - getInt(u, "posY")));
            }
        }
    }

    /** Calls a public no-argument method of a live object. */
    static Object invoke(Object obj, String method) {
        try {
            // getMethod finds public methods only, inherited ones too.
            return obj.getClass().getMethod(method).invoke(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(method, e);
        }
    }

    /** Hides the game behind another screen, as a call would; returns the game's canvas. */
    static Displayable hideGame() {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Kept so showGame can bring the same canvas back.
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        return game;
    }

    static void showGame(Displayable game) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(game);
    }

    static Object ball() {
        return Phone.get("Actor.ball");
    }

    static Object team(int index) {
        return ((Object[]) Phone.get("Battle.teams"))[index];
    }

    static Object unit(int team, int slot) {
        return ((Object[]) Phone.get(team(team), "units"))[slot];
    }

    static int getInt(Object obj, String name) {
        return ((Number) Phone.get(obj, name)).intValue();
    }

    /** Sets posX, posY and posZ, and the velocity vx, vy, vz of a live actor. */
    static void put(Object actor, int x, int y, int z, int vx, int vy, int vz) {
        Phone.set(actor, "posX", x);
        Phone.set(actor, "posY", y);
        Phone.set(actor, "posZ", z);
        Phone.set(actor, "velX", vx);
        Phone.set(actor, "velY", vy);
        Phone.set(actor, "velZ", vz);
    }

}
