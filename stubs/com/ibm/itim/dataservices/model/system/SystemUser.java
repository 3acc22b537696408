// Stand-in for the host application server's class of the same name (the host's API is not served here).
package com.ibm.itim.dataservices.model.system;

import com.ibm.itim.common.AttributeValue;
import com.ibm.itim.dataservices.model.DistinguishedName;

import java.util.HashMap;

/** A system user: its entry's DN and its attributes, one value a name. */
public class SystemUser {
    private DistinguishedName distinguishedName = null;
    private final HashMap<String, AttributeValue> attributes = new HashMap<String, AttributeValue>();

    public DistinguishedName getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(DistinguishedName distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public void addAttribute(AttributeValue value) {
        setAttribute(value);
    }

    public void setAttribute(AttributeValue value) {
        attributes.put(value.getName(), value);
    }

    public AttributeValue getAttribute(String name) {
        return attributes.get(name);
    }

    public String getUserId() {
        AttributeValue value = getAttribute("eruid");
        return value == null ? null : value.getString();
    }

    public int getNumberOfLogonAttempts() {
        AttributeValue value = getAttribute("ernumlogonattempt");
        return value == null ? 0 : Integer.parseInt(value.getString());
    }

    public void setNumberOfLogonAttempts(int attempts) {
        setAttribute(new AttributeValue("ernumlogonattempt", attempts));
    }
}
