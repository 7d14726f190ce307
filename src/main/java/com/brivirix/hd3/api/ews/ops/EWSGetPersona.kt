/*
 * Fetches the Exchange persona of an account's user and returns its department, company name and
 * title as AccountExtraData. The class builds one Task at construction. execute hands that Task to
 * EWSJobGeneral with the connection properties, then returns the Result that Task.run writes. A
 * stored persona id is reused; otherwise one is looked up by SMTP address in the directory. Each
 * optional persona field is read through safeOf, so a missing field gives null.
 */
package com.brivirix.hd3.api.ews.ops

import android.content.Context
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.ews.EWSUtils
import com.brivirix.hd3.api.ews.job.EWSJobGeneral
import com.brivirix.hd3.api.ews.task.EWSTask
import com.brivirix.hd3.api.ews.task.EWSTaskDebug
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.exception.JobCommonException
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.model.AccountExtraData
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.PersonaId
import microsoft.exchange.webservices.data.search.ItemView
import so.rework.app.desktop.BuildConfig

// Runs the block and returns null instead of throwing, logging the error message.
private inline fun <T> safeOf(block: () -> T?): T? {
    // Catching Throwable means errors such as an out-of-range get(0) also end as null.
    return try {
        block()
    } catch (e: Throwable) {
        LogTimber.v(e.message)
        null
    }
}

class EWSGetPersona(
    context: Context,
    val hostAuth: HostAuthEntity,
    val ewsUrl: String,
    val ewsTrustAll: Boolean,
    val account: AccountEntity,
    private val exchangeBuildNumber: String,
    commandAlarm: CommandAlarm?,
    factory: DomainFactory
) : EWSOperations(context, null, commandAlarm, factory) {

    private val task: Task

    @Throws(JobCommonException::class)
    fun execute(): Task.Result {
        val job = EWSJobGeneral(mContext, this, mDomainFactory, task)
        try {
            // The trust-all flag is passed as text, so true becomes "true". A JobCommonException
            // from the job reaches the caller unchanged.
            job.run(mAccount, getProperties(hostAuth, -1L, ewsUrl, ewsTrustAll.toString(), exchangeBuildNumber))
        } catch (e: JobCommonException) {
            throw e
        }

        // If Task.run hit an exception, accountExtraData stays null and errorException holds that
        // exception.
        return task.result
    }

    fun getResult(): Task.Result {
        return task.result
    }

    class Task(
        context: Context,
        factory: DomainFactory,
        val param: Param
    ) : EWSTask(context, factory), EWSTaskResult {
        private var _result = Result()
        override var errorCode = _result.errorCode
        override var exception = _result.exception

        data class Param(
            val account: AccountEntity
        )

        override fun run() {
            try {
                // Works on a clone set to Exchange2013_SP1 because FindPeople and GetPersona are
                // Exchange 2013 operations. The 20 000 ms timeout is set on that clone.
                val service = EWSUtils.getExchangeServiceClone(service, ExchangeVersion.Exchange2013_SP1)
                service.timeout = 20_000

                EWSTaskDebug.enableEWSLog(service, BuildConfig.DEBUG)


                val personaId = param.account.tempPersonaId
                val extraData = AccountExtraData()

                // Look up the persona id by SMTP:<mailAddress>
                if (personaId == null) {
                    val folderId = FolderId(WellKnownFolderName.Directory)
                    val page = ItemView(10)

                    // Searches the Directory folder for "SMTP:" followed by the account's address,
                    // fetching at most 10 matches and keeping the first. A null or empty result
                    // leaves personaId null, so the persona lookup below is skipped.
                    val items = service.findPeople(page, folderId, null, "SMTP:${param.account.emailAddress}")
                    if (items != null && !items.isEmpty()) {
                        val item = items.get(0)
                        if (item != null) {
                            extraData.personaId = safeOf { item.personaId?.uniqueId }
                        }
                    }

                } else {
                    extraData.personaId = personaId
                }

                if (extraData.personaId != null) {
                    val personaId = PersonaId(extraData.personaId)
                    val personaResults = service.getPersona(personaId)
                    // Only the first department is kept. An empty list makes get(0) throw inside
                    // safeOf, which gives null.
                    val department = safeOf { personaResults.departments?.items?.get(0) }
                    extraData.department = department?.value

                    extraData.companyName = safeOf { personaResults.companyName }
                    extraData.title = safeOf { personaResults.title }
                }

                // merge additional data.
                extraData.mailboxUsage = param.account.accountExtraData?.mailboxUsage
                // mailboxUsage is carried over from the account's existing extra data so the new
                // object keeps it. This assignment comes last, so any exception above leaves
                // accountExtraData null.
                getResult().accountExtraData = extraData
            } catch (e: Exception) {
                getResult().errorException = e
                e.printStackTrace()
            }

        }

        override fun getResult(): Result {
            return _result
        }

        data class Result(
            var accountExtraData: AccountExtraData? = null,
            var code: Int = 0,
            var errorException: Exception? = null
        ) : EWSTaskResult {
            /**
             * These take the constructor values once, when the Result is created (0 and null by
             * default). Later writes to code or errorException are not copied into them.
             */
            override var errorCode = code
            override var exception = errorException
        }
    }

    init {
        task = Task(mContext, mDomainFactory,  Task.Param(account))
    }

}
