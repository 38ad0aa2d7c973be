/*
 * Keeps a bitmap index of the cluster's datanodes so that label expressions and network scopes can
 * be answered with bit operations. Each datanode gets a stable bit index the first time it is
 * seen. Per-label and per-location bitmaps mark which indexes carry a label or sit in a location,
 * and clusterBitMap marks the nodes currently present. Labels are the defaults plus host-to-labels
 * rules read from a properties file; a background task reloads that file and, when its content
 * changes, rebuilds every bitmap. Node add and delete events update the bitmaps in place under a
 * write lock, and expression and rack-count results stay cached until the next such change.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.nodelabel.BitMap;
import org.apache.hadoop.hdfs.nodelabel.InvalidLabelExpressionException;
import org.apache.hadoop.hdfs.nodelabel.Label;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.nodelabel.LabelExpressionElem;
import org.apache.hadoop.hdfs.nodelabel.Operator;
import org.apache.hadoop.hdfs.nodelabel.ReplicaPolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.server.blockmanagement.NodeLabelUtil.HostExpression;
import org.apache.hadoop.hdfs.server.blockmanagement.NodeLabelUtil.HostMatcher;
import org.apache.hadoop.hdfs.server.blockmanagement.NodeLabelUtil.HostMatcherFactory;
import org.apache.hadoop.hdfs.server.blockmanagement.NodeLabelUtil.LabelBitMap;
import org.apache.hadoop.hdfs.web.JsonUtil;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.metrics2.util.MBeans;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLabelManager implements NodeLabelManagerMXBean {
    private static final Logger LOG = LoggerFactory.getLogger(NodeLabelManager.class);
    /**
     * Shared by all instances, so only the first manager constructed registers the bean, and no
     * other instance registers one until close unregisters it.
     */
    private static ObjectName beanName;
    /** All <HostMatcher, label list> mapping. */
    private Map<HostMatcher, List<String>> ruleMap = new HashMap<>();
    /** Mapping between BitIndex and datanode. */
    private BiMap<Integer, DatanodeInfo> nodeIndexMap = HashBiMap.create();
    /**
     * Bit i is set while the datanode with index i in nodeIndexMap is part of the cluster;
     * onNodeDelete clears the bit but keeps the index.
     */
    private BitMap clusterBitMap = new BitMap();

    /**
     * Maps each label name to the bitmap of node indexes that carry that label.
     */
    private Map<String, LabelBitMap> labelsMap = new HashMap<>();
    /**
     * Maps each network location, as returned by getNetworkLocation, to the bitmap of node indexes
     * in that location.
     */
    private Map<String, BitMap> netTopoMap = new HashMap<>();
    /**
     * Caches each node's computed labels. Add and delete drop that node's entry and refresh drops
     * all entries, so the current rules are applied again.
     */
    private Map<DatanodeInfo, Set<String>> nodeLabelMap = new ConcurrentHashMap<>();
    /**
     * Caches rack counts by expression string; it is cleared whenever the bitmaps change.
     */
    private Map<String, Integer> rackCountMap = new ConcurrentHashMap<>();
    /**
     * Caches evaluated expression bitmaps, keyed like rackCountMap and cleared at the same points.
     */
    private Map<String, BitMap> expressionMap = new ConcurrentHashMap<>();
    /**
     * The write lock guards changes to the bitmaps and to nodeIndexMap; scope and expression
     * evaluation, rack counting and getAllNodeMap take the read lock.
     */
    private ReadWriteLock bitMapLock = new ReentrantReadWriteLock();
    private Random r = new Random();
    private Configuration conf;
    private NetworkTopology networkTopology;
    private Host2NodesMap host2datanodeMap;
    /**
     * Runs LabelFileUpdater and is stopped by close.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the hash of the last loaded properties; a reload with an equal hash counts as
     * unchanged. It starts at zero.
     */
    private int previousNodeLabelHashcode;

    /**
     * Throws IOException if the rules file cannot be read or holds an invalid rule.
     */
    public NodeLabelManager(Configuration conf, NetworkTopology networkTopology, Host2NodesMap host2datanodeMap) throws IOException {
        this.conf = conf;
        this.networkTopology = networkTopology;
        this.host2datanodeMap = host2datanodeMap;
        // Rules are loaded before any node is added, so the first getLabels calls already apply
        // them. A rules file that fails to load leaves no bean behind.
        this.loadNodeLabelsFromLabelsFile();
        this.registerMBeans();
        if(host2datanodeMap != null){
            // The refresh delay defaults to 30000 ms, and the first run also waits one full
            // interval; the constructor has already loaded the file once.
            long autoRefreshInterval = conf.getTimeDuration("dfs.nodelabel.host2labels.autorefresh.interval", 30000L, TimeUnit.MILLISECONDS);
            this.executorService.scheduleWithFixedDelay(new LabelFileUpdater(), autoRefreshInterval, autoRefreshInterval, TimeUnit.MILLISECONDS);
        }

    }

    private void registerMBeans() {
        if(beanName == null) {
            beanName = MBeans.register("NameNode", "NodeLabelInfo", this);
        }

    }

    private void unregisterMBeans() {
        if(beanName != null) {
            MBeans.unregister(beanName);
            beanName = null;
        }

    }

    public void close() {
        this.executorService.shutdownNow();
        this.unregisterMBeans();
    }

    private boolean loadNodeLabelsFromLabelsFile() throws IOException {
        InputStream fis = null;
        LOG.debug("Try to load labels' rule from host2labels file.");
        String labelFilePath = this.conf.get("dfs.nodelabel.host2labels.file");
        if(StringUtils.isBlank(labelFilePath)) {
            LOG.warn("Host2labels file path is not configured.");
            return false;
        } else {
            // The path is tried first as a classpath resource; notNullInputStream falls back to
            // the filesystem.
            fis = Thread.currentThread().getContextClassLoader().getResourceAsStream(labelFilePath);
            Properties prop = new Properties();

            try {
                fis = notNullInputStream(labelFilePath, fis);
                if (fis == null){
                    return false;
                }
                prop.load(fis);
            } catch (IOException e) {
                throw new IOException("Error loading host2labels file at " + labelFilePath, e);
            } finally {
                IOUtils.closeStream(fis);
            }
            // Properties.hashCode is derived from all key/value pairs, so this compares the whole
            // rule set in one step.
            int newHashcode = prop.hashCode();
            if(previousNodeLabelHashcode == newHashcode) {
                LOG.debug("No change, so no need to load labels's rule from host2labels file.");
                return false;
            } else {
                LOG.info("Start to load labels's rule from host2labels file.");
                previousNodeLabelHashcode = newHashcode;
                // getRuleMap throws on the first bad entry before ruleMap is assigned, so a bad
                // file leaves the previous rules in force.
                Map<HostMatcher, List<String>> tmpRuleMap = getRuleMap(prop);
                this.ruleMap = tmpRuleMap;
                if (LOG.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<HostMatcher, List<String>> entry : tmpRuleMap.entrySet()) {
                        sb.append("\n\tKey: ").append(entry.getKey().getExpression()).append(" value: ").append(entry.getValue());
                    }

                    LOG.debug("Node label load result: {}", sb.toString());
                }
                return true;
            }
        }
    }

    /**
     * Turns each property into one rule: the trimmed key is the host expression and the value is a
     * comma-separated label list. For example, "dn1 = ssd, fast" yields a matcher for dn1 with the
     * labels [ssd, fast].
     */
    private Map<HostMatcher, List<String>> getRuleMap(Properties prop) throws IOException {
        Set<String> propNames = prop.stringPropertyNames();
        HashMap<HostMatcher, List<String>> tmpRuleMap = new HashMap<>();
        for (String propName : propNames) {

            String host_exp = propName.trim();
            String value = prop.getProperty(propName);
            // verifyLabels runs before the host-expression checks, so an invalid label is reported
            // ahead of a bad host expression.
            List<String> labels = verifyLabels(value.split(","));
            if (host_exp.isEmpty()) {
                throw new IOException("The host expression is illegal: " + host_exp);
            }

            if (labels.isEmpty()) {
                throw new IOException("The label is illegal: " + value);
            }
            // A matcher of type INVALID rejects the whole file instead of skipping the entry.
            HostMatcher hostmatch = HostMatcherFactory.FACTORY.createHostMatcher(host_exp);
            if (HostExpression.INVALID == hostmatch.getType()){
                LOG.error("The host expression ({}) is invalid.", host_exp);
                throw new IOException("The host expression is invalid: " + host_exp);
            }
            tmpRuleMap.put(hostmatch, labels);

        }
        return tmpRuleMap;

    }

    /**
     * Returns fis unchanged when the classpath lookup succeeded. Otherwise it opens the path as a
     * regular file, or returns null so the caller skips loading.
     */
    private InputStream notNullInputStream(String labelFilePath, InputStream fis) throws FileNotFoundException {
        if(fis == null) {
            File labelFile = new File(labelFilePath);
            if(!labelFile.isFile()) {
                LOG.warn("Host2labels file ({}) does not exist.", labelFilePath);
                return null;
            } else {
                fis = new FileInputStream(labelFile);
            }
        }
        return fis;
    }

    /**
     * Rebuilds every bitmap from the topology's current leaves, but only after a reload that found
     * changed rules. The new maps are filled on the side and then swapped in under the write lock.
     * Node indexes come from nodeIndexMap, so existing indexes keep their meaning.
     */
    private void refreshNodelabels() throws IOException {
        LOG.info("Start refresh node labels.");
        if (!loadNodeLabelsFromLabelsFile()) {
           return;
        }
        List<Node> nodeList = networkTopology.getLeaves("");
        ArrayList<DatanodeInfo> datanodeList = new ArrayList<>();
        for (Node node : nodeList) {
            DatanodeInfo dn;
            if (node instanceof DatanodeDescriptor || node instanceof DatanodeInfo) {
                dn = (DatanodeInfo) node;
            } else if (host2datanodeMap != null){
                dn = host2datanodeMap.getDataNodeByHostName(node.getName());
            } else {
                LOG.warn("DataNode ({}) is not accepted.", node);
                continue;
            }
            datanodeList.add(dn);
        }
        BitMap newClusterBitMap = new BitMap();
        HashMap<String, LabelBitMap> newLabelsMap = new HashMap<>();
        HashMap<String, BitMap> newNetTopoMap = new HashMap<>();
        // Cleared before the labels are recomputed, so getLabels below applies the newly loaded
        // rules.
        this.nodeLabelMap.clear();

        for (DatanodeInfo datanode : datanodeList) {
            int index = getDatanodeIndex(datanode);
            newClusterBitMap.set(index);
            Set<String> labels = getLabels(datanode);
            // The new label and location bitmaps are sized by the current clusterBitMap's
            // capacity, not by newClusterBitMap's.
            updateLabelMap(index, labels, clusterBitMap.capacity(), newLabelsMap);
            updateNetTopoMap(datanode, index, clusterBitMap.capacity(), newNetTopoMap);
        }

        try {
            // All three maps are swapped together so readers holding the read lock never see a mix
            // of old and new bitmaps. The caches are cleared after the swap, so a lookup in between
            // cannot cache a result of the old bitmaps.
            this.bitMapLock.writeLock().lock();
            clusterBitMap = newClusterBitMap;
            labelsMap = newLabelsMap;
            netTopoMap = newNetTopoMap;
            rackCountMap.clear();
            this.expressionMap.clear();

        } finally {
            this.bitMapLock.writeLock().unlock();
        }

        LOG.info("Refreshing all the node labels finished.");
    }

    /**
     * Returns the node's existing index or assigns the next one. A new index equals the map size,
     * and no method here removes entries, so indexes run 0, 1, 2 and so on, and a node that leaves
     * and rejoins gets its old index back. Example: A, B and C get 0, 1 and 2; after B is deleted
     * and re-added, it still maps to 1.
     */
    private int getDatanodeIndex(DatanodeInfo datanode) {
        try {
            this.bitMapLock.writeLock().lock();
            Integer pos = this.nodeIndexMap.inverse().get(datanode);
            if(pos != null){
                return pos;
            } else {
                int index = this.nodeIndexMap.size();
                nodeIndexMap.put(index, datanode);
                return index;
            }
        } finally {
            this.bitMapLock.writeLock().unlock();
        }
    }

    /**
     * Every node gets one label shared by all datanodes and one per-host label built from its host
     * name, so an expression can target the whole cluster or a single host.
     */
    public static Set<String> getDefaultLabels(String hostname) {
        Set<String> labels = new HashSet<>();
        labels.add("global_label_for_all_datanodes");
        labels.add(Label.getValidLabel("DnID_" + hostname));
        return labels;
    }

    /**
     * Returns the cached set, or builds one from the default labels plus the labels of every rule
     * whose matcher matches the node, so several matching rules add up. The cached set itself is
     * returned, so all callers share it.
     */
    public Set<String> getLabels(DatanodeInfo dn) {

        Set<String> labels = this.nodeLabelMap.get(dn);
        if(labels != null) {
            return labels;
        } else {
            labels = getDefaultLabels(dn.getHostName());


            for (Map.Entry<HostMatcher, List<String>> entry : this.ruleMap.entrySet()) {
                HostMatcher matcher = entry.getKey();
                if (matcher.match(dn)){
                    labels.addAll(entry.getValue());
                }
            }

            LOG.debug("DataNode ({}) has labels: {}", dn.getXferAddr(), labels);
            this.nodeLabelMap.put(dn, labels);
            return labels;
        }

    }

    /**
     * Gives the JMX view, mapping host names to label sets as JSON. Nodes with the same host name
     * collapse into one entry, and a JSON failure comes back as the returned text instead of an
     * exception.
     */
    @Override
    public String getLabelsForDatanodes() {
        List<Node> nodeList = networkTopology.getLeaves("");
        HashMap<String,Set<String>> result = new HashMap<>(nodeList.size());
        for (Node node : nodeList) {
            if(!(node instanceof DatanodeDescriptor || node instanceof DatanodeInfo)){
                continue;
            }
            DatanodeInfo datanode = (DatanodeInfo) node;
            result.put(datanode.getHostName(), getLabels(datanode));
        }

        String resultStr;
        try {
            resultStr = JsonUtil.toJsonString(result);
        } catch (IOException e) {
            resultStr = "Failed to get labels for datanodes. Error: " + e.getMessage();
        }
        return resultStr;
    }

    /**
     * Trims and validates each label; one invalid label fails the whole file load with an
     * IOException.
     */
    private static List<String> verifyLabels(String[] strs) throws IOException {
        List<String> labels = new ArrayList<>();

        for (String label : strs) {
            label = label.trim();
            try {
                Label.isValid(label);

            } catch (InvalidLabelExpressionException e) {
                throw new IOException("Invalid label name : " + label, e);
            }

            labels.add(label);
        }
        return labels;
    }

    /**
     * Drops the node's cached labels and both result caches before updating, so later lookups see
     * the new node. The index is assigned before this method takes the write lock;
     * getDatanodeIndex takes the same lock itself.
     */
    public void onNodeAdd(DatanodeInfo dn) {
        this.nodeLabelMap.remove(dn);
        this.rackCountMap.clear();
        this.expressionMap.clear();
        try {
            int index = getDatanodeIndex(dn);
            this.bitMapLock.writeLock().lock();
            clusterBitMap.set(index);
            Set<String> labels = getLabels(dn);
            updateLabelMap(index, labels, clusterBitMap.capacity(), labelsMap);
            updateNetTopoMap(dn, index, clusterBitMap.capacity(), netTopoMap);
            LOG.debug("New datanode ({}) has labels: {}", dn.getXferAddr(), labels);
        } finally {
            this.bitMapLock.writeLock().unlock();
        }
    }

    /**
     * Sets bit index in each label's bitmap, creating a bitmap of maxSize the first time a label
     * appears. It serves both the live labelsMap and a map being rebuilt.
     */
    private void updateLabelMap(int index, Set<String> labels, int maxSize, Map<String, LabelBitMap> newLabelsMap) {
        for (String label : labels) {
            LabelBitMap labelBitMap;
            if (newLabelsMap.containsKey(label)) {
                labelBitMap = newLabelsMap.get(label);
            } else {
                labelBitMap = new LabelBitMap(maxSize, label);
                newLabelsMap.put(label, labelBitMap);
            }
            labelBitMap.set(index);
        }
    }

    /**
     * Works like updateLabelMap but keys by the node's network location, so each location maps to
     * the indexes of its nodes.
     */
    private void updateNetTopoMap(Node node, int index, int size, Map<String, BitMap> newNetTopoMap) {
        String location = node.getNetworkLocation();
        BitMap netDnMap = newNetTopoMap.get(location);
        if(netDnMap == null){
            netDnMap = new BitMap(size);
            newNetTopoMap.put(location, netDnMap);
        }
        netDnMap.set(index);
    }

    /**
     * Clears the node's bits in the cluster, label and location bitmaps but keeps its entry in
     * nodeIndexMap. For a node that was never added, it only logs a warning.
     */
    public void onNodeDelete(DatanodeInfo dn) {
        this.nodeLabelMap.remove(dn);
        this.rackCountMap.clear();
        this.expressionMap.clear();
        try {
            this.bitMapLock.writeLock().lock();
            Integer pos = this.nodeIndexMap.inverse().get(dn);
            if (pos != null) {
                int index = pos;
                int oldValue = this.clusterBitMap.unset(index);
                // getLabels recomputes the node's labels from the current rules here, because its
                // cache entry was removed at the top of this method.
                unsetRelatedLabelBitMaps(dn, index);
                unsetNetTopoMap(dn, index);
                LOG.info("Datanode ({}) has been removed, oldValue={}.", dn.getXferAddr(), oldValue);
            } else {

                LOG.warn("Datanode ({}) has been removed, but is not contained in clusterBitMap!", dn.getXferAddr());
            }
        } finally {
            this.bitMapLock.writeLock().unlock();
        }

    }

    private void unsetNetTopoMap(Node node, int index) {
        BitMap netDnMap = netTopoMap.get(node.getNetworkLocation());
        if(netDnMap != null){
            netDnMap.unset(index);
        }
    }

    private void unsetRelatedLabelBitMaps(DatanodeInfo dn, int index) {
        for(String label: getLabels(dn)) {
            LabelBitMap labelBitMap = this.labelsMap.get(label);
            if (labelBitMap != null) {
                labelBitMap.unset(index);
            }
        }
    }

    /**
     * Evaluates a replica policy whose elements are in postfix order, using a stack of bitmaps. A
     * label pushes logic(false) of its bitmap, AND and OR combine the top two entries, and
     * NEGATIVE replaces the top entry. Example: [a, b, AND, c, OR] evaluates to (a AND b) OR c.
     */
    public BitMap getReplicaPolicyNodeMap(ReplicaPolicy rp) throws InvalidLabelExpressionException {
        Stack<BitMap> rpn = new Stack<>();
        try {
            this.bitMapLock.readLock().lock();
            for (LabelExpressionElem elem : rp.getOpElemList()) {
                if (elem instanceof Operator) {
                    Operator op = (Operator) elem;
                    switch (op) {
                        case AND:
                            rpn.push(rpn.pop().and(rpn.pop()));
                            continue;
                        case OR:
                            rpn.push(rpn.pop().or(rpn.pop()));
                            continue;
                        case NEGATIVE:
                            rpn.push(rpn.pop().not());
                            continue;
                        default:
                            throw new InvalidLabelExpressionException("Invalid replica policy: " + rp);
                    }


                } else {
                    Label l = (Label) elem;
                    LabelBitMap map = this.labelsMap.get(l.getLabel());
                    // A label that no node carries is an error, not an empty set.
                    if (map == null) {
                        throw new InvalidLabelExpressionException("Label " + l.getLabel() + " not exists in any datanode.");
                    }

                    rpn.push(map.logic(false));

                }
            }
        } finally {
            this.bitMapLock.readLock().unlock();
        }
        // Exactly one bitmap must remain; leftover operands mean the policy was malformed.
        if (rpn.size() != 1) {
            throw new InvalidLabelExpressionException("Invalid replica policy: " + rp);
        }
        return rpn.pop();
    }

    /**
     * Maps a network scope to node indexes. The empty scope is the whole cluster, and a leading
     * "~" marks an excluded scope by passing isNot to logic for that location's bitmap. Example:
     * "~/r1" looks up "/r1" and calls logic(true).
     */
    public BitMap getScopeNodeMap(String scope) {
        try {
            this.bitMapLock.readLock().lock();
            if("".equals(scope)) {
                return this.clusterBitMap.logic(false);
            }
            boolean isNot = false;
            if(scope.startsWith("~")) {
                scope = scope.substring(1);
                isNot = true;
            }
            BitMap bitMap = netTopoMap.get(scope);
            if(bitMap != null) {
                return bitMap.logic(isNot);
            }

            // An unknown location falls back to the whole cluster, not an empty set.
            LOG.debug("Not suitable node in scope: {}", scope);
            return this.clusterBitMap.logic(false);
        } finally {
            this.bitMapLock.readLock().unlock();
        }
    }

    /**
     * Clears, in bMap itself, the bit of each excluded node that has an index and ignores nodes
     * without one. Each excluded node must be a DatanodeInfo for the cast to succeed.
     */
    private void unsetExcludedNodes(BitMap bMap, Collection<Node> excludedNodes) {
        for (Node node : excludedNodes) {
            DatanodeInfo dn = (DatanodeInfo) node;
            Integer pos = this.nodeIndexMap.inverse().get(dn);
            if(pos != null && pos >= 0) {
                bMap.unset(pos);
            }
        }

    }

    /**
     * Clears excluded bits directly in rpResult, so the caller's bitmap is changed. It then picks
     * uniformly among the remaining set bits and returns null when none are left.
     */
    public DatanodeDescriptor chooseRandom(BitMap rpResult, Collection<Node> excludedNodes) {
        unsetExcludedNodes(rpResult, excludedNodes);
        int[] indexes = rpResult.getTargetIndexes(1,
                this.clusterBitMap.size());
        if(indexes.length == 0) {
            return null;
        }
        int chosen = indexes[this.r.nextInt(indexes.length)];
        return (DatanodeDescriptor)this.nodeIndexMap.get(chosen);
    }

    /**
     * Maps each set bit, up to clusterBitMap.size(), back to its node through nodeIndexMap.
     */
    public List<Node> getNodeList(BitMap result) {
        int[] indexes = result.getTargetIndexes(1,
                this.clusterBitMap.size());
        List<Node> dnList = new ArrayList<>(indexes.length);
        for (int i:indexes) {
            dnList.add(this.nodeIndexMap.get(i));
        }
        return dnList;
    }

    /**
     * When there are exclusions, the bits are cleared in the result of logic(false) and not in
     * result itself.
     */
    public int countNumOfAvailableNodes(BitMap result, Collection<Node> excludedNodes) {
        if(excludedNodes == null || excludedNodes.isEmpty()) {
            return result.count(1);
        } else {
            BitMap cloned = result.logic(false);
            for (Node node : excludedNodes) {
                DatanodeInfo dn = (DatanodeInfo) node;
                Integer pos = this.nodeIndexMap.inverse().get(dn);
                if(pos != null && pos >= 0) {
                    cloned.unset(pos);
                }
            }
            return cloned.count(1);
        }
    }

    /**
     * Counts the locations in netTopoMap whose bitmap shares at least one set bit with bitmap. The
     * count is cached by expression string only, so a caller must pass the bitmap that belongs to
     * that expression. Example: with /r1 = {0,1} and /r2 = {2}, the bitmap {1,2} gives 2.
     */
    public int countNumOfRacks(String expression, BitMap bitmap) {
        if(expression == null) {
            // A null expression uses the same sentinel key as getLabelExpressionMap.
            expression = "@EXPRESSION_NULL@";
        }
        Integer rackNumInt = this.rackCountMap.get(expression);
        if(rackNumInt != null) {
            return rackNumInt;
        } else {
            int rackNum = 0;
            try {
                this.bitMapLock.readLock().lock();
                Iterator<String> itr = this.netTopoMap.keySet().iterator();
                while(itr.hasNext()) {
                    BitMap rackMap = this.netTopoMap.get(itr.next());
                    if(rackMap.and(bitmap).count(1) > 0) {
                        rackNum++;
                    }
                }
            } finally {
                this.bitMapLock.readLock().unlock();
            }

            this.rackCountMap.put(expression, rackNum);
            return rackNum;
        }
    }

    /**
     * Reports unknown nodes as absent; otherwise the bit at the node's index decides.
     */
    public boolean contains(BitMap result, Node node) {
        Integer pos = this.nodeIndexMap.inverse().get(node);
        if(pos == null) {
            return false;
        } else {
            return result.get(pos) == 1;
        }
    }

    public BitMap getAllNodeMap() {
        try {
            this.bitMapLock.readLock().lock();
            return this.clusterBitMap.logic(false);
        } finally {
            this.bitMapLock.readLock().unlock();
        }
    }

    /**
     * Turns an expression into a bitmap: null means all nodes, and otherwise the bitmaps of its
     * replica policies are ORed together. Example: policies P0 and P1 give map(P0) OR map(P1).
     * Results are cached by expression string, and a cached bitmap is returned as is to every
     * caller.
     */
    public BitMap getLabelExpressionMap(LabelExpression expression) throws InvalidLabelExpressionException {
        BitMap bitmap;
        String expressionStr;
        if (expression == null) {
            expressionStr = "@EXPRESSION_NULL@";
        } else {
            expressionStr = expression.getExpression();
        }
        bitmap = this.expressionMap.get(expressionStr);
        if (bitmap != null) {
            return bitmap;
        }
        if (expression == null) {
            bitmap = getAllNodeMap();
        } else {
            bitmap = getReplicaPolicyNodeMap(expression.getReplicaPolicies().get(0));
            for (int i = 1, replicaPoliciesSize = expression.getReplicaPolicies().size();
                 i < replicaPoliciesSize; i++) {
                bitmap = bitmap.or(getReplicaPolicyNodeMap(expression.getReplicaPolicies().get(i)));
            }
        }
        this.expressionMap.put(expressionStr, bitmap);
        return bitmap;
    }

    /**
     * The periodic task behind the constructor's schedule. It reloads the rules and rebuilds the
     * bitmaps only when the file has changed.
     */
    private class LabelFileUpdater implements Runnable {
        @Override
        public void run() {
            try {
                refreshNodelabels();
            } catch (IOException e) {
                LOG.error("Failed to refresh node labels");
            }

        }
    }
}
