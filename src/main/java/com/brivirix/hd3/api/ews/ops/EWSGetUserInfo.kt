/*
 * Loads directory information for one email address through EWSJobGetUserInfo, running it with the
 * account and default properties.
 */
package com.brivirix.hd3.api.ews.ops

import android.content.Context
import com.brivirix.hd3.api.ews.job.EWSJobGetUserInfo
import com.brivirix.hd3.api.ews.model.EWSUserInfo
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.http.CommandAlarm

class EWSGetUserInfo(
    val context: Context,
    val account: AccountEntity,
    val email: String,
    val domainFactory: DomainFactory
) : EWSOperations(context, account, CommandAlarm.NoAlarm(), domainFactory) {

    fun run(): EWSUserInfo? {
        return try {
            val job = EWSJobGetUserInfo(mContext, email, this, mDomainFactory)
            // The job's return value is not checked: userData is returned as the job left it, and
            // any exception gives null.
            job.run(account, getProperties())
            job.userData
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
