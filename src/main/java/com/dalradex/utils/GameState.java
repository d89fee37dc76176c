package com.dalradex.utils;

/**
 * Phases of a game. getValue() is the number stored in SaveGameState, read back as an index into
 * values().
 */
public enum GameState {
    IDLE, GENERATING_PROBLEM, PLAYING, FINISHED_TURN, FINISHED_GAME;

    public int getValue() {
        return ordinal();
    }
}
