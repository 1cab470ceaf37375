/*
 * Opens each rankings card from its menu entry and checks that the game shows the matching table
 * and that the stored record still holds the default scores. It then pages the cards by key, arrow
 * tap and drag, and resets the rankings through the options data menu. Tables are read from record
 * 1 of the "420" + n stores and decoded with DataInputStream. The reset part copies all four
 * records first, so that answering No can be shown to change nothing and Yes to rewrite them with
 * defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Rankings: each entry opens its card on the default table, the cards page, and reset asks first. */
public class RankingsTest {
    /** The entries in card order; card i shows table "420" + (i + 3) % 4. */
    private static final String[] CARDS = {"Levels", "Classic", "Puzzle", "Blitz"};

    static void waitForCard(final int index) throws Exception {
        Phone.waitFor("card " + index, new Phone.Check() {
            public boolean ok() throws Exception {
                // Adds a caption check to CardsTest's index and rest checks.
                return CardsTest.card() == index && CardsTest.atRest() && CARDS[index].toUpperCase().equals(Phone.get("buildTag"));
            }
        }, 5000);
        Phone.sleep(200);
    }

    private static byte[] record(int table) throws Exception {
        // With false, the store must already exist; opening a missing one throws instead of
        // creating it.
        RecordStore store = RecordStore.openRecordStore("420" + table, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** The default score of a table's row (the b0 defaults). */
    static int defaultScore(int row) {
        // Row 0 holds 1000, and each row below it 100 less, down to 100 at row 9.
        return (10 - row) * 100;
    }

    /** The stored table: 50 ints (scores, places, ...) then 20 names. */
    static DataInputStream table(int table, int[] ints) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(table)));
        // Reads exactly 50 ints and leaves the stream at the first name for the caller to read
        // with readUTF.
        for (int i = 0; i < 50; i++) {
            ints[i] = in.readInt();
        }
        return in;
    }

    static void assertDefaults(int table) throws Exception {
        int[] ints = new int[50];
        DataInputStream in = table(table, ints);
        for (int i = 0; i < 10; i++) {
            assertEquals("table " + table + " score " + i, defaultScore(i), ints[i]);
            // Ints 10 to 19 are the places 1 to 10; ints 20 to 49 are not checked.
            assertEquals("place", i + 1, ints[i + 10]);
            assertEquals("DRZ", in.readUTF());
        }
        for (int i = 0; i < 10; i++) {
            assertEquals("", in.readUTF());
        }
        // available() of 0 shows that the record ends right after the twenty strings.
        assertEquals(0, in.available());
    }

    @Test
    public void entriesOpenDefaultTablesCardsPageAndResetAsks() throws Exception {
        Phone.mainMenu(60000);
        Phone.tapNode("Rankings");
        for (int i = 0; i < CARDS.length; i++) {
            Phone.tapNode(CARDS[i]);
            waitForCard(i);
            // Card i shows table (i + 3) % 4: Levels 3, Classic 0, Puzzle 1, Blitz 2.
            assertEquals("table shown", (i + 3) % 4, Phone.getInt("lastLevelId"));
            assertEquals(defaultScore(0), ((int[]) Phone.get("thresholds"))[0]);
            assertDefaults((i + 3) % 4);
            Phone.tap(46, 22);
        }

        Phone.tapNode("Blitz");
        waitForCard(3);
        Phone.key(-4);
        Phone.sleep(800);
        // A forward key on the last card leaves the selection on card 3.
        assertEquals("no card after the last", 3, CardsTest.card());
        Phone.key(-3);
        waitForCard(2);
        // This screen's page arrows sit at y 379, not at the 373 of the help and trophy cards.
        Phone.tap(12, 379);
        waitForCard(1);
        Phone.drag(60, 300, 300, 300);
        waitForCard(0);
        Phone.key(-4);
        waitForCard(1);
        Phone.tap(347, 379);
        waitForCard(2);
        Phone.drag(300, 300, 60, 300);
        waitForCard(3);
        Phone.tap(46, 22);
        Phone.waitForNode("Classic", 5000);
        Phone.tap(46, 22);

        // Copies of all four records, compared after each answer.
        byte[][] before = new byte[4][];
        for (int t = 0; t < 4; t++) {
            before[t] = record(t);
        }
        Phone.sleep(1100);
        Phone.tapNode("Options");
        Phone.tapNode("Data");
        Phone.tapNode("Reset rankings");
        Phone.tapNode("No");
        Phone.waitForNode("Reset rankings", 5000);
        for (int t = 0; t < 4; t++) {
            assertArrayEquals("No keeps table " + t, before[t], record(t));
        }
        Phone.tapNode("Reset rankings");
        Phone.tapNode("Yes");
        Phone.waitForNode("Reset rankings", 5000);
        for (int t = 0; t < 4; t++) {
            // Each record must differ from its copy yet still pass assertDefaults, so the rewrite
            // changed bytes among ints 20 to 49, which assertDefaults leaves unchecked.
            assertFalse("Yes writes table " + t + " anew", Arrays.equals(before[t], record(t)));
            assertDefaults(t);
        }
    }
}
