package com.zalsavan.rag;

import com.zalsavan.cancellation.CancellationToken;

import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Per-turn or per-request retrieval data: chat identity, metadata filters, per-run source paths,
 * cancellation and deadline.
 */
public record ChatRetrievalContext(RetrievalScope scope, CancellationToken cancellationToken,
                                   Optional<Instant> deadline, Map<String, String> metadataFilters,
                                   Map<String, Path> sourcePaths, Optional<String> runId,
                                   Optional<String> agentName, Optional<String> simulationState,
                                   Optional<String> currentEpisode, Optional<String> sourceRevision) {

    /** Filter keys under this prefix carry chat identity, not document metadata. */
    private static final String RESERVED_PREFIX = "zalsavan.chat.";

    public ChatRetrievalContext {
        metadataFilters = Map.copyOf(metadataFilters);
        sourcePaths = Map.copyOf(sourcePaths);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The filters that apply to document metadata: the reserved chat identity keys dropped. */
    public static Map<String, String> documentFilters(Map<String, String> metadataFilters) {
        Map<String, String> filters = new LinkedHashMap<>(metadataFilters);
        filters.keySet().removeIf(key -> key.startsWith(RESERVED_PREFIX));
        return Map.copyOf(filters);
    }

    /** Fills what is absent: an unscoped scope takes {@code scope}, a missing agent name takes {@code agentName}. */
    public ChatRetrievalContext withIdentityDefaults(RetrievalScope scope, String agentName) {
        RetrievalScope effectiveScope = this.scope.equals(RetrievalScope.unscoped())
                ? scope : this.scope;
        Optional<String> effectiveAgent = this.agentName.isPresent()
                ? this.agentName : Optional.ofNullable(agentName).filter(name -> !name.isBlank());
        return new ChatRetrievalContext(effectiveScope, cancellationToken, deadline, metadataFilters, sourcePaths,
                runId, effectiveAgent, simulationState, currentEpisode, sourceRevision);
    }

    public static final class Builder {

        private Builder() {
        }

        /** A context with no identity, filters, paths or deadline, that is never cancelled. */
        public ChatRetrievalContext build() {
            return new ChatRetrievalContext(RetrievalScope.unscoped(), CancellationToken.none(), Optional.empty(),
                    Map.of(), Map.of(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty());
        }
    }
}
