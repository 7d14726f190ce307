/*
 * Runs a directory-only name lookup for the filter text and turns each usable match into one
 * GalResult row of string fields, stored in results for the caller to read after the job finishes.
 * runTask asks the service to resolve the name with contact details and skips matches that lack a
 * mailbox or contact. For each remaining match it copies the contact fields that are present and
 * writes any directory photo through a GalPhotoCache built on the file manager's cache directory.
 * A null response, zero matches or any exception yields a failed result, and results is assigned
 * only when the task succeeds.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.manager.PhotoManager
import com.brivirix.hd3.domain.model.GalPhotoCache
import com.brivirix.hd3.domain.model.GalResult

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation

class EWSJobGALSearch(
    private val filter: String,
    private var savePhotoUri: String,
    context: Context,
    notifier: CommandNotifier,
    factory: DomainFactory
) : EWSGeneralJob(context, EWSCommandBase.EWSCommand.ONLINE_SEARCH, notifier, factory) {

    /**
     * Holds the rows from the last successful run; a failed or throwing run leaves it unchanged.
     */
    var results: GalResult? = null
    var photoManager: PhotoManager = mDomainFactory.photoManager

    override fun runTask(service: ExchangeService): EWSTaskResult {
        try {
            // The true argument asks for contact details with each match, and every contact field
            // read below depends on them.
            val nameResolutions = service.resolveName(filter, ResolveNameSearchLocation.DirectoryOnly, true)
            if (nameResolutions == null) {
                return EWSSimpleTaskResult.failed()
            }

            if (nameResolutions.count > 0) {
                // Counts only rows actually added, so _id values stay dense: with three matches
                // where the second has no contact, the rows get _id "0" and "1".
                var index = 0
                val galResult = GalResult()
                val fileManager = mDomainFactory.fileManager
                val cacheDir = fileManager.cacheDir
                // One cache instance, built from the cache directory and savePhotoUri, is shared
                // by every row of this search.
                val photoCache = GalPhotoCache(cacheDir, savePhotoUri)

                for (resolution in nameResolutions) {
                    if (resolution == null) {
                        continue
                    }

                    val mailbox = resolution.mailbox
                    if (mailbox == null) {
                        continue
                    }

                    val contact = resolution.contact
                    if (contact == null) {
                        continue
                    }

                    // Only the mailbox address is used, so each match yields at most one row, and
                    // a null address adds none.
                    val addresses = listOf(mailbox.address)
                    for (address in addresses) {
                        if (address == null) {
                            continue
                        }

                        // Each optional field below is put only when non-null, so a consumer must
                        // treat every key except _id and emailAddress as possibly absent.
                        val data = GalResult.GalData()
                        data.put("_id", "$index")
                        data.put("emailAddress", address)

                        val alias = contact.alias
                        if (alias != null) {
                            data.put("alias", alias)
                        }

                        val company = contact.companyName
                        if (company != null) {
                            data.put("company", company)
                        }

                        val displayName = contact.displayName
                        if (displayName != null) {
                            data.put("displayName", displayName)
                        }

                        val firstName = contact.givenName
                        if (firstName != null) {
                            data.put("firstName", firstName)
                        }

                        val lastName = contact.surname
                        if (lastName != null) {
                            data.put("lastName", lastName)
                        }

                        val phoneNumbers = contact.phoneNumbers
                        // The three phone kinds are looked up independently; a missing one leaves
                        // out only its own key.
                        if (phoneNumbers != null) {
                            var number = phoneNumbers.getPhoneNumber(PhoneNumberKey.HomePhone)
                            if (number != null) {
                                data.put("homePhone", number)
                            }

                            number = phoneNumbers.getPhoneNumber(PhoneNumberKey.MobilePhone)
                            if (number != null) {
                                data.put("mobilePhone", number)
                            }

                            number = phoneNumbers.getPhoneNumber(PhoneNumberKey.BusinessPhone)
                            if (number != null) {
                                data.put("workPhone", number)
                            }
                        }

                        val location = contact.officeLocation
                        if (location != null) {
                            data.put("office", location)
                        }

                        val title = contact.jobTitle
                        if (title != null) {
                            data.put("title", title)
                        }

                        // If photoCache.write gives no URI, the row is still added, just without a photo
                        // key.
                        val photo = contact.directoryPhoto
                        if (photo != null) {
                            val uri = photoCache.write(photo)
                            if (uri != null) {
                                data.put("photo", uri)
                            }
                        }

                        galResult.addGalData(data)
                        index++
                    }
                }

                // Assigned only after the loop completes, so an exception mid-loop leaves results
                // untouched.
                results = galResult
            } else {
                // Zero matches counts as a failure, not as an empty successful result.
                LogTimber.tag(TAG).d("failed to resolvedName count = ${nameResolutions.count}")
                return EWSSimpleTaskResult.failed()
            }
        } catch (ex: Exception) {
            // Any library or photo-cache error ends up here and is reported as a plain failure,
            // with none of the rows built so far kept.
            ex.printStackTrace()
            LogTimber.tag(TAG).d("failed to resolvedName ${ex.message}")
            return EWSSimpleTaskResult.failed()
        }

        return EWSSimpleTaskResult.success()
    }

    companion object {
        const val TAG = "EWSJobGALSearch"
    }
}
