package io.tormera.sdk

import kotlinx.coroutines.delay

/**
 * Описание: тут суспенд функция для ретрая запросов с экспоненциальной задержкой
 * если кидает не SdkException2 то просто летит дальше
 *
 * [T] - тип результата функции (вроде как сетевого запроса)
 * [client]: HttpClient которым можно делать запросы
 * [logger]: Logger2 для логов
 * [maxRetries] делать максимум запросов
 * [initialDelay] начальная задержка между попытками, после каждой неудачи удваивается
 * [maxDelay] ограничить максимальную задержку в случае большого числа ретраев
 * [block]: suspend функция, которая принимает httpClient и возвращает результат любого типа
 *
 * Если все попытки неуспешны, выбрасывает последнее исключение
 */
internal suspend fun <T> retryWithBackoff(
    client: HttpClient,
    logger: Logger2,
    maxRetries: Int,
    initialDelay: Long,
    maxDelay: Long,
    block: suspend (HttpClient) -> T,
): T {
    // Only SdkException2 triggers another attempt. Any other exception leaves at once, with no
    // delay.
    var attempt = 0
    var currentDelay = initialDelay
    while (attempt < maxRetries) {
        try {
            return block(client)
        } catch (e: SdkException2) {
            // The last attempt rethrows right away, so there is no wait after the final failure.
            if (attempt == maxRetries - 1) throw e
            delay(currentDelay)
            // The delay doubles and is capped by maxDelay. With initialDelay 500 and maxDelay
            // 2000, the waits are 500, 1000, 2000, 2000.
            currentDelay = (currentDelay * 2).coerceAtMost(maxDelay)
        }
        attempt++
    }
    // Reached only when maxRetries <= 0, because then the loop body never runs.
    error("Unreachable code: retries exhausted without success.")
}
