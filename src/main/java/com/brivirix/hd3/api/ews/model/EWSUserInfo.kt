/*
 * Carries a user's alias emails, display name and photo, any of which may be null. Equality,
 * hashing and the text form are written by hand over those same three fields.
 */
package com.brivirix.hd3.api.ews.model

data class EWSUserInfo(val aliasEmails: List<String>?,
                       val displayName: String?,
                       val photo: String?) {
    override fun toString(): String {
        return "EWSUserInfo(aliasEmails=$aliasEmails, displayName=$displayName, photo=$photo)"
    }

    override fun hashCode(): Int {
        // Each null field hashes as 0, and the running result is multiplied by 31 before each next
        // field is added.
        var result = aliasEmails?.hashCode() ?: 0
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + (photo?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Uses an is-check here, where EWSClientCertData compares javaClass.
        if (other !is EWSUserInfo) return false

        if (aliasEmails != other.aliasEmails) return false
        if (displayName != other.displayName) return false
        if (photo != other.photo) return false

        return true
    }
}
