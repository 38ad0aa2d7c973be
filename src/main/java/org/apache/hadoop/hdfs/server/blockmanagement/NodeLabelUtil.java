package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.hadoop.hdfs.nodelabel.BitMap;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;

/**
 * Host expressions of the host2labels file, and the bitmap of one label.
 */
public final class NodeLabelUtil {

    private static final Pattern PLAIN_HOST = Pattern.compile("[\\w.-]+");

    private NodeLabelUtil() {
        // nothing
    }

    /**
     * The kind of a host expression.
     */
    public enum HostExpression {
        /** A host name or IP address. */
        PLAIN,
        /** A regular expression that must match the whole host name or IP address. */
        REGEX,
        /** An expression that can't be used. */
        INVALID
    }

    /**
     * Matches datanodes by their host name or IP address.
     */
    public static class HostMatcher {

        private final String expression;

        private final HostExpression type;

        private final Pattern pattern;

        HostMatcher(String expression, HostExpression type, Pattern pattern) {
            this.expression = expression;
            this.type = type;
            this.pattern = pattern;
        }

        public String getExpression() {
            return expression;
        }

        public HostExpression getType() {
            return type;
        }

        public boolean match(DatanodeInfo dn) {
            switch (type) {
                case PLAIN:
                    return expression.equals(dn.getHostName()) || expression.equals(dn.getIpAddr());
                case REGEX:
                    return matches(dn.getHostName()) || matches(dn.getIpAddr());
                default:
                    return false;
            }
        }

        private boolean matches(String host) {
            return host != null && pattern.matcher(host).matches();
        }
    }

    /**
     * Makes the HostMatcher of a host expression.
     */
    public static final class HostMatcherFactory {

        public static final HostMatcherFactory FACTORY = new HostMatcherFactory();

        private HostMatcherFactory() {
            // nothing
        }

        public HostMatcher createHostMatcher(String expression) {
            if (PLAIN_HOST.matcher(expression).matches()) {
                return new HostMatcher(expression, HostExpression.PLAIN, null);
            }
            try {
                return new HostMatcher(expression, HostExpression.REGEX, Pattern.compile(expression));
            } catch (PatternSyntaxException e) {
                return new HostMatcher(expression, HostExpression.INVALID, null);
            }
        }
    }

    /**
     * The bitmap of the datanodes that carry one label.
     */
    public static class LabelBitMap extends BitMap {

        private final String label;

        public LabelBitMap(int capacity, String label) {
            super(capacity);
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
