/*
 * Carries one retrieval's query, settings and limits. The builder fills defaults for whatever the
 * caller leaves unset, and a retriever calls throwIfAborted to stop early on cancellation or a
 * reached deadline.
 */
package com.zalsavan.rag;

import com.zalsavan.cancellation.CancellationToken;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/** One retrieval: the query, its settings, scope, cancellation, deadline and filters. */
public record RetrievalRequest(String query, RetrievalConfig config, RetrievalScope scope,
                               CancellationToken cancellationToken, Optional<Instant> deadline,
                               Map<String, String> metadataFilters, Optional<String> turnMessage,
                               Optional<String> conversationId, Map<String, Path> sourcePaths) {

    /**
     * Map.copyOf makes both maps immutable and rejects null maps, keys and values.
     */
    public RetrievalRequest {
        metadataFilters = Map.copyOf(metadataFilters);
        sourcePaths = Map.copyOf(sourcePaths);
    }

    public static Builder builder(String query, RetrievalConfig config) {
        return new Builder(query, config);
    }

    /**
     * Fails when the token is cancelled or, on the given clock, the deadline is reached.
     */
    public void throwIfAborted(Clock clock) {
        // Cancellation is checked before the deadline, so a cancelled request fails through its
        // token even when its deadline has also passed.
        cancellationToken.throwIfCancelled();
        // The deadline counts as reached at the instant itself. With a deadline of 12:00:00 and a
        // clock reading 12:00:00, isBefore is false and TIMEOUT is thrown.
        if (deadline.isPresent() && !clock.instant().isBefore(deadline.get())) {
            throw new RetrievalException(RetrievalException.Reason.TIMEOUT,
                    "Retrieval deadline reached: " + deadline.get());
        }
    }

    public static final class Builder {
        private final String query;
        private final RetrievalConfig config;
        /**
         * The defaults are the unscoped partition, CancellationToken.none(), no deadline and no
         * metadata filters.
         */
        private RetrievalScope scope = RetrievalScope.unscoped();
        private CancellationToken cancellationToken = CancellationToken.none();
        /**
         * This stays null until set, and build turns null into an empty Optional.
         */
        private Instant deadline;
        private Map<String, String> metadataFilters = Map.of();

        private Builder(String query, RetrievalConfig config) {
            this.query = query;
            this.config = config;
        }

        public Builder scope(RetrievalScope scope) {
            this.scope = scope;
            return this;
        }

        public Builder cancellationToken(CancellationToken cancellationToken) {
            this.cancellationToken = cancellationToken;
            return this;
        }

        public Builder deadline(Instant deadline) {
            this.deadline = deadline;
            return this;
        }

        public Builder metadataFilters(Map<String, String> metadataFilters) {
            this.metadataFilters = metadataFilters;
            return this;
        }

        /**
         * Requests built here always have no turn message, no conversation id and no source paths.
         */
        public RetrievalRequest build() {
            return new RetrievalRequest(query, config, scope, cancellationToken, Optional.ofNullable(deadline),
                    metadataFilters, Optional.empty(), Optional.empty(), Map.of());
        }
    }
}
