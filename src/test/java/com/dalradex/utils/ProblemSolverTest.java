/*
 * Tests ProblemSolver by checking the expression trees it returns. Each leaf must come from the
 * given numbers, used no more often than given. Each inner node must equal its operation applied
 * to its children. All non-null results must lie equally far from the target. Fixed problems check
 * an exact hit and that swapped equal subexpressions give one solution, and hand-built trees check
 * the brackets toString writes.
 */
package com.dalradex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ProblemSolverTest {

    /**
     * Wraps each number as a leaf Value with its position as the first argument, so values(5, 100)
     * gives leaves (0, 5) and (1, 100).
     */
    private static Value[] values(int... numbers) {
        Value[] values = new Value[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            values[i] = new Value(i, numbers[i]);
        }
        return values;
    }

    /** Checks each step of the solution and takes the numbers it uses out of those left. */
    private static void checkSteps(Value value, List<Integer> left) {
        if (value.op == null) {
            // A leaf has no op. The cast makes remove drop one matching number by value, not by
            // index. With left [25, 25, 3], two leaves of 25 pass but a third fails.
            assertTrue("uses " + value.value + " more often than given", left.remove((Integer) value.value));
            return;
        }
        // Both subtrees are checked and consume their leaves before this node's own arithmetic is
        // compared.
        checkSteps(value.left, left);
        checkSteps(value.right, left);
        int a = value.left.value;
        int b = value.right.value;
        if (value.op == Value.PLUS) {
            assertEquals(a + b, value.value);
        } else if (value.op == Value.MINUS) {
            assertEquals(a - b, value.value);
            // Subtraction must also give a positive result, so a node for 3-8 fails even if its
            // value is -5.
            assertTrue(value.value > 0);
        } else if (value.op == Value.TIMES) {
            assertEquals(a * b, value.value);
        } else {
            assertEquals(Value.DIVIDE, value.op);
            // Division must be exact: 7/2 fails here because 7 % 2 is 1, even though the integer
            // quotient 3 would match.
            assertEquals(0, a % b);
            assertEquals(a / b, value.value);
        }
    }

    @Test
    public void everySolutionIsMadeOfValidStepsThatReachItsValue() {
        // The fixed seed makes the 30 rounds draw the same six numbers and target on every run;
        // targets range from 100 to 999.
        Random random = new Random(7);
        int[] pool = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 25, 50, 75, 100 };
        for (int round = 0; round < 30; round++) {
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = pool[random.nextInt(pool.length)];
            }
            int target = random.nextInt(900) + 100;
            Value[] results = new ProblemSolver(new Problem(target, values(numbers))).Solve();
            // Only the first result must exist. Later slots may be null and are skipped, but each
            // one present must be exactly as far from the target as the first.
            assertNotNull(results[0]);
            int distance = Math.abs(results[0].value - target);
            for (Value result : results) {
                if (result == null) {
                    continue;
                }
                // Each result gets a fresh copy of the six numbers, since checkSteps removes from
                // the list it is given.
                List<Integer> left = new ArrayList<Integer>();
                for (int number : numbers) {
                    left.add(number);
                }
                checkSteps(result, left);
                assertEquals(distance, Math.abs(result.value - target));
            }
        }
    }

    @Test
    public void equalValuesSwappedGiveNoSecondSolution() {
        // 100×(8-5)-3 is 100×3-(8-5) with the 3 and 8-5 swapped, the same as (100×3)+5-8.
        List<String> solutions = new ArrayList<String>();
        for (Value result : new ProblemSolver(new Problem(297, values(5, 100, 4, 8, 3, 10))).Solve()) {
            if (result != null) {
                solutions.add(result.toString());
            }
        }
        assertEquals(Arrays.asList("(100+4-5)\u00d73", "(100\u00d73)+5-8"), solutions);
    }

    @Test
    public void aRightOperandOfMinusOrDivideKeepsItsBrackets() {
        Value minus = new Value(10, 6, new Value(0, 10), Value.MINUS, new Value(11, 4, new Value(1, 7), Value.MINUS, new Value(2, 3)));
        assertEquals("10-(7-3)", minus.toString());
        Value divide = new Value(10, 10, new Value(0, 100), Value.DIVIDE, new Value(11, 10, new Value(1, 5), Value.TIMES, new Value(2, 2)));
        assertEquals("100/(5\u00d72)", divide.toString());
    }

    @Test
    public void aReachableTargetIsFoundExactly() {
        Value[] results = new ProblemSolver(new Problem(952, values(25, 50, 75, 100, 3, 6))).Solve();
        assertEquals(952, results[0].value);
    }
}
