/*
 * Gathers a user's directory aliases, display name and a small photo into one EWSUserInfo stored
 * in userData. runTask calls the alias lookup and then the photo fetch. Each catches its own
 * exceptions and returns null, so a failure in one does not stop the other, and the task always
 * reports success. The alias lookup resolves the SMTP address against the directory and keeps
 * every valid address from the first three contact slots, as EWSJobGetAlias does.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context
import android.util.Patterns

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.model.EWSUserInfo
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory

import java.util.Locale

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation
import microsoft.exchange.webservices.data.property.complex.SizeRequested

class EWSJobGetUserInfo(context: Context,
                        val email: String,
                        notifier: CommandNotifier,
                        factory: DomainFactory
) : EWSGeneralJob(context, EWSCommandBase.EWSCommand.ITEM_OPERATIONS, notifier, factory) {

    /**
     * Set on every runTask call; a part is null where its lookup failed.
     */
    var userData: EWSUserInfo? = null

    override fun runTask(service: ExchangeService): EWSTaskResult {
        val nameAlias = findDisplayNameAndAlias(service)
        val photoData = findUserPhoto(service)

        // A null pair, from a null response or an exception, gives null for both the alias list
        // and the display name. A lookup that succeeds with no matches gives an empty list and a
        // null name instead.
        userData = EWSUserInfo(nameAlias?.first, nameAlias?.second, photoData)

        return EWSSimpleTaskResult.success()
    }

    /**
     * Returns the alias list as first and the last resolution's display name as second, or null
     * when the lookup itself fails.
     */
    private fun findDisplayNameAndAlias(service: ExchangeService): Pair<List<String>, String?>? {
        val aliasEmails = mutableListOf<String>()
        var displayName: String? = null
        try {
            val nameResolutions = service.resolveName("SMTP:$email", ResolveNameSearchLocation.DirectoryOnly, true)
            if (nameResolutions == null) {
                return null
            }

            for (resolution in nameResolutions) {
                if (resolution == null) {
                    continue
                }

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

                            // find() passes values that only contain an address somewhere within
                            // them.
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
            return null
        }

        return Pair(aliasEmails, displayName)
    }

    private fun findUserPhoto(service: ExchangeService): String? {
        return try {
            // Requests the 48 size, and any exception gives a null photo rather than failing the
            // task.
            service.getUserPhoto(email, SizeRequested.Size48)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }
}
