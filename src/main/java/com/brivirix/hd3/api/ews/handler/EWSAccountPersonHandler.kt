/*
 * Refreshes an account's extra data from an Exchange server through a persona lookup and stores
 * it. updateAccountExtraIfNeed first rules out the servers and accounts it does not handle, then
 * picks the EWS endpoint, runs EWSGetPersona, copies the returned extra data onto the account and
 * persists it through the account repository. It returns true only when that whole path completes,
 * and any exception is logged and gives false.
 */
package com.brivirix.hd3.api.ews.handler

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.ews.ops.EWSGetPersona
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.restriction.ICompliance

class EWSAccountPersonHandler(
    private val context: Context,
    private val account: AccountEntity,
    private val version: Double,
    private val hostAuth: HostAuthEntity,
    private val compliance: ICompliance?,
    private val commandAlarm: CommandAlarm,
    private val domainFactory: DomainFactory) {

    /**
     * Taken from the factory once at construction and used only to persist the refreshed extra
     * data.
     */
    private val accountRepository: AccountRepository = domainFactory.accountRepository

    fun updateAccountExtraIfNeed(): Boolean {
        // Skip Outlook.com or Exchange versions below 2016. (2013: 15, 2016: 16).
        if (version < 16.0 || account.isOutlookServer) {
            return false
        }

        // Without vendor support for EWS user settings, compliance accounts are skipped.
        if (!domainFactory.vendor.isSupportEWSUserSetting) {
            if (account.isCompliance) {
                return false
            }
        }

        // Endpoint precedence is a non-blank compliance URL, then a non-blank account URL,
        // otherwise https plus the host address plus the /EWS/Exchange.asmx path.
        val ewsUrl = when {
            compliance != null && !compliance.getEwsUrl().isNullOrBlank() ->
                compliance.getEwsUrl()
            !account.ewsUrl.isNullOrBlank() -> account.ewsUrl
            else -> "https://${hostAuth.address}/EWS/Exchange.asmx"
        }

        // Infix `and` binds tighter than `!=`, so this reads as (flags and 8) != 0 and is true
        // whenever the value 8 is set in the flags.
        val isTrust = hostAuth.flags and 8 != 0
        val getPersona = EWSGetPersona(
                context,
                hostAuth,
                ewsUrl,
                isTrust,
                account,
                "",
                commandAlarm,
                domainFactory)

        try {
            LogTimber.i("update account extra [accountId:${account.id}]")
            val extraResponse = getPersona.execute()
            // The in-memory account is changed before the repository write, so if the write
            // throws, the account keeps the new data while the method returns false.
            account.accountExtraData = extraResponse.accountExtraData
            accountRepository.updateAccountExtraData(account)
            return true
        } catch (e: Exception) {
            LogTimber.wtf(e)
            e.printStackTrace()
        }
        return false
    }
}
