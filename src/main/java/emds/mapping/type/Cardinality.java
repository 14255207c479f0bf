package emds.mapping.type;

/**
 * The Declaration which describes the cardinality of an association in the context of
 * an owner element.
 */
public enum Cardinality {
    /**
     * The child can be occured exactly once 
     */
    REQUIRED(false, false),
    /**
     * The child can be missing, but when existing it can be occured only
     * once
     */
    OPTIONAL(true, false),
    /**
     * The child must be occured at least once
     */
    MULTIPLE(false, true),
    /***
     * The child is optional and can be occured one or several times
     */
    ANY(true, true);
    /**
     * True if the cardinality is optional (can be not occured)
     */
    private boolean optional;
    /**
     * True if the cardinality is multiple (can be occured more than once)
     */
    private boolean multiple;

    /**
     * Creates a Cardinality instance
     * 
     * @param opt --
     *                True to set optional
     * @param mult --
     *                true to set multiple
     */
    private Cardinality(boolean opt, boolean mult) {
        this.optional = opt;
        this.multiple = mult;
    }

    /**
     * Gets the flag indiacting whether the owner must occur or is optional
     * 
     * @return --
     *         true if optional, e.g. the cardinality 0:1
     */
    public boolean isOptional() {
        return this.optional;
    }

    /**
     * Gets the flag idicating whether the owner must occur once or multiple
     * 
     * @return --
     *         true if max-occurs is unbound e.g. the cardinality is 1:* or 0:*
     */
    public boolean isMultiple() {
        return this.multiple;
    }

    /**
     * Gets a label for the cardinality to be visualized to a user
     * 
     * @return --
     *         The label
     */
    public String getLabel() {
        // These are the labels parseLabel reads back: "*" for ANY, "1 : *", "0 : 1" and "1".
        if (this.multiple)
            return this.optional ? "*" : "1 : *";
        else
            return this.optional ? "0 : 1" : "1";
    }

    /**
     * Parse a cardinality label and create the cardinality it represents
     * 
     * @param text --
     *                The label to parse
     * @return --
     *         The cardinality
     */
    public static Cardinality parseLabel(String text) {
        // No text means REQUIRED, the same as the label "1".
        if (text == null || text.length() == 0)
            return REQUIRED;
        char first = text.charAt(0);
        // A leading * means ANY whatever follows.
        if (first == '*')
            return ANY;
        int colIdx = text.indexOf(':');
        int minOccurs = 1;
        String maxOccurs = "1";
        // With a colon after the first character, only that character is read as a one-digit
        // minimum. For example "0 : 1" gives min 0 and max "1". Without a colon the whole text is
        // the maximum and min stays 1.
        if (colIdx > 0) {
            minOccurs = first - '0';
            maxOccurs = text.substring(colIdx + 1).trim();
        } else {
            maxOccurs = text.trim();
        }
        return Cardinality.build(minOccurs, maxOccurs);
    }

    /**
     * Build a cardinality from the min-occurs and max-occurs property
     * 
     * @param minOccurs --
     *                the min-occurs
     * @param maxOccurs --
     *                the max-occurs
     * @return --
     *         The cardinality that corresponds to the min and max occurs
     */
    public static Cardinality build(int minOccurs, String maxOccurs) {
        // Only min below 1 and a max of exactly "1" matter. Any other max, such as "*" or "5",
        // counts as multiple, and min 2 is treated like 1.
        if (minOccurs < 1) {
            if (maxOccurs.equals("1"))
                return OPTIONAL;
            else
                return ANY;
        } else {
            if (maxOccurs.equals("1"))
                return REQUIRED;
            else
                return MULTIPLE;
        }
    }

    /**
     * Build a cardinality from the optional and multiple flags.
     * 
     * @param opt --
     *                If true the cardinality is optional
     * @param mult --
     *                If true the cardinality is multiple
     * @return --
     *         The cardinality corresponding to the flags
     */
    public static Cardinality build(boolean opt, boolean mult) {
        if (opt) {
            if (mult)
                return ANY;
            else
                return OPTIONAL;
        } else {
            if (mult)
                return MULTIPLE;
            else
                return REQUIRED;
        }
    }
}
