// Stand-in for outside code: android.javax.naming.ldap.Rdn, a thin wrapper over the JDK's javax.naming.ldap.Rdn.
package android.javax.naming.ldap;

public class Rdn {
    private final javax.naming.ldap.Rdn rdn;

    /**
     * Package-private, unlike the public constructors of javax.naming.ldap.Rdn, so only
     * LdapName.getRdns creates these.
     */
    Rdn(javax.naming.ldap.Rdn rdn) {
        this.rdn = rdn;
    }

    public String getType() {
        return rdn.getType();
    }

    public Object getValue() {
        return rdn.getValue();
    }

    @Override
    public String toString() {
        return rdn.toString();
    }
}
