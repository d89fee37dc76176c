/*
 * Checks what the app sends to game services: achievements, increments and leaderboard scores
 * while signed in. Accomplishments made while signed out are held and sent at the next sign-in.
 * Statistics come back from the cloud on a fresh device. Load statuses and state conflicts are
 * handled as asserted. Sent calls are read back from "GamesClient" log lines that start with the
 * player's id. Stored games let a test pick the exact problem on the board.
 */
package com.dalradex;

import static com.dalradex.GameDriver.SINGLE_PLAYER_SAVE;
import static com.dalradex.GameDriver.click;
import static com.dalradex.GameDriver.continueGame;
import static com.dalradex.GameDriver.idle;
import static com.dalradex.GameDriver.idleFor;
import static com.dalradex.GameDriver.launch;
import static com.dalradex.GameDriver.playTurn;
import static com.dalradex.GameDriver.quit;
import static com.dalradex.GameDriver.step;
import static com.dalradex.GameDriver.storeGame;
import static com.dalradex.GameDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalradex.utils.SaveGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

    /** What the game services stand-in logged for the activity's player. */
    private static List<String> pushed(MainActivity activity) {
        // Keeps only lines that start with this player's id and a space, then cuts that prefix.
        // Each entry then reads like "submitScore leaderboard_single_player 10", and no other
        // player's lines are included.
        List<String> lines = new ArrayList<String>();
        String player = activity.getGamesClient().getCurrentPlayerId() + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GamesClient")) {
            if (item.msg.startsWith(player)) {
                lines.add(item.msg.substring(player.length()));
            }
        }
        return lines;
    }

    /**
     * Saves a single-player game on the given problem with 60 seconds, 3 lives and 0 points, then
     * continues it, so the board holds known numbers.
     */
    private static void playStoredProblem(MainActivity activity, String problem) throws Exception {
        storeGame(activity, SINGLE_PLAYER_SAVE, problem, 60, 3, 0);
        continueGame(activity, R.id.btn_single_player);
    }

    @Test
    public void achievementsAndScoresArePushedWhileSignedIn() throws Exception {
        MainActivity activity = launch();
        click(activity, R.id.btn_sign_in);

        // Target 125 from 100 and 25 takes one step, 100 + 25 = 125. That gives the one-shot
        // achievement, the first solution-counter increments and a score of 10 for an exact
        // solution.
        playStoredProblem(activity, "125,100,25,7,5,5,3");
        step(activity, 100, "+", 25);
        idleFor(1);
        List<String> pushed = pushed(activity);
        assertTrue(pushed.contains("unlockAchievement achievement_one_shot"));
        // The bracketed figure is the running count; it reads 1 here and 3 after the third solved
        // turn below.
        assertTrue(pushed.contains("incrementAchievement achievement_100_solutions 1 (1)"));
        assertTrue(pushed.contains("incrementAchievement achievement_1000_solutions 1 (1)"));
        assertTrue(pushed.contains("submitScore leaderboard_single_player 10"));

        // A two-step exact solution, then a third solved turn in a row.
        quit(activity);
        // 132 takes two steps, 100 + 25 = 125 and then 125 + 7 = 132. It is only the second solved
        // turn, so the streak achievement is still absent.
        playStoredProblem(activity, "132,100,25,7,5,5,3");
        step(activity, 100, "+", 25);
        step(activity, 125, "+", 7);
        idleFor(1);
        assertTrue(pushed(activity).contains("unlockAchievement achievement_two_steps"));
        assertFalse(pushed(activity).contains("unlockAchievement achievement_3_solutions_in_a_row"));
        // playTurn plays the solver's first solution for a fresh problem, which makes a third
        // solve in a row.
        playTurn(activity, R.id.btn_single_player_next_turn);
        assertTrue(pushed(activity).contains("unlockAchievement achievement_3_solutions_in_a_row"));
        assertTrue(pushed(activity).contains("incrementAchievement achievement_100_solutions 1 (3)"));

        click(activity, R.id.btn_show_achievements);
        // Once signed in, these buttons start the game-services screens instead of showing the
        // sign-in prompt.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, R.id.btn_show_leaderboards);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void accomplishmentsWaitInTheOutboxUntilTheNextSignIn() throws Exception {
        MainActivity activity = launch();
        // A time-trial turn solved while signed out; nothing is sent yet.
        playTurn(activity, R.id.btn_time_trial);
        assertTrue(pushed(activity).isEmpty());

        // A new activity over the same app storage, so what the sign-in sends comes from what the
        // first run kept.
        MainActivity relaunched = launch();
        click(relaunched, R.id.btn_sign_in);
        List<String> pushed = pushed(relaunched);
        // Only time-trial counters and the time-trial leaderboard are sent; the single-player
        // board is untouched.
        assertTrue(pushed.contains("incrementAchievement achievement_500_solutions 1 (1)"));
        assertTrue(pushed.contains("submitScore leaderboard_time_trial 10"));
        assertFalse(pushed.contains("submitScore leaderboard_single_player 10"));
    }

    @Test
    public void statisticsGoToTheCloudAndComeBackOnANewDevice() throws Exception {
        MainActivity activity = launch();
        click(activity, R.id.btn_sign_in);
        playTurn(activity, R.id.btn_single_player);
        String xp = text(activity, R.id.txt_main_menu_game_state);
        assertTrue(xp.startsWith("XP: "));

        // Clearing the "gamestate" preferences empties the local statistics. The relaunch shows
        // zero until sign-in loads the cloud copy, which must match the XP shown before.
        activity.getSharedPreferences("gamestate", 0).edit().clear().commit();
        MainActivity newDevice = launch();
        assertEquals("XP: 0, Level: 1", text(newDevice, R.id.txt_main_menu_game_state));
        click(newDevice, R.id.btn_sign_in);
        assertEquals(xp, text(newDevice, R.id.txt_main_menu_game_state));
    }

    @Test
    public void loadStatusesAndConflicts() {
        MainActivity activity = launch();
        click(activity, R.id.btn_sign_in);
        assertEquals("Loading your progress…", ShadowToast.getTextOfLatestToast());

        // onStateLoaded is called directly, and each of these status codes must give its own
        // toast.
        activity.onStateLoaded(3, 0, null);
        assertEquals("Network error: your progress may be out of date.", ShadowToast.getTextOfLatestToast());
        activity.onStateLoaded(4, 0, null);
        assertEquals("Network error: your progress could not be loaded.", ShadowToast.getTextOfLatestToast());
        activity.onStateLoaded(7, 0, null);
        assertEquals("Your progress could not be loaded.", ShadowToast.getTextOfLatestToast());

        // The shown XP comes from the server copy's 2500 points, not the local 1200, and 2500 XP
        // displays as level 3.
        SaveGame local = new SaveGame();
        local.setPoints(1200);
        SaveGame server = new SaveGame();
        server.setPoints(2500);
        activity.onStateConflict(0, "version", local.toBytes(), server.toBytes());
        // Runs the queued main-thread work before the menu text is read.
        idle();
        assertEquals("XP: 2500, Level: 3", text(activity, R.id.txt_main_menu_game_state));
    }
}
