/*
 * Folder ids and display name; the body-declared id, defaulting to -1, stays out of equals and
 * hashCode.
 */
package com.brivirix.hd3.api.ews.job

data class Folder(val parentFolderId: String?,
                  val folderId: String,
                  val displayName: String) {
    var id: Long = -1L
}
