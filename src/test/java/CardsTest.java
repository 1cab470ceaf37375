/*
 * Drives the help and trophy carousels through Phone and checks them by reading game state by
 * reflection: which card node is selected, whether the slider has stopped, the caption and body
 * text, and the colour of one screen pixel. Each paging step, by key, arrow tap or drag, is
 * followed by waitForCard so the next check sees a card that has stopped moving. The trophy test
 * first plays and quits a levels game with the tutorial skipped. It then reads the options record
 * to confirm that bytes 6 to 13 are zero before paging all 33 cards and checking that each shows
 * the locked icon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Help and trophy cards: each entry opens its card, and keys, arrow taps and drags page them. */
public class CardsTest {
    /**
     * Listed in card order, so entry i opens card i, and its upper-cased name is what buildTag
     * holds for that card.
     */
    private static final String[] HELP = {"Goal", "Controls", "Tiles", "Modes", "Trophies", "Tips"};
    private static int icon;

    /** The index of the selected card (param 1 of the selected card node). */
    static int card() throws Exception {
        // trophySelIndex holds a node id, not a card number; the loop finds the live node with
        // that id and returns its second param.
        int id = Phone.getInt("trophySelIndex");
        Object[] nodes = (Object[]) Phone.get("nodes");
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null && !((Boolean) Phone.member(nodes[i], "dead")).booleanValue()
                    && ((Integer) Phone.member(nodes[i], "id")).intValue() == id) {
                return ((int[]) Phone.member(nodes[i], "params"))[1];
            }
        }
        // Returns -1 when no live node has the id, which never equals a wanted index, so waitFor
        // keeps polling.
        return -1;
    }

    /** The card carousel has come to rest (its scroll target, value 28, is cleared on arrival). */
    static boolean atRest() throws Exception {
        // Slot 28 holds Integer.MIN_VALUE only when no scroll target is pending.
        return ((int[]) Phone.member(Phone.node("trophyslider"), "values"))[28] == Integer.MIN_VALUE;
    }

    static void waitForCard(final int index) throws Exception {
        Phone.waitFor("card " + index, new Phone.Check() {
            public boolean ok() throws Exception {
                return card() == index && atRest();
            }
        }, 5000);
        Phone.sleep(200);
    }

    /** The colour shown at x, y of the screen, as 0xRRGGBB. */
    private static int pixel(int x, int y) throws Exception {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits for the trophy icon to be painted: grey 0x80808 (locked) or gold 0xF0C00. */
    static int trophyIcon() throws Exception {
        Phone.waitFor("the trophy icon", new Phone.Check() {
            public boolean ok() throws Exception {
                // Keeping the top nibble of each channel lets slightly shaded pixels still match,
                // e.g. 0x8A8C85 >> 4 is 0x08A8C8, and masked with 0xF0F0F that gives 0x80808.
                icon = pixel(180, 180) >> 4 & 0xF0F0F;
                return icon == 0x80808 || icon == 0xF0C00;
            }
        }, 2000);
        // The result is kept in a static field because the anonymous Check cannot assign a local
        // of this method.
        return icon;
    }

    private static void assertLockedIcon(String card) throws Exception {
        assertEquals(card + " shows the grey locked trophy", 0x80808, trophyIcon());
    }

    @Test
    public void helpEntriesOpenTheirCardsAndAllPage() throws Exception {
        Phone.mainMenu(60000);
        Phone.tapNode("Help");
        for (int i = 0; i < HELP.length; i++) {
            Phone.tapNode(HELP[i]);
            waitForCard(i);
            assertEquals(HELP[i].toUpperCase(), Phone.get("buildTag"));
            // Tapping (46, 22) returns to the help list, where the next entry is tapped.
            Phone.tap(46, 22);
        }
        Phone.tapNode("Goal");
        waitForCard(0);
        String first = (String) Phone.get("message");
        for (int i = 1; i < HELP.length; i++) {
            // Key code -4 pages forward and -3 pages back.
            Phone.key(-4);
            waitForCard(i);
            assertEquals(HELP[i].toUpperCase(), Phone.get("buildTag"));
        }
        Phone.key(-4);
        Phone.sleep(800);
        // A forward key on the last card leaves the selection there; the 800 ms wait gives any
        // scroll time to run first.
        assertEquals("no card after the last", HELP.length - 1, card());
        for (int i = HELP.length - 2; i >= 0; i--) {
            // The point (12, 373) pages back one card and (347, 373) pages forward.
            Phone.tap(12, 373);
            waitForCard(i);
        }
        assertEquals("the text follows the card", first, Phone.get("message"));
        // A leftward drag opens the next card and a rightward drag the previous one.
        Phone.drag(300, 300, 60, 300);
        waitForCard(1);
        Phone.tap(347, 373);
        waitForCard(2);
        Phone.drag(60, 300, 300, 300);
        waitForCard(1);
        Phone.key(-3);
        waitForCard(0);
        Phone.tap(46, 22);
        Phone.waitForNode("Goal", 5000);
        Phone.tap(46, 22);
    }

    @Test
    public void trophyCardsPageAndShowTheStoredBits() throws Exception {
        Phone.mainMenu(60000);
        // a game with the tutorial skipped earns no trophy
        Phone.tapNode("Play");
        Phone.tapNode("Levels");
        Phone.tapNode("OK");
        TutorialTest.skip();
        Phone.sleep(1000);
        TutorialTest.quitGame(80);
        // Record 1 of ropt holds the option bytes, and none of bytes 6 to 13 may be set after a
        // game that skipped the tutorial.
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        for (int b = 6; b <= 13; b++) {
            assertEquals("no trophy bit in byte " + b, 0, saved[b]);
        }

        Phone.tapNode("Trophies");
        waitForCard(0);
        // The carousel holds 33 cards, indexes 0 to 32.
        assertEquals(33, Phone.getInt("trophyCount"));
        assertEquals("Trophy 1: play well to earn it.", Phone.get("message"));
        assertLockedIcon("card 0");
        for (int i = 1; i < 33; i++) {
            Phone.key(-4);
            waitForCard(i);
            assertTrue(((String) Phone.get("message")).startsWith("Trophy "));
            assertLockedIcon("card " + i);
        }
        Phone.tap(347, 373);
        Phone.sleep(800);
        assertEquals("no card after the last", 32, card());
        for (int i = 31; i >= 0; i--) {
            Phone.tap(12, 373);
            waitForCard(i);
        }
        assertEquals("Trophy 1: play well to earn it.", Phone.get("message"));
        Phone.drag(300, 300, 60, 300);
        waitForCard(1);
        Phone.drag(60, 300, 300, 300);
        waitForCard(0);
        Phone.tap(46, 22);
    }
}
