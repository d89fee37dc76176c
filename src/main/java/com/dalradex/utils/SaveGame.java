/*
 * Keeps a player's totals and converts them to and from versioned JSON, either as a string, as raw
 * bytes or through a SharedPreferences entry. Every load path ends in loadFromJson and every store
 * path starts from toString, so the two must agree on the keys and on SERIAL_VERSION. unionWith
 * merges two saves by keeping the whole record of whichever side has more points.
 */
package com.dalradex.utils;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGame {
  /**
   * Written into every serialized save. loadFromJson accepts only an exact match, so changing this
   * value makes older stored data fail to load.
   */
  private static final String SERIAL_VERSION = "1.1";
  private static final String VERSION_KEY = "version";
  private static final String POINTS_KEY = "points";
  private static final String PROBLEM_COUNT_KEY = "pc";
  private static final String PROBLEM_EXACT_SOLVED_COUNT_KEY = "psec";
  private static final String PROBLEM_7_PTS_SOLVED_COUNT_KEY = "ps7c";
  private static final String PROBLEM_5_PTS_SOLVED_COUNT_KEY = "ps5c";
  private static final String MULTIPLAYER_MATCH_COUNT_KEY = "mc";
  private static final String MULTIPLAYER_MATCH_WON_COUNT_KEY = "mwc";

  private int mPoints;
  private int mProblemCount;
  private int mProblemExactSolvedCount;
  private int mProblem7ptsSolvedCount;
  private int mProblem5ptsSolvedCount;
  private int mMultiplayerMatchCount;
  private int mMultiplayerMatchWonCount;


  public SaveGame() {
  }

  public void setPoints(int points) {
    this.mPoints = points;
  }

  public int getPoints() {
    return mPoints;
  }

  public int getProblemCount() {
    return mProblemCount;
  }

  public void setProblemCount(int problemCount) {
    this.mProblemCount = problemCount;
  }

  public int getProblemExactSolvedCount() {
    return mProblemExactSolvedCount;
  }

  public void setProblemExactSolvedCount(int problemExactSolvedCount) {
    this.mProblemExactSolvedCount = problemExactSolvedCount;
  }

  public int getProblem7ptsSolvedCount() {
    return mProblem7ptsSolvedCount;
  }

  public void setProblem7ptsSolvedCount(int problem7ptsSolvedCount) {
    this.mProblem7ptsSolvedCount = problem7ptsSolvedCount;
  }

  public int getProblem5ptsSolvedCount() {
    return mProblem5ptsSolvedCount;
  }

  public void setProblem5ptsSolvedCount(int problem5ptsSolvedCount) {
    this.mProblem5ptsSolvedCount = problem5ptsSolvedCount;
  }

  public int getMultiplayerMatchCount() {
    return mMultiplayerMatchCount;
  }

  public void setMultiplayerMatchCount(int multiplayerMatchCount) {
    this.mMultiplayerMatchCount = multiplayerMatchCount;
  }

  public int getMultiplayerMatchWonCount() {
    return mMultiplayerMatchWonCount;
  }

  public void setMultiplayerMatchWonCount(int multiplayerMatchWonCount) {
    this.mMultiplayerMatchWonCount = multiplayerMatchWonCount;
  }

  public SaveGame(byte[] data) {
    if(data != null) {
      // Decodes with the platform default charset, the same one toBytes encodes with.
      loadFromJson(new String(data));
    }
  }

  public SaveGame(String serializedData) {
    if(serializedData != null)
      loadFromJson(serializedData);
  }

  public SaveGame(SharedPreferences sp,String saveKey) {
    // An absent key gives "", which loads nothing and leaves points at 0.
    loadFromJson(sp.getString(saveKey, ""));
  }

  public void loadFromJson(String serializedData) {
    // Resetting first means empty input or a parse error leaves points at 0. zero clears only
    // mPoints, so the other counters keep whatever they held before.
    zero();
    if(serializedData == null || serializedData.trim().equals("")) {
      
    }else {
      try {
        JSONObject obj = new JSONObject(serializedData);
        // getString throws JSONException when "version" is missing; the catch below only logs it,
        // so unversioned data is ignored.
        String version = obj.getString(VERSION_KEY);
        if(version.equals(SERIAL_VERSION)) {
          // optInt gives 0 for any absent key, so a partial object still loads.
          mPoints = obj.optInt(POINTS_KEY);
          mProblemCount = obj.optInt(PROBLEM_COUNT_KEY);
          mProblemExactSolvedCount = obj.optInt(PROBLEM_EXACT_SOLVED_COUNT_KEY);
          mProblem7ptsSolvedCount = obj.optInt(PROBLEM_7_PTS_SOLVED_COUNT_KEY);
          mProblem5ptsSolvedCount = obj.optInt(PROBLEM_5_PTS_SOLVED_COUNT_KEY);
          mMultiplayerMatchCount = obj.optInt(MULTIPLAYER_MATCH_COUNT_KEY);
          mMultiplayerMatchWonCount = obj.optInt(MULTIPLAYER_MATCH_WON_COUNT_KEY);
        } else {
          // This RuntimeException is not caught by the handlers below, so a version mismatch
          // propagates out of loadFromJson and out of any constructor that called it.
          throw new RuntimeException("Unexpected loot format " + version);
        }
      } catch (JSONException ex) {
        ex.printStackTrace();
      }catch (NumberFormatException ex) {
        ex.printStackTrace();
      }
    }
  }

  public byte[] toBytes() {
      return this.toString().getBytes();
  }

  @Override
  public String toString() {
      try {
          JSONObject obj = new JSONObject();
          obj.put(VERSION_KEY, SERIAL_VERSION);
          obj.put(POINTS_KEY, mPoints);
          obj.put(PROBLEM_COUNT_KEY, mProblemCount);
          obj.put(PROBLEM_EXACT_SOLVED_COUNT_KEY, mProblemExactSolvedCount);
          obj.put(PROBLEM_7_PTS_SOLVED_COUNT_KEY, mProblem7ptsSolvedCount);
          obj.put(PROBLEM_5_PTS_SOLVED_COUNT_KEY, mProblem5ptsSolvedCount);
          obj.put(MULTIPLAYER_MATCH_COUNT_KEY, mMultiplayerMatchCount);
          obj.put(MULTIPLAYER_MATCH_WON_COUNT_KEY, mMultiplayerMatchWonCount);
          return obj.toString();
      } catch (JSONException ex) {
          ex.printStackTrace();
          throw new RuntimeException("Error converting save data to JSON.", ex);
      }
  }

  /**
   * Returns a new object and modifies neither input. Fields are not merged one by one: the record
   * with strictly more points wins in full, and on a tie this side is kept. Example: with 120
   * points here against 80 the result copies this object, and with 80 against 120 every counter
   * comes from that.
   */
  public SaveGame unionWith(SaveGame that) {
    // clone copies all seven fields, so the tie case needs no further work.
    SaveGame newSave = this.clone();

    // replace data of newSave if points are greater in other save
    if(that.mPoints > this.mPoints) {
    	newSave.mPoints = that.mPoints;
    	newSave.mProblemCount = that.mProblemCount;
    	newSave.mProblemExactSolvedCount = that.mProblemExactSolvedCount;
    	newSave.mProblem7ptsSolvedCount = that.mProblem7ptsSolvedCount;
    	newSave.mProblem5ptsSolvedCount = that.mProblem5ptsSolvedCount;
    	newSave.mMultiplayerMatchCount = that.mMultiplayerMatchCount;
    	newSave.mMultiplayerMatchWonCount = that.mMultiplayerMatchWonCount;
    }

    return newSave;
  }

  @Override
  public SaveGame clone() {
    SaveGame newSave = new SaveGame();

    newSave.mPoints = this.mPoints;
    newSave.mProblemCount = this.mProblemCount;
    newSave.mProblemExactSolvedCount = this.mProblemExactSolvedCount;
    newSave.mProblem7ptsSolvedCount = this.mProblem7ptsSolvedCount;
    newSave.mProblem5ptsSolvedCount = this.mProblem5ptsSolvedCount;
    newSave.mMultiplayerMatchCount = this.mMultiplayerMatchCount;
    newSave.mMultiplayerMatchWonCount = this.mMultiplayerMatchWonCount;

    return newSave;
  }

  /**
   * Clears only the points total, which is the one field isZero checks.
   */
  public void zero() {
    mPoints = 0;
  }

  public boolean isZero() {
    return mPoints == 0;
  }

  public void save(SharedPreferences sp,String saveKey) {
    SharedPreferences.Editor spe = sp.edit();
    spe.putString(saveKey, this.toString());
    spe.commit();
  }
}
