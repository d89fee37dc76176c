package com.dalradex.utils;

/**
 * Expression tree node. It is terminal when op is null; otherwise it is left op right.
 */
public class Value {

    /**
     * Operations are compared by reference (==), both here and in ProblemSolver. op must hold
     * these same instances, and an equal string built elsewhere would not match.
     */
    public static String PLUS = "+";
    public static String MINUS = "-";
    public static String TIMES = "\u00d7";
    public static String DIVIDE = "/";

    int order; /* The countdown order (i.e. number of operation left * 2). */
    int lowest; /* The index of the lowest input value used to make this value */
    int terms; /* The number of terms. */
    public int value; /* The value for this calculation. */
    public String op; /* The operation used. */
    public Value left; /* The left value. */
    public Value right; /* The right value. */


    // Create a terminal value.
    public Value() {
    }

    public Value(int value) {
        this.value = value;
    }

    public Value(int order, int value) {
        // Terminals get terms fixed at 6 and use their order as lowest.
        terms = 6;
        this.order = order;
        lowest = order;
        this.value = value;
    }

    // Create a non-terminal value.
    Value(int order, int value, Value left, String op, Value right) {
        terms = left.terms + right.terms;
        lowest = left.lowest < right.lowest ? left.lowest : right.lowest;
        this.order = order;
        this.value = value;
        this.left = left;
        this.op = op;
        this.right = right;
    }

    // Note if this value orders before another.
    boolean lower(Value anotherValue) {
        // Orders by value, then by lowest, so equal values still have a fixed order.
        if (value != anotherValue.value) {
            return value < anotherValue.value; // Note difference.
        }
        return lowest < anotherValue.lowest; // Note ordering.
    }

    // Note if this value is after the other one or any of its operands.
    boolean after(Value value) {
        if (value == null) {
            return false;
        }
        // A higher order means the value was made earlier. This is true if this value came later
        // than the given one or any of its operands.
        return order < value.order || after(value.left) || after(value.right);
    }

    // Scan to see if another value uses this value.
    boolean scan(Value value) {
        // True if the given value, or any part of it, matches this value or any part of this one
        // with a smaller lowest.
        return (value.value == this.value && lowest < value.lowest)
                || (value.op != null && (scan(value.left) || scan(value.right)))
                || (op != null && (left.scan(value) || right.scan(value)));
    }

    // Note if an operand needs brackets.
    private boolean bracket(Value operand) {
        // Brackets are added when precedence differs, for example (1+2)×3, and around a right
        // operand of - or /, for example 10-(7-3).
        if ((op == MINUS || op == DIVIDE) && operand == right && operand.op != null) {
            return true;
        }
        if (op == PLUS || op == MINUS) {
            // Note the precedence.
            if (operand.op == TIMES || operand.op == DIVIDE) {
                return true;
            }
        } else if (op == TIMES || op == DIVIDE) {
            if (operand.op == PLUS || operand.op == MINUS) {
                return true;
            }
        } else {
            // Reached only for an op outside the four constants. toString calls this only when op
            // is not null.
            throw new InternalError();
        }
        return false;
    }

    // Convert this Value to text.
    @Override
    public String toString() {
        if (op == null) {
            return "" + value;
        } else {
            // Note a buffer.
            StringBuffer sb = new StringBuffer();
            // Note the left operand.
            if (bracket(left)) {
                sb.append('(').append(left).append(')');
            } else {
                sb.append(left);
            }
            // Note the operation.
            sb.append(op);
            // Note the right operand.
            if (bracket(right)) {
                sb.append('(').append(right).append(')');
            } else {
                sb.append(right);
            }
            // return the text.
            return sb.toString();
        }
    }
}
