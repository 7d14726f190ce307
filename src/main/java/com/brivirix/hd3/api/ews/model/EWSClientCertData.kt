/*
 * Pairs client-certificate key managers with an alias and checks that both are present. Equality
 * and hashing compare the key-manager array element by element, so two instances holding equal
 * contents count as equal.
 */
package com.brivirix.hd3.api.ews.model

import java.util.Arrays

import javax.net.ssl.KeyManager

data class EWSClientCertData(val keyManager: Array<KeyManager>?,
                             val alias: String?) {

    /**
     * Returns false when the array is null or empty, or when the alias is null or empty; otherwise
     * returns true.
     */
    fun isValid(): Boolean {
        if (keyManager == null || keyManager.isEmpty()) {
            return false
        }

        if (alias == null || alias.isEmpty()) {
            return false
        }

        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EWSClientCertData

        // Arrays.equals compares elements; the data-class default would compare array references.
        if (keyManager != null) {
            if (other.keyManager == null) {
                return false
            } else if (!Arrays.equals(keyManager, other.keyManager)) {
                return false
            }
        } else if (other.keyManager != null) return false
        if (alias != other.alias) return false

        return true
    }

    override fun hashCode(): Int {
        // A null array or alias contributes 0, which keeps the hash in line with equals.
        var result = keyManager?.let { Arrays.hashCode(it) } ?: 0
        result = 31 * result + (alias?.hashCode() ?: 0)
        return result
    }
}
