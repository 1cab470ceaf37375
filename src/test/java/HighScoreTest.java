import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A score that beats an entry of its table asks for a name, which then stands at its place. */
public class HighScoreTest {
    @Test
    public void aHighScoreAsksForANameThatTakesItsPlace() throws Exception {
        PlayTest.startPlay();
        Object player = Phone.get("player");
        // Scoring by play is PlayTest's part, and a board can lock so that no turn links a source to a
        // drain: the game is given a score above the lowest entry and the last drop of its reserve.
        Phone.setMember(player, "score", Integer.valueOf(RankingsTest.defaultScore(9) + 1));
        Phone.setMember(player, "penalty", Integer.valueOf(1));
        // A drop that drains gives the reserve one back, so the game may run a while longer.
        long end = System.currentTimeMillis() + 150000;
        // Dialogs shown before the name box are dismissed until the TextBox replaces the canvas,
        // for up to 150 s.
        while (!(Device.display.getCurrent() instanceof TextBox)) {
            assertTrue("a name is asked", System.currentTimeMillis() < end);
            PlayTest.dismiss();
            Phone.sleep(100);
        }
        TextBox box = (TextBox) Device.display.getCurrent();
        assertEquals("New record!", box.getTitle());
        int score = PlayTest.m(player, "score");
        box.setString("ANNA");
        // The TextBox is a native screen, not the canvas, so OK is sent through the emulator's
        // command dispatch instead of a tap.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) Phone.get("okCommand"), box);
        Phone.waitFor("the game's end", new Phone.Check() {
            public boolean ok() throws Exception {
                // deviceType 8 with the canvas shown again means the game has ended.
                return Phone.getInt("deviceType") == 8 && Device.display.getCurrent() == Phone.canvas();
            }
        }, 5000);
        RankingsTest.waitForCard(0);
        // Table 3 is the Levels table, shown by rankings card 0.
        assertEquals("its table shows", 3, Phone.getInt("lastLevelId"));

        int place = 0;
        // The first row whose default is below the score; ties go below. For example, a score of
        // 101 lands at place 9.
        while (score <= RankingsTest.defaultScore(place)) {
            place++;
        }
        int[] ints = new int[50];
        DataInputStream in = RankingsTest.table(3, ints);
        for (int i = 0; i < 10; i++) {
            // Rows above keep their defaults, the new row holds the score, and rows below shift
            // down one, so the old last row drops out.
            int expected = i < place ? RankingsTest.defaultScore(i) : i == place ? score : RankingsTest.defaultScore(i - 1);
            assertEquals("score " + i, expected, ints[i]);
            assertEquals("place " + i, i + 1, ints[i + 10]);
            assertEquals("name " + i, i == place ? "ANNA" : "DRZ", in.readUTF());
        }
    }
}
