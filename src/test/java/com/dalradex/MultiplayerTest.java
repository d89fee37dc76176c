/*
 * Runs several MainActivity instances in one test, each signed in, and plays real-time games among
 * them. Covered are invitations through the popup and the inbox, quick games, a shared target, and
 * scoreboards. Also covered are the 100-point win with restart, and what happens when a player,
 * the host included, leaves. Game-services screens are answered by handing a result back to the
 * activity that started them, and waitForSolver then lets the shared problem come up.
 */
package com.dalradex;

import static com.dalradex.GameDriver.click;
import static com.dalradex.GameDriver.idle;
import static com.dalradex.GameDriver.idleFor;
import static com.dalradex.GameDriver.launch;
import static com.dalradex.GameDriver.playSolverSolution;
import static com.dalradex.GameDriver.quit;
import static com.dalradex.GameDriver.shown;
import static com.dalradex.GameDriver.text;
import static com.dalradex.GameDriver.waitForSolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Invitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

    /**
     * Launches a fresh activity and signs it in; tests call it once per player.
     */
    private static MainActivity signedIn() {
        MainActivity activity = launch();
        click(activity, R.id.btn_sign_in);
        return activity;
    }

    private static String name(MainActivity activity) {
        return activity.getGamesClient().getCurrentPlayer().getDisplayName();
    }

    /** Plays the screen the activity started last (a game-services screen): answers it. */
    private static void answer(MainActivity activity, String action, int resultCode, Intent data) {
        // Takes the next activity started for a result and checks its action. It feeds the given
        // code and data back through receiveResult as the screen would on closing, and idle then
        // runs the app's handling.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    /**
     * Every player's waiting room must return RESULT_OK before the solver wait, since play only
     * comes up after all are answered.
     */
    private static void answerWaitingRooms(MainActivity... players) throws Exception {
        for (MainActivity player : players) {
            answer(player, "com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", Activity.RESULT_OK, null);
        }
        waitForSolver();
    }

    /** The host invites the others, who accept from the invitation popup. */
    private static void invite(MainActivity host, MainActivity... others) throws Exception {
        // The chosen players go back under the "players" extra as a list of the others' player
        // ids.
        ArrayList<String> ids = new ArrayList<String>();
        for (MainActivity other : others) {
            ids.add(other.getGamesClient().getCurrentPlayerId());
        }
        click(host, R.id.btn_invite);
        answer(host, "com.google.android.gms.games.SHOW_SELECT_PLAYERS", Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", ids));
        for (MainActivity other : others) {
            assertTrue(shown(other, R.id.invitation_popup));
            assertEquals(name(host) + " is inviting you to a game.", text(other, R.id.incoming_invitation_text));
            click(other, R.id.btn_accept_popup_invitation);
        }
        // Lists the host first, then the others. copyOf pads the array with nulls that arraycopy
        // fills: host plus two others gives length 3, with slots 1 and 2 taken from others.
        MainActivity[] all = Arrays.copyOf(new MainActivity[] { host }, others.length + 1);
        System.arraycopy(others, 0, all, 1, others.length);
        answerWaitingRooms(all);
    }

    /** A figure of the player's Stats screen. */
    private static int stat(MainActivity player, String label) {
        // Opens the stats screen and pulls the figure after "label: ". The (?s) flag lets .* run
        // across the line breaks between figures, so "Multiplayer wins: 2" among the other lines
        // yields 2.
        click(player, R.id.btn_stats);
        return Integer.parseInt(text(player, R.id.txt_stats).replaceAll("(?s).*" + label + ": (\\d+).*", "$1"));
    }

    private static void finishTurn(MainActivity... players) {
        // Each player plays the solver's first solution; one second of looper time then passes
        // before results are read.
        for (MainActivity player : players) {
            playSolverSolution(player);
        }
        idleFor(1);
    }

    @Test
    public void invitedPlayersPlayATurnUntilOneLeaves() throws Exception {
        MainActivity host = signedIn();
        MainActivity guest = signedIn();
        // Counts are read first so only the increase is checked later; back then returns the guest
        // to the menu before the invitation.
        int games = stat(guest, "Multiplayer games");
        int wins = stat(guest, "Multiplayer wins");
        guest.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        invite(host, guest);

        assertTrue(shown(host, R.id.screen_game_play));
        assertTrue(shown(guest, R.id.screen_game_play));
        assertEquals(text(host, R.id.txt_target), text(guest, R.id.txt_target));

        // After the host solves, the host waits for the guest. The result screen comes up only
        // when both have solved, with each at 10 (+10).
        playSolverSolution(host);
        idleFor(1);
        assertTrue(shown(host, R.id.txt_waiting_players_to_finish));
        playSolverSolution(guest);
        idleFor(1);
        for (MainActivity player : new MainActivity[] { host, guest }) {
            assertTrue(shown(player, R.id.screen_game_result));
            assertFalse(shown(player, R.id.txt_waiting_players_to_finish));
            String scores = text(player, R.id.txt_multiplayer_scoreboard);
            assertTrue(scores, scores.contains(name(host) + ": 10 (+10)") && scores.contains(name(guest) + ": 10 (+10)"));
            String solutions = text(player, R.id.txt_single_player_game_result_user_solution);
            assertTrue(solutions.startsWith(name(host)) || solutions.startsWith(name(guest)));
            assertTrue(shown(player, R.id.btn_single_player_next_turn));
            // The next-turn label carries a two-digit countdown in brackets.
            assertTrue(text(player, R.id.btn_single_player_next_turn).matches("Next turn \\(\\d\\d\\)"));
        }

        // When the host quits, the guest is alone in the room and wins. Three seconds later the
        // guest's scoreboard lists the host as having left, with the 10 points held then.
        quit(host);
        assertTrue(shown(host, R.id.screen_menu));
        assertEquals("The room is empty.\r\n\r\nYou win!", text(guest, R.id.txt_waiting_message));
        idleFor(3);
        assertTrue(shown(guest, R.id.screen_game_result));
        assertTrue(text(guest, R.id.txt_multiplayer_scoreboard).contains(name(host) + ": 10 (left the game)"));

        quit(guest);
        // That win counts as one game and one win on the guest's stats.
        assertEquals(games + 1, stat(guest, "Multiplayer games"));
        assertEquals(wins + 1, stat(guest, "Multiplayer wins"));
    }

    @Test
    public void quickGameAndTheInvitationInbox() throws Exception {
        MainActivity first = signedIn();
        MainActivity second = signedIn();
        int games = stat(second, "Multiplayer games");
        // Both ask for a quick game and answer their waiting rooms, which puts them in one room on
        // the same target. The second's game count has already risen by one.
        click(first, R.id.btn_quick_game);
        click(second, R.id.btn_quick_game);
        answerWaitingRooms(first, second);
        assertTrue(shown(first, R.id.screen_game_play));
        assertTrue(shown(second, R.id.screen_game_play));
        assertEquals(text(first, R.id.txt_target), text(second, R.id.txt_target));
        assertEquals(games + 1, stat(second, "Multiplayer games"));

        // An invitation taken from the inbox instead of the popup. The guest returns the
        // invitation whose id the app keeps in mIncomingInvitationId, under EXTRA_INVITATION.
        MainActivity host = signedIn();
        MainActivity guest = signedIn();
        click(host, R.id.btn_invite);
        ArrayList<String> ids = new ArrayList<String>(Arrays.asList(guest.getGamesClient().getCurrentPlayerId()));
        answer(host, "com.google.android.gms.games.SHOW_SELECT_PLAYERS", Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", ids));
        click(guest, R.id.btn_see_invitations);
        Invitation invitation = new Invitation(guest.mIncomingInvitationId, null);
        answer(guest, "com.google.android.gms.games.SHOW_INVITATIONS", Activity.RESULT_OK, new Intent().putExtra(GamesClient.EXTRA_INVITATION, invitation));
        answerWaitingRooms(host, guest);
        assertTrue(shown(guest, R.id.screen_game_play));
        assertEquals(text(host, R.id.txt_target), text(guest, R.id.txt_target));
    }

    @Test
    public void aPlayerAt100PointsOrMoreWins() throws Exception {
        MainActivity host = signedIn();
        MainActivity guest = signedIn();
        invite(host, guest);
        // Points are set directly so that one exact turn, worth 10, takes the guest from 95 to
        // 105, at or over 100, while the host reaches 90.
        guest.mPoints = 95;
        host.mPoints = 80;
        finishTurn(host, guest);

        String over = "Game over\r\n\r\nThe winner is\r\n" + name(guest);
        // The host sees the winner on the waiting screen first. Three seconds later both result
        // screens show it, offering restart instead of next turn.
        assertEquals(over, text(host, R.id.txt_waiting_message).trim());
        idleFor(3);
        for (MainActivity player : new MainActivity[] { host, guest }) {
            assertEquals(over, text(player, R.id.txt_single_player_game_result_game_status).trim());
            assertTrue(shown(player, R.id.btn_single_player_restart));
            assertFalse(shown(player, R.id.btn_single_player_next_turn));
        }

        // Restart, once both have asked for it, begins a new game from 0 points.
        click(guest, R.id.btn_single_player_restart);
        // The first to ask for a restart waits; the second request starts the new game for both at
        // 0 points.
        assertEquals("Waiting for the other players…", text(guest, R.id.txt_waiting_message));
        click(host, R.id.btn_single_player_restart);
        waitForSolver();
        for (MainActivity player : new MainActivity[] { host, guest }) {
            assertTrue(shown(player, R.id.screen_game_play));
            assertEquals("Points: 0", text(player, R.id.txt_user_point));
        }
    }

    @Test
    public void theNextTurnWaitsForEveryVoteAndTheLowestIdLeftHosts() throws Exception {
        MainActivity first = signedIn();
        MainActivity second = signedIn();
        MainActivity third = signedIn();
        // Three players; invite returns once every waiting room is answered, so all three share
        // one target.
        invite(first, second, third);
        assertEquals(text(first, R.id.txt_target), text(third, R.id.txt_target));
        finishTurn(first, second, third);

        // The host leaves: the next lowest participant id hosts.
        quit(first);
        // The second votes for the next turn and waits, while the third has not voted and stays on
        // the results.
        click(second, R.id.btn_single_player_next_turn);
        assertEquals("Waiting for the other players…", text(second, R.id.txt_waiting_message));
        assertTrue(shown(third, R.id.screen_game_result));

        // After sixty seconds of looper time, with the third still not voting, both remaining
        // players are on one new problem and the first is back on the menu.
        idleFor(60);
        waitForSolver();
        assertTrue(shown(second, R.id.screen_game_play));
        assertTrue(shown(third, R.id.screen_game_play));
        assertEquals(text(second, R.id.txt_target), text(third, R.id.txt_target));
        assertTrue(shown(first, R.id.screen_menu));
    }
}
