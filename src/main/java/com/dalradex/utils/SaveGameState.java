/*
 * Snapshot of a game in progress, holding a state code, seconds left, lives, points, the problem
 * text and the user's best solution with its target. It is serialized as versioned JSON through
 * bytes, strings or a SharedPreferences entry. Loading goes through loadFromJson and storing
 * through toString. clear blanks the stored entry, so the next load from SharedPreferences finds
 * nothing.
 */
package com.dalradex.utils;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGameState {
  private static final String SERIAL_VERSION = "1.1";
  private static final String VERSION_KEY = "version";
  private static final String GAME_STATE_KEY = "game_state";
  private static final String SECONDS_LEFT_KEY = "seconds_left";
  private static final String USER_LIVES_KEY = "user_lives";
  private static final String POINTS_KEY = "points";
  private static final String PROBLEM_KEY = "problem";
  private static final String GAME_PLAY_CURRENT_USER_BEST_SOLUTION_TARGET_KEY = "best_solution_target";
  private static final String GAME_PLAY_CURRENT_USER_BEST_SOLUTION_KEY = "best_solution";

  private int gameState;
  private int secondsLeft;
  private int userLives;
  private int points;
  private String problem;
  private int gamePlayCurrentUserBestSolutionTarget;
  private String gamePlayCurrentUserBestSolution;

  public int getGameState() {
    return gameState;
  }

  public void setGameState(int gameState) {
    this.gameState = gameState;
  }

  public int getSecondsLeft() {
    return secondsLeft;
  }

  public void setSecondsLeft(int secondsLeft) {
    this.secondsLeft = secondsLeft;
  }

  public int getUserLives() {
    return userLives;
  }

  public void setUserLives(int userLives) {
    this.userLives = userLives;
  }

  public int getPoints() {
    return points;
  }

  public void setPoints(int points) {
    this.points = points;
  }

  public String getProblem() {
    return problem;
  }

  public void setProblem(String problem) {
    this.problem = problem;
  }

  public int getGamePlayCurrentUserBestSolutionTarget() {
    return gamePlayCurrentUserBestSolutionTarget;
  }

  public void setGamePlayCurrentUserBestSolutionTarget(int gamePlayCurrentUserBestSolutionTarget) {
    this.gamePlayCurrentUserBestSolutionTarget = gamePlayCurrentUserBestSolutionTarget;
  }

  public String getGamePlayCurrentUserBestSolution() {
    return gamePlayCurrentUserBestSolution;
  }

  public void setGamePlayCurrentUserBestSolution(String gamePlayCurrentUserBestSolution) {
    this.gamePlayCurrentUserBestSolution = gamePlayCurrentUserBestSolution;
  }

  public SaveGameState() {
  }

  public SaveGameState(byte[] data) {
    if(data != null) {
      loadFromJson(new String(data));
    }
  }

  public SaveGameState(String serializedData) {
    if(serializedData != null)
      loadFromJson(serializedData);
  }

  public SaveGameState(SharedPreferences sp,String saveKey) {
    loadFromJson(sp.getString(saveKey, ""));
  }

  public void loadFromJson(String serializedData) {
    // Nothing is reset first: on empty input every field keeps its previous value, which is 0 or
    // null for a new object.
    if(serializedData == null || serializedData.trim().equals("")) {
      
    }else {
      try {
        JSONObject obj = new JSONObject(serializedData);
        // A missing "version" throws JSONException, which is only logged, and all fields are left
        // untouched.
        String version = obj.getString(VERSION_KEY);
        if(version.equals(SERIAL_VERSION)) {
          gameState = obj.optInt(GAME_STATE_KEY);
          secondsLeft = obj.optInt(SECONDS_LEFT_KEY);
          userLives = obj.optInt(USER_LIVES_KEY);
          points = obj.optInt(POINTS_KEY);
          // optString returns "" when the key is absent, so after a successful load the problem
          // text is a string rather than null.
          problem = obj.optString(PROBLEM_KEY);
          gamePlayCurrentUserBestSolutionTarget = obj.optInt(GAME_PLAY_CURRENT_USER_BEST_SOLUTION_TARGET_KEY);
          gamePlayCurrentUserBestSolution = obj.optString(GAME_PLAY_CURRENT_USER_BEST_SOLUTION_KEY);

        } else {
          // Not caught by the handlers below, so a version mismatch escapes loadFromJson and the
          // constructors as an unchecked exception.
          throw new RuntimeException("Unexpected loot format " + version);
        }
      } catch (JSONException ex) {
        ex.printStackTrace();
      }catch (NumberFormatException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Uses the platform default charset, matching the byte[] constructor.
   */
  public byte[] toBytes() {
      return this.toString().getBytes();
  }

  @Override
  public String toString() {
      try {
          JSONObject obj = new JSONObject();
          obj.put(VERSION_KEY, SERIAL_VERSION);
          obj.put(GAME_STATE_KEY, gameState);
          obj.put(SECONDS_LEFT_KEY, secondsLeft);
          obj.put(USER_LIVES_KEY, userLives);
          obj.put(POINTS_KEY, points);
          // With Android's JSONObject, putting a null value removes the key instead of storing it,
          // so a null problem or solution reads back as "".
          obj.put(PROBLEM_KEY, problem);
          obj.put(GAME_PLAY_CURRENT_USER_BEST_SOLUTION_TARGET_KEY, gamePlayCurrentUserBestSolutionTarget);
          obj.put(GAME_PLAY_CURRENT_USER_BEST_SOLUTION_KEY, gamePlayCurrentUserBestSolution);

          return obj.toString();
      } catch (JSONException ex) {
          ex.printStackTrace();
          throw new RuntimeException("Error converting save data to JSON.", ex);
      }
  }

  public void save(SharedPreferences sp,String saveKey) {
    SharedPreferences.Editor spe = sp.edit();
    spe.putString(saveKey, this.toString());
    spe.commit();
  }

  /**
   * Writes "" instead of removing the key, and loadFromJson treats that as empty input, so a
   * SaveGameState built from the same sp and saveKey keeps its default values.
   */
  public void clear(SharedPreferences sp,String saveKey) {
    SharedPreferences.Editor spe = sp.edit();
    spe.putString(saveKey, "");
    spe.commit();
  }
}
