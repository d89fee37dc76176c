package com.dalradex;

import static com.dalradex.GameDriver.click;
import static com.dalradex.GameDriver.launch;
import static com.dalradex.GameDriver.shown;
import static com.dalradex.GameDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void launchShowsTheMainMenuSignedOut() {
        MainActivity activity = launch();

        assertTrue(shown(activity, R.id.screen_menu));
        assertFalse(shown(activity, R.id.screen_wait));
        assertEquals("Single player", text(activity, R.id.btn_single_player));
        assertEquals("Time trial", text(activity, R.id.btn_time_trial));
        assertTrue(shown(activity, R.id.main_menu_sign_in_bar));
        assertFalse(shown(activity, R.id.main_menu_sign_out_bar));
        assertEquals("XP: 0, Level: 1", text(activity, R.id.txt_main_menu_game_state));
    }
}
