/*
 * Resolves one SMTP address against the directory and records the valid addresses listed on the
 * returned contacts into aliasEmails and the display name into displayName, for the caller to read
 * after runTask. The lookup, the filtering and the prefix stripping match the alias search in
 * EWSJobGetUserInfo, but here a null response or any exception fails the task.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context
import android.util.Patterns

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory

import java.util.Locale

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation

/**
 * Collects the email addresses the directory lists for email, plus its display name. A failed
 * lookup fails the task.
 */
class EWSJobGetAlias(context: Context,
                     val email: String,
                     notifier: CommandNotifier,
                     factory: DomainFactory
) : EWSGeneralJob(context, EWSCommandBase.EWSCommand.ITEM_OPERATIONS, notifier, factory) {

    /**
     * Addresses from every resolution and every key are appended in order, and duplicates are
     * kept.
     */
    val aliasEmails = mutableListOf<String>()
    /**
     * Overwritten for each resolution, so it ends as the last match's display name, or null if
     * that contact had none.
     */
    var displayName: String? = null

    override fun runTask(service: ExchangeService): EWSTaskResult {
        try {
            // Prefixing the text with SMTP: makes the directory resolve it as an address rather
            // than as a name.
            val nameResolutions = service.resolveName("SMTP:$email", ResolveNameSearchLocation.DirectoryOnly, true)
            if (nameResolutions == null) {
                return EWSSimpleTaskResult.failed()
            }

            for (resolution in nameResolutions) {
                if (resolution == null) {
                    continue
                }

                // Only the first three contact address slots are read, and empty or null ones are
                // skipped.
                val emailKeys = arrayOf(EmailAddressKey.EmailAddress1, EmailAddressKey.EmailAddress2, EmailAddressKey.EmailAddress3)

                for (key in emailKeys) {
                    val emailAddress = resolution.contact?.emailAddresses?.getEmailAddress(key)
                    if (emailAddress != null) {
                        val address = emailAddress.address
                        if (address != null && address.isNotEmpty()) {
                            // drop a leading "smtp:" prefix
                            val lowercase = address.toLowerCase(Locale.ROOT)
                            val aliasEmail = if (lowercase.startsWith("smtp:")) {
                                address.substring(5)
                            } else {
                                emailAddress.address
                            }

                            // find() accepts the value if any part of it looks like an address,
                            // not only when the whole string does.
                            if (Patterns.EMAIL_ADDRESS.matcher(aliasEmail).find()) {
                                aliasEmails.add(aliasEmail)
                            }
                        }
                    }
                }

                displayName = resolution.contact?.displayName
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return EWSSimpleTaskResult.failed()
        }

        return EWSSimpleTaskResult.success()
    }
}
