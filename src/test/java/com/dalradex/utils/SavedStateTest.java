/*
 * Round-trips saved data through Robolectric's SharedPreferences and, where offered, through
 * toBytes. It covers a SaveGameState holding a turn's fields, a SaveGame holding statistics and an
 * AccomplishmentsOutbox holding counters. It also checks that an unknown version is refused with a
 * RuntimeException, that clear leaves an empty string under the key, and that unionWith keeps the
 * record with more points in either order.
 */
package com.dalradex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    private static SharedPreferences preferences() {
        // All tests share the preferences file named "test", each under its own key; mode 0 is
        // Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
    }

    @Test
    public void gameStateRoundTrip() {
        SaveGameState state = new SaveGameState();
        // The check below reads the stored number as an index into GameState.values(), so it
        // passes only while getValue() of FINISHED_TURN equals its ordinal.
        state.setGameState(GameState.FINISHED_TURN.getValue());
        state.setSecondsLeft(42);
        state.setUserLives(2);
        state.setPoints(17);
        state.setProblem("512,25,50,3,4,7,9");
        state.setGamePlayCurrentUserBestSolutionTarget(509);
        state.setGamePlayCurrentUserBestSolution("25 + 50 = 75\r\n");
        state.save(preferences(), "state");

        // The same assertions run on two copies: one loaded from preferences by key and one
        // rebuilt from the byte form.
        for (SaveGameState loaded : new SaveGameState[] { new SaveGameState(preferences(), "state"), new SaveGameState(state.toBytes()) }) {
            assertEquals(GameState.FINISHED_TURN, GameState.values()[loaded.getGameState()]);
            assertEquals(42, loaded.getSecondsLeft());
            assertEquals(2, loaded.getUserLives());
            assertEquals(17, loaded.getPoints());
            assertEquals("512,25,50,3,4,7,9", loaded.getProblem());
            assertEquals(509, loaded.getGamePlayCurrentUserBestSolutionTarget());
            assertEquals("25 + 50 = 75\r\n", loaded.getGamePlayCurrentUserBestSolution());
        }

        state.clear(preferences(), "state");
        // After clear the key holds an empty string; a key that was removed would give the null
        // default here instead.
        assertEquals("", preferences().getString("state", null));
    }

    @Test(expected = RuntimeException.class)
    public void anUnknownFormatIsRefused() {
        // A text whose version is "2.0" must make the constructor throw rather than load its
        // points.
        new SaveGameState("{\"version\":\"2.0\",\"points\":5}");
    }

    @Test
    public void statisticsRoundTripAndTheRecordWithMorePointsWins() {
        SaveGame local = new SaveGame();
        local.setPoints(50);
        local.setProblemCount(10);
        local.setProblemExactSolvedCount(3);
        local.setProblem7ptsSolvedCount(2);
        local.setProblem5ptsSolvedCount(1);
        local.setMultiplayerMatchCount(4);
        local.setMultiplayerMatchWonCount(1);
        local.save(preferences(), "stats");

        SaveGame loaded = new SaveGame(preferences(), "stats");
        // Equality is judged on toString output, so a field that toString leaves out goes
        // unchecked.
        assertEquals(local.toString(), loaded.toString());
        assertEquals(local.toString(), new SaveGame(local.toBytes()).toString());

        SaveGame cloud = new SaveGame();
        cloud.setPoints(40);
        cloud.setProblemCount(20);
        // cloud has more problems (20 against 10) but fewer points (40 against 50). The result
        // matches local in both orders, so the record with more points is kept whole rather than
        // merged field by field.
        assertEquals(local.toString(), local.unionWith(cloud).toString());
        assertEquals(local.toString(), cloud.unionWith(local).toString());
    }

    @Test
    public void theOutboxKeepsItsCountersAndScores() {
        AccomplishmentsOutbox outbox = new AccomplishmentsOutbox();
        // A new outbox counts as empty; setting counters below makes the loaded copy non-empty.
        assertTrue(outbox.isEmpty());
        outbox.mSolutionsCount = 3;
        outbox.mMultiplayerMatchWonCount = 1;
        outbox.mSinglePlayerPoints = 30;
        outbox.save(preferences(), "outbox");

        AccomplishmentsOutbox loaded = new AccomplishmentsOutbox(preferences(), "outbox");
        assertFalse(loaded.isEmpty());
        assertEquals(3, loaded.mSolutionsCount);
        assertEquals(1, loaded.mMultiplayerMatchWonCount);
        assertEquals(30, loaded.mSinglePlayerPoints);
        // mTimeTrialPoints was never set, and it reads back as -1.
        assertEquals(-1, loaded.mTimeTrialPoints);
    }
}
