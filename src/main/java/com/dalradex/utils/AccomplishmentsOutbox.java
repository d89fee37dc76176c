/*
 * Holds progress counters and unlock flags in public fields and stores them as a JSON string under
 * a SharedPreferences key chosen by the caller. The SharedPreferences constructor reads that
 * string and passes it to loadFromJson, and save writes back the output of toString. Only the
 * solutions count, multiplayer wins and the two point totals go through JSON; the consecutive
 * count and the unlock flags live in memory only.
 */
package com.dalradex.utils;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class AccomplishmentsOutbox {
	private static final String SOLUTIONS_COUNT_KEY = "solutionsCount";
	private static final String MULTIPLAYER_MATCH_WON_COUNT_KEY = "multiplayerMatchWonCount";
	private static final String SINGLE_PLAYER_POINTS_KEY = "singlePlayerPoints";
	private static final String TIME_TRIAL_POINTS_KEY = "timeTrialPoints";
	/*************************************************************************/
	/* Data members
    /*************************************************************************/
	// solutions count
	public int mSolutionsCount = 0;
	// consecutive solutions count
	public int mConsecutiveSolutionsCount = 0;
	// multiplayer games won
	public int mMultiplayerMatchWonCount = 0;
	// single player points
	public int mSinglePlayerPoints = -1;
	// time trial points
	public int mTimeTrialPoints = -1;
	// unlock status
	public boolean mIsConsecutive3SolutionsUnlocked = false;
	public boolean mIsConsecutive5SolutionsUnlocked = false;
	public boolean mIsConsecutive10SolutionsUnlocked = false;
	public boolean mIsOneShotUnlocked = false;
	public boolean mIsTwoStepsUnlocked = false;

	public AccomplishmentsOutbox() {
		
	}
	// Init data from sharedPreferences
	public AccomplishmentsOutbox(SharedPreferences sp,String saveKey) {
		// A missing key gives "", which loadFromJson treats as nothing to load, so every field
		// keeps its initial value.
		loadFromJson(sp.getString(saveKey, ""));
	}
	// Load data from json string
	public void loadFromJson(String json) {
		if(json == null || json.trim().equals("")) {
			// do nothing
		}else {
			try {
                JSONObject obj = new JSONObject(json);
                // optInt returns 0 for an absent key, so stored JSON without the points keys sets
                // the points to 0 instead of keeping -1.
                mSolutionsCount = obj.optInt(SOLUTIONS_COUNT_KEY);
                mMultiplayerMatchWonCount = obj.optInt(MULTIPLAYER_MATCH_WON_COUNT_KEY);
                mSinglePlayerPoints = obj.optInt(SINGLE_PLAYER_POINTS_KEY);
                mTimeTrialPoints = obj.optInt(TIME_TRIAL_POINTS_KEY);
                
            } catch (JSONException ex) {
                ex.printStackTrace();
            }catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
		}
	}
	public boolean isEmpty() {
		// True only for the initial state, where -1 in the point totals means no score was
		// recorded. Example: a new instance is empty, but one loaded from {"solutionsCount":0}
		// gets points of 0 and is not empty.
		return (mSolutionsCount == 0)
				&& (mMultiplayerMatchWonCount == 0)
				&& !mIsConsecutive3SolutionsUnlocked
				&& (mSinglePlayerPoints < 0)
				&& (mTimeTrialPoints < 0);
	}
	// Convert this object to a json string
	@Override
	public String toString() {
		try {
            JSONObject obj = new JSONObject();
            obj.put(SOLUTIONS_COUNT_KEY, mSolutionsCount);
            obj.put(SINGLE_PLAYER_POINTS_KEY, mSinglePlayerPoints);
            obj.put(TIME_TRIAL_POINTS_KEY, mTimeTrialPoints);
            obj.put(MULTIPLAYER_MATCH_WON_COUNT_KEY, mMultiplayerMatchWonCount);
            return obj.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            throw new RuntimeException("Error converting save data to JSON.", ex);
        }
	}
	// Save all data in this object to sharedPreferences
	public void save(SharedPreferences sp,String saveKey) {
		SharedPreferences.Editor spe = sp.edit();
    	spe.putString(saveKey, this.toString());
    	// commit writes synchronously on the calling thread, and its boolean result is ignored.
    	spe.commit();
	}	
}
