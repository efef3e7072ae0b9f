/*
 * Keeps a cache of preloaded app sheets, one per store id, fed by ad and reward lists when the
 * matching config flag is on. Enqueueing only creates a sheet session. A later refresh takes the
 * cached ids, skips sheets already loading or ready, and loads the rest one at a time on the main
 * dispatcher from a coroutine on the IO dispatcher. Load outcomes go to the observer registered
 * for that store id, while observe and composeSheet hand out only LOADED or SHOWING sheets for a
 * source whose flag allows it. Eviction destroys sheets and drops them from the cache.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.runtime.Composable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ioDispatcher hosts each refresh coroutine, and mainDispatcher is where every sheet load is
 * started.
 */
internal class PreloadManager(
  private val networkMonitor: NetworkMonitor,
  private val configProvider: ConfigProvider,
  private val context: Context,
  private val logger: Logger,
  private val ioDispatcher: CoroutineDispatcher,
  private val mainDispatcher: CoroutineDispatcher
) : AppSheetDisplayController, RewardsListener {

  override fun enqueueAds(ads: List<Advertising>) {
    val method = "enqueueAds"
    logger.d(TAG, method)
    if (!configProvider.isAdsPreloadEnabled()) {
      logger.d(TAG, "$method - disabled by config")
      return
    }
    // Ads are cached under their target app's store id.
    enqueue(ads.map { advertising -> advertising.targetApp })
  }

  override fun refreshAds(ads: List<Advertising>) {
    if (!configProvider.isAdsPreloadEnabled()) return
    val appIds = ads.map { advertising -> advertising.targetApp.storeId }
    logger.d(
      TAG,
      "refreshAds - appIds = ${appIds.joinToString()}"
    )
    refreshApps(appIds)
  }

  override fun enqueueRewards(rewards: List<Reward>) {
    val method = "enqueueRewards"
    logger.d(TAG, method)
    if (!configProvider.isRewardsPreloadEnabled()) {
      logger.d(TAG, "$method - disabled by config")
      return
    }
    enqueue(rewards.map { reward -> reward.advertising.targetApp })
  }

  override fun refreshRewards(rewards: List<Reward>) {
    if (!configProvider.isRewardsPreloadEnabled()) return
    // Keys come from rewardKey and are looked up against the store-id cache keys, and ids with no
    // cached item are dropped in refreshApps.
    val appIds = rewards.map { reward -> rewardKey(reward) }
    logger.d(
      TAG,
      "refreshRewards - appIds = ${appIds.joinToString()}"
    )
    refreshApps(appIds)
  }

  override fun cachedCount(): Int = cache.size

  /**
   * Set while a refresh pass runs, so a pass started meanwhile returns without loading anything,
   * and nothing here queues its items for later.
   */
  private val refreshing = AtomicBoolean(false)
  /**
   * Maps store id to item; entries are created by enqueue and removed only by evictOutdated.
   */
  private val cache = ConcurrentHashMap<String, Item>()
  /**
   * Holds at most one observer per store id, so a later observe call replaces the earlier one.
   */
  private val observers = ConcurrentHashMap<String, (SheetState) -> Unit>()

  private fun enqueue(appTargets: List<TargetApp>) {
    logger.v(TAG, "enqueue")

    // Duplicate and already cached ids are skipped, so an existing session keeps its loaded state
    // when re-enqueued.
    appTargets.distinctBy { it.storeId }
      .filter { cache[it.storeId] == null }
      .forEach { appTarget ->
        logger.d(TAG, "enqueue - appId = ${appTarget.storeId}")
        val session =
          SheetSession(
            logger = TagLogger(ClassNames.forClass(SheetSession::class.java)),
            scope = Dispatchers.Main
          )
        cache[appTarget.storeId] = Item(appTarget, session)
      }
  }

  private fun refreshApps(appIds: List<String>) {
    // Ids without a cached item are dropped because refresh never creates entries, so enqueue has
    // to run first.
    val itemsToRefresh = appIds.mapNotNull { appId -> cache[appId] }
    if (itemsToRefresh.isEmpty()) {
      logger.d(
        TAG,
        "refreshApps - nothing to refresh, cache: ${cache.size}; ${
          cache.values.joinToString(
            transform = AppIdSelector
          )
        }"
      )
      return
    }
    // Each call launches a new coroutine on the IO dispatcher, and the caller returns at once.
    CoroutineScope(ioDispatcher).launch {
      refreshSequential(itemsToRefresh)
    }
  }

  private suspend fun refreshSequential(items: List<Item>) {
    logger.v(TAG, "refreshSequential - items = ${items.joinToString(transform = AppIdSelector)}")
    if (!networkMonitor.state.online) {
      logger.d(TAG, "refreshSequential - offline")
      return
    }

    // getAndSet claims the flag atomically, so only one of several concurrent callers proceeds.
    if (refreshing.getAndSet(true)) {
      logger.d(TAG, "refreshSequential - already refreshing")
      return
    }

    // Sheets already loading, loaded or showing are not reloaded; for items A (LOADED) and B
    // (FAILED), only B is loaded.
    val filteredItems = items.filter { item ->
      !listOf(
        SheetState.LOADING,
        SheetState.LOADED,
        SheetState.SHOWING
      ).contains(item.appSheet.state)
    }

    filteredItems.forEach { item ->
      logger.d(TAG, "refreshSequential - start = ${item.targetApp.storeId}")
      withContext(mainDispatcher) {
        // Suspends until the load callback fires, so loads run strictly one after another; load
        // must call back exactly once for the pass to finish and clear the flag.
        suspendCoroutine { continuation ->
          item.appSheet.load(item.targetApp) { result ->
            result
              .onSuccess {
                notifyObserver(item.targetApp.storeId, SheetState.LOADED)
              }
              .onFailure {
                notifyObserver(item.targetApp.storeId, SheetState.FAILED)
              }
            continuation.resume(Unit)
          }
        }
      }
      logger.d(TAG, "refreshSequential - done = ${item.targetApp.storeId}")
    }

    refreshing.set(false)
    logger.v(TAG, "refreshSequential - done")
  }

  override fun observe(
    screenSource: AdType,
    targetApp: TargetApp,
    observer: (SheetState) -> Unit
  ) {
    // try to notify instantly
    findReadySheet(screenSource, targetApp)?.let {
      // A ready sheet is reported at once and the observer is not stored, so it gets no later
      // updates.
      observer.invoke(it.state)
    } ?: run {
      observers[targetApp.storeId] = observer
    }
  }

  override fun stopObserving(targetApp: TargetApp) {
    observers.remove(targetApp.storeId)
  }

  @Composable
  override fun composeSheet(
    screenSource: AdType,
    targetApp: TargetApp,
    fullscreenUIManager: FullscreenUiManager,
    onClick: () -> Unit,
    onClose: (ClaimRewardEvent?) -> Unit
  ): (@Composable () -> Unit)? {
    logger.d(TAG, "view - appId = ${targetApp.storeId}")

    // Returns null when no ready sheet exists; otherwise it returns a composable that renders the
    // sheet with the given callbacks.
    return findReadySheet(screenSource, targetApp)?.let {
      return {
        it.view(
          fullscreenUIManager,
          onClick = onClick,
          onClose = onClose
        )
      }
    }
  }

  override fun evictOutdated(outdatedAppIds: List<String>) {
    // Sheets are destroyed before their entries are removed; ids that are not cached are ignored.
    cache.filter { it.key in outdatedAppIds }.forEach { outdated ->
      outdated.value.appSheet.destroy()
    }
    outdatedAppIds.forEach { outdated ->
      cache.remove(outdated)
    }
  }

  private fun findReadySheet(
    screenSource: AdType,
    targetApp: TargetApp
  ): AppSheet? {
    // sheet should only be returned when allowed by config
    val allowedToShow = when (screenSource) {
      AdType.BROWSE -> configProvider.isAdsPreloadEnabled()
      AdType.REWARD -> configProvider.isRewardsPreloadEnabled()
    }

    if (!allowedToShow) {
      logger.d(TAG, "getPreloadedAppSheet - not allowed to show on $screenSource")
      return null
    }

    // sheet should only be returned when its ready
    val result =
      cache[targetApp.storeId]?.appSheet?.takeIf { item ->
        listOf(SheetState.LOADED, SheetState.SHOWING).contains(item.state)
      }

    if (result == null) {
      logger.d(TAG, "getPreloadedAppSheet - not found")
    }
    return result
  }

  private fun notifyObserver(appId: String?, sheetState: SheetState) {
    appId?.let {
      observers[it]?.invoke(sheetState)
    }
  }

  /**
   * These shorthands pass a null context to the logger.
   */
  private fun Logger.v(tag: String, msg: String) = v(context = null, tag, msg)

  private fun Logger.d(tag: String, msg: String) = d(context = null, tag, msg)

  data class Item(
    val targetApp: TargetApp,
    val appSheet: AppSheet
  )

  /**
   * Lets joinToString log items as their store ids.
   */
  object AppIdSelector : (Item) -> CharSequence {

    override fun invoke(sheet: Item): CharSequence = sheet.targetApp.storeId
  }

  companion object {

    private val TAG = ClassNames.forClass(PreloadManager::class.java)
  }
}
