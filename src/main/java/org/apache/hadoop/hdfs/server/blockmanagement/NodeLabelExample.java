/*
 * Shows a NodeLabelManager end to end. It builds a topology and a Host2NodesMap from host:rack
 * arguments and hands every node to onNodeAdd. It then prints the labels and the nodes matching
 * the expression, and picks one match at random. It deletes the first node and prints the matches
 * again. The manager is closed in finally.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.nodelabel.BitMap;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;

/**
 * Example of NodeLabelManager: labels the given datanodes from a host2labels file and picks
 * those that match a label expression.<br/>
 * Arguments: host2labels file, label expression, then one host:rack per datanode
 * (for example dn1.example.com:/rack1).
 */
public class NodeLabelExample {

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        // Set before the manager is built from conf, since the manager reads the rules file
        // through it.
        conf.set("dfs.nodelabel.host2labels.file", args[0]);
        String expression = args[1];
        NetworkTopology topology = NetworkTopology.getInstance(conf);
        Host2NodesMap host2NodesMap = new Host2NodesMap();
        List<DatanodeDescriptor> nodes = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            // The limit of 2 keeps any later colon in the rack. An argument with no colon has no
            // hostAndRack[1] and fails below.
            String[] hostAndRack = args[i].split(":", 2);
            DatanodeID id = new DatanodeID("127.0.0." + (i - 1), hostAndRack[0], "dn-" + (i - 1),
                    DFSConfigKeys.DFS_DATANODE_DEFAULT_PORT, DFSConfigKeys.DFS_DATANODE_HTTP_DEFAULT_PORT,
                    DFSConfigKeys.DFS_DATANODE_HTTPS_DEFAULT_PORT, DFSConfigKeys.DFS_DATANODE_IPC_DEFAULT_PORT);
            DatanodeDescriptor node = new DatanodeDescriptor(id, hostAndRack[1]);
            topology.add(node);
            host2NodesMap.add(node);
            nodes.add(node);
        }

        NodeLabelManager manager = new NodeLabelManager(conf, topology, host2NodesMap);
        try {
            for (DatanodeDescriptor node : nodes) {
                manager.onNodeAdd(node);
            }
            System.out.println("labels: " + manager.getLabelsForDatanodes());
            BitMap matches = printMatches(manager, expression);
            // Excludes nothing. The result may be null, which the print handles.
            DatanodeDescriptor chosen = manager.chooseRandom(matches, Collections.<Node>emptyList());
            System.out.println("chosen: " + (chosen == null ? null : chosen.getHostName()));

            DatanodeDescriptor deleted = nodes.get(0);
            // Removed from the topology before the manager hears of it, the same order
            // NodeLabelManagerTest uses.
            topology.remove(deleted);
            manager.onNodeDelete(deleted);
            System.out.println("deleted: " + deleted.getHostName());
            printMatches(manager, expression);
        } finally {
            manager.close();
        }
    }

    /** Prints the datanodes of the whole cluster that match the expression, and returns them. */
    private static BitMap printMatches(NodeLabelManager manager, String expression) throws Exception {
        // The AND with the scope of "" keeps only matches inside the whole-cluster scope.
        BitMap matches = manager.getLabelExpressionMap(new LabelExpression(expression)).and(manager.getScopeNodeMap(""));
        List<String> hosts = new ArrayList<>();
        for (Node node : manager.getNodeList(matches)) {
            hosts.add(((DatanodeDescriptor) node).getHostName());
        }
        System.out.println("matches of " + expression + ": " + hosts + " on "
                + manager.countNumOfRacks(expression, matches) + " rack(s)");
        return matches;
    }
}
