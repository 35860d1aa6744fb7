package com.calvarix.android.alerts

import android.os.Handler
import android.os.Looper
import android.os.Message
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Toggle result handler — resumes coroutine with success/failure after alert toggle.
 */
class ToggleResultHandler(
    private val continuation: Continuation<Result<Unit>>,
    looper: Looper
) : Handler(looper) {

    /**
     * Runs on the given looper's thread. Messages with any other what are ignored and leave the
     * coroutine suspended.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MESSAGE_SUCCESS -> continuation.resume(Result.success(Unit))
            // Failure resumes the coroutine with an exception rather than a failed Result value
            MESSAGE_FAILURE -> continuation.resumeWith(
                Result.failure(Exception("Failed to enable alert"))
            )
        }
    }

    companion object {
        /**
         * Senders must use these same what codes.
         */
        private const val MESSAGE_SUCCESS = 1
        private const val MESSAGE_FAILURE = 2
    }
}
