/*
 * Checks rules of SaveData, ResourceLoader, Strings, GameCanvas key and text handling, and
 * MidiPlayer. No test order is fixed, so each SaveData test rebuilds the store first through
 * freshStore. The class setup only starts the MIDlet, which brings up the record store, canvas and
 * media players while the splash waits at its question. Several tests edit the store directly,
 * finding a value as the record after its key, the way Phone.valueRecord does.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules and error paths the jobs rest on. The MIDlet runs, so the phone's runtime is up, and
 * waits at its sound question.
 */
public class RulesTest {

    @BeforeClass
    public static void startRuntime() {
        Phone.start();
    }

    /* a new store with the default boards, nothing in memory */
    private static void freshStore() throws Exception {
        // Deleting the store and clearing what SaveData holds in memory makes load rebuild the
        // default boards, as the rebuild test shows.
        try {
            RecordStore.deleteRecordStore("FCNerds3");
        } catch (Exception e) {
            // there was none
        }
        Phone.forgetSaveData();
        SaveData.load();
    }

    @Test
    public void saveDataRanksOnlyHigherScoresAndInsertsInOrder() throws Exception {
        freshStore();
        // rankOf gives a row counted from 1, or 0 for none. On a board of 100 down to 50, a score
        // of 50 ties the last row and gets 0, 51 gets row 6, and 100 ties the top and ranks below
        // it as row 2.
        assertEquals("a tie with the last row does not rank", 0, SaveData.rankOf(0, 50));
        assertEquals(6, SaveData.rankOf(0, 51));
        assertEquals("a tie ranks below", 2, SaveData.rankOf(0, 100));

        // NEW at 85 goes after 90, and TIE at 85 goes after NEW, since ties rank below. That
        // pushes 80 and 70 down and drops 60 and 50. LOW at 70 then only ties the new last row and
        // is refused.
        assertTrue(SaveData.addScore(0, "NEW", 85));
        assertTrue(SaveData.addScore(0, "TIE", 85));
        assertFalse(SaveData.addScore(0, "LOW", 70));
        assertArrayEquals(new String[] { "Alvik", "Brandt", "NEW", "TIE", "Holm", "Rasmus" }, SaveData.names[0]);
        assertArrayEquals(new int[] { 100, 90, 85, 85, 80, 70 }, SaveData.scores[0]);
    }

    @Test
    public void saveDataReadsAChangedIntAsZeroAndRebuildsAMissingStore() throws Exception {
        freshStore();
        RecordStore rs = RecordStore.openRecordStore("FCNerds3", false);
        // Flipping the low bit of the fourth byte changes the stored int, so load reads
        // scores[1][0] as 0 while the next row keeps 90.
        int id = Phone.valueRecord(rs, "high1i0");
        byte[] v = rs.getRecord(id);
        v[3] ^= 0x01;
        rs.setRecord(id, v, 0, v.length);
        rs.closeRecordStore();
        Phone.forgetSaveData();
        SaveData.load();
        assertEquals("check byte fails", 0, SaveData.scores[1][0]);
        assertEquals(90, SaveData.scores[1][1]);

        // With the store gone, load restores the defaults of board 1 and writes the store again.
        RecordStore.deleteRecordStore("FCNerds3");
        Phone.forgetSaveData();
        SaveData.load();
        assertEquals(100, SaveData.scores[1][0]);
        assertEquals("Karl-Otto", SaveData.names[1][0]);
        assertTrue("written back", java.util.Arrays.asList(RecordStore.listRecordStores()).contains("FCNerds3"));
    }

    @Test
    public void saveDataAddsEveryKeyAStoreWithFewerPairsLacks() throws Exception {
        freshStore();
        RecordStore rs = RecordStore.openRecordStore("FCNerds3", false);
        // Record ids start at 1. Copying records 1 to 6, three key and value pairs, into a new
        // store leaves load with a store that lacks most keys, so saveBoard has to add them for
        // the board to read back.
        byte[][] pairs = new byte[6][];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = rs.getRecord(i + 1);
        }
        rs.closeRecordStore();
        RecordStore.deleteRecordStore("FCNerds3");
        rs = RecordStore.openRecordStore("FCNerds3", true);
        for (byte[] r : pairs) {
            rs.addRecord(r, 0, r.length);
        }
        rs.closeRecordStore();
        Phone.forgetSaveData();
        SaveData.load();
        SaveData.names[0] = new String[] { "A", "B", "C", "D", "E", "F" };
        SaveData.scores[0] = new int[] { 6, 5, 4, 3, 2, 1 };
        SaveData.saveBoard(0);

        Phone.forgetSaveData();
        SaveData.load();
        assertArrayEquals(new String[] { "A", "B", "C", "D", "E", "F" }, SaveData.names[0]);
        assertArrayEquals(new int[] { 6, 5, 4, 3, 2, 1 }, SaveData.scores[0]);
    }

    @Test
    public void resourceLoaderAddsOrForgetsPaksAndRefusesWhatIsNotThere() throws Exception {
        ResourceLoader r = ResourceLoader.getInstance();
        GameCanvas canvas = Phone.canvas();
        // A reset load ends the bar at (count × 100) / count = 100. Setting -1 afterwards clears
        // it, so the later check can tell that a load without reset shows nothing.
        r.loadPak("/res/splash.pak", true);
        assertEquals("bar shown to the end", 100, canvas.getProgress());
        canvas.setProgress(-1, true);
        Object[] logo = r.load("logo1.s");
        Image[] frames = (Image[]) logo[0];
        int[] rect = (int[]) logo[1];
        // The base rect's width and height match the first frame image of this entry.
        assertEquals(frames[0].getWidth(), rect[2]);
        assertEquals(frames[0].getHeight(), rect[3]);

        // Without reset, the entries of res.pak join those of splash.pak, so logo1.s is still
        // found.
        r.loadPak("/res/res.pak", false);
        assertEquals("no bar", -1, canvas.getProgress());
        assertNotNull(r.load("logo1.s"));
        assertNotNull(r.load("gradient.s"));

        // A reset load drops every earlier entry, so logo1.s is gone and the error names it.
        r.loadPak("/res/menu.pak", true);
        canvas.setProgress(-1, true);
        assertEquals(2, ((Image[]) r.load("menuarrows.s")[0]).length);
        try {
            r.load("logo1.s");
            fail("an earlier pak is forgotten");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("logo1.s"));
        }
        try {
            // A missing pak throws before anything is cleared, so the entries of menu.pak stay.
            r.loadPak("/res/nothing.pak", true);
            fail("no such pak");
        } catch (IOException e) {
            assertNotNull("entries kept", r.load("menuarrows.s"));
        }
    }

    @Test
    public void stringsHaveEveryKeyTheCodeAsksFor() throws Exception {
        assertEquals("Yes", Strings.get("SoundsEnabledYes"));
        assertEquals("an unknown key gives itself", "NoSuchKey", Strings.get("NoSuchKey"));
        // Every file in src/main/java, relative to the working directory, is scanned for
        // Strings.get calls with a literal key. Since get returns the key when no text exists, a
        // text equal to its key counts as missing. Requiring more than 30 keys keeps the scan from
        // passing by finding none.
        Pattern p = Pattern.compile("Strings\\.get\\(\"(\\w+)\"\\)");
        int keys = 0;
        for (File f : new File("src/main/java").listFiles()) {
            Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            while (m.find()) {
                keys++;
                assertNotEquals(m.group(1), m.group(1), Strings.get(m.group(1)));
            }
        }
        assertTrue(keys > 30);
    }

    @Test
    public void keyFlagsCountATapOnceAndDropAReleaseAfterReset() throws Exception {
        GameCanvas c = new GameCanvas();
        // Key code -5 gives flag 0x100. A press and release before one update still counts as held
        // for that frame and tapped once, and the next update clears both.
        c.keyPressed(-5);
        c.keyReleased(-5);
        Phone.call(c, "updateKeys");
        assertEquals("held for the frame", 0x100, c.getHeldKeys());
        assertEquals(0x100, c.getTappedKeys());
        Phone.call(c, "updateKeys");
        assertEquals(0, c.getHeldKeys());
        assertEquals("once", 0, c.getTappedKeys());

        // Key code -1 gives 0x2. A reset between press and release drops the key, and the release
        // after it neither holds the key nor counts as a tap.
        c.keyPressed(-1);
        Phone.call(c, "updateKeys");
        assertEquals(0x2, c.getHeldKeys());
        c.reset();
        c.keyReleased(-1);
        Phone.call(c, "updateKeys");
        assertEquals(0, c.getHeldKeys());
        assertEquals(0, c.getTappedKeys());
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines() {
        GameCanvas c = new GameCanvas();
        // The width exactly fits "aaa bbb", so four words make two lines. A trailing newline
        // yields an empty last line, and a word wider than the width stays whole on its own line.
        int w = c.measureWidth("aaa bbb", 0);
        assertArrayEquals(new String[] { "aaa bbb", "ccc ddd" }, c.wrapText("aaa bbb ccc ddd", 0, w));
        assertArrayEquals(new String[] { "a", "b", "" }, c.wrapText("a\nb\n", 0, w));
        assertArrayEquals("a long word stays whole", new String[] { "aaaaaaaaaaaa", "b" },
                c.wrapText("aaaaaaaaaaaa b", 0, w));
    }

    @Test
    public void midiRefusesATrackOutOfRangeAndPlaysAnEndedTrackAgain() {
        // With sound on, track 4 is refused while track 1 plays. Once track 1 stops by itself,
        // playTrack(1) starts it again.
        FCNerds.soundOn = true;
        assertTrue(MidiPlayer.isAvailable());
        assertFalse(MidiPlayer.playTrack(4));
        assertTrue(MidiPlayer.playTrack(1));
        Player[] players = (Player[]) Phone.getStatic(MidiPlayer.class, "players");
        Player first = players[1];
        Phone.waitFor("jingle ended", () -> first.getState() != Player.STARTED, 10000);
        assertTrue(MidiPlayer.playTrack(1));
        assertEquals(Player.STARTED, players[1].getState());
    }
}
