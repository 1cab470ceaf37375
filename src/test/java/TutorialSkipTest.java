/*
 * Checks both ways out of the tutorial. assertSkipped waits for the tutorial's buttons to go,
 * checks the chosen mode runs and that bit 0 of byte 15 in the first "ropt" record is set, then
 * quits. The test skips once from the pause menu, turns the tutorial back on in Options, skips it
 * again with the corner button, and finally checks that the next game starts without it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Skipping the tutorial starts the chosen game, and later games go straight to their mode. */
public class TutorialSkipTest {
    /** The tutorial is left for the chosen mode, and marked done in "ropt". */
    static void assertSkipped() throws Exception {
        Phone.waitFor("the tutorial to end", new Phone.Check() {
            public boolean ok() throws Exception {
                return !Phone.getBool("buttonsVisible");
            }
        }, 3000);
        // 181 is the same value TutorialTest finds in pendingKind while the tutorial is running.
        assertEquals("the chosen mode", 181, Phone.getInt("bulletSpeed"));
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        // Reading the record store, not memory, shows the done flag has been written out.
        assertEquals("done, and kept", 1, store.getRecord(1)[15] & 1);
        store.closeRecordStore();
        TutorialTest.quitGame(80);
    }

    @Test
    public void thePauseMenuAndTheCornerButtonSkipAndTheNextGameHasNoTutorial() throws Exception {
        TutorialTest.startLevels();
        assertTrue(Phone.getBool("buttonsVisible"));
        TutorialTest.pause(80);
        Phone.tapNode("Skip tutorial");
        assertSkipped();

        // Choosing Tutorial in Options turns the tutorial on again, which the next game confirms.
        Phone.tapNode("Options");
        Phone.tapNode("Tutorial");
        Phone.tapNode("Back");
        Phone.tapNode("Play");
        Phone.tapNode("Levels");
        // The three-second wait gives the new game time to start before buttonsVisible is read.
        Phone.sleep(3000);
        assertTrue("the tutorial is on again", Phone.getBool("buttonsVisible"));
        Phone.tapNode("OK");
        TutorialTest.skip();
        assertSkipped();

        Phone.tapNode("Play");
        Phone.tapNode("Levels");
        Phone.sleep(3000);
        assertFalse("no tutorial the second time", Phone.getBool("buttonsVisible"));
        assertEquals(181, Phone.getInt("bulletSpeed"));
    }
}
