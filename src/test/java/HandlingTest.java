/*
 * Plays one game at Hard through Phone, with the tests run in name order so that t2 starts from
 * the menu t1 leaves behind. The class setup sets the difficulty in the settings. t1 plays
 * mini-game 1 by walking the left foot under the ball and kicking a fixed number of times, then
 * waits out the countdown. t2 enters a name for the resulting score on board 1 and checks that
 * SaveData holds the new row in rank order and reads it back from the store.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ball handling at Hard, played into the high scores, then the name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandlingTest {

    /**
     * Six kicks at 12 points each give 72, which t2 expects to find between 80 and 70 on board 1.
     */
    static final int KICKS = 6;

    @BeforeClass
    public static void startGame() {
        Phone.startToMenu("SOFT1");
        Phone.open(2);
        // DOWN moves to the difficulty row, and two RIGHTs step it from 0 to 2; SOFT2 leaves the
        // settings and sets FCNerds.level.
        Phone.press("DOWN");
        Phone.press("RIGHT");
        Phone.press("RIGHT");
        Phone.press("SOFT2");
        assertEquals("Hard", 2, FCNerds.level);
    }

    @Test
    public void t1_kicksAtAFootScoreUntilTheCountdownEnds() {
        HandlingScreen game = (HandlingScreen) Phone.startMatch(1);
        assertEquals("Hard gives 33 s", 33, Phone.getInt(game, "timeLimit"));
        Phone.press("SELECT");
        assertFalse("info box closed", MatchScreen.infoShown);
        Phone.waitFor("the idle frames turn", () -> Phone.getInt(game, "currentFrame") == 1, 3000);

        for (int kick = 1; kick <= KICKS; kick++) {
            // walk until the left foot is under the ball
            int gap = (Phone.getInt(game, "ballX") >> 16) - Phone.getInt(game, "engineerX") - 26;
            // The shift by 16 takes the whole part of ballX, and the foot sits 26 px right of
            // engineerX. For example, a ball at 100 and an engineer at 70 give a gap of 4, so no
            // walk is needed.
            if (Math.abs(gap) > 6) {
                String way = gap < 0 ? "LEFT" : "RIGHT";
                Phone.hold(way, true);
                // The walk stops within 3 px, tighter than the 6 px that starts it, so it ends
                // well inside the range the check accepts.
                Phone.waitFor("foot under the ball", () -> Math.abs((Phone.getInt(game, "ballX") >> 16)
                        - Phone.getInt(game, "engineerX") - 26) <= 3);
                Phone.hold(way, false);
                Phone.waitFor("standing", () -> Phone.getInt(game, "engineerState") == 0);
            }
            // The kick is pressed only once the ball has come down to 140 px or lower.
            Phone.waitFor("ball at the foot", () -> (Phone.getInt(game, "ballY") >> 16) >= 140);
            Phone.press("SELECT");
            Phone.waitFor("kick done", () -> Phone.getInt(game, "engineerState") == 0);
            // With the level at 2, each kick is 4 × (2 + 1) = 12, so after kick k the score is
            // 12k.
            assertEquals("4 kick frames at level + 1", kick * 12, MatchScreen.matchScore);
        }

        // the frame sets gameOver just before it clamps the time to 0
        Phone.waitFor("countdown over at 0", () -> MatchScreen.gameOver
                && Phone.getInt(game, "timeRemaining") == 0, 40000);
        Phone.press("SELECT");
        Phone.waitFor("back at the menu", () -> Phone.screen() instanceof MainMenu);
        assertEquals("the saved level outlives the menu", 2, MainMenu.settingsSelection[1]);
    }

    @Test
    public void t2_aScoreAboveTheLastRowIsEnteredByNameAndStoredInRank() throws Exception {
        MainMenu m = (MainMenu) Phone.screen();
        // A score of 72 beats the last row of board 1, so the menu returns in the high-score state
        // with name entry on, highlighting row 4 counted from 1.
        assertTrue("name entry", MainMenu.enteringName);
        assertEquals(16, MainMenu.state);
        assertEquals(4, MainMenu.highlight);

        // SELECT, RIGHT and SOFT1 build AB, and SOFT2 deletes the B; RIGHT then moves to C and
        // SELECT adds it, giving AC.
        Phone.press("SELECT");
        Phone.press("RIGHT");
        Phone.press("SOFT1");
        assertEquals("AB", Phone.get(m, "enteredName"));
        Phone.press("SOFT2");
        assertEquals("deleted", "A", Phone.get(m, "enteredName"));
        Phone.press("RIGHT");
        Phone.press("SELECT");
        // The cursor runs past the letters to 26, where SELECT ends the entry.
        while (Phone.getInt(m, "charCursor") < 26) {
            Phone.press("RIGHT");
        }
        Phone.press("SELECT");
        assertFalse(MainMenu.enteringName);
        assertEquals(1, Phone.getInt(m, "highscoreIndex"));

        // The defaults of board 1 were 100 down to 50. Here 72 goes in after 80, each lower row
        // moves down, and 50 drops off with its name.
        String[] names = { "Karl-Otto", "Viggo", "Pippo", "AC", "Anton", "Krabbe" };
        int[] scores = { 100, 90, 80, 72, 70, 60 };
        assertArrayEquals(names, SaveData.names[1]);
        assertArrayEquals(scores, SaveData.scores[1]);

        // forget what is in memory and read the store again
        Phone.forgetSaveData();
        // Names are blanked as well, so the check can pass only if load reads them back from the
        // store.
        SaveData.names[1] = new String[6];
        SaveData.load();
        assertArrayEquals(names, SaveData.names[1]);
        assertArrayEquals(scores, SaveData.scores[1]);
    }
}
