/*
 * Holds immutable document lists for graph building, keyed by a role class and a source
 * fingerprint. Each registered list is tied to a Corpus that has its own random namespace and a
 * list of cleanup actions run on retirement. Each role class lazily gets one Registry whose
 * synchronized methods replace, add or remove corpora. When a retirement throws during replacement
 * or removal by key, the corpus goes to a pending queue that later registrations and removals
 * retry first. A thread-local scope lets lookups use a fingerprinted key for the matching role
 * instead of the empty-fingerprint default, and Registration tokens remove only the corpus they
 * created.
 */
package com.zalsavan.intelligence.rag.graph;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/** Role-scoped corpus for the file-derived graph capability. */
public final class FileGraphCorpus {
    /**
     * One Registry per role class, created on first access and reused for later lookups of that
     * class.
     */
    private static final ClassValue<Registry> CORPORA = new ClassValue<>() {
        @Override protected Registry computeValue(Class<?> type) { return new Registry(); }
    };
    /**
     * Per-thread key set by enter and cleared by leave; lookups consult it only when its role
     * class equals the requested one.
     */
    private static final ThreadLocal<Key> SCOPE = new ThreadLocal<>();

    private FileGraphCorpus() {}

    /** Role class plus source fingerprint used to scope corpus lookup. */
    public record Key(Class<?> roleClass, List<String> sourceFingerprint) {
        /**
         * The fingerprint is copied so the key stays unchanged while used as a map key. List
         * equality is by content, so equal strings in the same order find the same corpus;
         * List.copyOf also rejects null elements.
         */
        public Key {
            Objects.requireNonNull(roleClass, "roleClass");
            sourceFingerprint = List.copyOf(Objects.requireNonNull(sourceFingerprint,
                    "sourceFingerprint"));
        }
    }

    /** Registers documents for one role, replacing and retiring any previous corpus. */
    public static void register(Class<?> roleClass, List<Document> documents) {
        // Uses the empty fingerprint, which is the binding that unscoped lookups read.
        register(new Key(roleClass, List.of()), documents);
    }

    public static void register(Key key, List<Document> documents) {
        Objects.requireNonNull(key, "key");
        // Replaces any corpus under this fingerprint. If retiring the old one throws, the new
        // corpus is already mapped, the old one is queued for retry and the exception propagates.
        registry(key).registerReplacement(key.sourceFingerprint(), List.copyOf(Objects.requireNonNull(
                documents, "documents")));
    }

    /** Owned registration that fails if a corpus is already registered for the binding. */
    public static Registration registerOwned(Key key, List<Document> documents) {
        Objects.requireNonNull(key, "key");
        // Throws IllegalStateException if the binding already holds a corpus; the returned token
        // is the handle that removes this corpus.
        Corpus corpus = registry(key).registerOwned(key.sourceFingerprint(), List.copyOf(Objects.requireNonNull(
                documents, "documents")));
        return new Registration(key, corpus);
    }

    /** Reload registration: a stale owner can no longer close the replacement graph. */
    public static Registration registerOwnedSuperseding(Key key, List<Document> documents) {
        Objects.requireNonNull(key, "key");
        // Overwrites the binding without retiring the previous corpus. That corpus stays live
        // until its own Registration is closed, and that close cannot remove the new mapping.
        Corpus corpus = registry(key).registerSuperseding(key.sourceFingerprint(),
                List.copyOf(Objects.requireNonNull(documents, "documents")));
        return new Registration(key, corpus);
    }

    /** Retires every binding registered under one role. */
    public static void forget(Class<?> roleClass) {
        // A null role is a no-op here, while forget(Key) rejects null.
        if (roleClass == null) return;
        // Retires every fingerprint's corpus for the role, then retries pending ones; failures are
        // aggregated and rethrown after all have been tried.
        CORPORA.get(roleClass).retireAll();
    }

    public static void forget(Key key) {
        Objects.requireNonNull(key, "key");
        // Removing an absent fingerprint changes nothing except retrying pending retirements.
        registry(key).retireKey(key.sourceFingerprint());
    }

    public static List<Document> documents(Class<?> roleClass) {
        Objects.requireNonNull(roleClass, "roleClass");
        Key scoped = SCOPE.get();
        // The scope is used only for a matching role, so a scope set for another role falls back
        // to the empty-fingerprint binding.
        if (scoped != null && scoped.roleClass().equals(roleClass)) return documents(scoped);
        return documents(new Key(roleClass, List.of()));
    }

    static List<Document> documents(GraphStoreProvider.Request request) {
        return snapshot(request).documents();
    }

    static Snapshot snapshot(GraphStoreProvider.Request request) {
        Objects.requireNonNull(request, "request");
        Corpus corpus = scopedCorpus(request.roleClass());
        // With no corpus registered, the snapshot has no documents and no corpus, so managed() is
        // false and initialize throws.
        if (corpus == null) return Snapshot.unmanaged();
        // An empty source-name set means all documents. Otherwise only documents whose sourceName
        // is in the set are kept, in their registered order.
        List<Document> documents = request.sourceNames().isEmpty() ? corpus.documents
                : corpus.documents.stream()
                        .filter(document -> request.sourceNames().contains(document.sourceName()))
                        .toList();
        return new Snapshot(documents, corpus.namespace, corpus);
    }

    /** Scopes lookups on this thread to the key; callers must clear the scope in finally. */
    public static void enter(Key key) {
        // Replaces any earlier scope on this thread; scopes do not nest, so leave clears it
        // entirely.
        SCOPE.set(Objects.requireNonNull(key, "key"));
    }

    public static void leave() {
        SCOPE.remove();
    }

    private static List<Document> documents(Key key) {
        // An unregistered binding yields an empty list rather than null.
        Corpus corpus = registry(key).corpora.get(key.sourceFingerprint());
        return corpus == null ? List.of() : corpus.documents;
    }

    private static Corpus scopedCorpus(Class<?> roleClass) {
        Key scoped = SCOPE.get();
        // Same role-match rule as documents(Class), but it returns the Corpus itself so snapshot
        // can reach its namespace and lifecycle.
        Key key = scoped != null && scoped.roleClass().equals(roleClass) ? scoped
                : new Key(roleClass, List.of());
        return registry(key).corpora.get(key.sourceFingerprint());
    }

    private static Registry registry(Key key) { return CORPORA.get(key.roleClass()); }

    /** Ownership token cannot remove another registration or replacement for the same binding. */
    public static final class Registration implements AutoCloseable {
        /**
         * Holds the key and corpus until a close succeeds, then null, so later closes return at
         * once.
         */
        private final AtomicReference<Ownership> ownership;

        private Registration(Key key, Corpus corpus) {
            this.ownership = new AtomicReference<>(new Ownership(key, corpus));
        }

        @Override public void close() {
            Ownership owned = ownership.get();
            if (owned == null) return;
            // removeOwned drops the mapping only if it still points at this corpus, and then
            // retires the corpus. If retirement throws, the reference is not cleared, so close can
            // be called again.
            registry(owned.key()).removeOwned(owned.key().sourceFingerprint(), owned.corpus());
            ownership.compareAndSet(owned, null);
        }

        private record Ownership(Key key, Corpus corpus) { }
    }

    /** Immutable view of a corpus's documents and namespace. */
    static final class Snapshot {
        private final List<Document> documents;
        private final String namespace;
        private final Corpus corpus;

        private Snapshot(List<Document> documents, String namespace, Corpus corpus) {
            this.documents = List.copyOf(documents);
            this.namespace = namespace;
            this.corpus = corpus;
        }

        private static Snapshot unmanaged() { return new Snapshot(List.of(), "", null); }

        List<Document> documents() { return documents; }

        /** Appends a suffix hashed from the requested source names to the namespace. */
        String namespace(Set<String> sourceNames) {
            // An empty set returns the corpus namespace unchanged, matching snapshot's
            // all-documents case.
            Objects.requireNonNull(sourceNames, "sourceNames");
            if (sourceNames.isEmpty()) return namespace;
            MessageDigest digest = sha256();
            // Sorting makes the hash independent of set iteration order. Length prefixes on the
            // count and on each UTF-8 name keep different sets apart: {"ab","c"} and {"a","bc"}
            // concatenate alike, but their name lengths 2,1 versus 1,2 differ.
            TreeSet<String> sorted = new TreeSet<>(sourceNames);
            updateLength(digest, sorted.size());
            for (String sourceName : sorted) {
                byte[] bytes = sourceName.getBytes(StandardCharsets.UTF_8);
                updateLength(digest, bytes.length);
                digest.update(bytes);
            }
            // The suffix is "-sources-" followed by 64 lowercase hex characters of the SHA-256
            // digest.
            return namespace + "-sources-" + HexFormat.of().formatHex(digest.digest());
        }

        boolean managed() { return corpus != null; }

        boolean initialize(Runnable initializer, Runnable cleanup) {
            if (corpus == null) throw new IllegalStateException("Unmanaged graph corpus has no retirement lifecycle");
            // Returns false if the corpus is already retired; the initializer is then not run.
            return corpus.initialize(initializer, cleanup);
        }
    }

    private static final class Registry {
        /**
         * Maps fingerprint lists to the live corpus of each binding.
         */
        private final ConcurrentHashMap<List<String>, Corpus> corpora =
                new ConcurrentHashMap<>();
        /**
         * Corpora already removed from the map whose retirement threw; later register and removal
         * calls retry them until retire succeeds.
         */
        private final ConcurrentLinkedQueue<Corpus> pendingRetirement =
                new ConcurrentLinkedQueue<>();

        private synchronized void registerReplacement(List<String> fingerprint, List<Document> documents) {
            // Pending retirements are retried first. If any still fails, the exception aborts this
            // registration before the map changes.
            retryPending();
            Corpus replacement = new Corpus(documents);
            Corpus replaced = corpora.put(fingerprint, replacement);
            if (replaced != null) retireReplaced(replaced);
        }

        private synchronized Corpus registerOwned(List<String> fingerprint, List<Document> documents) {
            retryPending();
            Corpus corpus = new Corpus(documents);
            // putIfAbsent keeps the existing corpus, so the corpus built here is discarded on
            // conflict.
            Corpus existing = corpora.putIfAbsent(fingerprint, corpus);
            if (existing != null)
                throw new IllegalStateException("FILE graph corpus is already registered for this binding");
            return corpus;
        }

        private synchronized Corpus registerSuperseding(List<String> fingerprint, List<Document> documents) {
            retryPending();
            Corpus corpus = new Corpus(documents);
            // The displaced corpus is neither retired nor queued; its Registration remains
            // responsible for it.
            corpora.put(fingerprint, corpus);
            return corpus;
        }

        private synchronized void removeOwned(List<String> fingerprint, Corpus corpus) {
            // Two-argument remove deletes only when the mapping still holds this exact corpus, so
            // a superseded owner leaves the replacement in place. The owned corpus is retired
            // either way.
            corpora.remove(fingerprint, corpus);
            corpus.retire();
        }

        private synchronized void retireKey(List<String> fingerprint) {
            Corpus corpus = corpora.remove(fingerprint);
            if (corpus != null) retireReplaced(corpus);
            retryPending();
        }

        /**
         * The corpus is queued before rethrowing, so its remaining cleanup actions get another
         * run.
         */
        private void retireReplaced(Corpus corpus) {
            try {
                corpus.retire();
            } catch (RuntimeException failure) {
                pendingRetirement.add(corpus);
                throw failure;
            }
        }

        private void retryPending() {
            RuntimeException aggregate = null;
            // The queue's weakly consistent iterator tolerates removal during the loop. Each
            // corpus that retires without error is dropped, and the rest stay queued.
            for (Corpus corpus : pendingRetirement) {
                try {
                    corpus.retire();
                    pendingRetirement.remove(corpus);
                } catch (RuntimeException failure) {
                    // The identity check avoids adding an exception as its own suppressed
                    // exception, which Throwable forbids.
                    if (aggregate == null) aggregate = failure;
                    else if (aggregate != failure) aggregate.addSuppressed(failure);
                }
            }
            if (aggregate != null) throw aggregate;
        }

        private synchronized void retireAll() {
            RuntimeException aggregate = null;
            // A corpus is removed from the map only after it retires; one whose retirement fails
            // stays mapped, and its failure is suppressed into the first.
            for (Corpus corpus : corpora.values()) {
                try {
                    corpus.retire();
                    corpora.values().remove(corpus);
                } catch (RuntimeException failure) {
                    if (aggregate == null) aggregate = failure;
                    else aggregate.addSuppressed(failure);
                }
            }
            // Pending retries run even when map retirements failed, and their failure joins the
            // same aggregate.
            try { retryPending(); } catch (RuntimeException failure) {
                if (aggregate == null) aggregate = failure;
                else if (aggregate != failure) aggregate.addSuppressed(failure);
            }
            if (aggregate != null) throw aggregate;
        }
    }

    private static MessageDigest sha256() {
        // SHA-256 is a required algorithm on every Java platform, so the checked exception is
        // rewrapped as unchecked.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Feeds the int as four big-endian bytes: 258 becomes 00 00 01 02.
     */
    private static void updateLength(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    private static final class Corpus {
        private final List<Document> documents;
        /**
         * The random UUID gives each corpus a distinct namespace, so a replacement never shares
         * the namespace of the corpus it displaced.
         */
        private final String namespace = "zalsavan-file-graph-v1-" + UUID.randomUUID();
        /**
         * Cleanup actions still to run, accessed only under the corpus monitor through initialize
         * and retire.
         */
        private final List<Runnable> retireActions = new ArrayList<>();
        /**
         * Once set it is never cleared, and it stops initialize from adding actions.
         */
        private boolean retired;

        private Corpus(List<Document> documents) { this.documents = documents; }

        private synchronized boolean initialize(Runnable initializer, Runnable cleanup) {
            if (retired) return false;
            // The cleanup is recorded before the initializer runs, so a throwing initializer still
            // leaves its cleanup for retirement.
            retireActions.add(Objects.requireNonNull(cleanup, "cleanup"));
            Objects.requireNonNull(initializer, "initializer").run();
            return true;
        }

        private synchronized void retire() {
            // Marking retired first keeps new initializations out even if some actions throw.
            // Repeated calls rerun only the actions that failed before.
            retired = true;
            runPendingActions();
        }

        private void runPendingActions() {
            RuntimeException aggregate = null;
            // The index advances only on failure, because a successful action is removed and the
            // next one shifts into its slot. With A, B, C where B throws: A is removed, B stays at
            // 0 and the index moves to 1, then C runs and is removed, leaving only B.
            for (int index = 0; index < retireActions.size(); ) {
                Runnable action = retireActions.get(index);
                try {
                    action.run();
                    retireActions.remove(index);
                } catch (RuntimeException failure) {
                    index++;
                    if (aggregate == null) aggregate = failure;
                    else aggregate.addSuppressed(failure);
                }
            }
            if (aggregate != null) throw aggregate;
        }
    }

    /** One source document fed into the file graph. */
    public record Document(String sourceName, String documentId, String content, String origin) {
        public Document {
            // Source name and document id are stripped and must be non-blank. Content may be empty
            // but not null, and a null origin becomes an empty string.
            sourceName = requireText(sourceName, "sourceName");
            documentId = requireText(documentId, "documentId");
            content = Objects.requireNonNull(content, "content");
            origin = origin == null ? "" : origin;
        }
    }

    private static String requireText(String value, String name) {
        // Returns the stripped value: " notes.md " becomes "notes.md", and a value of only spaces
        // is rejected.
        String checked = Objects.requireNonNull(value, name).strip();
        if (checked.isEmpty()) throw new IllegalArgumentException(name + " must not be blank");
        return checked;
    }
}
