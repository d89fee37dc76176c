/*
 * Stand-in for Google's game services sign-in helper (basegameutils), which can't be had here.
 * Sign-in is a flag kept in the process: no account, no network. Results are posted to the main
 * thread after the call or start that caused them, as the real service answers later.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.games.GamesClient;

/**
 * Subclasses name the clients they want and are created. Each start, user sign-in or reconnect
 * then has onSignInSucceeded or onSignInFailed posted, chosen by the stored sign-in flag.
 */
public abstract class BaseGameActivity extends Activity {
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_APPSTATE = 4;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mRequestedClients;
    private GamesClient mGamesClient;
    private AppStateClient mAppStateClient;
    private boolean mSignedIn = false;
    private boolean mDebugLog = false;
    private String mDebugTag = "BaseGameActivity";

    protected BaseGameActivity(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGamesClient = new GamesClient();
        mAppStateClient = new AppStateClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
        reportSignIn();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGamesClient.setConnected(false);
    }

    public GamesClient getGamesClient() {
        return mGamesClient;
    }

    public AppStateClient getAppStateClient() {
        return mAppStateClient;
    }

    public void enableDebugLog(boolean enabled, String tag) {
        mDebugLog = enabled;
        mDebugTag = tag;
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    public void beginUserInitiatedSignIn() {
        mSignedIn = true;
        reportSignIn();
    }

    public void signOut() {
        mSignedIn = false;
        mGamesClient.setConnected(false);
        debugLog("Signed out.");
    }

    /**
     * The argument is ignored. The real helper reconnects the named clients, but this only posts
     * the current sign-in result again.
     */
    public void reconnectClients(int whichClients) {
        reportSignIn();
    }

    /** Nothing launches the app from an invitation here. */
    public String getInvitationId() {
        return null;
    }

    protected void showAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }

    protected void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    private void reportSignIn() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mGamesClient.setConnected(mSignedIn);
                debugLog("Clients " + mRequestedClients + (mSignedIn ? " connected." : " not signed in."));
                if (mSignedIn) {
                    onSignInSucceeded();
                } else {
                    onSignInFailed();
                }
            }
        });
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(mDebugTag, message);
        }
    }
}
