/*
 * Hands out the units of a snapshot one at a time in order, using an atomic position that next
 * advances through a compare-and-set loop, so concurrent callers each receive a distinct unit.
 * lastNextEmpty records whether the most recent next call found the end, and reset rewinds both
 * the position and the flag. Public instances come from forTarget through
 * RoleRagBinding.openSequential; the package-private constructor is also used by
 * SequentialCursorRegistry.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.cancellation.CancellationToken;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.SequentialConfig;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An advancing cursor over a role's SEQUENTIAL source units.
 *
 * <p>
 * Each successful {@link #next()} advances exactly one unit. When the units are
 * exhausted, {@link #next()} returns an empty {@link Optional} and subsequent calls
 * continue to return empty until an explicit {@link #reset()}. SEQUENTIAL therefore does
 * not wrap or silently replay earlier data.
 *
 */
public final class SequentialUnitReader {

    private final List<RetrievedDocument> units;
    private final AtomicInteger position = new AtomicInteger();
    /**
     * Starts true only for an empty snapshot, so an empty reader reports exhausted before any
     * call.
     */
    private final AtomicBoolean lastNextEmpty;

    SequentialUnitReader(List<RetrievedDocument> units) {
        // The copy keeps the snapshot unaffected by later changes to the caller's list.
        this.units = List.copyOf(units);
        this.lastNextEmpty = new AtomicBoolean(this.units.isEmpty());
    }

    /**
     * Opens a reader for {@code source} on the bound role of {@code target}, with no
     * builder sources.
     */
    public static SequentialUnitReader forTarget(Object target, String source) {
        // Wraps the bare source name in a SequentialConfig and passes an empty builder-source
        // list.
        return forTarget(target, new SequentialConfig(source), List.of());
    }

    /**
     * Opens a reader for the configured source of {@code target}, within the current
     * {@link KnowledgeScope} when one is active.
     */
    public static SequentialUnitReader forTarget(Object target, SequentialConfig config,
            List<KnowledgeSourceConfig> builderSources) {
        Objects.requireNonNull(target, "target");
        SequentialConfig checkedConfig = Objects.requireNonNull(config, "config");
        List<KnowledgeSourceConfig> sourceCopy = List.copyOf(
                Objects.requireNonNull(builderSources, "builderSources"));
        // With an active scope, the scoped overload is used and passed CancellationToken.none().
        KnowledgeScope scope = KnowledgeScope.current().orElse(null);
        return scope == null
                ? RoleRagBinding.openSequential(target, checkedConfig, sourceCopy)
                : RoleRagBinding.openSequential(target, checkedConfig, sourceCopy,
                        CancellationToken.none(), scope);
    }

    /**
     * Advances the cursor by one unit, or returns empty once the finite stream has been
     * drained.
     */
    public Optional<RetrievedDocument> next() {
        return next(CancellationToken.none());
    }

    /**
     * Advances the cursor by one unit after checking the caller's cancellation source.
     */
    public Optional<RetrievedDocument> next(CancellationToken cancellation) {
        Objects.requireNonNull(cancellation, "cancellation");
        // Retries when another thread advanced the position between the read and compareAndSet;
        // cancellation is checked again on every retry.
        while (true) {
            cancellation.throwIfCancelled();
            int current = position.get();
            // The position stays at the size, so every later call also returns empty until reset.
            if (current >= units.size()) {
                lastNextEmpty.set(true);
                return Optional.empty();
            }
            if (position.compareAndSet(current, current + 1)) {
                // Under concurrent calls the flag reflects whichever call wrote it last.
                lastNextEmpty.set(false);
                return Optional.of(units.get(current));
            }
        }
    }

    /** Total number of source units captured when this reader was opened. */
    public int size() {
        return units.size();
    }

    /** Number of units not yet delivered by {@link #next()}. */
    public int remaining() {
        // next only increments below the size, so this is the size minus the units delivered; for
        // example 5 units with 2 delivered gives 3.
        return Math.max(0, units.size() - position.get());
    }

    /**
     * Reports whether the previous {@link #next()} call observed the end of the stream.
     * Calling it never consumes a unit, and a newly reset reader is exhausted only when
     * it has no units.
     */
    public boolean isExhausted() {
        return lastNextEmpty.get();
    }

    /** Restarts the already-materialised stream from the first unit. */
    public void reset() {
        // Rewinds the position and restores the flag to its freshly created value.
        position.set(0);
        lastNextEmpty.set(units.isEmpty());
    }
}
