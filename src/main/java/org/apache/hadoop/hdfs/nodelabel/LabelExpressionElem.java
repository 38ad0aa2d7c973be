package org.apache.hadoop.hdfs.nodelabel;

/**
 * An element of a replica policy: a {@link Label} or an {@link Operator}.
 */
public interface LabelExpressionElem {
}
