import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the RealFootball MIDlet in MicroEmulator's headless emulator, in the test's own JVM, on the
 * phone of emulator/device/football.xml (176x220 canvas).
 *
 * MicroEmulator loads the MIDlet through a new MIDletClassLoader on every start, so each start
 * gets fresh statics, and the live Game is not the Game class a test could name: reach its static
 * fields only through get/set ("Game.screenState", private ones too). Keys go onto the Display's
 * event queue, as the emulator's keypad sends them. Record stores are files in
 * ~/.microemulator/suite-null/; user.home here is a temporary folder that start() empties and
 * restart() keeps.
 */
public final class Phone {
    /** Key codes of the emulator's arrow, select and soft keys; digits, * and # are their chars. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /**
     * Made once per JVM; while null, no emulator has been booted yet.
     */
    private static Path home;

    private Phone() {
    }

    /** Starts the MIDlet with empty record stores, destroying a running one first. */
    public static void start() {
        launch(true);
    }

    /** Destroys the running MIDlet and starts it again, with fresh statics and the same stores. */
    public static void restart() {
        launch(false);
    }

    private static synchronized void launch(boolean clean) {
        try {
            // Only the first launch boots the emulator, and Headless.main starts the MIDlet
            // itself. Later launches restart the MIDlet in the same emulator.
            if (home == null) {
                home = Files.createTempDirectory("phone");
                // Set before the emulator starts, so the record stores under ~/.microemulator land
                // in the temporary folder.
                System.setProperty("user.home", home.toString());
                Headless.main(new String[] {"--rms", "file",
                        "--classpath", new File("emulator").getAbsoluteFile().toURI().toString(),
                        "-d", "device/football.xml", "RealFootball"});
                // The folder was just created and holds no stores, so clean has nothing to empty
                // here.
                return;
            }
            // The old MIDlet is destroyed before any store file is deleted.
            stop();
            if (clean) {
                try (Stream<Path> files = Files.walk(home)) {
                    // Reverse order puts children before their parents, so each folder is already
                    // empty when it is deleted. The home folder itself stays.
                    files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(home))
                            .map(Path::toFile).forEach(File::delete);
                }
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the running MIDlet, as the phone does on exit, and waits until its frames stop. */
    public static void stop() {
        // Nothing to destroy when no MIDlet has started, or when the emulator shows its launcher
        // instead.
        if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletContext().isLauncher()) {
            return;
        }
        // Taken before destroyApp, so the loop keeps reading the Game class of the MIDlet being
        // destroyed.
        Field frame = field("Game.frameCounter");
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
            // Stopped means two reads 300 ms apart agree, which spans several 80 ms frames. After
            // 5 s it returns without failing.
            for (long last = -1, end = System.currentTimeMillis() + 5000;
                    frame.getLong(null) != last && System.currentTimeMillis() < end; sleep(300)) {
                last = frame.getLong(null);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the MIDlet with empty stores and answers the sound prompt and the title, to menu 201. */
    public static void startToMainMenu(boolean soundOn) {
        start();
        toMainMenu(soundOn);
    }

    /** Answers the sound prompt and the title after start or restart, to menu 201. */
    public static void toMainMenu(boolean soundOn) {
        // 9 is the sound prompt and 8 the title. FIRE alone takes the prompt's first answer; DOWN
        // first picks the other.
        waitFor("the sound prompt", 30000, () -> getInt("Game.screenState") == 9);
        if (!soundOn) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the title", 10000, () -> getInt("Game.screenState") == 8);
        press(FIRE);
        waitForMenu(201);
    }

    /** Waits until the menus show the given menu state. */
    public static void waitForMenu(int menu) {
        // currentMenu only counts while screenState is 2.
        waitFor("menu " + menu, 30000, () -> getInt("Game.screenState") == 2 && getInt("Game.currentMenu") == menu);
    }

    /**
     * Calls a static method of the running MIDlet, named "Class.method"; arguments are boxed.
     * Through a method handle: after 15 reflective calls the JVM would generate an accessor class
     * that the MIDlet's class loader cannot link.
     */
    public static Object call(String name, Object... args) {
        // Splits at the last dot, so a dotted class name stays whole. A name without a dot throws
        // StringIndexOutOfBoundsException.
        int dot = name.lastIndexOf('.');
        for (java.lang.reflect.Method m : live(name.substring(0, dot)).getDeclaredMethods()) {
            // The first declared method with this name and argument count wins, so same-arity
            // overloads are not told apart.
            if (m.getName().equals(name.substring(dot + 1)) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    // invokeWithArguments unboxes the arguments to the parameter types. A static
                    // method's handle takes no receiver.
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Instance field of a live object, private or inherited. */
    public static Object get(Object obj, String name) {
        try {
            return field(obj.getClass(), name).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object obj, String name, Object value) {
        try {
            field(obj.getClass(), name).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks up the superclasses to find private inherited fields. A field shadowed lower down
        // is found first.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Presses and releases a key, seen down by one frame of the game. */
    public static void press(int keyCode) {
        hold(keyCode, 1);
    }

    /** Holds a key down until the game has painted at least {@code frames} frames with it down. */
    public static void hold(int keyCode, int frames) {
        display().keyPressed(keyCode);
        // The frame under way may have queued its paint before the key: one frame more.
        frames(frames + 1);
        // The two frames after release let the game see the key up, so two presses in a row count
        // as two.
        display().keyReleased(keyCode);
        frames(2);
    }

    /** Waits until the game has finished {@code n} more frames (80 ms each). */
    public static void frames(int n) {
        // For example, a counter at 100 with n 3 waits for 103. The limit is 5 s plus 1 s per
        // frame, 8 s here, far above the 240 ms the frames take.
        long target = ((Number) get("Game.frameCounter")).longValue() + n;
        waitFor("frame " + target, 5000L + 1000L * n,
                () -> ((Number) get("Game.frameCounter")).longValue() >= target);
    }

    /** Waits until the condition holds; fails naming {@code what} after {@code timeoutMillis}. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is tested before the clock, so it is checked at least once even with a
        // zero timeout.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Static field of the running MIDlet, named "Class.field". */
    public static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String name) {
        // Accepts any numeric field; a long is truncated to int.
        return ((Number) get(name)).intValue();
    }

    /** Sets a static field of the running MIDlet, named "Class.field". */
    public static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String name) {
        int dot = name.lastIndexOf('.');
        try {
            // Resolved through live() on every call: each start loads fresh classes, and a Field
            // kept from an earlier start would point at the old ones.
            Field f = live(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** The class as the running MIDlet's class loader has it. */
    public static Class<?> live(String className) {
        if (MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().isLauncher()) {
            throw new IllegalStateException("the MIDlet is not running (see the emulator's log)");
        }
        try {
            // initialize false: a lookup from the test thread never runs a static initializer.
            return Class.forName(className, false, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className, e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to callers instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
