/*
 * Creates a coroutine dispatcher backed by one named thread, so all work sent to it runs serially
 * on that thread.
 */
package io.tormera.sdk

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object DispatcherFactory {

  fun newDispatcher(threadName: String): ExecutorCoroutineDispatcher =
    Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, threadName)
    }.asCoroutineDispatcher()
}
