/*
 * Drives config services in one coroutine loop. startPeriodicSync syncs the blocklist source
 * first, then the enabled services in parallel, and reports a SyncResult to the callback. It then
 * waits for notifyResult or the shortest service period before syncing again. The singleton holds
 * the loop job, the wait job and the last result, which is reset to SUCCESS_PERIODIC after each
 * report. A service returning FAILURE_AND_STOP throws, and the handler installed on the loop logs
 * the exception and reports FAILURE_AND_STOP.
 */
package p.haeg.mediation

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal object ServiceSyncCoordinator {

    private var configCoroutinesSynchronizerJob: Job? = null
    private var serviceJob: Job? = null
    private var syncResult: SyncResult = SyncResult.SUCCESS
    /**
     * Has no replay, so an emission made while the loop is not waiting is not seen by a later
     * wait.
     */
    private val resultFlow = MutableSharedFlow<Unit>()

    fun getResultFlow(): MutableSharedFlow<Unit> = resultFlow
    fun cancelConfigSync() {
        configCoroutinesSynchronizerJob?.cancel()
    }
    fun getSyncResult(): SyncResult = syncResult
    fun notifyResult() {
        AppScopes.main.scope().launch {
            resultFlow.emit(Unit)
        }
    }
    fun getServiceJob(): Job? = serviceJob
    fun setServiceJob(job: Job?) { serviceJob = job }
    fun setSyncResult(result: SyncResult) { syncResult = result }

    private fun createExceptionHandler(callbackDispatcher: CoroutineDispatcher, callback: AhCallback) : CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                ErrorLogger.log(exception)
                dispatchResult(callbackDispatcher, callback, SyncResult.FAILURE_AND_STOP)
            }
        }

    fun getPeriodMillis(configServiceList: Array<out ConfigService>):Long {
        val periods = ArrayList<Long>()
        configServiceList.forEach { service ->
            val period = service.period()
            if(service.isEnabled() && period > 0) {
                periods.add(period)
            }
        }
        // Only enabled services with a positive period count. For example, periods 600000, 0 and
        // 300000 give 300000, and no qualifying service gives 0.
        return periods.minOrNull() ?: 0
    }
    /**
     * Each enabled service gets its own async child of the given scope. onSyncCompleted runs on
     * any completion, including failure or cancellation. With no enabled services the list is
     * empty and awaitAll returns at once.
     */
    private suspend fun launchServicesAsync(coroutineScope: CoroutineScope, configServiceList: Array<out ConfigService>, callback: AhCallback) : List<Deferred<Unit>> {
        val serviceJobs = ArrayList<Deferred<Unit>>()
        configServiceList.forEach { service ->
            if(service.isEnabled()) {
                val deferred = coroutineScope.async {
                    val result = service.sync(callback)
                    if (result == SyncResult.FAILURE_AND_STOP) {
                        throw ConfigSyncException("Was not able to download ${service::class.java.simpleName} correctly")
                    }
                }
                deferred.invokeOnCompletion {
                    service.onSyncCompleted()
                }
                serviceJobs.add(deferred)
            }
        }
        return serviceJobs
    }
    fun startPeriodicSync(
        serviceCoroutineDispatcher: CoroutineDispatcher,
        callbackCoroutineDispatcher: CoroutineDispatcher,
        ahCallback: AhCallback,
        blocklistConfig: AdSource,
        vararg ahServices: ConfigService
    ) {
        // Only one loop runs at a time; starting again cancels the previous loop.
        cancelConfigSync()
        configCoroutinesSynchronizerJob = AppScopes.main.scope().launch(serviceCoroutineDispatcher + createExceptionHandler(callbackCoroutineDispatcher, ahCallback)) {
            if (!isActive) return@launch
            // The blocklist sync is awaited before the other services start.
            launchServicesAsync(coroutineScope = this, configServiceList = arrayOf(blocklistConfig), callback = ahCallback).awaitAll()
            launchServicesAsync(coroutineScope = this, configServiceList = ahServices, callback = ahCallback).awaitAll()
            while (true) {
                dispatchResult(callbackCoroutineDispatcher, ahCallback, getSyncResult(), *ahServices)
                // With no positive period, falls back to 2 * 60 * 60 * 1000 = 7200000 ms.
                val periodMillis = getPeriodMillis(ahServices).takeIf { it > 0L } ?: 2 * 60 * 60 * 1000L
                setSyncResult(SyncResult.SUCCESS_PERIODIC)
                // Waits until a new sync is requested or the period has elapsed
                try {
                    // The wait ends with null on timeout or at the first resultFlow emission, and
                    // either way the loop syncs again. It is stored in serviceJob so getServiceJob
                    // can reach it.
                    serviceJob = launch {
                        withTimeoutOrNull(periodMillis) {
                            getResultFlow().first()
                        }
                    }
                    serviceJob?.join()
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
                if (!isActive) return@launch
                launchServicesAsync(coroutineScope = this, configServiceList = arrayOf(blocklistConfig), callback = ahCallback).awaitAll()
                launchServicesAsync(coroutineScope = this, configServiceList = ahServices, callback = ahCallback).awaitAll()
            }
        }
    }
    /**
     * Every passed service is released before the callback is launched. The failure handler passes
     * none.
     */
    private fun dispatchResult(callbackCoroutineDispatcher: CoroutineDispatcher, ahCallback: AhCallback, result: SyncResult, vararg ahServices: ConfigService) {
        ahServices.forEach { service ->
            service.release()
        }
        AppScopes.main.scope().launch(callbackCoroutineDispatcher) { ahCallback.onResult(result) }

    }

}
