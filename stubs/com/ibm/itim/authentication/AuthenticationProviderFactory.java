// Stand-in for the host application server's class of the same name (the host's API is not served here).
package com.ibm.itim.authentication;

import java.util.Hashtable;

/** Loaded by class name from the configuration; hands out the provider that checks passwords. */
public interface AuthenticationProviderFactory {
    AuthenticationProvider getProvider(Hashtable<?, ?> env) throws ConfigurationException;
}
