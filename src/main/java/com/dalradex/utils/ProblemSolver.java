package com.dalradex.utils;

import java.util.Arrays;

/**
 * Searches by combining two values at a time with +, -, × and /. It keeps up to ten expressions
 * that share the smallest distance from the target. Pruning rules skip orderings that only rebuild
 * an expression already tried.
 */
public class ProblemSolver {
    /** Note maximum number of numbers. */
    int numberCount = 6;
    /** Note best results. */
    Value[] bestResults = new Value[10];
    /** Note best result index. */
    int bestResultIndex = 0;
    /** Note target. */
    private int target;
    /** Smallest distance from the target found so far. */
    private int best;
    /** Note numbers. */
    Value[] numbers;
    /** Number of values left when the best results were found. */
    private int length;

    /**
     * Constructs a new problem solver from a problem.
     * 
     * @param problem
     *            The problem to solve.
     */
    public ProblemSolver(Problem problem) {
        target = problem.Target;
        // best starts at the target, so only results with distance ≤ target qualify. For target
        // 500, that means values from 0 to 1000.
        best = target;
        numbers = problem.Numbers;
        length = numbers.length;
    }

    /**
     * Solves the problem.
     * 
     * @return An array of the best solutions found.
     */
    public Value[] Solve() {
        // 12 is twice six numbers. Each level decrements it, so a value made later has a lower
        // order, which Value.after relies on.
        find(numbers, 12);
        // This is the internal array. Unused slots are null, and calling Solve again continues
        // from the current best.
        return bestResults;
    }

    /**
     * The recursive find function.
     * 
     * @param n
     *            The array of numbers to use.
     * @param order
     *            The count down order (2*total number of numbers).
     */
    private void find(Value[] n, int order) {
        // Note next order.
        order--;
        // Perform permutations.
        for (int i = 0; i < n.length; i++) {
            // Note first operand.
            Value a = n[i];
            int aValue = a.value;
            for (int j = 0; j < n.length; j++) {
                // Note second operand.
                if (i == j) {
                    continue;
                }
                Value b = n[j];
                int bValue = b.value;
                // Note values.
                if (aValue < bValue) {
                    // Requiring a ≥ b keeps subtraction non-negative and tries each commutative
                    // operation once per distinct pair.
                    continue;
                }
                // Skips a pairing when a was built after b or after b's operands, since the same
                // expression is reached in another order.
                if (a.op != null && a.after(b)) {
                    continue;
                }
                if (a.scan(b)) {
                    continue;
                }
                // Note that we only multiply by 2 or more.
                if (!(b.op == Value.TIMES || b.op == Value.DIVIDE) && bValue > 1) {
                    // Note that we never multiply after a division.
                    if (a.op != Value.DIVIDE && (a.op != Value.TIMES || b.lower(a.right))) {
                        // Note the new value.
                        int nv = aValue * bValue;
                        // Note the new value.
                        Value nw = new Value(order, nv, a, Value.TIMES, b);
                        // Check the value.
                        check(n, i, j, nv, nw);
                        // Note is it the target.
                        if (nv == target) {
                            // Returns from this level only. Callers keep looping and may add
                            // further results at the target.
                            return; // Found - return.
                        }
                        // Resolve the new problem but only if there is something left to do.
                        if (n.length > 2) {
                            resolve(n, order, i, j, nw);
                        }
                    }
                    // Check that we divide exactly.
                    if ((a.op != Value.DIVIDE || b.lower(a.right)) && aValue % bValue == 0) {
                        // Note the new value.
                        int nv = aValue / bValue;
                        // Check that the result is interesting.
                        if (nv != bValue) {
                            // Note the new value.
                            Value nw = new Value(order, nv, a, Value.DIVIDE, b);
                            // check the value.
                            check(n, i, j, nv, nw);
                            // Check the result.
                            if (nv == target) {
                                return; // Found - return.
                            }
                            // Resolve the new problem but only if there is something left to do.
                            if (n.length > 2) {
                                resolve(n, order, i, j, nw);
                            }
                        }
                    }
                }

                // Note simplification possibilities.
                if (!(b.op == Value.PLUS || b.op == Value.MINUS)) {
                    // Note that we never add after a subtract - this is
                    // because of the case: (A-B)+C = (A+C)-B
                    if (a.op != Value.MINUS && (a.op != Value.PLUS || b.lower(a.right))) {
                        // Note the new value.
                        int nv = aValue + bValue;
                        // Note the new value.
                        Value nw = new Value(order, nv, a, Value.PLUS, b);
                        // check the value.
                        check(n, i, j, nv, nw);
                        // Note if it is the target.
                        if (nv == target) {
                            return; // Found - return.
                        }
                        // Resolve the new problem but only if there is something left to do.
                        if (n.length > 2) {
                            resolve(n, order, i, j, nw);
                        }
                    }
                    if (a.op != Value.MINUS || b.lower(a.right)) {
                        // Note the new value.
                        int nv = aValue - bValue;
                        // Check the value.
                        if (nv == 0 || nv == bValue) {
                            continue;
                        }
                        // Note the new value.
                        Value nw = new Value(order, nv, a, Value.MINUS, b);
                        // check the value.
                        check(n, i, j, nv, nw);
                        // Check the result.
                        if (nv == target) {
                            return; // Found - return.
                        }
                        // Check that the result is interesting and there is
                        // a reason to do it.
                        if (nv <= 1 || n.length <= 2) {
                            continue;
                        }
                        // Resolve the new problem.
                        resolve(n, order, i, j, nw);
                    }
                }
            }
        }
    }

    /**
     * Checks a potential new result. If it it good then it is stored in
     * bestResult.
     * 
     * @param n
     *            The current array.
     * @param i
     *            The first item removed.
     * @param j
     *            The second item removed.
     * @param v
     *            The new value.
     * @param nw
     *            The new result
     */
    private void check(Value[] n, int i, int j, int v, Value nw) {
        // Check to see if it is worse or better than we have so far.
        int d = v - target;
        // For example, target 500 and v 497 give d = 3.
        if (d < 0) {
            d = -d; // Absolute difference.
        }
        // A result at the same distance is kept only if at least as many values remained, so using
        // fewer numbers wins.
        if (d > best || (d == best && n.length < length)) {
            return;
        }
        // Check that we could not have reached this earlier on other
        // operations.
        for (int x = 0; x < n.length; x++) {
            if (x == i || x == j) {
                continue;
            }
            // Drops a result when another remaining value shows the same expression is reachable
            // through an earlier combination.
            if (nw.after(n[x]) || n[x].scan(nw)) {
                return;
            }
        }
        // Note if this is a better result.
        if (d < best || n.length > length) {
            clearBestResults();
        }
        best = d;
        length = n.length;
        addBestResult(nw);
        return;
    }

    /**
     * Used to reduce the current problem by two values into a new resolve again
     * problem.
     * 
     * @param n
     *            The current values.
     * @param order
     *            The current countdown order.
     * @param i
     *            The first index used.
     * @param j
     *            The second index used.
     * @param nw
     *            The new value to be added to the solution.
     */
    private void resolve(Value[] n, int order, int i, int j, Value nw) {
        // Note a new array.
        Value[] m = new Value[n.length - 1];
        // Construct the array (less the first and second items).
        if (i < j) {
            // Drops the higher index and puts nw in the lower slot. For example, [a,b,c,d] with
            // i=1, j=3 becomes [a,nw,c].
            System.arraycopy(n, 0, m, 0, j);
            System.arraycopy(n, j + 1, m, j, m.length - j);
            m[i] = nw;
        } else {
            System.arraycopy(n, 0, m, 0, i);
            System.arraycopy(n, i + 1, m, i, m.length - i);
            m[j] = nw;
        }
        // Resolve the problem.
        find(m, order);
    }

    // Clears best results.
    private void clearBestResults() {
        Arrays.fill(bestResults, null);
        bestResultIndex = 0;
    }

    // Adds a best result.
    private void addBestResult(Value result) {
        // Wraps around. Once ten results are stored, the 11th overwrites slot 0.
        if (bestResultIndex >= bestResults.length) {
            bestResultIndex = 0;
        }
        bestResults[bestResultIndex++] = result;
    }
}
