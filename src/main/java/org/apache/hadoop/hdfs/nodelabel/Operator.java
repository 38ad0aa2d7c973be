package org.apache.hadoop.hdfs.nodelabel;

/**
 * The operators of a replica policy, with their text and precedence ("!" binds tightest).
 */
public enum Operator implements LabelExpressionElem {
    AND("&&", 2),
    OR("||", 1),
    NEGATIVE("!", 3);

    private final String symbol;

    private final int precedence;

    Operator(String symbol, int precedence) {
        this.symbol = symbol;
        this.precedence = precedence;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getPrecedence() {
        return precedence;
    }
}
