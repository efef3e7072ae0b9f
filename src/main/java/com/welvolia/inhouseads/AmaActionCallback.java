package com.welvolia.inhouseads;

/**
 * Answer of a background request: the parsed JSON, the response text or the download's outcome.
 */
interface AmaActionCallback
{
    /**
     * The result's type depends on the request, so callers cast it to what they asked for.
     */
    void onSuccess(Object result);
}
