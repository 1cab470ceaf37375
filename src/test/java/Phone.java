/*
 * Boots the MIDlet once per JVM in headless MicroEmulator and gives the tests their tools. Input
 * calls the canvas's pointer and key handlers with short sleeps between events, reflection reads
 * and writes GameScreen's static fields and any object's fields, and waitFor polls a check until
 * it passes. Scene nodes are found by label among the live entries of the static nodes array.
 * tapNode adds half a node's size to the x and y of the node and of each ancestor reached through
 * parentId, and taps that point. start must run before any canvas call, and mainMenu runs it.
 */
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator (headless, 360x640 touch screen) once per JVM and
 * drives it the way a player does: taps and keys on the canvas. It reads what the game shows
 * (a rendered frame, its static state) and what it stores (its record stores).
 */
public final class Phone {
    private static boolean started;

    /**
     * synchronized plus the started flag limit Headless.main to one call; later calls only wait
     * for GameScreen.instance to be set.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "Device"});
        }
        waitFor("canvas", new Check() {
            public boolean ok() throws Exception {
                return get("instance") != null;
            }
        }, 10000);
    }

    /** Starts the MIDlet, answers its sound question with Yes the first time, and waits for the main menu. */
    public static void mainMenu(long ms) throws Exception {
        // Read before start sets started, so the Yes tap runs only on the first call in the JVM.
        boolean first = !started;
        start();
        if (first) {
            tapNode("Yes");
        }
        waitForNode("Play", ms);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 20 ms and throws AssertionError, which JUnit reports as a failure, once ms have
     * passed with the check still false; a check that passes at once returns without sleeping.
     */
    public static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    public static GameScreen canvas() throws Exception {
        return (GameScreen) get("instance");
    }

    public static void tap(int x, int y) throws Exception {
        canvas().pointerPressed(x, y);
        sleep(150);
        canvas().pointerReleased(x, y);
        sleep(150);
    }

    public static void drag(int x0, int y0, int x1, int y1) throws Exception {
        GameScreen c = canvas();
        c.pointerPressed(x0, y0);
        // Eight moves 30 ms apart, each a linear step: drag(300, 300, 60, 300) passes x 270, 240
        // and so on down to 60.
        for (int i = 1; i <= 8; i++) {
            sleep(30);
            c.pointerDragged(x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        }
        sleep(60);
        c.pointerReleased(x1, y1);
        sleep(150);
    }

    public static void key(int code) throws Exception {
        canvas().keyPressed(code);
        sleep(150);
        canvas().keyReleased(code);
        sleep(150);
    }

    /**
     * f.get(null) reads a static field, so only GameScreen's static fields can be named here.
     */
    public static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static int getInt(String name) throws Exception {
        // Casting to Number lets byte, short, int and long fields all be read.
        return ((Number) get(name)).intValue();
    }

    public static boolean getBool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public static Object member(Object obj, String name) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    public static void setMember(Object obj, String name, Object value) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(obj, value);
    }

    /** The live scene-graph node with this label, or null. */
    public static Object node(String label) throws Exception {
        Object[] nodes = (Object[]) get("nodes");
        if (nodes == null) {
            return null;
        }
        for (int i = 0; i < nodes.length; i++) {
            Object n = nodes[i];
            // Dead nodes are skipped and the first live node with the label is returned.
            if (n != null && !((Boolean) member(n, "dead")).booleanValue() && label.equals(member(n, "name"))) {
                return n;
            }
        }
        return null;
    }

    private static Object byId(int id) throws Exception {
        Object[] nodes = (Object[]) get("nodes");
        for (int i = 0; i < nodes.length; i++) {
            // Returns null when no live node has the id, which ends tapNode's walk up the parents.
            if (!((Boolean) member(nodes[i], "dead")).booleanValue() && ((Integer) member(nodes[i], "id")).intValue() == id) {
                return nodes[i];
            }
        }
        return null;
    }

    /** Waits for the node with this label and taps its centre. */
    public static void tapNode(final String label) throws Exception {
        waitFor("node " + label, new Check() {
            public boolean ok() throws Exception {
                return node(label) != null;
            }
        }, 20000);
        // Waits 300 ms after the node appears before reading its position.
        sleep(300);
        Object n = node(label);
        int x = ((Integer) member(n, "width")).intValue() / 2;
        int y = ((Integer) member(n, "height")).intValue() / 2;
        // Each node's x and y are relative to its parent: a 100x40 node at (10, 5) inside a parent
        // at (20, 300) is tapped at (80, 325).
        for (Object p = n; p != null; p = byId(((Integer) member(p, "parentId")).intValue())) {
            x += ((Integer) member(p, "x")).intValue();
            y += ((Integer) member(p, "y")).intValue();
        }
        tap(x, y);
    }

    public static void waitForNode(final String label, long ms) throws Exception {
        waitFor("node " + label, new Check() {
            public boolean ok() throws Exception {
                return node(label) != null;
            }
        }, ms);
    }
}
