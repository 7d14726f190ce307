package com.brivirix.hd3.api.ews.task

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.ews.job.EWSGeneralJob
import com.brivirix.hd3.api.ews.job.EWSSimpleTaskResult
import com.brivirix.hd3.domain.DomainFactory

/**
 * Executes an EWSGeneralJob and keeps its result.
 */
class EWSGeneralTask<T : EWSGeneralJob> constructor(context: Context,
                                                    factory: DomainFactory, private val job: T) :
    EWSTask(context, factory) {

    private var taskResult: EWSTaskResult? = null

    /**
     * Runs the job and sets the taskResult based on the job result.
     */
    override fun run() {
        try {
            // A null job result counts as success: an empty result with error code 0 is stored.
            taskResult = job.runTask(service) ?: EWSSimpleTaskResult()
                .apply { errorCode = 0 }

        } catch (e: Exception) {
            e.printStackTrace()
            LogTimber.wtf(e)
            // Only the message text is checked, ignoring case. An exception without a message gets
            // the generic failure result.
            val exceptionMsg = e.message?.lowercase()
            val accessDenied = exceptionMsg?.contains("access is denied") ?: false
            if (accessDenied) {
                // access denied error code
                taskResult = EWSSimpleTaskResult()
                    .apply { errorCode = 65561 }

            } else {
                taskResult = EWSSimpleTaskResult.failed()
            }
        }
    }

    /**
     * Returns the job result, or a result with error code 2 when none was set.
     */
    override fun getResult(): EWSTaskResult {
        // Returned when run() has not yet stored a result.
        return taskResult ?: EWSSimpleTaskResult().apply {
            errorCode = 2
        }
    }
}
