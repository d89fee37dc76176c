/*
 * Plays single-player and time-trial games through the UI. Covered are a solved turn, division
 * rules, undo and clear, lost lives and game over, and the points and seconds earned by distance
 * from the target. Also covered are a delayed solver result, the time-trial clock carry-over, and
 * save and continue. The last two cases are a game sent to the background by itself and one left
 * by the user's own action. Most cases store a game on a fixed problem first so the numbers are
 * known, then drive clicks through GameDriver.
 */
package com.dalradex;

import static com.dalradex.GameDriver.SINGLE_PLAYER_SAVE;
import static com.dalradex.GameDriver.TIME_TRIAL_SAVE;
import static com.dalradex.GameDriver.answerLatestDialog;
import static com.dalradex.GameDriver.click;
import static com.dalradex.GameDriver.continueGame;
import static com.dalradex.GameDriver.idle;
import static com.dalradex.GameDriver.idleFor;
import static com.dalradex.GameDriver.launch;
import static com.dalradex.GameDriver.playSolverSolution;
import static com.dalradex.GameDriver.playTurn;
import static com.dalradex.GameDriver.quit;
import static com.dalradex.GameDriver.shown;
import static com.dalradex.GameDriver.step;
import static com.dalradex.GameDriver.storeGame;
import static com.dalradex.GameDriver.text;
import static com.dalradex.GameDriver.waitForSolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {

    @Test
    public void singlePlayerTurnSolvedExactly() throws Exception {
        MainActivity activity = launch();
        click(activity, R.id.btn_single_player);
        waitForSolver();

        assertTrue(shown(activity, R.id.screen_game_play));
        // Read before solving, to compare with the "= target" ending of the shown solution.
        int target = Integer.parseInt(text(activity, R.id.txt_target));
        // A new single-player turn starts with 60 seconds.
        assertEquals("60", text(activity, R.id.txt_countdown));
        for (int id : MainActivity.NUMBER_BUTTONS) {
            int number = (Integer) activity.findViewById(id).getTag();
            assertEquals(String.valueOf(number), text(activity, id));
            // Each button's tag holds its number and its text shows it. Numbers are at most 10, or
            // multiples of 25 up to 100.
            assertTrue(number <= 10 || number % 25 == 0 && number <= 100);
        }

        // The solver's first solution is exact, so the turn gives 10 points and offers the next
        // turn, not a restart.
        playSolverSolution(activity);
        idleFor(1);

        assertTrue(shown(activity, R.id.screen_game_result));
        assertTrue(text(activity, R.id.txt_single_player_game_result_game_status).startsWith("Exact solution. You gained 10 points."));
        assertTrue(text(activity, R.id.txt_single_player_game_result_user_solution).trim().endsWith("= " + target));
        assertTrue(shown(activity, R.id.btn_single_player_next_turn));
        assertFalse(shown(activity, R.id.btn_single_player_restart));
    }

    /**
     * Target 125 with 100, 25, 7, 5, 5 and 3, reachable in one step by 100 + 25.
     */
    private static final String PROBLEM = "125,100,25,7,5,5,3";

    /**
     * Button texts sorted as strings, so order is lexicographic: "---" (a spent button) comes
     * before digits, "100" before "25", and "5" before "50".
     */
    private static List<String> numbers(MainActivity activity) {
        List<String> numbers = new ArrayList<String>();
        for (int id : MainActivity.NUMBER_BUTTONS) {
            numbers.add(text(activity, id));
        }
        Collections.sort(numbers);
        return numbers;
    }

    /**
     * Stores the game under key, then presses the time-trial button for TIME_TRIAL_SAVE and the
     * single-player button for any other key.
     */
    private static MainActivity playing(String key, String problem, int seconds, int lives, int points) throws Exception {
        MainActivity activity = launch();
        storeGame(activity, key, problem, seconds, lives, points);
        continueGame(activity, key.equals(TIME_TRIAL_SAVE) ? R.id.btn_time_trial : R.id.btn_single_player);
        assertTrue(shown(activity, R.id.screen_game_play));
        return activity;
    }

    @Test
    public void divisionsMustBeExactAndNotByZero() throws Exception {
        MainActivity activity = playing(SINGLE_PLAYER_SAVE, PROBLEM, 60, 3, 0);

        // 7 / 3 leaves remainder 1, so the step is refused with a toast and the board keeps "7 /"
        // waiting for another right-hand number.
        step(activity, 7, "/", 3);
        assertEquals("The division must have no remainder.", ShadowToast.getTextOfLatestToast());
        assertEquals("7 /", text(activity, R.id.txt_gamePlayBoard).trim());

        // Undo drops the half-built step, and 5 - 5 then puts a 0 on a button so a division by it
        // can be tried.
        click(activity, R.id.btn_game_play_undo);
        step(activity, 5, "-", 5);
        assertEquals("5 - 5 = 0", text(activity, R.id.txt_gamePlayBoard).trim());
        step(activity, 7, "/", 0);
        assertEquals("You cannot divide by zero.", ShadowToast.getTextOfLatestToast());
        // Dividing by zero is refused with a toast and play goes on.
        assertTrue(shown(activity, R.id.screen_game_play));
    }

    @Test
    public void undoAndClearGiveTheNumbersBack() throws Exception {
        MainActivity activity = playing(SINGLE_PLAYER_SAVE, PROBLEM, 60, 3, 0);
        List<String> start = numbers(activity);

        // 7 + 3 uses two buttons and makes 10, then 10 × 5 uses the 10 and a 5 and makes 50. That
        // leaves two spent buttons, as the sorted list shows.
        step(activity, 7, "+", 3);
        step(activity, 10, "\u00d7", 5);
        assertEquals("7 + 3 = 10\r\n10 \u00d7 5 = 50", text(activity, R.id.txt_gamePlayBoard).trim());
        assertEquals(Arrays.asList("---", "---", "100", "25", "5", "50"), numbers(activity));

        // Undoing the full step removes 50 and gives the 10 and the 5 back.
        click(activity, R.id.btn_game_play_undo);
        assertEquals("7 + 3 = 10", text(activity, R.id.txt_gamePlayBoard).trim());
        assertEquals(Arrays.asList("---", "10", "100", "25", "5", "5"), numbers(activity));

        // Undo of a half-built step gives its first number back.
        GameDriver.clickNumber(activity, 100);
        GameDriver.clickOperation(activity, "-");
        assertEquals("7 + 3 = 10\r\n100 -", text(activity, R.id.txt_gamePlayBoard).trim());
        click(activity, R.id.btn_game_play_undo);
        assertEquals(Arrays.asList("---", "10", "100", "25", "5", "5"), numbers(activity));

        // Clear undoes every step, restoring the six starting numbers and an empty board.
        click(activity, R.id.btn_game_play_clear);
        assertEquals(start, numbers(activity));
        assertEquals("", text(activity, R.id.txt_gamePlayBoard));
    }

    @Test
    public void lostLivesEndTheGameAndRestartBeginsAnew() throws Exception {
        // Starts at 20 points, so the totals shown after each lost life prove points are kept.
        MainActivity activity = playing(SINGLE_PLAYER_SAVE, PROBLEM, 60, 3, 20);

        // Submit with no solution asks first; "no" keeps playing.
        click(activity, R.id.btn_game_play_submit);
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(activity, R.id.screen_game_play));
        click(activity, R.id.btn_game_play_submit);
        // Confirming the empty submit costs a life, 3 to 2; while lives remain the quit button
        // reads "Save and quit".
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity, R.id.screen_game_result));
        assertEquals("No solution. Lives left: 2\r\nTotal points: 20", text(activity, R.id.txt_single_player_game_result_game_status).trim());
        assertEquals("Save and quit", text(activity, R.id.btn_single_player_quit));

        // The clock runs out: "time is up", then the turn ends.
        click(activity, R.id.btn_single_player_next_turn);
        // waitForSolver brings up the new problem. Sixty seconds run the clock out, and one more
        // second moves on to the result with a second life lost.
        waitForSolver();
        idleFor(60);
        assertEquals("Time is up!", text(activity, R.id.txt_waiting_message));
        idleFor(1);
        assertEquals("No solution. Lives left: 1\r\nTotal points: 20", text(activity, R.id.txt_single_player_game_result_game_status).trim());

        click(activity, R.id.btn_single_player_next_turn);
        waitForSolver();
        // With the last life gone, "Game over" shows first. Three seconds later the result screen
        // offers restart and a plain "Quit" instead of next turn.
        click(activity, R.id.btn_game_play_submit);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Game over", text(activity, R.id.txt_waiting_message));
        idleFor(3);
        assertTrue(shown(activity, R.id.screen_game_result));
        assertFalse(shown(activity, R.id.btn_single_player_next_turn));
        assertTrue(shown(activity, R.id.btn_single_player_restart));
        assertEquals("Quit", text(activity, R.id.btn_single_player_quit));

        // Restart begins a new game at 0 points.
        click(activity, R.id.btn_single_player_restart);
        waitForSolver();
        assertTrue(shown(activity, R.id.screen_game_play));
        assertEquals("Points: 0", text(activity, R.id.txt_user_point));
    }

    @Test
    public void pointsFollowTheDistanceFromTheTarget() throws Exception {
        // 125 is 5 from 130, 10 from 135 and 11 from 136.
        String[][] cases = { { "130", "7" }, { "135", "5" } };
        for (String[] band : cases) {
            MainActivity activity = playing(SINGLE_PLAYER_SAVE, band[0] + ",100,25,7,5,5,3", 60, 3, 0);
            // 100 + 25 = 125 is 5 from 130 for 7 points and 10 from 135 for 5 points. The toast
            // marks a new best, and submit ends the turn without a dialog since a solution exists.
            step(activity, 100, "+", 25);
            assertEquals("This is your best solution so far.", ShadowToast.getTextOfLatestToast());
            click(activity, R.id.btn_game_play_submit);
            assertTrue(text(activity, R.id.txt_single_player_game_result_game_status).contains("You gained " + band[1] + " points."));
        }
        // 125 is 11 from 136, outside both bands, so submit asks as if there were no solution and
        // confirming costs a life.
        MainActivity activity = playing(SINGLE_PLAYER_SAVE, "136,100,25,7,5,5,3", 60, 3, 0);
        step(activity, 100, "+", 25);
        click(activity, R.id.btn_game_play_submit);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(activity, R.id.txt_single_player_game_result_game_status).startsWith("No solution. Lives left: 2"));
    }

    @Test
    public void aSecondSolveOfTheLastTurnDoesNotStartTheNextOne() throws Exception {
        // 999 can't be made from six 2s, so a second solve is queued; it is held until the next
        // turn has begun.
        MainActivity activity = launch();
        storeGame(activity, SINGLE_PLAYER_SAVE, "999,2,2,2,2,2,2", 60, 3, 0);
        click(activity, R.id.btn_single_player);
        // firstSolve returns once the solver's first task on the serial executor is done. The next
        // task blocks on hold, and is queued before idle lets the first result queue a second
        // solve, so that solve cannot run yet.
        CountDownLatch hold = new CountDownLatch(1);
        FutureTask<Void> firstSolve = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(firstSolve);
        firstSolve.get();
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<Void>(() -> {
            hold.await();
            return null;
        }));
        idle();
        assertTrue(shown(activity, R.id.screen_game_play));
        // The turn is given up and the next begun while the second solve is still held; countDown
        // releases it only after that.
        click(activity, R.id.btn_game_play_submit);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        click(activity, R.id.btn_single_player_next_turn);
        hold.countDown();
        waitForSolver();

        // The board and the solutions are of the same, new problem.
        playSolverSolution(activity);
        idleFor(1);
        // An exact result shows the listed solutions work on the board now shown.
        assertTrue(text(activity, R.id.txt_single_player_game_result_game_status).startsWith("Exact solution."));
    }

    @Test
    public void timeTrialCarriesTheClockOverUpTo200Seconds() throws Exception {
        MainActivity activity = launch();
        // Time trial starts at 60 seconds, so 50 remain after ten. An exact solve adds 60, and 50
        // + 60 = 110.
        click(activity, R.id.btn_time_trial);
        waitForSolver();
        idleFor(10);
        assertEquals("50", text(activity, R.id.txt_countdown));
        playSolverSolution(activity);
        idleFor(1);
        assertTrue(text(activity, R.id.txt_single_player_game_result_game_status).contains("You gained 60 seconds.\r\nTotal points: 10\r\nSeconds left: 110"));

        // The next turn starts at the carried 110, and an exact solve makes 170. The one after
        // would reach 230, and is held at 200 and marked "(Max)".
        click(activity, R.id.btn_single_player_next_turn);
        waitForSolver();
        assertEquals("110", text(activity, R.id.txt_countdown));
        playSolverSolution(activity);
        idleFor(1);
        playTurn(activity, R.id.btn_single_player_next_turn);
        assertTrue(text(activity, R.id.txt_single_player_game_result_game_status).contains("Seconds left: 200 (Max)"));

        // Within 5 adds 30 seconds, within 10 adds 20.
        activity = playing(TIME_TRIAL_SAVE, "130,100,25,7,5,5,3", 100, 1, 0);
        // Each case stores a time-trial game with 100 seconds and one life, and plays 100 + 25 =
        // 125 against 130 and then 135.
        step(activity, 100, "+", 25);
        click(activity, R.id.btn_game_play_submit);
        assertTrue(text(activity, R.id.txt_single_player_game_result_game_status).contains("You gained 30 seconds."));
        activity = playing(TIME_TRIAL_SAVE, "135,100,25,7,5,5,3", 100, 1, 0);
        step(activity, 100, "+", 25);
        click(activity, R.id.btn_game_play_submit);
        assertTrue(text(activity, R.id.txt_single_player_game_result_game_status).contains("You gained 20 seconds."));

        // Its single life is lost with the first turn without a solution.
        click(activity, R.id.btn_single_player_next_turn);
        waitForSolver();
        click(activity, R.id.btn_game_play_submit);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Three seconds after the life is lost, the status reads "Game over" and next turn is
        // hidden.
        idleFor(3);
        assertTrue(text(activity, R.id.txt_single_player_game_result_game_status).startsWith("Game over"));
        assertFalse(shown(activity, R.id.btn_single_player_next_turn));
    }

    @Test
    public void saveAndQuitThenContinue() throws Exception {
        MainActivity activity = launch();
        // Quitting after a solved turn with lives left saves the game. The single-player button
        // then offers to continue, with the 10 points and a fresh 60-second clock.
        playTurn(activity, R.id.btn_single_player);
        quit(activity);

        assertTrue(shown(activity, R.id.screen_menu));
        assertEquals("Continue single player", text(activity, R.id.btn_single_player));
        continueGame(activity, R.id.btn_single_player);
        assertTrue(shown(activity, R.id.screen_game_play));
        assertEquals("Points: 10", text(activity, R.id.txt_user_point));
        assertEquals("60", text(activity, R.id.txt_countdown));
    }

    @Test
    public void aGameSentToTheBackgroundResumesOnTheSameProblem() throws Exception {
        // The controller is kept so the activity can be paused, stopped and restarted like an app
        // sent to the background.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        click(activity, R.id.btn_time_trial);
        waitForSolver();
        // Fifteen seconds into the time trial, 45 remain.
        idleFor(15);
        String target = text(activity, R.id.txt_target);
        List<String> numbers = numbers(activity);

        // Without userLeaving, the return shows the menu with a continue offer. Continuing brings
        // back the same target, numbers and 45 seconds, and the button label goes back to plain.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        controller.restart().resume();
        idle();
        assertTrue(shown(activity, R.id.screen_menu));
        assertEquals("Continue time trial", text(activity, R.id.btn_time_trial));

        continueGame(activity, R.id.btn_time_trial);
        assertEquals(target, text(activity, R.id.txt_target));
        assertEquals(numbers, numbers(activity));
        assertEquals("45", text(activity, R.id.txt_countdown));
        assertEquals("Time trial", text(activity, R.id.btn_time_trial));
    }

    @Test
    public void leavingByTheUsersOwnActionDropsStoredGamesAndBackAsksToQuit() throws Exception {
        // A single-player game is stored before launch, so that button reads "Continue single
        // player".
        storeGame(RuntimeEnvironment.getApplication(), SINGLE_PLAYER_SAVE, PROBLEM, 60, 3, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        assertEquals("Continue single player", text(activity, R.id.btn_single_player));
        click(activity, R.id.btn_time_trial);
        waitForSolver();

        // Back during play asks whether to quit, and "no" returns to the game.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Do you want to quit the game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(activity, R.id.screen_game_play));

        // userLeaving signals that the user left by their own action. Afterwards neither button
        // offers to continue, so the time trial in progress and the stored single-player game are
        // both dropped.
        controller.userLeaving().pause().saveInstanceState(new android.os.Bundle()).stop();
        controller.restart().resume();
        idle();
        assertEquals("Single player", text(activity, R.id.btn_single_player));
        assertEquals("Time trial", text(activity, R.id.btn_time_trial));
    }
}
