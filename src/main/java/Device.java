import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It creates the game canvas, shows it and starts the game
 * thread once; destroyApp stops the game and ends the MIDlet.
 */
public final class Device extends MIDlet {
    public static Display display;
    public static Device vibrator;
    private static boolean started;

    public void startApp() {
        // startApp runs again after every pause. Without this guard a second canvas would be built
        // and the same thread started twice, which throws IllegalThreadStateException.
        if (started) {
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        // This is kept statically so vibrate can be reached from anywhere.
        vibrator = this;
        GameScreen screen = new GameScreen(this);
        display.setCurrent(screen);
        GameScreen.thread.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
        notifyDestroyed();
    }

    public void vibrate(int ms) {
        display.vibrate(ms);
    }
}
