/*
 * Sends a prepared RFC 822 file as an Exchange email and saves a copy in Sent Items, recording
 * success or failure in a result that getResult returns.
 */
package com.brivirix.hd3.api.ews.task

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.platform.cypher.file.IFile

import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.Mailbox
import microsoft.exchange.webservices.data.property.complex.MimeContent

class EWSSendMessage(context: Context, factory: DomainFactory,
                     private val account: AccountEntity,
                     private val rfc822OutFile: IFile) : EWSTask(context, factory) {

    /**
     * Starts with a nonzero default error code. Only a completed send sets 0, and only a send-as
     * denial replaces it with another code, so any other failure keeps the default.
     */
    private val taskResult = Result()

    override fun run() {
        try {
            // When newBufferedInputStream returns null the block is skipped and nothing is sent,
            // leaving the default error code and a null exception; use closes the stream after the
            // send or on error.
            rfc822OutFile.newBufferedInputStream()?.use { inputStream ->
                val content = MimeContent(inputStream).also {
                    it.characterSet = Charsets.UTF_8.toString()
                }
                val message = EmailMessage(service).also {
                    it.from = EmailAddress(account.emailAddress)
                    it.mimeContent = content
                }

                // For a child account the copy goes to the Sent Items folder of the mailbox at the
                // account's address; otherwise sendAndSaveCopy uses its default Sent Items folder.
                if (account.isChildAccount) {
                    message.sendAndSaveCopy(
                            FolderId(WellKnownFolderName.SentItems, Mailbox(account.emailAddress)))
                } else {
                    message.sendAndSaveCopy()
                }
                taskResult.errorCode = 0
            }

        } catch (e: Exception) {
            LogTimber.tag("EwsSendMail", account.id).wtf(e)
            if (e is ServiceResponseException) {
                val response = e.response
                if (response?.errorCode == ServiceError.ErrorSendAsDenied) {
                    // send-as denied error code
                    taskResult.errorCode = 65695
                }
            }
            // The exception is stored for every failure, including a send-as denial, so callers
            // can inspect it alongside the code.
            taskResult.exception = e
            e.printStackTrace()
        }
    }

    override fun getResult(): EWSTaskResult? {
        return taskResult
    }

    class Result : EWSTaskResult {
        override var errorCode: Int = 65632
        override var exception: Exception? = null
    }
}
