/*
 * Keeps one SequentialUnitReader per target object and cursor key, so repeated calls for the same
 * target, role class, source and builder sources continue the same cursor instead of starting
 * over. Targets are keyed by IdentityWeakReference objects registered on collectedTargets, and
 * every entry point except clear drains that queue first, so the per-target maps of collected
 * targets are removed lazily. reader installs the per-target map with putIfAbsent and the reader
 * with computeIfAbsent. The invalidate overloads remove keys by role, by role and source, or by
 * exact key, and then drop per-target maps left empty.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.SequentialConfig;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process registry of the live {@link SequentialUnitReader}s. Targets are held weakly
 * and compared by identity; per target, one cursor exists for each combination of role
 * class, source name and builder sources. Cursors of collected targets are dropped on the
 * next access.
 */
final class SequentialCursorRegistry {

    /**
     * Process-wide shared instance; callers in this package share its cursors.
     */
    static final SequentialCursorRegistry INSTANCE = new SequentialCursorRegistry();
    private final ReferenceQueue<Object> collectedTargets = new ReferenceQueue<>();
    /**
     * Outer map is keyed by weak identity references to targets, inner map by CursorKey; both are
     * concurrent so readers and invalidations can run from several threads.
     */
    private final Map<IdentityWeakReference, Map<CursorKey, SequentialUnitReader>> cursors =
            new ConcurrentHashMap<>();

    /**
     * The reader for one target-level unit stream, created on first use. A new reader
     * takes its documents from the binding when it is created and keeps them as an
     * immutable snapshot.
     */
    SequentialUnitReader reader(Object target, RoleRagBinding binding,
            SequentialConfig config) {

        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(config, "config");
        // Draining before the lookup removes maps of collected targets before a new entry is
        // added.
        drainCollectedTargets();
        String source = binding.sequentialSource(config.source());
        // A new reference is built on every call; it still finds the stored entry because hashCode
        // is the target's identity hash and equals compares live referents with ==. Once the
        // target is collected, equals matches only the very same reference object, so only the
        // stored key, when it reaches the queue, removes its own entry.
        IdentityWeakReference targetKey = new IdentityWeakReference(target,
                collectedTargets);
        // The candidate map is built eagerly; if another map is already present, putIfAbsent
        // returns it and this candidate is discarded.
        Map<CursorKey, SequentialUnitReader> created = new ConcurrentHashMap<>();
        Map<CursorKey, SequentialUnitReader> targetCursors =
                cursors.putIfAbsent(targetKey, created);
        if (targetCursors == null) {
            targetCursors = created;
        }
        // CursorKey copies the builder sources, so a later change to the binding's list does not
        // alter a stored key; lists with equal elements in the same order share one cursor.
        CursorKey cursorKey = new CursorKey(binding.roleClass(), source,
                binding.builderSources());
        // computeIfAbsent runs the function only when no reader exists for the key, so
        // orderedDocuments is read once per key; later document changes are not seen until an
        // invalidate removes the key.
        SequentialUnitReader reader = targetCursors.computeIfAbsent(cursorKey,
                ignored -> new SequentialUnitReader(
                        binding.orderedDocuments(source)));
        // An invalidate may drop the per-target map while it is still empty, before the reader
        // lands in it; the call is then made again so the reader is kept in an installed map.
        return cursors.get(targetKey) == targetCursors ? reader : reader(target, binding, config);
    }

    /**
     * Forgets every cursor belonging to {@code roleClass}; the next use creates a fresh
     * reader.
     */
    void invalidate(Class<?> roleClass) {
        drainCollectedTargets();
        // Stored keys never hold a null roleClass, so a null argument matches no key and removes
        // nothing.
        cursors.values().forEach(targetCursors -> targetCursors.keySet()
                .removeIf(key -> key.roleClass().equals(roleClass)));
        // Dropping emptied per-target maps keeps activeTargetCount limited to targets that still
        // have a cursor.
        cursors.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Forgets every cursor belonging to {@code roleClass} for one source name, leaving a
     * source of the same name on another role untouched.
     */
    void invalidate(Class<?> roleClass, String source) {
        Objects.requireNonNull(roleClass, "roleClass");
        Objects.requireNonNull(source, "source");
        drainCollectedTargets();
        cursors.values().forEach(targetCursors -> targetCursors.keySet().removeIf(
                key -> key.roleClass().equals(roleClass) && key.source().equals(source)));
        cursors.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Forgets the cursors for {@code source} on {@code roleClass} under exactly these
     * builder sources.
     */
    void invalidate(Class<?> roleClass, String source,
            List<KnowledgeSourceConfig> builderSources) {
        Objects.requireNonNull(roleClass, "roleClass");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(builderSources, "builderSources");
        drainCollectedTargets();
        // Matches by record equality, so the builder sources must be equal element by element and
        // in the same order as when the reader was created.
        CursorKey stale = new CursorKey(roleClass, source, builderSources);
        cursors.values().forEach(targetCursors -> targetCursors.keySet().remove(stale));
        cursors.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /** Number of targets with at least one cursor. */
    int activeTargetCount() {
        drainCollectedTargets();
        return cursors.size();
    }

    /**
     * Discards all cursors and empties the queue without removing anything, since the map is
     * already empty.
     */
    void clear() {
        cursors.clear();
        while (collectedTargets.poll() != null) {
            // WeakReference objects carry no resources; draining the queue is enough.
        }
    }

    private void drainCollectedTargets() {
        IdentityWeakReference collected;
        // The cast holds because only IdentityWeakReference instances are registered with this
        // queue.
        while ((collected = (IdentityWeakReference) collectedTargets.poll()) != null) {
            cursors.remove(collected);
        }
    }

    /**
     * Record equality over all three components decides whether two reader calls share a cursor.
     */
    private record CursorKey(Class<?> roleClass, String source,
            List<KnowledgeSourceConfig> builderSources) {
        private CursorKey {
            Objects.requireNonNull(roleClass, "roleClass");
            Objects.requireNonNull(source, "source");
            // List.copyOf also rejects null elements and yields an immutable list, so a key's
            // components cannot change after construction.
            builderSources = List.copyOf(Objects.requireNonNull(builderSources,
                    "builderSources"));
        }
    }

    private static final class IdentityWeakReference extends WeakReference<Object> {
        /**
         * Captured at construction because get() returns null after collection, and the hash must
         * stay stable for the entry to be found when it is removed.
         */
        private final int identityHash;

        private IdentityWeakReference(Object referent,
                ReferenceQueue<Object> queue) {
            super(Objects.requireNonNull(referent, "referent"), queue);
            identityHash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return identityHash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof IdentityWeakReference reference) {
                Object target = get();
                // Both referents must still be live and be the same object; a cleared reference
                // equals only itself.
                return target != null && target == reference.get();
            }
            return false;
        }
    }
}
