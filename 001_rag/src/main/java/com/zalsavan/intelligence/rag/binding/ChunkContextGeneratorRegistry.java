/*
 * Picks exactly one chunk-context generator provider for a model and runs it, returning a stripped
 * context of at most 512 characters. generate hashes the provider's class, template identity and
 * every request field into a SHA-256 key and checks a process-wide LRU cache that all registry
 * instances share. On a miss, it runs the provider on a shared daemon thread pool, under a fair
 * semaphore and a deadline. The cache lock is not held while the provider runs, so two concurrent
 * misses for one key can both call the provider, and the later put overwrites the earlier.
 * invalidate clears the cache for every instance at once.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.rag.ChunkContextGenerator;
import com.zalsavan.spi.SpiLoader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/** Resolves and mediates access to the chunk-context generator providers. */
final class ChunkContextGeneratorRegistry {
    /**
     * Once a put pushes the size past 4096, removeEldestEntry drops the least recently accessed
     * entry, so at most 4096 contexts stay cached.
     */
    static final int MAX_CACHE_ENTRIES = 4096;
    static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
    static final int DEFAULT_ADMISSION = 2;
    /**
     * With access order set to true, each get moves an entry to the tail, so eviction is by least
     * recent use, not by insertion. LinkedHashMap is not thread-safe, so every access below
     * synchronizes on CACHE.
     */
    private static final Map<String, String> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_CACHE_ENTRIES;
        }
    };
    /**
     * Threads are created on demand and reused while idle. As daemons, a generation thread that is
     * stuck or still running never keeps the JVM alive.
     */
    private static final ExecutorService GENERATION_THREADS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "zalsavan-chunk-context");
        thread.setDaemon(true);
        return thread;
    });
    private final List<ChunkContextGenerator> providers;
    private final Duration timeout;

    private final Duration admissionTimeout;

    /**
     * Fair ordering grants permits first come, first served. The limit applies per registry
     * instance, not across instances.
     */
    private final Semaphore admission;

    /**
     * Incremented inside the pool task, so cache hits, and calls rejected at admission, are never
     * counted.
     */
    private final AtomicInteger generateCalls = new AtomicInteger();

    ChunkContextGeneratorRegistry(List<ChunkContextGenerator> providers) {
        this(providers, DEFAULT_TIMEOUT, DEFAULT_ADMISSION);
    }

    ChunkContextGeneratorRegistry(List<ChunkContextGenerator> providers, Duration timeout, int admissionPermits) {
        // The admission wait reuses the generation timeout.
        this(providers, timeout, timeout, admissionPermits);
    }

    ChunkContextGeneratorRegistry(List<ChunkContextGenerator> providers, Duration timeout, Duration admissionTimeout,
                                  int admissionPermits) {
        // Copying keeps later changes to the caller's list from affecting resolution. List.copyOf
        // also rejects null elements.
        this.providers = List.copyOf(Objects.requireNonNull(providers, "providers"));
        this.timeout = Objects.requireNonNull(timeout, "timeout");
        this.admissionTimeout = Objects.requireNonNull(admissionTimeout, "admissionTimeout");
        // A zero or negative duration would make tryAcquire and get give up at once, so it is
        // rejected up front.
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("generation timeout must be positive");
        }
        if (admissionTimeout.isNegative() || admissionTimeout.isZero()) {
            throw new IllegalArgumentException("admission timeout must be positive");
        }
        if (admissionPermits < 1) {
            throw new IllegalArgumentException("admission permits must be positive");
        }
        this.admission = new Semaphore(admissionPermits, true);
    }

    static ChunkContextGeneratorRegistry discover() {
        return new ChunkContextGeneratorRegistry(SpiLoader.load(ChunkContextGenerator.class));
    }

    static void invalidate() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * Exactly one provider must claim the stripped model. For example, if providers A and B both
     * support "m", the call fails and names both classes. If none support it, the message lists
     * every registered provider class.
     */
    ChunkContextGenerator resolve(String model) {
        String normalized = normalizeModel(model);
        List<ChunkContextGenerator> matches = providers.stream()
                .filter(provider -> provider.supports(normalized))
                .toList();
        if (matches.isEmpty()) {
            throw new IllegalStateException("No ChunkContextGenerator provider supports model '"
                    + normalized + "'; registered providers: "
                    + providers.stream().map(provider -> provider.getClass().getName()).toList()
                    + ". ZalsaVan ships no built-in chunk-context generator — install a ChunkContextGenerator "
                    + "provider module or set chunkContext = NONE.");
        }
        if (matches.size() > 1) {
            throw new IllegalStateException("Multiple ChunkContextGenerator providers support model '"
                    + normalized + "': "
                    + matches.stream().map(provider -> provider.getClass().getName()).toList());
        }
        return matches.get(0);
    }

    /**
     * Builds an identity such as "id@version" from the stripped values. It is part of the cache
     * key, so a new template version misses contexts cached under the old one.
     */
    String templateIdentity(ChunkContextGenerator provider) {
        Objects.requireNonNull(provider, "provider");
        return requireText(provider.templateId(), "templateId")
                + "@"
                + requireText(provider.templateVersion(), "templateVersion");
    }

    /**
     * A failed or blank generation throws before the put, so only successful contexts are ever
     * cached.
     */
    String generate(ChunkContextGenerator provider, ChunkContextGenerator.Request request) {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(request, "request");
        String key = cacheKey(provider, request);
        synchronized (CACHE) {
            String cached = CACHE.get(key);
            if (cached != null) {
                return cached;
            }
        }
        String generated = invoke(provider, request);
        synchronized (CACHE) {
            CACHE.put(key, generated);
        }
        return generated;
    }

    /**
     * A permit must be acquired before the task is submitted. An admission failure throws before
     * the try, so finally releases only permits that were taken. On timeout, cancel(true)
     * interrupts the pool thread, but the permit is released either way. A provider that ignores
     * interruption can therefore keep running past the permit limit.
     */
    private String invoke(ChunkContextGenerator provider, ChunkContextGenerator.Request request) {
        final boolean acquired;
        try {
            acquired = admission.tryAcquire(admissionTimeout.toNanos(), TimeUnit.NANOSECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("ChunkContextGenerator admission was interrupted", interrupted);
        }
        if (!acquired) {
            throw new IllegalStateException("ChunkContextGenerator admission exhausted after " + admissionTimeout);
        }
        Future<String> future = GENERATION_THREADS.submit(() -> {
            generateCalls.incrementAndGet();
            return provider.generate(request);
        });
        try {
            // The deadline is counted from this get, not from submission.
            String generated = future.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
            if (generated == null || generated.isBlank()) {
                throw new IllegalStateException("ChunkContextGenerator "
                        + provider.getClass().getName() + " returned a blank context");
            }
            // The result is stripped before capping, so cap always receives text with no leading
            // or trailing whitespace.
            return cap(generated.strip());
        } catch (TimeoutException timeoutExpired) {
            future.cancel(true);
            throw new IllegalStateException("ChunkContextGenerator timed out after " + timeout, timeoutExpired);
        } catch (InterruptedException interrupted) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("ChunkContextGenerator was interrupted", interrupted);
        } catch (ExecutionException failed) {
            // A provider's own RuntimeException reaches the caller unchanged. Checked exceptions
            // and Errors are wrapped in IllegalStateException.
            Throwable cause = failed.getCause() == null ? failed : failed.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("ChunkContextGenerator failed", cause);
        } finally {
            admission.release();
        }
    }

    /**
     * A 600-character context keeps its first 512 characters, then any whitespace left at the new
     * end is stripped. Text of 512 characters or fewer is returned unchanged.
     */
    private static String cap(String prefix) {
        if (prefix.length() <= 512) {
            return prefix;
        }
        String truncated = prefix.substring(0, 512).strip();
        if (truncated.isBlank()) {
            throw new IllegalStateException("ChunkContextGenerator prefix was empty after the 512-character cap");
        }
        return truncated;
    }

    /**
     * Fields are hashed in a fixed order, each with a length prefix, so ("ab", "c") and ("a",
     * "bc") give different digests. Every hashed string must be non-null, because update calls
     * getBytes on it. The result is 64 lowercase hex characters.
     */
    private String cacheKey(ChunkContextGenerator provider, ChunkContextGenerator.Request request) {
        MessageDigest digest = sha256();
        update(digest, provider.getClass().getName());
        update(digest, templateIdentity(provider));
        update(digest, request.model());
        update(digest, request.sourceName());
        update(digest, request.origin());
        update(digest, request.structuralPath());
        update(digest, Integer.toString(request.startLine()));
        update(digest, Integer.toString(request.endLine()));
        update(digest, request.documentId());
        update(digest, request.body());
        update(digest, request.surrounding());
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // ByteBuffer defaults to big-endian, so each prefix is the UTF-8 byte length as four
        // big-endian bytes.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException("SHA-256 required", missing);
        }
    }

    int generateCalls() {
        return generateCalls.get();
    }

    /**
     * Stripping makes " m " and "m" resolve to the same provider.
     */
    private static String normalizeModel(String model) {
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException("@Knowledge.chunkContextModel must not be blank when "
                    + "chunkContext is LLM");
        }
        return model.strip();
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("ChunkContextGenerator " + field + " must not be blank");
        }
        return value.strip();
    }
}
