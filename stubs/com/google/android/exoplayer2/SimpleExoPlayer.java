// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.exoplayer2.source.MediaSource;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Prepares a source on a loading thread, then plays its timeline against the clock: a discontinuity at each
 * period's end, STATE_ENDED after the last. Events reach the listeners on the thread that made the player.
 */
public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable periodEnd = this::onPeriodEnd;
    private Timeline timeline;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long playedMs, since;
    private int generation;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource source) {
        int load = ++generation;
        timeline = null;
        playedMs = 0;
        setState(STATE_BUFFERING);
        for (EventListener l : listeners) l.onLoadingChanged(true);
        new Thread(() -> {
            try {
                Timeline prepared = source.prepareSource();
                handler.post(() -> onPrepared(load, prepared));
            } catch (IOException | RuntimeException e) {
                handler.post(() -> onFailed(load, e));
            }
        }, "ExoPlayer:Loader").start();
    }

    private void onPrepared(int load, Timeline prepared) {
        if (load != generation) return;
        timeline = prepared;
        since = SystemClock.elapsedRealtime();
        for (EventListener l : listeners) l.onLoadingChanged(false);
        for (EventListener l : listeners) l.onTimelineChanged(prepared, null, 0);
        setState(STATE_READY);
        schedule();
    }

    private void onFailed(int load, Exception e) {
        if (load != generation) return;
        setState(STATE_IDLE);
        for (EventListener l : listeners) l.onPlayerError(new ExoPlaybackException(e));
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        playedMs = played();
        since = SystemClock.elapsedRealtime();
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
        schedule();
    }

    /** The position in the current period. */
    public long getCurrentPosition() {
        long period = timeline == null ? 0 : timeline.periodDurationMs;
        return period <= 0 ? 0 : Math.min(played(), period * timeline.periodCount - 1) % period;
    }

    /** Moves to the position in the current period. */
    public void seekTo(long positionMs) {
        if (timeline == null || timeline.periodDurationMs <= 0) return;
        // A seek from STATE_ENDED stays ended here, with the clock stopped; ExoPlayer's seek goes
        // back to buffering and plays on.
        playedMs = played() - getCurrentPosition() + Math.min(positionMs, timeline.periodDurationMs);
        since = SystemClock.elapsedRealtime();
        for (EventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        for (EventListener l : listeners) l.onSeekProcessed();
        schedule();
    }

    public void stop() {
        generation++;
        handler.removeCallbacks(periodEnd);
        timeline = null;
        setState(STATE_IDLE);
    }

    public void release() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        timeline = null;
        state = STATE_IDLE;
    }

    private long played() {
        boolean playing = state == STATE_READY && playWhenReady;
        return playedMs + (playing ? SystemClock.elapsedRealtime() - since : 0);
    }

    private void setState(int state) {
        if (this.state == state) return;
        this.state = state;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    private void schedule() {
        handler.removeCallbacks(periodEnd);
        long period = timeline == null ? 0 : timeline.periodDurationMs;
        if (state == STATE_READY && playWhenReady && period > 0) handler.postDelayed(periodEnd, period - played() % period);
    }

    private void onPeriodEnd() {
        long played = played();
        if (played >= timeline.periodDurationMs * timeline.periodCount) {
            playedMs = timeline.periodDurationMs * timeline.periodCount;
            setState(STATE_ENDED);
            return;
        }
        for (EventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
        schedule();
    }
}
