/*
 * Finds the EWS service URL for an email address. execute wraps the Task in an EWSJobGeneral job
 * and runs it with properties built from the host auth. The Task tries autodiscovery with a
 * five-second timeout. On any exception it falls back to a URL built from the host address. One
 * Result object per Task is read back through execute or the result property.
 */
package com.brivirix.hd3.api.ews.ops

import android.content.Context

import com.brivirix.hd3.api.ews.EWSUtils
import com.brivirix.hd3.api.ews.client.NxExchangeService
import com.brivirix.hd3.api.ews.job.EWSJobGeneral
import com.brivirix.hd3.api.ews.task.EWSTask
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.exception.JobCommonException
import com.brivirix.hd3.domain.http.CommandAlarm

import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion

class EWSAutoDiscover(context: Context,
                      val hostAuth: HostAuthEntity,
                      val email: String,
                      private val exchangeBuildNumber: String,
                      commandAlarm: CommandAlarm?,
                      factory: DomainFactory) : EWSOperations(context, null, commandAlarm, factory) {

    /**
     * The task is built at construction, so result can be read before execute; serviceUrl is then
     * null.
     */
    private val task = Task(mContext, mDomainFactory, Task.Param(email, hostAuth.address))

    @Throws(JobCommonException::class)
    fun execute(): Task.Result {
        val job = EWSJobGeneral(mContext, this, mDomainFactory, task)

        try {
            // flag 8 enables trusting the server certificate
            job.run(mAccount, getProperties(hostAuth, -1L, "", if ((hostAuth.flags and 8) != 0) "true" else "false", exchangeBuildNumber))
        } catch (e: JobCommonException) {
            throw e
        }
        return task.result
    }

    val result: Task.Result
        get() {
            return task.result
        }

    class Task(context: Context, factory: DomainFactory, val param: Param) : EWSTask(context, factory) {
        private val _result = Result()

        data class Param(val email: String, val address: String?)

        data class Result(
                var serviceUrl: String? = null,
                var code: Int = 0,
                var errorException: Exception? = null
        ): EWSTaskResult {
            // errorCode and exception are copied from code and errorException once, when the
            // object is created. Assigning code or errorException later leaves them unchanged.
            override var errorCode: Int = code

            override var exception: Exception? = errorException
        }

        override fun run() {
            // The timeout below is set on the service obtained for Exchange2013_SP1, not on
            // this.service directly.
            val service: NxExchangeService = EWSUtils.getExchangeServiceClone(this.service, ExchangeVersion.Exchange2013_SP1)
            service.setTimeout(5000)
            try {
                service.autodiscoverUrl(param.email)
                // Only reached when autodiscovery returns normally; the URL comes from the service
                // it configured.
                _result.serviceUrl = service.getUrl().toString()
            } catch (e: Exception) {
                e.printStackTrace()
                // fall back to the default EWS endpoint on the configured host
                if (param.address != null) {
                    _result.serviceUrl = "https://" + param.address + "/EWS/Exchange.asmx"
                }
            }
        }

        /**
         * Returns the same Result instance on every call, which is also what
         * EWSAutoDiscover.result reads.
         */
        override fun getResult(): Result  = _result
    }
}
