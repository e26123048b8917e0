package com.zalsavan.cancellation;

import java.util.ArrayList;
import java.util.List;

/**
 * Cooperative cancellation signal. {@link #create()} gives a token that {@link #cancel} marks
 * cancelled once; {@link #none()} is never cancelled. The state is the token's own: the thread
 * interrupt flag plays no part.
 */
public final class CancellationToken {

    private static final CancellationToken NONE = new CancellationToken();

    private final List<Runnable> callbacks = new ArrayList<>();
    private String reason;

    private CancellationToken() {
    }

    /** The shared token that is never cancelled; cancel and onCancel are ignored on it. */
    public static CancellationToken none() {
        return NONE;
    }

    /** A fresh cancellable token. */
    public static CancellationToken create() {
        return new CancellationToken();
    }

    /** Throws {@link CancellationException} with the cancel reason once this token is cancelled. */
    public void throwIfCancelled() {
        String cancelledFor;
        synchronized (callbacks) {
            cancelledFor = reason;
        }
        if (cancelledFor != null) {
            throw new CancellationException(cancelledFor);
        }
    }

    /**
     * Marks this token cancelled and runs the registered callbacks once, on this thread. Later
     * calls change nothing.
     */
    public void cancel(String reason) {
        if (this == NONE) {
            return;
        }
        List<Runnable> toRun;
        synchronized (callbacks) {
            if (this.reason != null) {
                return;
            }
            this.reason = reason;
            toRun = List.copyOf(callbacks);
            callbacks.clear();
        }
        toRun.forEach(Runnable::run);
    }

    /**
     * Runs {@code callback} when this token is cancelled, at once if it already is. Callbacks are
     * dropped after they run, and {@link #none()} keeps none.
     */
    public void onCancel(Runnable callback) {
        if (this == NONE) {
            return;
        }
        synchronized (callbacks) {
            if (reason == null) {
                callbacks.add(callback);
                return;
            }
        }
        callback.run();
    }
}
