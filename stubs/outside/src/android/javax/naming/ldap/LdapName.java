// Stand-in for outside code: android.javax.naming.ldap.LdapName, a thin wrapper over the JDK's javax.naming.ldap.LdapName.
package android.javax.naming.ldap;

import android.javax.naming.InvalidNameException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks equals and hashCode, so names compare by identity, unlike javax.naming.ldap.LdapName,
 * which compares them ignoring case.
 */
public class LdapName {
    private final javax.naming.ldap.LdapName name;

    public LdapName(String name) throws InvalidNameException {
        try {
            this.name = new javax.naming.ldap.LdapName(name);
        } catch (javax.naming.InvalidNameException e) {
            InvalidNameException ex = new InvalidNameException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    public List<Rdn> getRdns() {
        List<Rdn> rdns = new ArrayList<>();
        for (javax.naming.ldap.Rdn rdn : name.getRdns()) {
            rdns.add(new Rdn(rdn));
        }
        return rdns;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
