// Stand-in for the host application server's class of the same name (the host's API is not served here).
package com.ibm.itim.dataservices.model;

/** An LDAP distinguished name. */
public class DistinguishedName {
    private final String dn;

    public DistinguishedName(String dn) {
        this.dn = dn;
    }

    public String getAsString() {
        return dn;
    }
}
