package com.dalradex.utils;

/**
 * Target and numbers passed to ProblemSolver. The array is kept as given.
 */
public class Problem {

	/** The target to be calculated */
	public int Target;

	/** The array of numbers to be used. */
	public Value[] Numbers;

	/** Constructs a new problem to solve.
	  * @param target The target to be found.
	  * @param numbers The numbers to use.
	  */
	public Problem(int target, Value[] numbers) {
		this.Target = target;
		this.Numbers = numbers;
	}
}
