// Stand-in for the host application server's class of the same name (the host's API is not served here).
package com.ibm.itim.authentication;

/** A configuration failure; the message is the message id. */
public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String messageId) {
        super(messageId);
    }
}
