/*
 * Tests the registry end to end against an in-memory LDAP directory loaded from stubs/tenant.ldif.
 * Before each test, the project's registry.properties is copied, given a free loopback URL, and
 * written to a temp file. The registry.config system property is pointed at that file, and the
 * registry and the directory are then started from it. The tests check user and group lookup,
 * searches and limits, counting of wrong passwords and suspension, authenticate, and the realm.
 * The config Properties object is shared within a test, so each configure call adds to earlier
 * settings.
 */
package com.ibm.isimva.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.isimva.directory.TenantDirectory;
import com.ibm.isimva.registry.util.PropertiesManager;
import com.ibm.itim.authentication.AuthenticationFailedException;
import com.ibm.itim.authentication.AuthenticationProvider;
import com.ibm.itim.authentication.AuthenticationProviderFactory;
import com.ibm.itim.authentication.Credentials;
import com.ibm.itim.dataservices.model.system.SystemUser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the registry as the host does: constructed from a configuration file, against the directory stand-in. */
class IsimVaLdapRegistryTest {

    /**
     * Base DN of the system user entries; a user's entry is eruid=ID under it.
     */
    private static final String USERS = "ou=systemuser,ou=itim,ou=org,dc=com";

    @TempDir
    File dir;
    /**
     * Starts from the working directory's registry.properties and only ever gains or overrides
     * keys, so a second configure call keeps the first call's settings.
     */
    private Properties config = new Properties();
    private InMemoryDirectoryServer directory;
    private IsimVaLdapRegistry registry;

    @BeforeEach
    void start() throws Exception {
        InputStream in = new FileInputStream("registry.properties");
        config.load(in);
        in.close();
        // Port 0 lets the OS pick a free port; the socket is closed again so the directory can
        // bind the same port a moment later.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        config.setProperty("java.naming.provider.url", "ldap://127.0.0.1:" + socket.getLocalPort());
        socket.close();
        // Must come before TenantDirectory.start, because start reads its URL, root and bind
        // credentials through PropertiesManager, which follows the system property that configure
        // sets.
        registry = configure();
        directory = TenantDirectory.start("stubs/tenant.ldif");
    }

    @AfterEach
    void stop() {
        // true also closes any connections still open, so the next test can start a listener of
        // its own.
        directory.shutDown(true);
        System.clearProperty(PropertiesManager.CONFIG_PROPERTY);
    }

    /**
     * Arguments alternate key, value; for example configure("a", "1") sets a=1, rewrites the whole
     * file and builds a registry with registry.config naming it. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private IsimVaLdapRegistry configure(String... keysAndValues) throws Exception {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = new File(dir, "registry.properties");
        OutputStream out = new FileOutputStream(file);
        config.store(out, null);
        out.close();
        System.setProperty(PropertiesManager.CONFIG_PROPERTY, file.getPath());
        return new IsimVaLdapRegistry();
    }

    private String attribute(String uid, String name) throws Exception {
        Entry entry = directory.getEntry("eruid=" + uid + "," + USERS);
        return entry.getAttributeValue(name);
    }

    private static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<String>(values);
        Collections.sort(copy);
        return copy;
    }

    /**
     * Returns the message id of the expected failure; assertThrows fails the test when
     * validPassword returns normally.
     */
    private static String failure(String uid, String password, IsimVaLdapRegistry registry) {
        return assertThrows(AuthenticationFailedException.class, () -> registry.validPassword(uid, password))
                .getMessage();
    }

    // Another factory than the simple one is loaded by name and its provider is used.
    public static class RefusingFactory implements AuthenticationProviderFactory {
        @Override
        public AuthenticationProvider getProvider(Hashtable<?, ?> env) {
            // Ignores the credentials and always fails, putting the env entry "factory" into the
            // message so a test can see what env the factory was given.
            return credentials -> {
                throw new AuthenticationFailedException("refused by " + env.get("factory"));
            };
        }
    }

    @Test
    void configuredFactoryProvidesTheAuthentication() throws Exception {
        // The value "factory=<class name>" must make the registry load this class and pass it an
        // env whose "factory" entry is that class name.
        IsimVaLdapRegistry custom = configure("enrole.authentication.provider.simple",
                "factory=" + RefusingFactory.class.getName());
        assertEquals("refused by " + RefusingFactory.class.getName(), failure("admin", "secret", custom));
    }

    @Test
    void poolSettingsLandInSystemProperties() throws Exception {
        // Expects the values to be copied into system properties trimmed, so " 5 " becomes "5".
        configure("com.sun.jndi.ldap.connect.pool", "false", "com.sun.jndi.ldap.connect.pool.maxsize", " 5 ");
        assertEquals("false", System.getProperty("com.sun.jndi.ldap.connect.pool"));
        assertEquals("5", System.getProperty("com.sun.jndi.ldap.connect.pool.maxsize"));
        // Empty values are expected to restore pooling to "true" and remove the maxsize property.
        configure("com.sun.jndi.ldap.connect.pool", "", "com.sun.jndi.ldap.connect.pool.maxsize", "");
        assertEquals("true", System.getProperty("com.sun.jndi.ldap.connect.pool"));
        assertNull(System.getProperty("com.sun.jndi.ldap.connect.pool.maxsize"));
    }

    @Test
    void knowsSystemUsers() throws Exception {
        assertTrue(registry.validSystemUser("guest(1)"));
        assertFalse(registry.validSystemUser("nobody"));
        // A bare "*" is not a user, so the ID is not used as a wildcard here.
        assertFalse(registry.validSystemUser("*"));
    }

    @Test
    void knowsSystemGroups() throws Exception {
        assertTrue(registry.validSystemGroup("Auditor"));
        assertFalse(registry.validSystemGroup("Nobody"));
    }

    @Test
    void searchesUsers() throws Exception {
        // Limit 0 means no limit; sorted because the directory's result order is not fixed.
        assertEquals(Arrays.asList("admin", "guest(1)", "jdoe", "locked"), sorted(registry.findSystemUsersIds("*", 0)));
    }

    @Test
    void searchesGroups() throws Exception {
        assertEquals(Arrays.asList("Help Desk"), registry.findSystemGroupIds("Help*", 0));
    }

    @Test
    void searchPatternsMatchFilterCharactersLiterally() throws Exception {
        // Only "*" is a wildcard: "*t(1*" matches guest(1) with its parentheses taken literally.
        assertEquals(Arrays.asList("guest(1)"), registry.findSystemUsersIds("*t(1*", 0));
        // Text that would end one filter and start another yields nothing, showing it is matched
        // as plain characters.
        assertEquals(Collections.emptyList(), registry.findSystemUsersIds("*)(eruid=*", 0));
        assertEquals(Collections.emptyList(), registry.findSystemGroupIds("\\*", 0));
    }

    @Test
    void searchLimitCutsResults() throws Exception {
        assertEquals(2, registry.findSystemUsersIds("*", 2).size());
        assertEquals(1, registry.findSystemGroupIds("*", 1).size());
        assertEquals(1, registry.findUserIdsForGroup("Auditor", 1).size());
    }

    @Test
    void findsGroupsOfUser() throws Exception {
        assertEquals(Arrays.asList("Auditor", "System Administrator"), sorted(registry.findGroupIdsForUser("admin")));
        assertEquals(Collections.emptyList(), registry.findGroupIdsForUser("guest(1)"));
        assertEquals(Collections.emptyList(), registry.findGroupIdsForUser("nobody"));
    }

    @Test
    void findsUsersOfGroup() throws Exception {
        assertEquals(Arrays.asList("admin", "jdoe", "locked"), sorted(registry.findUserIdsForGroup("Auditor", 0)));
        assertEquals(Collections.emptyList(), registry.findUserIdsForGroup("Help Desk", 0));
        assertEquals(Collections.emptyList(), registry.findUserIdsForGroup("Nobody", 0));
    }

    @Test
    void rightPasswordResetsAttemptsAndWritesAccessDate() throws Exception {
        // A wrong password returns null and raises the attempt count to 1; the right one returns
        // the ID, resets the count to 0 and writes the access time as 14 digits plus Z.
        assertNull(registry.validPassword("admin", "wrong"));
        assertEquals("1", attribute("admin", "ernumlogonattempt"));
        assertEquals("admin", registry.validPassword("admin", "secret"));
        assertEquals("0", attribute("admin", "ernumlogonattempt"));
        assertTrue(attribute("admin", "erlastaccessdate").matches("\\d{14}Z"));
    }

    @Test
    void reachingLogonCountSuspendsAccount() throws Exception {
        // The third wrong password reaches the configured logon count: it throws, sets status 1
        // and resets the count to 0. After that, even the right password is refused as inactive.
        assertNull(registry.validPassword("jdoe", "wrong"));
        assertNull(registry.validPassword("jdoe", "wrong"));
        assertEquals("2", attribute("jdoe", "ernumlogonattempt"));
        assertEquals("com.ibm.itim.apps.ejb.home.HomeBean.LOGON_TIMES_EXCEEDED", failure("jdoe", "wrong", registry));
        assertEquals("1", attribute("jdoe", "eraccountstatus"));
        assertEquals("0", attribute("jdoe", "ernumlogonattempt"));
        assertEquals("com.ibm.itim.authentication.ACCOUNT_NOT_ACTIVE", failure("jdoe", "passw0rd", registry));
    }

    @Test
    void noLogonCountMeansNoLockout() throws Exception {
        // Removing erlogoncount from the organization entry means no limit, so four failures leave
        // the status at "0".
        directory.modify("ou=org,dc=com", new Modification(ModificationType.DELETE, "erlogoncount"));
        for (int i = 0; i < 4; i++) {
            assertNull(registry.validPassword("admin", "wrong"));
        }
        assertEquals("0", attribute("admin", "eraccountstatus"));
    }

    @Test
    void inactiveAndUnknownAccounts() throws Exception {
        // An inactive account is refused before its password is counted, and an unknown user gives
        // null rather than an exception.
        assertEquals("com.ibm.itim.authentication.ACCOUNT_NOT_ACTIVE", failure("locked", "secret", registry));
        assertEquals("0", attribute("locked", "ernumlogonattempt"));
        assertNull(registry.validPassword("nobody", "secret"));
    }

    @Test
    void authenticatesCredentials() throws Exception {
        Credentials credentials = new Credentials();
        credentials.setCredential("com.ibm.itim.authentication.principal", "jdoe");
        credentials.setCredential("com.ibm.itim.authentication.key", "passw0rd");
        SystemUser user = registry.authenticate(credentials);
        assertEquals("eruid=jdoe," + USERS, user.getDistinguishedName().getAsString());
        assertEquals("jdoe", user.getUserId());
        assertEquals(0, user.getNumberOfLogonAttempts());
        assertEquals("0", user.getAttribute("eraccountstatus").getString());

        credentials.setCredential("com.ibm.itim.authentication.key", "wrong");
        // Unlike validPassword, authenticate turns a wrong password into INVALID_PASSWORD but
        // still answers null for an unknown principal.
        assertEquals("com.ibm.itim.authentication.INVALID_PASSWORD",
                assertThrows(AuthenticationFailedException.class, () -> registry.authenticate(credentials)).getMessage());
        credentials.setCredential("com.ibm.itim.authentication.principal", "nobody");
        assertNull(registry.authenticate(credentials));
    }

    @Test
    void realmComesFromConfiguration() throws Exception {
        assertEquals("isimva", registry.getRealm());
        // The registry was built earlier, so this null means the realm is read from the
        // configuration on each call.
        System.setProperty(PropertiesManager.CONFIG_PROPERTY, new File(dir, "absent.properties").getPath());
        assertNull(registry.getRealm());
    }
}
