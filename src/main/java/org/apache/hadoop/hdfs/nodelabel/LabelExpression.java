/*
 * Parses a comma-separated label expression into one ReplicaPolicy per part, in order. A bad part
 * fails the whole constructor.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.ArrayList;
import java.util.List;

/**
 * A label expression: replica policies separated by ",".
 */
public class LabelExpression {

    private final String expression;

    private final List<ReplicaPolicy> replicaPolicies = new ArrayList<>();

    public LabelExpression(String expression) throws InvalidLabelExpressionException {
        this.expression = expression;
        // The limit of -1 keeps empty parts, so "a," or "" yields an empty policy, which
        // ReplicaPolicy rejects as missing an operand.
        for (String policy : expression.split(",", -1)) {
            replicaPolicies.add(new ReplicaPolicy(policy));
        }
    }

    public String getExpression() {
        return expression;
    }

    public List<ReplicaPolicy> getReplicaPolicies() {
        return replicaPolicies;
    }
}
