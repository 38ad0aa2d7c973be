package org.apache.hadoop.hdfs.nodelabel;

import java.util.regex.Pattern;

/**
 * A node label: one or more letters, digits or underscores.
 */
public class Label implements LabelExpressionElem {

    private static final Pattern VALID = Pattern.compile("\\w+");

    private static final Pattern INVALID_CHAR = Pattern.compile("\\W");

    private final String label;

    public Label(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @throws InvalidLabelExpressionException unless the label is one or more letters, digits or
     *         underscores
     */
    public static void isValid(String label) throws InvalidLabelExpressionException {
        if (label == null || !VALID.matcher(label).matches()) {
            throw new InvalidLabelExpressionException("Invalid label: " + label);
        }
    }

    /**
     * Makes any text a valid label by replacing every other character with "_".
     */
    public static String getValidLabel(String text) {
        return INVALID_CHAR.matcher(text).replaceAll("_");
    }
}
