/*
 * Three solution-entry states, declared in this order: first number, operation, second number.
 */
package com.dalradex.utils;

public enum GamePlayUserSolutionState {
    FIRST_NUMBER, OPERATION, SECOND_NUMBER
}
