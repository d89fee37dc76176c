package com.dalradex.utils;

/**
 * The single-player modes: the plain game with three lives, and the time trial.
 */
public enum GameType {
    SINGLE_PLAYER, TIME_TRIAL
}
