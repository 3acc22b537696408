// Stand-in for the host application server's class of the same name (the host's API is not served here).
package com.ibm.itim.common;

/** One named attribute value, kept as text. */
public class AttributeValue {
    private final String name;
    private final String value;

    public AttributeValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public AttributeValue(String name, int value) {
        this(name, String.valueOf(value));
    }

    public String getName() {
        return name;
    }

    public String getString() {
        return value;
    }

    public String getBinaryString() {
        return value;
    }
}
