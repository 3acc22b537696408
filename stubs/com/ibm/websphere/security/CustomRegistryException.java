// Stand-in for the host application server's class of the same name (the host's API is not served here).
package com.ibm.websphere.security;

/** A failure of a custom user registry. */
public class CustomRegistryException extends Exception {
    private static final long serialVersionUID = 1L;
}
