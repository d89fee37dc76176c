/*
 * Holds one turn's score, running total, solution text and status, and sorts with the lower status
 * first.
 */
package com.dalradex.utils;

public class PlayerTurnData implements Comparable<PlayerTurnData> {

    public int turnScore;
    public int totalScore;
    public String solution;
    public int status;

    public PlayerTurnData(int turnScore, int totalScore, String solution) {
        this.turnScore = turnScore;
        this.totalScore = totalScore;
        this.solution = solution;
    }


    // Orders by ascending status, then by descending total score
    @Override
    public int compareTo(PlayerTurnData another) {
        // Example: status 0 sorts before status 1. With equal status, a total of 50 sorts before
        // 30, since 30-50 is negative.
        if (another.status != status)
            return status - another.status;
        else
            return another.totalScore - totalScore;
    }
}
