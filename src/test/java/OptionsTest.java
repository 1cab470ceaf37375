/*
 * Toggles Sound and Vibration and drags the volume slider on the options screen. After each change
 * it checks both the live flagBytes array (byte 0 sound, 1 vibration, 2 volume) and record 1 of
 * the ropt store. The pauses after each step come before the new value is read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Options: sound, vibration and volume change what the game does and are kept in "ropt". */
public class OptionsTest {
    private static byte[] options() throws Exception {
        // The live option bytes, read by reflection from the array the game itself changes.
        return (byte[]) Phone.get("flagBytes");
    }

    private static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void eachOptionChangesTheGameAndIsSaved() throws Exception {
        Phone.mainMenu(30000);
        Phone.tapNode("Options");
        Phone.waitForNode("Vibration", 5000);

        Phone.tapNode("Sound");
        Phone.sleep(500);
        assertEquals(0, options()[0]);
        assertEquals("music stopped", 0, Phone.getInt("fileFlags"));
        assertEquals(0, saved()[0]);

        Phone.tapNode("Sound");
        // Waits 3 s, against 0.5 s after switching off, before checking that fileFlags is 1 again.
        Phone.sleep(3000);
        assertEquals(1, options()[0]);
        assertEquals("music playing again", 1, Phone.getInt("fileFlags"));
        assertEquals(1, saved()[0]);

        Phone.tapNode("Vibration");
        Phone.sleep(500);
        assertEquals(0, options()[1]);
        assertEquals(0, saved()[1]);

        // the volume slider spans the menu column at y 304..406
        Phone.drag(250, 330, 30, 330);
        Phone.sleep(1000);
        assertEquals("volume", 0, options()[2]);
        assertEquals("volume 0 turns sound off", 0, options()[0]);
        assertEquals(0, Phone.getInt("volumeLevel"));
        Phone.drag(80, 330, 220, 330);
        Phone.sleep(3000);
        int volume = options()[2];
        assertEquals("sound back on", 1, options()[0]);
        // volumeLevel is the stored volume scaled by 100/64: a stored 32 gives 32 * 100 >> 6 = 50.
        assertEquals(volume * 100 >> 6, Phone.getInt("volumeLevel"));

        Phone.tapNode("Back");
        Phone.sleep(1000);
        // Leaving the screen must leave the stored record byte-for-byte equal to the live bytes.
        assertArrayEquals(options(), saved());
    }
}
