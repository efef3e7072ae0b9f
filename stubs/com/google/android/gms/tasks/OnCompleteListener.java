// Stand-in for Firebase (can't be had here): called members only.
package com.google.android.gms.tasks;

/** Hears that a task ended. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
