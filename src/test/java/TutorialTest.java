import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The guided first game: every step waits for what it asks, then the chosen mode starts. */
public class TutorialTest {
    /** The facing each step wants for the tiles it points at: {stage below, tile, facing}. */
    private static final int[][] GOALS = {
        {10, 12, 3}, {15, 11, 4}, {15, 9, 3}, {20, 12, 4}, {25, 12, 1}, {99, 7, 3}, {99, 14, 0}};

    static void tapTile(int cell) throws Exception {
        Object tile = ((Object[]) Phone.get("tiles"))[cell];
        // Tile positions run from 0 to 8192 and are scaled to a 360 by 640 screen, so x 4096
        // becomes 4096 * 360 >> 13 = 180.
        Phone.tap(((Integer) Phone.member(tile, "x")).intValue() * 360 >> 13,
                ((Integer) Phone.member(tile, "y")).intValue() * 640 >> 13);
    }

    static void startLevels() throws Exception {
        Phone.mainMenu(30000);
        Phone.tapNode("Play");
        Phone.tapNode("Levels");
        Phone.sleep(3000);
    }

    /** Taps the corner button until the tutorial ends, each tap once the game has taken the last: a press reaches it while a dialog is open or the board moves, a release while the board is still. */
    static void skip() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Phone.getBool("buttonsVisible")) {
            assertTrue("the corner button ends the tutorial", System.currentTimeMillis() < end);
            // The corner button sits at (25, 615).
            Phone.tap(25, 615);
            Phone.waitFor("the tap to be taken", new Phone.Check() {
                public boolean ok() throws Exception {
                    // An eventCount of 0 means the last tap has been taken, so the taps never pile
                    // up.
                    return Phone.getInt("eventCount") == 0;
                }
            }, 10000);
        }
    }

    /** Opens the pause menu with its button at y (or with the pause key when y is 0), past any open notice. */
    static void pause(int y) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Phone.node("Quit game") == null) {
            assertTrue("the pause menu opens", System.currentTimeMillis() < end);
            // An open notice is dismissed first, because a tap on the pause button would not reach
            // the game while it is shown.
            if (PlayTest.dismiss() == null) {
                if (y > 0) {
                    Phone.tap(330, y);
                } else {
                    Phone.key(63);
                }
                // The half-second wait gives the menu time to open before the loop could tap
                // again.
                Phone.sleep(500);
            }
        }
        Phone.sleep(300);
    }

    /** Leaves a game through its pause menu (its button at y), past any open notice. */
    static void quitGame(int y) throws Exception {
        pause(y);
        Phone.tapNode("Quit game");
        Phone.tapNode("Yes");
    }

    @Test
    public void walksEveryStepThenPlaysTheChosenMode() throws Exception {
        startLevels();
        assertTrue("the tutorial comes first", Phone.getBool("buttonsVisible"));
        // The tutorial plays as 187, and the chosen mode, 181, waits in pendingKind.
        assertEquals(187, Phone.getInt("bulletSpeed"));
        assertEquals("the chosen mode waits", 181, Phone.getInt("pendingKind"));

        int lastStage = 0;
        long end = System.currentTimeMillis() + 120000;
        while (Phone.getBool("buttonsVisible") && System.currentTimeMillis() < end) {
            Phone.sleep(300);
            int stage = Phone.getInt("stageIndex");
            // stageIndex must never go down.
            assertTrue("steps only go forward", stage >= lastStage);
            lastStage = stage;
            // While a dialog is open, OK is tapped only once its timer has run out, and no tile is
            // touched.
            if (Phone.node("OK") != null && Phone.getBool("inMenu")) {
                if (Phone.getInt("displayTimer") <= 0) {
                    Phone.tapNode("OK");
                }
                continue;
            }
            // A step can point at a cell through either activeTile or effectMax, so both are
            // checked.
            int[] asked = {Phone.getInt("activeTile"), Phone.getInt("effectMax")};
            for (int a = 0; a < 2; a++) {
                for (int g = 0; g < GOALS.length; g++) {
                    int cell = GOALS[g][1];
                    if (asked[a] != cell || stage >= GOALS[g][0] || (g > 0 && stage < GOALS[g - 1][0] && GOALS[g - 1][0] != GOALS[g][0])) {
                        continue;
                    }
                    Object tile = ((Object[]) Phone.get("tiles"))[cell];
                    int facing = ((Integer) Phone.member(tile, "facing")).intValue();
                    int kind = ((Byte) Phone.member(tile, "kind")).intValue();
                    boolean lit = ((Boolean) Phone.member(tile, "dead")).booleanValue();
                    // For kind 0, facings are compared modulo 3, so goal 1 is also met by facing
                    // 4. Tiles whose "dead" is true are never tapped.
                    if (!lit && (kind == 0 ? facing % 3 != GOALS[g][2] % 3 : facing != GOALS[g][2])) {
                        tapTile(cell);
                    }
                }
            }
        }
        // The tutorial ends at stage 31.
        assertEquals("the last step was reached", 31, lastStage);
        assertFalse(Phone.getBool("buttonsVisible"));
        assertEquals("the chosen mode starts", 181, Phone.getInt("bulletSpeed"));
        Object player = Phone.get("player");
        assertEquals("with no drops drained", 0, PlayTest.m(player, "bossKills"));
        assertEquals("no tiles cleared", 0, PlayTest.m(player, "enemiesKilled"));
        assertEquals("tutorial done", 1, ((byte[]) Phone.get("flagBytes"))[15] & 1);
        assertEquals("trophy 1 for finishing it", 1, ((byte[]) Phone.get("flagBytes"))[6] & 1);

        Phone.sleep(1500);
        quitGame(80);
        Phone.tapNode("Trophies");
        CardsTest.waitForCard(0);
        assertEquals("its card shows it won", 0xF0C00, CardsTest.trophyIcon());
    }
}
