/*
 * Looks up one person in the Exchange directory by SMTP address and, on servers at Exchange 2013
 * SP1 or later, fetches a 48-pixel user photo. EWSFindPeople builds connection properties from the
 * host auth entity and passes them, with its single Task, to an EWSJobGeneral. The Task's run
 * fills one Result object, which both execute and getResult return.
 */
package com.brivirix.hd3.api.ews.ops

import android.content.Context
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.ews.EWSUtils
import com.brivirix.hd3.api.ews.job.EWSJobGeneral
import com.brivirix.hd3.api.ews.task.EWSTask
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.exception.JobCommonException
import com.brivirix.hd3.domain.http.CommandAlarm
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.SizeRequested
import microsoft.exchange.webservices.data.search.ItemView

class EWSFindPeople(
        context: Context,
        val hostAuth: HostAuthEntity,
        val ewsUrl: String,
        val email: String,
        private val exchangeBuildNumber: String,
        commandAlarm: CommandAlarm?,
        factory: DomainFactory
) : EWSOperations(context, null, commandAlarm, factory) {
    private val task: Task = Task(mContext, mDomainFactory, Task.Param(email))

    @Throws(JobCommonException::class)
    fun execute(): Task.Result {
        val job = EWSJobGeneral(mContext, this, mDomainFactory, task)

        try {
            // Host auth flag 0x8 marks that all certificates are accepted
            val acceptAllCerts = if (hostAuth.flags and 8 != 0) {
                "true"
            } else {
                "false"
            }
            val accountId = -1L
            val prop = getProperties(hostAuth, accountId, ewsUrl, acceptAllCerts, exchangeBuildNumber)
            job.run(mAccount, prop)
            // The same Result instance that getResult returns, read after job.run finishes.
            return task.result
        } catch (e: JobCommonException) {
            throw e
        }
    }

    fun getResult(): Task.Result {
        return task.result
    }

    class Task(context: Context, factory: DomainFactory, val param: Param) : EWSTask(context, factory), EWSTaskResult {
        /**
         * errorCode and exception copy code and errorException once at construction, so later
         * changes to code do not reach errorCode.
         */
        data class Result(var displayName: String? = null, var photoData: String? = null, var personaId: String? = null, var code: Int = 0, var errorException: Exception? = null) : EWSTaskResult {
            override var errorCode = code
            override var exception = errorException
        }

        /**
         * Created once per Task, so each run writes into the same object; exception and errorCode
         * below copy its initial null and 0 only once.
         */
        private var _result = Result()
        override var exception: Exception? = _result.exception

        override var errorCode: Int = _result.errorCode

        override fun getResult(): Result = _result

        override fun run() {
            // Works on a clone pinned to Exchange 2013 SP1, with a 20000 ms timeout for the
            // directory search.
            val exchangeService = EWSUtils.getExchangeServiceClone(service, ExchangeVersion.Exchange2013_SP1)
            exchangeService.setTimeout(20000)
            val directoryFolderId = FolderId(WellKnownFolderName.Directory)
            // Allows up to 10 matches, but only the first is used.
            val itemView = ItemView(10)
            val foundPeople = exchangeService.findPeople(itemView, directoryFolderId, null, "SMTP:" + param.email)
            val serverInfo = exchangeService.serverInfo
            val exchangeVersion = EWSUtils.getExchangeVersion(serverInfo)

            // With no match, displayName and personaId keep whatever value they already had.
            if (!foundPeople.isNullOrEmpty()) {
                val persona = foundPeople[0]
                if (persona != null) {
                    // Each property is read in its own try, so if one read fails it becomes null
                    // while the other can still be set.
                    result.displayName = try {
                        persona.displayName
                    } catch (e: Throwable) {
                        LogTimber.v(e.message)
                        null
                    }

                    result.personaId = try {
                        persona.personaId?.uniqueId
                    } catch (e : Throwable) {
                        LogTimber.v(e.message)
                        null
                    }
                }
            }

            // compareTo follows the order of the enum's constants, so a result of 0 or more means
            // SP1 or a later entry.
            val version = exchangeVersion.compareTo(ExchangeVersion.Exchange2013_SP1)
            if (version >= 0) {
                try {
                    // The timeout rises to 30000 ms for the photo; on failure the trace is printed
                    // and photoData is left unchanged.
                    exchangeService.setTimeout(30000)
                    result.photoData = exchangeService.getUserPhoto(param.email, SizeRequested.Size48)
                } catch (e: Exception) {
                    // Photo exception
                    e.printStackTrace()
                }
            }
        }

        data class Param(val email: String)
    }
}
