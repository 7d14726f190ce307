package com.brivirix.hd3.domain.platform.cypher

/** Wraps the string; null gives an empty SecureString. */
fun String?.toSecureString(): SecureString = SecureString(this ?: "")
