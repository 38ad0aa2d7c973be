package org.apache.hadoop.hdfs.nodelabel;

/**
 * The operators of a replica policy, written "&&", "||" and "!"; "!" binds tightest.
 */
public enum Operator implements LabelExpressionElem {
    AND(2),
    OR(1),
    NEGATIVE(3);

    private final int precedence;

    Operator(int precedence) {
        this.precedence = precedence;
    }

    public int getPrecedence() {
        return precedence;
    }
}
