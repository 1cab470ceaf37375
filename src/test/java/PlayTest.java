import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level game from its first tile to its stats: taps turn tiles, drops score, a level is passed, a collector over a drain is cleared, the reserve runs out. */
public class PlayTest {
    /**
     * Open sides for each kind at facing 0, one bit per side 0..5. For example, 9 opens sides 0
     * and 3, 45 opens 0, 2, 3 and 5, and 1 opens side 0 only.
     */
    private static final int[] OPEN = {9, 45, 5, 1, 21};
    private static Object[] tiles;
    private static int[] nb, best, cur;
    private static int bestCost;
    private static boolean narrow;

    static int m(Object o, String name) throws Exception {
        Object v = Phone.member(o, name);
        // Booleans count as 0 or 1; byte and int fields as their value.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean sideOk(int u, int d) throws Exception {
        int col = m(tiles[u], "col");
        // On a narrow board no column above 0 is used, and column 0 also loses sides 1 and 2.
        // Column -2 loses sides 4 and 5, and column 2 loses sides 1 and 2.
        return !(narrow && (col > 0 || col == 0 && (d == 1 || d == 2)))
                && !(col == -2 && (d == 5 || d == 4)) && !(col == 2 && (d == 2 || d == 1));
    }

    /** The fewest turns linking a source to a drain or collector, from cell u entered on side a. */
    static void dfs(int u, int a, int cost, boolean[] used) throws Exception {
        int kind = m(tiles[u], "kind");
        // Kind 7 entered on side 0 completes a path with no turn of its own.
        if (kind == 7 && a == 0 && cost < bestCost) {
            bestCost = cost;
            best = cur.clone();
        }
        // Prunes: a cost no better than the best, cells 0..4, kinds above 5, or an entry side
        // ruled out here.
        if (cost >= bestCost || u < 5 || kind > 5 || !sideOk(u, a)) {
            return;
        }
        int f0 = m(tiles[u], "facing");
        for (int f = 0; f < 6; f++) {
            // Rotates the six-bit mask left by f. For example, kind 0 (9) at f 1 gives 18, sides 1
            // and 4.
            int open = (OPEN[kind] << f | OPEN[kind] >> 6 - f) & 63;
            // A dead tile can only keep its current facing.
            if ((open >> a & 1) == 0 || m(tiles[u], "dead") == 1 && f != f0) {
                continue;
            }
            // One tap turns facing back by one step, so f0 to f takes (f0 - f + 6) % 6 taps; for
            // example, 1 to 4 takes 3. A selected tile takes 20 off, so a path through it is
            // strongly preferred.
            int c = cost + (f0 - f + 6) % 6 - 20 * m(tiles[u], "selected");
            cur[u] = f;
            used[u] = true;
            // Kind 3 ends a path once it opens on the entry side; its facing is part of the cost.
            if (kind == 3 && c < bestCost) {
                bestCost = c;
                best = cur.clone();
            }
            // Only exits 2..4 are followed; used[] keeps a path from revisiting a cell.
            for (int b = 2; b <= 4 && kind != 3; b++) {
                // nb holds six neighbours per cell, or a negative value where there is none.
                int v = nb[u * 6 + b];
                if ((open >> b & 1) != 0 && sideOk(u, b) && v >= 0 && !used[v]) {
                    // The side across from b is (b + 3) % 6, so leaving by 3 enters the next cell
                    // on 0.
                    dfs(v, (b + 3) % 6, c, used);
                }
            }
            used[u] = false;
            cur[u] = -1;
        }
    }

    /** Plays the fewest turns that link a source to a drain or collector; false when no turns do. */
    static boolean playMoves() throws Exception {
        tiles = (Object[]) Phone.get("tiles");
        nb = (int[]) Phone.get("neighbors");
        narrow = Phone.getBool("allowRetry");
        bestCost = 99;
        best = null;
        // 30 cells, with -1 meaning the cell is left as it is.
        cur = new int[30];
        java.util.Arrays.fill(cur, -1);
        // Sources are cells 1 and 3. On a narrow board the step of 9 takes src from 1 to 10, so
        // only cell 1 is tried.
        for (int src = 1; src <= 3; src += narrow ? 9 : 2) {
            boolean[] used = new boolean[30];
            used[src] = true;
            dfs(nb[src * 6 + 3], 0, 0, used);
        }
        for (int i = 0; best != null && i < 30; i++) {
            // Taps needed to reach the chosen facing; cells marked -1 get none.
            for (int k = best[i] < 0 ? 0 : (m(tiles[i], "facing") - best[i] + 6) % 6; k > 0; k--) {
                TutorialTest.tapTile(i);
            }
        }
        return best != null;
    }

    static boolean anyEmpty() throws Exception {
        // Cells 5..24 are scanned; kind 9 marks an empty cell.
        for (int i = 5; i < 25; i++) {
            if (m(((Object[]) Phone.get("tiles"))[i], "kind") == 9) {
                return true;
            }
        }
        return false;
    }

    /** Taps OK on an open dialog once its opening animation is over; returns its text, or null. */
    static String dismiss() throws Exception {
        if (!Phone.getBool("inMenu") || Phone.node("OK") == null) {
            return null;
        }
        String text = (String) Phone.get("titleText");
        Phone.sleep(1000);
        Phone.tapNode("OK");
        return text;
    }

    /** Starts a level game past the tutorial and waits for play. */
    static void startPlay() throws Exception {
        TutorialTest.startLevels();
        Phone.tapNode("OK");
        TutorialTest.skip();
        waitForPlay();
    }

    static void waitForPlay() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Phone.getInt("deviceType") != 7 || Phone.getBool("inMenu")) {
            assertTrue("play starts", System.currentTimeMillis() < end);
            dismiss();
            Phone.sleep(100);
        }
        // 181 marks a level game.
        assertEquals(181, Phone.getInt("bulletSpeed"));
    }

    /** Dismisses an open dialog, or plays the best turns once the board is at rest; false when no turns link a drain. */
    static boolean playRound(Object player) throws Exception {
        // Short-circuit order: a dialog is dismissed first. No turns are played while a stun, lock
        // or shot is under way.
        return dismiss() != null || m(player, "stunTimer") > 0 || m(player, "lockTimer") > 0 || m(player, "shotsFired") > 0 || playMoves();
    }

    @Test
    public void aLevelGameTurnsTilesScoresAndEndsWithItsStats() throws Exception {
        startPlay();
        final Object tile = ((Object[]) Phone.get("tiles"))[12];
        Phone.waitFor("the board", new Phone.Check() {
            public boolean ok() throws Exception {
                // Tile 12 is tapped only once it is filled and has landed at height 0.
                return m(tile, "kind") != 9 && m(tile, "height") == 0;
            }
        }, 5000);
        final int facing = m(tile, "facing");
        TutorialTest.tapTile(12);
        Phone.waitFor("one step", new Phone.Check() {
            public boolean ok() throws Exception {
                // One tap turns facing back by one step: 2 becomes 1, and 0 becomes 5.
                return m(tile, "facing") == (facing + 5) % 6;
            }
        }, 2000);

        Object game = Phone.get("player");
        boolean cleared = false;
        int bestCascade = 0;
        long end = System.currentTimeMillis() + 240000;
        long moved = System.currentTimeMillis();
        while (m(game, "level") < 2) {
            assertTrue("drops score, clear tiles and pass a level: score " + m(game, "score") + ", target passed " + m(game, "stageIndex")
                    + ", level tiles " + m(game, "freeShots") + ", reserve " + m(game, "penalty"), System.currentTimeMillis() < end);
            if (playRound(game)) {
                moved = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - moved > 20000) {
                // No turns link a source to a drain, and the board changes only when a drop drains: a new game starts.
                TutorialTest.quitGame(80);
                TutorialTest.startLevels();
                waitForPlay();
                game = Phone.get("player");
                bestCascade = 0;
                moved = System.currentTimeMillis();
            }
            // Samples for about 1.5 s between rounds so brief empty cells and the combo peak are
            // caught.
            for (int i = 0; i < 75; i++, Phone.sleep(20)) {
                cleared |= anyEmpty();
                bestCascade = Math.max(bestCascade, m(game, "comboCount"));
            }
        }
        final Object player = game;
        assertTrue("tiles cleared", cleared);
        // 211 is the passed-level banner.
        assertEquals("the level's banner", 211, m(player, "messageId"));

        // A collector lit over a drain releases its drop, is cleared with it, and the game still ends.
        Phone.waitFor("a still board", new Phone.Check() {
            public boolean ok() throws Exception {
                return m(player, "lockTimer") <= 0 && m(player, "stunTimer") <= 0 && m(player, "shotsFired") == 0;
            }
        }, 10000);
        Object collector = ((Object[]) Phone.get("tiles"))[22];
        // Cell 22 is made a collector (kind 3) facing 3.
        Phone.setMember(collector, "facing", Integer.valueOf(3));
        Phone.setMember(collector, "kind", Byte.valueOf((byte) 3));
        // A source spends one of the reserve each 10 s: a full reserve of 14 took 140 s of the wait, and each drain adds 10 s.
        Phone.setMember(player, "penalty", Integer.valueOf(3));

        String endText = null;
        String stats = null;
        int score = 0;
        end = System.currentTimeMillis() + 180000;
        while (Phone.getInt("deviceType") != 8 || Phone.getBool("inGame")) {
            assertTrue("the game ends", System.currentTimeMillis() < end);
            score = m(player, "score");
            String text = dismiss();
            // Texts count only once the reserve is empty, so earlier level dialogs are not taken
            // for the end.
            if (text != null && m(player, "penalty") == 0) {
                if (text.startsWith("Results")) {
                    stats = text;
                } else {
                    endText = text;
                }
            }
            Phone.sleep(100);
        }
        // Drops that drain by themselves while it runs out can pass another level.
        assertEquals("the end dialog", "Game over at level " + m(player, "level"), endText);
        String[] lines = stats.split("\n");
        assertEquals(stats, 6, lines.length);
        assertEquals("Score: " + score, lines[1]);
        // Drops the 10-character label and the trailing character, leaving the percentage.
        int accuracy = Integer.parseInt(lines[2].substring(10, lines[2].length() - 1));
        assertTrue(lines[2], accuracy > 0 && accuracy <= 100);
        assertEquals("Best cascade: " + m(player, "maxCombo"), lines[3]);
        assertTrue(lines[3], m(player, "maxCombo") >= bestCascade);
        // Trophy 4 is bit value 2 of byte 6.
        assertEquals("a cascade earns trophy 4", m(player, "maxCombo") > 0, (((byte[]) Phone.get("flagBytes"))[6] & 2) != 0);
        assertEquals("Drops drained: " + m(player, "bossKills"), lines[4]);
        assertEquals("Tiles cleared: " + m(player, "enemiesKilled"), lines[5]);
        assertTrue(stats, m(player, "bossKills") > 0 && m(player, "enemiesKilled") > 0);
        assertFalse(Phone.getBool("inGame"));
        // The canvas staying current means no name TextBox was opened.
        assertSame("a score below the table asks no name", Phone.canvas(), Device.display.getCurrent());
        RankingsTest.assertDefaults(3);
    }
}
