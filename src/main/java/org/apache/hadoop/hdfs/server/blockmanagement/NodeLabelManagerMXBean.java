package org.apache.hadoop.hdfs.server.blockmanagement;

/**
 * JMX bean of {@link NodeLabelManager}.
 */
public interface NodeLabelManagerMXBean {

    /**
     * @return the JSON of host name -> labels
     */
    String getLabelsForDatanodes();
}
