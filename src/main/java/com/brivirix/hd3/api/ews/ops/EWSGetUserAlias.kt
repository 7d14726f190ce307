package com.brivirix.hd3.api.ews.ops

import android.content.Context
import com.brivirix.hd3.api.ews.job.EWSJobGetAlias
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.http.CommandAlarm

class EWSGetUserAlias(
    val context: Context,
    val account: AccountEntity,
    val email: String,
    val domainFactory: DomainFactory
) : EWSOperations(context, account, CommandAlarm.NoAlarm(), domainFactory) {

    /**
     * Returns the alias addresses paired with the display name. Returns null if the job fails or
     * throws, and the failure is only printed, not rethrown.
     */
    fun run(): Pair<List<String>, String?>? {
        return try {
            val job = EWSJobGetAlias(mContext, email, this, mDomainFactory)
            if (job.run(account, getProperties()) != 0) null else job.aliasEmails to job.displayName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
