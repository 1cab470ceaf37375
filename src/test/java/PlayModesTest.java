import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each other mode starts from its menu entry, reaches play and quits through the pause menu. */
public class PlayModesTest {
    private static final String[] MODES = {"Arcade", "Classic", "Puzzle", "Blitz", "Relax"};

    /** The boost button under the board starts a boost that ends by itself, and starts again. */
    static void assertBoostEnds() throws Exception {
        final Object player = Phone.get("player");
        long end = System.currentTimeMillis() + 10000;
        // warnTimer above zero or an open menu means the opening message is still up.
        while (PlayTest.m(player, "warnTimer") > 0 || Phone.getBool("inMenu")) {
            assertTrue("the opening message", System.currentTimeMillis() < end);
            PlayTest.dismiss();
            Phone.sleep(100);
        }
        // A second round shows that a boost can start again after the first one ends.
        for (int tap = 0; tap < 2; tap++) {
            // A tap reaches the button while the board is still and no notice is open.
            end = System.currentTimeMillis() + 10000;
            // noticeTimer above zero means a boost is running.
            while (PlayTest.m(player, "noticeTimer") <= 0) {
                assertTrue("a boost starts", System.currentTimeMillis() < end);
                // The tap goes only when no dialog was dismissed; otherwise it would land on the
                // dialog.
                if (PlayTest.dismiss() == null) {
                    // 40, 263 is the boost button under the board.
                    Phone.tap(40, 263);
                }
            }
            Phone.waitFor("the boost to end", new Phone.Check() {
                public boolean ok() throws Exception {
                    return PlayTest.m(player, "noticeTimer") <= 0;
                }
            }, 6000);
        }
    }

    @Test
    public void everyModeReachesPlayAndQuits() throws Exception {
        Phone.mainMenu(30000);
        for (int i = 0; i < MODES.length; i++) {
            Phone.tapNode("Play");
            // The first four modes sit under "More modes"; Relax is listed in the Play menu
            // itself.
            if (i < 4) {
                Phone.tapNode("More modes");
            }
            Phone.tapNode(MODES[i]);
            Phone.sleep(3000);
            // Visible buttons here mean the tutorial offer is shown.
            if (Phone.getBool("buttonsVisible")) {
                Phone.tapNode("OK");
                TutorialTest.skip();
            }
            long end = System.currentTimeMillis() + 20000;
            // deviceType 7 with no menu open means play has begun.
            while (Phone.getInt("deviceType") != 7 || Phone.getBool("inMenu")) {
                assertTrue(MODES[i] + " reaches play", System.currentTimeMillis() < end);
                PlayTest.dismiss();
                Phone.sleep(100);
            }
            // bulletSpeed tells the modes apart: Arcade is 186 and Relax is 190. A level game is
            // 181.
            assertEquals(MODES[i], 186 + i, Phone.getInt("bulletSpeed"));
            if (i == 4) {
                assertBoostEnds();
            }

            // Relax draws its pause button higher up.
            TutorialTest.quitGame(i == 4 ? 30 : 80);
            Phone.waitForNode("Play", 10000);
            assertFalse(Phone.getBool("inGame"));
        }
    }
}
