/*
 * Drives the game through a simulated phone, running the tests in name order after one startup, so
 * each later test opens a new match from the menu the previous one left. Tests read and set the
 * match's private fields by name, and the steer and getUp helpers send key presses from inside the
 * waiting conditions, so keys go in while the game runs. The held steering key is shared static
 * state and must be released before a test moves on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound off from the splash, then tackling, the pause box and the phone's pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TackleTest {

    @BeforeClass
    public static void startGame() {
        // Runs once for the whole class, so the sound choice made here holds in every test.
        Phone.startToMenu("SOFT2");
    }

    @Test
    public void t1_theRightSoftKeyTurnsSoundOffAndNothingPlays() {
        assertFalse(FCNerds.soundOn);
        assertEquals("Off", 1, MainMenu.settingsSelection[0]);
        assertNull(Phone.getStatic(MidiPlayer.class, "currentPlayer"));
    }

    @Test
    public void t2_kickingASpinnerAwayScoresAndGirlsTakeTheLives() {
        GameScreen game = (GameScreen) Phone.startMatch(2);
        // This first press closes the info box a new match opens with.
        Phone.press("SELECT");
        assertFalse("info box closed", MatchScreen.infoShown);
        assertEquals("running", 1, Phone.getInt(game, "state"));
        // Only kicks score in this test, so the score check below needs only this bonus.
        int bonus = Phone.getInt(game, "scoreBonus");

        // steer into the lane of the nearest spinner, kick it when it comes within reach, and
        // get up again after each hit
        Phone.waitFor("a spinner kicked away", () -> {
            getUp(game);
            int state = Phone.getInt(game, "state");
            int[][] rows = (int[][]) Phone.get(game, "rowData");
            int[][] spinners = (int[][]) Phone.get(game, "rowExtra");
            int x = Phone.getInt(game, "playerX");
            int y = Phone.getInt(game, "playerY");
            // Among rows whose fifth field is 1, picks the spinner nearest but more than 4 ahead
            // of the player; spinners 3, 20 and 50 ahead leave the one 20 ahead.
            int nearest = -1;
            for (int i = 0; i < rows.length; i++) {
                int ahead = spinners[i][1] - x;
                if (rows[i][4] == 1 && ahead > 4 && (nearest < 0 || ahead < spinners[nearest][1] - x)) {
                    nearest = i;
                }
            }
            if (state == 1 && nearest >= 0) {
                // Aims 12 above the spinner's y with a dead zone of 3, so a dy of -5 holds UP and
                // a dy of 2 holds nothing.
                int dy = spinners[nearest][2] - 12 - y;
                steer(dy < -3 ? "UP" : dy > 3 ? "DOWN" : null);
                // Kicks only when the spinner is less than 30 ahead and within 12 vertically,
                // releasing the steering key first.
                if (spinners[nearest][1] - x < 30 && Math.abs(dy) <= 12) {
                    steer(null);
                    Phone.press("SELECT");
                }
            } else {
                steer(null);
            }
            return MatchScreen.matchScore > 0;
        }, 60000);
        steer(null);
        // A score that is a whole multiple of the bonus shows it came only from spinners.
        assertEquals("5 + level a spinner", 0, MatchScreen.matchScore % bonus);

        // Gets the player up from a fall still running, so the life count below is read in play.
        Phone.waitFor("running", () -> {
            getUp(game);
            return Phone.getInt(game, "state") != 4;
        });
        int lives = Phone.getInt(game, "lives");
        // the frame sets state 4 just before it takes the life
        Phone.waitFor("a girl reaches the player", () -> Phone.getInt(game, "lives") == lives - 1);
        assertEquals(4, Phone.getInt(game, "state"));
        // Gets up after each remaining hit until the lives are gone and the fall timer sits at -1.
        Phone.waitFor("the last fall about to end", () -> {
            getUp(game);
            return Phone.getInt(game, "lives") == 0 && Phone.getInt(game, "stateTimer") == -1;
        }, 90000);
        // the next frame ends the fall; a tap in it does not get the player up again
        Phone.press("SELECT");
        // State 3 is game over, reached even with the tap.
        assertEquals("over", 3, Phone.getInt(game, "state"));
        Phone.waitFor("game over", () -> MatchScreen.gameOver);
        Phone.press("SELECT");
        Phone.waitFor("back at the menu", () -> Phone.screen() instanceof MainMenu);
    }

    /* after a hit, once the player may go on, a key gets him running again */
    private static void getUp(GameScreen game) {
        // The negative timer and the lives check keep this from tapping mid-fall or after the last
        // life, which t2 tests on its own.
        if (Phone.getInt(game, "state") == 4 && Phone.getInt(game, "stateTimer") < 0 && Phone.getInt(game, "lives") > 0) {
            Phone.press("SELECT");
        }
    }

    private static String held;

    /* holds UP or DOWN, or neither */
    private static void steer(String way) {
        // Acts only when the wanted key differs from the held one, releasing the old key before
        // holding the new.
        if (way == null ? held != null : !way.equals(held)) {
            if (held != null) {
                Phone.hold(held, false);
            }
            if (way != null) {
                Phone.hold(way, true);
            }
            held = way;
        }
    }

    @Test
    public void t3_thePauseBoxResumesWithBackAndLeavesWithExit() throws Exception {
        GameScreen game = (GameScreen) Phone.startMatch(2);
        Phone.press("SELECT");
        Phone.press("SOFT2");
        assertTrue(MatchScreen.paused);
        int scroll = Phone.getInt(game, "scrollX");
        Phone.sleep(300);
        assertEquals("held", scroll, Phone.getInt(game, "scrollX"));
        // the first row sorted below all others takes its spinner along
        int[] first = game.rowData[0];
        int[] spinner = game.rowExtra[0];
        for (int[] row : game.rowData) {
            first[3] = Math.max(first[3], row[3] + 1);
        }
        Phone.call(game, "sortRows");
        int last = game.rowData.length - 1;
        assertSame(first, game.rowData[last]);
        assertSame(spinner, game.rowExtra[last]);
        Phone.press("SELECT");
        assertFalse(MatchScreen.paused);
        // SELECT here answers the pause box, so it must not also kick.
        assertEquals("Back does not kick", 1, Phone.getInt(game, "state"));
        Phone.waitFor("running again", () -> Phone.getInt(game, "scrollX") > scroll);

        Phone.press("SOFT2");
        // One DOWN selects the second entry, which the next SELECT uses to leave the match.
        Phone.press("DOWN");
        assertEquals(1, MatchScreen.pauseSelection);
        Phone.press("SELECT");
        Phone.waitFor("back at the menu", () -> Phone.screen() instanceof MainMenu);
    }

    @Test
    public void t4_thePhonePausingTheMidletPausesTheMatchAndAResumeKeepsIt() throws Exception {
        GameScreen game = (GameScreen) Phone.startMatch(2);
        Phone.press("SELECT");
        Phone.waitFor("running", () -> Phone.getInt(game, "scrollX") > 10);
        Phone.pauseApp();
        assertTrue(MatchScreen.paused);
        int scroll = Phone.getInt(game, "scrollX");
        // The match stays paused and on screen after the resume; only the SOFT2 press at the end
        // sets it running.
        Phone.startApp();
        Phone.sleep(300);
        assertEquals("held", scroll, Phone.getInt(game, "scrollX"));
        assertSame("the match, not a new splash", game, Phone.screen());
        // Counts thread stack frames in FCNerds.run; a resume that started a second game loop
        // would raise the count to 2.
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("FCNerds") && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        assertEquals("game threads", 1, loops);
        Phone.press("SOFT2");
        Phone.waitFor("running again", () -> Phone.getInt(game, "scrollX") > scroll);
    }
}
