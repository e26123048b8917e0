/*
 * Wraps the single installed EmbeddingFunction, or the caller's fallback when none is installed,
 * in a validating proxy, and caches that choice for the whole process. discover runs ServiceLoader
 * discovery through the shared ProcessProvider, so the lookup runs until one attempt succeeds and
 * is never repeated after that. resolve applies the same zero, one or many rule to a list that is
 * passed in. The proxy lets one embed call run at a time. It checks each vector's size and values
 * and fixes the dimension from the first accepted result. unwrap gives back the raw delegate.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.rag.RetrievalException;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/** Discovers at most one installed provider and returns a safe fallback when none exist. */
final class EmbeddingFunctionRegistry {
    /**
     * Upper bound on vector length. A result of 16,385 floats is rejected as PROVIDER_UNAVAILABLE,
     * while 16,384 is accepted.
     */
    private static final int MAX_EMBEDDING_DIMENSION = 16_384;
    /** How long an embedding request waits for another in-flight request to finish. */
    static final Duration ADMISSION_TIMEOUT = Duration.ofSeconds(30);

    private static final ProcessProvider PROCESS_PROVIDER = new ProcessProvider();

    private EmbeddingFunctionRegistry() {
    }

    static EmbeddingFunction discover(EmbeddingFunction fallback) {
        // The lambda only runs while ProcessProvider has no cached result. Once one discovery
        // succeeds, later calls with a different fallback still get that first result.
        return PROCESS_PROVIDER.resolve(() -> discover(fallback, EmbeddingFunctionRegistry.class.getClassLoader()));
    }

    static EmbeddingFunction discover(EmbeddingFunction fallback, ClassLoader classLoader) {
        Objects.requireNonNull(fallback, "fallback");
        Objects.requireNonNull(classLoader, "classLoader");
        final List<ServiceLoader.Provider<EmbeddingFunction>> providers;
        try {
            // Streaming the provider list gives type metadata without creating any instances, so
            // an ambiguous install can be reported before any provider constructor runs.
            providers = ServiceLoader.load(EmbeddingFunction.class, classLoader).stream().toList();
        } catch (ServiceConfigurationError failure) {
            throw unavailable("Could not inspect installed EmbeddingFunction providers", failure);
        }
        try {
            if (providers.isEmpty()) {
                return fallback;
            }
            if (providers.size() > 1) {
                // The class names are sorted so the error message is the same whatever order the
                // class loader lists them in.
                throw ambiguous(providers.stream().map(provider -> provider.type().getName()).sorted().toList());
            }
            // get() is the point where the provider is actually built. A constructor failure here
            // is caught below and reported as unavailable.
            return validating(providers.getFirst().get(), ADMISSION_TIMEOUT);
        } catch (RetrievalException typed) {
            // The typed exception from ambiguous is rethrown unchanged so its CONFIGURATION reason
            // is not rewrapped as PROVIDER_UNAVAILABLE by the next clause.
            throw typed;
        } catch (ServiceConfigurationError | RuntimeException failure) {
            throw unavailable("Could not initialize the installed EmbeddingFunction provider", failure);
        }
    }

    static EmbeddingFunction resolve(List<EmbeddingFunction> providers, EmbeddingFunction fallback) {
        return resolve(providers, fallback, ADMISSION_TIMEOUT);
    }

    static EmbeddingFunction resolve(List<EmbeddingFunction> providers, EmbeddingFunction fallback,
            Duration admissionTimeout) {
        Objects.requireNonNull(providers, "providers");
        Objects.requireNonNull(fallback, "fallback");
        Objects.requireNonNull(admissionTimeout, "admissionTimeout");
        // A zero or negative wait would make tryAcquire fail at once whenever another request is
        // running, so the timeout must be strictly positive.
        if (admissionTimeout.isNegative() || admissionTimeout.isZero()) {
            throw new IllegalArgumentException("admission timeout must be positive");
        }
        // A null element fails fast here. Sorting by class name keeps the ambiguity message stable
        // regardless of list order.
        final List<EmbeddingFunction> discovered = providers.stream()
                .map(provider -> Objects.requireNonNull(provider, "EmbeddingFunction provider"))
                .sorted(Comparator.comparing(provider -> provider.getClass().getName()))
                .toList();
        if (discovered.isEmpty()) {
            return fallback;
        }
        if (discovered.size() > 1) {
            throw ambiguous(discovered.stream().map(provider -> provider.getClass().getName()).toList());
        }
        return validating(discovered.getFirst(), admissionTimeout);
    }

    private static EmbeddingFunction validating(EmbeddingFunction provider, Duration admissionTimeout) {
        return new ValidatingEmbeddingFunction(Objects.requireNonNull(provider, "EmbeddingFunction provider"), admissionTimeout);
    }

    private static RetrievalException ambiguous(List<String> providerTypes) {
        return new RetrievalException(RetrievalException.Reason.CONFIGURATION,
                "Multiple EmbeddingFunction providers are installed: " + providerTypes);
    }

    private static RetrievalException unavailable(String detail) {
        return new RetrievalException(RetrievalException.Reason.PROVIDER_UNAVAILABLE, detail);
    }

    private static RetrievalException unavailable(String detail, Throwable cause) {
        return new RetrievalException(RetrievalException.Reason.PROVIDER_UNAVAILABLE, detail, cause);
    }

    /** Process-wide provider selection; the first successful result is cached, failures are not. */
    static final class ProcessProvider {
        private final ReentrantLock initializing = new ReentrantLock();
        private volatile EmbeddingFunction configured;

        EmbeddingFunction resolve(Supplier<EmbeddingFunction> loader) {
            Objects.requireNonNull(loader, "loader");
            // Fast path: the volatile read means callers after a successful load never touch the
            // lock.
            EmbeddingFunction current = configured;
            if (current != null) {
                return current;
            }
            // ReentrantLock would let the same thread enter again, so a loader that calls resolve
            // would otherwise recurse without end. It fails instead.
            if (initializing.isHeldByCurrentThread()) {
                throw unavailable("EmbeddingFunction provider initialization is already in progress");
            }
            initializing.lock();
            try {
                // The value is read again under the lock because another thread may have finished
                // loading while this one was waiting.
                current = configured;
                if (current == null) {
                    current = Objects.requireNonNull(loader.get(), "EmbeddingFunction loader result");
                    configured = current;
                }
                return current;
            } finally {
                initializing.unlock();
            }
        }
    }

    private static final class ValidatingEmbeddingFunction implements EmbeddingFunction {
        private final EmbeddingFunction delegate;
        private final Duration admissionTimeout;
        /**
         * A single fair permit lets exactly one embed run at a time, and waiting callers are
         * served in arrival order.
         */
        private final Semaphore admission = new Semaphore(1, true);
        /**
         * Zero means no dimension has been fixed yet. That value is never a valid length, because
         * empty embeddings are rejected first.
         */
        private final AtomicInteger dimension = new AtomicInteger();

        private ValidatingEmbeddingFunction(EmbeddingFunction delegate, Duration admissionTimeout) {
            this.delegate = delegate;
            this.admissionTimeout = admissionTimeout;
        }

        @Override
        public float[] embed(String text) {
            final boolean acquired;
            try {
                // The wait is bounded by admissionTimeout. With the default of 30 seconds, a
                // caller behind a stuck request gets a TIMEOUT after 30 seconds instead of
                // blocking forever.
                acquired = admission.tryAcquire(admissionTimeout.toNanos(), TimeUnit.NANOSECONDS);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored so that code further up can still see the thread
                // was interrupted.
                Thread.currentThread().interrupt();
                throw new RetrievalException(RetrievalException.Reason.EXECUTION,
                        providerName() + " admission was interrupted", interrupted);
            }
            if (!acquired) {
                throw new RetrievalException(RetrievalException.Reason.TIMEOUT, providerName()
                        + " admission timed out after " + admissionTimeout + " waiting for another embedding request");
            }
            try {
                final float[] embedding;
                try {
                    embedding = delegate.embed(text);
                } catch (RetrievalException typed) {
                    // Typed failures from the delegate keep their own reason. Any other runtime
                    // failure becomes EXECUTION with the provider class in the message.
                    throw typed;
                } catch (RuntimeException failure) {
                    throw new RetrievalException(RetrievalException.Reason.EXECUTION,
                            providerName() + " failed to embed content", failure);
                }
                if (embedding == null) {
                    throw invalid("returned a null embedding");
                }
                if (embedding.length == 0) {
                    throw invalid("returned an empty embedding");
                }
                if (embedding.length > MAX_EMBEDDING_DIMENSION) {
                    throw invalid("returned " + embedding.length + " dimensions; maximum is " + MAX_EMBEDDING_DIMENSION);
                }
                // The copy is checked and returned, so later writes to the delegate's array cannot
                // change a vector that has already passed validation.
                final float[] snapshot = embedding.clone();
                for (float value : snapshot) {
                    if (!Float.isFinite(value)) {
                        throw invalid("returned a non-finite embedding value");
                    }
                }
                // The first accepted length becomes fixed. For example, if the first call returns
                // 384 floats, a later call returning 768 fails with "changed embedding dimension
                // from 384 to 768".
                if (!dimension.compareAndSet(0, embedding.length)) {
                    final int fixed = dimension.get();
                    if (embedding.length != fixed) {
                        throw invalid("changed embedding dimension from " + fixed + " to " + embedding.length);
                    }
                }
                return snapshot;
            } finally {
                // The permit is released on every path after it was acquired, including validation
                // failures, so one bad response does not block later calls.
                admission.release();
            }
        }

        private RetrievalException invalid(String detail) {
            return unavailable(providerName() + " " + detail);
        }

        private String providerName() {
            return "EmbeddingFunction " + delegate.getClass().getName();
        }

        EmbeddingFunction delegate() {
            return delegate;
        }
    }

    /**
     * Only the validating proxy is unwrapped. Any other function is returned as it is.
     */
    static EmbeddingFunction unwrap(EmbeddingFunction function) {
        Objects.requireNonNull(function, "function");
        return function instanceof ValidatingEmbeddingFunction validating ? validating.delegate() : function;
    }
}
