package com.zalsavan.cancellation;

/**
 * Cooperative cancellation: an interrupted load or refresh, or a cancelled caller. Unrelated to
 * {@link java.util.concurrent.CancellationException}; callers let both pass unwrapped.
 */
public class CancellationException extends RuntimeException {

    public CancellationException(String message) {
        super(message);
    }
}
