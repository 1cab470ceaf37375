import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Skipping the tutorial starts the chosen game, and later games go straight to their mode. */
public class TutorialSkipTest {
    @Test
    public void theCornerButtonSkipsAndTheNextGameHasNoTutorial() throws Exception {
        TutorialTest.startLevels();
        assertTrue(Phone.getBool("buttonsVisible"));
        Phone.tapNode("OK");
        Phone.sleep(1000);

        Phone.tap(25, 615);
        Phone.sleep(1000);
        assertFalse("tutorial left", Phone.getBool("buttonsVisible"));
        assertEquals("the chosen mode", 181, Phone.getInt("bulletSpeed"));
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        assertEquals("done, and kept", 1, store.getRecord(1)[15] & 1);
        store.closeRecordStore();

        TutorialTest.quitGame();
        Phone.tapNode("Play");
        Phone.tapNode("Levels");
        Phone.sleep(3000);
        assertFalse("no tutorial the second time", Phone.getBool("buttonsVisible"));
        assertEquals(181, Phone.getInt("bulletSpeed"));
    }
}
