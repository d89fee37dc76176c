/*
 * Checks the main menu. After launch, the menu screen and the sign-in bar show. Statistics survive
 * a relaunch and are listed on the stats screen, which back leaves. Buttons that need a player are
 * refused while signed out. Sign-in and sign-out swap the bars and fill in the player's name. The
 * support mail and rate links work, with fallbacks when no app can take them.
 */
package com.dalradex;

import static com.dalradex.GameDriver.click;
import static com.dalradex.GameDriver.launch;
import static com.dalradex.GameDriver.playTurn;
import static com.dalradex.GameDriver.shown;
import static com.dalradex.GameDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;

import com.dalradex.utils.ConfigurationUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void launchShowsTheMainMenuSignedOut() {
        MainActivity activity = launch();

        // Straight after launch the wait screen is hidden, and with no stored game both game
        // buttons carry plain labels.
        assertTrue(shown(activity, R.id.screen_menu));
        assertFalse(shown(activity, R.id.screen_wait));
        assertEquals("Single player", text(activity, R.id.btn_single_player));
        assertEquals("Time trial", text(activity, R.id.btn_time_trial));
        assertTrue(shown(activity, R.id.main_menu_sign_in_bar));
        assertFalse(shown(activity, R.id.main_menu_sign_out_bar));
        assertEquals("XP: 0, Level: 1", text(activity, R.id.txt_main_menu_game_state));
    }

    @Test
    public void statsAreKeptAcrossLaunches() throws Exception {
        MainActivity activity = launch();
        // One exact single-player turn is worth 10 XP, still level 1, and counts one problem, one
        // solve and one exact solution on the stats screen.
        playTurn(activity, R.id.btn_single_player);

        MainActivity relaunched = launch();
        assertEquals("XP: 10, Level: 1", text(relaunched, R.id.txt_main_menu_game_state));
        click(relaunched, R.id.btn_stats);
        assertTrue(shown(relaunched, R.id.screen_stats));
        assertEquals("XP: 10\r\nLevel: 1\r\nProblems: 1\r\nSolved: 1\r\nExact solutions: 1\r\n7-point solutions: 0\r\n"
                + "5-point solutions: 0\r\nMultiplayer games: 0\r\nMultiplayer wins: 0", text(relaunched, R.id.txt_stats).trim());

        // onKeyDown returns true because back is handled on the stats screen; it brings the menu
        // back instead of leaving the activity.
        assertTrue(relaunched.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shown(relaunched, R.id.screen_menu));
    }

    @Test
    public void signInAndOut() {
        MainActivity activity = launch();
        // Pressed while signed out, each of these shows the same sign-in dialog and starts no
        // activity. The dialog shadow is reset before each press so the latest dialog is the one
        // just opened.
        int[] needSignIn = { R.id.btn_invite, R.id.btn_quick_game, R.id.btn_see_invitations, R.id.btn_show_achievements, R.id.btn_show_leaderboards };
        for (int id : needSignIn) {
            ShadowAlertDialog.reset();
            click(activity, id);
            assertEquals("Please sign in first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        click(activity, R.id.btn_sign_in);
        assertTrue(shown(activity, R.id.main_menu_sign_out_bar));
        assertFalse(shown(activity, R.id.main_menu_sign_in_bar));
        // The player's display name appears both on the menu and on the result screen's sign-out
        // bar.
        assertEquals(activity.getGamesClient().getCurrentPlayer().getDisplayName(), text(activity, R.id.txt_main_menu_user_name));
        assertTrue(text(activity, R.id.txt_main_menu_user_name).startsWith("Player "));
        assertEquals(activity.getGamesClient().getCurrentPlayer().getDisplayName(), text(activity, R.id.txt_single_player_result_user_name));
        assertTrue(shown(activity, R.id.single_player_result_sign_out_bar));

        click(activity, R.id.btn_sign_out);
        assertTrue(shown(activity, R.id.main_menu_sign_in_bar));
        assertFalse(shown(activity, R.id.main_menu_sign_out_bar));
        // After sign-out, one of the buttons is tried again to show the sign-in requirement is
        // back.
        ShadowAlertDialog.reset();
        click(activity, R.id.btn_show_achievements);
        assertEquals("Please sign in first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Registers a store activity for a VIEW intent on the given address. With activity checking
     * on, that address then resolves and unregistered ones do not.
     */
    private static void resolvable(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Page";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void supportAndRate() {
        MainActivity activity = launch();
        click(activity, R.id.btn_support);
        // Support opens a chooser that wraps a SEND intent of type message/rfc822, addressed to
        // SUPPORT_MAIL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(ConfigurationUtils.SUPPORT_MAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(activity, R.id.btn_rate);
        // Without activity checking, the rate button starts its first choice, the market address.
        assertEquals(ConfigurationUtils.MARKET_URL, shadowOf(activity).getNextStartedActivity().getDataString());

        // With no app to take them: the message, and the store's web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, R.id.btn_support);
        assertEquals("There is no e-mail app on this device.", ShadowToast.getTextOfLatestToast());
        resolvable(ConfigurationUtils.GOOGLE_PLAY_URL);
        click(activity, R.id.btn_rate);
        assertEquals(ConfigurationUtils.GOOGLE_PLAY_URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
