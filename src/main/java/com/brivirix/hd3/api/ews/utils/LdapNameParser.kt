/*
 * Splits a subject distinguished name into its CN and emailAddress values, returning null for a
 * string that is not a valid LDAP name.
 */
package com.brivirix.hd3.api.ews.utils

import android.javax.naming.InvalidNameException
import android.javax.naming.ldap.LdapName

class LdapNameParser(val subjectDn: String) {

    fun parser(): Pair<String?, String?>? {
        val ldapName = try {
            LdapName(subjectDn)
        } catch (e: InvalidNameException) {
            e.printStackTrace()
            return null
        }

        var subject: String? = null
        var email: String? = null

        // If a type repeats, the last value seen in rdns order wins; a missing type leaves its
        // slot in the pair null.
        ldapName.rdns.forEach { rdn ->
            when {
                rdn.type.equals("CN", ignoreCase = true) -> subject = rdn.value as String
                rdn.type.equals("emailAddress", ignoreCase = true) -> email = rdn.value as String
            }
        }
        return Pair<String?, String?>(subject, email)
    }
}
