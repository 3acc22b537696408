// Stand-in for the host application server's class of the same name (the host's API is not served here).
package com.ibm.itim.authentication;

import com.ibm.itim.dataservices.model.system.SystemUser;

/** Checks credentials and answers the system user they belong to. */
public interface AuthenticationProvider {
    SystemUser authenticate(Credentials credentials) throws AuthenticationFailedException, ConfigurationException;
}
