/*
 * Runs one registry job chosen on the command line against a newly constructed IsimVaLdapRegistry
 * and prints what it returns. The first argument names the job and the following ones are its
 * arguments, in the order USAGE lists them. With no arguments, or with an unknown job, it prints
 * USAGE. An AuthenticationFailedException from any job is caught and its message id printed; any
 * other exception leaves main.
 */
package com.ibm.isimva.example;

import com.ibm.isimva.registry.IsimVaLdapRegistry;
import com.ibm.itim.authentication.AuthenticationFailedException;
import com.ibm.itim.authentication.Credentials;
import com.ibm.itim.dataservices.model.system.SystemUser;

/**
 * Does the host's part: constructs the registry from its configuration and runs the job named on
 * the command line, printing its result.
 */
public class RegistryExample {

    private static final String USAGE = "jobs: user ID | group NAME | users PATTERN LIMIT | groups PATTERN LIMIT"
            + " | groupsOf USER | usersIn GROUP LIMIT | password USER PASSWORD | authenticate USER PASSWORD | realm";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(USAGE);
            return;
        }
        IsimVaLdapRegistry registry = new IsimVaLdapRegistry();
        try {
            String job = args[0];
            if (job.equals("user")) {
                System.out.println(registry.validSystemUser(args[1]));
            } else if (job.equals("group")) {
                System.out.println(registry.validSystemGroup(args[1]));
            } else if (job.equals("users")) {
                // LIMIT goes through Integer.parseInt, so a non-numeric limit throws
                // NumberFormatException, which this method does not catch.
                System.out.println(registry.findSystemUsersIds(args[1], Integer.parseInt(args[2])));
            } else if (job.equals("groups")) {
                System.out.println(registry.findSystemGroupIds(args[1], Integer.parseInt(args[2])));
            } else if (job.equals("groupsOf")) {
                System.out.println(registry.findGroupIdsForUser(args[1]));
            } else if (job.equals("usersIn")) {
                System.out.println(registry.findUserIdsForGroup(args[1], Integer.parseInt(args[2])));
            } else if (job.equals("password")) {
                System.out.println(registry.validPassword(args[1], args[2]));
            } else if (job.equals("authenticate")) {
                Credentials credentials = new Credentials();
                // These two credential names are the ones the registry reads for the principal and
                // the password, and the tests use the same pair.
                credentials.setCredential("com.ibm.itim.authentication.principal", args[1]);
                credentials.setCredential("com.ibm.itim.authentication.key", args[2]);
                // authenticate returns null for an unknown user, which is why printUser has a null
                // case.
                printUser(registry.authenticate(credentials));
            } else if (job.equals("realm")) {
                System.out.println(registry.getRealm());
            } else {
                System.out.println(USAGE);
            }
        } catch (AuthenticationFailedException e) {
            System.out.println(e.getMessage());
        }
    }

    private static void printUser(SystemUser user) {
        if (user == null) {
            System.out.println("null");
            return;
        }
        System.out.println(user.getDistinguishedName().getAsString());
        // getAttribute returns null for an attribute the user lacks, so this loop expects a
        // returned user to carry all three.
        for (String name : new String[] { "eruid", "ernumlogonattempt", "eraccountstatus" }) {
            System.out.println(name + ": " + user.getAttribute(name).getString());
        }
    }
}
