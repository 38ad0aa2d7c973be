package org.apache.hadoop.hdfs.nodelabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One replica policy: labels joined by "&&" and "||", negated by "!" and grouped by parentheses.
 * It is kept as a postfix element list; "a && b || c" gives a b AND c OR.
 */
public class ReplicaPolicy {

    /** An operator, a parenthesis, or a run of any other text, which must be a valid label. */
    private static final Pattern TOKEN = Pattern.compile("&&|\\|\\||!|\\(|\\)|[^\\s&|!()]+|\\S");

    private final String policy;

    private final List<LabelExpressionElem> opElemList = new ArrayList<>();

    public ReplicaPolicy(String policy) throws InvalidLabelExpressionException {
        this.policy = policy;
        // Operators waiting for their operands; null stands for an open parenthesis.
        Stack<Operator> stack = new Stack<>();
        boolean expectOperand = true;
        Matcher m = TOKEN.matcher(policy);
        while (m.find()) {
            String token = m.group();
            if (expectOperand) {
                if ("!".equals(token)) {
                    stack.push(Operator.NEGATIVE);
                } else if ("(".equals(token)) {
                    stack.push(null);
                } else if (token.equals(")") || token.equals("&&") || token.equals("||")) {
                    throw invalid("missing operand before " + token);
                } else {
                    Label.isValid(token);
                    opElemList.add(new Label(token));
                    expectOperand = false;
                }
            } else if (token.equals("&&") || token.equals("||")) {
                Operator op = token.equals("&&") ? Operator.AND : Operator.OR;
                while (!stack.isEmpty() && stack.peek() != null && stack.peek().getPrecedence() >= op.getPrecedence()) {
                    opElemList.add(stack.pop());
                }
                stack.push(op);
                expectOperand = true;
            } else if (token.equals(")")) {
                while (!stack.isEmpty() && stack.peek() != null) {
                    opElemList.add(stack.pop());
                }
                if (stack.isEmpty()) {
                    throw invalid("unbalanced parenthesis");
                }
                stack.pop();
            } else {
                throw invalid("missing operator before " + token);
            }
        }
        if (expectOperand) {
            throw invalid("missing operand");
        }
        while (!stack.isEmpty()) {
            Operator op = stack.pop();
            if (op == null) {
                throw invalid("unbalanced parenthesis");
            }
            opElemList.add(op);
        }
    }

    private InvalidLabelExpressionException invalid(String reason) {
        return new InvalidLabelExpressionException("Invalid replica policy '" + policy + "': " + reason);
    }

    public List<LabelExpressionElem> getOpElemList() {
        return opElemList;
    }

    @Override
    public String toString() {
        return policy;
    }
}
