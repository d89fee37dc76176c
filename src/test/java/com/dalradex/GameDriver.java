package com.dalradex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalradex.utils.GameState;
import com.dalradex.utils.SaveGameState;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.FutureTask;

/** Drives MainActivity under Robolectric as a player would. */
final class GameDriver {
    static final String SINGLE_PLAYER_SAVE = "savegamestate";
    static final String TIME_TRIAL_SAVE = "savetimetrialgamestate";

    private GameDriver() {
    }

    /** Creates MainActivity as Android does and lets the sign-in result arrive. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for the solver's tasks, the second one its first result may start included. */
    static void waitForSolver() throws Exception {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marker = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get();
            idle();
        }
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Stores a game being played on the given problem ("target,n1,...,n6"), as the app does. */
    static void storeGame(Context context, String key, String problem, int seconds, int lives, int points) {
        SaveGameState state = new SaveGameState();
        state.setGameState(GameState.PLAYING.getValue());
        state.setSecondsLeft(seconds);
        state.setUserLives(lives);
        state.setPoints(points);
        state.setProblem(problem);
        state.save(context.getSharedPreferences(key, Context.MODE_PRIVATE), key);
    }

    /** Continues the stored single-player or time-trial game and waits until it can be played. */
    static void continueGame(MainActivity activity, int buttonId) throws Exception {
        click(activity, buttonId);
        waitForSolver();
    }

    static void clickNumber(MainActivity activity, int value) {
        for (int id : MainActivity.NUMBER_BUTTONS) {
            Object tag = activity.findViewById(id).getTag();
            if (tag != null && (Integer) tag == value) {
                click(activity, id);
                return;
            }
        }
        throw new AssertionError("no button holds " + value);
    }

    static void clickOperation(MainActivity activity, String op) {
        int[] ids = { R.id.btn_game_play_operation_plus, R.id.btn_game_play_operation_minus, R.id.btn_game_play_operation_times, R.id.btn_game_play_operation_divide };
        for (int id : ids) {
            if (((Button) activity.findViewById(id)).getText().toString().equals(op)) {
                click(activity, id);
                return;
            }
        }
        throw new AssertionError("no button for " + op);
    }

    /** One step: number, operation, number. */
    static void step(MainActivity activity, int left, String op, int right) {
        clickNumber(activity, left);
        clickOperation(activity, op);
        clickNumber(activity, right);
    }

    /** Plays the first of the solver's solutions shown for the problem, step by step. */
    static void playSolverSolution(MainActivity activity) {
        String solutions = text(activity, R.id.txt_single_player_game_result_possible_solutions);
        for (String line : solutions.split("\r\n")) {
            if (line.isEmpty()) {
                break;
            }
            String[] parts = line.split(" ");
            step(activity, Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2]));
        }
    }

    /** Starts a turn with the given button and plays the solver's solution to its end. */
    static void playTurn(MainActivity activity, int buttonId) throws Exception {
        click(activity, buttonId);
        waitForSolver();
        playSolverSolution(activity);
        idleFor(1);
    }

    static void answerLatestDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Quit (or Save and quit) on the result screen, confirmed. */
    static void quit(MainActivity activity) {
        click(activity, R.id.btn_single_player_quit);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
