/*
 * Checks system-user passwords and answers user and group membership questions by searching an
 * LDAP directory through JNDI. The constructor reads configuration, then chooses whether passwords
 * are checked by this class or by a provider built from a configured factory class. It also builds
 * the JNDI environment and the JVM-wide connection-pool properties. Lookups build filters from a
 * static per-type table and all go through findSystemItems, which opens a fresh context under the
 * tenant DN for each search. validPassword drives authentication: success resets the logon-attempt
 * counter and stamps the last access date, while an invalid password raises the counter and may
 * suspend the account, written back with modifyAttributes.
 */
package com.ibm.isimva.registry;

import com.ibm.isimva.registry.util.EncryptionUtil;
import com.ibm.isimva.registry.util.PropertiesManager;
import com.ibm.itim.authentication.AuthenticationFailedException;
import com.ibm.itim.authentication.AuthenticationProvider;
import com.ibm.itim.authentication.AuthenticationProviderFactory;
import com.ibm.itim.authentication.ConfigurationException;
import com.ibm.itim.authentication.Credentials;
import com.ibm.itim.common.AttributeDateValue;
import com.ibm.itim.common.AttributeValue;
import com.ibm.itim.dataservices.model.DistinguishedName;
import com.ibm.itim.dataservices.model.system.SystemUser;
import com.ibm.websphere.security.CustomRegistryException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class is the custom registry which uses the ISIM LDAP directory to validate system user passwords.
 */
public class IsimVaLdapRegistry implements AuthenticationProvider {

    /**
     * Charset used to turn the stored password value into bytes before it is compared with the
     * supplied password.
     */
    private static final String UTF8 = "UTF-8";

    /**
     * Keys of systemMapper; each lookup picks the naming attribute, container and object-class
     * filter by this type.
     */
    public enum SystemObjectType {
        USER, GROUP
    }

    /**
     * Describes how one kind of entry is searched. namingAttribute builds the filter and is read
     * back as the entry's id. directoryName is the container relative to the tenant, and null
     * means the tenant itself. additionalFilter is ANDed onto every search for that kind.
     */
    private static class SystemObjectInfo {
        private String namingAttribute = null;
        private String directoryName = null;
        private String additionalFilter = null;

        public SystemObjectInfo(String namingAttribute, String directoryName) {
            this.namingAttribute = namingAttribute;
            this.directoryName = directoryName;
        }

        public String getNamingAttribute() {
            return namingAttribute;
        }

        public String getDirectoryName() {
            return directoryName;
        }

        public String getAdditionalFilter() {
            return additionalFilter;
        }

        public void setAdditionalFilter(String additionalFilter) {
            this.additionalFilter = additionalFilter;
        }
    }

    /**
     * Filled once in the static block with an entry for both USER and GROUP, so systemMapper.get
     * never returns null for either enum value.
     */
    private static final HashMap<SystemObjectType, SystemObjectInfo> systemMapper = new HashMap<SystemObjectType, SystemObjectInfo>();

    // The following variables are used to decide whether the configured AuthenticationProvider's
    // 'authenticate' method, or this class' authenticate method has to be used
    private static final String SIMPLE_FACTORY =
            "com.ibm.itim.authentication.simple.SimpleAuthenticationProviderFactory";
    /**
     * Compared case-insensitively with the configured required-credentials value.
     */
    private static final String SIMPLE = "simple";
    /**
     * Used both to strip the prefix of the provider-factory property and to build attribute=value
     * filter fragments.
     */
    private static final String EQUALS = "=";

    /**
     * Attribute read from the tenant entry that holds the maximum number of failed logons; when it
     * is absent the maximum is 0 and lockout is off.
     */
    private static final String LOGON_COUNT = "erlogoncount";

    /**
     * Message ids carried as the text of AuthenticationFailedException; validPassword tells
     * failures apart by this text.
     */
    private static final String ACCOUNT_NOT_ACTIVE = "com.ibm.itim.authentication.ACCOUNT_NOT_ACTIVE";
    private static final String LOGON_TIMES_EXCEEDED = "com.ibm.itim.apps.ejb.home.HomeBean.LOGON_TIMES_EXCEEDED";

    /**
     * Tenant DN such as "ou=t1,dc=example", built in the constructor; it is the base of every
     * search and the entry that holds the logon limit.
     */
    private String tenant = null;
    /**
     * Either this instance or a provider created from the configured factory; validPassword always
     * authenticates through it.
     */
    private AuthenticationProvider authProvider = null;
    /**
     * JNDI environment given to each new InitialDirContext in bind, so every directory operation
     * runs as the configured principal.
     */
    private Properties ldapProps = new Properties();

    // List of attributes that are used and may not be present in the user object retrieved from ISIM
    private static final HashMap<String, String> requiredUserAttributes = new HashMap<String, String>();

    // List of attributes to possibly modify after authentication
    private static final HashSet<String> updateAttributes = new HashSet<String>();

    static {
        // Users are identified by eruid
        SystemObjectInfo systemInfo = new SystemObjectInfo("eruid", "ou=systemuser,ou=itim");
        // A user search for "bob" becomes (&(eruid=bob)(objectclass=erSystemUser)) under
        // ou=systemuser,ou=itim,<tenant>.
        systemInfo.setAdditionalFilter("objectclass=erSystemUser");
        systemMapper.put(SystemObjectType.USER, systemInfo);

        // Groups have no container, so they are searched across the whole tenant subtree.
        systemInfo = new SystemObjectInfo("errolename", null);
        systemInfo.setAdditionalFilter("objectclass=erSystemRole");
        systemMapper.put(SystemObjectType.GROUP, systemInfo);

        // Default values for attributes that may be missing from a user entry
        requiredUserAttributes.put("eruid", "");
        // These defaults fill in missing values both in setRequiredAttributes and when values are
        // written back in updateLogonAttemptsAndStatus.
        requiredUserAttributes.put("ernumlogonattempt", "0");
        requiredUserAttributes.put("eraccountstatus", "0");

        // Attributes written back to the user entry after an authentication attempt
        updateAttributes.add("ernumlogonattempt");
        // Only these two attributes, plus erlastaccessdate after a success, are ever written to a
        // user entry.
        updateAttributes.add("eraccountstatus");
    }

    /**
     * Constructor.
     *
     * @throws CustomRegistryException
     *             if a custom user registry error occurs
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws NamingException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public IsimVaLdapRegistry() throws CustomRegistryException, FileNotFoundException, IOException, NamingException,
            ClassNotFoundException, IllegalAccessException, InstantiationException, ConfigurationException {

        //Read the configuration properties so we can obtain the root suffix and the default tenant
        PropertiesManager pm = PropertiesManager.getPropertiesManager();
        // The tenant DN is built as "ou=" + default tenant id + "," + root; for example, root
        // "dc=example" and id "t1" give "ou=t1,dc=example".
        String root = pm.getProperty("enrole.ldapserver.root");
        String tenant = new StringBuilder("ou=").append(pm.getProperty("enrole.defaulttenant.id")).append(",").append(
                root).toString();
        String ldapurl = pm.getProperty("java.naming.provider.url");
        String userid = pm.getProperty("java.naming.security.principal");
        String password = pm.getProperty("java.naming.security.credentials");
        String secProtocol = pm.getProperty("java.naming.security.protocol");
        String credentialType = pm.getProperty("enrole.authentication.requiredCredentials");
        String providerFactory = pm.getProperty("enrole.authentication.provider.simple");

        //Remove everything up to and including '=' from the provider factory string, so it can be matched with the expected class name
        if (providerFactory != null) {
            // For "x=com.foo.Factory" this keeps "com.foo.Factory"; with no '=' indexOf returns
            // -1, so substring(0) keeps the whole string.
            providerFactory = providerFactory.substring(providerFactory.indexOf(EQUALS) + 1);
        }

        //If the credential type is 'simple' and the simple provider factory is configured, this class's
        // authenticate() is used. Otherwise the configured AuthenticationProvider verifies the provided password.
        if (providerFactory == null || (credentialType.equalsIgnoreCase(SIMPLE) && providerFactory.equals(
                SIMPLE_FACTORY))) {
            authProvider = this;
        } else {
            // The factory receives its own class name under the key "factory" in the environment
            // given to getProvider.
            Hashtable<Object, Object> env = new Hashtable<Object, Object>();
            env.put("factory", providerFactory);

            // Loaded by reflection through its no-argument constructor; class-loading and
            // instantiation errors leave the constructor as its declared exceptions.
            Class<?> factoryClass = Class.forName(providerFactory);
            AuthenticationProviderFactory factory = (AuthenticationProviderFactory) factoryClass.newInstance();

            authProvider = factory.getProvider(env);
        }

        // Standard JNDI keys for the LDAP provider, URL, bind principal and credentials; the same
        // Properties object is reused by every bind.
        ldapProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapProps.put(Context.PROVIDER_URL, ldapurl);
        ldapProps.put(Context.SECURITY_PRINCIPAL, userid);
        ldapProps.put(Context.SECURITY_CREDENTIALS, password);

        // JNDI connection pooling, enabled unless configured otherwise
        String value = null;

        // see if the connection pool is defined in properties files first
        value = pm.getProperty("com.sun.jndi.ldap.connect.pool");
        // The pool switch is a JVM-wide system property read by the JNDI LDAP provider, so it is
        // set before any context is created; it defaults to "true" when not configured.
        if (value != null && !value.isEmpty()) {
            System.setProperty("com.sun.jndi.ldap.connect.pool", value.trim());
        } else {
            System.setProperty("com.sun.jndi.ldap.connect.pool", "true");
        }

        // A protocol such as "ssl" is added only when configured, so otherwise the JNDI default
        // applies.
        if (secProtocol != null && !secProtocol.isEmpty()) {
            ldapProps.put(Context.SECURITY_PROTOCOL, secProtocol);
        }

        // Sets the remaining pool tuning properties before any context is opened.
        loadEnRoleLdapProperties(pm);

        // Assigned at the end; every search and the logon-limit read depend on it.
        this.tenant = tenant;
    }

    /** Load LDAP connection pool properties from the configuration; unset ones are cleared. */
    private void loadEnRoleLdapProperties(PropertiesManager pm) {
        String value = null;

        // Each pool setting is copied trimmed when configured and cleared otherwise, so a value
        // left in the JVM by earlier code does not carry over.
        value = pm.getProperty("com.sun.jndi.ldap.connect.pool.authentication");
        if (value != null && !value.isEmpty()) {
            System.setProperty("com.sun.jndi.ldap.connect.pool.authentication", value.trim());
        } else {
            System.clearProperty("com.sun.jndi.ldap.connect.pool.authentication");
        }

        value = pm.getProperty("com.sun.jndi.ldap.connect.pool.debug");
        if (value != null && !value.isEmpty()) {
            System.setProperty("com.sun.jndi.ldap.connect.pool.debug", value.trim());
        } else {
            System.clearProperty("com.sun.jndi.ldap.connect.pool.debug");
        }

        value = pm.getProperty("com.sun.jndi.ldap.connect.pool.initsize");
        if (value != null && !value.isEmpty()) {
            System.setProperty("com.sun.jndi.ldap.connect.pool.initsize", value.trim());
        } else {
            System.clearProperty("com.sun.jndi.ldap.connect.pool.initsize");
        }

        value = pm.getProperty("com.sun.jndi.ldap.connect.pool.maxsize");
        if (value != null && !value.isEmpty()) {
            System.setProperty("com.sun.jndi.ldap.connect.pool.maxsize", value.trim());
        } else {
            System.clearProperty("com.sun.jndi.ldap.connect.pool.maxsize");
        }

        value = pm.getProperty("com.sun.jndi.ldap.connect.pool.prefsize");
        if (value != null && !value.isEmpty()) {
            System.setProperty("com.sun.jndi.ldap.connect.pool.prefsize", value.trim());
        } else {
            System.clearProperty("com.sun.jndi.ldap.connect.pool.prefsize");
        }

        value = pm.getProperty("com.sun.jndi.ldap.connect.pool.protocol");
        if (value != null && !value.isEmpty()) {
            System.setProperty("com.sun.jndi.ldap.connect.pool.protocol", value.trim());
        } else {
            System.clearProperty("com.sun.jndi.ldap.connect.pool.protocol");
        }

        value = pm.getProperty("com.sun.jndi.ldap.connect.pool.timeout");
        if (value != null && !value.isEmpty()) {
            System.setProperty("com.sun.jndi.ldap.connect.pool.timeout", value.trim());
        } else {
            System.clearProperty("com.sun.jndi.ldap.connect.pool.timeout");
        }

        // Prints every system property to standard output, including the pool settings just
        // applied.
        System.out.println("IsimVaLdapRegistry.authenticate() System properties are: " + System.getProperties());
    }

    /**
     * Returns whether the supplied principal name belongs to a known user.
     *
     * @param userid
     *            the principal name of the user
     *
     * @return true if the user exists.
     * @throws NamingException
     */
    public boolean validSystemUser(String userid) throws NamingException {
        boolean valid = false;

        // True when a search on the escaped id finds at least one entry.
        valid = lookupSystemUser(userid) != null;

        return valid;
    }

    private SearchResult lookupSystemUser(String userid) throws NamingException {
        SearchResult searchResult = null;

        // Escaping makes the id match literally, so "a*" only finds the user literally named "a*".
        // The limit of 1 is enough because only the first match is used.
        List<SearchResult> results = findSystemUsers(escapeFilterValue(userid), 1);

        if (results.size() > 0) {
            searchResult = results.get(0);
        }

        return searchResult;
    }

    /**
     * Returns whether the supplied group name is a known group.
     *
     * @param groupid
     *            the group name.
     *
     * @return true if the group exists.
     * @throws NamingException
     */
    public boolean validSystemGroup(String groupid) throws NamingException {
        boolean valid = false;

        valid = lookupSystemGroup(groupid) != null;

        return valid;
    }

    private SearchResult lookupSystemGroup(String groupid) throws NamingException {
        SearchResult searchResult = null;

        // Same as lookupSystemUser, but against role entries and their naming attribute.
        List<SearchResult> results = findSystemGroups(escapeFilterValue(groupid), 1);

        if (results.size() > 0) {
            searchResult = results.get(0);
        }

        return searchResult;
    }

    // Escapes LDAP filter special characters so that the value is matched literally
    private static String escapeFilterValue(String value) {
        // Each character is mapped on its own, so the backslashes this method adds are never
        // escaped again.
        if (value == null) {
            return null;
        }
        // For example, "a*(b)" becomes "a\2a\28b\29", using the hex escapes that LDAP filters
        // accept.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // Escapes LDAP filter special characters except '*', which is kept as a wildcard
    private static String escapeFilterPattern(String pattern) {
        // Keeps '*' as a wildcard and escapes every other special character; "jo*(x" becomes
        // "jo*\28x".
        if (pattern == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(pattern.length());
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                sb.append(c);
            } else {
                sb.append(escapeFilterValue(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    private List<SearchResult> findSystemUsers(String pattern, int searchLimit) throws NamingException {
        SystemObjectInfo sysInfo = systemMapper.get(SystemObjectType.USER);

        // Builds the fragment "eruid=<pattern>"; findSystemItems adds the surrounding parentheses
        // and the object-class filter.
        StringBuffer patternSB = new StringBuffer(sysInfo.getNamingAttribute()).append(EQUALS).append(pattern);

        return findSystemItems(SystemObjectType.USER, patternSB.toString(), searchLimit);
    }

    public List<String> findSystemUsersIds(String pattern, int searchLimit) throws NamingException {
        List<String> results = new ArrayList<String>();
        try {
            SystemObjectInfo sysInfo = systemMapper.get(SystemObjectType.USER);
            // Wildcards in the caller's pattern stay active, so "a*" returns every user id
            // starting with "a", up to searchLimit.
            List<SearchResult> users = findSystemUsers(escapeFilterPattern(pattern), searchLimit);
            // A result without an eruid value adds a null id to this list.
            List<String> userIds = retrieveUniqueIDs(users, sysInfo.getNamingAttribute());
            // remove duplicates
            for (String user : userIds) {
                // does this userid already exist in the results?
                if (!results.contains(user)) {
                    // The list check keeps the first occurrence of each id, in search order.
                    results.add(user);
                }
            }
            return results;
        } catch (NamingException e) {
            // a failed search is reported, not taken for an empty result
            throw e;
        }
    }

    private List<SearchResult> findSystemGroups(String pattern, int searchLimit) throws NamingException {
        SystemObjectInfo sysInfo = systemMapper.get(SystemObjectType.GROUP);

        StringBuffer patternSB = new StringBuffer(sysInfo.getNamingAttribute()).append(EQUALS).append(pattern);

        return findSystemItems(SystemObjectType.GROUP, patternSB.toString(), searchLimit);
    }

    public List<String> findSystemGroupIds(String pattern, int searchLimit) throws NamingException {
        SystemObjectInfo sysInfo = systemMapper.get(SystemObjectType.GROUP);

        // Unlike findSystemUsersIds, group ids are returned without removing duplicates.
        List<SearchResult> groups = findSystemGroups(escapeFilterPattern(pattern), searchLimit);

        List<String> results = retrieveUniqueIDs(groups, sysInfo.getNamingAttribute());
        return results;
    }

    /**
     * Reads the user's erroles values, which are role DNs, and resolves each one to its role entry
     * by searching on the DN's first component.
     */
    private List<SearchResult> findGroupsForUser(String userid) throws NamingException {
        List<SearchResult> systemObjects = new ArrayList<SearchResult>();

        SearchResult userEntry = lookupSystemUser(userid);

        // an unknown user has no groups
        if (userEntry == null) {
            return systemObjects;
        }

        Attributes attributes = userEntry.getAttributes();

        Attribute attribute = attributes.get("erroles");

        if (attribute != null) {
            for (int counter = 0; counter < attribute.size(); counter++) {
                //Retrieve the group DN
                String groupID = (String) attribute.get(counter);
                // Keeps the text before the first comma; "attr=v,ou=roles,..." yields "attr=v",
                // which is used unescaped as the role search filter.
                groupID = groupID.substring(0, groupID.indexOf(","));

                //Search for the group using the DN
                SearchResult group = findGroupNameFromID(groupID);

                // a reference to a role that no longer exists is skipped
                if (group != null) {
                    systemObjects.add(group);
                }
            }
        } else {
            // the user has no groups, so an empty list is returned
            return systemObjects;
        }

        return systemObjects;
    }

    /**
     * Finds the users belonging to a group.
     *
     * @param groupid
     *            the group name.
     * @return the search results of the users belonging to the specified group.
     */
    private List<SearchResult> findUsersForGroup(String groupid, int searchLimit) throws NamingException {
        //Get the Group Name that matches the Group DN
        SearchResult searchResult = lookupSystemGroup(groupid);

        // an unknown group has no users
        if (searchResult == null) {
            return new ArrayList<SearchResult>();
        }

        // The group's name from the search is relative to the tenant base, so appending the tenant
        // rebuilds the full DN that user entries store in erroles.
        StringBuffer filterSB = new StringBuffer("erroles").append(EQUALS).append(searchResult.getName()).append(",")
                .append(tenant);

        // Every user whose erroles contains that DN is returned, up to searchLimit, with 0 meaning
        // no limit.
        List<SearchResult> results = findSystemItems(SystemObjectType.USER, filterSB.toString(), searchLimit);

        return results;
    }

    /**
     * Returns the identifiers of the groups user belongs to.
     *
     * @param userid
     *            the identified user.
     *
     * @return an identifiers of the user's groups.
     * @throws NamingException
     */
    public List<String> findGroupIdsForUser(String userid) throws NamingException {
        List<String> results = null;

        SystemObjectInfo sysInfo = systemMapper.get(SystemObjectType.GROUP);

        List<SearchResult> groups = findGroupsForUser(userid);
        // Ids keep the order in which the erroles values listed the roles.
        results = retrieveUniqueIDs(groups, sysInfo.getNamingAttribute());

        return results;
    }

    /**
     * Returns the identifiers of the users in a given group.
     *
     * @param groupid
     *            the group name.
     *
     * @return the identifiers of the users in a group.
     * @throws NamingException
     */
    public List<String> findUserIdsForGroup(String groupid, int limit) throws NamingException {
        SystemObjectInfo sysInfo = systemMapper.get(SystemObjectType.USER);

        List<SearchResult> users = findUsersForGroup(groupid, limit);
        // The limit is applied to the user search, so at most limit ids are returned.
        List<String> results = retrieveUniqueIDs(users, sysInfo.getNamingAttribute());

        return results;
    }

    private List<String> retrieveUniqueIDs(List<SearchResult> searchResults, String namingAttribute)
            throws NamingException {
        List<String> results = new ArrayList<String>();

        // Produces one id per result, in result order, without removing duplicates.
        for (SearchResult searchResult : searchResults) {
            String uniqueid = retrieveUniqueID(searchResult, namingAttribute);
            results.add(uniqueid);
        }

        return results;
    }

    private String retrieveUniqueID(SearchResult searchResult, String namingAttribute) throws NamingException {
        String uniqueid = null;

        Attributes attributes = searchResult.getAttributes();

        Attribute attribute = attributes.get(namingAttribute);

        if (attribute != null) {
            // Only the first value is used; null is returned when the entry lacks the attribute.
            uniqueid = (String) attribute.get(0);
        }

        return uniqueid;
    }

    //Retrieve the Group Name that matches the Group DN
    private SearchResult findGroupNameFromID(String groupID) throws NamingException {
        SearchResult searchResult = null;

        // groupID is an attr=value fragment taken from a DN and is not escaped; only the first
        // match is kept.
        List<SearchResult> systemGroups = findSystemItems(SystemObjectType.GROUP, groupID, 1);
        if (systemGroups.size() > 0) {
            searchResult = systemGroups.get(0);
        }

        return searchResult;
    }

    /**
     * The single path for every search: it builds the base DN and filter from systemMapper and the
     * tenant, then runs a subtree search with a count limit.
     */
    private List<SearchResult> findSystemItems(SystemObjectType sysObjectType, String pattern, int searchLimit)
            throws NamingException {
        List<SearchResult> systemObjects = new ArrayList<SearchResult>();

        SystemObjectInfo sysInfo = systemMapper.get(sysObjectType);

        String lookup = null;

        String directoryName = sysInfo.getDirectoryName();

        // With no container the search starts at the tenant DN itself.
        if (directoryName == null) {
            lookup = tenant;
        } else {
            lookup = new StringBuffer(directoryName).append(",").append(tenant).toString();
        }

        // For example, pattern "eruid=bob" with filter "objectclass=erSystemUser" gives
        // "(&(eruid=bob)(objectclass=erSystemUser))".
        StringBuffer filterSB = new StringBuffer("(").append(pattern).append(")");
        String filter = filterSB.toString();

        String additionalFilter = sysInfo.getAdditionalFilter();

        if (additionalFilter != null) {
            StringBuffer typedFilterSB = new StringBuffer("(&").append(filter).append("(").append(additionalFilter)
                    .append("))");
            filter = typedFilterSB.toString();
        }

        SearchControls searchControls = new SearchControls();
        // In JNDI a count limit of 0 means no limit; the loop below handles both cases.
        searchControls.setCountLimit(searchLimit);
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        DirContext initialContext = null;
        NamingEnumeration<SearchResult> results = null;
        try {
            // A new context is opened for each search and closed in finally; with pooling on, the
            // underlying connection can be reused.
            initialContext = bind();

            results = initialContext.search(lookup, filter, searchControls);
            // Size is tested before hasMore, so once searchLimit entries are collected hasMore is
            // not called again. Calling it again could raise SizeLimitExceededException when more
            // entries match.
            while ((searchLimit == 0 || systemObjects.size() != searchLimit) && results.hasMore()) {
                SearchResult searchResult = results.next();
                systemObjects.add(searchResult);
            }
        } finally {
            // The enumeration is closed before the context that produced it.
            if (results != null) {
                results.close();
            }
            if (initialContext != null) {
                initialContext.close();
            }
        }

        return systemObjects;
    }

    /**
     * Returns a new context each time; the caller owns it and must close it.
     */
    private DirContext bind() throws NamingException {
        return new InitialDirContext(ldapProps);
    }

    /**
     * Authenticates the user with the supplied password.
     *
     * @param userid
     *            the credential token.
     * @param password
     *            the credential key.
     *
     * @return the user's eruid if the password is valid, otherwise null.
     * @throws NamingException
     * @throws UnsupportedEncodingException
     * @throws AuthenticationFailedException
     * @throws ConfigurationException
     */
    public String validPassword(String userid, String password) throws NamingException, UnsupportedEncodingException,
            AuthenticationFailedException, ConfigurationException {
        String username = null;
        SystemUser sysUser = null;

        Credentials credentials = new Credentials();
        // The principal, key and tenant are passed under fixed credential keys, which authenticate
        // reads back.
        credentials.setCredential("com.ibm.itim.authentication.principal", userid);
        credentials.setCredential("com.ibm.itim.authentication.key", password);
        credentials.setCredential("com.ibm.itim.authentication.tenant", tenant);

        try {
            // Calls either this class's authenticate or the configured external provider.
            sysUser = authProvider.authenticate(credentials);
        } catch (AuthenticationFailedException authException) {
            String messageId = authException.getMessage();

            // Only the invalid-password message counts toward lockout; every other failure,
            // including inactive accounts, is rethrown unchanged.
            if (!messageId.equalsIgnoreCase("com.ibm.itim.authentication.INVALID_PASSWORD")) {
                throw authException;
            } else {
                // Adds one failed attempt, possibly suspends the account, and reports whether it
                // did.
                boolean suspended = updateNumberOfLogonAttemptsAndSuspendUser(userid);

                if (suspended) {
                    throw new AuthenticationFailedException(LOGON_TIMES_EXCEEDED);
                }

                // A wrong password that did not trigger suspension yields a null return rather
                // than an exception.
                sysUser = null;
            }
        }

        if (sysUser != null) {
            // A null SystemUser, as authenticate returns for an unknown user, leaves the result
            // null and writes nothing.
            username = sysUser.getAttribute("eruid").getString();

            //Reset the logon attempt count back to 0 and update
            sysUser.setNumberOfLogonAttempts(0);
            // The true flag also records the current time in erlastaccessdate.
            updateLogonAttemptsAndStatus(sysUser, true);
        }

        return username;
    }

    /**
     * Raises the stored counter and suspends at the limit. With a limit of 3 and 2 stored
     * attempts, the count reaches 3, so eraccountstatus becomes 1, the counter returns to 0, and
     * true is returned. With a limit of 0 nothing is written.
     */
    private boolean updateNumberOfLogonAttemptsAndSuspendUser(String userid) throws NamingException {
        boolean suspended = false;

        SearchResult userEntry = lookupSystemUser(userid);
        SystemUser systemUser = setRequiredAttributes(userEntry);

        int logonAttempts = systemUser.getNumberOfLogonAttempts();

        // The limit is read from the tenant entry on every failed attempt, so a change takes
        // effect at once.
        int maxNumberLogonAttempts = getMaxNumberLogonAttempts();

        if (maxNumberLogonAttempts > 0) {
            logonAttempts++;
            systemUser.setNumberOfLogonAttempts(logonAttempts);

            if (logonAttempts >= maxNumberLogonAttempts) {
                if (!suspended) {
                    // Any nonzero status makes authenticate reject the account as not active.
                    AttributeValue av = new AttributeValue("eraccountstatus", 1);
                    systemUser.setAttribute(av);
                }
                // Resetting here means a reactivated account starts again with a full allowance of
                // attempts.
                systemUser.setNumberOfLogonAttempts(0);

                suspended = true;
            }

            // Writes the new counter, and the status when it changed.
            updateLogonAttemptsAndStatus(systemUser, false);
        }

        return suspended;
    }

    /**
     * Looks the entry up again to learn which attributes already exist. Missing ones go into an
     * ADD request and present ones into a REPLACE request.
     */
    private void updateLogonAttemptsAndStatus(SystemUser systemUser, boolean successfulAuthentication)
            throws NamingException {
        SearchResult userEntry = lookupSystemUser(systemUser.getUserId());
        Attributes addAttributes = new BasicAttributes();
        Attributes replaceAttributes = new BasicAttributes();

        // Update the lastAccessDate if authentication succeeded
        if (successfulAuthentication) {
            boolean hasAccessDate = userEntry.getAttributes().get("erlastaccessdate") != null;

            // Convert to string
            AttributeDateValue dateValue = new AttributeDateValue(new Date());
            // The current time is converted to text through AttributeDateValue before it is
            // stored.
            Attribute attribute = new BasicAttribute("erlastaccessdate", dateValue.toString());
            if (hasAccessDate) {
                replaceAttributes.put(attribute);
            } else {
                addAttributes.put(attribute);
            }
        }

        // Add or replace ernumlogonattempt and eraccountstatus as necessary
        for (String updateAttribute : updateAttributes) {
            boolean hasAttribute = userEntry.getAttributes().get(updateAttribute) != null;
            AttributeValue av = systemUser.getAttribute(updateAttribute);
            // The value comes from the SystemUser, or from the default in requiredUserAttributes
            // when the user lacks the attribute.
            String value = av == null ? requiredUserAttributes.get(updateAttribute) : av.getBinaryString();
            Attribute attribute = new BasicAttribute(updateAttribute, value);
            if (hasAttribute) {
                replaceAttributes.put(attribute);
            } else {
                addAttributes.put(attribute);
            }
        }

        DirContext initialContext = null;
        try {
            initialContext = bind();

            // Adds and replacements go out as two separate modify calls, each skipped when it has
            // nothing to send.
            if (addAttributes.size() > 0) {
                initialContext.modifyAttributes(fixJNDILimitation(systemUser.getDistinguishedName().getAsString()),
                        DirContext.ADD_ATTRIBUTE, addAttributes);
            }

            if (replaceAttributes.size() > 0) {
                initialContext.modifyAttributes(fixJNDILimitation(systemUser.getDistinguishedName().getAsString()),
                        DirContext.REPLACE_ATTRIBUTE, replaceAttributes);
            }
        } finally {
            if (initialContext != null) {
                initialContext.close();
            }
        }
    }

    /**
     * JNDI parses a string name as a composite name in which '/' separates components, so
     * "cn=a/b,o=x" is passed as "cn=a\/b,o=x" to keep it one LDAP DN.
     */
    private String fixJNDILimitation(String dn) {
        if (dn != null) {
            dn = dn.replaceAll("/", "\\\\/");
        }

        return dn;
    }

    /**
     * Reads the first value of LOGON_COUNT from the tenant entry and parses it as an int; a
     * missing attribute gives 0.
     */
    private int getMaxNumberLogonAttempts() throws NamingException {
        int max = 0;
        String logonCount = null;

        DirContext initialContext = null;
        try {
            initialContext = bind();

            Attributes dirAttributes = initialContext.getAttributes(tenant);

            Attribute attribute = dirAttributes.get(LOGON_COUNT);

            logonCount = attribute == null ? "0" : (String) attribute.get(0);

            max = Integer.parseInt(logonCount);
        } finally {
            if (initialContext != null) {
                initialContext.close();
            }
        }

        return max;
    }

    /**
     * Used when authProvider is this instance. It returns null for an unknown user, throws for a
     * wrong password or an inactive account, and otherwise returns a SystemUser built from the
     * entry.
     */
    @Override
    public SystemUser authenticate(Credentials credentials) throws AuthenticationFailedException,
            ConfigurationException {
        SystemUser sysUser = null;
        String principal = (String) credentials.get("com.ibm.itim.authentication.principal");
        String password = (String) credentials.get("com.ibm.itim.authentication.key");
        SearchResult userEntry = null;

        try {
            // The principal is escaped inside lookupSystemUser, so wildcards in it match nothing
            // but themselves.
            userEntry = lookupSystemUser(principal);

            if (userEntry != null) {
                Attributes attributes = userEntry.getAttributes();

                Attribute attribute = attributes.get("erpassword");

                // The stored value is read as text and converted to UTF-8 bytes for the comparison
                // below.
                String pass = attribute.get(0).toString();

                Attribute attribStatus = attributes.get("eraccountstatus");

                // An absent status attribute or value counts as 0, which means active.
                int status = 0;

                if (attribStatus != null) {
                    if (attribStatus.get(0) != null) {
                        status = Integer.parseInt(attribStatus.get(0).toString());
                    }
                }

                //Hash the given password, and see if we have a match.
                EncryptionUtil eu = EncryptionUtil.getEncryptionUtil();
                // The supplied password and the stored bytes are given to EncryptionUtil to hash
                // and compare.
                boolean isValidPassword = eu.hashAndCompare(password, pass.getBytes(UTF8));
                boolean isActiveAccount = (status == 0);

                if (!isActiveAccount || !isValidPassword) {
                    // A wrong password on an active account gives INVALID_PASSWORD, which
                    // validPassword counts toward lockout. An inactive account gets
                    // ACCOUNT_NOT_ACTIVE whatever the password, so its counter does not grow.
                    if (isActiveAccount && !isValidPassword) {
                        throw new AuthenticationFailedException(
                                "com.ibm.itim.authentication.INVALID_PASSWORD");
                    } else {
                        throw new AuthenticationFailedException(ACCOUNT_NOT_ACTIVE);
                    }
                }

                sysUser = setRequiredAttributes(userEntry);
            }
        } catch (NamingException ex) {
            // The stack trace goes to standard output, and the NamingException is rethrown as an
            // authentication failure carrying the same message.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            System.out.println("IsimVaLdapRegistry.authenticate() NamingException occured: " + ex.getCause());
            System.out.println("IsimVaLdapRegistry.authenticate() NamingException stack trace is: " +
                    exceptionAsString);
            throw new AuthenticationFailedException(ex.getMessage());
        } catch (UnsupportedEncodingException ex) {
            // Raised only if UTF-8 were unavailable; it is also turned into an authentication
            // failure.
            throw new AuthenticationFailedException(ex.getMessage());
        }

        return sysUser;
    }

    /**
     * Builds a SystemUser holding the entry's full DN and one value for each required attribute.
     * For example, an entry without ernumlogonattempt gets "0".
     */
    private SystemUser setRequiredAttributes(SearchResult userEntry) throws NamingException {
        SystemUser sysUser = new SystemUser();

        // getNameInNamespace gives the full DN, not the name relative to the search base, which
        // the later modifyAttributes calls need.
        String name = userEntry.getNameInNamespace();
        DistinguishedName dn = new DistinguishedName(name);
        sysUser.setDistinguishedName(dn);

        Attributes attributes = userEntry.getAttributes();

        for (String requiredAttribute : requiredUserAttributes.keySet()) {
            Attribute attribute = attributes.get(requiredAttribute);
	        // Use the default value iff one isn't supplied by LDAP
	        String attValue = attribute == null ? requiredUserAttributes.get(requiredAttribute) : (String) attribute.get(0);
            AttributeValue av = new AttributeValue(requiredAttribute, attValue);
            sysUser.addAttribute(av);
        }

        return sysUser;
    }

    /**
     * Get the server's realm.
     *
     * @return the server's realm, or null.
     */
    public String getRealm() {
        // Returns null when the configuration cannot be read or the realm key is missing.
        String realm = null;

        try {
            PropertiesManager pm = PropertiesManager.getPropertiesManager();

            realm = pm.getProperty("enrole.appServer.realm");
        } catch (FileNotFoundException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        }

        return realm;
    }
}
