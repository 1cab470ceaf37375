import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each other mode starts from its menu entry, reaches play and quits through the pause menu. */
public class PlayModesTest {
    private static final String[] MODES = {"Arcade", "Classic", "Puzzle", "Blitz", "Relax"};

    @Test
    public void everyModeReachesPlayAndQuits() throws Exception {
        Phone.mainMenu(30000);
        for (int i = 0; i < MODES.length; i++) {
            Phone.tapNode("Play");
            if (i < 4) {
                Phone.tapNode("More modes");
            }
            Phone.tapNode(MODES[i]);
            Phone.sleep(3000);
            if (Phone.getBool("buttonsVisible")) {
                Phone.tapNode("OK");
                TutorialTest.skip();
            }
            long end = System.currentTimeMillis() + 20000;
            while (Phone.getInt("deviceType") != 7 || Phone.getBool("inMenu")) {
                assertTrue(MODES[i] + " reaches play", System.currentTimeMillis() < end);
                PlayTest.dismiss();
                Phone.sleep(100);
            }
            assertEquals(MODES[i], 186 + i, Phone.getInt("bulletSpeed"));

            // Relax draws its pause button higher up.
            TutorialTest.quitGame(i == 4 ? 30 : 80);
            Phone.waitForNode("Play", 10000);
            assertFalse(Phone.getBool("inGame"));
        }
    }
}
