package org.apache.hadoop.hdfs.nodelabel;

/**
 * A label, replica policy or label expression that can't be used.
 */
public class InvalidLabelExpressionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLabelExpressionException(String message) {
        super(message);
    }
}
