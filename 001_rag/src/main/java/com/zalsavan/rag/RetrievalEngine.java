package com.zalsavan.rag;

import java.time.Clock;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Standalone search facade over a {@link Retriever}. It checks a request's deadline before a
 * retriever that does not check it itself, and refuses calls once closed.
 */
public final class RetrievalEngine implements AutoCloseable {

    /** Runs one retrieval. */
    public interface Retriever {

        RetrievalResult retrieve(RetrievalRequest request);

        /** True when the retriever checks the request deadline itself. */
        default boolean ownsDeadlineEnforcement() {
            return false;
        }
    }

    private final Retriever retriever;
    private final Runnable closeAction;
    private final AtomicBoolean closed = new AtomicBoolean();

    private RetrievalEngine(Retriever retriever, Runnable closeAction) {
        this.retriever = retriever;
        this.closeAction = closeAction;
    }

    /** An engine whose close leaves the retriever to its owner. */
    public static RetrievalEngine create(Retriever retriever) {
        return new RetrievalEngine(retriever, () -> { });
    }

    /** An engine whose first close runs {@code closeAction}. */
    public static RetrievalEngine create(Retriever retriever, Runnable closeAction) {
        return new RetrievalEngine(retriever, closeAction);
    }

    public RetrievalResult retrieve(RetrievalRequest request) {
        if (closed.get()) {
            throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED, "Retrieval engine is closed");
        }
        if (!retriever.ownsDeadlineEnforcement()) {
            request.throwIfAborted(Clock.systemUTC());
        }
        return retriever.retrieve(request);
    }

    /** Refuses later calls; the first close runs the registered close action. */
    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            closeAction.run();
        }
    }
}
