package com.dalradex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.utils.AccomplishmentsOutbox;
import com.dalradex.utils.AnalyticsExceptionParser;
import com.dalradex.utils.AnalyticsUtils;
import com.dalradex.utils.ConfigurationUtils;
import com.dalradex.utils.GamePlayUserSolutionState;
import com.dalradex.utils.GameState;
import com.dalradex.utils.GameType;
import com.dalradex.utils.MiscUtils;
import com.dalradex.utils.PlayerTurnData;
import com.dalradex.utils.Problem;
import com.dalradex.utils.ProblemSolver;
import com.dalradex.utils.SaveGame;
import com.dalradex.utils.SaveGameState;
import com.dalradex.utils.Value;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MainActivity extends BaseGameActivity implements View.OnClickListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener, RoomUpdateListener, OnInvitationReceivedListener, OnStateLoadedListener, RealTimeReliableMessageSentListener {

    /**
     * Carriage return plus line feed ends every line of the multi-line texts built here;
     * getLineCount splits on it, or on a lone \r or \n, to count the steps of a solution.
     */
    static final String NEW_LINE = "\r\n";
    static final String TAG = "DalraDex";
    /**
     * Each preference key is also the name of its own SharedPreferences file: the same string goes
     * to getSharedPreferences and to the load, save and clear calls, so the four kinds of data
     * never share a file.
     */
    private static final String STATE_PREFERENCE_KEY = "gamestate";
    private static final String SAVE_GAME_STATE_PREFERENCE_KEY = "savegamestate";
    private static final String SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY = "savetimetrialgamestate";
    private static final String ACHIEVEMENTS_PREFERENCE_KEY = "gameachievements";
    /**
     * Slot number of the cloud app-state record that holds the serialized SaveGame; loadFromCloud,
     * saveToCloud and conflict resolution all read or write this one slot.
     */
    private static final int STATE_KEY = 0;

    /**
     * Besides the debug log, this flag decides whether the text view that echoes the solution
     * being typed gets written by printCurrentUserSolution and clearCurrentUserSolution.
     */
    static final boolean ENABLE_DEBUG = true;
    /**
     * A multiplayer game ends after a turn in which some joined player's total reaches at least
     * this many points; getWinners applies the test.
     */
    static final int MULTIPLAYER_MAX_POINTS = 100;
    /**
     * Seconds per turn in single player and multiplayer; in time trial this is only the opening
     * balance, which then carries from turn to turn.
     */
    static final int GAME_DURATION = 60;
    /**
     * Result-screen countdowns: when they run out without a click, the device casts its own vote
     * for the next game (90 seconds) or the next turn (60 seconds).
     */
    static final int NEXT_GAME_DURATION = 90;
    static final int NEXT_TURN_DURATION = 60;
    /**
     * Lives at the start of a single-player game; every turn scoring zero costs one, and time
     * trial overrides this with a single life.
     */
    static final int GAME_LIFES_COUNT = 3;
    /**
     * Time-trial bonus seconds per turn by the best result's distance from the target, with the
     * running balance clipped to 200; for example 180 seconds left plus an exact hit worth 60 ends
     * at 200, not 240.
     */
    private static final int MAX_TIME_TRIAL_SECONDS = 200;
    private static final int EXACT_SOLUTION_SECONDS = 60;
    private static final int NON_EXACT_UP_TO_FIVE_SECONDS = 30;
    private static final int NON_EXACT_SIX_TO_TEN_SECONDS = 20;

    /**
     * Points per turn: exact hit 10, within 5 of the target 7, within 10 gets 5, farther 0. The
     * stat-counting switch statements use these values as case labels, so they must stay distinct.
     */
    private static final int EXACT_SOLUTION_POINTS = 10;
    private static final int NON_EXACT_UP_TO_FIVE_POINTS = 7;
    private static final int NON_EXACT_SIX_TO_TEN_POINTS = 5;

    /**
     * Distance limits shared by both scoring methods and by isUserBestSolution, so a result more
     * than 10 away never becomes the best solution and never scores.
     */
    private static final int NON_EXACT_UP_TO_FIVE_MARGIN = 5;
    private static final int MAXIMUM_SOLUTION_MARGIN = 10;

    /**
     * Request codes that onActivityResult dispatches on; the achievements and leaderboards screens
     * use RC_UNUSED, which matches no case there, so their results are ignored.
     */
    static final int RC_SELECT_PLAYERS = 10000;
    static final int RC_INVITATION_INBOX = 10001;
    static final int RC_WAITING_ROOM = 10002;
    static final int RC_RESOLVE = 5000;
    static final int RC_UNUSED = 5001;

    /**
     * Pools for generateNumbers: four distinct large numbers, and each small number from 1 to 10
     * twice, so a problem never holds more than two copies of any small number.
     */
    static int[] bigNumbers = { 25, 50, 75, 100 };
    static int[] smallNumbers = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10 };

    /**
     * A uniform pick from this array decides how many large numbers a problem gets: 0 with odds 2
     * in 10, 1 with 4 in 10, 2 with 2 in 10, and 3 or 4 with 1 in 10 each.
     */
    static int[] bigNumberCountRnd = { 0, 0, 1, 1, 1, 1, 2, 2, 3, 4 };

    // game state
    SaveGame mSaveGame = new SaveGame();
    /**
     * Saved unfinished single-player and time-trial games; non-null means a save exists, which is
     * also what switchToScreen tests to label the menu buttons as Continue.
     */
    SaveGameState mSaveGameState = null;
    SaveGameState mSaveGameTimeTrialState = null;
    /**
     * Set once a cloud load returns data or finds no record, so later sign-ins within the same
     * activity instance don't load and merge the cloud state again.
     */
    boolean mAlreadyLoadedState = false;
    /**
     * mUserLeaveHint is raised by onUserLeaveHint and stops onSaveInstanceState from saving;
     * mIsSaving (set by a save from the quit dialog) and mIsSigningIn stop onUserLeaveHint from
     * deleting saved games.
     */
    boolean mUserLeaveHint = false;
    boolean mIsSaving = false;
    boolean mIsSigningIn = false;
    /**
     * Current problem. SolveProblemTask compares its own problem against this reference to drop
     * results that belong to a superseded problem, and may move Target to the closest reachable
     * value.
     */
    Problem mProblem = null;
    /**
     * Count of numbers per problem; SetGamePlayNumberButtons reads one number for each entry of
     * NUMBER_BUTTONS, so this has to stay at least six.
     */
    int mNumberCount = 6;
    /**
     * Text of a spent number button. A spent button also has a null tag, and the tag, not the
     * text, is what click handling and getFirstEmptyNumberButton test.
     */
    String mEmptyNumberText = "---";
    /**
     * One toast reused for every message, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    Toast mGamePlayToast = null;

    // new game state
    GameState mGameState = GameState.IDLE;

    // achievements and scores we're pending to push to the cloud
    // (waiting for the user to sign in, for instance)
    AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

    /**
     * Screen currently shown; the sign-in callbacks and the back key consult it to decide whether
     * they may replace it.
     */
    int mCurScreen = R.id.screen_menu;
    /**
     * Counts consecutive clicks on the sixth number button; any other click sets it back to zero.
     */
    private int number6_button_tap_count = 0;

    int mSecondsLeft = -1; // how long until the game ends (seconds)
    int mNextTurnSecondsLeft = -1; // how long until the next turn (seconds)
    int mNextGameSecondsLeft = -1; // how long until the next game (seconds)
    int mPoints = 0; // how many points the user got so far.
    /**
     * Lives left in the current game; reaching zero ends single-player and time-trial games, while
     * multiplayer turns never change it.
     */
    int mUserLives = GAME_LIFES_COUNT;

    // This array lists everything that's clickable, so we can install click
    // event handlers.
    final static int[] CLICKABLES = {
            R.id.btn_accept_popup_invitation, R.id.btn_single_player, R.id.btn_time_trial, R.id.btn_invite, R.id.btn_see_invitations, R.id.btn_quick_game, R.id.btn_show_achievements, R.id.btn_show_leaderboards, R.id.btn_stats, R.id.btn_support, R.id.btn_rate, R.id.btn_sign_in, R.id.btn_single_player_result_sign_in, R.id.btn_sign_out, R.id.btn_single_player_result_sign_out, R.id.btn_single_player_quit, R.id.btn_single_player_next_turn, R.id.btn_single_player_restart, R.id.btn_game_play_number_1, R.id.btn_game_play_number_2, R.id.btn_game_play_number_3,
            R.id.btn_game_play_number_4, R.id.btn_game_play_number_5, R.id.btn_game_play_number_6, R.id.btn_game_play_operation_plus, R.id.btn_game_play_operation_minus, R.id.btn_game_play_operation_times, R.id.btn_game_play_operation_divide, R.id.btn_game_play_clear, R.id.btn_game_play_undo, R.id.btn_game_play_submit
    };

    // This array lists all the individual screens our game has.
    final static int[] SCREENS = {
            R.id.screen_menu, R.id.screen_game_play, R.id.screen_wait, R.id.screen_game_result, R.id.screen_stats
    };

    /**
     * Exactly one of these three sign-in bars is visible at a time: switchMainMenuSignInBar shows
     * the id passed in and hides the other two.
     */
    final static int[] MAIN_MENU_SIGN_IN_SCREENS = {
            R.id.main_menu_sign_in_bar, R.id.main_menu_sign_out_bar, R.id.main_menu_sign_in_loading
    };

    /**
     * The same three sign-in states for the bar on the result screen, toggled by
     * switchSinglePlayerResultSignInBar.
     */
    final static int[] SINGLE_PLAYER_RESULT_SIGN_IN_SCREENS = {
            R.id.single_player_result_sign_in_bar, R.id.single_player_result_sign_out_bar, R.id.single_player_result_sign_in_loading
    };
    /**
     * Order matters: slot i shows problem number i, and a step's result goes into the first slot
     * in this order whose tag is null.
     */
    static final int[] NUMBER_BUTTONS = {
            R.id.btn_game_play_number_1, R.id.btn_game_play_number_2, R.id.btn_game_play_number_3, R.id.btn_game_play_number_4, R.id.btn_game_play_number_5, R.id.btn_game_play_number_6
    };

    /**
     * The three result-screen buttons, toggled as a group by showSinglePlayerResultButton and
     * hideSinglePlayerResultButton.
     */
    static final int[] SINGLE_PLAYER_RESULT_BUTTONS = {
            R.id.btn_single_player_quit, R.id.btn_single_player_next_turn, R.id.btn_single_player_restart
    };

    /**
     * Each countdown has its own Handler and a field holding its current Runnable. removeCallbacks
     * cancels only the exact Runnable object it is given, so a timer's field may be replaced only
     * after the old Runnable has been removed.
     */
    final Handler mCountDownHander = new Handler();
    Runnable mCountDownRunnable = null;

    final Handler mNextTurnHander = new Handler();
    Runnable mNextTurnRunnable = null;

    final Handler mNextGameHander = new Handler();
    Runnable mNextGameRunnable = null;

    /**
     * The stack holds one row per arithmetic step (left and right operand, op, result value) and
     * mGamePlayCurrentUserSolutionIndex is the row being built. Each completed step turns two
     * numbers into one, so six numbers allow at most five steps, well inside ten rows.
     */
    int mGamePlayCurrentUserSolutionStackLength = 10;
    String mGamePlayCurrentUserSolution = "";
    Value[] mGamePlayCurrentUserSolutionStack = new Value[mGamePlayCurrentUserSolutionStackLength];
    int mGamePlayCurrentUserSolutionIndex = 0;
    /**
     * Input state machine: FIRST_NUMBER accepts a number, OPERATION an operator, SECOND_NUMBER a
     * number; completing a step returns to FIRST_NUMBER and moves to the next row.
     */
    GamePlayUserSolutionState mGamePlayUserSolutionState = GamePlayUserSolutionState.FIRST_NUMBER;
    /**
     * Text of every step up to the one whose result was closest so far, and that result. A target
     * of 0 means no best yet: any target above 10 is then more than 10 away from it, so the first
     * result within 10 always replaces it.
     */
    String mGamePlayCurrentUserBestSolution = null;
    int mGamePlayCurrentUserBestSolutionTarget = 0;

    /**
     * Room state from the games client; updateRoom refreshes it from nearly every room callback so
     * participant statuses used by the vote checks stay current.
     */
    Room mRoom = null;
    String mRoomId = null;
    boolean mMultiplayer = false;
    ArrayList<Participant> mParticipants = null;
    /**
     * This device's participant id within the room, the form used in every message, id set and
     * host comparison.
     */
    String mMyId = null;
    /**
     * Invitation id shown in the popup; while non-null, switchToScreen shows the popup whenever
     * the menu is on screen.
     */
    String mIncomingInvitationId = null;
    /**
     * Two-byte buffer reused by broadcastScore(boolean): a command byte, then the score byte.
     */
    byte[] mMsgBuf = new byte[2];
    /**
     * True when dismissWaitingRoom closed the waiting room because a start message arrived, so
     * onActivityResult ignores the waiting-room result that follows.
     */
    boolean mWaitRoomDismissedFromCode = false;
    /**
     * Host id and flag are recomputed from the current room by isHost and getHostID before each
     * decision, rather than kept from earlier calls.
     */
    String mHostID = null;
    boolean mIsHost = false;
    /**
     * Chooses between single player and time trial for finishing turns, saving and restarting;
     * multiplayer is marked by mMultiplayer instead, and this keeps the last single-device mode.
     */
    GameType mGameType = GameType.SINGLE_PLAYER;

    /**
     * Scoreboard keyed by participant id; it is replaced by a sorted copy each time scores,
     * solutions or winners are computed.
     */
    Map<String, PlayerTurnData> mParticipantScore = new HashMap<String, PlayerTurnData>();
    /**
     * Participant-id sets for the end-of-turn barrier, the next-turn and next-game votes, and
     * peers seen disconnecting; the first three are cleared whenever their barrier is passed so
     * the next round starts empty.
     */
    Set<String> mFinishedParticipants = new HashSet<String>();
    Set<String> mNextTurnRequestParticipants = new HashSet<String>();
    Set<String> mNextGameRequestParticipants = new HashSet<String>();
    Set<String> mDisconnectedParticipants = new HashSet<String>();

    /**
     * Wire protocol: a message is its command letter, then for commands with data a comma and
     * comma-separated fields. The receiver takes only the first character as the command and the
     * data from index 2, so every command must stay one distinct character.
     */
    private static String START_COMMAND = "S";
    private static String SEND_SCORE_COMMAND = "P";
    private static String SET_STATE_COMMAND = "M";
    private static String FINISH_COMMAND = "F";
    private static String SET_HOST = "H";
    private static String SET_PROBLEM = "X";
    private static String TURN_FINISHED = "T";
    private static String NEXT_TURN_REQUEST = "N";
    private static String NEXT_GAME_REQUEST = "G";
    private static String START_NEXT_TURN_COMMAND = "Y";
    private static String EVERYBODY_FINISHED_TURN_COMMAND = "E";

    private InterstitialAd interstitialAd;
    private AdView mainMenuAdView;
    private AdView gameResultAdView;

    /*
     * UI SECTION. Methods that implement the game's UI.
     */
    public MainActivity() {
        // Asks the base activity for both the app-state client, used for cloud saves, and the
        // games client, used for sign-in, rooms, achievements and leaderboards.
        super(BaseGameActivity.CLIENT_APPSTATE | BaseGameActivity.CLIENT_GAMES);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        enableDebugLog(ENABLE_DEBUG, TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Uncaught exceptions are reported with their stack trace.
        EasyTracker.getInstance(this);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Only when the default handler is the analytics ExceptionReporter is it given the app's
        // own parser for the text of reported exceptions.
        if (handler instanceof ExceptionReporter) {
            ((ExceptionReporter) handler).setExceptionParser(new AnalyticsExceptionParser());
        }

        // Banners are added to layouts that must already exist, so ad setup comes after
        // setContentView.
        setAdViews();

        // Lifetime stats, pending achievements and both saved games are read from local storage
        // before updateGameStateUI shows the experience and level.
        loadLocal();
        loadLocalAchievements();
        loadLocalState();
        loadTimeTrialLocalState();
        updateGameStateUI();

        // set up a click listener for everything clickable
        for (int id : CLICKABLES) {
            findViewById(id).setOnClickListener(this);
        }

    }

    @Override
    protected void onDestroy() {
        // The two banners created in setAdViews are destroyed here, before the activity itself
        // goes away.
        mainMenuAdView.destroy();
        gameResultAdView.destroy();
        super.onDestroy();
    }

    // Update the state on the screen to reflect sign-in status.
    @Override
    public void onSignInFailed() {
        Log.d(TAG, "Sign-in failed.");

        mIsSigningIn = false;
        // Sign-in failed, so show them the sign-in button.
        switchMainMenuSignInBar(R.id.main_menu_sign_in_bar);
        switchSinglePlayerResultSignInBar(R.id.single_player_result_sign_in_bar);

        // The menu replaces only the menu or waiting screen with no game running, so a sign-in
        // result never interrupts play or a result screen.
        if ((mCurScreen == R.id.screen_menu || mCurScreen == R.id.screen_wait) && mGameState == GameState.IDLE) {
            switchToMainScreen();
        }
    }

    // Update the state on the screen to reflect sign-in status.
    @Override
    public void onSignInSucceeded() {
        Log.d(TAG, "Sign-in succeeded.");

        mIsSigningIn = false;

        // Sign-in succeeded, so show them the sign-out button.
        switchMainMenuSignInBar(R.id.main_menu_sign_out_bar);
        switchSinglePlayerResultSignInBar(R.id.single_player_result_sign_out_bar);

        // register listener so we are notified if we receive an invitation to
        // play
        // while we are in the game
        getGamesClient().registerInvitationListener(this);

        setUserDetails(getGamesClient().getCurrentPlayer());

        // Cloud progress is merged once per activity instance; onStateLoaded sets the flag after a
        // successful load.
        if (!mAlreadyLoadedState) {
            loadFromCloud();
        }

        // Achievements and scores queued while signed out are sent now that the games client is
        // connected.
        if (!mOutbox.isEmpty()) {
            pushAccomplishments();
        }

        // An invitation delivered along with sign-in, read through getInvitationId of the base
        // activity, is accepted at once and the switch to the menu is skipped.
        if (getInvitationId() != null) {
            acceptInviteToRoom(getInvitationId());
            return;
        } else {
            if ((mCurScreen == R.id.screen_menu || mCurScreen == R.id.screen_wait) && mGameState == GameState.IDLE) {
                switchToMainScreen();
            }
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_sign_in:
            case R.id.btn_single_player_result_sign_in:
                // Marks a sign-in under way so onUserLeaveHint keeps saved games until
                // onSignInSucceeded or onSignInFailed clears the flag.
                mIsSigningIn = true;
                beginUserInitiatedSignIn();
                break;
            case R.id.btn_sign_out:
            case R.id.btn_single_player_result_sign_out:
                signOut();
                switchMainMenuSignInBar(R.id.main_menu_sign_in_bar);
                switchSinglePlayerResultSignInBar(R.id.single_player_result_sign_in_bar);
                break;
            case R.id.btn_single_player:
                mGameType = GameType.SINGLE_PLAYER;
                mUserLeaveHint = false;
                mIsSaving = false;
                // Reloads the saved game from storage first. A save is used once: it is restored,
                // then removed from both preferences and the field, so the next start is fresh
                // unless a new save is made.
                loadLocalState();
                if (mSaveGameState != null) {
                    ContinueSinglePlayerGame(mSaveGameState);
                    SharedPreferences sp = getSharedPreferences(SAVE_GAME_STATE_PREFERENCE_KEY, MODE_PRIVATE);
                    mSaveGameState.clear(sp, SAVE_GAME_STATE_PREFERENCE_KEY);
                    mSaveGameState = null;
                } else {
                    StartSinglePlayerGame();
                }

                break;
            case R.id.btn_time_trial:
                mGameType = GameType.TIME_TRIAL;
                mUserLeaveHint = false;
                mIsSaving = false;
                loadTimeTrialLocalState();
                if (mSaveGameTimeTrialState != null) {
                    ContinueSinglePlayerGame(mSaveGameTimeTrialState);
                    SharedPreferences sp = getSharedPreferences(SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY, MODE_PRIVATE);
                    mSaveGameTimeTrialState.clear(sp, SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY);
                    mSaveGameTimeTrialState = null;
                } else {
                    StartTimeTrialGame();
                }

                break;
            case R.id.btn_invite:
                // show list of invitable players
                if (getGamesClient().isConnected()) {
                    mMultiplayer = true;
                    // Lets the user pick between 1 and 3 opponents; the choice comes back through
                    // onActivityResult with RC_SELECT_PLAYERS, where handleSelectPlayersResult
                    // creates the room.
                    Intent intent = getGamesClient().getSelectPlayersIntent(1, 3);
                    switchToWaitingScreen(getString(R.string.please_wait));
                    startActivityForResult(intent, RC_SELECT_PLAYERS);
                } else {
                    showAlert(getString(R.string.need_sign_in));
                }
                break;
            case R.id.btn_quick_game:
                // play a game with a random opponent
                if (getGamesClient().isConnected()) {
                    startQuickGame();
                } else {
                    showAlert(getString(R.string.need_sign_in));
                }
                break;
            case R.id.btn_see_invitations:
                // show list of pending invitations
                if (getGamesClient().isConnected()) {
                    Intent intent = getGamesClient().getInvitationInboxIntent();
                    switchToWaitingScreen(getString(R.string.please_wait));
                    startActivityForResult(intent, RC_INVITATION_INBOX);
                } else {
                    showAlert(getString(R.string.need_sign_in));
                }
                break;
            case R.id.btn_show_achievements:
                // show achievement UI
                if (getGamesClient().isConnected()) {
                    startActivityForResult(getGamesClient().getAchievementsIntent(), RC_UNUSED);
                } else {
                    showAlert(getString(R.string.need_sign_in));
                }
                break;
            case R.id.btn_show_leaderboards:
                // show leaderboards UI
                if (getGamesClient().isConnected()) {
                    startActivityForResult(getGamesClient().getAllLeaderboardsIntent(), RC_UNUSED);
                } else {
                    showAlert(getString(R.string.need_sign_in));
                }
                break;
            case R.id.btn_stats:

                switchToScreen(R.id.screen_stats);
                printStats();
                break;
            case R.id.btn_support:
                // Opens a chooser of email apps with the support address filled in; when no app
                // can handle it, ActivityNotFoundException is caught and a toast says so.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { ConfigurationUtils.SUPPORT_MAIL });
                try {
                    startActivity(Intent.createChooser(i, getString(R.string.send_email)));
                } catch (android.content.ActivityNotFoundException ex) {
                    showGamePlayMessage(getString(R.string.no_email_client));
                }
                break;
            case R.id.btn_rate:
                try {
                    // Tries the store app first; without one, the ActivityNotFoundException falls
                    // back to opening the store's web page.
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigurationUtils.MARKET_URL));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(marketIntent);
                } catch (final ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigurationUtils.GOOGLE_PLAY_URL)));
                }
                break;
            case R.id.btn_accept_popup_invitation:
                // user wants to accept the invitation shown on the invitation
                // popup
                // (the one we got through the OnInvitationReceivedListener).
                acceptInviteToRoom(mIncomingInvitationId);
                // Cleared so switchToScreen stops showing the invitation popup from now on.
                mIncomingInvitationId = null;
                break;
            case R.id.btn_game_play_operation_plus:
            case R.id.btn_game_play_operation_minus:
            case R.id.btn_game_play_operation_times:
            case R.id.btn_game_play_operation_divide:
                // The operator is the button's own label; setCurrentUserSolutionSecondNumber
                // compares it with Value.PLUS and the other Value constants, so the labels must
                // match those constants exactly.
                String op = (String) ((Button) v).getText();
                if (mGamePlayUserSolutionState == GamePlayUserSolutionState.OPERATION) {
                    setCurrentUserSolutionOperation(op);
                }
                break;

            case R.id.btn_game_play_number_1:
            case R.id.btn_game_play_number_2:
            case R.id.btn_game_play_number_3:
            case R.id.btn_game_play_number_4:
            case R.id.btn_game_play_number_5:
            case R.id.btn_game_play_number_6:
                // A null tag marks a spent slot and its click is ignored; otherwise the tag holds
                // the number, which becomes the first or second operand depending on the input
                // state.
                if (((Button) v).getTag() != null) {
                    int numberValue = (Integer) ((Button) v).getTag();
                    if (mGamePlayUserSolutionState == GamePlayUserSolutionState.FIRST_NUMBER) {
                        setCurrentUserSolutionFirstNumber(numberValue, (Button) v);
                    } else if (mGamePlayUserSolutionState == GamePlayUserSolutionState.SECOND_NUMBER) {
                        setCurrentUserSolutionSecondNumber(numberValue, (Button) v);
                    }
                }
                break;
            case R.id.btn_game_play_clear:
                // Clear restarts the turn's input: the stack is emptied and all six buttons get
                // the problem's original numbers back, while the best solution found so far is
                // kept.
                clearCurrentUserSolution();
                SetGamePlayNumberButtons();
                break;
            case R.id.btn_game_play_undo:
                undoCurrentUserSolution();
                break;
            case R.id.btn_game_play_submit:
                // With no best solution the turn would score zero, so the user confirms first; the
                // dialog's handler rechecks PLAYING because the countdown may have ended the turn
                // while the dialog was open.
                if (TextUtils.isEmpty(mGamePlayCurrentUserBestSolution)) {
                    // no solution yet, so ask before submitting
                    new AlertDialog.Builder(this).setTitle(getString(R.string.submit)).setMessage(getString(R.string.confirm_no_solution_submit))
                            .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (mGameState == GameState.PLAYING) {
                                        if (mMultiplayer) {
                                            finishMultiplayerTurn();
                                        } else {
                                            finishTurn();
                                        }
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, null).show();
                } else {
                    if (mMultiplayer) {
                        finishMultiplayerTurn();
                    } else {
                        finishTurn();
                    }
                }
                break;
            case R.id.btn_single_player_quit:
                finishGame();
                break;
            case R.id.btn_single_player_next_turn:
                // Multiplayer next turn is a vote: the automatic countdown stops, this device
                // joins the request set, and only the host starts the turn once every joined
                // participant has asked. Any other device broadcasts its request instead.
                if (mMultiplayer) {
                    if (mNextTurnHander != null) {
                        mNextTurnHander.removeCallbacks(mNextTurnRunnable);
                    }
                    switchToWaitingScreen(getString(R.string.waiting_players));
                    mNextTurnRequestParticipants.add(mMyId);
                    boolean isEverybodyRequesting = isEveryBodyRequesting();
                    mIsHost = isHost();
                    if (mIsHost && isEverybodyRequesting) {
                        // will be start next Turn on mutiplayer.
                        mNextTurnRequestParticipants.clear();
                        startNewMultiplayerTurn(null);

                    } else {
                        broadcastNextTurnRequest();
                    }
                } else {
                    if (mGameType == GameType.SINGLE_PLAYER) {
                        startNewSinglePlayerTurn();
                    } else if (mGameType == GameType.TIME_TRIAL) {
                        startNewTimeTrialTurn();
                    }
                }
                break;
            case R.id.btn_single_player_restart:
                // The same vote for a new game, using the next-game set; when all have asked, the
                // host starts it through StartNewMultiplayerGame.
                if (mMultiplayer) {
                    if (mNextGameHander != null) {
                        mNextGameHander.removeCallbacks(mNextGameRunnable);
                    }
                    switchToWaitingScreen(getString(R.string.waiting_players));
                    mNextGameRequestParticipants.add(mMyId);
                    boolean isEverybodyRequestingNewGame = isEveryBodyRequestingNewGame();
                    mIsHost = isHost();
                    if (mIsHost && isEverybodyRequestingNewGame) {
                        mNextGameRequestParticipants.clear();
                        StartNewMultiplayerGame();
                    } else {
                        broadcastNextGameRequest();
                    }
                } else {
                    if (mGameType == GameType.SINGLE_PLAYER) {
                        StartSinglePlayerGame();
                    } else if (mGameType == GameType.TIME_TRIAL) {
                        StartTimeTrialGame();
                    }
                }
                break;

        }

        // Six consecutive clicks on the sixth number button show a hidden toast; a click on any
        // other button resets the count.
        if (v.getId() == R.id.btn_game_play_number_6) {
            number6_button_tap_count++;
            if (number6_button_tap_count >= 6) {
                showGamePlayMessage("Sam Player 2013");
                number6_button_tap_count = 0;
            }
        } else {
            number6_button_tap_count = 0;
        }
    }

    // Start a quick game (automatched)
    void startQuickGame() {
        // quick-start a game with 1 randomly selected opponent
        mMultiplayer = true;
        // Exactly one auto-matched opponent; the third argument is the exclusive bit mask, and 0
        // means no role exclusion.
        final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
        Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(MIN_OPPONENTS, MAX_OPPONENTS, 0);
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        switchToWaitingScreen(getString(R.string.please_wait));
        keepScreenOn();
        // Scores, votes and the barrier sets are reset before the room is created, so messages
        // from the new room land on empty state.
        resetGameVars();
        getGamesClient().createRoom(rtmConfigBuilder.build());
    }

    // Handle the results of the activities we started for a result.
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        switch (requestCode) {
            case RC_SELECT_PLAYERS:
                handleSelectPlayersResult(responseCode, intent);
                break;
            case RC_INVITATION_INBOX:
                handleInvitationInboxResult(responseCode, intent);
                break;
            case RC_WAITING_ROOM:
                // ignore result if we dismissed the waiting room from code:
                if (mWaitRoomDismissedFromCode)
                    break;
                // RESULT_OK from the waiting room runs StartNewMultiplayerGame on every device,
                // but only the device that computes itself as host goes on to count the match,
                // broadcast the start and generate the problem.
                if (responseCode == Activity.RESULT_OK) {
                    // (start game)
                    Log.d(TAG, "Starting game because user requested via waiting room UI.");
                    StartNewMultiplayerGame();
                } else if (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                    // player indicated that they want to leave the room
                    leaveRoom(true);
                } else if (responseCode == Activity.RESULT_CANCELED) {
                    // Dialog was cancelled (user pressed back key, for
                    // instance). In our game,
                    // this means leaving the room too.
                    leaveRoom(true);
                }
                break;
        }
    }

    // Handle the result of the "Select players UI" we launched when the user
    // clicked the "Invite friends" button. We react by creating a room with
    // those players.
    private void handleSelectPlayersResult(int response, Intent data) {
        if (response != Activity.RESULT_OK) {
            Log.w(TAG, "*** select players UI cancelled, " + response);
            switchToMainScreen();
            return;
        }

        Log.d(TAG, "Select players UI succeeded.");

        // get the invitee list
        ArrayList<String> invitees = data.getStringArrayListExtra("players");
        Log.d(TAG, "Invitee count: " + invitees.size());

        // get the automatch criteria
        Bundle autoMatchCriteria = null;
        // Auto-match bounds come back as 0 when the user picked no auto-match slots; criteria are
        // added to the room only when either bound is positive.
        int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
        int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);
        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
            Log.d(TAG, "Automatch criteria: " + autoMatchCriteria);
        }

        // create the room
        Log.d(TAG, "Creating room...");
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.addPlayersToInvite(invitees);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        if (autoMatchCriteria != null) {
            rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }
        switchToWaitingScreen(getString(R.string.please_wait));
        keepScreenOn();
        resetGameVars();
        getGamesClient().createRoom(rtmConfigBuilder.build());
        Log.d(TAG, "Room created, waiting for it to be ready...");
    }

    // Handle the result of the invitation inbox UI, where the player can pick
    // an invitation
    // to accept. We react by accepting the selected invitation, if any.
    private void handleInvitationInboxResult(int response, Intent data) {
        if (response != Activity.RESULT_OK) {
            Log.w(TAG, "*** invitation inbox UI cancelled, " + response);
            switchToMainScreen();
            return;
        }

        Log.d(TAG, "Invitation inbox UI succeeded.");
        // The chosen invitation comes back as a parcelable extra, and its id is all that is needed
        // to join the room.
        Invitation inv = data.getExtras().getParcelable(GamesClient.EXTRA_INVITATION);

        // accept invitation
        acceptInviteToRoom(inv.getInvitationId());
    }

    /**
     * Joins an existing room by invitation id; the result arrives in onJoinedRoom, which opens the
     * waiting room. The inbox, the popup and invitations delivered with sign-in all come through
     * here.
     */
    void acceptInviteToRoom(String invId) {
        mMultiplayer = true;
        // accept the invitation
        Log.d(TAG, "Accepting invitation: " + invId);
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(invId).setMessageReceivedListener(this).setRoomStatusUpdateListener(this);
        switchToWaitingScreen(getString(R.string.please_wait));
        keepScreenOn();
        resetGameVars();
        getGamesClient().joinRoom(roomConfigBuilder.build());
    }

    @Override
    public void onStop() {
        // Leaving the foreground always leaves any room, cancels every timer and puts up the
        // waiting screen, so onStart and the sign-in callbacks decide which screen comes back.
        Log.d(TAG, "**** got onStop");
        leaveRoom(true);
        stopKeepingScreenOn();
        switchToWaitingScreen(getString(R.string.please_wait));
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        EasyTracker.getInstance(this).activityStart(this);

        // A single-player game in progress keeps its screen; with no game the waiting screen shows
        // until a sign-in callback replaces it with the menu.
        if (mGameState == GameState.IDLE) {
            switchToWaitingScreen(getString(R.string.please_wait));
        }
        mUserLeaveHint = false;
        // Refreshes mSaveGameState, which switchToScreen reads for the Continue label, after
        // clearing the leave flag so later state saves work again.
        loadLocalState();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        // Back or Home in any non-idle state asks to quit through finishGame and consumes the key;
        // when idle, the stats screen returns to the menu and every other screen gets default
        // handling.
        boolean ret = true;
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                if (mGameState != GameState.IDLE) {
                    finishGame();
                } else {
                    if (mCurScreen == R.id.screen_stats) {
                        switchToMainScreen();
                        break;
                    }
                    ret = super.onKeyDown(code, e);
                }
                break;
            default:
                ret = super.onKeyDown(code, e);
                break;
        }
        return ret;
    }

    // Leave the room.
    void leaveRoom(boolean switchToMainMenu) {
        // Marks this device finished and zeroes both countdowns so any tick still queued stops
        // rescheduling itself, then cancels all three timers before leaving.
        Log.d(TAG, "Leaving room.");
        mFinishedParticipants.add(mMyId);
        mSecondsLeft = 0;
        mNextTurnSecondsLeft = 0;
        if (mCountDownHander != null) {
            mCountDownHander.removeCallbacks(mCountDownRunnable);
        }
        if (mNextTurnHander != null) {
            mNextTurnHander.removeCallbacks(mNextTurnRunnable);
        }
        if (mNextGameHander != null) {
            mNextGameHander.removeCallbacks(mNextGameRunnable);
        }
        stopKeepingScreenOn();
        // Only leaves when a room id exists; clearing it afterwards makes repeated calls, as from
        // onStop after a quit, skip the games client.
        if (mRoomId != null && getGamesClient() != null) {
            getGamesClient().leaveRoom(this, mRoomId);
            mRoomId = null;
            mRoom = null;
        }
        // Disconnection passes false to show the abandoned result instead of the menu.
        if (switchToMainMenu) {
            switchToMainScreen();
        } else {
            showAbandonedScreen();
        }
    }

    void showWaitingRoom(Room room) {
        // We require everyone to join the game before we start it
        // (this is signaled by Integer.MAX_VALUE).
        mWaitRoomDismissedFromCode = false;
        Intent i = getGamesClient().getRealTimeWaitingRoomIntent(room, Integer.MAX_VALUE);
        startActivityForResult(i, RC_WAITING_ROOM);
    }

    // Dismiss the waiting room UI (for example, if the game started).
    void dismissWaitingRoom() {
        // The flag is set before the waiting room is closed, so the waiting-room result that may
        // follow is ignored instead of being treated as the user leaving the room.
        mWaitRoomDismissedFromCode = true;
        finishActivity(RC_WAITING_ROOM);
    }

    // Called when we get an invitation to play a game. We react by showing
    // that to the user.
    @Override
    public void onInvitationReceived(Invitation invitation) {
        // We got an invitation to play a game! So, store it in
        // mIncomingInvitationId
        // and show the popup on the screen.
        mIncomingInvitationId = invitation.getInvitationId();
        ((TextView) findViewById(R.id.incoming_invitation_text)).setText(String.format(Locale.US, getString(R.string.is_inviting_you), invitation.getInviter().getDisplayName()));
        switchToScreen(mCurScreen); // This will show the invitation popup
    }

    @Override
    public void onInvitationRemoved(String invitationId) {

    }

    public void onConnectedToRoom(Room room) {
        Log.d(TAG, "onConnectedToRoom.");

        // get room ID, participants and my ID:
        mRoom = room;
        mRoomId = room.getRoomId();
        mParticipants = room.getParticipants();
        // Translates the signed-in player's id into this room's participant id, the id every
        // message and set uses.
        mMyId = room.getParticipantId(getGamesClient().getCurrentPlayerId());

        Log.d(TAG, "Room ID: " + mRoomId);
        Log.d(TAG, "My ID " + mMyId);

        Log.d(TAG, "<< CONNECTED TO ROOM>>");
    }

    public void onLeftRoom(int statusCode, String roomId) {
        // we have left the room
        Log.d(TAG, "onLeftRoom, code " + statusCode);
    }

    public void onDisconnectedFromRoom(Room room) {
        // Losing the connection ends the multiplayer game with the abandoned screen rather than
        // the menu.
        updateRoom(room);
        leaveRoom(false);
    }

    void showGameError() {
        showAlert(getString(R.string.error), getString(R.string.game_problem));
        switchToMainScreen();
    }

    // Called when room has been created
    @Override
    public void onRoomCreated(int statusCode, Room room) {
        Log.d(TAG, "onRoomCreated(" + statusCode + ", " + room + ")");
        if (statusCode != GamesClient.STATUS_OK) {
            Log.e(TAG, "*** Error: onRoomCreated, status " + statusCode);
            showGameError();
            return;
        }

        // show the waiting room UI
        updateRoom(room);
        showWaitingRoom(room);
    }

    // Called when room is fully connected.
    @Override
    public void onRoomConnected(int statusCode, Room room) {
        // The connected room's participant list replaces the earlier one; the game itself starts
        // from the waiting-room result, not from this callback.
        Log.d(TAG, "onRoomConnected(" + statusCode + ", " + room + ")");
        if (statusCode != GamesClient.STATUS_OK) {
            Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
            showGameError();
            return;
        }

        // get room ID, participants and my ID:
        updateRoom(room);
    }

    // Called when we've joined a room.
    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        Log.d(TAG, "onJoinedRoom(" + statusCode + ", " + room + ")");
        if (statusCode != GamesClient.STATUS_OK) {
            Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
            showGameError();
            return;
        }

        // show the waiting room UI
        showWaitingRoom(room);
    }

    public void onPeerDeclined(Room room, List<String> participantIds) {
        updateRoom(room);
    }

    public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
        updateRoom(room);
    }

    public void onP2PDisconnected(String participant) {

        // Disconnected peers stay remembered for the rest of the game: amIAlone ignores them and
        // the scoreboards show them as having left, even if their room status still says joined.
        if (!mDisconnectedParticipants.contains(participant)) {
            mDisconnectedParticipants.add(participant);
        }
    }

    public void onP2PConnected(String participant) {

    }

    public void onPeerJoined(Room room, List<String> participantIds) {
        updateRoom(room);
    }

    public void onPeerLeft(Room room, List<String> peersWhoLeft) {
        updateRoom(room);
    }

    public void onRoomAutoMatching(Room room) {
        updateRoom(room);
    }

    public void onRoomConnecting(Room room) {
        updateRoom(room);
    }

    public void onPeersConnected(Room room, List<String> peers) {
        updateRoom(room);
    }

    public void onPeersDisconnected(Room room, List<String> peers) {
        updateRoom(room);
        for (int i = 0; i < peers.size(); i++) {
            if (!mDisconnectedParticipants.contains(peers.get(i))) {
                mDisconnectedParticipants.add(peers.get(i));
            }
        }
        // If the host is among the peers gone, a turn it was still generating would never be
        // broadcast, so that case also triggers the handover below.
        boolean isOneOfThemIsHost = false;
        for (int i = 0; i < peers.size(); i++) {
            if (peers.get(i).equals(mHostID)) {
                isOneOfThemIsHost = true;
                break;
            }
        }

        // Order of checks: a lone survivor gets the abandoned screen; otherwise a turn barrier the
        // departure completed is released; otherwise a vote that is now unanimous, or a lost host
        // during problem generation, is acted on by whoever isHost now elects.
        if (amIAlone()) {
            showAbandonedScreen();
        } else {
            if (isEveryFinished()) {
                mFinishedParticipants.clear();
                broadcastEveryBodyFinished();
                onEveryBodyFinished();
            } else {
                if (isEveryBodyRequesting() || (isOneOfThemIsHost && mGameState == GameState.GENERATING_PROBLEM)) {
                    // will be start next Turn on mutiplayer.
                    mIsHost = isHost();
                    if (mIsHost) {
                        mNextTurnRequestParticipants.clear();
                        startNewMultiplayerTurn(null);
                    } else {
                        broadcastNextTurnRequest();
                    }
                }

                else if (isEveryBodyRequestingNewGame() || (isOneOfThemIsHost && mGameState == GameState.GENERATING_PROBLEM)) {
                    mIsHost = isHost();
                    if (mIsHost) {
                        mNextGameRequestParticipants.clear();
                        StartNewMultiplayerGame();
                    } else {
                        broadcastNextGameRequest();
                    }
                }
            }
        }
    }

    /**
     * Null rooms are ignored so a callback without a room keeps the last known room state.
     */
    void updateRoom(Room room) {
        if (room != null) {
            mRoomId = room.getRoomId();
            mRoom = room;
            mParticipants = room.getParticipants();
        }

    }

    /*
     * GAME LOGIC SECTION. Methods that implement the game's rules.
     */

    // Reset game variables in preparation for a new game.
    void resetGameVars() {
        // Clears per-game state in all modes and restores a 60-second clock; setMultiplayerScores
        // rebuilds the scoreboard only when a participant list already exists.
        mSecondsLeft = GAME_DURATION;
        mPoints = 0;
        mUserLives = GAME_LIFES_COUNT;
        mFinishedParticipants.clear();
        mNextTurnRequestParticipants.clear();
        mNextGameRequestParticipants.clear();
        mDisconnectedParticipants.clear();
        setMultiplayerScores();
        clearCurrentUserSolution();
        ((TextView) findViewById(R.id.txt_single_player_game_result_game_status)).setText("");
        findViewById(R.id.txt_single_player_game_result_game_status).setVisibility(View.GONE);
    }

    /**
     * Per-turn reset for single player and multiplayer: 60 seconds again, empty input, no best
     * solution, and all three timers cancelled so only the countdown started by the next startGame
     * ticks.
     */
    void resetTurnVars() {
        mSecondsLeft = GAME_DURATION;
        mNextTurnSecondsLeft = GAME_DURATION;
        mFinishedParticipants.clear();
        mNextTurnRequestParticipants.clear();
        clearCurrentUserSolution();
        if (mCountDownHander != null) {
            mCountDownHander.removeCallbacks(mCountDownRunnable);
        }
        if (mNextTurnHander != null) {
            mNextTurnHander.removeCallbacks(mNextTurnRunnable);
        }
        if (mNextGameHander != null) {
            mNextGameHander.removeCallbacks(mNextGameRunnable);
        }
        mGamePlayCurrentUserBestSolution = null;
        mGamePlayCurrentUserBestSolutionTarget = 0;
    }

    /**
     * Like resetTurnVars but leaves the seconds and the vote sets alone: in time trial the
     * remaining seconds carry into the next turn.
     */
    void resetTimeTrialTurnVars() {

        clearCurrentUserSolution();
        if (mCountDownHander != null) {
            mCountDownHander.removeCallbacks(mCountDownRunnable);
        }
        if (mNextTurnHander != null) {
            mNextTurnHander.removeCallbacks(mNextTurnRunnable);
        }
        if (mNextGameHander != null) {
            mNextGameHander.removeCallbacks(mNextGameRunnable);
        }
        mGamePlayCurrentUserBestSolution = null;
        mGamePlayCurrentUserBestSolutionTarget = 0;

    }

    // Start the game when clicked on the Start button
    private void StartSinglePlayerGame() {
        mMultiplayer = false;
        resetGameVars();
        keepScreenOn();
        startNewSinglePlayerTurn();
        AnalyticsUtils.TrackView(this, ConfigurationUtils.ANALYTICS_SINGLE_PLAYER_TITLE);
    }

    private void StartTimeTrialGame() {
        mMultiplayer = false;
        resetGameVars();
        // Time trial has a single life, so its first zero-point turn ends the game.
        mUserLives = 1;
        keepScreenOn();
        startNewTimeTrialTurn();
        AnalyticsUtils.TrackView(this, ConfigurationUtils.ANALYTICS_SINGLE_PLAYER_TITLE);
    }

    private void ContinueSinglePlayerGame(SaveGameState saveGameState) {

        // The saved problem reads "target,n1,...,n6" as written by generateProblemString, e.g.
        // "412,25,3,7,1,9,2" gives target 412 and six numbers with ids 0 to 5. A save with no
        // number after the target is not resumed and nothing changes.
        if (!TextUtils.isEmpty(saveGameState.getProblem())) {
            String[] strProblemElements = saveGameState.getProblem().split(",");

            if (strProblemElements.length > 1) {
                int target = Integer.valueOf(strProblemElements[0]);
                Value[] numbers = new Value[strProblemElements.length - 1];
                int numbersIndex = 0;
                for (int i = 1; i < strProblemElements.length; i++) {
                    numbers[numbersIndex] = new Value(numbersIndex, Integer.valueOf(strProblemElements[i]));
                    numbersIndex++;
                }
                mProblem = new Problem(target, numbers);
            } else {
                return;
            }
        } else {
            return;
        }

        mMultiplayer = false;

        // The saved int is used as an index into GameState.values(), so it must equal the getValue
        // result that saveLocalState stored.
        mGameState = GameState.values()[saveGameState.getGameState()];
        mSecondsLeft = saveGameState.getSecondsLeft();
        mUserLives = saveGameState.getUserLives();
        mPoints = saveGameState.getPoints();

        mGamePlayCurrentUserBestSolutionTarget = saveGameState.getGamePlayCurrentUserBestSolutionTarget();
        mGamePlayCurrentUserBestSolution = saveGameState.getGamePlayCurrentUserBestSolution();

        keepScreenOn();

        // A game saved while PLAYING resumes on the same problem with the saved seconds and best
        // solution. The steps of the solution in progress are not restored: they are cleared.
        if (mGameState == GameState.PLAYING) {
            switchToWaitingScreen(getString(R.string.please_wait));
            clearCurrentUserSolution();
            printUserPoint();
            printCountDown();
            // The solver task, not this method, opens the game screen: it calls startGame when it
            // finds the state still GENERATING_PROBLEM, and the clock resumes from the restored
            // seconds.
            mGameState = GameState.GENERATING_PROBLEM;
            ((TextView) findViewById(R.id.txt_single_player_game_result_possible_solutions)).setText(getString(R.string.finding_solutions));
            new SolveProblemTask().execute(mProblem);
        } else {
            switchToWaitingScreen(getString(R.string.please_wait));
            // A save taken after a finished turn starts a new problem; single player resets the
            // clock to 60 seconds while time trial keeps the saved balance.
            if (mGameType == GameType.SINGLE_PLAYER) {
                resetTurnVars();
            } else if (mGameType == GameType.TIME_TRIAL) {
                resetTimeTrialTurnVars();
            }

            printUserPoint();
            printCountDown();
            mProblem = generateProblem();
            mGameState = GameState.GENERATING_PROBLEM;
            ((TextView) findViewById(R.id.txt_single_player_game_result_possible_solutions)).setText(getString(R.string.finding_solutions));
            new SolveProblemTask().execute(mProblem);
        }

    }

    /**
     * The waiting screen stays until SolveProblemTask has solved the new problem; only then does
     * startGame show the board and start the clock.
     */
    private void startNewSinglePlayerTurn() {
        switchToWaitingScreen(getString(R.string.please_wait));
        resetTurnVars();
        printUserPoint();
        printCountDown();
        mProblem = generateProblem();
        mGameState = GameState.GENERATING_PROBLEM;
        ((TextView) findViewById(R.id.txt_single_player_game_result_possible_solutions)).setText(getString(R.string.finding_solutions));
        new SolveProblemTask().execute(mProblem);

    }

    /**
     * Unlike startNewSinglePlayerTurn, the seconds left are not reset, so time earned or spent on
     * earlier turns carries over.
     */
    private void startNewTimeTrialTurn() {
        switchToWaitingScreen(getString(R.string.please_wait));
        resetTimeTrialTurnVars();
        printUserPoint();
        printCountDown();
        mProblem = generateProblem();
        mGameState = GameState.GENERATING_PROBLEM;
        ((TextView) findViewById(R.id.txt_single_player_game_result_possible_solutions)).setText(getString(R.string.finding_solutions));
        new SolveProblemTask().execute(mProblem);

    }

    // Start the gameplay phase of the game.

    void startGame(boolean multiplayer) {
        // The countdown Runnable reposts itself every second while seconds remain and stops by
        // itself at zero. Callers cancel the previous Runnable through the reset methods first,
        // since this replaces the field that removeCallbacks needs.
        mGameState = GameState.PLAYING;
        updateScoreDisplay();
        switchToScreen(R.id.screen_game_play);

        mCountDownRunnable = new Runnable() {

            @Override
            public void run() {
                if (mSecondsLeft > 0) {
                    gameTick();
                    mCountDownHander.postDelayed(this, 1000);
                }
            }
        };
        mCountDownHander.postDelayed(mCountDownRunnable, 1000);
    }

    void gameTick() {
        // Never goes below zero, so the display ends on 00 and the end-of-turn branch below runs
        // on the last tick.
        if (mSecondsLeft > 0) {
            --mSecondsLeft;
        }
        printCountDown();

        // The turn is finished one second later so that "time is up" stays visible. This delay has
        // its own Handler and cannot be removed through the countdown fields, so it finishes the
        // turn only if nothing else has finished it in that second.
        if (mSecondsLeft <= 0) {
            if (mGameState == GameState.PLAYING) {
                switchToWaitingScreen(getString(R.string.time_is_up));
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (mGameState != GameState.PLAYING) {
                        return;
                    }
                    if (mMultiplayer) {
                        finishMultiplayerTurn();
                    } else {
                        finishTurn();
                    }
                }
            }, 1000);

        }
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage rtm) {
        String sender = rtm.getSenderParticipantId();
        // Bytes are decoded with the platform default charset, the same one getBytes uses when
        // sendMessage encodes them.
        String message = new String(rtm.getMessageData());
        Log.e(TAG, "Message received: " + sender + " : " + message);

        if (TextUtils.isEmpty(message) || message.length() < 1) {
            return;
        }

        // The first character selects the command; see the protocol letters declared with the
        // fields.
        String command = message.substring(0, 1);

        // Start Multiplayer Game
        if (command.equals(START_COMMAND)) {
            Log.e(TAG, "Starting game because we got a start message.");
            // Devices other than the host receive this: they count the match here (the host counts
            // it in StartNewMultiplayerGame) and wait on the waiting screen for the problem
            // message.
            mMultiplayer = true;
            dismissWaitingRoom();
            resetGameVars();
            keepScreenOn();

            // Track number of Multiplayer Game Match
            mSaveGame.setMultiplayerMatchCount(mSaveGame.getMultiplayerMatchCount() + 1);
            saveLocal();
            saveToCloud();
            switchToWaitingScreen(getString(R.string.waiting_players));
            AnalyticsUtils.TrackView(this, ConfigurationUtils.ANALYTICS_MULTIPLAYER_TITLE);
        }

        // Set Host
        else if (command.equals(SET_HOST)) {
            // substring(2) skips the letter and its comma; only the device whose id matches starts
            // the game as host.
            mHostID = message.substring(2);
            mIsHost = mHostID.equals(mMyId);
            if (mIsHost) {
                StartMultiplayerGame();
            }
        }

        // Set Problem
        else if (command.equals(SET_PROBLEM)) {
            // A new problem opens a new turn, so leftover finish and next-turn entries from the
            // previous turn are dropped first.
            mFinishedParticipants.clear();
            mNextTurnRequestParticipants.clear();
            String strProblem = message.substring(2);
            String[] strProblemElements = strProblem.split(",");
            if (strProblemElements.length > 1) {
                int target = Integer.valueOf(strProblemElements[0]);
                Value[] numbers = new Value[strProblemElements.length - 1];
                int numbersIndex = 0;
                for (int i = 1; i < strProblemElements.length; i++) {
                    numbers[numbersIndex] = new Value(numbersIndex, Integer.valueOf(strProblemElements[i]));
                    numbersIndex++;
                }
                mMultiplayer = true;
                mProblem = new Problem(target, numbers);
                // The board is filled and the clock starts at once; startGame moves the state to
                // PLAYING, so the solver run begun by startNewMultiplayerTurn only fills in the
                // list of possible solutions.
                this.SetGamePlayFragment();
                startNewMultiplayerTurn(mProblem);
                startGame(true);
            }
        }

        // Finish Turn
        else if (command.equals(TURN_FINISHED)) {
            String strResult = message.substring(2);
            String[] strResultElements = strResult.split(",");
            // The data is turnPoints,totalPoints,solution with the word null for no solution; any
            // other field count is dropped, so the solution text must contain no comma.
            if (strResultElements.length == 3) {
                int userTurnPoints = Integer.valueOf(strResultElements[0]);
                int userTotalPoints = Integer.valueOf(strResultElements[1]);
                String solution = strResultElements[2].equals("null") ? "" : strResultElements[2];
                mFinishedParticipants.add(rtm.getSenderParticipantId());
                mParticipantScore.put(rtm.getSenderParticipantId(), new PlayerTurnData(userTurnPoints, userTotalPoints, solution));

                updateMultiplayerScores();
                updateMultiplayerSolutions();

                // Whichever device sees the last finish releases the barrier for everyone with the
                // E message and handles it locally as well.
                if (isEveryFinished()) {
                    mFinishedParticipants.clear();
                    broadcastEveryBodyFinished();
                    onEveryBodyFinished();
                }
            }

        }

        // Next Turn request
        else if (command.equals(NEXT_TURN_REQUEST)) {
            mNextTurnRequestParticipants.add(rtm.getSenderParticipantId());
            boolean isEverybodyRequesting = isEveryBodyRequesting();
            mIsHost = isHost();
            // Only the host acts on a vote; other devices still record it, which lets
            // onPeersDisconnected see a unanimous vote if the host leaves.
            if (mIsHost && isEverybodyRequesting) {

                // will be start next Turn on mutiplayer.
                mNextTurnRequestParticipants.clear();
                startNewMultiplayerTurn(null);

            }
        }

        // Next Game request
        else if (command.equals(NEXT_GAME_REQUEST)) {
            mNextGameRequestParticipants.add(rtm.getSenderParticipantId());
            boolean isEverybodyRequestingNewGame = isEveryBodyRequestingNewGame();
            mIsHost = isHost();
            if (mIsHost && isEverybodyRequestingNewGame) {
                mNextGameRequestParticipants.clear();
                StartNewMultiplayerGame();
            }
        }

        // Everybody finished
        else if (command.equals(EVERYBODY_FINISHED_TURN_COMMAND)) {
            onEveryBodyFinished();
        }

    }

    // Broadcast my score to everybody else.
    void broadcastScore(boolean finalScore) {
        // Sends a raw two-byte message outside the comma text format; the byte cast keeps only the
        // low 8 bits of mPoints, so a total of 200 arrives as -56.
        if (!mMultiplayer) {
            return; // playing single-player mode
        }

        // First byte in message indicates whether it's a final score or not
        mMsgBuf[0] = (byte) (finalScore ? 'F' : 'U');

        // Second byte is the score.
        mMsgBuf[1] = (byte) mPoints;

        // Send to every other participant.
        for (Participant p : mParticipants) {
            if (p.getParticipantId().equals(mMyId)) {
                continue;
            }
            if (p.getStatus() != Participant.STATUS_JOINED) {
                continue;
            }
            if (finalScore) {
                // final score notification must be sent via reliable message
                getGamesClient().sendReliableRealTimeMessage(null, mMsgBuf, mRoomId, p.getParticipantId());
            } else {
                // it's an interim score notification, so we can use unreliable
                getGamesClient().sendUnreliableRealTimeMessage(mMsgBuf, mRoomId, p.getParticipantId());
            }
        }
    }

    /*
     * UI SECTION. Methods that implement the game's UI.
     */

    void switchToScreen(int screenId) {
        // make the requested screen visible; hide all others.
        for (int id : SCREENS) {
            findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
        }
        mCurScreen = screenId;

        // should we show the invitation popup?
        boolean showInvPopup;
        if (mIncomingInvitationId == null) {
            // no invitation, so no popup
            showInvPopup = false;
        } else if (mMultiplayer) {
            // if in multiplayer, only show invitation on main screen
            showInvPopup = (mCurScreen == R.id.screen_menu);
        } else {
            // single-player: only show invitation on main screen
            showInvPopup = (mCurScreen == R.id.screen_menu);
        }
        findViewById(R.id.invitation_popup).setVisibility(showInvPopup ? View.VISIBLE : View.GONE);

        // Menu labels follow whether a save exists, so Continue appears right after a save and
        // goes away once the save is used or deleted.
        if (mSaveGameState != null) {
            ((TextView) findViewById(R.id.btn_single_player)).setText(getString(R.string.continue_single_player));
        } else {
            ((TextView) findViewById(R.id.btn_single_player)).setText(getString(R.string.single_player));
        }
        if (mSaveGameTimeTrialState != null) {
            ((TextView) findViewById(R.id.btn_time_trial)).setText(getString(R.string.continue_time_trial));
        } else {
            ((TextView) findViewById(R.id.btn_time_trial)).setText(getString(R.string.time_trial));
        }

    }

    void switchMainMenuSignInBar(int screenId) {
        for (int id : MAIN_MENU_SIGN_IN_SCREENS) {
            findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
        }
    }

    void switchSinglePlayerResultSignInBar(int screenId) {
        for (int id : SINGLE_PLAYER_RESULT_SIGN_IN_SCREENS) {
            findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows only the given result button and hides the other two.
     */
    void showSinglePlayerResultButton(int buttonId) {
        for (int id : SINGLE_PLAYER_RESULT_BUTTONS) {
            findViewById(id).setVisibility(buttonId == id ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides only the given result button and shows the other two.
     */
    void hideSinglePlayerResultButton(int buttonId) {
        for (int id : SINGLE_PLAYER_RESULT_BUTTONS) {
            findViewById(id).setVisibility(buttonId == id ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Entering the menu always sets IDLE, which onKeyDown, onStart and the sign-in callbacks treat
     * as no game running.
     */
    void switchToMainScreen() {
        mGameState = GameState.IDLE;
        switchToScreen(R.id.screen_menu);

        AnalyticsUtils.TrackView(this, ConfigurationUtils.ANALYTICS_MAIN_MENU_TITLE);
    }

    void updateScoreDisplay() {
    }

    // formats a score as a three-digit number
    String formatScore(int i) {
        // Pads to three digits and clamps negatives to zero: 7 gives "007", 42 gives "042", and
        // 1234 stays "1234".
        if (i < 0) {
            i = 0;
        }
        String s = String.valueOf(i);
        return s.length() == 1 ? "00" + s : s.length() == 2 ? "0" + s : s;
    }

    /*
     * MISC SECTION. Miscellaneous methods.
     */
    private void SetGamePlayFragment() {
        ((TextView) findViewById(R.id.txt_target)).setText(String.valueOf(mProblem.Target));
        // Fills the board and clears the result texts for the new problem; the scroll to the top
        // is posted so it runs after the changed texts are laid out.
        SetGamePlayNumberButtons();
        ((TextView) findViewById(R.id.txt_single_player_result_problem)).setText(this.getProblemString(mProblem));
        ((TextView) findViewById(R.id.txt_single_player_game_result_user_solution)).setText("");
        ((TextView) findViewById(R.id.txt_single_player_game_result_game_status)).setText("");
        final ScrollView sv_single_player_result = (ScrollView) findViewById(R.id.sv_single_player_result);
        sv_single_player_result.post(new Runnable() {
            @Override
            public void run() {
                sv_single_player_result.scrollTo(0, 0);
            }
        });
        ((TextView) findViewById(R.id.txt_multiplayer_scoreboard)).setText("");
    }

    /**
     * Each button's tag holds its number and marks the slot as live; the problem must have at
     * least as many numbers as there are buttons.
     */
    private void SetGamePlayNumberButtons() {
        for (int i = 0; i < NUMBER_BUTTONS.length; i++) {
            ((Button) findViewById(NUMBER_BUTTONS[i])).setText(String.valueOf(mProblem.Numbers[i].value));
            ((Button) findViewById(NUMBER_BUTTONS[i])).setTag(mProblem.Numbers[i].value);
        }
    }

    /**
     * Shows the solver's solutions on the result screen, skipping the update when the view is
     * missing.
     */
    private void SetProblemResults(Value[] results) {
        TextView txtGameResult = (TextView) findViewById(R.id.txt_single_player_game_result_possible_solutions);
        if (txtGameResult != null)
            txtGameResult.setText(getBestResults(results).trim());
    }

    // Sets the flag to keep this screen on. It's recommended to do that during
    // the
    // handshake when setting up a game, because if the screen turns off, the
    // game has
    // no way of resuming the handshake process.
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Clears the flag that keeps the screen on.
    private void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds "n1,n2,...,n6 => target" for the result screen, e.g. "25,3,7,1,9,2 => 412".
     */
    private String getProblemString(Problem problem) {
        String result = "";
        for (Value element : problem.Numbers) {
            if (TextUtils.isEmpty(result)) {
                result = String.valueOf(element.value);
            } else {
                result = String.format(Locale.US, "%s,%s", result, String.valueOf(element.value));
            }
        }
        result = String.format(Locale.US, "%s => %s", result, String.valueOf(problem.Target));
        return result;
    }

    private Problem generateProblem() {
        int target = generateTargetNumber();
        Value[] numbers = generateNumbers(mNumberCount);
        Problem problem = new Problem(target, numbers);
        return problem;
    }

    // target is between 100 and 999
    private int generateTargetNumber() {
        // nextInt(900) yields 0 to 899, so generated targets run from 100 to 999.
        Random rnd = new Random();
        return rnd.nextInt(900) + 100;
    }

    private Value[] generateNumbers(int numberCount) {
        Value[] values = new Value[numberCount];
        Random rnd = new Random();
        // Draws without replacement: pick an index among the entries still unused, then copy the
        // last unused entry into the picked slot. With {25,50,75,100}, drawing index 1 takes 50
        // and leaves {25,100,75} as the unused part.
        int bigNumberCount = bigNumberCountRnd[rnd.nextInt(bigNumberCountRnd.length)];
        int randomNumberIndex;
        int[] pickFrom = bigNumbers.clone();
        for (int i = 0; i < bigNumberCount; i++) {
            randomNumberIndex = rnd.nextInt(bigNumbers.length - i);
            values[i] = new Value(i, pickFrom[randomNumberIndex]);
            pickFrom[randomNumberIndex] = pickFrom[bigNumbers.length - 1 - i];
        }

        pickFrom = smallNumbers.clone();
        // Small numbers fill the remaining slots the same way from the twenty-entry pool; Value
        // ids run from 0 to numberCount-1 in slot order.
        for (int i = bigNumberCount; i < numberCount; i++) {
            randomNumberIndex = rnd.nextInt(smallNumbers.length - (i - bigNumberCount));
            values[i] = new Value(i, pickFrom[randomNumberIndex]);
            pickFrom[randomNumberIndex] = pickFrom[smallNumbers.length - 1 - (i - bigNumberCount)];
        }
        return values;
    }

    /**
     * One block of steps for each non-null solver result; every step line already ends in a line
     * break, so the extra one leaves a blank line between blocks.
     */
    private String getBestResults(Value[] bestResults) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bestResults.length; i++) {
            Value result = bestResults[i];
            if (result != null) {
                sb.append(getProblemResult(result));
                sb.append(NEW_LINE);
            }
        }
        return sb.toString();
    }

    /**
     * Post-order walk: a leaf, with no op, yields nothing, and an operation yields its operands'
     * steps and then its own line. For (25+5)*3 that gives "25 + 5 = 30" followed by "30 * 3 =
     * 90".
     */
    private String getProblemResult(Value value) {
        String description = "";
        if (value.op != null) {
            String leftResult = getProblemResult(value.left);
            String rightResult = getProblemResult(value.right);
            StringBuffer sb = new StringBuffer();
            if (!TextUtils.isEmpty(leftResult))
                sb.append(leftResult);
            if (!TextUtils.isEmpty(rightResult))
                sb.append(rightResult);
            sb.append(String.format(Locale.US, "%d %s %d = %d%s", value.left.value, value.op, value.right.value, value.value, NEW_LINE));
            description = sb.toString();
        }

        return description;
    }

    private void printCurrentUserSolution() {
        if (ENABLE_DEBUG) {
            ((TextView) findViewById(R.id.txt_gamePlayBoard)).setText(mGamePlayCurrentUserSolution);
        }
    }

    /**
     * Rebuilds the text from row 0 through the current row, stopping at the first empty row; a row
     * being built reads "25 +" or "25", a finished one "25 + 5 = 30". The text is also kept in
     * mGamePlayCurrentUserSolution, which becomes the best solution when a step qualifies.
     */
    private String generateCurrentUserSolution() {
        mGamePlayCurrentUserSolution = "";
        String solutionText;
        for (int i = 0; i <= mGamePlayCurrentUserSolutionIndex; i++) {
            Value solutionRow = mGamePlayCurrentUserSolutionStack[i];
            if (solutionRow == null)
                break;
            if (solutionRow.left != null && solutionRow.op != null && solutionRow.right != null) {
                solutionText = String.format(Locale.US, "%d %s %d = %d", solutionRow.left.value, solutionRow.op, solutionRow.right.value, solutionRow.value);
            } else if (solutionRow.left != null && solutionRow.op != null) {
                solutionText = String.format(Locale.US, "%d %s", solutionRow.left.value, solutionRow.op);
            } else if (solutionRow.left != null) {
                solutionText = String.format(Locale.US, "%d", solutionRow.left.value);
            } else {
                break;
            }
            mGamePlayCurrentUserSolution += solutionText + NEW_LINE;
        }
        return mGamePlayCurrentUserSolution;
    }

    /**
     * Empties the input only; the number buttons are refilled by the caller, as the clear button
     * does with SetGamePlayNumberButtons and new turns do through SetGamePlayFragment.
     */
    private void clearCurrentUserSolution() {
        mGamePlayCurrentUserSolution = "";
        mGamePlayCurrentUserSolutionIndex = 0;
        mGamePlayUserSolutionState = GamePlayUserSolutionState.FIRST_NUMBER;
        for (int i = 0; i < mGamePlayCurrentUserSolutionStack.length; i++) {
            mGamePlayCurrentUserSolutionStack[i] = null;
        }
        if (ENABLE_DEBUG) {
            ((TextView) findViewById(R.id.txt_gamePlayBoard)).setText("");
        }
    }

    private void undoCurrentUserSolution() {
        // With no step in progress, the last completed step is reverted: the index moves back, its
        // result is taken off the buttons and both operands return to empty slots. After 25 + 5 =
        // 30, undo removes the 30 and restores 25 and 5.
        if (mGamePlayUserSolutionState == GamePlayUserSolutionState.FIRST_NUMBER) {
            mGamePlayCurrentUserSolutionIndex--;
            if (mGamePlayCurrentUserSolutionIndex < 0)
                mGamePlayCurrentUserSolutionIndex = 0;

            // At row 0 with nothing entered there is nothing to revert, and the method returns
            // without touching the state.
            if (mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex] == null)
                return;
            removeNumberButton(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].value);

            int firstEmptyElementForLeftValue = this.getFirstEmptyNumberButton();
            if (firstEmptyElementForLeftValue != -1) {
                ((Button) findViewById(firstEmptyElementForLeftValue)).setText(String.valueOf(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value));
                ((Button) findViewById(firstEmptyElementForLeftValue)).setTag(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value);
            }
            int firstEmptyElementForRightValue = this.getFirstEmptyNumberButton();
            if (firstEmptyElementForRightValue != -1) {
                ((Button) findViewById(firstEmptyElementForRightValue)).setText(String.valueOf(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right.value));
                ((Button) findViewById(firstEmptyElementForRightValue)).setTag(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right.value);
            }

            mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex] = null;
        } else {
            // Mid-step only the left operand has been taken from the buttons, so only it is
            // returned; the half-built row is discarded and the index stays.
            if (mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left != null) {
                int firstEmptyElement = this.getFirstEmptyNumberButton();
                if (firstEmptyElement != -1) {
                    ((Button) findViewById(firstEmptyElement)).setText(String.valueOf(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value));
                    ((Button) findViewById(firstEmptyElement)).setTag(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value);
                }
            }
            mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex] = null;
        }

        mGamePlayUserSolutionState = GamePlayUserSolutionState.FIRST_NUMBER;
        generateCurrentUserSolution();
        printCurrentUserSolution();
    }

    /**
     * Moves the chosen number out of its button (dashes as text, null tag) into a new row's left
     * operand and waits for an operator.
     */
    private boolean setCurrentUserSolutionFirstNumber(int number, Button btnNumber) {
        mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex] = new Value();
        mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left = new Value();
        mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value = number;
        btnNumber.setText(this.mEmptyNumberText);
        btnNumber.setTag(null);
        mGamePlayUserSolutionState = GamePlayUserSolutionState.OPERATION;
        generateCurrentUserSolution();
        printCurrentUserSolution();
        return true;
    }

    /**
     * Only reached in the OPERATION state, when the current row already holds its left operand.
     */
    private boolean setCurrentUserSolutionOperation(String op) {

        mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].op = op;
        mGamePlayUserSolutionState = GamePlayUserSolutionState.SECOND_NUMBER;
        generateCurrentUserSolution();
        printCurrentUserSolution();
        return true;
    }

    private boolean setCurrentUserSolutionSecondNumber(int number, Button btnNumber) {
        boolean result = false;
        mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right = new Value();
        mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right.value = number;
        String op = mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].op;
        // Addition, subtraction and multiplication are taken as is, so a step may produce zero or
        // a negative value, which then sits on a button like any other number.
        if (op.equals(Value.PLUS)) {
            mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].value = mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value
                    + mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right.value;
        } else if (op.equals(Value.MINUS)) {
            mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].value = mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value
                    - mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right.value;
        } else if (op.equals(Value.TIMES)) {
            mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].value = mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value
                    * mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right.value;
        } else if (op.equals(Value.DIVIDE)) {
            // Division must be by a non-zero number and exact; on refusal the method returns early
            // with the state still SECOND_NUMBER and the chosen button unspent, so another number
            // can be picked. 8 / 2 gives 4, 7 / 2 is refused.
            if (mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right.value == 0) {
                showGamePlayMessage(getString(R.string.cannot_divide_to_zero));
                return result;
            } else if (mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value % mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right.value != 0) {
                showGamePlayMessage(getString(R.string.cannot_divide));
                return result;
            } else {
                mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].value = mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].left.value
                        / mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].right.value;
            }
        }
        // Both operands are now spent and the result goes into the first empty slot in button
        // order, so the count of live numbers drops by one per step.
        btnNumber.setText(this.mEmptyNumberText);
        btnNumber.setTag(null);

        int firstEmptyButtonId = this.getFirstEmptyNumberButton();
        if (firstEmptyButtonId != -1) {
            ((Button) findViewById(firstEmptyButtonId)).setText(String.valueOf(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].value));
            ((Button) findViewById(firstEmptyButtonId)).setTag(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].value);
        }

        generateCurrentUserSolution();
        // A step within 10 of the target and at least as close as the previous best replaces it,
        // with the text of all steps so far; an exact hit ends the turn immediately.
        if (isUserBestSolution(mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].value)) {
            mGamePlayCurrentUserBestSolution = mGamePlayCurrentUserSolution;
            mGamePlayCurrentUserBestSolutionTarget = mGamePlayCurrentUserSolutionStack[mGamePlayCurrentUserSolutionIndex].value;
            if (mGamePlayCurrentUserBestSolutionTarget == mProblem.Target) {
                if (mMultiplayer) {
                    finishMultiplayerTurn();
                } else {
                    finishTurn();
                }
            } else {
                showGamePlayMessage(getString(R.string.your_best_solution));
            }
        }
        // The next step starts on a fresh row in FIRST_NUMBER state.
        mGamePlayUserSolutionState = GamePlayUserSolutionState.FIRST_NUMBER;
        printCurrentUserSolution();
        mGamePlayCurrentUserSolutionIndex++;
        return true;
    }

    /**
     * Ties count as better, so the latest of equally close results wins: with target 300, reaching
     * 295 and then 305 leaves 305 as the best.
     */
    private boolean isUserBestSolution(int userResult) {
        if ((Math.abs(mProblem.Target - userResult) <= MAXIMUM_SOLUTION_MARGIN) && (Math.abs(mProblem.Target - userResult) <= Math.abs(mProblem.Target - mGamePlayCurrentUserBestSolutionTarget))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the id of the first spent button in NUMBER_BUTTONS order, or -1 when all six hold
     * numbers.
     */
    private int getFirstEmptyNumberButton() {
        int id = -1;
        for (int buttonId : NUMBER_BUTTONS) {
            if (((Button) findViewById(buttonId)).getTag() == null) {
                id = buttonId;
                break;
            }
        }
        return id;
    }

    /**
     * Spends the first button whose tag equals the value; when two buttons hold the same value
     * either one serves.
     */
    private void removeNumberButton(int value) {
        for (int buttonId : NUMBER_BUTTONS) {
            if (((Button) findViewById(buttonId)).getTag() != null && ((Integer) ((Button) findViewById(buttonId)).getTag()).intValue() == value) {
                ((Button) findViewById(buttonId)).setText(this.mEmptyNumberText);
                ((Button) findViewById(buttonId)).setTag(null);
                break;
            }
        }
    }

    /**
     * The toast is created once, centred, and afterwards only its text changes before each show.
     */
    private void showGamePlayMessage(String message) {
        if (mGamePlayToast == null) {
            mGamePlayToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            mGamePlayToast.setGravity(Gravity.CENTER, 0, 0);
        }
        mGamePlayToast.setText(message);
        mGamePlayToast.show();
    }

    /**
     * Dispatches by mode; multiplayer turns go through finishMultiplayerTurn instead.
     */
    private void finishTurn() {
        if (mGameType == GameType.SINGLE_PLAYER) {
            finishSinglePlayerTurn();
        } else if (mGameType == GameType.TIME_TRIAL) {
            finishTimeTrialTurn();
        }
    }

    private void finishSinglePlayerTurn() {

        // The countdown stops and the state leaves PLAYING first, so the delayed end-of-time
        // callback from gameTick and a pending submit dialog do nothing afterwards.
        mCountDownHander.removeCallbacks(this.mCountDownRunnable);
        mGameState = GameState.FINISHED_TURN;

        // Scores the best result's distance: with target 512, a best of 507 earns 7, 502 earns 5,
        // and 501 earns 0 and costs a life. With no best solution the stored 0 is far from the
        // target and scores 0.
        int turnPoints = this.calculateUserPoints(mProblem.Target, mGamePlayCurrentUserBestSolutionTarget);
        mPoints += turnPoints;
        if (turnPoints == 0) {
            mUserLives--;
        }
        // Lifetime stats are updated and saved locally and to the cloud before achievements are
        // checked, since pushAccomplishments reads the saved point total for level and point
        // achievements.
        mSaveGame.setPoints(mSaveGame.getPoints() + turnPoints);
        mSaveGame.setProblemCount(mSaveGame.getProblemCount() + 1);

        switch (turnPoints) {
            case NON_EXACT_SIX_TO_TEN_POINTS:
                mSaveGame.setProblem5ptsSolvedCount(mSaveGame.getProblem5ptsSolvedCount() + 1);
                break;
            case NON_EXACT_UP_TO_FIVE_POINTS:
                mSaveGame.setProblem7ptsSolvedCount(mSaveGame.getProblem7ptsSolvedCount() + 1);
                break;
            case EXACT_SOLUTION_POINTS:
                mSaveGame.setProblemExactSolvedCount(mSaveGame.getProblemExactSolvedCount() + 1);
                break;
            default:
                break;
        }

        updateGameStateUI();
        saveLocal();

        saveToCloud();

        // Trigger achievements and leaderboards if signed in and push to cloud.

        checkForAchievements(mPoints, turnPoints, mGamePlayCurrentUserBestSolution);

        // Queues this game's running total for the single-player board; -1 leaves the time-trial
        // entry unchanged.
        updateLeaderboards(mPoints, -1);

        pushAccomplishments();

        this.setSinglePlayerResultControls();

        ((TextView) findViewById(R.id.txt_solutions_header)).setText(getString(R.string.your_solution));
        String userSolution;
        if (!TextUtils.isEmpty(mGamePlayCurrentUserBestSolution)) {
            userSolution = mGamePlayCurrentUserBestSolution;
        } else {
            userSolution = getString(R.string.you_have_no_solution);
        }

        String gainedPoints = String.format(Locale.US, getString(R.string.gained_points), turnPoints);
        String totalPoints = String.format(Locale.US, getString(R.string.total_points), mPoints);
        String gameStatus;
        // Out of lives means game over: restart and quit remain and the screen may sleep again.
        // Otherwise next turn and quit, labelled save and quit, are offered.
        if (mUserLives <= 0) {
            mGameState = GameState.FINISHED_GAME;
            gameStatus = String.format("%s%s%s%s", getString(R.string.game_over), NEW_LINE, totalPoints, NEW_LINE);
            hideSinglePlayerResultButton(R.id.btn_single_player_next_turn);
            stopKeepingScreenOn();
        } else if (turnPoints > 0) {

            String fromTargetStr = "";
            if (mGamePlayCurrentUserBestSolutionTarget == mProblem.Target) {
                fromTargetStr = getString(R.string.exact_solution);
            } else {
                fromTargetStr = String.format(Locale.US, getString(R.string.from_target), Math.abs(mProblem.Target - mGamePlayCurrentUserBestSolutionTarget));
            }

            gameStatus = String.format("%s. %s%s%s%s", fromTargetStr, gainedPoints, NEW_LINE, totalPoints, NEW_LINE);
            hideSinglePlayerResultButton(R.id.btn_single_player_restart);
        } else {
            String livesLeftStr = String.format(Locale.US, getString(R.string.lives_left), mUserLives);
            gameStatus = String.format("%s%s%s%s", livesLeftStr, NEW_LINE, totalPoints, NEW_LINE);
            hideSinglePlayerResultButton(R.id.btn_single_player_restart);
        }

        if (mUserLives <= 0) {
            ((TextView) findViewById(R.id.btn_single_player_quit)).setText(getString(R.string.quit));
        } else {
            ((TextView) findViewById(R.id.btn_single_player_quit)).setText(getString(R.string.save_and_quit));
        }
        ((TextView) findViewById(R.id.txt_single_player_game_result_user_solution)).setText(userSolution.trim() + NEW_LINE);
        ((TextView) findViewById(R.id.txt_single_player_game_result_game_status)).setText(gameStatus);
        ((Button) findViewById(R.id.btn_single_player_next_turn)).setText(getString(R.string.next_turn));
        ((Button) findViewById(R.id.btn_single_player_restart)).setText(getString(R.string.restart));
        // Game over and exact hits flash a message on the waiting screen for 3 and 1 seconds
        // before the result screen.
        if (mUserLives <= 0) {
            showFullScreenMessage(getString(R.string.game_over), R.id.screen_game_result, 3000);
        } else if (mGamePlayCurrentUserBestSolutionTarget == mProblem.Target) {
            showFullScreenMessage(getString(R.string.exact_solution_found), R.id.screen_game_result, 1000);
        } else {
            switchToScreen(R.id.screen_game_result);
        }

    }

    private void finishTimeTrialTurn() {

        mCountDownHander.removeCallbacks(this.mCountDownRunnable);
        mGameState = GameState.FINISHED_TURN;

        // Besides points, the distance earns seconds added to the balance: with 12 seconds left an
        // exact hit leaves 72 and a result 4 away leaves 42, capped at 200.
        int turnPoints = this.calculateUserPoints(mProblem.Target, mGamePlayCurrentUserBestSolutionTarget);
        int turnSeconds = this.calculateUserSeconds(mProblem.Target, mGamePlayCurrentUserBestSolutionTarget);
        mPoints += turnPoints;
        if (turnPoints == 0) {
            mUserLives--;
        }
        mSecondsLeft += turnSeconds;
        if (mSecondsLeft > MAX_TIME_TRIAL_SECONDS) {
            mSecondsLeft = MAX_TIME_TRIAL_SECONDS;
        }

        // store stats
        mSaveGame.setPoints(mSaveGame.getPoints() + turnPoints);
        mSaveGame.setProblemCount(mSaveGame.getProblemCount() + 1);
        switch (turnPoints) {
            case NON_EXACT_SIX_TO_TEN_POINTS:
                mSaveGame.setProblem5ptsSolvedCount(mSaveGame.getProblem5ptsSolvedCount() + 1);
                break;
            case NON_EXACT_UP_TO_FIVE_POINTS:
                mSaveGame.setProblem7ptsSolvedCount(mSaveGame.getProblem7ptsSolvedCount() + 1);
                break;
            case EXACT_SOLUTION_POINTS:
                mSaveGame.setProblemExactSolvedCount(mSaveGame.getProblemExactSolvedCount() + 1);
                break;
            default:
                break;
        }

        updateGameStateUI();
        saveLocal();

        saveToCloud();

        // Trigger achievements and leaderboards if signed in and push to cloud.

        checkForAchievements(mPoints, turnPoints, mGamePlayCurrentUserBestSolution);

        // Time-trial totals go to their own board; -1 leaves the single-player entry unchanged.
        updateLeaderboards(-1, mPoints);

        pushAccomplishments();

        this.setSinglePlayerResultControls();

        ((TextView) findViewById(R.id.txt_solutions_header)).setText(getString(R.string.your_solution));
        String userSolution;
        if (!TextUtils.isEmpty(mGamePlayCurrentUserBestSolution)) {
            userSolution = mGamePlayCurrentUserBestSolution;
        } else {
            userSolution = getString(R.string.you_have_no_solution);
        }

        String gainedPoints = String.format(Locale.US, getString(R.string.gained_points), turnPoints);
        String gainedSeconds = String.format(Locale.US, getString(R.string.gained_seconds), turnSeconds);
        String totalPoints = String.format(Locale.US, getString(R.string.total_points), mPoints);
        String totalSeconds = String.format(Locale.US, getString(R.string.total_seconds), mSecondsLeft);
        String gameStatus;
        // The game ends when the single life is lost or no seconds remain. A scoring turn always
        // adds at least 20 seconds, so a turn cut off by the clock ends the game only when it
        // scored nothing.
        if ((mUserLives <= 0) || (mSecondsLeft <= 0)) {
            mGameState = GameState.FINISHED_GAME;
            gameStatus = String.format("%s%s%s%s", getString(R.string.game_over), NEW_LINE, totalPoints, NEW_LINE);
            if (mSecondsLeft == MAX_TIME_TRIAL_SECONDS) {
                totalSeconds += " (Max)";
            }
            hideSinglePlayerResultButton(R.id.btn_single_player_next_turn);
            stopKeepingScreenOn();
        } else if (turnPoints > 0) {

            String fromTargetStr = "";
            if (mGamePlayCurrentUserBestSolutionTarget == mProblem.Target) {
                fromTargetStr = getString(R.string.exact_solution);
            } else {
                fromTargetStr = String.format(Locale.US, getString(R.string.from_target), Math.abs(mProblem.Target - mGamePlayCurrentUserBestSolutionTarget));
            }
            if (mSecondsLeft == MAX_TIME_TRIAL_SECONDS) {
                totalSeconds += " (Max)";
            }
            gameStatus = String.format("%s. %s%s%s%s%s%s%s%s", fromTargetStr, gainedPoints, NEW_LINE, gainedSeconds, NEW_LINE, totalPoints, NEW_LINE, totalSeconds, NEW_LINE);
            hideSinglePlayerResultButton(R.id.btn_single_player_restart);
        } else {
            String livesLeftStr = String.format(Locale.US, getString(R.string.lives_left), mUserLives);
            gameStatus = String.format("%s%s%s%s", livesLeftStr, NEW_LINE, totalPoints, NEW_LINE);
            hideSinglePlayerResultButton(R.id.btn_single_player_restart);
        }

        if ((mUserLives <= 0) || (mSecondsLeft <= 0)) {
            ((TextView) findViewById(R.id.btn_single_player_quit)).setText(getString(R.string.quit));
        } else {
            ((TextView) findViewById(R.id.btn_single_player_quit)).setText(getString(R.string.save_and_quit));
        }
        ((TextView) findViewById(R.id.txt_single_player_game_result_user_solution)).setText(userSolution.trim() + NEW_LINE);
        ((TextView) findViewById(R.id.txt_single_player_game_result_game_status)).setText(gameStatus);
        ((Button) findViewById(R.id.btn_single_player_next_turn)).setText(getString(R.string.next_turn));
        ((Button) findViewById(R.id.btn_single_player_restart)).setText(getString(R.string.restart));

        if ((mUserLives <= 0) || (mSecondsLeft <= 0)) {
            showFullScreenMessage(getString(R.string.game_over), R.id.screen_game_result, 3000);
        } else if (mGamePlayCurrentUserBestSolutionTarget == mProblem.Target) {
            showFullScreenMessage(getString(R.string.exact_solution_found), R.id.screen_game_result, 1000);
        } else {
            switchToScreen(R.id.screen_game_result);
        }

    }

    /**
     * Pads to two digits (9 shows "09") and switches to the alert colour at 10 seconds or fewer.
     */
    private void printCountDown() {
        TextView txt_countdown = (TextView) findViewById(R.id.txt_countdown);
        txt_countdown.setText((mSecondsLeft < 10 ? "0" : "") + String.valueOf(mSecondsLeft));
        if (mSecondsLeft <= 10) {
            txt_countdown.setTextColor(getResources().getColor(R.color.AlertColor));
        } else {
            txt_countdown.setTextColor(getResources().getColor(R.color.TextColor));
        }

    }

    private void printUserPoint() {
        String userPts = String.format(Locale.US, getString(R.string.user_current_points), mPoints);

        ((TextView) findViewById(R.id.txt_user_point)).setText(userPts);

    }

    /**
     * Quitting always asks first. On yes every timer stops, a single-player game can be saved for
     * Continue, any room is left, and an interstitial is shown if one has loaded.
     */
    private void finishGame() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.quit)).setMessage(getString(R.string.confirm_quit)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (mCountDownHander != null) {
                    mCountDownHander.removeCallbacks(mCountDownRunnable);
                }
                if (mNextTurnHander != null) {
                    mNextTurnHander.removeCallbacks(mNextTurnRunnable);
                }
                if (mNextGameHander != null) {
                    mNextGameHander.removeCallbacks(mNextGameRunnable);
                }
                // Only the result screen of a single-player game with lives left saves; quitting
                // mid-turn saves nothing here, and mIsSaving keeps onUserLeaveHint from deleting
                // the new save.
                if (mGameState == GameState.FINISHED_TURN && !mMultiplayer) {
                    if (mProblem != null && mUserLives > 0) {
                        mIsSaving = true;
                        if (mGameType == GameType.SINGLE_PLAYER) {
                            saveLocalState();
                        } else if (mGameType == GameType.TIME_TRIAL) {
                            saveTimeTrialLocalState();
                        }
                    }
                }
                leaveRoom(true);
                stopKeepingScreenOn();
                switchToMainScreen();
                // Shown after the menu is back, so closing the ad returns to the menu.
                displayInterstitial();

            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Bounds are inclusive: a distance of exactly 5 still earns 7 points and exactly 10 still
     * earns 5.
     */
    private int calculateUserPoints(int target, int userResult) {
        int score;
        if (target == userResult) {
            score = EXACT_SOLUTION_POINTS;
        } else {
            if (Math.abs(target - userResult) <= NON_EXACT_UP_TO_FIVE_MARGIN) {
                score = NON_EXACT_UP_TO_FIVE_POINTS;
            } else if (Math.abs(target - userResult) <= MAXIMUM_SOLUTION_MARGIN) {
                score = NON_EXACT_SIX_TO_TEN_POINTS;
            } else {
                score = 0;
            }
        }
        return score;
    }

    /**
     * Same distance bands as calculateUserPoints, mapped to 60, 30, 20 or 0 bonus seconds.
     */
    private int calculateUserSeconds(int target, int userResult) {
        int second;
        if (target == userResult) {
            second = EXACT_SOLUTION_SECONDS;
        } else {
            if (Math.abs(target - userResult) <= NON_EXACT_UP_TO_FIVE_MARGIN) {
                second = NON_EXACT_UP_TO_FIVE_SECONDS;
            } else if (Math.abs(target - userResult) <= MAXIMUM_SOLUTION_MARGIN) {
                second = NON_EXACT_SIX_TO_TEN_SECONDS;
            } else {
                second = 0;
            }
        }
        return second;
    }

    /*
     * SAVING AND STATE
     */

    private void loadLocal() {
        SharedPreferences sp = getSharedPreferences(STATE_PREFERENCE_KEY, MODE_PRIVATE);
        mSaveGame = new SaveGame(sp, STATE_PREFERENCE_KEY);
    }

    private void saveLocal() {
        SharedPreferences sp = getSharedPreferences(STATE_PREFERENCE_KEY, MODE_PRIVATE);
        mSaveGame.save(sp, STATE_PREFERENCE_KEY);

    }

    private void loadLocalState() {
        SharedPreferences sp = getSharedPreferences(SAVE_GAME_STATE_PREFERENCE_KEY, MODE_PRIVATE);

        // An empty or absent record means no saved game; otherwise SaveGameState reads its fields
        // from the same file and key.
        String saveGameResult = sp.getString(SAVE_GAME_STATE_PREFERENCE_KEY, "");
        if (TextUtils.isEmpty(saveGameResult)) {
            mSaveGameState = null;
        } else {
            mSaveGameState = new SaveGameState(sp, SAVE_GAME_STATE_PREFERENCE_KEY);
        }
    }

    private void loadTimeTrialLocalState() {
        SharedPreferences sp = getSharedPreferences(SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY, MODE_PRIVATE);
        String saveGameResult = sp.getString(SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY, "");
        if (TextUtils.isEmpty(saveGameResult)) {
            mSaveGameTimeTrialState = null;
        } else {
            mSaveGameTimeTrialState = new SaveGameState(sp, SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY);
        }
    }

    /**
     * Snapshots the game into the single-player file and keeps the new object in mSaveGameState,
     * which is what makes the menu show Continue.
     */
    private void saveLocalState() {
        SharedPreferences sp = getSharedPreferences(SAVE_GAME_STATE_PREFERENCE_KEY, MODE_PRIVATE);
        mSaveGameState = new SaveGameState();
        String problemString = this.generateProblemString(mProblem);
        mSaveGameState.setGameState(mGameState.getValue());
        mSaveGameState.setSecondsLeft(mSecondsLeft);
        mSaveGameState.setUserLives(mUserLives);
        mSaveGameState.setPoints(mPoints);
        mSaveGameState.setProblem(problemString);
        mSaveGameState.setGamePlayCurrentUserBestSolutionTarget(mGamePlayCurrentUserBestSolutionTarget);
        mSaveGameState.setGamePlayCurrentUserBestSolution(mGamePlayCurrentUserBestSolution);
        mSaveGameState.save(sp, SAVE_GAME_STATE_PREFERENCE_KEY);

    }

    private void saveTimeTrialLocalState() {
        SharedPreferences sp = getSharedPreferences(SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY, MODE_PRIVATE);
        mSaveGameTimeTrialState = new SaveGameState();
        String problemString = this.generateProblemString(mProblem);
        mSaveGameTimeTrialState.setGameState(mGameState.getValue());
        mSaveGameTimeTrialState.setSecondsLeft(mSecondsLeft);
        mSaveGameTimeTrialState.setUserLives(mUserLives);
        mSaveGameTimeTrialState.setPoints(mPoints);
        mSaveGameTimeTrialState.setProblem(problemString);
        mSaveGameTimeTrialState.setGamePlayCurrentUserBestSolutionTarget(mGamePlayCurrentUserBestSolutionTarget);
        mSaveGameTimeTrialState.setGamePlayCurrentUserBestSolution(mGamePlayCurrentUserBestSolution);
        mSaveGameTimeTrialState.save(sp, SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY);

    }

    /**
     * Asynchronous: the data arrives in onStateLoaded, or in onStateConflict when the local and
     * server copies disagree.
     */
    void loadFromCloud() {
        if (getGamesClient().isConnected()) {

            showGamePlayMessage(getString(R.string.loading_your_progress));
            getAppStateClient().loadState(this, STATE_KEY);

        }
    }

    /**
     * Skipped while signed out; the local save keeps the data, and the next call made while
     * connected uploads the whole SaveGame.
     */
    void saveToCloud() {
        if (getGamesClient().isConnected()) {

            getAppStateClient().updateState(STATE_KEY, mSaveGame.toBytes());
        }
    }

    private void loadLocalAchievements() {
        SharedPreferences sp = getSharedPreferences(ACHIEVEMENTS_PREFERENCE_KEY, MODE_PRIVATE);
        mOutbox = new AccomplishmentsOutbox(sp, ACHIEVEMENTS_PREFERENCE_KEY);
    }

    private void saveLocalAchievements() {
        SharedPreferences sp = getSharedPreferences(ACHIEVEMENTS_PREFERENCE_KEY, MODE_PRIVATE);
        mOutbox.save(sp, ACHIEVEMENTS_PREFERENCE_KEY);
    }

    // Conflict resolution
    @Override
    public void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData) {
        // Both copies are merged with unionWith and the merged copy is sent back under the
        // server's resolvedVersion.
        SaveGame localGame = new SaveGame(localData);
        SaveGame serverGame = new SaveGame(serverData);
        SaveGame resolvedGame = localGame.unionWith(serverGame);
        getAppStateClient().resolveState(this, STATE_KEY, resolvedVersion, resolvedGame.toBytes());
    }

    @Override
    public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {
        switch (statusCode) {
            // On success the cloud data is merged into the in-memory stats rather than replacing
            // them, and the load is marked done.
            case AppStateClient.STATUS_OK:
                // we have state data
                mSaveGame = mSaveGame.unionWith(new SaveGame(localData));
                mAlreadyLoadedState = true;
                break;
            case 2:
                // client reconnect required
                reconnectClients(CLIENT_APPSTATE);
                break;
            case 3:
                // network error, stale data
                showGamePlayMessage(getString(R.string.stale_data_warning));
                break;
            case 4:
                // network error, no data
                showGamePlayMessage(getString(R.string.no_data_warning));
                break;
            case AppStateClient.STATUS_STATE_KEY_NOT_FOUND:
                // no saved state for this key yet
                mAlreadyLoadedState = true;
                break;
            default:
                showGamePlayMessage(getString(R.string.load_error_warning));
                break;
        }
        // Runs for every status, so the menu always shows whatever stats are now in memory.
        updateGameStateUI();
    }

    /**
     * Formats total points and level into the identical text on both the menu and the result
     * screen.
     */
    private void updateGameStateUI() {
        String userXp = String.format(Locale.US, getString(R.string.xp), mSaveGame.getPoints(), getLevel(mSaveGame.getPoints()));
        ((TextView) findViewById(R.id.txt_main_menu_game_state)).setText(userXp);
        ((TextView) findViewById(R.id.txt_single_player_result_game_state)).setText(userXp);

    }

    /*
     * ACHIEVEMENTS
     */

    // Check for achievements and unlock the appropriate ones.
    private void checkForAchievements(int gamePoints, int turnPoints, String solution) {
        // Check if each condition is met; if so, unlock the corresponding
        // achievement.

        int userSolutionRowCount = getLineCount(solution);
        // Steps are counted as lines of the best solution: an exact hit in one step unlocks
        // one-shot, in two steps two-steps. Any scoring turn adds to the solution count and the
        // streak and a zero turn resets the streak; everything here is only queued in the outbox.
        if (turnPoints == EXACT_SOLUTION_POINTS && userSolutionRowCount == 1) {
            mOutbox.mIsOneShotUnlocked = true;
        } else if (turnPoints == EXACT_SOLUTION_POINTS && userSolutionRowCount == 2) {
            mOutbox.mIsTwoStepsUnlocked = true;
        }

        // check for achievements
        if (turnPoints > 0) {
            mOutbox.mSolutionsCount++;
            mOutbox.mConsecutiveSolutionsCount++;
        } else {
            mOutbox.mConsecutiveSolutionsCount = 0;
        }

        // 3, 5 and 10 solutions in a row
        if (mOutbox.mConsecutiveSolutionsCount >= 10) {
            mOutbox.mIsConsecutive10SolutionsUnlocked = true;
            mOutbox.mIsConsecutive5SolutionsUnlocked = true;
            mOutbox.mIsConsecutive3SolutionsUnlocked = true;
        } else if (mOutbox.mConsecutiveSolutionsCount >= 5) {
            mOutbox.mIsConsecutive5SolutionsUnlocked = true;
            mOutbox.mIsConsecutive3SolutionsUnlocked = true;
        } else if (mOutbox.mConsecutiveSolutionsCount >= 3) {
            mOutbox.mIsConsecutive3SolutionsUnlocked = true;
        }

    }

    private void pushAccomplishments() {
        if (!isSignedIn()) {
            // can't push to the cloud, so try again later.
            saveLocalAchievements();
            return;
        }

        // ACHIEVEMENTS

        // Check for achievements
        int totalPoint = mSaveGame.getPoints();
        int level = getLevel(totalPoint);

        // Each flag or count is cleared once sent so it is not sent twice; incremental
        // achievements receive the whole queued count in one call.
        if (mOutbox.mIsConsecutive3SolutionsUnlocked) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_3_solutions_in_a_row));
            mOutbox.mIsConsecutive3SolutionsUnlocked = false;
        }
        if (mOutbox.mIsConsecutive5SolutionsUnlocked) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_5_solutions_in_a_row));
            mOutbox.mIsConsecutive5SolutionsUnlocked = false;
        }
        if (mOutbox.mIsConsecutive10SolutionsUnlocked) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_10_solutions_in_a_row));
            mOutbox.mIsConsecutive10SolutionsUnlocked = false;
        }

        if (mOutbox.mIsOneShotUnlocked) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_one_shot));
            mOutbox.mIsOneShotUnlocked = false;
        }

        if (mOutbox.mIsTwoStepsUnlocked) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_two_steps));
            mOutbox.mIsTwoStepsUnlocked = false;
        }

        if (mOutbox.mSolutionsCount > 0) {
            getGamesClient().incrementAchievement(getString(R.string.achievement_100_solutions), mOutbox.mSolutionsCount);
            getGamesClient().incrementAchievement(getString(R.string.achievement_500_solutions), mOutbox.mSolutionsCount);
            getGamesClient().incrementAchievement(getString(R.string.achievement_1000_solutions), mOutbox.mSolutionsCount);
            mOutbox.mSolutionsCount = 0;
        }

        if (mOutbox.mMultiplayerMatchWonCount > 0) {
            getGamesClient().incrementAchievement(getString(R.string.achievement_10_victory), mOutbox.mMultiplayerMatchWonCount);
            getGamesClient().incrementAchievement(getString(R.string.achievement_50_victory), mOutbox.mMultiplayerMatchWonCount);
            getGamesClient().incrementAchievement(getString(R.string.achievement_100_victory), mOutbox.mMultiplayerMatchWonCount);
            mOutbox.mMultiplayerMatchWonCount = 0;
        }

        // Check for total points related achievements
        if (mSaveGame.getPoints() >= 25000) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_professional));
        }
        if (mSaveGame.getPoints() >= 50000) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_expert));
        }

        if (mSaveGame.getPoints() >= 100000) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_master));
        }

        // Point and level achievements are recomputed from lifetime stats on every push; level 2
        // needs 1000 points, level 5 needs 4000 and level 10 needs 9000.
        if (level >= 2) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_level_2));
        }
        if (level >= 5) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_level_5));
        }
        if (level >= 10) {
            getGamesClient().unlockAchievement(getString(R.string.achievement_level_10));
        }

        // LEADERBOARDS
        if (mOutbox.mSinglePlayerPoints >= 0) {
            // -1 is the outbox's value for nothing queued on a board, restored after each submit.
            getGamesClient().submitScore(getString(R.string.leaderboard_single_player), mOutbox.mSinglePlayerPoints);
            mOutbox.mSinglePlayerPoints = -1;
        }

        if (mOutbox.mTimeTrialPoints >= 0) {
            getGamesClient().submitScore(getString(R.string.leaderboard_time_trial), mOutbox.mTimeTrialPoints);
            mOutbox.mTimeTrialPoints = -1;
        }

        // The outbox is saved after sending so the cleared entries stay cleared across restarts.
        saveLocalAchievements();
    }

    /**
     * Keeps the larger of the queued and the new score for each board, so a board receives the
     * best total since the last push: queued 40 and new 35 keeps 40, and passing -1 never replaces
     * anything.
     */
    private void updateLeaderboards(int singlePlayerPoints, int timeTrialPoints) {
        if (mOutbox.mSinglePlayerPoints < singlePlayerPoints) {
            mOutbox.mSinglePlayerPoints = singlePlayerPoints;
        }

        if (mOutbox.mTimeTrialPoints < timeTrialPoints) {
            mOutbox.mTimeTrialPoints = timeTrialPoints;
        }
    }

    private void achievementToast(String achievement) {
        if (!isSignedIn()) {
            showGamePlayMessage(getString(R.string.achievement) + ": " + achievement);
        }
    }

    private void switchToWaitingScreen(String message) {
        // set waiting screen text
        ((TextView) findViewById(R.id.txt_waiting_message)).setText(message);
        // switch to waiting screen
        switchToScreen(R.id.screen_wait);
    }

    private void setUserDetails(Player player) {
        ((TextView) findViewById(R.id.txt_main_menu_user_name)).setText(player.getDisplayName());
        ((TextView) findViewById(R.id.txt_single_player_result_user_name)).setText(player.getDisplayName());
    }

    /**
     * Level 1 covers 0 to 999 points, then one level per 1000: 2500 points is level 3.
     */
    private int getLevel(int points) {
        return (points / 1000) + 1;
    }

    /*
     * MULTIPLAYER COMMNUNICATIONS SECTION. Methods that implement the game's
     * network protocol.
     */

    private String getHostID() {
        // Every device sorts the ids of joined participants and takes the smallest, so devices
        // with the same view of the room agree on the host without exchanging a message; null with
        // no room or nobody joined.
        String hostId = null;
        if (mRoom != null) {
            ArrayList<String> newList = new ArrayList<String>();
            for (Participant p : mRoom.getParticipants()) {
                if (mRoom.getParticipantStatus(p.getParticipantId()) == Participant.STATUS_JOINED) {
                    newList.add(p.getParticipantId());
                }
            }
            Collections.sort(newList);
            if (newList.size() > 0) {
                hostId = newList.get(0);
            }
        } else {
            return hostId;
        }
        return hostId;
    }

    /**
     * Sends one copy to each joined participant other than this device and nothing in single
     * player; reliable sends report back to onRealTimeMessageSent.
     */
    private void sendMessage(String message, boolean isReliable) {
        if (mMultiplayer) {
            for (Participant p : mParticipants) {
                if (p.getParticipantId().equals(mMyId)) {
                    continue;
                }
                if (p.getStatus() != Participant.STATUS_JOINED) {
                    continue;
                }

                if (isReliable) {
                    getGamesClient().sendReliableRealTimeMessage(this, message.getBytes(), mRoomId, p.getParticipantId());
                } else {
                    getGamesClient().sendUnreliableRealTimeMessage(message.getBytes(), mRoomId, p.getParticipantId());
                }
            }
        }
    }

    void broadcastScore(String score) {
        String message = String.format(Locale.US, "%s,%s", SEND_SCORE_COMMAND, score);
        sendMessage(message, true);
    }

    void broadcastStart() {
        String message = String.format(Locale.US, "%s", START_COMMAND);
        sendMessage(message, true);
    }

    private void broadcastHostID(String hostID) {
        String message = String.format(Locale.US, "%s,%s", SET_HOST, hostID);
        sendMessage(message, true);
    }

    /**
     * Data is the target followed by the numbers, the order the SET_PROBLEM handler parses.
     */
    private void broadcastProblem(Problem problem) {

        String strProblem = this.generateProblemString(problem);
        String message = String.format(Locale.US, "%s,%s", SET_PROBLEM, strProblem);
        sendMessage(message, true);

    }

    /**
     * An empty or null solution travels as the word null, which the receiver turns back into an
     * empty string.
     */
    void broadcastFinishTurn(int turnPoints, int totalPoints, String solution) {
        String message = String.format(Locale.US, "%s,%d,%d,%s", TURN_FINISHED, turnPoints, totalPoints, TextUtils.isEmpty(solution) ? "null" : solution);
        sendMessage(message, true);
    }

    void broadcastNextTurnRequest() {
        String message = String.format(Locale.US, "%s", NEXT_TURN_REQUEST);
        sendMessage(message, true);
    }

    void broadcastNextGameRequest() {
        String message = String.format(Locale.US, "%s", NEXT_GAME_REQUEST);
        sendMessage(message, true);
    }

    void broadcastEveryBodyFinished() {
        String message = String.format(Locale.US, "%s", EVERYBODY_FINISHED_TURN_COMMAND);
        sendMessage(message, true);
    }

    /**
     * Host-side start: resets the game and generates the first problem; SolveProblemTask
     * broadcasts it once solved.
     */
    private void StartMultiplayerGame() {
        mMultiplayer = true;
        resetGameVars();
        keepScreenOn();
        startNewMultiplayerTurn(null);
    }

    /**
     * A null problem means this device generates one, as the host does; a given problem is the one
     * received from the host.
     */
    private void startNewMultiplayerTurn(Problem problem) {
        mCountDownHander.removeCallbacks(this.mCountDownRunnable);
        switchToWaitingScreen(getString(R.string.please_wait));
        resetTurnVars();
        printUserPoint();
        printCountDown();
        if (problem == null) {
            mProblem = generateProblem();
        } else {
            mProblem = problem;
        }

        mGameState = GameState.GENERATING_PROBLEM;
        ((TextView) findViewById(R.id.txt_single_player_game_result_possible_solutions)).setText(getString(R.string.finding_solutions));
        new SolveProblemTask().execute(mProblem);
    }

    /**
     * With every other player gone the turn ends on the abandoned screen instead of being scored.
     */
    private void finishMultiplayerTurn() {
        if (amIAlone()) {
            // nobody else in the room
            showAbandonedScreen();

        } else {
            this.showFinishMultiplayerTurn();
        }
    }

    private void showFinishMultiplayerTurn() {
        mCountDownHander.removeCallbacks(this.mCountDownRunnable);
        mGameState = GameState.FINISHED_TURN;

        // Multiplayer has no lives, so a zero-point turn simply adds nothing to the total.
        int turnPoints = this.calculateUserPoints(mProblem.Target, mGamePlayCurrentUserBestSolutionTarget);

        mPoints += turnPoints;
        mSaveGame.setPoints(mSaveGame.getPoints() + turnPoints);
        mSaveGame.setProblemCount(mSaveGame.getProblemCount() + 1);
        switch (turnPoints) {
            case NON_EXACT_SIX_TO_TEN_POINTS:
                mSaveGame.setProblem5ptsSolvedCount(mSaveGame.getProblem5ptsSolvedCount() + 1);
                break;
            case NON_EXACT_UP_TO_FIVE_POINTS:
                mSaveGame.setProblem7ptsSolvedCount(mSaveGame.getProblem7ptsSolvedCount() + 1);
                break;
            case EXACT_SOLUTION_POINTS:
                mSaveGame.setProblemExactSolvedCount(mSaveGame.getProblemExactSolvedCount() + 1);
                break;
            default:
                break;
        }

        updateGameStateUI();
        saveLocal();

        saveToCloud();

        checkForAchievements(mPoints, turnPoints, mGamePlayCurrentUserBestSolution);

        pushAccomplishments();

        // Records its own result, refreshes both scoreboards, then tells the others; the barrier
        // is checked by the devices that receive this finish message.
        mFinishedParticipants.add(mMyId);
        mParticipantScore.put(mMyId, new PlayerTurnData(turnPoints, mPoints, mGamePlayCurrentUserBestSolution));
        updateMultiplayerScores();
        updateMultiplayerSolutions();
        broadcastFinishTurn(turnPoints, mPoints, mGamePlayCurrentUserBestSolution);

        this.setMultiplayerResultControls();

        String gainedPoints = String.format(Locale.US, getString(R.string.gained_points), turnPoints);
        String totalPoints = String.format(Locale.US, getString(R.string.total_points), mPoints);
        String victory_condition = String.format(Locale.US, getString(R.string.multiplayer_victory_condition), MULTIPLAYER_MAX_POINTS);
        String gameStatus;

        if (turnPoints > 0) {

            String fromTargetStr = "";
            if (mGamePlayCurrentUserBestSolutionTarget == mProblem.Target) {
                fromTargetStr = getString(R.string.exact_solution);
            } else {
                fromTargetStr = String.format(Locale.US, getString(R.string.from_target), Math.abs(mProblem.Target - mGamePlayCurrentUserBestSolutionTarget));
            }

            gameStatus = String.format("%s. %s%s%s%s%s%s", fromTargetStr, gainedPoints, NEW_LINE, totalPoints, NEW_LINE, victory_condition, NEW_LINE);
        } else {

            gameStatus = String.format("%s. %s%s%s%s%s%s", getString(R.string.no_solution), gainedPoints, NEW_LINE, totalPoints, NEW_LINE, victory_condition, NEW_LINE);
        }

        ((TextView) findViewById(R.id.txt_single_player_game_result_game_status)).setText(gameStatus);

        ((TextView) findViewById(R.id.btn_single_player_quit)).setText(getString(R.string.quit));
        // On an exact hit the waiting screen shows the message for one second before the results.
        if (mGamePlayCurrentUserBestSolutionTarget == mProblem.Target) {
            switchToWaitingScreen(getString(R.string.exact_solution_found));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    switchToScreen(R.id.screen_game_result);
                }
            }, 1000);

        } else {
            switchToScreen(R.id.screen_game_result);
        }
    }

    /**
     * True when every joined participant, this device included, is in the next-turn set;
     * participants who are no longer joined don't block the vote.
     */
    private boolean isEveryBodyRequesting() {
        boolean result = true;
        for (Participant p : mRoom.getParticipants()) {
            if (p.getStatus() == Participant.STATUS_JOINED && !mNextTurnRequestParticipants.contains(p.getParticipantId())) {
                result = false;
                break;
            }
        }
        return result;
    }

    private boolean isEveryBodyRequestingNewGame() {
        boolean result = true;
        for (Participant p : mRoom.getParticipants()) {
            if (p.getStatus() == Participant.STATUS_JOINED && !mNextGameRequestParticipants.contains(p.getParticipantId())) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Same check against the set of players who finished the turn.
     */
    private boolean isEveryFinished() {
        boolean result = true;
        for (Participant p : mRoom.getParticipants()) {
            if (p.getStatus() == Participant.STATUS_JOINED && !mFinishedParticipants.contains(p.getParticipantId())) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Counts joined participants not seen disconnecting, this device included; one or none means
     * alone.
     */
    private boolean amIAlone() {
        boolean alone = true;
        int numberOfPlayers = 0;
        for (Participant p : mRoom.getParticipants()) {
            if (p.getStatus() == Participant.STATUS_JOINED && !mDisconnectedParticipants.contains(p.getParticipantId())) {
                numberOfPlayers++;
            }
        }
        alone = numberOfPlayers > 1 ? false : true;
        return alone;
    }

    /**
     * Recomputes the host from the current room and stores both mHostID and mIsHost.
     */
    private boolean isHost() {
        mHostID = getHostID();
        if (mHostID.equals(mMyId)) {
            mIsHost = true;
        } else {
            mIsHost = false;
        }
        return mIsHost;
    }

    /**
     * The first pass refreshes each entry's status, marking peers seen disconnecting as left, so
     * the sort and the text use current statuses. Lines read "Name: 42 (+7)" once a player
     * finished the turn, a waiting note before that, and a left note overriding both.
     */
    private void updateMultiplayerScores() {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, PlayerTurnData> entry : mParticipantScore.entrySet()) {
            String key = entry.getKey();
            PlayerTurnData value = entry.getValue();
            Participant participant = this.getParticipant(key);
            if (value != null && participant != null) {
                value.status = participant.getStatus();
                if (mDisconnectedParticipants.contains(key)) {
                    value.status = Participant.STATUS_LEFT;
                }
                entry.setValue(value);
            }
        }

        mParticipantScore = MiscUtils.sortMapByValue(mParticipantScore);

        for (Map.Entry<String, PlayerTurnData> entry : mParticipantScore.entrySet()) {
            String key = entry.getKey();
            PlayerTurnData value = entry.getValue();
            Participant participant = this.getParticipant(key);
            if (value != null && participant != null) {
                String userScore;
                if (mFinishedParticipants.contains(key)) {
                    userScore = String.format(Locale.US, "%s: %d (+%d)", participant.getDisplayName(), value.totalScore, value.turnScore);
                } else {
                    userScore = String.format(Locale.US, "%s: %d (%s)", participant.getDisplayName(), value.totalScore, getString(R.string.waiting_to_finish));

                }
                if (value.status == Participant.STATUS_LEFT) {
                    userScore = String.format(Locale.US, "%s: %d (%s)", participant.getDisplayName(), value.totalScore, getString(R.string.left_the_game));
                }
                sb.append(userScore);
                sb.append(NEW_LINE);
            }
        }

        ((TextView) findViewById(R.id.txt_multiplayer_scoreboard)).setText(sb.toString().trim() + NEW_LINE);
    }

    /**
     * Linear search of the cached participant list; null for an unknown id, which the scoreboard
     * loops skip.
     */
    private Participant getParticipant(String participantId) {
        Participant result = null;
        for (Participant p : mParticipants) {
            if (p.getParticipantId().equals(participantId)) {
                result = p;
                break;
            }
        }
        return result;

    }

    /**
     * Starts every participant at zero points with no solution; with no participant list yet the
     * old map is kept.
     */
    private void setMultiplayerScores() {
        if (mParticipants != null) {
            mParticipantScore.clear();
            for (Participant p : mParticipants) {
                mParticipantScore.put(p.getParticipantId(), new PlayerTurnData(0, 0, null));
            }
        }

    }

    /**
     * Result layout for single player and time trial: quit and next turn, the player's solution
     * and the solver's solutions; the game-over branch swaps next turn for restart.
     */
    private void setSinglePlayerResultControls() {
        findViewById(R.id.btn_single_player_quit).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_single_player_restart).setVisibility(View.GONE);
        findViewById(R.id.btn_single_player_next_turn).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_waiting_players_to_finish).setVisibility(View.GONE);
        findViewById(R.id.txt_multiplayer_scoreboard).setVisibility(View.GONE);
        findViewById(R.id.txt_single_player_game_result_game_status).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_solutions_header).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_single_player_game_result_user_solution).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_possible_solutions_header).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_single_player_game_result_possible_solutions).setVisibility(View.VISIBLE);

    }

    /**
     * Multiplayer turn layout: only quit among the buttons until onEveryBodyFinished shows next
     * turn or restart, plus the waiting note and the scoreboard.
     */
    private void setMultiplayerResultControls() {
        findViewById(R.id.btn_single_player_quit).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_single_player_restart).setVisibility(View.GONE);
        findViewById(R.id.btn_single_player_next_turn).setVisibility(View.GONE);
        findViewById(R.id.txt_waiting_players_to_finish).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_multiplayer_scoreboard).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_single_player_game_result_game_status).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_solutions_header).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_single_player_game_result_user_solution).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_possible_solutions_header).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_single_player_game_result_possible_solutions).setVisibility(View.VISIBLE);

    }

    /**
     * Abandoned layout: only quit, the scoreboard and the status text.
     */
    private void setMultiplayerAbandonedControls() {

        findViewById(R.id.btn_single_player_quit).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_single_player_restart).setVisibility(View.GONE);
        findViewById(R.id.btn_single_player_next_turn).setVisibility(View.GONE);
        findViewById(R.id.txt_waiting_players_to_finish).setVisibility(View.GONE);
        findViewById(R.id.txt_multiplayer_scoreboard).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_single_player_game_result_game_status).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_solutions_header).setVisibility(View.GONE);
        findViewById(R.id.txt_single_player_game_result_user_solution).setVisibility(View.GONE);
        findViewById(R.id.txt_possible_solutions_header).setVisibility(View.GONE);
        findViewById(R.id.txt_single_player_game_result_possible_solutions).setVisibility(View.GONE);
    }

    private void onEveryBodyFinished() {

        // Several devices may each detect the barrier and send E, so this can run more than once
        // per turn; once the game is finished the repeats do nothing.
        if (mGameState != GameState.FINISHED_GAME) {

            findViewById(R.id.txt_waiting_players_to_finish).setVisibility(View.GONE);

            ArrayList<Participant> winners = getWinners();

            // There is a winner only when someone reached 100 points; the game then ends, a win is
            // counted if this player is among the winners, and the restart countdown runs.
            // Otherwise the next-turn countdown runs.
            if (winners.size() > 0) {
                String winnersStr;
                if (winners.size() == 1) {
                    winnersStr = getString(R.string.winner_is) + NEW_LINE;
                } else {
                    winnersStr = getString(R.string.winners_are) + NEW_LINE;
                }
                for (Participant participant : winners) {
                    winnersStr += participant.getDisplayName() + NEW_LINE;
                }
                String resultStr = getString(R.string.game_over) + NEW_LINE + NEW_LINE + winnersStr;
                this.showFullScreenMessage(resultStr, R.id.screen_game_result, 3000);
                ((TextView) findViewById(R.id.txt_single_player_game_result_game_status)).setText(resultStr.trim() + NEW_LINE);
                findViewById(R.id.txt_single_player_game_result_game_status).setVisibility(View.VISIBLE);

                if (mMultiplayer) {
                    boolean doIWin = false;
                    for (Participant p : winners) {
                        if (p.getParticipantId().equals(mMyId)) {
                            doIWin = true;
                            break;
                        }
                    }
                    if (doIWin) {
                        // Track number of Multiplayer Game Match Wins

                        mSaveGame.setMultiplayerMatchWonCount(mSaveGame.getMultiplayerMatchWonCount() + 1);
                        saveLocal();
                        saveToCloud();
                        mOutbox.mMultiplayerMatchWonCount += 1;
                        pushAccomplishments();
                    }
                }

                mGameState = GameState.FINISHED_GAME;
            }

            if (winners.size() > 0) {
                findViewById(R.id.btn_single_player_next_turn).setVisibility(View.GONE);
                findViewById(R.id.btn_single_player_restart).setVisibility(View.VISIBLE);
                startNextGameCountdown();
            } else {
                findViewById(R.id.btn_single_player_next_turn).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_single_player_restart).setVisibility(View.GONE);
                startNextTurnCountdown();
            }

        }
    }

    // Next Turn Timer

    private void startNextTurnCountdown() {
        // Counts 60 seconds on the next-turn button; at zero nextTurnGameTick votes for this
        // player as if the button had been pressed.
        if (mNextTurnHander != null) {
            mNextTurnHander.removeCallbacks(mNextTurnRunnable);
        }
        mNextTurnSecondsLeft = NEXT_TURN_DURATION;
        printNextTurnCountDown();
        mNextTurnRunnable = new Runnable() {

            @Override
            public void run() {
                if (mNextTurnSecondsLeft > 0) {
                    nextTurnGameTick();
                    mNextTurnHander.postDelayed(this, 1000);
                }
            }
        };
        mNextTurnHander.postDelayed(mNextTurnRunnable, 1000);
    }

    /**
     * Counts 90 seconds on the restart button; at zero nextGameGameTick votes for a new game.
     */
    private void startNextGameCountdown() {
        if (mNextGameHander != null) {
            mNextGameHander.removeCallbacks(mNextGameRunnable);
        }
        mNextGameSecondsLeft = NEXT_GAME_DURATION;
        printNextGameCountDown();
        mNextGameRunnable = new Runnable() {

            @Override
            public void run() {
                if (mNextGameSecondsLeft > 0) {
                    nextGameGameTick();
                    mNextGameHander.postDelayed(this, 1000);
                }
            }
        };
        mNextGameHander.postDelayed(mNextGameRunnable, 1000);
    }

    /**
     * Decrements to zero at most, then casts this device's vote exactly as the next-turn button
     * does.
     */
    private void nextTurnGameTick() {
        if (mNextTurnSecondsLeft > 0) {
            --mNextTurnSecondsLeft;
        }
        printNextTurnCountDown();

        if (mNextTurnSecondsLeft <= 0) {
            if (mNextTurnHander != null) {
                mNextTurnHander.removeCallbacks(this.mNextTurnRunnable);
            }
            switchToWaitingScreen(getString(R.string.waiting_players));
            mNextTurnRequestParticipants.add(mMyId);
            boolean isEverybodyRequesting = isEveryBodyRequesting();
            mIsHost = isHost();
            if (mIsHost && isEverybodyRequesting) {
                mNextTurnRequestParticipants.clear();
                startNewMultiplayerTurn(null);
            } else {
                broadcastNextTurnRequest();
            }
        }
    }

    private void nextGameGameTick() {
        if (mNextGameSecondsLeft > 0) {
            --mNextGameSecondsLeft;
        }
        printNextGameCountDown();

        if (mNextGameSecondsLeft <= 0) {
            if (mNextGameHander != null) {
                mNextGameHander.removeCallbacks(this.mNextGameRunnable);
            }
            switchToWaitingScreen(getString(R.string.waiting_players));
            mNextGameRequestParticipants.add(mMyId);
            boolean isEverybodyRequestingNewGame = isEveryBodyRequestingNewGame();
            mIsHost = isHost();
            if (mIsHost && isEverybodyRequestingNewGame) {
                mNextGameRequestParticipants.clear();
                StartNewMultiplayerGame();
            } else {
                broadcastNextGameRequest();
            }
        }
    }

    /**
     * The button label followed by the remaining seconds in parentheses, padded to two digits.
     */
    private void printNextTurnCountDown() {
        ((Button) findViewById(R.id.btn_single_player_next_turn)).setText(String.format(Locale.US, "%s (%s)", getString(R.string.next_turn), (mNextTurnSecondsLeft < 10 ? "0" : "") + String.valueOf(mNextTurnSecondsLeft)));
    }

    private void printNextGameCountDown() {
        ((Button) findViewById(R.id.btn_single_player_restart)).setText(String.format(Locale.US, "%s (%s)", getString(R.string.restart), (mNextGameSecondsLeft < 10 ? "0" : "") + String.valueOf(mNextGameSecondsLeft)));
    }

    /**
     * Uses the same status refresh and order as the scoreboard; each player's block is the name
     * and solution once finished, a waiting note before that, or a left note.
     */
    private void updateMultiplayerSolutions() {
        ((TextView) findViewById(R.id.txt_solutions_header)).setText(getString(R.string.solutions));
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, PlayerTurnData> entry : mParticipantScore.entrySet()) {
            String key = entry.getKey();
            PlayerTurnData value = entry.getValue();
            Participant participant = this.getParticipant(key);
            if (value != null && participant != null) {
                value.status = participant.getStatus();
                if (mDisconnectedParticipants.contains(key)) {
                    value.status = Participant.STATUS_LEFT;
                }
                entry.setValue(value);
            }
        }
        mParticipantScore = MiscUtils.sortMapByValue(mParticipantScore);

        for (Map.Entry<String, PlayerTurnData> entry : mParticipantScore.entrySet()) {
            String key = entry.getKey();
            PlayerTurnData value = entry.getValue();
            Participant participant = this.getParticipant(key);
            if (value != null && participant != null) {
                String userSolution;
                if (TextUtils.isEmpty(value.solution)) {
                    userSolution = getString(R.string.no_solution) + NEW_LINE;
                } else {
                    userSolution = value.solution;
                }
                String userResult;
                if (mFinishedParticipants.contains(key)) {
                    userResult = String.format(Locale.US, "%s%s%s", participant.getDisplayName(), NEW_LINE, userSolution);
                } else {
                    userResult = String.format(Locale.US, "%s%s(%s)%s", participant.getDisplayName(), NEW_LINE, getString(R.string.waiting_to_finish), NEW_LINE);
                }
                if (value.status == Participant.STATUS_LEFT) {
                    userResult = String.format(Locale.US, "%s%s(%s)%s", participant.getDisplayName(), NEW_LINE, getString(R.string.left_the_game), NEW_LINE);
                }
                sb.append(userResult);
                sb.append(NEW_LINE);
            }
        }

        ((TextView) findViewById(R.id.txt_single_player_game_result_user_solution)).setText(sb.toString().trim() + NEW_LINE);
    }

    /**
     * Stops all timers and shows the scoreboard. If the game wasn't already decided, the remaining
     * player wins with any points above zero, and the win is counted in stats and queued in the
     * outbox.
     */
    private void showAbandonedScreen() {
        if (mCountDownHander != null) {
            this.mCountDownHander.removeCallbacks(this.mCountDownRunnable);
        }

        if (mNextTurnHander != null) {
            this.mNextTurnHander.removeCallbacks(this.mNextTurnRunnable);
        }

        if (mNextGameHander != null) {
            this.mNextGameHander.removeCallbacks(this.mNextGameRunnable);
        }
        updateMultiplayerScores();
        this.setMultiplayerAbandonedControls();

        if (mGameState != GameState.FINISHED_GAME) {
            boolean doIWin = mPoints > 0 ? true : false;
            String roomMsg;
            if (doIWin && mGameState != GameState.FINISHED_GAME) {
                roomMsg = getString(R.string.room_is_empty) + NEW_LINE + NEW_LINE + getString(R.string.you_win);
                if (mMultiplayer) {
                    // Track number of Multiplayer Game Match Wins

                    mSaveGame.setMultiplayerMatchWonCount(mSaveGame.getMultiplayerMatchWonCount() + 1);
                    saveLocal();
                    saveToCloud();
                    mOutbox.mMultiplayerMatchWonCount += 1;
                    pushAccomplishments();
                }
            } else {
                roomMsg = getString(R.string.room_is_empty);
            }

            this.showFullScreenMessage(roomMsg, R.id.screen_game_result, 3000);
            ((TextView) findViewById(R.id.txt_single_player_game_result_game_status)).setText(roomMsg.trim() + NEW_LINE);
            ((TextView) findViewById(R.id.btn_single_player_quit)).setText(getString(R.string.quit));
            findViewById(R.id.txt_single_player_game_result_game_status).setVisibility(View.VISIBLE);
            mGameState = GameState.FINISHED_GAME;
        }

    }

    public ArrayList<Participant> getWinners() {
        ArrayList<Participant> winners = new ArrayList<Participant>();
        // Statuses are refreshed before sorting; the first entry after sortMapByValue is taken as
        // the top total, so the sort has to put the highest total first.
        for (Map.Entry<String, PlayerTurnData> entry : mParticipantScore.entrySet()) {
            String key = entry.getKey();
            PlayerTurnData value = entry.getValue();
            Participant participant = this.getParticipant(key);
            value.status = participant.getStatus();
            if (mDisconnectedParticipants.contains(key)) {
                value.status = Participant.STATUS_LEFT;
            }
            entry.setValue(value);
        }

        mParticipantScore = MiscUtils.sortMapByValue(mParticipantScore);
        Map.Entry<String, PlayerTurnData> firstEntry = mParticipantScore.entrySet().iterator().next();

        // No winner unless the top entry is still joined with at least 100 points; then every
        // joined player with that same total wins, so 104, 104 and 90 gives two winners while a
        // top score of 98 gives none.
        if (firstEntry != null && firstEntry.getValue().status == Participant.STATUS_JOINED) {
            int maxValue = firstEntry.getValue().totalScore;
            if (maxValue >= MULTIPLAYER_MAX_POINTS) {
                for (Map.Entry<String, PlayerTurnData> entry : mParticipantScore.entrySet()) {
                    String key = entry.getKey();
                    PlayerTurnData value = entry.getValue();
                    Participant participant = this.getParticipant(key);

                    value.status = participant.getStatus();
                    if (mDisconnectedParticipants.contains(key)) {
                        value.status = Participant.STATUS_LEFT;
                    }

                    if (value.totalScore == maxValue && value.status == Participant.STATUS_JOINED) {
                        winners.add(participant);
                    }
                }
            }
        }
        return winners;
    }

    /**
     * Runs on every device when a game should start; only the elected host counts the match, sends
     * S and generates the first problem, while the others wait for S and then X.
     */
    private void StartNewMultiplayerGame() {
        mHostID = getHostID();
        if (mHostID.equals(mMyId)) {
            // Track number of Multiplayer Game Match
            mSaveGame.setMultiplayerMatchCount(mSaveGame.getMultiplayerMatchCount() + 1);
            saveLocal();
            saveToCloud();
            AnalyticsUtils.TrackView(this, ConfigurationUtils.ANALYTICS_MULTIPLAYER_TITLE);
            broadcastStart();
            mIsHost = true;
            StartMultiplayerGame();
        }
    }

    // Shows a message on the waiting screen, then switches to the given screen
    // after the given delay.
    private void showFullScreenMessage(String message, final int next_screen_id, int duration) {
        // The switch is posted on a new local Handler that nothing keeps, so it fires after the
        // delay even if another screen was shown in between.
        this.switchToWaitingScreen(message);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                switchToScreen(next_screen_id);
            }
        }, duration);

    }

    @Override
    public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientId) {

    }

    /**
     * Solved problems are the turns that scored: the sum of the exact, 7-point and 5-point counts.
     */
    private void printStats() {
        int totalProblemsSolved = mSaveGame.getProblemExactSolvedCount() + mSaveGame.getProblem7ptsSolvedCount() + mSaveGame.getProblem5ptsSolvedCount();
        StringBuffer sb = new StringBuffer();
        sb.append(String.format(Locale.US, "%s: %d", getString(R.string.stats_current_xp), mSaveGame.getPoints()));
        sb.append(NEW_LINE);
        sb.append(String.format(Locale.US, "%s: %d", getString(R.string.stats_current_level), getLevel(mSaveGame.getPoints())));
        sb.append(NEW_LINE);
        sb.append(String.format(Locale.US, "%s: %d", getString(R.string.stats_total_problems), mSaveGame.getProblemCount()));
        sb.append(NEW_LINE);
        sb.append(String.format(Locale.US, "%s: %d", getString(R.string.stats_problems_solved), totalProblemsSolved));
        sb.append(NEW_LINE);

        sb.append(String.format(Locale.US, "%s: %d", getString(R.string.stats_exact_solutions), mSaveGame.getProblemExactSolvedCount()));
        sb.append(NEW_LINE);
        sb.append(String.format(Locale.US, "%s: %d", getString(R.string.stats_7_pts_solutions), mSaveGame.getProblem7ptsSolvedCount()));
        sb.append(NEW_LINE);
        sb.append(String.format(Locale.US, "%s: %d", getString(R.string.stats_5_pts_solutions), mSaveGame.getProblem5ptsSolvedCount()));
        sb.append(NEW_LINE);
        sb.append(String.format(Locale.US, "%s: %d", getString(R.string.stats_multiplayer_games), mSaveGame.getMultiplayerMatchCount()));
        sb.append(NEW_LINE);
        sb.append(String.format(Locale.US, "%s: %d", getString(R.string.stats_multiplayer_wins), mSaveGame.getMultiplayerMatchWonCount()));
        sb.append(NEW_LINE);
        ((TextView) findViewById(R.id.txt_stats)).setText(sb.toString());

    }

    /**
     * Two banners and one interstitial are created and start loading at start-up; the interstitial
     * is shown after quitting a game.
     */
    private void setAdViews() {
        mainMenuAdView = this.setAdView(R.id.main_menu_adview_layout, "ca-app-pub-0000000000000000/0000000001");
        gameResultAdView = this.setAdView(R.id.single_player_result_adview_layout, "ca-app-pub-0000000000000000/0000000002");
        interstitialAd = this.setInterstitialAd("ca-app-pub-0000000000000000/0000000003");
    }

    /**
     * Creates a banner, adds it to the given layout and starts loading it; the caller keeps it so
     * onDestroy can destroy it.
     */
    private AdView setAdView(int layoutID, String adUnitID) {
        AdView adView = new AdView(this);
        adView.setAdUnitId(adUnitID);
        adView.setAdSize(AdSize.BANNER);
        LinearLayout layout = (LinearLayout) findViewById(layoutID);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return adView;
    }

    private InterstitialAd setInterstitialAd(String adUnitID) {
        InterstitialAd interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(adUnitID);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        return interstitial;
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    // Shows the interstitial if it is loaded, then loads a new one.
    private void displayInterstitial() {
        // An ad that hasn't loaded yet is skipped rather than waited for, so quitting never blocks
        // on it.
        if(interstitialAd != null){
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                interstitialAd = setInterstitialAd("ca-app-pub-0000000000000000/0000000003");
            }
        }
    }

    /**
     * Serializes as "target,n1,...,n6", e.g. "412,25,3,7,1,9,2"; used for saves and the X message
     * and parsed back by splitting on commas.
     */
    private String generateProblemString(Problem problem) {
        String strTarget = String.valueOf(problem.Target);
        String strNumbers = "";
        for (Value number : problem.Numbers) {
            if (TextUtils.isEmpty(strNumbers)) {
                strNumbers = String.valueOf(number.value);
            } else {
                strNumbers += "," + String.valueOf(number.value);
            }
        }
        String strProblem = String.format(Locale.US, "%s,%s", strTarget, strNumbers);
        return strProblem;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saves a running single-player or time-trial game when the system records instance state,
        // unless the user left on purpose: onUserLeaveHint has then raised mUserLeaveHint and
        // deleted older saves.
        if (!mUserLeaveHint) {
            if (mGameState != GameState.IDLE && mGameState != GameState.FINISHED_GAME) {
                if (!mMultiplayer) {
                    if (mProblem != null) {
                        if (mGameType == GameType.SINGLE_PLAYER) {
                            saveLocalState();
                        } else if (mGameType == GameType.TIME_TRIAL) {
                            saveTimeTrialLocalState();
                        }
                    }

                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d(TAG, "onUserLeaveHint");
        mUserLeaveHint = true;
        // Leaving a running single-player game on purpose deletes the saved games of both modes,
        // unless the quit dialog just made a save or a sign-in is under way; multiplayer and the
        // idle menu keep saves.
        if (!mMultiplayer && !mIsSaving && !mIsSigningIn) {
            if (mGameState != GameState.IDLE) {
                if (mSaveGameState != null) {
                    SharedPreferences sp = getSharedPreferences(SAVE_GAME_STATE_PREFERENCE_KEY, MODE_PRIVATE);
                    mSaveGameState.clear(sp, SAVE_GAME_STATE_PREFERENCE_KEY);
                    mSaveGameState = null;
                }
                if (mSaveGameTimeTrialState != null) {
                    SharedPreferences sp = getSharedPreferences(SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY, MODE_PRIVATE);
                    mSaveGameTimeTrialState.clear(sp, SAVE_TIME_TRIAL_GAME_STATE_PREFERENCE_KEY);
                    mSaveGameTimeTrialState = null;
                }
            }
        }

    }

    /**
     * Counts lines, accepting \r\n, \r or \n; null or blank text counts 0, and "25 + 5 = 30\r\n30
     * * 3 = 90\r\n" counts 2 because split drops trailing empty strings.
     */
    private int getLineCount(String text) {
        int lineCount = 0;
        if (text != null && !TextUtils.isEmpty(text.trim())) {

            String[] lines = text.split("\r\n|\r|\n");

            lineCount = lines.length;
        }
        return lineCount;
    }

    /**
     * Runs ProblemSolver off the UI thread and acts on its result back on the UI thread.
     */
    private class SolveProblemTask extends AsyncTask<Problem, Void, Value[]> {
        Problem problem = null;

        public SolveProblemTask() {

        }

        @Override
        @SuppressWarnings("unchecked")
        protected Value[] doInBackground(Problem... items) {
            Problem problem = items[0];
            // Kept so onPostExecute can tell whether this problem is still the current one.
            this.problem = problem;
            ProblemSolver problemSolver = new ProblemSolver(problem);
            return problemSolver.Solve();

        }

        @Override
        protected void onPostExecute(Value[] result) {
            // A solve that ends after a new problem was made belongs to a turn that is over.
            if (problem != mProblem) {
                return;
            }
            boolean isPerfectSolutionFound;
            // When the first result misses the target, the target is moved to that result and the
            // same problem is solved again with it; a target of 997 whose closest result is 995
            // becomes 995.
            if (result[0].value == problem.Target) {
                isPerfectSolutionFound = true;

            } else {
                isPerfectSolutionFound = false;
                problem.Target = result[0].value;
            }
            mProblem = problem;
            if (mMultiplayer) {
                if (mIsHost) {
                    if (!isPerfectSolutionFound) {
                        new SolveProblemTask().execute(problem);
                    } else {
                        SetProblemResults(result);
                    }

                    // The game opens on the first result only: startGame sets PLAYING, so the
                    // second run just fills in the solutions. The host broadcasts the problem,
                    // adjusted target included, before its own clock starts.
                    if (mGameState == GameState.GENERATING_PROBLEM) {
                        broadcastProblem(mProblem);
                        SetGamePlayFragment();
                        startGame(true);
                    }
                } else {
                    // Other devices already started from the host's message and only show the
                    // solutions here.
                    SetProblemResults(result);
                }
            } else {

                if (!isPerfectSolutionFound) {
                    new SolveProblemTask().execute(problem);
                } else {
                    SetProblemResults(result);
                }

                if (mGameState == GameState.GENERATING_PROBLEM) {
                    SetGamePlayFragment();
                    startGame(false);
                }
            }

        }
    }

}
