// Stand-in for the host application server's class of the same name (the host's API is not served here).
package com.ibm.itim.authentication;

import java.util.HashMap;

/** Named credential values, such as the principal and the key. */
public class Credentials {
    private final HashMap<String, Object> credentials = new HashMap<String, Object>();

    public void setCredential(String name, Object value) {
        credentials.put(name, value);
    }

    public Object get(String name) {
        return credentials.get(name);
    }
}
