/*
 * A mutable result holding an error code and an optional exception; success() uses code 0 and
 * failed() uses code 2.
 */
package com.brivirix.hd3.api.ews.job

import com.brivirix.hd3.api.ews.task.EWSTaskResult

data class EWSSimpleTaskResult(override var errorCode: Int = 0,
                               override var exception: Exception? = null): EWSTaskResult {

    companion object {
        fun success(): EWSTaskResult = EWSSimpleTaskResult(0)

        fun failed(): EWSTaskResult = EWSSimpleTaskResult(2)
    }
}
