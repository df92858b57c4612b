/*
 * Walks through one run of the MIDlet, with tests in name order, each starting where the last left
 * the screen. The run covers the splash and its sound question, the music tracks, menu item
 * cycling, settings, the high-score boards, the about text and finally Exit. Phone presses the
 * device buttons and reads private fields by reflection. MainMenu.state and screenMask are
 * compared with single-bit values: 4 is the menu, 8 settings, 16 high scores and 32 about.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The splash with sound on, then the menu's screens, in one run of the MIDlet, ending in Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * The splash is kept from setup so that t1 can read its phase and logo index.
     */
    static SplashScreen splash;

    @BeforeClass
    public static void startGame() {
        splash = Phone.start();
    }

    @Test
    public void t1_splashAsksAboutSoundAndTheLeftSoftKeyTurnsItOn() {
        // After 300 ms the splash is still in phase 1, so the question does not pass by itself in
        // that time.
        Phone.sleep(300);
        assertEquals("still asking", 1, Phone.getInt(splash, "phase"));
        Phone.press("SOFT1");
        assertTrue(FCNerds.soundOn);
        // The last logo, index 2, is timed from when it appears until the splash goes inactive;
        // the index then ends at 3, one past it.
        Phone.waitFor("the last logo", () -> Phone.getInt(splash, "logoIndex") == 2);
        long shown = System.currentTimeMillis();
        Phone.waitFor("logos", () -> !splash.active);
        assertTrue("the last logo stays as long", System.currentTimeMillis() - shown > 1800);
        assertEquals(3, Phone.getInt(splash, "logoIndex"));
        Phone.menu();
        assertEquals(4, MainMenu.state);
    }

    @Test
    public void t2_tracksLoadAndTheMenuTrackPlays() {
        // The players array holds one Player per track, each already loaded, and track 0 is the
        // one the menu plays.
        Player[] players = (Player[]) Phone.getStatic(MidiPlayer.class, "players");
        for (int i = 0; i < players.length; i++) {
            assertNotNull("track " + i, players[i]);
        }
        assertSame(players[0], Phone.getStatic(MidiPlayer.class, "currentPlayer"));
        assertEquals(Player.STARTED, players[0].getState());
    }

    @Test
    public void t3_leftAndRightCycleTheItemsSelectOpensAndBackReturns() {
        MainMenu m = Phone.menu();
        assertEquals(0, Phone.getInt(m, "selectedMenuIndex"));
        // LEFT from item 0 wraps back to 4. The four RIGHTs then step through 0 to 3, the first
        // one wrapping forward from 4.
        Phone.press("LEFT");
        assertEquals("wraps to Exit", 4, Phone.getInt(m, "selectedMenuIndex"));
        for (int i = 0; i < 4; i++) {
            Phone.press("RIGHT");
            assertEquals(i, Phone.getInt(m, "selectedMenuIndex"));
        }
        // With item 3 selected, SELECT opens About at state 32. screenMask follows only once the
        // slide ends, and SOFT2 leads back to state 4.
        Phone.press("SELECT");
        assertEquals("About", 32, MainMenu.state);
        Phone.waitFor("about shown", () -> MainMenu.screenMask == 32);
        Phone.press("SOFT2");
        Phone.waitFor("back at the menu", () -> MainMenu.state == 4 && MainMenu.screenMask == 4);
    }

    @Test
    public void t4_settingsSwitchSoundAndDifficultyAndBackSavesTheLevel() throws Exception {
        Phone.open(2);
        assertEquals(8, MainMenu.state);

        // Row 0 is sound. RIGHT picks selection 1, which turns sound off and leaves no Player
        // started; LEFT turns it back on and restarts the music.
        Phone.press("RIGHT");
        assertFalse(FCNerds.soundOn);
        assertEquals(1, MainMenu.settingsSelection[0]);
        Player stopped = (Player) Phone.getStatic(MidiPlayer.class, "currentPlayer");
        assertTrue("nothing plays", stopped == null || stopped.getState() != Player.STARTED);
        Phone.press("LEFT");
        assertTrue(FCNerds.soundOn);
        assertEquals(0, MainMenu.settingsSelection[0]);
        assertEquals("music again", Player.STARTED,
                ((Player) Phone.getStatic(MidiPlayer.class, "currentPlayer")).getState());

        Phone.press("DOWN");
        assertEquals("a new store starts at Easy", 0, MainMenu.settingsSelection[1]);
        // Three RIGHTs step 0, 1, 2 and wrap back to 0, then LEFT wraps to 2.
        int[] seen = new int[3];
        for (int i = 0; i < 3; i++) {
            Phone.press("RIGHT");
            seen[i] = MainMenu.settingsSelection[1];
        }
        assertArrayEquals(new int[] { 1, 2, 0 }, seen);
        Phone.press("LEFT");
        assertEquals(2, MainMenu.settingsSelection[1]);

        // SOFT2 sets FCNerds.level and writes the level under the key difficulty, which is read
        // back here from the record store.
        Phone.press("SOFT2");
        assertEquals(2, FCNerds.level);
        assertEquals("saved", 2, Phone.storedInt("difficulty"));
        Phone.menu();
    }

    @Test
    public void t5_highScoresShowThreeDefaultBoardsSwitchedWithLeftAndRight() {
        Phone.open(1);
        MainMenu m = (MainMenu) Phone.screen();
        assertEquals(16, MainMenu.state);
        assertEquals(3, SaveData.names.length);
        // Each of the three boards starts with six rows scored 100 down to 50 in steps of 10.
        for (int b = 0; b < 3; b++) {
            assertEquals(6, SaveData.names[b].length);
            assertArrayEquals(new int[] { 100, 90, 80, 70, 60, 50 }, SaveData.scores[b]);
        }
        assertEquals("Alvik", SaveData.names[0][0]);
        assertEquals("Valdemar", SaveData.names[2][5]);

        // highscoreIndex picks the board shown. RIGHT goes to 1, and two LEFTs go to 0 and then
        // wrap to 2.
        assertEquals(0, Phone.getInt(m, "highscoreIndex"));
        Phone.press("RIGHT");
        assertEquals(1, Phone.getInt(m, "highscoreIndex"));
        Phone.press("LEFT");
        Phone.press("LEFT");
        assertEquals("wraps", 2, Phone.getInt(m, "highscoreIndex"));
        Phone.press("SOFT2");
        Phone.menu();
    }

    @Test
    public void t6_aboutTextIsWrappedToTheScreen() {
        Phone.open(3);
        MainMenu m = (MainMenu) Phone.screen();
        String[] lines = (String[]) Phone.get(m, "aboutLines");
        assertTrue(lines.length > 3);
        // Each line must fit the screen width less 6 px in font 0, and joining the lines with
        // single spaces must give the text back, so the breaks fall only at spaces.
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Phone.canvas().measureWidth(lines[i], 0) <= GameCanvas.screenWidth - 6);
            all.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertEquals(Strings.get("MenuAboutText"), all.toString());
        Phone.press("SOFT2");
        Phone.menu();
    }

    @Test
    public void t7_exitEndsTheMidlet() {
        MainMenu m = Phone.menu();
        // Item 4 is Exit. The menu sets its finished flag, and once the MIDlet is destroyed the
        // track array is null.
        Phone.open(4);
        Phone.waitFor("menu finished", () -> (Boolean) Phone.get(m, "finished"));
        // notifyDestroyed makes the host forget the MIDlet, after the music is shut down
        Phone.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(FCNerds.instance) == null);
        assertNull(Phone.getStatic(MidiPlayer.class, "players"));
    }
}
