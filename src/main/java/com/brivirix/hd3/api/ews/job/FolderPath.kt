package com.brivirix.hd3.api.ews.job

data class FolderPath(val folder: Folder,
                      val parentItems: List<String>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FolderPath

        // Two paths count as equal when both the parent chain and the folder's display name
        // match.
        if (parentItems != other.parentItems ||
                folder.displayName != other.folder.displayName) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        return parentItems.hashCode()
    }
}
