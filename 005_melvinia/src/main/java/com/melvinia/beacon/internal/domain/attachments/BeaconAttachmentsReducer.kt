/*
 * Routes attachment actions to handlers that call AttachmentsService and turn its callbacks into
 * AttachmentsViewState values, each passed to the caller's reducer lambda with a file name.
 * Uploads pass a count check first. Both download kinds report start, success and error through
 * callbacks. Delete runs inline and catches any exception into an error state. Opening a thread
 * attachment calls no service and only emits a state. The class keeps no mutable state of its own;
 * the injected service is its only dependency.
 */
package com.melvinia.beacon.internal.domain.attachments

import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.AttachmentsViewState
import com.melvinia.beacon.internal.store.BeaconAction
import java.io.File

/**
 * Stateless apart from the service, so one instance can handle any number of actions; any
 * IOException from the service calls is not caught here except in delete.
 */
class BeaconAttachmentsReducer(private val service: AttachmentsService) {

    fun reduce(
        action: BeaconAction,
        reducer: (AttachmentsViewState, String) -> Unit
    ) {
        // A non-exhaustive when used as a statement, so BeaconAction subtypes not listed here are
        // ignored with no reducer call.
        when (action) {
            is AttachmentAction.UploadAttachment -> {
                uploadFile(action, reducer)
            }
            is AttachmentAction.DownloadAttachment -> {
                dowloadAttachment(action, reducer)
            }
            is AttachmentAction.DeleteAttachment -> {
                deleteAttachment(action, reducer)
            }
            is AttachmentAction.OpenThreadAttachment -> {
                openAttachment(action, reducer)
            }
            is AttachmentAction.DownloadThreadAttachment -> {
                dowloadThreadAttachment(action, reducer)
            }
        }
    }

    companion object {
        val MAX_NUMBER_OF_ATTACHMENTS = 3
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes.
         */
        val MAX_ATTACHMENT_SIZE: Long = 10L * 1024L * 1024L
    }

    /**
     * Performs a simple check to validate whether the attachment can be uploaded.
     * [action] attachment action describing the attachment
     * [reducer] the reducer cb function
     */
    private fun validateAttachment(
        action: AttachmentAction.UploadAttachment,
        reducer: (AttachmentsViewState, String) -> Unit
    ): Boolean {
        when {
            // Rejects once totalAttachments reaches 3: a count of 2 passes, while 3 emits
            // TooManyAttachments with the file name and returns false.
            action.totalAttachments >= MAX_NUMBER_OF_ATTACHMENTS -> {
                reducer(  AttachmentsViewState.TooManyAttachments, action.attachment.fileName)
                return false
            }
            else -> return true
        }
    }

    /**
     * Uploads a file to Beacon
     * [action] describing the attachment
     * [reducer] reducer lambda function
     */
    fun uploadFile(
        action: AttachmentAction.UploadAttachment,
        reducer: (AttachmentsViewState, String) -> Unit
    ) {
        // A failed check has already notified the reducer, so the service is not called and no
        // upload state follows.
        if(validateAttachment(action, reducer)){
            service.uploadAttachment(action, object : UploadAttachmentCallback {
                // Each callback wraps a different AttachmentState in the same UploadingAttachment
                // view state, so the reducer tells the stages apart by the inner state.
                override fun onStart() {
                    val state = AttachmentState.Uploading(action.attachment)
                    reducer(AttachmentsViewState.UploadingAttachment(state), action.attachment.fileName)
                }

                override fun onSuccess(attachmentId: String) {
                    val newState = AttachmentState.Uploaded(action.attachment, attachmentId)
                    reducer(AttachmentsViewState.UploadingAttachment(newState), action.attachment.fileName)
                }

                override fun onError(throwable: Throwable) {
                    // The failure state keeps only the file name and the throwable's localized
                    // message, not the attachment itself.
                    val state = AttachmentState.FailedUpload(action.attachment.fileName, throwable.localizedMessage)
                    reducer(AttachmentsViewState.UploadingAttachment(state), action.attachment.fileName)
                }
            })
        }
    }

    /**
     * Downloads a file previously uploaded on Beacon
     * [action] describing the attachment
     * [reducer] reducer lambda function
     */
    fun dowloadAttachment(
        action: AttachmentAction.DownloadAttachment,
        reducer: (AttachmentsViewState, String) -> Unit
    ) {
        // Every callback casts action.attachment to AttachmentState.Uploaded, so this path expects
        // an uploaded attachment; any other state throws ClassCastException when a callback runs.
        service.downloadAttachment(action.fileDir, action.attachmentId, action.attachment, object :
            DownloadAttachmentCallback {
            override fun onStart() {
                val state = AttachmentState.Downloading((action.attachment as AttachmentState.Uploaded))
                reducer(AttachmentsViewState.DownloadingAttachment(state), (action.attachment as AttachmentState.Uploaded).attachment.fileName)
            }

            override fun onSuccess(downloadedFile: File) {
                val newState = AttachmentState.Downloaded((action.attachment as AttachmentState.Uploaded))
                reducer(AttachmentsViewState.DownloadedAttachment(newState, downloadedFile), (action.attachment as AttachmentState.Uploaded).attachment.fileName)
            }

            override fun onError(throwable: Throwable) {
                val state = AttachmentState.FailedDownload((action.attachment as AttachmentState.Uploaded).attachment.fileName, throwable.localizedMessage)
                reducer(AttachmentsViewState.DownloadingAttachment(state), (action.attachment as AttachmentState.Uploaded).attachment.fileName)
            }
        })
    }

    /**
     * Deletes a file previously uploaded to Beacon
     * [action] describing the attachment
     * [reducer] reducer lambda function
     */
    fun deleteAttachment(
        action: AttachmentAction.DeleteAttachment,
        reducer: (AttachmentsViewState, String) -> Unit
    ) {
        try {
            // The cast to Uploaded and the service call both sit inside the try, so a wrong state
            // or a failed delete ends in the catch below and no Deleted state is emitted.
            service.deleteAttachment((action.attachment as AttachmentState.Uploaded).attachmentId)

            val deletedState = AttachmentState.Deleted(
                (action.attachment as AttachmentState.Uploaded).attachment,
                (action.attachment as AttachmentState.Uploaded).attachmentId
            )

            reducer(AttachmentsViewState.DeletedAttachmemt(deletedState), (action.attachment as AttachmentState.Uploaded).attachment.fileName)
        } catch (exception: Exception) {
            // The file name argument uses toString() on the attachment because the cast to
            // Uploaded may be what failed.
            reducer(AttachmentsViewState.DeleteAttachmentError(exception), action.attachment.toString())
        }
    }

    /**
     * Open a thread attachment
     * [action] describing the attachment
     * [reducer] reducer lambda function
     */
    fun openAttachment(
        action: AttachmentAction.OpenThreadAttachment,
        reducer: (AttachmentsViewState, String) -> Unit
    ) {
        // Hands the conversation id and attachment back through the reducer as a
        // DownloadThreadAttachment state; nothing is downloaded and no directory is chosen here.
        reducer (AttachmentsViewState.DownloadThreadAttachment(action.conversationId, action.attachment), action.attachment.filename)
    }

    /**
     * downloads a thread attachment
     * [action] describing the attachment
     * [reducer] reducer lambda function
     */
    fun dowloadThreadAttachment(
        action: AttachmentAction.DownloadThreadAttachment,
        reducer: (AttachmentsViewState, String) -> Unit
    ) {
        // The action's cacheDir serves as the download directory for thread attachments.
        service.downloadThreadAttachment(action.cacheDir, action.conversationId, action.attachment, object :
            DownloadAttachmentCallback {
            override fun onStart() {
                reducer(AttachmentsViewState.DownloadingThreadAttachment(action.attachment), action.attachment.filename)
            }

            override fun onSuccess(downloadedFile: File) {
                reducer(AttachmentsViewState.DownloadedThreadAttachment(action.attachment,  downloadedFile), action.attachment.filename)
            }

            override fun onError(throwable: Throwable) {
                // The error state carries only the throwable, so the file name passed alongside is
                // the reducer's only link to the attachment.
                reducer(AttachmentsViewState.DownloadingError(throwable), action.attachment.filename)
            }
        })
    }
}
