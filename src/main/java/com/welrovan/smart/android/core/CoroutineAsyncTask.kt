package com.welrovan.smart.android.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutine version of the AsyncTask lifecycle. onPreExecute and onPostExecute run on Main, and
 * doInBackground runs on Dispatchers.Default.
 */
abstract class CoroutineAsyncTask<Params, Progress, Result> {

    private var job: Job? = null
    private var isRunning: Boolean = false

    /**
     * Override the onPreExecute method to perform any necessary setup before the task executes.
     */
    protected open fun onPreExecute() {}

    /**
     * The doInBackground method performs the long-running operation.
     * This method will run on a background thread.
     */
    protected abstract fun doInBackground(vararg params: Params?): Result

    /**
     * Override the onPostExecute method to handle the result of the background operation.
     */
    protected open fun onPostExecute(result: Result) {}

    /**
     * Override this method to handle progress updates.
     */
    protected open fun onProgressUpdate(vararg values: Progress?) {}

    /**
     * Starts the task execution.
     */
    fun execute(vararg params: Params?) {
        // Each call creates a new scope and overwrites job, so cancel() only reaches the most
        // recent execution.
        job = CoroutineScope(Dispatchers.Main).launch {
            onPreExecute()
            isRunning = true
            val result = withContext(Dispatchers.Default) {
                doInBackground(*params)
            }
            // After cancel(), onPostExecute is skipped once the background work returns.
            if (isActive) {
                isRunning = false
                onPostExecute(result)
            }
        }
    }

    /**
     * Publishes progress updates to the UI thread.
     */
    protected fun publishProgress(vararg values: Progress?) {
        // Each update runs in its own coroutine, not tied to job, so cancel() does not drop
        // updates that are already queued.
        CoroutineScope(Dispatchers.Main).launch {
            onProgressUpdate(*values) // Update UI with the progress
        }
    }

    /**
     * Checks if the task is currently running.
     */
    fun isTaskRunning(): Boolean {
        return isRunning
    }

    /**
     * Cancels the running task; it no longer counts as running.
     */
    fun cancel() {
        job?.cancel()
        isRunning = false
    }

    /**
     * Checks if the task is cancelled.
     */
    fun isCancelled(): Boolean {
        return job?.isCancelled ?: false
    }

    /**
     * Cancellation hook for subclasses; [cancel] does not invoke it.
     */
    protected open fun onCancelled(result: Result? = null) {}
}
