/*
 * Function object that starts the wrapped coroutine job when it is invoked.
 */
package io.tormera.sdk

import kotlinx.coroutines.Job

private class JobStarter(private val job: Job) : () -> Unit {
    override fun invoke() {
        job.start()
    }
}
