/*
 * Tests NodeLabelManager against a real NetworkTopology and Host2NodesMap. It writes a host2labels
 * file and adds datanodes dn1..dnN at 127.0.0.1..N. It checks labels from host and regex rules,
 * expression evaluation and rejection, scoped counting and random choice across a delete, and rack
 * counting while nodes join. It also checks rule refresh, JMX publishing and bad rule files. start
 * must run first in each test; tearDown closes whatever manager is left.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.nodelabel.BitMap;
import org.apache.hadoop.hdfs.nodelabel.InvalidLabelExpressionException;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeLabelManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * No defaults, so only the keys the tests set are seen.
     */
    private final Configuration conf = new Configuration(false);

    private final NetworkTopology topology = NetworkTopology.getInstance(new Configuration(false));

    private final Host2NodesMap host2NodesMap = new Host2NodesMap();

    private final List<DatanodeDescriptor> nodes = new ArrayList<>();

    private NodeLabelManager manager;

    @After
    public void tearDown() {
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * Always the same file, so a second call overwrites the rules a running manager reads.
     */
    private File rules(String text) throws IOException {
        File file = new File(folder.getRoot(), "host2labels");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        conf.set("dfs.nodelabel.host2labels.file", file.getAbsolutePath());
        return file;
    }

    /** Starts a manager over dn1..dnN; dn{i} has the address 127.0.0.{i}, racks from the arguments. */
    private NodeLabelManager start(String rules, String... racks) throws IOException {
        rules(rules);
        for (int i = 1; i <= racks.length; i++) {
            DatanodeDescriptor node = new DatanodeDescriptor(
                    new DatanodeID("127.0.0." + i, "dn" + i + ".example.com", "uuid-" + i, 9866, 9864, 9865, 9867), racks[i - 1]);
            topology.add(node);
            host2NodesMap.add(node);
            nodes.add(node);
        }
        // Built after the nodes are in the topology and host map; each node is then handed to
        // onNodeAdd.
        manager = new NodeLabelManager(conf, topology, host2NodesMap);
        for (DatanodeDescriptor node : nodes) {
            manager.onNodeAdd(node);
        }
        return manager;
    }

    /** The numbers of the nodes that match the expression. */
    private List<Integer> match(String expression) throws InvalidLabelExpressionException {
        return numbers(manager.getLabelExpressionMap(new LabelExpression(expression)));
    }

    private List<Integer> numbers(BitMap bitMap) {
        List<Integer> result = new ArrayList<>();
        for (Node node : manager.getNodeList(bitMap)) {
            // indexOf + 1 turns a node into its 1-based dn number, so the list follows
            // getNodeList's order.
            result.add(nodes.indexOf(node) + 1);
        }
        return result;
    }

    @Test
    public void labelsNodesFromRules() throws Exception {
        // dn1 is matched by its host name. The regex matches the addresses of dn2 and dn3.
        start("dn1.example.com = ssd, fast\n127\\.0\\.0\\.[23] = hdd\n", "/r1", "/r1", "/r2");

        // DnID_dn1_example_com is what Label.getValidLabel makes of the host name.
        assertEquals(new HashSet<>(Arrays.asList("global_label_for_all_datanodes", "DnID_dn1_example_com", "ssd", "fast")),
                manager.getLabels(nodes.get(0)));
        assertEquals(Arrays.asList(2, 3), match("hdd"));
        assertEquals(Arrays.asList(3), match("DnID_dn3_example_com"));
    }

    @Test
    public void evaluatesExpressions() throws Exception {
        start("dn1.example.com = a\ndn2.example.com = b\ndn3.example.com = a, b\ndn4.example.com = c\n", "/r", "/r", "/r", "/r");

        // Postfix "a b AND c OR": a && b gives dn3, then || c adds dn4.
        assertEquals(Arrays.asList(3, 4), match("a && b || c"));
        // Same result with c first, because && binds tighter than ||.
        assertEquals(Arrays.asList(3, 4), match("c || a && b"));
        // a || c is {1,3,4}; with b this leaves {3}.
        assertEquals(Arrays.asList(3), match("(a || c) && b"));
        // BitMap complements over its whole capacity. The AND with the global label limits !a to
        // the real nodes dn2 and dn4.
        assertEquals(Arrays.asList(2, 4), match("!a && global_label_for_all_datanodes"));
        // a || b is {1,2,3}, so its complement among the nodes is {4}.
        assertEquals(Arrays.asList(4), match("!(a || b) && global_label_for_all_datanodes"));
        // Two policies: a && !b gives {1} and b gives {2,3}. The asserted result is their union.
        assertEquals(Arrays.asList(1, 2, 3), match("a && !b, b"));
        // A null expression gives every node.
        assertEquals(Arrays.asList(1, 2, 3, 4), numbers(manager.getLabelExpressionMap(null)));
    }

    @Test
    public void refusesBadExpressions() throws Exception {
        start("dn1.example.com = a\n", "/r");

        // Refused in turn for: a "-" in a label; a missing operand at the end and at the start; a
        // missing operator; an open and a stray parenthesis; an empty second policy; an empty
        // expression; and an unknown label.
        for (String expression : new String[] {"a-b", "a &&", "&& a", "a b", "(a", "a)", "a,", "", "nosuch"}) {
            try {
                match(expression);
                fail("accepted: " + expression);
            } catch (InvalidLabelExpressionException expected) {
                // refused
            }
        }
    }

    @Test
    public void choosesWithinScopeAcrossDelete() throws Exception {
        // The regex labels dn1..dn3 ssd. dn1 and dn2 sit on /r1, dn3 and dn4 on /r2.
        start("dn[1-3].example.com = ssd\n", "/r1", "/r1", "/r2", "/r2");
        BitMap ssd = manager.getLabelExpressionMap(new LabelExpression("ssd"));

        // ssd nodes sit on /r1 (dn1, dn2) and /r2 (dn3): 2 racks.
        assertEquals(2, manager.countNumOfRacks("ssd", ssd));
        assertEquals(Arrays.asList(3), numbers(ssd.and(manager.getScopeNodeMap("/r2"))));
        // "~/r2" is every node outside /r2, here dn1 and dn2.
        assertEquals(Arrays.asList(1, 2), numbers(ssd.and(manager.getScopeNodeMap("~/r2"))));
        // Three ssd nodes minus the excluded dn1 leave 2.
        assertEquals(2, manager.countNumOfAvailableNodes(ssd, Collections.<Node>singletonList(nodes.get(0))));
        assertTrue(manager.contains(ssd, nodes.get(0)));

        BitMap inR1 = ssd.and(manager.getScopeNodeMap("/r1"));
        // inR1 is {dn1, dn2}; excluding dn1 leaves one candidate, so the random choice is fixed.
        assertEquals(nodes.get(1), manager.chooseRandom(inR1, Collections.<Node>singletonList(nodes.get(0))));
        assertEquals(null, manager.chooseRandom(inR1, Collections.<Node>singletonList(nodes.get(1))));

        // Removed from the topology first, then from the manager.
        topology.remove(nodes.get(2));
        manager.onNodeDelete(nodes.get(2));
        BitMap afterDelete = manager.getLabelExpressionMap(new LabelExpression("ssd"));
        assertEquals(Arrays.asList(1, 2), numbers(afterDelete));
        // Only /r1 still holds ssd nodes.
        assertEquals(1, manager.countNumOfRacks("ssd", afterDelete));
        assertFalse(manager.contains(manager.getAllNodeMap(), nodes.get(2)));
        assertEquals(Arrays.asList(1, 2, 4), numbers(manager.getScopeNodeMap("")));
    }

    @Test
    public void countsRacksWhileNodesJoin() throws Exception {
        // One node on /r0. first is taken before any other node joins.
        start("dn1.example.com = ssd\n", "/r0");
        BitMap first = manager.getAllNodeMap();
        Thread adder = new Thread(() -> {
            for (int i = 1; i <= 3000; i++) {
                // These nodes reach only the manager, not the topology or host map. Each is on its
                // own rack.
                manager.onNodeAdd(new DatanodeDescriptor(
                        new DatanodeID("127.0.1." + i, "new" + i, "new-" + i, 9866, 9864, 9865, 9867), "/r" + i));
            }
        });
        adder.start();
        for (int i = 0; adder.isAlive(); i++) {
            // Counts over and over, with a new name each call, while the other thread keeps adding
            // nodes.
            manager.countNumOfRacks("count" + i, first);
        }
        adder.join();
        // The bitmap taken before the adds still counts one rack.
        assertEquals(1, manager.countNumOfRacks("done", first));
    }

    @Test
    public void relabelsWhenTheRulesChange() throws Exception {
        // A short refresh interval lets the rewritten rules below take effect within the test.
        conf.set("dfs.nodelabel.host2labels.autorefresh.interval", "100ms");
        start("dn1.example.com = old\n", "/r", "/r");
        rules("dn2.example.com = new\n");

        // Polls every 50 ms for up to 10 seconds until dn2 carries the new label.
        long deadline = System.currentTimeMillis() + 10000;
        while (!manager.getLabels(nodes.get(1)).contains("new") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(2), match("new"));
        // The old rule is gone, so dn1 loses its label too.
        assertFalse(manager.getLabels(nodes.get(0)).contains("old"));
    }

    @Test
    public void publishesLabelsThroughJmx() throws Exception {
        start("dn1.example.com = ssd\n", "/r");
        ObjectName name = new ObjectName("Hadoop:service=NameNode,name=NodeLabelInfo");

        // The attribute name comes from getLabelsForDatanodes in NodeLabelManagerMXBean.
        String json = (String) ManagementFactory.getPlatformMBeanServer().getAttribute(name, "LabelsForDatanodes");
        Map<?, ?> labels = new ObjectMapper().readValue(json, Map.class);
        assertEquals(new HashSet<>(Arrays.asList("global_label_for_all_datanodes", "DnID_dn1_example_com", "ssd")),
                new HashSet<>((List<?>) labels.get("dn1.example.com")));

        manager.close();
        // Cleared so tearDown doesn't close the manager a second time.
        manager = null;
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
    }

    @Test
    public void refusesBadRules() throws Exception {
        // Refused in turn: a label with "-", a host regex that doesn't compile, and a rule with no
        // labels.
        for (String bad : new String[] {"dn1 = bad-label\n", "dn[1 = ssd\n", "dn1 = ,\n"}) {
            rules(bad);
            try {
                // The constructor itself must throw; close runs only if a bad file was accepted.
                new NodeLabelManager(conf, topology, null).close();
                fail("accepted: " + bad);
            } catch (IOException expected) {
                // refused
            }
        }
    }
}
