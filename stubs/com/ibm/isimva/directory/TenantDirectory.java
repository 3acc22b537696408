// Stand-in for the tenant's LDAP directory server, which the host provides: the UnboundID LDAP
// SDK's in-memory directory server, loaded from an LDIF file (stubs/tenant.ldif by default).
package com.ibm.isimva.directory;

import com.ibm.isimva.registry.util.PropertiesManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPURL;

import java.net.InetAddress;

/**
 * Starts the directory at the host and port of the configuration's provider URL, with its root
 * suffix and bind principal and credentials, and no schema checking.
 */
public class TenantDirectory {

    public static InMemoryDirectoryServer start(String ldifFile) throws Exception {
        PropertiesManager pm = PropertiesManager.getPropertiesManager();
        LDAPURL url = new LDAPURL(pm.getProperty("java.naming.provider.url"));

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(
                pm.getProperty("enrole.ldapserver.root"));
        config.addAdditionalBindCredentials(pm.getProperty("java.naming.security.principal"),
                pm.getProperty("java.naming.security.credentials"));
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName(url.getHost()), url.getPort(), null));

        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifFile);
        server.startListening();
        return server;
    }

    /** Runs until stopped; the argument is the LDIF file. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/tenant.ldif");
        System.out.println("Tenant directory is listening; stop it with Ctrl-C.");
        Thread.currentThread().join();
    }
}
