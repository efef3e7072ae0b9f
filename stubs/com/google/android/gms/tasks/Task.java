// Stand-in for Firebase (can't be had here): called members only.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** Work that ends once, with a result or an exception; listeners hear the end on the main thread. */
public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        // Gives null before the end or after a failure, while the library throws then.
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) main.post(() -> listener.onComplete(this));
        else listeners.add(listener);
        return this;
    }

    /** Ends the task (for the stand-ins that run it). */
    public synchronized void finish(T result, Exception exception) {
        if (complete) return;
        complete = true;
        this.result = result;
        this.exception = exception;
        for (OnCompleteListener<T> listener : listeners) main.post(() -> listener.onComplete(this));
        listeners.clear();
    }
}
