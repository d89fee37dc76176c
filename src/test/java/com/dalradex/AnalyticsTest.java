/*
 * Checks, through Robolectric's captured log, four things in the app's reporting. Both ad
 * containers get a banner, and the main menu sends a screen-view hit. An uncaught exception is
 * reported and then still reaches the handler installed before launch. An event goes out as a hit
 * of its own. Hits are read back as messages logged under the "Tracker" tag.
 */
package com.dalradex;

import static com.dalradex.GameDriver.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.widget.LinearLayout;

import com.dalradex.utils.AnalyticsUtils;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Joins every message logged under "Tracker" so far, one per line, so a check can find a hit
     * parameter anywhere in the run.
     */
    private static String hits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(item.msg).append('\n');
        }
        return hits.toString();
    }

    @Test
    public void bannersScreenViewsAndUncaughtExceptions() {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // Installed before launch so that the handler the app puts in place has this one to pass
        // exceptions on to; handedOn records what gets through.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));

        MainActivity activity = launch();
        // Each banner container must hold exactly one child, and that child must be an AdView.
        for (int id : new int[] { R.id.main_menu_adview_layout, R.id.single_player_result_adview_layout }) {
            LinearLayout container = activity.findViewById(id);
            assertEquals(1, container.getChildCount());
            assertTrue(container.getChildAt(0) instanceof AdView);
        }
        assertTrue(hits().contains("&cd=MainMenu"));

        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The exception hit carries the whole stack trace text, as Log.getStackTraceString renders
        // it.
        assertTrue(hits().contains("&exd=" + Log.getStackTraceString(crash)));
        assertEquals(1, handedOn.size());
        assertEquals(crash, handedOn.get(0));

        // An event goes as an event hit and leaves none of its fields to later hits.
        AnalyticsUtils.TrackEvent(activity, "game", "finish", "exact", 10);
        AnalyticsUtils.TrackView(activity, "MainMenu");
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("Tracker");
        // The event is the second-to-last Tracker entry, because TrackView logged one more hit
        // after it.
        String event = logged.get(logged.size() - 2).msg;
        assertTrue(event, event.contains("&t=event") && event.contains("&ec=game") && event.contains("&ea=finish") && event.contains("&el=exact") && event.contains("&ev=10"));
        assertFalse(logged.get(logged.size() - 1).msg.contains("&ec="));
    }
}
