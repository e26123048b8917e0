package com.zalsavan.rag;

import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Standalone search facade over a {@link Retriever}. It enforces each request's deadline unless
 * the retriever owns that, and refuses calls once closed.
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
        this.retriever = Objects.requireNonNull(retriever, "retriever");
        this.closeAction = Objects.requireNonNull(closeAction, "closeAction");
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
        Objects.requireNonNull(request, "request");
        if (closed.get()) {
            throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED, "Retrieval engine is closed");
        }
        if (retriever.ownsDeadlineEnforcement() || request.deadline().isEmpty()) {
            return retriever.retrieve(request);
        }
        Clock clock = Clock.systemUTC();
        request.throwIfAborted(clock);
        // The retriever runs on its own thread so the caller is released at the deadline; a late
        // retrieval is interrupted and its result dropped.
        FutureTask<RetrievalResult> task = new FutureTask<>(() -> retriever.retrieve(request));
        Thread.ofVirtual().name("zalsavan-retrieval").start(task);
        try {
            long remaining = Duration.between(clock.instant(), request.deadline().get()).toNanos();
            return task.get(Math.max(0, remaining), TimeUnit.NANOSECONDS);
        } catch (TimeoutException expired) {
            task.cancel(true);
            throw new RetrievalException(RetrievalException.Reason.TIMEOUT,
                    "Retrieval deadline reached: " + request.deadline().get(), expired);
        } catch (InterruptedException interrupted) {
            task.cancel(true);
            Thread.currentThread().interrupt();
            throw new RetrievalException(RetrievalException.Reason.EXECUTION, "Retrieval was interrupted",
                    interrupted);
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw new RetrievalException(RetrievalException.Reason.EXECUTION, "Retrieval failed", cause);
        }
    }

    /** Refuses later calls; the first close runs the registered close action. */
    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            closeAction.run();
        }
    }
}
