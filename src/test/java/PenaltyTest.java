import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start screen and a whole game of penalty kicks, at Easy, with sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PenaltyTest {

    /**
     * Set in t1 and used by t2, which relies on the name order.
     */
    static PenaltyKickScreen game;

    @BeforeClass
    public static void startGame() {
        Phone.startToMenu("SOFT1");
    }

    @Test
    public void t1_upAndDownChooseASignAndSelectStartsThatGameAtTheLevel() {
        Phone.open(0);
        MainMenu m = (MainMenu) Phone.screen();
        assertEquals(64, MainMenu.state);
        assertEquals(0, Phone.getInt(m, "gameSelection"));
        Phone.press("UP");
        // UP from 0 wraps to 2. DOWN, DOWN then brings it to 1, and UP back to 0, so mini-game 0
        // starts.
        assertEquals("wraps", 2, Phone.getInt(m, "gameSelection"));
        Phone.press("DOWN");
        Phone.press("DOWN");
        assertEquals(1, Phone.getInt(m, "gameSelection"));
        Phone.press("UP");
        Phone.press("SELECT");
        Phone.waitFor("penalty kicks", () -> Phone.screen() instanceof PenaltyKickScreen);
        game = (PenaltyKickScreen) Phone.screen();
        assertEquals(0, FCNerds.selectedGame);
        assertEquals(MainMenu.settingsSelection[1], FCNerds.level);
        // At Easy (level 0) the game's difficulty reads 1.
        assertEquals("Easy", 1, Phone.getInt(game, "difficulty"));
        assertTrue("info box", MatchScreen.infoShown);
    }

    @Test
    public void t2_aGoalScoresMissesCostShotsAndTheLastEndsTheGame() {
        Phone.press("SELECT");
        assertFalse("info box closed", MatchScreen.infoShown);

        // a goal: aim inside the goal mouth while the keeper is on the far side (at Easy he
        // stays where he is during the shot)
        aim(() -> Phone.getInt(game, "aimPosX") >= 24 && Phone.getInt(game, "aimPosX") <= 56
                && Phone.getInt(game, "keeperX") >= 70);
        Sprite[] geek = (Sprite[]) Phone.get(game, "geekSprites");
        // State 4 is the run-up. SELECT must fall while the kick sprite (geek[2]) overlaps the
        // ball.
        Phone.waitFor("kick reaches the ball", () -> Phone.getInt(game, "state") == 4
                && geek[2].collidesWith(MatchScreen.ballSprites[0]));
        Phone.press("SELECT");
        Phone.waitFor("goal", () -> Phone.getInt(game, "state") != 5);
        // State 7 is a goal.
        assertEquals(7, Phone.getInt(game, "state"));
        // the score reaches matchScore at the end of the frame
        Phone.waitFor("the goal scores", () -> MatchScreen.matchScore > 0);
        // Shots start at 3. A goal keeps its shot, while a miss and a trip each cost one.
        assertEquals("a goal keeps the shot", 3, Phone.getInt(game, "shotsLeft"));
        Phone.press("SELECT");

        // too early: the kick misses the ball
        aim(() -> true);
        Phone.waitFor("run-up", () -> Phone.getInt(game, "state") == 4);
        // SELECT at the very start of the run-up comes too early, which gives state 6, a miss.
        Phone.press("SELECT");
        // the frame sets the title just before it takes the shot
        Phone.waitFor("miss", () -> Phone.getInt(game, "shotsLeft") == 2);
        assertEquals(6, Phone.getInt(game, "state"));
        next();

        // too late: the runner trips over the ball
        aim(() -> true);
        // With no SELECT at all the runner trips over the ball, which gives state 8.
        Phone.waitFor("trip", () -> Phone.getInt(game, "shotsLeft") == 1);
        assertEquals(8, Phone.getInt(game, "state"));
        next();

        aim(() -> true);
        Phone.waitFor("run-up", () -> Phone.getInt(game, "state") == 4);
        Phone.press("SELECT");
        // State 9 together with gameOver follows the last shot.
        Phone.waitFor("game over", () -> Phone.getInt(game, "state") == 9 && MatchScreen.gameOver);
        assertEquals(0, Phone.getInt(game, "shotsLeft"));

        int score = MatchScreen.matchScore;
        Phone.press("SELECT");
        Phone.waitFor("back at the menu", () -> Phone.screen() instanceof MainMenu);
        // Going back to the menu leaves the score unchanged. A single goal at Easy does not beat
        // the board's last row, so no name is asked for.
        assertEquals(score, MatchScreen.matchScore);
        assertFalse("below the board", MainMenu.enteringName);
        Player[] tracks = (Player[]) Phone.getStatic(MidiPlayer.class, "players");
        Phone.waitFor("the menu track plays", () -> tracks[0].getState() == Player.STARTED);
    }

    /* waits for the keeper, starts the aim and fixes it when ready says so */
    private static void aim(BooleanSupplier ready) {
        // the prompt takes a tap once the camera has panned to the runner
        Phone.waitFor("ready prompt", () -> Phone.getInt(game, "state") == 1
                && Phone.getInt(game, "viewY") >= GameCanvas.screenHeight / 2 + 40
                && Phone.getInt(game, "viewX") <= ~(GameCanvas.screenWidth / 2));
        Phone.press("SELECT");
        Phone.waitFor("aim", () -> Phone.getInt(game, "state") == 2 && Phone.getInt(game, "viewX") >= 0
                && Phone.getInt(game, "viewY") <= 40 && ready.getAsBoolean());
        Phone.press("SELECT");
        // The second SELECT must have left state 2, or the aim was not fixed.
        assertNotEquals("aim fixed", 2, Phone.getInt(game, "state"));
    }

    /* waits for the fall to end and asks for the next shot */
    private static void next() {
        Phone.waitFor("result", () -> (Boolean) Phone.get(game, "showResult"));
        Phone.press("SELECT");
        // The result screen's SELECT goes straight back to the ready prompt (state 1).
        assertEquals(1, Phone.getInt(game, "state"));
    }
}
