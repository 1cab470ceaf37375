import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Pause and resume keep the game; quitting saves it and Continue brings it back once. */
public class SaveTest {
    static int player(String name) throws Exception {
        return ((Number) Phone.member(Phone.get("player"), name)).intValue();
    }

    /** The counts that the Results show: drops that reached a drain (the player's, all), best cascade, tiles cleared. */
    static String counts() throws Exception {
        return player("accuracy") + " " + player("bossKills") + " " + player("maxCombo") + " " + player("enemiesKilled");
    }

    /** Kind and facing of the playing cells 5 to 24. */
    static String board() throws Exception {
        StringBuilder b = new StringBuilder();
        // Cells 5 to 24 give 20 entries, and the board comparison after Continue walks exactly
        // these 20.
        for (int i = 5; i < 25; i++) {
            Object t = ((Object[]) Phone.get("tiles"))[i];
            b.append(Phone.member(t, "kind")).append('/').append(Phone.member(t, "facing")).append(' ');
        }
        return b.toString();
    }

    /** Waits until the board is full, no tile moves, turns or changes and the score stays put for a second. */
    static void waitForStillBoard() throws Exception {
        // The first check always fails because last starts empty, so a still board takes at least
        // two samples a second apart.
        Phone.waitFor("a still board", new Phone.Check() {
            private String last = "";

            public boolean ok() throws Exception {
                // The y positions are part of the snapshot so that tiles still falling count as
                // movement even when kind and facing already match.
                String now = board() + player("score");
                for (int i = 5; i < 25; i++) {
                    now += " " + Phone.member(((Object[]) Phone.get("tiles"))[i], "y");
                }
                boolean same = now.equals(last);
                last = now;
                // The sleep inside the check sets the one-second gap between samples that must
                // agree.
                Phone.sleep(1000);
                // An emptied board is refilled after its lock, and a menu cuts the lock short.
                return same && !PlayTest.anyEmpty() && player("lockTimer") <= 0;
            }
        }, 20000);
    }

    /** The save's record store: the one that is neither the options ("ropt") nor a ranking table ("420..."), or null. */
    static String saveStore() {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no record store exists, which counts as no save.
        for (int i = 0; names != null && i < names.length; i++) {
            if (!names[i].equals("ropt") && !names[i].startsWith("420")) {
                return names[i];
            }
        }
        return null;
    }

    static void waitForMenu(String label) throws Exception {
        Phone.waitForNode(label, 10000);
        Phone.sleep(300);
    }

    @Test
    public void pauseKeepsTheGameAndQuitSavesItForContinue() throws Exception {
        TutorialTest.startLevels();
        Phone.tapNode("OK");
        TutorialTest.skip();
        Phone.waitFor("the board", new Phone.Check() {
            public boolean ok() throws Exception {
                // OK is tapped only once the message's displayTimer has run out.
                if (Phone.node("OK") != null && Phone.getInt("displayTimer") <= 0) {
                    Phone.tapNode("OK");
                }
                // Kind 9 marks an empty cell here, so the board is ready once no cell of kind 9 is
                // left.
                return board().indexOf("9/") < 0;
            }
        }, 15000);
        waitForStillBoard();
        String start = board();
        TutorialTest.tapTile(12);
        TutorialTest.tapTile(17);
        waitForStillBoard();
        assertFalse("tiles turned", start.equals(board()));
        long end = System.currentTimeMillis() + 60000;
        // Rounds are played until at least one tile is cleared, for at most a minute, so the saved
        // counts are not all zero.
        while (player("enemiesKilled") == 0) {
            assertTrue("tiles cleared", System.currentTimeMillis() < end);
            PlayTest.playRound(Phone.get("player"));
            Phone.sleep(1500);
        }
        waitForStillBoard();

        // This pause uses the on-screen button at y 80, and the later one uses the pause key, so
        // both ways are covered.
        TutorialTest.pause(80);
        String board = board();
        int score = player("score");
        Phone.tapNode("Resume");
        assertTrue(Phone.getBool("inGame"));
        assertEquals("resume keeps the board", board, board());
        assertEquals("and the score", score, player("score"));

        TutorialTest.pause(0);
        board = board();
        score = player("score");
        int level = player("level");
        String counts = counts();
        Phone.tapNode("Quit game");
        Phone.tapNode("Yes");
        waitForMenu("Play");
        RecordStore store = RecordStore.openRecordStore(saveStore(), false);
        // Record 1 of the save must be exactly 105 bytes, so changing what the save holds breaks
        // this check.
        assertEquals("saved", 105, store.getRecord(1).length);
        store.closeRecordStore();
        // Continue must be the top entry, at y 0.
        assertEquals("Continue comes first", 0, Phone.member(Phone.node("Continue"), "y"));

        Phone.tapNode("Continue");
        waitForMenu("OK");
        // Continue must restore the mode that was chosen, not the tutorial's 187.
        assertEquals("the same mode", 181, Phone.getInt("bulletSpeed"));
        assertEquals("score", score, player("score"));
        assertEquals("level", level, player("level"));
        String[] before = board.split(" ");
        String[] after = board().split(" ");
        for (int i = 0; i < 20; i++) {
            // An empty cell is refilled when the game is taken up again.
            assertTrue("board " + board + "/" + board(), before[i].startsWith("9/") || before[i].equals(after[i]));
        }
        assertEquals("the counts the Results show", counts, counts());
        // Continue deletes the save store, so a second Continue has nothing to load.
        assertNull("the save is used up", saveStore());

        Phone.tapNode("OK");
        // The mode's opening message comes two seconds into play.
        Phone.sleep(3000);
        PlayTest.dismiss();
        // Hiding and then showing the screen during play must open the pause menu.
        Phone.canvas().hideNotify();
        Phone.sleep(300);
        Phone.canvas().showNotify();
        waitForMenu("Resume");
        assertFalse("hiding the screen pauses", Phone.getBool("inGame"));
    }
}
