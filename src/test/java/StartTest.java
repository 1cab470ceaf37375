/*
 * Drives one run from launch to exit: it waits for loading, hides and shows the canvas, answers
 * the sound question, skips the intro, checks that each main menu entry appears, declines and then
 * confirms exit, and finally reads the options record back from the "ropt" store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Start: hidden and shown while loading, it goes on to the sound question, the intro, the main menu, and exit after its confirmation. */
public class StartTest {
    private static final String[] MAIN_MENU = {"Play", "Tutorial", "Options", "Help", "Rankings", "Trophies", "Exit"};

    @Test
    public void startsToTheMainMenuAndExitsAfterConfirming() throws Exception {
        Phone.start();
        Phone.waitFor("the game to load", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getBool("canPause");
            }
        }, 10000);
        // Hiding and showing the canvas while loading must not stop the start, since the sound
        // question is still expected next.
        Phone.canvas().hideNotify();
        Phone.canvas().showNotify();
        // Answering "Yes" is what the next check expects to find as a 1 in option byte 0.
        Phone.tapNode("Yes");
        byte[] options = (byte[]) Phone.get("flagBytes");
        assertEquals("sound on", 1, options[0]);
        assertEquals("stored volume, 32 when none", 32, options[2]);

        Phone.waitFor("the intro", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getBool("assetsLoaded");
            }
        }, 10000);
        Phone.tapNode("Skip");
        Phone.waitFor("the skip button to end the intro", new Phone.Check() {
            public boolean ok() throws Exception {
                return !Phone.getBool("canPause");
            }
        }, 2000);
        // Each entry is awaited in turn, so all seven must show up, each within 20 seconds.
        for (int i = 0; i < MAIN_MENU.length; i++) {
            Phone.waitForNode(MAIN_MENU[i], 20000);
        }

        Phone.tapNode("Exit");
        // "No" must return to the main menu, which the reappearing "Tutorial" entry confirms.
        Phone.tapNode("No");
        Phone.waitForNode("Tutorial", 5000);

        Phone.tapNode("Exit");
        Phone.tapNode("Yes");
        Phone.waitFor("the game thread to stop", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.get("thread") == null;
            }
        }, 5000);
        assertNull(Phone.get("thread"));
        // On exit the options are written out as a 16-byte record whose first byte keeps the sound
        // answer.
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(16, saved.length);
        assertEquals("the answer is kept", 1, saved[0]);
    }
}
